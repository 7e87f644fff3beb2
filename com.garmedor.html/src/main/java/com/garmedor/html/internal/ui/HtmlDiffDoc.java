/*
 * Text-based diff document that differs from its parent only by reporting the HTML document type.
 */
package com.garmedor.html.internal.ui;

import com.garmedor.DiffDoc;
import com.garmedor.DocType;
import com.garmedor.text.TextDiffDoc;

public class HtmlDiffDoc extends TextDiffDoc {

	public HtmlDiffDoc(DiffDoc.Builder builder) {
		super(builder);
	}

	@Override
	public DocType docType() {
		return DocType.HTML;
	}
	
}
