/*
 * Wraps one configured UI element, for browser pages or Appium mobile sessions, behind the
 * IUiDriverElement operations: finding it, reading its state, waiting on it, and clicking, typing
 * or dragging it. The constructor turns the element's JSON config into a By locator, parent link,
 * owning frame and mobile context, but finds nothing; init() must run first to resolve wElement by
 * polling the driver or the parent's element. Before acting on the element, nearly every operation
 * calls switchToFrame(), and init() and collectData() also call setContext(). These keep the
 * owning page's shared currentFrame and currentContext in step, so elements on one page reuse the
 * driver's state instead of switching on every call. Failed lookups build a readable parent chain
 * into initErrors for logging.
 */
package com.bh.at.uiutils;

import com.bh.at.iuiutils.IAction;
import com.bh.at.iuiutils.IConfig;
import com.bh.at.iuiutils.IElement;
import com.bh.at.iuiutils.IFrame;
import com.bh.at.iuiutils.IUiDriverElement;
import com.bh.at.iuiutils.Struct;
import com.bh.constutil.Const;
import com.bh.icommonbaseutils.IJSONA;
import com.bh.icommonbaseutils.IJSONO;

import io.appium.java_client.android.AndroidDriver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.Rectangle;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.remote.RemoteWebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for concrete elements; instances are built only through the IConfig constructor, and the
 * cached wElement stays null until init() or initHelper() finds a match.
 */
abstract class CUiDriverElement extends CBaseUiDriverElement {

  private static final Logger LOG = LoggerFactory.getLogger(CUiDriverElement.class);
  /**
   * Converts the second-based timeouts used throughout into milliseconds for deadline arithmetic.
   */
  private static final int MSEC_IN_SEC = 1000;
  /**
   * Poll interval in milliseconds shared by every hand-written wait loop here, and the
   * elapsed-time threshold above which init() logs its wait.
   */
  private static final int WAIT_DELAY = 500;

  /**
   * Built once from the config's "loc" array; relative to the parent's element when parent is set,
   * otherwise to the whole driver.
   */
  protected final By loc;
  protected final String name;
  /**
   * Frame this element lives in, taken from the config or inherited from the parent; null means
   * the top-level document.
   */
  protected final IFrame owningFrame;
  /**
   * Filled by collectData() with the current values of the attribute names requested in config;
   * cleared by init().
   */
  protected final Map<String, String> attributes = new HashMap<>();
  /**
   * Same as attributes but for CSS property names, read through getCssValue.
   */
  protected final Map<String, String> styles = new HashMap<>();

  /**
   * Enclosing element used as the search root in initHelper(); it must be initialized before this
   * one or the lookup stops at once.
   */
  private final CUiDriverElement parent;
  private final JavascriptExecutor jsExec;
  private final Actions driverActions;

  private final Object configEx;

  /**
   * Attribute names from the config's "attributes" entry; may be null, in which case
   * getConfigData() skips them.
   */
  private final List<String> reqAttrs;
  private final List<String> reqStyles;
  /**
   * Diagnostic lines gathered by dumpPath() during a failed lookup; init() clears them first and
   * logs them joined by newlines when the element is not found.
   */
  private final List<String> initErrors = new ArrayList<>();
  /**
   * Whether the element needs the native or webview Appium context; compared with the page's
   * currentContext in setContext().
   */
  private final Const.EnMobileUiContext mobileContext;

  /**
   * Element text cached by the last collectData(), returned by getTextValue() without touching the
   * driver.
   */
  private String text = "";

  /**
   * Optional follow-up run after click(), clickAt() and jsClick() succeed; the other mouse
   * gestures do not run it.
   */
  private IAction clickAction = null;
  /**
   * Remote handle of the element kept so waitForRefreshEx() can compare the server-side id before
   * and after a re-find; null for elements that are not RemoteWebElement.
   */
  private RemoteWebElement rwElement = null;
  private String cssPath;
  /**
   * Set only while init() is resolving the element so that validate() stays quiet during that
   * window.
   */
  private boolean ignoreValidate = false;
  /**
   * Default wait in seconds for every method whose optional timeout argument is omitted; changed
   * by setDefaultTimeout().
   */
  private int defTimeout = 10;

  CUiDriverElement() {
    throw new UnsupportedOperationException("Not implemented");
  }

  /**
   * Fields are set in dependency order: the locator lookup needs owningPage from the superclass,
   * and parent must be assigned before the mobile context and owning frame are derived, since both
   * fall back to the parent's values.
   */
  CUiDriverElement(IConfig iconfig) {
    super(iconfig);
    CConfig config = (CConfig) iconfig;
    configEx = config.configEx;
    IJSONO elementConfig = config.elementConfig;
    // Picks the runtime-specific locator array first; its entries 0 to 2 are strategy, value and
    // optional mobile context.
    IJSONA locator = getLocator(config.elementConfig);
    loc = getLocator(locator);
    name = (String) elementConfig.get("name");
    reqAttrs = (List<String>) elementConfig.get("attributes");
    reqStyles = (List<String>) elementConfig.get("styles");
    // The config may hand in an already-found element; otherwise wElement stays unset until
    // init().
    wElement = config.element;
    parent = (CUiDriverElement) config.parent;
    mobileContext = getMobileContext(locator, parent);
    owningFrame = getOwningFrame(config);
    // One Actions builder is kept per element and reused by all the gesture methods below.
    driverActions = new Actions(uiWebDriver);
    jsExec = (JavascriptExecutor) uiWebDriver;
    initConstructor();
  }

  // <h3>Waits until the isTrue method does not return null or false or timeOut</h3>
  // isTrue is passed in with ele as the parameter.
  // In fact this method and the following one just work the same way.
  public static <T, R> R waitfunc(final int timeOut, final T ele, final Function<T, R> isTrue) {
    // Polls isTrue with ele every WAIT_DELAY ms until it yields a non-null value that is either
    // not a Boolean or is Boolean.TRUE, or the deadline passes. On timeout the last result is
    // returned as-is, so callers can get Boolean.FALSE or null; for example, with timeOut 2 and a
    // function that keeps returning false, about five polls run and false is returned.
    R retVal = null;
    Exception lastEx = null;
    long endTime = System.currentTimeMillis() + (timeOut) * (long) MSEC_IN_SEC;
    boolean done = false;
    do {
      try {
        retVal = isTrue.apply(ele);
        // The deadline is checked after each call so the final poll's value is still returned even
        // when the wait has expired.
        if (System.currentTimeMillis() > endTime) {
          done = true;
        } else {
          // test to see if we are done.
          done = (null != retVal) && ((Boolean.class != retVal.getClass()) || Boolean.TRUE.equals(retVal));
        }
      } catch (Exception ex) {
        // An exception counts as a not-done poll until the deadline; it is logged only if the wait
        // ends with a null result.
        lastEx = ex;
        done = System.currentTimeMillis() > endTime;
      }
      if (!done) {
        try {
          Thread.sleep(WAIT_DELAY);
        } catch (Exception ex) {
          lastEx = ex;
        }
      }
    } while (!done);
    // Only logs when nothing usable was returned, so exceptions from early polls that later
    // succeeded stay silent.
    if ((null == retVal) && (null != lastEx)) {
      LOG.error("Exception during wait", lastEx);
    }
    return retVal;
  }

