/*
 * Colours the text of a pane as it is edited. Each insert or remove goes through splice, which
 * keeps the per-character kinds array the same length as the text and marks new characters
 * UNKNOWN, and is then recorded in undoManager. The frame's timer calls colorize, which runs
 * recolor only after a change. recolor rescans the whole text with scan and its helpers comment,
 * string, quoted, character and number, and writes a foreground only where kinds does not already
 * hold the token's kind. updateColor and updateColors reset kinds so that tokens pick up a new
 * colour from colorTable.
 */
package belrorel;

import java.awt.Color;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * The input pane's document. It colours its text by token kind with the frame's colorTable and
 * hands each insert and remove to undoManager.
 */
public class JCHighlighter extends DefaultStyledDocument {
  /**
   * Default token colours; all but OTHER_COLOR go into defaultConfig as RGB lines.
   */
  static final Color OTHER_COLOR     = Color.black;
  static final Color COMMENT_COLOR   = new Color(0x99, 0x00, 0x00);
  static final Color STRING_COLOR    = new Color(0x00, 0x80, 0x00);
  static final Color NUMBER_COLOR    = new Color(0x80, 0x00, 0x80);
  static final Color KEYWORD_COLOR   = new Color(0x00, 0x00, 0xcc);
  static final Color DELIMITER_COLOR = new Color(0x80, 0x60, 0x00);
  static final Color OPERATOR_COLOR  = new Color(0x00, 0x80, 0x80);
  /**
   * These constants are indices into colorTable; kind 0, other text, uses colorTable[0].
   */
  static final int commentToken = 1, stringToken = 2, numberToken = 3, keywordToken = 4, delimiterToken = 5, operatorToken = 6;
  /**
   * The keywords of OCaml and of Caml Light. The infix words land, lor, lxor, lsl, lsr, asr and mod
   * are keywords too.
   */
  static final Set<String> keywords = new HashSet<String>(Arrays.asList((
    "and as assert asr begin class constraint do done downto else end exception external false for "
    + "fun function functor if in include inherit initializer land lazy let lor lsl lsr lxor match "
    + "method mod module mutable new nonrec not object of open or prefix private rec sig struct then "
    + "to true try type val value virtual when where while with").split(" ")));
  /**
   * The characters that make up operators; a run of them is one token, as in := or |>.
   */
  static final String symbols = "!$%&*+-./:<=>?@^|~#";

  Color[] colorTable;
  JCInternalFrame frame;
  JCUndoManager undoManager;
  /**
   * Set by each insert and remove, cleared by colorize.
   */
  boolean changed;
  /**
   * The kind each character is known to be coloured as, or UNKNOWN.
   */
  byte[] kinds = new byte[0];
  /**
   * Lower than every kind scan sets, so a new character never matches a kind and is always
   * recoloured.
   */
  static final byte UNKNOWN = -2;
  /**
   * The kind of the token that scan found last: a token index, 0 for other text, -1 for blanks.
   */
  int kind;

  /**
   * Only keeps the table and the frame: the frame fills the table and builds its menus later.
   */
  public JCHighlighter(Color[] colorTable, JCInternalFrame frame) {
    this.colorTable = colorTable;
    this.frame = frame;
    undoManager = new JCUndoManager(this);
  }

  /**
   * Typing, pasting and setText (through AbstractDocument.replace) come here and to remove.
   */
  public void insertString(int offset, String str, AttributeSet a) throws BadLocationException {
    super.insertString(offset, str, a);
    // An empty insert changes nothing and is neither spliced nor recorded; a zero-length remove
    // below is treated the same way.
    if (str != null && str.length() > 0) {
      splice(offset, 0, str.length());
      undoManager.record(true, offset, str);
    }
  }

  /**
   * The text is read before it goes, so that undo can put it back.
   */
  public void remove(int offset, int length) throws BadLocationException {
    String str = getText(offset, length);
    super.remove(offset, length);
    if (length > 0) {
      splice(offset, length, 0);
      undoManager.record(false, offset, str);
    }
  }

  /**
   * Without replace, sets the attributes only on the runs that do not hold them yet, so that the
   * frame's repainting of the whole background at each caret move stays quick in a long text.
   */
  public void setCharacterAttributes(int offset, int length, AttributeSet s, boolean replace) {
    if (replace) {
      super.setCharacterAttributes(offset, length, s, true);
      return;
    }
    // start marks the beginning of a span that lacks s. The span is written out when a run that
    // already has s, or the end, is reached. Example: over runs A (has s), B and C (both lack s),
    // one call covers B and C together.
    int start = -1;
    for (int p = offset, end = offset + length; p <= end; ) {
      // At p == end, e is null, which writes out any pending span and ends the loop.
      Element e = p < end ? getCharacterElement(p) : null;
      if (e != null && !e.getAttributes().containsAttributes(s)) {
        if (start < 0)
          start = p;
      }
      else if (start >= 0) {
        super.setCharacterAttributes(start, p - start, s, false);
        start = -1;
      }
      if (e == null)
        break;
      // Jumps to the next run, clipped to the range, so a run that extends past end is changed
      // only inside the range.
      p = Math.min(e.getEndOffset(), end);
    }
  }

