/*
 * Keeps one shared, in-memory history of comparison documents in a list that is re-sorted after
 * each addition, and every read or write of that list synchronizes on it. New docs come from the
 * last factory a builder carries or are restored from saved JSON. Adding a doc drops older similar
 * entries, re-sorts, trims that file type to the preferred maximum and notifies registered
 * listeners. The maximum follows a global preference through a listener set up in the constructor,
 * and it also caps how many recent URIs are offered. Removal releases the session filters of docs
 * with no open view and fires REMOVED events. The boss also routes document exceptions to the
 * compare editor showing them and saves dirty editors.
 */
package com.garmedor.sessions;

import com.garmedor.App;
import com.garmedor.DeltaDoc;
import com.garmedor.DocFactory;
import com.garmedor.DocType;
import com.garmedor.PrefKey;
import com.garmedor.PrefUtil;
import com.garmedor.Relation;
import com.garmedor.RestoreAudit;
import com.garmedor.UriInfo;
import com.garmedor.UriInfoUtil;
import com.garmedor.interfaces.IApp;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDoc;
import com.garmedor.interfaces.IDocBoss;
import com.garmedor.interfaces.IDocFactory;
import com.garmedor.interfaces.IScriptDoc;
import com.garmedor.internal.ui.DocWorkbenchAdapter;
import com.garmedor.internal.ui.WorkbenchPartAdapter;
import com.garmedor.script.Role;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.UiUtil;
import com.garmedor.ui.dialogs.TooManyResourcesDialog;
import com.norvabex.StringUtil;
import com.norvabex.interfaces.IJsonState;
import com.norvabex.interfaces.IMvcModel;
import com.norvabex.io.ContentType;
import com.norvabex.io.FileType;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.AdaptableList;

/**
 * As an enum with a single constant, the constructor runs once, when the class is first used, and
 * every caller shares INSTANCE.
 */
public enum DocBoss implements IDocBoss, IJsonState {
  INSTANCE;
  
  private static final IApp app = App.instance();

  private static final Logger LOG = LoggerFactory.getLogger( DocBoss.class );

  private static final int MAX_URI_HISTORY_SIZE = 10;
  
  /**
   * The history itself; every method that touches it locks on this list, and removeSimilar and
   * ensureMaxSize index into it while holding that lock.
   */
  private final List<IDeltaDoc> docs = new ArrayList<IDeltaDoc>();
  
  /**
   * With IDENTITY, a listener is matched by reference, and adding the same object a second time
   * has no effect.
   */
  private ListenerList<IDeltaDocStateListener> listeners = new ListenerList<IDeltaDocStateListener>( ListenerList.IDENTITY );

  /**
   * Per-file-type cap on the history; it stays 0 until the constructor copies the preference value
   * in.
   */
  private int maxHistorySize;
  /**
   * Kept at min(10, maxHistorySize): a history cap of 25 gives 10 URIs, a cap of 4 gives 4.
   */
  private int maxUriHistorySize = MAX_URI_HISTORY_SIZE;

  
  /**
   * The preference listener is registered before the initial value is read, so later changes to
   * the history size reach setMaxHistorySize and trim the list.
   */
  DocBoss() {
    IPreferenceStore prefs = PrefUtil.getGlobalPrefs();
    prefs.addPropertyChangeListener( new IPropertyChangeListener() {
      @Override
      public void propertyChange( PropertyChangeEvent event ) {
        String name = event.getProperty();
        if( PrefKey.C_MAX_HISTORY_SIZE.toString().equals( name ) ){
          // The event source is the preference store that changed, so the new size is read from it
          // by the property name.
          DocBoss.this.setMaxHistorySize( ((IPreferenceStore) event.getSource()).getInt( name ) );
        }
      }
    });
    // If the preference reads 0, the field already holds 0, so setMaxHistorySize does nothing and
    // the URI cap stays at 10.
    setMaxHistorySize( prefs.getInt( PrefKey.C_MAX_HISTORY_SIZE.toString() ) );
    
    TooManyResourcesDialog.getInstance().register();
  }
  
  
  /**
   * Adds a doc under the list lock, then merges it with similar entries, re-sorts and trims its
   * file type; ArrayList.add always returns true, so these steps run on every call.
   */
  private boolean add( final IDeltaDoc dDoc ){
    boolean added = false;
    
    synchronized( docs ){
      added = docs.add( dDoc );
      
      if( added ){
        // This runs before the sort, so the new doc is sorted with the name, favorite flag and
        // creation time it takes over from a replaced entry.
        removeSimilar( dDoc );
        Collections.sort( docs );
        
        // Ensure max history size is not exceeded
        ensureMaxSize( dDoc.fileType() );

        // Listeners are called while the docs lock is still held.
        fireHistoryChanged( IDocBoss.ChangeEvent.Type.ADDED, dDoc );

        if( LOG.isInfoEnabled() )
          LOG.info( toStr( new StringBuilder( "Added: " ), dDoc )
            .append( "   added: " ).append( added )
            .append( "     size: " ).append( docs.size() )
            .toString() );
      }
    }
    
    return added;
  }
  
