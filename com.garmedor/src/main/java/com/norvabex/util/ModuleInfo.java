package com.norvabex.util;

import java.util.Locale;

import org.osgi.framework.Version;

import com.garmedor.ProductVersion;

/**
 * The running program: its version and the operating system and CPU it runs on.
 */
public final class ModuleInfo {

	/** Operating system families, with the names the update protocol uses. */
	public enum OsFamily {
		WINDOWS("windows"), MACOS("macos"), LINUX("linux");

		private final String proto;

		OsFamily(String proto) {
			this.proto = proto;
		}

		public String toProto() {
			return proto;
		}
	}

	/** CPU architectures, with the names the update protocol uses. */
	public enum OsArch {
		X86_64("x86_64"), AARCH64("aarch64"), OTHER("other");

		private final String proto;

		OsArch(String proto) {
			this.proto = proto;
		}

		public String toProto() {
			return proto;
		}
	}

	private final Version moduleVersion;
	private final OsFamily osFamily;
	private final OsArch osArch;

	private ModuleInfo(Version moduleVersion, OsFamily osFamily, OsArch osArch) {
		this.moduleVersion = moduleVersion;
		this.osFamily = osFamily;
		this.osArch = osArch;
	}

	/** The running program, with the product's version and the JVM's OS name and architecture. */
	public static ModuleInfo getCurrent() {
		Version version;
		try {
			version = ProductVersion.osgiVersion();
		} catch (RuntimeException | LinkageError ex) {
			version = Version.emptyVersion;
		}
		if (version == Version.emptyVersion) {
			version = Version.parseVersion(ProductVersion.technicalVersionString());
		}
		final String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
		return new ModuleInfo(new Version(version.getMajor(), version.getMinor(), version.getMicro()),
				OS.WIN ? OsFamily.WINDOWS : OS.OSX ? OsFamily.MACOS : OsFamily.LINUX,
				arch.equals("amd64") || arch.equals("x86_64") ? OsArch.X86_64
						: arch.equals("aarch64") || arch.equals("arm64") ? OsArch.AARCH64 : OsArch.OTHER);
	}

	public Version getModuleVersion() {
		return moduleVersion;
	}

	public OsFamily getOsFamily() {
		return osFamily;
	}

	public OsArch getOsArch() {
		return osArch;
	}

	@Override
	public String toString() {
		return "ModuleInfo " + moduleVersion + " " + osFamily.toProto() + "/" + osArch.toProto();
	}
}
