/* Stand-in for the platform's entry collection: a list of rows of one type. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;
    private DynamicObjectType type;
    private transient Object parent;

    public DynamicObjectCollection() {
        this(null, null);
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type == null ? new DynamicObjectType("collection") : type;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent, List<DynamicObject> rows) {
        this(type, parent);
        addAll(rows);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public int getRowCount() {
        return size();
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        adopt(row);
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        adopt(row);
        super.add(index, row);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        rows.forEach(this::adopt);
        return super.addAll(rows);
    }

    private void adopt(DynamicObject row) {
        if (row != null && parent != null) {
            row.setParent(parent);
        }
    }
}
