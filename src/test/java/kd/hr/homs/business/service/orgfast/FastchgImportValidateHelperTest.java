/*
 * Checks the validation of quick-change imports, both quick-create rows and info-change rows of
 * existing orgs. Each test builds import rows, calls a chosen set of helper checks in order, and
 * compares the helper's error map, keyed by each row's data-entity index, with the messages
 * expected. Some checks also fill values into the rows, such as generated numbers, sort indexes,
 * change types, org references and countries, which the tests read back. The seed gives a head
 * office with department P and three children, plus one org whose first version is only scheduled.
 */
package kd.hr.homs.business.service.orgfast;

import static kd.hr.homs.test.TestData.day;
import static kd.hr.homs.test.TestData.row;
import static kd.hr.homs.test.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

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
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

class FastchgImportValidateHelperTest {

    /**
     * Days relative to the current day keep "today" and "in 30 days" valid whenever the tests run.
     */
    private static final Date TODAY = day(0);
    private static final Date FUTURE = day(30);
    private static final Date ESTABLISHED = day("2020-01-01");
    private static final Date END = day("2999-12-31");

    /**
     * Every seeded org is current, in data status "1", in business unit 100, at index 1, and valid
     * from the establishment date to the end date.
     */
    private static void org(long id, String number, String name, long type, long parent) {
        save("haos_adminorgdetail", "id", id, "boid", id, "iscurrentversion", true, "datastatus", "1", "number", number, "name", name,
                "adminorgtype", type, "parentorg", parent, "org", 100L, "index", 1, "bsed", ESTABLISHED, "bsled", END, "establishmentdate", ESTABLISHED);
    }

    /** a row of a quick-create import (operation "save") */
    private static ExtendedDataEntity add(int index, String number, String name, long parent) {
        // Quick-create rows use id 500 + index and scene 101, whose change type is 1010.
        return new ExtendedDataEntity(row("homs_orgfastchgadd", "id", 500L + index, "number", number, "name", name, "parentorg", parent,
                "adminorgtype", 14L, "org", 100L, "changescene", 101L, "bsed", TODAY, "establishmentdate", TODAY), index);
    }

    /** a row of an info-change import (operation "confirmchangenoaudit") of an existing org */
    private static ExtendedDataEntity change(int index, long boid, String number, String name, long parent) {
        // Info-change rows use id 600 + index and scene 103, with a long number C!P!number placing
        // the org under P.
        return new ExtendedDataEntity(row("homs_orgfastchginfo", "id", 600L + index, "boid", boid, "number", number, "name", name,
                "parentorg", parent, "adminorgtype", 14L, "org", 100L, "changescene", 103L, "bsed", TODAY, "establishmentdate", ESTABLISHED,
                "index", 1, "structlongnumber", "C!P!" + number), index);
    }

    private static DynamicObject[] currentOrgs() {
        // Only current versions are passed in, so the scheduled org 9 is not among the orgs the
        // checks can resolve.
        return new HRBaseServiceHelper("haos_adminorgdetail").query("", new QFilter[]{new QFilter("iscurrentversion", "=", "1")});
    }

    @BeforeEach
    void seed() {
        DataStore.get().reset();
        save("haos_orgchangetype", "id", 1010L, "name", "新增组织");
        save("haos_orgchangetype", "id", 1030L, "name", "变更信息");
        save("haos_changescene", "id", 101L, "name", "新设组织", "orgchangetype", 1010L);
        save("haos_changescene", "id", 103L, "name", "信息变更", "orgchangetype", 1030L);
        save("haos_adminorgtype", "id", 11L, "name", "公司", "adminorgtypestd", 1020L);
        save("haos_adminorgtype", "id", 14L, "name", "部门", "adminorgtypestd", 1040L);
        save("bos_org", "id", 100L, "number", "BU", "name", "业务单元");
        save("bos_org_view", "id", 21L, "number", "21");
        save("bos_org_structure", "org", 100L, "view", 21L);
        // This rule makes generated numbers "ORG" plus four digits, which gives ORG0001 for the
        // row left without a number.
        save("bos_coderule", "entitynumber", "haos_adminorghr", "prefix", "ORG", "seriallength", 4);
        org(1L, "C", "总公司", 11L, 0L);
        org(2L, "P", "一部", 14L, 1L);
        org(3L, "X3", "行政部", 14L, 2L);
        org(4L, "Y4", "人事部", 14L, 2L);
        org(5L, "Z5", "法务部", 14L, 2L);
        // an org that is only scheduled: its first version takes effect in 30 days
        save("haos_adminorgdetail", "id", 9L, "boid", 9L, "iscurrentversion", false, "datastatus", "0", "number", "F01", "name", "筹建部",
                "adminorgtype", 14L, "parentorg", 1L, "org", 100L, "bsed", FUTURE, "bsled", END, "establishmentdate", FUTURE);
    }

