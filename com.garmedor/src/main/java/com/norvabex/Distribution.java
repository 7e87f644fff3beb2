package com.norvabex;

/**
 * The channel this build is distributed through, fixed when the build is made: a directly
 * downloaded build, with licensing on. No property, setting or date changes either.
 */
public final class Distribution {

	/** The ways a build reaches its users. */
	public enum Channel {
		/** Downloaded from the product's site; licensed by key, updates itself. */
		DIRECT
	}

	private static final Channel CHANNEL = Channel.DIRECT;
	private static final boolean LICENSING_ENABLED = true;
	private static final boolean V3_GATED = true;

	private Distribution() {
	}

	public static Channel channel() {
		return CHANNEL;
	}

	public static boolean isLicensingEnabled() {
		return LICENSING_ENABLED;
	}

	/** Whether this build checks for and installs its own updates. */
	public static boolean isSelfUpdateEnabled() {
		return CHANNEL == Channel.DIRECT;
	}

	/** Whether this build's UI may name the paid editions. */
	public static boolean mayReferToPaidEditions() {
		return mayReferToPaidEditions(CHANNEL);
	}

	public static boolean mayReferToPaidEditions(Channel channel) {
		return channel == Channel.DIRECT;
	}

	/** Whether this build holds earlier (v2) keys behind the v3 licensing gate. */
	public static boolean isV3Gated() {
		return V3_GATED;
	}

	/** Whether the v3 gate applies now: the build is gated and licensing is on. */
	public static boolean isV3GateActive() {
		return LICENSING_ENABLED && V3_GATED;
	}

	/** A short description for about and feedback texts. */
	public static String describe() {
		return CHANNEL.name().toLowerCase() + ", licensing " + (LICENSING_ENABLED ? "on" : "off");
	}
}
