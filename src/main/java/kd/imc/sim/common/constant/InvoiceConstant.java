package kd.imc.sim.common.constant;

import java.math.BigDecimal;

/**
 * 发票常量：允许误差
 */
public class InvoiceConstant {

    /** 一分钱误差 */
    public static final BigDecimal DIFF_01 = new BigDecimal("0.01");

    /** 税额允许误差（税控设备） */
    public static final BigDecimal DIFFF_06 = new BigDecimal("0.06");
}
