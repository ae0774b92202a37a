/* Stand-in for the platform's data entity wrapper handed to validators and conversion plug-ins; values
 * kept beside the data entity (a conversion's "ConvertSource") read before its fields. */
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

    private final DynamicObject dataEntity;
    private final int dataEntityIndex;
    private final int rowIndex;
    private final Map<String, Object> values = new HashMap<>();

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }

    public String getBillNo() {
        return dataEntity.getString("billno");
    }

    public Object getValue(String name) {
        return values.containsKey(name) ? values.get(name) : dataEntity.get(name);
    }

    /** Stand-in only: keeps a value beside the data entity. */
    public void putValue(String name, Object value) {
        values.put(name, value);
    }

    public void setValue(String name, Object value) {
        dataEntity.set(name, value);
    }
}
