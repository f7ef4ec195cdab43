/* Stand-in for the Cosmic platform (kd.bos): the platform's unchecked exception. */
package kd.bos.exception;

public class KDException extends RuntimeException {
    private final transient ErrorCode errorCode;

    public KDException(String message) {
        super(message);
        this.errorCode = new ErrorCode("", message);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    static String format(ErrorCode errorCode, Object... args) {
        return args == null || args.length == 0 ? errorCode.getMessage() : String.format(errorCode.getMessage(), args);
    }
}
