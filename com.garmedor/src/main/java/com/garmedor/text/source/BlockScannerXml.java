/*
 * Sets up an XML block scanner that splits text into comment and tag blocks using JFace predicate
 * rules, and reports those block ids to its BlockScanner base. The constructor installs the rules
 * once, and the accessors return fixed strings.
 */
package com.garmedor.text.source;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.Token;

/**
 * Blocks like comments and tags.
 */
public class BlockScannerXml extends BlockScanner {

	/**
	 * Tag and comment partition ids.
	 */
	private final static String _BLOCK_TAG_ID = "__xml_tag";
	private final static String _BLOCK_COMMENT_ID = "__xml_comment";

	/**
	 * The default content type comes first, then comment and tag. The same static array is handed
	 * to every caller.
	 */
	private final static String[] BLOCK_IDS = new String[]{
	    "__dftl_partition_content_type"
    	, _BLOCK_COMMENT_ID
    	, _BLOCK_TAG_ID
    };

    /**
     * Creates the partitioner and sets up the appropriate rules.
     */
    public BlockScannerXml() {
        List<IPredicateRule> rules = new LinkedList<IPredicateRule>();

        Token commentToken = new Token(_BLOCK_COMMENT_ID);	// comment
        Token tagToken = new Token(_BLOCK_TAG_ID);	// tag

        // This rule is added before the tag rule, so text starting with "<!--" is matched as a
        // comment before TagRule is tried.
        rules.add(new MultiLineRule("<!--", "-->", commentToken));	// comment: <!--  ... -->
        rules.add(new TagRule(tagToken));	// tag

        // The rule order set above is kept in the array.
        setPredicateRules(rules.toArray(new IPredicateRule[rules.size()]));
    }

	@Override
	public String blockCommentId() {
		return _BLOCK_COMMENT_ID;
	}

	@Override
	public String[] blockIds() {
		return BLOCK_IDS;
	}

	@Override
	public String blockTagId() {
        return _BLOCK_TAG_ID;
	}

}
