/*
 * Battle unit that stores drop-table, reward and stat fields but never reads them itself. Its own
 * methods draw its sprite, move it, switch the sprite action and report whether hp is zero.
 * Position, hp, chance, actionId and the sprite come from BattleUnit.
 */
package com.game;

import javax.microedition.lcdui.Graphics;

public final class Entity extends BattleUnit
{
    public byte attack;
    public byte dropItem1;
    public byte dropChance1;
    public byte dropItem2;
    public byte dropChance2;
    public byte dropItem3;
    public byte dropChance3;
    public int exp;
    public int gold;
    public byte skillPoints;
    public byte stamina;
    public byte spirit;
    public byte intellect;
    public boolean alive;
    public int magic;
    public int bonus;
    public boolean canFlee;
    public boolean isBoss;
    
    public Entity() {
        // Every new entity starts with ready set to 1.
        this.ready = 1;
    }
    
    public final void paint(final Graphics g) {
        this.sprite.dirty = true;
        this.sprite.setPosition(this.x, this.y);
        // Action 37 puts the sprite in mode 2 before drawing; update then advances the frame.
        if (this.actionId == 37) {
            this.sprite.setMode(2);
        }
        this.sprite.draw(g);
        this.sprite.update();
    }
    
    public final void setPosition(final int x, final int y) {
        this.x = x;
        this.y = y;
    }
    
    public final boolean isIdle() {
        // True only at exactly 0, not for negative hp.
        return this.hp == 0;
    }
    
    public final void handleKey(final int n) {
        this.sprite.setAction(n);
    }
    
    public final boolean isTouched() {
        // Random roll against the inherited chance value.
        return GameUtils.rollChance(this.chance);
    }
}
