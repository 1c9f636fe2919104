// Stand-in for the host platform: the business file (haos_orgbusinessfile) linking an admin org to its business unit.
package kd.hr.haos.business.service.adminorg.businessfile;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AdminOrgBusinessFileService {

    public static DynamicObject createAddNewBusinessFile(DynamicObject adminOrg) {
        DynamicObject businessFile = new HRBaseServiceHelper("haos_orgbusinessfile").generateEmptyDynamicObject();
        businessFile.set("adminorg", adminOrg.getLong("boid"));
        businessFile.set("org", adminOrg.getLong("org.id"));
        businessFile.set("enable", "1");
        return businessFile;
    }
}
