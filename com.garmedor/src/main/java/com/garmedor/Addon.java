/*
 * Describes a licensed addon as an edition, an optional license type, an operating system and a
 * product version, and turns that description into a dash-joined UTF-8 string. recreate finds the
 * description a license key was issued for. It builds candidate addons from the current OS and
 * product version and hands each to a verifier until one passes. The constructor drops the OS for
 * editions that are not single-platform, so the OS is part of the string only for STANDARD and
 * PRO.
 */
package com.garmedor;

import com.norvabex.StringUtil;

import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import org.eclipse.core.runtime.Platform;

/**
 * Addon information.
 */
public class Addon
{
	/**
	 * Edition / workspace level.
	 */
	public enum Edition
	{
		ORO(Msg.AddonEdition_oro, "oro"),
		/** Pro edition. */
		PRO(Msg.AddonEdition_pro, "pro"),
		/** Standard edition. */
		STANDARD(Msg.AddonEdition_standard, "standard"),
		/** Trial edition. */
		TRIAL(Msg.AddonEdition_trial, "trial"),
		/** Free edition. */
		FREE(Msg.AddonEdition_free, "free");

		private final String constName, dispName;


		/**
		 * Constants pass the display name first and the constant name second; constName is the
		 * part written into toString.
		 */
		Edition(String displayName, String a_constantName)
		{
			constName = a_constantName;
			dispName  = displayName;
		}


		public String constName()
		{
			return constName;
		}


		public String displayName()
		{
			return dispName;
		}


		/**
		 * Only these two editions keep the OS in an Addon, so their verified string differs per
		 * platform.
		 */
		public boolean isSinglePlatform()
		{
			return this == STANDARD || this == PRO;
		}
	}

	/**
	 * Addon license type.
	 */
	public enum Type
	{
		/** Commercial license. */
		CMRL(Msg.AddonType_cmrlSingle, "commercial"),
		/** Enterprise commercial license. */
		CMRL_ENTERPRISE(Msg.AddonType_cmrlEnterprise, "enterprise"),
		/** Site commercial license. */
		CMRL_SITE(Msg.AddonType_cmrlSite, "site"),
		/** Personal license. */
		PRSL(Msg.AddonType_personal, "personal");

		private final String constName, dispName;


		Type(String displayName, String a_constantName)
		{
			constName = a_constantName;
			dispName  = displayName;
		}


		public String constName()
		{
			return constName;
		}


		public String displayName()
		{
			return dispName;
		}


		public boolean isCommercial()
		{
			// PRSL is the only type not counted as commercial.
			return this == CMRL || this == CMRL_SITE || this == CMRL_ENTERPRISE;
		}
	}


	public static Addon recreate(String key) throws AddonException
	{
		if (StringUtil.isEmpty(key))
		{
			throw new AddonException("'key' cannot be null or empty");
		}

		Set<Edition> editions;
		editions = EnumSet.allOf(Edition.class);
		// FREE is never tried, so a key can only resolve to ORO, PRO, STANDARD or TRIAL; EnumSet
		// iterates in declaration order, so higher editions are tried first.
		editions.remove(Edition.FREE);
		Set<Type> types;
		types = EnumSet.allOf(Type.class);
		String version = AddonInfoUtil.productVersion();
		String os      = Platform.getOS();

		AddonVerifier   verifier = new AddonVerifier(key);
		Addon addon = null;
		outer:
			for (Edition edition : editions)
			{
				if (addon != null)
				{
					break;
				}
				// Each edition is tried first with no type, then with each Type in declaration
				// order, and the first candidate the verifier accepts wins. For example, a PRO key
				// issued with no type matches before any typed PRO candidate is built.
				Addon ca = new Addon(edition, null, os, version);
				if (verifier.verify(ca))
				{
					addon = ca;
					break;
				}
				for (Type type : types)
				{
					ca = new Addon(edition, type, os, version);
					if (verifier.verify(ca))
					{
						addon = ca;
						break outer;
					}
				}
			}
		if (addon == null)
		{
			// Reached when no edition/type combination verifies for this OS and version, including
			// a key made for another OS or product version.
			throw new AddonException("Couldn't verify license: no edition matches for this key (os="
					+ os + " licenseMajor=" + version + ").");
		}
		return addon;
	}

	private Edition edition;
	private String  os;
	private Type    type;
	private String  version;


	/**
	 * @param edition
	 *            Must not be null.
	 *
	 * @param type
	 *            Null if type is not applicable.
	 *
	 * @param os
	 *            User's operating system, kept only for single-platform editions.
	 */
	public Addon(Edition edition, Type type, String os, String version)
	{
		if (edition == null)
		{
			throw new NullPointerException("edition");
		}
		if (version == null)
		{
			throw new NullPointerException("version");
		}
		this.type = type;
		this.edition = edition;
		// Other editions store null here, so their string and equality ignore the OS.
		this.os = (edition.isSinglePlatform() ? os : null);
		this.version = version;
	}


	public Edition edition()
	{
		return edition;
	}


	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof Addon)
		{
			Addon o = (Addon)obj;
			// Type and OS may be null and are compared null-safely; version is never null because
			// the constructor rejects it.
			if (edition == o.edition && type == o.type && Objects.equals(os, o.os)
					&& version.equals(o.version))
			{
				return true;
			}
		}
		return false;
	}


	public byte[] toBytes()
	{
		return toString().getBytes(StandardCharsets.UTF_8);
	}


	@Override
	public String toString()
	{
		String typeStr = (type != null ? type.constName() : "");
		String osString = (os != null ? os : "");
		// Absent parts leave empty slots, so the dash count stays fixed: PRO with no type on linux
		// gives "pro--linux-" plus the version, and ORO with CMRL gives "oro-commercial--" plus
		// the version.
		String r = edition.constName() + "-" + typeStr + "-" + osString + "-" + version;
		return r;
	}


	/**
	 * May be null.
	 */
	public Type type()
	{
		return type;
	}
}
