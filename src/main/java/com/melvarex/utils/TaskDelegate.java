package com.melvarex.utils;

/**
 * Work handed to Utils.executeTask: executeAsynchronously runs off the main thread, its result is
 * then given to executeOnCompletion on the main thread.
 */
public interface TaskDelegate<T extends String> {

    T executeAsynchronously();

    void executeOnCompletion(T result);
}
