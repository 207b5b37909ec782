package com.fenvitra.sdk.djbasesdk;

public final class R {

  /**
   * Never Called
   */
  private R() {
  }

}
