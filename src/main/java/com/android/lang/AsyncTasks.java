/*
 * start only lowers the calling thread to background priority, and run has an empty body.
 */
package com.android.lang;

public class AsyncTasks {
    public void start(){
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
    }
    public void run() {};
}
