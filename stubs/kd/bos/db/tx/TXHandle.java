/* Stand-in for the Cosmic platform (kd.bos): one transaction scope; commits on close unless marked for rollback. */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

public class TXHandle implements AutoCloseable {
    private final Connection connection;
    private final boolean owner;
    private final TXHandle joined;
    private boolean rollback;

    TXHandle(Connection connection, boolean owner, TXHandle joined) {
        this.connection = connection;
        this.owner = owner;
        this.joined = joined;
    }

    Connection getConnection() {
        return connection;
    }

    public void markRollback() {
        rollback = true;
        if (joined != null) {
            joined.markRollback();
        }
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
        TX.pop(this);
        if (!owner) {
            return;
        }
        try {
            if (rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            try {
                connection.setAutoCommit(true);
                connection.close();
            } catch (SQLException ignored) {
                // the connection goes back to the pool either way
            }
        }
    }
}
