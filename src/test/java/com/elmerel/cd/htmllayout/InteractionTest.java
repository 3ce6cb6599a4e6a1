/*
 * Drives an HtmlRenderComponent with synthetic mouse events and checks what a user would see:
 * cursor changes, link navigation and double clicks, mouse-over state for links and images,
 * tooltips, the popup menu, drag selection copied to the system clipboard, and scrolling to a
 * named anchor. Each test renders an HTML body through the render helper, which also sizes the
 * component so that hit testing has real coordinates. moveOnto sweeps the mouse along one
 * horizontal line until the renderer reports the named link or image, and later events reuse the
 * point it returns. The URL handler installed in setUp records navigations and double clicks in
 * _calls, serves every embedded image from one red PNG, and treats the href "dead" as not live.
 */
package com.elmerel.cd.htmllayout;

import static org.junit.Assert.*;

import com.elmerel.contentfactory.ContentIdentifier;
import com.elmerel.contentfactory.elements.BinaryElement;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Links, mouse-over, tooltips, the context menu, selection and anchors, as a user meets them. */
public class InteractionTest extends Fixture {

  @Rule
  public TemporaryFolder _folder = new TemporaryFolder();

  /**
   * Log of handler callbacks as strings such as "navigate next", compared as a whole through its
   * toString output.
   */
  private List _calls = new ArrayList();
  /**
   * JUnit makes a new test instance for each test method, so each test gets its own renderer and
   * component.
   */
  private HtmlRenderComponent _renderer = HtmlRenderComponentFactory.newHtmlRenderComponent(null);
  private JComponent _component = _renderer.getComponent();
  /**
   * Only the popup test sets it; tearDown disposes it so no window outlives the test.
   */
  private JFrame _frame;

  @Before
  public void setUp() throws Exception {
    // Written before the handler is installed, because handleEmbedSrc returns this one file for
    // every src.
    final File png = writePng(_folder.newFile("a.png"), 30, 20, Color.red);
    _renderer.setURLHandler(new HtmlRenderComponentTest.TestURLHandler() {
        public void handleNavigate(ContentIdentifier contentId) {
          _calls.add("navigate " + contentId);
        }
        public void handleDoubleClick(String contentUrl) {
          _calls.add("double " + contentUrl);
        }
        public Object handleEmbedSrc(ContentIdentifier contentId) {
          return new BinaryElement(contentId, png);
        }
        public boolean isLiveURL(ContentIdentifier contentId) {
          // Every id other than "dead" counts as live.
          return !contentId.toString().equals("dead");
        }
      });
    // The layout width of 300 matches the x range that every mouse sweep here covers.
    _renderer.setWidth(300);
  }

  @After
  public void tearDown() {
    if (_frame != null) {
      _frame.dispose();
    }
  }

  private void render(String body) throws Exception {
    _renderer.renderContent(parse("<html><body>" + body + "</body></html>"));
    // render can be called twice in one test, and it resizes each time so the bounds follow the
    // new content.
    _component.setSize(_component.getPreferredSize());
  }

  private MouseEvent event(int id, Point p, int clicks, boolean popup) {
    // Only drag events carry BUTTON1_DOWN_MASK, as a real drag would; presses and clicks get no
    // modifiers and name their button only through the last argument.
    int buttonDown = id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.BUTTON1_DOWN_MASK : 0;
    // The popup flag also selects button 3, so a popup event looks like a right press; otherwise
    // it is button 1.
    return new MouseEvent(_component, id, 0, buttonDown, p.x, p.y, clicks, popup,
                          popup ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1);
  }

  /** Moves the mouse along the line at y until it is over the link or image named. */
  private Point moveOnto(String name, int y) {
    // Steps one pixel at a time from x=0, so the point returned is the leftmost point of the
    // target on this line.
    for (int x = 0; x < 300; x++) {
      Point p = new Point(x, y);
      _renderer.mouseMoved(event(MouseEvent.MOUSE_MOVED, p, 0, false));
      if (name.equals(_renderer.getMouseOverUrl()) || name.equals(_renderer.getMouseOverImageSrc())) {
        return p;
      }
    }
    throw new AssertionError(name + " not found");
  }

