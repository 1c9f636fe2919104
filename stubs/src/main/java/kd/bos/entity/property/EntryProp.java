// Stand-in for the host platform: an entry (a collection of rows) of an entity.
package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp extends FieldProp {

    private DynamicObjectType itemType;

    /** rows kept as rows of another entity whose field parentField holds the owner's id; null when the entry has its own table */
    private String sourceEntity;

    private String parentField;

    private Map<String, Object> where;

    public EntryProp(String name) {
        super(name, "entry");
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public String getSourceEntity() {
        return sourceEntity;
    }

    public String getParentField() {
        return parentField;
    }

    public Map<String, Object> getWhere() {
        return where;
    }

    public void setSource(String sourceEntity, String parentField, Map<String, Object> where) {
        this.sourceEntity = sourceEntity;
        this.parentField = parentField;
        this.where = where;
    }
}
