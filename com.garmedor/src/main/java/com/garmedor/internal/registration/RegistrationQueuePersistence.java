/*
 * Keeps a bounded queue of JSON payloads in one file under the user's home folder, or in a path
 * set for tests, and hands the whole list out as a Root object. Every public read or write runs
 * under one static lock and reloads from disk first, so each call sees the file's current state
 * rather than a cached copy. A file that can't be read or parsed is moved aside to a timestamped
 * backup and treated as an empty queue. Writes go to a sibling temporary file that then replaces
 * the real one.
 */
package com.garmedor.internal.registration;

import com.norvabex.StringUtil;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Authoritative on-disk queue: {@code ~/.garmedor/registration-queue.json}.
 */
public final class RegistrationQueuePersistence {
	private static final Logger LOG = LoggerFactory.getLogger(RegistrationQueuePersistence.class);
	public static final int MAX_QUEUE = 50;
	/**
	 * Guards every load-modify-save sequence in this class; saveUnlocked does not take it and
	 * relies on its callers holding it.
	 */
	private static final Object LOCK = new Object();
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final String FILE = "registration-queue.json";

	/**
	 * Volatile so a path set on one thread is seen by later calls on another; queueFilePath reads
	 * it once into a local so the null check and the return use the same value.
	 */
	private static volatile Path fileForTesting;

	private RegistrationQueuePersistence() {
	}

	static void setFileForTesting(Path file) {
		fileForTesting = file;
	}

	public static class Entry {
		public String id;
		public JsonObject payload;
		public int attempts;
		/**
		 * Boxed so that null can stand for no attempt yet; enqueueNewPayload starts every entry
		 * with 0 attempts and null here.
		 */
		public Long lastAttemptAt;
	}

	public static class Root {
		public List<Entry> queue = new ArrayList<>();
	}

	public static Path queueFilePath() {
		Path t = fileForTesting;
		if (t != null)
			return t;
		String home = StringUtil.makeSafe(System.getProperty("user.home", ""));
		// With no usable home value the path stays relative and resolves against the process
		// working directory.
		if (home.isEmpty())
			return Paths.get(".garmedor", FILE);
		return Paths.get(home, ".garmedor", FILE);
	}

	public static Root load() {
		synchronized (LOCK) {
			return loadFromDisk();
		}
	}

	private static Root loadFromDisk() {
		Path file = queueFilePath();
		// A missing file is a normal empty queue and, unlike a damaged one, gets no backup.
		if (!Files.isRegularFile(file)) {
			return new Root();
		}
		String json = null;
		try {
			json = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
			if (StringUtil.isEmpty(json) || json.trim().isEmpty()) {
				return new Root();
			}
			Root r = GSON.fromJson(json, Root.class);
			// A file holding just the JSON literal null makes Gson return null, which is routed to
			// the same backup path as a parse error.
			if (r == null || r.queue == null) {
				throw new IOException("root or queue null");
			}
			return r;
		} catch (Exception e) {
			backupCorruptQueueFile(file, e);
			return new Root();
		}
	}

	private static void backupCorruptQueueFile(Path file, Exception parseError) {
		try {
			if (Files.isRegularFile(file)) {
				// The millisecond suffix keeps successive backups apart.
				Path bak = file.resolveSibling(FILE + ".bak." + System.currentTimeMillis());
				try {
					Files.move(file, bak, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
				} catch (java.nio.file.AtomicMoveNotSupportedException e) {
					Files.move(file, bak, StandardCopyOption.REPLACE_EXISTING);
				}
				// The stack trace is logged only at info level; when info is off, a one-line
				// warning still records where the backup went.
				if (LOG.isInfoEnabled()) {
					LOG.info("Corrupted registration queue; backed up to " + bak, parseError);
				} else {
					LOG.warn("Corrupted registration queue; backed up to " + bak);
				}
			} else {
				if (LOG.isInfoEnabled()) {
					LOG.info("Corrupted registration queue (unreadable at " + file + "); starting empty", parseError);
				}
			}
		} catch (Exception backupErr) {
			if (LOG.isInfoEnabled()) {
				LOG.info("Corrupted registration queue; could not back up " + file, backupErr);
			} else {
				LOG.warn("Corrupted registration queue; could not back up " + file);
			}
		}
	}

	public static boolean enqueueNewPayload(JsonObject payload) {
		if (payload == null)
			return false;
		synchronized (LOCK) {
			try {
				Root root = loadFromDisk();
				Entry e = new Entry();
				e.id = UUID.randomUUID().toString();
				e.payload = payload;
				e.attempts = 0;
				e.lastAttemptAt = null;
				root.queue.add(e);
				// Drops the oldest entries from the front: a full queue of 50 grows to 51 on add
				// and loses index 0, keeping the newest 50.
				while (root.queue.size() > MAX_QUEUE) {
					root.queue.remove(0);
				}
				saveUnlocked(root);
				if (LOG.isDebugEnabled())
					LOG.debug("Registration queue: enqueued id=" + e.id);
				return true;
			} catch (IOException ioe) {
				if (LOG.isInfoEnabled())
					LOG.info("Could not write registration queue", ioe);
				return false;
			}
		}
	}

	/**
	 * A null root is ignored rather than written.
	 */
	public static void save(Root r) throws IOException {
		if (r == null)
			return;
		synchronized (LOCK) {
			saveUnlocked(r);
		}
	}

	static void saveUnlocked(Root root) throws IOException {
		Path file = queueFilePath();
		Files.createDirectories(file.getParent());
		String json = GSON.toJson(root);
		byte[] data = json.getBytes(StandardCharsets.UTF_8);
		// The temp file sits beside the target so the move stays on one file system; when the
		// atomic move succeeds, readers see either the old file or the new one, not a partial
		// write.
		Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
		try (OutputStream out = Files.newOutputStream(tmp)) {
			out.write(data);
		}
		try {
			Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (java.nio.file.AtomicMoveNotSupportedException e) {
			Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
