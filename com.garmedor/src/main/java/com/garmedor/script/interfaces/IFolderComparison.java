/*
 * Folder comparison subtype of IComparison; it declares no members of its own.
 */
package com.garmedor.script.interfaces;

public interface IFolderComparison extends IComparison {}
