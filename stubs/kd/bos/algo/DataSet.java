/* Stand-in for the Cosmic platform (kd.bos): a forward-only set of rows, read once. */
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterator<Row>, Iterable<Row>, AutoCloseable {
    RowMeta getRowMeta();

    boolean isEmpty();

    /** A new data set over the rows not yet read. */
    DataSet copy();

    /** The rows not yet read, one data set for each value of the fields. */
    DataSet[] splitByGroup(String[] fields);

    @Override
    void close();
}
