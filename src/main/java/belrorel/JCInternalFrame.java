/*
 * Runs one editor window that pairs a highlighted source pane with a read-only output pane fed by
 * an external toplevel process. Source text is cut at ";;" outside strings and comments into
 * commandArray. A 20 ms Swing timer sends the next command only when canSend is set and the output
 * ends in '#', and a reader thread appends the process output and sets canSend again. For each
 * sent command, commandStartArray, expanded and output highlight i + 1 record where its echo sits,
 * so the short, medium and long views and clicks can hide or show it; highlight 0 marks
 * selections.
 */
package belrorel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.TabSet;
import javax.swing.text.TabStop;

/**
 * Implements DocumentListener only to set modified when text is inserted into or removed from its
 * own document.
 */
public class JCInternalFrame extends JInternalFrame implements DocumentListener {
  /**
   * True when commandRange found the selection in the text after the last ";;". It picks the
   * buffer background, and it makes the send action write that text straight to the process
   * instead of queuing it.
   */
  public boolean inBuffer;
  public JMenuItem windowMenuItem;
  /**
   * Each action refreshes both menu titles after running, so the undo and redo labels stay in
   * step.
   */
  public UndoActionClass undoAction;
  public RedoActionClass redoAction;
  /**
   * Offsets in textArea1 of the range last computed by commandRange, with the end exclusive.
   * Background painting, indentation and sending all act on this range.
   */
  int commandStart, commandEnd;
  /**
   * Index in commandArray of the next command to send. It advances once per attempt in
   * sendOneCommand, and interrupt truncates the three command vectors to it.
   */
  int currentCommand;
  /**
   * 79, 80 or 81 for the short, medium or long output view. sendOneCommand uses it to decide how
   * much of a command to echo, and the three output actions convert existing echoes between views.
   */
  int outputMode;
  /**
   * 1 after the caret moves in the input pane, 2 after a click in the output pane. Copy, select
   * all and the find dialog act on the pane it names.
   */
  int selectedPane;
  int inputFontSize, outputFontSize;
  /**
   * Holds one of '\t', '\n', '\13' or '\f', the values set by the four encoding actions and passed
   * to JCFrame.encodingName. preferredEncoding is the fallback handed to guessEncoding.
   */
  int encoding, preferredEncoding;
  /**
   * Tab width in characters. The tab width dialog indexes its choice list with spaceNumber - 1, so
   * the value must stay between 1 and 8.
   */
  int spaceNumber;
  /**
   * 6 for files with the oml extension, otherwise the value of JCFrame.toplevel at launch. 5
   * selects the caml branch in launch, and 6 switches brListener to its one-character-at-a-time
   * reader.
   */
  int toplevel;
  String fileName;
  String dir;
  String homeDir;
  String jcUserDir;
  /**
   * A fresh random id made on each launch and passed to the process. It names the handshake files
   * and the wrapper's control file, and it is the pattern interrupt uses to find the process.
   */
  String uid;
  String inputFontName, outputFontName;
  /**
   * newFile makes a save ask for a path first. modified is set by insertUpdate and removeUpdate
   * and is cleared by a successful save.
   */
  boolean newFile;
  boolean modified;
  boolean inputLineWrap;
  boolean outputLineWrap;
  boolean indentAfterIn;
  boolean indentFilter;
  boolean useSpaces;
  boolean isVertical;
  /**
   * volatile because the timer on the Swing thread writes multiline and reads canSend, while the
   * reader thread sets canSend, reads multiline and clears running at the end of the stream.
   */
  volatile boolean canSend, multiline, running;
  /**
   * Index 0 holds the plain text color; 1 to 6 hold the comment, string, number, keyword,
   * delimiter and operator colors; 7 and 8 hold the input and buffer backgrounds. The array is
   * handed to JCHighlighter when that is built.
   */
  Color[] colorTable = new Color[9];
  /**
   * Field initializers run in textual order. So colorTable exists before jcHighlighter receives
   * it, and jcHighlighter exists before it becomes textArea1's styled document.
   */
  JCHighlighter jcHighlighter = new JCHighlighter(colorTable, this);
  JCTextPane textArea1 = new JCTextPane(jcHighlighter);
  JTextArea textArea2;
  JSplitPane splitPane;
  boolean cursorPaneVisible;
  JCFrame frame;
  JLabel cursorLabel;
  Highlighter outputHighlighter;
  DefaultHighlighter.DefaultHighlightPainter outputHighlightPainter;
  Color inputBackgroundColor;
  Color bufferBackgroundColor;
  Color outputBackgroundColor;
  /**
   * Paints the whole document white, then paints the commandRange result with the buffer or input
   * background. It recomputes the range itself, so it can run at any time after a caret move.
   */
  Runnable updateInputBackground = new Runnable() {
    public void run() {
      commandRange();
      SimpleAttributeSet sas = new SimpleAttributeSet();
      StyleConstants.setBackground(sas, Color.white);
      textArea1.getStyledDocument().setCharacterAttributes(0, textArea1.getDocument().getLength(), sas, false);
      StyleConstants.setBackground(sas, inBuffer ? bufferBackgroundColor:inputBackgroundColor);
      textArea1.getStyledDocument().setCharacterAttributes(commandStart, commandEnd - commandStart, sas, false);
    }
  };

  /**
   * Enabled and disabled by launch, stopProcess and the clear action to match whether a process is
   * running.
   */
  JMenuItem clearOutputMenuItem, interruptMenuItem, stopMenuItem;
  JCheckBoxMenuItem shortOutputMenuItem, mediumOutputMenuItem, longOutputMenuItem, cursorPositionMenuItem;
  JCheckBoxMenuItem unixEncodingMenuItem, macEncodingMenuItem, winEncodingMenuItem, utf8EncodingMenuItem;
  /**
   * Timer callback: sends at most one queued command per tick, then recolors the input.
   */
  Action sendOneCommandAction;
  findDialog findDlg;
  BufferedReader br;
  BufferedWriter bw;
  InputStream is;
  OutputStream os;
  Process camlProcess;
  /**
   * commandArray holds every queued command with a trailing newline, sent or not.
   * commandStartArray and expanded get one entry per sent command: the offset of its echo in
   * textArea2, and whether the full text is shown.
   */
  Vector<String> commandArray;
  Vector<Integer> commandStartArray;
  Vector<Boolean> expanded;
  Timer timer;
  /**
   * Indexed by the codes 0 to 3 that removeComments returns when a scan fails.
   */
  static final String[] errorMessages = {
    JCFrame.t[21],
    JCFrame.t[22],
    JCFrame.t[23],
    JCFrame.t[24]
  };
  static final String sep = File.separator;
  /**
   * Shared Boolean values stored in the expanded vector.
   */
  static final Boolean TRUE  = new Boolean(true);
  static final Boolean FALSE = new Boolean(false);
  static final JCFileFilter fileFilter = new JCFileFilter();
  /**
   * Shared by every window. There is one file chooser, whose selection mode each caller sets
   * before showing it, and one modal color dialog, whose OK and Cancel listeners write the static
   * colorChangeOK.
   */
  static final JFileChooser fileChooser = new JFileChooser();
  static final JColorChooser colorChooser = new JColorChooser();
  static okListenerClass okListener = new okListenerClass();
  static cancelListenerClass cancelListener = new cancelListenerClass();
  /**
   * Written by the OK or Cancel listener while the modal colorDialog is open, then read by the
   * color action once setVisible returns.
   */
  static boolean colorChangeOK;
  static final JDialog colorDialog = JColorChooser.createDialog(new JPanel(), "", true, colorChooser, okListener, cancelListener);


  /**
   * Clamps a negative y to 0 so the title bar cannot be placed above the top of the desktop. x and
   * the size pass through unchanged.
   */
  public void setBounds(int x, int y, int width, int height) {
    super.setBounds(x, y >= 0 ? y:0, width, height);
  }

  /**
   * Input pane: records the kind of each edit in the undo manager before the edit happens, and
   * lets line wrapping follow inputLineWrap.
   */
  class JCTextPane extends JTextPane {
    public JCTextPane(StyledDocument document) {
      super(document);
      addMouseListener(new mouselistener());
    }

    /**
     * Returning inputLineWrap makes the pane match the viewport width and wrap when true. When
     * false, the pane keeps its own width and scrolls sideways.
     */
    public boolean getScrollableTracksViewportWidth() {
      return inputLineWrap;
    }

    /**
     * Undo types set here and by other actions: 1 on a mouse press, 2 on cut, 3 on paste, 4 on
     * indentation. updateUndoMenuTitle turns them into menu labels.
     */
    public void cut() {
      jcHighlighter.undoManager.setType(2);
      super.cut();
    }

    public void paste() {
      jcHighlighter.undoManager.setType(3);
      super.paste();
    }

    /**
     * Builds 100 tab stops spaced by the width of 'w' times charactersPerTab. With 'w' 8 pixels
     * wide and 4 characters, stops fall at 32, 64 and so on up to 3200. The stops are set as
     * paragraph attributes on the current text only, so callers reapply them after loading or
     * replacing text.
     */
    public void setTabs(int charactersPerTab) {
      int tabWidth = getFontMetrics(getFont()).charWidth('w') * charactersPerTab;
      TabStop[] tabs = new TabStop[100];
      for (int j = 0, tab = 0; j < tabs.length; j++) {
        tab += tabWidth;
        tabs[j] = new TabStop(tab);
      }

      TabSet tabSet = new TabSet(tabs);
      SimpleAttributeSet attributes = new SimpleAttributeSet();
      StyleConstants.setTabSet(attributes, tabSet);
      int length = getDocument().getLength();
      getStyledDocument().setParagraphAttributes(0, length, attributes, false);
    }

    class mouselistener implements MouseListener {
      public void mouseClicked(MouseEvent e) {
      }

      public void mouseEntered(MouseEvent e) {
      }

      public void mouseExited(MouseEvent e) {
      }

      public void mousePressed(MouseEvent e) {
        // Sets undo type 1 on each press, the same type the constructor sets before any edit.
        jcHighlighter.undoManager.setType(1);
      }

      public void mouseReleased(MouseEvent e) {
      }
    }
  }


