/*
 * Prints every page of a generated text into images and compares each pixel with a page drawn by
 * hand, so line order, page breaks, tab expansion and the final NO_SUCH_PAGE are all checked.
 */
package belrorel;

import static org.junit.Assert.*;

import java.awt.*;
import java.awt.image.*;
import java.awt.print.*;
import org.junit.Test;

/**
 * Renders the pages as a printer would, without one. The public constructor opens the
 * print dialog (or, with no printer, a "No print service found." message), so the test builds the
 * Printable through the constructor it delegates to.
 */
public class JCPrinterTest {
  @Test
  public void pagesHoldEveryLineInOrderWithTabsExpanded() {
    Font font = new Font(Font.MONOSPACED, Font.PLAIN, 12);
    StringBuilder text = new StringBuilder();
    int n = 100;
    for (int i = 0; i < n; i++)
      text.append("\t" + i + "\t;;\n");
    JCPrinter printer = new JCPrinter(text.toString(), font, 4);
    PageFormat format = new PageFormat();
    int w = (int) format.getWidth(), h = (int) format.getHeight();
    FontMetrics metrics = page(w, h).getFontMetrics(font);
    // The same lines-per-page formula as print, measured on a page-sized image.
    int perPage = (int) (format.getImageableHeight() / metrics.getHeight());
    // Ceiling division: the last page may hold fewer lines.
    int pages = (n + perPage - 1) / perPage;
    assertTrue(pages > 1);
    // Goes one page past the last to check that print ends the job there.
    for (int p = 0; p <= pages; p++) {
      BufferedImage printed = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      int result = printer.print(page(printed), format, p);
      assertEquals("page " + p, p < pages ? Printable.PAGE_EXISTS : Printable.NO_SUCH_PAGE, result);
      if (p == pages)
        break;
      // The expected page: its lines drawn one under the other, each tab padded to column 4 or 8.
      BufferedImage expected = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = page(expected);
      g.setFont(font);
      g.setColor(Color.BLACK);
      float y = (float) format.getImageableY() + metrics.getAscent();
      for (int i = p * perPage; i < Math.min(n, (p + 1) * perPage); i++, y += metrics.getHeight())
        g.drawString(String.format("    %-4s;;", i), (float) format.getImageableX(), y);
      assertArrayEquals("page " + p, pixels(expected), pixels(printed));
    }
  }

  static Graphics2D page(BufferedImage image) {
    Graphics2D g = image.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, image.getWidth(), image.getHeight());
    return g;
  }

  static Graphics2D page(int w, int h) {
    return page(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB));
  }

  static int[] pixels(BufferedImage image) {
    // TYPE_INT_RGB images are backed by an int buffer, one int per pixel, so two pages compare as
    // int arrays.
    return ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
  }
}
