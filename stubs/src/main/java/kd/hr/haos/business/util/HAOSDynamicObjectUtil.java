// Stand-in for the host platform: the select list of an entity's header fields.
package kd.hr.haos.business.util;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;

public final class HAOSDynamicObjectUtil {

    private HAOSDynamicObjectUtil() {
    }

    /** the entity's header fields joined by commas; ignoreFields (null: none) are left out */
    public static String getDynamicPropString(String entityNumber, Set<String> ignoreFields) {
        return StreamSupport.stream(EntityMetadataCache.getDataEntityType(entityNumber).getProperties().spliterator(), false)
                .filter(p -> !(p instanceof EntryProp))
                .map(p -> p.getName())
                .filter(name -> ignoreFields == null || !ignoreFields.contains(name))
                .collect(Collectors.joining(","));
    }
}
