/*
 * Represents a directory as a structure node that lists its entries on demand into a name-sorted
 * child set and copies, moves and deletes entries on the underlying file system. Children are
 * listed on the first getChildren or load call, using the root folder's field mask and filters,
 * and are added to the set in locked batches that are also tallied in ResourcesCounter. addChild
 * checks the capability, looks for a same-named destination child, temporarily lifts read-only
 * (and on Windows hidden) attributes, then copies or moves a file or creates a folder, recursing
 * for deep folder operations; after a deep move it removes the emptied source tree, deleting a few
 * platform sidecar files on the way. deleteChild sends the entry to the trash, drops it from the
 * set and can notify the single content listener. The child set, guarded by its own monitor, and
 * the volatile childrenLoaded flag are the state shared between threads; setExcluded and dispose
 * reset the flag so the next getChildren lists again.
 */
package com.garmedor.resources;

import com.garmedor.Capability;
import com.garmedor.IStruct;
import com.garmedor.IStructElement;
import com.garmedor.ImageCache;
import com.garmedor.ImageConst;
import com.garmedor.Msg;
import com.garmedor.interfaces.IContentChangeNotifier;
import com.garmedor.interfaces.IEditableStruct;
import com.garmedor.interfaces.IExceptionHandler;
import com.garmedor.interfaces.IFileContentListener;
import com.garmedor.interfaces.IFolderFilter;
import com.garmedor.text.Filters;
import com.norvabex.collection.ISortedSetList;
import com.norvabex.collection.SortedSetListFactory;
import com.norvabex.interfaces.ISyncProgressMonitor;
import com.norvabex.io.ContentType;
import com.norvabex.io.FileInfo;
import com.norvabex.io.FileType;
import com.norvabex.io.IByteSequence;
import com.norvabex.io.IFile;
import com.norvabex.io.IO;
import com.norvabex.util.Checker;
import com.norvabex.util.LifecycleUtil;
import com.norvabex.util.OS;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.graphics.Image;

public abstract class FolderResource extends Resource implements IEditableStruct, IContentChangeNotifier {
    
    private static final Logger LOG = LoggerFactory.getLogger(FolderResource.class);
    
    /**
     * Exact, case-sensitive names; such files are deleted during moved-source cleanup and do not
     * count when judging whether a source directory is empty.
     */
    private static final Set<String> MOVE_CLEANUP_ARTIFACT_NAMES = Set.of(".DS_Store", "Thumbs.db", "desktop.ini");
    
    /** Number of children added to the list under one lock. */
    private static final int LOAD_CHILDREN_BATCH = 200;
    /** Periodic {@link Thread#yield()} during large listings. */
    private static final int LOAD_CHILDREN_YIELD_INTERVAL = 500;
    
    /**
     * Kept sorted by ResourceByNameComparator; every read, add, remove and clear in this class
     * synchronizes on this object, and add reports false when the set rejects the child.
     */
    private final ISortedSetList<IResource> children = SortedSetListFactory.mostMemoryOptimal(0, ResourceByNameComparator.INSTANCE);
    
    /**
     * Volatile so a reset by setExcluded or dispose on one thread is seen by getChildren on
     * another; loadChildren sets it before listing, so a failed or excluded listing is not retried
     * on every call.
     */
    private volatile boolean childrenLoaded = false;
    
    /**
     * Only the root's list is read through getFilters; a list stored on a non-root folder has no
     * effect on listing or copying.
     */
    private List<IFolderFilter> filters = new ArrayList<IFolderFilter>();
    
    /**
     * At most one listener; addContentChangeListener rejects a second, different instance.
     */
    private IFileContentListener contentListener;
    
    /**
     * Only set through setSize, which rejects negative values; nothing here computes it from the
     * children.
     */
    private long size = 0;
    
    public FolderResource(IFile file, FolderResource parent, boolean followLinks, boolean excluded) {
        super(file, parent, followLinks);
        // Goes through setExcluded so the flag lands in the resource flags; the childrenLoaded
        // reset it may trigger is harmless because the field already starts false.
        setExcluded(excluded);
    }
    
