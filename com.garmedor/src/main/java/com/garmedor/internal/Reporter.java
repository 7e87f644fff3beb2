/*
 * Builds a DOM report of one or more diff models and writes it to a file through either an HTML
 * stylesheet or an XML transformer. All the work happens in the constructor, which calls
 * reportDiffModels. That method writes the configuration from the first model, then walks each
 * model's node tree recursively, emitting structure nodes, summaries, text diffs cut into spans,
 * and links to further reports. With calculateWork set, the same walk runs without writing
 * anything and only totals the work units for a progress monitor. Linked reports are child
 * Reporter instances that share the parent's image list and report counter. Only the root reporter
 * writes the collected images as PNG files.
 */
package com.garmedor.internal;

import com.garmedor.AbstractDiffModel;
import com.garmedor.App;
import com.garmedor.DiffDirection;
import com.garmedor.DiffResult;
import com.garmedor.DiffType;
import com.garmedor.DocType;
import com.garmedor.IDiffModel;
import com.garmedor.IDiffNode;
import com.garmedor.interfaces.IDoc;
import com.garmedor.interfaces.IElement;
import com.garmedor.IStructPropertyProvider;
import com.garmedor.MissingElement;
import com.garmedor.PrefKey;
import com.garmedor.Relation;
import com.garmedor.Role;
import com.garmedor.StructProperty;
import com.garmedor.differencer.range.Diff;
import com.garmedor.differencer.range.IDiffProvider;
import com.garmedor.interfaces.IFilter;
import com.garmedor.interfaces.IFilters;
import com.garmedor.internal.reports.Linked;
import com.garmedor.reports.IFilterInfoReporter;
import com.garmedor.resources.IResource;
import com.garmedor.ui.DiffColor;
import com.garmedor.ui.DiffPart;
import com.garmedor.ui.DiffView;
import com.garmedor.ui.IDiffSummary;
import com.garmedor.ui.IDiffSummaryItem;
import com.norvabex.AdaptableHelper;
import com.norvabex.StringUtil;
import com.norvabex.io.BooleanInputStreamResult;
import com.norvabex.io.FileUtil;
import com.norvabex.ui.ImageDataUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.RGB;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class Reporter {
	protected static final String CONFIG= "configuration"; //$NON-NLS-1$
    
	private static final String DATE= "date"; //$NON-NLS-1$
	private static final String DIFF_BACKGROUND= "background"; //$NON-NLS-1$
	private static final String DIFF_DIRECTION= "direction"; //$NON-NLS-1$
	private static final String DIFF_TYPE= "type"; //$NON-NLS-1$
	private static final String DOCUMENT_ELEMENT= "report"; //$NON-NLS-1$
	private static final String FILTERS= "filters"; //$NON-NLS-1$
	private static final String PREF_NAME= "name"; //$NON-NLS-1$
	private static final String PREF_VALUE= "value"; //$NON-NLS-1$
	private static final String PREFERENCE= "preference"; //$NON-NLS-1$
	private static final String PSEUDO_CONFLICT= "isPseudoConflict"; //$NON-NLS-1$
	private static final String ROLE= "role"; //$NON-NLS-1$
	
	/**
	 * Stands for "no value": a zero threshold, no direction bits, or the offset after a failed
	 * line lookup.
	 */
	private static final int NONE= 0;
	/**
	 * Marks a byte-by-byte threshold not yet read, a line lookup that failed, or a role with no
	 * relation.
	 */
	private static final int UNDETERMINED= -1;
	
	private final ReportConfig config;
	private final Reporter parent;
	private final boolean calculateWork;
	/**
	 * A one-element array, so that child reporters given the same array increment one shared
	 * counter for linked report file names.
	 */
	private final int[] reportCount;
	/**
	 * Images are collected during the walk and written at the end; child reporters share this
	 * list, so each distinct image gets one number across all linked reports.
	 */
	private final List<Image> images;
	private final int totalWork;
	private String folderName;
	private final String fileName;
	/**
	 * Holds UNDETERMINED until getCompareByteByByteMinSize reads it from preferences once and
	 * caches it.
	 */
	private long byteByByteMinSize;
	
	private static final Diff[] NO_POSITION_DIFFS= new Diff[0];
	private static final String DATE_FORMAT= "EEE MMM d HH:mm:ss yyyy"; //$NON-NLS-1$
	/**
	 * Maximum number of characters in one span element; inline diff boundaries can make spans
	 * shorter.
	 */
	private static final int MAX_SPAN_SIZE= 10;
	private static final String MERGE_TREE_NODE= "difference"; //$NON-NLS-1$
	private static final String MERGE_TREE_NODE_ELEMENT= "content"; //$NON-NLS-1$
	private static final String POSITION_DIFF= "difference"; //$NON-NLS-1$
	private static final String POSITION_DIFF_POSITION= "content"; //$NON-NLS-1$
	
	public Reporter(ReportConfig config, Map<IDiffModel, DiffView> mergeTrees, String fileName, boolean calculateWork) {
		this.byteByByteMinSize= UNDETERMINED;
		this.config= config;
		this.parent= null;
		this.fileName= fileName;
		this.calculateWork= calculateWork;
		// Linked reports and images are placed in this folder, relative to the folder of the
		// report file.
		this.folderName= FileUtil.getFileName(fileName, false) + "_files/"; //$NON-NLS-1$
		this.images= new ArrayList<Image>();
		this.reportCount= new int[1];
		// The whole report is built and written here, so getTotalWork is meaningful as soon as
		// construction returns.
		this.totalWork= reportDiffModels(mergeTrees, fileName);
	}
	
	/**
	 *  Creates a reporter for linked reporting. 
	 */
	private Reporter(Reporter parent, Map<IDiffModel, DiffView> mergeTrees, String fileName) {
		this.byteByByteMinSize= UNDETERMINED;
		this.config= parent.config;
		this.parent= parent;
		this.fileName= fileName;
		this.calculateWork= parent.calculateWork;
		// An empty folder name makes this report's nested links and image paths relative to its
		// own file, which already sits in the root's "_files/" folder. The root writes images to
		// root folder plus "_files/" plus the image number, which is where these relative paths
		// point.
		this.folderName= ""; //$NON-NLS-1$
		this.images= parent.images;
		this.reportCount= parent.reportCount;
		this.totalWork= reportDiffModels(mergeTrees, fileName);
	}
	
	private static String colorToString(RGB color) {
		return new StringBuilder("rgb(") //$NON-NLS-1$
			.append(color.red).append(",") //$NON-NLS-1$
			.append(color.green).append(",") //$NON-NLS-1$
			.append(color.blue).append(")").toString(); //$NON-NLS-1$
	}
	
	private String constructReportFilePath() {
		// Post-increment: the first linked report is numbered 0. With folderName "out_files/" and
		// extension "x", the third call yields "out_files/2.x".
		int nextNumber= this.reportCount[0]++;
		String formatExt= this.config.format.getExtension();
		return new StringBuilder(folderName)
			.append(nextNumber).append('.').append(formatExt).toString();
	}
	
	/**
	 * Returns null if no DOM builder can be configured; callers then produce no report. Otherwise
	 * the root element carries the creation time in DATE_FORMAT.
	 */
	private Document createDocument() {
		Document document;
		try {
			DocumentBuilderFactory factory= DocumentBuilderFactory.newInstance();
			DocumentBuilder builder= factory.newDocumentBuilder();
			document= builder.newDocument();
		} catch (ParserConfigurationException px) {
			document= null;
		}
		if (null != document) {
			Element root= document.createElement(DOCUMENT_ELEMENT);
			document.appendChild(root);
			DateFormat dateFormat= new SimpleDateFormat(DATE_FORMAT);
			root.setAttribute(DATE, dateFormat.format(new Date()));
		}
		return document;
	}
	
	/**
	 * Throws IllegalStateException for any format other than HTML or XML.
	 */
	private Transformer createTransformer() throws TransformerConfigurationException {
		Transformer transformer= null;
		TransformerFactory factory= TransformerFactory.newInstance();
		switch (this.config.format) {
		case HTML:
			{
				// The stylesheet is loaded as a class resource from this package.
				InputStream xslt= Reporter.class.getResourceAsStream("HTMLReport.xslt"); //$NON-NLS-1$
				assert null != xslt;
				try {
					transformer= factory.newTransformer(new StreamSource(xslt));
				} finally {
					// The stream is closed once the transformer is built, whether or not building
					// succeeded.
					if (null != xslt) {
						try {
							xslt.close();
						} catch (IOException iox) {
							// Nothing to do; the stylesheet has already been read.
						}
					}
				}
				// The output encoding is overridden only when one is configured; otherwise the
				// stylesheet's own setting applies.
				if (null != this.config.encoding ) {
					transformer.setOutputProperty(OutputKeys.ENCODING, this.config.encoding);
				}
			}
			break;
		case XML:
			transformer= App.instance().stateBoss().createXmlTransformer(this.config.encoding);
			break;
		default:
			throw new IllegalStateException("config.format"); //$NON-NLS-1$
		}
		return transformer;
	}
	
	private RGB getColor(Diff diff, DiffPart part, boolean isThreeWay) {
		return DiffColor.getColor(diff, part, isThreeWay, false);
	}
	
	private RGB getColor(Role role, IDiffNode node, DiffPart part) {
		return DiffColor.getColor(role, node, part);
	}
	
	/**
	 * Reads the threshold from the instance, configuration and default scopes in that order, and
	 * the first nonzero value wins. A missing preference node ends the search with 0. The result
	 * is multiplied by 1024, so a setting of 512 gives 524288. Zero disables the size check in
	 * shouldCompareByteByByte.
	 */
	private long getCompareByteByByteMinSize() {
		if (UNDETERMINED == this.byteByByteMinSize) {
			IScopeContext[] fileContextScopes= new IScopeContext[] {
					new InstanceScope(), new ConfigurationScope(), new DefaultScope() };
			for (IScopeContext scope: fileContextScopes) {
				IEclipsePreferences prefs= scope.getNode("com.garmedor.structure"); //$NON-NLS-1$
				if (null == prefs) {
					byteByByteMinSize= NONE;
					break;
				}
				String key= PrefKey.D_DIFF_BBB_THRESHOLD.toString();
				this.byteByByteMinSize= prefs.getInt(key, NONE);
				if (NONE != this.byteByByteMinSize) {
					break;
				}
			}
			this.byteByByteMinSize= this.byteByByteMinSize * 1024;
		}
		return this.byteByByteMinSize;
	}
	
	/**
	 * For root nodes the resource URI is used instead of the element name, so top-level entries
	 * show their full location. Other nodes, and roots without a resource, fall back to getName.
	 */
	private static String getName(IElement node, boolean compareNamesOnly) {
		IResource res= null;
		if (compareNamesOnly) {
			if (node instanceof IResource) {
				res= (IResource) node;
			} else if (node instanceof IDoc) {
				res= ((IDoc) node).resource();
			}
			if (res != null) {
				return res.getUri();
			}
		}
		return node.getName();
	}
	
	/**
	 * Adds an unseen image to the shared list, so the same Image instance always maps to the same
	 * number. For example, the third distinct image gets folderName plus "2.png". Returns an empty
	 * path only if the image can't be added and found.
	 */
	private String getImagePath(Image image) {
		int imageNumber= this.images.indexOf(image);
		if (-1 == imageNumber) {
			if (this.images.add(image)) {
				imageNumber= this.images.indexOf(image);
			}
			if (-1 == imageNumber) {
				return ""; //$NON-NLS-1$
			}
		}
		return new StringBuilder(folderName).append(imageNumber).append(".png").toString(); //$NON-NLS-1$
	}
	
	public int getTotalWork() {
		return this.totalWork;
	}
	
	/**
	 * Maps a null or empty result to the shared empty array, so reportDiff can test length without
	 * a null check.
	 */
	private static Diff[] getInlineDiffs(Diff enclosing, IDiffProvider model) {
		Collection<Diff> diffs= model.getInlineDiffs(enclosing);
		int diffCount;
		if (null == diffs || 0 >= (diffCount= diffs.size())) {
			return NO_POSITION_DIFFS;
		}
		return diffs.toArray(new Diff[diffCount]);
	}
	
	@SuppressWarnings("boxing")
	private void reportConfiguration(IDiffModel mergeTree, Node root) {
		IPreferenceStore prefs= mergeTree.diffDoc().preferences();
		Document doc= root.getOwnerDocument();
		Element config= doc.createElement(CONFIG);
		root.appendChild(config);
		// Holds flat pairs of preference key and report tag; the loop below steps by 2 to read
		// each pair.
		final String[] prefs2Report= {
					PrefKey.C_IGNORE_CHAR_CASE.toString(), Tag.IGNORE_CASE,
					PrefKey.C_IGNORE_DELIMITERS.toString(), Tag.IGNORE_DELIMITERS, 
					PrefKey.C_IGNORE_WHITESPACE.toString(), Tag.IGNORE_WHITESPACE
					};
		for (int i= 0; i < prefs2Report.length; i+= 2) {
			String key= prefs2Report[i];
			boolean prefValue= prefs.getBoolean(key);
			String attrValue= Boolean.toString(prefValue);
			Element element= doc.createElement(PREFERENCE);
			element.setAttribute(PREF_NAME, prefs2Report[i + 1]);
			element.setAttribute(PREF_VALUE, attrValue);
			config.appendChild(element);
		}
		IFilters filters;
		// Text reports list the model's own filters; other document types list the global text
		// filters instead.
		if (this.config.docType == DocType.TEXT) {
			filters= mergeTree.filters();
		} else {
			filters= App.instance().filterBoss().getGlobalFilters(DocType.TEXT);
		}
		reportRegexFilters(mergeTree, filters, prefs, config);
	}
	
	/**
	 * Adds one "difference" element for a text diff. For each role that has a document and a
	 * position, it emits the covered lines, and each line is split into spans coloured by the
	 * inline diffs they fall in.
	 */
	private void reportDiff(Diff diff, IDiffProvider model, boolean isThreeWay, Node mergeTree) {
		Document doc= mergeTree.getOwnerDocument();
		Element diffElement= doc.createElement(POSITION_DIFF);
		diffElement.setAttribute("class", "text"); //$NON-NLS-1$ //$NON-NLS-2$
		mergeTree.appendChild(diffElement);
		int typeAndDir= diff.typeAndDirection();
		if (typeAndDir != DiffType.SAME.value()) {
			reportDiffTypeAndDir(typeAndDir, diffElement);
		}
		Diff[] inlineDiffs= getInlineDiffs(diff, model);
		for (Role role: Role.values()) {
			IDocument doc1= model.getDocument(role);
			if (null == doc1) {
				continue;
			}
			Position pos= diff.getPosition(role);
			if (null == pos) {
				continue;
			}
			int startLine;
			int endLine;
			try {
				startLine= doc1.getLineOfOffset(pos.offset);
				// endLine is the line holding the diff's end offset; the loop below stops before
				// it.
				endLine= doc1.getLineOfOffset(pos.offset + pos.length);
			} catch (BadLocationException blx) {
				startLine= UNDETERMINED;
				endLine= UNDETERMINED;
			}
			// A diff that starts and ends on the same line, or whose lines can't be resolved,
			// gives no content element for that role.
			if ((UNDETERMINED == startLine) || (startLine == endLine)) {
				continue;
			}
			Element posElement= doc.createElement(POSITION_DIFF_POSITION);
			posElement.setAttribute(ROLE, role.toString());
			diffElement.appendChild(posElement);
			RGB bgColor= getColor(diff, DiffPart.BG, isThreeWay);
			if(null != bgColor) {
				posElement.setAttribute(DIFF_BACKGROUND, colorToString(bgColor));
			}
			for (int line= startLine; line < endLine; ++line) {
				int offset;
				String lineContent;
				try {
					IRegion lineRegion= doc1.getLineInformation(line);
					offset= lineRegion.getOffset();
					lineContent= doc1.get(offset, lineRegion.getLength());
				} catch (BadLocationException blx) {
					lineContent= null;
					offset= NONE;
				}
				// Empty lines and lines that can't be read are left out of the report.
				if (StringUtil.isEmpty(lineContent)) {
					continue;
				}
				Element lineElement= doc.createElement("line"); //$NON-NLS-1$
				lineElement.setAttribute("number", Integer.toString(line + 1)); //$NON-NLS-1$
				posElement.appendChild(lineElement);
				String[] spans= split(lineContent, MAX_SPAN_SIZE);
				// A span cut at an inline diff boundary keeps its remainder at the same index
				for (int i= 0; i < spans.length;) {
					String spanContent= spans[i];
					int spanLength= spanContent.length();
					int spanTypeAndDir= DiffType.SAME.value();
					RGB spanBackgroundColor= null;
					// Inline diffs are scanned in order and the first loop stops at the first one
					// starting after the current offset, so they are expected to be sorted by
					// offset.
					if (0 < inlineDiffs.length) {
						int cut= -1;
						for (Diff inlineDiff: inlineDiffs) {
							Position inlinePos= inlineDiff.getPosition(role);
							if (inlinePos.offset > offset) {
								break;
							}
							if (offset < (inlinePos.offset + inlinePos.length)) {
								// The span is cut where the covering inline diff ends, and the
								// span takes that diff's type and colour.
								cut= Math.min((inlinePos.offset + inlinePos.length) - offset, spanLength);
								spanTypeAndDir= inlineDiff.typeAndDirection();
								spanBackgroundColor= getColor(inlineDiff, DiffPart.FG, isThreeWay);
								break;
							}
						}
						// No inline diff covers the span start; the span is instead cut where the
						// next inline diff begins inside it. Example: span "abcdefghij" at offset
						// 100 with an inline diff at 104 of length 3. This branch cuts at 4,
						// emitting plain "abcd". The next pass covers "efg" with the diff's type.
						// The last pass emits "hij" plain.
						if (-1 == cut) {
							int spanEnd= offset + spanLength;
							for (Diff inlineDiff: inlineDiffs) {
								Position inlinePos= inlineDiff.getPosition(role);
								if ((offset < inlinePos.offset) && (inlinePos.offset <= spanEnd)) {
									cut= inlinePos.offset - offset;
									break;
								}
							}
						}
						// A cut strictly inside the span emits the prefix and leaves the remainder
						// in spans[i] for the next pass. Otherwise the whole span is emitted and i
						// advances.
						if ((0 < cut) && (cut < spanLength)) {
							spans[i]= spanContent.substring(cut);
							spanContent= spanContent.substring(0, cut);
							offset+= cut;
						} else {
							++i;
							offset+= spanLength;
						}
					} else {
						++i;
						offset+= spanLength;
					}
					Element spanElement= doc.createElement("span"); //$NON-NLS-1$
					lineElement.appendChild(spanElement);
					// A CDATA section keeps the line text as written, including markup characters.
					Text textNode= doc.createCDATASection(spanContent);
					spanElement.appendChild(textNode);
					if (spanTypeAndDir != DiffType.SAME.value()) {
						reportDiffTypeAndDir(spanTypeAndDir, spanElement);
					}
					if (null != spanBackgroundColor) {
						spanElement.setAttribute(DIFF_BACKGROUND, colorToString(spanBackgroundColor));
					}
				}
			}
		}
	}
	
	/**
	 * The masked bits 0xc give the direction and bit 0x10 flags a pseudo-conflict. Each attribute
	 * is written only when its bits are set.
	 */
	private void reportDiffTypeAndDir(int typeAndDir, Element element) {
		DiffType type= DiffType.fromValue(typeAndDir);
		element.setAttribute(DIFF_TYPE, type.toString());
		int dir= typeAndDir & 0xc;
		if (NONE != dir) {
			element.setAttribute(DIFF_DIRECTION, DiffDirection.displayName(dir));
		}
		boolean peudo= (0x10 == (typeAndDir & 0x10));
		if (peudo) {
			element.setAttribute(PSEUDO_CONFLICT, Boolean.toString(peudo));
		}
	}
	
	private int reportDiffModel(IDiffModel diffModel, DiffView diffView, Node parent) {
		Document doc= parent.getOwnerDocument();
		Element elDiffModel= doc.createElement(Tag.MERGE_TREE);
		parent.appendChild(elDiffModel);
		IDiffSummary summary;
		// Summaries are skipped while only calculating work.
		if (false == this.calculateWork && null != (summary= diffModel.getSummary())) {
			reportSummary(summary, elDiffModel);
		}
		IProgressMonitor monitor= this.config.monitor;
		int totalWork= reportDiffNode(diffModel.rootNode(), diffView, elDiffModel, monitor);
		if (false == this.calculateWork && (diffModel instanceof IFilterInfoReporter)) {
			IFilterInfoReporter reporter= (IFilterInfoReporter) diffModel;
			if (!monitor.isCanceled()) {
				// Filter information is attached to the parent (the report root), not to this
				// comparison element.
				reporter.reportFilterInfo(parent);
			}
		}
		// One extra work unit counts the model itself.
		++totalWork;
		monitor.worked(1);
		return totalWork;
	}
	
	private int reportDiffModels(Map<IDiffModel, DiffView> mergeTrees, String fullFileName) {
		int totalWork= 0;
		IProgressMonitor monitor= this.config.monitor;
		if (monitor.isCanceled()) {
			return totalWork;
		}
		Document reportDoc= createDocument();
		if (null == reportDoc) {
			return totalWork;
		}
		// Work report starts here.
		boolean configCreated= false;
		Element root= reportDoc.getDocumentElement();
		// Cancellation is checked before each model, so a cancelled run stops between models and
		// writes no file.
		for(Map.Entry<IDiffModel, DiffView> entry: mergeTrees.entrySet()) {
			if (monitor.isCanceled()) {
				break;
			}
			IDiffModel mergeTree= entry.getKey();
			DiffView diffView= entry.getValue();
			// The configuration block is written once, from the first model in the map's iteration
			// order.
			if (!configCreated) {
				reportConfiguration(mergeTree, root);
				configCreated= true;
			}
			totalWork+= reportDiffModel(mergeTree, diffView, root);
		}
		if (monitor.isCanceled()) {
			return totalWork;
		}
		File file= new File(fullFileName);
		if (!this.calculateWork) {
			File folder= file.getParentFile();
			// Only the immediate parent folder is created; mkdir does not create missing
			// ancestors.
			if (!folder.exists()) {
				folder.mkdir();
				// TODO May throw SecurityException
			}
			try {
				Transformer transformer= createTransformer();
				Source source= new DOMSource(reportDoc);
				Result output= new StreamResult(file);
				transformer.transform(source, output);
			} catch (TransformerException tx) {
				// A failed transform clears file, so the image writing below is skipped.
				file= null;
				// TODO Show error message
				tx.printStackTrace();
			}
		}
		// One work unit for writing the report file.
		++totalWork;
		monitor.worked(1);
		// Only the root reporter writes images. Children add to the shared list and reference
		// paths that the root's writeImages later fills.
		if ((null == this.parent) && (null != file)) {
			File folder= file.getParentFile();
			totalWork+= writeImages(folder);
		}
		// Work report ends here.
		return totalWork;
	}
	
	/**
	 * Emits a "difference" element for a node, then recurses into its children. It then attaches
	 * either a linked report or text diffs, unless the node is to be compared byte by byte.
	 * Returns the work counted for this subtree.
	 */
	private int reportDiffNode(IDiffNode diffNode, DiffView diffView, Node parent, IProgressMonitor monitor) {
		int totalWork= 0;
		// Nodes for which isFiltered() is false are not reported and add no work.
		if (!diffNode.isFiltered()) {
			return totalWork;
		}
		// Work report starts here.
		Document doc= parent.getOwnerDocument();
		Element elNode= doc.createElement(MERGE_TREE_NODE);
		elNode.setAttribute("class", "structure"); //$NON-NLS-1$ //$NON-NLS-1$
		parent.appendChild(elNode);
		
		DiffResult res= diffNode.getResult();
		int typeAndDir= DiffResult.getTypeAndDirection(res);
		if (typeAndDir != DiffType.SAME.value()) {
			reportDiffTypeAndDir(typeAndDir, elNode);
		}
		// Only the root node of a model has no parent, and its names are shown as resource URIs.
		boolean compareNamesOnly= (null == diffNode.parent());
		boolean threeWay= diffNode.model().isThreeWay();
		for (Role role: Role.values()) {
			// In work-calculation mode no role content is built; the node still counts one unit.
			if (this.calculateWork || monitor.isCanceled()) {
				break;
			}
			IElement node= diffNode.getElement(role);
			if (null == node || node instanceof MissingElement) {
				continue;
			}
			String name= getName(node, compareNamesOnly);
			if (StringUtil.isEmpty(name)) {
				continue;
			}
			Element nameElement= doc.createElement(MERGE_TREE_NODE_ELEMENT);
			nameElement.setAttribute(ROLE, role.toString());
			elNode.appendChild(nameElement);
			RGB bgColor= getColor(role, diffNode, DiffPart.BG);
			if (null != bgColor) {
				nameElement.setAttribute(DIFF_BACKGROUND, colorToString(bgColor));
			}
			Image icon= diffView.getImage(role, diffNode);
			if (null != icon) {
				nameElement.setAttribute("image", getImagePath(icon)); //$NON-NLS-1$
			}
			// Only some roles get a relation: in three-way mode FIRST gets 1 and ANCESTOR gets 2,
			// and in two-way mode FIRST gets 0. Every other role stays UNDETERMINED, and
			// Relation.isValid decides whether a diff count is looked up.
			int relation= UNDETERMINED;
			if (threeWay) {
				if (role == Role.FIRST) {
					relation= 1;
				} else if (role == Role.ANCESTOR) {
					relation= 2;
				}
			} else {
				if (role == Role.FIRST) {
					relation= 0;
				}
			}
			if (Relation.isValid(relation)) {
				int diffCount= DiffResult.getDiffCount(res, relation);
				if (0 < diffCount) {
					nameElement.setAttribute("diffCount", Integer.toString(diffCount)); //$NON-NLS-1$
				}
			}
			Text nameElementText= doc.createTextNode(name);
			nameElement.appendChild(nameElementText);
		}
		// Work report ends here.
		monitor.worked(++totalWork);
		for(IDiffNode child: diffNode.getChildren(false)) {
			if (monitor.isCanceled()) {
				break;
			}
			totalWork+= reportDiffNode(child, diffView, elNode, monitor);
		}
		if (monitor.isCanceled()) {
			return totalWork;
		}
		// Nodes compared byte by byte get no linked report and no text diffs.
		if (shouldCompareByteByByte(diffNode)) {
			return totalWork++;
		}
		IDiffModel linkedModel= null;
		Linked linked= this.config.linked;
		// ALL and DIFFERENT both adapt every node here. For DIFFERENT, reportLinkedNode later
		// drops models whose root is unchanged.
		if (linked == Linked.ALL ||
				(linked == Linked.DIFFERENT) ||
				(linked == Linked.SELECTED && diffNode.isSelected())) {
			linkedModel= (IDiffModel) AdaptableHelper.getAdapter(diffNode, IDiffModel.class);
		}
		if (null != linkedModel) {
			totalWork+= reportLinkedNode(linkedModel, diffView, elNode);
		} else {
			// Without a linked model, the node's text diffs are reported inline if it adapts to a
			// diff provider.
			IDiffProvider model= (IDiffProvider) AdaptableHelper.getAdapter(diffNode, IDiffProvider.class);
			if (null != model) {
				totalWork+= reportDiffProvider(model, threeWay, elNode);
			}
		}
		return totalWork;
	}
	
	/**
	 * Work equals the number of diffs even in work-calculation mode, so the count is known before
	 * any diff is written. Progress is only advanced while actually reporting.
	 */
	private int reportDiffProvider(IDiffProvider model, boolean threeWay, Node parent) {
		Diff[] diffs= model.getDiffs();
		int totalWork;
		if (null == diffs) {
			totalWork= 0;
		} else {
			totalWork= diffs.length;
		}
		if (!this.calculateWork && 0 < totalWork ) {
			IProgressMonitor monitor= this.config.monitor;
			for (Diff diff: diffs) {
				if (monitor.isCanceled()) {
					break;
				}
				reportDiff(diff, model, threeWay, parent);
				monitor.worked(1);
			}
		}
		return totalWork;
	}
	
	private int reportLinkedNode(IDiffModel linkedModel, DiffView diffView, Element parent) {
		// With DIFFERENT, a linked model whose root result is SAME gets no report and no link.
		if (this.config.linked == Linked.DIFFERENT) {
			DiffResult rootResult= linkedModel.rootNode().getResult();
			DiffType diffType= DiffResult.getDiffType(rootResult);
			if (DiffType.SAME == diffType) {
				return 0;
			}
		}
		Map<IDiffModel, DiffView> mergeTrees= new HashMap<IDiffModel, DiffView>();
		mergeTrees.put(linkedModel, diffView);
		File reportFile= new File(this.fileName);
		File reportFolder= reportFile.getParentFile();
		// Takes the next shared number, so sibling and nested linked reports never reuse a file
		// name.
		String linkedFileName= constructReportFilePath();
		File linkedReportFile= new File(reportFolder, linkedFileName);
		String linkedFullFileName= linkedReportFile.getPath();
		// The child reporter builds and writes its report inside its constructor.
		Reporter reporter= new Reporter(this, mergeTrees, linkedFullFileName);
		// The link is relative to this report's folder, matching where the child file is written.
		parent.setAttribute("href", linkedFileName); //$NON-NLS-1$
		return reporter.getTotalWork();
	}

	private void reportRegexFilters(IDiffModel mergeTree, IFilters filters, IPreferenceStore prefs, Node root) {
		Document doc= root.getOwnerDocument();
		int count= filters.count();
		// The filters element is created whenever filters exist, even if none of them are enabled
		// regex filters.
		if (0 < count) {
			Element elFilters= doc.createElement(FILTERS);
			elFilters.setAttribute("class", "files"); //$NON-NLS-1$ //$NON-NLS-1$
			root.appendChild(elFilters);
			for(IFilter filter: filters.getAll()) {
				if (!filter.isEnabled()) {
					continue;
				}
				if (filter.isRegex()) {
					// Each enabled regex filter writes its own details into the filters element.
					filter.report(elFilters);
				}
			}
		}
	}
	
	/**
	 * Summaries form a chain through nextSummary; each one becomes a sibling summary element under
	 * the same parent.
	 */
	private void reportSummary(IDiffSummary summary, Node parent) {
		Document doc= parent.getOwnerDocument();
		Element elSummary= doc.createElement(Tag.SUMMARY);
		parent.appendChild(elSummary);
		String description= summary.description();
		if (!StringUtil.isEmpty(description)) {
			Element elDescription= doc.createElement(Tag.SUMMARY_DESCRIPTION);
			Text desctext= doc.createCDATASection(description);
			elDescription.appendChild(desctext);
			elSummary.appendChild(elDescription);
		}
		String[] items= summary.properties();
		// The characteristic names are written first as header entries, then each item reports a
		// value per characteristic.
		reportSummaryDiffTypes(items, elSummary);
		reportSummaryItems(summary.getItems(), items, elSummary);
		IDiffSummary nextSummary= summary.nextSummary();
		if (null != nextSummary) {
			reportSummary(nextSummary, parent);
		}
	}
	
	private void reportSummaryDiffTypes(String[] items, Node parent) {
		Document doc= parent.getOwnerDocument();
		for(String item: items) {
			Element it= doc.createElement(Tag.SUMMARY_CHARACTERISTIC);
			it.setAttribute(Tag.SUMMARY_ITEM_CHARACTERISTIC, item.toString());
			parent.appendChild(it);
		}
	}

	/**
	 * An item with no sub-items writes one entry per characteristic that has a non-null value. An
	 * item with sub-items instead nests them, with no values of its own.
	 */
	private void reportSummaryItem(IDiffSummaryItem item, String[] diffTypes, Node parent) {
		Document doc= parent.getOwnerDocument();
		Element elItem= doc.createElement(Tag.SUMMARY_ITEM);
		parent.appendChild(elItem);
		String name= item.name();
		if (null != name) {
			elItem.setAttribute(Tag.SUMMARY_ITEM_NAME, name);
		}
		if (0 >= item.itemCount()) {
			for(String diffType: diffTypes) {
				Object value= item.getValue(diffType);
				if (null == value) {
					continue;
				}
				Element it= doc.createElement(Tag.SUMMARY_CHARACTERISTIC);
				it.setAttribute(Tag.SUMMARY_ITEM_CHARACTERISTIC, diffType.toString());
				it.setAttribute(Tag.SUMMARY_ITEM_VALUE, value.toString());
				elItem.appendChild(it);
			}
			return;
		}
		reportSummaryItems(item.items(), diffTypes, elItem);
	}
	
	private void reportSummaryItems(IDiffSummaryItem[] items, String[] diffTypes, Node parent) {
		for(IDiffSummaryItem item: items) {
			reportSummaryItem(item, diffTypes, parent);
		}
	}

	/**
	 * First, any role whose element reports a SIZE above the preference threshold forces
	 * byte-by-byte comparison. Then the roles for the model's mode are checked in order; missing
	 * elements are skipped. The first element that is present decides the answer. A resource
	 * larger than 1048576, or a non-directory resource whose detected content type is binary,
	 * returns true. A directory, a read error, or a present element that is not a resource ends
	 * the search with false.
	 */
	private boolean shouldCompareByteByByte(IDiffNode diffNode) {
		long minSize= getCompareByteByByteMinSize();
		if (0 != minSize) {
			for (Role role: Role.values()) {
				Object element= diffNode.getElement(role);
				if (element instanceof IStructPropertyProvider) {
					IStructPropertyProvider existing= (IStructPropertyProvider) element;
					Long size= (Long) existing.getValue(StructProperty.SIZE);
					if (null != size && size > minSize) {
						return true;
					}
				}
			}
		}
		Set<Role> structRoles= Role.roles(diffNode.model().isThreeWay());
		for(Role role: structRoles) {
			Object element= diffNode.getElement(role);
			if (element instanceof IResource) {
				IResource res= (IResource) element;
				if (res.getSize() > 1048576L) {
					return true;
				}
				BooleanInputStreamResult isBinary= null;
				try {
					if (!res.isDirectory()) {
						// For a regular file the content type detection is the final answer; later
						// roles are not checked.
						return App.instance().contentTypeBoss().detectType(res).isBinary();
					}
				} catch (IOException x) {
					isBinary= null;
				}
				if (null != isBinary && isBinary.value) {
					return true;
				}
				break;
			} else if (!AbstractDiffModel.isMissing(element)) {
				break;
			}
		}
		return false;
	}

	/**
	 * Cuts s into pieces of at most maxLength characters using ceiling division. A 23-character
	 * line with maxLength 10 gives pieces of 10, 10 and 3. An empty string gives no pieces.
	 */
	private static String[] split(String s, int maxLength) {
		int length= s.length();
		int splitCount= (length + maxLength - 1) / maxLength;
		int start= NONE;
		String[] splits= new String[splitCount];
		for (int i= 0; i < splitCount; ++i) {
			int end= start + maxLength; 
			if (end > length) {
				end= length;
			}
			splits[i]= s.substring(start, end);
			start= end;
		}
		return splits;
	}

	private int writeImages(File folder) {
		IProgressMonitor monitor= this.config.monitor;
		// In work-calculation mode each collected image counts one unit and nothing is written.
		if (this.calculateWork) {
			int totalWork= this.images.size();
			monitor.worked(totalWork);
			return totalWork;
		}
		ImageLoader loader= new ImageLoader();
		// One loader is reused, and its single data slot is replaced for each image before saving.
		loader.data= new ImageData[1];
		int totalWork= 0;
		for(Image image: this.images) {
			if (monitor.isCanceled()) {
				break;
			}
			loader.data[0]= ImageDataUtil.setAlpha(image.getImageData(), 1.0);
			// The image path is resolved against the report folder, which puts each file under
			// "_files/" at the same path the report elements reference.
			String relPath= getImagePath(image);
			File file= new File(folder, relPath);
			File imageFolder= file.getParentFile();
			if (!imageFolder.exists()) {
				imageFolder.mkdir();
				// TODO May throw SecurityException
			}
			loader.save(file.getAbsolutePath(), SWT.IMAGE_PNG);
			++totalWork;
			monitor.worked(1);
		}
		return totalWork;
	}

	/**
	 * Element and attribute names used in the report markup. SUMMARY_ITEM_CHARACTERISTIC and
	 * SUMMARY_ITEM_NAME share the value "name" but go on different elements.
	 */
	private static final class Tag {
		private static final String IGNORE_CASE= "ignoreCharacterCase"; //$NON-NLS-1$
		private static final String IGNORE_DELIMITERS= "ignoreLineDelimiters"; //$NON-NLS-1$
		private static final String IGNORE_WHITESPACE= "ignoreWhitespace"; //$NON-NLS-1$
		private static final String MERGE_TREE= "comparison"; //$NON-NLS-1$
		private static final String SUMMARY= "summary";
		private static final String SUMMARY_CHARACTERISTIC= "cc";
		private static final String SUMMARY_DESCRIPTION= "description";
		private static final String SUMMARY_ITEM= "item";
		private static final String SUMMARY_ITEM_CHARACTERISTIC= "name";
		private static final String SUMMARY_ITEM_NAME= "name";
		private static final String SUMMARY_ITEM_VALUE= "value";

	}
}
