/* Stand-in for the platform's typed property: a field of an entity with a kind
 * (text, decimal, integer, long, boolean, date, basedata, entry). */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final String kind;
    private final String refEntity;
    private DynamicObjectType parent;

    public DynamicProperty(String name, String kind, String refEntity) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    /** The entity a basedata field points at, or null. */
    public String getRefEntity() {
        return refEntity;
    }

    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    @Override
    public String toString() {
        return name;
    }
}
