/*
 * Runs the game on one canvas: the constructor starts a thread whose loop ticks the current mode,
 * asks for a repaint and pads each tick to GameState.cellSize milliseconds, while the platform's
 * key and paint callbacks read and change the same static state. gameState picks the top-level
 * mode (splash, main screen, staged loading, map, battle, sound prompt); on the map, subState
 * picks the sub-mode and moveState decides whether the script interpreter, the player or a running
 * scripted action owns the frame. The script interpreter gets this canvas on each runOpcode call,
 * and the public methods that scroll, shake, walk characters, spawn or remove NPCs and chasers, or
 * start battles and map loads only set up state that later ticks carry out. Loading is spread over
 * many ticks keyed on loadPercent, and a save is written and read back field by field in one fixed
 * order.
 */
package com.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.MapObject;

/**
 * Runs as its own Runnable: the constructor starts a Thread on this object, and run loops for as
 * long as running is true.
 */
public final class GameCanvas extends Canvas implements Runnable {

   /**
    * NPC picked by setNpcDirection or selectNpcAndShowDialog; when several stages share the group,
    * the last match in the list wins. The waits in subState 9 and 11 end only while it is set, and
    * no code here sets it back to null.
    */
   private Creature selectedNpc;
   private static GameMIDlet midlet;
   private ReservedStub[] effects;
   static GameMenu gameMenu;
   static MessageBox messageBox;
   static MusicPlayer musicPlayer;
   /**
    * Main screen that is drawn and fed keys in gameState 4; it is created at 20% of the first load
    * and again, with state 1, each time gameState 8 leaves the map.
    */
   private MainCanvas subScreen;
   private static ScriptInterpreter scriptInterpreter;
   private BattleScreen battleScreen;
   /**
    * Pixels the moving character advances on each call of movePlayerTowardTarget. keyPressed sets
    * it to 7 and a key release on the map sets it to 0, so the player moves only while a key is
    * held; scripted walks overwrite it with their speed, and a trigger sets it to 0 to stop the
    * player where it stands.
    */
   private int moveStep;
   public static byte missionId;
   /**
    * Map being shown: startLoading sets it and loadMissionData builds the map file name from it.
    * It is saved as a single byte, so a map id of 130 reads back as -126.
    */
   public static int mapId;
   public static Image shadowImage;
   /**
    * Top-level mode read by run, paint and keyPressed: 1 to 3 splash, 4 main screen, 5 staged
    * loading, 6 map, 7 battle, 8 a one-tick return to the main screen, 9 the sound prompt; 0 only
    * collects garbage when painted and 11 neither ticks nor draws anything.
    */
   public static byte gameState = 0;
   /**
    * Sub-mode of the map (gameState 6): 1 free walking, 2 message box or sprite over a player, 3
    * stats, 4 menu, 6 full-screen message, 7 camera scroll, 8 scripted walk, 9 and 11 waits on an
    * NPC, 13 the save and recover menu, 17 the slide frame; 0 collects garbage on every tick and
    * paint.
    */
   public static byte subState = 0;
   /**
    * Sprite state the moving character is driven to. The odd values 1, 3, 5 and 7 walk down, up,
    * left and right (y grows, y shrinks, x shrinks, x grows in movePlayerTowardTarget), and the
    * even value one below each is standing in that facing.
    */
   private static int direction = 0;
   /**
    * Who owns a map tick: 0 lets the script interpreter run an opcode each tick and makes
    * keyPressed drop every key, 1 gives walking to the player, and 2 means a scripted action such
    * as a scroll or walk is running and ends by setting it back to 0 or 1.
    */
   public static byte moveState = 0;
   /**
    * Entry handed to readWordAt; the cast to byte at each call wraps values above 127, so an entry
    * parsed as 200 arrives as -56.
    */
   public static int scriptEntry;
   private boolean shaking = false;
   private boolean ready = false;
   public static boolean soundEnabled = true;
   private byte lastKeyState;
   private static String[] messages;
   /**
    * One sprite shared by the bubble over hoverNpc and by the sprite drawn over a player in
    * subState 2; each draw sets its state first and resets it afterwards, so neither use sees the
    * other's state.
    */
   private AnimatedSprite bubbleSprite;
   private Image[] images;
   private static int resetCount;
   /**
    * Chooses moveState when a scroll reaches its target: true hands the frame back to the script
    * (0), false to the player (1). Both scroll methods set it to true.
    */
   private boolean scrollEnd;
   /**
    * True while a save is being restored. It changes what the first load, enterGameplay and the
    * map load do, and the map load clears it once it reaches 100%.
    */
   public static boolean loadingSave = false;
   public static int retries;
   public static boolean freshLoad;
   public static boolean inGame;
   private SplashScreen splash;
   /**
    * Highlighted row of the subState 13 menu, only ever 0 (save) or 1 (recover all).
    */
   private int saveSlot;
   /**
    * Switches the subState 13 view from the two-row menu to the success box; the next confirm key
    * closes the menu.
    */
   private boolean saveSucceeded = false;
   private static boolean dataReady = false;
   private static boolean running;
   /**
    * Which loader the loading mode runs: 0 the first start-up, 1 a map load, 2 a battle load, 3 a
    * plain count to 100 that then moves to gameState 11.
    */
   private static byte loadPhase;
   /**
    * NPC whose object the player last bumped into; paint draws a bubble over it during free
    * walking, and any non-zero key press clears it.
    */
   private Creature hoverNpc;
   private int lastKey = 9999;
   /**
    * Progress of the current load in steps of 5, capped at 100 by run. The loaders switch on its
    * exact value, so each step runs on exactly one tick, and a finished phase sets it back to 0
    * for the next load.
    */
   static int loadPercent;
   /**
    * Item table of up to three entries, allocated at 50% of the first load; itemCount says how
    * many entries serializeSave writes and loadSave reads.
    */
   private static int[] itemIds;
   private static int[] itemCounts;
   private static byte[] itemFlags;
   private static byte itemCount;
   private static boolean soundDisabled = false;
   /**
    * Camera target of the subState 7 scroll, already clamped to the map by scrollTo.
    */
   private int scrollX;
   private int scrollY;
   private int scrollSpeed;
   private int waitCounter = 0;
   private boolean autoScroll = false;
   /**
    * Shake state used by run in map mode: shakeTick counts up to shakeDuration, shakeAmplitude is
    * the current vertical offset and shakeDecay how much that offset shrinks after each
    * down-and-up pair.
    */
   private int shakeTick;
   private int shakeDuration;
   private int shakeAmplitude;
   private int shakeDecay;
   /**
    * Scripted walk data: setMoveTarget fills the target point with moveType 0, setWalkTarget fills
    * walkDir, walkSteps and walkProgress with moveType 1; both share walkSpeed and walkFacing.
    */
   private int moveTargetX;
   private int moveTargetY;
   private int moveType;
   /**
    * 1-based index into GameState.players of the character movePlayerTowardTarget moves; free
    * walking sets it to 1, and every use subtracts 1, so 0 is never a valid value.
    */
   private static int activeIndex;
   private int walkDir;
   private int walkSteps;
   private int walkSpeed;
   private int walkFacing;
   private int walkProgress;
   private int talkTimer;
   /**
    * Standing sprite state worked out by setDirectionFromKey for the next NPC sprite update.
    */
   private byte npcDirection;
   private boolean keyLocked = false;
   private boolean fadeFinished = false;
   private static boolean battleFlag = false;
   /**
    * Scratch result of the latest obstacle, trigger or action-key search; what it holds depends on
    * which method set it last.
    */
   private MapObject touchedObject;
   /**
    * Trigger of type 2 the player is still standing on, so moving inside it does not fire it
    * again; null when the player touches no such trigger.
    */
   private MapObject lastTouchedObject;
   private Rect bounds;
   /**
    * Set when a trigger's script starts and cleared only on a tick where the player touches no
    * trigger at all, so stepping straight from one trigger onto another starts nothing new.
    */
   private boolean buttonPressed = false;
   /**
    * The camera follows within stepTiles steps of moveStep pixels past the screen middle: with
    * moveStep 7 that band is 6 * 7 - 1 = 41 pixels beyond the middle line.
    */
   private int stepTiles = 6;
   /**
    * Field initialisers run in order and moveStep is still 0 at this point, so stepRange starts at
    * 0 and the corner-slide camera band is only as wide as the slide itself.
    */
   private int stepRange = this.stepTiles * this.moveStep;
   private Rect hitRect;
   /**
    * 1-based player index and sprite state for the sprite drawn over a player in subState 2, both
    * set by openSubScreen.
    */
   private int spriteTarget;
   private int spriteFrame;
   static boolean showSprite = false;
   /**
    * Makes paint draw the message box in subState 2; showMessage sets it and openSubScreen clears
    * it.
    */
   private static boolean showMessageBox = false;
   /**
    * While set, the map mode paints the whole screen black over the map.
    */
   private boolean screenDim = false;
   /**
    * Runs the flash in paint, with flashCount counting its paints.
    */
   private boolean flashing = false;
   private int flashCount;
   private static boolean showEffect;
   /**
    * Battle stage number handed to BattleScreen.setUnits at 10% of the battle load.
    */
   private int battleStage;
   public static int battleParam;
   private boolean sceneLocked = false;
   /**
    * Scratch storage for setChaserRect while it builds a chaser's blocking rectangles; being
    * static, every call shares them.
    */
   private static Rect[] blockRects;
   private static Rect[] frameRects;
   private static Rect tempBlock;
   private static MapObject[] mapObjectList;
   /**
    * Per-paint counts for renderSprites: drawCount starts as the total of the four lists and ends
    * as the number of entries actually drawn.
    */
   private int drawCount = 0;
   private int heroCount = 0;
   private int npcCount = 0;
   private int entityCount = 0;
   private int objectCount = 0;
   /**
    * Scratch state of the insertion sort in renderSprites.
    */
   private int sortIndex;
   private int sortPass;
   private Renderable sortTemp;
   private Renderable[] renderables;
   /**
    * Slot of player id 1 in the draw list, recorded while the list is collected.
    */
   private int playerRenderIndex = 0;
   private int hiddenCount = 0;
   /**
    * Progress of the circular wipe drawn by drawSpinner, advanced by 2 on each map paint while
    * wipeActive is set.
    */
   private static int wipeStep;
   private static boolean frameLocked = false;
   private static boolean wipeActive;
   /**
    * Draws a 20-pixel black band across the top and the bottom of the map view.
    */
   private boolean overlayEnabled;
   /**
    * Whether the map, its sprites and the map name are drawn. enterGameplay clears it for a new
    * game and sets it for a save restore, and step 60 of every map load sets it.
    */
   private static boolean showInfo = false;
   /**
    * NPC effectState values read from a save: savedIds holds the variants and savedFlags the
    * matching states, restored at step 70 of the map load.
    */
   private static byte[] savedFlags;
   private static int[] savedIds;
   private Image portrait;
   private int portraitX;
   private int portraitY;
   private byte portraitFrame;
   private byte portraitState;
   private byte portraitTimer;
   /**
    * Music track that was playing when the game paused, replayed by resumeGame.
    */
   private byte savedTrack;
   /**
    * While set, paint shows only the pause screen and the next key press resumes instead of
    * acting.
    */
   private boolean paused = false;


   public GameCanvas(GameMIDlet gameMidlet) {
      midlet = gameMidlet;
      this.setFullScreenMode(true);
      running = true;
      this.splash = new SplashScreen();
      // gameState is set before the thread starts, so the first tick already runs the splash.
      gameState = 1;
      (new Thread(this)).start();
   }

   /**
    * Opens the save and recover menu; it is drawn and answers keys only while gameState is 6.
    */
   public static void setMenuState() {
      subState = 13;
   }

   /**
    * Closes the save and recover menu back to free walking, with the cursor on row 0 and the
    * success view cleared.
    */
   private void resetMenuCursor() {
      this.saveSucceeded = false;
      this.saveSlot = 0;
      subState = 1;
   }

   /**
    * The app is always destroyed with true and then reports itself destroyed to the platform,
    * whatever is passed.
    */
   public static void exitGame(boolean unconditional) throws MIDletStateChangeException {
      midlet.destroyApp(true);
      midlet.notifyDestroyed();
   }

   /**
    * Restarts music track 0 from its beginning by stopping whatever plays first.
    */
   public static void switchScreen() {
      musicPlayer.stop();
      musicPlayer.play(0);
   }

   /**
    * Starts a new game from GameState.startMap's script, or hands a save to GameMenu.loadGame. The
    * new-game branch goes straight to map mode with moveState 0, so the first map ticks run the
    * script's opening opcodes before the player can move, and showInfo stays false, hiding the map
    * until a map load sets it.
    */
   public static void enterGameplay() {
      if(!loadingSave) {
         battleFlag = false;
         missionId = 1;
         showInfo = false;
         // The script must be loaded before readWordAt positions the interpreter at scriptEntry
         // inside it.
         scriptInterpreter.loadScript(GameState.startMap);
         scriptInterpreter.readWordAt((byte)scriptEntry);
         gameState = 6;
         subState = 1;
         moveState = 0;
      } else {
         showInfo = true;
         GameMenu.loadGame(GameState.recordStore, GameState.storeName, GameState.pool);
      }

   }

