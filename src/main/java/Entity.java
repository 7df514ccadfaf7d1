/**
 * Animated sprite object: the sheet, the current animation and frame, the flag bits and the
 * screen position that the render loop sets before updateFrame.
 */
public class Entity {

    int flags;
    Sprite sprite;
    int animId;
    int frame;
    int animTime;
    int loops;
    int screenX;
    int screenY;

    /**
     * Starts animation anim; loops 1 plays it once, -1 loops it for ever. Asking again to play
     * once the animation that is playing once keeps it going (a soldier's swing re-enters its
     * state every tick until the swing ends).
     */
    void setAnim(int anim, int loops) {
        if (anim == animId && loops == 1 && this.loops == 1) {
            return;
        }
        animId = anim;
        this.loops = loops;
        frame = 0;
        animTime = 0;
    }

    void setFrame(int f) {
        frame = f;
    }

    /**
     * Advances at most one frame a call, so every frame is current for at least one game frame.
     */
    void animate(int ms) {
        if (sprite == null || animationFinished()) {
            return;
        }
        animTime += ms;
        // The count restarts at 0 rather than keeping the rest, so fast frames never skip an
        // animation frame.
        if (animTime < frameMs) {
            return;
        }
        animTime = 0;
        if (frame + 1 < sprite.getFrameCount(animId)) {
            frame++;
        } else if (loops != 0) {
            if (loops > 0) {
                loops--;
            }
            if (loops != 0) {
                frame = 0;
            }
        }
    }

    /**
     * A play-once animation has shown its last frame for its full time.
     */
    boolean animationFinished() {
        return loops == 0;
    }

    /**
     * Draws the current frame at the screen position, mirrored by flags 1 and 2; flag 8 hides it.
     */
    public void updateFrame() {
        if (sprite == null || (flags & 8) != 0) {
            return;
        }
        sprite.paintFrame(Engine.graphics, animId, frame, screenX, screenY, flags);
    }

    /**
     * 80 ms a frame, two game frames at the 40 ms pace.
     */
    static final int frameMs = 80;

}
