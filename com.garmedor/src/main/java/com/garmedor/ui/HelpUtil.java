/*
 * Attaches help listeners that open a named help topic through UiUtil.showHelp when help is
 * requested on a control. A plain control maps to one name, while a TabFolder maps its selected
 * tab index to an entry of a names array. Both attach methods check the dialog and control with
 * Checker and return the listener they added.
 */
package com.garmedor.ui;

import com.norvabex.util.Checker;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.Arrays;

import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.events.HelpEvent;
import org.eclipse.swt.events.HelpListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TabFolder;

public final class HelpUtil
{
  private HelpUtil()
  {
  }

  public static final HelpListener attachWebHelp(TrayDialog trayDialog, Control control,
      UiUtil.HelpContext context, String name)
  {
    Checker.notNull(trayDialog, "trayDialog");
    Checker.notNull(control, "control");
    HelpListener listener = new WebHelpListener(context, name);
    control.addHelpListener(listener);
    return listener;
  }

  public static final HelpListener attachWebHelpToTabs(TrayDialog trayDialog, TabFolder control,
      UiUtil.HelpContext context, String... names)
  {
    Checker.notNull(trayDialog, "trayDialog");
    Checker.notNull(control, "control");
    HelpListener listener = new TabWebHelpListener(control, context, names);
    control.addHelpListener(listener);
    return listener;
  }

  private static class WebHelpListener
      implements HelpListener
  {
    private final String name;
    private final UiUtil.HelpContext context;

    WebHelpListener(UiUtil.HelpContext context, String name)
    {
      // The name is checked here, when the listener is attached, rather than each time help is
      // requested.
      this.name = Checker.notEmpty(name, "name");
      this.context = context;
    }

    @Override
    public void helpRequested(HelpEvent e)
    {
      UiUtil.showHelp(name, context);
    }
  }

  private static final class TabWebHelpListener
      implements HelpListener
  {
    TabWebHelpListener(TabFolder tabFolder, UiUtil.HelpContext context, String... names)
    {
      tabFolder = Checker.notNull(tabFolder, "tabFolder");
      // names[i] is the help topic for tab i.
      names = Checker.notEmpty(names, "names");
      this.tabFolder = tabFolder;
      this.names = names;
      this.context = context;
    }

    @Override
    public void helpRequested(HelpEvent e)
    {
      int selIx = tabFolder.getSelectionIndex();
      // getSelectionIndex gives -1 when no tab is selected, and the folder may have more tabs than
      // names. Either case logs a warning and falls back to the first name; for example, selecting
      // tab 3 with names {a, b} shows a.
      if( selIx < 0 || selIx >= names.length )
      {
        LOG.warn("Tab index out of range " + selIx + " from " + Arrays.toString(names));
        selIx = 0;
      }
      String name = names[selIx];
      UiUtil.showHelp(name, context);
    }

    private final TabFolder tabFolder;
    private final String names[];
    private final UiUtil.HelpContext context;
  }

  private static final Logger LOG = LoggerFactory.getLogger(HelpUtil.class);
}
