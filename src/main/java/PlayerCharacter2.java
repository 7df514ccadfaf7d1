/**
 * Runs a player-controlled actor each frame through a numeric state machine in tick, which reads
 * engine keys, moves the actor and calls helpers to walk toward a linked actor, animate a swing
 * and interact. onMessage and onEvent take messages and state-change events from other actors and
 * set fields such as linked, linkedActor, ignoredTarget, turnTarget, forcedMove, paused and
 * partner, which tick reads. Near its end, tick clears turnTarget, forcedMove, paused and partner,
 * so those hold only until the next controlled tick finishes. Game-wide statics such as
 * Game.controlled, Game.editMode and Game.canInteractNow decide which branch tick takes.
 */
public final class PlayerCharacter2 extends PlayerCharacter {
    @Override
    public final void tick() {
        // updated is set before any early return, so every path through tick marks the actor,
        // including the walk, idle and edit-mode branches.
        updated = true;
        // In state 116 with a link, the actor only walks toward the link and skips input, timers
        // and the clean-up at the end of tick.
        if (state == 116 && linked != null) {
            walkToLinked();
            return;
        }
        // When another actor is controlled and input isn't locked, this one only copies its
        // linkedActor's height (unless that actor is kind 3) and does nothing else.
        if (Game.controlled != this && !Game.inputLocked) {
            if (linkedActor != null && linkedActor.kind != 3) {
                posZ = linkedActor.posZ;
            }
            return;
        }
        // Edit-mode grid movement honours one key per frame, checked in the order 3, 4, 1, 2, each
        // moving 20 units converted to fixed point; layer then follows the tile under the new
        // position only if isLayer accepts it.
        if (Game.editMode && Game.gridOn && Game.controlled == this) {
            if (Engine.isKeyDown(3)) {
                posX -= Engine.toFixed(20);
            } else if (Engine.isKeyDown(4)) {
                posX += Engine.toFixed(20);
            } else if (Engine.isKeyDown(1)) {
                posY -= Engine.toFixed(20);
            } else if (Engine.isKeyDown(2)) {
                posY += Engine.toFixed(20);
            }
            byte layerIndex = Game.tileAt(Engine.fromFixed(posX), Engine.fromFixed(posY));
            if (isLayer(layerIndex)) {
                layer = layerIndex;
            }
            return;
        }
        // Timers advance before the switch, so every state sees this frame's values.
        advanceTimers();
        switch (state) {
            case 0:
                // State 0: direction input goes to state 1. Otherwise key 5 tries an interaction,
                // and key 16 while Game.canInteractNow forces the hero out and drops a carried
                // kind-26 actor to state -2.
                if (readInputFacing(0)) {
                    resetTo(1);
                    break;
                }
                if (Engine.isKeyPressed(5)) {
                    tryInteract();
                    break;
                }
                if (Engine.isKeyPressed(16) && Game.canInteractNow) {
                    Game.hero.forceExit();
                    // Clearing the key keeps the same press from being handled again.
                    Engine.clearKey(16);
                    if (carried != null && carried.kind == 26) {
                        carried.resetTo(-2);
                        carried = null;
                    }
                }
                break;
            case 1:
                {
                // Facing is compared before and after reading input, so state 1 restarts only when
                // the direction changes, and no input at all returns to state 0.
                int prevFacing = this.facing;
                if (readInputFacing(0)) {
                    if (prevFacing != this.facing) {
                        resetTo(1);
                    }
                    break;
                }
                resetTo(0);
                break;
            }
            case 22:
                // The timer is started only when respawnTimer is 0, so staying in state 22 for
                // several frames doesn't restart it.
                if (Game.respawnTimer == 0) {
                    Game.startTimer(12);
                }
                break;
            case 51:
                {
                // State 51 moves at jumpSpeed under gravity; on landing, alignToLayer returning 23
                // leads to state 115 and any other value to state 52.
                speed = jumpSpeed;
                if (applyGravity()) {
                    if (alignToLayer() == 23) {
                        resetTo(115);
                        break;
                    }
                    resetTo(52);
                }
                break;
            }
            case 52:
                if (readInputFacing(0)) {
                    resetTo(1);
                }
                break;
            case 101:
                {
                // State 101 restarts itself with the opposite facing each time its animation ends;
                // from frame 3 on, holding key 5 requests action 3 on the current layer and plays
                // rotation 15.
                if (animationFinished()) {
                    flipFacing();
                    resetTo(101);
                }
                if (frame >= 3 && Engine.isKeyDown(5)) {
                    requestAction(layer, 3, layer);
                    setDirectionalAnimOnce(15);
                }
                break;
            }
            case 102: {
                // Holding key 5 in state 102 lets go: the player turns first if shouldTurn holds,
                // then requests action 4, and clearing linked ends the tracking below.
                if (Engine.isKeyDown(5)) {
                    boolean shouldTurn;
                    if (linked.swingingRight) {
                        // Turns only when the link moves away from the way the player faces and
                        // the sum or difference of attributes 10 and 9 stays under 8192. With
                        // swingingRight, attribute 9 = -100 and attribute 10 = 8000 give 7900, so a
                        // player facing 0 turns.
                        shouldTurn = linked.attributes[9] < 0
                                && linked.attributes[10] + linked.attributes[9] < 8192
                                && facing == 0;
                    } else {
                        // Mirror case for a link not swingingRight: positive attribute 9,
                        // difference under 8192 and facing 180.
                        shouldTurn = linked.attributes[9] > 0
                                && linked.attributes[10] - linked.attributes[9] < 8192
                                && facing == 180;
                    }
                    if (shouldTurn) {
                        flipFacing();
                    }
                    requestAction(layer, 4, layer);
                    setDirectionalAnimOnce(15);
                    linked = null;
                    break;
                }
                // Keys 3 and 4 push the swing toward 180 or 0, with key 3 winning if both are
                // down; with neither, forceDir is left 0 but isn't used because pushing is false.
                int forceDir;
                boolean pushing;
                if (Engine.isKeyDown(3)) {
                    forceDir = 180;
                    pushing = true;
                } else if (Engine.isKeyDown(4)) {
                    forceDir = 0;
                    pushing = true;
                } else {
                    pushing = false;
                    forceDir = 0;
                }
                if (pushing) {
                    linked.boostSwing(forceDir);
                }

                // The player hangs 10 units past the link's bounds[1] in Y, with height from
                // attributes 6 + 10 + 3 minus the link's posY. For attribute 6 = 40 and attribute
                // 3 = 0, tgtZ is toFixed(50) - linked.posY.
                int tgtY = linked.bounds[1] + Engine.toFixed(10);
                int tgtZ = Engine.toFixed(linked.attributes[6] + 10 + linked.attributes[3])
                        - linked.posY;
                setPosition(linked.posX, tgtY, tgtZ);
                // 0x5A00 is 23040. With angle 0 the raw value is 11520 either way, so 11520 * 5 /
                // 23040 = 2, and 2 + 24 = 26 is passed to setDirectionalAnimOnce.
                setSwingAnim(0x5A00, linked.attributes[9], linked.swingingRight);
                break;
            }
            // State 108 is a press gauge: each press of key 5 adds 500, each frame subtracts
            // frameDelta, and progress is shown out of 3000. For example, gauge 2800 with a press
            // and frameDelta 16 gives 3284, which goes to state 109 and sends message 0 to the
            // link; a value below 0 returns to state 0 instead.
            case 108: {
                if (linked != null) {
                    if (Engine.isKeyPressed(5)) {
                        gauge += 500;
                    }
                    gauge -= Engine.frameDelta;
                    setProgress(gauge, 3000);
                    if (gauge < 0) {
                        resetTo(0);
                        linked = null;
                        clearProgress();
                        break;
                    }
                    if (gauge > 3000) {
                        resetTo(109);
                        linked.onMessage(this, 0, 0, 0, 0);
                        linked = null;
                        clearProgress();
                    }
                }
                break;
            }
            case 110:
            case 111:
                // States 110 and 111 share this handling, and both numbers are passed to
                // updateHeading.
                updateHeading(110, 111, 3);
                if (linked != null && linked.kind == 18) {
                    // The offset shrinks as posZ nears riseLimit. The triangle wave adds a bob
                    // to the climb, and the X wave is centred by subtracting 128.
                    pushSpeed = 2048 * (riseLimit - posZ + Actor.triangleWave(2048, 2000))
                        / riseLimit;
                    posZ += Actor.scaleByFrame(pushSpeed);
                    posX += Actor.triangleWave(256, 1200) - 128;
                }
                break;
            case 115:
                // Each frame of state 115 moves at the current jumpSpeed and then cuts it to 7/8
                // (1024 becomes 896), clears flag bit 0x10 and subtracts the frame-scaled -0x0C00
                // from posY, until isOffScreen leads to state 20.
                Game.exiting = true;
                Game.showMessage((byte) 0, 0);
                speed = jumpSpeed;
                jumpSpeed = jumpSpeed * 7 / 8;
                flags &= ~0x10;
                posY -= Actor.scaleByFrame(-0x0C00);
                if (isOffScreen()) {
                    resetTo(20);
                }
                break;
            default:
                break;
        }
        // A carried kind-26 actor is kept 0x3200 (12800) fixed-point units from the player in Y at
        // the same X and Z, and drops to state -2 once interaction is no longer allowed.
        if (carried != null && carried.kind == 26) {
            carried.setPosition(posX, posY - 0x3200, posZ);
            if (!Game.canInteractNow) {
                carried.resetTo(-2);
                carried = null;
            }
        }
        // This repeats the height copy after this frame's movement, so the player stays level with
        // the linked actor.
        if (linkedActor != null && linkedActor.kind != 3) {
            posZ = linkedActor.posZ;
        }
        clampToCameraZone();
        updateGraceBlink();
        // These one-frame values are cleared on every controlled tick, so onMessage must set them
        // again for them to count in the next frame.
        turnTarget = -1;
        forcedMove = false;
        paused = false;
        partner = null;
        byte layerIndex;
        // Layer follows the tile under the player only outside states 50, 51 and 52, and only for
        // tile values 0 to 15; the lookup sits inside the condition, so it is skipped in those
        // states.
        if (state != 51 && state != 50 && state != 52
                && (layerIndex = Game.tileAt(Engine.fromFixed(posX), Engine.fromFixed(posY))) >= 0
                && layerIndex <= 0x0F) {
            layer = layerIndex;
        }
    }

