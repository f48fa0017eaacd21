/*
 * Reads the phrase line by line, tokenizing outside comments and strings while remembering across
 * lines whether a comment or string is still open. Each token goes first to close, which ends the
 * frames it closes and may give the level its line should have, and then to open, which pushes a
 * Frame for what it starts. A line's level comes from its first token: the level close returns, or
 * else the body level of the innermost frame. find and pop trim the stack, and ";;" at the end of
 * the text checks that every bracket and block was closed.
 */
package belrorel;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Re-indents a Caml Light phrase from the nesting of its code. The first non-blank line stays as
 * it is and its leading blanks are the base of the others, which get the base plus one level per
 * open construct before them: a level is len spaces, or a tab when len is 0. Blank lines become
 * empty, and a line that starts inside a comment or a string stays as it is.
 */
public class JCIndenter {
  /**
   * An open construct: kind tells which (for a bracket or block, the word that closes it), open the
   * level of the line where it starts and body the level of the lines inside it.
   */
  static class Frame {
    /**
     * kind changes in place as the construct goes on: if becomes then and then else, match becomes
     * with, and fun becomes ->.
     */
    String kind;
    int open, body;

    Frame(String kind, int open, int body) {
      this.kind = kind;
      this.open = open;
      this.body = body;
    }
  }

  /**
   * The kinds of the frames that only their closer ends. The other frames (let, if, match, ...)
   * also end when a closer, "in", "|", "else", ... of a construct around them comes.
   */
  static final String CLOSERS = " ) ] |] } end done ";
  static final String OPS = "!$%&*+-./:<=>?@^|~#";
  /**
   * Words after which a "let" starts a local expression, not a new definition.
   */
  static final String NOVALUE = " in then else do begin if match try while to downto assert lazy not let module class with ";
  /**
   * The words opening a block closed by "end", the words opening a binding whose body is one level
   * deeper, and the other words that start a definition. The OCaml indenter adds its own.
   */
  String blocks = " begin ", lets = " let ", defs = "";
  /**
   * The open frames, innermost last; they carry over from one line to the next.
   */
  ArrayList<Frame> stack = new ArrayList<Frame>();
  /**
   * indentAfterIn gives the expression after "in" its own level; indentFilter puts case lines one
   * level below their "with".
   */
  boolean indentAfterIn, indentFilter;

