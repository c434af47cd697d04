/*
 * Splits a Date into year, month and day through Calendar.getInstance, so the device's default
 * time zone and locale decide the parts.
 */
package com.valrovo.reader.gui.logic;

import java.util.Calendar;
import java.util.Date;

public final class DateUtils {

    /**
     * The calendar year, month (1 to 12) and day of a date.
     */
    public static final class DateParts {
        public final int year;
        public final int month;
        public final int day;

        public DateParts(Date date) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            this.year = calendar.get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, so January gives 0 + 1 = 1.
            this.month = calendar.get(Calendar.MONTH) + 1;
            this.day = calendar.get(Calendar.DAY_OF_MONTH);
        }
    }
}