  /**
   * Keeps kinds in step with the text: removed characters go, added ones are UNKNOWN.
   */
  void splice(int offset, int removed, int added) {
    // Example: with 10 kinds, inserting 3 at offset 4 gives 13 kinds, with k[0..3] copied, k[4..6]
    // UNKNOWN and old 4..9 moved to 7..12. Removing 2 at offset 4 from 10 gives 8 kinds, with old
    // 6..9 moved to 4..7.
    byte[] k = new byte[kinds.length - removed + added];
    System.arraycopy(kinds, 0, k, 0, offset);
    Arrays.fill(k, offset, offset + added, UNKNOWN);
    System.arraycopy(kinds, offset + removed, k, offset + added, kinds.length - offset - removed);
    kinds = k;
    changed = true;
  }

  /**
   * Called every 20 ms by the frame's timer: recolours the text only when it changed.
   */
  public void colorize() {
    if (changed) {
      // Cleared before recolor, which sets it again if it runs out of time.
      changed = false;
      recolor();
    }
  }

  /**
   * The frame just changed colorTable[token].
   */
  public void updateColor(int token) {
    // Only characters of that kind are marked, so recolor writes just those tokens.
    for (int i = 0; i < kinds.length; i++)
      if (kinds[i] == token)
        kinds[i] = UNKNOWN;
    recolor();
  }

  public void updateColors() {
    // Every character is marked, so every token is written again.
    Arrays.fill(kinds, UNKNOWN);
    recolor();
  }

  /**
   * Sets the foreground of each token whose characters are not known to be in its kind's colour
   * (setCharacterAttributes skips the runs already in it), with replace=false to keep the
   * backgrounds the frame paints. After 30 ms it stops and sets changed, so that a long file is
   * coloured over a few timer ticks and the pane stays responsive.
   */
  void recolor() {
    try {
      long end = System.nanoTime() + 30000000L;
      // The whole text is scanned each time, since an edit such as an opening "(*" changes the
      // kind of everything after it; only the writing is limited to tokens whose kind changed.
      String s = getText(0, getLength());
      SimpleAttributeSet sas = new SimpleAttributeSet();
      for (int i = 0, j; i < s.length(); i = j) {
        j = scan(s, i);
        int p = i;
        // p stops at the first character of the token that is not already of its kind; p == j
        // means the whole token is up to date.
        while (p < j && kinds[p] == kind)
          p++;
        // Blanks (kind -1) are never written, so their kinds stay UNKNOWN.
        if (kind < 0 || p == j)
          continue;
        // The time is checked only before a write, so a pass over text that is already up to date
        // never stops early.
        if (System.nanoTime() > end) {
          changed = true;
          return;
        }
        StyleConstants.setForeground(sas, colorTable[kind]);
        setCharacterAttributes(i, j - i, sas, false);
        // Recorded so the next pass skips this token while it keeps its kind.
        Arrays.fill(kinds, i, j, (byte) kind);
      }
    }
    catch (BadLocationException e) {
      System.err.println(e.getMessage());
    }
  }

