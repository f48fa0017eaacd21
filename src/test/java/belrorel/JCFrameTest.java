/*
 * Drives whole main windows through their menus, file choosers and dialogs, then checks the
 * frames' state, the bytes written and the settings file. Each test opens a window through
 * TestSupport and ends with closeAll; a dialog is handled by a callback given to answer, which
 * receives it as d. Files go to temporary names under target, so runs never share a file.
 */
package belrorel;

import static belrorel.TestSupport.*;
import static org.junit.Assert.*;

import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JSplitPane;

import org.junit.Test;

/**
 * The main window, its frames and their settings.
 */
public class JCFrameTest {
  /**
   * Absolute, so the paths built from it compare equal to the entries shown in the recent-files
   * menu.
   */
  static final File dir = new File("target").getAbsoluteFile();

  static File write(String name, byte[] bytes) throws Exception {
    // createTempFile puts a unique part between prefix and suffix, so name acts as the extension
    // and repeated calls never overwrite a file.
    File file = File.createTempFile("src", name, dir);
    Files.write(file.toPath(), bytes);
    return file;
  }

  static List<String> settings() throws Exception {
    // Reads back the settings file the window writes, so a test can check which line each menu
    // change lands on.
    return Files.readAllLines(new File(System.getProperty("user.home"), ".belrorel/BelroRelConfig5_2").toPath());
  }

  @Test
  public void startReadsSettingsAndRecentFiles() throws Exception {
    File user = home();
    user.mkdirs();
    // A copy, so only the four entries set here differ from the defaults and defaultConfig itself
    // stays intact for later tests.
    String[] lines = JCFrame.defaultConfig.clone();
    lines[0] = "true";
    lines[1] = "5";
    lines[2] = "10";
    lines[14] = "false";
    Files.write(new File(user, "BelroRelConfig5_2").toPath(), Arrays.asList(lines));
    Files.write(new File(user, "RecentFiles").toPath(), Arrays.asList("/a.ml", "/b.ml"));
    JCFrame main = mainWindow();
    assertTrue(JCFrame.topDelayed);
    assertEquals(5, JCFrame.toplevel);
    assertEquals(10, JCFrame.encoding);
    assertFalse(JCFrame.autoEncoding);
    assertTrue(item(main.getJMenuBar(), JCFrame.t[5]).isSelected());
    assertEquals("/a.ml", main.recentMenu.getItem(0).getText());
    assertEquals("/b.ml", main.recentMenu.getItem(1).getText());
    closeAll(main);
  }

  @Test
  public void newStartsTheToplevelUnlessDelayed() throws Exception {
    JCFrame main = quietWindow();
    click(main.getJMenuBar(), JCFrame.t[1]);
    JCInternalFrame delayed = (JCInternalFrame) main.desktop.getSelectedFrame();
    // With the toplevel delayed, the new frame is numbered 1 in its title and is not running.
    assertEquals(JCFrame.t[17] + " 1", delayed.getTitle());
    assertFalse(delayed.running);
    JCFrame.topDelayed = false;
    click(main.getJMenuBar(), JCFrame.t[1]);
    JCInternalFrame started = (JCInternalFrame) main.desktop.getSelectedFrame();
    assertTrue(started.running);
    // The started frame is polled until its output ends with the "#" prompt, because the answer is
    // not there at once.
    waitFor(() -> started.textArea2.getText().trim().endsWith("#"));
    closeAll(main);
  }

