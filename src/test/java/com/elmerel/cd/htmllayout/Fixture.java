package com.elmerel.cd.htmllayout;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.UIManager;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Sets up what a host application sets up before the library's classes load, and makes test data.
 */
public class Fixture {

  static {
    UIManager.put("font", new Font("Dialog", Font.PLAIN, 12));
  }

  public static Document parse(String xhtml) throws Exception {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(new ByteArrayInputStream(xhtml.getBytes("UTF-8")));
  }

  public static File writePng(File file, int width, int height, Color color) throws Exception {
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(color);
    g.fillRect(0, 0, width, height);
    g.dispose();
    ImageIO.write(image, "png", file);
    return file;
  }

  /** Counts the pixels in the rectangle that differ from the colour given. */
  public static int countOtherThan(BufferedImage image, int rgb, int x, int y, int w, int h) {
    int n = 0;
    for (int i = x; i < x + w; i++) {
      for (int j = y; j < y + h; j++) {
        if ((image.getRGB(i, j) & 0xffffff) != (rgb & 0xffffff)) {
          n++;
        }
      }
    }
    return n;
  }
}
