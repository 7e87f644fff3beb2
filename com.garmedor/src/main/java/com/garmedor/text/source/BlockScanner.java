/*
 * Extends the JFace rule-based partition scanner with identifier accessors: blockIds hands back
 * SourceConfig's default identifier list, and the other accessors return constant strings.
 */
package com.garmedor.text.source;

import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;

public class BlockScanner extends RuleBasedPartitionScanner {

	public String blockCommentId() {
		return "";
	}

	public String partitioningId() {
		return "";
	}

	public String[] blockIds() {
		return SourceConfig.DEFAULT_IDS;
	}

	public String blockJavadocId() {
		return "";
	}

	public String blockTagId() {
		return "";
	}
}
