/*
 * Stand-in for Result of the maker's io.wellazo.core library, which no registry serves: only the
 * members this project calls.
 */
package io.wellazo.core;

/**
 * Response body of an endpoint: a code (200 on success), a message and the data. Spring MVC
 * writes it as JSON through its getters.
 */
public class Result<T> {
    private final int code;

    private final String message;

    private final T data;

    private Result(int code, String message, T data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    /**
     * A successful result that carries the given data, which may be null.
     */
    public static <T> Result<T> ok(T data) {
        return new Result<>(200, "success", data);
    }

    /**
     * A successful result without data.
     */
    public static <T> Result<T> ok() {
        return ok(null);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
