package com.garmedor;

import com.garmedor.internal.ui.b.ProductRegistrationReminderDialog;
import com.garmedor.ui.UIMessages;
import com.garmedor.ui.dialogs.LicenseDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Helper class for the product registration process.
 * 
 */
public class LicenseHelper {
	private static boolean dialogNotOpen = true;
	private static boolean reminderAllowed = true;

	public static final int LICENSE_KEY_LINE_LENGTH = 60;

	/**
	 * Breaks the given string after every {@value #LICENSE_KEY_LINE_LENGTH}
	 * character. Sequences of '\t', ' ', CR and LF characters are removed
	 * first. The resulting lines are separated with CRLF.
	 * 
	 * @param s
	 *            string to break in lines
	 * @return lines separated with CRLF
	 */
	public static String breakInLines(final String s) {
		String t = s.replaceAll("[ \t\r\n]+", "");
		final int max = t.length();
		final StringBuffer result = new StringBuffer();
		for (int i = 0; i < max; i += LICENSE_KEY_LINE_LENGTH) {
			result.append(t.substring(i, Math.min(i
					+ LICENSE_KEY_LINE_LENGTH, max)));
			result.append("\r\n");
		}
		final int len = result.length();
		return len == 0 ? "" : result.substring(0, len - 2);
	}

	private static ProductRegistration registration;

