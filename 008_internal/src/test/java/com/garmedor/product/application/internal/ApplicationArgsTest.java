package com.garmedor.product.application.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.garmedor.script.Role;

import org.junit.jupiter.api.Test;

/**
 * The command line as the program reads it: argument values, side titles.
 */
class ApplicationArgsTest {

    @Test
    void argValueIsQuotedOrEndsAtSpace() {
        assertEquals("My title", Application._getArgValue("a.txt -title1=\"My title\" b.txt\n", "-title1="));
        assertEquals("A", Application._getArgValue("-title1=A title", "-title1="));
        assertNull(Application._getArgValue("-title1=A", "-title2="));
        assertEquals("/tmp/Out.txt", Application.getArgValue("-MERGED=/tmp/Out.txt", Application.ARG_MERGED));
    }

    @Test
    void titlesGoToTheirSidesCaseIgnored() {
        String[] titles = Application.titleArgs(new String[] { "-title0=Base", "a.txt", "-Title1=Left", "-title2=Right", "b.txt" });
        assertEquals("Base", titles[Role.REF.toInt()]);
        assertEquals("Left", titles[Role.ONE.toInt()]);
        assertEquals("Right", titles[Role.TWO.toInt()]);
        assertTrue(Application.isTitleArg("-TITLE2=x"));
        assertFalse(Application.isTitleArg("-title3=x"));
    }
}
