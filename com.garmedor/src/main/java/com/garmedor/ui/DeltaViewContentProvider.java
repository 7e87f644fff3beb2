/*
 * Reports the image and whether content is editable for one side of a delta document, always
 * reading document index 0 for the given role.
 */
package com.garmedor.ui;

import com.garmedor.DocType;
import com.garmedor.PrefKey;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDoc;
import com.garmedor.script.Role;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;

public class DeltaViewContentProvider implements IDeltaViewContentProvider
{
	private static final Logger LOG = LoggerFactory
			.getLogger(DeltaViewContentProvider.class);

	public void dispose()
	{
		// NOOP
	}

	public Image getImage(IDeltaDoc dDoc, Role role)
	{
		return dDoc.doc(0, role).getImage();
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
	{
		// NOOP
	}

	public boolean isContentEditable(IDeltaDoc dDoc, Role role)
	{
		IDoc doc = dDoc.doc(0, role);
		IPreferenceStore prefs = dDoc.preferences();
		// A missing preference store is logged and then rejected, rather than being treated as not
		// editable.
		if (null == prefs)
		{
			LOG.warn("dDoc.preferences() returned null");
			throw new IllegalStateException("dDoc.preferences() returned null");
		}

		// A PREVIEW document is never editable; for any other type, a read-only document is
		// editable only when F_ALLOW_READONLY_EDIT is on.
		return doc.docType() != DocType.PREVIEW
				&& (prefs
						.getBoolean(PrefKey.F_ALLOW_READONLY_EDIT.toString())
						|| doc.isWritable());
	}
}
