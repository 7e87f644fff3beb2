/*
 * Defines named ActionFactory constants that build the workbench actions for one window, adding
 * compare, copy, merge, navigation, report, script and swap actions to the standard kinds. Most
 * factories build a RetargetAction or LabelRetargetAction, give it a label, tooltip and command
 * definition id, and register it with the window's part service so it follows the active part.
 * Icons are usually set only when OS.OSX is false. Factories typed ActionFactoryTB must be called
 * through create(window, isToolBar), which hands off to a private static builder that picks the
 * _32 or the small icons from that flag. A few factories instead return a concrete action: an
 * AboutAction, a command action for help, or a SaveAllAction.
 */
package com.garmedor.ui.actions;

import com.garmedor.ImageCache;
import com.garmedor.ImageConst;
import com.garmedor.Msg;
import com.garmedor.ProductVersion;
import com.garmedor.ui.RetargetActionMB;
import com.garmedor.ui.UIMsg;
import com.norvabex.ui.swt.KeyUtil;
import com.norvabex.util.OS;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.LabelRetargetAction;
import org.eclipse.ui.actions.RetargetAction;
import org.eclipse.ui.internal.WorkbenchMessages;
import org.eclipse.ui.internal.actions.CommandAction;
import org.eclipse.ui.internal.util.PrefUtil;

// Like org.eclipse.ui.actions.ActionFactory, but adds a few actions not found in that list
public abstract class ActionMaker extends ActionFactory {

	public static final boolean ADD_ACTIONS_FOR_MAIN_TB = true;

	/**
	 * Builds an AboutAction for the window and labels it with the product display name. The id and
	 * command id passed to ActionFactory are what getId and getCommandId return.
	 */
	public static final ActionFactory ABOUT = new ActionFactory("about", "org.eclipse.ui.help.aboutAction")
	{
		public IWorkbenchAction create(final IWorkbenchWindow window)
		{
			// A null window is rejected before AboutAction is constructed with it.
			if (window == null)
			{
				throw new IllegalArgumentException();
			}
			IWorkbenchAction action = new AboutAction(window);
			action.setId(getId());
			action.setId(getId());

			// NLS.bind fills placeholder {0} of each workbench message with this name; for
			// example, a pattern "&About {0}" with the name "Foo" gives "&About Foo".
			String name = ProductVersion.displayName();

			 action.setText(NLS.bind(WorkbenchMessages.AboutAction_text, name));
			 action.setToolTipText(NLS.bind(WorkbenchMessages.AboutAction_toolTip, name));

			return action;
		}
	};

	/**
	 * A Compare2WayVerticalAction is built here only as a template. Its text becomes the retarget
	 * action's label, and initializeAction copies its tooltip, definition id and icons. The
	 * template itself is not returned.
	 */
	public static final ActionFactory COMPARE_2_WAY_VERTICAL = new ActionFactory("compare2WayVertical")
	{
		public IWorkbenchAction create(IWorkbenchWindow window)
		{
			RetargetAction retargettable = null;
			IAction actual = new Compare2WayVerticalAction(Msg.constructedKeyBundle(), null);
			// AS_RADIO_BUTTON gives the retarget action a checked state, which RetargetAction
			// mirrors from the active part's handler.
			retargettable = new RetargetAction(getId(), actual.getText(), IAction.AS_RADIO_BUTTON);
			initializeAction(retargettable, actual, window);
			return retargettable;
		}
	};

	/**
	 * Follows the same template-copy steps as COMPARE_2_WAY_VERTICAL, with a three-way action as
	 * the source.
	 */
	public static final ActionFactory COMPARE_3_WAY_VERTICAL = new ActionFactory("compare3WayVertical")
	{
		public IWorkbenchAction create(IWorkbenchWindow window)
		{
			RetargetAction retargettable = null;
			IAction actual = new Compare3WayVerticalAction(Msg.constructedKeyBundle(), null);
			retargettable = new RetargetAction(getId(), actual.getText(), IAction.AS_RADIO_BUTTON);
			initializeAction(retargettable, actual, window);
			return retargettable;
		}
	};

	/**
	 * A plain retarget action with no icon. It is enabled only while the active part has
	 * registered a handler under the id "compareSummary".
	 */
	public static final ActionFactory COMPARE_SUMMARY = new ActionFactory("compareSummary")
	{
		public IWorkbenchAction create(IWorkbenchWindow window)
		{
			RetargetAction action = new RetargetAction(getId(), UIMsg.CompareSummaryAction_text);
			action.setToolTipText(UIMsg.CompareSummaryAction_toolTipText);
			// The definition id links the action to a command, so key bindings for that command
			// show on it and fire it.
			action.setActionDefinitionId("com.garmedor.ui.file.compareSummary");
			// Without this listener the retarget action never sees part activation, so it never
			// finds a handler and stays disabled.
			window.getPartService().addPartListener(action);
			return action;
		}
	};

	/**
	 * Standard copy retarget action. The command id given to ActionFactory doubles as its
	 * definition id through getCommandId.
	 */
	public static final ActionFactory COPY = new ActionFactory("copy", "org.eclipse.ui.edit.copy")
	{
		public IWorkbenchAction create(IWorkbenchWindow window)
		{
			RetargetAction action = new RetargetAction(getId(), WorkbenchMessages.Workbench_copy);
			action.setToolTipText(WorkbenchMessages.Workbench_copyToolTip);
			window.getPartService().addPartListener(action);
			action.setActionDefinitionId(getCommandId());
			// When OS.OSX is true no icons are set. Otherwise both the enabled and the disabled
			// icon come from ImageCache.
			if (!OS.OSX)
			{
				action.setImageDescriptor(ImageCache.getImageDescriptor(ImageConst.COPY()));
				action.setDisabledImageDescriptor(ImageCache.getImageDescriptor(ImageConst.COPY_DL()));
			}
			return action;
		}
	};

	/**
	 * Base for factories whose action depends on whether it goes in a toolbar. Each concrete
	 * subclass passes its own id and the flag to one private static builder.
	 */
	public static abstract class ActionFactoryTB extends ActionFactory
	{
		ActionFactoryTB(String id)
		{
			super(id);
		}

		/**
		 * This throws on any one-argument call, including generic code that treats the factory as
		 * a plain ActionFactory, so callers must use the overload below.
		 */
		public final IWorkbenchAction create(IWorkbenchWindow window)
		{
			throw new IllegalStateException();
		};

