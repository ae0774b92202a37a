package kd.imc.bdm.common.constant;

/**
 * 发票状态：0 正常，5 部分红冲（3 全额红冲、6 作废不在其中）
 */
public class InvoiceStatus {

    /**
     * Codes are text; a status is normal only when it equals one of these two.
     */
    public static final String[] NormalStatusArray = {"0", "5"};
}
