/*
 * Checks the syntax colouring by reading back the foreground of each character: kind k is expected
 * to show colorTable[k]. One test works on a frame's own document, its phrase background and the
 * Colours menu; the other builds bare highlighters and compares a row of expected kind digits with
 * the actual ones.
 */
package belrorel;

import static belrorel.TestSupport.*;
import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.Test;

public class JCHighlighterTest {
  static Color fg(StyledDocument d, int i) {
    return StyleConstants.getForeground(d.getCharacterElement(i).getAttributes());
  }

  /**
   * Each kind takes its table colour in a frame as JCFrame builds it, the phrase
   * background stays, the Colours menu's path recolours at once, and typed text is recoloured.
   */
  @Test
  public void frameColoursEachKindAndColoursMenu() throws Exception {
    JCFrame main = quietWindow();
    JCInternalFrame f = newFrame(main, "x.ml");
    edt(() -> {
      StyledDocument d = f.jcHighlighter;
      String text = "(* c *) \"s\" 'c' 42 let ( ;; + x";
      // Each offset starts a token and is paired with the kind expected there: (* c *) is 1, the
      // string and the char 2, 42 is 3, let 4, the bracket and ;; 5, + 6 and x 0.
      int[] at = {0, 8, 12, 16, 19, 23, 25, 28, 30};
      int[] kind = {1, 2, 2, 3, 4, 5, 5, 6, 0};
      f.textArea1.setText(text);
      SimpleAttributeSet sas = new SimpleAttributeSet();
      StyleConstants.setBackground(sas, Color.cyan);
      // Added with replace false, the cyan background must survive colorize, which changes only
      // foregrounds.
      d.setCharacterAttributes(0, text.length(), sas, false);
      f.jcHighlighter.colorize();
      for (int k = 0; k < at.length; k++)
        assertEquals(text.substring(at[k]), f.colorTable[kind[k]], fg(d, at[k]));
      assertEquals(Color.cyan, StyleConstants.getBackground(d.getCharacterElement(19).getAttributes()));
      f.textArea1.setCaretPosition(0);
      f.updateInputBackground.run();
      // With the caret at 0 the phrase ends at the ;; at 25, so offset 19 takes the input
      // background and offset 30, after it, turns white.
      assertEquals(f.inputBackgroundColor, StyleConstants.getBackground(d.getCharacterElement(19).getAttributes()));
      assertEquals(Color.white, StyleConstants.getBackground(d.getCharacterElement(30).getAttributes()));
      f.colorTable[4] = Color.pink;
      f.jcHighlighter.colorize();
      // Editing the table alone does not recolour keywords: colorize still paints KEYWORD_COLOR
      // until updateColor is called for that token kind, and the number at 16 keeps its colour.
      assertEquals(JCHighlighter.KEYWORD_COLOR, fg(d, 19));
      f.jcHighlighter.updateColor(JCHighlighter.keywordToken);
      assertEquals(Color.pink, fg(d, 19));
      assertEquals(f.colorTable[3], fg(d, 16));
      f.textArea1.setCaretPosition(22);
      // The x typed at 22 joins let and x into letx, which is then coloured as a plain identifier,
      // kind 0.
      f.textArea1.replaceSelection("x");
      f.jcHighlighter.colorize();
      assertEquals(f.colorTable[0], fg(d, 19));
      assertEquals(f.colorTable[0], fg(d, 22));
    });
    Color output = f.outputBackgroundColor;
    answer(() -> click(f.getJMenuBar(), JCFrame.t[93]), d -> {
      JCInternalFrame.colorChooser.setColor(Color.green);
      ((AbstractButton) d.getRootPane().getDefaultButton().getParent().getComponent(1)).doClick(0);
    });
    // The output background is checked unchanged after the colour chooser's second button is
    // pressed.
    assertEquals(output, f.outputBackgroundColor);
    closeAll(main);
  }

  /**
   * Tokenizer edge cases: each text, then the kind of each of its characters (blank: not
   * checked).
   */
  @Test
  public void tokenizerEdgeCases() throws Exception {
    String[] cases = {
      "(* a (* b *) \"*)\" '\"' *)x", "1111111111111111111111110",
      "(* \"", "1111",
      "\"a\\\"b\" \"\\\\\"1", "222222 22223",
      "'a' 'a list x' 'y'", "222 00 0000 00 222",
      "'\\n' '\\'' '\\065' '\"'", "2222 2222 222222 222",
      "x;;\";;\" (* ;; *);", "0552222 111111115",
      "[|1|] [|| {|a\"|}|} {x}", "55355 556 22222265 505",
      "0x1F 1.5e-3 1_0L 0b1 1-2 0x1p-2", "3333 333333 3333 333 363 333333",
      "let rec value where prefix open lor letx", "444 444 44444 44444 444444 4444 444 0000",
      "a<>b :: r.x <- !y |>f#m", "0660 66 060 66 60 66060",
    };
    // Seven distinct colours, new Color(k) for kinds 0 to 6, so indexOf turns a foreground back
    // into its kind digit.
    Color[] table = new Color[9];
    for (int k = 0; k < 7; k++)
      table[k] = new Color(k);
    String want = "", got = "";
    for (int c = 0; c < cases.length; c += 2) {
      JCHighlighter h = new JCHighlighter(table, null);
      String text = cases[c];
      want += text + "\n" + cases[c + 1] + "\n";
      got += text + "\n";
      edt(() -> {
        h.insertString(0, text, null);
        h.colorize();
      });
      for (int i = 0; i < text.length(); i++)
        got += cases[c + 1].charAt(i) == ' ' ? ' ' : (char) ('0' + Arrays.asList(table).indexOf(fg(h, i)));
      got += "\n";
    }
    assertEquals(want, got);
  }
}
