/* Stand-in for the platform's id service: ids from the in-memory store's sequence. */
package kd.bos.servicehelper;

import kd.bos.standin.Store;

public class DBServiceHelper {

    public static long genGlobalLongId() {
        return Store.newId();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }
}
