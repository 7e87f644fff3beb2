package com.garmedor.interfaces;

import com.garmedor.DocType;
import com.garmedor.UriInfo;
import com.garmedor.script.HistoryEntry;
import com.garmedor.script.Role;
import com.garmedor.structure.Sync2WayOp;
import com.norvabex.interfaces.IMvcModel;
import com.norvabex.io.ContentType;
import com.norvabex.io.FileType;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.graphics.Image;

/**
 * A comparison session model; it is Comparable, so sessions can be sorted against each other.
 */
public interface IDeltaDoc extends IMvcModel, Comparable<IDeltaDoc> {
	
	void addDiffDocListener(IDeltaDocListener listener);
	
	void allowReadOnlyEdit(boolean allow);
	
	void clearUriInfoErrors();
	
	ContentType contentType();
	
	/**
	 * Indexed access into the same models that diffModels() returns.
	 */
	IDeltaModel diffModel(int index);
	
	List<IDeltaModel> diffModels();
	
	/**
	 * Returns a dimmed version of the given image.
	 * 
	 * @param image the image to dim
	 * @return the dimmed image
	 */
	Image dimImage(Image image);

	/**
	 * The docs for the given order number that have unsaved changes, keyed by role.
	 */
	Map<Role, IDoc> dirtyDocs(int orderNum);

	String displayCreationTime();

	String displayName();

	String displayPath();

	@Override
	void dispose();
	
	/**
	 * Looks up one doc by order number and role; dirtyDocs takes the same order number.
	 */
	IDoc doc(int orderNum, Role role);
	
	DocType docType();
	
	/**
	 * Doc type for one order number, as opposed to the whole session's docType().
	 */
	DocType docType(int orderNum);
	
	Map<Role, String> fileExtensions();
	
	FileType fileType();

	IFilters filters();

	/**
	 * Returns the ID stored by setFiltersId.
	 */
	UUID getFiltersId();

	boolean getHasOpenView();

	HistoryEntry getHistoryEntry();
	
	UUID getId();

	Sync2WayOp getSync2WayOp();

	long getTimeCreated();

	long getTimeLastOpened();

	String getUniqueName();

	boolean hasSnapshot();

	boolean isEmpty();

	boolean isFavorite();

	boolean isModified();

	boolean isThreeWay();

	boolean isWorking();

	String jobName();
	
	UriInfo mergedUriInfo();

	/**
	 * Returns the preference store for the diff doc. This is shared with all views that
	 * own the diff doc.
	 * 
	 * @return the preference store
	 */
	IPreferenceStore preferences();

	void removeDiffDocListener(IDeltaDocListener listener);

	int roleCount();

	Set<Role> roles();
	
	void setFavorite(boolean favorite);

	/**
	 * Records which filter set this session uses; IFilterBoss looks session filter sets up by a
	 * UUID of this kind.
	 */
	void setFiltersId(UUID filterId);

	void setHasOpenView(boolean hasOpenView);

	void setHistoryEntry(HistoryEntry historyEntry);

	/**
	 * Sets the ID of this diff doc.
	 * 
	 * @param id the ID to set
	 */
	void setId(UUID id);

	/**
	 * Sets the ID of this diff doc, using the given diff doc as the one to clone.
	 * 
	 * @param id the ID to set
	 * @param docToClone the diff doc to clone
	 */
	void setId(UUID id, IDeltaDoc docToClone);

	/**
	 * Sets the name of this comparison; a non-empty name is shown as its title.
	 */
	void setName(String name);
	
	void setSync2WayOp(Sync2WayOp sync2WayOP);

	/**
	 * Sets this model to a three way merge session. You <b>must</b> set this property
	 * <i>before</i> this diff doc is added to the history as to prevent yourself from
	 * getting cryptic NPE's.
	 * 
	 * @param isThreeWay set to true to set this session to a three way merge
	 * session.
	 */
	void setThreeWay(boolean isThreeWay);

	/**
	 * Both timestamps are plain longs, read back through getTimeCreated and getTimeLastOpened.
	 */
	void setTimeCreated(long timeAdded);

	void setTimeLastOpened(long timeLastAccessed);

	/**
	 * Sets the working state together with the name that jobName() reports.
	 */
	void setWorking(boolean isWorking, String jobName);

	/**
	 * Returns true if this diff doc model should by default be added to the history.
	 * 
	 * @return true if the diff doc should be added to the history, false otherwise
	 */
	boolean shouldBeInHistory();

	/**
	 * Returns the triad node list for the given node index
	 * 
	 * @param nodeIndex node index
	 * @return the list of nodes
	 */
	Map<Role, IDoc> triad(int nodeIndex);

	/**
	 * Number of triads; triad(int) takes an index into them.
	 */
	int triadCount();

	/**
	 * Marks the given field as dirty and updates its field accordingly. Only call this
	 * method if an error occurred when loading the given resource and this diff doc is
	 * loaded from an existing session.
	 */
	void updateUriInfo(Role role, UriInfo.Field field, Object value);
	
	/**
	 * Returns the URI info for the given role. If there are multiple
	 * triads contained in this URI info, then they are merged into one and
	 * returned.
	 * 
	 * @param role the role
	 * @return the URI info
	 */
	UriInfo uriInfo(Role role);

	/**
	 * Returns all URI info's for this diff doc, with all URI info fields merged for all
	 * compile sessions.
	 * 
	 * @return the URI info map
	 */
	Map<Role, UriInfo> uriInfos();

	/**
	 * Sets the flag indicating that one or more of the underlying compile results' text
	 * content may be remote and is currently being loaded (most likely on a background
	 * worker thread). Views can consult
	 * {@link #hasRemoteTextContentLoading} to decide whether to show a placeholder
	 * instead of attempting to apply the text, and should reset the text when the load
	 * completes.
	 */
	void beginRemoteTextContentLoad();

	/**
	 * Clears the flag set by {@link #beginRemoteTextContentLoad}, indicating that any
	 * remote text content load has completed (successfully or not).
	 */
	void endRemoteTextContentLoad();

	/**
	 * Returns true if one or more of the compile results' remote text content is
	 * currently being loaded (or about to be loaded). When this returns true the text
	 * contents themselves must not yet be accessed; the text viewer should instead show
	 * a pending placeholder.
	 * 
	 * @return true if remote text content is loading
	 */
	boolean hasRemoteTextContentLoading();

}
