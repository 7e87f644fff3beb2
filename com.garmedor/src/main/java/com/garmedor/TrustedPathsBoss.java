package com.garmedor;

import com.garmedor.interfaces.ITrustedPathsBoss;
import com.norvabex.interfaces.IJsonState;
import com.norvabex.io.FileUtil;
import com.norvabex.io.UrlEx;
import com.norvabex.io.VfsUtil;
import com.norvabex.util.OS;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.util.NLS;

/**
 * Implementation of trust-related interface.
 */
public enum TrustedPathsBoss implements ITrustedPathsBoss, IJsonState {
   INSTANCE;
   private static final Logger LOG = LoggerFactory.getLogger(
      TrustedPathsBoss.class);
   
   /**
    * Maps each trusted path to its Base64-encoded security bookmark. The concurrent map allows
    * iteration while entries are removed.
    */
   private final ConcurrentMap<String, String> paths = 
      new ConcurrentHashMap<String, String>();
   /**
    * Read-only live view of the keys, so callers see later additions and removals without being
    * able to change the set.
    */
   private final Set<String> umPaths = Collections.unmodifiableSet(paths.keySet());

   /** {@inheritDoc}
    * 
    * N.b., Releases any instance of UrlEx.
    * 
    * @throws IOException
    *    if we failed to create a bookmark, or if other I/O error occurred
    */
   @Override
   public boolean addPath(final String path) throws IOException {
      if (path == null) throw new NullPointerException("path");
      
      // Ignore the working area.
      // Do not trust anything that starts with an existing trusted path.
      final String instancePath =
         Platform.getInstanceLocation().getURL().getPath();
      // Paths under the instance location are never stored; an exact duplicate returns false
      // before any bookmark is made.
      if (path.isEmpty() || path.startsWith(instancePath) || 
            paths.containsKey(path)) {
         return false;
      }
      
      // Do not store paths which are subpaths of others, which would have been
      // trusted anyway. And while adding, purge any that are.
      if (isSubpath(path)) {
         return false;
      }
      
      // The exact-match check above already returned, so this is normally null unless another
      // thread has just added the path.
      String bookmark = paths.get(path);
      if (bookmark == null) {
         if (VfsUtil.hasVfsScheme(path)) {
            // We cannot reasonably ask the user for filesystem 
            // access to a remote or archival FS behind the VFS level.
            return false;
         }

         UrlEx url = null;

         // Convert the native path to a security bookmark.
         try {
            url = UrlEx.fromPath(path);
            byte[] bookmarkBytes = url.toBookmark();

            String value = Base64.encodeBase64String(bookmarkBytes);
            // putIfAbsent keeps whichever bookmark another thread stored first.
            paths.putIfAbsent(path,value);
            // Runs after insertion, so the new path survives the prune: only strictly longer
            // entries are removed.
            pruneSubpaths(path);
         }
         catch (IOException ex) {
            LOG.error("Couldn't convert " + path + " to a bookmark.",ex);

            // Suggest remediation.
            if (!VfsUtil.hasRemoteScheme(path) && ex.getMessage().contains(" be opened.")) {
               throw new IOException(NLS.bind(Msg.TrustedPathBoss_prompt,path));
            }
            throw ex;
         }
         finally {
            // Releases the URL on success and on failure.
            if (url != null) { url.release(); }
         }
         return true;
      }
      // A bookmark for the path already exists. 
      return false;
   }
   
   @Override
   public boolean allowSecureAccess(String path, boolean enable)
         throws IOException {
      if (path == null) throw new NullPointerException("path");
      // Validates the argument but grants nothing and always returns false.
      return false;
   }
   
   @Override
   public void clearPaths() throws IOException {
      Iterator<Map.Entry<String,String>> iter = paths.entrySet().iterator();
      while (iter.hasNext()) {
         // Access is revoked before each entry is removed, matching removePath.
         allowSecureAccess(iter.next().getKey(),false);
         iter.remove();
      }
   }
   
   @Override
   public boolean containsPath(final String path) {
      return paths.containsKey(path);
   }
   
