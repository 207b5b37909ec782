/*
 * Supplies the raw bytes of an audio resource identified by a URL string.
 */
package com.fenvitra.sdk.djbasesdk;

public interface IDjSoundResourceLoader {
    // 提供指定音频的二进制内容
    public byte[] load(String url);
}
