/* Stand-in for the platform's reflection utilities. */
package kd.bos.orm.util;

import java.lang.reflect.AccessibleObject;

public class ReflectionUtils {

    public static void makeAccessible(AccessibleObject member) {
        member.setAccessible(true);
    }
}
