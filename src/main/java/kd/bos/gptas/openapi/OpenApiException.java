/*
 * Runtime exception for OpenAPI failures that carries the API's error code; the cause constructor
 * leaves the code null, so callers must handle null.
 */
package kd.bos.gptas.openapi;

/**
 * OpenAPI 调用异常：HTTP 状态非 200、接口返回的 errorCode 非 "0"，或取令牌时的 IO 异常
 */
public class OpenApiException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String errorCode;

    public OpenApiException(String message, String errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public OpenApiException(String message, Throwable cause) {
        super(message, cause);
        this.errorCode = null;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
