package com.garmedor.ui;

/**
 * A node in the delta summary tree, holding a name, key/value properties and child items.
 */
public interface IDeltaSummaryItem
{

  /**
   * Returns the value corresponding to <code>key</code> of this item.
   * 
   * @param key
   *          Key for which the value will be returned
   * @return the value corresponding to <code>key</code> of this item
   */
  Object getValue(String key);

  /**
   * Returns the number of children items which are stored in this item. Most important items are 
   * direct children of the owning {@link IDeltaSummary summary}.
   * 
   * @return the number of children items
   */
  int itemCount();

  /**
   * Returns all children items of this item.
   * 
   * @return all children items
   */
  IDeltaSummaryItem[] items();

  /**
   * Returns the name of this item.
   * 
   * @return the name of this item.
   */
  public String getName();

  /**
   * Sets the value <code>value</code> for property <code>key</code>.
   * 
   * @param key
   *          Key of the property to store
   * @param value
   *          Value for the property given by <code>key</code>
   */
  void setValue(String key, Object value);

  /**
   * Sets the name of this item to <code>name</code>.
   * 
   * @param name
   *          The new name of this item
   */
  public void setName(String name);

}
