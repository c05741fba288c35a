/*
 * Holds a mutable x/y integer coordinate pair in public fields.
 */
package com.game;

public final class Point {

	public int posX;
	public int posY;

	public Point(int x, int y) {
		this.posX = x;
		this.posY = y;
	}
}
