/*
 * Runs OrgBatchBillCheckContext.handle in three modes and asserts on the resource keys of the
 * returned CalibratorBean list, and sometimes on the rendered message. A whole-bill run uses
 * CHECK_TYPE_BILL_BATCH, a single batch entry run sets only a change type, and a fast-change run
 * passes an unsaved form row. Every call builds a fresh OrgBatchCheckCacheModel. Bill and entry
 * checks reload their row from the store, so edits must be saved before checking again. An empty
 * key list means the data passed every check.
 */
package kd.hr.homs.business.service.validcommon;

import static kd.hr.homs.test.TestData.day;
import static kd.hr.homs.test.TestData.save;
import static kd.hr.homs.test.TestData.versioned;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.common.model.CalibratorBean;
import kd.hr.homs.test.TestData;

/**
 * Group G (100) has company C (200); under C stand departments D1 (300), D2 (400), D4 (800), the disabled
 * department X (600) and company C2 (700); D1 has D3 (500), which has D5 (900), which has D6 (1000).
 * Every org has a current row (id = boid) and a version (id = boid + 1) from 2020-01-01, and an affiliation
 * relation to its parent; D2 has a newer version (402) from 2024-06-01. Bills take effect on 2024-01-01 and
 * point at the orgs' latest versions.
 */
class OrgBatchBillCheckContextTest {

    /**
     * Every org's current row uses its boid as id, and its first version uses boid + 1, so C + 1
     * names company C's version 201.
     */
    private static final long G = 100L, C = 200L, D1 = 300L, D2 = 400L, D3 = 500L, X = 600L, C2 = 700L, D4 = 800L,
        D5 = 900L, D6 = 1000L, BILL = 9000L, OTHER_BILL = 9100L;
    /**
     * Each org type is its own standard type (adminorgtypestd equals id).
     */
    private static final long GROUP = 1010L, COMPANY = 1020L, DEPARTMENT = 1040L;
    /**
     * These are the haos_orgchangetype ids seeded in the loop below. They share values with the
     * org type ids, but the two sets are unrelated.
     */
    private static final long ADD = 1010L, PARENT = 1020L, INFO = 1030L, DISABLE = 1040L;
    private static final Date EFFECT = day("2024-01-01");

    @BeforeEach
    void seed() {
        DataStore.get().reset();
        save("haos_adminorgtype", "id", GROUP, "name", "集团", "adminorgtypestd", GROUP);
        save("haos_adminorgtype", "id", COMPANY, "name", "公司", "adminorgtypestd", COMPANY);
        save("haos_adminorgtype", "id", DEPARTMENT, "name", "部门", "adminorgtypestd", DEPARTMENT);
        // Index i gives id 1010 + 10·i. For example, i = 2 gives id 1030, number "1030_S" and name
        // 变更信息, which is INFO.
        String[] names = {"新增组织", "调整上级", "变更信息", "停用组织", "合并组织", "拆分组织"};
        for (int i = 0; i < names.length; i++) {
            save("haos_orgchangetype", "id", 1010L + 10 * i, "number", (1010 + 10 * i) + "_S", "name", names[i]);
        }
        org(G, 0L, GROUP, "集团总部", "1");
        org(C, G, COMPANY, "总公司", "1");
        org(D1, C, DEPARTMENT, "研发部", "1");
        org(D2, C, DEPARTMENT, "市场部", "1");
        org(D3, D1, DEPARTMENT, "测试部", "1");
        // X is seeded with enable "0", so it serves as a disabled parent.
        org(X, C, DEPARTMENT, "旧部门", "0");
        org(C2, C, COMPANY, "子公司", "1");
        org(D4, C, DEPARTMENT, "行政部", "1");
        org(D5, D3, DEPARTMENT, "测试一组", "1");
        org(D6, D5, DEPARTMENT, "测试小队", "1");
        // Saving id 401 again ends D2's first version on 2024-05-31 and marks it ended.
        save("haos_adminorgdetail", "id", D2 + 1, "bsled", day("2024-05-31"), "datastatus", "2");
        // Version 402 starts 2024-06-01, after EFFECT. Entries that point at it test the
        // effect-date rule.
        save("haos_adminorgdetail", "id", D2 + 2, "boid", D2, "iscurrentversion", false, "datastatus", "1", "sourcevid", D2 + 2,
            "name", "市场部", "number", "N" + D2, "adminorgtype", DEPARTMENT, "parentorg", C, "enable", "1",
            "establishmentdate", day("2020-01-01"), "bsed", day("2024-06-01"), "bsled", day("2999-12-31"));
        // The current row of D2 is moved to the new version's start and pointed at it through
        // sourcevid.
        save("haos_adminorgdetail", "id", D2, "bsed", day("2024-06-01"), "sourcevid", D2 + 2);
    }

