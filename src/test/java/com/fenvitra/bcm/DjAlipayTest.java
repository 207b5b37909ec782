/*
 * Drives pay and auth through the page bridge into the real SDK. It checks that each answer
 * reaches the page under its key and carries a resultStatus other than 9000.
 */
package com.fenvitra.bcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenvitra.bridge.gen.MergedJsBridge;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Alipay pay and auth (J20) through the real Alipay SDK, which finds no Alipay app and no network here. */
@RunWith(RobolectricTestRunner.class)
public class DjAlipayTest {

    @Test
    public void payAndAuthAnswerThePageWithTheSdksFailureStatus() throws Exception {
        MergedJsBridge bridge = DjAppHost.bridge(DjAppHost.start());
        bridge.initExSDK("init");
        // Init must answer with code 0 before the Alipay calls.
        assertEquals(0, JsonParser.parseString(DjAppHost.awaitPageAnswer("init", 5000)).getAsJsonObject().get("code").getAsInt());
        // Moves the main looper's clock on by 60 s, so tasks that init posted with a delay run
        // first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));

        bridge.alipay_PayV2("app_id=2021000000000000&biz_content=%7B%7D&method=alipay.trade.app.pay&sign=c2ln", "payDone");
        // The SDK call runs on a worker thread, and its result is posted to the main looper, which
        // awaitPageAnswer keeps running.
        JsonObject pay = JsonParser.parseString(DjAppHost.awaitPageAnswer("payDone", 30000)).getAsJsonObject();
        assertNotEquals("9000", pay.get("resultStatus").getAsString());

        bridge.alipay_AuthV2("apiname=com.alipay.account.auth&method=alipay.open.auth.sdk.code.get",
                "2021000000000000", "", "", "c2lnbg==");
        // Auth answers under the fixed key alipay_AuthV2, not under a caller-given name.
        JsonObject auth = JsonParser.parseString(DjAppHost.awaitPageAnswer("alipay_AuthV2", 30000)).getAsJsonObject();
        assertNotEquals("9000", auth.get("resultStatus").getAsString());
    }
}
