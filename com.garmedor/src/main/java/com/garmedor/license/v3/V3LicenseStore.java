package com.garmedor.license.v3;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The GarmeDor 3 license file: the durable device id, the credentials and the verdicts.
 *
 * <p>A flat JSON object, rewritten whole and atomically (temp file + {@code ATOMIC_MOVE}).</p>
 */
public final class V3LicenseStore {

  private final File file;

  /** A stored verdict for one id. */
  public static final class Verdict {

    /** {@code true} only when the stored status is {@code "revoked"}. */
    public final boolean revoked;

    /** Epoch millis the licence was revoked; {@code 0} when not revoked. */
    public final long revokedAt;

    /** Epoch millis of the last success. */
    public final long lastSuccessAt;

    public Verdict(final boolean revoked, final long revokedAt, final long lastSuccessAt) {
      this.revoked = revoked;
      this.revokedAt = revokedAt;
      this.lastSuccessAt = lastSuccessAt;
    }
  }

  /** The persisted record. {@code null} fields mean absent. */
  public static final class Stored {

    public final String credential;
    public final String deviceId;

    /** The email the credential belongs to. */
    public final String email;

    /** A fallback credential. */
    public final String fallbackCredential;

    /** The email the fallback credential belongs to. */
    public final String fallbackEmail;

    /** The stored verdicts, keyed by id. */
    public final Map<Long, Verdict> verdicts;

    /** A counter persisted with the record; {@code 0} is not written. */
    public final long generation;

    public Stored(final String credential, final String deviceId, final String email) {
      this(credential, deviceId, email, null, null, Collections.emptyMap());
    }

    public Stored(final String credential, final String deviceId, final String email,
        final String fallbackCredential, final String fallbackEmail, final Map<Long, Verdict> verdicts) {
      this(credential, deviceId, email, fallbackCredential, fallbackEmail, verdicts, 0L);
    }

    public Stored(final String credential, final String deviceId, final String email,
        final String fallbackCredential, final String fallbackEmail, final Map<Long, Verdict> verdicts,
        final long generation) {
      this.generation = generation;
      this.credential = credential;
      this.deviceId = deviceId;
      this.email = email;
      this.fallbackCredential = fallbackCredential;
      this.fallbackEmail = fallbackEmail;
      // The verdicts are copied defensively, so later changes to the caller's map do not leak into
      // the record. The copy keeps insertion order, which save writes out.
      this.verdicts = Collections.unmodifiableMap(new LinkedHashMap<>(verdicts));
    }

    /** A copy carrying a new durable device id. */
    public Stored withDeviceId(final String id) {
      return new Stored(credential, id, email, fallbackCredential, fallbackEmail, verdicts, generation);
    }

    /** A copy with the credentials and their emails replaced wholesale. */
    public Stored withCredentials(final String newCredential, final String newEmail,
        final String newFallback, final String newFallbackEmail) {
      return new Stored(newCredential, deviceId, newEmail, newFallback, newFallbackEmail, verdicts,
          generation);
    }

    /** A copy carrying a new set of {@link Verdict}s. */
    public Stored withVerdicts(final Map<Long, Verdict> newVerdicts) {
      return new Stored(credential, deviceId, email, fallbackCredential, fallbackEmail, newVerdicts,
          generation);
    }

    /** A copy carrying a new generation. */
    public Stored withGeneration(final long newGeneration) {
      return new Stored(credential, deviceId, email, fallbackCredential, fallbackEmail, verdicts,
          newGeneration);
    }
  }

  public V3LicenseStore(final File file) {
    this.file = file;
  }

  /** The store at {@code .<name>.dwk3} in the given home directory. */
  public static V3LicenseStore inHome(final File home, final String name) {
    return new V3LicenseStore(new File(home, "." + name + ".dwk3"));
  }

  public File file() {
    return file;
  }

