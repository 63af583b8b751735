package com.melvarex.events;

/**
 * Push notifications setting has been changed.
 */
public class PushActivationEvent {
}
