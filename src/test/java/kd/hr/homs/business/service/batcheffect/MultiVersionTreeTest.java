/*
 * Tests the cascade tree built from master, struct and sort-code history rows. After traverse, a
 * descendant whose stored values disagree with its parent's versions over some period gets changed
 * models for that period. version(...) writes one matching row into each of the three entities for
 * one date range, so a test describes an org's history as a series of calls. describe(...) turns
 * each changed model into text naming its range and the value it writes. The tests compare sorted
 * lists of these texts, so the order of the models does not matter.
 */
package kd.hr.homs.business.service.batcheffect;

import static kd.hr.homs.test.TestData.day;
import static kd.hr.homs.test.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.homs.business.service.batcheffect.cascade.model.CascadeModel;
import kd.hr.homs.business.service.batcheffect.cascade.model.CascadeResult;
import kd.hr.homs.business.service.batcheffect.cascade.model.MasterCascadeModel;
import kd.hr.homs.business.service.batcheffect.cascade.model.StructCascadeModel;
import kd.hr.homs.business.service.batcheffect.cascade.tree.MultiVersionTree;
import kd.hr.homs.test.TestData;

class MultiVersionTreeTest {

    /**
     * Org type ids; seedTypes saves each one as its own standard type.
     */
    private static final long GROUP = 1010L;
    private static final long COMPANY = 1020L;
    private static final long DEPARTMENT = 1040L;

    @BeforeEach
    void seedTypes() {
        // Empties the store so each test builds its tree from its own rows only.
        DataStore.get().reset();
        for (long type : new long[]{GROUP, COMPANY, DEPARTMENT}) {
            save("haos_adminorgtype", "id", type, "adminorgtypestd", type);
        }
    }

    /**
     * Department P moves from the group R to company C on 2024-07-01, is renamed on 2025-01-01 and moves to company D
     * on 2025-07-01. Its child K (one version from 2024-01-01) must follow each move over exactly the overlapping
     * days: belong company, long number with level, and sort code. The two abutting pieces under C give the same
     * values and merge into one; the piece under D does not merge with them.
     */
    @Test
    void childFollowsParentChangesOverOverlappingRangeAndMergesAbuttingPieces() {
        // R is the top group (parent 0); C and D are companies below it at level 2.
        version(1, 0, GROUP, "R", 1, "2020-01-01", null, 1, "R", 1, "00001");
        version(2, 1, COMPANY, "C", 2, "2020-01-01", null, 2, "R!C", 2, "0000100002");
        version(5, 1, COMPANY, "D", 5, "2020-01-01", null, 5, "R!D", 2, "0000100005");
        // P has four versions: under R until 2024-06-30, under C in two pieces split by the
        // rename, and under D from 2025-07-01.
        version(3, 1, DEPARTMENT, "P", 3, "2020-01-01", "2024-06-30", 1, "R!P", 2, "0000100003");
        version(3, 2, DEPARTMENT, "P", 3, "2024-07-01", "2024-12-31", 2, "R!C!P", 3, "000010000200003");
        version(3, 2, DEPARTMENT, "P", 3, "2025-01-01", "2025-06-30", 2, "R!C!P", 3, "000010000200003");
        version(3, 5, DEPARTMENT, "P", 3, "2025-07-01", null, 5, "R!D!P", 3, "000010000500003");
        // K's single version carries values that assume P under R: sort code R 00001, P 00003, K
        // 00001. Those values hold only until 2024-06-30.
        version(4, 3, DEPARTMENT, "K", 1, "2024-01-01", null, 1, "R!P!K", 3, "000010000300001");

        MultiVersionTree tree = MultiVersionTree.buildTree(TestData.load("haos_adminorgdetail"), TestData.load("haos_adminorgstruct"),
                TestData.load("haos_orgsortcode"));
        tree.traverse();
        // Only results with at least one changed model are kept, so orgs that needed nothing do
        // not count.
        List<CascadeResult> changed = tree.getChangedCascadeResult().stream()
                .filter(result -> !result.getChangedCascadeModelList().isEmpty())
                .collect(Collectors.toList());

        assertEquals(1, changed.size());
        assertEquals(4L, changed.get(0).getId());
        // Nothing is listed for 2024-01-01 to 2024-06-30, when K's seeded values already match P
        // under R. After that, the company follows P (2, then 5), the level is one below P's level
        // 3, and the sort code inserts the company's segment: 00001 00002 00003 00001.
        assertEquals(Arrays.asList(
                        "2024-07-01~2025-06-30 company 2",
                        "2024-07-01~2025-06-30 long number R!C!P!K level 4",
                        "2024-07-01~2025-06-30 sort code 00001000020000300001",
                        "2025-07-01~2999-12-31 company 5",
                        "2025-07-01~2999-12-31 long number R!D!P!K level 4",
                        "2025-07-01~2999-12-31 sort code 00001000050000300001"),
                changed.get(0).getChangedCascadeModelList().stream().map(MultiVersionTreeTest::describe).sorted()
                        .collect(Collectors.toList()));
    }

