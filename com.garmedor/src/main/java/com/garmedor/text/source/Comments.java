/*
 * Holds the comment markers for each language as a three-element array: line marker, block start,
 * block end. An empty string means the language has no such marker. The class also builds one
 * scanner per block style when it is first loaded and always returns those same shared instances.
 * ConfigEntry.blockScanner selects among them by comparing a language's block start with the
 * BLOCK_*_START constants, and returns null when none matches.
 */
package com.garmedor.text.source;

/**
 * Settings for comment lines.
 * The following settings a given for the different comments:
 * <li> Line comment marker
 * <li> Block comment start marker
 * <li> Block comment end marker
 */
public class Comments
{
    public static final String[] ADA = {"--", "", ""};
    public static final String[] AS = {"//", "/*", "*/"};
    public static final String[] ASM = {";", "", ""};
    public static final String[] ASP = {"'", "", ""};
    /**
     * The block start "#CS" equals BLOCK_AUTOIT_START, so ConfigEntry.blockScanner gives this
     * language the AutoIt scanner.
     */
    public static final String[] AUTOIT = {";", "#CS", "#CE"};
    public static final String[] BASH = {"#", "", ""};
    public static final String[] BATCH = {"REM", "", ""};
    /**
     * These are compile-time constants, so they are inlined. They already hold their values when
     * the scanner constructors read them while this class is still initialising its static fields
     * below.
     */
    public static final String BLOCK_AUTOIT_END = "#CE";
    public static final String BLOCK_AUTOIT_START = "#CS";
    public static final String BLOCK_END_XML = "-->";
    public static final String BLOCK_JAVA_END = "*/";
    public static final String BLOCK_JAVA_START = "/*";
    public static final String BLOCK_PASCAL_END = "}";
    public static final String BLOCK_PASCAL_START = "{";
    public static final String BLOCK_START_XML = "<!--";
    /**
     * Each scanner is built once at class load and shared by every caller of the accessor methods.
     */
    private static BlockScanner blockScannerAutoIt = new BlockScannerAutoIt();
    private static BlockScanner blockScannerJava = new BlockScannerJava();
    private static BlockScanner blockScannerPascal = new BlockScannerPascal();
    private static BlockScanner blockScannerXml = new BlockScannerXml();
    public static final String[] C = {"//", "/*", "*/"};
    /**
     * An empty line marker means there is no line comment. "(*" matches no BLOCK_*_START constant,
     * so ConfigEntry.blockScanner returns null for this language.
     */
    public static final String[] CAML = {"", "(*", "*)"};
    public static final String[] CMAKE = {"#", "", ""};
    public static final String[] COBOL = {"*", "", ""};
    public static final String[] CPP = {"//", "/*", "*/"};
    public static final String[] CS = {"//", "/*", "*/"};
    public static final String[] CSS = {"", "/*", "*/"};
    public static final String[] D = {"//", "/*", "*/"};
    public static final String[] FORTRAN = {"C", "", ""};
    public static final String[] HASKELL = {"--", "", ""};
    public static final String[] HTML = {"", "<!--", "-->"};
    public static final String[] IDL = {"//", "/*", "*/"};
    public static final String[] INI = {";", "", ""};
    public static final String[] INNO = {"--", "", ""};
    public static final String[] JAVA = {"//", "/*", "*/"};
    public static final String[] JS = {"//", "/*", "*/"};
    /**
     * All three markers are empty, so this language has neither line nor block comments.
     */
    public static final String[] JSON = {"", "", ""};
    public static final String[] JSP = {"//", "/*", "*/"};
    public static final String[] KIX = {"//", "/*", "*/"};
    public static final String[] LISP = {";", "", ""};
    public static final String[] LUA = {"--", "", ""};
    public static final String[] NSIS = {";", "/*", "*/"};
    public static final String[] OBJC = {"//", "/*", "*/"};
    /**
     * Example: block start "{" equals BLOCK_PASCAL_START, so ConfigEntry.blockScanner returns the
     * Pascal scanner.
     */
    public static final String[] PASCAL = {"", "{", "}"};
    public static final String[] PERL = {"#", "", ""};
    public static final String[] PHP = {"//", "/*", "*/"};
    public static final String[] POSTSCRIPT = {"%", "", ""};
    public static final String[] POWERSHELL = {"#", "", ""};
    public static final String[] PYTHON = {"#", "", ""};
    public static final String[] R = {"#", "", ""};
    public static final String[] RC = {"//", "/*", "*/"};
    public static final String[] RUBY = {"#", "", ""};
    /**
     * This is the same array object as CSS, not a copy, so a change to one shows in the other.
     * TYPE_SCRIPT shares JS's array the same way.
     */
    public static final String[] SASS = CSS;
    public static final String[] SCHEME = {";", "", ""};
    /**
     * The quote character is both the start and the end marker. It matches no BLOCK_*_START
     * constant, so no block scanner is chosen.
     */
    public static final String[] SMALLTALK = {"", "\"", "\""};
    public static final String[] SQL = {"--", "/*", "*/"};
    public static final String[] TCL = {"#", "", ""};
    public static final String[] TYPE_SCRIPT = JS;
    public static final String[] VB = {"REM", "", ""};
    public static final String[] VERILOG = {"//", "/*", "*/"};
    public static final String[] VHDL = {"--", "", ""};
    public static final String[] XML = {"", "<!--", "-->"};
    public static final String[] YAML = {"#", "", ""};

    /**
     * @return A scanner to scan AutoIt blocks.
     */
    public static BlockScanner blockScannerAutoIt()
    {
        return blockScannerAutoIt;
    }

    /**
     * @return A scanner to scan Java blocks.
     */
    public static BlockScanner blockScannerJava()
    {
        return Comments.blockScannerJava;
    }

    /**
     * @return A scanner to scan Pascal blocks.
     */
    public static BlockScanner blockScannerPascal()
    {
        return blockScannerPascal;
    }

    /**
     * @return A scanner to scan XML blocks.
     */
    public static BlockScanner blockScannerXml()
    {
        return blockScannerXml;
    }

    /**
     * The private constructor means the class is used only through its static members.
     */
    private Comments()
    {
    }
}
