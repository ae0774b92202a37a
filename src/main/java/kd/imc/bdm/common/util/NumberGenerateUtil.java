/*
 * Builds numbers as a fixed prefix followed by random decimal digits.
 */
package kd.imc.bdm.common.util;

import java.util.concurrent.ThreadLocalRandom;

/**
 * 编号生成
 */
public class NumberGenerateUtil {

    /** 前缀加 length 位随机数字 */
    public static String generateByPrefixWithRandom(String prefix, int length) {
        // A null prefix makes the StringBuilder constructor throw NullPointerException. A length
        // of zero or less returns the prefix alone.
        StringBuilder number = new StringBuilder(prefix);
        for (int i = 0; i < length; i++) {
            // nextInt(10) yields 0 to 9, so each step appends exactly one digit; prefix "NO" with
            // length 3 gives something like "NO407".
            number.append(ThreadLocalRandom.current().nextInt(10));
        }
        return number.toString();
    }
}
