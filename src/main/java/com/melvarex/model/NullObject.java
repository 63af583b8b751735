package com.melvarex.model;

/**
 * An object that stands for "nothing" instead of null: callers test isNil.
 */
public interface NullObject {
    boolean isNil();
}
