/*
 * Wraps two RedReasonEnum constants and exposes two codes for each. getBillCode returns the
 * wrapped type code. getCode converts that type code into its element type code through
 * RedReasonEnum, and getCodeByBillCode does the same for any given type code.
 */
package kd.imc.sim.common.constant;

import kd.imc.bdm.common.constant.table.RedReasonEnum;

/**
 * 红字确认单冲红原因：code 为确认单编码，billCode 为单据编码（取自 RedReasonEnum）
 */
public enum RedConfirmBillRedReasonEnum {

    INVOICE_ERR(RedReasonEnum.INVOICE_ERR),
    SALES_DISCOUNTS(RedReasonEnum.SALES_DISCOUNTS);

    private final RedReasonEnum reason;

    RedConfirmBillRedReasonEnum(RedReasonEnum reason) {
        this.reason = reason;
    }

    public String getCode() {
        return RedReasonEnum.getEleTypeCodeByTypeCode(reason.getTypeCode());
    }

    public String getBillCode() {
        return reason.getTypeCode();
    }

    public static String getCodeByBillCode(String billCode) {
        return RedReasonEnum.getEleTypeCodeByTypeCode(billCode);
    }
}
