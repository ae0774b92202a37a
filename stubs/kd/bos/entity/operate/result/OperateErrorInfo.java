/* Stand-in for the platform's operation error: its text is its message. */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo implements IOperateInfo {

    private final Object pkValue;
    private final String errorCode;
    private final String title;
    private final String message;
    private final ErrorLevel level;

    public OperateErrorInfo(Object pkValue, String errorCode, String title, String message, ErrorLevel level) {
        this.pkValue = pkValue;
        this.errorCode = errorCode;
        this.title = title;
        this.message = message;
        this.level = level;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message == null ? "" : message;
    }
}
