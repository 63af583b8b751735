package com.melvarex.model;

/**
 * Kind of subscription the user is sent to by default.
 */
public enum SubscriptionType {
    STORE, EDITOR
}