  @Override
  public void addListener( IDocBoss.IDeltaDocStateListener listener ) {
    listeners.add( listener );
  }
  
  /**
   * Docs are similar when both are two-way or both are three-way, have the same file type and
   * name, and have equal UriInfo and snapshot path for every role of that mode. Any difference
   * among these makes them distinct history entries.
   */
  private boolean areSimilar( IDeltaDoc doc1, IDeltaDoc doc2 ) {
    // Two-way vs. three-way
    if( (doc1.isThreeWay() && !doc2.isThreeWay()) || 
        (!doc1.isThreeWay() && doc2.isThreeWay()) ) return false;
    
    // Type & name
    if( doc1.fileType() != doc2.fileType() || 
        !doc1.getName().equals( doc2.getName() ) ) return false;
    
    // URIs
    boolean similar = true;
    // Both docs share a mode at this point, so doc1's roles cover doc2 as well; a single differing
    // role ends the loop.
    for( Role role: Relation.roles( doc1.isThreeWay() ) ){
      // Both the UriInfo and its snapshot path must match; equal UriInfos whose snapshot paths
      // differ still count as distinct.
      if( !doc1.uriInfo( role ).equals( doc2.uriInfo( role ) ) ||
          !doc1.uriInfo( role ).snapshotPath().equals( doc2.uriInfo( role ).snapshotPath() ) ){
        similar = false;
        break;
      }
    }
    
    return similar;
  }
  
  @Override
  public int count( FileType type ) {
    int count = 0;
    
    synchronized( docs ){
      for( IDeltaDoc doc: docs ){
        if( !doc.isEmpty() && doc.fileType() == type ){
          count++;
        }
      }
    }
    
    return count;
  }
  
  @Override
  public IDeltaDoc create( DeltaDoc.Builder builder, boolean saveState ) {
    if( builder == null ) throw new NullPointerException( "builder" );
    
    IDocFactory[] factories = builder.docFactories();
    int factoryCount = factories.length;
    if( factoryCount <= 0 ) throw new IllegalStateException( "No factories to create doc" );
    
    // The last factory wins: with factories {a, b, c}, c builds the doc.
    IDocFactory factory = factories[ factoryCount - 1 ];
    IDeltaDoc dDoc = factory.createDiffDoc( builder );
    
    add( dDoc );
    
    if( saveState ) app.stateBoss().saveState();
    
    return dDoc;
  }
  
  @Override
  public IDeltaDoc create( ContentType cType ) {
    if( cType == null ) throw new NullPointerException( "cType" );
    
    IDocFactory[] factories = DocFactory.getFactories( cType );

    DeltaDoc.Builder builder = new DeltaDoc.Builder()
      .contentType( cType )
      .docFactories( factories );
      
    return create( builder, false ); 
  }
  
  @Override
  public IDeltaDoc create( ContentType cType, Map<Role, String> extensions ) {
    if( cType == null ) throw new NullPointerException( "cType" );
    if( extensions == null ) throw new NullPointerException( "extensions" );
    
    IDocFactory[] factories = DocFactory.getFactories( cType );

    DeltaDoc.Builder builder = new DeltaDoc.Builder()
      .contentType( cType )
      .fileExtensions( extensions )
      .docFactories( factories );
      
    return create( builder, false ); 
  }
  
