/*
 * Loads a bitmap font from a "/<name>.kdmf" resource and draws strings with it one pixel at a time
 * through a Graphics context. load must run first: it fills the charset, the two advance widths
 * and the packed glyph bitmaps that drawString, drawGlyph and measureWidth read. drawString
 * measures the string to apply its anchor, copies each character's bitmap into the shared
 * glyphBuffer and has drawGlyph plot the set bits. glyphBuffer is scratch space that each
 * character overwrites. getInstance hands out one lazily created shared instance.
 */
package com.game;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont
{
    /**
     * Shared instance, created on the first getInstance call.
     */
    private static BitmapFont instance;
    private int dataSize;
    private int glyphRows;
    private int glyphCols;
    private int charCount;
    private String charset;
    private int asciiAdvance;
    private int[] advances;
    private int[] glyphData;
    private int[] glyphBuffer;
    /**
     * Bytes per glyph, glyphRows times glyphCols; also the stride between consecutive glyphs in
     * glyphData.
     */
    private int glyphBytes;
    
    public BitmapFont() {
        this.charset = "";
    }
    
    public static BitmapFont getInstance() {
        if (BitmapFont.instance == null) {
            BitmapFont.instance = new BitmapFont();
        }
        return BitmapFont.instance;
    }
    
    public final void load(final String name) {
        try {
            // Reads in order: a rows byte, a bytes-per-row byte, a 16-bit big-endian char count,
            // that many 16-bit chars, one ASCII advance byte, two more advance bytes, then the
            // bitmaps. On any exception the stack trace is printed and the fields keep whatever
            // was read so far.
            final InputStream resourceAsStream = this.getClass().getResourceAsStream("/" + name + ".kdmf");
            // The DataInputStream wraps the same stream, so readChar and the direct read calls
            // consume one shared sequence of bytes in order.
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            this.glyphRows = resourceAsStream.read();
            this.glyphCols = resourceAsStream.read();
            this.glyphBytes = this.glyphRows * this.glyphCols;
            this.glyphBuffer = new int[this.glyphBytes];
            // High byte first: bytes 0x01 and 0x2C give 300 characters.
            this.charCount = (resourceAsStream.read() << 8) + resourceAsStream.read();
            // For example, 12 rows of 2 bytes and 300 characters give 7200 bytes of bitmap data.
            this.dataSize = this.charCount * this.glyphRows * this.glyphCols;
            for (int i = 0; i < this.charCount; ++i) {
                final char ch = dataInputStream.readChar();
                this.charset = new StringBuffer(String.valueOf(this.charset)).append(ch).toString();
            }
            this.asciiAdvance = resourceAsStream.read();
            // advances[0] is the advance for characters at or above U+007F; drawString uses
            // advances[1] as the glyph height.
            this.advances = new int[2];
            for (int j = 0; j < 2; ++j) {
                this.advances[j] = resourceAsStream.read();
            }
            this.glyphData = new int[this.dataSize];
            for (int k = 0; k < this.dataSize; ++k) {
                this.glyphData[k] = resourceAsStream.read();
            }
            System.out.println("load MatrixFontData Success!");
            resourceAsStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public final void drawString(final Graphics graphics, final String text, int x, int y, final int anchor) {
        final int length = text.length();
        int offset = 0;
        final int measureWidth = this.measureWidth(text);
        // Anchor bits follow Graphics, with BASELINE treated like VCENTER. advances[1] serves as
        // the height. A 60-pixel string with HCENTER starts 30 pixels left of x.
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= measureWidth;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= this.advances[1];
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= measureWidth >> 1;
        }
        if ((anchor & Graphics.VCENTER) != 0 || (anchor & Graphics.BASELINE) != 0) {
            y -= this.advances[1] >> 1;
        }
        for (int i = 0; i < length; ++i) {
            final char ch = text.charAt(i);
            int index;
            // characters missing from the charset use the last glyph
            if ((index = this.charset.indexOf(ch)) == -1) {
                System.arraycopy(this.glyphData, (this.charCount - 1) * this.glyphBytes, this.glyphBuffer, 0, this.glyphBytes);
            }
            else {
                System.arraycopy(this.glyphData, index * this.glyphBytes, this.glyphBuffer, 0, this.glyphBytes);
            }
            // Uses the same width choice as measureWidth, so the anchor offsets match the drawn
            // run.
            if (ch < '\u007f') {
                this.drawGlyph(graphics, x + offset, y);
                offset += this.asciiAdvance;
            }
            else {
                this.drawGlyph(graphics, x + offset, y);
                offset += this.advances[0];
            }
        }
    }
    
    private void drawGlyph(final Graphics graphics, final int x, final int y) {
        // each byte holds eight pixels of a row, highest bit first
        for (int i = 0; i < this.glyphRows; ++i) {
            for (int j = 0; j < this.glyphCols; ++j) {
                for (int k = 0; k < 8; ++k) {
                    // The pixel column is j*8+k: byte 1, bit 3 lands 11 pixels right of x, and a
                    // zero-length line plots a single pixel.
                    if ((this.glyphBuffer[i * this.glyphCols + j] & 128 >> k) != 0x0) {
                        graphics.drawLine(x + (j << 3) + k, y + i, x + (j << 3) + k, y + i);
                    }
                }
            }
        }
    }
    
    /**
     * Sums per-character advances without consulting the charset: with asciiAdvance 6 and
     * advances[0] 12, "ab" plus one CJK character measures 24.
     */
    public final int measureWidth(final String text) {
        final int length = text.length();
        int width = 0;
        for (int i = 0; i < length; ++i) {
            char ch;
            if ((ch = text.charAt(i)) < '\u007f') {
                width += this.asciiAdvance;
            }
            else {
                width += this.advances[0];
            }
        }
        return width;
    }
}
