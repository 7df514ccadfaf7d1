import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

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
        // settings from the MIDlet's application properties, before any actor reads them
        debugEnabled = "true".equals(midlet.getAppProperty("NATM-Debug"));
        editMode = "true".equals(midlet.getAppProperty("NATM-Edit"));
        gridOn = editMode;
        String s = midlet.getAppProperty("NATM-Difficulty");
        // An absent property gives 0. The value is trimmed, and text that is not an integer makes
        // parseInt throw.
        difficulty = s == null ? 0 : Integer.parseInt(s.trim());
        sprites = new Sprite[spriteColors.length];
        for (int i = 0; i < sprites.length; i++) {
            // Sizes are width and height pairs, so sheet i reads entries 2i and 2i+1.
            sprites[i] = new Sprite(spriteColors[i], spriteSizes[i << 1], spriteSizes[(i << 1) + 1], 112, 4);
        }
        // the hero's blows (12-14 the first, 15-17 the second: up, down, side, mirrored to the left)
        // reach in front of him, as a sheet's blow frames do
        Sprite h = sprites[0];
        for (int anim = 12; anim < 18; anim++) {
            // animOffsets[anim] to animOffsets[anim + 1] is anim's frame range.
            for (int f = h.animOffsets[anim]; f < h.animOffsets[anim + 1]; f++) {
                // This changes the shared sheet in place, so it must run only once.
                if ((anim - 12) % 3 == 0) {
                    h.frameOffsetY[f] -= 12;
                } else if ((anim - 12) % 3 == 1) {
                    h.frameOffsetY[f] += 12;
                } else {
                    h.frameOffsetX[f] += 8;
                }
            }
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
        // The dark time returns before scriptWaiting, so a script's wait does not run down while
        // the screen is dark.
        if (transitioning) {
            // an area door's transition: play waits while the screen is dark
            transitionTime -= frameDelta;
            if (transitionTime > 0) {
                return;
            }
            transitioning = false;
        }
        if (scriptWaiting()) {
            return;
        }
        // Cleared each frame; triggers set it during their ticks.
        partnerNearbyNow = false;
        tickWorld();
        targetActors.removeAllElements();
        for (int i = 0; i < activeActors.size(); i++) {
            Actor a = (Actor) activeActors.elementAt(i);
            if ((a.flags & 0x20000) != 0) {
                // a removed actor (state -2) stops being solid or found; activate adds a level actor
                // back
                dropActor(a);
                // The removal shifts the next actor into slot i, which must be read again.
                i--;
            } else if ((a.flags & 0x10000) != 0) {
                targetActors.addElement(a);
            }
        }
        for (int i = 0; i < activeActors.size(); i++) {
            Actor a = (Actor) activeActors.elementAt(i);
            if ((a.flags & 0x10000) == 0) {
                continue;
            }
            // The previous position is this frame's start, taken before the tick can move the
            // actor.
            a.savePrev();
            a.tick();
            if (a.kind == 47) {
                // the plane moves straight after its tick, which clears its height that its move
                // sets again, so the walkers and missiles that tick after it see it at its height
                a.moveForward();
            }
        }
        // every tick, then every move: a push (msg 104/108) or input enabling (106) lasts one
        // frame, from the sender's tick to the receiver's move (PC.tick clears it at its end)
        for (int i = 0; i < activeActors.size(); i++) {
            Actor a = (Actor) activeActors.elementAt(i);
            if ((a.flags & 0x10000) == 0) {
                continue;
            }
            // The plane has already moved after its tick. Flyers move by moveInAir instead.
            if (a.kind != 47 && !moveInAir(a)) {
                a.moveForward();
            }
            // Tiles first, then solid actors, then the hit rectangle at the final place, then the
            // animation.
            a.moveWithCollision();
            a.pushOutOfSolids();
            a.updateHitRect();
            a.tickAnimation();
        }
        // the two may switch (key 16) while a type-12 trigger saw them together this frame
        canInteractNow = partnerNearbyNow;
        if (pointerTarget != null) {
            pointerTarget.tickAnimation();
        }
        updateCamera();
    }

    /**
     * Moves the camera toward its target, inside the limits, and rebuilds the view rectangle.
     */
    static void updateCamera() {
        if (activeCameraZone != null) {
            // the active zone skips its update in its own tick, so it steers or lets go of the camera here
            activeCameraZone.updateCameraZone();
        }
        // with no zone the camera follows the controlled actor, and holds while it dies or slides out
        if (activeCameraZone == null && controlled != null && !controlled.isBusy()) {
            resetCameraTarget();
        }
        int tx = clamp(cameraTargetX, cameraMinX, cameraMaxX);
        int ty = clamp(cameraTargetY, cameraMinY, cameraMaxY);
        if (cameraMode == 2) {
            // eases a quarter of the way each frame, at least a pixel, until it is there
            cameraX += (tx - cameraX + (tx > cameraX ? 3 : -3)) / 4;
            cameraY += (ty - cameraY + (ty > cameraY ? 3 : -3)) / 4;
            // Back to a plain follow only when both axes have arrived.
            if (cameraX == tx && cameraY == ty) {
                cameraMode = 0;
            }
        } else {
            cameraX = tx;
            cameraY = ty;
        }
        // shakeTime can go below 0; every check uses <= 0.
        if (shakeTime > 0) {
            shakeTime -= frameDelta;
            cameraX += randomRange(-shakePower, shakePower);
            cameraY += randomRange(-shakePower, shakePower);
        }
        viewRect[0] = toFixed(cameraX);
        viewRect[1] = toFixed(cameraY);
        // The view is 240 by 280; the bottom 40 of the 320 rows are the HUD strip.
        viewRect[2] = toFixed(cameraX + 240);
        viewRect[3] = toFixed(cameraY + 280);
    }

    /**
     * Draws the map, the actors from back to front, the HUD and the debug overlay.
     */
    protected void paint(Graphics g) {
        graphics = g;
        // The screen is cleared before the checks, so a frame with no map or during a transition
        // shows black.
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (map == null) {
            return;
        }
        if (transitioning) {
            return;
        }
        g.setClip(0, 0, 240, 280);
        paintMap(g);
        paintActors();
        if (scriptWaitTime > 0) {
            paintCutscene(g);
        }
        if (pointerTarget != null) {
            pointerTarget.updatePointer();
            // near its target the pointer has removed itself
            if (pointerTarget != null) {
                pointerTarget.updateFrame();
            }
        }
        g.setClip(0, 0, 240, 320);
        paintHud(g);
        DebugOverlay.paint(g);
    }

    static void paintMap(Graphics g) {
        // 13 columns and 15 rows cover 240 by 280 plus a part tile at each edge. Division
        // truncates toward zero, so a camera up to 19 pixels before the origin still starts at
        // tile 0.
        int c0 = (cameraX - mapOriginX) / 20;
        int r0 = (cameraY - mapOriginY) / 20;
        for (int r = r0; r <= r0 + 14 && r < mapHeight; r++) {
            for (int c = c0; c <= c0 + 12 && c < mapWidth; c++) {
                if (r < 0 || c < 0) {
                    continue;
                }
                int t = map[r][c];
                // Tile codes outside the colour table draw black.
                g.setColor(t >= 0 && t < tileColors.length ? tileColors[t] : 0);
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
            // The insertion is stable: an actor with the same posY goes after the ones already in,
            // so it is drawn over them.
            while (j > 0 && ((Actor) drawList.elementAt(j - 1)).posY > a.posY) {
                j--;
            }
            drawList.insertElementAt(a, j);
        }
        for (int i = 0; i < drawList.size(); i++) {
            Actor a = (Actor) drawList.elementAt(i);
            a.screenX = fromFixed(a.posX) - cameraX;
            // Height lifts the sprite on screen.
            a.screenY = fromFixed(a.posY - a.posZ) - cameraY;
            a.updateFrame();
        }
    }

    /**
     * The strip under the view: health, weapon slot, collectibles, key and the latest message
     * code; the hero draws his progress bar above himself.
     */
    static void paintHud(Graphics g) {
        // the strip is painted every frame, so every request is met here
        redraw = false;
        redrawHud = false;
        g.setColor(0x202020);
        g.fillRect(0, 280, 240, 40);
        if (hitFlash > 0) {
            g.setColor(0xFF0000);
            g.drawRect(0, 0, 239, 279);
        }
        PlayerCharacter p = hero;
        if (p == null && controlled instanceof PlayerCharacter) {
            // the plane stage has no hero; the bar shows the plane's health
            p = (PlayerCharacter) controlled;
        }
        if (p != null) {
            g.setColor(0xFFFFFF);
            g.drawRect(4, 286, 80, 8);
            g.setColor(0xD02020);
            // Health is clamped to 0..max, and max(1) keeps a zero maximum from dividing by zero.
            // For example, 30 of 60 fills 39 pixels.
            g.fillRect(5, 287, 79 * clamp(p.health, 0, p.maxHealth) / Math.max(1, p.maxHealth), 7);
        }
        Sprite font = fonts[0];
        // "W" and the index are joined only when the index is not negative.
        font.drawText(g, PlayerCharacter.weaponIndex < 0 ? "W-" : "W" + PlayerCharacter.weaponIndex, 90, 298, 36);
        font.drawText(g, collectibleCount + "/" + collectibleTotal, 130, 298, 36);
        if (PlayerCharacter.hasKey) {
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
        // one checkpoint area per level
        currentCheckpoint = currentLevel;
        // Rooms are stacked top to bottom. Every row must be as wide as the first row, since
        // mapWidth comes from it.
        byte[][][] rooms = levelRooms[currentLevel];
        mapHeight = 0;
        for (int i = 0; i < rooms.length; i++) {
            mapHeight += rooms[i].length;
        }
        mapWidth = rooms[0][0].length;
        map = new byte[mapHeight][];
        int row = 0;
        for (int i = 0; i < rooms.length; i++) {
            for (int j = 0; j < rooms[i].length; j++) {
                // map holds the level table's row arrays themselves, not copies, so a write to map
                // changes the level table.
                map[row++] = rooms[i][j];
            }
        }
        mapOriginX = 0;
        mapOriginY = 0;
        refreshBounds();
        activeActors = new Vector();
        solidActors = new Vector();
        targetActors = new Vector();
        hero = null;
        partner = null;
        controlled = null;
        activeCameraZone = null;
        pointerTarget = null;
        leader = null;
        enemyCount = 0;
        anchorActor = null;
        cameraMode = 0;
        collectibleTotal = 0;
        short[][][] lists = levelActors[currentLevel];
        int count = 0;
        for (int i = 0; i < lists.length; i++) {
            count += lists[i].length;
        }
        placedActors = new Actor[count];
        int n = 0;
        int roomTop = 0;
        // roomTop moves down by a room's height after its records. For example, rooms of 14 and 10
        // rows put the second room's records 280 pixels lower.
        for (int i = 0; i < lists.length; roomTop += rooms[i++].length * 20) {
            for (int j = 0; j < lists[i].length; j++) {
                short[] rec = lists[i][j];
                Actor a = create(rec[0]);
                // A copy, so adding roomTop below leaves the level table as it was for the next
                // load.
                a.attributes = new short[rec.length];
                System.arraycopy(rec, 0, a.attributes, 0, rec.length);
                // records give y from the top of their room
                a.attributes[3] += roomTop;
                a.kind = rec[0];
                a.actorId = rec[1];
                a.posX = toFixed(rec[2]);
                a.posY = toFixed(a.attributes[3]);
                // 0x4000 is only a load-time marker; the activation loop reads it from the record
                // again.
                a.flags = rec[4] & ~0x4000;
                int s = spriteOf(a.kind);
                a.sprite = s < 0 ? null : sprites[s];
                if (a.kind == 1) {
                    hero = (PlayerCharacter) a;
                } else if (a.kind == 29) {
                    partner = (PlayerCharacter) a;
                } else if (a.kind == 47) {
                    // the plane is the anchor the walkers fly and aim by
                    anchorActor = a;
                } else if (a.kind == 63) {
                    // the boss waits (stage -1) until the player enters its box; it is the leader
                    // from then on
                    a.stage = -1;
                }
                placedActors[n++] = a;
            }
        }
        controlled = hero;
        secondaryTarget = hero;
        for (int i = 0; i < n; i++) {
            placedActors[i].initState();
            // a lever leaves state 0 by its anim (4 off, 5 on), which its state-0 row gives
            if (placedActors[i].kind == 30) {
                placedActors[i].resetTo(0);
            }
        }
        // records flagged 0x4000 wait for a door, switch or script to activate them
        int i = 0;
        // Walks the records in the order placedActors was filled, so i names the same actor.
        for (int j = 0; j < lists.length; j++) {
            for (int k = 0; k < lists[j].length; k++, i++) {
                if ((lists[j][k][4] & 0x4000) == 0) {
                    placedActors[i].activate();
                }
            }
        }
        // After activation, so a used trigger or door is deactivated and dropped even when its
        // record is active.
        applyMarks();
        if (hero != null && x >= 0 && y >= 0) {
            hero.setPosition(toFixed(x), toFixed(y), 0);
            if (facing >= 0) {
                hero.facing = facing;
            }
            // Bounds and the previous position follow the new place, so the first frame sees no
            // movement from the record's position.
            hero.computeBounds();
            hero.savePrev();
        }
        // cameraMode is 0, so updateCamera puts the camera straight on the clamped target
        resetCameraTarget();
        updateCamera();
        // the level's game state decides whether area doors (mode not 0) open
        gameState = levelStates[currentLevel];
        transitioning = false;
        if (pendingTrack != -1) {
            playSound(1, pendingTrack, 1);
            pendingTrack = -1;
        }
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
            case 26:
                return 11;
            case 42:
                return 12;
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
        // Checked before dividing, since -5 / 20 is 0 and would read tile 0.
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
        // Ids 0 and below never match. With duplicate ids the first placed actor wins.
        if (id <= 0 || placedActors == null) {
            return null;
        }
        for (int i = 0; i < placedActors.length; i++) {
            if (placedActors[i].actorId == id) {
                return placedActors[i];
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
        return spawn(kind, sprites[sprite], null, x, y, z);
    }

    /**
     * The same with its own sheet and attributes (null for none), which initState may read.
     */
    static Actor spawn(int kind, Sprite sprite, short[] attributes, int x, int y, int z) {
        Actor a = create(kind);
        a.kind = kind;
        a.attributes = attributes;
        a.sprite = sprite;
        // The sign bit, so flags is negative; tests use != 0.
        a.flags = 0x80000000;
        // Position before initState, which may read it; active last.
        a.setPosition(x, y, z);
        a.initState();
        a.activate();
        return a;
    }

    /**
     * A run-time actor removed for good (deactivate has set its flag 0x20000): it leaves the lists
     * at the next frame's purge in update, so the loops over them that are running keep their size.
     */
    static void removeActor(Actor a) {
        if (pointerTarget == a) {
            pointerTarget = null;
        }
    }

    /**
     * Takes the actor out of the lists at once, outside the actors' loops.
     */
    static void dropActor(Actor a) {
        // removeElement does nothing for a list that lacks the actor.
        activeActors.removeElement(a);
        solidActors.removeElement(a);
        targetActors.removeElement(a);
    }

    // ------------------------------------------------------------------ math

    static int sin(int deg) {
        // For example, sin(-90) reads sines[270], which is -256.
        return sines[normalizeAngle(deg)];
    }

    static int cos(int deg) {
        // cos(0) reads sines[90], which is 256.
        return sines[normalizeAngle(deg + 90)];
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
    static int kindValue(int kind, int column) {
        for (int i = 0; i < kindValues.length; i++) {
            if (kindValues[i][0] == kind) {
                return kindValues[i][column];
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
            // Half the 240 by 280 view, so the actor stands in the middle.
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
        // For a map smaller than the view, max falls below min, and clamp then returns min.
        cameraMaxX = mapOriginX + mapWidth * 20 - 240;
        cameraMinY = mapOriginY;
        cameraMaxY = mapOriginY + mapHeight * 20 - 280;
    }

    // ------------------------------------------------------------------ player

    /**
     * Gives the player's control to the actor. A partner called to the hero (state 116) stops
     * walking to it and stands, since its tick has no way out of 116.
     */
    static void handOff(Actor a, boolean instant, int i) {
        controlled = a;
        if (!instant) {
            cameraMode = 2;
        }
        if (a == partner && a.state == 116) {
            a.linked = null;
            a.resetTo(0);
        }
    }

    /**
     * Plane-stage flyers (missiles 94, walkers 62 of patterns 4 to 7 once they fly) face within
     * the x/height plane, so speed moves them along x and height; pushSpeed is their speed along y.
     * False for every other actor, which moves by moveForward.
     */
    static boolean moveInAir(Actor a) {
        if (a.kind != 94 && (a.kind != 62 || a.attributes[11] < 4 || a.state == 0)) {
            return false;
        }
        int step = Actor.scaleByFrame(a.speed);
        a.posX = a.offsetX(step);
        // Facing 270 has sin -256, so posZ grows by step and the flyer climbs.
        a.posZ -= step * sin(a.facing) >> 8;
        a.posY += Actor.scaleByFrame(a.pushSpeed);
        a.computeBounds();
        return true;
    }

    /**
     * Counts down the screen flash, the grace time and the respawn timer.
     */
    static void tickWorld() {
        // every PlayerCharacter's tick calls it too; the counts go down once a frame
        if (worldFrame == frameCounter) {
            return;
        }
        worldFrame = frameCounter;
        if (hitFlash > 0) {
            // hitFlash counts frames; the other timers count milliseconds.
            hitFlash--;
        }
        if (invincibleTime > 0) {
            invincibleTime -= frameDelta;
        }
        if (messageTime > 0) {
            messageTime -= frameDelta;
        }
        if (respawnTimer > 0) {
            respawnTimer -= frameDelta;
            if (respawnTimer <= 0) {
                // Cleared first, so respawn runs once per death.
                respawnTimer = 0;
                respawn();
            }
        }
    }

    /**
     * Starts the respawn after a death: respawnTimer counts respawnMs down in tickWorld, then
     * respawn runs with screenState s.
     */
    static void startTimer(int s) {
        respawnState = s;
        respawnTimer = respawnMs;
    }

    /**
     * Reloads the level. When this area's checkpoint is saved, screenState is the timer's state
     * (12 keeps initState from counting the collectibles again) and the save is read back, so the
     * hero is at the checkpoint with the actors, counts and marks as saved.
     */
    static void respawn() {
        int screen = screenState;
        // A save counts only when it belongs to this level's checkpoint.
        boolean saved = savedCheckpoint != -1 && savedCheckpoint == currentCheckpoint;
        if (saved) {
            screenState = respawnState;
        }
        loadLevel(-1, -1, -1, -1);
        PlayerCharacter.heldItem = null;
        exiting = false;
        if (saved) {
            try {
                RecordStore rs = RecordStore.openRecordStore(saveName, true);
                byte[] data = rs.getRecord(1);
                rs.closeRecordStore();
                collectibleCount = readInt(data, 0);
                collectibleTotal = readInt(data, 4);
                int n = readInt(data, 8);
                int pos = 12;
                marks.removeAllElements();
                // The layout must match saveCheckpoint: counts at 0 and 4, the mark count at 8,
                // the marks from 12, then each actor's state in placedActors order.
                for (int i = 0; i < n; i++, pos += 4) {
                    marks.addElement(new Integer(readInt(data, pos)));
                }
                for (int i = 0; i < placedActors.length; i++) {
                    pos = placedActors[i].readState(data, pos);
                }
            } catch (Exception ex) {
                // The fields read before the exception keep their new values; the rest stay as the
                // fresh load left them.
                errorText = ex.toString();
            }
            // actors saved inactive leave the lists, as after a level load
            for (int i = 0; i < placedActors.length; i++) {
                Actor a = placedActors[i];
                a.computeBounds();
                a.savePrev();
                if ((a.flags & 0x10000) == 0) {
                    dropActor(a);
                }
            }
            resetCameraTarget();
            updateCamera();
        }
        // Restored last, so only the reload and readState saw respawnState.
        screenState = screen;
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

    /**
     * A sound (1, id, 1); every sound is the same blank placeholder.
     */
    static void playSound(int a, int id, int b) {
        startSound();
    }

    /**
     * The boss's sounds (3 ring shot, 5 sky drop).
     */
    static void playSound(int a, int b) {
        startSound();
    }

    /**
     * Plays the placeholder sound resource from its start; a host without an audio device, which
     * throws or gives no player, only stays silent.
     */
    static void startSound() {
        if (mute) {
            return;
        }
        try {
            if (sound == null) {
                // Created once and reused; stop and setMediaTime(0) restart it from the beginning.
                sound = javax.microedition.media.Manager.createPlayer(Game.class.getResourceAsStream("/sound.wav"),
                        "audio/x-wav");
            }
            if (sound != null) {
                sound.stop();
                sound.setMediaTime(0);
                sound.start();
            }
        } catch (Throwable t) {
            // no audio device, or a blank placeholder it cannot play: stay silent from now on
            sound = null;
            // Once set, no sound is tried again.
            mute = true;
        }
    }

    /**
     * Shakes the view and rumbles for ms milliseconds (0 = a short jolt); type 3, an explosion,
     * shakes harder. Callers that repeat it every frame keep the effect going.
     */
    static void triggerEffect(int type, int ms) {
        if (ms <= 0) {
            ms = 250;
        }
        // The vibration starts only when no shake runs, so callers that repeat it every frame do
        // not restart it. The longer remaining time is kept.
        if (shakeTime <= 0) {
            try {
                display.vibrate(ms);
            } catch (Exception ex) {
            }
        }
        shakeTime = Math.max(shakeTime, ms);
        // The latest call sets the strength.
        shakePower = type == 3 ? 4 : 2;
    }

    /**
     * The same shake and rumble as triggerEffect (the plane's hit).
     */
    static void playFeedback(int type, int ms) {
        triggerEffect(type, ms);
    }

    /**
     * (1, 1500) when the hero throws: timer 1 is taken as the grace time (invincibleTime).
     */
    static void setTimer(int timer, int ms) {
        if (timer == 1) {
            invincibleTime = ms;
        }
    }

    // ------------------------------------------------------------------ level events

    /**
     * Runs level script id: its scripts rows {id, action, arguments} in order. A wait row holds
     * play for its time, then the script goes on. Negative ids and the script already running
     * are ignored; a script asked for while another one runs starts after it.
     */
    static void runScript(int id) {
        // contains compares Integers by value.
        if (id < 0 || id == scriptId || scriptQueue.contains(new Integer(id))) {
            return;
        }
        // scriptId -1 means no script is running.
        if (scriptId >= 0) {
            scriptQueue.addElement(new Integer(id));
            return;
        }
        scriptId = id;
        scriptRow = 0;
        continueScript();
    }

    /**
     * Runs the current script's rows from scriptRow up to its next wait, then the queued scripts.
     */
    static void continueScript() {
        while (scriptId >= 0) {
            // Rows of other scripts are skipped, so a script's rows may be spread through the
            // table but run in table order.
            while (scriptRow < scripts.length) {
                short[] r = scripts[scriptRow++];
                if (r[0] != scriptId) {
                    continue;
                }
                if (r[1] == scriptWait) {
                    // scriptRow is already past the wait row, so the script goes on after it.
                    scriptWaitTime = r[2];
                    return;
                }
                runAction(r);
            }
            scriptId = -1;
            // Queued scripts start in order in the same call, until one reaches a wait.
            if (scriptQueue.size() > 0) {
                scriptId = ((Integer) scriptQueue.elementAt(0)).intValue();
                scriptQueue.removeElementAt(0);
                scriptRow = 0;
            }
        }
    }

    /**
     * One script row; see scripts for the actions.
     */
    static void runAction(short[] r) {
        switch (r[1]) {
            case scriptActivate:
            case scriptRemove:
                for (int i = 2; i < r.length; i++) {
                    findTarget(r[i], r[1] == scriptRemove);
                }
                break;
            case scriptQuest:
                questValues[r[2]] = new int[] {0, quests[r[2]][0], quests[r[2]][1], 0};
                activeQuest = r[2];
                // Counted in frames, not milliseconds.
                questStartTime = frameCounter;
                break;
            case scriptQuestEnd:
                if (activeQuest >= 0) {
                    questValues[activeQuest][0] = r[2];
                    activeQuest = -1;
                }
                break;
            case scriptPoint: {
                Actor a = findActor(r[2]);
                if (a != null) {
                    // the pointer is not a level actor: Game ticks and draws it on its own
                    Actor p = new Actor();
                    p.sprite = sprites[5];
                    // The run-time bit plus 0x10000, the bit update needs before it ticks an
                    // actor.
                    p.flags = 0x80010000;
                    p.setPointerTarget(fromFixed(a.posX), fromFixed(a.posY));
                    pointerTarget = p;
                }
                break;
            }
        }
    }

    /**
     * While a script waits, counts its time down and goes on with it at the end; true while play
     * waits.
     */
    static boolean scriptWaiting() {
        if (scriptWaitTime <= 0) {
            return false;
        }
        scriptWaitTime -= frameDelta;
        if (scriptWaitTime <= 0) {
            // The script goes on in this frame, but play itself waits until the next frame.
            continueScript();
        }
        return true;
    }

    /**
     * The cutscene placeholder while a script holds play: dark bands and the script id (the art
     * and the text are missing).
     */
    static void paintCutscene(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 30);
        g.fillRect(0, 250, 240, 30);
        fonts[0].drawText(g, "#" + scriptId, 120, 22, 33);
    }

    /**
     * A switch's target: the level actor with the id, activated, or removed when remove is set;
     * null for unknown ids.
     */
    static Actor findTarget(int id, boolean remove) {
        Actor a = findActor(id);
        if (a != null) {
            if (remove) {
                a.deactivate(true);
            } else {
                a.activate();
            }
        }
        return a;
    }

    /**
     * Starts a bridge's change at once: a closed bridge (101/104) opens through 103, an open one
     * (102/103) closes through 104; the two states last ms in the bridge's table (600).
     */
    static void schedule(Actor a, int ms) {
        if (a.state == 101) {
            a.resetTo(103);
        } else if (a.state == 102 || a.state == 103) {
            a.resetTo(104);
        }
    }

    /**
     * A cutscene is level script id; its wait rows hold play while the placeholder shows.
     */
    static void startCutscene(int id) {
        runScript(id);
    }

    /**
     * Quest field f: 0 status (0 open, 1 done, 2 failed), 1 the pick-up stage it counts, 2 the
     * count wanted, 3 the count so far.
     */
    static int questValue(int q, int f) {
        return questValues[q][f];
    }

    static void setQuestValue(int q, int f, int v) {
        questValues[q][f] = v;
    }

    /**
     * Keeps the trigger or door id used in this level, so loadLevel deactivates it again; the
     * marks are written with the save and come back with it.
     */
    static void markTriggered(int id) {
        // Level in the high 16 bits, id in the low ones. For example, level 2 and id 5 give
        // 131077.
        Integer m = new Integer(currentLevel << 16 | id & 0xFFFF);
        if (!marks.contains(m)) {
            marks.addElement(m);
        }
    }

    /**
     * Deactivates this level's actors whose ids are marked used.
     */
    static void applyMarks() {
        for (int i = 0; i < placedActors.length; i++) {
            Actor a = placedActors[i];
            if (a.actorId > 0 && marks.contains(new Integer(currentLevel << 16 | a.actorId))) {
                a.deactivate(true);
                dropActor(a);
            }
        }
    }

    /**
     * Writes the counts, the marks and every placed actor's 26 bytes, in level order, as record 1
     * of the saveName record store; the caller then sets savedCheckpoint.
     */
    static void saveCheckpoint() {
        // 12 bytes of header, 4 per mark, 26 per actor. For example, 2 marks and 10 actors take
        // 280 bytes.
        byte[] data = new byte[12 + marks.size() * 4 + placedActors.length * 26];
        writeInt(data, 0, collectibleCount);
        writeInt(data, 4, collectibleTotal);
        writeInt(data, 8, marks.size());
        int pos = 12;
        for (int i = 0; i < marks.size(); i++, pos += 4) {
            writeInt(data, pos, ((Integer) marks.elementAt(i)).intValue());
        }
        for (int i = 0; i < placedActors.length; i++) {
            pos = placedActors[i].writeState(data, pos);
        }
        try {
            RecordStore rs = RecordStore.openRecordStore(saveName, true);
            // A new store's first record gets id 1, so record 1 is always the save.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, pos);
            } else {
                rs.setRecord(1, data, 0, pos);
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
            errorText = ex.toString();
        }
    }

    /**
     * Starts an area door's transition: the screen stays dark and play waits for a moment.
     */
    static void prepareTransition() {
        transitionTime = 400;
    }

    /**
     * Drops the run-time actors (shots, effects, spawned units) of the area left behind, but not
     * what the hero carries.
     */
    static void resetLevelState() {
        for (int i = activeActors.size() - 1; i >= 0; i--) {
            Actor a = (Actor) activeActors.elementAt(i);
            // Only run-time actors go, and the one the hero carries stays. They leave the lists at
            // the next purge.
            if ((a.flags & 0x80000000) != 0 && a != hero.liftedActor) {
                a.deactivate(true);
            }
        }
    }

    /**
     * Puts the camera on the area the hero now stands in: the map limits unless a zone holds it,
     * and a jump to the target unless ease is true.
     */
    static void loadArea(boolean ease) {
        if (activeCameraZone == null) {
            refreshBounds();
            resetCameraTarget();
        }
        if (ease) {
            cameraMode = 2;
        } else {
            cameraMode = 0;
            // A jump: the camera is put straight on the clamped target.
            cameraX = clamp(cameraTargetX, cameraMinX, cameraMaxX);
            cameraY = clamp(cameraTargetY, cameraMinY, cameraMaxY);
        }
    }

    /**
     * The boss's add at fixed-point (x, y, z): a run-time soldier that chases at once, on its own
     * copy of the hero's sheet so the boss can recolour it.
     */
    static Actor spawnUnit(int type, int x, int y, int z) {
        // A fresh Sprite, so recolouring leaves sheet 0 as it was. As a fresh sheet, it lacks the
        // blow offsets init adds to sheet 0.
        return spawn(16, new Sprite(spriteColors[0], spriteSizes[0], spriteSizes[1], 112, 4),
                new short[] {16, 0, (short) fromFixed(x), (short) fromFixed(y), 0, 0, -60, -60, 120, 120, 1, -1}, x, y, z);
    }

    /**
     * A one-shot effect (anim of sheet) at fixed-point (x, y, z); kind 90 removes itself when the
     * anim ends.
     */
    static void spawnEffect(int anim, int sheet, int x, int y, int z) {
        spawn(90, sheet, x, y, z).setAnim(anim, 1);
    }

    /**
     * An ambient effect in the w by h screen box at (sx, sy): a one-shot kind-90 actor at the
     * box's centre (the effect art is missing; sheet 5 stands in).
     */
    static void spawnEffect(int a, int b, int sx, int sy, int w, int h, boolean f) {
        // Screen coordinates become world ones by adding the camera.
        Actor e = spawn(90, 5, toFixed(sx + cameraX + w / 2), toFixed(sy + cameraY + h / 2));
        e.setAnim(0, 1);
    }

    /**
     * A record for a talk (type 2): rows of fields, row 0 holding the type; message 6 goes with it.
     */
    static Object createItem(int type) {
        int[][] r = new int[4][4];
        r[0][0] = type;
        return r;
    }

    static void setItemField(Object item, int row, int column, int value) {
        ((int[][]) item)[row][column] = value;
    }

    // ------------------------------------------------------------------ drawing

    static void drawLine(int rgb, int x1, int y1, int x2, int y2) {
        graphics.setColor(rgb);
        graphics.drawLine(x1, y1, x2, y2);
    }

    /**
     * A disc of colour argb, alpha included, centred at (x, y) on screen.
     */
    static void fillCircle(int argb, int x, int y, int r) {
        int d = r << 1;
        int[] px = new int[d * d];
        for (int j = 0; j < d; j++) {
            for (int i = 0; i < d; i++) {
                // Coordinates are doubled so pixel centres stay whole. For r 2, dx runs -3, -1, 1,
                // 3, and the corners (18 > 16) stay clear.
                int dx = (i << 1) + 1 - d;
                int dy = (j << 1) + 1 - d;
                if (dx * dx + dy * dy <= d * d) {
                    px[j * d + i] = argb;
                }
            }
        }
        // processAlpha is true, so the untouched zero pixels are transparent.
        graphics.drawRGB(px, 0, d, x - r, y - r, d, d, true);
    }

    /**
     * An open bridge's countdown at the top of the view: a bar for the time left and the seconds.
     */
    static void drawTimer(int total, int remaining) {
        remaining = clamp(remaining, 0, total);
        graphics.setColor(0x202020);
        graphics.fillRect(70, 4, 100, 6);
        graphics.setColor(0xFFD000);
        // total must be positive.
        graphics.fillRect(70, 4, 100 * remaining / total, 6);
        // Seconds round up: 1 ms shows 1, 1001 ms shows 2.
        fonts[0].drawText(graphics, "" + (remaining + 999) / 1000, 120, 24, 33);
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
    static Actor[] placedActors;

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
    static int respawnState;
    static Vector marks = new Vector();
    static final int respawnMs = 1500;
    static final String saveName = "natm";
    static int invincibleTime;
    static int hitFlash;
    static int enemyCount;
    static int killCount;
    static int weaponSlot;
    static int collectibleCount;
    static int collectibleTotal;
    static int activeQuest = -1;
    static int[][] questValues = new int[quests.length][4];
    static int scriptId = -1;
    static int scriptRow;
    static int scriptWaitTime;
    static Vector scriptQueue = new Vector();
    static int shakeTime;
    static int shakePower;
    static int questStartTime;
    static int savedCheckpoint = -1;
    static int currentCheckpoint;
    static int pendingTrack = -1;
    static int transitionTime;
    static int difficulty;
    static int gameMode;
    static int gameSubMode;
    static int gameState;
    static String errorText;

    static int messageCode = -1;
    static int messageParam;
    static int messageTime;

    static boolean mute;
    static Sprite[] sprites;
    static Sprite[] fonts;
    static Object item;
    static javax.microedition.media.Player sound;
    /**
     * -1, so the first frame's tickWorld runs.
     */
    static int worldFrame = -1;

    /**
     * sin of 0..359 degrees times 256, y down.
     */
    static final int[] sines = new int[360];

    static {
        for (int i = 0; i < 360; i++) {
            // Rounded to nearest, so sines[90] is exactly 256.
            sines[i] = (int) Math.floor(Math.sin(Math.toRadians(i)) * 256 + 0.5);
        }
    }

}
