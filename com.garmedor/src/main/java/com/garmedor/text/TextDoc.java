/*
 * Loads a resource's bytes, turns them into text (PDF text extraction or charset decoding) and
 * holds that text in a JFace Document, then encodes it back to bytes on save. The encoding field
 * is shared state: decode fills it, and encode and getEncoding read it, so the BOM and charset
 * found on load are reused on save. Modification is tracked by comparing the live text with
 * initialContent, the baseline set on load and after each save. Saving picks the merge target
 * first, then the side's own URI, and falls back to a Save As dialog.
 */
package com.garmedor.text;

import com.garmedor.App;
import com.garmedor.Doc;
import com.garmedor.DocReaderFactory;
import com.garmedor.DocType;
import com.garmedor.EncodingUtil;
import com.garmedor.IPersistable;
import com.garmedor.LineEndingUtil;
import com.garmedor.SaveAs;
import com.garmedor.UriInfo;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDocReaderFactory;
import com.garmedor.resources.IPersistableResource;
import com.garmedor.resources.IResource;
import com.garmedor.resources.IResourceFactory;
import com.garmedor.resources.ResourceFactory;
import com.garmedor.script.Role;
import com.garmedor.ui.dialogs.FileDialogEx;
import com.garmedor.ui.dialogs.ILocalResourceDialog;
import com.garmedor.ui.dialogs.IResourceDialog;
import com.norvabex.StringUtil;
import com.norvabex.io.BomDetector;
import com.norvabex.io.BomHeader;
import com.norvabex.io.ByteSequenceInputStream;
import com.norvabex.io.ContentType;
import com.norvabex.io.TextEncoding;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Locale;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;

/**
 * Text document of one side of a text comparison: the file's content decoded into a JFace
 * {@link IDocument}, saved back in the same encoding, or to the merge target for the REF side
 * when the comparison was started with a merged file.
 */
public class TextDoc extends Doc implements ITextDoc, IPersistable {

  private static final Logger LOG = LoggerFactory.getLogger(TextDoc.class);

  private final IDocument document = new Document();
  /**
   * Null until decode, getEncoding or setEncoding fills it; once set, later BOM-less loads reuse
   * it instead of detecting again.
   */
  private TextEncoding encoding;
  private Locale locale;
  /**
   * Baseline for the modified flag: replaced on every load, clear and successful save.
   */
  private String initialContent = "";
  private boolean modified;

  private final IDocumentListener onDocument = new IDocumentListener() {
    @Override
    public void documentAboutToBeChanged(DocumentEvent event) {
    }

    @Override
    public void documentChanged(DocumentEvent event) {
      // compared with the loaded text, so undoing an edit by hand clears the flag again
      setModified(!document.get().equals(initialContent));
    }
  };

  public TextDoc(IDeltaDoc dDoc, Role role, IResource resource, ContentType cType) {
    super(dDoc, role, resource, cType);
    // Loading runs before the listener is attached, so the initial document.set does not go
    // through onDocument; initialize resets the flag itself.
    doLoad(null, new NullProgressMonitor());
    document.addDocumentListener(onDocument);
  }

  @Override
  public IDocument document() {
    return document;
  }

  @Override
  public DocType docType() {
    return DocType.TEXT;
  }

  @Override
  public void dispose() {
    document.removeDocumentListener(onDocument);
    super.dispose();
  }

  /** The text goes with the resource, so a side whose URI is cleared shows no stale text. */
  @Override
  public void clear() {
    super.clear();
    initialize("");
  }

  /** Decodes bytes: a BOM wins, then the encoding the URI names, then the detected one, then the preferences. */
  String decode(byte[] bytes) throws IOException {
    BomHeader bom = BomDetector.getBomHeader(bytes);
    // The length check keeps the range copy in bounds; for example a 10-byte UTF-8 file with its
    // 3-byte BOM decodes the remaining 7 bytes, so the BOM never shows up as a character.
    if (bom != null && bytes.length >= bom.length()) {
      encoding = TextEncoding.fromBomHeader(bom);
      bytes = Arrays.copyOfRange(bytes, bom.length(), bytes.length);
    } else if (encoding == null) {
      UriInfo uriInfo = uriInfo();
      encoding = uriInfo != null ? uriInfo.textEncoding() : null;
      // Detection is skipped for empty input, which then falls through to the preference encoding.
      if (encoding == null && bytes.length > 0) {
        encoding = App.instance().contentTypeBoss().detectEncoding(new ByteArrayInputStream(bytes), bytes.length);
      }
      if (encoding == null) {
        encoding = EncodingUtil.getTextEncoding(preferences());
      }
    }
    return new String(bytes, Charset.forName(encoding.charset()));
  }

