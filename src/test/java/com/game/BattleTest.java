/*
 * Plays one new game through its battles in test-name order, each test starting from the screen
 * and party state the one before left behind, so no test can run alone. Each test presses keys,
 * waits on GameCanvas.gameState and BattleScreen.sceneState, and then checks the numbers the
 * battle must have produced. Expected damage is worked out here from the units' fields and the
 * rigged roll, so a change to a battle formula needs the same change here.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// One new game whose battles follow each other in order; the last one is lost.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

    @BeforeClass
    public static void newGame() {
        Phone.newGame();
        // randomInt(n) is 50 % n: no critical hit, every enemy hits once, fleeing fails
        Phone.rig(50);
    }


    /**
     * Reads the canvas's battleScreen field, where fleeSucceeded and rewardComplete are looked up.
     */
    private static BattleScreen battle() {
        return (BattleScreen) Phone.field(Phone.canvas, GameCanvas.class, "battleScreen");
    }

    /** Waits for the next hero turn start, after the enemies' turn. */
    private static void nextTurn() {
        // Waiting for state 5 first makes sure the enemies' turn has begun, so the next wait
        // cannot return on a state 2 left over from before it.
        Phone.waitFor(() -> BattleScreen.sceneState == 5, 3000);
        // State 7 is accepted too, because the last two tests reach it when the battle ends
        // instead of at a new hero turn.
        Phone.waitFor(() -> BattleScreen.sceneState == 2 || BattleScreen.sceneState == 7, 10000);
    }

    /**
     * Enemy damage with the rig at 50 is attackMin plus 50 modulo the spread, less the guard
     * percent with integer division; attackMin 8 and attackMax 12 give 8 + 2 = 10, and a guard of
     * 20 leaves 10 * 80 / 100 = 8.
     */
    private static int enemyHit(Entity enemy, int guard) {
        return (enemy.attackMin + 50 % (enemy.attackMax - enemy.attackMin)) * (100 - guard) / 100;
    }

    @Test
    public void a_walkingIntoTheBanditStartsTheBattle() {
        // the bandit that map 1's script adds (op 21): its hit object fires when touched
        Chaser bandit = GameState.chasers[GameState.chasers.length - 1];
        // Spawn id 21 is also the id of its map object, which test e expects to be inactive on map
        // 1 after the flight.
        assertEquals(21, bandit.spawnId);
        int npcState = GameState.stages[0].sprite.getState();
        // a villager of sprite 0, whose sprite is reloaded when the battle ends
        GameCanvas.addNpcWithHit(6, 77, 1, 7, 0, 5, 5, 0);
        Phone.place(bandit.x - 30, bandit.y, 6);
        Phone.hold(-4, 4);
        Phone.waitFor(() -> GameCanvas.gameState == 7, 6000);
        // The battle opens at state 2, the hero's turn, with the villager's sprite let go and the
        // pose it showed kept in spriteState for the reload.
        assertEquals(2, BattleScreen.sceneState);
        assertNull(GameState.stages[0].sprite);
        assertEquals(npcState, GameState.stages[0].spriteState);
        assertEquals(150, Phone.hero().x);
        assertEquals(27, GameState.enemies[0].x);
        assertTrue(Phone.showsText(Phone.screen(), Phone.hero().name, (176 - GameState.smallFont.stringWidth(Phone.hero().name)) >> 1, 8, 0));
        Phone.waitFor(() -> Phone.pixel(Phone.screen(), 150, 150 - 65) == 0xff3c3c, 2000);
    }

    @Test
    public void b_attackHitsForTheRollLessArmorThenTheEnemyHitsBack() {
        Entity bandit = GameState.enemies[0];
        int heroHp = Phone.hero().hp;
        // The first press opens the three-entry command menu at state 3; three presses down go
        // through flee and defend and wrap back to attack.
        Phone.key(-5);
        assertEquals(3, BattleScreen.sceneState);
        assertTrue(Phone.showsText(Phone.screen(), "攻击", 10, 8, 0));
        Phone.key(-2);
        assertTrue(Phone.showsText(Phone.screen(), "逃跑", 10, 8, 0));
        Phone.key(-2);
        assertTrue(Phone.showsText(Phone.screen(), "防御", 10, 8, 0));
        Phone.key(-2);
        Phone.key(-5);
        assertEquals(4, BattleScreen.sceneState);
        Phone.key(-5);
        Phone.waitFor(() -> bandit.hp < bandit.maxHp, 5000);
        // With no critical hit the bandit loses attackMin less his armor percent, e.g. attackMin
        // 15 at armor 20 gives 80 * 15 / 100 = 12.
        assertEquals((100 - bandit.armor) * Phone.hero().attackMin / 100, bandit.maxHp - bandit.hp);
        nextTurn();
        assertEquals(enemyHit(bandit, Phone.hero().guardRate), heroHp - Phone.hero().hp);
        assertEquals(2, BattleScreen.sceneState);
    }

    @Test
    public void c_defendRaisesTheGuardForTheEnemiesTurnAndAnExtraTurnHitsAgain() {
        Entity bandit = GameState.enemies[0];
        // One extra turn makes the bandit strike twice, so the expected loss is twice one guarded
        // hit.
        bandit.extraTurns = 1;
        int heroHp = Phone.hero().hp;
        Phone.key(-5);
        Phone.key(-1);
        assertTrue(Phone.showsText(Phone.screen(), "防御", 10, 8, 0));
        Phone.key(-5);
        assertTrue(Phone.hero().defending);
        nextTurn();
        // Defending adds guardRate times guardBonus to the guard, e.g. guardRate 10 and guardBonus
        // 1 give 20.
        assertEquals(2 * enemyHit(bandit, Phone.hero().guardRate + Phone.hero().guardRate * Phone.hero().guardBonus), heroHp - Phone.hero().hp);
        assertFalse(Phone.hero().defending);
        assertEquals(0, bandit.extraTurns);
    }

    @Test
    public void d_aCriticalHitAddsItsBonusAndAStunnedEnemyLosesItsTurn() {
        Entity bandit = GameState.enemies[0];
        bandit.hp = bandit.maxHp;
        bandit.stunTurns = 1;
        int hp = bandit.hp;
        int heroHp = Phone.hero().hp;
        // A chance of 100 forces the critical hit that the rig would otherwise rule out.
        Phone.hero().critChance = 100;
        Phone.key(-5);
        Phone.key(-5);
        Phone.key(-5);
        Phone.waitFor(() -> bandit.hp < hp, 5000);
        int base = (100 - bandit.armor) * Phone.hero().attackMin / 100;
        // The bonus is the part of critBonus above 100, e.g. base 12 and critBonus 150 give 12 + 6
        // = 18.
        assertEquals(base + base * (Phone.hero().critBonus - 100) / 100, hp - bandit.hp);
        Phone.hero().critChance = 10;
        nextTurn();
        // A stunned bandit skips its turn, so the hero's hp stays put and the stun counts down to
        // 0.
        assertEquals(heroHp, Phone.hero().hp);
        assertEquals(0, bandit.stunTurns);
    }

    @Test
    public void e_fleeingFailsOnABadRollAndWorksOnAGoodOne() {
        int heroHp = Phone.hero().hp;
        Phone.key(-5);
        Phone.key(-2);
        Phone.key(-5);
        assertFalse((Boolean) Phone.field(battle(), BattleScreen.class, "fleeSucceeded"));
        Phone.key(-5);
        nextTurn();
        assertTrue(Phone.hero().hp < heroHp);
        // A roll of 10 lets the flight from this map enemy succeed.
        Phone.rig(10);
        Phone.key(-5);
        Phone.key(-2);
        Phone.key(-5);
        assertTrue((Boolean) Phone.field(battle(), BattleScreen.class, "fleeSucceeded"));
        Phone.key(-5);
        // back on the map, and the monster's script goes on: the bandit is gone
        Phone.waitFor(() -> GameCanvas.gameState == 6 && GameCanvas.moveState == 1, 3000);
        assertFalse(GameState.chasers[GameState.chasers.length - 1].alive);
        assertFalse(GameState.pool.findObjectById(1, 21).active);
        // After the reload the last stage, the villager added in the first test, holds a sprite
        // object of its own rather than the one of stage 0.
        assertNotSame(GameState.stages[0].sprite, GameState.stages[GameState.stages.length - 1].sprite);
        Phone.rig(50);
    }

    @Test
    public void f_victoryListsTheRewardsLevelsUpAndReturnsToTheMap() {
        Chaser wolf = GameState.chasers[0];
        // With the hero 18 pixels to the wolf's right and facing 4, a press leads to subState 2;
        // the loop then presses again after 4 * cellSize ms each time, at most 40 times, until
        // gameState leaves 6.
        Phone.place(wolf.x + 18, wolf.y, 4);
        int x = Phone.hero().x;
        Phone.key(-5);
        Phone.waitFor(() -> GameCanvas.subState == 2, 2000);
        for (int i = 0; i < 40 && GameCanvas.gameState == 6; i++) {
            Phone.sleep(4 * GameState.cellSize);
            Phone.key(-5);
        }
        Phone.waitFor(() -> GameCanvas.gameState == 7 && BattleScreen.sceneState == 2, 6000);
        Entity foe = GameState.enemies[0];
        assertEquals(1, foe.id);
        // both drop rolls of 10 succeed: its first two drops
        Phone.rig(10);
        int level = Phone.hero().level;
        int maxHp = Phone.hero().maxHp;
        // Each round is menu, attack and target; waiting for state 4 to end and then for 2 or 7
        // keeps the next round from starting inside the enemies' turn.
        while (GameState.enemies.length > 0 && foe.hp > 0) {
            Phone.key(-5);
            Phone.key(-5);
            Phone.key(-5);
            Phone.waitFor(() -> BattleScreen.sceneState != 4, 3000);
            Phone.waitFor(() -> BattleScreen.sceneState == 2 || BattleScreen.sceneState == 7, 10000);
        }
        Phone.waitFor(() -> (Boolean) Phone.field(battle(), BattleScreen.class, "rewardComplete"), 5000);
        javax.microedition.lcdui.Image page = Phone.screen();
        // Reward lines are 19 pixels apart from y 10: the two drops, then the experience.
        assertTrue(Phone.showsText(page, "获得物品：狼牙", 20, 10, 0));
        assertTrue(Phone.showsText(page, "获得物品：草药", 20, 29, 0));
        assertTrue(Phone.showsText(page, "获得经验：" + foe.exp, 20, 48, 0));
        // The first drop is counted in item row 2 at index dropItem1 - 1, the second in row 1.
        assertEquals(1, Phone.hero().items.counts[2][foe.dropItem1 - 1]);
        assertEquals(1, Phone.held(1, foe.dropItem2));
        assertEquals(level + 1, Phone.hero().level);
        assertTrue(Phone.hero().maxHp > maxHp);
        assertEquals(Phone.hero().maxHp, Phone.hero().hp);
        Phone.rig(50);
        Phone.key(-5);
        Phone.waitFor(() -> GameCanvas.gameState == 6 && GameCanvas.moveState == 1, 3000);
        assertEquals(x, Phone.hero().x);
        assertNotNull(GameState.stages[0].sprite);
        assertFalse(wolf.alive);
    }

    @Test
    public void g_aTemplateFoeCannotBeFledAHeroMayReflectAndDefeatLeavesForTheMenu() {
        // The two enemies are added and the battle is started from code instead of by touching a
        // chaser.
        GameCanvas.addEntityById(1);
        Phone.canvas.addEntityFromTemplate(0);
        Phone.canvas.startBattle(0, 1);
        Phone.waitFor(() -> GameCanvas.gameState == 7 && BattleScreen.sceneState == 2, 6000);
        Entity wolf = GameState.enemies[0];
        Entity chief = GameState.enemies[1];
        Phone.rig(10);
        Phone.key(-5);
        Phone.key(-2);
        Phone.key(-5);
        // The same roll of 10 that fled from the bandit fails here, so this battle cannot be fled.
        assertFalse((Boolean) Phone.field(battle(), BattleScreen.class, "fleeSucceeded"));
        Phone.rig(50);
        // a hero who reflects half of each hit sends it back to the hitter
        Phone.hero().reflectRate = 50;
        Phone.key(-5);
        nextTurn();
        // Each enemy loses half of its guarded hit, rounded down, e.g. a hit of 9 sends back 4.
        assertEquals(wolf.maxHp - enemyHit(wolf, Phone.hero().guardRate) / 2, wolf.hp);
        assertEquals(chief.maxHp - enemyHit(chief, Phone.hero().guardRate) / 2, chief.hp);
        // at 1 hp the first hit fells him
        Phone.hero().hp = 1;
        Phone.key(-5);
        Phone.key(-1);
        Phone.key(-5);
        // Choosing defend does not save him: the battle stops at state 7 with hp at exactly 0.
        Phone.waitFor(() -> BattleScreen.sceneState == 7, 10000);
        assertEquals(0, Phone.hero().hp);
        Phone.waitFor(() -> "战斗失败".equals(Phone.field(null, BattleScreen.class, "message")), 3000);
        Phone.key(-5);
        // After the defeat message a press leaves for gameState 4 with the menu at state 1, the
        // main menu.
        Phone.waitFor(() -> GameCanvas.gameState == 4 && Phone.canvasMenu().state == 1, 3000);
    }
}