  @Test
  public void openLoadsThroughTheFilterAndSendsThePhrases() throws Exception {
    home();
    JCFrame main = mainWindow();
    // Written in ISO-8859-1, so é is a single byte that is not valid UTF-8, and the open must pick
    // encoding 9 to read it back as é.
    File file = write(".ml", "let s = \"\u00e9\";;\nlet n = 1 + 1;;\n".getBytes(StandardCharsets.ISO_8859_1));
    answer(() -> click(main.getJMenuBar(), JCFrame.t[2]), d -> {
      assertTrue(JCInternalFrame.fileChooser.getFileFilter() instanceof JCFileFilter);
      JCInternalFrame.fileChooser.setSelectedFile(file);
      JCInternalFrame.fileChooser.approveSelection();
    });
    JCInternalFrame frame = (JCInternalFrame) main.desktop.getSelectedFrame();
    assertEquals(9, frame.encoding);
    assertTrue(frame.textArea1.getText().startsWith("let s = \"\u00e9\""));
    // The answer to the second phrase shows that the phrases of an opened file are sent to the
    // toplevel.
    waitFor(() -> frame.textArea2.getText().contains("val n : int = 2"));
    click(main.recentMenu, file.getPath());
    // Reopening the same path from the recent menu makes a second frame rather than selecting the
    // first.
    assertEquals(2, main.desktop.getAllFrames().length);
    JCFileFilter filter = new JCFileFilter();
    for (String name : new String[] {"a.ml", "a.mli", "a.OML"})
      assertTrue(name, filter.accept(new File(name)));
    assertFalse(filter.accept(new File("a.txt")));
    assertTrue(filter.accept(dir));
    closeAll(main);
  }

  @Test
  public void windowMenuBringsFramesToFrontAndFollowsSaveAsAndClose() throws Exception {
    JCFrame main = quietWindow();
    JCInternalFrame first = newFrame(main, "one.ml");
    JCInternalFrame second = newFrame(main, "two.ml");
    // One Window menu entry per open frame, named after its file.
    assertEquals(2, JCFrame.windowMenu.getItemCount());
    click(JCFrame.windowMenu, "one.ml");
    assertTrue(first.isSelected());
    File file = new File(dir, "saved" + System.nanoTime() + ".ml");
    answer(() -> click(second.getJMenuBar(), JCFrame.t[28]), d -> {
      JCInternalFrame.fileChooser.setSelectedFile(file);
      JCInternalFrame.fileChooser.approveSelection();
    });
    assertTrue(file.exists());
    // After Save As the entry is found under the new file's name.
    click(JCFrame.windowMenu, file.getName());
    assertTrue(second.isSelected());
    click(first.getJMenuBar(), JCFrame.t[26]);
    // Closing a frame removes its entry.
    assertEquals(1, JCFrame.windowMenu.getItemCount());
    closeAll(main);
  }

  @Test
  public void mainSettingsAreWrittenAndUsedByTheNextFrameAndStart() throws Exception {
    home();
    JCFrame main = mainWindow();
    for (int label : new int[] {5, 15, 16, 9})
      click(main.getJMenuBar(), JCFrame.t[label]);
    assertEquals(Arrays.asList("true", "5", "9"), settings().subList(0, 3));
    assertEquals("false", settings().get(14));
    JCInternalFrame frame = newFrame(main, "x.ml");
    assertFalse(frame.running);
    assertEquals(9, frame.encoding);
    // Resetting config to the defaults before the next window shows that toplevel and topDelayed
    // come back from the file, not from memory.
    JCFrame.config = JCFrame.defaultConfig.clone();
    JCFrame next = mainWindow();
    assertEquals(5, JCFrame.toplevel);
    assertTrue(JCFrame.topDelayed);
    closeAll(main);
    closeAll(next);
  }

