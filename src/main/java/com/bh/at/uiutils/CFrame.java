package com.bh.at.uiutils;

import com.bh.at.iuiutils.IConfig;
import com.bh.at.iuiutils.IFrame;

/**
 * An iframe; elements whose config names it as their frame are searched inside it.
 */
public class CFrame extends CUiDriverElement implements IFrame {

  public CFrame(IConfig config) {
    super(config);
  }

  @Override
  public void setAsCurrent(IFrame currentFrame) {
    // First to the frame that holds this one (the page records it), then into this one.
    switchToFrame();
    switchToSelf();
  }
}
