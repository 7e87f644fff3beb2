package com.garmedor.text.source;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WordRule;

/**
 * Source scanner for Java.
 */
public class BlockScannerJava extends BlockScanner
{
    /**
     * Helper class WordPredicateRule.
     */
    static class WordPredicateRule extends WordRule implements IPredicateRule
    {
        /*
         * The success token.
         */
        private IToken fSuccessToken;

        /**
         * Constructor WordPredicateRule. 
         * @param successToken The success token.
         */
        public WordPredicateRule(IToken successToken)
        {
            super(new EmptyCommentDetector());
            fSuccessToken = successToken;
            addWord("/**/", fSuccessToken);
        }

        /*
         * (non-Javadoc)
         * @see org.eclipse.jface.text.rules.IPredicateRule#evaluate(
         *                      org.eclipse.jface.text.rules.ICharacterScanner, boolean)
         */
        public IToken evaluate(ICharacterScanner scanner, boolean resume)
        {
            // The resume flag is ignored, so the word is always matched from the current position.
            return super.evaluate(scanner);
        }

        /*
         * (non-Javadoc)
         * @see org.eclipse.jface.text.rules.IPredicateRule#getSuccessToken()
         */
        public IToken getSuccessToken()
        {
            return fSuccessToken;
        }
    }

    /**
     * Empty comment detector.
     */
    static class EmptyCommentDetector implements IWordDetector
    {
        public boolean isWordPart(char character)
        {
            // Together with isWordStart, this makes a word any run of '/' and '*' that begins with
            // '/'.
            return character == '*' || character == '/';
        }

        public boolean isWordStart(char character)
        {
            return character == '/';
        }
    }

    private static final String _BLOCK_COMMENT_ID = "__java_multiline_comment";
    private static final String _BLOCK_JAVADOC_ID = "__java_javadoc";
    public static final String _PARTITIONING_ID = "__java_partitioning";

    private static final String[] BLOCK_IDS = {"__dftl_partition_content_type",
        _BLOCK_COMMENT_ID, _BLOCK_JAVADOC_ID};

    /**
     * Constructor BlockScannerJava.
     */
    public BlockScannerJava()
    {
        // The rule order below decides which rule wins at a position, so new rules must be placed
        // with care.
        List<IPredicateRule> rules = new LinkedList<IPredicateRule>();

        // eol comments
        rules.add(new EndOfLineRule("//", Token.UNDEFINED));

        // strings
        rules.add(new SingleLineRule("\"", "\"", Token.UNDEFINED, '\\'));
        rules.add(new SingleLineRule("'", "'", Token.UNDEFINED, '\\'));

        // empty multi line comment.
        IToken tnBlockComment = new Token(_BLOCK_COMMENT_ID);
        rules.add(new WordPredicateRule(tnBlockComment));
        // javadoc
        IToken tnBlockJavaDoc = new Token(_BLOCK_JAVADOC_ID);
        rules.add(new MultiLineRule("/**", "*/", tnBlockJavaDoc, (char)0, true));
        // multi line comment
        rules.add(new MultiLineRule("/*", "*/", tnBlockComment, (char)0, true));

        // This is the only place the scanner gets its rules; the list order above is kept in the
        // array.
        setPredicateRules(rules.toArray(new IPredicateRule[rules.size()]));
    }

    /*
     * (non-Javadoc)
     * @see com.garmedor.text.source.BlockScanner#blockCommentId()
     */
    @Override
    public String blockCommentId()
    {
        return _BLOCK_COMMENT_ID;
    }

    /*
     * (non-Javadoc)
     * @see com.garmedor.text.source.BlockScanner#partitioningId()
     */
    @Override
    public String partitioningId()
    {
        // This is the public _PARTITIONING_ID, so other code can refer to the same partitioning
        // name without a scanner instance.
        return _PARTITIONING_ID;
    }

    /*
     * (non-Javadoc)
     * @see com.garmedor.text.source.BlockScanner#blockIds()
     */
    @Override
    public String[] blockIds()
    {
        // The first entry is Eclipse's default content type; the two comment ids follow.
        return BLOCK_IDS;
    }

    /*
     * (non-Javadoc)
     * @see com.garmedor.text.source.BlockScanner#blockJavadocId()
     */
    @Override
    public String blockJavadocId()
    {
        return _BLOCK_JAVADOC_ID;
    }
}