   @Override
   public void fromJson(JsonReader jr) throws IOException {
      // The array brackets are optional, so a bare sequence of entry objects is also read.
      if (jr.peek() == JsonToken.BEGIN_ARRAY) {
         jr.beginArray();
      }
      while (jr.hasNext()) {
         readEntry(jr);
      }
      if (jr.peek() == JsonToken.END_ARRAY) {
         jr.endArray();
      }
   }
   
   /** @return Whether path is already trusted as a subtree path, directly or indirectly.
    */
   private boolean isSubpath(final String path) {
      for (String entryPath : paths.keySet()) {
         // Case-insensitive on every platform except Linux; matches when any stored path is a
         // prefix of the given path that ends at a separator or at its end.
         if (path.regionMatches(!OS.LINUX,0,entryPath,0,entryPath.length()) &&
               isPathBoundary(path, entryPath.length()))
            return true;
      }
      return false;
   }
   
   /** @return Whether the first len characters of full end at a path element boundary. */
   private static boolean isPathBoundary(final String full, final int len) {
      if (full.length() == len) return true;
      char next = full.charAt(len);
      if (next == '/' || next == File.separatorChar) return true;
      if (len == 0) return false;
      char last = full.charAt(len - 1);
      return last == '/' || last == File.separatorChar;
   }
   
   @Override
   public Set<String> paths() { return umPaths; }
   
   /** Remove all existing paths that are subpaths of the given path.
    */
   private void pruneSubpaths(final String path) {
      Iterator<Map.Entry<String,String>> iter = paths.entrySet().iterator();
      while (iter.hasNext()) {
         Map.Entry<String,String> entry = iter.next();
         String entryPath = entry.getKey();
         // Same platform case rule as isSubpath; the length check keeps the entry equal to the
         // given path.
         if (entryPath.regionMatches(!OS.LINUX,0,path,0,path.length()) &&
               path.length() != entryPath.length() &&
               isPathBoundary(entryPath, path.length())) {
            iter.remove();
         }
      }
   }
   
   private void readEntry(JsonReader jr) throws IOException {
      String path = null;
      String bookmark = null;

      // Read entry
      jr.beginObject();
      while (jr.hasNext()) {
         String key = jr.nextName();
         if (key.equals("tpk")) {
            // Entry path key
            path = jr.nextString();
         }
         else if (key.equals("tpv")) {
            // Entry path value
            bookmark = jr.nextString();
         }
         else {
            if (LOG.isWarnEnabled()) {
               LOG.warn("Unknown JSON key: " + key);
            }
            // Unknown keys are skipped so the rest of the entry can still be read.
            jr.skipValue();
         }
      }
      jr.endObject();

      // Store result
      if (path != null) {
         File file = new File(path);
         // Entries whose path no longer exists are dropped. The bookmark may be null if "tpv" was
         // missing.
         if (FileUtil.absolutelyExists(file)) {
            paths.put(path,bookmark);
            allowSecureAccess(path,true);
         }
      }
   }

   /** {@inheritDoc}
    * 
    * File access is revoked before the path is removed.
    */
   @Override
   public boolean removePath(String path) throws IOException {
      String value = null;
      // Access is revoked only for stored paths; an unknown path returns false.
      if (paths.containsKey(path)) {
         allowSecureAccess(path,false); 
         value = paths.remove(path);
      }
      if (value != null) {
         return true;
      }
      return false;
   }
   
   @Override
   public void toJson(JsonWriter jw) throws IOException {
      // Writes the format fromJson reads: an array of objects holding "tpk" (path) and "tpv"
      // (bookmark).
      jw.beginArray();

      Iterator<Map.Entry<String,String>> iter = paths.entrySet().iterator();
      while (iter.hasNext()) {
         Map.Entry<String,String> entry = iter.next();
         jw.beginObject();
         jw.name("tpk").value(entry.getKey());
         jw.name("tpv").value(entry.getValue());
         jw.endObject();
      }
      jw.endArray();
   }
}
