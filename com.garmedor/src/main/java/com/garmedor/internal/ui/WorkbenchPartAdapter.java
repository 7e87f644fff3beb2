package com.garmedor.internal.ui;

import com.garmedor.App;
import com.garmedor.DeltaDoc;
import com.garmedor.DeltaDocAdapter;
import com.garmedor.NotifyUtil;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDeltaDocListener;
import com.garmedor.interfaces.IDocBoss;
import com.garmedor.theme.ThemeBoss;
import com.garmedor.ui.IThrobber;
import com.norvabex.AdaptableUtil;
import com.norvabex.ObjectUtil;
import com.norvabex.jface.util.IViewHolder;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.IReusableEditor;
import org.eclipse.ui.ISaveablePart;
import org.eclipse.ui.IWorkbenchPartConstants;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.WorkbenchPart;

/**
 * Implements WorkbenchPart methods and helper methods for interoperability
 * between an view/editor and the workbench part.
 * <p>
 * This is not API.
 * </p>
 */
public abstract class WorkbenchPartAdapter implements IReusableEditor 
{
	private final static Logger LOG = LoggerFactory.getLogger(WorkbenchPartAdapter.class);
	
	/**
	 * The adapted part
	 */
	private WorkbenchPart adaptedPart;
	/**
	 * The editor input.
	 */
	private IEditorInput editorInput;
	/**
	 * The editor site
	 */
	private IEditorSite site;
	/**
	 * The view holder.
	 */
	private IViewHolder viewHolder;
	/**
	 * The actual view parent. Typically used as a parent by the view holder.
	 */
	private Composite viewParent;
	
	/**
	 * Default constructor
	 * 
	 * @param adaptedPart The adapted {@link WorkbenchPart}
	 */
	public WorkbenchPartAdapter(WorkbenchPart adaptedPart)
	{
		this.adaptedPart = adaptedPart;
		if (LOG.isInfoEnabled())
			LOG.info("WorkbenchPartAdapter.constructor(): " + hashCode());
		
		// Registered on construction and removed only in dispose(), so every adapter must be
		// disposed.
		App.instance().docBoss().addListener(onDeltaDoc);
	}
	
	/**
	 * Adds an {@link IPropertyListener} to the adapted part
	 * 
	 * @param listener The listener to add
	 */
	public void addPropertyListener(IPropertyListener listener)
	{
		adaptedPart.addPropertyListener(listener);
	}
	
	public static final int MAX_TITLE_LENGTH = 60;
	
	/**
	 * The full title. 
	 * We keep a local version of the full title so we don't have to constantly construct it.
	 */
	private String fullTitle;
	
	/**
	 * Constructs and sets the title for the attached part.
	 */
	public void constructAndSetTitle()
	{
		IDeltaDoc dDoc = deltaDoc();
		if (dDoc == null)
			return;
		
		// Titles longer than MAX_TITLE_LENGTH keep their last 60 characters; a 75 character title
		// drops its first 15.
		fullTitle = DeltaDoc.constructFullTitle(deltaDoc(), false);
		String title = fullTitle;
		if (title != null)
		{
			// Keep only the trailing part of overly long titles
			int titleLength = title.length();
			if (titleLength > MAX_TITLE_LENGTH)
				title = title.substring(titleLength - MAX_TITLE_LENGTH);
			setTitle(title);		
		}
		setTitleImage(getImage());
	}
	
	/**
	 * Listener to document changed event i.e. is this adapted part actually affected.
	 */
	private final IDocBoss.IDeltaDocStateListener onDeltaDoc = new IDocBoss.IDeltaDocStateListener()
	{
		@Override
		public void deltaDocChanged(IDocBoss.ChangeEvent e)
		{
			if (e.type == IDocBoss.ChangeEvent.Type.NAME)
			{
				constructAndSetTitle();
				setTitleToolTip(getTitleToolTip());
			}
		}
	};
	
