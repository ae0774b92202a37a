/* Stand-in for the platform's entry grid data: the rows shown and their count ("rowcount"). */
package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class EntryData {

    private final DynamicObjectCollection rows;

    public EntryData(DynamicObjectCollection rows) {
        this.rows = rows;
    }

    public Map<String, Object> getData() {
        Map<String, Object> data = new HashMap<>();
        data.put("rowcount", rows.size());
        return data;
    }

    public DynamicObject[] getDataEntitys() {
        return rows.toArray(new DynamicObject[0]);
    }
}