    /**
     * Group R's long number reads G during 2024 only. Department P below it follows over 2024; P's child K, whose
     * long number still names its former parent Q, follows P before, during and after 2024. Department S has master
     * data only.
     */
    @Test
    void grandchildFollowsTheOldVersionOnBothSidesOfAChangeInsideIt() {
        version(1, 0, GROUP, "R", 1, "2020-01-01", null, 1, "R", 1, "00001");
        // Cuts R's seeded struct row, the only one so far, to end on 2023-12-31 by saving over its
        // id.
        save("haos_adminorgstruct", "id", TestData.load("haos_adminorgstruct").get(0).getLong("id"), "bsled", day("2023-12-31"));
        // These two rows give R the long number G for 2024 and R again from 2025, with no gap.
        save("haos_adminorgstruct", "adminorg", 1L, "structlongnumber", "G", "level", 1, "bsed", day("2024-01-01"), "bsled", day("2024-12-31"));
        save("haos_adminorgstruct", "adminorg", 1L, "structlongnumber", "R", "level", 1, "bsed", day("2025-01-01"), "bsled", day("2999-12-31"));
        version(3, 1, DEPARTMENT, "P", 3, "2020-01-01", null, 1, "R!P", 2, "0000100003");
        // K's long number Q!K does not match P's, so K differs over its whole range, not only
        // during 2024.
        version(4, 3, DEPARTMENT, "K", 1, "2020-01-01", null, 1, "Q!K", 2, "000010000300001");
        save("haos_adminorgdetail", "boid", 6L, "parentorg", 1L, "adminorgtype", DEPARTMENT, "structnumber", "S", "index", 6,
                "belongcompany", 1L, "bsed", day("2020-01-01"), "bsled", day("2999-12-31"));

        MultiVersionTree tree = MultiVersionTree.buildTree(TestData.load("haos_adminorgdetail"), TestData.load("haos_adminorgstruct"),
                TestData.load("haos_orgsortcode"));
        tree.traverse();

        // K is rebuilt from R's three struct pieces, at level 3 below P's level 2. The ranges
        // split exactly where R's rows do: R!P!K, then G!P!K, then R!P!K.
        assertEquals(Arrays.asList(
                        "2020-01-01~2023-12-31 long number R!P!K level 3",
                        "2024-01-01~2024-12-31 long number G!P!K level 3",
                        "2025-01-01~2999-12-31 long number R!P!K level 3"),
                tree.getChangedCascadeResult().stream().filter(result -> result.getId() == 4L)
                        .flatMap(result -> result.getChangedCascadeModelList().stream()).map(MultiVersionTreeTest::describe).sorted()
                        .collect(Collectors.toList()));
    }

    /**
     * Reads a changed model back the way the planner does: written onto a row of its entity.
     */
    private static String describe(CascadeModel model) {
        // Each model writes its values through dynamicObjectSetter onto a blank row of its own
        // entity. A model that is neither master nor struct is read as a sort-code model.
        if (model instanceof MasterCascadeModel) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("haos_adminorgdetail");
            model.dynamicObjectSetter(row);
            return model.getEffectRange() + " company " + row.getLong("belongcompany_id");
        } else if (model instanceof StructCascadeModel) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("haos_adminorgstruct");
            model.dynamicObjectSetter(row);
            return model.getEffectRange() + " long number " + row.getString("structlongnumber") + " level " + row.getInt("level");
        }
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("haos_orgsortcode");
        model.dynamicObjectSetter(row);
        return model.getEffectRange() + " sort code " + row.getString("sortcode");
    }

    /**
     * Writes matching master, struct and sort-code rows for one bo over one range; a null end
     * means open until 2999-12-31.
     */
    private static void version(long bo, long parent, long type, String structNumber, int index, String from, String to,
                                long belongCompany, String longNumber, int level, String sortCode) {
        Date bsed = day(from);
        Date bsled = day(to == null ? "2999-12-31" : to);
        save("haos_adminorgdetail", "boid", bo, "parentorg", parent, "adminorgtype", type, "structnumber", structNumber,
                "index", index, "belongcompany", belongCompany, "bsed", bsed, "bsled", bsled);
        save("haos_adminorgstruct", "adminorg", bo, "parentorg", parent, "structlongnumber", longNumber, "level", level,
                "bsed", bsed, "bsled", bsled);
        save("haos_orgsortcode", "adminorg", bo, "sortcode", sortCode, "bsed", bsed, "bsled", bsled);
    }
}
