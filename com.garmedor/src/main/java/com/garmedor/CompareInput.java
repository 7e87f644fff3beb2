/*
 * Editor input for one comparison session: it builds one or more triads of inputs, one input per
 * role, from the given I/O parameters, holds its own copy of the session preferences, links itself
 * to session filters and a session, and reports three-way changes and comparison start and end to
 * its change listeners. The constructor's order matters: preferences first, then the inputs, then
 * the three-way flag, whose preference key reads the first triad's type, then filters, then
 * registration with the session boss, which can replace the ids set earlier. dispose releases
 * every input and drops preferences and triads.
 */
package com.garmedor;

import com.garmedor.interfaces.IApp;
import com.garmedor.interfaces.IFilterBoss;
import com.garmedor.interfaces.IFilters;
import com.garmedor.interfaces.ISessionBoss;
import com.garmedor.internal.ui.InputElement;
import com.garmedor.resources.IResource;
import com.garmedor.sessions.ISession;
import com.garmedor.text.ITextInput;
import com.garmedor.ui.UiUtil;
import com.garmedor.ui.IVCManager;
import com.garmedor.ui.UIMessages;
import com.norvabex.StringHelper;
import com.norvabex.io.FileType;
import com.norvabex.ui.StructuredContentSelectionDialogHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.core.commands.common.EventManager;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.dialogs.SelectionDialog;
import org.eclipse.ui.model.AdaptableList;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;

public class CompareInput extends EventManager implements ICompositeInput, IEditorInput {
	/**
	 * Shows a selection dialog of the dirty inputs, all preselected, and saves the chosen ones;
	 * returns false on cancel, on any failed save or on any IOException, and true when the list is
	 * empty or nothing was picked.
	 */
	public static boolean saveDirtyInputs(final AdaptableList dirtyInputs) {
		if (dirtyInputs.size() <= 0) {
			return true;
		}
		SelectionDialog dialog = StructuredContentSelectionDialogHelper.createSelectionDialog(UiUtil.getActiveWindowShell(),
			dirtyInputs,
			new BaseWorkbenchContentProvider(),
			new LabelProvider(),
			Messages.CompareInput_saveMessage,
			Messages.CompareInput_save,
			Messages.CompareInput_dontSave,
			true);
		dialog.setInitialSelections(dirtyInputs.getChildren());
		dialog.setTitle(UIMessages.CompareEditorHelper_saveDialogTitle);
		if (dialog.open() == Window.CANCEL) {
			return false;
		}
		Object[] selections = dialog.getResult();
		if (selections != null && selections.length > 0) {
			NullProgressMonitor monitor = new NullProgressMonitor();
			Map<IInput, IOException> inputs = new HashMap<IInput, IOException>();
			boolean saved = true;
			// Each selection is an InputElement whose input must be IPersistable; an IOException
			// does not stop the loop, it is recorded per input and all are reported together
			// afterwards.
			for (int i = 0; i < selections.length; ++i) {
				InputElement inputElement = (InputElement)selections[i];
				IInput input = inputElement.getInput();
				try {
					if (!((IPersistable)input).doSave(monitor)) {
						saved = false;
					}
				} catch (IOException e) {
					inputs.put(input, e);
				}
			}
			if (!inputs.isEmpty()) {
				IVCManager.handleInputExceptions(inputs);
				return false;
			}
			if (!saved) {
				return false;
			}
		}
		return true;
	}

	private boolean comparisonInProgress;
	private UUID filtersId;
	/**
	 * Each element is an IInput array of length Role.count(), indexed by Role.index().
	 */
	private final List triads = new ArrayList(Role.count());
	private IPreferenceStore preferenceStore;
	private UUID sessionId;
	private boolean threeWay;

	public CompareInput(boolean isFolder) {
		this(null, null, null, isFolder, false, "", null);
	}

