/*
 * Normalizes imported tax rates to stored decimal text and checks them against a fixed set of
 * rates.
 */
package kd.imc.bdm.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 导入数据的转换
 */
public class ExcelHelper {

    private static final Set<String> TAX_RATES = new HashSet<>(Arrays.asList(
            "0", "0.01", "0.015", "0.03", "0.05", "0.06", "0.09", "0.1", "0.11", "0.13", "0.16", "0.17"));

    /** 增值税税率之一，如 13% 或 0.13 */
    public static boolean isNormalTaxRate(String taxRate) {
        try {
            // Input such as abc or null makes getDBTaxRate throw, and the catch turns that into
            // false.
            return TAX_RATES.contains(getDBTaxRate(taxRate));
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** 税率的存库形式（小数，13% 为 0.13）；已是存库形式的值不变 */
    public static String getDBTaxRate(String taxRate) {
        String text = taxRate.trim();
        BigDecimal rate = text.endsWith("%") ? new BigDecimal(text.substring(0, text.length() - 1)).movePointLeft(2)
                : new BigDecimal(text);
        // stripTrailingZeros with toPlainString gives the set's spelling: 13% becomes 0.13, 10%
        // becomes 0.1 and 0.00 becomes 0.
        return rate.stripTrailingZeros().toPlainString();
    }
}