  byte[] encode(String text) {
    TextEncoding enc = getEncoding();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Writing the encoding's BOM first means a file loaded with a BOM is written back with one.
    BomHeader bom = enc.bom();
    if (bom != null) {
      out.writeBytes(bom.bytes());
    }
    out.writeBytes(text.getBytes(Charset.forName(enc.charset())));
    return out.toByteArray();
  }

  @Override
  public void doLoad(String uri, IProgressMonitor pm) {
    IResource resource = resource();
    // For a missing, non-persistable or directory resource nothing is read, and the document keeps
    // whatever text it has.
    if (!(resource instanceof IPersistableResource) || resource.isDirectory()) {
      return;
    }
    try {
      byte[] bytes = new ByteSequenceInputStream(
          ((IPersistableResource) resource).load(uri, pm)).readAllBytes();
      // The PDF branch leaves the encoding field untouched.
      initialize(contentType() == ContentType.PDF ? pdfText(bytes) : decode(bytes));
    } catch (IOException ex) {
      LOG.warn("Loading failed: " + resource.getUri(), ex);
      // On failure the document and baseline stay as they were; only the URI info records the
      // error.
      setUriInfoError(ex);
    }
  }

  /** The text of a PDF, as the compound document reader extracts it. */
  private static String pdfText(byte[] bytes) throws IOException {
    IDocReaderFactory factory = DocReaderFactory.getFactory(IDocReaderFactory.COMPOUND_DOC_READER_FACTORY_ID);
    if (factory == null) {
      throw new IOException("No compound document reader is available");
    }
    try {
      return factory.createReader().extractText(new ByteArrayInputStream(bytes), ContentType.PDF);
    } catch (IOException ex) {
      // IOException passes through unchanged, while any other throwable from the reader, errors
      // included, is wrapped so callers only handle IOException.
      throw ex;
    } catch (Throwable t) {
      throw new IOException(t);
    }
  }

  private void initialize(String content) {
    // Setting identical text is skipped so the document fires no change events for nothing.
    if (!document.get().equals(content)) {
      document.set(content);
    }
    initialContent = content;
    setModified(false);
  }

  @Override
  public boolean doSave(IProgressMonitor pm) throws IOException {
    // An unmodified document is never written, and false tells the caller nothing was saved.
    if (!isModified()) {
      return false;
    }
    // the REF side of a merge is written to the merge target
    UriInfo target = getMergedUriInfo();
    if (target == null || target.isEmpty()) {
      // Without a merge target the side's own URI is used, but only if it has a resource.
      target = hasResource() ? uriInfo() : null;
    }
    if (target == null || target.isEmpty()) {
      return doSaveAs(SaveAs.PRESERVE);
    }
    return doSave(target, pm);
  }

  @Override
  public boolean doSave(UriInfo target, IProgressMonitor pm) throws IOException {
    String content = document.get();
    // a resource writes only its own file: another target (the merge target) gets its own resource
    if (hasResource() && !target.uri().equals(resource().getPath())) {
      IResource other = ResourceFactory.staticCreateResource(target, true, false);
      if (!(other instanceof IPersistableResource)) {
        throw new IOException("Cannot write " + target.uri());
      }
      ((IPersistableResource) other).save(target.uri(), new ByteArrayInputStream(encode(content)), pm);
    } else if (saveByteResourceOpt(target, encode(content), pm) == null) {
      // no resource yet (new file): one is made for the target
      IResource created = ResourceFactory.staticCreateResource(target, true, false);
      if (!(created instanceof IPersistableResource)) {
        throw new IOException("Cannot write " + target.uri());
      }
      setResource(created);
      saveByteResourceOpt(target, encode(content), pm);
    }
    // Unlike the one-argument overload, this one writes whatever the flag says; afterwards the
    // saved text becomes the new baseline.
    initialContent = content;
    setModified(false);
    return true;
  }

