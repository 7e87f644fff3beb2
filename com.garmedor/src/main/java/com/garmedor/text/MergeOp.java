/*
 * Defines a fixed set of merge operations, each pairing a display message with a distinct integer
 * value. It maps script operations and modifier-key states onto these shared constants, so
 * identity comparison works.
 */
package com.garmedor.text;

import com.garmedor.ui.UIMsg;
import com.norvabex.ui.swt.KeyUtil;

import org.eclipse.swt.SWT;

public final class MergeOp
{
   public static final MergeOp APPEND  = new MergeOp( UIMsg.MergeOp_add,     2);
   public static final MergeOp DELETE  = new MergeOp( UIMsg.MergeOp_delete,  4);
   public static final MergeOp MERGE   = new MergeOp( UIMsg.MergeOp_replace, 16);
   public static final MergeOp REPLACE = new MergeOp( UIMsg.MergeOp_replace, 8);

   /**
    * Only APPEND, MERGE and REPLACE have a counterpart here; any other value throws
    * IllegalArgumentException, and a null argument makes the switch throw NullPointerException.
    */
   public static MergeOp fromScript( com.garmedor.script.MergeOp mergeOp )
   {
      switch( mergeOp )
      {
      case APPEND: return APPEND;
      case MERGE:  return MERGE;
      case REPLACE:return REPLACE;
      default: 
         throw new IllegalArgumentException( "mergeOp" ); //$NON-NLS-1$
      }
   }
   
   public static MergeOp getOperation( int stateMask )
   {
      // The combined MOD1 and MOD2 mask is tested first, so a state matching it yields DELETE even
      // if it would also match MOD1 alone; with neither, REPLACE is the default.
      if( KeyUtil.hasMask( stateMask, SWT.MOD1|SWT.MOD2 ))
         return DELETE;
      else if( KeyUtil.hasMask( stateMask, SWT.MOD1 ))
         return APPEND;
      else
         return REPLACE;
   }
                                                                                   
   private int intVal;
   private String strVal;
   MergeOp( String strVal, int intVal )
   {
      this.strVal = strVal;
      this.intVal = intVal;
   }
   
   public int toInt() 
   {
      return intVal;
   }
   
   @Override
   public String toString() 
   {
      return strVal;
   }
   
}