    /**
     * Without a handler, capability and IO failures propagate unchanged; with a handler, an
     * IOException is logged and offered to it, and a handled failure returns null, which the
     * deep-copy loop reads as a child that was not added. Runtime exceptions are not caught in
     * either branch.
     */
    @Override
    public IStructElement addChild(IStructElement child, boolean create, boolean deep, boolean move, ISyncProgressMonitor spm, IExceptionHandler exHandler) throws IOException {
        if(exHandler == null) {
            Capability.FOLDER_FILE_OPS.checkExecutableIO();
            return addChildImpl(child, create, deep, move, spm, exHandler);
        } else {
            try {
                Capability.FOLDER_FILE_OPS.checkExecutableIO();
                return addChildImpl(child, create, deep, move, spm, exHandler);
            } catch (IOException ex) {
                LOG.warn("Add child failed " + child, ex);
                if(exHandler.handleException(ex)) {
                    return null;
                }
                throw ex;
            }
        }
    }

    /**
     * Needs a non-null monitor, since it is queried first. Returns the destination resource, or
     * null when cancelled; dst is a one-element holder that the folder and file helpers fill when
     * they create the destination child.
     */
    private IStructElement addChildImpl(IStructElement srcChild, boolean create, boolean deep, boolean move, ISyncProgressMonitor spm, IExceptionHandler exHandler) throws IOException {
        if(spm.isCanceled()) {
            return null;
        }
        
        IResource src = (IResource) srcChild;
        IResource[] dst = new IResource[1];
        boolean symLink = src.isSymbolicLink();
        
        //--- folder cannot be copied when write is not granted
        boolean toRestoreAttrs = false;
        int attributes = 0;
        // Entries cannot be created in a read-only folder, so the write bit is lifted here and the
        // saved attributes are restored in the finally block, even when the copy fails.
        if(!isWritable()) {
            attributes = attributes();
            toRestoreAttrs = setWritable(true);
        }
        
        boolean success = false;
        // Symbolic links count as files even when they point at directories, so a linked folder is
        // recreated as a link instead of being copied recursively.
        boolean srcIsFolder = symLink ? false : (src instanceof IStruct);
        try {
            //--- check if there is the same child
            if (LOG.isInfoEnabled() && !file().isLocal()) {
                LOG.info(String.format(
                        "[copy-phase] addChild.start dst=%s child=%s thread=%s",
                        getDisplayUri(),
                        srcChild.getName(),
                        Thread.currentThread().getName()));
            }
            // Timing is only taken for non-local folders, where the listing in the next call can
            // be slow; for local folders the start stays 0 and is never used.
            long _addChildStartNanos = file().isLocal() ? 0 : System.nanoTime();
            // This lookup goes through getChildren, so it lists the folder first when the children
            // are not yet loaded.
            IResource dstChild = findChildByName(srcChild.getName(), spm);
            if (LOG.isInfoEnabled() && !file().isLocal()) {
                long ms = (System.nanoTime() - _addChildStartNanos) / 1_000_000L;
                LOG.info(String.format(
                        "[copy-phase] addChild.findChildByName.done dst=%s child=%s ms=%d existed=%s",
                        getDisplayUri(),
                        srcChild.getName(),
                        ms,
                        Boolean.valueOf(dstChild != null)));
            }
            if(dstChild != null) {
                boolean dstSymLink = dstChild.isSymbolicLink();
                boolean dstIsFolder = dstChild.isDirectory();
                // Example: copying folder "docs" into a folder that already holds a file "docs"
                // fails here, as does a link meeting a non-link of the same name.
                if((srcIsFolder != dstIsFolder) || (symLink != dstSymLink)) {
                    String msg = NLS.bind(
                            "Couldn't copy ''{0}'' - resource of different type with the same name already exists in the destination.", src.getPath());
                    throw new IOException(msg);
                }
                dst[0] = dstChild;
            }
            
            //--- make writable
            if(!symLink && dst[0] != null) {
                if(!dst[0].isWritable()) {
                    dst[0].setWritable(true);
                }
                
                if(OS.WIN) {
                    boolean dstHidden = dst[0].isHidden();
                    if(dstHidden) {
                        dst[0].setHidden(false);
                    }
                }
            }
            
            // The earlier lookup has already loaded the children, so this in-memory search does
            // not list again; when nothing matches, the destination file is resolved under this
            // folder with the create flag.
            IResource resource = findChildByName(srcChild.getName());
            IFile dstFile = null;
            if(resource != null) {
                dstFile = resource.file();
            } else {
                dstFile = file().resolveFile(srcChild.getName(), file(), create);
            } 

            if(srcIsFolder) {
                addFolderChild(src, dst, dstFile);
            } else {
                addFileChild(src, dst, dstFile, move, spm);
            }
            success = true;
        } finally {
            // Restore folder attributes
            if(toRestoreAttrs) {
                file().setAttributes(attributes);
            }
            //--- do not update fileInfo for moved files
            if(success && !move && dst[0] != null) {
                dst[0].updateFileInfo();
            }
        }
        
        //--- this is a folder
        if(srcIsFolder && deep) {
            IStructElement[] children = ((IStruct) srcChild).getChildren(spm);
            FolderResource childFolder = (FolderResource) dst[0];
            boolean allChildrenMoved = true;
            for(IStructElement childResource : children) {
                IResource childRes = (IResource) childResource;
                // Uses the root's filters, so a source child that does not match is neither copied
                // nor moved and stays in the source.
                boolean pass = Filters.matches(getFilters(), childRes.file(), childRes.isDirectory());
                if(pass) {
                    IStructElement moved = childFolder.addChild(childResource, create, deep, move, spm, exHandler);
                    // A null result means cancellation or a handled failure; the source tree is
                    // then kept so nothing that did not reach the destination is removed.
                    if (moved == null) {
                        allChildrenMoved = false;
                    }
                }
            }
            
            // After a deep move, the source folder's in-memory children are dropped without
            // disposing them, and the physical source tree is removed only when every passing
            // child moved and the monitor was not cancelled.
            if (move) {
                FolderResource srcFolder = (FolderResource) src;
                srcFolder.removeChildren(false);
                if (allChildrenMoved && (spm == null || !spm.isCanceled())) {
                    try {
                        srcFolder.removeMovedSourceDirectoryTree(spm);
                    } catch (IOException ex) {
                        // The handler decides whether a failed cleanup is only logged or
                        // propagates to the caller.
                        if (exHandler != null && exHandler.handleException(ex)) {
                            LOG.warn("Could not remove moved-source directory tree: " + srcFolder.getDisplayUri(), ex);
                        } else {
                            throw ex;
                        }
                    }
                }
            }
        }
        
        return dst[0];
    }

