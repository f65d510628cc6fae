package com.mivirix.net.lan.bt.bluetooth;

/** The outcome of Connection.connect. */
public interface ConnectCallback {
    void onSuccess();
    void onFail(String errMsg, Throwable e);
}
