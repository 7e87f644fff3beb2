/*
 * Command handler that switches the PDF comparison mode of the view inside the active compare
 * editor. The mode is fixed per instance by the string argument of its extension declaration.
 * isEnabled asks canSwitch on each call, and execute hands the switch to
 * App.instance().viewBoss().
 */
package com.garmedor.ui;

import com.garmedor.App;
import com.garmedor.DocType;
import com.garmedor.PdfCompareMode;
import com.garmedor.PdfRouting;
import com.garmedor.UriInfo;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.script.Role;

import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

public class PdfCompareModeHandler extends AbstractHandler implements IExecutableExtension {
	private PdfCompareMode mode;

	public static boolean canSwitch(final DeltaView view, final PdfCompareMode mode) {
		DeltaView v = view;
		// A disposed view counts as absent; the document must also be non-empty, not working and
		// have a positive triadCount().
		if (v != null && v.isDisposed()) {
			v = null;
		}
		final IDeltaDoc doc = v != null ? v.getInput() : null;
		if (v == null || mode == null || doc == null || doc.isEmpty() || doc.isWorking() || doc.triadCount() <= 0) {
			return false;
		}

		final Map<Role, UriInfo> uriInfos = doc.uriInfos();
		final DocType docType = doc.docType(0);
		// Only document 0's type is checked: TEXT needs IMAGE plus a text comparison allowed by
		// PdfRouting, PAGES needs PDF plus an image comparison allowed.
		switch (mode) {
			case TEXT:
				return docType == DocType.IMAGE && PdfRouting.canCompareAsText(uriInfos);

			case PAGES:
				return docType == DocType.PDF && PdfRouting.canCompareAsImages(uriInfos);

			default:
				return false;
		}
	}

	@Override
	public Object execute(final ExecutionEvent event) {
		final IEditorPart editor = HandlerUtil.getActiveEditor(event);
		final DeltaView view = viewOf(editor);
		if (view != null) {
			// No canSwitch check here; only a missing view stops the call.
			App.instance().viewBoss().switchPdfCompareMode(view, mode);
		}
		return null;
	}

	@Override
	public boolean isEnabled() {
		// A missing workbench, window or page yields a null editor and so false.
		final IWorkbenchWindow window = PlatformUI.isWorkbenchRunning()
			? PlatformUI.getWorkbench().getActiveWorkbenchWindow() : null;
		final IWorkbenchPage page = window != null ? window.getActivePage() : null;
		return canSwitch(viewOf(page != null ? page.getActiveEditor() : null), mode);
	}

	@Override
	public void setInitializationData(final IConfigurationElement config, final String propertyName,
			final Object data) throws CoreException {
		// A non-String argument becomes null, which toMode rejects, so a misconfigured declaration
		// fails here.
		mode = toMode(data instanceof String ? (String)data : null);
	}

	/**
	 * Maps the configured argument to a mode; only {@code PAGES} and {@code TEXT} are valid, anything
	 * else throws.
	 */
	static PdfCompareMode toMode(final String data) {
		if ("PAGES".equals(data)) {
			return PdfCompareMode.PAGES;
		} else if ("TEXT".equals(data)) {
			return PdfCompareMode.TEXT;
		} else {
			throw new IllegalArgumentException("Unknown PDF compare mode: " + data);
		}
	}

	private static DeltaView viewOf(final IEditorPart editor) {
		// Only compare editors qualify; an editor without a DeltaView adapter gives null.
		if (!(editor instanceof CompareEditor)) {
			return null;
		}
		final Object view = editor.getAdapter(DeltaView.class);
		return view instanceof DeltaView ? (DeltaView)view : null;
	}
}
