/* Stand-in for the platform's data set: the flat rows of a query. */
package kd.bos.algo;

import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final DynamicObjectCollection rows;
    private int next;

    public DataSet(DynamicObjectCollection rows) {
        this.rows = rows;
    }

    public DynamicObjectCollection rows() {
        return rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return new Row(rows.get(next++));
    }

    @Override
    public void close() {
        next = rows.size();
    }
}