  /**
   * Restored docs that come out empty are returned but never added to the history. One that is
   * added is a document of its own and gets a fresh id: the stored id belongs to the comparison it
   * was taken from, whose tab may still be open after similar docs left the history, and a view is
   * found by its doc's id.
   */
  @Override
  public synchronized IDeltaDoc create( JsonReader jr, String path ) throws IOException {
    if( jr == null ) throw new NullPointerException( "jr" );
    
    // DeltaDoc reads its own fields from the reader; the path is passed through unchanged.
    IDeltaDoc doc = new DeltaDoc( jr, path );
    if( !doc.isEmpty() ) {
      synchronized( docs ) {
        // A random id cannot equal any stored id, so removeSimilar replaces an older entry only
        // when areSimilar holds.
        doc.setId( java.util.UUID.randomUUID() );
        add( doc );
      }
    }
    return doc;
  }
  
  @Override
  public IDeltaDoc createLinkedDoc( IDeltaDoc dDoc, Map<Role, UriInfo> uriInfos ){
    UriInfoUtil.makeUriInfosSafe( uriInfos, FileType.FILE );
    
    IDocFactory[] factories = new IDocFactory[]{
      DocFactory.getFactory( DocType.TEXT.factoryId() )
    };
    
    return new DeltaDoc.Builder()
      .uriInfos( uriInfos )
      .prefs( dDoc.preferences() )
      .filtersId( dDoc.getFiltersId() )
      .beInHistory( false )
      .docFactories( factories )
      .build();
  }

  /**
   * Trims both file types; called when the history cap changes.
   */
  private void ensureMaxSize() {
    ensureMaxSize( FileType.FILE );
    ensureMaxSize( FileType.FOLDER );
  }
  
  /**
   * Walks from the end of the sorted list, removing non-favorite docs of the type while count is
   * at least the cap, so it stops one below it: with a cap of 3 and 5 counted docs, three are
   * removed and 2 remain. Favorites are skipped, so the count can stay above the cap, and a cap of
   * 0 removes every non-favorite doc of the type.
   */
  private void ensureMaxSize( FileType type ) {
    assert maxHistorySize >= 0;
    
    int count = count( type );
    
    synchronized( docs ) {
      for( int docIx = docs.size() - 1; docIx >= 0 && count >= maxHistorySize; docIx-- ) {
        IDeltaDoc doc = docs.get( docIx );
        if( doc.docType().fileType() != type || doc.isFavorite() ) continue;
        
        // Each removal goes through remove(IDeltaDoc), which releases filters and fires its own
        // REMOVED event; the lock it takes on docs is re-entered, not blocked.
        remove( doc );
        count--;
      }
    }
  }

  public void fireHistoryChanged( IDocBoss.ChangeEvent.Type type, IDeltaDoc dDoc ) {
    // The listener array is taken once, so listeners added or removed during notification only
    // affect later events.
    Object[] listeners = this.listeners.getListeners();
    IDocBoss.ChangeEvent event = new IDocBoss.ChangeEvent( this, type );
    for( Object listener: listeners ) ((IDocBoss.IDeltaDocStateListener) listener).deltaDocChanged( event );
  }
  
