/* Stand-in for the platform's push result: the target bills the conversion made, not yet saved. */
package kd.bos.entity.botp.runtime;

import kd.bos.dataentity.entity.DynamicObject;

public class ConvertOperationResult {

    private final DynamicObject[] targetDataObjects;

    public ConvertOperationResult(DynamicObject[] targetDataObjects) {
        this.targetDataObjects = targetDataObjects;
    }

    public boolean isSuccess() {
        return targetDataObjects.length > 0;
    }

    public DynamicObject[] getTargetDataObjects() {
        return targetDataObjects;
    }
}
