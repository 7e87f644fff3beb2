package com.garmedor.structure;

import java.util.HashMap;
import java.util.Map;

/**
 * Type of two-way synchronization action to perform.
 */
public enum Sync2WayOp
{
   /**
    * Mirrors towards the modified side.
    */
   MIRROR_TO_ONE(5, "com.garmedor.mirrorToOne", "MirrorToModifiedAction."),
   /**
    * Mirrors towards the reference side.
    */
   MIRROR_TO_REF(4, "com.garmedor.mirrorToRef", "MirrorToReferenceAction."),
   /**
    * No operation.
    */
   NONE(0, "", ""),
   /**
    * Updates both sides.
    */
   UPDATE_BOTH(3, "com.garmedor.updateBoth", "UpdateBothAction."),
   /**
    * Updates the modified side.
    */
   UPDATE_ONE(2, "com.garmedor.updateOne", "UpdateModifiedAction."),
   /**
    * Updates the reference side.
    */
   UPDATE_REF(1, "com.garmedor.updateRef", "UpdateReferenceAction.");
   
   /**
    * Returns the operation represented by the specified action ID.
    * 
    * @param actionId Action ID.
    * @return The represented operation.
    * @exception IllegalArgumentException If there is no operation associated
    * with the action ID.
    */
   public static Sync2WayOp fromActionId(String actionId)
   {
      // A null actionId is a valid key in a HashMap, so here it gets IllegalArgumentException, not
      // NullPointerException.
      if (!actionId2enum.containsKey(actionId)) {
         throw new IllegalArgumentException("actionId");
      } else {
         return actionId2enum.get(actionId);
      }
   }
   
   /**
    * Returns the operation represented by the specified unique integer value.
    * 
    * @param intVal Number.
    * @return The represented operation.
    * @exception IllegalArgumentException If there is no operation associated
    * with the number. 
    */
   public static Sync2WayOp fromInt(int intVal)
   {
      if (!int2enum.containsKey(intVal)) {
         throw new IllegalArgumentException("intVal");
      } else {
         return int2enum.get(intVal);
      }
   }
   
   
   private static final Map<String, Sync2WayOp> actionId2enum =
      new HashMap<String, Sync2WayOp>(6);
   private static final Map<Integer, Sync2WayOp> int2enum =
      new HashMap<Integer, Sync2WayOp>(6);
   
   static {
      for (Sync2WayOp op : values()) {
         int2enum.put(op.intVal, op);
      }
      for (Sync2WayOp op : values()) {
         actionId2enum.put(op.actionId, op);
      }
   }
   
   
   /**
    * Action ID for this kind of operation.
    */
   private final String actionId;
   /**
    * Action name prefix corresponding to this kind of operation.
    */
   private final String actionPrefix;
   /**
    * Unique identification number for this kind of operation.
    */
   private final int intVal;
   
   
   /**
    * Creates a new instance of this type with the specified parameters.
    * 
    * @param intVal Unique identification number for this kind of operation.
    * @param actionId Action ID for this kind of operation.
    * @param actionPrefix Action name prefix corresponding to this kind of
    * operation.
    * @see #actionId()
    * @see #actionPrefix()
    * @see #toInt()
    */
   Sync2WayOp(int intVal, String actionId, String actionPrefix)
   {
      this.intVal = intVal;
      this.actionId = actionId;
      this.actionPrefix = actionPrefix;
   }
   
   
   /**
    * Returns the action ID for this operation.
    * 
    * @return Action ID.
    */
   public String actionId()
   {
      return actionId;
   }
   
   /**
    * Returns the action name prefix corresponding to this kind of operation.
    * 
    * @return Action name prefix.
    */
   public String actionPrefix()
   {
      return actionPrefix;
   }
   
   /**
    * Returns this operation as a unique integer value.
    * 
    * @return Operation type number.
    */
   public int toInt()
   {
      return intVal;
   }
}
