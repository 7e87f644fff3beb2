/*
 * Text comparison, a kind of file comparison, with no members of its own.
 */
package com.garmedor.script.interfaces;

public interface ITextComparison extends IFileComparison {}
