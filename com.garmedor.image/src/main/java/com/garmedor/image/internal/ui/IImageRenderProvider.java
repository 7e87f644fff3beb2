/*
 * Package-private, per-Role access to image sizes, scale and tiles, with tile listeners added and
 * removed per role; requestTiles pairs a listener with a tile size and an origin.
 */
package com.garmedor.image.internal.ui;

import com.garmedor.image.internal.ITileList;
import com.garmedor.image.internal.ITileListener;
import com.garmedor.image.internal.Scale;
import com.garmedor.script.Role;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

interface IImageRenderProvider {

	void addTileListener(Role role, ITileListener tileListener) throws NullPointerException;

	Dimension displaySize(Role role);

	Dimension largestSize(Role role);

	void removeTileListener(Role role, ITileListener tileListener) throws NullPointerException;

	Scale getScale(Role role);

	ITileList requestTiles(ITileListener tileListener, Role role, Rectangle tileSize, Point origin);

}
