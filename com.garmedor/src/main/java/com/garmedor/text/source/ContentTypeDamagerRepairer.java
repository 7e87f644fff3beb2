package com.garmedor.text.source;

import com.norvabex.util.Checker;

import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.ITokenScanner;

/**
 * Implementation of a default partition damager / repairer.
 */
public final class ContentTypeDamagerRepairer extends DefaultDamagerRepairer
{
    /*
     * The content type.
     */
    private final String contentType;

    /**
     * Instantiate a damager repairer for the given content type.
     * @param scanner Token scanner.
     * @param contentType Content type.
     */
    ContentTypeDamagerRepairer(ITokenScanner scanner, String contentType)
    {
        // The scanner supplies the tokens used to repair damaged regions; this class only adds the
        // content type.
        super(scanner);
        this.contentType
            = Checker.notNull(contentType, "contentType");
    }

    /**
     * @return Return the content type associated with this object.
     */
    public final String getContentType()
    {
        return contentType;
    }
}