		public abstract IWorkbenchAction create(IWorkbenchWindow window, boolean isToolBar);
	}

	/**
	 * COPY_LEFT and COPY_LEFT_TB are two instances of this factory that differ only in id, so a
	 * menu and a toolbar can hold separate retarget actions.
	 */
	private static class ActionFactoryCopyLeft extends ActionFactoryTB
	{
		ActionFactoryCopyLeft(String id)
		{
			super(id);
		}

		public  IWorkbenchAction create(IWorkbenchWindow window, boolean isToolBar)
		{
			return createCopyLeft(window, getId(), isToolBar);
		};
	}

	/**
	 * The id does not set the flag; whoever calls create chooses isToolBar for each instance.
	 */
	public static final ActionFactoryTB COPY_LEFT = new ActionFactoryCopyLeft("copyLeft");

	/**
	 * LabelRetargetAction shows CopyMenuAction_text only until a handler is found. After that it
	 * takes its label and tooltip from the active part's handler, so the same menu slot can read
	 * differently per part.
	 */
	public static final ActionFactory COPY_LEFT_MENU_0 = new ActionFactory("copyLeftMenu0")
	{
		public IWorkbenchAction create(IWorkbenchWindow window)
		{
			RetargetAction action = new LabelRetargetAction(getId(), UIMsg.CopyMenuAction_text);
			action.setToolTipText(UIMsg.CopyMenuAction_toolTipText);
			// Slots 0 and 1 use separate definition ids, so each can carry its own key binding and
			// handler.
			action.setActionDefinitionId("com.garmedor.ui.edit.copyLeftMenu0");
			window.getPartService().addPartListener(action);
			if (!OS.OSX)
			{
				action.setImageDescriptor(ImageCache.getImageDescriptor(ImageConst.COPY_LEFT()));
			}
			return action;
		}
	};
	/**
	 * This second slot of the left copy menu is identical to COPY_LEFT_MENU_0 except for its ids.
	 */
	public static final ActionFactory COPY_LEFT_MENU_1 = new ActionFactory("copyLeftMenu1")
	{
		public IWorkbenchAction create(IWorkbenchWindow window)
		{
			RetargetAction action = new LabelRetargetAction(getId(), UIMsg.CopyMenuAction_text);
			action.setToolTipText(UIMsg.CopyMenuAction_toolTipText);
			action.setActionDefinitionId("com.garmedor.ui.edit.copyLeftMenu1");
			window.getPartService().addPartListener(action);
			if (!OS.OSX)
			{
				action.setImageDescriptor(ImageCache.getImageDescriptor(ImageConst.COPY_LEFT()));
			}
			return action;
		}
	};
	// this is the toolbar equivalent of COPY_LEFT_MENU_0/1
	public static final ActionFactoryTB COPY_LEFT_TB = new ActionFactoryCopyLeft("copyLeftTB");

	/**
	 * Mirror of ActionFactoryCopyLeft for the right-hand direction; COPY_RIGHT and COPY_RIGHT_TB
	 * share it.
	 */
	private static class ActionFactoryCopyRight extends ActionFactoryTB
	{
		ActionFactoryCopyRight(String id)
		{
			super(id);
		}

		public IWorkbenchAction create(IWorkbenchWindow window, boolean isToolBar)
		{
			return createCopyRight(window, getId(), isToolBar);
		};
	};

	public static final ActionFactoryTB COPY_RIGHT = new ActionFactoryCopyRight("copyRight");

	/**
	 * Right-hand counterpart of COPY_LEFT_MENU_0, using the COPY_RIGHT icon.
	 */
	public static final ActionFactory COPY_RIGHT_MENU_0 = new ActionFactory("copyRightMenu0")
	{
		public IWorkbenchAction create(IWorkbenchWindow window)
		{
			RetargetAction action = new LabelRetargetAction(getId(), UIMsg.CopyMenuAction_text);
			action.setToolTipText(UIMsg.CopyMenuAction_toolTipText);
			action.setActionDefinitionId("com.garmedor.ui.edit.copyRightMenu0");
			window.getPartService().addPartListener(action);
			if (!OS.OSX)
			{
				action.setImageDescriptor(ImageCache.getImageDescriptor(ImageConst.COPY_RIGHT()));
			}
			return action;
		}
	};
	public static final ActionFactory COPY_RIGHT_MENU_1 = new ActionFactory("copyRightMenu1")
	{
		public IWorkbenchAction create(IWorkbenchWindow window)
		{
			RetargetAction action = new LabelRetargetAction(getId(), UIMsg.CopyMenuAction_text);
			action.setToolTipText(UIMsg.CopyMenuAction_toolTipText);
			action.setActionDefinitionId("com.garmedor.ui.edit.copyRightMenu1");
			window.getPartService().addPartListener(action);
			if (!OS.OSX)
			{
				action.setImageDescriptor(ImageCache.getImageDescriptor(ImageConst.COPY_RIGHT()));
			}
			return action;
		}
	};
	// this is the toolbar equivalent of COPY_RIGHT_MENU_0/1
	public static final ActionFactoryTB COPY_RIGHT_TB = new ActionFactoryCopyRight("copyRightTB");

	/**
	 * The three report factories differ only in id, strings and definition id. None sets an icon,
	 * so they look the same whatever OS.OSX is.
	 */
	public static final ActionFactory CREATE_REPORT_HTML = new ActionFactory("createReportHtml")
	{
		public IWorkbenchAction create(IWorkbenchWindow window)
		{
			RetargetAction action = new RetargetAction(getId(), UIMsg.CreateReportHtmlAction_text);
			action.setToolTipText(UIMsg.CreateReportHtmlAction_toolTipText);
			action.setActionDefinitionId("com.garmedor.ui.file.createReportHtml");
			window.getPartService().addPartListener(action);
			return action;
		}
	};

	public static final ActionFactory CREATE_REPORT_JSON = new ActionFactory("createReportJson")
	{
		public IWorkbenchAction create(IWorkbenchWindow window)
		{
			RetargetAction action = new RetargetAction(getId(), UIMsg.CreateReportJsonAction_text);
			action.setToolTipText(UIMsg.CreateReportJsonAction_toolTipText);
			action.setActionDefinitionId("com.garmedor.ui.file.createReportJson");
			window.getPartService().addPartListener(action);
			return action;
		}
	};

