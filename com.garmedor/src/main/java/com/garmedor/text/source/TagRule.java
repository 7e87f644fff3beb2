package com.garmedor.text.source;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.MultiLineRule;

/**
 * Matches an XML tag from "<" to ">" while leaving processing instructions and comments to other
 * rules.
 */
public class TagRule extends MultiLineRule
{
    public TagRule(IToken token)
    {
        super("<", ">", token);
    }

    @Override
    protected boolean sequenceDetected(ICharacterScanner scanner, char[] sequence, boolean eofAllowed)
    {
        // Reads one character past the matched first character to look at what follows it.
        int c = scanner.read();

        // "<?" and "<!" are rejected so they are not coloured as tags; the read character is
        // pushed back first.
        if (sequence[0] == '<')
        {
            if (c == '?') // processing instruction <?
            {
                scanner.unread();
                return false;
            }

            if (c == '!') // comment <!
            {
                scanner.unread();
                return false;
            }
        }
        else if (sequence[0] == '>')
        {
            scanner.unread();
        }

        return super.sequenceDetected(scanner, sequence, eofAllowed);
    }
}
