/*
 * Integration tests that drive the batch-effect controller and services against DataStore, then
 * check the history versions, current rows, bill entries and synced units they write. A test
 * stores the bill with bill(...), adds entries with entry(...), builds a controller from the
 * freshly loaded bill and calls one effect step. It then reads history rows back through
 * versions(...), sorted by start date. Several tests call an after-effect method on the same
 * controller afterwards. seed() resets the store before each test, so no rows carry over from one
 * test to the next.
 */
package kd.hr.homs.business.service.batcheffect;

import static kd.hr.homs.test.TestData.day;
import static kd.hr.homs.test.TestData.org;
import static kd.hr.homs.test.TestData.plus;
import static kd.hr.homs.test.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.common.constants.changetransaction.ChangeTransactionConstants;
import kd.hr.haos.common.model.ChangeRootData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.service.orgfast.async.AsyncEffectingContext;
import kd.hr.homs.business.service.orgfast.async.AsyncEffectingMultiCaster;
import kd.hr.homs.test.TestData;

/**
 * Company C (100) has department D1 (200) with sub-department D2 (300); company C2 (400) stands beside it.
 * Every org has a current row and one version from 2020-01-01 for its master data, structure and sort code,
 * plus its org team, team structure and business file. Each test effects one bill (id 900) through the
 * controller and reads the written versions back; the after-effect syncs run in the caller's thread.
 */
class BatchEffectControllerTest {

    /**
     * The tests treat bo + 1 as the id of an org's seeded version: D1 + 1 is passed as
     * beforebaseinfoid, and D2 + 1 is expected as D2's old version.
     */
    private static final long C = 100L, D1 = 200L, D2 = 300L, C2 = 400L, NEW = 500L, BILL = 900L;
    /**
     * Org type ids; seed() saves each one with itself as its adminorgtypestd.
     */
    private static final long COMPANY = 1020L, DEPARTMENT = 1040L;
    /**
     * Change type ids and the enable scene. PARENT shares 1020 with COMPANY and DISABLE shares
     * 1040 with DEPARTMENT, but they are ids in haos_orgchangetype, not haos_adminorgtype.
     */
    private static final long ADD = 1010L, PARENT = 1020L, INFO = 1030L, DISABLE = 1040L, ENABLE_SCENE = 1070L;

    @BeforeAll
    static void runPoolWorkInline() {
        // Set once for the class, before any controller is built, so the asserts that follow an
        // after-effect call find its writes already done.
        System.setProperty("homs.threads.sync", "true");
    }

    @BeforeEach
    void seed() {
        // Empties the store so every test starts from the same seed.
        DataStore.get().reset();
        for (long type : new long[]{COMPANY, DEPARTMENT}) {
            save("haos_adminorgtype", "id", type, "adminorgtypestd", type);
        }
        // Entries refer to these change types only by id, so no other field is seeded.
        for (long changeType : new long[]{ADD, PARENT, INFO, DISABLE}) {
            save("haos_orgchangetype", "id", changeType);
        }
        // The enable scene belongs to the INFO change type, so the enable test can issue an enable
        // as an INFO entry that carries this scene.
        save("haos_changescene", "id", ENABLE_SCENE, "orgchangetype", INFO);
        save("haos_structproject", "id", 1010L);
        // The arguments are bo, parent, type, belong company, index, long number, level and sort
        // code. Each sort code appends the index as five digits to the parent's code: D2 has index
        // 1 under D1's 0000100001, which gives 000010000100001.
        org(C, 0L, COMPANY, C, 1, "C", 1, "00001");
        org(D1, C, DEPARTMENT, C, 1, "C!D1", 2, "0000100001");
        org(D2, D1, DEPARTMENT, C, 1, "C!D1!D2", 3, "000010000100001");
        org(C2, 0L, COMPANY, C2, 2, "C2", 1, "00002");
    }

