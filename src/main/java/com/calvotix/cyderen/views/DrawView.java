/*
 * View for drawing with a finger. Touch events build one Path, and onDraw strokes it in grey.
 * ACTION_DOWN records the start point. Each move extends the path unless drawing is disabled.
 * ACTION_UP counts as a click only if the finger never went past the touch slop.
 */
package com.calvotix.cyderen.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * A canvas to scribble on with a finger. A tap (a touch that does not move) is a click, also while
 * drawing is disabled.
 */
public class DrawView extends View {
	public Path path = new Path();
	public Paint paint = new Paint();
	public boolean disabled = false;

	public float startX;
	public float startY;
	public boolean moved;
	/**
	 * Per-gesture flags, reset on every ACTION_DOWN.
	 */
	public boolean strokeStarted;

	public DrawView(Context context) {
		this(context, null);
	}

	public DrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		paint.setColor(Color.GRAY);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
				getResources().getDisplayMetrics()));
	}

	public void animateAlpha(float from, float to) {
		ObjectAnimator.ofFloat(this, "alpha", from, to).start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawPath(path, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startX = x;
			startY = y;
			moved = false;
			strokeStarted = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Example: with a slop of 16px, a finger 10px right and 10px down is about 14.1px away
			// and still counts as a tap. At 12 and 12 it is about 17px away and counts as a move.
			if (Math.hypot(x - startX, y - startY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
				moved = true;
			}
			// The stroke starts at the first move, so a plain tap leaves the path empty.
			if (!disabled) {
				if (!strokeStarted) {
					path.moveTo(startX, startY);
					strokeStarted = true;
				}
				// Moves within the slop are drawn as well, so a small wobble can leave a short
				// line while ACTION_UP still clicks.
				path.lineTo(x, y);
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!moved) {
				performClick();
			}
			break;
		}
		// Returning true for every event keeps the view receiving the rest of each gesture.
		return true;
	}
}
