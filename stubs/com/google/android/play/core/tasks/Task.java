// Stand-in for the Play Core task: completes once with a result.
package com.google.android.play.core.tasks;

public class Task<T> {

    private boolean complete;
    private T result;

    public synchronized boolean isSuccessful() {
        // True once completed; unlike the library, there is no failed state.
        return complete;
    }

    public synchronized T getResult() {
        return result;
    }

    synchronized void setResult(T result) {
        this.result = result;
        complete = true;
    }
}
