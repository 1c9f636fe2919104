// Stand-in for the host platform: a data entity (one row of an entity or an entry) holding its values by property.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.host.DataStore;

public class DynamicObject {

    private DynamicObjectType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    /** values set under names the type does not declare */
    private final Map<String, Object> extras = new LinkedHashMap<>();

    public DynamicObject() {
        this(new DynamicObjectType("dynamicobject"));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty property : type.getProperties()) {
            Object defaultValue = property instanceof FieldProp ? ((FieldProp) property).getDefaultValue() : null;
            values.put(property.getName(), coerce(property, defaultValue));
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public Object get(String name) {
        IDataEntityProperty property = type.getProperties().asMap().get(name);
        if (property != null) {
            return valueOf(property);
        }
        if (extras.containsKey(name)) {
            return extras.get(name);
        }
        if (name.endsWith("_id")) {
            IDataEntityProperty ref = type.getProperty(name.substring(0, name.length() - 3));
            if (isRef(ref)) {
                return refId(values.get(ref.getName()));
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            return null;
        }
        property = type.getProperty(name);
        return property == null ? null : valueOf(property);
    }

    private Object valueOf(IDataEntityProperty property) {
        String name = property.getName();
        Object value = values.get(name);
        if (isRef(property) && value instanceof Long) {
            DynamicObject row = DataStore.get().loadReference(((BasedataProp) property).getBaseEntityId(), (Long) value);
            values.put(name, row);
            return row;
        }
        if (value == null && property instanceof EntryProp) {
            value = new DynamicObjectCollection(((EntryProp) property).getItemType(), null);
            values.put(name, value);
        } else if (value == null && property instanceof BasedataProp && "mref".equals(((BasedataProp) property).getKind())) {
            value = new DynamicObjectCollection(((BasedataProp) property).getItemType(), null);
            values.put(name, value);
        } else if (value == null && "mltext".equals(kind(property))) {
            value = new OrmLocaleValue();
            values.put(name, value);
        }
        return value;
    }

    public void set(String name, Object value) {
        IDataEntityProperty property = type.getProperties().asMap().get(name);
        if (property == null && name.endsWith("_id")) {
            IDataEntityProperty ref = type.getProperty(name.substring(0, name.length() - 3));
            if (isRef(ref)) {
                Object current = values.get(ref.getName());
                Long id = toLong(value);
                if (!(current instanceof DynamicObject && id != null && id.equals(refId(current)))) {
                    values.put(ref.getName(), id == null || id == 0L ? null : id);
                }
                return;
            }
        }
        if (property == null) {
            property = type.getProperty(name);
        }
        // A name the type does not declare is kept in extras here, and get later returns it or
        // null, whereas the platform's data entity throws when asked for a property its type does
        // not have.
        if (property == null) {
            extras.put(name, value);
            return;
        }
        values.put(property.getName(), coerce(property, value));
    }

    public long getLong(String name) {
        Long value = toLong(get(name));
        return value == null ? 0L : value;
    }

    public int getInt(String name) {
        Long value = toLong(get(name));
        return value == null ? 0 : value.intValue();
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getLong("id"));
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return String.valueOf(value);
    }

    public Date getDate(String name) {
        Object value = get(name);
        return value instanceof Date ? (Date) value : null;
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection empty = new DynamicObjectCollection();
        if (type.getProperty(name) == null && !name.contains(".")) {
            extras.put(name, empty);
        }
        return empty;
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        return OrmLocaleValue.of(value);
    }

    /** the stored value without resolving a reference (a row, an id or null) */
    public Object getRaw(String name) {
        IDataEntityProperty property = type.getProperty(name);
        return property == null ? extras.get(name) : values.get(property.getName());
    }

    @Override
    public String toString() {
        return type.getName() + values.entrySet().stream()
                .filter(e -> !(e.getValue() instanceof DynamicObjectCollection))
                .map(e -> e.getKey() + "=" + (e.getValue() instanceof DynamicObject
                        ? ((DynamicObject) e.getValue()).getLong("id") : e.getValue()))
                .reduce((a, b) -> a + ", " + b).map(s -> "{" + s + "}").orElse("{}");
    }

    // ---- value coercion ----

    private static String kind(IDataEntityProperty property) {
        return property instanceof FieldProp ? ((FieldProp) property).getKind() : "";
    }

    private static boolean isRef(IDataEntityProperty property) {
        return property instanceof BasedataProp && "ref".equals(((BasedataProp) property).getKind());
    }

    private static Long refId(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value == null ? 0L : toLong(value);
    }

    private static Object coerce(IDataEntityProperty property, Object value) {
        switch (kind(property)) {
            case "long":
                Long l = toLong(value);
                return l == null ? 0L : l;
            case "int":
                Long i = toLong(value);
                return i == null ? 0 : i.intValue();
            case "bool":
                return toBoolean(value);
            case "text":
            case "combo":
                return value == null ? "" : String.valueOf(value);
            case "mltext":
                return value instanceof OrmLocaleValue ? value : OrmLocaleValue.of(value);
            case "date":
            case "datetime":
                return toDate(value);
            case "ref":
                if (value instanceof DynamicObject) {
                    return value;
                }
                Long id = toLong(value);
                return id == null || id == 0L ? null : id;
            default:
                return value;
        }
    }

    public static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        String text = String.valueOf(value).trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return new BigDecimal(text).longValue();
        }
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        if (value == null) {
            return false;
        }
        String text = String.valueOf(value);
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    private static Date toDate(Object value) {
        if (value == null || value instanceof Date && !(value instanceof java.sql.Timestamp) && !(value instanceof java.sql.Date)) {
            return (Date) value;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        String text = String.valueOf(value);
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }
}
