/*
 * Runs the in-game pause menu, which has five entries (save, load, settings, help, back to main
 * menu), a stats panel for the first party member, and the record-store save and load routines.
 * handleKey drives everything. While input is unlocked, keys move menuIndex and confirm an entry,
 * which sets screenState and usually locks input. While locked, keys go to the sound toggle
 * (screenState 2), the help pager (screenState 3) or the two-step save and confirm flow in
 * handleSaveLoad. paintMenu draws whatever messageShown, confirmPending, soundVisible and
 * helpVisible say, and saves always keep game state in record 1 and player data in record 2.
 */
package com.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import unnamed.RecordCallback;

public final class GameMenu {
    public Image[] statusImages;
    public Image[] levelImages;
    public Image[] gameImages;
    private Image arrowImage;
    private boolean initialized;
    private int titleX;
    private int titleY;
    /**
     * Holds one sprite action per player in four slots, so GameState.players must have at most
     * four entries.
     */
    private int[] stats;
    Image[] emoteImages;
    /**
     * Selected entry, 0 to 4, in the order of menuLabels.
     */
    private int menuIndex;
    private int panelX;
    private int panelY;
    private int originX;
    private int originY;
    private int infoX;
    private int infoY;
    private String message;
    /**
     * Set by one handleSaveLoad call and cleared by the next one, or by the back key in handleKey.
     */
    private boolean messageShown;
    private boolean confirmPending;
    private String[] helpLines;
    /**
     * Help page, 0 to 2; each page scrolls the text by 106 pixels.
     */
    private int scrollIndex;
    /**
     * When true, handleKey routes keys to the open sub-screen instead of the menu list.
     */
    private boolean inputLocked;
    private String[] menuLabels;
    /**
     * Open sub-screen: 0 save, 1 load, 2 sound, 3 help, 4 return confirm.
     */
    private byte screenState;
    private boolean helpVisible;
    private boolean soundVisible;
    
    public GameMenu() {
        this.initialized = false;
        this.menuIndex = 0;
        this.panelX = 30;
        this.panelY = 40;
        this.originX = -2;
        this.originY = -35;
        this.infoX = 45;
        this.infoY = 17;
        this.messageShown = false;
        this.confirmPending = false;
        // Labels read save, load, settings, help and return to main menu; their order must match
        // the menuIndex cases in handleKey and handleSaveLoad.
        this.menuLabels = new String[] { "存档", "读档", "设置", "帮助", "返回主菜单" };
        this.stats = new int[4];
        for (int i = 0; i < GameState.players.length; ++i) {
            this.stats[i] = GameState.players[i].sprite.getAction();
        }
        this.statusImages = new Image[10];
        this.emoteImages = new Image[4];
        this.levelImages = new Image[11];
        // loadImages fills only gameImages slots 0 to 19 (44 minus 24).
        this.gameImages = new Image[44];
        this.loadImages();
    }
    
    private void loadImages() {
        // titleX ends at -10 and titleY at -52, so the popups drawn at titleY + 64 sit at y 12.
        this.titleX = this.originX + 2;
        this.titleY = this.originY + 14;
        this.titleX -= 10;
        this.titleY -= 31;
        for (int i = 0; i < this.emoteImages.length; ++i) {
            // Loads /ui/tx_0.png to /ui/tx_3.png, which Creature.draw uses for emotes.
            this.emoteImages[i] = GameUtils.loadImage("/ui/tx_" + i + ".png");
        }
        for (int i = 0; i < this.gameImages.length - 24; ++i) {
            this.gameImages[i] = GameUtils.loadImage("/ui/ju" + i + ".png");
        }
        GameUtils.loadImage("/num02.png");
        this.arrowImage = GameUtils.loadImage("/ui/jian.png");
    }
    
