/*
 * Mirrors each byte written through the primary PrintStream to an Eclipse console stream, primary
 * first; secondary failures are printed, not rethrown.
 */
package com.garmedor.internal.script;

import java.io.IOException;
import java.io.PrintStream;

import org.eclipse.ui.console.MessageConsoleStream;

/** A PrintStream that writes to a secondary MessageConsoleStream. */
public class DualPrintStream
    extends PrintStream
{
    MessageConsoleStream osSecondary;

    public DualPrintStream(PrintStream osPrimary, MessageConsoleStream osSecondary)
    {
        super(osPrimary);
        this.osSecondary = osSecondary;
    }

    public void write(int b)
    {
        super.write(b);
        try
        {
            osSecondary.write(b);
        }
        catch (IOException e)
        {
            // The primary already holds the byte, so the two outputs can diverge.
            e.printStackTrace();
        }
    }

    public void write(byte[] buf)
    {
        try {
            // Calling PrintStream's own three-argument write skips this class's override, so the
            // secondary gets buf once rather than twice.
            super.write(buf, 0, buf.length);
            osSecondary.write(buf);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void write(byte[] buf, int off, int len)
    {
        super.write(buf, off, len);
        try {
            osSecondary.write(buf, off, len);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
