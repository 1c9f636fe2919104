/*
 * Collects organization versions produced by effect into one list per change type.
 */
package kd.hr.homs.business.service.batcheffect.bo;

import java.util.ArrayList;
import java.util.List;

/**
 * 单据分录组织按变动类型分组的生效数据
 */
public class AdminOrgDataEntryBO {

    public List<AdminOrgData> addAdminOrgDataList = new ArrayList<>();

    public List<AdminOrgData> disableAdminOrgDataList = new ArrayList<>();

    /**
     * 含启用场景的组织
     */
    public List<AdminOrgData> infoChangeAdminOrgDataList = new ArrayList<>();

    public List<AdminOrgData> parentChangeAdminOrgDataList = new ArrayList<>();

    /**
     * Builds a new list on each call in the order add, disable, info change, parent change; an
     * organization present in two lists appears twice.
     */
    public List<AdminOrgData> getAll() {
        List<AdminOrgData> all = new ArrayList<>(addAdminOrgDataList);
        all.addAll(disableAdminOrgDataList);
        all.addAll(infoChangeAdminOrgDataList);
        all.addAll(parentChangeAdminOrgDataList);
        return all;
    }
}
