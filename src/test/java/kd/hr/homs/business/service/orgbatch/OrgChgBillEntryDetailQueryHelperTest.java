/*
 * Checks the change preview built from a batch change entry: the list of displayed fields with
 * their value before and after. Each entry starts as a copy of org 4, so fields left as copied
 * produce no line and only edited ones do. Values print as name with the number in full-width
 * brackets. The expected lines are listed in the order the helper returns them.
 */
package kd.hr.homs.business.service.orgbatch;

import static kd.hr.homs.test.TestData.day;
import static kd.hr.homs.test.TestData.row;
import static kd.hr.homs.test.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.homs.common.model.ChangeDetailPreviewVO;

class OrgChgBillEntryDetailQueryHelperTest {

    /**
     * Reads the stored org rows whose fields are copied into a new entry.
     */
    private static final HRBaseServiceHelper ORG_HELPER = new HRBaseServiceHelper("haos_adminorgdetail");

    /**
     * Every org belongs to company 1 and business unit 1, has index 3 and is established on the
     * same day, so those fields stay equal unless a test changes them.
     */
    private static void org(long id, String number, String name, long type, long parent) {
        save("haos_adminorgdetail", "id", id, "boid", id, "iscurrentversion", true, "number", number, "name", name,
                "adminorgtype", type, "parentorg", parent, "belongcompany", 1L, "org", 1L, "index", 3, "establishmentdate", day("2020-01-01"));
    }

    /** a change entry of org 4 that starts as a copy of the org */
    private static DynamicObject entry() {
        DynamicObject entry = row("homs_batchorgentity");
        // The stored id is left out, so the entry keeps its own id and the saved entry does not
        // overwrite the org row.
        HRDynamicObjectUtils.copy(ORG_HELPER.loadSingle(4L), entry, Collections.singleton("id"));
        entry.set("adminorg", 4L);
        return entry;
    }

    private static List<String> rows(List<ChangeDetailPreviewVO> changes) {
        return changes.stream().map(vo -> vo.getDisplayName() + ": " + vo.getBeforeValue() + " -> " + vo.getAfterValue())
                .collect(Collectors.toList());
    }

    @BeforeEach
    void seed() {
        DataStore.get().reset();
        save("bos_org", "id", 1L, "number", "BU01", "name", "业务单元");
        // Orgs of type 11 are companies in these tests and orgs of type 14 are departments,
        // matching the names given to the seeded orgs.
        save("haos_adminorgtype", "id", 11L, "adminorgtypestd", 1020L);
        save("haos_adminorgtype", "id", 14L, "adminorgtypestd", 1040L);
        org(1L, "C", "总公司", 11L, 0L);
        org(2L, "P1", "一部", 14L, 1L);
        org(3L, "P2", "二部", 14L, 1L);
        org(4L, "O4", "财务部", 14L, 2L);
        org(5L, "C2", "分公司", 11L, 1L);
    }

    @Test
    void previewListsRenameAndNewParentAndNothingForAStoredUnchangedEntry() {
        HRBaseServiceHelper entryHelper = new HRBaseServiceHelper("homs_batchorgentity");
        DynamicObject unchanged = entry();
        entryHelper.save(unchanged);
        // The entry is saved and read back before the preview is built, and an unedited copy gives
        // an empty list.
        assertEquals(Collections.emptyList(),
                rows(new OrgChgBillEntryDetailQueryHelper(entryHelper.loadSingle(unchanged.getLong("id"))).getChangeList()));

        DynamicObject entry = entry();
        entry.set("name", "财务中心");
        entry.set("parentorg", 3L);
        assertEquals(Arrays.asList("行政组织名称: 财务部（ZH） -> 财务中心（ZH）", "上级行政组织: 一部（P1） -> 二部（P2）"),
                rows(new OrgChgBillEntryDetailQueryHelper(entry).getChangeList()));
    }

    @Test
    void toBeDisabledFlagAddsItsDateAndAMoveToAnotherCompanyChangesTheBelongingCompany() {
        DynamicObject entry = entry();
        entry.set("tobedisableflag", true);
        entry.set("modifytime", day("2024-05-01"));
        // Org 5 is a company under the head office, so moving org 4 below it also changes its
        // belonging company from 总公司 to 分公司, as the fourth expected line shows.
        entry.set("parentorg", 5L);
        assertEquals(Arrays.asList("待停用: 否 -> 是", "待停用日期:  -> 2024-05-01", "上级行政组织: 一部（P1） -> 分公司（C2）",
                "所属公司: 总公司（C） -> 分公司（C2）"), rows(new OrgChgBillEntryDetailQueryHelper(entry).getChangeList()));
    }
}
