/* Stand-in for the Cosmic platform (kd.bos): queries on entities; selected fields may be paths ("model.number"). */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        try (DataSet ds = ORMUtil.queryDataSet(entityName, selectFields, filters, orderBys, top)) {
            return ORMUtil.toDynamicObjectCollection(ds, entityName);
        }
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    /**
     * The algoKey argument is ignored in this stub and the query runs under no key, whereas Cosmic
     * hands it on with the query to label the resulting DataSet.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return ORMUtil.queryDataSet(entityName, selectFields, filters, orderBys, top);
    }

    public static boolean exists(String entityName, Object pk) {
        return exists(entityName, new QFilter[]{new QFilter("id", "=", pk)});
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !ORMUtil.queryIds(entityName, filters, null, 1).isEmpty();
    }
}