    @Test
    void quickCreateImportReportsEachRowAndNumbersTheCleanOne() {
        char[] longName = new char[256];
        Arrays.fill(longName, '长');
        ExtendedDataEntity[] rows = {add(0, "M01", "市场部", 2L), add(1, "M02", "市场部", 2L), add(2, "M03", new String(longName), 2L),
                add(3, "M04", "研究院", 9L), add(4, "F01", "筹建部", 2L), add(5, "", "品牌部", 2L)};
        // Row 3 gets the same establishment date as the scheduled parent's first version.
        rows[3].getDataEntity().set("establishmentdate", FUTURE);
        FastchgImportValidateHelper helper = new FastchgImportValidateHelper(rows);

        // The order of these calls sets the order of messages per row, where a row collects more
        // than one.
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
        // Only row 5, imported without a number, receives a generated one.
        assertEquals("ORG0001", rows[5].getDataEntity().getString("number"));
        // sort indexes follow the existing children (index 1) in row order; the change type comes from the scene
        assertEquals(Arrays.asList(2, 3, 4, 0, 5, 6), Arrays.stream(rows).map(r -> r.getDataEntity().getInt("index")).collect(Collectors.toList()));
        assertEquals(1010L, rows[5].getDataEntity().getLong("changetype.id"));
    }

    @Test
    void quickCreateRowWithoutParentIsNoLoop() {
        FastchgImportValidateHelper helper = new FastchgImportValidateHelper(new ExtendedDataEntity[]{add(0, "R01", "新集团", 0L)});

        // Parent 0 means a row without a parent, and the check adds no entry for row 0, not even
        // an empty list.
        helper.checkAffiliation();

        assertEquals(null, helper.getErrorMap().get(0));
    }

    @Test
    void infoChangeImportReportsEachRowAndFillsTheCountryOfTheCity() {
        save("bd_country", "id", 86L, "name", "中国");
        save("bd_country", "id", 1L, "name", "美国");
        // Shanghai (21) lies in country 86, so a row naming country 1 with this city is rejected.
        save("bd_admindivision", "id", 21L, "name", "上海", "country", 86L);
        // A running operate task on org 3's long number makes row 0 report that its org is in a
        // change.
        save("homs_orgoperatetask", "adminorgid", 3L, "structlongnumber", "C!P!X3");
        // row 0: empty name and number, its org in a running change; row 1: new parent, city outside the country
        ExtendedDataEntity[] rows = {change(0, 3L, "", "", 2L), change(1, 4L, "Y4", "人事部", 1L), change(2, 5L, "Z5", "法务部", 2L)};
        rows[1].getDataEntity().set("companyarea", 1L);
        rows[1].getDataEntity().set("city", 21L);
        rows[2].getDataEntity().set("city", 21L);
        FastchgImportValidateHelper helper = new FastchgImportValidateHelper(rows);
        DynamicObject[] orgs = currentOrgs();

        helper.checkOrgNumberEffectiveness(rows, orgs, "confirmchangenoaudit");
        helper.checkParentOrgEffectiveness(orgs, "confirmchangenoaudit");
        helper.checkOrgNameEffectiveness("confirmchangenoaudit");
        helper.checkIsExistFutureData(rows, "confirmchangenoaudit");
        helper.check4Model("confirmchangenoaudit");
        // checkEffdt takes the current orgs keyed by boid.
        helper.checkEffdt(rows, Arrays.stream(orgs).collect(Collectors.toMap(o -> o.getLong("boid"), o -> o)));

        Map<Integer, List<String>> expected = new HashMap<>();
        expected.put(0, Arrays.asList("行政组织已停用或不存在, 请修改;", "有必填项未填写：行政组织编码, 请修改;", "行政组织名称不能为空，请修改；",
                "该组织正在执行“变更”，请稍后进行操作。可通过“组织发展云>组织管理>组织快速维护”点击“更多>查看组织变动异步处理结果”查看处理进度。"));
        expected.put(1, Arrays.asList("所在城市[上海]不属于国家地区[美国]，请修改;", "如需调整上级行政组织，需填写变动类型为“调整上级”的变动场景。"));
        // Row 2 passes but still has a key with an empty list, unlike the rows in the test above
        // that have no entry.
        expected.put(2, Collections.emptyList());
        assertEquals(expected, helper.getErrorMap());
        // The number check resolved row 2's number Z5 to org 5 and set it as the row's org.
        assertEquals(5L, rows[2].getDataEntity().getLong("adminorg.id"));
        // Row 1's mismatched city is cleared to 0, and row 2, which had no country, takes 86 from
        // its city.
        assertEquals(Arrays.asList(0L, 86L), Arrays.asList(rows[1].getDataEntity().getLong("city.id"),
                rows[2].getDataEntity().getLong("companyarea.id")));
    }

