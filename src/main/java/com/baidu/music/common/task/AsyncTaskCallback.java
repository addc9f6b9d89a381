package com.baidu.music.common.task;

import android.os.Bundle;

/**
 * Receives the result of a background task on the main thread.
 */
public interface AsyncTaskCallback {

    /**
     * @param taskId the type of the task that finished
     * @param object a result object, or null when everything is in extra
     * @param extra the task's data
     */
    void onTaskComplete(int taskId, Object object, Bundle extra);
}
