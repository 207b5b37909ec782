package com.fenvitra.sdk.jsbridge;

/**
 * 空 R 类。
 */
public final class R {
    private R() {}
}
