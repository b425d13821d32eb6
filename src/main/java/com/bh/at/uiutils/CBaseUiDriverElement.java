package com.bh.at.uiutils;

import com.bh.at.iuiutils.IConfig;
import com.bh.at.iuiutils.IUiDriverElement;

import io.appium.java_client.AppiumDriver;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * Holds what every element takes from its page: the page itself and its driver.
 */
abstract class CBaseUiDriverElement implements IUiDriverElement {

  protected CBasePage owningPage;
  protected WebDriver uiWebDriver;
  /**
   * The page's driver when it drives a phone app, else null.
   */
  protected AppiumDriver<?> uiAppiumDriver;
  protected boolean isMobile;
  protected WebElement wElement;

  CBaseUiDriverElement() {
  }

  CBaseUiDriverElement(IConfig iconfig) {
    owningPage = ((CConfig) iconfig).page;
    uiWebDriver = owningPage.driver;
    isMobile = uiWebDriver instanceof AppiumDriver;
    uiAppiumDriver = isMobile ? (AppiumDriver<?>) uiWebDriver : null;
  }
}
