/*
 * TextView that can draw a dark grey 2dp rectangle just inside its bounds. setHasBorder switches
 * the rectangle on or off and redraws the view.
 */
package com.calvotix.cyderen.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A day cell of the calendar grid; a cell with a border marks today.
 */
public class CalendarDayView extends TextView {
	public boolean hasBorder = false;
	public Paint borderPaint = new Paint();

	public CalendarDayView(Context context) {
		this(context, null);
	}

	public CalendarDayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(Color.DKGRAY);
		borderPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
				getResources().getDisplayMetrics()));
	}

	public void setHasBorder(boolean hasBorder) {
		this.hasBorder = hasBorder;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (hasBorder) {
			// The stroke is centred on the rectangle's edge, so insetting by half its width keeps
			// the whole line inside the view. For example, 2dp at density 2 is 4px, which gives a
			// 2px inset.
			float half = borderPaint.getStrokeWidth() / 2;
			canvas.drawRect(half, half, getWidth() - half, getHeight() - half, borderPaint);
		}
	}
}
