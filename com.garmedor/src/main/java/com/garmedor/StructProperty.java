package com.garmedor;

import com.norvabex.util.OS;

/** Struct enumeration
 */
public enum StructProperty {
   /** Value: {@link Msg#StructProp_attributes}
    */
   ATTRIBUTES(OS.WIN ? Msg.StructProp_attributes : Msg.StructProp_permissions,
      PrefKey.D_SHOW_ATTRIBUTES_COLUMN,"toggleAttributes"),
   
   /** Value: {@link Msg#StructProp_dateCreated}
   */
   DATE_CREATED(Msg.StructProp_dateCreated,PrefKey.D_SHOW_DATE_CREATED_COLUMN,
      "toggleDateCreated"), 
   
   /** Value: {@link Msg#StructProp_dateModified}
    */
   DATE_MODIFIED(Msg.StructProp_dateModified,PrefKey.D_SHOW_DATE_MODIFIED_COLUMN,
      "toggleDateModified"),
   
   /** Value: {@link Msg#StructProp_dateOpened}
   */
   DATE_OPENED(Msg.StructProp_dateOpened,PrefKey.D_SHOW_DATE_OPENED_COLUMN,
      "toggleDateOpened"), 
   
   /** Value: {@link Msg#StructProp_group}
    */
   GROUP(Msg.StructProp_group,PrefKey.D_SHOW_GROUP_COLUMN,"toggleGroup"),
   
   /** Value: {@link Msg#StructProp_name}
    */
   NAME(Msg.StructProp_name,null,""),
   
   /** Value: {@link Msg#StructProp_owner}
    */
   OWNER(Msg.StructProp_owner,PrefKey.D_SHOW_OWNER_COLUMN,"toggleOwner"),
   
   /**
    * Has no display name, preference key or action ID, so it never gets a toggle and isVisible()
    * always returns true.
    */
   RESOURCE_FORK_SIZE("",null,""),
   
   /** Value: {@link Msg#StructProp_size}
    */
   SIZE(Msg.StructProp_size,PrefKey.D_SHOW_SIZE_COLUMN,"toggleSize"),
   
   /** Value: {@link Msg#StructProp_value}
    */
   VALUE(Msg.StructProp_value,null,"");
   
   private final String actionId;
   private final String name;
   private final PrefKey prefKey;
   
   /**
    * Properties with a null preference key (NAME, RESOURCE_FORK_SIZE, VALUE) are always visible
    * and ignore setVisible(); their action ID is empty.
    */
   private StructProperty(
         final String name, final PrefKey prefKey, final String actionId) {
      
      this.name = name;
      this.prefKey = prefKey;
      this.actionId = actionId;
   }
   
   /**
    * @return ID of the action toggling this property's column
    */
   public String actionId() {
      return actionId;
   }
   
   public String displayName() {
      return name;
   }
   
   /**
    * 
    * @return True if a column for this property is visible
    */
   public boolean isVisible() {
      // Without a preference key the column cannot be hidden, so visibility defaults to true.
      if (prefKey != null) {
         return PrefUtil.getGlobalPrefs().getBoolean(prefKey.toString());
      }
      return true;
   }
   
   /**
    * 
    * @return The key in the global preference store for this property
    */
   public PrefKey prefKey() {
      return prefKey;
   }
   
   /**
    * Stores the column visibility in the global preferences, if the
    * property has a preference key.
    * 
    * @param visible Whether the column for this property is visible
    */
   public void setVisible(boolean visible) {
      // Properties without a preference key have nothing to store, so the call is silently
      // ignored.
      if (prefKey != null) {
         PrefUtil.getGlobalPrefs().setValue(prefKey.toString(),visible);
      }
   }
   
   @Override
   public String toString() {
      // The display name is returned, so on Windows ATTRIBUTES prints as attributes and elsewhere
      // as permissions.
      return name;
   }
}
