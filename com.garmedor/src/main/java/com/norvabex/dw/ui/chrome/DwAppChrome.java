package com.norvabex.dw.ui.chrome;

import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.chrome.toolbar.AppToolbarCanvas;
import com.garmedor.chrome.toolbar.IToolbarAlternateIcon;
import com.garmedor.chrome.toolbar.ToolbarButtonItem;
import com.garmedor.chrome.toolbar.ToolbarCaptions;
import com.garmedor.chrome.toolbar.ToolbarDividerItem;
import com.garmedor.chrome.toolbar.ToolbarDropdownButtonItem;
import com.garmedor.chrome.toolbar.ToolbarItem;
import com.garmedor.chrome.toolbar.ToolbarSegmentedDropdownButtonItem;
import com.garmedor.chrome.toolbar.ToolbarSpacerItem;
import com.garmedor.chrome.toolbar.ToolbarTransientLabelsPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.eclipse.e4.ui.workbench.renderers.swt.TrimmedPartLayout;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * The application chrome: the main toolbar drawn by {@link AppToolbarCanvas} from an
 * {@link AppToolbarModel}, in place of the workbench cool bar.
 */
public final class DwAppChrome {
  private static final String EDITOR_TOOL_BAR = DwAppChrome.class.getName() + ".editorToolBar";

  private DwAppChrome() {
  }

  /** Whether the main toolbar is the chrome toolbar rather than the workbench cool bar. */
  public static boolean isEnabled() {
    return true;
  }

  /** Puts the toolbar of model at the top of the window, above its contents. */
  public static AppToolbarCanvas install(IWorkbenchWindow window, AppToolbarModel model) {
    Shell shell = window.getShell();
    Composite host = shell;
    if (shell.getLayout() instanceof TrimmedPartLayout tpl) {
      // the hidden cool bar's top trim lies in the renderer's limbo shell: the toolbar gets a top trim of its own
      tpl.top = new Composite(shell, SWT.NONE);
      host = tpl.top;
    }
    AppToolbarCanvas canvas = createToolbar(host, model);
    canvas.moveAbove(null);
    if (host != shell) {
      host.setLayout(new TopLayout());
      // below the toolbar: the tool bar that editors' controllers fill, which grows and shrinks with its items
      ToolBarManager editorToolBar = new ToolBarManager(SWT.FLAT | SWT.RIGHT) {
        @Override
        protected void relayout(ToolBar bar, int oldCount, int newCount) {
          shell.layout(true, true);
        }
      };
      editorToolBar.createControl(host);
      shell.setData(EDITOR_TOOL_BAR, editorToolBar);
    }
    canvas.installTransientLabels(() -> shell.layout(true, true), null);
    // the "Show toolbar item labels" setting takes effect when it is applied, not only at the next start
    IPropertyChangeListener labelsPref = e -> {
      if (PrefKey.C_SHOW_TOOLBAR_LABELS.toString().equals(e.getProperty()) && !canvas.isDisposed())
        canvas.setShowToolbarLabels(ToolbarTransientLabelsPolicy.isShowLabelsPreferred());
    };
    PrefUtil.getGlobalPrefs().addPropertyChangeListener(labelsPref);
    canvas.addListener(SWT.Dispose, e -> PrefUtil.getGlobalPrefs().removePropertyChangeListener(labelsPref));
    shell.layout(true, true);
    return canvas;
  }

  /**
   * The tool bar below the toolbar of window, where the controllers of editors put the items that they add to
   * their action bars; null without the chrome.
   */
  public static IToolBarManager editorToolBar(IWorkbenchWindow window) {
    return window.getShell() != null ? (IToolBarManager) window.getShell().getData(EDITOR_TOOL_BAR) : null;
  }

