/*
 * Numeric helpers that route every input through transDecimal, so null or blank values act as zero
 * in the sign tests, abs, multiply and compare.
 */
package kd.imc.bdm.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 金额比较与换算，空值按 0 处理
 */
public class BigDecimalUtil {

    public static BigDecimal transDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // Surrounding spaces are trimmed first. Non-blank text that is not a number, such as
        // "abc", throws NumberFormatException.
        return StringUtils.isBlank(value) ? BigDecimal.ZERO : new BigDecimal(value.toString().trim());
    }

    public static boolean isNumber(String value) {
        if (StringUtils.isBlank(value)) {
            return false;
        }
        try {
            // Full BigDecimal syntax is accepted, so "1e3" and "-0.5" count as numbers.
            new BigDecimal(value.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean compareZero(BigDecimal value) {
        // signum ignores scale, so 0.00 counts as zero here, where equals with ZERO would not.
        return transDecimal(value).signum() == 0;
    }

    public static boolean greaterZero(BigDecimal value) {
        return transDecimal(value).signum() > 0;
    }

    public static boolean lessZero(BigDecimal value) {
        return transDecimal(value).signum() < 0;
    }

    public static BigDecimal abs(BigDecimal value) {
        return transDecimal(value).abs();
    }

    public static BigDecimal multiply(BigDecimal a, BigDecimal b) {
        return transDecimal(a).multiply(transDecimal(b));
    }

    /** a 与 b 相差超过 diff 时为 true */
    public static boolean compare(BigDecimal a, BigDecimal b, BigDecimal diff) {
        // Example: a 10.00, b 9.98 and diff 0.01 give a gap of 0.02, so the result is true. A gap
        // exactly equal to diff gives false.
        return transDecimal(a).subtract(transDecimal(b)).abs().compareTo(diff) > 0;
    }
}
