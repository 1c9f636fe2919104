/*
 * Checks the admin-org repositories against an in-memory store that is emptied before each test.
 * Each test seeds rows through TestData.save, then asks the singleton HOMSAdminOrgRepository or
 * HOMSAdminOrgBillRepository and asserts on ids, names and bill numbers. The first test covers
 * picking one version of an org: the current row, the version in effect on a day, and all versions
 * in order. The second pages approved batch bills that are due. The third finds in-process fast
 * and batch bills through their entry rows.
 */
package kd.hr.homs.business.service.repository;

import static kd.hr.homs.test.TestData.addEntryRow;
import static kd.hr.homs.test.TestData.day;
import static kd.hr.homs.test.TestData.row;
import static kd.hr.homs.test.TestData.save;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class HOMSAdminOrgRepositoryTest {

    @BeforeEach
    void reset() {
        // The tests reuse the same ids (100L, 101L, 1L and so on), so rows left by one test would
        // collide with the next one's seed.
        DataStore.get().reset();
    }

    @Test
    void versionsOfAnOrgWithTwo() {
        // The current row has id equal to its boid and is the only row with sourcevid set,
        // pointing at version 102, which has the same name and dates.
        save("haos_adminorgdetail", "id", 100L, "boid", 100L, "iscurrentversion", true, "datastatus", "1", "name", "研发二部",
                "bsed", day("2024-01-01"), "bsled", day("2999-12-31"), "sourcevid", 102L);
        // An ended version (datastatus "2") covering 2020 to 2023.
        save("haos_adminorgdetail", "id", 101L, "boid", 100L, "iscurrentversion", false, "datastatus", "2", "name", "研发部",
                "bsed", day("2020-01-01"), "bsled", day("2023-12-31"));
        save("haos_adminorgdetail", "id", 102L, "boid", 100L, "iscurrentversion", false, "datastatus", "1", "name", "研发二部",
                "bsed", day("2024-01-01"), "bsled", day("2999-12-31"));
        HOMSAdminOrgRepository repository = HOMSAdminOrgRepository.getInstance();

        // Only row 100 carries sourcevid, so reading 102 here shows the lookup returned the
        // current row rather than a version.
        assertEquals(102L, repository.getOrgDyByBoId(100L).getLong("sourcevid"));
        // 2021-06-01 falls inside 101's span (2020-01-01 to 2023-12-31), so the old name is
        // expected.
        assertEquals("研发部", repository.getDynamicObjecByBoIdAndBsed(100L, day("2021-06-01"), day("2021-06-01")).getString("name"));
        // Rows 100 and 102 both cover 2025, yet id 102 is expected, so the date lookup picks from
        // the versions and not from the current row.
        assertEquals(102L, repository.getDynamicObjecByBoIdAndBsed(100L, day("2025-06-01"), day("2025-06-01")).getLong("id"));
        // 2019-06-01 is before every span, so no version matches and the result is null.
        assertNull(repository.getDynamicObjecByBoIdAndBsed(100L, day("2019-06-01"), day("2019-06-01")));
        // Only the two versions come back, 102 (from 2024) before 101 (from 2020); the current row
        // 100 is left out.
        assertArrayEquals(new Object[]{102L, 101L},
                Arrays.stream(repository.getDynamicObjectArrOrderDesc(100L, null)).map(d -> d.getLong("id")).toArray());
    }

    @Test
    void dueApprovedBillsArePagedById() {
        Date today = day(0);
        Date tomorrow = day(1);
        // Bills reach a change type only through a scene: scene 1 leads to 1010 and scene 3 leads
        // to 1030.
        save("haos_orgchangetype", "id", 1010L, "number", "1010_S");
        save("haos_orgchangetype", "id", 1030L, "number", "1030_S");
        save("haos_changescene", "id", 1L, "orgchangetype", 1010L);
        save("haos_changescene", "id", 3L, "orgchangetype", 1030L);
        // bill 10: adds an org established today (effdt later); 11: renames, effdt today;
        // 12: renames, effdt tomorrow; 13: due but not approved; 14: adds an org established tomorrow
        Object[][] bills = {{10L, "C", tomorrow, 1L, today}, {11L, "C", today, 3L, null}, {12L, "C", tomorrow, 3L, null},
                {13L, "B", today, 3L, null}, {14L, "C", today, 1L, tomorrow}};
        // Each array gives id, billstatus, effdt, changescene and establishmentdate; every bill
        // gets a header and one entry.
        for (Object[] bill : bills) {
            save("homs_orgbatchchgbill", "id", bill[0], "billno", "B" + bill[0], "billstatus", bill[1], "effdt", bill[2]);
            save("homs_batchorgentity", "billid", bill[0], "changescene", bill[3], "establishmentdate", bill[4]);
        }
        HOMSAdminOrgBillRepository repository = HOMSAdminOrgBillRepository.getInstance();

        // With a start id of 0 and a page size of 1, only the lowest due id comes back. Bill 10
        // counts as due because its new org is established today, even though its effdt is
        // tomorrow.
        DynamicObject[] firstPage = repository.queryTodayAndPassBill(0L, 1);
        assertArrayEquals(new Object[]{10L}, Arrays.stream(firstPage).map(d -> d.getLong("id")).toArray());
        // Starting after id 10 leaves only 11. Bill 12 is dated tomorrow, 13 has status "B", and
        // 14's org is established tomorrow.
        assertArrayEquals(new Object[]{11L},
                Arrays.stream(repository.queryTodayAndPassBill(10L, 1000)).map(d -> d.getLong("id")).toArray());
    }

    /**
     * The lookups that tell whether an org already stands on a bill in process (submitted "B" or resubmitted "D")
     * reach it through the bill's entries.
     */
    @Test
    void billsInProcessAreFoundThroughTheEntriesNamingTheOrg() {
        save("haos_orgchangetype", "id", 1030L, "name", "变更信息");
        save("haos_orgchangetype", "id", 1040L, "name", "停用组织");
        save("haos_adminorgdetail", "id", 101L, "boid", 100L, "name", "研发部");
        save("haos_adminorgdetail", "id", 201L, "boid", 200L, "name", "市场部");
        // fast bills: F1 disables org 100; F2 flags org 200 to be disabled; F3, approved, disables org 200
        fastBill("F1", "B", 101L, 1040L, false);
        fastBill("F2", "D", 201L, 1030L, true);
        fastBill("F3", "C", 201L, 1040L, false);
        HOMSAdminOrgBillRepository bills = HOMSAdminOrgBillRepository.getInstance();
        // Org 100 is reached through F1's entry, which names its version 101.
        assertEquals("F1", bills.getOrgEnableBill(100L).getString("billno"));
        // Org 200's only "B" or "D" bill is F2, which has change type 1030 and the flag set, and
        // F3 is approved, so nothing is found.
        assertNull(bills.getOrgEnableBill(200L));
        // F2 is the in-process bill for org 200 whose entry has tobedisableflag set.
        assertEquals("F2", bills.getOrgWillEnableBill(200L).getString("billno"));
        // Org 100's only bill, F1, has tobedisableflag off.
        assertNull(bills.getOrgWillEnableBill(100L));

        // batch bills: B1 (submitted) renames org 100, B2 (approved) names it too
        for (String[] bill : new String[][]{{"1", "B1", "B"}, {"2", "B2", "C"}}) {
            save("homs_orgbatchchgbill", "id", Long.valueOf(bill[0]), "billno", bill[1], "billstatus", bill[2]);
            save("homs_batchorgentity", "billid", Long.valueOf(bill[0]), "adminorg", 101L, "changetype", 1030L);
        }
        // The expected map holds the names of the change type and the org rather than their ids.
        Map<String, String> expected = new HashMap<>();
        expected.put("billno", "B1");
        expected.put("changetype", "变更信息");
        expected.put("adminorg", "研发部");
        // Only the submitted B1 is reported; the approved B2 names the same org version but is
        // skipped.
        assertEquals(expected, HOMSAdminOrgRepository.getInstance().queryBillByOrgBoId(100L));
        // An org that no batch entry names gives an empty map, not null.
        assertEquals(Collections.emptyMap(), HOMSAdminOrgRepository.getInstance().queryBillByOrgBoId(200L));
    }

    /**
     * Builds a fast change bill with one entryentity row that names the org version, then saves
     * the header and the entry together through the form's helper.
     */
    private static void fastBill(String billNo, String status, long orgVersion, long changeType, boolean toBeDisabled) {
        DynamicObject bill = row("homs_orgfastchgdisable", "billno", billNo, "auditstatus", status);
        addEntryRow(bill, "entryentity", "adminorg", orgVersion, "changetype", changeType, "tobedisableflag", toBeDisabled);
        new HRBaseServiceHelper("homs_orgfastchgdisable").save(bill);
    }
}
