/* Stand-in for the Cosmic platform (kd.bos): a logger. */
package kd.bos.logging;

public interface Log {
    void info(String message);

    void info(String format, Object... args);

    void warn(String message);

    void warn(String message, Throwable e);

    void debug(String message);

    void error(String message);

    void error(Throwable e);

    void error(String message, Throwable e);

    boolean isDebugEnabled();

    boolean isInfoEnabled();
}
