package com.melvarex.model;

/**
 * Strategy for the automatic connection to the corporate server at start: never, always, or as
 * chosen by the user in the sign-in form.
 */
public enum CorporateAutoConnect {
    DISABLED, ENABLED, USER_DEFINED
}
