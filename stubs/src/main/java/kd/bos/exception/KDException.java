// Stand-in: the platform's base exception.
package kd.bos.exception;

public class KDException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final ErrorCode errorCode;

	public KDException(String message) {
		super(message);
		this.errorCode = new ErrorCode("", message);
	}

	public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(format(errorCode, args), cause);
		this.errorCode = errorCode;
	}

	private static String format(ErrorCode code, Object... args) {
		String msg = code == null ? null : code.getMessage();
		return msg != null && args != null && args.length > 0 ? String.format(msg, args) : msg;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
