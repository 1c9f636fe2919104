// Stand-in for the host platform: queries on admin-org rows (haos_adminorgdetail).
package kd.hr.haos.business.domain.repository.adorg;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AdOrgRepository {

    private static final AdOrgRepository INSTANCE = new AdOrgRepository();

    private static final HRBaseServiceHelper ADMIN_ORG_HELPER = new HRBaseServiceHelper("haos_adminorgdetail");

    public static AdOrgRepository getInstance() {
        return INSTANCE;
    }

    /** the rows (any version) with these ids */
    public DynamicObject[] queryBaseFieldAdminOrgByIdList(List<Long> ids) {
        if (ids.isEmpty()) {
            return new DynamicObject[0];
        }
        return ADMIN_ORG_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", ids)});
    }

    /** the current versions of the orgs with these boids */
    public DynamicObject[] queryOrgInfoByBoId(String selectFields, List<Long> boIds) {
        if (boIds.isEmpty()) {
            return new DynamicObject[0];
        }
        return ADMIN_ORG_HELPER.query(selectFields, new QFilter[]{new QFilter("boid", "in", boIds), new QFilter("iscurrentversion", "=", "1")});
    }

    /** the versions (not temporary ones) with these numbers that are still valid on or after the date */
    public static DynamicObject[] getOrgDyArrByNumbers(List<String> numbers, Date date) {
        if (numbers.isEmpty()) {
            return new DynamicObject[0];
        }
        return ADMIN_ORG_HELPER.query("id,boid,number,bsed,bsled", new QFilter[]{new QFilter("number", "in", numbers),
                new QFilter("datastatus", "in", new String[]{"0", "1", "2"}), new QFilter("bsled", ">=", date)});
    }
}
