/*
 * Static helpers that build SWT/JFace dialog and preference page widgets: composites and grid
 * layouts with fixed margins, section titles, separators and spacers. Check, radio and spinner
 * controls store a preference key string with setData. initializeFromPrefsAndNotify later finds
 * those controls, loads their values from an IPreferenceStore and fires Selection on them. Pixel
 * sizes come from dialog units converted with dialog font metrics that are measured once and
 * cached in a static field. The indent constants are computed during class initialization, so
 * first use of the class already creates a GC on UiUtil.display().
 */
package com.norvabex.jface.util;

import com.garmedor.BoldFontCache;
import com.garmedor.PrefKey;
import com.garmedor.ui.ControlUtil;
import com.garmedor.ui.UiUtil;
import com.norvabex.StringUtil;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

public final class DialogUtil {

    /**
     * Passed as the third constructor argument of com.norvabex.ui.swtex.Button in
     * createSectionTitle; it is public and not final, so callers can change it before titles are
     * built.
     */
    public static int BEZEL_STYLE_EX = 13;

    /**
     * Has no initializer, so the value cached while the indent constants below are computed is not
     * reset afterwards.
     */
    private static FontMetrics fontMetrics;

    /**
     * Equals 7 + 4 horizontal dialog units at the dialog font measured when the class is
     * initialized.
     */
    public static final int HORIZONTAL_INDENT = convertDLUsToPixels( 7, true )
                                                   + convertDLUsToPixels( 4, true );

    public static final int VERTICAL_INDENT = convertDLUsToPixels( 7, false );



    /**
     * Without radioLabel this creates one check box. With radioLabel it creates two radio buttons:
     * first a companion labelled radioLabel, then the returned button labelled label. Both carry
     * key and share one GridData. onSelect is attached only to the returned button.
     */
    public static Button addButton( final Composite parent,
                                    final String label,
                                    final String key,
                                    final String radioLabel,
                                    final int hSpan,
                                    final SelectionListener onSelect ) {
        GridData gridData = new GridData( GridData.FILL_HORIZONTAL );
        gridData.horizontalSpan = hSpan;
        final boolean isRadio = radioLabel != null;

        // A one-element array lets the anonymous listener below reach a button that is assigned
        // only inside the if.
        final Button[] radioButton = new Button[ 1 ];
        if( isRadio ) {
            radioButton[ 0 ] = new Button( parent, SWT.RADIO );
            radioButton[ 0 ].setLayoutData( gridData );
            radioButton[ 0 ].setText( radioLabel );
            radioButton[ 0 ].setData( key );
        }
        Button button = new Button( parent, isRadio ? SWT.RADIO : SWT.CHECK );
        button.setData( key );
        button.setLayoutData( gridData );
        button.setText( label );
        button.addSelectionListener( onSelect );

        if( isRadio ) {
            // Sets the companion to the opposite of the returned button whenever a Selection event
            // fires, including the synthetic ones sent by initializeFromPrefsAndNotify. This keeps
            // the pair consistent even though both buttons carry the same key.
            button.addListener( SWT.Selection,
                                new Listener() {
                                    @Override
									public void handleEvent( final Event event ) {
                                        radioButton[ 0 ].setSelection( !( ( Button )event.widget )
                                                                               .getSelection() );
                                    }
                                } );
        }
        return button;
    }



    /**
     * The stored data is cast to String, so a check, radio or spinner child holding other data
     * would throw ClassCastException. Firing Selection after each setSelection runs the controls'
     * listeners as if the user had changed the value, so dependent state is updated too.
     */
    public static void initializeFromPrefsAndNotify( final Control control,
                                                     final IPreferenceStore prefs ) {
        for( Control button : ControlUtil.getChildren( control, Button.class ) ) {
            final Button b = ( Button )button;
            final int style = b.getStyle();
            final String key = ( String )b.getData();

            if( ( SWT.CHECK == ( style & SWT.CHECK ) )
                  || ( SWT.RADIO == ( style & SWT.RADIO ) ) ) {
                if( key != null ) {
                    b.setSelection( prefs.getBoolean( key ) );
                    b.notifyListeners( SWT.Selection, null );
                }
                else {
                    // Radio buttons may lack a key; check boxes without a key fail this assertion
                    // when assertions are enabled.
                    assert SWT.RADIO == ( style & SWT.RADIO );
                }
            }
        }

        for( Control spinnerControl : ControlUtil.getChildren( control, Spinner.class ) ) {
            final String key = ( String )spinnerControl.getData();
            // Spinners created by createSpinner with a null key have no data and are skipped here.
            if( !StringUtil.isEmpty( key ) ) {
                ( ( Spinner )spinnerControl ).setSelection( prefs.getInt( key ) );
                spinnerControl.notifyListeners( SWT.Selection, null );
            }
        }
    }



