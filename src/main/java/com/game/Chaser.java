package com.game;

import javax.microedition.lcdui.Graphics;

// Chaser (追逐者) — roaming NPC that pursues the player.
// State machine: IDLE -> CHASE -> return-to-wander-target -> IDLE.
public final class Chaser implements com.game.Renderable {

    // --- Position ---
    public int x;
    public int y;
    public int direction;
    public int frame;

    // --- Identity ---
    public int spawnId;

    // --- Hit rect ---
    public int hitX;
    public int hitY;
    public int hitWidth;
    public int hitHeight;

    // --- State machine ---
    public int homeX;
    public int homeY;
    public int wanderRangeX;
    public int wanderRangeY;
    public AnimatedSprite sprite;
    public boolean alive;
    byte type;
    // --- Movement ---
    private byte speed = 2;

    private boolean returning;  // flag: currently heading to a wander target
    private int targetX;      // wander destination
    private int targetY;

    // Constructor — init spawn point, hitbox, wander target, load sprite.
    public Chaser(int id, int type, int x, int y) {
        this.x = x;
        this.y = y;
        this.spawnId = id;
        this.type = (byte) type;
        // The initial hitbox is offset by (-2, -5). update moves it to (-10, -10) and keeps the
        // 18x15 size.
        this.hitX = x - 2;
        this.hitY = y - 5;
        this.hitWidth = 18;
        this.hitHeight = 15;

        this.pickWanderTarget();
        this.alive = true;

        // Try to clone a pre-loaded sprite from GameState.chasers;
        // fallback: load from /spx/n{type}.sprite
        for (int i = 0; i < GameState.chasers.length; i++) {
            if (GameState.chasers[i].type == type) {
                this.sprite = new AnimatedSprite(GameState.chasers[i].sprite);
            }
        }
        // For type 3, the fallback paths are /spx/n3.sprite and /spx/n3.png.
        if (this.sprite == null) {
            this.sprite = new AnimatedSprite(new StringBuffer("/spx/n").append(type).append(".sprite").toString(),
                    new StringBuffer("/spx/n").append(type).append(".png").toString());
        }

    }


    // --- Frame update ---
    // State: IDLE (wander) / CHASE (player in range) / RETURN (walk to wander target).
    public final void update() {
        // State check: if player is nearby, switch to chase; else walk to a wander target.

        if (this.isPlayerNear()) {
            // Chasing starts when the player's box overlaps the home area, not by distance to this
            // chaser.
            this.returning = false;

            // Choose dominant direction: larger axis gap -> horizontal facing, else vertical.
            if (Math.abs(this.x - GameState.players[0].x) > Math.abs(this.y - GameState.players[0].y)) {
                if (this.x > GameState.players[0].x) {
                    this.setDirection(5);
                } else {
                    this.setDirection(7);
                }
            } else if (this.y > GameState.players[0].y) {
                this.setDirection(3);
            } else {
                this.setDirection(1);
            }

            // Advance toward player at 4x speed, stopping 10px short horizontally.
            if (this.x > GameState.players[0].x) {
                // The chase step is speed << 2, which is 8 px with speed 2. The clamp holds 10 px
                // right of the player: with the player at 100, a chaser at 112 moves to 104, then
                // is set to 110.
                this.x -= this.speed << 2;
                if (this.x < GameState.players[0].x + 10) {
                    this.x = GameState.players[0].x + 10;
                }
            } else if (this.x < GameState.players[0].x) {
                this.x += this.speed << 2;
                // Mirror case: the chaser stops 10 px left of the player.
                if (this.x > GameState.players[0].x - 10) {
                    this.x = GameState.players[0].x - 10;
                }
            }

            // Vertically there is no gap: the chaser snaps onto the player's y.
            if (this.y > GameState.players[0].y) {
                this.y -= this.speed << 2;
                if (this.y < GameState.players[0].y) {
                    this.y = GameState.players[0].y;
                }
            } else if (this.y < GameState.players[0].y) {
                this.y += this.speed << 2;
                if (this.y > GameState.players[0].y) {
                    this.y = GameState.players[0].y;
                }
            }

            this.animate();
        } else if (!this.returning) {
            // Player left chase range -> pick a random wander target and head there.
            this.pickWanderTarget();
            // Picking the target takes this whole update; movement starts on the next one.
            this.returning = true;
        } else if (this.x == this.targetX && this.y == this.targetY) {
            // Arrived at wander target -> go idle.
            this.returning = false;
        } else {
            // Move toward the wander target at normal speed.
            if (this.x > this.targetX) {
                // The wander step is speed px. The clamps keep it from overshooting so the
                // exact-arrival test above can succeed; for example, a gap of 3 closes as 2 then
                // 1.
                this.x -= this.speed;
                if (this.x < this.targetX) {
                    this.x = this.targetX;
                }
            } else if (this.x < this.targetX) {
                this.x += this.speed;
                if (this.x > this.targetX) {
                    this.x = this.targetX;
                }
            }

            if (this.y > this.targetY) {
                this.y -= this.speed;
                if (this.y < this.targetY) {
                    this.y = this.targetY;
                }
            } else if (this.y < this.targetY) {
                this.y += this.speed;
                if (this.y > this.targetY) {
                    this.y = this.targetY;
                }
            }
            this.animate();
        }

        // Update hitbox to follow current position.
        this.hitX = this.x - 10;
        this.hitY = this.y - 10;
    }

