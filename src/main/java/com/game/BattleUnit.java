package com.game;

/**
 * What heroes (Role) and enemies (Entity) share: the map position, the sprite, and the values the
 * battle reads. hp at 0 puts a unit out of the battle.
 */
public abstract class BattleUnit {
   public byte id;
   public String name;
   public int x;
   public int y;
   public AnimatedSprite sprite;
   public int hp;
   public int maxHp;
   public int mp;
   public int maxMp;
   public int attackMin;
   public int attackMax;
   /** Percent of a hit that is absorbed. */
   public int armor;
   /** Percent of a hit that goes back to the attacker. */
   public int reflectRate;
   public int stunTurns;
   public int extraTurns;
   public int attackRange;
   public int chance;
   public int tick;
   public int ready;
   public int actionId;

   public final boolean hasReflect() {
      return this.reflectRate > 0;
   }

   public final void setPose(int pose) {
      this.sprite.setAction(pose);
   }
}
