package com.norvabex.io;

import com.norvabex.StringHelper;

/**
 * Static collection of used virtual filesystems.
 */
public final class VfsHelper {
	/** <code>://</code> */
	public static final String _SCHEMA_SUFFIX = "://";

	/** <code>:</code> */
	public static final String _COLON = ":";

	/** <code>FILE</code> */
	public static final String FILE = "file";

	/** <code>FILE + _SCHEMA_SUFFIX</code> */
	public static final String FILE_ = "file://";

	/**
	 * Characters reserved in URIs.
	 */
	public static char[] RESERVED_CHARS = { ';', '/', '?', ':', '@', '&',
			'=', '+', '$', ',', '[', ']' };

	/** <code>FTP</code> */
	public static final String FTP = "ftp";

	/** <code>FTP + _SCHEMA_SUFFIX</code> */
	public static final String FTP_ = "ftp://";

	/** <code>GZ</code> */
	public static final String GZ = "gz";

	/** <code>GZ + _COLON</code> */
	public static final String GZ__ = "gz:";

	/** <code>GZ + _SCHEMA_SUFFIX</code> */
	public static final String GZ_ = "gz://";

	/** <code>HTTP</code> */
	public static final String HTTP = "http";

	/** <code>HTTP + _SCHEMA_SUFFIX</code> */
	public static final String HTTP_ = "http://";

	/** <code>HTTPS</code> */
	public static final String HTTPS = "https";

	/** <code>HTTPS + _SCHEMA_SUFFIX</code> */
	public static final String HTTPS_ = "https://";

	/** <code>JAR</code> */
	public static final String JAR = "jar";

	/** <code>JAR + _COLON</code> */
	public static final String JAR__ = "jar:";

	/** <code>JAR + _SCHEMA_SUFFIX</code> */
	public static final String JAR_ = "jar://";

	/** <code>EAR</code> */
	public static final String EAR = "ear";

	/** <code>EAR + _COLON</code> */
	public static final String EAR__ = "ear:";

	/** <code>EAR + _SCHEMA_SUFFIX</code> */
	public static final String EAR_ = "ear://";

	/** <code>SFTP</code> */
	public static final String SFTP = "sftp";

	/** <code>SFTP + _SCHEMA_SUFFIX</code> */
	public static final String SFTP_ = "sftp://";

	/** <code>SMB</code> */
	public static final String SMB = "smb";

	/** <code>SMB + _SCHEMA_SUFFIX</code> */
	public static final String SMB_ = "smb://";

	/** <code>TAR</code> */
	public static final String TAR = "tar";

	/** <code>TAR + _COLON</code> */
	public static final String TAR__ = "tar:";

	/** <code>TAR + _SCHEMA_SUFFIX</code> */
	public static final String TAR_ = "tar://";

	/** <code>TBZ2</code> */
	public static final String TBZ2 = "tbz2";

	/** <code>TBZ2 + _COLON</code> */
	public static final String TBZ2__ = "tbz2:";

	/** <code>TBZ2 + _SCHEMA_SUFFIX</code> */
	public static final String TBZ2_ = "tbz2://";

	/** <code>BZ2</code> */
	public static final String BZ2 = "bz2";

	/** <code>BZ2 + _COLON</code> */
	public static final String BZ2__ = "bz2:";

	/** <code>BZ2 + _SCHEMA_SUFFIX</code> */
	public static final String BZ2_ = "bz2://";

	/** <code>TGZ</code> */
	public static final String TGZ = "tgz";

	/** <code>TGZ + _COLON</code> */
	public static final String TGZ__ = "tgz:";

	/** <code>TGZ + _SCHEMA_SUFFIX</code> */
	public static final String TGZ_ = "tgz://";

	/** <code>ZIP</code> */
	public static final String ZIP = "zip";

	/** <code>ZIP + _COLON</code> */
	public static final String ZIP__ = "zip:";

	/** <code>ZIP + _SCHEMA_SUFFIX</code> */
	public static final String ZIP_ = "zip://";

	/** <code>WEBDAV</code> */
	public static final String WEBDAV = "webdav";

	/** <code>WEBDAV + _SCHEMA_SUFFIX</code> */
	public static final String WEBDAV_ = VfsHelper.WEBDAV + VfsHelper._SCHEMA_SUFFIX;

	/**
	 * Extracts the scheme from a string. If scheme can not be extracted an empty
	 * string is returned.
	 *
	 * @param uri
	 *            to extract scheme from
	 * @return String containing scheme in all lowercase, or empty string.
	 */
	public static String extractScheme(final String uri) {

		// Convert backslashes to slashes
		final String _decodedUri = uri.replace('\\', '/');

		// With no "://" the result is empty, so "zip:/a" has no scheme here.
		String scheme = "";

		// Extract scheme
		final int position = _decodedUri.indexOf(VfsHelper._SCHEMA_SUFFIX);

		if (position > -1) {
			scheme = _decodedUri.substring(0, position);

			final int colPosition = scheme.indexOf(':');

			// For a composite only the outer scheme is returned: "zip:file" gives "zip".
			if (colPosition != -1) {
				// For compositions return only the first scheme
				scheme = scheme.substring(0, colPosition);
			}
		}

		// Return
		return scheme.toLowerCase();
	}