  /**
   * Order matters here. readConfig fills the fonts, wrap and layout flags that initPanes and
   * initMenus read, and initMenus must run before launch, which enables and disables its items.
   * Launch comes before loading so addCommands can queue the file's commands. The document
   * listener is attached last so that loading text does not mark the window modified.
   */
  public JCInternalFrame(String fileName, boolean newFile, JCFrame frame) {
    super(fileName, true, true, true, true);
    setDefaultCloseOperation(JInternalFrame.DISPOSE_ON_CLOSE);
    this.fileName  = new String(fileName);
    this.frame     = frame;
    dir            = frame.dir;
    homeDir        = frame.homeDir;
    jcUserDir      = frame.jcUserDir;
    this.newFile   = newFile;
    modified       = false;
    cursorPaneVisible = true;
    findDlg        = null;
    camlProcess    = null;
    timer          = null;
    currentCommand = 0;
    setTitle(fileName);
    readConfig();
    initPanes();
    initMenus();
    // Output highlight 0 is a zero-length red marker added before any command exists. Later code
    // reads index 0 as the selection marker and index i + 1 as command i.
    outputHighlightPainter = new DefaultHighlighter.DefaultHighlightPainter(outputBackgroundColor);
    outputHighlighter = textArea2.getHighlighter();

    try {
      outputHighlighter.addHighlight(0, 0, new DefaultHighlighter.DefaultHighlightPainter(Color.red));
    }
    catch (BadLocationException ble) {
    }

    commandArray      = new Vector<String>();
    commandStartArray = new Vector<Integer>();
    expanded          = new Vector<Boolean>();
    running = false;
    canSend = false;
    // No process is started for mli files or when JCFrame.topDelayed is set; the send action
    // starts one later.
    if (!JCFrame.topDelayed && !getExtension(fileName).equals("mli"))
      launch();
    if (!this.newFile) {
      // readFromFile may change encoding and the encoding check marks when auto-detection is on.
      // The file's commands are queued only if the process came up.
      textArea1.setText(readFromFile(this.fileName));
      if (running)
        addCommands(textArea1.getText());
    }
    else
      textArea1.setText("");
    // Tabs are applied after the text is in place because setTabs only styles paragraphs that
    // already exist.
    textArea1.setTabs(spaceNumber);
    textArea2.setTabSize(spaceNumber);
    if (running)
      textArea1.setCaretPosition(textArea1.getDocument().getLength());
    selectedPane = 1;
    fileChooser.setFileFilter(fileFilter);
    sendOneCommandAction = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        if (running)
          sendOneCommand();
        jcHighlighter.colorize();
      }
    };
    // The timer tries one send every 20 ms. sendOneCommand returns early unless the output shows a
    // prompt, so queued commands go out one per prompt.
    timer = new Timer(20, sendOneCommandAction);
    timer.start();
    jcHighlighter.addDocumentListener(this);
    jcHighlighter.undoManager.setType(1);
  }


  void readConfig() {
    try {
      if (new File(jcUserDir + sep + "BelroRelConfig5_2").exists()) {
        BufferedReader br = new BufferedReader(new FileReader(jcUserDir + sep + "BelroRelConfig5_2"));
        String line;
        int i = 0;
        while ((line = br.readLine()) != null && i < JCFrame.defaultConfig.length)
          JCFrame.config[i++] = line;
        br.close();
        if (i == JCFrame.defaultConfig.length) {
          encoding          = preferredEncoding = JCFrame.encoding;
          inputFontSize     = Integer.parseInt(JCFrame.config[3]);
          outputFontSize    = Integer.parseInt(JCFrame.config[4]);
          inputFontName     = JCFrame.config[5];
          outputFontName    = JCFrame.config[6];
          indentAfterIn     = Boolean.parseBoolean(JCFrame.config[7]);
          indentFilter	  = Boolean.parseBoolean(JCFrame.config[8]);
          useSpaces         = Boolean.parseBoolean(JCFrame.config[9]);
          spaceNumber       = Integer.parseInt(JCFrame.config[10]);
          isVertical	  = Boolean.parseBoolean(JCFrame.config[11]);
          inputLineWrap     = Boolean.parseBoolean(JCFrame.config[12]);
          outputLineWrap    = Boolean.parseBoolean(JCFrame.config[13]);
          outputMode  	  = Integer.parseInt(JCFrame.config[15]);
          colorTable[0]       = JCHighlighter.OTHER_COLOR;
          // Colors are stored as signed getRGB values, for example -1 for opaque white. parseInt
          // reads them back and Color(int) uses the low 24 bits as RGB.
          colorTable[1]       = new Color(Integer.parseInt(JCFrame.config[16]));
          colorTable[2]       = new Color(Integer.parseInt(JCFrame.config[17]));
          colorTable[3]       = new Color(Integer.parseInt(JCFrame.config[18]));
          colorTable[4]       = new Color(Integer.parseInt(JCFrame.config[19]));
          colorTable[5]       = new Color(Integer.parseInt(JCFrame.config[20]));
          colorTable[6]       = new Color(Integer.parseInt(JCFrame.config[21]));
          colorTable[7]       = inputBackgroundColor  = new Color(Integer.parseInt(JCFrame.config[22]));
          colorTable[8]       = bufferBackgroundColor = new Color(Integer.parseInt(JCFrame.config[23]));
          outputBackgroundColor = new Color(Integer.parseInt(JCFrame.config[24]));
          cursorPaneVisible	 = Boolean.parseBoolean(JCFrame.config[25]);
        }
        else
          jcInternalDefaults();
      }
      else
        jcInternalDefaults();
    }
    catch (FileNotFoundException e) {
      System.err.println(e.getMessage());
    }
    catch (IOException e) {
      System.err.println(e.getMessage());
    }
  }


  /**
   * Sets the same fields as readConfig, taking them from JCFrame.defaultConfig, and takes the
   * colors from resetColors.
   */
  void jcInternalDefaults() {
    encoding          = preferredEncoding = JCFrame.encoding;
    inputFontSize     = Integer.parseInt(JCFrame.defaultConfig[3]);
    outputFontSize    = Integer.parseInt(JCFrame.defaultConfig[4]);
    inputFontName     = JCFrame.defaultConfig[5];
    outputFontName    = JCFrame.defaultConfig[6];
    indentAfterIn     = Boolean.parseBoolean(JCFrame.defaultConfig[7]);
    indentFilter    = Boolean.parseBoolean(JCFrame.defaultConfig[8]);
    useSpaces         = Boolean.parseBoolean(JCFrame.defaultConfig[9]);
    spaceNumber       = Integer.parseInt(JCFrame.defaultConfig[10]);
    isVertical      = Boolean.parseBoolean(JCFrame.defaultConfig[11]);
    inputLineWrap     = Boolean.parseBoolean(JCFrame.defaultConfig[12]);
    outputLineWrap    = Boolean.parseBoolean(JCFrame.defaultConfig[13]);
    outputMode      = Integer.parseInt(JCFrame.defaultConfig[15]);
    resetColors();
  }


  /**
   * Restores the highlighter's and the frame's built-in colors. Callers must still tell
   * jcHighlighter and repaint the backgrounds themselves.
   */
  void resetColors() {
    colorTable[0]       = JCHighlighter.OTHER_COLOR;
    colorTable[1]       = JCHighlighter.COMMENT_COLOR;
    colorTable[2]       = JCHighlighter.STRING_COLOR;
    colorTable[3]       = JCHighlighter.NUMBER_COLOR;
    colorTable[4]       = JCHighlighter.KEYWORD_COLOR;
    colorTable[5]       = JCHighlighter.DELIMITER_COLOR;
    colorTable[6]       = JCHighlighter.OPERATOR_COLOR;
    colorTable[7]       = inputBackgroundColor   = JCFrame.INPUT_BACKGROUND_COLOR;
    colorTable[8]       = bufferBackgroundColor  = JCFrame.BUFFER_BACKGROUND_COLOR;
    outputBackgroundColor = JCFrame.OUTPUT_BACKGROUND_COLOR;
  }


  /**
   * Writes 26 lines, one setting each, in the order readConfig parses. The global settings sit at
   * 0 to 2 and 14; this window's settings run from input font size at 3 to label visibility at 25.
   * JCFrame.readConfig then rereads the file just written.
   */
  void writeConfig() {
    try {
      PrintWriter pw = new PrintWriter(new FileWriter(jcUserDir + sep + "BelroRelConfig5_2"));
      pw.println(JCFrame.topDelayed);
      pw.println(JCFrame.toplevel);
      pw.println(JCFrame.encoding);
      pw.println(inputFontSize);
      pw.println(outputFontSize);
      pw.println(inputFontName);
      pw.println(outputFontName);
      pw.println(indentAfterIn);
      pw.println(indentFilter);
      pw.println(useSpaces);
      pw.println(spaceNumber);
      pw.println(isVertical);
      pw.println(inputLineWrap);
      pw.println(outputLineWrap);
      pw.println(JCFrame.autoEncoding);
      pw.println(outputMode);
      // Only colors 1 to 6 are written; entry 0 is reset to JCHighlighter.OTHER_COLOR by both
      // readConfig and resetColors.
      for (int i = 1; i <= 6; i++)
        pw.println(colorTable[i].getRGB());
      pw.println(inputBackgroundColor.getRGB());
      pw.println(bufferBackgroundColor.getRGB());
      pw.println(outputBackgroundColor.getRGB());
      pw.println(cursorPaneVisible);
      pw.close();
    }
    catch (IOException e) {
      System.err.println(e.getMessage());
    }
    frame.readConfig();
  }


  /**
   * Returns the lowercase text after the last dot, or "" when there is no dot or the dot is first
   * or last. "A.ML" gives "ml"; ".ml" and "a." give "".
   */
  static String getExtension(String s) {
    String ext;
    int i = s.lastIndexOf('.');
    if (i > 0 && i < s.length() - 1)
      ext = s.substring(i + 1).toLowerCase();
    else
      ext = "";
    return ext;
  }


  /**
   * isVertical true gives HORIZONTAL_SPLIT, which puts the panes side by side; false stacks them.
   * textArea2 is created inside the setRightComponent call, before the code below uses it.
   */
  void initPanes() {
    JPanel cp = (JPanel) this.getContentPane();
    cp.setLayout(new BorderLayout());
    splitPane = new JSplitPane(isVertical ?
      JSplitPane.HORIZONTAL_SPLIT:
      JSplitPane.VERTICAL_SPLIT);
    splitPane.setResizeWeight(.5);
    splitPane.setOneTouchExpandable(true);
    cp.add(splitPane, BorderLayout.CENTER);
    splitPane.setContinuousLayout(true);
    splitPane.setLeftComponent(createPanel(textArea1, true));
    splitPane.setRightComponent(createPanel(textArea2 = new JTextArea(), false));
    cursorLabel = new JLabel("", JLabel.CENTER);
    // The position label goes at the bottom only when it is enabled; cursorPositionActionClass
    // adds or removes it later.
    if (cursorPaneVisible)
      cp.add(cursorLabel, BorderLayout.PAGE_END);
    pack();
    textArea1.setFont(new Font(inputFontName, Font.PLAIN, inputFontSize));
    textArea1.addCaretListener(new caretlistener());
    textArea1.setOpaque(true);
    textArea1.setSize(textArea1.getPreferredSize());
    textArea2.setEditable(false);
    textArea2.setFont(new Font(outputFontName, Font.PLAIN, outputFontSize));
    textArea2.setLineWrap(outputLineWrap);
    textArea2.addMouseListener(new mouselistener());
  }


  /**
   * Side by side, each panel prefers 460 by 580; stacked, each prefers 920 by 290. The input
   * component gets a 10000-pixel preferred width. A minimum size of zero lets the divider shrink
   * either pane away entirely.
   */
  JPanel createPanel(JTextComponent component, boolean input) {
    JPanel panel = new JPanel();
    panel.setLayout(new BorderLayout());
    if (isVertical) {
      panel.setPreferredSize(new Dimension(460, 580));
      if (input)
        component.setPreferredSize(new Dimension(10000, 580));
    }
    else {
      panel.setPreferredSize(new Dimension(920, 290));
      if (input)
        component.setPreferredSize(new Dimension(10000, 290));
    }
    panel.setMinimumSize(new Dimension(0, 0));
    panel.add(new JScrollPane(component), BorderLayout.CENTER);
    return panel;
  }


  /**
   * Each toggle item starts with the label for the current setting, and its action swaps the label
   * when flipped. Shortcuts use the platform's menu modifier key.
   */
  void initMenus() {
    int m = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
    JMenuBar mb = new JMenuBar();
    JMenu fileMenu = new JMenu(JCFrame.t[0]);
    fileMenu.add(new includeActionClass(JCFrame.t[25], KeyStroke.getKeyStroke(KeyEvent.VK_I, m)));
    fileMenu.add(new closeActionClass(JCFrame.t[26], KeyStroke.getKeyStroke(KeyEvent.VK_E, m)));
    fileMenu.add(new saveActionClass(JCFrame.t[27], KeyStroke.getKeyStroke(KeyEvent.VK_S, m)));
    fileMenu.add(new saveAsActionClass(JCFrame.t[28], KeyStroke.getKeyStroke(KeyEvent.VK_T, m)));
    fileMenu.add(new printActionClass(JCFrame.t[29], KeyStroke.getKeyStroke(KeyEvent.VK_P, m)));
    mb.add(fileMenu);

    JMenu editMenu = new JMenu(JCFrame.t[30]);
    editMenu.add(undoAction = new UndoActionClass(JCFrame.t[31], KeyStroke.getKeyStroke(KeyEvent.VK_U, m)));
    editMenu.add(redoAction = new RedoActionClass(JCFrame.t[32], KeyStroke.getKeyStroke(KeyEvent.VK_W, m)));
    editMenu.add(new cutActionClass(JCFrame.t[34], KeyStroke.getKeyStroke(KeyEvent.VK_X, m)));
    editMenu.add(new copyActionClass(JCFrame.t[35], KeyStroke.getKeyStroke(KeyEvent.VK_C, m)));
    editMenu.add(new pasteActionClass(JCFrame.t[36], KeyStroke.getKeyStroke(KeyEvent.VK_V, m)));
    editMenu.add(new selectAllActionClass(JCFrame.t[37], KeyStroke.getKeyStroke(KeyEvent.VK_A, m)));
    editMenu.add(new findActionClass(JCFrame.t[38], KeyStroke.getKeyStroke(KeyEvent.VK_F, m)));
    editMenu.add(new indentActionClass(JCFrame.t[39], KeyStroke.getKeyStroke(KeyEvent.VK_N, m)));
    mb.add(editMenu);

    JMenu runMenu = new JMenu(JCFrame.t[40]);

    runMenu.add(new JMenuItem(new sendActionClass(JCFrame.t[41], KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, m))));

    runMenu.add(interruptMenuItem = new JMenuItem(new interruptActionClass(JCFrame.t[42], KeyStroke.getKeyStroke(KeyEvent.VK_Z, m))));
    mb.add(runMenu);
    runMenu.add(stopMenuItem = new JMenuItem(new stopActionClass(JCFrame.t[76], KeyStroke.getKeyStroke(KeyEvent.VK_D, m))));

    runMenu.add(clearOutputMenuItem = new JMenuItem(new clearOutputActionClass(JCFrame.t[78], KeyStroke.getKeyStroke(KeyEvent.VK_K, m))));

    JMenu optionMenu = new JMenu(JCFrame.t[43]);
    String oriMenuItem = isVertical ?
      JCFrame.t[44]:
      JCFrame.t[45];
    optionMenu.add(new toggleSplitOrientationActionClass(oriMenuItem));
    String inMenuItem = inputLineWrap ?
      JCFrame.t[46]:
      JCFrame.t[47];
    optionMenu.add(new wrapInputActionClass(inMenuItem, KeyStroke.getKeyStroke(KeyEvent.VK_L, m)));
    String outMenuItem = outputLineWrap ?
      JCFrame.t[48]:
      JCFrame.t[49];
    optionMenu.add(new wrapOutputActionClass(outMenuItem, KeyStroke.getKeyStroke(KeyEvent.VK_R, m)));
    optionMenu.add(new JSeparator());
    String tabMenuItem = useSpaces ?
      JCFrame.t[50]:
      JCFrame.t[51];
    optionMenu.add(new tabOrSpacesActionClass(tabMenuItem, KeyStroke.getKeyStroke(KeyEvent.VK_J, m)));
    optionMenu.add(new tabWidthActionClass(JCFrame.t[52], KeyStroke.getKeyStroke(KeyEvent.VK_M, m)));
    String afterInMenuItem = indentAfterIn ?
      JCFrame.t[53]:
      JCFrame.t[54];
    optionMenu.add(new indentAfterInActionClass(afterInMenuItem));
    String filterMenuItem = indentFilter ?
      JCFrame.t[55]:
      JCFrame.t[56];
    optionMenu.add(new indentFilterActionClass(filterMenuItem));
    optionMenu.add(new JSeparator());
    optionMenu.add(new fontSizeActionClass(JCFrame.t[57]));
    optionMenu.add(new inputFontSizeActionClass(JCFrame.t[58]));
    optionMenu.add(new outputFontSizeActionClass(JCFrame.t[59]));
    optionMenu.add(new JSeparator());
    optionMenu.add(new fontActionClass(JCFrame.t[60]));
    optionMenu.add(new inputFontActionClass(JCFrame.t[61]));
    optionMenu.add(new outputFontActionClass(JCFrame.t[62]));
    optionMenu.add(new JSeparator());
    optionMenu.add(shortOutputMenuItem = new JCheckBoxMenuItem(new shortOutputActionClass(JCFrame.t[79])));
    optionMenu.add(mediumOutputMenuItem = new JCheckBoxMenuItem(new mediumOutputActionClass(JCFrame.t[80])));
    optionMenu.add(longOutputMenuItem = new JCheckBoxMenuItem(new longOutputActionClass(JCFrame.t[81])));
    optionMenu.add(new JSeparator());
    optionMenu.add(cursorPositionMenuItem = new JCheckBoxMenuItem(new cursorPositionActionClass(JCFrame.t[94])));
    // The active output view is checked and disabled, and the other two are enabled; the three
    // output actions keep this pattern.
    shortOutputMenuItem.setState(outputMode == 79);
    mediumOutputMenuItem.setState(outputMode == 80);
    longOutputMenuItem.setState(outputMode == 81);
    shortOutputMenuItem.setEnabled(outputMode != 79);
    mediumOutputMenuItem.setEnabled(outputMode != 80);
    longOutputMenuItem.setEnabled(outputMode != 81);
    cursorPositionMenuItem.setState(cursorPaneVisible);
    mb.add(optionMenu);

      JMenu colorMenu = new JMenu(JCFrame.t[89]);
      colorMenu.add(new commentColorActionClass(JCFrame.t[83]));
      colorMenu.add(new stringColorActionClass(JCFrame.t[84]));
      colorMenu.add(new numberColorActionClass(JCFrame.t[85]));
      colorMenu.add(new keywordColorActionClass(JCFrame.t[86]));
      colorMenu.add(new delimiterColorActionClass(JCFrame.t[87]));
      colorMenu.add(new operatorColorActionClass(JCFrame.t[88]));
      colorMenu.add(new JSeparator());
      colorMenu.add(new inputBackgroundColorActionClass(JCFrame.t[91]));
      colorMenu.add(new bufferBackgroundColorActionClass(JCFrame.t[92]));
      colorMenu.add(new outputBackgroundColorActionClass(JCFrame.t[93]));
      colorMenu.add(new JSeparator());
      colorMenu.add(new resetColorsActionClass(JCFrame.t[90]));
      mb.add(colorMenu);

      JMenu encodingMenu = new JMenu(JCFrame.t[8]);
      encodingMenu.add(unixEncodingMenuItem = new JCheckBoxMenuItem(new unixEncodingActionClass(JCFrame.t[9])));
      encodingMenu.add(macEncodingMenuItem = new JCheckBoxMenuItem(new macEncodingActionClass(JCFrame.t[10])));
      encodingMenu.add(winEncodingMenuItem = new JCheckBoxMenuItem(new winEncodingActionClass(JCFrame.t[11])));
      encodingMenu.add(utf8EncodingMenuItem = new JCheckBoxMenuItem(new utf8EncodingActionClass(JCFrame.t[12])));
      mb.add(encodingMenu);

      // A platform encoding is checked only when its JCFrame flag is set. '\14' is the same value
      // as '\f'.
      unixEncodingMenuItem.setState((encoding == '\t') && JCFrame.bUnix);
      macEncodingMenuItem.setState((encoding == '\n') && JCFrame.bMac);
      winEncodingMenuItem.setState((encoding == '\13') && JCFrame.bWin);
      utf8EncodingMenuItem.setState(encoding == '\14');

    setJMenuBar(mb);
  }


  /**
   * Asks for a directory and stores its absolute path as the only content of camlbase.txt or
   * ocamlbase.txt in jcUserDir, which setenv reads. Returns true when a directory was chosen, even
   * if writing failed, and false on cancel.
   */
  boolean changeCaml(boolean caml) {
    fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    fileChooser.setDialogTitle(caml ? JCFrame.t[102]:JCFrame.t[103]);
    int returnVal = fileChooser.showOpenDialog(null);
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      String fileName = fileChooser.getSelectedFile().getAbsolutePath();
      File lineFile = new File(jcUserDir + sep + (caml ?
        "camlbase.txt":
        "ocamlbase.txt"));
      try {
        if (lineFile.exists())
          lineFile.delete();
        lineFile.createNewFile();
        FileWriter fw = new FileWriter(lineFile);
        fw.write(fileName);
        fw.close();
      }
      catch (Exception e) {
        System.err.println(e.getMessage());
      }
      return true;
       }
    return false;
  }


  /**
   * With no file or an empty one, only the non-caml case gets OCAMLDIR, set to /usr/local on Mac
   * OS X and /usr elsewhere. Otherwise the file's first line becomes CAMLLIGHTDIR or OCAMLDIR.
   */
  void setenv(ProcessBuilder pb, boolean caml) {
    File txtFile = new File(jcUserDir + sep + (caml ? "camlbase.txt":"ocamlbase.txt"));
    try {
      if (!txtFile.exists() || txtFile.length() == 0) {
        if (!caml) {
          pb.environment().put("OCAMLDIR", JCFrame.osName.equals("Mac OS X") ? "/usr/local":"/usr");
    }
        return;
      }
      BufferedReader  br = new BufferedReader(new FileReader(txtFile));
      String line;
      if ((line = br.readLine()) != null)
        pb.environment().put(caml ? "CAMLLIGHTDIR":"OCAMLDIR", line);
      br.close();
    }
    catch (FileNotFoundException e) {
      System.err.println(e.getMessage());
    }
    catch (IOException e) {
      System.err.println(e.getMessage());
    }
  }


  /**
   * Starts the toplevel for this window and waits for its start-up result. changed stays true
   * unless a directory chooser was shown and cancelled. On a "/" platform, a failed start with
   * changed true sets camlnew and launches again, so the user is asked for a directory until a
   * start works or the chooser is cancelled.
   */
  void launch() {
    boolean changed = true;
    try {
      ProcessBuilder pb;
      toplevel = getExtension(fileName).equals("oml")? 6:JCFrame.toplevel;
      // uid is renewed on every call, so a relaunch waits on new handshake file names.
      uid = JCFrame.UID + UUID.randomUUID().toString();
      boolean caml = (toplevel == 5);
      if (caml) {
        String camlDir = dir + sep + "caml-light";
        System.out.println(camlDir);
        String language = System.getProperty("user.language");
        if (JCFrame.osName.equals("Mac OS X")) {
          pb = new ProcessBuilder(camlDir + sep + "mactop", uid, jcUserDir, language);
          // On Mac OS X and other "/" platforms, camlnew makes this launch ask for the directory
          // once; setenv then passes the stored path to the process.
          if (JCFrame.camlnew) {
            JCFrame.camlnew = false;
            changed = changeCaml(caml);
    }
          setenv(pb, caml);
          pb.directory(new File(dir));
          pb.redirectErrorStream(true);
          camlProcess = pb.start();
    }
        else if (sep.equals("/")) {
          pb = new ProcessBuilder(camlDir + sep + "lintop", uid, jcUserDir, language);
          if (JCFrame.camlnew) {
            JCFrame.camlnew = false;
            changed = changeCaml(caml);
          }
          setenv(pb, caml);
          pb.directory(new File(dir));
          pb.redirectErrorStream(true);
          camlProcess = pb.start();
        }
        else {
          // Elsewhere the wrapper receives three arguments: the path of its control file, built
          // from jcUserDir, "win" and uid; the install directory; and camlnew. No chooser is
          // shown.
          pb = new ProcessBuilder(dir + "\\camlWrapper.exe", jcUserDir + sep + "win" + uid, dir, JCFrame.camlnew ? "true":"false");
          pb.directory(new File(dir));
          pb.redirectErrorStream(true);
          JCFrame.camlnew = false;
          camlProcess = pb.start();
        }
      }
      else {
        if (JCFrame.osName.equals("Mac OS X")) {
          pb = new ProcessBuilder(dir + sep + "ocaml" + sep + "mac" + sep + "mactop", uid, jcUserDir);
          if (JCFrame.camlnew) {
            JCFrame.camlnew = false;
            changed = changeCaml(caml);
          }
          setenv(pb, caml);
          pb.directory(new File(dir));
          pb.redirectErrorStream(true);
          camlProcess = pb.start();
        }
        else if (sep.equals("/")) {
          pb = new ProcessBuilder(dir + sep + "ocaml" + sep + "linux" + sep + "lintop", uid, jcUserDir);
          if (JCFrame.camlnew) {
            JCFrame.camlnew = false;
            changed = changeCaml(caml);
          }
          setenv(pb, caml);
          pb.directory(new File(dir));
          pb.redirectErrorStream(true);
          camlProcess = pb.start();
        }
        else {
          pb = new ProcessBuilder(dir + "\\camlWrapper.exe", jcUserDir + sep + "win" + uid, dir, "ocaml", JCFrame.camlnew ? "true":"false");
          pb.redirectErrorStream(true);
          JCFrame.camlnew = false;
          camlProcess = pb.start();
        }
      }
      // Start-up handshake: the process creates jcUserDir/uid on failure or jcUserDir/camltop+uid
      // on success. The loop polls every 100 ms until one file appears or the process ends, and a
      // process that ends without the success file has failed.
      File failureFile = new File(jcUserDir + sep + uid);        
      File successFile = new File(jcUserDir + sep + "camltop" + uid);        
      while (!failureFile.exists() && !successFile.exists() && camlProcess.isAlive())
        Thread.sleep(100);
      // A failure file, or the process ending with no success file, counts as failure. The failure
      // file is removed and sending stays off.
      if (failureFile.exists() || !successFile.exists()) {
        failureFile.delete();
        running = false;
        stopMenuItem.setEnabled(false);
        interruptMenuItem.setEnabled(false);
        if (sep.equals("/"))
          if (changed) {
            JCFrame.camlnew = true;
            launch();
          }
          else
            JOptionPane.showMessageDialog(null, " Toplevel " + ((toplevel == 5) ? JCFrame.t[5]:JCFrame.t[6]) + " " + JCFrame.t[82], "", JOptionPane.INFORMATION_MESSAGE);
      }
      else {
        is = camlProcess.getInputStream();
        os = camlProcess.getOutputStream();
        // Both directions use UTF-8. brListener reads br and sendOneCommand writes bw, while the
        // send action writes raw bytes to os.
        br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        bw = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        running = true;
        canSend = true;
        // The reader thread runs until running turns false.
        new Thread(new brListener()).start();
        stopMenuItem.setEnabled(true);
        clearOutputMenuItem.setEnabled(false);
        interruptMenuItem.setEnabled(true);
        // On non-"/" platforms the success file is deleted now. On "/" platforms it stays until
        // stopProcess or closing removes it with rm.
        if (!sep.equals("/"))
          successFile.delete();
    }
  }
    catch (Exception e) {
      System.err.println(e.getMessage());
  }
  }


  /**
   * Sends the next queued command when canSend is set, a command remains and the trimmed output
   * ends with '#'. Before writing, it records the echo for the current view: short mode echoes
   * nothing, medium the first line, long the whole trimmed command. Medium and long add a newline,
   * and every case adds one output highlight.
   */
  void sendOneCommand() {
    if (!canSend)
      return;
    if (commandArray == null || commandArray.size() <= currentCommand)
      return;
    String text = textArea2.getText().trim();
    if (text.length() != 0 && text.charAt(text.length() - 1) == '#') {
      String s = commandArray.get(currentCommand).trim();
      try {
        int n;
        switch (outputMode) {
          case 79: // short mode
            text = textArea2.getText();
            // Short mode also waits while the raw output ends in a newline.
            if (text.charAt(text.length() - 1) == '\n') return;
          for (int i = 0; i < s.length(); i++)
            if (s.charAt(i) == '\n') {
              // multiline tells the toplevel 6 reader that the next answer follows a command
              // spanning several lines.
              multiline = true;
              break;
            }
            commandStartArray.add(new Integer(textArea2.getDocument().getLength()));
            expanded.add(FALSE);
            outputHighlighter.addHighlight(0, 0, outputHighlightPainter);
            break;
          case 80: // medium mode
            // Example: s = "let x =\n 1;;" gives n = 7, so "let x =\n" is appended and highlighted
            // from start to start + 7.
            n = s.length();
          for (int i = 0; i < s.length(); i++)
            if (s.charAt(i) == '\n') {
              multiline = true;
              n = i;
              break;
            }
            String firstLine = s.substring(0, n);
            int start = textArea2.getDocument().getLength();
            expanded.add(FALSE);
            commandStartArray.add(new Integer(start));
            textArea2.append(firstLine + "\n");
            outputHighlighter.addHighlight(start, start + n, outputHighlightPainter);
            break;
          case 81: // long mode
          for (int i = 0; i < s.length(); i++)
            if (s.charAt(i) == '\n') {
              multiline = true;
              break;
            }
            n = textArea2.getDocument().getLength();
            commandStartArray.add(new Integer(n));
            expanded.add(TRUE);
            textArea2.append(s + "\n");
            outputHighlighter.addHighlight(n, n + s.length(), outputHighlightPainter);
            break;
        }
        // canSend is cleared before writing so the timer cannot send again until brListener sees
        // output. s was trimmed, so the newline is added back.
        canSend = false;
        bw.write(s + "\n");
        bw.flush();
      }
      catch (IOException e) {
        System.err.println(e.getMessage());
      }
      catch (BadLocationException e) {
        System.err.println(e.getMessage());
      }
      // The index advances after the catch blocks, so a failed write still moves on to the next
      // command.
      currentCommand++;
    }
  }


  class unixEncodingActionClass extends AbstractAction {
    public unixEncodingActionClass(String menuItem) {
      super(menuItem);
    }


    /**
     * Only sets the encoding used by later saves and by reads with auto-detection off; text
     * already loaded is not converted.
     */
    public void actionPerformed(ActionEvent e) {
      encoding = '\t';
      unixEncodingMenuItem.setState(true);
      macEncodingMenuItem.setState(false);
      winEncodingMenuItem.setState(false);
      utf8EncodingMenuItem.setState(false);
    }
  }


  class macEncodingActionClass extends AbstractAction {
    public macEncodingActionClass(String menuItem) {
      super(menuItem);
    }


    public void actionPerformed(ActionEvent e) {
      encoding = '\n';
      unixEncodingMenuItem.setState(false);
      macEncodingMenuItem.setState(true);
      winEncodingMenuItem.setState(false);
      utf8EncodingMenuItem.setState(false);
    }
  }


  class winEncodingActionClass extends AbstractAction {
    public winEncodingActionClass(String menuItem) {
      super(menuItem);
    }


    public void actionPerformed(ActionEvent e) {
      encoding = '\13';
      unixEncodingMenuItem.setState(false);
      macEncodingMenuItem.setState(false);
      winEncodingMenuItem.setState(true);
      utf8EncodingMenuItem.setState(false);
    }
  }


  class utf8EncodingActionClass extends AbstractAction {
    public utf8EncodingActionClass(String menuItem) {
      super(menuItem);
    }


    public void actionPerformed(ActionEvent e) {
      encoding = '\f';
      unixEncodingMenuItem.setState(false);
      macEncodingMenuItem.setState(false);
      winEncodingMenuItem.setState(false);
      utf8EncodingMenuItem.setState(true);
    }
  }


	/**
	 * Attribute changes are ignored, so recoloring and background painting never mark the window
	 * modified; only insertions and removals in jcHighlighter do.
	 */
	public void changedUpdate(DocumentEvent e){
	}

	public void insertUpdate(DocumentEvent e) {
 	 if (e.getDocument() == jcHighlighter) {
	  modified = true;
	}
 	}

	public void removeUpdate(DocumentEvent e) {
  		if (e.getDocument() == jcHighlighter) {
  			modified = true;
		}
	}

	

    class UndoActionClass extends AbstractAction {
        String txt;

    public UndoActionClass(String txt, KeyStroke shortcut) {
        super(txt);
        putValue(ACCELERATOR_KEY, shortcut);
        this.txt = txt;
        setEnabled(false);
    }

	/**
	 * After undoing, both titles are refreshed, since the redo title depends on the same undo
	 * manager.
	 */
	public void actionPerformed(ActionEvent e) {
        try {
        jcHighlighter.undoManager.undo();
        updateUndoMenuTitle();
        redoAction.updateRedoMenuTitle();
	}
	catch (BadLocationException ex) {
        	System.out.println(ex);
        }
    }
	
	/**
	 * Type 0 disables the item. Types 1 to 4 append t[33], the cut label, the paste label or the
	 * indent label. Any other value leaves the item unchanged.
	 */
	protected void updateUndoMenuTitle() {
		int undoType = jcHighlighter.undoManager.getUndoType();
		switch (undoType){
		case 0: putValue(NAME, JCFrame.t[31]);
			setEnabled(false);
			break;
		case 1: putValue(NAME, JCFrame.t[31] + " " + JCFrame.t[33]);
			setEnabled(true);
			break;
		case 2: putValue(NAME, JCFrame.t[31] + " " + JCFrame.t[34]);
			setEnabled(true);
			break;
		case 3: putValue(NAME, JCFrame.t[31] + " " + JCFrame.t[36]);
			setEnabled(true);
			break;
		case 4: putValue(NAME, JCFrame.t[31] + " " + JCFrame.t[39]);
			setEnabled(true);
			break;
		}
    }
}

    class RedoActionClass extends AbstractAction {
        String txt;

    public RedoActionClass(String txt, KeyStroke shortcut) {
        super(txt);
        putValue(ACCELERATOR_KEY, shortcut);
        this.txt = txt;
        setEnabled(false);
    }

	public void actionPerformed(ActionEvent e) {
        try {
        jcHighlighter.undoManager.redo();
        updateRedoMenuTitle();
        undoAction.updateUndoMenuTitle();
	}
	catch (BadLocationException ex) {
        	System.out.println(ex);
        }
    }

	protected void updateRedoMenuTitle() {
		int redoType = jcHighlighter.undoManager.getRedoType();
		switch (redoType){
		case 0: putValue(NAME, JCFrame.t[32]);
			setEnabled(false);
			break;
		case 1: putValue(NAME, JCFrame.t[32] + " " + JCFrame.t[33]);
			setEnabled(true);
			break;
		case 2: putValue(NAME, JCFrame.t[32] + " " + JCFrame.t[34]);
			setEnabled(true);
			break;
		case 3: putValue(NAME, JCFrame.t[32] + " " + JCFrame.t[36]);
			setEnabled(true);
			break;
		case 4: putValue(NAME, JCFrame.t[32] + " " + JCFrame.t[39]);
			setEnabled(true);
			break;
		}
	}
	
}	
	/**
	 * Public entry points that refresh one menu title from the undo manager's current state.
	 */
	public void updateUndoMenuTitle() {
		undoAction.updateUndoMenuTitle();
	}
	
	public void updateRedoMenuTitle() {
		redoAction.updateRedoMenuTitle();
	}	
	


  /**
   * Allocates an array of the file's length and fills it 256 bytes at a time. On an I/O error it
   * prints the message and returns null if the error came before allocation, or the partly filled
   * array otherwise.
   */
  byte[] readBytesFromFile(String fileName) {
    byte[] bytes = null;
    try {
      FileInputStream fis = new FileInputStream(new File(fileName));
      byte[] buffer = new byte[256];
      bytes = new byte[(int) (new File(fileName).length())];
      int c = -1;
      int i = 0;
      while ((c = fis.read(buffer, 0, buffer.length)) != -1) {
      for (int j = 0; j < c; j++) bytes[j + i] = buffer[j];
         i += c;
      }
    fis.close();
    }
  catch (IOException e) {
      System.err.println(e.getMessage());
  }
    return bytes;
  }

  /**
   * With auto-detection, bytes that decode from UTF-8 into fewer characters than bytes are taken
   * as UTF-8 ('\f'); for example, "é" as two bytes gives one character. Otherwise guessEncoding
   * picks the charset, the bytes are decoded again, and the check marks follow the result. A null
   * read yields "".
   */
  String readFromFile(String fileName) {
    byte[] bytes = readBytesFromFile(fileName);
    StringBuffer text = new StringBuffer("");
    if (bytes != null) {
      try  {
        if (JCFrame.autoEncoding) {
          String string = new String(bytes, "UTF-8");
          text = new StringBuffer(string);
          if (string.length() < bytes.length)
            encoding = '\f';
          else
          {
            encoding = guessEncoding(bytes, preferredEncoding);
            string = new String(bytes, JCFrame.encodingName(encoding));
            text   = new StringBuffer(string);
    }
          unixEncodingMenuItem.setState(encoding == '\t');
          macEncodingMenuItem.setState(encoding == '\n');
          winEncodingMenuItem.setState(encoding == '\13');
          utf8EncodingMenuItem.setState(encoding == '\f');
  }
        else
        {
          String string = new String(bytes, JCFrame.encodingName(encoding));
          text          = new StringBuffer(string);
        }
        // '\t' is not 11, so every "\r\n" becomes "\n".
        tuneEndOfLines(text, '\t');
      }
    catch (UnsupportedEncodingException e) { System.out.println(e); }
    }
    return text.toString();
  }


  /**
   * Splits text into commands ending with ";;" outside strings and appends each, with a trailing
   * newline, to commandArray. Text after the last ";;" is not queued. Comments are removed first,
   * and a scan error shows a message and queues nothing.
   */
  void addCommands(String text) {
    if (!running)
      return;
    StringBuffer sb = new StringBuffer(text);
    char lastCharRead = '\0';
    boolean inString = false;
    boolean inEscape = true;
    final String terminator = ";;";
    int matchPos = 0;
    tuneEndOfLines(sb, '\t');
    int errorCode = removeComments(sb);
    if (errorCode != -1) {
      JOptionPane.showMessageDialog(null, errorMessages[errorCode], "", JOptionPane.INFORMATION_MESSAGE);
      return;
    }
    text = sb.toString().trim();
    int commandStart = 0;
    int commandLength = 1;
    int length = text.length();
    if (length == 0)
      return;
    for (int i = 0; i < length; i++) {
      // A character between two quotes or two backquotes, as in '"', is a literal. It skips string
      // tracking, so it cannot open or close a string.
      if (i >= length - 1 || (!((lastCharRead == '\'') && (text.charAt(i + 1) == '\'')) && !((lastCharRead == '`') && (text.charAt(i + 1) == '`')))) {
        if (!inString) {
          if (text.charAt(i) == '\"') {
            inString = true;
            inEscape = false;
          }
  }
  	else {
          char currentChar = text.charAt(i) ;
          // inEscape tracks runs of backslashes. After "\\" the next quote ends the string; after
          // a single backslash it does not.
          if (lastCharRead == '\\') {
            if (currentChar == '\"') {
              if (inEscape)
                inEscape = false;
              else
                inString = false;
  }
            else if (currentChar == '\\')
              inEscape = !inEscape;
            else
              inEscape = false;
          }
          else {
            if (currentChar == '\\')
              inEscape = true;
            else if (currentChar == '\"') {
              inString = false;
              inEscape = false;
            }
          }
        }
      }
      // matchPos counts consecutive ';' outside strings; reaching 2 ends a command.
      if (!inString && terminator.charAt(matchPos) == text.charAt(i))
        matchPos++;
      else
        matchPos = 0;
	if (matchPos == 2) {
        matchPos = 0;
          // Example: "let a = 1;; a;;" queues "let a = 1;;\n" and " a;;\n". Leading spaces stay,
          // and sendOneCommand trims them.
          commandArray.addElement(text.substring(commandStart, commandStart + commandLength) + "\n");
        commandStart += commandLength;
        commandLength = 1;
 	}
      else if (i != length - 1)
        commandLength++;
      lastCharRead = text.charAt(i);
    }
  }


  /**
   * Finds the range that the send, indent and background code act on. Commands are scanned as in
   * addCommands, but comments are counted instead of removed, so ";;" inside them is ignored. A
   * command ending before the selection is skipped, one reaching selectionEnd stops the scan, and
   * one ending inside the selection is merged with the next.
   */
  void commandRange() {
    boolean inString = false;
    boolean inEscape = true;
    final String terminator = ";;";
    int matchPos = 0;
    char lastCharRead = '\0';
    String text = textArea1.getText();
    int length = text.length();
    int selectionStart = textArea1.getSelectionStart();
    int selectionEnd = textArea1.getSelectionEnd();
    int commentCount = 0;
    int previousCommandEnd = 0;
    int currentCommandStart = 0;
    int currentCommandLength = 1;
    // An empty document gives an empty range at 0 and leaves inBuffer unchanged.
    if (length == 0) {
      commandEnd = commandStart = 0;
      return;
    }
    int i;
    for (i = 0; i < length; i++) {
      if (i >= length - 1 || (!((lastCharRead == '\'') && (text.charAt(i + 1) == '\'')) && !((lastCharRead == '`') && (text.charAt(i + 1) == '`')))) {
        if (!inString) {
          if (text.charAt(i) == '\"') {
            inString = true;
            inEscape = false;
          }
        }
        else {
          char currentChar = text.charAt(i) ;
          if (lastCharRead == '\\') {
            if (currentChar == '\"') {
              if (inEscape)
                inEscape = false;
              else
                inString = false;
            }
            else if (currentChar == '\\')
              inEscape = !inEscape;
            else
              inEscape = false;
          }
          else {
            if (currentChar == '\\')
              inEscape = true;
            else if (currentChar == '\"') {
              inString = false;
              inEscape = false;
            }
          }
        }
      }
      // Tracks comment nesting depth. matchPos resets at each opening so that a ';' before "(*"
      // cannot pair with one after the comment.
      if (!inString && text.charAt(i) == '*' && lastCharRead == '(') {
        commentCount++;
        matchPos = 0;
      }
      if (!inString && commentCount > 0 && text.charAt(i) == ')' && lastCharRead == '*')
        commentCount--;
      if (commentCount == 0 && !inString && terminator.charAt(matchPos) == text.charAt(i))
        matchPos++;
      else
        matchPos = 0;
      if (matchPos == 2) {
        matchPos = 0;
        previousCommandEnd = i + 1;
        // Example: in "a;;b;;cd" with the caret at 4, the first command ends at 3 < 4 and is
        // skipped. The second ends at 6 >= 4, so the range is 3 to 6. A caret at 3, right after
        // the first ";;", selects 0 to 3.
        if (currentCommandStart + currentCommandLength < selectionStart) {
          currentCommandStart += currentCommandLength;
          currentCommandLength = 1;
        }
        else if (currentCommandStart + currentCommandLength >= selectionEnd)
          break;
        else
          currentCommandLength++;
      }
      else
        currentCommandLength++;
      lastCharRead = text.charAt(i);
    }
    // Without a break, the selection reaches past the last ";;". If a command was already taken
    // in, the range ends at that ";;". Otherwise it is the buffer from the last ";;" to the end:
    // the caret at 7 in "a;;b;;cd" gives 6 to 8 with inBuffer true.
    if (i == length) {
      if (currentCommandStart < previousCommandEnd) {
        inBuffer = false;
        commandStart = currentCommandStart;
        commandEnd = previousCommandEnd;
 	}
  	else {
        inBuffer = true;
        commandStart = previousCommandEnd;
        commandEnd = length;
      }
    }
    else {
      inBuffer = false;
      commandStart = currentCommandStart;
      commandEnd = currentCommandStart + currentCommandLength;
    }
  }


  class caretlistener implements CaretListener {
    public void caretUpdate(CaretEvent e) {
      selectedPane = 1;
      SwingUtilities.invokeLater(updateInputBackground);
      int targetPos = textArea1.getSelectionStart();
      String text = textArea1.getText();
      int currentPos = 0;
      int lines = 0;
      int cols = 0;
      while (currentPos < targetPos)
        if (text.charAt(currentPos) == '\n') {
          lines++;
          cols = ++currentPos;
        }
        else
          currentPos++;
      cursorLabel.setText(JCFrame.t[95] + " " + (lines + 1) + "   " + JCFrame.t[96] + " " + (currentPos - cols + 1));
    }
  }


  /**
   * A click in the output pane selects it and toggles the command echo at the caret through
   * showHideCommand.
   */
  class mouselistener implements MouseListener {
    public void mouseClicked(MouseEvent e) {
      selectedPane = 2;
      showHideCommand();
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }
  }


  /**
   * Reads the process output on its own thread. For toplevel 6, each character is shown as it is
   * read. Otherwise, backslash escapes of three decimal digits are collected as bytes and decoded
   * together as UTF-8 when the next ordinary character arrives, so "\195\169" becomes "é". Any
   * non-space character sets canSend, and sendOneCommand still waits for the '#' prompt.
   */
  class brListener implements Runnable {
    public void run() {
      byte[] buf = new byte[256];
      int bufPos = 0;
      // Closing sets running false before it clears textArea2. An append that then hits null is
      // caught, and the loop stops at this test.
      while (running) {
        int ch = -1;
        try {
          String str = "";
          if (toplevel == 6) {
            // After a command spanning several lines, leading spaces are skipped and the first
            // other character replaces the last character of the output; sending is reopened
            // either way.
            if (multiline) {
              do ch = br.read(); while (ch == ' ');
              if (ch != -1)
        str += (char) ch;
              canSend = true;
              multiline = false;
              int length = textArea2.getText().length();
              textArea2.replaceRange(str, length - 1, length);
      }
      else {
              ch = br.read();
              if (ch != -1)
        str += (char) ch;
              if (ch != ' ')
                canSend = true;
              textArea2.append(str);
            }
          }
          else {
            ch = br.read();
            String totalstr = "";
            // A backslash starts an escape only while the buffer has room. With bufPos at 255 it
            // is shown as text, which also flushes the buffer.
            if ((ch == '\\') && (bufPos < 255)) {
              // Subtracting 48, the code of '0', maps a digit to 0 to 9. A non-digit ends the
              // escape, and the characters read so far are shown as text.
              int d1 = br.read() - 48;
              if (0 <= d1 && d1 <= 9) {
                int d2 = br.read() - 48;
                if (0 <= d2 && d2 <= 9) {
                  int d3 = br.read() - 48;
                  if (0 <= d3 && d3 <= 9)
                    buf[bufPos++] = (byte) (100 * d1 + 10 * d2 + d3);
                else {
                    totalstr += (char) ch;
                    totalstr += (char) (d1 + 48);
                    totalstr += (char) (d2 + 48);
                    totalstr += (char) (d3 + 48);
                    textArea2.append(totalstr);
                  }
                }
                else {
                  totalstr += (char) ch;
                  totalstr += (char) (d1 + 48);
                  totalstr += (char) (d2 + 48);
                  textArea2.append(totalstr);
                }
      }
              else {
          totalstr += (char) ch;
          totalstr += (char) (d1 + 48);
          textArea2.append(totalstr);
        }
            }
      else {
              // Pending escape bytes are decoded before the current character, so a character
              // split over several escapes comes out whole.
              if (bufPos > 0) {
                totalstr += new String(buf, 0, bufPos, "UTF-8");
                bufPos = 0;
              }
              if (ch != -1)
            totalstr += (char) ch;
              if (ch != ' ')
                canSend = true;
              textArea2.append(totalstr);
            }
          }
  }
        catch (IOException e) {
          System.err.println(e.getMessage());
          return;
        }
        catch (NullPointerException e) { }
        // Scrolls the output to the end after each completed line. The end of the stream means
        // that the toplevel has ended: the loop stops, and a later send starts it again.
        if (ch == '\n')
          textArea2.setCaretPosition(textArea2.getDocument().getLength());
        else if (ch == -1)
          running = false;
      }
  }
  }


  class includeActionClass extends AbstractAction {
    public includeActionClass(String menuItem, KeyStroke shortcut) {
    super(menuItem);
    putValue(ACCELERATOR_KEY, shortcut);
    }

    /**
     * Appends the chosen file to the end of the input, moves the caret there and queues the
     * appended text's commands; nothing is queued unless the process is running.
     */
    public void actionPerformed(ActionEvent e) {
      fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      int i = fileChooser.showOpenDialog(null);
        if (i == JFileChooser.APPROVE_OPTION) {
          textArea1.setTabs(spaceNumber);
          File f = fileChooser.getSelectedFile();
          String string = readFromFile(f.toString());
          textArea1.setText(textArea1.getText() + string);
          textArea1.setCaretPosition(textArea1.getDocument().getLength());
          addCommands(string);
      }
    }
  }


  class closeActionClass extends AbstractAction {
    public closeActionClass(String menuItem, KeyStroke shortcut) {
      super(menuItem);
      putValue(ACCELERATOR_KEY, shortcut);
    }

    public void actionPerformed(ActionEvent e) {
      doDefaultCloseAction();
    }
  }


  /**
   * Called by the close action. With unsaved changes it offers save, discard or cancel. Cancel, a
   * cancelled save dialog or a refused overwrite keeps the window open. It then hides the find
   * dialog, drops the window menu entry, saves settings, ends the process and stops the timer.
   */
  public void doDefaultCloseAction() {
    int response = 0;
    if (modified) {
      response = JOptionPane.showConfirmDialog(null, JCFrame.t[64] + "\n" + fileName, "", JOptionPane.YES_NO_CANCEL_OPTION);
      if (response == JOptionPane.CANCEL_OPTION)
        return;
      if (response == JOptionPane.YES_OPTION) {
        if (newFile) {
          fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
          int returnVal = fileChooser.showSaveDialog(this);
          if (returnVal == JFileChooser.CANCEL_OPTION)
            return;
          if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = fileChooser.getSelectedFile();
            try {
              // Here only an explicit No stops an overwrite, while the save actions require Yes.
              if (file.exists() && JOptionPane.showConfirmDialog(null, JCFrame.t[65], "", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
                return;
              OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(file), JCFrame.encodingName(encoding));
              StringBuffer sb = new StringBuffer(textArea1.getText());
              tuneEndOfLines(sb, encoding);
              osw.write(new String(sb));
              osw.close();
              fileName = file.toString();
              setTitle(fileName);
              windowMenuItem.setText(file.getName());
              frame.addToRecentFilesMenuItem(fileName);
            }
    catch (IOException e) {
              System.err.println(e.getMessage());
      }
          }
          newFile = false;
  }
        else {
      try {
            File file = new File(fileName);
            OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(file), JCFrame.encodingName(encoding));
            StringBuffer sb = new StringBuffer(textArea1.getText());
            tuneEndOfLines(sb, encoding);
            osw.write(new String(sb));
            osw.close();
            frame.addToRecentFilesMenuItem(fileName);
          }
          catch (IOException e) {
            System.err.println(e.getMessage());
          }
        }
      }
    }
    if (findDlg != null)
      findDlg.setVisible(false);
    // supprimer le JCInternalFrame dans la jmenu
    JCFrame.windowMenu.remove(windowMenuItem);
    writeConfig();
    // On "/" platforms, the process is interrupted and destroyed and its success file removed.
    // Elsewhere, "quit" is written to the wrapper's control file, which is deleted after 200 ms.
    if (sep.equals("/")) {
      interrupt();
      running = false;
      if (camlProcess != null) {
        camlProcess.destroy();
        camlProcess = null;
      }
      try {
        String[] commande = {"rm", jcUserDir + sep + "camltop" + uid};
        Runtime.getRuntime().exec(commande);
  }
      catch (IOException e) {
        System.err.println(e.getMessage());
      }
}
    else {
      running = false;
      if (camlProcess != null) {
        File file = new File(jcUserDir + sep + "win" + uid);
  try {
          file.createNewFile();
          FileWriter fw = new FileWriter(file);
          fw.write("quit");
          fw.close();
          Thread.sleep(200);
	  file.delete();
  }
        catch (Exception e) {
          System.err.println(e.getMessage());
        }
      }
    }
    // The timer is stopped before the panes and highlighter are cleared, because its tick calls
    // jcHighlighter.colorize.
    timer.stop();
    timer = null;
    getContentPane().removeAll();
    textArea1 = null;
    textArea2 = null;
    splitPane = null;
    jcHighlighter = null;
    super.doDefaultCloseAction();    
  }


  class saveActionClass extends AbstractAction {
    public saveActionClass(String menuItem, KeyStroke shortcut) {
      super(menuItem);
      putValue(ACCELERATOR_KEY, shortcut);
    }

    /**
     * A new file asks for a path first, preselecting the title, and overwrites an existing target
     * only on Yes. A file already saved once is written at once. Text goes out in the window's
     * encoding, with "\r\n" line ends when encoding is 11.
     */
    public void actionPerformed(ActionEvent e) {
      fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      File file = new File(JCInternalFrame.this.getTitle());
      fileChooser.setSelectedFile(file);
      if (newFile) {
        int returnVal = fileChooser.showSaveDialog(JCInternalFrame.this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
          file = fileChooser.getSelectedFile();
          try {
            if (file.exists() && JOptionPane.showConfirmDialog(null, JCFrame.t[65], "", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
              return;
            OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(file), JCFrame.encodingName(encoding));
            StringBuffer sb = new StringBuffer(textArea1.getText());
            tuneEndOfLines(sb, encoding);
            osw.write(new String(sb));
            osw.close();
            fileName = file.toString();
            setTitle(fileName);
            windowMenuItem.setText(file.getName());
            frame.addToRecentFilesMenuItem(fileName);
            frame.writeRecentFiles();
            newFile = false;
            modified = false;
          }
          catch (IOException e2) {
            System.err.println(e2.getMessage());
          }
        }
      }
      else {
      try {
          file = new File(fileName);
          OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(file), JCFrame.encodingName(encoding));
          StringBuffer sb = new StringBuffer(textArea1.getText());
          tuneEndOfLines(sb, encoding);
          osw.write(new String(sb));
          osw.close();
          frame.writeRecentFiles();
          modified = false;
        }
        catch (IOException e2) {
          System.err.println(e2.getMessage());
        }
      }
    }
  }


  class saveAsActionClass extends AbstractAction {
    public saveAsActionClass(String menuItem, KeyStroke shortcut) {
      super(menuItem);
      putValue(ACCELERATOR_KEY, shortcut);
    }

    /**
     * Always asks for a path. The title, the window menu entry with its long name, and the recent
     * files change only when the new path differs from the current title.
     */
    public void actionPerformed(ActionEvent e) {
      fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      File file = new File(JCInternalFrame.this.getTitle());
      fileChooser.setSelectedFile(file);
      int returnVal = fileChooser.showSaveDialog(JCInternalFrame.this);    
      if (returnVal == JFileChooser.APPROVE_OPTION) {
        file = fileChooser.getSelectedFile();
        try {
          if (file.exists() && JOptionPane.showConfirmDialog(null, JCFrame.t[65], "", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
            return;
          OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(file), JCFrame.encodingName(encoding));
          StringBuffer sb = new StringBuffer(textArea1.getText());
          tuneEndOfLines(sb, encoding);
          osw.write(new String(sb));
          osw.close();
          fileName = file.toString();
          // title is JInternalFrame's protected title field.
          if (!title.equals(fileName)) {
            setTitle(fileName);
            windowMenuItem.setText(file.getName());
            ((JCFrame.wmActionClass) windowMenuItem.getAction()).longName = fileName;
            frame.addToRecentFilesMenuItem(fileName);
            frame.writeRecentFiles();
            newFile = false;
            modified = false;
          }
        }
        catch (IOException e2) {
          System.err.println(e2.getMessage());
        }
      }
    }
  }


  class printActionClass extends AbstractAction {
    public printActionClass(String menuItem, KeyStroke shortcut) {
      super(menuItem);
      putValue(ACCELERATOR_KEY, shortcut);
    }

    public void actionPerformed(ActionEvent e){
      new JCPrinter(textArea1, spaceNumber);
    }
  }


  class cutActionClass extends AbstractAction {
    public cutActionClass(String menuItem, KeyStroke shortcut) {
      super(menuItem);
      putValue(ACCELERATOR_KEY, shortcut);
    }

    /**
     * Sets undo type 2 before cutting so the undo item names the cut, then refreshes both titles.
     */
    public void actionPerformed(ActionEvent e) {
      jcHighlighter.undoManager.setType(2);
      textArea1.cut();
      undoAction.updateUndoMenuTitle();
      redoAction.updateRedoMenuTitle();
    }
  }


  class copyActionClass extends AbstractAction {
  public copyActionClass(String menuItem, KeyStroke shortcut) {
    super(menuItem);
      putValue(ACCELERATOR_KEY, shortcut);
    }


    /**
     * Copy works on whichever pane was used last; cut and paste always target the input pane.
     */
    public void actionPerformed(ActionEvent e) {
      if (selectedPane == 1)
        textArea1.copy();
      else
        textArea2.copy();
    }
  }


  class pasteActionClass extends AbstractAction {
    public pasteActionClass(String menuItem, KeyStroke shortcut) {
      super(menuItem);
      putValue(ACCELERATOR_KEY, shortcut);
    }

    public void actionPerformed(ActionEvent e) {
      jcHighlighter.undoManager.setType(3);
      textArea1.paste();
      undoAction.updateUndoMenuTitle();
      redoAction.updateRedoMenuTitle();
    }
  }


  class selectAllActionClass extends AbstractAction {
    public selectAllActionClass(String menuItem, KeyStroke shortcut) {
      super(menuItem);
      putValue(ACCELERATOR_KEY, shortcut);
    }


    public void actionPerformed(ActionEvent e) {
      if (selectedPane == 1)
        textArea1.selectAll();
      else
        textArea2.selectAll();
    }
  }


  class findActionClass extends AbstractAction {
    public findActionClass(String menuItem, KeyStroke shortcut) {
      super(menuItem);
      putValue(ACCELERATOR_KEY, shortcut);
    }


    /**
     * The dialog is modal and shows itself in its constructor, so this assignment happens only
     * after the dialog has been hidden.
     */
    public void actionPerformed(ActionEvent e) {
      findDlg = new findDialog(frame);
    }
  }



  class indentActionClass extends AbstractAction {
    public indentActionClass(String menuItem, KeyStroke shortcut) {
    super(menuItem);
    putValue(ACCELERATOR_KEY, shortcut);
    }

    /**
     * Reindents the range from the last commandRange. spaceNumber is passed when useSpaces is set,
     * 0 otherwise. The OCaml indenter is used when the global toplevel is 6, the file has the oml
     * extension, or a running process uses toplevel 6. A null result or an indenter error leaves
     * the text untouched.
     */
    public void actionPerformed(ActionEvent e) {
      try {
      int len = 0;
      String text = textArea1.getText(commandStart, commandEnd - commandStart);
      if (useSpaces)
        len = spaceNumber;
      StringBuffer bf;
      if (JCFrame.toplevel == 6 || getExtension(fileName).equals("oml") || running && toplevel == 6)
        bf = (new JCOCamlIndenter()).doIndent(text, len, indentAfterIn, indentFilter);
      else
        bf = (new JCIndenter()).doIndent(text, len, indentAfterIn, indentFilter);
      if (bf != null) {
      int offset = commandStart;
      int length = commandEnd - commandStart;
        // Undo type 4 is set before the remove and insert so the undo item names the indentation.
        // Tabs are reapplied because the inserted text carries no tab stops.
        jcHighlighter.undoManager.setType(4);
        textArea1.getDocument().remove(offset, length);
        textArea1.getDocument().insertString(offset, new String(bf), new SimpleAttributeSet());
        textArea1.setTabs(spaceNumber);
        textArea2.setTabSize(spaceNumber);
      }
      }
      catch (JCException j) {
        System.out.println("Indentation error");
      }
      catch (IOException e2) {
        System.err.println(e2.getMessage());
    }
      catch (BadLocationException e3) {
        System.err.println(e3.getMessage());
    }
    }
  }


  class sendActionClass extends AbstractAction {
    public sendActionClass(String menuItem, KeyStroke shortcut) {
    super(menuItem);
    putValue(ACCELERATOR_KEY, shortcut);
    }

    /**
     * Starts the process if needed. Buffer text is written straight to the process stream,
     * bypassing commandArray, so it gets no echo or highlight; a selection sends only the selected
     * part, without removing comments. A finished command is queued, and the caret moves past it
     * so commandRange advances to the next command.
     */
    public void actionPerformed(ActionEvent e) {
      if (getExtension(fileName).equals("mli"))
        return;
      if (!running)
        launch();
      if (inBuffer) {
        try {
          StringBuffer sb = new StringBuffer(textArea1.getText(commandStart, commandEnd - commandStart));
          tuneEndOfLines(sb, '\t');
          String text = null;
          int selectionStart = textArea1.getSelectionStart();
          int selectionEnd = textArea1.getSelectionEnd();
          if (selectionStart == selectionEnd) {
            int errorCode = removeComments(sb);
            if (errorCode != -1) {
              JOptionPane.showMessageDialog(null, errorMessages[errorCode], "", JOptionPane.INFORMATION_MESSAGE);
              return;
            }
            text = sb.toString();
          }
          else
            text = sb.toString().substring(selectionStart - commandStart, selectionEnd - commandStart);
          byte[] bytes = text.trim().getBytes("UTF-8");
          os.write(bytes);
          os.write('\n');
          os.flush();
        }
        catch (IOException e2) {
          System.err.println(e2.getMessage());
        }
        catch (BadLocationException e3) {
          System.err.println(e3.getMessage());
        }
      }
      else {
        try {
          addCommands(textArea1.getText(commandStart, commandEnd - commandStart));
          // At the end of the document, commandEnd + 1 is out of range and setCaretPosition throws
          // IllegalArgumentException, which is ignored.
          if (running)
            textArea1.setCaretPosition(commandEnd + 1);
        } catch (BadLocationException|IllegalArgumentException ex) {}
      }
    }
  }


  class interruptActionClass extends AbstractAction {
    public interruptActionClass(String menuItem, KeyStroke shortcut) {
    super(menuItem);
      putValue(ACCELERATOR_KEY, shortcut);
    }


    public void actionPerformed(ActionEvent e) {
      interrupt();
    }
  }


  /**
   * On "/" platforms, a shell pipeline sends SIGINT to the first process whose command line
   * contains "/camltop" plus uid. Unsent commands are dropped by truncating the vectors to
   * currentCommand, and a newline follows after 100 ms. Elsewhere, the control file passed to the
   * wrapper at launch is created instead. Both paths reopen sending.
   */
  public void interrupt() {
    if (sep.equals("/"))
      try {
        String[] commande = {"/bin/sh", "-c", "kill -INT `ps wwx | grep -i \"/camltop" + uid + "\" | awk {'print $1;exit'}`"};
        Runtime.getRuntime().exec(commande);
        commandArray.setSize(currentCommand);
        commandStartArray.setSize(currentCommand);
        expanded.setSize(currentCommand);
        Thread.sleep(100);
        os.write('\n');
        os.flush();
      }
      catch (Exception e) {
        System.err.println(e.getMessage());
    }
    else {
      File file = new File(jcUserDir + sep + "win" + uid);
      try {
        file.createNewFile();
        Thread.sleep(200);
        os.write('\n');
        os.flush();
  }
      catch (Exception e) {
        System.err.println(e.getMessage());
      }
    }
    canSend = true;
  }


  class stopActionClass extends AbstractAction {
    public stopActionClass(String menuItem, KeyStroke shortcut) {
    super(menuItem);
    putValue(ACCELERATOR_KEY, shortcut);
    }

    public void actionPerformed(ActionEvent e) {
      stopProcess();
    }
  }


  /**
   * Ends the process and updates the menus and output. On non-"/" platforms it returns early when
   * no process exists, leaving the menus as they are.
   */
  public void stopProcess() {
    if (sep.equals("/")) {
      interrupt();
      running = false;
      try {
        if (camlProcess != null) {
	camlProcess.destroy();
          camlProcess = null;
        }
        String[] commande = {"rm", jcUserDir + sep + "camltop" + uid};
        Runtime.getRuntime().exec(commande);
      }
      catch (IOException e) {
        System.err.println(e.getMessage());
      }
    }
    else {
  running = false;
      if (camlProcess == null)
          return;
      File file = new File(jcUserDir + sep + "win" + uid);
        try {
            file.createNewFile();
            FileWriter fw = new FileWriter(file);
            fw.write("quit");
            fw.close();
            Thread.sleep(200);
            file.delete();
            camlProcess = null;
        }
        catch (Exception e) {
                  System.err.println(e.getMessage());
        }
      }
    stopMenuItem.setEnabled(false);
    textArea2.append("\n" + JCFrame.t[77] + "\n");
    textArea2.setCaretPosition(textArea2.getDocument().getLength());
    clearOutputMenuItem.setEnabled(true);
    interruptMenuItem.setEnabled(false);
  }


  class clearOutputActionClass extends AbstractAction {
    public clearOutputActionClass(String menuItem, KeyStroke shortcut) {
    super(menuItem);
      putValue(ACCELERATOR_KEY, shortcut);
    }


    /**
     * Empties the output and all command records, restarting at command 0, and drops queued
     * commands not yet sent. Highlight 0 is re-added so the index scheme holds for the next
     * command.
     */
    public void actionPerformed(ActionEvent e) {
      clearOutput();
      outputHighlighter.removeAllHighlights();
      try {
        outputHighlighter.addHighlight(0, 0, new DefaultHighlighter.DefaultHighlightPainter(Color.red));
      }
      catch (BadLocationException ble) {
      }
      commandArray.clear();
      commandStartArray.clear();
      expanded.clear();
      currentCommand = 0;
      clearOutputMenuItem.setEnabled(false);
    }
  }


  public void clearOutput() {
    int length = textArea2.getText().length();
    textArea2.replaceRange("", 0, length);
  }


  class wrapInputActionClass extends AbstractAction {
    public wrapInputActionClass(String menuItem, KeyStroke shortcut) {
    super(menuItem);
      putValue(ACCELERATOR_KEY, shortcut);
    }


    /**
     * The input pane reads inputLineWrap in getScrollableTracksViewportWidth; updateUI is called
     * on the frame after the toggle.
     */
    public void actionPerformed(ActionEvent e) {
      JMenuItem menuItem = (JMenuItem) e.getSource();
      inputLineWrap = !inputLineWrap;
      if (inputLineWrap)
        menuItem.setText(JCFrame.t[46]);
      else
        menuItem.setText(JCFrame.t[47]);
      updateUI();
      writeConfig();
  }
  }


  class wrapOutputActionClass extends AbstractAction {
    public wrapOutputActionClass(String menuItem, KeyStroke shortcut) {
    super(menuItem);
      putValue(ACCELERATOR_KEY, shortcut);
    }


    public void actionPerformed(ActionEvent e) {
      JMenuItem menuItem = (JMenuItem) e.getSource();
      outputLineWrap = !outputLineWrap;
      textArea2.setLineWrap(outputLineWrap);
      if (outputLineWrap)
        menuItem.setText(JCFrame.t[48]);
      else
        menuItem.setText(JCFrame.t[49]);
    writeConfig();
  }
  }


  class tabWidthActionClass extends AbstractAction {
    public tabWidthActionClass(String menuItem, KeyStroke shortcut) {
    super(menuItem);
    putValue(ACCELERATOR_KEY, shortcut);
    }


    /**
     * The list offers 1 to 8 with the current width preselected. Cancel keeps the width, but tabs
     * are still reapplied and settings saved.
     */
    public void actionPerformed(ActionEvent e) {
      String[] array = {"1", "2", "3", "4", "5", "6", "7", "8"};
      Object value = array[spaceNumber - 1];
      value = JOptionPane.showInputDialog(null, JCFrame.t[52], JCFrame.t[66], JOptionPane.QUESTION_MESSAGE, null, array, value);
      if (value != null)
        spaceNumber = Integer.parseInt((String) value);
      textArea1.setTabs(spaceNumber);
      textArea2.setTabSize(spaceNumber);
      writeConfig();
    }
  }


  class fontActionClass extends AbstractAction {
    public fontActionClass(String menuItem) {
    super(menuItem);
    }


    /**
     * Preselects the output font, or the last installed family when that font is missing, and
     * applies the choice to both panes.
     */
    public void actionPerformed(ActionEvent e) {
      GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
      String[] fontArray = ge.getAvailableFontFamilyNames();
      int i = 0;
      while (i < fontArray.length && !fontArray[i].equals(outputFontName))
        i++;
       if (i == fontArray.length)
         i--;
      Object value = fontArray[i];
      value = JOptionPane.showInputDialog(null, JCFrame.t[67], JCFrame.t[66], JOptionPane.QUESTION_MESSAGE, null, fontArray, value);
      if (value != null) {
        textArea1.setFont(new Font((String) value, Font.PLAIN, inputFontSize));
        textArea2.setFont(new Font((String) value, Font.PLAIN, outputFontSize));
        inputFontName  = (String) value;
        outputFontName = (String) value;
        writeConfig();
      }
    }
  }


  class inputFontActionClass extends AbstractAction {
    public inputFontActionClass(String menuItem) {
    super(menuItem);
    }


    /**
     * Same lookup as fontActionClass, starting from inputFontName and changing only the input
     * pane.
     */
    public void actionPerformed(ActionEvent e) {
      GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
      String[] fontArray = ge.getAvailableFontFamilyNames();
      int i = 0;
      while (i < fontArray.length && !fontArray[i].equals(inputFontName))
        i++;
       if (i == fontArray.length)
        i--;
      Object value = fontArray[i];
      value = JOptionPane.showInputDialog(null, JCFrame.t[67], JCFrame.t[66], JOptionPane.QUESTION_MESSAGE, null, fontArray, value);
      if (value != null) {
        textArea1.setFont(new Font((String) value, Font.PLAIN, inputFontSize));
        inputFontName = (String) value;
        writeConfig();
      }
    }
  }


  class outputFontActionClass extends AbstractAction {
    public outputFontActionClass(String menuItem) {
    super(menuItem);
    }


    public void actionPerformed(ActionEvent e) {
      GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
      String[] fontArray = ge.getAvailableFontFamilyNames();
      int i = 0;
      while (i < fontArray.length && !fontArray[i].equals(outputFontName))
        i++;
       if (i == fontArray.length)
        i--;
      Object value = fontArray[i];
      value = JOptionPane.showInputDialog(null, JCFrame.t[67], JCFrame.t[66], JOptionPane.QUESTION_MESSAGE, null, fontArray, value);
      if (value != null) {
        textArea2.setFont(new Font((String) value, Font.PLAIN, outputFontSize));
        outputFontName = (String) value;
        writeConfig();
      }
    }
  }


  class fontSizeActionClass extends AbstractAction {
    public fontSizeActionClass(String menuItem) {
    super(menuItem);
    }


    /**
     * Sizes 5 to 40 are offered, and array[inputFontSize - 5] preselects the current one, so the
     * size must stay in that range. The choice sets both panes.
     */
    public void actionPerformed(ActionEvent e) {
      String array[] =  {
        "5",  "6",  "7",  "8",  "9",  "10",  "11",  "12",  "13",  "14",  "15",  "16",  "17",  "18",  "19",  "20",
        "21", "22", "23", "24", "25", "26",  "27",  "28",  "29",  "30",  "31",  "32",  "33",  "34",  "35",  "36",
        "37", "38", "39", "40"
       };
      Object value = array[inputFontSize - 5];
      value = JOptionPane.showInputDialog(null, JCFrame.t[68], JCFrame.t[66], JOptionPane.QUESTION_MESSAGE, null, array, value);
      if (value != null) {
        inputFontSize = Integer.parseInt((String) value);
        outputFontSize = inputFontSize;
        textArea1.setFont(new Font(inputFontName, Font.PLAIN, inputFontSize));
        textArea2.setFont(new Font(outputFontName, Font.PLAIN, outputFontSize));
        writeConfig();
      }
    }
  }


  class inputFontSizeActionClass extends AbstractAction {
    public inputFontSizeActionClass(String menuItem) {
    super(menuItem);
    }


    /**
     * Same list and range rule as the combined size action, for the input pane only.
     */
    public void actionPerformed(ActionEvent e) {
      String array[] =  {
        "5",  "6",  "7",  "8",  "9",  "10",  "11",  "12",  "13",  "14",  "15",  "16",  "17",  "18",  "19",  "20",
        "21", "22", "23", "24", "25", "26",  "27",  "28",  "29",  "30",  "31",  "32",  "33",  "34",  "35",  "36",
        "37", "38", "39", "40"
       };
      Object value = array[inputFontSize - 5];
      value = JOptionPane.showInputDialog(null, JCFrame.t[68], JCFrame.t[66], JOptionPane.QUESTION_MESSAGE, null, array, value);
      if (value != null) {
        inputFontSize = Integer.parseInt((String) value);
        textArea1.setFont(new Font(inputFontName, Font.PLAIN, inputFontSize));
        writeConfig();
      }
    }
  }


  class outputFontSizeActionClass extends AbstractAction {
    public outputFontSizeActionClass(String menuItem) {
    super(menuItem);
    }


    /**
     * Same list and range rule, indexed by outputFontSize, for the output pane only.
     */
    public void actionPerformed(ActionEvent e) {
      String array[] =  {
        "5",  "6",  "7",  "8",  "9",  "10",  "11",  "12",  "13",  "14",  "15",  "16",  "17",  "18",  "19",  "20",
        "21", "22", "23", "24", "25", "26",  "27",  "28",  "29",  "30",  "31",  "32",  "33",  "34",  "35",  "36",
        "37", "38", "39", "40"
       };
      Object value = array[outputFontSize - 5];
      value = JOptionPane.showInputDialog(null, JCFrame.t[68], JCFrame.t[66], JOptionPane.QUESTION_MESSAGE, null, array, value);
      if (value != null) {
        outputFontSize = Integer.parseInt((String) value);
        textArea2.setFont(new Font(outputFontName, Font.PLAIN, outputFontSize));
        writeConfig();
      }
    }
  }


  class tabOrSpacesActionClass extends AbstractAction {
    public tabOrSpacesActionClass(String menuItem, KeyStroke shortcut) {
    super(menuItem);
    putValue(ACCELERATOR_KEY, shortcut);
    }


    /**
     * Only flips the flag whose value decides the width indentAction passes to the indenter.
     */
    public void actionPerformed(ActionEvent e) {
      JMenuItem menuItem = (JMenuItem) e.getSource();
      useSpaces = !useSpaces;
      if (useSpaces)
        menuItem.setText(JCFrame.t[50]);
      else
        menuItem.setText(JCFrame.t[51]);
      writeConfig();
  }
  }


  class indentAfterInActionClass extends AbstractAction {
    public indentAfterInActionClass(String menuItem) {
    super(menuItem);
    }


    public void actionPerformed(ActionEvent e) {
      JMenuItem menuItem = (JMenuItem) e.getSource();
      indentAfterIn = !indentAfterIn;
      if (indentAfterIn)
        menuItem.setText(JCFrame.t[53]);
      else
        menuItem.setText(JCFrame.t[54]);
      writeConfig();
    }
  }


  class indentFilterActionClass extends AbstractAction {
    public indentFilterActionClass(String menuItem) {
    super(menuItem);
    }


    public void actionPerformed(ActionEvent e) {
      JMenuItem menuItem = (JMenuItem) e.getSource();
      indentFilter = !indentFilter;
      if (indentFilter)
        menuItem.setText(JCFrame.t[55]);
        else
        menuItem.setText(JCFrame.t[56]);
    writeConfig();
    }
  }


  class toggleSplitOrientationActionClass extends AbstractAction {
    public toggleSplitOrientationActionClass(String menuItem) {
    super(menuItem);
    }


    /**
     * The divider goes back to the middle after each change of orientation.
     */
    public void actionPerformed(ActionEvent e) {
      isVertical = !isVertical;
      JMenuItem menuItem = (JMenuItem) e.getSource();
      if (isVertical) {
        menuItem.setText(JCFrame.t[44]);
        splitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
      }
      else {
      menuItem.setText(JCFrame.t[45]);
        splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
      }
      splitPane.setDividerLocation(.5);
      writeConfig();
    }
  }


  /**
   * Static, so one colorChangeOK serves every window through the shared dialog.
   */
  static class okListenerClass extends AbstractAction {
    public void actionPerformed(ActionEvent e) {
      colorChangeOK = true;
    }
  }


  static class cancelListenerClass extends AbstractAction {
    public void actionPerformed(ActionEvent e) {
      colorChangeOK = false;
    }
  }


  class commentColorActionClass extends AbstractAction {
    public commentColorActionClass(String text) {
      super(text);
    }

    /**
     * The modal dialog blocks until it is closed. Only an OK updates the table entry, refreshes
     * the comment token color and saves settings.
     */
    public void actionPerformed(ActionEvent e) {
      colorChooser.setColor(colorTable[1]);
      colorDialog.setVisible(true);
      if (colorChangeOK) {
        colorTable[1] = colorChooser.getColor();
        jcHighlighter.updateColor(JCHighlighter.commentToken);
        writeConfig();
      }
    }
  }


  class stringColorActionClass extends AbstractAction {
    public stringColorActionClass(String text) {
      super(text);
    }

    public void actionPerformed(ActionEvent e) {
      colorChooser.setColor(colorTable[2]);
      colorDialog.setVisible(true);
      if (colorChangeOK) {
        colorTable[2] = colorChooser.getColor();
        jcHighlighter.updateColor(JCHighlighter.stringToken);
        writeConfig();
      }
    }
  }


  class numberColorActionClass extends AbstractAction {
    public numberColorActionClass(String text) {
      super(text);
    }

    public void actionPerformed(ActionEvent e) {
      colorChooser.setColor(colorTable[3]);
      colorDialog.setVisible(true);
      if (colorChangeOK) {
        colorTable[3] = colorChooser.getColor();
        jcHighlighter.updateColor(JCHighlighter.numberToken);
        writeConfig();
      }
    }
  }


  class keywordColorActionClass extends AbstractAction {
    public keywordColorActionClass(String text) {
      super(text);
    }

    public void actionPerformed(ActionEvent e) {
      colorChooser.setColor(colorTable[4]);
      colorDialog.setVisible(true);
      if (colorChangeOK) {
        colorTable[4] = colorChooser.getColor();
        jcHighlighter.updateColor(JCHighlighter.keywordToken);
        writeConfig();
      }
    }
  }


  class delimiterColorActionClass extends AbstractAction {
    public delimiterColorActionClass(String text) {
      super(text);
    }

    public void actionPerformed(ActionEvent e) {
      colorChooser.setColor(colorTable[5]);
      colorDialog.setVisible(true);
      if (colorChangeOK) {
        colorTable[5] = colorChooser.getColor();
        jcHighlighter.updateColor(JCHighlighter.delimiterToken);
        writeConfig();
      }
    }
  }


  class operatorColorActionClass extends AbstractAction {
    public operatorColorActionClass(String text) {
      super(text);
    }

    public void actionPerformed(ActionEvent e) {
      colorChooser.setColor(colorTable[6]);
      colorDialog.setVisible(true);
      if (colorChangeOK) {
        colorTable[6] = colorChooser.getColor();
        jcHighlighter.updateColor(JCHighlighter.operatorToken);
        writeConfig();
      }
    }
  }


  class inputBackgroundColorActionClass extends AbstractAction {
    public inputBackgroundColorActionClass(String menuItem) {
      super(menuItem);
    }

    /**
     * Besides storing the color, repaints the current command range with it at once.
     */
    public void actionPerformed(ActionEvent e) {
      colorChooser.setColor(inputBackgroundColor);
      colorDialog.setVisible(true);
      if (colorChangeOK) {
        colorTable[7] = inputBackgroundColor = colorChooser.getColor();
        SimpleAttributeSet sas = new SimpleAttributeSet();
        StyleConstants.setBackground(sas, inputBackgroundColor);
        textArea1.getStyledDocument().setCharacterAttributes(commandStart, commandEnd - commandStart, sas, false);
        writeConfig();
      }
    }
  }


  class bufferBackgroundColorActionClass extends AbstractAction {
    public bufferBackgroundColorActionClass(String menuItem) {
      super(menuItem);
    }

    public void actionPerformed(ActionEvent e) {
      colorChooser.setColor(bufferBackgroundColor);
      colorDialog.setVisible(true);
      if (colorChangeOK) {
        colorTable[8] = bufferBackgroundColor = colorChooser.getColor();
        SimpleAttributeSet sas = new SimpleAttributeSet();
        StyleConstants.setBackground(sas, bufferBackgroundColor);
        textArea1.getStyledDocument().setCharacterAttributes(commandStart, commandEnd - commandStart, sas, false);
        writeConfig();
      }
    }
  }


  class outputBackgroundColorActionClass extends AbstractAction {
    public outputBackgroundColorActionClass(String menuItem) {
      super(menuItem);
    }

    /**
     * A highlight's painter cannot be changed in place, so all highlights are copied, removed and
     * added back in the same order: index 0 with a new red painter, the rest with a painter in the
     * new color. Index 0 always exists because the constructor, the clear action and these
     * rebuilds add it.
     */
    public void actionPerformed(ActionEvent e) {
      colorChooser.setColor(outputBackgroundColor);
      colorDialog.setVisible(true);
      if (colorChangeOK) {
        outputBackgroundColor = colorChooser.getColor();
        Highlighter.Highlight hlgtArray[] = outputHighlighter.getHighlights();
        int count = hlgtArray.length;
        Vector start = new Vector(count);
        Vector end   = new Vector(count);
        int i;
        for (i = 0; i < count; i++) {
          start.add(new Integer(hlgtArray[i].getStartOffset()));
          end.add(new Integer(hlgtArray[i].getEndOffset()));
        }
        outputHighlighter.removeAllHighlights();
        try {
          outputHighlighter.addHighlight(((Integer) start.get(0)).intValue(), ((Integer) end.get(0)).intValue(), new DefaultHighlighter.DefaultHighlightPainter(Color.red));
          outputHighlightPainter = new DefaultHighlighter.DefaultHighlightPainter(outputBackgroundColor);
  for (i = 1; i < count; i++)
            outputHighlighter.addHighlight(((Integer) start.get(i)).intValue(), ((Integer) end.get(i)).intValue(), outputHighlightPainter);
        }
        catch (BadLocationException ble) {
          System.out.println(ble);
        }
        writeConfig();
      }
    }
  }


  /**
   * Moves highlight 0 onto start to end, keeping the painter it was created with.
   */
  void setOutputSelColor(int start, int end, Color col) {
    Highlighter.Highlight hlgtArray[] = outputHighlighter.getHighlights();
    try {
      outputHighlighter.changeHighlight(hlgtArray[0], start, end);
    }
    catch (BadLocationException e) {}
  }


  class resetColorsActionClass extends AbstractAction {
    public resetColorsActionClass(String menuItem) {
      super(menuItem);
    }

    /**
     * Restores the default colors, recolors the text, repaints the current command range and
     * rebuilds the output highlights as the output background action does.
     */
    public void actionPerformed(ActionEvent e) {
      resetColors();
      jcHighlighter.updateColors();
      SimpleAttributeSet sas = new SimpleAttributeSet();
      StyleConstants.setBackground(sas, inBuffer ? bufferBackgroundColor:inputBackgroundColor);
      textArea1.getStyledDocument().setCharacterAttributes(commandStart, commandEnd - commandStart, sas, false);
      Highlighter.Highlight hlgtArray[] = outputHighlighter.getHighlights();
      int count = hlgtArray.length;
      Vector start = new Vector(count);
      Vector end   = new Vector(count);
      int i;
      for (i = 0; i < count; i++) {
        start.add(new Integer(hlgtArray[i].getStartOffset()));
        end.add(new Integer(hlgtArray[i].getEndOffset()));
      }
      outputHighlighter.removeAllHighlights();
      try {
        outputHighlighter.addHighlight(((Integer) start.get(0)).intValue(), ((Integer) end.get(0)).intValue(), new DefaultHighlighter.DefaultHighlightPainter(Color.red));
        outputHighlightPainter = new DefaultHighlighter.DefaultHighlightPainter(outputBackgroundColor);
        for (i = 1; i < count; i++)
          outputHighlighter.addHighlight(((Integer) start.get(i)).intValue(), ((Integer) end.get(i)).intValue(), outputHighlightPainter);
      }
      catch (BadLocationException ble) {
        System.out.println(ble);
      }
      writeConfig();
    }
  }


  class shortOutputActionClass extends AbstractAction {
  public shortOutputActionClass(String menuItem) {
    super(menuItem);
  }

    /**
     * Removes every recorded echo from the output: the whole command plus newline if expanded,
     * otherwise the first line plus newline. shift sums the characters removed so far and is
     * subtracted from later offsets. Example: echoes at 0 and 20, the first a medium "let x ="
     * line of a 12-character command; 8 characters are removed and the second echo moves to 12.
     */
    public void actionPerformed(ActionEvent e) {
      int n;
      int shift = 0;
      Highlighter.Highlight hlgtArray[] = outputHighlighter.getHighlights();
      for (int i = 0; i < commandStartArray.size(); i++) {
        String s = commandArray.get(i).trim();
        int start = commandStartArray.get(i).intValue() - shift;
        commandStartArray.setElementAt(new Integer(start), i);
        int length = s.length();
        s = s.substring(0, n = length);
        for (int j = 0; j < length; j++)
          if (s.charAt(j) == '\n') {
            s = s.substring(0, n = j);
            break;
        }
      if (expanded.get(i).booleanValue()) {
          textArea2.replaceRange("", start, start + length + 1);
          shift += length + 1;
      }
      else {
        textArea2.replaceRange("", start, start + n + 1);
          shift += n + 1;
      }
      try {
        // hlgtArray[i + 1] is command i's highlight; it shrinks to zero length.
        outputHighlighter.changeHighlight(hlgtArray[i + 1], 0, 0);
      }
      catch (BadLocationException ble) {
        System.out.println(ble);
      }
        expanded.setElementAt(FALSE, i);
  }
      // Setting the wrap to its opposite and back forces the output pane to lay out again, even
      // though the value ends unchanged.
      textArea2.setLineWrap(!outputLineWrap);
      textArea2.setLineWrap(outputLineWrap);
      outputMode = 79;
      shortOutputMenuItem.setState(true);
      mediumOutputMenuItem.setState(false);
      longOutputMenuItem.setState(false);
      shortOutputMenuItem.setEnabled(false);
      mediumOutputMenuItem.setEnabled(true);
      longOutputMenuItem.setEnabled(true);
      writeConfig();
  }
  }


  class mediumOutputActionClass extends AbstractAction {
  public mediumOutputActionClass(String menuItem) {
    super(menuItem);
  }

    /**
     * Shows each command's first line. From short view, hidden commands get their first line
     * inserted and expanded ones are cut back; from long view, expanded ones are cut back. shift
     * is subtracted from stored offsets, so an insertion makes it negative and pushes later echoes
     * right.
     */
    public void actionPerformed(ActionEvent e) {
      Highlighter.Highlight hlgtArray[] = outputHighlighter.getHighlights();
      int shift = 0;
      for (int i = 0; i < commandStartArray.size(); i++) {
        String s = commandArray.get(i).trim();
        int start = commandStartArray.get(i).intValue() - shift;
        commandStartArray.setElementAt(new Integer(start), i);
        int length = s.length();
        int n = length;
        for (int j = 0; j < length; j++)
          if (s.charAt(j) == '\n') {
            n = j;
            break;
  }
        s = s.substring(0, n);
        if (outputMode == 79) {
          if (expanded.get(i).booleanValue()) {
  textArea2.replaceRange(s, start, start + length);
            shift += length - n;
            expanded.setElementAt(FALSE, i);
          }
          else {
            textArea2.insert(s + "\n", start);
            shift -=  n + 1;
          }
        }
        else {
          if (expanded.get(i).booleanValue()) {
            textArea2.replaceRange(s, start, start + length);
            shift += length - n;
            expanded.setElementAt(FALSE, i);
          }
        }
        try {
          outputHighlighter.changeHighlight(hlgtArray[i + 1], start, start + n);
        }
        catch (BadLocationException ble) {
          System.out.println(ble);
        }
      }
      textArea2.setLineWrap(!outputLineWrap);
      textArea2.setLineWrap(outputLineWrap);
      outputMode = 80;
      shortOutputMenuItem.setState(false);
      mediumOutputMenuItem.setState(true);
      longOutputMenuItem.setState(false);
      shortOutputMenuItem.setEnabled(true);
      mediumOutputMenuItem.setEnabled(false);
      longOutputMenuItem.setEnabled(true);
      writeConfig();
    }

  }


  class longOutputActionClass extends AbstractAction {
  public longOutputActionClass(String menuItem) {
    super(menuItem);
  }

    /**
     * Shows each command in full. shift is added here and grows by what each change adds: length +
     * 1 for an insertion from short view, length - n when a first line is widened.
     */
    public void actionPerformed(ActionEvent e) {
      Highlighter.Highlight hlgtArray[] = outputHighlighter.getHighlights();
      int shift = 0;
      for (int i = 0; i < commandStartArray.size(); i++) {
        String s = commandArray.get(i).trim();
        int start = commandStartArray.get(i).intValue() + shift;
        commandStartArray.setElementAt(new Integer(start), i);
        int length = s.length();
        int n = length;
        for (int j = 0; j < length; j++)
          if (s.charAt(j) == '\n') {
            n = j;
            break;
  }
        if (outputMode == 79) {
          if (!expanded.get(i).booleanValue()) {
            textArea2.insert(s + "\n", start);
            shift +=  length + 1;
            expanded.setElementAt(TRUE, i);
          }
        }
        else {
          if (!expanded.get(i).booleanValue()) {
            textArea2.replaceRange(s, start, start + n);
            shift +=  length - n;
            expanded.setElementAt(TRUE, i);
    }
        }
        try {
          outputHighlighter.changeHighlight(hlgtArray[i + 1], start, start + length);
        }
        catch (BadLocationException ble) {
          System.err.println(ble.getMessage());
        }
  }
      textArea2.setLineWrap(!outputLineWrap);
      textArea2.setLineWrap(outputLineWrap);
      outputMode = 81;
      shortOutputMenuItem.setState(false);
      mediumOutputMenuItem.setState(false);
      longOutputMenuItem.setState(true);
      mediumOutputMenuItem.setEnabled(true);
      shortOutputMenuItem.setEnabled(true);
      longOutputMenuItem.setEnabled(false);
      writeConfig();
  }
  }


  class cursorPositionActionClass extends AbstractAction {
    public cursorPositionActionClass(String menuItem) {
      super(menuItem);
  }

    /**
     * Adds or removes the bottom label and revalidates so the layout updates at once.
     */
    public void actionPerformed(ActionEvent e) {
      if (cursorPaneVisible)
        getContentPane().remove(cursorLabel);
      else
        getContentPane().add(cursorLabel, BorderLayout.PAGE_END);
      cursorPaneVisible = !cursorPaneVisible;
      cursorPositionMenuItem.setState(cursorPaneVisible);
      getContentPane().validate();
      writeConfig();
  }
  }
 

  /**
   * Finds the echo holding the output caret: the last command whose start is at most caret + 1, or
   * the first command if none is. Starts at 0, 40 and 90 with the caret at 45 pick command 1. Its
   * echo is toggled, and the starts of later commands shift by the change in length.
   */
  void showHideCommand() {
    int commandNumber = commandStartArray.size();
    if (commandNumber == 0)
      return;
    int caretPos = textArea2.getSelectionStart();
    int start = 0;
    int i = 0;
    boolean notFound = true;
    while (notFound && (i < commandNumber)) {
      start = commandStartArray.get(i).intValue();
      if (start <= caretPos + 1)
        i++;
      else
        notFound = false;
    }
    if (i > 0)
      start = commandStartArray.get(--i).intValue();
    Highlighter.Highlight hlgtArray[] = outputHighlighter.getHighlights();
    String s;
    int length;
    switch (outputMode) {
      case 79: // short mode
        s = commandArray.get(i).trim();
        length = s.length();
      // Short view toggles between no echo and the full command plus newline, a change of length +
      // 1.
      if (expanded.get(i).booleanValue()) {
          expanded.setElementAt(FALSE, i);
          textArea2.replaceRange("", start, start + length + 1);
          for (int j = i + 1; j < commandNumber; j++)
            commandStartArray.setElementAt(commandStartArray.get(j).intValue() - length - 1, j);
          try {
            outputHighlighter.changeHighlight(hlgtArray[i + 1], 0, 0);
          }
          catch (BadLocationException ble) {
            System.out.println(ble);
      }
      }
      else {
        expanded.setElementAt(TRUE, i);
          textArea2.insert(s + "\n", start);
          for (int j = i + 1; j < commandNumber; j++)
            commandStartArray.setElementAt(commandStartArray.get(j).intValue() + length + 1, j);
        try {
            outputHighlighter.changeHighlight(hlgtArray[i + 1], start, start + length);
        }
          catch (BadLocationException ble) {
            System.out.println(ble);
        }
          }
        break;
      case 80: // medium mode
      case 81: // long mode
        // Medium and long views toggle between the first line and the full command, a change of
        // length - n. A one-line command has n equal to length, so nothing changes.
        s = commandArray.get(i).trim();
        length = s.length();
        int n = length;
      for (int j = 0; j < length; j++)
          if (s.charAt(j) == '\n') {
          n = j;
          break;
        }
        String subS = s.substring(0, n);
        if (expanded.get(i).booleanValue()) {
          expanded.setElementAt(FALSE, i);
          textArea2.replaceRange(subS, start, start + length);
          for (int j = i + 1; j < commandNumber; j++)
            commandStartArray.setElementAt(commandStartArray.get(j).intValue() - length + n, j);
          try {
            outputHighlighter.changeHighlight(hlgtArray[i + 1], start, start + n);
          }
          catch (BadLocationException ble) {
            System.out.println(ble);
          }
        }
        else {
          expanded.setElementAt(TRUE, i);
          textArea2.replaceRange(s, start, start + n);
          for (int j = i + 1; j < commandNumber; j++)
            commandStartArray.setElementAt(commandStartArray.get(j).intValue() + length - n, j);
          try {
            outputHighlighter.changeHighlight(hlgtArray[i + 1], start, start + length);
          }
          catch (BadLocationException ble) {
            System.out.println(ble);
          }
        }
        break;
    }
    try {
      // Finally, highlight 0 marks the output selection.
      outputHighlighter.changeHighlight(hlgtArray[0], textArea2.getSelectionStart(), textArea2.getSelectionEnd());
    }
    catch(BadLocationException ble) {}
  }


  /**
   * Modal find dialog for the selected pane; the replace field and button exist only when the
   * input pane was selected when it opened. Patterns are regular expressions, and each dialog
   * starts with empty fields.
   */
  class findDialog extends JDialog implements ActionListener {
    String replacementText = "";
    Matcher matcher;
    String findPattern = "";
    JButton cancelButton, findButton, replaceButton;
    JTextField findField, replaceField;
    JLabel replaceLabel;
    public findDialog(JFrame parentFrame) {
      super(parentFrame, fileName, true);
      setSize(480, 130);
      // Placed at the parent's right edge and centered vertically: a 1000 by 600 parent gives 520,
      // 235.
      this.setLocation(parentFrame.getWidth() - 480, (parentFrame.getHeight() - 130) / 2);
      cancelButton = new JButton(JCFrame.t[26]);
      cancelButton.addActionListener(this);
      findButton = new JButton(JCFrame.t[38]);
      findButton.addActionListener(this);
      if (selectedPane == 1)
        replaceButton = new JButton(JCFrame.t[70]);
      if (selectedPane == 1)
        replaceButton.addActionListener(this);
      findField = new JTextField(findPattern, 30);
      findField.selectAll();
      if (selectedPane == 1)
        replaceField = new JTextField(replacementText, 30);
      JLabel findLabel = new JLabel(JCFrame.t[69]);
      if (selectedPane == 1)
      replaceLabel = new JLabel(JCFrame.t[72]);

      Container contentPane = getContentPane();
      contentPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
      contentPane.add(findLabel);
      contentPane.add(findField);
      if (selectedPane == 1) contentPane.add(replaceLabel);
      if (selectedPane == 1) contentPane.add(replaceField);
      contentPane.add(cancelButton);
      contentPane.add(findButton);
      if (selectedPane == 1) contentPane.add(replaceButton);
      // Replace stays off until a find succeeds.
      if (selectedPane == 1) replaceButton.setEnabled(false);
      setResizable(false);
      setVisible(true);
    }


    public void actionPerformed(ActionEvent e) {
      if (e.getSource() == cancelButton) {
        setVisible(false);
        findDlg = null;
    }
  else
      if (e.getSource() == findButton) {
          if (selectedPane == 1) {
              // The matcher is rebuilt when there is none, the pattern changed or the window is
              // modified, so after any unsaved edit it is rebuilt on every search. The search
              // starts at the caret, which lands after each match, so repeated finds walk forward.
              if (matcher == null || modified || !findPattern.equals(findField.getText())) {
                findPattern = findField.getText();
                matcher = Pattern.compile(findPattern).matcher(textArea1.getText());
              }
              replacementText = replaceField.getText();
            if (matcher.find(textArea1.getCaretPosition())) {
              textArea1.setCaretPosition(matcher.start());
              textArea1.moveCaretPosition(matcher.end());
              replaceButton.setEnabled(true);
            }
            else
              JOptionPane.showMessageDialog(null, JCFrame.t[73]);
            return;
          }
      else
        if (selectedPane == 2) {
          // The output pane always rebuilds the matcher and marks the match with highlight 0 as
          // well as with the selection.
          findPattern = findField.getText();
          matcher = Pattern.compile(findPattern).matcher(textArea2.getText());
          if (matcher.find(textArea2.getCaretPosition())) {
            textArea2.setCaretPosition(matcher.start());
            textArea2.moveCaretPosition(matcher.end());
            setOutputSelColor(matcher.start(), matcher.end(), Color.red);
          }
          else
            JOptionPane.showMessageDialog(null, JCFrame.t[73]);
          return;
        }
    }
      // Replaces the current selection with the literal replacement text, then disables replace
      // until the next successful find.
      if (selectedPane == 1 && e.getSource() == replaceButton) {
        replacementText = replaceField.getText();
      int offset = textArea1.getSelectionStart();
      int length = textArea1.getSelectionEnd() - offset;
      try {
        textArea1.getDocument().remove(offset, length);
        textArea1.getDocument().insertString(offset, replacementText, new SimpleAttributeSet());
      }
      catch (BadLocationException ble) {}
        replaceButton.setEnabled(false);
        return;
    }
  }
  }

  
  /**
   * Rewrites each "\n" and each "\r\n" as "\r\n" when encoding is 11, and as "\n" otherwise; j
   * follows the buffer's changing length. Example: "a\r\nb\n" becomes "a\nb\n" with 9 and
   * "a\r\nb\r\n" with 11.
   */
  public static void tuneEndOfLines(StringBuffer oldSB, int encoding) {
    String newEOL = (encoding == 11) ? "\r\n" : "\n";
    int lenEOL = newEOL.length();
    int i = 0;
    int j = oldSB.length();
    while (i < j) {
      switch (oldSB.charAt(i)) {
        case '\n':
          oldSB.replace(i, i + 1, newEOL);
          i += lenEOL;
          j += lenEOL - 1;
          break;
        case '\r':
          if (i < j - 1 && oldSB.charAt(i + 1) == '\n') {
            oldSB.replace(i, i + 2, newEOL);
            i += lenEOL;
            j += lenEOL - 2;
          }
          else
            i++; // a lone carriage return is left as is
          break;
        default:
          i++;
          break;
      }
    }
  }

  /**
   * Deletes (* ... *) comments outside strings, counting nesting so that only the outermost span
   * is removed. Returns -1 on success, 0 for an unclosed comment, 1 for "*)" with no open comment,
   * 2 for an unclosed comment with an unfinished string, and 3 for an unfinished string. Text
   * already deleted stays deleted when an error is returned.
   */
  static int removeComments(StringBuffer sb) {
    int commentCount = 0;
    int commentStart = 0;
    int commentEnd = 0;
    int length = sb.length();
    char lastCharRead = '\0';
    boolean inString = false;
    boolean inEscape = true;
    for (int i = 0; i < length; i++) {
      if (i >= length - 1 || ((lastCharRead != '\'' || sb.charAt(i + 1) != '\'') && (lastCharRead != '`' || sb.charAt(i + 1) != '`'))) {
        if (!inString) {
          if (sb.charAt(i) == '\"') {
            inString = true;
            inEscape = false;
          }
      }
      else {
          char currentChar = sb.charAt(i);
          if (lastCharRead == '\\') {
            if (currentChar == '\"') {
              if (inEscape)
                inEscape = false;
              else
                inString = false;
            }
            else if (currentChar == '\\')
              inEscape = !inEscape;
          else
              inEscape = false;
        }
          else {
            if (currentChar == '\\')
              inEscape = true;
            else if (currentChar == '\"') {
              inString = false;
              inEscape = false;
            }
          }
        }
      }
      if (!inString && sb.charAt(i) == '*' && lastCharRead == '(') {
        if (commentCount == 0)
          commentStart = i - 1;
        commentCount++;
      }
    else
        if (!inString && sb.charAt(i) == ')' && lastCharRead == '*') {
          if (commentCount > 0) {
            if (--commentCount == 0) {
              // A comment that starts a line and is followed by a newline takes that newline with
              // it: "(* c *)\nlet x = 1;;" loses its first 8 characters.
              if ((commentStart == 0 || commentStart > 0 && sb.charAt(commentStart - 1) == '\n') && i < length - 1 && sb.charAt(i + 1) == '\n')
                i++;
              commentEnd = i;
              int commentLength = commentEnd - commentStart + 1;
              // A comment reaching the last character truncates the text there and ends the scan.
              if (commentEnd + 1 >= length) {
                sb.delete(commentStart, length);
                break;
              }
              sb.delete(commentStart, commentLength + commentStart);
              length -= commentLength;
              // After deletion, i steps back to just before the removed span, so the loop
              // continues with the first character that followed the comment. At the start of
              // the text, it continues from index 0 with no last character read.
              if ((i -= commentLength) < 0) {
                lastCharRead = '\0';
                continue;
              }
            }
          }
    else
            return 1;
        }
      lastCharRead = sb.charAt(i);
    }
    if (commentCount != 0)
      if (inString)
        return 2;
      else
        return 0;
    if (inString)
      return 3;
    else
      return -1;
  }


  /**
   * Returns 11 ('\13') if any CR LF pair occurs, preferredEncoding-style defaultEncoding if all
   * bytes are ASCII, 9 ('\t') if some byte exceeds 0xdf, and 10 ('\n') otherwise.
   */
  int guessEncoding(byte[] buf, int defaultEncoding) {
    int b;
    boolean nonAscii  = false;
    boolean univNewLine = false;
    boolean lastCR   = false;
    boolean first128 = false;
    for (int i = 0, j = buf.length; i < j; i++) {
      // Bytes are widened to 0 to 255 so the thresholds 0x7f and 0xdf compare unsigned values.
      b = (buf[i] < 0) ? buf[i] + 256:buf[i];
      if (lastCR) {
        lastCR = false;
        if (b == '\n')
          univNewLine = true;
      }
      if (b == '\r')
        lastCR = true;
      if (b > 0x7f)
        nonAscii = true;
      if (b > 0xdf)
        first128 = true;
    }
    // Example: a file holding byte 0xE9 and no CR LF gives '\t'; one whose highest byte is 0xC9
    // gives '\n'. The switch then falls back to defaultEncoding when the JCFrame flag for the
    // guessed value is off. The '\f' case can only arise from defaultEncoding.
    int enc = !univNewLine ? (!nonAscii ? defaultEncoding:(first128 ? '\t':'\n')):'\13';
      switch (enc) {
        case '\t':
            if (!JCFrame.bUnix)
              return defaultEncoding;
            break;
          case '\n':
        if (!JCFrame.bMac)
              return defaultEncoding;
            break;
          case '\13':
        if (!JCFrame.bWin)
              return defaultEncoding;
            break;
          case '\f':
        break;
      }
    return enc;
    }


    } // class JCInternalFrame
