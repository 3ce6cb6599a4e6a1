/*
 * Shows rendered HTML as a tooltip by placing a renderer component, from
 * HtmlRenderComponentFactory, in the centre of a JToolTip with a BorderLayout. The constructor
 * fixes the width and disables font adjustment and mouse handling. renderContent then renders a
 * DOM Document and pins the component to its preferred size. getPreferredSize defers to the
 * renderer's component. terminate releases the renderer, after which the methods that use it can
 * no longer be called.
 */
package com.elmerel.cd.htmllayout;

import com.elmerel.cd.model.Library;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JToolTip;

import org.apache.log4j.Category;
import org.w3c.dom.Document;

/**
 * HtmlRenderToolTip to provide display of html content as tool tip overlays.
 */
public class HtmlRenderToolTip extends JToolTip {

  // static log4j category instance for logging
  private static final Category _log = Category.getInstance(HtmlRenderToolTip.htmlRenderToolTipClass == null ? (HtmlRenderToolTip.htmlRenderToolTipClass = HtmlRenderToolTip.loadClass("com.elmerel.cd.htmllayout.HtmlRenderToolTip")) : HtmlRenderToolTip.htmlRenderToolTipClass);

  /**
   * A reference to the underlying HtmlRenderer.
   */
  private HtmlRenderComponent _renderer = null;

  /**
   * Instantiate an HtmlRenderToolTip.
   */
  public HtmlRenderToolTip(Library library) {

    // BorderLayout lets the single renderer component fill the tooltip.
    setLayout(new BorderLayout());

    // create the render object
    _renderer = HtmlRenderComponentFactory.newHtmlRenderComponent(library);
    // A fixed width of 200 constrains the layout so the preferred height follows from the content.
    _renderer.setWidth(200);
    _renderer.setFontAdjustable(false);

    // The visibility change applies to the component that is added below; getComponent is called
    // again there.
    JComponent renderComponent = _renderer.getComponent();
    renderComponent.setVisible(true);

    // remove mouse and mouse motion listeners
    renderComponent.removeMouseListener(_renderer);
    // Removing the renderer's own listeners stops the tooltip content from reacting to clicks and
    // hovering.
    renderComponent.removeMouseMotionListener(_renderer);

    add(_renderer.getComponent(), BorderLayout.CENTER);
    // DARK_BLUE is a static constant, so it is already set when the constructor runs even though
    // it is declared further down.
    setBorder(BorderFactory.createLineBorder(DARK_BLUE));
  }

  /**
   * Render XML element into HTML.
   */
  public void renderContent(Document document) {
    // A layout failure is only logged, so the tooltip keeps showing whatever was rendered before.
    try {
      JComponent comp = _renderer.getComponent();
      _renderer.renderContent(document);
      // Setting maximum, current and minimum size to the preferred size after rendering stops the
      // layout from stretching or squeezing the content.
      comp.setMaximumSize(comp.getPreferredSize());
      comp.setSize(comp.getPreferredSize());
      comp.setMinimumSize(comp.getPreferredSize());
      // The tooltip takes the renderer's background so that the area inside the border matches the
      // content.
      setBackground(comp.getBackground());
    } catch (HtmlLayoutException ex) {
      _log.warn("could not render tooltip", ex);
    }

  }

  /**
   * Clearing the reference makes a second call do nothing; renderContent and getPreferredSize use
   * _renderer and need it set.
   */
  public void terminate() {
    if(_renderer != null) {
      _renderer.terminate();
      _renderer = null;
    }
  }

  /**
   * Return desired dimensions.
   * @see javax.swing.JComponent#getPreferredSize()
   */
  public Dimension getPreferredSize() {
    // The tooltip's size is exactly the rendered content's preferred size, and the border is not
    // added.
    return _renderer.getComponent().getPreferredSize();
  }

  /**
   * Opaque colour (alpha 255) used for the tooltip's line border.
   */
  private static final Color DARK_BLUE = new Color(51, 51, 102, 255);

  /**
   * Caches the Class object for the logger's category; the static initializer fills it on first
   * use.
   */
  static Class htmlRenderToolTipClass;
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
