package com.elmerel.cd.htmllayout;

import java.awt.Graphics;

import javax.swing.JToolTip;

/**
 * Invisible tooltip.
 */

public class InvisibleToolTip extends JToolTip {

	/** Constructor */
  public InvisibleToolTip() {
	  // paint is overridden to do nothing, so this tooltip draws nothing at all.
	  super();
  }

	/**
	 * Override to cause no-op
	 * @param  g the <code>Graphics</code> context in which to paint
	 */
  public void paint(Graphics g) {
  }

}