  @Test
  public void saveWritesTheEncodingAndLineEndsAndCloseAsksFirst() throws Exception {
    JCFrame main = quietWindow();
    // The option clicked below makes the save use CRLF line ends and windows-1252, as the bytes
    // asserted after each save show.
    File file = write(".ml", "a\nb\n".getBytes(StandardCharsets.US_ASCII));
    edt(() -> main.openFile(file.getPath()));
    JCInternalFrame frame = (JCInternalFrame) main.desktop.getSelectedFrame();
    click(frame.getJMenuBar(), JCFrame.t[11]);
    // Offset 4 is the end of "a\nb\n", so é is appended after the last line end.
    edt(() -> frame.textArea1.getDocument().insertString(4, "\u00e9", null));
    click(frame.getJMenuBar(), JCFrame.t[27]);
    assertArrayEquals("a\r\nb\r\n\u00e9".getBytes("windows-1252"), Files.readAllBytes(file.toPath()));
    assertFalse(frame.modified);
    edt(() -> frame.textArea1.getDocument().insertString(0, "x", null));
    boolean[] quit = new boolean[1];
    // Cancel in the close-all dialog makes closeFrames return false and leaves the modified frame
    // open.
    answer(() -> edt(() -> quit[0] = main.closeFrames()), d -> option(d, JOptionPane.CANCEL_OPTION));
    assertFalse(quit[0]);
    assertFalse(frame.isClosed());
    // Yes when closing a modified frame saves it before it closes, so the file gains the leading
    // x.
    answer(() -> click(frame.getJMenuBar(), JCFrame.t[26]), d -> option(d, JOptionPane.YES_OPTION));
    assertTrue(frame.isClosed());
    assertArrayEquals("xa\r\nb\r\n\u00e9".getBytes("windows-1252"), Files.readAllBytes(file.toPath()));
    assertEquals(0, JCFrame.windowMenu.getItemCount());
    assertEquals(file.getPath(), main.recentMenu.getItem(0).getText());
    JCInternalFrame fresh = newFrame(main, "n.ml");
    click(fresh.getJMenuBar(), JCFrame.t[11]);
    edt(() -> fresh.textArea1.setText("c\nd"));
    File saved = new File(dir, "new" + System.nanoTime() + ".ml");
    // A frame with no file asks twice on close: first whether to save, then the chooser for a
    // name.
    answer(() -> click(fresh.getJMenuBar(), JCFrame.t[26]), d -> option(d, JOptionPane.YES_OPTION), d -> {
      JCInternalFrame.fileChooser.setSelectedFile(saved);
      JCInternalFrame.fileChooser.approveSelection();
    });
    // No line end is added after the last line: "c\nd" is saved as c, CRLF, d.
    assertArrayEquals("c\r\nd".getBytes(StandardCharsets.US_ASCII), Files.readAllBytes(saved.toPath()));
    closeAll(main);
  }

