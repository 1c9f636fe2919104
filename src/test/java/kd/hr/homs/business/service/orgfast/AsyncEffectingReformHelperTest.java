/*
 * Checks when an organisation quick change saves at once and when it first asks the user. It also
 * checks how the number of subordinates affected by an info change is counted. The form and data
 * model handed to the helper are dynamic proxies. They return the bill as the model's data entity
 * and record every other call, with page-cache writes kept as key=value, into a list the test
 * compares. The seeded orgs form two trees, linked through the structure long numbers, and a
 * stored threshold of 1 decides whether a change must be confirmed.
 */
package kd.hr.homs.business.service.orgfast;

import static kd.hr.homs.test.TestData.day;
import static kd.hr.homs.test.TestData.row;
import static kd.hr.homs.test.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.host.DataStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.service.orgfast.async.AsyncEffectingReformHelper;

class AsyncEffectingReformHelperTest {

    /**
     * Reads parent-change bills back, to see whether the helper saved the bill.
     */
    private static final HRBaseServiceHelper BILLS = new HRBaseServiceHelper("homs_orgfastchgparent");

    /** the form the host hands in: records what the helper asks of it */
    private static IFormView view(DynamicObject bill, List<String> calls) {
        ClassLoader loader = AsyncEffectingReformHelperTest.class.getClassLoader();
        IDataModel model = (IDataModel) Proxy.newProxyInstance(loader, new Class<?>[]{IDataModel.class},
                (proxy, method, args) -> "getDataEntity".equals(method.getName()) ? bill : null);
        return (IFormView) Proxy.newProxyInstance(loader, new Class<?>[]{IFormView.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getModel":
                    return model;
                case "getEntityId":
                    return bill.getDataEntityType().getName();
                case "getParentView":
                    return null;
                case "getPageCache":
                    // Page-cache writes become entries such as "saveResult=true" in the call list.
                    return (IPageCache) (key, value) -> calls.add(key + "=" + value);
                default:
                    // Calls not handled above are recorded by name; for showConfirm the fifth
                    // argument is appended, which gives "showConfirm save_confirm@null".
                    calls.add(method.getName() + ("showConfirm".equals(method.getName()) ? " " + args[4] : ""));
                    return null;
            }
        });
    }

    @BeforeEach
    void seed() {
        DataStore.get().reset();
        // With a threshold of 1, an org with two subordinates needs a confirmation and an org with
        // one does not.
        save("haos_odcconfigparam", "number", "effectSubordinateThreshHold", "value", "1");
        save("haos_adminorgtype", "id", 11L, "adminorgtypestd", 1020L);
        save("haos_adminorgtype", "id", 14L, "adminorgtypestd", 1040L);
        // A (company) > B (department of A) > C (company); D > E
        Object[][] orgs = {{1L, "A", 11L, 1L}, {2L, "A!B", 14L, 1L}, {3L, "A!B!C", 11L, 3L}, {4L, "D", 14L, 0L}, {5L, "D!E", 14L, 0L}};
        for (Object[] org : orgs) {
            save("haos_adminorgdetail", "id", org[0], "boid", org[0], "iscurrentversion", true, "name", "org" + org[0],
                    "index", 1, "adminorgtype", org[2], "belongcompany", org[3]);
            save("haos_adminorgstruct", "adminorg", org[0], "structlongnumber", org[1], "structproject", 1010L, "iscurrentversion", true);
        }
        // Entry 90 is the change entry both parent-change bills point to through entryid.
        save("homs_batchorgentity", "id", 90L, "adminorg", 4L, "afterbaseinfoid", 94L);
    }

    private static DynamicObject parentChange(long orgId) {
        // The bill id is 80 + org id, so the bill for A is 81 and the bill for D is 84, which lets
        // the test look them up afterwards.
        return row("homs_orgfastchgparent", "id", 80L + orgId, "adminorg", orgId, "entryid", 90L,
                "effdt", day(0), "establishmentdate", day(0));
    }

    @Test
    void moreSubordinatesThanTheThresholdAskFirstAndSaveAfterYesWhileFewerSaveAtOnce() {
        // A has two subordinates, more than the threshold of 1
        List<String> calls = new ArrayList<>();
        IFormView view = view(parentChange(1L), calls);
        // A's subordinates B and C make two, above the threshold, so the helper only asks and bill
        // 81 stays unsaved.
        AsyncEffectingReformHelper.showConfirm("save_donothing", view, view.getModel(), null, view.getModel().getDataEntity());
        assertEquals(Collections.singletonList("showConfirm save_confirm@null"), calls);
        assertNull(BILLS.loadSingle(81L));

        // Answering yes saves the bill and then closes the form, the second recorded call.
        AsyncEffectingReformHelper.yesConfirm(view);
        assertNotNull(BILLS.loadSingle(81L));
        assertEquals("close", calls.get(1));

        // D has one
        calls.clear();
        view = view(parentChange(4L), calls);
        // D has only E below it, so the bill saves without a prompt, and the form reports success,
        // opens a form, caches the result and closes.
        AsyncEffectingReformHelper.showConfirm("save_donothing", view, view.getModel(), null, view.getModel().getDataEntity());
        assertNotNull(BILLS.loadSingle(84L));
        assertEquals(Arrays.asList("showSuccessNotification", "showForm", "saveResult=true", "close"), calls);
    }

    @Test
    void infoChangeCountsSubordinatesByIndexAndBelongingCompany() {
        // same index, company -> department: only the subordinates of the same company are affected
        assertEquals(1, AsyncEffectingReformHelper.getAffectSubordinate(row("homs_orgfastchginfo", "adminorg", 1L, "index", 1, "adminorgtype", 14L)));
        // another index: every subordinate
        assertEquals(2, AsyncEffectingReformHelper.getAffectSubordinate(row("homs_orgfastchginfo", "adminorg", 1L, "index", 2, "adminorgtype", 14L)));
        // nothing that concerns subordinates
        assertEquals(0, AsyncEffectingReformHelper.getAffectSubordinate(row("homs_orgfastchginfo", "adminorg", 1L, "index", 1, "adminorgtype", 11L)));
    }
}
