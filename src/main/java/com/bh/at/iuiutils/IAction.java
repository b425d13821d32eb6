package com.bh.at.iuiutils;

/**
 * An action run after an element is clicked (see setClickAction).
 */
public interface IAction {

  void performAction();
}