  @Test
  public void findAndReplaceInTheInputAndFindInTheOutput() throws Exception {
    JCFrame main = quietWindow();
    JCInternalFrame frame = newFrame(main, "f.ml");
    edt(() -> {
      frame.textArea1.setText("let abc = 1;; let abd = 2;;");
      frame.textArea1.setCaretPosition(0);
    });
    answer(() -> click(frame.getJMenuBar(), JCFrame.t[38]), d -> {
      JCInternalFrame.findDialog find = (JCInternalFrame.findDialog) d;
      // The find field is a regular expression: ab[cd] first matches abc, replace changes only
      // that selection, and the next find goes on to abd.
      find.findField.setText("ab[cd]");
      find.replaceField.setText("xy");
      find.findButton.doClick(0);
      assertEquals("abc", frame.textArea1.getSelectedText());
      find.replaceButton.doClick(0);
      find.findButton.doClick(0);
      assertEquals("abd", frame.textArea1.getSelectedText());
      find.cancelButton.doClick(0);
    });
    assertEquals("let xy = 1;; let abd = 2;;", frame.textArea1.getText());
    edt(() -> {
      frame.textArea2.setText("val x : int = 42");
      // A click on the output pane makes it the one Find searches, as the next dialog selects 42
      // there.
      frame.textArea2.dispatchEvent(new MouseEvent(frame.textArea2, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
      frame.textArea2.setCaretPosition(0);
    });
    answer(() -> click(frame.getJMenuBar(), JCFrame.t[38]), d -> {
      JCInternalFrame.findDialog find = (JCInternalFrame.findDialog) d;
      find.findField.setText("[0-9]+");
      find.findButton.doClick(0);
      find.cancelButton.doClick(0);
    });
    assertEquals("42", frame.textArea2.getSelectedText());
    closeAll(main);
  }

  @Test
  public void viewOptionsChangeThePanes() throws Exception {
    JCFrame main = quietWindow();
    JCInternalFrame frame = newFrame(main, "v.ml");
    // Each view item is checked only by its effect: the split turns horizontal, the input follows
    // the viewport width, the output stops wrapping, the cursor label leaves its parent, and a
    // size of 20 reaches both panes.
    click(frame.getJMenuBar(), JCFrame.t[45]);
    assertEquals(JSplitPane.HORIZONTAL_SPLIT, frame.splitPane.getOrientation());
    assertNotNull(item(frame.getJMenuBar(), JCFrame.t[44]));
    click(frame.getJMenuBar(), JCFrame.t[47]);
    assertTrue(frame.textArea1.getScrollableTracksViewportWidth());
    click(frame.getJMenuBar(), JCFrame.t[48]);
    assertFalse(frame.textArea2.getLineWrap());
    click(frame.getJMenuBar(), JCFrame.t[94]);
    assertNull(frame.cursorLabel.getParent());
    answer(() -> click(frame.getJMenuBar(), JCFrame.t[57]), d -> option(d, "20"));
    assertEquals(20, frame.textArea1.getFont().getSize());
    assertEquals(20, frame.textArea2.getFont().getSize());
    answer(() -> click(frame.getJMenuBar(), JCFrame.t[62]), d -> option(d, "Serif"));
    answer(() -> click(frame.getJMenuBar(), JCFrame.t[61]), d -> {
      // The second family dialog preselects Monospaced although Serif was just chosen in the
      // first, and accepting it leaves the input font Monospaced.
      Object preselected = ((JOptionPane) d.getContentPane().getComponent(0)).getInitialSelectionValue();
      assertEquals("Monospaced", preselected);
      option(d, preselected);
    });
    assertEquals("Monospaced", frame.textArea1.getFont().getFamily());
    closeAll(main);
  }

  @Test
  public void encodingIsDetectedOnOpen() throws Exception {
    JCFrame main = quietWindow();
    JCInternalFrame frame = newFrame(main, "e.ml");
    // Each case is the file's bytes, the expected encoding number and the expected text. Plain
    // ASCII falls back to 12 like UTF-8, and the CRLF file gets 11 with its line ends read as \n.
    Object[][] cases = {
      {"x\u00e9".getBytes(StandardCharsets.UTF_8), 12, "x\u00e9"},
      {"a\r\nb".getBytes(StandardCharsets.US_ASCII), 11, "a\nb"},
      {"x\u00e9".getBytes(StandardCharsets.ISO_8859_1), 9, "x\u00e9"},
      {"x\u00e9".getBytes("x-MacRoman"), 10, "x\u00e9"},
      {"ab".getBytes(StandardCharsets.US_ASCII), 12, "ab"},
    };
    for (Object[] c : cases) {
      String text = frame.readFromFile(write(".ml", (byte[]) c[0]).getPath());
      assertEquals(c[2], text);
      assertEquals(c[1], frame.encoding);
    }
    // The last file read is ASCII, detected as 12, which leaves the UTF-8 menu item checked.
    assertTrue(frame.utf8EncodingMenuItem.getState());
    closeAll(main);
  }

  @Test
  public void optionsAreKeptForTheNextFrameAndStart() throws Exception {
    JCFrame main = quietWindow();
    JCInternalFrame frame = newFrame(main, "o.ml");
    for (int label : new int[] {50, 54, 81, 45})
      click(frame.getJMenuBar(), JCFrame.t[label]);
    List<String> lines = settings();
    // Each option goes to its own settings line: 9, 7, 15 and 11.
    assertEquals(Arrays.asList("false", "true", "81", "true"), Arrays.asList(lines.get(9), lines.get(7), lines.get(15), lines.get(11)));
    JCInternalFrame next = newFrame(main, "p.ml");
    assertFalse(next.useSpaces);
    assertTrue(next.indentAfterIn && next.isVertical);
    assertEquals(81, next.outputMode);
    JCFrame.config = JCFrame.defaultConfig.clone();
    JCFrame restarted = mainWindow();
    // With the toplevel delayed, the frame opened on the restarted window does not start one; only
    // its output mode is checked.
    JCFrame.topDelayed = true;
    assertEquals(81, newFrame(restarted, "q.ml").outputMode);
    closeAll(main);
    closeAll(restarted);
  }
}
