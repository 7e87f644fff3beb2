package com.garmedor.internal.ui;

import com.garmedor.ui.UIMsg;
import com.norvabex.io.FileType;

import org.eclipse.osgi.util.NLS;

/**
 * Pure helpers shared by the AccessHistory "delete all" dialogs: the two labels, the prompt, and the
 * return-code interpretation, so that the dialogs stay trivial and the rules live in one place.
 */
public final class HistoryDeleteAll {

   /** The Delete button's return code when it is the first button (buttons listed Delete, Cancel). */
   public static final int CONFIRM_BUTTON_INDEX = 0;
   /** The default button (Cancel), so Enter never triggers a destructive delete. */
   public static final int DEFAULT_BUTTON_INDEX = 1;

   private HistoryDeleteAll() {

   }

   /**
    * @param cancelLabel the dialog's "Cancel" label (for the standard Cancel button)
    * @return the Delete/Cancel button labels, in that order
    */
   public static String[] buttonLabels(String cancelLabel) {

      return new String[] { UIMsg.OrganizeHistoryDlg_btnDelete, cancelLabel };
   }

   /** @return whether a MessageDialog button {@code returnCode} confirms the deletion. */
   public static boolean isConfirmed(int returnCode) {

      // Any other code, including a dialog closed without a button, is treated as not confirmed.
      return returnCode == CONFIRM_BUTTON_INDEX;
   }

   /**
    * The modal prompt for deleting every row of one type, noting any favorites among them. The
    * wording uses "files"/"folders", with a count only when more than one. When a non-blank
    * {@code filter} is active, the prompt adds a clause making the deletion's scope explicit.
    *
    * @param type the file/folder type being deleted
    * @param total how many rows of that type are to be deleted
    * @param favorites how many of those are favorites
    * @param filter the active filter text, blank for none
    * @return the prompt text
    */
   public static String prompt(FileType type, int total, int favorites, String filter) {

      boolean isFile = type == FileType.FILE;
      String kind;

      // Exactly one row uses the singular text without a count; zero or many use the plural with
      // the count, e.g. total 0 gives the plural with "0".
      if (total == 1) {
         kind = isFile ? UIMsg.OrganizeHistoryDlg_deleteAllFile : UIMsg.OrganizeHistoryDlg_deleteAllFolder;
      }
      else {
         kind = NLS.bind(isFile ? UIMsg.OrganizeHistoryDlg_deleteAllFiles : UIMsg.OrganizeHistoryDlg_deleteAllFolders,
                  Integer.toString(total));
      }

      // Null and whitespace-only filters both count as no filter, and the trimmed text is what
      // appears in the prompt.
      String normalizedFilter = (filter == null) ? "" : filter.trim();
      String msg = normalizedFilter.isEmpty()
               ? NLS.bind(UIMsg.OrganizeHistoryDlg_deleteAllPrompt, kind)
               : NLS.bind(UIMsg.OrganizeHistoryDlg_deleteAllPromptMatching, kind, normalizedFilter);

      // Favorites are appended only when positive; negative counts add nothing.
      if (favorites > 0) {
         // With one row total, any favorite must be that row, so the singular favorite note is
         // used regardless of the favorites count.
         if (total == 1) {
            msg += UIMsg.OrganizeHistoryDlg_deleteAllIsFavorite;
         }
         else {
            // A single favorite among several gets its own message; two or more bind the count.
            msg += (favorites == 1
                     ? UIMsg.OrganizeHistoryDlg_deleteAllIncludesFavorite
                     : NLS.bind(UIMsg.OrganizeHistoryDlg_deleteAllIncludesFavorites, Integer.toString(favorites)));
         }
      }

      return msg;
   }
}
