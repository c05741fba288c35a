/*
 * Runs one turn-based battle as a state machine. render() draws the scene and advances animations,
 * update() advances logic once per frame, and onKeyPressed() handles the menus; all three switch
 * on the static sceneState and subState. Loading runs in state 17, one step per update. Play then
 * goes through intro (1), turn start (2), command menu (3), target choice (4), action (5), result
 * (6) and messages or rewards (7). In state 5 the hero sequence in updateAttackPhases runs until
 * no hero is ready. Then battleOver is set and updateTurnTransition lets each living enemy act
 * through updateEnemyAttack. finishBattleRound settles defeat or victory and hands out drops, gold
 * and exp, and reset() returns control to the map.
 */
package com.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen {

	/**
	 * Message box used for popups. It is taken from GameCanvas.messageBox in loading step 30 and
	 * cleared by reset(), so it is null until that step has run.
	 */
	private MessageBox dialog;
	/**
	 * Party for this battle, set by setUnits. Loading steps 25, 80 and 95 read it, so setUnits
	 * must come first.
	 */
	private Role[] heroes;
	/**
	 * Enemy units for this battle, set by setUnits. Loading step 75 places them on their slots.
	 */
	private Entity[] enemies;
	/**
	 * Candidate list the target cursor moves over in state 4. It is filled from getAliveEnemies
	 * for an attack and from getAliveHeroes by beginTargeting.
	 */
	private BattleUnit[] targets;
	/**
	 * One-element array. Slot 0 stays null while the player chooses and gets the chosen unit on
	 * confirm. update() in state 4 watches for that non-null value to start the action, and the
	 * attack phases treat it as the defender.
	 */
	private BattleUnit[] targetMarks;
	/**
	 * One-element array holding the unit under the cursor, which drawTargetMarkers highlights.
	 */
	private BattleUnit[] activeTargets;
	/**
	 * Length of targets; the cursor wraps within 0 to targetCount - 1.
	 */
	private int targetCount;
	private int targetIndex;
	private int attackStep;
	/**
	 * Id of the hero whose turn it is, copied from the first ready hero. indexOfActiveHero and
	 * drawBattlefield match heroes by this id.
	 */
	private int turnType;
	/**
	 * Hero taking the current turn, looked up from turnType in getReadyHeroes.
	 */
	private Role activeHero;
	/**
	 * Number of heroes still able to act this round. While it is above 0, state 2 draws the
	 * bobbing marker over the active hero.
	 */
	private byte pendingCount;
	/**
	 * When true, state 5 runs the enemies' turns instead of the hero attack, and drawBattlefield
	 * paints enemies over the heroes. It is set once no hero is ready and cleared after every
	 * enemy has acted.
	 */
	private boolean battleOver;
	/**
	 * Together with isPaused, holds back the hero attack in state 5 and key input in state 4. Both
	 * are cleared on every key press in state 3.
	 */
	private boolean isMoving;
	private boolean isPaused;
	private EmptyHolder pendingAction;
	/**
	 * Cursor of the command menu. Index 0 starts targeting, 3 defends and 4 tries to flee. The up
	 * and down keys cycle only through these three values.
	 */
	private int menuIndex;
	/**
	 * Cursor in the skill list (subState 2). The back key resets it to 0.
	 */
	private int selectedSlot;
	/**
	 * Cursor in the item list (subState 3); it wraps over slotCount entries.
	 */
	private int cursorIndex;
	/**
	 * Compacted copy of the non-zero entries of heroes[0].items.values[0], built in loading step
	 * 25. slotValues holds the matching counts, and slotCount says how many entries are used.
	 */
	private byte[] slotKinds;
	private byte[] slotValues;
	private byte slotCount;
	private int turnCounter;
	/**
	 * True while a popup shown from the skill list is open in state 7. A confirm then closes it
	 * and returns to the skill list.
	 */
	private boolean inPopup = false;
	/**
	 * Command labels indexed by menuIndex, drawn at the top left in state 3.
	 */
	private String[] menuLabels = {"攻击", "技能", "物品", "防御", "逃跑"};
	private Image[]  uiImages;
	private Image[]  iconImages;
	private Image numberImage;

	/**
	 * Static, so it is shared by every instance and readable from other classes. The values
	 * handled here are 1 to 7 and 17 (loading).
	 */
	public static byte sceneState;
	/**
	 * Inside state 3, 1 is the command menu, 2 the skill list, 3 the item list and 5 the flee
	 * result.
	 */
	private static byte subState;
	/**
	 * Stage number passed to setUnits. State 6 replaces the result text with the defeat page when
	 * it is 0.
	 */
	private int stage;

	// === Battle script ===
	private byte[] nextStates        = {3, 3, 3, 3, 5, 2, 2};
	/**
	 * Paired with nextStates and indexed by textIndex. While inputLocked is set, each confirm key
	 * jumps to entry textIndex of both arrays, and after entry 6 normal input resumes.
	 */
	private byte[] nextSubStates     = {1, 1, 7, 6, 7, 7, 7};
	private String[] nextTexts   = new String[0];
	/**
	 * While true, onKeyPressed skips all normal handling and only steps through the scripted
	 * states.
	 */
	private boolean inputLocked = false;
	private byte textIndex = 0;

	/**
	 * Number of non-null entries in rewardMessages. renderRewards sizes rewardTexts by it, so it
	 * has to match that count exactly.
	 */
	private int rewardCount = 0;
	private String[] rewardTexts;
	/**
	 * renderRewards draws the victory panel only while this is true. Reward step 0 turns it on and
	 * step 1 turns it off.
	 */
	private boolean showRewards;
	/**
	 * Counts reward lines while reward step 0 prepares them, then moves into rewardCount and goes
	 * back to 0.
	 */
	private int rewardAcc = 0;
	/**
	 * Exp shown so far in the animated bars, counting from 0 up to expGain.
	 */
	private int rewardShown = 0;
	/**
	 * Level-up line per party member (up to 3). A null entry means that member does not level up.
	 */
	private String[] rewardLines;
	/**
	 * Cycles through 0 to 11 so that the victory caption blinks.
	 */
	private int blinkTimer;
	/**
	 * Set once the exp count reaches expGain. After a victory, a confirm advances rewardStep only
	 * when this is set.
	 */
	private boolean rewardComplete;
	private boolean menuDirty;
	/**
	 * Gates the active hero's hp numbers in drawBattlefield. State 3 sets it each frame, and state
	 * 5 and the defend command clear it.
	 */
	private boolean showHeroLabel;
	/**
	 * Step in the end-of-battle flow, where 0 prepares and shows the result and 1 leaves the
	 * battle. Confirm keys in state 7 advance it.
	 */
	private int rewardStep;
	/**
	 * Three item ids rolled by finishBattleRound, with 0 meaning no drop. A non-zero id is used
	 * 1-based, as id - 1 into GameState.goods.items.
	 */
	private int[] droppedItems;
	private int goldGain;
	private int expGain;
	/**
	 * Text of the current popup, shared statically. Several states test it for null to decide
	 * whether the dialog is shown.
	 */
	private static String message = null;
	/**
	 * Reward lines. Slots 0 to 2 hold the three drops (null when nothing dropped), and slot 3
	 * holds the exp line.
	 */
	private static String[] rewardMessages = new String[5];
	/**
	 * One-shot guard: a message or reward page is prepared only while this is true. The preparing
	 * code clears it, and the next confirm sets it again.
	 */
	private boolean canShowMessage;
	private static boolean messageMode = false;
	/**
	 * While true, state 3 subState 5 draws the flee result. Confirming that result clears it.
	 */
	private boolean fleeMode;

	/**
	 * Frames spent in state 1. setState moves on to state 2 when it reaches 10.
	 */
	private int introTimer;
	private String introText = "播放战斗开场动画";

	private int shakeTimer;
	private boolean flashing = false;
	private boolean hitFlash = false;
	/**
	 * Toggles between 0 and 1: render increments it and update folds it with % 2 in states 2 and
	 * 4. Markers are drawn 1 or 2 pixels higher on alternate frames to bob.
	 */
	private int frameCounter = 0;

	/**
	 * Layout anchor of the command icons. With a 240 by 320 screen, centerX is 120 and centerY is
	 * (320 - 20) / 2 = 150.
	 */
	private int centerX;
	private int centerY;
	private int spriteHeight;
	private int spriteWidth;

	private EmptyHolder activeItem;
	private int actionDelay;
	private boolean isWaiting;
	private boolean isTransitioning;
	/**
	 * Result of the flee roll, read when the flee result is drawn and confirmed.
	 */
	private boolean fleeSucceeded;

	/**
	 * Drives the state 5 settling effect: while fadeCounter is negative, every second frame
	 * shrinks shakeOffset by shakeStep, and shakeStep drops toward 1.
	 */
	private int fadeCounter;
	private int resetTimer;
	private int shakeOffset;
	private int shakeStep;

	/**
	 * Sub-step 0 to 3 of the extra-turn sequence in hero battlePhase 7.
	 */
	private int healStep;
	/**
	 * Sub-step of animateAttack. It returns to 0 when the animation ends and battlePhase is
	 * advanced.
	 */
	private int animPhase;
	private int animDamage;
	/**
	 * Whether the defender reflects damage, read once per animation in animateAttack. It selects
	 * the reflect branch there.
	 */
	private boolean animating;
	/**
	 * Makes animateAttack capture the attacker's start point on its first call of each animation.
	 * animateAttack and reset() set it back to true.
	 */
	private boolean needsInit;
	private int animStartX;
	private int animStartY;
	/**
	 * True after a hero's strike lands and false after an enemy's. animateAttack zeroes the marked
	 * target's hp only when it is true.
	 */
	private boolean targetHit;
	/**
	 * Phase counter shared by the hero attack, the enemy attack, animateAttack and the victory
	 * flow in state 7. The hero and enemy sequences put it back to 0 at their last phase.
	 */
	private int battlePhase;

	/**
	 * Per-frame count of floating numbers that still have a non-zero value. updateEffects stops
	 * the effect when it stays 0.
	 */
	private int blinkCount;
	/**
	 * Floating numbers use up to 5 slots. effectLife holds the value drawn and doubles as the
	 * alive flag (0 means finished), effectDir picks the motion, and effectFrame indexes the step
	 * tables.
	 */
	private int[] effectX;
	private int[] effectY;
	private boolean effectActive;
	private Image effectImage;
	private int[] effectLife;
	private int[] effectDir;
	/**
	 * Per-frame step tables with 11 entries, indexed by effectFrame from 0 to 10.
	 */
	private int[] effectDx;
	private int[] effectDy;
	private int[] effectFrame;
	private int effectFrames;
	private int effectCount;

	/**
	 * Index into aliveEnemies of the enemy whose turn it is. It is advanced after that enemy's
	 * attack, or immediately when the enemy is stunned.
	 */
	private int enemyIndex;
	/**
	 * Index into aliveHeroes of the hero the current enemy attacks, chosen at random when damage
	 * is computed.
	 */
	private int heroIndex;
	private int damage;
	/**
	 * Set so that updateEnemyAttack rolls a new target and damage once per attack. It is cleared
	 * after the roll and set again at phase 8 or on an extra turn.
	 */
	private boolean needsDamageCalc;
	/**
	 * These two flags say the current enemy has an attack under way, and each leads to
	 * updateEnemyAttack. The stamina roll in updateTurnTransition sets one of them, and phase 8
	 * clears enemyTurn.
	 */
	private boolean enemyAttacking;
	private boolean enemyTurn;
	/**
	 * While true, enemy phases 4 and 6 hold, so the enemy's damage is not applied.
	 */
	private boolean critPending;
	private String resultText;
	private int[] targetXs;
	private int[] targetYs;
	/**
	 * Caches rebuilt by getAliveEnemies, getAliveHeroes and getReadyHeroes. Their indices are only
	 * valid until the next rebuild.
	 */
	private Entity[] aliveEnemies;
	private Role[] aliveHeroes;
	private Role[] readyHeroes;

	/**
	 * Sets up the fixed layout and the floating-number tables. Arrays that depend on the party,
	 * and the images, come later from loadResources.
	 */
	public BattleScreen() {
		this.canShowMessage = true;
		this.actionDelay = 50;
		this.isWaiting = false;
		this.isTransitioning = false;
		this.fleeMode = true;
		this.centerX = (GameState.screenWidth / 2);
		this.centerY = (GameState.screenHeight - 20) / 2;
		this.spriteHeight = 33;
		this.spriteWidth = 27;
		needsInit = true;
		effectActive = false;
		// Over the 11 frames a number lives, it moves 3 pixels sideways each frame (33 in total).
		// Its y steps add up to -15, so it rises, falls back and settles above where it started.
		effectDx    = new int[]{  3,  3,  3,  3,  3,  3,  3,  3,  3,  3,  3};
		effectDy    = new int[]{-12, -9, -5,  0,  5,  9, 12, -9, -5, -1,  0};
		// Five frame counters, one for each floating-number slot.
		effectFrame = new int[]{0, 0, 0, 0, 0};
		effectFrames = 10;
		needsDamageCalc = true;
		enemyAttacking = false;
		enemyTurn = false;
		critPending = false;
		resultText = null;
		targetXs    = new int[]{ 0, 0, 0, 0, 0 };
		targetYs    = new int[]{ 0, 0, 0, 0, 0 };
	}

	// ===================== RENDER =====================
	public final void render(Graphics g) {
		// Intro: a black screen with the intro text, with the timer value appended, centered.
		if(sceneState == 1) {
			g.setColor(0);
            g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
            g.setColor(255, 255, 255);
            GameUtils.drawTextLowered(g, new StringBuffer(String.valueOf(this.introText)).append(introTimer).toString(), GameState.screenWidth >> 1, GameState.screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
			return;
		}
		// While loading, only a black screen is drawn.
		if(sceneState == 17) {
			g.setColor(0);
			g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
			return;
		}
		g.setColor(0);
		g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
		// The battlefield is drawn first so that the floating numbers from updateEffects land on
		// top. updateEffects also moves them, so their speed follows the render rate.
		drawBattlefield(g);
		updateEffects(g);
		switch(sceneState) {
		case 2:
			g.setColor(16777215);
            // The shift binds looser than the subtraction, so x is (screenWidth - width) / 2.
            // Example: screen 240 and name width 40 give x 100.
            GameUtils.drawTextLowered(g, this.activeHero.name, GameState.screenWidth - GameState.smallFont.stringWidth(this.activeHero.name) >> 1, 6, 0);

			// The marker alternates between 70 and 68 pixels above the hero as frameCounter goes
			// 0, 1, 0.
			if(this.pendingCount > 0) {
				switch(this.frameCounter) {
				case 0:
					g.drawImage(this.uiImages[0], this.activeHero.x - 10, this.activeHero.y - 70, 0);
					break;
				default:
					g.drawImage(this.uiImages[0], this.activeHero.x - 10, this.activeHero.y - 68, 0);
					break;
				}
			}
			this.frameCounter++;
            return;
		case 3:
            showHeroLabel = true;
			switch(subState) {
			case 1:
                // The three base command icons sit above, below and at the center. The switch
                // overlays the highlighted icon for the current menuIndex.
                g.drawImage(iconImages[1], centerX, centerY - spriteHeight + 4, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(iconImages[4], centerX + 1, centerY + spriteHeight - 8, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(iconImages[5], centerX, centerY -1, Graphics.HCENTER | Graphics.VCENTER);
                switch(menuIndex) {
                    case 0: g.drawImage(iconImages[ 6 + menuIndex], centerX, centerY-spriteHeight+4, Graphics.HCENTER | Graphics.VCENTER); break;
                    case 1: g.drawImage(iconImages[ 6 + menuIndex], centerX-spriteWidth, centerY, Graphics.HCENTER | Graphics.VCENTER); break;
                    // Indexes 2 and 3 share highlight icon 9 at the lower position.
                    case 2: g.drawImage(iconImages[ 9], centerX+1, centerY+spriteHeight-8, Graphics.HCENTER | Graphics.VCENTER); break;
                    case 3: g.drawImage(iconImages[ 9], centerX+1, centerY+spriteHeight-8, Graphics.HCENTER | Graphics.VCENTER); break;
                    case 4: g.drawImage(iconImages[ 6 + menuIndex], centerX, centerY-1, Graphics.HCENTER | Graphics.VCENTER); break;
                }
				g.setColor(16777215);
                GameUtils.drawTextLowered(g, menuLabels[this.menuIndex], 10, 6, 0);
				break;
			case 5:
				// The result is chosen from fleeSucceeded and drawn centered at y 102. message is
				// overwritten here on every frame this state is drawn.
				if(this.fleeMode) {
					g.setColor(16777215);
					if(this.fleeSucceeded) {
						message = "逃跑成功";
                        GameUtils.drawTextLowered(g, message, (GameState.screenWidth - BitmapFont.getInstance().measureWidth(message)) / 2, 102, 0);
					} else {
						message = "逃跑失败";
                        GameUtils.drawTextLowered(g, message, (GameState.screenWidth - BitmapFont.getInstance().measureWidth(message)) / 2, 102, 0);
					}
				}
				break;
			}
			return;
		case 4:
			drawTargetMarkers(g);
			return;
		case 5:
			// The reduction runs only on even frames: the first even frame lowers shakeOffset by
			// shakeStep, and each later one lowers it by one less, down to 1.
			if(this.fadeCounter < 0) {
				this.fadeCounter++;
				if(this.fadeCounter % 2 == 0) {
                    if(this.shakeOffset > 0) {
                        this.shakeOffset -= this.shakeStep;
                    }
                    if(this.shakeStep > 1) {
                        --this.shakeStep;
                    }
                } else if(this.fadeCounter % 2 == 1) {
                    ;
                }
            } else {
                this.resetTimer = 0;
            }

            this.showHeroLabel = false;
            // During the enemies' turns the enemy sequence runs. Otherwise the hero sequence runs,
            // unless an item or skill has paused it.
            if(this.battleOver) {
                this.updateTurnTransition(g);
            } else {
                if(!this.isMoving && !this.isPaused) {
                    this.updateAttackPhases(g);
                }
            }
			return;
		case 6:
			// Color 255 is pure blue in the 0xRRGGBB form. Anchor 0x11 is HCENTER | TOP, which
			// centers the result text.
			g.setColor(255);
            GameUtils.drawTextLowered(g, this.resultText, GameState.screenWidth >> 1, GameState.screenHeight >> 1, 0x11);
			// Stage 0 shows the defeat text as a dialog page on every frame of this state.
			if(this.stage == 0) {
			    this.resultText = "战斗失败";
			    this.dialog.showPage(this.resultText, false);
			}
			return;
		case 7:
			renderRewards(g);
			// The dialog covers the reward panel only while a message is pending.
			if(BattleScreen.message != null) {
				this.dialog.renderFull(g);
				return;
			}
			break;
		}
		return;
	}

	/**
	 * Draws the victory panel, animating the exp bars and applying level-ups as the count crosses
	 * each threshold. Nothing is drawn unless showRewards is set.
	 */
	private void renderRewards(Graphics g) {
		if(showRewards) {
            g.setColor(0);
            g.fillRect(0, 0, GameState.screenHeight, GameState.screenHeight);

            // Rebuilt each frame by copying the non-null reward messages in order. For example,
            // drops only in slots 0 and 2 plus the exp line give three lines, drawn 19 pixels
            // apart from y 10.
            rewardTexts = new String[rewardCount];
            int gotCount = 0;

			for(int i = 0; i < rewardMessages.length; ++i) {
				if(rewardMessages[i] != null) {
					rewardTexts[gotCount] = rewardMessages[i];
					++gotCount;
				}
			}
			g.setColor(0x00FFFFFF);
			for(int i = 0; i < rewardCount; ++i) {
				GameUtils.drawText(g, rewardTexts[i], 20, (10 + i * 19), 0);
			}
			// rewardShown counts up toward expGain by 2 per frame. When exactly 1 is left it
			// steps by 1, so it never passes expGain.
			if(this.rewardShown < this.expGain) {
                if(this.expGain - this.rewardShown == 1) {
                    ++this.rewardShown;
                } else {
                    this.rewardShown += 2;
                }
            }
			// Each member gets a 70-pixel bar, with 40 pixels between rows, starting at y 74.
			for(int i = 0; i < GameState.party.length; ++i) {
                g.setColor(52187);
                g.drawRect(20, 74 + i * 40, 70, 8);
                g.setColor(42576);
                // exp already includes expGain from finishBattleRound, so exp - expGain
                // + rewardShown runs from the pre-battle value to the final one. For example, with
                // exp 80 after a gain of 30 and nextLevelExp 100, the 70-pixel bar starts at 50 * 70 /
                // 100 = 35.
                g.fillRect(21, 75 + i * 40, (GameState.party[i].exp - expGain + rewardShown) * 70 / GameState.party[i].nextLevelExp, 7);
                g.setColor(0xFFFFFF);
                if(this.rewardLines[i] != null) {
                    g.drawString(this.rewardLines[i], 19, 85 + i * 40, 0);
                }
                // On a level-up, exp is rewritten so that the displayed value (exp -
                // expGain + rewardShown) becomes 0. The rest of the count then continues from
                // there.
                if(GameState.party[i].exp - expGain + rewardShown >= GameState.party[i].nextLevelExp) {
                    GameState.party[i].exp = expGain - rewardShown;
                    ++GameState.party[i].level;

                    if(GameState.party[i].id == 1) {
                        // Max hp grows by a base amount plus column * 350. For example, role
                        // type 2 with column 1 gains 50 + 350 = 400. Max mp grows by a base plus
                        // row * 150.
                        GameState.party[i].maxHp += 30 + GameState.party[i].column * 350;
                        GameState.party[i].maxMp += 10 + GameState.party[i].row * 150;
                    } else if(GameState.party[i].id == 2) {
                        GameState.party[i].maxHp += 50 + GameState.party[i].column * 350;
                        GameState.party[i].maxMp += 3 + GameState.party[i].row * 150;
                    } else if(GameState.party[i].id == 3) {
                        GameState.party[i].maxHp += 30 + GameState.party[i].column * 350;
                        GameState.party[i].maxMp += 10 + GameState.party[i].row * 150;
                    }
                    // A level-up refills hp and mp to the new maxima.
                    GameState.party[i].hp = GameState.party[i].maxHp;
                    GameState.party[i].mp = GameState.party[i].maxMp;
                    // Role id also selects the attack growth. nextLevelExp grows by 10 for each of
                    // the three ids.
                    if(GameState.party[i].id == 1) {
                        GameState.party[i].attackMin += 5;
                        GameState.party[i].attackMax += 10;
                        GameState.party[i].nextLevelExp += 10;
                    } else if(GameState.party[i].id == 2) {
                        GameState.party[i].attackMin += 11;
                        GameState.party[i].attackMax += 16;
                        GameState.party[i].nextLevelExp += 10;
                    } else if(GameState.party[i].id == 3) {
                        GameState.party[i].attackMin += 13;
                        GameState.party[i].attackMax += 25;
                        GameState.party[i].nextLevelExp += 10;
                    }

                    GameState.party[i].attackMin = GameState.party[i].baseAttack;
                    GameState.party[i].attackMax = (10 + GameState.party[i].baseAttack);

                    GameState.party[i].updateSize();
                    GameState.party[i].refresh();
                }

                // The exp counter and the threshold for the member's row are drawn to the right of
                // the bar.
                GameUtils.drawNumber(g, (GameState.party[i].exp - expGain + rewardShown), 96, 71 + i * 40, GameCanvas.gameMenu.statusImages[2], 6, 7, 36);
                GameUtils.drawNumber(g, GameState.party[i].nextLevelExp, 96, 81 + i * 40, GameCanvas.gameMenu.statusImages[2], 6, 7, 36);
                heroes[i].draw(g, 0, 0);
                this.heroes[i].x = GameState.screenWidth - 10;
                this.heroes[i].y = GameState.screenHeight - 10;
            }
            g.setColor(16777215);
            // blinkTimer runs 0, 1, ... 11 and then restarts. The caption shows at 1, 4, 7 and 10,
            // which is 4 frames out of every 12.
            if(this.blinkTimer <= 10) {
                ++this.blinkTimer;
            } else {
                this.blinkTimer = 0;
            }
            if(this.blinkTimer % 3 == 1) {
                g.drawString("战斗胜利", (GameState.screenWidth / 2), (GameState.screenHeight - 25), Graphics.HCENTER | Graphics.TOP);
            }
            // A confirm is accepted only after this, once the count has caught up.
            if(this.rewardShown >= this.expGain) {
                this.rewardComplete = true;
            }
            return;
		}
		return;
	}

	/**
	 * Per-frame logic for the current sceneState. Drawing and animation advance in render.
	 */
	public final void update() {
		switch(sceneState) {
		case 1:
            // Ten updates in state 1 bring introTimer to 10, and setState then switches to state
            // 2.
            introTimer++;
            setState((byte)-1);
			return;
		case 2:
            this.frameCounter %= 2;
			return;
		case 3:
			if(this.menuDirty) {
                this.menuDirty = false;
            }
			return;
		case 4:
            this.frameCounter %= 2;
            // A confirm key stores the chosen unit into targetMarks[0]. The next update enters
            // state 5 with the menu cursors reset.
            if(this.targetMarks[0] != null) {
                setState((byte)5);
                this.selectedSlot = 0;
                subState = 1;
                this.cursorIndex = 0;
                this.attackStep = 0;
                this.targetIndex = 0;
                this.menuIndex = 0;
            }
			return;
		case 5:
			return;
		case 7:
			if(!messageMode) {
                // Victory flow: phase 0 starts the party's action 4, phase 1 waits for the first
                // player's animation, and phase 2 runs the reward steps as the player confirms.
                if(this.aliveEnemies.length == 0) {
                    switch(this.battlePhase) {
                    case 0:
                        for(int i = 0; i < GameState.party.length; ++i) {
                            GameState.party[i].sprite.setAction(4);
                        }
                        ++this.battlePhase;
                        return;
                    case 1:
                        if(GameState.players[0].isAnimDone()) {
                            for(int i = 0; i < GameState.party.length; ++i) {
                                GameState.party[i].sprite.setAction(4);
                            }
                            message = null;
                            ++this.battlePhase;
                            return;
                        }
                        return;
                    case 2:
                        // Guard so the rewards are credited only once per confirm. The flag is
                        // cleared at the end of this step.
                        if(this.canShowMessage) {
                            switch(this.rewardStep) {
                            case 0:
                                // The first drop increments counts[2] at index id - 1 directly.
                                // The other two go through items.record.
                                if(this.droppedItems[0] != 0) {
                                    BattleScreen.rewardMessages[0] = "获得物品：" + GameState.goods.items[this.droppedItems[0] - 1].name;
                                    GameState.players[0].items.counts[2][(byte) this.droppedItems[0] - 1]++;
                                    System.out.println("添加材料");
                                    ++this.rewardAcc;
                                } else {
                                    rewardMessages[0] = null;
                                }
                                if(this.droppedItems[1] != 0) {
                                    BattleScreen.rewardMessages[1] = "获得物品：" + GameState.goods.items[this.droppedItems[1] - 1].name;
                                    GameState.players[0].items.record(this.droppedItems[1]);
                                    ++this.rewardAcc;
                                } else {
                                    rewardMessages[1] = null;
                                }
                                if(this.droppedItems[2] != 0) {
                                    BattleScreen.rewardMessages[2] = "获得物品：" + GameState.goods.items[this.droppedItems[2] - 1].name;
                                    GameState.players[0].items.record(this.droppedItems[2]);
                                    ++this.rewardAcc;
                                } else {
                                    rewardMessages[2] = null;
                                }
                                // The exp line is added whatever was dropped, so rewardCount is at
                                // least 1.
                                BattleScreen.rewardMessages[3] = "获得经验：" + this.expGain;
                                ++this.rewardAcc;
                                this.rewardLines = new String[3];
                                // exp already includes this battle's gain, so the level-up
                                // line is prepared before the bar animation reaches the threshold.
                                if(GameState.party[0].nextLevelExp <= GameState.party[0].exp) {
                                    this.rewardLines[0] = new StringBuffer(String.valueOf(GameState.party[0].name)).append("到达").append(GameState.party[0].level + 1).append("级").toString();
                                } else {
                                    this.rewardLines[0] = null;
                                }
                                // The second and third lines are built only when the party is that
                                // large, so a smaller party leaves them null.
                                if(GameState.party.length >= 2 && GameState.party[1].nextLevelExp <= GameState.party[1].exp) {
                                    this.rewardLines[1] = new StringBuffer(String.valueOf(GameState.party[1].name)).append("到达").append(GameState.party[1].level + 1).append("级").toString();
                                } else {
                                    this.rewardLines[1] = null;
                                }
                                if(GameState.party.length >= 3 && GameState.party[2].nextLevelExp <= GameState.party[2].exp) {
                                    this.rewardLines[2] = new StringBuffer(String.valueOf(GameState.party[2].name)).append("到达").append(GameState.party[2].level + 1).append("级").toString();
                                } else {
                                    this.rewardLines[2] = null;
                                }
                                if(this.canShowMessage) {
                                    this.rewardCount = this.rewardAcc;
                                    this.rewardAcc = 0;
                                    this.showRewards = true;
                                }
                                BattleScreen.message = null;
                                this.canShowMessage = false;
                                return;
                            case 1:
                                // Reward step 1 hides the panel and leaves through reset(). Then
                                // the step and phase counters return to 0 for the next battle.
                                this.showRewards = false;
                                BattleScreen.message = null;
                                for(int i = 0; i < 3; ++i) {
                                    this.rewardLines[i] = null;
                                }
                                this.reset();
                                this.rewardStep = 0;
                                this.battlePhase = 0;
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
                // Defeat flow: step 0 shows the defeat page once. Step 1 resets and, when
                // GameCanvas.retries is 0, sets GameCanvas.gameState to 8.
                if(this.aliveHeroes.length == 0) {
                    switch(this.rewardStep) {
                    case 0:
                        BattleScreen.message = "战斗失败";
                        if(this.canShowMessage) {
                            this.dialog.showPage(BattleScreen.message, false);
                        }
                        this.canShowMessage = false;
                        return;
                    case 1:
                        if(GameCanvas.retries == 0) {
                            this.reset();
                            GameCanvas.gameState = 8;
                            return;
                        }
                        this.showRewards = false;
                        this.reset();
                        this.rewardStep = 0;
                        this.battlePhase = 0;
                        return;
                    default:
                        return;
                    }
                }
                return;
            } else if(!this.inPopup && this.aliveHeroes.length != 0 && this.aliveEnemies.length != 0) {
                if(BattleScreen.message != null && this.canShowMessage) {
                    this.dialog.showPage(BattleScreen.message, false);
                }
                this.canShowMessage = false;
                return;
            }
            if(BattleScreen.message != null && this.canShowMessage) {
                this.dialog.showPage(BattleScreen.message, false);
            }
            this.canShowMessage = false;
            return;
		case 17:
			// Loading moves ahead one step per update. The step is chosen by
			// GameCanvas.loadPercent inside loadResources.
			loadResources();
			return;
		}
		return;
	}

	/**
	 * Stores the units and the stage for the next battle. The first argument is ignored. This must
	 * run before loading, because loading reads heroes and enemies.
	 */
	public final void setUnits(int unused, Role[] heroes, Entity[] enemies, int stage) {
		this.stage = stage;
		this.heroes = heroes;
		this.enemies = enemies;
	}

	// ===================== LOAD RESOURCES =====================
	public final void loadResources() {
		// Each call performs one loading step, chosen by GameCanvas.loadPercent. Steps must run
		// in ascending order, because step 50 fills the arrays that step 45 creates. Progress
		// values not listed do nothing.
		switch(GameCanvas.loadPercent) {
		case 15:
            return;
		case 25:
			// The kinds are compacted and their counts kept alongside. Example: values 3, 0, 5
			// give slotKinds 3, 5 with slotCount 2.
			this.slotCount = 0;
			this.slotKinds  = new byte[this.heroes[0].items.values[0].length];
			this.slotValues = new byte[this.heroes[0].items.values[0].length];
			for(int i = 0; i < this.heroes[0].items.values[0].length; ++i) {
                if(this.heroes[0].items.values[0][i] != 0) {
                    this.slotKinds[this.slotCount] = this.heroes[0].items.values[0][i];
                    this.slotValues[this.slotCount] = this.heroes[0].items.counts[0][i];
                    ++this.slotCount;
                }
            }
            // Floating-number position, value and direction arrays for the 5 slots. reset() nulls
            // them, so every battle needs this step again.
            this.effectX = new int[5];
            this.effectY = new int[5];
            this.effectLife = new int[5];
            this.effectDir = new int[5];
            return;
		case 30:
		    this.dialog = GameCanvas.messageBox;
		    return;
		case 35:
			return;
		case 45:
			// Step 50 loads one ui image and 26 icons into these arrays by index.
			this.uiImages   = new Image[1];
			this.iconImages = new Image[26];
			return;
		case 50:
			for(int i = 0; i < uiImages.length; i++) {
			    uiImages[i] = GameUtils.loadImage(new StringBuffer("/ui/u").append(i).append(".png").toString());
			}
			for(int i = 0; i < iconImages.length; i++) {
                iconImages[i] = GameUtils.loadImage(new StringBuffer("/ui/zd").append(i).append(".png").toString());
            }
            return;
		case 55:
			return;
		case 65:
			return;
		case 70:
		    this.numberImage = GameUtils.loadImage("/num02.png");
		    return;
		case 75:
			if(GameCanvas.freshLoad) {
                GameCanvas.freshLoad = false;
            }
			// Enemies are placed on fixed slots chosen by how many there are.
			for(int i = 0; i < enemies.length; i++) {
			    Point position = getEnemySlot(enemies.length, i);
			    enemies[i].setPosition(position.posX, position.posY);
			}
			return;
		case 80:
			// Each hero is put on its slot, made visible, and has its sprite moved there and set
			// to action 4.
			for(int i = 0; i < heroes.length; i++) {
                Point p = getHeroSlot(heroes.length, i);
                heroes[i].x = p.posX;
                heroes[i].y = p.posY;
                heroes[i].visible = true;
                heroes[i].sprite.moveTo(p.posX, p.posY);
                heroes[i].sprite.setAction(4);
            }
            return;
		case 85:
			return;
		case 90:
		    // Creates the shared skill effect before the battle starts drawing.
		    SkillEffect.getInstance();
		    return;
		case 95:
            // Chooses the first hero to act and sets turnType, activeHero and pendingCount.
            getReadyHeroes();
            return;
		}
		return;
	}

	/**
	 * -1 advances from the current state in a fixed order: 1 to 2 (only once introTimer is 10), 2
	 * to 3, 3 to 4, 4 to 5 and 5 to 6. Any other value is stored directly.
	 */
	private void setState(byte state) {
        if(state == -1) {
            switch(sceneState) {
            case 1:
                if(this.introTimer == 10) {
                    this.introTimer = 0;
                    sceneState = 2;
                    return;
                }
                return;
            case 2:
                sceneState = 3;
                return;
            case 3:
                // Entering target choice puts the cursor back on the first candidate.
                this.targetIndex = 0;
                sceneState = 4;
                return;
            case 4:
                sceneState = 5;
                return;
            case 5:
                sceneState = 6;
                return;
            case 17:
                return;
            default:
                return;
            }
        }
        sceneState = state;
    }

	/**
	 * -5 and 53 confirm, -1 and 50 move up, -2 and 56 move down, and -7 goes back. The meaning of
	 * each key depends on sceneState and subState.
	 */
	public final void onKeyPressed(int key) {
	    if(!this.inputLocked) {
            // === State 2: Turn start ===
            if(sceneState == 2) {
                switch(key) {
                case -5:
                case 53:
                    // Confirming at turn start opens the command menu on its main page.
                    setState((byte)-1);
                    subState = 1;
                    this.frameCounter = 0;
                    break;
                }
            }
			// === State 3: Main menu ===
            else if(sceneState == 3) {
                this.isPaused  = false;
                this.isMoving  = false;
                switch(subState) {
                case 1:
                    switch(key) {
                    case -6:
                    case -5:
                    case 53:
                        switch(this.menuIndex) {
                        case 0:
                            // Attack: the cursor moves over the alive enemies and starts on the
                            // first one, so at least one enemy must be alive here.
                            this.targets = this.getAliveEnemies();
                            this.targetMarks    = new BattleUnit[1];
                            this.activeTargets  = new BattleUnit[1];
                            this.activeTargets[0] = this.targets[0];
                            this.targetCount = this.targets.length;
                            System.out.println("selectNums=" + this.targetCount);
                            setState((byte)-1);
                            break;
                        // Defend ends this hero's turn. Until the enemies' turns finish, enemy
                        // damage to it is reduced by guardRate times (1 + guardBonus) percent.
                        case 3:
                        	this.showHeroLabel = false;
                            this.activeHero.defending = true;
                            this.activeHero.active = true;
                            this.frameCounter = 0;
                            ++this.turnCounter;
                            this.attackStep  = 0;
                            this.selectedSlot = 0;
                            this.menuIndex    = 0;
                            // After this action, the battle ends (state 7), the enemies' turns
                            // start (state 5 with battleOver), or the next ready hero begins
                            // (state 2).
                            if(this.finishBattleRound()) {
                                sceneState = 7;
                            } else if(this.getReadyHeroes().length == 0) {
                                this.battleOver = true;
                                setState((byte)5);
                            } else {
                                setState((byte)2);
                            }
                            break;
                        case 4:
                            this.fleeMode = true;
                            // The 30 percent roll happens only when no enemy has its alive flag
                            // set. Otherwise the attempt fails.
                            if(this.hasPendingEnemy()) {
                                this.fleeSucceeded = false;
                            } else {
                                this.fleeSucceeded = GameUtils.rollChance(30);
                            }
                            subState = 5;
                            break;
                        }
                        break;
                    case -2:
                    case 56:
                        // Down cycles 0, 4, 3, 0 and up cycles 0, 3, 4, 0.
                        switch(this.menuIndex) {
                        case 0: this.menuIndex = 4; break;
                        case 3: this.menuIndex = 0; break;
                        case 4: this.menuIndex = 3; break;
                        }
                        break;
                    case -1:
                    case 50:
                        switch(this.menuIndex) {
                        case 0: this.menuIndex = 3; break;
                        case 3: this.menuIndex = 4; break;
                        case 4: this.menuIndex = 0; break;
                        }
                        break;
                    }
                    break;
                case 2:
                    switch(key) {
                    case -5:
                    case 53:
                        if(((byte[])null)[this.indexOfActiveHero()] != 0) {
                            this.inPopup = false;
                            BattleScreen.messageMode = false;
                            byte skillId = this.activeHero.frameIds[this.selectedSlot];
                            this.pendingAction = null;
                            if(this.activeHero.mp >= 0) {
                                this.isPaused = true;
                            } else {
                                BattleScreen.message  = "没有足够的气量！";
                                this.inPopup          = true;
                                BattleScreen.messageMode = true;
                                this.canShowMessage   = true;
                                sceneState  = 7;
                            }
                        }
                        break;
                    case -2:
                    case 56:
                        this.inPopup = false;
                        BattleScreen.messageMode = false;
                        if(this.selectedSlot < ((byte[])null)[this.turnType - 1] - 1) {
                            ++this.selectedSlot;
                        } else {
                            this.selectedSlot = 0;
                        }
                        if(((byte[])null)[this.indexOfActiveHero()] != 0) {
                            byte skillId = this.activeHero.frameIds[this.selectedSlot];
                            this.activeItem = null;
                            new StringBuffer(String.valueOf(0)).append("点").toString();
                            subState = 2;
                        }
                        break;
                    case -1:
                    case 50:
                        this.inPopup = false;
                        BattleScreen.messageMode = false;
                        if(this.selectedSlot > 0) {
                            --this.selectedSlot;
                        } else if(((byte[])null)[this.turnType - 1] != 0) {
                            this.selectedSlot = ((byte[])null)[this.turnType - 1] - 1;
                        }
                        if(((byte[])null)[this.indexOfActiveHero()] != 0) {
                            byte skillId = this.activeHero.frameIds[this.selectedSlot];
                            this.activeItem = null;
                            new StringBuffer(String.valueOf(0)).append("点").toString();
                            subState = 2;
                        }
                        break;
                    }
                    break;
                case 3:
                    switch(key) {
                    case -5:
                    case 53:
                        // With at least one item, confirm targets a party member through
                        // beginTargeting.
                        if(this.slotCount != 0) {
                            this.isMoving = true;
                            this.beginTargeting();
                        }
                        break;
                    case -2:
                    case 56:
                        // Wraps around. Example: with 3 items, down from 2 goes to 0, and up from
                        // 0 goes to 2.
                        if(this.cursorIndex < this.slotCount - 1) {
                            ++this.cursorIndex;
                        } else {
                            this.cursorIndex = 0;
                        }
                        break;
                    case -1:
                    case 50:
                        if(this.cursorIndex > 0) {
                            --this.cursorIndex;
                        } else if(this.slotCount != 0) {
                            this.cursorIndex = this.slotCount - 1;
                        }
                        break;
                    }
                    break;
                case 5:
                    switch(key) {
                    case -5:
                    case 53:
                        this.fleeMode = false;
                        // A successful flee leaves at once through reset(). A failed one uses up
                        // the hero's turn, like defend.
                        if(this.fleeSucceeded) {
                        	BattleScreen.message = null;
                            this.reset();
                            return;
                        }
                        BattleScreen.message = null;
                        this.activeHero.active = true;
                        this.frameCounter = 0;
                        ++this.turnCounter;
                        this.attackStep   = 0;
                        this.selectedSlot = 0;
                        this.menuIndex    = 0;
                        this.battlePhase   = 0;
                        if(this.finishBattleRound()) {
                            return;
                        }
                        if(this.getReadyHeroes().length == 0) {
                            this.battleOver = true;
                            setState((byte)5);
                        } else {
                            setState((byte)2);
                        }
                        break;
                    }
                    break;
                }
            }
			// === State 4: Target selection ===
            else if(sceneState == 4) {
                if(!this.isPaused && !this.isMoving) {
                    switch(key) {
                    case -5:
                    case 53:
                        // Confirm locks in the highlighted unit. update() sees it and starts the
                        // action.
                        this.targetMarks[ 0] = this.targets[this.targetIndex];
                        break;
                    case -2:
                    case 56:
                        // Wraps around. Example: with targetCount 3, down from index 2 goes to 0.
                        // The highlighted unit follows the cursor.
                        if(this.targetIndex < this.targetCount - 1) {
                            ++this.targetIndex;
                        } else {
                            this.targetIndex = 0;
                        }
                        this.activeTargets[0] = this.targets[this.targetIndex];
                        break;
                    case -1:
                    case 50:
                        if(this.targetIndex > 0) {
                            --this.targetIndex;
                        } else {
                            this.targetIndex = this.targetCount - 1;
                        }
                        this.activeTargets[0] = this.targets[this.targetIndex];
                        break;
                    }
                }
            }
			// === State 6: Result screen ===
            else if(sceneState == 6) {
                switch(key) {
                case -5:
                case 53:
                    setState((byte)-1);
                    break;
                }
            }
			// === State 7: Messages / rewards ===
            else if(sceneState == 7) {
                if(!this.inPopup) {
                    if(this.battlePhase != 7) {
                        switch(key) {
                        case -5:
                        case 53:
                            // After a victory, confirm moves on only once the exp animation is
                            // complete. Otherwise rewardStep is capped at 10.
                            if(this.aliveEnemies.length == 0) {
                                if(this.rewardComplete) {
                                    ++this.rewardStep;
                                    this.canShowMessage = true;
                                }
                            } else if(this.rewardStep < 10) {
                                ++this.rewardStep;
                                this.canShowMessage = true;
                            }
                            break;
                        }
                    } else {
                        switch(key) {
                        case -5:
                        case 53:
                            // When battlePhase is 7, confirm clears the message and returns to
                            // state 5 at phase 8, which ends the hero's action.
                            GameCanvas.gameState = 7;
                            BattleScreen.messageMode = false;
                            BattleScreen.message = null;
                            this.canShowMessage = true;
                            this.battlePhase = 8;
                            sceneState = 5;
                            break;
                        }
                    }
                } else {
                    switch(key) {
                    case -5:
                    case 53:
                        // Closing the popup returns to the skill list in state 3.
                        GameCanvas.gameState = 7;
                        BattleScreen.message = null;
                        BattleScreen.messageMode = false;
                        this.inPopup = false;
                        this.canShowMessage = true;
                        sceneState = 3;
                        subState = 2;
                        break;
                    }
                }
            }
			// Back key: in state 3 a submenu returns to the main menu and the main menu returns to
			// turn start, while in state 4 it returns to state 3. It is ignored while subState is
			// 4.
			if(key == -7 && subState != 4) {
	            switch(sceneState) {
	            case 3:
	                switch(subState) {
	                default:
	                    subState = 1;
	                    this.selectedSlot = 0;
	                    this.menuDirty = true;
	                    break;
	                case 1:
	                    sceneState = 2;
	                    this.selectedSlot = 0;
	                    this.menuDirty = true;
	                    break;
	                }
	            	return;
	            case 4:
	                sceneState = 3;
	                break;
	            }
	            this.selectedSlot = 0;
	            this.menuDirty = true;
	            return;
	        }
		}// end of inputLocked
		else if(key == -6
				|| key == 53
				|| key == -5) {
			// Entry 4 is taken only while battlePhase is 2. Each taken step shows its page and
			// moves on.
			if(textIndex != 4
					|| battlePhase == 2) {
				sceneState = nextStates[textIndex];
				subState = nextSubStates[textIndex];
				dialog.showPage(nextTexts[textIndex], false);
				textIndex ++ ;
			}
			if(sceneState == 3) {
				menuIndex = 4;
			}
			// After the last of the 7 entries, normal input resumes at turn start, with phase and
			// substate cleared and heroes[0].baseGuardBonus set to 1.
			if(textIndex > 6) {
				textIndex = 0;
				inputLocked = false;
				isTransitioning = false;
				isWaiting = false;
				heroes[0].baseGuardBonus = 1;
				sceneState = 2;
				subState = 0;
				battlePhase = 0;
			}

		}
		return;
	}

	/**
	 * Leaves the battle. It restores saved player positions, lifts any player at 0 hp to 1,
	 * rebuilds the sprites of map stages and chasers, and switches the canvas back to game state
	 * 6. It also clears the rewards, the enemy list and the battle's arrays, so the next battle
	 * needs setUnits and loadResources again.
	 */
	private void reset() {
		for(int len = 0; len < GameState.players.length; ++len) {
            GameState.players[len].setPosition(GameState.savedX[len], GameState.savedY[len]);
        }
        for(int len = 0; len < GameState.players.length; ++len) {
            GameState.players[len].active = false;
            if(GameState.players[len].hp == 0) {
                GameState.players[len].hp = 1;
            }
        }
        this.needsInit = true;
        // reuse an already loaded sprite for stages that share a sprite id
        byte[][] buff = new byte[GameState.stages.length][2];
        for(int i = 0; i < GameState.stages.length; ++i) {
            for(int j = 0; j < buff.length; ++j) {
                if(GameState.stages[buff[j][1]].sprite != null && GameState.stages[buff[j][1]].kind == GameState.stages[i].kind) {
                    GameState.stages[i].sprite = GameState.stages[buff[j][1]].sprite;
                    GameState.stages[i].sprite.setAction(GameState.stages[i].spriteState);
                }
            }
            if(GameState.stages[i].sprite == null) {
                GameState.stages[i].sprite = new AnimatedSprite(new StringBuffer("/spx/n").append(GameState.stages[i].kind).append(".sprite").toString(),
                						new StringBuffer("/spx/n").append(GameState.stages[i].kind).append(".png").toString());
                GameState.stages[i].sprite.setAction(GameState.stages[i].spriteState);
                buff[i][1] = (byte)i;
            }
        }
        for(int i = 0; i < buff.length; ++i) {
            buff[i] = null;
        }
        buff = new byte[GameState.chasers.length][2];
        for(int i = 0; i < GameState.chasers.length; ++i) {
            for(int j = 0; j < buff.length; ++j) {
                if(GameState.chasers[buff[j][1]].sprite != null && GameState.chasers[buff[j][1]].type == GameState.chasers[i].type) {
                    GameState.chasers[i].sprite = GameState.chasers[buff[j][1]].sprite;
                }
            }
            if(GameState.chasers[i].sprite == null) {
                GameState.chasers[i].sprite = new AnimatedSprite(new StringBuffer("/spx/n").append(GameState.chasers[i].type).append(".sprite").toString(),
															  		  new StringBuffer("/spx/n").append(GameState.chasers[i].type).append(".png").toString());
                buff[i][1] = (byte)i;
            }
        }
        for(int i = 0; i < buff.length; ++i) {
            buff[i] = null;
        }
		// Battle data is dropped before control returns to the map.
		System.gc();
		GameCanvas.switchScreen();
        GameCanvas.moveState = 0;
        GameCanvas.gameState = 6;
        GameCanvas.subState  = 1;
        GameState.pool.setView(0, 0);
        this.goldGain = 0;
        this.expGain = 0;
        BattleScreen.message = null;
        this.droppedItems = null;
        // The global enemy list is emptied so that the map holds no defeated units.
        GameState.enemies = new Entity[0];
        this.attackStep    = 0;
        this.targetIndex = 0;
        this.frameCounter  = 0;
        this.menuIndex     = 0;
        this.heroes     = null;
        this.dialog     = null;
        this.targets    = null;
        this.targetMarks    = null;
        this.activeTargets  = null;
        this.effectX    = null;
        this.effectY    = null;
        this.effectLife     = null;
        this.effectFrame    = null;
        this.effectDir    = null;
        this.effectDx   = null;
        this.numberImage        = null;
        this.targetXs   = null;
        this.targetYs   = null;
	}

	/**
	 * Draws the units each frame. While heroes act, enemies are drawn under the heroes together
	 * with the active hero's hp. During enemy turns, enemies are drawn on top.
	 */
	private void drawBattlefield(Graphics g) {
		if(this.hitFlash && this.shakeTimer < 15) {
			this.shakeTimer += 1;
		} else {
			this.shakeTimer = 0;
			this.hitFlash = false;
		}
		this.shakeTimer = 0;
		this.hitFlash = false;
		this.flashing = false;
		if(!this.battleOver) {
			for(int i = 0; i < enemies.length; i++) {
			    if(!enemies[i].isIdle()) {
			        enemies[i].paint(g);
			    }
			}
			// On the first frame the alive-enemy cache is built here before it is read.
			if(this.aliveEnemies == null) {
			    this.getAliveEnemies();
			}
			if(this.aliveEnemies.length != 0) {
				for(int i = 0; i < heroes.length; ++i) {
					if(heroes[i].id == this.turnType) {
						// hp / max hp of the acting hero
						for(int j = 0; j < heroes.length; ++j) {
							if(this.showHeroLabel) {
								GameUtils.drawNumber(g, this.activeHero.hp, this.activeHero.x - 10, this.activeHero.y - 58, GameCanvas.gameMenu.statusImages[2], 6, 7, 36);
								GameUtils.drawNumber(g, this.activeHero.maxHp, this.activeHero.x + 5, this.activeHero.y - 50, GameCanvas.gameMenu.statusImages[2], 6, 7, 36);
							}
						}
					}
				}
			}
		}
		g.setFont(GameState.smallFont);
		for(int i = 0; i < heroes.length; i++) {
		    heroes[i].draw(g, 0, 0);
		}
		if(this.battleOver) {
			for(int i = 0; i < enemies.length; i++) {
			    if(!enemies[i].isIdle()) {
			        enemies[i].paint(g);
			    }
			}
			return;
		}
	}

	/**
	 * Returns the index in heroes of the first hero whose id equals turnType, or -1 when none
	 * matches.
	 */
	private int indexOfActiveHero() {
		for(int i = 0; i < heroes.length; ++i) {
		    if(heroes[i].id == this.turnType) {
		        return i;
		    }
		}
		return -1;
	}

	/**
	 * Draws a unit's hp with its maximum below it, at a fixed offset above the sprite.
	 */
	private static void drawUnitInfo(Graphics g, BattleUnit unit) {
		GameUtils.drawNumber(g, unit.hp, unit.x - 20, unit.y - 63, GameCanvas.gameMenu.statusImages[2], 6, 7, 36);
		GameUtils.drawNumber(g, unit.maxHp, unit.x - 10, unit.y - 55, GameCanvas.gameMenu.statusImages[2], 6, 7, 36);
	}

	/**
	 * While no target is confirmed the highlight bobs by one pixel on alternate frames. Once one
	 * is confirmed it stays at 70 pixels above the unit.
	 */
	private void drawTargetMarkers(Graphics g) {
		for(int i = 0; i < activeTargets.length; ++i) {
			if(this.targetMarks[i] == null) {
                if(this.frameCounter != 0) {
                    g.drawImage(this.uiImages[0], this.activeTargets[i].x - 10, this.activeTargets[i].y - 69, 0);
                    drawUnitInfo(g, this.activeTargets[i]);
                } else {
                    g.drawImage(this.uiImages[0], this.activeTargets[i].x - 10, this.activeTargets[i].y - 70, 0);
                    drawUnitInfo(g, this.activeTargets[i]);
                }
            } else {
                g.drawImage(this.uiImages[0], this.activeTargets[i].x - 10, this.activeTargets[i].y - 70, 0);
                drawUnitInfo(g, this.activeTargets[i]);
            }
		}
		++this.frameCounter;
	}

	/**
	 * Shared hit animation for battlePhase 5. Each call does one sub-step, and the last sub-step
	 * adds 1 to battlePhase. Without reflection, or when the hit is lethal or does no damage, it
	 * shows the number, returns units to their slots and ends. Otherwise part of the damage
	 * bounces back to the attacker first.
	 */
	private void animateAttack(Graphics g, BattleUnit attacker, BattleUnit defender, int damage) {
		if(this.needsInit) {
			this.animating = defender.hasReflect();
			this.animStartX = attacker.x;
			this.animStartY = attacker.y - 20;
			this.needsInit = false;
		}
		// Reflection is skipped when the hit kills the defender or the damage is 0 or less.
		if(!this.animating || defender.hp - damage <= 0 || damage <= 0) {
			switch(this.animPhase) {
			case 0:
				this.effectCount = 1;
				this.startEffect(this.numberImage, this.effectLife, this.effectX, this.effectY, this.effectDir);
				// After a hero's strike that kills, the target's coordinates are recorded and its
				// hp is set to 0.
				if(this.targetHit && this.targetMarks[ 0].hp <= damage) {
					this.targetXs[ 0] = this.targetMarks[ 0].x;
                    this.targetYs[ 0] = this.targetMarks[ 0].y;
                    this.setTargetCoords(targetXs, targetYs);
                    this.startEffect(this.numberImage, this.effectLife, this.effectX, this.effectY, this.effectDir);
                    this.targetMarks[ 0].hp = 0;
				}
                this.animPhase = 1;
                break;
            case 1:
            	// move every unit back to its slot
                for(int i = 0; i < heroes.length; ++i) {
                    Point pnt = getHeroSlot(heroes.length, i);
                    this.heroes[i].setPosition(pnt.posX, pnt.posY);
                    this.heroes[i].playAttack();
                }
                for(int i = 0; i < enemies.length; ++i) {
                    Point pnt = getEnemySlot(enemies.length, i);
                    this.enemies[i].setPosition(pnt.posX, pnt.posY);
                    this.enemies[i].sprite.setAction(0);
                }
                // Units stay in this sub-step until every floating number has finished.
                if(!this.effectActive) {
                    this.animPhase = 2;
                }
                break;
            case 2:
            	// finished this step
                this.animating = false;
                this.needsInit = true;
                this.animPhase = 0;
                ++this.battlePhase;
                break;
            }
		} else {
			switch(this.animPhase) {
			case 0:
				// Reflected damage is reflectRate percent of the hit, and the attacker cannot drop
				// below 1 hp. Example: damage 40 and reflectRate 25 give 10. An attacker with 8 hp
				// is left at 1.
				this.animDamage = damage * defender.reflectRate / 100;
				if(attacker.hp > this.animDamage) {
				    attacker.hp -= this.animDamage;
				} else {
				    attacker.hp = 1;
				}
				this.effectX[1] = this.animStartX;
				this.effectY[1] = this.animStartY;
				this.effectLife[1] = this.animDamage;
				// The reflected number goes the opposite way from the first number, so the two do
				// not overlap.
				if(this.effectDir[0] == 0) {
				    this.effectDir[1] = 1;
				} else {
				    this.effectDir[1] = 0;
				}
	            this.effectCount = 2;
	            this.animPhase  = 1;
	            return;
			case 1:
				SkillEffect.getInstance().drawSkill(g, 2, 1, this.animStartX, this.animStartY - 20);
                attacker.sprite.setAction(2);
                defender.sprite.setAction(2);
                // The reflected number is launched only after the skill effect has finished.
                if(SkillEffect.getInstance().isFinished()) {
                    this.animPhase = 2;
                    this.startEffect(this.numberImage, this.effectLife, this.effectX, this.effectY, this.effectDir);
                }
				return;
			case 2:
				if(!this.effectActive) {
				    this.animPhase = 3;
                }
				return;
			case 3:
				for(int i = 0; i < heroes.length; ++i) {
                    Point pnt = getHeroSlot(heroes.length, i);
                    this.heroes[i].setPosition(pnt.posX, pnt.posY);
                    this.heroes[i].playAttack();
                }
                for(int i = 0; i < enemies.length; ++i) {
                    Point pnt = getEnemySlot(enemies.length, i);
                    this.enemies[i].setPosition(pnt.posX, pnt.posY);
                    this.enemies[i].sprite.setAction(0);
                }
                this.animating = false;
                this.needsInit    = true;
                this.animPhase     = 0;
                ++this.battlePhase;
				return;
			}
		}
	}

	/**
	 * Draws and moves the floating numbers, one step per call. When no slot holds a value, all 5
	 * slots are parked at (-10, -10) with frames reset and the effect stops.
	 */
	private void updateEffects(Graphics g) {
		if(this.effectActive) {
			boolean flag = false;
			for(int i = 0; i < this.effectCount; ++i) {
			    if(this.effectLife[i] != 0) {
			        ++this.blinkCount;
			    }
			}
			if(this.blinkCount > 0) {
			    this.blinkCount = 0;
			} else {
			    flag = true;
			}
			if(flag) {
				for(int i = 0; i < 5; ++i) {
					this.effectX[i] = -10;
		            this.effectY[i] = -10;
		            this.effectFrame[i] = 0;
				}
				this.effectCount = 0;
	            this.effectActive   = false;
			} else {
				for(int i = 0; i < effectCount; i++) {
                    if(this.effectLife[i] != 0) {
                        GameUtils.drawNumber(g, this.effectLife[i], this.effectX[i], this.effectY[i], this.effectImage, 13, 13, 20);
                    }
                    // Direction 0 moves left, 1 moves right, and anything else rises 2 pixels per
                    // frame. A slot drops out after frame 10.
                    if(this.effectDir[i] == 0) {
                        this.effectFrames = 10;
                        this.effectX[i] -= this.effectDx[this.effectFrame[i]];
                        this.effectY[i] += this.effectDy[this.effectFrame[i]];
                        if(this.effectFrame[i] < this.effectFrames) {
                            ++this.effectFrame[i];
                        } else {
                            this.effectLife[i] = 0;
                        }
                    } else if(this.effectDir[i] == 1) {
                        this.effectFrames = 10;
                        this.effectX[i] += this.effectDx[this.effectFrame[i]];
                        this.effectY[i] += this.effectDy[this.effectFrame[i]];
                        if(this.effectFrame[i] < this.effectFrames) {
                            ++this.effectFrame[i];
                        } else {
                            this.effectLife[i] = 0;
                        }
                    } else {
                        this.effectFrames = 10;
                        this.effectY[i] -= 2;
                        if(this.effectFrame[i] < this.effectFrames) {
                            ++this.effectFrame[i];
                        } else {
                            this.effectLife[i] = 0;
                        }
                    }
                }
			}
		}
	}

	/**
	 * Points the effect at the given arrays and turns it on. effectCount must already say how many
	 * slots to run.
	 */
	private void startEffect(Image img, int[] lifetime, int[] x, int[] y, int[] dir) {
		this.effectImage  = img;
		this.effectLife   = lifetime;
		this.effectX      = x;
		this.effectY      = y;
		this.effectActive = true;
		this.effectDir    = dir;
	}

	// === State 5: Hero attack sequence ===
	private void updateAttackPhases(Graphics g) {
		switch(battlePhase) {
		case 0:
			this.activeHero.sprite.setAction(4);
            this.damage        = 0;
            // The number's start point is set only when no effect is running, so a running number
            // is not moved.
            if(!this.effectActive) {
                effectX[0] = targetMarks[0].x - 20;
                effectY[0] = targetMarks[0].y - 20;
            }
            this.battlePhase = 1;
			return;
		case 1:
			this.battlePhase = 2;
			return;
		case 2:
			this.activeHero.setPosition(targetMarks[0].x + GameState.heroAttackOffset, targetMarks[0].y);
            // Damage is the rolled attack reduced by the target's armor percent. Example: armor 20
            // and a roll of 50 give 40. A critical with critBonus 150 adds 40 * 50 / 100 = 20, for
            // 60.
            this.damage = (100 - targetMarks[0].armor) * (GameUtils.randomInt(this.activeHero.attackMax - this.activeHero.attackMin) + this.activeHero.attackMin) / 100;
            if(GameUtils.rollChance(this.activeHero.critChance)) {
                this.hitFlash = true;
                this.damage += this.damage * (this.activeHero.critBonus - 100) / 100;
            }
            this.battlePhase = 3;

			return;
		case 3:
			if(this.activeHero.isAnimDone()) {
                this.battlePhase = 4;
                effectX[0] = targetMarks[0].x - 20;
                effectY[0] = targetMarks[0].y - 20;
                effectLife[0] = this.damage;
                effectDir[0] = 0;
                effectCount  = 1;
                this.startEffect(this.numberImage, effectLife, effectX, effectY, effectDir);
                this.activeHero.sprite.setAction(4);
                targetMarks[0].setPose(0);
                this.targetHit = true;
                return;
            }
			break;
		case 4:
			if(!this.effectActive) {
				// hp is clamped at 0, and for a kill the target's coordinates are stored.
				if(targetMarks[0].hp > this.damage) {
					targetMarks[0].hp -= this.damage;
			    } else {
                	targetMarks[0].hp = 0;
	                this.targetXs[ 0] = this.targetMarks[ 0].x;
	                this.targetYs[ 0] = this.targetMarks[ 0].y;
	                this.setTargetCoords(this.targetXs, this.targetYs);
			    }
                this.damage = 0;
                this.battlePhase = 8;
            }
			return;
		case 6:
			if(!this.effectActive) {
				if(targetMarks[0].hp > this.damage) {
					targetMarks[0].hp -= this.damage;
			    } else {
			    	targetMarks[0].hp = 0;
    	            this.targetXs[0] = this.targetMarks[0].x;
                    this.targetYs[0] = this.targetMarks[0].y;
                    this.setTargetCoords(this.targetXs, this.targetYs);
			    }
                this.battlePhase = 7;
            }
			return;
		case 5:
			this.animateAttack(g, this.activeHero, targetMarks[0], this.damage);
			return;
		case 7:
			// Without extra turns the units go back to their slots and the sequence moves on to
			// phase 8.
			if(this.activeHero.extraTurns <= 0) {
				for(int i = 0; i < heroes.length; ++i) {
                    Point pnt = getHeroSlot(heroes.length, i);
                    this.heroes[i].setPosition(pnt.posX, pnt.posY);
                    this.heroes[i].playAttack();
				}
				++this.battlePhase;
                return;
            }
			// An extra turn plays the skill effect for turnType at the hero. Then a number rises,
			// everyone returns to their slots and extraTurns goes down by 1.
			if(this.healStep == 0) {
				if(this.activeHero.hp > 0) {
				    this.activeHero.hp = this.activeHero.hp;
				} else {
				    this.activeHero.hp = 1;
				}
				this.healStep = 1;
	            return;
            }
			else if(this.healStep == 1) {
				SkillEffect.getInstance().drawSkill(g, this.turnType, 2, this.activeHero.x, this.activeHero.y);
                if(!this.effectActive && SkillEffect.getInstance().isFinished()) {
                    this.healStep = 2;
                    this.effectX[0]  = this.activeHero.x;
                    this.effectY[0]  = this.activeHero.y;
                    this.effectLife[0]  = 0;
                    this.effectDir[0]  = 1;
                    this.effectCount   = 1;
                    this.startEffect(this.numberImage, this.effectLife, this.effectX, this.effectY, this.effectDir);
                }
                return;

            } else
			if(this.healStep == 2) {
				if(!this.effectActive) {
				    this.healStep = 3;
                }
				return;
            }
			else if(this.healStep == 3) {
                for(int i = 0; i < heroes.length; ++i) {
                    Point pnt = getHeroSlot(heroes.length, i);
                    this.heroes[i].setPosition(pnt.posX, pnt.posY);
                    this.heroes[i].playAttack();
                }
				--this.activeHero.extraTurns;
                this.healStep = 0;
                ++this.battlePhase;
                return;
            }
			return;
		case 8:
			for(int i = 0; i < heroes.length; i++) {
				Point pnt = getHeroSlot(heroes.length, i);
				heroes[i].setPosition(pnt.posX, pnt.posY);
				heroes[i].playAttack();
			}
			for(int i = 0; i < enemies.length; i++) {
				Point pnt = getEnemySlot(enemies.length, i);
				enemies[i].setPosition(pnt.posX, pnt.posY);
				enemies[i].sprite.setAction(0);
			}
			this.activeHero.active = true;
			this.frameCounter  = 0;
			++this.turnCounter;
			this.attackStep    = 0;
			this.selectedSlot  = 0;
			this.menuIndex     = 0;
			this.battlePhase   = 0;
			// After the round check, the battle ends (state 7), the enemies act (state 5 with
			// battleOver), or the next ready hero starts (state 2).
			if(this.finishBattleRound()) {
				sceneState = 7;
				return;
			}
			if(this.getReadyHeroes().length == 0) {
				this.battleOver = true;
	            setState((byte)5);
	            return;
            }
			setState((byte)2);
			return;
		}
		return;
	}

	// === State 5: Enemy turn ===
	private void updateTurnTransition(Graphics g) {
		if(this.enemyIndex < this.aliveEnemies.length && this.getAliveHeroes().length > 0) {
			// 敌方单位
			if(this.aliveEnemies[enemyIndex].stunTurns <= 0) {
                if(!this.enemyTurn && !this.enemyAttacking) {
                	Entity enemy = this.aliveEnemies[this.enemyIndex];
                    boolean skillCheckOK;
                    // The enemy's stamina is a percent chance, and the roll also requires a sprite
                    // action above 5. Either outcome leads into updateEnemyAttack.
                    if(GameUtils.randomInt(100) < enemy.stamina && enemy.sprite.action > 5) {
                    	skillCheckOK = true;
                    } else {
                    	skillCheckOK = false;
                    }
                    if(!skillCheckOK) {
                        this.enemyTurn = true;
                    } else {
                        this.enemyAttacking = true;
                    }
                }
                if(this.enemyAttacking) {
                    this.updateEnemyAttack(g);
                }
                if(this.enemyTurn) {
                    this.updateEnemyAttack(g);
                }
			} else {
				// a stunned enemy loses its action, and its stun counts down
				--this.aliveEnemies[this.enemyIndex].stunTurns;
				++this.enemyIndex;
			}
        }
		else {
			if(!this.finishBattleRound()) {
				for(int i = 0; i < heroes.length; ++i) {
                    if(this.heroes[i].stunTurns > 0) {
                        --this.heroes[i].stunTurns;
                    }
                }
                this.battleOver    = false;
                this.enemyIndex = 0;
                setState((byte)2);
                // Clearing active lets getReadyHeroes offer every living hero again in the new
                // round.
                for(int i = 0; i < aliveHeroes.length; ++i) {
                    this.aliveHeroes[i].active = false;
                }
                this.getReadyHeroes();
                for(int i = 0; i < this.heroes.length; ++i) {
                    this.heroes[i].defending = false;
                }
                return;
            }
			// The battle ended during the enemy turns, so the result flow takes over.
			sceneState = 7;
		}

	}

	/**
	 * One enemy attack, one step per frame. It picks a hero, moves the enemy beside it, rolls hit
	 * and double damage, plays the shared animation, then applies damage.
	 */
	private void updateEnemyAttack(Graphics g) {
		if(this.needsDamageCalc) {
			// pick a random hero and roll the hit against its guard
			this.heroIndex = GameUtils.randomInt(this.getAliveHeroes().length);
			if(this.heroIndex < this.aliveHeroes.length) {
				BattleUnit attacker = this.getAliveEnemies()[this.enemyIndex];
				int roll = GameUtils.randomInt(attacker.attackMax - attacker.attackMin) + attacker.attackMin;
				Role target = this.aliveHeroes[this.heroIndex];
				// Guard is a percent reduction, scaled by (1 + guardBonus) while defending.
				// Example: roll 30, guardRate 20 and guardBonus 1 while defending give 30 * 60 /
				// 100 = 18. The result is raised to at least 1.
				this.damage = roll * (100 - (target.defending ? target.guardRate + target.guardRate * target.guardBonus : target.guardRate)) / 100;
			} else {
				this.damage = 0;
			}
			if(this.damage <= 0) {
				this.damage = 1;
			}
			this.needsDamageCalc = false;
		}
		// The phases run 0 to 4 in order, then 5 (the shared attack animation, which advances
		// battlePhase to 6), then 6 and 8, or 0 again for an extra turn. Phase 8 hands off to the
		// next enemy.
		switch(this.battlePhase) {
		case 0:
			this.aliveEnemies[this.enemyIndex].sprite.setAction(3);
			this.aliveEnemies[this.enemyIndex].setPosition(this.aliveHeroes[this.heroIndex].x - GameState.enemyAttackOffset, this.aliveHeroes[this.heroIndex].y);
			this.aliveHeroes[this.heroIndex].sprite.setAction(4);
            this.battlePhase = 1;
			return;
		case 2:
			this.battlePhase = 3;
			break;
		case 1:
			// The sprite is moved onto the unit's position at its second-to-last frame. The phase
			// moves on when frameCount equals lastFrame + 1.
			if(this.aliveEnemies[this.enemyIndex].sprite.frameIndex() == this.aliveEnemies[this.enemyIndex].sprite.frameCount() - 1 - 1) {
				this.aliveEnemies[this.enemyIndex].sprite.moveTo(this.aliveEnemies[this.enemyIndex].x, this.aliveEnemies[this.enemyIndex].y);
			}
			if(this.aliveEnemies[this.enemyIndex].sprite.frameCount() == this.aliveEnemies[this.enemyIndex].sprite.lastFrame + 1) {
			    this.battlePhase = 2;
			}
			return;
		case 3:
			g.setColor(255, 0, 0);
			boolean hit = false;
			int roll = GameUtils.randomInt(100);
			// A roll below 90 hits. A miss sets damage to 0, and a hit that rolls below 5 doubles
			// the damage.
			if(roll > -1 && roll < 90) {
			    hit = true;
	        }
			if(!hit) {
			    this.damage = 0;
                this.aliveHeroes[this.heroIndex].playAttack();
            } else {
            	hit = false;
            	roll = GameUtils.randomInt(100);
            	if(roll > -1 && roll < 5) {
            	    hit = true;
            	}
                if(hit) {
                    this.damage <<= 1;
                } else {
                	if(GameUtils.rollChance(0)) {
                	    this.critPending = true;
                	}
                }
            }
			// The number starts 20 pixels above the target hero and moves right.
			this.effectX[0] = this.aliveHeroes[this.heroIndex].x;
            this.effectY[0] = this.aliveHeroes[this.heroIndex].y - 20;
            this.effectLife[0] = this.damage;
            this.effectDir[0] = 1;
            this.effectCount   = 1;
            this.targetHit     = false;

            this.battlePhase = 4;
			return;
		case 4:
			if(!this.critPending) {
                this.aliveEnemies[this.enemyIndex].setPosition(this.aliveEnemies[this.enemyIndex].x, this.aliveEnemies[this.enemyIndex].y);
                this.battlePhase = 5;
                return;
            }
			return;
		case 5:
			this.animateAttack(g, this.aliveEnemies[this.enemyIndex], this.getAliveHeroes()[this.heroIndex], this.damage);
			return;
		case 6:
			if(!this.critPending) {
				// A hit that leaves hp above 0 plays the hurt reaction. A lethal one sets hp to 0
				// and action 4.
				if(this.aliveHeroes[this.heroIndex].hp > this.damage) {
					this.aliveHeroes[this.heroIndex].hp -= this.damage;
				    this.aliveHeroes[this.heroIndex].playAttack();
			    } else {
					this.aliveHeroes[this.heroIndex].sprite.setAction(4);
                    this.aliveHeroes[this.heroIndex].hp = 0;
			    }
            }
			if(this.aliveEnemies[this.enemyIndex].extraTurns <= 0) {
			    this.battlePhase = 8;
			} else {
				// an extra turn is spent on another attack, at a newly chosen hero
				--this.aliveEnemies[this.enemyIndex].extraTurns;
				this.needsDamageCalc = true;
				this.battlePhase = 0;
			}
			return;
		case 7:
			return;
		// Clears the per-attack state and passes the turn to the next enemy.
		case 8:
			this.critPending = false;
            this.enemyTurn     = false;
            this.needsDamageCalc     = true;
            this.frameCounter      = 0;
            this.heroIndex         = 0;
            this.attackStep        = 0;
            this.targetIndex       = 0;
            this.battlePhase        = 0;
            ++this.enemyIndex;
			return;
		}
		return;
	}

	private void setTargetCoords(int[] x, int[] y) {
		this.targetXs = x;
		this.targetYs = y;
	}

	/**
	 * Returns true when any enemy has its alive flag set.
	 */
	private boolean hasPendingEnemy() {
		for(int i = 0; i < enemies.length; i++) {
		    if(enemies[i].alive) {
		        return true;
		    }
		}
		return false;
	}

	/**
	 * Returns true and sets state 7 when either side has no living units. Defeat is checked first.
	 * Victory rolls the drops and credits gold and exp. Otherwise it returns false.
	 */
	private boolean finishBattleRound() {
		int i = 0;
		if(this.getAliveHeroes().length == 0) {
			for(i = 0; i < heroes.length; i++) {
			    heroes[i].defending = false;
			}
			for(i = 0; i < enemies.length; i++) {
			    Point pnt = getEnemySlot(enemies.length, i);
                enemies[i].setPosition(pnt.posX, pnt.posY);
                enemies[i].sprite.setAction(0);
			}
			sceneState = 7;
			return true;
		}
		if(this.getAliveEnemies().length == 0) {
			for(i = 0; i < heroes.length; ++i) {
                heroes[i].defending = false;
            }
			// Drops are rolled only against the first enemy. Each dropChance is a percent chance,
			// and the dropItem beside it is the id stored on success.
			Entity enemy = enemies[0];
			int[] items = new int[3];
			int rand1 = GameUtils.randomInt(99);
            if(rand1 < enemy.dropChance1) {
            	items[0] = enemy.dropItem1;
            }
            rand1 = GameUtils.randomInt(100);
            if(rand1 < enemy.dropChance2) {
                items[1] = enemy.dropItem2;
            }
            rand1 = GameUtils.randomInt(100);
            if(rand1 < enemy.dropChance3) {
                items[2] = enemy.dropItem3;
            }
            this.droppedItems = items;
            // goldGain and expGain are added to, not assigned. They go back to 0 only in
            // reset().
            for(i = 0; i < enemies.length; i++) {
                // Example: enemies worth 10 and 15 gold add 25 to goldGain.
                goldGain += enemies[i].gold;
                expGain += enemies[i].exp;
            }
            // goldGain goes to the first player's gold only, while expGain is added to the exp of
            // every party member.
            GameState.players[0].gold += goldGain;
            for(i = 0; i < GameState.party.length; i++) {
            	GameState.party[i].exp += expGain;
            }
            sceneState = 7;
            return true;
		}
		return false;
	}

	/**
	 * Fixed hero positions on the right side for a party of 1 to 3. Example: index 1 of 2 is (135,
	 * 140). Any other count or index gets (0, 0).
	 */
	private static Point getHeroSlot(int total, int index) {
    	if(total == 1) {
    		if(index == 0) {
    			return new Point(150, 150);
    		}
    		return new Point(0, 0);
    	}
    	else if(total == 2) {
    		if(index == 0) {
    			return new Point(135, 100);
    		}
    		else if(index == 1) {
    			return new Point(135, 140);
    		}
    		return new Point(0, 0);
    	}
    	else if(total == 3) {
    		if(index == 0) {
    		    return new Point(140, 79);
    		}
    		else if(index == 1) {
    		    return new Point(130, 112);
    		}
    		else if(index == 2) {
    		    return new Point(120, 153);
    		}
    		return new Point(0, 0);
    	}
    	else {
    		return new Point(0, 0);
    	}
    }

	/**
	 * Item use: the cursor moves over living heroes, starting on the first. It does nothing during
	 * enemy turns.
	 */
	private void beginTargeting() {
		if(this.battleOver) {return;}
		this.targets = getAliveHeroes();
		this.targetMarks    = new BattleUnit[1];
		this.activeTargets  = new BattleUnit[1];
		for(int i = 0; i < activeTargets.length; i++) {
		    this.activeTargets[i] = this.targets[i];
		}
		this.targetCount = this.targets.length;
		setState((byte)4);

	}

	/**
	 * Rebuilds the aliveEnemies cache from enemies that are not idle, keeping their order, and
	 * returns it.
	 */
	private Entity[] getAliveEnemies() {
		Vector vec = new Vector();
		for(int i = 0; i < enemies.length; i++) {
			if(!enemies[i].isIdle()) {
			    vec.addElement(enemies[i]);
			}
		}
		vec.trimToSize();
		this.aliveEnemies = new Entity[vec.size()];
		for(int i = 0; i < vec.size(); i++) {
			this.aliveEnemies[i] = (Entity) vec.elementAt(i);
		}
		vec.removeAllElements();
		return this.aliveEnemies;
	}

	/**
	 * Rebuilds the aliveHeroes cache from heroes whose isFinished() is false and returns it. Each
	 * call makes a new array.
	 */
	private Role[] getAliveHeroes() {
		Vector<Role> vec = new Vector<Role>();
		for(int i = 0; i < heroes.length; i++) {
			if(!this.heroes[i].isFinished()) {
			    vec.addElement(this.heroes[i]);
			}
		}
		vec.trimToSize();
		this.aliveHeroes = new Role[vec.size()];
		for(int i = 0; i < vec.size(); i++) {
			this.aliveHeroes[i] = (Role) vec.elementAt(i);
		}
		vec.removeAllElements();
		return this.aliveHeroes;
	}

	/**
	 * Stunned living heroes are marked active so they lose their turn. Heroes not yet active are
	 * ready. If none is ready, the enemies' turns start. Otherwise the first ready hero becomes
	 * activeHero.
	 */
	private Role[] getReadyHeroes() {
		Vector vec = new Vector();
        for(int i = 0; i < this.getAliveHeroes().length; ++i) {
            if(this.getAliveHeroes()[i].stunTurns > 0) {
            	this.getAliveHeroes()[i].active = true;
            }
            if(!this.getAliveHeroes()[i].active) {
            	vec.addElement(this.getAliveHeroes()[i]);
            }
        }
        vec.trimToSize();
        this.readyHeroes = new Role[vec.size()];
        for(int i = 0; i < this.readyHeroes.length; ++i) {
        	this.readyHeroes[i] = (Role) vec.elementAt(i);
        }
        vec.removeAllElements();
        if(this.readyHeroes.length == 0) {
        	this.battleOver = true;
            setState((byte)5);
        }
		else {
			// The active hero is found by id through indexOfActiveHero. The first hero with
			// a matching id wins, so roleTypes are expected to differ.
			this.turnType  = this.readyHeroes[0].id;
			this.activeHero = this.heroes[this.indexOfActiveHero()];
		    this.pendingCount = (byte)this.readyHeroes.length;
        }
		return this.readyHeroes;
	}

	/**
	 * Fixed enemy positions on the left side for 1 to 5 enemies. With 4 or 5, the extra enemies
	 * form a second column at x 90 and x 80. Any other count or index gets (0, 0).
	 */
	private static Point getEnemySlot(int total, int index) {
        if(total == 1) {
            if(index == 0) {
            	return new Point(27, 150);
            }
            return new Point(0, 0);
        }
        else if(total == 2) {
            if(index == 0) {
            	return new Point(37, 80);
            }
            else if(index == 1) {
            	return new Point(27, 135);
            }
            return new Point(0, 0);
        }
        else if(total == 3) {
            if(index == 0) {
            	return new Point(47, 80);
            }
            else if(index == 1) {
            	return new Point(42, 113);
            }
            else if(index == 2) {
            	return new Point(33, 143);
            }
            return new Point(0, 0);
        }
        else if(total == 4) {
            if(index == 0) {
            	return new Point(50, 160);
            }
            else if(index == 1) {
            	return new Point(40, 195);
            }
            else if(index == 2) {
            	return new Point(30, 235);
            }
            else if(index == 3) {
            	return new Point(90, 160);
            }
            return new Point(0, 0);
        }
        else if(total == 5) {
            if(index == 0) {
                return new Point(50, 160);
            }
            else if(index == 1) {
                return new Point(40, 195);
            }
            else if(index == 2) {
                return new Point(30, 235);
            }
            else if(index == 3) {
                return new Point(90, 160);
            }
            else if(index == 4) {
                return  new Point(80, 200);
            }
            return new Point(0, 0);
        }
        else {
        	return new Point(0, 0);
        }
    }
}
