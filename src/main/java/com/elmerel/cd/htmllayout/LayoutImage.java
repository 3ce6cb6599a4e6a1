package com.elmerel.cd.htmllayout;

import com.elmerel.contentfactory.elements.BinaryElement;

import java.awt.Image;
import java.io.IOException;

import javax.swing.ImageIcon;

import org.apache.log4j.Category;

/**
 * An object wrapper for image data.
 */
public class LayoutImage {

  // static log4j category instance for logging
  private static final Category _log =
     Category.getInstance(LayoutImage.layoutImageClass == null ? (LayoutImage.layoutImageClass = LayoutImage.loadClass("com.elmerel.cd.htmllayout.LayoutImage")) : LayoutImage.layoutImageClass);


  /**
   * The image that is wrapped by this class.
   */
  private Image _image = null;

  /**
   * The binary element the image was created from.
   */
  private BinaryElement _contentElement = null;

  /**
   * Constructor of LayoutImage class.
   * @param bce   the binary element this image is to be created from
   */
  public LayoutImage(BinaryElement bce) {
    // bce must not be null, since it is dereferenced here.
    if(_log.isDebugEnabled()){
      _log.debug("Creating Layout Image: "+bce.getContentIdentifier());
    }
    _contentElement = bce;
    try {
        // If reading the bytes fails, the error is logged and _image stays null.
        _image = new ImageIcon(bce.getAsByteArray()).getImage();
    } catch (IOException e) {
      _log.error("Failed to get bytearray from element", e);
    }
  }

  /**
   * Returns the actual image for this element.
   */
  public Image getImage() {
    // Null when the element's bytes could not be read.
    return _image;
  }

  /**
   * Returns the corresponding binary element for this object.
   */
  public BinaryElement getContentElement() {
    // Set even when the image could not be created.
    return _contentElement;
  }

  static Class layoutImageClass;
  /**
   * Resolves the class for the logger. A missing class is rethrown as NoClassDefFoundError.
   */
  static Class loadClass(String className) {
         try {
             return  Class.forName(className);
         } catch(java.lang.ClassNotFoundException e) {
             throw new java.lang.NoClassDefFoundError(e.getMessage());
         }
     }
}
