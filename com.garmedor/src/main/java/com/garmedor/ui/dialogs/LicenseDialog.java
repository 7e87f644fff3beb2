/*
 * Shows a product registration's params in a three-column grid of label, input and required
 * marker, binds text fields to their params in both directions, and revalidates the registration
 * whenever the license key is edited. setRegistration stores a new registration and, once the
 * params composite exists, rebuilds the grid; createContents runs the same rebuild after the
 * buttons are created, so validation can enable or disable OK. Widget edits reach params through
 * ParamWidgetListener, and param value changes come back through PropertyChangeForwarder into
 * refreshWidget. OK installs the registration through LicenseHelper only when validation passes
 * and the license key was edited.
 */
package com.garmedor.ui.dialogs;

import com.garmedor.ExpiredProductRegistrationException;
import com.garmedor.LicenseHelper;
import com.garmedor.ProductRegistration;
import com.garmedor.ProductRegistrationException;
import com.garmedor.ProductRegistrationParam;
import com.garmedor.UnsupportedOSProductRegistrationException;
import com.garmedor.internal.ContextId;
import com.garmedor.ui.UIMessages;
import com.norvabex.ObjectHelper;
import com.norvabex.StringHelper;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;

public class LicenseDialog extends TitleAreaDialog {
  /**
   * Appended to each param's display name on its label, e.g. a display name of "Name" gives the
   * label "Name:".
   */
  public static final char PARAM_NAME_SUFFIX = ':';

  /**
   * Red; a Color is created from this per params composite and disposed together with it.
   */
  private static final RGB REQUIRED_COLOR_RGB = new RGB(255, 0, 0);

  /**
   * Number of text lines a multi-line field is sized to show.
   */
  public static final int TEXT_HEIGHT = 2;

  /**
   * Measured in createDialogArea and used to size text fields about 36 characters wide.
   */
  private int averageCharWidth;

  /**
   * Set when the licenseKey field is modified; okPressed installs the registration only when this
   * is true.
   */
  private boolean licenseKeyChanged = false;

  /**
   * One listener instance is added to every bound param, so the same instance can be removed again
   * when a widget is disposed.
   */
  private final IPropertyChangeListener propertyListener = new PropertyChangeForwarder(
      this);

  private ProductRegistration registration;

  private Composite paramComposite;

  /**
   * Package-visible so RequiredColorDisposer can dispose it and reset it to null.
   */
  Color requiredColor;

  public LicenseDialog() {
    this(null);
  }

  public LicenseDialog(final Shell shell) {
    super(shell);
  }

  @Override
  protected void configureShell(final Shell shell) {
    super.configureShell(shell);

    // Outside a running workbench there is no help system to attach to, so help is turned off and
    // a different title is used.
    if (PlatformUI.isWorkbenchRunning()) {
      PlatformUI.getWorkbench().getHelpSystem().setHelp(shell, ContextId.INSTALL_LICENSE_DIALOG);
      shell.setText(UIMessages.UpgradeLicenseAction_toolTip);
    } else {
      setHelpAvailable(false);
      shell.setText(UIMessages.ProductRegistrationDialog_title);
    }
  }

  @Override
  protected Control createContents(final Composite parent) {
    // Runs after super.createContents so that both the params composite and the OK button exist
    // when widgets are built and validation sets the button state.
    Control contents = super.createContents(parent);
    updateWidgets();
    return contents;
  }

  @Override
  protected Control createDialogArea(final Composite parent) {
    Composite result = (Composite) super.createDialogArea(parent);

    initializeDialogUnits(result);
    setTitle(UIMessages.ProductRegistrationDialog_subTitle);
    setMessage(UIMessages.ProductRegistrationDialog_message);

    // The GC holds a native resource, so it is disposed in finally even if reading the font
    // metrics fails.
    GC gc = new GC(result);

    try {
      averageCharWidth = gc.getFontMetrics().getAverageCharWidth();
    } finally {
      gc.dispose();
    }

    createMainArea(result);

    Dialog.applyDialogFont(result);

    return result;
  }

