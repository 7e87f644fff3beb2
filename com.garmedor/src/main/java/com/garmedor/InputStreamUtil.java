package com.garmedor;

import com.norvabex.StringUtil;
import com.norvabex.io.ByteBuffer;
import com.norvabex.io.ByteSequenceInputStream;
import com.norvabex.io.IByteSequence;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public final class InputStreamUtil {
	
	/**
	 * Chunk size for readStream: 65536 bytes, so a 100000-byte stream is read in at least two
	 * calls.
	 */
	public final static int BUFFER_SIZE = 65536;
	
	/**
	 * Produces an appropriate reader for reading character data from a binary
	 * stream.
	 * <p>
	 * If the stream is itself a {@link ByteSequenceInputStream}, its byte
	 * sequence is decorated with the {@link Reader} (more efficient).
	 * </p>
	 * <p>
	 * Fully reads any other streams into an {@link IByteSequence} before it is
	 * decorated with the {@link Reader}.
	 * </p>
	 * @param is The input stream to wrap
	 * @param charset The charset of the stream (if {@code null} or empty,
	 * {@code defCharset} is used)
	 * @param defCharset The default charset to use if the charset is not
	 * defined
	 * @return The resulting stream reader
	 * @throws IOException Failed to read the stream
	 */
	public static Reader getReader(InputStream is, String charset, String defCharset)
			throws IOException {
		
		final IByteSequence byteSequence;
		
		// A ByteSequenceInputStream is not read; its sequence is reused from the start regardless
		// of how far the stream was already consumed.
		if(is instanceof ByteSequenceInputStream) {
			byteSequence = ((ByteSequenceInputStream)is).getSequence();
		} else {
			// Any other stream is read to its end into memory, so its size is bounded only by the
			// heap.
			byteSequence = readStream(is, new ByteBuffer());
		}
		
		// An empty or null charset falls back to defCharset; InputStreamReader throws if the
		// resulting name is unknown.
		if(StringUtil.isEmpty(charset)) charset = defCharset;
		
		return new InputStreamReader(new ByteSequenceInputStream(byteSequence), charset);
	}
	
	/**
	 * Completely read a stream into the provided {@link ByteBuffer}<br>
	 * The provided instance of {@link ByteBuffer} is filled up with the complete
	 * content of the stream.
	 * @param is The stream to read
	 * @param byteBuffer The {@link ByteBuffer} to take the data
	 * @return The filled {@link ByteBuffer}
	 * @throws IOException Whenever reading the stream failed
	 */
	public static IByteSequence readStream(InputStream is, ByteBuffer byteBuffer)
			throws IOException {
		int nRead;
		
		byte[] buffer = new byte[BUFFER_SIZE];

		// Stops only on -1; a read returning 0 just loops again. The stream is not closed here.
		while((nRead = is.read(buffer)) != -1) {
			byteBuffer.append(buffer, 0, nRead);
		}
		
		// The same buffer passed in is returned, holding its earlier content followed by the
		// stream data.
		return byteBuffer;
	}

	private InputStreamUtil() {}
}
