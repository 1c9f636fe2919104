/*
 * Checks the save service of organisation change bills. One test puts the before and after version
 * ids of an org's master, structure, group, department and company rows onto the bill entries. One
 * copies bill rows into new org rows and reads current versions. One copies a bill's attachments
 * onto the org. Each test starts from the rows seeded before it, so they share no state.
 */
package kd.hr.homs.business.service.chgbill;

import static kd.hr.homs.test.TestData.load;
import static kd.hr.homs.test.TestData.row;
import static kd.hr.homs.test.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Org 100 (parent 10, named "Old") has current rows of its master data and of its structure, group, department and
 * company, each naming its version in effect (sourcevid); org 200 has only a master row.
 */
class AdminOrgChgBillSaveServiceTest {

    /**
     * The order here fixes the order of the master row and the four related rows in the id lists
     * that the tests compare.
     */
    private static final String[] ENTITIES = {"haos_adminorgdetail", "haos_adminorgstruct", "haos_adminorggroup",
            "haos_adminorgdepartment", "haos_adminorgcompany"};
    /**
     * A single service instance serves all tests, so the tests rely on it holding no state between
     * calls.
     */
    private final AdminOrgChgBillSaveService service = AdminOrgChgBillSaveService.getInstance();

    @BeforeEach
    void seed() {
        DataStore.get().reset();
        // Org 10 exists only so that org 100's parent is a stored org, which comes back as the
        // original parent id 10.
        save("haos_adminorgdetail", "id", 10L, "boid", 10L, "iscurrentversion", true);
        save("haos_adminorgdetail", "id", 100L, "boid", 100L, "iscurrentversion", true, "sourcevid", 101L,
                "parentorg", 10L, "name", "Old");
        save("haos_adminorgdetail", "id", 200L, "boid", 200L, "iscurrentversion", true, "sourcevid", 201L, "name", "Other");
        // Starting at 1 skips the master entity. For i = 1..4 the structure, group, department and
        // company rows get ids 110, 120, 130 and 140 and sourcevids 111, 121, 131 and 141.
        for (int i = 1; i < ENTITIES.length; i++) {
            save(ENTITIES[i], "id", 100L + 10 * i, "boid", 100L + 10 * i, "adminorg", 100L, "iscurrentversion", true,
                    "sourcevid", 101L + 10 * i);
        }
    }

    @Test
    void beforeAndAfterVersionIdsGoOntoTheEntriesOfTheirOrg() {
        // Dropping org 200 from the new versions sets up the case checked further down, an org
        // that has no new versions.
        Map<Long, Map<String, Long>> newVersions = service.getOrgRelateVersion(Arrays.asList(100L, 200L));
        newVersions.remove(200L);
        Map<Long, Map<String, Long>> oldVersions = new HashMap<>();
        for (long org : new long[]{100L, 200L}) {
            // Every entity of an org gets the same old id org + 5, so 105 for org 100 and 205 for
            // org 200, which makes the before ids easy to spot.
            oldVersions.put(org, Arrays.stream(ENTITIES).collect(Collectors.toMap(e -> e, e -> org + 5)));
        }
        // The third entry has no org at all.
        DynamicObject[] entries = {row("homs_batchorgentity", "adminorg", 100L), row("homs_batchorgentity", "adminorg", 200L),
                row("homs_batchorgentity")};

        service.setBeforeAndAfterChgVersionId(entries, newVersions, oldVersions,
                service.getOrgBeforeChangeVersionBasicInfo(Arrays.asList(100L, 200L)));

        // The five before ids are the 105s from the old map. The after ids 101, 111, 121, 131 and
        // 141 are the sourcevids seeded for org 100. The last value, 10, is its parent before the
        // change.
        assertEquals(Arrays.asList(105L, 105L, 105L, 105L, 105L, 101L, 111L, 121L, 131L, 141L, 10L), ids(entries[0]));
        assertEquals("Old", entries[0].getString("orgoriname"));
        // an org missing from the new versions keeps its after ids; an entry without org gets nothing
        assertEquals(Arrays.asList(205L, 205L, 205L, 205L, 205L, 0L, 0L, 0L, 0L, 0L, 0L), ids(entries[1]));
        assertEquals("Other", entries[1].getString("orgoriname"));
        // Eleven zeros: none of the before ids, after ids or parent is set.
        assertEquals(Collections.nCopies(11, 0L), ids(entries[2]));
    }

