/*
 * Null, empty and whitespace-only strings all count as empty, because the value is trimmed before
 * the check.
 */
package kd.imc.bdm.file.util;

/**
 * 字符串判空
 */
public class Handle {

    public static boolean isNotEmpty(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
