/*
 * Serves one launch connection on its own thread. Handshake lines are answered with the reply that
 * LaunchAdvisor.isServerAlive expects. Any other line is split on ':;:' into arguments, with
 * '-wait' pulled out. The arguments are then processed through UiExecutor: the main window is
 * shown and activated, and merge-target, title and working-directory options are extracted. Open
 * documents are reused through LaunchAdvisor, and the rest are opened as new document views.
 * Without '-wait', the connection ends after the first argument line with a 'done' reply.
 */
package com.garmedor.product.application.internal;

import com.garmedor.App;
import com.garmedor.UriInfo;
import com.garmedor.UriInfoUtil;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.script.Role;
import com.garmedor.ui.UiUtil;
import com.norvabex.io.FileType;
import com.norvabex.io.StreamUtil;
import com.norvabex.ui.concurrency.UiExecutor;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * This service (thread) kicks off when another instance of GarmeDor is
 * launched, receives args and launches it into the existing instance of
 * GarmeDor
 */
public class LaunchRequestProcessor extends Thread {

	private static final Logger LOG = LoggerFactory.getLogger(LaunchRequestProcessor.class);

	/** Read timeout of the launch messages, in milliseconds */
	static final int READING_TIMEOUT = 2000;

	private final Socket clientSocket;

	LaunchRequestProcessor(Socket clientSocket) {
		super("LaunchRequestProcessor");
		this.clientSocket = clientSocket;
	}

	/**
	 * An empty list returns at once; otherwise the work, which touches shells and views, is handed
	 * to UiExecutor.
	 */
	private void launchWithArguments(final List<String> args) {
		if (args.size() <= 0) {
			return;
		}
		UiExecutor.instance().execute(new Runnable() {

			@Override
			public void run() {
				IWorkbenchWindow window = UiUtil.getActiveWindow();
				Shell shell = window.getShell();
				if (!shell.isVisible()) {
					shell.setVisible(true);
				}
				shell.forceActive();
				// The activation keyword only brings the window forward; any other arguments sent
				// with it are logged and not used.
				if (!args.contains("ACTIVATE_APP_ON_FRONT")) {
					UriInfo mergedUI = null;
					// Walks backwards so remove(argIx) does not shift entries still to be visited.
					// With several '-merged=' arguments, the one nearest the start wins because it
					// is assigned last.
					for (int argIx = args.size() - 1; argIx >= 0; argIx--) {
						String arg = args.get(argIx);
						if (arg.toLowerCase().startsWith("-merged=")) {
							mergedUI = new UriInfo(arg.substring("-merged=".length(), arg.length()).trim());
							args.remove(argIx);
						}
					}
					// Titles and the working directory are read before their arguments are
					// removed, so those options do not reach the session lookups or
					// processCmdLineArgs below.
					String[] titles = Application.titleArgs(args.toArray(new String[0]));
					args.removeIf(Application::isTitleArg);
					String pwd = Application.pwdArg(args.toArray(new String[0]));
					args.removeIf(arg -> arg.toLowerCase().startsWith("-pwd="));

					// A folder document is looked up and reused first, then a file document; each
					// openSession call removes the reused name from args.
					IDeltaDoc folderSession = LaunchAdvisor.getSessionOfType(args, FileType.FOLDER);
					if (folderSession != null) {
						LaunchAdvisor.openSession(folderSession, args, window);
					}

					IDeltaDoc fileSession = LaunchAdvisor.getSessionOfType(args, FileType.FILE);
					if (fileSession != null) {
						LaunchAdvisor.openSession(fileSession, args, window);
					}

					Map<Role, UriInfo> uriInfos = UriInfo.processCmdLineArgs(Application.resolvePaths(args, pwd));
					UriInfoUtil.addTitles(uriInfos, titles);
					LOG.info("LaunchRequestProcessor.launchWithArguments()");
					UriInfoUtil.log(uriInfos);
					if (!uriInfos.isEmpty()) { // nothing left when the arguments named a saved session
						App.instance().viewBoss().createDocView(uriInfos, null, null, false, mergedUI, false, true);
					}
				} else {
					if (args.size() > 1) {
						LOG.warn("Unused arguments when activate: " + String.valueOf(args));
					}
					LOG.info("Activate app window");
				}
				// After the views are handled, the active window's shell is fetched again,
				// activated and restored from minimized.
				shell = UiUtil.getActiveWindowShell();
				shell.forceActive();
				shell.setMinimized(false);
			}
		});
	}

	@Override
	public void run() {
		try {

			LaunchMessenger messenger = new LaunchMessenger(clientSocket, LOG);
			try {
				messenger.init(READING_TIMEOUT);

				boolean clientClosed = false;
				// Handshake lines are answered and the loop goes on, so one connection can probe
				// and then send arguments. End of stream from the client ends the loop.
				while (true) {
					String inputLine;
					try {
						inputLine = messenger.readMessage();
					} catch (EOFException e) {
						clientClosed = true;
						break;
					}
					boolean wait = false;
					if (inputLine.equals("Hi, GarmeDor, how are you doing?")) {
						LOG.info("Read handshake request");
						messenger.writeMessage("Doing well, thank you.");
						continue;
					}
					// For example, 'a.txt:;:-wait:;:b.txt:;:' gives args [a.txt, b.txt] with wait
					// true; split drops the trailing empty piece.
					String[] argArray = inputLine.trim().split(":;:");
					List<String> args = new ArrayList<>();
					for (String arg : argArray) {
						if (arg.equalsIgnoreCase("-wait")) {
							wait = true;
						} else {
							args.add(arg);
						}
					}
					// A line holding only '-wait' leaves no arguments and is skipped without
					// ending the connection.
					if ((args == null) || args.isEmpty()) {
						if (LOG.isInfoEnabled()) {
							LOG.info("No arguments passing " + clientSocket);
						}
						continue;
					}
					launchWithArguments(args);
					try {
						// Pauses 500 ms after handing the arguments on. Without -wait the loop
						// then ends; with -wait it reads the next line.
						sleep(500);
						if (!wait) {
							break;
						}
					} catch (InterruptedException e) {
						LOG.warn("Failed to wait files to be open", e);
					}
				}
				// 'done' is written only when the loop ended by break, not when the client had
				// already closed its stream.
				if (!clientClosed) {
					messenger.writeMessage("done");
				}
			} finally {
				StreamUtil.closeSilently(messenger);
			}
		} catch (IOException ex) {
			LOG.warn("Failed make handshake " + clientSocket, ex);
		} finally {
			StreamUtil.closeSilently(clientSocket);
		}
	}
}
