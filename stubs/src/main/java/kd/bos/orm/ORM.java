// Stand-in for the host platform: id generation, one sequence for all entities.
package kd.bos.orm;

import kd.bos.host.DataStore;

public class ORM {

    private static final ORM INSTANCE = new ORM();

    public static ORM create() {
        return INSTANCE;
    }

    public long genLongId(String entityNumber) {
        return DataStore.get().newId();
    }

    public long[] genLongIds(String entityNumber, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId(entityNumber);
        }
        return ids;
    }
}
