package kd.hr.homs.business.service.repository;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.service.KDDateUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class HOMSAdminOrgRepositoryTest {

    private static Date day(String text) {
        return Date.from(LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static DynamicObject row(String entity, Object... pairs) {
        DynamicObject row = new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
        for (int i = 0; i < pairs.length; i += 2) {
            row.set((String) pairs[i], pairs[i + 1]);
        }
        new HRBaseServiceHelper(entity).save(row);
        return row;
    }

    @BeforeEach
    void reset() {
        DataStore.get().reset();
    }

    @Test
    void versionsOfAnOrgWithTwo() {
        row("haos_adminorgdetail", "id", 100L, "boid", 100L, "iscurrentversion", true, "datastatus", "1", "name", "研发二部",
                "bsed", day("2024-01-01"), "bsled", day("2999-12-31"), "sourcevid", 102L);
        row("haos_adminorgdetail", "id", 101L, "boid", 100L, "iscurrentversion", false, "datastatus", "2", "name", "研发部",
                "bsed", day("2020-01-01"), "bsled", day("2023-12-31"));
        row("haos_adminorgdetail", "id", 102L, "boid", 100L, "iscurrentversion", false, "datastatus", "1", "name", "研发二部",
                "bsed", day("2024-01-01"), "bsled", day("2999-12-31"));
        HOMSAdminOrgRepository repository = HOMSAdminOrgRepository.getInstance();

        assertEquals(102L, repository.getOrgDyByBoId(100L).getLong("sourcevid"));
        assertEquals("研发部", repository.getDynamicObjecByBoIdAndBsed(100L, day("2021-06-01"), day("2021-06-01")).getString("name"));
        assertEquals(102L, repository.getDynamicObjecByBoIdAndBsed(100L, day("2025-06-01"), day("2025-06-01")).getLong("id"));
        assertNull(repository.getDynamicObjecByBoIdAndBsed(100L, day("2019-06-01"), day("2019-06-01")));
        assertArrayEquals(new Object[]{102L, 101L},
                Arrays.stream(repository.getDynamicObjectArrOrderDesc(100L, null)).map(d -> d.getLong("id")).toArray());
    }

    @Test
    void dueApprovedBillsArePagedById() {
        Date today = KDDateUtils.today();
        Date tomorrow = Date.from(LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant());
        row("haos_orgchangetype", "id", 1010L, "number", "1010_S");
        row("haos_orgchangetype", "id", 1030L, "number", "1030_S");
        row("haos_changescene", "id", 1L, "orgchangetype", 1010L);
        row("haos_changescene", "id", 3L, "orgchangetype", 1030L);
        // bill 10: adds an org established today (effdt later); 11: renames, effdt today;
        // 12: renames, effdt tomorrow; 13: due but not approved; 14: adds an org established tomorrow
        Object[][] bills = {{10L, "C", tomorrow, 1L, today}, {11L, "C", today, 3L, null}, {12L, "C", tomorrow, 3L, null},
                {13L, "B", today, 3L, null}, {14L, "C", today, 1L, tomorrow}};
        for (Object[] bill : bills) {
            row("homs_orgbatchchgbill", "id", bill[0], "billno", "B" + bill[0], "billstatus", bill[1], "effdt", bill[2]);
            row("homs_batchorgentity", "billid", bill[0], "changescene", bill[3], "establishmentdate", bill[4]);
        }
        HOMSAdminOrgBillRepository repository = HOMSAdminOrgBillRepository.getInstance();

        DynamicObject[] firstPage = repository.queryTodayAndPassBill(0L, 1);
        assertArrayEquals(new Object[]{10L}, Arrays.stream(firstPage).map(d -> d.getLong("id")).toArray());
        assertArrayEquals(new Object[]{11L},
                Arrays.stream(repository.queryTodayAndPassBill(10L, 1000)).map(d -> d.getLong("id")).toArray());
    }
}
