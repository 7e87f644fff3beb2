/*
 * Writes a structural comparison as an HTML table with one row per node, indented by tree level.
 * It can put node icons and linked per-node text comparison reports into a sibling folder named
 * after the report file with a "_files" suffix. reportStart creates that folder when icons or a
 * linked mode need it, and reportNodes reads the byte-by-byte size threshold and wraps the rows in
 * a table. For each node, reportNode may write a linked report and leaves its relative path in
 * linkedReportPath for reportName to turn into a link. Icons only get file names while rows are
 * written; reportEnd saves them as PNG files after the rest of the report.
 */
package com.garmedor.internal.reports;

import com.garmedor.PrefKey;
import com.garmedor.Relation;
import com.garmedor.StructProperty;
import com.garmedor.differencer.Differencer;
import com.garmedor.differencer.range.DiffRange;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDeltaModel;
import com.garmedor.interfaces.IDiffNode;
import com.garmedor.interfaces.IStructDeltaModel;
import com.garmedor.interfaces.ITextDeltaModel;
import com.garmedor.internal.TagReportConfig;
import com.garmedor.resources.AbstractResource;
import com.garmedor.script.Role;
import com.garmedor.ui.DeltaPart;
import com.norvabex.io.FileUtil;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.File;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.text.html.HTML;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.RGB;

/**
 * Basic HTML reporter
 *
 */
public class FolderHtmlReporter extends HtmlReporter {
	private static final Logger LOG = LoggerFactory.getLogger(FolderHtmlReporter.class);
	private static final int MAX_LEVEL_CLASS_INDENT = 20;
	private static final String PREFIX_CLASS_INDENT = "i";
	/**
	 * Size limit in bytes, derived from a kilobyte preference in reportNodes, which ReportUtil
	 * uses to decide whether a node gets a linked text report.
	 */
	private long bbbThreshold;
	private final File folder;
	/**
	 * Maps each distinct image to its PNG file name inside folder; filled while rows are written
	 * and read by writeImages at the end.
	 */
	private final Map<Image, String> img2File = new HashMap<>();
	/**
	 * Pixels per tree level: 8 when icons are shown, 16 otherwise.
	 */
	private final int indent;
	/**
	 * Numbers linked report files in the order they are written, starting at 0.
	 */
	private int linkedReportCount = 0;
	/**
	 * Link target for the row being written; reportNode sets it and clears it around each row.
	 */
	private String linkedReportPath = null;
	private final boolean showIcons;

	public FolderHtmlReporter(TagReportConfig config, List<IDeltaModel> dModels, String filename, boolean showIcons) throws NullPointerException {
		super(config, dModels, filename);
		this.showIcons = showIcons;
		this.indent = showIcons ? 8 : 16;
		File parentFolder = new File(filename).getParentFile();
		String folderName = FileUtil.getFileName(filename, false) + "_files";
		this.folder = new File(parentFolder, folderName);
	}

	private String generateLinkedReport(IDiffNode dNode) throws Exception {
		Linked linked = config().linked;
		IDeltaModel tdModel = null;
		// Only these three modes can produce a linked report; SELECTED also needs the node to be
		// selected, and any other mode returns null.
		if (linked == Linked.ALL || linked == Linked.DIFFERENT || (linked == Linked.SELECTED && dNode.isSelected())) {
			tdModel = dNode.createTextDiffModel();
		}
		if (tdModel == null) {
			return null;
		}
		// In DIFFERENT mode the report is skipped when every range is the same, which also covers
		// an empty delta list.
		if (config().linked == Linked.DIFFERENT) {
			List<DiffRange> deltas = ((ITextDeltaModel) tdModel).getDeltas(true);
			boolean allSame = true;
			for (DiffRange dRange : deltas) {
				if (!dRange.isSame()) {
					allSame = false;
					break;
				}
			}
			if (allSame) {
				return null;
			}
		}
		// The counter advances only once a report is actually going to be written, so names stay
		// consecutive: the first three linked nodes get 0, 1 and 2 before the extension.
		int index = linkedReportCount++;
		String path = index + "." + config().extension.toString();
		File file = new File(folder, path);
		if (LOG.isInfoEnabled()) {
			LOG.info("Creating child report in file: " + file);
		}
		TextHtmlReporter textReporter = new TextHtmlReporter(config(), Arrays.asList(tdModel), file.getPath());
		textReporter.generateReport();
		// The link is relative to the main report, which sits beside folder.
		return folder.getName() + "/" + file.getName();
	}

