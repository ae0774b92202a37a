/* Stand-in for the platform's resource manager: the given text, with its arguments formatted in. */
package kd.bos.dataentity.resource;

import java.util.Locale;

public class ResManager {

    /**
     * Key and resource are ignored. The platform looks the text up by key.
     */
    public static String loadKDString(String text, String key, String resource, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public static Locale getLanguage() {
        return Locale.SIMPLIFIED_CHINESE;
    }
}
