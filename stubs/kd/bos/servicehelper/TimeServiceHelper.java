/* Stand-in for the Cosmic platform (kd.bos): the server's clock. */
package kd.bos.servicehelper;

import java.util.Date;

public final class TimeServiceHelper {
    private TimeServiceHelper() {
    }

    public static Date now() {
        return new Date();
    }

    /** The server's time in milliseconds. */
    public static long getTimeStamp() {
        return System.currentTimeMillis();
    }
}
