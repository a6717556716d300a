package com.rennelia.cfa.android.server.interfaces;

/**
 * Result of a server call: onSuccess with the parsed body, or onFailure with a message ("" for a
 * connection failure).
 */
public interface ServerDelegate<T> {

    void onSuccess(T result);

    void onFailure(String errorString);
}
