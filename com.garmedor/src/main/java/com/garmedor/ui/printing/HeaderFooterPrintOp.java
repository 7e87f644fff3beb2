/*
 * Base for print jobs that draw a header and footer around each page's body. run() starts the
 * printer job and first runs a copy of the operation made by newInstance against a null printer,
 * with muted progress, to count pages. That count and the date become tags, and then the
 * subclass's print() opens pages with startPage and closes them with endPage. endPage draws the
 * header and footer, whose heights are measured once and taken off the printable area. Text
 * layouts may be cached by text, width and alignment and handed from the counting run to the real
 * one.
 */
package com.garmedor.ui.printing;

import com.garmedor.App;
import com.garmedor.PrefKey;
import com.garmedor.Relation;
import com.garmedor.internal.ui.printing.NullPrinter;
import com.garmedor.internal.ui.printing.dialogs.PageSetupDialog;
import com.garmedor.script.Role;
import com.garmedor.ui.UIMsg;
import com.norvabex.StringUtil;
import com.norvabex.io.FileUtil;
import com.norvabex.util.OS;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.ProgressMonitorWrapper;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextLayout;

public abstract class HeaderFooterPrintOp implements Runnable {

	/**
	 * Gap in device units around each header and footer rule; the body loses two gaps above it and
	 * two below it.
	 */
	private static final int HEADER_FOOTER_SPACING = 3;
	protected static final int CANNOT_START_PAGE = Integer.MIN_VALUE;

	/**
	 * Layout cache keyed by text, width and alignment. Only the first layout added for a key is
	 * kept, and dispose releases every cached layout.
	 */
	private static class TextLayouts {

		private static class TextLayoutKey {

			public final String text;
			public final int width;
			public final int alignment;
			/**
			 * Zero until first computed. A real hash of zero is recomputed on every call, which
			 * still gives the same result.
			 */
			private volatile int hashCode;

			public TextLayoutKey(String text, int width, int alignment) {
				this.text = text;
				this.width = width;
				this.alignment = alignment;
			}

			@Override
			public boolean equals(Object o) {
				if (this == o) {
					return true;
				}
				if (!(o instanceof TextLayoutKey)) {
					return false;
				}
				TextLayoutKey other = (TextLayoutKey) o;
				if (width != other.width || alignment != other.alignment
						|| !text.equals(other.text)) {
					return false;
				}
				return true;
			}

			@Override
			public int hashCode() {
				int result = hashCode;
				if (result == 0) {
					result = 17;
					result = 31 * result + text.hashCode();
					result = 31 * result + width;
					result = 31 * result + alignment;
					hashCode = result;
				}
				return result;
			}

		}

		private Map<TextLayoutKey, TextLayout> entries = new HashMap<TextLayoutKey, TextLayout>();

		public TextLayouts() {
		}

		public void add(String text, int width, int alignment,
				TextLayout txLayout) {
			TextLayoutKey key = new TextLayoutKey(text, width, alignment);
			// A layout offered under an existing key is not stored, so contains() is false for it
			// and disposeTextLayout releases it as usual.
			if (!entries.containsKey(key)) {
				entries.put(key, txLayout);
			}
		}

		/**
		 * Scans every cached value by equality, so its cost grows with the cache size.
		 */
		public boolean contains(TextLayout layout) {
			return entries.containsValue(layout);
		}

		public void dispose() {
			for (TextLayout txLayout : entries.values()) {
				txLayout.dispose();
			}
			entries.clear();
		}

		public TextLayout get(String text, int width, int alignment) {
			TextLayoutKey key = new TextLayoutKey(text, width, alignment);
			return entries.get(key);
		}

	}

	/**
	 * Splits one header or footer row across the width. The center column takes its text's
	 * unwrapped width, capped at the full width. Left and right share the rest, with right taking
	 * the odd unit: width 1000 and center 301 give left 349 and right 350. Height is the tallest
	 * of the three texts wrapped at their widths.
	 */
	private class HeaderFooterInfo {

		public final int centerWidth;
		public final int height;
		public final int leftWidth;
		public final int rightWidth;

