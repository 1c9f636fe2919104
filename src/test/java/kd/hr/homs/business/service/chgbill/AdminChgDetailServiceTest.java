/*
 * Checks that saving an organisation change detail records one row per changed field, cooperation
 * link, structure parent and belonging company, each with its before and after value. The seeded
 * rows are the state before the change. The service is built from maps read from that state. The
 * test then rewrites the org and company rows as the effect would, and asks the service to save
 * the detail for bill 900.
 */
package kd.hr.homs.business.service.chgbill;

import static kd.hr.homs.test.TestData.addEntryRow;
import static kd.hr.homs.test.TestData.load;
import static kd.hr.homs.test.TestData.row;
import static kd.hr.homs.test.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;

class AdminChgDetailServiceTest {

    @Test
    void fieldsCooperationStructuresAndBelongCompanyAreComparedBeforeAndAfter() {
        // The shared in-memory store starts empty, so only the rows seeded here can show up in the
        // details.
        DataStore.get().reset();
        save("haos_adminorgdetail", "id", 200L, "boid", 200L, "iscurrentversion", true, "name", "A",
                "parentorg", 100L, "belongcompany", 100L, "index", 1);
        // Company type 7 is the before value; the service later finds 8 once this row is
        // rewritten.
        DynamicObject company = save("haos_adminorgcompany", "adminorg", 200L, "iscurrentversion", true, "companytype", 7L);
        for (long team : new long[]{20L, 30L, 31L, 40L, 50L}) {
            save("haos_adminorgteam", "id", team, "boid", team);
        }
        for (long type : new long[]{2L, 3L, 4L}) {
            // Each cooperation type t points at team t*10, so the org starts with 2→20, 3→30 and
            // 4→40.
            save("haos_orgteamcooprel", "org", 200L, "coopreltype", type, "cooporgteam", type * 10, "iscurrentversion", true);
        }
        save("haos_adminorgstruct", "adminorg", 200L, "structproject", 1010L, "parentorg", 100L, "iscurrentversion", true);
        // the entry keeps cooperation 4, changes 3, adds 5 and drops 2; moves the org in project 1010, adds it to 2000
        DynamicObject entry = save("homs_batchorgentity", "billid", 900L, "adminorg", 200L, "changetype", 1030L);
        for (long[] coop : new long[][]{{3L, 31L}, {4L, 40L}, {5L, 50L}}) {
            addEntryRow(entry, "cooprelentryentity", "coopreltyp", coop[0], "cooporgteam", coop[1]);
        }
        // Project 3000 has no stored structure row and parent 0 in the entry, and the expected
        // list has no line for it.
        for (long[] struct : new long[][]{{1010L, 300L}, {2000L, 400L}, {3000L, 0L}}) {
            addEntryRow(entry, "struct_project_entry", "struct_project", struct[0], "struct_parent_org", struct[1]);
        }
        List<Long> boids = Collections.singletonList(200L);
        // The company and cooperation maps are read here, before the effect rewrites the rows, so
        // they hold the before values.
        AdminChgDetailService service = new AdminChgDetailService(AdminOrgFastChgHelper.getCompanyMap(boids, "1"),
                Collections.emptyMap(), Collections.emptyMap(), AdminOrgBatchChgHelper.getOrgId2CoopDynsMap(boids), boids);
        // The new structure parents come from the entry rows, and the old ones from the stored
        // structure rows of the three listed projects.
        service.setNewOrgId2structDynMap(AdminOrgFastChgHelper.getStructEntryMapFromOrgEntry(new DynamicObject[]{entry}));
        service.setOldOrgId2structDynMap(AdminOrgFastChgHelper.getStructMap(boids, new HashSet<>(Arrays.asList(1010L, 2000L, 3000L))));
        // the effect renames the org, puts it under company 400 and changes its company type
        save("haos_adminorgdetail", "id", 200L, "name", "B", "belongcompany", 400L);
        save("haos_adminorgcompany", "id", company.getLong("id"), "companytype", 8L);
        service.saveAdminOrgChgDetail(row("homs_orgbatchchgbill", "id", 900L), new DynamicObject[]{entry});

        // Sorting makes the comparison independent of save order. Unchanged items, such as
        // cooperation 4 (40 in both), produce no row, and a missing side prints as an empty
        // string, as in "coop 5 >50".
        assertEquals(Arrays.asList("company belongcompany 100>400", "coop 2 20>", "coop 3 30>31", "coop 5 >50",
                        "field companytype 7>8", "field name A>B", "struct 1010 100>300", "struct 2000 >400"),
                load("homs_adminorgchgdetail", new QFilter("billid", "=", 900L), new QFilter("adminorg", "=", 200L)).stream()
                        .map(dy -> dy.getString("itemtype") + " " + dy.getString("item") + " "
                                + dy.getString("beforevalue") + ">" + dy.getString("aftervalue"))
                        .sorted().collect(Collectors.toList()));
    }
}
