/*
 * A file dialog that adds charset, locale and line-delimiter choices to the file chooser through a
 * FileDialogExtensionComposite. When the native dialog cannot be customized, it can show those
 * choices in a separate TrayDialog instead. Values set before the composite exists are kept in
 * fields and copied in when createDialogArea builds it. The getters read the composite once it
 * exists and read the fields before that. open() picks either the native dialog or the extension
 * dialog, whose OK button re-enters open() to show the native chooser. chooseFilterPath is a
 * static helper that picks a start folder from a URI or from the role's most-recent entry in the
 * preference store.
 */
package com.garmedor.ui.dialogs;

import com.garmedor.UriInfo;
import com.garmedor.ui.FileDialogExtensionComposite;
import com.garmedor.ui.FileFilterHelper;
import com.norvabex.StringUtil;
import com.norvabex.swt.FileDialog;

import java.io.File;
import java.util.Locale;

import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class GarmeDorFileDialog extends FileDialog
{
   //***************************************************************************
   //* Static Method
   //*

   public static String chooseFilterPath(UriInfo uriInfo,
                                         String  roleName,
                                         IPreferenceStore store)
   {
      String result = uriInfo.uri();

      // A non-empty URI is returned as it is. Otherwise its parent path is tried. If that is
      // empty, the role's MRU preference value is read, reduced to its parent when it is
      // non-empty, and returned.
      if (!uriInfo.isEmpty())
      {
         return result;
      }
      else
      {
         result   = new Path(result).removeLastSegments(1).toOSString();
         if (StringUtil.isEmpty(result))
         {
            result   = store.getString(UriInfo.constructMruName(roleName));
            uriInfo  = new UriInfo(result);
            if (!uriInfo.isEmpty())
            {
               // For an MRU value such as /data/left.txt, this yields /data in the platform's
               // separator form.
               result = new Path(result).removeLastSegments(1).toOSString();
            }
         }
      }

      return result;
   }

   //***************************************************************************
   //* Fields
   //*

   private String                      charset;
   private FileDialogExtensionComposite cmpExtension;
   private FileDialogExtensionDialog    dlgExtension;
   private String                       lineDelimiter;
   private Locale                       locale;
   private boolean                      showLineDelimiter = true;
   private boolean                      showOpenInBrowser = false;
   private final IPreferenceStore       prefs;
   private String                       title;
   private boolean                      useExtensionDialog;

   //***************************************************************************
   //* Constructors
   //*

   public GarmeDorFileDialog(Shell           parent,
                                int             style,
                                IPreferenceStore prefs)
   {
      super(parent, style);
      this.prefs   = prefs;

      // Default filter names and extensions are set up front, so callers only need to replace them
      // when they want different filters.
      setFilterNames     (FileFilterHelper.getDefaultFilterNames     ());
      setFilterExtensions(FileFilterHelper.getDefaultFilterExtensions());
   }

   //***************************************************************************
   //* Instance Method
   //*

   protected void configureButton(int    id,
                                  Button button)
   {}

   /**
    * Applies the title stored by setTitle to the extension dialog's shell; with no title, the
    * shell text is left as it is.
    */
   protected void configureShell(Shell shell)
   {
      if (title != null)
      {
         shell.setText(title);
      }
   }

   protected Control createDialogArea(Composite composite,
                                      int       style,
                                      Object    data)
   {
      // The composite gets the stored show flags. Charset, locale and delimiter are pushed in only
      // when they were set; otherwise the composite keeps its own defaults.
      cmpExtension = new FileDialogExtensionComposite(composite, style,
                                                      data, prefs);
      cmpExtension.setShowLineDelimiter(showLineDelimiter);
      cmpExtension.setShowOpenInBrowser(showOpenInBrowser);

      if (!StringUtil.isEmpty(charset))
      {
         cmpExtension.setSelectedCharset(charset);
      }
      if (locale != null)
      {
         cmpExtension.setSelectedLocale(locale);
      }
      if (!StringUtil.isEmpty(lineDelimiter))
      {
         cmpExtension.setSelectedLineDelimiter(lineDelimiter);
      }
      return cmpExtension;
   }

   public String getSelectedCharset(boolean mapLanguageToCharset)
   {
      // Before the dialog area exists, the stored charset is returned and the flag is ignored;
      // afterwards the composite's selection is read with the flag passed through.
      return cmpExtension == null ? charset :
             cmpExtension.getSelectedCharset(mapLanguageToCharset);
   }

   public String getSelectedLineDelimiter()
   {
      return cmpExtension == null ? lineDelimiter :
             cmpExtension.getSelectedLineDelimiter();
   }

   public Locale getSelectedLocale()
   {
      return cmpExtension == null ? locale :
             cmpExtension.getSelectedLocale();
   }

   public boolean isCharsetSelected()
   {
      // With no composite, a charset counts as selected.
      return cmpExtension == null ? true :
             cmpExtension.isCharsetSelected();
   }

   @Override
   public String open()
   {
      // The extension dialog is used only when it was requested and the native dialog lacks
      // customization support. Its OK button calls open() again while dlgExtension is still set.
      // That nested call therefore takes the else branch and shows the native chooser, not a
      // second extension dialog.
      if (useExtensionDialog && !supportsCustomizations() && dlgExtension == null)
      {
         this.dlgExtension = new FileDialogExtensionDialog(getParentShell());

         try
         {
            dlgExtension.open();
            return dlgExtension.getFileName();
         }
         finally
         {
            // Clearing the field in finally lets the next open() show the extension dialog again,
            // even after an exception.
            dlgExtension = null;
         }
      }
      else
      {
         return super.open();
      }
   }

   @Override
   public void setFilePath(String filePath)
   {
      // Only the name part is kept; for example, /docs/a.txt becomes a.txt. An empty name leaves
      // the current file path unchanged.
      filePath = new File(filePath).getName();
      if (!StringUtil.isEmpty(filePath))
      {
         super.setFilePath(filePath);
      }
   }

   @Override
   public void setFilterPath(String filePath)
   {
      File   file           =   new File(filePath);
      String effectivePath  =   null;

      // An existing file gives its parent folder and a directory is used as it is. A path that is
      // neither leaves the filter path untouched.
      if (file.isFile())
      {
         effectivePath = file.getParent();
      }
      else if (file.isDirectory())
      {
         effectivePath = file.getPath();
      }

      if (!StringUtil.isEmpty(effectivePath))
      {
         super.setFilterPath(effectivePath);
      }
   }

   public void setSelectedCharset(String charset)
   {
      this.charset = charset;
   }

   public void setSelectedLineDelimiter(String delimiter)
   {
      lineDelimiter = delimiter;
   }

   public void setSelectedLocale(Locale locale)
   {
      this.locale = locale;
   }

   public void setShowLineDelimiter(boolean showLineDelimiter)
   {
      // The flag goes to a live composite and is also stored, so a composite created later starts
      // with the same setting.
      if (cmpExtension != null)
      {
         cmpExtension.setShowLineDelimiter(showLineDelimiter);
      }
      this.showLineDelimiter = showLineDelimiter;
   }

   public void setShowOpenInBrowser(boolean showOpenInBrowser)
   {
      // Like setShowLineDelimiter, the flag reaches both a live composite and any composite
      // created later.
      if (cmpExtension != null)
      {
         cmpExtension.setShowOpenInBrowser(showOpenInBrowser);
      }
      this.showOpenInBrowser = showOpenInBrowser;
   }

   @Override
   public void setTitle(String title)
   {
      // The title is also kept because the extension dialog's shell receives it through
      // configureShell.
      super.setTitle(title);
      this.title = title;
   }

   public void setUseExtensionDialog(boolean workaroundUnsupportedCustomizations)
   {
      // This only requests the fallback; open() still checks supportsCustomizations before using
      // it.
      this.useExtensionDialog = workaroundUnsupportedCustomizations;
   }

   //***************************************************************************
   //* Inner Class
   //*

   /*
    * Hosts the extension controls in a separate dialog when the native file
    * dialog cannot be customized.
    */
   private class FileDialogExtensionDialog extends TrayDialog
   {
      //************************************************************************
      //* Fields
      //*

      private String fileName;

      //************************************************************************
      //* Constructors
      //*

      public FileDialogExtensionDialog(Shell parentShell)
      {
         super(parentShell);
      }

      //************************************************************************
      //* Instance Method
      //*

      @Override
      protected void configureShell(Shell shell)
      {
         super.configureShell(shell);
         // The outer dialog sets the title after the default shell setup; help is switched off for
         // this dialog.
         GarmeDorFileDialog.this.configureShell(shell);
         setHelpAvailable(false);
      }

      @Override
      protected Button createButton(Composite parent, int id,
                                    String label, boolean defaultButton)
      {
         Button button = super.createButton(parent, id, label, defaultButton);

         if (button != null)
         {
            // Null buttons are skipped. Each created button goes through the outer configureButton
            // hook before its layout data is set.
            GarmeDorFileDialog.this.configureButton(id, button);
            setButtonLayoutData(button);
         }
         return button;
      }

      @Override
      protected Control createDialogArea(Composite parent)
      {
         Composite result = (Composite)super.createDialogArea(parent);

         // The outer createDialogArea builds the extension composite inside this dialog's area
         // with style 0 and no data, and the composite is stretched to fill the space.
         Control control = GarmeDorFileDialog.this.createDialogArea(result, 0, null);
         if (control != null)
         {
            control.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
         }
         return result;
      }

      public String getFileName()
      {
         // The chosen name is returned only when the dialog closed with OK; a cancel gives null.
         return getReturnCode() == OK ? fileName : null;
      }

      @Override
      protected void okPressed()
      {
         // Calls the outer open() while dlgExtension is set, which shows the native chooser. A
         // chosen file closes this dialog with OK; no file closes it with cancel. The name is
         // stored after closing, and getFileName reports it only on OK.
         String fileName = GarmeDorFileDialog.this.open();

         if (fileName != null)
         {
            super.okPressed();
         }
         else
         {
            cancelPressed();
         }
         this.fileName = fileName;
      }
   }
}
