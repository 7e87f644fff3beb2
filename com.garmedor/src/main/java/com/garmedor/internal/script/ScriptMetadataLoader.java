/*
 * Reads workflow metadata from a JSON file located under the samples root named by the dw.samples
 * system property, streaming it with Gson's JsonReader into ScriptMetadata objects. loadAll
 * resolves the file, parses the top-level "scripts" array and resolves each script's "file"
 * against the metadata file's folder; loadByCategory groups that list. A missing property, a
 * missing file, an I/O error or a token of the wrong kind is logged and gives an empty list
 * instead of an exception. Each call rereads the file, because nothing is cached.
 */
package com.garmedor.internal.script;

import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ScriptMetadataLoader {

	private static final Logger LOG = LoggerFactory.getLogger(ScriptMetadataLoader.class);
	private static final String LOG_PREFIX = "[workflow-metadata] ";

	/**
	 * Relative to the samples root; the parent folder of this file becomes the base for every
	 * script's relative "file" value.
	 */
	private static final String METADATA_REL =
			"scripting/javascript/scripts-metadata.json";

	/**
	 * The list is returned only after the whole document has been read, so one bad entry discards
	 * all scripts, and the caller gets an empty list, not null.
	 */
	public static List<ScriptMetadata> loadAll() {
		File metaFile = resolveMetadataFile();
		if (metaFile == null) {
			return Collections.emptyList();
		}
		File scriptsDir = metaFile.getParentFile();
		// The file is decoded explicitly as UTF-8 instead of the platform default, and
		// try-with-resources closes both readers on success or failure.
		try (InputStreamReader fr = new InputStreamReader(new FileInputStream(metaFile), StandardCharsets.UTF_8);
				JsonReader jr = new JsonReader(fr)) {
			List<ScriptMetadata> scripts = parse(jr, scriptsDir);
			LOG.info(LOG_PREFIX + "loaded " + scripts.size() + " workflow(s) from " + metaFile.getAbsolutePath());
			return scripts;
		} catch (IOException | IllegalStateException e) {
			LOG.error(LOG_PREFIX + "failed to parse scripts metadata: " + metaFile.getAbsolutePath(), e);
			return Collections.emptyList();
		}
	}

	/**
	 * LinkedHashMap keeps categories in the order they first appear, so scripts with categories A,
	 * B, A produce keys A then B. Scripts without a category are grouped under "Other".
	 */
	public static Map<String, List<ScriptMetadata>> loadByCategory() {
		List<ScriptMetadata> all = loadAll();
		Map<String, List<ScriptMetadata>> result = new LinkedHashMap<String, List<ScriptMetadata>>();
		for (ScriptMetadata m : all) {
			String cat = m.category != null ? m.category : "Other";
			result.computeIfAbsent(cat, k -> new ArrayList<ScriptMetadata>()).add(m);
		}
		LOG.info(LOG_PREFIX + "categories=" + result.size() + " workflows=" + all.size());
		return result;
	}

	public static File resolveMetadataFile() {
		App.instance();
		String samplesRoot = System.getProperty("dw.samples");
		LOG.info(LOG_PREFIX + "samplesRoot=" + (samplesRoot != null ? samplesRoot : "<not set>"));
		// An empty property value is treated the same as an unset one.
		if (samplesRoot == null || samplesRoot.isEmpty()) {
			LOG.error(LOG_PREFIX + "dw.samples property not set — workflow gallery unavailable."
				+ " Set -Ddw.samples=<path/to/samples> as a VM argument.");
			return null;
		}
		File meta = new File(samplesRoot, METADATA_REL);
		LOG.info(LOG_PREFIX + "metadataPath=" + meta.getAbsolutePath() + " exists=" + meta.isFile());
		// isFile rejects a directory that happens to have the expected name.
		if (meta.isFile()) {
			return meta;
		}
		LOG.error(LOG_PREFIX + "scripts-metadata.json not found: " + meta.getAbsolutePath()
			+ " — verify dw.samples=" + samplesRoot + " points to the samples root directory.");
		return null;
	}

	/**
	 * The root must be a JSON object, and keys other than "scripts" are skipped whole. If
	 * "scripts" appears twice, both arrays are appended to the same list.
	 */
	private static List<ScriptMetadata> parse(JsonReader jr, File scriptsDir) throws IOException {
		List<ScriptMetadata> scripts = new ArrayList<ScriptMetadata>();
		jr.beginObject();
		while (jr.hasNext()) {
			String name = jr.nextName();
			if ("scripts".equals(name)) {
				jr.beginArray();
				while (jr.hasNext()) {
					ScriptMetadata m = parseScript(jr);
					// Scripts without a "file" entry keep absolutePath null.
					if (m.file != null) {
						m.absolutePath = new File(scriptsDir, m.file).getAbsolutePath();
					}
					scripts.add(m);
				}
				jr.endArray();
			} else {
				jr.skipValue();
			}
		}
		jr.endObject();
		return scripts;
	}

	/**
	 * Known string keys are read with nextString, so a JSON null or an object there throws
	 * IllegalStateException, which loadAll catches, failing the whole load. Unknown keys are
	 * discarded whatever their value.
	 */
	private static ScriptMetadata parseScript(JsonReader jr) throws IOException {
		ScriptMetadata m = new ScriptMetadata();
		jr.beginObject();
		while (jr.hasNext()) {
			String field = jr.nextName();
			switch (field) {
				case "title": m.title = jr.nextString(); break;
				case "description": m.description = jr.nextString(); break;
				case "category": m.category = jr.nextString(); break;
				case "difficulty": m.difficulty = jr.nextString(); break;
				case "safety": m.safety = jr.nextString(); break;
				case "safetyNote": m.safetyNote = jr.nextString(); break;
				case "tags": m.tags = readStringArray(jr); break;
				case "configure": readConfigure(jr, m); break;
				case "file": m.file = jr.nextString(); break;
				default:
					if (jr.peek() != JsonToken.NULL) {
						jr.skipValue();
					} else {
						jr.nextNull();
					}
					break;
			}
		}
		jr.endObject();
		return m;
	}

	/**
	 * String entries become legacy IDs, object entries become structured fields, and anything else
	 * is dropped. For example, ["SOURCE", {"id":"x"}] fills both arrays, and configureFields()
	 * then returns only x. An empty array leaves both arrays null, so hasConfiguration reports
	 * false.
	 */
	private static void readConfigure(JsonReader jr, ScriptMetadata m) throws IOException {
		if (jr.peek() == JsonToken.NULL) {
			jr.nextNull();
			return;
		}
		jr.beginArray();
		List<String> legacy = new ArrayList<String>();
		List<WorkflowConfigField> structured = new ArrayList<WorkflowConfigField>();
		while (jr.hasNext()) {
			if (jr.peek() == JsonToken.STRING) {
				legacy.add(jr.nextString());
			} else if (jr.peek() == JsonToken.BEGIN_OBJECT) {
				structured.add(parseConfigField(jr));
			} else {
				jr.skipValue();
			}
		}
		jr.endArray();
		if (!legacy.isEmpty()) {
			m.configure = legacy.toArray(new String[0]);
		}
		if (!structured.isEmpty()) {
			m.configureFields = structured.toArray(new WorkflowConfigField[0]);
		}
	}

	/**
	 * "default" and "defaultValue" write the same field, so whichever appears later in the object
	 * wins. A missing or empty type becomes "text".
	 */
	private static WorkflowConfigField parseConfigField(JsonReader jr) throws IOException {
		WorkflowConfigField f = new WorkflowConfigField();
		jr.beginObject();
		while (jr.hasNext()) {
			String field = jr.nextName();
			switch (field) {
				case "id": f.id = jr.nextString(); break;
				case "type": f.type = jr.nextString(); break;
				case "label": f.label = jr.nextString(); break;
				case "default": f.defaultValue = jr.nextString(); break;
				case "defaultValue": f.defaultValue = jr.nextString(); break;
				case "options": f.options = readStringArray(jr); break;
				default:
					if (jr.peek() != JsonToken.NULL) {
						jr.skipValue();
					} else {
						jr.nextNull();
					}
					break;
			}
		}
		jr.endObject();
		if (f.type == null || f.type.isEmpty()) {
			f.type = "text";
		}
		return f;
	}

	/**
	 * Every element is read with nextString, so numbers are accepted as text but a null or nested
	 * value throws.
	 */
	private static String[] readStringArray(JsonReader jr) throws IOException {
		List<String> items = new ArrayList<String>();
		jr.beginArray();
		while (jr.hasNext()) {
			items.add(jr.nextString());
		}
		jr.endArray();
		return items.toArray(new String[0]);
	}

	private ScriptMetadataLoader() {
	}
}
