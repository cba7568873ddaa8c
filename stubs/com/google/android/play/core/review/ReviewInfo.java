// Stand-in for the Play Core review info: carries the confirmation PendingIntent (null here).
package com.google.android.play.core.review;

import android.app.PendingIntent;

public class ReviewInfo {

    private final PendingIntent pendingIntent;

    public ReviewInfo(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }
}