  public static boolean isDisplayed(IElement element) {
    return element.isDisplayed();
  }

  /**
   * Keys.valueOf maps an enum constant name such as "ENTER" to its key and throws
   * IllegalArgumentException for any name that is not a Keys constant.
   */
  public CharSequence getKeySeq(String key) {

    switchToFrame();
    return Keys.valueOf(key);
  }

  public Object highlight() {

    switchToFrame();
    // Overwrites the element's whole inline style attribute with a yellow background and red
    // border, so earlier inline styles are lost until the page redraws it.
    return jsExec.executeScript("arguments[0].setAttribute('style', 'background: yellow !important; border: 2px solid red !important;');", wElement);
  }

  public Object jsExecuteScript(String script, Object... args) {

    switchToFrame();
    // The element is passed as arguments[0]; the caller's varargs array is passed as one further
    // argument, so the script sees it as a single array in arguments[1].
    return jsExec.executeScript(script, wElement, args);
  }

  public Object jsExecuteMethod(String method) {

    switchToFrame();
    // The method text is appended to "return arguments[0]." unchanged, so it can be a property
    // name or a full call such as "focus()".
    return jsExec.executeScript("return arguments[0]." + method + ";", wElement);
  }

  /**
   * Only browser pages read the attribute; for any other page type the result is an empty string.
   */
  public String getAttribute(String attribute) {

    String retVal = "";
    if (owningPage instanceof CBrowserPage) {
      switchToFrame();
      retVal = wElement.getAttribute(attribute);
    }
    return retVal;
  }

  /**
   * Same as getAttribute but accepts any CBasePage owner.
   */
  public String getMAttribute(String attribute) {

    String retVal = "";
    if (owningPage instanceof CBasePage) {
      switchToFrame();
      retVal = wElement.getAttribute(attribute);
    }
    return retVal;
  }

  public String getStyle(String propertyName) {

    switchToFrame();
    return wElement.getCssValue(propertyName);
  }

  public String getTagName() {

    switchToFrame();
    return wElement.getTagName();
  }

  public String getText() {

    switchToFrame();
    return wElement.getText();
  }

  public String getValue() {

    switchToFrame();
    // Reads the value attribute, so on non-browser pages this returns an empty string.
    return getAttribute("value");
  }

  public String getTextValue() {

    return text;
  }

  /**
   * True only after a successful lookup, either by init() or by an element passed in through the
   * config.
   */
  public boolean elementExists() {

    return wElement != null;
  }

  public boolean isDisplayed() {

    switchToFrame();
    return wElement.isDisplayed();
  }

  public boolean isEnabled() {

    switchToFrame();
    return wElement.isEnabled();
  }

  public boolean textToBePresent(String text, int... optTimeout) {

    // An explicit first varargs value overrides defTimeout; extra values are ignored.
    int timeout = (optTimeout.length > 0) ? optTimeout[0] : defTimeout;

    switchToFrame();
    // Waits by locator rather than by the cached wElement, so it searches the whole driver even
    // for child elements; on timeout WebDriverWait throws rather than returning false.
    WebDriverWait wait = new WebDriverWait(uiWebDriver, timeout);
    return wait.until(ExpectedConditions.textToBePresentInElementLocated(loc, text));
  }

  public boolean waitForElementTobeDisplayed(int... optTimeout) {

    int timeout = (optTimeout.length > 0) ? optTimeout[0] : defTimeout;

    switchToFrame();
    WebDriverWait wait = new WebDriverWait(uiWebDriver, timeout);
    boolean retVal = true;
    try {
      // Any failure, including a timeout, is turned into a false result.
      wait.until(ExpectedConditions.visibilityOfElementLocated(loc));
    } catch (Exception ex) {
      retVal = false;
    }
    return retVal;
  }

  public boolean waitForElementTobeEnabled(int... optTimeout) {

    int timeout = (optTimeout.length > 0) ? optTimeout[0] : defTimeout;

    boolean retVal = true;
    switchToFrame();
    try {
      WebDriverWait wait = new WebDriverWait(uiWebDriver, timeout);
      // Clickable here means visible and enabled, as defined by
      // ExpectedConditions.elementToBeClickable.
      wait.until(ExpectedConditions.elementToBeClickable(loc));
    } catch (Exception ex) {
      retVal = false;
    }
    return retVal;
  }

  public boolean waitForRefresh(int... optTimeout) {

    int timeout = (optTimeout.length > 0) ? optTimeout[0] : defTimeout;

    switchToFrame();

    WebDriverWait wait = new WebDriverWait(uiWebDriver, timeout);
    boolean retVal = true;
    try {
      // Waits only for the locator to be visible again; the id comparison is done in
      // waitForRefreshEx().
      wait.until(ExpectedConditions.visibilityOfElementLocated(loc));
    } catch (Exception ex) {
      retVal = false;
    }
    return retVal;
  }

