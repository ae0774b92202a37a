/*
 * Produces random strings over 0-9 and A-Z from one shared SecureRandom.
 */
package kd.imc.bdm.common.util;

import java.security.SecureRandom;

/**
 * 随机串（数字与大写字母）
 */
public class RandomString {

    private static final String CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String getRandom(int length) {
        StringBuilder text = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // nextInt(36) picks an index from 0 to 35, giving one uniform character per position;
            // length 0 gives an empty string.
            text.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return text.toString();
    }
}
