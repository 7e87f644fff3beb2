package com.garmedor.interfaces;

import com.garmedor.ContentTypeEntry;
import com.garmedor.UriInfo;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.norvabex.io.ContentType;
import com.norvabex.io.FileType;
import com.norvabex.io.TextEncoding;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Detects content types and text encodings, and manages the user content type list; changes to
 * that list are reported to IChangeListener instances.
 */
public interface IContentTypeBoss {
	
	/**
	 * Clients must implement this interface in order to be notified of changes to content
	 * type entries.
	 */
	public interface IChangeListener {
		
		/**
		 * This method is called whenever the user content type preferences change
		 */
		public void changed();
	}

	/**
	 * Adds the given {@link ContentTypeEntry} to the user content type list. This has no
	 * effect if the entry matches an existing entry.
	 * <p>
	 * Note that if the entry is added, {@link #restoreDefaults} must be called in order
	 * for the changes to take effect.
	 * <p>
	 * <b>Important:</b> A backup of the old entries is saved when the first entry is added
	 * in a sequence. To ensure this backup can be restored properly, a final call must
	 * still be made to {@link #replaceEntry} before any other operation is done, other than
	 * adding or removing a new entry.
	 * 
	 * @param entry the entry to add
	 */
	public void addEntry(ContentTypeEntry entry);

	/**
	 * Listeners added here get changed() whenever the user content type preferences change; remove
	 * them with removeListener.
	 */
	public void addListener(IContentTypeBoss.IChangeListener listener);
	
	/**
	 * Returns the text encoding to use when this file is determined to be a text file.
	 * 
	 * @return the encoding
	 */
	public TextEncoding detectEncoding(IResource resource) throws IOException;

	/**
	 * Stream form of detectEncoding; length is the byte length of the stream's content.
	 */
	public TextEncoding detectEncoding(InputStream stream, long length) throws IOException;

	/**
	 * Same as the overload below without the analyze flag.
	 */
	public ContentType detectType(IResource resource) throws IOException;
	
	public ContentType detectType(IResource resource, boolean analyze) throws IOException;

	/**
	 * Returns the detected content type based off the file's contents.
	 * 
	 * @param stream the input stream to the file to scan
	 * @param fileName the file name of the file
	 * @param length the length of the file in bytes
	 * @return the file type, if no content type could be determined, {@link ContentType#UNKNOWN} or {@link ContentType#BINARY}
	 * 		       will be returned.
	 */
	public ContentType detectType(InputStream stream, String fileName, long length) throws IOException;
	
	/**
	 * Stream form of the resource overload with the analyze flag; the doc above covers the UNKNOWN
	 * and BINARY fallbacks.
	 */
	public ContentType detectType(InputStream stream, String fileName, long length, boolean analyze) throws IOException;

	/**
	 * Detects and returns the content type of the compound difference given it's
	 * associated URI info's, filenames, file extensions, and last modification
	 * times.
	 * 
	 * @param uriInfos the map of current URI info's for the difference
	 * @param fileType the type of file the difference is comparing
	 * @return the detected content type
	 */
	public ContentType detectType(Map<Role, UriInfo> uriInfos, FileType fileType);

	/**
	 * Detects the type of a single URI info, unlike the map overload, which covers a whole
	 * compound difference.
	 */
	public ContentType detectType(UriInfo uriInfo) throws IOException;

	/**
	 * Returns the length of any byte order mark at the start of the stream; fileByteLength is the
	 * file's total size in bytes.
	 */
	public int getBOMLength(InputStream stream, long fileByteLength);

	/**
	 * Removes a content type entry from the user content type list.
	 * <p>
	 * Note that if the entry is removed, {@link #restoreDefaults} must be called in order
	 * for the changes to take effect.
	 * <p>
	 * <b>Important:</b> A backup of the old entries is saved when the first entry is added
	 * in a sequence. To ensure this backup can be restored properly, a final call must
	 * still be made to {@link #replaceEntry} before any other operation is done, other than
	 * adding or removing a new entry.
	 * 
	 * @param entry the entry to remove
	 */
	public void removeEntry(ContentTypeEntry entry);

	public void removeListener(IContentTypeBoss.IChangeListener listener);

	/**
	 * Replaces the existing entry with the new entry.
	 * <p>
	 * Note that if the entry is replaced, {@link #restoreDefaults} must be called in order
	 * for the changes to take effect.
	 * <p>
	 * <b>Important:</b> A final call must be made to this method before any other operation
	 * is done if either this method, {@link #addEntry} or {@link #removeEntry} are used.
	 * Failure to do so may corrupt the user content type list.
	 * 
	 * @param oldEntry the entry to replace
	 * @param newEntry the entry to replace with
	 * @return true if the replacement succeeded, false if the old entry could not be found.
	 */
	public boolean replaceEntry(ContentTypeEntry oldEntry, ContentTypeEntry newEntry);

	/**
	 * Per the entry editing docs, this is the call that makes edits from addEntry, removeEntry and
	 * replaceEntry take effect.
	 */
	public void restoreDefaults();

	/**
	 * The user content type list that addEntry, removeEntry and replaceEntry edit.
	 */
	public List<ContentTypeEntry> userContentTypeEntries();

	/**
	 * Returns the maximum size of a file to read when performing a text compare (in bytes).
	 * This limit does not apply if the file size is unknown (such as if the file is sourced
	 * by a network stream and the file size is not known until all bytes are read).
	 * 
	 * @return the max file size
	 */
	public long textCompareMaxFileSize();

}
