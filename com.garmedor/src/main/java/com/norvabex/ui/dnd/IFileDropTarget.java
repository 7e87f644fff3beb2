package com.norvabex.ui.dnd;

import com.norvabex.io.FileInfo;

import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.widgets.Control;

/**
 * A control that files can be dropped on.
 */
public interface IFileDropTarget {
  /** The control that the drop target is made for. */
  Control control();

  /** Whether a file of this kind may be dropped. */
  boolean accepts(FileInfo fileInfo);

  /** Called when files were dropped. */
  void dropped(DropTargetEvent event);
}
