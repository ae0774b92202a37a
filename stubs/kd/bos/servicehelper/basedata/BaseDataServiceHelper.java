/* Stand-in for the platform's base-data control: in the stand-in every org sees all base data. */
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    /**
     * Both arguments are ignored: "1 = 1" matches every row, so no org limits base data here.
     */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("1", "=", 1);
    }
}