    /**
     * A new org's copy takes its id from the row's orgid, else from its org; a parent already stored comes in as its
     * current row. Reading the current versions skips the temporary row a bill save left beside one.
     */
    @Test
    void billRowsAreCopiedToNewOrgsAndCurrentVersionsAreReadPastTemporaryRows() {
        // Row 101 is a non-current version of org 100. The first bill row names it as parent, and
        // the expected copy sits under 100, the org's boid.
        save("haos_adminorgdetail", "id", 101L, "boid", 100L, "iscurrentversion", false);
        DynamicObject[] rows = {row("homs_batchorgentity", "orgid", 300L, "parentorg", 101L),
                row("homs_batchorgentity", "adminorg", 200L, "parentorg", 300L)};
        DynamicObject[] copies = new DynamicObject[2];
        List<Long> orgIds = new ArrayList<>();
        service.infoCopyBoid(rows, "homs_batchorgentity", copies, orgIds);
        // The first row has no adminorg, so its id comes from orgid 300. The second has no orgid
        // and uses its adminorg 200.
        assertEquals(Arrays.asList(300L, 200L), orgIds);
        assertEquals(Arrays.asList("300/300 under 100", "200/200 under 300"), Arrays.stream(copies)
                .map(dy -> dy.getLong("id") + "/" + dy.getLong("boid") + " under " + dy.getLong("parentorg.id"))
                .collect(Collectors.toList()));

        // This second current structure row of org 100 has data status "-3" and sourcevid 999. The
        // expected 111 shows it is passed over.
        save("haos_adminorgstruct", "adminorg", 100L, "iscurrentversion", true, "datastatus", "-3", "sourcevid", 999L);
        Map<Long, Map<String, Long>> versions = service.getOrgRelateVersionInfo(Arrays.asList(100L, 200L));
        // Org 200 has only a master row, so its four related entities map to null rather than to
        // zero.
        assertEquals(Arrays.asList(101L, 111L, 121L, 131L, 141L, 201L, null, null, null, null),
                Stream.of(100L, 200L).flatMap(org -> Arrays.stream(ENTITIES).map(versions.get(org)::get)).collect(Collectors.toList()));
    }

    @Test
    void billAttachmentsAreCopiedOntoTheOrg() {
        // Attachments A and B belong to bill 500 and C to bill 501. Only bill 500 is saved, so C
        // must not be copied.
        save("bos_attachment", "fnumber", "A", "fbilltype", "homs_orgfastchgadd", "finterid", "500");
        save("bos_attachment", "fnumber", "B", "fbilltype", "homs_orgfastchgadd", "finterid", "500");
        save("bos_attachment", "fnumber", "C", "fbilltype", "homs_orgfastchgadd", "finterid", "501");
        save("homs_orgfastchgadd", "id", 500L, "orgid", 100L, "org", 1L);
        service.saveAttachments(load("homs_orgfastchgadd").get(0), "homs_orgfastchgadd");

        // The org receives copies under its own entity and the id 100 taken from the bill's orgid,
        // while the bill keeps its own two attachments.
        assertEquals(Arrays.asList("A", "B"), attachments("haos_adminorgdetail", "100"));
        assertEquals(Arrays.asList("A", "B"), attachments("homs_orgfastchgadd", "500"));
    }

    /**
     * The order of the names matches the expected lists above: five before ids, five after ids,
     * then the original parent.
     */
    private static List<Long> ids(DynamicObject entry) {
        return Arrays.stream(new String[]{"beforebaseinfoid", "beforestructid", "beforegroupid", "beforedepartmentid",
                        "beforecompanyid", "afterbaseinfoid", "afterstructid", "aftergroupid", "afterdepartmentid",
                        "aftercompanyid", "oriparentorg_id"})
                .map(entry::getLong).collect(Collectors.toList());
    }

    /**
     * Attachments are matched by bill type and inter id and sorted by number, so the order in
     * which they were stored does not matter.
     */
    private static List<String> attachments(String billType, String interId) {
        return load("bos_attachment", new QFilter("fbilltype", "=", billType), new QFilter("finterid", "=", interId)).stream()
                .map(dy -> dy.getString("fnumber")).sorted().collect(Collectors.toList());
    }

}
