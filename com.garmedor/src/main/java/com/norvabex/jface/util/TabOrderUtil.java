/*
 * Computes focus cycling among the REF, ONE and TWO roles of a diff view, taking into account
 * whether the view is three-way. It also provides a debug dump of a composite's tab list.
 */
package com.norvabex.jface.util;

import com.garmedor.script.Role;
import com.garmedor.ui.DeltaView;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public final class TabOrderUtil {

  /**
   * Forward order is REF, then TWO when the view is three-way, then ONE, then back to REF.
   * Backward order is the reverse. In a two-way view REF and ONE simply alternate. Null arguments
   * throw NullPointerException, and any other role throws IllegalArgumentException.
   */
  public static Role nextRoleInTabOrder( DeltaView dView, Role current, boolean next ) {
    if( dView == null ) {
      throw new NullPointerException( "dView" );
    }
    if( current == null ) {
      throw new NullPointerException( "current" );
    }
    Role retval;
    if( next ) {
      if( current == Role.REF ) {
        retval = dView.isThreeWay() ? Role.TWO: Role.ONE;
      } else if( current == Role.ONE ) {
        retval = Role.REF;
      } else if( current == Role.TWO ) {
        retval = Role.ONE;
      } else {
        throw new IllegalArgumentException( "current" );
      }
    } else {
      if( current == Role.REF ) {
        retval = Role.ONE;
      } else if( current == Role.ONE ) {
        retval = dView.isThreeWay() ? Role.TWO: Role.REF;
      } else if( current == Role.TWO ) {
        retval = Role.REF;
      } else {
        throw new IllegalArgumentException( "current" );
      }
    }
    return retval;
  }
  
  /**
   * Prints each control in the tab list with its hash code to standard output, in tab order.
   */
  public static void printTabOrder( Composite composite ) {
    Control[] tabList = composite.getTabList();
    for( int i = 0; i < tabList.length; i++ ) {
      System.out.println( tabList[ i ] + ": "+ Integer.toString( tabList[ i ].hashCode() ) );
    }
  }
}
