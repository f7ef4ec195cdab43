/* Stand-in for the Cosmic platform (kd.bos): loggers that hand on to java.util.logging. */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        Logger logger = Logger.getLogger(name);
        return new Log() {
            @Override
            public void info(String message) {
                logger.info(message);
            }

            @Override
            public void info(String format, Object... args) {
                String message = format;
                for (Object arg : args) {
                    message = message.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
                }
                logger.info(message);
            }

            @Override
            public void warn(String message) {
                logger.warning(message);
            }

            @Override
            public void warn(String message, Throwable e) {
                logger.log(Level.WARNING, message, e);
            }

            @Override
            public void debug(String message) {
                logger.fine(message);
            }

            @Override
            public void error(String message) {
                logger.severe(message);
            }

            @Override
            public void error(Throwable e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
            }

            @Override
            public void error(String message, Throwable e) {
                logger.log(Level.SEVERE, message, e);
            }

            @Override
            public boolean isDebugEnabled() {
                return logger.isLoggable(Level.FINE);
            }

            @Override
            public boolean isInfoEnabled() {
                return logger.isLoggable(Level.INFO);
            }
        };
    }
}