    /**
     * The counter is incremented only when the set accepts the child, so a rejected duplicate
     * leaves the tally unchanged.
     */
    private void addChildResource(IResource child) {
        boolean toLog = LOG.isInfoEnabled();
        synchronized (children) {
            boolean added = children.add(child);
            if (toLog) {
                LOG.info((added ? "Add child: " : "Cannot add child: ") + child);
            }
            if (added) {
                ResourcesCounter.getInstance().increment(1, child);
            }
        }
    }
    
    /**
     * Takes the lock once per batch instead of once per child; with the batch size of 200, a
     * listing of 450 entries takes the lock three times.
     */
    private void addChildResourcesBatch(List<IResource> batch) {
        if (batch.isEmpty()) {
            return;
        }
        boolean toLog = LOG.isInfoEnabled();
        synchronized (children) {
            for (IResource child : batch) {
                boolean added = children.add(child);
                if (toLog) {
                    LOG.info((added ? "Add child: " : "Cannot add child: ") + child);
                }
                if (added) {
                    ResourcesCounter.getInstance().increment(1, child);
                }
            }
        }
    }
    
    /**
     * Adding the same listener again is a no-op; null and a second, different listener both throw.
     */
    @Override
    public void addContentChangeListener(IFileContentListener listener) {
        if(listener == null) {
            throw new NullPointerException("listener");
        }
        
        if((contentListener != null) && (contentListener != listener)) {
            throw new IllegalStateException("FolderResource already has a content-change listener");
        }
        
        contentListener = listener;
    }
    
