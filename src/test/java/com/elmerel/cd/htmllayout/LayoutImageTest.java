/*
 * Checks that LayoutImage decodes a BinaryElement's file into an image of its true size. When the
 * file does not exist, it keeps a null image but still hands back the element it was given.
 */
package com.elmerel.cd.htmllayout;

import static org.junit.Assert.*;

import com.elmerel.contentfactory.ContentIdentifier;
import com.elmerel.contentfactory.elements.BinaryElement;

import java.awt.Color;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LayoutImageTest extends Fixture {

  @Rule
  public TemporaryFolder _folder = new TemporaryFolder();

  @Test
  public void imageFromBinaryElement() throws Exception {
    File png = writePng(_folder.newFile("a.png"), 7, 5, Color.red);
    LayoutImage image = new LayoutImage(new BinaryElement(new ContentIdentifier("a.png"), png));
    assertEquals(7, image.getImage().getWidth(null));
    assertEquals(5, image.getImage().getHeight(null));

    // The file is named but never written, so reading its bytes fails.
    BinaryElement missing = new BinaryElement(new ContentIdentifier("b.png"), new File(_folder.getRoot(), "b.png"));
    LayoutImage none = new LayoutImage(missing);
    assertNull(none.getImage());
    assertSame(missing, none.getContentElement());
  }
}
