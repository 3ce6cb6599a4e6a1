/*
 * Paints tooltips into offscreen images to check their size and pixels: an ImageToolTip takes its
 * image's size and shows the image, and an InvisibleToolTip leaves a black image all black. The
 * paint helper lays out the tip at the given size before painting it.
 */
package com.elmerel.cd.htmllayout;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.swing.JToolTip;

import org.junit.Test;

public class ToolTipTest extends Fixture {

  private static BufferedImage paint(JToolTip tip, Dimension size) {
    tip.setSize(size);
    tip.doLayout();
    BufferedImage target = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = target.createGraphics();
    tip.paint(g);
    g.dispose();
    return target;
  }

  @Test
  public void imageToolTipShowsTheImage() throws Exception {
    BufferedImage red = new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = red.createGraphics();
    g.setColor(Color.red);
    g.fillRect(0, 0, 30, 20);
    ImageToolTip tip = new ImageToolTip(red);
    assertEquals(new Dimension(30, 20), tip.getPreferredSize());
    // The centre pixel (15,10) of the 30 by 20 tip must be the image's red.
    assertEquals(Color.red.getRGB(), paint(tip, tip.getPreferredSize()).getRGB(15, 10));
  }

  @Test
  public void invisibleToolTipPaintsNothing() {
    // A new RGB image starts all black, so after painting no pixel may differ from 0.
    assertEquals(0, countOtherThan(paint(new InvisibleToolTip(), new Dimension(40, 20)), 0, 0, 0, 40, 20));
  }
}
