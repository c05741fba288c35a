/*
 * Shows dialogue as a speech bubble tied to a speaker on the map, or as full-screen, centred or
 * black-screen text, typing it out one character per draw call. open or showText wraps the text
 * into the static lines array. render or renderFull draws it and moves the typing on. onKey or
 * handleKey finish the current line, turn to the next two-line page or close. Text is shown two
 * wrapped lines at a time: lineStart marks the page and lineIndex the line being typed. close and
 * reset clear lines, which must happen before new text can be wrapped, and set GameCanvas.subState
 * back to 1.
 */
package com.game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageBox {
   /**
    * Height of the bubble body: 80 from the constructor, then 50 for single-line text or 70 for
    * longer text once open runs.
    */
   private int lineHeight;
   /**
    * Starts at 15; showPage sets it to 135 to match its wrap width, and bufWidth rounds it down to
    * tens.
    */
   private int padding = 15;
   private int boxWidth;
   private int boxX;
   /**
    * Screen position of the bubble's tail point: 40 px above the speaker, relative to the camera.
    */
   private int tailX;
   private int tailY;
   /**
    * Wrapped text shared by all instances. open and showText wrap new text only while this is
    * null, so close, reset or handleKey must clear it first or the old text is shown again.
    */
   private static String[] lines = null;
   /**
    * Number of characters of the current line already shown, from 0 up to the line's length.
    */
   private int charIndex;
   /**
    * Index in lines of the first line of the current two-line page; it moves in steps of 2.
    */
   private int lineStart;
   /**
    * 0 while the first line of the page is typed, 1 for the second.
    */
   private int lineIndex;
   /**
    * Set when typing reaches the end of the page; a key press then turns the page or closes the
    * box.
    */
   private boolean finished;
   private String speaker;
   private boolean waiting;
   private AnimatedSprite portrait;
   private Font font;
   private static boolean fullScreen = false;
   /**
    * Lines for showFullText and showPage, wrapped at 165 and 135 px.
    */
   private static String[] fullLines = null;
   /**
    * Set by showText and showFullText, and by showPage when it blocks; reset puts moveState back
    * to 0 only while this is set, and never clears it.
    */
   private static boolean showing = false;
   private static int[] pixelBuffer = null;
   private int bufWidth;
   private int bufHeight;
   /**
    * Index of the last wrapped page line, used for bufHeight.
    */
   private int lastLine;
   /**
    * True after showText, when renderFull types lines on a black screen instead of drawing a page.
    */
   private boolean scrolling;
   private Image background;
   /**
    * Offset from tailY to the speaker name: -lineHeight + 5 when the bubble is above the speaker,
    * 30 when it is below.
    */
   private int boxYOffset;
   private int camX;
   private int camY;
   /**
    * Vertical gap between the two lines of a page, set to 20 by open.
    */
   private int lineSpacing;

   /**
    * The box starts at x 40 and is 90 wide, so text is wrapped to 90 - 15 = 75 px.
    */
   public MessageBox() {
      GameState.smallFont.getHeight();
      this.boxX = 40;
      this.boxWidth = 90;
      this.lineHeight = 80;
      this.font = GameState.smallFont;
   }

   /**
    * Prepares a bubble for text said by a player (ownerType 0, ownerId counted from 1) or by a
    * stage or chaser found by its id, then switches GameCanvas into the dialogue states.
    */
   public final void open(byte ownerType, int ownerId, int portraitId, String speakerName, String text) {
      this.font.stringWidth("树");
      this.lineSpacing = 20;
      // Wraps only when no earlier text is still held.
      if(lines == null) {
         lines = GameUtils.wrapTextByWidth(text, this.boxWidth - 15, this.font);
      }

      // The camera position is read once here, so the tail keeps these screen coordinates for the
      // rest of the bubble.
      this.camX = GameState.pool.viewX;
      this.camY = GameState.pool.viewY;
      this.speaker = speakerName;
      if(ownerType != 0) {
         // Walks up to the length of the longer array, checking the stage and then the chaser at
         // each index. The first match places the tail; if nothing matches, tailX and tailY keep
         // their old values.
         for(int idx = 0; idx < (GameState.stages.length > GameState.chasers.length?GameState.stages.length:GameState.chasers.length); ++idx) {
            if(idx < GameState.stages.length && GameState.stages[idx].variant == ownerId) {
               this.tailX = GameState.stages[idx].posX - this.camX;
               this.tailY = GameState.stages[idx].posY - this.camY - 40;
               break;
            }

            if(idx < GameState.chasers.length && GameState.chasers[idx].spawnId == ownerId) {
               this.tailX = GameState.chasers[idx].x - this.camX;
               this.tailY = GameState.chasers[idx].y - this.camY - 40;
               break;
            }
         }
      } else {
         // Players are numbered from 1, so ownerId 1 reads players[0].
         this.tailX = GameState.players[ownerId - 1].x - this.camX;
         this.tailY = GameState.players[ownerId - 1].y - this.camY - 40;
      }

      // First box position from the tail: tailX 50 gives 5, 120 gives 40 and 200 gives 60.
      if(this.tailX <= 70) {
         this.boxX = 5;
      } else if(this.tailX >= 170) {
         this.boxX = 60;
      } else {
         this.boxX = 40;
      }

      // Every branch clears waiting; only portraitId 0 also drops the background image.
      if(portraitId > 0 && portraitId <= 3) {
         this.waiting = false;
      } else if(portraitId == 0) {
         this.waiting = false;
         this.background = null;
      } else {
         this.waiting = false;
      }

      if(lines.length == 1) {
         this.lineHeight = 50;
      } else {
         this.lineHeight = 70;
      }

      // Keeps the tail under the box. With tailX 200 the box at 60 ends at 150, so it moves to
      // screenWidth - 100; a tail at or left of boxX moves the box to 5.
      if(this.tailX > this.boxX + this.boxWidth) {
         this.boxX = GameState.screenWidth - this.boxWidth - 10;
      } else if(this.tailX <= this.boxX) {
         this.boxX = 5;
      }

      // close sets these back to moveState 0 and subState 1.
      GameCanvas.moveState = 2;
      GameCanvas.subState = 2;
   }

   /**
    * Draws the bubble, the speaker name and the text typed so far, then moves the typing on by one
    * character, or to the next line when the current one is complete.
    */
   public final void render(Graphics g) {
      g.setFont(this.font);
      // bubble above the speaker when it fits, otherwise below
      if(this.tailY - this.lineHeight >= 0) {
         g.setColor(16777215);
         // Top edge at tailY - lineHeight: with tailY 100 and lineHeight 70 the box spans y 30 to
         // 100.
         g.drawLine(this.boxX, this.tailY - this.lineHeight, this.boxWidth + this.boxX, this.tailY - this.lineHeight);
         // The bottom edge at tailY is drawn in two parts, leaving a gap from tailX to tailX + 8
         // where the tail joins.
         g.drawLine(this.boxX, this.tailY - this.lineHeight + this.lineHeight, this.tailX - 1, this.tailY - this.lineHeight + this.lineHeight);
         g.drawLine(this.tailX + 8, this.tailY - this.lineHeight + this.lineHeight, this.boxX + this.boxWidth, this.tailY - this.lineHeight + this.lineHeight);
         g.drawLine(this.boxX + this.boxWidth, this.tailY - this.lineHeight, this.boxX + this.boxWidth, this.tailY);
         g.drawLine(this.boxX, this.tailY - this.lineHeight, this.boxX, this.tailY);
         // The tail goes 14 px below the box to tailY + 14 and back up to tailX + 8.
         g.drawLine(this.tailX, this.tailY, this.tailX, this.tailY + 14);
         g.drawLine(this.tailX, this.tailY + 14, this.tailX + 8, this.tailY);
         this.boxYOffset = -this.lineHeight + 5;
      } else {
         g.setColor(16777215);
         // Below the speaker, the tail spans tailY + 14 to tailY + 28 and the box runs from tailY
         // + 28 to tailY + 28 + lineHeight.
         g.drawLine(this.boxX, this.tailY + 28 + this.lineHeight, this.boxWidth + this.boxX, this.tailY + 28 + this.lineHeight);
         g.drawLine(this.boxX + this.boxWidth, this.tailY + 28, this.boxX + this.boxWidth, this.tailY + 28 + this.lineHeight);
         g.drawLine(this.boxX, this.tailY + 28, this.tailX - 1, this.tailY + 28);
         g.drawLine(this.tailX + 8, this.tailY + 28, this.boxX + this.boxWidth, this.tailY + 28);
         g.drawLine(this.boxX, this.tailY + 28, this.boxX, this.tailY + 28 + this.lineHeight);
         g.drawLine(this.tailX, this.tailY + 14, this.tailX, this.tailY + 28);
         g.drawLine(this.tailX + 1, this.tailY + 15, this.tailX + 8, this.tailY + 28);
         this.boxYOffset = 30;
      }

      // Anchor 20 is TOP | LEFT.
      GameUtils.drawShadowText(this.speaker, this.boxX + 2, this.tailY + this.boxYOffset, 20, 16561991, g);
      // On the first line only a prefix is drawn; on the second, the first line is drawn whole
      // above it.
      if(this.lineIndex == 0) {
         this.drawRichText(g, this.font, lines[this.lineStart].substring(0, this.charIndex), 16777215, this.boxX + 2, this.tailY + this.boxYOffset + 20);
      } else {
         this.drawRichText(g, this.font, lines[this.lineStart], 16777215, this.boxX + 2, this.tailY + this.boxYOffset + 20);
         this.drawRichText(g, this.font, lines[this.lineStart + 1].substring(0, this.charIndex), 16777215, this.boxX + 2, this.tailY + this.boxYOffset + 20 + this.lineSpacing);
      }

      // charIndex can reach the full length, where substring(0, charIndex) shows the whole line;
      // the following call then moves to the next line.
      if(this.charIndex <= lines[this.lineStart + this.lineIndex].length() - 1) {
         ++this.charIndex;
         // an "R" followed by a digit is skipped while typing out the text
         if(this.lineIndex == 0 && lines[this.lineStart].substring(this.charIndex - 1, this.charIndex).equals("R")) {
            // The parsed value is not used; the extra increment makes the character after the R
            // appear in the same frame.
            Integer.parseInt(lines[this.lineStart].substring(this.charIndex, this.charIndex + 1));
            ++this.charIndex;
         }

         if(this.lineIndex == 1 && lines[this.lineStart + 1].substring(this.charIndex - 1, this.charIndex).equals("R")) {
            Integer.parseInt(lines[this.lineStart + 1].substring(this.charIndex, this.charIndex + 1));
            ++this.charIndex;
         }
      } else {
         // Line done, so move to the page's second line. Past the second line or past the text's
         // last line, lineIndex is put back and finished is set: with 5 lines and lineStart 4,
         // lineIndex 1 gives 5 > 4, so it stays 0.
         ++this.lineIndex;
         if(this.lineIndex > 1 || this.lineStart + this.lineIndex > lines.length - 1) {
            --this.lineIndex;
            this.finished = true;
            return;
         }

         this.charIndex = 0;
      }

   }

   /**
    * Ends a bubble: clears the shared lines so the next open wraps fresh text, and clears the
    * typing position and speaker.
    */
   public final void close() {
      lines = null;
      this.lineIndex = 0;
      this.lineStart = 0;
      this.charIndex = 0;
      this.speaker = null;
      this.portrait = null;
      this.background = null;
      GameCanvas.showSprite = false;
      GameCanvas.moveState = 0;
      GameCanvas.subState = 1;
   }

   /**
    * Key codes -5 and 53: the first press finishes the current line, a press after a full page
    * turns it, and a press after the last page closes the box.
    */
   public final void onKey(int keyCode) {
      switch(keyCode) {
      case -5:
      case 53:
         // While showSprite is set, the key closes the box at once.
         if(!GameCanvas.showSprite) {
            // Sets charIndex to length - 1, so the next render adds one and shows the whole line.
            if(this.charIndex <= lines[this.lineStart + this.lineIndex].length() - 1) {
               this.charIndex = lines[this.lineStart + this.lineIndex].length() - 1;
               lines.getClass();
               return;
            }

            // A press after a line is complete but before render has moved on or set finished does
            // nothing.
            if(!this.finished) {
               break;
            }

            this.finished = false;
            // More lines remain: with 5 lines, lineStart 0 and lineIndex 1, 1 < 4, so lineStart
            // becomes 2. On the last page, lineStart 4 gives 4 < 4, which fails, and the box
            // closes.
            if(this.lineStart + this.lineIndex < lines.length - 1) {
               this.lineStart += 2;
               this.lineIndex = 0;
               this.charIndex = 0;
               return;
            }

            this.boxX = 40;
         }

         this.close();
         break;
      default:
         break;
      }

   }

   /**
    * Starts the black-screen typing mode drawn by renderFull; it shares lines and the typing
    * fields with the bubble.
    */
   public final void showText(String text) {
      this.scrolling = true;
      if(lines == null) {
         lines = GameUtils.wrapTextByWidth(text, this.boxWidth - 15, this.font);
      }

      showing = true;
      GameCanvas.subState = 6;
      GameCanvas.moveState = 2;
   }

   /**
    * Static entry for full-screen text, wrapped at 165 px into fullLines.
    */
   public static void showFullText(String text) {
      fullScreen = true;
      showing = true;
      fullLines = GameUtils.wrapTextByWidth(text, 165, GameState.smallFont);
      GameCanvas.subState = 6;
      GameCanvas.moveState = 2;
   }

   /**
    * Wraps text into a centred page at 135 px and sizes its frame; with null text the sizes come
    * from the earlier padding and lastLine. Only a blocking page sets moveState 2.
    */
   public final void showPage(String text, boolean blocking) {
      showing = blocking;
      this.scrolling = false;
      fullScreen = false;
      if(text != null) {
         fullLines = GameUtils.wrapTextByWidth(text, 135, GameState.smallFont);
         this.padding = 135;
         this.lastLine = fullLines.length - 1;
      }

      // padding / 10 * 10 rounds down to tens, so 135 gives a width of 150; three lines give
      // lastLine 2 and a height of 65.
      this.bufWidth = 20 + this.padding / 10 * 10;
      this.bufHeight = 25 + this.lastLine * 20;
      pixelBuffer = new int[this.bufWidth * this.bufHeight];

      for(int idx = 0; idx < pixelBuffer.length; ++idx) {
         pixelBuffer[idx] = -1440998372;
      }

      GameCanvas.subState = 6;
      if(blocking) {
         GameCanvas.moveState = 2;
      }

      pixelBuffer = null;
   }

   /**
    * Draws whichever mode is active: full-screen text, a centred page, or black-screen typing.
    */
   public final void renderFull(Graphics g) {
      g.setFont(GameState.smallFont);
      if(fullScreen) {
         g.setFont(GameState.smallFont);
         g.setColor(16728128);
         // Full-screen text is drawn over a solid fill of the whole screen.
         g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
         g.setColor(16777215);
         GameUtils.drawScrollingText(g, fullLines, 45, 30, 210, 200);
      } else if(!this.scrolling) {
         g.setColor(16777215);
         // The frame is centred horizontally with its top at mid-screen; lines go 20 px apart from
         // 3 px below that top, anchored TOP | HCENTER (17).
         g.drawRect(GameState.screenWidth - this.bufWidth >> 1, GameState.screenHeight / 2, this.bufWidth, this.bufHeight);
         g.setFont(GameState.smallFont);

         for(int idx = 0; idx < fullLines.length; ++idx) {
            GameUtils.drawShadowText(fullLines[idx], GameState.screenWidth >> 1, GameState.screenHeight / 2 + 3 + 20 * idx, 17, 16777215, g);
         }
      } else {
         // Typing on black uses the same page and line stepping as render, without the R skip or
         // colour markers, at y 130 and 150.
         g.setColor(0, 0, 0);
         g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
         if(this.lineIndex == 0) {
            GameUtils.drawShadowText(lines[this.lineStart].substring(0, this.charIndex), 10, 130, 20, 16777215, g);
         } else {
            GameUtils.drawShadowText(lines[this.lineStart], 10, 130, 20, 16777215, g);
            GameUtils.drawShadowText(lines[this.lineStart + 1].substring(0, this.charIndex), 10, 150, 20, 16777215, g);
         }

         if(this.charIndex <= lines[this.lineStart + this.lineIndex].length() - 1) {
            ++this.charIndex;
         } else {
            ++this.lineIndex;
            if(this.lineIndex > 1 || this.lineStart + this.lineIndex > lines.length - 1) {
               --this.lineIndex;
               this.finished = true;
               return;
            }

            this.charIndex = 0;
         }
      }

   }

   /**
    * In typing mode it steps through the text as onKey does. In the full-screen or page modes, or
    * after the last page, a press with code -5 or 53 calls reset.
    */
   public final void handleKey(int keyCode) {
      switch(keyCode) {
      case -5:
      case 53:
         if(this.scrolling && !fullScreen) {
            if(this.charIndex <= lines[this.lineStart + this.lineIndex].length() - 1) {
               this.charIndex = lines[this.lineStart + this.lineIndex].length() - 1;
               lines.getClass();
               return;
            }

            if(!this.finished) {
               return;
            }

            this.finished = false;
            if(this.lineStart + this.lineIndex < lines.length - 1) {
               this.lineStart += 2;
               this.lineIndex = 0;
               this.charIndex = 0;
               return;
            }

            // The typing fields are cleared here because reset clears only the static arrays and
            // flags.
            this.lineIndex = 0;
            this.lineStart = 0;
            this.charIndex = 0;
            lines = null;
            this.boxX = 40;
         }

         reset();
      default:
      }
   }

   /**
    * Clears both line arrays and the full-screen flag for all instances and sets subState to 1;
    * moveState goes to 0 only while showing is set.
    */
   public static void reset() {
      pixelBuffer = null;
      fullLines = null;
      fullScreen = false;
      lines = null;
      if(showing) {
         GameCanvas.moveState = 0;
      }

      GameCanvas.subState = 1;
   }

   // '&' and '~' switch to highlight colours, '/' restores the base colour
   private void drawRichText(Graphics g, Font textFont, String text, int color, int x, int y) {
      g.setColor(color);
      // Text without any marker is drawn in one call.
      boolean hasMarkup = false;

      for(int idx = 0; idx < text.length(); ++idx) {
         if(text.charAt(idx) == '&' || text.charAt(idx) == '~' || text.charAt(idx) == '/') {
            hasMarkup = true;
            break;
         }
      }

      if(!hasMarkup) {
         g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
         return;
      }

      // Markup path: each character goes into its own one-character buffer and is drawn
      // separately, moving x by that character's width.
      StringBuffer[] chars = new StringBuffer[text.length()];

      for(int idx = 0; idx < chars.length; ++idx) {
         chars[idx] = new StringBuffer();
      }

      int length = text.length();

      for(int idx = 0; idx < length; ++idx) {
         chars[idx].append(text.charAt(idx));
      }

      int drawX = x;

      for(int idx = 0; idx < length; ++idx) {
         // Marker characters are never drawn and take no width; a colour they set stays in force
         // for later characters until '/' restores the base colour.
         if(!chars[idx].toString().equals("&") && !chars[idx].toString().equals("~") && !chars[idx].toString().equals("/")) {
            g.drawString(chars[idx].toString(), drawX, y, Graphics.LEFT | Graphics.TOP);
            drawX += textFont.charWidth(chars[idx].charAt(0));
         } else if(chars[idx].toString().equals("&")) {
            g.setColor(-12862209);
         } else if(chars[idx].toString().equals("~")) {
            g.setColor(318973);
         } else if(chars[idx].toString().equals("/")) {
            g.setColor(color);
         }
      }
   }
}
