package com.elmerel.cd.htmllayout.impl;

import com.elmerel.cd.htmllayout.HtmlLayoutException;
import com.elmerel.cd.htmllayout.HtmlRenderComponent;
import com.elmerel.cd.htmllayout.LayoutImage;
import com.elmerel.cd.htmllayout.LayoutStyle;
import com.elmerel.cd.htmllayout.MouseOverHandler;
import com.elmerel.cd.htmllayout.StyleTemplate;
import com.elmerel.cd.htmllayout.URLHandler;
import com.elmerel.cd.model.Library;
import com.elmerel.contentfactory.ContentIdentifier;
import com.elmerel.contentfactory.elements.BinaryElement;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JViewport;

import org.apache.log4j.Category;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The layout engine: lays an HTML document out in lines of words and images, each drawn through
 * the LayoutStyle of its element, and paints it.
 */
public class HtmlRenderComponentImpl extends JComponent implements HtmlRenderComponent {

  // static log4j category instance for logging
  private static final Category _log = Category.getInstance(HtmlRenderComponentImpl.class);

  /** Indentation of each list level. */
  private static final int LIST_INDENT = 24;

  /** Elements that start and end a block. */
  private static final List BLOCKS = Arrays.asList(new String[] {
    "p", "div", "h1", "h2", "h3", "ul", "ol", "li", "center"});

  /** Elements whose content is not drawn. */
  private static final List HIDDEN = Arrays.asList(new String[] {"head", "title", "script", "style"});

  /** The style each tag adds to its parent's. */
  private static final Map TAG_STYLES = new HashMap();
  static {
    TAG_STYLES.put("b", new StyleTemplate("fontStyle", LayoutStyle.BOLD));
    TAG_STYLES.put("strong", new StyleTemplate("fontStyle", LayoutStyle.BOLD));
    TAG_STYLES.put("i", new StyleTemplate("fontStyle", LayoutStyle.ITALIC));
    TAG_STYLES.put("em", new StyleTemplate("fontStyle", LayoutStyle.ITALIC));
    TAG_STYLES.put("u", new StyleTemplate("fontStyle", LayoutStyle.UNDERLINE));
    TAG_STYLES.put("h1", heading(24));
    TAG_STYLES.put("h2", heading(18));
    TAG_STYLES.put("h3", heading(14));
    TAG_STYLES.put("li", new StyleTemplate("margin-top", 2));
    ((StyleTemplate) TAG_STYLES.get("li")).put("margin-bottom", 2);
    TAG_STYLES.put("sup", new StyleTemplate("offset", new Float(0.6f)));
    TAG_STYLES.put("sub", new StyleTemplate("offset", new Float(1.4f)));
    TAG_STYLES.put("center", new StyleTemplate("align", "center"));
    TAG_STYLES.put("nobr", new StyleTemplate("wordWrap", Boolean.FALSE));
  }

  private static StyleTemplate heading(int fontSize) {
    StyleTemplate t = new StyleTemplate("fontSize", fontSize);
    t.put("fontStyle", LayoutStyle.BOLD);
    return t;
  }

  private Library _library;
  private URLHandler _urlHandler;
  private MouseOverHandler _mouseOverHandler;
  private Document _document;
  private Layout _layout;
  private int _width = 400;
  private String _queryToBold;
  private boolean _fontAdjustable = true;

  public HtmlRenderComponentImpl() {
    addMouseListener(this);
    addMouseMotionListener(this);
  }

  public JComponent getComponent() {
    return this;
  }

  public void setLibrary(Library library) {
    _library = library;
  }

  public Library getLibrary() {
    return _library;
  }

  public void setURLHandler(URLHandler urlHandler) {
    _urlHandler = urlHandler;
  }

  public void setMouseOverHandler(MouseOverHandler handler) {
    _mouseOverHandler = handler;
  }

  public void setQueryToBold(String queryToBold) {
    _queryToBold = queryToBold;
  }

  public void setFontAdjustable(boolean fontAdjustable) {
    _fontAdjustable = fontAdjustable;
  }

  public void setWidth(int width) {
    _width = width;
    reload();
  }

