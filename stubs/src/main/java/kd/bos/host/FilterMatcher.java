// Stand-in for the host platform: evaluates QFilters on loaded rows; a path into an entry binds all its conditions to one entry row.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class FilterMatcher {

    private FilterMatcher() {
    }

    public static boolean matches(DynamicObject row, QFilter[] filters) {
        if (filters == null || filters.length == 0) {
            return true;
        }
        Set<String> entries = new LinkedHashSet<>();
        for (QFilter filter : filters) {
            if (filter != null) {
                collectEntries(row, filter, entries);
            }
        }
        for (Map<String, DynamicObject> binding : bindings(row, new ArrayList<>(entries))) {
            boolean all = true;
            for (QFilter filter : filters) {
                if (filter != null && !evaluate(row, filter, binding)) {
                    all = false;
                    break;
                }
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private static void collectEntries(DynamicObject row, QFilter filter, Set<String> entries) {
        String head = head(filter.getProperty());
        if (isCollection(row.getDynamicObjectType().getProperty(head))) {
            entries.add(head);
        }
        for (Object[] nest : filter.getNests()) {
            collectEntries(row, (QFilter) nest[1], entries);
        }
    }

    private static boolean isCollection(IDataEntityProperty property) {
        return property instanceof EntryProp
                || property instanceof BasedataProp && "mref".equals(((BasedataProp) property).getKind());
    }

    private static String head(String path) {
        int dot = path.indexOf('.');
        return dot < 0 ? path : path.substring(0, dot);
    }

    private static List<Map<String, DynamicObject>> bindings(DynamicObject row, List<String> entries) {
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        result.add(new HashMap<>());
        for (String entry : entries) {
            DynamicObjectCollection rows = row.getDynamicObjectCollection(entry);
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> binding : result) {
                if (rows.isEmpty()) {
                    Map<String, DynamicObject> copy = new HashMap<>(binding);
                    copy.put(entry, null);
                    next.add(copy);
                }
                for (DynamicObject entryRow : rows) {
                    Map<String, DynamicObject> copy = new HashMap<>(binding);
                    copy.put(entry, entryRow);
                    next.add(copy);
                }
            }
            result = next;
        }
        return result;
    }

    private static boolean evaluate(DynamicObject row, QFilter filter, Map<String, DynamicObject> binding) {
        boolean result = test(row, filter, binding);
        for (Object[] nest : filter.getNests()) {
            boolean other = evaluate(row, (QFilter) nest[1], binding);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private static boolean test(DynamicObject row, QFilter filter, Map<String, DynamicObject> binding) {
        String path = filter.getProperty();
        DynamicObject target = row;
        String head = head(path);
        if (binding.containsKey(head)) {
            target = binding.get(head);
            if (target == null) {
                return false;
            }
            path = path.length() > head.length() ? path.substring(head.length() + 1) : "id";
        }
        return compare(resolve(target, path), filter.getCP(), filter.getValue());
    }

    /** the value of a path on a row; a reference gives its id, a multi-language text its current text */
    public static Object resolve(DynamicObject row, String path) {
        Object value;
        if (path.endsWith(".id") && path.indexOf('.') == path.length() - 3
                && row.getDynamicObjectType().getProperty(path.substring(0, path.length() - 3)) instanceof BasedataProp) {
            value = row.getRaw(path.substring(0, path.length() - 3));
        } else {
            value = row.get(path);
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value;
    }

    public static boolean compare(Object actual, String cp, Object value) {
        switch (cp) {
            case "=":
                return equal(actual, value);
            case "!=":
            case "<>":
                return !equal(actual, value);
            case ">":
                return order(actual, value) > 0;
            case ">=":
                return order(actual, value) >= 0 && order(actual, value) != Integer.MIN_VALUE;
            case "<=":
                return order(actual, value) <= 0 && order(actual, value) != Integer.MIN_VALUE;
            case "in":
                return values(value).stream().anyMatch(v -> equal(actual, v));
            case "not in":
                return values(value).stream().noneMatch(v -> equal(actual, v));
            case "like":
                return actual != null && like(String.valueOf(actual), String.valueOf(value));
            case "is null":
                return actual == null || "".equals(actual) || Long.valueOf(0L).equals(actual);
            default:
                throw new IllegalArgumentException("operator not supported: " + cp);
        }
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    static Collection<?> values(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long l : (long[]) value) {
                list.add(l);
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    private static boolean equal(Object actual, Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getLong("id");
        }
        if (actual == null && value instanceof Number) {
            actual = 0L;
        }
        if (actual == null || value == null) {
            return actual == null && (value == null || "".equals(value));
        }
        if (actual instanceof Boolean) {
            return (Boolean) actual == DynamicObject.toBoolean(value);
        }
        if (actual instanceof Date && value instanceof Date) {
            return ((Date) actual).getTime() == ((Date) value).getTime();
        }
        BigDecimal a = number(actual);
        BigDecimal v = number(value);
        if ((actual instanceof Number || value instanceof Number) && a != null && v != null) {
            return a.compareTo(v) == 0;
        }
        return String.valueOf(actual).equals(String.valueOf(value));
    }

    /** Integer.MIN_VALUE when the two can't be ordered (a null on either side) */
    private static int order(Object actual, Object value) {
        if (actual == null || value == null) {
            return Integer.MIN_VALUE;
        }
        if (actual instanceof Date && value instanceof Date) {
            return Long.compare(((Date) actual).getTime(), ((Date) value).getTime());
        }
        BigDecimal a = number(actual);
        BigDecimal v = number(value);
        if (a != null && v != null) {
            return Integer.signum(a.compareTo(v));
        }
        return Integer.signum(String.valueOf(actual).compareTo(String.valueOf(value)));
    }

    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String || value instanceof Character) {
            try {
                return new BigDecimal(value.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
