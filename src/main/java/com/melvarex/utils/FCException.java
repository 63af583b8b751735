/*
 * Checked exception that carries only a message and no cause.
 */
package com.melvarex.utils;

public class FCException extends Exception {

    public FCException(String message) {
        super(message);
    }
}
