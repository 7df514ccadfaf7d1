import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas with the frame loop, the key state, the frame clock and the fixed-point
 * helpers; positions are 8.8 fixed point, so toFixed(20) is 5120.
 */
public abstract class Engine extends Canvas implements Runnable {

    /**
     * Full-screen mode is set before anything asks for the size, since the host caches it.
     */
    Engine(Display d) {
        setFullScreenMode(true);
        display = d;
    }

    /**
     * Game logic for one frame; frameDelta, frameCounter and the key edges are already set.
     */
    abstract void update();

    /**
     * Loads what the game needs, once, before the first frame.
     */
    abstract void init();

    /**
     * Shows the canvas and starts the frame thread; the game state is kept from before a pause.
     */
    void resume() {
        display.setCurrent(this);
        // A resume while the thread runs only shows the canvas again.
        if (thread == null) {
            running = true;
            // Restarted here, so the first delta after a pause does not include the paused time.
            lastFrameMillis = System.currentTimeMillis();
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Stops the frame thread after its current frame; resume goes on from the same state.
     */
    void pause() {
        running = false;
        Thread t = thread;
        // Cleared before the join, so a resume during or after the pause starts a fresh thread
        // instead of counting on the one that is stopping.
        thread = null;
        // Joins only when another thread pauses; the frame thread joining itself would wait for
        // its own end for ever, so a pause from inside update returns and the loop ends after this
        // frame.
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException ex) {
            }
        }
        // Keys held when play stops are forgotten, so none counts as held or pressed when play
        // goes on.
        rest();
    }

    static void quit() {
        if (GloftNATM.engine != null) {
            GloftNATM.engine.pause();
        }
        GloftNATM.instance.notifyDestroyed();
    }

    public void run() {
        while (running) {
            long now = System.currentTimeMillis();
            step((int) (now - lastFrameMillis));
            lastFrameMillis = now;
            repaint();
            // Waits for paint, so paint never reads the world while update changes it, and the
            // time measured below includes drawing.
            serviceRepaints();
            long spent = System.currentTimeMillis() - now;
            // Frames are paced to 40 ms, about 25 a second. A frame that took longer starts the
            // next one at once, and its longer delta goes into step.
            if (spent < 40) {
                try {
                    Thread.sleep(40 - spent);
                } catch (InterruptedException ex) {
                }
            }
        }
    }

    /**
     * Runs one frame of ms milliseconds; the delta is capped at 100 like Actor.scaleByFrame.
     */
    final void step(int ms) {
        // A clock set back gives a negative delta, which becomes 0. The cap of 100 keeps a long
        // stall from moving anything more than 100 ms' worth in one frame.
        frameDelta = ms < 0 ? 0 : (ms > 100 ? 100 : ms);
        timeMillis += frameDelta;
        frameCounter++;
        // presses latched since the last frame become this frame's edges
        for (int i = 0; i < keysPressed.length; i++) {
            // Copied from the latch, so a press and release that both fall between two frames
            // still reads as pressed for exactly one frame.
            keysPressed[i] = keysLatched[i];
            keysLatched[i] = false;
        }
        update();
    }

