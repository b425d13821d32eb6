package com.bh.icommonbaseutils;

/**
 * A JSON object.
 */
public interface IJSONO {

  Object get(String key);
}
