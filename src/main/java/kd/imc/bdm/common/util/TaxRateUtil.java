/*
 * A single static method that strips a percent sign, scales whole-number rates down by 100 and
 * prints the result without an exponent.
 */
package kd.imc.bdm.common.util;

import java.math.BigDecimal;

/**
 * 税率文本统一为小数形式：6%、6 与 0.06 都得到 "0.06"
 */
public class TaxRateUtil {

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    public static String convertTaxRate(String taxRate) {
        String text = taxRate.trim();
        BigDecimal rate = BigDecimalUtil.transDecimal(text.replace("%", ""));
        // Divides by 100 at most once, when a percent sign was present or the value exceeds 1. So
        // "6%" and "6" become 0.06, "1" stays 1 and "0.5%" becomes 0.005; a null input fails at
        // trim.
        if (text.endsWith("%") || rate.compareTo(BigDecimal.ONE) > 0) {
            rate = rate.divide(HUNDRED);
        }
        return rate.stripTrailingZeros().toPlainString();
    }
}
