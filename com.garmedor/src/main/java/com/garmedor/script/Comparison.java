package com.garmedor.script;

import com.garmedor.Msg;
import com.norvabex.util.OS;

import java.io.IOException;

/**
 * Base interface of all comparison types.
 *
 */
public interface Comparison extends HistoryEntry
{
	/**
	 * Adds a listener.
	 *
	 * @param listener The listener to be added.
	 */
	public void addListener(ComparisonListener listener);

	/** Closes the comparison. */
	public void close();

	/**
	 * Executes the comparison.
	 *
	 * @throws IOException
	 */
	public Object compare() throws IOException;

	/**
	 * Determines if there are delta differences between the compared
	 * <i>resources</i>.
	 *
	 * @return A boolean value indicating if there are changes between the
	 *         compared <i>resources</i>.
	 */
	public boolean hasDifferences();

	/**
	 * Prints the contents of the comparison.
	 *
	 * @return The result of the print operation.
	 */
	public Object print();

	/** Specifies whether the comparison has been closed. */
	public boolean isClosed();

	/**
	 * Removes a listener.
	 *
	 * @param listener The listener to be removed.
	 */
	public void removeListener(ComparisonListener listener);

	/**
	 * Possible values for the state of a <code>Comparison</code>.
	 *
	 */
	public enum State
	{
		/** Comparison has been closed. */
		CLOSED,
		/** <code>compare()</code> has ended. */
		COMPARE_ENDED,
		/** <code>compare()</code> has started. */
		COMPARE_STARTED,
		/** <code>merge()</code> has ended. */
		MERGE_ENDED,
		/** <code>merge()</code> has started. */
		MERGE_STARTED,
		/** <code>print()</code> has ended. */
		PRINT_ENDED,
		/** <code>print()</code> has started. */
		PRINT_STARTED,
		/** <code>report()</code> has ended. */
		REPORT_ENDED,
		/** <code>report()</code> has started. */
		REPORT_STARTED,
		/** <code>sync()</code> has ended. */
		SYNC_ENDED,
		/** <code>sync()</code> has started. */
		SYNC_STARTED,
		/** Some action is in progress. */
		WORKING;
	}

	/**
	 * Enum type indicating the methods used to detect changes in files.
	 *
	 */
	public enum Method
	{
		/** Comparison by text file content. */
		AS_TEXT(0x2, "", ""), //$NON-NLS-1$ //$NON-NLS-2$// Not displayed in the interface.
		/** Comparison by file attributes or permissions. */
		ATTRIBUTES(0x10, OS.WIN ?
				Msg.DiffMethod_attributes : Msg.DiffMethod_permissions,
				OS.WIN ?
						Msg.DiffMethod_ttAttributes : Msg.DiffMethod_ttPermissions),
		/** Comparison by binary file content. */
		BYTE_BY_BYTE(0x1, Msg.DiffMethod_bbb, Msg.DiffMethod_ttBbb),
		/** Comparison by date modified. */
		DATE_MODIFIED(0x8, Msg.DiffMethod_date, Msg.DiffMethod_ttDate),
		/** Comparison by size. */
		SIZE(0x4, Msg.DiffMethod_size, Msg.DiffMethod_ttSize);

		/**
		 * Bit flag for this method: AS_TEXT 0x2, BYTE_BY_BYTE 0x1, SIZE 0x4, DATE_MODIFIED 0x8,
		 * ATTRIBUTES 0x10. Each value is a distinct power of two, so several methods can be OR-ed
		 * into one int, e.g. SIZE | DATE_MODIFIED = 0xC.
		 */
		private final int intValue;
		private final String strToolTip;
		private final String strVal;

		/**
		 * Label and tool tip are chosen once, when the enum class loads. On Windows ATTRIBUTES
		 * shows the attributes texts, elsewhere the permissions texts.
		 */
		private Method(int intVal, String strVal, String strToolTip)
		{
			this.intValue = intVal;
			this.strVal = strVal;
			this.strToolTip = strToolTip;
		}

		/**
		 * Returns the string presentation of the enum.<br>
		 * Used in the interface.
		 *
		 * @return The string presentation of the enum.
		 */
		public String toDisplayString()
		{
			// Empty for AS_TEXT, which is not shown in the interface.
			return strVal;
		}

		/**
		 * Returns the int value of the enum.
		 *
		 * @return The int value of the enum.
		 */
		public int toInt()
		{
			// Keep the values unique single bits so that combined masks can still be told apart.
			return intValue;
		}

		/**
		 * Returns a descriptive string presentation of the enum.<br>
		 * Used in the interface.
		 *
		 * @return A descriptive string presentation of the enum.
		 */
		public String toToolTipString()
		{
			return strToolTip;
		}
	}

	/**
	 * Possible values for the mode of a <code>Comparison</code>.
	 *
	 */
	public enum Type
	{
		/** Folder Comparison Mode. */
		FOLDER,
		/** Image Comparison Mode. */
		IMAGE,
		/** Text Comparison Mode. */
		TEXT;
	}
}
