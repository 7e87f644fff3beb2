package com.garmedor.script;

import com.garmedor.script.SettingKey;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Top-level class which holds the settings for all objects used by the
 * scripting engine, including the application's.
 */
public interface Settings
{
	/**
	 * Returns the value for the specified setting key.
	 *
	 * @param key The key for which the value is needed.
	 *
	 * @return The value for the specified setting key.
	 */
	public Object get(SettingKey key);

	/**
	 * Returns the filters.
	 *
	 * @param doc A mode. Possible values:
	 * <ul>
	 * <li>Comparison.Type.TEXT</li>
	 * <li>Comparison.Type.IMAGE</li>
	 * <li>Comparison.Type.FOLDER</li>
	 * </ul>
	 *
	 * @return The filters.
	 */
	public Filters filters(Comparison.Type doc);

	/**
	 * Returns the printer page settings.
	 *
	 * @return Printer page settings.
	 * @exception UnsupportedOperationException Page settings are not
	 * available.
	 */
	public PageSettings getPage() throws UnsupportedOperationException;

	/**
	 * Returns the printer settings.
	 *
	 * @return Printer settings.
	 * @exception UnsupportedOperationException Printer settings are not
	 * available.
	 */
	public PrinterSettings getPrinter() throws UnsupportedOperationException;

	/**
	 * Imports setting from the specified file.
	 *
	 * @param fileName File path, which will override some of the previously set
	 * settings.
	 *
	 * @throws FileNotFoundException File not found exception.
	 * @throws IOException IO Exception.
	 */
	public void load(String fileName) throws FileNotFoundException, IOException;

	/**
	 * Exports the current settings to the specified file.
	 *
	 * @param fileName File name of the settings to be saved.
	 *
	 * @throws IOException IO Exception.
	 */
	public void save(String fileName) throws IOException;

	/**
	 * Sets the specified setting key to the provided value.
	 *
	 * @param key The key of the setting.
	 * @param value The value of the setting.
	 */
	public void set(SettingKey key, Object value);
}