  private Control createMainArea(final Composite parent) {
    GridLayout layout = new GridLayout();
    layout.marginHeight = convertVerticalDLUsToPixels(7);
    layout.marginWidth = convertHorizontalDLUsToPixels(7);
    layout.verticalSpacing = convertVerticalDLUsToPixels(4);
    Composite contents = new Composite(parent, SWT.NONE);
    contents.setLayout(layout);
    contents.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    // params
    paramComposite = createParamsComposite(contents);

    paramComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    return contents;
  }

  protected void createParamLabel(final ProductRegistrationParam param) {
    Label label = new Label(paramComposite, SWT.NONE);
    GridData data = new GridData(SWT.BEGINNING, SWT.TOP, false, false);
    label.setLayoutData(data);

    label.setText(param.getDisplayName() + PARAM_NAME_SUFFIX);
  }

  protected void createParamMultiLineText(final ProductRegistrationParam param,
      final boolean readOnly) {
    int style = SWT.MULTI | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL;

    if (readOnly) {
      style |= SWT.READ_ONLY;
    }

    Text text = new Text(paramComposite, style);
    // Trim of an empty client area gives the border and scrollbar overhead; e.g. with an average
    // char width of 7 and a line height of 15, the hints become trim width plus 252 and trim
    // height plus 30.
    Rectangle trim = text.computeTrim(0, 0, 0, 0);
    int textHeight = text.getLineHeight();
    GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
    data.heightHint = trim.height + TEXT_HEIGHT * textHeight;
    data.widthHint = trim.width + averageCharWidth * 36;
    text.setLayoutData(data);
    setParamWidget(param, text);

    // Lets a click on an already-selected field select its whole text, so the value can be
    // replaced or copied easily.
    text.addListener(SWT.MouseDown, new TextSelectAllListener(this));
  }

  private Control createParamSingleLineText(
      final ProductRegistrationParam param, final boolean readOnly) {
    int style = SWT.SINGLE | SWT.BORDER;

    if (readOnly) {
      style |= SWT.READ_ONLY;
    }

    Text text = new Text(paramComposite, style);
    Rectangle trim = text.computeTrim(0, 0, 0, 0);
    GridData data = new GridData(SWT.FILL, SWT.TOP, true, false);
    data.widthHint = trim.width + averageCharWidth * 36;
    text.setLayoutData(data);
    setParamWidget(param, text);

    return text;
  }

  protected void createParamWidgets(final ProductRegistrationParam param) {
    createParamWidgets(param, false);
  }

  protected void createParamWidgets(final ProductRegistrationParam param,
      final boolean readOnly) {
    String type = param.getType();

    // A checkbox spans two columns (label and field) so that, with the indicator, every row fills
    // the three grid columns. "Text" params get a multi-line field, and any other type a
    // single-line one.
    if ("Boolean".equals(type)) {
      GridData data = new GridData();
      data.grabExcessHorizontalSpace = true;
      data.horizontalAlignment = SWT.FILL;
      data.horizontalSpan = 2;

      Button checkbox = new Button(paramComposite, SWT.CHECK);

      checkbox.setLayoutData(data);
      checkbox.setText(param.getDisplayName());
    } else {
      createParamLabel(param);

      if ("Text".equals(type)) {
        createParamMultiLineText(param, readOnly);
      } else {
        createParamSingleLineText(param, readOnly);
      }
    }

    createRequiredIndicator(param);
  }

  /**
   * Returns the composite used to parent the registration params.
   * 
   * @param parent
   *          a composite that parents the params composite
   * @return composite that parents registration params.
   */
  private Composite createParamsComposite(final Composite parent) {
    GridLayout layout = new GridLayout();
    layout.horizontalSpacing = convertHorizontalDLUsToPixels(4);
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    layout.numColumns = 3;
    layout.verticalSpacing = convertVerticalDLUsToPixels(4);
    Composite composite = new Composite(parent, SWT.NONE);
    composite.setLayout(layout);
    // Frees requiredColor when the composite goes away, since SWT colors are native resources that
    // are not released automatically.
    composite.addListener(SWT.Dispose, new RequiredColorDisposer(this));

    requiredColor = new Color(composite.getDisplay(), REQUIRED_COLOR_RGB);

    return composite;
  }

