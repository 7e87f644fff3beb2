package com.norvabex.ui.swt;

import java.util.Arrays;

import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * The platform's file dialog, for subclasses that add options of their own. Where the native
 * dialog can't host extra controls ({@link #isExtensible()} is false), subclasses show them in a
 * dialog of their own.
 */
public class DefaultFileDialog {
  private final Shell parent;
  private final int style;
  private String title;
  private String fileName;
  private String filterPath;
  private String[] filterNames;
  private String[] filterExtensions;
  private int filterIndex = -1;
  private boolean overwrite;
  private String[] fileNames = new String[0];
  private String resultPath;

  public DefaultFileDialog(Shell parent, int style) {
    this.parent = parent;
    this.style = style;
  }

  public Shell getParentShell() {
    return parent;
  }

  /** Whether the native dialog can host extra controls; SWT's dialogs can't. */
  public boolean isExtensible() {
    return false;
  }

  /** Opens the dialog; the chosen path, or null when cancelled. */
  public String open() {
    FileDialog dlg = new FileDialog(parent, style);
    if (title != null)
      dlg.setText(title);
    if (fileName != null)
      dlg.setFileName(fileName);
    if (filterPath != null)
      dlg.setFilterPath(filterPath);
    if (filterNames != null)
      dlg.setFilterNames(filterNames);
    // A bare extension ("html", as the report dialogs give it) stands for the files that end in it.
    if (filterExtensions != null)
      dlg.setFilterExtensions(Arrays.stream(filterExtensions).map(e -> e.contains("*") ? e : "*." + e).toArray(String[]::new));
    if (filterIndex >= 0)
      dlg.setFilterIndex(filterIndex);
    dlg.setOverwrite(overwrite);
    resultPath = dlg.open();
    if (resultPath != null) {
      fileNames = dlg.getFileNames();
      filterPath = dlg.getFilterPath();
      filterIndex = dlg.getFilterIndex();
      fileName = dlg.getFileName();
    }
    return resultPath;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  /** The file name the dialog starts with. */
  public void setFilePath(String fileName) {
    this.fileName = fileName;
  }

  public String getFileName() {
    return fileName;
  }

  public String[] getFileNames() {
    return fileNames;
  }

  public void setFilterPath(String filterPath) {
    this.filterPath = filterPath;
  }

  public String getFilterPath() {
    return filterPath;
  }

  public void setFilterNames(String[] names) {
    this.filterNames = names;
  }

  public String[] getFilterNames() {
    return filterNames;
  }

  public String[] getFilterExtensions() {
    return filterExtensions;
  }

  public void setFilterExtensions(String[] extensions) {
    this.filterExtensions = extensions;
  }

  public void setFilterIndex(int index) {
    this.filterIndex = index;
  }

  public int getFilterIndex() {
    return filterIndex;
  }

  public void setOverwrite(boolean overwrite) {
    this.overwrite = overwrite;
  }
}
