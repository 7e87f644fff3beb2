/*
 * Lets a newly started instance find an already running one and hand over its command-line
 * arguments through a localhost socket. The running instance's port is read from the port file
 * kept by LaunchRequestListener. A fixed greeting/reply handshake confirms the port before it is
 * used and cached in foundPort. The arguments are then sent as one line joined by a separator. The
 * static helpers also serve the receiving side: LaunchRequestProcessor uses getSessionOfType and
 * openSession to reuse open documents, and the listener uses advertisedPort and isServerAlive to
 * manage the port file.
 */
package com.garmedor.product.application.internal;

import com.garmedor.App;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDocBoss;
import com.norvabex.StringUtil;
import com.norvabex.io.FileType;
import com.norvabex.io.StreamUtil;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.util.List;

import org.eclipse.ui.IWorkbenchWindow;

/**
 * When a new instance of GarmeDor is started with some files as arguments,
 * it contacts the running instance and lets it handle the files.
 *
 */
class LaunchAdvisor {

	private static final Logger LOG = LoggerFactory.getLogger(LaunchAdvisor.class);

	/** If one of the given files is already open in this instance, it may be reused */
	static IDeltaDoc getSessionOfType(List<String> args, FileType ft) {
		IDocBoss sessionBoss = App.instance().docBoss();

		// Returns the first argument, in list order, that names an open document of the requested
		// type. Arguments with no open document or of another type are skipped, and null means
		// none matched.
		for (String arg : args) {
			IDeltaDoc session = sessionBoss.get(arg);
			if (session == null) {
				continue;
			}
			if (session.fileType() != ft) {
				continue;
			}
			return session;
		}
		return null;
	}

	/**
	 * Shows the document in the view manager and removes its name from args, so later processing
	 * does not open it a second time. Nothing happens when session is null or args is empty.
	 */
	static void openSession(IDeltaDoc session, List<String> args, IWorkbenchWindow window) {
		int argCount = args.size();
		if ((session == null) || (argCount == 0)) {
			return;
		}
		App.instance().viewBoss().viewDoc(session, true);
		// List.remove(Object) removes only the first entry equal to the name.
		args.remove(session.getName());
	}

	/**
	 * Port of a running instance that answered the handshake, cached so later calls skip the file
	 * and the probe; -1 means none found yet.
	 */
	private int foundPort = -1;

	private LaunchRequestListener launchServer;

