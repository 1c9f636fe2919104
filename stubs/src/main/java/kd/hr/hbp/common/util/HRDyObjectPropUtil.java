// Stand-in for the host platform: the primary key of a row.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public final class HRDyObjectPropUtil {

    private HRDyObjectPropUtil() {
    }

    public static long getId(DynamicObject dy) {
        return dy == null ? 0L : dy.getLong("id");
    }

    public static Long getIdLongObject(DynamicObject dy) {
        return dy == null ? null : dy.getLong("id");
    }
}
