package com.garmedor.structure;

import com.garmedor.Msg;
import com.garmedor.script.Filter;
import com.garmedor.script.SizeUnit;
import com.norvabex.io.IFile;
import com.norvabex.util.OS;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.osgi.util.NLS;

/**
 * {@linkplain FolderFilter.Type#SIZE Size} filter. A size filter checks the size in
 * bytes of the file content of the file matching the mask filter. The size
 * unit can be defined to be one of the following: byte, kilo, mega or giga.
 */
public class SizeFilter extends FolderFilter implements
   com.garmedor.script.SizeFilter
{
   /**
    * The base of the size units: 1000 on OS X, 1024 elsewhere.
    */
   private static final long BASE = OS.OSX ? 1000 : 1024;
   
   /**
    * The {@linkplain Relation relation} of the size filter.
    * relation == {@code SizeFilter.}{@link Relation#LARGER LARGER} means that
    * the size of the file must be larger than the size of the size filter
    * to match. relation ==
    * {@code SizeFilter.}{@link Relation#SMALLER SMALLER} means that
    * the size of the file must be smaller than or equal to the size of the
    * size filter to match.
    */
   private final Relation relation;
   /**
    * The size of the size filter.
    */
   private final long size;
   /**
    * The {@linkplain Unit unit} of the size filter.
    */
   private final Unit unit;
   /**
    * The pre-calculated <em>hashCode()</em>.
    */
   private volatile int hashCode;

   
   /**
    * Creates a new instance of SizeFilter.
    * 
    * @param action
    *           The {@linkplain #action() action} of the
    *           new filter.
    * @param relation
    *           The {@linkplain #relation() relation} of
    *           the new filter.
    * @param size
    *           The {@linkplain #getSize() size} of the new filter.
    * @param unit
    *           The {@linkplain #unit() unit} of the new filter.
    * @param enabled
    *           The {@linkplain #enabled enabled} state of the new filter.
    * @param note
    *           The {@linkplain #note note} of the new filter.
    */
   public SizeFilter(Action action, Relation relation, long size, Unit unit,
      boolean enabled, String note)
   {
      // Size filters always target files, because only files have a content size.
      super(action, FolderFilter.Target.FILES, enabled, note);
      // The null checks run after the super call, because Java requires the super call to come
      // first.
      if (relation == null)
         throw new NullPointerException("relation");
      else if (unit == null)
         throw new NullPointerException("unit");
      
      this.relation = relation;
      this.size = size;
      this.unit = unit;
   }
   
   /**
    * Creates a new instance of SizeFilter by copying all properties of
    * <em>original</em> except for the {@linkplain #enabled enabled} property.
    * 
    * @param original
    *           The <strong>SizeFilter</strong> to clone.
    * @param enabled
    *           The {@linkplain #enabled enabled} state of the clone.
    */
   public SizeFilter(SizeFilter original, boolean enabled)
   {
      super(original, enabled);
      
      this.relation = original.relation;
      this.size = original.size;
      this.unit = original.unit;
   }

   
   @Override
   public SizeFilter clone(boolean newEnabled)
   {
      return new SizeFilter(this, newEnabled);
   }
   
   @Override
   public boolean equals(Filter otherFilter, boolean ignoreEnabled)
   {
      if (!(otherFilter instanceof SizeFilter)) {
         return false;
      }
      
      if (this == otherFilter) {
         return true;
      }
      
      SizeFilter other = (SizeFilter)otherFilter;
      
      // Relation is compared here but does not feed hashCode, so two filters that differ only in
      // LARGER or SMALLER are unequal but share a hash.
      if (this.relation != other.relation ||
         this.size != other.size ||
         this.unit != other.unit ||
         !super.equals(otherFilter, ignoreEnabled))
      {
         return false;
      }
      
      return true;
   }
   
   @Override
   public void fromJson(JsonReader jr) throws IOException
   {
   }
   
   @Override
   public String getExpression()
   {
      return NLS.bind(Msg.SizeFilter_expression,
         new Object[] {relation, size, unit});
   }
   
   @Override
   public long getSize()
   {
      return size;
   }
   
   @Override
   public int hashCode()
   {
      // A hash that happens to compute to 0 is never cached, so it is recomputed on every call;
      // the result stays the same either way.
      int result = hashCode;
      if (result == 0) {
         // Only the low 32 bits of size feed the hash, so sizes that differ by a multiple of 2^32
         // collide.
         result = 31 * result + (int)size;
         result = 31 * result + unit.hashCode();
         result = 31 * result + super.hashCode();
         hashCode = result;
      }
      
      return result;
   }
   
   @Override
   public boolean isLarger()
   {
      if (this.relation == Relation.LARGER) {
         return true;
      } else {
         return false;
      }
   }
   
   @Override
   public boolean isRegexType()
   {
      return false;
   }
   
   @Override
   public boolean matches(IFile object)
   {
      if (!super.matches(object)) {
         return false;
      }
      
      long fileSize = object.size();
      // The product is a long, so the size times the multiplier can overflow for very large sizes.
      // Example: with BASE 1024, size 5 in MBYTES is 5 * 1048576 = 5242880 bytes.
      long filterSize = this.size * unit.multiplier();
      
      // LARGER is strict, so a file of exactly the filter size matches only SMALLER.
      if (relation == Relation.LARGER) {
         return fileSize > filterSize;
      } else {
         return fileSize <= filterSize;
      }
   }
   
   /**
    * Gets the {@linkplain Relation relation} of this filter.
    * 
    * @return The relation of this filter.
    */
   public Relation relation()
   {
      return this.relation;
   }
   
   @Override
   public void toJson(JsonWriter jw) throws IOException
   {
      super.toJson(jw);
      // The keys "sz", "unt" and "rel" are written after the common fields from super.toJson and
      // must match what the reader expects.
      jw.name("sz").value(size);
      jw.name("unt").value(unit.toJson());
      jw.name("rel").value(relation.toJson());
   }
   
   @Override
   public Type type()
   {
      return Type.SIZE;
   }
   
   /**
    * Gets the {@linkplain Unit unit} of this filter.
    * 
    * @return The unit of this filter.
    */
   public Unit unit()
   {
      return this.unit;
   }
   
   
   /**
    * An <em>Relation</em> is a possible value of the
    * {@linkplain SizeFilter#relation() relation} property of an
    * instance of the {@linkplain SizeFilter SizeFilter} class:
    * <ul>
    * <li>{@link #LARGER LARGER}</li>
    * <li>{@link #SMALLER SMALLER}</li>
    * </ul>
    */
   public enum Relation
   {
      /**
       * A possible value of the {@linkplain Relation Relation} property of the
       * {@linkplain SizeFilter SizeFilter} class.
       */
      LARGER(Msg.SizeFilter_Relation_larger, 0, "l"),
      /**
       * A possible value of the {@linkplain Relation Relation} property of the
       * {@linkplain SizeFilter SizeFilter} class.
       */
      SMALLER(Msg.SizeFilter_Relation_smaller, 1, "s");
      
      
      /**
       * Creates the <i>relation</i> filter property for a size filter.
       *
       * @param isLarger
       *           Whether the new relation filter property has to be
       *           {@linkplain SizeFilter.Relation#LARGER larger} or
       *           {@linkplain SizeFilter.Relation#SMALLER
       *           smaller}.
       * @return The created relation of the size filter.
       */
      public static Relation fromBool(Boolean isLarger)
      {
         // Unboxing a null isLarger throws NullPointerException.
         return isLarger ? LARGER : SMALLER;
      }
      
      /**
       * Return the {@link Relation} type based on the integer value.
       * 
       * @param relInt
       *           The type as an integer. The integer value can be the
       *           index of either {@link #LARGER} or {@link #SMALLER}.
       * @return The relation type.
       */
      public static Relation fromInt(int relInt)
      {
         // Any value other than SMALLER's maps to LARGER; with assertions disabled, bad input is
         // not rejected.
         if (relInt == SMALLER.intVal) {
            return SMALLER;
         } else {
            assert relInt == LARGER.intVal;
            return LARGER;
         }
      }
      
      public static Relation fromJson(String relJson)
      {
         // Throws NullPointerException on a null relJson. Any text other than SMALLER's maps to
         // LARGER when assertions are off.
         if (relJson.equals(SMALLER.jsonText)) {
            return SMALLER;
         } else {
            assert relJson.equals(LARGER.jsonText);
            return LARGER;
         }
      }
      
      
      /**
       * The relation type as an integer.
       */
      private final int intVal;
      private final String jsonText;
      private final String text;
      /**
       * Constructor.
       * 
       * @param description
       *           A short description of the relation to be used for 
       *           constructing the {@linkplain SizeFilter#getExpression()
       *           expression} of a size filter.
       * @param value
       *           The relation type as an integer value.
       * @param jsonText
       *           The JSON representation of the relation.
       */
      Relation(String description, int value, String jsonText)
      {
         this.text = description;
         this.intVal = value;
         this.jsonText = jsonText;
      }
      
      
      /**
       * Gets the integer value of this relation type.
       * 
       * @return The integer value of the relation type.
       */
      public int index()
      {
         return this.intVal;
      }
      
      public String toJson()
      {
         return jsonText;
      }
      
      /**
       * Gets a human readable representation of this relation.
       * 
       * @return A human readable representation of this relation.
       */
      @Override
      public String toString()
      {
         return this.text;
      }
   }
   
   /**
    * An <em>Unit</em> is a possible value of the
    * {@linkplain SizeFilter#unit() unit} property of an
    * instance of the {@linkplain SizeFilter SizeFilter} class:
    * <ul>
    * <li>{@link #BYTES BYTES}</li>
    * <li>{@link #KBYTES KBYTES}</li>
    * <li>{@link #MBYTES MBYTES}</li>
    * <li>{@link #GBYTES GBYTES}</li>
    * </ul>
    */
   public enum Unit
   {
      /**
       * The file size as byte. A byte is the smallest unit for a file size.
       */
      BYTES(Msg.SizeFilter_Unit_bytes, 1, 0, "b"),
      /**
       * The file size as giga byte. 1 GB = SizeFilter.BASE MB.
       */
      GBYTES(Msg.SizeFilter_Unit_gbytes, BASE*BASE*BASE, 3, "g"),
      /**
       * The file size as kilo byte. 1 KB = SizeFilter.BASE B.
       */
      KBYTES(Msg.SizeFilter_Unit_kbytes, BASE, 1, "k"),
      /**
       * The file size as mega byte. 1 MB = SizeFilter.BASE KB.
       */
      MBYTES(Msg.SizeFilter_Unit_mbytes, BASE*BASE, 2, "m");
      
      
      /**
       * Return the {@link Unit} type based on the unit in integral value.
       * 
       * @param unitInt
       *           The type as an integer. The integer value can be the index of
       *           {@link #BYTES}, {@link #KBYTES}, {@link #MBYTES} or
       *           {@link #GBYTES}.
       * @return The unit type.
       */
      public static Unit fromInt(int unitInt)
      {
         // Returns null for an integer that belongs to no unit.
         return int2Enum.get(unitInt);
      }
      
      public static Unit fromJson(String jsonText)
      {
         // Returns null for unknown text when assertions are disabled.
         assert str2Enum.containsKey(jsonText);
         return str2Enum.get(jsonText);
      }
      
      public static Unit fromScript(SizeUnit unit) throws IllegalArgumentException
      {
         // The switch throws NullPointerException on a null unit before the default branch can
         // run.
         switch (unit) {
         case BYTES:
            return BYTES;
         
         case GBYTES:
            return GBYTES;
         
         case KBYTES:
            return KBYTES;
         
         case MBYTES:
            return MBYTES;
         
         default:
            throw new IllegalArgumentException("Please specify a non-null unit.");
         }
      }
      
      
      private final static Map<Integer, Unit> int2Enum =
         new HashMap<Integer, SizeFilter.Unit>(4);
      private final static Map<String, Unit> str2Enum =
         new HashMap<String, SizeFilter.Unit>(4);
      
      static {
         // The maps are filled after all constants exist, because a static field of an enum cannot
         // be used from its constructors.
         for (Unit unit : values()) {
            int2Enum.put(unit.intVal, unit);
            str2Enum.put(unit.jsonText, unit);
         }
      }

      /**
       * The <em>multiplier</em> of an <em>Unit</em> is the number by which
       * the size of the size filter has to be multiplied to get the size in
       * bytes, which is compared with the size of a file
       * ({@linkplain IFile#size()}).
       */
      private final long multiplier;
      /**
       * The description of the unit type.
       */
      private final String text;
      /**
       * The unit type as an integer value.
       */
      private final int intVal;
      private final String jsonText;
      /**
       * Constructor.
       * 
       * @param descr
       *           A short description of the unit to be used for constructing
       *           the {@linkplain SizeFilter#getExpression() expression}
       *           of a size filter.
       * @param multiplier
       *           The multiplier of the unit. For further details see
       *           {@linkplain Unit#multiplier() multiplier}.
       * @param value
       *           The unit type as an integer.
       * @param jsonText
       *           The JSON representation of the unit.
       */
      Unit(String descr, long multiplier, int value, String jsonText)
      {
         this.text = descr;
         this.multiplier = multiplier;
         this.intVal = value;
         this.jsonText = jsonText;
      }
      
      /**
       * Gets the integer value of this unit type.
       * 
       * @return The integer value of the unit type.
       */
      public int index()
      {
         return this.intVal;
      }
      
      /**
       * Gets the multiplier ({@code 1, BASE, BASE*BASE or BASE*BASE*BASE}) for
       * this unit.
       * 
       * @return The multiplier for this unit.
       */
      public long multiplier()
      {
         return this.multiplier;
      }
      
      public String toJson()
      {
         return jsonText;
      }
      
      /**
       * Gets a human readable representation of this unit.
       * 
       * @return A human readable representation of this unit.
       */
      @Override
      public String toString()
      {
         return this.text;
      }
   }

}