	/**
	 * Listener for changes of the document's three-way state.
	 */
	private final IDeltaDocListener onDiffDoc = new DeltaDocAdapter()
	{
		@Override
		public void threeWayChanged(boolean threeWay)
		{
			constructAndSetTitle();
			setTitleToolTip(getTitleToolTip());
		}
	};
	
	/**
	 * Part control creation listener
	 * 
	 * @param parent The parent control passed from Eclipse.
	 */
	public void createPartControl(Composite parent)
	{	
		viewParent = new Composite(parent, SWT.NONE);
		// Turning the spinner off on dispose stops its timer chain and releases the frame image
		// held by the throbber.
		viewParent.addDisposeListener(e -> {
			if (spinner != null)
				spinner.setBusy(false);
		});
		FillLayout fl = new FillLayout();
		fl.marginHeight = 0;
		fl.marginWidth = 0;
		viewParent.setLayout(fl);
		viewHolder();
	}

	/**
	 * The attached document.
	 * 
	 * @return The delta document or null if no input is attached.
	 */
	public IDeltaDoc deltaDoc()
	{
		return (IDeltaDoc)getEditorInput();
	}
	
	/**
	 * Dispose the part
	 */
	public void dispose()
	{
		if (LOG.isInfoEnabled())
			LOG.info("WorkbenchPartAdapter.dispose(): " + hashCode());
		// The document listener registered in the constructor is removed here; without it the
		// shared doc boss would keep this adapter reachable.
		App.instance().docBoss().removeListener(onDeltaDoc);
		
		DeltaDoc input = (DeltaDoc)editorInput;
		if (input != null)
		{
			NotifyUtil.installPropertyListener(input, onProp, false);
			input.removeDiffDocListener(onDiffDoc);
		}
		editorInput = null;
		if (image != null)
		{
			image.dispose();
			image = null;
		}
		imgDescriptor = null;
		// After dispose the adapted part is null, so methods delegating to it such as getSite and
		// getTitle must not be called.
		adaptedPart = null;
	}
	
	/**
	 * Convenience method to perform the actual save operation.
	 * 
	 * @param monitor The progress monitor
	 */
	public void doSave(IProgressMonitor monitor)
	{
		ISaveablePart saveableEditor = getSaveableEditorPart();
		if (saveableEditor != null)
			saveableEditor.doSave(monitor);
	}

	/**
	 * Convenience method to perform the actual save-as operation.
	 */
	public void doSaveAs()
	{
		ISaveablePart saveableEditor = getSaveableEditorPart();
		if (saveableEditor != null)
			saveableEditor.doSaveAs();
	}
	
