package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The first test meets the game from its first frame.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest {

    @Test
    public void aLogosSoundPromptLoadingAndTitle() {
        Phone.start();
        // logo 0 alone, then the sound prompt (logo 0 with logo 4 at the bottom), which waits
        Phone.waitFor(() -> Phone.pixel(Phone.screen(), 88, 100) == 0x203060 && Phone.pixel(Phone.screen(), 5, 200) != 0x5a5a5a, 5000);
        Phone.waitFor(() -> Phone.pixel(Phone.screen(), 5, 200) == 0x5a5a5a, 5000);
        Phone.sleep(2000);
        assertEquals(0x5a5a5a, Phone.pixel(Phone.screen(), 5, 200));
        assertEquals(1, GameCanvas.gameState);
        // hidden at the prompt, as by a call, before anything is loaded; a key resumes
        Phone.canvas.hideNotify();
        Phone.key(-5);
        Phone.key(-6);
        assertEquals(1, MusicPlayer.musicOn);
        // the next three logos, centred on white
        Phone.waitFor(() -> Phone.pixel(Phone.screen(), 88, 104) == 0xc85028, 3000);
        Phone.waitFor(() -> Phone.pixel(Phone.screen(), 88, 104) == 0x288c50, 3000);
        Phone.waitFor(() -> Phone.pixel(Phone.screen(), 88, 104) == 0x3c5ab4, 3000);
        Phone.waitFor(() -> GameCanvas.gameState == 5, 3000);
        Phone.waitFor(() -> GameCanvas.loadPercent >= 50, 3000);
        Phone.waitFor(() -> GameCanvas.gameState == 4, 5000);
        // the title screen: its picture with the white prompt near the bottom
        Phone.waitFor(() -> Phone.count(Phone.screen(), 0, 180, 176, 28, 0xffffff) > 20, 2000);
        Image title = Phone.screen();
        assertEquals(0x602828, Phone.pixel(title, 88, 50));
        Phone.key(-1);
        assertEquals(1, Phone.canvasMenu().state);
    }

    @Test
    public void bRightSoftKeyAtThePromptTurnsTheSoundOff() {
        Phone.start();
        SplashScreen splash = new SplashScreen();
        Image img = Image.createImage(176, 208);
        for (int i = 0; i <= 20; i++) {
            splash.tick();
            splash.paint(img.getGraphics());
        }
        MusicPlayer.musicOn = 1;
        splash.onKeyPressed(-7);
        assertEquals(0, MusicPlayer.musicOn);
        splash.paint(img.getGraphics());
        assertTrue(Phone.pixel(img, 0, 0) == 0xffffff);
    }
}
