/*
 * Exercises undo and redo through a frame's actions, with their titles, and through the manager
 * directly, tracing the text after every step.
 */
package belrorel;

import static belrorel.TestSupport.*;
import static org.junit.Assert.assertEquals;

import java.awt.Color;

import javax.swing.Action;

import org.junit.Test;

public class JCUndoManagerTest {
  /**
   * Typing, cut, paste and indent in a frame as JCFrame builds it, undone and redone with
   * the menu titles following.
   */
  @Test
  public void frameUndoRedoByKind() throws Exception {
    JCFrame main = quietWindow();
    JCInternalFrame f = newFrame(main, "x.ml");
    edt(() -> {
      JCHighlighter d = f.jcHighlighter;
      String[] texts = {"", "let x = 1", "let  = 1", "xlet  = 1", "let  = 1"};
      String[] kinds = {"", " typing", " Cut", " Paste", " Indent"};
      // With nothing recorded, the title carries no kind.
      assertEquals("Undo", f.undoAction.getValue(Action.NAME));
      // Both inserts fall in the frame's typing step, which one undo later takes back to an empty
      // text.
      d.insertString(0, "let x", null);
      d.insertString(5, " = 1", null);
      // Selecting 4 to 5 and cutting removes the x; pasting at 0 puts it back in front.
      f.textArea1.select(4, 5);
      f.new cutActionClass("", null).actionPerformed(null);
      f.textArea1.setCaretPosition(0);
      f.new pasteActionClass("", null).actionPerformed(null);
      // Set by hand so the remove and insert below form one indent step, as an indent would.
      d.undoManager.setType(4);
      d.remove(0, 9);
      d.insertString(0, "let  = 1", null);
      // Each undo steps texts back one entry, and the same kind moves from the Undo title to the
      // Redo title.
      for (int k = 4; k > 0; k--) {
        assertEquals("Undo" + kinds[k], f.undoAction.getValue(Action.NAME));
        f.undoAction.actionPerformed(null);
        assertEquals(texts[k - 1], f.textArea1.getText());
        assertEquals("Redo" + kinds[k], f.redoAction.getValue(Action.NAME));
      }
      assertEquals(false, f.undoAction.isEnabled());
      for (int k = 1; k <= 4; k++) {
        f.redoAction.actionPerformed(null);
        assertEquals(texts[k], f.textArea1.getText());
        assertEquals("Undo" + kinds[k], f.undoAction.getValue(Action.NAME));
      }
      f.undoAction.actionPerformed(null);
      // Typing after an undo clears redo and starts a new typing step.
      d.insertString(0, "(", null);
      assertEquals(false, f.redoAction.isEnabled());
      assertEquals("Undo typing", f.undoAction.getValue(Action.NAME));
    });
    closeAll(main);
  }

  /**
   * The step rules: nothing before the first setType, one step per setType, no empty step, undo
   * and redo recording nothing, a new edit clearing redo, and a step's edits undone newest first.
   */
  @Test
  public void stepRules() throws Exception {
    JCFrame main = quietWindow();
    JCInternalFrame f = newFrame(main, "s.ml");
    edt(() -> {
      // A separate document, but with frame f, since record updates the frame's menu titles.
      JCHighlighter d = new JCHighlighter(new Color[9], f);
      JCUndoManager m = d.undoManager;
      // Inserted before any setType, so it is not recorded.
      d.insertString(0, "abc", null);
      assertEquals(0, m.getUndoType());
      m.setType(1);
      d.insertString(3, "d", null);
      d.insertString(4, "e", null);
      // setType twice and one remove still give one cut step; setType(3) with no edit adds no
      // step, so the top type stays 2.
      m.setType(2);
      m.setType(2);
      d.remove(0, 2);
      m.setType(3);
      assertEquals(2, m.getUndoType());
      m.undo();
      assertEquals("abcde", d.getText(0, d.getLength()));
      assertEquals(1, m.getUndoType());
      assertEquals(2, m.getRedoType());
      // The second undo takes back d and e; the third finds the list empty and does nothing.
      m.undo();
      m.undo();
      assertEquals("abc", d.getText(0, d.getLength()));
      assertEquals(0, m.getUndoType());
      assertEquals(1, m.getRedoType());
      m.redo();
      m.redo();
      assertEquals("cde", d.getText(0, d.getLength()));
      assertEquals(0, m.getRedoType());
      m.setType(4);
      // The replace and the x insert both join the indent step, so one undo takes them back to
      // cde.
      d.replace(0, 3, "Q", null);
      d.insertString(0, "x", null);
      assertEquals(4, m.getUndoType());
      m.undo();
      assertEquals("cde", d.getText(0, d.getLength()));
      assertEquals(2, m.getUndoType());
      m.undo();
      // After the undo the type is 1, so y opens a new typing step and clears redo; undoing it
      // leaves the older typing step on top.
      d.insertString(0, "y", null);
      assertEquals(0, m.getRedoType());
      assertEquals(1, m.getUndoType());
      m.undo();
      assertEquals(1, m.getUndoType());
      assertEquals("abcde", d.getText(0, d.getLength()));
    });
    closeAll(main);
  }
}
