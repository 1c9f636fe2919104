// Stand-in for the host platform: entity types read from the classpath files metadata/<entity>.json.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.io.ByteStreams;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        MainEntityType type = TYPES.get(entityNumber);
        if (type == null) {
            type = load(entityNumber);
            TYPES.put(entityNumber, type);
        }
        return type;
    }

    /** a type with only the listed properties (and id), named as the entity */
    public static DynamicObjectType getSubDataEntityType(String entityNumber, Collection<String> propNames) {
        MainEntityType full = getDataEntityType(entityNumber);
        MainEntityType sub = new MainEntityType(entityNumber);
        sub.setTable(full.getTable());
        sub.setIdColumn(full.getIdColumn());
        sub.addProperty(full.getProperty("id"));
        for (String propName : propNames) {
            IDataEntityProperty property = full.getProperty(propName.trim());
            if (property != null) {
                sub.addProperty(property);
            }
        }
        return sub;
    }

    private static MainEntityType load(String entityNumber) {
        String path = "metadata/" + entityNumber + ".json";
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalArgumentException("no metadata for entity " + entityNumber + " (" + path + ")");
            }
            JSONObject json = JSON.parseObject(new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8), Feature.OrderedField);
            MainEntityType type = new MainEntityType(entityNumber);
            type.setTable(json.getString("table"));
            if (json.getString("idColumn") != null) {
                type.setIdColumn(json.getString("idColumn"));
            }
            fillType(type, json.getJSONObject("fields"));
            return type;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void fillType(DynamicObjectType type, JSONObject fields) {
        FieldProp id = new FieldProp("id", "long");
        id.setAlias(type.getIdColumn());
        type.addProperty(id);
        if (type.getParentColumn() != null) {
            FieldProp seq = new FieldProp("seq", "int");
            type.addProperty(seq);
        }
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            Object def = field.getValue();
            JSONObject spec = def instanceof JSONObject ? (JSONObject) def : new JSONObject();
            String kind = def instanceof String ? (String) def : spec.getString("type");
            type.addProperty(createProp(type, field.getKey(), kind, spec));
        }
    }

    private static FieldProp createProp(DynamicObjectType owner, String name, String kind, JSONObject spec) {
        int maxLength = spec.getIntValue("maxLength") > 0 ? spec.getIntValue("maxLength") : 255;
        FieldProp prop;
        // Only eleven field kinds are built here, and any other kind throws. The host platform has
        // further field types that this switch rejects, such as decimal fields (DecimalProp).
        switch (kind) {
            case "text":
                prop = new TextProp(name, kind, maxLength);
                break;
            case "mltext":
                prop = new MuliLangTextProp(name, maxLength);
                break;
            case "bool":
                prop = new BooleanProp(name);
                break;
            case "combo":
                ComboProp combo = new ComboProp(name);
                JSONObject items = spec.getJSONObject("items");
                if (items != null) {
                    items.forEach((value, caption) -> combo.getComboItems()
                            .add(new ValueMapItem(value, new LocaleString(String.valueOf(caption)))));
                }
                prop = combo;
                break;
            case "ref":
                prop = new BasedataProp(name, kind, spec.getString("entity"));
                break;
            case "mref":
                prop = createMulBasedata(name, spec);
                break;
            case "entry":
                prop = createEntry(name, spec);
                break;
            case "long":
            case "int":
            case "date":
            case "datetime":
                prop = new FieldProp(name, kind);
                break;
            default:
                throw new IllegalArgumentException("unknown field type " + kind + " of " + owner.getName() + "." + name);
        }
        if (spec.getString("column") != null) {
            prop.setAlias(spec.getString("column"));
        }
        if (spec.getString("caption") != null) {
            prop.setDisplayName(new LocaleString(spec.getString("caption")));
        }
        if (spec.getString("table") != null && !"entry".equals(kind) && !"mref".equals(kind)) {
            prop.setTable(spec.getString("table"));
        }
        prop.setDefaultValue(spec.get("default"));
        return prop;
    }

    private static FieldProp createMulBasedata(String name, JSONObject spec) {
        BasedataProp prop = new BasedataProp(name, "mref", spec.getString("entity"));
        prop.setTable(spec.getString("table"));
        prop.setItemType(createMulBasedataItemType(prop));
        return prop;
    }

    /** the row type of a multi-reference collection: rows (fpkid, fid, fbasedataid) of the given table */
    private static DynamicObjectType createMulBasedataItemType(BasedataProp prop) {
        DynamicObjectType itemType = new DynamicObjectType(prop.getName());
        itemType.setTable(prop.getTable());
        itemType.setIdColumn("fpkid");
        itemType.setParentColumn("fid");
        FieldProp id = new FieldProp("id", "long");
        id.setAlias("fpkid");
        itemType.addProperty(id);
        BasedataProp ref = new BasedataProp("fbasedataid", "ref", prop.getBaseEntityId());
        ref.setAlias("fbasedataid");
        itemType.addProperty(ref);
        return itemType;
    }

    private static FieldProp createEntry(String name, JSONObject spec) {
        EntryProp prop = new EntryProp(name);
        DynamicObjectType itemType = new DynamicObjectType(name);
        String source = spec.getString("entity");
        if (source != null) {
            MainEntityType sourceType = getDataEntityType(source);
            itemType.setTable(sourceType.getTable());
            itemType.setIdColumn(sourceType.getIdColumn());
            sourceType.getProperties().forEach(itemType::addProperty);
            JSONObject where = spec.getJSONObject("where");
            prop.setSource(source, spec.getString("parent"), where);
        } else {
            itemType.setTable(spec.getString("table"));
            itemType.setIdColumn(spec.getString("idColumn") != null ? spec.getString("idColumn") : "fentryid");
            itemType.setParentColumn(spec.getString("parentColumn") != null ? spec.getString("parentColumn") : "fid");
            fillType(itemType, spec.getJSONObject("fields"));
        }
        prop.setItemType(itemType);
        return prop;
    }
}
