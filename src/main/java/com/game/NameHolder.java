/*
 * Holds a single public name string and has no behaviour.
 */
package com.game;

public class NameHolder {
   public String name;
}
