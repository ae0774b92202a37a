/*
 * Checks text against fixed formats: email, invoice code and number, all-electronic invoice
 * number, red-info code and taxpayer id. Every check goes through the shared matches helper, so
 * each one returns false for null.
 */
package kd.imc.bdm.common.util;

import java.util.regex.Pattern;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 格式校验
 */
public class RegexUtil {

    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    private static final Pattern INVOICE_CODE = Pattern.compile("^(\\d{10}|\\d{12})$");
    private static final Pattern INVOICE_NO = Pattern.compile("^\\d{8}$");
    private static final Pattern ALL_E_INVOICE_NO = Pattern.compile("^\\d{20}$");
    private static final Pattern RED_INFO_CODE = Pattern.compile("^\\d{16}$");
    /**
     * Only uppercase letters are accepted, and lengths of 16 or 19 are rejected.
     */
    private static final Pattern NSRSBH = Pattern.compile("^([0-9A-Z]{15}|[0-9A-Z]{17}|[0-9A-Z]{18}|[0-9A-Z]{20})$");

    /**
     * matches() requires the whole value to fit the pattern, so twelve digits followed by an x is
     * not an invoice code.
     */
    private static boolean matches(Pattern pattern, String value) {
        return value != null && pattern.matcher(value).matches();
    }

    public static boolean isEmail(String value) {
        return matches(EMAIL, value);
    }

    /** 发票代码：10 或 12 位数字 */
    public static boolean isInvoiceCode(String value) {
        return matches(INVOICE_CODE, value);
    }

    /** 发票号码：8 位数字 */
    public static boolean isInvoiceNo(String value) {
        return matches(INVOICE_NO, value);
    }

    /** 数电发票号码：20 位数字 */
    public static boolean isAllEInvoiceNo(String value) {
        return matches(ALL_E_INVOICE_NO, value);
    }

    /** 红字信息表编号：16 位数字 */
    public static boolean isRedInfoCode(String value) {
        return matches(RED_INFO_CODE, value);
    }

    /** 纳税人识别号：15、17、18 或 20 位数字或大写字母 */
    public static boolean isNsrsbh(String value) {
        return matches(NSRSBH, value);
    }

    /**
     * @param allowBlank 空值视为合法
     */
    public static boolean isNsrsbh(String value, boolean allowBlank) {
        // A blank value short-circuits to allowBlank and a non-blank one gets the strict check. An
        // empty value with allowBlank true is valid, while "abc" is not.
        return StringUtils.isBlank(value) ? allowBlank : isNsrsbh(value);
    }
}
