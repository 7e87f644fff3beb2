/*
 * Exposes the application's page setup to scripts. Every getter and setter goes through the print
 * manager that is captured when the object is created. The page setup is fetched again on each
 * call, and nothing but the manager is kept locally. Orientation is handled differently: it lives
 * in the printer data as an int and is mapped to and from PageOrientation.
 */
package com.garmedor.internal.script;

import com.garmedor.interfaces.IPrintBoss;
import com.garmedor.script.MarginUnit;
import com.garmedor.script.PageOrientation;

public class PageSettings implements com.garmedor.script.PageSettings {
   //==============================================================================================
   IPrintBoss printBoss = com.garmedor.App.instance().printBoss();

   //==============================================================================================
   PageSettings() {
   }

   //==============================================================================================
   //==============================================================================================
   // PAGE SETTINGS INTERFACE IMPLEMENTATION
   @Override
   public String toString() {
      // String.valueOf turns a null page setup into the text "null" instead of throwing.
      return String.valueOf(printBoss.getPageSetup());
   }

   //==============================================================================================
   @Override
   public String getFooterCenter() {
      // Each getter fetches the page setup anew, so the value reflects the setup at the time of
      // the call.
      return this.printBoss.getPageSetup().getFooterCenter();
   }

   //==============================================================================================
   @Override
   public String getFooterLeft() {
      return printBoss.getPageSetup().getFooterLeft();
   }

   //==============================================================================================
   @Override
   public String getFooterRight() {
      return printBoss.getPageSetup().getFooterRight();
   }

   //==============================================================================================
   @Override
   public String getHeaderCenter() {
      return printBoss.getPageSetup().getHeaderCenter();
   }

   //==============================================================================================
   @Override
   public String getHeaderLeft() {
      return printBoss.getPageSetup().getHeaderLeft();
   }

   //==============================================================================================
   @Override
   public String getHeaderRight() {
      return printBoss.getPageSetup().getHeaderRight();
   }

   //==============================================================================================
   @Override
   public float getMarginBottom() {
      return printBoss.getPageSetup().getMarginBottom();
   }

   //==============================================================================================
   @Override
   public float getMarginLeft() {
      return printBoss.getPageSetup().getMarginLeft();
   }

   //==============================================================================================
   @Override
   public float getMarginRight() {
      return printBoss.getPageSetup().getMarginRight();
   }

   //==============================================================================================
   @Override
   public float getMarginTop() {
      return printBoss.getPageSetup().getMarginTop();
   }

   //==============================================================================================
   @Override
   public MarginUnit getMarginUnit() {
      return printBoss.getPageSetup().getMarginUnits();
   }

   //==============================================================================================
   @Override
   public PageOrientation getOrientation() {
      // 1 = portrait, 2 = landscape
      boolean portrait = printBoss.getPrinterData(false).orientation == 1;
      // Any value other than 1, for example 0, is reported as LANDSCAPE.
      PageOrientation orientation =
            portrait ? PageOrientation.PORTRAIT : PageOrientation.LANDSCAPE;
      return orientation;
   }

   //==============================================================================================
   @Override
   public boolean getPrintFooter() {
      return printBoss.getPageSetup().getPrintFooter();
   }

   //==============================================================================================
   @Override
   public boolean getPrintHeader() {
      return printBoss.getPageSetup().getPrintHeader();
   }

   //==============================================================================================
   @Override
   public void setMarginUnit(MarginUnit unit) {
      // Null is rejected first, so the page setup is never given a null unit.
      if (unit == null)
         throw new NullPointerException("'pageUnit' cannot be null.");
      printBoss.getPageSetup().setMarginUnits(unit);
   }

   //==============================================================================================
   @Override
   public void setOrientation(PageOrientation orientation) {
      if (orientation == null)
         throw new NullPointerException("'orientation' cannot be null.");
      // The inverse of getOrientation: PORTRAIT writes 1 and LANDSCAPE writes 2.
      int intOrientation = orientation == PageOrientation.PORTRAIT ? 1 : 2;
      printBoss.getPrinterData(false).orientation = intOrientation;
   }

   //==============================================================================================
   @Override
   public void setPrintFooter(boolean printFooter) {
      // Sets the same flag that getPrintFooter reads; no validation is needed for a boolean.
      printBoss.getPageSetup().setPrintFooter(printFooter);
   }

   //==============================================================================================
   @Override
   public void setPrintHeader(boolean printHeader) {
      // Sets the same flag that getPrintHeader reads.
      printBoss.getPageSetup().setPrintHeader(printHeader);
   }
   //==============================================================================================
   // PAGE SETTINGS INTERFACE IMPLEMENTATION
   //==============================================================================================
}
