// Stand-in for the host platform: reads and writes the rows of one entity in the in-memory database.
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.FieldProp;
import kd.bos.host.DataStore;
import kd.bos.host.FilterMatcher;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /** typed rows: every field of the entity, references as rows of their entity */
    public DynamicObject[] query(String selectProps, QFilter[] filters) {
        return query(selectProps, filters, null, -1);
    }

    public DynamicObject[] query(String selectProps, QFilter[] filters, String orderBy) {
        return query(selectProps, filters, orderBy, -1);
    }

    public DynamicObject[] query(String selectProps, QFilter[] filters, String orderBy, int top) {
        // The selectProps argument is ignored here, so every field of the entity comes back loaded
        // whatever is listed; the platform's helper loads only the listed properties.
        return DataStore.get().load(entityName, filters, orderBy, top).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOne(String selectProps, QFilter... filters) {
        List<DynamicObject> rows = DataStore.get().load(entityName, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject queryOne(Object pk) {
        return loadSingle(pk);
    }

    public DynamicObject loadSingle(Object pk) {
        return queryOne("id", new QFilter("id", "=", pk));
    }

    public DynamicObject loadDynamicObject(QFilter... filters) {
        return queryOne("", filters);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query("", filters);
    }

    public DynamicObject[] queryOriginalArray(String selectProps, QFilter[] filters) {
        return queryOriginalCollection(selectProps, filters, null).toArray(new DynamicObject[0]);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectProps, QFilter[] filters) {
        return queryOriginalCollection(selectProps, filters, null);
    }

    /** flat rows, one value per select item named as written; a reference gives its id */
    public DynamicObjectCollection queryOriginalCollection(String selectProps, QFilter[] filters, String orderBy) {
        List<String> fields = Arrays.asList(selectProps.split(","));
        DynamicObjectType flatType = new DynamicObjectType(entityName);
        fields.stream().map(String::trim).filter(f -> !f.isEmpty()).forEach(f -> flatType.addProperty(new FieldProp(f, "value")));
        DynamicObjectCollection result = new DynamicObjectCollection(flatType, null);
        for (DynamicObject row : DataStore.get().load(entityName, filters, orderBy, -1)) {
            DynamicObject flat = new DynamicObject(flatType);
            flatType.getProperties().forEach(p -> flat.set(p.getName(), FilterMatcher.resolve(row, p.getName())));
            result.add(flat);
        }
        return result;
    }

    public Object save(DynamicObject[] rows) {
        DataStore.get().save(rows);
        return rows;
    }

    public Object save(DynamicObject row) {
        DataStore.get().save(new DynamicObject[]{row});
        return row;
    }

    public void updateOne(DynamicObject row) {
        DataStore.get().save(new DynamicObject[]{row});
    }

    public void deleteByFilter(QFilter[] filters) {
        DataStore.get().delete(entityName, filters);
    }
}
