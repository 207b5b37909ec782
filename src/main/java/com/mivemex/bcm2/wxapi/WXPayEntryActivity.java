/*
 * Empty subclass exposing the inherited DjWXPayEntryActivity under this package; adds nothing.
 */
package com.mivemex.bcm2.wxapi;

import com.fenvitra.sdk.djwx.DjWXPayEntryActivity;

public class WXPayEntryActivity extends DjWXPayEntryActivity {
}
