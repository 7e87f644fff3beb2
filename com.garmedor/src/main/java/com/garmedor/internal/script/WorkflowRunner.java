package com.garmedor.internal.script;

import com.garmedor.interfaces.IScriptBoss;
import com.garmedor.internal.script.doc.ScriptDoc;
import com.garmedor.internal.script.ui.WorkflowConfigDialog;
import com.garmedor.ui.UiUtil;
import com.garmedor.ui.actions.ShowConsoleAction;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Launches the workflow scripts listed in the samples metadata, from the gallery and the
 * Workflows menu. Configured values reach the script as its {@code workflow} global.
 */
public final class WorkflowRunner {

	private static final Logger LOG = LoggerFactory.getLogger(WorkflowRunner.class);

	/** How a workflow is launched. */
	public enum LaunchMode {
		/** Runs the script with its default values; output goes to the console. */
		RUN,
		/** Asks for the values first, then runs. */
		CONFIGURE_AND_RUN,
		/** Opens the script in the script editor. */
		OPEN_SOURCE,
		/** Opens the script in the editor and runs it there, where breakpoints stop it. */
		OPEN_AND_RUN
	}

	/** Sample files offered directly in the Workflows menu. */
	public static final String[] FEATURED_FILES = { "compare-files-report.js", "compare-folders-report.js" };

	private WorkflowRunner() {
	}

	/** The metadata of the sample whose file is {@code file}, or null. */
	public static ScriptMetadata findByFile(String file) {
		for (ScriptMetadata meta : ScriptMetadataLoader.loadAll()) {
			if (file.equals(meta.file)) {
				return meta;
			}
		}
		return null;
	}

	public static void launch(Shell shell, ScriptMetadata meta, LaunchMode mode) {
		if (meta.absolutePath == null || !new File(meta.absolutePath).isFile()) {
			LOG.error("[workflow-runner] script not found: " + meta.absolutePath);
			MessageDialog.openError(shell, meta.title, "Script not found: " + meta.absolutePath); //$NON-NLS-1$
			return;
		}
		Map<String, String> params = defaults(meta);
		if (mode == LaunchMode.CONFIGURE_AND_RUN) {
			params = WorkflowConfigDialog.open(shell, meta, params);
			if (params == null) {
				return;
			}
		}
		WorkflowRecents.record(meta.absolutePath);
		IScriptBoss sBoss = com.garmedor.App.instance().scriptBoss();
		switch (mode) {
		case OPEN_SOURCE:
			sBoss.openScript(meta.absolutePath, true);
			break;
		case OPEN_AND_RUN:
			((ScriptDoc) sBoss.openScript(meta.absolutePath, true)).runScriptWithParameters(null, params);
			break;
		default:
			ShowConsoleAction.showConsole(UiUtil.getActiveWindow().getActivePage(), false);
			ScriptDoc sDoc = new ScriptDoc();
			sDoc.doLoad(meta.absolutePath, null);
			sDoc.runScriptWithParameters(null, params);
			break;
		}
	}

	/** The default value of each configured field that has one. */
	static Map<String, String> defaults(ScriptMetadata meta) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (WorkflowConfigField field : meta.configureFields()) {
			if (field.defaultValue != null) {
				values.put(field.id, field.defaultValue);
			}
		}
		return values;
	}
}
