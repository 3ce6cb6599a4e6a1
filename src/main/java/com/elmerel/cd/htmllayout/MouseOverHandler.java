/*
 * Supplies a tooltip object for a hovered point, link, image and alt text.
 */
package com.elmerel.cd.htmllayout;

public interface MouseOverHandler {

    public Object createToolTip(MouseOverEvent event);
}