  @Override
  public void fromJson( JsonReader jr ) throws IOException {
    if( jr.peek() == JsonToken.BEGIN_ARRAY ) jr.beginArray();

    // Each saved entry is buffered and restored on its own; an unreadable or
    // corrupted entry is logged and skipped instead of aborting the restore.
    int entryIndex = 0;
    while( jr.hasNext() ) {
      String rawEntryJson;
      try {
        // Each entry is parsed as one whole JSON value and re-serialized to text, so a fresh
        // reader can restore it without affecting the position of the outer reader.
        rawEntryJson = com.google.gson.JsonParser.parseReader( jr ).toString();
      } catch( Exception ex ) {
        if( LOG.isWarnEnabled() ) LOG.warn(
          "Session entry #" + entryIndex + " is unreadable \u2014 skipping: " + ex.getMessage() );
        entryIndex++;
        continue;
      }
      try {
        JsonReader entryReader = new JsonReader( new StringReader( rawEntryJson ) );
        // Lenient mode lets the per-entry reader accept JSON syntax that strict mode would reject.
        entryReader.setLenient( true );
        // The phase label includes the entry index, and try-with-resources closes the phase even
        // when create throws.
        try( com.garmedor.RestoreAudit.PhaseScope phase =
               com.garmedor.RestoreAudit.beginPhase( "docBoss.create entry#" + entryIndex ) ) {
          create( entryReader, "" );
        }
      } catch( Exception ex ) {
        if( LOG.isWarnEnabled() ) LOG.warn(
          "Skipping corrupted session entry #" + entryIndex + " (" +
          ex.getClass().getSimpleName() + "): " + ex.getMessage() );
      }
      entryIndex++;
    }

    if( jr.peek() == JsonToken.END_ARRAY ) jr.endArray();
  }
  
  @Override
  public IDeltaDoc get( FileType type, int docIx ) {
    if( docIx < 0 ) throw new IndexOutOfBoundsException( "docIx" );
    
    NavigableSet<IDeltaDoc> docs = getAll( type, false );
    if( docs.isEmpty() || docIx >= docs.size() ) throw new IndexOutOfBoundsException( "docIx" );
    
    IDeltaDoc[] docArr = docs.toArray( new IDeltaDoc[ docs.size() ] );
    return docArr[ docIx ];
  }
  
  @Override
  public IDeltaDoc get( Object id ) {
    synchronized( docs ){
      if( id instanceof String ){
        for( IDeltaDoc dDoc: docs ){
          if( dDoc.displayCreationTime().equals( id ) ){
            return dDoc;
          }
        }
        
        for( IDeltaDoc dDoc: docs ){
          if( dDoc.getName().equals( id ) ){
            return dDoc;
          }
        }
      }else if( id instanceof Number ){
        long timeCreated = ((Number) id).longValue();
        
        for( IDeltaDoc dDoc: docs ){
          if( dDoc.getTimeCreated() == timeCreated ) return dDoc;
          
        }
      }
    }
    
    return null;
  }
  
  @Override
  public IDeltaDoc get( java.util.UUID id ){
    synchronized( docs ){
      for( IDeltaDoc doc: docs ){
        if( doc.getId().equals( id ) ){
          if( LOG.isDebugEnabled() ) LOG.debug( toStr( new StringBuilder()
            .append( "Get   : " ), doc )
            .toString() );
          
          return doc;
        }
      }
    
      if( LOG.isInfoEnabled() ) LOG.info( toStr( new StringBuilder()
        .append( "Cannot find doc with UID=" )
        .append( id ).append( " in docs:" ), docs )
        .toString() );
    }
    
    return null;
  }
  
  @Override
  public List<IDeltaDoc> getAll(){
    ArrayList<IDeltaDoc> list;
    
    synchronized( docs ){
      list = new ArrayList<IDeltaDoc>( docs );
    }
    
    return list;
  }
  
  @Override
  public int getTotalCount() {
    int size = 0;
    synchronized( docs ){
      size = docs.size();
    }
    return size;
  }
  
  @Override
  public NavigableSet<IDeltaDoc> getAll( FileType fType, boolean onlyOpened ) {
    NavigableSet<IDeltaDoc> docSet = new TreeSet<IDeltaDoc>();
    
    synchronized( docs ){
      for( IDeltaDoc doc: docs ){
        if( doc.fileType() == fType && (!onlyOpened || doc.getHasOpenView()) && !doc.isEmpty() ){
          docSet.add( doc );
        }
      }
    }
    
    return docSet;
  }
  
  @Override
  public void handleDocException( IDoc doc, Exception ex ) {
    Map<IDoc, Exception> doc2ex = new HashMap<IDoc, Exception>();
    doc2ex.put( doc, ex );
    
    handleDocExceptions( doc2ex );
  }
  
