/* Stand-in for the platform's direct delete service, on the in-memory store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;
import kd.bos.standin.Store;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject head : Query.heads(entityName, filters, null, 0, -1)) {
            count += Store.delete(entityName, head.getPkValue()) ? 1 : 0;
        }
        return count;
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        for (Object pk : pks) {
            Store.delete(type.getName(), pk);
        }
    }
}
