/*
 * Lays an XHTML DOM out at a given width into pieces (words, unbroken runs, list markers and
 * images) placed on lines, and paints them as a Swing component with hover, links, tool tips,
 * selection, copying, anchors and printing. setDocumentToRender builds a Layout, which walks the
 * elements recursively, puts each tag's style on top of its parent's, and fills lines through add
 * and finishLine. The resulting piece list, in document order, is shared by painting, hit testing,
 * selection indices, anchors and page breaking. Width, query, font-scale, URL-handler and popup
 * settings are read only while a Layout is built, so they show after the next document or reload.
 */
package com.elmerel.cd.htmllayout.impl;

import com.elmerel.cd.htmllayout.BCDConstants;
import com.elmerel.cd.htmllayout.ClickHandler;
import com.elmerel.cd.htmllayout.HtmlLayoutException;
import com.elmerel.cd.htmllayout.HtmlRenderComponent;
import com.elmerel.cd.htmllayout.LayoutImage;
import com.elmerel.cd.htmllayout.LayoutStyle;
import com.elmerel.cd.htmllayout.MouseOverEvent;
import com.elmerel.cd.htmllayout.MouseOverHandler;
import com.elmerel.cd.htmllayout.StyleTemplate;
import com.elmerel.cd.htmllayout.URLHandler;
import com.elmerel.cd.model.Library;
import com.elmerel.contentfactory.ContentIdentifier;
import com.elmerel.contentfactory.elements.BinaryElement;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JToolTip;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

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
    // layOut wraps each of these in a new StyleTemplate before it adds the values of one element.
    TAG_STYLES.put("b", new StyleTemplate("fontStyle", LayoutStyle.BOLD));
    TAG_STYLES.put("strong", new StyleTemplate("fontStyle", LayoutStyle.BOLD));
    TAG_STYLES.put("i", new StyleTemplate("fontStyle", LayoutStyle.ITALIC));
    TAG_STYLES.put("em", new StyleTemplate("fontStyle", LayoutStyle.ITALIC));
    TAG_STYLES.put("u", new StyleTemplate("fontStyle", LayoutStyle.UNDERLINE));
    // The headings set two keys through template(): font sizes 24, 18 and 14, each with bold.
    TAG_STYLES.put("h1", template("fontSize", 24, "fontStyle", LayoutStyle.BOLD));
    TAG_STYLES.put("h2", template("fontSize", 18, "fontStyle", LayoutStyle.BOLD));
    TAG_STYLES.put("h3", template("fontSize", 14, "fontStyle", LayoutStyle.BOLD));
    TAG_STYLES.put("li", template("margin-top", 2, "margin-bottom", 2));
    // layOut also cuts the font size of sup and sub to three quarters of the parent's, so only
    // this offset value tells them apart here.
    TAG_STYLES.put("sup", new StyleTemplate("offset", new Float(0.6f)));
    TAG_STYLES.put("sub", new StyleTemplate("offset", new Float(1.4f)));
    TAG_STYLES.put("center", new StyleTemplate("align", "center"));
    TAG_STYLES.put("nobr", new StyleTemplate("wordWrap", Boolean.FALSE));
  }

  /**
   * Builds a template that holds two integer entries, for tags such as the headings and li that
   * set two keys.
   */
  private static StyleTemplate template(String key, int value, String otherKey, int otherValue) {
    StyleTemplate t = new StyleTemplate(key, value);
    t.put(otherKey, otherValue);
    return t;
  }

  private Library _library;
  private URLHandler _urlHandler;
  private MouseOverHandler _mouseOverHandler;
  private Document _document;
  private Layout _layout;
  /**
   * The width the next Layout is built at, and the preferred width given to Swing; it stays 400
   * until setWidth is called.
   */
  private int _width = 400;
  /**
   * Read only when a Layout is built, so a change shows after reload or the next document.
   */
  private String _queryToBold;
  private boolean _fontAdjustable = true;
  private boolean _showToolTip;
  private JToolTip _toolTip;
  private String _toolTipText;
  /**
   * Put into the root template as clickRightHandler whenever a Layout is built; it is null until
   * addPopupMenu.
   */
  private ClickHandler _popupHandler;
  /** The piece under the mouse. */
  private Piece _overPiece;
  /** The selection runs from one of these piece indices to the other. */
  private int _selectionStart, _selectionEnd;

  /**
   * The component listens to its own mouse events; the handlers at the end of the class drive
   * hover, link clicks, the popup and the selection.
   */
  public HtmlRenderComponentImpl() {
    setOpaque(true);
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

  /**
   * Lays the current document out again at once; with no document it only stores the width.
   */
  public void setWidth(int width) {
    _width = width;
    reload();
  }

  public void setDocumentToRender(Document documentToRender) throws HtmlLayoutException {
    if (documentToRender == null) {
      throw new HtmlLayoutException("no document to render");
    }
    // Hover and selection are cleared first because both point into the old piece list, which the
    // new layout replaces.
    setMouseOver(null, null);
    _selectionStart = _selectionEnd = 0;
    // Built before _document and _layout change. When layout throws, for instance on an image the
    // URL handler refuses, the previous document stays shown.
    _layout = new Layout(documentToRender, _width);
    _document = documentToRender;
    // The body's bgcolor when there was one, else white.
    setBackground(_layout._background);
    // The height is that of the laid-out lines plus the margins, so a scroll pane around the
    // component scrolls over the whole document.
    setPreferredSize(new Dimension(_width, _layout._height));
    revalidate();
    repaint();
  }

  public void renderContent(Document documentToRender) throws HtmlLayoutException {
    setDocumentToRender(documentToRender);
  }

  /**
   * Lays the current document out again so changed settings take effect; a failure is logged
   * rather than thrown, and the previous layout stays.
   */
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
    // For example, a title " Cats " gives "Cats"; with no document or no title element the result
    // is null.
    NodeList titles = _document == null ? null : _document.getElementsByTagName("title");
    return titles == null || titles.getLength() == 0 ? null : titles.item(0).getTextContent().trim();
  }

  /**
   * Drops the document, the layout and both handlers, so painting only fills the background; the
   * library and the popup handler are kept.
   */
  public void terminate() {
    setMouseOver(null, null);
    _selectionStart = _selectionEnd = 0;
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
      // Min and max are taken because a drag can end before the point where it started.
      paintPieces(g, _layout, Math.min(_selectionStart, _selectionEnd), Math.max(_selectionStart, _selectionEnd));
    }
  }

  /** Paints the pieces, those from index selectionStart to selectionEnd as selected. */
  private void paintPieces(Graphics g, Layout layout, int selectionStart, int selectionEnd) {
    Rectangle clip = g.getClipBounds();
    for (int i = 0; i < layout._pieces.size(); i++) {
      Piece p = (Piece) layout._pieces.get(i);
      // With start equal to end no piece is selected, which print relies on by passing 0 and 0.
      boolean selected = i >= selectionStart && i < selectionEnd;
      // Pieces whose line lies wholly outside the clip are skipped; a null clip paints every
      // piece.
      if (clip != null && (p._lineBottom <= clip.y || p._lineTop >= clip.y + clip.height)) {
        continue;
      }
      LayoutStyle style = p._style;
      Color background = selected ? style.getSelectionBackground() : style.getBackgroundColor();
      if (background != null) {
        g.setColor(background);
        // The fill starts p._space to the left, so a highlighted run also covers the gaps between
        // its words, and it spans the full line height.
        g.fillRect(p._x - p._space, p._lineTop, p._w + p._space, p._lineBottom - p._lineTop);
      }
      style.makeCurrent(g);
      // Set after makeCurrent so the selection colour replaces whatever colour that call left on
      // g.
      if (selected) {
        g.setColor(style.getSelectionForeground());
      }
      if (p._image == null) {
        style.drawString(g, p._text, p._x, p._y);
      } else {
        int border = style.getBorderThick();
        // The image sits inside its border. For example, border 2 and an image 50 wide give a
        // piece 54 wide: the image is drawn at x+2, and rectangles 53 wide at x and 51 wide at
        // x+1.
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
    /**
     * _x is the left edge and _w the width. _space is the gap before the piece, _lineTop and
     * _lineBottom bound its line, and finishLine sets _y from the vertical alignment. Images get
     * an ascent equal to their height.
     */
    int _x, _y, _w, _h, _ascent, _space, _lineTop, _lineBottom;
    /** What stands between this piece and the one before it in the text: "", " " or "\n". */
    String _sep;

    /**
     * Only size and look are known here; add and finishLine fill in the position fields later.
     */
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
    /**
     * Finished lines in document order; indexAt, the selection and _anchors all count positions in
     * this list.
     */
    List _pieces = new ArrayList();
    /** Anchor name to the index of the piece that follows it. */
    Map _anchors = new HashMap();
    /**
     * showPopup sends right clicks to this root style.
     */
    LayoutStyle _root;
    /** White, or the body's bgcolor. */
    Color _background = Color.white;
    /**
     * The bottom of the last line plus the root's bottom margin; the component's preferred height.
     */
    int _height;

    /**
     * The pieces of the line being filled; finishLine moves them to _pieces.
     */
    private List _line = new ArrayList();
    /**
     * The Graphics of a 1x1 image, used only to measure text; it is disposed when the constructor
     * ends.
     */
    private Graphics _g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).getGraphics();
    /**
     * _left is the current block's left edge and _right the wrap limit. _x is where the next piece
     * starts and _y the top of the next line. _pendingMargin is the block margin not yet placed.
     */
    private int _rootLeft, _left, _right, _x, _y, _pendingMargin;
    /**
     * The alignment of the current block; "" lays lines out from the left.
     */
    private String _align = "";
    /**
     * The separator the next piece gets for copied text. Block starts and br set it to "\n", the
     * marker sets " ", and add clears it.
     */
    private String _sep = "";
    /**
     * Whether whitespace came before the next word; it carries across element boundaries.
     */
    private boolean _space;

    /**
     * Lays out the whole document from the root template inside the constructor.
     */
    Layout(Document document, int width) throws HtmlLayoutException {
      StyleTemplate rootTemplate = new StyleTemplate(LayoutStyle.DEFAULT_STYLE_TEMPLATE);
      rootTemplate.put("usesGlobalFontScale", Boolean.valueOf(_fontAdjustable));
      rootTemplate.put("clickRightHandler", _popupHandler);
      _root = new LayoutStyle(rootTemplate);
      if (_queryToBold != null && _queryToBold.length() > 0) {
        _root.setQueryToBold(_queryToBold);
      }
      // Lines start at the root's left margin, and list indents are added to _rootLeft.
      _rootLeft = _left = _x = _root.getMarginLeft();
      _right = width - _root.getMarginRight();
      _y = _root.getMarginTop();
      layOut(document.getDocumentElement(), rootTemplate);
      // Flushes the last line, which no block end has closed when text sits directly in the body.
      finishLine();
      _height = _y + _root.getMarginBottom();
      _g.dispose();
    }

    private void layOut(Element element, StyleTemplate parent) throws HtmlLayoutException {
      String tag = element.getNodeName().toLowerCase();
      // The namespace prefix is dropped, so "xhtml:p" becomes "p"; without a colon indexOf gives
      // -1 and the whole name is kept.
      tag = tag.substring(tag.indexOf(':') + 1);
      // A hidden tag skips its whole subtree, so for example the title text is never drawn.
      if (HIDDEN.contains(tag)) {
        return;
      }
      // Starts from a copy of the tag's fixed style, or from an empty one, and then adds this
      // element's attributes.
      StyleTemplate own = TAG_STYLES.containsKey(tag) ?
        new StyleTemplate((StyleTemplate) TAG_STYLES.get(tag)) : new StyleTemplate();
      if (tag.equals("font") && element.hasAttribute("color")) {
        // Color.decode takes numeric forms such as "#ffffcc" and throws NumberFormatException for
        // colour names.
        own.put("color", Color.decode(element.getAttribute("color")));
      }
      if (element.hasAttribute("bgcolor")) {
        if (tag.equals("body")) {
          // The body's bgcolor colours the whole component instead of going into a style.
          _background = Color.decode(element.getAttribute("bgcolor"));
        } else {
          own.put("bgcolor", Color.decode(element.getAttribute("bgcolor")));
        }
      }
      if (tag.matches("p|div|h[123]") && element.hasAttribute("align")) {
        own.put("align", element.getAttribute("align").toLowerCase());
      }
      if (tag.equals("ul") || tag.equals("ol")) {
        // One more than the parent's depth, e.g. a ul inside a ul gets 2 and an indent of 48
        // pixels.
        own.put("listDepth", parent.getInt("listDepth") + 1);
      }
      if (tag.equals("sup") || tag.equals("sub")) {
        // For example, a parent size of 14 gives 10 through integer division; 12 is assumed when
        // the parent has no size.
        own.put("fontSize", parent.getInt("fontSize", 12) * 3 / 4);
      }
      // A link is made only when a URL handler is set and it calls the href live; otherwise the a
      // element adds at most its anchor name.
      if (tag.equals("a") && _urlHandler != null && element.hasAttribute("href")) {
        final ContentIdentifier link = new ContentIdentifier(element.getAttribute("href"));
        if (_urlHandler.isLiveURL(link)) {
          // Copied into a final local so the click handler keeps the handler set at layout time,
          // even after terminate clears the field.
          final URLHandler urlHandler = _urlHandler;
          own.put("href", link.toString());
          own.put("color", BCDConstants.LINK_REGULAR_COLOR);
          own.put("hover.color", BCDConstants.LINK_ROLLOVER_COLOR);
          own.put("cursorType", Cursor.HAND_CURSOR);
          own.put("mouseoverCount", LayoutStyle.newMouseoverCount());
          own.put("clickHandler", new ClickHandler() {
              public void handleClick(MouseEvent event) {
                urlHandler.handleNavigate(link);
              }
            });
        }
      }
      if (tag.equals("a") && element.hasAttribute("name")) {
        // The index the next piece will get, counting the unfinished line; goToAnchor scrolls to
        // that piece's line.
        _anchors.put(element.getAttribute("name"), new Integer(_pieces.size() + _line.size()));
      }
      if (tag.equals("img")) {
        own.put("src", element.getAttribute("src"));
        own.put("alt", element.getAttribute("alt"));
        // getAttribute returns "" for a missing attribute, so valign is "" when align is absent.
        own.put("valign", element.getAttribute("align").toLowerCase());
        if (element.hasAttribute("border")) {
          // The value is trimmed and then parsed; a value that is not a number throws
          // NumberFormatException.
          own.put("borderThick", Integer.parseInt(element.getAttribute("border").trim()));
        }
      }
      // The merged template is the one the children receive as their parent.
      StyleTemplate template = own.newWithDefaultsFrom(parent);
      LayoutStyle style = new LayoutStyle(template);

      if (tag.equals("br")) {
        // On an empty line a br moves down one font height, so two br in a row leave a blank line.
        if (_line.isEmpty()) {
          _y += style.getFontHeight();
        }
        finishLine();
        // Copied text gets a newline before the next piece.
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
      // The current left edge and alignment are saved above, so they can be restored when the
      // block ends.
      if (block) {
        startBlock(style.getMarginTop());
        // The edge comes from the root margin and the list depth, not from the enclosing block,
        // e.g. depth 2 gives the root margin plus 48.
        _left = _rootLeft + LIST_INDENT * template.getInt("listDepth");
        _x = _left;
        _align = style.getAlign();
        // The marker goes on before the children, so it opens the item's first line.
        if (tag.equals("li")) {
          marker(element, style);
        }
      }
      // Only elements, text and CDATA are laid out; comments and processing instructions are
      // skipped.
      for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
        if (child.getNodeType() == Node.ELEMENT_NODE) {
          layOut((Element) child, template);
        } else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
          text(child.getNodeValue(), style, template);
        }
      }
      if (block) {
        // The bottom margin waits in _pendingMargin to merge with whatever comes next. Then the
        // enclosing block's edge and alignment come back.
        startBlock(style.getMarginBottom());
        _left = left;
        _x = _left;
        _align = align;
      }
    }

    /** Ends the current line and keeps the larger of the pending margin and this one. */
    private void startBlock(int margin) {
      // The line is finished first, so it is aligned with the alignment it was filled under and
      // the margin falls below it.
      finishLine();
      // Taking the larger rather than the sum collapses adjacent margins, e.g. a bottom margin of
      // 10 followed by a top margin of 6 leaves 10.
      _pendingMargin = Math.max(_pendingMargin, margin);
      _sep = "\n";
      // No gap is put before the first word of the new block.
      _space = false;
    }

    /** Puts the bullet or the number of a list item to the left of its first line. */
    private void marker(Element item, LayoutStyle style) {
      String marker = "\u2022";
      // endsWith also matches a prefixed name such as "x:ol"; any other parent gets a bullet.
      if (item.getParentNode().getNodeName().toLowerCase().endsWith("ol")) {
        int number = 1;
        // Counts earlier sibling elements with the same name, so the third li gets "3."; text
        // nodes between the items are not counted.
        for (Node n = item.getPreviousSibling(); n != null; n = n.getPreviousSibling()) {
          if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(item.getNodeName())) {
            number++;
          }
        }
        marker = number + ".";
      }
      Piece p = textPiece(marker, style);
      // The marker hangs in the indent with its right edge 6 pixels left of the block edge. _x
      // does not move, so the first word still starts at _left.
      p._x = _left - p._w - 6;
      p._sep = _sep;
      // In copied text the item's first word follows the marker after a space.
      _sep = " ";
      _line.add(p);
    }

    private void text(String text, LayoutStyle style, StyleTemplate template) {
      if (text.length() == 0) {
        return;
      }
      // The OR keeps a space that is already pending, e.g. from earlier text that ended in
      // whitespace.
      _space |= Character.isWhitespace(text.charAt(0));
      String trimmed = text.trim();
      // With word wrap, each word between whitespace becomes a piece. Without it, as inside nobr,
      // the whole run is one piece with its whitespace collapsed. Text that is all whitespace
      // trims to "", which the check below skips.
      String[] words = style.getWordWrap() ? trimmed.split("\\s+") : new String[] {trimmed.replaceAll("\\s+", " ")};
      List query = style.getQueryTermList();
      for (int i = 0; i < words.length; i++) {
        if (words[i].length() == 0) {
          continue;
        }
        LayoutStyle wordStyle = style;
        // Punctuation is cut from both ends and the case lowered before the lookup, so "cat." and
        // "Cat" both match "cat".
        if (query.contains(words[i].replaceAll("^\\p{Punct}+|\\p{Punct}+$", "").toLowerCase())) {
          // A fresh style from a copy of the template, so only this word turns bold.
          wordStyle = new LayoutStyle(new StyleTemplate(template));
          wordStyle.addFontStyle(LayoutStyle.BOLD);
        }
        // The gap before the word is measured with the element's style, not with the bold one.
        add(textPiece(words[i], wordStyle), style);
        _space = true;
      }
      // Whether a gap follows depends on the text's last character. For example, "Hello " before
      // <b>world</b> leaves a gap, while "A" before <b>B</b> leaves none.
      _space = Character.isWhitespace(text.charAt(text.length() - 1));
    }

    private Piece textPiece(String text, LayoutStyle style) {
      // The width is measured on the scratch graphics; the height and ascent come from the style's
      // font.
      return new Piece(text, null, style, style.stringWidth(text, _g), style.getFontHeight(), style.getFontAscent());
    }

    private void image(LayoutStyle style) throws HtmlLayoutException {
      // No handler, or a result that is not a BinaryElement, adds nothing. An exception from the
      // handler ends the whole layout.
      Object content = _urlHandler == null ? null : _urlHandler.handleEmbedSrc(new ContentIdentifier(style.getAttr("src")));
      if (content instanceof BinaryElement) {
        LayoutImage image = new LayoutImage((BinaryElement) content);
        Image img = image.getImage();
        // An image that yields no Image adds nothing.
        if (img != null) {
          // Twice the border on each axis, e.g. 50x40 with border 1 gives 52x42. The ascent equals
          // the height, so on a baseline the image's bottom sits on the baseline.
          int border = 2 * style.getBorderThick();
          int h = img.getHeight(null) + border;
          add(new Piece(null, image, style, img.getWidth(null) + border, h, h), style);
          // No gap follows an image unless the text after it starts with whitespace.
          _space = false;
        }
      }
    }

    /** Places a piece after the last one, on a new line when it does not fit. */
    private void add(Piece p, LayoutStyle style) {
      // A gap is only put in when whitespace came before and the line already holds something, so
      // a line never starts with a gap.
      int space = _space && _x > _left ? style.stringWidth(" ", _g) : 0;
      // Only a non-empty line wraps, so a piece wider than the line stays alone and runs past
      // _right. For example, _x 100, gap 3, width 40 and _right 140 give 143 > 140 and a new line.
      if (_x + space + p._w > _right && _x > _left) {
        finishLine();
        space = 0;
      }
      // An explicit newline from a block or a br takes precedence over a space.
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
      // Baseline pieces share one baseline under the tallest ascent and above the deepest descent;
      // pieces aligned top, middle or bottom only raise the line height.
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
      // The pending block margin goes above this line.
      _y += _pendingMargin;
      _pendingMargin = 0;
      // _x is the end of the last piece, so the leftover width is shifted: _right 480 and _x 280
      // shift by 100 when centred and by 200 when right-aligned.
      int shift = _align.equals("center") ? (_right - _x) / 2 : _align.equals("right") ? _right - _x : 0;
      for (Iterator i = _line.iterator(); i.hasNext();) {
        Piece p = (Piece) i.next();
        String valign = p._style.getVAlign();
        p._x += shift;
        p._lineTop = _y;
        p._lineBottom = _y + height;
        // For a baseline piece the top is the line top plus the line ascent minus its own ascent,
        // which puts every baseline at the same height.
        p._y = valign.equals("top") ? _y : valign.equals("bottom") ? _y + height - p._h :
          valign.equals("middle") ? _y + (height - p._h) / 2 : _y + ascent - p._ascent;
      }
      _pieces.addAll(_line);
      _line.clear();
      _y += height;
      // The next line starts at the current block's left edge.
      _x = _left;
    }
  }

  public void printContentImmediately(PageFormat pageFormat, ContentIdentifier contentID) {
    print(pageFormat, contentID, false);
  }

  public void printContent(PageFormat pageFormat, ContentIdentifier contentID) {
    print(pageFormat, contentID, true);
  }

  /**
   * Prints the document laid out at the page's imageable width, in pages that end between lines,
   * after the print dialog when one is asked for.
   */
  private void print(PageFormat pageFormat, ContentIdentifier contentID, boolean dialog) {
    // With no document nothing is printed and no dialog is shown.
    if (_document == null) {
      return;
    }
    try {
      // A separate layout at the page width, so the screen layout, selection and hover are
      // untouched; it uses the current settings.
      final Layout layout = new Layout(_document, (int) pageFormat.getImageableWidth());
      final List pageTops = new ArrayList();
      pageTops.add(new Integer(0));
      int top = 0;
      for (Iterator i = layout._pieces.iterator(); i.hasNext();) {
        Piece p = (Piece) i.next();
        // A new page starts at a line whose bottom would pass one page height from the current
        // top. The lineTop > top test stops a line taller than a page from making an empty page.
        // For example, with 700-pixel pages and 20-pixel lines from 0, the line at 700-720 starts
        // page two at 700.
        if (p._lineBottom - top > pageFormat.getImageableHeight() && p._lineTop > top) {
          top = p._lineTop;
          pageTops.add(new Integer(top));
        }
      }
      // The layout height closes the last page, so n pages have n+1 entries.
      pageTops.add(new Integer(layout._height));
      PrinterJob job = PrinterJob.getPrinterJob();
      job.setJobName(contentID.toString());
      job.setPrintable(new Printable() {
          public int print(Graphics g, PageFormat format, int pageIndex) {
            // The last entry is only an end, so only indices below size-1 are pages.
            if (pageIndex + 1 >= pageTops.size()) {
              return NO_SUCH_PAGE;
            }
            // The page's band, from its top to the next page's top, is moved to the imageable
            // origin and clipped, so lines of the next page are not drawn.
            int pageTop = ((Integer) pageTops.get(pageIndex)).intValue();
            int pageBottom = ((Integer) pageTops.get(pageIndex + 1)).intValue();
            ((Graphics2D) g).translate(format.getImageableX(), format.getImageableY() - pageTop);
            g.clipRect(0, pageTop, (int) format.getImageableWidth(), pageBottom - pageTop);
            // 0 and 0 select nothing, so the printout carries no selection highlight.
            paintPieces(g, layout, 0, 0);
            return PAGE_EXISTS;
          }
        }, pageFormat);
      // When the dialog is cancelled nothing is printed.
      if (!dialog || job.printDialog()) {
        job.print();
      }
    } catch (PrinterException ex) {
      _log.error("could not print " + contentID, ex);
    } catch (HtmlLayoutException ex) {
      _log.error("could not lay " + contentID + " out for printing", ex);
    }
  }

  public void setShowToolTip(boolean showToolTip) {
    _showToolTip = showToolTip;
    // A registered component is asked for getToolTipText by ToolTipManager; setMouseOver only
    // fills that text while _showToolTip is set.
    if (showToolTip) {
      ToolTipManager.sharedInstance().registerComponent(this);
    } else {
      ToolTipManager.sharedInstance().unregisterComponent(this);
    }
  }

  public String getToolTipText(MouseEvent event) {
    // The event's position is not used; the text is the one worked out when the mouse last moved
    // onto a piece.
    return _toolTipText;
  }

  public JToolTip createToolTip() {
    // Falls back to Swing's default tool tip when the mouse-over handler made none.
    if (_toolTip == null) {
      return super.createToolTip();
    }
    _toolTip.setComponent(this);
    return _toolTip;
  }

  /**
   * Moves the mouse-over to the piece, or off the content when it is null, with its rollover
   * colour, cursor and tooltip.
   */
  private void setMouseOver(Piece p, Point point) {
    if (_overPiece != null) {
      // The old piece's style hears of the exit before hover moves on.
      _overPiece._style.recordMouseEnter(false);
    }
    _overPiece = p;
    // Cleared on every move, so no tool tip outlives the piece it was made for.
    _toolTip = null;
    _toolTipText = null;
    if (p == null) {
      setCursor(Cursor.getDefaultCursor());
    } else {
      p._style.recordMouseEnter(true);
      p._style.setRolloverCursor(this);
      String href = getMouseOverUrl();
      String alt = isOverImage() ? p._style.getAttr("alt") : null;
      if (_showToolTip && (href != null || alt != null)) {
        if (_mouseOverHandler == null) {
          // Without a mouse-over handler the link wins, then a non-empty alt; an image with an
          // empty alt shows none.
          _toolTipText = href != null ? href : alt.length() > 0 ? alt : null;
        } else {
          MouseOverEvent event = new MouseOverEvent();
          event.setPoint(point);
          event.setLinkIdentifier(href == null ? null : new ContentIdentifier(href));
          event.setImageIdentifier(alt == null ? null : new ContentIdentifier(getMouseOverImageSrc()));
          event.setAltText(alt);
          _toolTip = (JToolTip) _mouseOverHandler.createToolTip(event);
          // The text is only set when the handler returned a tool tip, since ToolTipManager shows
          // nothing for null text.
          _toolTipText = _toolTip == null ? null : href != null ? href : getMouseOverImageSrc();
        }
      }
    }
    repaint();
  }

  public String getMouseOverUrl() {
    // Null when the mouse is off the content or the piece's style has no href.
    return _overPiece == null ? null : (String) _overPiece._style.get("href");
  }

  public boolean isOverImage() {
    return _overPiece != null && _overPiece._image != null;
  }

  public String getMouseOverImageUrl() {
    // The link of an image inside a link; null over text.
    return isOverImage() ? getMouseOverUrl() : null;
  }

  public String getMouseOverImageSrc() {
    return isOverImage() ? _overPiece._style.getAttr("src") : null;
  }

  private Piece pieceAt(Point point) {
    for (Iterator i = _layout == null ? Collections.EMPTY_LIST.iterator() : _layout._pieces.iterator(); i.hasNext();) {
      Piece p = (Piece) i.next();
      // The hit area takes in the gap before the piece and the full line height. The first match
      // in document order wins, and null comes back when there is no layout.
      if (point.x >= p._x - p._space && point.x < p._x + p._w && point.y >= p._lineTop && point.y < p._lineBottom) {
        return p;
      }
    }
    return null;
  }

  /** The number of pieces that come before the point in the text. */
  private int indexAt(Point point) {
    int index = 0;
    for (Iterator i = _layout == null ? Collections.EMPTY_LIST.iterator() : _layout._pieces.iterator(); i.hasNext();) {
      Piece p = (Piece) i.next();
      // Counts the pieces on lines above the point, plus those on its line whose middle lies at or
      // left of it. For example, a point past the middle of a line's second word gives the count
      // of the lines above plus 2.
      if (p._lineBottom <= point.y || (p._lineTop <= point.y && p._x + p._w / 2 <= point.x)) {
        index++;
      }
    }
    return index;
  }

  public String getSelectedText() {
    StringBuffer text = new StringBuffer();
    // Image pieces are skipped, and each piece after the first is preceded by its _sep, so "Hello"
    // and "world" with " " give "Hello world". Null comes back when nothing is selected.
    for (int i = Math.min(_selectionStart, _selectionEnd); i < Math.max(_selectionStart, _selectionEnd); i++) {
      Piece p = (Piece) _layout._pieces.get(i);
      if (p._text != null) {
        text.append(text.length() > 0 ? p._sep : "").append(p._text);
      }
    }
    return text.length() == 0 ? null : text.toString();
  }

  public void copy() {
    String text = getSelectedText();
    if (text != null) {
      // Does nothing when the selection holds no text.
      Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
    }
  }

  public JViewport getViewport() {
    // Non-null only when the component sits directly in a JViewport, as the view of a JScrollPane
    // does.
    return getParent() instanceof JViewport ? (JViewport) getParent() : null;
  }

  public void goToAnchor(String anchorName) {
    JViewport viewport = getViewport();
    Integer index = _layout == null ? null : (Integer) _layout._anchors.get(anchorName);
    if (viewport != null && index != null) {
      // An anchor after the last piece scrolls to the end of the layout.
      int y = index.intValue() < _layout._pieces.size() ?
        ((Piece) _layout._pieces.get(index.intValue()))._lineTop : _layout._height;
      // Clamped so the view stays inside the component, e.g. height 1000, extent 400 and an anchor
      // at 900 scroll to 600.
      y = Math.max(0, Math.min(y, getHeight() - viewport.getExtentSize().height));
      viewport.setViewPosition(new Point(viewport.getViewPosition().x, y));
    }
  }

  public void addPopupMenu(final JPopupMenu contextMenu, MouseListener listener) {
    // The handler only reaches the root style when a Layout is built, which is why reload follows.
    _popupHandler = new ClickHandler() {
        public void handleClick(MouseEvent event) {
          contextMenu.show(HtmlRenderComponentImpl.this, event.getX(), event.getY());
        }
      };
    // The caller's listener also receives this component's mouse events.
    addMouseListener(listener);
    reload();
  }

  private void showPopup(MouseEvent e) {
    try {
      if (_layout != null) {
        // The root style was built with the popup handler as clickRightHandler.
        _layout._root.handleRightClick(e);
      }
    } catch (HtmlLayoutException ex) {
      _log.error("could not show the context menu", ex);
    }
  }

  public void mouseClicked(MouseEvent e) {
    Piece p = pieceAt(e.getPoint());
    if (p != null && SwingUtilities.isLeftMouseButton(e)) {
      try {
        String href = (String) p._style.get("href");
        // Swing delivers click count 1 before count 2, so the first click of a double click on a
        // link has already run the single-click handling.
        if (e.getClickCount() == 2 && href != null) {
          _urlHandler.handleDoubleClick(href);
        } else if (e.getClickCount() == 1) {
          // The style's own click handling; for a live link layOut stored a ClickHandler there
          // that calls handleNavigate.
          p._style.handleClick();
        }
      } catch (HtmlLayoutException ex) {
        _log.error("could not follow the link", ex);
      }
    }
  }

  public void mousePressed(MouseEvent e) {
    // Both press and release are checked because which of them is the popup trigger depends on the
    // platform.
    if (e.isPopupTrigger()) {
      showPopup(e);
    } else if (SwingUtilities.isLeftMouseButton(e)) {
      // Collapses the selection to the cut under the pointer; a drag then moves only its end.
      _selectionStart = _selectionEnd = indexAt(e.getPoint());
      repaint();
    }
  }

  public void mouseReleased(MouseEvent e) {
    if (e.isPopupTrigger()) {
      showPopup(e);
    }
  }

  public void mouseDragged(MouseEvent e) {
    if (SwingUtilities.isLeftMouseButton(e)) {
      // Only the end moves, and the start stays where the button went down.
      _selectionEnd = indexAt(e.getPoint());
      repaint();
    }
  }

  public void mouseMoved(MouseEvent e) {
    Piece p = pieceAt(e.getPoint());
    // Runs only on a change of piece, so the hover bookkeeping and repaint happen once per piece
    // crossed.
    if (p != _overPiece) {
      setMouseOver(p, e.getPoint());
    }
  }

  public void mouseEntered(MouseEvent e) {
  }

  public void mouseExited(MouseEvent e) {
    // Clears the hover, the cursor and the tool tip.
    setMouseOver(null, null);
  }
}
