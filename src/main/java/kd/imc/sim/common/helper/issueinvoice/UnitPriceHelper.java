/*
 * Decides how many decimals a price or quantity may keep, so that integer and fraction digits
 * together stay within 16 and the fraction within 8 places. It also rounds quantities and
 * delegates quantity division to PriceHelper.
 */
package kd.imc.sim.common.helper.issueinvoice;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.imc.sim.common.utils.MathUtils;

/**
 * 单价与数量的精度：整数与小数合计最多 16 位，小数最多 8 位；金额 2 位小数
 */
public class UnitPriceHelper {

    public static final int MONEY_ACCURACY = 2;
    private static final int MAX_LENGTH = 16;
    private static final int MAX_POINT_LENGTH = 8;

    /** dividend / divisor 最多能保留的小数位数（除数为 0 时按被除数算） */
    public static int getMaxPointLength(BigDecimal dividend, BigDecimal divisor) {
        // The quotient is cut to an integer with DOWN, because only its digit count matters. A
        // null or zero divisor measures the dividend instead.
        BigDecimal quotient = MathUtils.isNullOrZero(divisor) ? dividend : dividend.divide(divisor, 0, RoundingMode.DOWN);
        // For example, an integer part of 12 digits leaves min(8, 4) = 4 decimals, and one of 17
        // or more digits gives 0 rather than a negative scale.
        return Math.max(0, Math.min(MAX_POINT_LENGTH, MAX_LENGTH - integerLength(quotient)));
    }

    /** 数量 = 金额 / 单价，单价为 0 时为 0 */
    public static BigDecimal calcNum(BigDecimal amount, BigDecimal price) {
        // Uses the non-electronic precision path, so the result follows this class's 16/8 digit
        // limits.
        return PriceHelper.calcPriceOrNum(amount, price, false);
    }

    /**
     * 按精度取数量，整数位超长时抛出异常
     *
     * @param label 数量的名称，用于提示
     */
    public static BigDecimal getNumValue(BigDecimal num, String label) {
        // More than 16 integer digits is rejected, and label names the quantity in the message.
        if (integerLength(num) > MAX_LENGTH) {
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s超过%2$s位整数", "UnitPriceHelper_0",
                    "imc-sim-service"), label, MAX_LENGTH));
        }
        // For example, 1234567890123.456789 has 13 integer digits, so it keeps 3 decimals and
        // becomes 1234567890123.457.
        return PriceHelper.strip(num.setScale(getMaxPointLength(num, BigDecimal.ONE), RoundingMode.HALF_UP));
    }

    private static int integerLength(BigDecimal value) {
        // Counts integer digits while ignoring sign and fraction, so any value below 1, including
        // 0.5 and -0.5, counts as 1 digit.
        return value.abs().toBigInteger().toString().length();
    }
}
