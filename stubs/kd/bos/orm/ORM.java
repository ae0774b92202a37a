/* Stand-in for the platform's ORM: data sets from the in-memory store. */
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return new DataSet(Query.rows(entityName, selectFields, filters, orderBys, 0, -1));
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys,
                                int from, int length) {
        return new DataSet(Query.rows(entityName, selectFields, filters, orderBys, from, length));
    }
}
