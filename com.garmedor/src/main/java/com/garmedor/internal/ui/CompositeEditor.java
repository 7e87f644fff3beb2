/*
 * Hosts a split view of a diff document inside an owning workbench part, forwarding most editor
 * calls (site, title, listeners, saving) to that owner. Subclasses supply how the title, image and
 * tooltip are shown, and how property changes are fired. setInput swaps listeners from the old
 * input to the new one, so changes to the document, its properties, or the session name all
 * rebuild the title and tooltip through constructAndSetTitle. createPartControl builds the
 * composite that getMultiViewer needs for its lazily created viewers, and dispose removes the
 * listeners and releases the image.
 */
package com.garmedor.internal.ui;

import com.garmedor.App;
import com.garmedor.DiffDoc;
import com.garmedor.DiffDocAdapter;
import com.garmedor.IDiffDoc;
import com.garmedor.IDiffDocListener;
import com.garmedor.NotifyUtil;
import com.garmedor.Role;
import com.garmedor.interfaces.ISessionBoss;
import com.garmedor.sessions.ISession;
import com.garmedor.ui.IThrobber;
import com.garmedor.ui.ThrobberService;
import com.garmedor.ui.UIMsg;
import com.norvabex.AdaptableHelper;
import com.norvabex.ObjectUtil;
import com.norvabex.StringUtil;
import com.norvabex.ui.IViewHolder;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.IReusableEditor;
import org.eclipse.ui.ISaveablePart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.WorkbenchPart;

/**
 * An editor that hosts the viewers of a diff document on behalf of an owning workbench part.
 */
public abstract class CompositeEditor implements IReusableEditor {

  /**
   * Upper bound in characters for the title shown on the tab; half of it, rounded, is passed to
   * constrainTitle.
   */
  public static final int MAX_TITLE_LENGTH = 60;
  private Composite composite;
  private IEditorInput editorInput;
  private String fullTitle;
  private Image image;
  private ImageDescriptor imageDescriptor;
  private IViewHolder multiViewer;
  /**
   * Rebuilds title and tooltip when the document switches between two-way and three-way, since
   * that changes which names are joined.
   */
  private final IDiffDocListener onDiffDoc = new DiffDocAdapter() {
    @Override
    public void threeWayChanged(boolean threeWay) {
      constructAndSetTitle();
      setTitleToolTip(getTitleToolTip());
    }
  };
  /**
   * Forwards property events from the current input to the overridable propertyChange method.
   */
  private final IPropertyChangeListener onProp = new IPropertyChangeListener() {
    public void propertyChange(PropertyChangeEvent event) {
      CompositeEditor.this.propertyChange(event);
    }
  };
  /**
   * Registered with the app-wide session registry in the constructor and removed in dispose; only
   * renamed sessions affect the title.
   */
  private final ISessionBoss.IChangeListener onSessionBoss = new ISessionBoss.IChangeListener() {
    @Override
    public void sessionsChange(ISessionBoss.ChangeEvent event) {
      if (event.type == ISessionBoss.ChangeEvent.Type.NAME_CHANGED) {
        constructAndSetTitle();
        setTitleToolTip(getTitleToolTip());
      }
    }
  };
  /**
   * The hosting part; site, title, property listeners and saving are all handed to it.
   */
  private final WorkbenchPart owner;
  private IEditorSite site;
  private IThrobber throbber;
  private Image titleImage;

  /**
   * Subscribes to session changes at once, before any input exists, so dispose must run to
   * unsubscribe.
   */
  public CompositeEditor(WorkbenchPart owner) {
    this.owner = owner;

    App.instance().sessionBoss().addListener(onSessionBoss);
  }

  public void addPropertyListener(IPropertyListener listener) {
    owner.addPropertyListener(listener);
  }

  private String constrainTitle(String name) {
    // Math.round(60 / 2f) gives 30, so each name is passed to ellipsize with 30 and 60.
    return StringUtil.ellipsize(name, Math.round(MAX_TITLE_LENGTH / 2f), MAX_TITLE_LENGTH);
  }

  public void constructAndSetTitle() {
    constructFullTitle();

    if (fullTitle != null) {
      int fullLen = fullTitle.length();
      // Keeps the last 60 characters: a 75-character full title becomes fullTitle.substring(15).
      String title = fullLen > MAX_TITLE_LENGTH ? fullTitle.substring(fullLen - MAX_TITLE_LENGTH)
          : fullTitle;
      internalSetTitle(title);
    }
  }