    public static void centerInParent( final Shell parent, final Shell dialog ) {
        final Rectangle parentBounds = parent.getBounds();
        final Rectangle dialogBounds = dialog.getBounds();
        // The offsets centre the dialog on the parent: parent x 100 and width 800 with dialog
        // width 400 gives px = 200 + 100 = 300. A dialog larger than its parent gets an offset to
        // the left of or above the parent.
        final int px = ( parentBounds.width - dialogBounds.width ) / 2 + parentBounds.x;
        final int py = ( parentBounds.height - dialogBounds.height ) / 2 + parentBounds.y;
        dialog.setLocation( new Point( px, py ) );
    }



    /**
     * Metrics are measured only on the first call, so a later change of the dialog font does not
     * affect results.
     */
    public static int convertDLUsToPixels( final int dlus, final boolean horizontal ) {
        if( fontMetrics == null ) {
            // Determine font metrics
            GC gc = new GC( UiUtil.display() );
            gc.setFont( JFaceResources.getDialogFont() );
            fontMetrics = gc.getFontMetrics();
            gc.dispose();
        }
        return horizontal ? Dialog.convertHorizontalDLUsToPixels( fontMetrics, dlus )
                         : Dialog.convertVerticalDLUsToPixels( fontMetrics, dlus );
    }



    /**
     * Margins and vertical spacing are zeroed. When indent is set, both the left margin and the
     * column gap become HORIZONTAL_INDENT. style is a GridData style constant for the new
     * composite's layout data.
     */
    public static Composite createComposite( final Composite parent,
                                             final int columnCount,
                                             final int style,
                                             final boolean indent ) {
        GridLayout layout = new GridLayout();
        layout.numColumns = columnCount;
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.verticalSpacing = 0;

        if( indent ) {
            layout.marginLeft = HORIZONTAL_INDENT;
            layout.horizontalSpacing = HORIZONTAL_INDENT;
        }
        final Composite cmp = new Composite( parent, SWT.NONE );
        cmp.setLayout( layout );
        cmp.setLayoutData( new GridData( style ) );
        return cmp;
    }



    public static GridData createFillGridData() {
        return new GridData( SWT.FILL, SWT.TOP, true, true );
    }



    public static GridLayout createGridLayout( final int numColumns,
                                               final int marginTop,
                                               final int marginBottom,
                                               final int vSpacing ) {
        GridLayout layout = new GridLayout();
        layout.numColumns = numColumns;
        layout.marginTop = marginTop;
        layout.marginBottom = marginBottom;
        layout.marginHeight = 0;
        // Must run before marginWidth is zeroed. It moves the GridLayout default width margin (5
        // in SWT) to the right side only, so the left edge sits flush.
        layout.marginRight = layout.marginWidth;
        layout.marginWidth = 0;
        layout.horizontalSpacing = 3;
        layout.verticalSpacing = vSpacing;
        return layout;
    }



    public static Composite createIndentComposite( final Composite parent,
                                                   final int columnCount,
                                                   final int style ) {
        // -1 keeps the GridLayout defaults for top margin and vertical spacing.
        return createIndentComposite( parent, columnCount, style, -1, -1 );
    }



    /**
     * Unlike createComposite, vertical spacing is zeroed only when vSpacing is given; -1 for
     * either argument leaves the GridLayout default.
     */
    public static Composite createIndentComposite( final Composite parent,
                                                   final int columnCount,
                                                   final int style,
                                                   final int marginTop,
                                                   final int vSpacing ) {
        final GridLayout layout = new GridLayout();
        layout.numColumns = columnCount;
        layout.marginWidth = 0;
        layout.marginHeight = 0;

        layout.marginLeft = HORIZONTAL_INDENT;
        layout.horizontalSpacing = HORIZONTAL_INDENT;
        if( marginTop != -1 ) {
            layout.marginTop = marginTop;
        }
        if( vSpacing != -1 ) {
            layout.verticalSpacing = vSpacing;
        }

        final Composite composite = new Composite( parent, SWT.NONE );
        composite.setLayout( layout );
        composite.setLayoutData( new GridData( style ) );
        return composite;
    }



    public static Composite createPageComposite( final Composite parent ) {
        GridLayout layout = createGridLayout( 1, 5, 5, 5 );
        // Doubles the right margin that createGridLayout carried over, for example 5 becomes 10.
        layout.marginRight += layout.marginRight;
        Composite cmp = new Composite( parent, SWT.NONE );
        cmp.setLayout( layout );
        cmp.setLayoutData( new GridData() );
        return cmp;
    }



    public static Composite createSectionComposite( final Composite parent ) {
        Composite cmpSection = new Composite( parent, SWT.NONE );
        cmpSection.setLayout( createGridLayout( 1, 0, 0, 0 ) );
        cmpSection.setLayoutData( new GridData( SWT.FILL, SWT.TOP, true, true ) );
        return cmpSection;
    }



    public static void createSectionTitle( final Composite parent,
                                           final String title,
                                           final boolean more ) {
        createSectionTitle( parent, title, more, SWT.BEGINNING );
    }



