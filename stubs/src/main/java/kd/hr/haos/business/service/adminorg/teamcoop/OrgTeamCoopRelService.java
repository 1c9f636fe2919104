// Stand-in for the host platform: builds cooperation-relation versions (haos_orgteamcooprel) from the relations orgs should have.
package kd.hr.haos.business.service.adminorg.teamcoop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.adminorg.AdminOrgHisServiceHelper;
import kd.hr.haos.business.service.adminorg.bean.TeamCoopRelBO;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

public class OrgTeamCoopRelService {

    private static final String COOP_REL = "haos_orgteamcooprel";
    private static final OrgTeamCoopRelService INSTANCE = new OrgTeamCoopRelService();

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(COOP_REL);

    public static OrgTeamCoopRelService getInstance() {
        return INSTANCE;
    }

    /**
     * 新组织的合作关系全部新建
     */
    public HisVersionParamBo buildAddNewHisParam(Map<Long, List<TeamCoopRelBO>> byOrgBoId) {
        return toParam(byOrgBoId.values().stream().flatMap(Collection::stream)
                .map(this::createRelation).collect(Collectors.toList()));
    }

    /**
     * 与组织当前可用的合作关系比较：新增的建立，不再存在的停用
     */
    public HisVersionParamBo buildChangeHisParam(Map<Long, List<TeamCoopRelBO>> byOrgBoId, Date effectDate, boolean isRootChange) {
        List<DynamicObject> rows = new ArrayList<>();
        if (byOrgBoId.isEmpty()) {
            return toParam(rows);
        }
        Map<Long, List<DynamicObject>> orgVsCurrent = Arrays.stream(helper.loadDynamicObjectArray(new QFilter[]{
                        new QFilter("org.id", "in", byOrgBoId.keySet()), new QFilter("iscurrentversion", "=", "1"),
                        new QFilter("enable", "=", "1")}))
                .collect(Collectors.groupingBy(dy -> dy.getLong("org.id")));
        byOrgBoId.forEach((orgBoId, wanted) -> {
            List<DynamicObject> current = orgVsCurrent.getOrDefault(orgBoId, new ArrayList<>());
            Set<String> currentKeys = current.stream()
                    .map(dy -> key(dy.getLong("cooporgteam.id"), dy.getLong("coopreltype.id"))).collect(Collectors.toSet());
            Set<String> wantedKeys = wanted.stream()
                    .map(bo -> key(bo.getCoopOrgTeamId(), bo.getCoopRelTypeId())).collect(Collectors.toSet());
            wanted.stream().filter(bo -> !currentKeys.contains(key(bo.getCoopOrgTeamId(), bo.getCoopRelTypeId())))
                    .map(this::createRelation).forEach(rows::add);
            current.stream().filter(dy -> !wantedKeys.contains(key(dy.getLong("cooporgteam.id"), dy.getLong("coopreltype.id"))))
                    .map(dy -> {
                        DynamicObject disabled = helper.generateEmptyDynamicObject();
                        HRDynamicObjectUtils.copy(dy, disabled);
                        disabled.set("enable", "0");
                        disabled.set("disabledate", effectDate);
                        return disabled;
                    }).forEach(rows::add);
        });
        return toParam(rows);
    }

    public HisVersionParamBo buildChangeHisParamOpenApi(Map<Long, List<TeamCoopRelBO>> byOrgBoId, Date effectDate) {
        return buildChangeHisParam(byOrgBoId, effectDate, false);
    }

    private DynamicObject createRelation(TeamCoopRelBO bo) {
        DynamicObject relation = helper.generateEmptyDynamicObject();
        relation.set("org", bo.getOrgId());
        relation.set("cooporgteam", bo.getCoopOrgTeamId());
        relation.set("coopreltype", bo.getCoopRelTypeId());
        relation.set("enable", "1");
        return relation;
    }

    private static String key(long coopOrgTeamId, long coopRelTypeId) {
        return coopOrgTeamId + "_" + coopRelTypeId;
    }

    private static HisVersionParamBo toParam(List<DynamicObject> rows) {
        return AdminOrgHisServiceHelper.getHisVersionParam(rows.toArray(new DynamicObject[0]), COOP_REL, false);
    }
}
