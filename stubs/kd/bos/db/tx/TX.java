/* Stand-in for the platform's transactions on the in-memory store. */
package kd.bos.db.tx;

public class TX {

    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

    public static TXHandle required() {
        int depth = DEPTH.get();
        DEPTH.set(depth + 1);
        return new TXHandle(depth == 0);
    }

    static void closed(TXHandle handle) {
        DEPTH.set(Math.max(0, DEPTH.get() - 1));
    }
}
