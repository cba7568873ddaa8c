package app.cyderen.listeners;

import android.content.Intent;

import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;
import com.google.android.play.core.review.ReviewInfo;
import com.calvotix.cyderen.activities.ListDictionariesActivity;

import d.c.a.b_2;
import d.d.a.b.a.i.m;
import d.d.a.b.a.i.q;

/**
 * Completion listener for a review-info request; it launches the Play Core review dialog on top of
 * the dictionaries list.
 */
public final class ReviewFlow {
    public final ListDictionariesActivity listDictionariesActivity;
    public final d.d.a.b.a.f.a reviewManager;

    public ReviewFlow(ListDictionariesActivity listDictionariesActivity, d.d.a.b.a.f.a reviewManager) {
        this.listDictionariesActivity = listDictionariesActivity;
        this.reviewManager = reviewManager;
    }

    /**
     * The dialog is started only when task.e() is true; otherwise the method does nothing and
     * reports nothing.
     */
    public final void onComplete(q task) {
        if (task.e()) {
            b_2.a("Rate the application");
            ReviewInfo reviewInfo = (ReviewInfo) task.d();
            Intent intent = new Intent(listDictionariesActivity, PlayCoreDialogWrapperActivity.class);
            intent.putExtra("confirmation_intent", reviewInfo.f());
            // The wrapper activity gets the caller's current system UI visibility flags along with
            // the confirmation intent.
            intent.putExtra("window_flags", listDictionariesActivity.getWindow().getDecorView().getWindowSystemUiVisibility());
            m taskCompletionSource = new m<>();
            intent.putExtra("result_receiver", new com.google.android.play.core.review.b_2(reviewManager.b, taskCompletionSource));
            listDictionariesActivity.startActivity(intent);
        }
    }
}
