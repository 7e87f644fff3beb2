package com.norvabex.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Detects a byte order mark in an InputStream.
 */
public class ByteOrderMarkDetector {
	private static ByteOrderMarkDetector instance;

	public static ByteOrderMarkDetector getInstance() {
		// Lazy creation without synchronization; concurrent first calls may build separate
		// detectors, which is harmless because each is filled with the same matchers.
		if (instance == null) {
			instance = new ByteOrderMarkDetector();
		}
		return instance;
	}

	/**
	 * Searches for a byte order mark in the given InputStream.
	 *
	 * @param inputStream the stream to inspect.
	 * @return a BooleanInputStreamResult with the detection result and an
	 * InputStream where the file's initial position is restored.
	 * @throws IOException if the InputStream could not be read.
	 */
	public static BooleanInputStreamResult staticHasByteOrderMark(final InputStream inputStream)
			throws IOException {
		return getInstance().hasByteOrderMark(inputStream);
	}

	private final List matchers;
	private int maxLength;

	/**
	 * Default constructor for ByteOrderMarkDetector.
	 */
	protected ByteOrderMarkDetector() {
		this.matchers = new LinkedList();

		// Order matters: UTF-32LE must be tried before UTF-16LE, because the UTF-16LE mark is the
		// first two bytes of the UTF-32LE mark and the search stops at the first match.
		this.addMatcher(new FixedLengthByteOrderMarkMatcher("UTF-8", //$NON-NLS-1$
				new byte[] { (byte)0xEF, (byte)0xBB, (byte)0xBF }));
		this.addMatcher(new FixedLengthByteOrderMarkMatcher("UTF-32LE", //$NON-NLS-1$
				new byte[] { (byte)0xFF, (byte)0xFE, (byte)0x00, (byte)0x00 }));
		this.addMatcher(new FixedLengthByteOrderMarkMatcher("UTF-32BE", //$NON-NLS-1$
				new byte[] { (byte)0x00, (byte)0x00, (byte)0xFE, (byte)0xFF }));
		this.addMatcher(new FixedLengthByteOrderMarkMatcher("UTF-16LE", //$NON-NLS-1$
				new byte[] { (byte)0xFF, (byte)0xFE }));
		this.addMatcher(new FixedLengthByteOrderMarkMatcher("UTF-16BE", //$NON-NLS-1$
				new byte[] { (byte)0xFE, (byte)0xFF }));
	}

	/**
	 * Adds a byte order mark matcher to this ByteOrderMarkDetector.
	 *
	 * @param matcher the matcher to add.
	 */
	protected void addMatcher(final IByteOrderMarkMatcher matcher) {
		if (matcher == null) {
			throw new NullPointerException("matcher"); //$NON-NLS-1$
		}
		else if (!this.matchers.contains(matcher)) {
			// maxLength only grows here, so the read buffer is always large enough for the longest
			// registered mark.
			if (this.matchers.add(matcher)) {
				final int length = matcher.getLength();

				if (this.maxLength < length) {
					this.maxLength = length;
				}
			}
		}
	}

	/**
	 * Searches for a byte order mark in the given InputStream.
	 *
	 * @param inputStream the stream to inspect.
	 * @return a BooleanInputStreamResult with the detection result and an
	 * InputStream where the file's initial position is restored.
	 * @throws IOException if the InputStream could not be read.
	 */
	public BooleanInputStreamResult hasByteOrderMark(final InputStream inputStream)
			throws IOException {
		boolean foundByteOrderMark = false;
		InputStream currentInputStream = inputStream;

		// With no matchers nothing is read and the original stream is returned untouched.
		if (this.maxLength > 0) {
			final byte[] data = new byte[this.maxLength];
			// Reads until the buffer is full or the stream ends; an empty stream skips matching.
			final int realLength = currentInputStream.readNBytes(data, 0, data.length);

			if (realLength > 0) {
				for (final Iterator iterator = this.matchers.iterator(); iterator.hasNext();) {
					final IByteOrderMarkMatcher matcher = (IByteOrderMarkMatcher)iterator.next();

					// The length check keeps matches from comparing stale zero bytes past what was
					// actually read.
					if (realLength >= matcher.getLength() && matcher.matches(data)) {
						foundByteOrderMark = true;
						break;
					}
				}
			}

			// The bytes already consumed are pushed back in front of the rest, so the caller sees
			// the stream from its first byte, mark included.
			currentInputStream = new SequenceInputStream(new ByteArrayInputStream(data,
					0, realLength), currentInputStream);
		}

		return new BooleanInputStreamResult(foundByteOrderMark, currentInputStream);
	}

	/**
	 * Removes a byte order mark matcher from this ByteOrderMarkDetector.
	 *
	 * @param matcher the matcher to remove.
	 */
	protected void removeMatcher(final IByteOrderMarkMatcher matcher) {
		if (this.matchers.remove(matcher)) {
			// Only removing a matcher at least as long as the current maximum can lower it, so the
			// rescan is skipped otherwise.
			if (matcher != null && this.maxLength <= matcher.getLength()) {

				// Find the maximum
				this.maxLength = 0;

				for (final Iterator iterator = this.matchers.iterator(); iterator.hasNext();) {
					final int length = ((IByteOrderMarkMatcher)iterator.next()).getLength();

					if (this.maxLength < length) {
						this.maxLength = length;
					}
				}
			}
		}
	}

	/**
	 * Fixed size byte order mark matcher.
	 */
	public static class FixedLengthByteOrderMarkMatcher implements IByteOrderMarkMatcher {
		private final byte[] bom;
		private final String charset;

		/**
		 * Creates a new instance of FixedLengthByteOrderMarkMatcher.
		 *
		 * @param charset the Charset that matches this internal byte order mark.
		 * @param bom the byte order mark.
		 */
		public FixedLengthByteOrderMarkMatcher(final String charset, final byte[] bom) {
			if (bom == null) {
				throw new NullPointerException("bom"); //$NON-NLS-1$
			}
			else if (bom.length <= 0) {
				// An empty mark would match every input, so it is refused.
				throw new IllegalArgumentException("bom.length"); //$NON-NLS-1$
			}

			this.charset = charset;
			this.bom = bom;
		}

		/**
		 * Returns the charset to use.
		 *
		 * @return the charset to use.
		 */
		public String getCharset() {
			return this.charset;
		}

		/**
		 * Returns the size of the Byte Order Mark filter.
		 *
		 * @return the size of the filter.
		 */
		public int getLength() {
			return this.bom.length;
		}

		/**
		 * Determines whether the given array contains the byte order mark.
		 *
		 * @param data some data to check for the byte order mark.
		 * @return <code>true</code> if the given array contains the byte order mark.
		 */
		public boolean matches(final byte[] data) {
			final int length = this.getLength();

			for (int i = 0; i < length; i++) {
				// Assumes data holds at least getLength() bytes; the detector guarantees this by
				// sizing its buffer to maxLength.
				if (this.bom[i] != data[i]) {
					return false;
				}
			}

			return true;
		}
	}

	/**
	 * Detects byte order marks using a filter.
	 */
	public interface IByteOrderMarkMatcher {
		/**
		 * Returns the size of the Byte Order Mark filter.
		 *
		 * @return the length of the Byte Order Mark filter.
		 */
		public int getLength();

		/**
		 * Determines whether the given array contains the byte order mark.
		 *
		 * @param data some data to check for the byte order mark.
		 * @return <code>true</code> if the given array contains the byte order mark.
		 */
		public boolean matches(byte[] data);
	}
}