    /**
     * Copies or moves one non-folder entry. dstPreExisted is recorded before anything is created,
     * so a failed transfer never deletes a destination that was already there.
     */
    private void addFileChild(IResource src, IResource[] dst, IFile dstFile, boolean move, ISyncProgressMonitor spm) throws IOException {
        IFile srcFile = src.file();
        boolean success = true;
        spm.subTask(srcFile.getPath());
        
        boolean symLink = srcFile.isSymbolicLink();
        boolean dstPreExisted = dst[0] != null || dstFile.exists();
        //--- create a symlink and the child resource
        if(dst[0] == null) {
            // For a link, a destination link pointing at the source file is created and no content
            // is copied; the child resource is created in every case where no destination existed.
            if(symLink) {
                dstFile.createSymbolicLink(srcFile);
            }
            dst[0] = createChildResource(dstFile, false, false);
        }

        try {
            //--- copy file
            if(!move) {
                if(!symLink) {
                    try {
                        IO.fileSystem().copyFile(srcFile, dstFile, spm);
                    } catch (IOException ex) {
                        success = false;
                        cleanupPartialDestination(dstFile, dstPreExisted, srcFile, false, ex);
                        throw ex;
                    }
                }
                //--- just update resource info
                else {
                    // Copying a link only transfers the source's file info onto the new link
                    // resource.
                    dst[0].file().setFileInfo(srcFile.getFileInfo());
                }
            }
            //--- move file
            else {
                // Check if source parent is writable (needed for delete operation)
                boolean toRestoreAttrs = false;
                int srcAttribs = 0;
                // Moving removes the entry from its source folder, which therefore must be
                // writable; if lifting the write bit fails, the error is logged and the move is
                // still attempted.
                IResource srcParent = src.getParent();
                if (srcParent != null) {
                    try {
                        if (!srcParent.isWritable()) {
                            srcAttribs = ((Resource) srcParent).attributes();
                            toRestoreAttrs = srcParent.setWritable(true);
                        }
                    } catch (IOException ex) {
                        LOG.error("Couldn't make source parent folder writable", ex);
                    }
                }
                
                try {
                    //--- move source
                    if(!symLink) {
                        try {
                            IO.fileSystem().moveFile(srcFile, dstFile, spm);
                        } catch (IOException ex) {
                            success = false;
                            cleanupPartialDestination(dstFile, dstPreExisted, srcFile, true, ex);
                            throw ex;
                        }
                    }
                    //--- delete link, but do not copy
                    else {
                        // Moving a link only deletes the source link; the destination link was
                        // created above when no destination existed.
                        IO.fileSystem().delete(new File(srcFile.getPath()), true);
                    }
                } finally {
                    // Restore source parent attributes
                    if(toRestoreAttrs) {
                        srcParent.file().setAttributes(srcAttribs);
                    }
                }
            }
        } finally {
            // The destination joins this folder's child set only when the transfer did not fail;
            // an already present child is rejected by the set and just logged.
            if(success) {
                //--- add child resource
                addChildResource(dst[0]);
            }
        }
    }
    
    /**
     * Does nothing when the destination existed before. After a failed move where the source no
     * longer exists, the destination may hold the only copy, so it is kept. Cleanup errors are
     * logged and attached as suppressed to the original exception, never thrown.
     */
    private void cleanupPartialDestination(IFile dstFile, boolean dstPreExisted, IFile srcFile, boolean move, IOException original) {
        if (dstPreExisted) {
            return;
        }
        try {
            if (move && !srcFile.exists()) {
                return;
            }
            // A delete reporting false counts as success when the file is gone anyway; only a file
            // that still exists is reported.
            if (dstFile.exists() && !dstFile.delete() && dstFile.exists()) {
                LOG.warn("Could not remove partial destination after failed " + (move ? "move: " : "copy: ") + dstFile.getPath());
            }
        } catch (Throwable cleanupEx) {
            LOG.warn("Cleanup of partial destination failed: " + dstFile, cleanupEx);
            if (original != null) {
                original.addSuppressed(cleanupEx);
            }
        }
    }

    /**
     * Creates the destination directory only when none exists, and copies the source's file info
     * onto it for local destinations; an existing destination folder is reused as is.
     */
    private void addFolderChild(IResource src, IResource[] dst, IFile file) throws IOException {
        //--- create a new file
        if(dst[0] == null) {
            createNewFile(file, true);
            dst[0] = createChildResource(file, true, false);
            if (dst[0].file().isLocal()) {
                dst[0].file().setFileInfo(src.file().getFileInfo());
            }
        }

        if (dst[0] != null) {
            addChildResource(dst[0]);
        }
    }
    
    @Override
    public ContentType contentType() {
        return ContentType.FOLDER;
    }

    /***
     * Resources that should be children of this folder should be created exclusively
     * through this method, so that concrete classes can be free of creation details.
     * Concrete classes that implement customized subresource IResource implementations
     * are expected to use this method to hide this complexity
     * from generic code in superclasses or clients dealing with folders. 
     */
    protected abstract IResource createChildResource(IFile file, boolean folder, boolean excluded);
    