    @Test
    void billBatchPassesValidBillAndReportsEveryBrokenRule() {
        // Bill status "A" is used for the bill under check; OTHER_BILL uses "B" as an in-process
        // bill.
        bill(BILL, "B9000", "A");
        entry(BILL, ADD, 0L, C + 1, DEPARTMENT, "新部门", EFFECT);
        entry(BILL, PARENT, D3 + 1, D2 + 2, DEPARTMENT, "测试部", day("2020-01-01"));
        entry(BILL, INFO, C2 + 1, C + 1, COMPANY, "分公司", day("2020-01-01"));
        entry(BILL, DISABLE, D4 + 1, C + 1, DEPARTMENT, "行政部", day("2020-01-01"));
        // Add, move, rename and disable entries that keep every rule give an empty key list.
        assertEquals(Arrays.asList(), keys(checkBill()));

        // Only the entries are deleted; the bill header stays for the second run.
        new HRBaseServiceHelper("homs_batchorgentity").deleteByFilter(new QFilter[] {new QFilter("billid", "=", BILL)});
        // a sibling already named so; a disabled parent
        entry(BILL, ADD, 0L, C + 1, DEPARTMENT, "研发部", EFFECT);
        entry(BILL, ADD, 0L, X + 1, DEPARTMENT, "新部门", EFFECT);
        // D6 lies under D3: moving D3 there closes a loop
        entry(BILL, PARENT, D3 + 1, D6 + 1, DEPARTMENT, "测试部", day("2020-01-01"));
        // a department above a company
        entry(BILL, PARENT, C2 + 1, D4 + 1, COMPANY, "子公司", day("2020-01-01"));
        // D2's latest version starts after the bill's effect date
        entry(BILL, INFO, D2 + 2, C + 1, DEPARTMENT, "市场部", day("2020-01-01"));
        // D5 still has the enabled D6 below it
        entry(BILL, DISABLE, D5 + 1, D3 + 1, DEPARTMENT, "测试一组", day("2020-01-01"));
        // One key per broken entry. The list is compared in order, and that order differs from the
        // order the entries were added.
        assertEquals(Arrays.asList("ParentOrgBatchCheckServiceImpl_1",
            "OrgBatchAffiliationCheckServiceImpl_1", "OrgBatchEffectDateCheckServiceImpl_3",
            "OrgBatchLevel4ModelCheckServiceImpl_1", "OrgBatchNameCheckServiceImpl_4",
            "OrgBatchDisableCheckServiceImpl_8"), keys(checkBill()));
    }

    @Test
    void billBatchChecksRenameOfTheRootOrgLikeAnyInfoChange() {
        bill(BILL, "B9000", "A");
        entry(BILL, INFO, G + 1, 0L, GROUP, "集团", day("2020-01-01"));
        entry(BILL, INFO, D2 + 2, C + 1, DEPARTMENT, "市场部", day("2020-01-01"));
        // The rename of root G, with parent 0, raises nothing; only the D2 entry's effect-date
        // rule fires.
        assertEquals(Arrays.asList("OrgBatchEffectDateCheckServiceImpl_3"), keys(checkBill()));
    }

    @Test
    void billBatchNamesThisBillWhenADisabledOrgIsAlsoChangedInIt() {
        bill(BILL, "B9000", "A");
        // The same org version 801 appears on two tabs of one bill.
        entry(BILL, INFO, D4 + 1, C + 1, DEPARTMENT, "行政中心", day("2020-01-01"));
        entry(BILL, DISABLE, D4 + 1, C + 1, DEPARTMENT, "行政部", day("2020-01-01"));
        // The message names this bill, B9000, and the other tab, 变更信息.
        assertEquals("“停用组织”页签下“行政部”：已存在单据“B9000”的“变更信息”中，不允许同时对组织进行多种变动操作。",
            message(checkBill(), "OrgBatchDisableCheckServiceImpl_5"));
    }

