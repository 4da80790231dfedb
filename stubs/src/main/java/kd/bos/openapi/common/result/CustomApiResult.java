// Stand-in: the platform's result of a custom API: status, error code ("0" on success), message, data.
package kd.bos.openapi.common.result;

public class CustomApiResult<T> {
	private boolean status;
	private String errorCode;
	private String message;
	private T data;

	public static <T> CustomApiResult<T> success(T data) {
		CustomApiResult<T> r = new CustomApiResult<>();
		r.status = true;
		r.errorCode = "0";
		r.message = "";
		r.data = data;
		return r;
	}

	public static <T> CustomApiResult<T> fail(String errorCode, String message) {
		CustomApiResult<T> r = new CustomApiResult<>();
		r.errorCode = errorCode;
		r.message = message;
		return r;
	}

	public boolean isStatus() {
		return status;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getMessage() {
		return message;
	}

	public T getData() {
		return data;
	}
}
