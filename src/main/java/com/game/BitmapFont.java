package com.game;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Shared through getInstance. load must run first: until then drawString throws on any text, and
 * measureWidth throws on any character at or above 0x7F.
 */
public final class BitmapFont
{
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
    private int glyphBytes;
    
    public BitmapFont() {
        this.charset = "";
        new Random();
    }
    
    public static BitmapFont getInstance() {
        if (BitmapFont.instance == null) {
            BitmapFont.instance = new BitmapFont();
        }
        return BitmapFont.instance;
    }
    
    /**
     * .kdmf layout: rows byte, bytes-per-row byte, 16-bit big-endian character count, that many
     * UTF-16 characters, ASCII advance byte, wide advance byte, height byte, then count * rows *
     * cols glyph bytes. On error the exception is printed and the font stays partly loaded.
     */
    public final void load(final String str) {
        try {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream("/" + str + ".kdmf");
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            this.glyphRows = resourceAsStream.read();
            this.glyphCols = resourceAsStream.read();
            // glyphCols counts bytes of eight pixels each, so 12 rows by 2 gives a 16-pixel-wide
            // glyph of 24 bytes.
            this.glyphBytes = this.glyphRows * this.glyphCols;
            this.glyphBuffer = new int[this.glyphBytes];
            this.charCount = (resourceAsStream.read() << 8) + resourceAsStream.read();
            this.dataSize = this.charCount * this.glyphRows * this.glyphCols;
            for (int i = 0; i < this.charCount; ++i) {
                // Mixing raw read() and readChar on one stream works because DataInputStream adds
                // no buffering.
                final char char1 = dataInputStream.readChar();
                // A character's position in charset is its glyph index, and glyph i starts at i *
                // glyphBytes.
                this.charset = new StringBuffer(String.valueOf(this.charset)).append(char1).toString();
            }
            this.asciiAdvance = resourceAsStream.read();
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
    
    public final void drawString(final Graphics graphics, final String s, int n, int n2, final int n3) {
        final int length = s.length();
        int n4 = 0;
        final int measureWidth = this.measureWidth(s);
        // Anchor bits follow Graphics: 8 RIGHT, 32 BOTTOM, 1 HCENTER, 2 VCENTER, with 64 BASELINE
        // treated like VCENTER. advances[1] serves as the height. A 60-pixel string with HCENTER
        // starts 30 pixels left of x.
        if ((n3 & 0x8) != 0x0) {
            n -= measureWidth;
        }
        if ((n3 & 0x20) != 0x0) {
            n2 -= this.advances[1];
        }
        if ((n3 & 0x1) != 0x0) {
            n -= measureWidth >> 1;
        }
        if ((n3 & 0x2) != 0x0 || (n3 & 0x40) != 0x0) {
            n2 -= this.advances[1] >> 1;
        }
        for (int i = 0; i < length; ++i) {
            final char char1 = s.charAt(i);
            int index;
            // characters missing from the charset use the last glyph
            if ((index = this.charset.indexOf(char1)) == -1) {
                System.arraycopy(this.glyphData, (this.charCount - 1) * this.glyphBytes, this.glyphBuffer, 0, this.glyphBytes);
            }
            else {
                System.arraycopy(this.glyphData, index * this.glyphBytes, this.glyphBuffer, 0, this.glyphBytes);
            }
            // Uses the same split as measureWidth so anchoring matches the drawn width. 0x7F
            // itself counts as wide.
            if (char1 < '\u007f') {
                this.drawGlyph(graphics, n + n4, n2);
                n4 += this.asciiAdvance;
            }
            else {
                this.drawGlyph(graphics, n + n4, n2);
                n4 += this.advances[0];
            }
        }
    }
    
    private void drawGlyph(final Graphics graphics, final int n, final int n2) {
        // each byte holds eight pixels of a row, highest bit first
        for (int i = 0; i < this.glyphRows; ++i) {
            for (int j = 0; j < this.glyphCols; ++j) {
                for (int k = 0; k < 8; ++k) {
                    // For byte 0xA0 in column byte 1, pixels x + 8 and x + 10 are lit.
                    if ((this.glyphBuffer[i * this.glyphCols + j] & 128 >> k) != 0x0) {
                        graphics.drawLine(n + (j << 3) + k, n2 + i, n + (j << 3) + k, n2 + i);
                    }
                }
            }
        }
    }
    
    public final int measureWidth(final String s) {
        final int length = s.length();
        int n = 0;
        for (int i = 0; i < length; ++i) {
            char char1;
            if ((char1 = s.charAt(i)) < '\u007f') {
                n += this.asciiAdvance;
            }
            else {
                n += this.advances[0];
            }
        }
        return n;
    }
}