  @Test
  public void linksNavigate() throws Exception {
    // The first link spans a bold word and the gaps between its words, so it must act as one
    // target.
    render("<p>Go <a href=\"next\">to the <b>next</b> page</a> or <a href=\"dead\">here</a>.</p>");
    Point link = moveOnto("next", 15);
    assertEquals(Cursor.HAND_CURSOR, _component.getCursor().getType());
    boolean left = false;
    // The flag left becomes true at the first point off the link; after that the mouse must never
    // be over "next" again, so the link covers one unbroken run of x.
    for (int x = link.x; x < 300; x++) {
      _renderer.mouseMoved(event(MouseEvent.MOUSE_MOVED, new Point(x, 15), 0, false));
      assertFalse("over the gap between two words", left && "next".equals(_renderer.getMouseOverUrl()));
      left |= !"next".equals(_renderer.getMouseOverUrl());
    }
    // A one-click and then a two-click at the same point must give a navigate and then a
    // double-click callback, each carrying the href.
    _renderer.mouseClicked(event(MouseEvent.MOUSE_CLICKED, link, 1, false));
    _renderer.mouseClicked(event(MouseEvent.MOUSE_CLICKED, link, 2, false));
    assertEquals("[navigate next, double next]", _calls.toString());

    // For the dead link every point is both hovered and clicked, yet none may report a URL or add
    // a call, so _calls stays at two.
    render("<p>A <a href=\"dead\">dead link</a>.</p>");
    for (int x = 0; x < 300; x++) {
      Point p = new Point(x, 15);
      _renderer.mouseMoved(event(MouseEvent.MOUSE_MOVED, p, 0, false));
      _renderer.mouseClicked(event(MouseEvent.MOUSE_CLICKED, p, 1, false));
      assertNull(_renderer.getMouseOverUrl());
    }
    assertEquals(2, _calls.size());
    assertEquals(Cursor.DEFAULT_CURSOR, _component.getCursor().getType());
  }

  @Test
  public void mouseOverImage() throws Exception {
    // An image inside a link and a bare image on the same line; the handler resolves both to the
    // same PNG.
    render("<p><a href=\"big\"><img src=\"a.png\" alt=\"Alt\"/></a> <img src=\"b.png\"/></p>");
    moveOnto("a.png", 15);
    assertTrue(_renderer.isOverImage());
    // This is the href of the enclosing link, while moveOnto matched the image src.
    assertEquals("big", _renderer.getMouseOverImageUrl());
    moveOnto("b.png", 15);
    assertNull(_renderer.getMouseOverImageUrl());
    // Leaving the component clears both the over-image flag and the remembered src.
    _renderer.mouseExited(event(MouseEvent.MOUSE_EXITED, new Point(0, 0), 0, false));
    assertFalse(_renderer.isOverImage());
    assertNull(_renderer.getMouseOverImageSrc());
  }

  @Test
  public void toolTipsComeFromTheHandler() throws Exception {
    _renderer.setShowToolTip(true);
    render("<p><a href=\"next\">Next</a> <img src=\"a.png\" alt=\"Alt\"/></p>");
    moveOnto("next", 15);
    // Without a MouseOverHandler, the tooltip text is the link's href.
    assertEquals("next", _component.getToolTipText(null));

    final List events = new ArrayList();
    final InvisibleToolTip tip = new InvisibleToolTip();
    _renderer.setMouseOverHandler(new MouseOverHandler() {
        public Object createToolTip(MouseOverEvent event) {
          events.add(event);
          // Returns the tip only for events that carry a link identifier and null otherwise; the
          // last assertion expects no tooltip text over the image.
          return event.getLinkIdentifier() != null ? tip : null;
        }
      });
    // The handler is installed after the first sweep, so events.get(0) comes from this sweep at
    // the link's left edge.
    Point link = moveOnto("next", 15);
    assertSame(tip, _component.createToolTip());
    MouseOverEvent event = (MouseOverEvent) events.get(0);
    assertEquals(link, event.getPoint());
    assertEquals(new ContentIdentifier("next"), event.getLinkIdentifier());
    moveOnto("a.png", 15);
    event = (MouseOverEvent) events.get(events.size() - 1);
    assertEquals(new ContentIdentifier("a.png"), event.getImageIdentifier());
    assertEquals("Alt", event.getAltText());
    assertNull(_component.getToolTipText(null));
  }