    // Draws shadow + sprite if the chaser is alive and inside the visible rect.
    public final void draw(Graphics g, int cx, int cy) {
        // y is the sprite's bottom edge: the tested rect runs from y minus the sprite height down
        // to y.
        if (GameUtils.rectsOverlap(this.x, this.y - this.sprite.getHeight(), this.sprite.getWidth(), this.sprite.getHeight(), cx, cy, GameState.screenWidth, GameState.screenHeight) && this.alive) {
            // The shadow is drawn first so the sprite paints over it.
            g.drawImage(GameCanvas.shadowImage, this.x - 10 - cx, this.y - 5 - cy, 0);
            this.sprite.setAction(this.direction);
            this.sprite.setFrame(this.frame);
            this.sprite.setPosition(this.x - cx, this.y - cy);
            this.sprite.paint(g);
            this.sprite.tick();
        }
    }

    // Is this chaser inside the screen rect at the given origin?
    public final boolean collidesWith(int vw, int vh) {
        // This is the same visibility test as draw, without the alive check; vw and vh are the
        // view origin.
        return GameUtils.rectsOverlap(this.x, this.y - this.sprite.getHeight(), this.sprite.getWidth(), this.sprite.getHeight(), vw, vh, GameState.screenWidth, GameState.screenHeight);
    }

    // Check if the player's box overlaps the home wander area.
    public final boolean isPlayerNear() {
        // The player box is 20x13, starting 10 px left of and above the player's position.
        return GameUtils.rectsOverlap(GameState.players[0].x - 10, GameState.players[0].y - 10, 20, 13, this.homeX, this.homeY, this.wanderRangeX, this.wanderRangeY);
    }

    // Pick a new random destination inside wander range.
    private void pickWanderTarget() {
        int range = GameUtils.randomInt(this.wanderRangeX + 1);
        int range2 = GameUtils.randomInt(this.wanderRangeY + 1);
        this.targetX = this.homeX + range;
        this.targetY = this.homeY + range2;
        if (Math.abs(this.x - this.targetX) > Math.abs(this.y - this.targetY)) {
            if (this.x > this.targetX) {
                this.setDirection(5);
            } else {
                this.setDirection(7);
            }
        } else if (this.y > this.targetY) {
            this.setDirection(3);
        } else {
            this.setDirection(1);
        }
    }

    // Set facing direction and reset animation frame.
    private void setDirection(int d) {
        // A new facing always restarts the animation at frame 0.
        if (this.direction != d) {
            this.frame = 0;
        }
        this.direction = d;
    }

    // Apply direction/frame to the sprite and advance one animation frame.
    private void animate() {
        this.sprite.setAction(this.direction);
        this.sprite.setFrame(this.frame);
        // frame wraps with the sprite's frame count; with 4 frames, 3 goes back to 0. The sprite
        // shows the old value, and the new one is used on the next call.
        this.frame = (this.frame + 1) % this.sprite.getFrameCount();
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

}
