package com.garmedor.bin.internal;

import com.garmedor.DeltaDoc;
import com.garmedor.DocFactory;
import com.garmedor.DocType;
import com.garmedor.Relation;
import com.garmedor.UriInfo;
import com.garmedor.bin.alignment.AlignmentDiagnostics;
import com.garmedor.bin.alignment.AlignmentSegment;
import com.garmedor.bin.alignment.AlignmentSegmentType;
import com.garmedor.bin.alignment.IBinaryAlignmentEngine;
import com.garmedor.bin.alignment.RollingResyncBinaryAlignmentEngine;
import com.garmedor.bin.data.BinaryDocument;
import com.garmedor.bin.data.BinaryDocumentListener;
import com.garmedor.bin.data.IBinaryDataSource;
import com.garmedor.bin.data.ResourceBinaryDataSource;
import com.garmedor.interfaces.IDoc;
import com.garmedor.interfaces.IDocFactory;
import com.garmedor.script.Role;
import com.norvabex.ui.concurrency.UiExecutor;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** Multi-role binary document: opens a data source per comparison role, builds an
 *  initial length-based placeholder alignment, and schedules a background alignment job. */
public final class BinDeltaDoc extends DeltaDoc {

	private static final Logger LOG = LoggerFactory.getLogger(BinDeltaDoc.class);

	private final Map<Role, ResourceBinaryDataSource> dataSources = new EnumMap<>(Role.class);
	private final Map<Role, BinaryDocument> editDocuments = new EnumMap<>(Role.class);

	/**
	 * Never null: starts empty and is replaced whole rather than mutated, so readers can hold a
	 * returned list without locking.
	 */
	private List<AlignmentSegment> alignmentSegments = Collections.emptyList();
	private volatile AlignmentJob currentJob;
	private volatile Runnable segmentsReadyListener;

	/** Creates a BinDeltaDoc, opens the binary data sources, and schedules a
	 *  background alignment job when both sides are available. */
	public BinDeltaDoc(DeltaDoc.Builder builder) {
		super(binOnlyBuilder(builder));

		BinViewerDebug.log("BinDeltaDoc: create id=" + getId());

		updateContent();
	}

	@Override
	public DocType docType() {
		return DocType.BINARY;
	}

	/** Returns the binary data source for the given role (null if not opened). */
	public synchronized IBinaryDataSource dataSource(Role role) {
		return dataSources.get(role);
	}

	/** Returns the current alignment segments (placeholder or computed). */
	public synchronized List<AlignmentSegment> alignmentSegments() {
		return alignmentSegments;
	}

	/** Registers a listener that fires on the UI thread when non-placeholder segments are ready,
	 *  and at once after a reload, when the placeholder segments and the reopened sources are. */
	public void setSegmentsReadyListener(Runnable listener) {
		segmentsReadyListener = listener;
	}

	/** Re-reads all files from disk and re-schedules alignment. */
	public void reloadFromDisk() {
		updateContent();
		// The view takes the reopened sources at once, so it never paints from the closed ones
		// while the alignment runs.
		Runnable listener = segmentsReadyListener;
		if (listener != null) {
			listener.run();
		}
	}

	private void updateContent() {
		// The running job is superseded before sources close, so a stale result cannot land on
		// reopened data.
		cancelCurrentJob();
		closeDataSources();

		synchronized (this) {
			// Cleared first so readers see an empty list, not segments from the previous files,
			// while sources reopen.
			alignmentSegments = Collections.emptyList();
		}

		boolean threeWay = isThreeWay();
		Role leftRole = Relation.firstRole(threeWay);
		Role rightRole = Relation.lastRole(threeWay);

		Long leftSize = null;
		Long rightSize = null;

		for (Role role : Relation.roles(threeWay)) {
			IDoc roleDoc = doc(0, role);
			// Roles whose doc is not a BinDoc or has no resource get no data source and stay
			// absent from both maps.
			if ((roleDoc instanceof BinDoc) && ((BinDoc) roleDoc).resource() != null) {
				try {
					ResourceBinaryDataSource source = ResourceBinaryDataSource.open(((BinDoc) roleDoc).resource());
					dataSources.put(role, source);
					BinaryDocument editDoc = new BinaryDocument(source);
					editDocuments.put(role, editDoc);
					// The side's doc reports its edits' dirty state, which the editor shows and saves.
					editDoc.addListener(new BinaryDocumentListener() {
						@Override
						public void byteChanged(long offset) {
						}

						@Override
						public void dirtyChanged(boolean dirty) {
							((BinDoc) roleDoc).setModified(dirty);
						}
					});
					long size = source.size();
					BinViewerDebug.log("BinDeltaDoc: opened role=" + role + " size=" + size + " uri=" + ((BinDoc) roleDoc).resource().getUri());
					// Only the first and last roles feed the placeholder sizes; a middle role in a
					// three-way comparison is opened but not sized.
					if (role == leftRole) {
						leftSize = Long.valueOf(size);
					} else if (role == rightRole) {
						rightSize = Long.valueOf(size);
					}
				} catch (IOException ex) {
					BinViewerDebug.log("BinDeltaDoc: open failed role=" + role + " \u2014 " + ex.getMessage());
					updateUriInfo(role, UriInfo.Field.ERROR, ex);
				}
			}
		}

		synchronized (this) {
			if ((leftSize != null) && (rightSize != null)) {
				// With one side missing, the placeholder is a single equal segment covering the
				// other side, e.g. size 100 gives one segment from 0 to 100 on both sides.
				alignmentSegments = LengthAlignmentBuilder.alignByLength(leftSize.longValue(), rightSize.longValue());
			} else if (leftSize != null) {
				alignmentSegments = List.of(new AlignmentSegment(
						0, 0, leftSize.longValue(), leftSize.longValue(), AlignmentSegmentType.EQUAL));
			} else if (rightSize != null) {
				alignmentSegments = List.of(new AlignmentSegment(
						0, 0, rightSize.longValue(), rightSize.longValue(), AlignmentSegmentType.EQUAL));
			}
		}
		BinViewerDebug.log("BinDeltaDoc: placeholder segments=" + alignmentSegments().size() + " leftRole=" + leftRole + " rightRole=" + rightRole);

		IBinaryDataSource left = dataSources.get(leftRole);
		IBinaryDataSource right = dataSources.get(rightRole);
		if ((left != null) && (right != null) && (leftSize != null) && (rightSize != null)) {
			// The engine reads snapshots of the edit documents, so later edits do not change the
			// bytes under a running alignment.
			startAlignmentJob(snapshotOrFallback(leftRole, left), snapshotOrFallback(rightRole, right));
		} else {
			BinViewerDebug.log("BinDeltaDoc: alignment not scheduled leftRole=" + leftRole + " left=" + (left != null) + " rightRole=" + rightRole + " right=" + (right != null));
			if (LOG.isDebugEnabled()) {
				LOG.debug("[diffdoc] alignment not scheduled leftRole=" + leftRole + " rightRole=" + rightRole);
			}
		}
	}