  /**
   * Example, with len 2: "let x =\n1;;" gives "let x =\n  1;;". Throws JCException when a closer
   * has no opener, or an opener is still open at ";;" or at the end of the text.
   */
  public StringBuffer doIndent(String text, int len, boolean indentAfterIn, boolean indentFilter) throws JCException, IOException {
    this.indentAfterIn = indentAfterIn;
    this.indentFilter = indentFilter;
    // base stays null until the first non-blank line that is not kept; prev is the last token,
    // which close uses to spot a definition that follows a value.
    String unit = len == 0 ? "\t" : " ".repeat(len), base = null, prev = "";
    StringBuffer out = new StringBuffer();
    int comment = 0;
    boolean string = false;
    // The -1 limit keeps trailing empty lines, so the output has as many lines as the input.
    String[] lines = text.split("\n", -1);
    for (int l = 0; l < lines.length; l++) {
      String line = lines[l];
      // level stays -1 until the line's first token sets it.
      int n = line.length(), i = 0, level = -1;
      while (i < n && (line.charAt(i) == ' ' || line.charAt(i) == '\t'))
        i++;
      int start = i;
      // Decided before the scan: a line that begins inside a comment or string is copied
      // unchanged.
      boolean keep = comment > 0 || string;
      while (i < n) {
        char c = line.charAt(i);
        if (string) {
          // A backslash skips the next character, so \" does not end the string.
          if (c == '\\')
            i++;
          else if (c == '"')
            string = false;
          i++;
          continue;
        }
        if (comment > 0) {
          // Strings inside comments are read as strings, so "*)" in them ends nothing.
          if (c == '"')
            string = true;
          else if (line.startsWith("(*", i) || line.startsWith("*)", i))
            comment += line.charAt(i++) == '(' ? 1 : -1;
          i++;
          continue;
        }
        int s = i;
        // By default the token is the single character, as for "(" or ",".
        String t = line.substring(i, ++i);
        if (line.startsWith("(*", s)) {
          comment++;
          i++;
          // Not a token, so a comment start neither closes nor opens anything, though it still
          // sets the line's level from the stack.
          t = null;
        }
        else if (c == '"') {
          string = true;
          // The string stands in as a value: "'" matches the word pattern close checks in prev, so
          // a let after a string ends the definition before it.
          t = "'";
        }
        else if (c == '\'' || c == '`') {
          // A character literal ('a', '\n', `a` in Caml Light), else the quote of 'a or `A.
          if (i < n && line.charAt(i) == '\\') {
            // An escaped literal ends at the next quote of the same kind after the escaped
            // character, as in '\n'. A quote that starts no literal yields no token, and the name
            // after it is read next.
            int j = line.indexOf(c, s + 3);
            i = j < 0 ? n : j + 1;
          }
          else if (s + 2 < n && line.charAt(s + 2) == c)
            i = s + 3;
          else
            continue;
        }
        else if (Character.isLetterOrDigit(c) || c == '_') {
          // Names take letters, digits, _, ' and dots, so "List.map" and "1.5" are single tokens.
          while (i < n && (Character.isLetterOrDigit(line.charAt(i)) || "_'.".indexOf(line.charAt(i)) >= 0))
            i++;
          t = line.substring(s, i);
        }
        else if (line.startsWith("[|", s) || line.startsWith("|]", s) || line.startsWith(";;", s))
          t = line.substring(s, ++i);
        else if (OPS.indexOf(c) >= 0) {
          while (i < n && OPS.indexOf(line.charAt(i)) >= 0)
            i++;
          t = line.substring(s, i);
        }
        // Only the first token sets the level: a line starting with "end" gets the level of its
        // "begin" line, and one starting with a plain word gets the body level of the innermost
        // frame.
        int align = t == null ? -1 : close(t, prev);
        if (level < 0)
          level = align >= 0 ? align : top();
        if (t != null) {
          open(t, level);
          prev = t;
        }
      }
      // Lines are joined with \n again, with none after the last.
      if (l > 0)
        out.append('\n');
      // A blank line appends nothing here and so comes out empty.
      if (keep)
        out.append(line);
      else if (start < n) {
        // The first indented line's own leading blanks become the base; with an empty stack that
        // line gets level 0 and stays as it was.
        if (base == null)
          base = line.substring(0, start);
        out.append(base).append(unit.repeat(level)).append(line, start, n);
      }
    }
    // The end of the text closes the phrase like ";;" and throws if a bracket or block is still
    // open.
    close(";;", prev);
    return out;
  }

  /**
   * The level of the next line inside the innermost frame.
   */
  int top() {
    return stack.isEmpty() ? 0 : stack.get(stack.size() - 1).body;
  }

  /**
   * Ends the frames above the innermost frame of one of these kinds and returns it. A frame that
   * only its closer ends, or no such frame, stops the search: null is returned, or a JCException
   * thrown when must is set.
   */
  Frame find(String kinds, boolean must) throws JCException {
    // Example: with the stack let, (, if, a search for " let " reaches the ")" frame of the
    // parenthesis first, which is a closer kind, so the let outside it is not found.
    for (int j = stack.size() - 1; j >= 0; j--) {
      Frame f = stack.get(j);
      if (kinds.contains(" " + f.kind + " ")) {
        // The frames above the match are ended; the match itself stays for the caller to use or
        // remove.
        stack.subList(j + 1, stack.size()).clear();
        return f;
      }
      if (CLOSERS.contains(" " + f.kind + " "))
        break;
    }
    if (must)
      throw new JCException("No opener for " + kinds.trim());
    return null;
  }

