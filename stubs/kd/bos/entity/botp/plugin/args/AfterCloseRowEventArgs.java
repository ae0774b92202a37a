/* Stand-in for the platform's write-back event after a source row took its amounts: the row and the
 * entity (entry) it belongs to. */
package kd.bos.entity.botp.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class AfterCloseRowEventArgs {

    private final DynamicObjectType srcEntity;
    private final DynamicObject srcActiveRow;

    public AfterCloseRowEventArgs(DynamicObjectType srcEntity, DynamicObject srcActiveRow) {
        this.srcEntity = srcEntity;
        this.srcActiveRow = srcActiveRow;
    }

    public DynamicObjectType getSrcEntity() {
        return srcEntity;
    }

    public DynamicObject getSrcActiveRow() {
        return srcActiveRow;
    }
}
