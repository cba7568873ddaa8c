// Stand-in for the Play Core review result receiver: completes the task source when the flow answers.
package com.google.android.play.core.review;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import d.d.a.b.a.i.m;

public class b_2 extends ResultReceiver {

    private final m source;

    public b_2(Handler handler, m source) {
        super(handler);
        this.source = source;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        source.b(null);
    }
}