  /** A toolbar canvas in parent holding the items of model, left, center and right. */
  public static AppToolbarCanvas createToolbar(Composite parent, AppToolbarModel model) {
    AppToolbarCanvas canvas = new AppToolbarCanvas(parent, SWT.NONE);
    Display display = canvas.getDisplay();
    canvas.setChromeBackground(display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
    canvas.setChevronForeground(display.getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
    canvas.setInteractionFills(display.getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW),
        display.getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
    canvas.setToolbarItems(toolbarItems(model, canvas, new LocalResourceManager(JFaceResources.getResources(), canvas)));
    return canvas;
  }

  /** The canvas items for model: left group, elastic space, center group, elastic space, right group. */
  static List<ToolbarItem> toolbarItems(AppToolbarModel model, AppToolbarCanvas canvas, ResourceManager images) {
    List<ToolbarItem> items = new ArrayList<>();
    addItems(items, model.left(), canvas, images);
    items.add(ToolbarSpacerItem.flex());
    addItems(items, model.center(), canvas, images);
    items.add(ToolbarSpacerItem.flex());
    addItems(items, model.right(), canvas, images);
    return items;
  }

  private static void addItems(List<ToolbarItem> items, List<AppToolbarNode> nodes, AppToolbarCanvas canvas,
      ResourceManager images) {
    for (AppToolbarNode node : nodes) {
      IAction action = node.action();
      if (action != null) {
        // The canvas reads the action's state when it paints, so it repaints when that changes.
        IPropertyChangeListener repaint = e -> {
          if (!canvas.isDisposed())
            canvas.getDisplay().asyncExec(() -> {
              if (!canvas.isDisposed())
                canvas.redraw();
            });
        };
        action.addPropertyChangeListener(repaint);
        canvas.addListener(SWT.Dispose, e -> action.removePropertyChangeListener(repaint));
      }
      switch (node.kind()) {
        case ACTION -> items.add(new ToolbarButtonItem(icon(action, images), tooltip(action), action::isEnabled,
            () -> run(action, canvas), caption(action)));
        case SEGMENTED_DROPDOWN -> items.add(new ToolbarSegmentedDropdownButtonItem(icon(action, images),
            tooltip(action), action::isEnabled, () -> run(action, canvas), node.presenter(), caption(action)));
        case UNIFIED_DROPDOWN -> items.add(new ToolbarDropdownButtonItem(icon(action, images), tooltip(action),
            action::isEnabled, node.presenter(), caption(action)));
        case GAP -> items.add(ToolbarSpacerItem.gap(node.width()));
        case DIVIDER -> items.add(new ToolbarDividerItem());
      }
    }
  }

  private static void run(IAction action, AppToolbarCanvas canvas) {
    Event event = new Event();
    event.widget = canvas;
    event.display = canvas.getDisplay();
    action.runWithEvent(event);
  }

  private static Supplier<Image> icon(IAction action, ResourceManager images) {
    return () -> {
      ImageDescriptor descriptor = action.getImageDescriptor();
      if (action instanceof IToolbarAlternateIcon alternate && alternate.showsAlternateIcon()
          && alternate.alternateIconDescriptor() != null)
        descriptor = alternate.alternateIconDescriptor();
      return descriptor != null ? images.create(descriptor) : null;
    };
  }

  private static Supplier<String> tooltip(IAction action) {
    return () -> action.getToolTipText() != null ? action.getToolTipText() : ToolbarCaptions.prepare(action.getText());
  }

  private static Supplier<String> caption(IAction action) {
    return () -> ToolbarCaptions.prepare(action.getText());
  }

  /** Gives the toolbar, and below it the editor's tool bar, the whole width of the window's top trim. */
  private static final class TopLayout extends Layout {
    @Override
    protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
      Point size = new Point(0, 0);
      for (Control child : composite.getChildren()) {
        if (shows(child)) {
          Point childSize = child.computeSize(wHint, SWT.DEFAULT, flushCache);
          size.x = Math.max(size.x, childSize.x);
          size.y += childSize.y;
        }
      }
      return new Point(size.x, hHint != SWT.DEFAULT ? hHint : size.y);
    }

    @Override
    protected void layout(Composite composite, boolean flushCache) {
      var area = composite.getClientArea();
      int y = area.y;
      for (Control child : composite.getChildren()) {
        int height = shows(child) ? child.computeSize(area.width, SWT.DEFAULT, flushCache).y : 0;
        child.setBounds(area.x, y, area.width, height);
        y += height;
      }
    }

    private static boolean shows(Control child) {
      return child.getVisible() && !(child instanceof ToolBar bar && bar.getItemCount() == 0);
    }
  }
}
