/*
 * Shows check boxes that choose which histories to clear: comparison history for files and
 * folders, favorites, and URI history for files and folders. Each box carries its preference key
 * as widget data, and ticking it writes that boolean into an overlay store built over the global
 * preferences. createDialogArea builds the boxes, loads and starts the overlay, copies its values
 * into the boxes and only then attaches the shared listener. okPressed calls propagate only after
 * a second confirmation prompt, and cancel stops the overlay without propagating.
 */
package com.garmedor.internal.ui;

import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.ui.OverlayPrefStore;
import com.garmedor.ui.UIMsg;
import com.garmedor.ui.UiUtil;
import com.garmedor.ui.dialogs.TrayDialogEx;
import com.norvabex.StringUtil;
import com.norvabex.io.FileType;
import com.norvabex.jface.util.DialogUtil;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class ClearHistoryDialog extends TrayDialogEx 
{
  /**
   * The five boolean keys the overlay covers; each one equals the data key of exactly one check
   * box made in createSessionControls or createHistoryControls.
   */
  private final static OverlayPrefStore.OverlayKey[] OVERLAY_KEYS;
  static 
  {
    OVERLAY_KEYS = new OverlayPrefStore.OverlayKey[]
    {
      new OverlayPrefStore.OverlayKey( OverlayPrefStore.BOOLEAN, PrefKey.C_CLEAR_FILE_URI_HISTORY.toString() ),
      new OverlayPrefStore.OverlayKey( OverlayPrefStore.BOOLEAN, PrefKey.C_CLEAR_FOLDER_URI_HISTORY.toString() ),
      new OverlayPrefStore.OverlayKey( OverlayPrefStore.BOOLEAN, PrefKey.C_CLEAR_FILE_COMP_HISTORY.toString() ),
      new OverlayPrefStore.OverlayKey( OverlayPrefStore.BOOLEAN, PrefKey.C_CLEAR_FOLDER_COMP_HISTORY.toString() ),
      new OverlayPrefStore.OverlayKey( OverlayPrefStore.BOOLEAN, PrefKey.C_CLEAR_FAVORITES.toString() ),
    };
  }

  /**
   * Maps each preference key to its check box. onSelect and createDialogArea look up the two
   * comparison keys and the favorites key directly, so those three entries must exist or get
   * returns null.
   */
  private Map<String, Button> checkBoxes = new HashMap<String, Button>();
  
  /**
   * Shared by every check box: stores the new state under the box's key, then re-derives the
   * favorites enablement when a comparison box changes. For example, files unchecked and folders
   * checked enables favorites, and unchecking folders disables it again; favorites keeps its own
   * checked state either way.
   */
  private final Listener onSelect = new Listener()
  {
    public void handleEvent( final Event event )
    {
      Button chb = (Button) event.widget;
      String key = (String) chb.getData();
      overlayPrefs.setValue( key, chb.getSelection() );

      final String keyFiles = PrefKey.C_CLEAR_FILE_COMP_HISTORY.toString();
      final String keyFolders = PrefKey.C_CLEAR_FOLDER_COMP_HISTORY.toString();
      if( key.equals( keyFiles ) || key.equals( keyFolders ) )
      {
        boolean enableFavs = checkBoxes.get( keyFiles ).getSelection()
          || checkBoxes.get( keyFolders ).getSelection();
        checkBoxes.get( PrefKey.C_CLEAR_FAVORITES.toString() ).setEnabled( enableFavs );
      }
    }
  };

  OverlayPrefStore overlayPrefs;
    
  /////////////////
  // construction

  public ClearHistoryDialog( final Shell parentShell )
  {
    super( parentShell );
    // Each dialog instance gets its own overlay over the global preferences, limited to
    // OVERLAY_KEYS.
    overlayPrefs = new OverlayPrefStore( PrefUtil.getGlobalPrefs(), OVERLAY_KEYS );
  }

  ////////////////////
  // life-cycle

  @Override
  protected void cancelPressed()
  {
    // The overlay is stopped without propagate, so box changes made in this dialog are not written
    // to the global preferences.
    overlayPrefs.stop();
    super.cancelPressed();
  }

  ////////////////
  // UI management
  
  @Override
  protected Button createButton( final Composite parent,
                                 final int id,
                                 final String label,
                                 final boolean defaultButton )
  {
    // CONFIRM_BUTTON_INDEX is 0, the JFace OK id, so only the OK button is relabelled with the
    // clear text.
    if( id == CONFIRM_BUTTON_INDEX )
    {
      return super.createButton( parent, id, UIMsg.ClearHistoryDlg_clear, defaultButton );
    }
    return super.createButton( parent, id, label, defaultButton );
  }

  @Override
  protected Control createDialogArea( final Composite parent )
  {
    Composite dialogArea = (Composite) super.createDialogArea( parent );

    getShell().setText( UIMsg.ClearHistoryDlg_clearHistory );
  
    DialogUtil.insertLabelSeparator( dialogArea, UIMsg.ClearHistoryDlg_clearCompHistory );
    createSessionControls( dialogArea );
    
    DialogUtil.insertLabelSeparator( dialogArea, UIMsg.ClearHistoryDlg_clearUriHistory );
    createHistoryControls( dialogArea );
    
    // Loading and starting must come before initializeFromPrefs, which reads every box state
    // through overlayPrefs.getBoolean.
    overlayPrefs.load();
    overlayPrefs.start();
    
    // This runs before installListeners, so the Selection events it fires reach no onSelect; that
    // is why favorites enablement is computed separately just below.
    initializeFromPrefs();
    installListeners();
    // With both comparison keys stored false, favorites opens disabled.
    checkBoxes.get( PrefKey.C_CLEAR_FAVORITES.toString() ).setEnabled(
      checkBoxes.get( PrefKey.C_CLEAR_FILE_COMP_HISTORY.toString() ).getSelection()
      || checkBoxes.get( PrefKey.C_CLEAR_FOLDER_COMP_HISTORY.toString() ).getSelection() );
    applyDialogFont( dialogArea );
    attachWebHelp( dialogArea, UiUtil.HelpContext.DIALOG, "clear-comparison-history" );
    return dialogArea;
  }

  private void createHistoryControls( final Composite parent )
  {
    final Composite indentArea = DialogUtil.createIndentComposite( parent, 1, 769 );
    
    Button checkBox = new Button( indentArea, SWT.CHECK );
    checkBox.setText( FileType.FILE.toString() );
    checkBox.setData( PrefKey.C_CLEAR_FILE_URI_HISTORY.toString() );
    checkBox.setLayoutData( new GridData( SWT.FILL, SWT.NONE, false, false ) );
    checkBoxes.put( PrefKey.C_CLEAR_FILE_URI_HISTORY.toString(), checkBox );

    checkBox = new Button( indentArea, SWT.CHECK );
    checkBox.setText( FileType.FOLDER.toString() );
    checkBox.setData( PrefKey.C_CLEAR_FOLDER_URI_HISTORY.toString() );
    checkBox.setLayoutData( new GridData( SWT.FILL, SWT.NONE, false, false ) );
    checkBoxes.put( PrefKey.C_CLEAR_FOLDER_URI_HISTORY.toString(), checkBox );
  }

  private void createSessionControls( final Composite parent )
  {
    final Composite indentArea = DialogUtil.createIndentComposite( parent, 1, 769 );
    
    Button checkBox = new Button( indentArea, SWT.CHECK );
    checkBox.setText( FileType.FILE.toString() );
    checkBox.setData( PrefKey.C_CLEAR_FILE_COMP_HISTORY.toString() );
    checkBox.setLayoutData( new GridData( SWT.FILL, SWT.NONE, false, false ) );
    checkBoxes.put( PrefKey.C_CLEAR_FILE_COMP_HISTORY.toString(), checkBox );

    checkBox = new Button( indentArea, SWT.CHECK );
    checkBox.setText( FileType.FOLDER.toString() );
    checkBox.setData( PrefKey.C_CLEAR_FOLDER_COMP_HISTORY.toString() );
    checkBox.setLayoutData( new GridData( SWT.FILL, SWT.NONE, false, false ) );
    checkBoxes.put( PrefKey.C_CLEAR_FOLDER_COMP_HISTORY.toString(), checkBox );
    
    checkBox = new Button( indentArea, SWT.CHECK );
    checkBox.setText( UIMsg.ClearHistoryDlg_favorites );
    checkBox.setData( PrefKey.C_CLEAR_FAVORITES.toString() );
    checkBox.setLayoutData( new GridData( SWT.FILL, SWT.NONE, false, false ) );
    checkBoxes.put( PrefKey.C_CLEAR_FAVORITES.toString(), checkBox );
  }
  
  private void initializeFromPrefs()
  {
    for( Button checkBox : checkBoxes.values() )
    {
      // Masks the style so that only check-style buttons take a stored value and, in
      // installListeners, the listener.
      if( SWT.CHECK == ( checkBox.getStyle() & SWT.CHECK ) )
      {
        String key = (String) checkBox.getData();
        // A box with an empty or missing key is left at its default state.
        if( ! StringUtil.isEmpty( key ) )
        {
          checkBox.setSelection( overlayPrefs.getBoolean( key ) );
          checkBox.notifyListeners( SWT.Selection, null );
        }
      }
    }
  }

  private void installListeners()
  {
    for( Button chb : this.checkBoxes.values() )
    {
      if( SWT.CHECK == ( chb.getStyle() & SWT.CHECK ) )
      {
        chb.addListener( SWT.Selection, onSelect );
      }
    }
  }

  private static final int CONFIRM_BUTTON_INDEX = 0;
  
  /**
   * True only for 0, which here is the index of the first label in okPressed's prompt, the clear
   * choice; index 1 (cancel) and any other value give false.
   */
  static boolean isConfirmed( int retVal )
  {
    if( retVal == CONFIRM_BUTTON_INDEX ) {
      return true;
    }
    return false;
  }

  ///////////////
  // event handling
  
  @Override
  protected void okPressed()
  {
    // Order matters: the clear label must sit at index 0 to match CONFIRM_BUTTON_INDEX.
    String[] btnLabels = new String[ 2 ];
    btnLabels[ 0 ] = UIMsg.ClearHistoryDlg_clearHistory;
    btnLabels[ 1 ] = IDialogConstants.CANCEL_LABEL;
    
    int retVal = UiUtil.showConfirmActionPrompt( getShell(),
                                                 UIMsg.ClearHistoryAction_prompt,
                                                 btnLabels );
    // When not confirmed, nothing is propagated and the dialog stays open with the overlay still
    // running.
    if ( isConfirmed( retVal ) ) 
    {
      // save prefs only if clearing was confirmed
      overlayPrefs.propagate();
      // Stopped after propagate and before super.okPressed closes the dialog.
      overlayPrefs.stop();
      super.okPressed();
    }
  }

  @Override
  public int open()
  {
    // SWT.SHEET is added to whatever style is already set, just before the shell is created.
    setShellStyle( getShellStyle() | SWT.SHEET );
    return super.open();
  }
  
}
