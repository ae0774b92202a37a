/* Stand-in for the platform's data set row. */
package kd.bos.algo;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {

    private final DynamicObject row;

    Row(DynamicObject row) {
        this.row = row;
    }

    public Object get(String field) {
        return row.get(field);
    }

    public String getString(String field) {
        return row.getString(field);
    }

    public Long getLong(String field) {
        return row.getLong(field);
    }

    public BigDecimal getBigDecimal(String field) {
        return row.getBigDecimal(field);
    }
}
