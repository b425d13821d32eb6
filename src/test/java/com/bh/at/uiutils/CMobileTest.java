/*
 * Starts a local Appium server on a free port with the fake driver, connects one AndroidDriver to
 * it for all tests, and checks elements whose locators carry a context tag. A single test walks
 * one page through native and web-view elements, checking that the page's recorded context and the
 * driver's context follow each element used. It also checks that a miss under a native parent
 * reports that a CSS path is unavailable. Setup waits for the server's status endpoint before it
 * opens the session, and teardown quits the session and kills the server process.
 */
package com.bh.at.uiutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bh.at.iuiutils.IUiDriverElement;
import com.bh.commonbaseutils.CJSONO;
import com.bh.constutil.Const;

import io.appium.java_client.android.AndroidDriver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.DesiredCapabilities;

/**
 * Elements of a phone app in the native and web-view contexts, on Appium, whose fake driver
 * (stubs/appium) stands in for the device.
 */
class CMobileTest {

  private static Process appium;
  private static AndroidDriver<WebElement> driver;

  @BeforeAll
  static void startAppium() throws Exception {
    int port;
    // Binding port 0 makes the OS choose a free port; the socket is closed again so that Appium
    // can take the port.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    ProcessBuilder builder = new ProcessBuilder("stubs/appium/node_modules/.bin/appium", "--address", "127.0.0.1", "--port", String.valueOf(port));
    // APPIUM_HOME points Appium at the stub directory, where the fake driver is installed.
    builder.environment().put("APPIUM_HOME", new File("stubs/appium").getAbsolutePath());
    // All server output goes to this log file, which the start-up failure message names.
    appium = builder.redirectErrorStream(true).redirectOutput(new File("target/appium.log")).start();
    URL server = new URL("http://127.0.0.1:" + port);
    long endTime = System.currentTimeMillis() + 60000;
    while (true) {
      try {
        // The server answers 200 on /status once it is ready.
        if (200 == ((HttpURLConnection) new URL(server, "/status").openConnection()).getResponseCode()) {
          break;
        }
      } catch (IOException ex) {
        // Connection errors before the 60-second deadline are retried every 250 ms; after it, this
        // assertion fails the setup.
        assertTrue(System.currentTimeMillis() < endTime, "Appium did not start: see target/appium.log");
      }
      Thread.sleep(250);
    }
    DesiredCapabilities caps = new DesiredCapabilities();
    // The Fake platform and automation names select the fake driver, and the app is its XML
    // description of the screen.
    caps.setCapability("platformName", "Fake");
    caps.setCapability("automationName", "Fake");
    caps.setCapability("deviceName", "Fake");
    caps.setCapability("app", new File("stubs/appium/fake-app.xml").getAbsolutePath());
    driver = new AndroidDriver<>(server, caps);
  }

  @AfterAll
  static void stopAppium() {
    // The driver is still null if setup failed before the session was made.
    if (null != driver) {
      driver.quit();
    }
    appium.destroy();
  }

  private static CUiElement element(CBasePage page, String config, IUiDriverElement parent) throws Exception {
    // Single quotes stand for double quotes in the config text; no frame, found element or extra
    // config is given.
    return new CUiElement(new CConfig(page, CJSONO.parse(config.replace('\'', '"')), parent, null, null, null));
  }

  @Test
  void elementsInNativeAndWebViewContexts() throws Exception {
    CBasePage page = new CBasePage(driver, "android");
    // For runtime "android" the "android/loc" key wins over "/loc", and its third entry places the
    // element in the native context.
    IUiDriverElement list = element(page, "{'name':'list','android/loc':['id','list','native'],'/loc':['id','web']}", null);
    // The xpath is searched under list, so list must be initialised first.
    CUiElement field = element(page, "{'name':'field','/loc':['xpath','//MockInputField'],'attributes':['value']}", list);
    CUiElement web = element(page, "{'name':'web','/loc':['css','#web','webview'],'attributes':['value'],'styles':['color']}", null);
    CUiElement ok = element(page, "{'name':'ok','/loc':['class','MockButton','native']}", null);

    list.init();
    // Finding field through its native parent moves the page and the driver into the native
    // context.
    assertEquals("native text", field.init().sendKeys("native text").collectData().getTextValue());
    assertEquals(Const.EnMobileUiContext.NATIVE, page.currentContext);
    assertEquals("NATIVE_APP", driver.getContext());
    assertEquals(Map.of("value", "native text"), field.attributes);

    // This element's locator is tagged webview, so using it moves both contexts to the web view.
    web.init().sendKeys("web text");
    assertEquals(Const.EnMobileUiContext.WEBVIEW, page.currentContext);
    assertEquals("WEBVIEW_1", driver.getContext());
    web.collectData();
    assertEquals(Map.of("value", "web text"), web.attributes);
    assertEquals(Map.of("color", "red"), web.styles);

    // Collecting a native element's data switches the driver back out of the web view.
    field.collectData();
    assertEquals("NATIVE_APP", driver.getContext());
    ok.init().click();
    // The fake app counts clicks in an attribute; getMAttribute reads it as "1" while getAttribute
    // gives an empty string for this native element.
    assertEquals("1", ok.getMAttribute("clicks"));
    assertEquals("", ok.getAttribute("clicks"));

    PrintStream err = System.err;
    // The miss report is written to standard error, so it is captured here and restored in
    // finally.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setErr(new PrintStream(out, true));
    try {
      // A timeout of 0 makes the miss return at once, with its report written out.
      element(page, "{'name':'missing','/loc':['id','missing']}", list).init(0);
    } finally {
      System.setErr(err);
    }
    assertTrue(out.toString().contains("Parent CSS Path: Not implemented for native apps"), out.toString());
  }
}
