package kd.hr.homs.business.service.orgfast;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

class FastchgImportValidateHelperTest {

    private static final Date TODAY = KDDateUtils.today();
    private static final Date FUTURE = Date.from(LocalDate.now().plusDays(30).atStartOfDay(ZoneId.systemDefault()).toInstant());
    private static final Date ESTABLISHED = Date.from(LocalDate.parse("2020-01-01").atStartOfDay(ZoneId.systemDefault()).toInstant());
    private static final Date END = Date.from(LocalDate.parse("2999-12-31").atStartOfDay(ZoneId.systemDefault()).toInstant());

    private static DynamicObject row(String entity, Object... pairs) {
        DynamicObject row = new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
        for (int i = 0; i < pairs.length; i += 2) {
            row.set((String) pairs[i], pairs[i + 1]);
        }
        return row;
    }

    private static void saved(String entity, Object... pairs) {
        new HRBaseServiceHelper(entity).save(row(entity, pairs));
    }

    private static void org(long id, String number, String name, long type, long parent) {
        saved("haos_adminorgdetail", "id", id, "boid", id, "iscurrentversion", true, "datastatus", "1", "number", number, "name", name,
                "adminorgtype", type, "parentorg", parent, "org", 100L, "index", 1, "bsed", ESTABLISHED, "bsled", END, "establishmentdate", ESTABLISHED);
    }

    /** a row of a quick-create import (operation "save") */
    private static ExtendedDataEntity add(int index, String number, String name, long parent) {
        return new ExtendedDataEntity(row("homs_orgfastchgadd", "id", 500L + index, "number", number, "name", name, "parentorg", parent,
                "adminorgtype", 14L, "org", 100L, "changescene", 101L, "bsed", TODAY, "establishmentdate", TODAY), index);
    }

    /** a row of an info-change import (operation "confirmchangenoaudit") of an existing org */
    private static ExtendedDataEntity change(int index, long boid, String number, String name, long parent) {
        return new ExtendedDataEntity(row("homs_orgfastchginfo", "id", 600L + index, "boid", boid, "number", number, "name", name,
                "parentorg", parent, "adminorgtype", 14L, "org", 100L, "changescene", 103L, "bsed", TODAY, "establishmentdate", ESTABLISHED,
                "index", 1), index);
    }

    private static DynamicObject[] currentOrgs() {
        return new HRBaseServiceHelper("haos_adminorgdetail").query("", new QFilter[]{new QFilter("iscurrentversion", "=", "1")});
    }

    @BeforeEach
    void seed() {
        DataStore.get().reset();
        saved("haos_orgchangetype", "id", 1010L, "name", "新增组织");
        saved("haos_orgchangetype", "id", 1030L, "name", "变更信息");
        saved("haos_changescene", "id", 101L, "name", "新设组织", "orgchangetype", 1010L);
        saved("haos_changescene", "id", 103L, "name", "信息变更", "orgchangetype", 1030L);
        saved("haos_adminorgtype", "id", 11L, "name", "公司", "adminorgtypestd", 1020L);
        saved("haos_adminorgtype", "id", 14L, "name", "部门", "adminorgtypestd", 1040L);
        saved("bos_org", "id", 100L, "number", "BU", "name", "业务单元");
        saved("bos_org_view", "id", 21L, "number", "21");
        saved("bos_org_structure", "org", 100L, "view", 21L);
        saved("bos_coderule", "entitynumber", "haos_adminorghr", "prefix", "ORG", "seriallength", 4);
        org(1L, "C", "总公司", 11L, 0L);
        org(2L, "P", "一部", 14L, 1L);
        org(3L, "X3", "行政部", 14L, 2L);
        org(4L, "Y4", "人事部", 14L, 2L);
        org(5L, "Z5", "法务部", 14L, 2L);
        // an org that is only scheduled: its first version takes effect in 30 days
        saved("haos_adminorgdetail", "id", 9L, "boid", 9L, "iscurrentversion", false, "datastatus", "0", "number", "F01", "name", "筹建部",
                "adminorgtype", 14L, "parentorg", 1L, "org", 100L, "bsed", FUTURE, "bsled", END, "establishmentdate", FUTURE);
    }

