/*
 * Computes a line's tax from an amount, an optional deduction and rate text, rounded half-up to
 * two places.
 */
package kd.imc.sim.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.imc.bdm.common.util.BigDecimalUtil;

/**
 * 税额计算
 */
public class TaxCalcUtil {

    /**
     * 税额，保留两位四舍五入
     *
     * @param amount       金额
     * @param deduction    扣除额（差额征税），空为 0
     * @param taxRate      税率，如 "0.13"
     * @param includingTax 金额是否含税：含税时 (金额-扣除额)/(1+税率)*税率，否则 (金额-扣除额)*税率
     */
    public static BigDecimal calTax(BigDecimal amount, BigDecimal deduction, String taxRate, boolean includingTax) {
        BigDecimal rate = BigDecimalUtil.transDecimal(taxRate);
        BigDecimal base = BigDecimalUtil.transDecimal(amount).subtract(BigDecimalUtil.transDecimal(deduction));
        if (includingTax) {
            // Dividing last, with scale 2, rounds only once. For example, an amount of 113 at rate
            // 0.13 gives 14.69 / 1.13 = 13.00.
            return base.multiply(rate).divide(BigDecimal.ONE.add(rate), 2, RoundingMode.HALF_UP);
        }
        // Tax-exclusive example: 100 × 0.13 = 13.00. A deduction of 20 makes the base 80 and the
        // tax 10.40.
        return base.multiply(rate).setScale(2, RoundingMode.HALF_UP);
    }
}