		public HeaderFooterInfo(int width, String left, String center,
				String right) {
			this.centerWidth = Math
					.min(textExtent(center, -1, SWT.CENTER).x, width);
			this.leftWidth = (width - this.centerWidth) / 2;
			this.rightWidth = width - this.leftWidth - this.centerWidth;
			this.height = Math
					.max(Math.max(
							textExtent(left, this.leftWidth, SWT.LEFT).y,
							textExtent(center, this.centerWidth, SWT.CENTER).y),
							textExtent(right, this.rightWidth, SWT.RIGHT).y);
		}

	}

	/** The counting run's font, which its handed-on layouts still use; disposed with them. */
	private Font calcFont;

	/**
	 * False only on the counting copy, so its run() leaves alive the layouts and font that this
	 * operation takes over.
	 */
	private boolean canDispose = true;

	private Device device;
	/**
	 * Set on the counting copy so its doRun skips a nested page count.
	 */
	private boolean estimating = false;
	private Font font;
	private HeaderFooterInfo ftrInfo;

	private IPrinterGC gc;
	private HeaderFooterInfo hdrInfo;
	/**
	 * True for a null printer; drawing calls then do nothing and only pagination runs.
	 */
	private final boolean headless;
	/**
	 * Raised by startPage, so it is the current page number during printing and the total page
	 * count after a run.
	 */
	private int pageIx;
	protected final IProgressMonitor pm;
	private final IPrinter printer;
	private Point printerDPI;

	/**
	 * Body area after the header, footer and gaps are removed; computed once by getPrintableArea.
	 */
	private Rectangle rcPage;
	private final Map<String, Object> tagValues = new HashMap<String, Object>();
	private boolean threeWay = false;

	/**
	 * Null unless the counting copy created one on OS X, in which case it is handed to this
	 * operation and shared by the real run.
	 */
	private TextLayouts txLayouts;

	/**
	 * A null monitor is replaced so that the code can call the monitor without null checks.
	 */
	protected HeaderFooterPrintOp(IPrinter printer, IProgressMonitor pm) {
		this.printer = printer;
		this.pm = pm != null ? pm : new NullProgressMonitor();
		this.headless = this.printer instanceof NullPrinter;
	}

	// Runs a copy of this operation against a null printer to count the pages.
	private int computePageCount() {
		IPrinter printer = new NullPrinter(this.printer);
		try {
			// Forwards cancellation and work to the outer monitor but drops task names and
			// begin/done, so the outer calculating task stays shown.
			IProgressMonitor pm = new ProgressMonitorWrapper(this.pm) {
				@Override
				public void beginTask(String name, int totalWork) {
				}

				@Override
				public void done() {
				}

				@Override
				public void setTaskName(String name) {
				}

				@Override
				public void subTask(String name) {
				}
			};
			HeaderFooterPrintOp calcOp = newInstance(printer, pm);
			if (calcOp == null) {
				// With no copy to run, the page count is zero.
				return 0;
			}
			calcOp.estimating = true;
			if (OS.OSX) {
				calcOp.txLayouts = new TextLayouts();
			}
			// The copy keeps its font and layouts after run() because the lines below pass them to
			// this operation. The layouts were made with that font, so both are released together
			// in this operation's dispose.
			calcOp.canDispose = false;
			calcOp.run();
			this.txLayouts = calcOp.txLayouts;
			this.calcFont = calcOp.font;
			return calcOp.pageIx;
		} finally {
			printer.dispose();
		}
	}

	protected TextLayout createTextLayout(String text, int width) {
		return createTextLayout(text, width, SWT.LEFT);
	}

	/**
	 * On a cache hit the stored layout is returned, and its font is the one it was built with.
	 * Width 0 leaves wrapping unset. Results must be released through disposeTextLayout so that
	 * cached layouts survive.
	 */
	protected TextLayout createTextLayout(String text, int width, int alignment) {
		if (this.txLayouts != null) {
			TextLayout txLayout = this.txLayouts.get(text, width, alignment);
			if (txLayout != null) {
				return txLayout;
			}
		}
		TextLayout txLayout = new TextLayout(this.device);
		txLayout.setAlignment(alignment);
		txLayout.setFont(this.font);
		txLayout.setText(text);
		if (width != 0) {
			txLayout.setWidth(width);
		}
		if (this.txLayouts != null) {
			this.txLayouts.add(text, width, alignment, txLayout);
		}
		return txLayout;
	}

