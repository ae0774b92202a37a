/*
 * Gives the buyer-type code for a person buyer, the string 2, through getTypeCode.
 */
package kd.imc.bdm.common.constant;

/**
 * 开票抬头的购方类型（buyertype）
 */
public enum InvoiceBuyerTypeEnum {

    person("2");

    private final String typeCode;

    InvoiceBuyerTypeEnum(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getTypeCode() {
        return typeCode;
    }
}
