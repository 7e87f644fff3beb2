/*
 * Unchecked exception that carries the unavailable Capability and uses that capability's
 * unavailableMessage as its message.
 */
package com.garmedor;

/**
 * Исключение о недоступности функции в лицензии
 */
public class CapabilityUnavailableException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final Capability capability;

	public CapabilityUnavailableException(Capability capability) {
		super(capability.unavailableMessage());
		this.capability = capability;
	}

	public Capability capability() {
		return capability;
	}

}
