/*
 * No-op IDiffDocListener: its three callbacks do nothing, so a subclass overrides only what it
 * needs.
 */
package com.garmedor;

import com.garmedor.interfaces.IDiffDocListener;

public class DiffDocAdapter implements IDiffDocListener {

  @Override
  public void comparing() {
  }

  @Override
  public void done() {
  }

  @Override
  public void threeWayChanged(boolean threeWay) {
  }
}
