/*
 * Callback run on a click; LayoutStyle passes null as the event for plain clicks.
 */
package com.elmerel.cd.htmllayout;

import java.awt.event.MouseEvent;

/**
 * ClickHandler interface.
 */
public interface ClickHandler {

  public void handleClick(MouseEvent event) throws HtmlLayoutException;

}
