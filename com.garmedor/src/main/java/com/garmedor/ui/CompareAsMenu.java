package com.garmedor.ui;

import com.garmedor.App;
import com.garmedor.CompareMode;
import com.garmedor.PdfRouting;
import com.garmedor.interfaces.IDeltaDoc;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.CompoundContributionItem;

/**
 * Builds the <em>Compare As</em> menu for the {@link DeltaView} behind the active editor.
 * Each entry is a radio choice of one of the {@link CompareMode}s; choosing it calls
 * {@code switchCompareMode} on the view boss.
 * <p>
 * Composed of two tiers:
 * <ul>
 *   <li>the <b>listing</b> — {@link #currentMode(DeltaView)},
 *       {@link #canSwitch(DeltaView, CompareMode)}, and
 *       {@link #actions(DeltaView, boolean)}, which derive everything from the view's input
 *       document;</li>
 *   <li>the <b>UI adapters</b> — {@link #fill(IMenuManager, DeltaView)} and
 *       {@link FileMenuItems}, which put the listed actions into real menus.</li>
 * </ul>
 */
public final class CompareAsMenu {

	/** The modes, in menu order. */
	private static final CompareMode[] MODES = { CompareMode.TEXT, CompareMode.IMAGES, CompareMode.BINARY };

	private CompareAsMenu() {}

	/**
	 * Any mode other than TEXT or IMAGES falls through to the binary label.
	 */
	private static String label(CompareMode mode) {
		switch (mode) {
			case TEXT:
				return UIMsg.CompareAs_text;
			case IMAGES:
				return UIMsg.CompareAs_images;
			case BINARY:
			default:
				return UIMsg.CompareAs_binary;
		}
	}

	/**
	 * Returns the {@link DeltaView} displayed by {@code editor}, or {@code null} if the editor
	 * isn't one of ours.
	 */
	private static DeltaView viewOf(IEditorPart editor) {
		// Only CompareEditor instances are asked for an adapter; a null editor fails this check as
		// well.
		if (!(editor instanceof CompareEditor)) {
			return null;
		}
		Object adapter = editor.getAdapter(DeltaView.class);
		return adapter instanceof DeltaView ? (DeltaView) adapter : null;
	}

	/**
	 * Returns the {@link DeltaView} behind the active editor of the active workbench window,
	 * or {@code null} if that editor isn't one of ours.
	 */
	public static DeltaView activeView() {
		// Each link may be absent (workbench not running, no active window or page), and any gap
		// yields null instead of throwing.
		IWorkbenchWindow window = PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getActiveWorkbenchWindow() : null;
		IWorkbenchPage page = window != null ? window.getActivePage() : null;
		return viewOf(page != null ? page.getActiveEditor() : null);
	}

	/**
	 * Returns the "Compare As" modes for {@code view}, in menu order (TEXT, IMAGES, BINARY),
	 * as {@link Action}s: checked marks the current mode, and enabled reflects
	 * {@link #canSwitch} (the current mode is always enabled).
	 * <p>
	 * When {@code hideInapplicable} is {@code true}, the disabled entries are left out rather
	 * than rendered disabled, so the list may be empty.
	 */
	public static List<IAction> actions(DeltaView view, boolean hideInapplicable) {
		// With no usable document current is null and canSwitch is false, so no entry is checked
		// and all are disabled.
		CompareMode current = currentMode(view);
		List<IAction> list = new ArrayList<>(MODES.length);
		for (CompareMode mode : MODES) {
			boolean isCurrent = mode == current;
			// The current mode stays enabled even while the document is working, so the checked
			// entry is never greyed.
			boolean enabled = isCurrent || canSwitch(view, mode);
			if (!enabled && hideInapplicable) {
				continue;
			}
			list.add(new ModeAction(view, mode, isCurrent, enabled));
		}
		return list;
	}

	/**
	 * Fills {@code manager} with a "Compare As" submenu wrapping the applicable modes from
	 * {@link #actions}, appended at the end of the menu.
	 * @see FileMenuItems
	 */
	public static void fill(IMenuManager manager, DeltaView view) {
		fill(manager, null, view);
	}

