/*
 * Describes an element that can say whether it is shown and gather its data.
 */
package com.bh.at.iuiutils;

public interface IElement {

  boolean isDisplayed();

  IElement collectData();
}
