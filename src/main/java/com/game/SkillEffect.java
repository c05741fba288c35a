package com.game;

import javax.microedition.lcdui.Graphics;

// Plays a skill's sprite animation.  Lazy-loads the sprite on first draw
// and clears the reference when the animation has finished.
public final class SkillEffect {
    private static SkillEffect instance;
    private AnimatedSprite sprite;
    private boolean finished;

    public static SkillEffect getInstance() {
        if (instance == null) {
            instance = new SkillEffect();
        }
        return instance;
    }

    // Draw the current frame of the given skill effect ID, loading its sprite first if needed.
    public final void drawSkill(Graphics g, int effectId, int frame, int x, int y) {
        // effectId is only used when no sprite is held. A different id changes nothing until
        // isFinished clears the sprite.
        if (this.sprite == null) {
            if (effectId < 14) {
                this.sprite = new AnimatedSprite(new StringBuffer("/spx/skill_").append(effectId).append(".sprite").toString(),
                        new StringBuffer("/spx/skill_").append(effectId).append(".png").toString());
            }
            // IDs 14 and up keep their own .sprite file but share /spx/skill4.png. For example, 15
            // loads /spx/skill_15.sprite with that image.
            if (effectId > 13) {
                this.sprite = new AnimatedSprite(new StringBuffer("/spx/skill_").append(effectId).append(".sprite").toString(), "/spx/skill4.png");
            }
        }
        // frame is 1-based: frame 1 selects action 0.
        this.sprite.setAction(frame - 1);
        this.sprite.setPosition(x, y);
        this.sprite.paint(g);
        this.sprite.advanceFrame();
    }

    public final boolean isFinished() {
        // True once currentFrame is the last frame, e.g. 8 frames and currentFrame 7.
        boolean playing = this.sprite.getFrameCount() == this.sprite.currentFrame + 1;
        this.finished = playing;

        if (playing) {
            // A finished sprite is reset, released and dropped, so the next drawSkill loads one
            // afresh.
            this.sprite.setFrame(0);
            this.sprite.release();
            this.sprite = null;
            System.gc();
        }
        return this.finished;
    }
}
