/*
 * Shared constants; EnMobileUiContext names the mobile driver's current context.
 */
package com.bh.constutil;

public class Const {

  public enum EnMobileUiContext {
    NONE,
    NATIVE,
    WEBVIEW
  }
}
