/*
 * Named, typed map record whose getEntry reads its entries 1-based.
 */
package com.game;

public final class MapInfo {
    public String name;    int type;
    MapInfo[] entries; // nested map index
    public final MapInfo getEntry(int index) {
        return this.entries[index - 1];
    }

}
