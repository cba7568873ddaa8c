// Stand-in for the Play Core review manager: hands out an already successful review-info task.
package com.google.android.play.core.review;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.tasks.Task;
import com.google.android.play.core.tasks.TaskCompletionSource;

public class ReviewManager {

    public final Handler handler = new Handler(Looper.getMainLooper());

    public ReviewManager(Context context) {
    }

    public Task<ReviewInfo> requestReviewFlow() {
        TaskCompletionSource<ReviewInfo> source = new TaskCompletionSource<>();
        // Succeeds at once with a null intent and ignores the context; the real call asks the Play
        // Store.
        source.setResult(new ReviewInfo(null));
        return source.task;
    }
}
