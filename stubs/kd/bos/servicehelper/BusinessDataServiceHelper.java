/* Stand-in for the platform's data loading service, on the in-memory store. Loads return whole copies. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Metadata;
import kd.bos.standin.Query;
import kd.bos.standin.Store;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Metadata.type(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entityName, selectProperties, filters, orderBy, -1);
    }

    /**
     * The selectProperties argument is ignored in this stub, so every property is filled in,
     * whereas the platform loads only the listed properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        return Query.heads(entityName, filters, orderBy, 0, top).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
                                       int pageIndex, int pageSize) {
        return Query.heads(entityName, filters, orderBy, pageIndex * pageSize, pageSize).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type) {
        List<DynamicObject> objects = new ArrayList<>();
        for (Object pk : pkArray) {
            DynamicObject object = Store.find(type.getName(), pk);
            if (object != null) {
                objects.add(object);
            }
        }
        return objects.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.find(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return Store.find(type.getName(), pk);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> heads = Query.heads(entityName, filters, null, 0, 1);
        return heads.isEmpty() ? null : heads.get(0);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    /**
     * This stub reads the in-memory store directly with no cache behind it, and ignores
     * selectProperties, whereas the platform answers loadFromCache from its cache.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return toMap(Query.heads(entityName, filters, null, 0, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters,
                                                           String orderBy) {
        return toMap(Query.heads(entityName, filters, orderBy, 0, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pkArray, String entityName) {
        List<DynamicObject> objects = new ArrayList<>();
        for (DynamicObject object : load(pkArray, Metadata.type(entityName))) {
            objects.add(object);
        }
        return toMap(objects);
    }

    private static Map<Object, DynamicObject> toMap(List<DynamicObject> objects) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject object : objects) {
            map.put(object.getPkValue(), object);
        }
        return map;
    }
}
