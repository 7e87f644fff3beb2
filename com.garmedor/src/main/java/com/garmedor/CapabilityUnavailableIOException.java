/*
 * Checked counterpart that extends IOException, so methods declaring IOException can throw it; it
 * carries the unavailable Capability and uses its message.
 */
package com.garmedor;

import java.io.IOException;

/**
 * Исключение о недоступности функции в лицензии
 */
public class CapabilityUnavailableIOException extends IOException {

	private static final long serialVersionUID = 1L;

	private final Capability capability;

	public CapabilityUnavailableIOException(Capability capability) {
		super(capability.unavailableMessage());
		this.capability = capability;
	}

	public Capability capability() {
		return capability;
	}

}
