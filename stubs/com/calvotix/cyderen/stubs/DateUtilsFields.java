// Stand-in for the date-utils truncation table: Calendar fields from finest to the day, one row per unit.
package com.calvotix.cyderen.stubs;

import java.util.Calendar;

public class DateUtilsFields {

    /**
     * Stops at the day; the library's table goes on to month, year and era.
     */
    public static final int[][] FIELDS = {
            {Calendar.MILLISECOND},
            {Calendar.SECOND},
            {Calendar.MINUTE},
            {Calendar.HOUR_OF_DAY, Calendar.HOUR},
            {Calendar.DATE, Calendar.DAY_OF_MONTH, Calendar.AM_PM}
    };
}
