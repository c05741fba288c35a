/*
 * Drives one new game on map 1 through Phone by pressing keys on the live canvas, sleeping whole
 * frames of GameState.cellSize milliseconds, and checking the hero's position, sprite state, the
 * camera and the drawn pixels. The tests share that one game and run in name order, so each starts
 * where the last one left the hero, the camera and the triggers. Every test but the first calls
 * Phone.place to reset the hero's position and facing. Pixel checks turn map coordinates into
 * screen ones by subtracting pool.cameraX and cameraY.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.MapObject;

// One new game, met in order: the first test sees the map as the new game leaves it.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    /**
     * Expected RGB values, without alpha, of pixels sampled from the hero, a stage NPC, the first
     * chaser and its shadow. Phone.pixel masks to 24 bits, so these compare directly.
     */
    private static final int HERO = 0xe6c83c;
    private static final int NPC = 0x50a0dc;
    private static final int WOLF = 0x966e46;
    private static final int SHADOW = 0x282828;

    /**
     * Runs once for the class, so every test shares the game started here.
     */
    @BeforeClass
    public static void newGame() {
        Phone.newGameWithoutBandit();
    }


    /**
     * Reads a private field declared on the owner's own runtime class. getDeclaredField does not
     * search superclasses, so an inherited field throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void a_newGameShowsMapOneWithItsNameAndTheHero() {
        // Map 1 is 480 px wide, with one player, two stage creatures and two chasers. The hero
        // starts at (60, 80), and its colour is sampled 10 px above that point.
        assertEquals(480, GameState.pool.getWidth());
        assertEquals(1, GameState.players.length);
        assertEquals(60, Phone.hero().x);
        assertEquals(80, Phone.hero().y);
        assertEquals(2, GameState.stages.length);
        assertEquals(2, GameState.chasers.length);
        Image img = Phone.screen();
        assertTrue(Phone.showsText(img, "青石村", 5, 15, 0));
        assertEquals(HERO, Phone.pixel(img, 60 - GameState.pool.cameraX, 70 - GameState.pool.cameraY));
    }

    @Test
    public void b_walkingAnimatesMovesAndStopsFacingTheWay() {
        // -4 moves the hero towards larger x, as the checks below show. After three frames the
        // sprite is in state 7, and two frames later its frame has advanced.
        Phone.place(60, 250, 0);
        Phone.canvas.keyPressed(-4);
        Phone.sleep(3 * GameState.cellSize);
        assertEquals(7, Phone.hero().sprite.getState());
        int frame = Phone.hero().sprite.getFrame();
        Phone.sleep(2 * GameState.cellSize);
        assertTrue(frame != Phone.hero().sprite.getFrame());
        Phone.canvas.keyReleased(-4);
        Phone.sleep(2 * GameState.cellSize);
        // The hero moves in 7 px steps, so the distance from 60 is a multiple of 7. After release
        // the sprite is back in state 6, and the position holds for three more frames.
        int x = Phone.hero().x;
        assertTrue(x > 60 && (x - 60) % 7 == 0);
        assertEquals(6, Phone.hero().sprite.getState());
        Phone.sleep(3 * GameState.cellSize);
        assertEquals(x, Phone.hero().x);
        assertEquals(250, Phone.hero().y);
    }

    @Test
    public void c_anObstacleStopsTheHeroAtItsEdge() {
        // the house: type 1, at (120, 140), 64 by 40
        Phone.place(150, 110, 0);
        // -2 moves towards larger y. The hero stops at 137, short of the house's top at 140, with
        // x unchanged.
        Phone.hold(-2, 8);
        assertEquals(137, Phone.hero().y);
        assertEquals(150, Phone.hero().x);
    }

    @Test
    public void d_theHeroSlidesRoundTheCornerWhenTheSideIsFree() {
        // overlapping the house's right edge by 6 px, nearer the screen's edge than its centre
        Phone.place(188, 120, 0);
        // Fixing the camera at 0 makes the slide independent of where place left the camera.
        GameState.pool.cameraX = 0;
        Phone.hold(-2, 4);
        // The slide carries the hero past the house's right edge at 120 + 64 = 184, and past its
        // top at 140.
        assertTrue(Phone.hero().x >= 195);
        assertTrue(Phone.hero().y > 140);
    }

    @Test
    public void e_theCameraFollowsInsideItsBandAndStopsAtTheMapEdge() {
        // From x 60 the hero walks right for 70 frames, up to 70 × 7 = 490 px, which is enough to
        // reach the map's right edge.
        Phone.place(60, 385, 6);
        GameState.pool.cameraX = 0;
        Phone.canvas.keyPressed(-4);
        int maxCamera = 0;
        for (int i = 0; i < 70; i++) {
            Phone.sleep(GameState.cellSize);
            maxCamera = Math.max(maxCamera, GameState.pool.cameraX);
            int screenX = Phone.hero().x - GameState.pool.cameraX;
            // Until the camera nears its limit, the hero's screen x stays below 88 + 6·7 + 7 =
            // 137. Once cameraX exceeds 480 − 176 − 7 = 297, the camera is within one step of
            // stopping and the hero may pass the band.
            assertTrue(i + " " + screenX + " " + GameState.pool.cameraX + " " + Phone.hero().x + " " + Phone.hero().y, screenX < 88 + 6 * 7 + 7 || GameState.pool.cameraX > 480 - 176 - 7);
        }
        Phone.canvas.keyReleased(-4);
        // The camera gets within one 7 px step of 480 − 176 = 304 (the map width less the screen
        // width) but never beyond it, and the hero ends past x 400.
        assertTrue(maxCamera <= 480 - 176 && maxCamera > 480 - 176 - 7);
        assertTrue(Phone.hero().x > 400);
    }

    @Test
    public void f_nearerSpritesAreDrawnInFront() {
        // With the hero 4 px above the NPC's position, the NPC's pixel 8 px above that position
        // shows. With the hero 4 px below, the hero's pixel covers it, so the drawing order
        // follows y.
        Creature npc = GameState.stages[0];
        Phone.place(npc.posX, npc.posY - 4, 0);
        Image behind = Phone.screen();
        int sx = npc.posX - GameState.pool.cameraX;
        int sy = npc.posY - 8 - GameState.pool.cameraY;
        assertEquals(NPC, Phone.pixel(behind, sx, sy));
        Phone.place(npc.posX, npc.posY + 4, 0);
        assertEquals(HERO, Phone.pixel(Phone.screen(), sx, sy));
    }

    @Test
    public void g_talkingTurnsTheNpcAndPagesThroughTheSpeech() throws Exception {
        Creature npc = GameState.stages[0];
        // From 18 px below the NPC, facing state 2, select starts the talk. subState 2 shows the
        // speech, the NPC turns to state 0, and moveState 2 holds the hero still.
        Phone.place(npc.posX, npc.posY + 18, 2);
        Phone.key(-5);
        Phone.waitFor(() -> GameCanvas.subState == 2, 2000);
        assertEquals(0, npc.sprite.getState());
        assertEquals(2, GameCanvas.moveState);
        Phone.sleep(3 * GameState.cellSize);
        // the first select completes the line being typed
        Phone.key(-5);
        // The box's private finished flag turns true once the line is fully typed. The next select
        // then pages on, which moves lineStart to 2.
        Object box = GameCanvas.messageBox;
        Phone.waitFor(() -> {
            try {
                return (Boolean) field(box, "finished");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 5000);
        Phone.key(-5);
        assertEquals(2, field(box, "lineStart"));
        // Pages on until the speech ends, at most 20 rounds of ten frames each. Control must then
        // return with subState 1 and moveState 1.
        for (int i = 0; i < 20 && GameCanvas.subState == 2; i++) {
            Phone.sleep(10 * GameState.cellSize);
            Phone.key(-5);
            Phone.key(-5);
        }
        Phone.waitFor(() -> GameCanvas.subState == 1 && GameCanvas.moveState == 1, 3000);
    }

    @Test
    public void h_aTriggerFiresOncePerEntryAndTypeTwoIsRemembered() {
        // A type 2 trigger is added to the pool. The hero walks into it from (20, 330), and the
        // test closes the speech it opens.
        MapObject trigger = new MapObject((short) 90, (short) 40, (short) 300, (short) 30, (short) 30, (byte) 2, new String[] {"1"});
        GameState.pool.addObject(trigger);
        Phone.place(20, 330, 6);
        Phone.hold(-4, 3);
        Phone.waitFor(() -> GameCanvas.subState == 2, 2000);
        GameCanvas.messageBox.close();
        Phone.waitFor(() -> GameCanvas.moveState == 1, 2000);
        // walking on over it neither fires it again nor stops the walk
        int x = Phone.hero().x;
        Phone.hold(-4, 3);
        assertEquals(1, GameCanvas.subState);
        // Three more frames cover at least two 7 px steps, so the walk was not stopped.
        assertTrue(Phone.hero().x >= x + 14);
        // off it and on again: it fires again
        Phone.hold(-3, 8);
        Phone.hold(-4, 3);
        Phone.waitFor(() -> GameCanvas.subState == 2, 2000);
        GameCanvas.messageBox.close();
        // Deactivated after its second firing so that it stays out of later tests.
        trigger.active = false;
        Phone.waitFor(() -> GameCanvas.moveState == 1, 2000);
        // a frame off every trigger re-arms them
        Phone.sleep(3 * GameState.cellSize);
    }

    @Test
    public void i_triggersChangeTheMapAndBack() {
        // past the level gate, and past map 2's first-visit scene
        Phone.hero().level = 2;
        GameCanvas.missionId = 3;
        Phone.place(440, 200, 6);
        Phone.hold(-4, 2);
        // Walking right from x 440 on map 1 loads map 2: 352 px wide, with one stage creature of
        // kind 8 and one chaser, and the hero at x 60.
        Phone.waitFor(() -> GameCanvas.mapId == 2 && GameCanvas.gameState == 6 && GameCanvas.moveState == 1, 6000);
        assertEquals(352, GameState.pool.getWidth());
        assertEquals(1, GameState.stages.length);
        assertEquals(8, GameState.stages[0].kind);
        assertEquals(1, GameState.chasers.length);
        assertEquals(60, Phone.hero().x);
        assertTrue(Phone.showsText(Phone.screen(), "后山", 5, 15, 0));
        // Walking back the other way returns to map 1 with the hero at x 420.
        Phone.hold(-3, 6);
        Phone.waitFor(() -> GameCanvas.mapId == 1 && GameCanvas.gameState == 6 && GameCanvas.moveState == 1, 6000);
        assertEquals(480, GameState.pool.getWidth());
        assertEquals(2, GameState.stages.length);
        assertEquals(2, GameState.chasers.length);
        // Reloading map 1 runs its script again, which sets the bandit up, so its flag is cleared
        // as in Phone.newGameWithoutBandit.
        GameCanvas.clearNpcFlag(21);
        assertEquals(420, Phone.hero().x);
    }

    @Test
    public void j_theWolfWandersInItsAreaAndChasesTheHeroThere() {
        // With the hero at (380, 240), outside the area, the first chaser stays within x 320–440
        // and y 260–360 for 40 frames.
        Chaser wolf = GameState.chasers[0];
        Phone.place(380, 240, 0);
        for (int i = 0; i < 40; i++) {
            Phone.sleep(GameState.cellSize);
            assertTrue(wolf.x >= 320 && wolf.x <= 440 && wolf.y >= 260 && wolf.y <= 360);
        }
        // With the hero inside the area, the wolf comes level with him and stops 10 px to one
        // side.
        Phone.place(380, 330, 4);
        Phone.waitFor(() -> wolf.y == 330 && Math.abs(wolf.x - 380) == 10, 4000);
        Image img = Phone.screen();
        // side points away from the hero. The shadow is sampled 8 px out and 2 px down, and the
        // wolf's own colour 8 px above its position.
        int side = wolf.x < 380 ? -8 : 8;
        assertEquals(SHADOW, Phone.pixel(img, wolf.x + side - GameState.pool.cameraX, wolf.y + 2 - GameState.pool.cameraY));
        assertEquals(WOLF, Phone.pixel(img, wolf.x - GameState.pool.cameraX, wolf.y - 8 - GameState.pool.cameraY));
        // Standing 18 px to the wolf's right, the hero presses select. This opens a message and
        // leaves the wolf's direction at 6.
        Phone.place(wolf.x + 18, 330, 4);
        Phone.key(-5);
        Phone.waitFor(() -> GameCanvas.subState == 2, 2000);
        assertEquals(6, wolf.direction);
    }
}
