// Stand-in for the host platform: saves org positions in an other structure project as haos_adminorgstruct versions.
package kd.hr.haos.business.service.otherstruct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.adminorg.AdminOrgHisServiceHelper;
import kd.hr.haos.business.service.otherstruct.model.OtherStructEntity;
import kd.hr.haos.business.service.otherstruct.model.OtherStructVO;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

public class OtherStructService {

    private static final String STRUCT = "haos_adminorgstruct";
    /** 变动类型：删除（其余为新增或变更） */
    private static final long CHANGE_TYPE_DELETE = 1040L;

    private final HRBaseServiceHelper structHelper = new HRBaseServiceHelper(STRUCT);
    private final HRBaseServiceHelper orgHelper = new HRBaseServiceHelper("haos_adminorgdetail");
    private final OtherStructEntity entity;

    public OtherStructService(OtherStructEntity entity) {
        this.entity = entity;
    }

    public void saveOtherStruct() {
        Set<Long> orgIds = entity.getOtherStructVOList().stream()
                .flatMap(vo -> Stream.of(vo.getOrgId(), vo.getParentId())).filter(Objects::nonNull).collect(Collectors.toSet());
        Map<Long, DynamicObject> orgVsStruct = Arrays.stream(structHelper.loadDynamicObjectArray(new QFilter[]{
                        new QFilter("adminorg.id", "in", orgIds), new QFilter("structproject.id", "=", entity.getStructProjectId()),
                        new QFilter("iscurrentversion", "=", "1")}))
                .collect(Collectors.toMap(dy -> dy.getLong("adminorg.id"), dy -> dy, (first, second) -> first));
        Map<Long, DynamicObject> orgs = Arrays.stream(orgHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", orgIds)}))
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));
        List<DynamicObject> rows = new ArrayList<>();
        for (OtherStructVO vo : entity.getOtherStructVOList()) {
            DynamicObject current = orgVsStruct.get(vo.getOrgId());
            DynamicObject row = structHelper.generateEmptyDynamicObject();
            if (current != null) {
                HRDynamicObjectUtils.copy(current, row);
            } else if (vo.getChangeTypeId() == CHANGE_TYPE_DELETE) {
                continue;
            }
            row.set("adminorg", vo.getOrgId());
            row.set("structproject", entity.getStructProjectId());
            if (vo.getChangeTypeId() == CHANGE_TYPE_DELETE) {
                row.set("enable", "0");
                row.set("disabledate", entity.getEffectDate());
            } else {
                setParent(row, vo, orgs, orgVsStruct);
                row.set("enable", entity.getEnable());
            }
            row.set("bsed", entity.getEffectDate());
            row.set("bsled", HisEffDateCommonService.getInstance().getDate2999(null));
            rows.add(row);
        }
        AdminOrgHisServiceHelper.submitVersions(STRUCT, rows);
    }

    /**
     * 上级、层级、长编码取上级在本结构项目中的位置；不含虚拟组织的项目不允许以虚拟组织为上级
     */
    private void setParent(DynamicObject row, OtherStructVO vo, Map<Long, DynamicObject> orgs, Map<Long, DynamicObject> orgVsStruct) {
        DynamicObject parentOrg = orgs.get(vo.getParentId());
        if (!entity.isIncludeVirtual() && parentOrg != null && parentOrg.getBoolean("isvirtualorg")) {
            throw new IllegalArgumentException("structure project " + entity.getStructProjectId() + " does not include virtual orgs");
        }
        DynamicObject org = orgs.get(vo.getOrgId());
        String structNumber = org == null ? String.valueOf(vo.getOrgId()) : org.getString("structnumber");
        DynamicObject parentStruct = orgVsStruct.get(vo.getParentId());
        row.set("parentorg", vo.getParentId());
        row.set("structlongnumber", parentStruct == null ? structNumber
                : parentStruct.getString("structlongnumber") + "!" + structNumber);
        row.set("level", parentStruct == null ? 1 : parentStruct.getInt("level") + 1);
    }
}