    /**
     * Lifts the write bit and, on Windows, the hidden attribute of this folder, creates the entry,
     * then restores both. Any IOException in the try block is turned into a message carrying the
     * entry name, this folder's URI and the cause.
     */
    private void createNewFile(IFile file, boolean folder) throws IOException {
        String msgCause = null;
        boolean toRestoreAttrs = false;
        boolean hidden = false;
        int attribs = 0;
        try {
            //--- folder cannot be created when write is not granted
            if(!isWritable()) {
                attribs = attributes();
                toRestoreAttrs = setWritable(true);
            }

            //--- folder cannot be created when was hidden in Windows
            if(OS.WIN) {
                hidden = isHidden();
                if(hidden) {
                    setHidden(false);
                }
            }

            //--- create a folder or a file
            if(folder) {
                file.mkdir();
            } else {
                file.createNewFile();
            }
        } catch (IOException ex) {
            // The message is only recorded here so attributes are restored before the wrapped
            // exception is thrown from the finally block.
            msgCause = ex.getLocalizedMessage();
        } finally {
            if(toRestoreAttrs) {
                file().setAttributes(attribs);
            }
            if(OS.WIN && hidden) {
                setHidden(true);
            }
            if(msgCause != null) { 
                //--- append file name at the beginning
                String msg = NLS.bind(Msg.FolderResource_errCreate, new String[] {file.getName(), getUri(), msgCause});
                throw new IOException(msg);
            }
        }
    }
    
    /**
     * Sends the child to the trash instead of deleting it permanently. A child whose file no
     * longer exists is still dropped from the set. Returns null when cancelled before the attempt
     * or when the trash call fails under interruption or cancellation.
     */
    @Override
    public IStructElement deleteChild(IStructElement child, boolean notify, ISyncProgressMonitor spm) throws IOException {
        Capability.FOLDER_FILE_OPS.checkExecutableIO();
        IResource childResource = (IResource) child;
        IFile childFile = childResource.file();
        if(spm != null) {
            spm.subTask(childFile.getUri());
        }
        
        if(spm != null && spm.isCanceled()) {
            return null;
        }
        
        //--- delete file on disk only if target path exists
        if(childFile.exists()) {
            // First make the folder writable if it is not
            boolean toRestoreAttrs = false;
            int attribs = 0;
            try {
                if(!isWritable()) {
                    attribs = attributes();
                    if (LOG.isInfoEnabled()) {
                        LOG.info("Folder is not writeable. Attributes " + FileInfo.toStringAttributes(attribs));
                    }
                    toRestoreAttrs = setWritable(true);
                }

                //--- move to Trash/Recycle bin
                boolean deleted = childFile.moveToTrash();
                if (!deleted) {
                    //--- Interrupted or cancelled: return null to indicate cancellation.
                    if (Thread.currentThread().isInterrupted() || (spm != null && spm.isCanceled())) {
                        return null;
                    }
                    String msg = NLS.bind(Msg.FolderResource_errDelete, childFile.getUri());
                    throw new IOException(msg);
                }
            } finally {
                //--- restore writable state
                if(toRestoreAttrs) {        
                    // The write bit is restored by installing a clone of the current file info
                    // that carries the saved attributes.
                    FileInfo fi = file().getFileInfo().cloneUsingNewAttributes(attribs);
                    if (LOG.isInfoEnabled()) {
                        LOG.info("Restore Folder not writeable. New info: " + fi);
                    }
                    file().setFileInfo(fi);
                }
            }
        }
        
        // Reached only after a successful trash move or when the file was already absent.
        removeChildResource(childResource);
        if(spm != null) {
            spm.itemTransferred();
        }
        
        if(notify) {
            fireContentChanged(child, true);
        }
        
        return child;
    }

    @Override
    public void dispose() {
        // Children are disposed and childrenLoaded is reset, so a later getChildren lists the
        // folder again.
        removeChildren(true);
        childrenLoaded = false;
        filters.clear();
        super.dispose();
    }
    
    /**
     * Searches only the loaded children and never triggers a listing; the name must be non-empty.
     * The scan is linear because matching goes through isNameEqual instead of the set's ordering.
     */
    private IResource findChildByName(String name) {
        Checker.notEmpty(name, "name");
        IResource found = null;
        synchronized(children) {
            for (IResource resource : children) {
                if(((Resource) resource).isNameEqual(name)) {
                    found = resource;
                    break;
                }
            }
        }
        
        if(LOG.isDebugEnabled()) {
            if(found != null) {
                LOG.debug("Find resource by name '" + name + "': " + found);
            } else {
                LOG.debug("Cannot find resource by name '" + name + "'"); 
            }
        }
        
        return found;
    }

    /**
     * Loads the children first if needed, then scans a snapshot array outside the lock.
     */
    private IResource findChildByName(String childName, IProgressMonitor pm) throws IOException {
        IResource[] children = getChildren(pm);
        for(IResource child : children) {
            if(((Resource) child).isNameEqual(childName)) {
                return child;
            }
        }
        
        return null;
    }

    private void fireContentChanged(IStructElement cause, boolean updateNow) {
        // The field is read once into a local so a concurrent removal cannot null it between the
        // check and the call.
        IFileContentListener listener = contentListener;
        if(listener != null) {
            listener.contentChanged(cause, updateNow);
        }
    }

