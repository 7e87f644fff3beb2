/*
 * Returns the role that a change from the given role is merged into, or null when there is none:
 * two-way swaps REF and ONE, three-way with orientation 768 swaps ONE and TWO, and other three-way
 * cases send any role but REF into REF.
 */
package com.garmedor.text;

import com.garmedor.script.Role;

public final class MergeDirection
{
   public static Role destination(Role role, 
                                  boolean threeWay, 
                                  int orientation)
   {
      if (role==null)
         return null;
      if (threeWay == false)
      {
         if (Role.REF == role)
            return Role.ONE; // 2 way
         else if (Role.ONE == role)
            return Role.REF; // 2 way
         return null;
      }
      if (768 == orientation)
      {
         if (Role.ONE == role)
            return Role.TWO;
         else if (Role.TWO == role)
            return Role.ONE;
         return null;
      }
      // Any other orientation merges the sides into the reference.
      return Role.REF != role ? Role.REF : null;
   }

   private MergeDirection() 
   {}
}
