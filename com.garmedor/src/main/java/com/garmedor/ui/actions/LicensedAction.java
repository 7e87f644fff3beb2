package com.garmedor.ui.actions;

import com.garmedor.Addon;
import com.garmedor.AddonInfoUtil;
import com.garmedor.Capability;

import java.util.EnumSet;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * ResourceAction that is only enabled in certain editions and while its
 * capability is offered.
 */
public class LicensedAction extends ResourceAction {

   private final boolean licensed;
   /**
    * This is a copy of the editions passed in; it is empty for an action that is not restricted to
    * any edition.
    */
   private final Set<Addon.Edition> availableIn = EnumSet.noneOf( Addon.Edition.class );
   private final Capability capability;

   /**
    * Construct an action that is not restricted to any edition.
    */
   public LicensedAction( String pluginPrefix, ResourceBundle bundle, String keyPrefix, int style ) {
      // An empty set means no edition restriction, so the action never starts out disabled for
      // licensing.
      this( pluginPrefix, bundle, keyPrefix, style, EnumSet.noneOf( Addon.Edition.class ) );
   }

   /**
    * Construct an action that is disabled unless the current edition is one
    * of the given editions.
    * 
    * @param availableIn editions in which this action is enabled
    */
   public LicensedAction( String pluginPrefix, ResourceBundle bundle, String keyPrefix, int style, Set<Addon.Edition> availableIn ) {
      this( pluginPrefix, bundle, keyPrefix, style, availableIn, null );
   }

   /**
    * Construct a licensed action based on a {@link Capability}.
    * 
    * @param capability capability whose editions enable this action
    */
   public LicensedAction( String pluginPrefix, ResourceBundle bundle, String keyPrefix, int style, Capability capability ) {
      // A null capability is treated as no restriction, with an empty edition set and no offer
      // check.
      this( pluginPrefix, bundle, keyPrefix, style, capability == null ? EnumSet.noneOf( Addon.Edition.class ) : capability.editions(), capability );
   }

   private LicensedAction( String pluginPrefix, ResourceBundle bundle, String keyPrefix, int style, Set<Addon.Edition> availableIn, Capability capability ) {
      // The text suffix is derived from the allowed editions, so labels can show which editions
      // include the feature.
      super( pluginPrefix, bundle, keyPrefix, style, AddonInfoUtil.constructSuffix( availableIn ) );
      this.capability = capability;
      this.availableIn.addAll( availableIn );
      Addon.Edition addonType = AddonInfoUtil.addonInfo().edition();
      licensed = availableIn.contains( addonType );
      // The action is disabled only when a restriction exists and the current edition is not in
      // it. With an empty set, licensed is false but the action stays enabled.
      if( !availableIn.isEmpty() && !licensed ) {
         setEnabled( false );
      }
   }

   public String getTextSuffix() {
      return AddonInfoUtil.constructSuffix( availableIn );
   }

   /**
    * @return <i>true</i> if the current edition is one in which this action is
    *         available.
    */
   public boolean isLicensed() {
      return licensed;
   }

   public Capability capability() {
      return capability;
   }

   @Override
   public void setEnabled( boolean enabled ) {
      // Every enable request is also gated on the capability being offered, so callers cannot
      // enable a capability action that is not offered. The edition check in the constructor is
      // not reapplied here.
      super.setEnabled( enabled && (capability == null || capability.isOffered()) );
   }
}
