/*
 * Colors the inside of XML tag partitions: quoted attribute values, single or double quoted with
 * backslash escapes, get the XML string color, whitespace is skipped, and any other text falls
 * back to the XML block color set as the default return token. SourceConfig builds one shared
 * instance for all XML-like extensions.
 */
package com.garmedor.text.source;

import com.garmedor.interfaces.IColorProvider;
import com.garmedor.interfaces.IColorProvider.ColorId;

import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WhitespaceRule;

public class TagScannerXml extends RuleBasedScanner {
	public TagScannerXml(IColorProvider colorProvider) {
		IToken string =
			new Token(new TextAttribute(colorProvider.getColor(ColorId.XmlString)));
		setRules(
			new IRule[] {
				new SingleLineRule("\"", "\"", string, '\\'),
				new SingleLineRule("'", "'", string, '\\'),
				new WhitespaceRule(new WhitespaceDetectorXml())
			}
		);
		setDefaultReturnToken(
			new Token(new TextAttribute(colorProvider.getColor(ColorId.XmlBlock))));
	}
}
