/*
 * Measures and trims text by its GBK byte length.
 */
package kd.imc.bdm.common.util;

import java.nio.charset.Charset;

/**
 * 按 GBK 字节计算长度（汉字两个字节）
 */
public class GBKUtils {

    private static final Charset GBK = Charset.forName("GBK");

    public static int getGBKLength(String text) {
        // null counts as 0 bytes.
        return text == null ? 0 : text.getBytes(GBK).length;
    }

    /** 截取前缀，使其 GBK 长度不超过 maxLength */
    public static String cutGBKString(String text, int maxLength) {
        if (text == null || getGBKLength(text) <= maxLength) {
            return text;
        }
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            String next = text.substring(i, i + 1);
            // Characters are added one at a time until the next would exceed the limit,
            // re-encoding the whole prefix at each step. For example, "ab汉" with max 3 gives "ab",
            // since 汉 takes 2 bytes.
            if (getGBKLength(result + next) > maxLength) {
                break;
            }
            result.append(next);
        }
        return result.toString();
    }
}
