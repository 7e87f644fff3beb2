/*
 * Declares a public class with no fields or methods.
 */
package com.garmedor.text.source;

public class TypeCache {
}