    @Test
    void billBatchNamesTheOtherBillThatPutsAGroupUnderADepartmentOfThisBill() {
        // An in-process bill adds a group under D4's version.
        bill(OTHER_BILL, "B9100", "B");
        entry(OTHER_BILL, ADD, 0L, D4 + 1, GROUP, "新集团", EFFECT);
        bill(BILL, "B9000", "A");
        entry(BILL, INFO, D4 + 1, C + 1, DEPARTMENT, "行政中心", day("2020-01-01"));
        // Renaming D4 here conflicts with the group that the other bill puts under it, and the
        // message names B9100.
        assertEquals("“变更信息”页签下“行政中心”：行政组织类型“部门”的下级行政组织类型只能为“[部门]”，目前有在途单“B9100”数据不满足，请修改。",
            message(checkBill(), "OrgBatchLevel4ModelCheckServiceImpl_4"));
    }

    @Test
    void billEntryBesideNewOrgsReportsTheirSameNameAndChecksTheParentType() {
        bill(BILL, "B9000", "A");
        DynamicObject first = entry(BILL, ADD, 0L, C + 1, DEPARTMENT, "新部门", EFFECT);
        entry(BILL, ADD, 0L, C + 1, DEPARTMENT, "新部门", EFFECT);
        // Two add entries with the same name under the same parent conflict even though neither
        // org exists yet.
        assertEquals(Arrays.asList("OrgNameCheckServiceImpl_1"), keys(checkEntry(first, EntryEntityEnum.addEntry.getChangeType())));
        // A move entry on the same bill is not affected by the duplicate new names.
        assertEquals(Arrays.asList(), keys(checkEntry(entry(BILL, PARENT, D3 + 1, D2 + 2, DEPARTMENT, "测试部", day("2020-01-01")))));
    }

    @Test
    void billEntryPassesValidMoveAndReportsLoopAndParentDisabledInOtherBill() {
        bill(OTHER_BILL, "B9100", "B");
        // The in-process bill disables D6, the deepest org under D3.
        entry(OTHER_BILL, DISABLE, D6 + 1, D5 + 1, DEPARTMENT, "测试小队", day("2020-01-01"));
        bill(BILL, "B9000", "A");
        DynamicObject move = entry(BILL, PARENT, D3 + 1, D2 + 2, DEPARTMENT, "测试部", day("2020-01-01"));
        assertEquals(Arrays.asList(), keys(checkEntry(move)));

        // D6 lies under D3 (D3 → D5 → D6), so this move both closes a loop and targets a parent
        // being disabled elsewhere.
        move.set("parentorg", D6 + 1);
        // checkEntry reloads the entry by id, so the change must be stored to be seen.
        new HRBaseServiceHelper("homs_batchorgentity").save(move);
        assertEquals(Arrays.asList("ParentOrgCheckServiceImpl_3", "OrgAffiliationCheckServiceImpl_1"), keys(checkEntry(move)));
    }

    @Test
    void billEntryReportsParentThatAPendingVersionDisablesLater() {
        // A pending version of D4 (datastatus "0") turns enable off from 2024-03-01, after the
        // bill's effect date.
        save("haos_adminorgdetail", "id", D4 + 3, "boid", D4, "iscurrentversion", false, "datastatus", "0", "name", "行政部",
            "number", "N" + D4, "adminorgtype", DEPARTMENT, "parentorg", C, "enable", "0",
            "establishmentdate", day("2020-01-01"), "bsed", day("2024-03-01"), "bsled", day("2999-12-31"));
        bill(BILL, "B9000", "A");
        List<CalibratorBean> beans = checkEntry(entry(BILL, PARENT, D3 + 1, D4 + 1, DEPARTMENT, "测试部", day("2020-01-01")));
        assertEquals(Arrays.asList("ParentOrgCheckServiceImpl_12"), keys(beans));
        // The message takes its date from the pending version's bsed.
        assertEquals("上级行政组织将在2024-03-01停用，不能调整到该行政组织下，请修改。", beans.get(0).getMessage("odc-homs-business"));
    }