    @Test
    void changeRowsWhoseNumberNamesNoOrgKeepTheirMessageAndTheRowsAfterThemAreChecked() {
        save("haos_orgchangetype", "id", 1020L, "name", "调整上级");
        save("haos_changescene", "id", 102L, "name", "上级调整", "orgchangetype", 1020L);
        // row 0 changes info, row 1 the parent, of numbers that name no org; row 2 moves Y4 in an info change;
        // checked first, row 3 moves and renames Z5 without a date and row 4 has no scene
        ExtendedDataEntity[] rows = {change(3, 5L, "Z5", "法务中心", 1L), change(4, 3L, "X3", "行政部", 2L), change(0, 0L, "Q8", "无此部", 2L),
                change(1, 0L, "Q9", "无此组", 2L), change(2, 4L, "Y4", "人事部", 1L)};
        // The array holds rows with indexes 3, 4, 0, 1 and 2, so positions 0..4 here are not the
        // keys of the error map.
        rows[0].getDataEntity().set("changescene", 102L);
        rows[0].getDataEntity().set("bsed", null);
        rows[1].getDataEntity().set("changescene", null);
        rows[3].getDataEntity().set("changescene", 102L);
        FastchgImportValidateHelper helper = new FastchgImportValidateHelper(rows);
        DynamicObject[] orgs = currentOrgs();

        helper.checkOrgNumberEffectiveness(rows, orgs, "confirmchangenoaudit");
        helper.checkParentOrgEffectiveness(orgs, "confirmchangenoaudit");
        helper.checkEffdt(rows, Arrays.stream(orgs).collect(Collectors.toMap(o -> o.getLong("boid"), o -> o)));

        List<String> missing = Collections.singletonList("行政组织已停用或不存在, 请修改;");
        // The map is read by data-entity index: 0 and 1 name no org and get only the missing
        // message, even row 1 with its parent-change scene, while 2, 3 and 4 get one message each.
        assertEquals(Arrays.asList(missing, missing, Collections.singletonList("如需调整上级行政组织，需填写变动类型为“调整上级”的变动场景。"),
                        Collections.singletonList("有必填项未填写：生效日期, 请修改;"), Collections.singletonList("有必填项未填写：变动场景, 请修改;")),
                Arrays.asList(helper.getErrorMap().get(0), helper.getErrorMap().get(1), helper.getErrorMap().get(2), helper.getErrorMap().get(3),
                        helper.getErrorMap().get(4)));
    }

    @Test
    void companyChangeNamesTheTypesAllowedBelowACompanyWhenABillAddsAGroupUnderIt() {
        save("haos_adminorgtype", "id", 10L, "name", "集团", "adminorgtypestd", 1010L);
        save("homs_orgbatchchgbill", "id", 70L, "billno", "B70", "billstatus", "B");
        // Bill B70 has status B and an entry that adds a group (type 10) under org 1.
        save("homs_batchorgentity", "billid", 70L, "changetype", 1010L, "parentorg", 1L, "adminorgtype", 10L, "name", "新集团");
        ExtendedDataEntity[] rows = {change(0, 1L, "C", "总公司", 0L)};
        // The row turns org 1 into a company (type 11), so the bill's group under it breaks the
        // allowed types below a company.
        rows[0].getDataEntity().set("adminorgtype", 11L);
        rows[0].getDataEntity().set("sourcevid", 1L);
        FastchgImportValidateHelper helper = new FastchgImportValidateHelper(rows);

        helper.check4Model("confirmchangenoaudit");

        assertEquals(Collections.singletonList("行政组织类型[公司]的下级行政组织类型只能为 [公司]、[部门]，目前有在途单[B70]不满足，请修改;"),
                helper.getErrorMap().get(0));
    }

