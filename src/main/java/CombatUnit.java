/*
 * Runs the enemy units: tick() advances timers and then calls one of five AI routines chosen by
 * kind, and each routine is a switch over state that moves to another state through resetTo.
 * onMessage handles incoming messages: damage (id 0) lowers health and picks a survival or death
 * state, id 4 repositions the unit, and ids 25 and 28 toggle a flag for kind 13. onEvent handles
 * notifications on channels 18, 10 and 3; it counts kills, spawns projectiles and effects,
 * teleports the commander and sets each kind's tableIndex. These parts share static Game fields:
 * Game.controlled is the player, Game.leader is set once a commander fight starts, Game.enemyCount
 * and Game.killCount hold counts, and sharedActor holds the most recently spawned actor. Positions
 * are fixed point with 8 fractional bits, so n << 8 means n whole units.
 */
import javax.microedition.lcdui.Graphics;

// World entity that fights the player.
//
// Combat units have health, take damage from attacks, play attack
// animations, and each kind ticks its own AI state machine. The
// "engaged" flag (inCombat) is maintained by refreshEngaged() and setEngaged().
public class CombatUnit extends Actor {

	int health;
	int maxHealth;
	int attackDamage;

	boolean inCombat;

	int firstEngagedFrame;
	long lastUpdateTime = -1;

	public int actionDelay;
  public Actor liftedActor;
  public int attackSide;  // Attack pattern selected for the commander (0 or 1)

  // Runs the per-frame AI logic for this unit. Updates the update-pass
  // marker, advances timers, invokes the per-kind AI state-machine, and
  // decrements the action-delay timer.
  public void tick() {
    updated = true;
    advanceTimers();
    // Kinds not listed here run no AI, but their timers and actionDelay still advance.
    switch (kind) {
      case 16: updateCombatAi(); break;
      case 62: updateWalkerAi(); break;
      case 53: updateShooterAi(); break;
      case 63: updateCommanderAi(); break;
      case 13: updateSiegeAi(); break;
    }
    // Runs after the AI, so actionDelay can go negative. onMessage treats a value of 0 or more as
    // the grace window after a hit.
    actionDelay -= Engine.frameDelta;
  }

  // Returns the damage this unit's blows deal.
  public int getAttackDamage() {
    return attackDamage;
  }

  // Clears the pending hit masks when an attack frame passes without a hit.
  void clearAttack() {
    // Zeroes both 64-bit hit masks so that no target bits from this attack frame stay set.
    maskLow = 0L;
    maskHigh = 0L;
  }

  // Turns toward the player (or, when not engaged and in state 2, the secondary
  // target) and starts an attack once it is close enough. Returns true if an attack started.
  public boolean tryEngage() {
    Actor other;
    // The assignment inside the condition takes the player first. Game.secondaryTarget is used
    // only when there is no player, the unit is not engaged, and it is in state 2.
    if ((other = getPlayerUnit()) == null && !inCombat && state == 2) {
      other = Game.secondaryTarget;
    }
    int range = 32;
    // 32 whole units, shifted to fixed point for isWithin. The attack also waits until elapsed in
    // the current state is above 1000. State 4 is the attack state in updateCombatAi.
    if (elapsed > 1000 && other != null && isWithin(other.posX, other.posY, (range << 8))) {
      faceToward(other.posX, other.posY);
      faceCardinal(other.posX, other.posY);
      resetTo(4);
      return true;
    }
    return false;
  }

  // Updates the cached inCombat flag.
  public final boolean refreshEngaged() {
    // Overwrites the flag directly, so unlike setEngaged it does not record firstEngagedFrame or
    // clear the target.
    inCombat = canInteract(getPlayerUnit());
    return inCombat;
  }

  // Sets whether the unit is in an engaged/attack state. Returns 2 when disengaging, -1 otherwise (or when the flag was already set to the requested value).
  public final int setEngaged(boolean engaged) {
    int ret = -1;
    // A call with the value already held changes nothing and returns -1.
    if (engaged != inCombat) {
      if (engaged) {
        // Zero means never engaged. The first engagement frame is recorded once and is not cleared
        // on disengage.
        if (firstEngagedFrame == 0) {
          firstEngagedFrame = Engine.frameCounter;
        }
        if (getPlayerUnit() != null) {
          faceToward(getPlayerUnit().posX, getPlayerUnit().posY);
        }
      } else {
        ret = 2;
        // Disengaging also drops the movement target back to (0, 0).
        targetX = 0;
        targetY = 0;
      }
      inCombat = engaged;
    }
    return ret;
  }

  // Returns the player unit actor.
  public static Actor getPlayerUnit() {
    // Can be null; tryEngage and setEngaged check for that.
    return Game.controlled;
  }

