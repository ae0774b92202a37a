package kd.imc.sim.formplugin.bill.splitMerge.helper;

import java.math.BigDecimal;

/**
 * 原始单合并
 */
public class BillMergeHelper {

    /** 税控设备单行税额允许的最大尾差 */
    private static final BigDecimal TAX_CONTROL_DIFF = new BigDecimal("0.06");

    public BigDecimal getItemsMaxTaxDiff(String jqbh) {
        return TAX_CONTROL_DIFF;
    }
}