	private void startAlignmentJob(IBinaryDataSource left, IBinaryDataSource right) {
		IBinaryAlignmentEngine engine = new RollingResyncBinaryAlignmentEngine(left, right);
		// Results are handed to the UI thread, so onAlignmentDone and the ready listener always
		// run there.
		AlignmentJob job = new AlignmentJob(engine, (Runnable r) -> UiExecutor.instance().asyncExec(null, r), this::onAlignmentDone);
		currentJob = job;
		job.schedule();
		if (LOG.isDebugEnabled()) {
			LOG.debug("[diffdoc] alignment scheduled");
		}
		BinViewerDebug.log("BinDeltaDoc: alignment job scheduled");
	}

	private void onAlignmentDone(List<AlignmentSegment> segments) {
		synchronized (this) {
			alignmentSegments = segments;
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("[diffdoc] alignment completed segments=" + segments.size());
		}
		BinViewerDebug.log("BinDeltaDoc: alignment done segments=" + segments.size());

		if (AlignmentDiagnostics.hasNonEqual(segments)) {
			LOG.info("[diffdoc] real alignment delivered: " + AlignmentDiagnostics.summarize(segments));
		} else if (LOG.isDebugEnabled()) {
			LOG.debug("[diffdoc] alignment delivered (equal-only): " + AlignmentDiagnostics.summarize(segments));
		}

		// Read once into a local because dispose can clear the volatile field concurrently.
		Runnable listener = segmentsReadyListener;
		if (listener != null) {
			listener.run();
		} else if (LOG.isDebugEnabled()) {
			LOG.debug("[diffdoc] alignment done \u2014 no segments-ready listener registered");
		}
	}

	private void cancelCurrentJob() {
		AlignmentJob job = currentJob;
		if (job != null) {
			job.markSuperseded();
			job.cancel();
			currentJob = null;
		}
	}

	private IBinaryDataSource snapshotOrFallback(Role role, IBinaryDataSource fallback) {
		BinaryDocument doc = editDocuments.get(role);
		// The fallback is the raw source, used only when no edit document exists for the role.
		return doc != null ? doc.snapshot() : fallback;
	}

	private void closeDataSources() {
		// Edit documents wrap the sources, so they are dropped before the sources close.
		editDocuments.clear();
		for (ResourceBinaryDataSource source : dataSources.values()) {
			try {
				source.close();
			} catch (IOException ignored) {
				// Ignored; close is best-effort.
			}
		}
		dataSources.clear();
	}

	/** Returns the edit document for the given role (null if no data source). */
	public BinaryDocument editDocument(Role role) {
		return editDocuments.get(role);
	}

	/** Writes edits for the given role to disk and reloads. */
	public void saveEdits(Role role) throws IOException {
		BinaryDocument editDoc = editDocuments.get(role);
		// Nothing is written when there is no edit document or no unsaved change.
		if ((editDoc == null) || !editDoc.isDirty()) {
			return;
		}

		IDoc roleDoc = doc(0, role);
		if (!(roleDoc instanceof BinDoc) || (((BinDoc) roleDoc).resource() == null)) {
			throw new IOException("Cannot resolve file path for role " + role);
		}
		String pathStr = ((BinDoc) roleDoc).resource().getPath();
		if ((pathStr == null) || pathStr.isEmpty()) {
			throw new IOException("Resource has no local path for role " + role);
		}
		java.nio.file.Path path = Paths.get(pathStr);

		editDoc.save(path);
		// Edits are reverted after saving because the reload rebuilds the edit documents from the
		// file just written.
		editDoc.revertAll();

		// The reload rebuilds every side's edit document, so it waits while another side still
		// holds unsaved edits.
		if (editDocuments.values().stream().noneMatch(BinaryDocument::isDirty)) {
			reloadFromDisk();
		}
	}

	@Override
	public void dispose() {
		// The job is superseded before the listener is cleared and sources close, so no late
		// delivery reaches a disposed document.
		cancelCurrentJob();
		segmentsReadyListener = null;
		closeDataSources();

		super.dispose();
	}

	private static DeltaDoc.Builder binOnlyBuilder(DeltaDoc.Builder builder) {
		IDocFactory binFactory = DocFactory.getFactory("com.garmedor.bin.binDocFactory");
		// Replaces the builder's factories so every role is created through the binary factory.
		return builder.docFactories(new IDocFactory[] { binFactory });
	}
}
