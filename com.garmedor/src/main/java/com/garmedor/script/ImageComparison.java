package com.garmedor.script;

/**
 * A comparison of images.
 */
public interface ImageComparison extends FileComparison {
}
