// Stand-in for the undo bar library: a message with an "Undo" button shown over the bottom of an activity.
package com.cocosw.undobar;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class UndoBarController {

    public interface AdvancedUndoListener {
        void onClear(Parcelable[] token);

        void onHide(Parcelable token);

        void onUndo(Parcelable token);
    }

    public static class UndoBar {

        public CharSequence message;
        public UndoBarController.AdvancedUndoListener listener;

        private final Activity activity;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private LinearLayout bar;

        private final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                if (hide() && listener != null) {
                    listener.onHide(null);
                }
            }
        };

        public UndoBar(Activity activity) {
            this.activity = activity;
        }

        /**
         * The immediate flag is ignored and the bar always appears at once, with no animation,
         * unlike the library, which can animate it in.
         */
        public void show(boolean immediate) {
            bar = new LinearLayout(activity);
            bar.setOrientation(LinearLayout.HORIZONTAL);
            bar.setGravity(Gravity.CENTER_VERTICAL);
            bar.setBackgroundColor(0xE0323232);
            bar.setPadding(24, 12, 12, 12);

            TextView messageView = new TextView(activity);
            messageView.setText(message);
            messageView.setTextColor(Color.WHITE);
            bar.addView(messageView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            Button undo = new Button(activity);
            undo.setText("Undo");
            undo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (hide() && listener != null) {
                        // The stub always passes a null token to onUndo and onHide, where the
                        // library passes the token set on the bar.
                        listener.onUndo(null);
                    }
                }
            });
            bar.addView(undo, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            activity.addContentView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            handler.postDelayed(timeout, 5000);
        }

        public void clear() {
            if (hide() && listener != null) {
                // onClear always gets an empty array here, not the tokens of the cleared bars.
                listener.onClear(new Parcelable[0]);
            }
        }

        // Removes the bar if it is still shown; true when it was.
        private boolean hide() {
            if (bar == null) {
                return false;
            }
            handler.removeCallbacks(timeout);
            ViewGroup parent = (ViewGroup) bar.getParent();
            if (parent != null) {
                parent.removeView(bar);
            }
            bar = null;
            return true;
        }
    }
}
