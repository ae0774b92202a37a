/*
 * Wraps the platform save and update calls. Single objects and lists funnel into the array
 * overloads, and those skip the platform call when nothing is passed.
 */
package kd.imc.bdm.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 直接保存（不走操作插件），保留已有主键
 */
public class ImcSaveServiceHelper {

    public static void save(DynamicObject dataEntity) {
        save(new DynamicObject[]{dataEntity});
    }

    public static void save(List<DynamicObject> dataEntities) {
        save(dataEntities.toArray(new DynamicObject[0]));
    }

    public static void save(DynamicObject[] dataEntities) {
        // An empty array returns without calling the platform. A null array or list throws
        // NullPointerException here or in toArray.
        if (dataEntities.length > 0) {
            SaveServiceHelper.save(dataEntities);
        }
    }

    public static void update(DynamicObject dataEntity) {
        update(new DynamicObject[]{dataEntity});
    }

    public static void update(DynamicObject[] dataEntities) {
        if (dataEntities.length > 0) {
            SaveServiceHelper.update(dataEntities);
        }
    }
}
