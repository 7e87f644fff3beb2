/*
 * Selects which file's offsets a lookup reads: left or right.
 */
package com.garmedor.bin.projection;

/** 坐标投影层使用的侧别标识。 */
public enum AlignmentPaneSide {
    LEFT,
    RIGHT
}