  @Test
  public void contextMenuShowsAtTheClick() throws Exception {
    render("<p>Text</p>");
    // A popup menu can only show on a component that is on screen, so this test needs a visible
    // frame and a display.
    _frame = new JFrame();
    _frame.getContentPane().add(_component);
    _frame.pack();
    _frame.setVisible(true);
    JPopupMenu menu = new JPopupMenu();
    menu.add("Copy");
    final List heard = new ArrayList();
    _renderer.addPopupMenu(menu, new MouseAdapter() {
        public void mousePressed(MouseEvent e) {
          heard.add(e);
        }
      });
    // Dispatched through the component, so the press reaches whatever listeners the renderer
    // registered on it.
    _component.dispatchEvent(event(MouseEvent.MOUSE_PRESSED, new Point(50, 5), 1, true));
    assertTrue(menu.isVisible());
    assertEquals(1, heard.size());
  }

  @Test
  public void selectionIsCopied() throws Exception {
    render("<p>One <i>two</i></p><p>three four</p>");
    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    // Seeding the clipboard shows that a copy made with nothing selected leaves it untouched.
    clipboard.setContents(new StringSelection("before"), null);
    _renderer.copy();
    assertEquals("before", clipboard.getData(DataFlavor.stringFlavor));

    // A press at the top-left corner and a drag to (299,200), past both paragraphs, select
    // everything; the paragraphs join with a newline and the italic run reads as plain text.
    _renderer.mousePressed(event(MouseEvent.MOUSE_PRESSED, new Point(0, 0), 1, false));
    _renderer.mouseDragged(event(MouseEvent.MOUSE_DRAGGED, new Point(299, 200), 0, false));
    assertEquals("One two\nthree four", _renderer.getSelectedText());
    _renderer.copy();
    assertEquals("One two\nthree four", clipboard.getData(DataFlavor.stringFlavor));
    // A fresh press without a drag clears the selection.
    _renderer.mousePressed(event(MouseEvent.MOUSE_PRESSED, new Point(5, 5), 1, false));
    assertNull(_renderer.getSelectedText());
  }

  @Test
  public void goToAnchorScrollsItToTheTop() throws Exception {
    StringBuffer body = new StringBuffer();
    // Thirty paragraphs with the anchor at index 12 make the document taller than the 200-pixel
    // viewport, with the anchor below the first screen.
    for (int i = 0; i < 30; i++) {
      body.append(i == 12 ? "<p><a name=\"mid\" href=\"target\">Target</a></p>" : "<p>Filler</p>");
    }
    render(body.toString());
    JScrollPane scrollPane = new JScrollPane(_component);
    scrollPane.setSize(300, 200);
    scrollPane.doLayout();
    // Wrapping the component in a scroll pane is enough for the renderer to find the viewport it
    // scrolls.
    assertSame(scrollPane.getViewport(), _renderer.getViewport());
    _renderer.goToAnchor("mid");
    int top = scrollPane.getViewport().getViewPosition().y;
    assertTrue(top > 200);
    // Two pixels below the new top must cross the anchored link, which shows that the anchor now
    // sits at the top of the view.
    moveOnto("target", top + 2);
    // An unknown anchor leaves the scroll position where it was.
    _renderer.goToAnchor("nowhere");
    assertEquals(top, scrollPane.getViewport().getViewPosition().y);
  }
}
