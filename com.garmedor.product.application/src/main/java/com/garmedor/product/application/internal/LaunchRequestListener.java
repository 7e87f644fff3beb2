/*
 * Runs the receiving side of single-instance launching. A thread binds a localhost server socket
 * on the first free port in a fixed range and records that port in a port file under the instance
 * location. It then hands each accepted connection to a new LaunchRequestProcessor thread. The
 * constructor binds and writes the file before start is called. stopListening closes the socket,
 * which ends the accept loop, and removes the port file only while it still names this listener's
 * port.
 */
package com.garmedor.product.application.internal;

import com.norvabex.io.StreamUtil;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Collections;

import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;

public final class LaunchRequestListener extends Thread {
	private static final Logger LOG = LoggerFactory.getLogger(LaunchRequestListener.class);

	/**
	 * Builds the path lazily as '.GarmeDor' in the instance location directory and caches it, so
	 * later calls return the same File.
	 */
	static File getPortFile() {
		if (portFile == null) {
			Location location = Platform.getInstanceLocation();
			portFile = new File(location.getURL().getFile(), ".GarmeDor");
			if (LOG.isInfoEnabled()) {
				LOG.info("Construct port file: " + portFile);
			}
		}
		return portFile;
	}

	private static File portFile;

	private final ServerSocket serverSocket;
	private int boundPort = -1;

	LaunchRequestListener() throws IOException {
		super("LaunchRequestListener");
		this.serverSocket = new ServerSocket();
		// Tries ten ports, 7777 through 7786, because endPort is exclusive; the first successful
		// bind ends the loop.
		int port = 7777;
		int endPort = port + 10;
		for (; port < endPort; port++) {
			try {
				this.serverSocket.bind(new InetSocketAddress("localhost", port));
				if (LOG.isInfoEnabled()) {
					LOG.info("Bind on port: " + port);
				}
				break;
			} catch (IOException ex) {
				if (LOG.isInfoEnabled()) {
					LOG.info("Failed to bind on port: " + port + ": " + ex);
				}
			}
		}
		// getLocalPort gives -1 while unbound, so boundPort stays -1 when every attempt failed and
		// the check below throws.
		this.boundPort = this.serverSocket.getLocalPort();
		if (!this.serverSocket.isBound()) {
			throw new IOException("Could not bind to ports: 7777-7787");
		}
		try {
			savePortInFile();
		} catch (Throwable e) {
			LOG.warn("Failed to save port file: " + e);
			stopListening();
			if (e instanceof IOException) {
				throw (IOException) e;
			}
			throw new IOException("Failed to save port file", e);
		}
	}

	@Override
	public void run() {

		// The loop ends only once the socket is closed: after stopListening, accept throws, the
		// loop continues and this check stops it.
		while (!serverSocket.isClosed()) {

			Socket clientSocket;
			try {
				clientSocket = serverSocket.accept();
			} catch (IOException ex) {
				// Just try again
				LOG.warn("Failed to accept client connection: " + ex);
				continue;
			}
			if (LOG.isInfoEnabled()) {
				LOG.info("Accept client connection: " + clientSocket);
			}
			// Each connection gets its own thread, so a client that sends -wait does not hold up
			// accepting others.
			new LaunchRequestProcessor(clientSocket).start();
		}
		if (LOG.isInfoEnabled()) {
			LOG.info("<- Exist launch listener: " + serverSocket);
		}
	}

	void stopListening() {
		if (serverSocket == null || serverSocket.isClosed()) {
			LOG.warn("Cannot stop server socket: " + serverSocket);
			return;
		}
		StreamUtil.closeSilently(serverSocket);
		File portFile = getPortFile();
		// Checking the file's content leaves the file in place when it advertises another
		// instance's port.
		if (LaunchAdvisor.advertisedPort(portFile) == boundPort) {
			deletePortFile(portFile);
		}
	}

	static final void deletePortFile(final File portFile) {
		// A delete that fails only because the file is already gone is logged as a deletion, not
		// as a warning.
		if (!portFile.delete() && portFile.exists()) {
			LOG.warn("Cannot delete port file " + portFile);
		} else if (LOG.isInfoEnabled()) {
			LOG.info("Delete port file " + portFile);
		}
	}

	/**
	 * Overwrites the port file unless it names a different port where a live instance answers the
	 * handshake. For example, if the file says 7777, this listener got 7778 and 7777 answers, the
	 * file keeps 7777.
	 */
	private void savePortInFile() throws IOException {
		File portFile = getPortFile();
		Files.createDirectories(portFile.getParentFile().toPath());
		int port = serverSocket.getLocalPort();
		int advertised = LaunchAdvisor.advertisedPort(portFile);
		if (advertised != -1 && advertised != port && LaunchAdvisor.isServerAlive(advertised)) {
			LOG.info("The port file advertises the running instance on port " + advertised
					+ ": this instance, on port " + port + ", leaves it as it is");
		} else {
			Files.write(portFile.toPath(), Collections.singletonList(Integer.toString(port)),
					StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
					StandardOpenOption.WRITE);
			if (LOG.isInfoEnabled()) {
				LOG.info("Write port " + port + " to file: " + portFile);
			}
			// Registers the file for deletion when the JVM exits normally.
			portFile.deleteOnExit();
		}
	}
}
