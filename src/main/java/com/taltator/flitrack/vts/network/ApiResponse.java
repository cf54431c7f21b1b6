/*
 * Gson fills the private fields by reflection, and callers only read them.
 */
package com.taltator.flitrack.vts.network;

/** The server's answer that carries one value: {status, message, data}. */
public class ApiResponse<T> {
    private String status;
    private String message;
    private T data;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    /**
     * An exact, case-sensitive match on the status, so null or any other spelling counts as
     * failure. isSuccessful is only another name for this check.
     */
    public boolean isSuccess() {
        return "SUCCESS".equals(status);
    }

    public boolean isSuccessful() {
        return isSuccess();
    }
}