  // Dispatches a semantic message to this unit's state machine.
  public void onMessage(Actor actor, int messageId, int x, int y, int damage) {
    // Message 7 is ignored for every kind.
    if (messageId == 7) {
      return;
    }
    if (messageId == 28) {
      // Messages 28 and 25 clear and set bit 0x8000, and only for kind 13.
      if (kind == 13) {
        flags &= ~0x8000;
      }
      return;
    }
    if (messageId == 25) {
      if (kind == 13) {
        flags |= 0x8000;
      }
      return;
    }
    if (messageId == 4) {
      // Message 4 changes only kind 16. Kind 63 returns at once, and other kinds fall through to
      // the end unchanged.
      if (kind == 16) {
        if (attributes[10] == 5) {
          // getAttrBounds fills boundsScratch as {minX, minY, maxX, maxY}, and a random point
          // inside it is picked to face.
          getAttrBounds();
          faceToward(Engine.randomRange(boundsScratch[0], boundsScratch[2]), Engine.randomRange(boundsScratch[1], boundsScratch[3]));
        }
        if (actor == null) {
          // With no sender, the unit moves to (x, y) unless attributes[10] is 2; in that case it
          // returns without moving or changing state.
          if (attributes[10] != 2) {
            posX = x;
            posY = y;
          }
          if (attributes[10] == 2) {
            return;
          }
          // Within 60 units of the player it attacks (state 4); otherwise it goes back to state 0.
          if (isWithin(Game.controlled.posX, Game.controlled.posY, 60 << 8)) {
            resetTo(4);
            return;
          }
          resetTo(0);
          return;
        }
        // A kind 5 sender in state 17 or 19 sends the unit to state 20, unless it is already in
        // states 20 to 22.
        if (actor.kind == 5 && (state < 20 || state > 22) && (actor.state == 17 || actor.state == 19)) {
          resetTo(20);
          return;
        }
        // Senders of kind 1 or 29 cause no change.
        if (actor.kind != 1 && actor.kind != 29 && state != 20) {
          resetTo(0);
          return;
        }
      } else if (kind == 63) {
        return;
      }
    } else if (messageId == 0) {
      // Damage grace: while actionDelay is 0 or more, hits are dropped except on kind 53, and on
      // kind 16 once 200 or less remains. Example: kind 16 hit sets 500, so a hit at 250 is
      // ignored and a hit at 150 lands.
      if (actionDelay >= 0) {
        if ((kind != 16 || actionDelay > 200) && kind != 53) {
          return;
        }
      }
      // Kind 13 struck by a kind 94 actor goes straight to state 20 and keeps its health.
      if (kind == 13 && actor != null && actor.kind == 94) {
        resetTo(20);
        return;
      }
      if (kind == 16 && state == 221) {
        return;
      }
      // The commander takes no damage from an actor while in its stage-2 state 108, its stage-3
      // state 111, or state 116.
      if (kind == 63 && actor != null && ((stage == 2 && state == 108) || (stage == 3 && state == 111) || state == 116)) {
        return;
      }
      health -= damage;
      // A survivor gets a fresh 500 grace, turns to the player and enters state 5, or 216 for kind
      // 16 with attributes[10] 5.
      if (health > 0) {
        if (kind == 16 && attributes[10] == 5) {
          actionDelay = 500;
          facePlayer();
          resetTo(216);
          return;
        }
        actionDelay = 500;
        facePlayer();
        resetTo(5);
        return;
      }
      clearAttack();
      // While kills are being counted, each death lowers Game.enemyCount. At zero, counting stops
      // and Game.lockedActor is activated and reset to state 0.
      if (Game.countingKills && --Game.enemyCount <= 0) {
        Game.countingKills = false;
        Game.lockedActor.activate();
        Game.lockedActor.resetTo(0);
      }
      // The sound is played except for kinds 13 and 62 and for hits from a kind 98 actor.
      if (kind != 13 && kind != 62 && actor.kind != 98) {
        Game.playSound(1, 8, 1);
      }
      // Health 0 or below always ends in state 20, which the channel 18 handler counts as a kill.
      resetTo(20);
    }
  }

