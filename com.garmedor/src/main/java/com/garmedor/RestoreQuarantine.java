package com.garmedor;

import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks files whose comparison panels could not be restored.
 * <p>
 * A quarantine is treated as released when the current app version differs
 * from the version recorded at the most recent failure.
 */
public final class RestoreQuarantine
{
	/**
	 * Entries are stored in the map without any version check. Release is decided only at read
	 * time, in isQuarantined(UUID, String).
	 */
	private static final Logger LOG = LoggerFactory.getLogger(RestoreQuarantine.class);

	static final String KEY_REASON           = "rsn";
	static final String KEY_FAIL_COUNT       = "fc";
	static final String KEY_LAST_FAIL_MS     = "lfm";
	static final String KEY_LAST_FAIL_VERSION = "lfv";

	private final Map<UUID, Entry> entries = new ConcurrentHashMap<>();

	/** Prefer {@link #isQuarantined(UUID, String)}. */
	@Deprecated
	public boolean isQuarantined(UUID docId)
	{
		// This overload ignores versions, so an entry stays quarantined here until clear() removes
		// it.
		if (docId == null || !entries.containsKey(docId))
		{
			return false;
		}
		return true;
	}

	/**
	 * Returns true while the file is quarantined, but returns false when
	 * {@code currentVersion} differs from the one recorded at failure
	 * time and both are non-null.
	 */
	public boolean isQuarantined(UUID docId, String currentVersion)
	{
		if (docId == null)
		{
			return false;
		}
		// A missing entry means "not quarantined". Callers never need to pre-register a file.
		Entry entry = entries.get(docId);
		if (entry == null)
		{
			return false;
		}
		// Version-based release: the recorded failing version differs from the running one.
		if (entry.lastFailVersion != null && currentVersion != null
				&& !entry.lastFailVersion.equals(currentVersion))
		{
			if (LOG.isInfoEnabled())
			{
				LOG.info("[restore-audit] releasing quarantine for docId=" + docId
						+ " (last failed under " + entry.lastFailVersion
						+ ", now running " + currentVersion + ")");
			}
			return false;
		}
		return true;
	}

	/**
	 * Add (or increment the failure count for) a quarantined file, recording
	 * the current {@code appVersion}.
	 */
	public void quarantine(UUID docId, String reason, String appVersion)
	{
		if (docId == null)
		{
			return;
		}
		// computeIfAbsent creates the entry only once per docId, so repeated failures accumulate
		// on the same Entry.
		Entry entry = entries.computeIfAbsent(docId, k -> new Entry());
		// A null reason is stored as "unknown", so the reason field never becomes null through
		// this path.
		entry.reason = reason != null ? reason : "unknown";
		entry.failCount++;
		entry.lastFailMs = System.currentTimeMillis();
		// A null appVersion here disables version-based release for this entry until a later
		// failure records a non-null version.
		entry.lastFailVersion = appVersion;
		if (LOG.isWarnEnabled())
		{
			LOG.warn("[restore-audit] quarantine docId=" + docId
					+ " reason=" + entry.reason + " failCount=" + entry.failCount);
		}
	}

	/**
	 * Read-only view of entries.
	 */
	public Map<UUID, Entry> entriesView()
	{
		return Collections.unmodifiableMap(entries);
	}

	/**
	 * Remove a file from quarantine.
	 */
	public void clear(UUID docId)
	{
		if (docId != null)
		{
			entries.remove(docId);
		}
	}

	// ========= Persistence =========

	public void fromJson(JsonReader jr) throws IOException
	{
		// Loading replaces the current contents rather than merging. If reading throws part way
		// through, only the entries read so far remain.
		entries.clear();
		jr.beginObject();
		while (jr.hasNext())
		{
			String key = jr.nextName();
			try
			{
				// When the key is not a UUID, readEntry is never reached. skipValue then consumes
				// the whole value, so the reader stays positioned on the next name.
				UUID docId = UUID.fromString(key);
				Entry entry = readEntry(jr);
				entries.put(docId, entry);
			}
			catch (IllegalArgumentException e)
			{
				// Malformed UUID key — skip this entry.
				jr.skipValue();
			}
		}
		jr.endObject();
	}

	public void toJson(JsonWriter jw) throws IOException
	{
		jw.beginObject();
		for (Map.Entry<UUID, Entry> e : entries.entrySet())
		{
			jw.name(e.getKey().toString());
			writeEntry(jw, e.getValue());
		}
		jw.endObject();
	}

	// ========= Internal =========

	private static Entry readEntry(JsonReader jr) throws IOException
	{
		Entry entry = new Entry();
		jr.beginObject();
		while (jr.hasNext())
		{
			String key = jr.nextName();
			if (key.equals(KEY_REASON))
			{
				entry.reason = jr.nextString();
			}
			else if (key.equals(KEY_FAIL_COUNT))
			{
				entry.failCount = jr.nextInt();
			}
			else if (key.equals(KEY_LAST_FAIL_MS))
			{
				entry.lastFailMs = jr.nextLong();
			}
			else if (key.equals(KEY_LAST_FAIL_VERSION))
			{
				entry.lastFailVersion = jr.nextString();
			}
			else
			{
				// Unknown keys are skipped, so files containing extra fields still load.
				jr.skipValue();
			}
		}
		jr.endObject();
		return entry;
	}

	private static void writeEntry(JsonWriter jw, Entry entry) throws IOException
	{
		jw.beginObject();
		jw.name(KEY_REASON).value(entry.reason != null ? entry.reason : "unknown");
		jw.name(KEY_FAIL_COUNT).value(entry.failCount);
		jw.name(KEY_LAST_FAIL_MS).value(entry.lastFailMs);
		// The version is written only when present, so a null version stays null after a save and
		// load.
		if (entry.lastFailVersion != null)
		{
			jw.name(KEY_LAST_FAIL_VERSION).value(entry.lastFailVersion);
		}
		jw.endObject();
	}

	// ========= Entry =========

	static final class Entry
	{
		/**
		 * Matches the fallback used in quarantine() and writeEntry().
		 */
		String reason = "unknown";
		int failCount;
		long lastFailMs;
		/** App version at the time of the most recent failure. */
		String lastFailVersion;
	}
}
