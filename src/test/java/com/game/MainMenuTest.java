/*
 * Checks the main menu canvas: how the highlight moves, what settings, about and help show, how
 * pausing behaves and how images are cached. Drawing is checked by counting or matching pixels on
 * a 176 by 208 screen image, so layout changes break these numbers. The menu's state field tells
 * the screens apart: 1 is the main menu, 2 help, 3 about and 4 settings.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MainMenuTest {

    @BeforeClass
    public static void toMainMenu() {
        Phone.toMainMenu();
    }

    @After
    public void backToMainMenu() {
        // Forcing state 1 after each test lets every test start from the main menu whichever
        // screen it ended on.
        Phone.canvasMenu().state = 1;
    }

    @Test
    public void upAndDownWrapThroughTheSevenItems() {
        // From item 0, up wraps to 6 and down wraps back to 0; keys 2 and 4 act as up, 8 and 6 as
        // down.
        while (Phone.highlighted() != 0) {
            Phone.key(-2);
        }
        Phone.key(-1);
        assertEquals(6, Phone.highlighted());
        Phone.key(-2);
        assertEquals(0, Phone.highlighted());
        Phone.key(Phone.canvas.KEY_NUM2);
        assertEquals(6, Phone.highlighted());
        Phone.key(Phone.canvas.KEY_NUM8);
        assertEquals(0, Phone.highlighted());
        Phone.key(Phone.canvas.KEY_NUM4);
        assertEquals(6, Phone.highlighted());
        Phone.key(Phone.canvas.KEY_NUM6);
        Phone.keys(-2, 3);
        assertEquals(3, Phone.highlighted());
    }

    @Test
    public void continueIsHighlightedWhenASaveExists() throws Exception {
        RecordStore store = RecordStore.openRecordStore(GameState.storeName, true);
        store.addRecord(new byte[] {1}, 0, 1);
        store.closeRecordStore();
        MainCanvas menu = new MainCanvas();
        menu.state = 1;
        Image img = Image.createImage(176, 208);
        menu.paint(img.getGraphics());
        assertTrue(Phone.count(img, 0, 52 + 14, 176, 12, 0xff4040) > 0);
        RecordStore.deleteRecordStore(GameState.storeName);
    }

    @Test
    public void settingsToggleTheSoundAndTheMusic() {
        // Music starts off so the first label reads off; the off label is centred by its width
        // with a trailing space.
        MusicPlayer.musicOn = 0;
        Phone.select(3);
        assertEquals(4, Phone.canvasMenu().state);
        assertTrue(Phone.showsText(Phone.screen(), "声音：关", (176 - GameState.smallFont.stringWidth("声音：关 ")) >> 1, 106, Graphics.LEFT | Graphics.BOTTOM));
        Phone.key(-5);
        assertEquals(1, MusicPlayer.musicOn);
        Player player = Phone.player();
        assertNotNull(player);
        assertEquals(0, GameCanvas.musicPlayer.currentTrack);
        assertTrue(Phone.showsText(Phone.screen(), "声音：开", (176 - GameState.smallFont.stringWidth("声音：开")) >> 1, 106, Graphics.LEFT | Graphics.BOTTOM));
        // Turning music off closes the same player that turning it on created for track 0.
        Phone.key(-5);
        assertEquals(0, MusicPlayer.musicOn);
        assertEquals(Player.CLOSED, player.getState());
        Phone.key(-7);
        assertEquals(1, Phone.canvasMenu().state);
    }

    @Test
    public void aboutAndHelpShowTheirText() {
        Phone.select(4);
        assertEquals(3, Phone.canvasMenu().state);
        Image about = Phone.screen();
        assertTrue(Phone.showsText(about, "关于", 88, 2, Graphics.TOP | Graphics.HCENTER));
        // The contact line is the fourth one, at 17-pixel spacing from y 30, anchored at its
        // bottom.
        assertTrue(Phone.showsText(about, "客服联系人:张三", 20, 30 + 3 * 17 + 2, Graphics.BOTTOM | Graphics.LEFT));
        Phone.key(-7);
        assertEquals(1, Phone.canvasMenu().state);
        Phone.select(5);
        assertEquals(2, Phone.canvasMenu().state);
        assertTrue(Phone.showsText(Phone.screen(), "帮助", 88, 2, Graphics.TOP | Graphics.HCENTER));
        // Help also closes with key -6, where about used -7.
        Phone.key(-6);
        assertEquals(1, Phone.canvasMenu().state);
    }

    @Test
    public void minimisingPausesUntilAKey() {
        MusicPlayer.musicOn = 1;
        GameCanvas.musicPlayer.play(0);
        Player before = Phone.player();
        // what the emulator does when its window is minimised
        MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
        // Pausing closes the player, removes the highlight bar from the row at y 52 and blanks the
        // top 50 rows to black.
        assertEquals(Player.CLOSED, before.getState());
        Image paused = Phone.screen();
        assertEquals(0, Phone.count(paused, 0, 52, 176, 12, 0xff4040));
        // the prompt, in the phone's own font, over black
        assertTrue(Phone.count(paused, 0, 80, 176, 30, 0) < 176 * 30 - 10);
        assertEquals(176 * 50, Phone.count(paused, 0, 0, 176, 50, 0));
        // Any key, here -2, resumes with a new open player and a highlight; music is then switched
        // off so other tests stay silent.
        Phone.key(-2);
        Player after = Phone.player();
        assertTrue(after != before && after.getState() != Player.CLOSED);
        assertTrue(Phone.highlighted() >= 0);
        MusicPlayer.musicOn = 0;
        GameCanvas.musicPlayer.stop();
    }

    @Test
    public void imageCacheLoadsOnceAndRetriesMissingFiles() {
        Image a = ImageCache.getInstance().loadImage("ui", "u0.png");
        assertNotNull(a);
        // The second load returns the same object, and a missing file gives null on both tries.
        assertSame(a, ImageCache.getInstance().loadImage("ui", "u0.png"));
        assertNull(ImageCache.getInstance().loadImage("ui", "none.png"));
        assertNull(ImageCache.getInstance().loadImage("ui", "none.png"));
        assertFalse(a == ImageCache.getInstance().loadImage("logo", "a_0.png"));
    }
}
