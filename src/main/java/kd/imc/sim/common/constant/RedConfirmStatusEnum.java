/*
 * Lists four confirmation states, each with a two-digit string code from 01 to 04 that getBillCode
 * returns.
 */
package kd.imc.sim.common.constant;

/**
 * 红字确认单确认状态
 */
public enum RedConfirmStatusEnum {

    NO_CONFIRM("01"),
    BUYER_CONFIRM("02"),
    SELLER_CONFIRM("03"),
    ALL_CONFIRM("04");

    private final String billCode;

    RedConfirmStatusEnum(String billCode) {
        this.billCode = billCode;
    }

    public String getBillCode() {
        return billCode;
    }
}
