package com.fenvitra.bridge.gen;

// 列出所有已集成模块的 JsApi 类的全限定名。
// 格式：单个常量 CLASSES，逗号分隔的全限定类名。
public class JsApiLibList {

    public static final String CLASSES = "com.fenvitra.sdk.djbasesdk.JsApi,com.fenvitra.sdk.djalipay.JsApi,com.fenvitra.sdk.djwx.JsApi";

}
