// Stand-in for the host platform: the in-memory H2 database of the JVM; tables come from the metadata, rows are loaded into and saved from DynamicObjects.
package kd.bos.host;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;

public final class DataStore {

    private static final DataStore INSTANCE = new DataStore();

    private final AtomicLong ids = new AtomicLong(100_000_000L);

    private Connection connection;

    /** table -> column -> SQL type */
    private final Map<String, Map<String, String>> tables = new LinkedHashMap<>();

    private DataStore() {
    }

    public static DataStore get() {
        return INSTANCE;
    }

    public long newId() {
        return ids.incrementAndGet();
    }

    private synchronized Connection connection() {
        if (connection == null) {
            try {
                connection = DriverManager.getConnection("jdbc:h2:mem:homs;DB_CLOSE_DELAY=-1", "sa", "");
                for (String entity : entityNumbers()) {
                    collectTable(EntityMetadataCache.getDataEntityType(entity));
                }
                try (Statement statement = connection.createStatement()) {
                    for (Map.Entry<String, Map<String, String>> table : tables.entrySet()) {
                        String columns = table.getValue().entrySet().stream()
                                .map(c -> c.getKey() + " " + c.getValue()).collect(Collectors.joining(", "));
                        statement.execute("create table if not exists " + table.getKey() + " (" + columns + ")");
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return connection;
    }

    /** removes every row of every table (tests start from an empty database) */
    public synchronized void reset() {
        try (Statement statement = connection().createStatement()) {
            for (String table : tables.keySet()) {
                statement.execute("delete from " + table);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> entityNumbers() {
        List<String> names = new ArrayList<>();
        try {
            Enumeration<URL> dirs = DataStore.class.getClassLoader().getResources("metadata");
            while (dirs.hasMoreElements()) {
                File[] files = new File(dirs.nextElement().toURI()).listFiles((d, n) -> n.endsWith(".json"));
                for (File file : files == null ? new File[0] : files) {
                    names.add(file.getName().substring(0, file.getName().length() - 5));
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        Collections.sort(names);
        return names;
    }

    // ---- schema ----

    private void collectTable(DynamicObjectType type) {
        String table = type.getTable();
        column(table, type.getIdColumn(), "bigint");
        if (type.getParentColumn() != null) {
            column(table, type.getParentColumn(), "bigint");
            column(table, "fseq", "int");
        }
        for (FieldProp field : storedFields(type)) {
            String kind = field.getKind();
            if (field instanceof EntryProp) {
                if (((EntryProp) field).getSourceEntity() == null) {
                    collectTable(((EntryProp) field).getItemType());
                }
            } else if ("mref".equals(kind)) {
                collectTable(((BasedataProp) field).getItemType());
            } else {
                String target = field.getTable() == null ? table : field.getTable();
                column(target, type.getIdColumn(), "bigint");
                column(target, field.getAlias(), sqlType(kind));
                if ("mltext".equals(kind)) {
                    column(table + "_l", "fpkid", "bigint");
                    column(table + "_l", type.getIdColumn(), "bigint");
                    column(table + "_l", "flocaleid", "varchar");
                    column(table + "_l", field.getAlias(), "varchar");
                }
            }
        }
    }

    /** the fields of a type other than its id and, for entry rows, their sequence (both kept in fixed columns) */
    private static List<FieldProp> storedFields(DynamicObjectType type) {
        List<FieldProp> fields = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            String name = property.getName();
            if (!"id".equals(name) && !("seq".equals(name) && type.getParentColumn() != null)) {
                fields.add((FieldProp) property);
            }
        }
        return fields;
    }

    private void column(String table, String column, String sqlType) {
        tables.computeIfAbsent(table.toLowerCase(), t -> new LinkedHashMap<>()).putIfAbsent(column.toLowerCase(), sqlType);
    }

    private static String sqlType(String kind) {
        switch (kind) {
            case "long":
            case "ref":
                return "bigint";
            case "int":
                return "int";
            case "date":
            case "datetime":
                return "timestamp";
            case "bool":
                return "char(1)";
            default:
                return "varchar";
        }
    }

    // ---- loading ----

    /** the rows of an entity that match all filters, ordered ("id asc, bsed desc") and cut to top (-1: all) */
    public List<DynamicObject> load(String entity, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> rows = loadRows(type, type.getIdColumn(), idsOf(filters)).stream()
                .filter(row -> FilterMatcher.matches(row, filters)).collect(Collectors.toList());
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            rows.sort(comparator(orderBy));
        }
        return top >= 0 && rows.size() > top ? new ArrayList<>(rows.subList(0, top)) : rows;
    }

    /** the ids a plain top-level "id =" or "id in" filter allows, so only those rows are read; null when there is none */
    private static List<Long> idsOf(QFilter[] filters) {
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null && "id".equals(filter.getProperty()) && filter.getNests().isEmpty()
                    && ("=".equals(filter.getCP()) || "in".equals(filter.getCP()))) {
                List<Long> ids = new ArrayList<>();
                for (Object value : FilterMatcher.values(filter.getValue())) {
                    if (!(value instanceof Number)) {
                        return null;
                    }
                    ids.add(((Number) value).longValue());
                }
                return ids;
            }
        }
        return null;
    }

    /** a referenced row; a row that isn't stored answers with its id only */
    public DynamicObject loadReference(String entity, Long id) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> rows = loadRows(type, type.getIdColumn(), Collections.singletonList(id));
        if (!rows.isEmpty()) {
            return rows.get(0);
        }
        DynamicObject row = new DynamicObject(type);
        row.set("id", id);
        return row;
    }

    private static Comparator<DynamicObject> comparator(String orderBy) {
        Comparator<DynamicObject> result = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String field = words[0];
            Comparator<DynamicObject> one = Comparator.comparing(row -> sortKey(FilterMatcher.resolve(row, field)),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                one = one.reversed();
            }
            result = result == null ? one : result.thenComparing(one);
        }
        return result;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparable sortKey(Object value) {
        if (value instanceof Number) {
            return new java.math.BigDecimal(value.toString());
        }
        return value instanceof Comparable ? (Comparable) value : value == null ? null : value.toString();
    }

    /** rows of a type whose keyColumn is one of keys (all rows when keys is null) */
    private synchronized List<DynamicObject> loadRows(DynamicObjectType type, String keyColumn, Collection<Long> keys) {
        String sql = "select * from " + type.getTable();
        List<Object> params = new ArrayList<>();
        if (keys != null) {
            if (keys.isEmpty()) {
                return new ArrayList<>();
            }
            sql += " where " + keyColumn + " in (" + placeholders(keys) + ")";
            params.addAll(keys);
        }
        if (type.getParentColumn() != null) {
            sql += " order by fseq";
        }
        Map<Long, DynamicObject> rows = new LinkedHashMap<>();
        Map<Long, Map<String, Object>> columns = new LinkedHashMap<>();
        for (Map<String, Object> record : query(sql, params.toArray())) {
            Long id = (Long) record.get(type.getIdColumn());
            DynamicObject row = new DynamicObject(type);
            if (type.getParentColumn() != null) {
                row.set(OWNER, record.get(type.getParentColumn()));
            }
            rows.put(id, row);
            columns.put(id, record);
        }
        if (rows.isEmpty()) {
            return new ArrayList<>();
        }
        List<Long> ids = new ArrayList<>(rows.keySet());
        Map<String, Map<Long, Map<String, Object>>> extensions = new HashMap<>();
        Map<Long, List<Map<String, Object>>> locales = null;
        for (IDataEntityProperty property : type.getProperties()) {
            FieldProp field = (FieldProp) property;
            String kind = field.getKind();
            if (field instanceof EntryProp) {
                fillEntry((EntryProp) field, rows, ids);
            } else if ("mref".equals(kind)) {
                DynamicObjectType itemType = ((BasedataProp) field).getItemType();
                Map<Long, List<DynamicObject>> byOwner = group(loadRows(itemType, "fid", ids));
                rows.forEach((id, row) -> row.set(field.getName(), new DynamicObjectCollection(itemType, byOwner.get(id))));
            } else if (field.getTable() != null) {
                Map<Long, Map<String, Object>> extension = extensions.computeIfAbsent(field.getTable(),
                        t -> index(query("select * from " + t + " where " + type.getIdColumn() + " in (" + placeholders(ids) + ")",
                                ids.toArray()), type.getIdColumn()));
                rows.forEach((id, row) -> {
                    Map<String, Object> record = extension.get(id);
                    row.set(field.getName(), fromColumn(field, record == null ? null : record.get(field.getAlias())));
                });
            } else {
                rows.forEach((id, row) -> row.set(field.getName(), fromColumn(field, columns.get(id).get(field.getAlias()))));
                if ("mltext".equals(kind)) {
                    if (locales == null) {
                        locales = query("select * from " + type.getTable() + "_l where " + type.getIdColumn() + " in ("
                                + placeholders(ids) + ")", ids.toArray()).stream()
                                .collect(Collectors.groupingBy(r -> (Long) r.get(type.getIdColumn())));
                    }
                    for (Map.Entry<Long, List<Map<String, Object>>> localeRows : locales.entrySet()) {
                        DynamicObject row = rows.get(localeRows.getKey());
                        OrmLocaleValue value = new OrmLocaleValue();
                        for (Map<String, Object> record : localeRows.getValue()) {
                            Object text = record.get(field.getAlias());
                            if (text != null) {
                                value.put((String) record.get("flocaleid"), (String) text);
                            }
                        }
                        if (!value.isEmpty()) {
                            row.set(field.getName(), value);
                        }
                    }
                }
            }
        }
        return new ArrayList<>(rows.values());
    }

    private void fillEntry(EntryProp entry, Map<Long, DynamicObject> rows, List<Long> ids) {
        DynamicObjectType itemType = entry.getItemType();
        Map<Long, List<DynamicObject>> byOwner;
        if (entry.getSourceEntity() == null) {
            byOwner = group(loadRows(itemType, itemType.getParentColumn(), ids));
        } else {
            FieldProp parent = (FieldProp) itemType.getProperty(entry.getParentField());
            List<DynamicObject> items = loadRows(itemType, parent.getAlias(), ids);
            if (entry.getWhere() != null) {
                items.removeIf(item -> entry.getWhere().entrySet().stream()
                        .anyMatch(w -> !FilterMatcher.compare(FilterMatcher.resolve(item, w.getKey()), "in", w.getValue())));
            }
            items.sort(Comparator.comparing(item -> item.getLong("id")));
            byOwner = items.stream().collect(Collectors.groupingBy(item -> item.getLong(entry.getParentField())));
        }
        rows.forEach((id, row) -> row.set(entry.getName(), new DynamicObjectCollection(itemType, byOwner.get(id))));
    }

    private Map<Long, List<DynamicObject>> group(List<DynamicObject> items) {
        Map<Long, List<DynamicObject>> byOwner = new LinkedHashMap<>();
        for (DynamicObject item : items) {
            Long owner = (Long) item.getRaw(OWNER);
            byOwner.computeIfAbsent(owner, o -> new ArrayList<>()).add(item);
        }
        return byOwner;
    }

    /** the name under which an entry row keeps the id of the row that owns it */
    private static final String OWNER = "$owner";

    private static Map<Long, Map<String, Object>> index(List<Map<String, Object>> records, String idColumn) {
        Map<Long, Map<String, Object>> result = new HashMap<>();
        records.forEach(r -> result.put((Long) r.get(idColumn), r));
        return result;
    }

    private static Object fromColumn(FieldProp field, Object value) {
        if ("bool".equals(field.getKind())) {
            return "1".equals(value);
        }
        if (value instanceof Timestamp) {
            return new Date(((Timestamp) value).getTime());
        }
        return value;
    }

    // ---- saving ----

    public synchronized void save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            if (row != null) {
                saveRow(row.getDynamicObjectType(), row, null, 0);
            }
        }
    }

    public synchronized void delete(String entity, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<Long> ids = load(entity, filters, null, -1).stream().map(r -> r.getLong("id")).collect(Collectors.toList());
        deleteRows(type, type.getIdColumn(), ids);
    }

    private void saveRow(DynamicObjectType type, DynamicObject row, Long ownerId, int seq) {
        long id = row.getLong("id");
        if (id == 0L) {
            id = newId();
            row.set("id", id);
        }
        deleteChildren(type, Collections.singletonList(id));
        Map<String, Map<String, Object>> records = new LinkedHashMap<>();
        Map<String, Object> main = new LinkedHashMap<>();
        main.put(type.getIdColumn(), id);
        records.put(type.getTable(), main);
        if (type.getParentColumn() != null) {
            main.put(type.getParentColumn(), ownerId);
            main.put("fseq", row.getInt("seq") == 0 ? seq : row.getInt("seq"));
        }
        Map<String, Map<String, Object>> locales = new TreeMap<>();
        List<Runnable> children = new ArrayList<>();
        final long rowId = id;
        for (FieldProp field : storedFields(type)) {
            String kind = field.getKind();
            if (field instanceof EntryProp) {
                EntryProp entry = (EntryProp) field;
                if (entry.getWhere() == null) {
                    DynamicObjectCollection items = row.getDynamicObjectCollection(field.getName());
                    children.add(() -> {
                        int i = 0;
                        for (DynamicObject item : items) {
                            if (entry.getSourceEntity() != null) {
                                item.set(entry.getParentField(), rowId);
                            }
                            saveRow(entry.getItemType(), item, entry.getSourceEntity() == null ? rowId : null, ++i);
                        }
                    });
                }
            } else if ("mref".equals(kind)) {
                DynamicObjectCollection items = row.getDynamicObjectCollection(field.getName());
                DynamicObjectType itemType = ((BasedataProp) field).getItemType();
                children.add(() -> {
                    int i = 0;
                    for (DynamicObject item : items) {
                        saveRow(itemType, item, rowId, ++i);
                    }
                });
            } else {
                Object value = row.getRaw(field.getName());
                String table = field.getTable() == null ? type.getTable() : field.getTable();
                Map<String, Object> record = records.computeIfAbsent(table, t -> new LinkedHashMap<>());
                record.put(type.getIdColumn(), id);
                record.put(field.getAlias(), toColumn(kind, value));
                if ("mltext".equals(kind) && value instanceof ILocaleString) {
                    ((ILocaleString) value).forEach((locale, text) ->
                            locales.computeIfAbsent(locale, l -> new LinkedHashMap<>()).put(field.getAlias(), text));
                }
            }
        }
        records.forEach((table, record) -> merge(table, record, type.getIdColumn()));
        locales.forEach((locale, texts) -> {
            Map<String, Object> record = new LinkedHashMap<>();
            record.put("fpkid", newId());
            record.put(type.getIdColumn(), rowId);
            record.put("flocaleid", locale);
            record.putAll(texts);
            merge(type.getTable() + "_l", record, type.getIdColumn() + ", flocaleid");
        });
        children.forEach(Runnable::run);
    }

    private static Object toColumn(String kind, Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if ("ref".equals(kind)) {
            return value == null ? 0L : value;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof ILocaleString) {
            String text = ((ILocaleString) value).getLocaleValue();
            return text != null ? text : ((ILocaleString) value).values().stream().filter(v -> v != null).findFirst().orElse(null);
        }
        return value;
    }

    /** inserts the record, or updates the listed columns of the stored one with the same key (other columns stay) */
    private void merge(String table, Map<String, Object> record, String key) {
        String sql = "merge into " + table + " (" + String.join(", ", record.keySet()) + ") key (" + key + ") values ("
                + placeholders(record.keySet()) + ")";
        update(sql, record.values().toArray());
    }

    /** deletes rows of a type by key, with their extension, language, entry and multi-reference rows */
    private void deleteRows(DynamicObjectType type, String keyColumn, List<Long> keys) {
        if (keys.isEmpty()) {
            return;
        }
        List<Long> ids = keyColumn.equals(type.getIdColumn()) ? keys
                : query("select " + type.getIdColumn() + " from " + type.getTable() + " where " + keyColumn + " in ("
                + placeholders(keys) + ")", keys.toArray()).stream().map(r -> (Long) r.get(type.getIdColumn())).collect(Collectors.toList());
        if (ids.isEmpty()) {
            return;
        }
        deleteChildren(type, ids);
        Set<String> tables = new LinkedHashSet<>();
        for (IDataEntityProperty property : type.getProperties()) {
            FieldProp field = (FieldProp) property;
            if (field.getTable() != null && !(field instanceof EntryProp) && !"mref".equals(field.getKind())) {
                tables.add(field.getTable());
            } else if ("mltext".equals(field.getKind())) {
                tables.add(type.getTable() + "_l");
            }
        }
        tables.add(type.getTable());
        for (String table : tables) {
            update("delete from " + table + " where " + type.getIdColumn() + " in (" + placeholders(ids) + ")", ids.toArray());
        }
    }

    /** deletes the entry and multi-reference rows of the given rows */
    private void deleteChildren(DynamicObjectType type, List<Long> ids) {
        for (IDataEntityProperty property : type.getProperties()) {
            FieldProp field = (FieldProp) property;
            if (field instanceof EntryProp && ((EntryProp) field).getSourceEntity() == null) {
                DynamicObjectType itemType = ((EntryProp) field).getItemType();
                deleteRows(itemType, itemType.getParentColumn(), ids);
            } else if ("mref".equals(field.getKind())) {
                update("delete from " + field.getTable() + " where fid in (" + placeholders(ids) + ")", ids.toArray());
            }
        }
    }

    private static String placeholders(Collection<?> values) {
        return values.stream().map(v -> "?").collect(Collectors.joining(","));
    }

    // ---- SQL ----

    /** runs a select; each record maps the column labels (lower case) to their values */
    public synchronized List<Map<String, Object>> query(String sql, Object... params) {
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            bind(statement, params);
            List<Map<String, Object>> records = new ArrayList<>();
            try (ResultSet resultSet = statement.executeQuery()) {
                ResultSetMetaData meta = resultSet.getMetaData();
                while (resultSet.next()) {
                    Map<String, Object> record = new LinkedHashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        record.putIfAbsent(meta.getColumnLabel(i).toLowerCase(), resultSet.getObject(i));
                    }
                    records.add(record);
                }
            }
            return records;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + ": " + sql, e);
        }
    }

    public synchronized int update(String sql, Object... params) {
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            bind(statement, params);
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + ": " + sql, e);
        }
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object param = params[i];
            if (param instanceof Date && !(param instanceof Timestamp)) {
                param = new Timestamp(((Date) param).getTime());
            } else if (param instanceof Character || param instanceof Boolean) {
                param = param instanceof Boolean ? ((Boolean) param ? "1" : "0") : param.toString();
            }
            statement.setObject(i + 1, param);
        }
    }
}
