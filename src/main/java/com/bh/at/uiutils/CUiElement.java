package com.bh.at.uiutils;

import com.bh.at.iuiutils.IConfig;

/**
 * Any element that is not a frame.
 */
public class CUiElement extends CUiDriverElement {

  public CUiElement(IConfig config) {
    super(config);
  }
}
