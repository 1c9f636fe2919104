// Stand-in for the host platform: input of the org-type change rules (the org, its old and new type, its old layer rows).
package kd.hr.haos.business.service.adminorg.fourlayermodel;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.service.adminorg.bean.Pair;
import kd.hr.haos.common.constants.masterdata.AdminOrgType;

public class OrgInfoExpression {

    private final Map<Long, DynamicObject> oldGroupByOrg;
    private final Map<Long, DynamicObject> oldCompanyByOrg;
    private final Map<Long, DynamicObject> oldDepartmentByOrg;
    private DynamicObject curOrg;
    private Pair<AdminOrgType, AdminOrgType> typePair;

    public OrgInfoExpression(Object context, Map<Long, DynamicObject> oldGroupByOrg,
                             Map<Long, DynamicObject> oldCompanyByOrg, Map<Long, DynamicObject> oldDepartmentByOrg) {
        this.oldGroupByOrg = oldGroupByOrg;
        this.oldCompanyByOrg = oldCompanyByOrg;
        this.oldDepartmentByOrg = oldDepartmentByOrg;
    }

    public void setCurOrg(DynamicObject curOrg) {
        this.curOrg = curOrg;
    }

    public void setTypePair(Pair<AdminOrgType, AdminOrgType> typePair) {
        this.typePair = typePair;
    }

    DynamicObject getCurOrg() {
        return curOrg;
    }

    Pair<AdminOrgType, AdminOrgType> getTypePair() {
        return typePair;
    }

    Map<Long, DynamicObject> getOldLayerByOrg(String entityNumber) {
        switch (entityNumber) {
            case OrgTypeChangeOnly4BatchChang.GROUP:
                return oldGroupByOrg;
            case OrgTypeChangeOnly4BatchChang.COMPANY:
                return oldCompanyByOrg;
            default:
                return oldDepartmentByOrg;
        }
    }
}
