/*
 * Wraps a ThreadPoolExecutor with a ten-slot queue and keeps a weak map from each submitted Job to
 * its Future, so jobs can be cancelled singly (remove) or all at once (purge). put links the job
 * to this pool, which Job then uses for cancel, start and its own removal after running.
 */
package com.baidu.music.common.imagemanager;

import com.baidu.music.common.utils.LogUtil;

import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class ThreadPool {

    protected static final String TAG = "ThreadPool";

    private ThreadPoolExecutor mPool;
    /**
     * Weak keys let a job that nothing else references drop out of the map.
     */
    private WeakHashMap<Job, Future<?>> mThreads = new WeakHashMap<Job, Future<?>>();
    /**
     * The executor starts threads beyond coreSize only once these ten slots are full. For example,
     * with 3 core and 8 max, 8 running and 10 queued fit, and the 19th task goes to the rejection
     * handler.
     */
    private ArrayBlockingQueue<Runnable> mBlockQueue = new ArrayBlockingQueue<Runnable>(10);

    private ThreadPool() {
    }

    public ThreadPool(int coreSize, int maxSize, final long idleTime, final int threadPriority) {
        mPool = new ThreadPoolExecutor(coreSize, maxSize, idleTime, TimeUnit.SECONDS,
                mBlockQueue, new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r);
                        t.setPriority(threadPriority);
                        return t;
                    }
                }, new RejectedExecutionHandler() {
                    @Override
                    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                        // The task is not left in the queue, so it never runs, yet submit still
                        // returns its Future.
                        executor.remove(r);
                    }
                });
    }

    void put(Job job) {
        if (job != null) {
            LogUtil.d(TAG, "Put " + job.getName() + " into thread pool!");
            Future<?> future = mPool.submit(job.getRunnable());
            job.setThreadPool(this);
            mThreads.put(job, future);
        }
    }

    void remove(Job job) {
        if (job != null) {
            Future<?> future = mThreads.remove(job);
            if (future != null) {
                future.cancel(true);
            }
            mPool.remove(job.getRunnable());
            job.setThreadPool(null);
        }
    }

    void purge() {
        mPool.purge();
        // Clearing the queue drops every task not yet started; the loop below then interrupts the
        // tracked ones.
        mBlockQueue.clear();
        if (!mThreads.isEmpty()) {
            Set<Job> set = mThreads.keySet();
            for (Job job : set) {
                Future<?> future = mThreads.get(job);
                LogUtil.d(TAG, "Purge thread pool, " + job.getName() + " removed!");
                if (future != null) {
                    future.cancel(true);
                }
            }
            mThreads.clear();
        }
    }

    public void shutdown() {
        purge();
        mPool.shutdown();
    }
}
