package com.garmedor;

/**
 * The event an {@link com.garmedor.interfaces.IDeltaModel} sends to its listeners; it carries the
 * same types and detail as a {@link DiffModelEvent}.
 */
public class DeltaModelEvent extends DiffModelEvent {

  private static final long serialVersionUID = 1L;

  public DeltaModelEvent(Object source, Type type) {
    super(source, type);
  }

  public DeltaModelEvent(Object source, Type type, Object detail) {
    super(source, type, detail);
  }
}
