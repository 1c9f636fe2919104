package kd.hr.homs.test;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Seeds rows through the stand-in's own save path and gives the days the tests compare.
 */
public final class TestData {

    private TestData() {
    }

    /**
     * a new row of the entity holding the field/value pairs, not saved
     */
    public static DynamicObject row(String entity, Object... pairs) {
        return set(new HRBaseServiceHelper(entity).generateEmptyDynamicObject(), pairs);
    }

    /**
     * saves a row holding the pairs; when the first pair names the id of a stored row, that row is updated
     */
    public static DynamicObject save(String entity, Object... pairs) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject stored = pairs.length > 0 && "id".equals(pairs[0]) ? helper.loadSingle(pairs[1]) : null;
        DynamicObject row = stored == null ? row(entity, pairs) : set(stored, pairs);
        helper.save(row);
        return row;
    }

    /**
     * the current row (id = bo) and its one version (id = bo + 1), both in effect from 2020-01-01 to the open end
     */
    public static void versioned(String entity, long bo, Object... pairs) {
        for (long id : new long[]{bo, bo + 1}) {
            DynamicObject row = set(row(entity, pairs), "id", id, "boid", bo, "iscurrentversion", id == bo, "sourcevid", bo + 1,
                    "datastatus", "1", "bsed", day("2020-01-01"), "bsled", day("2999-12-31"));
            new HRBaseServiceHelper(entity).save(row);
        }
    }

    /**
     * adds a row holding the pairs to an entry of the owner
     */
    public static DynamicObject addEntryRow(DynamicObject owner, String entry, Object... pairs) {
        DynamicObjectCollection rows = owner.getDynamicObjectCollection(entry);
        DynamicObject row = set(new DynamicObject(rows.getDynamicObjectType()), pairs);
        rows.add(row);
        return row;
    }

    public static List<DynamicObject> load(String entity, QFilter... filters) {
        return Arrays.asList(new HRBaseServiceHelper(entity).loadDynamicObjectArray(filters));
    }

    public static Date day(String yyyyMMdd) {
        return day(LocalDate.parse(yyyyMMdd));
    }

    public static Date day(int daysFromToday) {
        return day(LocalDate.now().plusDays(daysFromToday));
    }

    private static Date day(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static DynamicObject set(DynamicObject row, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            row.set((String) pairs[i], pairs[i + 1]);
        }
        return row;
    }
}
