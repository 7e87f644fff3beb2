package com.garmedor.text;

import com.garmedor.differencer.range.IRangeComparator;
import com.garmedor.interfaces.ITextFilter;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;
import com.norvabex.util.logging.ToString;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DefaultLineTracker;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;

/**
 * Compares documents by line, using all lines of the Document, optionally
 * ignoring case and applying line and character filters.
 */
public class DocumentLineComparator extends TokenComparator {
	/**
	 * Line comparator whose ranges are whole lines including their delimiters, so offsets add up
	 * to the document length.
	 */
	private static final Logger LOG = LoggerFactory
			.getLogger(DocumentLineComparator.class);

	/**
	 * A zero length array of strings.
	 */
	private static final String[] NO_LINES = {};
	/**
	 * Size of the read buffer used
	 */
	private static final int BUFFER_SIZE = 8192;

	/**
	 * The flag to enable or disable caching of parsed ranges.
	 */
	private static final boolean CACHE_RANGES = false;

	/**
	 * An array of lines obtained from this DocumentLineComparator's input.
	 */
	private final String[] lines;

	/**
	 * The array of offsets of the lines, on-demand lazily initialized.
	 */
	private int[] lineOffsets;

	/**
	 * Holds the cached ranges softly so memory pressure can reclaim them; rangesEqual falls back
	 * to the filtered comparison when they are gone.
	 */
	private final SoftReference<String[]> rangesRef;

	/**
	 * The cached ranges, taken from the soft reference when comparing.
	 */
	private String[] ranges;

	/**
	 * Returns a reader over the whole document, or over the given region of it.
	 * An invalid region yields an empty reader.
	 */
	private static Reader getContents(IDocument document, IRegion region) {
		String contents;
		if (region == null)
			contents = document.get();
		else {
			try {
				contents = document.get(region.getOffset(), region.getLength());
			} catch (BadLocationException x) {
				// An invalid region is compared as an empty document instead of failing
				// construction.
				contents = "";
			}
		}

		return new StringReader(contents);
	}

	public DocumentLineComparator(IDocument document, IRegion region,
			List<ITextFilter> filters, boolean ignoreCase) {
		this(getContents(document, region), filters, ignoreCase);
	}

	/**
	 * Compares the lines of the given reader with each other.
	 * <p>
	 * This constructor reads all lines of the reader in a line array to
	 * provide fast access. A read failure is rethrown as an
	 * <code>IllegalStateException</code>.
	 * </p>
	 * 
	 * @param contents
	 *            the source of the lines, can be <code>null</code>
	 * @param filters
	 *            the text filters to apply
	 * @param ignoreCase
	 *            whether to ignore case when comparing
	 */
	public DocumentLineComparator(Reader contents, List<ITextFilter> filters,
			boolean ignoreCase) {
		super(filters, ignoreCase);

		try {
			// A null reader gives zero lines, so every later lookup sees an empty array.
			lines = contents == null ? NO_LINES : collectLineInformation(contents);

			if (LOG.isDebugEnabled()) {
				LOG.debug(new ToString().append(">>>>> Lines", lines, false,
						null).toString());
			}

		} catch (IOException ex) {
			// Only the message is kept; the IOException is not attached as the cause.
			throw new IllegalStateException(ex.getMessage());
		}

		String[] cacheRanges = cacheRanges();
		rangesRef = new SoftReference<String[]>(cacheRanges);
		if (LOG.isDebugEnabled()) {
			LOG.debug(new ToString()
					.append("<<<<< Ranges", cacheRanges, false, "\n")
					.append("\n" + this).toString());
		}
	}

	private String[] cacheRanges() {
		// With CACHE_RANGES false no ranges are cached, so rangesRef holds null and rangesEqual
		// always uses the filtered comparison.
		return null;
	}

