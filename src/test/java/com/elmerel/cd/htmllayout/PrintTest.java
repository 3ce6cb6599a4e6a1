/*
 * Prints rendered HTML to a PostScript file and counts its pages. printedPages points the
 * printer.file system property at a fresh file in the temporary folder, renders the body and
 * prints it with a default PageFormat. It checks that printing left the on-screen preferred size
 * unchanged, then counts the "%%Page:" comments that start a line.
 */
package com.elmerel.cd.htmllayout;

import static org.junit.Assert.*;

import com.elmerel.contentfactory.ContentIdentifier;

import java.awt.Dimension;
import java.awt.print.PageFormat;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Prints through the printer stand-in in stubs/, which writes PostScript to a file. */
public class PrintTest extends Fixture {

  @Rule
  public TemporaryFolder _folder = new TemporaryFolder();

  private int printedPages(String body, String jobName) throws Exception {
    File output = new File(_folder.getRoot(), jobName + ".ps");
    // The default print service reads this property when it is looked up, so the property must
    // name this job's file before printing.
    System.setProperty("printer.file", output.getPath());
    HtmlRenderComponent renderer = HtmlRenderComponentFactory.newHtmlRenderComponent(null);
    renderer.renderContent(parse("<html><body>" + body + "</body></html>"));
    Dimension onScreen = renderer.getComponent().getPreferredSize();
    renderer.printContentImmediately(new PageFormat(), new ContentIdentifier(jobName));
    assertEquals(onScreen, renderer.getComponent().getPreferredSize());
    String postScript = new String(Files.readAllBytes(output.toPath()), "ISO-8859-1");
    assertTrue(postScript.startsWith("%!PS"));
    // A limit of -1 keeps trailing empty pieces, and n page markers split the text into n+1
    // pieces, so one marker yields 1.
    return postScript.split("\n%%Page:", -1).length - 1;
  }

  @Test
  public void longDocumentPrintsOnSeveralPages() throws Exception {
    StringBuffer body = new StringBuffer();
    for (int i = 0; i < 100; i++) {
      body.append("<p>Paragraph ").append(i).append("</p>");
    }
    assertTrue(printedPages(body.toString(), "long") >= 3);
  }

  @Test
  public void oneLinePrintsOnOnePage() throws Exception {
    assertEquals(1, printedPages("<p>One line</p>", "short"));
  }
}
