/*
 * Maps two bill status constants to their one-letter stored codes, C and E, which getCode returns.
 */
package kd.imc.bdm.common.constant;

/**
 * 单据状态
 */
public enum BillStatusEnum {

    AUDIT_SUCCESS("C"),
    NO_APPROVAL_REQUIRED("E");

    private final String code;

    BillStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
