/*
 * Validates vehicle invoice fields. Each check returns a localized error text, or "" when the
 * value passes, so callers can chain checks and stop at the first non-blank result. The combined
 * checks run the null test first and apply the length or number test only to a present value.
 */
package kd.imc.sim.common.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.GBKUtils;

/**
 * 机动车发票字段校验：返回错误信息，通过时为空串；长度按 GBK 字节（Length）或字符（CharLength）
 */
public class VehicleInvoiceValidUtil {

    public static String checkNullMessage(String value, String label) {
        // Blank covers null, empty and whitespace-only values, so "  " fails as missing.
        return StringUtils.isBlank(value) ? String.format(ResManager.loadKDString("%s不能为空", "VehicleInvoiceValidUtil_0", "imc-sim-service"), label) : "";
    }

    public static String checkNullAndLengthMessage(String value, int maxLength, String label) {
        String message = checkNullMessage(value, label);
        // A missing value reports only the missing message, never a length message as well.
        return StringUtils.isNotBlank(message) ? message : checkLengthMessage(value, maxLength, label);
    }

    public static String checkNullAndCharLengthMsg(String value, int maxLength, String label) {
        String message = checkNullMessage(value, label);
        return StringUtils.isNotBlank(message) ? message : checkCharLengthMsg(value, maxLength, label);
    }

    public static String checkIsNumberMessage(String value, String label) {
        String message = checkNullMessage(value, label);
        // The number test runs only on a present value, so a blank value gets the null message
        // alone.
        if (StringUtils.isBlank(message) && !BigDecimalUtil.isNumber(value)) {
            message = String.format(ResManager.loadKDString("%s必须为数字", "VehicleInvoiceValidUtil_1", "imc-sim-service"), label);
        }
        return message;
    }

    /** 可为空 */
    public static String checkLengthMessage(String value, int maxLength, String label) {
        // Counted with GBKUtils.getGBKLength rather than String.length, unlike checkCharLengthMsg
        // below.
        return GBKUtils.getGBKLength(value) > maxLength ? tooLong(label, maxLength) : "";
    }

    /** 可为空 */
    public static String checkCharLengthMsg(String value, int maxLength, String label) {
        // Counts the String's UTF-16 chars; a null value passes.
        return value != null && value.length() > maxLength ? tooLong(label, maxLength) : "";
    }

    private static String tooLong(String label, int maxLength) {
        // Positional format arguments put the label first and the limit second, whatever word
        // order the localized text uses.
        return String.format(ResManager.loadKDString("%1$s长度不能超过%2$s", "VehicleInvoiceValidUtil_2", "imc-sim-service"), label, maxLength);
    }
}
