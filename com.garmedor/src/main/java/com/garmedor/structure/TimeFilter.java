package com.garmedor.structure;

import com.garmedor.Msg;
import com.garmedor.script.Filter;
import com.norvabex.eclipse.util.TimeFormatter;
import com.norvabex.io.IFile;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import org.eclipse.osgi.util.NLS;

/**
 * {@linkplain FolderFilter.Type#TIME Time} filter. A time filter
 * checks the last modification date-time of a file matching
 * the mask filter. The time filter can have two ways of specifying a time:
 * relative (an amount of time before the current system date-time) or
 * absolute (a fixed date-time).
 */
public class TimeFilter extends FolderFilter implements com.garmedor.script.TimeFilter {
   
   /**
    * An <em>Relation</em> is a possible value of the
    * {@linkplain TimeFilter#relation() relation} property of an instance of the
    * {@linkplain TimeFilter TimeFilter} class:
    * <ul>
    * <li>{@link #NEWER NEWER}</li>
    * <li>{@link #OLDER OLDER}</li>
    * </ul>
    */
   public enum Relation {
      /**
       * Matches files last modified after the time of the filter.
       */
      NEWER(Msg.TimeFilter_Relation_newer, 1, "n"),
      /**
       * Matches files last modified at or before the time of the filter.
       */
      OLDER(Msg.TimeFilter_Relation_older, 0, "o");
      
      
      /**
       * Creates the <i>relation</i> filter property for a time filter.
       *
       * @param isOlder
       *           Whether the new <em>relation</em> filter property has to be
       *           {@linkplain TimeFilter.Relation#OLDER older} or
       *           {@linkplain TimeFilter.Relation#NEWER newer}.
       * @return The created <em>relation</em> filter property.
       */
      public static Relation fromBool(boolean isOlder)
      {
         return isOlder ? OLDER : NEWER;
      }
      
      /**
       * Bijective mapping of a relation to an integer.
       *
       * @param relInt
       *        The relation type as an integer.
       * @return The corresponding relation.
       */
      public static Relation fromInt(int relInt)
      {
         // Any value other than OLDER's maps to NEWER when assertions are disabled.
         if (relInt == OLDER.intVal) {
            return OLDER;
         } else {
            assert relInt == NEWER.intVal;
            return NEWER;
         }
      }
      
      public static Relation fromJson(String s)
      {
         // Throws NullPointerException on null. Any text other than OLDER's maps to NEWER when
         // assertions are off.
         if (s.equals(OLDER.jsonText)) {
            return OLDER;
         } else {
            assert s.equals(NEWER.jsonText);
            return NEWER;
         }
      }
      
      
      private final int intVal;
      private final String jsonText;
      private final String text;
      Relation(String text, int intVal, String jsonText)
      {
         this.text = text;
         this.intVal = intVal;
         this.jsonText = jsonText;
      }
      
      
      /**
       * Bijective mapping of a relation to a boolean value.
       * 
       * @return {@code true} if and only if this is the
       *        {@link #OLDER} relation.
       */
      public boolean toBool()
      {
         return this == OLDER;
      }
      
      /**
       * Bijective mapping of a relation to an integer.
       *
       * @return The relation type as an integer.
       */
      public int toInt()
      {
         return intVal;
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
         return text;
      }
   }

   
   private static final Logger LOG = LoggerFactory.getLogger(TimeFilter.class);
   /**
    * Whether trace output is enabled for this class.
    */
   private static final boolean TRACE = false;
   
   
   /**
    * The {@linkplain Relation relation} of the time filter.
    * (relation == {@code Relation.NEWER} means that the last-modified
    * date-time of a matching file has to be later than the time of this
    * time filter.)
    */
   private final Relation relation;
   /**
    * The absolute or relative time.
    * (see {@linkplain #isAbsolute()})
    */
   private final long time;
   /**
    * If {@code true} then this filter is interpreted to have an absolute date.
    */
   private final boolean absolute;
   /**
    * The pre-calculated <em>hashCode()</em>.
    */
   private int hashCode;

   
   /**
    * Creates a new instance of TimeFilter.
    * 
    * @param action
    *           The {@linkplain #action() action} of the
    *           new filter.
    * @param target
    *           The {@linkplain #target() target} of the
    *           new filter.
    * @param relation
    *           The {@linkplain #relation() relation} of
    *           the new filter.
    * @param time
    *           The {@linkplain #getTime() time} of the
    *           new filter.
    * @param absolute
    *           The way of interpreting the {@linkplain #getTime() time}
    *           of the filter, whether interpreting the time stamp
    *           of the new filter as being absolute/relative.
    * @param enabled
    *           The {@linkplain #enabled enabled} state of the new filter.
    * @param note
    *           The {@linkplain #note note} of the new filter.
    * @throws NullPointerException
    *            If the {@code relation} is <code>null</code>.
    */
   public TimeFilter(Action action, FolderFilter.Target target, Relation relation,
      long time, boolean absolute, boolean enabled, String note)
   {
      super(action, target, enabled, note);
      if (relation == null)
         throw new NullPointerException("relation");
      
      this.absolute = absolute; 
      this.time = time;
      this.relation = relation;
   }
   
