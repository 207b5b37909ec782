/*
 * Empty subclass exposing the inherited DjWXEntryActivity under this package; adds nothing.
 */
package com.mivemex.bcm2.wxapi;

import com.fenvitra.sdk.djwx.DjWXEntryActivity;

public class WXEntryActivity extends DjWXEntryActivity {
}
