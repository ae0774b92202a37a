/* Part of the platform stand-in (not a platform API): evaluates QFilters and dotted field paths on data
 * objects. A path through an entry matches when one of its rows matches, unless the row is pinned (a flat
 * query row). A top-level name that only an entry declares is looked up through that entry. */
package kd.bos.standin;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

/**
 * Decides whether a data object satisfies QFilters: each filter's dotted property path is resolved
 * to every value it reaches, and the filter holds when any one of them matches its operator.
 * Nested filters are folded left to right with no precedence, so a filter a with nests "or b" then
 * "and c" gives (a or b) and c. An empty path result is tested as a single null. A property that
 * starts with a digit, as in a "1" = 1 filter, is compared as its own text and not looked up. The
 * pinned map limits an entry to one row.
 */
public final class FilterEval {

    private FilterEval() {
    }

    public static boolean test(QFilter[] filters, DynamicObject object, Map<String, DynamicObject> pinned) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !test(filter, object, pinned)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean test(QFilter filter, DynamicObject object, Map<String, DynamicObject> pinned) {
        boolean result = testOne(filter, object, pinned);
        for (QFilter.Nest nest : filter.getNests()) {
            if (nest.isAnd()) {
                result = result && test(nest.getFilter(), object, pinned);
            } else {
                result = result || test(nest.getFilter(), object, pinned);
            }
        }
        return result;
    }

    private static boolean testOne(QFilter filter, DynamicObject object, Map<String, DynamicObject> pinned) {
        String property = filter.getProperty().trim();
        List<Object> candidates;
        if (!property.isEmpty() && Character.isDigit(property.charAt(0))) {
            candidates = Collections.singletonList(property);
        } else {
            candidates = values(object, property, pinned);
        }
        if (candidates.isEmpty()) {
            candidates = Collections.singletonList(null);
        }
        for (Object candidate : candidates) {
            if (matches(candidate, filter.getCP(), filter.getValue())) {
                return true;
            }
        }
        return false;
    }

    /** The values a dotted path reaches: several when it runs through entry rows. */
    public static List<Object> values(DynamicObject object, String path, Map<String, DynamicObject> pinned) {
        List<Object> out = new ArrayList<>();
        collect(object, expand(object.getDynamicObjectType(), path), pinned, out);
        return out;
    }

    /** Prefixes a name that only an entry declares with that entry's path. */
    public static String expand(DynamicObjectType type, String path) {
        String first = path.split("\\.")[0];
        if (type.getProperty(first) != null || "id".equalsIgnoreCase(first)) {
            return path;
        }
        String found = findInEntries(type, first);
        return found == null ? path : found + path.substring(first.length());
    }

    private static String findInEntries(DynamicObjectType type, String name) {
        for (DynamicProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                DynamicObjectType itemType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
                if (itemType.getProperty(name) != null) {
                    return property.getName() + "." + name;
                }
                String deeper = findInEntries(itemType, name);
                if (deeper != null) {
                    return property.getName() + "." + deeper;
                }
            }
        }
        return null;
    }

    private static void collect(Object current, String path, Map<String, DynamicObject> pinned, List<Object> out) {
        if (current == null) {
            out.add(null);
            return;
        }
        if (!(current instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject object = (DynamicObject) current;
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        String rest = dot < 0 ? null : path.substring(dot + 1);
        if (rest != null && object.getDynamicObjectType().getProperty(head) == null && object.containsProperty(path)) {
            out.add(object.get(path));
            return;
        }
        Object value = object.get(head);
        if (value instanceof DynamicObjectCollection) {
            if (rest == null) {
                out.add(value);
                return;
            }
            DynamicObject pin = pinned == null ? null : pinned.get(head.toLowerCase());
            Collection<DynamicObject> rows = pin != null ? Collections.singletonList(pin) : (DynamicObjectCollection) value;
            for (DynamicObject row : rows) {
                collect(row, rest, pinned, out);
            }
            return;
        }
        if (rest == null) {
            out.add(value);
        } else {
            collect(value, rest, pinned, out);
        }
    }

    static boolean matches(Object actual, String cp, Object expected) {
        switch (cp) {
            case "=":
                return expected == null ? isNull(actual) : !isNull(actual) && Values.same(actual, expected);
            case "!=":
            case "<>":
                return expected == null ? !isNull(actual) : isNull(actual) || !Values.same(actual, expected);
            case ">":
                return !isNull(actual) && Values.compare(actual, expected) > 0;
            case ">=":
                return !isNull(actual) && Values.compare(actual, expected) >= 0;
            case "<":
                return !isNull(actual) && Values.compare(actual, expected) < 0;
            case "<=":
                return !isNull(actual) && Values.compare(actual, expected) <= 0;
            case "in":
                return in(actual, expected);
            case "not in":
                return !in(actual, expected);
            case "like":
                return actual != null && like(actual.toString(), String.valueOf(expected));
            case "not like":
                return actual == null || !like(actual.toString(), String.valueOf(expected));
            case "is null":
                return isNull(actual);
            case "is not null":
                return !isNull(actual);
            default:
                throw new IllegalArgumentException("operator not supported by the stand-in: " + cp);
        }
    }

    private static boolean isNull(Object value) {
        return value == null;
    }

    private static boolean in(Object actual, Object expected) {
        if (actual == null) {
            return false;
        }
        for (Object item : items(expected)) {
            if (item != null && Values.same(actual, item)) {
                return true;
            }
        }
        return false;
    }

    public static List<Object> items(Object expected) {
        List<Object> items = new ArrayList<>();
        if (expected instanceof Collection) {
            items.addAll((Collection<?>) expected);
        } else if (expected != null && expected.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(expected); i++) {
                items.add(Array.get(expected, i));
            }
        } else if (expected != null) {
            items.add(expected);
        }
        return items;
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
}
