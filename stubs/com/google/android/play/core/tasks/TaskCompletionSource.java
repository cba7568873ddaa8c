// Stand-in for the Play Core task completion source.
package com.google.android.play.core.tasks;

/**
 * Lacks the library's setException.
 */
public class TaskCompletionSource<T> {

    public final Task<T> task = new Task<>();

    public void setResult(T result) {
        task.setResult(result);
    }
}
