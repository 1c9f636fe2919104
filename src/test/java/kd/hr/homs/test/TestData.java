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
     * an org with its current row and one version from 2020-01-01 for master data, structure and sort code (ids bo, bo + 10,
     * bo + 20), plus its org team, team structure and business file
     */
    public static void org(long bo, long parent, long type, long company, int index, String longNumber, int level,
                           String sortCode) {
        String number = longNumber.substring(longNumber.lastIndexOf('!') + 1);
        versioned("haos_adminorgdetail", bo, "name", number, "number", number, "structnumber", number, "index", index,
                "adminorgtype", type, "parentorg", parent, "belongcompany", company, "org", 1L,
                "establishmentdate", day("2020-01-01"), "structlongnumber", longNumber, "level", level, "sortcode", sortCode);
        versioned("haos_adminorgstruct", bo + 10, "adminorg", bo, "parentorg", parent, "structproject", 1010L,
                "structlongnumber", longNumber, "level", level);
        versioned("haos_orgsortcode", bo + 20, "adminorg", bo, "sortcode", sortCode);
        Object[] current = {"iscurrentversion", true, "datastatus", "1", "bsed", day("2020-01-01"), "bsled", day("2999-12-31")};
        save("haos_adminorgteam", plus(current, "id", bo, "boid", bo, "name", number, "number", "1010_" + number, "parent", parent));
        save("haos_adminorgstructure", plus(current, "id", bo + 40, "boid", bo + 40, "orgteam", bo, "parentorgteam", parent,
                "otclassify", 1010L, "structlongnumber", longNumber));
        save("haos_orgbusinessfile", plus(current, "id", bo + 50, "boid", bo + 50, "adminorg", bo, "org", 1L));
    }

    /**
     * the pairs followed by more pairs
     */
    public static Object[] plus(Object[] more, Object... pairs) {
        Object[] all = Arrays.copyOf(pairs, pairs.length + more.length);
        System.arraycopy(more, 0, all, pairs.length, more.length);
        return all;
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
