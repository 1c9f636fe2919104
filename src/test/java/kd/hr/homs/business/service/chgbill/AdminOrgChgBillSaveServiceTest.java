package kd.hr.homs.business.service.chgbill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Org 100 (parent 10, named "Old") has current rows of its master data and of its structure, group, department and
 * company, each naming its version in effect (sourcevid); org 200 has only a master row.
 */
class AdminOrgChgBillSaveServiceTest {

    private static final String[] ENTITIES = {"haos_adminorgdetail", "haos_adminorgstruct", "haos_adminorggroup",
            "haos_adminorgdepartment", "haos_adminorgcompany"};
    private final AdminOrgChgBillSaveService service = AdminOrgChgBillSaveService.getInstance();

    @BeforeEach
    void seed() {
        DataStore.get().reset();
        save("haos_adminorgdetail", "id", 10L, "boid", 10L, "iscurrentversion", true);
        save("haos_adminorgdetail", "id", 100L, "boid", 100L, "iscurrentversion", true, "sourcevid", 101L,
                "parentorg", 10L, "name", "Old");
        save("haos_adminorgdetail", "id", 200L, "boid", 200L, "iscurrentversion", true, "sourcevid", 201L, "name", "Other");
        for (int i = 1; i < ENTITIES.length; i++) {
            save(ENTITIES[i], "id", 100L + 10 * i, "boid", 100L + 10 * i, "adminorg", 100L, "iscurrentversion", true,
                    "sourcevid", 101L + 10 * i);
        }
    }

    @Test
    void beforeAndAfterVersionIdsGoOntoTheEntriesOfTheirOrg() {
        Map<Long, Map<String, Long>> newVersions = service.getOrgRelateVersion(Arrays.asList(100L, 200L));
        newVersions.remove(200L);
        Map<Long, Map<String, Long>> oldVersions = new HashMap<>();
        for (long org : new long[]{100L, 200L}) {
            oldVersions.put(org, Arrays.stream(ENTITIES).collect(Collectors.toMap(e -> e, e -> org + 5)));
        }
        DynamicObject[] entries = {entry(100L), entry(200L), entry(0L)};

        service.setBeforeAndAfterChgVersionId(entries, newVersions, oldVersions,
                service.getOrgBeforeChangeVersionBasicInfo(Arrays.asList(100L, 200L)));

        assertEquals(Arrays.asList(105L, 105L, 105L, 105L, 105L, 101L, 111L, 121L, 131L, 141L, 10L), ids(entries[0]));
        assertEquals("Old", entries[0].getString("orgoriname"));
        // an org missing from the new versions keeps its after ids; an entry without org gets nothing
        assertEquals(Arrays.asList(205L, 205L, 205L, 205L, 205L, 0L, 0L, 0L, 0L, 0L, 0L), ids(entries[1]));
        assertEquals("Other", entries[1].getString("orgoriname"));
        assertEquals(Collections.nCopies(11, 0L), ids(entries[2]));
    }

    @Test
    void billAttachmentsAreCopiedOntoTheOrg() {
        save("bos_attachment", "fnumber", "A", "fbilltype", "homs_orgfastchgadd", "finterid", "500");
        save("bos_attachment", "fnumber", "B", "fbilltype", "homs_orgfastchgadd", "finterid", "500");
        save("bos_attachment", "fnumber", "C", "fbilltype", "homs_orgfastchgadd", "finterid", "501");
        DynamicObject bill = new HRBaseServiceHelper("homs_batchorgentity").generateEmptyDynamicObject();
        bill.set("id", 500L);
        bill.set("orgid", 100L);

        service.saveAttachments(bill, "homs_orgfastchgadd");

        assertEquals(Arrays.asList("A", "B"), attachments("haos_adminorgdetail", "100"));
        assertEquals(Arrays.asList("A", "B"), attachments("homs_orgfastchgadd", "500"));
    }

    private static List<Long> ids(DynamicObject entry) {
        return Arrays.stream(new String[]{"beforebaseinfoid", "beforestructid", "beforegroupid", "beforedepartmentid",
                        "beforecompanyid", "afterbaseinfoid", "afterstructid", "aftergroupid", "afterdepartmentid",
                        "aftercompanyid", "oriparentorg_id"})
                .map(entry::getLong).collect(Collectors.toList());
    }

    private static List<String> attachments(String billType, String interId) {
        return Arrays.stream(new HRBaseServiceHelper("bos_attachment").loadDynamicObjectArray(new QFilter[]{
                        new QFilter("fbilltype", "=", billType), new QFilter("finterid", "=", interId)}))
                .map(dy -> dy.getString("fnumber")).sorted().collect(Collectors.toList());
    }

    private static DynamicObject entry(long org) {
        DynamicObject entry = new HRBaseServiceHelper("homs_batchorgentity").generateEmptyDynamicObject();
        entry.set("adminorg", org);
        return entry;
    }

    private static void save(String entity, Object... fields) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject row = helper.generateEmptyDynamicObject();
        for (int i = 0; i < fields.length; i += 2) {
            row.set((String) fields[i], fields[i + 1]);
        }
        helper.save(row);
    }
}
