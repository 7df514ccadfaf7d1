import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Sprite sheet: each anim-frame record points at one module rectangle with an offset from the
 * anchor. The art is missing, so every sheet is a blank placeholder of one flat colour: one
 * module the size of the sheet, shared by every frame, anchored at its bottom centre.
 */
public final class Sprite {

    int flags;
    short[] animOffsets;
    byte[] frameModules;
    byte[] frameFlags;
    byte[] frameOffsetX;
    byte[] frameOffsetY;
    byte[] moduleBytes;
    short[] moduleShorts;
    byte[] collisionData;
    int[] palettes;
    int palette;

    /**
     * A placeholder sheet of anims animations with frames frames each, w by h pixels.
     */
    Sprite(int color, int w, int h, int anims, int frames) {
        // Three shades from one colour, picked by palette modulo 3; for example 0x102030 gives
        // 0x506070 and 0x90A0B0.
        palettes = new int[] {color, color ^ 0x404040, color ^ 0x808080};
        // Module 0 as {x, y, w, h}. Width and height are read back unsigned, so each may be up to
        // 255.
        moduleBytes = new byte[] {0, 0, (byte) w, (byte) h};
        // Animation a owns frames animOffsets[a] up to animOffsets[a + 1]; for example 2
        // animations of 4 frames give {0, 4, 8}.
        animOffsets = new short[anims + 1];
        for (int i = 0; i <= anims; i++) {
            animOffsets[i] = (short) (i * frames);
        }
        // Left at zero, so every frame uses module 0.
        frameModules = new byte[anims * frames];
        frameFlags = new byte[anims * frames];
        frameOffsetX = new byte[anims * frames];
        frameOffsetY = new byte[anims * frames];
        for (int i = 0; i < anims * frames; i++) {
            // Offsets of -w/2 and -h put the anchor at the bottom centre. As signed bytes these
            // are exact only for w up to 256 and h up to 128.
            frameOffsetX[i] = (byte) (-w / 2);
            frameOffsetY[i] = (byte) -h;
        }
        // Shares the module array itself, so collisions use the same rectangle.
        collisionData = moduleBytes;
    }

    int getFrameCount(int anim) {
        // An animation outside the table reports one frame rather than throwing.
        if (anim < 0 || anim + 1 >= animOffsets.length) {
            return 1;
        }
        return animOffsets[anim + 1] - animOffsets[anim];
    }

    /**
     * Frames per animation; every placeholder animation has the same count.
     */
    int getAnimLength() {
        return getFrameCount(0);
    }

    void setPalette(int p) {
        palette = p;
    }

    /**
     * Writes {x, y, w, h} of the frame's module relative to the anchor, in pixels, mirrored by bit
     * 1 (horizontal) and bit 2 (vertical) of flags.
     */
    void getFrameRect(int anim, int frame, int part, int[] out, int flags) {
        int af = animOffsets[anim] + frame;
        // Module index: the low 8 bits come from frameModules and bits 8-9 from flag bits 6-7,
        // times 4 bytes per module. For example, module 3 with flag 0x40 starts at byte (3 |
        // 0x100) << 2 = 1036.
        int m = ((frameModules[af] & 0xFF) | (frameFlags[af] & 0xC0) << 2) << 2;
        int w = moduleBytes[m + 2] & 0xFF;
        int h = moduleBytes[m + 3] & 0xFF;
        int x = moduleBytes[m] + frameOffsetX[af];
        int y = moduleBytes[m + 1] + frameOffsetY[af];
        // The frame's own low flag bits toggle the caller's horizontal mirror. Mirroring turns x =
        // -5, w = 16 into -11.
        if (((flags & 1) ^ (frameFlags[af] & 0xF)) != 0) {
            x = -(x + w);
        }
        // Only the caller flips vertically. A bottom-anchored module (y = -h) then hangs below the
        // anchor at y = 0.
        if ((flags & 2) != 0) {
            y = -(y + h);
        }
        out[0] = x;
        out[1] = y;
        out[2] = w;
        out[3] = h;
    }

    /**
     * Draws the frame's module as a flat rectangle with its anchor at (x, y).
     */
    void paintFrame(Graphics g, int anim, int frame, int x, int y, int flags) {
        // Same range test as getFrameCount. An unknown animation draws nothing, but the frame
        // index is not checked.
        if (anim < 0 || anim + 1 >= animOffsets.length) {
            return;
        }
        // Writes into the shared rect buffer, so drawing allocates nothing. Its contents hold only
        // until the next call.
        getFrameRect(anim, frame, 0, rect, flags);
        // The modulo keeps any non-negative palette index in range.
        g.setColor(palettes[palette % palettes.length]);
        g.fillRect(x + rect[0], y + rect[1], rect[2], rect[3]);
    }

    /**
     * Text in the sheet's colour; the font art is missing, so the system font stands in.
     */
    void drawText(Graphics g, String s, int x, int y, int anchor) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.setColor(palettes[palette % palettes.length]);
        g.drawString(s, x, y, anchor);
    }

    private final int[] rect = new int[4];

}