    @Test
    void effectBillAddsDepartmentUnderCompanyAndSyncsItsUnitAsDisabledAfterwards() {
        // the bill save wrote the new org's temporary rows; the entry has since moved its establishment date to today
        save("haos_adminorgdetail", "id", NEW, "boid", NEW, "iscurrentversion", true, "datastatus", "-3", "name", "N",
                "number", "N", "structnumber", "N", "index", 2, "adminorgtype", DEPARTMENT, "parentorg", C,
                "establishmentdate", day(-5), "org", 1L);
        save("haos_adminorgstruct", "id", NEW + 10, "boid", NEW + 10, "adminorg", NEW, "iscurrentversion", true,
                "datastatus", "-3", "structproject", 1010L);
        save("haos_orgsortcode", "id", NEW + 20, "boid", NEW + 20, "adminorg", NEW, "iscurrentversion", true, "datastatus", "-3");
        // The bill effects today, so the new org's version starts at day(0) from the entry, not at
        // the temp row's day(-5).
        bill(day(0));
        // A second structure project, reached only through the entry's struct_project_entry row.
        save("haos_structproject", "id", 2000L);
        DynamicObject entry = entry(ADD, NEW, C, "N", 2, "establishmentdate", day(0), "org", 1L);
        // Places the new org under C2 in project 2000 while its main parent stays C.
        TestData.addEntryRow(entry, "struct_project_entry", "struct_project", 2000L, "struct_parent_org", C2);
        // Saves the entry again after the sub-entry row is added, so the stored entry includes it.
        new HRBaseServiceHelper("homs_batchorgentity").save(entry);

        BatchEffectController controller = BatchEffectController.createBatchEffectController(loadBill());
        controller.effectBill();

        // single() demands exactly one history row, so effecting the new org must not leave a
        // second non-current version beside the first.
        DynamicObject version = single(versions("haos_adminorgdetail", "boid", NEW));
        assertEquals(day(0), version.getDate("bsed"));
        // Open-ended versions end on the shared 2999 date from MethodHelper.
        assertEquals(MethodHelper.getDate2999(), version.getDate("bsled"));
        assertEquals("1", version.getString("datastatus"));
        // The parent C is a company, so the department under it belongs to C.
        assertEquals(C, version.getLong("belongcompany.id"));
        // The parent's long number, then "!", then the new number: C and N give C!N.
        assertEquals("C!N", version.getString("structlongnumber"));
        // C's 00001 followed by index 2 padded to five digits.
        assertEquals("0000100002", version.getString("sortcode"));
        // The temp row with id NEW stays the current row and becomes active; sourcevid links it to
        // its history version.
        DynamicObject current = new HRBaseServiceHelper("haos_adminorgdetail").loadSingle(NEW);
        assertEquals("1", current.getString("datastatus"));
        assertEquals(version.getLong("id"), current.getLong("sourcevid"));
        // Project 2000 adds a second struct row for NEW, so the history is narrowed to project
        // 1010 before single().
        DynamicObject struct = single(versions("haos_adminorgstruct", "adminorg.id", NEW).stream()
                .filter(dy -> dy.getLong("structproject.id") == 1010L).collect(Collectors.toList()));
        assertEquals(C, struct.getLong("parentorg.id"));
        // One below C's level 1.
        assertEquals(2, struct.getInt("level"));
        assertEquals("0000100002", single(versions("haos_orgsortcode", "adminorg.id", NEW)).getString("sortcode"));
        // its place in the other structure project on the entry
        DynamicObject otherStruct = new HRBaseServiceHelper("haos_adminorgstruct").loadDynamicObject(
                new QFilter("adminorg.id", "=", NEW), new QFilter("structproject.id", "=", 2000L),
                new QFilter("iscurrentversion", "=", "1"));
        assertEquals(C2, otherStruct.getLong("parentorg.id"));

        // the entry now points at the version, the bill is audited
        DynamicObject savedEntry = new HRBaseServiceHelper("homs_batchorgentity").loadSingle(entry.getLong("id"));
        assertEquals(version.getLong("id"), savedEntry.getLong("afterbaseinfoid"));
        assertEquals(struct.getLong("id"), savedEntry.getLong("afterstructid"));
        // adminorg_id holds the version id, while adminorgboid keeps the bo.
        assertEquals(version.getLong("id"), savedEntry.getLong("adminorg_id"));
        assertEquals(NEW, savedEntry.getLong("adminorgboid"));
        assertEquals(1L, savedEntry.getLong("org.id"));
        // The bill was stored with status B; the effect moves it to C.
        assertEquals("C", loadBill().getString("billstatus"));

        // a bill that adds a disabled org: its unit and strategy are synced disabled
        controller.afterEffectAddDisableBill();
        // The unit takes the org's number, and the strategy's org 1 matches the org field given on
        // the entry.
        assertEquals(Arrays.asList("N", "0", "0", "1"), Arrays.asList(unit(NEW).getString("number"), unit(NEW).getString("enable"),
                strategy(NEW).getString("enable"), strategy(NEW).getString("org.id")));
    }

