package com.bh.at.iuiutils;

public interface IFrame extends IUiDriverElement {

  /**
   * Leaves the driver inside this frame, wherever currentFrame (null for the top document) is.
   */
  void setAsCurrent(IFrame currentFrame);
}