    @Test
    void quickCreateImportReportsEachRowAndNumbersTheCleanOne() {
        char[] longName = new char[256];
        Arrays.fill(longName, '长');
        ExtendedDataEntity[] rows = {add(0, "M01", "市场部", 2L), add(1, "M02", "市场部", 2L), add(2, "M03", new String(longName), 2L),
                add(3, "M04", "研究院", 9L), add(4, "F01", "筹建部", 2L), add(5, "", "品牌部", 2L)};
        rows[3].getDataEntity().set("establishmentdate", FUTURE);
        FastchgImportValidateHelper helper = new FastchgImportValidateHelper(rows);

        helper.checkOrgNameEffectiveness("save");
        helper.checkNewImportOrgNumber();
        helper.checkParentOrgEffectiveness(currentOrgs(), "save");
        for (ExtendedDataEntity row : rows) {
            helper.checkTextOverLength(row.getDataEntity(), row.getDataEntityIndex());
            helper.checkBasedataInBU(row.getDataEntity(), row.getDataEntityIndex(), "save");
            helper.checkAdminorgtype(row.getDataEntity(), row.getDataEntityIndex());
            helper.checkOrgAndBsed(row.getDataEntity(), row.getDataEntityIndex());
        }
        helper.check4Model("save");
        helper.checkAffiliation();

        Map<Integer, List<String>> expected = new HashMap<>();
        expected.put(0, Collections.singletonList("导入文件中，上级为一部下的简体中文名称市场部重复。"));
        expected.put(1, Collections.singletonList("导入文件中，上级为一部下的简体中文名称市场部重复。"));
        expected.put(2, Collections.singletonList("字段“调整后行政组织名称”（简体中文）输入长度超出限定范围[0，255]。"));
        // the parent exists only as a scheduled version whose number this import takes for a new org
        expected.put(3, Collections.singletonList("上级行政组织 [F01/筹建部]不存在，请修改;"));
        expected.put(4, Collections.singletonList("在" + HRDateTimeUtils.format(FUTURE, "yyyy-MM-dd") + "至2999-12-31期间，有相同行政组织编码存在，请修改;"));
        assertEquals(expected, helper.getErrorMap());
        assertEquals("ORG0001", rows[5].getDataEntity().getString("number"));
        // sort indexes follow the existing children (index 1) in row order; the change type comes from the scene
        assertEquals(Arrays.asList(2, 3, 4, 0, 5, 6), Arrays.stream(rows).map(r -> r.getDataEntity().getInt("index")).collect(Collectors.toList()));
        assertEquals(1010L, rows[5].getDataEntity().getLong("changetype.id"));
    }

    @Test
    void infoChangeImportReportsAnEmptyNameAndAMovedParentOnTheirRows() {
        ExtendedDataEntity[] rows = {change(0, 3L, "X3", "", 2L), change(1, 4L, "Y4", "人事部", 1L), change(2, 5L, "Z5", "法务部", 2L)};
        FastchgImportValidateHelper helper = new FastchgImportValidateHelper(rows);
        DynamicObject[] orgs = currentOrgs();

        helper.checkOrgNumberEffectiveness(rows, orgs, "confirmchangenoaudit");
        helper.checkParentOrgEffectiveness(orgs, "confirmchangenoaudit");
        helper.checkOrgNameEffectiveness("confirmchangenoaudit");
        helper.checkIsExistFutureData(rows, "confirmchangenoaudit");
        helper.check4Model("confirmchangenoaudit");
        helper.checkEffdt(rows, Arrays.stream(orgs).collect(Collectors.toMap(o -> o.getLong("boid"), o -> o)));

        Map<Integer, List<String>> expected = new HashMap<>();
        expected.put(0, Collections.singletonList("行政组织名称不能为空，请修改；"));
        expected.put(1, Collections.singletonList("如需调整上级行政组织，需填写变动类型为“调整上级”的变动场景。"));
        expected.put(2, Collections.emptyList());
        assertEquals(expected, helper.getErrorMap());
        assertEquals(5L, rows[2].getDataEntity().getLong("adminorg.id"));
    }
}
