// Stand-in for the host platform: copies the values of same-named properties from one row to another.
package kd.hr.hbp.common.util;

import java.util.Collection;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public final class HRDynamicObjectUtils {

    private HRDynamicObjectUtils() {
    }

    public static void copy(DynamicObject from, DynamicObject to) {
        copy(from, to, Collections.emptySet());
    }

    public static void copy(DynamicObject from, DynamicObject to, Collection<String> ignoreKeys) {
        if (from == null || to == null) {
            return;
        }
        for (IDataEntityProperty property : to.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            if (ignoreKeys != null && ignoreKeys.contains(name) || !from.containsProperty(name)) {
                continue;
            }
            Object value = from.getRaw(name);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection target = to.getDynamicObjectCollection(name);
                target.clear();
                for (DynamicObject item : (DynamicObjectCollection) value) {
                    DynamicObject copy = new DynamicObject(target.getDynamicObjectType());
                    copy(item, copy, Collections.singleton("id"));
                    target.add(copy);
                }
            } else if (value instanceof OrmLocaleValue) {
                to.set(name, OrmLocaleValue.of(value));
            } else {
                to.set(name, value);
            }
        }
    }
}
