/*
 * Holds plain value types; Rectangle is an element's position and size.
 */
package com.bh.at.iuiutils;

public class Struct {

  public static class Rectangle {
    public int x;
    public int y;
    public int width;
    public int height;
  }
}
