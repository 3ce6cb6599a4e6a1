package printer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.AttributeSet;

/**
 * Stand-in for a printer, which this machine lacks. Registered through META-INF/services, it offers
 * one default print service that writes PostScript, made by the JDK's StreamPrintServiceFactory, to
 * the file named by the system property "printer.file" (target/printer.ps by default). The file is
 * written anew by each print job.
 */
public class FilePrinterLookup extends PrintServiceLookup {

  public PrintService getDefaultPrintService() {
    final File file = new File(System.getProperty("printer.file", "target/printer.ps"));
    // The file is opened at the first byte a job writes, so services that are only looked up
    // leave it alone.
    OutputStream output = new OutputStream() {
        private OutputStream _out;

        public void write(int b) throws IOException {
          open().write(b);
        }

        public void write(byte[] b, int off, int len) throws IOException {
          open().write(b, off, len);
        }

        private OutputStream open() throws IOException {
          if (_out == null) {
            file.getAbsoluteFile().getParentFile().mkdirs();
            _out = new FileOutputStream(file);
          }
          return _out;
        }
      };
    return StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
      DocFlavor.SERVICE_FORMATTED.PAGEABLE, "application/postscript")[0].getPrintService(output);
  }

  public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
    return getPrintServices();
  }

  public PrintService[] getPrintServices() {
    return new PrintService[] {getDefaultPrintService()};
  }

  public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
    return new MultiDocPrintService[0];
  }
}
