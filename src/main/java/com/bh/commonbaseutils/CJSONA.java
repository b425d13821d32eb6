package com.bh.commonbaseutils;

import com.bh.icommonbaseutils.IJSONA;

import java.util.ArrayList;

/**
 * A JSON array, made by CJSONO.parse.
 */
public class CJSONA extends ArrayList<Object> implements IJSONA {

  @Override
  public Object get(int index) {
    // An entry past the end is an optional one left out.
    return (index < size()) ? super.get(index) : null;
  }
}
