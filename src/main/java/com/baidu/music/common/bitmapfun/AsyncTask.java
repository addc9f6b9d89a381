/*
 * Runs doInBackground on a caller-chosen executor inside a FutureTask. The task's done hook posts
 * the outcome to a main-looper Handler, where finish picks onCancelled or onPostExecute from the
 * cancel flag. onPreExecute runs on the calling thread before the work is queued. A task can
 * execute only once. A cancel that lands before the posted finish runs still turns the outcome
 * into onCancelled.
 */
package com.baidu.music.common.bitmapfun;

import android.os.Handler;
import android.os.Looper;

import com.baidu.music.common.utils.LogUtil;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A background task whose result comes back on the main thread, run on an executor the caller
 * picks. Image loading uses DUAL_THREAD_EXECUTOR so that at most two decodes run at once.
 */
public abstract class AsyncTask<Params, Progress, Result> {

    /**
     * Threads are named with a running count and run one step below normal priority.
     */
    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "bitmapfun AsyncTask #" + mCount.getAndIncrement());
            t.setPriority(Thread.NORM_PRIORITY - 1);
            return t;
        }
    };

    /** Two worker threads. */
    public static final ExecutorService DUAL_THREAD_EXECUTOR = Executors.newFixedThreadPool(2,
            THREAD_FACTORY);

    private static Handler sHandler;

    private final AtomicBoolean mCancelled = new AtomicBoolean();
    private final AtomicBoolean mExecuted = new AtomicBoolean();
    private FutureTask<Result> mFuture;

    /**
     * Created lazily on first use and bound to the main looper, so finish runs on the main thread
     * whichever worker thread called done.
     */
    private static synchronized Handler getHandler() {
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }
        return sHandler;
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onCancelled() {
    }

    /**
     * Runs doInBackground on exec; must be called on the main thread and only once.
     */
    public final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec,
            final Params... params) {
        // compareAndSet lets only the first call through, even when two threads race. A second
        // call throws before onPreExecute runs.
        if (!mExecuted.compareAndSet(false, true)) {
            throw new IllegalStateException("Cannot execute task: the task has already been executed");
        }
        onPreExecute();
        mFuture = new FutureTask<Result>(new Callable<Result>() {
            @Override
            public Result call() {
                return doInBackground(params);
            }
        }) {
            @Override
            protected void done() {
                // result stays null when doInBackground threw, was cancelled or the wait was
                // interrupted, so onPostExecute can receive null.
                Result result = null;
                try {
                    result = get();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that catching the exception cleared.
                    Thread.currentThread().interrupt();
                } catch (ExecutionException e) {
                    LogUtil.e("AsyncTask", "doInBackground failed", e.getCause());
                } catch (CancellationException e) {
                    // reported through onCancelled below
                }
                final Result posted = result;
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        finish(posted);
                    }
                });
            }
        };
        exec.execute(mFuture);
        return this;
    }

    /**
     * Marks the task cancelled so that onCancelled runs instead of onPostExecute; true interrupts
     * a running doInBackground.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        mCancelled.set(true);
        // Before executeOnExecutor there is no future, so this returns false. The flag is still
        // set, so isCancelled reports true and a later doInBackground can check it.
        return mFuture != null && mFuture.cancel(mayInterruptIfRunning);
    }

    public final boolean isCancelled() {
        return mCancelled.get();
    }

    private void finish(Result result) {
        if (isCancelled()) {
            onCancelled();
        } else {
            onPostExecute(result);
        }
    }
}
