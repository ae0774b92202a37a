/* Stand-in for the platform's write-back event before the source bills are saved. */
package kd.bos.entity.botp.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class BeforeSaveSourceBillEventArgs {

    private final MainEntityType srcSubMainType;
    private final DynamicObject[] srcDataEntities;

    public BeforeSaveSourceBillEventArgs(MainEntityType srcSubMainType, DynamicObject[] srcDataEntities) {
        this.srcSubMainType = srcSubMainType;
        this.srcDataEntities = srcDataEntities;
    }

    public MainEntityType getSrcSubMainType() {
        return srcSubMainType;
    }

    public DynamicObject[] getSrcDataEntities() {
        return srcDataEntities;
    }
}
