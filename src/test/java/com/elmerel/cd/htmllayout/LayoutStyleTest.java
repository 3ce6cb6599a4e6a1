/*
 * Tests how StyleTemplate merges properties and how LayoutStyle turns a template into a font,
 * font-style flags, click handlers, mouse-over state and painted text. The template helper builds
 * each style from the default template with a fixed Dialog 10-point font, so sizes and pixel
 * counts can be checked exactly. The global font scale is static state, so the After method resets
 * it to 1 for the tests that follow.
 */
package com.elmerel.cd.htmllayout;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class LayoutStyleTest extends Fixture {

  @After
  public void resetScale() {
    LayoutStyle.setGlobalFontScale(1f);
  }

  private static StyleTemplate template(int fontStyle) {
    StyleTemplate t = new StyleTemplate(LayoutStyle.DEFAULT_STYLE_TEMPLATE);
    t.put("fontName", "Dialog");
    t.put("fontSize", 10);
    t.put("fontStyle", fontStyle);
    return t;
  }

  @Test
  public void newWithDefaultsFromOverridesAndCombinesFontStyle() {
    // Font styles from both templates are OR-ed into BOLD|ITALIC, while fontSize takes own's 20
    // over the default 10, and a key found only in defaults, such as color, is inherited.
    StyleTemplate defaults = new StyleTemplate("fontStyle", LayoutStyle.ITALIC);
    defaults.put("color", Color.red);
    defaults.put("fontSize", 10);
    StyleTemplate own = new StyleTemplate("fontStyle", LayoutStyle.BOLD);
    own.put("fontSize", 20);
    StyleTemplate t = own.newWithDefaultsFrom(defaults);
    assertEquals(LayoutStyle.BOLD | LayoutStyle.ITALIC, t.getInt("fontStyle"));
    assertEquals(20, t.getInt("fontSize"));
    assertEquals(Color.red, t.get("color"));
    // A key present in neither template still reads as true.
    assertTrue(t.getBoolean("missing"));

    // The copy is independent: changing its fontSize leaves t at 20.
    StyleTemplate copy = new StyleTemplate(t);
    copy.put("fontSize", 30);
    assertEquals(20, t.getInt("fontSize"));
  }

  @Test
  public void fontFollowsTemplateAndGlobalScale() {
    // A scale of 2 doubles 10 points to 20; UNDERLINE is not an AWT font style, so the Font keeps
    // only BOLD and isUnderline reports the underline.
    LayoutStyle.setGlobalFontScale(2f);
    LayoutStyle scaled = new LayoutStyle(template(LayoutStyle.BOLD | LayoutStyle.UNDERLINE));
    assertEquals(20, scaled.getFont().getSize());
    assertEquals(Font.BOLD, scaled.getFont().getStyle());
    assertEquals("Dialog", scaled.getFont().getName());
    assertTrue(scaled.isUnderline());

    StyleTemplate fixed = template(LayoutStyle.PLAIN);
    // With usesGlobalFontScale false the size stays at 10, although the scale is still 2.
    fixed.put("usesGlobalFontScale", Boolean.FALSE);
    assertEquals(10, new LayoutStyle(fixed).getFont().getSize());
  }

  @Test
  public void globalFontScaleByName() {
    // "medium" gives 1.5 and "LARGE" gives 2, so case is ignored; an unknown name such as "huge"
    // gives 1.
    LayoutStyle.setGlobalFontScale("medium");
    assertEquals(1.5f, LayoutStyle.getGlobalFontScale(), 0f);
    LayoutStyle.setGlobalFontScale("LARGE");
    assertEquals(2f, LayoutStyle.getGlobalFontScale(), 0f);
    LayoutStyle.setGlobalFontScale("huge");
    assertEquals(1f, LayoutStyle.getGlobalFontScale(), 0f);
  }

  @Test
  public void queryAndAddedFontStyles() {
    LayoutStyle style = new LayoutStyle(template(LayoutStyle.ITALIC));
    // The query is split at "+" and lower-cased into terms.
    style.setQueryToBold("Big+Cat");
    assertEquals(Arrays.asList(new String[] {"big", "cat"}), style.getQueryTermList());
    style.addFontStyle(LayoutStyle.BOLD);
    assertEquals(Font.BOLD | Font.ITALIC, style.getFont().getStyle());
  }

  @Test
  public void clickHandlersAndSharedMouseOverCount() throws Exception {
    final List clicks = new ArrayList();
    StyleTemplate t = template(LayoutStyle.PLAIN);
    t.put("clickHandler", new ClickHandler() {
        public void handleClick(MouseEvent event) { clicks.add("left"); }
      });
    t.put("clickRightHandler", new ClickHandler() {
        public void handleClick(MouseEvent event) { clicks.add("right " + event.getX()); }
      });
    // The copy made from t below carries this same counter object, so a and b share it.
    t.put("mouseoverCount", LayoutStyle.newMouseoverCount());
    LayoutStyle a = new LayoutStyle(t);
    LayoutStyle b = new LayoutStyle(new StyleTemplate(t));
    a.handleClick();
    // The right-click handler receives the event itself, whose x is 7.
    b.handleRightClick(new MouseEvent(new javax.swing.JPanel(), MouseEvent.MOUSE_PRESSED, 0, 0, 7, 8, 1, true));
    assertEquals(Arrays.asList(new String[] {"left", "right 7"}), clicks);

    // Entering through a makes b report mouse-over, and leaving through b clears it for a, because
    // both use the shared counter.
    a.recordMouseEnter(true);
    assertTrue(b.isMouseOver());
    b.recordMouseEnter(false);
    assertFalse(a.isMouseOver());
  }

  @Test
  public void drawStringPaintsTextAndUnderline() {
    BufferedImage image = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    LayoutStyle plain = new LayoutStyle(template(LayoutStyle.PLAIN));
    plain.makeCurrent(g);
    plain.drawString(g, "Hello", 2, 2);
    // The text is placed with its top at y=2, so the underline row is expected one pixel below the
    // baseline, at 2 plus the ascent plus 1.
    int underlineY = 2 + plain.getFontAscent() + 1;
    assertTrue(countOtherThan(image, 0, 2, 2, 40, plain.getFontHeight()) > 10);
    assertEquals(0, countOtherThan(image, 0, 2, underlineY, 20, 1));

    LayoutStyle underlined = new LayoutStyle(template(LayoutStyle.UNDERLINE));
    underlined.makeCurrent(g);
    underlined.drawString(g, "Hello", 2, 2);
    // With UNDERLINE, all 20 pixels of that row from x=2 must now be painted.
    assertEquals(20, countOtherThan(image, 0, 2, underlineY, 20, 1));
  }
}
