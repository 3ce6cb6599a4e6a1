package com.elmerel.fonts;

import java.awt.Font;

/**
 * Stand-in for the font library's FontManager, which can't be had: it hands out the AWT font of
 * that name, style and size.
 */
public class FontManager {

  public static Font getFont(String name, int style, int size) {
    return new Font(name, style, size);
  }
}
