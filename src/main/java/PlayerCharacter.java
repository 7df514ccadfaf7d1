/*
 * Runs a keypad-controlled combat unit one frame at a time. tick reads the keys through
 * readInputFacing, runs a state switch, then syncs any ridden, lifted or carried actor and clears
 * the one-frame inputs. Moves between height tiers come from scanVertical, scanHorizontal,
 * tryWallClimb and tryDropDown, which walk the tile grid in 20-unit tiers and call requestAction;
 * queueAction then enters state 50 or 51 with a moveKind, and onEvent value 51 turns that into
 * speeds through applyMoveMode. onMessage attaches and detaches platforms, lifts, ropes and
 * swings, and message 0 applies damage and grace time. The static fields are shared by every
 * instance and by Game, and turnTarget, inputOn and touching are cleared at the end of each
 * controlled tick, so they last one frame unless set again.
 */
import javax.microedition.lcdui.Graphics;

public class PlayerCharacter extends CombatUnit {
    /**
     * Actor this one rides. moveForward adds its movement since its last frame to this actor's
     * position, and tick copies its posZ every frame unless it is kind 3; message 5 and event 10
     * value 51 detach it.
     */
    public Actor linkedActor;
    public boolean stunned;
    public boolean onSlope;
    /**
     * frameDelta gathered by queueAction while in state 1. An action that must wait starts only
     * once this exceeds 80, and every started action resets it to 0.
     */
    public int pushTime;
    /**
     * Heading requested by message 104 or 108, or -1 for none. tick resets it to -1 at the end of
     * each controlled frame, so a requested turn lasts one frame unless sent again.
     */
    public int turnTarget = -1;
    /**
     * Speed for the requested turn. previewTurn steps with it, and applyMoveMode adds it to the
     * normal speed for moveKind 5 and uses it alone for moveKind 6.
     */
    public int turnSpeed = 0;
    /**
     * 0 after message 104, 1 after 108. In mode 0 previewTurn always steps along turnTarget and
     * queueAction adopts it as facing; in mode 1 the step happens only when the actor was already
     * moving on facing 0 or 180, and queueAction keeps the facing.
     */
    public int turnMode;
    /**
     * Set by message 106 and cleared at the end of each controlled tick. While set, tryNudge
     * slides along a blocked edge instead of searching for a climb or drop, and message 4 from a
     * raised kind-55 platform can attach this actor.
     */
    public boolean inputOn;
    public boolean paused;
    public Actor partner;
    public boolean forcedMove;
    public boolean blocked;
    /**
     * One bit per weapon slot, set by grantWeapon; cycleWeapon only selects slots whose bit is
     * set.
     */
    public static int weaponMask;
    /**
     * Selected weapon slot, or -1 for none. tryEngage maps 0 to the two-state combo, 1 to state
     * 144 and 2 to state 147.
     */
    public static int weaponIndex = -1;
    public static boolean hasKey;
    /**
     * Counter for state 120: each press of key 5 adds 500 while the linked actor is in state 0,
     * each frame subtracts frameDelta, and the state ends below 0 or above 3000. tryEngage zeroes
     * it for weapons 1 and 2.
     */
    public static int gauge;
    /**
     * Fixed-point height that states 125 to 128 rise toward, set by message 100 from a kind-18
     * sender. It is also the divisor of the rise formula in tick.
     */
    public static int riseLimit;
    /**
     * Item shared by all instances. Damage, event 152 and event 10 value 5 put it in state -2;
     * damage and event 152 also drop the reference, and states 150 and 151 put it in state 104 on
     * reaching height 0.
     */
    public static Actor heldItem;
    /**
     * Previous frame's value of touching; tick compares the two and restarts state 0 on the ground
     * when they differ.
     */
    public static boolean wasTouching;
    /**
     * Cleared at the end of every controlled tick, so it is true only when set again during the
     * frame. While true, standing and walking use states 129 and 130, and speedForPace returns
     * 512.
     */
    public static boolean touching;
    /**
     * With value 1, message 100 adds 60 to riseLimit and enters state 127 instead of 125.
     */
    public static int actionMode;
    /**
     * States 200 and 201 turn toward this actor each frame when it is set.
     */
    public static Actor focusTarget;
    /**
     * Swing sender this actor last grabbed; message 107 from it is ignored until event 10 value 52
     * clears this field.
     */
    public Actor ignoredTarget;
    /**
     * Position saved by queueAction when starting a moveKind-0 action; state 106 puts the actor
     * back here after taking 5 damage.
     */
    public int returnX;
    public int returnY;
    /**
     * True only while previewTurn runs moveWithCollision. requestAction then drops requests unless
     * speed is above 0 or turnMode is 0.
     */
    public static boolean skipCollide = false;
    /**
     * Shake of the lifted actor. updateShake flips the signs of all three values, counts shakeX
     * and shakeY down, and clears shaking once both reach 0.
     */
    public static int shaking;
    public static int shakeX;
    public static int shakeY;
    /**
     * Position in comboCodes of the last combo attack; tryEngage advances it only while comboTimer
     * is above 0 and otherwise restarts at 0.
     */
    public static int comboIndex;
    /**
     * Window in which the next press continues the combo: tryEngage sets it to 400 and the
     * standing states subtract frameDelta each frame. A turn and weapon cycling zero it.
     */
    public static int comboTimer;
    /**
     * States entered in turn by weapon 0; tick runs both as attacks that face focusTarget.
     */
    public static final int[] comboCodes = { 200, 201 };
    /**
     * Progress bar drawn by updateFrame above the actor while barVisible is true; setProgress
     * fills barMax and barValue.
     */
    public boolean barVisible;
    public int barMax;
    public int barValue;
    /**
     * Action kind recorded by queueAction, or replaced by pickTurnKind during a turn; event 10
     * value 51 passes it to applyMoveMode.
     */
    public int moveKind;
    /**
     * For kind 1 this is set to posZ != 0 before a climb, drop or queued action. tryWallClimb and
     * tryDropDown allow groundSteps plus the height tiers when it is true and airSteps plus the
     * height tiers when false, and scanVertical needs it for the step-over jump.
     */
    public boolean onGround = true;
    /**
     * Tier limits for the scans: groundSteps and airSteps cap how many tiers tryWallClimb and
     * tryDropDown search above the start, and climbSteps caps how far tryWallClimb walks forward
     * over low ground.
     */
    public int groundSteps = 4;
    public int airSteps = 2;
    public int climbSteps = 3;

    /**
     * Decides blocking when at least one of the two tiles is a slope, stepping from tile a to tile
     * b. Two slopes never block. Leaving slope tile a blocks on facing 0 or 180 for tiles 20 and
     * 22, on facing 90 or 270 for tiles 19 and 21, and on any diagonal facing; otherwise b blocks
     * if its bit is 16, 17, 18 or 23 to 27 in the mask. Entering a slope b uses the same facing
     * rules and nothing else.
     */
    public final boolean isBlockedPair(int a, int b) {
        if (Actor.isSlope(a) && Actor.isSlope(b))
            return false;
        if (Actor.isSlope(a)) {
            if ((facing == 180 || facing == 0) && (a == 22 || a == 20))
                return true;
            if ((facing == 270 || facing == 90) && (a == 19 || a == 21))
                return true;
            if (facing == 315 || facing == 45 || facing == 225 || facing == 135)
                return true;
            return (1 << b & 0xf870000) != 0;
        }
        if (Actor.isSlope(b)) {
            if (((facing == 180 || facing == 0) && (b == 22 || b == 20))
                    || ((facing == 270 || facing == 90) && (b == 19 || b == 21)))
                return true;
            if (facing == 315 || facing == 45 || facing == 225 || facing == 135)
                return true;
        }
        return false;
    }

    /**
     * Tells whether stepping from lastTile onto tile is blocked. From tiles 18 and 23 the mask
     * holds bits 0 to 7, 16, 17, 19 to 22 and 24. A slope on either side defers to isBlockedPair,
     * except that state 141 always blocks. Other tiles use the mask with bits 16 to 18 and 23 to
     * 27.
     */
    public final boolean isBlocking(byte tile) {
        boolean found = false;
        if (lastTile == 18) {
            found = (1 << tile & 0x17b00ff) != 0;
        } else if (lastTile == 23) {
            found = (1 << tile & 0x17b00ff) != 0;
        } else if (Actor.isSlope(lastTile) || Actor.isSlope(tile)) {
            if (state == 141)
                return true;
            return isBlockedPair(lastTile, tile);
        } else {
            found = (1 << tile & 0xf870000) != 0;
        }
        // A tile the mask lets through can still block: from a tier 0 to 15 any different tier 0
        // to 15 blocks, and from tile 23 every tier 0 to 15 and tile 16 block. From tier 3 to tier
        // 4 neither bit is in the mask, so the tier test blocks; from tile 18 to tier 9 nothing
        // blocks, since 18 is not a tier.
        if (!found && (lastTile != 23
                ? tile >= 0 && tile <= 15 && lastTile >= 0 && lastTile <= 15 && Math.abs(tile - lastTile) > 0
                : tile >= 0 && tile <= 15 || tile == 16))
            found = true;
        return found;
    }

    /**
     * Returns false for the lifted, linked and ridden actors and for any kind 29, and otherwise
     * decides by this actor's state and the other's kind and state.
     */
    public final boolean canPass(Actor actor) {
        // The lifted actor, the linked actor and the actor being ridden never block their own
        // holder.
        if (actor == liftedActor)
            return false;

        if (actor == linked)
            return false;

        if (actor == linkedActor)
            return false;

        if (actor.kind == 29)
            return false;

        // During states 50 and 51 only a kind-3 actor returns true, and only while this actor is
        // less than 4 above its reach; anything higher passes over it.
        if (state == 50 || state == 51) {
            if (actor.kind == 3) {
                int dz = Engine.fromFixed(posZ - actor.getReach());
                if (dz >= 4)
                    return false;
                return true;
            }
            return false;
        }

        // Otherwise kind -1 returns true only in states 101 and 102, kinds 5 and 98 return false
        // in states 17 and 19, and every other actor returns true.
        if (actor.kind != -1 || (actor.state == 102 || actor.state == 101))
            if ((actor.kind != 5 && actor.kind != 98) || (actor.state != 17 && actor.state != 19))
                return true;

        return false;
    }