  // Handle changes to internal state.
  public void onEvent(int channel, int value) {
    if (channel == 18) {
      switch (value) {
        case 20:
          // While a commander fight is active, each unit reaching state 20 also lowers
          // Game.enemyCount, so the commander's spawn of a replacement add at value 114 can fire
          // again.
          if (Game.leader != null) {
            Game.enemyCount--;
          }
          if (kind == 62) {
            Game.walkerDestroyed = true;
            Game.killCount++;
            break;
          }
          if (kind == 63) {
            // A commander with script id attributes[22] removes its linked actor and runs that
            // script before the kill is counted.
            if (attributes[22] != -1) {
              if (linked != null) {
                linked.resetTo(-2);
                linked = null;
              }
              Game.runScript(attributes[22]);
            }
            Game.killCount++;
            break;
          }
          Game.killCount++;
          break;
        // State 215 is where a kind 16 jump ends in updateCombatAi, and it also counts as a kill.
        case 215:
          Game.killCount++;
          break;
        case 5:
          facing = Actor.snap90(facing);
          break;
      }
      // After the shared switch, kind-specific handling below sees the same value again.
      if (kind == 63) {
        if (value == 113) {
          // Value 113 removes the carried kind 61 actor that state 113 spawned.
          if (carried != null && carried.kind == 61) {
            carried.resetTo(-2);
            carried = null;
          }
          return;
        }
        if (value == 114) {
          // Spawns one kind 1 unit at a random point in the attribute bounds, only when no enemies
          // remain. Incrementing the count keeps this to one unit at a time.
          if (Game.enemyCount < 1) {
            getAttrBounds();
            sharedActor = Game.spawnUnit(1, Engine.randomRange(boundsScratch[0], boundsScratch[2]), Engine.randomRange(boundsScratch[1], boundsScratch[3]), 0);
            sharedActor.sprite.setPalette(2);
            Game.enemyCount++;
          }
          return;
        }
        if (value == 109 || value == 116) {
          if (stage == 2 || stage == 3) {
            int steps;
            // Stage 3 picks from a farther range of steps than stage 2.
            if (stage == 3) {
              steps = Engine.randomRange(3, 7);
            } else {
              steps = Engine.randomRange(1, 6);
            }
            if (Engine.randomRange(0, 2) % 2 == 0) {
              // Teleports the commander 20 to 140 units (steps times 20) diagonally away from the
              // player. The coordinates below then clamp it into the visible area and keep Y at
              // least 240.
              posX = Game.controlled.posX + (steps * 20 << 8);
            } else {
              posX = Game.controlled.posX - (steps * 20 << 8);
            }
            if (Engine.randomRange(0, 2) % 2 == 0) {
              posY = Game.controlled.posY + (steps * 20 << 8);
            } else {
              posY = Game.controlled.posY - (steps * 20 << 8);
            }
            if (posX >> 8 > Game.cameraX + 240) {
              // The + operators bind tighter than <<, so the whole sum is shifted. Example:
              // cameraX 100 and a posX of 400 units clamps to 321 units.
              posX = Game.cameraX + 240 - 19 << 8;
            } else if (posX >> 8 < Game.cameraX) {
              posX = Game.cameraX << 8;
            }
            // Keeps Y at least 240 units. The camera clamp below runs afterwards and wins if the
            // two disagree.
            if (posY >> 8 < 240) {
              posY = 240 << 8;
            }
            if (posY >> 8 > Game.cameraY + 280) {
              posY = Game.cameraY + 280 << 8;
            } else if (posY >> 8 < Game.cameraY) {
              posY = Game.cameraY << 8;
            }
          }
          return;
        }
        if (value == 104) {
          // Only in stage 1, the commander jumps to one of the offset pairs stored from
          // attributes[23] on, added to the spawn point in attributes[2] and [3]. Slot 2 reads
          // attributes[27] and [28].
          if (stage == 1) {
            int slot;
            slot = Engine.randomRange(0, 4);
            posX = Engine.toFixed(attributes[2] + attributes[23 + (slot << 1)]);
            posY = Engine.toFixed(attributes[3] + attributes[24 + (slot << 1)]);
          }
          return;
        }
        if (value == 103) {
          return;
        }
      } else if (kind == 16) {
        if (value == 221) {
          // Value 221 drops the actor carried since the channel 10 value 221 spawn.
          if (carried != null) {
            carried.resetTo(-2);
            carried = null;
          }
          return;
        }
        if (value == 217) {
          return;
        }
      }
    } else if (channel == 10) {
      switch (value) {
        case 1:
          // Clears the bit 8 that state 113 sets on the commander's linked actor.
          if (kind == 63 && linked != null) {
            linked.flags &= ~8;
          }
          Actor actor;
          if ((actor = getPlayerUnit()) != null) {
            faceToward(actor.posX, actor.posY);
          }
          break;
        case 2:
          int[] rect;
          if (kind == 53) {
            // Kind 53 walks to one side: left of x 200 it heads to x 59 facing 0 with flag bit 1
            // cleared, otherwise to x 266 facing 180 with the bit set.
            if (posX < 200 << 8) {
              facing = 0;
              setTargetPos(59 << 8, posY, 0);
              flags &= ~1;
            } else {
              facing = 180;
              setTargetPos(266 << 8, posY, 0);
              flags |= 1;
            }
            break;
          }
          rect = getAttrBounds();
          // Outside its bounds the unit heads for their centre. Inside, it picks a random point
          // limited to 50 units from its current position on each axis. Example: at x 100 units, a
          // pick of 180 becomes 150.
          if (!pointInRect(posX, posY, getAttrBounds())) {
            setTargetPos((rect[0] + rect[2]) / 2, (rect[1] + rect[3]) / 2, 0);
          } else {
            int randomX;
            int randomY;
            randomX = Engine.randomRange(rect[0], rect[2]);
            randomY = Engine.randomRange(rect[1], rect[3]);
            randomX = Math.max(randomX, posX - (50 << 8));
            randomX = Math.min(randomX, posX + (50 << 8));
            randomY = Math.max(randomY, posY - (50 << 8));
            randomY = Math.min(randomY, posY + (50 << 8));
            setTargetPos(randomX, randomY, 0);
          }
          faceToward(targetX, targetY);
          break;
        case 4:
          // Value 4 does nothing for any kind.
          if (kind == 53) {
            break;
          }
          break;
        case 20:
          // Clears the bit that message 25 sets on kind 13.
          flags &= ~0x8000;
          boolean doFire;
          doFire = true;
          if (kind == 13) {
            if (attributes[11] == 1) {
              doFire = false;
            }
          } else if (kind == 16 && attributes[10] == 2) {
            doFire = false;
          } else if (kind == 16 && linked != null) {
            linked.resetTo(123);
            linked.setAnim(8, -1);
            linked.flags &= ~0x800;
            linked.pushSpeed = 10 << 8;
            linked.speed = 1 << 8;
            linked.facing = Engine.randomRange(0, 360);
            doFire = false;
          } else if (kind == 63) {
            doFire = false;
          }
          if (doFire) {
            Game.spawnEffect(0, 3, posX, posY, posZ);
          }
          break;
      }
      if (kind == 16) {
        if (value == 221) {
          // Spawns the carried actor 58 units above the unit. The channel 18 value 221 handler
          // removes it again.
          carried = Game.spawn(26, 11, posX, posY, posZ + (58 << 8));
          carried.stage = 2;
          carried.setAnim(13, -1);
          return;
        }
        if (value == 217) {
          return;
        }
      } else if (kind == 63) {
        if (value == 106) {
          return;
        }
        if (value == 5 && (state == 106 || state == 108) && linked != null) {
          // Fires a ring of 12 projectiles, one every 30 degrees and starting 20 units out, then
          // removes the linked actor. This happens only in states 106 or 108 while that actor
          // exists.
          for (int i = 0; i < 360; i += 30) {
            sharedActor = Game.spawn(61, 5, offsetXAt(i, 20 << 8), offsetYAt(i, 20 << 8));
            sharedActor.facing = i;
            sharedActor.speed = 4 << 8;
            sharedActor.setAnim(69, -1);
            sharedActor.stage = 1;
            sharedActor.flags |= 0x10;
          }
          linked.resetTo(-2);
          linked = null;
          return;
        }
      }
    } else if (channel == 3) {
      // Resets to state 0 facing 90, then sets the tableIndex for each kind. Kind 16 instead faces
      // 0 or 180 according to flag bit 1.
      inCombat = false;
      state = 0;
      facing = 90;
      switch (kind) {
        case 16:
          tableIndex = 4;
          facing = (flags & 1) == 0 ? 0 : 180;
          return;
        case 62:
          tableIndex = 14;
          break;
        case 53:
          tableIndex = 13;
          return;
        case 63:
          tableIndex = 15;
          return;
        case 13:
          tableIndex = 3;
          // Kind 13 with attributes[11] 1 goes to state 145, where updateSiegeAi deals damage to
          // its neighbours every frame.
          if (attributes[11] == 1) {
            resetTo(145);
            return;
          }
          break;
      }
    }
  }