	/**
	 * Gets the default port of a well known scheme.
	 *
	 * @param scheme the scheme or protocol.
	 * @return the default port of a well known scheme, otherwise -1.
	 */
	public static int getDefaultPort(final String scheme) {
		final String _scheme =
			scheme.endsWith(VfsHelper._SCHEMA_SUFFIX) ?
					scheme :
					scheme + VfsHelper._SCHEMA_SUFFIX;

		if(_scheme.equalsIgnoreCase(VfsHelper.FTP_)) {
			return 21;
		}
		else if(_scheme.equalsIgnoreCase(VfsHelper.SFTP_)) {
			return 22;
		}
		else if(_scheme.equalsIgnoreCase(VfsHelper.HTTP_)
				|| _scheme.equalsIgnoreCase(VfsHelper.WEBDAV_)) {
			// WebDAV uses the HTTP port here.
			return 80;
		}
		else if(_scheme.equalsIgnoreCase(VfsHelper.HTTPS_)) {
			return 443;
		}
		else if(_scheme.equalsIgnoreCase(VfsHelper.SMB_)) {
			return 445;
		}
		else {
			return -1;
		}
	}

	/**
	 * Checks if the given path denotes a compression format (zip, jar, ear, ...) in
	 * the file's extension.
	 *
	 * @param path a path to a file that is optionally taken by a VFS provider.
	 * @return <code>true</code> if the given path denotes a compression format.
	 */
	public static boolean hasCompressionExtension(final String path) {
		// getExtension uses the last dot in the whole path, so "a.zip/b.txt" has no compression
		// extension.
		return VfsHelper.isCompressionExtension(FileHelper.getExtension(path));
	}

	/**
	 * Checks if the given path denotes a compression format (zip, jar, ear, ...) in
	 * the URI's protocol part.
	 *
	 * @param uri the URI to check for a compression protocol.
	 * @return <code>true</code> if the given path denotes a compression format.
	 */
	public static boolean hasCompressionProtocol(final String uri) {
		boolean result = false;

		if(!StringHelper.isEmpty(uri)) {
			// Prefix test is case-sensitive and only for the colon form, so "ZIP:..." or "tar:..."
			// does not count; tar and bz2 are not in the list.
			result =
				uri.startsWith(VfsHelper.ZIP__)
					|| uri.startsWith(VfsHelper.JAR__)
					|| uri.startsWith(VfsHelper.EAR__)
					|| uri.startsWith(VfsHelper.GZ__)
					|| uri.startsWith(VfsHelper.TGZ__)
					|| uri.startsWith(VfsHelper.TBZ2__);
		}

		return result;
	}

	/**
	 * Matches URIs that use remote protocols.
	 *
	 * @param uri a path to a file that optionally points to a remote location.
	 * @return <code>true</code> if the given path contains a remote protocol.
	 */
	public static boolean hasRemoteProtocol(final String uri) {
		boolean result = false;

		if(!StringHelper.isEmpty(uri)) {
			final String _uri = uri.toLowerCase().replace('\\', '/');

			result =
				_uri.contains(VfsHelper.FTP_)
					|| _uri.contains(VfsHelper.SFTP_)
					|| _uri.contains(VfsHelper.HTTP_)
					|| _uri.contains(VfsHelper.HTTPS_)
					|| _uri.contains(VfsHelper.WEBDAV_)
					|| _uri.contains(VfsHelper.SMB_);
		}

		return result;
	}

	/**
	 * Checks whether the part in front of the first <code>://</code> contains more
	 * than one scheme, e.g. <code>zip:file://</code>.
	 *
	 * @param uri an unescaped URI.
	 * @return <code>true</code> if the URI has a composite scheme.
	 */
	public static boolean isCompositeScheme(final String uri) {
		// Convert backslashes to slashes
		final String _decodedUri = uri.replace('\\', '/');

		// Extract scheme
		final int position = _decodedUri.indexOf(VfsHelper._SCHEMA_SUFFIX);

		if(position > -1) {
			final String scheme = _decodedUri.substring(0, position).toLowerCase();
			return scheme.indexOf(':') > -1;
		}
		else {
			return false;
		}
	}

	/**
	 * Checks if the given extension denotes a compression format (zip, jar, ear, ...).
	 *
	 * @param extension a possibly compressed extension of a file.
	 * @return <code>true</code> if the given extension denotes a compression format.
	 */
	public static boolean isCompressionExtension(final String extension) {
		boolean result = false;

		if(!StringHelper.isEmpty(extension)) {
			// Matches the bare extension in any case; tar and bz2 are not treated as compression
			// here either.
			result =
				extension.equalsIgnoreCase(VfsHelper.ZIP)
					|| extension.equalsIgnoreCase(VfsHelper.JAR)
					|| extension.equalsIgnoreCase(VfsHelper.EAR)
					|| extension.equalsIgnoreCase(VfsHelper.GZ)
					|| extension.equalsIgnoreCase(VfsHelper.TGZ)
					|| extension.equalsIgnoreCase(VfsHelper.TBZ2);
		}

		return result;
	}

	/**
	 * Returns <code>true</code> if either the remote protocol check or the
	 * compression extension check matches.
	 *
	 * @param path a path to a file that is optionally processed by a VFS provider.
	 * @return <code>true</code> if the given path is handled by a VFS provider.
	 */
	public static boolean isVfsUri(final String path) {
		// A local path counts as VFS by extension alone, e.g. "C:\a.zip".
		return VfsHelper.hasRemoteProtocol(path) || VfsHelper.hasCompressionExtension(path);
	}

	/**
	 * Deny instantiation.
	 */
	private VfsHelper() {
		super();
	}
}