    /**
     * Handles a step (fx, fy) that met an obstacle. Only the null-actor case does anything; for
     * any other actor, or when the tile at the last position is 19 or 21, the result is false. The
     * probe tile is read at the middle of the leading edge for facings 0 and 180, at the centre
     * for 270 and at the bottom middle for 90.
     */
    public final boolean tryNudge(Actor actor, int fx, int fy) {
        boolean moved = false;
        // lastTile is refreshed from the previous position, since isBlocking and the slope checks
        // read it.
        lastTile = Game.tileAt(Engine.fromFixed(lastX), Engine.fromFixed(lastY));

        if (lastTile == 19 || lastTile == 21)
            return false;

        if (actor == null) {
            int left = Engine.fromFixed(bounds[0]);
            int top = Engine.fromFixed(bounds[1]);
            int right = Engine.fromFixed(bounds[2]);
            int bottom = Engine.fromFixed(bounds[3]);

            int dw = right - left;
            int dh = bottom - top;

            int centerX = left + (dw >> 1);
            int centerY = top + (dh >> 1);

            int mx = 0;
            int my = 0;
            if (facing == 180) { mx = left;   my = centerY; }
            else if (facing == 0) { mx = right;  my = centerY; }
            else if (facing == 270) { mx = centerX; my = centerY; }
            else if (facing == 90) { mx = centerX; my = bottom; }

            lastTile = Game.tileAt(mx, my);

            // Outside state 51 and the special states the step is applied here, before any scan,
            // in one of three ways.
            if (state != 51 && !isInSpecialState()) {
                if (inputOn && state != 112) {
                    // With input on the actor slides, unless the probe tile is 16.
                    if (lastTile != 16) {
                        posX += fx;
                        posY += fy;
                    }
                } else {
                    if (linkedActor != null && linkedActor.kind == 55 && linkedActor.state != 102) {
                        // While riding a kind-55 platform, sliding is allowed only below the
                        // height of 20 pixels.
                        if (posZ < Engine.toFixed(20)) {
                            posX += fx;
                            posY += fy;
                        }
                    } else if (facing % 90 == 0) {
                        posX += fx;
                        posY += fy;
                    } else {
                        posX = lastX;
                        posY = lastY;
                    }
                }
            }

            // grounded starts true; the scans below clear it when they find no footing, and that
            // decides whether the else branch applies the step.
            computeBounds();
            grounded = true;
            if (state != 51 && !isInSpecialState()) {
                // Climb and drop searches run only without input and when not riding a kind-55
                // platform. For kind 1, onGround first records whether posZ is non-zero, which
                // picks the tier limit the searches use.
                if (!inputOn && (linkedActor == null || linkedActor.kind != 55)) {
                    if (kind == 1) {
                        if (posZ == 0)
                            onGround = false;
                        else
                            onGround = true;
                    }

                    if (facing == 270 || facing == 90)
                        moved = tryDropDown(facing);
                    else if (facing == 180 || facing == 0)
                        moved = tryWallClimb(facing);
                }
            } else {
                // In state 51 or a special state the scans look for a tier to land on or cross,
                // and the step is applied only if grounded stayed true.
                if (facing == 270 || facing == 90)
                    moved = scanVertical(facing);
                else if (facing == 180 || facing == 0)
                    moved = scanHorizontal(facing);

                if (grounded) {
                    posX += fx;
                    posY += fy;
                }
            }
        }
        return moved;
    }

    /**
     * Called for event 18 value 105. On horizontal facings it moves by offsetX with the box width
     * plus 1 and adds -14080 to y; on facing 270 it moves by offsetY with the box height plus 1
     * plus 12800. posZ becomes 0 in both cases, and other facings leave the actor in place.
     */
    public final void snapToEdge() {
        int bw = bounds[2] - bounds[0];
        int bh = bounds[3] - bounds[1];

        if (facing == 180 || facing == 0)
            setPosition(offsetX(bw + Engine.toFixed(1)), posY - 14080, 0);
        else if (facing == 270)
            setPosition(posX, offsetY(bh + Engine.toFixed(1) + 12800), 0);
    }

    /**
     * Returns the tile at the vertical middle of the box edge at the last position, the left edge
     * when facing 180 and the right edge otherwise. bounds stays at the last position on return,
     * so tryWallClimb and tryDropDown read their box edges before calling it.
     */
    public final int tileAtFoot() {
        computeRestBounds();

        int left = Engine.fromFixed(bounds[0]);
        int top = Engine.fromFixed(bounds[1]);
        int right = Engine.fromFixed(bounds[2]);
        int bottom = Engine.fromFixed(bounds[3]);

        int centerY = top + ((bottom - top) >> 1);
        int x = facing == 180 ? left : right;

        return Game.tileAt(x, centerY);
    }

    /**
     * A change of direction while moving restarts moveState so its animation follows the new
     * facing. With no input, the actor drops back to idleState.
     */
    public final void updateHeading(int idleState, int moveState, int pace) {
        // readInputFacing returns false on the frame the facing changes unless turnTarget is set,
        // so only a requested turn or a skew from applyLadderFacing reaches resetTo here;
        // releasing the keys in moveState keeps moveState.
        if (state == moveState) {
            int prev = facing;
            if (readInputFacing(pace) && prev != facing)
                resetTo(moveState);
        } else {
            // From any other state a plain turn returns false and resets to idleState; input with
            // an unchanged facing keeps the current state and only updates speed.
            int prev = facing;
            if (readInputFacing(pace)) {
                if (prev != facing)
                    resetTo(moveState);
            } else
                resetTo(idleState);
        }
    }

    /**
     * Reads the eight direction keys into facing and, when movement should go ahead, sets speed
     * for the pace. Later tests overwrite earlier ones, so a held pair gives the diagonal: keys 3
     * and 1 give 225, 4 and 1 give 315, 3 and 2 give 135, 4 and 2 give 45; with 3 and 4 both held,
     * 0 wins.
     */
    public boolean readInputFacing(int pace) {
        if (Engine.isKeyDown(3)
                || Engine.isKeyDown(4)
                || Engine.isKeyDown(1)
                || Engine.isKeyDown(2)
                || Engine.isKeyDown(7)
                || Engine.isKeyDown(9)
                || Engine.isKeyDown(13)
                || Engine.isKeyDown(15)) {
            int prev = facing;

            if (Engine.isKeyDown(3))
                facing = 180;

            if (Engine.isKeyDown(4))
                facing = 0;

            if (Engine.isKeyDown(1))
                facing = 270;

            if (Engine.isKeyDown(2))
                facing = 90;

            if (Engine.isKeyDown(7) || (Engine.isKeyDown(3) && Engine.isKeyDown(1)))
                facing = 225;

            if (Engine.isKeyDown(9) || (Engine.isKeyDown(4) && Engine.isKeyDown(1)))
                facing = 315;

            if (Engine.isKeyDown(13) || (Engine.isKeyDown(3) && Engine.isKeyDown(2)))
                facing = 135;

            if (Engine.isKeyDown(15) || (Engine.isKeyDown(4) && Engine.isKeyDown(2)))
                facing = 45;

            // A kind-55 platform only allows headings that snap90 returns.
            if (linkedActor != null && linkedActor.kind == 55)
                facing = snap90(facing);

            // On tiles 19 and 21 the result comes from applyLadderFacing and skips the turn check
            // below, so elapsed and comboTimer are kept.
            if (lastTile == 19 || lastTile == 21)
                return applyLadderFacing();

            // On the frame a new facing appears nothing moves: elapsed and comboTimer restart and
            // false is returned. The next frame, with the facing unchanged, returns true. A
            // requested turn skips this pause.
            if (prev != facing && turnTarget == -1) {
                elapsed = 0;
                comboTimer = 0;
                return false;
            }
            speed = speedForPace(pace);
            return true;
        }
        return false;
    }

