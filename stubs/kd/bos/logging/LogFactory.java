/* Stand-in for the platform's log factory: warnings and errors go to standard error; info and debug
 * only when the system property standin.log is set. */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return getLog(type.getSimpleName());
    }

    public static Log getLog(String name) {
        return new Log() {
            private final boolean verbose = System.getProperty("standin.log") != null;

            private void print(String level, String message, Throwable t) {
                System.err.println(level + " " + name + ": " + message);
                if (t != null && verbose) {
                    t.printStackTrace();
                }
            }

            @Override
            public void info(String message) {
                if (verbose) {
                    print("INFO", message, null);
                }
            }

            @Override
            public void info(String format, Object... args) {
                if (verbose) {
                    print("INFO", format + " " + java.util.Arrays.toString(args), null);
                }
            }

            @Override
            public void warn(String message) {
                print("WARN", message, null);
            }

            @Override
            public void warn(String message, Throwable t) {
                print("WARN", message, t);
            }

            @Override
            public void error(String message) {
                print("ERROR", message, null);
            }

            @Override
            public void error(String message, Throwable t) {
                print("ERROR", message, t);
            }

            @Override
            public void error(String format, Object... args) {
                print("ERROR", format + " " + java.util.Arrays.toString(args), null);
            }

            @Override
            public void error(Throwable t) {
                print("ERROR", String.valueOf(t), t);
            }

            @Override
            public void debug(String message) {
                if (verbose) {
                    print("DEBUG", message, null);
                }
            }

            @Override
            public boolean isInfoEnabled() {
                return verbose;
            }

            @Override
            public boolean isDebugEnabled() {
                return verbose;
            }
        };
    }
}
