/*
 * Tests the renderer made by the factory on small XHTML documents, judging either its preferred
 * height or the pixels of an offscreen paint. Covered: title and document, size at a set width,
 * clearing on terminate, tool tip size and background, wrapping and nobr, bold query terms, the
 * global font scale, a null document, and images from the URL handler. Fixture's static block sets
 * the UI font, and the font scale is reset after each test because it is static state shared
 * across renderers.
 */
package com.elmerel.cd.htmllayout;

import static org.junit.Assert.*;

import com.elmerel.cd.model.Library;
import com.elmerel.contentfactory.ContentIdentifier;
import com.elmerel.contentfactory.elements.BinaryElement;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.swing.JComponent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class HtmlRenderComponentTest extends Fixture {

  @Rule
  public TemporaryFolder _folder = new TemporaryFolder();

  private Library _library = new Library();
  /**
   * JUnit makes a new instance per test, so each test starts with a fresh renderer at the default
   * width.
   */
  private HtmlRenderComponent _renderer = HtmlRenderComponentFactory.newHtmlRenderComponent(_library);

  @After
  public void resetScale() {
    LayoutStyle.setGlobalFontScale(1f);
  }

  /**
   * Wraps the body in html and body tags and returns the preferred height, which is the layout
   * height.
   */
  private int render(String body) throws Exception {
    _renderer.setDocumentToRender(parse("<html><body>" + body + "</body></html>"));
    return _renderer.getComponent().getPreferredSize().height;
  }

  static BufferedImage paint(JComponent component) {
    Dimension size = component.getPreferredSize();
    // The size is set first because paintComponent fills getWidth by getHeight.
    component.setSize(size);
    BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(Color.white);
    g.fillRect(0, 0, size.width, size.height);
    component.paint(g);
    g.dispose();
    return image;
  }

  @Test
  public void rendersThroughTheFactory() throws Exception {
    assertSame(_library, _renderer.getLibrary());
    _renderer.setWidth(300);
    Document doc = parse("<html><head><title> Cats </title></head><body><h1>Cats</h1><p>Hello <b>world</b></p></body></html>");
    _renderer.renderContent(doc);
    assertSame(doc, _renderer.getDocument());
    assertEquals("Cats", _renderer.getDocumentTitle());
    Dimension size = _renderer.getComponent().getPreferredSize();
    assertEquals(300, size.width);
    assertTrue(size.height > 40 && size.height < 100);
    // More than 100 non-white pixels means the content was drawn.
    assertTrue(countOtherThan(paint(_renderer.getComponent()), 0xffffff, 0, 0, 300, size.height) > 100);

    _renderer.terminate();
    assertNull(_renderer.getDocument());
    // After terminate only the background is painted.
    assertEquals(0, countOtherThan(paint(_renderer.getComponent()), 0xffffff, 0, 0, 300, size.height));
  }

  @Test
  public void toolTipIsSizedToItsContent() throws Exception {
    HtmlRenderToolTip tip = new HtmlRenderToolTip(_library);
    tip.renderContent(parse("<html><body bgcolor=\"#ffffcc\"><p>A short tip</p></body></html>"));
    assertEquals(200, tip.getPreferredSize().width);
    assertTrue(tip.getPreferredSize().height > 10 && tip.getPreferredSize().height < 50);
    assertEquals(new Color(0xffffcc), tip.getBackground());
    tip.terminate();
    // A second terminate must not throw.
    tip.terminate();
  }

  @Test
  public void wordsWrapWithinTheWidth() throws Exception {
    String words = String.join(" ", java.util.Collections.nCopies(40, "word"));
    _renderer.setWidth(300);
    int oneLine = render("<p>word</p>");
    // A br followed by another word adds one line, so the difference is one line height.
    int lineHeight = render("<p>word<br/>word</p>") - oneLine;
    // Forty words at 300 pixels must wrap onto more than four lines.
    assertTrue(render("<p>" + words + "</p>") > oneLine + 3 * lineHeight);
    // Inside nobr the run is one piece, which stays on a single line.
    assertEquals(oneLine, render("<p><nobr>" + words + "</nobr></p>"));
    // setWidth lays the last document out again without a new render call.
    _renderer.setWidth(4000);
    assertEquals(oneLine, _renderer.getComponent().getPreferredSize().height);
  }

  @Test
  public void queryTermsAreBold() throws Exception {
    render("<p>A big, <i>fat</i> cat.</p>");
    BufferedImage plain = paint(_renderer.getComponent());
    _renderer.setQueryToBold("fat+CAT");
    // Reloaded because the query is only read when a layout is built.
    _renderer.reload();
    BufferedImage bold = paint(_renderer.getComponent());
    int startOfFat = 0;
    // Finds the first pixel column where the bold render differs; "A big, " before "fat" must take
    // more than 30 pixels.
    while (sameColumn(plain, bold, startOfFat)) {
      startOfFat++;
    }
    assertTrue(startOfFat > 30);
    _renderer.setQueryToBold("");
    _renderer.reload();
    // An empty query gives a paint identical to the plain one.
    assertEquals(0, countDiffering(plain, paint(_renderer.getComponent())));
  }

  private static boolean sameColumn(BufferedImage a, BufferedImage b, int x) {
    for (int y = 0; y < a.getHeight(); y++) {
      if (a.getRGB(x, y) != b.getRGB(x, y)) {
        return false;
      }
    }
    return true;
  }

  private static int countDiffering(BufferedImage a, BufferedImage b) {
    int n = 0;
    for (int x = 0; x < a.getWidth(); x++) {
      n += sameColumn(a, b, x) ? 0 : 1;
    }
    return n;
  }

  @Test
  public void fontScaleUnlessNotAdjustable() throws Exception {
    int normal = render("<p>Text</p>");
    LayoutStyle.setGlobalFontScale("large");
    // Reloaded so the new scale reaches the layout.
    _renderer.reload();
    int large = _renderer.getComponent().getPreferredSize().height;
    assertTrue(large > normal + 10);
    _renderer.setFontAdjustable(false);
    _renderer.reload();
    // With font adjusting off the height returns to normal despite the large scale.
    assertEquals(normal, _renderer.getComponent().getPreferredSize().height);
  }

  @Test(expected = HtmlLayoutException.class)
  public void nullDocumentIsAnError() throws Exception {
    _renderer.setDocumentToRender(null);
  }

  @Test
  public void imagesComeFromTheURLHandler() throws Exception {
    final File png = writePng(_folder.newFile("a.png"), 50, 40, Color.red);
    render("<p><img src=\"a.png\"/></p>");
    // Without a URL handler the image adds nothing, so the top 12 rows stay white.
    assertEquals(0, countOtherThan(paint(_renderer.getComponent()), 0xffffff, 0, 0, 300, 12));
    _renderer.setURLHandler(new TestURLHandler() {
        public Object handleEmbedSrc(ContentIdentifier contentId) throws HtmlLayoutException {
          if (!contentId.toString().equals("a.png")) {
            throw new HtmlLayoutException("no such image");
          }
          // Only a.png resolves, to the red PNG written above.
          return new BinaryElement(contentId, png);
        }
      });
    // Taller than the 40-pixel image.
    assertTrue(render("<p><img src=\"a.png\"/></p>") > 40);
    // A point inside the image shows its red.
    assertEquals(Color.red.getRGB(), paint(_renderer.getComponent()).getRGB(20, 20));
    try {
      // The handler's exception comes out of setDocumentToRender.
      render("<p><img src=\"b.png\"/></p>");
      fail();
    } catch (HtmlLayoutException expected) {
    }
  }

  /** A URLHandler that embeds nothing and calls every link live. */
  static class TestURLHandler implements URLHandler {
    public void handleNavigate(ContentIdentifier contentId) {
    }
    public void handleDoubleClick(String contentUrl) {
    }
    /**
     * Null embeds nothing, so an img adds no piece.
     */
    public Object handleEmbedSrc(ContentIdentifier contentId) throws HtmlLayoutException {
      return null;
    }
    public boolean isLiveURL(ContentIdentifier contentId) {
      return true;
    }
  }
}