    @Test
    void rowsWithoutParentOrDateDoNotEndTheChecksOfTheRowsAfterThem() {
        // Row 0 has no parent and no date. Row 1 is org 2 set as its own parent, and row 2 is a
        // clean row after it.
        ExtendedDataEntity[] rows = {change(0, 3L, "X3", "行政部", 0L), change(1, 2L, "P", "一部", 2L), change(2, 5L, "Z5", "法务部", 2L)};
        rows[0].getDataEntity().set("bsed", null);
        rows[1].getDataEntity().set("adminorg", 2L);
        rows[2].getDataEntity().set("adminorg", 5L);
        FastchgImportValidateHelper helper = new FastchgImportValidateHelper(rows);

        helper.checkParentOrgEffectiveness(currentOrgs(), "confirmchangenoaudit");
        helper.checkAffiliation();

        // Row 1 moves its parent in an info scene and names itself as parent, so it gets both
        // messages.
        assertEquals(Arrays.asList("如需调整上级行政组织，需填写变动类型为“调整上级”的变动场景。", "不能选择自己或自己的下级行政组织为上级行政组织，请修改。"),
                helper.getErrorMap().get(1));
        assertEquals(null, helper.getErrorMap().get(2));
    }

    @Test
    void parentChangeUnderAParentWithAPendingVersionComparesTheEffectDate() {
        save("haos_orgchangetype", "id", 1020L, "name", "调整上级");
        save("haos_changescene", "id", 102L, "name", "上级调整", "orgchangetype", 1020L);
        org(6L, "R6", "财务部", 14L, 1L);
        // Saving id 2 again gives P the establishment date 2021-06-01 used in the messages below.
        save("haos_adminorgdetail", "id", 2L, "establishmentdate", day("2021-06-01"));
        // P's renamed version takes effect in 40 days
        save("haos_adminorgdetail", "id", 20L, "boid", 2L, "iscurrentversion", false, "datastatus", "0", "number", "P", "name", "一部（新）",
                "adminorgtype", 14L, "parentorg", 1L, "org", 100L, "bsed", day(40), "bsled", END, "establishmentdate", day("2021-06-01"));
        // row 1 takes effect before P was established
        ExtendedDataEntity[] rows = {change(0, 6L, "R6", "财务部", 2L), change(1, 6L, "R6", "财务部", 2L)};
        // Row 0 takes effect today, after P was established, and gets no error. Row 1 takes effect
        // one day before it.
        rows[1].getDataEntity().set("bsed", day("2021-05-31"));
        for (ExtendedDataEntity row : rows) {
            row.getDataEntity().set("changescene", 102L);
        }
        FastchgImportValidateHelper helper = new FastchgImportValidateHelper(rows);

        helper.checkParentOrgEffectiveness(currentOrgs(), "confirmchangenoaudit");

        assertEquals(null, helper.getErrorMap().get(0));
        assertEquals(Arrays.asList("上级行政组织为待生效数据，生效日期需晚于上级行政组织成立日期2021-06-01。", "生效日期不能早于上级行政组织的成立日期 2021-06-01，请修改;"),
                helper.getErrorMap().get(1));
    }

    @Test
    void parentChangeToAnOrgMissingFromTheDatabaseIsReportedAsMissing() {
        save("haos_orgchangetype", "id", 1020L, "name", "调整上级");
        save("haos_changescene", "id", 102L, "name", "上级调整", "orgchangetype", 1020L);
        ExtendedDataEntity[] rows = {change(0, 3L, "X3", "行政部", 2L)};
        rows[0].getDataEntity().set("changescene", 102L);
        // The new parent is an unsaved row, id 99, which is absent from the current orgs and so is
        // reported as missing and outside the user's permission.
        rows[0].getDataEntity().set("parentorg", row("haos_adminorgdetail", "id", 99L, "boid", 99L, "number", "Q9", "name", "外部组织"));
        FastchgImportValidateHelper helper = new FastchgImportValidateHelper(rows);

        helper.checkParentOrgEffectiveness(currentOrgs(), "confirmchangenoaudit");

        assertEquals(Arrays.asList("上级行政组织 [Q9/外部组织]不存在，请修改;", "上级行政组织[Q9/外部组织]不在用户权限范围内，请修改;"),
                helper.getErrorMap().get(0));
    }
}
