// Stand-in for the host platform: refreshes the structure and sort-code values kept redundantly on other rows.
package kd.hr.haos.business.service.performanceopt;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;

public abstract class PerformanceOptimization0804DataHelper {

    protected Set<Long> updateStructAdminOrgIdSet = Collections.emptySet();
    protected Set<Long> updateSortCodeAdminOrgIdSet = Collections.emptySet();

    public void setUpdateStructAdminOrgIdSet(Set<Long> updateStructAdminOrgIdSet) {
        this.updateStructAdminOrgIdSet = updateStructAdminOrgIdSet;
    }

    public void setUpdateSortCodeAdminOrgIdSet(Set<Long> updateSortCodeAdminOrgIdSet) {
        this.updateSortCodeAdminOrgIdSet = updateSortCodeAdminOrgIdSet;
    }

    public abstract void update();

    /**
     * 行政组织架构（项目1010）或排序码的全部行，按行政组织分组
     */
    protected static Map<Long, List<DynamicObject>> loadByAdminOrg(String entityNumber, Set<Long> adminOrgIds) {
        if (adminOrgIds.isEmpty()) {
            return Collections.emptyMap();
        }
        QFilter filter = new QFilter("adminorg.id", "in", adminOrgIds);
        if ("haos_adminorgstruct".equals(entityNumber)) {
            filter.and("structproject.id", "=", 1010L);
        }
        return Arrays.stream(new HRBaseServiceHelper(entityNumber).loadDynamicObjectArray(new QFilter[]{filter}))
                .collect(Collectors.groupingBy(dy -> dy.getLong("adminorg.id")));
    }

    /**
     * 与目标行对应的行：当前行对当前行，历史行对覆盖其生效日期的历史行
     */
    protected static DynamicObject match(List<DynamicObject> rows, DynamicObject target) {
        if (rows == null) {
            return null;
        }
        boolean current = target.getBoolean("iscurrentversion");
        Date bsed = target.getDate("bsed");
        return rows.stream()
                .filter(dy -> dy.getBoolean("iscurrentversion") == current
                        && !EnumHisDataVersionStatus.TEMP.getStatus().equals(dy.getString("datastatus")))
                .filter(dy -> current || bsed != null && !bsed.before(dy.getDate("bsed")) && !bsed.after(dy.getDate("bsled")))
                .findFirst().orElse(null);
    }
}