  // Draws a small health bar above the sprite.
  public final void drawHealthBar(Graphics g, int offsetY) {
    // The outline is 30 by 4 pixels, centred on screenX and shifted by offsetY. The fill is inset
    // by one pixel.
    int barX = screenX - 15;
    int barY = screenY + offsetY;
    g.setColor(0);
    g.drawRect(barX, barY, 30, 4);
    g.setColor(16711680);
    // Bar width scales health into 29 pixels, e.g. health 50 of maxHealth 100 fills 14 pixels.
    // Callers must keep maxHealth non-zero, as updateFrame does.
    Engine.fillRect(barX + 1, barY + 1, 29 * health / maxHealth, 3);
  }

  // Per-frame entity advancement.
  public void updateFrame() {
    super.updateFrame();
    // The bar is drawn only when flag 0x10000 is set, flag 0x40000000 is clear, and the screen
    // state is not 2, 13 or 5.
    if ((flags & 0x10000) == 0
        || (flags & 0x40000000) != 0
        || Engine.screenState == 2
        || Engine.screenState == 13
        || Engine.screenState == 5) {
      return;
    }
    // State 20 is the death state, so dead units show no bar.
    if (inKindGroup(6) && state != 20) {
      // Skips the bar when maxHealth is zero, because drawHealthBar divides by it.
      if (maxHealth == 0) {
        return;
      }
      drawHealthBar(Engine.graphics, -60);
    }
  }

  // Moves the entity to its spawn position and triggers reset.
  public final void resetToSpawn() {
    // Attributes hold the spawn point in whole units. State 15 makes updateSiegeAi walk back there
    // with stepTowards.
    targetX = Engine.toFixed(attributes[2]);
    targetY = Engine.toFixed(attributes[3]);
    targetZ = 0;
    resetTo(15);
  }

  // Steps toward a 3D destination along the horizontal distance / height angle. Returns true if the destination was reached; otherwise returns false.
  public final boolean stepTowards(int destX, int destY, int destZ) {
    faceToward(destX, destY);
    boolean reached;
    // horizDist is the horizontal distance and heightDiff the height difference, in whole units.
    // Together they give the climb or dive angle, not a ground heading.
    int horizDist = Actor.approxDistance(destX - posX, destY - posY) >> 8;
    int heightDiff = destZ - posZ >> 8;
    reached = false;
    if (horizDist != 0 || heightDiff != 0) {
      // Angle of the (horizontal, vertical) vector. cos gives ground speed and sin gives vertical
      // speed, both scaled from the table rate.
      int pitch = Engine.normalizeAngle(Engine.angleTo(horizDist, heightDiff));
      int rate;
      // With a table rate of 0, the previous speed and pushSpeed carry over.
      if ((rate = tableValue(3)) != 0) {
        rate = Actor.scaleByFrame(rate);
        speed = Game.cos(pitch) * rate >> 8;
        pushSpeed = Game.sin(pitch) * rate >> 8;
      }
      posZ += Actor.scaleByFrame(pushSpeed);
      // Arrival checks only the X distance against one speed step, or posZ reaching or passing
      // below destZ. Either case snaps all three coordinates.
      if (Math.abs(destX - posX) < speed || posZ <= destZ) {
        posX = destX;
        posY = destY;
        posZ = destZ;
        reached = true;
      }
    }
    return reached;
  }

  // Keeps `range` units of horizontal distance to `target`. Returns 0 while backing off (too close), 1 while closing in, 2 when at range.
  public final int approachTarget(Actor target, int range, int step) {
    int diffX;
    boolean tooClose = Math.abs(diffX = target.posX - posX) < range;
    // Faces the target's X at the unit's own Y, so only the horizontal side matters.
    faceCardinal(target.posX, posY);
    // Stops only when within one step of the wanted range, so the unit can't jitter around it.
    // Example: range 80<<8, |diffX| 85<<8, step 3<<8 leaves 5<<8, still too far, so it keeps
    // closing in.
    if (Math.abs(Math.abs(diffX) - range) >= step) {
      // A negative speed moves the unit backwards, away from a target that is too close.
      speed = tooClose ? -step : step;
      return tooClose ? 0 : 1;
    }
    speed = 0;
    return 2;
  }

