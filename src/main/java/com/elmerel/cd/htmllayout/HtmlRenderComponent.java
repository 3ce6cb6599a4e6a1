/*
 * Contract for a Swing HTML renderer that is also its own mouse, mouse-motion and text-search
 * listener. Callers configure it (width, tooltip display, font adjustability, URL and mouse-over
 * handlers, library), hand it a DOM Document, and then query it for the rendered document,
 * selection, hovered link or image, and title. HtmlRenderComponentFactory creates the instance and
 * calls setLibrary on it. HtmlRenderToolTip embeds getComponent(), and it removes the renderer
 * itself from that component's mouse and mouse-motion listeners to make the output passive.
 */
package com.elmerel.cd.htmllayout;

import com.elmerel.cd.gui.TextSearchable;
import com.elmerel.cd.model.Library;
import com.elmerel.contentfactory.ContentIdentifier;

import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.print.PageFormat;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JViewport;

import org.w3c.dom.Document;

/**
 * HTMLRenderComponent.
 */
public interface HtmlRenderComponent extends MouseListener, MouseMotionListener, TextSearchable {

  /**
   * Returns the Swing component that is actually laid out; HtmlRenderToolTip adds it to a
   * container and reads its preferred and background values after rendering.
   */
  public JComponent getComponent();

  public void setShowToolTip(boolean showToolTip);

  public void setWidth(int width);

  public void terminate();

  public void setURLHandler(URLHandler urlHandler);

  public void setQueryToBold(String queryToBold);

  public void setFontAdjustable(boolean fontAdjustable);

  public void setDocumentToRender(Document documentToRender) throws HtmlLayoutException;

  /**
   * HtmlRenderToolTip calls this and then sizes the component from its preferred size, so the
   * result must be laid out by the time this returns.
   */
  public void renderContent(Document documentToRender) throws HtmlLayoutException;

  public void reload();

  public void printContentImmediately(PageFormat pageFormat, ContentIdentifier contentID);

  public void printContent(PageFormat pageFormat, ContentIdentifier contentID);

  public boolean isOverImage();

  public JViewport getViewport();

  public String getSelectedText();

  public String getMouseOverUrl();

  public String getMouseOverImageUrl();

  public String getMouseOverImageSrc();

  public void setOpaque(boolean opaque);

  public void revalidate();

  public void invalidate();

  public void goToAnchor(String anchorName);

  public String getDocumentTitle();

  public void copy();

  public void addPopupMenu(JPopupMenu contextMenu, MouseListener listener);

  public Document getDocument();

  public void setMouseOverHandler(MouseOverHandler handler);

  public void setLibrary(Library library);

  public Library getLibrary();
}
