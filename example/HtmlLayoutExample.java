/*
 * Parses an XHTML file, the first argument or example/sample.xhtml, into a DOM and shows it in a
 * scrollable frame through a renderer made by the factory. The anonymous URLHandler prints
 * navigation and double-click requests and calls every link live. It answers each embedded source
 * with a BinaryElement over the file of that name in the document's folder. The UI font is put
 * into UIManager first. The width is set before renderContent, so the first layout already runs at
 * 500 pixels.
 */
import com.elmerel.cd.htmllayout.HtmlRenderComponent;
import com.elmerel.cd.htmllayout.HtmlRenderComponentFactory;
import com.elmerel.cd.htmllayout.URLHandler;
import com.elmerel.cd.model.Library;
import com.elmerel.contentfactory.ContentIdentifier;
import com.elmerel.contentfactory.elements.BinaryElement;

import java.awt.Font;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.BasicConfigurator;
import org.w3c.dom.Document;

/**
 * Shows an XHTML file (by default sample.xhtml beside this file) in a frame, as a host
 * application of the library does. Images are read from files beside the document; navigation
 * requests are printed.
 */
public class HtmlLayoutExample {

  public static void main(String[] args) throws Exception {
    BasicConfigurator.configure();
    UIManager.put("font", new Font("Dialog", Font.PLAIN, 12));

    // Made absolute so that getParentFile, which the image lookup below uses, is not null when a
    // bare file name is given.
    final File file = new File(args.length > 0 ? args[0] : "example/sample.xhtml").getAbsoluteFile();
    Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);

    HtmlRenderComponent renderer = HtmlRenderComponentFactory.newHtmlRenderComponent(new Library());
    renderer.setURLHandler(new URLHandler() {
        public void handleNavigate(ContentIdentifier contentId) {
          System.out.println("navigate to " + contentId);
        }
        public void handleDoubleClick(String contentUrl) {
          System.out.println("double click on " + contentUrl);
        }
        public Object handleEmbedSrc(ContentIdentifier contentId) {
          // The identifier's text is used as a path relative to the document's folder, e.g. src
          // "cat.png" beside example/sample.xhtml reads example/cat.png.
          return new BinaryElement(contentId, new File(file.getParentFile(), contentId.toString()));
        }
        public boolean isLiveURL(ContentIdentifier contentId) {
          return true;
        }
      });
    renderer.setShowToolTip(true);
    renderer.setWidth(500);
    renderer.renderContent(document);

    // The title is the trimmed text of the document's first title element, or null when there is
    // none.
    JFrame frame = new JFrame(renderer.getDocumentTitle());
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.getContentPane().add(new JScrollPane(renderer.getComponent()));
    frame.setSize(540, 420);
    frame.setVisible(true);
  }
}
