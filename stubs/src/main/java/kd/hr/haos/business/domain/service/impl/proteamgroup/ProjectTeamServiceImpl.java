// Stand-in for the host platform: project teams hung under an admin org follow its new place in the structure.
package kd.hr.haos.business.domain.service.impl.proteamgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.service.projectgroup.IProjectTeamService;
import kd.hr.haos.business.service.adminorg.AdminOrgHisServiceHelper;
import kd.hr.haos.common.model.prj.ProjectTeamOrgChangeModel;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

public class ProjectTeamServiceImpl implements IProjectTeamService {

    private static final ProjectTeamServiceImpl INSTANCE = new ProjectTeamServiceImpl();
    private static final long ADMIN_CLASSIFY = 1010L;

    private final HRBaseServiceHelper teamStructHelper = new HRBaseServiceHelper("haos_adminorgstructure");
    private final HRBaseServiceHelper adminStructHelper = new HRBaseServiceHelper("haos_adminorgstruct");

    public static ProjectTeamServiceImpl getInstance() {
        return INSTANCE;
    }

    /**
     * 直接挂在行政组织下的项目团队（团队分类非1010）：层级与长编码按行政组织新的架构位置，从生效日期起生成新版本
     */
    @Override
    public void changeByAdminOrgChangeOrg(List<ProjectTeamOrgChangeModel> models) {
        if (models.isEmpty()) {
            return;
        }
        Set<Long> adminOrgBos = models.stream().map(ProjectTeamOrgChangeModel::getAdminOrgBo).collect(Collectors.toSet());
        Map<Long, DynamicObject> orgVsAdminStruct = Arrays.stream(adminStructHelper.loadDynamicObjectArray(new QFilter[]{
                        new QFilter("adminorg.id", "in", adminOrgBos), new QFilter("structproject.id", "=", 1010L),
                        new QFilter("iscurrentversion", "=", "1")}))
                .collect(Collectors.toMap(dy -> dy.getLong("adminorg.id"), dy -> dy, (first, second) -> first));
        Map<Long, List<DynamicObject>> orgVsTeamStructs = Arrays.stream(teamStructHelper.loadDynamicObjectArray(new QFilter[]{
                        new QFilter("parentorgteam.id", "in", adminOrgBos), new QFilter("otclassify", "!=", ADMIN_CLASSIFY),
                        new QFilter("iscurrentversion", "=", "1")}))
                .collect(Collectors.groupingBy(dy -> dy.getLong("parentorgteam.id")));
        List<DynamicObject> rows = new ArrayList<>();
        for (ProjectTeamOrgChangeModel model : models) {
            DynamicObject adminStruct = orgVsAdminStruct.get(model.getAdminOrgBo());
            if (adminStruct == null) {
                continue;
            }
            for (DynamicObject teamStruct : orgVsTeamStructs.getOrDefault(model.getAdminOrgBo(), Collections.emptyList())) {
                DynamicObject row = teamStructHelper.generateEmptyDynamicObject();
                HRDynamicObjectUtils.copy(teamStruct, row);
                row.set("structlongnumber", adminStruct.getString("structlongnumber") + "!" + teamStruct.getString("orgteam.number"));
                row.set("level", adminStruct.getInt("level") + 1);
                row.set("bsed", model.getEffectDate());
                row.set("bsled", HisEffDateCommonService.getInstance().getDate2999(null));
                rows.add(row);
            }
        }
        AdminOrgHisServiceHelper.submitVersions("haos_adminorgstructure", rows);
    }
}
