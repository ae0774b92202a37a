/* Stand-in for the platform's operation result: success, the pks that passed, validation errors and
 * other errors. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {

    private boolean success = true;
    private String message = "";
    private final List<Object> successPkIds = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();
    private final List<IOperateInfo> errorInfos = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public void addErrorInfo(IOperateInfo info) {
        errorInfos.add(info);
        success = false;
    }

    public List<IOperateInfo> getAllErrorInfo() {
        return errorInfos;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> all = new ArrayList<>(errorInfos);
        for (ValidateResult result : validateResult.getValidateErrors()) {
            all.addAll(result.getAllErrorInfo());
        }
        return all;
    }
}
