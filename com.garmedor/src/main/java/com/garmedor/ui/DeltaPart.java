package com.garmedor.ui;

/**
 * Differentiates between different parts of an annotation.
 */
public enum DeltaPart {
    BG,
    BG_SELECT,
    BORDER,
    FG
}