  // AI for combat units.
  public final void updateCombatAi() {
    // Looks up the linked actor once, with attributes[11] as its id, and puts it in state 126. The
    // end of this method then keeps it at the unit's position.
    if (linked == null && attributes[11] != -1) {
      linked = Game.findActor(attributes[11]);
      linked.flags |= 0x800;
      linked.resetTo(126);
    }
    // Once the leader is in states 20 to 22, every kind 16 unit deactivates itself.
    if (Game.leader != null
        && Game.leader.state >= 20
        && Game.leader.state <= 22) {
      deactivate(true);
      return;
    }
    switch (state) {
      case 0:
        // Fills boundsScratch, which heroInScratch tests.
        getAttrBounds();
        // Flag bit 31 forces the unit awake. Units with attributes[10] 0 also attack a player
        // within 60 units.
        if (Actor.heroInScratch() || (flags & 0x80000000) != 0) {
          if (attributes[10] == 5) {
            resetTo(220);
          } else {
            resetTo(1);
          }
        } else if (attributes[10] == 0 && isWithin(Game.controlled.posX, Game.controlled.posY, 60 << 8)) {
          resetTo(4);
        }
        break;
      case 1:
        // Chases the player at 1 unit per step until tryEngage starts an attack.
        speed = 1 << 8;
        if (tryEngage()) {
          break;
        }
        faceToward(getPlayerUnit().posX, getPlayerUnit().posY);
        break;
      case 2:
        if (tryEngage()) {
          break;
        }
        faceToward(targetX, targetY);
        if (isWithin(targetX, targetY, 6 << 8)) {
          // On reaching the target, tableValue(4) gives the next state.
          resetTo(tableValue(4));
        }
        break;
      case 202:
        faceToward(Game.secondaryTarget.posX, Game.secondaryTarget.posY);
        break;
      case 214:
        speed = jumpSpeed;
        // Falls with gravity at jumpSpeed and hits neighbours on the way down. When applyGravity
        // reports landing, it enters state 215.
        if (applyGravity(false, -512)) {
          resetTo(215);
        } else {
          notifyNeighbours(getAttackDamage());
        }
        break;
      case 204:
        applyGravity(false, -512);
        break;
      case 5:
        if (animationFinished() && pendingAction == -1) {
          // When the animation ends with no action queued, it queues 18 if randomRange(0, 7)
          // returns 0, and 4 otherwise.
          if (Engine.randomRange(0, 7) < 1) {
            pendingAction = 18;
          } else {
            pendingAction = 4;
          }
        }
        break;
      case 18:
        if (speed != 0) {
          speed = 0;
        }
        if (pendingAction == -1) {
          // Stops, then queues state 202 (facing the secondary target) when randomRange(0, 3)
          // returns 0, and chasing (state 1) otherwise.
          if (Engine.randomRange(0, 3) < 1) {
            pendingAction = 202;
          } else {
            pendingAction = 1;
          }
        }
        break;
      case 4:
        maskLow = 536870914L;
        // Hit bits are cleared on frame 0 or below, or when the notify reports no hit.
        if (frame <= 0 || !notifyNeighbours(getAttackDamage())) {
          clearAttack();
        }
        if (kind == 16) {
          // Until the attack animation ends, state 4 is re-entered each frame. The first end
          // raises stage to 1, which resets stage and sends the unit to state 18.
          if (animationFinished()) {
            stage++;
          }
          if (stage >= 1) {
            stage = 0;
            resetTo(18);
          } else {
            resetTo(4);
          }
        }
        break;
      case 217:
        faceToward(getPlayerUnit().posX, getPlayerUnit().posY);
        // Uses bounds scaled by 2, so the hero can stay in contact over a wider area than the
        // patrol bounds.
        getScaledBounds(2);
        if (!Actor.heroInScratch()) {
          resetTo(220);
          break;
        }
        maskLow = 536870914L;
        notifyNeighbours(getAttackDamage());
        break;
      case 220:
        speed = 1 << 8;
        getAttrBounds();
        // refreshEngaged runs first and updates inCombat every frame, even when the hero check
        // fails.
        if (refreshEngaged() && Actor.heroInScratch()) {
          faceToward(getPlayerUnit().posX, getPlayerUnit().posY);
          resetTo(217);
          break;
        }
        // Outside its bounds the unit faces a random point inside them, so its speed of 1 walks it
        // back.
        if (!pointInRect(posX, posY, getAttrBounds())) {
          faceToward(Engine.randomRange(boundsScratch[0], boundsScratch[2]), Engine.randomRange(boundsScratch[1], boundsScratch[3]));
          break;
        }
        break;
      case 201:
        maskLow = 536870914L;
        notifyNeighbours(getAttackDamage());
        break;
    }
    if (linked != null && linked.state == 126) {
      linked.setPosition(posX, posY, posZ);
    }
  }

