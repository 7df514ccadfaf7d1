/*
 * Runs the game's world objects. tick() first advances the state timer and then calls one update
 * routine chosen by kind. changeState and resetTo look the new state up in
 * Game.stateTables[tableIndex] to get its speed, animation, duration and follow-up state. Geometry
 * is kept in fixed-point rectangles: computeBounds builds the body rectangle, updateHitRect builds
 * the damage rectangle that notifyNeighbours tests against Game.activeActors, and
 * moveWithCollision with scanColumn and scanRow resolves tile collisions. All actors share the
 * static arrays boundsScratch, boundsScratch2 and crossPoint, the kind masks maskLow and maskHigh,
 * and sharedActor, so a result left in them lasts only until the next method that writes them.
 * Actors signal each other through onMessage and react to their own state changes through onEvent,
 * while writeState and readState save and restore their movable part.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Game object with fixed-point position, a state-table driven state machine and per-kind
 * behaviour; positions are in 1/256 units, since Engine.toFixed is paired with >> 8 throughout.
 */
public class Actor extends Entity {

    /**
     * Id that other actors store in their attribute slots and pass to Game.findActor.
     * updateTransfer compares a camera zone's id with a door's zone id, and the id is also passed
     * to Game.markTriggered and written into the bounds error text.
     */
    int actorId;
    /**
     * Current state id. -2 means the actor is being removed, because resetTo(-2) deactivates and
     * removes it. Some routines assign this field directly, which skips the table lookup, the
     * timer and speed reset and the onEvent calls that changeState performs.
     */
    int state;
    /**
     * State that replaces the next state requested from changeState, and that advanceTimers
     * switches to when the current state ends; -1 means none. resetTo clears it first, so only an
     * explicit resetTo gets past it.
     */
    int pendingAction = -1;
    /**
     * Heading in degrees, as offsetX and offsetY apply cos and sin: 0 is +x, 90 is +y, 180 is -x
     * and 270 is -y. It starts at -1 and onEvent(3) sets it to 90 during initState. Values such as
     * 25 or 155 appear while rolling on slopes.
     */
    int facing = -1;
    /**
     * Ground position in fixed point. posZ is the height above that ground and is subtracted from
     * Y wherever the drawn rectangle is needed (getShiftedBounds), so raising posZ and posY by the
     * same amount leaves the picture where it was.
     */
    int posX;
    int posY;
    int posZ;
    /**
     * Destination used by moveStep. Elevators keep their start height in targetZ. The beam keeps
     * its crossing point here in plain pixels, not fixed point, for drawTimedBeam.
     */
    int targetX;
    int targetY;
    int targetZ;
    /**
     * Increments per 40 ms, set by setMoveTarget and scaled by frame time in moveStep.
     */
    int stepX;
    int stepY;
    int stepZ;
    /**
     * Position saved by savePrev before a move. Collision code restores it to undo a blocked step,
     * and scanColumn and scanRow read the tile under it into lastTile.
     */
    int lastX;
    int lastY;
    /**
     * Forward speed along facing, in fixed-point units per 40 ms as applied by scaleByFrame;
     * negative values move backwards. changeState loads it from table column 3, or sets 0 when the
     * state has no table row.
     */
    int speed;
    /**
     * Pots, bombs and bullets use this as a stored speed. Pots and bombs copy it into speed while
     * rolling or sliding, bounces halve it, and accelerate raises it to at most 2560. updateBullet
     * copies it into pushSpeed on every tick.
     */
    public int jumpSpeed;
    /**
     * Vertical speed for posZ; positive values rise. applyGravity lowers it by the gravity value
     * every 40 ms and clamps it at -3072, which is 12 pixels per 40 ms.
     */
    int pushSpeed;

    /**
     * Partner actor whose role depends on kind: a pot's hidden item, a lever's own actor, a bomb's
     * dispenser, a pusher's target or a splash's source. Most routines look it up once from an
     * attribute id and then keep it.
     */
    Actor linked;
    /**
     * Second actor reference: the updraft a bomb is drawn toward, the actor an anchor finds
     * through attributes[9], or an icon spawned above the hero or partner.
     */
    Actor carried;

    /**
     * Set at the start of every tick, whether or not the actor is active.
     */
    boolean updated;
    /**
     * Engine.frameCounter at the last state change. A pot also writes it into the item it
     * releases.
     */
    int startTime;
    /**
     * Cached body rectangle {left, top, right, bottom} in fixed point. It is allocated on the
     * first computeBounds and refreshed there. Overlap and containment tests read it without
     * recomputing, so it reflects the last computeBounds call.
     */
    int[] bounds;
    /**
     * Shared scratch reference, reused by many routines and as findNearest's loop variable. Its
     * value is meaningful only straight after it is assigned.
     */
    static Actor sharedActor;
    /**
     * Shared rectangle buffers. Many methods return boundsScratch itself, so a caller must copy
     * the result before calling anything else that fills it, as updatePickup and updatePusher do
     * with boundsScratch2.
     */
    static int[] boundsScratch = new int[4];
    static int[] boundsScratch2 = new int[4];
    /**
     * Per-kind counters. Kind 44 keeps its cycle time in [0] and its hit display countdown in [1].
     * The pointer keeps its target coordinates, in pixels, in [0] and [1]. Kind 62 gets four
     * slots.
     */
    int[] timers;
    /**
     * Placement data whose slot meanings depend on kind. Values are whole pixels, milliseconds or
     * ids, and are converted with Engine.toFixed where they serve as positions. Several routines
     * also keep running values in these slots, such as the pendulum angle.
     */
    short[] attributes;

    /**
     * Behaviour selector. A kind below 64 maps to bit kind of a low mask, and a kind of 64 or more
     * maps to bit kind-64 of a high mask, as in inKindGroup, notifyNeighbours and findInMask.
     */
    int kind;
    /**
     * Per-kind value: pickup type, bomb fuse in ms, wait countdown for lifts, icon phase, the
     * tether's bend offset, and similar.
     */
    public int stage;

    /**
     * Which table in Game.stateTables drives this actor. onEvent(3) sets it. It stays -1 for kinds
     * without a table, which makes rowOfState return -1 and leaves speed at 0.
     */
    int tableIndex = -1;
    /**
     * Row of the current state in that table, or -1. Columns read through tableValue: 0 is the
     * state id, 1 the animation, 2 the duration in ms, 3 the speed, 4 the next state or -1.
     */
    int tableRow = -1;

    /**
     * Body boxes given as {left, top, right, bottom} extents in pixels around the position.
     * setBoundsFromBox swaps the two horizontal extents when the actor is mirrored. A negative
     * entry moves that edge past the position, so the hanging box's top of -30 lies 30 pixels
     * below it.
     */
    public static final short[] boxDefault = {11, 10, 11, 5};
    public static final short[] boxBoss = {17, 12, 17, 7};
    public static final short[] boxHanging = {11, -30, 11, 45};
    public static final short[] boxPartner = {8, 5, 8, 5};
    public static final short[] boxWide = {12, 10, 12, 5};
    public static final short[] boxBoulder = {60, 25, 0, 20};
    public static final short[] boxStomper = {168, 15, -60, 10};
    public static final short[] boxFlyer = {15, 15, 15, 15};
    public static final short[] boxUpdraft = {20, 20, 20, 25};
    public static final short[] boxPole = {20, 0, 20, 30};
    public static final short[] boxPendulum = {20, 0, 20, 30};
    public static final short[] boxZipLine = {300, 0, 20, 30};
    public static final short[] boxLift = {30, 0, 30, 35};
    public static final short[] boxElevator = {20, 0, 20, 25};
    public static final short[] boxBlock = {20, 19, 20, 6};
    public static final short[] boxSide = {20, 40, 20, 0};
    public static final short[] boxTiny = {20, 20, 20, 0};
    public static final short[] boxPot = {10, 10, 10, 0};
    public static final short[] boxMine = {8, 30, 8, 0};
    public static final short[] boxGate = {23, 20, 19, -5};
    public static final short[] boxBomb = {20, 14, 19, 10};
    public static final short[] boxBarrier = {7, -27, 7, 55};
    public static final short[] boxBridge = {10, 15, 10, 5};
    public static final short[] boxThin = {6, 10, 6, 10};
    public static final short[] boxMedium = {15, 10, 15, 15};

    /**
     * Damage rectangle tested by notifyNeighbours and built by updateHitRect. For kinds 13, 49,
     * 88, 98 and 25, and kind 16 in mode 2, updateHitRect assigns the bounds array itself, so both
     * names then refer to one array.
     */
    int[] hitRect;

    /**
     * Colour lists for drawBeam, one line per entry. drawTimedBeam alternates between the two
     * every 100 ms while the beam is armed.
     */
    public static final int[] beamColors = {-323039, -23389, -323039};
    public static final int[] beamFlashColors = {-323039, -11053, -323039};
    /**
     * Direction of the pendulum's swing; updatePendulum flips it at each end of the arc.
     */
    public boolean swingingRight = false;
    /**
     * Kind bitmasks that select which actors notifyNeighbours hits and findNearest considers.
     * notifyNeighbours clears both when it finishes, so callers set them just before each call,
     * and an |= right after such a call starts from zero.
     */
    public static long maskLow = 0L;
    public static long maskHigh = 0L;
    /**
     * Result of the last layer scan. scanVertical and scanHorizontal set it, and moveWithCollision
     * clears it at its end. Pots, bombs and bullets read it after a scan to tell a landing from a
     * drop.
     */
    public boolean grounded = true;

    /**
     * Layer of the tile the actor is on: 0-15 are heights, 18 and 23 are special tiles.
     * canInteract counts each height level as 20 pixels.
     */
    public int layer;
    public int dropDelay;
    /**
     * True after moving onto a layer-23 tile; scanHorizontal then accepts the layer recorded in
     * lane as a step target.
     */
    public boolean onExitEdge = false;

    /**
     * Layer recorded when scanHorizontal drops the actor onto a tile of type 23 or 18.
     */
    public int lane;
    /**
     * Crossing point in pixels, written by segmentsCross and lineIntersects callers, and read by
     * updateBeam and updatePointer.
     */
    static int[] crossPoint = new int[2];
    /**
     * Set by moveWithCollision when any edge scan finds a blocking tile.
     */
    static boolean hitWall = false;
    /**
     * Tile id under the previous position, refreshed by scanColumn and scanRow and by landing
     * code; isBlocking compares against it.
     */
    int lastTile;
    /**
     * Milliseconds since the last changeState, advanced by advanceTimers. Table durations and many
     * per-kind timers compare against it.
     */
    public int elapsed;

    /**
     * isNearView stores in reach the rough distance from the view centre, in view-size units, and
     * compares it with scale.
     */
    public int reach = 10;
    public int scale = 1;

    /**
     * Chooses the body rectangle by kind. Most kinds use a fixed box around the position, a few
     * shift or stretch that box by attribute values, and any other kind takes the rectangle of the
     * current frame's first module. The result is written into the actor's own bounds array and
     * that array is returned.
     */
    int[] computeBounds() {
        if (bounds == null) {
            bounds = new int[4];
        }
        if (kind == -2 || kind == 22 || kind == 40) {
            setBoundsFromBox(boxDefault);
        } else if (kind == 63) {
            setBoundsFromBox(boxBoss);
        } else if (kind == 16) {
            setBoundsFromBox(boxWide);
        } else if (kind == 53) {
            setBoundsFromBox(boxWide);
        } else if (kind == 30) {
            if (animId == 4 || animId == 5) {
                setBoundsFromBox(boxThin);
            } else {
                setBoundsFromBox(boxMedium);
            }
        } else if (kind == 5) {
            setBoundsFromBox(boxPot);
        } else if (kind == 41) {
            setBoundsFromBox(boxMine);
        } else if (kind == 3) {
            setBoundsFromBox(boxBlock);
        } else if (kind == 36 || kind == 42) {
            setBoundsFromBox(attributes[6] == 90 ? boxTiny : boxSide);
        } else if (kind == 12) {
            // A kind 12 actor with attributes[6] == 2 keeps only a strip at the bottom of its
            // drawn rectangle. The top moves to 20 pixels (5120) above the bottom and the bottom
            // rises 1 pixel, so a drawn bottom of 25600 gives a strip from 20480 to 25344.
            if (attributes[6] == 2) {
                getShiftedBounds();
                System.arraycopy(boundsScratch, 0, bounds, 0, 4);
                bounds[1] = bounds[3] - 5120;
                bounds[3] -= Engine.toFixed(1);
            } else {
                setBoundsFromBox(boxGate);
            }
        } else if (kind == 25) {
            if (attributes[10] == 3) {
                setBoundsFromBox(boxStomper);
            } else {
                setBoundsFromBox(boxBoulder);
            }
        } else if (kind == 18) {
            setBoundsFromBox(boxUpdraft);
        } else if (kind == 31) {
            setBoundsFromBox(boxPole);
            // The pole's box moves down by attributes[6] pixels and keeps its height.
            bounds[1] += Engine.toFixed(attributes[6]);
            bounds[3] += Engine.toFixed(attributes[6]);
        } else if (kind == 33) {
            setBoundsFromBox(boxPendulum);
            // The pendulum's vertical extent is absolute: pivot y in attributes[12] plus rope
            // length in attributes[7] plus attributes[6], framed by the box's top and bottom
            // extents. Its x extent still follows posX.
            bounds[1] = Engine.toFixed(attributes[12] + attributes[7] + attributes[6] - boxPendulum[1]);
            bounds[3] = Engine.toFixed(attributes[12] + attributes[7] + attributes[6] + boxPendulum[3]);
        } else if (kind == 34) {
            setBoundsFromBox(boxZipLine);
            bounds[1] += Engine.toFixed(attributes[6]);
            bounds[3] += Engine.toFixed(attributes[6]);
        } else if (kind == 35) {
            setBoundsFromBox(boxLift);
        } else if (kind == 55) {
            setBoundsFromBox(boxElevator);
        } else if (kind == 13) {
            setBoundsFromBox(boxFlyer);
        } else if (kind == 98) {
            setBoundsFromBox(boxBomb);
        } else if (kind == 65) {
            setBoundsFromBox(boxBarrier);
        } else if (kind == 67) {
            setBoundsFromBox(boxBridge);
            // A bridge of attributes[7] segments grows 20 pixels for each extra segment: to the
            // right when attributes[6] is 0, downward when it is 90. Three segments facing 0 add
            // 40 pixels to the right edge.
            if (attributes[6] == 0) {
                bounds[2] += Engine.toFixed((attributes[7] - 1) * 20);
            } else if (attributes[6] == 90) {
                bounds[3] += Engine.toFixed((attributes[7] - 1) * 20);
            }
        } else if (kind == 8 || kind == 28 || kind == 9 || kind == 11) {
            // Area kinds are plain rectangles anchored at the position, attributes[5] pixels wide
            // and attributes[6] pixels tall, and they ignore mirroring.
            bounds[0] = posX;
            bounds[1] = posY;
            bounds[2] = posX + Engine.toFixed(attributes[5]);
            bounds[3] = posY + Engine.toFixed(attributes[6]);
        } else if (kind == 44) {
            bounds[0] = posX;
            bounds[1] = posY;
            bounds[2] = posX + Engine.toFixed(attributes[5]);
            bounds[3] = posY + Engine.toFixed(attributes[6]);
        } else {
            // A failing frame lookup is written to Game.errorText and printed instead of stopping
            // the tick; bounds then keeps its previous contents.
            try {
                if (sprite != null && animId >= 0) {
                    fillBoundsFrom(bounds);
                }
            } catch (Exception ex) {
                Game.errorText = ex.toString() + "GetRect: " + actorId;
                ex.printStackTrace();
            }
        }
        return bounds;
    }

    /**
     * Writes the first module of the current frame as a rectangle around posX/posY into out.
     */
    public final void fillBoundsFrom(int[] out) {
        // Frame tables are flat: the index is the animation's first entry plus the current frame
        // number.
        int index = sprite.animOffsets[animId] + frame;
        // The module index takes its low 8 bits from frameModules and bits 8-9 from bits 6-7 of
        // frameFlags, so modules up to 1023 can be reached. frameModules 0x05 with flags 0x40
        // gives 0x105, which is 261.
        int moduleIndex = (sprite.frameModules[index] & 0xff) | (sprite.frameFlags[index] & 0xc0) << 2;
        // Each module has four entries: x, y, width and height.
        int pos = moduleIndex << 2;
        short moduleX;
        short moduleY;
        int width;
        int height;
        // Flag 0x400 selects the 16-bit module table. In both tables x and y are signed while
        // width and height are read unsigned.
        if ((sprite.flags & 0x400) == 0) {
            moduleX = sprite.moduleBytes[pos++];
            moduleY = sprite.moduleBytes[pos++];
            width = sprite.moduleBytes[pos++] & 0xff;
            height = sprite.moduleBytes[pos] & 0xff;
        } else {
            moduleX = sprite.moduleShorts[pos++];
            moduleY = sprite.moduleShorts[pos++];
            width = sprite.moduleShorts[pos++] & 0xffff;
            height = sprite.moduleShorts[pos] & 0xffff;
        }
        int offsetY = moduleY + sprite.frameOffsetY[index];
        int offsetX = moduleX + sprite.frameOffsetX[index];
        int left;
        // the frame's own mirror bit combines with the actor's flip flag
        if ((flags & 1 ^ sprite.frameFlags[index] & 0xf) != 0) {
            // left is the distance from the position back to the left edge. With offsetX -2 and
            // width 10, the unmirrored rectangle spans -2..+8 pixels and the mirrored one -8..+2.
            left = offsetX + width;
        } else {
            left = -offsetX;
        }
        int top;
        // Flag 2 flips the rectangle vertically in the same way; frame flags play no part in the
        // vertical flip.
        if ((flags & 2) != 0) {
            top = offsetY + height;
        } else {
            top = -offsetY;
        }
        // Converts the pixel extents to fixed point around the current position.
        out[0] = posX + Engine.toFixed(-left);
        out[1] = posY + Engine.toFixed(-top);
        out[2] = posX + Engine.toFixed(width - left);
        out[3] = posY + Engine.toFixed(height - top);
    }

    /**
     * Body rectangle grown 4 pixels on the facing side only, returned in boundsScratch.
     */
    final int[] getBounds() {
        return getPaddedBounds(false);
    }

    /**
     * Copies freshly computed bounds into boundsScratch and grows the copy 4 pixels on the side
     * the actor faces, or on all four sides when allSides is set. A facing that is not an exact
     * multiple of 90 grows nothing unless allSides is set. The returned array is the shared
     * scratch buffer.
     */
    final int[] getPaddedBounds(boolean allSides) {
        computeBounds();

        System.arraycopy(bounds, 0, boundsScratch, 0, boundsScratch.length);
        if (allSides || facing == 180) {
            boundsScratch[0] -= Engine.toFixed(4);
        }
        if (allSides || facing == 0) {
            boundsScratch[2] += Engine.toFixed(4);
        }
        if (allSides || facing == 270) {
            boundsScratch[1] -= Engine.toFixed(4);
        }
        if (allSides || facing == 90) {
            boundsScratch[3] += Engine.toFixed(4);
        }
        return boundsScratch;
    }

    /**
     * Places a pixel box around the position. Unmirrored, boxGate {23, 20, 19, -5} spans posX-23
     * to posX+19 and posY-20 to posY-5. With mirror bit 1 set, the horizontal span becomes posX-19
     * to posX+23.
     */
    public final void setBoundsFromBox(short[] box) {
        if ((flags & 0x1) == 0) {
            bounds[0] = posX - Engine.toFixed(box[0]);
            bounds[1] = posY - Engine.toFixed(box[1]);
            bounds[2] = posX + Engine.toFixed(box[2]);
            bounds[3] = posY + Engine.toFixed(box[3]);
            return;
        }
        bounds[0] = posX - Engine.toFixed(box[2]);
        bounds[1] = posY - Engine.toFixed(box[1]);
        bounds[2] = posX + Engine.toFixed(box[0]);
        bounds[3] = posY + Engine.toFixed(box[3]);
    }

    /**
     * Drawn rectangle of the current frame, raised by posZ so it matches the picture, written into
     * boundsScratch. Without a sprite it returns null and leaves boundsScratch as it was.
     */
    final int[] getShiftedBounds() {
        if (sprite != null) {
            fillBoundsFrom(boundsScratch);
            boundsScratch[1] -= posZ;
            boundsScratch[3] -= posZ;
            return boundsScratch;
        }
        return null;
    }

    /**
     * Rectangle built from attributes rather than from the position. Left and top are
     * attributes[2]/[3] plus the offsets [6]/[7], and [8]/[9] are width and height, all in pixels.
     * With [2]=100, [6]=10 and [8]=30, left is 110 and right is 140 pixels.
     */
    final int[] getAttrBounds() {
        boundsScratch[0] = Engine.toFixed(attributes[6] + attributes[2]);
        boundsScratch[1] = Engine.toFixed(attributes[7] + attributes[3]);
        boundsScratch[2] = Engine.toFixed(attributes[8]) + boundsScratch[0];
        boundsScratch[3] = Engine.toFixed(attributes[9]) + boundsScratch[1];
        return boundsScratch;
    }

    /**
     * Same as getAttrBounds but with the offset and size multiplied by factor; the origin
     * [2]/[3] is not scaled.
     */
    final int[] getScaledBounds(int factor) {
        // With factor 2, attributes[2]=100, [6]=10 and [8]=30, the left edge is 120 pixels and the
        // right edge 180.
        boundsScratch[0] = Engine.toFixed(factor * attributes[6] + attributes[2]);
        boundsScratch[1] = Engine.toFixed(factor * attributes[7] + attributes[3]);
        boundsScratch[2] = Engine.toFixed(factor * attributes[8]) + boundsScratch[0];
        boundsScratch[3] = Engine.toFixed(factor * attributes[9]) + boundsScratch[1];
        return boundsScratch;
    }

    /**
     * Copies the drawn frame rectangle into hitRect and trims it for two kinds; nothing changes
     * when the sprite has no collision data. Kind 16 reaches 10 pixels lower. Kind 42 loses 60
     * pixels at one end and 12 pixels from each side across its length, with the end chosen from
     * attributes[6] and the mirror bit.
     */
    final void setHitRectFromFrame() {
        if (sprite != null && sprite.collisionData != null) {
            getShiftedBounds();
            // hitRect must already exist here; updateHitRect allocates it before calling.
            System.arraycopy(boundsScratch, 0, hitRect, 0, 4);
            if (kind == 16) {
                hitRect[3] += Engine.toFixed(10);
                return;
            }
            if (kind == 42) {
                if (attributes[6] == 90) {
                    hitRect[1] += Engine.toFixed(60);
                    hitRect[0] += Engine.toFixed(12);
                    hitRect[2] -= Engine.toFixed(12);
                    return;
                }
                if (attributes[6] == 0 || attributes[6] == 180) {
                    hitRect[1] += Engine.toFixed(12);
                    hitRect[3] -= Engine.toFixed(12);
                    if ((flags & 0x1) == 0) {
                        hitRect[0] += Engine.toFixed(60);
                        return;
                    }
                    hitRect[2] -= Engine.toFixed(60);
                }
            }
        }
    }

