/*
 * Base for background tasks: a subclass implements run(), which a pool executes through the
 * wrapping Runnable. When run returns or throws, the job is marked finished, onPostRun is posted
 * to the main thread, and the job removes itself from its pool. Each new job starts bound to
 * JobManager, and put rebinds it to the pool that accepted it.
 */
package com.baidu.music.common.imagemanager;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.baidu.music.common.utils.LogUtil;

public abstract class Job {

    protected static final String TAG = "Job";

    private static final int MSG_FINISHED = 1;
    private static int count = 0;

    /**
     * Bound to the main looper, so onPostRun runs on the UI thread; an exception from it is caught
     * and printed instead of propagating.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_FINISHED:
                {
                    try {
                        Job job = (Job)msg.obj;
                        job.onPostRun();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    private String mName;
    private boolean mCanceled;
    private boolean mFinished;
    protected abstract void run();

    private ThreadPool mThreadPool;
    private int mMaxTime = 30000;

    /**
     * Removes the job from its pool, which cancels a tracked future with interruption, then sets
     * the flag. The flag alone does not stop run(); only code that checks isCanceled reacts to it.
     */
    public void cancel() {
        if (mThreadPool != null) {
            mThreadPool.remove(this);
        }
        mCanceled = true;
    }

    public boolean isCanceled() {
        return mCanceled;
    }

    /**
     * Does nothing once the pool link is null, which happens after the job finishes or is removed.
     */
    public void start() {
        if (mThreadPool != null) {
            mThreadPool.put(this);
        }
    }

    public int getMaxTime() {
        return mMaxTime;
    }

    public void setMaxTime(int maxTime) {
        mMaxTime = maxTime;
    }

    protected Runnable getRunnable() {
        return mRunnable;
    }

    public boolean isFinish() {
        return mFinished;
    }

    public void onTimeOut() {
    }

    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Job.this.run();
                LogUtil.d(TAG, mName + " finished, bye!");
            } catch (Exception e) {
                LogUtil.e(TAG, "job failed", e);
            }
            // Set even when run threw, so isFinish means the job ended, not that it succeeded.
            mFinished = true;
            mHandler.sendMessage(mHandler.obtainMessage(MSG_FINISHED, Job.this));
            if (mThreadPool != null) {
                // Removal also nulls the pool link, so start() cannot requeue a finished job.
                mThreadPool.remove(Job.this);
            }
        }
    };

    public Job() {
        mThreadPool = JobManager.getInstance();
        mName = "Job-" + String.valueOf(count++);
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    protected final void setThreadPool(ThreadPool pool) {
        mThreadPool = pool;
    }

    protected void onPostRun() {
    }

    @Override
    protected void finalize() throws Throwable {
        if (mThreadPool != null) {
            mThreadPool.remove(this);
        }
        super.finalize();
    }
}
