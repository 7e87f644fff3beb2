/*
 * Builds the rule-based token scanner for the default content of one source file type, coloring
 * keywords, strings, line comments and, for XML-like types, processing instructions. The
 * constructor picks its rules from SourceConfig's flags and keyword list for the extension, so
 * that extension must already be registered there.
 */
package com.garmedor.text.source;

import com.garmedor.interfaces.IColorProvider;
import com.garmedor.interfaces.IColorProvider.ColorId;
import com.norvabex.StringUtil;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WhitespaceRule;
import org.eclipse.jface.text.rules.WordRule;

public class SourceScanner extends RuleBasedScanner {
	private final static Logger LOG = LoggerFactory.getLogger(SourceScanner.class);
	
	private final String fileExt;
	
	public SourceScanner(String fileExt, String lineComment, boolean caseSensitive,
						 IColorProvider colorProvider) {
		if (LOG.isDebugEnabled())
			LOG.debug("Create @" + System.identityHashCode(this) + " with ext " + fileExt);
		this.fileExt = fileExt;
		IToken tnKeyword = new Token(new TextAttribute(colorProvider.getColor(ColorId.SourceKeyword)));
		IToken tnDefault = new Token(new TextAttribute(colorProvider.getColor(ColorId.SourceDefault)));

		List<IRule> rules = new LinkedList<>();
		// XML-like types get no string or comment rules here; a processing instruction such as
		// <?xml ... ?> is only matched when it opens and closes on one line.
		if (SourceConfig.isXmlLike(fileExt)) {
			IToken procInstr =
				new Token(new TextAttribute(colorProvider.getColor(ColorId.XmlProcInst)));
			rules.add(new SingleLineRule("<?", "?>", procInstr));
			rules.add(new WhitespaceRule(new WhitespaceDetectorXml()));
		} else {
			IToken tnString = new Token(new TextAttribute(colorProvider.getColor(ColorId.SourceString)));
			// Rules are tried in list order and the first match wins, so the line comment rule
			// goes ahead of the string rules: a quote after the comment marker stays part of the
			// comment.
			if (!StringUtil.isEmpty(lineComment)) {
				IToken tnComment = new Token(new TextAttribute(colorProvider.getColor(ColorId.SourceSingleLineComment)));
				rules.add(new EndOfLineRule(lineComment, tnComment));
			}
			// Backslash escapes the closing quote, so "a\"b" is one string token; a quote left
			// open does not run past the line end.
			rules.add(new SingleLineRule( "\"", "\"", tnString, '\\' ));
			rules.add(new SingleLineRule( "'", "'", tnString, '\\' ));
			rules.add( new WhitespaceRule(new WhitespaceDetector()));
		}
		
		String[] keywords = SourceConfig.keywords(fileExt);
		// With no keywords, as for Json's empty array, no word rule is added; otherwise words not
		// in the list return the default color token.
		if (keywords.length > 0) {
			WordRule wordRule = new WordRule(new WordDetectorJava(),
					tnDefault, !caseSensitive); // It's case-insensitive, if caseSensitive=false
			for (String strKeyword : keywords)
				wordRule.addWord(strKeyword, tnKeyword);
			rules.add(wordRule);
		}
		setRules(rules.toArray(new IRule[rules.size()]));
	}
	
	/**
	 * Returns the extension, which identifies the scanner in log output.
	 */
	@Override
	public String toString() {
		return fileExt;
	}
}
