package com.dorralio.livesafesdk.common;

/**
 * Callback that receives one result of an SDK call.
 */
public interface Result<T> {
    /**
     * This type promises no thread; callers that touch views post to the main thread themselves.
     */
    void call(T object);
}