   /**
    * Each pass ticks the current mode, requests a repaint, then sleeps the rest of
    * GameState.cellSize milliseconds: with a cell size of 80 and a tick of 30 ms it sleeps 50, and
    * a tick slower than the cell size starts the next at once. An InterruptedException from the
    * sleep is printed and the loop goes on; any other exception leaves run and ends the thread.
    */
   public final void run() {
      while(running) {
         try {
            long startTime = System.currentTimeMillis();
            switch(gameState) {
            case 0:
               break;
            case 1:
               this.splash.tick();
               break;
            case 2:
               this.splash.tick();
               break;
            case 3:
               this.splash.tick();
               break;
            case 4:
               break;
            case 5:
               // The percentage rises by 5 before the steps run, so the first tick runs the 5%
               // step and a full phase takes 20 ticks to reach 100.
               if(loadPercent < 100) {
                  loadPercent += 5;
               }
               // First start-up: game data, music, fonts, UI images, menus, the message box and
               // the script interpreter are built one slice per tick. Later slices rely on earlier
               // ones, such as 35% and 40% filling image arrays of the GameMenu built at 30%, and
               // 65% using the interpreter built at 60%.
               switch(loadPhase) {
               case 0:
                  System.out.println("0101");
                  switch(loadPercent) {
                  case 5:
                     GameState.init();
                     break;
                  case 15:
                     musicPlayer = new MusicPlayer();
                     break;
                  case 20:
                     this.subScreen = new MainCanvas();
                     BitmapFont.getInstance().load("font");
                     break;
                  case 25:
                     this.images = new Image[2];
                     for(int i = 0; i < this.images.length; ++i) {
                        this.images[i] = GameUtils.loadImage(new StringBuffer("/ui/shui_").append(i).append(".png").toString());
                     }
                     break;
                  case 30:
                     gameMenu = new GameMenu();
                     messages = new String[] { "敌人总是会随机选择角色攻击", "当地图上的怪物被杀完之后,可以回前一张地图,然后再回来就又有怪了", "——游戏小提示" };
                     break;
                  case 35:
                     for(int i = 0; i < gameMenu.statusImages.length; ++i) {
                        gameMenu.statusImages[i] = GameUtils.loadImage(new StringBuffer("/ui/u").append(i).append(".png").toString());
                     }
                     break;
                  case 40:
                     for(int i = 0; i < gameMenu.levelImages.length; ++i) {
                        gameMenu.levelImages[i] = GameUtils.loadImage(new StringBuffer("/ui/ui").append(i).append(".png").toString());
                     }
                     this.moveStep = 7;
                     break;
                  case 45:
                     shadowImage = GameUtils.loadImage("/yinying1.png");
                     GameUtils.loadImage("/yinying2.png");
                     break;
                  case 50:
                     this.bubbleSprite = new AnimatedSprite("/spx/b.sprite", "/spx/b.png");
                     itemIds = new int[3];
                     itemCounts = new int[3];
                     itemFlags = new byte[3];
                     this.renderables = new Renderable[0];
                     break;
                  case 55:
                     // Only the last 24 slots of gameImages are loaded, each from a file named
                     // after its own slot index.
                     for(int i = gameMenu.gameImages.length - 24; i < gameMenu.gameImages.length; ++i) {
                        gameMenu.gameImages[i] = GameUtils.loadImage(new StringBuffer("/ui/ju").append(i).append(".png").toString());
                     }
                     break;
                  case 60:
                     messageBox = new MessageBox();
                     scriptInterpreter = new ScriptInterpreter();
                     break;
                  case 65:
                     // A new game loads the world script here; a save restore skips it.
                     if(!loadingSave) {
                        scriptInterpreter.loadScript(GameState.worldIndex);
                        scriptInterpreter.readWordAt((byte)scriptEntry);
                     }
                     break;
                  case 70:
                     this.effects = new ReservedStub[10];
                     break;
                  // Players are reset only after everything above exists.
                  case 90:
                     for(int i = 0; i < GameState.players.length; ++i) {
                        GameState.players[i].reset();
                     }
                     break;
                  default:
                     break;
                  }
                  // At 100% a normal start goes to the main screen with music track 0. A save
                  // restore instead calls loadGame and copies savedFlags onto the stages by list
                  // position, and gameState is not changed here.
                  if(loadPercent >= 100) {
                     if(!loadingSave) {
                        loadPercent = 0;
                        gameState = 4;
                        musicPlayer.stop();
                        musicPlayer.play(0);
                     } else {
                        GameMenu.loadGame(GameState.recordStore, GameState.storeName, GameState.pool);
                        for(int i = 0; i < GameState.stages.length; ++i) {
                           GameState.stages[i].effectState = savedFlags[i];
                        }
                        loadPercent = 0;
                     }
                  }
                  break;
               // Map load: loadMissionData runs the step for this percentage. At 100% the map mode
               // starts with music restarted; a new map hands the frame to the script, while a
               // restored save gives it straight to the player and ends the restore.
               case 1:
                  loadMissionData();
                  if(loadPercent >= 100) {
                     loadPercent = 0;
                     System.currentTimeMillis();
                     gameState = 6;
                     subState = 1;
                     switchScreen();
                     if(!loadingSave) {
                        moveState = 0;
                     } else {
                        moveState = 1;
                        loadingSave = false;
                     }
                  }
                  break;
               // Battle load: at 5% the battle screen is built, at 10% the map's sprites are freed
               // and the units handed over, and loadResources is called on every tick of the phase
               // including the first. At 100% the battle scene starts in state 2 with music track
               // 0.
               case 2:
                  if(loadPercent == 5) {
                     musicPlayer.stop();
                     this.battleScreen = new BattleScreen();
                  }
                  // Battle units are set only after the battle screen exists, which is why this
                  // step comes after the 5% one.
                  if(loadPercent == 10) {
                     for(int i = 0; i < GameState.stages.length; ++i) {
                        // Each stage's sprite state is kept in spriteState before the sprite is
                        // released, so these two steps cannot be swapped. Stage and chaser sprites
                        // are dropped to free memory for the battle.
                        GameState.stages[i].spriteState = (byte)GameState.stages[i].sprite.getState();
                        GameState.stages[i].sprite.release();
                        GameState.stages[i].sprite = null;
                     }
                     for(int i = 0; i < GameState.chasers.length; ++i) {
                        GameState.chasers[i].sprite.release();
                        GameState.chasers[i].sprite = null;
                     }
                     this.battleScreen.setUnits(this.battleStage, GameState.party, GameState.enemies, battleParam);
                  }
                  this.battleScreen.loadResources();
                  if(loadPercent >= 100) {
                     loadPercent = 0;
                     BattleScreen.sceneState = 2;
                     musicPlayer.stop();
                     musicPlayer.play(0);
                     gameState = 7;
                  }
                  break;
               // Counts to 100 and moves to gameState 11 without loading anything.
               case 3:
                  if(loadPercent >= 100) {
                     loadPercent = 0;
                     gameState = 11;
                  }
                  break;
               default:
                  break;
               }
               break;
            case 6:
               // Shakes by scrolling the view up on odd ticks and back down by the same amount on
               // even ticks, shrinking the amplitude after each pair, so an even duration leaves
               // the camera where it began. From amplitude 10 and decay 3 the offsets go 10, 7, 5,
               // 4, 3, 2, 1, 0, because the decay drops by one per pair until it stays at 1.
               if(this.shaking) {
                  if(this.shakeTick < this.shakeDuration) {
                     ++this.shakeTick;
                     if(this.shakeTick % 2 == 0) {
                        GameState.pool.scrollBy(0, this.shakeAmplitude);
                        if(this.shakeAmplitude > 0) {
                           this.shakeAmplitude -= this.shakeDecay;
                        }
                        if(this.shakeDecay > 1) {
                           --this.shakeDecay;
                        }
                     } else if(this.shakeTick % 2 == 1) {
                        GameState.pool.scrollBy(0, -this.shakeAmplitude);
                     }
                  } else {
                     this.shaking = false;
                     this.shakeDuration = 0;
                  }
               }
               switch(subState) {
               case 0:
                  System.gc();
                  break;
               case 1:
                  // Free walking: the first player moves and the visible chasers update only while
                  // the player owns the frame.
                  if(moveState == 1) {
                     activeIndex = 1;
                     if(GameState.players.length >= 1) {
                        this.movePlayerTowardTarget();
                        triggerNearbyEvents();
                     }
                  }
                  break;
               case 7:
                  // Moves the camera toward scrollX first and only then toward scrollY, at most
                  // scrollSpeed pixels per tick, with a shorter last step that lands exactly.
                  // Example: camera x 100, target 75 and speed 10 move by 10, 10, then 5. When
                  // both match, walking resumes and moveState follows scrollEnd.
                  if(moveState == 2) {
                     if(GameState.pool.cameraX > this.scrollX) {
                        if(GameState.pool.cameraX - this.scrollX >= this.scrollSpeed) {
                           GameState.pool.scrollBy(-this.scrollSpeed, 0);
                        } else {
                           GameState.pool.scrollBy(-(GameState.pool.cameraX - this.scrollX), 0);
                        }
                     } else if(GameState.pool.cameraX < this.scrollX) {
                        if(this.scrollX - GameState.pool.cameraX >= this.scrollSpeed) {
                           GameState.pool.scrollBy(this.scrollSpeed, 0);
                        } else {
                           GameState.pool.scrollBy(this.scrollX - GameState.pool.cameraX, 0);
                        }
                     } else if(GameState.pool.cameraY > this.scrollY) {
                        if(GameState.pool.cameraY - this.scrollY >= this.scrollSpeed) {
                           GameState.pool.scrollBy(0, -this.scrollSpeed);
                        } else {
                           GameState.pool.scrollBy(0, -(GameState.pool.cameraY - this.scrollY));
                        }
                     } else if(GameState.pool.cameraY < this.scrollY) {
                        if(this.scrollY - GameState.pool.cameraY >= this.scrollSpeed) {
                           GameState.pool.scrollBy(0, this.scrollSpeed);
                        } else {
                           GameState.pool.scrollBy(0, this.scrollY - GameState.pool.cameraY);
                        }
                     } else {
                        subState = 1;
                        if(this.scrollEnd) {
                           moveState = 0;
                        } else {
                           moveState = 1;
                        }
                     }
                  }
                  break;
               case 8:
                  if(moveState == 2) {
                     // moveType 0 walks toward a target on the player's row or column, one
                     // walkSpeed step per frame. Once no axis test holds, the player stops and
                     // turns to walkFacing. The player lands exactly on the target only when the
                     // distance is a multiple of walkSpeed.
                     switch(this.moveType) {
                     case 0:
                        if(GameState.players[activeIndex - 1].x == this.moveTargetX && GameState.players[activeIndex - 1].y > this.moveTargetY) {
                           this.moveStep = this.walkSpeed;
                           direction = 3;
                           this.touchedObject = null;
                           this.movePlayerTowardTarget();
                           break;
                        }
                        if(GameState.players[activeIndex - 1].x == this.moveTargetX && GameState.players[activeIndex - 1].y < this.moveTargetY) {
                           this.moveStep = this.walkSpeed;
                           direction = 1;
                           this.touchedObject = null;
                           this.movePlayerTowardTarget();
                           break;
                        }
                        if(GameState.players[activeIndex - 1].x > this.moveTargetX && GameState.players[activeIndex - 1].y == this.moveTargetY) {
                           this.moveStep = this.walkSpeed;
                           direction = 5;
                           this.touchedObject = null;
                           this.movePlayerTowardTarget();
                           break;
                        }
                        if(GameState.players[activeIndex - 1].x < this.moveTargetX && GameState.players[activeIndex - 1].y == this.moveTargetY) {
                           this.moveStep = this.walkSpeed;
                           direction = 7;
                           this.touchedObject = null;
                           this.movePlayerTowardTarget();
                           break;
                        }
                        this.moveStep = 0;
                        setPlayerFacing(activeIndex, this.walkFacing);
                        subState = 1;
                        moveState = 0;
                        break;
                     case 1:
                        // moveType 1: walkDir 1 to 4 (up, down, left, right) picks the walking
                        // state 3, 1, 5 or 7.
                        switch(this.walkDir) {
                        case 1:
                           direction = 3;
                           break;
                        case 2:
                           direction = 1;
                           break;
                        case 3:
                           direction = 5;
                           break;
                        case 4:
                           direction = 7;
                           break;
                        default:
                           break;
                        }
                        // walkProgress grows by walkSpeed per tick and walking goes on while it is
                        // below walkSteps + walkSpeed. Example: 20 steps at speed 7 move on
                        // progress 0, 7, 14 and 21, so four ticks and 28 pixels; an obstacle
                        // shortens the distance but not the tick count.
                        if(this.walkProgress < this.walkSteps + this.walkSpeed) {
                           this.touchedObject = null;
                           this.movePlayerTowardTarget();
                           this.walkProgress += this.walkSpeed;
                           break;
                        }
                        // walkFacing 1 to 4 map to the standing facings 2, 0, 4 and 6 in the same
                        // up, down, left, right order.
                        this.walkProgress = 0;
                        switch(this.walkFacing) {
                        case 1:
                           direction = 2;
                           break;
                        case 2:
                           direction = 0;
                           break;
                        case 3:
                           direction = 4;
                           break;
                        case 4:
                           direction = 6;
                           break;
                        default:
                           break;
                        }
                        // direction now holds a standing state, so the next free walk starts from
                        // a stopped player.
                        GameState.players[activeIndex - 1].sprite.setState(direction);
                        if(this.moveType == 1) {
                           subState = 1;
                        }
                        moveState = 0;
                        break;
                     default:
                        break;
                     }
                  }
                  break;
               case 9:
                  // Wait set up by selectNpcAndShowDialog: once an NPC is selected, the wait ends
                  // on its first tick and the frame goes back to the script.
                  if(moveState == 2 && this.selectedNpc != null) {
                     moveState = 0;
                     subState = 1;
                  }
                  break;
               case 11:
                  // Waits for fadeFinished, then passes the selected NPC's variant with the
                  // current map id to applyObjectVariant and returns the frame to the script.
                  if(moveState == 2 && this.fadeFinished) {
                     if(this.selectedNpc != null) {
                        GameState.pool.applyObjectVariant(GameState.pool.mapId, this.selectedNpc.variant);
                     }
                     this.waitCounter = 0;
                     moveState = 0;
                     subState = 1;
                  }
                  break;
               default:
                  break;
               }
               // Runs after the sub-mode step, so a scroll or walk that has just finished
               // continues the script in the same tick.
               if(moveState == 0) {
                  scriptInterpreter.runOpcode(this);
               }
               break;
            case 7:
               this.battleScreen.update();
               break;
            case 8:
               // Leaves the map for the main screen in one tick: the music restarts, the map is
               // hidden and a new MainCanvas starts in state 1.
               musicPlayer.stop();
               musicPlayer.play(0);
               showInfo = false;
               this.subScreen = new MainCanvas();
               this.subScreen.state = 1;
               gameState = 4;
               break;
            case 9:
               break;
            default:
               break;
            }
            // repaint only requests a paint, which the platform runs later on its own thread.
            // paint changes state too (flash, wipe, skill effect, slide frame), so those advance
            // once per paint rather than per tick.
            this.repaint();
            long elapsed = System.currentTimeMillis() - startTime;
            if(elapsed < GameState.cellSize) {
               Thread.sleep(GameState.cellSize - elapsed);
            }
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Draws the current mode. The flash counter, the wipe, a finished skill effect and the slide
    * frame also change state in here, so their speed follows how often the platform paints.
    */
   protected final void paint(final Graphics g) {
      if(this.paused) {
         g.setColor(0);
         g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
         g.setColor(16777215);
         g.drawString("按任意键继续", GameState.screenWidth >> 1, GameState.screenHeight >> 1, Graphics.HCENTER | Graphics.BOTTOM);
      } else {
         switch(gameState) {
         case 0:
            System.gc();
            return;
         case 1:
            this.splash.paint(g);
            return;
         case 2:
            this.splash.paint(g);
            return;
         case 3:
            this.splash.paint(g);
            return;
         case 4:
            this.subScreen.paint(g);
            return;
         case 5:
            // Shows loadPercent as text near the bottom middle of a black screen; the phase switch
            // and the lines after it draw the same text at the same spot.
            g.setFont(GameState.smallFont);
            g.setColor(0);
            g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
            switch(loadPhase) {
            case 0:
               g.setColor(16777215);
               g.drawString(new StringBuffer(String.valueOf(loadPercent)).append("%").toString(), GameState.screenWidth / 2 - 5, GameState.screenHeight - 20, 0);
               break;
            case 1:
            case 2:
            case 3:
               if(loadPercent < 90) {
                  g.setColor(16777215);
                  g.drawString(new StringBuffer(String.valueOf(loadPercent)).append("%").toString(), GameState.screenWidth / 2 - 5, GameState.screenHeight - 20, 0);
                  break;
               }

               g.setColor(16777215);
               g.drawString(new StringBuffer(String.valueOf(loadPercent)).append("%").toString(), GameState.screenWidth / 2 - 5, GameState.screenHeight - 20, 0);
               break;
            default:
               break;
            }

            g.setColor(16777215);
            g.setColor(16777215);
            g.drawString(new StringBuffer(String.valueOf(loadPercent)).append("%").toString(), GameState.screenWidth / 2 - 5, GameState.screenHeight - 20, 0);
            return;
         case 6:
            // The map, its sprites and the map's name from GameState.mapInfo are drawn only once
            // showInfo is set; with no pool a fixed 240 by 320 area is filled black instead.
            if(showInfo) {
               if(GameState.pool != null) {
                  GameState.pool.drawMap(g);
               } else {
                  g.setColor(0);
                  g.fillRect(0, 0, 240, 320);
               }

               this.renderSprites(g);
               g.setColor(16777215);
               GameUtils.drawText(g, GameState.mapInfo.getEntry(mapId).name, 5, 15, 0);
            }

            if(this.overlayEnabled) {
               g.setColor(0);
               g.fillRect(0, 0, GameState.screenWidth, 20);
               g.fillRect(0, GameState.screenHeight - 20, GameState.screenWidth, 20);
            }

            // The wipe is drawn after the map and the bands, so it covers both.
            if(wipeActive) {
               drawSpinner(g);
            }

            if(this.screenDim) {
               g.setColor(0);
               g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
            }

            // Flashes by toggling screenDim over 11 paints: counts 0, 4 and 8 show the scene and
            // the other eight black it out, then the flash stops undimmed. The value set here
            // takes effect on the next paint, since this paint's dim fill is already drawn.
            if(this.flashing) {
               if(this.flashCount < 11) {
                  if(this.flashCount % 4 == 0) {
                     this.screenDim = false;
                  } else {
                     this.screenDim = true;
                  }

                  ++this.flashCount;
               } else {
                  this.flashCount = 0;
                  this.flashing = false;
                  this.screenDim = false;
               }
            }

            switch(subState) {
            case 0:
               System.gc();
               return;
            case 1:
               // Bubble 50 pixels above the NPC the player bumped into, not drawn for kinds 1, 25,
               // 27 and 35.
               if(this.hoverNpc != null && this.hoverNpc.kind != 1 && this.hoverNpc.kind != 27 && this.hoverNpc.kind != 35 && this.hoverNpc.kind != 25) {
                  this.bubbleSprite.setState(0);
                  this.bubbleSprite.draw(g, this.hoverNpc.posX - GameState.pool.cameraX, this.hoverNpc.posY - 50 - GameState.pool.cameraY);
                  this.bubbleSprite.reset();
                  return;
               }
               break;
            case 5:
               return;
            case 14:
               return;
            case 2:
               // The message box and the sprite over a player are two separate layers of subState
               // 2; when showSprite is set the paint returns after drawing it.
               if(showMessageBox) {
                  messageBox.render(g);
               }

               // spriteTarget is 1-based. The shared bubbleSprite becomes that player's
               // bubbleSprite and is drawn 3 pixels above the player's sprite.
               if(showSprite) {
                  GameState.players[this.spriteTarget - 1].bubbleSprite = this.bubbleSprite;
                  GameState.players[this.spriteTarget - 1].bubbleSprite.setState(this.spriteFrame);
                  GameState.players[this.spriteTarget - 1].bubbleSprite.setPosition(GameState.players[this.spriteTarget - 1].x - GameState.pool.cameraX, GameState.players[this.spriteTarget - 1].y - GameState.players[this.spriteTarget - 1].sprite.getHeight() - 3 - GameState.pool.cameraY);
                  GameState.players[this.spriteTarget - 1].bubbleSprite.draw(g);
                  GameState.players[this.spriteTarget - 1].bubbleSprite.reset();
                  return;
               }
               break;
            case 6:
               messageBox.renderFull(g);
               return;
            case 3:
               gameMenu.paintStats(g);
               return;
            case 4:
               gameMenu.paintMenu(g);
               return;
            case 9:
               // Once the skill effect reports finished, showEffect is cleared and moveState 0
               // hands the frame back to the script.
               if(showEffect) {
                  SkillEffect.getInstance().drawSkill(g, 0, 0, 0, 0);
                  if(SkillEffect.getInstance().isFinished()) {
                     showEffect = false;
                     moveState = 0;
                     return;
                  }
               }
               break;
            case 12:
               return;
            case 13:
               // A two-row menu box centred on screen. Example: with screenHeight 320 the box top
               // is (320 - 44) / 2 = 138, so the highlight bar sits at y 144 for row 0 and 162 for
               // row 1. After a save a smaller box with the success text replaces it.
               g.setFont(GameState.smallFont);
               if(!this.saveSucceeded) {
                  g.setColor(4596546);
                  g.fillRect(GameState.screenWidth - 96 >> 1, GameState.screenHeight - 44 >> 1, 96, 44);
                  g.setColor(5847464);
                  g.fillRect((GameState.screenWidth - 96) / 2, this.saveSlot * 18 + (GameState.screenHeight - 44) / 2 + 6, 96, 18);
                  g.setColor(16777215);
                  GameUtils.drawTextLowered(g, "保存游戏", GameState.screenWidth >> 1, (GameState.screenHeight >> 1) - 15, Graphics.HCENTER | Graphics.TOP);
                  GameUtils.drawTextLowered(g, "全体回复", GameState.screenWidth >> 1, GameState.screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
                  return;
               }

               g.setColor(4596546);
               g.fillRect(GameState.screenWidth - 90 >> 1, GameState.screenHeight - 20 >> 1, 90, 20);
               g.setColor(16777215);
               GameUtils.drawTextLowered(g, "存档成功", GameState.screenWidth - GameState.smallFont.stringWidth("存档成功") >> 1, GameState.screenHeight - 16 >> 1, Graphics.HCENTER | Graphics.TOP);
               return;
            case 17:
               // drawSlideFrame returns false when the slide is done; the portrait fields are then
               // cleared and the frame goes back to the script with free walking as the sub-mode.
               if(!GameUtils.drawSlideFrame(g, null, 0, 0, 0, 0, 0)) {
                  this.portrait = null;
                  this.portraitX = 0;
                  this.portraitY = 0;
                  this.portraitFrame = 0;
                  this.portraitState = 0;
                  this.portraitTimer = 0;
                  moveState = 0;
                  subState = 1;
                  return;
               }
               break;
            case 16:
               return;
            case 15:
               return;
            case 10:
               return;
            case 11:
               return;
            default:
               return;
            }
            break;
         case 7:
            this.battleScreen.render(g);
            return;
         // Sound prompt: a question in the middle and one answer in each bottom corner; keyPressed
         // sets MusicPlayer.musicOn from the key pressed.
         case 9:
            g.setColor(0);
            g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
            g.setFont(GameState.smallFont);
            g.setColor(255, 255, 255);
            g.drawString("是否开启声音？", GameState.screenWidth / 2, GameState.screenHeight / 2, Graphics.HCENTER | Graphics.BOTTOM);
            g.drawString("是", 0, GameState.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString("否", GameState.screenWidth, GameState.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
            return;
         case 8:
            break;
         case 11:
            return;
         default:
            return;
         }

      }
   }

   /**
    * Stops the first player: an odd walking state becomes the standing state one below it in the
    * same facing, and direction follows so the next move call does not turn the walk back on.
    * Example: state 5, walking left, becomes 4.
    */
   private static void alignPlayerToGrid() {
      if(GameState.players[0].sprite.getState() % 2 != 0) {
         GameState.players[0].sprite.setState(GameState.players[0].sprite.getState() - 1);
         direction = GameState.players[0].sprite.getState();
      }

   }

   protected final void pointerPressed(int x, int y) {
   }

   /**
    * lastKey is only ever 9999, which matches no direction in keyReleased, so a tap release on the
    * map only stops the player's movement.
    */
   protected final void pointerReleased(int x, int y) {
      this.keyReleased(this.lastKey);
      this.lastKey = 9999;
   }

   /**
    * Any key first ends a pause and is then dropped. Otherwise moveStep is set back to 7 before
    * the mode switch, whatever the mode, and on the map every key is ignored while moveState is 0.
    */
   public final void keyPressed(int keyCode) {
      if(this.paused) {
         this.paused = false;
         this.resumeGame();
         return;
      }
      this.moveStep = 7;
      switch(gameState) {
      case 1:
         this.splash.onKeyPressed(keyCode);
         return;
      case 2:
         this.splash.onKeyPressed(keyCode);
         return;
      case 3:
         this.splash.onKeyPressed(keyCode);
         return;
      case 4:
         this.subScreen.handleKey(keyCode);
         return;
      case 6:
         if(moveState == 0) {
            return;
         }
         switch(subState) {
         case 14:
            return;
         case 3:
            if(keyCode == -7) {
               subState = 1;
            }
            return;
         case 4:
            gameMenu.handleKey(keyCode);
            return;
         case 1:
            // A non-zero key clears the NPC bubble before it is handled.
            if(keyCode != 0) {
               this.hoverNpc = null;
            }
            switch(keyCode) {
            // Each case pairs a negative device key code with a Canvas number-key code (KEY_NUM8
            // 56, KEY_NUM2 50, KEY_NUM4 52, KEY_NUM6 54, KEY_NUM5 53). Pressing only sets the
            // walking state; run then moves the player each tick until the release sets a standing
            // state and moveStep 0.
            case -2:
            case 56:
               direction = 1;
               return;
            case -1:
            case 50:
               direction = 3;
               return;
            case -3:
            case 52:
               direction = 5;
               return;
            case -4:
            case 54:
               direction = 7;
               return;
            // Action key: looks 4 pixels past the first player in the facing of its standing
            // sprite, turns a chaser with that spawn id and the first NPC with that variant, other
            // than kinds 25 and 48, toward the player, then runs the object's script from
            // params[0]. A walking sprite state matches no case, so no new search is made.
            case -5:
            case 53:
               this.bounds = GameState.players[0].getBounds();
               // Each case turns the found characters to face back at the player: player facing 4
               // gives chaser 6, 2 gives 0, 6 gives 4 and 0 gives 2, with NPC sprite states the
               // same.
               switch(GameState.players[0].sprite.getState()) {
               case 4:
                  this.touchedObject = GameState.pool.findTouchedObject(this.bounds.x - 4, this.bounds.y, this.bounds.width, this.bounds.height);
                  if(this.touchedObject != null) {
                     for(int i = 0; i < GameState.chasers.length; ++i) {
                        if(GameState.chasers[i].spawnId == this.touchedObject.id) {
                           GameState.chasers[i].direction = 6;
                           GameState.chasers[i].frame = 0;
                           break;
                        }
                     }
                     for(int i = 0; i < GameState.stages.length; ++i) {
                        if(GameState.stages[i].variant == this.touchedObject.id && GameState.stages[i].kind != 25 && GameState.stages[i].kind != 48) {
                           GameState.stages[i].sprite.setState(6);
                           break;
                        }
                     }
                  }
                  break;
               case 2:
                  this.touchedObject = GameState.pool.findTouchedObject(this.bounds.x - 4, this.bounds.y - 4, this.bounds.width, this.bounds.height);
                  if(this.touchedObject != null) {
                     for(int i = 0; i < GameState.chasers.length; ++i) {
                        if(GameState.chasers[i].spawnId == this.touchedObject.id) {
                           GameState.chasers[i].direction = 0;
                           GameState.chasers[i].frame = 0;
                           break;
                        }
                     }
                     for(int i = 0; i < GameState.stages.length; ++i) {
                        if(GameState.stages[i].variant == this.touchedObject.id && GameState.stages[i].kind != 25 && GameState.stages[i].kind != 48) {
                           GameState.stages[i].sprite.setState(0);
                           break;
                        }
                     }
                  }
                  break;
               case 6:
                  this.touchedObject = GameState.pool.findTouchedObject(this.bounds.x, this.bounds.y, this.bounds.width + 4, this.bounds.height);
                  if(this.touchedObject != null) {
                     for(int i = 0; i < GameState.chasers.length; ++i) {
                        if(GameState.chasers[i].spawnId == this.touchedObject.id) {
                           GameState.chasers[i].direction = 4;
                           GameState.chasers[i].frame = 0;
                           break;
                        }
                     }
                     for(int i = 0; i < GameState.stages.length; ++i) {
                        if(GameState.stages[i].variant == this.touchedObject.id && GameState.stages[i].kind != 25 && GameState.stages[i].kind != 48) {
                           GameState.stages[i].sprite.setState(4);
                           break;
                        }
                     }
                  }
                  break;
               case 0:
                  this.touchedObject = GameState.pool.findTouchedObject(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height + 4);
                  if(this.touchedObject != null) {
                     for(int i = 0; i < GameState.chasers.length; ++i) {
                        if(GameState.chasers[i].spawnId == this.touchedObject.id) {
                           GameState.chasers[i].direction = 2;
                           break;
                        }
                     }
                     for(int i = 0; i < GameState.stages.length; ++i) {
                        if(GameState.stages[i].variant == this.touchedObject.id && GameState.stages[i].kind != 25 && GameState.stages[i].kind != 48) {
                           GameState.stages[i].sprite.setState(2);
                           break;
                        }
                     }
                  }
                  break;
               default:
                  break;
               }
               if(this.touchedObject != null) {
                  // params[0] holds the script entry as decimal text; text that is not a number
                  // makes parseInt throw out of keyPressed.
                  scriptEntry = Integer.parseInt(this.touchedObject.params[0]);
                  scriptInterpreter.readWordAt((byte)scriptEntry);
                  moveState = 0;
               }
               return;
            // KEY_NUM3 and KEY_NUM7 do nothing on the map.
            case 51:
            case 55:
               return;
            case -6:
               // Stands the player still, then stores each GameState.party entry's position and
               // sprite state in the slots before opening stats (-6) or the menu (-7).
               alignPlayerToGrid();
               for(int i = 0; i < GameState.party.length; ++i) {
                  GameState.savedX[i] = GameState.party[i].x;
                  GameState.savedY[i] = GameState.party[i].y;
                  GameState.savedState[i] = GameState.party[i].sprite.getState();
               }
               subState = 3;
               return;
            case -7:
               alignPlayerToGrid();
               for(int i = 0; i < GameState.party.length; ++i) {
                  GameState.savedX[i] = GameState.party[i].x;
                  GameState.savedY[i] = GameState.party[i].y;
                  GameState.savedState[i] = GameState.party[i].sprite.getState();
               }
               subState = 4;
               return;
            default:
               return;
            }
         case 2:
            messageBox.onKey(keyCode);
            return;
         case 6:
            messageBox.handleKey(keyCode);
            return;
         // Down and up move the cursor between rows 0 and 1 and wrap at either end. Confirm on row
         // 0 clears the map's highlights, saves and shows the success box, and a second confirm
         // closes the menu; row 1 sets every player's hp and mp to their maxima and closes it. -7
         // closes without doing either.
         case 13:
            switch(keyCode) {
            case -2:
            case 56:
               if(this.saveSlot < 1) {
                  ++this.saveSlot;
               } else {
                  this.saveSlot = 0;
               }
               return;
            case -1:
            case 50:
               if(this.saveSlot > 0) {
                  --this.saveSlot;
               } else {
                  this.saveSlot = 1;
               }
               return;
            case -5:
            case 53:
               if(this.saveSucceeded) {
                  this.saveSucceeded = false;
                  this.resetMenuCursor();
               } else if(this.saveSlot == 0) {
                  GameState.pool.clearHighlights();
                  GameMenu.saveGame();
                  this.saveSucceeded = true;
               } else {
                  for(int i = 0; i < GameState.players.length; ++i) {
                     GameState.players[i].hp = GameState.players[i].maxHp;
                     GameState.players[i].mp = GameState.players[i].maxMp;
                  }
                  this.resetMenuCursor();
               }
               return;
            case -7:
               this.resetMenuCursor();
               return;
            default:
               return;
            }
         case 8:
            return;
         case 12:
            return;
         case 15:
            return;
         case 16:
            return;
         case 17:
            return;
         case 10:
            return;
         case 5:
            return;
         default:
            return;
         }
      case 7:
         this.battleScreen.onKeyPressed(keyCode);
         return;
      case 9:
         // Both answers go to the splash with loadPhase 0; -7 and -5 store musicOn 0 and -6 stores
         // 1.
         switch(keyCode) {
         case -7:
         case -5:
            gameState = 1;
            loadPhase = 0;
            MusicPlayer.musicOn = 0;
            return;
         case -6:
            gameState = 1;
            loadPhase = 0;
            MusicPlayer.musicOn = 1;
            return;
         default:
            return;
         }
      default:
         return;
      }
   }

   /**
    * On the map during free walking, any key release stops movement (moveStep 0), and a direction
    * key also turns the walking state into its standing one: down gives 0, up 2, left 4, right 6.
    * The action key leaves direction as it is, and other modes ignore releases.
    */
   public final void keyReleased(final int keyCode) {
      this.lastKeyState = 0;
      if(gameState == 6 && subState == 1) {
         this.moveStep = 0;
         switch(keyCode) {
            case -5:
            case 53:
               return;
            case -4:
            case 54:
               direction = 6;
               return;
            case -3:
            case 52:
               direction = 4;
               return;
            case -2:
            case 56:
               direction = 0;
               return;
            case -1:
            case 50:
               direction = 2;
               return;
            default:
               break;
         }
      }

   }

   /**
    * Centres the camera target on the given map point and clamps it to the map. Example: on a 240
    * by 320 screen, x 100 gives 100 - 120 = -20, clamped to 0; on a 1000-pixel-wide map, x 950
    * gives 830, clamped to 760. The scroll itself runs in subState 7.
    */
   public final void scrollTo(final int targetX, final int targetY, final int speed) {
      this.scrollX = targetX - (GameState.screenWidth >> 1);
      this.scrollY = targetY - (GameState.screenHeight >> 1);
      if(this.scrollX < 0) {
         this.scrollX = 0;
      } else if(this.scrollX > GameState.pool.getWidth() - GameState.screenWidth) {
         this.scrollX = GameState.pool.getWidth() - GameState.screenWidth;
      }

      if(this.scrollY < 0) {
         this.scrollY = 0;
      } else if(this.scrollY > GameState.pool.getHeight() - GameState.screenHeight) {
         this.scrollY = GameState.pool.getHeight() - GameState.screenHeight;
      }

      this.scrollSpeed = speed;
      this.scrollEnd = true;
      subState = 7;
      moveState = 2;
   }

   /**
    * Centres on the first player's position at the given speed; once the scroll arrives, the frame
    * goes back to the script.
    */
   public final void scrollToPlayer(final int speed, final boolean flag) {
      this.scrollTo(GameState.players[0].x, GameState.players[0].y, speed);
      this.scrollEnd = true;
   }

   /**
    * Restarts a shake of duration ticks from amplitude 10 and decay 3, which run consumes while
    * the map mode ticks.
    */
   public final void startShake(final int duration) {
      this.shaking = true;
      this.shakeTick = 0;
      this.shakeDuration = duration;
      this.shakeAmplitude = 10;
      this.shakeDecay = 3;
   }

   /**
    * Walks player playerIndex (1-based) toward the target point and then turns it to facing (1 up,
    * 2 down, 3 left, 4 right). Only a target on the player's current row or column is approached;
    * see subState 8 in run.
    */
   public final void setMoveTarget(final int playerIndex, final int targetX, final int targetY, final int speed, final int facing) {
      activeIndex = playerIndex;
      this.moveTargetX = targetX;
      this.moveTargetY = targetY;
      this.walkSpeed = speed;
      this.walkFacing = facing;
      this.moveType = 0;
      subState = 8;
      moveState = 2;
   }

   /**
    * Walks player playerIndex (1-based) in walkDir (1 up, 2 down, 3 left, 4 right), speed pixels
    * per tick, for about steps pixels, then stands it facing facing.
    */
   public final void setWalkTarget(final int playerIndex, final int walkDir, final int steps, final int speed, final int facing) {
      activeIndex = playerIndex;
      this.walkDir = walkDir;
      this.walkSteps = steps;
      this.moveStep = speed;
      this.walkSpeed = speed;
      this.walkFacing = facing;
      this.walkProgress = 0;
      this.moveType = 1;
      subState = 8;
      moveState = 2;
   }

   /**
    * Turns a facing of 1 to 4 into the standing sprite state 2, 0, 4 or 6; any other value leaves
    * npcDirection as the previous call set it.
    */
   private void setDirectionFromKey(final int facing) {
      switch(facing) {
      case 1:
         this.npcDirection = 2;
         break;
      case 2:
         this.npcDirection = 0;
         break;
      case 3:
         this.npcDirection = 4;
         break;
      case 4:
         this.npcDirection = 6;
      }

   }

   /**
    * Moves and turns only the first stage in the list with this group, then refreshes the pool;
    * with no match nothing changes.
    */
   public final void setEntityPosition(final int group, final int x, final int y, final int facing) {
      for(int i = 0; i < GameState.stages.length; ++i) {
         if(GameState.stages[i].group == group) {
            GameState.stages[i].posX = x;
            GameState.stages[i].posY = y;
            this.setDirectionFromKey(facing);
            GameState.stages[i].sprite.setState(this.npcDirection);
            GameState.pool.refresh();
            return;
         }
      }

   }

   /**
    * Turns the last stage in the list with this group, and keeps it as selectedNpc.
    */
   public final void setNpcDirection(final int group, final int facing) {
      this.setDirectionFromKey(facing);

      for(int i = 0; i < GameState.stages.length; ++i) {
         if(GameState.stages[i].group == group) {
            this.selectedNpc = GameState.stages[i];
         }
      }

      if(this.selectedNpc != null) {
         this.selectedNpc.sprite.setState(this.npcDirection);
      }

   }

   /**
    * Each chaser that collidesWith the camera position, the same test renderSprites uses to decide
    * what to draw, is passed to pool.addObject, and a living one also takes an update step.
    */
   private static void triggerNearbyEvents() {
      for(int i = 0; i < GameState.chasers.length; ++i) {
         if(GameState.chasers[i].collidesWith(GameState.pool.cameraX, GameState.pool.cameraY)) {
            if(GameState.chasers[i].alive) {
               GameState.chasers[i].update();
            }

            GameState.pool.addObject(GameState.chasers[i]);
         }
      }

   }

   /**
    * Moves player activeIndex by moveStep in direction, stopping against obstacles or sliding
    * round their corners and scrolling the camera while the player is inside the follow band, then
    * looks for a trigger under the first player. With moveStep 0 nothing moves, but the obstacle
    * and trigger checks still run.
    */
   private void movePlayerTowardTarget() {
      // The sprite is reset to frame 0 only when the direction changes, so holding a key keeps the
      // walk animation running.
      if(GameState.players[activeIndex - 1].sprite.getState() != direction) {
         GameState.players[activeIndex - 1].sprite.setState(direction);
         GameState.players[activeIndex - 1].sprite.setFrame(0);
      }

      if(GameState.players[activeIndex - 1].sprite.getState() != direction) {
         GameState.players[activeIndex - 1].sprite.setState(direction);
         GameState.players[activeIndex - 1].sprite.setFrame(0);
      }

      // Player position on screen, which decides whether the camera moves with the player.
      final int screenX = GameState.players[activeIndex - 1].x - GameState.pool.cameraX;
      final int screenY = GameState.players[activeIndex - 1].y - GameState.pool.cameraY;
      // the camera follows only while the player stays near the middle of the screen
      switch(direction) {
      case 1:
         this.bounds = GameState.players[activeIndex - 1].getBounds();
         // Down: the box one step lower is tested against obstacles before moving.
         this.touchedObject = GameState.pool.findObstacle(this.bounds.x, this.bounds.y + this.moveStep, this.bounds.width, this.bounds.height);
         if(this.touchedObject == null) {
            // With screenHeight 320 and moveStep 7 the camera follows while screenY is 160 to 201
            // and its bottom stays inside the map; outside that band only the player moves.
            if(screenY <= (GameState.screenHeight >> 1) + (this.stepTiles * this.moveStep - 1) && screenY >= GameState.screenHeight >> 1 && GameState.pool.cameraY + this.moveStep <= GameState.pool.getHeight() - GameState.screenHeight) {
               GameState.pool.scrollBy(0, this.moveStep);
               GameState.players[activeIndex - 1].move(0, this.moveStep);
               break;
            }
            GameState.players[activeIndex - 1].move(0, this.moveStep);
            break;
         }
         // slide around the obstacle's corner where the side is free
         if(GameState.pool.findObstacleAt(this.bounds.x + 10, this.bounds.y + this.moveStep, this.bounds.width, this.bounds.height) == null && (this.touchedObject.type == 1 || this.touchedObject.type == 4)) {
            // Offset carries the player just past the obstacle's right edge. Example: obstacle x
            // 100 and width 20, bounds width 16 and player x 112 give 100 + 20 + 1 + 8 - 112 = 17.
            int offset = this.touchedObject.x + this.touchedObject.width + 1 + this.bounds.width / 2 - GameState.players[activeIndex - 1].x;
            // The camera moves with the slide only while the player is within stepRange plus the
            // offset of the screen's middle and the camera stays inside the map; the player moves
            // either way.
            if(screenX <= (GameState.screenWidth >> 1) + this.stepRange + offset && screenX >= (GameState.screenWidth >> 1) - this.stepRange - offset && GameState.pool.cameraX + offset <= GameState.pool.getWidth() - GameState.screenWidth) {
               GameState.pool.scrollBy(offset, 0);
               GameState.players[activeIndex - 1].move(offset, 0);
            } else {
               if(screenX <= (GameState.screenWidth >> 1) + this.stepRange + offset && screenX >= (GameState.screenWidth >> 1) - this.stepRange - offset && GameState.pool.cameraX + offset <= GameState.pool.getWidth() - GameState.screenWidth) {
                  GameState.pool.scrollBy(offset, 0);
               }
               GameState.players[activeIndex - 1].move(offset, 0);
            }
         } else if(GameState.pool.findObstacleAt(this.bounds.x - 10, this.bounds.y + this.moveStep, this.bounds.width, this.bounds.height) == null && (this.touchedObject.type == 1 || this.touchedObject.type == 4)) {
            // Slide to the left of the obstacle. Example: obstacle x 100, bounds width 16 and
            // player x 105 give |100 - 1 - 8 - 105| = 14 pixels to the left.
            int distance = Math.abs(this.touchedObject.x - 1 - this.bounds.width / 2 - GameState.players[activeIndex - 1].x);
            if(screenX <= (GameState.screenWidth >> 1) + this.stepRange + distance && screenX >= (GameState.screenWidth >> 1) - this.stepRange - distance && GameState.pool.cameraX - distance >= 0) {
               GameState.pool.scrollBy(-distance, 0);
               GameState.players[activeIndex - 1].move(-distance, 0);
            } else {
               if(screenX <= (GameState.screenWidth >> 1) + this.stepRange + distance && screenX >= (GameState.screenWidth >> 1) - this.stepRange - distance && GameState.pool.cameraX - distance >= 0) {
                  GameState.pool.scrollBy(-distance, 0);
               }
               GameState.players[activeIndex - 1].move(-distance, 0);
            }
         } else {
            // No slide is possible, so the player moves only the gap down to the obstacle's top
            // edge. Example: bounds y 50 and height 20 against an obstacle at y 75 leave a gap of
            // 5 pixels.
            if(screenY <= (GameState.screenHeight >> 1) + (this.touchedObject.y - this.bounds.y - this.bounds.height - 1) && screenY >= (GameState.screenHeight >> 1) - (this.touchedObject.y - this.bounds.y - this.bounds.height - 1) && GameState.pool.cameraY + (this.touchedObject.y - this.bounds.y - this.bounds.height) <= GameState.pool.getHeight() - GameState.screenHeight) {
               GameState.pool.scrollBy(0, this.touchedObject.y - this.bounds.y - this.bounds.height);
            }
            GameState.players[activeIndex - 1].move(0, this.touchedObject.y - this.bounds.y - this.bounds.height);
         }
         // Remembers the NPC whose variant matches the obstacle's id for the bubble in paint; the
         // last match wins, and a bump that meets no NPC keeps the previous hoverNpc.
         for(int i = 0; i < GameState.stages.length; ++i) {
            if(this.touchedObject != null && GameState.stages[i].variant == this.touchedObject.id) {
               this.hoverNpc = GameState.stages[i];
            }
         }
         break;
      case 3:
         this.bounds = GameState.players[activeIndex - 1].getBounds();
         // Up mirrors down: the follow band is the 42 pixels at and just above the screen middle,
         // and the camera may not pass the map's top.
         this.touchedObject = GameState.pool.findObstacle(this.bounds.x, this.bounds.y - this.moveStep, this.bounds.width, this.bounds.height);
         if(this.touchedObject == null) {
            if(screenY <= GameState.screenHeight >> 1 && screenY >= (GameState.screenHeight >> 1) - (this.stepTiles * this.moveStep - 1) && GameState.pool.cameraY - this.moveStep >= 0) {
               GameState.pool.scrollBy(0, -this.moveStep);
               GameState.players[activeIndex - 1].move(0, -this.moveStep);
               break;
            }
            GameState.players[activeIndex - 1].move(0, -this.moveStep);
            break;
         }
         if(GameState.pool.findObstacleAt(this.bounds.x + 10, this.bounds.y - this.moveStep, this.bounds.width, this.bounds.height) == null && (this.touchedObject.type == 1 || this.touchedObject.type == 4)) {
            System.out.println("向右");
            int offset = this.touchedObject.x + this.touchedObject.width + 1 + this.bounds.width / 2 - GameState.players[activeIndex - 1].x;
            if(screenX <= (GameState.screenWidth >> 1) + this.stepRange + offset && screenX >= (GameState.screenWidth >> 1) - this.stepRange - offset && GameState.pool.cameraX + offset <= GameState.pool.getWidth() - GameState.screenWidth) {
               GameState.pool.scrollBy(offset, 0);
               GameState.players[activeIndex - 1].move(offset, 0);
            } else {
               if(screenX <= (GameState.screenWidth >> 1) + this.stepRange + offset && screenX >= (GameState.screenWidth >> 1) - this.stepRange - offset && GameState.pool.cameraX + offset <= GameState.pool.getWidth() - GameState.screenWidth) {
                  GameState.pool.scrollBy(offset, 0);
               }
               GameState.players[activeIndex - 1].move(offset, 0);
            }
         } else if(GameState.pool.findObstacleAt(this.bounds.x - 10, this.bounds.y - this.moveStep, this.bounds.width, this.bounds.height) == null && (this.touchedObject.type == 1 || this.touchedObject.type == 4)) {
            System.out.println("向左");
            int distance = Math.abs(this.touchedObject.x - 1 - this.bounds.width / 2 - GameState.players[activeIndex - 1].x);
            if(screenX <= (GameState.screenWidth >> 1) + this.stepRange + distance && screenX >= (GameState.screenWidth >> 1) - this.stepRange - distance && GameState.pool.cameraX - distance >= 0) {
               GameState.pool.scrollBy(-distance, 0);
               GameState.players[activeIndex - 1].move(-distance, 0);
            } else {
               if(screenX <= (GameState.screenWidth >> 1) + this.stepRange + distance && screenX >= (GameState.screenWidth >> 1) - this.stepRange - distance && GameState.pool.cameraX - distance >= 0) {
                  GameState.pool.scrollBy(-distance, 0);
               }
               GameState.players[activeIndex - 1].move(-distance, 0);
            }
         } else {
            // Gap up to the obstacle's bottom edge. Example: bounds y 100 against an obstacle at y
            // 60 with height 30 leave 10 pixels.
            if(screenY <= (GameState.screenHeight >> 1) + (this.bounds.y - this.touchedObject.y - this.touchedObject.height - 1) && screenY >= (GameState.screenHeight >> 1) - (this.bounds.y - this.touchedObject.y - this.touchedObject.height - 1) && GameState.pool.cameraY - (this.bounds.y - this.touchedObject.y - this.touchedObject.height) >= 0) {
               GameState.pool.scrollBy(0, -(this.bounds.y - this.touchedObject.y - this.touchedObject.height));
            }
            GameState.players[activeIndex - 1].move(0, -(this.bounds.y - this.touchedObject.y - this.touchedObject.height));
         }
         for(int i = 0; i < GameState.stages.length; ++i) {
            if(this.touchedObject != null && GameState.stages[i].variant == this.touchedObject.id) {
               this.hoverNpc = GameState.stages[i];
            }
         }
         break;
      case 5:
         // Left and right slide vertically instead: the probe shifts 10 pixels down or up, and the
         // offsets use the bounds height in place of half the width.
         this.bounds = GameState.players[activeIndex - 1].getBounds();
         this.touchedObject = GameState.pool.findObstacle(this.bounds.x - this.moveStep, this.bounds.y, this.bounds.width, this.bounds.height);
         if(this.touchedObject == null) {
            if(screenX <= GameState.screenWidth >> 1 && screenX >= (GameState.screenWidth >> 1) - (this.stepTiles * this.moveStep - 1) && GameState.pool.cameraX - this.moveStep >= 0) {
               GameState.pool.scrollBy(-this.moveStep, 0);
               GameState.players[activeIndex - 1].move(-this.moveStep, 0);
               break;
            }
            GameState.players[activeIndex - 1].move(-this.moveStep, 0);
            break;
         }
         if(GameState.pool.findObstacleAt(this.bounds.x - this.moveStep, this.bounds.y + 10, this.bounds.width, this.bounds.height) == null && (this.touchedObject.type == 1 || this.touchedObject.type == 4)) {
            // Offset carries the player below the obstacle. Example: obstacle y 100 and height 20,
            // bounds height 16 and player y 110 give 100 + 20 + 1 + 16 - 110 = 27.
            int offset = this.touchedObject.y + this.touchedObject.height + 1 + this.bounds.height - GameState.players[activeIndex - 1].y;
            if(screenY <= (GameState.screenHeight >> 1) + this.stepRange + offset && screenY >= (GameState.screenHeight >> 1) - this.stepRange - offset && GameState.pool.cameraY + offset <= GameState.pool.getHeight() - GameState.screenHeight) {
               GameState.pool.scrollBy(0, offset);
               GameState.players[activeIndex - 1].move(0, offset);
            } else {
               if(screenY <= (GameState.screenHeight >> 1) + this.stepRange + offset && screenY >= (GameState.screenHeight >> 1) - this.stepRange - offset && GameState.pool.cameraY + offset <= GameState.pool.getHeight() - GameState.screenHeight) {
                  GameState.pool.scrollBy(0, offset);
               }
               GameState.players[activeIndex - 1].move(0, offset);
            }
         } else if(GameState.pool.findObstacleAt(this.bounds.x - this.moveStep, this.bounds.y - 10, this.bounds.width, this.bounds.height) == null && (this.touchedObject.type == 1 || this.touchedObject.type == 4)) {
            // Slide above the obstacle. Example: obstacle y 100, bounds height 16 and player y 90
            // give |100 - 1 - 16 - 90| = 7 pixels up.
            int distance = Math.abs(this.touchedObject.y - 1 - this.bounds.height - GameState.players[activeIndex - 1].y);
            if(screenY <= (GameState.screenHeight >> 1) + this.stepRange + distance && screenY >= (GameState.screenHeight >> 1) - this.stepRange - distance && GameState.pool.cameraY - distance >= 0) {
               GameState.pool.scrollBy(0, -distance);
               GameState.players[activeIndex - 1].move(0, -distance);
            } else {
               if(screenY <= (GameState.screenHeight >> 1) + this.stepRange + distance && screenY >= (GameState.screenHeight >> 1) - this.stepRange - distance && GameState.pool.cameraY - distance >= 0) {
                  GameState.pool.scrollBy(0, -distance);
               }
               GameState.players[activeIndex - 1].move(0, -distance);
            }
         } else {
            // No slide is possible, so the player moves left only the gap to the obstacle's right
            // edge: bounds x 130 against an obstacle at x 100 with width 20 moves 10 pixels.
            if(screenX <= (GameState.screenWidth >> 1) + (this.bounds.x - this.touchedObject.x - this.touchedObject.width) - 1 && screenX >= (GameState.screenWidth >> 1) - (this.bounds.x - this.touchedObject.x - this.touchedObject.width - 1) && GameState.pool.cameraX - (this.bounds.x - this.touchedObject.x - this.touchedObject.width) >= 0) {
               GameState.pool.scrollBy(-(this.bounds.x - this.touchedObject.x - this.touchedObject.width), 0);
            }
            GameState.players[activeIndex - 1].move(-(this.bounds.x - this.touchedObject.x - this.touchedObject.width), 0);
         }
         for(int i = 0; i < GameState.stages.length; ++i) {
            if(this.touchedObject != null && GameState.stages[i].variant == this.touchedObject.id) {
               this.hoverNpc = GameState.stages[i];
            }
         }
         break;
      case 7:
         this.bounds = GameState.players[activeIndex - 1].getBounds();
         // Right mirrors left: the follow band is the 42 pixels at and just past the screen
         // middle, and the camera may not pass the map's right edge.
         this.touchedObject = GameState.pool.findObstacle(this.bounds.x + this.moveStep, this.bounds.y, this.bounds.width, this.bounds.height);
         if(this.touchedObject == null) {
            if(screenX <= (GameState.screenWidth >> 1) + this.stepTiles * this.moveStep - 1 && screenX >= GameState.screenWidth >> 1 && GameState.pool.cameraX + this.moveStep <= GameState.pool.getWidth() - GameState.screenWidth) {
               GameState.pool.scrollBy(this.moveStep, 0);
               GameState.players[activeIndex - 1].move(this.moveStep, 0);
               break;
            }
            GameState.players[activeIndex - 1].move(this.moveStep, 0);
            break;
         }
         if(GameState.pool.findObstacleAt(this.bounds.x + this.moveStep, this.bounds.y + 10, this.bounds.width, this.bounds.height) == null && (this.touchedObject.type == 1 || this.touchedObject.type == 4)) {
            int offset = this.touchedObject.y + this.touchedObject.height + 1 + this.bounds.height - GameState.players[activeIndex - 1].y;
            if(screenY <= (GameState.screenHeight >> 1) + this.stepRange + offset && screenY >= (GameState.screenHeight >> 1) - this.stepRange - offset && GameState.pool.cameraY + offset <= GameState.pool.getHeight() - GameState.screenHeight) {
               GameState.pool.scrollBy(0, offset);
               GameState.players[activeIndex - 1].move(0, offset);
            } else {
               if(screenY <= (GameState.screenHeight >> 1) + this.stepRange + offset && screenY >= (GameState.screenHeight >> 1) - this.stepRange - offset && GameState.pool.cameraY + offset <= GameState.pool.getHeight() - GameState.screenHeight) {
                  GameState.pool.scrollBy(0, offset);
               }
               GameState.players[activeIndex - 1].move(0, offset);
            }
         } else if(GameState.pool.findObstacleAt(this.bounds.x + this.moveStep, this.bounds.y - 10, this.bounds.width, this.bounds.height) == null && (this.touchedObject.type == 1 || this.touchedObject.type == 4)) {
            int distance = Math.abs(this.touchedObject.y - 1 - this.bounds.height - GameState.players[activeIndex - 1].y);
            if(screenY <= (GameState.screenHeight >> 1) + this.stepRange + distance && screenY >= (GameState.screenHeight >> 1) - this.stepRange - distance && GameState.pool.cameraY - distance >= 0) {
               GameState.pool.scrollBy(0, -distance);
               GameState.players[activeIndex - 1].move(0, -distance);
            } else {
               if(screenY <= (GameState.screenHeight >> 1) + this.stepRange + distance && screenY >= (GameState.screenHeight >> 1) - this.stepRange - distance && GameState.pool.cameraY - distance >= 0) {
                  GameState.pool.scrollBy(0, -distance);
               }
               GameState.players[activeIndex - 1].move(0, -distance);
            }
         } else {
            // Gap to the obstacle's left edge: bounds x 60 and width 16 against an obstacle at x
            // 90 move 14 pixels right.
            if(screenX <= (GameState.screenWidth >> 1) + (this.touchedObject.x - this.bounds.x - this.bounds.width) - 1 && screenX >= (GameState.screenWidth >> 1) - (this.touchedObject.x - this.bounds.x - this.bounds.width - 1) && GameState.pool.cameraX + (this.touchedObject.x - this.bounds.x - this.bounds.width) <= GameState.pool.getWidth() - GameState.screenWidth) {
               GameState.pool.scrollBy(this.touchedObject.x - this.bounds.x - this.bounds.width, 0);
            }
            GameState.players[activeIndex - 1].move(this.touchedObject.x - this.bounds.x - this.bounds.width, 0);
         }
         for(int i = 0; i < GameState.stages.length; ++i) {
            if(this.touchedObject != null && GameState.stages[i].variant == this.touchedObject.id) {
               this.hoverNpc = GameState.stages[i];
            }
         }
         break;
      default:
         break;
      }

      // run the script of a trigger the leading player has just stepped onto
      this.bounds = GameState.players[0].getBounds();
      // The trigger search always uses the first player, even while a scripted walk moves another
      // one.
      this.touchedObject = GameState.pool.findTrigger(this.bounds.x - 5, this.bounds.y - 5, this.bounds.width + 4, this.bounds.height + 4);
      // A trigger runs its script only when it is newly touched (none before, or a different id)
      // and no trigger has fired since the player last touched none; either way the player is
      // stopped and moveState 0 hands the frame to the script.
      if(this.touchedObject != null) {
         if(this.lastTouchedObject == null) {
            alignPlayerToGrid();
            if(!this.buttonPressed) {
               scriptEntry = Integer.parseInt(this.touchedObject.params[0]);
               scriptInterpreter.readWordAt((byte)scriptEntry);
               this.moveStep = 0;
               this.buttonPressed = true;
               moveState = 0;
            }
            // Only a type 2 trigger is remembered, so touching it on later ticks does nothing;
            // other types clear the memory, and buttonPressed alone holds them back until the
            // player steps off.
            if(this.touchedObject.type == 2) {
               this.lastTouchedObject = this.touchedObject;
               return;
            }
            this.lastTouchedObject = null;
            return;
         }
         if(this.lastTouchedObject.id != this.touchedObject.id) {
            alignPlayerToGrid();
            if(!this.buttonPressed) {
               scriptEntry = Integer.parseInt(this.touchedObject.params[0]);
               scriptInterpreter.readWordAt((byte)scriptEntry);
               this.moveStep = 0;
               this.buttonPressed = true;
               moveState = 0;
            }
            if(this.touchedObject.type == 2) {
               this.lastTouchedObject = this.touchedObject;
               return;
            }
            this.lastTouchedObject = null;
            return;
         }
      } else {
         this.lastTouchedObject = null;
         this.buttonPressed = false;
      }
   }

   /**
    * Opens the message box with style, position, speaker name and text, and marks it to be drawn
    * in subState 2.
    */
   public static void showMessage(final byte style, final int x, final int y, final byte extra, final String name, final String text) {
      messageBox.open(style, x, y, name, text);
      showMessageBox = true;
   }

   /**
    * Shows text as a page of the message box.
    */
   public static void playMessage(final String text, final boolean flag) {
      messageBox.showPage(text, true);
   }

   /**
    * Passes text to the message box's showText; nothing is played here.
    */
   public static void playSound(final String text) {
      messageBox.showText(text);
   }

   public static void showDialogText(final String text) {
      MessageBox.showFullText(text);
   }

   /**
    * Appends a chaser at the point by copying the array into a Vector and back, so
    * GameState.chasers becomes a new array one longer and references to the old array do not see
    * it.
    */
   private static void addEntity(final int id, final int type, final int x, final int y) {
      final Vector list = new Vector();
      final Chaser chaser = new Chaser(id, type, x, y);

      int i;
      for(i = 0; i < GameState.chasers.length; ++i) {
         list.addElement(GameState.chasers[i]);
      }

      list.addElement(chaser);
      GameState.chasers = new Chaser[list.size()];

      for(i = 0; i < GameState.chasers.length; ++i) {
         GameState.chasers[i] = (Chaser)list.elementAt(i);
      }

   }

   /**
    * Places the chaser at the area's centre, so area x 40 and width 100 give x 90, then records
    * the area as its home and wander range.
    */
   private static void addEntityAt(final int id, final int type, final int x, final int y, final int width, final int height) {
      final Vector list = new Vector();
      final Chaser chaser = new Chaser(id, type, x + width / 2, y + height / 2);

      int i;
      for(i = 0; i < GameState.chasers.length; ++i) {
         list.addElement(GameState.chasers[i]);
      }

      list.addElement(chaser);
      GameState.chasers = new Chaser[list.size()];

      for(i = 0; i < GameState.chasers.length; ++i) {
         GameState.chasers[i] = (Chaser)list.elementAt(i);
      }

      setChaserRect(id, x, y, width, height);
   }

   /**
    * Adds a chaser centred in the area plus a map object of objectType over the chaser's hit box;
    * the object's id is id and its text parameters are param, type, x and y, in that order.
    */
   public final void addHitEntity(final int objectType, final int id, final int param, final int type, final int x, final int y, final int width, final int height) {
      final Vector list = new Vector();
      final Chaser chaser = new Chaser(id, type, x + width / 2, y + height / 2);

      int i;
      for(i = 0; i < GameState.chasers.length; ++i) {
         list.addElement(GameState.chasers[i]);
      }

      list.addElement(chaser);
      GameState.chasers = new Chaser[list.size()];

      for(i = 0; i < GameState.chasers.length; ++i) {
         GameState.chasers[i] = (Chaser)list.elementAt(i);
      }

      setChaserRect(id, x, y, width, height);
      this.hitRect = new Rect(chaser.hitX, chaser.hitY, chaser.hitWidth, chaser.hitHeight);
      // The MapObject fields are shorts and a byte, so coordinates and ids outside their ranges
      // wrap.
      this.touchedObject = new MapObject((short)id, (short)this.hitRect.x, (short)this.hitRect.y, (short)this.hitRect.width, (short)this.hitRect.height, (byte)objectType, new String[]{(new StringBuffer()).append(param).toString(), (new StringBuffer()).append(type).toString(), (new StringBuffer()).append(x).toString(), (new StringBuffer()).append(y).toString()});
      GameState.pool.addObject(this.touchedObject);
      this.hitRect = null;
      this.touchedObject = null;
   }

   /**
    * Sets home and wander range on each chaser with the spawn id, then for every chaser builds
    * rectangles from all map objects except its own, plus a one-pixel frame round its wander area
    * while the player is near. Example frame: a chaser at 200, 150 with range 80 by 60 gets walls
    * along y 120 and y 180 from x 160, and along x 160 and x 240 from y 120.
    */
   public static void setChaserRect(final int id, final int homeX, final int homeY, final int rangeX, final int rangeY) {
      for(int i = 0; i < GameState.chasers.length; ++i) {
         if(GameState.chasers[i].spawnId == id) {
            GameState.chasers[i].homeX = homeX;
            GameState.chasers[i].homeY = homeY;
            GameState.chasers[i].wanderRangeX = rangeX;
            GameState.chasers[i].wanderRangeY = rangeY;
         }

         final Chaser chaser = GameState.chasers[i];
         mapObjectList = GameState.pool.getMapObjects();
         final Vector blocks = new Vector();

         int j;
         for(j = 0; j < mapObjectList.length; ++j) {
            if(mapObjectList[j].id != chaser.spawnId) {
               tempBlock = new Rect(mapObjectList[j].x, mapObjectList[j].y, mapObjectList[j].width, mapObjectList[j].height);
               blocks.addElement(tempBlock);
            }
         }

         // a frame of thin walls keeps the chaser inside its wander area
         if(chaser.isPlayerNear()) {
            frameRects = new Rect[4];
            frameRects[0] = new Rect(chaser.x - chaser.wanderRangeX / 2, chaser.y - chaser.wanderRangeY / 2, chaser.wanderRangeX, 1);
            frameRects[1] = new Rect(chaser.x - chaser.wanderRangeX / 2, chaser.y - chaser.wanderRangeY / 2, 1, chaser.wanderRangeY);
            frameRects[2] = new Rect(chaser.x - chaser.wanderRangeX / 2 + chaser.wanderRangeX, chaser.y - chaser.wanderRangeY / 2, 1, chaser.wanderRangeY);
            frameRects[3] = new Rect(chaser.x - chaser.wanderRangeX / 2, chaser.y - chaser.wanderRangeY / 2 + chaser.wanderRangeY, chaser.wanderRangeX, 1);

            for(j = 0; j < 4; ++j) {
               blocks.addElement(frameRects[j]);
            }

            for(j = 0; j < 4; ++j) {
               frameRects[j] = null;
            }

            frameRects = null;
         }

         blockRects = new Rect[blocks.size()];

         for(j = 0; j < blockRects.length; ++j) {
            blockRects[j] = (Rect)blocks.elementAt(j);
         }

         mapObjectList = null;
         tempBlock = null;
      }
   }

   /**
    * Places player playerIndex (1-based) at the map point and turns it; the camera does not move.
    */
   public static void setPlayerAt(final int playerIndex, final int x, final int y, final int facing) {
      GameState.players[playerIndex - 1].x = x;
      GameState.players[playerIndex - 1].y = y;
      setPlayerFacing(playerIndex, facing);
   }

   /**
    * facing 1 to 4 mean up, down, left and right and give the standing states 2, 0, 4 and 6; any
    * other value leaves the sprite as it is.
    */
   public static void setPlayerFacing(final int playerIndex, final int facing) {
      resetCount = 0;
      switch(facing) {
      case 1:
         GameState.players[playerIndex - 1].sprite.setState(2);
         break;
      case 2:
         GameState.players[playerIndex - 1].sprite.setState(0);
         break;
      case 3:
         GameState.players[playerIndex - 1].sprite.setState(4);
         break;
      case 4:
         GameState.players[playerIndex - 1].sprite.setState(6);
         break;
      default:
         break;
      }

   }

   /**
    * Shows the shared bubble sprite in state frame over player playerIndex (1-based) and holds the
    * map in subState 2 with moveState 2 until other code changes them.
    */
   public final void openSubScreen(final int playerIndex, final int frame) {
      this.spriteTarget = playerIndex;
      this.spriteFrame = frame;
      showSprite = true;
      // the sprite takes the place of a closed speech bubble, which has no text left to draw
      showMessageBox = false;
      subState = 2;
      moveState = 2;
   }

   /**
    * Blacks out the map view from the next paint on, until hideDialog.
    */
   public final void showDialog() {
      this.screenDim = true;
   }

   public final void hideDialog() {
      this.screenDim = false;
   }

   /**
    * Starts the 11-paint flash described in paint, beginning dimmed.
    */
   public final void showFadeOverlay() {
      this.flashing = true;
      this.screenDim = true;
      this.flashCount = 0;
   }

   /**
    * Picks the last stage with the group, sets its sprite state and enters subState 9, whose next
    * tick hands the frame back to the script; with selectedNpc still null nothing happens.
    */
   public final void selectNpcAndShowDialog(final int group, final int state) {
      for(int i = 0; i < GameState.stages.length; ++i) {
         if(GameState.stages[i].group == group) {
            this.selectedNpc = GameState.stages[i];
         }

         System.out.println(new StringBuffer("npcID=").append(group).toString());
      }

      if(this.selectedNpc != null) {
         this.selectedNpc.sprite.setState(state);
         this.talkTimer = 0;
         moveState = 2;
         subState = 9;
      }

   }

   /**
    * Sets effectState on every stage in the group; these values go into the save and come back at
    * step 70 of the map load.
    */
   public static void setNpcState(final byte group, final byte state) {
      for(int i = 0; i < GameState.stages.length; ++i) {
         if(GameState.stages[i].group == group) {
            GameState.stages[i].effectState = state;
         }
      }

   }

   /**
    * Stores each player's position in GameState.savedX and savedY, then starts the battle load
    * (gameState 5, loadPhase 2) with the stage and parameter that the 10% step hands to
    * BattleScreen.setUnits; subState 0 meanwhile stops map drawing.
    */
   public final void startBattle(final int stage, final int param) {
      for(int i = 0; i < GameState.players.length; ++i) {
         GameState.savedX[i] = GameState.players[i].x;
         GameState.savedY[i] = GameState.players[i].y;
      }

      moveState = 1;
      subState = 0;
      this.battleStage = stage;
      battleParam = param;
      moveState = 1;
      subState = 0;
      gameState = 5;
      loadPhase = 2;
      System.gc();
   }

   /**
    * Copies a template's stats into a new enemy. Its sprite is copied from the last existing enemy
    * with the same id, or loaded from /spx/e<id>. The new enemy starts not alive.
    */
   public static void addEntityById(final int index) {
      final Entity entity = new Entity();
      entity.id = GameState.enemyLoader.getEnemy(index).id;
      entity.name = GameState.enemyLoader.getEnemy(index).name;
      entity.attack = GameState.enemyLoader.getEnemy(index).attack;
      entity.hp = GameState.enemyLoader.getEnemy(index).hp;
      entity.magic = GameState.enemyLoader.getEnemy(index).magic;
      entity.extraTurns = GameState.enemyLoader.getEnemy(index).extraTurns;
      entity.attackMin = GameState.enemyLoader.getEnemy(index).attackMin;
      entity.attackMax = GameState.enemyLoader.getEnemy(index).attackMax;
      entity.dropChance3 = GameState.enemyLoader.getEnemy(index).dropChance3;
      entity.armor = GameState.enemyLoader.getEnemy(index).armor;
      entity.exp = GameState.enemyLoader.getEnemy(index).exp;
      entity.gold = GameState.enemyLoader.getEnemy(index).gold;
      entity.reflectRate = GameState.enemyLoader.getEnemy(index).reflectRate;
      entity.stunTurns = GameState.enemyLoader.getEnemy(index).stunTurns;
      entity.dropItem1 = GameState.enemyLoader.getEnemy(index).dropItem1;
      entity.dropChance1 = GameState.enemyLoader.getEnemy(index).dropChance1;
      entity.dropItem2 = GameState.enemyLoader.getEnemy(index).dropItem2;
      entity.skillPoints = GameState.enemyLoader.getEnemy(index).skillPoints;
      entity.stamina = GameState.enemyLoader.getEnemy(index).stamina;
      entity.canFlee = GameState.enemyLoader.getEnemy(index).canFlee;
      entity.isBoss = GameState.enemyLoader.getEnemy(index).isBoss;
      entity.intellect = GameState.enemyLoader.getEnemy(index).intellect;
      entity.dropItem3 = GameState.enemyLoader.getEnemy(index).dropItem3;
      entity.dropChance2 = GameState.enemyLoader.getEnemy(index).dropChance2;
      entity.maxHp = entity.hp;

      int i;
      for(i = 0; i < GameState.enemies.length; ++i) {
         if(GameState.enemies[i].id == entity.id) {
            entity.sprite = new AnimatedSprite(GameState.enemies[i].sprite);
         }
      }

      if(entity.sprite == null) {
         entity.sprite = new AnimatedSprite((new StringBuffer("/spx/e")).append(entity.id).append(".sprite").toString(), (new StringBuffer("/spx/e")).append(entity.id).append(".png").toString());
      }

      final Vector list = new Vector();

      for(i = 0; i < GameState.enemies.length; ++i) {
         list.addElement(GameState.enemies[i]);
      }

      list.addElement(entity);
      GameState.enemies = new Entity[list.size()];

      for(i = 0; i < GameState.enemies.length; ++i) {
         GameState.enemies[i] = (Entity)list.elementAt(i);
      }

      GameState.enemies[GameState.enemies.length - 1].alive = false;
   }

   /**
    * Uses template index + 5, so index 0 takes template 5, and unlike addEntityById the new enemy
    * starts alive.
    */
   public final void addEntityFromTemplate(final int index) {
      addEntityById(index + 5);
      GameState.enemies[GameState.enemies.length - 1].alive = true;
   }

   /**
    * A role id already in the party is ignored. The first role ever added also becomes party[0],
    * which needs that slot to exist.
    */
   public static void addRole(final int id, final int x, final int y) {
      for(int i = 0; i < GameState.players.length; ++i) {
         if(id == GameState.players[i].id) {
            return;
         }
      }

      final Vector list = new Vector();
      final Role role = new Role(id, x, y);
      role.reset();

      int i;
      for(i = 0; i < GameState.players.length; ++i) {
         list.addElement(GameState.players[i]);
      }

      list.addElement(role);
      GameState.players = new Role[list.size()];

      for(i = 0; i < GameState.players.length; ++i) {
         GameState.players[i] = (Role)list.elementAt(i);
      }

      if(GameState.players.length == 1) {
         GameState.party[0] = GameState.players[0];
      }

   }

   /**
    * Adds a stage NPC unless one with the same variant already exists, so reading a map's objects
    * twice cannot duplicate an NPC; the sprite starts in state facing.
    */
   private static void addNpc(final int group, final int kind, final int x, final int y, final int facing, final int variant) {
      for(int i = 0; i < GameState.stages.length; ++i) {
         if(GameState.stages[i].variant == variant) {
            return;
         }
      }

      final Vector list = new Vector();
      final Creature npc = new Creature(group, kind, x, y, variant);
      npc.sprite.setState(facing);

      int i;
      for(i = 0; i < GameState.stages.length; ++i) {
         list.addElement(GameState.stages[i]);
      }

      list.addElement(npc);
      GameState.stages = new Creature[list.size()];

      for(i = 0; i < GameState.stages.length; ++i) {
         GameState.stages[i] = (Creature)list.elementAt(i);
      }

   }

   /**
    * Like addNpc, and also adds a map object over the NPC's hit box with id variant and six text
    * parameters: param, group, kind, x, y and facing. A duplicate variant returns before either is
    * added.
    */
   public static void addNpcWithHit(final int objectType, final int variant, final int param, final int group, final int kind, final int x, final int y, final int facing) {
      for(int i = 0; i < GameState.stages.length; ++i) {
         if(GameState.stages[i].variant == variant) {
            return;
         }
      }

      final Vector list = new Vector();
      final Creature npc = new Creature(group, kind, x, y, variant);
      npc.sprite.setState(facing);

      int i;
      for(i = 0; i < GameState.stages.length; ++i) {
         list.addElement(GameState.stages[i]);
      }

      list.addElement(npc);
      GameState.stages = new Creature[list.size()];

      for(i = 0; i < GameState.stages.length; ++i) {
         GameState.stages[i] = (Creature)list.elementAt(i);
      }

      final Rect hitArea = new Rect(npc.hitLeft, npc.hitTop, npc.hitWidth, npc.hitHeight);
      final MapObject object = new MapObject((short)variant, (short)hitArea.x, (short)hitArea.y, (short)hitArea.width, (short)hitArea.height, (byte)objectType, new String[]{(new StringBuffer()).append(param).toString(), (new StringBuffer()).append(group).toString(), (new StringBuffer()).append(kind).toString(), (new StringBuffer()).append(x).toString(), (new StringBuffer()).append(y).toString(), (new StringBuffer()).append(facing).toString()});
      GameState.pool.addObject(object);
   }

   /**
    * Rebuilds GameState.stages without any NPC of the group; the pool's objects are not touched.
    */
   public static void removeNpc(final int group) {
      final Vector list = new Vector();

      int i;
      for(i = 0; i < GameState.stages.length; ++i) {
         if(GameState.stages[i].group != group) {
            list.addElement(GameState.stages[i]);
         }
      }

      GameState.stages = new Creature[list.size()];

      for(i = 0; i < GameState.stages.length; ++i) {
         GameState.stages[i] = (Creature)list.elementAt(i);
      }

   }

   /**
    * Marks every chaser with this spawn id dead and deactivates the object with that id on the
    * current map.
    */
   public static void clearNpcFlag(final int spawnId) {
      for(int i = 0; i < GameState.chasers.length; ++i) {
         if(GameState.chasers[i].spawnId == spawnId) {
            GameState.chasers[i].alive = false;
         }
      }

      GameState.pool.findObjectById(GameState.pool.mapId, spawnId).active = false;
   }

   /**
    * Sets the raw sprite state, so an odd value starts a walking animation, unlike
    * setPlayerFacing.
    */
   public static void setPlayerDirection(final int playerIndex, final int state) {
      GameState.players[playerIndex - 1].sprite.setState(state);
   }

   /**
    * Builds the draw list on each paint: map objects and chasers only when collidesWith reports
    * them on camera, NPCs and players always. hiddenCount counts skipped entries so later ones
    * shift down and the list stays packed. Example: with three objects where the second is off
    * screen, the third lands in slot 1 and the first chaser in slot 2.
    */
   private void renderSprites(final Graphics g) {
      this.hiddenCount = 0;
      this.heroCount = GameState.players.length;
      this.npcCount = GameState.stages.length;
      this.entityCount = GameState.chasers.length;
      this.objectCount = GameState.pool.renderables.length;
      this.drawCount = this.heroCount + this.npcCount + this.entityCount + this.objectCount;
      // The array is reallocated only when the total changes; slots past the visible count keep
      // old references until they are overwritten.
      if (this.renderables.length != this.drawCount) {
         this.renderables = new Renderable[this.drawCount];
      }
      // collect visible map objects, chasers, npcs and players in that order
      for (int i = 0; i < this.drawCount; ++i) {
         if (i < this.objectCount) {
            if (GameState.pool.renderables[i].collidesWith(GameState.pool.cameraX, GameState.pool.cameraY)) {
               this.renderables[i - this.hiddenCount] = GameState.pool.renderables[i];
            } else {
               ++this.hiddenCount;
            }
         } else if (i > this.objectCount - 1 && i < this.entityCount + this.objectCount) {
            if (GameState.chasers[i - this.objectCount].collidesWith(GameState.pool.cameraX, GameState.pool.cameraY)) {
               this.renderables[i - this.hiddenCount] = GameState.chasers[i - this.objectCount];
            } else {
               ++this.hiddenCount;
            }
         } else if (i > this.objectCount + this.entityCount - 1 && i < this.entityCount + this.objectCount + this.npcCount) {
            this.renderables[i - this.hiddenCount] = GameState.stages[i - (this.objectCount + this.entityCount)];
         } else {
            this.renderables[i - this.hiddenCount] = GameState.players[i - (this.entityCount + this.objectCount + this.npcCount)];
            // The slot is recorded before sorting, so the sort may move the player away from it.
            if (GameState.players[i - (this.entityCount + this.objectCount + this.npcCount)].id == 1) {
               this.playerRenderIndex = i - this.hiddenCount;
            }
         }
      }
      // Only the packed, visible front of the array is sorted and drawn.
      this.drawCount -= this.hiddenCount;
      // insertion sort by y, then x, so nearer objects are drawn last
      this.sortPass = 1;
      while (this.sortPass < this.drawCount) {
         this.sortIndex = this.sortPass;
         this.sortTemp = this.renderables[this.sortPass];
         // Only strictly greater entries shift, so ties keep their collected order; a player level
         // with an NPC is therefore drawn after it, on top.
         while (this.sortIndex > 0 && (this.renderables[this.sortIndex - 1].getY() > this.sortTemp.getY() || (this.renderables[this.sortIndex - 1].getY() == this.sortTemp.getY() && this.renderables[this.sortIndex - 1].getX() > this.sortTemp.getX()))) {
            this.renderables[this.sortIndex] = this.renderables[this.sortIndex - 1];
            --this.sortIndex;
         }
         this.renderables[this.sortIndex] = this.sortTemp;
         this.sortTemp = null;
         ++this.sortPass;
      }
      for (int j = 0; j < this.drawCount; ++j) {
         this.renderables[j].draw(g, GameState.pool.cameraX, GameState.pool.cameraY);
      }
   }

   /**
    * Starts the wipe drawn on each map paint; startLoading turns it off again.
    */
   public static void startFade() {
      wipeActive = true;
      wipeStep = 0;
   }

   /**
    * Draws 8 arcs starting 45 degrees apart whose extent is (wipeStep + 1) * 9. Steps 0, 2, ...,
    * 14 give extents 9, 27, ..., 135; at step 16 the screen is filled black and the step restarts
    * at 0, then becomes 2, so later rounds begin at extent 27.
    */
   private static void drawSpinner(final Graphics g) {
      if (wipeStep < 15) {
         for (int j = 0; j < 8; ++j) {
            GameUtils.drawBlackArc(GameState.screenWidth / 2 - 250, GameState.screenHeight / 2 + 250, 500, 500, j * 45, (wipeStep + 1) * 9, true, 0, g);
         }
      } else {
         g.setColor(0);
         g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
         wipeStep = 0;
      }
      wipeStep += 2;
   }

   /**
    * Turns on the top and bottom bands drawn in the map mode.
    */
   public final void enableOverlay() {
      this.overlayEnabled = true;
   }

   public final void disableOverlay() {
      this.overlayEnabled = false;
   }

   /**
    * Reloads the current map's script with scriptEntry 0 and gives control to the player.
    */
   public final void reloadState() {
      scriptInterpreter.loadScript(mapId);
      scriptEntry = 0;
      scriptInterpreter.readWordAt((byte)scriptEntry);
      moveState = 1;
   }

   /**
    * Switches to the map loader for map and ends any wipe; a random tip and the last tip line are
    * wrapped to 130 pixels with the small font.
    */
   public static void startLoading(final int map) {
      mapId = map;
      wipeActive = false;
      GameUtils.wrapTextByWidth(messages[GameUtils.randomInt(messages.length - 1)], 130, GameState.smallFont);
      GameUtils.wrapTextByWidth(messages[messages.length - 1], 130, GameState.smallFont);
      gameState = 5;
      loadPhase = 1;
   }

   /**
    * Runs one step of a map load per call, picked by loadPercent: 10% frees every NPC and chaser
    * sprite, 15% loads the map file, 25% starts empty NPC and chaser lists, 30% spawns them from
    * the map's objects, 55% reloads the map script, 60% shows the map and 70% restores saved NPC
    * states. Spawning needs both the loaded map and the empty lists, so the order matters.
    */
   private static void loadMissionData() {
      System.out.println(new StringBuffer("missionID=").append(missionId).toString());
      switch(loadPercent) {
      case 10:
         if(GameState.stages != null) {
            for(int i = 0; i < GameState.stages.length; ++i) {
               if(GameState.stages[i].sprite != null) {
                  GameState.stages[i].sprite.release();
               }

               GameState.stages[i].sprite = null;
               GameState.stages[i] = null;
            }
         }

         GameState.stages = null;
         if(GameState.chasers != null) {
            for(int i = 0; i < GameState.chasers.length; ++i) {
               if(GameState.chasers[i] != null) {
                  GameState.chasers[i].sprite.release();
               }

               GameState.chasers[i].sprite = null;
               GameState.chasers[i] = null;
            }
         }

         GameState.chasers = null;
         System.gc();
         return;
      case 15:
         musicPlayer.stop();
         GameState.pool.mapId = (byte)mapId;
         // The file name is mapPath followed by the map number and .map, so map 3 reads mapPath +
         // "3.map".
         GameState.pool.loadMap(new StringBuffer(String.valueOf(GameState.mapPath)).append(mapId).append(".map").toString());
         return;
      case 25:
         GameState.stages = new Creature[0];
         GameState.chasers = new Chaser[0];
         return;
      case 30: {
         // spawn chasers and npcs from the map's objects
         MapObject[] objects = GameState.pool.mapObjects;
         if(objects != null) {
            for(int i = 0; i < objects.length; ++i) {
               // Type bits choose how an object spawns: 16 and 2 give a chaser filling the
               // object's area with its type in params[1]; 16 alone a chaser of type params[0] at
               // params[1], params[2]; 2 alone an NPC from params[1] to params[5]; neither an NPC
               // at areaX, areaY with group, kind and facing from params[0], params[1] and
               // params[4].
               if((objects[i].type & 16) != 0) {
                  if((objects[i].type & 2) != 0) {
                     Integer.parseInt(objects[i].params[0]);
                     int type = Integer.parseInt(objects[i].params[1]);
                     Integer.parseInt(objects[i].params[2]);
                     Integer.parseInt(objects[i].params[3]);
                     Integer.parseInt(objects[i].params[4]);
                     Integer.parseInt(objects[i].params[5]);
                     objects[i].active = true;
                     addEntityAt(objects[i].id, type, objects[i].areaX, objects[i].areaY, objects[i].areaWidth, objects[i].areaHeight);
                  } else {
                     int type = Integer.parseInt(objects[i].params[0]);
                     int x = Integer.parseInt(objects[i].params[1]);
                     int y = Integer.parseInt(objects[i].params[2]);
                     addEntity(objects[i].id, type, x, y);
                  }
               } else if((objects[i].type & 2) != 0) {
                  int group = Integer.parseInt(objects[i].params[1]);
                  int kind = Integer.parseInt(objects[i].params[2]);
                  addNpc(group, kind, Integer.parseInt(objects[i].params[3]), Integer.parseInt(objects[i].params[4]), Integer.parseInt(objects[i].params[5]), objects[i].id);
                  // NPC kinds above 42, apart from 46, leave their map object inactive.
                  if(kind > 42 && kind != 46) {
                     objects[i].active = false;
                  }
               } else {
                  int group = Integer.parseInt(objects[i].params[0]);
                  int kind = Integer.parseInt(objects[i].params[1]);
                  Integer.parseInt(objects[i].params[2]);
                  Integer.parseInt(objects[i].params[3]);
                  int facing = Integer.parseInt(objects[i].params[4]);
                  addNpc(group, kind, objects[i].areaX, objects[i].areaY, facing, objects[i].id);
                  if(kind > 42 && kind != 46) {
                     objects[i].active = false;
                  }
               }
            }
            return;
         }
         break;
      }
      case 55:
         // showInfo is false here when the map follows a new game's start, whose script
         // enterGameplay has already loaded; otherwise this map's script is reloaded from entry 0
         // and the map offset reset.
         if(showInfo) {
            scriptInterpreter.loadScript(mapId);
            scriptEntry = 0;
            scriptInterpreter.readWordAt((byte)scriptEntry);
            GameState.pool.setMapOffset(0, 0);
            return;
         }
         break;
      case 60:
         showInfo = true;
         battleFlag = false;
         return;
      case 70:
         // During a save restore, each NPC whose variant appears in savedIds gets the saved
         // effectState back.
         if(loadingSave) {
            for(int i = 0; i < GameState.stages.length; ++i) {
               for(int j = 0; j < savedIds.length; ++j) {
                  if(GameState.stages[i].variant == savedIds[j]) {
                     GameState.stages[i].effectState = savedFlags[j];
                  }
               }
            }
         }

         dataReady = true;
         break;
      default:
         break;
      }

   }

   /**
    * Writes the save in a fixed order: map, script entry, mission and camera, each role's stats
    * and slot data, eight key states, global flags and money, the first role's item table, the
    * extra and item lists, party ids, and each NPC's variant with its effectState. loadSave reads
    * every field back in the same order and width, so a change here must be made there too; any
    * exception is rethrown unchecked.
    */
   public static byte[] serializeSave(Role[] roles) {
      try {
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(byteStream);
         // writeByte keeps only the low 8 bits, so ids, entries and counts above 127 read back
         // negative through readByte, and values above 255 lose bits.
         out.writeByte(mapId);
         out.writeByte(scriptEntry);
         out.writeByte(missionId);
         // writeShort keeps 16 bits, so a camera position above 32767 does not survive.
         out.writeShort(GameState.pool.cameraX);
         out.writeShort(GameState.pool.cameraY);
         out.writeByte(roles.length);
         for(int i = 0; i < roles.length; ++i) {
            out.writeByte(roles[i].id);
            out.writeShort(roles[i].x);
            out.writeShort(roles[i].y);
            out.writeUTF(roles[i].name);
            out.writeByte(roles[i].level);
            out.writeShort(roles[i].hp);
            out.writeShort(roles[i].maxHp);
            out.writeShort(roles[i].mp);
            out.writeShort(roles[i].maxMp);
            out.writeShort(roles[i].attackPower);
            out.writeShort(roles[i].defensePower);
            out.writeShort(roles[i].agilityStat);
            out.writeShort(roles[i].luckStat);
            out.writeShort(roles[i].guardRate);
            out.writeByte(roles[i].bodyY);
            out.writeShort(roles[i].expValue);
            out.writeShort(roles[i].goldValue);
            // hp goes in a second time here, and loadSave reads it back into hp at the same place.
            out.writeShort(roles[i].hp);
            out.writeByte(roles[i].action);
            out.writeByte(roles[i].speed);
            out.writeByte(roles[i].frame);
            out.writeByte(roles[i].dir);
            out.writeByte(roles[i].mode);
            out.writeInt(roles[i].exp);
            out.writeInt(roles[i].gold);
            out.writeByte(roles[i].group);
            out.writeInt(roles[i].nextLevelExp);
            out.writeBoolean(roles[i].visible);
            // The slot count is written here, before the sprite state, while the slot triples come
            // after row and column; loadSave sizes frameIds from this count.
            out.writeByte(roles[i].frameIds.length);
            out.writeByte(roles[i].sprite.getState());
            out.writeByte(roles[i].skillPoints);
            out.writeByte(roles[i].depth);
            out.writeByte(GameState.players[i].column);
            out.writeByte(GameState.players[i].row);
            for(int j = 0; j < roles[i].frameIds.length; ++j) {
               out.writeByte(roles[i].frameIds[j]);
               out.writeByte(roles[i].counters[j]);
               out.writeByte(roles[i].values[j]);
            }
         }
         for(int i = 0; i < 8; ++i) {
            out.writeByte(GameState.keyStates[i]);
         }
         out.writeBoolean(GameState.initialized);
         out.writeByte(GameState.mode);
         out.writeInt(GameState.coins);
         out.writeInt(GameState.level);
         for(int i = 0; i < 3; ++i) {
            // Item table of the first role: three categories, each slot written as a value byte
            // and a count byte.
            for(int j = 0; j < roles[0].items.values[i].length; ++j) {
               out.writeByte(roles[0].items.values[i][j]);
               out.writeByte(roles[0].items.counts[i][j]);
            }
         }
         // A fixed false that loadSave reads and discards.
         out.writeBoolean(false);
         out.writeByte(GameState.pool.extraCount);
         // no arrays back the extra entries
         int[] extraX = null;
         int[] extraY = null;
         byte[] extraFlags = null;
         for(int i = 0; i < GameState.pool.extraCount; ++i) {
            out.writeInt(extraX[i]);
            out.writeInt(extraY[i]);
            out.writeByte(extraFlags[i]);
         }
         out.writeByte(itemCount);
         for(int i = 0; i < itemCount; ++i) {
            out.writeInt(itemIds[i]);
            out.writeInt(itemCounts[i]);
            out.writeByte(itemFlags[i]);
         }
         out.writeByte(GameState.party.length);
         for(int i = 0; i < GameState.party.length; ++i) {
            out.writeByte(GameState.party[i].id);
         }
         out.writeByte(GameState.stages.length);
         for(int i = 0; i < GameState.stages.length; ++i) {
            out.writeInt(GameState.stages[i].variant);
            out.writeByte(GameState.stages[i].effectState);
         }
         // The bytes are taken before close; closing a ByteArrayOutputStream does not affect them.
         byte[] data = byteStream.toByteArray();
         byteStream.close();
         return data;
      } catch (Throwable thrown) {
         // rethrow throws the caught exception itself; the throw keyword here only meets the
         // method's return type.
         throw rethrow(thrown);
      }
   }

   /**
    * Restores a save made by serializeSave: frees all current sprites, rebuilds players, items and
    * party, calls startLoading so the following ticks load the saved map, and reads the saved NPC
    * states that step 70 of that load applies. Any exception is printed and the method returns
    * with whatever had been restored up to then.
    */
   public static void loadSave(byte[] data) {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(byteStream);

      try {
         // Old players, NPCs and chasers lose their sprites and their array slots before System.gc
         // runs.
         if(GameState.players != null) {
            for(int i = 0; i < GameState.players.length; ++i) {
               if(GameState.players[i].sprite != null) {
                  GameState.players[i].sprite.release();
               }

               GameState.players[i].sprite = null;
               GameState.players[i] = null;
            }
         }

         if(GameState.stages != null) {
            for(int i = 0; i < GameState.stages.length; ++i) {
               if(GameState.stages[i].sprite != null) {
                  GameState.stages[i].sprite.release();
               }

               GameState.stages[i].sprite = null;
               GameState.stages[i] = null;
            }
         }

         GameState.stages = null;
         if(GameState.chasers != null) {
            for(int i = 0; i < GameState.chasers.length; ++i) {
               if(GameState.chasers[i] != null) {
                  GameState.chasers[i].sprite.release();
               }

               GameState.chasers[i].sprite = null;
               GameState.chasers[i] = null;
            }
         }

         GameState.chasers = null;
         System.gc();
         mapId = in.readByte();
         scriptEntry = in.readByte();
         // The saved entry is read to keep the stream in step but replaced by 0, so the map script
         // always starts from its beginning.
         scriptEntry = 0;
         missionId = in.readByte();
         GameState.pool.cameraX = in.readShort();
         GameState.pool.cameraY = in.readShort();
         GameState.players = new Role[in.readByte()];
         int i;
         for(i = 0; i < GameState.players.length; ++i) {
            // Each Role is built with id i + 1 at 0, 0, then overwritten by the saved id and
            // fields.
            GameState.players[i] = new Role(i + 1, 0, 0);
            GameState.players[i].id = in.readByte();
            GameState.players[i].x = in.readShort();
            GameState.players[i].y = in.readShort();
            GameState.players[i].name = in.readUTF();
            GameState.players[i].level = in.readByte();
            GameState.players[i].hp = in.readShort();
            GameState.players[i].maxHp = in.readShort();
            GameState.players[i].mp = in.readShort();
            GameState.players[i].maxMp = in.readShort();
            GameState.players[i].attackPower = in.readShort();
            GameState.players[i].defensePower = in.readShort();
            GameState.players[i].agilityStat = in.readShort();
            GameState.players[i].luckStat = in.readShort();
            GameState.players[i].guardRate = in.readShort();
            GameState.players[i].bodyY = in.readByte();
            GameState.players[i].expValue = in.readShort();
            GameState.players[i].goldValue = in.readShort();
            GameState.players[i].hp = in.readShort();
            GameState.players[i].action = in.readByte();
            GameState.players[i].speed = in.readByte();
            GameState.players[i].frame = in.readByte();
            GameState.players[i].dir = in.readByte();
            GameState.players[i].mode = in.readByte();
            GameState.players[i].exp = in.readInt();
            GameState.players[i].gold = in.readInt();
            GameState.players[i].group = in.readByte();
            GameState.players[i].nextLevelExp = in.readInt();
            GameState.players[i].visible = in.readBoolean();
            // frameIds is sized from the save, and counters and values are written through the
            // same indices, so they must hold at least that many slots.
            GameState.players[i].frameIds = new byte[in.readByte()];
            GameState.players[i].sprite.setState(in.readByte());
            GameState.players[i].skillPoints = in.readByte();
            GameState.players[i].depth = in.readByte();
            GameState.players[i].column = in.readByte();
            GameState.players[i].row = in.readByte();

            for(int j = 0; j < GameState.players[i].frameIds.length; ++j) {
               GameState.players[i].frameIds[j] = in.readByte();
               GameState.players[i].counters[j] = in.readByte();
               GameState.players[i].values[j] = in.readByte();
            }
         }

         for(i = 0; i < 8; ++i) {
            GameState.keyStates[i] = in.readByte();
         }

         GameState.initialized = in.readBoolean();
         GameState.mode = in.readByte();
         GameState.coins = in.readInt();
         GameState.level = in.readInt();

         for(i = 0; i < 3; ++i) {
            for(int j = 0; j < GameState.players[0].items.values[i].length; ++j) {
               GameState.players[0].items.values[i][j] = in.readByte();
               GameState.players[0].items.counts[i][j] = in.readByte();
            }
         }

         in.readBoolean();

         GameState.pool.extraCount = in.readByte();
         // no arrays back the extra entries
         int[] extraX = null;
         int[] extraY = null;
         byte[] extraFlags = null;
         for(i = 0; i < GameState.pool.extraCount; ++i) {
            extraX[i] = in.readInt();
            extraY[i] = in.readInt();
            extraFlags[i] = in.readByte();
         }

         itemCount = in.readByte();

         for(i = 0; i < itemCount; ++i) {
            itemIds[i] = in.readInt();
            itemCounts[i] = in.readInt();
            itemFlags[i] = in.readByte();
         }

         // The party is rebuilt by matching saved ids against the restored players; an id without
         // a match leaves its slot null.
         GameState.party = new Role[in.readByte()];

         for(i = 0; i < GameState.party.length; ++i) {
            byte roleId = in.readByte();

            for(int j = 0; j < GameState.players.length; ++j) {
               if(GameState.players[j].id == roleId) {
                  GameState.party[i] = GameState.players[j];
               }
            }
         }

         System.out.println(new StringBuffer("hp:").append(GameState.players[0].hp).toString());

         for(i = 0; i < GameState.players.length; ++i) {
            GameState.players[i].reset();
         }

         // startLoading only sets state, so the map load it starts begins on a later tick, after
         // the remaining fields below are read.
         startLoading(mapId);
         byte savedCount = in.readByte();
         savedFlags = new byte[savedCount];
         savedIds = new int[savedCount];

         for(i = 0; i < savedCount; ++i) {
            savedIds[i] = in.readInt();
            savedFlags[i] = in.readByte();
         }

         // worldIndex follows the saved map.
         GameState.worldIndex = mapId;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Asks the platform to open GameState.downloadUrl and then shuts the app down; an exception
    * from any of these calls is printed and ignored.
    */
   public static void openPlatformUrl() {
      try {
         midlet.platformRequest(GameState.downloadUrl);
         midlet.exitApp();
         midlet.destroyApp(true);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Called by the platform when the canvas leaves the screen.
    */
   protected final void hideNotify() {
      this.pauseGame();
   }

   /**
    * A walking hero is stopped by replaying the release of its key, so it stands when play
    * resumes; then the pause screen is shown and the music stopped with its track remembered.
    */
   public final void pauseGame() {
      // Only the map has a hero whose walk is stopped; the menus have none.
      if(gameState == 6) switch(GameState.players[0].sprite.getState()){
         // Walking state 1 (down) replays -2, 3 (up) replays -1, 5 (left) -3 and 7 (right) -4;
         // keyReleased turns each into its standing state.
         case 1:
            this.keyReleased(-2);
            break;
         case 3:
            this.keyReleased(-1);
            break;
         case 5:
            this.keyReleased(-3);
            break;
         case 7:
            this.keyReleased(-4);
            break;
         default:
            break;
      }
      this.paused = true;
      if(musicPlayer != null) {
         musicPlayer.stop();
         savedTrack = (byte) musicPlayer.currentTrack;
      }
   }

   /**
    * Replays the remembered track once paused is false; keyPressed clears paused before calling
    * this, so the first key after a pause restarts the music.
    */
   public final void resumeGame() {
      if(!this.paused && musicPlayer != null) {
          musicPlayer.play(savedTrack);
      }

   }

   // rethrows a checked exception without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // T is inferred as an unchecked type at the call site and the cast has no effect at run
      // time, so a checked exception leaves without being declared.
      throw (T) thrown;
   }

}
