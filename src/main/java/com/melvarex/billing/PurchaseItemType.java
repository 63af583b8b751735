/*
 * The three kinds of store item: managed, consumable and subscription.
 */
package com.melvarex.billing;

public enum PurchaseItemType {
    MANAGED, CONSUMABLE, SUBSCRIPTION
}
