package com.garmedor.ui;

import java.util.List;

/**
 * This represents summarized information of a delta view.
 */
public interface IDeltaSummary
{

  /**
   * Returns the description of this delta summary. Could return empty or <code>null</code>.
   * 
   * @return the description of this delta summary
   */
  public String description();

  /**
   * Returns the name of this delta summary.
   * 
   * @return the name of this delta summary
   */
  public String getName();

  /**
   * Returns the next summary. 
   * 
   * @return the next delta summary or <code>null</code> if there is none.
   */
  public IDeltaSummary nextSummary();

  /**
   * Returns the properties of this summary. Should at least return one property.
   * 
   * @return the properties of this summary
   */
  public String[] properties();

  /**
   * Returns a two-dimensional array with table data.
   * <ul>
   * <li>First index: table row. Meaning
   * <ul>
   * <li>0: names of columns (NOT required)</li>
   * <li>rest: data</li>
   * </ul>
   * </li>
   * <li>Second index: table column. Meaning
   * <ul>
   * <li>First: description</li>
   * <li>Second: this value</li>
   * <li>Third: right value</li>
   * <li>Rest: items of the DView</li>
   * </ul>
   * </li>
   * </ul>
   * 
   * @return the table data
   */
  public String[][] tableData();

  /**
   * Returns the title of this delta summary. Could return empty or <code>null</code>. 
   * 
   * @return the title of this delta summary
   */
  public String title();

  /**
   * @return list of children items
   */
  List<IDeltaSummaryItem> getItems();
}
