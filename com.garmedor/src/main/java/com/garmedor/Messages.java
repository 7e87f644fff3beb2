package com.garmedor;

import java.util.ResourceBundle;

import org.eclipse.osgi.util.NLS;

/** Texts of the input, merge-viewer and differencer classes. The values are initialized by the NLS
 * class from {@code Messages.properties} in this package when this class is loaded. */
public class Messages extends NLS {

	public static String CompareInput_dontSave, CompareInput_save, CompareInput_saveMessage,
			Differencer_comparing, GarmeDorProperties_dateModified, GarmeDorProperties_name,
			GarmeDorProperties_size, GarmeDorProperties_value, InputType_folder, InputType_html,
			InputType_preview, InputType_text, InputType_xml, Input_untitled,
			ProgressMonitorProxy_remainingSecs, TextComparisonSummary_blocks,
			TextComparisonSummary_lines, TextComparisonSummary_title;

	static {
		initializeMessages(Messages.class.getName(), Messages.class);
	}

	/** Returns the bundle of constructed action keys (prefix + "label", "tooltip", ...); it is the
	 * one {@link Msg#constructedKeyBundle()} loads. */
	public static ResourceBundle getBundleForConstructedKeys() {
		return Msg.constructedKeyBundle();
	}

	private Messages() {
	}
}
