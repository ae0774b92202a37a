/* Stand-in for the platform's ORM utilities. */
package kd.bos.orm.impl;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ORMUtil {

    public static DynamicObjectCollection toDynamicObjectCollection(DataSet dataSet, String entityName) {
        return dataSet.rows();
    }
}
