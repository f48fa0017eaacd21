/*
 * Builds the main window and runs the session. main passes a folder to the constructor, which
 * reads the shared settings before it builds the menus and reads the recent files after. Menu
 * actions create JCInternalFrame editors on the desktop, each tied to a Window menu item, and
 * record opened paths in the Recent files menu. The static fields hold labels and settings shared
 * with every editor, and each settings change and each open is written at once to files under the
 * user's home folder. Quitting asks each editor to close and exits only when all of them did.
 */
package belrorel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyVetoException;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDesktopPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * The main window: a desktop pane for the editing frames, with the File, Window and Settings
 * menus. It holds the labels, the settings that all frames share and the recent files.
 */
public class JCFrame extends JFrame {
  /**
   * Labels by index. JCInternalFrame reads 0, 5, 6, 8-12, 21-62, 64-73 and 76-103; the main window
   * uses the others. 21-24 follow the error codes 0-3 of removeComments.
   */
  public static String[] t = {
    "File", "New", "Open...", "Recent files", "Quit",
    "Caml Light", "OCaml", "Settings", "Encoding", "ISO-8859-1",
    "MacRoman", "Windows (CR LF)", "UTF-8", "Window", "Toplevel",
    "Start the toplevel on the first send", "Detect the encoding on open", "Untitled", "Caml Light and OCaml files (.ml, .mli, .oml)", "",
    "", "Unterminated comment", "Comment end with no comment start", "Unterminated comment and string", "Unterminated string",
    "Include...", "Close", "Save", "Save As...", "Print...",
    "Edit", "Undo", "Redo", "typing", "Cut",
    "Copy", "Paste", "Select All", "Find", "Indent",
    "Run", "Send", "Interrupt", "Options", "Panes side by side",
    "Panes one above the other", "Input wrap: on", "Input wrap: off", "Output wrap: on", "Output wrap: off",
    "Indent with spaces", "Indent with tabs", "Tab width", "Indent after in: on", "Indent after in: off",
    "Indent match cases: on", "Indent match cases: off", "Font size", "Input font size", "Output font size",
    "Font", "Input font", "Output font", "", "Save the changes to this file?",
    "The file exists. Replace it?", "Options", "Font", "Font size", "Find:",
    "Replace", "", "Replace with:", "Not found", "",
    "", "Stop", "Toplevel stopped", "Clear output", "Short output",
    "Medium output", "Long output", "could not be started", "Comment colour", "String colour",
    "Number colour", "Keyword colour", "Delimiter colour", "Operator colour", "Colours",
    "Reset colours", "Input background", "Buffer background", "Output background", "Cursor position",
    "Line", "Column", "", "", "",
    "", "", "Caml Light base folder", "OCaml base folder"
  };
  static final Color INPUT_BACKGROUND_COLOR  = new Color(255, 250, 205);
  static final Color BUFFER_BACKGROUND_COLOR = new Color(220, 245, 220);
  static final Color OUTPUT_BACKGROUND_COLOR = new Color(210, 225, 250);
  /**
   * The settings file's lines, in the order JCInternalFrame.writeConfig writes them.
   */
  static final String[] defaultConfig = {
    "false", "6", "12", "12", "12", "Monospaced", "Monospaced", "false", "true", "true", "2",
    "false", "false", "true", "true", "80",
    "" + JCHighlighter.COMMENT_COLOR.getRGB(),
    "" + JCHighlighter.STRING_COLOR.getRGB(),
    "" + JCHighlighter.NUMBER_COLOR.getRGB(),
    "" + JCHighlighter.KEYWORD_COLOR.getRGB(),
    "" + JCHighlighter.DELIMITER_COLOR.getRGB(),
    "" + JCHighlighter.OPERATOR_COLOR.getRGB(),
    "" + INPUT_BACKGROUND_COLOR.getRGB(),
    "" + BUFFER_BACKGROUND_COLOR.getRGB(),
    "" + OUTPUT_BACKGROUND_COLOR.getRGB(),
    "true"
  };
  /**
   * A copy, so changing config leaves the defaults in defaultConfig; readConfig replaces it with
   * the file's lines when there are enough of them.
   */
  static String[] config = defaultConfig.clone();
  /**
   * Charset names by encoding code minus 9: code 11, labelled Windows (CR LF), maps to
   * windows-1252.
   */
  static final String[] encodingNames = {"ISO-8859-1", "x-MacRoman", "windows-1252", "UTF-8"};
  static boolean topDelayed, autoEncoding, camlnew;
  static int toplevel, encoding;
  /**
   * Whether the running Java supports encodingNames[0], [1] and [2].
   */
  static final boolean bUnix = Charset.isSupported(encodingNames[0]);
  static final boolean bMac  = Charset.isSupported(encodingNames[1]);
  static final boolean bWin  = Charset.isSupported(encodingNames[2]);
  static final String osName = System.getProperty("os.name");
  /**
   * The current process id and an underscore, which differs between instances running at the same
   * time.
   */
  static final String UID = ProcessHandle.current().pid() + "_";
  static JMenu windowMenu;
  static final String sep = File.separator;
  String dir;
  String homeDir;
  String jcUserDir;
  JDesktopPane desktop = new JDesktopPane();
  JMenu recentMenu;
  /**
   * Counts the New commands of this window and never goes down, so untitled frames are numbered 1,
   * 2, 3 and so on even after some of them close.
   */
  int untitled;


