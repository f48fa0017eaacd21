/*
 * Integration tests that start real OCaml toplevels in frames, send selections with the menu item
 * labelled JCFrame.t[41], and read the replies in textArea2. They also check removeComments,
 * addCommands and commandRange directly. Each test makes a fresh user folder with home() before
 * building a window and ends with closeAll. Replies arrive asynchronously, so tests wait for them
 * with waitFor.
 */
package belrorel;

import static belrorel.TestSupport.*;
import static org.junit.Assert.*;

import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.swing.JOptionPane;

import org.junit.Test;

/**
 * The frames' toplevel, run by the launchers of stubs/ on Debian's OCaml toplevel, and the phrase
 * rules that Send rests on.
 */
public class ToplevelTest {
  static BooleanSupplier output(JCInternalFrame frame, String text) {
    return () -> frame.textArea2.getText().contains(text);
  }

  static void send(JCInternalFrame frame, int start, int end) throws Exception {
    edt(() -> {
      // commandRange turns the selection into commandStart, commandEnd and inBuffer, which the
      // Send item then uses.
      frame.textArea1.select(start, end);
      frame.commandRange();
    });
    click(frame.getJMenuBar(), JCFrame.t[41]);
  }

  /** A click on command i in the output pane, on the Swing thread. */
  static void clickCommand(JCInternalFrame frame, int i) {
    // The caret goes to the recorded start of command i. dispatchEvent then delivers the single
    // click to the pane's listeners at once.
    frame.textArea2.setCaretPosition(frame.commandStartArray.get(i));
    frame.textArea2.dispatchEvent(new MouseEvent(frame.textArea2, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
  }

  static JCInternalFrame started(JCFrame main, String name, String text) throws Exception {
    JCInternalFrame frame = newFrame(main, name);
    assertTrue(frame.running);
    // A trailing "#" prompt shows that the toplevel is ready before any text is sent.
    waitFor(() -> frame.textArea2.getText().trim().endsWith("#"));
    edt(() -> frame.textArea1.setText(text));
    return frame;
  }

  @Test
  public void sendsPhrasesSelectionsAndTheBufferToOCaml() throws Exception {
    home();
    JCFrame main = mainWindow();
    JCInternalFrame frame = started(main, "s.ml", "let x = 20 + 22;;\nlet y =\n  x + 1;;\nprint_int y");
    // The text "let x = 20 + 22;;\n" fills offsets 0 to 17 and "let y =\n" fills 18 to 25, so
    // offset 30 falls inside "  x + 1;;". Both phrases are sent, and only the first line of the
    // second phrase is echoed.
    send(frame, 0, 30);
    waitFor(output(frame, "# let y =\nval y : int = 43"));
    assertTrue(frame.textArea2.getText().contains("# let x = 20 + 22;;\nval x : int = 42\n"));
    // The text has 47 characters, so select clamps 50 to the end. "print_int y" has no ";;", so it
    // is held in the buffer; sending ";;" afterwards completes it, and 43 is printed just before
    // the unit reply.
    send(frame, 50, 50);
    assertTrue(frame.inBuffer);
    edt(() -> frame.textArea1.setText(";;"));
    send(frame, 2, 2);
    waitFor(output(frame, "43- : unit = ()"));
    // With toplevel set to 5, an .mli frame runs nothing when sent, and an .oml frame gets
    // toplevel 6.
    JCFrame.toplevel = 5;
    JCInternalFrame mli = newFrame(main, "i.mli");
    send(mli, 0, 0);
    assertFalse(mli.running);
    assertEquals(6, newFrame(main, "o.oml").toplevel);
    closeAll(main);
  }

  @Test
  public void camlLightRepliesShowByteRunsAsText() throws Exception {
    home();
    JCFrame main = mainWindow();
    click(main.getJMenuBar(), JCFrame.t[5]);
    JCInternalFrame frame = started(main, "c.ml", "print_string \"\\\\195\\\\169\";;");
    assertEquals(5, frame.toplevel);
    send(frame, 0, 0);
    waitFor(output(frame, "\u00e9- : unit = ()"));
    closeAll(main);
  }

  @Test
  public void interruptStopClearAndStartAgain() throws Exception {
    home();
    JCFrame main = mainWindow();
    JCInternalFrame frame = started(main, "i.ml", "while true do () done;;\n1 + 1;;");
    send(frame, 0, 0);
    // The pause lets the endless loop start before the interrupt.
    Thread.sleep(500);
    click(frame.getJMenuBar(), JCFrame.t[42]);
    waitFor(output(frame, "Interrupted."));
    // The first phrase plus its newline takes offsets 0 to 23, so 25 sends "1 + 1;;". The reply
    // shows the toplevel survived the interrupt.
    send(frame, 25, 25);
    waitFor(output(frame, "- : int = 2"));
    File link = new File(frame.jcUserDir, "camltop" + frame.uid);
    click(frame.getJMenuBar(), JCFrame.t[76]);
    assertFalse(frame.running);
    assertTrue(frame.textArea2.getText().endsWith(JCFrame.t[77] + "\n"));
    // After the stop, the camltop link in jcUserDir is removed.
    waitFor(() -> !link.exists());
    click(frame.getJMenuBar(), JCFrame.t[78]);
    assertEquals("", frame.textArea2.getText());
    // Sending after a clear starts the toplevel again.
    send(frame, 25, 25);
    assertTrue(frame.running);
    waitFor(output(frame, "- : int = 2"));
    edt(() -> frame.textArea1.setText("let c =\n  3;;\nlet d =\n  4;;"));
    // Offsets 0 to 25 cover both phrases. Counting from 0 since the restart, "let d" is command 2,
    // and clicking it expands its one-line echo to the full text.
    send(frame, 0, 25);
    waitFor(output(frame, "val d : int = 4"));
    edt(() -> {
      clickCommand(frame, 2);
      assertTrue(frame.textArea2.getText().contains("# let d =\n  4;;\nval d"));
    });
    edt(() -> frame.textArea1.setText("exit 0;;\n2 + 3;;"));
    send(frame, 0, 0);
    waitFor(() -> !frame.running);
    // "exit 0;;\n" fills offsets 0 to 8, so 12 sends "2 + 3;;", which restarts the ended toplevel.
    send(frame, 12, 12);
    waitFor(output(frame, "- : int = 5"));
    closeAll(main);
  }

  @Test
  public void aToplevelThatCannotStartAsksForItsBaseFolder() throws Exception {
    File user = home();
    user.mkdirs();
    File base = new File(user, "ocamlbase.txt");
    // The base file names the user folder itself, so the toplevel cannot start. That opens a file
    // chooser, which is cancelled, and then a message, whose text is captured.
    Files.write(base.toPath(), Arrays.asList(user.getPath()));
    JCFrame main = mainWindow();
    String[] message = new String[1];
    answer(() -> newFrame(main, "a.ml"), d -> JCInternalFrame.fileChooser.cancelSelection(), d -> {
      message[0] = (String) ((JOptionPane) d.getContentPane().getComponent(0)).getMessage();
      option(d, JOptionPane.OK_OPTION);
    });
    assertEquals(" Toplevel " + JCFrame.t[6] + " " + JCFrame.t[82], message[0]);
    answer(() -> newFrame(main, "b.ml"), d -> {
      assertEquals(JCFrame.t[103], JCInternalFrame.fileChooser.getDialogTitle());
      JCInternalFrame.fileChooser.setSelectedFile(new File("/usr"));
      JCInternalFrame.fileChooser.approveSelection();
    });
    // Choosing /usr in the chooser rewrites the base file, and the new frame then runs.
    assertEquals("/usr", Files.readAllLines(base.toPath()).get(0));
    JCInternalFrame frame = (JCInternalFrame) main.desktop.getSelectedFrame();
    assertTrue(frame.running);
    closeAll(main);
    File launcher = new File(user.getParentFile(), "ocaml/linux/lintop");
    launcher.getParentFile().mkdirs();
    // This launcher always exits with status 1. So even after the chooser is cancelled and the
    // message confirmed, the frame exists but is not running.
    Files.write(launcher.toPath(), Arrays.asList("#!/bin/sh", "exit 1"));
    launcher.setExecutable(true);
    JCFrame[] ends = new JCFrame[1];
    edt(() -> ends[0] = new JCFrame(user.getParent()));
    answer(() -> newFrame(ends[0], "e.ml"), d -> JCInternalFrame.fileChooser.cancelSelection(), d -> option(d, JOptionPane.OK_OPTION));
    assertFalse(((JCInternalFrame) ends[0].desktop.getAllFrames()[0]).running);
    closeAll(ends[0]);
  }

  @Test
  public void includeAppendsAndSendsTheFile() throws Exception {
    home();
    JCFrame main = mainWindow();
    JCInternalFrame frame = started(main, "n.ml", "(* main *)\n");
    File file = File.createTempFile("inc", ".ml", new File("target").getAbsoluteFile());
    Files.write(file.toPath(), Arrays.asList("let b = 40 + 2;;"));
    // The click runs on answer's thread because it opens a modal chooser. The chosen file's text
    // is appended to the buffer and sent.
    answer(() -> click(frame.getJMenuBar(), JCFrame.t[25]), d -> {
      JCInternalFrame.fileChooser.setSelectedFile(file);
      JCInternalFrame.fileChooser.approveSelection();
    });
    assertEquals("(* main *)\nlet b = 40 + 2;;\n", frame.textArea1.getText());
    waitFor(output(frame, "val b : int = 42"));
    closeAll(main);
  }

  @Test
  public void outputModesAndClicksShowOrHideTheEcho() throws Exception {
    home();
    JCFrame main = mainWindow();
    JCInternalFrame frame = started(main, "m.ml", "let f x =\n  x + 1;;\nf 1;;");
    // "let f x =\n  x + 1;;\n" is 20 characters, so 20 is where "f 1;;" starts, and both phrases
    // are sent.
    send(frame, 0, 20);
    waitFor(output(frame, "- : int = 2"));
    assertTrue(frame.textArea2.getText().contains("# let f x =\nval f"));
    click(frame.getJMenuBar(), JCFrame.t[81]);
    assertTrue(frame.textArea2.getText().contains("# let f x =\n  x + 1;;\nval f"));
    click(frame.getJMenuBar(), JCFrame.t[79]);
    assertFalse(frame.textArea2.getText().contains("let f"));
    // In the mode set by t[79], the first click on command 0 shows its full echo and the second
    // hides it again, leaving "# val f".
    for (String echo : new String[] {"let f x =\n  x + 1;;\nval f", "# val f"})
      edt(() -> {
        clickCommand(frame, 0);
        assertTrue(frame.textArea2.getText().contains(echo));
      });
    closeAll(main);
  }

  @Test
  public void commentsAreRemovedOrReported() {
    // Each row gives input, expected text after removal (null means unchecked) and the return
    // code. The codes are -1 when every comment closes, 0 for an open comment, 1 for a stray "*)",
    // 2 for a string left open in a comment and 3 for an open string. A comment followed by a
    // newline also removes the newline.
    String[][] cases = {
      {"a (* b *)c", "a c", "-1"},
      {"a (* (* b *) \"*)\" *)c", "a c", "-1"},
      {"(* x *)\nlet", "let", "-1"},
      {"(* x *)\"a\" ^ \"b\";;", "\"a\" ^ \"b\";;", "-1"},
      {"\"(*\" x", "\"(*\" x", "-1"},
      {"(* a", null, "0"},
      {"a *)", null, "1"},
      {"(* \"a", null, "2"},
      {"\"a", null, "3"},
    };
    for (String[] c : cases) {
      StringBuffer sb = new StringBuffer(c[0]);
      assertEquals(c[0], Integer.parseInt(c[2]), JCInternalFrame.removeComments(sb));
      if (c[1] != null)
        assertEquals(c[1], sb.toString());
    }
  }

  @Test
  public void phrasesSplitAtTerminatorsOutsideStringsAndComments() throws Exception {
    JCFrame main = quietWindow();
    JCInternalFrame frame = newFrame(main, "p.ml");
    edt(() -> {
      // running is forced true around the call because quietWindow frames start no toplevel.
      // Phrases split only at ";;" outside strings, character literals and comments. Comments are
      // removed, each phrase gets a newline, and the unterminated "rest" is not added.
      frame.running = true;
      frame.addCommands("let s = \";;\";; '\"';; (* ;; *) x;; rest");
      frame.running = false;
    });
    assertEquals(Arrays.asList("let s = \";;\";;\n", " '\"';;\n", "  x;;\n"), frame.commandArray);
    // Each row gives text, selection start and end, and the expected commandStart, commandEnd and
    // inBuffer. For example, "a;;b" with the caret at 4 gives 3 to 4 in the buffer because "b" has
    // no ";;". A ";;" inside a comment does not split, so the last row gives 0 to 11.
    Object[][] ranges = {{"a;;b", 1, 1, 0, 3, false}, {"a;;b", 4, 4, 3, 4, true}, {"a;;b;;c;;", 1, 5, 0, 6, false}, {"(* ;; *)x;;y", 0, 0, 0, 11, false}};
    for (Object[] r : ranges)
      edt(() -> {
        frame.textArea1.setText((String) r[0]);
        frame.textArea1.select((Integer) r[1], (Integer) r[2]);
        frame.commandRange();
        assertEquals(Arrays.asList(r), Arrays.asList(r[0], r[1], r[2], frame.commandStart, frame.commandEnd, frame.inBuffer));
      });
    closeAll(main);
  }
}
