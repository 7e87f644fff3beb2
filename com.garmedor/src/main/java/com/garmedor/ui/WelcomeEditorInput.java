package com.garmedor.ui;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * Input for the singleton Welcome editor.
 *
 * Stateless and equal by class, so every Welcome input maps onto one editor tab.
 *
 * <p>Not persistable.
 */
public final class WelcomeEditorInput implements IEditorInput
{
   public static final WelcomeEditorInput INSTANCE = new WelcomeEditorInput();

   /**
    * The hash comes from the class name, so it is constant and consistent with class-based equals.
    */
   private static final int HASH = WelcomeEditorInput.class.getName().hashCode();

   private WelcomeEditorInput()
   {
   }

   public boolean exists() { return true; }

   /**
    * With no image descriptor, the editor tab shows no input-specific icon.
    */
   public ImageDescriptor getImageDescriptor() { return null; }

   public String getName() { return "Welcome"; }

   public String getToolTipText() { return "Welcome"; }

   /**
    * Returning null keeps the workbench from restoring this input at startup.
    */
   public IPersistableElement getPersistable() { return null; }

   @SuppressWarnings("unchecked")
   public <T> T getAdapter(Class<T> adapter)
   {
      // Supports no adapters; every request gets null.
      return null;
   }

   @Override
   public boolean equals(Object obj)
   {
      // Every instance is equal, so opening Welcome again reuses the existing editor tab.
      return obj instanceof WelcomeEditorInput;
   }

   @Override
   public int hashCode()
   {
      return HASH;
   }
}
