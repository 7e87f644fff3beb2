/*
 * Declares four constants whose ordinals follow declaration order, V_1993 first.
 */
package com.garmedor;

public enum Pre {

  V_1993, V_1997, V_20, V_21

}
