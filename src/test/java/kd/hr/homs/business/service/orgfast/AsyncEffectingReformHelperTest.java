package kd.hr.homs.business.service.orgfast;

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
import kd.bos.service.KDDateUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.service.orgfast.async.AsyncEffectingReformHelper;

class AsyncEffectingReformHelperTest {

    private static DynamicObject row(String entity, Object... pairs) {
        DynamicObject row = new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
        for (int i = 0; i < pairs.length; i += 2) {
            row.set((String) pairs[i], pairs[i + 1]);
        }
        return row;
    }

    private static DynamicObject saved(String entity, Object... pairs) {
        DynamicObject row = row(entity, pairs);
        new HRBaseServiceHelper(entity).save(row);
        return row;
    }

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
                    return (IPageCache) (key, value) -> calls.add(key + "=" + value);
                default:
                    calls.add(method.getName() + ("showConfirm".equals(method.getName()) ? " " + args[4] : ""));
                    return null;
            }
        });
    }

    @BeforeEach
    void seed() {
        DataStore.get().reset();
        saved("haos_odcconfigparam", "number", "effectSubordinateThreshHold", "value", "1");
        saved("haos_adminorgtype", "id", 11L, "adminorgtypestd", 1020L);
        saved("haos_adminorgtype", "id", 14L, "adminorgtypestd", 1040L);
        // A (company) > B (department of A) > C (company); D > E
        Object[][] orgs = {{1L, "A", 11L, 1L}, {2L, "A!B", 14L, 1L}, {3L, "A!B!C", 11L, 3L}, {4L, "D", 14L, 0L}, {5L, "D!E", 14L, 0L}};
        for (Object[] org : orgs) {
            saved("haos_adminorgdetail", "id", org[0], "boid", org[0], "iscurrentversion", true, "name", "org" + org[0],
                    "index", 1, "adminorgtype", org[2], "belongcompany", org[3]);
            saved("haos_adminorgstruct", "adminorg", org[0], "structlongnumber", org[1], "structproject", 1010L, "iscurrentversion", true);
        }
        saved("homs_batchorgentity", "id", 90L, "adminorg", 4L, "afterbaseinfoid", 94L);
    }

    private static DynamicObject parentChange(long orgId) {
        return row("homs_orgfastchgparent", "id", 80L + orgId, "adminorg", orgId, "entryid", 90L,
                "effdt", KDDateUtils.today(), "establishmentdate", KDDateUtils.today());
    }

    @Test
    void moreSubordinatesThanTheThresholdAskFirstAndSaveAfterYes() {
        DynamicObject bill = parentChange(1L);
        List<String> calls = new ArrayList<>();
        IFormView view = view(bill, calls);

        AsyncEffectingReformHelper.showConfirm("save_donothing", view, view.getModel(), null, bill);
        assertEquals(Collections.singletonList("showConfirm save_confirm@null"), calls);
        assertNull(new HRBaseServiceHelper("homs_orgfastchgparent").loadSingle(81L));

        AsyncEffectingReformHelper.yesConfirm(view);
        assertNotNull(new HRBaseServiceHelper("homs_orgfastchgparent").loadSingle(81L));
        assertEquals("close", calls.get(1));
    }

    @Test
    void subordinatesUpToTheThresholdSaveAtOnce() {
        DynamicObject bill = parentChange(4L);
        List<String> calls = new ArrayList<>();
        IFormView view = view(bill, calls);

        AsyncEffectingReformHelper.showConfirm("save_donothing", view, view.getModel(), null, bill);
        assertNotNull(new HRBaseServiceHelper("homs_orgfastchgparent").loadSingle(84L));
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