    /**
     * Draws the status panel for GameState.party[0]: level, hp, attack range and defense.
     * gameImages[27] must be set before this runs, because its size drives every border
     * coordinate.
     */
    public final void paintStats(final Graphics g) {
        final Image img = this.gameImages[27];
        // On a 176 by 208 screen, width is 172 and height 204; these are the origins of the right
        // and bottom corner images.
        final int width = GameState.screenWidth - 4;
        final int height = GameState.screenHeight - 4;
        // panel background, one corner image per corner and a three-colour border
        g.setColor(12046591);
        g.fillRect(2, 1, width, height + 1);
        AnimatedSprite.drawSlideFrame(g, img, 0, 0, img.getWidth(), img.getHeight(), 2, 0, 0, 0);
        g.drawImage(img, width, 0, 0);
        AnimatedSprite.drawSlideFrame(g, img, 0, 0, img.getWidth(), img.getHeight(), 3, 0, height, 0);
        AnimatedSprite.drawSlideFrame(g, img, 0, 0, img.getWidth(), img.getHeight(), 1, width, height, 0);
        g.setColor(14723072);
        // Each border colour draws four lines one pixel further out than the colour before,
        // building a three-pixel frame from the inside out.
        g.drawLine(img.getWidth(), height + img.getHeight() - 1 - 1 - 1, width, height + img.getHeight() - 1 - 1 - 1);
        g.drawLine(2, img.getHeight(), 2, height);
        g.drawLine(width + img.getWidth() - 1 - 1 - 1, img.getHeight(), width + img.getWidth() - 1 - 1 - 1, height);
        g.drawLine(img.getWidth(), 2, width, 2);
        g.setColor(9836052);
        g.drawLine(img.getWidth(), height + img.getHeight() - 1 - 1, width, height + img.getHeight() - 1 - 1);
        g.drawLine(1, img.getHeight(), 1, height);
        g.drawLine(width + img.getWidth() - 1 - 1, img.getHeight(), width + img.getWidth() - 1 - 1, height);
        g.drawLine(img.getWidth(), 1, width, 1);
        g.setColor(12948133);
        g.drawLine(img.getWidth(), height + img.getHeight() - 1, width, height + img.getHeight() - 1);
        g.drawLine(0, img.getHeight(), 0, height);
        g.drawLine(width + img.getWidth() - 1, img.getHeight(), width + img.getWidth() - 1, height);
        g.drawLine(img.getWidth(), 0, width, 0);
        for (int i = 0; i < 4; ++i) {
            g.setColor(255);
            // Boxes start at y 71, 90, 109 and 128 (originY + panelY is 5) and span x 35 to 95,
            // behind the four stats.
            g.fillRect(this.originX + 7 + this.panelX, this.originY + this.panelY + 66 + i * 19, 60, 15);
        }
        g.setColor(0);
        // The name is centred at (26, 14), from halves of infoX and infoY.
        GameUtils.drawText(g, GameState.party[0].name, 4 + this.infoX / 2, 6 + this.infoY / 2, Graphics.HCENTER | Graphics.VCENTER);
        g.setColor(16049801);
        // The label centre x of 65 is the middle of the 60-pixel box, and the centre y of 79 is
        // one pixel below the middle of the first box.
        GameUtils.drawText(g, "等级", this.originX + 7 + this.panelX + 30, this.originY + this.panelY + 86 - 4 - 15 + 7, Graphics.HCENTER | Graphics.VCENTER);
        // Numbers use statusImages[2] as the digit image and sit at x 128.
        GameUtils.drawNumber(g, GameState.party[0].level, this.originX - 5 + 60 + 45 + this.panelX, this.originY + this.panelY + 83 - 4 - 15 + 7, this.statusImages[2], 6, 7, 3);
        GameUtils.drawText(g, "生命", this.originX + 7 + this.panelX + 30, this.originY + this.panelY + 86 + 7, Graphics.HCENTER | Graphics.VCENTER);
        GameUtils.drawNumber(g, GameState.party[0].hp, this.originX - 5 + 60 + 45 + this.panelX, this.originY + this.panelY + 83 + 7, this.statusImages[2], 6, 7, 3);
        GameUtils.drawText(g, "攻击", this.originX + 7 + this.panelX + 30, this.originY + this.panelY + 86 + 15 + 4 + 7, Graphics.HCENTER | Graphics.VCENTER);
        // Attack shows attackMin and attackMax on either side of the arrow image at x 128, with
        // the minimum at x 123 and the maximum at x 133.
        GameUtils.drawNumber(g, GameState.party[0].attackMin, this.originX - 5 + 60 + 40 + this.panelX, this.originY + this.panelY + 83 + 7 + 15 + 4, this.statusImages[2], 6, 7, 40);
        g.drawImage(this.arrowImage, this.originX - 5 + this.panelX + 60 + 45, this.originY + this.panelY + 88 + 7 + 15 + 4, Graphics.HCENTER | Graphics.BOTTOM);
        GameUtils.drawNumber(g, GameState.party[0].attackMax, this.originX - 5 + this.panelX + 60 + 50, this.originY + this.panelY + 83 + 7 + 15 + 4, this.statusImages[2], 6, 7, 36);
        GameUtils.drawText(g, "防御", this.originX + this.panelX + 7 + 30, this.originY + this.panelY + 86 + 38 + 7, Graphics.HCENTER | Graphics.VCENTER);
        GameUtils.drawNumber(g, GameState.party[0].guardRate, this.originX - 5 + 60 + this.panelX + 45, this.originY + this.panelY + 83 + 38 + 7, this.statusImages[2], 6, 7, 3);
        g.setColor(0);
        // The right soft-key label reads back and the left reads confirm.
        GameUtils.drawText(g, "返回", GameState.screenWidth - 2, GameState.screenHeight - 6 - 2, Graphics.RIGHT | Graphics.VCENTER);
        GameUtils.drawText(g, "确定", 2, GameState.screenHeight - 6 - 2, Graphics.LEFT | Graphics.VCENTER);
    }
    
