/*
 * A plain holder for the statements of one table's upgrade. It keeps a delete with one parameter
 * array and an insert with one parameter array per row. The setters store references as given,
 * without copying them.
 */
package kd.epm.eb.common.crosslibupdate;

import java.util.List;

/**
 * 一张表的升级语句：先按主键删除，再批量插入
 */
public class UpgradeSqlDetail {

    private String table;

    private String deleteSql;

    /**
     * Values bound to the placeholders of deleteSql.
     */
    private Object[] deleteParam;

    private String insertSql;

    /**
     * One array per row to insert, each bound to the placeholders of insertSql.
     */
    private List<Object[]> insertParams;

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getDeleteSql() {
        return deleteSql;
    }

    public void setDeleteSql(String deleteSql) {
        this.deleteSql = deleteSql;
    }

    public Object[] getDeleteParam() {
        return deleteParam;
    }

    public void setDeleteParam(Object[] deleteParam) {
        this.deleteParam = deleteParam;
    }

    public String getInsertSql() {
        return insertSql;
    }

    public void setInsertSql(String insertSql) {
        this.insertSql = insertSql;
    }

    public List<Object[]> getInsertParams() {
        return insertParams;
    }

    public void setInsertParams(List<Object[]> insertParams) {
        this.insertParams = insertParams;
    }
}
