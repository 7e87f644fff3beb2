/*
 * A fixed set of four property keys; the private constructor in a final class means no other
 * instances exist, so keys can be compared by identity. toString gives the label read from
 * Messages when the class initializes.
 */
package com.garmedor;

public final class StructureProperty {

  public static final StructureProperty DATE_MODIFIED =
      new StructureProperty(Messages.GarmeDorProperties_dateModified);
  public static final StructureProperty NAME =
      new StructureProperty(Messages.GarmeDorProperties_name);
  public static final StructureProperty SIZE =
      new StructureProperty(Messages.GarmeDorProperties_size);
  public static final StructureProperty VALUE =
      new StructureProperty(Messages.GarmeDorProperties_value);

  private final String label;

  private StructureProperty(String label) {
    this.label = label;
  }

  @Override
  public String toString() {
    return label;
  }

}