    /**
     * Performs one confirm step for the entry at menuIndex. A save or a message takes two calls:
     * the first acts and shows the message, and the second hides it and unlocks input. While a
     * return confirm is pending, any call sets GameCanvas.gameState to 8 instead.
     */
    private void handleSaveLoad(final RecordStore recordStore, final String storeName, final RecordCallback callback) {
        if (!this.confirmPending) {
            switch (this.menuIndex) {
                case 0:
                    // Saving is allowed only where the map entry at pool.entryIndex has type 1;
                    // elsewhere the first call only shows the message that saving is not possible
                    // here.
                    if (GameState.mapInfo.getEntry(GameState.pool.entryIndex).type == 1) {
                        if (!this.messageShown) {
                            // prepareSave runs before saveGame serializes the pool state.
                            GameState.pool.prepareSave();
                            saveGame();
                            this.messageShown = true;
                            this.message = "存档成功！";
                            break;
                        }
                        this.messageShown = false;
                        this.inputLocked = false;
                        break;
                    }
                else {
                    if (!this.messageShown) {
                        this.messageShown = true;
                        this.message = "此地不能存档！";
                        break;
                    }
                    this.messageShown = false;
                    this.inputLocked = false;
                    break;
                }
                case 1:
                    // Loading finishes in one call, so input is unlocked at once and no message
                    // stays shown.
                    loadGame(recordStore, storeName, callback);
                    this.inputLocked = false;
                    this.messageShown = false;
                    break;
                case 2:
                    this.screenState = 2;
                    break;
                case 3:
                    this.screenState = 3;
                    break;
                // Sets the pending confirm; the next call, through handleKey's locked branch, goes
                // to gameState 8.
                case 4: {
                    if (!this.confirmPending) {
                        this.confirmPending = true;
                        break;
                    }
                    break;
                }
            }
        }
        else {
            GameCanvas.gameState = 8;
            this.confirmPending = false;
        }
    }
    
