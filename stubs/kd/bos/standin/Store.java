/* Part of the platform stand-in (not a platform API): one in-memory table per entity in place of the
 * database. Saves keep preset ids and give pk 0 (and new entry rows) a new id; loads return copies
 * whose base-data fields are read afresh. */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

/**
 * save writes new ids and entry seq values into the caller's object before it stores a copy. Reads
 * return copies, so stored rows never change in place.
 */
public final class Store {

    private static final Map<String, Map<Long, DynamicObject>> TABLES = new ConcurrentHashMap<>();
    /**
     * The first new id is 1000000000000000001.
     */
    private static final AtomicLong IDS = new AtomicLong(1000000000000000000L);

    private Store() {
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** Empties every table: a fresh database. */
    public static void clear() {
        TABLES.clear();
    }

    /** A copy of every table, for a transaction to roll back to. */
    public static synchronized Object snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Long, DynamicObject>> table : TABLES.entrySet()) {
            copy.put(table.getKey(), new LinkedHashMap<>(table.getValue()));
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        TABLES.clear();
        TABLES.putAll((Map<String, Map<Long, DynamicObject>>) snapshot);
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    public static synchronized void save(DynamicObject object) {
        if (Values.toLong(object.getPkValue()) == 0L) {
            object.set("id", newId());
        }
        assignRowIds(object);
        table(object.getDynamicObjectType().getName()).put(Values.toLong(object.getPkValue()), object.copy());
    }

    private static void assignRowIds(DynamicObject object) {
        for (DynamicProperty property : object.getDynamicObjectType().getProperties()) {
            if (property instanceof EntryProp) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(property.getName());
                int seq = 1;
                for (DynamicObject row : rows) {
                    if (Values.toLong(row.getPkValue()) == 0L) {
                        row.set("id", newId());
                    }
                    // Entry rows get seq 1, 2, 3 in collection order on every save, at each
                    // nesting level.
                    row.set("seq", seq++);
                    assignRowIds(row);
                }
            }
        }
    }

    public static synchronized boolean delete(String entity, Object pk) {
        return table(entity).remove(Values.toLong(pk)) != null;
    }

    public static synchronized DynamicObject find(String entity, Object pk) {
        DynamicObject stored = table(entity).get(Values.toLong(pk));
        return stored == null ? null : fresh(stored);
    }

    public static synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            rows.add(fresh(stored));
        }
        return rows;
    }

    /** The value a base-data field holds when set to an object or an id. */
    public static DynamicObject reference(String entity, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        long id = Values.toLong(value);
        if (id == 0L) {
            return null;
        }
        DynamicObject stored;
        synchronized (Store.class) {
            stored = table(entity).get(id);
        }
        if (stored != null) {
            return stored.copy();
        }
        // An id that has no saved row gives an object holding only that id, not null.
        DynamicObject stub = new DynamicObject(Metadata.type(entity));
        stub.set("id", id);
        return stub;
    }

    private static DynamicObject fresh(DynamicObject stored) {
        DynamicObject copy = stored.copy();
        refresh(copy);
        return copy;
    }

    private static void refresh(DynamicObject object) {
        for (DynamicProperty property : object.getDynamicObjectType().getProperties()) {
            if (property instanceof EntryProp) {
                for (DynamicObject row : object.getDynamicObjectCollection(property.getName())) {
                    refresh(row);
                }
            } else if (property.getRefEntity() != null) {
                Object value = object.get(property.getName());
                if (value instanceof DynamicObject) {
                    DynamicObject current = table(property.getRefEntity()).get(Values.toLong(((DynamicObject) value).getPkValue()));
                    // A referenced row that is no longer stored leaves the old value in place.
                    if (current != null) {
                        object.set(property.getName(), current.copy());
                    }
                }
            }
        }
    }
}
