/*
 * Tests the indenter on text pairs and through the Edit menu. check runs doIndent on each input
 * with the given options and compares the result with the expected text, turning a JCException
 * into "!" so an error is expected like any other output. Its options are, in order: the OCaml
 * subclass or the base class, spaces per level (0 gives a tab), deeper code after "let ... in",
 * and filter, which in these cases puts a match's cases one level deeper.
 */
package belrorel;

import static belrorel.TestSupport.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JCIndenterTest {
  static final String FACT = "let rec fact n =\nif n = 0 then 1\nelse n * fact (n - 1);;";
  static final String MATCH = "let f x =\nlet y = x + 1 in\nmatch y with\n| 0 -> \"zero\"\n| _ -> \"other\";;";

  /**
   * Each input, then its expected text with these options, or "!" when JCException is expected.
   */
  static void check(boolean ocaml, int len, boolean afterIn, boolean filter, String... cases) throws Exception {
    for (int c = 0; c < cases.length; c += 2) {
      String got;
      try {
        got = (ocaml ? new JCOCamlIndenter() : new JCIndenter()).doIndent(cases[c], len, afterIn, filter).toString();
      }
      catch (JCException e) {
        got = "!";
      }
      // The input is the assertion message, so a failing case names itself.
      assertEquals(cases[c], cases[c + 1], got);
    }
  }

  /**
   * Edit > Indent re-indents the phrase under the caret, with the settings a new frame
   * reads (OCaml, 2 spaces, cases indented), and one undo restores it.
   */
  @Test
  public void indentMenuReindentsPhraseInOneUndoStep() throws Exception {
    JCFrame main = quietWindow();
    JCInternalFrame f = newFrame(main, "x.ml");
    String text = "let a = 1;;\n" + FACT + "\nlet b =\n2;;";
    edt(() -> {
      f.textArea1.setText(text);
      // Offset 20 lies inside FACT, which starts at 12 after "let a = 1;;\n", so only that phrase
      // is reindented and the lines around it stay.
      f.textArea1.setCaretPosition(20);
      f.commandRange();
    });
    click(f.getJMenuBar(), JCFrame.t[39]);
    assertEquals("let a = 1;;\nlet rec fact n =\n  if n = 0 then 1\n  else n * fact (n - 1);;\nlet b =\n2;;", f.textArea1.getText());
    // One click on the undo entry restores the whole text, so the indent's edits form a single
    // step.
    click(f.getJMenuBar(), JCFrame.t[31] + " " + JCFrame.t[39]);
    assertEquals(text, f.textArea1.getText());
    closeAll(main);
  }

  /**
   * A level is len spaces or a tab; the first line is the base, blank lines become empty and ";;"
   * closes everything.
   */
  @Test
  public void levelsWithSpacesAndTabs() throws Exception {
    // In the second case the blank first line becomes empty, the two spaces before let x become
    // the base, and each deeper level adds two, so 1;; gets four. In the third, if, then and else
    // stay on one level and only the code after else goes deeper.
    check(false, 2, false, true,
      FACT, "let rec fact n =\n  if n = 0 then 1\n  else n * fact (n - 1);;",
      " \n  let x =\n\n1;;\nlet y =\n2;;", "\n  let x =\n\n    1;;\n  let y =\n    2;;",
      "let x =\n  if a\n    then b\n      else\n        c;\nd", "let x =\n  if a\n  then b\n  else\n    c;\n  d");
    // Length 0 indents each level with one tab instead of spaces.
    check(false, 0, false, true, FACT, "let rec fact n =\n\tif n = 0 then 1\n\telse n * fact (n - 1);;");
  }

  /**
   * The code after "let ... in" stays at the let's level, or goes one deeper; "in" and "and" at the
   * start of a line align with their let.
   */
  @Test
  public void indentAfterIn() throws Exception {
    // Without afterIn, match stays at the let's level after "in"; with afterIn, in the next check,
    // it goes one deeper and its cases follow it.
    check(false, 2, false, true,
      MATCH, "let f x =\n  let y = x + 1 in\n  match y with\n    | 0 -> \"zero\"\n    | _ -> \"other\";;",
      "let x =\nlet y =\n1\nin\ny\nand z = 2", "let x =\n  let y =\n    1\n  in\n  y\nand z = 2");
    check(false, 2, true, true,
      MATCH, "let f x =\n  let y = x + 1 in\n    match y with\n      | 0 -> \"zero\"\n      | _ -> \"other\";;");
  }

  /**
   * Cases stand at the level of their match, try or function, or one deeper; a case body on the
   * next line goes one deeper than its "|", and "with" at the start of a line aligns with try.
   */
  @Test
  public void cases() throws Exception {
    // With filter false, the cases of match stay at its level, the first case of function stays at
    // column 0, and a body after -> goes one level past its "|".
    check(false, 2, false, false,
      MATCH, "let f x =\n  let y = x + 1 in\n  match y with\n  | 0 -> \"zero\"\n  | _ -> \"other\";;",
      "let f = function\n[] -> 0\n| x :: l ->\nx + f l;;", "let f = function\n[] -> 0\n| x :: l ->\n  x + f l;;",
      "try\nf x\nwith\n| E -> fun y ->\ny;;", "try\n  f x\nwith\n| E -> fun y ->\n  y;;");
  }

  /**
   * Brackets, begin ... end and do ... done nest; a closer at the start of a line aligns with its
   * opener's line.
   */
  @Test
  public void bracketsAndBlocks() throws Exception {
    // Closers at the start of a line, such as ], end and done, align with their opener's line; a
    // closer later on a line, like 3), still lets the next line drop back.
    check(false, 2, false, true,
      "let l = [\n1;\n(2,\n3)\n] @ [| 4;\n5 |] @ {a =\n6};;", "let l = [\n  1;\n  (2,\n    3)\n] @ [| 4;\n  5 |] @ {a =\n    6};;",
      "if a then begin\nb\nend else begin\nc\nend;\nfor i = 1 to n do\nwhile x\ndo\ny\ndone\ndone;;",
      "if a then begin\n  b\nend else begin\n  c\nend;\nfor i = 1 to n do\n  while x\n  do\n    y\n  done\ndone;;");
  }

  /**
   * Comments and strings count for nothing, and the lines that start inside them stay as they are.
   */
  @Test
  public void commentsAndStrings() throws Exception {
    // Output equals input: brackets and quotes inside comments, strings, chars and backquoted
    // names open nothing, 'a list is no char, and lines beginning inside a comment or string keep
    // their spaces.
    check(false, 2, false, true,
      "let x = (* ( \"*)\"\n  (* ( *) )\n*) 1\nand s = \"(\n    [\" ^ \"\\\"(\"\nand c = '\"' and d = `(` and e = '\\''\nand f = 'a list;;",
      "let x = (* ( \"*)\"\n  (* ( *) )\n*) 1\nand s = \"(\n    [\" ^ \"\\\"(\"\nand c = '\"' and d = `(` and e = '\\''\nand f = 'a list;;");
  }

  /**
   * OCaml: struct, sig and object end with "end", and a definition after a value ends the one
   * before it. Caml Light has no such blocks.
   */
  @Test
  public void ocamlBlocks() throws Exception {
    String m = "module M = struct\nlet x =\n1\ntype t = A\nmodule N = sig\nval v : int -> int\nend\nlet o = object\nmethod m =\nx\nmethod n = 2\nend\nend;;";
    // struct, sig and object each open a level closed by end, and type, module and method end the
    // definition before them.
    check(true, 2, false, true,
      m, "module M = struct\n  let x =\n    1\n  type t = A\n  module N = sig\n    val v : int -> int\n  end\n  let o = object\n    method m =\n      x\n    method n = 2\n  end\nend;;");
    // The base indenter has no struct block, so the first end closes nothing and raises
    // JCException.
    check(false, 2, false, true, m, "!");
  }

  /**
   * A closer with no opener, or an opener still open at ";;" or at the end, is an error.
   */
  @Test
  public void unbalanced() throws Exception {
    // Each input raises: a stray closer, a bracket open at ;;, a mismatched [| ], a begin still
    // open at the end, and begin closed by ).
    check(true, 2, false, true, ")", "!", "let x = 1 end", "!", "done", "!", "let x = (1;;", "!", "[| 1 ]", "!", "begin\nx", "!", "(begin)", "!");
  }
}