    /**
     * Writes the pool state to record 1 and the player data to record 2 of the store
     * GameState.storeName, creating the store if it is missing. In an empty store addRecord
     * creates them, and a new store numbers records from 1; otherwise both are overwritten in
     * place. Exceptions are only printed.
     */
    public static void saveGame() {
        try {
            GameState.recordStore = RecordStore.openRecordStore(GameState.storeName, true);
            final byte[] serializeState = GameState.pool.serializeState();
            final byte[] serializeSave = GameCanvas.serializeSave(GameState.players);
            if (GameState.recordStore.getNumRecords() != 0) {
                GameState.recordStore.setRecord(1, serializeState, 0, serializeState.length);
                GameState.recordStore.setRecord(2, serializeSave, 0, serializeSave.length);
            }
            else {
                GameState.recordStore.addRecord(serializeState, 0, serializeState.length);
                GameState.recordStore.addRecord(serializeSave, 0, serializeSave.length);
            }
            GameState.recordStore.closeRecordStore();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Reports whether the named store holds any record. Opening with create set to true makes an
     * empty store when none exists, so a first call leaves an empty store behind and returns
     * false. Any exception also returns false.
     */
    public static boolean hasSave(final RecordStore recordStore, final String storeName) {
        try {
            final RecordStore openRecordStore = RecordStore.openRecordStore(storeName, true);
            if (openRecordStore.getNumRecords() != 0) {
                openRecordStore.closeRecordStore();
                return true;
            }
            openRecordStore.closeRecordStore();
            return false;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
    
    /**
     * Reads record 1 into the callback and record 2 into GameCanvas.loadSave, the order saveGame
     * writes them, then sets GameCanvas.moveState to 1. An empty store loads nothing and leaves
     * moveState unchanged.
     */
    public static void loadGame(final RecordStore recordStore, final String storeName, final RecordCallback callback) {
        try {
            final RecordStore openRecordStore = RecordStore.openRecordStore(storeName, true);
            if (openRecordStore.getNumRecords() != 0) {
                // handleKey passes GameState.pool as the callback.
                callback.apply(openRecordStore.getRecord(1));
                GameCanvas.loadSave(openRecordStore.getRecord(2));
                GameCanvas.moveState = 1;
            }
            openRecordStore.closeRecordStore();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Redraws the whole menu on each call, then overlays the sub-screen for screenState if its
     * flag is set; screenState 1 adds nothing.
     */
    public final void paintMenu(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
        for (int i = 0; i < this.menuLabels.length; ++i) {
            // The selected entry uses the highlight colour; entries are 15 pixels apart, starting
            // at y 60.
            if (i == this.menuIndex) {
                g.setColor(16728128);
            }
            else {
                g.setColor(16777215);
            }
            GameUtils.drawText(g, this.menuLabels[i], GameState.screenWidth / 2, 60 + i * 15, Graphics.HCENTER | Graphics.TOP);
        }
        g.setColor(16777215);
        GameUtils.drawText(g, "返回", GameState.screenWidth, GameState.screenHeight - 6, Graphics.RIGHT | Graphics.VCENTER);
        GameUtils.drawText(g, "确定", 0, GameState.screenHeight - 6, Graphics.LEFT | Graphics.VCENTER);
        switch (this.screenState) {
            case 0: {
                if (this.messageShown) {
                    g.setColor(13535547);
                    // Shift binds looser than minus, so x is (screenWidth - boxWidth) / 2: a
                    // 60-pixel message on a 176-pixel screen gives an 80-pixel box at x 48, with
                    // the text at x 58.
                    g.fillRect(GameState.screenWidth - (BitmapFont.getInstance().measureWidth(this.message) + 20) >> 1, this.titleY + 64, BitmapFont.getInstance().measureWidth(this.message) + 20, 20);
                    g.setColor(16777215);
                    GameUtils.drawTextLowered(g, this.message, GameState.screenWidth - BitmapFont.getInstance().measureWidth(this.message) >> 1, this.titleY + 65, 0);
                    break;
                }
                break;
            }
            case 2: {
                if (this.soundVisible) {
                    g.setColor(0);
                    g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
                    g.setColor(16777215);
                    // musicOn 0 shows the sound-off text and 1 shows the sound-on text.
                    if (MusicPlayer.musicOn == 0) {
                        GameUtils.drawTextLowered(g, "声音：关", GameState.screenWidth / 2, GameState.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    if (MusicPlayer.musicOn == 1) {
                        GameUtils.drawTextLowered(g, "声音：开", GameState.screenWidth / 2, GameState.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    g.setColor(16777215);
                    GameUtils.drawText(g, "返回", GameState.screenWidth, GameState.screenHeight - 6, Graphics.RIGHT | Graphics.VCENTER);
                    GameUtils.drawText(g, "确定", 0, GameState.screenHeight - 6, Graphics.LEFT | Graphics.VCENTER);
                    break;
                }
                break;
            }
            case 3: {
                if (this.helpVisible) {
                    g.setColor(0);
                    g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
                    g.setColor(16777215);
                    // Text outside the 165 by 106 window is clipped; line j sits at 28 + 17j,
                    // minus 106 for each scroll page.
                    g.setClip(10, 18, 165, 106);
                    for (int j = 0; j < this.helpLines.length; ++j) {
                        GameUtils.drawTextLowered(g, this.helpLines[j], 20, 28 + 17 * j - this.scrollIndex * 106, Graphics.LEFT | Graphics.BOTTOM);
                    }
                    // The full clip is restored so the soft-key labels below the window are drawn.
                    g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                    GameUtils.drawText(g, "返回", GameState.screenWidth, GameState.screenHeight - 6, Graphics.RIGHT | Graphics.VCENTER);
                    GameUtils.drawText(g, "确定", 0, GameState.screenHeight - 6, Graphics.LEFT | Graphics.VCENTER);
                    break;
                }
                break;
            }
            case 4: {
                if (this.confirmPending) {
                    g.setColor(13535547);
                    g.fillRect(GameState.screenWidth - (BitmapFont.getInstance().measureWidth("确定返回吗") + 20) >> 1, this.titleY + 64, BitmapFont.getInstance().measureWidth("确定返回吗") + 20, 20);
                    g.setColor(16777215);
                    GameUtils.drawTextLowered(g, "确定返回？", GameState.screenWidth - BitmapFont.getInstance().measureWidth("确定返回？") >> 1, this.titleY + 65, 0);
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Key codes used: -1 and 50 move up, -2 and 56 move down, -5, -6 and 53 confirm, and -7 goes
     * back.
     */
    public final void handleKey(final int keyCode) {
        if (!this.inputLocked) {
            switch (keyCode) {
                case -7: {
                    // Back on the menu list leaves it by setting GameCanvas.subState to 1.
                    GameCanvas.subState = 1;
                    break;
                }
                case 53:
                case -5:
                case -6: {
                    switch (this.menuIndex) {
                        case 0: {
                            this.screenState = 0;
                            this.handleSaveLoad(GameState.recordStore, GameState.storeName, GameState.pool);
                            break;
                        }
                        case 1: {
                            this.screenState = 1;
                            this.handleSaveLoad(GameState.recordStore, GameState.storeName, GameState.pool);
                            break;
                        }
                        case 2: {
                            this.screenState = 2;
                            this.soundVisible = true;
                            break;
                        }
                        case 3: {
                            this.screenState = 3;
                            // Wraps the help text to a layout width of 80 before the help screen
                            // shows it.
                            this.helpLines = GameUtils.wrapTextByLayout(MainCanvas.keyHelpText, 80);
                            this.helpVisible = true;
                            break;
                        }
                        case 4: {
                            this.screenState = 4;
                            this.handleSaveLoad(GameState.recordStore, GameState.storeName, GameState.pool);
                            break;
                        }
                    }
                    // Load already unlocked input inside handleSaveLoad, so only the other entries
                    // lock it.
                    if (this.menuIndex != 1) {
                        this.inputLocked = true;
                        break;
                    }
                    break;
                }
                case 50:
                case -1: {
                    --this.menuIndex;
                    // Up from the first entry wraps to the last, index 4.
                    if (this.menuIndex < 0) {
                        this.menuIndex = 4;
                        break;
                    }
                    break;
                }
                case 56:
                case -2: {
                    // Down wraps from 4 back to 0.
                    this.menuIndex = ++this.menuIndex % 5;
                    break;
                }
            }
        }
        else if (this.screenState == 3) {
            switch (keyCode) {
                case 56:
                case -2: {
                    // Scrolling stays within pages 0 to 2.
                    if (this.scrollIndex < 2) {
                        ++this.scrollIndex;
                        break;
                    }
                    break;
                }
                case 50:
                case -1: {
                    if (this.scrollIndex > 0) {
                        --this.scrollIndex;
                        break;
                    }
                    break;
                }
                // Leaving help resets the scroll, so help reopens at the first page.
                case -7: {
                    this.helpVisible = false;
                    this.inputLocked = false;
                    this.scrollIndex = 0;
                    break;
                }
            }
        }
        else if (this.screenState == 2) {
            switch (keyCode) {
                case -7: {
                    this.soundVisible = false;
                    this.inputLocked = false;
                    break;
                }
                case -6:
                case -5:
                case 53: {
                    // Confirm toggles sound: on to off stops the music player, while off to on
                    // sets musicOn to 1 and calls GameCanvas.switchScreen.
                    if (MusicPlayer.musicOn == 1) {
                        MusicPlayer.musicOn = 0;
                        GameCanvas.musicPlayer.stop();
                        break;
                    }
                    MusicPlayer.musicOn = 1;
                    GameCanvas.switchScreen();
                    break;
                }
            }
        }
        else {
            // Covers every locked screenState other than 2 and 3. Cancel clears the message and
            // any pending confirm, then restores every party member's position and action from
            // savedX, savedY and savedState. Those arrays must be at least as long as
            // GameState.party.
            switch (keyCode) {
                case -7: {
                    this.inputLocked = false;
                    this.messageShown = false;
                    this.confirmPending = false;
                    for (int i = 0; i < GameState.party.length; ++i) {
                        GameState.party[i].sprite.setPosition(GameState.savedX[i], GameState.savedY[i]);
                        GameState.party[i].sprite.setAction(GameState.savedState[i]);
                    }
                    break;
                }
                case 53:
                case -5:
                case -6: {
                    // This second confirm finishes the step begun when the entry was chosen, such
                    // as hiding the save message or leaving for gameState 8.
                    this.handleSaveLoad(GameState.recordStore, GameState.storeName, GameState.pool);
                    break;
                }
            }
        }
    }
}
