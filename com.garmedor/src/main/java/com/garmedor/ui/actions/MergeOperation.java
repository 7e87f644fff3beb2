/*
 * Maps the modifier keys held during a merge gesture to one of three operations, each pairing a
 * UIMsg display text with an integer id. The ids 2, 4 and 8 are distinct single bits. getOperation
 * is the entry point. equals is not overridden, so instances compare by identity.
 */
package com.garmedor.ui.actions;

import com.garmedor.ui.UIMsg;
import com.norvabex.ui.swt.KeyUtil;

import org.eclipse.swt.SWT;

public final class MergeOperation
{
   //***************************************************************************
   //* Static Fields
   //*

   public static final MergeOperation ADD     = new MergeOperation(UIMsg.MergeOp_add,
                                                                   2);
   public static final MergeOperation DELETE  = new MergeOperation(UIMsg.MergeOp_delete,
                                                                   4);
   public static final MergeOperation REPLACE = new MergeOperation(UIMsg.MergeOp_replace,
                                                                   8);

   //***************************************************************************
   //* Static Method
   //*

   public static MergeOperation getOperation(int stateMask)
   {
      // The two-modifier test runs before the MOD1-only test. Holding MOD1 and MOD2 picks DELETE,
      // MOD1 alone picks ADD, and any other state, including no modifiers, falls through to
      // REPLACE.
      if (KeyUtil.hasMask(stateMask, SWT.MOD1 | SWT.MOD2))
      {
         return DELETE;
      }
      else if (KeyUtil.hasMask(stateMask, SWT.MOD1))
      {
         return ADD;
      }
      else
      {
         return REPLACE;
      }
   }

   //***************************************************************************
   //* Fields
   //*

   private int    id;
   private String type;

   //***************************************************************************
   //* Constructors
   //*

   MergeOperation(String type, int id)
   {
      this.type = type;
      this.id   = id;
   }

   //***************************************************************************
   //* Instance Method
   //*

   public int getId()
   {
      return id;
   }

   @Override
   public String toString()
   {
      // Returns the UIMsg text, so an operation can be placed directly in a label or message.
      return type;
   }
}
