/*
 * Loads the tests' page in Chromium, builds three elements from JSON, types into one, clicks
 * another and prints what a third logs. It ends by printing the typed field's collected attributes
 * and styles, and it always quits the browser.
 */
package com.bh.at.uiutils;

import com.bh.at.iuiutils.IUiDriverElement;
import com.bh.commonbaseutils.CJSONO;

import org.openqa.selenium.WebDriver;

/**
 * The README's example: a few elements of the tests' page, made from JSON configs.
 */
public class CExample {

  public static void main(String[] args) throws Exception {
    WebDriver driver = CChrome.start();
    try {
      driver.get(CChrome.PAGE_URL);
      CBrowserPage page = new CBrowserPage(driver, "chrome");
      // The page's runtime is chrome, so the "chrome/loc" key gives this element's locator; the
      // other two elements fall back to "/loc".
      CUiElement name = new CUiElement(new CConfig(page, CJSONO.parse(
        "{\"name\": \"name\", \"chrome/loc\": [\"id\", \"name\"], \"attributes\": [\"value\"], \"styles\": [\"color\"]}"), null, null, null, null));
      IUiDriverElement button = new CUiElement(new CConfig(page, CJSONO.parse(
        "{\"name\": \"button\", \"/loc\": [\"css\", \"#btn\"]}"), null, null, null, null));
      CUiElement log = new CUiElement(new CConfig(page, CJSONO.parse("{\"name\": \"log\", \"/loc\": [\"id\", \"log\"]}"), null, null, null, null));
      // Elements must be found with init before use; init returns the element, so the check chains
      // on.
      System.out.println("init name: found " + name.init().elementExists());
      name.clearText().sendKeys("typed");
      System.out.println("after sendKeys: value " + name.getValue());
      button.init().click();
      // collectData fills the element's data before getTextValue reads it.
      log.init().collectData();
      System.out.println("after click: log " + log.getTextValue());
      name.collectData();
      // The attributes and styles fields are filled by collectData from the names listed in the
      // config.
      System.out.println("collectData name: attributes " + name.attributes + ", styles " + name.styles);
    } finally {
      // Quitting in finally closes the browser even when a step throws.
      driver.quit();
    }
  }
}
