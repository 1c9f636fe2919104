// Stand-in for the host platform: reads and writes the effective range (bsed, bsled) of a history row.
package kd.hr.haos.business.util;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.KDDateUtils;
import kd.hr.haos.common.util.LocalDateRange;

public class LocalDateRangeUtils {

    public static LocalDateRange getEffectRange(DynamicObject dynamicObject) {
        return LocalDateRange.ofClosed(dynamicObject.getDate("bsed"), dynamicObject.getDate("bsled"));
    }

    public static void setEffectRange(DynamicObject dynamicObject, LocalDateRange range) {
        dynamicObject.set("bsed", toDate(range.getStart(), range.getStartTime()));
        dynamicObject.set("bsled", toDate(range.getEndInclusive(), range.getEndTime()));
    }

    public static void synEffectRange(DynamicObject from, DynamicObject to) {
        to.set("bsed", from.get("bsed"));
        to.set("bsled", from.get("bsled"));
    }

    private static Date toDate(LocalDate day, LocalTime time) {
        LocalTime localTime = time == null ? LocalTime.MIDNIGHT : time;
        return Date.from(ZonedDateTime.of(day, localTime, KDDateUtils.getSysTimeZone().toZoneId()).toInstant());
    }
}