    /**
     * The title label uses a bold version of the parent's font. With more set, the layout has two
     * columns, and a flat "..." push button sits right-aligned after the label.
     */
    public static void createSectionTitle( final Composite parent,
                                           final String title,
                                           final boolean more,
                                           final int hAlign ) {
        Composite cmp = new Composite( parent, SWT.NONE );
        cmp.setLayout( createGridLayout( more ? 2 : 1, 0, 5, 5 ) );
        cmp.setLayoutData( new GridData( hAlign, SWT.FILL, true, true ) );

        Label label = new Label( cmp, SWT.NONE );
        label.setFont( BoldFontCache.get( parent.getFont() ) );
        label.setText( title );

        if( more ) {
            Button btn = new com.norvabex.ui.swtex.Button( cmp,
                                                           SWT.PUSH | SWT.FLAT,
                                                           BEZEL_STYLE_EX );
            btn.setText( "..." ); //$NON-NLS-1$
            btn.setLayoutData( new GridData( SWT.RIGHT, SWT.FILL, false, true ) );
        }
    }



    /**
     * The key's string form is stored as data so that initializeFromPrefsAndNotify can load the
     * spinner's value.
     */
    public static Spinner createSpinner( final Composite parent,
                                         final PrefKey key,
                                         final int maxValue,
                                         final SelectionListener onSelect ) {
        Spinner spinner = new Spinner( parent, SWT.BORDER );
        if( key != null ) {
            spinner.setData( key.toString() );
        }
        spinner.setMaximum( maxValue );
        spinner.addSelectionListener( onSelect );
        return spinner;
    }



    public static void enableControls( final Control[] controls, final boolean enable ) {
        for( Control control : controls ) {
            control.setEnabled( enable );
        }
    }



    public static void insertLabel( final Composite parent, final String text ) {
        Label spacer = new Label( parent, SWT.NONE );
        GridData gridData = new GridData( SWT.FILL, SWT.TOP, true, false );
        spacer.setText( text );
        spacer.setLayoutData( gridData );
    }



    public static Composite insertLabelSeparator( final Composite parent, final String text ) {
        return insertLabelSeparator( parent, text, 1 );
    }



    public static Composite insertLabelSeparator( final Composite parent,
                                                  final String text,
                                                  final int hSpan ) {

        Composite composite = new Composite( parent, SWT.NONE );
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.verticalSpacing = 0;
        composite.setLayout( layout );
        GridData gridData = new GridData( SWT.FILL, SWT.CENTER, true, false );
        gridData.horizontalSpan = hSpan;
        composite.setLayoutData( gridData );

        Label label = new Label( composite, SWT.NONE );
        label.setLayoutData( new GridData( SWT.LEFT, SWT.TOP, false, false ) );
        label.setText( text );

        Label separator = new Label( composite, SWT.SEPARATOR | SWT.HORIZONTAL );
        separator.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );

        return composite;
    }



    public static Label insertSeparator( final Composite parent ) {
        return insertSeparator( parent, 1 );
    }



    public static Label insertSeparator( final Composite parent, final int hSpan ) {
        Label separator = new Label( parent, SWT.SEPARATOR | SWT.HORIZONTAL );
        final GridData gridData = new GridData( SWT.FILL, SWT.TOP, true, false );
        // The height hint reserves a band VERTICAL_INDENT high around the separator line instead
        // of its natural thin height.
        gridData.heightHint = DialogUtil.VERTICAL_INDENT;
        gridData.horizontalSpan = hSpan;
        separator.setLayoutData( gridData );
        return separator;
    }



    public static Label insertSpace( final Composite parent ) {
        return insertSpace( parent, false );
    }



    public static Label insertSpace( final Composite parent, final boolean big ) {
        return insertSpace( parent, big, 1 );
    }



    /**
     * An empty label used as a spacer. Unless big, zero width and height hints make it fill a grid
     * cell without adding size beyond the layout spacing.
     */
    public static Label insertSpace( final Composite parent, final boolean big, final int hSpan ) {
        Label spacer = new Label( parent, SWT.NONE );
        GridData gridData = new GridData( SWT.FILL, SWT.TOP, true, false );
        gridData.horizontalSpan = hSpan;
        if( !big ) {
            gridData.heightHint = 0;
            gridData.widthHint = 0;
        }
        spacer.setLayoutData( gridData );
        return spacer;
    }



    /**
     * Rebuilds the composite's tab list without control, matching by identity; if control is
     * absent, the same controls are set again unchanged.
     */
    public static void removeControlFromTabOrder( final Control control, final Composite composite ) {
        final Control[] tabList = composite.getTabList();
        final ArrayList<Control> newTabList = new ArrayList<Control>();
        for( int controlIx = 0; controlIx < tabList.length; controlIx++ ) {
            if( tabList[ controlIx ] != control ) {
                newTabList.add( tabList[ controlIx ] );
            }
        }

        composite.setTabList( newTabList.toArray( new Control[ newTabList.size() ] ) );
    }



    /**
     * Prevents instantiation; every member is static.
     */
    private DialogUtil() {}

}
