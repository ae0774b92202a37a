/* Stand-in for the platform's operation service: runs an entity's operation with its plug-ins. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Metadata;
import kd.bos.standin.Operations;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        return Operations.execute(operationKey, entityNumber, dataEntities, option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks,
                                                 OperateOption option) {
        DynamicObject[] dataEntities = BusinessDataServiceHelper.load(pks, Metadata.type(entityNumber));
        return Operations.execute(operationKey, entityNumber, dataEntities, option);
    }
}
