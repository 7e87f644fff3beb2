/*
 * Wraps one socket for the line-based launch protocol, in which each message is one text line.
 * init must be called first: it sets the read timeout and opens the buffered reader and writer
 * that the other methods use. writeMessage flushes after every line so the peer sees it at once.
 * readMessage turns end of stream into EOFException, so callers can tell a closed peer apart from
 * data.
 */
package com.garmedor.product.application.internal;

import static com.norvabex.util.Checker.notEmpty;
import static com.norvabex.util.Checker.notNull;

import com.norvabex.io.StreamUtil;
import com.norvabex.util.logging.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;

final class LaunchMessenger implements Closeable {
	final private Socket socket;
	final private Logger LOG;

	private OutputStream os = null;

	private BufferedWriter writer;

	private InputStream is;

	private BufferedReader reader;

	LaunchMessenger(Socket socket, Logger logger) {
		this.socket = notNull(socket, "socket");
		this.LOG = notNull(logger, "logger");
	}

	final void init(int readTimeout) throws IOException {
		// The timeout must be positive, because Socket.setSoTimeout(0) would make reads wait
		// forever.
		if (readTimeout <= 0) {
			throw new IllegalArgumentException("Too low timeout " + readTimeout);
		}
		socket.setSoTimeout(readTimeout);
		os = socket.getOutputStream();
		writer = new BufferedWriter(new OutputStreamWriter(os));
		is = socket.getInputStream();
		reader = new BufferedReader(new InputStreamReader(is));
	}

	final void writeMessage(String msg) throws IOException {
		notEmpty(msg, "msg");
		writer.write(msg);
		writer.newLine();
		writer.flush();
		if (LOG.isInfoEnabled()) {
			LOG.info("Write message: " + msg);
		}
	}

	final String readMessage() throws IOException {
		String msg = reader.readLine();
		if (msg == null) {
			throw new EOFException("No more messages to read");
		}
		if (LOG.isInfoEnabled()) {
			LOG.info("Read message: " + msg);
		}
		return msg;
	}

	@Override
	public void close() {
		StreamUtil.closeSilently(os);
		os = null;

		StreamUtil.closeSilently(is);
		is = null;

		StreamUtil.closeSilently(socket);
	}
}
