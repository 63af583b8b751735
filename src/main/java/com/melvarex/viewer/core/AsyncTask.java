package com.melvarex.viewer.core;

/**
 * The viewer's task type: the platform AsyncTask under the viewer's own name, so the code that
 * imports it gets the same executors and callbacks.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