	public static final ActionFactory CREATE_REPORT_PATCH = new ActionFactory("createReportPatch")
	{
		public IWorkbenchAction create(IWorkbenchWindow window)
		{
			RetargetAction action = new RetargetAction(getId(), UIMsg.CreateReportPatchAction_text);
			action.setToolTipText(UIMsg.CreateReportPatchAction_toolTipText);
			action.setActionDefinitionId("com.garmedor.ui.file.createReportPatch");
			window.getPartService().addPartListener(action);
			return action;
		}
	};

	/**
	 * Built like COPY, with cut strings and cut icons.
	 */
	public static final ActionFactory CUT = new ActionFactory("cut", "org.eclipse.ui.edit.cut")
	{
		public IWorkbenchAction create(IWorkbenchWindow window)
		{
			RetargetAction action = new RetargetAction(getId(), WorkbenchMessages.Workbench_cut);
			action.setToolTipText(WorkbenchMessages.Workbench_cutToolTip);
			window.getPartService().addPartListener(action);
			action.setActionDefinitionId(getCommandId());
			if (!OS.OSX)
			{
				action.setImageDescriptor(ImageCache.getImageDescriptor(ImageConst.CUT()));
				action.setDisabledImageDescriptor(ImageCache.getImageDescriptor(ImageConst.CUT_DL()));
			}
			return action;
		}
	};

