/*
 * Empty subclass placing the inherited DjGeTuiPushService in this package; adds nothing.
 */
package com.mivemex.bcm2.GeTui;

import com.fenvitra.bcm.GeTui.DjGeTuiPushService;

public class DjImpGeTuiPushService extends DjGeTuiPushService {
}
