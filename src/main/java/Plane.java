/**
 * A plane that takes hits, reacts to state events and moves under key input. onMessage turns
 * message 0 into damage and switches to state 5 or 20, and onEvent 10 with value 5 arms the delay
 * that blocks further hits. readInputFacing sets speed and an eight-way facing from held keys.
 * moveForward then uses these to shift x, update the shared throttle and climb, apply the game's
 * push and clamp x.
 */
public final class Plane extends PlayerCharacter {

    public Plane() {
    }

    // Process incoming message
    public final void onMessage(Actor sender, int message, int x, int y, int damage) {
        if (message != 0) {
            return;
        }

        // A null sender is still processed, and only kind 25 is ignored.
        if (sender != null && sender.kind == 25) {
            return;
        }

        // Damage is only taken outside states 20..22 and while no action delay is pending
        if (this.state > 22 || this.state < 20) {
            if (this.actionDelay < 0) {
                Game.playFeedback(3, 400);
                this.health -= damage;

                // The hit effect spawns at the attacker's x, not at this plane's posX.
                Actor.sharedActor = Game.spawn(61, 5, x, this.posY, this.posZ);
                Actor.sharedActor.setAnim(54, 1);
                Actor.sharedActor.flags |= 2048;

                // A hit that leaves health at exactly zero counts as fatal and enters state 20,
                // which also blocks any later damage.
                if (this.health > 0) {
                    this.resetTo(5);
                } else {
                    this.resetTo(20);
                }

                Game.redraw = true;
            }
        }
    }

    public final void onEvent(int event, int value) {
        if (event == 3) {
            switch (this.kind) {
                case 47:
                    this.tableIndex = 12;
                    Game.handOff(this, true, 0);
                    break;
            }
        } else if (event == 10) {
            switch (value) {
                case 5:
                    // Entering the hit state starts the damage cooldown checked in onMessage.
                    this.actionDelay = 1500;
                    break;
                case 22:
                    Game.showMessage((byte) 18, this.actorId);
                    break;
            }
        }
    }

    public final boolean readInputFacing(int pace) {
        this.speed = 0;

        // When none of the eight movement keys is held, speed stays 0 and facing is left
        // unchanged.
        if (!Engine.isKeyDown(3) && !Engine.isKeyDown(4) && !Engine.isKeyDown(1) && !Engine.isKeyDown(2) && !Engine.isKeyDown(7) && !Engine.isKeyDown(9) && !Engine.isKeyDown(13) && !Engine.isKeyDown(15)) {
            return false;
        }

        this.speed = 2048;

        if (Engine.isKeyDown(3)) {
            this.facing = 180;
        }

        if (Engine.isKeyDown(4)) {
            this.facing = 0;
        }

        if (Engine.isKeyDown(1)) {
            this.facing = 270;
        }

        if (Engine.isKeyDown(2)) {
            this.facing = 90;
        }

        // Later checks overwrite earlier ones, so diagonals win. Holding keys 3 and 1 sets 180,
        // then 270, then 225.
        if (Engine.isKeyDown(7) || (Engine.isKeyDown(3) && Engine.isKeyDown(1))) {
            this.facing = 225;
        }

        if (Engine.isKeyDown(9) || (Engine.isKeyDown(4) && Engine.isKeyDown(1))) {
            this.facing = 315;
        }

        if (Engine.isKeyDown(13) || (Engine.isKeyDown(3) && Engine.isKeyDown(2))) {
            this.facing = 135;
        }

        if (Engine.isKeyDown(15) || (Engine.isKeyDown(4) && Engine.isKeyDown(2))) {
            this.facing = 45;
        }

        return this.speed != 0;
    }

    public final void moveForward() {
        if (this.speed != 0) {
            int step = Actor.scaleByFrame(this.speed);
            this.posX = this.offsetX(step);
            // Throttle gathers the step's cosine part along facing, converted from fixed point,
            // and is then kept within 120..200.
            throttle += Engine.fromFixed((step * Game.cos(this.facing)) >> 8);
            if (throttle > 200) {
                throttle = 200;
            } else if (throttle < 120) {
                throttle = 120;
            }
        }

        if (this.state > 22 || this.state < 20) { 
            this.posZ = 25600; // Fixed height
        }

        // A zero climb rate becomes -1024, so posY keeps changing every frame while posZ is
        // positive.
        if (climbRate == 0) {
            climbRate = -1024;
        }

        if (this.posZ > 0) {
            this.posY += Actor.scaleByFrame(climbRate);
        }

        if (this.posZ > 0 && Game.pushForce != 0) {
            // The push acts only while posY lies in the band from pushMinY to pushMaxY, compared
            // in fixed point.
            if (this.posY <= Engine.toFixed(Game.pushMaxY) && this.posY >= Engine.toFixed(Game.pushMinY)) {
                this.posX += Actor.scaleByFrame(-Game.pushForce * 512);
            }
        }

        // The clamp comes after all movement so computeBounds sees the final x.
        if (this.posX < 10240) {
            this.posX = 10240;
        } else if (this.posX > 92160) {
            this.posX = 92160;
        }

        this.computeBounds();
    }

    public static int climbRate;
    public static int throttle;

}