	/**
	 * <p>
	 * Returns the current product registration information.
	 * </p>
	 * <p>
	 * The information is loaded from a license file when this method is
	 * invoked for the first time and cached afterwards.
	 * </p>
	 * <p>
	 * If no license file could be read a default registration is used.
	 * </p>
	 * <p>
	 * This method returns a copy of the real license information to make sure
	 * that the real license information is not changed externally.
	 * </p>
	 * 
	 * @return a copy of the license information
	 */
	public static ProductRegistration getLicense() {
		if (registration == null) {
			final String path = Platform.getInstanceLocation().getURL()
					.getPath();
			final File[] locations = { userLicenseFile(),
					new File(path, hash(path)) };
			Exception readException = null;
			for (final File location : locations) {
				if (registration != null) {
					break;
				}
				if (location.isFile()) {
					try {
						registration = readLicense(location);
					} catch (final IOException e) {
						readException = e;
					} catch (final ProductRegistrationException e) {
						readException = e;
					}
				}
			}
			if (registration == null) {
				registration = new ShareItProductRegistration(
						readException == null ? "MCwCFBTM-XPXVrxCv-qZaCmrTw-wnymUSdJ-AhQifL6p-MbOXCIq1-TbSbEob6-nIo61A=="
								: null);
			}
		}
		try {
			return (ProductRegistration) registration.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	private static File userLicenseFile() {
		final String home = System.getProperty("user.home");
		return new File(home, "." + hash(home) + ".dwlk");
	}

	private static String hash(final String s) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
		try {
			return new BigInteger(md.digest(s.getBytes("UTF-16"))).abs()
					.toString(16);
		} catch (UnsupportedEncodingException e) {
			// cannot happen
			return null;
		}
	}

	/**
	 * Returns the remaining days of validity of the currently loaded license
	 * 
	 * @return <ol>
	 *         <li>The remaining day count if the loaded license is time
	 *         limited.</li>
	 *         <li><code>0</code> if the loaded license has expired.</li>
	 *         <li><code>-1</code> if the loaded license is not time limited.</li>
	 *         </ol>
	 */
	public static int getRemainingDays() {
		return getRemainingDays(registration);
	}

	/**
	 * Returns the remaining days of validity of the given license
	 * 
	 * @param registration
	 *            the license
	 * @return <ol>
	 *         <li>The remaining day count if the given license is time
	 *         limited.</li>
	 *         <li><code>0</code> if the given license has expired.</li>
	 *         <li><code>-1</code> if the given license is not time limited.</li>
	 *         </ol>
	 */
	public static int getRemainingDays(final ProductRegistration registration) {
		final Date notAfter = registration.getNotAfter();

		if (notAfter != null) {
			final double notAfterTime = notAfter.getTime();
			final double nowTime = new Date().getTime();
			final double timeSpan = notAfterTime - nowTime;
			if (timeSpan <= 0) {
				return 0;
			} else {
				final double result = timeSpan / 24 / 60 / 60 / 1000;
				return (int) Math.ceil(result);
			}
		}
		return -1;
	}

	/**
	 * Saves the current product registration information to the license file
	 * in the user's home directory. Errors are ignored.
	 */
	public static void installRegistration() {
		try {
			writeLicense(userLicenseFile());
		} catch (final IOException e) {
			// do nothing
		} catch (final ProductRegistrationException e) {
			// do nothing
		}
	}

	/**
	 * Tells if the actual license is of the given type
	 * 
	 * @param licenseType
	 *            the license type
	 * @return <strong>true</strong> if the given license type matches the
	 *         current license type, <strong>false</strong> otherwise
	 */
	public static boolean isLicenseOfType(final int licenseType) {
		final int actLicenseType = registration.getLicenseType();
		if ((actLicenseType & licenseType) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Opens a dialog for entering product registration information.
	 * 
	 * @return <ol>
	 *         <li>the result of the dialog; on
	 *         <code>IDialogConstants.OK_ID</code> the entered registration is
	 *         installed.</li>
	 *         <li><code>IDialogConstants.CANCEL_ID</code> if the dialog is
	 *         already open.</li>
	 *         </ol>
	 * @param shell
	 *            parent shell
	 * @param registration
	 *            the registration
	 */
	public static int openProductRegistrationDialog(final Shell shell,
			final ProductRegistration registration) {
		if (dialogNotOpen) {
			dialogNotOpen = false;
			try {
				final LicenseDialog dialog = new LicenseDialog(shell);
				dialog.setRegistration(registration);
				final int result = dialog.open();
				if (result == IDialogConstants.OK_ID) {
					LicenseHelper.registration = dialog.getRegistration();
					installRegistration();
				}
				return result;
			} finally {
				dialogNotOpen = true;
			}
		} else {
			return IDialogConstants.CANCEL_ID;
		}
	}

	private static ProductRegistration readLicense(final File location)
			throws ProductRegistrationException, IOException {
		final ObjectInputStream in = new ObjectInputStream(
				new GZIPInputStream(new FileInputStream(location)));
		try {
			return (ProductRegistration) in.readObject();
		} catch (final ClassNotFoundException e) {
			throw new ProductRegistrationException(e);
		} catch (final InvalidClassException e) {
			throw new ProductRegistrationException(e);
		} catch (final OptionalDataException e) {
			throw new ProductRegistrationException(e);
		} catch (final StreamCorruptedException e) {
			throw new ProductRegistrationException(e);
		} finally {
			in.close();
		}
	}

	/**
	 * Shows the reminder if the license expires within 5 days.
	 * 
	 * @return the reminder dialog result or <code>1027</code> if no reminder
	 *         was shown
	 */
	private static int showReminder() {
		final int remainingDays = getRemainingDays(registration);
		if (remainingDays < 0 || remainingDays > 5) {
			return 1027;
		}
		final ProductRegistrationReminderDialog dialog = new ProductRegistrationReminderDialog(
				null);
		dialog.setImageDescriptor(ImageCache
				.getImageDescriptor("icons/GarmeDor48x48.gif"));
		dialog.setMessage(MessageFormat.format(
				UIMessages.ProductRegistrationHelper_reminderMessage,
				new Integer(remainingDays)));
		if (PlatformUI.isWorkbenchRunning()) {
			dialog.setDefaultButtonText(UIMessages.ProductRegistrationHelper_defaultButtonText_continue);
		} else {
			dialog.setDefaultButtonText(remainingDays == 0 ? UIMessages.ProductRegistrationHelper_defaultButtonText_exit
					: UIMessages.ProductRegistrationHelper_defaultButtonText_start);
		}
		dialog.setTitle(UIMessages.ProductRegistrationReminderDialog_title);
		dialog.setBuyNowUrl(UIMessages.ProductRegistrationHelper_buyNowURL);
		reminderAllowed = false;
		return dialog.open();
	}

	private static boolean showLicenseDialog(final boolean force) {
		dialogNotOpen = false;
		boolean forceDialog = force;
		try {
			ProductRegistration license;
			while (true) {
				license = getLicense();
				if (!license.isValid() || forceDialog) {
					forceDialog = false;
				} else {
					break;
				}
				final LicenseDialog dialog = new LicenseDialog();
				dialog.setRegistration(license);
				final int result = dialog.open();
				if (result == IDialogConstants.OK_ID) {
					registration = dialog.getRegistration();
				} else {
					return false;
				}
			}
		} finally {
			dialogNotOpen = true;
		}
		return true;
	}

	/**
	 * Checks if the loaded license is valid (See
	 * {@link ProductRegistration#validate()})
	 * 
	 * @return <strong>true</strong> if loaded license is valid, else
	 *         <strong>false</strong>
	 */
	public static boolean validateLicense() {
		int result = 1027;
		while (true) {
			boolean expired = false;
			// 1026 returned by the reminder forces the license dialog
			if (result != 1026) {
				try {
					getLicense().validate();
				} catch (final ProductRegistrationException e) {
					if (e instanceof ExpiredProductRegistrationException) {
						expired = true;
					}
				}
			}
			if ((!dialogNotOpen || expired || showLicenseDialog(result == 1026))
					&& reminderAllowed) {
				result = showReminder();
				if (result == 1026) {
					continue;
				}
			}
			return getLicense().isValid();
		}
	}

	private static void writeLicense(final File location)
			throws ProductRegistrationException, IOException {
		location.getParentFile().mkdirs();
		final ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(
				new FileOutputStream(location)));
		try {
			out.writeObject(getLicense());
		} catch (final InvalidClassException e) {
			throw new ProductRegistrationException(e);
		} catch (final NotSerializableException e) {
			throw new ProductRegistrationException(e);
		} finally {
			out.close();
		}
	}

}