    @Test
    void renameWithNewIndexClosesOldVersionAndChildSortCodeFollows() {
        bill(day(0));
        // Renames D1 and moves it from index 1 to index 5; beforebaseinfoid names the seeded
        // version being replaced.
        DynamicObject entry = entry(INFO, D1, C, "Dept One", 5, "beforebaseinfoid", D1 + 1);

        BatchEffectController controller = BatchEffectController.createBatchEffectController(loadBill());
        // Runs only the save step; the unit sync is called separately below.
        controller.saveAdminOrgAndBillEntry();

        List<DynamicObject> d1 = versions("haos_adminorgdetail", "boid", D1);
        // The seeded version plus the new one, in start-date order.
        assertEquals(2, d1.size());
        // The old version now ends the day before the effect date and gets datastatus 2.
        assertEquals(day(-1), d1.get(0).getDate("bsled"));
        assertEquals("2", d1.get(0).getString("datastatus"));
        assertEquals("Dept One", d1.get(1).getString("name"));
        assertEquals(day(0), d1.get(1).getDate("bsed"));
        // The new index 5 gives C's 00001 followed by 00005.
        assertEquals("0000100005", d1.get(1).getString("sortcode"));
        assertEquals("Dept One", new HRBaseServiceHelper("haos_adminorgdetail").loadSingle(D1).getString("name"));

        // D2 is not on the bill, yet its sort code is re-versioned from the same day because its
        // parent's segment changed: 00001-00001-00001 becomes 00001-00005-00001.
        List<DynamicObject> d2SortCodes = versions("haos_orgsortcode", "adminorg.id", D2);
        assertEquals(day(-1), d2SortCodes.get(0).getDate("bsled"));
        assertEquals("000010000100001", d2SortCodes.get(0).getString("sortcode"));
        assertEquals(day(0), d2SortCodes.get(1).getDate("bsed"));
        assertEquals("000010000500001", d2SortCodes.get(1).getString("sortcode"));
        // D2's master version carries the new sort code as well.
        assertEquals("000010000500001", versions("haos_adminorgdetail", "boid", D2).get(1).getString("sortcode"));

        DynamicObject savedEntry = new HRBaseServiceHelper("homs_batchorgentity").loadSingle(entry.getLong("id"));
        // The before-version id given on the entry is kept.
        assertEquals(D1 + 1, savedEntry.getLong("beforebaseinfoid"));
        assertEquals(d1.get(1).getLong("id"), savedEntry.getLong("afterbaseinfoid"));

        // a change that disables the org: its unit and strategy are synced disabled
        controller.afterEffectChangeDisableBill();
        assertEquals(Arrays.asList("0", "0"), Arrays.asList(unit(D1).getString("enable"), strategy(D1).getString("enable")));
    }

