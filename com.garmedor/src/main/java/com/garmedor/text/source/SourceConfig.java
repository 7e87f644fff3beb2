/*
 * Maps file extensions to language settings and builds the JFace syntax-highlighting pieces for
 * them. The static block registers each language's extensions, keywords and comment markers into
 * one ordered map when the class loads, and every lookup by extension lowercases it first.
 * getDamagers is the main builder: it returns the damager-repairers for an extension, and on first
 * use it creates and caches that extension's SourceScanner, which sourceScanner later returns. The
 * JavaDoc and XML tag scanners are each created once, on demand, and shared by all extensions.
 */
package com.garmedor.text.source;

import com.garmedor.interfaces.IColorProvider;
import com.garmedor.interfaces.IColorProvider.ColorId;
import com.garmedor.theme.ThemeBoss;
import com.norvabex.StringUtil;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.text.DefaultTextDoubleClickStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextDoubleClickStrategy;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.presentation.IPresentationDamager;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.RuleBasedScanner;

public class SourceConfig {
	/**
	 * Kinds of comment marker an entry stores, each tagged with an integer so fromInt can map a
	 * stored index back; for example fromInt(1) gives START and fromInt(3) gives null because no
	 * constant has that value.
	 */
	public enum Comment {
		END  (2),
		LINE (0),
		START(1);
		
		private static final Map<Integer, Comment> int2enum;
		static {
			// Filled in the static block, which runs after the constants exist; it is sized for
			// the three constants, and a repeated intVal would let the later constant replace the
			// earlier one.
			int2enum = new HashMap<>(3);
			for (Comment comment : Comment.values())
				int2enum.put(comment.intVal, comment);
		}
		private final int intVal;
		
		Comment(int intVal) {
			this.intVal = intVal;
		}
		
		public static Comment fromInt(int intVal) {
			return int2enum.get(intVal);
		}
	}
	
	/**
	 * Extension to language entry, in registration order; several extensions share one ConfigEntry
	 * instance, and lookups lowercase their argument, so only keys stored in lower case can ever
	 * be found.
	 */
	private static Map<String, ConfigEntry> _ext2keywords = new LinkedHashMap<>();
	/**
	 * Per-extension cache of source scanners, filled only by getDamagers; until that runs for an
	 * extension, sourceScanner returns null for it.
	 */
	private static Map<String, RuleBasedScanner> _ext2srcScanner = new HashMap<>();
	
	private static SourceConfig _instance;
	private static JavaDocScanner _javaDocScanner;
	private static TagScannerXml _xmlTagScanner;
	
	/**
	 * Content types used when an extension has no block scanner: just the document's default
	 * partition.
	 */
	public final static String[] DEFAULT_IDS = {
		IDocument.DEFAULT_CONTENT_TYPE
	};
	
	/**
	 * When true, the static block sorts each entry's keyword array in place and logs it; an entry
	 * shared by several extensions is sorted and logged once per extension, because values()
	 * yields it once per key.
	 */
	private static boolean DUMP_KEYWORDS = false;

	private final static Logger LOG = LoggerFactory.getLogger(SourceConfig.class);
	
