// Stand-in for the host platform: the open end date of history versions, 2999-12-31.
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class HisEffDateCommonService {

    private static final HisEffDateCommonService INSTANCE = new HisEffDateCommonService();

    public static HisEffDateCommonService getInstance() {
        return INSTANCE;
    }

    public Date getDate2999(String ignored) {
        return Date.from(LocalDate.of(2999, 12, 31).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