    @Test
    void moveUnderOtherCompanyChangesLongNumbersAndBelongCompanyOfTheSubtreeAndItsProjectTeam() {
        // project team T (250) hangs directly under D1
        save("haos_adminorgteam", "id", 250L, "boid", 250L, "number", "T", "iscurrentversion", true);
        // T's team structure row hangs under D1's team with long number C!D1!T at level 3.
        save("haos_adminorgstructure", "orgteam", 250L, "parentorgteam", D1, "otclassify", 1020L, "iscurrentversion", true,
                "datastatus", "1", "structlongnumber", "C!D1!T", "level", 3, "bsed", day("2020-01-01"), "bsled", day("2999-12-31"));
        bill(day(0));
        // Moves D1 from C to C2, keeping its name and index, from today until 2999.
        DynamicObject entry = entry(PARENT, D1, C2, "D1", 1, "bsed", day(0), "bsled", day("2999-12-31"));

        // This overload receives the loaded entries as well as the bill.
        BatchEffectController controller = BatchEffectController.createBatchEffectController(loadBill(), loadEntries());
        controller.effectBill();

        assertEquals("C2!D1", currentStruct(D1).getString("structlongnumber"));
        assertEquals(C2, currentStruct(D1).getLong("parentorg.id"));
        // D2 is not on the bill but follows its parent: C2 replaces C at the head, and the level
        // stays 3 because C2 is at level 1 like C.
        assertEquals("C2!D1!D2", currentStruct(D2).getString("structlongnumber"));
        assertEquals(3, currentStruct(D2).getInt("level"));
        HRBaseServiceHelper detail = new HRBaseServiceHelper("haos_adminorgdetail");
        // D1 and its child D2 both take C2, the company they now sit under.
        assertEquals(C2, detail.loadSingle(D1).getLong("belongcompany.id"));
        assertEquals(C2, detail.loadSingle(D2).getLong("belongcompany.id"));
        assertEquals("C2!D1!D2", detail.loadSingle(D2).getString("structlongnumber"));

        // the moved org changed its company itself, the child followed; the cascade row keeps the child's old version
        List<DynamicObject> companyChanges = controller.getEffectCompanyChangeOrgList();
        // Sorted, so the order of the result list does not affect the assert.
        assertEquals(Arrays.asList("1:" + D1, "2:" + D2), companyChanges.stream()
                .map(dy -> dy.getString("companychangetype") + ":" + dy.getLong("adminorg.boid")).sorted()
                .collect(Collectors.toList()));
        assertEquals(D2 + 1, companyChanges.stream().filter(dy -> dy.getLong("adminorg.boid") == D2)
                .findFirst().get().getLong("beforebaseinfoid"));

        // the project team under D1 follows in the org-change scene from the effect date
        controller.synProjectTeam(MethodHelper.convert2ChgPjtOrgModel(Collections.singletonMap(entry.getLong("id"),
                Collections.singletonList(ChangeTransactionConstants.SCENE_SUB_ORG)), Arrays.asList(loadEntries())));
        // T follows D1 under C2 at the same level, with a new version starting today.
        DynamicObject team = new HRBaseServiceHelper("haos_adminorgstructure").loadDynamicObject(
                new QFilter("orgteam.id", "=", 250L), new QFilter("iscurrentversion", "=", "1"));
        assertEquals(Arrays.asList("C2!D1!T", "3", day(0).toString()), Arrays.asList(team.getString("structlongnumber"),
                team.getString("level"), team.getDate("bsed").toString()));

        // the unit sync carries the move
        controller.afterEffectBill();
        // The bos_org_structure row for D1 now has C2 as its parent.
        assertEquals(C2, new HRBaseServiceHelper("bos_org_structure").loadDynamicObject(new QFilter("org.id", "=", D1))
                .getLong("parent.id"));
    }

