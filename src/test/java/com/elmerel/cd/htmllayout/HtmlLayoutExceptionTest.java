/*
 * Checks how HtmlLayoutException builds its message: the message alone, the cause's toString
 * alone, both as "msg (cause)", or null with neither.
 */
package com.elmerel.cd.htmllayout;

import static org.junit.Assert.*;

import org.junit.Test;

public class HtmlLayoutExceptionTest {

  @Test
  public void exceptionMessage() {
    Exception cause = new IllegalStateException("x");
    assertEquals("msg", new HtmlLayoutException("msg").getMessage());
    assertEquals(cause.toString(), new HtmlLayoutException(null, cause).getMessage());
    assertEquals("msg (" + cause + ")", new HtmlLayoutException("msg", cause).getMessage());
    assertNull(new HtmlLayoutException(null, null).getMessage());
  }
}
