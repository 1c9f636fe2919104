/*
 * Loads the data that batch effect needs from HR base entities, with one static method per entity
 * or relation, most of them limited to current versions by the iscurrentversion filter built in
 * current(). Every load goes through load, which returns a shared empty array instead of querying
 * when the id collection is empty, so callers can pass empty sets. updateBillEntryData writes
 * modified entries back, grouped by their own entity type.
 */
package kd.hr.homs.business.service.batcheffect;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.service.batcheffect.constant.EffectBillConstant;

/**
 * 生效用数据查询
 */
public class QueryHelper {

    /**
     * Shared zero-length result for empty input; it holds no elements, so handing the same array
     * to every caller changes nothing for them.
     */
    private static final DynamicObject[] EMPTY = new DynamicObject[0];

    private QueryHelper() {
    }

    /**
     * 按id读取完整数据
     */
    public static DynamicObject[] loadById(String entityNumber, Collection<Long> ids) {
        // ids serves both as the emptiness check in load and as the id filter.
        return load(entityNumber, ids, new QFilter("id", "in", ids));
    }

    /**
     * 按分录自身实体保存已修改的分录
     */
    public static void updateBillEntryData(DynamicObject[] entries) {
        // Entries of different entity types can come in together, so they are grouped by type name
        // and each group is saved through a helper for that entity; an empty array saves nothing.
        Map<String, List<DynamicObject>> entityVsEntries = Arrays.stream(entries)
                .collect(Collectors.groupingBy(dy -> dy.getDynamicObjectType().getName()));
        entityVsEntries.forEach((entityNumber, list) ->
                new HRBaseServiceHelper(entityNumber).save(list.toArray(new DynamicObject[0])));
    }

    /**
     * 组织团队当前版本（团队boid即行政组织boid）
     */
    public static DynamicObject[] loadOrgTeamByOrgBoId(List<Long> boIds) {
        return load("haos_adminorgteam", boIds, new QFilter("boid", "in", boIds), current());
    }

    /**
     * 组织团队在行政组织架构中的团队结构当前版本
     */
    public static DynamicObject[] loadOrgTeamStructByOrgBoId(List<Long> boIds) {
        // The org bo ids are matched against orgteam.id here, and the otclassify condition narrows
        // the structure rows further.
        return load("haos_adminorgstructure", boIds, new QFilter("orgteam.id", "in", boIds), current(),
                new QFilter("otclassify", "=", 1010L));
    }

    public static DynamicObject[] loadBusinessFileByOrgBoId(List<Long> boIds) {
        return load("haos_orgbusinessfile", boIds, new QFilter("adminorg.id", "in", boIds), current());
    }

    /**
     * 组织作为本方的合作关系当前版本
     */
    public static DynamicObject[] loadCoopRelationByOrgBoId(List<Long> boIds, QFilter qFilter) {
        return load("haos_orgteamcooprel", boIds, new QFilter("org.id", "in", boIds), current(), qFilter);
    }

    /**
     * 组织团队作为协作方的合作关系当前版本
     */
    public static DynamicObject[] loadCoopByOrgTeamBoId(List<Long> boIds, QFilter qFilter) {
        // Unlike loadCoopRelationByOrgBoId, this matches the partner side by cooporgteam.boid;
        // qFilter is passed as a further condition.
        return load("haos_orgteamcooprel", boIds, new QFilter("cooporgteam.boid", "in", boIds), current(), qFilter);
    }

    /**
     * 新增组织保存单据时写入的主档当前（暂存）版本
     */
    public static DynamicObject[] loadMasterDataByOrgBoId(List<Long> boIds) {
        return load("haos_adminorgdetail", boIds, new QFilter("boid", "in", boIds), current());
    }

    public static DynamicObject[] loadStructByOrgBoId(List<Long> boIds) {
        return load("haos_adminorgstruct", boIds, new QFilter("adminorg.id", "in", boIds), current(),
                new QFilter("structproject.id", "=", EffectBillConstant.ADMIN_STRUCT_PROJECT));
    }

    public static DynamicObject[] loadSortCodeByOrgBoId(List<Long> boIds) {
        return load("haos_orgsortcode", boIds, new QFilter("adminorg.id", "in", boIds), current());
    }

    /**
     * 组织团队的成立日期（首版本生效日期）
     */
    public static DynamicObject[] queryOrgTeamEstDateByVid(Set<Long> ids) {
        // Checks emptiness itself because it queries selected fields rather than going through
        // load.
        if (ids.isEmpty()) {
            return EMPTY;
        }
        // Matches version ids and returns only the boid and firstbsed fields of each row.
        return new HRBaseServiceHelper("haos_adminorgteam").query("boid,firstbsed", new QFilter[]{new QFilter("id", "in", ids)});
    }

    private static QFilter current() {
        return new QFilter("iscurrentversion", "=", "1");
    }

    /**
     * Returning early keeps any query from being built with an empty in list; otherwise all given
     * filters are passed together to the entity helper.
     */
    private static DynamicObject[] load(String entityNumber, Collection<Long> ids, QFilter... filters) {
        if (ids.isEmpty()) {
            return EMPTY;
        }
        return new HRBaseServiceHelper(entityNumber).loadDynamicObjectArray(filters);
    }
}