	public CompareInput(
			IOParams[] ioParams,
			IPreferenceStore sessionPrefs,
			UUID sessionFiltersId,
			boolean isFolder,
			boolean threeWay,
			String saveFile,
			UUID sessionId) {
		if (sessionPrefs != null) {
			this.preferenceStore = PrefHelper.cloneSessionPrefs(sessionPrefs);
		} else {
			this.preferenceStore = PrefHelper.createSessionPrefs();
		}

		FileType viewType = IOParamFactory.guessTriadType(ioParams, isFolder ? FileType.FOLDER : FileType.FILE);
		this.sessionId = sessionId;

		// Later steps index this array by Role.ANCESTOR, so they rely on the triad returned here
		// rather than on the caller's array.
		ioParams = IOParamFactory.getSafeTriad(ioParams, viewType);
		InputType inputType = (viewType == FileType.FOLDER) ? InputType.FOLDER : InputType.TEXT;

		// Inputs are built before the three-way flag because threeWayPrefKey reads the type of the
		// first input of triad 0.
		createInputs(ioParams, inputType);
		IApp app = App.instance();
		IFilterBoss filterBoss = app.filterBoss();
		// Given session filters are cloned for this input type, not shared.
		if (sessionFiltersId != null) {
			IFilters parentFilters = filterBoss.getSessionFilters(sessionFiltersId);
			this.filtersId = filterBoss.cloneSessionFilters(parentFilters, inputType).id();
		}
		// A requested three-way comparison is kept only when the ancestor parameter has a
		// non-empty URI; the result is also written to preferences.
		if (threeWay) {
			setThreeWay(!StringHelper.isEmpty(ioParams[Role.ANCESTOR.index()].getUri()));
		} else {
			loadThreeWay();
		}
		if (inputType != InputType.FOLDER) {
			// For text comparisons the save target is set on the ancestor input of triad 0.
			if (!StringHelper.isEmpty(saveFile)) {
				((ITextInput)input(0, Role.ANCESTOR)).setSaveUri(saveFile);
			}
		}

		ISessionBoss sessionBoss = app.sessionBoss();
		// The parent session's filters id is used only for the test below, where it stops a new
		// filters set being created.
		if (sessionFiltersId == null) {
			UUID parentSessionId = sessionId;
			if (parentSessionId != null) {
				sessionFiltersId = sessionBoss.get(parentSessionId).filtersId();
			}
		}
		if (sessionId == null && sessionFiltersId == null) {
			if (inputType == InputType.PREVIEW) {
				inputType = InputType.TEXT;
			}
			if (inputType == InputType.FOLDER || inputType == InputType.TEXT) {
				// create initial filters set
				IFilters sessionFilters = filterBoss.createSessionFilters(inputType);
				this.filtersId = sessionFilters.id();
			}
		}
		// When the session boss returns a session, its id and filters id replace whatever was set
		// above.
		ISession session = sessionBoss.add(this);
		if (session != null) {
			this.sessionId = session.id();
			this.filtersId = session.filtersId();
		}
	}

	public void addCompareInputChangeListener(ICompareInputChangeListener listener) {
		addListenerObject(listener);
	}

	protected IInput createInput(IInputFactory factory,
			Role role,
			IOParams ioParam,
			IResource element) {
		return factory.createInput(this, role, ioParam, element);
	}

	protected void createInputTriad(IInputFactory factory,
			IOParams[] ioParams,
			InputType viewType,
			IResource[] roots) {
		IInput[] inputs = new IInput[Role.count()];
		// Slot i holds the input for Role.fromIndex(i), which input() relies on when it reads
		// triad[side.index()].
		for (int i = 0; i < inputs.length; ++i) {
			Role role = Role.fromIndex(i);
			IInput input = createInput(factory, role, ioParams[i], roots[i]);
			inputs[i] = input;
		}
		triads.add(inputs);
	}

	private void createInputs(IOParams[] ioParams, InputType viewType) {
		// The same roots array is handed to the factory lookup and then to every triad, and one
		// triad is created per returned factory.
		boolean followSymLinks = preferences().getBoolean(PrefKey.C_FOLLOW_SYMLINKS.toString());
		IResource[] roots = new IResource[Role.count()];
		IInputFactory[] factories = InputFactory.getInputFactories(ioParams, viewType, roots, followSymLinks);
		for (IInputFactory factory : factories) {
			createInputTriad(factory, ioParams, viewType, roots);
		}
	}

	public IInput[] dirtyInputs(int triadIndex) {
		IInput[] allInputs = triad(triadIndex);
		List dirtyInputsList = new ArrayList();

		for (IInput element : allInputs) {
			if (element.isDirty()) {
				dirtyInputsList.add(element);
			}
		}

		return (IInput[])dirtyInputsList.toArray(new IInput[dirtyInputsList.size()]);
	}

	/**
	 * After this, preferences() returns null and any triad lookup fails because the list is empty.
	 */
	public void dispose() {
		for (int i = 0; i < triadCount(); ++i) {
			IInput[] inputs = triad(i);
			for (IInput element : inputs) {
				element.dispose();
			}
		}
		clearListeners();
		preferenceStore = null;
		triads.clear();
	}

