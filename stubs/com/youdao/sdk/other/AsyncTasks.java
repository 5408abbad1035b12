// Stand-in for the Youdao ad SDK (com.youdao.sdk.other.AsyncTasks): runs a task on the shared
// thread pool.
package com.youdao.sdk.other;

import android.os.AsyncTask;

public class AsyncTasks {
    @SafeVarargs
    public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