    @Test
    void rootOrgTypeMessageListsTheGroupTypesThenTheCompanyTypes() {
        bill(BILL, "B9000", "A");
        // The root is given the department type, which the root-type rule rejects.
        DynamicObject info = entry(BILL, INFO, G + 1, 0L, DEPARTMENT, "集团总部", day("2020-01-01"));
        String infoChange = EntryEntityEnum.infoEntry.getChangeType();
        assertEquals("根组织的行政组织类型只能为“集团]、[公司”。", message(checkEntry(info, infoChange), "OrgChgFeasibleCheckServiceImpl_9"));
        // A further type with the company standard joins the company part of the list.
        save("haos_adminorgtype", "id", 1050L, "name", "分公司", "adminorgtypestd", COMPANY);
        assertEquals("根组织的行政组织类型只能为“集团]、[公司、分公司”。", message(checkEntry(info, infoChange), "OrgChgFeasibleCheckServiceImpl_9"));
    }

    @Test
    void moveUnderAFutureNewParentTakesEffectFromItsEstablishmentDay() {
        long future = 1100L;
        // New org 1100 has only a pending version, established and starting on EFFECT itself.
        save("haos_adminorgdetail", "id", future, "boid", future, "iscurrentversion", false, "datastatus", "0", "name", "新设部",
            "number", "N" + future, "adminorgtype", DEPARTMENT, "parentorg", C, "enable", "1", "establishmentdate", EFFECT,
            "bsed", EFFECT, "bsled", day("2999-12-31"));
        bill(BILL, "B9000", "A");
        DynamicObject move = entry(BILL, PARENT, D3 + 1, future, DEPARTMENT, "测试部", day("2020-01-01"));
        // A parent that starts exactly on the bill's effect date is accepted.
        assertEquals(Arrays.asList(), keys(checkEntry(move)));
        assertEquals(Arrays.asList(), keys(checkBill()));

        // established the day after the bill's effect date
        save("haos_adminorgdetail", "id", future, "establishmentdate", day("2024-01-02"), "bsed", day("2024-01-02"));
        // Once the parent's start is moved one day past EFFECT, the entry check and the bill check
        // both reject it.
        assertEquals(Arrays.asList("ParentOrgCheckServiceImpl_14"), keys(checkEntry(move)));
        assertEquals(Arrays.asList("OrgBatchEffectDateCheckServiceImpl_2", "OrgBatchEffectDateCheckServiceImpl_7"), keys(checkBill()));
    }

    @Test
    void fastChangePassesValidRowAndReportsNameDateAndDisabledOrg() {
        // The fast row is not saved; handle works on the in-memory row.
        OrgBatchCheckCacheModel cacheModel = new OrgBatchCheckCacheModel();
        cacheModel.setChangeType(EntryEntityEnum.parentEntry.getChangeType());
        assertEquals(Arrays.asList(), keys(new OrgBatchBillCheckContext(fastRow(D3 + 1, D2 + 2, "测试部"), cacheModel).handle()));

        // Version 402 starts after EFFECT, and 研发部 is already D1's name under C, so both rules
        // fire.
        assertEquals(Arrays.asList("FastOrgEffectDateCheckServiceImpl_2", "FastOrgNameCheckServiceImpl_1"),
            keys(checkFast(fastRow(D2 + 2, C + 1, "研发部"), null)));
        DynamicObject disabled = fastRow(X + 1, C + 1, "旧部门");
        assertEquals(Arrays.asList("FastOrgChgFeasibleCheckServiceImpl_1"), keys(checkFast(disabled, null)));
        // enabling a disabled org checks it like any change, without the disabled message
        assertEquals(Arrays.asList(), keys(checkFast(disabled, OrgBatchBillCheckContext.CHECK_TYPE_ORG_CHANGE_ENABLED)));
    }