    @Test
    void rootChangeMarksTheNewRootAndUnmarksTheOld() {
        // Struct rows with ids C + 10 and C + 11 are marked as root before the change runs.
        for (long id : new long[]{C + 10, C + 11}) {
            save("haos_adminorgstruct", "id", id, "isroot", true);
        }
        bill(day(0));
        // C moves under C2, and C2's parent becomes 0, which leaves C2 at the top.
        entry(PARENT, C, C2, "C", 1);
        entry(INFO, C2, 0L, "C2", 2);

        // ChangeRootData takes the new root C2 first and the old root C second, as the asserts
        // below expect.
        BatchEffectService service = BatchEffectService.createRootChangeServices(loadBill(), null, new ChangeRootData(C2, C));
        service.saveAdminOrg();

        assertTrue(currentStruct(C2).getBoolean("isroot"));
        assertFalse(currentStruct(C).getBoolean("isroot"));
        // D1's long number gains C2 at the front: C!D1 becomes C2!C!D1.
        assertEquals("C2!C!D1", currentStruct(D1).getString("structlongnumber"));
    }

    @Test
    void disableAndLaterEnableChangeEnableStateFromTheirEffectDates() {
        // The first bill disables D2 from ten days ago.
        bill(day(-10));
        entry(DISABLE, D2, D1, "D2", 1);
        BatchEffectController.createBatchEffectController(loadBill()).effectBill();

        // Both bills reuse id 900, so the first bill's entries are removed and loadEntries finds
        // only the enable entry.
        DataStore.get().update("delete from t_homs_orgchgbillentry");
        // Saves bill 900 again, now effective today.
        bill(day(0));
        entry(INFO, D2, D1, "D2", 1, "changescene", ENABLE_SCENE);
        BatchEffectController controller = BatchEffectController.createBatchEffectController(loadBill());
        controller.saveAdminOrgForEnable();

        List<DynamicObject> d2 = versions("haos_adminorgdetail", "boid", D2);
        // Three history versions: enabled until day -11, disabled from day -10 to day -1, enabled
        // again from today to 2999.
        assertEquals(Arrays.asList("1:" + day(-11), "0:" + day(-1), "1:" + MethodHelper.getDate2999()),
                d2.stream().map(dy -> dy.getString("enable") + ":" + dy.getDate("bsled")).collect(Collectors.toList()));
        assertEquals(day(-10), d2.get(1).getDate("bsed"));
        // The current master row and the current struct row both show the org enabled again.
        assertEquals("1", new HRBaseServiceHelper("haos_adminorgdetail").loadSingle(D2).getString("enable"));
        assertEquals("1", currentStruct(D2).getString("enable"));

        controller.afterEffectChangeEnableBill();
        assertEquals(Arrays.asList("1", "1"), Arrays.asList(unit(D2).getString("enable"), strategy(D2).getString("enable")));
    }

    @Test
    void futureBillLeavesTheNewVersionToTakeEffect() {
        // The effect date lies 30 days ahead.
        bill(day(30));
        entry(INFO, D1, C, "Dept One", 1);

        BatchEffectController.createBatchEffectController(loadBill()).futureEffect();

        List<DynamicObject> d1 = versions("haos_adminorgdetail", "boid", D1);
        // The old version stays active but now ends on day 29, the day before the effect date; the
        // new version waits with datastatus 0.
        assertEquals("1", d1.get(0).getString("datastatus"));
        assertEquals(day(29), d1.get(0).getDate("bsled"));
        assertEquals("0", d1.get(1).getString("datastatus"));
        assertEquals("Dept One", d1.get(1).getString("name"));
        // The current row keeps the old name until the future version takes effect.
        assertEquals("D1", new HRBaseServiceHelper("haos_adminorgdetail").loadSingle(D1).getString("name"));
    }

