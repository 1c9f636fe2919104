// Stand-in for the host platform: date constants of the admin-org service.
package kd.hr.haos.common.util;

import java.util.Date;

import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;

public class OrgDateTimeUtil {

    /** the open end date of history versions */
    public static final Date BSLED = HisEffDateCommonService.getInstance().getDate2999(null);
}