	static {
		// Each put maps every extension in the given array to the one entry; if an extension
		// appears in two arrays, the later line replaces the earlier mapping.
		put(Extensions.AS       , new ConfigEntry("ActionScript", Keywords.AS         , Comments.AS         , true));
		put(Extensions.ADA      , new ConfigEntry("Ada"         , Keywords.ADA        , Comments.ADA        , false));
		put(Extensions.ASM      , new ConfigEntry("Assembly"    , Keywords.ASM        , Comments.ASM        , false));
		put(Extensions.ASP      , new ConfigEntry("ASP"         , Keywords.ASP        , Comments.ASP        , true));
		put(Extensions.AUTOIT   , new ConfigEntry("AutoIt"      , Keywords.AUTOIT     , Comments.AUTOIT     , true));
		put(Extensions.BASH     , new ConfigEntry("BASH"        , Keywords.BASH       , Comments.BASH       , true));
		put(Extensions.BATCH    , new ConfigEntry("Batch"       , Keywords.BATCH      , Comments.BATCH      , true));
		put(Extensions.C        , new ConfigEntry("C"           , Keywords.C          , Comments.C          , true));
		put(Extensions.CPP      , new ConfigEntry("CPP"         , Keywords.CPP        , Comments.CPP        , true));
		put(Extensions.CAML     , new ConfigEntry("Caml"        , Keywords.CAML       , Comments.CAML       , true));
		put(Extensions.CMAKE    , new ConfigEntry("CMake"       , Keywords.CMAKE      , Comments.CMAKE      , true));
		put(Extensions.COBOL    , new ConfigEntry("COBOL"       , Keywords.COBOL      , Comments.COBOL      , true));
		put(Extensions.CS       , new ConfigEntry("C#"          , Keywords.CS         , Comments.CS         , true));
		put(Extensions.CSS      , new ConfigEntry("CSS"         , Keywords.CSS        , Comments.CSS        , true));
		put(Extensions.D        , new ConfigEntry("D"           , Keywords.D          , Comments.D          , true));
		put(Extensions.FORTRAN  , new ConfigEntry("FORTRAN"     , Keywords.FORTRAN    , Comments.FORTRAN    , false));
		put(Extensions.HASKELL  , new ConfigEntry("Haskell"     , Keywords.HASKELL    , Comments.HASKELL    , true));
		put(Extensions.HTML     , new ConfigEntry("HTML"        , Keywords.HTML       , Comments.HTML       , false));
		put(Extensions.IDL      , new ConfigEntry("IDL"         , Keywords.IDL        , Comments.IDL        , true));
		put(Extensions.INI      , new ConfigEntry("INI"         , Keywords.INI        , Comments.INI        , false));
		put(Extensions.INNO     , new ConfigEntry("InnoScript"  , Keywords.INNO       , Comments.INNO       , true));
		put(Extensions.JAVA     , new ConfigEntry("Java"        , Keywords.JAVA       , Comments.JAVA       , true));
		put(Extensions.JS       , new ConfigEntry("JavaScript"  , Keywords.JS         , Comments.JS         , true));
		// Json gets an empty keyword array, so SourceScanner adds no word rule for it.
		put(Extensions.JSON     , new ConfigEntry("Json"        , new String[] {}     , Comments.JSON       , true));
		put(Extensions.JSP      , new ConfigEntry("JSP"         , Keywords.JSP        , Comments.JSP        , true));
		put(Extensions.KIX      , new ConfigEntry("KiXtart"     , Keywords.KIX        , Comments.KIX        , false));
		put(Extensions.LISP     , new ConfigEntry("Lisp"        , Keywords.LISP       , Comments.LISP       , true));
		put(Extensions.LUA      , new ConfigEntry("Lua"         , Keywords.LUA        , Comments.LUA        , true));
		
		put(Extensions.NSIS     , new ConfigEntry("NSIS"        , Keywords.NSIS       , Comments.NSIS       , true));
		put(Extensions.OBJC     , new ConfigEntry("Objective-C" , Keywords.OBJC       , Comments.OBJC       , true));
		put(Extensions.PASCAL   , new ConfigEntry("Pascal"      , Keywords.PASCAL     , Comments.PASCAL     , false));
		put(Extensions.PERL     , new ConfigEntry("Perl"        , Keywords.PERL       , Comments.PERL       , true));
		put(Extensions.PHP      , new ConfigEntry("PHP"         , Keywords.PHP        , Comments.PHP        , true));
		put(Extensions.POSTSCRIPT,new ConfigEntry("PostScript"  , Keywords.POSTSCRIPT , Comments.POSTSCRIPT , true));
		put(Extensions.POWERSHELL, new ConfigEntry("PowerShell" , Keywords.POWERSHELL , Comments.POWERSHELL , false));
		put(Extensions.PYTHON   , new ConfigEntry("Python"      , Keywords.PYTHON     , Comments.PYTHON     , true));
		put(Extensions.R        , new ConfigEntry("R"           , Keywords.R          , Comments.R          , true));
		put(Extensions.RC       , new ConfigEntry("RC"          , Keywords.RC         , Comments.RC         , true));
		put(Extensions.RUBY     , new ConfigEntry("Ruby"        , Keywords.RUBY       , Comments.RUBY       , true));
		put(Extensions.SASS     , new ConfigEntry("Sass"        , Keywords.SASS       , Comments.SASS       , true));
		put(Extensions.SCHEME   , new ConfigEntry("Scheme"      , Keywords.SCHEME     , Comments.SCHEME     , false));
		put(Extensions.SMALLTALK, new ConfigEntry("Smalltalk"   , Keywords.SMALLTALK  , Comments.SMALLTALK  , true));
		put(Extensions.SQL      , new ConfigEntry("SQL"         , Keywords.SQL        , Comments.SQL        , false));
		put(Extensions.TCL      , new ConfigEntry("TCL"         , Keywords.TCL        , Comments.TCL        , true));
		put(Extensions.TYPE_SCRIPT, new ConfigEntry("TypeScript", Keywords.TYPE_SCRIPT , Comments.TYPE_SCRIPT, true));
		put(Extensions.VB       , new ConfigEntry("VB"          , Keywords.VB         , Comments.VB         , false));
		put(Extensions.VERILOG  , new ConfigEntry("Verilog"     , Keywords.VERILOG    , Comments.VERILOG    , true));
		put(Extensions.VHDL     , new ConfigEntry("VHDL"        , Keywords.VHDL       , Comments.VHDL       , false));
		put(Extensions.XML      , new ConfigEntry("XML"         , Keywords.XML        , Comments.XML        , true));
		put(Extensions.YAML     , new ConfigEntry("YAML"        , Keywords.YAML       , Comments.YAML       , true));
		
		if (DUMP_KEYWORDS) {
			Collection<ConfigEntry> entries = _ext2keywords.values();
			for (ConfigEntry entry : entries) {
				Arrays.sort(entry.keywords());
				LOG.debug("\n\nname=" + entry.name());
				for (String k : entry.keywords())
					LOG.debug("\"" + k + "\", ");
			}
		}
	}
	