  /**
   * Encoding codes 9-12 are also the indices of their labels in t.
   */
  static String encodingName(int encoding) {
    // Example: encodingName(12) is encodingNames[3], UTF-8; a code outside 9-12 throws
    // ArrayIndexOutOfBoundsException.
    return encodingNames[encoding - 9];
  }


  public static void main(String[] args) {
    // The first argument, if there is one, is the launchers' folder; otherwise the working folder
    // is used. Either way it is made absolute before the window keeps it.
    final String dir = new File(args.length > 0 ? args[0]:System.getProperty("user.dir")).getAbsolutePath();
    // The window is built on the Swing event dispatch thread.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        new JCFrame(dir).setVisible(true);
      }
    });
  }


  /**
   * dir is the folder that holds the toplevel launchers ocaml/linux/lintop and caml-light/lintop.
   */
  public JCFrame(String dir) {
    super("BelroRel");
    this.dir  = dir;
    homeDir   = System.getProperty("user.home");
    jcUserDir = homeDir + sep + ".belrorel";
    // The settings and recent-files lists live here; mkdirs creates the folder and any absent
    // parents before anything reads or writes in it.
    new File(jcUserDir).mkdirs();
    // Settings are read before the menus are built, because the radio and check items take their
    // initial state from toplevel, encoding, topDelayed and autoEncoding.
    readConfig();
    setContentPane(desktop);
    initMenus();
    // Must run after initMenus, since recentMenu has to exist to receive the items.
    readRecentFiles();
    setSize(1100, 800);
    // The close box goes through quit, which can stop when a frame stays open.
    setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        quit();
      }
    });
  }


  void initMenus() {
    // The platform's menu shortcut modifier (Command on macOS, Control elsewhere) for the O and Q
    // accelerators.
    int m = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
    JMenuBar mb = new JMenuBar();
    JMenu fileMenu = new JMenu(t[0]);
    fileMenu.add(new newActionClass(t[1]));
    fileMenu.add(new openActionClass(t[2], KeyStroke.getKeyStroke(KeyEvent.VK_O, m)));
    fileMenu.add(recentMenu = new JMenu(t[3]));
    fileMenu.add(new JSeparator());
    fileMenu.add(new quitActionClass(t[4], KeyStroke.getKeyStroke(KeyEvent.VK_Q, m)));
    mb.add(fileMenu);
    // Static and empty at first; addFrame adds one item per frame.
    mb.add(windowMenu = new JMenu(t[13]));

    // Codes 5-6 are the toplevels, 9-12 the encodings, 15 and 16 the two toggles, as label indices.
    JMenu settingsMenu = new JMenu(t[7]);
    ButtonGroup toplevelGroup = new ButtonGroup();
    settingsMenu.add(settingItem(5, toplevel == 5, toplevelGroup));
    settingsMenu.add(settingItem(6, toplevel == 6, toplevelGroup));
    settingsMenu.add(new JSeparator());
    settingsMenu.add(settingItem(15, topDelayed, null));
    settingsMenu.add(settingItem(16, autoEncoding, null));
    JMenu encodingMenu = new JMenu(t[8]);
    ButtonGroup encodingGroup = new ButtonGroup();
    for (int i = 9; i <= 12; i++)
      encodingMenu.add(settingItem(i, encoding == i, encodingGroup));
    settingsMenu.add(encodingMenu);
    mb.add(settingsMenu);
    setJMenuBar(mb);
  }


  JMenuItem settingItem(int code, boolean selected, ButtonGroup group) {
    // Without a group the setting is an on/off check box; with one it is a radio button, and the
    // group keeps only one item selected.
    JMenuItem item = group == null ?
      new JCheckBoxMenuItem(new settingActionClass(code)):
      new JRadioButtonMenuItem(new settingActionClass(code));
    item.setSelected(selected);
    if (group != null)
      group.add(item);
    return item;
  }


  /**
   * Reads the settings file into config when it has at least defaultConfig.length lines, then sets
   * the shared settings from lines 0-2 and 14.
   */
  void readConfig() {
    // When this file does not exist, config keeps its current lines.
    File file = new File(jcUserDir + sep + "BelroRelConfig5_2");
    try {
      if (file.exists()) {
        BufferedReader br = new BufferedReader(new FileReader(file));
        String[] lines = new String[defaultConfig.length];
        String line;
        int i = 0;
        // Stops at end of file or once the array is full, so any lines beyond defaultConfig.length
        // are ignored.
        while (i < lines.length && (line = br.readLine()) != null)
          lines[i++] = line;
        br.close();
        // A short file, say 20 of the 26 lines, is dropped whole and config keeps its current
        // lines, so no setting is read from a partial file.
        if (i == lines.length)
          config = lines;
      }
    }
    catch (IOException e) {
      System.err.println(e.getMessage());
    }
    // These parse config whichever way it was set; with the defaults, toplevel is 6 (OCaml),
    // encoding is 12 (UTF-8) and autoEncoding is true.
    topDelayed   = Boolean.parseBoolean(config[0]);
    toplevel     = Integer.parseInt(config[1]);
    encoding     = Integer.parseInt(config[2]);
    autoEncoding = Boolean.parseBoolean(config[14]);
  }


  /**
   * Writes config with the four shared settings in lines 0-2 and 14, keeping the other lines.
   */
  void writeConfig() {
    // The menu actions change only the fields, so the fields are copied into config before it is
    // written.
    config[0]  = "" + topDelayed;
    config[1]  = "" + toplevel;
    config[2]  = "" + encoding;
    config[14] = "" + autoEncoding;
    try {
      // FileWriter truncates the file, so every change rewrites the whole file from config.
      PrintWriter pw = new PrintWriter(new FileWriter(jcUserDir + sep + "BelroRelConfig5_2"));
      for (String line : config)
        pw.println(line);
      pw.close();
    }
    catch (IOException e) {
      System.err.println(e.getMessage());
    }
  }


  /**
   * Creates an editing frame, adds it to the desktop and gives it its Window menu item.
   */
  JCInternalFrame addFrame(String fileName, boolean newFile) {
    JCInternalFrame frame = new JCInternalFrame(fileName, newFile, this);
    // The item shows the file's last name only; its action, which the frame keeps through
    // windowMenuItem, is how wmActionClass finds the frame again.
    frame.windowMenuItem = windowMenu.add(new wmActionClass(new File(fileName).getName(), fileName));
    // Counted before the add, so frames cascade by 20 pixels: the first at (0, 0), the second at
    // (20, 20), and the eleventh back at (0, 0).
    int n = desktop.getAllFrames().length % 10;
    frame.setLocation(20 * n, 20 * n);
    desktop.add(frame);
    frame.setVisible(true);
    // Selecting brings the new frame forward with focus; a vetoed selection only prints its
    // message.
    try {
      frame.setSelected(true);
    }
    catch (PropertyVetoException e) {
      System.err.println(e.getMessage());
    }
    return frame;
  }


  void openFile(String fileName) {
    addFrame(fileName, false);
    // The list is saved on every open as well as at quit.
    addToRecentFilesMenuItem(fileName);
    writeRecentFiles();
  }


  /**
   * Puts fileName at the top of the Recent files menu, once.
   */
  void addToRecentFilesMenuItem(String fileName) {
    // A path already listed is removed first, so reopening moves it to the top instead of adding a
    // second item; items are matched on the full path text.
    for (Component c : recentMenu.getMenuComponents())
      if (((JMenuItem) c).getText().equals(fileName))
        recentMenu.remove(c);
    // The item's label is the full path, which recentActionClass opens.
    recentMenu.insert(new recentActionClass(fileName), 0);
  }


  void writeRecentFiles() {
    try {
      PrintWriter pw = new PrintWriter(new FileWriter(jcUserDir + sep + "RecentFiles"));
      // Written top to bottom, so the file starts with the most recent path.
      for (int i = 0; i < recentMenu.getItemCount(); i++)
        pw.println(recentMenu.getItem(i).getText());
      pw.close();
    }
    catch (IOException e) {
      System.err.println(e.getMessage());
    }
  }


  void readRecentFiles() {
    File file = new File(jcUserDir + sep + "RecentFiles");
    if (!file.exists())
      return;
    try {
      BufferedReader br = new BufferedReader(new FileReader(file));
      Vector<String> lines = new Vector<String>();
      String line;
      while ((line = br.readLine()) != null)
        lines.add(line);
      br.close();
      // Read from the last line up, since each item is inserted at the top: file lines A, B, C
      // rebuild the menu as A, B, C.
      for (int i = lines.size() - 1; i >= 0; i--)
        addToRecentFilesMenuItem(lines.get(i));
    }
    catch (IOException e) {
      System.err.println(e.getMessage());
    }
  }


  /**
   * Closes each frame through its own close action, which may ask to save. A frame left open by
   * Cancel stops the quit and gives false.
   */
  boolean closeFrames() {
    // Stops at the first frame left open, so the frames after it are not asked to close.
    for (JInternalFrame frame : desktop.getAllFrames()) {
      frame.doDefaultCloseAction();
      if (!frame.isClosed())
        return false;
    }
    return true;
  }


  void quit() {
    // The recent files are saved only when every frame has closed; otherwise the program keeps
    // running.
    if (closeFrames()) {
      writeRecentFiles();
      System.exit(0);
    }
  }


  class newActionClass extends AbstractAction {
    public newActionClass(String menuItem) {
      super(menuItem);
    }

    public void actionPerformed(ActionEvent e) {
      // The frame's name is the label followed by the next count, such as "Untitled 1"; it does
      // not go into Recent files.
      addFrame(t[17] + " " + (++untitled), true);
    }
  }


  class openActionClass extends AbstractAction {
    public openActionClass(String menuItem, KeyStroke shortcut) {
      super(menuItem);
      putValue(ACCELERATOR_KEY, shortcut);
    }

    public void actionPerformed(ActionEvent e) {
      // The chooser and filter are static in JCInternalFrame, so the selection mode, filter and
      // title are set again on every use.
      JFileChooser fileChooser = JCInternalFrame.fileChooser;
      fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      fileChooser.setFileFilter(JCInternalFrame.fileFilter);
      fileChooser.setDialogTitle(t[2]);
      if (fileChooser.showOpenDialog(JCFrame.this) == JFileChooser.APPROVE_OPTION)
        openFile(fileChooser.getSelectedFile().getAbsolutePath());
    }
  }


  class recentActionClass extends AbstractAction {
    public recentActionClass(String fileName) {
      super(fileName);
    }

    public void actionPerformed(ActionEvent e) {
      // NAME holds the full path the item shows; opening it also moves it to the top of the list.
      openFile((String) getValue(NAME));
    }
  }


  class quitActionClass extends AbstractAction {
    public quitActionClass(String menuItem, KeyStroke shortcut) {
      super(menuItem);
      putValue(ACCELERATOR_KEY, shortcut);
    }

    public void actionPerformed(ActionEvent e) {
      quit();
    }
  }


  /**
   * Brings to the front the frame whose Window menu item holds this action. longName is the
   * frame's path; Save As keeps it up to date.
   */
  class wmActionClass extends AbstractAction {
    String longName;

    public wmActionClass(String menuItem, String longName) {
      super(menuItem);
      this.longName = longName;
    }

    public void actionPerformed(ActionEvent e) {
      // Frames are matched by the identity of their menu item's action, not by name, so two frames
      // with the same file name stay distinct.
      for (JInternalFrame frame : desktop.getAllFrames())
        if (((JCInternalFrame) frame).windowMenuItem.getAction() == this)
          try {
            // A minimized frame is restored before it is raised and selected.
            frame.setIcon(false);
            frame.toFront();
            frame.setSelected(true);
          }
          catch (PropertyVetoException ex) {
            System.err.println(ex.getMessage());
          }
    }
  }


  /**
   * code is the label index of the setting: 5 or 6 the toplevel, 15 topDelayed, 16 autoEncoding,
   * 9-12 the default encoding. The change is written to the settings file at once.
   */
  class settingActionClass extends AbstractAction {
    int code;

    public settingActionClass(int code) {
      super(t[code]);
      this.code = code;
    }

    public void actionPerformed(ActionEvent e) {
      // For a check box this is its new state; radio items need only their code.
      boolean selected = ((JMenuItem) e.getSource()).isSelected();
      // Example: choosing MacRoman runs with code 10, so encoding becomes 10 and encodingName(10)
      // gives x-MacRoman; every code from 9 to 12 reaches the last branch.
      if (code == 5 || code == 6)
        toplevel = code;
      else if (code == 15)
        topDelayed = selected;
      else if (code == 16)
        autoEncoding = selected;
      else
        encoding = code;
      writeConfig();
    }
  }
}