	/**
	 * Caches all lines from the provided input stream for further references.
	 * 
	 * @param contents
	 *            the source of the lines
	 * @return an array of strings
	 * @throws IOException
	 *             pass-thru any <code>IOException</code> reading
	 *             <code>contents</code>
	 */
	private String[] collectLineInformation(Reader contents) throws IOException {
		char[] chars = new char[BUFFER_SIZE];
		boolean checkForSplitDelimiter = false;

		StringBuffer previousChars = null;
		int nextCharIx;
		char ch;
		List<String> lines = new ArrayList<String>();

		int charsRead;
		while ((charsRead = contents.read(chars)) != -1) {
			if (charsRead == 0) {
				continue;
			}

			int charIx = 0;
			int endCharIx = charsRead;
			// A '\r' ending the previous buffer may be the first half of "\r\n"; a leading '\n'
			// here is appended to that last line instead of starting an empty one.
			if (charIx < endCharIx && checkForSplitDelimiter) {
				if (chars[charIx] == '\n') {
					// the previous line ended with '\r' at the end of the buffer
					String lastLine = lines.remove(lines.size() - 1);
					lines.add(lastLine + '\n');
					charIx++;
				}
				checkForSplitDelimiter = false;
			}
			while (charIx < endCharIx) {
				nextCharIx = -1;
				for (int nextLineIx = charIx; nextLineIx < endCharIx; nextLineIx++) {
					ch = chars[nextLineIx];
					if (ch == '\n') { // Unix or Windows line delimiter
						nextCharIx = nextLineIx + 1;
						break;
					}
					if (ch == '\r') { // Mac or Windows line delimiter
						nextCharIx = nextLineIx + 1;
						// Lines break on '\n', '\r' or "\r\n", and each line keeps its delimiter,
						// e.g. "a\r\nb" gives "a\r\n" and "b".
						nextLineIx++;
						if (nextLineIx < endCharIx) {
							if (chars[nextLineIx] == '\n') { // Windows line
																// delimiter
								nextCharIx++;
							}
						} else { // line delimiter could be split between
									// buffer
									// reads
							checkForSplitDelimiter = true;
						}
						break;
					}
				}
				// No delimiter left in the buffer: carry the tail over so a line spanning reads is
				// joined before being added.
				if (nextCharIx == -1) {
					if (previousChars == null)
						previousChars = new StringBuffer();
					previousChars.append(chars, charIx, endCharIx - charIx);
					break;
				}
				String line;
				if (previousChars == null) {
					line = new String(chars, charIx, nextCharIx - charIx);
				} else {
					previousChars.append(chars, charIx, nextCharIx - charIx);
					line = previousChars.toString();
					previousChars = null;
				}
				lines.add(line);
				charIx = nextCharIx;
			}
		}
		// Text after the last delimiter becomes a final line without a delimiter; an empty input
		// gives no lines.
		if (previousChars != null) {
			lines.add(previousChars.toString());
		}
		return lines.toArray(new String[lines.size()]);
	}

	protected int filter() {
		ArrayList<Integer> realIndices = null;
		int rangeCount = 0;
		final int lineCount = this.lines.length;
		if (this.lineFilters.isEmpty()) {
			rangeCount = lineCount;
			if (LOG.isDebugEnabled())
				LOG.debug("No line filters. rangeCount=" + rangeCount);
		} else {
			final int endLine = 0 + lineCount;
			String line;
			boolean ignore;
			for (int realIx = 0; realIx < endLine; realIx++) {
				line = getLine(realIx);
				ignore = false;
				for (ITextFilter filter : this.lineFilters) {
					final Pattern pattern = filter.pattern();
					// A line matching any line filter is left out of the ranges; find() means a
					// partial match is enough.
					if (pattern.matcher(line).find()) {
						ignore = true;
						if (LOG.isDebugEnabled()) {
							String[] endings = DefaultLineTracker.DELIMITERS;
							String displayLine = line;
							for (String s : endings) {
								if (line.equals(s)) {
									displayLine = "an empty line"; // e.g. some "\r\n"
									break;
								}
							}
							LOG.debug("Ignoring, at real index= " + realIx + " "
									+ displayLine + " with pattern: " + pattern);
						}
						break;
					}
				}
				if (!ignore) {
					if (realIndices != null)
						realIndices.add(rangeCount, new Integer(realIx));
					rangeCount++;

				} else if (realIndices == null) {
					realIndices = new ArrayList<Integer>(rangeCount);
					for (int rangeIx = 0; rangeIx < rangeCount; rangeIx++)
						realIndices.add(rangeIx, new Integer(0 + rangeIx));
				}
			}
		}

		endFilter(realIndices, rangeCount);
		return rangeCount;
	}

