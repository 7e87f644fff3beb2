package com.garmedor;

import com.garmedor.interfaces.IDiffNode;
import com.garmedor.script.Role;

/**
 * Basic info on a synchronization operation.
 * Instances are immutable.
 */
public class SyncOpInfo {
   /**
    * ADD and DELETE may have no source role; MERGE normally has both roles.
    */
   public static enum Type { ADD, DELETE, MERGE }
   
   private final Role dst;
   private final IDiffNode node;
   private final SyncOpInfo parent;
   private final Role src;
   private final Type type;
   
   public SyncOpInfo(
         IDiffNode node, Type type, Role src, Role dst) {
      // Creates a top-level operation, so parent() returns null.
      this(node,type,src,dst,null);
   }

   /** @param node          Associated diff node
    * @param type          Operation type
    * @param src           Source role. Null value allowed for no-copy ops.
    * @param dst           Destination role
    * @param parent        Info object for parent sync op, or null for top-level op
    */
   public SyncOpInfo(
         IDiffNode node, Type type, 
         Role src, Role dst, SyncOpInfo parent) {

      super();
      // Node, type and destination are required; only source and parent may be null.
      if (node == null) throw new NullPointerException("node");
      if (type == null) throw new NullPointerException("type");
      if (dst == null) throw new NullPointerException("dst");

      this.node = node;
      this.type = type;
      this.src = src;
      this.dst = dst;
      this.parent = parent;
   }
   
   /** @return Destination role
    */
   public Role destination() { return dst; }

   /** @return Associated diff node
    */
   public IDiffNode node() { return node; }

   /** @return Info object for parent sync op, or null for top-level op
    */
   public final SyncOpInfo parent() { return parent; }

   /** @return Source role, or null if there is none
    */
   public Role source() { return src; }

   /**
    * @return Operation type constant
    */
   public Type type() { return type; }
}
