/*
 * Resolves a counterpart type from its base-data entity identifier.
 */
package kd.imc.bdm.common.enums;

/**
 * 往来户类型，编码为往来户的基础资料标识
 */
public enum AsstactTypeEnum {

    CUSTOMERS("bd_customer"),
    SUPPLIER("bd_supplier");

    private final String code;

    AsstactTypeEnum(String code) {
        this.code = code;
    }

    /** 未知编码为 null */
    public static AsstactTypeEnum getByCode(String code) {
        for (AsstactTypeEnum type : values()) {
            // Comparing from the constant's side means a null code returns null without throwing.
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
