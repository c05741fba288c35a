/*
 * Checks that the bitmap font measures and anchors text, and that layout wrapping splits lines.
 * The font is loaded once before the tests; span draws white text on a black strip and scans for
 * lit columns, giving extents compared against x 88.
 */
package com.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextTest {

    @BeforeClass
    public static void loadFont() {
        Phone.start();
        BitmapFont.getInstance().load("font");
    }

    /** The leftmost and rightmost lit columns of the text drawn at x 88 with the anchor. */
    private static int[] span(String text, int anchor) {
        Image img = Image.createImage(176, 20);
        Graphics g = img.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 176, 20);
        g.setColor(0xffffff);
        Phone.onDisplay(() -> GameUtils.drawText(g, text, 88, 2, anchor));
        // Both stay -1 if nothing is drawn.
        int left = -1;
        int right = -1;
        for (int x = 0; x < 176; x++) {
            // A column counts as lit if any of its 20 pixels is white.
            if (Phone.count(img, x, 0, 1, 20, 0xffffff) > 0) {
                right = x;
                if (left < 0) {
                    left = x;
                }
            }
        }
        return new int[] {left, right};
    }

    @Test
    public void bitmapFontMeasuresAndAnchorsChineseAndAscii() {
        // Two Chinese glyphs 12 wide plus two ASCII glyphs 6 wide give 24 + 12 = 36.
        assertEquals(2 * 12 + 2 * 6, BitmapFont.getInstance().measureWidth("声音ab"));
        assertTrue(span("声音", Graphics.LEFT | Graphics.TOP)[0] >= 88);
        assertTrue(span("声音", Graphics.RIGHT | Graphics.TOP)[1] < 88);
        int[] centred = span("声音", Graphics.HCENTER | Graphics.TOP);
        assertTrue(centred[0] < 88 && centred[1] > 88);
        // a character the font lacks is drawn with the last glyph, not skipped
        assertTrue(span("\u9f98", Graphics.LEFT | Graphics.TOP)[0] >= 88);
    }

    @Test
    public void layoutWrapBreaksAtTheMarkerAndAtTheWidth() {
        // The N acts as a line-break marker, so this yields two lines.
        assertArrayEquals(new String[] {"关于", "帮助"}, GameUtils.wrapTextByLayout("关于N帮助", 120));
        String[] lines = GameUtils.wrapTextByLayout("一二三四五六七八九十一二三四五", 60);
        assertTrue(lines.length > 1);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            // A line may exceed 60 by up to one 12-wide glyph.
            assertTrue(BitmapFont.getInstance().measureWidth(lines[i]) <= 60 + 12);
            joined.append(lines[i]);
        }
        // Joining the lines back shows wrapping drops or adds no characters.
        assertEquals("一二三四五六七八九十一二三四五", joined.toString());
    }
}
