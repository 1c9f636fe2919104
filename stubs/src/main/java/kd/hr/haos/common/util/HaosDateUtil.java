// Stand-in for the host platform: date helpers of the admin-org service.
package kd.hr.haos.common.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class HaosDateUtil {

    /** true when the date's day lies after today */
    public static boolean isFeature(Date date) {
        if (date == null) {
            return false;
        }
        ZoneId zone = ZoneId.systemDefault();
        return date.toInstant().atZone(zone).toLocalDate().isAfter(LocalDate.now(zone));
    }
}