	/**
	 * Returns the line at the given real index.
	 * 
	 * @return the line, including its delimiter
	 */
	private String getLine(int i) {
		return this.lines[i];
	}

	/**
	 * Returns the offset of the line at the given index, creating the array of
	 * line offsets on first use.
	 * 
	 * @return the offset of the line
	 */
	private int getLineOffset(int index) {
		// Offsets are computed once on first need as running sums of line lengths, e.g. lines of
		// length 3 and 4 start at 0 and 3.
		if (this.lineOffsets == null) {
			final int lineCount = this.lines.length;
			int[] lineOffsets = new int[lineCount];
			int offset = 0;
			for (int lineIx = 0; lineIx < lineCount; lineIx++) {
				lineOffsets[lineIx] = offset;
				offset += this.lines[lineIx].length();
			}
			this.lineOffsets = lineOffsets;
		}
		return this.lineOffsets[index];
	}

	protected Object getRange(int rangeIx) {
		int realIndex = getRealIndex(rangeIx);
		return getLine(realIndex);
	}

	/**
	 * Returns the length of the line of the given range element.
	 * 
	 * @return the length of the line, including its delimiter
	 */
	public int getTokenLength(int ix) {
		String line = this.lines[getRealIndex(ix)];
		int len = line.length(); // Yes, "\n" or "\r\n" included.
		if (LOG.isDebugEnabled())
			LOG.debug("getTokenLength " + ix + "=" + len);
		return len;
	}

	public int getTokenStart(int ix) {
		final int realIx = getRealIndex(ix);
		final int lineCount = this.lines.length;
		// A real index one past the last line stands for the end of the document, whose offset is
		// the last line's offset plus its length, or 0 with no lines.
		if (realIx == lineCount) {
			// For simplicity just return end of the doc.
			int docLength;
			if (lineCount == 0)
				docLength = 0;
			else {
				final int lastLineIx = lineCount - 1;
				docLength = getLineOffset(lastLineIx)
						+ this.lines[lastLineIx].length();
			}
			if (LOG.isDebugEnabled())
				LOG.debug("getTokenStart " + ix + "=" + docLength + " [DOC]");
			return docLength;
		}

		int start = getLineOffset(realIx);
		if (LOG.isDebugEnabled())
			LOG.debug("getTokenStart " + ix + "=" + start);
		return start;
	}

	/**
	 * Optimized rangesEqual for DocumentLineComparator.
	 */
	@Override
	public boolean rangesEqual(int thisIx, IRangeComparator other, int otherIx) {
		// Use the cached ranges when both are still available.
		if ((this.ranges = rangesRef.get()) != null) {
			DocumentLineComparator otherCompar = (DocumentLineComparator) other;
			if (otherCompar.ranges != null
					|| (otherCompar.ranges = otherCompar.rangesRef.get()) != null) {
				// Identity comparison on cached strings.
				boolean eq = this.ranges[thisIx] == otherCompar.ranges[otherIx];
				if (LOG.isDebugEnabled())
					LOG.debug((eq ? "Equals" : "NOT Equals") + " " + thisIx
							+ "/" + otherIx + ": '" + this.ranges[thisIx] + "' / '"
							+ otherCompar.ranges[otherIx] + "'");
				return eq;
			}
		}
		return super.rangesEqual(thisIx, other, otherIx);
	}

	@Override
	protected boolean rangesEqual(Object thisRange, Object otherRange) {
		String a = (String) thisRange;
		String b = (String) otherRange;
		// Character filters and case folding are applied on every comparison, not stored, so both
		// lines are filtered the same way each time.
		if (this.charFilters.size() > 0) {
			a = TextFilter.filter(a, this.charFilters);
			b = TextFilter.filter(b, this.charFilters);
		}

		if (getIgnoreCase()) {
			a = a.toLowerCase();
			b = b.toLowerCase();
		}
		final boolean isEqual = a.equals(b);
		if (LOG.isDebugEnabled())
			LOG.debug((isEqual ? "SAME" : "DIFF") + " '" + a + "' & '" + b
							+ "' (inputs: '" + thisRange
							+ "' & '" + otherRange + "')");
		return isEqual;
	}
}