  /**
   * Ends what token t ends, and returns the level of a line starting with t, or -1 when that is
   * the level inside the innermost frame.
   */
  int close(String t, String prev) throws JCException {
    Frame f = null;
    switch (t) {
      case ";;" -> {
        // A bracket, begin, for or while still open is an error; let, if and match frames simply
        // end.
        for (Frame g : stack)
          if (CLOSERS.contains(" " + g.kind + " "))
            throw new JCException("Missing " + g.kind);
        stack.clear();
      }
      // "if a then b; c" is "(if a then b); c".
      case ";" -> pop(" then else ", true);
      case "in" -> {
        f = find(" let ", false);
        if (f != null) {
          // The let ends; with indentAfterIn an "in" frame takes its place, so the lines after it
          // sit one level under the let line.
          stack.remove(f);
          if (indentAfterIn)
            stack.add(new Frame("in", f.open, f.open + 1));
        }
      }
      // "and" keeps the let open and lines up with it.
      case "and" -> f = find(" let ", false);
      case "then" -> f = rename(find(" if ", false), t);
      case "else" -> f = rename(find(" then ", false), t);
      case "with" -> {
        f = rename(find(" match ", false), t);
        if (f != null)
          f.body = f.open + (indentFilter ? 1 : 0);
      }
      // A case line gets the with frame's body level, and find ends the arrow frame of the case
      // before it; the early return keeps "|" from taking the open level.
      case "|" -> {
        f = find(" with ", false);
        return f == null ? -1 : f.body;
      }
      // do lines up with its for or while line.
      case "do" -> f = find(" done ", false);
      default -> {
        // A closer must find its own opener before any other closer frame, else JCException, and
        // its line lines up with the opener's line. Example of the let rule: in "let x = 1\nlet y
        // = 2" the prev "1" pops the let x frame, so the second let is at level 0; in "let x = let
        // y = 1 in y" prev is "=", so the inner let nests.
        if (CLOSERS.contains(" " + t + " "))
          stack.remove(f = find(" " + t + " ", true));
        else if ((lets + defs).contains(" " + t + " ") && (CLOSERS.contains(" " + prev + " ") || prev.matches("[\\w'].*") && !NOVALUE.contains(" " + prev + " ")))
          // A definition after a value ends the definitions before it.
          pop(CLOSERS, false);
      }
    }
    // Otherwise the level is that of the line where the construct began.
    return f == null ? -1 : f.open;
  }

  /**
   * Ends the innermost frames while their kind is in kinds (in set) or is not (in unset).
   */
  void pop(String kinds, boolean in) {
    // Example: pop(" then else ", true) on let, then, else removes else and then, and stops at
    // let.
    while (!stack.isEmpty() && kinds.contains(" " + stack.get(stack.size() - 1).kind + " ") == in)
      stack.remove(stack.size() - 1);
  }

  static Frame rename(Frame f, String kind) {
    if (f != null)
      f.kind = kind;
    return f;
  }

  /**
   * Opens what token t opens, on a line of this level. The arrow of "fun" or of a case opens its
   * body.
   */
  void open(String t, int level) {
    Frame top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
    // The fun frame becomes "->", so its body keeps level + 1 and this arrow opens no new frame.
    if (t.equals("->") && top != null && top.kind.equals("fun"))
      top.kind = t;
    String kind = switch (t) {
      case "(" -> ")";
      case "[" -> "]";
      case "[|" -> "|]";
      case "{" -> "}";
      case "for", "while" -> "done";
      case "if", "fun" -> t;
      // try is stored as match, so its "with" finds it the same way.
      case "match", "try" -> "match";
      // function has no "with" of its own, so its frame starts as one and its cases line up at
      // once.
      case "function" -> "with";
      // A case arrow opens a body one level deeper than the case line; the next "|" ends it
      // through find.
      case "->" -> top != null && top.kind.equals("with") ? t : null;
      // Words in blocks close with end, words in lets open a let frame, and any other token opens
      // nothing.
      default -> blocks.contains(" " + t + " ") ? "end" : lets.contains(" " + t + " ") ? "let" : null;
    };
    // A with frame's body is its own level, or one deeper with indentFilter; every other body is
    // one level deeper.
    if (kind != null)
      stack.add(new Frame(kind, level, kind.equals("with") ? level + (indentFilter ? 1 : 0) : level + 1));
  }
}
