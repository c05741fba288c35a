/*
 * Checks the status panel, the save crystal, the pause menu's save, load, settings and help, and
 * Continue from the main menu, all in one game shared in name order. Saves are counted as records
 * in the RecordStore named GameState.storeName. Menu positions are read back by finding the row
 * drawn in 0xff4040 on a freshly painted screen.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// One game: the panels and the save point on map 1, then the pause menu, then back to the main
// menu and Continue.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

    /**
     * Every test continues the single game started here.
     */
    @BeforeClass
    public static void newGame() {
        Phone.newGameWithoutBandit();
    }


    /**
     * The canvas's pause menu, whose private fields the tests read through Phone.field.
     */
    private static GameMenu menu() {
        return GameCanvas.gameMenu;
    }

    /**
     * Opening with create true makes the store if it is missing, so after a deletion this returns
     * 0 instead of throwing. A save gives 2 records.
     */
    private static int records() throws Exception {
        RecordStore store = RecordStore.openRecordStore(GameState.storeName, true);
        int n = store.getNumRecords();
        store.closeRecordStore();
        return n;
    }

    /** The pause menu's row drawn in the highlight colour. */
    private static int row() {
        // Five rows, 15 px apart from y 60, each 12 px tall and the full 176 px wide. Returns −1
        // when no row shows the highlight.
        Image img = Phone.screen();
        for (int i = 0; i < 5; i++) {
            if (Phone.count(img, 0, 60 + i * 15, 176, 12, 0xff4040) > 0) {
                return i;
            }
        }
        return -1;
    }

    private static void menuSelect(int item) {
        // -2 steps the highlight down, wrapping from the last row to the first as test c shows, so
        // any row can be reached.
        while (row() != item) {
            Phone.key(-2);
        }
        Phone.key(-5);
    }

    @Test
    public void a_theLeftSoftKeyShowsTheStatusPanel() {
        // -6 opens the status panel as subState 3, with the hero's name in colour 0 and 攻击 in
        // 0xf4e789. -7 closes it.
        Phone.key(-6);
        assertEquals(3, GameCanvas.subState);
        Image panel = Phone.screen();
        assertTrue(Phone.showsText(panel, Phone.hero().name, 26, 14, 3, 0));
        assertTrue(Phone.showsText(panel, "攻击", 65, 117, 3, 0xf4e789));
        Phone.key(-7);
        assertEquals(1, GameCanvas.subState);
    }

    @Test
    public void b_theSavePointHealsAndSaves() throws Exception {
        // stages[1] is the kind 7 save crystal. With hp and mp lowered, select from 13 px above it
        // opens its choice as subState 13.
        Creature crystal = GameState.stages[1];
        assertEquals(7, crystal.kind);
        Phone.hero().hp = 10;
        Phone.hero().mp = 1;
        Phone.place(crystal.posX, crystal.posY - 13, 0);
        Phone.key(-5);
        Phone.waitFor(() -> GameCanvas.subState == 13 && GameCanvas.moveState == 1, 2000);
        // Moving to the second choice and selecting it refills hp and mp to their maxima and ends
        // the choice.
        Phone.key(-2);
        Phone.key(-5);
        assertEquals(Phone.hero().maxHp, Phone.hero().hp);
        assertEquals(Phone.hero().maxMp, Phone.hero().mp);
        assertEquals(1, GameCanvas.subState);
        // Opening the crystal again and taking the first choice saves. That writes 2 records and
        // shows 存档成功 centred at y 98 on the 176 px screen.
        Phone.key(-5);
        Phone.waitFor(() -> GameCanvas.subState == 13 && GameCanvas.moveState == 1, 2000);
        Phone.key(-5);
        assertEquals(2, records());
        assertTrue(Phone.showsText(Phone.screen(), "存档成功", (176 - GameState.smallFont.stringWidth("存档成功")) >> 1, 98, 17));
        Phone.key(-5);
        assertEquals(1, GameCanvas.subState);
    }

    @Test
    public void c_thePauseMenuSavesOnlyWhereTheMapAllowsAndLoads() throws Exception {
        // Deleting the store first lets the record counts below show exactly what this menu
        // writes.
        RecordStore.deleteRecordStore(GameState.storeName);
        Phone.key(-7);
        assertEquals(4, GameCanvas.subState);
        // -7 opens the menu on row 0. From there -1 wraps to row 4, and -2 wraps back to row 0.
        Phone.key(-1);
        assertEquals(4, row());
        Phone.key(-2);
        assertEquals(0, row());
        // map 2's mapset entry has type 0: no saving there
        GameState.pool.entryIndex = 2;
        menuSelect(0);
        // A refused save writes no record and sets message. Select dismisses it before the next
        // choice.
        assertEquals("此地不能存档！", Phone.field(menu(), GameMenu.class, "message"));
        assertEquals(0, records());
        Phone.key(-5);
        GameState.pool.entryIndex = 1;
        menuSelect(0);
        // With the map 1 entry, saving is allowed and writes 2 records. The next select clears
        // messageShown.
        assertEquals("存档成功！", Phone.field(menu(), GameMenu.class, "message"));
        assertEquals(2, records());
        Phone.key(-5);
        assertFalse((Boolean) Phone.field(menu(), GameMenu.class, "messageShown"));
        // The saved position is kept, the menu is closed and the hero is moved to (100, 250). The
        // load item must then bring him back.
        int x = Phone.hero().x;
        int y = Phone.hero().y;
        Phone.key(-7);
        Phone.place(100, 250, 0);
        Phone.key(-7);
        menuSelect(1);
        Phone.waitFor(() -> GameCanvas.gameState == 6 && GameCanvas.moveState == 1, 6000);
        assertEquals(x, Phone.hero().x);
        assertEquals(y, Phone.hero().y);
    }

    @Test
    public void d_settingsAndHelpInThePauseMenu() {
        Phone.key(-7);
        // With music off, the settings item shows 声音：关. Each select flips musicOn between 0 and 1.
        MusicPlayer.musicOn = 0;
        menuSelect(2);
        assertTrue(Phone.showsText(Phone.screen(), "声音：关", 88, 106, 3));
        Phone.key(-5);
        assertEquals(1, MusicPlayer.musicOn);
        Phone.key(-5);
        assertEquals(0, MusicPlayer.musicOn);
        Phone.key(-7);
        menuSelect(3);
        Image first = Phone.screen();
        // Help scrolls with -2 and -1, but after five presses each way it stays within 0 to 2. The
        // first screen shows helpLines[0].
        Phone.keys(-2, 5);
        assertEquals(2, Phone.field(menu(), GameMenu.class, "scrollIndex"));
        Phone.keys(-1, 5);
        assertEquals(0, Phone.field(menu(), GameMenu.class, "scrollIndex"));
        String[] lines = (String[]) Phone.field(menu(), GameMenu.class, "helpLines");
        assertTrue(Phone.showsText(first, lines[0], 20, 30, 36));
        // Two -7 presses close help and then the pause menu, returning to subState 1.
        Phone.key(-7);
        Phone.key(-7);
        assertEquals(1, GameCanvas.subState);
    }

    @Test
    public void e_continueRestoresWhatWasSaved() {
        // Sets level, hp, mp, exp, one item, the mission, a pool value, an object's active flag
        // and an NPC's effectState, then saves at (300, 100).
        Phone.hero().level = 3;
        Phone.hero().reset();
        Phone.hero().hp = 123;
        Phone.hero().mp = 45;
        Phone.hero().exp = 7;
        Phone.hero().items.record(2);
        GameCanvas.missionId = 5;
        GameState.pool.setValue(0, 2);
        GameState.pool.findObjectById(1, 6).active = false;
        GameState.stages[0].effectState = 3;
        Phone.place(300, 100, 0);
        Phone.key(-7);
        menuSelect(0);
        Phone.key(-5);
        // 返回主菜单 asks first, then goes
        menuSelect(4);
        assertTrue(Phone.showsText(Phone.screen(), "确定返回？", (176 - BitmapFont.getInstance().measureWidth("确定返回？")) >> 1, 15, 0));
        assertEquals(6, GameCanvas.gameState);
        // Confirming leaves for the main menu: gameState 4, with the menu in state 1.
        Phone.key(-5);
        Phone.waitFor(() -> GameCanvas.gameState == 4 && Phone.canvasMenu().state == 1, 3000);
        // a new game changes it all
        Phone.hero().level = 1;
        Phone.hero().items.record(2);
        GameCanvas.missionId = 1;
        GameState.pool.setValue(0, 0);
        // The main menu opens with row 1 highlighted, and select takes it. Every value changed
        // after saving must come back as saved, so the second item record still leaves one item
        // held, not two.
        assertEquals(1, Phone.highlighted());
        Phone.key(-5);
        Phone.waitFor(() -> GameCanvas.gameState == 6 && GameCanvas.moveState == 1 && GameCanvas.mapId == 1, 6000);
        assertEquals(300, Phone.hero().x);
        assertEquals(100, Phone.hero().y);
        assertEquals(3, Phone.hero().level);
        assertEquals(123, Phone.hero().hp);
        assertEquals(45, Phone.hero().mp);
        assertEquals(7, Phone.hero().exp);
        assertEquals(1, Phone.held(1, 2));
        assertEquals(5, GameCanvas.missionId);
        assertEquals(2, GameState.pool.count);
        assertFalse(GameState.pool.findObjectById(1, 6).active);
        assertEquals(3, GameState.stages[0].effectState);
    }
}
