/* Stand-in for the platform's operation validator: it checks dataEntities and adds error messages. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String operateKey;
    private String entityKey;
    private OperateOption option = OperateOption.create();
    private final ValidateResult validateResult = new ValidateResult();
    private final List<ExtendedDataEntity> failed = new ArrayList<>();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    /** The entities an error was added for. */
    public List<ExtendedDataEntity> getFailed() {
        return failed;
    }

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        validateResult.addErrorInfo(new ValidationErrorInfo("", dataEntity.getBillPkId(), dataEntity.getDataEntityIndex(),
                dataEntity.getRowIndex(), "", "", message, ErrorLevel.Error));
        failed.add(dataEntity);
    }

}