    /**
     * Maps a key code to the game's key number: 1 up, 2 down, 3 left, 4 right, 5 action,
     * 6 weapon, 7/9/13/15 the diagonals, 16 switch character; 0 for other keys.
     */
    final int toGameKey(int keyCode) {
        switch (keyCode) {
            case KEY_NUM2:
                return 1;
            case KEY_NUM8:
                return 2;
            case KEY_NUM4:
                return 3;
            case KEY_NUM6:
                return 4;
            case KEY_NUM5:
                return 5;
            case KEY_NUM0:
                return 6;
            case KEY_NUM1:
                return 7;
            case KEY_NUM3:
                return 9;
            case KEY_NUM7:
                return 13;
            case KEY_NUM9:
                return 15;
            case KEY_STAR:
            case KEY_POUND:
            case -6:
            case -7:
                return 16;
        }
        // Keys that are not number keys fall back to the device's game action. A code the device
        // rejects throws IllegalArgumentException and maps to 0.
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException ex) {
        }
        switch (action) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 3;
            case RIGHT:
                return 4;
            case FIRE:
                return 5;
        }
        return 0;
    }

    protected void keyPressed(int keyCode) {
        int key = toGameKey(keyCode);
        // Slot 0 collects unmapped keys and is never set, so reading it is always false.
        if (key != 0) {
            keysDown[key] = true;
            keysLatched[key] = true;
        }
    }

    protected void keyReleased(int keyCode) {
        int key = toGameKey(keyCode);
        keysDown[key] = false;
    }

    static boolean isKeyDown(int key) {
        return keysDown[key];
    }

    /**
     * True in the frame after the key went down, even when it was released again before it.
     */
    static boolean isKeyPressed(int key) {
        return keysPressed[key];
    }

    static void clearKey(int key) {
        keysDown[key] = false;
        keysPressed[key] = false;
        keysLatched[key] = false;
    }

    /**
     * Forgets every key, so nothing pressed before a hand-off is handled again after it.
     */
    static void rest() {
        for (int i = 0; i < keysDown.length; i++) {
            clearKey(i);
        }
    }

    static int toFixed(int px) {
        return px << 8;
    }

    static int fromFixed(int fx) {
        // The arithmetic shift rounds toward minus infinity: fromFixed(-1) is -1, not 0.
        return fx >> 8;
    }

    /**
     * Random integer from min to max, both included.
     */
    static int randomRange(int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + random.nextInt(max - min + 1);
    }

    /**
     * True one time in n.
     */
    static boolean chance(int n) {
        return n <= 1 || random.nextInt(n) == 0;
    }

    /**
     * Angle of (dx, dy) in degrees on screen: 0 right, 90 down, 180 left, 270 up.
     */
    static int angleTo(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return 0;
        }
        int ax = dx < 0 ? -dx : dx;
        int ay = dy < 0 ? -dy : dy;
        // the angle of the first octant comes from the tangent table, then it is unfolded
        int a;
        if (ay <= ax) {
            a = atanOctant(ay, ax);
        } else {
            // In a steep octant the roles swap and the angle is taken from 90. For example, (10,
            // -10) gives 45, and dy < 0 makes it 315.
            a = 90 - atanOctant(ax, ay);
        }
        if (dx < 0) {
            a = 180 - a;
        }
        if (dy < 0) {
            a = 360 - a;
        }
        // Folds 360 back to 0, which dy < 0 gives when the angle rounded to 0.
        return normalizeAngle(a);
    }

    private static int atanOctant(int small, int large) {
        // small is at most large, so t runs 0 to 65536 in 16.16. The long keeps the shift from
        // overflowing once small passes 32767.
        long t = ((long) small << 16) / large;
        int a = 0;
        // Finds the largest table angle whose tangent is at most t, then rounds to the nearer
        // neighbour.
        while (a < 45 && tan[a + 1] <= t) {
            a++;
        }
        if (a < 45 && t - tan[a] > tan[a + 1] - t) {
            a++;
        }
        return a;
    }

    static int normalizeAngle(int a) {
        a %= 360;
        if (a < 0) {
            a += 360;
        }
        return a;
    }

    static boolean sameSign(int a, int b) {
        // Compares sign bits, so zero counts as positive.
        return (a ^ b) >= 0;
    }

    /**
     * Overlap of two {left, top, right, bottom} rectangles, edges included.
     */
    static boolean rectsIntersect(int l1, int t1, int r1, int b1, int l2, int t2, int r2, int b2) {
        return l1 <= r2 && l2 <= r1 && t1 <= b2 && t2 <= b1;
    }

    static int readInt(byte[] data, int offset) {
        // Big-endian. The masks stop the bytes from extending their sign.
        return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8
                | (data[offset + 3] & 0xFF);
    }

    static void writeInt(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }

    static short readShort(byte[] data, int offset) {
        // The cast gives back the sign: bytes FF FE read as -2.
        return (short) ((data[offset] & 0xFF) << 8 | (data[offset + 1] & 0xFF));
    }

    static void writeShort(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }

    static void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    static void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    static Display display;
    static Graphics graphics;
    static Random random = new Random();
    static int frameDelta = 40;
    static int frameCounter;
    static int timeMillis;
    static int screenState;

    /**
     * Game keys 1 to 16 index these arrays directly; slot 0 is the unmapped key.
     */
    static boolean[] keysDown = new boolean[17];
    static boolean[] keysPressed = new boolean[17];
    static boolean[] keysLatched = new boolean[17];

    /**
     * Written by pause on another thread and read by the loop, so the loop sees the stop.
     */
    private static volatile boolean running;
    private static Thread thread;
    private static long lastFrameMillis;

    /**
     * tan of 0..45 degrees in 16.16 fixed point, for angleTo.
     */
    private static final int[] tan = new int[46];

    static {
        for (int i = 0; i <= 45; i++) {
            // The cast truncates toward zero.
            tan[i] = (int) (Math.tan(Math.toRadians(i)) * 65536);
        }
    }

}
