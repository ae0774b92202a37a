/*
 * Holds precompiled format checks for invoice data, here a mobile number test.
 */
package kd.imc.bdm.common.helper;

import java.util.regex.Pattern;

/**
 * 发票信息格式校验
 */
public class InvoiceValidHelper {

    /**
     * The second digit must be 3 to 9 and nine more digits follow, so "12" followed by nine digits
     * fails.
     */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    /** 手机号：1 开头 11 位数字 */
    public static boolean isMobile(String value) {
        return value != null && MOBILE.matcher(value).matches();
    }
}
