/*
 * Query helpers for the fast adjustment: future enabled versions, cooperation team basics,
 * per-organisation company, group and department records, current structures, and structure rows
 * taken from bill entries. Each method builds its own HRBaseServiceHelper, and most return maps
 * keyed by organisation id, in which organisations without data have no key.
 */
package kd.hr.homs.business.service.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 行政组织快速调整数据查询
 */
public class AdminOrgFastChgHelper {

    /**
     * 查询组织在生效日期之后仍有效的未来待生效启用版本，按生效日期升序
     *
     * @param boIds 组织boid
     * @param effectDate 生效日期
     * @return 未来版本（boid、bsed）
     */
    public static DynamicObjectCollection enabledFutureCollection(List<Long> boIds, Date effectDate) {
        // Keeps rows of the given boids that are not the current version, have data status "0",
        // are enabled, and whose end date is on or after the effect date.
        QFilter filter = new QFilter("boid", "in", boIds);
        filter.and(new QFilter("iscurrentversion", "=", "0"));
        filter.and(new QFilter("datastatus", "=", "0"));
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("bsled", ">=", effectDate));
        // Only boid and bsed are selected, ordered by bsed ascending, so for each boid the
        // earliest future version comes first.
        return new HRBaseServiceHelper("haos_adminorgdetail").queryOriginalCollection("boid,bsed", new QFilter[] {filter}, "bsed asc");
    }

    /**
     * 查询协作组织
     *
     * @param coopOrgTeamIds 协作组织id
     * @return 协作组织（id、名称、最早生效日期）
     */
    public static DynamicObject[] getCoopInfoByIds(List<Long> coopOrgTeamIds) {
        // Selects only id, name and firstbsed for the given team ids.
        return new HRBaseServiceHelper("haos_adminorgteam").query("id,name,firstbsed", new QFilter[] {new QFilter("id", "in", coopOrgTeamIds)});
    }

    /**
     * 查询组织的公司信息
     *
     * @param boids 组织boid
     * @param isCurrentVersion 是否当前版本（"1"）
     * @return 组织boid - 公司信息（companytype、industrytype）
     */
    public static Map<Long, DynamicObject> getCompanyMap(List<Long> boids, String isCurrentVersion) {
        return getOrgLayerMap("haos_adminorgcompany", boids, isCurrentVersion);
    }

    /**
     * 查询组织的集团信息
     */
    public static Map<Long, DynamicObject> getGroupMap(List<Long> boids, String isCurrentVersion) {
        return getOrgLayerMap("haos_adminorggroup", boids, isCurrentVersion);
    }

    /**
     * 查询组织的部门信息
     */
    public static Map<Long, DynamicObject> getDepartmentMap(List<Long> boids, String isCurrentVersion) {
        return getOrgLayerMap("haos_adminorgdepartment", boids, isCurrentVersion);
    }

    /**
     * The three layer lookups share this: full objects are loaded so callers can read companytype,
     * departmenttype, groupvision and similar fields.
     */
    private static Map<Long, DynamicObject> getOrgLayerMap(String entityNumber, List<Long> boids, String isCurrentVersion) {
        QFilter filter = new QFilter("adminorg", "in", boids);
        filter.and(new QFilter("iscurrentversion", "=", isCurrentVersion));
        DynamicObject[] dyns = new HRBaseServiceHelper(entityNumber).loadDynamicObjectArray(new QFilter[] {filter});
        // Keyed by adminorg.id; if several rows match one organisation, the first loaded is kept.
        return Arrays.stream(dyns).collect(Collectors.toMap(dy -> dy.getLong("adminorg.id"), dy -> dy, (oldValue, newValue) -> oldValue));
    }

    /**
     * 查询组织在指定结构项目下的当前结构
     *
     * @param boids 组织boid
     * @param structProjectIds 结构项目id
     * @return 组织boid - 结构（structproject、parentorg）
     */
    public static Map<Long, List<DynamicObject>> getStructMap(List<Long> boids, Set<Long> structProjectIds) {
        QFilter filter = new QFilter("adminorg", "in", boids);
        // Restricts to the given projects; an organisation with no current structure under them
        // has no key.
        filter.and(new QFilter("structproject", "in", structProjectIds));
        filter.and(new QFilter("iscurrentversion", "=", "1"));
        DynamicObject[] dyns = new HRBaseServiceHelper("haos_adminorgstruct").query("adminorg,structproject,parentorg", new QFilter[] {filter});
        // Grouped by adminorg.id, so one organisation can have a structure under several projects.
        return Arrays.stream(dyns).collect(Collectors.groupingBy(dy -> dy.getLong("adminorg.id")));
    }

    /**
     * 单据分录中的结构（struct_project、struct_parent_org）
     *
     * @return 组织boid - 分录结构行
     */
    public static Map<Long, List<DynamicObject>> getStructEntryMapFromOrgEntry(DynamicObject[] entries) {
        // Keyed by adminorg.boid, the key AdminChgDetailService uses for its structure lookups.
        Map<Long, List<DynamicObject>> structMap = new HashMap<>(entries.length);
        for (DynamicObject entry : entries) {
            // A new list holding the rows of the entry's collection; if two entries name the same
            // boid, the later entry replaces the earlier.
            structMap.put(entry.getLong("adminorg.boid"), new ArrayList<>(entry.getDynamicObjectCollection("struct_project_entry")));
        }
        return structMap;
    }
}