  /*
   * Wait for the element to refresh (its remote id to change) for a specified time period,
   * then wait for it to be visible.
   */
  public boolean waitForRefreshEx(int... optTimeout) {

    LOG.info("waitForRefreshEx {}", name);
    int timeout = (optTimeout.length > 0) ? optTimeout[0] : defTimeout;

    switchToFrame();

    // The id comparison needs a remote handle from a previous init(); without one the method only
    // performs the visibility wait below.
    if (rwElement != null) {
      long endTime = System.currentTimeMillis() + (timeout) * (long) MSEC_IN_SEC;
      String id = rwElement.getId();
      // Loops while the same server-side id is still found; each pass re-finds the element through
      // initHelper(), which may itself poll for up to timeout seconds, so the total wait can
      // exceed the given timeout.
      while ((System.currentTimeMillis() < endTime) && (rwElement != null) && id.equals(rwElement.getId())) {
        try {
          Thread.sleep(WAIT_DELAY);
          initHelper(timeout);
          // initHelper() resets wElement to null before searching, so a failed re-find makes
          // rwElement null and ends the loop.
          rwElement = (wElement instanceof RemoteWebElement) ? (RemoteWebElement) wElement : null;
        } catch (InterruptedException ex) {
          LOG.info("in waitForRefreshEx");
          ex.printStackTrace();
        }
      }
      if (null == rwElement) {
        LOG.info("rwElement is null, could not find element during refresh");
      } else if (id.equals(rwElement.getId())) {
        LOG.info("Element was NOT refreshed");
      } else {
        LOG.info("Element was refreshed");
      }
    } else {
      LOG.info("waitForRefresh not supported on this element {}", wElement.toString());
    }
    // Whatever the refresh result, the return value reflects only whether the locator becomes
    // visible within timeout seconds.
    WebDriverWait wait = new WebDriverWait(uiWebDriver, timeout);
    boolean retVal = true;
    try {
      wait.until(ExpectedConditions.visibilityOfElementLocated(loc));
    } catch (Exception ex) {
      retVal = false;
    }
    return retVal;
  }

  public int getDefTimeout() {
    return defTimeout;
  }

  /*
   * ==================== CALLS BELOW HERE HAVE NO ADDITIONAL VALUE ADDED ==================== TODO: Really no need to
   * define methods without adding some sort of value
   */
  public IUiDriverElement clearText() {

    switchToFrame();
    wElement.clear();
    return this;
  }

  public IUiDriverElement click() {

    switchToFrame();

    // The click goes to the element cached by the last init(); the locator is not re-evaluated
    // here.
    wElement.click();

    // Runs only after the click call returns without an exception.
    if (clickAction != null) {
      clickAction.performAction();
    }

    return this;
  }

  public IUiDriverElement clickAt(int x, int y) {

    switchToFrame();
    // Offsets are passed straight to Actions.moveToElement, so their origin follows that Selenium
    // method.
    driverActions.moveToElement(wElement, x, y).click().perform();
    if (clickAction != null) {
      clickAction.performAction();
    }

    return this;
  }

  public IUiDriverElement clickAndHold() {

    switchToFrame();
    driverActions.clickAndHold(wElement).perform();
    return this;
  }

  public IUiDriverElement contextClick() {

    switchToFrame();
    driverActions.contextClick(wElement).perform();
    return this;
  }

  public IUiDriverElement deleteText() {

    switchToFrame();
    // Selects everything with Ctrl+A and deletes it as keystrokes, unlike clearText(), which uses
    // WebElement.clear().
    wElement.sendKeys(Keys.chord(Keys.CONTROL, "a") + Keys.DELETE);
    return this;
  }

  public IUiDriverElement doubleClick() {

    switchToFrame();
    driverActions.doubleClick(wElement).perform();
    return this;
  }

  public IUiDriverElement dragAndDrop(IUiDriverElement toElement) {

    switchToFrame();
    // The target must be a CUiDriverElement so its found element can be read directly.
    driverActions.dragAndDrop(wElement, ((CUiDriverElement) toElement).wElement).release().perform();
    return this;
  }

  public IUiDriverElement dragAndDropBy(int x, int y) {

    switchToFrame();
    driverActions.dragAndDropBy(wElement, x, y).release().perform();
    return this;
  }

  /**
   * Simulates an HTML5 drag and drop in page script, for pages that react to drag events. The
   * script takes the source as arguments[0] and either a target element in arguments[1] or a mode
   * 'to' or 'by' with coordinates in arguments[2] and [3].
   */
  public IUiDriverElement dnd(IUiDriverElement targetEle) {

    switchToFrame();

    CUiDriverElement target = (CUiDriverElement) targetEle;

    // Synthetic mousedown, dragstart and drag events fire at the source's top-left corner with a
    // fake dataTransfer object that stores setData values. Mousemove, dragenter, dragover, drop,
    // dragend and mouseup then fire at the drop element. Here arguments[2] is undefined, so the
    // drop point is the target element's top-left corner.
    jsExec.executeScript(
      "\n" +
      "    function createEvent(eventName, options) {\n" +
      "      var event = document.createEvent(\"CustomEvent\");\n" +
      "      event.initCustomEvent(eventName, true, true, null);\n" +
      "\n" +
      "      event.view = window;\n" +
      "      event.detail = 0;\n" +
      "      event.ctlrKey = false;\n" +
      "      event.altKey = false;\n" +
      "      event.shiftKey = false;\n" +
      "      event.metaKey = false;\n" +
      "      event.button = 0;\n" +
      "      event.relatedTarget = null;\n" +
      "\n" +
      "      /* if the clientX and clientY options are specified,\n" +
      "      also calculated the desired screenX and screenY values */\n" +
      "      if (options.clientX && options.clientY) {\n" +
      "        event.screenX = window.screenX + options.clientX;\n" +
      "        event.screenY = window.screenY + options.clientY;\n" +
      "      }\n" +
      "\n" +
      "      /* copy the rest of the options into\n" +
      "      the event object */\n" +
      "      for (var prop in options) {\n" +
      "        event[prop] = options[prop];\n" +
      "      }\n" +
      "\n" +
      "      return event;\n" +
      "    }\n" +
      "\n" +
      "    function dispatchEvent(type, elem, x, y, dt) {\n" +
      "\n" +
      "      let mev;\n" +
      "      if (dt) {\n" +
      "        mev = new createEvent(type, { clientX: x, clientY: y, dataTransfer: dt });\n" +
      "      } else {\n" +
      "        mev = new createEvent(type, { clientX: x, clientY: y });\n" +
      "      }\n" +
      "\n" +
      "      let cancelled = !elem.dispatchEvent(mev);\n" +
      "\n" +
      "      // console.log(cancelled);\n" +
      "    }\n" +
      "\n" +
      "    let elem = arguments[0];\n" +
      "    let rect = elem.getBoundingClientRect();\n" +
      "    let x = rect.x;\n" +
      "    let y = rect.y;\n" +
      "\n" +
      "    console.log('from', x, y, 'rect', rect);\n" +
      "\n" +
      "    let dt = {\n" +
      "      dropEffect: \"none\",\n" +
      "      effectAllowed: \"all\",\n" +
      "      files: [],\n" +
      "      items: [],\n" +
      "      types: [],\n" +
      "      data: {},\n" +
      "      setData(format, data) {\n" +
      "        //console.log('setData', format, data);\n" +
      "        this.data[format] = data;\n" +
      "        this.items.push(data);\n" +
      "        this.types.push(format);\n" +
      "      },\n" +
      "      getData(format) {\n" +
      "        return (format in this.data) ? this.data[format] : ''\n" +
      "      }\n" +
      "    }\n" +
      "\n" +
      "    dispatchEvent('mousedown', elem, x, y);\n" +
      "    dispatchEvent('dragstart', elem, x, y, dt);\n" +
      "    dispatchEvent('drag', elem, x, y);\n" +
      "\n" +
      "    let telem;\n" +
      "\n" +
      "    if (arguments[2] !== void (0)) {\n" +
      "\n" +
      "      if (arguments[1] === 'to') {\n" +
      "        x = arguments[2];\n" +
      "        y = arguments[3];\n" +
      "        telem = document.elementFromPoint(x, y);\n" +
      "    //console.log('to', telem);\n" +
      "      } else if (arguments[1] === 'by') {\n" +
      "        x = x + arguments[2];\n" +
      "        y = y + arguments[3];\n" +
      "        telem = document.elementFromPoint(x, y);\n" +
      "    //console.log('by', telem);\n" +
      "      } else {\n" +
      "        console.log('Invalid parameter', arguments[1])\n" +
      "      }\n" +
      "    } else {\n" +
      "      telem = arguments[1];\n" +
      "      rect = telem.getBoundingClientRect();\n" +
      "      x = rect.x;\n" +
      "      y = rect.y;\n" +
      "    }\n" +
      "\n" +
      "    console.log('to', x, y, 'rect', rect);\n" +
      "\n" +
      "    dispatchEvent('mousemove', telem, x, y);\n" +
      "    dispatchEvent('dragenter', telem, x, y, dt);\n" +
      "    dispatchEvent('dragover', telem, x, y, dt);\n" +
      "    dispatchEvent('drop', telem, x, y, dt);\n" +
      "    dispatchEvent('dragend', telem, x, y, dt);\n" +
      "    dispatchEvent('mouseup', telem, x, y);\n",
      wElement,
      target.wElement
    );

    return this;
  }

