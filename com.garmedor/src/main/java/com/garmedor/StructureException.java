/*
 * A checked exception that can carry the IStructure and IStructureElement a failure concerns,
 * together with the usual message and cause.
 */
package com.garmedor;

public class StructureException extends Exception {

  private static final long serialVersionUID = 6075287064960221160L;

  /**
   * Both fields stay null unless a constructor that takes them is used, so the getters may return
   * null.
   */
  private IStructure structure;
  private IStructureElement structureElement;

  public StructureException() {
    super();
  }

  public StructureException(IStructure structure,
      IStructureElement structureElement) {
    super();
    this.structure = structure;
    this.structureElement = structureElement;
  }

  public StructureException(IStructure structure,
      IStructureElement structureElement, Throwable cause) {
    super(cause);
    this.structure = structure;
    this.structureElement = structureElement;
  }

  /**
   * No constructor combines a message with a structure; this one records only the element.
   */
  public StructureException(String message, IStructureElement structureElement) {
    super(message);
    this.structureElement = structureElement;
  }

  public StructureException(String message) {
    super(message);
  }

  public StructureException(String message, Throwable cause) {
    super(message, cause);
  }

  public StructureException(Throwable cause) {
    super(cause);
  }

  public IStructure getStructure() {
    return structure;
  }

  public IStructureElement getStructureElement() {
    return structureElement;
  }

}
