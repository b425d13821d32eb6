package com.bh.at.uiutils;

import com.bh.at.iuiutils.IConfig;
import com.bh.at.iuiutils.IFrame;
import com.bh.at.iuiutils.IUiDriverElement;
import com.bh.icommonbaseutils.IJSONO;

import org.openqa.selenium.WebElement;

/**
 * What an element is made from: its page, its JSON config, and where it stands.
 */
public class CConfig implements IConfig {

  final CBasePage page;
  final IJSONO elementConfig;
  final IUiDriverElement parent;
  final IFrame owningFrame;
  final WebElement element;
  final Object configEx;

  /**
   * parent, owningFrame (null for the top document or the parent's frame), an already found
   * element and configEx may be null.
   */
  public CConfig(CBasePage page, IJSONO elementConfig, IUiDriverElement parent, IFrame owningFrame, WebElement element, Object configEx) {
    this.page = page;
    this.elementConfig = elementConfig;
    this.parent = parent;
    this.owningFrame = owningFrame;
    this.element = element;
    this.configEx = configEx;
  }
}
