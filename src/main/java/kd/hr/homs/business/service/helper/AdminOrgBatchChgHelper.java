/*
 * Queries used by the batch adjustment bill: current enabled cooperation relations grouped by
 * organisation, a haos_adminorghr object built from an import row for numbering, and the
 * organisations a bill splits into that are not themselves split sources.
 */
package kd.hr.homs.business.service.helper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

/**
 * 行政组织批量调整数据查询
 */
public class AdminOrgBatchChgHelper {

    /**
     * 查询组织当前启用的合作关系（不含隶属关系1010）
     *
     * @param boids 组织boid
     * @return 组织boid - 合作关系（coopreltype、cooporgteam）
     */
    public static Map<Long, List<DynamicObject>> getOrgId2CoopDynsMap(List<Long> boids) {
        QFilter filter = new QFilter("org", "in", boids);
        filter.and("iscurrentversion", "=", "1");
        filter.and("enable", "=", "1");
        // Type 1010 is left out, so only the other cooperation types are returned.
        filter.and("coopreltype", "!=", 1010L);
        DynamicObject[] coopDyns = new HRBaseServiceHelper("haos_orgteamcooprel").query("org,cooporgteam,coopreltype", new QFilter[] {filter});
        // Organisations with no matching relation are absent from the map, so callers need
        // getOrDefault.
        return Arrays.stream(coopDyns).collect(Collectors.groupingBy(dy -> dy.getLong("org.id")));
    }

    /**
     * 由导入行构造编码规则所用的行政组织（haos_adminorghr），id与导入行一致，以便回写生成的编码
     *
     * @param importRow 导入行
     * @return 行政组织
     */
    public static DynamicObject getAdminorgHrDy(DynamicObject importRow) {
        DynamicObject adminorgHrDy = new HRBaseServiceHelper("haos_adminorghr").generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(importRow, adminorgHrDy);
        return adminorgHrDy;
    }

    /**
     * 本单拆分后组织（非拆分前组织）
     *
     * @param bill 批量调整单
     * @return 拆分后组织id
     */
    public static Set<Long> getSplitTargetOrgIdSet(DynamicObject bill) {
        DynamicObjectCollection splitEntries = bill.getDynamicObjectCollection("entryentity_split");
        // Example: split rows A→B, A→C, C→D and X→0 give sources {A, C, X}.
        Set<Long> beforeOrgIds = splitEntries.stream().map(entry -> entry.getLong("beforesplitorgid")).collect(Collectors.toSet());
        // Continuing the example: the targets B, C, D and 0 are filtered to {B, D}; 0 means no
        // target, and C is dropped because it is also split.
        return splitEntries.stream().map(entry -> entry.getLong("aftersplitorgid"))
            .filter(orgId -> orgId != 0L && !beforeOrgIds.contains(orgId)).collect(Collectors.toSet());
    }
}