  /**
   * Matched entries are removed from the caller's map as they are found. Only the first triad of
   * this editor that has matches gets the alert; entries for later triads stay in the map.
   */
  private boolean handleDocExceptions( IWorkbenchPart part, Map<IDoc, Exception> doc2exAll ) {
    WorkbenchPartAdapter partAdapter = part.getAdapter( WorkbenchPartAdapter.class );
    if( partAdapter != null ){
      DeltaDoc dDoc = (DeltaDoc) partAdapter.getEditorInput();
      if( dDoc != null ){
        int triadCount = dDoc.triadCount();
        for( int triadIx = 0; triadIx < triadCount; triadIx++ ){
          Collection<IDoc> docs = dDoc.triad( triadIx ).values();
          Map<IDoc, Exception> doc2ex = new HashMap<IDoc, Exception>( docs.size() );
          
          for( IDoc doc: docs ){
            Exception ex = doc2exAll.remove( doc );
            if( ex != null ) doc2ex.put( doc, ex );
          }
          
          if( !doc2ex.isEmpty() ){
            // The editor input is a DeltaDoc, and the view for this triad is fetched from the
            // part's view holder and cast to DeltaView to reach its alerts.
            DeltaView dView = (DeltaView) partAdapter.viewHolder().view( triadIx, true );
            dView.controller().alerts().showDocException( true, doc2ex );
            return true;
          }
        }
      }
    }
    
    return false;
  }
  
  @Override
  public void handleDocExceptions( Map<IDoc, Exception> doc2ex ) {
    List<IEditorPart> editors = UiUtil.getAllCompareEditors();
    for( IEditorPart editor: editors ){
      if( handleDocExceptions( editor, doc2ex ) && doc2ex.isEmpty() ) break;
    }
  }
  
  @Override
  public boolean hasThreeWay( Set<IDeltaDoc> sessions ) {
    boolean threeWay = false;
    
    for( IDeltaDoc dDoc: sessions ){
      UriInfo uriInfo2 = dDoc.uriInfo( Role.TWO );
      if( uriInfo2 == null || StringUtil.isEmpty( uriInfo2.uri() ) ) continue;
      
      threeWay = true;
      break;
    }
    
    return threeWay;
  }
  
  @Override
  public int maxUriCount() {
    return maxUriHistorySize;
  }
  
  @Override
  public List<UriInfo> recentUriInfos( FileType type, Role role ){
    List<UriInfo> uriInfos = new ArrayList<UriInfo>();
    
    int counter = 0;
    
    synchronized( docs ){
      for( IDeltaDoc session: docs ){
        if( session.fileType() == type && counter < maxUriHistorySize ){
          uriInfos.add( session.uriInfo( role ) );
          counter++;
        }
      }
    }
    
    return uriInfos;
  }
  
  @Override
  public List<String> recentUris( FileType type, Role role ){
    List<String> uris = new ArrayList<String>();
    
    int counter = 0;
    
    synchronized( docs ){
      for( IDeltaDoc doc: docs ){
        if( doc.fileType() == type && !doc.isEmpty() && counter < maxUriHistorySize ){
          uris.add( doc.uriInfo( role ).displayUri() );
          counter++;
        }
      }
    }
    
    return uris;
  }
  
  @Override
  public boolean remove( IDeltaDoc dDoc ) {
    if( dDoc == null ) throw new NullPointerException( "dDoc" );
    
    boolean removed = false;
    int newSize;
    
    synchronized( docs ){
      removed = docs.remove( dDoc );
      newSize = docs.size();
    }

    if( removed ){
      if( LOG.isInfoEnabled() )
        LOG.info( toStr( new StringBuilder( "Removed doc: " ), dDoc )
          .append( "   removed: " ).append( removed )
          .append( "     size: " ).append( newSize )
          .toString() );
      
      // Filters of a doc whose view is still open are kept for that view.
      if( dDoc.getFiltersId() != null && !dDoc.getHasOpenView() ) app.filterBoss().removeSessionFilters( dDoc.getFiltersId() );
      
      fireHistoryChanged( IDocBoss.ChangeEvent.Type.REMOVED, dDoc );
    }
    
    return removed;
  }
  