  // Behaviour for walker-type combat units.
  public final void updateWalkerAi() {
    // Attribute 11 modes 4 to 7 fly a scripted path. The other modes use the ground logic further
    // down.
    if (attributes[11] == 4
        || attributes[11] == 7
        || attributes[11] == 5
        || attributes[11] == 6) {
      if (attributes[11] == 6) {
        pushSpeed = Plane.climbRate - 256;
      } else {
        pushSpeed = Plane.climbRate + 48;
      }
      switch (state) {
        case 0:
          getAttrBounds();
          // The path starts once the unit's bounds overlap the view. Each flightPaths row is a
          // list of (x, z) pairs, with stage as the read cursor: the first pair is the start point
          // and the next pair the first target.
          if (Actor.rectsOverlap(boundsScratch, Game.viewRect)) {
            resetTo(108);
            stage = 0;
            timers[0] = 0;
            posX = Engine.toFixed(Game.flightPaths[attributes[10]][stage++]);
            posZ = Engine.toFixed(Game.flightPaths[attributes[10]][stage++]);
            if (attributes[11] == 6) {
              posY = Game.anchorActor.posY;
            } else {
              // Mode 6 flies level with the anchor actor. The other modes fly 90 units behind it
              // in Y.
              posY = Game.anchorActor.posY - (90 << 8);
            }
            speed = 8 << 8;
            targetX = Engine.toFixed(Game.flightPaths[attributes[10]][stage++]);
            targetZ = Engine.toFixed(Game.flightPaths[attributes[10]][stage++]);
            faceTarget(targetX, targetZ);
          }
          break;
        case 108:
          // A waypoint counts as reached within one speed step plus one unit. When the cursor has
          // used the whole row, the unit is removed. The row length must stay even, because each
          // waypoint read takes two entries.
          if (Actor.approxDistance(posX - targetX, posZ - targetZ) <= speed + Engine.toFixed(1)) {
            if (stage >= Game.flightPaths[attributes[10]].length) {
              resetTo(-2);
              return;
            }
            resetTo(109);
          }
          break;
        case 109:
          targetX = Game.anchorActor.posX;
          targetZ = Game.anchorActor.posZ;
          // Hovers while tracking the anchor actor's position until 600 has elapsed.
          if (elapsed >= 600) {
            resetTo(110);
          }
          break;
        case 110:
          if (timers[0] < 15) {
            // Fires for 15 frames of timers[0]. Modes 4 and 7 shoot at counts 0, 5 and 10, three
            // shots in all, then the unit moves to the next waypoint.
            if ((attributes[11] == 4 || attributes[11] == 7) && timers[0] % 5 == 0) {
              sharedActor = Game.spawn(94, 5, posX, posY, posZ + 0);
              sharedActor.setAnim(57, -1);
              sharedActor.steerTo(-256, targetX, targetZ);
            }
            timers[0]++;
          } else {
            timers[0] = 0;
            resetTo(108);
            speed = 8 << 8;
            targetX = Engine.toFixed(Game.flightPaths[attributes[10]][stage++]);
            targetZ = Engine.toFixed(Game.flightPaths[attributes[10]][stage++]);
            faceTarget(targetX, targetZ);
          }
          break;
      }
      return;
    }
    // Rises by pushSpeed only while it is positive and the unit is below the camera's top edge.
    if (pushSpeed > 0 && posY > Engine.toFixed(Game.cameraY)) {
      posZ += Actor.scaleByFrame(pushSpeed);
    }
    switch (state) {
      case 0:
        if (attributes[11] == 2 || attributes[11] == 3) {
          // Modes 2 and 3 wait until the unit passes 280 units below the camera top. They then
          // switch to state 1, moving at heading 270 with speed 6 and rising speed 3.
          if (posY > Engine.toFixed(Game.cameraY + 280)) {
            resetTo(1);
            flags &= ~8;
            facing = 270;
            speed = 6 << 8;
            pushSpeed = 3 << 8;
            setAnim(1, -1);
            break;
          }
          speed = 0;
          break;
        }
        speed = 1 << 8;
        facing = 270;
        if (posY > Engine.toFixed(Game.cameraY + 280)) {
          resetTo(-2);
          break;
        }
        // Mode 0 shoots on every eighth frame since startTime, once more than 140 units into view.
        // After three shots it switches to mode 1 and stops firing.
        if (attributes[11] == 0 && posY > Engine.toFixed(Game.cameraY + 140) && (Engine.frameCounter - startTime) % 8 == 1) {
          sharedActor = Game.spawn(94, 5, posX, posY, posZ + 0);
          sharedActor.setAnim(57, -1);
          sharedActor.steerTo(256, getPlayerUnit().posX, getPlayerUnit().posZ);
          stage++;
          if (stage >= 3) {
            stage = 0;
            attributes[11] = 1;
          }
        }
        break;
      case 1:
        // Once modes 2 and 3 leave through the top, the unit returns to its spawn X in mode 0 and
        // starts again from state 0.
        if ((attributes[11] == 2 || attributes[11] == 3) && posY < Engine.toFixed(Game.cameraY)) {
          speed = 1 << 8;
          pushSpeed = -(3 << 8);
          facing = 270;
          attributes[11] = 0;
          posX = Engine.toFixed(attributes[2]);
          resetTo(0);
        }
        break;
    }
    if ((attributes[11] == 0 || attributes[11] == 1) && posY > Engine.toFixed(Game.cameraY)) {
      // Attribute 12 values 1 and 2 turn visible mode 0 and 1 units to heading 180 or 0. Value 2
      // also sets flag bit 1. This is reapplied every frame.
      switch (attributes[12]) {
        case 1:
          setAnim(2, -1);
          facing = 180;
          speed = 5 << 8;
          pushSpeed = 2 << 8;
          break;
        case 2:
          setAnim(2, -1);
          flags |= 1;
          facing = 0;
          speed = 5 << 8;
          pushSpeed = 2 << 8;
          break;
      }
    }
  }

