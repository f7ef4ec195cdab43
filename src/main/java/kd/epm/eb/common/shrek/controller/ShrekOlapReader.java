/*
 * Iterates a cube query's result rows and releases the cube connection on close. The rows are
 * taken from the CellSet once, at construction.
 */
package kd.epm.eb.common.shrek.controller;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapConnection;

/**
 * 立方体查询结果的逐行读取：每行为查询各维度的成员编码，之后为度量值；关闭时释放连接
 */
public class ShrekOlapReader {

    private final OlapConnection connection;

    private final Iterator<Object[]> rows;

    ShrekOlapReader(OlapConnection connection, CellSet cells) {
        this.connection = connection;
        this.rows = cells.toRows().iterator();
    }

    public boolean hasNext() {
        return rows.hasNext();
    }

    /** 下一行：成员编码，之后为度量值 */
    public Object[] next() {
        // Throws NoSuchElementException when no rows remain.
        if (!rows.hasNext()) {
            throw new NoSuchElementException();
        }
        return rows.next();
    }

    /**
     * Must be called even if not every row was read, because the connection is released only here.
     */
    public void close() {
        connection.Close();
    }
}
