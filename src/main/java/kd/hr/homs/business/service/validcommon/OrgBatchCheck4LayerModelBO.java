/*
 * Holds the group, company and department field values of one organisation that the info-change
 * check compares, and returns them by field key. Mission and vision come in through the
 * constructor; the three type references are set afterwards and stay null until then.
 */
package kd.hr.homs.business.service.validcommon;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * 行政组织集团、公司、部门（四级模型）信息中参与变更校验的字段值
 */
public class OrgBatchCheck4LayerModelBO {

    private final long orgId;
    private ILocaleString groupMission;
    private ILocaleString groupVision;
    private DynamicObject companyType;
    private DynamicObject industryType;
    private DynamicObject departmentType;

    public OrgBatchCheck4LayerModelBO(long orgId) {
        this.orgId = orgId;
    }

    public OrgBatchCheck4LayerModelBO(long orgId, ILocaleString groupMission, ILocaleString groupVision) {
        this(orgId);
        this.groupMission = groupMission;
        this.groupVision = groupVision;
    }

    public void setCompanyType(DynamicObject companyType) {
        this.companyType = companyType;
    }

    public void setIndustryType(DynamicObject industryType) {
        this.industryType = industryType;
    }

    public void setDepartmentType(DynamicObject departmentType) {
        this.departmentType = departmentType;
    }

    /**
     * 按行政组织字段标识取值，见 OrgBatchCheckConstants.INFOCHG_CHECK_COMPANY_GROUP_FIELD
     *
     * @param fieldKey 字段标识
     * @return 字段值，未知字段返回null
     */
    public Object getPropValue(String fieldKey) {
        // The keys match the five entries of INFOCHG_CHECK_COMPANY_GROUP_FIELD, and a null key
        // throws NullPointerException, as any switch on a String does. For example,
        // getPropValue("companytype") before setCompanyType returns null, the same as an unknown
        // key.
        switch (fieldKey) {
            case "groupmission":
                return groupMission;
            case "groupvision":
                return groupVision;
            case "companytype":
                return companyType;
            case "industrytype":
                return industryType;
            case "departmenttype":
                return departmentType;
            default:
                return null;
        }
    }
}
