/*
 * Adds a check-for-updates checkbox and a logger configuration button to the Eclipse workbench
 * general preference page. createControl returns the checkbox, and performDefaults and performOk
 * cast the control they receive back to a Button to read or write the update preference. The
 * button opens a multi-select dialog of log items. Before the dialog opens, the static item2level
 * map is refreshed from the log config file and items at INFO are preselected. Afterwards the
 * chosen items are set to INFO and the rest to WARNING, and the file is rewritten and reloaded.
 */
package com.garmedor.internal.ui;

import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.ui.UIMsg;
import com.norvabex.io.StreamUtil;
import com.norvabex.ui.SelectionDialogUtil;
import com.norvabex.util.Const;
import com.norvabex.util.logging.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.SelectionDialog;
import org.eclipse.ui.model.AdaptableList;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The <code>GeneralPrefPageExtension</code> can add new components to the
 * general preferences page.
 */
public class GeneralPrefPageExtension implements IPrefPageExtension {

	/**
	 * Log levels as written after ".level=" in the config file; each display name equals its
	 * constant name, so toString and displayName give the same text.
	 */
	public enum Level {
		FINE("FINE"),
		INFO("INFO"),
		SEVERE("SEVERE"),
		WARNING("WARNING");
		
		/**
		 * Maps display names to constants and is filled once when the enum loads. fromString
		 * returns null for any text that is not an exact, case-sensitive match.
		 */
		private static Map<String,Level> str2enum = new HashMap<String,Level>();
		static {
			for ( Level l : Level.values() ) {
				str2enum.put(l.displayName(), l);
			}
		}
		
		public static Level fromString(String val){
			return str2enum.get(val);
		}
		
		private final String dispName;
		
		Level(String name) {
			this.dispName = name;
		}
		
		public String displayName() { 
			return this.dispName;
		}
	}

	/**
	 * Level per log item, shared by all instances because it is static. Insertion order is kept,
	 * so the dialog lists items in the order they are put below, and every item starts at WARNING
	 * until the config file is read.
	 */
	private static Map<LogItemWorkbenchAdapter.Item, Level> item2level = new LinkedHashMap<>();
	
	/** Static Logger. */
	private static final Logger LOG = LoggerFactory.getLogger(GeneralPrefPageExtension.class);
	

	/**
	 * Separator between a logger name and its level in a config line.
	 */
	private static final String LEVEL_SEGMENT = ".level=";
	
	static {
	    item2level.put(LogItemWorkbenchAdapter.Item.NORVABEX, Level.WARNING);
	    item2level.put(LogItemWorkbenchAdapter.Item.DW_CORE, Level.WARNING);
        item2level.put(LogItemWorkbenchAdapter.Item.DW_APP, Level.WARNING);
        item2level.put(LogItemWorkbenchAdapter.Item.DW_FOLDER, Level.WARNING);
        item2level.put(LogItemWorkbenchAdapter.Item.DW_TEXT, Level.WARNING);
        item2level.put(LogItemWorkbenchAdapter.Item.DW_IMAGE, Level.WARNING);
        item2level.put(LogItemWorkbenchAdapter.Item.DW_VFS, Level.WARNING);
    	item2level.put(LogItemWorkbenchAdapter.Item.DW_XML, Level.WARNING);
    	item2level.put(LogItemWorkbenchAdapter.Item.DW_HTML, Level.WARNING);
	}
	
	/**
	 * Removes every space and tab, so " a.level = INFO" becomes "a.level=INFO"; other whitespace
	 * is kept.
	 */
	private static String stripWhitespace(String str){
		if ( str == null ) {
			throw new NullPointerException("str");
		}
		
		if ( ! str.isEmpty() ){
			return str.replaceAll(" ", "").replaceAll("\\t","");
		}
		return str;
	}
	
	/**
	 * Set by createControl and used only to get the shell for the logger dialog, so
	 * configureLogger depends on createControl having run.
	 */
	private Control parent;
	
