package com.melvarex.events;

/**
 * A corporate account signed in or out.
 */
public class CorporateLoginEvent {
}