  /**
   * Builds the full tab title from the session name or, without one, from the document names.
   */
  private void constructFullTitle() {
    IDiffDoc doc = getCompositeInput();
    // Needs a current input, because the session id comes from the document.
    ISession session = App.instance().sessionBoss().get(doc.getSessionId());

    // An empty session name falls back to the document names, picking the two-way or three-way
    // pattern.
    if (session != null && session.getName().length() > 0) {
      fullTitle = constrainTitle(session.getName());
    } else if (!doc.isThreeWay()) {
      fullTitle = NLS.bind(UIMsg.CompositeEditor_title_two_way, new Object[] {
          constrainTitle(doc.doc(0, Role.FIRST).getName()),
          constrainTitle(doc.doc(0, Role.SECOND).getName()) });
    } else {
      fullTitle = NLS.bind(UIMsg.CompositeEditor_title_three_way, new Object[] {
          constrainTitle(doc.doc(0, Role.FIRST).getName()),
          constrainTitle(doc.doc(0, Role.ANCESTOR).getName()), constrainTitle(doc.doc(0, Role.SECOND).getName()) });
    }
  }

  /**
   * The composite must exist before getMultiViewer runs, because the view holder is built on it.
   */
  public void createPartControl(Composite parent) {
    composite = new Composite(parent, SWT.NONE);
    composite.setLayout(new FillLayout());
    // Initialize: create the viewers here.
    getMultiViewer();
  }

  public void dispose() {
    App.instance().sessionBoss().removeListener(onSessionBoss);
    // Reads the field rather than getEditorInput, so it detaches exactly what setInput attached.
    DiffDoc input = (DiffDoc) editorInput;

    if (input != null) {
      NotifyUtil.installPropertyListener(input, onProp, false);
      input.removeDiffDocListener(onDiffDoc);
    }

    if (composite != null) {
      // The throbber is only unregistered while the composite still has a live display to look up
      // the service.
      if (throbber != null && !composite.isDisposed()) {
        ThrobberService.getDefault(composite.getDisplay()).removeThrobber(throbber);
      }

      composite.dispose();
      composite = null;
    }

    // Clearing the descriptor too makes a later getImage create a fresh image instead of returning
    // the disposed one.
    if (image != null) {
      image.dispose();
      image = null;
      imageDescriptor = null;
    }
  }

  public void doSave(IProgressMonitor monitor) {
    ISaveablePart part = getSaveableEditorPart();
    if (part != null) {
      part.doSave(monitor);
    }
  }

  public void doSaveAs() {
    ISaveablePart part = getSaveableEditorPart();
    if (part != null) {
      part.doSaveAs();
    }
  }

  protected abstract void firePropertyChange(int propertyId);

  @SuppressWarnings("unchecked")
  public Object getAdapter(Class adapter) {
    // Answers with this editor when it is itself of the asked type, and otherwise asks the view
    // holder, which also forces it to be created.
    return adapter.isInstance(this) ? this : AdaptableHelper.getAdapter(getMultiViewer(), adapter);
  }

  public IDiffDoc getCompositeInput() {
    return (IDiffDoc) getEditorInput();
  }

  public IEditorInput getEditorInput() {
    // An owner that is itself an editor takes priority, so the local field is used only for other
    // owner kinds.
    return owner instanceof IEditorPart ? ((IEditorPart) owner).getEditorInput() : editorInput;
  }

  public IEditorSite getEditorSite() {
    IWorkbenchPartSite s = getSite();
    return s instanceof IEditorSite ? (IEditorSite) s : null;
  }

  public String getFullTitle() {
    return fullTitle;
  }

  public Image getImage() {
    IEditorInput input = getEditorInput();

    if (input != null) {
      ImageDescriptor desc = input.getImageDescriptor();

      // Compared by identity: a new image is created, and the old one disposed, only when the
      // input hands out a different descriptor object.
      if (this.imageDescriptor != desc) {
        if (image != null) {
          image.dispose();
        }
        image = null;
        this.imageDescriptor = desc;

        if (this.imageDescriptor != null) {
          image = this.imageDescriptor.createImage();
        }
      }

      return image;
    }

    return null;
  }

  /**
   * Created once and then reused; later input changes refill it through createViewers in setInput.
   */
  public IViewHolder getMultiViewer() {
    if (multiViewer == null) {
      DiffDoc input = (DiffDoc) getEditorInput();
      multiViewer = new GarmeDorViewHolder(composite);
      multiViewer.createViewers(input, site);
    }

    return multiViewer;
  }

  public ISaveablePart getSaveableEditorPart() {
    return owner instanceof ISaveablePart ? (ISaveablePart) owner : null;
  }

  public IWorkbenchPartSite getSite() {
    return owner.getSite();
  }

  /**
   * Created lazily and only while the composite is alive; before createPartControl or after
   * dispose this returns null.
   */
  public IThrobber getThrobber() {
    if (throbber == null && composite != null && !composite.isDisposed()) {
      throbber = new TitleImageThrobber();
      ThrobberService.getDefault(composite.getDisplay()).addThrobber(throbber);
    }

    return throbber;
  }

  public String getTitle() {
    return owner.getTitle();
  }

  public Image getTitleImage() {
    // An explicitly set title image wins; until one is set, the owner's image is used.
    return titleImage == null ? owner.getTitleImage() : titleImage;
  }

