/*
 * Holds the drawing state for one run of laid-out content, taken from a StyleTemplate attribute
 * map. From that map it builds the font, metrics, colours, cursor and hover state when
 * constructed, and reads margins, alignment and handlers from it when asked. initFontMetrics must
 * run after _styleTemplate is set, because it reads "usesGlobalFontScale" from the map. The static
 * global font scale applies only to fonts built after it changes. Hover state lives in a
 * one-element int array that is taken by reference from the map, and the selection colours and
 * StyleContext are shared static state.
 */
package com.elmerel.cd.htmllayout;

import com.elmerel.contentfactory.ContentIdentifier;
import com.elmerel.fonts.FontManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.UIManager;
import javax.swing.text.StyleContext;

import org.apache.log4j.Category;

/**
 * Manages the current drawing state for a layout.
 */
public class LayoutStyle {

  // static log4j category instance for logging
  private static final Category _log =
     Category.getInstance(LayoutStyle.layoutStyleClass == null ? (LayoutStyle.layoutStyleClass = LayoutStyle.loadClass("com.elmerel.cd.htmllayout.LayoutStyle")) : LayoutStyle.layoutStyleClass);

  /** Normal style weight */
  public static final int PLAIN = Font.PLAIN;

  /** Bold style weight */
  public static final int BOLD = Font.BOLD;

  /** Italic style */
  public static final int ITALIC = Font.ITALIC;

  /** Underline value */
  public static final int UNDERLINE = 0x4000;

  /**
   * Levels that setGlobalFontScale(int) maps to scales of 1.0, 1.5 and 2.0.
   */
  public static final int GLOBAL_FONT_SMALL  = 0;
  public static final int GLOBAL_FONT_MEDIUM = 1;
  public static final int GLOBAL_FONT_LARGE  = 2;

  /** Global font scale */
  private static float    _globalFontScale = 1f;

  // defined selection colors
  private static Color _selectionBackground =
    UIManager.getColor("TextField.selectionBackground");
  /**
   * The selection colours are read from UIManager once, when the class loads, so later
   * look-and-feel changes are not picked up.
   */
  private static Color _selectionForeground =
    UIManager.getColor("TextField.selectionForeground");


  /**
   * Taken lazily in initFontMetrics and then shared by every instance to measure fonts.
   */
  private static StyleContext _styleContext = null;

  /**
   * These defaults seed DEFAULT_STYLE_TEMPLATE and are also the fallbacks for the getInt lookups
   * below.
   */
  private static final int DEFAULT_FONT_SIZE      = 12;
  private static final int DEFAULT_FONT_STYLE     = PLAIN;
  private static final int DEFAULT_MARGIN_LEFT    = 10;
  private static final int DEFAULT_MARGIN_RIGHT   = 10;
  private static final int DEFAULT_MARGIN_TOP     = 6;
  private static final int DEFAULT_MARGIN_BOTTOM  = 6;

  /**
   * Built once in the static block below from the application font and the defaults above.
   */
  public static final StyleTemplate DEFAULT_STYLE_TEMPLATE;
  static {
    // Stays null, and is stored as null, when UIManager has no "font" entry.
    String fontName = null;
    Font appFont = UIManager.getFont("font");
    if (appFont == null) {
      _log.error("Could not find default application font");
    }else{
      fontName = appFont.getFamily();
    }
    DEFAULT_STYLE_TEMPLATE = new StyleTemplate();
    // initialize attribute map
    DEFAULT_STYLE_TEMPLATE.put("fontName", fontName);
    DEFAULT_STYLE_TEMPLATE.put("fontSize", new Integer(DEFAULT_FONT_SIZE));
    DEFAULT_STYLE_TEMPLATE.put("fontStyle", new Integer(DEFAULT_FONT_STYLE));
    DEFAULT_STYLE_TEMPLATE.put("color", BCDConstants.TEXT_COLOR);
    DEFAULT_STYLE_TEMPLATE.put("bgcolor", null);
    DEFAULT_STYLE_TEMPLATE.put("margin-top", new Integer(DEFAULT_MARGIN_TOP));
    DEFAULT_STYLE_TEMPLATE.put("margin-bottom", new Integer(DEFAULT_MARGIN_BOTTOM));
    DEFAULT_STYLE_TEMPLATE.put("margin-left", new Integer(DEFAULT_MARGIN_LEFT));
    DEFAULT_STYLE_TEMPLATE.put("margin-right", new Integer(DEFAULT_MARGIN_RIGHT));
    DEFAULT_STYLE_TEMPLATE.put("cursorType", new Integer(Cursor.DEFAULT_CURSOR));
    // Stores a fresh zeroed one-element array; any style built on this same template object reads
    // and updates that one counter.
    DEFAULT_STYLE_TEMPLATE.put("mouseoverCount", newMouseoverCount());
    DEFAULT_STYLE_TEMPLATE.put("listDepth", new Integer(0));
    DEFAULT_STYLE_TEMPLATE.put("src", "");
    DEFAULT_STYLE_TEMPLATE.put("wordWrap", Boolean.TRUE);
    // With an offset of 1, drawString puts the baseline one full ascent below the given y, so y
    // acts as the top of the text.
    DEFAULT_STYLE_TEMPLATE.put("offset", new Float(1f));
    // Empty until setQueryToBold replaces it with the lowercased query terms.
    DEFAULT_STYLE_TEMPLATE.put("query",  new ArrayList());
  }