  public void setDocumentToRender(Document documentToRender) throws HtmlLayoutException {
    if (documentToRender == null) {
      throw new HtmlLayoutException("no document to render");
    }
    _layout = new Layout(documentToRender, _width);
    _document = documentToRender;
    setPreferredSize(new Dimension(_width, _layout._height));
    revalidate();
    repaint();
  }

  public void renderContent(Document documentToRender) throws HtmlLayoutException {
    setDocumentToRender(documentToRender);
  }

  public void reload() {
    if (_document != null) {
      try {
        setDocumentToRender(_document);
      } catch (HtmlLayoutException ex) {
        _log.error("could not lay the document out again", ex);
      }
    }
  }

  public Document getDocument() {
    return _document;
  }

  public String getDocumentTitle() {
    NodeList titles = _document == null ? null : _document.getElementsByTagName("title");
    return titles == null || titles.getLength() == 0 ? null : titles.item(0).getTextContent().trim();
  }

  public void terminate() {
    _document = null;
    _layout = null;
    _urlHandler = null;
    _mouseOverHandler = null;
    repaint();
  }

  protected void paintComponent(Graphics g) {
    if (isOpaque()) {
      g.setColor(getBackground());
      g.fillRect(0, 0, getWidth(), getHeight());
    }
    if (_layout != null) {
      paintPieces(g, _layout);
    }
  }

  private void paintPieces(Graphics g, Layout layout) {
    Rectangle clip = g.getClipBounds();
    for (Iterator i = layout._pieces.iterator(); i.hasNext();) {
      Piece p = (Piece) i.next();
      if (clip != null && (p._lineBottom <= clip.y || p._lineTop >= clip.y + clip.height)) {
        continue;
      }
      LayoutStyle style = p._style;
      Color background = style.getBackgroundColor();
      if (background != null) {
        g.setColor(background);
        g.fillRect(p._x - p._space, p._lineTop, p._w + p._space, p._lineBottom - p._lineTop);
      }
      style.makeCurrent(g);
      if (p._image == null) {
        style.drawString(g, p._text, p._x, p._y);
      } else {
        int border = style.getBorderThick();
        g.drawImage(p._image.getImage(), p._x + border, p._y + border, this);
        for (int k = 0; k < border; k++) {
          g.drawRect(p._x + k, p._y + k, p._w - 1 - 2 * k, p._h - 1 - 2 * k);
        }
      }
    }
  }

  /**
   * A word, a run that is not broken, a list marker or an image, placed on a line.
   */
  private static class Piece {
    String _text;
    LayoutImage _image;
    LayoutStyle _style;
    int _x, _y, _w, _h, _ascent, _space, _lineTop, _lineBottom;
    /** What stands between this piece and the one before it in the text: "", " " or "\n". */
    String _sep;

    Piece(String text, LayoutImage image, LayoutStyle style, int w, int h, int ascent) {
      _text = text;
      _image = image;
      _style = style;
      _w = w;
      _h = h;
      _ascent = ascent;
    }
  }

  /**
   * The pieces of a document laid out at one width.
   */
  private class Layout {
    List _pieces = new ArrayList();
    /** Anchor name to the index of the piece that follows it. */
    Map _anchors = new HashMap();
    LayoutStyle _root;
    int _height;

    private List _line = new ArrayList();
    private Graphics _g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).getGraphics();
    private int _rootLeft, _left, _right, _x, _y, _pendingMargin;
    private String _align = "";
    private String _sep = "";
    private boolean _space;

    Layout(Document document, int width) throws HtmlLayoutException {
      StyleTemplate rootTemplate = new StyleTemplate(LayoutStyle.DEFAULT_STYLE_TEMPLATE);
      rootTemplate.put("usesGlobalFontScale", Boolean.valueOf(_fontAdjustable));
      _root = new LayoutStyle(rootTemplate);
      if (_queryToBold != null && _queryToBold.length() > 0) {
        _root.setQueryToBold(_queryToBold);
      }
      _rootLeft = _left = _x = _root.getMarginLeft();
      _right = width - _root.getMarginRight();
      _y = _root.getMarginTop();
      layOut(document.getDocumentElement(), rootTemplate);
      finishLine();
      _height = _y + _root.getMarginBottom();
      _g.dispose();
    }

