/*
 * Launches the Play in-app review dialog for ListDictionariesActivity from a completed review-info
 * task. On success, onComplete logs an event and wraps the ReviewInfo's pending intent in a
 * PlayCoreDialogWrapperActivity intent. The intent also carries the activity's current system UI
 * visibility flags and a result receiver bound to reviewManager.handler, and is then started.
 */
package app.cyderen.listeners;

import android.content.Intent;

import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewResultReceiver;
import com.google.android.play.core.tasks.Task;
import com.google.android.play.core.tasks.TaskCompletionSource;
import com.calvotix.cyderen.activities.ListDictionariesActivity;

import app.analytics.core.Analytics;

public final class ReviewFlow {
    public final ListDictionariesActivity listDictionariesActivity;
    public final ReviewManager reviewManager;

    public ReviewFlow(ListDictionariesActivity listDictionariesActivity, ReviewManager reviewManager) {
        this.listDictionariesActivity = listDictionariesActivity;
        this.reviewManager = reviewManager;
    }

    /**
     * The dialog is started only when the task is successful; otherwise the method does nothing and
     * reports nothing.
     */
    public final void onComplete(Task task) {
        if (task.isSuccessful()) {
            Analytics.logEvent("Rate the application");
            ReviewInfo reviewInfo = (ReviewInfo) task.getResult();
            Intent intent = new Intent(listDictionariesActivity, PlayCoreDialogWrapperActivity.class);
            intent.putExtra("confirmation_intent", reviewInfo.getPendingIntent());
            // Passes the activity's current system UI visibility flags along with the dialog
            // intent.
            intent.putExtra("window_flags", listDictionariesActivity.getWindow().getDecorView().getWindowSystemUiVisibility());
            TaskCompletionSource taskCompletionSource = new TaskCompletionSource<>();
            // The receiver is built on reviewManager.handler with a new completion source created
            // just above.
            intent.putExtra("result_receiver", new ReviewResultReceiver(reviewManager.handler, taskCompletionSource));
            listDictionariesActivity.startActivity(intent);
        }
    }
}
