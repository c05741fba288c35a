package com.game;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation sheet. The .sprite file is big-endian: frame width (short), frame height (short),
 * action count (byte), then one byte per action giving its frame count. In the PNG, frame f of
 * action a is the cell at (f * width, a * height). An action is one animation row, also called the
 * state: the map's facings and poses are the states 0 to 7. The position is the bottom centre of
 * the frame. Copies made with the copy constructor share the loaded image and table.
 */
public final class AnimatedSprite {
   private Image image;
   private byte[] frameCounts;
   private int width;
   private int height;
   private int posX;
   private int posY;
   private int transform;
   /** The action (animation row) being shown. */
   public int action;
   /** The frame of the action being shown. */
   public int currentFrame;
   /** The number of frames of the current action. */
   public int frameCount;
   /** The frame drawn by the last paint. */
   public int lastFrame;
   public boolean dirty;
   public boolean drawShadow;

   public AnimatedSprite(String spritePath, String pngPath) {
      InputStream in = this.getClass().getResourceAsStream(spritePath);
      try {
         DataInputStream data = new DataInputStream(in);
         this.width = data.readShort();
         this.height = data.readShort();
         this.frameCounts = new byte[data.readByte()];
         data.readFully(this.frameCounts);
         in.close();
      } catch (Exception e) {
         e.printStackTrace();
         this.frameCounts = new byte[]{1};
      }
      int slash = pngPath.lastIndexOf('/');
      this.image = ImageCache.getInstance().loadImage(pngPath.substring(1, slash), pngPath.substring(slash + 1));
      this.setAction(0);
   }

   public AnimatedSprite(AnimatedSprite other) {
      this.image = other.image;
      this.frameCounts = other.frameCounts;
      this.width = other.width;
      this.height = other.height;
      this.setAction(0);
   }

   public final void setPosition(int x, int y) {
      this.posX = x;
      this.posY = y;
   }

   public final void moveTo(int x, int y) {
      this.setPosition(x, y);
   }

   /**
    * A new action starts at its first frame; setting the current one again keeps the frame.
    */
   public final void setAction(int action) {
      if(action < 0 || action >= this.frameCounts.length) {
         action = 0;
      }
      if(action != this.action || this.frameCount == 0) {
         this.action = action;
         this.frameCount = this.frameCounts[action];
         this.currentFrame = 0;
      }
   }

   public final int getAction() {
      return this.action;
   }

   public final void setState(int state) {
      this.setAction(state);
   }

   public final int getState() {
      return this.action;
   }

   public final void setFrame(int frame) {
      this.currentFrame = frame < this.frameCount ? frame : this.frameCount - 1;
   }

   public final int getFrame() {
      return this.currentFrame;
   }

   public final int getFrameCount() {
      return this.frameCount;
   }

   public final int frameCount() {
      return this.frameCount;
   }

   public final int frameIndex() {
      return this.currentFrame;
   }

   /**
    * The drawRegion transform, such as 2 for a mirrored frame.
    */
   public final void setMode(int mode) {
      this.transform = mode;
   }

   public final int getWidth() {
      return this.width;
   }

   public final int getHeight() {
      return this.height;
   }

   public final void paint(Graphics g) {
      this.lastFrame = this.currentFrame;
      if(this.image != null) {
         g.drawRegion(this.image, this.currentFrame * this.width, this.action * this.height, this.width, this.height, this.transform, this.posX, this.posY, Graphics.BOTTOM | Graphics.HCENTER);
      }
   }

   public final void draw(Graphics g) {
      this.paint(g);
   }

   public final void draw(Graphics g, int x, int y) {
      this.setPosition(x, y);
      this.paint(g);
   }

   /**
    * One step of the animation; the last frame of an action is followed by its first.
    */
   public final void update() {
      this.currentFrame = (this.currentFrame + 1) % this.frameCount;
   }

   public final void tick() {
      this.update();
   }

   public final void advanceFrame() {
      this.update();
   }

   public final void reset() {
      this.currentFrame = 0;
   }

   public final void release() {
      this.image = null;
   }

   public static void drawSlideFrame(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
      g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
   }
}