  /**
   * Same scripted drag, but the drop target is whatever document.elementFromPoint finds at the
   * given viewport coordinates.
   */
  public IUiDriverElement dndTo(int toX, int toY) {

    switchToFrame();

    // In 'to' mode the passed coordinates replace the source position outright; screenX and
    // screenY are set only when both coordinates are truthy, so a coordinate of 0 skips them.
    jsExec.executeScript(
      "\n" +
      "    function createEvent(eventName, options) {\n" +
      "      var event = document.createEvent(\"CustomEvent\");\n" +
      "      event.initCustomEvent(eventName, true, true, null);\n" +
      "\n" +
      "      event.view = window;\n" +
      "      event.detail = 0;\n" +
      "      event.ctlrKey = false;\n" +
      "      event.altKey = false;\n" +
      "      event.shiftKey = false;\n" +
      "      event.metaKey = false;\n" +
      "      event.button = 0;\n" +
      "      event.relatedTarget = null;\n" +
      "\n" +
      "      /* if the clientX and clientY options are specified,\n" +
      "      also calculated the desired screenX and screenY values */\n" +
      "      if (options.clientX && options.clientY) {\n" +
      "        event.screenX = window.screenX + options.clientX;\n" +
      "        event.screenY = window.screenY + options.clientY;\n" +
      "      }\n" +
      "\n" +
      "      /* copy the rest of the options into\n" +
      "      the event object */\n" +
      "      for (var prop in options) {\n" +
      "        event[prop] = options[prop];\n" +
      "      }\n" +
      "\n" +
      "      return event;\n" +
      "    }\n" +
      "\n" +
      "    function dispatchEvent(type, elem, x, y, dt) {\n" +
      "\n" +
      "      let mev;\n" +
      "      if (dt) {\n" +
      "        mev = new createEvent(type, { clientX: x, clientY: y, dataTransfer: dt });\n" +
      "      } else {\n" +
      "        mev = new createEvent(type, { clientX: x, clientY: y });\n" +
      "      }\n" +
      "\n" +
      "      let cancelled = !elem.dispatchEvent(mev);\n" +
      "\n" +
      "      // console.log(cancelled);\n" +
      "    }\n" +
      "\n" +
      "    let elem = arguments[0];\n" +
      "    let rect = elem.getBoundingClientRect();\n" +
      "    let x = rect.x;\n" +
      "    let y = rect.y;\n" +
      "\n" +
      "    console.log('from', x, y, 'rect', rect);\n" +
      "\n" +
      "    let dt = {\n" +
      "      dropEffect: \"none\",\n" +
      "      effectAllowed: \"all\",\n" +
      "      files: [],\n" +
      "      items: [],\n" +
      "      types: [],\n" +
      "      data: {},\n" +
      "      setData(format, data) {\n" +
      "        //console.log('setData', format, data);\n" +
      "        this.data[format] = data;\n" +
      "        this.items.push(data);\n" +
      "        this.types.push(format);\n" +
      "      },\n" +
      "      getData(format) {\n" +
      "        return (format in this.data) ? this.data[format] : ''\n" +
      "      }\n" +
      "    }\n" +
      "\n" +
      "    dispatchEvent('mousedown', elem, x, y);\n" +
      "    dispatchEvent('dragstart', elem, x, y, dt);\n" +
      "    dispatchEvent('drag', elem, x, y);\n" +
      "\n" +
      "    let telem;\n" +
      "\n" +
      "    if (arguments[2] !== void (0)) {\n" +
      "\n" +
      "      if (arguments[1] === 'to') {\n" +
      "        x = arguments[2];\n" +
      "        y = arguments[3];\n" +
      "        telem = document.elementFromPoint(x, y);\n" +
      "    //console.log('to', telem);\n" +
      "      } else if (arguments[1] === 'by') {\n" +
      "        x = x + arguments[2];\n" +
      "        y = y + arguments[3];\n" +
      "        telem = document.elementFromPoint(x, y);\n" +
      "    //console.log('by', telem);\n" +
      "      } else {\n" +
      "        console.log('Invalid parameter', arguments[1])\n" +
      "      }\n" +
      "    } else {\n" +
      "      telem = arguments[1];\n" +
      "      rect = telem.getBoundingClientRect();\n" +
      "      x = rect.x;\n" +
      "      y = rect.y;\n" +
      "    }\n" +
      "\n" +
      "    console.log('to', x, y, 'rect', rect);\n" +
      "\n" +
      "    dispatchEvent('mousemove', telem, x, y);\n" +
      "    dispatchEvent('dragenter', telem, x, y, dt);\n" +
      "    dispatchEvent('dragover', telem, x, y, dt);\n" +
      "    dispatchEvent('drop', telem, x, y, dt);\n" +
      "    dispatchEvent('dragend', telem, x, y, dt);\n" +
      "    dispatchEvent('mouseup', telem, x, y);\n",
      wElement,
      "to",
      toX,
      toY
    );

    return this;
  }

