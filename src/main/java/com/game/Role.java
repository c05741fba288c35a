/*
 * Models a character whose base stats are read from /role<id>.bin, with level-based values
 * recomputed on demand. The constructor reads the file and sets starting hp and mp for ids 1 to 3.
 * reset recomputes the hp and mp bases from level, column and row, and updateSize recomputes
 * attack and the exp needed from level and depth. refresh then copies those bases into the live
 * battle values. The other methods place the role, give its hit rectangle, draw it with a shadow
 * and roll its chance against attackRange.
 */
package com.game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class Role extends BattleUnit implements Renderable {
   /**
    * Cached hit rectangle, rebuilt in place by getBounds.
    */
   private Rect bounds;
   private byte spriteKind;
   public boolean active = false;
   /**
    * Each step of depth, column and row adds 400 attack, 350 hp and 150 mp in the level formulas.
    */
   public byte depth = 0;
   public byte column = 0;
   public byte row = 0;
   public int level;
   public int exp;
   public int nextLevelExp;
   public int baseAttack;
   public int guardRate;
   public int guardBonus;
   public int critChance;
   public int critBonus;
   public boolean defending;
   public byte skillPoints;
   public int attackPower;
   public int defensePower;
   public int agilityStat;
   public int luckStat;
   public int expValue;
   public int goldValue;
   public int bodyY;
   public int group;
   private int baseGuardRate;
   private int baseCritChance;
   private int baseCritBonus;
   public byte action;
   public byte speed;
   public byte frame;
   public byte dir;
   public byte mode;
   public byte[] frameIds;
   public byte[] counters;
   public short[] values;
   public int gold;
   public boolean visible = true;
   /**
    * When set, inRange rolls attackRange as it is, without the threshold boost.
    */
   public boolean fixedChance;
   public Tally items;
   public AnimatedSprite bubbleSprite;
   private int baseHp;
   private int baseMp;
   byte baseGuardBonus;
   public boolean flipped;
   /**
    * refresh sets these timers, cooldowns, delays and phases back to zero.
    */
   private int timer1;
   private int timer2;
   private int cooldown1;
   private int cooldown2;
   private int delay1;
   private int delay2;
   private int delay3;
   private byte phase1;
   private byte phase2;
   /**
    * Percent added to attackRange by inRange.
    */
   public byte threshold = 30;

   /**
    * The id read first from the file replaces the id passed in.
    */
   public Role(int id, int x, int y) {
      this.id = (byte)id;
      this.x = x;
      this.y = y;
      // The sprite is built from /spx/h<id> only when none is set yet.
      if(sprite == null) {
         sprite = new AnimatedSprite((new StringBuffer()).append("/spx/h").append(id).append(".sprite").toString(), (new StringBuffer()).append("/spx/h").append(id).append(".png").toString());
      }

      if(this.bubbleSprite == null) {
         this.bubbleSprite = new AnimatedSprite("/spx/b.sprite", "/spx/b.png");
      }

      this.frameIds = new byte[10];
      this.counters = new byte[10];
      this.values = new short[10];
      this.items = new Tally();
      // Fields are read in the file's fixed order: id, name, hp, mp, attack values, guard, crit,
      // then the six sprite bytes.
      InputStream in = this.getClass().getResourceAsStream((new StringBuffer()).append("/role").append(this.id).append(".bin").toString());
      DataInputStream data = new DataInputStream(in);

      try {
         this.id = data.readByte();
         this.name = data.readUTF();
         this.baseHp = data.readInt();
         this.baseMp = data.readInt();
         this.baseAttack = data.readInt();
         // Two ints are read here and only the second is kept in baseAttack; the reads must stay
         // in file order because each one advances the stream.
         this.baseAttack = data.readInt();
         this.baseGuardRate = data.readByte();
         this.baseGuardBonus = data.readByte();
         this.baseCritChance = data.readByte();
         this.baseCritBonus = data.readInt();
         this.spriteKind = data.readByte();
         this.action = data.readByte();
         this.speed = data.readByte();
         this.frame = data.readByte();
         this.dir = data.readByte();
         this.mode = data.readByte();
         // Ids 1 to 3 start at level 1 with hp and mp equal to the base values from the file.
         if(this.id == 1) {
            this.frameIds[0] = 1;
            this.action = 1;
            this.frame = 7;
            this.level = 1;
            this.group = 0;
            this.hp = this.baseHp;
            this.mp = this.baseMp;
         }

         if(this.id == 2) {
            this.frameIds[0] = 13;
            this.action = 1;
            this.frame = 7;
            this.level = 1;
            this.hp = this.baseHp;
            this.mp = this.baseMp;
            this.exp = 0;
         }

         if(this.id == 3) {
            this.frameIds[0] = 25;
            this.action = 1;
            this.frame = 7;
            this.level = 1;
            this.hp = this.baseHp;
            this.mp = this.baseMp;
            this.exp = 0;
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

      // The stream is closed even after a read error.
      try {
         in.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.fixedChance = false;
      this.tick = 1;
   }

   /**
    * A 20 by 13 box from x - 10 to x + 10 and from y - 10 to y + 3. The same Rect is returned each
    * time, so a caller that keeps it sees it move on the next call.
    */
   public final Rect getBounds() {
      if(this.bounds == null) {
         this.bounds = new Rect(this.x - 10, this.y - 10, 20, 13);
      } else {
         // reuse the existing rectangle instead of allocating a new one
         Rect rect = this.bounds;
         rect.x = this.x - 10;
         rect.y = this.y - 10;
         rect.height = 13;
         rect.width = 20;
      }

      return this.bounds;
   }

   public final void move(int dx, int dy) {
      this.x += dx;
      this.y += dy;
   }

   public final int getX() {
      return this.x;
   }

   public final int getY() {
      return this.y;
   }

   public final void draw(Graphics g, int offsetX, int offsetY) {
      // In gameState 7 the visibility check and the shadow are skipped, so the role is drawn even
      // when not visible.
      if(GameCanvas.gameState != 7) {
         if(!this.visible) {
            return;
         }

         sprite.drawShadow = true;
         // The shadow is centred 5 px below the role.
         g.drawImage(GameCanvas.shadowImage, this.x - offsetX, this.y - offsetY + 5, Graphics.HCENTER | Graphics.BOTTOM);
      }

      sprite.setPosition(this.x - offsetX, this.y - offsetY);
      sprite.paint(g);
      // The animation moves on by one step per draw.
      sprite.update();
   }

   public final void reset() {
      // Ids outside 1 to 3 keep their current base hp and mp.
      if(this.id == 1) {
         // Role 1 at level 3, column 1, row 0 gets a baseHp of 180 + 60 + 350 = 590 and a baseMp
         // of 100 + 20 + 0 = 120.
         this.baseHp = 180 + (this.level - 1) * 30 + this.column * 350;
         this.baseMp = 100 + (this.level - 1) * 10 + this.row * 150;
      } else if(this.id == 2) {
         // Role 2 at level 1, column 0 and row 0 gets 315 hp and 74 mp.
         this.baseHp = 315 + (this.level - 1) * 60 + this.column * 350;
         this.baseMp = 74 + (this.level - 1) * 6 + this.row * 150;
      } else if(this.id == 3) {
         this.baseHp = 245 + (this.level - 1) * 45 + this.column * 350;
         this.baseMp = 50 + (this.level - 1) * 5 + this.row * 150;
      }

      // refresh recomputes the same base values and copies baseAttack into attackMin and
      // attackMax, so updateSize must run before it.
      this.updateSize();
      this.refresh();
   }

   public final void updateSize() {
      // Other ids keep the baseAttack read from the file.
      if(this.id == 1) {
         // level << 3 is level * 8, so level 2 at depth 0 gives baseAttack 113 and nextLevelExp
         // 35; each depth step adds 400.
         this.baseAttack = 97 + (this.level << 3) + this.depth * 400;
         this.nextLevelExp = 5 + this.level * 15;
      } else if(this.id == 2) {
         this.baseAttack = 125 + (this.level - 1) * 15 + this.depth * 400;
         this.nextLevelExp = 5 + this.level * 15;
      } else if(this.id == 3) {
         // Role 3 at level 2 and depth 1 gets 210 + 40 + 400 = 650.
         this.baseAttack = 210 + this.level * 20 + this.depth * 400;
         this.nextLevelExp = this.level * 15 + 5;
      }

   }

   /**
    * Zeroes the timers, recomputes base hp and mp as reset does, and copies the base values into
    * the live maximum, guard, crit and attack fields.
    */
   public final void refresh() {
      this.timer1 = 0;
      this.timer2 = 0;
      this.delay1 = 0;
      this.delay2 = 0;
      this.cooldown1 = 0;
      this.cooldown2 = 0;
      this.phase1 = 0;
      this.delay3 = 0;
      this.phase2 = 0;
      if(this.id == 1) {
         this.baseHp = 180 + (this.level - 1) * 30 + this.column * 350;
         this.baseMp = 100 + (this.level - 1) * 10 + this.row * 150;
      } else if(this.id == 2) {
         this.baseHp = 315 + (this.level - 1) * 60 + this.column * 350;
         this.baseMp = 74 + (this.level - 1) * 6 + this.row * 150;
      } else if(this.id == 3) {
         this.baseHp = 245 + (this.level - 1) * 45 + this.column * 350;
         this.baseMp = 50 + (this.level - 1) * 5 + this.row * 150;
      }

      this.maxHp = this.baseHp;
      this.maxMp = this.baseMp;
      // hp and mp are only pulled back to the new maximum when they lie at or beyond it; smaller
      // values are left as they are.
      if(this.hp >= this.baseHp) {
         this.hp = this.maxHp;
      }

      if(this.mp >= this.baseMp) {
         this.mp = this.maxMp;
      }

      this.guardRate = this.baseGuardRate;
      this.critChance = this.baseCritChance;
      this.critBonus = this.baseCritBonus;
      // With baseAttack 113 the attack range becomes 113 to 123.
      this.attackMin = this.baseAttack;
      this.attackMax = this.baseAttack + 10;
      this.guardBonus = this.baseGuardBonus;
   }

   public final boolean isFinished() {
      // A hp at or below zero counts as finished.
      return this.hp <= 0;
   }

   public final void playAttack() {
      // Jumps straight to frame 4; isAnimDone then reports when the last frame is reached.
      sprite.setFrame(4);
   }

   public final boolean isAnimDone() {
      // True only on the sprite's last frame.
      return sprite.getFrame() == sprite.frameCount - 1;
   }

   public final void setFrame(int frameIndex) {
      sprite.setFrame(frameIndex);
   }

   public final void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   /**
    * Rolls attackRange through GameUtils.rollChance. With attackRange 50 and threshold 30 the
    * boosted value is 50 + 1500 / 100 = 65; with attackRange 7, integer division gives 7 + 210 /
    * 100 = 9.
    */
   public final boolean inRange() {
      if(this.fixedChance) {
         return GameUtils.rollChance(this.attackRange);
      } else {
         // chance is raised by threshold percent
         return GameUtils.rollChance(this.attackRange + this.attackRange * this.threshold / 100);
      }
   }
}
