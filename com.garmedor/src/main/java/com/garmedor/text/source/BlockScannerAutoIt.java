/*
 * Builds the block scanner for AutoIt sources. Its single rule marks text from "#CS" through the
 * next "#CE" as an AutoIt comment, and the overrides report that comment id and the full list of
 * block ids.
 */
package com.garmedor.text.source;

import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.Token;

/**
 * Scanner for AutoIt blocks.
 */
public class BlockScannerAutoIt extends BlockScanner
{
    /**
     * AutoIt block comment ID.
     */
    private static final String _BLOCK_COMMENT_ID = "__autoit_comment";

    /**
     * The first entry is the same string as Eclipse's IDocument.DEFAULT_CONTENT_TYPE and covers
     * text outside any comment.
     */
    private static final String[] BLOCK_IDS = {"__dftl_partition_content_type",
        _BLOCK_COMMENT_ID};

    /* (non-Javadoc)
     * @see com.garmedor.text.source.BlockScanner#BlockScanner()
     */
    public BlockScannerAutoIt()
    {
        // AutoIt block comment.
        IPredicateRule comment = new MultiLineRule(Comments.BLOCK_AUTOIT_START,
                                                   Comments.BLOCK_AUTOIT_END,
                                                   new Token(_BLOCK_COMMENT_ID));

        // MultiLineRule matches the markers exactly, so "#cs" in lower case opens no comment.
        // Without an escape character or the end-of-input flag, an unclosed "#CS" yields no
        // comment.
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