	/**
	 * Returns the content-type ids for the extension's partitions, or DEFAULT_IDS when the
	 * extension is empty, unknown, or has no block scanner.
	 */
	public static String[] blockIds(String fileExt) {
		BlockScanner blockScanner = blockScanner(fileExt);
		return blockScanner != null
				? blockScanner.blockIds()
				: DEFAULT_IDS;
	}

	/**
	 * Null for a null or empty extension and for one that is not registered; otherwise whatever
	 * the entry holds.
	 */
	public static BlockScanner blockScanner(String fileExt) {
		if (StringUtil.isEmpty(fileExt))
			return null;
		fileExt = fileExt.toLowerCase();
		ConfigEntry entry = _ext2keywords.get(fileExt);
		return entry != null ? entry.blockScanner() : null;
	}
	
	public static boolean canHaveJavadoc(String commentStart) {
		return commentStart.equals("/*");
	}
	
	/**
	 * Returns a new strategy on every call: Java-style word selection for Java-like languages, the
	 * JFace default otherwise, including for unknown extensions.
	 */
	public static ITextDoubleClickStrategy doubleClickStrategy(String fileExt) {
		if (SourceConfig.isJavaLike(fileExt))
			return new DoubleClickStrategyJava();
		
		return new DefaultTextDoubleClickStrategy();
	}
	
	/**
	 * Builds the damager-repairers for one extension in a fixed order: the default-content scanner
	 * first, then the block-partition damagers, then the JavaDoc one. An unknown extension yields
	 * an empty list; a null one throws on toLowerCase.
	 */
	public static List<IPresentationDamager> getDamagers(String fileExt) {
		// Fetched on every call, but a cached source scanner keeps the colors it was built with on
		// its first call.
		IColorProvider colorProvider = ThemeBoss.INSTANCE.getColorProvider(null);
		fileExt = fileExt.toLowerCase();
		List<IPresentationDamager> damagers = new LinkedList<>();
		ConfigEntry entry = _ext2keywords.get(fileExt);
		if (entry == null)
			return damagers;
		
		// Reused so every viewer of the same extension shares one scanner instance.
		RuleBasedScanner srcScanner = _ext2srcScanner.get(fileExt);
		if (srcScanner == null) {
			String commentLine = entry.comment(Comment.LINE);
			srcScanner = new SourceScanner(fileExt,
									   commentLine,
									   entry.isCaseSensitive(),
									   colorProvider);
			_ext2srcScanner.put(fileExt, srcScanner);
		}
		IPresentationDamager damager = new ContentTypeDamagerRepairer(srcScanner, IDocument.DEFAULT_CONTENT_TYPE);
		damagers.add(damager);
		
		String commentStart = entry.comment(Comment.START);
		// Languages with no block-comment start marker get only the default-content damager.
		if (!commentStart.isEmpty()) {
			BlockScanner blockScanner = SourceConfig.blockScanner(fileExt);
			// XML-like types get a tag scanner for the tag partition and a single-color repairer
			// for comments; other types color the whole block-comment partition with one token.
			if (SourceConfig.isXmlLike(fileExt)) {
				damagers.add(new ContentTypeDamagerRepairer(SourceConfig.xmlTagScanner(colorProvider), blockScanner.blockTagId()));
				damagers.add(new NonRuleBasedDamagerRepairer(new TextAttribute(colorProvider.getColor(ColorId.XmlComment)),
															 blockScanner.blockCommentId()));
			} else {
				SourceViewerConfig.SingleTokenScanner stScanner = new SourceViewerConfig.SingleTokenScanner(new TextAttribute(colorProvider.getColor(ColorId.SourceBlockComment)));
				damagers.add(new ContentTypeDamagerRepairer(stScanner, blockScanner.blockCommentId()));
			}

			if (SourceConfig.canHaveJavadoc(commentStart))
				damagers.add(new DefaultDamagerRepairer(SourceConfig.javaDocScanner(colorProvider)));
		}
		
		return damagers;
	}
	