  @Override
  public void remove( Set<FileType> types, boolean favorites ) {
    List<IDeltaDoc> removedDocs = new LinkedList<IDeltaDoc>();
    
    synchronized( docs ){
      for( IDeltaDoc doc: docs ){
        if( ( (types.contains( FileType.FILE )   && doc.fileType() == FileType.FILE) || 
              (types.contains( FileType.FOLDER ) && doc.fileType() == FileType.FOLDER) ) && 
            ( favorites || !doc.isFavorite() ) ){
          
          removedDocs.add( doc );
          
          java.util.UUID filtersId = doc.getFiltersId();
          // The assert runs only when assertions are enabled; the null check below still guards
          // the call without them.
          assert filtersId != null;
          
          if( !doc.getHasOpenView() && filtersId != null ) 
            app.filterBoss().removeSessionFilters( doc.getFiltersId() );
        }
      }
      
      if( !removedDocs.isEmpty() ){
        docs.removeAll( removedDocs );
        
        if( LOG.isInfoEnabled() )
          LOG.info( toStr( new StringBuilder( "Removed docs by types:" ).append( "\n" ), removedDocs ).toString() );
      }
      
      app.stateBoss().saveState();
    }

    if( !removedDocs.isEmpty() ){
      fireHistoryChanged( IDocBoss.ChangeEvent.Type.REMOVED, null );
    }
  }
  
  @Override
  public boolean remove( java.util.UUID ddid ){
    if( ddid == null ) throw new NullPointerException( "ddid" );
    
    IDeltaDoc dDoc = get( ddid );
    return dDoc != null && remove( dDoc );
  }
  
  @Override
  public void removeAll( Set<IDeltaDoc> docs ) {
    boolean saveState = false;
    
    synchronized( this.docs ){
      saveState = this.docs.removeAll( docs );
      
      if( LOG.isInfoEnabled() )
        LOG.info( toStr( new StringBuilder( "Removed docs:" ), docs ).toString() );
    }
    
    if( saveState ){
      app.stateBoss().saveState();
      
      fireHistoryChanged( IDocBoss.ChangeEvent.Type.REMOVED, null );
    }
  }
  
  @Override
  public void removeListener( IDocBoss.IDeltaDocStateListener listener ) {
    listeners.remove( listener );
  }
  
  /**
   * Walks the list backwards so that docs.remove(sessionIx) does not shift entries still to be
   * visited. An old doc under the new doc's id (the same comparison compared again, its sides
   * swapped) is matched too, so the history keeps one entry per id. The new doc takes over each
   * matching old doc's name, favorite flag and creation time, so replacing a session keeps its
   * place and label. Empty docs are never matched or removed here.
   */
  private void removeSimilar( IDeltaDoc newDoc ) {
    synchronized( docs ){
      IDeltaDoc oldDoc;
      for( int sessionIx = docs.size() - 1; sessionIx >= 0; sessionIx-- ){
        oldDoc = docs.get( sessionIx );
        
        // The identity check keeps the new doc, already added, from matching itself.
        if( oldDoc != newDoc && !newDoc.isEmpty() && !oldDoc.isEmpty() &&
            (oldDoc.getId().equals( newDoc.getId() ) || areSimilar( oldDoc, newDoc )) ){
          String name = oldDoc.getName();
          boolean favorite = oldDoc.isFavorite();
          long timeCreated = oldDoc.getTimeCreated();
          
          docs.remove( sessionIx );

          if( LOG.isInfoEnabled() )
            LOG.info( toStr( new StringBuilder( "Removed similar doc: " ), oldDoc ).toString() );
          
          // When several old docs match, the walk goes backwards, so the one at the lowest index
          // sets the name, favorite flag and creation time last.
          newDoc.setName( name );
          newDoc.setFavorite( favorite );
          newDoc.setTimeCreated( timeCreated );
        }
      }
    }
  }
  
