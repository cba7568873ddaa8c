/*
 * Shows calendar grids for three consecutive months ending with the current one. A single Calendar
 * starts two months back and is stepped forward one month before each later pair of views. Each
 * step fills a month title and a GridView backed by a CalendarAdapter for that date. The up button
 * closes the screen.
 */
package com.calvotix.cyderen.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.GridView;
import android.widget.TextView;

import com.calvotix.cyderen.R;

import app.calendar.CalendarAdapter;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CalendarActivity extends ThemedActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.calendar);
		getActionBar().setDisplayHomeAsUpEnabled(true);

        // "LLLL yyyy" gives the stand-alone full month name followed by the four-digit year.
        SimpleDateFormat formatter = new SimpleDateFormat("LLLL yyyy");

        Calendar calendar = Calendar.getInstance();
        // Starting two months back and adding one month twice yields, in May, the months March,
        // April and May.
        calendar.add(Calendar.MONTH, -2);

        TextView tv = (TextView)findViewById(R.id.prevMonthTextView2);

        // The oldest month's views are looked up by id and filled only when that title view exists
        // in the layout; otherwise only the last two months are shown.
        if (tv != null) {
            tv.setText(formatter.format(calendar.getTime()));
            GridView calendarView = (GridView)findViewById(R.id.prevMonthCalendarView2);
            calendarView.setAdapter(new CalendarAdapter(this, calendar.getTime()));
        }

        // The calendar is advanced even when the oldest month was skipped, so the later views
        // still show last month and this month.
        calendar.add(Calendar.MONTH, 1);

        tv = (TextView)findViewById(R.id.prevMonthTextView);
        tv.setText(formatter.format(calendar.getTime()));
        GridView calendarView = (GridView)findViewById(R.id.prevMonthCalendarView);
        calendarView.setAdapter(new CalendarAdapter(this, calendar.getTime()));

        calendar.add(Calendar.MONTH, 1);

        tv = (TextView)findViewById(R.id.curMonthTextView);
        tv.setText(formatter.format(calendar.getTime()));
        calendarView = (GridView)findViewById(R.id.curMonthCalendarView);
        calendarView.setAdapter(new CalendarAdapter(this, calendar.getTime()));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up button ends the activity.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
