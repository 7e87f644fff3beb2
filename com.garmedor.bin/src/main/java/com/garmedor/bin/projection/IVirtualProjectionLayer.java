/*
 * Maps one request to its visible projected rows plus the total virtual row count.
 */
package com.garmedor.bin.projection;

/**
 * 虚拟投影层接口：向上层提供对齐后的双侧虚拟行视图。
 */
public interface IVirtualProjectionLayer {
    VirtualProjectionResult project(VirtualProjectionRequest request);
}
