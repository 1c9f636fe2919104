// Stand-in for the host platform: org-team (haos_adminorgteam) data access.
package kd.hr.haos.business.domain.repository.orgteam;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class OTQueryRepository {

    private static final OTQueryRepository INSTANCE = new OTQueryRepository();

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgteam");

    public static OTQueryRepository getInstance() {
        return INSTANCE;
    }

    public DynamicObject genEmptyDy() {
        return helper.generateEmptyDynamicObject();
    }
}
