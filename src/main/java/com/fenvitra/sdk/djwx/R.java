package com.fenvitra.sdk.djwx;

public final class R {

  /**
   * Never Called
   */
  private R() {
  }

}
