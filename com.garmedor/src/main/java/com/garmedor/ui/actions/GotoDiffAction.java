/*
 * Runs a diff view's jump to the next or previous delta, picking which delta kinds count from the
 * MOD1/MOD2 modifiers the user is holding. Display-wide key filters keep the modifier bitmask
 * `mod` up to date and, for the tool-bar instance, also trigger the jump on MOD1+arrow. Every
 * modifier change, delta change or selection change leads to `update()`, which recomputes
 * enablement from the view's delta iterator with the same kind set that `run()` would use.
 * `dispose()` detaches the delta listener and nulls the view, after which key events are ignored;
 * the key filters come off only when the view's control fires its Dispose event.
 */
package com.garmedor.ui.actions;

import com.garmedor.Delta;
import com.garmedor.ImageCache;
import com.garmedor.ImageConst;
import com.garmedor.Msg;
import com.garmedor.interfaces.IDiffModel;
import com.garmedor.internal.GarmeDorPlugin;
import com.garmedor.ui.ControlUtil;
import com.garmedor.ui.DiffView;
import com.garmedor.ui.IDeltaIterator;
import com.garmedor.ui.IDeltaListener;
import com.garmedor.ui.UiUtil;
import com.norvabex.eclipse.util.Goto;
import com.norvabex.ui.swt.KeyUtil;
import com.norvabex.util.IDisposable;
import com.norvabex.util.OS;

import java.util.Collections;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.texteditor.IUpdate;

/**
 * An action chaining to the next/previous diffs.
 */
public class GotoDiffAction extends ResourceAction implements IDisposable, IUpdate {

  /**
   * Holds only CHANGED deltas; it is filled once in the static block and shared by every instance.
   */
  private static final Set<Delta> CHANGED= new HashSet<>();
  
  /**
   * Holds ADDED, DELETED and CHANGED deltas; it is filled once in the static block.
   */
  private static final Set<Delta> DIFFS= new HashSet<>();

  /**
   * The {@link Goto} for this action to chain to the next/previous diffs.
   */
  private final Goto go;

  /**
   * The {@link DiffView} for that we are the action.
   */
  private DiffView dView;

  /**
   * MOD1 alone selects all three kinds, and MOD1+MOD2 selects CHANGED only. Any other combination,
   * including 0 or MOD2 alone, gives an empty set; for example, mod = MOD1|MOD2 fails the first
   * test and returns CHANGED.
   */
  public static Set<Delta> delta(int mod) {
    if (isSetImpl(mod, SWT.MOD1) && !isSetImpl(mod, SWT.MOD2)) {
      return DIFFS;
    }
    else if (isSetImpl(mod, SWT.MOD1) && isSetImpl(mod, SWT.MOD2)) {
      return CHANGED;
    }
    return Collections.emptySet();
  }