	/**
	 * Icons come from the workbench's shared images, not ImageCache. A null window is rejected
	 * before the part service is reached.
	 */
	public static final ActionFactory DELETE = new ActionFactory("delete", "org.eclipse.ui.edit.delete")
	{
		public IWorkbenchAction create(IWorkbenchWindow window)
		{
			if (window == null)
			{
				throw new IllegalArgumentException();
			}
			RetargetAction action = new RetargetAction(getId(), WorkbenchMessages.Workbench_delete);
			action.setToolTipText(WorkbenchMessages.Workbench_deleteToolTip);
			window.getPartService().addPartListener(action);
			action.setActionDefinitionId(getCommandId());

			// leave the key binding to the command
			action.enableAccelerator(false);
			if (!OS.OSX)
			{
				IWorkbench workbench = window.getWorkbench();
				ISharedImages sharedImages = workbench.getSharedImages();

				action.setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
				action.setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE_DISABLED));
			}
			return action;
		}
	};

	/**
	 * Wraps the workbench CommandAction, which runs the command with the given id in the window,
	 * so it can be returned where an IWorkbenchAction is required. It adds no behaviour of its
	 * own.
	 */
	private static class WorkbenchCommandActionEx extends CommandAction implements IWorkbenchAction
	{
		WorkbenchCommandActionEx(String commandIdIn, IWorkbenchWindow window)
		{
			super(window, commandIdIn);
		}
	}

	/**
	 * Unlike the retarget factories, this returns an action tied directly to the help command, so
	 * it does not wait for a part's handler.
	 */
	public static final ActionFactory HELP_CONTENTS = new ActionFactory("helpContents", "org.eclipse.ui.help.helpContents")
	{
		public IWorkbenchAction create(IWorkbenchWindow window)
		{
			if (window == null)
			{
				throw new IllegalArgumentException();
			}
			IWorkbenchAction action = new WorkbenchCommandActionEx(getCommandId(), window);
			// The preference can override the menu text. An unset key reads back from the
			// preference store as the empty string, and that case selects the workbench default
			// text and tooltip.
			String tempString = PrefUtil.getAPIPreferenceStore().getString("helpContentsActionText");
			if ("".equals(tempString))
			{
				action.setText(WorkbenchMessages.HelpContentsAction_text);
				action.setToolTipText(WorkbenchMessages.HelpContentsAction_toolTip);
			}
			else
			{
				action.setText(tempString);
				// The tooltip is the same text with mnemonic markers stripped; for example, "&Help
				// Index" becomes "Help Index".
				action.setToolTipText(Action.removeMnemonics(tempString));
			}
			// Assigns the factory id "helpContents", so lookups by that id find this action.
			action.setId(getId());
			if (OS.OSX)
			{
				// no images in the OS X menu bar
				action.setImageDescriptor(null);
				action.setDisabledImageDescriptor(null);
			}
			return action;
		}
	};

	/**
	 * Follows the same steps as HELP_CONTENTS, using the search command and its own preference
	 * key.
	 */
	public static final ActionFactory HELP_SEARCH = new ActionFactory("helpSearch", "org.eclipse.ui.help.helpSearch")
	{
		public IWorkbenchAction create(IWorkbenchWindow window)
		{
			if (window == null)
			{
				throw new IllegalArgumentException();
			}
			IWorkbenchAction action = new WorkbenchCommandActionEx(getCommandId(), window);
			String tempString = PrefUtil.getAPIPreferenceStore().getString("helpSearchActionText");
			if ("".equals(tempString))
			{
				action.setText(WorkbenchMessages.HelpSearchAction_text);
				action.setToolTipText(WorkbenchMessages.HelpSearchAction_toolTip);
			}
			else
			{
				action.setText(tempString);
				action.setToolTipText(Action.removeMnemonics(tempString));
			}
			action.setId(getId());
			if (OS.OSX)
			{
				// no images in the OS X menu bar
				action.setImageDescriptor(null);
				action.setDisabledImageDescriptor(null);
			}
			return action;
		}
	};

	/**
	 * MERGE_NON_CONFLICTS and MERGE_NON_CONFLICTS_TB share this factory and differ only in id.
	 */
	private final static class ActionFactoryMerge extends ActionFactoryTB
	{
		ActionFactoryMerge(String id)
		{
			super(id);
		}

		public  IWorkbenchAction create(IWorkbenchWindow window, boolean isToolBar)
		{
			return createMergeNonConflicts(window, getId(), isToolBar);
		}
	};

	public static final ActionFactoryTB MERGE_NON_CONFLICTS = new ActionFactoryMerge("mergeNonConflicts");
	public static final ActionFactoryTB MERGE_NON_CONFLICTS_TB = new ActionFactoryMerge("mergeNonConflictsTB");

	/**
	 * The move menus reuse the copy menu's default text and tooltip until a handler supplies its
	 * own label. They set no icon in any case.
	 */
	public static final ActionFactory MOVE_LEFT_MENU_0 = new ActionFactory("moveLeftMenu0")
	{
		public IWorkbenchAction create(IWorkbenchWindow window)
		{
			RetargetAction action = new LabelRetargetAction(getId(), UIMsg.CopyMenuAction_text);
			action.setToolTipText(UIMsg.CopyMenuAction_toolTipText);
			action.setActionDefinitionId("com.garmedor.ui.edit.moveLeftMenu0");
			window.getPartService().addPartListener(action);
			return action;
		}
	};
	/**
	 * Second left move slot, with its own ids.
	 */
	public static final ActionFactory MOVE_LEFT_MENU_1 = new ActionFactory("moveLeftMenu1")
	{
		public IWorkbenchAction create(IWorkbenchWindow window)
		{
			RetargetAction action = new LabelRetargetAction(getId(), UIMsg.CopyMenuAction_text);
			action.setToolTipText(UIMsg.CopyMenuAction_toolTipText);
			action.setActionDefinitionId("com.garmedor.ui.edit.moveLeftMenu1");
			window.getPartService().addPartListener(action);
			return action;
		}
	};
	/**
	 * The right-hand move slots follow the same pattern as the left ones.
	 */
	public static final ActionFactory MOVE_RIGHT_MENU_0 = new ActionFactory("moveRightMenu0")
	{
		public IWorkbenchAction create(IWorkbenchWindow window)
		{
			RetargetAction action = new LabelRetargetAction(getId(), UIMsg.CopyMenuAction_text);
			action.setToolTipText(UIMsg.CopyMenuAction_toolTipText);
			action.setActionDefinitionId("com.garmedor.ui.edit.moveRightMenu0");
			window.getPartService().addPartListener(action);
			return action;
		}
	};
	public static final ActionFactory MOVE_RIGHT_MENU_1 = new ActionFactory("moveRightMenu1")
	{
		public IWorkbenchAction create(IWorkbenchWindow window)
		{
			RetargetAction action = new LabelRetargetAction(getId(), UIMsg.CopyMenuAction_text);
			action.setToolTipText(UIMsg.CopyMenuAction_toolTipText);
			action.setActionDefinitionId("com.garmedor.ui.edit.moveRightMenu1");
			window.getPartService().addPartListener(action);
			return action;
		}
	};

	/**
	 * NEXT_CONFLICT and NEXT_CONFLICT_TB both route to createNextConflict. The flag picks the
	 * label, the icon size and the disabled icon.
	 */
	private static final class ActionFactoryNextConflict extends ActionFactoryTB
	{
		ActionFactoryNextConflict(String id)
		{
			super(id);
		}

		public IWorkbenchAction create(IWorkbenchWindow window, boolean isToolBar)
		{
			return createNextConflict(window, getId(), isToolBar);
		};
	};

	public static final ActionFactoryTB NEXT_CONFLICT = new ActionFactoryNextConflict("nextConflict");
	public static final ActionFactoryTB NEXT_CONFLICT_TB = new ActionFactoryNextConflict("nextConflictTB");

	/**
	 * The ids "nextDelta" and "nextDeltaTB" are passed unchanged to createNextDiff.
	 */
	private static class ActionFactoryNextDiff extends ActionFactoryTB
	{
		ActionFactoryNextDiff(String id)
		{
			super(id);
		}

		public final IWorkbenchAction create(IWorkbenchWindow window, boolean isToolBar)
		{
			return createNextDiff(window, getId(), isToolBar);
		}
	};

	public static final ActionFactoryTB NEXT_DIFF = new ActionFactoryNextDiff("nextDelta");
	public static final ActionFactoryTB NEXT_DIFF_TB = new ActionFactoryNextDiff("nextDeltaTB");

	/**
	 * Reuses the next-difference icon for the next-edit action.
	 */
	public static final ActionFactory NEXT_EDIT = new ActionFactory("nextEdit")
	{
		public IWorkbenchAction create(IWorkbenchWindow window)
		{
			RetargetAction action = new RetargetAction(getId(), UIMsg.NextEditAction_text);
			action.setToolTipText(UIMsg.NextEditAction_toolTipText);
			action.setActionDefinitionId("com.garmedor.ui.navigate.nextEdit");
			window.getPartService().addPartListener(action);
			if (!OS.OSX)
			{
				action.setImageDescriptor(ImageCache.getImageDescriptor(ImageConst.NEXT_DIFF()));
			}
			return action;
		}
	};

	/**
	 * OPEN_MB below shares this definition id, so both actions answer to the same command key
	 * binding.
	 */
	public static final ActionFactory OPEN = new ActionFactory("open")
	{
		public IWorkbenchAction create(IWorkbenchWindow window)
		{
			RetargetAction action = new RetargetAction(getId(), UIMsg.OpenAction_text);
			action.setToolTipText(UIMsg.OpenAction_toolTipText);
			action.setActionDefinitionId("com.garmedor.ui.file.open");
			window.getPartService().addPartListener(action);
			if (!OS.OSX)
			{
				action.setImageDescriptor(ImageCache.getImageDescriptor(ImageConst.OPEN()));
			}
			return action;
		}
	};

	/**
	 * The MB image setters are called with no OS.OSX check, so this action gets normal, disabled
	 * and hover icons everywhere.
	 */
	public static final ActionFactory OPEN_MB = new ActionFactory("openMB")
	{
		public IWorkbenchAction create(IWorkbenchWindow window)
		{
			RetargetActionMB action = new RetargetActionMB(getId(), UIMsg.OpenAction_textMB);
			action.setToolTipText(UIMsg.OpenAction_toolTipText);
			action.setActionDefinitionId("com.garmedor.ui.file.open");
			window.getPartService().addPartListener(action);
			action.setImageDescriptorMB(ImageCache.getImageDescriptor(ImageConst.OPEN_MB()));
			action.setDisabledImageDescriptorMB(ImageCache.getImageDescriptor(ImageConst.OPEN_MB_DL()));
			action.setHoverImageDescriptorMB(ImageCache.getImageDescriptor(ImageConst.OPEN_MB_HOT()));
			return action;
		}
	};

	/**
	 * When OS.OSX is true this remote-open action has no icon.
	 */
	public static final ActionFactory OPEN_REMOTE = new ActionFactory("openRemote")
	{
		public IWorkbenchAction create(IWorkbenchWindow window)
		{
			RetargetAction action = new RetargetAction(getId(), UIMsg.OpenRemoteAction_text);
			action.setToolTipText(UIMsg.OpenRemoteAction_toolTipText);
			action.setActionDefinitionId("com.garmedor.ui.file.openRemote");
			window.getPartService().addPartListener(action);
			if (!OS.OSX)
			{
				action.setImageDescriptor(ImageCache.getImageDescriptor(ImageConst.OPEN_REMOTE()));
			}
			return action;
		}
	};

	/**
	 * Unlike OPEN_REMOTE, this sets normal, disabled and hover icons through the standard setters
	 * whatever OS.OSX is. It shares OPEN_REMOTE's definition id.
	 */
	public static final ActionFactory OPEN_REMOTE_MB = new ActionFactory("openRemoteMB")
	{
		public IWorkbenchAction create(IWorkbenchWindow window)
		{
			RetargetAction action = new RetargetAction(getId(), UIMsg.OpenRemoteAction_text);
			action.setToolTipText(UIMsg.OpenRemoteAction_toolTipText);
			action.setActionDefinitionId("com.garmedor.ui.file.openRemote");
			window.getPartService().addPartListener(action);
			action.setImageDescriptor(ImageCache.getImageDescriptor(ImageConst.OPEN_REMOTE_MB()));
			action.setDisabledImageDescriptor(ImageCache.getImageDescriptor(ImageConst.OPEN_REMOTE_MB_DL()));
			action.setHoverImageDescriptor(ImageCache.getImageDescriptor(ImageConst.OPEN_REMOTE_MB_HOT()));
			return action;
		}
	};

	/**
	 * Built like COPY, with paste strings and paste icons.
	 */
	public final static ActionFactory PASTE = new ActionFactory("paste", "org.eclipse.ui.edit.paste")
	{
		public IWorkbenchAction create(IWorkbenchWindow window)
		{
			RetargetAction action = new RetargetAction(getId(), WorkbenchMessages.Workbench_paste);
			action.setToolTipText(WorkbenchMessages.Workbench_pasteToolTip);
			window.getPartService().addPartListener(action);
			action.setActionDefinitionId(getCommandId());
			if (!OS.OSX)
			{
				action.setImageDescriptor(ImageCache.getImageDescriptor(ImageConst.PASTE()));
				action.setDisabledImageDescriptor(ImageCache.getImageDescriptor(ImageConst.PASTE_DL()));
			}
			return action;
		}
	};

	/**
	 * PREVIOUS_CONFLICT and PREVIOUS_CONFLICT_TB share this factory and route to
	 * createPreviousConflict.
	 */
	private static final class ActionFactoryPreviousConflict extends ActionFactoryTB
	{
		ActionFactoryPreviousConflict(String id)
		{
			super(id);
		}

		public IWorkbenchAction create(IWorkbenchWindow window, boolean isToolBar)
		{
			return createPreviousConflict(window, getId(), isToolBar);
		}
	};

	public static final ActionFactoryTB PREVIOUS_CONFLICT = new ActionFactoryPreviousConflict("previousConflict");
	public static final ActionFactoryTB PREVIOUS_CONFLICT_TB = new ActionFactoryPreviousConflict("previousConflictTB");

	/**
	 * The ids "previousDelta" and "previousDeltaTB" are passed unchanged to createPreviousDiff.
	 */
	private static final class ActionFactoryPreviousDiff extends ActionFactoryTB
	{
		ActionFactoryPreviousDiff(String id)
		{
			super(id);
		}

		public IWorkbenchAction create(IWorkbenchWindow window, boolean isToolBar)
		{
			return createPreviousDiff(window, getId(), isToolBar);
		}
	};

	public static final ActionFactoryTB PREVIOUS_DIFF = new ActionFactoryPreviousDiff("previousDelta");
	public static final ActionFactoryTB PREVIOUS_DIFF_TB = new ActionFactoryPreviousDiff("previousDeltaTB");

	/**
	 * Reuses the previous-difference icon for the previous-edit action.
	 */
	public static final ActionFactory PREVIOUS_EDIT = new ActionFactory("previousEdit")
	{
		public IWorkbenchAction create(IWorkbenchWindow window)
		{
			RetargetAction action = new RetargetAction(getId(), UIMsg.PreviousEditAction_text);
			action.setToolTipText(UIMsg.PreviousEditAction_toolTipText);
			action.setActionDefinitionId("com.garmedor.ui.navigate.previousEdit");
			window.getPartService().addPartListener(action);
			if (!OS.OSX)
			{
				action.setImageDescriptor(ImageCache.getImageDescriptor(ImageConst.PREVIOUS_DIFF()));
			}
			return action;
		}
	};

	/**
	 * Built like COPY, with print strings and print icons.
	 */
	public static final ActionFactory PRINT = new ActionFactory("print", "org.eclipse.ui.file.print")
	{
		public IWorkbenchAction create(IWorkbenchWindow window)
		{
			RetargetAction action = new RetargetAction(getId(), WorkbenchMessages.Workbench_print);
			action.setToolTipText(WorkbenchMessages.Workbench_printToolTip);
			window.getPartService().addPartListener(action);
			action.setActionDefinitionId(getCommandId());
			if (!OS.OSX)
			{
				action.setImageDescriptor(ImageCache.getImageDescriptor(ImageConst.PRINT()));
				action.setDisabledImageDescriptor(ImageCache.getImageDescriptor(ImageConst.PRINT_DL()));
			}
			return action;
		}
	};

	/**
	 * LabelRetargetAction lets the active part's handler supply the label. The icons come from the
	 * workbench's shared images, and a null window is rejected first.
	 */
	public static final ActionFactory REDO = new ActionFactory("redo", "org.eclipse.ui.edit.redo")
	{
		public IWorkbenchAction create(IWorkbenchWindow window)
		{
			if (window == null)
			{
				throw new IllegalArgumentException();
			}
			LabelRetargetAction action = new LabelRetargetAction(getId(), WorkbenchMessages.Workbench_redo);
			action.setToolTipText(WorkbenchMessages.Workbench_redoToolTip);
			window.getPartService().addPartListener(action);
			action.setActionDefinitionId(getCommandId());
			if (!OS.OSX)
			{
				IWorkbench workbench = window.getWorkbench();
				ISharedImages sharedImages = workbench.getSharedImages();
				action.setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_REDO));
				action.setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_REDO_DISABLED));
			}

			return action;
		}
	};

	/**
	 * A plain retarget action for the script command, with no icon.
	 */
	public static final ActionFactory RUN_SCRIPT = new ActionFactory("runScript")
	{
		public IWorkbenchAction create(IWorkbenchWindow window)
		{
			RetargetAction action = new RetargetAction(getId(), UIMsg.RunScriptAction_text);
			action.setToolTipText(UIMsg.RunScriptAction_toolTipText);
			action.setActionDefinitionId("com.garmedor.ui.file.runScript");
			window.getPartService().addPartListener(action);
			return action;
		}
	};

	/**
	 * Sets both kinds of icon. The standard pair is set only when OS.OSX is false; the MB set of
	 * normal, disabled and hover is set in every case.
	 */
	public final static ActionFactory SAVE = new ActionFactory("save")
	{
		public IWorkbenchAction create(IWorkbenchWindow window)
		{
			RetargetActionMB action = new RetargetActionMB(getId(), UIMsg.SaveAction_text);
			action.setToolTipText(UIMsg.SaveAction_toolTipText);
			action.setActionDefinitionId("com.garmedor.ui.file.save");
			window.getPartService().addPartListener(action);
			if (!OS.OSX)
			{
				action.setImageDescriptor(ImageCache.getImageDescriptor(ImageConst.SAVE()));
				action.setDisabledImageDescriptor(ImageCache.getImageDescriptor(ImageConst.SAVE_DL()));
			}

			action.setImageDescriptorMB(ImageCache.getImageDescriptor(ImageConst.SAVE_MB()));
			action.setDisabledImageDescriptorMB(ImageCache.getImageDescriptor(ImageConst.SAVE_MB_DL()));
			action.setHoverImageDescriptorMB(ImageCache.getImageDescriptor(ImageConst.SAVE_MB_HOT()));
			return action;
		}
	};

	/**
	 * Returns a SaveAllAction built for the window, then sets its text and tooltip from the
	 * workbench's save-all strings and gives it the factory id.
	 */
	public static final ActionFactory SAVE_ALL = new ActionFactory("saveAll", "org.eclipse.ui.file.saveAll")
	{
		public IWorkbenchAction create(IWorkbenchWindow window)
		{
			IWorkbenchAction action = new SaveAllAction(Msg.constructedKeyBundle(), window);
			action.setText(WorkbenchMessages.SaveAll_text);
			action.setToolTipText(WorkbenchMessages.SaveAll_toolTip);
			action.setId(getId());
			return action;
		}
	};

	/**
	 * A plain retarget action with no icon in any case.
	 */
	public static final ActionFactory SAVE_AS = new ActionFactory("saveAs")
	{
		public IWorkbenchAction create(IWorkbenchWindow window)
		{
			RetargetAction action = new RetargetAction(getId(), UIMsg.SaveAsAction_text);
			action.setToolTipText(UIMsg.SaveAsAction_toolTipText);
			action.setActionDefinitionId("com.garmedor.ui.file.saveAs");
			window.getPartService().addPartListener(action);
			return action;
		}
	};


	/**
	 * Unlike SAVE_AS, this gets an icon when OS.OSX is false.
	 */
	public static final ActionFactory SAVE_AS_REMOTE = new ActionFactory("saveAsRemote")
	{
		public IWorkbenchAction create(IWorkbenchWindow window)
		{
			RetargetAction action = new RetargetAction(getId(), UIMsg.SaveAsRemoteAction_text);
			action.setToolTipText(UIMsg.SaveAsRemoteAction_toolTipText);
			action.setActionDefinitionId("com.garmedor.ui.file.saveAsRemote");
			window.getPartService().addPartListener(action);
			if (!OS.OSX)
			{
				action.setImageDescriptor(ImageCache.getImageDescriptor(ImageConst.SAVE_AS_REMOTE()));
			}
			return action;
		}
	};

	/**
	 * The two swap slots share text and icon but have separate ids, so two handlers can be plugged
	 * in side by side.
	 */
	public static final ActionFactory SWAP_MENU_0 = new ActionFactory("swapMenu0")
	{
		public IWorkbenchAction create(IWorkbenchWindow window)
		{
			RetargetAction action = new LabelRetargetAction(getId(), UIMsg.SwapMenuAction_text);
			action.setToolTipText(UIMsg.SwapMenuAction_toolTipText);
			action.setActionDefinitionId("com.garmedor.ui.file.swapMenu0");
			window.getPartService().addPartListener(action);
			if (!OS.OSX)
			{
				action.setImageDescriptor(ImageCache.getImageDescriptor(ImageConst.SWAP()));
			}
			return action;
		}
	};

	public static final ActionFactory SWAP_MENU_1 = new ActionFactory("swapMenu1")
	{
		public IWorkbenchAction create(IWorkbenchWindow window)
		{
			RetargetAction action = new LabelRetargetAction(getId(), UIMsg.SwapMenuAction_text);
			action.setToolTipText(UIMsg.SwapMenuAction_toolTipText);
			action.setActionDefinitionId("com.garmedor.ui.file.swapMenu1");
			window.getPartService().addPartListener(action);
			if (!OS.OSX)
			{
				action.setImageDescriptor(ImageCache.getImageDescriptor(ImageConst.SWAP()));
			}
			return action;
		}
	};

	/**
	 * Built like REDO, with undo strings and shared undo images.
	 */
	public final static ActionFactory UNDO = new ActionFactory("undo", "org.eclipse.ui.edit.undo")
	{
		public IWorkbenchAction create(IWorkbenchWindow window)
		{
			if (window == null)
			{
				throw new IllegalArgumentException();
			}
			LabelRetargetAction action = new LabelRetargetAction(getId(), WorkbenchMessages.Workbench_undo);
			action.setToolTipText(WorkbenchMessages.Workbench_undoToolTip);
			window.getPartService().addPartListener(action);
			action.setActionDefinitionId(getCommandId());
			if (!OS.OSX)
			{
				IWorkbench workbench = window.getWorkbench();
				ISharedImages sharedImages = workbench.getSharedImages();

				action.setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_UNDO));
				action.setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_UNDO_DISABLED));
			}

			return action;
		}
	};

	/**
	 * The label comes from Msg.CopyLeftAction_text, and no tooltip is set. Both ids handed in
	 * share one definition id, so a single key binding serves the menu and toolbar instances.
	 */
	private static IWorkbenchAction createCopyLeft(IWorkbenchWindow window, String id, boolean isToolBar)
	{
		RetargetAction action = new RetargetAction(id, Msg.CopyLeftAction_text);
		action.setActionDefinitionId("com.garmedor.ui.edit.copyLeft");
		window.getPartService().addPartListener(action);

		// don't set an image descriptor on OS X global menu bars.
		if (!OS.OSX || isToolBar)
		{
			// The four cases run as follows. OSX false in a menu gives COPY_LEFT and COPY_LEFT_DL.
			// OSX false in a toolbar gives COPY_LEFT_32 and COPY_LEFT_32_DL. OSX true in a toolbar
			// gives COPY_LEFT_32 and no disabled icon. OSX true in a menu skips the block.
			action.setImageDescriptor(ImageCache.getImageDescriptor(isToolBar ? ImageConst.COPY_LEFT_32() : ImageConst.COPY_LEFT()));

			if (isToolBar && !OS.OSX)
			{
				action.setDisabledImageDescriptor(ImageCache.getImageDescriptor(ImageConst.COPY_LEFT_32_DL()));
			}
			else if (!isToolBar)
			{
				action.setDisabledImageDescriptor(ImageCache.getImageDescriptor(ImageConst.COPY_LEFT_DL()));
			}
		}
		return action;
	}

	/**
	 * Makes the same icon choices as createCopyLeft, with the right-hand label and icons.
	 */
	private static IWorkbenchAction createCopyRight(IWorkbenchWindow window, String id, boolean isToolBar)
	{
		RetargetAction action = new RetargetAction(id, Msg.CopyRightAction_text);
		action.setActionDefinitionId("com.garmedor.ui.edit.copyRight");
		window.getPartService().addPartListener(action);


		// don't set an image descriptor on OS X global menu bars.
		if (!OS.OSX || isToolBar)
		{
			action.setImageDescriptor(ImageCache.getImageDescriptor(isToolBar ? ImageConst.COPY_RIGHT_32() : ImageConst.COPY_RIGHT()));

			if (isToolBar && !OS.OSX)
			{
				action.setDisabledImageDescriptor(ImageCache.getImageDescriptor(ImageConst.COPY_RIGHT_32_DL()));
			}
			else if (!isToolBar)
			{
				action.setDisabledImageDescriptor(ImageCache.getImageDescriptor(ImageConst.COPY_RIGHT_DL()));
			}
		}

		return action;
	}

	/**
	 * The label is read from a MergeNonConflictsAction built with the same flag, so toolbar and
	 * menu labels can differ. That action is not kept.
	 */
	private static IWorkbenchAction createMergeNonConflicts(IWorkbenchWindow window, String id,  boolean isToolBar)
	{
		IAction actual = new MergeNonConflictsAction(Msg.constructedKeyBundle(),  null, isToolBar);

		RetargetAction action = new RetargetAction(id, actual.getText());
		action.setActionDefinitionId("com.garmedor.ui.edit.mergeNonConflicts");

		// The tooltip uses this one message whatever OS.OSX is.
		action.setToolTipText(Msg.MergeNonConflictsAction_toolTipOSX);
		window.getPartService().addPartListener(action);

		// don't set an image descriptor on OS X global menu bars.
		if (!OS.OSX || isToolBar)
		{
			// The icon choice follows the same four cases as createCopyLeft, using the merge
			// icons.
			action.setImageDescriptor(ImageCache.getImageDescriptor(isToolBar ? ImageConst.MERGE_NON_CONFLICTS_32() : ImageConst.MERGE_NON_CONFLICTS()));

			if (isToolBar && !OS.OSX)
			{
				action.setDisabledImageDescriptor(ImageCache.getImageDescriptor(ImageConst.MERGE_NON_CONFLICTS_32_DL()));
			}
			else if (!isToolBar)
			{
				action.setDisabledImageDescriptor(ImageCache.getImageDescriptor(ImageConst.MERGE_NON_CONFLICTS_DL()));
			}
		}

		return action;
	}

	/**
	 * Unlike the copy builders, this varies the label and the tooltip. The flag picks the toolbar
	 * or menu text, and OS.OSX picks the tooltip message.
	 */
	private static IWorkbenchAction createNextConflict(IWorkbenchWindow window, String id, boolean isToolBar)
	{
		RetargetAction action = new RetargetAction(id, isToolBar ? Msg.NextConflictAction_textToolBar : Msg.NextConflictAction_text);

		action.setActionDefinitionId("com.garmedor.ui.navigate.nextConflict");
		action.setToolTipText(OS.OSX ? Msg.NextConflictAction_toolTipOSX : Msg.NextConflictAction_toolTip);

		window.getPartService().addPartListener(action);

		// don't set an image descriptor on OS X global menu bars.
		if (!OS.OSX || isToolBar)
		{
			// When OSX is false, a menu gets NEXT_CONFLICT with NEXT_CONFLICT_DL and a toolbar
			// gets the _32 pair. When OSX is true, a toolbar gets NEXT_CONFLICT_32 and passes
			// every disabled branch, so it has no disabled icon, while a menu skips the block.
			action.setImageDescriptor(ImageCache.getImageDescriptor(isToolBar ? ImageConst.NEXT_CONFLICT_32() : ImageConst.NEXT_CONFLICT()));

			if (isToolBar && !OS.OSX)
			{
				action.setDisabledImageDescriptor(ImageCache.getImageDescriptor(ImageConst.NEXT_CONFLICT_32_DL()));
			}
			else if (!OS.OSX)
			{
				action.setDisabledImageDescriptor(ImageCache.getImageDescriptor(ImageConst.NEXT_CONFLICT_DL()));
			}
			else if (!isToolBar)
			{
				action.setDisabledImageDescriptor(ImageCache.getImageDescriptor(ImageConst.NEXT_CONFLICT_DL()));
			}
		}

		return action;
	}

	/**
	 * The tooltip text is computed once, when the action is built, from the key strings that
	 * KeyUtil returns at that moment.
	 */
	private static IWorkbenchAction createNextDiff(IWorkbenchWindow window, String id, boolean isToolBar)
	{
		RetargetAction action = new RetargetAction(id, isToolBar ? Msg.NextDiffAction_textToolBar : Msg.NextDiffAction_text);

		action.setActionDefinitionId("com.garmedor.ui.navigate.nextDiff");
		// These three strings fill the placeholders of NextDiffAction_toolTip in the order {0}
		// accelText, {1} mod1, {2} mod2, {3} mod1, {4} mod2, and {5} an empty string. NLS.bind
		// ignores any of these the message does not reference.
		String mod1 = KeyUtil.acceleratorText(SWT.MOD1, 0);
		String mod2 = KeyUtil.acceleratorText(SWT.MOD2, 0);
		String accelText = KeyUtil.acceleratorText(SWT.MOD1, SWT.ARROW_DOWN);

		// Tooltip names the MOD1+Down accelerator and the modifier keys.
		action.setToolTipText(NLS.bind(Msg.NextDiffAction_toolTip, new String[] { accelText, mod1, mod2, mod1, mod2, "" }));

		window.getPartService().addPartListener(action);

		// don't set an image descriptor on OS X global menu bars.
		if (!OS.OSX || isToolBar)
		{
			// The icons follow the same cases as createNextConflict, using the next-difference
			// set.
			action.setImageDescriptor(ImageCache.getImageDescriptor(isToolBar ? ImageConst.NEXT_DIFF_32() : ImageConst.NEXT_DIFF()));

			if (isToolBar && !OS.OSX)
			{
				action.setDisabledImageDescriptor(ImageCache.getImageDescriptor(ImageConst.NEXT_DIFF_32_DL()));
			}
			else if (!OS.OSX)
			{
				action.setDisabledImageDescriptor(ImageCache.getImageDescriptor(ImageConst.NEXT_DIFF_DL()));
			}
			else if (!isToolBar)
			{
				action.setDisabledImageDescriptor(ImageCache.getImageDescriptor(ImageConst.NEXT_DIFF_DL()));
			}
		}

		return action;
	}


	/**
	 * Mirrors createNextConflict for the previous-conflict command, strings and icons.
	 */
	private static IWorkbenchAction createPreviousConflict(IWorkbenchWindow window, String id, boolean isToolBar)
	{
		RetargetAction action = new RetargetAction(id, isToolBar ? Msg.PreviousConflictAction_textToolBar : Msg.PreviousConflictAction_text);
		action.setActionDefinitionId("com.garmedor.ui.navigate.previousConflict");
		action.setToolTipText(OS.OSX ? Msg.PreviousConflictAction_toolTipOSX : Msg.PreviousConflictAction_toolTip);

		window.getPartService().addPartListener(action);

		// don't set an image descriptor on OS X global menu bars.
		if (!OS.OSX || isToolBar)
		{
			action.setImageDescriptor(ImageCache.getImageDescriptor(isToolBar ? ImageConst.PREVIOUS_CONFLICT_32() : ImageConst.PREVIOUS_CONFLICT()));

			if (isToolBar && !OS.OSX)
			{
				action.setDisabledImageDescriptor(ImageCache.getImageDescriptor(ImageConst.PREVIOUS_CONFLICT_32_DL()));
			}
			else if (!OS.OSX)
			{
				action.setDisabledImageDescriptor(ImageCache.getImageDescriptor(ImageConst.PREVIOUS_CONFLICT_DL()));
			}
			else if (!isToolBar)
			{
				action.setDisabledImageDescriptor(ImageCache.getImageDescriptor(ImageConst.PREVIOUS_CONFLICT_DL()));
			}
		}
		return action;
	}

	/**
	 * Mirrors createNextDiff, with MOD1 plus the up arrow as the accelerator named in the tooltip.
	 */
	private static IWorkbenchAction createPreviousDiff(IWorkbenchWindow window, String id, boolean isToolBar)
	{
		RetargetAction action = new RetargetAction(id, isToolBar ? Msg.PreviousDiffAction_textToolBar : Msg.PreviousDiffAction_text);
		action.setActionDefinitionId("com.garmedor.ui.navigate.previousDiff");

		String mod1 = KeyUtil.acceleratorText(SWT.MOD1, 0);
		String mod2 = KeyUtil.acceleratorText(SWT.MOD2, 0);
		String accelText = KeyUtil.acceleratorText(SWT.MOD1, SWT.ARROW_UP);

		// Tooltip names the MOD1+Up accelerator and the modifier keys.
		action.setToolTipText(NLS.bind(Msg.PreviousDiffAction_toolTip, new String[] { accelText, mod1, mod2, mod1, mod2, "" }));

		window.getPartService().addPartListener(action);

		// don't set an image descriptor on OS X global menu bars.
		if (!OS.OSX || isToolBar)
		{
			action.setImageDescriptor(ImageCache.getImageDescriptor(isToolBar ? ImageConst.PREVIOUS_DIFF_32() : ImageConst.PREVIOUS_DIFF()));

			if (isToolBar && !OS.OSX)
			{
				action.setDisabledImageDescriptor(ImageCache.getImageDescriptor(ImageConst.PREVIOUS_DIFF_32_DL()));
			}
			else if (!OS.OSX)
			{
				action.setDisabledImageDescriptor(ImageCache.getImageDescriptor(ImageConst.PREVIOUS_DIFF_DL()));
			}
			else if (!isToolBar)
			{
				action.setDisabledImageDescriptor(ImageCache.getImageDescriptor(ImageConst.PREVIOUS_DIFF_DL()));
			}
		}

		return action;
	}

	/**
	 * Copies the tooltip, the definition id and, when OS.OSX is false, both icons from the
	 * template action, then registers the retarget action with the part service. The label is not
	 * copied here; callers pass it to the RetargetAction constructor.
	 */
	private static void initializeAction(RetargetAction retargettable, IAction actual, IWorkbenchWindow window) {
		retargettable.setToolTipText(actual.getToolTipText());
		retargettable.setActionDefinitionId(actual.getActionDefinitionId());
		if (!OS.OSX)
		{
			retargettable.setImageDescriptor(actual.getImageDescriptor());
			retargettable.setDisabledImageDescriptor(actual.getDisabledImageDescriptor());
		}
		window.getPartService().addPartListener(retargettable);
	}


    /**
     * Reachable only from subclasses. Every factory here is a static constant, so the class itself
     * needs no instance.
     */
    protected ActionMaker(String id)
	{
		super(id);
	}


}
