/*
 * Adds nothing to PatchReporter: its constructor, open only to this package and subclasses, passes
 * the configuration, delta models and file name straight up.
 */
package com.garmedor.internal.reports;

import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.internal.TagReportConfig;

import java.util.List;

/**
 * Patch reporter
 */
public class FolderPatchReporter extends PatchReporter {

	protected FolderPatchReporter(TagReportConfig config, List<IDeltaModel> dModels, String fileName) throws NullPointerException {
		super(config, dModels, fileName);
	}

}