  // style map
  private StyleTemplate    _styleTemplate;

  /**
   * Both are rebuilt together by initFontMetrics, and _fm always measures _font.
   */
  private Font             _font;
  private FontMetrics      _fm;
  private Color            _color;
  private Color            _hoverColor;
  private Cursor           _cursor;
  private String           _align;
  /**
   * Taken from the UNDERLINE bit, which is removed before the Font is created.
   */
  private boolean          _isUnderline;
  /**
   * Shared array and not a copy, so hover counts recorded through one style are seen by every
   * style that holds the same array.
   */
  private int []           _mouseoverCount;
  /**
   * getRenderingHintsFor chooses between the two sets depending on the device being drawn to.
   */
  private RenderingHints   _displayHints;
  private RenderingHints   _printingHints;


  /**
   * Constructs a Layout Style from the given style template.
   */
  public LayoutStyle(StyleTemplate styleT) {

    // Must be assigned first, because initFontMetrics reads the global-scale flag from it.
    _styleTemplate   = styleT;
    _align           = styleT.getString("align");
    // Cached once here; makeCurrent uses this copy, while getColor reads the map again on each
    // call.
    _color           = (Color) styleT.get("color");
    _hoverColor      = (Color) styleT.get("hover.color");
    // A missing cursorType falls back to the default cursor.
    _cursor          = Cursor.getPredefinedCursor(styleT.getInt("cursorType", Cursor.DEFAULT_CURSOR));
    _mouseoverCount  = (int[]) styleT.get("mouseoverCount");

    // The screen gets text antialiasing only. Printers and image buffers get general antialiasing
    // with fractional metrics turned off.
    _displayHints  = new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    _printingHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    _printingHints.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);

