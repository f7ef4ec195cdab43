/* Stand-in for the Cosmic platform (kd.bos): thread-bound transactions on the H2 database. */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

public final class TX {
    private static final ThreadLocal<Deque<TXHandle>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    /** A new transaction on its own connection, whatever runs around it. */
    public static TXHandle requiresNew(String name) {
        return push(open(), true, null);
    }

    public static TXHandle requiresNew() {
        return requiresNew("");
    }

    /** Joins the transaction in progress, or starts one. */
    public static TXHandle required(String name) {
        TXHandle current = SCOPES.get().peek();
        return current == null ? requiresNew(name) : push(current.getConnection(), false, current);
    }

    public static TXHandle required() {
        return required("");
    }

    /** The connection of the transaction in progress on this thread, or null. */
    public static Connection current() {
        TXHandle current = SCOPES.get().peek();
        return current == null ? null : current.getConnection();
    }

    static void pop(TXHandle handle) {
        SCOPES.get().remove(handle);
    }

    private static TXHandle push(Connection connection, boolean owner, TXHandle joined) {
        TXHandle handle = new TXHandle(connection, owner, joined);
        SCOPES.get().push(handle);
        return handle;
    }

    private static Connection open() {
        try {
            Connection connection = DB.getDataSource().getConnection();
            connection.setAutoCommit(false);
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
