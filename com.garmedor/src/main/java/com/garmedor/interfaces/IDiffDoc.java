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
 * Contract for a compare document that owns its diff models, one per stage, and a triad of docs
 * per stage keyed by role; instances are Comparable so they can be ordered.
 */
public interface IDiffDoc extends IMvcModel, Comparable<IDiffDoc> {
    boolean isModified();

    /**
     * The stage index selects which triad and diff model are meant; the same index is used by
     * diffModel, triad, doc and dirtyDocs.
     */
    DocType docType(int stage);

    UriInfo uriInfo(Role role);

    Map<Role, UriInfo> uriInfos();

    UriInfo mergedUriInfo();

    void updateUriInfo(Role role,UriInfo.Field field,Object value);

    String displayName();

    String displayPath();

    String jobName();

    /**
     * Dims the given image to look disabled.
     *
     * @param image
     *            image to dim
     * @return image dimmed to look disabled
     */
    Image dimImage(Image image);

    boolean isEmpty();

    boolean isThreeWay();

    void setThreeWay(boolean threeWay);

    List<IDiffModel> diffModels();

    IDiffModel diffModel(int stage);

    Set<Role> roles();

    int roleCount();

    /**
     * The returned map is keyed by role and holds only the roles present at that stage.
     */
    Map<Role, IDoc> triad(int stage);

    IDoc doc(int stage, Role role);

    /**
     * Returns the subset of the stage's triad whose docs have unsaved changes.
     */
    Map<Role, IDoc> dirtyDocs(int stage);

    int triadCount();

    boolean shouldBeInHistory();

    boolean hasSnapshot();

    boolean isFavorite();

    void setFavorite(boolean favorite);

    UUID getId();

    void setId(UUID id);

    IFilters filters();

    UUID getFiltersId();

    void setFiltersId(UUID filterId);

    boolean getHasOpenView();

    void setHasOpenView(boolean hasOpenView);

    FileType fileType();

    ContentType contentType();

    DocType docType();

    Map<Role, String> fileExtensions();

    /**
     * Listeners are told of three-way changes, compare start and finish, and remote load status
     * changes.
     */
    void addDiffDocListener(IDiffDocListener listener);

    void removeDiffDocListener(IDiffDocListener listener);

    HistoryEntry getHistoryEntry();

    void setHistoryEntry(HistoryEntry historyEntry);

    void dispose();

    /**
     * Sets/clears the working state of this instance.
     *
     * @param working
     *            true if working and false otherwise.
     * @param reason
     *            reason instance is working or null if not known or if not
     *            {@code working}.
     */
    void setWorking(boolean working,String reason);

    /**
     * Returns the unique name of this instance.
     *
     * @return unique name
     */
    String getUniqueName();

    /**
     * Returns whether this instance is working.
     *
     * @return true if working and false otherwise.
     * @see #setWorking(boolean, String)
     */
    boolean isWorking();

    /**
     * The two-way sync operation set here is returned by getSync2WayOp.
     */
    void setSync2WayOp(Sync2WayOp sync2WayOp);

    Sync2WayOp getSync2WayOp();

    /**
     * Creation and last-opened times are plain long values.
     */
    long getTimeCreated();

    void setTimeCreated(long timeCreated);

    long getTimeLastOpened();

    void setTimeLastOpened(long timeLastOpened);

    IPreferenceStore preferences();

    String displayCreationTime();

    void allowReadOnlyEdit(boolean allowReadOnlyEdit);

    /**
     * Clear all URI info errors.
     */
    void clearUriInfoErrors();

    /**
     * Marks start of loading text content into {@link IDoc IDocs} from remote
     * servers.
     *
     * @see #endRemoteTextContentLoad()
     */
    void beginRemoteTextContentLoad();

    /**
     * Marks end of loading text content into {@link IDoc IDocs} from remote
     * servers.
     *
     * @see #beginRemoteTextContentLoad()
     */
    void endRemoteTextContentLoad();

    /**
     * See begin/end
     */
    boolean hasRemoteTextContentLoading();
}
