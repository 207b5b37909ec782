package com.fenvitra.sdk.jsbridge;

/**
 * JSBridge 事件回调接口。
 *
 * @see DjJsBridgeContext
 */
public interface DjJsBridgeCallback {

    /**
     * 发送事件。
     *
     * @param eventName 事件名称
     * @param data      事件数据
     */
    void emit(String eventName, String data);
}
