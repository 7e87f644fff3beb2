package com.garmedor;

import com.garmedor.script.Role;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Folders for temporary copies of dropped files under the system temp
 * directory, and recognition of temporary copies (these folders and the macOS
 * Mail and Messages attachment stores).
 * <p>
 * Folders created by this process are deleted when it shuts down; the first
 * drop of a process also purges folders older than {@link #STALE_AFTER_MILLIS}.
 */
public final class DroppedFiles {
  
  public static final String FOLDER_NAME = "GarmeDor Dropped Files";
  
  /** Age after which leftover drop folders are purged. */
  public static final long STALE_AFTER_MILLIS = 24 * 3600 * 1000L;
  
  private static final Logger LOG = LoggerFactory.getLogger(DroppedFiles.class);
  
  // Path fragments of the macOS Mail and Messages attachment stores
  private static final String MAIL_DOWNLOADS = "/Library/Mail Downloads/";
  private static final String MESSAGES_ATTACHMENTS = "/Library/Messages/Attachments/";

  /**
   * Concurrent because drops and the shutdown hook may touch it from different threads.
   */
  private static final Set<File> created = ConcurrentHashMap.newKeySet();
  private static volatile boolean initialized;
  
  private DroppedFiles() {
  }
  
  /** The folder all drop folders are created in. */
  public static File root() {
    return new File(System.getProperty("java.io.tmpdir"), FOLDER_NAME);
  }
  
  /**
   * Creates and registers a fresh, empty folder for the current drop. The first
   * call per process purges folders older than {@link #STALE_AFTER_MILLIS}
   * and registers the cleanup at shutdown.
   */
  public static File newDropFolder() throws IOException {
    File root = root();
    // Double-checked locking, so initialized must stay volatile. It is set before the purge, so if
    // the purge throws, it isn't retried and no cleanup hook is registered.
    if (!initialized) {
      synchronized (DroppedFiles.class) {
        if (!initialized) {
          initialized = true;
          // Runs before this process creates any folder, so none of its own can be purged. Age is
          // judged by last-modified time only.
          purgeStale(root, System.currentTimeMillis(), STALE_AFTER_MILLIS);
          Runtime.getRuntime().addShutdownHook(
              new Thread(DroppedFiles::deleteCreated, "GarmeDor dropped-files cleanup"));
        }
      }
    }
    // Second resolution, so drops within the same second differ only by the random suffix.
    String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
    // mkdir fails on a name clash; up to 100 suffixes are tried before giving up.
    for (int i = 0; i < 100; i++) {
      File folder = new File(root, stamp + "-"
          + Integer.toHexString(ThreadLocalRandom.current().nextInt(0x10000, 0x100000)));
      // Inside the loop so a root removed meanwhile is recreated; the result is ignored because an
      // existing root is fine.
      root.mkdirs();
      if (folder.mkdir()) {
        created.add(folder);
        return folder;
      }
    }
    throw new IOException("Couldn't create a folder for dropped files in " + root);
  }
  
  /** Deletes the child folders of {@code root} last modified more than
   * {@code maxAgeMillis} before {@code now}; returns how many were deleted. */
  public static int purgeStale(File root, long now, long maxAgeMillis) {
    int count = 0;
    // null when root is missing or unreadable, giving a count of 0.
    File[] dirs = root.listFiles(File::isDirectory);
    if (dirs != null) {
      for (File dir : dirs) {
        // lastModified() is 0 when it can't be read, so such a folder counts as stale.
        if (now - dir.lastModified() > maxAgeMillis) {
          deleteTree(dir);
          count++;
        }
      }
    }
    return count;
  }
  
  /** Deletes the folders created by this process. */
  public static void deleteCreated() {
    for (File dir : created) {
      deleteTree(dir);
    }
    // Cleared even for folders that failed to delete, so a second call won't retry them.
    created.clear();
  }
  
  /** Whether {@code uri} is a temporary copy: a Mail or Messages attachment,
   * or a file under {@link #root()}. */
  public static boolean isTemporaryCopy(String uri) {
    String path = toPath(uri);
    if (path == null) {
      return false;
    }
    // These take a URI but also accept a plain path, since toPath returns such paths unchanged.
    if (isMailAttachment(path) || isMessagesAttachment(path)) {
      return true;
    }
    // The trailing slash keeps a sibling such as "GarmeDor Dropped Files2", and the root
    // itself, from matching.
    String root = normalize(root().getAbsolutePath()) + "/";
    return normalize(path).startsWith(root);
  }
  
  /** Whether {@code uriInfo}'s file is a temporary copy (see
   * {@link #isTemporaryCopy(String)}). */
  public static boolean isTemporaryCopy(UriInfo uriInfo) {
    return uriInfo != null && isTemporaryCopy(uriInfo.uri());
  }
  
  /** Whether any of the {@code uriInfos}' files is a temporary copy. */
  public static boolean anyTemporaryCopy(Map<Role, UriInfo> uriInfos) {
    return uriInfos != null && anyTemporaryCopy(uriInfos.values());
  }
  
  /** Whether any of the {@code uriInfos}' files is a temporary copy. */
  public static boolean anyTemporaryCopy(Collection<UriInfo> uriInfos) {
    if (uriInfos != null) {
      for (UriInfo uriInfo : uriInfos) {
        if (isTemporaryCopy(uriInfo)) {
          return true;
        }
      }
    }
    return false;
  }
  
  /** Whether {@code uri} is in the macOS Mail attachment store. */
  public static boolean isMailAttachment(String uri) {
    String path = toPath(uri);
    return path != null && path.contains(MAIL_DOWNLOADS);
  }
  
  /** Whether {@code uri} is in the macOS Messages attachment store. */
  public static boolean isMessagesAttachment(String uri) {
    String path = toPath(uri);
    return path != null && path.contains(MESSAGES_ATTACHMENTS);
  }
  
  static String toPath(String uri) {
    if (uri == null || uri.isEmpty()) {
      return null;
    }
    if (uri.startsWith("file:")) {
      try {
        // Malformed file URIs, or ones new File(URI) rejects, yield null instead of throwing.
        return new File(new URI(uri)).getPath();
      } catch (Exception e) {
        return null;
      }
    }
    // scheme-qualified URIs other than file: are not local paths
    if (uri.indexOf(':') > 1 && uri.indexOf("://") > 0) {
      return null;
    }
    return uri;
  }
  
  /** Uses forward slashes and drops the {@code /private} prefix macOS puts
   * before {@code /var} and {@code /tmp}, so both spellings compare equal. */
  static String normalize(String path) {
    String p = path.replace('\\', '/');
    // For example, "/private/var/folders/x" becomes "/var/folders/x".
    if (p.startsWith("/private/var/") || p.startsWith("/private/tmp/")) {
      p = p.substring("/private".length());
    }
    return p;
  }
  
  static void deleteTree(File file) {
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        deleteTree(child);
      }
    }
    // Children go first because a folder must be empty to delete. A failed delete of something
    // already gone isn't warned about.
    if (!file.delete() && file.exists()) {
      LOG.warn("Couldn't delete dropped-file copy " + file);
    }
  }
  
}