  /** The stored record, or an empty one when the file is absent or unreadable. */
  public Stored load() {
    if (!file.isFile()) {
      return new Stored(null, null, null);
    }
    // The whole file is read as UTF-8 before parsing. Unknown keys are skipped, so files written
    // with extra fields still load.
    try (JsonReader jr = new JsonReader(new StringReader(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)))) {
      String credential = null;
      String deviceId = null;
      String email = null;
      String fallbackCredential = null;
      String fallbackEmail = null;
      Map<Long, Verdict> verdicts = new LinkedHashMap<>();
      long generation = 0L;
      jr.beginObject();
      while (jr.hasNext()) {
        switch (jr.nextName()) {
          case "credential": credential = jr.nextString(); break;
          case "deviceId": deviceId = jr.nextString(); break;
          case "email": email = jr.nextString(); break;
          case "fallbackCredential": fallbackCredential = jr.nextString(); break;
          case "fallbackEmail": fallbackEmail = jr.nextString(); break;
          case "generation": generation = jr.nextLong(); break;
          case "verdicts": readVerdicts(jr, verdicts); break;
          default: jr.skipValue(); break;
        }
      }
      jr.endObject();
      return new Stored(credential, deviceId, email, fallbackCredential, fallbackEmail, verdicts,
          generation);
    } catch (IOException | IllegalStateException | NumberFormatException e) {
      return new Stored(null, null, null); // an unreadable file counts as an empty record
    }
  }

  private static void readVerdicts(final JsonReader jr, final Map<Long, Verdict> into) throws IOException {
    if (jr.peek() != JsonToken.BEGIN_OBJECT) {
      jr.skipValue();
      return;
    }
    jr.beginObject();
    while (jr.hasNext()) {
      final String id = jr.nextName();
      if (jr.peek() != JsonToken.BEGIN_OBJECT) {
        jr.skipValue(); // an entry that is not an object is skipped; the rest is kept
        continue;
      }
      boolean revoked = false;
      long revokedAt = 0L;
      long lastSuccessAt = 0L;
      jr.beginObject();
      while (jr.hasNext()) {
        switch (jr.nextName()) {
          // Any status other than "revoked", including a missing one, reads as not revoked.
          case "status": revoked = "revoked".equals(jr.nextString()); break;
          case "at": revokedAt = jr.nextLong(); break;
          case "lastSuccessAt": lastSuccessAt = jr.nextLong(); break;
          default: jr.skipValue(); break;
        }
      }
      jr.endObject();
      try {
        // A revoked time is kept only for revoked entries, which mirrors save writing "at" only
        // when revoked.
        into.put(Long.valueOf(id), new Verdict(revoked, revoked ? revokedAt : 0L, lastSuccessAt));
      } catch (final NumberFormatException ignore) {
        // An entry whose id is not a number is dropped.
      }
    }
    jr.endObject();
  }

  /** The existing durable device id, or {@code null} if none has been minted. */
  public String existingDeviceId() throws IOException {
    final Stored s = load();
    return s.deviceId == null || s.deviceId.isEmpty() ? null : s.deviceId;
  }

  /**
   * The durable device id, minting a {@code dw3-<uuid>} once and persisting it on first call.
   * A minted id is never replaced.
   */
  public String deviceId() throws IOException {
    // An unreadable file loads as empty, so a new id is minted and saving it replaces the file,
    // including its credentials and verdicts.
    final Stored s = load();
    if (s.deviceId != null && !s.deviceId.isEmpty()) {
      return s.deviceId;
    }
    final String id = "dw3-" + UUID.randomUUID();
    // The id is returned only after it is persisted, so a failed save throws rather than handing
    // out an id that was never stored.
    save(s.withDeviceId(id));
    return id;
  }

  /** Atomically rewrite the whole record: write a temp file then {@code ATOMIC_MOVE}. */
  public void save(final Stored stored) throws IOException {
    final StringWriter sw = new StringWriter();
    try (JsonWriter jw = new JsonWriter(sw)) {
      jw.beginObject();
      if (stored.credential != null) jw.name("credential").value(stored.credential);
      if (stored.deviceId != null) jw.name("deviceId").value(stored.deviceId);
      if (stored.email != null) jw.name("email").value(stored.email);
      if (stored.fallbackCredential != null) jw.name("fallbackCredential").value(stored.fallbackCredential);
      if (stored.fallbackEmail != null) jw.name("fallbackEmail").value(stored.fallbackEmail);
      // Zero is omitted and reads back as zero, so both forms round-trip the same.
      if (stored.generation != 0L) jw.name("generation").value(stored.generation);
      if (!stored.verdicts.isEmpty()) {
        jw.name("verdicts");
        jw.beginObject();
        for (final Map.Entry<Long, Verdict> entry : stored.verdicts.entrySet()) {
          final Verdict v = entry.getValue();
          jw.name(entry.getKey().toString());
          jw.beginObject();
          jw.name("status").value(v.revoked ? "revoked" : "active");
          if (v.revoked) {
            jw.name("at").value(v.revokedAt);
          }
          jw.name("lastSuccessAt").value(v.lastSuccessAt);
          jw.endObject();
        }
        jw.endObject();
      }
      jw.endObject();
    }
    final File dir = file.getAbsoluteFile().getParentFile();
    // The temp file sits in the target's own directory, which ATOMIC_MOVE needs because a move
    // cannot be atomic across file stores.
    final File tmp = File.createTempFile(".dwk3-", ".tmp", dir);
    try {
      Files.write(tmp.toPath(), sw.toString().getBytes(StandardCharsets.UTF_8));
      Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } finally {
      // After a successful move this finds nothing to delete. After a failure it removes the
      // leftover temp file.
      Files.deleteIfExists(tmp.toPath());
    }
  }
}