	protected void dispose() {
		if (this.txLayouts != null) {
			this.txLayouts.dispose();
		}
		if (this.font != null) {
			this.font.dispose();
		}
		if (this.calcFont != null) {
			this.calcFont.dispose();
		}
	}

	protected void disposeTextLayout(TextLayout textLayout) {
		if (this.txLayouts == null || !this.txLayouts.contains(textLayout)) {
			textLayout.dispose();
		}
	}

	protected void doRun() {
		// A headless job gets an empty name. If the printer refuses the job, nothing is printed
		// and endJob is not called.
		if (this.printer.startJob(this.headless ? "" : getJobName())) { //$NON-NLS-1$
			setTagValue("<DateTime/>", new Date()); //$NON-NLS-1$
			int pageCount = 0;
			if (!this.estimating) {
				this.pm.beginTask(UIMsg.HeaderFooterPrintOp_calculating, -1);
				// When estimating, pageCount stays 0, so the printing task starts with zero total
				// work.
				pageCount = computePageCount();
				this.pm.done();
				if (!this.pm.isCanceled()) {
					// A canceled count leaves the tag unset, and printing below is skipped too.
					setTagValue("<PageCount/>", pageCount); //$NON-NLS-1$
				}
			}
			// Reset before printing so the first startPage makes it 1, whatever the counting run
			// did.
			this.pageIx = 0;
			if (!this.pm.isCanceled()) {
				this.pm.beginTask(UIMsg.HeaderFooterPrintOp_printing,
						pageCount);
				print();
				// Closes the last page that print() left open, and draws its header and footer;
				// its progress counts before the task is done.
				endPage();
				this.pm.done();
			}
			this.printer.endJob();
		}
	}

	protected void drawImage(Image image, int x, int y, int width, int height) {
		if (!this.headless) {
			this.gc.drawImage(image, x, y, width, height);
		}
	}

	protected void drawLine(int x1, int y1, int x2, int y2) {
		drawLine(x1, y1, x2, y2, this.gc.getForeground());
	}

	protected void drawLine(int x1, int y1, int x2, int y2, Color c) {
		if (!this.headless && c != null) {
			Color oldFg = this.gc.getForeground();
			try {
				this.gc.setForeground(c);
				this.gc.drawLine(x1, y1, x2, y2);
			} finally {
				this.gc.setForeground(oldFg);
			}
		}
	}

	protected void drawRectangle(int x, int y, int width, int height, Color c,
			int invisibleSide) {
		if (!this.headless && c != null) {
			Color oldFg = this.gc.getForeground();
			try {
				this.gc.setForeground(c);
				// invisibleSide names one SWT side to leave out. Any other value draws all four
				// edges.
				if (invisibleSide != SWT.TOP) {
					this.gc.drawLine(x, y, x + width, y);
				}
				if (invisibleSide != SWT.BOTTOM) {
					this.gc.drawLine(x, y + height, x + width, y + height);
				}
				if (invisibleSide != SWT.LEFT) {
					this.gc.drawLine(x, y, x, y + height);
				}
				if (invisibleSide != SWT.RIGHT) {
					this.gc.drawLine(x + width, y, x + width, y + height);
				}
			} finally {
				this.gc.setForeground(oldFg);
			}
		}
	}

	protected void drawText(String text, int x, int y, int width) {
		drawText(text, x, y, width, -1);
	}

	protected void drawText(String text, int x, int y, int width, int height) {
		drawText(text, x, y, width, height, SWT.LEFT);
	}

	protected void drawText(String text, int x, int y, int width, int height,
			Color foreground) {
		drawText(text, x, y, width, height, SWT.LEFT, foreground);
	}

	protected void drawText(String text, int x, int y, int width, int height,
			int alignment) {
		drawText(text, x, y, width, height, alignment, null);
	}

