/*
 * Places a creature at a world position, gives it a hit box and a sprite, and draws it relative to
 * a camera. The constructor picks the sprite: kind 30 gets the fixed h4 sprite, while other kinds
 * copy the sprite of a GameState.stages entry of the same kind or load their own "/spx/n<kind>"
 * files. draw culls against the screen rectangle, adds a shadow and an emote chosen by
 * effectState, and advances the animation. It then re-syncs the hit box to posX and posY, so code
 * that moves a creature only needs to change those two fields.
 */
package com.game;

import javax.microedition.lcdui.Graphics;

public final class Creature implements Renderable
{
    public int spriteState;
    public int group;
    public int variant;
    public int kind;
    public int posX;
    public int posY;
    public int hitLeft;
    public int hitTop;
    public int hitWidth;
    public int hitHeight;
    public AnimatedSprite sprite;
    /**
     * 0 shows no emote; 1 to 4 select emoteImages[0] to emoteImages[3] in draw.
     */
    public byte effectState;
    private int spriteLeft;
    private int spriteTop;
    private int frameWidth;
    private int frameHeight;
    
    public Creature(final int group, final int kind, final int posX, final int posY, final int variant) {
        this.group = group;
        this.variant = variant;
        this.posX = posX;
        this.posY = posY;
        this.kind = kind;
        // The hit box is 20 wide and 15 tall, starting 10 pixels left of and above the position.
        this.hitLeft = posX - 10;
        this.hitTop = posY - 10;
        this.hitWidth = 20;
        this.hitHeight = 15;
        this.spriteLeft = posX - 15;
        this.spriteTop = posY - 15;
        this.frameWidth = 30;
        this.frameHeight = 30;
        this.effectState = 0;
        if (kind != 30) {
            // reuse the sprite of a creature of the same kind if one exists
            for (int i = 0; i < GameState.stages.length; ++i) {
                if (GameState.stages[i].kind == kind) {
                    // The loop does not stop at a match, so the last stages entry of this kind
                    // supplies the sprite.
                    this.sprite = new AnimatedSprite(GameState.stages[i].sprite);
                }
            }
            if (this.sprite == null) {
                // Kind 12, for example, loads "/spx/n12.sprite" and "/spx/n12.png".
                this.sprite = new AnimatedSprite(new StringBuffer("/spx/n").append(kind).append(".sprite").toString(), new StringBuffer("/spx/n").append(kind).append(".png").toString());
            }
        }
        else {
            this.sprite = new AnimatedSprite("/spx/h4.sprite", "/spx/h4.png");
        }
    }
    
    public final void draw(final Graphics graphics, final int cameraX, final int cameraY) {
        // posY is the bottom of the sprite and (cameraX, cameraY) is the camera. Off-screen
        // creatures are neither drawn nor animated, but their hit box still follows the position.
        if (GameUtils.rectsOverlap(this.posX, this.posY - this.sprite.getHeight(), this.sprite.getWidth(), this.sprite.getHeight(), cameraX, cameraY, GameState.screenWidth, GameState.screenHeight)) {
            // Kinds 43 and above, and kinds 1, 20, 21, 22 and 36, get no shadow; the shadow sits
            // 10 pixels left of and 5 above posY.
            if (this.kind < 43 && this.kind != 1 && this.kind != 36 && this.kind != 21 && this.kind != 22 && this.kind != 20) {
                graphics.drawImage(GameCanvas.shadowImage, this.posX - 10 - cameraX, this.posY - 5 - cameraY, 0);
            }
            this.sprite.setPosition(this.posX - cameraX, this.posY - cameraY);
            this.sprite.draw(graphics);
            this.sprite.update();
            // Each emote is drawn about 65 to 68 pixels above posY; any effectState outside 1 to 4
            // draws nothing.
            switch (this.effectState) {
                case 1: {
                    graphics.drawImage(GameCanvas.gameMenu.emoteImages[0], this.posX - 12 - cameraX, this.posY - 68 - cameraY, 0);
                    break;
                }
                case 2: {
                    graphics.drawImage(GameCanvas.gameMenu.emoteImages[1], this.posX - 11 - cameraX, this.posY - 65 - cameraY, 0);
                    break;
                }
                case 3: {
                    graphics.drawImage(GameCanvas.gameMenu.emoteImages[2], this.posX - 9 - cameraX, this.posY - 65 - cameraY, 0);
                    break;
                }
                case 4: {
                    graphics.drawImage(GameCanvas.gameMenu.emoteImages[3], this.posX - 5 - cameraX, this.posY - 65 - cameraY, 0);
                    break;
                }
            }
        }
        // Only the corner moves here; the width and height stay as the constructor set them.
        this.hitLeft = this.posX - 10;
        this.hitTop = this.posY - 10;
    }
    
    public final int getX() {
        return this.posX;
    }
    
    public final int getY() {
        return this.posY;
    }
}
