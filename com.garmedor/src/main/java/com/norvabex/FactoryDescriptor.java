package com.norvabex;

import com.garmedor.internal.GarmeDorPlugin;

import java.util.regex.Pattern;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Describes a factory contributed to an extension point.
 */
public class FactoryDescriptor {

	/** Configuration element contributed to the extension point. */
	private final IConfigurationElement configurationElement;

	/** The unique identifier for this factory. */
	private final String id;

	/** The human readable name for this factory. */
	private final String name;

	/** Content type patterns accepted by this factory. */
	private final Pattern contentType;

	/** File name extension patterns accepted by this factory. */
	private final Pattern extension;

	/** The object created by this factory. */
	private Object factory;

	/**
	 * Creates a new factory descriptor.
	 * @param configurationElement configuration element contributed to the extension point
	 */
	public FactoryDescriptor(final IConfigurationElement configurationElement) {
		super();
		this.configurationElement = configurationElement;
		// Attributes are read once here; later changes to the contribution are not seen, and a
		// missing attribute leaves the field null.
		this.id = this.configurationElement.getAttribute("id");
		this.name = this.configurationElement
		.getAttribute("name");
		// A missing contentType or extension attribute yields a null pattern, so callers must
		// treat null as "no filter" rather than calling matcher on it.
		this.contentType = createPattern(configurationElement
		.getAttribute("contentType"));
		this.extension = createPattern(configurationElement
		.getAttribute("extension"));
	}

	/**
	 * Creates a pattern from a string.
	 * @param pattern the pattern to create a regular expression for.
	 * @return the created regular expression.
	 */
	protected Pattern createPattern(final String pattern) {
		// Matching ignores case, including non-ASCII letters, so "TXT" and "txt" are accepted
		// alike.
		return pattern == null ? null : Pattern.compile(pattern, Pattern.CASE_INSENSITIVE
		| Pattern.UNICODE_CASE);
	}

	/**
	 * Whether this descriptor refers to the same factory as the given descriptor.
	 * @param compareWith the other descriptor to compare with this one.
	 * @return <code>true</code> if both descriptors name the same class from the same
	 * contributor.
	 */
	public boolean factoryEquals(final FactoryDescriptor compareWith) {

		final IConfigurationElement configurationElement = this.getConfigurationElement();
		final IConfigurationElement otherConfigurationElement = compareWith
		.getConfigurationElement();

		// Two descriptors are the same factory only when both the class attribute and the
		// contributing bundle agree; a missing class attribute on this side throws
		// NullPointerException.
		return configurationElement.getAttribute("class").equals(
		otherConfigurationElement.getAttribute("class"))
		&& configurationElement.getContributor().equals(
			otherConfigurationElement.getContributor());
	}

	/**
	 * @return Returns the configuration element contributed to the extension point.
	 */
	protected IConfigurationElement getConfigurationElement() {
		return this.configurationElement;
	}

	/**
	 * @return Returns the content type patterns accepted by this factory.
	 */
	public Pattern getContentType() {
		return this.contentType;
	}

	/**
	 * @return Returns the file name extension patterns for this factory.
	 */
	public Pattern getExtension() {
		return this.extension;
	}

	/**
	 * Returns the object provided by this factory.
	 * @return the object provided by this factory.
	 */
	public Object getFactory() {

		// A failed creation leaves the field null, so every later call retries
		// createExecutableExtension and logs again.
		if(this.factory == null) {
			// Create lazy; make sure factory is only created once
			try {
				// Not synchronized: two threads arriving together can each create an instance, and
				// the last assignment wins.
				this.factory = this.configurationElement.createExecutableExtension("class");
			} catch (final CoreException e) {
				// Factory creation failed
				assert false : "Factory creation failed";
				// With assertions disabled the failure is only logged and null is returned to the
				// caller.
				GarmeDorPlugin.getDefault().getLog().log(e.getStatus());
			}
		}

		return this.factory;
	}

	/**
	 * @return Returns the unique identifier for this factory
	 */
	public String getId() {
		return this.id;
	}

	/**
	 * @return Returns the human readable name for this factory
	 */
	public String getName() {
		return this.name;
	}
}
