package com.bh.at.uiutils;

import com.bh.at.iuiutils.IFrame;
import com.bh.constutil.Const;

import org.openqa.selenium.WebDriver;

/**
 * A page that elements belong to; a plain one is a phone app's page.
 */
public class CBasePage {

  final WebDriver driver;
  /**
   * The frame the driver is in; null is the top document.
   */
  IFrame currentFrame = null;
  Const.EnMobileUiContext currentContext = Const.EnMobileUiContext.NONE;
  private final String runtime;

  /**
   * The runtime picks an element's locator, e.g. "chrome" or "android".
   */
  public CBasePage(WebDriver driver, String runtime) {
    this.driver = driver;
    this.runtime = runtime;
  }

  public String getRuntime() {
    return runtime;
  }
}
