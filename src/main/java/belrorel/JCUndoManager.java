/*
 * Records each text change and replays whole steps between two stacks. The frame calls setType
 * before an action, the document calls record after every change, and undo or redo pop a step from
 * one list, push it on the other and reapply its edits with applying set so the replay is not
 * recorded again. The open flag decides whether the next edit joins the last step or starts a new
 * one.
 */
package belrorel;

import java.util.ArrayList;

import javax.swing.text.BadLocationException;

/**
 * The undo and redo steps of a JCHighlighter. It keeps the text of each insert and remove, not
 * Swing's edit events, so the attribute changes of the colouring and of the phrase background
 * never take part in undo. Step types: 1 typing, 2 cut, 3 paste, 4 indent; 0 means no step.
 */
public class JCUndoManager {
  /**
   * One insert or remove of text at offset.
   */
  static class Edit {
    boolean insert;
    int offset;
    String text;

    Edit(boolean insert, int offset, String text) {
      this.insert = insert;
      this.offset = offset;
      this.text = text;
    }
  }

  static class Step {
    int type;
    ArrayList<Edit> edits = new ArrayList<Edit>();

    Step(int type) {
      this.type = type;
    }
  }

  JCHighlighter document;
  ArrayList<Step> undoList = new ArrayList<Step>();
  ArrayList<Step> redoList = new ArrayList<Step>();
  /**
   * The type of the next step; 0 until the first setType, and nothing is recorded meanwhile.
   */
  int type;
  /**
   * The last undo step still takes edits: set by its first edit, cleared by setType, undo and redo.
   */
  boolean open;
  /**
   * Set while undo or redo edit the document, so their own edits are not recorded.
   */
  boolean applying;

  public JCUndoManager(JCHighlighter document) {
    this.document = document;
  }

  /**
   * The edits from now on make one step of this type. The step is made at its first edit, so a
   * setType with no edit after it (cut sets the type twice) leaves no empty step.
   */
  public void setType(int type) {
    this.type = type;
    open = false;
  }

  /**
   * Called by the document after each insert or remove. A new edit empties the redo list.
   */
  void record(boolean insert, int offset, String text) {
    if (type == 0 || applying)
      return;
    if (!open) {
      undoList.add(new Step(type));
      open = true;
    }
    // Edits are kept in the order made; move walks them in reverse to undo.
    undoList.get(undoList.size() - 1).edits.add(new Edit(insert, offset, text));
    // Any recorded change drops the redo history, whose offsets refer to the text before this
    // edit.
    redoList.clear();
    document.frame.updateUndoMenuTitle();
    document.frame.updateRedoMenuTitle();
  }

  public void undo() throws BadLocationException {
    move(undoList, redoList, true);
  }

  public void redo() throws BadLocationException {
    move(redoList, undoList, false);
  }

  /**
   * Applies the last step of from, backwards (newest edit first, inverted) or forwards, and moves
   * it to to. Edits typed afterwards make a new typing step until the next setType.
   */
  void move(ArrayList<Step> from, ArrayList<Step> to, boolean backwards) throws BadLocationException {
    open = false;
    // A type of 0 stays 0, so a manager that was never given a type still records nothing after an
    // undo.
    if (type != 0)
      type = 1;
    if (from.isEmpty())
      return;
    Step step = from.remove(from.size() - 1);
    // The step is moved before it is applied; if an insert or remove throws, it stays moved and
    // finally still clears applying.
    to.add(step);
    applying = true;
    try {
      for (int k = 0, n = step.edits.size(); k < n; k++) {
        Edit e = step.edits.get(backwards ? n - 1 - k : k);
        // Undoing an insert removes its text and undoing a removal reinserts it, while redo
        // repeats each edit as made. For a step that removed "ab" at 0 and then inserted "Q" at 0,
        // undo removes one character at 0, then inserts "ab" at 0.
        if (e.insert != backwards)
          document.insertString(e.offset, e.text, null);
        else
          document.remove(e.offset, e.text.length());
      }
    }
    finally {
      applying = false;
    }
  }

  public int getUndoType() {
    return undoList.isEmpty() ? 0 : undoList.get(undoList.size() - 1).type;
  }

  public int getRedoType() {
    return redoList.isEmpty() ? 0 : redoList.get(redoList.size() - 1).type;
  }
}
