/*
 * Tests how the history-parameter creator turns effect-time org data into version parameters,
 * split into rows that go live and cascade slices that only become invalid versions. The test
 * assembles by hand the inputs the creator is given: bill data, entry org data, cascade lists, an
 * enable set and a type-change recorder. It then calls execute once and reads both lists.
 * describe(...) flattens each parameter list into sorted "entity org range" texts, so the asserts
 * do not depend on list order.
 */
package kd.hr.homs.business.service.batcheffect;

import static kd.hr.homs.test.TestData.day;
import static kd.hr.homs.test.TestData.row;
import static kd.hr.homs.test.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.homs.business.service.batcheffect.bo.AdminOrgData;
import kd.hr.homs.business.service.batcheffect.bo.AdminOrgDataEntryBO;
import kd.hr.homs.business.service.batcheffect.bo.EffectBillBo;
import kd.hr.homs.business.service.batcheffect.fieldchange.FieldChangeRecorder;
import kd.hr.homs.test.TestData;

class OrgHisParamCreatorTest {

    /**
     * The open end date; ESTABLISH comes before EFFECT, so the new org's rows start earlier than
     * the renamed org's.
     */
    private static final Date END = MethodHelper.getDate2999();
    private static final Date EFFECT = day("2024-07-01");
    private static final Date ESTABLISH = day("2024-06-15");

    /**
     * Department "Sales" (bo 10) with its version, org team, team structure and business file; its child K (bo 30)
     * with org team and team structure; the temp rows the bill save wrote for the new org N (bo 20).
     */
    @BeforeEach
    void seed() {
        DataStore.get().reset();
        // Only the department type is needed here.
        save("haos_adminorgtype", "id", 1040L, "adminorgtypestd", 1040L);
        TestData.versioned("haos_adminorgdetail", 10L, "name", "Sales", "number", "S01", "parentorg", 1L, "adminorgtype", 1040L,
                "belongcompany", 1L, "org", 100L, "enable", "1");
        save("haos_orgbusinessfile", "adminorg", 10L, "org", 100L, "enable", "1", "iscurrentversion", true);
        // Both Sales and K get an org team and a team structure, which is why K's slice also
        // produces team rows.
        for (long bo : new long[]{10L, 30L}) {
            save("haos_adminorgteam", "id", bo, "boid", bo, "iscurrentversion", true);
            save("haos_adminorgstructure", "orgteam", bo, "otclassify", 1010L, "iscurrentversion", true);
        }
        // N's temp master row: its id equals its bo and its datastatus is -3.
        save("haos_adminorgdetail", "id", 20L, "boid", 20L, "iscurrentversion", true, "datastatus", "-3",
                "establishmentdate", ESTABLISH, "parentorg", 10L, "adminorgtype", 1040L);
        save("haos_adminorgstruct", "adminorg", 20L, "structproject", 1010L, "iscurrentversion", true,
                "bsed", ESTABLISH, "bsled", END);
        save("haos_orgsortcode", "adminorg", 20L, "iscurrentversion", true, "bsed", ESTABLISH, "bsled", END);
    }

