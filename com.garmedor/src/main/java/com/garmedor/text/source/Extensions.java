/*
 * Lists the file-name extensions for each language, one public array per language, named like the
 * matching constant in Comments so the two tables pair up by name. Entries are written in lower
 * case and without the leading dot. The class holds only these constants and has no methods.
 */
package com.garmedor.text.source;

/**
 * Settings for program extensions.
 */
public class Extensions
{
    /**
     * An array may hold several extensions, and any of them stands for the same language.
     */
    public static final String[] ADA = {"ada", "ads", "adb"};
    public static final String[] AS = {"as", "mx"};
    public static final String[] ASM = {"asm"};
    public static final String[] ASP = {"asp"};
    public static final String[] AUTOIT = {"au3"};
    public static final String[] BASH = {"sh", "bsh"};
    public static final String[] BATCH = {"bat", "cmd", "nt"};
    public static final String[] C = {"c"};
    /**
     * Seven extensions map to the one CAML entry, which takes only block comments.
     */
    public static final String[] CAML = {"caml", "ml", "mli", "fs", "fsi", "sml", "thy"};
    public static final String[] CMAKE = {"cmake"};
    public static final String[] COBOL = {"cbl", "cbd", "cdb", "cdc", "cob"};
    /**
     * C++ headers and sources share one entry, while plain "c" files have their own C entry.
     */
    public static final String[] CPP = {"h", "hpp", "hxx", "cpp", "cxx", "cc"};
    public static final String[] CS = {"cs"};
    public static final String[] CSS = {"css"};
    public static final String[] D = {"d"};
    public static final String[] FORTRAN = {"f", "for", "f90", "f95", "f2k"};
    public static final String[] HASKELL = {"hs", "lhs", "as", "las"};
    /**
     * Several HTML variants are listed, all sharing the "<!--" style comments in Comments.HTML.
     */
    public static final String[] HTML = {"html", "htm", "shtml", "shtm",  "xhtml", "hta"};
    public static final String[] IDL = {"idl", "odl"};
    public static final String[] INI = {"ini", "inf", "reg", "url"};
    public static final String[] INNO = {"iss"};
    public static final String[] JAVA = {"java"};
    public static final String[] JS = {"js"};
    public static final String[] JSON = {"json"};
    public static final String[] JSP = {"jsp", "kix"};
    public static final String[] KIX = {"kix"};
    public static final String[] LISP = {"lsp", "lisp"};
    public static final String[] LUA = {"lua"};
    public static final String[] NSIS = {"nsi", "nsh"};
    public static final String[] OBJC = {"m"};
    public static final String[] PASCAL = {"pas", "inc"};
    public static final String[] PERL = {"pl", "pm", "plx"};
    public static final String[] PHP = {"php", "php3", "phtml"};
    public static final String[] POSTSCRIPT = {"ps"};
    public static final String[] POWERSHELL = {"ps1"};
    public static final String[] PYTHON = {"py", "pyw"};
    public static final String[] R = {"r"};
    public static final String[] RC = {"rc"};
    public static final String[] RUBY = {"rb", "rbw"};
    public static final String[] SASS = {"sass", "scss"};
    public static final String[] SCHEME = {"scm", "smd", "ss"};
    public static final String[] SMALLTALK = {"st", "pac"};
    public static final String[] SQL = {"sql"};
    public static final String[] TCL = {"tcl"};
    /**
     * "tsx" is grouped with "ts". In Comments, TYPE_SCRIPT reuses the JS marker array.
     */
    public static final String[] TYPE_SCRIPT = {"ts", "tsx"};
    public static final String[] VB = {"vb", "vbs"};
    public static final String[] VERILOG = {"v"};
    public static final String[] VHDL = {"vhd", "vhdl"};
    /**
     * Besides plain XML, this list holds several XML-based formats that use the same "<!--"
     * comments.
     */
    public static final String[] XML = {"xml", "xsml", "xsl", "xsd", "kml", "wsdl"};
    public static final String[] YAML = {"yml", "yaml"};
}
