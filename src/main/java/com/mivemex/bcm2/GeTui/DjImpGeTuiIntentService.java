/*
 * Empty subclass placing the inherited DjGeTuiIntentService in this package; adds nothing.
 */
package com.mivemex.bcm2.GeTui;

import com.fenvitra.bcm.GeTui.DjGeTuiIntentService;

public class DjImpGeTuiIntentService extends DjGeTuiIntentService {
}