    /**
     * The bill renames Sales and adds N under it, with a cooperation with Sales' team; the planner also hands over
     * a cascade slice of K that ends before K's next scheduled version. Every entity gets effecting rows from the
     * effect date (renamed org) or the establishment date (new org; new cooperations of a batch bill start at the
     * effect date); the bounded cascade slice goes to the invalid list only.
     */
    @Test
    void renameAndAddGiveEffectingVersionsAndBoundedSliceGoesToInvalidList() {
        DynamicObject bill = save("homs_orgbatchchgbill", "effdt", EFFECT, "creator", 7L);
        // Change type 1030 changes Sales and names version 11 as the one being replaced; 1010 adds
        // N with its establishment date.
        save("homs_batchorgentity", "billid", bill.getLong("id"), "adminorg", 10L, "changetype", 1030L,
                "beforebaseinfoid", 11L, "sequence", 1);
        save("homs_batchorgentity", "billid", bill.getLong("id"), "adminorg", 20L, "changetype", 1010L,
                "establishmentdate", ESTABLISH, "sequence", 2);
        // Only billData from this object is handed to the creator.
        EffectBillBo effectBillBo = EffectBillBo.createEffectBillBo(bill, null);

        AdminOrgDataEntryBO entryBO = new AdminOrgDataEntryBO();
        DynamicObject renamed = orgVersion(10L, 1L, "Sales East", EFFECT, END);
        // The input keeps id 10; the asserts below expect the output row for Sales to have a
        // different id.
        renamed.set("id", 10L);
        renamed.set("billenable", "1");
        entryBO.infoChangeAdminOrgDataList.add(new AdminOrgData(renamed, struct(10L, 1L, EFFECT, END), sort(10L, EFFECT, END)));
        DynamicObject added = orgVersion(20L, 10L, "North", ESTABLISH, END);
        added.set("id", 20L);
        added.set("establishmentdate", ESTABLISH);
        // One cooperation row of type 1020 with Sales' team 10. It produces the
        // haos_orgteamcooprel row, listed under org 20 below.
        TestData.addEntryRow(added, "cooprelentryentity", "coopreltyp", 1020L, "cooporgteam", 10L);
        entryBO.addAdminOrgDataList.add(new AdminOrgData(added, struct(20L, 10L, ESTABLISH, END), sort(20L, ESTABLISH, END)));
        // K's slice ends on 2024-12-31 instead of running open-ended.
        Date sliceEnd = day("2024-12-31");
        AdminOrgData slice = new AdminOrgData(orgVersion(30L, 10L, "K", EFFECT, sliceEnd), struct(30L, 10L, EFFECT, sliceEnd),
                sort(30L, EFFECT, sliceEnd));

        OrgHisParamCreator creator = new OrgHisParamCreator();
        creator.setBillData(effectBillBo.billData);
        creator.setEntryOrgDataListBO(entryBO);
        creator.setCascadeOrgDataList(Collections.singletonList(slice));
        // Empty cascade-add and enable inputs keep the test to the rename, the add and the slice.
        creator.setAddCascadeOrgDataList(Collections.emptyList());
        creator.setEnableEntryOrgIdSet(Collections.emptySet());
        creator.setAdminOrgTypeChangedRecorder(new FieldChangeRecorder<>());
        creator.execute();

        // Twelve rows: the master, struct, team structure, team and sort code for both orgs, plus
        // the business file and the cooperation, which only N gets. Sales already has its business
        // file.
        List<HisVersionParamBo> effecting = creator.createEffectingVersionList();
        assertEquals(Arrays.asList(
                "haos_adminorgdetail 10 2024-07-01~2999-12-31", "haos_adminorgdetail 20 2024-06-15~2999-12-31",
                "haos_adminorgstruct 10 2024-07-01~2999-12-31", "haos_adminorgstruct 20 2024-06-15~2999-12-31",
                "haos_adminorgstructure 10 2024-07-01~2999-12-31", "haos_adminorgstructure 20 2024-06-15~2999-12-31",
                "haos_adminorgteam 10 2024-07-01~2999-12-31", "haos_adminorgteam 20 2024-06-15~2999-12-31",
                "haos_orgbusinessfile 20 2024-06-15~2999-12-31", "haos_orgsortcode 10 2024-07-01~2999-12-31",
                "haos_orgsortcode 20 2024-06-15~2999-12-31", "haos_orgteamcooprel 20 2024-07-01~2999-12-31"), describe(effecting));
        // The master parameter holds both orgs; getFirstVersionIds lines up with getHisDyns by
        // index.
        HisVersionParamBo details = effecting.stream()
                .filter(param -> "haos_adminorgdetail".equals(param.getEntityNumber())).findFirst().get();
        for (int i = 0; i < details.getHisDyns().length; i++) {
            DynamicObject row = details.getHisDyns()[i];
            if (row.getLong("boid") == 10L) {
                // a new version of the renamed org, with the new name and unchanged belong company
                assertNotEquals(10L, row.getLong("id"));
                assertEquals("Sales East", row.getString("name"));
                assertEquals("0", row.getString("companychangetype"));
                assertEquals(0L, details.getFirstVersionIds()[i]);
            } else {
                // the new org keeps the temp row (id = bo) and gets a preset first version id
                assertEquals(20L, row.getLong("id"));
                // N's preset first version id is non-zero, while the renamed org's entry is 0.
                assertNotEquals(0L, details.getFirstVersionIds()[i]);
            }
        }

        // The bounded slice appears only here, with its own range, in five entities and without a
        // business file or cooperation row.
        assertEquals(Arrays.asList(
                "haos_adminorgdetail 30 2024-07-01~2024-12-31", "haos_adminorgstruct 30 2024-07-01~2024-12-31",
                "haos_adminorgstructure 30 2024-07-01~2024-12-31", "haos_adminorgteam 30 2024-07-01~2024-12-31",
                "haos_orgsortcode 30 2024-07-01~2024-12-31"), describe(creator.createInvalidVersionList()));
    }

    private static List<String> describe(List<HisVersionParamBo> params) {
        // Each row is reduced to its entity name, its org id from orgOf and MethodHelper's text
        // for its date range.
        return params.stream().flatMap(param -> Arrays.stream(param.getHisDyns()))
                .map(row -> row.getDynamicObjectType().getName() + " " + orgOf(row) + " "
                        + MethodHelper.getEffectDateRangeFromHisDy(row))
                .sorted().collect(Collectors.toList());
    }

    private static long orgOf(DynamicObject row) {
        // Checks adminorg first, then orgteam. Cooperation rows carry cooporgteam but are reported
        // by their org_id, and any other row falls back to its boid.
        if (row.containsProperty("adminorg")) {
            return row.getLong("adminorg_id");
        } else if (row.containsProperty("orgteam")) {
            return row.getLong("orgteam_id");
        }
        return row.containsProperty("cooporgteam") ? row.getLong("org_id") : row.getLong("boid");
    }

    private static DynamicObject orgVersion(long bo, long parent, String name, Date bsed, Date bsled) {
        return row("haos_adminorgdetail", "boid", bo, "parentorg", parent, "name", name, "number", "N" + bo,
                "adminorgtype", 1040L, "belongcompany", 1L, "org", 100L, "enable", "1", "bsed", bsed, "bsled", bsled);
    }

    private static DynamicObject struct(long bo, long parent, Date bsed, Date bsled) {
        // Struct boids are the org bo plus 1000 (10 gives 1010), and sort-code boids below add
        // 2000, so neither equals an org bo in this test.
        return row("haos_adminorgstruct", "adminorg", bo, "boid", bo + 1000, "parentorg", parent, "structproject", 1010L,
                "enable", "1", "bsed", bsed, "bsled", bsled);
    }

    private static DynamicObject sort(long bo, Date bsed, Date bsled) {
        return row("haos_orgsortcode", "adminorg", bo, "boid", bo + 2000, "enable", "1", "bsed", bsed, "bsled", bsled);
    }
}
