/*
 * Holds interface error codes as strings; NON_INV_CODE_NUM carries code 1103, which getCode
 * returns.
 */
package kd.imc.bdm.common.constant;

/**
 * 接口错误码
 */
public enum ApiErrCodeEnum {

    /** 发票代码号码不存在或不可用 */
    NON_INV_CODE_NUM("1103");

    private final String code;

    ApiErrCodeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
