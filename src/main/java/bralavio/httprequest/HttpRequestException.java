package bralavio.httprequest;

/**
 * A request that failed. The status code is 0 when no answer came (no connection).
 */
public class HttpRequestException extends Exception {
    private final int httpStatusCode;

    public HttpRequestException(int httpStatusCode, String message) {
        super(message);
        this.httpStatusCode = httpStatusCode;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }
}
