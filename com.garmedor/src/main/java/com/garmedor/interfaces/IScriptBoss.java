/*
 * Declares the manager of script documents. It holds the open scripts in a sorted set, opens and
 * shows them, and reports and returns runners per library name. It also fires script events tied
 * to a delta document and reacts when a workbench part closes.
 */
package com.garmedor.interfaces;

import com.garmedor.IScriptRunner;
import com.garmedor.ScriptBoss;
import com.garmedor.script.App;

import java.util.TreeSet;

import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.IWorkbenchPart;

public interface IScriptBoss
{
	public App scriptApp();
	public TreeSet<IScriptDoc> scriptDocs();
	public void viewDoc(IScriptDoc scriptDoc, boolean bringToFront);
	public int count();
	public IScriptDoc openScript(String libName, boolean synchronous);
	public boolean isRunning(String libName);
	public IScriptRunner runner(String libName);
	public void fireEvent(ScriptBoss.Event evt, PropertyChangeEvent triggeringEvent, IDeltaDoc deltaDoc);
	public void partClosed(IWorkbenchPart part);
}
