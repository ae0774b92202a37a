/* Stand-in for the platform's query service: flat rows from the in-memory store. */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;
import kd.bos.standin.Store;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return Query.rows(entityName, selectFields, filters, null, 0, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return Query.rows(entityName, selectFields, filters, orderBys, 0, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return Query.rows(entityName, selectFields, filters, orderBys, 0, top);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Query.rows(entityName, selectFields, filters, null, 0, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, Object pk) {
        return Store.find(entityName, pk) != null;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Query.heads(entityName, filters, null, 0, 1).isEmpty();
    }
}
