// Stand-in for the host platform: helpers around admin-org history versions.
package kd.hr.haos.business.service.adminorg;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.adminorg.bean.TeamCoopRelBO;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamListBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AdminOrgHisServiceHelper {

    /** first version ids for the next haos_adminorgdetail param, index-aligned with its rows; consumed by getHisVersionParam */
    public static final ThreadLocal<long[]> FIRST_VERSION_IDS = new ThreadLocal<>();

    public static HisVersionParamBo getHisVersionParam(DynamicObject[] hisDyns, String entityNumber, boolean needProcessAttachment) {
        HisVersionParamBo hisVersionParamBo = new HisVersionParamBo();
        hisVersionParamBo.setEntityNumber(entityNumber);
        hisVersionParamBo.setHisDyns(hisDyns);
        hisVersionParamBo.setNeedProcessAttachment(needProcessAttachment);
        if (AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey().equals(entityNumber)) {
            hisVersionParamBo.setFirstVersionIds(FIRST_VERSION_IDS.get());
            FIRST_VERSION_IDS.remove();
        }
        return hisVersionParamBo;
    }

    /**
     * Submits the rows as new history versions of the entity in one change; no rows, no change.
     */
    public static void submitVersions(String entityNumber, List<DynamicObject> rows) {
        if (rows.isEmpty()) {
            return;
        }
        HisVersionParamListBo paramList = new HisVersionParamListBo();
        paramList.setListHisVersionParamBo(Collections.singletonList(
                getHisVersionParam(rows.toArray(new DynamicObject[0]), entityNumber, false)));
        HisModelController.getInstance().batchHisVersionChange(paramList);
    }

    /**
     * Current rows of the entity whose org field ("boid" or a reference to the org) is one of the orgs, keyed by that org.
     */
    public static Map<Long, DynamicObject> getEntityInfoByOrgId(List<Long> orgIds, String entityNumber, String orgField) {
        if (orgIds.isEmpty()) {
            return new HashMap<>();
        }
        String orgPath = "boid".equals(orgField) ? orgField : orgField + ".id";
        QFilter filter = new QFilter(orgPath, "in", orgIds).and("iscurrentversion", "=", "1");
        return Arrays.stream(new HRBaseServiceHelper(entityNumber).loadDynamicObjectArray(new QFilter[]{filter}))
                .collect(Collectors.toMap(dy -> dy.getLong(orgPath), dy -> dy, (first, second) -> first));
    }

    /**
     * The cooperation relations each admin-org row asks for in its cooprelentryentity, keyed by the row's boid.
     */
    public static Map<Long, List<TeamCoopRelBO>> getCurBatchOrgCoopRelBOMap(DynamicObject[] adminOrgs) {
        Map<Long, List<TeamCoopRelBO>> boVsCoopRelList = new HashMap<>();
        for (DynamicObject adminOrg : adminOrgs) {
            long boId = adminOrg.getLong("boid");
            boVsCoopRelList.put(boId, adminOrg.getDynamicObjectCollection("cooprelentryentity").stream()
                    .map(row -> new TeamCoopRelBO(boId, row.getLong("cooporgteam.id"), row.getLong("coopreltyp.id")))
                    .collect(Collectors.toList()));
        }
        return boVsCoopRelList;
    }
}