    @Override
    public IResource[] getChildren(IProgressMonitor pm) throws IOException {
        // A null monitor is replaced with NullProgressMonitor; the returned array is a copy taken
        // under the lock, so callers can iterate it without locking.
        if (!childrenLoaded) {
            loadChildren(pm != null ? pm : new NullProgressMonitor(), false);
        }
        synchronized (children) {
            return children.toArray(new IResource[children.size()]);
        }
    }
    
    @Override
    public String getExtension() {
        return "";
    }
    
    @Override
    public List<IFolderFilter> getFilters() {
        // Each call walks up to the root; a folder three levels deep takes three parent steps to
        // reach the root's list.
        return root() == this ? filters : ((IStruct)(root())).getFilters();
    }
    
    @Override
    public final Image getImage() {
        // Overlays can combine: an unreadable symbolic link gets both the no-permission and the
        // link overlay.
        EnumSet<ImageCache.Type> types = EnumSet.noneOf(ImageCache.Type.class);
        if(!file().isReadable()) {
            types.add(ImageCache.Type.NO_PERMISSION);
        }

        if(file().isSymbolicLink()) {
            types.add(ImageCache.Type.SYM_LINK);
        }

        return ImageCache.getProcessedImage(ImageConst.FOLDER(), types);
    }
    
    public int getListFieldMask() {
        // FLAG_USE_EXTENDED_MASK selects mask 127 instead of 7 for listings. It is set by
        // setListFieldMask, and listing always uses the root's mask.
        return areFlagsSet(FLAG_USE_EXTENDED_MASK) ? 127 : 7;
    }
    
    @Override
    public long getSize() {
        return size;
    }
    
    @Override
    public FileType getType() {
        return FileType.FOLDER;
    }

    @Override
    public boolean isExcluded() {
        // FLAG_EXCLUDED holds the excluded state.
        return areFlagsSet(FLAG_EXCLUDED);
    }
    
    /**
     * A folder without a parent is a root; listing failures are fatal only for roots.
     */
    private boolean isRoot() {
        if(getParent() == null) {
            return true;
        }
        return false;
    }
    
    @Override
    public IByteSequence load(String path, IProgressMonitor pm) throws IOException {
        // The path is ignored and the result is always null; the effect is a fresh listing of the
        // children. The monitor is passed through as is.
        loadChildren(pm, false);
        return null;
    }
    
    /**
     * Clears existing children without disposing them and marks the folder loaded before listing,
     * so an excluded folder ends with no children.
     */
    private void loadChildren(IProgressMonitor pm, boolean ignoreExcluded) throws IOException {
        removeChildren(false);
        childrenLoaded = true;
        //--- do not load excluded children
        if (isExcluded()) {
            return;
        }
        
        IFile[] iFiles = null;
        try {
            // The mask always comes from the root, so the whole tree lists the same fields.
            int fieldMask = ((FolderResource)root()).getListFieldMask();
            iFiles = file().listFiles(fieldMask, pm);
        } catch (InterruptedIOException ex) {
            throw ex;
        } catch (UncheckedIOException ex) {
            unwrapSftpCancellation(ex);
        } catch (IOException ex) {
            LOG.error("Cannot list files for " + getDisplayUri(), ex);
            // A listing failure is fatal for roots only
            if (isRoot()) {
                throw ex;
            }
            //--- iFiles stays null, skip non-root folders whose listing cannot be retrieved
        }
        
        // A monitor cancelled after the listing leaves the folder empty but still marked loaded.
        if(iFiles != null && !pm.isCanceled()) {
            try {
                if (iFiles.length > 0 && children instanceof ArrayList) {
                    ((ArrayList<IResource>) children).ensureCapacity(iFiles.length);
                }
                List<IResource> batch = new ArrayList<>(Math.min(LOAD_CHILDREN_BATCH, iFiles.length));
                int processed = 0;
                for (IFile iFile : iFiles) {
                    boolean folder = false;
                    // When links are not followed, a link to a directory becomes a file child.
                    if (!followLinks() && iFile.isSymbolicLink()) {
                        folder = false;
                    } else {
                        folder = iFile.isDirectory(followLinks());
                    }
                    if (folder) {
                        // Folders not matching the filters are excluded
                        boolean excluded = !Filters.matches(getFilters(), iFile, folder);
                        batch.add(createChildResource(iFile, folder, excluded));
                    } else {
                        batch.add(createChildResource(iFile, folder, false));
                    }
                    if (batch.size() >= LOAD_CHILDREN_BATCH) {
                        addChildResourcesBatch(batch);
                        batch.clear();
                    }
                    processed++;
                    // Yields after every 500 entries, such as the 500th and 1000th, so large
                    // listings leave room for other threads.
                    if (processed % LOAD_CHILDREN_YIELD_INTERVAL == 0) {
                        Thread.yield();
                    }
                }
                if (!batch.isEmpty()) {
                    addChildResourcesBatch(batch);
                }
            } catch (UncheckedIOException ex) {
                unwrapSftpCancellation(ex);
            }
        }
    }
    