  /**
   * Returns the end of the token that starts at i and sets kind. Character literals take the
   * string colour; a quote that starts none, as in the type variable 'a, goes with the name after
   * it as other text.
   */
  int scan(String s, int i) {
    int n = s.length(), j = i + 1;
    char c = s.charAt(i);
    // Example: on "let x", scan at 0 returns 3 with keywordToken, and at 3 it returns 4 with -1
    // for the blank.
    kind = 0;
    if (Character.isWhitespace(c)) {
      kind = -1;
      while (j < n && Character.isWhitespace(s.charAt(j)))
        j++;
    }
    else if (s.startsWith("(*", i)) {
      kind = commentToken;
      j = comment(s, i + 2);
    }
    else if (c == '"' || c == '{' && quoted(s, i) > 0 || c == '\'' && character(s, i) > 0) {
      kind = stringToken;
      j = c == '"' ? string(s, j) : c == '{' ? quoted(s, i) : character(s, i);
    }
    else if (Character.isDigit(c))  {
      kind = numberToken;
      j = number(s, i);
    }
    else if (Character.isLetter(c) || c == '_' || c == '\'') {
      while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '\''))
        j++;
      // Only whole words match, so "letter" is other text although it begins with "let".
      if (keywords.contains(s.substring(i, j)))
        kind = keywordToken;
    }
    else if (s.startsWith("[|", i) || s.startsWith("|]", i)) {
      // Checked before the single delimiters and the operators, so "[|" and "|]" are each one
      // token.
      kind = delimiterToken;
      j = i + 2;
    }
    else if ("()[]{};,".indexOf(c) >= 0)
      kind = delimiterToken;
    else if (symbols.indexOf(c) >= 0) {
      kind = operatorToken;
      // An operator run stops before "|]", so in "x@|]" the @ is an operator and |] a delimiter.
      while (j < n && symbols.indexOf(s.charAt(j)) >= 0 && !s.startsWith("|]", j))
        j++;
    }
    return j;
  }

  /**
   * i is just after "(*". Comments nest, and the strings and character literals in them are
   * skipped, so a "*)" inside them does not close the comment.
   */
  int comment(String s, int i) {
    // Example: in "(* a (* b *) c *) d" the depth is 2 after the inner "(*" and back to 1 at the
    // first "*)"; the result is just after the second "*)".
    int depth = 1, n = s.length();
    while (i < n)
      if (s.startsWith("(*", i)) {
        depth++;
        i += 2;
      }
      else if (s.startsWith("*)", i)) {
        i += 2;
        if (--depth == 0)
          return i;
      }
      else if (s.charAt(i) == '"')
        i = string(s, i + 1);
      else if (s.charAt(i) == '{' && quoted(s, i) > 0)
        i = quoted(s, i);
      else if (s.charAt(i) == '\'' && character(s, i) > 0)
        i = character(s, i);
      else
        i++;
    // An unclosed comment runs to the end of the text, which is then all coloured as comment.
    return n;
  }

  /**
   * i is just after the opening quote; a backslash escapes the next character.
   */
  int string(String s, int i) {
    // The escape skip can pass the end; the loop then ends and the string runs to the end of the
    // text.
    while (i < s.length())
      if (s.charAt(i) == '\\')
        i += 2;
      else if (s.charAt(i++) == '"')
        return i;
    return s.length();
  }

  /**
   * The end of the OCaml quoted string {id|...|id} at i, or -1.
   */
  int quoted(String s, int i) {
    int j = i + 1;
    // The id is lower-case letters and underscores and may be empty, as in {|x|}.
    while (j < s.length() && (Character.isLowerCase(s.charAt(j)) || s.charAt(j) == '_'))
      j++;
    // Anything else after the id, as in "{ x", gives -1, and the brace stays a delimiter.
    if (j == s.length() || s.charAt(j) != '|')
      return -1;
    // Example: at "{id|x|id}", j stops at 3 and end is "|id}", found at 5, so the result is 9.
    String end = "|" + s.substring(i + 1, j) + "}";
    int e = s.indexOf(end, j + 1);
    // With no closing match the string runs to the end of the text.
    return e < 0 ? s.length() : e + end.length();
  }

  /**
   * The end of the character literal at i ('a', '"', '\n', '\'', '\065', '\xff', '\o777'), or -1.
   */
  int character(String s, int i) {
    int n = s.length();
    // A plain literal is one character other than a backslash or newline between quotes; 'a' gives
    // i + 3.
    if (i + 2 < n && s.charAt(i + 1) != '\\' && s.charAt(i + 1) != '\n' && s.charAt(i + 2) == '\'')
      return i + 3;
    // An escape: the closing quote is looked for from i + 3 to i + 6, so '\n' ends at i + 4 and
    // '\o777' at i + 7. Starting at i + 3 steps over the escaped quote of '\''.
    if (i + 3 < n && s.charAt(i + 1) == '\\')
      for (int j = i + 3; j < n && j < i + 7; j++)
        if (s.charAt(j) == '\'')
          return j + 1;
    return -1;
  }

  /**
   * Decimal, 0x, 0o and 0b numbers with _ separators, floats with e or (hexadecimal) p exponents,
   * and the l, L and n suffixes.
   */
  int number(String s, int i) {
    int n = s.length(), j = i + 1;
    boolean hex = false;
    // Only 0x switches to hex; 0o and 0b keep decimal digits and the e exponent.
    if (s.charAt(i) == '0' && j < n && "xXoObB".indexOf(s.charAt(j)) >= 0)
      hex = Character.toLowerCase(s.charAt(j++)) == 'x';
    while (j < n) {
      char d = Character.toLowerCase(s.charAt(j));
      // In hex, e is a digit, so the exponent letter is p there: "1e-5" and "0x1p+3" are each read
      // as one number.
      if (d == (hex ? 'p' : 'e')) {
        if (++j < n && (s.charAt(j) == '+' || s.charAt(j) == '-'))
          j++;
      }
      else if (Character.isDigit(d) || d == '_' || d == '.' || hex && d >= 'a' && d <= 'f')
        j++;
      else
        break;
    }
    // Example: "1_000L" gives i + 6.
    return j < n && "lLn".indexOf(s.charAt(j)) >= 0 ? j + 1 : j;
  }
}