   /**
    * Creates a new instance of TimeFilter by copying all properties of
    * <em>original</em> except for the {@linkplain #enabled enabled} property.
    * 
    * @param original
    *           The <strong>TimeFilter</strong> to clone.
    * @param enabled
    *           The {@linkplain #enabled enabled} state of the clone.
    */
   public TimeFilter(TimeFilter original, boolean enabled)
   {
      super(original, enabled);
      this.absolute = original.absolute;
      this.time = original.time;
      this.relation = original.relation;
   }

   
   @Override
   public TimeFilter clone(boolean newEnabled)
   {
      return new TimeFilter(this, newEnabled);
   }
   
   @Override
   public boolean equals(Filter otherFilter, boolean ignoreEnabled)
   {
      if (this == otherFilter)
         return true;
      if (!(otherFilter instanceof TimeFilter))
         return false;
      
      TimeFilter other = (TimeFilter)otherFilter;
      // Relation is compared, so filters that differ only in NEWER or OLDER are not equal.
      if (this.absolute != other.absolute ||
         this.relation != other.relation ||
         this.time != other.time ||
         !super.equals(otherFilter, ignoreEnabled))
         return false;
      
      return true;
   }
   
   @Override
   public void fromJson(JsonReader jr) throws IOException
   {
   }
   
   @Override
   public String getExpression()
   {
      String msg = absolute ? Msg.TimeFilter_dispExpression :
         Msg.TimeFilter_dispExpressionAgo;
      String strTime = absolute ? TimeFormatter.formatShort(time)
         : TimeFormatter.formatMilliDelta(time);
      return NLS.bind(msg, relation.toString(), strTime);
   }
   
   @Override
   public long getTime()
   {
      return time;
   }
   
   @Override
   public int hashCode()
   {
      // Unlike SizeFilter, this cached field is not volatile, so another thread may recompute the
      // hash; the result is the same.
      int result = hashCode;
      if (result == 0) {
         // For absolute filters the time is left out of the hash, so absolute filters that differ
         // only in time hash alike; equals still tells them apart.
         if (absolute) {
            result = 31*result + (absolute ? 1 : 0);
         } else {
            // Folds the high and low 32 bits of the long time into one int.
            result = 31*result + (int)(time ^ (time >>> 32));
         }
         result = 31*result + super.hashCode();
         this.hashCode = result;
      }
      
      return result;
   }
   
   /**
    * Gets whether the {@linkplain #getTime() time} indicates a relative
    * or absolute date-time.
    * 
    * @return Whether the time indicates a relative or absolute date-time.
    */
   @Override
   public boolean isAbsolute()
   {
      return absolute;
   }
   
   /**
    * Gets whether the {@linkplain #action() action} of the filter is
    * exclude.
    * 
    * @return Whether the filter is an exclude filter.
    */
   @Override
   public boolean isExclude()
   {
      // Returns whatever action().toBool() yields; the method's contract says this means the
      // exclude action.
      return action().toBool();
   }
   
   /**
    * Checks if the {@link #relation() relation} of this filter is
    * {@linkplain Relation#OLDER}.
    * 
    * @return Whether the relation of this filter is
    *        {@linkplain Relation#OLDER}.
    */
   @Override
   public boolean isOlder()
   {
      if (this.relation == Relation.OLDER) {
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
      
      long dateModified = object.getLastModifiedTime();
      
      if (relation == Relation.NEWER) {
         if (absolute) {
            // NEWER is strict, so a file modified exactly at the filter time matches only OLDER.
            return dateModified > time;
         } else {
            // A relative time is an age in milliseconds measured back from now. Example: time
            // 3600000 with now 10000000 gives a cutoff of 6400000.
            long now = System.currentTimeMillis();
            return dateModified > now - time;
         }
      } else {
         if (absolute) {
            return dateModified <= time;
         } else {
            long now = System.currentTimeMillis();            
            return dateModified <= now - time;
         }
      }
   }
   
   /**
    * Gets the {@linkplain Relation relation} of this filter.
    * 
    * @return The relation of this filter.
    */
   public Relation relation()
   {
      return relation;
   }
   
   @Override
   public void toJson(JsonWriter jw) throws IOException
   {
      super.toJson(jw);
      // The keys "dt", "dag" and "rel" follow the common fields from super.toJson; "dag" holds the
      // absolute flag.
      jw.name("dt").value(getTime());
      jw.name("dag").value(isAbsolute());
      jw.name("rel").value(relation().toJson());
   }
   
   @Override
   public String toString()
   {
      String str = super.toString() +
         "   absolute=" + absolute +
         "   relation=" + relation +
         "   time=" + time + "ms";
      
      return str;
   }
   
   @Override
   public Type type()
   {
      return Type.TIME;
   }

}
