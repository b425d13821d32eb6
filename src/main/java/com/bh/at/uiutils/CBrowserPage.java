package com.bh.at.uiutils;

import org.openqa.selenium.WebDriver;

/**
 * A page in a browser: its elements switch frames and read the DOM.
 */
public class CBrowserPage extends CBasePage {

  public CBrowserPage(WebDriver driver, String runtime) {
    super(driver, runtime);
  }
}
