package kd.hr.homs.business.service.task;

import static kd.hr.homs.test.TestData.day;
import static kd.hr.homs.test.TestData.load;
import static kd.hr.homs.test.TestData.org;
import static kd.hr.homs.test.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.service.batcheffect.BatchEffectController;
import kd.hr.homs.example.EffectTaskExample;

/**
 * Seeds the example's data: company C (100) with departments D1 (200) and D2 (300), the setting on, and the approved
 * bill 900, due today, that adds department D3 (500) and renames D1 to 研发中心; both versions wait to take effect.
 */
class EffectAdminOrgTaskTest {

    private static final HRBaseServiceHelper ORG = new HRBaseServiceHelper("haos_adminorgdetail");

    @BeforeAll
    static void runPoolWorkInline() {
        System.setProperty("homs.threads.sync", "true");
    }

    @BeforeEach
    void seed() throws IOException {
        DataStore.get().reset();
        EffectTaskExample.seed(Paths.get("example/data/seed.json"));
    }

    @Test
    void dueBillTakesEffectAndBillNotYetDueWaits() {
        // bill 901 renames D2 from tomorrow: its version waits, the one in effect ends today
        DynamicObject d2 = save("haos_adminorgdetail", "id", 301L, "bsled", day(0));
        d2.set("id", 302L);
        d2.set("name", "市场中心");
        d2.set("datastatus", "0");
        d2.set("bsed", day(1));
        d2.set("bsled", day("2999-12-31"));
        ORG.save(d2);
        save("homs_orgbatchchgbill", "id", 901L, "billno", "B901", "billstatus", "C", "effdt", day(1));
        save("homs_batchorgentity", "billid", 901L, "changetype", 1030L, "changescene", 3L, "adminorg", 300L,
                "parentorg", 100L, "name", "市场中心", "afterbaseinfoid", 302L);

        new EffectAdminOrgTask().execute(RequestContext.get(), new HashMap<>());

        assertEquals("研发中心", ORG.loadSingle(200L).getString("name"));
        assertEquals(Arrays.asList("2", "1"), Arrays.asList(ORG.loadSingle(201L).getString("datastatus"),
                ORG.loadSingle(202L).getString("datastatus")));
        assertEquals("1", ORG.loadSingle(500L).getString("datastatus"));
        assertEquals("市场部", ORG.loadSingle(300L).getString("name"));
        assertEquals("0", ORG.loadSingle(302L).getString("datastatus"));
        // the bill's change transactions (one per entry) and the renamed org's change detail
        assertEquals(Arrays.asList(900L, 900L), load("haos_orgchgtransaction").stream()
                .map(dy -> dy.getLong("billid")).collect(Collectors.toList()));
        assertEquals(Collections.singletonList("name: 研发部 > 研发中心"), load("homs_adminorgchgdetail", new QFilter("adminorg", "=", 200L))
                .stream().map(dy -> dy.getString("item") + ": " + dy.getString("beforevalue") + " > " + dy.getString("aftervalue"))
                .collect(Collectors.toList()));
    }

    @Test
    void billApprovedForTomorrowMovesTheSubtreeOnTheDayWithCompanyNotices() {
        // company K (600) beside C, Q (700) under D2; bill 901, approved today, moves D2 under K from tomorrow
        save("haos_orgchangetype", "id", 1020L);
        save("haos_changescene", "id", 2L, "orgchangetype", 1020L);
        org(600L, 0L, 1020L, 600L, 2, "K", 1, "00002");
        org(700L, 300L, 1040L, 100L, 1, "C!D2!Q", 3, "000010000200001");
        save("homs_orgbatchchgbill", "id", 901L, "billno", "B901", "billstatus", "B", "effdt", day(1));
        save("homs_batchorgentity", "billid", 901L, "changetype", 1020L, "changescene", 2L, "adminorg", 300L,
                "parentorg", 600L, "name", "市场部", "number", "D2", "index", 2, "adminorgtype", 1040L);
        BatchEffectController.createBatchEffectController(new HRBaseServiceHelper("homs_orgbatchchgbill").loadSingle(901L))
                .effectBill();
        // the next day: every stored date but the open end moves back one day
        for (Map<String, Object> column : DataStore.get().query("select table_name, column_name from information_schema.columns"
                + " where table_schema = 'PUBLIC' and data_type like 'TIMESTAMP%'")) {
            String name = (String) column.get("column_name");
            DataStore.get().update("update " + column.get("table_name") + " set " + name + " = dateadd(day, -1, " + name
                    + ") where " + name + " < ?", day("2999-01-01"));
        }

        new EffectAdminOrgTask().execute(RequestContext.get(), new HashMap<>());

        // D2 and, following it, Q: the old version ended yesterday, the one from today is in effect, no other versions
        for (long bo : new long[]{300L, 700L}) {
            assertEquals(Arrays.asList("2:" + day(-1), "1:" + day("2999-12-31")), load("haos_adminorgdetail",
                    new QFilter("boid", "=", bo), new QFilter("iscurrentversion", "=", "0")).stream()
                    .sorted(Comparator.comparing(dy -> dy.getDate("bsed")))
                    .map(dy -> dy.getString("datastatus") + ":" + dy.getDate("bsled")).collect(Collectors.toList()));
        }
        DynamicObject q = ORG.loadSingle(700L);
        assertEquals(Arrays.asList(600L, "K!D2!Q"), Arrays.asList(q.getLong("belongcompany.id"), q.getString("structlongnumber")));
        // the company-change notices: D2 changed its company itself, Q followed
        assertEquals(Arrays.asList("1:300", "2:700"), load("haos_orgchangemsg", new QFilter("msgtype", "=", "company")).stream()
                .map(dy -> dy.getString("companychangetype") + ":" + dy.getLong("adminorg.id")).sorted().collect(Collectors.toList()));
    }

    @Test
    void settingOffDoesNothing() {
        DataStore.get().update("update t_haos_odcconfigparam set fvalue = ?", "0");

        new EffectAdminOrgTask().execute(RequestContext.get(), new HashMap<>());

        assertEquals("研发部", ORG.loadSingle(200L).getString("name"));
        assertEquals("0", ORG.loadSingle(202L).getString("datastatus"));
        assertEquals(0, load("haos_orgchgtransaction").size());
    }

}
