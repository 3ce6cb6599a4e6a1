package com.elmerel.cd.htmllayout;

import java.awt.Color;
import java.awt.Font;

/**
 * Constant placeholder, part of customization of html display
 */

public interface BCDConstants {

	/** background color for highlighted text */
	public static final Color SELECTION_BACKGROUND_COLOR = new Color(236, 246, 255);

	/** border color for highlighted text */
	public static final Color SELECTION_BORDER_COLOR = new Color(51, 102, 153);

	/** link color for regular text */
	public static final Color LINK_REGULAR_COLOR = new Color(51, 51, 102);

	/** link color for rollover text */
	public static final Color LINK_ROLLOVER_COLOR = new Color(153, 0, 0);

	/** text color */
	public static final Color TEXT_COLOR = new Color(51, 51, 51);

	/** border color for content area */
	public static final Color BORDER_COLOR = new Color(99, 101, 99);

	/** menu font */
	public static final Font MENU_FONT = new Font("Dialog", Font.PLAIN, 12);

}
