/*
 * Callback invoked when an API call fails to produce a result.
 */
package com.alritec.xfriend.api;

public interface APIFailCallback {
    /**
     * 调用API失败回调
     */
    void fail();
}
