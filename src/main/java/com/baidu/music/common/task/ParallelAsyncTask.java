package com.baidu.music.common.task;

import android.os.AsyncTask;

/**
 * An AsyncTask that runs beside the others: since Android 3.0 execute() queues every task on one
 * thread, so a slow one would hold up the rest.
 */
public abstract class ParallelAsyncTask<Params, Progress, Result> extends
        AsyncTask<Params, Progress, Result> {

    /**
     * Starts the task on the shared thread pool.
     */
    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> parallelExecute(Params... params) {
        return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
