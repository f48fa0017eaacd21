/*
 * Lets the file chooser show folders, so the user can still browse, and the three edited source
 * extensions, under a label taken from JCFrame.t.
 */
package belrorel;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Shows folders and the source files the program edits: .ml, .mli and .oml.
 */
public class JCFileFilter extends FileFilter {
  public boolean accept(File f) {
    String ext = JCInternalFrame.getExtension(f.getName());
    // A folder passes whatever its name; a file passes only on one of the three extensions as
    // written here.
    return f.isDirectory() || ext.equals("ml") || ext.equals("mli") || ext.equals("oml");
  }

  public String getDescription() {
    // Index 18 is the label that names the accepted extensions.
    return JCFrame.t[18];
  }
}
