/*
 * Test helpers that build a main window under a fresh temporary user.home, run steps on the Swing
 * thread, find and click menu items by their labels, and answer modal dialogs. home must run
 * before mainWindow, because it resets the static JCFrame.config that the window reads. answer
 * runs its step on a thread of its own because a modal dialog blocks its caller until it closes;
 * the test thread polls with waitFor for each dialog and answers it on the Swing thread. Every
 * poll gives up after 15 seconds.
 */
package belrorel;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Builds the main window as main does, with a user folder of its own, and drives its menus and
 * the modal dialogs they open.
 */
class TestSupport {
  interface Step {
    void run() throws Exception;
  }

  /** Runs step on the Swing thread and waits for it. */
  static void edt(Step step) throws Exception {
    // The one-element array carries a checked exception out of the lambda so it can be rethrown on
    // the caller's thread. Errors such as failed assertions are not caught here; invokeAndWait
    // rethrows them wrapped in InvocationTargetException.
    Exception[] error = new Exception[1];
    SwingUtilities.invokeAndWait(() -> {
      try {
        step.run();
      }
      catch (Exception e) {
        error[0] = e;
      }
    });
    if (error[0] != null)
      throw error[0];
  }

  /** A new user folder: user.home is set to a temporary folder; returns its program folder. */
  static File home() throws Exception {
    File home = Files.createTempDirectory("home").toFile();
    // The returned .belrorel folder is only named here, not created; callers that need it call
    // mkdirs.
    System.setProperty("user.home", home.getPath());
    // A clone of defaultConfig stops one test's settings from carrying into the next.
    JCFrame.config = JCFrame.defaultConfig.clone();
    return new File(home, ".belrorel");
  }

  static JCFrame mainWindow() throws Exception {
    JCFrame[] frame = new JCFrame[1];
    edt(() -> {
      frame[0] = new JCFrame(new File("stubs").getAbsolutePath());
      frame[0].setVisible(true);
    });
    return frame[0];
  }

  /** A main window in a new user folder, whose new frames start no toplevel. */
  static JCFrame quietWindow() throws Exception {
    home();
    JCFrame frame = mainWindow();
    // This is set after the window is built, so only frames added later are affected.
    JCFrame.topDelayed = true;
    return frame;
  }

  static JCInternalFrame newFrame(JCFrame main, String name) throws Exception {
    JCInternalFrame[] frame = new JCInternalFrame[1];
    edt(() -> frame[0] = main.addFrame(name, true));
    return frame[0];
  }

  /** Clicks the menu item labelled label, searched in the menus of c. */
  static void click(Container c, String label) throws Exception {
    JMenuItem item = item(c, label);
    if (item == null)
      fail("no menu item " + label);
    // fail throws, so item is never null here. doClick runs the item's actions on the Swing
    // thread, so a modal dialog they open blocks this call until it closes.
    edt(() -> item.doClick(0));
  }

  static JMenuItem item(Container c, String label) {
    // A JMenu keeps its items in a popup rather than as its own children, so menus are searched
    // through getMenuComponents. The search is depth-first, the first match wins, and null means
    // no match.
    Component[] components = c instanceof javax.swing.JMenu ? ((javax.swing.JMenu) c).getMenuComponents():c.getComponents();
    for (Component child : components) {
      if (child instanceof JMenuItem && label.equals(((JMenuItem) child).getText()))
        return (JMenuItem) child;
      if (child instanceof Container) {
        JMenuItem item = item((Container) child, label);
        if (item != null)
          return item;
      }
    }
    return null;
  }

  static void waitFor(BooleanSupplier condition) throws Exception {
    // The condition is polled on the caller's thread every 50 ms for up to 15 seconds.
    long end = System.currentTimeMillis() + 15000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end)
        fail("timed out");
      Thread.sleep(50);
    }
  }

  /**
   * Runs step in a thread of its own while each answer, on the Swing thread, handles in turn the
   * modal dialogs it opens.
   */
  @SafeVarargs
  static void answer(Step step, Consumer<JDialog>... answers) throws Exception {
    Thread thread = new Thread(() -> {
      try {
        step.run();
      }
      catch (Exception e) {
        // A failing step is only printed, so it shows up through its dialogs or through later
        // assertions.
        System.err.println(e.getMessage());
      }
    });
    thread.start();
    for (Consumer<JDialog> answer : answers) {
      JDialog[] dialog = new JDialog[1];
      waitFor(() -> (dialog[0] = showingDialog()) != null);
      edt(() -> answer.accept(dialog[0]));
      // Waiting until the dialog is hidden stops the next answer from handling the same dialog
      // again.
      waitFor(() -> !dialog[0].isShowing());
    }
    // The join is bounded and does not fail if the step is still running.
    thread.join(15000);
  }

  static JDialog showingDialog() {
    for (Window w : Window.getWindows())
      if (w instanceof JDialog && w.isShowing() && ((Dialog) w).isModal())
        return (JDialog) w;
    return null;
  }

  /** Answers a JOptionPane dialog with value, an option or a choice. */
  static void option(JDialog dialog, Object value) {
    // Component 0 is taken to be the JOptionPane that JOptionPane.createDialog puts there. An
    // Integer such as OK_OPTION is used as the chosen option; any other value becomes the input
    // and is then confirmed with OK_OPTION.
    JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
    if (!(value instanceof Integer))
      pane.setInputValue(value);
    pane.setValue(value instanceof Integer ? value:JOptionPane.OK_OPTION);
  }

  /** Closes every frame without asking to save, which stops their toplevels, and the window. */
  static void closeAll(JCFrame main) throws Exception {
    edt(() -> {
      // Clearing modified first keeps closeFrames from opening a save prompt, which would block
      // the Swing thread.
      for (JInternalFrame f : main.desktop.getAllFrames())
        ((JCInternalFrame) f).modified = false;
      main.closeFrames();
      main.dispose();
    });
  }
}
