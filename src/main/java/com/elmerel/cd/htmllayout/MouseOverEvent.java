package com.elmerel.cd.htmllayout;

import com.elmerel.contentfactory.ContentIdentifier;

import java.awt.Point;

/**
 * Holds what MouseOverHandler.createToolTip receives. Every field starts null until its setter is
 * called.
 */
public class MouseOverEvent {

    /**
     * The point the mouse-over refers to.
     */
    private Point _point;

    private ContentIdentifier _linkIdentifier;

    private ContentIdentifier _imageIdentifier;

    private String _altText;

    public MouseOverEvent() {
    }

    public Point getPoint() {
	return _point;
    }

    /**
     * Set the value of Point.
     * @param v  Value to assign to Point.
     */
    public void setPoint(Point  v) {
	this._point = v;
    }

    /**
     * Get the LinkIdentifier value.
     * @return value of LinkIdentifier.
     */
    public ContentIdentifier getLinkIdentifier() {
	return _linkIdentifier;
    }

    /**
     * Set the value of LinkIdentifier.
     * @param v  Value to assign to LinkIdentifier.
     */
    public void setLinkIdentifier(ContentIdentifier  v) {
	this._linkIdentifier = v;
    }

    /**
     * Get the ImageIdentifier value.
     * @return value of ImageIdentifier.
     */
    public ContentIdentifier getImageIdentifier() {
	return _imageIdentifier;
    }

    /**
     * Set the value of ImageIdentifier.
     * @param v  Value to assign to ImageIdentifier.
     */
    public void setImageIdentifier(ContentIdentifier  v) {
	this._imageIdentifier = v;
    }

    /**
     * Get the AltText value.
     * @return value of AltText.
     */
    public String getAltText() {
	return _altText;
    }

    /**
     * Set the value of AltText.
     * @param v  Value to assign to AltText.
     */
    public void setAltText(String  v) {
	this._altText = v;
    }


}// MouseOverEvent
