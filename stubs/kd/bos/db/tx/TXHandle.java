/* Stand-in for the platform's transaction handle: the outermost handle rolls the in-memory store back
 * on close when marked. */
package kd.bos.db.tx;

import kd.bos.standin.Store;

public class TXHandle implements AutoCloseable {

    private final Object snapshot;
    private boolean rollback;

    TXHandle(boolean outermost) {
        this.snapshot = outermost ? Store.snapshot() : null;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        TX.closed(this);
        if (rollback && snapshot != null) {
            Store.restore(snapshot);
        }
    }
}
