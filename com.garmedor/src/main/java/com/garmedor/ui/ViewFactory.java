package com.garmedor.ui;

import com.norvabex.eclipse.util.FactoryFinder;

/**
 * Base of the view factories registered on the com.garmedor.viewFactories extension point; a
 * factory is looked up by the id that the doc type names. Two factories are equal exactly when
 * they share a runtime class.
 */
public abstract class ViewFactory implements IViewFactory {

  /**
   * Finds the view factory registered under the given id.
   *
   * @param factoryId id of the factory, e.g. {@link IViewFactory#TEXT_VIEW_FACTORY_ID}
   * @return the factory, or null if none is registered under that id
   */
  public static IViewFactory getFactory(String factoryId) {
    return (IViewFactory) FactoryFinder.getFactory(VIEW_FACTORY_EXTENSION_POINT_ID, factoryId);
  }

  @Override
  public boolean equals(Object other) {
    return other != null && getClass().equals(other.getClass());
  }

  @Override
  public int hashCode() {
    return getClass().hashCode();
  }
}