  /**
   * Return the tooltip of the editor {@link #getEditorInput()}.
   */
  public String getTitleToolTip() {
    return getEditorInput().getToolTipText();
  }

  public void init(IEditorSite site, IEditorInput input) throws PartInitException {
    this.site = site;
    setInput(input);
  }

  protected abstract void internalSetTitle(String title);

  protected abstract void internalSetTitleImage(Image titleImage);

  protected abstract void internalSetTitleToolTip(String titleToolTip);

  public boolean isDirty() {
    return getCompositeInput().isDirty();
  }

  public boolean isSaveAsAllowed() {
    return getSaveableEditorPart() != null;
  }

  public boolean isSaveOnCloseNeeded() {
    return isDirty();
  }

  protected void propertyChange(PropertyChangeEvent event) {
    String p = event.getProperty();

    // Dirty changes only fire PROP_DIRTY, and IMAGE reloads the picture; NAME rebuilds the title
    // and tooltip.
    if (p.equals("DIRTY")) {
      firePropertyChange(IEditorPart.PROP_DIRTY);
    } else if (p.equals("IMAGE")) {
      setTitleImage(getImage());
    } else if (p.equals("NAME") || p.equals("DIRTY")) {
      constructAndSetTitle();
      setTitleToolTip(getTitleToolTip());
    }
  }

  public void removePropertyListener(IPropertyListener listener) {
    owner.removePropertyListener(listener);
  }

  public void setFocus() {
    IViewHolder mv = getMultiViewer();

    if (mv != null) {
      mv.getActiveViewer().getControl().setFocus();
    } else if (composite != null) {
      composite.setFocus();
    }
  }

  /**
   * Null passes the type check, while any non-DiffDoc input is rejected before state is touched.
   */
  public void setInput(IEditorInput input) {
    if (input != null && !(input instanceof DiffDoc)) {
      throw new IllegalArgumentException(UIMsg.CompositeEditor_error_invalidInput);
    }

    // Listeners of the old input are removed first, so events from it no longer rebuild this
    // editor's title.
    DiffDoc oldDiffDoc = (DiffDoc) editorInput;

    if (oldDiffDoc != null) {
      NotifyUtil.installPropertyListener(oldDiffDoc, onProp, false);
      oldDiffDoc.removeDiffDocListener(onDiffDoc);
    }

    // Pass the input on to the hosting editor as well.
    if (owner instanceof IReusableEditor && !ObjectUtil.areEqual(input, ((IReusableEditor) owner).getEditorInput())) {
      ((IReusableEditor) owner).setInput(input);
    }

    // Stored after the owner is updated, so getEditorInput reads the owner's input when the owner
    // is an editor.
    editorInput = input;

    // Existing viewers are refilled in place; before the first getMultiViewer call there is
    // nothing to refresh.
    if (multiViewer != null) {
      multiViewer.createViewers(getEditorInput(), site);
    }

    // Listeners are attached only after the viewers are rebuilt, then title, tooltip and image are
    // refreshed and PROP_INPUT is fired last.
    DiffDoc diffDoc = (DiffDoc) input;
    NotifyUtil.installPropertyListener(diffDoc, onProp, true);
    diffDoc.addDiffDocListener(onDiffDoc);

    // Update the editor
    constructAndSetTitle();
    setTitleToolTip(input.getToolTipText());
    setTitleImage(getImage());
    firePropertyChange(IWorkbenchPart.PROP_INPUT);
  }

  /**
   * Remembered so the throbber can restore it when it stops being busy.
   */
  public void setTitleImage(Image image) {
    this.titleImage = image;
    internalSetTitleImage(titleImage);
  }

  public void setTitleToolTip(String toolTip) {
    internalSetTitleToolTip(toolTip);
  }

  /**
   * Busy indicator that animates this editor's title image; it is registered with the display's
   * throbber service by getThrobber.
   */
  private class TitleImageThrobber implements IThrobber {
    private boolean busy;

    private final ListenerList listeners = new ListenerList();

    public void addPropertyChangeListener(IPropertyChangeListener listener) {
      listeners.add(listener);
    }

    public void currentFrameChanged(Image frame) {
      // While busy, each animation frame replaces the title image; otherwise the stored title
      // image is put back.
      internalSetTitleImage(isBusy() ? frame : titleImage);
    }

    public boolean isBusy() {
      return busy;
    }

    public void removePropertyChangeListener(IPropertyChangeListener listener) {
      listeners.remove(listener);
    }

    /**
     * Listeners hear BUSY only on a real change, with the old and new value, so repeated calls
     * with the same value stay silent.
     */
    public void setBusy(boolean value) {
      if (busy != value) {
        boolean old = busy;
        busy = value;
        NotifyUtil.firePropertyChange(listeners, this, "BUSY", old, busy);
      }
    }
  }
}
