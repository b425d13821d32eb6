package com.bh.icommonbaseutils;

/**
 * A JSON array.
 */
public interface IJSONA {

  /**
   * Gives null past the end.
   */
  Object get(int index);
}
