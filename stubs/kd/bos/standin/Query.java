/* Part of the platform stand-in (not a platform API): selects heads by filters, orders and pages them,
 * and flattens them into query rows (one per entry row when entry fields are selected; keys are the
 * alias or the path as written; base data reads as its id). */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class Query {

    private Query() {
    }

    /** Stored heads matching the filters, ordered and paged (limit < 0: all). */
    public static List<DynamicObject> heads(String entity, QFilter[] filters, String orderBy, int start, int limit) {
        List<DynamicObject> heads = new ArrayList<>();
        for (DynamicObject head : Store.all(entity)) {
            if (FilterEval.test(filters, head, null)) {
                heads.add(head);
            }
        }
        sort(heads, orderBy, null, null);
        return page(heads, start, limit);
    }

    public static DynamicObjectCollection rows(String entity, String fields, QFilter[] filters, String orderBy, int start, int limit) {
        DynamicObjectType type = Metadata.type(entity);
        List<String[]> columns = columns(type, fields);
        Set<String> entries = new LinkedHashSet<>();
        for (String[] column : columns) {
            String first = column[0].split("\\.")[0];
            if (type.getProperty(first) instanceof EntryProp) {
                entries.add(first);
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        List<DynamicObject> rows = new ArrayList<>();
        Map<DynamicObject, DynamicObject> heads = new IdentityHashMap<>();
        for (DynamicObject head : Store.all(entity)) {
            for (Map<String, DynamicObject> pinned : pins(head, new ArrayList<>(entries))) {
                if (!FilterEval.test(filters, head, pinned)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType);
                for (String[] column : columns) {
                    List<Object> values = FilterEval.values(head, column[0], pinned);
                    Object value = values.isEmpty() ? null : values.get(0);
                    if (value instanceof DynamicObject) {
                        value = ((DynamicObject) value).getPkValue();
                    } else if (value instanceof DynamicObjectCollection) {
                        value = null;
                    }
                    row.set(column[1], value);
                }
                heads.put(row, head);
                rows.add(row);
            }
        }
        sort(rows, orderBy, columns, heads);
        return new DynamicObjectCollection(rowType, null, page(rows, start, limit));
    }

    /** [path, key] per selected field; "*" or blank selects the head fields. */
    static List<String[]> columns(DynamicObjectType type, String fields) {
        List<String[]> columns = new ArrayList<>();
        if (fields == null || fields.trim().isEmpty() || "*".equals(fields.trim())) {
            for (DynamicProperty property : type.getProperties()) {
                if (!(property instanceof EntryProp)) {
                    columns.add(new String[]{property.getName(), property.getName()});
                }
            }
            return columns;
        }
        for (String field : fields.split(",")) {
            String text = field.trim();
            if (text.isEmpty()) {
                continue;
            }
            String[] parts = text.split("(?i)\\s+as\\s+");
            String path = parts[0].trim();
            columns.add(new String[]{FilterEval.expand(type, path), parts.length > 1 ? parts[1].trim() : path});
        }
        return columns;
    }

    private static List<Map<String, DynamicObject>> pins(DynamicObject head, List<String> entries) {
        List<Map<String, DynamicObject>> pins = new ArrayList<>();
        pins.add(new HashMap<>());
        for (String entry : entries) {
            DynamicObjectCollection entryRows = head.getDynamicObjectCollection(entry);
            if (entryRows.isEmpty()) {
                continue;
            }
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> pin : pins) {
                for (DynamicObject entryRow : entryRows) {
                    Map<String, DynamicObject> more = new HashMap<>(pin);
                    more.put(entry.toLowerCase(), entryRow);
                    next.add(more);
                }
            }
            pins = next;
        }
        return pins;
    }

    private static void sort(List<DynamicObject> objects, String orderBy, List<String[]> columns,
                             Map<DynamicObject, DynamicObject> heads) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String term : orderBy.split(",")) {
            String[] words = term.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String field = words[0];
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<DynamicObject> one = (a, b) -> Values.compare(orderValue(a, field, columns, heads), orderValue(b, field, columns, heads));
            one = desc ? one.reversed() : one;
            order = order == null ? one : order.thenComparing(one);
        }
        if (order != null) {
            objects.sort(order);
        }
    }

    private static Object orderValue(DynamicObject object, String field, List<String[]> columns,
                                      Map<DynamicObject, DynamicObject> heads) {
        if (columns != null) {
            for (String[] column : columns) {
                if (column[1].equalsIgnoreCase(field) || column[0].equalsIgnoreCase(field)) {
                    return object.get(column[1]);
                }
            }
            List<Object> values = FilterEval.values(heads.get(object), field, null);
            return values.isEmpty() ? null : values.get(0);
        }
        List<Object> values = FilterEval.values(object, field, null);
        return values.isEmpty() ? null : values.get(0);
    }

    private static <T> List<T> page(List<T> all, int start, int limit) {
        if (start >= all.size()) {
            return Collections.emptyList();
        }
        int from = Math.max(start, 0);
        int to = limit < 0 ? all.size() : Math.min(all.size(), from + limit);
        return new ArrayList<>(all.subList(from, to));
    }
}