	/**
	 * As {@link #fill(IMenuManager, DeltaView)}, but when {@code groupName} is non-{@code null}
	 * the submenu is appended into that named group; a {@code null} {@code groupName} appends
	 * at the menu's end.
	 */
	public static void fill(IMenuManager manager, String groupName, DeltaView view) {
		List<IAction> list = actions(view, true);
		if (list.isEmpty()) {
			return; // omit the submenu entirely when the view can't offer any compare mode
		}
		MenuManager submenu = new MenuManager(UIMsg.CompareAs_menu, "com.garmedor.ui.compareAs"); //$NON-NLS-1$
		for (IAction mode : list) {
			submenu.add(mode);
		}
		// JFace's appendToGroup throws when manager has no group of that name, so callers must
		// pass an existing group.
		if (groupName != null) {
			manager.appendToGroup(groupName, submenu);
		} else {
			manager.add(submenu);
		}
	}

	/**
	 * The compare mode {@code view} is currently showing (from its document's type), or
	 * {@code null} when there's no usable document or it isn't a file comparison.
	 */
	public static CompareMode currentMode(DeltaView view) {
		IDeltaDoc doc = usableDoc(view);
		// Only the first document type, at index 0, decides the mode.
		return doc != null && PdfRouting.isFileComparison(doc.uriInfos()) ? PdfRouting.currentMode(doc.docType(0)) : null;
	}

	/**
	 * Whether {@code view} can be re-shown in {@code mode}: its document must not be in a
	 * working state and the routing must allow the switch. {@code false} when no usable
	 * document exists yet.
	 */
	public static boolean canSwitch(DeltaView view, CompareMode mode) {
		IDeltaDoc doc = usableDoc(view);
		// Switching is refused while the document is working, whatever the routing allows.
		return doc != null && !doc.isWorking() && PdfRouting.canSwitch(doc.docType(0), doc.uriInfos(), mode);
	}

	/** The view's non-empty input document, or {@code null}. */
	private static IDeltaDoc usableDoc(DeltaView view) {
		// A disposed view is treated like no view, so its input is never read.
		if (view == null || view.isDisposed()) {
			return null;
		}
		IDeltaDoc doc = view.getInput();
		// A document without triads counts as unusable even when it is not empty.
		return doc != null && !doc.isEmpty() && doc.triadCount() > 0 ? doc : null;
	}

	/**
	 * A radio {@link Action} that re-shows {@link #view} in {@link #mode} when run. The view,
	 * mode, checked and enabled state are fixed at construction.
	 */
	private static final class ModeAction extends Action {
		/**
		 * Captured when the menu is built; run targets this view even if another editor has become
		 * active since.
		 */
		private final DeltaView view;
		private final CompareMode mode;

		ModeAction(DeltaView view, CompareMode mode, boolean checked, boolean enabled) {
			super(label(mode), IAction.AS_RADIO_BUTTON);
			this.view = view;
			this.mode = mode;
			// Checked and enabled are set once here; the action never refreshes them itself.
			setChecked(checked);
			setEnabled(enabled);
		}

		@Override
		public void run() {
			// canSwitch is not checked again when the action runs.
			App.instance().viewBoss().switchCompareMode(view, mode);
		}
	}

	/**
	 * The lazy "Compare As" items. As a {@link CompoundContributionItem} the {@link #actions}
	 * listing is evaluated only when the menu is about to show, for the {@link DeltaView}
	 * behind the active editor.
	 */
	public static class FileMenuItems extends CompoundContributionItem {

		@Override
		protected IContributionItem[] getContributionItems() {
			// inapplicable modes are kept and shown disabled
			List<IAction> list = actions(activeView(), false);
			// With no active DeltaView all three modes are still listed, unchecked and disabled,
			// because hideInapplicable is false.
			IContributionItem[] items = new IContributionItem[list.size()];
			for (int i = 0; i < items.length; i++) {
				items[i] = new ActionContributionItem(list.get(i));
			}
			return items;
		}
	}
}