	public GeneralPrefPageExtension() {
		super();
	}
	@Override
	public Control createControl(Composite parent) {
		this.parent = parent;
		
		Button fCheckForUpdates = new Button(parent, SWT.CHECK);
		fCheckForUpdates.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
		fCheckForUpdates.setSelection(getPreferenceStore().getBoolean(PrefKey.C_CHECK_FOR_UPDATES.toString()));
		fCheckForUpdates.setText(UIMsg.GeneralPrefPageExtension_findUpdates);
		
		Button fConfigLog = new Button(parent, SWT.PUSH);
        fConfigLog.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, false, false));
        fConfigLog.setText(UIMsg.GeneralPrefPageExtension_configLog);

        fConfigLog.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent paramSelectionEvent) {
                configureLogger();
            }
        });

		// The checkbox, not the button, is returned, because performDefaults and performOk rely on
		// receiving it.
		return fCheckForUpdates;
	}

	/**
	 * A null dialog result means the user cancelled, and then neither the map nor the file is
	 * changed. Otherwise every item is reset to WARNING and only the selected ones are raised to
	 * INFO, so deselected items go back to WARNING.
	 */
	private void configureLogger() {
		AdaptableList list = new AdaptableList();
		for ( LogItemWorkbenchAdapter.Item item : item2level.keySet() ){
			list.add(new LogItemWorkbenchAdapter(item, null));
		}
		
		Object[] values = promptUser(this.parent.getShell(), list);
		if ( values != null ){
			for ( Entry<LogItemWorkbenchAdapter.Item, Level> e : item2level.entrySet() ){
				e.setValue(Level.WARNING);
			}
			
			for ( Object o : values ){
				LogItemWorkbenchAdapter adapter = (LogItemWorkbenchAdapter)o;
				item2level.put(adapter.item(), Level.INFO);
			}
			
			writeLogConfiguration();
		}
	}
	
	@Override
	public String getId() {
		// Id of the Eclipse workbench general preference page, the page this extension adds to.
		return "org.eclipse.ui.preferencePages.Workbench"; //$NON-NLS-1$
	}

	private Level getLevel(String str){
		// A line without ".level=" counts as SEVERE. The level is read from the given string, so
		// spaces around the value make fromString return null.
		int idx = str.indexOf(LEVEL_SEGMENT);
		if ( idx != -1 ){
			String val = str.substring(idx + LEVEL_SEGMENT.length(),str.length());
			return Level.fromString(val);
		}
		return Level.SEVERE;
	}
	
	/**
	 * Returns the text before ".level="; for example, "com.x.level=INFO" gives "com.x". A line
	 * without the segment gives an empty name, which both readers skip.
	 */
	private String getName(String n) {
		int idx = n.indexOf(LEVEL_SEGMENT);
		if ( idx != -1 ){
			return n.substring(0, idx);
		}
		return "";
	}

	
	private IPreferenceStore getPreferenceStore() {
		return PrefUtil.getPrefStore();
	}

	
	@Override
	public void performDefaults(Control control) {
		Button fCheckForUpdates = (Button)control;
		fCheckForUpdates.setSelection(getPreferenceStore().getDefaultBoolean(PrefKey.C_CHECK_FOR_UPDATES.toString()));
	}
	@Override
	public boolean performOk(Control control) {
		Button fCheckForUpdates = (Button)control;
		getPreferenceStore().setValue(PrefKey.C_CHECK_FOR_UPDATES.toString(), fCheckForUpdates.getSelection());
		return true;
	}

	/**
	 * An empty list returns an empty array without opening a dialog. The config file is read
	 * first, so the preselection reflects its current levels.
	 */
	private Object[] promptUser(Shell shell, AdaptableList list){
		if ( list.size() <= 0 ){
			return Const.EMPTY_OBJECT_ARRAY;
		}
		
		readLogConfiguration();
		
		LabelProvider lblProv = new LabelProvider();
		final BaseWorkbenchContentProvider contentProv = new BaseWorkbenchContentProvider();
        
        SelectionDialog dialog = SelectionDialogUtil.createSelectionDialog(shell, list, contentProv,
        		lblProv, UIMsg.GeneralPrefPageExtension_dlgSubTitle, "OK",
        		null, true);
        
        List<LogItemWorkbenchAdapter> initialSelection = new LinkedList<LogItemWorkbenchAdapter>();
        // Preselects the items whose level is INFO; an item with no matching adapter in the list
        // adds null.
        for ( Entry<LogItemWorkbenchAdapter.Item, Level> e : item2level.entrySet() ){
        	if ( e.getValue() == Level.INFO ){
        		initialSelection.add(findAdapter(list, e.getKey()));
        	}
        }
        dialog.setInitialSelections(initialSelection.toArray());
        
        dialog.setTitle("Configure Logger");
        dialog.open();

        // getResult holds the checked adapters, or null when the dialog was cancelled.
        return dialog.getResult();
	}
	/**
	 * Matches by identity on the item constant and returns null when no adapter wraps it.
	 */
	private LogItemWorkbenchAdapter findAdapter(AdaptableList list, LogItemWorkbenchAdapter.Item search) {
		LogItemWorkbenchAdapter[] children = (LogItemWorkbenchAdapter[]) list.getTypedChildren(LogItemWorkbenchAdapter.class);
		for ( LogItemWorkbenchAdapter child : children ){
			if ( child.item() == search ){
				return child;
			}
		}
		return null;
	}
	/**
	 * Each line whose whitespace-free name maps to a known item sets that item's level, and a
	 * level value that is not recognised stores null. Unknown names and lines without ".level="
	 * are ignored. Errors are logged, and the logging configuration is reloaded either way.
	 */
	private void readLogConfiguration() {
		File configFile = LogUtil.configFile();

		try {
			BufferedReader reader = new BufferedReader(new FileReader(configFile));
			try {
				String line;
				while( (line = reader.readLine()) != null ) {
					String name = stripWhitespace(line);
					name = getName(name);

					if ( !name.isEmpty() && item2level.containsKey(LogItemWorkbenchAdapter.Item.fromPluginName(name))) {
						Level level = getLevel(stripWhitespace(line));
						item2level.put(LogItemWorkbenchAdapter.Item.fromPluginName(name), level);
					}
				}
				System.out.println(item2level);
			} catch ( Throwable t ){
				LOG.error("Couldn't read name/value pair",t);
			}
			StreamUtil.closeSilently(reader);
			
			
		} catch ( Throwable t ){
			LOG.error("Couldn't write name/value pair",t);
		}
		
		LogUtil.loadConfiguration();
	}

	/**
	 * Rebuilds the whole file in memory before writing. Lines naming a known item are replaced by
	 * the name, ".level=" and the map's level, written without spaces, and all other lines are
	 * kept as they were. Only the first line for an item is replaced, because the item is then
	 * removed from unwritten and later duplicates are copied through unchanged.
	 */
	private void writeLogConfiguration() {
		File configFile = LogUtil.configFile();
		Map<LogItemWorkbenchAdapter.Item, Level> unwritten = new LinkedHashMap<LogItemWorkbenchAdapter.Item, Level>();
		unwritten.putAll(item2level);

		try {
			BufferedReader reader = new BufferedReader(new FileReader(configFile));
			PrintWriter printWriter = null;
			try {
				String configFileContent = "";
				String line;
				while( (line = reader.readLine()) != null ) {
					String name = stripWhitespace(line);
					name = getName(name);
					
					if ( !name.isEmpty() && unwritten.containsKey(LogItemWorkbenchAdapter.Item.fromPluginName(name))) {
						LogItemWorkbenchAdapter.Item item = LogItemWorkbenchAdapter.Item.fromPluginName(name);
						// Existing entries are rewritten in place and removed from unwritten. Whatever
						// is left in unwritten was missing from the file and is appended at the end.
						configFileContent += name + LEVEL_SEGMENT +unwritten.get(item) + Const.LINE_SEPARATOR;
						
						unwritten.remove(item);
					} else {
						configFileContent += line + Const.LINE_SEPARATOR;
					}
				}
				// Items that were never found in the file are appended at the end, each followed
				// by a blank line.
				if ( !unwritten.isEmpty() ){
					for ( Entry<LogItemWorkbenchAdapter.Item, Level> e : unwritten.entrySet() ){
						configFileContent += e.getKey().pluginName() + LEVEL_SEGMENT + e.getValue() + Const.LINE_SEPARATOR + Const.LINE_SEPARATOR;
					}
				}
				
				// The file is opened for writing only after it has been read in full, because
				// opening it truncates it; a failure while reading therefore leaves the file
				// untouched. The platform default charset is used.
				printWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(configFile)));
				printWriter.print(configFileContent);
			} catch ( Throwable t ){
				LOG.error("Couldn't write name/value pair",t);
			}
			StreamUtil.closeSilently(reader);
			StreamUtil.closeSilently(printWriter);

		} catch ( Throwable t ){
			LOG.error("Couldn't write name/value pair",t);
		}

		// Reloads the configuration so the new levels take effect, even if writing failed.
		LogUtil.loadConfiguration();

	}

}
