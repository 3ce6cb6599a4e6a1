/*
 * Tooltip that shows one AWT Image at its natural size inside a light grey line border. An
 * anonymous inner component draws the image at the origin and reports the image's width and height
 * as its preferred size. The tooltip adopts that size.
 */
package com.elmerel.cd.htmllayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JToolTip;

/**
 * ImageToolTip custom JtoolTip to overlay full size image
 */

public class ImageToolTip extends JToolTip {

    /**
     * Package-visible, and the inner component reads it on every paint and size request.
     */
    Image _img;
    private JComponent _imgComp;

    /**
     * The image is drawn as given, with no scaling or copying.
     */
    public ImageToolTip(Image img) {
        _img = img;
        // The tooltip is passed as the ImageObserver, so an image that is still loading causes
        // updates on the tooltip.
        _imgComp = new JComponent() {
            public void paint(Graphics g) {
                g.drawImage(_img, 0, 0, ImageToolTip.this);
            }

            // For an image whose size is not yet known, AWT's getWidth and getHeight return -1, so
            // the preferred size can be negative until loading finishes.
            public Dimension getPreferredSize() {
                return new Dimension(_img.getWidth(ImageToolTip.this),
                                     _img.getHeight(ImageToolTip.this));
            }
        };

        // BorderLayout makes the image component fill the tooltip.
        setLayout(new BorderLayout());

        add(_imgComp, BorderLayout.CENTER);
        setBorder(BorderFactory.createLineBorder(BORDER_COLOR));
    }

    /**
     * Returns the image size without the border insets.
     */
    public Dimension getPreferredSize() {
        return _imgComp.getPreferredSize();
    }

    /**
     * Border color
     */
    private static final Color BORDER_COLOR = Color.lightGray;
}
