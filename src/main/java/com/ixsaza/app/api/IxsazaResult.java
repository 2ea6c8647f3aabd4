package com.ixsaza.app.api;

/**
 * The answer of every API call: {"code": 1, "message": "...", "body": ...}. Code IxsazaCode.OK
 * means success.
 */
public class IxsazaResult<T> {

    private int code;
    private String message;
    private T body;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getBody() {
        return body;
    }
}
