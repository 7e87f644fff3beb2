/*
 * Exercises ScriptRunnerGraalVM by calling evaluateImpl directly and reading results back through
 * Java system properties that the scripts set. In the debugger tests the script runs on its own
 * thread while the test thread pumps the SWT display. The listener reacts to each suspension by
 * starting a new thread that steps, continues or cancels. The workflow test checks the metadata of
 * a shipped sample script, then shows that workflow parameters reach exactly one evaluation.
 */
package com.garmedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmedor.internal.script.ScriptMetadata;
import com.garmedor.internal.script.WorkflowRunner;
import com.garmedor.script.IScriptDebugListener;
import com.garmedor.script.ScriptDebugFrame;
import com.garmedor.test.TestPlatform;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Runs scripts through the GraalVM runner the way the script editor does.
 */
@ExtendWith(TestPlatform.class)
class ScriptRunnerGraalVMTest {

	@Test
	void debuggerStatementStopsShowsVariablesStepsAndContinues() throws Exception {
		ScriptRunnerGraalVM runner = new ScriptRunnerGraalVM(IScriptRunner.JS);
		// Frames are appended inside the callback and read after the pumping loop ends; a
		// concurrent list keeps that handover sound whichever thread the callback runs on.
		List<ScriptDebugFrame> frames = new CopyOnWriteArrayList<>();
		runner.addDebugListener(new IScriptDebugListener() {
			@Override
			public void onSuspended(ScriptDebugFrame frame) {
				frames.add(frame);
				// The first stop steps over, the next one continues.
				new Thread(frames.size() == 1 ? runner::stepOver : runner::continueScript).start();
			}

			@Override
			public void onResumed() {
			}
		});
		runner.setCurrentScriptName("debug-test");
		Thread script = new Thread(() -> {
			try {
				runner.evaluateImpl("let total = 40;\nlet name = 'abc';\ndebugger;\ntotal = total + 2;\n"
						+ "java.lang.System.setProperty('debug-test.total', String(total));");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// The debugger tells its listeners on the UI thread, whose event loop runs as in the program.
		Display display = Display.getDefault();
		script.start();
		long end = System.currentTimeMillis() + 60_000;
		// readAndDispatch returns false when no event is pending, and then join(10) waits briefly
		// instead of spinning; the 60 s bound ends the loop even if the script hangs, leaving the
		// assertions to fail.
		while (script.isAlive() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				script.join(10);
			}
		}
		assertEquals("42", System.getProperty("debug-test.total"));
		assertEquals(2, frames.size(), frames::toString);
		ScriptDebugFrame stop = frames.get(0);
		assertEquals(3, stop.lineNumber);
		assertEquals("40", stop.variables.get("total"));
		assertTrue(stop.variables.get("name").contains("abc"), stop.variables::toString);
		assertEquals(4, frames.get(1).lineNumber);
	}

	@Test
	void stopAtADebuggerStatementEndsTheScript() throws Exception {
		ScriptRunnerGraalVM runner = new ScriptRunnerGraalVM(IScriptRunner.JS);
		runner.addDebugListener(new IScriptDebugListener() {
			@Override
			public void onSuspended(ScriptDebugFrame frame) {
				// The cancel runs on a new thread, as stepping does in the test above; the script
				// thread is then expected to end with an exception, which its catch swallows.
				new Thread(() -> runner.cancelRunning("Stopped by user")).start();
			}

			@Override
			public void onResumed() {
			}
		});
		runner.setCurrentScriptName("stop-test");
		Thread script = new Thread(() -> {
			try {
				runner.evaluateImpl("debugger;\njava.lang.System.setProperty('stop-test.after', 'ran');");
			} catch (Exception e) {
				// a stopped script ends with an error
			}
		});
		Display display = Display.getDefault();
		script.start();
		long end = System.currentTimeMillis() + 60_000;
		while (script.isAlive() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				script.join(10);
			}
		}
		// Passes only if the script thread finished within the loop and the setProperty after the
		// debugger statement never ran.
		assertTrue(!script.isAlive() && System.getProperty("stop-test.after") == null);
	}

	@Test
	void shippedWorkflowIsListedAndItsConfiguredValuesReachOneRun() throws Exception {
		Path samples = Path.of("../com.garmedor.product.application/samples");
		// The samples folder is resolved from the working directory, which is either this module's
		// folder or the folder above it.
		System.setProperty("dw.samples", (Files.isDirectory(samples) ? samples : Path.of("com.garmedor.product.application/samples")).toString());
		ScriptMetadata meta = WorkflowRunner.findByFile("compare-folders-report.js");
		assertTrue(new File(meta.absolutePath).isFile());
		// The sample's configure fields must come in this order and with these types.
		assertEquals(List.of("folder", "folder", "file"),
				Arrays.stream(meta.configureFields()).map(f -> f.type).toList());

		ScriptRunnerGraalVM runner = new ScriptRunnerGraalVM(IScriptRunner.JS);
		// The parameters are handed over before one evaluation; the next evaluation must see no
		// workflow object at all, so typeof yields "undefined".
		runner.setWorkflowParameters(Map.of("LEFT_FOLDER", "/tmp/left"));
		runner.evaluateImpl("java.lang.System.setProperty('workflow-test.left', workflow.LEFT_FOLDER)");
		assertEquals("/tmp/left", System.getProperty("workflow-test.left"));
		runner.evaluateImpl("java.lang.System.setProperty('workflow-test.next', typeof workflow)");
		assertEquals("undefined", System.getProperty("workflow-test.next"));
	}
}
