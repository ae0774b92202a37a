/* Stand-in for the platform's direct save service (no operation plug-ins), on the in-memory store. */
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.standin.Store;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            Store.save(dataEntity);
        }
        return dataEntities;
    }

    public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
        for (Object dataEntity : dataEntities) {
            Store.save((DynamicObject) dataEntity);
        }
        return dataEntities;
    }

    public static Object[] save(List<DynamicObject> dataEntities) {
        return save(dataEntities.toArray(new DynamicObject[0]));
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        Store.save(dataEntity);
    }
}
