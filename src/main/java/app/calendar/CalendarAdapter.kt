/*
 * Fills a grid with one month of days. The first row holds seven weekday names. Day cells follow,
 * shifted so the 1st sits under its weekday for the locale's first day of week. The constructor
 * reads the largest statistics value recorded since three months ago. Each bound day cell then
 * reads its own statistics, gets a red tint scaled against that maximum, a border if it is today,
 * and a click that shows its count.
 */
package app.calendar

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Toast
import com.calvotix.cyderen.CyderenApplication
import com.calvotix.cyderen.R
import com.calvotix.cyderen.views.CalendarDayView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * Only the year and month of date are used, both here and through month.
 */
class CalendarAdapter(val context: Context, date: Date): BaseAdapter() {
    val month = date
    /**
     * Captured once, so the today border stays on the day the adapter was built.
     */
    val today = Date()
    val weekdayFormat = SimpleDateFormat("E")
    val dateFormat = SimpleDateFormat("d MMMM")
    val databaseHelper = CyderenApplication.database
    var maxLearnedEntries: Long = 1000 // Used when no previous statistics are available

    val daysInMonth = intArrayOf(31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)
    /**
     * Date.getDay counts from Sunday as 0, and weekOffset is 0 for a Sunday start or 1 for a
     * Monday start. A month starting on Wednesday (3) in a Monday-start locale gives (3 - 1 + 7) %
     * 7 = 2 leading blank cells.
     */
    val firstDayOffset = run {
        val firstDayOfWeek = Date(date.year, date.month, 1).getDay()
        val weekOffset = Calendar.getInstance().firstDayOfWeek-1
        (firstDayOfWeek - weekOffset + 7) % 7
    }
    /**
     * Gives 29 for February in a year divisible by 4 but not 100, or divisible by 400.
     * Calendar.FEBRUARY matches the zero-based Date.month.
     */
    val monthLength = run {
        // Date.year counts from 1900 and Date.month is zero-based
        val year = date.year + 1900
        val month = date.month
        if (month == Calendar.FEBRUARY && ((year % 4 == 0) && (year % 100 != 0) || (year % 400 == 0))) {
            daysInMonth[month] + 1
        } else {
            daysInMonth[month]
        }
    }
    /**
     * Rounds up to whole weeks: 31 days with offset 5 gives (31 + 5 + 6) / 7 = 6 rows.
     */
    val weekCount = run {
        (monthLength + firstDayOffset + 6)/7
    }

    init {
        val calendar = Calendar.getInstance()
        calendar.setTime(Date())
        // Only statistics from this point, three months before now, feed the maximum.
        calendar.add(Calendar.MONTH, -3)
        val statistics = databaseHelper.getMaxStatistics(Date(calendar.timeInMillis))
        if (statistics != null) {
            maxLearnedEntries = statistics.intervalDays
        }
    }

    /**
     * The extra 7 cells are the weekday header row.
     */
    override public fun getCount(): Int = weekCount * 7 + 7

    override public fun getItem(position: Int): Any? = null

    override public fun getView(position: Int, inputView: View?, parent: ViewGroup): View {
        var view = inputView
        if (view == null) {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = inflater.inflate(R.layout.calendar_day, parent, false) as CalendarDayView
        }
        val dayView: CalendarDayView = view as CalendarDayView
        // A recycled cell starts blank, whatever position it showed before
        dayView.setText("")
        dayView.setTypeface(null, Typeface.NORMAL)
        dayView.setHasBorder(false)
        dayView.setBackground(null)
        dayView.setOnClickListener(null)
        // Setting a click listener makes a view clickable, so clearing the listener alone would
        // leave blank cells clickable.
        dayView.setClickable(false)

        if (position in 0..6) {
            // The Date constructor is lenient: a day of 0 or less rolls back into the previous
            // month. Each header column therefore names the weekday that the column's day numbers
            // fall on.
            dayView.setText(weekdayFormat.format(Date(month.year, month.month, position - firstDayOffset + 1)))
            dayView.setTypeface(null, Typeface.BOLD)
        }
        // With offset 2, position 9 maps to day 9 - 2 + 1 - 7 = 1.
        if (position >= 7 + firstDayOffset && position < 7 + firstDayOffset + monthLength) {
            dayView.setText((position - firstDayOffset + 1 - 7).toString())
            val currentDate = Date(month.year, month.month, position - firstDayOffset + 1 - 7)
            if (areEqualDays(currentDate, today)) {
                dayView.setHasBorder(true)
            }

            // Days with no statistics, or a value of 0 or less, keep no background and report 0 on
            // click.
            val statistics = databaseHelper.getStatisticsByDate(currentDate)
            var correctAnswers = 0L
            if ((statistics != null) && (statistics.intervalDays > 0)) {
                // Opacity is relative to the three-month maximum: 250 of 1000 gives alpha 63. A day
                // above that maximum is fully opaque.
                dayView.setBackgroundColor(Color.argb((statistics.intervalDays*1.0/maxLearnedEntries*255).toInt().coerceAtMost(255), 0xff, 0x0, 0x0))
                correctAnswers = statistics.intervalDays
            }

            // The listener captures this cell's date and count, so a rebind replaces it with the
            // new day's values.
            dayView.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View?) {
                    Toast.makeText(context, context.getString(R.string.correctAnswers, dateFormat.format(currentDate), correctAnswers), Toast.LENGTH_SHORT).show()
                }
            })
        }
        return dayView
    }

    override public fun getItemId(position: Int): Long = 0

    // Same era, year and day of year
    private fun areEqualDays(first: Date, second: Date): Boolean {
        // Both dates are read in the default time zone, so times on the same local day compare
        // equal.
        val firstCalendar = Calendar.getInstance()
        firstCalendar.setTime(first)
        val secondCalendar = Calendar.getInstance()
        secondCalendar.setTime(second)
        return firstCalendar.get(Calendar.ERA) == secondCalendar.get(Calendar.ERA)
                && firstCalendar.get(Calendar.YEAR) == secondCalendar.get(Calendar.YEAR)
                && firstCalendar.get(Calendar.DAY_OF_YEAR) == secondCalendar.get(Calendar.DAY_OF_YEAR)
    }
}