  @Override
  public boolean doSaveAs(SaveAs where) throws IOException {
    // PRESERVE with a resource keeps that resource's own factory; REMOTE picks the VFS factory;
    // every other case, including PRESERVE without a resource, picks the local one.
    IResourceFactory factory = where == SaveAs.PRESERVE && hasResource()
        ? resource().factory()
        : ResourceFactory.getFactory(where == SaveAs.REMOTE
            ? "com.garmedor.vfs.vfsResourceFactory" : "com.garmedor.localResourceFactory");
    IResourceDialog dlg = factory.createResourceWindow(null, true, false, "", preferences(), uriInfo());
    if (dlg instanceof ILocalResourceDialog) {
      ((ILocalResourceDialog) dlg).setFilterPath(FileDialogEx.chooseFilterPath(uriInfo(), "", preferences()));
    }
    UriInfo target = dlg.show();
    // A cancelled dialog changes nothing and reports no save.
    if (target == null) {
      return false;
    }
    // the encoding and line ending chosen in the dialog apply to the saved file
    if (!StringUtil.isEmpty(target.lineEnding())) {
      // This rewrites the document text first, so the content captured below already carries the
      // chosen line ending.
      setLineEnding(LineEndingUtil.fromName(target.lineEnding()));
    }
    if (target.textEncoding() != null) {
      // Set without an ENCODING event; encode then uses this encoding for the write below.
      setEncoding(target.textEncoding(), false);
    }
    String content = document.get();
    setResource(null);
    setResource(ResourceFactory.staticCreateResource(target, true, false));
    deltaDoc().updateUriInfo(role(), UriInfo.Field.URI, target.uri());
    // the new URI cleared this side's text, which is the text to save
    document.set(content);
    // The restored text differs from the empty baseline, so the listener has marked the side
    // modified; the two-argument save writes it and resets the flag.
    return doSave(target, new NullProgressMonitor());
  }

  @Override
  public boolean isModified() {
    return modified;
  }

  @Override
  public void setModified(boolean isModified) {
    boolean oldValue = modified;
    modified = isModified;
    firePropertyChanged("MODIFIED", oldValue, isModified);
  }

  @Override
  public TextEncoding getEncoding() {
    // The preference fallback is stored, so calling this before a BOM-less load also stops decode
    // from detecting an encoding.
    if (encoding == null) {
      encoding = EncodingUtil.getTextEncoding(preferences());
    }
    return encoding;
  }

  @Override
  public void setEncoding(String encodingOrig, boolean fireChange) {
    // An empty name clears the encoding, so the next decode or getEncoding works it out again.
    setEncoding(StringUtil.isEmpty(encodingOrig) ? null : TextEncoding.fromCharset(encodingOrig), fireChange);
  }

  @Override
  public void setEncoding(TextEncoding newEncoding, boolean fireChange) {
    TextEncoding oldValue = encoding;
    encoding = newEncoding;
    if (fireChange) {
      firePropertyChanged("ENCODING", oldValue, newEncoding);
    }
  }

  @Override
  public Locale getLocale() {
    return locale;
  }

  @Override
  public void setLocale(Locale newLocale, boolean fireChange) {
    Locale oldValue = locale;
    locale = newLocale;
    if (fireChange) {
      firePropertyChanged("LOCALE", oldValue, newLocale);
    }
  }

  /** Rewrites every line delimiter of the document to the given one. */
  @Override
  public void setLineEnding(String newLineEnding) {
    if (StringUtil.isEmpty(newLineEnding)) {
      return;
    }
    String text = document.get();
    // CRLF is listed first in the alternation so a CRLF pair counts as one delimiter; for example
    // "a\r\nb\rc" with "\n" becomes "a\nb\nc". quoteReplacement makes a backslash or dollar in the
    // ending literal.
    String converted = text.replaceAll("\r\n|\r|\n",
        java.util.regex.Matcher.quoteReplacement(newLineEnding));
    // Already uniform text is left alone, so no change event reaches the modified flag.
    if (!converted.equals(text)) {
      document.set(converted);
    }
  }
}
