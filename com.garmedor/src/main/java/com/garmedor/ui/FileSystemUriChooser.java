package com.garmedor.ui;

import com.garmedor.ImageCache;
import com.garmedor.ImageConst;
import com.garmedor.script.Role;
import com.garmedor.ui.fieldassist.FileSystemContentProposalProvider;
import com.norvabex.StringUtil;
import com.norvabex.io.FileInfo;

import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public abstract class FileSystemUriChooser
    extends UriChooser
{
  public FileSystemUriChooser(Composite _parent, int _style, Role _role, boolean _asPreview,
      DeltaView _deltaView)
  {
    super(_parent, _style, _role, _asPreview, _deltaView);
  }

  /**
   * Any file is accepted; subclasses narrow this if they need to.
   */
  @Override
  public boolean accepts(FileInfo file)
  {
    return true;
  }

  /**
   * Overridden to enhance this with an icon to indicate that the file is read only.
   */
  @Override
  protected void createContents()
  {
    // The base layout must be built first, because the column count is raised by one to make room
    // for the icon.
    super.createContents();

    ( (GridLayout)getLayout() ).numColumns++ ;

    // ---------- Readonly indicator ----------

    readOnlyIcon = new Label(this, SWT.NONE);
    readOnlyIcon.setImage(ImageCache.getImage(ImageConst.READ_ONLY()));
    readOnlyIcon.setLayoutData(new GridData(SWT.END, SWT.BOTTOM, false, true));
    // Starts hidden. Through the layout-data exclude flag, this also keeps the hidden icon from
    // taking up a column.
    showReadOnlyIndicator(false, "");

    // Called after the icon is added so that tab traversal takes the new child into account.
    updateTabList();
  }

  @Override
  protected IContentProposalProvider getContentProposalProvider()
  {
    return new FileSystemContentProposalProvider(this);
  }

  /**
   * Shows the readonly indicator with the given tooltip.
   * 
   * @param show
   *          <code>true</code> if readonly indicator should be shown
   * @param toolTipText
   *          Tooltip text to show. If <code>null</code> or empty a generic text will be set
   */
  public void showReadOnlyIndicator(boolean show, String toolTipText)
  {
    // Returns quietly if the icon is already disposed, so late calls during teardown do nothing.
    if( readOnlyIcon.isDisposed() )
    {
      return;
    }
    if( StringUtil.isEmpty(toolTipText) )
    {
      toolTipText =
          NLS.bind(UIMsg.FileSystemUriChooser_ttReadOnly, type().toString().toLowerCase());
    }
    readOnlyIcon.setToolTipText(toolTipText);
    readOnlyIcon.setVisible(show);
    ( (GridData)readOnlyIcon.getLayoutData() ).exclude = ! show;
    layout();
  }

  protected Label readOnlyIcon;
}