	/**
	 * Clips only when both width and height are given, not -1. Clip, color and layout are restored
	 * or released in finally even if drawing throws.
	 */
	protected void drawText(String text, int x, int y, int width, int height,
			int alignment, Color clrFg) {
		if (this.headless || StringUtil.isEmpty(text)) {
			return;
		}
		TextLayout txLayout = createTextLayout(text, width, alignment);
		Rectangle rcClip = null;
		Color clrOldFg = null;
		try {
			if (width != -1 && height != -1) {
				rcClip = this.gc.getClipping();
				this.gc.setClipping(x, y, width, height);
			}
			if (clrFg != null) {
				clrOldFg = this.gc.getForeground();
				this.gc.setForeground(clrFg);
			}
			this.gc.drawText(txLayout, x, y);
		} finally {
			if (rcClip != null) {
				this.gc.setClipping(rcClip.x, rcClip.y, rcClip.width,
						rcClip.height);
			}
			if (clrOldFg != null) {
				this.gc.setForeground(clrOldFg);
			}
			disposeTextLayout(txLayout);
		}
	}

	protected void drawText(String text, Rectangle rcDraw) {
		drawText(text, rcDraw.x, rcDraw.y, rcDraw.width, rcDraw.height,
				SWT.LEFT);
	}

	/**
	 * Does nothing when no page is open. Clearing gc is what lets the next startPage succeed.
	 */
	protected void endPage() {
		if (this.gc != null) {
			if (!this.headless) {
				printHeader();
				printFooter();
			}
			this.printer.endPage();
			this.pm.worked(1);
			this.gc = null;
		}
	}

	private String expandTags(String templ) {
		if (templ != null) {
			// The page number is replaced first, then every tag in TAGS_ALL; unset tags become
			// empty text.
			templ = StringUtil.replace(templ, "<PageNumber/>", //$NON-NLS-1$
					Integer.toString(this.pageIx));
			for (String tag : PageSetupDialog.TAGS_ALL) {
				Object value = getTagValue(tag);
				templ = StringUtil.replace(templ, tag, value == null ? "" //$NON-NLS-1$
						: StringUtil.makeSafe(value.toString()));
			}
		}
		return templ;
	}

	protected void fillRectangle(int x, int y, int width, int height, Color bg) {
		if (bg != null) {
			Color oldBg = this.gc.getBackground();
			try {
				this.gc.setBackground(bg);
				this.gc.fillRectangle(x, y, width, height);
			} finally {
				this.gc.setBackground(oldBg);
			}
		}
	}

	protected Font getFont() {
		return this.font;
	}

	private String getFooter(PrefKey footer) {
		String template = App.instance().printBoss().getPageSetup()
				.getFooter(footer);
		if (template.isEmpty()) {
			return template;
		}
		// The added leading newline puts an empty line above the footer text, and that line counts
		// in the measured footer height. Empty templates stay empty and take no height.
		if (!template.startsWith("\r") && !template.startsWith("\n")) { //$NON-NLS-1$ //$NON-NLS-2$
			template = "\n" + template; //$NON-NLS-1$
		}
		return expandTags(template);
	}

	protected int getFooterHeight() {
		// Called for its side effect of computing the header and footer info before ftrInfo is
		// read.
		getPrintableArea();
		return this.ftrInfo.height;
	}

	private String getHeader(PrefKey header) {
		String templ = App.instance().printBoss().getPageSetup()
				.getHeader(header, this.threeWay);
		if (templ.isEmpty()) {
			return templ;
		}
		// The added trailing newline gives an empty line below the header text, and that line is
		// included in the header height.
		if (!templ.endsWith("\r") && !templ.endsWith("\n")) { //$NON-NLS-1$ //$NON-NLS-2$
			templ += "\n"; //$NON-NLS-1$
		}
		return expandTags(templ);
	}

	protected String getJobName() {
		StringBuffer jobName = new StringBuffer();
		// Joins the name tags of the roles in Relation.roles order with '-', skipping roles whose
		// tag is unset.
		for (Role role : Relation.roles(this.threeWay)) {
			Object tagValue = getTagValue(PageSetupDialog.NAME_TAGS.get(role));
			if (tagValue == null) {
				continue;
			}
			if (jobName.length() > 0) {
				jobName.append('-');
			}
			jobName.append(FileUtil.getFileName(tagValue.toString(), false));
		}
		return jobName.toString();
	}

