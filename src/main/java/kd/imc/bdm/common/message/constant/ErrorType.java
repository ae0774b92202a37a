/*
 * Enumerates result types with their codes; FAIL carries code "1".
 */
package kd.imc.bdm.common.message.constant;

/**
 * 处理结果类型
 */
public enum ErrorType {

    FAIL("1");

    private final String code;

    ErrorType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
