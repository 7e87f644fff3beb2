/*
 * Names a licence state for updates, each with a string returned by value(); of picks the state
 * from two editions and two flags.
 */
package com.garmedor;

public enum UpdateLicence {
   V3("v3"),
   /** Equivalent to <code>Addon.Edition.FREE</code>.
    */
   FREE("free"),
   KEY("key"),
   /** Equivalent to <code>Addon.Edition.TRIAL</code>. */
   TRIAL("trial"),
   NONE("none");
   
   private final String s;
   
   private UpdateLicence(final String s) { this.s = s; }
   
   public String value() { return s; }

   /**
    * Order matters: a paid v3 wins even when the key is recalled; FREE comes only from v3, and
    * TRIAL only from an unexpired key.
    */
   static UpdateLicence of(Addon.Edition v3, Addon.Edition key, 
         boolean keyRecalled, boolean trialExpired) {
      if (AddonInfo.isPaid(v3)) return V3;
      if (AddonInfo.isPaid(key) && !keyRecalled)
         return UpdateLicence.KEY;
      if (v3 == Addon.Edition.FREE) return FREE;
      if (key == Addon.Edition.TRIAL && !trialExpired) return TRIAL;
      return NONE;
   }
}