    /**
     * On tile 19 or 21 a horizontal heading is skewed by 25 degrees and given a fixed speed: tile
     * 19 turns 180 into 155 at 1792 and 0 into 335 at 768, and tile 21 mirrors this. Any other
     * heading returns false, which readInputFacing passes on as no movement.
     */
    public final boolean applyLadderFacing() {
        if (lastTile == 19) {
            if (facing == 180) {
                speed = 1792;
                facing = 155;
                return true;
            } else if (facing == 0) {
                speed = 768;
                facing = 335;
                return true;
            }
        } else if (lastTile == 21) {
            if (facing == 180) {
                speed = 768;
                facing = 205;
                return true;
            } else if (facing == 0) {
                speed = 1792;
                facing = 25;
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the speed for a pace: pace 0 depends on the slope under the actor, paces 1 and 3
     * give 768, and other paces keep the current speed; touching overrides all with 512. As a side
     * effect lastTile becomes the tile under the current position.
     */
    public int speedForPace(int pace) {
        int spd = speed;

        lastTile = Game.tileAt(Engine.fromFixed(posX), Engine.fromFixed(posY));

        if (pace == 0) {
            int q = 0;
            // On tiles 19 to 22, q compares the facing quarter with the tile. Tile 19 facing 180:
            // idx 2, next 3, q = (3 - 0 + 4) % 4 - 2 = 1, speed 1792. Facing 0: next 1, q = -1,
            // speed 768. Facings 90 and 270 give 0 and -2, both 1280.
            if (lastTile >= 19 && lastTile <= 22) {
                int want = lastTile - 19;
                int idx = facing / 90;
                int next = (idx + 1) % 4;
                q = ((next - want + 4) % 4) - 2;
            }
            if (q == -1)
                spd = 768;
            else if (q == 1)
                spd = 1792;
            else
                spd = 1280;
        } else if (pace == 1)
            spd = 768;
        else if (pace == 3)
            spd = 768;

        if (touching)
            spd = 512;

        return spd;
    }

    /**
     * Tries the requested turn ahead of the normal move. speed and facing are swapped for
     * turnSpeed and turnTarget, the actor steps, and moveWithCollision runs with skipCollide set
     * so that requestAction filters what it queues.
     */
    public final void previewTurn() {
        int savedSpeed = speed;
        int savedFacing = facing;

        speed = turnSpeed;
        facing = turnTarget;

        // Mode 0 steps whenever turnSpeed is non-zero; mode 1 steps only when the actor was
        // already moving on facing 0 or 180.
        if (turnMode == 0) {
            if (speed != 0) {
                int step = scaleByFrame(speed);
                posX = offsetX(step);
                posY = offsetY(step);
            }
        } else if (turnMode == 1 && speed != 0 && savedSpeed != 0
                && (savedFacing == 180 || savedFacing == 0)) {
            int step = scaleByFrame(speed);
            posX = offsetX(step);
            posY = offsetY(step);
        }

        skipCollide = true;
        moveWithCollision();
        skipCollide = false;

        // Unless the collision pass started state 50 or 51, the old speed and facing come back but
        // the position change stays, so moveForward then adds its own step on top. When a move did
        // start, facing stays at turnTarget and speed at turnSpeed.
        if (state != 51 && state != 50) {
            speed = savedSpeed;
            facing = savedFacing;
            return;
        }

        speed = turnSpeed;
    }

    /**
     * Advances one frame: first a requested turn (kind 1 in states 0, 1, 104, 200 and 201, kind 29
     * in states 0 and 1), then the step by speed, then the ridden actor's movement since its last
     * frame, and finally the box is rebuilt for the collision code.
     */
    public void moveForward() {
        if (turnTarget != -1)
            if ((kind == 1 && (state == 0 || state == 1 || state == 104 || state == 200 || state == 201))
                    || (kind == 29 && (state == 0 || state == 1))) {
                previewTurn();
            }

        if (speed != 0) {
            int step = scaleByFrame(speed);
            posX = offsetX(step);
            posY = offsetY(step);
        }

        if (linkedActor != null) {
            posX += linkedActor.posX - linkedActor.lastX;
            posY += linkedActor.posY - linkedActor.lastY;
        }

        computeBounds();
    }

    /**
     * Integrates height under constant downward acceleration: posZ gains the frame's pushSpeed
     * step plus half the squared-frame term, then pushSpeed drops by the frame-scaled 512 and is
     * clamped at -3072. From applyMoveMode's 3328 it falls each frame until negative, and the
     * check below lands the actor once posZ reaches 0. Returns true only on that landing frame.
     */
    public final boolean applyGravity() {
        if (posZ >= 0) {
            int half = scaleByFrame(scaleByFrame(-512)) >> 1;
            posZ += scaleByFrame(pushSpeed) + half;
            pushSpeed += scaleByFrame(-512);

            if (pushSpeed < -3072)
                pushSpeed = -3072;
        }

        // Landing needs both posZ at or below 0 and downward motion. This keeps the launch frame,
        // where posZ may still be 0 with a positive pushSpeed, from counting as a landing.
        if (posZ <= 0 && pushSpeed < 0) {
            posZ = 0;
            pushSpeed = 0;
            return true;
        }

        return false;
    }

    /**
     * Called when falling onto a kind-3 actor. Pushes this actor so each edge of its box sits 1
     * unit inside the matching edge of other's box. Edge values are read once, so when both left
     * and right stick out both corrections add up.
     */
    public final void moveInside(Actor other) {
        computeBounds();
        other.computeBounds();

        int left = bounds[0];
        int top = bounds[1];
        int right = bounds[2];
        int bottom = bounds[3];

        int oLeft = other.bounds[0];
        int oTop = other.bounds[1];
        int oRight = other.bounds[2];
        int oBottom = other.bounds[3];

        if (left <= oLeft)
            posX += oLeft - left + Engine.toFixed(1);

        if (right >= oRight)
            posX += oRight - right - Engine.toFixed(1);

        if (top <= oTop)
            posY += oTop - top + Engine.toFixed(1);

        if (bottom >= oBottom)
            posY += oBottom - bottom - Engine.toFixed(1);
    }

    /**
     * Reacts to other actors by message number: 4 attaches or triggers by sender kind, 5 detaches
     * from a kind-3 or kind-55 sender, 100 and 101 start and end a kind-18 rise, 103 and 107 start
     * hanging and swinging, 104, 106 and 108 set the turn and input fields, 26 and 28 return to
     * state 0, and 0 applies damage.
     */
    public void onMessage(Actor sender, int msg, int x, int y, int arg) {
        if (msg == 4) {
            if (sender != null) {
                switch (sender.kind) {
                // Kind 3: in state 1 a moveKind-0 action is queued in place; falling in state 51,
                // the actor is moved inside its box, set at its reach and starts riding it.
                case 3:
                    if (state == 1) {
                        requestAction(layer, 0, layer);
                        return;
                    }
                    if (state == 51 && pushSpeed < 0) {
                        moveInside(sender);
                        posZ = sender.getReach();
                        linkedActor = sender;
                        resetTo(0);
                        return;
                    }
                    break;
                case 12:
                    // Kind 12 with attributes[6] equal to 2 opens only with the shared key and
                    // only from state 0 or 123; the sender and its linked actor both go to state
                    // 124 and the key is used up.
                    if (sender.attributes[6] == 2 && hasKey
                            && (sender.state == 0 || sender.state == 123)) {
                        sender.resetTo(124);
                        if (sender.linked != null
                                && (sender.linked.state == 0 || sender.linked.state == 123))
                            sender.linked.resetTo(124);

                        hasKey = false;
                        return;
                    }

                    break;
                case 55:
                    if (state == 1 || state == 104) {
                        // Both at ground level: attach at the given x and y.
                        if (posZ == 0 && sender.posZ == 0) {

                            posZ = sender.posZ;
                            linkedActor = sender;
                            posX = x;
                            posY = y;
                            resetTo(0);
                            return;
                        }

                        // Platform at its top height of attributes[8] tiers of 20 and input on:
                        // attach and add posZ to posY; message 5 from the same platform can take
                        // it off again with posY -= posZ.
                        if (posZ == 0 && sender.posZ == Engine.toFixed(sender.attributes[8] * 20)
                                && inputOn) {

                            posZ = sender.posZ;
                            posY += posZ;
                            linkedActor = sender;
                            resetTo(0);
                        }
                        break;
                    }
                    break;
                case 61:
                    if (sender.animId == 66) {
                        resetTo(143);
                        return;
                    }
                    break;
                }
            }
            return;
        }
        if (msg == 26) {
            if ((flags & 0x40000000) == 0) {
                resetTo(0);
                return;
            }
        } else {
            if (msg == 28) {
                resetTo(0);
                return;
            }
            if (msg == 5) {
                // Message 5 first ends state 141, then detaches by sender kind; the sender must be
                // non-null here.
                if (state == 141)
                    resetTo(1);

                // Kind 3: queue moveKind 1 on the current layer with target tier 2, and stop
                // riding.
                if (sender.kind == 3) {
                    requestAction(layer, 1, 2);
                    linkedActor = null;
                    return;
                }

                if (sender.kind == 55) {
                    // Leaving a raised kind-55 platform: on its own layer tile a moveKind-1 action
                    // is queued if still above ground; elsewhere the height turns into layers, so
                    // posZ of toFixed(40) becomes 40 off posY and 2 more layers, with posZ 0.
                    if (sender.posZ != 0) {
                        lastTile = Game.tileAt(Engine.fromFixed(posX), Engine.fromFixed(posY));
                        if (lastTile == sender.layer) {
                            if (posZ != 0)
                                requestAction(layer, 1, layer);
                        } else {
                            posY -= posZ;
                            layer += Engine.fromFixed(posZ) / 20;
                            posZ = 0;
                        }
                    } else {
                        posZ = 0;
                    }
                    linkedActor = null;
                    return;
                }
            } else if (msg == 107) {

                // Grabs a swing when this actor's height is within 20 of attributes[6], unless
                // already swinging or it is the last swing grabbed. y and z are offset by
                // attributes[6] + 10 from the sender, and ignoredTarget keeps the same swing from
                // catching it again.
                if (state != 145) {
                    if (ignoredTarget != sender) {
                        int dz = Engine.fromFixed(posZ) - sender.attributes[6];
                        if (Math.abs(dz) < 20) {
                            resetTo(145);
                            int offset = Engine.toFixed(sender.attributes[6] + 10);
                            setPosition(sender.posX, sender.posY + offset, offset);
                            ignoredTarget = sender;
                            linked = sender;
                            linked.startSwing(facing);
                            return;
                        }
                    }
                }
            } else if (msg == 100) {
                if (sender.kind == 18) {
                    linked = sender;
                    // riseLimit is arg tiers of 20 plus 4, in fixed point: arg 2 gives 44, and
                    // actionMode 1 raises it to 104. State 0 is entered before the rise state.
                    riseLimit = Engine.toFixed(arg * 20);
                    riseLimit += Engine.toFixed(4);
                    resetTo(0);
                    if (actionMode == 1) {
                        riseLimit += Engine.toFixed(60);
                        resetTo(127);
                    } else {
                        resetTo(125);
                    }
                    // layer comes from the last position, so the rise starts from the tile the
                    // actor stood on.
                    layer = Game.tileAt(Engine.fromFixed(lastX), Engine.fromFixed(lastY));
                    return;
                }
            } else if (msg == 101) {
                if (sender.kind == 18) {
                    // On release the actor queues moveKind 2 toward the tile under the kind-18
                    // sender.
                    lastTile = Game.tileAt(Engine.fromFixed(sender.posX), Engine.fromFixed(sender.posY));
                    requestAction(lastTile, 2, lastTile);
                    linked = null;
                    return;
                }
            } else if (msg == 103) {
                if (state != 134 && state != 135) {
                    // Hangs only when its height is within 20 of attributes[6] - 30; flag 0x800
                    // set here is cleared again on arrival in state 134 or 135.
                    int dz = Engine.fromFixed(posZ) - (sender.attributes[6] - 30);
                    if (Math.abs(dz) < 20) {
                        resetTo(134);
                        setPosition(sender.posX, sender.posY, 0);
                        linked = sender;
                        flags |= 0x800;
                        return;
                    }
                }
            } else if (msg == 104) {
                turnTarget = arg;
                turnSpeed = x;
                turnMode = 0;
                return;
            } else if (msg == 108) {
                turnTarget = arg;
                turnSpeed = x;
                turnMode = 1;
                return;
            } else if (msg == 106) {
                inputOn = true;
                return;
            } else if (msg == 0) {
                // Damage is ignored in these states and on any actor other than Game.controlled.
                if (state == 51 || state == 150 || state == 151 || state == 152 || state == 108
                        || state == 106
                        || Game.controlled != this)
                    return;

                // A hit drops the held item, setting flag 0x10 and clearing 0x800 as event 152
                // does.
                if (heldItem != null) {
                    flags |= 0x10;
                    flags &= 0xfffff7ff;
                    heldItem.resetTo(-2);
                    heldItem = null;
                }

                if ((sender != null)
                        && (sender.kind == 61)
                        && (sender.sprite == Game.sprites[5])) {
                    if (sender.animId == 66) {
                        resetTo(143);
                        return;
                    }
                }

                // In the hanging, rising and swinging states a hit costs health and starts 1500 of
                // grace without a knockback state; at 0 or less the actor leaves its link and
                // enters state 20. actionDelay below 0 means grace has run out.
                if ((state == 134 || state == 135 || state == 125 || state == 126 || state == 145)
                        && actionDelay < 0) {
                    Game.hitFlash = 6;
                    health -= arg;
                    Game.playSound(1, 7, 1);
                    if (health > 0)
                        actionDelay = 1500;
                    else {
                        linked = null;
                        resetTo(20);
                    }
                    Game.redraw = true;
                    return;
                }

                // A moving kind-88 hit while lifting a kind -1 actor is sent back to the sender
                // instead of hurting this actor.
                if ((sender.kind == 88) && (sender.pushSpeed != 0) && (liftedActor != null)
                        && (liftedActor.kind == -1)) {
                    sender.onMessage(this, 0, posX, posY, 0);
                    return;
                }

                // States 20 to 22 take no further damage.
                if ((state >= 20) && (state <= 22))
                    return;

                // Normal hit: the actor turns toward the sender and flashes even when
                // invincibility then cancels the damage for an actor with flag 0x40000000. A
                // survivor enters state 5; otherwise health is clamped to 0.
                if (actionDelay < 0) {
                    faceCardinal(sender.posX, sender.posY);
                    Game.hitFlash = 6;

                    if ((Game.invincibleTime > 0) && ((flags & 0x40000000) != 0))
                        return;

                    health -= arg;
                    Game.playSound(1, 7, 1);

                    if (health > 0) {
                        resetTo(5);
                    } else {
                        health = 0;
                        // On death a lifted actor is dropped onto the current tile before the
                        // death state.
                        if (liftedActor != null) {
                            liftedActor.facing = facing;
                            liftedActor.stage = Game.tileAt(posX >> 8, posY >> 8);
                            liftedActor.activate();
                            liftedActor.resetTo(17);
                            liftedActor.computeBounds();
                            liftedActor.layer = Game.tileAt(Engine.fromFixed(liftedActor.posX),
                                    Engine.fromFixed(liftedActor.posY));
                            liftedActor = null;
                        }
                        resetTo(20);
                    }
                    Game.redraw = true;
                }
            }
        }
    }

    /**
     * Offsets the lifted actor by the current shake. Each call flips the signs and lowers a value
     * that is positive after the flip by 1, so shakeX 3 becomes -3, 2, -2, 1, -1, 0 over six
     * calls, and shaking stops once both reach 0. shakeY always gets 2 added, so the lifted actor
     * moves 2 further along y even without shaking.
     */
    final void updateShake() {
        if (shaking != 0) {
            shaking = -shaking;
            shakeY = -shakeY;
            shakeX = -shakeX;

            if (shakeY > 0)
                shakeY--;

            if (shakeX > 0)
                shakeX--;

            if ((shakeY == 0) && (shakeX == 0))
                shaking = 0;
        }
        // liftedActor must be non-null; the caller checks this before calling.
        liftedActor.posX += Engine.toFixed(shakeX);
        liftedActor.posY += Engine.toFixed(shakeY + 2);
    }

    /**
     * Event 10 and event 18 branch on value; event 3 clears the hero's pending action for kind 1.
     */
    public void onEvent(int event, int value) {
        if (event == 10) {
            switch (value) {
            case 0:
                // Doubling before snap90 and halving after makes the snap work on twice the angle,
                // so the facing lands on half of snap90's step.
                facing = snap90(facing << 1) >> 1;
                break;
            case 1:
                break;
            case 5:
                // Value 5 starts 1500 of grace and puts the held item in state -2 but keeps the
                // reference.
                actionDelay = 1500;
                if (heldItem != null) {
                    heldItem.resetTo(-2);
                }
                break;
            case 20:
                if (heldItem != null) {
                    heldItem.resetTo(-2);
                }
                break;
            case 22:
            case 142:
                Game.showMessage((byte) 18, actorId);
                break;
            case 50:
                if (linkedActor != null) {
                    flags |= 0x800;
                }
                break;
            case 51:
                // Value 51 is where a queued action takes effect: applyMoveMode turns moveKind
                // into speed, pushSpeed and jumpSpeed, and the actor leaves its platform.
                applyMoveMode(moveKind);
                flags &= 0xfffff7ff;
                linkedActor = null;
                break;
            case 52:
                ignoredTarget = null;
                break;
            case 104:
                facing = snap90(facing << 1) >> 1;
                if (kind == 1)
                    break;
                break;
            case 106:
                // Value 106 spawns a kind-80 actor linked back to this one and sets stunned and
                // flag 8; tick's state 106 does nothing while stunned stays true.
                sharedActor = Game.spawn(80, 5, posX, posY);
                sharedActor.linked = this;
                sharedActor.setAnim(3, 1);
                stunned = true;
                flags |= 8;
                break;
            case 134:
            case 135:
                // Values 134 and 135 clear flag 0x8000, which event 18 with the same values sets.
                flags &= 0xffff7fff;
                break;
            case 151:
                speed = jumpSpeed;
                break;
            case 152:
                flags |= 0x10;
                flags &= 0xfffff7ff;
                if (heldItem != null) {
                    heldItem.resetTo(-2);
                    heldItem = null;
                }
                break;
            }
        } else {
            if (event == 3) {
                switch (kind) {
                case 1:
                    Game.hero.pendingAction = -1;
                    tableIndex = 0;
                    break;
                }
                return;
            }
            if (event == 18) {
                switch (value) {
                case 1:
                    break;
                case 105:
                    // Value 105 moves past the edge through snapToEdge and stops vertical motion.
                    snapToEdge();
                    pushSpeed = 0;
                    break;
                case 110:
                    // Value 110 places the lifted actor above this one, puts it in state 23 and
                    // sends it message 1; liftedActor itself is kept.
                    if (liftedActor != null) {
                        liftedActor.posX = posX;
                        liftedActor.posY = posY + 1;
                        liftedActor.posZ = posZ + 12800;
                        liftedActor.resetTo(23);
                        liftedActor.onMessage(this, 1, 0, 0, 0);
                        liftedActor.computeBounds();
                    }
                    break;
                case 113:
                    break;
                case 118:
                    Game.showMessage((byte) 0, 0);
                    Game.showMessage((byte) 13, 0);
                    break;
                case 134:
                case 135:
                    flags |= 0x8000;
                    break;
                case 143:
                    // Value 143 removes the kind-61 companion that state 143 spawns.
                    if (linked != null && linked.kind == 61) {
                        linked.resetTo(-2);
                        linked = null;
                    }
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Runs one frame. Only Game.controlled reads input and runs states; other instances only
     * follow their platform's height. The order is timers, slope and touching checks, the world
     * tick, the state switch, then carried, ridden and lifted actors, grace blink, camera clamp
     * and clearing the one-frame inputs.
     */
    public void tick() {
        updated = true;

        if (Game.controlled != this) {
            if (linkedActor != null)
                if (linkedActor.kind != 3)
                    posZ = linkedActor.posZ;
            return;
        }

        // Edit mode with the grid on moves 20 units per frame with the direction keys, key 5
        // restores health, and layer follows the tile when isLayer accepts it; no states run.
        if (Game.editMode && Game.gridOn && Game.controlled == this) {
            if (Engine.isKeyDown(3))
                posX -= Engine.toFixed(20);
            else if (Engine.isKeyDown(4))
                posX += Engine.toFixed(20);
            else if (Engine.isKeyDown(1))
                posY -= Engine.toFixed(20);
            else if (Engine.isKeyDown(2))
                posY += Engine.toFixed(20);
            else if (Engine.isKeyDown(5))
                health = maxHealth;

            byte t = Game.tileAt(Engine.fromFixed(posX), Engine.fromFixed(posY));
            if (isLayer(t))
                layer = t;
            return;
        }

        advanceTimers();

        // onSlope reads lastTile from earlier code, not the tile at the current position.
        onSlope = lastTile == 19 || lastTile == 21 || lastTile == 20 || lastTile == 22;

        // A change in touching while on the ground restarts state 0, so the standing and walking
        // states switch between their touching and normal forms.
        if (wasTouching != touching) {
            if (posZ == 0) {
                resetTo(0);
            }
        }

        Game.tickWorld();

        if ((state == 0) || (state == 1))
            Game.refreshView();

        switch (state) {
        // STAND
        case 0:
        case 5:
        case 129:
            // States 0, 5 and 129 stand: height drops to 0 without a platform, and state 5 does
            // nothing more while lifting.
            if (linkedActor == null && posZ != 0)
                posZ = 0;

            if (state == 5 && liftedActor != null)
                break;

            comboTimer -= Engine.frameDelta;
            speed = 0;

            // Input moves to a walk state, 130 while touching. Since readInputFacing returns false
            // on the turning frame, a turn from standing walks one frame later.
            if (readInputFacing(0)) {
                if (!touching)
                    resetTo(1);
                else
                    resetTo(130);

                break;
            }

            // Key 5 tries an interaction first and attacks only when none happened. Key 16 is
            // cleared after use, so a held key acts once.
            if (Engine.isKeyPressed(5)) {
                if (!tryInteract())
                    tryEngage();
            } else if (Engine.isKeyPressed(6)) {
                cycleWeapon();
                comboTimer = 0;
            } else if (Engine.isKeyPressed(16)) {
                if (Game.controlled == Game.hero)
                    tryHandOff();

                if (carried != null && carried.kind == 26 && carried.animId != 29) {
                    carried.resetTo(-2);
                    carried = null;
                }

                Engine.clearKey(16);
            }
            break;

        // WALK
        case 1:
        case 130: {
            // A turn restarts the walk. A plain turn makes readInputFacing reset elapsed and
            // return false, so the chain below sees elapsed 0 and stands for a frame. Without
            // input, with elapsed above 320 on flat ground and no turn pending, state 104 follows.
            int prev = facing;
            if (readInputFacing(0)) {
                if (prev != facing) {
                    if (!touching)
                        resetTo(1);
                    else
                        resetTo(130);
                }
            } else if ((!onSlope) && (elapsed > 320) && !touching && turnTarget == -1)
                resetTo(104);
            else if (!touching)
                resetTo(0);
            else
                resetTo(129);

            break;
        }

        case 22:
        case 142:
            // Starts timer 12 whenever respawnTimer is 0.
            if (Game.respawnTimer == 0)
                Game.startTimer(12);
            break;

        // AIR
        case 51: {
            // Airborne: speed comes back from jumpSpeed each frame, and landing picks the next
            // state from the tile alignToLayer returns: 23 gives 155, 18 gives 108, anything else
            // 52.
            speed = jumpSpeed;
            boolean landed = applyGravity();

            if (landed) {
                int h = alignToLayer();
                if (h == 23)
                    resetTo(155);
                else if (h == 18)
                    resetTo(108);
                else
                    resetTo(52);
            }
            break;
        }

        case 106:
            // Waits until stunned is cleared, then takes 5 health and returns to returnX, returnY
            // with 1500 grace, or at 0 or below enters state 142 with flag 8 set.
            if (!stunned) {
                health -= 5;

                if (health > 0) {
                    actionDelay = 1500;
                    posX = returnX;
                    posY = returnY;
                    resetTo(0);
                } else {
                    linked = null;
                    resetTo(142);
                    flags |= 8;
                }
                Game.redraw = true;
            }
            break;

        case 108:
            resetTo(106);
            break;

        case 111:
            // Lifting: input gives state 112, key 5 with a lifted actor starts throw state 113
            // with stage set to that actor's kind and a snapped facing, and key 16 hands off as in
            // standing. Losing the lifted actor returns to state 0.
            if (readInputFacing(2)) {
                resetTo(112);
            } else if (Engine.isKeyPressed(5) && liftedActor != null) {
                stage = liftedActor.kind;
                facing = snap90(facing);
                resetTo(113);
                Game.setTimer(1, 1500);
            } else if (Engine.isKeyPressed(16)) {
                if (Game.controlled == Game.hero)
                    tryHandOff();

                if (carried != null && carried.kind == 26 && carried.animId != 29) {
                    carried.resetTo(-2);
                    carried = null;
                }

                Engine.clearKey(16);
            }
            Game.redrawHud = true;

            if (liftedActor == null)
                resetTo(0);
            break;

        case 112: {
            int prev = facing;
            if (readInputFacing(2)) {
                if (prev != facing)
                    resetTo(112);
            } else {
                resetTo(111);
            }
            Game.redrawHud = true;

            if (liftedActor == null)
                resetTo(0);
            break;
        }

        case 113:
            if (liftedActor != null) {
                // From frame 2 of the throw the lifted actor is released: kinds 5 and -1 get
                // pushSpeed 1536 and a stage from Game.tileAt at posX >> 8, posY >> 8; kind 98
                // also gets speed 2560, copied to jumpSpeed. Other kinds stay lifted.
                if (frame >= 2) {
                    if (liftedActor.kind == 5 || liftedActor.kind == -1) {
                        liftedActor.facing = facing;
                        liftedActor.stage = Game.tileAt(posX >> 8, posY >> 8);
                        liftedActor.activate();
                        liftedActor.resetTo(17);
                        liftedActor.pushSpeed = 1536;
                        liftedActor.computeBounds();
                        liftedActor.layer = Game.tileAt(Engine.fromFixed(liftedActor.posX), Engine.fromFixed(liftedActor.posY));
                        liftedActor = null;
                    } else if (liftedActor.kind == 98) {
                        liftedActor.facing = facing;
                        liftedActor.resetTo(17);
                        liftedActor.speed = 2560;
                        liftedActor.jumpSpeed = liftedActor.speed;
                        liftedActor.pushSpeed = 1536;
                        liftedActor.layer = Game.tileAt(Engine.fromFixed(liftedActor.posX), Engine.fromFixed(liftedActor.posY));
                        liftedActor = null;
                    }
                }
            }
            break;

        case 120:
            if (linked != null) {
                // With gauge at 2800, one press adds 500 and, with a small frameDelta, passes 3000
                // and ends in state 121; the linked actor then goes to 121 or 102 by its
                // attributes[6].
                if (linked.state == 0 && Engine.isKeyPressed(5))
                    gauge += 500;

                gauge -= Engine.frameDelta;
                setProgress(gauge, 3000);

                if (gauge < 0) {
                    resetTo(0);
                    linked = null;
                    clearProgress();
                } else if (gauge > 3000) {
                    resetTo(121);
                    if (linked.attributes[6] == 1)
                        linked.resetTo(121);
                    else if (linked.attributes[6] == 0)
                        linked.resetTo(102);
                    linked = null;
                    clearProgress();
                }
            }
            break;

        case 125:
        case 126:
        case 127:
        case 128:
            // States 125 and 126 use one idle and move pair and 127 and 128 the other, both at
            // pace 3.
            if (state == 125 || state == 126)
                updateHeading(125, 126, 3);
            else
                updateHeading(127, 128, 3);

            if (linked != null) {
                if (linked.kind == 18) {
                    // Rises toward riseLimit: pushSpeed shrinks as posZ nears riseLimit, and
                    // the triangle wave adds a bob. riseLimit must be non-zero here, since it is
                    // the divisor. For example, with riseLimit 1000, posZ 500 and a wave value
                    // of 0, pushSpeed is 2048*500/1000 = 1024.
                    pushSpeed = (2048 * ((riseLimit - posZ) + triangleWave(2048, 2000))) / riseLimit;
                    posZ += scaleByFrame(pushSpeed);
                    posX += triangleWave(256, 1200) - 128;
                }
            }
            break;

        case 134:
        case 135: {
            // Moves toward linked.linked at speed 1280 while hanging from linked; linked and
            // linked.linked must both be set.
            faceToward(linked.linked.posX, linked.linked.posY);
            speed = 1280;
            int d1 = Math.abs(approxDistance(posX - linked.posX,
                    posY - linked.posY)
                    - approxDistance(posX - linked.linked.posX,
                            posY - linked.linked.posY));
            int d0 = approxDistance(linked.posX - linked.linked.posX,
                    linked.posY - linked.linked.posY);
            // Sets a screen offset of about 5..15 from how far this actor is between linked and
            // linked.linked. d1 is the difference of the two distances, so it is 0 at the
            // midpoint, giving stage 15. At either end d1 equals d0, giving stage 5. d0 must be
            // non-zero, so the two endpoints must not coincide.
            linked.stage = 5 + (10 * (d0 - d1)) / d0;

            // On arrival within twice the speed, the actor takes linked.linked's height, gets its
            // layer from that actor's top-left tile and queues moveKind 2; flag 0x800 is cleared
            // and linked.stage goes back to 0.
            if (isWithin(linked.linked.posX, linked.linked.posY, speed << 1)) {
                posY += Engine.toFixed(linked.linked.attributes[6]);
                posZ = Engine.toFixed(linked.linked.attributes[6] - 30);
                layer = Game.tileAt(Engine.fromFixed(linked.linked.bounds[0]),
                        Engine.fromFixed(linked.linked.bounds[1]));
                requestAction(layer, 2, layer);
                linked.stage = 0;
                flags &= 0xfffff7ff;
                Game.refreshBounds();
            } else if (Engine.isKeyDown(5)) {
                resetTo(135);
                speed = 1280;
            }

            if (state == 135) {
                maskLow = -9214362637502963712L;
                maskHigh = 50331648L;
                notifyNeighbours(getAttackDamage());
            }
            break;
        }

        case 143:
            // The kind-61 companion is spawned once, then moved each frame to 14848 above this
            // actor.
            if (linked != null && linked.kind == 61) {
                linked.setPosition(posX, posY, posZ + 14848);
                break;
            }
            linked = Game.spawn(61, 5, posX, posY, posZ + 14848);
            linked.setAnim(50, -1);
            break;

        case 144:
            // Keeps startTime within frameCounter so the modulo spacing starts from a valid point.
            if (startTime > Engine.frameCounter)
                startTime = Engine.frameCounter;

            // Fires when the frame countdown is 1 modulo 5, once every fifth step. stage counts the
            // shots, and the state ends after the third.
            if ((Engine.frameCounter - startTime) % 5 == 1) {
                maskLow = -9214362638576705536L;
                maskHigh = 50331648L;
                notifyNeighbours(40);

                maskLow = -9214362638576705536L;
                maskHigh = 50331648L;
                maskLow &= -1073741825;

                Actor nearest = findNearest(45);

                // The shot spawns at the same offset that updateHitRect uses for state 144;
                // vertical facings shift it by 0x800 in x.
                sharedActor = Game.spawn(93, 5, offsetX(5632), offsetY(2560),
                        posZ + 8704);

                if (facing == 90 || facing == 270)
                    sharedActor.posX += 0x800;

                if (nearest == null)
                    sharedActor.facing = facing % 360;
                else {
                    sharedActor.facing = Engine.normalizeAngle(Engine.angleTo(nearest.posX - posX,
                            (nearest.posY - nearest.posZ) - posY + posZ));

                    facing = snap45(sharedActor.facing);

                    setDirectionalAnimOnce(animId);
                }

                sharedActor.facing %= 360;

                // Angles within 11 of 90 or 270 use animation 47, within 11 of 180 use 43; others
                // pick 43 plus the angle within its quarter divided by 22. Facing 60 gives (60 +
                // 11) / 90 = 0, so 43 + 71 / 22 = 46; facing 120 takes the mirrored form, 43 + (90
                // - 30 + 11) / 22 = 46.
                if ((sharedActor.facing >= 79) && (sharedActor.facing <= 101))
                    sharedActor.setAnim(47, -1);
                else if ((sharedActor.facing >= 169) && (sharedActor.facing <= 191))
                    sharedActor.setAnim(43, -1);
                else if ((sharedActor.facing >= 259) && (sharedActor.facing <= 281))
                    sharedActor.setAnim(47, -1);
                else if (((sharedActor.facing + 11) / 90 == 0) || ((sharedActor.facing + 11) / 90 == 2))
                    sharedActor.setAnim(43 + ((sharedActor.facing % 90 + 11) / 22), -1);
                else
                    sharedActor.setAnim(43 + ((90 - sharedActor.facing % 90 + 11) / 22), -1);

                sharedActor.stage = 1;
                sharedActor.speed = 2048;

                // Flag value 2 marks angles outside 0 to 180, and flag value 1 angles strictly
                // between 90 and 270.
                if ((sharedActor.facing < 0) || (sharedActor.facing > 180))
                    sharedActor.flags |= 2;

                if ((sharedActor.facing > 90) && (sharedActor.facing < 270))
                    sharedActor.flags |= 1;

                // For a target at another height: beyond 2560 horizontally, pushSpeed is speed
                // scaled by height gap over distance, so speed 2048 with a gap of 1280 at distance
                // 5120 gives 512; closer targets get speed 0, all of it in pushSpeed, facing 270
                // and stage 2.
                if (nearest != null && nearest.posZ - posZ != 0) {
                    int dt = approxDistance(Game.controlled.posX - nearest.posX,
                            Game.controlled.posY - nearest.posY);

                    if (dt > 2560) {
                        sharedActor.pushSpeed = (sharedActor.speed * (nearest.posZ - Game.controlled.posZ))
                                / dt;

                        sharedActor.facing = Engine.normalizeAngle(Engine.angleTo(nearest.posX - Game.controlled.posX,
                                nearest.posY - Game.controlled.posY));
                    } else {
                        sharedActor.pushSpeed = sharedActor.speed;
                        sharedActor.speed = 0;
                        sharedActor.facing = 270;
                        sharedActor.posX = posX;
                        sharedActor.posY = posY;
                        sharedActor.stage = 2;
                    }
                    sharedActor.jumpSpeed = sharedActor.pushSpeed;
                }

                sharedActor.jumpSpeed = sharedActor.pushSpeed;
                sharedActor.layer = Game.tileAt(Engine.fromFixed(posX), Engine.fromFixed(posY));

                if (sharedActor.pushSpeed > 0) {
                    // This actor's own animation switches to 95, or to 96 for a shot with no
                    // horizontal speed.
                    if (sharedActor.speed == 0)
                        setAnim(96, -1);
                    else
                        setAnim(95, -1);

                    sharedActor.posZ = posZ + 14848;
                }

                sharedActor.layer = Game.tileAt(Engine.fromFixed(posX), Engine.fromFixed(posY));
                stage++;
            }

            // After the third shot stage resets and the actor stands.
            if (stage == 3) {
                stage = 0;
                resetTo(0);
            }
            break;

        case 145: {
            if (Engine.isKeyDown(5)) {
                // Key 5 lets go: facing flips first when the tests on attributes[9] and
                // attributes[10] pass, then moveKind 8 is queued on the current layer.
                if ((!linked.swingingRight
                        && linked.attributes[9] > 0
                        && linked.attributes[10] - linked.attributes[9] < 0x2000)
                        || ((linked.swingingRight
                                && linked.attributes[9] < 0
                                && linked.attributes[10] + linked.attributes[9] < 0x2000))) {
                    flipFacing();
                }
                requestAction(layer, 8, layer);
                setDirectionalAnimOnce(15);
                linked = null;
                break;
            }

            // Keys 3 and 4 boost the swing toward 180 or 0.
            if (Engine.isKeyDown(3))
                linked.boostSwing(180);
            else if (Engine.isKeyDown(4))
                linked.boostSwing(0);

            // The actor hangs from linked: x at its posX, y 10 below its top edge, z from
            // attributes[6] + 10 + attributes[3] minus linked.posY.
            int endX = linked.posX;
            int endY = linked.bounds[1] + Engine.toFixed(10);
            int endZ = Engine.toFixed(linked.attributes[6] + 10 + linked.attributes[3])
                    - linked.posY;
            setPosition(endX, endY, endZ);

            // Facing follows the swing: 0 while swingingRight, 180 otherwise.
            if (((!linked.swingingRight && facing != 180)
                    || (linked.swingingRight && facing != 0)))
                flipFacing();
            break;
        }

        case 150:
        case 151: {
            boolean landed = applyGravity();

            // The held item enters state 104 once height reaches 0; landing then ends in state
            // 152.
            if (posZ <= 0
                    && heldItem != null
                    && heldItem.state != 104)
                heldItem.resetTo(104);

            if (landed)
                resetTo(152);
            break;
        }

        case 155:
            // jumpSpeed decays by 7/8 per frame, so 1600 becomes 1400 then 1225; flag 0x10 is
            // cleared, and posY moves by minus the frame-scaled -3072 until the actor is 40
            // outside the view and enters state 20.
            Game.exiting = true;
            Game.showMessage((byte) 0, 0);
            speed = jumpSpeed;
            jumpSpeed = (jumpSpeed * 7) / 8;
            flags &= 0xffffffef;
            posY -= scaleByFrame(-3072);

            if (isOutsideView(40))
                resetTo(20);
            break;

        case 200:
        case 201:
            // Combo attacks face focusTarget when set and hit neighbours in the mask on every
            // frame of the state.
            if (focusTarget != null)
                faceCardinal(focusTarget.posX, focusTarget.posY);

            maskLow = -9214362637502963712L;
            maskHigh = 50331648L;
            notifyNeighbours(getAttackDamage());
            break;
        }

        // A kind-26 carried actor sits 14848 + 5120 above posZ and is removed when
        // Game.canInteractNow is false; with animation 29 it sits 5120 lower in y instead and is
        // removed once its stage counts down to 0.
        if (carried != null && carried.kind == 26) {
            if (carried.animId != 29) {
                carried.setPosition(posX, posY, posZ + 14848 + 5120);
                if (!Game.canInteractNow) {
                    carried.resetTo(-2);
                    carried = null;
                }
            } else {
                carried.setPosition(posX, posY - 5120, posZ);
                carried.stage -= Engine.frameDelta;
                if (carried.stage <= 0) {
                    carried.resetTo(-2);
                    carried = null;
                }
            }
        }

        // A ridden actor other than kind 3 sets this actor's height; on kind 3 the height set on
        // landing stays.
        if (linkedActor != null)
            if (linkedActor.kind != 3)
                posZ = linkedActor.posZ;

        // Outside states 110 and 113 the lifted actor follows: flag bit 1 copied, same facing,
        // 12800 above, then shaken.
        if (liftedActor != null)
            if ((state != 110) && (state != 113)) {
                liftedActor.flags &= 0xfffffffe;
                liftedActor.flags |= flags & 0x00000001;
                liftedActor.facing = facing;
                liftedActor.posX = posX;
                liftedActor.posY = posY + 1;
                liftedActor.posZ = posZ + 12800;
                updateShake();
            }

        updateGraceBlink();
        // touching moves into wasTouching and is cleared, so what sets it during the next frame
        // decides the next change test.
        wasTouching = touching;
        touching = false;

        clampToCameraZone();
        turnTarget = -1;
        inputOn = false;
        // Layer follows the tile only outside states 50 to 52 and only for tiers 0 to 15.
        if ((state != 51) && (state != 50) && (state != 52)) {
            byte t = Game.tileAt(Engine.fromFixed(posX), Engine.fromFixed(posY));
            if ((t >= 0) && (t <= 15))
                layer = t;
        }
    }

    final void updateHitRect() {
        // State 144 uses a fixed 5-unit square at the muzzle offset instead of the animation
        // frame's rectangle.
        if (state == 144) {
            if (hitRect == null)
                hitRect = new int[4];

            hitRect[0] = offsetX(5632);
            hitRect[1] = offsetY(2560);
            hitRect[2] = hitRect[0] + Engine.toFixed(5);
            hitRect[3] = hitRect[1] + Engine.toFixed(5);
            return;
        }

        loadFrameRect(animId, frame);
    }

    public final boolean isBusy() {
        if ((state == 20) || (state == 21) || (state == 22) || (state == 155))
            return true;
        return false;
    }

    public final int getReach() {
        // Height for standing on top of this actor: its kind's value 1, plus the lifted actor's
        // when one is carried.
        return liftedActor != null
                ? Engine.toFixed(Game.kindValue(liftedActor.kind, 1) + Game.kindValue(kind, 1))
                : Engine.toFixed(Game.kindValue(kind, 1));
    }

    /**
     * Rebuilds bounds by kind: kind 1 uses the hanging box in states 134 and 135 and otherwise the
     * default box, joined with a carried actor's box; kind 29 uses its own box; kind 47 takes the
     * base box moved up by posZ and narrowed by 5120 on each side. Other kinds leave bounds as
     * they were.
     */
    final int[] computeBounds() {
        if (bounds == null)
            bounds = new int[4];

        if (this.kind == 1) {
            if (state == 134 || state == 135)
                setBoundsFromBox(Actor.boxHanging);
            else if (liftedActor != null
                            && liftedActor.kind != -1
                            && liftedActor.kind != 98
                            && state != 110) {
                // union of the own box and the carried actor's box
                System.arraycopy(liftedActor.bounds, 0, boundsScratch, 0, boundsScratch.length);
                // The lifted actor's box is from before this frame's move, so it is shifted by
                // this actor's movement to line up with the new position.
                boundsScratch[0] += posX - lastX;
                boundsScratch[2] += posX - lastX;
                boundsScratch[1] += posY - lastY;
                boundsScratch[3] += posY - lastY;

                setBoundsFromBox(Actor.boxDefault);

                if (bounds[0] > boundsScratch[0])
                    bounds[0] = boundsScratch[0];

                if (bounds[2] < boundsScratch[2])
                    bounds[2] = boundsScratch[2];

                if (bounds[1] > boundsScratch[1])
                    bounds[1] = boundsScratch[1];

                if (bounds[3] < boundsScratch[3])
                    bounds[3] = boundsScratch[3];
            } else
                setBoundsFromBox(Actor.boxDefault);
        } else if (kind == 29) {
            setBoundsFromBox(Actor.boxPartner);
        } else if (kind == 47) {
            super.computeBounds();
            bounds[1] -= posZ;
            bounds[3] -= posZ;
            bounds[0] += 5120;
            bounds[2] -= 5120;
        }

        return bounds;
    }

    /**
     * Computes bounds at the last position, then restores posX and posY; bounds keeps the
     * last-position box.
     */
    public final void computeRestBounds() {
        int x = posX;
        int y = posY;

        posX = lastX;
        posY = lastY;

        computeBounds();
        posX = x;
        posY = y;
    }

    /**
     * Finds an actor through the search mask and acts by kind: kind 30 is switched, kinds 5 and 98
     * and kind -1 in state 0 are lifted, kind 22 gives an item, and other kind -1 actors go to
     * state 222. Returns whether anything happened; tick attacks when it did not.
     */
    public boolean tryInteract() {
        boolean interacted = false;
        long mask = -9223372035776839648L;
        long maskHi = 17179869184L;

        // Off the ground the low mask is zeroed, so only maskHi takes part in the search.
        if (posZ != 0) {
            mask = 0L;
        }

        Actor actor = findInMask(mask, maskHi);

        if (actor != null) {
            if (actor.kind == 30) {
                // A kind-30 actor in state 161 is refused while the kind-67 actor named by its
                // attributes[7] is in state 102 or 103.
                if (actor.state == 161) {
                    sharedActor = Game.findActor(actor.attributes[7]);
                    if (sharedActor != null && sharedActor.kind == 67
                            && (sharedActor.state == 102 || sharedActor.state == 103))
                        return false;
                }
                // States 136 and 138 are entered in one call, and linked is set only while the
                // message is sent.
                resetTo(136);
                linked = actor;
                resetTo(138);
                linked.onMessage(this, 0, 0, 0, 0);
                linked = null;
                interacted = true;
            } else if ((((actor.kind == 5) && (actor.state != 19))
                    || ((actor.kind == -1) && (actor.state == 0)))
                    && actor.state != 17) {
                // An actor that this one rides is not lifted.
                if (linkedActor != actor) {
                    resetTo(110);
                    liftedActor = actor;
                    liftedActor.resetTo(16);
                    // Lifting moves the actor over 5 steps to 12800 above the carrier. The flag
                    // clear makes it non-solid while carried.
                    liftedActor.setMoveTarget(posX, posY + 1, posZ + 12800, 5);
                    liftedActor.flags &= 0xffffefff;
                    interacted = true;
                }
            } else if ((actor.kind == 98) && (actor.state == 0)) {
                resetTo(110);
                liftedActor = actor;
                liftedActor.resetTo(16);
                liftedActor.setMoveTarget(posX, posY, posZ + 12800, 5);
                liftedActor.flags &= 0xffffefff;
                // A lifted kind 98 gets stage 4999 and is freed from its own link both ways.
                liftedActor.stage = 4999;
                if (liftedActor.linked != null) {
                    liftedActor.linked.linked = null;
                    liftedActor.linked = null;
                }
                interacted = true;
            } else if (actor.kind == 22) {
                if (actor.attributes[7] != -1) {
                    Game.item = Game.createItem(2);
                    Game.setItemField(Game.item, 3, 1, actor.attributes[7]);
                    Game.setItemField(Game.item, 3, 2, 2);
                    Game.showMessage((byte) 6, actor.attributes[6]);
                    onMessage(null, 26, 0, 0, 0);
                    interacted = true;
                }
            } else if ((actor.kind == -1)
                    && bounds[1] < actor.bounds[3]
                    && Game.lastInteractable != null
                    && (actor.carried == null || actor.elapsed >= 3000)) {
                actor.resetTo(222);
                interacted = true;
            }
        }
        return interacted;
    }

    public final int getAttackDamage() {
        // State 135 hits for 1000; every other state uses attackDamage.
        if (state == 135) {
            return 1000;
        }
        return attackDamage;
    }

    /**
     * Starts the attack for weaponIndex. Weapon 0 chains comboCodes: a press within 400 of the
     * last goes from 200 to 201 and then back to 200, while a later press restarts at 200. Returns
     * false when no weapon is selected.
     */
    public final boolean tryEngage() {
        if (weaponIndex == 0) {
            if (comboTimer > 0) {
                comboIndex++;

                if (comboIndex >= comboCodes.length)
                    comboIndex = 0;
            } else
                comboIndex = 0;

            resetTo(comboCodes[comboIndex]);
            Game.playSound(1, 10, 1);
            comboTimer = 400;
            return true;
        } else if (weaponIndex == 1) {
            resetTo(144);
            gauge = 0;
            stage = 0;
            return true;
        } else if (weaponIndex == 2) {
            resetTo(147);
            gauge = 0;
            return true;
        }
        return false;
    }

    public final void setProgress(int value, int maximum) {
        // Clamps value to maximum and shows the bar; values below 0 are not clamped.
        if (value > maximum)
            value = maximum;

        barVisible = true;
        barMax = maximum;
        barValue = value;
    }

    public final void clearProgress() {
        barVisible = false;
    }

    /**
     * Draws a 30 by 6 outline 15 left of and 60 above the screen position, 20 higher in state 111,
     * and fills 29 * value / maximum pixels, so gauge 1500 of 3000 fills 14; maximum must be
     * non-zero.
     */
    public final void drawProgressBar(Graphics graphics, int maximum, int value) {
        int barX = this.screenX - 15;
        int barY = this.screenY - 60;
        if (state == 111) {
            barY -= 20;
        }
        graphics.setColor(0);
        graphics.drawRect(barX, barY, 30, 6);
        graphics.setColor(0xff0000);
        Engine.fillRect(barX + 1, barY + 1, (29 * value) / maximum, 5);
    }

    public final void updateFrame() {
        // linked.stage is added before the base draw and subtracted after it. This raises the
        // sprite only for this frame and leaves screenY unchanged for the next frame.
        if (state == 134 || state == 135)
            screenY += linked.stage;

        super.updateFrame();

        if (state == 134 || state == 135)
            screenY -= linked.stage;

        if (barVisible) {
            drawProgressBar(Engine.graphics, barMax, barValue);
        }
    }

    /**
     * Looks for a tier to land on or step over, scanning the tile column through the box centre in
     * 20-unit steps. Facing 270 scans from the top edge toward smaller y, one tier higher per
     * step; any other direction scans from the bottom edge toward larger y, one tier lower per
     * step. Returns true once it has moved the actor or set grounded, false when the scan runs
     * out.
     */
    public final boolean scanVertical(int direction) {
        int left = Engine.fromFixed(bounds[0]);
        int top = Engine.fromFixed(bounds[1]);
        int right = Engine.fromFixed(bounds[2]);
        int bottom = Engine.fromFixed(bounds[3]);

        int centerX = left + ((right - left) >> 1);

        if (direction == 270) {
            int x = centerX;
            int y = top;

            // targetTier is the tier a tile must have to line up at this step of the scan; offset
            // is how many tiers above the start that is.
            int targetTier = layer;
            int currentLayer = layer;
            int heightTiers = Engine.fromFixed(posZ) / 20;
            int count = 0;

            do {
                byte tile = Game.tileAt(x, y);
                int offset = targetTier - currentLayer;

                if (Actor.isEdgeTile(tile)) {
                    grounded = true;
                    return true;
                }
                if (tile == 23 || tile == 18) {
                    grounded = false;
                    return true;
                }

                if (tile >= 0 && tile <= 15) {
                    if (currentLayer == 18) {
                        moveToLayerShifted(direction, tile, 0, x, y);
                        return true;
                    }
                    // A lower tier in the first probed tile is moved to at once.
                    if (count == 0 && tile < targetTier) {
                        moveToLayer(direction, tile, x, y);
                        return true;
                    }
                    // A matching tier counts only if the actor is above it: with layer 2, posZ 50
                    // and a tier-3 tile at the second step, altitude is 50 - 20 = 30, above 4, so
                    // the actor moves onto tier 3 with its height lowered by 20.
                    if (tile == targetTier && offset >= 0) {
                        int altitude = Engine.fromFixed(posZ) - offset * 20;
                        if (!isInSpecialState()) {
                            if (altitude > 4) {
                                moveToLayerShifted(direction, tile, -(offset * 20), x, y);
                                return true;
                            }
                            // Rising with pushSpeed above 0 and offset above airSteps plus
                            // dropDelay, an onGround actor is set onto the tier with 50 of height
                            // left and enters state 105.
                            if (onGround && pushSpeed > 0 && offset > airSteps + dropDelay
                                    && altitude + 50 > 0) {
                                moveToLayerShifted(direction, tile, -(offset * 20 - 50), x, y);
                                resetTo(105);
                                return true;
                            }
                            grounded = true;
                            return true;
                        } else if (altitude > 4) {
                            moveToLayerShifted(direction, tile, -(offset * 20), x, y);
                            requestAction(tile, 2, tile);
                            return true;
                        } else {
                            grounded = true;
                            return true;
                        }
                    }
                }

                // In special states the scan stops at the actor's own height in tiers, otherwise
                // at tier 15.
                if (isInSpecialState() ? offset >= heightTiers : targetTier >= 15)
                    return false;

                y -= 20;
                targetTier++;
                count++;
            } while (true);
        }

        int x = centerX;
        int y = bottom;
        int targetTier = layer;
        int currentLayer = layer;
        int count = 0;

        do {
            byte tile = Game.tileAt(x, y);
            int offset = targetTier - currentLayer;

            if (Actor.isEdgeTile(tile)) {
                grounded = true;
                return true;
            }
            // Going down, tiles 23 and 18 are entered with the height raised by 20 per step
            // scanned, and grounded is cleared.
            if (tile == 23 || tile == 18) {
                grounded = false;
                moveToLayerShifted(direction, tile, count * 20, x, y);
                return true;
            }
            if (tile >= 0 && tile <= 15) {
                if (currentLayer == 18) {
                    moveToLayerShifted(direction, tile, 0, x, y);
                    return true;
                }
                // A tier at or below the start lands the actor if it is more than 4 above it, and
                // otherwise counts as ground.
                if (tile == targetTier && offset <= 0) {
                    int altitude = Engine.fromFixed(posZ) - offset * 20;
                    if (altitude > 4) {
                        moveToLayerShifted(direction, tile, -(offset * 20), x, y);
                        return true;
                    }
                    grounded = true;
                    return true;
                }
            }
            if (targetTier <= 0)
                return false;

            y += 20;
            targetTier--;
            count++;
        } while (true);
    }

    /**
     * Scans the tile column just past the leading edge at the box's middle height: first upward
     * through tiers for one to move onto, then, when canSeeAlong returns false, downward for a
     * tier or a tile 23 or 18 to drop into. Sets grounded and returns true once it has decided the
     * move.
     */
    public final boolean scanHorizontal(int direction) {
        int left = Engine.fromFixed(bounds[0]);
        int top = Engine.fromFixed(bounds[1]);
        int right = Engine.fromFixed(bounds[2]);
        int bottom = Engine.fromFixed(bounds[3]);
        int centerY = top + ((bottom - top) >> 1);

        int heightTiers = Engine.fromFixed(posZ) / 20;
        int x = (direction == 180) ? left : right;
        int y = centerY;

        int currentLayer = layer;
        int targetTier = layer;

        // On layer 18 any tier in the first probe is entered at once.
        if (layer == 18) {
            byte tile = Game.tileAt(x, y);
            if (tile >= 0 && tile <= 15) {
                moveToLayerShifted(direction, tile, 0, x, y);
                return true;
            }
        }

        int count = 0;

        do {
            byte tile = Game.tileAt(x, y);
            int offset = targetTier - currentLayer;

            if (tile >= 0 && tile <= 15) {
                if (onExitEdge) {
                    // With a locked facing, only the tier one lane above matches, and only if
                    // the actor is high enough.
                    if (offset + lane == tile) {
                        int altitude = Engine.fromFixed(posZ) - offset * 20;
                        if (altitude > 4) {
                            moveToLayerShifted(direction, tile, -(offset * 20), x, y);
                            return true;
                        }
                    }
                } else if (tile == targetTier && offset > 0) {
                    int altitude = Engine.fromFixed(posZ) - offset * 20;
                    if (isInSpecialState()) {
                        if (altitude > 4) {
                            moveToLayerShifted(direction, tile, -(offset * 20), x, y);
                            requestAction(tile, 2, tile);
                            return true;
                        }
                        break;
                    }
                    if (altitude > 4) {
                        moveToLayerShifted(direction, tile, -(offset * 20), x, y);
                        return true;
                    }
                }
            }

            // Special states scan up to the actor's height in tiers, other states up to 15 steps.
            if (isInSpecialState() ? offset >= heightTiers : count >= 15)
                break;

            y -= 20;
            targetTier++;
            count++;
        } while (true);

        // With canSeeAlong true the step is left to the caller with grounded set.
        grounded = Actor.canSeeAlong(currentLayer, x, centerY);

        if (grounded)
            return false;

        y = centerY;
        targetTier = currentLayer;

        do {
            byte tile = Game.tileAt(x, y);
            int offset = targetTier - currentLayer;

            // Dropping into tile 23 or 18 records in lane the tier where it was found; the
            // onExitEdge check above later matches against it.
            if ((tile == 23 && currentLayer != 23)
                    || (tile == 18 && currentLayer != 18)) {
                moveToLayerShifted(direction, tile, -(offset * 20), x, y);
                lane = currentLayer + offset;
                return true;
            }
            // A matching tier, or any tier when starting on 23, clears grounded; the actor moves
            // onto it only if more than 4 above.
            if (tile >= 0 && tile <= 15
                    && (tile == targetTier || (currentLayer == 23))) {
                int altitude = Engine.fromFixed(posZ);
                if (altitude > offset * 20 + 4)
                    moveToLayerShifted(direction, tile, -(offset * 20), x, y);
                grounded = false;
                return true;
            }
            if (targetTier <= 0) {
                grounded = true;
                return false;
            }

            y += 20;
        } while (--targetTier <= 15 && targetTier >= 0);

        return false;
    }

    /**
     * Looks for a ledge ahead to climb or a gap to cross, queuing a moveKind-0 action when found.
     * The first pass probes 20 units ahead and climbs tier by tier; the second probes 1 unit ahead
     * and walks forward over low ground. A slope tile under the feet ends the search.
     */
    public final boolean tryWallClimb(int direction) {
        int left = Engine.fromFixed(bounds[0]);
        int top = Engine.fromFixed(bounds[1]);
        int right = Engine.fromFixed(bounds[2]);
        int bottom = Engine.fromFixed(bounds[3]);
        int centerY = top + ((bottom - top) >> 1);

        int heightTiers = Engine.fromFixed(posZ) / 20;
        int x = (direction == 180) ? left - 20 : right + 20;

        int footTile = tileAtFoot();
        int y = centerY;
        int currentLayer = footTile;
        int targetTier = footTile;

        if (Actor.isSlope(footTile))
            return false;

        do {
            byte tile = Game.tileAt(x, y);
            int offset = targetTier - currentLayer;

            if (Actor.isSlope(tile)) {
                break;
            }

            // belowTile is read at the same height on the box edge itself; 17 there stops the
            // climb, and a matching tier ahead counts as a ledge only when the edge tile is lower.
            byte belowTile = Game.tileAt((direction == 180) ? left : right, y);

            if (belowTile == 17)
                break;

            if (tile >= 0 && tile <= 15 && tile == targetTier) {
                if (belowTile < targetTier) {
                    requestAction(footTile, 0, tile);
                    return true;
                }
                break;
            }

            if (targetTier >= 15)
                break;

            // For kind 1 with posZ 0, tryNudge sets onGround false, so airSteps 2 applies and
            // offsets 0 to 2 are checked before the loop stops.
            if (onGround && offset >= groundSteps + heightTiers)
                break;

            if (!onGround && offset >= airSteps + heightTiers)
                break;

            y -= 20;
            targetTier++;

        } while (true);

        x = (direction == 180) ? left - 1 : right + 1;
        y = centerY;

        currentLayer = footTile;
        targetTier = footTile;

        // Second pass: nothing to do when canSeeAlong accepts the step.
        if (Actor.canSeeAlong(currentLayer, x, y))
            return false;

        int count = 0;

        do {
            byte tile = Game.tileAt(x, y);

            if (tile != 23 && (tile != 18 || this.kind == 29)) {
                if (tile == 16 || (tile >= 0 && tile <= currentLayer)) {
                    // Reaching the starting layer after at least one step queues the crossing;
                    // finding it right at the edge returns false.
                    if (tile == currentLayer && Actor.isLayer(tile)) {
                        if (count != 0) {
                            requestAction(footTile, 0, tile);
                            return true;
                        }
                        return false;
                    }

                    // Low ground is crossed in 20-unit steps with count rising by 2 each, so
                    // climbSteps 3 allows steps at counts 0 and 2: two steps at most.
                    if (count < climbSteps) {
                        x += (direction == 180) ? -20 : 20;
                        count++;
                        count++;
                        continue;
                    }
                }

                // Blocked ahead: scan down from the edge for tile 23 or the matching tier, one
                // tier lower per 20 units, stopping at tier 0.
                x = (direction == 180) ? left - 1 : right + 1;
                y = centerY;
                targetTier = footTile;

                do {
                    byte altTile = Game.tileAt(x, y);
                    if (altTile == 23) {
                        requestAction(footTile, 0, altTile);
                        return true;
                    }
                    if (altTile >= 0 && altTile <= 15 && altTile == targetTier) {
                        requestAction(footTile, 0, altTile);
                        return true;
                    }
                    if (targetTier <= 0)
                        return false;

                    y += 20;
                    targetTier--;
                } while (true);
            }

            // Tile 23, or 18 for kinds other than 29, right ahead is entered at once.
            requestAction(footTile, 0, tile);
            return true;
        } while (true);
    }

    /**
     * Searches the column through the box centre for a tier to move to, queuing moveKind 0. Facing
     * 270 scans from above the top edge toward smaller y, one tier higher per 20 units, with the
     * same step limits as tryWallClimb; other directions scan from below the bottom edge toward
     * larger y, one tier lower per step.
     */
    public final boolean tryDropDown(int direction) {
        int left = Engine.fromFixed(bounds[0]);
        int top = Engine.fromFixed(bounds[1]);
        int right = Engine.fromFixed(bounds[2]);
        int bottom = Engine.fromFixed(bounds[3]);
        int centerX = left + ((right - left) >> 1);

        int footTile = tileAtFoot();
        int x = centerX;
        int y = 0;
        int currentLayer = footTile;
        int targetTier = footTile;
        int heightTiers = Engine.fromFixed(posZ) / 20;
        int count = 0;

        if (direction == 270) {
            y = top - 1;
            byte tile;
            while ((tile = Game.tileAt(x, y)) != 23 && (tile != 18 || this.kind == 29)) {
                if (Actor.isEdgeTile(tile))
                    return false;

                int offset = targetTier - currentLayer;

                if (tile >= 0 && tile <= 15) {
                    // A lower tier queues an action without returning and the scan goes on; once
                    // queueAction has entered state 50 or 51, later requests are ignored.
                    if (tile < targetTier)
                        requestAction(tile, 0, tile);
                    if (tile == targetTier) {
                        requestAction(currentLayer, 0, tile);
                        return true;
                    }
                }

                if (targetTier >= 15)
                    return false;
                if (onGround && offset >= groundSteps + heightTiers)
                    return false;
                if (!onGround && offset >= airSteps + heightTiers)
                    return false;

                y -= 20;
                targetTier++;
            }
            // Tile 23, or 18 for kinds other than 29, ends the upward scan and is entered.
            requestAction(currentLayer, 0, tile);
            return true;
        }

        y = bottom + 1;

        do {
            byte tile = Game.tileAt(x, y);

            if (tile == 23 || (tile == 18 && this.kind != 29)) {
                requestAction(currentLayer, 0, tile);
                return true;
            }

            if (Actor.isEdgeTile(tile))
                return false;

            // Going down, the starting layer only counts after at least one step.
            if (tile >= 0 && tile <= 15 && tile == targetTier && Actor.isLayer(tile)) {
                if (count != 0) {
                    requestAction(currentLayer, 0, tile);
                    return true;
                }
                return false;
            }

            if (targetTier <= 0)
                return false;

            y += 20;
            targetTier--;
            count++;
        } while (true);
    }

    public final int getMoveSpeed() {
        // Vertical facings launch at 1536, horizontal and diagonal ones at 1600.
        if (facing == 270 || facing == 90)
            return 1536;
        return 1600;
    }

    /**
     * Turns a moveKind into launch speeds: kind 1 and kind 29 have separate tables, moveKinds 5
     * and 6 mix in turnSpeed, and a moveKind missing from the table leaves speed and pushSpeed
     * unchanged.
     */
    public final void applyMoveMode(int moveKind) {

        if (this.kind == 1) {
            switch (moveKind) {
            case 0:
            case 1:
                speed = getMoveSpeed();
                pushSpeed = 3328;
                break;
            case 2:
                speed = getMoveSpeed();
                pushSpeed = 0;
                break;
            case 5:
                speed = getMoveSpeed() + turnSpeed;
                pushSpeed = 3328;
                break;
            case 6:
                speed = turnSpeed;
                pushSpeed = 3328;
                break;
            case 8:
                speed = 2048;
                pushSpeed = 2304;
                break;
            }
        } else if (this.kind == 29) {
            switch (moveKind) {
            case 0:
            case 1:
            case 3:
            case 4:
                speed = 1792;
                pushSpeed = 3072;
                break;
            case 2:
                speed = 1792;
                pushSpeed = 0;
                break;
            case 5:
                speed = 1792 + turnSpeed;
                pushSpeed = 3072;
                break;
            case 6:
                speed = turnSpeed;
                pushSpeed = 3072;
                break;
            }
        }

        // jumpSpeed keeps the launch speed; the air state restores speed from it every frame.
        jumpSpeed = speed;
    }

    /**
     * Queues an action with a delay offset of 0. While previewTurn holds skipCollide, requests are
     * dropped when turnMode is 1 and speed is 0 or less.
     */
    public final void requestAction(int currentTier, int newKind, int targetTier) {
        if (!skipCollide || speed > 0 || turnMode == 0)
            queueAction(currentTier, newKind, 0, targetTier);
    }

    /**
     * Starts a move from currentTier toward targetTier unless already in state 50 or 51. A turn
     * picks its own moveKind and state 51, kinds other than 0 and 1 go to state 51, and kinds 0
     * and 1 go to state 50, kind 0 saving the return point. offset becomes dropDelay, which
     * scanVertical's step-over check reads.
     */
    public final void queueAction(int currentTier, int newKind, int offset, int targetTier) {
        if (state == 50 || state == 51)
            return;

        boolean mustWait = true;

        // Kinds 1, 2 and 8, requested turns and kind-29 actors start at once; the rest wait for
        // pushTime.
        if (newKind == 2 || newKind == 1 || newKind == 8)
            mustWait = false;

        if (turnTarget != -1)
            mustWait = false;

        if (this.kind == 29)
            mustWait = false;

        // Standing against a step while walking builds pushTime. A climb or jump (kinds 0 and
        // others not marked immediate) starts only after more than 80 ms of pushing.
        if (state == 1)
            pushTime += Engine.frameDelta;

        if (!mustWait || pushTime > 80) {
            // During a turn a climb to a higher tier still waits for pushTime.
            if (turnTarget != -1 && targetTier >= 0 && targetTier <= 15) {
                if (currentTier < targetTier && pushTime <= 80)
                    return;
            }

            if (this.kind == 1) {
                if (posZ == 0)
                    onGround = false;
                else
                    onGround = true;
            }

            layer = currentTier;
            pushSpeed = 0;
            pushTime = 0;
            moveKind = newKind;

            if (turnTarget != -1) {
                // Mode 1 turns only start on facings 0 and 180 and keep the facing; mode 0 takes
                // turnTarget as the facing.
                if (turnMode != 1 || (facing == 180 || facing == 0)) {
                    if (turnMode != 1)
                        facing = turnTarget;

                    moveKind = pickTurnKind();
                    resetTo(51);

                    if (moveKind == 5)
                        setDirectionalAnimOnce(21);
                }
            } else if (newKind != 0 && newKind != 1) {
                resetTo(51);
            } else {
                if (newKind != 1) {
                    returnX = posX;
                    returnY = posY;
                }
                resetTo(50);
            }

            dropDelay = offset;
        }

        // Any queue attempt releases a kind-18 holder, even when no action started.
        if (linked != null && linked.kind == 18)
            linked.releaseHold();
    }

    /**
     * Special states are 125 to 128 for kind 1 and 110 and 111 for other kinds; the scans limit
     * their range to the actor's height in these states and queue moveKind 2 on a hit.
     */
    public final boolean isInSpecialState() {
        if (kind == 1) {
            if (state == 125 || state == 127 || state == 126 || state == 128)
                return true;
            return false;
        } else {
            if (state == 110 || state == 111)
                return true;
            return false;
        }
    }

    /**
     * Counts grace down and blinks through flag 8: while actionDelay is above 0, the flag is set
     * when actionDelay % 150 is over 100, so 1460 gives 110 and sets it while 1410 gives 60 and
     * clears it. Stunned actors and state 142 keep the flag as it is.
     */
    public final void updateGraceBlink() {
        actionDelay -= Engine.frameDelta;

        if (!stunned && state != 142) {
            if (actionDelay > 0 && actionDelay % 150 > 100) {
                flags |= 8;
                return;
            }

            flags &= 0xfffffff7;
        }
    }

    /**
     * Hands control to Game.partner only when interaction is allowed, a partner exists, the game
     * is not busy and grace has run out.
     */
    public final void tryHandOff() {
        if (Game.canInteractNow && Game.partner != null && !Game.busy) {
            if (actionDelay > 0)
                return;

            Game.partner.activate();
            Game.partner.facing = facing;
            Game.handOff(Game.partner, false, 0);
            Game.redraw = true;
            actionDelay = 0;
        }
    }

    /**
     * Hands control to this actor and rests the engine; ignored while grace is running.
     */
    public final void forceExit() {
        if (actionDelay > 0)
            return;

        Game.handOff(this, false, 0);
        Game.redraw = true;
        actionDelay = 0;
        Engine.rest();
    }

    /**
     * Adds the slot to the owned set and selects it; Game.weaponSlot gets the negated index.
     */
    public static void grantWeapon(int index) {
        weaponMask |= 1 << index;
        Game.weaponSlot = -index;
        weaponIndex = index;
        Game.redraw = true;
    }

    /**
     * Selects the next owned slot after the current one, wrapping through 4 slots and never
     * landing on slot 3. With slots 0 and 2 owned, 0 goes to 2 and 2 goes back to 0. If no other
     * slot is owned, the selection stays.
     */
    public static void cycleWeapon() {
        if (weaponMask <= 0) {
            weaponIndex = -1;
            return;
        }

        int index = weaponIndex + 1;

        // slot 3 is skipped
        if (index == 3)
            index++;

        while (index < 4 + weaponIndex) {
            int slot = index % 4;
            boolean owned = (1 << slot & weaponMask) != 0;

            if (owned && slot != weaponIndex) {
                weaponIndex = slot;
                break;
            }

            if (++index == 3)
                index++;
        }

        Game.redraw = true;
    }

    /**
     * Keeps the box inside the active camera zone when its attributes[7] is 4; flag values 1, 4, 2
     * and 8 in attributes[11] enable the left, right, top and bottom edges, the top edge 40 units
     * inside. The box is not rebuilt after the shift.
     */
    public final void clampToCameraZone() {
        if (Game.activeCameraZone != null
                && Game.activeCameraZone.attributes[7] == 4) {
            if ((Game.activeCameraZone.attributes[11] & 0x00000001) != 0
                    && bounds[0] < Game.activeCameraZone.bounds[0]) {
                posX += Game.activeCameraZone.bounds[0] - bounds[0];
            }

            if ((Game.activeCameraZone.attributes[11] & 0x00000004) != 0
                    && bounds[2] > Game.activeCameraZone.bounds[2]) {
                posX += Game.activeCameraZone.bounds[2] - bounds[2];
            }

            if ((Game.activeCameraZone.attributes[11] & 0x00000002) != 0
                    && bounds[1] < Game.activeCameraZone.bounds[1]
                            + Engine.toFixed(40))
                posY += Game.activeCameraZone.bounds[1]
                        + Engine.toFixed(40)
                        - bounds[1];

            if ((Game.activeCameraZone.attributes[11] & 0x00000008) != 0
                    && bounds[3] > Game.activeCameraZone.bounds[3])
                posY += Game.activeCameraZone.bounds[3] - bounds[3];
        }
    }

    /**
     * Returns 5 when the held direction key matches turnTarget and 6 otherwise; applyMoveMode adds
     * turnSpeed to the move speed for 5 and uses turnSpeed alone for 6.
     */
    public final int pickTurnKind() {
        if ((Engine.isKeyDown(3) && turnTarget == 180)
                || (Engine.isKeyDown(4) && turnTarget == 0)
                || (Engine.isKeyDown(1) && turnTarget == 270)
                || (Engine.isKeyDown(2) && turnTarget == 90))
            return 5;
        return 6;
    }
}