    /**
     * Never returns normally: an InterruptedIOException cause restores the thread's interrupt flag
     * and is thrown as a checked exception, while any other cause rethrows the original unchecked
     * exception.
     */
    private static void unwrapSftpCancellation(UncheckedIOException ex) throws InterruptedIOException {
        Throwable cause = ex.getCause();
        if (cause instanceof InterruptedIOException) {
            Thread.currentThread().interrupt();
            throw (InterruptedIOException) cause;
        }
        throw ex;
    }

    /**
     * Removes the vacated directory tree on the source after a successful move.
     * Destination files have already been moved.
     */
    private void removeMovedSourceDirectoryTree(ISyncProgressMonitor spm) throws IOException {
        // Removes empty subdirectories bottom-up first and then the source root, using this
        // folder's list mask; cancellation stops the work between steps.
        if (spm != null && spm.isCanceled()) {
            return;
        }
        IFile srcDir = file();
        if (!srcDir.exists()) {
            return;
        }
        int listMask = getListFieldMask();
        removeEmptySubdirectoriesPostOrder(srcDir, listMask, spm);
        if (spm != null && spm.isCanceled()) {
            return;
        }
        deleteMovedSourceRoot(srcDir, listMask, spm);
    }

    /**
     * Depth-first: each subdirectory is cleaned before the check for whether it is empty, so a
     * chain of empty directories disappears entirely, while any remaining file keeps its directory
     * and every parent above it. Links are not followed.
     */
    private void removeEmptySubdirectoriesPostOrder(IFile dir, int listMask, ISyncProgressMonitor spm) throws IOException {
        if (spm != null && spm.isCanceled()) {
            return;
        }
        IFile[] entries = dir.listFiles(listMask, null);
        // A null listing is treated as nothing to clean.
        if (entries == null) {
            return;
        }
        for (IFile entry : entries) {
            if (entry.isDirectory(false)) {
                removeEmptySubdirectoriesPostOrder(entry, listMask, spm);
                if (spm != null && spm.isCanceled()) {
                    return;
                }
                deleteDirectoryIfEmpty(entry, listMask, spm);
            }
        }
    }

    private void deleteMovedSourceRoot(IFile srcDir, int listMask, ISyncProgressMonitor spm) throws IOException {
        if (spm != null && spm.isCanceled()) {
            return;
        }
        if (!srcDir.exists()) {
            return;
        }
        // Sidecar files are purged first so they do not keep the directory alive.
        purgeMoveCleanupArtifacts(srcDir, listMask, spm);
        if (srcDir.isLocal()) {
            Path root = Path.of(srcDir.getPath());
            // A local root holding only sidecar entries is deleted through NIO and must be gone
            // afterwards; otherwise control falls to deleteDirectoryIfEmpty, which returns
            // silently when entries remain.
            if (Files.isDirectory(root) && isPathEmptyForMoveCleanup(root)) {
                Files.deleteIfExists(root);
                if (Files.exists(root)) {
                    throw new IOException("Could not remove empty moved-source root directory: " + root);
                }
                return;
            }
        }
        deleteDirectoryIfEmpty(srcDir, listMask, spm);
    }

    /**
     * Purges sidecars, relists, and leaves the directory alone if any entry remains; a directory
     * that cannot be removed throws an IOException.
     */
    private void deleteDirectoryIfEmpty(IFile dir, int listMask, ISyncProgressMonitor spm) throws IOException {
        if (spm != null && spm.isCanceled()) {
            return;
        }
        if (!dir.exists()) {
            return;
        }
        purgeMoveCleanupArtifacts(dir, listMask, spm);
        IFile[] remaining = dir.listFiles(listMask, null);
        if (remaining != null && remaining.length > 0) {
            return;
        }
        if (dir.isLocal()) {
            Path path = Path.of(dir.getPath());
            // For local directories, NIO is checked as well, and any non-sidecar entry found there
            // keeps the directory.
            if (Files.isDirectory(path) && !isPathEmptyForMoveCleanup(path)) {
                return;
            }
            Files.deleteIfExists(path);
            if (Files.exists(path)) {
                throw new IOException("Could not remove empty moved-source directory: " + dir.getPath());
            }
            return;
        }
        // A delete reporting false still counts as success when the directory is gone.
        if (!dir.delete() && dir.exists()) {
            throw new IOException("Could not remove empty moved-source directory: " + dir.getPath());
        }
    }

