package com.game;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;
import unnamed.RecordCallback;

// Central game state — static fields hold all player, map, and entity data.
public final class GameState {

    // --- Entity arrays ---
    public static Role[] players;
    public static Role[] party;
    public static Creature[] stages;
    public static Entity[] enemies;
    /**
     * Chaser's constructor walks this array, so it must be non-null before any Chaser is built.
     */
    public static Chaser[] chasers;
    public static RecordCallback pool;
    static Goods goods;
    static EnemyLoader enemyLoader;
    public static MapInfo mapInfo;
    public static String storeName = "rms";
    public static RecordStore recordStore = null;

    // --- Timing & state flags ---
    public static int[] savedX;
    public static int[] savedY;
    public static int[] savedState;
    public static int cellSize = 80;
    public static int cellCount = 17;
    public static short offsetX = 60;
    public static short offsetY = 60;
    public static String mapPath = "/map/";
    public static String msPath = "/ms/mss";
    public static int startMap = 1;
    /** The gap a hero or an enemy keeps from its target when it steps up to hit it. */
    public static int heroAttackOffset = 30;
    public static int enemyAttackOffset = 30;

    public static int worldIndex = 1;
    public static int level = 0;
    public static int coins = 0;
    public static byte mode = 0;
    public static boolean paused = false;
    public static boolean loaded = false;
    public static String downloadUrl = "http://portal.example/go/download";
    public static byte[] keyStates;
    public static boolean initialized;
    public static short screenWidth = 176;
    public static short screenHeight = 208;
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // Initialize all static fields, arrays, and load data from resources.
    public static void init() {
        savedX = new int[3];
        savedY = new int[3];
        savedState = new int[3];
        mapInfo = new MapInfo();

        // This local name shadows the static field but refers to the same new object.
        MapInfo mapInfo = GameState.mapInfo;
        if (mapInfo.entries == null) {
            mapInfo.entries = new MapInfo[2];
        }
        // --- Load /mapset.bin ---
        InputStream is = mapInfo.getClass().getResourceAsStream("/mapset.bin");
        DataInputStream dis = new DataInputStream(is);
        try {
            // Read each map entry from the binary data
            for (int i = 0; i < mapInfo.entries.length; i++) {
                mapInfo.entries[i] = new MapInfo();
                dis.readByte();
                mapInfo.entries[i].name = dis.readUTF();
                dis.readByte();
                mapInfo.entries[i].type = dis.readByte();
            }
        } catch (Exception e) {
            // One try covers the whole loop, so a failed read leaves this entry and all later ones
            // incomplete or null.
            e.printStackTrace();
        }
        try {
            is.close();
        } catch (Exception e2) {
            e2.printStackTrace();
        }

        goods = new Goods();
        goods.loadGoods();
        enemyLoader = new EnemyLoader();
        enemyLoader.load();

        pool = new RecordCallback();

        // Allocate entity arrays
        players = new Role[0];
        enemies = new Entity[0];
        party = new Role[1];

        // Reset key buffer to all zeros
        keyStates = new byte[8];
        for (int i = 0; i < keyStates.length; i++) {
            keyStates[i] = 0;
        }

        // Set default mission/hero/map for fresh start
        GameCanvas.missionId = 1;
        GameCanvas.scriptEntry = 0;
        GameCanvas.mapId = 3;
        GameCanvas.inGame = false;
    }

    // Mark the game as running and switch the canvas to gameplay.
    public static void startGame() {
        GameCanvas.inGame = true;
        GameCanvas.enterGameplay();
    }

    // Find and return the stage creature matching the given variant ID.
    public static Creature findStage(int variantId) {
        // stages must be set first. The first match wins, and null means no stage has that
        // variant.
        for (int i = 0; i < stages.length; i++) {
            if (stages[i].variant == variantId) {
                return stages[i];
            }
        }
        return null;
    }
}