  protected void createRequiredIndicator(final ProductRegistrationParam param) {
    Label label = new Label(paramComposite, SWT.NONE);

    label.setForeground(requiredColor);

    GridData data = new GridData(SWT.BEGINNING, SWT.TOP, false, false);
    label.setLayoutData(data);

    // Only required explicit params get the star; others still get an empty label so the row keeps
    // its third column.
    if (getDisplayRequired(param)) {
      label.setText("*");
    }
  }

  protected void createWidgets(final Composite composite) {
    // Disposing old children fires their Dispose listeners, which detach the shared property
    // listener from the params they were bound to.
    disposeChildren(composite);

    ProductRegistration registration = getRegistration();
    if (registration != null) {
      createWidgets(registration.getParams(), composite);
    } else {
      throw new IllegalStateException();
    }
  }

  protected void createWidgets(final ProductRegistrationParam[] params,
      final Composite composite) {
    // Explicit params become editable rows first, then non-explicit params become read-only rows;
    // e.g. [A explicit, B not, C explicit] gives rows A, C, B. The count skips the second pass
    // when every param is explicit.
    int count = 0;
    ProductRegistrationParam param;

    for (int i = 0; i < params.length; i++) {
      param = params[i];

      if (param.isExplicit()) {
        createParamWidgets(param, false);
        count++;
      }
    }

    if (params.length - count > 0) {
      for (int i = 0; i < params.length; i++) {
        param = params[i];

        if (!param.isExplicit()) {
          createParamWidgets(param, true);
        }
      }
    }
  }

  private void disposeChildren(final Composite composite) {
    Control[] children = composite.getChildren();

    for (int i = 0; i < children.length; i++) {
      children[i].dispose();
    }
  }

  protected boolean getDisplayRequired(final ProductRegistrationParam param) {
    return param.isRequired() && param.isExplicit();
  }

  /**
   * Only expired and unsupported-OS failures have their own message shown; any other failure gives
   * null, which validateAndShowStatus may replace with a generic invalid-license message.
   */
  protected String getErrorMessage(final ProductRegistrationException e) {
    if (e instanceof ExpiredProductRegistrationException
        || e instanceof UnsupportedOSProductRegistrationException) {
      return e.getLocalizedMessage();
    } else {
      return null;
    }
  }

  /**
   * Linear search for the child whose "param" data, set by setParamWidget, equals the param;
   * labels and indicators carry none, so unbound params yield null.
   */
  protected Widget getParamWidget(final ProductRegistrationParam param) {
    Control[] children = paramComposite.getChildren();
    Widget child;

    for (int i = 0; i < children.length; i++) {
      child = children[i];

      if (param.equals(child.getData("param"))) {
        return child;
      }
    }

    return null;
  }

  /**
   * Return the product registration.
   * 
   * @return ProductRegistration a product registration instance (possibly null)
   */
  public ProductRegistration getRegistration() {
    return registration;
  }

  @Override
  protected int getShellStyle() {
    return super.getShellStyle() | SWT.RESIZE;
  }

  void handleParamEvent(final Event e) {
    ProductRegistrationParam param = (ProductRegistrationParam) e.widget
        .getData("param");

    switch (e.type) {
    // Detaches the shared listener so a disposed widget is no longer refreshed from its param.
    case SWT.Dispose:
      param.removePropertyChangeListener(propertyListener);
      break;

    case SWT.Selection:
      param.setValue(((Button) e.widget).getSelection());
      break;

    // Copies the typed text into the param. A licenseKey edit also revalidates and refreshes every
    // non-explicit read-only field, since their values follow from the key.
    case SWT.Modify:
      param.setValue(((Text) e.widget).getText());

      if (param.getName().equals("licenseKey")) {
        // update fields based on license key

        validateAndShowStatus(false);

        ProductRegistrationParam[] allParams = getRegistration().getParams();

        for (int i = 0; i < allParams.length; i++) {
          param = allParams[i];

          if (!param.isExplicit()) {
            // update the read only widgets populated from the registration key
            refreshWidget(param);
          }
        }

        licenseKeyChanged = true;
      }
      break;

    default:
      // Only Dispose, Selection and Modify listeners are registered in setParamWidget, so any
      // other type is rejected here.
      throw new IllegalArgumentException("event.type"); //$NON-NLS-1$
    }
  }