    /**
     * Builds the damage rectangle for notifyNeighbours by kind. Kinds without a case use the drawn
     * frame rectangle from setHitRectFromFrame. hitRect is allocated first because several cases
     * write into it.
     */
    void updateHitRect() {
        if (hitRect == null) {
            hitRect = new int[4];
        }
        switch (kind) {
            case 13:
            case 49:
            case 88:
            case 98:
                hitRect = computeBounds();
                return;
            case 16:
                if (attributes[10] == 2) {
                    hitRect = computeBounds();
                    return;
                }
                setHitRectFromFrame();
                return;
            case 25:
                hitRect = computeBounds();
                return;
            case 41:
                // Once kind 41 is in state 1 it falls through to setHitRectFromFrame and uses the sprite
                // rectangle instead of the attribute box.
                if (state == 1) {
                    break;
                }
                // Before it is triggered, a kind 41 uses a box from attributes: offsets [6]/[7]
                // from the position and a size of [8]/[9] pixels.
                hitRect[0] = Engine.toFixed(attributes[6]) + posX;
                hitRect[1] = Engine.toFixed(attributes[7]) + posY;
                hitRect[2] = hitRect[0] + Engine.toFixed(attributes[8]);
                hitRect[3] = hitRect[1] + Engine.toFixed(attributes[9]);
                return;
            case 53:
                // Kind 53 hits only a 5-pixel square whose corner lies 10 pixels ahead along its
                // facing.
                hitRect[0] = offsetX(2560);
                hitRect[1] = offsetY(2560);
                hitRect[2] = hitRect[0] + Engine.toFixed(5);
                hitRect[3] = hitRect[1] + Engine.toFixed(5);
                return;
            case 61:
                // Animation 69 uses a box 15 pixels wide and 10 tall that starts at the position
                // and extends up and to the right.
                if (animId == 69) {
                    hitRect[0] = posX;
                    hitRect[1] = Engine.toFixed(-10) + posY;
                    hitRect[2] = hitRect[0] + Engine.toFixed(15);
                    hitRect[3] = posY;
                    return;
                }
                if (animId == 28) {
                    // Animation 28 starts from the frame rectangle. The top rises by posZ less a
                    // fifth of the frame height, a tenth of the width is trimmed from each side,
                    // and above a height of 40 pixels the bottom also rises by the excess.
                    loadFrameRect(animId, frame);
                    hitRect[1] -= posZ - (boundsScratch[3] - boundsScratch[1]) / 5;
                    hitRect[0] += (boundsScratch[2] - boundsScratch[0]) / 10;
                    hitRect[2] -= (boundsScratch[2] - boundsScratch[0]) / 10;
                    if (posZ >= Engine.toFixed(40)) {
                        hitRect[3] -= posZ - Engine.toFixed(40);
                    }
                    return;
                }
                setHitRectFromFrame();
                return;
            case 93:
                // Kind 93 keeps its whole body in animations 43 and 47; otherwise it keeps the
                // quarter on its facing side. Facing between 90 and 270 keeps the left half,
                // otherwise the right half. Facing strictly between 0 and 180 keeps the lower
                // half, otherwise the upper half, so facing 0 gives the upper-right quarter.
                computeBounds();
                System.arraycopy(bounds, 0, hitRect, 0, 4);
                if (animId != 43) {
                    if (animId == 47) {
                        return;
                    }
                    if (facing > 90 && facing < 270) {
                        hitRect[2] = hitRect[0] + (hitRect[2] - hitRect[0] >> 1);
                    } else {
                        hitRect[0] = hitRect[0] + (hitRect[2] - hitRect[0] >> 1);
                    }
                    if (facing > 0 && facing < 180) {
                        hitRect[1] = hitRect[1] + (hitRect[3] - hitRect[1] >> 1);
                        return;
                    }
                    hitRect[3] = hitRect[1] + (hitRect[3] - hitRect[1] >> 1);
                }
                return;
            default:
                break;
        }
        setHitRectFromFrame();
    }

    /**
     * Prepares a freshly placed actor. It sets group flags from inKindGroup, the state table and
     * first state through onEvent(3) and changeState, per-kind start values and combat stats. Last
     * come bounds and lastX/lastY, so the first collision check has a valid previous position.
     */
    public final void initState() {
        // Group 3 enables the drop shadow in updateFrame. Group 0 makes setDirectionalAnim mirror
        // one animation instead of choosing among three. Group 1 makes the actor solid (0x10) for
        // collision and solidActors. Group 2 sets 0x200, which pushOutOfSolids turns into message
        // 29 instead of a push.
        if (inKindGroup(3)) {
            flags |= 0x8000;
        }
        if (inKindGroup(0)) {
            flags |= 0x10000000;
        }
        if (inKindGroup(1)) {
            flags |= 0x10;
        }
        if (inKindGroup(2)) {
            flags |= 0x200;
        }
        if (sprite != null) {
            // onEvent(3) resets state to 0 and facing to 90 and picks the table, so
            // changeState(state) then loads the speed from the row for state 0.
            setFrame(0);
            animTime = 0;
            onEvent(3, 0);
            changeState(state);
        }
        switch (kind) {
            case 1:
                flags &= ~0x200;
                break;
            case 12:
                if (attributes[6] == 1) {
                    flags |= 0x1000;
                }
                break;
            case 16:
                if (attributes[10] == 2) {
                    flags |= 8;
                }
                break;
            case 18:
                flags |= 0x1000;
                // attributes[5] == 1 starts the updraft in its idle state 171 instead of 0.
                if (attributes[5] == 1) {
                    resetTo(171);
                }
                break;
            case 25:
                // Boulder modes come from attributes[10]. Mode 2 starts with flag 8 set and not
                // solid, mode 3 is a stomper starting in 105, and mode 4 adds flag 0x200 and
                // starts in 109. Facing follows the mirror bit.
                facing = (flags & 0x1) == 0 ? 0 : 180;
                if (attributes[10] == 2) {
                    flags |= 8;
                    flags &= ~0x10;
                    break;
                }
                if (attributes[10] == 3) {
                    resetTo(105);
                    break;
                }
                if (attributes[10] == 4) {
                    flags |= 0x200;
                    resetTo(109);
                }
                break;
            case 27:
                if (attributes != null) {
                    // attributes[5] is the pickup type. A type-0 pickup counts toward
                    // Game.collectibleTotal only when it is not flagged 0x80000000, the screen
                    // state is not 12, and the game is not in mode 0 sub-mode 1.
                    stage = attributes[5];
                }
                if (Engine.screenState != 12 && stage == 0 && (Game.gameMode != 0 || Game.gameSubMode != 1)
                        && (flags & 0x80000000) == 0) {
                    Game.collectibleTotal++;
                }
                break;
            case 30:
                // Raising posY and posZ by the same height leaves the drawn position unchanged,
                // while the ground point moves down by attributes[6] pixels.
                posZ = Engine.toFixed(attributes[6]);
                posY += Engine.toFixed(attributes[6]);
                break;
            case 33:
                flags |= 0x800;
                // The pendulum stores its pivot in pixels in [11]/[12], the rope length [7] above
                // the start position. [9] becomes the angle and [10] the swing amplitude, both in
                // 1/256 of a degree.
                attributes[11] = (short) Engine.fromFixed(posX);
                attributes[12] = (short) (Engine.fromFixed(posY) - attributes[7]);
                attributes[9] <<= 8;
                attributes[10] = (short) (attributes[8] << 8);
                break;
            case 34:
                flags |= 0x800;
                break;
            case 35:
                // A lift moves its origin y and its ground point down by its base height
                // attributes[6] while posZ holds that height, then starts in 101.
                attributes[3] += attributes[6];
                posY += Engine.toFixed(attributes[6]);
                posZ = Engine.toFixed(attributes[6]);
                resetTo(101);
                break;
            case 42:
                facing = (flags & 0x1) == 0 ? 0 : 180;
                break;
            case 44:
                timers = new int[2];
                posY += Engine.toFixed(15);
                posZ = Engine.toFixed(15);
                resetTo(102);
                break;
            case 47:
                // 25600 is a height of 100 pixels.
                posZ = 25600;
                flags |= 8;
                break;
            case 55:
                // Each unit of attributes[9] is a 20-pixel floor; targetZ keeps the start height
                // so updateElevator can tell when it is back.
                posZ = Engine.toFixed(attributes[9] * 20);
                targetZ = posZ;
                if (attributes[6] == 0) {
                    resetTo(102);
                    break;
                }
                resetTo(101);
                break;
            case 62:
                // attributes[11] values 2 and 3 start with flag 8 set.
                posZ = Engine.toFixed(attributes[10]);
                if (attributes[11] == 2 || attributes[11] == 3) {
                    flags |= 8;
                }
                timers = new int[4];
                break;
            case 67:
                resetTo(101);
                flags |= 0x10;
                break;
            case 88:
                flags |= 0x800;
                break;
            default:
                break;
        }
        // Combat stats come from the EntryTable row whose first column equals kind: column 1 is
        // health and column 2 damage. Every matching row is applied in turn, so the last one wins.
        // On difficulty 1 a player gets three fifths (100 becomes 60) and everyone else one and a
        // half times (100 becomes 150).
        if (this instanceof CombatUnit) {
            for (int j = 0; j < EntryTable.entries.length; j++) {
                if (EntryTable.entries[j][0] == kind) {
                    ((CombatUnit) this).health = ((CombatUnit) this).maxHealth = EntryTable.entries[j][1];
                    if (Game.difficulty == 1) {
                        if (this instanceof PlayerCharacter) {
                            ((CombatUnit) this).health = ((CombatUnit) this).maxHealth = ((CombatUnit) this).maxHealth / 5 * 3;
                        } else {
                            ((CombatUnit) this).health = ((CombatUnit) this).maxHealth = ((CombatUnit) this).maxHealth * 3 / 2;
                        }
                    }
                    ((CombatUnit) this).attackDamage = EntryTable.entries[j][2];
                }
            }
            // Kind 62 with attributes[11] == 7 gets ten times its health after scaling, while
            // maxHealth keeps the unmultiplied value.
            if (kind == 62 && attributes[11] == 7) {
                ((CombatUnit) this).health *= 10;
            }
        }
        // Bounds and previous position are set last, so they reflect the position changes above.
        computeBounds();
        savePrev();
    }

    /**
     * Switches state without choosing an animation; resetTo does that. onEvent(18) reports the old
     * state only on a real change. Then the timers reset, pendingAction overrides the request, and
     * the table row and speed are loaded. onEvent(10) runs before the field is written, so
     * handlers still see the old value in state.
     */
    public final void changeState(int newState) {
        if (this.state != newState) {
            onEvent(18, this.state);
        }
        // While kind 1 holds a lifted actor, requested states 0 and 1 become 111 and 112.
        if (kind == 1 && ((PlayerCharacter) this).liftedActor != null) {
            if (newState == 0) {
                newState = 111;
            } else if (newState == 1) {
                newState = 112;
            }
        }
        startTime = Engine.frameCounter;
        elapsed = 0;
        if (pendingAction != -1) {
            newState = pendingAction;
        }
        tableRow = rowOfState(newState);
        if (tableRow != -1) {
            speed = tableValue(3);
        } else {
            speed = 0;
        }
        onEvent(10, newState);
        this.state = newState;
    }

    /**
     * Draws the pendulum's rope from the pivot in attributes[11]/[12] to the drawn position: two
     * outer lines one pixel to each side, then a centre line on top.
     */
    public final void drawLink(Graphics graphics) {
        int pivotX = attributes[11] - Game.cameraX;
        int pivotY = attributes[12] - Game.cameraY;
        int endX = screenX;
        int endY = screenY;
        graphics.setColor(3485228);
        graphics.drawLine(pivotX - 1, pivotY, endX - 1, endY);
        graphics.setColor(3485228);
        graphics.drawLine(pivotX + 1, pivotY, endX + 1, endY);
        graphics.setColor(10910801);
        graphics.drawLine(pivotX, pivotY, endX, endY);
    }

    /**
     * Shows the bomb's fuse as whole seconds plus one, so stage 2500 shows 3 and stage 999 shows
     * 1. Nothing is drawn in state 0 or once the fuse has run out.
     */
    public final void drawCount(Graphics graphics) {
        if ((state == 0) || (stage <= 0)) {
            return;
        }
        Game.fonts[0].drawText(graphics, "" + (stage / 1000 + 1), screenX, screenY - 15, 33);
    }

    /**
     * Draws the extra bridge segments by moving screenX or screenY 20 pixels per segment and
     * drawing the frame again through Entity.updateFrame, which leaves screenX/Y at the last
     * segment. In state 102 with a timer in attributes[8], it also draws attributes[8] less
     * elapsed.
     */
    public final void drawSegments() {
        for (int i = 1; i < attributes[7]; i++) {
            if (attributes[6] == 0) {
                screenX += 20;
            } else if (attributes[6] == 90) {
                screenY += 20;
            }
            super.updateFrame();
        }
        if ((state == 102) && (attributes[8] > 0)) {
            Game.drawTimer(attributes[8], attributes[8] - elapsed);
        }
    }

    /**
     * Draws the line from this anchor to its linked actor: straight when stage is 0, otherwise
     * bent at a point stage pixels below the hero. Each part is three lines, as in drawLink.
     */
    public final void drawConnector(Graphics graphics) {
        if (linked == null) {
            return;
        }
        int fromX = screenX;
        int fromY = screenY;
        int toX = linked.screenX;
        int toY = linked.screenY;
        if (stage == 0) {
            graphics.setColor(3485228);
            graphics.drawLine(fromX, fromY - 1, toX, toY - 1);
            graphics.setColor(3485228);
            graphics.drawLine(fromX, fromY + 1, toX, toY + 1);
            graphics.setColor(10910801);
            graphics.drawLine(fromX, fromY, toX, toY);
            return;
        }
        int bendX = Game.hero.screenX;
        int bendY = Game.hero.screenY + stage;
        graphics.setColor(3485228);
        graphics.drawLine(fromX - 1, fromY, bendX - 1, bendY);
        graphics.setColor(3485228);
        graphics.drawLine(fromX + 1, fromY, bendX + 1, bendY);
        graphics.setColor(10910801);
        graphics.drawLine(fromX, fromY, bendX, bendY);

        graphics.setColor(3485228);
        graphics.drawLine(bendX - 1, bendY, toX - 1, toY);
        graphics.setColor(3485228);
        graphics.drawLine(bendX + 1, bendY, toX + 1, toY);
        graphics.setColor(10910801);
        graphics.drawLine(bendX, bendY, toX, toY);
    }

    /**
     * Draws the beam from the drawn position to a point attributes[6]/[7] pixels away. In state
     * 102, with no hit timer in timers[1], it flashes between the two colour lists. In 103, or
     * while the hit timer runs, it is drawn steady, with two circles at the crossing point kept in
     * targetX/targetY. In other states nothing is drawn.
     */
    public final void drawTimedBeam() {
        int fromX = Engine.fromFixed(posX);
        int fromY = Engine.fromFixed(posY - posZ);
        int toX = fromX + attributes[6];
        int toY = fromY + attributes[7];
        if ((state != 103) && (timers[1] <= 0)) {
            if (state == 102) {
                drawBeam(fromX, fromY, toX, toY, 0, Engine.timeMillis % 200 > 100 ? beamColors : beamFlashColors, false);
            }
            return;
        }
        drawBeam(fromX, fromY, toX, toY, 0, beamColors, false);

        Game.fillCircle(-1996811743, targetX - Game.cameraX, targetY - Game.cameraY - Engine.fromFixed(posZ), 12);
        Game.fillCircle(-11053, targetX - Game.cameraX, targetY - Game.cameraY - Engine.fromFixed(posZ), 6);
    }

    /**
     * Draws the actor when it is active (0x10000) or flagged 0x40000000, or in screen states 5, 2
     * and 13. A few kinds draw only lines. Others get an optional drop shadow, the sprite through
     * Entity.updateFrame, and extras such as bridge segments and the bomb count.
     */
    public void updateFrame() {
        if (((flags & 0x10000) == 0) && ((flags & 0x40000000) == 0) && (Engine.screenState != 5)
                && (Engine.screenState != 2) && (Engine.screenState != 13)) {
            return;
        }
        if (kind == -1) {
            return;
        }
        if (kind == 33) {
            drawLink(Engine.graphics);
            return;
        }
        if (kind == 34) {
            drawConnector(Engine.graphics);
            return;
        }
        if (kind == 44) {
            drawTimedBeam();
            return;
        }
        // drop shadow under actors that hover or stand on the ground
        if (((flags & 0x8000) != 0) && (Engine.screenState != 2) && (Engine.screenState != 13)
                && (((kind == 1) && (animId != 24))
                || (kind == 55) || (kind == 63) || (kind == 40)
                || (kind == 35) || ((kind == 13) && (attributes[11] != 1))
                || (kind == 29) || (kind == 25) || (kind == 22) || (kind == 16))) {
            Engine.graphics.setColor(3157807);
            // The shadow size starts from the body rectangle, its full width and half its height
            // in pixels; each kind then adjusts the size and vertical position.
            int shadowWidth = Engine.fromFixed(bounds[2] - bounds[0] + 2);
            int shadowHeight = Engine.fromFixed(bounds[3] - bounds[1] >> 1);
            int shadowY = 0;
            if (kind == 1) {
                // When the hero has a linked actor, or the partner is linked to a kind 55, the
                // shadow follows the drawn position instead of the ground point.
                if (((Game.hero != null) && (Game.hero.linkedActor != null))
                        || ((Game.partner != null) && (Game.partner.linkedActor != null) && (Game.partner.linkedActor.kind == 55))) {
                    shadowY = screenY - (shadowHeight >> 1) - 2;
                } else {
                    shadowY = Engine.fromFixed(posY) - Game.cameraY - shadowHeight - 2;
                }
                shadowWidth += 6;
                shadowHeight = (shadowHeight * 3 >> 1) + 2;
            } else if (kind == 29) {
                if ((Game.partner != null) && (Game.partner.linkedActor != null) && (Game.partner.linkedActor.kind == 55)) {
                    shadowY = screenY - (shadowHeight >> 1) - 2;
                } else {
                    shadowY = Engine.fromFixed(posY) - Game.cameraY - shadowHeight - 2;
                }
                shadowWidth += 6;
                shadowHeight = (shadowHeight * 3 >> 1) + 2;
            } else if (kind == 40) {
                shadowY = Engine.fromFixed(posY) - Game.cameraY - shadowHeight + 5;
                shadowWidth += 6;
                shadowHeight = (shadowHeight * 3 >> 1) + 2;
            } else if (kind == 55) {
                shadowY = Engine.fromFixed(posY) - Game.cameraY + (shadowHeight >> 1);
            } else if (kind == 25) {
                // A stomper's shadow scales with its state: half size in 106, full size in 108,
                // shrinking from full toward half through 105 and growing back through 107. In 105
                // with 4 frames, frame 1 gives 50 + 50*3/4 = 87 percent. Other boulder modes draw
                // no shadow.
                if (attributes[10] == 3) {
                    int percent = 100;
                    if (state == 106) {
                        percent = 50;
                    } else if (state == 108) {
                        percent = 100;
                    } else if (state == 105) {
                        int count = sprite.getFrameCount(animId);
                        percent = 50 + 50 * (count - frame) / count;
                    } else if (state == 107) {
                        int count = sprite.getAnimLength();
                        percent = 50 + 50 * frame / count;
                    }
                    shadowWidth = shadowWidth * percent / 100;
                    shadowHeight = shadowHeight * percent / 100;
                    shadowY = screenY - (shadowHeight >> 1);
                } else {
                    shadowWidth = 0;
                    shadowHeight = 0;
                }
            } else {
                shadowY = Engine.fromFixed(posY) - Game.cameraY - (shadowHeight >> 1);
            }
            int shadowX = screenX - (shadowWidth >> 1);
            if (kind == 25) {
                // The stomper's shadow sits 110 pixels to one side: left when unmirrored, right
                // when mirrored.
                shadowX = screenX - (shadowWidth >> 1) + ((flags & 0x1) == 0 ? -110 : 110);
            }
            // Kind 55 gets a rounded rectangle instead of an ellipse.
            if ((kind != 55) && (kind != -1)) {
                Engine.graphics.fillArc(shadowX, shadowY, shadowWidth, shadowHeight, 0, 360);
            } else {
                Engine.graphics.fillRoundRect(shadowX + 1, shadowY - 5, shadowWidth - 1, shadowHeight + 6, shadowWidth >> 2, shadowHeight + 6 >> 2);
            }
        }
        if (kind == 1) {
            sprite.setPalette(0);
        }
        super.updateFrame();
        // When the controlled character's linkedActor is this kind 35 or kind -1 actor, the
        // character is drawn again afterwards so it shows on top.
        if (((kind == 35) || (kind == -1)) && (((PlayerCharacter) Game.controlled).linkedActor == this)) {
            Game.controlled.updateFrame();
        }
        if (kind == 67) {
            drawSegments();
        }
        if (kind == 36) {
            return;
        }
        if (kind == 98) {
            drawCount(Engine.graphics);
        }
    }

