/*
 * Contract for SDK modules that initialise from an Activity and report success or a coded failure.
 */
package com.fenvitra.sdk.djbasesdk;

import android.app.Activity;

public interface IDjSdkBase {
  public interface IOnInitSdkCallback {
    void onSuccess();
    void onFail(int code, String msg);
  }
  public void initSdk(Activity activity, IOnInitSdkCallback callback);
}
