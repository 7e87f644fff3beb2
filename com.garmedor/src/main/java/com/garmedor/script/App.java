package com.garmedor.script;

import java.util.concurrent.CompletableFuture;

/**
 * The application.
 *
 */
public interface App
{
	/**
	 * Returns the edition code of the application.
	 *
	 * @return Edition code of the application.
	 */
	public String getEdition();

	/**
	 * Returns the value of the given property.
	 *
	 * @param key Property key.
	 *
	 * @return Property value.
	 */
	public String getProperty(String key);

	/**
	 * Returns the version string of the application.
	 *
	 * @return Version string of the application.
	 */
	public String getVersion();

	/**
	 * Returns the comparisons object.
	 *
	 * @return The comparisons object, contains the created comparisons and
	 * comparison related methods.
	 */
	public Comparisons getComparisons();

	/**
	 * Returns the settings object.
	 *
	 * @return The settings object, contains the application settings.
	 */
	public Settings getSettings();

	/** Gives access to window level features. */
	public Window getWindow();

	/**
	 * Pauses the execution of the current script.
	 *
	 * @param timeout The time in milliseconds to sleep.
	 *
	 * @return The result of the sleep operation.
	 */
	public Object sleep(int timeout);

	/**
	 * An internal testing function.
	 */
	public CompletableFuture<String> testAsync();

	/**
	 * Adds a listener.
	 *
	 * @param listener The listener to be added.
	 */
	public void addListener(ComparisonListener listener);

	/**
	 * Removes a listener.
	 *
	 * @param listener The listener to be removed.
	 */
	public void removeListener(ComparisonListener listener);
}
