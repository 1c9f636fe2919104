// Stand-in for the host platform: writes the org-team versions of one effect run and their team-structure rows.
package kd.hr.haos.business.service.orgteam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.common.model.ChangeRootData;
import kd.hr.haos.common.model.orgteam.BatchSynModel;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamListBo;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class OrgTeamBatchSynService {

    private static final String ORG_TEAM = "haos_adminorgteam";
    private static final String ORG_TEAM_STRUCT = "haos_adminorgstructure";
    private static final long ADMIN_CLASSIFY = 1010L;

    private final HRBaseServiceHelper structHelper = new HRBaseServiceHelper(ORG_TEAM_STRUCT);

    private BatchSynModel batchSynModel;

    public void setBatchSynModel(BatchSynModel batchSynModel) {
        this.batchSynModel = batchSynModel;
    }

    public void syn() {
        List<Long> skipBoIds = batchSynModel.getToBeEffectEntityNameVsBoIdList()
                .getOrDefault(ORG_TEAM, Collections.emptyList());
        submit(ORG_TEAM, batchSynModel.getSaveList().stream()
                .filter(team -> !skipBoIds.contains(boOf(team)))
                .collect(Collectors.toList()));

        List<DynamicObject> structList = new ArrayList<>();
        batchSynModel.getNewList().stream()
                .filter(team -> !skipBoIds.contains(boOf(team)))
                .map(this::createStruct)
                .forEach(structList::add);
        List<DynamicObject> changedTeams = Stream.of(batchSynModel.getChgInfoList(), batchSynModel.getChgParentList(),
                        batchSynModel.getStatusChgList())
                .flatMap(List::stream)
                .filter(team -> !skipBoIds.contains(boOf(team)))
                .collect(Collectors.toList());
        if (!changedTeams.isEmpty()) {
            Map<Long, DynamicObject> teamVsCurrentStruct = Arrays.stream(structHelper.loadDynamicObjectArray(new QFilter[]{
                            new QFilter("orgteam.id", "in", changedTeams.stream().map(OrgTeamBatchSynService::boOf).collect(Collectors.toSet())),
                            new QFilter("iscurrentversion", "=", "1"), new QFilter("otclassify", "=", ADMIN_CLASSIFY)}))
                    .collect(Collectors.toMap(dy -> dy.getLong("orgteam.id"), dy -> dy, (first, second) -> first));
            changedTeams.stream()
                    .map(team -> changeStruct(team, teamVsCurrentStruct.get(boOf(team))))
                    .filter(Objects::nonNull)
                    .forEach(structList::add);
        }
        submit(ORG_TEAM_STRUCT, structList);
    }

    /**
     * 新增团队的团队结构：id取预留的结构bo
     */
    private DynamicObject createStruct(DynamicObject team) {
        long teamBo = boOf(team);
        DynamicObject struct = structHelper.generateEmptyDynamicObject();
        struct.set("id", batchSynModel.getNewOtBoVsStructBo().getOrDefault(teamBo, 0L));
        struct.set("orgteam", teamBo);
        struct.set("parentorgteam", team.getLong("parentid"));
        struct.set("structproject", batchSynModel.getStrucrProjectId());
        struct.set("otclassify", ADMIN_CLASSIFY);
        struct.set("enable", HRStringUtils.isEmpty(enableOf(team)) ? "1" : enableOf(team));
        setRangeAndRoot(struct, team);
        return struct;
    }

    /**
     * 上级或启用状态变化时生成团队结构新版本，未变化返回null
     */
    private DynamicObject changeStruct(DynamicObject team, DynamicObject current) {
        if (current == null) {
            return null;
        }
        String enable = HRStringUtils.isEmpty(enableOf(team)) ? current.getString("enable") : enableOf(team);
        if (current.getLong("parentorgteam.id") == team.getLong("parentid") && enable.equals(current.getString("enable"))) {
            return null;
        }
        DynamicObject struct = structHelper.generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(current, struct);
        struct.set("parentorgteam", team.getLong("parentid"));
        struct.set("enable", enable);
        setRangeAndRoot(struct, team);
        return struct;
    }

    private void setRangeAndRoot(DynamicObject struct, DynamicObject team) {
        struct.set("bsed", team.getDate("bsed"));
        struct.set("bsled", team.getDate("bsled"));
        ChangeRootData changeRootData = batchSynModel.getChangeRootData();
        if (changeRootData != null && boOf(team) == changeRootData.getNewRootId()) {
            struct.set("isroot", Boolean.TRUE);
        } else if (changeRootData != null && boOf(team) == changeRootData.getOldRootId()) {
            struct.set("isroot", Boolean.FALSE);
        }
    }

    /**
     * 生效版本与失效版本分两次提交，新团队的首版本id取firstVersionMap
     */
    private void submit(String entityNumber, List<DynamicObject> rows) {
        Date date2999 = HisEffDateCommonService.getInstance().getDate2999(null);
        Map<Boolean, List<DynamicObject>> isEffectingVsRows = rows.stream()
                .collect(Collectors.partitioningBy(dy -> dy.getDate("bsled") == null || date2999.equals(dy.getDate("bsled"))));
        for (List<DynamicObject> list : Arrays.asList(isEffectingVsRows.get(true), isEffectingVsRows.get(false))) {
            if (list.isEmpty()) {
                continue;
            }
            HisVersionParamBo param = new HisVersionParamBo();
            param.setEntityNumber(entityNumber);
            param.setHisDyns(list.toArray(new DynamicObject[0]));
            param.setFirstVersionIds(list.stream()
                    .mapToLong(dy -> dy.getLong("id") == dy.getLong("boid")
                            ? batchSynModel.getFirstVersionMap().getOrDefault(dy.getLong("boid"), 0L) : 0L)
                    .toArray());
            HisVersionParamListBo paramList = new HisVersionParamListBo();
            paramList.setEventId(batchSynModel.getEventId());
            paramList.setListHisVersionParamBo(Collections.singletonList(param));
            HisModelController.getInstance().batchHisVersionChange(paramList);
        }
    }

    private static long boOf(DynamicObject dy) {
        return dy.getLong("boid") != 0L ? dy.getLong("boid") : dy.getLong("id");
    }

    private static String enableOf(DynamicObject team) {
        String billEnable = team.getString("billenable");
        return HRStringUtils.isEmpty(billEnable) ? team.getString("enable") : billEnable;
    }
}