    this.initFontMetrics(styleT.getString("fontName"),
                         styleT.getInt("fontStyle", PLAIN),
                         styleT.getInt("fontSize",DEFAULT_FONT_SIZE));
  }

  /**
   Returns the value for the given key or null
   */
  public final Object get(String key) {
    return _styleTemplate.get(key);
  }

  /**
   Returns the value for the given key as a string.
   */
  public final String getAttr(String key) {
    return _styleTemplate.getString(key);
  }

  /**
   * Each of these two getters casts the raw map value, so a value of a different type fails with
   * ClassCastException.
   */
  public final String getPopupImageHref(){
    return (String)_styleTemplate.get("popup.image.href");
  }
  public final ContentIdentifier getPopupGistId(){
    return (ContentIdentifier)_styleTemplate.get("popup.gist.id");
  }

  /**
   * Reads the map each time, so a later put("color") changes this result but not the colour that
   * makeCurrent sets.
   */
  public final Color getColor() {
    return (Color)_styleTemplate.get("color");
  }

  public final int getMarginTop() {
    return _styleTemplate.getInt("margin-top", DEFAULT_MARGIN_TOP);
  }

  public final int getMarginBottom() {
    return _styleTemplate.getInt("margin-bottom", DEFAULT_MARGIN_BOTTOM);
  }

  public final int getMarginLeft() {
    return _styleTemplate.getInt("margin-left", DEFAULT_MARGIN_LEFT);
  }

  public final int getMarginRight() {
    return _styleTemplate.getInt("margin-right", DEFAULT_MARGIN_RIGHT);
  }

  /**
   * With no Graphics the metrics width is padded by 20 percent, so 50 pixels becomes 60. With a
   * Graphics the device-specific hints are set on it, replacing its current hints, and the string
   * bounds are rounded, so 49.6 becomes 50.
   */
  public final int stringWidth(String str, Graphics g) {
    if (null == g) {
      return (int) (_fm.stringWidth(str) * 1.2);
    }
    else {
      Graphics2D g2 = (Graphics2D) g;
      g2.setRenderingHints(getRenderingHintsFor(g2));
      Rectangle2D rect = _fm.getStringBounds(str, g2);
      return (int) Math.round(rect.getWidth());
    }

  }

  /**
   * Full line height from the metrics, including leading.
   */
  public final int getFontHeight() {
    return _fm.getHeight();
  }

  /**
   * The maximum ascent, which drawString uses both to place the baseline and to place the
   * underline.
   */
  public final int getFontAscent() {
    return _fm.getMaxAscent();
  }

  /**
   * Returns the unscaled size from the map; with a scale of 1.5 a stored 12 still returns 12,
   * while the font itself is 18.
   */
  public final int getFontSize() {
    return _styleTemplate.getInt("fontSize", DEFAULT_FONT_SIZE);
  }

  public final Font getFont() {
    return _font;
  }

  /**
   * Needs an "offset" Float in the map, which the default template supplies, because a missing
   * value fails when it is unboxed.
   */
  public final float getFontOffset(){
    return ((Float)_styleTemplate.get("offset")).floatValue();
  }

  public final Color getBackgroundColor() {
    return (Color)_styleTemplate.get("bgcolor");
  }

  /**
   * Defaults to 0, meaning no border thickness.
   */
  public final int getBorderThick() {
    return _styleTemplate.getInt("borderThick", 0);
  }

  public final String getAlign() {
    return _align;
  }

  /**
   * An empty valign is reported as "baseline".
   */
  public final String getVAlign(){
    String valign = _styleTemplate.getString("valign");
    return valign.equals("") ? "baseline" : valign;
  }

  public final boolean isUnderline() {
    return _isUnderline;
  }

  public final boolean getWordWrap() {
    return _styleTemplate.getBoolean("wordWrap");
  }

  public final List getQueryTermList(){
    return (List)_styleTemplate.get("query");
  }


  /**
   * ORs the new bits into the stored style and rebuilds the font. For example, PLAIN plus BOLD
   * stores 1, and adding UNDERLINE stores 0x4001, which sets _isUnderline and gives a bold Font.
   * The change is written into the shared template map.
   */
  public final void addFontStyle(int additionalStyle){
    _styleTemplate.put("fontStyle", additionalStyle | _styleTemplate.getInt("fontStyle", PLAIN));
    initFontMetrics(_styleTemplate.getString("fontName"),
                    _styleTemplate.getInt("fontStyle", PLAIN),
                    _styleTemplate.getInt("fontSize", DEFAULT_FONT_SIZE));
  }


  /**
   * Sets the graphics color and font needed to display this layout.
   */
  public final void makeCurrent(Graphics g) {
    // The hover colour is used only while the shared counter is positive and a hover colour
    // exists; otherwise the cached base colour is used.
    g.setColor(isMouseOver() && _hoverColor != null ? _hoverColor : _color);
    g.setFont(_font);
  }

  /**
   * y is the top of the text. With an ascent of 14 and an offset of 1, the baseline is y+14 and
   * the underline is at y+15; the underline uses the full ascent whatever the offset is.
   */
  public final void drawString(Graphics g, String str, int x , int y) {

    int ascent = getFontAscent();
    Graphics2D g2 = (Graphics2D) g;
    g2.setRenderingHints(getRenderingHintsFor(g2));

    int yOffset = (int)(ascent * getFontOffset());
    g2.drawString(str, x, y + yOffset);

    if (isUnderline()) {
      int w = stringWidth(str, g2);
      y = y + ascent + 1;
      g2.drawLine(x, y, x+w, y);
    }
  }

  /**
   * Right clicks pass the mouse event on; nothing happens when no handler is stored.
   */
  public final void handleRightClick(MouseEvent e)  throws HtmlLayoutException{
    ClickHandler h = (ClickHandler) _styleTemplate.get("clickRightHandler");
    if(h != null) {
      h.handleClick(e);
    }
  }
  /**
   * Plain clicks always hand the handler a null event.
   */
  public final void handleClick() throws HtmlLayoutException{
    ClickHandler h = (ClickHandler) _styleTemplate.get("clickHandler");
    if(h != null) {
      h.handleClick(null);
    }
  }

  /**
   * Each enter adds one and each exit takes one away. Extra exits can push the count below zero,
   * and isMouseOver stays false until it climbs back above zero.
   */
  public final void recordMouseEnter(boolean enter) {
    _mouseoverCount[0] += enter ? 1 : -1;
  }

  public final boolean isMouseOver() {
    return _mouseoverCount[0] > 0;
  }

  public final void setRolloverCursor(Component comp) {
    comp.setCursor(_cursor);
  }

  public final boolean hasHoverStyle() {
    return _hoverColor != null;
  }

  public final Color getSelectionBackground() {
    return _selectionBackground;
  }

  public final Color getSelectionForeground() {
    return _selectionForeground;
  }

  /**
   * Splits the query on '+' and lowercases each token, so "Heart+Valve" gives ["heart","valve"].
   * Consecutive '+' characters produce no empty tokens, and an empty query gives an empty list.
   * The list replaces "query" in the shared template.
   */
  public void setQueryToBold(String query){
    if(_log.isDebugEnabled()){
      _log.debug("Query String set: "+query);
    }
    List queryList = new ArrayList();
    StringTokenizer st = new StringTokenizer(query,"+");
    while(st.hasMoreTokens()){
      String token = st.nextToken().toLowerCase();
      if(_log.isDebugEnabled()){
        _log.debug("Adding token: "+token);
      }
      queryList.add(token);
    }
    _styleTemplate.put("query",queryList);
  }

  /**
   * Font styles only know plain, bold and italic, so the underline bit is kept as a flag and
   * cleared from the style. When usesGlobalFontScale is set the size is scaled and rounded, so 13
   * at scale 1.5 becomes 20.
   */
  private void initFontMetrics(String fontName, int fontStyle, int fontSize) {
    _isUnderline = (fontStyle & UNDERLINE) != 0;
    fontStyle &= ~UNDERLINE;

    // If we use the global font scale we adjust the font size
    if(_styleTemplate.getBoolean("usesGlobalFontScale")){
      fontSize = Math.round(fontSize * _globalFontScale);
    }

    if(_styleContext == null){
      _styleContext = StyleContext.getDefaultStyleContext();
    }

    _font = FontManager.getFont(fontName, fontStyle, fontSize);
    _fm = _styleContext.getFontMetrics(_font);
  }

  /**
   * Printers and offscreen image buffers get the printing hints, and every other device gets the
   * display hints.
   */
  private RenderingHints getRenderingHintsFor(Graphics2D g) {

    int deviceType = g.getDeviceConfiguration().getDevice().getType();
    if (deviceType == GraphicsDevice.TYPE_IMAGE_BUFFER
        || deviceType == GraphicsDevice.TYPE_PRINTER) {
      return _printingHints;
    }
    else {
      return _displayHints;
    }

  }

  /**
   * "medium" and "large" are matched without regard to case, and any other text selects the small
   * scale.
   */
  public final static void setGlobalFontScale(String fontScale){
    if(fontScale.equalsIgnoreCase("medium")){
      setGlobalFontScale(GLOBAL_FONT_MEDIUM);
    }else if(fontScale.equalsIgnoreCase("large")){
      setGlobalFontScale(GLOBAL_FONT_LARGE);
    }else{
      setGlobalFontScale(GLOBAL_FONT_SMALL);
    }
  }


  /**
   * Only fonts built after this call use the new value; existing styles keep their current fonts.
   */
  public final static void setGlobalFontScale(float globalScale) {
    _globalFontScale = globalScale;
  }

  public static float getGlobalFontScale(){
    return _globalFontScale;
  }

  /**
   * Values other than the three levels leave the scale unchanged.
   */
  public final static void setGlobalFontScale(int globalScale) {
    switch(globalScale){
    case GLOBAL_FONT_SMALL:
      setGlobalFontScale(1.0f);
      break;
    case GLOBAL_FONT_MEDIUM:
      setGlobalFontScale(1.5f);
      break;
    case GLOBAL_FONT_LARGE:
      setGlobalFontScale(2.0f);
      break;
    }
  }

  /**
   * Each call creates an independent counter that starts at zero, for templates that need their
   * own hover state.
   */
  public static int[] newMouseoverCount() {
    return new int[1];
  }
  /**
   * Caches the Class object for the logger's category; the static initializer fills it on first
   * use.
   */
  static Class layoutStyleClass;
  /**
   * Resolves a class by name and turns ClassNotFoundException into NoClassDefFoundError for use in
   * the static initializer.
   */
  static Class loadClass(String className) {
         try {
             return  Class.forName(className);
         } catch(java.lang.ClassNotFoundException e) {
             throw new java.lang.NoClassDefFoundError(e.getMessage());
         }
     }
}
