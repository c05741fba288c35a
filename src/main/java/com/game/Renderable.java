package com.game;

import javax.microedition.lcdui.Graphics;

// Anything drawn on screen that exposes its position.
public interface Renderable {
	public abstract int getX();

	public abstract int getY();

	/**
	 * sx and sy are the view origin; Chaser subtracts them from its world position when painting.
	 */
	public abstract void draw(Graphics g, int sx, int sy);
}
