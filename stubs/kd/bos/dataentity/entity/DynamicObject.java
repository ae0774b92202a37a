/* Stand-in for the platform's data object: map-backed, typed by its DynamicObjectType. Unset texts read "",
 * decimals, ints and longs 0 and booleans false (a text set to null reads null); a base-data field set to an id reads back as the
 * referenced object; entries exist empty; undeclared fields are stored untyped. copy() and names()
 * serve the stand-in itself. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.standin.Store;
import kd.bos.standin.Values;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, String> names = new LinkedHashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType("dynamic") : type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    void setParent(Object parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        Object pk = get("id");
        return pk == null ? 0L : pk;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || values.containsKey(key(name));
    }

    public Object get(String name) {
        String k = key(name);
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            if (values.containsKey(k)) {
                return values.get(k);
            }
            int dot = name.indexOf('.');
            if (dot > 0) {
                Object head = get(name.substring(0, dot));
                if (head instanceof DynamicObject) {
                    return ((DynamicObject) head).get(name.substring(dot + 1));
                }
                return null;
            }
            if (k.endsWith("_id")) {
                DynamicProperty ref = type.getProperty(name.substring(0, name.length() - 3));
                if (ref != null && ref.getRefEntity() != null) {
                    Object refValue = get(ref.getName());
                    return refValue == null ? 0L : ((DynamicObject) refValue).getPkValue();
                }
            }
            return null;
        }
        if (property instanceof EntryProp) {
            return getDynamicObjectCollection(name);
        }
        Object value = values.get(k);
        if (value == null) {
            return values.containsKey(k) && "text".equals(property.getKind()) ? null : Values.defaultOf(property.getKind());
        }
        return value;
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        String k = key(name);
        // An undeclared name is stored untyped here, while the platform's data object throws when
        // asked to set a property its type does not declare.
        if (property == null) {
            names.put(k, name);
            values.put(k, value);
            return;
        }
        names.put(k, property.getName());
        if (property instanceof EntryProp) {
            DynamicObjectCollection rows = getDynamicObjectCollection(name);
            if (rows != value) {
                rows.clear();
                if (value != null) {
                    rows.addAll((DynamicObjectCollection) value);
                }
            }
        } else if (property.getRefEntity() != null) {
            values.put(k, Store.reference(property.getRefEntity(), value));
        } else {
            values.put(k, Values.convert(property.getKind(), value));
        }
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null || value instanceof String) {
            return (String) value;
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value instanceof Date ? Values.format((Date) value) : value.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? null : Values.toDecimal(value);
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public int getInt(String name) {
        Object value = get(name);
        return value == null ? 0 : Values.toDecimal(Values.comparable(value)).intValue();
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value != null && Values.toBoolean(value);
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        throw new ClassCastException(name + " is not a data object: " + value);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        String k = key(name);
        Object value = values.get(k);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicProperty property = type.getProperty(name);
        DynamicObjectType itemType = property instanceof EntryProp
                ? ((EntryProp) property).getDynamicCollectionItemPropertyType() : new DynamicObjectType(name);
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType, this);
        names.put(k, property == null ? name : property.getName());
        values.put(k, rows);
        return rows;
    }

    /** Stand-in only: the names of the declared and the stored fields. */
    public List<String> names() {
        List<String> all = new ArrayList<>();
        for (DynamicProperty property : type.getProperties()) {
            all.add(property.getName());
        }
        for (String stored : names.values()) {
            if (type.getProperty(stored) == null) {
                all.add(stored);
            }
        }
        return all;
    }

    /** Stand-in only: a deep copy (entries copied, base data shared). */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection source = (DynamicObjectCollection) value;
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(names.get(entry.getKey()));
                for (DynamicObject row : source) {
                    rows.add(row.copy());
                }
            } else {
                copy.values.put(entry.getKey(), value);
                copy.names.put(entry.getKey(), names.get(entry.getKey()));
            }
        }
        return copy;
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(type.getName()).append('{');
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getDynamicObjectType().getName() + "#" + ((DynamicObject) value).getPkValue();
            }
            text.append(names.get(entry.getKey())).append('=').append(value).append(", ");
        }
        return text.append('}').toString();
    }
}