	/**
	 * Fires property changes.
	 * 
	 * @param propertyId The property Id.
	 */
	protected abstract void firePropertyChange(int propertyId);
	
	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	public <T> T getAdapter(Class<T> adapter)
	{
		return adapter.isInstance(this) ? (T)this : AdaptableUtil.getAdapter(viewHolder(), adapter);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IEditorInput getEditorInput()
	{
		// Input reported by an adapted editor takes precedence; the locally stored input is used
		// only when the editor has none.
		if (adaptedPart instanceof IEditorPart)
		{
			IEditorInput fromWorkbench = ((IEditorPart)adaptedPart).getEditorInput();
			if (fromWorkbench != null)
				return fromWorkbench;
		}
		return editorInput;
	}

	/**
	 * {@inheritDoc}
	 */
	public IEditorSite getEditorSite()
	{
		IWorkbenchPartSite site = getSite();
		return (site instanceof IEditorSite) ? (IEditorSite)site : null;
	}
	
	/**
	 * The full title.
	 * 
	 * @return The full title.
	 */
	public String getFullTitle()
	{
		return fullTitle;
	}
	
	/**
	 * The image created from {@link #imgDescriptor}; created lazily.
	 */
	private Image image;
	
	/**
	 * The last image descriptor. Used to ensure we update the image
	 * if there's a new descriptor returned from {@link IEditorInput#getImageDescriptor()}.
	 */
	private ImageDescriptor imgDescriptor;
	
	/**
	 * Returns the image for the title
	 * 
	 * @return The title image
	 */
	public Image getImage()
	{
		IEditorInput input = getEditorInput();
		if (input != null)
		{
			ImageDescriptor imageDescriptor = input.getImageDescriptor();
			// Descriptors are compared by identity; a new descriptor instance, even for the same
			// picture, disposes the old image and creates a fresh one.
			if (imgDescriptor != imageDescriptor)
			{
				if (image != null)
				{
					// This adapter owns the image created from the descriptor and must dispose it
					// before replacing it.
					image.dispose();
					image = null;
				}
				imgDescriptor = imageDescriptor;
				if (imgDescriptor != null)
					image = imgDescriptor.createImage();
			}
			return image;
		}
		return null;
	}
	
	/**
	 * The saveable editor part of the adapted part
	 * 
	 * @return The saveable editor part of the adapted part
	 */
	public ISaveablePart getSaveableEditorPart()
	{
		return (adaptedPart instanceof ISaveablePart) ? (ISaveablePart)adaptedPart : null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IWorkbenchPartSite getSite()
	{
		return adaptedPart.getSite();
	}
	
	/**
	 * Size in pixels of the spinner on the title image.
	 */
	private static final int TITLE_SPINNER_SIZE = 16;
	
	/**
	 * The number of segments that the throbber frame animation will consist of.
	 */
	private static final int TITLE_SPINNER_SEGMENTS = 12;

	/**
	 * The delay between the spinner frame animations.
	 */
	private static final int TITLE_SPINNER_DELAY_MS = 80;

	/**
	 * The arc length in degrees of each spinner segment.
	 */
	private static final int TITLE_SPINNER_ARC_DEGREES = 28;
	
	private IThrobber spinner;
	/**
	 * A throbber that animates a spinner on the title image while busy and otherwise shows the base title image.
	 */
	private class TitleImageThrobber implements IThrobber
	{
		private final ListenerList<IPropertyChangeListener> listeners = new ListenerList<>();

		@Override
		public void addPropertyListener(IPropertyChangeListener listener) 
		{
			listeners.add(listener);
		}

		/**
		 * Does nothing; frames are set directly as the part's title image.
		 * 
		 * @param currentFrame The current frame image. May be null.
		 */
		@Override
		public void currentFrameChanged(Image currentFrame)
		{
			
		}
		
		private boolean busy;
		
		/**
		 * Whether this class is currently in a busy state.
		 * 
		 * @return {@code true} if in a busy state.
		 */
		@Override
		public boolean isBusy()
		{
			return busy;
		}

		@Override
		public void removePropertyListener(IPropertyChangeListener listener) 
		{
			listeners.remove(listener);
		}
		
		/**
		 * Sets whether this throbber should be busy or not.
		 * 
		 * @param newBusy Whether this throbber should be busy.
		 */
		@Override
		public void setBusy(boolean newBusy)
		{
			if (busy == newBusy)
				return;
			boolean old = busy;
			busy = newBusy;
			NotifyUtil.firePropertyChange(listeners, this, "BUSY", old, busy);
			if (busy)
				start();
			else
				stop();
		}
		
		/**
		 * Whether the throbber is currently running.
		 * State variable to prevent double-scheduling.
		 */
		private boolean running;
		
		private int frame;
		private Image currentFrameImage;
		
		private void start() 
		{
			if (!running && viewParent != null && !viewParent.isDisposed()) 
			{
				running = true;
				schedule();
			}
		}

		/**
		 * Stops the throbber, disposing its image and (if still attached) restoring the base title image. 
		 * Idempotent: safe to call repeatedly.
		 */
		private void stop() 
		{
			running = false;
			if (currentFrameImage != null && !currentFrameImage.isDisposed())
			{
				currentFrameImage.dispose();
				currentFrameImage = null;
			}
			// The base image is restored only while the parent and titleImg are both alive; after
			// disposal there is nothing to draw on.
			if (viewParent != null && !viewParent.isDisposed() && titleImg != null && !titleImg.isDisposed())
			{
				setTitleImageImpl(titleImg);
			}
		}

		/**
		 * Schedules the next frame on a delay, as long as we're running and the window still exists.
		 */
		private void schedule() 
		{
			if (!running || viewParent == null || viewParent.isDisposed()) return;
			viewParent.getDisplay().timerExec(TITLE_SPINNER_DELAY_MS, () -> {
				// The timer can fire after stop() or after the parent is disposed; checking again
				// here ends the chain instead of drawing onto a dead display.
				if (viewParent == null || viewParent.isDisposed() || !running)
					return;
				// Frame wraps to stay in 0..TITLE_SPINNER_SEGMENTS - 1, which the relative index
				// calculation in renderFrame relies on.
				frame = (frame + 1) % TITLE_SPINNER_SEGMENTS;
				renderFrame();
				// Rescheduling from inside the callback keeps exactly one pending timer per
				// running throbber; start() sets running before the first schedule so a second
				// start does not add another chain.
				schedule();
			});
		}

		private void renderFrame() 
		{
			if (viewParent == null || viewParent.isDisposed()) return;

			// Each frame replaces the previous image, which is disposed first so only one frame
			// image is held at a time.
			if (currentFrameImage != null && !currentFrameImage.isDisposed()) {
				currentFrameImage.dispose();
				currentFrameImage = null;
			}

			// Fill with the widget background, then draw spinner arcs with fading alpha.
			currentFrameImage = new Image(viewParent.getDisplay(), TITLE_SPINNER_SIZE, TITLE_SPINNER_SIZE);

			GC gc = new GC(currentFrameImage);
			try 
			{
				gc.setAntialias(SWT.ON);
				gc.setBackground(viewParent.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
				gc.fillRectangle(0, 0, TITLE_SPINNER_SIZE, TITLE_SPINNER_SIZE);

				final int strokeWidth = 2;
				int cx = TITLE_SPINNER_SIZE / 2;
				int cy = TITLE_SPINNER_SIZE / 2;
				// Radius is 16 / 2 - 2 = 6, so the arc box runs from 2 to 14 and the 2 pixel
				// stroke stays inside the 16 pixel image.
				int r = (TITLE_SPINNER_SIZE / 2) - strokeWidth;

				gc.setLineWidth(strokeWidth);

				// Pick the arc color according to light/dark theme.
				boolean dark = ThemeBoss.INSTANCE.isEffectiveDarkTheme();
				final Color base = dark
						? new Color(viewParent.getDisplay(), 220, 220, 220)
						: new Color(viewParent.getDisplay(), 90, 90, 90);

				gc.setForeground(base);

				// Draw segments: brightest at `frame`, fading as we go around.
				for (int i = 0; i < TITLE_SPINNER_SEGMENTS; i++) 
				{
					// Adding TITLE_SPINNER_SEGMENTS keeps the left operand non-negative so the
					// Java remainder stays in 0..11; with frame 3, segment 1 gives (1 + 12 - 3) %
					// 12 = 10.
					int relative = (i + TITLE_SPINNER_SEGMENTS - frame) % TITLE_SPINNER_SEGMENTS;
					// With 12 segments the step is 255 / 12 = 21 in integer math, so alpha runs
					// from 255 at the current frame down to 255 - 11 * 21 = 24 for the segment
					// just behind it; the step never reaches zero.
					int alpha = 255 - (relative * (255 / TITLE_SPINNER_SEGMENTS));
					gc.setAlpha(alpha);

					// Segments start every 360 / 12 = 30 degrees and each spans 28 degrees,
					// leaving a 2 degree gap between neighbours.
					int startAngle = i * 360 / TITLE_SPINNER_SEGMENTS;
					gc.drawArc(cx - r, cy - r, r * 2, r * 2, startAngle, TITLE_SPINNER_ARC_DEGREES);
				}

				gc.setAlpha(255);
				base.dispose();
			} 
			finally 
			{
				gc.dispose();
			}

			// Frames go through setTitleImageImpl rather than setTitleImage so titleImg keeps the
			// base image that stop() restores.
			setTitleImageImpl(currentFrameImage);
		}
	}


	/**
	 * Gets the throbber for this view. Returns null if no throbber exists yet
	 * and the view parent is not created or already disposed.
	 * 
	 * @return The throbber
	 */
	public IThrobber getThrobber() {
		if (spinner != null) {
			return spinner;
		} else if (viewParent != null && !viewParent.isDisposed())
		{
			// The throbber is created lazily and only once a live view parent exists, so callers
			// get null before createPartControl and after disposal.
			spinner = new TitleImageThrobber();
		}
		return spinner;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getTitle()
	{
		return adaptedPart.getTitle();
	}
	
	/**
	 * The last title image set. When null, the adapted part's title image is used.
	 */
	private Image titleImg;
	
	/**
	 * {@inheritDoc}
	 */
	public Image getTitleImage()
	{
		return titleImg == null ? adaptedPart.getTitleImage() : titleImg;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getTitleToolTip()
	{
		IEditorInput input = getEditorInput();
		return input != null ? input.getToolTipText() : "";
	}
	
	/**
	 * Initializes the editor part with a site and input.
	 * 
	 * @param site The editor site to initialize the part with.
	 * @param input The editor input to initialize the part with.
	 */
	public void init(IEditorSite site, IEditorInput input) throws PartInitException
	{
		this.site = site;
		setInput(input);
	}
	
	/**
	 * Returns whether the contents of this part have changed since the last save operation.
	 * 
	 * @return {@code true} if the contents have been modified and need saving.
	 */
	public boolean isDirty()
	{
		IDeltaDoc dDoc = deltaDoc();
		return dDoc != null ? dDoc.isModified() : false;
	}

	/**
	 * Returns whether the "save as" operation is supported by this part.
	 * 
	 * @return {@code true} if "save as" is supported.
	 */
	public boolean isSaveAsAllowed()
	{
		return getSaveableEditorPart() != null;
	}

	/**
	 * Returns whether the contents of this part should be saved when the part
	 * is closed; same as {@link #isDirty()}.
	 * 
	 * @return {@code true} if the contents should be saved.
	 */
	public boolean isSaveOnCloseNeeded() 
	{
		return isDirty();
	}
	
	/**
	 * The listener for the {@link DeltaDoc} object. 
	 */
	private final IPropertyChangeListener onProp = e -> propertyChange(e);
	
	/**
	 * Property change listener for {@link DeltaDoc}
	 * 
	 * @param e The property changes
	 */
	protected void propertyChange(PropertyChangeEvent e)
	{		
		String prop = e.getProperty();
		if (prop.equals("IMAGE"))
		{
			setTitleImage(getImage());
		}
		else if (prop.equals("NAME") || prop.equals("MODIFIED"))
		{
			constructAndSetTitle();
			setTitleToolTip(getTitleToolTip());
			// Only MODIFIED affects the dirty state, so PROP_DIRTY is fired for it alone while
			// NAME just refreshes title and tool tip.
			if (prop.equals("MODIFIED"))
				firePropertyChange(IWorkbenchPartConstants.PROP_DIRTY);
		}
	}
	
	/**
	 * Removes an {@link IPropertyListener} from the adapted part
	 * 
	 * @param listener The listener to remove
	 */
	public void removePropertyListener(IPropertyListener listener)
	{
		adaptedPart.removePropertyListener(listener);
	}

	/**
	 * Sets the focus to the content of the part.
	 */
	public void setFocus()
	{
		IViewHolder viewHolder = viewHolder();
		if (viewHolder != null && viewHolder.activeView() != null)
			viewHolder.activeView().control().setFocus();
		else if (viewParent != null)
			viewParent.setFocus();
	}

	/**
	 * Initializes the editor part with an IEditorInput when the editor is attached.
	 * @param newInput The IEditorInput which will be used to initialize this part
	 */
	@Override
	public void setInput(IEditorInput newInput)
	{
		// Only DeltaDoc inputs are accepted because listeners and casts below, and in dispose(),
		// assume that type.
		if (!(newInput instanceof DeltaDoc))
			throw new IllegalArgumentException("newInput");
		
		DeltaDoc oldDoc, newDoc;

		oldDoc = (DeltaDoc)editorInput;
		if (oldDoc != null)
		{
			// Listeners on the previous document are removed before switching so it no longer
			// drives this part's title.
			NotifyUtil.installPropertyListener(oldDoc, onProp, false);
			oldDoc.removeDiffDocListener(onDiffDoc);
		}
		
		newDoc = (DeltaDoc)newInput;
		if (adaptedPart instanceof IReusableEditor)
		{
			// When the editor already holds this input only the three-way listener is added here;
			// otherwise the input is handed on to the adapted editor.
			if ((adaptedPart instanceof IReusableEditor) && !ObjectUtil.areEqual(newInput, ((IReusableEditor)adaptedPart).getEditorInput()))
				((IReusableEditor)adaptedPart).setInput(newInput);
			else
				newDoc.addDiffDocListener(onDiffDoc);
		}
		
		editorInput = newInput;
		// Views are rebuilt for the new input only if the holder already exists; otherwise
		// viewHolder() builds them on first use.
		if (viewHolder != null)
			viewHolder.createViews(getEditorInput(), site);
		
		// The property listener is installed before the title is built so later NAME, MODIFIED and
		// IMAGE changes keep the title in sync.
		NotifyUtil.installPropertyListener(newDoc, onProp, true);
		constructAndSetTitle();
		setTitleToolTip(newInput.getToolTipText());
		setTitleImage(getImage());
		firePropertyChange(IEditorPart.PROP_INPUT);
	}
	
	/**
	 * Sets the name of this part.
	 * 
	 * @param title The new name
	 */
	public abstract void setTitle(String title);

	/**
	 * Sets the image.
	 *  
	 * @param image The image
	 */
	public void setTitleImage(Image image)
	{
		// A disposed image is rejected; null is accepted since getImage() can return null when the
		// input has no descriptor.
		if (image != null && image.isDisposed())
			throw new IllegalArgumentException("image");

		titleImg = image;
		setTitleImageImpl(image);
	}

	/**
	 * Sets the image (internal variant).
	 *  
	 * @param image The image
	 */
	protected abstract void setTitleImageImpl(Image image);
	
	/**
	 * Sets the tool tip text for this part
	 * 
	 * @param toolTip The new tool tip text
	 */
	public abstract void setTitleToolTip(String toolTip);

	/**
	 * Retrieves the currently activated view holder
	 * 
	 * @return The currently activated view holder
	 */
	public IViewHolder viewHolder()
	{
		// The holder is created once, on first request, using viewParent; it must be called after
		// createPartControl sets viewParent.
		if (viewHolder == null)
		{
			DeltaDoc dDoc = (DeltaDoc)getEditorInput();
			viewHolder = new DWViewHolder(viewParent);
			viewHolder.createViews(dDoc, site);
		}
		return viewHolder;
	}
	
	/**
	 * The actual view parent. Typically used as a parent by the view holder.
	 */
	public Composite viewParent()
	{
		return viewParent;
	}
}