    @Test
    void multiCasterPathDispatchesStartAndEndAroundCascadeAndSave() {
        bill(day(0));
        entry(INFO, D1, C, "Dept One", 1);
        List<String> events = new ArrayList<>();
        AsyncEffectingMultiCaster caster = new AsyncEffectingMultiCaster();
        // Each event logs its class, step, start or end, and D1's history count at that moment, so
        // the log shows when the new version appears.
        caster.addListener(event -> events.add(event.getClass().getSimpleName() + " " + event.getContext().getStep()
                + (event.getContext().isEnd() ? " end " : " start ") + versions("haos_adminorgdetail", "boid", D1).size()));

        BatchEffectController controller = BatchEffectController.createBatchEffectWithMultiCasterController(
                loadBill(), loadEntries(), null, caster, new AsyncEffectingContext());
        // Building the controller already fired the cascade step's start and end, so two events
        // exist before the save.
        assertEquals(2, events.size());
        controller.saveAdminOrgAndBillEntryWithMultiCaster();

        // D1 has one history version until the save step ends and two afterwards: the new version
        // is written between the save's start and end.
        assertEquals(Arrays.asList(
                "AsyncEffectingHandleCascadeEvent 1 start 1", "AsyncEffectingHandleCascadeEvent 1 end 1",
                "AsyncEffectingSaveAdminEvent 2 start 1", "AsyncEffectingSaveAdminEvent 2 end 2"), events);
        // A non-zero afterbaseinfoid shows that the save back-filled the entry.
        assertTrue(new HRBaseServiceHelper("homs_batchorgentity").loadSingle(loadEntries()[0].getLong("id"))
                .getLong("afterbaseinfoid") != 0L);
    }

    // ---- seeding ----

    private static void bill(Date effectDate) {
        // The id is fixed at 900, so a second call writes the same bill, as the enable test does.
        save("homs_orgbatchchgbill", "id", BILL, "billno", "B900", "billstatus", "B", "effdt", effectDate);
    }

    private static DynamicObject entry(long changeType, long bo, long parent, String name, int index, Object... more) {
        // The extra field pairs in more are combined with these defaults through plus. The number
        // repeats the name, and only C and C2 get the COMPANY type.
        return save("homs_batchorgentity", plus(more, "billid", BILL, "changetype", changeType, "adminorg", bo,
                "parentorg", parent, "name", name, "number", name, "index", index,
                "adminorgtype", bo == C || bo == C2 ? COMPANY : DEPARTMENT));
    }

    private static DynamicObject loadBill() {
        return new HRBaseServiceHelper("homs_orgbatchchgbill").loadSingle(BILL);
    }

    private static DynamicObject[] loadEntries() {
        // Returns every entry stored under bill 900, including entries left by an earlier bill
        // with the same id.
        return TestData.load("homs_batchorgentity", new QFilter("billid", "=", BILL)).toArray(new DynamicObject[0]);
    }

    // ---- reading back ----

    private static List<DynamicObject> versions(String entity, String orgField, long bo) {
        // Only history rows (iscurrentversion 0), sorted by bsed so that index 0 is the earliest
        // version.
        return TestData.load(entity, new QFilter(orgField, "=", bo), new QFilter("iscurrentversion", "=", "0")).stream()
                .sorted(Comparator.comparing(dy -> dy.getDate("bsed"))).collect(Collectors.toList());
    }

    private static DynamicObject currentStruct(long bo) {
        return new HRBaseServiceHelper("haos_adminorgstruct").loadDynamicObject(new QFilter("adminorg.id", "=", bo),
                new QFilter("iscurrentversion", "=", "1"));
    }

    private static DynamicObject unit(long bo) {
        // The bos_org unit is loaded by the org's bo id.
        return new HRBaseServiceHelper("bos_org").loadSingle(bo);
    }

    private static DynamicObject strategy(long bo) {
        return new HRBaseServiceHelper("homs_orgstrategy").loadDynamicObject(new QFilter("adminorg.id", "=", bo));
    }

    private static DynamicObject single(List<DynamicObject> rows) {
        // The row list is the failure message, so a count mismatch shows the rows that were found.
        assertEquals(1, rows.size(), String.valueOf(rows));
        return rows.get(0);
    }
}
