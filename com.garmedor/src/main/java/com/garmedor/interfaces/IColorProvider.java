/*
 * Defines lookup of SWT colors by a fixed set of keys. The keys cover general background and
 * foreground, source code, XML and JavaDoc highlighting, and toolbar chrome. Each key carries a
 * namespaced string id and a display label, and both are fixed when the enum constant is created.
 */
package com.garmedor.interfaces;

import org.eclipse.swt.graphics.Color;

public interface IColorProvider
{
	/**
	 * Takes one ColorId constant; how that key maps to a concrete Color is left to
	 * implementations.
	 */
	public Color getColor(ColorId colorId);
	
	/**
	 * Each constant carries a fully qualified string id and a human-readable label. The id is
	 * built by prefixing the suffix, so "default_background" becomes
	 * "com.garmedor.default_background".
	 */
	public enum ColorId
	{
		DefaultBackground     ("default_background", "Default background color"),
		DefaultForeground     ("default_foreground", "Default foreground color"),
		SourceDefault         ("text.source.default", "Default for source code"),
		SourceKeyword         ("text.source.keyword", "Source code keywords"),
		SourceString          ("text.source.string",  "Source code string"),
		SourceSingleLineComment("text.source.single_line_comment", "Single line source code comments"),
		SourceBlockComment    ("text.source.multi_line_comment",  "Block (multi-lines) source code comments"),
		
		XmlComment            ("text.source.xml_comment", "XML Comment"),
		XmlString             ("text.source.xml_string",  "XML String"),
		XmlBlock              ("text.source.xml_block",  "XML Block"),
		XmlProcInst           ("text.source.xml_proc_inst", "XML Processing Instruction"),
		
		JavaDocDefault        ("text.source.java_doc_default", "Default for JavaDoc"),
		JavaDocKeyword        ("text.source.java_doc_keyword", "JavaDoc keywords"),
		JavaDocTag            ("text.source.java_doc_tag", "JavaDoc tags"),
		JavaDocLink           ("text.source.java_doc_link", "JavaDoc links"),
		
		ChromeToolbarStrip    ("chrome.toolbar_strip", "Main toolbar strip background"),
		ToolbarControlBorder  ("toolbar.control_border", "Toolbar control border")
		;
		
		/**
		 * Fully qualified id, for example SourceKeyword gives com.garmedor.text.source.keyword.
		 */
		private final String strId;
		/**
		 * Human-readable text, returned unchanged by getLabel.
		 */
		private final String label;
		
		ColorId(String suffix, String label)
		{
			this.strId = "com.garmedor." + suffix;
			this.label = label;
		}
		
		public String getStrId()
		{
			return this.strId;
		}
		
		public String getLabel()
		{
			return this.label;
		}
	}
}