	public boolean exists() {
		return false;
	}

	public IFilters filters() {
		// Looked up by id on every call, so it returns whatever the filter boss holds for that id
		// at the time.
		return App.instance().filterBoss().getSessionFilters(filtersId);
	}

	public UUID filtersId() {
		return filtersId;
	}

	public void fireComparing() {
		for (Object element : getListeners()) {
			if (element instanceof ICompareInputChangeListener) {
				((ICompareInputChangeListener)element).comparing();
			}
		}
	}

	public void fireDone() {
		for (Object element : getListeners()) {
			if (element instanceof ICompareInputChangeListener) {
				((ICompareInputChangeListener)element).done();
			}
		}
	}

	private void fireThreeWayChanged(boolean oldThreeWay, boolean newThreeWay) {
		// No event is fired when the value did not change; listeners get the current field value.
		if (oldThreeWay == newThreeWay) {
			return;
		}
		for (Object element : getListeners()) {
			if (element instanceof ICompareInputChangeListener) {
				((ICompareInputChangeListener)element).threeWayChanged(this.threeWay);
			}
		}
	}

	public Object getAdapter(Class adapter) {
		return null;
	}

	public ImageDescriptor getImageDescriptor() {
		// The icon depends only on whether the first input of triad 0 is a folder.
		ImageDescriptor descriptor = ImageCache.getImageDescriptor(
			triad(0)[0].getType() == InputType.FOLDER ?
				ImageConstants.COMPARE_SELECTED_FOLDERS :
				ImageConstants.OPEN_SELECTED);
		return descriptor;
	}

	public String getName() {
		return "";
	}

	public IPersistableElement getPersistable() {
		return null;
	}

	public UUID getSessionId() {
		return sessionId;
	}

	private String threeWayPrefKey() {
		// One key per input type of triad 0, so each type keeps its own three-way setting.
		return new StringBuilder(
			PrefKey.C_THREE_WAY.toString())
			.append('.')
			.append(triadType(0))
			.toString();
	}

	protected String getTitle(IInput input) {
		return input.getName();
	}

	public String getToolTipText() {
		// Lines are the first input name, the ancestor name in three-way mode only, and the second
		// input name, all from triad 0.
		StringBuffer sb = new StringBuffer(input(0, Role.FIRST).getName() + "\n");
		if (threeWay) {
			sb.append(input(0, Role.ANCESTOR).getName() + '\n');
		}
		sb.append(input(0, Role.SECOND).getName());
		return sb.toString();
	}

	public IInput input(int triadIndex, Role side) {
		IInput[] triad = triad(triadIndex);
		return triad[side.index()];
	}

	public boolean isComparisonInProgress() {
		return comparisonInProgress;
	}

	public boolean isDirty() {
		// Returns on the first dirty input of any triad.
		for (int i = 0, triadCount = triadCount(); i < triadCount; ++i) {
			IInput[] inputs = triad(i);
			for (IInput element : inputs) {
				if (element.isDirty()) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isThreeWay() {
		return threeWay;
	}

	public IPreferenceStore preferences() {
		return preferenceStore;
	}

	private void loadThreeWay() {
		String key = threeWayPrefKey();
		IPreferenceStore store = preferences();
		// The default of false applies when the store holds no value for this key.
		store.setDefault(key, false);
		threeWay = store.getBoolean(key);
	}

	public void removeCompareInputChangeListener(ICompareInputChangeListener listener) {
		removeListenerObject(listener);
	}

	public void setComparisonInProgress(boolean comparisonInProgress) {
		this.comparisonInProgress = comparisonInProgress;
	}

	public void setSessionId(UUID sessionId) {
		this.sessionId = sessionId;
	}

	public void setThreeWay(boolean newThreeWay) {
		boolean oldThreeWay = this.threeWay;
		this.threeWay = newThreeWay;
		// The preference is written even when unchanged, but listeners hear only a real change.
		preferences().setValue(threeWayPrefKey(), newThreeWay);
		fireThreeWayChanged(oldThreeWay, newThreeWay);
	}

	@Override
	public String toString() {
		return getName();
	}

	public IInput[] triad(int index) {
		return (IInput[])triads.get(index);
	}

	public int triadCount() {
		return triads.size();
	}

	public InputType triadType(int index) {
		// A triad's type is that of its FIRST-role input.
		return input(index, Role.FIRST).getType();
	}
}
