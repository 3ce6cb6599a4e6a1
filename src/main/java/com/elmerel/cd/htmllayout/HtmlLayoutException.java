/*
 * Checked exception for layout failures whose message joins an optional text with the text of a
 * causing exception.
 */
package com.elmerel.cd.htmllayout;

/**
 *  Exception with message reporting for layout issues.
 */

public class HtmlLayoutException extends Exception {

  public HtmlLayoutException() {
    this("HtmlLayoutException", null);
  }

  public HtmlLayoutException(Exception ex) {
    this("HtmlLayoutException", ex);
  }

  public HtmlLayoutException(String msg) {
    this(msg, null);
  }

  public HtmlLayoutException(String msg, Exception ex) {
    // The message is built from both parts, for example "bad" plus an IOException gives "bad
    // (java.io.IOException)". With a null text only the cause's toString is used, and with both
    // null the message is null. The cause is only copied into the text and is not attached as the
    // exception's cause.
    super((msg == null ) ? ((ex == null) ? null : ex.toString()) :
                                   ((ex == null) ?  msg :
                                   (msg + " (" + ex.toString() + ")")));
  }
}
