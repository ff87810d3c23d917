package com.alritec.xfriend.api;

public abstract class APICallback implements APIExceptionCallback, APIFailCallback, APISuccessCallback {
    // 为 APIExceptionCallback 与 APIFailCallback 提供空实现, 子类不必实现
    @Override
    public void fail() {
    }

    @Override
    public void exception() {
    }
}
