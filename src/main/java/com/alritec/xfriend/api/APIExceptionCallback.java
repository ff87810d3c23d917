/*
 * Callback invoked when an API call ends in an exception.
 */
package com.alritec.xfriend.api;

public interface APIExceptionCallback {
    /**
     * 调用发生异常回调
     */
    void exception();
}
