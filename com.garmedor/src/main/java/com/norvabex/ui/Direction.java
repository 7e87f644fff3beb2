package com.norvabex.ui;

/** A layout direction. */
public enum Direction {
  HORIZONTAL,
  VERTICAL
}
