/*
 * Business exception that carries an optional error code next to its message.
 */
package kd.imc.bdm.common.message.exception;

import kd.bos.exception.KDBizException;

/**
 * 带错误码的业务异常
 */
public class MsgException extends KDBizException {

    private static final long serialVersionUID = 1L;
    private final String errorCode;

    public MsgException(String errorMsg) {
        // The one-argument form leaves the error code null, so callers of getErrorCode must handle
        // null.
        this(null, errorMsg);
    }

    public MsgException(String errorCode, String errorMsg) {
        super(errorMsg);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        // Returns the message passed to the constructor, read through getMessage.
        return getMessage();
    }
}
