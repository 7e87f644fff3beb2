package com.garmedor.script;

/**
 * A difference between the files or folders of a folder comparison.
 */
public interface DeltaNode extends Delta {
}