  private void updateWidgets() {
    // setRegistration can be called before the dialog area exists or after it is disposed; the
    // rebuild is then skipped.
    if (paramComposite != null && !paramComposite.isDisposed()) {
      // Passing true keeps the generic invalid-license text out of the title area on first
      // display, so an empty form does not open with an error.
      validateAndShowStatus(true);
      createWidgets(paramComposite);
    }
  }

  @Override
  protected void okPressed() {
    // On failure the dialog stays open, showing the message validateAndShowStatus already set.
    if (validateAndShowStatus(false)) {
      if (licenseKeyChanged) {
        LicenseHelper.installRegistration();
      }

      super.okPressed();
    } // else error message already set
  }

  protected void propertyChange(final PropertyChangeEvent event) {
    Object source = event.getSource();

    // Only changes to a param's "value" property update its widget; other properties are ignored.
    if (source instanceof ProductRegistrationParam
        && "value".equals(event.getProperty())) {
      refreshWidget((ProductRegistrationParam) source);
    }
  }

  protected void refreshWidget(final ProductRegistrationParam param) {
    Widget child = getParamWidget(param);

    if (child == null) {
      return;
    }

    String type = param.getType();
    Object value = param.getValue();

    // A null or non-Boolean value shows an unchecked box; for text fields a null value shows as an
    // empty string.
    if ("Boolean".equals(type)) {
      Button checkbox = (Button) child;
      boolean selected = value instanceof Boolean ? ((Boolean) value)
          .booleanValue() : false;

      if (checkbox.getSelection() != selected) {
        checkbox.setSelection(selected);
      }
    } else {
      Text text = (Text) child;
      String s = (value == null ? "" : value.toString());

      // Comparing first avoids needless setText calls; setText fires Modify, which would write the
      // value back into the param and, for the license key, revalidate again.
      if (!(text.getText().equals(s))) {
        text.setText(s);
      }
    }
  }

  protected void setParamWidget(final ProductRegistrationParam param,
      final Widget widget) {
    // This "param" key is what getParamWidget searches for and handleParamEvent reads back.
    widget.setData("param", param);

    Listener listener = new ParamWidgetListener(this);

    param.addPropertyChangeListener(propertyListener);

    widget.addListener(SWT.Dispose, listener);
    // Buttons report changes with Selection and text fields with Modify, so each widget gets only
    // the event it produces.
    widget.addListener(widget instanceof Button ? SWT.Selection : SWT.Modify,
        listener);

    // Fills the new widget with the param's current value.
    refreshWidget(param);
  }

  /**
   * Sets the product registration to display in the dialog.
   * 
   * @param registration
   *          a product registration instance (possibly null)
   */
  public void setRegistration(final ProductRegistration registration) {
    // An unchanged registration skips the rebuild, keeping widgets and any edits in place.
    if (!ObjectHelper.equals(this.registration, registration)) {
      this.registration = registration;
      updateWidgets();
    }
  }

  /**
   * Validates the registration and shows the result in the title area.
   */
  protected boolean validateAndShowStatus(final boolean clear) {
    // With clear set, a failure that has no specific message leaves the error area empty instead
    // of showing the generic invalid-license text; OK is disabled in either case.
    boolean ok;
    ProductRegistrationException registrationException = null;

    try {
      registration.validate();
    } catch (ProductRegistrationException e) {
      registrationException = e;
    }

    ok = registrationException == null;

    if (ok) {
      setErrorMessage(null);
      setMessage(UIMessages.ProductRegistrationDialog_licenseValidated);
    } else {
      String errorMessage = getErrorMessage(registrationException);
      if (!clear && StringHelper.isEmpty(errorMessage)) {
        errorMessage = UIMessages.ProductRegistrationException_invalidLicense;
      }
      setErrorMessage(errorMessage);
    }

    // Null until the button bar has been created, e.g. when called during setRegistration before
    // the dialog opens.
    Button ok_button = getButton(IDialogConstants.OK_ID);

    if (ok_button != null) {
      ok_button.setEnabled(ok);
    }

    return ok;
  }
}