    /**
     * Linear search of column 0 of the actor's table. The first matching row wins, and -1 is
     * returned when there is no table or no match.
     */
    final int rowOfState(int stateId) {
        if (tableIndex == -1) {
            return -1;
        }
        for (int i = 0; i < Game.stateTables[tableIndex].length; i++) {
            if (Game.stateTables[tableIndex][i][0] == stateId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Explicit state change that clears pendingAction, so the requested state is used, then
     * applies the row's animation. A row with zero duration and a next state, or with a negative
     * duration, plays its animation with loop count 1; other rows use -1. advanceTimers relies on
     * this because a zero duration ends only when animationFinished is true.
     */
    final void resetTo(int newState) {
        pendingAction = -1;
        changeState(newState);
        if (tableRow != -1) {
            int anim = tableValue(1);
            int loops;
            if (((tableValue(2) == 0) && (tableValue(4) != -1)) || (tableValue(2) < 0)) {
                loops = 1;
            } else {
                loops = -1;
            }
            // Animation -2 in the table sets flag 8 instead of starting an animation. Negative
            // values never start one, because setDirectionalAnim ignores them.
            if (anim == -2) {
                flags |= 8;
            } else if (((flags & 0x8) == 0) || (anim == -1)) {
                if (anim == -3) {
                    flags &= ~8;
                } else if (anim != -4) {
                    setDirectionalAnim(anim, loops);
                }
            } else {
                setDirectionalAnim(anim, loops);
            }
        }
        // State -2 removes the actor through deactivate(true); without a table row, flag 8 is set
        // as well.
        if (state == -2) {
            if (tableRow == -1) {
                flags |= 8;
            }
            deactivate(true);
        }
        // Bounds are refreshed because a new animation changes the frame rectangle of sprite-based
        // kinds.
        computeBounds();
    }

    /**
     * Reads one column of the current row; callers check tableRow != -1 first.
     */
    final int tableValue(int column) {
        return Game.stateTables[tableIndex][tableRow][column];
    }

    /**
     * Per-frame update; only active actors (flag 0x10000) go on. advanceTimers runs first, so
     * state timeouts take effect before the kind routine. Kinds 67 and 90 and the default case end
     * after their own work, and the kinds with bare returns only advance their timers.
     */
    public void tick() {
        updated = true;
        if ((flags & 0x10000) == 0) {
            return;
        }
        advanceTimers();
        switch (kind) {
            case 5:
                updatePot();
                return;
            case 8:
                // While it is the active camera zone, kind 8 skips updateCameraZone here.
                if (Game.activeCameraZone != this) {
                    updateCameraZone();
                    return;
                }
                break;
            case 9:
                updateTransfer();
                return;
            case 11:
                updateSwitch();
                return;
            case 12:
                updateLink();
                return;
            case 18:
                updateUpdraft();
                return;
            case 20:
            case 48:
                return;
            case 25:
                updateBoulder();
                return;
            case 26:
                updateIcon();
                return;
            case 27:
                updatePickup();
                return;
            case 28:
                updateTrigger();
                return;
            case 30:
                updateLever();
                return;
            case 31:
                updateOrbit();
                return;
            case 33:
                updatePendulum();
                return;
            case 34:
                updateAnchor();
                return;
            case 35:
                updatePatrol();
                return;
            case 36:
                updatePusher();
                return;
            case 41:
                updateMine();
                return;
            case 42:
                updateBlade();
                return;
            case 44:
                updateBeam();
                return;
            case 55:
                updateElevator();
                return;
            case 61:
                updateEffect();
                return;
            case 66:
                updateDispenser();
                return;
            case 67:
                updateBridge();
                break;
            case 80:
                updateSplash();
                return;
            case 88:
                return;
            case 89:
                return;
            case 90:
                if (animationFinished()) {
                    resetTo(-2);
                    return;
                }
                break;
            case 93:
                updateBullet();
                return;
            case 94:
                updateChase();
                return;
            case 98:
                updateBomb();
                return;
            default:
                break;
        }
    }

    /**
     * Body rectangle extended 120 pixels in the direction held in attributes[6] (180 left, 0
     * right, 90 down), returned in boundsScratch. Other directions add nothing.
     */
    public final int[] getReachRect() {
        computeBounds();

        System.arraycopy(bounds, 0, boundsScratch, 0, boundsScratch.length);

        if (attributes[6] == 180) {
            boundsScratch[0] -= Engine.toFixed(120);
        } else if (attributes[6] == 0) {
            boundsScratch[2] += Engine.toFixed(120);
        } else if (attributes[6] == 90) {
            boundsScratch[3] += Engine.toFixed(120);
        }
        return boundsScratch;
    }

    /**
     * Pusher. While the controlled character stands in the reach rectangle, it receives message
     * 104 with 768 and the direction. A linked actor whose drawn rectangle overlaps the reach also
     * gets message 104.
     */
    public final void updatePusher() {
        getReachRect();
        if (playerInRect(boundsScratch)) {
            Game.controlled.onMessage(this, 104, 768, 0, attributes[6]);
        }
        if ((attributes[7] != -1) && (linked == null)) {
            linked = Game.findActor(attributes[7]);
        }
        if (linked != null) {
            System.arraycopy(linked.computeBounds(), 0, boundsScratch2, 0, 4);

            boundsScratch2[1] -= linked.posZ;
            boundsScratch2[3] -= linked.posZ;
            // boundsScratch still holds the reach area from getReachRect; nothing between writes it.
            if (rectsOverlap(boundsScratch, boundsScratch2)) {
                linked.onMessage(this, 104, 0, 0, 0);
            }
        }
    }

    /**
     * Pickup. It is collected when the controlled character touches it; otherwise it falls and
     * bounces, and type-0 pickups drift toward the player. States -2, 125 and 126 are finished,
     * and nothing happens while the controlled character is busy (isBusy).
     */
    public final void updatePickup() {
        if ((state == -2)
                || (state == 125)
                || (state == 126)) {
            return;
        }
        if (Game.controlled.isBusy()) {
            return;
        }
        boolean touching = false;
        // Type-0 pickups also compare drawn rectangles, so one in the air is collected when the
        // pictures overlap. The other rectangle goes through boundsScratch2 because
        // getShiftedBounds reuses boundsScratch.
        if (stage == 0) {
            System.arraycopy(Game.controlled.getShiftedBounds(), 0, boundsScratch2, 0, 4);

            getShiftedBounds();

            if (rectsOverlap(boundsScratch, boundsScratch2)) {
                touching = true;
            }
        }

        if ((touching) || (rectsOverlap(Game.controlled.bounds, bounds))) {
            // Collection enters 125 and plays animation stage+1 once. Types 6, 10 and 13 grant
            // weapons, type 6 also for a non-hero. Type 8 gives the key, with a message only the
            // first time. Type 0 adds to Game.collectibleCount, and type 2 heals through onEvent
            // on entering 125.
            resetTo(125);
            setAnim(stage + 1, 1);

            if (stage == 6) {
                Game.playSound(1, 9, 1);
                if (Game.controlled.kind == 1) {
                    Game.showMessage((byte) 21, 0);
                    PlayerCharacter.grantWeapon(1);
                    Game.controlled.resetTo(118);
                } else {
                    PlayerCharacter.grantWeapon(3);
                }
            } else if (stage == 10) {
                if (Game.controlled.kind == 1) {
                    Game.playSound(1, 9, 1);
                    Game.showMessage((byte) 21, 0);
                    PlayerCharacter.grantWeapon(2);
                    Game.controlled.resetTo(118);
                }
            } else if (stage == 8) {
                Game.playSound(1, 6, 1);
                if (!PlayerCharacter.hasKey) {
                    Game.showMessage((byte) 13, 3);
                }
                PlayerCharacter.hasKey = true;
            } else if (stage == 13) {
                if (Game.controlled.kind == 1) {
                    Game.playSound(1, 9, 1);
                    Game.showMessage((byte) 21, 0);
                    PlayerCharacter.grantWeapon(0);
                    Game.controlled.resetTo(118);
                }
            } else if (stage == 0) {
                Game.playSound(1, 6, 1);

                Game.collectibleCount += 1;
                Game.redraw = true;
            } else {
                Game.playSound(1, 6, 1);
            }
            return;
        }
        // applyGravity returns true on ground contact. A pickup that lands without horizontal
        // speed turns to a random facing between 0 and 180 and enters 124 with its looping idle
        // animation.
        if (applyGravity(true, -512) && speed == 0) {
            facing = Engine.randomRange(0, 180);
            resetTo(124);
            setAnim(stage, -1);
        }
        // A pickup on the ground that is not rising stops sliding.
        if ((posZ == 0) && (pushSpeed == 0) && (speed != 0)) {
            speed = 0;
        }
        if (stage == 0) {
            // A spawned type-0 pickup (0x80000000) is removed after 6000 ms in its state. Within
            // 50 pixels (12800) of the player it moves toward the player at 768, which is 3 pixels
            // per 40 ms.
            if ((elapsed >= 6000) && ((flags & 0x80000000) != 0)) {
                deactivate(true);
            }
            if (isWithin(Game.controlled.posX, Game.controlled.posY, 12800)) {
                speed = 768;
                faceToward(Game.controlled.posX, Game.controlled.posY);
            }
        }
    }

    /**
     * Projectile. It moves at 2048 (8 pixels per 40 ms) unless stage 2 sets its own speed, and it
     * takes its vertical speed from jumpSpeed on each tick. It is removed once its drawn rectangle
     * leaves the view, and on a hit it spawns impact effect 53 and removes itself. Stage 0 tests
     * one kind mask for 10 damage; stages 1 and 2 test another for 40 and climb by pushSpeed while
     * it is positive.
     */
    public final void updateBullet() {
        if (stage != 2) {
            speed = 2048;
        }
        pushSpeed = jumpSpeed;

        if (pushSpeed != 0) {
            applyGravity(false, -512);
        }
        if (!Game.isVisible(getShiftedBounds())) {
            resetTo(-2);
        }
        boolean hit = false;
        if (stage == 0) {
            maskLow = 536870914L;
            maskHigh = 0L;
            hit = notifyNeighbours(10);
        } else if ((stage == 1) || (stage == 2)) {
            if (pushSpeed > 0) {
                posZ += scaleByFrame(pushSpeed);
            }
            maskLow = -9214358239456452608L;
            maskHigh = 50331648L;
            hit = notifyNeighbours(40);
        }
        if (hit) {
            Actor effect = Game.spawn(61, 5, this.posX, this.posY, this.posZ);
            effect.setAnim(53, 1);

            resetTo(-2);
            resetTo(-2);
        }
    }

    /**
     * Chaser. In stages 1 and 2 it steers toward linked with launchToward on each tick and is
     * removed once linked's y reaches its own. Stage 2 never damages, stage 1 hits for 50 and
     * other stages for 10. It is also removed on a hit or when it leaves the 280-pixel view
     * height.
     */
    public final void updateChase() {
        if ((stage != 1) && (stage != 2)) {
            maskLow = 140737488363520L;
        } else {
            maskLow = 4611686018427387904L;
            if (linked != null) {
                if (linked.posY >= posY) {
                    linked = null;
                    resetTo(-2);
                    return;
                }
                // A linked actor with attributes[11] of 4 or more supplies its pushSpeed as the
                // target's vertical speed; other linked actors supply their forward speed.
                if (linked.attributes[11] >= 4) {
                    launchToward(Plane.climbRate - 2048, linked.posY, linked.posX, linked.posZ, linked.pushSpeed);
                } else {
                    launchToward(Plane.climbRate - 2048, linked.posY, linked.posX, linked.posZ, linked.speed);
                }
            }
        }
        if ((stage != 2 && notifyNeighbours(stage == 1 ? 50 : 10))
                || (Engine.fromFixed(posY) > Game.cameraY + 280) || (Engine.fromFixed(posY) < Game.cameraY)) {
            resetTo(-2);
        }
    }

    /**
     * Sets the vertical speed, then picks a horizontal speed so the actor covers the x/z distance
     * in the time the vertical gap destY - posY takes to close at pushSpeed - destVertical. A
     * 100-pixel gap (25600) closing at 4 pixels per frame (1024) gives 25600 / 4 = 6400, which is
     * 25 frames after fromFixed, so a distance of 12800 then gives speed 512. With no closing
     * speed, speed is left unchanged.
     */
    public final void launchToward(int verticalSpeed, int destY, int destX, int destZ, int destVertical) {
        pushSpeed = verticalSpeed;
        if (Engine.fromFixed(pushSpeed - destVertical) != 0) {
            int frames = (destY - posY) / Engine.fromFixed(pushSpeed - destVertical);

            int distance = approxDistance(posX - destX, posZ - destZ);

            if (Engine.fromFixed(frames) != 0) {
                speed = distance / Engine.fromFixed(frames);
            } else {
                speed = 0;
            }
        }
        faceTarget(destX, destZ);
    }

    /**
     * Like launchToward against Game.anchorActor; a climb no faster than Plane.climbRate is
     * turned into a fall at half its rate.
     */
    public final void steerTo(int verticalSpeed, int destX, int destZ) {
        pushSpeed = verticalSpeed;
        if (pushSpeed - Plane.climbRate <= 0) {
            pushSpeed = -(Plane.climbRate >> 1);
        }
        if (pushSpeed - Plane.climbRate != 0) {
            // Unlike launchToward, the closing speed stays in fixed point here, so frames is a
            // true count. A gap of -15360 closing at -1536 gives 10 frames, and a distance of 5120
            // then gives speed 512.
            int frames = (Game.anchorActor.posY - this.posY) / (pushSpeed - Plane.climbRate);

            int distance = approxDistance(this.posX - destX, this.posZ - destZ);

            if (frames != 0) {
                speed = distance / frames;
            } else {
                speed = 0;
            }
        }
        faceTarget(destX, destZ);
    }

    /**
     * Camera zone with its mode in attributes[7]. In state 0 it waits for the controlled character
     * to enter at or below its top edge. It then takes over from any other active zone and
     * switches to state 111, where it steers Game.cameraTargetX/Y on each tick until the character
     * leaves. State 111 is assigned directly, so no table row or timer reset applies.
     */
    public final void updateCameraZone() {
        if ((flags & 0x10000) == 0) {
            return;
        }
        if (bounds == null) {
            computeBounds();
        }
        short s = attributes[7];
        switch (state) {
            case 0:
                if (((Game.controlled.flags & 0x40000000) == 0) && playerInside()
                        && (Game.controlled.posY >= this.bounds[1])) {
                    if (Game.activeCameraZone != null) {
                        Game.activeCameraZone.resetTo(0);
                        Game.activeCameraZone = null;
                        Game.cameraMode = 2;
                    }
                    Game.activeCameraZone = this;
                    state = 111;

                    // Every mode except 2 announces itself at once with message 19; mode 2 does so
                    // later, when the view fits inside the zone.
                    if (s != 2) {
                        onMessage(this, 19, 0, 0, 0);
                        return;
                    }
                }
                break;
            case 111:
                // Mode 4 never releases the camera when the character leaves. Other modes reset to
                // 0 and send message 20 if they still own the camera.
                if ((s != 4) && (!playerInside())) {
                    if (Game.activeCameraZone == this) {
                        Game.activeCameraZone = null;
                        Game.cameraMode = 2;

                        onMessage(this, 20, 0, 0, 0);
                    }
                    resetTo(0);
                    return;
                }
                // attributes[11] holds clamp bits: 1 left edge, 4 right edge, 2 top edge, 8 bottom
                // edge. The right and bottom limits are reduced by the 240-by-280-pixel view.
                short limits = attributes[11];

                switch (s) {
                    case 2:
                        // Mode 2 without 0x20000000 centres on the zone, placing the view origin
                        // 120 pixels left of and 140 pixels above the centre. Once both view
                        // corners fall inside the zone, it sets all four clamp bits (15) and sends
                        // message 19. With the flag set, it follows the default target plus the
                        // offset in attributes[8]/[9].
                        if ((flags & 0x20000000) == 0) {
                            int originX = Engine.fromFixed((this.bounds[0] + this.bounds[2]) / 2) - 120;
                            int originY = Engine.fromFixed((this.bounds[1] + this.bounds[3]) / 2) - 140;

                            if ((containsPoint(Game.viewRect[0] + 1, Game.viewRect[1] + 1))
                                    && (containsPoint(Game.viewRect[2] - 1, Game.viewRect[3] - 1))) {
                                attributes[11] = 15;
                                onMessage(this, 19, 0, 0, 0);
                                return;
                            }
                            Game.cameraMode = 2;
                            Game.cameraTargetX = originX;
                            Game.cameraTargetY = originY;
                            return;
                        }
                        Game.resetCameraTarget();
                        Game.cameraTargetX += this.attributes[8];
                        Game.cameraTargetY += this.attributes[9];
                        return;
                    case 3: {
                        // Mode 3 frames the controlled character together with the actor in
                        // attributes[10]. When that actor is inactive or flagged 0x8020000, the
                        // zone releases the camera and deactivates.
                        Actor target = Game.findActor(attributes[10]);
                        if (!((target.flags & 0x10000) != 0 && (target.flags & 0x8020000) == 0)) {
                            Game.activeCameraZone = null;
                            Game.cameraMode = 2;
                            resetTo(0);
                            onMessage(this, 20, 0, 0, 0);
                            deactivate(false);
                            return;
                        }
                        Actor player = Game.controlled;
                        int dx = Engine.fromFixed(target.posX - player.posX);
                        int dy = Engine.fromFixed(target.posY - player.posY);
                        // keep both actors on screen by clamping the offset to the view size
                        if (Math.abs(dx) > 220 || Math.abs(dy) > 220) {
                            // The longer axis is clamped to 220 pixels and the other is scaled to
                            // keep the direction. For an angle outside 45..315, dx 440 and dy 110
                            // become dx 220 and dy 55, so the camera centres halfway, 110 and 27
                            // pixels from the character.
                            int angle = Engine.angleTo(dx, dy);
                            if (angle <= 315 && angle >= 45) {
                                if (angle > 225) {
                                    dx = -220 * dx / dy;
                                    dy = -220;
                                } else if (angle > 135) {
                                    dy = -220 * dy / dx;
                                    dx = -220;
                                } else {
                                    dx = 220 * dx / dy;
                                    dy = 220;
                                }
                            } else {
                                dy = 220 * dy / dx;
                                dx = 220;
                            }
                        }
                        int midX = Engine.fromFixed(player.posX) + (dx >> 1);
                        int midY = Engine.fromFixed(player.posY) + (dy >> 1);
                        Game.cameraTargetX = midX - 120 + attributes[8];
                        Game.cameraTargetY = midY - 140 + attributes[9];
                        Game.cameraMode = 2;
                        return;
                    }
                    case 5:
                        return;
                    case 6:
                        return;
                    default:
                        // Default modes follow the normal camera target plus attributes[8]/[9] and
                        // clamp it to the zone edges chosen by the bits. The top clamp applies
                        // only once the character is 40 pixels below the zone top.
                        Game.resetCameraTarget();
                        Game.cameraTargetX += this.attributes[8];
                        Game.cameraTargetY += this.attributes[9];

                        if (((limits & 0x1) != 0) && (Game.cameraTargetX < Engine.fromFixed(this.bounds[0]))) {
                            Game.cameraTargetX = Engine.fromFixed(this.bounds[0]);
                        }
                        if (((limits & 0x4) != 0) && (Game.cameraTargetX > Engine.fromFixed(this.bounds[2]) - 240)) {
                            Game.cameraTargetX = Engine.fromFixed(this.bounds[2]) - 240;
                        }
                        if ((limits & 0x2) != 0) {
                            if (Game.controlled.posY < this.bounds[1] + Engine.toFixed(40)) {
                                return;
                            }
                            if (Game.cameraTargetY < Engine.fromFixed(this.bounds[1])) {
                                Game.cameraTargetY = Engine.fromFixed(this.bounds[1]);
                            }
                        }
                        if (((limits & 0x8) != 0) && (Game.cameraTargetY > Engine.fromFixed(this.bounds[3]) - 280)) {
                            Game.cameraTargetY = Engine.fromFixed(this.bounds[3]) - 280;
                        }
                        return;
                }
            default:
                break;
        }
    }

    /**
     * True when the frame rectangle is entirely outside the view grown by margin pixels.
     */
    public final boolean isOutsideView(int margin) {
        if ((sprite != null) && (animId >= 0)) {
            fillBoundsFrom(boundsScratch);
        }
        for (int i = 0; i < 4; i++) {
            // (i / 2 * 2 - 1) is -1 for the left and top entries and +1 for right and bottom, so
            // the view grows by margin pixels on every side; margin 0 tests the plain view.
            boundsScratch2[i] = Game.viewRect[i] + (i / 2 * 2 - 1) * Engine.toFixed(margin);
        }
        if (!rectsOverlap(boundsScratch2, boundsScratch)) {
            return true;
        }
        return false;
    }

    public final boolean isOffScreen() {
        return isOutsideView(0);
    }

    /**
     * True only when the frame rectangle lies entirely past the view, grown by margin pixels, on
     * the side given by direction (180 left, 0 right, 270 top, 90 bottom). Any other direction
     * gives false.
     */
    public final boolean isBehind(int margin, int direction) {
        if ((sprite != null) && (animId >= 0)) {
            fillBoundsFrom(boundsScratch);
        }
        for (int i = 0; i < 4; i++) {
            boundsScratch2[i] = Game.viewRect[i] + (i <= 1 ? -1 : 1) * Engine.toFixed(margin);
        }
        if ((direction == 180) && (boundsScratch[2] < boundsScratch2[0])) {
            return true;
        }
        if ((direction == 0) && (boundsScratch[0] > boundsScratch2[2])) {
            return true;
        }
        if ((direction == 270) && (boundsScratch[3] < boundsScratch2[1])) {
            return true;
        }
        if ((direction == 90) && (boundsScratch[1] > boundsScratch2[3])) {
            return true;
        }
        return false;
    }

    /**
     * Trigger area with its mode in attributes[7]. Modes that break out of the switch end with
     * resetTo(-2) and so fire once; modes that return stay in place.
     */
    public final void updateTrigger() {
        switch (attributes[7]) {
            case 0:
                // In mode 0, while a saved checkpoint is current, the trigger only sets
                // Game.checkpointReached. Otherwise entering it marks its id triggered, starts
                // cutscene 15 and removes it.
                if ((Game.savedCheckpoint == Game.currentCheckpoint) && (Game.savedCheckpoint != -1)) {
                    if (playerInside()) {
                        Game.checkpointReached = true;
                    }
                    return;
                }
                if (playerInside()) {
                    Game.markTriggered(actorId);
                    Game.startCutscene(15);
                    deactivate(true);
                }
                return;
            case 1:
                // Mode 1 removes itself and marks its id triggered, but only for a living
                // controlled character that is not flagged 0x40000000.
                if (((Game.controlled.flags & 0x40000000) == 0)
                        && (((PlayerCharacter) Game.controlled).health > 0) && playerInside()) {
                    deactivate(true);
                    Game.markTriggered(actorId);
                }
                return;
            case 2:
                if (heroInside()) {
                    Game.triggerEffect(attributes[8], attributes[9]);
                }
                return;
            case 3:
                // Modes 3 and 4 only wrap elapsed, at attributes[8] + [9] and at [8] ms, which
                // gives a repeating clock that updateBeam can read from another actor.
                if (elapsed >= attributes[9] + attributes[8]) {
                    elapsed = 0;
                }
                return;
            case 4:
                if (elapsed >= attributes[8]) {
                    elapsed = 0;
                }
                return;
            case 5:
                return;
            case 6:
                // Mode 6, once visible, sets the global push force and the y band
                // pushMinY..pushMaxY, where pushMaxY is the origin y [3] and the band is [9] tall.
                if (Game.isVisible(bounds)) {
                    Game.pushForce = attributes[8];
                    Game.pushMaxY = attributes[3];
                    Game.pushMinY = Game.pushMaxY - attributes[9];
                    deactivate(true);
                }
                return;
            case 9:
                // Mode 9, while it overlaps the view and on ticks when Engine.randomRange(0, 10)
                // returns 5, spawns a 64-pixel effect centred on a random point of its area, given
                // in screen coordinates.
                if ((!Game.effectsDisabled) && (rectsOverlap(Game.viewRect, bounds)) && (Engine.randomRange(0, 10) == 5)) {
                    Game.spawnEffect(32, 32,
                            attributes[2] - Game.cameraX + Engine.randomRange(0, attributes[5]) - 32,
                            attributes[3] - Game.cameraY + Engine.randomRange(0, attributes[6]) - 32, 64, 64, true);
                }
                return;
            case 12:
                // Mode 12 tracks whether the hero and partner both stand in the area. The redraw
                // request is raised only when Game.partnerNearby changes, while partnerNearbyNow
                // is set on every tick they are both inside.
                if ((Game.hero != null) && (Game.partner != null) && heroInside() && partnerInside()) {
                    if (!Game.partnerNearby) {
                        Game.redraw = true;
                        Game.partnerNearby = true;
                    }
                    Game.partnerNearbyNow = true;
                    return;
                }
                if (Game.partnerNearby) {
                    Game.redraw = true;
                    Game.partnerNearby = false;
                }
                return;
            case 13:
                // Mode 13 waits for the actor in attributes[8] to reach state 162, then gives the
                // partner a carried icon with animation 16 and removes itself.
                sharedActor = Game.findActor(attributes[8]);
                if ((sharedActor != null) && (sharedActor.state == 162)) {
                    Game.partner.carried = Game.spawn(26, 11, 0, 0);
                    Game.partner.carried.setAnim(16, -1);
                    Game.partner.carried.flags |= 0x800;
                    break;
                }
                return;
            case 14:
                if (heroInside()) {
                    Game.startCutscene(11);
                    deactivate(true);
                }
                return;
            case 15:
                if (playerInside()) {
                    Game.saveCheckpoint();
                    Game.savedCheckpoint = Game.currentCheckpoint;
                    deactivate(true);
                }
                return;
            case 16:
                // Modes 16, 17 and 19 each fire once for the controlled hero. Mode 16 gives a
                // carried icon, mode 17 sets the partner following the hero in state 116, and mode
                // 19 activates the actor in attributes[8] as the hero's carried actor with stage
                // attributes[9], after moving this trigger 20 pixels up.
                if ((Game.controlled == Game.hero) && heroInside()) {
                    Game.hero.carried = Game.spawn(26, 11, 0, 0);
                    Game.hero.carried.setAnim(16, -1);
                    Game.hero.carried.flags |= 0x400;
                    break;
                }
                return;
            case 17:
                if ((Game.controlled == Game.hero) && heroInside() && (Game.partner != null)) {
                    Game.partner.linked = Game.hero;
                    Game.partner.resetTo(116);
                    break;
                }
                return;
            case 18:
                if ((Game.controlled == Game.partner) && playerInside()) {
                    Game.partner.onMessage(this, 202, 0, 0, 0);
                }
                return;
            case 19:
                if ((Game.controlled == Game.hero) && heroInside()) {
                    sharedActor = Game.findActor(attributes[8]);
                    if (sharedActor != null) {
                        sharedActor.activate();
                        Game.hero.carried = Game.findActor(attributes[8]);
                        Game.hero.carried.stage = attributes[9];
                        setPosition(posX, posY - 5120, posZ);
                    }
                    break;
                }
                return;
            case 20:
                if (playerInside()) {
                    return;
                }
                return;
            default:
                return;
        }
        resetTo(-2);
    }

    /**
     * Boulder or stomper: it waits for the player, counts down, then moves and strikes.
     */
    public final void updateBoulder() {
        // Mode 0 never triggers here. Other modes wait until the controlled character stands in
        // the attribute rectangle, then clear flag 8, become solid and start the countdown state
        // 101.
        if ((state == 0) && (attributes[10] != 0)) {
            getAttrBounds();
            if (playerInScratch()) {
                flags &= ~8;
                flags |= 0x10;
                resetTo(101);
                return;
            }
        } else if (state == 101) {
            // During 101 an effect is requested on every tick while attributes[12] counts down in
            // ms. At zero the boulder enters 102 and removes linked.
            Game.triggerEffect(4, 800);
            if (attributes[12] > 0) {
                attributes[12] -= Engine.frameDelta;
                return;
            }
            resetTo(102);
            if (linked != null) {
                linked.resetTo(-2);
                return;
            }
        } else {
            if ((state == 102) || (state == 103) || (state == 104)) {
                // The moving states advance at attributes[11] pixels per 40 ms and are removed 80
                // pixels behind the view. notifyNeighbours clears the masks, so the first pass
                // normally tests only kind 1 (bit 1) for 10 damage and the second only kind 16
                // (bit 16) for 1000.
                speed = Engine.toFixed(attributes[11]);
                if (isBehind(80, facing)) {
                    resetTo(-2);
                }
                maskLow |= 2L;
                notifyNeighbours(10);
                maskLow |= 0x10000L;
                notifyNeighbours(1000);
                return;
            }
            // Stomper cycle: 106 waits attributes[12] ms before 107, 108 waits attributes[13] ms
            // before 105, and 107 hits for 20 from frame 3 on. The other transitions come from the
            // state table.
            if (attributes[10] == 3) {
                switch (state) {
                    case 106:
                        if (elapsed >= attributes[12]) {
                            resetTo(107);
                        }
                        break;
                    case 108:
                        if (elapsed >= attributes[13]) {
                            resetTo(105);
                        }
                        break;
                    default:
                        break;
                }
                if ((state == 107) && (frame >= 3)) {
                    maskLow = 536870914L;
                    notifyNeighbours(20);
                }
            }
        }
    }

    /**
     * Looks the linked actor up once from attributes[7]; -1 means none.
     */
    public final void updateLink() {
        if ((attributes[7] == -1) || (linked != null)) {
            return;
        }
        linked = Game.findActor(attributes[7]);
    }

    /**
     * Splash spawned with linked already set. For the hero it lasts while Game.hero.stunned holds,
     * and clears the stun when its animation ends. For anything else it ends as soon as it leaves
     * state 131.
     */
    public final void updateSplash() {
        if (linked.kind == 1) {
            if (state == 0) {
                resetTo(131);
                return;
            }
            if (!Game.hero.stunned) {
                linked = null;
                deactivate(true);
                return;
            }
            if (animationFinished()) {
                Game.hero.stunned = false;
                linked = null;
                deactivate(true);
                return;
            }
        } else {
            if (state == 0) {
                resetTo(131);
                return;
            }
            if (state != 131) {
                deactivate(true);
                linked = null;
            }
        }
    }

    /**
     * Effect lifetime. It is removed when its animation ends, when animation 71's leader no longer
     * links it, or when it is more than 160 pixels outside the view; sprite 5 animation 13 skips
     * the view test. Some sprite-5 animations also deal damage on each tick.
     */
    public final void updateEffect() {
        if (animationFinished()) {
            resetTo(-2);
        }
        if ((sprite != Game.sprites[5]) || (animId != 13)) {
            if ((sprite == Game.sprites[5]) && (animId == 71)) {
                if (Game.leader.linked != this) {
                    resetTo(-2);
                }
            } else if (isOutsideView(160)) {
                resetTo(-2);
            }
        }
        if (sprite == Game.sprites[5]) {
            switch (animId) {
                // Animations 15, 69 and 71 deal 15 damage to one of two kind masks, chosen by
                // stage.
                case 15:
                case 69:
                case 71:
                    if (stage == 0) {
                        maskLow = -9214362636966092798L;
                        maskHigh = 50331648L;
                    } else if (stage == 1) {
                        maskLow = 536870914L;
                        maskHigh = 0L;
                    }
                    notifyNeighbours(15);
                    return;
                case 28:
                    // Explosion animation 28 makes two passes: 1000 damage to one mask and 15 to
                    // another.
                    maskLow = 9009399351812096L;
                    notifyNeighbours(1000);

                    maskLow = 536870914L;
                    notifyNeighbours(15);
                    break;
                case 66:
                    // Animation 66 falls. The landing tick resets elapsed; on the next tick
                    // applyGravity returns false with posZ at 0, which removes it.
                    if (applyGravity(false, -128)) {
                        elapsed = 0;
                    } else if (posZ == 0) {
                        resetTo(-2);
                    }
                    maskLow = -9214362636966092798L;
                    maskHigh = 50331648L;
                    notifyNeighbours(15);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Mine: state 1 waits for contact, then state 19 scatters more sparks each second for 3
     * seconds.
     */
    public final void updateMine() {
        switch (state) {
            case 1:
                maskLow = -9214362637502963712L;
                maskHigh = 50331648L;
                // State 1 is a mine sliding after a kick from kind 1 (see onMessage); contact with
                // any kind in the mask makes it explode (19).
                if (notifyNeighbours(0)) {
                    resetTo(19);
                    return;
                }
                break;
            case 19:
                // Sparks spawn only on ticks where the count of hundreds of ms is a multiple of
                // three, and each such tick spawns as many sparks as whole seconds have elapsed.
                // At 1520 ms one spark spawns, at 1350 none, and during the first second none at
                // all. Damage 100 is dealt on every tick.
                if (elapsed >= 3000) {
                    resetTo(-2);
                } else if (elapsed / 100 % 3 == 0) {
                    int sparkCount = elapsed / 1000;

                    for (int j = 0; j < sparkCount; j++) {
                        Actor spark = Game.spawn(61, 5, posX + Engine.toFixed(Engine.randomRange(attributes[6], attributes[6] + attributes[8])),
                                posY + Engine.toFixed(Engine.randomRange(attributes[7], attributes[7] + attributes[9])));
                        spark.setAnim(15, 1);
                        spark.stage = 0;
                    }
                }
                maskLow = -9214362637502963712L;
                maskHigh = 50331648L;
                notifyNeighbours(100);
                break;
            default:
                break;
        }
    }

    /**
     * Moves onto layer newLayer, shifting posY and posZ by the same pixel offset so the picture
     * stays put while the ground point moves. Callers pass -(rise * 20), so a rise of one level
     * lowers posZ by 20 pixels. The actor is then snapped to the tile grid across its direction of
     * movement and marked airborne.
     */
    public final void moveToLayerShifted(int direction, int newLayer, int offset, int tileX, int tileY) {
        posZ += Engine.toFixed(offset);
        posY += Engine.toFixed(offset);
        if ((direction != 180) && (direction != 0)) {
            alignTile(tileY);
        } else {
            alignVertical(tileX);
        }

        layer = newLayer;

        grounded = false;

        if (newLayer == 23) {
            onExitEdge = true;
            return;
        }
        onExitEdge = false;
    }

    /**
     * Same layer change without the height shift.
     */
    public final void moveToLayer(int direction, int newLayer, int tileX, int tileY) {
        if ((direction != 180) && (direction != 0)) {
            alignTile(tileY);
        } else {
            alignVertical(tileX);
        }
        layer = newLayer;
        grounded = false;
    }

    /**
     * Hint icon. With attributes and a stage other than 2, it enters stage 1 when the player
     * enters the attribute rectangle and reacts when the player leaves. Without a linked actor it
     * disappears 1500 ms after the player leaves (stage 3); with one it toggles flag 8 instead.
     * Animation 16 follows 78 pixels (14848 + 5120) above the hero and goes away when control
     * passes from the hero.
     */
    public final void updateIcon() {
        if ((attributes != null) && (stage != 2)) {
            getAttrBounds();
            if ((stage == 0) && playerInScratch()) {
                stage = 1;
                if (linked != null) {
                    flags &= ~8;
                }
            } else if (animId == 16) {
                if (Game.controlled != Game.hero) {
                    stage = 0;
                    resetTo(-2);
                }
            } else if ((stage == 1) && !playerInScratch()) {
                if (linked == null) {
                    stage = 3;
                    elapsed = 0;
                } else {
                    stage = 0;
                    flags |= 8;
                }
            } else if ((stage == 3) && (elapsed >= 1500)) {
                resetTo(-2);
                return;
            }
            if (animId == 16) {
                setPosition(Game.hero.posX, Game.hero.posY - 14848 - 5120, Game.hero.posZ);
                return;
            }
        } else if (animId == 12) {
            setPosition(Game.hero.posX, Game.hero.posY - 14848 - 5120, Game.hero.posZ);
            // With the animation 12, Engine.chance(6) decides each tick whether the icon is
            // removed.
            if (Engine.chance(6)) {
                resetTo(-2);
            }
        }
    }

    /**
     * Pot: 16 carried, 17 in flight, 24 sliding down.
     */
    public final void updatePot() {
        if ((state == 0) && (attributes[6] != -1)) {
            // The hidden item's id comes from attributes[6]; the lookup repeats on each tick until
            // it succeeds.
            if (linked == null) {
                linked = Game.findActor(attributes[6]);
            }
            if (linked != null) {
                // Hides the linked actor with 0x8000000 until the pot lands; event 10 with 19
                // shows it again.
                linked.flags |= 0x8000000;
            }
        }
        if (state == 16) {
            // While carried, the pot follows the step target set by setMoveTarget and does not
            // change state on arrival.
            moveStep(-1);
            return;
        }
        if (state == 17) {
            // In flight the pot moves 10 pixels per 40 ms. A flight starting from tile 23 switches
            // to sliding (24) at the flight speed. Landing anywhere other than tile 18 breaks the
            // pot (19), which releases the item through onEvent. Hitting kind 13 (bit 13) on the
            // way deals 1000 damage and removes the pot.
            speed = 2560;
            if (lastTile == 23) {
                jumpSpeed = speed;
                resetTo(24);
                return;
            }
            if (applyGravity(false, -512)) {
                lastTile = Game.tileAt(Engine.fromFixed(posX), Engine.fromFixed(posY));
                // Landing on tile 18 spawns a kind 80 actor linked to this pot.
                if (lastTile == 18) {
                    sharedActor = Game.spawn(80, 5, posX, posY);

                    sharedActor.linked = this;
                    resetTo(-2);
                    return;
                }
                resetTo(19);
                return;
            }
            maskLow |= 0x2000L;
            if (notifyNeighbours(1000)) {
                resetTo(-2);
                return;
            }
        } else if (state == 24) {
            // Sliding: speed falls to 7/8 on each tick (2560, 2240, 1960, ...) and the pot stops
            // being solid. pushSpeed drops by 512 per 40 ms down to -3072 and moves posY downward.
            // The pot is removed once it is outside the view by 20 pixels plus its height.
            speed = jumpSpeed;
            jumpSpeed = jumpSpeed * 7 / 8;
            flags &= ~0x10;

            pushSpeed += scaleByFrame(-512);
            if (pushSpeed < -3072) {
                pushSpeed = -3072;
            }
            posY -= scaleByFrame(pushSpeed);
            if (isOutsideView(20 + Engine.fromFixed(posZ))) {
                resetTo(-2);
            }
        }
    }

    /**
     * Beam emitter. It decides from a clock whether it is on (102/103) or off (101), then tests
     * the controlled character's body against the segment from the position to a point
     * attributes[6]/[7] pixels away. Entering 103 on a hit sends damage 10 to the hero, and the
     * beam returns to 102 when the segment is clear again.
     */
    public final void updateBeam() {
        // With a source actor in attributes[9], the beam is on while the source's elapsed lies in
        // [attributes[10], attributes[11]); while it is off, resetTo(101) runs on every tick.
        if (attributes[9] != -1) {
            timers[0] += Engine.frameDelta;

            Actor source = Game.findActor(attributes[9]);

            if ((source.elapsed >= attributes[10]) && (source.elapsed < attributes[11])) {
                if ((state != 103) && (state != 102)) {
                    resetTo(102);
                }
            } else {
                resetTo(101);
            }
        } else {
            // Without a source, the beam runs its own cycle: on for the first attributes[10] ms of
            // a period of attributes[10] + attributes[11]. With 1000 and 500 it is on from 0 to
            // 1000 ms and off until the wrap at 1500.
            timers[0] += Engine.frameDelta;
            if (timers[0] >= attributes[10] + attributes[11]) {
                timers[0] = 0;
            }
            if (timers[0] <= attributes[10]) {
                if ((state != 103) && (state != 102)) {
                    resetTo(102);
                }
            } else {
                resetTo(101);
            }
        }
        if (state != 101) {
            boolean beamHits = segmentHit(posX, posY, posX + Engine.toFixed(attributes[6]), posY + Engine.toFixed(attributes[7]), Game.controlled.bounds)
                    && canInteract(Game.controlled);

            if (state == 102) {
                if (beamHits) {
                    resetTo(103);

                    // timers[1] keeps the hit visuals for 800 ms; crossPoint holds the crossing
                    // point from segmentHit.
                    timers[1] = 800;
                    Game.hero.onMessage(this, 0, posX, posY, 10);
                    targetX = crossPoint[0];
                    targetY = crossPoint[1];
                }
            } else if ((state == 103) && (!beamHits)) {
                resetTo(102);
            }
        }
        stage -= Engine.frameDelta;
        timers[1] -= Engine.frameDelta;
    }

    /**
     * Lift moving at [8] pixels per 40 ms between its origin (attributes[2]/[3] at height [6]) and
     * that origin offset by [9]/[10] horizontally and [11] vertically. 101 travels out, 103 waits
     * attributes[12] ms, 102 travels back and 104 waits before starting again. These states are
     * assigned directly, so no table lookup or onEvent runs.
     */
    public final void updatePatrol() {
        if ((state == 101) || (state == 102)) {
            speed = Engine.toFixed(attributes[8]);
            if ((attributes[9] == 0) && (attributes[10] == 0)) {
                if (attributes[11] > 0) {
                    pushSpeed = speed;
                } else if (attributes[11] < 0) {
                    pushSpeed = -speed;
                } else {
                    pushSpeed = 0;
                }
                speed = 0;
            } else {
                // On a diagonal path the vertical speed is scaled by the height change over the
                // horizontal distance, so both axes finish together. [8]=2 (speed 512), [9]=100,
                // [10]=0 and [11]=48 give 48 * 512 / 96 = 256.
                pushSpeed = attributes[11] * speed / approxDistance(attributes[9], attributes[10]);
            }
            if (state == 102) {
                pushSpeed = -pushSpeed;
            }
        }
        if (state == 101) {
            if ((attributes[9] == 0) && (attributes[10] == 0)) {
                if (((attributes[11] > 0) && (posZ >= Engine.toFixed(attributes[6] + attributes[11])))
                        || ((attributes[11] < 0) && (posZ <= Engine.toFixed(attributes[6] + attributes[11])))) {
                    // Arrival is tested in the direction of travel, then the position snaps
                    // exactly to the end point.
                    posZ = Engine.toFixed(attributes[6] + attributes[11]);
                    state = 103;
                    stage = attributes[12];
                }
            } else {
                faceToward(Engine.toFixed(attributes[2] + attributes[9]), Engine.toFixed(attributes[3] + attributes[10]));
                if (isWithin(Engine.toFixed(attributes[2] + attributes[9]), Engine.toFixed(attributes[3] + attributes[10]), speed)) {
                    posX = Engine.toFixed(attributes[2] + attributes[9]);
                    posY = Engine.toFixed(attributes[3] + attributes[10]);
                    posZ = Engine.toFixed(attributes[6] + attributes[11]);
                    state = 103;
                    stage = attributes[12];
                }
            }
        } else if (state == 102) {
            if ((attributes[9] == 0) && (attributes[10] == 0)) {
                if (((attributes[11] > 0) && (posZ <= Engine.toFixed(attributes[6])))
                        || ((attributes[11] < 0) && (posZ >= Engine.toFixed(attributes[6])))) {
                    posZ = Engine.toFixed(attributes[6]);
                    state = 104;
                    stage = attributes[12];
                }
            } else {
                faceToward(Engine.toFixed(attributes[2]), Engine.toFixed(attributes[3]));
                if (isWithin(Engine.toFixed(attributes[2]), Engine.toFixed(attributes[3]), speed)) {
                    posX = Engine.toFixed(attributes[2]);
                    posY = Engine.toFixed(attributes[3]);
                    posZ = Engine.toFixed(attributes[6]);
                    state = 104;
                    stage = attributes[12];
                }
            }
        } else if ((state == 103) || (state == 104)) {
            speed = 0;
            pushSpeed = 0;
            stage -= Engine.frameDelta;
            if (stage <= 0) {
                state = (state == 103 ? 102 : 101);
            }
        }
        // Riders: the controlled character gets message 4 when it stands inside without being
        // linked, and message 5 when it is linked but outside.
        posZ += scaleByFrame(pushSpeed);
        if ((((PlayerCharacter) Game.controlled).linkedActor != this) && (playerInside())) {
            Game.controlled.onMessage(this, 4, posX, posY, attributes[6]);
            return;
        }
        if ((((PlayerCharacter) Game.controlled).linkedActor == this) && (!playerInside())) {
            Game.controlled.onMessage(this, 5, posX, posY, 0);
        }
    }

    /**
     * Elevator between height 0 and attributes[8] floors of 20 pixels each. State 102 moves at the
     * speed set by onEvent(10, 102): up from the bottom, down from the top. At an end it stops in
     * 101 if stage is set and this is the start height targetZ; otherwise it waits attributes[10]
     * ms in 103 and then moves again.
     */
    public final void updateElevator() {
        switch (state) {
            case 102:
                posZ += scaleByFrame(pushSpeed);
                if (((pushSpeed > 0) && (posZ >= Engine.toFixed(attributes[8] * 20)))
                        || ((pushSpeed < 0) && (posZ <= 0))) {
                    posZ = (pushSpeed > 0 ? Engine.toFixed(attributes[8] * 20) : 0);
                    if ((stage != 0) && (targetZ == posZ)) {
                        resetTo(101);
                        break;
                    }
                    resetTo(103);
                }
                break;
            case 103:
                if (elapsed >= attributes[10]) {
                    resetTo(102);
                }
                break;
            default:
                break;
        }
        // While resting at the top, the elevator uses a probe: its body raised by posZ and pulled
        // in 10 pixels horizontally, or 5 pixels vertically, on the side the controlled character
        // approaches from, judged by its facing. An overlap sends message 106.
        if ((state != 102) && (posZ == Engine.toFixed(attributes[8] * 20))) {
            computeBounds();

            int dLeft = 0;
            int dRight = 0;
            int dTop = 0;
            int dBottom = 0;
            if (Game.controlled.facing == 180) {
                dRight = -2560;
            } else if (Game.controlled.facing == 0) {
                dLeft = -2560;
            } else if (Game.controlled.facing == 270) {
                dBottom = 1280;
            } else if (Game.controlled.facing == 90) {
                dTop = 1280;
            }
            boundsScratch[0] = bounds[0] - dLeft;
            boundsScratch[2] = bounds[2] + dRight;
            boundsScratch[1] = bounds[1] - dTop - posZ;
            boundsScratch[3] = bounds[3] - dBottom - posZ;

            if (rectsOverlap(Game.controlled.bounds, boundsScratch)) {
                Game.controlled.onMessage(this, 106, 0, 0, 0);
            }
        }
        // A linked rider is released with message 5 when it leaves: judged by its point while the
        // elevator moves, by its rectangle while it stands still.
        if (((PlayerCharacter) Game.controlled).linkedActor == this) {
            if (state == 102) {
                if (!playerInside()) {
                    Game.controlled.onMessage(this, 5, posX, posY, 0);
                }
            } else if (!overlapsRect(Game.controlled.bounds)) {
                Game.controlled.onMessage(this, 5, posX, posY, 0);
            }
        } else if ((state != 102) && (posZ == Engine.toFixed(attributes[8] * 20))) {
            // An unlinked player whose point is inside the raised body at the top boards the
            // elevator through message 4.
            computeBounds();

            boundsScratch[0] = bounds[0];
            boundsScratch[2] = bounds[2];
            boundsScratch[1] = bounds[1] - posZ;
            boundsScratch[3] = bounds[3] - posZ;

            if (playerInScratch()) {
                Game.controlled.onMessage(this, 4, 0, 0, 0);
            }
        }
    }

    /**
     * Kind 31 sends message 200 to the partner while the partner is controlled and inside.
     */
    public final void updateOrbit() {
        if ((Game.partner != null) && (Game.controlled == Game.partner) && partnerInside()) {
            Game.partner.onMessage(this, 200, 0, 0, 0);
        }
    }

    /**
     * Blade cycle chosen by attributes[6]: direction 90 uses states 211, 215 and 213, while 0 or
     * 180 use 212, 216 and 214; any other direction stays where it is. 211/212 wait
     * linked.attributes[9] ms (2000 without linked) before going to 215/216. 213/214 deal 20
     * damage on each tick and after linked.attributes[8] ms (2000) return to 211/212. In state 0 a
     * blade with linked first waits its own attributes[8] ms.
     */
    public final void updateBlade() {
        if ((attributes[7] != -1) && (linked == null)) {
            linked = Game.findActor(attributes[7]);
        }
        switch (state) {
            case 0:
                if ((linked != null) && (elapsed < attributes[8])) {
                    break;
                }
                if (attributes[6] == 90) {
                    resetTo(215);
                    return;
                }
                if ((attributes[6] != 0) && (attributes[6] != 180)) {
                    break;
                }
                resetTo(216);
                return;
            case 211:
            case 212:
                if (((linked != null) && (elapsed >= linked.attributes[9])) || ((linked == null) && (elapsed >= 2000))) {
                    if (attributes[6] == 90) {
                        resetTo(215);
                        return;
                    }
                    if ((attributes[6] != 0) && (attributes[6] != 180)) {
                        break;
                    }
                    resetTo(216);
                }
                break;
            case 213:
            case 214:
                maskLow = -9214362636966092798L;
                maskHigh = 50331648L;

                notifyNeighbours(20);
                if (((linked != null) && (elapsed >= linked.attributes[8])) || ((linked == null) && (elapsed >= 2000))) {
                    if (attributes[6] == 90) {
                        resetTo(211);
                        return;
                    }
                    if ((attributes[6] != 0) && (attributes[6] != 180)) {
                        break;
                    }
                    resetTo(212);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Mode 0 only. It looks up linked from attributes[8] and carried from attributes[9], making
     * carried link back to it, and sends the hero message 103 with the position while the hero
     * stands inside.
     */
    public final void updateAnchor() {
        if (attributes[7] == 0) {
            if (linked == null) {
                linked = Game.findActor(attributes[8]);
            }
            if ((carried == null) && (attributes[9] != -1)) {
                carried = Game.findActor(attributes[9]);
                carried.linked = this;
            }
            if (heroInside()) {
                Game.hero.onMessage(this, 103, posX, posY, 0);
            }
        }
    }

    /**
     * Raises the amplitude to at least 15360, a swing of ±30 degrees because updatePendulum
     * reverses at half the amplitude, and sets the swing direction, where 0 swings right.
     */
    public final void startSwing(int direction) {
        if (attributes[10] < 15360) {
            attributes[10] = 15360;
        }
        swingingRight = direction == 0;
    }

    /**
     * Either horizontal direction adds 512 per 40 ms to a positive amplitude, capped at 23040 (±45
     * degrees).
     */
    public final void boostSwing(int direction) {
        if (((direction == 180) && (attributes[10] > 0)) || ((direction == 0) && (attributes[10] > 0))) {
            attributes[10] += scaleByFrame(512);
            if (attributes[10] > 23040) {
                attributes[10] = 23040;
            }
        }
    }

    public final void updatePendulum() {
        if ((Game.controlled == Game.partner) && partnerInside()) {
            Game.partner.onMessage(this, 201, 0, 0, 0);
        }
        // The amplitude decays by 64 per 40 ms, down to attributes[8] << 8. The angle moves by 4 %
        // of the amplitude per 40 ms, so an amplitude of 15360 steps 614 per tick and reaches its
        // 7680 limit in about 13 ticks, where the direction flips.
        attributes[10] -= scaleByFrame(64);
        if (attributes[10] < attributes[8] << 8) {
            attributes[10] = (short) (attributes[8] << 8);
        }
        if (swingingRight) {
            attributes[9] += scaleByFrame(attributes[10] * 40 / 1000);
        } else {
            attributes[9] -= scaleByFrame(attributes[10] * 40 / 1000);
        }
        if (attributes[9] >= attributes[10] >> 1) {
            attributes[9] = (short) (attributes[10] >> 1);
            swingingRight = !swingingRight;
        } else if (attributes[9] <= -(attributes[10] >> 1)) {
            attributes[9] = (short) -(attributes[10] >> 1);
            swingingRight = !swingingRight;
        }
        // Game.sin and cos are scaled by 256, so length attributes[7] times the unit vector is
        // shifted back down.
        int x = attributes[11] + (Game.sin(attributes[9] >> 8) * attributes[7] >> 8);
        int y = attributes[12] + (Game.cos(attributes[9] >> 8) * attributes[7] >> 8);
        posX = Engine.toFixed(x);
        posY = Engine.toFixed(y);
    }

    /**
     * Lever: 161 and 162 mirror the state of the kind 67 bridge it controls.
     */
    public final void updateLever() {
        if (state == 0) {
            // On its first tick the lever links its own actor (attributes[9]) in both directions
            // and takes its state from the placed animation: 4 gives 161, 5 gives 162.
            if ((attributes[9] != -1) && (linked == null)) {
                linked = Game.findActor(attributes[9]);
                linked.linked = this;
            }
            switch (animId) {
                case 4:
                    resetTo(161);
                    break;
                case 5:
                    resetTo(162);
                    break;
                default:
                    break;
            }
            // A bridge in attributes[7] still in state 0 is set to match the lever: 101 for 161,
            // 102 for 162. A bridge with a timer in attributes[8] gets the lever as linked, so
            // updateBridge can reset it.
            sharedActor = Game.findActor(attributes[7]);
            if ((sharedActor != null) && (sharedActor.kind == 67) && (sharedActor.state == 0)) {
                sharedActor.resetTo(state == 161 ? 101 : 102);
            }
            if ((sharedActor != null) && (sharedActor.kind == 67) && (sharedActor.attributes[8] > 0)) {
                sharedActor.linked = this;
                return;
            }
        } else if (state == 161) {
            // Afterwards the lever follows the bridge: bridge state 102 or 103 turns it to 162,
            // and 101 or 104 turns it to 161.
            sharedActor = Game.findActor(attributes[7]);
            if ((sharedActor != null) && (sharedActor.kind == 67)
                    && ((sharedActor.state == 102) || (sharedActor.state == 103))) {
                resetTo(162);
                return;
            }
        } else if (state == 162) {
            sharedActor = Game.findActor(attributes[7]);
            if ((sharedActor != null) && (sharedActor.kind == 67)
                    && ((sharedActor.state == 101) || (sharedActor.state == 104))) {
                resetTo(161);
            }
        }
    }

    /**
     * Door. It acts when the hero's body overlaps it, except when it has no target, no destination
     * and a level id, or when it carries 0x20000000. That flag marks the door the hero just
     * arrived through and is cleared once the hero steps off.
     */
    public final void updateTransfer() {
        PlayerCharacter hero = Game.hero;
        computeBounds();
        boolean touching = rectsOverlap(hero.computeBounds(), bounds);
        short targetId = attributes[7];
        int destX = Engine.toFixed(attributes[11]);
        int destY = Engine.toFixed(attributes[12]);
        short levelId = attributes[14];
        if (((targetId <= 0) && ((destX <= 0) || (destY <= 0)) && (levelId != -1)) || ((flags & 0x20000000) != 0) || !touching) {
            if (!touching) {
                flags &= 0xdfffffff;
            }
        } else {
            short mode = attributes[9];
            // attributes[9] is the door mode. Mode 0 works at any time; other modes only in game
            // states 5 and 16. Outside those states mode 7 stays silent and the other modes show
            // message 4.
            if ((Game.gameState == 5) || (mode == 0) || (Game.gameState == 16)) {
                // attributes[15] becomes Game.pendingTrack, or -1 when it is negative.
                if (attributes[15] >= 0) {
                    Game.pendingTrack = attributes[15];
                } else {
                    Game.pendingTrack = -1;
                }
                short direction = attributes[13];
                // A level id above -2 loads that level at attributes[11]/[12] pixels with facing
                // attributes[13].
                if (levelId > -2) {
                    deactivate(false);
                    Game.markTriggered(actorId);
                    Game.loadLevel(levelId, Engine.fromFixed(destX), Engine.fromFixed(destY), direction);
                    return;
                }
                if (direction >= 0) {
                    hero.facing = direction;
                }
                short fromZone = attributes[8];
                short toZone = -1;
                Actor target = Game.findActor(targetId);
                if (target != null) {
                    toZone = target.attributes[8];
                    int[] targetBounds = target.computeBounds();
                    // map the hero's position across this door onto the linked door
                    if ((hero.facing != 180) && (hero.facing != 0)) {
                        // The hero keeps its relative place along the door. Crossing a door
                        // spanning 1000..1100 at 1025 onto one spanning 2000..2040 lands at 2010,
                        // on the target's edge in the direction of travel.
                        destX = targetBounds[0] + (targetBounds[2] - targetBounds[0]) * (hero.posX - bounds[0]) / (bounds[2] - bounds[0]);
                        destY = targetBounds[hero.facing == 270 ? 1 : 3];
                    } else {
                        destX = targetBounds[hero.facing == 180 ? 0 : 2];
                        destY = targetBounds[1] + (targetBounds[3] - targetBounds[1]) * (hero.posY - bounds[1]) / (bounds[3] - bounds[1]);
                    }
                    // The target door gets 0x20000000 so the arriving hero is not sent straight
                    // back.
                    target.flags |= 0x20000000;
                }
                hero.posX = destX;
                hero.posY = destY;
                int aheadX = hero.offsetX(Engine.toFixed(13));
                int aheadY = hero.offsetY(Engine.toFixed(13));
                hero.screenX = aheadX;
                hero.screenY = aheadY;
                if (hero.liftedActor != null) {
                    Entity held = hero.liftedActor;
                    held.screenX = hero.posX;
                    held.screenY = hero.posY;
                }
                hero.resetTo(0);
                // Camera zones are swapped when the two doors belong to different zones
                // (attributes[8]); the new zone is activated and ticked immediately.
                if ((Game.activeCameraZone != null) && (Game.activeCameraZone.actorId != toZone)) {
                    Game.activeCameraZone.deactivate(false);
                }
                if (fromZone != toZone) {
                    if (fromZone > 0) {
                        Game.findActor(fromZone).deactivate(false);
                    }
                    if (toZone > 0) {
                        Actor zone = Game.findActor(toZone);
                        zone.activate();
                        zone.tick();
                    }
                }
                // Mode 0 moves within the area at once; other modes run the area transition and
                // reload.
                if (mode == 0) {
                    Game.cameraMode = 2;
                    return;
                }
                Game.prepareTransition();
                Game.transitioning = true;
                Game.resetLevelState();
                Game.loadArea(false);
                return;
            }
            if (mode == 7) {
                return;
            }
            if (mode != 0) {
                Game.showMessage((byte) 4, actorId);
                return;
            }
        }
    }

    /**
     * Switch with its condition mode in attributes[7] and its action in attributes[15]. It does
     * nothing while a saved checkpoint is current. When the condition holds, it deactivates and
     * performs the action on the ids in attributes[12..14].
     */
    public final void updateSwitch() {
        if ((flags & 0x10000) == 0) {
            return;
        }
        if ((Game.savedCheckpoint == Game.currentCheckpoint) && (Game.savedCheckpoint != -1)) {
            return;
        }
        boolean triggered = false;
        switch (attributes[7]) {
            case 0:
                if (((Game.controlled.flags & 0x40000000) == 0) && playerInside()) {
                    triggered = true;
                    deactivate(true);
                }
                break;
            case 1: {
                boolean occupied = false;
                // Mode 1 fires when any of up to three actors in attributes[9..11] has its
                // position inside the body. The hero counts only while alive and outside states
                // 134, 51 and 52.
                for (int i = 0; i < 3; i++) {
                    Actor watched = Game.findActor(attributes[9 + i]);
                    if ((watched != null)
                            && ((watched.kind != 1) || ((Game.hero.health > 0) && (Game.hero.state != 134)
                            && (Game.hero.state != 51) && (Game.hero.state != 52)))
                            && pointInRect(watched.posX, watched.posY, computeBounds())) {
                        occupied = true;
                        break;
                    }
                }
                if (occupied) {
                    // attributes[8] counts the extra ticks needed. With 2, the first two occupied
                    // ticks decrement it to 1 and then 0, and the third tick fires. Action 5 fires
                    // at once without counting.
                    if ((attributes[15] != 5) && (--attributes[8] >= 0)) {
                        break;
                    }
                    triggered = true;
                    deactivate(true);
                }
                break;
            }
            case 4: {
                boolean allGone = true;
                // Mode 4 fires when none of the positive watched ids still names an actor that
                // lacks both 0x80000000 and the removed bit 0x20000.
                for (int j = 0; j < 3; j++) {
                    short id = attributes[9 + j];
                    Entity watched;
                    if ((id > 0) && ((watched = Game.findActor(id)) != null) && ((watched.flags & 0x80000000) == 0)
                            && ((watched.flags & 0x20000) == 0)) {
                        allGone = false;
                    }
                }
                if (allGone) {
                    if ((attributes[15] != 5) && (--attributes[8] >= 0)) {
                        break;
                    }
                    triggered = true;
                    deactivate(true);
                }
                break;
            }
            case 6:
                // Mode 6 first records the linked actor's state, then fires on the first change
                // away from a nonzero recorded state.
                if (linked == null) {
                    linked = Game.findActor(attributes[9]);
                    stage = linked.state;
                    break;
                }
                if (linked.state != stage) {
                    if (stage != 0) {
                        triggered = true;
                        deactivate(true);
                    }
                    stage = linked.state;
                }
                break;
            case 7:
                // Mode 7 runs a quest check while the hero is inside. It runs script
                // attributes[13] once the quest counter reaches its goal in game state 0.
                // Otherwise it runs script attributes[12] once more than 500 frames have passed
                // since the quest started.
                if (heroInside() && (Game.activeQuest == attributes[8]) && (Game.questValue(Game.activeQuest, 0) == 0)) {
                    if ((Game.gameState == 0) && (Game.questValue(Game.activeQuest, 3) >= Game.questValue(Game.activeQuest, 2))) {
                        Game.runScript(attributes[13]);
                        Game.activeQuest = -1;
                        deactivate(true);
                        break;
                    }
                    if ((Engine.frameCounter - Game.questStartTime) * 40 > 20000) {
                        Game.runScript(attributes[12]);
                    }
                }
                break;
            default:
                break;
        }

        // Action 0 runs the three scripts. Actions 4, 5, 6 and 7 do nothing further. Any other
        // action sets flag 0x80 on each target found by Game.findTarget, with action 2 passing
        // true.
        if (triggered) {
            short action = attributes[15];
            if (action == 4) {
                return;
            }
            if (action == 5) {
                return;
            }
            if (action == 7) {
                return;
            }
            for (int i = 0; i < 3; i++) {
                short id = attributes[12 + i];

                if (action == 0) {
                    Game.runScript(id);
                } else {
                    Entity target;
                    if ((action != 6) && ((target = Game.findTarget(id, action == 2)) != null)) {
                        target.flags |= 0x80;
                    }
                }
            }
        }
    }

    /**
     * Drops the updraft back to idle without changeState, so no events fire and the timer is not
     * reset.
     */
    public final void releaseHold() {
        if (state == 172) {
            state = 171;
        }
    }

    /**
     * Updraft: 171 idle, 172 held; stage is cleared every tick and set by message 29.
     */
    public final void updateUpdraft() {
        // A player who enters while not rising gets message 100 with the lift height
        // attributes[6], and the updraft holds it in 172. When the player leaves, or links to
        // something else, the updraft returns to 171; leaving also sends message 101. A stage of 1
        // from message 29 (a block in the area) skips boarding for that tick.
        if ((state == 171) && (stage == 0)) {
            if ((playerInside()) && (Game.controlled.pushSpeed <= 0)) {
                Game.controlled.onMessage(this, 100, posX, posY, attributes[6]);
                resetTo(172);
            }
        } else if (state == 172) {
            if (Game.controlled.linked == this) {
                if (!playerInside()) {
                    Game.controlled.onMessage(this, 101, posX, posY, 0);
                    resetTo(171);
                }
            } else {
                resetTo(171);
            }
        }
        stage = 0;
    }

    /**
     * While it has no bomb, the dispenser spawns one every 500 ms. The bomb is solid, on the layer
     * of its tile, in state 0 where updateBomb does not burn its fuse, and linked back to the
     * dispenser. While linked, the dispenser keeps the bomb active at its own position.
     */
    public final void updateDispenser() {
        if (linked == null) {
            stage += Engine.frameDelta;
            if (stage >= 500) {
                stage = 0;
                linked = Game.spawn(98, 5, posX, posY);
                linked.flags |= 16;
                linked.layer = Game.tileAt(Engine.fromFixed(linked.posX), Engine.fromFixed(linked.posY));
                linked.resetTo(0);
                linked.linked = this;
                return;
            }
        } else {
            linked.activate();
            linked.setPosition(posX, posY, posZ);
        }
    }

    /**
     * Bomb: a fuse in stage counts down at half speed; 16 carried, 17 rolling, 101 drawn up an
     * updraft, 19 exploding.
     */
    public final void updateBomb() {
        // The fuse in stage burns at half frame time, so 2000 lasts 4000 ms. When it runs out
        // outside states 0 and 19, a held bomb damages the hero directly for 40, a loose one hits
        // kind 1 (bit 1) for 40, and the bomb enters 19.
        stage -= Engine.frameDelta / 2;
        if ((stage <= 0) && (state != 19) && (state != 0)) {
            if (Game.hero.liftedActor == this) {
                Game.hero.liftedActor = null;

                Game.hero.onMessage(this, 0, posX, posY, 40);
            } else {
                maskLow |= 2L;
                notifyNeighbours(40);
            }
            resetTo(19);
            return;
        }
        if (state == 16) {
            moveStep(23);
            return;
        }
        if (state == 17) {
            // Rolling ends at any landing: on tile 18 with a splash and removal, elsewhere by
            // exploding. A bounce first halves the roll speed.
            speed = jumpSpeed;
            if (applyGravity(true, -512)) {
                if (pushSpeed == 0) {
                    speed = 0;
                    jumpSpeed = 0;
                } else {
                    jumpSpeed >>= 1;
                    speed = jumpSpeed;
                }
                lastTile = Game.tileAt(Engine.fromFixed(posX), Engine.fromFixed(posY));
                if (lastTile == 18) {
                    sharedActor = Game.spawn(80, 5, posX, posY);

                    sharedActor.linked = this;
                    resetTo(-2);
                } else {
                    resetTo(19);
                }
            } else {
                // On the ground over a slope tile the bomb speeds up downhill. The damage mask
                // leaves out bit 30, and the damage is 1000 without a leader and 40 with one.
                if ((pushSpeed == 0) && (posZ == 0) && (isSlope(lastTile))) {
                    accelerate();
                }
                maskLow = -9214362637502963712L;
                maskHigh = 50331648L;

                maskLow &= ~0x40000000L;

                if (notifyNeighbours(Game.leader == null ? 1000 : 40)) {
                    resetTo(19);
                }
            }
            // Back on a height tile, the facing straightens, and the roll speed halves if the bomb
            // is resting on the ground.
            if (isLayer(lastTile)) {
                settleFacing();
                return;
            }
        } else {
            if (state == 101) {
                if (carried != null) {
                    // The bomb is drawn toward its updraft at 512 while pushSpeed pulls posZ
                    // toward the updraft's height. With a 20-pixel height (5120) and posZ at 0,
                    // the pull is 2048 plus the bob term, falling to zero at that height.
                    faceToward(carried.posX, carried.posY);
                    speed = 512;
                    // Attraction toward the updraft's height with a triangle bob of up to 8 pixels.
                    int liftHeight = Engine.toFixed(carried.attributes[6]) * 20;
                    pushSpeed = 2048 * (liftHeight - posZ + triangleWave(2048, 2000)) / liftHeight;
                    posZ += scaleByFrame(pushSpeed);
                    return;
                }
                resetTo(17);
                return;
            }
            // Exploding removes the bomb and spawns effect animation 28, which deals the blast
            // damage in updateEffect.
            if (state == 19) {
                resetTo(-2);

                sharedActor = Game.spawn(61, 5, posX, posY, posZ);
                sharedActor.setAnim(28, 1);
                Game.triggerEffect(3, 0);
            }
        }
    }

    /**
     * When a bridge with a timer has been in 102 longer than attributes[8] ms, its lever returns
     * to 161, the bridge enters 104 and it is scheduled with 600.
     */
    public final void updateBridge() {
        if ((state == 102) && (attributes[8] > 0) && (elapsed > attributes[8]) && (linked != null)) {
            linked.resetTo(161);
            resetTo(104);
            Game.schedule(this, 600);
        }
    }

    /**
     * Off-screen pointer toward the target held in timers[0]/[1], in pixels. Within 80 pixels of
     * the target it goes away. When the target is in view it sits on the target with animation 20.
     * Otherwise it sits where the line from the view centre meets the view edge, with arrow
     * animation direction - 2.
     */
    public final void updatePointer() {
        int edgeX = 0;
        int edgeY = 0;
        int direction = 1;

        if (approxDistance(Game.controlled.posX - Engine.toFixed(timers[0]),
                Game.controlled.posY - Engine.toFixed(timers[1])) <= 20480) {
            resetTo(-2);
            Game.pointerTarget = null;
            return;
        }
        if (pointInRect(Engine.toFixed(timers[0]), Engine.toFixed(timers[1]), Game.viewRect)) {
            screenX = timers[0] - Game.cameraX;
            screenY = timers[1] - Game.cameraY;
            setAnim(20, -1);
            return;
        }

        int centerX = Game.cameraX + 120;
        int centerY = Game.cameraY + 140;
        int goalX = timers[0];
        int goalY = timers[1];
        // point the marker at the view edge crossed by the line from the view centre to the target
        if (lineIntersects(centerX, centerY, goalX, goalY, Game.cameraX, Game.cameraY, Game.cameraX + 240, Game.cameraY, crossPoint)) {
            edgeX = crossPoint[0] - Game.cameraX;
            edgeY = crossPoint[1] - Game.cameraY;
            // The outer quarter at each end of an edge counts as a corner: top-left 5, top 6,
            // top-right 7, right 8, bottom-right 1, bottom 2, bottom-left 3, left 4.
            if (edgeX < 60) {
                direction = 5;
            } else if (edgeX > 180) {
                direction = 7;
            } else {
                direction = 6;
            }
        } else if (lineIntersects(centerX, centerY, goalX, goalY, Game.cameraX + 240, Game.cameraY, Game.cameraX + 240, Game.cameraY + 280, crossPoint)) {
            edgeX = crossPoint[0] - Game.cameraX;
            edgeY = crossPoint[1] - Game.cameraY;

            if (edgeY < 70) {
                direction = 7;
            } else if (edgeY > 210) {
                direction = 1;
            } else {
                direction = 8;
            }
        } else if (lineIntersects(centerX, centerY, goalX, goalY, Game.cameraX, Game.cameraY, Game.cameraX, Game.cameraY + 280, crossPoint)) {
            edgeX = crossPoint[0] - Game.cameraX;
            edgeY = crossPoint[1] - Game.cameraY;

            if (edgeY < 70) {
                direction = 5;
            } else if (edgeY > 210) {
                direction = 3;
            } else {
                direction = 4;
            }
        } else if (lineIntersects(centerX, centerY, goalX, goalY, Game.cameraX, Game.cameraY + 280, Game.cameraX + 240, Game.cameraY + 280, crossPoint)) {
            edgeX = crossPoint[0] - Game.cameraX;
            edgeY = crossPoint[1] - Game.cameraY;

            if (edgeX < 60) {
                direction = 3;
            } else if (edgeX > 180) {
                direction = 1;
            } else {
                direction = 2;
            }
        }
        screenX = edgeX;
        screenY = edgeY;
        setAnim(direction - 2, -1);
    }

    /**
     * Allocates a fresh timers array to hold the target in pixels.
     */
    public final void setPointerTarget(int x, int y) {
        timers = new int[2];

        timers[0] = x;
        timers[1] = y;
    }

    /**
     * Sends damage message 0 to every active actor whose kind is in maskLow/maskHigh and whose
     * body overlaps this actor's hit rectangle. It skips itself, state 5, busy or removed actors,
     * actors out of reach in height, and the listed states of kinds 63, 1 and 41. It returns
     * whether any message went out, after clearing both masks.
     */
    public final boolean notifyNeighbours(int damage) {
        boolean hitAny = false;
        updateHitRect();
        Vector actors = Game.activeActors;
        int size = actors.size();
        for (int j = 0; j < size; j++) {
            Actor other = (Actor) actors.elementAt(j);
            if ((((other.kind < 64) && ((1L << other.kind & maskLow) != 0L))
                    || ((other.kind >= 64) && ((1L << other.kind - 64 & maskHigh) != 0L)))
                    && (other != this)
                    && (rectsOverlap(other.bounds, hitRect))
                    && (other.state != 5)
                    && (!other.isBusy())
                    && (other.state != -2)
                    && (canInteract(other))
                    && ((other.kind != 63) || ((other.state != 107)
                    && (other.state != 104) && (other.state != 105)
                    && (other.state != 110) && (other.state != 109)))
                    && ((other.kind != 1) || (other.state != 141))
                    && ((other.kind != 41) || (other.state != 19))) {
                // A kind 16 in state 18, or in 218 while facing this actor, deflects hits from all
                // kinds except 93, 41, 61 and 42: in mode 5 it is pushed 5 pixels back, otherwise
                // it gets speed -1280. A bomb meeting a mode-5 kind 16 that faces it turns round
                // and puts the kind 16 in 218.
                if ((other.kind == 16) && ((other.state == 18) || ((other.state == 218) && (other.isAhead(this))))
                        && (kind != 93) && (kind != 41) && (kind != 61) && (kind != 42)) {
                    if (other.attributes[10] == 5) {
                        other.posX = other.offsetX(-1280);
                        other.posY = other.offsetY(-1280);
                    } else {
                        other.speed = -1280;
                    }
                } else if ((kind == 98) && (other.kind == 16) && (other.attributes[10] == 5) && (other.isAhead(this))) {
                    flipFacing();
                    other.resetTo(218);
                } else {
                    if ((kind == 61) && (animId == 28) && (other.kind == 16) && (other.attributes[10] == 5)) {
                        continue;
                    }
                    other.onMessage(this, 0, posX, posY, damage);
                    hitAny = true;
                }
            }
        }
        maskHigh = 0L;
        maskLow = 0L;
        return hitAny;
    }

    /**
     * Hit rectangle from a given animation frame. getFrameRect fills x, y, width and height in
     * pixels, which are converted here to a fixed-point rectangle. A zero-width rectangle stays at
     * the origin instead of being moved to the position, and the result is also left in
     * boundsScratch.
     */
    final void loadFrameRect(int anim, int frameIndex) {
        if (hitRect == null) {
            hitRect = new int[4];
        }
        sprite.getFrameRect(anim, frameIndex, 0, boundsScratch, flags);
        for (int i = 0; i < 4; i++) {
            boundsScratch[i] = Engine.toFixed(boundsScratch[i]);
        }
        boundsScratch[2] += boundsScratch[0];
        boundsScratch[3] += boundsScratch[1];

        if (boundsScratch[0] != boundsScratch[2]) {
            boundsScratch[0] += posX;
            boundsScratch[1] += posY;
            boundsScratch[2] += posX;
            boundsScratch[3] += posY;
        }

        System.arraycopy(boundsScratch, 0, hitRect, 0, 4);
    }

    /**
     * States 20, 21 and 22 count as busy. notifyNeighbours skips busy actors, and pickups wait
     * while the controlled character is busy.
     */
    public boolean isBusy() {
        if ((state == 20) || (state == 21) || (state == 22)) {
            return true;
        }
        return false;
    }

    /**
     * Scans upward from (x, y) one 20-pixel level at a time until it meets a height tile or
     * reaches level 15. The result is true when that tile is higher than both startLayer and the
     * scan level, for example start 2 with tile 5 found first. It is also true whenever neither
     * the start nor the last tile is a height layer and the two differ.
     */
    public static boolean canSeeAlong(int startLayer, int x, int y) {
        int scanY = y;
        int level = startLayer;
        byte tile;
        boolean result;
        while (true) {
            tile = Game.tileAt(x, scanY);
            if ((tile >= 0) && (tile <= 15)) {
                if ((tile > startLayer) && (tile > level)) {
                    return true;
                }
                result = false;
                break;
            }
            if (level >= 15) {
                result = false;
                break;
            }
            scanY -= 20;
            level++;
        }
        if (!isLayer(startLayer) && !isLayer(tile) && (startLayer != tile)) {
            result = true;
        }
        return result;
    }

    /**
     * Always false in this class.
     */
    public boolean tryNudge(Actor other, int dx, int dy) {
        return false;
    }

    /**
     * Tests kind against one of seven fixed masks. Groups 0 to 6 each have a mask for kinds below
     * 64 and one for kinds of 64 and above. Groups 2 and 6 never include a kind of 64 or more, and
     * any other group number includes nothing.
     */
    public final boolean inKindGroup(int group) {
        long kindMask = 0L;
        switch (group) {
            case 0:
                if (kind < 64) {
                    kindMask = -4602530278567235544L;
                } else {
                    kindMask = 17200906266L;
                }
                break;
            case 1:
                if (kind < 64) {
                    kindMask = -9178328273501745112L;
                } else {
                    kindMask = 22028615682L;
                }
                break;
            case 2:
                if (kind < 64) {
                    kindMask = 1208221696L;
                }
                break;
            case 3:
                if (kind < 64) {
                    kindMask = -4566508150219268094L;
                } else {
                    kindMask = 1090519040L;
                }
                break;
            case 4:
                if (kind < 64) {
                    kindMask = -9214362637502963712L;
                } else {
                    kindMask = 50331648L;
                }
                break;
            case 5:
                if (kind < 64) {
                    kindMask = 268446464L;
                } else {
                    kindMask = 537001984L;
                }
                break;
            case 6:
                if (kind < 64) {
                    kindMask = 9007199254814720L;
                } else {
                    kindMask = 0L;
                }
                break;
            default:
                break;
        }
        if (kind < 64) {
            if ((1L << kind & kindMask) != 0L) {
                return true;
            }
        } else if ((1L << kind - 64 & kindMask) != 0L) {
            return true;
        }
        return false;
    }

    /**
     * Vertical layer probe along the centre column. Moving up (270), it walks from the top edge 20
     * pixels and one level per step; any other direction walks down from the bottom edge. Tile 17
     * means grounded and 23 or 18 airborne, while a height tile either keeps the actor on its
     * level or moves it with moveToLayer or moveToLayerShifted. Returns false when no tile decides
     * within the range.
     */
    public boolean scanVertical(int direction) {
        int left = Engine.fromFixed(bounds[0]);
        int top = Engine.fromFixed(bounds[1]);
        int right = Engine.fromFixed(bounds[2]);
        int bottom = Engine.fromFixed(bounds[3]);
        int x = left + (right - left >> 1);
        int startLayer = this.layer;
        int level = startLayer;
        if (direction == 270) {
            int y = top;
            while (true) {
                byte tile = Game.tileAt(x, y);
                int rise = level - startLayer;
                if (tile == 17) {
                    grounded = true;
                    return true;
                }
                if ((tile == 23) || (tile == 18)) {
                    grounded = false;
                    return true;
                }
                if ((tile >= 0) && (tile <= 15)) {
                    if (startLayer == 18) {
                        grounded = false;
                        return true;
                    }
                    if (isSlope(startLayer)) {
                        grounded = false;
                        moveToLayer(direction, tile, x, y);
                        return true;
                    }
                    if (tile < level) {
                        moveToLayer(direction, tile, x, y);
                        return true;
                    }
                    if ((tile == level) && (rise >= 0)) {
                        // On the same level with more than 4 pixels of height left above it, the
                        // actor steps onto that level and loses rise * 20 pixels of height;
                        // otherwise it is simply grounded.
                        if (Engine.fromFixed(posZ) - rise * 20 > 4) {
                            moveToLayerShifted(direction, tile, -(rise * 20), x, y);
                            return true;
                        }
                        grounded = true;
                        return true;
                    }
                }
                if (level >= 15) {
                    return false;
                }
                y -= 20;
                level++;
            }
        }
        int y = bottom;
        while (true) {
            byte tile = Game.tileAt(x, y);
            int rise = level - startLayer;
            if (tile == 17) {
                grounded = true;
                return true;
            }
            if ((tile == 23) || (tile == 18)) {
                grounded = false;
                return true;
            }
            if ((tile >= 0) && (tile <= 15)) {
                if (startLayer == 18) {
                    grounded = false;
                    return true;
                }
                if (isSlope(startLayer)) {
                    grounded = false;
                    moveToLayer(direction, tile, x, y);
                    return true;
                }
                if ((tile == level) && (rise <= 0)) {
                    grounded = true;
                    return true;
                }
            }
            if (level < 0) {
                break;
            }
            y += 20;
            level--;
        }
        return false;
    }

    /**
     * Horizontal layer probe at the leading edge's centre height, walking upward one level per 20
     * pixels for up to 15 steps. A matching height tile above moves the actor onto it or grounds
     * it. After 15 steps it checks for tile 24, then canSeeAlong, and finally scans downward for a
     * tile 23 or 18 or a lower layer to drop to.
     */
    public boolean scanHorizontal(int direction) {
        int left = Engine.fromFixed(bounds[0]);
        int top = Engine.fromFixed(bounds[1]);
        int right = Engine.fromFixed(bounds[2]);
        int bottom = Engine.fromFixed(bounds[3]);
        int centerY = top + (bottom - top >> 1);
        int x;
        if (direction == 180) {
            x = left;
        } else {
            x = right;
        }
        int startLayer = this.layer;
        int y = centerY;
        int level = startLayer;
        int steps = 0;
        while (true) {
            byte tile = Game.tileAt(x, y);
            int rise = level - startLayer;
            if ((tile >= 0) && (tile <= 15)) {
                // After a drop onto layer 23, lane holds the layer to land on.
                if (onExitEdge && (rise + lane == tile)) {
                    moveToLayerShifted(direction, tile, -(rise * 20), x, y);
                    return true;
                }
                if ((tile == level) && (rise > 0)) {
                    if (Engine.fromFixed(posZ) - rise * 20 > 4) {
                        moveToLayerShifted(direction, tile, -(rise * 20), x, y);
                        return true;
                    }
                    grounded = true;
                    return true;
                }
            }
            if (steps >= 15) {
                if (Game.tileAt(x, centerY) == 24) {
                    grounded = false;
                    return false;
                }
                grounded = canSeeAlong(startLayer, x, centerY);
                if (grounded) {
                    return false;
                }
                // nothing above: look downwards for the layer to drop onto
                int scanY = centerY;
                int scanLevel = startLayer;
                do {
                    byte below = Game.tileAt(x, scanY);
                    int drop = scanLevel - startLayer;
                    if (((below == 23) && (startLayer != 23)) || ((below == 18) && (startLayer != 18))) {
                        moveToLayerShifted(direction, below, -(drop * 20), x, scanY);
                        lane = startLayer + drop;
                        return true;
                    }
                    if ((below >= 0) && (below <= 15) && (below == scanLevel)) {
                        if (Engine.fromFixed(posZ) > drop * 20 + 4) {
                            moveToLayerShifted(direction, below, -(drop * 20), x, scanY);
                        }
                        grounded = false;
                        return true;
                    }
                    if (scanLevel <= 0) {
                        grounded = true;
                        return false;
                    }
                    scanY += 20;
                } while ((--scanLevel <= 15) && (scanLevel >= 0));
                return false;
            }
            y -= 20;
            level++;
            steps++;
        }
    }

    /**
     * On slope tiles 21 and 19, tilts a horizontal facing by 25 degrees: tile 21 turns 180 into
     * 205 and 0 into 25, tile 19 turns 180 into 155 and 0 into 335. settleFacing undoes this.
     */
    public final void tiltOnSlope(int tile) {
        if (tile == 21) {
            if (facing == 180) {
                facing = 205;
                return;
            }
            if (facing == 0) {
                facing = 25;
                return;
            }
        } else if (tile == 19) {
            if (facing == 180) {
                facing = 155;
                return;
            }
            if (facing == 0) {
                facing = 335;
            }
        }
    }

    /**
     * Returns slope facings to 0 or 180, and halves the roll speed when the actor is on the ground
     * and not rising.
     */
    public final void settleFacing() {
        if ((facing == 205) || (facing == 155)) {
            facing = 180;
        } else if ((facing == 335) || (facing == 25)) {
            facing = 0;
        }
        if ((pushSpeed == 0) && (posZ == 0)) {
            jumpSpeed >>= 1;
            speed = jumpSpeed;
        }
    }

    /**
     * Rolling downhill: the actor faces 25 on tile 21 or 155 on tile 19 and gains 64 per 40 ms, up
     * to 2560.
     */
    public final void accelerate() {
        if (lastTile == 21) {
            facing = 25;
        } else if (lastTile == 19) {
            facing = 155;
        }
        jumpSpeed += scaleByFrame(64);
        if (jumpSpeed > 2560) {
            jumpSpeed = 2560;
        }
        speed = jumpSpeed;
    }

    /**
     * Tests a segment against the four edges of a rectangle in whole pixels. A segment lying
     * entirely inside the rectangle crosses no edge and gives false. crossPoint keeps the first
     * crossing found, in the order top, left, right, bottom.
     */
    public static boolean segmentHit(int x1, int y1, int x2, int y2, int[] rect) {
        int left = rect[0] >> 8;
        int top = rect[1] >> 8;
        int right = rect[2] >> 8;
        int bottom = rect[3] >> 8;
        int ax = x1 >> 8;
        int ay = y1 >> 8;
        int bx = x2 >> 8;
        int by = y2 >> 8;
        if ((segmentsCross(ax, ay, bx, by, left, top, right, top))
                || (segmentsCross(ax, ay, bx, by, left, top, left, bottom))
                || (segmentsCross(ax, ay, bx, by, right, bottom, right, top))
                || (segmentsCross(ax, ay, bx, by, right, bottom, left, bottom))) {
            return true;
        }
        return false;
    }

    /**
     * Crossing of line AB with segment CD by Cramer's rule: i is the determinant, j/i the position
     * along AB and k/i the position along CD. Both must be non-negative and k/i at most 1, but j/i
     * is not capped, so the point may lie beyond B. For A(0,0), B(10,0), C(5,-5), D(5,5): i is
     * -100, j -50, k -50, and (5,0) is written.
     */
    public static final boolean lineIntersects(int axc, int ayc, int bxc, int byc, int cxc, int cyc, int dxc, int dyc, int[] out) {
        int i = -(bxc - axc) * (dyc - cyc) + (byc - ayc) * (dxc - cxc);
        int j = -(cxc - axc) * (dyc - cyc) + (cyc - ayc) * (dxc - cxc);
        int k = (bxc - axc) * (cyc - ayc) - (byc - ayc) * (cxc - axc);
        if (!Engine.sameSign(i, j)) {
            return false;
        }
        if (!Engine.sameSign(i, k)) {
            return false;
        }
        if (Math.abs(k) > Math.abs(i)) {
            return false;
        }
        out[0] = axc + j * (bxc - axc) / i;
        out[1] = ayc + j * (byc - ayc) / i;
        return true;
    }

    /**
     * Like lineIntersects but returns false for parallel lines and writes the crossing point into
     * crossPoint.
     */
    public static final boolean segmentsCross(int axc, int ayc, int bxc, int byc, int cxc, int cyc, int dxc, int dyc) {
        int i = -(bxc - axc) * (dyc - cyc) + (byc - ayc) * (dxc - cxc);
        if (i == 0) {
            return false;
        }
        int j = -(cxc - axc) * (dyc - cyc) + (cyc - ayc) * (dxc - cxc);
        int k = (bxc - axc) * (cyc - ayc) - (byc - ayc) * (cxc - axc);
        if (!Engine.sameSign(i, j)) {
            return false;
        }
        // Both parameters must lie within 0..1, so the crossing lies on both segments.
        if (Math.abs(j) > Math.abs(i)) {
            return false;
        }
        if (!Engine.sameSign(i, k)) {
            return false;
        }
        if (Math.abs(k) > Math.abs(i)) {
            return false;
        }
        crossPoint[0] = axc + j * (bxc - axc) / i;
        crossPoint[1] = ayc + j * (byc - ayc) / i;
        return true;
    }

    /**
     * Edge-inclusive overlap of the cached bounds with rect; touching edges count.
     */
    public final boolean overlapsRect(int[] rect) {
        if (bounds[0] > rect[2]) {
            return false;
        }
        if (bounds[2] < rect[0]) {
            return false;
        }
        if (bounds[1] > rect[3]) {
            return false;
        }
        if (bounds[3] < rect[1]) {
            return false;
        }
        return true;
    }

    final boolean containsPoint(int x, int y) {
        return pointInRect(x, y, bounds);
    }

    /**
     * Height check between two actors. The listed kind pairs, and actors on a slope, compare posZ
     * alone. Otherwise an actor on a layer above 15 cannot interact, and heights include 20 pixels
     * per layer. They interact when each height lies within the other's reach above it: own height
     * 20 pixels, other 0 with reach 10 gives false.
     */
    public final boolean canInteract(Actor other) {
        int ownHeight = 0;
        int otherHeight = 0;

        if ((kind == 18) || (other.kind == 18)) {
            return true;
        }
        if ((kind == 61) && (animId == 28)) {
            return true;
        }
        if (other.kind == 67) {
            return true;
        }
        if (((kind == 1) && (other.kind == -1))
                || ((other.kind == 1) && (kind == -1))
                || ((kind == 1) && (other.kind == 13))
                || ((other.kind == 1) && (kind == 13))
                || ((kind == 88) && (other.kind == 1))
                || ((kind == 88) && (other.kind == 29))
                || ((kind == 44) && (other.kind == 1))
                || (kind == 96)
                || (kind == 25) || (other.kind == 25)) {
            ownHeight = posZ;

            otherHeight = other.posZ;
        } else if (isSlope(layer)) {
            ownHeight = posZ;
            otherHeight = other.posZ;
        } else if ((layer > 15) || (other.layer > 15)) {
            return false;
        } else {
            ownHeight = posZ + Engine.toFixed(layer * 20);
            otherHeight = other.posZ + Engine.toFixed(other.layer * 20);
        }
        // Kind 1 in state 145 counts as 58 pixels lower (14848).
        if ((other.kind == 1) && (other.state == 145)) {
            otherHeight -= 14848;
        }
        // The hero or partner interacts with an elevator whenever the character is no higher than
        // it. Any other kind always interacts with an elevator.
        if ((((kind == 1) || (kind == 29)) && (other.kind == 55) && (ownHeight <= otherHeight))
                || (((other.kind == 1) || (other.kind == 29)) && (kind == 55) && (ownHeight >= otherHeight))) {
            return true;
        }
        if ((other.kind == 55) && (kind != 1) && (kind != 29)) {
            return true;
        }
        if (ownHeight > otherHeight + other.getReach()) {
            return false;
        }
        if (ownHeight + getReach() < otherHeight) {
            return false;
        }
        return true;
    }

    /**
     * Point tests use the ground position of the controlled character, hero or partner and include
     * the edges. The Scratch variants test against boundsScratch as it was last filled.
     */
    static boolean playerInRect(int[] rect) {
        return pointInRect(Game.controlled.posX, Game.controlled.posY, rect);
    }

    final boolean playerInside() {
        return pointInRect(Game.controlled.posX, Game.controlled.posY, bounds);
    }

    final boolean heroInside() {
        return pointInRect(Game.hero.posX, Game.hero.posY, bounds);
    }

    static boolean heroInScratch() {
        return pointInRect(Game.hero.posX, Game.hero.posY, boundsScratch);
    }

    static boolean playerInScratch() {
        return pointInRect(Game.controlled.posX, Game.controlled.posY, boundsScratch);
    }

    final boolean partnerInside() {
        return pointInRect(Game.partner.posX, Game.partner.posY, bounds);
    }

    static boolean rectsOverlap(int[] first, int[] second) {
        return Engine.rectsIntersect(first[0], first[1], first[2], first[3],
                second[0], second[1], second[2], second[3]);
    }

    /**
     * Inclusive on all four edges.
     */
    static boolean pointInRect(int x, int y, int[] rect) {
        if (x < rect[0]) {
            return false;
        }
        if (x > rect[2]) {
            return false;
        }
        if (y < rect[1]) {
            return false;
        }
        if (y > rect[3]) {
            return false;
        }
        return true;
    }

    /**
     * Resolves overlaps between this actor and Game.solidActors. Only actors that are solid (0x10)
     * or marked 0x200 take part. A pair where either side has 0x200 exchanges message 29 instead
     * of being pushed apart.
     */
    public final void pushOutOfSolids() {
        if (kind == 1) {
            Game.hero.touching = false;
        }
        if (kind == 29) {
            Game.partner.touching = false;
        }
        if (((flags & 0x10) == 0) && ((flags & 0x200) == 0)) {
            return;
        }
        // The hero standing on a block or a kind -1 linked actor is tested against that actor's
        // body. When its position has left that body, the hero skips the push loop, and in state 1
        // or 141 it is first sent message 5 from that actor.
        if ((kind == 1) && (Game.hero.linkedActor != null) && ((Game.hero.linkedActor.kind == 3)
                || (Game.hero.linkedActor.kind == -1)) && (state != 50) && (state != 51)) {
            Game.hero.linkedActor.padBounds(0, 0, 0, 0);
            if (!pointInRect(posX, posY, boundsScratch)) {
                if ((state == 1) || (state == 141)) {
                    onMessage(Game.hero.linkedActor, 5, 0, 0, 0);
                }
                return;
            }
        }
        int size = Game.solidActors.size();
        for (int i = 0; i < size; i++) {
            Actor other = (Actor) Game.solidActors.elementAt(i);
            int startX = posX;
            int startY = posY;
            // Kind 88 collides only while lower than 58 pixels, and not with kind 1 while this
            // actor is in state 2. Both sides must allow passage (canPass) and be within reach
            // (canInteract).
            if ((this != other)
                    && ((kind != 88) || ((posZ < 14848) && ((other.kind != 1) || (state != 2))))
                    && ((other.flags & 0x10) != 0)
                    && (overlapsRect(other.bounds)) && (other.canPass(this))
                    && (canPass(other))
                    && (canInteract(other))) {
                if (((flags & 0x200) == 0) && ((other.flags & 0x200) == 0)) {
                    int newX = posX;
                    int newY = posY;
                    int width = bounds[2] - bounds[0];
                    int height = bounds[3] - bounds[1];
                    int anchorDx = posX - bounds[0];
                    int anchorDy = posY - bounds[1];
                    // Actors other than the hero and partner, and any diagonal mover, simply
                    // return to their previous position when moving forward or when the obstacle
                    // is still.
                    if (((kind != 1) && (kind != 29)) || (facing % 90 != 0)) {
                        if ((speed > 0) || (other.speed == 0)) {
                            posX = lastX;
                            posY = lastY;
                            speed = 0;
                        }
                    } else {
                        // A hero or partner moving along an axis is placed flush beside the
                        // obstacle, 1 pixel clear, on the side chosen by its push direction and
                        // the obstacle's centre. A bridge forces the push across its length.
                        int pushDir = facing;

                        if (speed < 0) {
                            pushDir = (pushDir + 180) % 360;
                        }
                        if (((kind == 1) || (kind == 29)) && (other.kind == 67)) {
                            if (other.attributes[6] == 90) {
                                if ((pushDir != 180) && (pushDir != 0)) {
                                    pushDir = 180;
                                }
                            } else if ((other.attributes[6] == 0) && (pushDir != 270) && (pushDir != 90)) {
                                pushDir = 270;
                            }
                        }
                        if (pushDir == 270) {
                            if ((other.bounds[1] + other.bounds[3]) / 2 > posY) {
                                pushDir = 90;
                            }
                        } else if ((pushDir == 90) && ((other.bounds[1] + other.bounds[3]) / 2 < posY)) {
                            pushDir = 270;
                        }
                        if (pushDir == 180) {
                            if (posX <= (other.bounds[0] + other.bounds[2]) / 2) {
                                newX = other.bounds[0] - width - Engine.toFixed(1) + anchorDx;
                            } else {
                                newX = other.bounds[2] + Engine.toFixed(1) + anchorDx;
                            }
                        } else if (pushDir == 0) {
                            if (posX < (other.bounds[0] + other.bounds[2]) / 2) {
                                newX = other.bounds[0] - width - Engine.toFixed(1) + anchorDx;
                            } else {
                                newX = other.bounds[2] + Engine.toFixed(1) + anchorDx;
                            }
                        }
                        if (pushDir == 270) {
                            newY = other.bounds[3] + Engine.toFixed(1) + anchorDy;
                        } else if (pushDir == 90) {
                            newY = other.bounds[1] - height - Engine.toFixed(1) + anchorDy;
                        }
                        startX = posX;
                        startY = posY;

                        int savedFacing = facing;

                        // try to slide out of the obstacle and keep the move only if nothing else blocks it
                        speed = 1;
                        posX = newX;
                        posY = newY;
                        moveWithCollision();
                        if ((posX != newX) || (posY != newY)) {
                            posX = startX;
                            posY = startY;
                        }
                        // A hero pushed by a moving obstacle returns to its previous position
                        // instead.
                        if (((startX != posX) || (startY != posY)) && (kind == 1) && (other.speed != 0)) {
                            posX = lastX;
                            posY = lastY;
                        }
                        facing = savedFacing;

                        speed = 0;
                    }
                    // In both cases bounds are refreshed, and the actor gets message 4 from the
                    // obstacle with its position from before the push.
                    computeBounds();
                    onMessage(other, 4, startX, startY, 0);
                    if (kind == 1) {
                        Game.hero.touching = true;
                    }
                    if (kind == 29) {
                        Game.partner.touching = true;
                    }
                } else {
                    onMessage(other, 29, 0, 0, 0);
                }
            }
        }
    }

    /**
     * Nearest actor in Game.targetActors whose kind is in the masks and that lies within maxAngle
     * degrees of the controlled character's facing, or any airborne one within 10 pixels. The
     * angle difference wraps, so 350 against facing 10 is 20. Unlike notifyNeighbours, it leaves
     * the masks set.
     */
    public static Actor findNearest(int maxAngle) {
        Actor nearest = null;
        int nearestDistance = 0;
        for (int i = 0; i < Game.targetActors.size(); i++) {
            sharedActor = (Actor) Game.targetActors.elementAt(i);
            if (((sharedActor.kind < 64) && ((1L << sharedActor.kind & maskLow) != 0L))
                    || ((sharedActor.kind >= 64) && ((1L << sharedActor.kind - 64 & maskHigh) != 0L))) {
                int distance = approxDistance(Game.controlled.posX - sharedActor.posX,
                        Game.controlled.posY - sharedActor.posY);
                int angle = Engine.normalizeAngle(Engine.angleTo(sharedActor.posX - Game.controlled.posX,
                        sharedActor.posY - Game.controlled.posY));

                int angleOff = Math.abs(angle - Game.controlled.facing);
                if (angleOff > 180) {
                    angleOff = 360 - angleOff;
                }
                if ((angleOff <= maxAngle)
                        || ((sharedActor.posZ != 0) && (distance <= 2560))) {
                    if (nearest == null) {
                        nearest = sharedActor;
                        nearestDistance = distance;
                    } else if (distance < nearestDistance) {
                        nearestDistance = distance;
                        nearest = sharedActor;
                    }
                }
            }
        }
        return nearest;
    }

    /**
     * First solid actor in the given kind masks that overlaps this actor's padded body. Bombs are
     * tested against a body grown 4 pixels on all sides, others against one grown only on the
     * facing side.
     */
    public final Actor findInMask(long lowMask, long highMask) {
        for (int i = 0; i < Game.solidActors.size(); i++) {
            Actor other = (Actor) Game.solidActors.elementAt(i);
            if ((other != null) && (other.kind == 98)) {
                getPaddedBounds(true);
            } else {
                getBounds();
            }
            if ((other != this) && (other != null)
                    && (((other.kind < 64) && ((1L << other.kind & lowMask) != 0L))
                    || ((other.kind >= 64) && ((1L << other.kind - 64 & highMask) != 0L)))
                    && (other.overlapsRect(boundsScratch))) {
                return other;
            }
        }
        return null;
    }

    /**
     * Tile collision after a move. It picks the sides to test from facing and the sign of speed,
     * two sides for diagonals, scans the edge columns and rows for blocking tiles, and computes
     * the pixel push to the nearest tile boundary. A hero or partner walking on the ground may
     * slide round a corner with nudge; otherwise the actor is stopped and told through message 4
     * with the tile bits of the hit.
     */
    public final void moveWithCollision() {
        if (kind == 1) {
            Game.hero.blocked = false;
            if ((state == 134) || (state == 135)) {
                return;
            }
        }
        if (kind == 29) {
            Game.partner.blocked = false;
        }
        if ((flags & 0x10) == 0) {
            return;
        }
        boolean canSlide = false;
        // Sliding is allowed for the hero in states 1 or 112 and the partner in state 1, on the
        // ground and not turning.
        if ((((kind == 1) && ((state == 1) || (state == 112))) || ((kind == 29) && (state == 1)))
                && (posZ == 0) && (((PlayerCharacter) this).turnTarget == -1)) {
            canSlide = true;
        }
        computeBounds();
        int left = Engine.fromFixed(bounds[0]);
        int top = Engine.fromFixed(bounds[1]);
        int right = Engine.fromFixed(bounds[2]);
        int bottom = Engine.fromFixed(bounds[3]);
        int width = right - left;
        int height = bottom - top;
        int hit = 0;
        int moveDir = this.facing;
        hitWall = false;
        long pushX = 0L;
        long pushY = 0L;
        boolean checkLeft = false;
        boolean checkRight = false;
        boolean checkUp = false;
        boolean checkDown = false;
        boolean slid = false;
        if ((facing == 180 && speed > 0) || (facing == 0 && speed < 0)) {
            checkLeft = true;
        } else if ((facing == 0 && speed > 0) || (facing == 180 && speed < 0)) {
            checkRight = true;
        } else if ((facing == 270 && speed > 0) || (facing == 90 && speed < 0)) {
            checkUp = true;
        } else if ((facing == 90 && speed > 0) || (facing == 270 && speed < 0)) {
            checkDown = true;
        } else if (speed > 0) {
            if (facing > 0 && facing < 90) {
                checkDown = true;
                checkRight = true;
            } else if (facing > 270) {
                checkRight = true;
                checkUp = true;
            } else if (facing > 180 && facing < 270) {
                checkUp = true;
                checkLeft = true;
            } else if (facing > 90 && facing < 180) {
                checkLeft = true;
                checkDown = true;
            }
        } else if (speed < 0) {
            if (facing > 0 && facing < 90) {
                checkUp = true;
                checkLeft = true;
            } else if (facing > 270) {
                checkLeft = true;
                checkDown = true;
            } else if (facing > 180 && facing < 270) {
                checkDown = true;
                checkRight = true;
            } else if (facing > 90 && facing < 180) {
                checkRight = true;
                checkUp = true;
            }
        }
        if (checkLeft && (hit = scanColumn(this, left, top, bottom)) != 0) {
            hitWall = true;
            // Pushes right to the next 20-pixel boundary: a left edge at 47 gives edge 60 and
            // pushX 13. A left edge below 0 uses edge 0.
            long edge = (left / 20 + 1) * 20;
            if (left < 0) {
                edge = 0L;
            }
            pushX = edge - left;
            // Bit 0x80 marks the first end of the scanned edge as blocked and 0x40 the last. If
            // one end is clear, the character nudges toward it: up (270) or down (90) here.
            if (canSlide) {
                if ((hit & 0x80) == 0) {
                    nudge(270);
                    slid = true;
                } else if ((hit & 0x40) == 0) {
                    nudge(90);
                    slid = true;
                }
            }
        }
        if (checkRight && (hit = scanColumn(this, right, top, bottom)) != 0) {
            hitWall = true;
            // Pushes left so the right edge sits 1 pixel before its tile: right 65 and width 20
            // give edge 39, and with left at 45, pushX is -6.
            long edge = right / 20 * 20 - 1 - width;
            if (left < 0) {
                edge = 0L;
            }
            pushX = edge - left;
            if (canSlide) {
                if ((hit & 0x80) == 0) {
                    nudge(270);
                    slid = true;
                } else if ((hit & 0x40) == 0) {
                    nudge(90);
                    slid = true;
                }
            }
        }
        int columnHit = hit;
        if (checkUp && (hit = scanRow(this, left, top, right)) != 0) {
            hitWall = true;
            long edge = (top / 20 + 1) * 20;
            if (top < 0) {
                edge = 0L;
            }
            pushY = edge - top;
            // A hero already pushed sideways that meets tile bits 0x12 loses the slide.
            if (kind == 1 && pushX != 0L && (hit & 0x12) == 18) {
                canSlide = false;
            }
            if (canSlide) {
                if ((hit & 0x80) == 0) {
                    nudge(180);
                    slid = true;
                } else if ((hit & 0x40) == 0) {
                    nudge(0);
                    slid = true;
                }
            }
        }
        if (checkDown && (hit = scanRow(this, left, bottom, right)) != 0) {
            hitWall = true;
            long edge = bottom / 20 * 20 - 1 - height;
            if (top < 0) {
                edge = 0L;
            }
            pushY = edge - top;
            if (kind == 1 && pushX != 0L && (hit & 0x12) == 18) {
                canSlide = false;
            }
            if (canSlide) {
                if ((hit & 0x80) == 0) {
                    nudge(180);
                    slid = true;
                } else if ((hit & 0x40) == 0) {
                    nudge(0);
                    slid = true;
                }
            }
        }
        // hit keeps the result of the last row scan, falling back to the column result when that
        // scan found nothing.
        if (hit == 0) {
            hit = columnHit;
        }
        if (hitWall) {
            speed = 0;
            // back off along the movement direction by the smaller of the two axis corrections
            int ratioX;
            // Converts the pixel pushes into a fixed-point back-off along the line of movement,
            // choosing the axis that needs the smaller move. 268435456 (1 << 28) marks an axis
            // with no constraint, so the other axis wins.
            if (Game.cos(moveDir) != 0 && pushX != 0L) {
                ratioX = (int) ((pushX << 16) / Game.cos(moveDir));
            } else {
                ratioX = 268435456;
            }
            int ratioY;
            if (Game.sin(moveDir) != 0 && pushY != 0L) {
                ratioY = (int) ((pushY << 16) / Game.sin(moveDir));
            } else {
                ratioY = 268435456;
            }
            int ratio;
            if (Math.min(Math.abs(ratioX), Math.abs(ratioY)) == Math.abs(ratioX)) {
                ratio = ratioX;
            } else {
                ratio = ratioY;
            }
            int moveX = ratio * Game.cos(moveDir) >> 8;
            int moveY = ratio * Game.sin(moveDir) >> 8;
            if (Math.abs(moveX) < Math.abs(pushX)) {
                moveX = (int) pushX;
            }
            if (Math.abs(moveY) < Math.abs(pushY)) {
                moveY = (int) pushY;
            }
            computeBounds();
            // The hero applies the move only after a slide; otherwise tryNudge decides
            // Game.hero.blocked and message 4 reports the tile bits. The partner returns to its
            // previous position after a slide or when moving diagonally. Other actors receive the
            // corrected position through message 4, which kinds 3 and 36 adopt.
            if (kind == 1) {
                if (this.facing % 90 != 0) {
                    slid = false;
                }
                if (!slid) {
                    Game.hero.blocked = tryNudge(null, moveX, moveY);
                    onMessage(null, 4, posX, posY, hit & 0x1f);
                    return;
                }
                posX += moveX;
                posY += moveY;
            } else if (kind == 29) {
                if (!slid && this.facing % 90 == 0) {
                    Game.partner.blocked = tryNudge(null, moveX, moveY);
                    onMessage(null, 4, posX, posY, hit & 0x1f);
                    return;
                }
                posX = lastX;
                posY = lastY;
            } else {
                onMessage(null, 4, posX + moveX, posY + moveY, hit & 0x1f);
            }
        }
        clearGrounded();
    }

    /**
     * Saves 26 bytes: flags, posX, posY, posZ, speed and facing as ints, then animId as a short.
     * Actors flagged 0x80000000 write nothing, and readState skips them the same way, so both must
     * see the same actors in the same order.
     */
    public final int writeState(byte[] data, int offset) {
        if ((flags & 0x80000000) != 0) {
            return offset;
        }
        int pos = offset;
        Engine.writeInt(data, pos, flags);
        pos += 4;
        Engine.writeInt(data, pos, posX);
        pos += 4;
        Engine.writeInt(data, pos, posY);
        pos += 4;
        Engine.writeInt(data, pos, posZ);
        pos += 4;
        Engine.writeInt(data, pos, speed);
        pos += 4;
        Engine.writeInt(data, pos, facing);
        pos += 4;
        Engine.writeShort(data, pos, (short) animId);
        pos += 2;
        return pos;
    }

    public final int readState(byte[] data, int offset) {
        if ((flags & 0x80000000) != 0) {
            return offset;
        }
        int pos = offset;
        int savedFlags = Engine.readInt(data, pos);
        pos += 4;
        posX = Engine.readInt(data, pos);
        pos += 4;
        posY = Engine.readInt(data, pos);
        pos += 4;
        posZ = Engine.readInt(data, pos);
        pos += 4;
        speed = Engine.readInt(data, pos);
        pos += 4;
        facing = Engine.readInt(data, pos);
        pos += 4;
        try {
            if (sprite != null) {
                setAnim(Engine.readShort(data, pos), -1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        pos += 2;
        // A saved actor that was active and not removed is registered again through activate,
        // which acts only after 0x10000 is cleared. The saved flags are then restored in full.
        if ((savedFlags & 0x20000) == 0) {
            flags = savedFlags;
            if ((flags & 0x10000) != 0) {
                flags &= ~0x10000;
                activate();
            }
        }
        flags = savedFlags;
        if (kind == 67) {
            if (animId == 0) {
                state = 102;
            }
        } else if (kind == 18) {
            if (animId == 1) {
                state = 171;
            }
        } else if (kind == 29) {
            posZ = 0;
        } else if (kind == 25) {
            if (animId == 1) {
                state = 102;
            } else if (animId == 2) {
                state = 103;
            }
        }
        return pos;
    }

    public static void drawBeam(int x1, int y1, int x2, int y2, int style, int[] colors, boolean doubled) {
        int offset;
        int count;
        if (!doubled) {
            offset = -(colors.length >> 1);
            count = colors.length;
        } else {
            offset = -colors.length;
            count = colors.length << 1;
        }
        for (int i = 0; i < count; i++) {
            int color;
            if (!doubled) {
                color = colors[i];
            } else {
                color = colors[i >> 1];
            }
            if (Math.abs(x1 - x2) > Math.abs(y1 - y2)) {
                Game.drawLine(color, x1 - Game.cameraX, y1 - Game.cameraY + (style == 1 ? 0 : offset), x2 - Game.cameraX, y2 - Game.cameraY + offset);
            } else {
                Game.drawLine(color, x1 - Game.cameraX + (style == 1 ? 0 : offset), y1 - Game.cameraY, x2 - Game.cameraX + offset, y2 - Game.cameraY);
            }
            offset++;
        }
    }

    public final void alignVertical(int x) {
        computeBounds();
        int top = Engine.fromFixed(bounds[1]);
        int bottom = Engine.fromFixed(bounds[3]);
        byte center = Game.tileAt(x, top + (bottom - top >> 1));
        byte topTile = Game.tileAt(x, top);
        byte bottomTile = Game.tileAt(x, bottom);
        if (center != topTile) {
            posY += Engine.toFixed(20 - top % 20);
            return;
        }
        if (center != bottomTile) {
            posY -= Engine.toFixed(bottom % 20 + 1);
        }
    }

    public final int alignToLayer() {
        computeBounds();
        int left = Engine.fromFixed(bounds[0]);
        int top = Engine.fromFixed(bounds[1]);
        int right = Engine.fromFixed(bounds[2]);
        int bottom = Engine.fromFixed(bounds[3]);
        int width = right - left;
        int height = bottom - top;
        int centerX = left + (width >> 1);
        int centerY = top + (height >> 1);
        byte center = Game.tileAt(centerX, centerY);
        byte leftTile = Game.tileAt(left, centerY);
        byte rightTile = Game.tileAt(right, centerY);
        if (center == 18) {
            return center;
        }
        if (layer == 18) {
            return center;
        }
        if (layer != leftTile) {
            posX += Engine.toFixed(20 - left % 20);
        } else if (layer != rightTile) {
            posX -= Engine.toFixed(right % 20 + 1);
        }
        return layer;
    }

    public final void alignTile(int y) {
        computeBounds();
        int left = Engine.fromFixed(bounds[0]);
        int right = Engine.fromFixed(bounds[2]);
        byte center = Game.tileAt(left + (right - left >> 1), y);
        byte leftTile = Game.tileAt(left, y);
        byte rightTile = Game.tileAt(right, y);
        if (center != leftTile) {
            posX += Engine.toFixed(20 - left % 20);
            return;
        }
        if (center != rightTile) {
            posX -= Engine.toFixed(right % 20 + 1);
        }
    }

    /**
     * Game.cos scaled by 256, so distance is in the same units as the result.
     */
    public final int offsetX(int distance) {
        return posX + (distance * Game.cos(facing) >> 8);
    }

    public final int offsetY(int distance) {
        return posY + (distance * Game.sin(facing) >> 8);
    }

    public final int offsetXAt(int angle, int distance) {
        return posX + (distance * Game.cos(angle) >> 8);
    }

    public final int offsetYAt(int angle, int distance) {
        return posY + (distance * Game.sin(angle) >> 8);
    }

    public boolean isBlocking(byte tile) {
        // Bits 16-18 and 23-27 mark blocking tiles.
        boolean blocked = (1 << tile & 0xf870000) != 0;
        if (kind == 5 && state == 17) {
            blocked = (1 << tile & 0x1030000) != 0;
        } else if (kind != 3 && kind != 36) {
            if (kind != 93 && kind != 98) {
                if (kind == 25) {
                    return false;
                }
                blocked = (1 << tile & 0xf870000) != 0;
            } else if (lastTile == 24 || tile == 24) {
                return false;
            }
        } else {
            blocked = (1 << tile & 0x1ff0000) != 0;
        }
        if (!blocked) {
            if (kind == 98 && isSlope(lastTile) && isLayer(tile)) {
                return true;
            }
            if (lastTile != 23 ? tile >= 0 && tile <= 15 && lastTile >= 0 && lastTile <= 15 && Math.abs(tile - lastTile) > 0
                    : tile >= 0 && tile <= 15 || tile == 16) {
                blocked = true;
            }
        }
        return blocked;
    }

    public boolean canPass(Actor other) {
        if (Game.hero != null && Game.hero.liftedActor == this) {
            return false;
        }
        if (kind == 98 && other.kind == 66 || other.kind == 98 && kind == 66) {
            return false;
        }
        if (kind == 61 && animId == 69) {
            return false;
        }
        if (kind == 16 && other.kind == 16) {
            return false;
        }
        if (inKindGroup(5)) {
            return false;
        }
        if (kind == 25) {
            if (attributes[10] == 3 && (state == 108 || state == 105)) {
                return true;
            }
            if (attributes[10] == 4 && other.kind == 96) {
                return true;
            }
            return false;
        }
        if (kind == 65) {
            if (other.kind == 96) {
                return true;
            }
            return false;
        }
        if (kind == 98 && state == 17 && other.kind != 18) {
            return false;
        }
        return true;
    }

    public final int scanColumn(Actor mover, int x, int top, int bottom) {
        int hit = 0;
        lastTile = Game.tileAt(mover.lastX >> 8, mover.lastY >> 8);
        byte tile = Game.tileAt(x, top);
        if (mover.isBlocking(tile)) {
            hit = (0x1f & tile) | 0x80;
        }
        int end = bottom / 20 * 20;
        for (int y = top; y <= end; y += 20) {
            byte middle = Game.tileAt(x, y);
            if (mover.isBlocking(middle)) {
                hit = (hit | 0x1f & middle) | 0x20;
            }
        }
        byte last = Game.tileAt(x, bottom);
        if (mover.isBlocking(last)) {
            hit = (hit | 0x1f & last) | 0x40;
        }
        return hit;
    }

    public final int scanRow(Actor mover, int left, int y, int right) {
        int hit = 0;
        boolean slopeSeen = false;
        boolean layerSeen = false;
        lastTile = Game.tileAt(mover.lastX >> 8, mover.lastY >> 8);
        byte tile = Game.tileAt(left, y);
        if (mover.isBlocking(tile)) {
            hit = (0x1f & tile) | 0x80;
        }
        if (mover.kind == 1 && (mover.facing == 270 || mover.facing == 90)) {
            if (isSlope(tile)) {
                slopeSeen = true;
            }
            if (isLayer(tile)) {
                layerSeen = true;
            }
        }
        int end = right / 20 * 20;
        for (int x = left; x <= end; x += 20) {
            byte middle = Game.tileAt(x, y);
            if (mover.isBlocking(middle)) {
                hit = (hit | 0x1f & middle) | 0x20;
            }
            if (mover.kind == 1 && (mover.facing == 270 || mover.facing == 90)) {
                if (isSlope(middle)) {
                    slopeSeen = true;
                }
                if (isLayer(middle)) {
                    layerSeen = true;
                }
            }
        }
        byte last = Game.tileAt(right, y);
        if (mover.isBlocking(last)) {
            hit = (hit | 0x1f & last) | 0x40;
        }
        if (mover.kind == 1 && (mover.facing == 270 || mover.facing == 90)) {
            if (isSlope(last)) {
                slopeSeen = true;
            }
            if (isLayer(last)) {
                layerSeen = true;
            }
        }
        if (mover.kind == 1 && (mover.facing == 270 || mover.facing == 90) && slopeSeen && layerSeen) {
            hit = (hit | 0x18) | 0x20;
        }
        return hit;
    }

    public static boolean isEdgeTile(int tile) {
        if (tile != 17 && tile != 24) {
            return false;
        }
        return true;
    }

    public static boolean isSlope(int tile) {
        if (tile >= 19 && tile <= 22) {
            return true;
        }
        return false;
    }

    public static boolean isLayer(int tile) {
        if (tile >= 0 && tile <= 15) {
            return true;
        }
        return false;
    }

    public final void nudge(int direction) {
        int savedFacing = this.facing;
        this.facing = direction;
        posX = offsetX(speed >> 1);
        posY = offsetY(speed >> 1);
        this.facing = savedFacing;
    }

    public void onMessage(Actor sender, int message, int x, int y, int value) {
        if (message != 28 && message != 25) {
            if (message == 0) {
                switch (kind) {
                    case 30: {
                        if (elapsed < 800) {
                            break;
                        }
                        if (this.linked != null) {
                            this.linked.resetTo(-2);
                            this.linked = null;
                        }
                        sharedActor = Game.findActor(attributes[7]);
                        int targetKind = (sharedActor != null) ? sharedActor.kind : -1;
                        if (state == 161) {
                            resetTo(162);
                            if (targetKind == 18) {
                                sharedActor.resetTo(171);
                            } else if (targetKind == 55) {
                                sharedActor.resetTo(102);
                                sharedActor.stage = 0;
                            } else if (targetKind == 67) {
                                Game.schedule(sharedActor, 600);
                            }
                        } else if (state == 162) {
                            resetTo(161);
                            if (targetKind == 18) {
                                sharedActor.resetTo(0);
                            } else if (targetKind == 55) {
                                sharedActor.stage = 1;
                            } else if (targetKind == 67) {
                                Game.schedule(sharedActor, 600);
                            }
                        }
                        Entity effect = Game.spawn(61, 5, posX, posY);
                        effect.setAnim(19, 1);
                        effect.flags |= 0x800;
                        break;
                    }
                    case 41:
                        if (sender.kind == 1) {
                            resetTo(1);
                            speed = 2560;
                            facing = sender.facing;
                            break;
                        }
                        resetTo(19);
                        break;
                    default:
                        break;
                }
            } else if (message == 4) {
                switch (kind) {
                    case 3:
                    case 36:
                        posX = x;
                        posY = y;
                        break;
                    case 5:
                        if (state == 17) {
                            if (isSlope(value)) {
                                return;
                            }
                            grounded = true;
                            if (facing != 270 && facing != 90) {
                                if (facing == 180 || facing == 0) {
                                    scanHorizontal(facing);
                                }
                            } else {
                                scanVertical(facing);
                            }
                            if (grounded) {
                                Game.playSound(1, -1, 1);
                                resetTo(19);
                            } else if (sender != null) {
                                if (sender.state != 20) {
                                    sender.onMessage(this, 4, posX, posY, 40);
                                }
                                resetTo(19);
                            }
                        }
                        break;
                    case 27:
                        if ((1 << Game.tileAt(Engine.fromFixed(posX), Engine.fromFixed(posY)) & 0xf870000) != 0) {
                            faceToward(Game.hero.posX, Game.hero.posY);
                            speed = 256;
                        }
                        break;
                    case 41:
                        if (state == 1) {
                            resetTo(19);
                        }
                        break;
                    case 61:
                        if (animId == 69) {
                            resetTo(-2);
                        }
                        break;
                    case 88:
                        flags &= ~0x10;
                        resetTo(182);
                        break;
                    case 93:
                        if (!isSlope(value) && !isSlope(lastTile)) {
                            grounded = true;
                            if (facing != 270 && facing != 90) {
                                if (facing == 180 || facing == 0) {
                                    scanHorizontal(facing);
                                }
                            } else {
                                scanVertical(facing);
                            }
                            if (grounded) {
                                Actor effect = Game.spawn(61, 5, offsetX(7680), offsetY(7680), posZ);
                                effect.setAnim(53, 1);
                                resetTo(-2);
                                break;
                            }
                            if (sender != null) {
                                Actor effect = Game.spawn(61, 5, posX, posY, posZ);
                                effect.setAnim(53, 1);
                                resetTo(-2);
                            }
                            break;
                        }
                        return;
                    case 98:
                        if (sender == null && state == 17) {
                            if (isSlope(value)) {
                                tiltOnSlope(value);
                                return;
                            }
                            grounded = true;
                            if (facing != 270 && facing != 90) {
                                if (facing == 180 || facing == 0) {
                                    scanHorizontal(facing);
                                }
                            } else {
                                scanVertical(facing);
                            }
                            if (grounded) {
                                posX = x;
                                posY = y;
                            }
                        }
                        break;
                    default:
                        break;
                }
            } else if (message != 104) {
                if (message == 7) {
                    if (kind == 8) {
                        resetTo(0);
                        if (Game.activeCameraZone == this) {
                            onMessage(this, 20, 0, 0, 0);
                            Game.activeCameraZone = null;
                            Game.cameraMode = 2;
                        }
                    } else if (kind == 11 && attributes[7] == 3) {
                        Game.findTarget(attributes[12], false);
                    }
                } else if (message == 20 && kind == 8 && (flags & 0x20000000) != 0) {
                    short limits = attributes[11];
                    if ((limits & 1) != 0) {
                        Game.cameraMinX = Game.mapOriginX;
                    }
                    if ((limits & 4) != 0) {
                        Game.cameraMaxX = Game.mapOriginX + Game.mapWidth * 20 - 240;
                    }
                    if ((limits & 2) != 0) {
                        Game.cameraMinY = Game.mapOriginY;
                    }
                    if ((limits & 8) != 0) {
                        Game.cameraMaxY = Game.mapOriginY + Game.mapHeight * 20 - 280;
                    }
                    Game.cameraX = Game.clamp(Game.cameraX, Game.cameraMinX, Game.cameraMaxX);
                    Game.cameraY = Game.clamp(Game.cameraY, Game.cameraMinY, Game.cameraMaxY);
                    flags &= 0xdfffffff;
                }
            }
        }
        if (message == 6) {
            if (kind == 9) {
                return;
            }
            if (kind == 8) {
                return;
            }
        } else if (message == 29) {
            switch (kind) {
                case 18:
                    if (sender.kind == 3) {
                        if (pointInRect(sender.posX, sender.posY, bounds)) {
                            stage = 1;
                            return;
                        }
                        break;
                    }
                    if (sender.kind == 98 && sender.state != 19 && sender.state != 101) {
                        sender.carried = this;
                        sender.resetTo(101);
                        return;
                    }
                    break;
                case 96:
                    if (sender.kind == 27 && sender.stage == 8 && sender.state != 126) {
                        resetTo(102);
                        this.linked = sender;
                        return;
                    }
                    if (sender.kind == 30) {
                        resetTo(102);
                        sender.onMessage(sender, 0, 0, 0, 0);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public void onEvent(int event, int value) {
        if (event == 10) {
            switch (kind) {
                case -1:
                    if (value == 178) {
                        if (state == 12) {
                            facing = 345;
                            return;
                        }
                        facing = 20;
                        return;
                    }
                    break;
                case 5:
                    if (value == 19) {
                        if (linked != null) {
                            linked.flags &= 0xf7ffffff;
                            linked.activate();
                            linked.setPosition(posX, posY, Engine.toFixed(5));
                            linked.startTime = Engine.frameCounter;
                            linked.pushSpeed = 2560;
                            linked.flags &= ~0x10;
                            linked = null;
                        }
                        Game.playSound(1, -1, 1);
                        return;
                    }
                    break;
                case 12:
                    if (value == 122) {
                        flags &= ~0x10;
                        return;
                    }
                    break;
                case 18:
                    if (linked != null) {
                        if (value == 171) {
                            linked.flags &= ~8;
                            return;
                        }
                        if (value == 0) {
                            linked.flags |= 8;
                            return;
                        }
                    }
                    break;
                case 25:
                    if (value != 102 && value != 103) {
                        break;
                    }
                    Game.triggerEffect(7, 0);
                    return;
                case 27:
                    if (value == 125 && stage == 2) {
                        ((CombatUnit) Game.controlled).health += 50;
                        if (((CombatUnit) Game.controlled).health > ((CombatUnit) Game.controlled).maxHealth) {
                            ((CombatUnit) Game.controlled).health = ((CombatUnit) Game.controlled).maxHealth;
                        }
                        Game.redraw = true;
                    }
                    if (value == -2 && Game.activeQuest >= 0 && Game.questValue(Game.activeQuest, 0) == 0
                            && Game.questValue(Game.activeQuest, 1) == stage) {
                        Game.setQuestValue(Game.activeQuest, 3, Game.questValue(Game.activeQuest, 3) + 1);
                        Game.showMessage((byte) 13, 1);
                        return;
                    }
                    break;
                case 30:
                    if (value == 162 && attributes[8] >= 0) {
                        Game.runScript(attributes[8]);
                        attributes[8] = -1;
                        return;
                    }
                    break;
                case 41:
                    if (value == 19) {
                        flags |= 8;
                        flags &= ~0x10;
                        sharedActor = Game.spawn(61, 5, posX, posY);
                        sharedActor.setAnim(15, 1);
                        sharedActor.stage = 0;
                        return;
                    }
                    break;
                case 55:
                    if (value == 102) {
                        pushSpeed = posZ == 0 ? Engine.toFixed(attributes[7]) : -Engine.toFixed(attributes[7]);
                        if (Game.controlled != null && ((PlayerCharacter) Game.controlled).linkedActor == this) {
                            ((PlayerCharacter) Game.controlled).moveInside(this);
                            return;
                        }
                    }
                    break;
                case 67:
                    if (value == 104 || value == 101) {
                        flags |= 0x10;
                        if (!Game.solidActors.contains(this)) {
                            Game.solidActors.addElement(this);
                        }
                    }
                    if (value == 102) {
                        flags |= 0x1000;
                        return;
                    }
                    flags &= ~0x1000;
                    break;
                default:
                    break;
            }
            return;
        }
        if (event == 3) {
            state = 0;
            facing = 90;
            switch (kind) {
                case 5:
                    tableIndex = 1;
                    return;
                case 12:
                    tableIndex = 2;
                    return;
                case 18:
                    tableIndex = 10;
                    return;
                case 25:
                    tableIndex = 6;
                    return;
                case 27:
                    tableIndex = 7;
                    return;
                case 30:
                    tableIndex = 9;
                    return;
                case 42:
                    tableIndex = 11;
                    return;
                case 67:
                    tableIndex = 17;
                    break;
                case 80:
                    tableIndex = 5;
                    return;
                case 98:
                    tableIndex = 16;
                    return;
                default:
                    break;
            }
            return;
        }
        if (event == 18) {
            switch (kind) {
                case 25:
                    if (value == 107) {
                        Game.triggerEffect(7, 0);
                        return;
                    }
                    break;
                case 27:
                    return;
                case 67:
                    if (value == 101) {
                        flags &= ~0x10;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public final void setDirectionalAnim(int anim, int loop) {
        if (anim < 0) {
            return;
        }
        int angle = facing % 360;
        if (kind == 1 && (anim == 90 || anim == -1)) {
            switch (angle) {
                case 0:
                case 45:
                case 90:
                    setAnim(anim + 2 + angle / 45, loop);
                    flags &= ~1;
                    return;
                case 135:
                case 180:
                case 225:
                    setAnim(anim + 1 + (225 - angle) / 45, loop);
                    flags |= 1;
                    return;
                case 270:
                case 315:
                    setAnim(anim + (angle - 270) / 45, loop);
                    flags &= ~1;
                    break;
                default:
                    break;
            }
            return;
        }
        if (kind == 1 && anim == 95) {
            setAnim(anim, loop);
            if (angle == 180) {
                flags |= 1;
            } else if (angle == 0) {
                flags &= ~1;
            }
        } else {
            if (kind == 1 && anim >= 78 || kind == 29 && anim >= 15) {
                if (angle >= 135 && angle <= 225) {
                    flags |= 1;
                } else {
                    flags &= ~1;
                }
                setAnim(anim, loop);
                return;
            }
            if (kind == 53) {
                if (anim == 3) {
                    if (attributes[10] == 100) {
                        setAnim(facing <= 180 ? 12 : 11, -1);
                    } else {
                        setAnim(anim + (facing + 90 + 22) % 360 / 45, loop);
                    }
                    flags &= ~1;
                    return;
                }
                if (anim == 13) {
                    setAnim(anim, loop);
                    return;
                }
                if (anim == 2) {
                    if (angle >= 135 && angle <= 225) {
                        setAnim(1, loop);
                        flags |= 1;
                        return;
                    }
                    if (angle > 45 && angle < 135) {
                        setAnim(2, loop);
                        flags &= ~1;
                        return;
                    }
                    if (angle > 225 && angle < 315) {
                        setAnim(0, loop);
                        flags &= ~1;
                        return;
                    }
                    if (angle >= 315 || angle <= 45) {
                        setAnim(1, loop);
                        flags &= ~1;
                        return;
                    }
                } else {
                    if (angle >= 135 && angle <= 225) {
                        setAnim(anim + 2, loop);
                        flags |= 1;
                        return;
                    }
                    if (angle > 45 && angle < 135) {
                        setAnim(anim + 1, loop);
                        flags &= ~1;
                        return;
                    }
                    if (angle > 225 && angle < 315) {
                        setAnim(anim, loop);
                        flags &= ~1;
                        return;
                    }
                    if (angle >= 315 || angle <= 45) {
                        setAnim(anim + 2, loop);
                        flags &= ~1;
                    }
                }
                return;
            }
        }
        if (kind == 47) {
            if (state == 1) {
                return;
            }
            setAnim(anim, loop);
            return;
        }
        if ((flags & 0x10000000) == 0) {
            if (angle >= 135 && angle <= 225) {
                setAnim(anim + 2, loop);
                flags |= 1;
                return;
            }
            if (angle > 45 && angle < 135) {
                setAnim(anim + 1, loop);
                flags &= ~1;
                return;
            }
            if (angle > 225 && angle < 315) {
                setAnim(anim, loop);
                flags &= ~1;
                return;
            }
            if (angle >= 315 || angle <= 45) {
                setAnim(anim + 2, loop);
                flags &= ~1;
                return;
            }
        } else {
            if (kind != -2) {
                if (angle >= 90 && angle <= 270) {
                    flags |= 1;
                } else {
                    flags &= ~1;
                }
            }
            setAnim(anim, loop);
        }
    }

    final void faceToward(int x, int y) {
        int dx = x - posX >> 8;
        int dy = y - posY >> 8;
        if (dx != 0 || dy != 0) {
            facing = Engine.normalizeAngle(Engine.angleTo(dx, dy));
            tableRow = rowOfState(state);
            if (tableRow != -1) {
                if (tableValue(2) == 0 && tableValue(4) != -1 || tableValue(2) < 0) {
                    setDirectionalAnim(tableValue(1), 1);
                    return;
                }
                setDirectionalAnimOnce(tableValue(1));
            }
        }
    }

    final void faceTarget(int x, int z) {
        int dx = x - posX >> 8;
        int dz = -(z - posZ) >> 8;
        if (dx != 0 || dz != 0) {
            facing = Engine.normalizeAngle(Engine.angleTo(dx, dz));
        }
    }

    public final void faceHero() {
        faceCardinal(Game.hero.posX, Game.hero.posY);
    }

    public final void facePlayer() {
        faceCardinal(Game.controlled.posX, Game.controlled.posY);
    }

    public final void faceCardinal(int x, int y) {
        int dx = x - posX;
        int dy = y - posY;
        int previousFacing = this.facing;
        if (Math.abs(dx) < Math.abs(dy)) {
            if (dy > 0) {
                this.facing = 90;
            } else {
                this.facing = 270;
            }
        } else if (dx > 0) {
            this.facing = 0;
        } else {
            this.facing = 180;
        }
        if (previousFacing != this.facing) {
            tableRow = rowOfState(state);
            if (tableRow != -1) {
                if (tableValue(2) == 0 && tableValue(4) != -1 || tableValue(2) < 0) {
                    setDirectionalAnim(tableValue(1), 1);
                    return;
                }
                setDirectionalAnimOnce(tableValue(1));
            }
        }
    }

    public static int snap90(int angle) {
        return (angle + 45) / 90 * 90;
    }

    public static int snap45(int angle) {
        return (angle + 22) / 45 * 45;
    }

    public final void setDirectionalAnimOnce(int anim) {
        setDirectionalAnim(anim, -1);
    }

    public final boolean isAhead(Actor other) {
        if ((facing > 90 && facing < 270 || other.posX < posX) && (facing <= 90 || facing >= 270 || other.posX >= posX)) {
            return false;
        }
        return true;
    }

    public final void setTargetPos(int x, int y, int z) {
        this.targetX = x;
        this.targetY = y;
        this.targetZ = z;
    }

    public final void setMoveTarget(int x, int y, int z, int steps) {
        setTargetPos(x, y, z);
        stepX = (x - posX) / steps;
        stepY = (y - posY) / steps;
        stepZ = (z - posZ) / steps;
    }

    public final void moveStep(int nextState) {
        posX += scaleByFrame(stepX);
        posY += scaleByFrame(stepY);
        posZ += scaleByFrame(stepZ);
        boolean arrived = false;
        if (stepZ > 0) {
            if (posZ >= targetZ) {
                arrived = true;
            }
        } else if (stepZ < 0) {
            if (posZ <= targetZ) {
                arrived = true;
            }
        } else if (stepY > 0 && posY >= targetY) {
            arrived = true;
        } else if (stepY < 0 && posY <= targetY) {
            arrived = true;
        } else if (stepX > 0 && posX >= targetX) {
            arrived = true;
        } else if (stepX < 0 && posX <= targetX) {
            arrived = true;
        }
        if (arrived) {
            posX = targetX;
            posY = targetY;
            posZ = targetZ;
            if (nextState != -1) {
                resetTo(nextState);
            }
        }
    }

    public final boolean applyGravity(boolean bounce, int gravity) {
        if (posZ > 0 || pushSpeed > 0) {
            posZ += scaleByFrame(pushSpeed) + (scaleByFrame(scaleByFrame(gravity)) >> 1);
            pushSpeed += scaleByFrame(gravity);
            if (pushSpeed < -3072) {
                pushSpeed = -3072;
            }
        }
        if (posZ == 0 && pushSpeed == 0) {
            return false;
        }
        if (posZ <= 0 && pushSpeed < 0) {
            if (bounce && pushSpeed < gravity << 1) {
                posZ = 0;
                pushSpeed = -(pushSpeed - scaleByFrame(gravity << 1));
            } else {
                posZ = 0;
                pushSpeed = 0;
            }
            return true;
        }
        return false;
    }

    public void moveForward() {
        if (kind == 8) {
            return;
        }
        if (speed != 0) {
            int distance = scaleByFrame(speed);
            posX = offsetX(distance);
            posY = offsetY(distance);
        }
        computeBounds();
    }

    /**
     * Scales a per-40 ms value by frame time, capped at 100 ms; value 512 at 40 ms gives 512.
     */
    public static int scaleByFrame(int value) {
        int delta;
        if (Engine.frameDelta >= 100) {
            delta = 100;
        } else {
            delta = Engine.frameDelta;
        }
        return delta * value * 25 / 1000;
    }

    final void tickAnimation() {
        animate(Engine.frameDelta);
    }

    public final void advanceTimers() {
        boolean done = false;
        elapsed += Engine.frameDelta;
        if (tableRow != -1 && tableValue(2) != 0) {
            if (elapsed >= tableValue(2)) {
                done = true;
            } else if (tableValue(2) == 10000 && speed == 0) {
                done = true;
            }
        } else if (sprite != null && animationFinished()) {
            done = true;
        }
        if (done && pendingAction != -1) {
            resetTo(pendingAction);
            return;
        }
        if (done && tableRow != -1 && tableValue(4) != -1) {
            resetTo(tableValue(4));
        }
    }

    public final void setPosition(int x, int y, int z) {
        posX = x;
        posY = y;
        posZ = z;
    }

    final void activate() {
        if ((flags & 0x8010000) == 0) {
            flags |= 0x10000;
            flags &= ~0x20000;
            if (!Game.activeActors.contains(this)) {
                Game.activeActors.addElement(this);
                if ((flags & 0x10) != 0 && this instanceof Actor) {
                    Game.solidActors.addElement(this);
                    flags &= ~0x80;
                }
            }
            onMessage(this, 6, 0, 0, 0);
        }
    }

    final void deactivate(boolean remove) {
        if ((flags & 0x10000) != 0) {
            onMessage(this, 7, 0, 0, 0);
        }
        if (remove) {
            flags |= 0x20000;
            onMessage(this, 8, 0, 0, 0);
            if ((flags & 0x80000000) != 0) {
                Game.removeActor(this);
            }
        }
        if (linked != null) {
            linked.flags &= ~0x400;
        }
        flags &= ~0x10400;
    }

    public final void savePrev() {
        lastX = posX;
        lastY = posY;
    }

    public int getReach() {
        if (kind >= 80) {
            switch (kind) {
                case 88:
                case 96:
                case 98:
                    return Engine.toFixed(5);
                default:
                    return Engine.toFixed(0);
            }
        }
        return Engine.toFixed(Game.kindValue(kind, 1));
    }

    /**
     * Fast distance estimate: dx 100 dy 0 gives 96.
     */
    public static int approxDistance(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int small;
        int large;
        if (dx < dy) {
            small = dx;
            large = dy;
        } else {
            small = dy;
            large = dx;
        }
        // roughly 0.96 * large + 0.40 * small, in shifts
        return (large << 8) + (large << 3) - (large << 4) - (large << 1) + (small << 7) - (small << 5) + (small << 3) - (small << 1) >> 8;
    }

    public final boolean isWithin(int x, int y, int range) {
        if (range == 0) {
            return true;
        }
        if (approxDistance(posX - x, posY - y) <= range) {
            return true;
        }
        return false;
    }

    public final void padBounds(int left, int right, int top, int bottom) {
        boundsScratch[0] = bounds[0] + Engine.toFixed(left);
        boundsScratch[2] = bounds[2] + Engine.toFixed(right);
        boundsScratch[1] = bounds[1] + Engine.toFixed(top);
        boundsScratch[3] = bounds[3] + Engine.toFixed(bottom);
    }

    public final void clearGrounded() {
        grounded = false;
    }

    public final void flipFacing() {
        facing += 180;
        facing %= 360;
    }

    public static int triangleWave(int amplitude, int period) {
        int half = period >> 1;
        int phase = Engine.timeMillis % period;

        int value;
        if (phase < half) {
            value = amplitude * phase / half;
        } else {
            value = amplitude * (period - phase) / half;
        }
        return value;
    }

    public final boolean isNearView() {
        int dx = (posX >> 8) - (Game.cameraX + 120);
        int dy = (posY >> 8) - (Game.cameraY + 140);
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        reach = dx / 120 + dy / 140;
        if (reach <= scale) {
            getShiftedBounds();
            return rectsOverlap(Game.viewRect, boundsScratch);
        }
        return false;
    }
}