  /**
   * Same scripted drag, with the drop point offset from the source element's top-left corner.
   */
  public IUiDriverElement dndBy(int byX, int byY) {

    switchToFrame();

    // In 'by' mode the offsets are added to the source rect; for a source at (100, 50), dndBy(30,
    // -10) drops on the element found at (130, 40).
    jsExec.executeScript(
      "\n" +
      "    function createEvent(eventName, options) {\n" +
      "      var event = document.createEvent(\"CustomEvent\");\n" +
      "      event.initCustomEvent(eventName, true, true, null);\n" +
      "\n" +
      "      event.view = window;\n" +
      "      event.detail = 0;\n" +
      "      event.ctlrKey = false;\n" +
      "      event.altKey = false;\n" +
      "      event.shiftKey = false;\n" +
      "      event.metaKey = false;\n" +
      "      event.button = 0;\n" +
      "      event.relatedTarget = null;\n" +
      "\n" +
      "      /* if the clientX and clientY options are specified,\n" +
      "      also calculated the desired screenX and screenY values */\n" +
      "      if (options.clientX && options.clientY) {\n" +
      "        event.screenX = window.screenX + options.clientX;\n" +
      "        event.screenY = window.screenY + options.clientY;\n" +
      "      }\n" +
      "\n" +
      "      /* copy the rest of the options into\n" +
      "      the event object */\n" +
      "      for (var prop in options) {\n" +
      "        event[prop] = options[prop];\n" +
      "      }\n" +
      "\n" +
      "      return event;\n" +
      "    }\n" +
      "\n" +
      "    function dispatchEvent(type, elem, x, y, dt) {\n" +
      "\n" +
      "      let mev;\n" +
      "      if (dt) {\n" +
      "        mev = new createEvent(type, { clientX: x, clientY: y, dataTransfer: dt });\n" +
      "      } else {\n" +
      "        mev = new createEvent(type, { clientX: x, clientY: y });\n" +
      "      }\n" +
      "\n" +
      "      let cancelled = !elem.dispatchEvent(mev);\n" +
      "\n" +
      "      // console.log(cancelled);\n" +
      "    }\n" +
      "\n" +
      "    let elem = arguments[0];\n" +
      "    let rect = elem.getBoundingClientRect();\n" +
      "    let x = rect.x;\n" +
      "    let y = rect.y;\n" +
      "\n" +
      "    console.log('from', x, y, 'rect', rect);\n" +
      "\n" +
      "    let dt = {\n" +
      "      dropEffect: \"none\",\n" +
      "      effectAllowed: \"all\",\n" +
      "      files: [],\n" +
      "      items: [],\n" +
      "      types: [],\n" +
      "      data: {},\n" +
      "      setData(format, data) {\n" +
      "        //console.log('setData', format, data);\n" +
      "        this.data[format] = data;\n" +
      "        this.items.push(data);\n" +
      "        this.types.push(format);\n" +
      "      },\n" +
      "      getData(format) {\n" +
      "        return (format in this.data) ? this.data[format] : ''\n" +
      "      }\n" +
      "    }\n" +
      "\n" +
      "    dispatchEvent('mousedown', elem, x, y);\n" +
      "    dispatchEvent('dragstart', elem, x, y, dt);\n" +
      "    dispatchEvent('drag', elem, x, y);\n" +
      "\n" +
      "    let telem;\n" +
      "\n" +
      "    if (arguments[2] !== void (0)) {\n" +
      "\n" +
      "      if (arguments[1] === 'to') {\n" +
      "        x = arguments[2];\n" +
      "        y = arguments[3];\n" +
      "        telem = document.elementFromPoint(x, y);\n" +
      "    //console.log('to', telem);\n" +
      "      } else if (arguments[1] === 'by') {\n" +
      "        x = x + arguments[2];\n" +
      "        y = y + arguments[3];\n" +
      "        telem = document.elementFromPoint(x, y);\n" +
      "    //console.log('by', telem);\n" +
      "      } else {\n" +
      "        console.log('Invalid parameter', arguments[1])\n" +
      "      }\n" +
      "    } else {\n" +
      "      telem = arguments[1];\n" +
      "      rect = telem.getBoundingClientRect();\n" +
      "      x = rect.x;\n" +
      "      y = rect.y;\n" +
      "    }\n" +
      "\n" +
      "    console.log('to', x, y, 'rect', rect);\n" +
      "\n" +
      "    dispatchEvent('mousemove', telem, x, y);\n" +
      "    dispatchEvent('dragenter', telem, x, y, dt);\n" +
      "    dispatchEvent('dragover', telem, x, y, dt);\n" +
      "    dispatchEvent('drop', telem, x, y, dt);\n" +
      "    dispatchEvent('dragend', telem, x, y, dt);\n" +
      "    dispatchEvent('mouseup', telem, x, y);\n",
      wElement,
      "by",
      byX,
      byY
    );
    return this;
  }

  /**
   * Returns null when the element was never found; otherwise it refreshes the mobile context and
   * frame, fills the attribute and style maps and caches the text, then returns itself.
   */
  @Override
  public CUiDriverElement collectData() {

    CUiDriverElement retVal = null;
    if (elementExists()) {
      setContext(defTimeout);
      switchToFrame();
      getConfigData();
      text = getText();
      retVal = this;
    }
    return retVal;
  }

  public Struct.Rectangle getRect() {

    Struct.Rectangle retVal = new Struct.Rectangle();
    // Copies Selenium's rectangle field by field into the framework's own Struct type so callers
    // do not depend on Selenium classes.
    Rectangle rect = wElement.getRect();
    retVal.x = rect.x;
    retVal.y = rect.y;
    retVal.width = rect.width;
    retVal.height = rect.height;
    return retVal;
  }