  // Behaviour for shooter-type combat units.
  public final void updateShooterAi() {
    switch (state) {
      case 0:
        getAttrBounds();
        if (Actor.playerInScratch()) {
          resetTo(4);
          faceToward(Game.controlled.posX, Game.controlled.posY);
        }
        break;
      case 2:
        if (posX < 200 << 8) {
          setTargetPos(59 << 8, posY, 0);
        } else {
          setTargetPos(266 << 8, posY, 0);
        }
        faceToward(targetX, targetY);
        if (isWithin(targetX, targetY, 6 << 8)) {
          resetTo(4);
          faceToward(200 << 8, posY);
          // The animation index rises by one for every 15 of attributes[10]. Example: 30 selects
          // animation 16.
          setAnim(14 + (attributes[10] / 15), -1);
        }
        break;
      case 12:
        getAttrBounds();
        // A cooldown state: the unit attacks again only after 3000 has elapsed and the player is
        // in bounds.
        if (Actor.playerInScratch() && elapsed >= 3000) {
          resetTo(4);
          faceToward(Game.controlled.posX, Game.controlled.posY);
        }
        break;
      case 4:
        int dist;
        // Resets startTime when the frame counter is behind it, so the modulo below stays
        // non-negative.
        if (Engine.frameCounter < startTime) {
          startTime = Engine.frameCounter;
        }
        // Fires every fifth frame since startTime, after a 10 damage hit on neighbours.
        if ((Engine.frameCounter - startTime) % 5 == 1) {
          maskLow = 536870914L;
          maskHigh = 0;
          notifyNeighbours(10);
          maskLow = 536870914L;
          maskHigh = 0;
          if (attributes[10] == 100 || stage % 3 == 0) {
            faceToward(Game.controlled.posX, Game.controlled.posY);
          }
          sharedActor = Game.spawn(93, 5, offsetX(256 * 10), offsetY(256 * 10), posZ + (38 << 8));
          if (attributes[10] == 100) {
            // Attribute 10 value 100 sweeps: the shot heading is 45 or 225 plus stage. The other
            // value aims at the player, with the player's Z subtracted from its Y.
            facing = (facing <= 180 ? 45 : 225) + stage;
            sharedActor.facing = facing % 360;
          } else {
            sharedActor.facing = Engine.normalizeAngle(Engine.angleTo(Game.controlled.posX - sharedActor.posX, Game.controlled.posY - Game.controlled.posZ - sharedActor.posY));
          }
          sharedActor.facing = sharedActor.facing % 360;
          sharedActor.stage = 0;
          // Picks one of the angled shot animations by rounding the angle within its quadrant to
          // 22-degree steps, mirrored in odd quadrants. Example: facing 100 gives 90 - 10 = 80,
          // and (80 + 11) / 22 = 4, so animation 47.
          if (sharedActor.facing / 90 == 0 || sharedActor.facing / 90 == 2) {
            sharedActor.setAnim(43 + ((sharedActor.facing % 90 + 11) / 22), -1);
          } else {
            sharedActor.setAnim(43 + ((90 - sharedActor.facing % 90 + 11) / 22), -1);
          }
          sharedActor.speed = 8 << 8;
          if (sharedActor.facing < 0 || sharedActor.facing > 180) {
            sharedActor.flags |= 2;
          }
          if (sharedActor.facing > 90 && sharedActor.facing < 270) {
            sharedActor.flags |= 1;
          }
          if (Game.controlled.posZ > 0
              && (dist = Actor.approxDistance(sharedActor.posX - Game.controlled.posX, sharedActor.posY - Game.controlled.posY)) != 0) {
            // Against an airborne player the shot climbs the player's height over the ground
            // distance. Example: Z 40 units, speed 8 units and distance 80 units give pushSpeed 4
            // units. It is then re-aimed on the ground plane.
            sharedActor.pushSpeed = Game.controlled.posZ * sharedActor.speed / dist;
            sharedActor.jumpSpeed = sharedActor.pushSpeed;
            sharedActor.facing = Engine.normalizeAngle(Engine.angleTo(Game.controlled.posX - sharedActor.posX, Game.controlled.posY - sharedActor.posY));
          }
          sharedActor.layer = Game.tileAt(Engine.fromFixed(posX), Engine.fromFixed(posY));
          if (attributes[10] == 100) {
            // Sweep mode moves stage by 30 degrees, up while frame / 3 is 0 and down otherwise,
            // and stops after 2000 elapsed.
            stage += (frame / 3 == 0 ? 1 : -1) * 30;
          } else {
            stage++;
          }
          if (attributes[10] == 100) {
            if (elapsed >= 2000) {
              stage = 0;
              resetTo(101);
            }
            break;
          }
          // Normal mode rests in state 12 after every third shot and ends in state 101 after nine
          // shots.
          if (stage % 3 == 0) {
            resetTo(12);
          }
          if (stage >= 9) {
            stage = 0;
            resetTo(101);
          }
        }
        break;
      case 101:
        break;
    }
  }

  // Behaviour for siege-type combat units.
  public final void updateSiegeAi() {
    switch (state) {
      case 0:
        getAttrBounds();
        if (Actor.playerInScratch()) {
          resetTo(141);
        }
        break;
      case 141:
        faceCardinal(Game.controlled.posX, posY);
        // Rises 4 units per step, scaled by frame, until 100 units above the player, then hovers
        // in state 142.
        if (posZ < Game.controlled.posZ + 100 * 256) {
          pushSpeed = 4 << 8;
          posZ += Actor.scaleByFrame(pushSpeed);
        } else {
          posZ = Game.controlled.posZ + 100 * 256;
          pushSpeed = 0;
          resetTo(142);
        }
        break;
      case 142:
        if (!pointInRect(Game.controlled.posX, Game.controlled.posY, getAttrBounds())) {
          resetToSpawn();
        } else {
          // Waits while approachTarget is still closing on 80 units, or before tableValue(2) has
          // elapsed. Backing off or holding range both allow the dive.
          if (approachTarget(Game.controlled, 80 << 8, tableValue(3)) == 1 || elapsed < tableValue(2)) {
            break;
          }
          targetX = Game.controlled.posX;
          targetY = Game.controlled.posY;
          // The dive aims 10 units above the player's height.
          targetZ = Game.controlled.posZ + (10 << 8);
          faceToward(targetX, targetY);
          resetTo(4);
        }
        break;
      case 145:
        clearAttack();
        maskLow |= 2;
        notifyNeighbours(getAttackDamage());
        break;
      case 4:
        int dist;
        dist = Actor.approxDistance(targetX - posX, targetY - posY);
        // Vertical speed that brings posZ down to 10 units above targetZ over the horizontal
        // distance at the table rate. Over the target (dist 0) it divides by 1, so the unit lands.
        pushSpeed = ((10 << 8) - posZ + targetZ) * tableValue(3) / Math.max(dist, 1);
        posZ += Actor.scaleByFrame(pushSpeed);
        // Lands when height reaches 10 units or the computed speed is no longer downward. It then
        // slides in state 143, with stage loaded from tableValue(2) as a countdown.
        if (posZ <= 10 << 8 || pushSpeed >= 0) {
          posZ = (10 << 8) + targetZ;
          resetTo(143);
          speed = 3 << 8;
          stage = tableValue(2);
        } else {
          maskLow = 536870914L;
          notifyNeighbours(getAttackDamage());
        }
        break;
      case 5:
        if (stage > 0) {
          // While the landing countdown in stage is still positive, state 143 is queued again.
          pendingAction = 143;
        }
        break;
      case 143:
        // Slows by 32 per frame down to 0, then returns to state 0 or to spawn once the countdown
        // ends.
        if ((speed -= 32) < 0) {
          speed = 0;
        }
        if (stage < 0) {
          getAttrBounds();
          if (Actor.heroInScratch()) {
            resetTo(0);
          } else {
            resetToSpawn();
          }
        }
        break;
      case 15:
        if (stepTowards(targetX, targetY, targetZ)) {
          resetTo(0);
        }
        break;
    }
    // The stage countdown drops by frameDelta every frame, whatever the state.
    stage -= Engine.frameDelta;
  }

