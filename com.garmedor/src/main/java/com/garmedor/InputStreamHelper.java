package com.garmedor;

import com.norvabex.StringHelper;
import com.norvabex.io.BooleanInputStreamResult;
import com.norvabex.io.ByteBuffer;
import com.norvabex.io.ByteOrderMarkDetector;
import com.norvabex.io.ByteSequenceInputStream;
import com.norvabex.io.IByteSequence;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.SequenceInputStream;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.content.IContentDescription;

/**
 * {@link InputStream} utilities.
 * 
 */
public final class InputStreamHelper {

	/**
	 * Used buffer size
	 */
	public static final int BUFFER_SIZE = 0x10000;

	/**
	 * Returns a {@link Reader} for the {@link InputStream}. <br>
	 * If <code>InputStream is not a {@link ByteSequenceInputStream}</code> this
	 * method <strong>buffers the whole stream</strong> in Java memory.
	 * 
	 * @param stream
	 *            the stream
	 * @param encoding
	 *            the stream encoding or null for autodetect
	 * @param defaultEncoding
	 *            the default encoding if autodetection is not successful
	 * @return the reader
	 */
	public static Reader getReader(final InputStream stream,
			final String encoding, final String defaultEncoding) {
		try {
			IByteSequence sequence;
			if (stream instanceof ByteSequenceInputStream) {
				sequence = ((ByteSequenceInputStream) stream).getSequence();
			} else {
				sequence = readStream(stream, new ByteBuffer());
			}
			String actualEncoding = encoding;
			if (StringHelper.isEmpty(actualEncoding)) {
				actualEncoding = guessCharset(sequence);
				if (StringHelper.isEmpty(actualEncoding)) {
					actualEncoding = defaultEncoding;
				}
			}
			return new InputStreamReader(new ByteSequenceInputStream(sequence),
					actualEncoding);
		} catch (final IOException e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Guess the charset of the byte sequence
	 * 
	 * @param sequence
	 *            the byte sequence
	 * @return the charset or <strong>""</strong>
	 */
	public static String guessCharset(final IByteSequence sequence) {
		final IContentDescription content;
		try {
			content = Platform.getContentTypeManager()
					.getDescriptionFor(
							new ByteSequenceInputStream(sequence),
							null,
							new QualifiedName[] { IContentDescription.CHARSET,
									IContentDescription.BYTE_ORDER_MARK });
		} catch (final IOException e) {
			throw sneakyThrow(e);
		}
		if (content != null) {
			final String currentCharset = content.getCharset();
			if (!StringHelper.isEmpty(currentCharset)) {
				return currentCharset;
			}
		}
		return "";
	}

	/**
	 * Returns a value indicating if the {@link InputStream}'s content is
	 * binary. It tries to detect the content type of the stream.
	 * 
	 * @param contentTypeId
	 *            id of the Eclipse content type for the stream or
	 *            <code>null</code> if it is not known
	 * @param stream
	 *            the input stream or <code>null</code>
	 * @return value is set to <code>true</code> if content is binary,
	 *         otherwise <code>false</code>; stream is the stream to read the
	 *         whole content from instead of the given one
	 */
	public static BooleanInputStreamResult isBinary(
			final String contentTypeId, final InputStream stream) {
		try {
			Boolean result = null;
			InputStream inputStream = stream;
			if (contentTypeId != null) {
				final ContentType contentType = App.instance().contentTypeBoss()
						.findContentType(contentTypeId);
				if (contentType == ContentType.BINARY) {
					result = Boolean.TRUE;
				} else if (contentType != null) {
					result = Boolean.FALSE;
				}
			}
			if (result == null && inputStream != null) {
				final BooleanInputStreamResult streamResult = ByteOrderMarkDetector
						.staticHasByteOrderMark(inputStream);
				inputStream = streamResult.stream;
				if (streamResult.value) { // always text data
					result = Boolean.FALSE;
				} else {
					int count = 2 * 0x400;
					byte[] buffer = new byte[Math.min(count, BUFFER_SIZE)];
					int length;
					ByteBuffer byteBuffer = new ByteBuffer();
					while (count > 0
							&& -1 != (length = inputStream.read(buffer, 0, count))) {
						// counter-measure for streams where length == 0 constantly
						if (length > 0) {
							byteBuffer.append(buffer, 0, length);
							count -= length;
							boolean firstNullFound = false;
							for (int i = 0; i < length; i++) {
								if (buffer[i] == 0) {
									firstNullFound = true;
									break;
								}
							}
							if (firstNullFound) {
								result = Boolean.TRUE;
								break;
							}
						}
					}
					inputStream = new SequenceInputStream(
							new ByteSequenceInputStream(byteBuffer), inputStream);
				}
			}
			return new BooleanInputStreamResult(result != null ? result : false,
					inputStream);
		} catch (final Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Appends the bytes read from the input stream to the buffer.
	 * 
	 * @param stream
	 *            the input stream
	 * @param buffer
	 *            the buffer to append to
	 * @return the buffer
	 */
	public static IByteSequence readStream(final InputStream stream,
			final ByteBuffer buffer) {
		final byte[] bytes = new byte[BUFFER_SIZE];
		int length;
		try {
			while ((length = stream.read(bytes)) != -1) {
				buffer.append(bytes, 0, length);
			}
		} catch (final IOException e) {
			throw sneakyThrow(e);
		}
		return buffer;
	}

	private InputStreamHelper() {
		// prevent instantiation
	}

	/**
	 * Rethrows the given exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(
			final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