    /**
     * Deletes platform sidecar files (e.g. .DS_Store) so the source folder can be deleted.
     */
    private void purgeMoveCleanupArtifacts(IFile dir, int listMask, ISyncProgressMonitor spm) throws IOException {
        if (spm != null && spm.isCanceled()) {
            return;
        }
        IFile[] entries = dir.listFiles(listMask, null);
        if (entries == null) {
            return;
        }
        for (IFile entry : entries) {
            // Only non-directory entries with one of the listed names are deleted; the delete
            // result is ignored and a later emptiness check decides.
            if (!entry.isDirectory(false) && MOVE_CLEANUP_ARTIFACT_NAMES.contains(entry.getName())) {
                entry.delete();
            }
        }
    }

    /**
     * Deletes sidecar entries while scanning and returns false at the first other entry. Example:
     * listing [".DS_Store", "a.txt"] in that order deletes .DS_Store and returns false; an empty
     * directory returns true.
     */
    private static boolean isPathEmptyForMoveCleanup(Path dir) throws IOException {
        try (Stream<Path> stream = Files.list(dir)) {
            for (Path child : (Iterable<Path>) stream::iterator) {
                String name = child.getFileName().toString();
                if (MOVE_CLEANUP_ARTIFACT_NAMES.contains(name)) {
                    Files.deleteIfExists(child);
                    continue;
                }
                return false;
            }
        }
        return true;
    }

    /**
     * With dispose set, the children are copied under the lock and disposed after it is released,
     * so dispose callbacks never run while the monitor is held. The counter drops by the number of
     * children cleared.
     */
    private void removeChildren(boolean dispose) {
        Set<IResource> cloning;
        synchronized (children) {
            if (dispose) {
                cloning = new HashSet<>(children);
            } else {
                cloning = null;
            }
            int count = children.size();
            if (LOG.isInfoEnabled()) {
                LOG.info("Remove children: " + count);
            }
            children.clear();
            if (count > 0) {
                ResourcesCounter.getInstance().decrement(count, this);
            }
        }
        
        if (dispose) {
            LifecycleUtil.disposeAll(cloning);
        }
    }
    
    /**
     * The counter is decremented only when the set actually held the child.
     */
    private void removeChildResource(IResource child) {
        boolean toLog = LOG.isInfoEnabled();
        synchronized(children) {
            boolean removed = children.remove(child);
            if (toLog) {
                LOG.info((removed ? "Removed child: " : "No child to remove: ") + child);
            }
            if (removed) {
                ResourcesCounter.getInstance().decrement(1, child);
            }
        }
    }
    
    @Override
    public void removeContentChangeListener(IFileContentListener listener) {
        // Only the currently registered instance is removed; any other argument, including null,
        // is ignored.
        if(contentListener == listener) {
            contentListener = null;
        }
    }

    private IResource root() {
        IResource folder = this;
        // Walks parent links to the topmost folder, which owns the filters and the list mask.
        while(folder.getParent() != null) {
            folder = folder.getParent();
        }
        return folder;
    }
    
    @Override
    public boolean save(String path, InputStream inputStream, IProgressMonitor pm) {
        // Folders have no content to save, so this always throws.
        throw new UnsupportedOperationException();
    }
    
    @Override
    public void setExcluded(boolean excluded) {
        // A reload is requested only when setFlags reports a change, so setting the same value
        // again keeps the loaded children.
        if(setFlags(FLAG_EXCLUDED, excluded)) {
            childrenLoaded = false;
        }
    }
    
    @Override
    public void setFilters(List<IFolderFilter> filters) {
        // The list is stored by reference and only takes effect when this folder is the root.
        this.filters = filters;
    }
    
    public void setListFieldMask(boolean useInfoEx) {
        // Descendants read this flag from the root when they list.
        setFlags(FLAG_USE_EXTENDED_MASK, useInfoEx);
    }
    
    @Override
    public void setSize(long size) {
        // Zero is accepted; only negative sizes are rejected.
        if(size < 0) {
            throw new IllegalArgumentException("Resource size cannot be a negative number; size=" + size);
        }
        this.size = size;
    }
}