  /**
   * Creates this {@link Action} for the specified {@link DiffView} and {@link Goto}
   * operation.
   * @param bundle the resource bundle holding the action's texts
   * @param go the operation to perform when the action is run
   * @param dView the {@link DiffView} to operate on
   * @param toolBar whether the action is placed on the tool bar
   */
  public GotoDiffAction(ResourceBundle bundle, Goto go, DiffView dView, boolean toolBar) {
    // The direction picks the resource-key prefix, so the bundle must hold entries under both
    // "GotoNextDiffAction." and "GotoPreviousDiffAction.".
    super(GarmeDorPlugin.getPluginId(), bundle, (go == Goto.NEXT) ? "GotoNextDiffAction." : "GotoPreviousDiffAction.",
      Action.AS_PUSH_BUTTON);
    this.go= go;
    this.dView= dView;

    final String mod1= KeyUtil.acceleratorText(SWT.MOD1, 0);
    final String mod2= KeyUtil.acceleratorText(SWT.MOD2, 0);

    if (this.go == Goto.NEXT) {
      setId(toolBar ? "nextDeltaTB" : "nextDelta");
      setActionDefinitionId("com.garmedor.ui.navigate.nextDiff");

      final String accel1= KeyUtil.acceleratorText(SWT.MOD1, SWT.ARROW_DOWN);
      final String accel2= KeyUtil.acceleratorText(SWT.MOD1 | SWT.MOD2, SWT.ARROW_DOWN, true);

      // The six accelerator texts fill the placeholders of the tool-tip message in this exact
      // order.
      setToolTipText(NLS.bind(Msg.NextDiffAction_toolTip, new String[] {accel1, mod1, mod2, mod1, mod2, accel2}));

    }
    else {
      final String accel1= KeyUtil.acceleratorText(SWT.MOD1, SWT.ARROW_UP);
      final String accel2= KeyUtil.acceleratorText(SWT.MOD1 | SWT.MOD2, SWT.ARROW_UP, true);

      setId(toolBar ? "previousDeltaTB" : "previousDelta");
      setActionDefinitionId("com.garmedor.ui.navigate.previousDiff");

      setToolTipText(NLS.bind(Msg.PreviousDiffAction_toolTip, new String[] {accel1, mod1, mod2, mod1, mod2, accel2}));
    }

    // onDiff is already set here because field initializers run right after the super call, before
    // the rest of the constructor.
    dView.addDeltaListener(onDiff);

    // Only the tool-bar instance gets the large icons, and not on OSX.
    if (toolBar && !OS.OSX) {
      setImageDescriptor(ImageCache.getImageDescriptor((go == Goto.NEXT) ? ImageConst.NEXT_DIFF_32() : ImageConst
        .PREVIOUS_DIFF_32()));
      setDisabledImageDescriptor(ImageCache.getImageDescriptor((go == Goto.NEXT) ? ImageConst.NEXT_DIFF_32_DL() :
        ImageConst.PREVIOUS_DIFF_32_DL()));
    }

    final Control control= this.dView.getControl();
    final Display display= control.getDisplay();
    final Listener listener= new Listener() {

      @Override
      public void handleEvent(Event event) {
        // Once dispose() has nulled the view, key events are dropped, but a Dispose event still
        // falls through so the filters get removed.
        if ((dView == null) && (event.type != SWT.Dispose)) {
          return;
        }
        switch (event.type) {
          case SWT.KeyUp:
            // Each flag is true when the event's key is not that modifier but the state mask still
            // reports it; when the tracked bit disagrees with this flag, the bit is cleared.
            boolean keyUp1= !KeyUtil.hasKey(event, SWT.MOD1) && KeyUtil.hasMask(event, SWT.MOD1);
            boolean keyUp2= !KeyUtil.hasKey(event, SWT.MOD2) && KeyUtil.hasMask(event, SWT.MOD2);

            boolean changed= false;

            if (isSet(SWT.MOD1) != keyUp1) {
              mod&= ~SWT.MOD1;
              changed= true;
            }
            if (isSet(SWT.MOD2) != keyUp2) {
              mod&= ~SWT.MOD2;
              changed= true;
            }

            final boolean structure= dView.docType().isStructure();

            // Enablement is recomputed only if this view is the active delta view of its document
            // type and a bit actually changed.
            if ((UiUtil.getActiveDeltaView(structure, null) == dView) && changed) {
              update();
            }

            break;

          case SWT.KeyDown:
            boolean keyDown1= KeyUtil.hasKey(event, SWT.MOD1) || KeyUtil.hasMask(event, SWT.MOD1);
            boolean keyDown2= KeyUtil.hasKey(event, SWT.MOD2) || KeyUtil.hasMask(event, SWT.MOD2);

            boolean changed2= false;

            if (isSet(SWT.MOD1) != keyDown1) {
              // Each bit is set or cleared to match whether the key or the state mask reports the
              // modifier.
              mod= keyDown1 ? (mod | SWT.MOD1) : (mod & ~SWT.MOD1);
              changed2= true;
            }
            if (isSet(SWT.MOD2) != keyDown2) {
              mod= keyDown2 ? (mod | SWT.MOD2) : (mod & ~SWT.MOD2);
              changed2= true;
            }

            if (ControlUtil.isFocusControl(dView.getControl())) {
              if (changed2) {
                update();
              }

              // Only the instance built with toolBar true performs the jump here, and only for
              // MOD1 without MOD2 plus the arrow matching its direction.
              if (isSet(SWT.MOD1) && toolBar) {
                if (KeyUtil.hasKey(event, SWT.ARROW_DOWN) && (go == Goto.NEXT) && !isSet(SWT.MOD2)) {
                  run();
                }
                if (KeyUtil.hasKey(event, SWT.ARROW_UP) && (go == Goto.PREVIOUS) && !isSet(SWT.MOD2)) {
                  run();
                }
              }
            }

            break;

          case SWT.Dispose:
            display.removeFilter(SWT.KeyDown, this);
            display.removeFilter(SWT.KeyUp, this);

            break;

          default:
            // Filters are added only for KeyDown and KeyUp and a listener only for Dispose, so any
            // other type is rejected.
            throw new IllegalArgumentException("event.type");
        }
      }
    };

    display.addFilter(SWT.KeyDown, listener);
    display.addFilter(SWT.KeyUp, listener);
    control.addListener(SWT.Dispose, listener);

    // Sets the initial enablement; mod is still 0 at this point, so the empty kind set is checked.
    update();
  }

