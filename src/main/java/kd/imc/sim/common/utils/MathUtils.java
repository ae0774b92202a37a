/*
 * Provides two zero tests for BigDecimal that differ only in how they treat null.
 */
package kd.imc.sim.common.utils;

import java.math.BigDecimal;

/**
 * 数值判断
 */
public class MathUtils {

    /** 非空且等于 0 */
    public static boolean isZero(BigDecimal value) {
        // signum ignores scale, so 0.00 counts as zero here, unlike BigDecimal.equals.
        return value != null && value.signum() == 0;
    }

    public static boolean isNullOrZero(BigDecimal value) {
        return value == null || value.signum() == 0;
    }
}