	private String getImageName(Image image) throws ReportException {
		String path = img2File.get(image);
		if (path == null) {
			// Numbers come from the map size, so the first new image is 0.png and the second
			// 1.png; an image already seen keeps its name.
			path = img2File.size() + ".png";
			img2File.put(image, path);
		}
		return path;
	}

	@Override
	protected String getIndentCss() {
		StringBuilder sb = new StringBuilder();
		// Emits classes i1 to i20; with an indent of 16, i3 gets margin-left 48px. reportName
		// styles deeper levels inline.
		for (int levelIx = 1; levelIx <= MAX_LEVEL_CLASS_INDENT; levelIx++) {
			sb.append("        .").append(PREFIX_CLASS_INDENT).append(levelIx).append(" { ");
			sb.append("margin-left: ").append(levelIx * indent).append("px;}\n");
		}
		return sb.toString();
	}

	private void reportDiffs(Role role, String diffsInfo) throws Exception {
		// More than two roles means a three-way comparison, which changes the role
		// Relation.lastRole returns.
		boolean threeWay = config.roles().size() > 2;
		Role lastRole = Relation.lastRole(threeWay);
		// The diffs cell is written for every role except the last one.
		if (role != lastRole) {
			writer.textElement(HTML.Tag.TD.toString(), diffsInfo, attrImpl);
		}
	}

	@Override
	protected void reportElement(Role role, IDiffNode dNode, String name, String diffsInfo, int level) throws Exception {
		// reportName clears attrImpl and fills it with indent and image attributes, so the
		// background colour is added again before the property cells.
		attrImpl.clear();
		RGB rgb = reportRgb(dNode, DeltaPart.BG);
		addColorToElementAttributes(rgb);
		reportName(role, dNode, name, level);
		attrImpl.clear();
		addColorToElementAttributes(rgb);
		for (StructProperty prop : AbstractResource.umPROPS) {
			// NAME is skipped because reportName has already written that cell.
			if (prop != StructProperty.NAME && config().isTreeColumnVisible(prop)) {
				reportProperty(role, dNode, prop);
			}
		}
		reportDiffs(role, diffsInfo);
	}

	@Override
	protected void reportEnd() throws Exception {
		super.reportEnd();
		if (showIcons) {
			writeImages();
		}
	}

	private void reportName(Role role, IDiffNode dNode, String name, int level) throws Exception {
		writer.startElement(HTML.Tag.TD.toString(), attrImpl);
		attrImpl.clear();
		// Level 0 gets no indent; levels 1 to 20 use the CSS classes, and deeper levels inline the
		// margin, e.g. level 25 with indent 8 gives 200px.
		if (level > 0) {
			if (level > MAX_LEVEL_CLASS_INDENT) {
				attrImpl.addAttribute(null, null, HTML.Tag.STYLE.toString(), "CDATA", "margin-left: " + (level * indent) + "px;");
			} else {
				attrImpl.addAttribute(null, null, HTML.Attribute.CLASS.toString(), "CDATA", PREFIX_CLASS_INDENT + level);
			}
		}
		IDeltaDoc dDoc = dNode.model().deltaDoc();
		Image image = showIcons ? dNode.image(role) : null;
		if (image != null) {
			// Unchanged nodes use a dimmed copy of the icon from the delta document, and that copy
			// is what receives a file name.
			if (dNode.isSame()) {
				image = dDoc.dimImage(image);
			}
			// The IMG element carries both the indent attribute and the src, which points into
			// folder relative to the main report.
			String imgPath = folder.getName() + "/" + getImageName(image);
			attrImpl.addAttribute(null, null, HTML.Attribute.SRC.toString(), "CDATA", imgPath);
			writer.emptyElement(HTML.Tag.IMG.toString(), attrImpl);
		} else if (attrImpl.getLength() > 0) {
			// no icon: an empty span still carries the indentation
			writer.emptyElement(HTML.Tag.SPAN.toString(), attrImpl);
		}
		if (linkedReportPath != null) {
			writer.textElement(HTML.Tag.A.toString(), HTML.Attribute.HREF.toString(), linkedReportPath, name);
		} else {
			writer.characters(name);
		}
		writer.endElement(HTML.Tag.TD.toString());
	}