  /*
   * Initialize a UI element. This method does the basic job, & also fills in the data for a particular element instance.
   */
  public IUiDriverElement init(int... optTimeout) {

    // Order matters: the mobile context is set before switching frames, and both happen before the
    // lookup, because the lookup runs in whatever context and frame are current.
    int timeout = (optTimeout.length > 0) ? optTimeout[0] : defTimeout;
    ignoreValidate = true;
    setContext(timeout);
    switchToFrame();
    long begin = System.currentTimeMillis();
    // Errors from a previous init() are dropped so the log below describes only this attempt.
    initErrors.clear();
    initHelper(timeout);
    ignoreValidate = false;
    // The maps are emptied so stale values from an earlier element instance do not survive;
    // collectData() refills them.
    attributes.clear();
    styles.clear();
    if (wElement == null) {
      if (isMobile && loc instanceof By.ByClassName) {
        LOG.warn("Beware: The class selector works differently in the android context " + "it is not the class attribute but the class name of the element");
      }

      // Inserted at index 0 so the summary leads the joined log, ahead of the path lines
      // dumpPath() adds next.
      initErrors.add(0, "We are in trouble did not find element eventually throw an exception >" + loc.toString());
      dumpPath(getPath());
      LOG.error(String.join("\n", initErrors));
    } else {
      if (wElement instanceof RemoteWebElement) {
        rwElement = (RemoteWebElement) wElement;
      } else {
        // This would be something like the native app
        LOG.warn("Not a remote web driver element {}", name);
        rwElement = null;
      }
      // The tag#id path is stored for later diagnostics; on non-browser pages it is a fixed
      // placeholder string.
      cssPath = getCSSPath(wElement);
    }
    long elapsedTime = System.currentTimeMillis() - begin;
    // Logs any init that took more than WAIT_DELAY ms, with the allowed timeout shown in
    // milliseconds for comparison.
    if (elapsedTime > WAIT_DELAY) {
      // This is for debugging to a look for hard-wired waits
      LOG.info("Waited for {} def {} > {}", elapsedTime, timeout * MSEC_IN_SEC, name);
    }
    return this;
  }

  public IUiDriverElement pause(int msecs) {

    // Actions.pause only adds a pause to the shared action sequence; it takes effect when a later
    // perform() runs on the same builder and does not sleep here.
    driverActions.pause(msecs);
    return this;
  }

  public IUiDriverElement jsClick() {

    switchToFrame();
    // A script click skips Selenium's visibility and overlap checks, yet still runs the click
    // action afterwards.
    jsExec.executeScript("arguments[0].click();", wElement);
    if (clickAction != null) {
      clickAction.performAction();
    }

    return this;
  }

  public IUiDriverElement moveByOffset(int x, int y) {

    // Moves relative to the current pointer position and does not switch frames first.
    driverActions.moveByOffset(x, y).perform();
    return this;
  }

  public IUiDriverElement moveTo() {

    switchToFrame();
    driverActions.moveToElement(wElement).perform();
    return this;
  }

  public IUiDriverElement moveTo(int x, int y) {

    switchToFrame();
    driverActions.moveToElement(wElement, x, y).perform();
    return this;
  }

  public IUiDriverElement scrollintoview() {

    // Does not switch frames first, so the element's frame must already be current.
    jsExec.executeScript("arguments[0].scrollIntoView(true);", wElement);
    pause(100);
    return this;
  }

  public IUiDriverElement release() {

    switchToFrame();
    driverActions.release().perform();
    return this;
  }

  public IUiDriverElement sendKeys(CharSequence inputText) {

    switchToFrame();
    wElement.sendKeys(inputText);
    return this;
  }

  public IUiDriverElement setClickAction(IAction clickAction) {

    this.clickAction = clickAction;
    return this;
  }

  public IUiDriverElement setDefaultTimeout(int timeout) {

    defTimeout = timeout;
    return this;
  }

  public IUiDriverElement switchToFrame() {

    // Only browser pages have frames here; the page's shared currentFrame records which frame the
    // driver is in, so nothing is switched when this element's frame is already current.
    if ((owningPage instanceof CBrowserPage) && (owningFrame != owningPage.currentFrame)) {
      if (owningFrame == null) {
        uiWebDriver.switchTo().defaultContent();
      } else {
        // The previous frame is passed in so the frame object can handle the move from where the
        // driver is now.
        owningFrame.setAsCurrent(owningPage.currentFrame);
      }
      // Updates the shared page state so later calls from any element on this page see the new
      // frame.
      owningPage.currentFrame = owningFrame;
    }
    return this;
  }

  ///////////////// DO NOT USE THIS YET ///////////////////

  // Not implemented: logs an error and terminates the process
  public IUiDriverElement waitForAngular() {
    LOG.error("Not implemented");
    // Terminates the JVM with status 1, so the return below is never reached.
    System.exit(1);
    return this;
  }

  public IUiDriverElement waitForElementToDisappear(int... optTimeout) {

    int timeout = (optTimeout.length > 0) ? optTimeout[0] : defTimeout;

    switchToFrame();
    WebDriverWait wait = new WebDriverWait(uiWebDriver, timeout);
    // Throws TimeoutException from WebDriverWait if the element is still visible after timeout
    // seconds; there is no boolean result.
    wait.until(ExpectedConditions.invisibilityOfElementLocated(loc));
    return this;
  }

  // <h3>Waits until the isTrue method does not return null or false or timeOut</h3>
  // Functionality also supported by the method above
  public <R> R waitUntil(final Supplier<R> isTrue, final int timeOut) {
    // Same polling rules as waitfunc, but takes a Supplier with no argument and is an instance
    // method.
    R retVal = null;
    Exception lastEx = null;
    long endTime = System.currentTimeMillis() + (timeOut) * (long) MSEC_IN_SEC;
    boolean done = false;
    do {
      try {
        retVal = isTrue.get();
        if (System.currentTimeMillis() > endTime) {
          done = true;
        } else {
          // test to see if we are done.
          done = (null != retVal) && ((Boolean.class != retVal.getClass()) || Boolean.TRUE.equals(retVal));
        }
      } catch (Exception ex) {
        lastEx = ex;
        done = System.currentTimeMillis() > endTime;
      }
      if (!done) {
        try {
          Thread.sleep(WAIT_DELAY);
        } catch (Exception ex) {
          lastEx = ex;
        }
      }
    } while (!done);
    if ((null == retVal) && (null != lastEx)) {
      LOG.error("Exception during wait", lastEx);
    }
    return retVal;
  }

  boolean isSelected() {

    switchToFrame();
    return wElement.isSelected();
  }

