/*
 * Builds the block scanner for Pascal sources. Its single rule marks text from "{" through the
 * next "}" as a Pascal comment, and the overrides report that comment id and the list of block
 * ids.
 */
package com.garmedor.text.source;

import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.Token;

/**
 * Scanner for Pascal blocks.
 */
public class BlockScannerPascal extends BlockScanner
{
    /**
     * Pascal block comment ID.
     */
    private static final String _BLOCK_COMMENT_ID = "__pascal_comment";

    /**
     * The first entry equals Eclipse's IDocument.DEFAULT_CONTENT_TYPE, the type for code outside
     * comments.
     */
    private static final String[] BLOCK_IDS = {"__dftl_partition_content_type",
        _BLOCK_COMMENT_ID};

    /* (non-Javadoc)
     * @see com.garmedor.text.source.BlockScanner#BlockScanner()
     */
    public BlockScannerPascal()
    {
        // Pascal block comment
        IPredicateRule comment = new MultiLineRule(Comments.BLOCK_PASCAL_START,
                                                   Comments.BLOCK_PASCAL_END,
                                                   new Token(_BLOCK_COMMENT_ID));

        // This rule uses no escape character and does not end at end of input, so an unclosed "{"
        // produces no comment.
        setPredicateRules(new IPredicateRule[] {comment});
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
     * @see com.garmedor.text.source.BlockScanner#blockIds()
     */
    @Override
    public String[] blockIds()
    {
        return BLOCK_IDS;
    }
}
