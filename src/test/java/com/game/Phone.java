package com.game;

import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Runs the game in MicroEmulator's headless phone, with an in-memory record store, and lets a
 * test press keys on its canvas and look at what it draws. One game per JVM: surefire forks a new
 * JVM for each test class.
 */
final class Phone {
    static GameCanvas canvas;
    static MIDlet midlet;
    /** What the emulator was told, such as the URLs of platform requests. */
    static final Vector messages = new Vector();

    static void start() {
        if (canvas != null) {
            return;
        }
        Message.addListener((level, title, text, error) -> messages.addElement(text));
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "com.game.GameMIDlet"});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas, 10000);
        midlet = MIDletBridge.getCurrentMIDlet();
        canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
    }

    /** Starts the game, turns the sound off at the prompt and waits for the title screen. */
    static void toTitle() {
        start();
        waitFor(() -> pixel(screen(), 5, 200) == 0x5a5a5a, 10000);
        key(-7);
        waitFor(() -> GameCanvas.gameState == 4, 20000);
    }

    /** From the title screen to the main menu. */
    static void toMainMenu() {
        toTitle();
        key(-5);
        waitFor(() -> canvasMenu().state == 1, 2000);
    }

    /** The row of the menu item drawn in the highlight colour. */
    static int highlighted() {
        Image img = Phone.screen();
        for (int i = 0; i < 7; i++) {
            if (Phone.count(img, 0, 52 + i * 14, 176, 12, 0xff4040) > 0) {
                return i;
            }
        }
        return -1;
    }

    static void select(int item) {
        while (highlighted() != item) {
            Phone.key(-2);
        }
        Phone.key(-5);
    }

    /** From the main menu, 开始游戏 up to the hero standing on map 1 under the player's control. */
    static void newGame() {
        toMainMenu();
        select(0);
        // the story's opening text, closed by a key
        waitFor(() -> GameCanvas.subState == 6, 3000);
        key(-5);
        waitFor(() -> GameCanvas.gameState == 6 && GameCanvas.moveState == 1 && GameCanvas.mapId == 1, 10000);
    }

    /** A new game without the bandit that map 1's script sets chasing the hero into battle. */
    static void newGameWithoutBandit() {
        newGame();
        GameCanvas.clearNpcFlag(21);
    }

    static Role hero() {
        return GameState.players[0];
    }

    /** Holds the key down for about the given number of game frames. */
    static void hold(int code, int frames) {
        canvas.keyPressed(code);
        sleep(frames * GameState.cellSize);
        canvas.keyReleased(code);
        sleep(2 * GameState.cellSize);
    }

    /** Puts the hero at (x, y) facing the standing state, with the camera on him. */
    static void place(int x, int y, int state) {
        Role hero = GameState.players[0];
        hero.x = x;
        hero.y = y;
        hero.sprite.setState(state);
        try {
            // the facing the map's frames keep the hero's sprite in, as the last key left it
            java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("direction");
            f.setAccessible(true);
            f.setInt(null, state);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        GameState.pool.setView(0, 0);
        sleep(2 * GameState.cellSize);
    }

    /** Makes every random roll of the game come out as value: randomInt(n) is then value % n. */
    static void rig(int value) {
        try {
            java.lang.reflect.Field f = GameUtils.class.getDeclaredField("random");
            f.setAccessible(true);
            f.set(null, new java.util.Random() {
                public int nextInt() {
                    return value;
                }
            });
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Object field(Object owner, Class type, String name) {
        try {
            java.lang.reflect.Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** How many of the item the lead hero holds in the row of his items. */
    static int held(int row, int item) {
        Tally stats = GameState.players[0].items;
        for (int i = 0; i < stats.values[row].length; i++) {
            if (stats.values[row][i] == item) {
                return stats.counts[row][i];
            }
        }
        return 0;
    }

    static void setField(Object owner, Class type, String name, Object value) {
        try {
            java.lang.reflect.Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            f.set(owner, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Hands the game's own interpreter the script at entry 0, as a touched object would. */
    static void runScript(byte[] bytes) {
        ScriptInterpreter interpreter = (ScriptInterpreter) field(null, GameCanvas.class, "scriptInterpreter");
        setField(interpreter, ScriptInterpreter.class, "script", bytes);
        interpreter.readWordAt((byte) 0);
        GameCanvas.moveState = 0;
    }

    static MainCanvas canvasMenu() {
        try {
            java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("subScreen");
            f.setAccessible(true);
            return (MainCanvas) f.get(canvas);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void key(int code) {
        canvas.keyPressed(code);
        canvas.keyReleased(code);
    }

    static void keys(int code, int times) {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    /** What the canvas draws now, on a screen of the game's size. */
    static Image screen() {
        Image img = Image.createImage(GameState.screenWidth, GameState.screenHeight);
        // painted on the display's own thread, like its repaints, so that the two never overlap
        onDisplay(() -> canvas.paint(img.getGraphics()));
        return img;
    }

    /** Runs the drawing on the display's thread, where the game's own paints run one at a time. */
    static void onDisplay(Runnable drawing) {
        boolean[] done = new boolean[1];
        Display.getDisplay(midlet).callSerially(() -> {
            drawing.run();
            done[0] = true;
        });
        waitFor(() -> done[0], 2000);
    }

    static void dump(Image img, String path) {
        int w = img.getWidth();
        int h = img.getHeight();
        int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, w, 0, 0, w, h);
        java.awt.image.BufferedImage out = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        out.setRGB(0, 0, w, h, rgb, 0, w);
        try {
            javax.imageio.ImageIO.write(out, "png", new java.io.File(path));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int pixel(Image img, int x, int y) {
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** How many pixels of the colour lie in the box. */
    static int count(Image img, int x, int y, int w, int h, int color) {
        int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, w, x, y, w, h);
        int n = 0;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xffffff) == color) {
                n++;
            }
        }
        return n;
    }

    /** Whether every pixel of the text, drawn in white by the bitmap font, is white on the screen. */
    static boolean showsText(Image screen, String text, int x, int y, int anchor) {
        return showsText(screen, text, x, y, anchor, 0xffffff);
    }

    /** The same, for text drawn in the colour. */
    static boolean showsText(Image screen, String text, int x, int y, int anchor, int color) {
        Image ref = Image.createImage(GameState.screenWidth, GameState.screenHeight);
        javax.microedition.lcdui.Graphics g = ref.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
        g.setColor(0xffffff);
        onDisplay(() -> GameUtils.drawText(g, text, x, y, anchor));
        int[] want = new int[GameState.screenWidth * GameState.screenHeight];
        int[] got = new int[want.length];
        ref.getRGB(want, 0, GameState.screenWidth, 0, 0, GameState.screenWidth, GameState.screenHeight);
        screen.getRGB(got, 0, GameState.screenWidth, 0, 0, GameState.screenWidth, GameState.screenHeight);
        int lit = 0;
        for (int i = 0; i < want.length; i++) {
            if ((want[i] & 0xffffff) == 0xffffff) {
                lit++;
                if (!near(got[i], color)) {
                    return false;
                }
            }
        }
        return lit > 0;
    }

    /** The MMAPI player the game's music is playing on, or null. */
    static javax.microedition.media.Player player() {
        try {
            java.lang.reflect.Field f = MusicPlayer.class.getDeclaredField("player");
            f.setAccessible(true);
            return (javax.microedition.media.Player) f.get(GameCanvas.musicPlayer);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Colours equal to within a step of each channel, as the phone's images store them. */
    static boolean near(int a, int b) {
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs(((a >> shift) & 0xff) - ((b >> shift) & 0xff)) > 2) {
                return false;
            }
        }
        return true;
    }

    static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
