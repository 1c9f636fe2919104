// Stand-in for the host platform: today and the system time zone.
package kd.bos.service;

import java.time.LocalDate;
import java.util.Date;
import java.util.TimeZone;

public final class KDDateUtils {

    private KDDateUtils() {
    }

    public static Date today() {
        return Date.from(LocalDate.now().atStartOfDay(getSysTimeZone().toZoneId()).toInstant());
    }

    public static TimeZone getSysTimeZone() {
        return TimeZone.getDefault();
    }
}
