/*
 * Prepares a text pane's contents for the Java print system: the constructor takes a copy of the
 * lines with tabs expanded, and the job then calls print once per page index until it gets
 * NO_SUCH_PAGE. Page p always shows lines p*perPage up to the next page's first.
 */
package belrorel;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import javax.swing.JTextPane;

/**
 * Prints the text of an input pane in its font, tabs expanded to spaceNumber columns, as many
 * lines a page as the printable height holds. The print dialog comes first; Cancel prints nothing.
 */
public class JCPrinter implements Printable {
  private final String[] lines;
  private final Font font;

  public JCPrinter(JTextPane textPane, int spaceNumber) {
    this(textPane.getText(), textPane.getFont(), spaceNumber);
    PrinterJob job = PrinterJob.getPrinterJob();
    job.setPrintable(this);
    try {
      // With no print service, printDialog shows "No print service found." and returns false.
      if (job.printDialog())
        job.print();
    }
    catch (PrinterException e) {
      System.err.println(e.getMessage());
    }
  }

  /** Splits the text into lines, each tab padded with spaces to the next tab stop. */
  JCPrinter(String text, Font font, int spaceNumber) {
    this.font = font;
    // \R matches any line break, so CRLF and LF text give the same lines; split drops trailing
    // empty strings, so blank lines at the very end are not printed.
    lines = text.split("\\R");
    for (int i = 0; i < lines.length; i++) {
      StringBuilder line = new StringBuilder();
      for (char c : lines[i].toCharArray())
        if (c == '\t')
          do line.append(' '); while (line.length() % spaceNumber != 0);
        else
          line.append(c);
      lines[i] = line.toString();
    }
  }

  public int print(Graphics g, PageFormat pageFormat, int page) {
    g.setFont(font);
    int height = g.getFontMetrics().getHeight();
    // At least one line a page, or a font taller than the page would never end the job.
    int perPage = Math.max(1, (int) (pageFormat.getImageableHeight() / height));
    int first = page * perPage;
    if (first >= lines.length)
      return NO_SUCH_PAGE;
    g.setColor(Color.BLACK);
    float x = (float) pageFormat.getImageableX();
    // drawString takes the baseline, so the first line sits one ascent below the top of the
    // printable area.
    float y = (float) pageFormat.getImageableY() + g.getFontMetrics().getAscent();
    for (int i = first; i < Math.min(first + perPage, lines.length); i++, y += height)
      ((Graphics2D) g).drawString(lines[i], x, y);
    return PAGE_EXISTS;
  }
}
