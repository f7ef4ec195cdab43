/* Stand-in for the Cosmic platform (kd.bos): the compare operators of a QFilter. */
package kd.bos.orm.query;

public final class QCP {
    public static final String equals = "=";

    private QCP() {
    }
}
