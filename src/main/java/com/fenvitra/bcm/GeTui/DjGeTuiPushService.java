/*
 * Subclass of the push SDK's PushService that adds no behaviour.
 */
package com.fenvitra.bcm.GeTui;

import com.igexin.sdk.PushService;

public class DjGeTuiPushService extends PushService {

    public DjGeTuiPushService() {
    }
}
