/*
 * Backs the script-facing settings interface with an Eclipse preference store, either passed in or
 * fetched lazily from the document identified by docId. get maps a script key to a PrefKey and
 * calls the store getter for that key's primitive type. set validates a script value, converts it
 * to a string and stores it with putValue. Filters and state load/save go through the App
 * singleton's bosses, and page and printer settings are available only when they were passed to
 * the constructor.
 */
package com.garmedor.internal.script;

import com.garmedor.DiffMethodUtil;
import com.garmedor.DocType;
import com.garmedor.PrefKey;
import com.garmedor.StateBoss;
import com.garmedor.interfaces.IDocBoss;
import com.garmedor.interfaces.IFilterBoss;
import com.garmedor.interfaces.IFilters;
import com.garmedor.script.Filters;
import com.garmedor.script.SettingKey;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Wrapper for IPreferenceStore
 */
public class Settings implements com.garmedor.script.Settings {
	
	private static final Logger LOG = LoggerFactory.getLogger(Settings.class);
	
	/**
	 * A null docId makes filters() return global default filters for the requested comparison type
	 * instead of a document's session filters.
	 */
	private final UUID docId;
	private final com.garmedor.script.PageSettings page;
	/**
	 * Not final, because prefs() fills it on first use when the constructor received null.
	 */
	private IPreferenceStore prefs;
	private final com.garmedor.script.PrinterSettings printer;
	
	public Settings(IPreferenceStore prefs, UUID docId,
		com.garmedor.script.PrinterSettings printer,
		com.garmedor.script.PageSettings page) {
		this.prefs = prefs;
		this.docId = docId;
		this.printer = printer;
		this.page = page;
	}
	
	/**
	 * Comparison type matters
	 */
	@Override
	public Filters filters(com.garmedor.script.Comparison.Type type) {
		/* 'type' matters only if docId == null */
		if (type == null && docId == null) {
			throw new NullPointerException("'type' cannot be null");
		}
		
		IFilterBoss filterBoss = com.garmedor.App.instance().filterBoss();
		IDocBoss docBoss = com.garmedor.App.instance().docBoss();
		
		if (docId == null) {
			/* Get a new global filter */
			return filterBoss.getDefaultFilters(DocType.fromScript(type));
		} else {
			/* Get filters of this document */
			IFilters filters = filterBoss.getSessionFilters(docBoss.get(docId).getFiltersId());
			/* Patch 'docId' of the filters */
			filters.setDocId(docId);
			return filters;
		}
	}
	
	/**
	 * @throws NullPointerException If 'key' is null
	 * @throws IllegalArgumentException If 'key' is not valid.
	 */
	@Override
	public Object get(SettingKey key) {
		if (key == null) {
			throw new NullPointerException("key");
		}
		// Only the five primitive types below can be read. A key of any other type, such as
		// String, reaches the final throw, and the values returned are boxed.
		PrefKey prefKey = PrefKey.fromScript(key);
		Class<?> type = prefKey.type();
		String strKey = prefKey.toString();
		
		if (type == boolean.class) {
			return prefs().getBoolean(strKey);
		}
		if (type == int.class) {
			return prefs().getInt(strKey);
		}
		if (type == long.class) {
			return prefs().getLong(strKey);
		}
		if (type == float.class) {
			return prefs().getFloat(strKey);
		}
		if (type == double.class) {
			return prefs().getDouble(strKey);
		}
		throw new IllegalArgumentException("key");
	}
	
	@Override
	public com.garmedor.script.PageSettings getPage()
			throws UnsupportedOperationException {
		if (page != null) {
			return page;
		} else {
			throw new UnsupportedOperationException();
		}
	}
	
	@Override
	public com.garmedor.script.PrinterSettings getPrinter()
			throws UnsupportedOperationException {
		if (printer != null) {
			return printer;
		} else {
			throw new UnsupportedOperationException();
		}
	}
	
	@Override
	public void load(String pathname) {
		// Unlike save, pathname is not checked here, so a null pathname makes new File throw
		// NullPointerException.
		com.garmedor.App.instance().stateBoss().loadState(new File(pathname), null);
	}
	
	/**
	 * The first call without an injected store reads the preferences of the document with docId
	 * and caches them for the life of this object.
	 */
	private IPreferenceStore prefs() {
		if (prefs == null) {
			prefs = com.garmedor.App.instance().docBoss().get(docId).preferences();
		}
		return prefs;
	}
	
	/**
	 * saveStateImpl is reached through a cast to StateBoss, so a state boss of another class would
	 * throw ClassCastException.
	 */
	@Override
	public void save(String pathname) throws IOException {
		if (pathname == null) {
			throw new NullPointerException("'pathname' cannot be null.");
		}
		if (pathname.isEmpty()) {
			throw new IllegalArgumentException("'pathname' cannot be an empty string.");
		}
		((StateBoss)com.garmedor.App.instance().stateBoss()).saveStateImpl(new File(pathname), false);
	}
	
