/*
 * Describes a UI element driven through a WebDriver: reads, waits, typing, clicks, pointer moves,
 * drags and script calls. Most actions return the element itself, so calls chain, as in
 * clearText().sendKeys(text). Waits take an optional timeout as trailing int varargs, and the
 * element also keeps a default timeout of its own.
 */
package com.bh.at.iuiutils;

import java.util.function.Supplier;

/**
 * An element driven through a WebDriver.
 */
public interface IUiDriverElement extends IElement {

  CharSequence getKeySeq(String key);

  Object highlight();

  /**
   * The element and then args are handed to the script; the browser tests read the element as
   * arguments[0].
   */
  Object jsExecuteScript(String script, Object... args);

  Object jsExecuteMethod(String method);

  String getAttribute(String attribute);

  String getMAttribute(String attribute);

  String getStyle(String propertyName);

  String getTagName();

  String getText();

  String getValue();

  String getTextValue();

  boolean elementExists();

  boolean isEnabled();

  boolean textToBePresent(String text, int... optTimeout);

  boolean waitForElementTobeDisplayed(int... optTimeout);

  boolean waitForElementTobeEnabled(int... optTimeout);

  boolean waitForRefresh(int... optTimeout);

  boolean waitForRefreshEx(int... optTimeout);

  /**
   * Reads back what setDefaultTimeout stored.
   */
  int getDefTimeout();

  IUiDriverElement clearText();

  IUiDriverElement click();

  IUiDriverElement clickAt(int x, int y);

  IUiDriverElement clickAndHold();

  IUiDriverElement contextClick();

  IUiDriverElement deleteText();

  IUiDriverElement doubleClick();

  IUiDriverElement dragAndDrop(IUiDriverElement toElement);

  IUiDriverElement dragAndDropBy(int x, int y);

  IUiDriverElement dnd(IUiDriverElement targetEle);

  IUiDriverElement dndTo(int toX, int toY);

  IUiDriverElement dndBy(int byX, int byY);

  /**
   * Narrows IElement's return type so that a chain after collectData keeps the driver element's
   * methods.
   */
  @Override
  IUiDriverElement collectData();

  /**
   * Gives the library's own Rectangle rather than Selenium's, so callers need only this package.
   */
  Struct.Rectangle getRect();

  IUiDriverElement init(int... optTimeout);

  IUiDriverElement pause(int msecs);

  IUiDriverElement jsClick();

  IUiDriverElement moveByOffset(int x, int y);

  IUiDriverElement moveTo();

  IUiDriverElement moveTo(int x, int y);

  IUiDriverElement scrollintoview();

  IUiDriverElement release();

  IUiDriverElement sendKeys(CharSequence inputText);

  IUiDriverElement setClickAction(IAction clickAction);

  IUiDriverElement setDefaultTimeout(int timeout);

  IUiDriverElement switchToFrame();

  IUiDriverElement waitForAngular();

  IUiDriverElement waitForElementToDisappear(int... optTimeout);

  <R> R waitUntil(Supplier<R> isTrue, int timeOut);
}
