import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The world: the level map and its actors, the camera, the HUD and the services that actors call;
 * the frame loop and the key state come from Engine.
 */
public class Game extends Engine implements GameData {

    public Game(MIDlet m, Display d) {
        super(d);
        midlet = m;
    }

    /**
     * Loads the sprites and the first level, once, before the first frame.
     */
    void init() {
        super.init();
        sprites = new Sprite[SPRITE_COLORS.length];
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = new Sprite(SPRITE_COLORS[i], SPRITE_SIZES[i << 1], SPRITE_SIZES[(i << 1) + 1], 112, 4);
        }
        fonts = new Sprite[] {new Sprite(0xFFFFFF, 8, 10, 1, 1)};
        loadLevel(0, -1, -1, -1);
    }

    // ------------------------------------------------------------------ frame

    /**
     * Runs every active actor: its tick, then the move along its facing, the tile collision, the
     * push-out of solid actors, the hit rectangle and the animation; then the camera.
     */
    void update() {
        partnerNearbyNow = false;
        tickWorld();
        targetActors.removeAllElements();
        for (int i = 0; i < activeActors.size(); i++) {
            Actor a = (Actor) activeActors.elementAt(i);
            if ((a.flags & 0x10000) != 0) {
                targetActors.addElement(a);
            }
        }
        for (int i = 0; i < activeActors.size(); i++) {
            Actor a = (Actor) activeActors.elementAt(i);
            if ((a.flags & 0x10000) == 0) {
                continue;
            }
            a.savePrev();
            a.tick();
            if ((a.flags & 0x10000) == 0) {
                continue;
            }
            a.moveForward();
            a.moveWithCollision();
            a.clearDirty();
            a.updateRect();
            a.tickAnimation();
        }
        if (pointerTarget != null) {
            pointerTarget.tickAnimation();
        }
        updateCamera();
    }

    /**
     * Moves the camera toward its target, inside the limits, and rebuilds the view rectangle.
     */
    static void updateCamera() {
        if (controlled != null && activeCameraZone == null) {
            resetCameraTarget();
        }
        int tx = clamp(cameraTargetX, cameraMinX, cameraMaxX);
        int ty = clamp(cameraTargetY, cameraMinY, cameraMaxY);
        if (cameraMode == 2) {
            // eases a quarter of the way each frame, then holds
            cameraX += (tx - cameraX) / 4;
            cameraY += (ty - cameraY) / 4;
            if (Math.abs(tx - cameraX) < 4 && Math.abs(ty - cameraY) < 4) {
                cameraMode = 0;
            }
        } else {
            cameraX = tx;
            cameraY = ty;
        }
        viewRect[0] = toFixed(cameraX);
        viewRect[1] = toFixed(cameraY);
        viewRect[2] = toFixed(cameraX + 240);
        viewRect[3] = toFixed(cameraY + 280);
    }

    /**
     * Draws the map, the actors from back to front, the HUD and the debug overlay.
     */
    protected void paint(Graphics g) {
        graphics = g;
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (map == null) {
            return;
        }
        g.setClip(0, 0, 240, 280);
        paintMap(g);
        paintActors();
        if (pointerTarget != null) {
            pointerTarget.updateRetarget();
            pointerTarget.updateFrame();
        }
        g.setClip(0, 0, 240, 320);
        paintHud(g);
        DebugOverlay.paint(g);
    }

    static void paintMap(Graphics g) {
        int c0 = (cameraX - mapOriginX) / 20;
        int r0 = (cameraY - mapOriginY) / 20;
        for (int r = r0; r <= r0 + 14 && r < mapHeight; r++) {
            for (int c = c0; c <= c0 + 12 && c < mapWidth; c++) {
                if (r < 0 || c < 0) {
                    continue;
                }
                int t = map[r][c];
                g.setColor(t >= 0 && t < TILE_COLORS.length ? TILE_COLORS[t] : 0);
                g.fillRect(mapOriginX + c * 20 - cameraX, mapOriginY + r * 20 - cameraY, 20, 20);
            }
        }
    }

    /**
     * Sorts the actors by their ground position, sets each one's screen position and draws it.
     */
    static void paintActors() {
        drawList.removeAllElements();
        for (int i = 0; i < activeActors.size(); i++) {
            Actor a = (Actor) activeActors.elementAt(i);
            int j = drawList.size();
            while (j > 0 && ((Actor) drawList.elementAt(j - 1)).posY > a.posY) {
                j--;
            }
            drawList.insertElementAt(a, j);
        }
        for (int i = 0; i < drawList.size(); i++) {
            Actor a = (Actor) drawList.elementAt(i);
            a.screenX = fromFixed(a.posX) - cameraX;
            a.screenY = fromFixed(a.posY - a.posZ) - cameraY;
            a.updateFrame();
        }
    }

    /**
     * The strip under the view: health, weapon slot, collectibles, key, progress and the latest
     * message code.
     */
    static void paintHud(Graphics g) {
        redraw = false;
        g.setColor(0x202020);
        g.fillRect(0, 280, 240, 40);
        if (hitFlash > 0) {
            g.setColor(0xFF0000);
            g.drawRect(0, 0, 239, 279);
        }
        if (hero != null) {
            g.setColor(0xFFFFFF);
            g.drawRect(4, 286, 80, 8);
            g.setColor(0xD02020);
            g.fillRect(5, 287, 79 * clamp(hero.health, 0, hero.maxHealth) / Math.max(1, hero.maxHealth), 7);
        }
        Sprite font = fonts[0];
        font.drawText(g, "W" + weaponSlot, 90, 298, 36);
        font.drawText(g, collectibleCount + "/" + collectibleTotal, 130, 298, 36);
        if (PlayerCharacter.keyHeld) {
            font.drawText(g, "K", 180, 298, 36);
        }
        if (messageTime > 0) {
            font.drawText(g, "#" + messageCode + ":" + messageParam, 4, 318, 36);
        }
    }

    // ------------------------------------------------------------------ level

    /**
     * Builds the actor of a kind with the class that runs its rules.
     */
    static Actor create(int kind) {
        switch (kind) {
            case 1:
                return new PlayerCharacter();
            case 29:
                return new PlayerCharacter2();
            case 47:
                return new Plane();
            case 13:
            case 16:
            case 53:
            case 62:
            case 63:
                return new CombatUnit();
        }
        return new Actor();
    }

    /**
     * Loads a level's map and actors; the hero is put at (x, y) pixels facing facing when x and y
     * are not negative. Level -1 reloads the current level.
     */
    static void loadLevel(int level, int x, int y, int facing) {
        if (level >= 0) {
            currentLevel = level;
        }
        byte[][][] rooms = LEVEL_ROOMS[currentLevel];
        mapHeight = 0;
        for (int i = 0; i < rooms.length; i++) {
            mapHeight += rooms[i].length;
        }
        mapWidth = rooms[0][0].length;
        map = new byte[mapHeight][];
        int row = 0;
        for (int i = 0; i < rooms.length; i++) {
            for (int j = 0; j < rooms[i].length; j++) {
                map[row++] = rooms[i][j];
            }
        }
        mapOriginX = 0;
        mapOriginY = 0;
        cameraMinX = mapOriginX;
        cameraMaxX = mapOriginX + mapWidth * 20 - 240;
        cameraMinY = mapOriginY;
        cameraMaxY = mapOriginY + mapHeight * 20 - 280;
        activeActors = new Vector();
        solidActors = new Vector();
        targetActors = new Vector();
        hero = null;
        partner = null;
        controlled = null;
        activeCameraZone = null;
        pointerTarget = null;
        leader = null;
        anchorActor = null;
        cameraMode = 0;
        collectibleTotal = 0;
        short[][][] lists = LEVEL_ACTORS[currentLevel];
        int count = 0;
        for (int i = 0; i < lists.length; i++) {
            count += lists[i].length;
        }
        levelActors = new Actor[count];
        int n = 0;
        int roomTop = 0;
        for (int i = 0; i < lists.length; roomTop += rooms[i++].length * 20) {
            for (int j = 0; j < lists[i].length; j++) {
                short[] rec = lists[i][j];
                Actor a = create(rec[0]);
                a.attributes = new short[rec.length];
                System.arraycopy(rec, 0, a.attributes, 0, rec.length);
                // records give y from the top of their room
                a.attributes[3] += roomTop;
                a.kind = rec[0];
                a.spriteId = rec[1];
                a.posX = toFixed(rec[2]);
                a.posY = toFixed(a.attributes[3]);
                a.flags = rec[4] & ~0x4000;
                int s = spriteOf(a.kind);
                a.sprite = s < 0 ? null : sprites[s];
                if (a.kind == 1) {
                    hero = (PlayerCharacter) a;
                } else if (a.kind == 29) {
                    partner = (PlayerCharacter) a;
                }
                levelActors[n++] = a;
            }
        }
        controlled = hero;
        for (int i = 0; i < n; i++) {
            levelActors[i].initState();
        }
        // records flagged 0x4000 wait for a door, switch or script to activate them
        int i = 0;
        for (int j = 0; j < lists.length; j++) {
            for (int k = 0; k < lists[j].length; k++, i++) {
                if ((lists[j][k][4] & 0x4000) == 0) {
                    levelActors[i].activate();
                }
            }
        }
        if (hero != null && x >= 0 && y >= 0) {
            hero.setPosition(toFixed(x), toFixed(y), 0);
            if (facing >= 0) {
                hero.facing = facing;
            }
            hero.computeBounds();
            hero.savePrev();
        }
        resetCameraTarget();
        cameraX = clamp(cameraTargetX, cameraMinX, cameraMaxX);
        cameraY = clamp(cameraTargetY, cameraMinY, cameraMaxY);
        updateCamera();
    }

    /**
     * The sprite sheet a placed kind draws with; -1 for zones and triggers, which are not drawn.
     */
    static int spriteOf(int kind) {
        switch (kind) {
            case 8:
            case 9:
            case 11:
            case 28:
                return -1;
            case 1:
                return 0;
            case 29:
                return 1;
            case 13:
            case 16:
            case 53:
            case 63:
                return 2;
            case 5:
            case 98:
            case 66:
                return 7;
            case 27:
                return 6;
            case 47:
                return 9;
            case 62:
                return 10;
            case 22:
                return 1;
        }
        return 4;
    }

    /**
     * The tile code at a world pixel: 0..15 height tiers, 16 wall, 17 edge, 18 pit, 19..22 slopes
     * and stairs, 23 exit edge, 24..27 blocking; -1 off the map.
     */
    static byte tileAt(int px, int py) {
        int c = px - mapOriginX;
        int r = py - mapOriginY;
        if (c < 0 || r < 0 || map == null) {
            return -1;
        }
        c /= 20;
        r /= 20;
        if (r >= mapHeight || c >= mapWidth) {
            return -1;
        }
        return map[r][c];
    }

    /**
     * The level actor with the id, active or not; null for unknown ids.
     */
    static Actor findActor(int id) {
        if (id <= 0 || levelActors == null) {
            return null;
        }
        for (int i = 0; i < levelActors.length; i++) {
            if (levelActors[i].spriteId == id) {
                return levelActors[i];
            }
        }
        return null;
    }

    static Actor spawn(int kind, int sprite, int x, int y) {
        return spawn(kind, sprite, x, y, 0);
    }

    /**
     * A run-time actor of the kind at fixed-point (x, y, z), initialised and active; it carries
     * flag 0x80000000, so it is not saved and is dropped when it is removed.
     */
    static Actor spawn(int kind, int sprite, int x, int y, int z) {
        Actor a = create(kind);
        a.kind = kind;
        a.sprite = sprites[sprite];
        a.flags = 0x80000000;
        a.setPosition(x, y, z);
        a.initState();
        a.activate();
        return a;
    }

    static void removeActor(Actor a) {
        activeActors.removeElement(a);
        solidActors.removeElement(a);
        targetActors.removeElement(a);
        if (pointerTarget == a) {
            pointerTarget = null;
        }
    }

    // ------------------------------------------------------------------ math

    static int sin(int deg) {
        return SINES[normalizeAngle(deg)];
    }

    static int cos(int deg) {
        return SINES[normalizeAngle(deg + 90)];
    }

    static int clamp(int v, int lo, int hi) {
        if (v < lo) {
            return lo;
        }
        if (v > hi) {
            return hi;
        }
        return v;
    }

    /**
     * Per-kind property: column 1 is the reach height in pixels.
     */
    static int weightOf(int kind, int column) {
        for (int i = 0; i < KIND_VALUES.length; i++) {
            if (KIND_VALUES[i][0] == kind) {
                return KIND_VALUES[i][column];
            }
        }
        return 0;
    }

    static boolean isVisible(int[] rect) {
        return rect != null && Actor.rectsOverlap(viewRect, rect);
    }

    // ------------------------------------------------------------------ camera

    /**
     * Centres the camera target on the controlled actor.
     */
    static void resetCameraTarget() {
        if (controlled != null) {
            cameraTargetX = fromFixed(controlled.posX) - 120;
            cameraTargetY = fromFixed(controlled.posY - controlled.posZ) - 140;
        }
    }

    /**
     * The camera follows the controlled actor when no zone steers it.
     */
    static void refreshView() {
        if (activeCameraZone == null) {
            resetCameraTarget();
        }
    }

    /**
     * Takes the camera limits back to the map edges.
     */
    static void refreshBounds() {
        cameraMinX = mapOriginX;
        cameraMaxX = mapOriginX + mapWidth * 20 - 240;
        cameraMinY = mapOriginY;
        cameraMaxY = mapOriginY + mapHeight * 20 - 280;
    }

    // ------------------------------------------------------------------ player

    /**
     * Gives the player's control to the actor.
     */
    static void handOff(Actor a, boolean instant, int i) {
        controlled = a;
        if (!instant) {
            cameraMode = 2;
        }
    }

    /**
     * Counts down the screen flash, the grace time and the respawn timer.
     */
    static void tickWorld() {
        if (hitFlash > 0) {
            hitFlash--;
        }
        if (invincibleTime > 0) {
            invincibleTime -= frameDelta;
        }
        if (messageTime > 0) {
            messageTime -= frameDelta;
        }
    }

    static void startTimer(int s) {
        respawnTimer = s;
    }

    // ------------------------------------------------------------------ messages and sound

    /**
     * Keeps the latest message code and parameter for the HUD; the texts are missing, so the HUD
     * shows the code.
     */
    static void showMessage(byte code, int param) {
        messageCode = code;
        messageParam = param;
        messageTime = 3000;
        redraw = true;
    }

    static void playSound(int a, int id, int b) {
    }

    static void playSound(int a, int b) {
    }

    static void triggerEffect(int type, int param) {
    }

    static void playFeedback(int type, int ms) {
    }

    static void setTimer(int a, int b) {
    }

    // ------------------------------------------------------------------ level events

    static void runScript(int id) {
    }

    static Actor findTarget(int id, boolean b) {
        return findActor(id);
    }

    static void schedule(Actor a, int ms) {
    }

    static void startCutscene(int id) {
    }

    static int questValue(int q, int f) {
        return 0;
    }

    static void setQuestValue(int q, int f, int v) {
    }

    static void markTriggered(int id) {
    }

    static void saveCheckpoint() {
    }

    static void prepareTransition() {
    }

    static void resetLevelState() {
    }

    static void loadArea(boolean b) {
    }

    static Actor spawnUnit(int type, int x, int y, int z) {
        return null;
    }

    static void spawnEffect(int a, int b, int x, int y, int z) {
    }

    static void spawnEffect(int a, int b, int sx, int sy, int w, int h, boolean f) {
    }

    static Object createItem(int type) {
        return null;
    }

    static void setItemField(Object item, int a, int b, int v) {
    }

    // ------------------------------------------------------------------ drawing

    static void drawLine(int rgb, int x1, int y1, int x2, int y2) {
        graphics.setColor(rgb);
        graphics.drawLine(x1, y1, x2, y2);
    }

    static void fillCircle(int argb, int x, int y, int r) {
        graphics.setColor(argb);
        graphics.fillArc(x - r, y - r, r << 1, r << 1, 0, 360);
    }

    static void drawTimer(int total, int remaining) {
    }

    // ------------------------------------------------------------------ fields

    static MIDlet midlet;

    static Actor controlled;
    static PlayerCharacter hero;
    static PlayerCharacter partner;
    static Actor leader;
    static Actor anchorActor;
    static Actor secondaryTarget;
    static Actor lockedActor;
    static Actor lastInteractable;
    static Actor pointerTarget;
    static Actor activeCameraZone;
    static Vector activeActors = new Vector();
    static Vector solidActors = new Vector();
    static Vector targetActors = new Vector();
    static Vector drawList = new Vector();
    static Actor[] levelActors;

    static byte[][] map;
    static int currentLevel;
    static int cameraX;
    static int cameraY;
    static int cameraTargetX;
    static int cameraTargetY;
    static int cameraMode;
    static int cameraMinX;
    static int cameraMaxX;
    static int cameraMinY;
    static int cameraMaxY;
    static int mapOriginX;
    static int mapOriginY;
    static int mapWidth;
    static int mapHeight;
    static int[] viewRect = new int[4];
    static int pushForce;
    static int pushMinY;
    static int pushMaxY;

    static boolean canInteractNow;
    static boolean editMode;
    static boolean gridOn;
    static boolean debugEnabled;
    static boolean inputLocked;
    static boolean busy;
    static boolean exiting;
    static boolean redraw;
    static boolean redrawHud;
    static boolean countingKills;
    static boolean walkerDestroyed;
    static boolean checkpointReached;
    static boolean partnerNearby;
    static boolean partnerNearbyNow;
    static boolean transitioning;
    static boolean effectsDisabled;

    static int respawnTimer;
    static int invincibleTime;
    static int hitFlash;
    static int enemyCount;
    static int killCount;
    static int weaponSlot;
    static int collectibleCount;
    static int collectibleTotal;
    static int activeQuest = -1;
    static int questStartTime;
    static int savedCheckpoint = -1;
    static int currentCheckpoint;
    static int pendingTrack = -1;
    static int difficulty;
    static int gameMode;
    static int gameSubMode;
    static int gameState;
    static String errorText;

    static int messageCode = -1;
    static int messageParam;
    static int messageTime;

    static Sprite[] sprites;
    static Sprite[] fonts;
    static Object item;

    /**
     * sin of 0..359 degrees times 256, y down.
     */
    static final int[] SINES = new int[360];

    static {
        for (int i = 0; i < 360; i++) {
            SINES[i] = (int) Math.floor(Math.sin(Math.toRadians(i)) * 256 + 0.5);
        }
    }

}
