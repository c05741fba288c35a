/*
 * Hands small scripts built with Code to the game's running interpreter on map 1 through
 * Phone.runScript, then checks the camera, heroes, NPCs, monsters, screen effects, texts, items,
 * conditions, script switching and map loads. play and pressUntil press select to get past texts
 * that wait for a key. Other helpers read private canvas flags and the current script bytes by
 * reflection. The tests share one game in name order, and z must run last because its script
 * leaves for the main menu.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Scripts handed to the game's own interpreter on map 1, one purpose each; the last leaves.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {

    /**
     * Every test runs in the game started here.
     */
    @BeforeClass
    public static void newGame() {
        Phone.newGameWithoutBandit();
    }


    /**
     * Reads a private boolean field of the canvas. The name must match a field declared in
     * GameCanvas, or Phone.field throws AssertionError.
     */
    private static boolean flag(String name) {
        return (Boolean) Phone.field(Phone.canvas, GameCanvas.class, name);
    }

    /** Runs the script until it gives control back, pressing select whenever it waits on a key. */
    private static void play(Code code) {
        // Each poll presses select while the script waits with moveState 2 on subState 2 or 6,
        // then sleeps a frame. It ends when control is back, with moveState 1 in gameState 6.
        Phone.runScript(code.bytes());
        Phone.waitFor(() -> {
            if (GameCanvas.moveState == 2 && (GameCanvas.subState == 2 || GameCanvas.subState == 6)) {
                Phone.key(-5);
            }
            Phone.sleep(GameState.cellSize);
            return GameCanvas.moveState == 1 && GameCanvas.gameState == 6;
        }, 20000);
    }

    private static void pressUntil(java.util.function.BooleanSupplier condition) {
        // At most 40 presses, three frames apart. The final assert fails the test if the condition
        // never held.
        for (int k = 0; k < 40 && !condition.getAsBoolean(); k++) {
            Phone.key(-5);
            Phone.sleep(3 * GameState.cellSize);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static byte[] script() {
        // The bytes the canvas's interpreter is running now, used to tell which script file is
        // loaded.
        ScriptInterpreter interpreter = (ScriptInterpreter) Phone.field(null, GameCanvas.class, "scriptInterpreter");
        return (byte[]) Phone.field(interpreter, ScriptInterpreter.class, "script");
    }

    private static byte[] resource(String path) {
        try {
            java.io.InputStream in = ScriptTest.class.getResourceAsStream(path);
            // The buffer is sized by available(), and readFully either fills it completely or
            // throws.
            byte[] all = new byte[in.available()];
            new java.io.DataInputStream(in).readFully(all);
            return all;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void a_cameraScrollsToAPointAndBackAndShakes() {
        // The script centres the camera on (300, 300), giving cameraX 300 − 88 and cameraY 300 −
        // 104, then shakes it. cameraY must change within 12 frames, and both coordinates must end
        // where they began.
        Phone.place(100, 250, 0);
        int cameraX = GameState.pool.cameraX;
        int cameraY = GameState.pool.cameraY;
        Phone.runScript(new Code().entry().b(7).i(300, 300).b(50).b(8, 50).b(6).i(10).b(1).bytes());
        Phone.waitFor(() -> GameState.pool.cameraX == 300 - 88 && GameState.pool.cameraY == 300 - 104, 3000);
        Phone.waitFor(() -> GameCanvas.moveState == 1, 3000);
        int shaken = GameState.pool.cameraY;
        boolean moved = false;
        for (int k = 0; k < 12; k++) {
            Phone.sleep(GameState.cellSize);
            moved |= GameState.pool.cameraY != shaken;
        }
        assertTrue(moved);
        assertEquals(cameraX, GameState.pool.cameraX);
        assertEquals(cameraY, GameState.pool.cameraY);
    }

    @Test
    public void b_heroesArePlacedTurnedHiddenWalkedAndMarked() {
        // After the script the hero stands at (128, 271) in state 2 and visible, and showSprite is
        // false.
        play(new Code().entry().b(10, 1).i(100, 250).b(4).b(11, 1, 1).b(68, 1, 4).b(71, 1, 0)
                .b(16, 1).i(128, 250).b(7, 2).b(9, 1, 2).i(14).b(7, 1).b(71, 1, 1).b(12, 1, 0).b(1));
        assertEquals(128, Phone.hero().x);
        assertEquals(271, Phone.hero().y);
        assertEquals(2, Phone.hero().sprite.getState());
        assertTrue(Phone.hero().visible);
        assertFalse(GameCanvas.showSprite);
    }

    @Test
    public void c_npcsAndMonstersComeTurnMoveAndGo() {
        // The NPC count before the script, which is also the index of the NPC the script adds.
        int npcs = GameState.stages.length;
        Phone.runScript(new Code().entry().b(22, 6).i(50).b(1, 7, 2).i(300, 300).b(0).b(28, 7, 3)
                .b(70, 7).i(320, 320).b(4).b(89, 7, 2).b(23, 7, 0)
                .b(21, 0).i(60).b(3, 5).i(100, 300, 80, 60).b(47).i(60, 110, 310, 40, 30).b(1).bytes());
        Phone.waitFor(() -> GameCanvas.moveState == 1, 3000);
        // The added NPC ends at posY 320 in state 0 with effectState 2. Object 50 is at x 310, and
        // the last chaser has spawnId 60 and wanderRangeX 40.
        Creature npc = GameState.stages[npcs];
        assertEquals(320, npc.posY);
        assertEquals(0, npc.sprite.getState());
        assertEquals(2, npc.effectState);
        assertEquals(310, GameState.pool.findObjectById(1, 50).x);
        Chaser monster = GameState.chasers[GameState.chasers.length - 1];
        assertEquals(60, monster.spawnId);
        assertEquals(40, monster.wanderRangeX);
        // The second script removes NPC 7, bringing the count back, and takes monster 60 away: the
        // chaser dies and its object is deactivated.
        Phone.runScript(new Code().entry().b(24, 7).b(64).i(60).b(1).bytes());
        Phone.waitFor(() -> GameCanvas.moveState == 1, 3000);
        assertEquals(npcs, GameState.stages.length);
        assertFalse(monster.alive);
        assertFalse(GameState.pool.findObjectById(1, 60).active);
    }

    @Test
    public void d_theScreenDimsFlashesAndLetterboxes() {
        // While the page shows in subState 6, the screen is dimmed under an overlay. Closing the
        // page turns the overlay off and starts a flash, and the dim and the flash both end on
        // their own.
        Phone.runScript(new Code().entry().b(31, 80).b(5).s("一页").b(32, 82, 65, 1).bytes());
        Phone.waitFor(() -> GameCanvas.subState == 6, 3000);
        assertTrue(flag("screenDim"));
        assertTrue(flag("overlayEnabled"));
        Phone.key(-5);
        Phone.waitFor(() -> GameCanvas.moveState == 1, 3000);
        assertFalse(flag("overlayEnabled"));
        assertTrue(flag("flashing"));
        Phone.waitFor(() -> !flag("flashing") && !flag("screenDim"), 3000);
    }

    @Test
    public void e_textsWaitForTheKey() {
        // A speech with speaker 阿青 holds moveState 2. Further selects lead to a scrolling page in
        // subState 6, then to full-screen text, and only the last press returns control.
        Phone.runScript(new Code().entry().b(3, 0).i(1).b(0, 0).s("阿青").s("第一句话").b(66).s("打出的字")
                .b(91).s("全屏的字").b(1).bytes());
        Phone.waitFor(() -> GameCanvas.subState == 2, 3000);
        assertEquals("阿青", Phone.field(GameCanvas.messageBox, MessageBox.class, "speaker"));
        assertEquals(2, GameCanvas.moveState);
        pressUntil(() -> GameCanvas.subState == 6);
        assertTrue((Boolean) Phone.field(GameCanvas.messageBox, MessageBox.class, "scrolling"));
        pressUntil(() -> (Boolean) Phone.field(null, MessageBox.class, "fullScreen"));
        assertEquals(2, GameCanvas.moveState);
        pressUntil(() -> GameCanvas.moveState == 1);
    }

    @Test
    public void f_itemsValuesAndMusicChangeTheState() {
        // Music is started first so that the script's music opcode has a player to close.
        MusicPlayer.musicOn = 1;
        GameCanvas.musicPlayer.play(0);
        javax.microedition.media.Player music = Phone.player();
        play(new Code().entry().b(29, 0).i(40000).b(33, 1).i(9).b(3).b(61).i(9, 1).b(83, 1));
        // The script set pool.count to 40000 and left two of item 9 in row 1.
        assertEquals(40000, GameState.pool.count);
        assertEquals(2, Phone.held(1, 9));
        assertEquals(javax.microedition.media.Player.CLOSED, music.getState());
        MusicPlayer.musicOn = 0;
    }

    @Test
    public void g_conditionsCheckItemsLevelsAndTheMission() {
        Phone.hero().level = 2;
        GameCanvas.missionId = 2;
        // the item is used up; the level is too low, so the else part runs
        play(new Code().entry().b(38, 1, 9, 1, 75, 11, 39).b(40, 1, 3, 75, 30, 62, 77, 10, 75, 12, 39).b(1));
        assertEquals(12, GameCanvas.missionId);
        assertEquals(1, Phone.held(1, 9));
        // With item 8 the condition fails and the 75 with 40 is skipped, so the mission stays 12.
        play(new Code().entry().b(38, 1, 8, 1, 75, 40, 39, 1));
        assertEquals(12, GameCanvas.missionId);
    }

    @Test
    public void h_anotherScriptGoesOnAtTheStoredEntryUntilTheMapsScriptReturns() {
        // map 2's entry 4 speaks, then reloads the map's own script (88)
        Phone.runScript(new Code().entry().b(73, 1, 4, 29, 0).i(1).b(72).i(2).bytes());
        Phone.waitFor(() -> GameCanvas.subState == 2, 3000);
        assertEquals("阿青", Phone.field(GameCanvas.messageBox, MessageBox.class, "speaker"));
        // While the other entry speaks, the interpreter's bytes are map 2's script file. Once
        // control returns they are map 1's again.
        org.junit.Assert.assertArrayEquals(resource("/ms/mss2.bin"), script());
        pressUntil(() -> GameCanvas.moveState == 1);
        org.junit.Assert.assertArrayEquals(resource("/ms/mss1.bin"), script());
    }

    @Test
    public void i_aWipeLeadsIntoTheMapLoad() {
        // Mission 3 gets past map 2's first-visit scene, as in MapTest. The wipe or loading state
        // 5 must show before map 2 is entered, and the wipe must be over when control returns.
        GameCanvas.missionId = 3;
        Phone.runScript(new Code().entry().b(90, 10, 1).i(60, 164).b(4, 4, 2).bytes());
        Phone.waitFor(() -> flag("wipeActive") || GameCanvas.gameState == 5, 2000);
        Phone.waitFor(() -> GameCanvas.mapId == 2 && GameCanvas.gameState == 6 && GameCanvas.moveState == 1, 6000);
        assertFalse(flag("wipeActive"));
    }

    @Test
    public void z_theLastCommandLeavesForTheMainMenu() {
        // Opcode 92 alone returns the game to the main menu, which is why this test runs last.
        Phone.runScript(new Code().entry().b(92).bytes());
        Phone.waitFor(() -> GameCanvas.gameState == 4 && Phone.canvasMenu().state == 1, 3000);
    }
}
