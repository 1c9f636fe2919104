// Stand-in for the host platform: date parsing, formatting and day comparisons in the system zone.
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class HRDateTimeUtils {

    private static final String DAY = "yyyy-MM-dd";

    private HRDateTimeUtils() {
    }

    public static Date parseDate(String s, String pattern) throws ParseException {
        return new SimpleDateFormat(pattern).parse(s);
    }

    public static Date parseDate(String s) throws ParseException {
        return parseDate(s, DAY);
    }

    public static String format(Date d, String pattern) {
        return d == null ? null : new SimpleDateFormat(pattern).format(d);
    }

    public static String format(Date d) {
        return format(d, DAY);
    }

    public static Date getNowDate() {
        return new Date();
    }

    public static Date truncateDate(Date d) {
        if (d == null) {
            return null;
        }
        try {
            return parseDate(format(d));
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean dayBefore(Date a, Date b) {
        return format(a).compareTo(format(b)) < 0;
    }

    public static boolean dayAfter(Date a, Date b) {
        return format(a).compareTo(format(b)) > 0;
    }

    public static boolean dayEquals(Date a, Date b) {
        return format(a).equals(format(b));
    }
}
