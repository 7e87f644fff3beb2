package com.garmedor.ui;

import org.eclipse.swt.widgets.Composite;

/**
 * Interface of view factory: A factory to create a delta document view.
 */
public interface IViewFactory
{
  /**
   * These ids have to match the factory ids registered with the extension point below, so renaming
   * either one breaks the lookup.
   */
  public static final String HTML_VIEW_FACTORY_ID = "com.garmedor.html.htmlViewFactory";
  public static final String XML_VIEW_FACTORY_ID = "com.garmedor.xml.xmlViewFactory";
  public static final String TEXT_VIEW_FACTORY_ID = "com.garmedor.text.textViewFactory";
  public static final String BIN_VIEW_FACTORY_ID = "com.garmedor.bin.binViewFactory";
  /**
   * The extension point that view factories are contributed to.
   */
  public static final String VIEW_FACTORY_EXTENSION_POINT_ID = "com.garmedor.viewFactories";
  public static final String IMAGE_VIEW_FACTORY_ID = "com.garmedor.image.imageViewFactory";
  public static final String FOLDER_VIEW_FACTORY_ID = "com.garmedor.structure.folderViewFactory";

  /**
   * Creates a view.
   * 
   * @return the newly created view
   */
  public DeltaView createDiffView(Composite parent, int style);

}
