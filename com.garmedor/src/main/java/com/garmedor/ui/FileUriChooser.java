/*
 * A file-system URI chooser whose actions are the ones registered as "openMB" and "save", looked
 * up from the shared action accessor.
 */
package com.garmedor.ui;

import com.garmedor.script.Role;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Composite;

public class FileUriChooser
    extends FileSystemUriChooser
{
  public FileUriChooser(Composite parent, int style, Role role, boolean asPreview, DeltaView view)
  {
    super(parent, style, role, asPreview, view);
  }

  @Override
  protected List<IAction> actions()
  {
    // A new list is built on each call, so it reflects whatever the accessor returns at that
    // moment.
    final List<IAction> actions = new LinkedList<IAction>();
    actions.add(UiUtil.actionAccessor().getAction("openMB"));
    actions.add(UiUtil.actionAccessor().getAction("save"));
    return actions;
  }
}