  /**
   * Called when the relevant {@link DiffView} determines new diffs exist or simply
   * changed its current diff.
   */
  private final IDeltaListener onDiff= new IDeltaListener() {

    @Override
    public void deltasChanged() {
      update();
    }

    @Override
    public void selectionChanged(boolean reveal) {
      update();
    }
  };

  /**
   * Releases all resources and listeners allocated by this action.
   */
  @Override
  public void dispose() {
    // A second call does nothing, because the view is already null.
    if (dView != null) {
      dView.removeDeltaListener(onDiff);
      dView= null;
    }
  }

  /**
   * Bitmask of the MOD1/MOD2 modifiers that the key filters last saw held; it starts at 0.
   */
  private int mod;

  public boolean isSet(int mod) {
    return isSetImpl(this.mod, mod);
  }

  private static boolean isSetImpl(int master, int mod) {
    // True only if every bit of mod is present in master; e.g. master = MOD1 and mod = MOD1|MOD2
    // give false.
    if ((master & mod) == mod) {
      return true;
    }
    return false;
  }

  /*
   * (non Javadoc)
   * @see org.eclipse.jface.action.Action#run()
   */
  @Override
  public void run() {
    if (dView == null) {
      return;
    }

    final IDeltaIterator deltaIt= dView;
    // The kind set comes from the current modifiers, so the jump uses the same set that update()
    // used for enablement.
    final Set<Delta> delta= delta(mod);

    if (go == Goto.NEXT) {
      deltaIt.nextDelta(delta);

    }
    else {
      deltaIt.previousDelta(delta);
    }
  }

  /**
   * Updates the enablement of this action.<br>
   * Reads the enablement of the {@link IDeltaIterator} from {@link DiffView} for
   * {@link Delta}s to jump to.
   */
  @Override
  public void update() {
    if (dView == null) {
      return;
    }
    boolean enabled= false;

    final IDiffModel dModel= dView.deltaModel();

    // Enablement needs a non-empty model and an input that is not working, and then the iterator
    // must have a delta in this direction.
    enabled= (dModel != null) ? !dModel.isEmpty() : false;
    if (enabled) {
      enabled= !dView.getInput().isWorking();
    }
    if (enabled) {

      final IDeltaIterator deltaIt= dView;

      if (deltaIt != null) {
        final Set<Delta> delta= delta(mod);
        enabled= (go == Goto.NEXT) ? deltaIt.hasNextDelta(delta) : deltaIt.hasPreviousDelta(delta);

      }
      else {
        enabled= false;
      }
    }

    // Update the actions enablement and all actions bars if changed.
    final boolean changed= enabled ^ isEnabled();
    setEnabled(enabled);

    if (changed && (dView != null)) {
      final IActionBars bars= dView.controller().getActionBars();

      if (bars != null) {
        bars.updateActionBars();
      }
    }
  }

  static {
    CHANGED.add(new Delta(com.garmedor.script.Delta.Kind.CHANGED));
    DIFFS.add(new Delta(com.garmedor.script.Delta.Kind.ADDED));
    DIFFS.add(new Delta(com.garmedor.script.Delta.Kind.DELETED));
    DIFFS.add(new Delta(com.garmedor.script.Delta.Kind.CHANGED));
  }

}