    /**
     * Beyond 7680 units by approxDistance, the player walks toward the link at 1280, raised by
     * half to 1920 past 25600; within 7680 it stops and plays rotation 0 with -1.
     */
    private void walkToLinked() {
        int dist;
        if ((dist = Actor.approxDistance(posX - linked.posX, posY - linked.posY)) > 7680) {
            speed = 1280;
            if (dist > 25600) {
                speed += speed >> 1;
            }
            faceToward(linked.posX, linked.posY);
            setDirectionalAnimOnce(3);
        } else {
            speed = 0;
            setDirectionalAnim(0, -1);
        }
    }

    /**
     * Splits the span into five bands, places the swing angle in one of them and adds 24;
     * rightward measures the angle from the centre, and otherwise the mirrored value span minus
     * that is used.
     */
    private void setSwingAnim(int span, int angle, boolean rightward) {
        int raw;
        if (rightward) {
            // Example: span 23040 and angle 4608 give 4608 + 11520 = 16128 swinging right, and
            // 16128 * 5 / 23040 = 3, so the rotation is 27.
            raw = angle + (span >> 1);
        } else {
            raw = span - (angle + (span >> 1));
        }
        int result = raw * 5 / span;
        result += 24;
        // Forces facing to 180 when the link is not swingingRight and to 0 when it is.
        if (!linked.swingingRight && facing != 180 || linked.swingingRight && facing != 0) {
            flipFacing();
        }
        setDirectionalAnimOnce(result);
    }