    /**
     * Runs the whole stored bill BILL in batch mode with EFFECT as its effect date; setOperateType
     * is given 2.
     */
    private static List<CalibratorBean> checkBill() {
        OrgBatchCheckCacheModel cacheModel = new OrgBatchCheckCacheModel();
        cacheModel.setCheckType(OrgBatchBillCheckContext.CHECK_TYPE_BILL_BATCH);
        cacheModel.setCurrentBillId(BILL);
        cacheModel.setEffectDate(EFFECT);
        cacheModel.setOperateType(2);
        return new OrgBatchBillCheckContext(new HRBaseServiceHelper("homs_orgbatchchgbill").loadSingle(BILL), cacheModel).handle();
    }

    /**
     * Defaults to the parent-change tab.
     */
    private static List<CalibratorBean> checkEntry(DynamicObject entry) {
        return checkEntry(entry, EntryEntityEnum.parentEntry.getChangeType());
    }

    private static List<CalibratorBean> checkEntry(DynamicObject entry, String changeType) {
        OrgBatchCheckCacheModel cacheModel = new OrgBatchCheckCacheModel();
        cacheModel.setCurrentBillId(BILL);
        cacheModel.setEffectDate(EFFECT);
        cacheModel.setChangeType(changeType);
        return new OrgBatchBillCheckContext(new HRBaseServiceHelper("homs_batchorgentity").loadSingle(entry.getLong("id")), cacheModel).handle();
    }

    /**
     * A null check type runs the ordinary fast-change checks; the change type is always the info
     * tab.
     */
    private static List<CalibratorBean> checkFast(DynamicObject row, String checkType) {
        OrgBatchCheckCacheModel cacheModel = new OrgBatchCheckCacheModel();
        cacheModel.setCheckType(checkType);
        cacheModel.setChangeType(EntryEntityEnum.infoEntry.getChangeType());
        return new OrgBatchBillCheckContext(row, cacheModel).handle();
    }

    private static List<String> keys(List<CalibratorBean> beans) {
        return beans.stream().map(CalibratorBean::getResourceKey).collect(Collectors.toList());
    }

    private static String message(List<CalibratorBean> beans, String key) {
        // get() throws NoSuchElementException when no bean has the key, so a missing rule fails
        // the test there.
        return beans.stream().filter(bean -> key.equals(bean.getResourceKey())).findFirst().get().getMessage("odc-homs-business");
    }

    /**
     * Builds an unsaved homs_orgfastchgparent row that points at org and parent versions and is
     * dated EFFECT.
     */
    private static DynamicObject fastRow(long orgVersion, long parentVersion, String name) {
        return TestData.row("homs_orgfastchgparent", "adminorg", orgVersion, "parentorg", parentVersion, "name", name,
            "effdt", EFFECT, "adminorgtype", DEPARTMENT);
    }

    /**
     * Seeds the org's current row and version. Unless the org is the root (parent 0), it also adds
     * an affiliation relation with id and boid bo + 50 to its parent; these relations are what the
     * loop rule follows.
     */
    private static void org(long bo, long parent, long type, String name, String enable) {
        versioned("haos_adminorgdetail", bo, "name", name, "number", "N" + bo, "adminorgtype", type, "parentorg", parent,
            "enable", enable, "establishmentdate", day("2020-01-01"));
        if (parent != 0L) {
            save("haos_orgteamcooprel", "id", bo + 50, "boid", bo + 50, "org", bo, "cooporgteam", parent, "coopreltype", 1010L,
                "iscurrentversion", false, "datastatus", "1", "bsed", day("2020-01-01"), "bsled", day("2999-12-31"));
        }
    }

    private static void bill(long id, String billNo, String status) {
        save("homs_orgbatchchgbill", "id", id, "billno", billNo, "billstatus", status, "effdt", EFFECT);
    }

    /**
     * For a new org, orgVersion is 0, so its number is "N0". parentVersion names a version id, not
     * a boid.
     */
    private static DynamicObject entry(long billId, long changeType, long orgVersion, long parentVersion, long type,
                                       String name, Date establishment) {
        return save("homs_batchorgentity", "billid", billId, "changetype", changeType, "adminorg", orgVersion,
            "parentorg", parentVersion, "adminorgtype", type, "name", name, "number", "N" + orgVersion,
            "establishmentdate", establishment);
    }
}
