/*
 * Stand-in for xUtils' HttpException (com.lidroid.xutils.exception): a failed request, with the
 * HTTP status as its exception code (0 when no status came back, e.g. a connection failure).
 */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

    private final int exceptionCode;

    /** A reply with a non-2xx status; the message is the reply body or status message. */
    public HttpException(int exceptionCode, String message) {
        super(message);
        this.exceptionCode = exceptionCode;
    }

    /** A request that got no reply; the code is 0. */
    public HttpException(String message, Throwable cause) {
        super(message, cause);
        this.exceptionCode = 0;
    }

    public int getExceptionCode() {
        return exceptionCode;
    }
}