    @Override
    public final void onMessage(Actor sender, int msg, int x, int y, int value) {
        // Message 4 from a kind-55 sender in state 1 or 104 links the player to it. If both are at
        // height 0, the player snaps to x, y. If instead the sender is at attributes 8 × 20 units
        // and forcedMove was set, the player takes the sender's height and adds it to posY.
        if (msg == 4) {
            if (sender == null) {
                return;
            }
            switch (sender.kind) {
                case 3:
                    return;
                case 55:
                    if (state == 1 || state == 104) {
                        if (posZ == 0 && sender.posZ == 0) {
                            posZ = sender.posZ;
                            linkedActor = sender;
                            posX = x;
                            posY = y;
                            resetTo(0);
                        } else if (posZ == 0 && sender.posZ == Engine.toFixed(sender.attributes[8] * 20) && forcedMove) {
                            posZ = sender.posZ;
                            posY += posZ;
                            linkedActor = sender;
                            resetTo(0);
                            return;
                        }
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        // Messages 104 and 108 set the same turn target and speed and differ only in turnMode, 0
        // or 1.
        if (msg == 104) {
            turnTarget = value;
            turnSpeed = x;
            turnMode = 0;
            return;
        }
        if (msg == 108) {
            turnTarget = value;
            turnSpeed = x;
            turnMode = 1;
            return;
        }
        // Message 0 is ignored in state 51, when not controlled, in states 20 to 22, or while
        // actionDelay is non-negative. Otherwise the player faces the sender and loses value
        // health: health 3 with value 3 leaves 0, which leads to state 20 instead of 103.
        if (msg == 0) {
            if (state == 51 || Game.controlled != this) {
                return;
            }
            if ((state <= 22 && state >= 20) || actionDelay >= 0) {
                return;
            }
            faceCardinal(sender.posX, sender.posY);
            health -= value;
            if (health > 0) {
                resetTo(103);
            } else {
                resetTo(20);
            }
            Game.redraw = true;
            return;
        }
        if (msg == 106) {
            forcedMove = true;
            return;
        }
        if (msg == 202) {
            paused = true;
            partner = sender;
            return;
        }
        // Messages 200 and 201 grab a sender whose attribute 6 is within 20 units of the player's
        // height, e.g. height 30 against 45. The grab is skipped when already in that state or
        // when the sender is ignoredTarget, which event 10 clears for states 0 and 52.
        if (msg == 200) {
            if (state != 101
                    && ignoredTarget != sender
                    && Math.abs(Engine.fromFixed(posZ) - sender.attributes[6]) < 20) {
                resetTo(101);
                int hangHeight = Engine.toFixed(sender.attributes[6] + 10);
                setPosition(sender.posX, sender.posY + hangHeight, hangHeight);
                ignoredTarget = sender;
            }
            return;
        }
        if (msg == 201) {
            if (state != 102
                    && ignoredTarget != sender
                    && Math.abs(Engine.fromFixed(posZ) - sender.attributes[6]) < 20) {
                resetTo(102);
                int hangHeight = Engine.toFixed(sender.attributes[6] + 10);
                setPosition(sender.posX, sender.posY + hangHeight, hangHeight);
                ignoredTarget = sender;
                // Message 201 also makes the sender the link and starts its swing from the current
                // facing, which state 102 then follows.
                linked = sender;
                linked.startSwing(facing);
            }
            return;
        }
        // Message 100 from kind 18 sets riseLimit to value × 20 + 4 units in fixed point, e.g.
        // value 2 gives toFixed(40) + toFixed(4), and starts state 110 with layer taken from
        // lastX, lastY.
        if (msg == 100) {
            if (sender.kind == 18) {
                linked = sender;
                riseLimit = Engine.toFixed(value * 20);
                riseLimit += Engine.toFixed(4);
                resetTo(110);
                layer = Game.tileAt(Engine.fromFixed(lastX), Engine.fromFixed(lastY));
            }
            return;
        }
        // Message 101 from kind 18 requests action 2 on the tile under the sender and drops the
        // link.
        if (msg == 101) {
            if (sender.kind == 18) {
                lastTile = Game.tileAt(Engine.fromFixed(sender.posX), Engine.fromFixed(sender.posY));
                requestAction(lastTile, 2, lastTile);
                linked = null;
            }
            return;
        }
        // Message 5 from kind 55 ends linkedActor. If the sender is raised and the player stands
        // on the sender's layer, action 1 is requested; otherwise the height moves back into posY
        // and layer grows by height / 20, e.g. 40 units add 2.
        if (msg == 5 && sender.kind == 55) {
            if (sender.posZ != 0) {
                lastTile = Game.tileAt(Engine.fromFixed(posX), Engine.fromFixed(posY));
                if (lastTile == sender.layer) {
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
        }
    }

    @Override
    public final void onEvent(int event, int value) {
        if (event == 10) {
            switch (value) {
                case 0:
                    // Rounds facing to the nearest multiple of 90: 140 gives 185 / 90 * 90 = 180,
                    // and 130 gives 90.
                    facing = (facing + 45) / 90 * 90;
                    ignoredTarget = null;
                    return;
                case 1:
                    return;
                case 22:
                    Game.showMessage((byte) 18, actorId);
                    return;
                case 51:
                    applyMoveMode(moveKind);
                    linkedActor = null;
                    return;
                case 52:
                    ignoredTarget = null;
                    return;
                case 103:
                    // actionDelay 1500 makes damage messages ignored while it stays non-negative.
                    actionDelay = 1500;
                    return;
                case 116:
                    flags &= ~0x10;
                    return;
                default:
                    return;
            }
        }
        if (event == 3) {
            tableIndex = 8;
            onGround = false;
            groundSteps = -1;
            airSteps = 1;
            climbSteps = 4;
            return;
        }
        // Apart from events 10 and 3, only event 18 has an effect, and only with value 116, where
        // it sets flag bit 0x10; event 10 with 116 and state 115 clear that bit.
        if (event != 18) {
            return;
        }
        switch (value) {
            case 1:
                return;
            case 116:
                flags |= 0x10;
                return;
            default:
                return;
        }
    }

    public final boolean tryInteract() {
        // A single-bit mask is searched when on the ground and an empty mask when raised. A
        // kind-30 actor is skipped only when it is in state 161 and its attribute-7 actor is kind
        // 67 in state 102 or 103.
        long mask = 1073741824L;
        if (posZ != 0) {
            mask = 0L;
        }
        Actor actor;
        if ((actor = findInMask(mask, 0L)) != null && actor.kind == 30) {
            if (actor.state == 161) {
                sharedActor = Game.findActor(actor.attributes[7]);
                if (sharedActor != null && sharedActor.kind == 67 && (sharedActor.state == 102 || sharedActor.state == 103)) {
                    return false;
                }
            }
            // State 107 is immediately replaced by 109, and the found actor gets message 0 with
            // this player as sender.
            resetTo(107);
            linked = actor;
            resetTo(109);
            linked.onMessage(this, 0, 0, 0, 0);
            linked = null;
            // If the actor is in state 162 and message 202 arrived this frame, the partner, hero
            // and carried actor are reset as on key 16, and the message-202 sender goes to state
            // -2. Every path returns false.
            if (actor.state == 162 && paused) {
                Game.partner.resetTo(0);
                Game.hero.forceExit();
                Engine.clearKey(16);
                if (carried != null && carried.kind == 26) {
                    carried.resetTo(-2);
                    carried = null;
                }
                if (partner != null) {
                    partner.resetTo(-2);
                }
            }
        }
        return false;
    }

    @Override
    public final int speedForPace(int pace) {
        int speedValue = speed;
        // Besides returning 1792 for pace 0, 768 for pace 3 or the current speed for any other
        // pace, this records the tile under the player in lastTile.
        lastTile = Game.tileAt(Engine.fromFixed(posX), Engine.fromFixed(posY));
        if (pace == 0) {
            speedValue = 1792;
        } else if (pace == 3) {
            speedValue = 768;
        }
        return speedValue;
    }
}