  // Behaviour for the commander unit; only states 111 and 115 reach the shared attack step at the end.
  public final void updateCommanderAi() {
    switch (state) {
      case 0:
        // Stage -1 waits for the player. The health thresholds below then pick the phase: under
        // 70% gives stage 2 and under 40% gives stage 3. Example: maxHealth 200 gives thresholds
        // of 140 and 80.
        if (stage == -1) {
          getAttrBounds();
          if (Actor.playerInScratch()) {
            stage = 1;
            // the fight begins: from now on a death counts against the commander's adds
            Game.leader = this;
            resetTo(104);
          }
        } else if (health < 40 * maxHealth / 100) {
          // The first time a threshold is crossed, its script runs and the frame ends without an
          // attack. A drop straight from stage 1 to below 40% runs neither script.
          if (stage == 2 && attributes[21] != -1) {
            Game.runScript(attributes[21]);
            stage = 3;
            return;
          } else {
            stage = 3;
          }
        } else if (health < 70 * maxHealth / 100) {
          if (stage == 1 && attributes[20] != -1) {
            Game.runScript(attributes[20]);
            stage = 2;
            return;
          } else {
            stage = 2;
          }
        } else {
          stage = 1;
        }
        if (stage == 1) {
          faceToward(Game.controlled.posX, Game.controlled.posY);
          resetTo(100);
        } else if (stage == 2) {
          faceToward(Game.controlled.posX, Game.controlled.posY);
          resetTo(106);
        } else if (stage == 3) {
          faceToward(Game.controlled.posX, Game.controlled.posY);
          resetTo(115);
        }
        return;
      case 1:
        if (linked != null) {
          // The linked actor rides along at height 29, offset by one in Y.
          linked.setPosition(posX, posY + 1, 29 << 8);
        }
        faceToward(Game.controlled.posX, Game.controlled.posY);
        speed = 5 << 8;
        // A chase at speed 5: after 2000 within 80 units it enters state 111, otherwise after 5000
        // it enters state 112.
        if (elapsed >= 2000 && isWithin(Game.controlled.posX, Game.controlled.posY, 80 << 8)) {
          resetTo(111);
        } else if (elapsed >= 5000) {
          resetTo(112);
        }
        return;
      case 110:
        return;
      case 115:
        if (elapsed >= 500) {
          int pattern;
          // After 500 it picks an attack at random: 0 is a melee at the player (111), 1 is a
          // volley (112), anything else is state 116.
          if ((pattern = Engine.randomRange(0, 3)) == 0) {
            faceToward(Game.controlled.posX, Game.controlled.posY);
            resetTo(111);
          } else if (pattern == 1) {
            resetTo(112);
          } else {
            resetTo(116);
          }
        }
        break;
      case 5:
        // Queues the recovery state for the current phase.
        if (stage == 1) {
          pendingAction = 104;
        } else if (stage == 2) {
          pendingAction = 109;
        } else if (stage == 3) {
          pendingAction = 116;
        }
        return;
      case 112:
      case 102:
      case 118:
        int fireRate;
        fireRate = state == 118 ? 8 : 2;
        // Fires from animation frame 3 onward, every second frame, or every eighth in state 118.
        if (frame >= 3 && Engine.frameCounter % fireRate == 0) {
          if (attackSide == 0) {
            sharedActor = Game.spawn(61, 5, offsetX(20 << 8), offsetY(20 << 8));
            sharedActor.facing = facing;
            sharedActor.speed = 4 << 8;
            sharedActor.setAnim(69, -1);
            sharedActor.stage = 1;
            Game.playSound(3, 0);
          } else {
            // Side 1 drops a projectile from 150 units above the secondary target, instead of
            // shooting forward.
            sharedActor = Game.spawn(61, 5, Game.secondaryTarget.posX, Game.secondaryTarget.posY, 150 << 8);
            sharedActor.setAnim(66, -1);
            sharedActor.flags |= 0x8000;
            sharedActor.flags |= 0x10;
            Game.playSound(5, 0);
          }
        }
        return;
      case 106:
        if (elapsed >= 500) {
          // Within 60 by 40 units it strikes (108). Within 80 by 80 units it volleys (118).
          // Farther away it enters 109, which the channel 18 handler turns into a teleport.
          if (Math.abs(posX - Game.controlled.posX) < 60 << 8 && Math.abs(posY - Game.controlled.posY) < 40 << 8) {
            resetTo(108);
          } else if (Math.abs(posX - Game.controlled.posX) < 80 << 8 && Math.abs(posY - Game.controlled.posY) < 80 << 8) {
            // nextInt() % 2 can be -1, so a negative odd value also selects side 1.
            if (Engine.random.nextInt() % 2 == 0) {
              attackSide = 0;
            } else {
              attackSide = 1;
            }
            resetTo(118);
          } else {
            resetTo(109);
          }
        }
        return;
      case 100:
        if (elapsed >= 500) {
          faceToward(Game.controlled.posX, Game.controlled.posY);
          if (Engine.random.nextInt() % 2 == 0) {
            attackSide = 0;
          } else {
            attackSide = 1;
          }
          resetTo(102);
        }
        return;
      case 108:
        // The melee hit lands only on animation frame 2.
        if (frame == 2) {
          maskLow = 536870914L;
          notifyNeighbours(getAttackDamage());
        }
        return;
      case 111:
        break;
      case 113:
        if (linked != null) {
          // The channel 10 value 1 handler clears this bit 8 again.
          linked.flags |= 8;
        }
        // Spawns the carried actor once. The channel 18 value 113 handler removes it.
        if (carried == null) {
          carried = Game.spawn(61, 5, posX, posY, posZ + (58 << 8));
          carried.setAnim(50, -1);
        }
        return;
      case 109:
        return;
      default:
        return;
    }
    // State 115 passes through here every frame, including before it has chosen its next attack.
    flags |= 512;
    if (frame == 2) {
      maskLow = 536870914L;
      notifyNeighbours(getAttackDamage());
    }
  }
}
