package com.fenvozo.api;

/**
 * The answer of one Api call, delivered later on the main thread. Error code 1: the session is not
 * (or no longer) valid.
 */
public interface ApiCallback<T> {
    void onResult(T result);

    void onError(int code, String message);
}