	protected Rectangle getPrintableArea() {
		// Header and footer are measured once, with the tag values present at the first call.
		// Example: page y 100, height 2000, header 60, footer 40 give y 166 and height 2000 - 112
		// = 1888.
		if (this.rcPage == null) {
			this.rcPage = PrinterUtil.getPrintableArea(this.printer);
			this.hdrInfo = new HeaderFooterInfo(this.rcPage.width,
					getHeader(PrefKey.P_HEADER_LEFT),
					getHeader(PrefKey.P_HEADER_CENTER),
					getHeader(PrefKey.P_HEADER_RIGHT));
			this.ftrInfo = new HeaderFooterInfo(this.rcPage.width,
					getFooter(PrefKey.P_FOOTER_LEFT),
					getFooter(PrefKey.P_FOOTER_CENTER),
					getFooter(PrefKey.P_FOOTER_RIGHT));
			int headerHeight = this.hdrInfo.height;
			this.rcPage.y += (headerHeight + 2 * HEADER_FOOTER_SPACING);
			this.rcPage.height -= (headerHeight + this.ftrInfo.height + 4 * HEADER_FOOTER_SPACING);
		}
		// A copy is returned so callers cannot change the cached area.
		return new Rectangle(this.rcPage.x, this.rcPage.y, this.rcPage.width,
				this.rcPage.height);
	}

	protected Device getPrinterDevice() {
		if (this.device == null) {
			this.device = this.printer.getDevice();
		}
		return this.device;
	}

	protected Point getPrinterDPI() {
		if (this.printerDPI == null) {
			this.printerDPI = this.printer.getDeviceDPI();
		}
		return this.printerDPI;
	}

	public Object getTagValue(String tag) {
		return this.tagValues.get(tag);
	}

	public boolean getThreeWay() {
		return this.threeWay;
	}

	protected String getVisibleContent(String unwrapped, int width, int height) {
		StringBuffer wrapped = new StringBuffer();
		TextLayout layout = createTextLayout(unwrapped, width);
		try {
			int[] lineOffsets = layout.getLineOffsets();
			int h = 0;
			// The last offset marks the text end, so each pair of neighboring offsets is one line.
			// Whole lines are kept while the running height fits: with 20-unit lines and height
			// 50, two lines fit and the third would reach 60.
			for (int lineOffsetIx = 0; lineOffsetIx < lineOffsets.length - 1; lineOffsetIx++) {
				h += layout.getLineBounds(lineOffsetIx).height;
				if (h > height) {
					break;
				}
				wrapped.append(unwrapped.substring(
						lineOffsets[lineOffsetIx],
						lineOffsets[lineOffsetIx + 1]));
			}
		} finally {
			disposeTextLayout(layout);
		}
		return wrapped.toString();
	}

	protected abstract HeaderFooterPrintOp newInstance(IPrinter printer,
			IProgressMonitor pm);

	protected abstract void print();

	protected void printFooter() {
		Rectangle rcPage = getPrintableArea();
		// The footer text starts two gaps below the body, and its rule is drawn one gap below the
		// body.
		int y = rcPage.y + rcPage.height + HEADER_FOOTER_SPACING;
		int x = rcPage.x;
		y += HEADER_FOOTER_SPACING;
		drawText(getFooter(PrefKey.P_FOOTER_LEFT), x, y, this.ftrInfo.leftWidth,
				-1, SWT.LEFT);
		x += this.ftrInfo.leftWidth;
		drawText(getFooter(PrefKey.P_FOOTER_CENTER), x, y,
				this.ftrInfo.centerWidth, -1, SWT.CENTER);
		x += this.ftrInfo.centerWidth;
		drawText(getFooter(PrefKey.P_FOOTER_RIGHT), x, y,
				this.ftrInfo.rightWidth, -1, SWT.RIGHT);
		y -= HEADER_FOOTER_SPACING;
		drawLine(rcPage.x, y, rcPage.x + rcPage.width, y);
	}

