/*
 * Splits the text of a javadoc comment into coloured tokens. The four colours come from the given
 * IColorProvider. The rules are tried in list order at each position: an HTML tag "<...>", an
 * inline tag "{...}", whitespace, then a known "@" keyword. Any character that no rule matches
 * gets the default javadoc colour.
 */
package com.garmedor.text.source;

import com.garmedor.interfaces.IColorProvider;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WhitespaceRule;
import org.eclipse.jface.text.rules.WordRule;

/**
 * Scanner to create tokens for javadoc lines.
 */
public class JavaDocScanner extends RuleBasedScanner
{
    /**
     * Word detector for javadoc keywords.
     */
    static class JavaDocWordDetector implements IWordDetector
    {
        public boolean isWordPart(char c)
        {
            // Only letters continue a word, so "@serialData" is read whole, but a digit or '-'
            // ends it.
            return Character.isLetter(c);
        }

        public boolean isWordStart(char c)
        {
            // A word can only start at '@'. Plain words fall through to the default token.
            return c == '@';
        }
    }

    private static String keywords[] = {
                                        "@author",
                                        "@deprecated",
                                        "@exception",
                                        "@param",
                                        "@return",
                                        "@see",
                                        "@serial",
                                        "@serialData",
                                        "@serialField",
                                        "@since",
                                        "@throws",
                                        "@version",
                                        };

    /**
     * Constructor JavaDocScanner.
     * Create the rules to create the partitions for the javadoc lines of
     * the source.
     */
    public JavaDocScanner(IColorProvider colorProvider)
    {
        // default javadoc color.
        IToken tnDefault = new Token(new TextAttribute(
                                    colorProvider.getColor(IColorProvider.ColorId.JavaDocDefault)));
        // This token is returned for every character that no rule claims, so ordinary text needs
        // no rule of its own.
        setDefaultReturnToken(tnDefault);

        // color for the javadoc keywords.
        IToken tnKeyword = new Token(new TextAttribute(
                                    colorProvider.getColor(IColorProvider.ColorId.JavaDocKeyword)));

        // color for the javadoc tags.
        IToken tnTag = new Token(new TextAttribute(
                                    colorProvider.getColor(IColorProvider.ColorId.JavaDocTag)));

        // color for the link tags.
        IToken tnLink = new Token(new TextAttribute(
                                    colorProvider.getColor(IColorProvider.ColorId.JavaDocLink)));

        // List order is the order of trial. "{@link X}" is taken whole by the brace rule before
        // the word rule can see "@link".
        List<IRule> list = new LinkedList<IRule>();
        // HTML TAGS
        list.add(new SingleLineRule("<", ">", tnTag));
        // JAVADOC TAGS
        list.add(new SingleLineRule("{", "}", tnLink));


        // The whitespace rule sits before the word rule so runs of the characters the detector
        // accepts are consumed as one token.
        list.add(new WhitespaceRule(new WhitespaceDetector()));

        // No default token is given, so an "@" word that is not in the keyword list fails and
        // leaves the text to the default colour.
        WordRule wordRule = new WordRule(new JavaDocWordDetector());
        // Add keywords for javadoc
        for (int i = 0; i < keywords.length; i++)
        {
            wordRule.addWord(keywords[i], tnKeyword);
        }

        list.add(wordRule);

        IRule[] result = new IRule[list.size()];
        list.toArray(result);
        // The rules are installed only here; the array keeps the list order set above.
        setRules(result);
    }

}