  List<WebElement> getElements(IJSONA locator) {

    By locatorDefined = getLocator(locator);
    switchToFrame();
    List<WebElement> retVal;
    try {
      // Wait for an element matching the criteria to be present
      // before attempting to return our list
      waitForPresence(locatorDefined, defTimeout);
      // Searches inside this element when it was found, otherwise across the whole driver; the
      // presence wait before it always searches the whole driver.
      retVal = (wElement == null) ? uiWebDriver.findElements(locatorDefined) : wElement.findElements(locatorDefined);
    } catch (WebDriverException ex) {
      // TimeoutException is a WebDriverException, so a locator with no matches yields an empty
      // list instead of an exception.
      retVal = new ArrayList<>();
      dumpPath(getPath("Unknown", locatorDefined));
      LOG.error("error in getElements", ex);
    }
    return retVal;
  }

  static List<WebElement> getElements(WebDriver driver, IJSONA locator, int... timeout) {

    By locatorDefined = getLocator(locator);
    // Defaults to 10 seconds, not to any element's defTimeout, since no element is involved.
    int lTimeout = (timeout.length > 0) ? timeout[0] : 10;
    List<WebElement> retVal;
    try {
      // Wait for an element matching the criteria to be present
      // before attempting to return our list
      WebDriverWait wait = new WebDriverWait(driver, lTimeout);
      wait.until(ExpectedConditions.presenceOfElementLocated(locatorDefined));
      retVal = driver.findElements(locatorDefined);
    } catch (WebDriverException ex) {
      retVal = new ArrayList<>();
      LOG.error("error in getElements", ex);
    }
    return retVal;
  }

  CUiDriverElement switchToSelf() {

    // validate() only logs; the switch is attempted even when wElement is null, and the page's
    // currentFrame is not updated here.
    validate();
    uiWebDriver.switchTo().frame(wElement);
    return this;
  }

  // Switches the driver into the given frame element and records it as the page's current frame
  protected void switchToFrame(IUiDriverElement element) {
    uiWebDriver.switchTo().frame(((CUiDriverElement) element).wElement);
    // The argument must really be a CFrame, because the cast makes it the page's current frame.
    owningPage.currentFrame = (CFrame) element;
  }

  private static By getLocator(IJSONA locator) {

    // Expects a JSON array of at least strategy and value, for example ["css", "div.menu"], which
    // gives By.cssSelector("div.menu").
    String locStr = (String) locator.get(1);
    By locatorVal;
    switch (locator.get(0).toString()) {
      case "id":
        locatorVal = By.id(locStr);
        break;
      case "class":
        locatorVal = By.className(locStr);
        break;
      case "name":
        locatorVal = By.name(locStr);
        break;
      case "xpath":
        locatorVal = By.xpath(locStr);
        break;
      case "css":
        locatorVal = By.cssSelector(locStr);
        break;
      case "tag":
        locatorVal = By.tagName(locStr);
        break;
      default:
        // Take a default that gives a chance of finding an element.
        locatorVal = By.id(locStr);
    }
    return locatorVal;
  }

  // Looks up the most specific "<runtime>/loc" entry, falling back to "/loc"
  private IJSONA getLocator(IJSONO elementConfig) {

    // Tries progressively shorter runtime prefixes; for a runtime "a/b/c" the keys tried are
    // "a/b/c/loc", "a/b/loc" and "a/loc", and then rt becomes empty because lastIndexOf gives -1,
    // clamped to 0.
    String rt = owningPage.getRuntime();
    IJSONA tLoc = null;
    while (!rt.isEmpty() && (null == tLoc)) {
      tLoc = (IJSONA) elementConfig.get(rt + "/loc");
      rt = rt.substring(0, Math.max(0, rt.lastIndexOf("/")));
    }

    // The plain "/loc" entry is the fallback when no runtime-specific locator exists, and may
    // itself be null.
    return (null != tLoc) ? tLoc : (IJSONA) elementConfig.get("/loc");
  }

  @Nullable
  private IFrame getOwningFrame(CConfig config) {
    IFrame configFrame = config.owningFrame;
    // A frame from the config wins, then the parent's frame, so children of a framed element
    // inherit its frame; null means the top-level document.
    return (null != configFrame)
      ? configFrame
      : (null != parent)
      ? parent.owningFrame
      : null;
  }

  @Nullable
  private Const.EnMobileUiContext getMobileContext(IJSONA locator, CUiDriverElement parent) {
    String strLoc = (String) locator.get(2);
    // A third locator entry names the context, case-insensitively; without it the parent's context
    // is inherited, and top-level elements get NONE. A name that is not an EnMobileUiContext
    // constant makes valueOf throw.
    return (null == strLoc) ? ((null == parent) ? Const.EnMobileUiContext.NONE : parent.mobileContext) : Const.EnMobileUiContext.valueOf(strLoc.toUpperCase());
  }

  private void initHelper(int timeout) {

    // Polls every WAIT_DELAY ms until found or the deadline passes; the do-while makes at least
    // one attempt, so a timeout of 0 still tries once.
    long endTime = System.currentTimeMillis() + (timeout) * (long) MSEC_IN_SEC;
    Exception lastEx = null;
    // Cleared first so that a failed search leaves wElement null rather than keeping a stale
    // element.
    wElement = null;
    do {
      try {
        if (null == parent) {
          // top level element
          wElement = uiWebDriver.findElement(loc);
        } else {
          // get element from parent
          if (null == parent.wElement) {
            wElement = null;
            LOG.warn("Did you forget to initialize parent");
            dumpPath(parent.getPath());
            // Retrying cannot help while the parent is unresolved, so the search ends at once and
            // the diagnostics land in initErrors.
            break;
          }
          wElement = parent.wElement.findElement(loc);
        }
      } catch (Exception ex) {
        // Not-found exceptions are expected on every miss; only the latest is kept for the report
        // below.
        lastEx = ex;
      }
      if (wElement != null) {
        break;
      }
      try {
        Thread.sleep(WAIT_DELAY);
      } catch (Exception ex) {
        lastEx = ex;
      }
    } while (System.currentTimeMillis() < endTime);
    // The stack trace is printed only for a real wait, so zero-timeout probes that miss stay
    // quiet.
    if ((null == wElement) && (null != lastEx) && (0 != timeout)) {
      lastEx.printStackTrace();
    }
  }

  // ========================================================
  // PRIVATE HELPER METHODS
  // ========================================================
  private void initConstructor() {
  }

  // Waits only for the element to be present, not displayed
  private void waitForPresence(By loc, int timeout) {
    // Waits for the locator anywhere in the current frame, not inside this element.
    WebDriverWait wait = new WebDriverWait(uiWebDriver, timeout);
    wait.until(ExpectedConditions.presenceOfElementLocated(loc));
  }