	/**
	 * Reads the port from the first line of the port file and accepts it only if the handshake
	 * there succeeds. An empty line, a non-numeric line, a read error or a failed handshake all
	 * fall through to deleting the file and returning -1. A missing file returns -1 without
	 * deleting anything.
	 */
	private int findDestinationPort() {
		if (foundPort != -1) {
			if (LOG.isInfoEnabled()) {
				LOG.info("Found port " + foundPort);
			}
			return foundPort;
		}
		File portFile = LaunchRequestListener.getPortFile();
		if (!portFile.exists()) {
			if (LOG.isInfoEnabled()) {
				LOG.info("Port file not found: " + portFile);
			}
			return -1;
		}

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(portFile));
			String inputLine = StringUtil.makeSafe(reader.readLine()).trim();
			if (inputLine.length() > 0) {
				int candidatePort = Integer.parseInt(inputLine);
				boolean appExists = isServerAlive(candidatePort);
				if (appExists) {
					foundPort = candidatePort;
					if (LOG.isInfoEnabled()) {
						LOG.info("App found on port: " + candidatePort);
					}
					return candidatePort;
				} else if (LOG.isInfoEnabled()) {
					LOG.info("No app found on port: " + candidatePort);
				}
			} else {
				LOG.warn("No data in port file: " + portFile);
			}
		} catch (IOException | NumberFormatException x) {
			LOG.warn("Failed to read port file: " + portFile, x);
		} finally {
			StreamUtil.closeSilently(reader);
		}
		// No running instance could be reached through the port file
		LaunchRequestListener.deletePortFile(portFile);
		return -1;
	}

	/**
	 * Returns the number on the file's first line, or -1 when the file is missing, the line is
	 * empty or it is not a number. It neither probes the port nor deletes the file.
	 */
	static int advertisedPort(File portFile) {
		try {
			if (!portFile.exists()) {
				return -1;
			}
			try(
				BufferedReader reader = new BufferedReader(new FileReader(portFile));
			) {
				String line = StringUtil.makeSafe(reader.readLine()).trim();
				return line.isEmpty() ? -1 : Integer.parseInt(line);
			}
		} catch (IOException | NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * True once an instance answers on the advertised port; the probe may delete a port file that
	 * leads nowhere.
	 */
	boolean isGarmeDorRunning() {
		int port = findDestinationPort();
		if (port != -1) {
			return true;
		}
		return false;
	}

	/**
	 * Sends the greeting line and expects exactly the reply that LaunchRequestProcessor writes,
	 * within READING_TIMEOUT (2000 ms). A refused connection, a timeout, a closed stream or any
	 * other reply all yield false.
	 */
	static boolean isServerAlive(int port) {
		try {
			Socket clientSocket = new Socket("localhost", port);
			LaunchMessenger messenger = new LaunchMessenger(clientSocket, LOG);
			try {
				messenger.init(LaunchRequestProcessor.READING_TIMEOUT);
				messenger.writeMessage("Hi, GarmeDor, how are you doing?");
				String inputLine = messenger.readMessage();
				if (LOG.isInfoEnabled()) {
					LOG.info("Read app response: " + inputLine);
				}
				return inputLine.equals("Doing well, thank you.");
			} finally {
				StreamUtil.closeSilently(messenger);
			}
		} catch (ConnectException ex) {
			LOG.warn("Cannot connect to app on port " + port + ": " + ex.getMessage());
		} catch (IOException ex) {
			LOG.warn("Failed to communicate with app on port " + port, ex);
		}
		return false;
	}

	/**
	 * Non-empty arguments are each followed by the ':;:' separator, so [a.txt, "", b.txt] is sent
	 * as 'a.txt:;:b.txt:;:'. An empty list sends the activation keyword, which the receiver takes
	 * as a request to bring its window forward.
	 */
	private void sendLaunchArguments(int port, List<String> args) {
		if (LOG.isInfoEnabled()) {
			LOG.info("Send launch arguments on port " + port + ": " + args);
		}
		try {
			Socket client = new Socket("localhost", port);
			// Autoflush is on, so println pushes the line to the socket at once.
			PrintWriter writer = new PrintWriter(client.getOutputStream(), true);
			if (!args.isEmpty()) {
				StringBuffer argString = new StringBuffer();
				for (String arg : args) {
					if (!StringUtil.isEmpty(arg)) {
						argString.append(arg).append(":;:");
					}
				}
				writer.println(argString);
			} else {
				writer.println("ACTIVATE_APP_ON_FRONT");
			}
			writer.close();
			client.close();
		} catch (IOException ex) {
			LOG.error(null, ex);
		}
	}

	/**
	 * Resolves the destination from the cache or the port file; when none is found, the arguments
	 * are dropped with only a warning.
	 */
	public void sendLaunchArguments(List<String> args) {
		int port = findDestinationPort();
		if (port != -1) {
			sendLaunchArguments(port, args);
		} else {
			LOG.warn("No destination port");
		}
	}

	/**
	 * Starts the launch server, which listens for arguments from other
	 * instances and opens the corresponding files or shows the main window on
	 * commands
	 */
	void startLaunchRequestListener() {
		// A failed bind or port-file write is only logged, leaving launchServer null, so this
		// instance then accepts no launch requests.
		try {
			launchServer = new LaunchRequestListener();
			launchServer.start();
		} catch (IOException x) {
			LOG.warn("Cannot start launch server", x);
		}
	}

	void stopLaunchRequestListener() {
		// Does nothing for a listener never started or already ended. Otherwise closing its socket
		// ends its accept loop and may remove the port file.
		if ((launchServer == null) || (!launchServer.isAlive())) {
			LOG.info("Launch server already stopped: " + launchServer);
		} else {
			launchServer.stopListening();
			launchServer = null;
		}
	}
}
