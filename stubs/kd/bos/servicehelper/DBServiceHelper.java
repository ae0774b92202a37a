/* Stand-in for the platform's id service: ids from the in-memory store's sequence. */
package kd.bos.servicehelper;

import kd.bos.standin.Store;

public class DBServiceHelper {

    public static long genGlobalLongId() {
        return Store.newId();
    }

}