    private void layOut(Element element, StyleTemplate parent) throws HtmlLayoutException {
      String tag = element.getNodeName().toLowerCase();
      tag = tag.substring(tag.indexOf(':') + 1);
      if (HIDDEN.contains(tag)) {
        return;
      }
      StyleTemplate own = TAG_STYLES.containsKey(tag) ?
        new StyleTemplate((StyleTemplate) TAG_STYLES.get(tag)) : new StyleTemplate();
      if (tag.equals("font") && element.hasAttribute("color")) {
        own.put("color", Color.decode(element.getAttribute("color")));
      }
      if (element.hasAttribute("bgcolor")) {
        if (tag.equals("body")) {
          setBackground(Color.decode(element.getAttribute("bgcolor")));
        } else {
          own.put("bgcolor", Color.decode(element.getAttribute("bgcolor")));
        }
      }
      if (tag.matches("p|div|h[123]") && element.hasAttribute("align")) {
        own.put("align", element.getAttribute("align").toLowerCase());
      }
      if (tag.equals("ul") || tag.equals("ol")) {
        own.put("listDepth", parent.getInt("listDepth") + 1);
      }
      if (tag.equals("sup") || tag.equals("sub")) {
        own.put("fontSize", parent.getInt("fontSize", 12) * 3 / 4);
      }
      if (tag.equals("a") && element.hasAttribute("name")) {
        _anchors.put(element.getAttribute("name"), new Integer(_pieces.size() + _line.size()));
      }
      if (tag.equals("img")) {
        own.put("src", element.getAttribute("src"));
        own.put("alt", element.getAttribute("alt"));
        own.put("valign", element.getAttribute("align").toLowerCase());
        if (element.hasAttribute("border")) {
          own.put("borderThick", Integer.parseInt(element.getAttribute("border").trim()));
        }
      }
      StyleTemplate template = own.newWithDefaultsFrom(parent);
      LayoutStyle style = new LayoutStyle(template);

      if (tag.equals("br")) {
        if (_line.isEmpty()) {
          _y += style.getFontHeight();
        }
        finishLine();
        _sep = "\n";
        return;
      }
      if (tag.equals("img")) {
        image(style);
        return;
      }
      boolean block = BLOCKS.contains(tag);
      int left = _left;
      String align = _align;
      if (block) {
        startBlock(style.getMarginTop());
        _left = _rootLeft + LIST_INDENT * template.getInt("listDepth");
        _x = _left;
        _align = style.getAlign();
        if (tag.equals("li")) {
          marker(element, style);
        }
      }
      for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
        if (child.getNodeType() == Node.ELEMENT_NODE) {
          layOut((Element) child, template);
        } else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
          text(child.getNodeValue(), style, template);
        }
      }
      if (block) {
        startBlock(style.getMarginBottom());
        _left = left;
        _x = _left;
        _align = align;
      }
    }

    /** Ends the current line and keeps the larger of the pending margin and this one. */
    private void startBlock(int margin) {
      finishLine();
      _pendingMargin = Math.max(_pendingMargin, margin);
      _sep = "\n";
      _space = false;
    }

    /** Puts the bullet or the number of a list item to the left of its first line. */
    private void marker(Element item, LayoutStyle style) {
      String marker = "\u2022";
      if (item.getParentNode().getNodeName().toLowerCase().endsWith("ol")) {
        int number = 1;
        for (Node n = item.getPreviousSibling(); n != null; n = n.getPreviousSibling()) {
          if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(item.getNodeName())) {
            number++;
          }
        }
        marker = number + ".";
      }
      Piece p = new Piece(marker, null, style, style.stringWidth(marker, _g),
                          style.getFontHeight(), style.getFontAscent());
      p._x = _left - p._w - 6;
      p._sep = _sep;
      _sep = " ";
      _line.add(p);
    }

    private void text(String text, LayoutStyle style, StyleTemplate template) {
      if (text.length() == 0) {
        return;
      }
      _space |= Character.isWhitespace(text.charAt(0));
      String trimmed = text.trim();
      String[] words = style.getWordWrap() ? trimmed.split("\\s+") : new String[] {trimmed.replaceAll("\\s+", " ")};
      List query = style.getQueryTermList();
      for (int i = 0; i < words.length; i++) {
        if (words[i].length() == 0) {
          continue;
        }
        LayoutStyle wordStyle = style;
        if (query.contains(words[i].replaceAll("^\\p{Punct}+|\\p{Punct}+$", "").toLowerCase())) {
          wordStyle = new LayoutStyle(new StyleTemplate(template));
          wordStyle.addFontStyle(LayoutStyle.BOLD);
        }
        add(new Piece(words[i], null, wordStyle, wordStyle.stringWidth(words[i], _g),
                      wordStyle.getFontHeight(), wordStyle.getFontAscent()), style);
        _space = true;
      }
      _space = Character.isWhitespace(text.charAt(text.length() - 1));
    }

    private void image(LayoutStyle style) throws HtmlLayoutException {
      Object content = _urlHandler == null ? null : _urlHandler.handleEmbedSrc(new ContentIdentifier(style.getAttr("src")));
      if (content instanceof BinaryElement) {
        LayoutImage image = new LayoutImage((BinaryElement) content);
        Image img = image.getImage();
        if (img != null) {
          int border = 2 * style.getBorderThick();
          int h = img.getHeight(null) + border;
          add(new Piece(null, image, style, img.getWidth(null) + border, h, h), style);
          _space = false;
        }
      }
    }

    /** Places a piece after the last one, on a new line when it does not fit. */
    private void add(Piece p, LayoutStyle style) {
      int space = _space && _x > _left ? style.stringWidth(" ", _g) : 0;
      if (_x + space + p._w > _right && _x > _left) {
        finishLine();
        space = 0;
      }
      p._sep = _sep.length() > 0 ? _sep : _space ? " " : "";
      _sep = "";
      p._space = space;
      p._x = _x + space;
      _x = p._x + p._w;
      _line.add(p);
    }

    /** Sets the pieces of the current line on their common baseline and aligns them. */
    private void finishLine() {
      if (_line.isEmpty()) {
        return;
      }
      int ascent = 0;
      int descent = 0;
      int height = 0;
      for (Iterator i = _line.iterator(); i.hasNext();) {
        Piece p = (Piece) i.next();
        if (p._style.getVAlign().equals("baseline")) {
          ascent = Math.max(ascent, p._ascent);
          descent = Math.max(descent, p._h - p._ascent);
        } else {
          height = Math.max(height, p._h);
        }
      }
      height = Math.max(height, ascent + descent);
      _y += _pendingMargin;
      _pendingMargin = 0;
      int shift = _align.equals("center") ? (_right - _x) / 2 : _align.equals("right") ? _right - _x : 0;
      for (Iterator i = _line.iterator(); i.hasNext();) {
        Piece p = (Piece) i.next();
        String valign = p._style.getVAlign();
        p._x += shift;
        p._lineTop = _y;
        p._lineBottom = _y + height;
        p._y = valign.equals("top") ? _y : valign.equals("bottom") ? _y + height - p._h :
          valign.equals("middle") ? _y + (height - p._h) / 2 : _y + ascent - p._ascent;
      }
      _pieces.addAll(_line);
      _line.clear();
      _y += height;
      _x = _left;
    }
  }

  // The jobs below come with the interaction and printing work.

  public void setShowToolTip(boolean showToolTip) {
  }

  public void printContentImmediately(PageFormat pageFormat, ContentIdentifier contentID) {
  }

  public void printContent(PageFormat pageFormat, ContentIdentifier contentID) {
  }

  public boolean isOverImage() {
    return false;
  }

  public JViewport getViewport() {
    return null;
  }

  public String getSelectedText() {
    return null;
  }

  public String getMouseOverUrl() {
    return null;
  }

  public String getMouseOverImageUrl() {
    return null;
  }

  public String getMouseOverImageSrc() {
    return null;
  }

  public void goToAnchor(String anchorName) {
  }

  public void copy() {
  }

  public void addPopupMenu(JPopupMenu contextMenu, MouseListener listener) {
  }

  public void mouseClicked(MouseEvent e) {
  }

  public void mousePressed(MouseEvent e) {
  }

  public void mouseReleased(MouseEvent e) {
  }

  public void mouseEntered(MouseEvent e) {
  }

  public void mouseExited(MouseEvent e) {
  }

  public void mouseDragged(MouseEvent e) {
  }

  public void mouseMoved(MouseEvent e) {
  }
}