  @Override
  public boolean saveEditor( IEditorPart saveablePart ) {
    if( saveablePart == null ) throw new NullPointerException( "saveablePart" );
    
    return saveEditors( new IEditorPart[]{ saveablePart } );
  }
  
  @Override
  public boolean saveEditors( IEditorPart[] editors ) {
    if( editors == null ) throw new NullPointerException( "editors" );
    if( editors.length <= 0 ) return true;
    
    AdaptableList docInfos = new AdaptableList();
    for( IEditorPart editor: editors ){
      assert editor.isDirty();
      
      IEditorInput input = editor.getEditorInput();
      if( input instanceof IDeltaDoc ){
        Collection<IDoc> docs = ((IDeltaDoc) input).dirtyDocs( 0 ).values();
        for( IDoc doc: docs ){
          docInfos.add( new DocWorkbenchAdapter( (IMvcModel) doc ) );
        }
      }else if( input instanceof IScriptDoc ){
        docInfos.add( new DocWorkbenchAdapter( (IMvcModel) input ) );
      }else{
        return true;
      }
      
    }
    
    return DeltaDoc.saveDirtyDocs( docInfos );
  }
  
  @Override
  public boolean saveEditors( IWorkbenchWindow window ) {
    if( window == null ) window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
    
    List<IEditorPart> editors = new LinkedList<IEditorPart>();
    for( IWorkbenchPage page: window.getPages() ){
      editors.addAll( Arrays.asList( page.getDirtyEditors() ) );
    }
    
    return saveEditors( editors.toArray( new IEditorPart[ editors.size() ] ) );
  }
  
  private void setMaxHistorySize( int maxSize ) {
    // Does nothing when the value is unchanged; otherwise it updates both caps and trims both file
    // types, so a new cap of 6 also sets the URI cap to 6.
    if( this.maxHistorySize != maxSize ){
      this.maxHistorySize = maxSize;
      this.maxUriHistorySize = Math.min( MAX_URI_HISTORY_SIZE, this.maxHistorySize );
      
      ensureMaxSize();
    }
  }
  
  /**
   * Counts every entry, empty ones included, as getTotalCount does.
   */
  public int size() {
    int size;
    synchronized( docs ) {
      size = docs.size();
    }
    
    return size;
  }
  
  /**
   * A snapshot array taken under the lock.
   */
  public IDeltaDoc[] toArray() {
    IDeltaDoc[] docs;
    
    synchronized( this.docs ) {
      docs = this.docs.toArray( new IDeltaDoc[ this.docs.size() ] );
    }
    
    return docs;
  }
  
  @Override
  public void toJson( JsonWriter jw ) throws IOException {
    synchronized( docs ){
      jw.beginArray();
      for( IDeltaDoc dDoc: docs ){
        if( !dDoc.isEmpty() ){
          jw.beginObject();
          ((IJsonState) dDoc).toJson( jw );
          jw.endObject();
        }
      }
      jw.endArray();
    }
  }
  
  @Override
  public int uriCount( FileType type ){
    int count = count( type );
    return count < maxUriHistorySize ? count : maxUriHistorySize;
  }
  
  @Override
  public String toString() {
    synchronized( docs ) {
      return toStr( new StringBuilder(), docs ).toString();
    }
  }
  
  /**
   * Writes the id, the quoted display name and the doc's own toString, or <NULL> for a null doc.
   */
  private static final StringBuilder toStr( StringBuilder b, IDeltaDoc doc ) {
    if( doc != null ) {
      b.append( doc.getId() ).append( ' ' );
      b.append( '\'' ).append( doc.displayName() ).append( "' " );
      b.append( doc );
    }else {
      b.append( "<NULL>" );
    }
    
    return b;
  }
  
  /**
   * Puts each doc on its own line, indented with a tab.
   */
  private static final StringBuilder toStr( StringBuilder b, Collection<IDeltaDoc> docs ) {
    if( docs != null ) {
      for( IDeltaDoc doc : docs ) {
        b.append( "\n\t" );
        toStr( b, doc );
      }
    }else {
      b.append( "<NULL>" );
    }
    
    return b;
  }
  
}
