/*
 * Image comparison that inherits file saving from FileComparison and adds only a fixed answer for
 * hasDifferences.
 */
package com.garmedor.internal.script;

import com.garmedor.script.ComparisonListener;

import java.util.UUID;

public class ImageComparison extends FileComparison
      implements com.garmedor.script.ImageComparison {
   //==============================================================================================
   public ImageComparison(UUID docId, ComparisonListener onComp) {
      super(docId, onComp);
   }

   //==============================================================================================
   @Override
   public boolean hasDifferences() {
      // Always false, whatever the images contain.
      return false;
   }
   //==============================================================================================
}
