/*
 * Stand-in for the treasury base library: date helpers, on commons-lang3.
 */
package kd.tmc.fbp.common.util;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.time.DateFormatUtils;

public class DateUtils {

    /** The date at the start of its day; null stays null. */
    public static Date truncateDate(Date date) {
        return date == null ? null : org.apache.commons.lang3.time.DateUtils.truncate(date, Calendar.DATE);
    }

    public static String formatString(Date date, String pattern) {
        return DateFormatUtils.format(date, pattern);
    }
}