	@Override
	protected void reportNode(IDiffNode node, int level) throws Exception {
		// Nodes that ReportUtil routes to byte-by-byte comparison under the threshold get no
		// linked text report.
		if (!ReportUtil.shouldCompareByteByByte(node, bbbThreshold)) {
			linkedReportPath = generateLinkedReport(node);
		}
		writer.startElement(HTML.Tag.TR.toString());
		super.reportNode(node, level);
		writer.endElement(HTML.Tag.TR.toString());
		// Reset after the row so the link does not carry over to the next node.
		linkedReportPath = null;
	}

	@Override
	protected void reportNodes(IStructDeltaModel sdModel) throws Exception {
		// Set before super.reportNodes so the value is in place before the rows are written. The
		// cast to long keeps the product from overflowing int: a preference of 2,097,152 KB gives
		// 2,147,483,648, one past the int range.
		bbbThreshold = 1024 * (long) sdModel.deltaDoc().preferences().getInt(PrefKey.D_COMP_BBB_THRESHOLD.toString());
		writer.textElement(HTML.Tag.H3.toString(), "Details");
		writer.startElementAttr(HTML.Tag.TABLE.toString(), HTML.Attribute.CLASS.toString(), "structureComparison");
		super.reportNodes(sdModel);
		writer.endElement(HTML.Tag.TABLE.toString());
	}

	private void reportProperty(Role role, IDiffNode dNode, StructProperty structProp) throws Exception {
		String propText = Differencer.getPropertyValueAsString(dNode.getElement(role), structProp);
		writer.textElement(HTML.Tag.TD.toString(), propText, attrImpl);
	}

	@Override
	protected void reportStart(Writer w) throws Exception {
		// The folder is only needed for icons and linked reports; the second isDirectory check
		// accepts a folder created concurrently after mkdir failed.
		Linked linked = config().linked;
		boolean needsFolder = showIcons || linked == Linked.ALL || linked == Linked.DIFFERENT || linked == Linked.SELECTED;
		// mkdir creates only the last directory, so the report file's parent folder must already
		// exist.
		if (needsFolder	&& !folder.isDirectory() && !folder.mkdir() && !folder.isDirectory()) {
        	throw new ReportException("Coudn''t create directory " + folder);
		}
		super.reportStart(w);
	}

	@Override
	protected String resourceDisplayName() {
		return "Folder";
	}

	private void writeImages() {
		ImageLoader imgLoader = new ImageLoader();
		imgLoader.data = new ImageData[1];
		boolean trace = LOG.isDebugEnabled();
		for (Map.Entry<Image, String> entry : img2File.entrySet()) {
			Image image = entry.getKey();
			ImageData data = image.getImageData();
			// The alpha array counts as usable when it has at least one byte per pixel, e.g. 400
			// for a 20x20 image.
			boolean safeData = data.alphaData == null || data.alphaData.length >= data.width * data.height;
			// Scaling happens only when neither side is 16, so a 16x32 icon is saved at its own
			// size.
			if (data.width != 16 && data.height != 16) {
				if (safeData) {
					data = data.scaledTo(16, 16);
				} else {
					byte[] alphaData = data.alphaData;
					// scaledTo never gets the short alpha array. It is put back only if it already
					// has 256 bytes, one per pixel of 16x16; otherwise the icon is saved without
					// alpha.
					data.alphaData = null;
					data = data.scaledTo(16, 16);
					if (alphaData != null) {
						if (alphaData.length == 256) {
							data.alphaData = alphaData;
						} else {
							LOG.warn("Lost alpha after scale for image: " + entry);
						}
					}
				}
			}
			// One loader and its one-slot data array are reused for every image.
			imgLoader.data[0] = data;
			File file = new File(folder, entry.getValue());
			imgLoader.save(file.getPath(), SWT.IMAGE_PNG);
			if (trace) {
				LOG.debug("Save image " + file.getName() + ": " + data.width + "x" + data.height + "  " + image.getBounds());
			}
		}
	}

}
