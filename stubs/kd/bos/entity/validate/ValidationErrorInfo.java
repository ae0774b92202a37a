/* Stand-in for the platform's validation error of one data entity. */
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidationErrorInfo extends OperateErrorInfo {

    private final int dataEntityIndex;
    private final int rowIndex;

    public ValidationErrorInfo(String entryKey, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
                               String title, String message, ErrorLevel level) {
        super(pkValue, errorCode, title, message, level);
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
