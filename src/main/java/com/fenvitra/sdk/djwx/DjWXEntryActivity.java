/*
 * Receives WeChat's callback intents for login: on creation and on each new intent it hands the
 * intent to the registered IWXAPI, which calls back onReq or onResp. Only authorisation responses
 * are forwarded to DjWx, and both callbacks end by finishing the activity.
 */
package com.fenvitra.sdk.djwx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class DjWXEntryActivity  extends Activity
    implements IWXAPIEventHandler {
  private static final String TAG = "DjWXEntryActivity";
  @Override
  public void onCreate(Bundle bundle) {
    Log.e(TAG, "onCreate");
    super.onCreate(bundle);
    // getWechatEntryAPI registers the app on first use and returns null if registration fails, in
    // which case the intent is not handled.
    IWXAPI api = DjWx.getInstance().getWechatEntryAPI();
    if (api != null) {
      try {
        api.handleIntent(getIntent(), this);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent keeps getIntent in step with the newest intent delivered to this reused activity.
    setIntent(intent);
    IWXAPI api = DjWx.getInstance().getWechatEntryAPI();
    if (api != null) {
      api.handleIntent(intent, this);
    }
  }

  @Override
  public void onReq(BaseReq req) {
    Log.e(TAG, "onReq");
    finish();
  }

  @Override
  public void onResp(BaseResp resp) {
    Log.e(TAG, "onResp : " + resp.getType());
    if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
      DjWx.getInstance().onSignInWechatResp(resp);
    }
    finish();
  }
}