  private void validate() {

    // Warns and records the path only; callers go on to use wElement whether or not it was found.
    if ((null == wElement) && (!ignoreValidate)) {
      LOG.warn(" Did you forget to initialize ");
      dumpPath(getPath());
    }
  }

  private void dumpPath(String[] path) {

    // The frame name comes from casting the page's current frame, so frames are expected to be
    // CUiDriverElement instances.
    initErrors.add("Current Frame is " + ((owningPage.currentFrame == null) ? "No Frame" : ((CUiDriverElement) owningPage.currentFrame).name));
    initErrors.add(path[0]);
    initErrors.add(path[1]);
    // When a parent exists and was found, its tag#id path shows where the search was rooted.
    if (null != parent) {
      // We could not find the element using the parent this is a helpful thing
      if (null != parent.wElement) {
        initErrors.add("Parent CSS Path: " + getCSSPath(parent.wElement));
      }
    }
  }

  private String[] getPath() {

    return getPath(null, null);
  }

  /**
   * Builds a name chain and a locator chain from the outermost ancestor down to this element,
   * optionally extended by one more child. For element "btn" under top-level "form" in frame
   * "main", the names give "Frame: main > form > btn".
   */
  private String[] getPath(String eleName, By locator) {

    StringBuilder sbName = new StringBuilder();
    StringBuilder sbLoc = new StringBuilder();
    if (null != eleName) {
      sbName.append(" > ").append(eleName);
      sbLoc.append(" > ").append(locator.toString());
    }
    sbName.insert(0, name);
    sbLoc.insert(0, loc.toString());
    CUiDriverElement thisParent = parent;
    while (thisParent != null) {
      sbName.insert(0, " > ");
      sbLoc.insert(0, " > ");
      sbName.insert(0, thisParent.name);
      sbLoc.insert(0, thisParent.loc.toString());
      // The walk goes on while there are ancestors and stops at the first parentless ancestor that
      // has a frame, adding that frame as the head; the element's own frame is not shown when it
      // has no parent.
      if ((null != thisParent.parent) || (null == thisParent.owningFrame)) {
        thisParent = thisParent.parent;
      } else {
        sbName.insert(0, " > ");
        sbLoc.insert(0, " > ");
        sbName.insert(0, ((CUiDriverElement) thisParent.owningFrame).name);
        // Only the name chain gets the "Frame: " prefix; the locator chain just starts with the
        // frame's locator.
        sbLoc.insert(0, ((CUiDriverElement) thisParent.owningFrame).loc);
        sbName.insert(0, "Frame: ");
        break;
      }
    }
    return new String[]{sbName.toString(), sbLoc.toString()};
  }

  private void getConfigData() {

    switchToFrame();
    // Values are read fresh from the driver each time, so the maps reflect the page at the moment
    // collectData() runs.
    if (null != reqAttrs) {
      for (String attr : reqAttrs) {
        attributes.put(attr, wElement.getAttribute(attr));
      }
    }
    if (null != reqStyles) {
      for (String style : reqStyles) {
        styles.put(style, wElement.getCssValue(style));
      }
    }
  }

  private String getCSSPath(WebElement pathToElement) {

    // Native app pages have no DOM to walk, so they get this fixed text.
    String cssPath = "Not implemented for native apps";
    if (owningPage instanceof CBrowserPage) {
      // Builds a "tag#id" path from the document root down to the element
      switchToFrame();
      // The script walks parentNode up at most 100 levels and stops at the first node without a
      // tagName, such as the document. For a button in div#main in body the result is "html body
      // div#main button " with a trailing space.
      cssPath = jsExec.executeScript(
        "var el = arguments[0];  count = 0;\n" +
        "  var path = '';\n" +
        "  while (el && (count < 100)) {\n" +
        "    count++;\n" +
        "    var tpath = el.tagName;\n" +
        "    if (tpath) {\n" +
        "      tpath = tpath.toLowerCase();\n" +
        "      if (el.id) {\n" +
        "        tpath += '#' + el.id;\n" +
        "      }\n" +
        "      path = tpath + ' ' + path;\n" +
        "      el = el.parentNode;\n" +
        "    } else {\n" +
        "        break;\n" +
        "    }\n" +
        "  }\n" +
        "  return path;",
        pathToElement
      ).toString();
    }
    return cssPath;
  }

  private void setContext(int timeout) {
    // Context switching applies only to mobile sessions, and only when the page's shared
    // currentContext differs from what this element needs.
    if (isMobile) {
      if (owningPage.currentContext != mobileContext) {
        // Only NATIVE selects the native context; every other value, including NONE, leads to a
        // webview search.
        owningPage.currentContext = (mobileContext == Const.EnMobileUiContext.NATIVE)
          ? setNativeContext()
          : setWebViewContext(timeout);
      }
    }
  }

  private Const.EnMobileUiContext setNativeContext() {
    uiAppiumDriver.context("NATIVE_APP");
    return Const.EnMobileUiContext.NATIVE;
  }

  /**
   * Starts from the page's current context so that a failed search returns it unchanged and
   * setContext() keeps the page state as it was.
   */
  private Const.EnMobileUiContext setWebViewContext(int timeout) {
    Const.EnMobileUiContext mobContext = owningPage.currentContext;
    long endTime = System.currentTimeMillis() + (timeout) * (long) MSEC_IN_SEC;
    while (System.currentTimeMillis() < endTime) {
      // Contexts are scanned only on Android drivers; on other drivers the loop just sleeps until
      // the deadline and the previous context is returned.
      if (uiAppiumDriver instanceof AndroidDriver) {
        Iterator<String> contexts = uiAppiumDriver.getContextHandles().iterator();
        while (contexts.hasNext()) {
          String context = contexts.next();
          // The first handle containing "WEBVIEW" is taken, so with several webviews the order of
          // getContextHandles decides which is used.
          if (context.contains("WEBVIEW")) {
            uiAppiumDriver.context(context);
            System.out.println("Switched to " + context);
            mobContext = Const.EnMobileUiContext.WEBVIEW;
            break;
          }
        }
      }
      if (mobContext == Const.EnMobileUiContext.WEBVIEW) {
        // We are at the context we want so we don't need to wait any longer
        endTime = 0;
      } else {
        try {
          Thread.sleep(WAIT_DELAY);
        } catch (InterruptedException ex) {
          LOG.info("in setWebViewContext");
          ex.printStackTrace();
        }
      }
    }
    if (mobContext != Const.EnMobileUiContext.WEBVIEW) {
      LOG.error("Cannot find webview context to set for element {}", name);
    }
    return mobContext;
  }
}
