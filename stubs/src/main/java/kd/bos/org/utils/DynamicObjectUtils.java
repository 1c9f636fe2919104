// Stand-in for the host platform: copies the values of same-named properties from one row to another.
package kd.bos.org.utils;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

public class DynamicObjectUtils {

    public static void copy(DynamicObject src, DynamicObject dest, Set<String> ignoreKeys) {
        HRDynamicObjectUtils.copy(src, dest, ignoreKeys);
    }
}