	@Override
	public void set(SettingKey key, Object value) {
		// Logging comes before validation, so rejected calls are logged too.
		if (LOG.isInfoEnabled()) {
			LOG.info("Set " + key + "=" + value);
		}
		if (key == null) {
			throw new NullPointerException("'key' cannot be null.");
		}
		if (value == null) {
			throw new NullPointerException("'value' cannot be null.");
		}
		if (value.toString().isEmpty()) {
			throw new IllegalArgumentException("'value' cannot be empty.");
		}
		// Forces the lazy lookup, because the code below uses the prefs field directly rather than
		// the accessor.
		prefs();
		
		PrefKey prefKey = PrefKey.fromScript(key);
		Class<?> keyType = prefKey.type();
		String strValue;
		
		// The comparison-method key accepts one Method or a list of them, ORed into a bit mask.
		// For example, two methods with toInt values 1 and 4 are stored as "5". The LinkedHashSet
		// makes a repeated method an error, and the companion by-content flag is written first so
		// both keys reflect the same set.
		if (prefKey == PrefKey.D_COMP_METHOD) {
			Set<com.garmedor.script.Comparison.Method> methods = jsToJavaCol(key, value,
				com.garmedor.script.Comparison.Method.class,
				new LinkedHashSet<com.garmedor.script.Comparison.Method>());
			int intValue = 0;
			for (com.garmedor.script.Comparison.Method method : methods) {
				intValue |= method.toInt();
			}
			strValue = String.valueOf(intValue);
			// Save also the bool
			boolean byContent = DiffMethodUtil.isContent(methods);
			prefs.putValue(PrefKey.fromScript(SettingKey.D_COMP_BY_CONTENT).toJson(),
				String.valueOf(byContent));
		} else {
			strValue = jsToJavaPrimitive(prefKey, value, keyType);
		}
		
		String strKey = prefKey.toJson();
		prefs.putValue(strKey, strValue);
	}
	
	public void showWindow(boolean show) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Accepts either a single instance or a java.util.List of instances. Null elements, wrong
	 * types, and elements that out rejects as duplicates throw IllegalArgumentException, and
	 * elements added before the failing one stay in out.
	 */
	private static final <T, C extends Collection<T>> C jsToJavaCol(
		SettingKey key, Object value, Class<T> expected, C out) {
		
		if (value instanceof java.util.List<?> list) {
			for (Object obj : list) {
				if (obj == null) {
					throw new IllegalArgumentException("Null element for key " 
						+ key + ": " + value);
				}
				if (! expected.isInstance(obj)) {
					throw new IllegalArgumentException("Invalid element type: " 
						+ obj.getClass() + " for key " + key);
				}
				if (! out.add(expected.cast(obj))) {
					throw new IllegalArgumentException("Duplicated element: "
						+ obj + " for key " + key);
				}
			}
		} else {
			if (! expected.isInstance(value)) {
				throw new IllegalArgumentException("Invalid value type: " 
					+ value.getClass() + " for key " + key);
			}
			out.add(expected.cast(value));
		}
		return out;
	}
	
	/**
	 * The value must already have the Java type matching the key. For example, the string "true"
	 * for a boolean key or an Integer for a String key leaves out null and throws. Numbers are
	 * range-checked and then narrowed, so 3.7 for an int key is stored as "3".
	 */
	private static final String jsToJavaPrimitive(Object key, 
		Object value, Class<?> expected) {
		
		String out = null;
		if (expected == String.class) {
			if (value instanceof String) {
				out = (String)value;
			}
		} else if (expected == int.class) {
			if (value instanceof Number) {
				checkNumber(key, (Number)value, Integer.MIN_VALUE, Integer.MAX_VALUE);
				out = String.valueOf(((Number)value).intValue());
			}
		} else if (expected == long.class) {
			if (value instanceof Number) {
				checkNumber(key, (Number)value, Long.MIN_VALUE, Long.MAX_VALUE);
				out = String.valueOf(((Number)value).longValue());
			}
		} else if (expected == float.class) {
			if (value instanceof Number) {
				// Float.MIN_VALUE is the smallest positive value, not the lower bound
				checkNumber(key, (Number)value, -Float.MAX_VALUE, Float.MAX_VALUE);
				out = String.valueOf(((Number)value).floatValue());
			}
		} else if (expected == double.class) {
			if (value instanceof Number) {
				checkNumber(key, (Number)value, -Double.MAX_VALUE, Double.MAX_VALUE);
				out = String.valueOf(((Number)value).doubleValue());
			}
		} else if (expected == boolean.class) {
			if (value instanceof Boolean) {
				out = value.toString();
			}
		}
		if (out == null) {
			throw new IllegalArgumentException("Invalid value type: " + value.getClass() + 
				" for key " + key);
		}
		return out;
	}
	
	/**
	 * Both bounds are inclusive. 3e9 against Integer.MAX_VALUE throws, and so does -3e9, with the
	 * same "Too large" message. Double.compare ranks NaN above every value, so NaN and infinities
	 * always fail, and a Number that is not Comparable, such as AtomicInteger, passes unchecked.
	 */
	private static final void checkNumber(Object key, 
		Number value, Number min, Number max) {
		
		// The value and the bounds may be of different boxed types, for example a Double value
		// against an Integer bound, so they are compared as doubles. Number types that are not
		// Comparable are only logged, not checked.
		if (value instanceof Comparable) {
			double d = value.doubleValue();
			if (Double.compare(d, min.doubleValue()) < 0 || Double.compare(d, max.doubleValue()) > 0) {
				throw new IllegalArgumentException("Too large value: " 
					+ value + " for key " + key);
			}
		} else {
			LOG.warn("Cannot compare " + value + " " + value.getClass());
		}
	}
}
