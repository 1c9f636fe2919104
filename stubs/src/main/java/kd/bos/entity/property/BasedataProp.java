// Stand-in for the host platform: a reference to a row of another entity (kind "ref"), or a multi-reference collection (kind "mref").
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BasedataProp extends FieldProp {

    private final String baseEntityId;

    public BasedataProp(String name, String kind, String baseEntityId) {
        super(name, kind);
        this.baseEntityId = baseEntityId;
        if ("ref".equals(kind)) {
            setAlias("f" + name.toLowerCase() + "id");
        }
    }

    /** the row type of a multi-reference collection */
    private DynamicObjectType itemType;

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
