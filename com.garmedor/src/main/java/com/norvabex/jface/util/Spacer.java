/*
 * A separator contribution item for menus and toolbars. In a toolbar the flex flag chooses a
 * filling separator (SWT.SEPARATOR_FILL) instead of a plain one; in a menu it is always a plain
 * separator, whatever the flag.
 */
package com.norvabex.jface.util;

import org.eclipse.jface.action.AbstractGroupMarker;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * A spacer item for toolbars and menus.
 */
public class Spacer extends AbstractGroupMarker {

  private final boolean flex;

  public Spacer( boolean flex ) {
    this.flex = flex;
  }

  public Spacer( String groupName, boolean flex ) {
    super( groupName );
    this.flex = flex;
  }

  public void fill( Menu menu, int index ) {
    // A negative index appends the item at the end instead of inserting it at a position.
    if( index >= 0 ) {
      new MenuItem( menu, SWT.SEPARATOR, index );
    } else {
      new MenuItem( menu, SWT.SEPARATOR );
    }
  }

  public void fill( ToolBar toolbar, int index ) {
    if( index >= 0 ) {
      new ToolItem( toolbar, getStyle(), index );
    } else {
      new ToolItem( toolbar, getStyle() );
    }
  }

  private int getStyle() {
    return flex ? SWT.SEPARATOR_FILL : SWT.SEPARATOR;
  }

  /**
   * This item always reports itself as a separator, whatever the flex flag.
   */
  @Override
  public boolean isSeparator() {
    return true;
  }
}
