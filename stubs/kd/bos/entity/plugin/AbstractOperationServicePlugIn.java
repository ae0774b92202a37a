/* Stand-in for the platform's operation plug-in base: the events the stand-in raises in order. */
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {

    protected MainEntityType billEntityType;
    protected OperationResult operationResult;
    private OperateOption option = OperateOption.create();
    private String operationKey;

    public void initialize(MainEntityType type, String operationKey, OperateOption option, OperationResult result) {
        this.billEntityType = type;
        this.operationKey = operationKey;
        this.option = option;
        this.operationResult = result;
    }

    public OperateOption getOption() {
        return option;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
