/*
 * Plays the startup logo sequence as a small state machine run by the host canvas: tick advances
 * stageTimer each frame, and paint draws the current stage and moves on when the timer runs out.
 * Stage 0 shows the first logo on black. Stage 1 waits for a key that sets MusicPlayer.musicOn.
 * Stages 2 to 4 show three logos centered on white, and then gameState becomes 5.
 */
package com.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen {

    private byte stage = 0;
    private Image[] logoImages;
    private int stageTimer;
    private byte stageLength = 20;
    private int confirmKeyCode;
    private int skipKeyCode;

    public SplashScreen() {
        loadLogoImages();
    }

    private void loadLogoImages() {
        // Six images are loaded, /logo/logo0.png through logo5.png. A file that fails to load
        // stays null, since loadImage returns null.
        logoImages = new Image[6];
        for (int i = 0; i < logoImages.length; i++) {
            logoImages[i] = GameUtils.loadImage(new StringBuffer().append("/logo/logo").append(i).append(".png").toString());
        }
        confirmKeyCode = -6;
        skipKeyCode = -7;
    }

    public final void paint(Graphics g) {
        switch (stage) {
            case 1:
                g.setColor(0);
                g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
                g.drawImage(logoImages[0], 0, 0, 0);
                g.drawImage(logoImages[4], 0, GameState.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
                break;
            case 2:
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
                // stageLength - 5 gives each white logo 15 ticks, against 20 for stage 0. The
                // frame that moves on draws only the background.
                if (stageTimer < stageLength - 5) {
                    g.drawImage(logoImages[1], GameState.screenWidth >> 1, GameState.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    stageTimer = 0;
                    stage++;
                }
                break;
            case 3:
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
                if (stageTimer < stageLength - 5) {
                    g.drawImage(logoImages[2], GameState.screenWidth >> 1, GameState.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    stageTimer = 0;
                    stage++;
                }
                break;
            case 4:
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
                if (stageTimer < stageLength - 5) {
                    g.drawImage(logoImages[3], GameState.screenWidth >> 1, GameState.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    stageTimer = 0;
                    // stage returns to 0 at the same moment gameState switches to 5.
                    stage = 0;
                    GameCanvas.gameState = 5;
                }
                break;
            case 0:
                g.setColor(0);
                g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
                if (stageTimer < stageLength) {
                    g.drawImage(logoImages[0], 0, 0, 0);
                } else {
                    stageTimer = 0;
                    stage++;
                }
                break;
            default:
                break;
        }
    }

    public final void tick() {
        stageTimer++;
    }

    /**
     * Only stage 1 reacts to keys. The confirm code or -5 turns music on, the skip code turns it
     * off, and both reset the timer and advance the stage. Stage 1 has no timeout, so the sequence
     * waits there until one of these keys arrives.
     */
    public final void onKeyPressed(int keyCode) {
        switch (stage) {
            case 0:
                break;
            case 1:
                System.out.println(new StringBuffer().append("keyCode:").append(keyCode).toString());
                if (keyCode == confirmKeyCode || keyCode == -5) {
                    MusicPlayer.musicOn = 1;
                    stage++;
                    stageTimer = 0;
                } else if (keyCode == skipKeyCode) {
                    MusicPlayer.musicOn = 0;
                    stage++;
                    stageTimer = 0;
                }
                break;
            default:
                break;
        }
    }
}