	protected void printHeader() {
		Rectangle rcPage = getPrintableArea();
		int x = rcPage.x;
		// The header text starts its height plus two gaps above the body, and its rule sits one
		// gap above the body.
		int y = rcPage.y - this.hdrInfo.height - 2 * HEADER_FOOTER_SPACING;
		drawText(getHeader(PrefKey.P_HEADER_LEFT), x, y, this.hdrInfo.leftWidth,
				-1, SWT.LEFT);
		x += this.hdrInfo.leftWidth;
		drawText(getHeader(PrefKey.P_HEADER_CENTER), x, y,
				this.hdrInfo.centerWidth, -1, SWT.CENTER);
		x += this.hdrInfo.centerWidth;
		drawText(getHeader(PrefKey.P_HEADER_RIGHT), x, y,
				this.hdrInfo.rightWidth, -1, SWT.RIGHT);
		y = rcPage.y - HEADER_FOOTER_SPACING;
		drawLine(rcPage.x, y, rcPage.x + rcPage.width, y);
	}

	@Override
	public final void run() {
		// Progress is ended and resources released even if the run throws, except on the counting
		// copy, whose resources this operation owns.
		try {
			doRun();
		} finally {
			this.pm.done();
			if (this.canDispose) {
				dispose();
			}
		}
	}

	protected void setFont(Font font) {
		this.font = font;
	}

	protected void setFontData(FontData fontData) {
		int height = fontData.getHeight();
		height--;
		// Lowers the height by two with a floor of 9: 12 becomes 10, and anything up to 11 becomes
		// 9. The passed FontData is changed in place.
		if (--height < 9) {
			height = 9;
		}
		fontData.setHeight(height);
		setFont(new Font(getPrinterDevice(), fontData));
	}

	public void setTagValue(String tag, Object value) {
		this.tagValues.put(tag, value);
	}

	public void setThreeWay(boolean threeWay) {
		this.threeWay = threeWay;
	}

	protected boolean startPage() {
		// Pages must alternate with endPage. A null gc from the printer returns false and leaves
		// the page number as it was.
		if (this.gc != null) {
			throw new IllegalStateException(
					"startPage() called without a previous call to endPage()"); //$NON-NLS-1$
		}
		this.gc = this.printer.startPage();
		if (this.gc != null) {
			this.pageIx++;
			return true;
		}
		return false;
	}

	protected Point textExtent(String text) {
		return textExtent(text, -1);
	}

	protected Point textExtent(String text, int width) {
		return textExtent(text, width, SWT.LEFT);
	}

	protected Point textExtent(String text, int width, int alignment) {
		Point extent = new Point(0, 0);
		// Empty text measures as 0 by 0 without creating a layout.
		if (StringUtil.isEmpty(text)) {
			return extent;
		}
		TextLayout layout = createTextLayout(text, width, alignment);
		try {
			Rectangle rcText = layout.getBounds();
			extent = new Point(rcText.width, rcText.height);
		} finally {
			disposeTextLayout(layout);
		}
		return extent;
	}

	protected Point toPrinterSize(Point dpi, int width, int height) {
		Point _dpi = getPrinterDPI();
		int _width;
		// Scales from the given DPI to the printer's and rounds up: 100 units at 96 DPI on a 600
		// DPI printer give 625. Equal DPI or a zero size passes through unchanged, and a zero
		// source DPI is rejected only when scaling is needed.
		if (_dpi.x != dpi.x && width != 0) {
			if (dpi.x == 0) {
				throw new IllegalArgumentException("dpi"); //$NON-NLS-1$
			}
			_width = (int) Math.ceil(width * _dpi.x / (double) dpi.x);
		} else {
			_width = width;
		}
		int _height;
		if (_dpi.y != dpi.y && height != 0) {
			if (dpi.y == 0) {
				throw new IllegalArgumentException("dpi"); //$NON-NLS-1$
			}
			_height = (int) Math.ceil(height * _dpi.y / (double) dpi.y);
		} else {
			_height = height;
		}
		return new Point(_width, _height);
	}

}
