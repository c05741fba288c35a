/*
 * Static helpers for drawing text, digits and simple animations, wrapping text into lines, loading
 * images and rolling random numbers. drawScrollingText and drawSlideFrame keep their progress in
 * static fields, so each advances one step per call and only one of each can run at a time.
 * rollChance builds on randomInt, which draws from the single shared Random.
 */
package com.game;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtils {

    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public static void drawText(Graphics g, String str, int x, int y, int anchor) {
        BitmapFont.getInstance().drawString(g, str, x, y, anchor);
    }

    public static void drawTextLowered(Graphics g, String str, int x, int y, int anchor) {
        BitmapFont.getInstance().drawString(g, str, x, y + 2, anchor);
    }

    /**
     * The black copy goes first, 1 pixel right and down, so the colored text drawn after it sits
     * on top. The Graphics color is left set to color.
     */
    public static final void drawShadowText(String text, int x, int y, int anchor, int color, Graphics g) {
        g.setColor(0);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    public static boolean rollChance(int percent) {
        // randomInt(100) gives 0..99, and the rolls from 0 to percent - 1 count. So percent 30
        // succeeds on 30 of the 100 values, and a percent of 0 never succeeds.
        int roll = randomInt(100);
        if (roll > -1 && roll < percent) return true;
        return false;
    }

    /**
     * A line closes in one of two ways. At a one-character marker, the marker is dropped.
     * Otherwise it closes just before index i once the text from lineStart up to i is wider than
     * maxWidth, and character i starts the next line. Every line is trimmed. Null, empty or
     * all-blank input gives null, and so does any exception, which is printed first.
     */
    public static final String[] wrapTextByWidth(String source, int maxWidth, Font font) {
        try {
            if (source == null || source.equals("")) return null;
            source = source.trim();
            int lineStart = 0, lineEnd = 0, textLength = source.length();
            Vector vector = new Vector();
            for (int i = 0; i < textLength; i++) {
                if (source.substring(i, i + 1).equals("n")) {
                    vector.addElement(source.substring(lineStart, i).trim());
                    lineStart = i + 1;
                } else if (font.stringWidth(source.substring(lineStart, i).trim()) > maxWidth) {
                    vector.addElement(source.substring(lineStart, i).trim());
                    lineStart = i;
                }
            }
            if (lineStart != textLength) {
                vector.addElement(source.substring(lineStart).trim());
            }
            if (vector.size() == 0) return null;
            String[] lines = new String[vector.size()];
            for (int i = 0; i < lines.length; i++) {
                lines[i] = (String) vector.elementAt(i);
            }
            return lines;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Splits the same way as wrapTextByWidth, but takes widths from BitmapFont, so they match text
     * drawn by drawText, and uses a different marker character.
     */
    public static final String[] wrapTextByLayout(String source, int maxWidth) {
        try {
            if (source == null || source.equals("")) return null;
            source = source.trim();
            int lineStart = 0, lineEnd = 0, textLength = source.length();
            Vector vector = new Vector();
            for (int i = 0; i < textLength; i++) {
                if (source.substring(i, i + 1).equals("N")) {
                    vector.addElement(source.substring(lineStart, i).trim());
                    lineStart = i + 1;
                } else if (BitmapFont.getInstance().measureWidth(source.substring(lineStart, i).trim()) > maxWidth) {
                    vector.addElement(source.substring(lineStart, i).trim());
                    lineStart = i;
                }
            }
            if (lineStart != textLength) {
                vector.addElement(source.substring(lineStart).trim());
            }
            if (vector.size() == 0) return null;
            String[] lines = new String[vector.size()];
            for (int i = 0; i < lines.length; i++) {
                lines[i] = (String) vector.elementAt(i);
            }
            return lines;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The box is always 500 by 500 with its top 500 pixels above cy, so cy marks the bottom edge.
     * The clip is left at the full screen.
     */
    public static final void drawBlackArc(int cx, int cy, int width, int height, int startAngle, int arcAngle, boolean flag, int value, Graphics g) {
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        cy -= 500;
        g.setColor(0);
        g.fillArc(cx, cy, 500, 500, startAngle, arcAngle);
    }

    /**
     * A leading slash is added when missing. Only .png, .jpg and .gif endings, in any letter case,
     * are loaded. Other endings and failed loads give null, so callers must check the result.
     */
    public static Image loadImage(String path) {
        if (path == null || path.equals("")) return null;
        String name = null;
        if (!path.startsWith("/")) {
            name = new StringBuffer("/").append(path).toString();
        } else {
            name = path;
        }
        Image img = null;
        try {
            if (path.toLowerCase().endsWith(".png") || path.toLowerCase().endsWith(".jpg") || path.toLowerCase().endsWith(".gif")) {
                img = Image.createImage(name);
            } else if (path.toLowerCase().endsWith(".ps")) {
                // .ps resources are not loaded
            } else {
                System.out.println(new StringBuffer("\u4e0d\u652f\u6301\u8bfb\u53d6\u7684\u6587\u4ef6\u683c\u5f0f").append(path).toString());
            }
        } catch (IOException e) {
        }
        return img;
    }

    /**
     * For positive i this gives 0 to i - 1, because abs folds a negative remainder onto the
     * positive side: -7 % 5 = -2 becomes 2. An i of 0 throws ArithmeticException.
     */
    public static int randomInt(int i) {
        return Math.abs(random.nextInt() % i);
    }

    private static Random random = new Random();

    /**
     * Digit d is cut from the strip's top row at d * digitWidth. If mode has bit 4, the first
     * digit's left edge goes at x; otherwise bit 8 puts the last digit's right edge at x;
     * otherwise bit 1 centers the run on x. For 305 with width 10 and mode 8, the digits land at x
     * - 30, x - 20 and x - 10.
     */
    public static void drawNumber(Graphics g, int number, int x, int y, Image img, int digitWidth, int digitHeight, int mode) {
        int digit = number;
        int digitCount = 1;
        for (; digit > 9; digitCount++) {
            digit /= 10;
        }
        digit = number;
        int digitIndex = 0;
        if (digitBuffer == null) {
            digitBuffer = new byte[10];
        }
        // Fills from the last slot back, so index 0 holds the leading digit. Ten slots fit any
        // positive int.
        for (byte i = (byte)(digitCount - 1); digitIndex < digitCount; i--) {
            digitBuffer[i] = (byte)(digit % 10);
            digit /= 10;
            digitIndex++;
        }
        digitIndex = 0;
        for (; digitIndex < digitCount; digitIndex++) {
            byte digitValue = digitBuffer[digitIndex];
            if (digitValue >= 0 && digitValue <= 9) {
                if ((mode & 4) == 4) {
                    g.drawRegion(img, digitValue * digitWidth, 0, digitWidth, digitHeight, 0, x + digitIndex * digitWidth, y, Graphics.LEFT | Graphics.TOP);
                } else if ((mode & 8) == 8) {
                    g.drawRegion(img, digitValue * digitWidth, 0, digitWidth, digitHeight, 0, x - (digitCount - digitIndex) * digitWidth, y, Graphics.LEFT | Graphics.TOP);
                } else if ((mode & 1) == 1) {
                    // With 3 digits of width 10, the HCENTER anchors fall at x - 10, x and x + 10,
                    // which centers the run on x.
                    g.drawRegion(img, digitValue * digitWidth, 0, digitWidth, digitHeight, 0, (x - (digitCount - digitIndex) * digitWidth) + (digitCount * digitWidth) / 2 + digitWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
                }
            }
        }
    }

    /**
     * The comparisons are strict, so rectangles that only touch do not overlap: (0,0,10,10) and
     * (10,0,5,5) give false because 10 < 10 fails.
     */
    public static boolean rectsOverlap(int x, int y, int width, int height, int x2, int y2, int width2, int height2) {
        if (x2 < x + width && y2 < y + height &&
            x2 + width2 > x && y2 + height2 > y) {
            return true;
        }
        return false;
    }

    private static int scrollY = 245;
    private static int scrollStep = 1;
    private static String[] scrollLines;

    /**
     * With more than two lines, the text moves up scrollStep pixels per call inside a box at (45,
     * 30) sized 210 by 200. A new text, detected by a changed first character of the first line,
     * restarts at 140, so lines[0] must be non-empty.
     */
    public static void drawScrollingText(Graphics g, String[] lines, int x, int y, int width, int height) {
        int lineHeight = GameState.smallFont.getHeight();
        if (scrollLines == null || lines[0].charAt(0) != scrollLines[0].charAt(0)) {
            scrollY = 140;
        }
        scrollLines = lines;
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(45, 30, 210, 200);
        if (scrollLines.length > 2) {
            scrollY -= scrollStep;
            // Once the last line has passed above the box top, the text wraps to 230. scrollY then
            // stays above 150 for a while, so MessageBox.reset runs on each call until it falls
            // back to 150.
            if (scrollY + lineHeight * scrollLines.length < 30) {
                scrollY = 230;
            }
        } else {
            scrollY = 30;
        }
        int color = 0x00FFFFFF;
        g.setColor(color);
        for (int i = 0; i < scrollLines.length; i++) {
            g.drawString(scrollLines[i], 45, i * lineHeight + scrollY, 0);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        if (scrollY > 150) {
            MessageBox.reset();
        }
    }

    private static int slideFrame;
    private static int slideRows;
    private static int slideFrameSize;
    private static int slideHold = 0;
    private static byte[] digitBuffer;

    /**
     * Reveals img in rows vertical strips, right to left, each strip wiping downward over frameW *
     * frameCount calls. It then holds the full image for 11 calls, resets its counters and returns
     * false. For rows 2, 10 steps per strip and a 100 by 50 image, step 14 draws the right 50
     * pixels at full height, then the whole width down to (14 - 10 + 1) * 50 / 10 = 25 pixels.
     */
    public static boolean drawSlideFrame(Graphics g, Image img, int x, int y, int frameW, int rows, int frameCount) {
        slideFrameSize = frameW * frameCount;
        slideRows = rows;
        if (slideFrame < slideRows * slideFrameSize - 1) {
            slideFrame++;
        } else if(slideHold >= 10){
            slideFrame = 0;
            slideHold = 0;
            return false;
        } else {
            slideHold ++;
        }
        if (slideFrame / slideFrameSize < slideRows && slideFrame / slideFrameSize > 0) {
            g.drawRegion(img, img.getWidth() - (slideFrame / slideFrameSize) * img.getWidth() / slideRows, 0, (slideFrame / slideFrameSize) * img.getWidth() / slideRows, img.getHeight(), 0, x + img.getWidth() - (slideFrame / slideFrameSize) * img.getWidth() / slideRows, y, 0);
        }
        g.drawRegion(img, img.getWidth() - (slideFrame / slideFrameSize + 1) * img.getWidth() / slideRows, 0, (slideFrame / slideFrameSize + 1) * img.getWidth() / slideRows, (slideFrame - (slideFrame / slideFrameSize) * slideFrameSize + 1) * img.getHeight() / slideFrameSize, 0, img.getWidth() + x - (slideFrame / slideFrameSize + 1) * img.getWidth() / slideRows, y, 0);
        return true;
    }
}
