/*
 * Starts a headless Chromium for the tests and gives the file URL of their local page.
 */
package com.bh.at.uiutils;

import java.nio.file.Paths;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;

/**
 * Starts Debian's headless Chromium; PAGE_URL is the tests' page.
 */
public class CChrome {

  /**
   * The path is resolved against the working directory, so the tests run from the project root.
   */
  public static final String PAGE_URL = Paths.get("src/test/resources/page.html").toAbsolutePath().toUri().toString();

  public static WebDriver start() {
    // Chromedriver is looked up through this system property, which must be set before the driver
    // is built.
    System.setProperty("webdriver.chrome.driver", "/usr/bin/chromedriver");
    ChromeOptions options = new ChromeOptions();
    options.setBinary("/usr/bin/chromium");
    // The fixed window size keeps page coordinates stable from run to run.
    options.addArguments("--headless", "--no-sandbox", "--disable-gpu", "--disable-background-networking", "--disable-component-update", "--disable-sync", "--no-first-run", "--window-size=1024,768");
    return new ChromeDriver(options);
  }
}