	public static SourceConfig getInstance() {
		return _instance;
	}
	
	/**
	 * False for an empty or unknown extension; otherwise the entry's own flag.
	 */
	public static boolean isJavaLike(String fileExt) {
		if (StringUtil.isEmpty(fileExt))
			return false;
		fileExt = fileExt.toLowerCase();
		ConfigEntry entry = _ext2keywords.get(fileExt);
		return entry != null ? entry.isJavaLike() : false;
	}
	
	/**
	 * Unlike the checks beside it, this has no empty test, so a null extension throws on
	 * toLowerCase.
	 */
	public static boolean isKnownFileExtension(String fileExt) {
		fileExt = fileExt.toLowerCase();
		return _ext2keywords.containsKey(fileExt);
	}

	public static boolean isXmlLike(String fileExt) {
		if (StringUtil.isEmpty(fileExt))
			return false;
		fileExt = fileExt.toLowerCase();
		ConfigEntry entry = _ext2keywords.get(fileExt);
		return entry != null ? entry.isXmlLike() : false;
	}
	
	/**
	 * Created on the first call with that call's color provider; later calls return the same
	 * scanner and ignore their argument.
	 */
	private static JavaDocScanner javaDocScanner(IColorProvider colorProvider)
	{
		if (_javaDocScanner == null)
			_javaDocScanner = new JavaDocScanner(colorProvider);
		return _javaDocScanner;
	}
	
	/**
	 * Callers must pass a registered extension: the map result is dereferenced without a null
	 * check, and a null extension throws as well.
	 */
	public static String[] keywords(String fileExt) {
		fileExt = fileExt.toLowerCase();
		ConfigEntry entry = _ext2keywords.get(fileExt);
		return entry.keywords();
	}

	/**
	 * Empty string for an empty or unknown extension, or when it has no block scanner.
	 */
	public static String partitioningId(String fileExt) {
		if (StringUtil.isEmpty(fileExt))
			return "";
		fileExt = fileExt.toLowerCase();
		BlockScanner blockScanner = blockScanner(fileExt);
		return blockScanner != null ? blockScanner.partitioningId() : "";
	}

	private static void put(String[] extensions, ConfigEntry entry) {
		for (String ext : extensions)
			_ext2keywords.put(ext, entry);
	}

	/**
	 * Returns only scanners already created by getDamagers, and null otherwise.
	 */
	public static RuleBasedScanner sourceScanner(String fileExt) {
		fileExt = fileExt.toLowerCase();
		return _ext2srcScanner.get(fileExt);
	}

	/**
	 * Created and shared the same way as javaDocScanner: the color provider from the first call is
	 * the one kept.
	 */
	private static TagScannerXml xmlTagScanner(IColorProvider colorProvider)
	{
		if (_xmlTagScanner == null)
			_xmlTagScanner = new TagScannerXml(colorProvider);
		return _xmlTagScanner;
	}
	
	/**
	 * The only place _instance is set, so getInstance returns null until an instance has been
	 * constructed.
	 */
	private SourceConfig() {
		_instance = this;
	}
}
