// Stand-in: the platform's OpenAPI exception.
package kd.bos.openapi.common.exception;

import kd.bos.openapi.common.constant.ApiErrorCode;

public class OpenApiException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public OpenApiException(Throwable cause, ApiErrorCode errorCode, String message) {
		super(message, cause);
	}
}
