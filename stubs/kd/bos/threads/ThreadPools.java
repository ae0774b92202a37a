/* Stand-in for the platform's thread pools: the task runs at once in the caller's thread, and what it
 * throws is logged, as a pool thread would. */
package kd.bos.threads;

import kd.bos.logging.LogFactory;

public class ThreadPools {

    public static void executeOnce(String name, Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            LogFactory.getLog(ThreadPools.class).error(name, e);
        }
    }
}
