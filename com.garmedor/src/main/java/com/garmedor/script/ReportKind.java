/*
 * Lists four report kinds: delta list, HTML, JSON and patch.
 */
package com.garmedor.script;

public enum ReportKind {
	DELTA_LIST,
	HTML,
	JSON,
	PATCH
}
