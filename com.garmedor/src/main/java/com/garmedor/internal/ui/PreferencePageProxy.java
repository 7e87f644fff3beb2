/*
 * Wraps any JFace preference page so it can be used where a workbench preference page is required,
 * forwarding each call to the wrapped page and keeping no state of its own.
 */
package com.garmedor.internal.ui;

import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.IPreferencePageContainer;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class PreferencePageProxy implements IWorkbenchPreferencePage {
  /**
   * Public so callers can reach the wrapped page directly, for example to query page-specific
   * settings the interface does not expose.
   */
  public final IPreferencePage page;

  public PreferencePageProxy(IPreferencePage page) {
    this.page = page;
  }

  /**
   * Size, control, title and message queries all return the wrapped page's values, so a dialog
   * holding the proxy sees what the wrapped page reports.
   */
  public Point computeSize() {
    return page.computeSize();
  }

  public void createControl(Composite parent) {
    page.createControl(parent);
  }

  /**
   * Disposing the proxy disposes the wrapped page too.
   */
  public void dispose() {
    page.dispose();
  }

  public Control getControl() {
    return page.getControl();
  }

  public String getDescription() {
    return page.getDescription();
  }

  public String getErrorMessage() {
    return page.getErrorMessage();
  }

  public Image getImage() {
    return page.getImage();
  }

  public String getMessage() {
    return page.getMessage();
  }

  public String getTitle() {
    return page.getTitle();
  }

  /**
   * The one call not forwarded as-is: a page that is not an IWorkbenchPreferencePage has no init
   * method, so for it this does nothing.
   */
  public void init(IWorkbench workbench) {
    if (page instanceof IWorkbenchPreferencePage) {
      ((IWorkbenchPreferencePage)page).init(workbench);
    }
  }

  public boolean isValid() {
    return page.isValid();
  }

  public boolean okToLeave() {
    return page.okToLeave();
  }

  public boolean performCancel() {
    return page.performCancel();
  }

  public void performHelp() {
    page.performHelp();
  }

  public boolean performOk() {
    return page.performOk();
  }

  /**
   * The wrapped page, not the proxy, receives the container.
   */
  public void setContainer(IPreferencePageContainer preferencePageContainer) {
    page.setContainer(preferencePageContainer);
  }

  public void setDescription(String description) {
    page.setDescription(description);
  }

  public void setImageDescriptor(ImageDescriptor image) {
    page.setImageDescriptor(image);
  }

  public void setSize(Point size) {
    page.setSize(size);
  }

  public void setTitle(String title) {
    page.setTitle(title);
  }

  public void setVisible(boolean visible) {
    page.setVisible(visible);
  }
}
