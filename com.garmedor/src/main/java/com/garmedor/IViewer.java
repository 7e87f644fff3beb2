/*
 * Viewer contract that exposes only the controller behind it.
 */
package com.garmedor;

public interface IViewer
{
	public IController controller();
}
