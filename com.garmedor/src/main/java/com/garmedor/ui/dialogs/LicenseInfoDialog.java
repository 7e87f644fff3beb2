/*
 * A dialog for entering a license key and an optional name, email and company, each text field
 * tied to a parameter of a ProductRegistration. Every edit writes the field text into its
 * parameter and revalidates the whole registration. Validation sets the status message, the key
 * field's color and the OK button's enabled state. OK closes the dialog only for valid data, and
 * runs the add-on install only if a field was edited. When licInfoUI is false, the dialog area
 * gets none of these controls.
 */
package com.garmedor.ui.dialogs;

import com.garmedor.AddonInfoUtil;
import com.garmedor.AddonType;
import com.garmedor.LicenseException;
import com.garmedor.ProductRegistration;
import com.garmedor.ProductRegistrationParam;
import com.garmedor.internal.ContextId;
import com.garmedor.ui.UIMsg;
import com.norvabex.StringUtil;
import com.norvabex.ui.DialogUtil;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class LicenseInfoDialog extends UserInfoDialog
{
   //***************************************************************************
   //* Fields
   //*

   private boolean   licChanged = false;
   protected boolean licInfoUI = true;
   protected Text    txtLicense;

   //***************************************************************************
   //* Constructors
   //*

   public LicenseInfoDialog(Shell               parentShell,
                            ProductRegistration licInfo)
   {
      super(parentShell);
      this.licInfo = licInfo;
   }

   //***************************************************************************
   //* Instance Method
   //*

   @Override
   protected void configureShell(Shell newShell)
   {
      super.configureShell(newShell);

      // Inside a running workbench, the shell gets the install-license help context and title.
      // Standalone, help is switched off and the dialog's own title is used.
      if (PlatformUI.isWorkbenchRunning())
      {
         PlatformUI.getWorkbench().getHelpSystem().setHelp(newShell,
               ContextId.INSTALL_LICENSE_DIALOG);
         newShell.setText(UIMsg.InstallLicenseAction_toolTip);
      }
      else
      {
         setHelpAvailable(false);
         newShell.setText(UIMsg.LicenseInfoDialog_title);
      }
   }

   @Override
   protected void createButtonsForButtonBar(Composite parent)
   {
      // The single OK button acts as the close button; its label is replaced after it is created.
      Button btnClose = createButton(parent, OK, IDialogConstants.OK_LABEL, true);

      btnClose.setText("Close");
   }

   @Override
   protected Control createDialogArea(Composite parent)
   {
      Composite dlgArea = (Composite)super.createDialogArea(parent);

      if (licInfoUI)
      {
         setTitle(UIMsg.LicenseInfoDialog_subTitle);
         setMessage(UIMsg.LicenseInfoDialog_message);

         ProductRegistrationParam param = licInfo.getParam("licenseKey");

         // The key text starts empty and initializeLicenseField fills it before any listener is
         // attached, so the initial value does not count as an edit.
         this.txtLicense = createTextControl(dlgArea, param.getDisplayName(), "",
                                             "licenseKey", 4);
         initializeLicenseField(licInfo);
         txtLicense.setBackground(clrRequired);

         DialogUtil.insertSpace(dlgArea, false, 2);

         Label label1 = new Label(dlgArea, SWT.WRAP);
         GridData gridData = new GridData(SWT.FILL, SWT.TOP, true, false);
         gridData.horizontalSpan = 2;
         label1.setLayoutData(gridData);
         label1.setText(UIMsg.LicenseInfoDialog_personalize);

         param      = licInfo.getParam("name");
         txtName    = createTextControl(dlgArea, param.getDisplayName(),
                                        param.getValueAsString(),
                                        "name", 4);
         txtName.setBackground(clrOptional);

         param      = licInfo.getParam("email");
         txtEmail   = createTextControl(dlgArea, param.getDisplayName(),
                                        param.getValueAsString(),
                                        "email", 4);
         txtEmail.setBackground(clrOptional);

         param      = licInfo.getParam("company");
         txtCompany = createTextControl(dlgArea, param.getDisplayName(),
                                        param.getValueAsString(),
                                        "company", 4);
         txtCompany.setBackground(clrOptional);

         // Listeners are installed only after all four text fields exist, because installListeners
         // registers on each of them.
         installListeners();

         // The first validation passes true, so an empty error message is not replaced by the
         // generic invalid-license text.
         validateAndShowStatus(true);
      }
      return dlgArea;
   }

   @Override
   protected int getShellStyle()
   {
      // Adds resizing and the sheet style to the inherited shell style.
      return super.getShellStyle() | SWT.RESIZE | SWT.SHEET;
   }

   protected void initializeLicenseField(ProductRegistration licInfo)
   {
      ProductRegistrationParam param   =  licInfo.getParam("licenseKey");
      boolean trial                    =  AddonInfoUtil.isTrial();
      // During a trial, the key field is left blank instead of showing the stored key.
      String value                     =  trial ? "" : param.getValueAsString();

      txtLicense.setText(value);
   }

   protected void installListeners()
   {
      ModifyListener onModify = new ModifyListener()
      {
         @Override
         public void modifyText(ModifyEvent e)
         {
            final Text text = (Text)e.widget;
            // The widget's data is used as the parameter key. With an empty key, the parameter
            // update and validation are skipped, but the change is still recorded.
            final String key = (String)text.getData();

            if (!key.isEmpty())
            {
               LicenseInfoDialog.this.licInfo.getParam(key).
                  setValue(text.getText());
               validateAndShowStatus(false);
               // For each other child of the dialog area, focus moves to that child and straight
               // back to the edited text.
               for (Control child : ((Composite)LicenseInfoDialog.this.dialogArea).getChildren())
               {
                  if (text != child)
                  {
                     child.setFocus();
                     text.setFocus();
                  }
               }
            }
            // Every modification sets licChanged, which okPressed checks before installing.
            LicenseInfoDialog.this.licChanged = true;
         }
      };

      txtName.addModifyListener(onModify);
      txtEmail.addModifyListener(onModify);
      txtCompany.addModifyListener(onModify);
      txtLicense.addModifyListener(onModify);
      txtLicense.addMouseListener(new MouseAdapter()
      {
         private boolean hadSelection = false;

         @Override
         public void mouseDown(MouseEvent e)
         {
            // A press with no selected text selects the whole key and notes that there was no
            // selection. A press over an existing selection is noted so that mouseUp leaves that
            // selection alone.
            if (LicenseInfoDialog.this.txtLicense.getSelectionText().trim().
                  length() == 0)
            {
               LicenseInfoDialog.this.txtLicense.selectAll();
               hadSelection = false;
            }
            else
            {
               hadSelection = true;
            }
         }

         @Override
         public void mouseUp(MouseEvent e)
         {
            // keep the whole key selected after a click without a selection
            if (!hadSelection && LicenseInfoDialog.this.txtLicense.getSelectionText().trim().
                  length() == 0)
            {
               LicenseInfoDialog.this.txtLicense.selectAll();
            }
         }
      });
   }

   protected boolean isDisplayRequired(ProductRegistrationParam param)
   {
      // True only when the parameter is both required and explicit.
      if (param.isRequired() && param.isExplicit())
      {
         return true;
      }
      return false;
   }

   public ProductRegistration licenseInfo()
   {
      return licInfo;
   }

   @Override
   protected void okPressed()
   {
      // Invalid data keeps the dialog open, with the error already shown by the validation.
      if (validateAndShowStatus(false))
      {
         // install only when the license information was edited
         if (this.licChanged)
         {
            AddonInfoUtil.install();
         }
         super.okPressed();
      }
   }

   protected boolean validateAndShowStatus(boolean showDefault)
   {
      LicenseException exception = null;
      try
      {
         // validate signals a problem by throwing LicenseException; the caught exception is kept
         // so its message can be shown.
         licInfo.validate();
      }
      catch (LicenseException lex)
      {
         exception = lex;
      }
      boolean valid = exception == null;

      if (valid)
      {
         setErrorMessage(null);
         String installNew = UIMsg.LicenseInfoDialog_licInstallNew;

         // A valid trial keeps the key field in the required color and shows the trial reminder
         // plus the install-new hint. Any other valid type shows its edition name, and the field
         // turns to the optional color.
         if (AddonType.isTrial(licInfo.getLicenseType()))
         {
            txtLicense.setBackground(clrRequired);
            setMessage(AddonInfoUtil.constructTrialReminderMessage() + ".\n" +
               installNew);
         }
         else
         {
            txtLicense.setBackground(clrOptional);

            String edition = AddonType.displayName(licInfo.getLicenseType());
            setMessage(NLS.bind(UIMsg.LicenseInfoDialog_licSuccess,
               edition) + installNew);
         }
      }
      else
      {
         txtLicense.setBackground(clrRequired);
         txtLicense.redraw();

         String errMsg = getErrorMessage(exception);

         // On later checks an empty message is replaced by the generic invalid-license text; on
         // the first check, with showDefault true, it stays empty.
         if (!showDefault && StringUtil.isEmpty(errMsg))
         {
            errMsg = UIMsg.LicenseException_licInvalid;
         }
         setErrorMessage(errMsg);
      }

      // the OK button does not exist yet while the dialog area is being created
      Button btnOK = getButton(OK);
      if (btnOK != null)
      {
         btnOK.setEnabled(valid);
      }
      // okPressed relies on this result to decide whether the dialog may close.
      return valid;
   }
}
