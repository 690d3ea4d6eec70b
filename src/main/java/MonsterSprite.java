/**
 * Sprite for the player (team 0) and for each enemy kind (teams 1 to 9); team selects the update,
 * draw and hitbox routines. state holds the current state and nextState the state that tick
 * applies, zOrder counts frames within a state, and facingLeft is the direction flag.
 */
public final class MonsterSprite extends Actor {
    public static final byte STATE_IDLE2 = 0;
    public static final byte STATE_WALK2 = 1;
    public static final byte STATE_RUN2 = 2;
    public static final byte STATE_JUMP2 = 3;
    public static final byte STATE_FALL2 = 4;
    public static final byte STATE_ATTACK2 = 5;
    public static final byte STATE_HURT2 = 6;
    public static final byte STATE_DEAD2 = 7;
    public static final byte STATE_STUN = 8;
    public static final byte STATE_SPECIAL = 9;
    public static final byte STATE_BLOCK = 8;
    public static final byte STATE_CROUCH2 = 12;
    public static final byte STATE_CHARGE = 10;
    /**
     * Selects how render draws the player (team 0) when frame is below 31: 0 uses the tiled role
     * sprites, 1 uses drawParts with frame, and 2 uses drawParts with frame + 31. configure sets
     * it to 2, and drawParts only draws its image regions in mode 1.
     */
    int drawMode;
    /**
     * Static, so every MonsterSprite shares one canvas reference, and each constructor call
     * overwrites it with the canvas it is given.
     */
    public static GameCanvas game;
    /**
     * Static flag shared by all sprites. moveBy sets it to true, several player states clear it
     * before moving, and chaseTarget sets it from whether the sprite is on screen.
     */
    public static boolean moved = false;
    public byte prevState;
    /**
     * Pending state written by changeState. tick copies it into state at the start of the next
     * update, so a change requested during one tick only runs on the following one.
     */
    public byte nextState;
    public byte kind;
    /**
     * Counts down by one in each tick. While it is above zero, launchAttack and takeHit ignore
     * hits, and render shows the health bar for an enemy.
     */
    byte attackCooldown;
    /**
     * Set when the player's hit points reach zero or it falls off the map; onKeyPress ignores all
     * input while it is set.
     */
    boolean dying = false;
    /**
     * Current animation frame. It also indexes the hitbox table chosen by loadBoxes and the frame
     * tables used by render, so it must stay below the row count of the table for its team.
     */
    byte frame;
    /**
     * In states 5 and 6 the player moves 8 pixels sideways per tick while this is true and 0 while
     * it is false; direction key presses set it and releases clear it.
     */
    boolean canTurn = true;
    /**
     * Slope marker left by the last vertical move: -1 or 1 on the two kinds of slope tile, 0
     * otherwise.
     */
    byte ramp = 0;
    /**
     * Set during a vertical move when the sprite keeps falling in an open state or bumps a
     * ceiling. The end of the same move turns it into state 15 (unless a slope was hit) and then
     * clears it.
     */
    boolean hitWall = false;
    /**
     * True while a left or right key is held. changeState uses it to turn a request for state 9
     * into walking (21), and landing uses it to choose between state 21 and 39.
     */
    boolean alert = false;
    /**
     * Destination used by animate in state 21, where approach steps the sprite toward it by 6
     * pixels per axis each call.
     */
    int targetX;
    int targetY;
    /**
     * Per-frame offset and frame tables built by the state handlers. tick and animate reset them
     * to null at the start of every update, so they never carry over between ticks.
     */
    byte[] xOffsets = null;
    byte[] yOffsets = null;
    byte[] frames = null;
    /**
     * Number of attack steps the player plays in state 10 before returning to idle. onKeyPress
     * raises it 3, 7, 15 on repeated presses; 15 is beyond the 13 attack frames, so the third
     * press plays the whole sequence.
     */
    byte comboStage;
    /**
     * When set, moveBy skips all tile collision, applies dy only in state 21, and clamps on screen
     * 7 to a fixed box instead.
     */
    boolean frozen;
    boolean hidden;
    /**
     * Hitbox rows for team 5, one row per frame. loadWalkBoxes reads column 1 as hitboxLeft and
     * column 0 as hitboxTop, the reverse of most other tables.
     */
    static byte[][] walkBoxes = {{1, 1, 3, 1}, {-1, 5, 0, 0}, {1, 7, 3, -1}, {-3, 1, 4, 1}, {1, 1, 3, 1}, {1, 0, 3, 1},
            {5, 3, 0, 1}, {9, 3, 0, 1}, {17, 3, 0, 1}};
    /**
     * Hitbox rows for team 7, read in column order by loadIdleBoxes.
     */
    static byte[][] idleBoxes = {{0, 7, 6, 1}, {0, 7, 5, 1}, {8, 9, 6, 1}, {0, 6, 6, 1}, {0, 6, 6, 1}, {4, 5, 1, 8},
            {0, 19, -11, 1}, {22, -2, 10, 2}, {22, -2, -3, 2}, {12, -2, -3, 2}};
    /**
     * Hitbox rows for team 2, read in column order by loadJumpBoxes.
     */
    static byte[][] jumpBoxes = {{2, 3, 3, 1}, {0, 0, 3, 0}, {-2, -2, 4, 0}, {1, -1, 3, 0}, {16, -2, 9, 0}, {14, -1, 5, 1},
            {9, 4, 6, 2}, {2, 4, 6, 0}, {2, 5, 8, 1}, {0, 20, -9, -2}, {0, 21, -15, 4}};
    /**
     * Hitbox rows for team 4, read in column order by loadFallBoxes.
     */
    static int[][] fallBoxes = {{5, 6, 4, 1}, {6, 4, 8, 1}, {5, 7, 4, 0}, {5, 8, 7, 1}, {5, 4, 3, 1}, {7, 14, 9, 0},
            {5, 16, 3, 0}, {8, 15, 16, 1}, {5, 0, 11, 0}, {5, 16, 9, 0}};
    /**
     * Hitbox rows for team 3, read in column order by loadCrouchBoxes.
     */
    static int[][] crouchBoxes = {{7, 7, 4, 1}, {9, 14, 1, 0}, {3, 2, 1, 4}, {7, 5, 16, 9}, {6, 6, 16, 8}, {3, 3, 12, 6}};
    /**
     * Selects which of the three special states key 57 starts: 0 gives state 12, 1 gives 13, 2
     * gives 11. Key 55 cycles it 0, 1, 2, 0.
     */
    int cycleIndex = 0;
    /**
     * Remembers the last horizontal key: true after left, false after right. changeState restores
     * facingLeft from it when idle turns into walking.
     */
    boolean leftHeld;
    /**
     * Slots for held keys: 0 holds the left key, 1 the right key, 2 the cycle key. -999 marks an
     * empty slot, and onKeyRelease compares the released key against each slot.
     */
    int[] keysHeld = {-999, -999, -999};
    /**
     * Hitbox rows for team 8, read in column order by loadAttackBoxes.
     */
    static byte[][] attackBoxes = {{5, 14, 3, 1}, {6, 13, 2, 1}, {6, 13, 4, 1}, {6, 13, 4, 1}, {3, 16, 17, 4}, {2, 12, 14, 1},
            {2, 16, 15, 1}, {2, 14, 4, 0}, {1, 20, -15, 5}};
    /**
     * Hitbox rows for team 6; loadHurtBoxes swaps columns 0 and 1.
     */
    static byte[][] hurtBoxes = {{6, 5, 5, 0}, {6, 5, 6, 0}, {19, -2, 6, 0}, {5, 8, 11, 0}, {8, 3, 7, 0}, {6, 5, 6, 0},
            {0, 27, 12, 1}, {0, 24, 2, 1}};
    /**
     * Hitbox rows for team 9, read in column order by loadSlideBoxes.
     */
    static byte[][] slideBoxes = {{0, 5, -3, 1}, {1, 7, -3, 1}, {6, 8, -16, -1}, {4, 9, -6, 1}, {4, 5, -2, 2}, {16, 9, -5, 0},
            {-2, 7, -3, 1}};
    /**
     * Hitbox rows for team 1; loadDeathBoxes swaps columns 0 and 1.
     */
    static byte[][] deathBoxes = {{10, 6, 3, 0}, {5, 5, 4, 0}, {2, 5, 5, 0}, {5, 5, 4, 0}, {11, 5, 5, 4}, {11, 5, 15, 10},
            {6, 12, 8, 0}, {10, 6, 3, 0}, {16, 5, 7, 0}, {20, 5, 11, 0}, {20, 5, -7, 0}};
    /**
     * Hitbox rows for the player (team 0), one per frame index it can show, read in column order
     * by loadStandBoxes.
     */
    static byte[][] standBoxes = {{5, 4, 8, 0}, {5, 4, 7, 0}, {8, 13, 5, 0}, {5, 24, 8, 0}, {5, 17, 6, 0}, {5, 16, 8, 0},
            {-1, 10, 6, 0}, {5, 18, 8, 0}, {1, 11, 6, 0}, {5, 6, 7, 0}, {5, 36, 6, 0}, {6, 10, 7, 0}, {3, 7, 6, 0},
            {6, 15, 28, 0}, {5, 7, 5, 0}, {5, 21, 10, 0}, {9, 13, 27, 0}, {5, 4, 24, 0}, {5, 9, 12, 0}, {5, 4, 8, 1},
            {5, 4, 8, 1}, {5, 26, 6, 0}, {6, 7, 7, 0}, {10, 11, 20, 0}, {5, 9, 13, 0}, {6, 7, 5, 0}, {4, 4, 4, 0},
            {9, 8, 7, 0}, {12, 17, -2, 0}, {16, 17, -13, 0}, {5, 29, 6, 0}, {8, 6, 0, 0}, {4, 16, 0, 0}};
    /**
     * Checked when the player lands: if set, the landing sends it to state 7 with zero hit points
     * instead of a normal landing.
     */
    boolean blocked = false;
    int shotDelay;
    int stepCount;
    int lifeSpan;
    int hitRecoil;
    int spawnTimer;
    int stunTime;
    int effectTimer;
    int bounceCount;
    int pauseTimer;
    boolean flipped;
    /**
     * Trigger id placed by dropLoot and dropRareLoot when it is above 51, in place of a random
     * drop. -1 keeps the random path.
     */
    int pendingEvent = -1;
    /**
     * Incremented on every chaseTarget call that gets past its early returns.
     */
    int tickCount;
    /**
     * In the patrol AI, true when the target was out of range on the last check. Only then does
     * the sprite turn back toward spawnX after straying more than patrolLength.
     */
    boolean seenTarget;
    boolean exploded = false;
    boolean quit = false;

    /**
     * Stores the canvas in the static field, so sprites built later replace it for all earlier
     * ones too.
     */
    public MonsterSprite(GameCanvas gameCanvas) {
        game = gameCanvas;
    }

    /**
     * Resets the player to state 9 at x = 10, facing right, in drawMode 2. The variant only picks
     * the starting originY; variants not listed keep 287.
     */
    public void configure(int variant) {
        this.state = 9;
        this.nextState = 9;
        this.zOrder = 0;
        this.drawMode = 2;
        this.attackCooldown = 0;
        this.blocked = false;
        this.alert = false;
        this.team = 0;
        this.facingLeft = false;
        this.originX = 10;
        this.originY = 287;
        // Variants 0, 9 and 10 also refill stats here, but the same refill runs again after the
        // switch for every variant.
        switch (variant) {
            case 0:
                game.resources.recalcStats();
                this.hitPoints = this.maxHitPoints;
                this.energy = this.maxEnergy;
                break;
            case 6:
                this.originY = 168;
                break;
            case 9:
            case 10:
                this.originY = 216;
                game.resources.recalcStats();
                this.hitPoints = this.maxHitPoints;
                this.energy = this.maxEnergy;
                break;
            case 11:
                this.originY = 216;
                break;
            case 12:
                this.originY = 120;
                break;
            case 13:
                this.originY = 264;
                break;
            case 14:
                this.originY = 264;
                break;
            case 15:
                this.originY = 264;
                break;
            case 16:
                this.originY = 264;
                break;
            case 17:
                this.originY = 264;
                break;
            case 18:
                this.originY = 216;
                break;
        }
        // Recomputes stats and refills hit points and energy whatever the variant, then records
        // the start height as spawnY.
        game.resources.recalcStats();
        this.hitPoints = this.maxHitPoints;
        this.energy = this.maxEnergy;
        this.spawnY = this.originY;
        this.dying = false;
        // The draw position starts at the origin, with y moved 10 pixels down; for the default
        // originY of 287 spriteIndex becomes 297.
        this.frameIndex = this.originX;
        this.spriteIndex = this.originY + 10;
    }

    /**
     * Landing handler called by moveBy when the player's feet meet ground. It only acts in states
     * 15, 6, 29, 17 and 25, so walking or idle contact with the floor does nothing.
     */
    private void spawnLandingDust() {
        if (this.state == 15 || this.state == 6 || this.state == 29 || this.state == 17 || this.state == 25) {
            // A pending blocked flag turns the landing into death: state 7 with hit points forced
            // to 0.
            if (this.blocked) {
                changeState((byte) 7);
                this.hitPoints = 0;
            } else {
                // Landing pose. With a direction key held the player goes straight to walking
                // (21); otherwise it passes through state 39 for one tick, which then picks 9 or
                // 21.
                this.frame = 25;
                if (this.alert) {
                    changeState((byte) 21);
                } else {
                    changeState((byte) 39);
                }
                // Two dust effects, one at each foot, with the fourth argument 0 or 1 telling them
                // apart.
                game.addEffect(this.originX + (this.facingLeft ? -12 : -12), this.originY + 3, (byte) 1, 0, 0, 0);
                game.addEffect(this.originX + (this.facingLeft ? 20 : 15), this.originY + 3, (byte) 1, 1, 0, 0);
            }
        }
    }

    /**
     * Moves the player by dx and dy with tile collision. Horizontal movement is resolved first by
     * probing the leading edge at feet and head height; then the vertical move lands, falls or
     * hits a ceiling; then slope tiles adjust the feet. Landings call spawnLandingDust.
     */
    public void moveBy(int dx, int dy) {
        moved = true;
        // Refreshes width, height and hitbox for the current frame, because the probes below
        // depend on width and height.
        loadBoxes();
        TileMap camera = game.camera;
        // Frozen mode ignores tiles entirely. On screen 7 it clamps x between 0 (or cameraX once
        // the camera has reached the end) and 240 - width, and y between height + 30 and 310.
        if (frozen) {
            originX += dx;
            if (state == 21) {
                originY += dy;
            }
            if (GameScreen.currentScreen == 7) {
                if (game.camera.reachedEnd) {
                    originX = (short) Math.max(camera.cameraX, originX);
                } else {
                    originX = (short) Math.max(0, originX);
                }
                originX = (short) Math.min(originX, 240 - width);
                originY = (short) Math.max(height + 30, originY);
                originY = (short) Math.min(originY, 310);
            }
            return;
        }
        // Leading-edge probe offset: moving left probes at originX + dx, moving right at originX +
        // dx + width, and dx = 0 uses the facing. Example: originX 100, width 22, dx 8 gives a
        // probe at 130.
        int stepX = dx + (dx < 0 ? 0 : dx == 0 ? (facingLeft ? 0 : width) : width);
        // The step is taken only if both the foot point and the head point (originY - height) are
        // passable.
        if (camera.isPassableAt(originX + stepX, originY) && camera.isPassableAt(originX + stepX, originY - height)) {
            originX += dx;
        } else if (facingLeft) {
            // Blocked: snap against the tile. The side is chosen by facing, not by the sign of dx.
            // With 24-pixel tiles and a probe at x 95, this gives 3 * 24 + 24 = 96, the right edge
            // of that tile.
            originX = (short) ((originX + stepX) / camera.tileWidth * camera.tileWidth + camera.tileWidth);
        } else {
            // Facing right: the probe at 130 is in tile 5, so originX becomes 120 - 22 - 1 = 97,
            // one pixel short of the tile.
            originX = (short) ((originX + stepX) / camera.tileWidth * camera.tileWidth - width - 1);
        }
        // Falling or being pressed down. The order of checks is: camera trigger, open space, then
        // solid ground.
        if (dy > 0) {
            // When the camera reports a trigger below, its lastFrame x shift is added and y takes
            // the camera's hitY; this counts as a landing.
            if (camera.isTriggerAt(originX + camera.lastFrame, originY + dy + camera.lastTime)) {
                originX += camera.lastFrame;
                originY = camera.hitY;
                spawnLandingDust();
            } else if (camera.isClearAt(originX + 5, originY + dy) && camera.isClearAt(originX + width - 5, originY + dy)) {
                // Open on both sides but blocked under the centre: land one pixel above that tile
                // row. For originY + dy = 250 and 24-pixel tiles this is 240 - 1 = 239.
                if (camera.isBlockedAt(originX + width / 2, originY + dy)) {
                    spawnLandingDust();
                    originY = (short) ((originY + dy) / camera.tileHeight * camera.tileHeight - 1);
                } else {
                    originY += dy;
                    // Still falling. In states other than those listed, hitWall is set so the end
                    // of this move switches to the falling state 15.
                    if (state != 15 && state != 6 && state != 17 && state != 7 && state != 10 && state != 25) {
                        hitWall = true;
                    }
                }
            } else {
                // Either side blocked: land on top of that tile row with the same snapping as
                // above.
                spawnLandingDust();
                originY = (short) ((originY + dy) / camera.tileHeight * camera.tileHeight - 1);
            }
        } else if (dy < 0) {
            if (camera.isOpenAt(originX, originY + dy - height) && camera.isOpenAt(originX + width, originY + dy - height)) {
                originY += dy;
            } else {
                // Ceiling hit: the head is placed just under the ceiling tile. Example: originY
                // 100, dy -12, height 31 gives a head at 57, tile row 2, so originY = 48 + 24 + 31
                // = 103.
                originY = (short) ((originY + dy - height) / camera.tileHeight * camera.tileHeight + camera.tileHeight + height);
                hitWall = true;
            }
        }
        // Slope tiles set the feet on the tile's diagonal using the centre x within the tile.
        // Example: centre x 110 (110 % 24 = 14), originY 250: 240 + 24 - 14 - 1 = 249, with ramp
        // -1.
        if (camera.isOtherTileAt(originX + width / 2, originY) && dy > 0) {
            spawnLandingDust();
            originY = (short) (originY / 24 * 24 + 24 - (originX + width / 2) % 24 - 1);
            ramp = -1;
        } else if (camera.isSpecialTileAt(originX + width / 2, originY) && dy > 0) {
            spawnLandingDust();
            originY = (short) (originY / 24 * 24 + (originX + width / 2) % 24 - 1);
            ramp = 1;
        } else {
            ramp = 0;
            // Off slopes a pending hitWall starts state 15; on a slope the flag is dropped without
            // a state change.
            if (hitWall) {
                changeState((byte) 15);
            }
        }
        // Cleared every move so a wall flag never carries into the next call.
        hitWall = false;
        // On screen 7 the player stays inside the map: x from 0 (or cameraX once the camera has
        // reached the end) up to mapSize[0] * 24 - width, and y at least 10.
        if (GameScreen.currentScreen == 7) {
            if (game.camera.reachedEnd) {
                originX = (short) Math.max(camera.cameraX, originX);
            } else {
                originX = (short) Math.max(0, originX);
            }
            originX = (short) Math.min(originX, camera.mapSize[0] * 24 - width);
            originY = (short) Math.max(10, originY);
        }
    }

    /**
     * Simplified update that only animates states 9 and 21, and in 21 walks the sprite toward
     * targetX/targetY. It does nothing when GameCanvas.checkChecksum1() returns true.
     */
    public void animate() {
        if (GameCanvas.checkChecksum1()) {
            return;
        }
        xOffsets = null;
        yOffsets = null;
        frames = null;
        frameIndex = 0;
        spriteIndex = 0;
        // States other than 9 and 21 leave frame unchanged and only recompute the draw position.
        switch (state) {
            case 9:
                frames = new byte[]{0, 0, 0, 1, 1, 1};
                frame = frames[zOrder];
                if (++zOrder == frames.length) {
                    zOrder = 0;
                }
                break;
            case 21:
                frames = new byte[]{5, 6, 7, 8};
                frame = frames[zOrder];
                // approach moves up to 6 pixels on each axis. On arrival the sprite returns to
                // state 9 by writing state directly, bypassing changeState and nextState.
                if (approach(this, targetX, targetY, 6, 6)) {
                    zOrder = 0;
                    state = 9;
                }
                // approach itself advances zOrder, so it is wrapped here to stay inside the four
                // walk frames.
                if (zOrder >= frames.length) {
                    zOrder = 0;
                }
                break;
        }
        // The handlers leave offsets in frameIndex and spriteIndex; adding the origin turns them
        // into screen draw coordinates.
        frameIndex += originX;
        spriteIndex += originY;
    }

    /**
     * Per-frame update. It applies the pending state, runs down the hit cooldown, then runs the
     * team's animation routine and, for enemies, its AI, and finally sets the draw position. The
     * player (team 0) uses runStateScript; teams 1 to 9 each pair one animateVariant method with
     * one AI routine.
     */
    public void tick() {
        // Offsets are cleared first so a state that sets none draws exactly at the origin.
        xOffsets = null;
        yOffsets = null;
        frames = null;
        frameIndex = 0;
        spriteIndex = 0;
        // Applying nextState here, and restarting zOrder, means every handler sees a stable state
        // for the whole tick.
        if (nextState != state) {
            zOrder = 0;
            state = nextState;
        }
        if (attackCooldown > 0) {
            attackCooldown--;
        }
        // The numbers passed to the AI routine are the sight range and attack reach in pixels. For
        // team 1, the player is noticed within 70 pixels horizontally and attacked within 45.
        switch (team) {
            case 0:
                runStateScript();
                break;
            case 1:
                animateVariantA();
                pursue(this, game.player, 70, 45);
                // Only team 1 is clamped to the map's horizontal bounds, 0 to mapSize[0] * 24 -
                // width.
                originX = (short) Math.max(0, originX);
                originX = (short) Math.min(originX, game.camera.mapSize[0] * 24 - width);
                break;
            case 2:
                animateVariantF();
                pursue(this, game.player, 70, 40);
                break;
            case 3:
                animateVariantC();
                pursue(this, game.player, 70, 40);
                break;
            case 4:
                animateVariantB();
                pursue(this, game.player, 80, 80);
                break;
            case 5:
                animateVariantH();
                // pursueAlt takes reach before range, the reverse of pursue; with 80 and 80 the
                // order does not change the result.
                pursueAlt(this, game.player, 80, 80);
                break;
            case 6:
                animateVariantD();
                pursue(this, game.player, 80, 60);
                break;
            case 7:
                animateVariantE();
                trackTarget(this, game.player, 100, 60);
                break;
            case 8:
                animateVariantG();
                trackTarget(this, game.player, 100, 60);
                break;
            case 9:
                animateVariantI();
                trackTarget(this, game.player, 100, 80);
                break;
        }
        // Converts the handler's offsets into absolute draw coordinates, as in animate.
        frameIndex += originX;
        spriteIndex += originY;
    }

    /**
     * Team 1 state machine. State 9 waits 4 ticks and then walks (21). 23 winds up into the attack
     * 10, which lunges and returns to 9. 17 and 40 are hit reactions, 15 drops and returns to 21,
     * 41 stands still, and 7 plays the death and then parks in 19, which render skips.
     */
    public void animateVariantA() {
        switch (state) {
            case 7:
                frames = new byte[]{4, 4, 5, 5};
                frame = frames[zOrder];
                // The 1-pixel downward nudge keeps the sprite resting on the ground while it stays
                // in place.
                moveAndSnap(0, 1);
                if (++zOrder == frames.length) {
                    // Loot is rolled once, on the last death frame, before switching to 19.
                    dropLoot();
                    changeState((byte) 19);
                }
                break;
            case 9:
                frames = new byte[]{0, 0, 0, 0};
                frame = frames[zOrder];
                // A 10-pixel downward step acts as gravity and lands the sprite if it is in the
                // air.
                moveAndSnap(0, 10);
                if (++zOrder == frames.length) {
                    changeState((byte) 21);
                }
                break;
            case 10:
                frames = new byte[]{0, 7, 7, 7, 8, 9, 10, 0};
                yOffsets = new byte[]{0, -6, -12, -6, 0, 0, 0, 0};
                xOffsets = new byte[]{0, -8, -8, -8, -8, 0, 0, 0};
                // Vertical draw offset for this frame only; at frame 2 the sprite is drawn 12
                // pixels higher without moving its origin.
                spriteIndex = yOffsets[zOrder];
                frame = frames[zOrder];
                // xOffsets are written for a sprite facing right, so the sign is flipped when
                // facing left.
                moveAndSnap(facingLeft ? xOffsets[zOrder] : -xOffsets[zOrder], 1);
                if (++zOrder == frames.length) {
                    changeState((byte) 9);
                }
                break;
            case 15:
                frame = 0;
                moveAndSnap(0, 10);
                changeState((byte) 21);
                break;
            case 17:
                frames = new byte[]{6, 6};
                frame = frames[zOrder];
                moveAndSnap(0, 10);
                if (++zOrder == frames.length) {
                    changeState((byte) 9);
                }
                break;
            case 21:
                frames = new byte[]{1, 1, 2, 2, 3, 3, 2, 2};
                // Walks 2 pixels per tick in the facing direction with 2 pixels of gravity. The
                // frame uses zOrder % 8 because the AI routine advances zOrder, not this handler.
                moveAndSnap(facingLeft ? -2 : 2, 2);
                frame = frames[zOrder % 8];
                break;
            case 23:
                frames = new byte[]{0, 0, 0, 0};
                frame = frames[zOrder];
                moveAndSnap(0, 10);
                if (++zOrder == frames.length) {
                    changeState((byte) 10);
                }
                break;
            case 40:
                frames = new byte[]{6, 6, 6, 6, 6, 6};
                frame = frames[zOrder];
                // Knockback arc: the first three steps rise 10 pixels and the rest fall 10. x
                // moves 10 pixels opposite the facing, away from whatever the sprite faces.
                yOffsets = new byte[]{-10, -10, -10, 10, 10, 10};
                xOffsets = new byte[]{10, 10, 10, 10, 10, 10};
                moveAndSnap(facingLeft ? xOffsets[zOrder] : -xOffsets[zOrder], yOffsets[zOrder]);
                if (++zOrder == frames.length) {
                    changeState((byte) 9);
                }
                break;
            case 41:
                frame = 0;
                moveAndSnap(0, 10);
                // Pause state: the AI counts zOrder to 10 and then resumes walking.
                break;
        }
    }

    /**
     * Team 4 state machine, the same state flow as team 1 with different frames. Its attack adds a
     * 6-pixel drop in the later frames.
     */
    public void animateVariantB() {
        switch (state) {
            case 7:
                frames = new byte[]{4, 4, 4, 4};
                frame = frames[zOrder];
                moveAndSnap(0, 10);
                if (++zOrder == frames.length) {
                    dropLoot();
                    changeState((byte) 19);
                }
                break;
            case 9:
                frames = new byte[]{0, 0, 0, 0};
                frame = frames[zOrder];
                moveAndSnap(0, 10);
                if (++zOrder == frames.length) {
                    changeState((byte) 21);
                }
                break;
            case 10:
                frames = new byte[]{5, 5, 7, 7, 8, 8, 6, 6};
                yOffsets = new byte[]{0, -6, -6, -6, 0, 6, 6, 6};
                xOffsets = new byte[]{0, 0, -8, -8, -8, -8, 0, 0};
                spriteIndex = yOffsets[zOrder];
                frame = frames[zOrder];
                // Negative xOffsets move the sprite forward: facing left, -8 moves left, and
                // facing right the sign is flipped to +8.
                moveAndSnap(facingLeft ? xOffsets[zOrder] : -xOffsets[zOrder], 1);
                if (++zOrder == frames.length) {
                    changeState((byte) 9);
                }
                break;
            case 15:
                frame = 0;
                moveAndSnap(0, 10);
                changeState((byte) 21);
                break;
            case 17:
                frames = new byte[]{4, 4};
                frame = frames[zOrder];
                moveAndSnap(0, 10);
                if (++zOrder == frames.length) {
                    changeState((byte) 9);
                }
                break;
            case 21:
                frames = new byte[]{1, 2, 3, 1, 2, 3, 1, 2};
                // Walks 2 pixels per tick with 2 pixels of gravity, using zOrder % 8 as the frame.
                moveAndSnap(facingLeft ? -2 : 2, 2);
                frame = frames[zOrder % 8];
                break;
            case 23:
                frames = new byte[]{4, 4, 4, 4, 4, 4};
                frame = frames[zOrder];
                moveAndSnap(0, 10);
                if (++zOrder == frames.length) {
                    changeState((byte) 10);
                }
                break;
            case 40:
                frames = new byte[]{4, 4, 4, 4, 4};
                frame = frames[zOrder];
                yOffsets = new byte[]{-10, -10, -10, 10, 10, 10};
                xOffsets = new byte[]{10, 10, 10, 10, 10, 10};
                moveAndSnap(facingLeft ? xOffsets[zOrder] : -xOffsets[zOrder], yOffsets[zOrder]);
                if (++zOrder == frames.length) {
                    changeState((byte) 9);
                }
                break;
            case 41:
                frame = 0;
                moveAndSnap(0, 10);
                break;
        }
    }

    /**
     * Team 3 state machine, the same state flow as team 1, with one frame held through the whole
     * attack.
     */
    public void animateVariantC() {
        switch (state) {
            case 7:
                frames = new byte[]{4, 4, 4, 4};
                frame = frames[zOrder];
                moveAndSnap(0, 10);
                if (++zOrder == frames.length) {
                    dropLoot();
                    changeState((byte) 19);
                }
                break;
            case 9:
                frames = new byte[]{0, 0, 0, 0};
                frame = frames[zOrder];
                moveAndSnap(0, 10);
                if (++zOrder == frames.length) {
                    changeState((byte) 21);
                }
                break;
            case 10:
                frames = new byte[]{5, 5, 5, 5, 5, 5, 5, 5};
                yOffsets = new byte[]{0, -6, -6, -6, 0, 6, 6, 6};
                xOffsets = new byte[]{0, 0, -8, -8, -8, -8, 0, 0};
                spriteIndex = yOffsets[zOrder];
                frame = frames[zOrder];
                moveAndSnap(facingLeft ? xOffsets[zOrder] : -xOffsets[zOrder], 1);
                if (++zOrder == frames.length) {
                    changeState((byte) 9);
                }
                break;
            case 15:
                frame = 0;
                moveAndSnap(0, 10);
                changeState((byte) 21);
                break;
            case 17:
                frames = new byte[]{4, 4};
                frame = frames[zOrder];
                moveAndSnap(0, 10);
                if (++zOrder == frames.length) {
                    changeState((byte) 9);
                }
                break;
            case 21:
                frames = new byte[]{1, 2, 1, 2, 1, 2, 1, 2};
                moveAndSnap(facingLeft ? -2 : 2, 2);
                frame = frames[zOrder % 8];
                break;
            case 23:
                frames = new byte[]{3, 3, 3, 3, 3, 3};
                frame = frames[zOrder];
                moveAndSnap(0, 10);
                if (++zOrder == frames.length) {
                    changeState((byte) 10);
                }
                break;
            case 40:
                frames = new byte[]{4, 4, 4, 4, 4};
                frame = frames[zOrder];
                yOffsets = new byte[]{-10, -10, -10, 10, 10, 10};
                xOffsets = new byte[]{10, 10, 10, 10, 10, 10};
                moveAndSnap(facingLeft ? xOffsets[zOrder] : -xOffsets[zOrder], yOffsets[zOrder]);
                if (++zOrder == frames.length) {
                    changeState((byte) 9);
                }
                break;
            case 41:
                frame = 0;
                moveAndSnap(0, 10);
                break;
        }
    }

    /**
     * Team 6 state machine. It walks 4 pixels per tick, and its death also applies stage-specific
     * script flags and item grants before the loot roll.
     */
    public void animateVariantD() {
        switch (state) {
            case 7:
                frames = new byte[]{2, 2, 2, 2};
                frame = frames[zOrder];
                moveAndSnap(0, 10);
                if (++zOrder == frames.length) {
                    // On stage 4 the death clears scriptDone[2] and calls addItemByKind with 46
                    // and 3.
                    if (game.stage == 4) {
                        game.scriptDone[2] = 0;
                        game.resources.addItemByKind((byte) 46, (byte) 3);
                    }
                    // On stage 6 the death clears scriptDone[4] and makes two addItemByKind calls,
                    // and the drop uses the rarer loot table.
                    if (game.stage == 6) {
                        game.scriptDone[4] = 0;
                        game.resources.addItemByKind((byte) 16, (byte) 3);
                        game.resources.addItemByKind((byte) 60, (byte) 2);
                    }
                    if (game.stage == 6) {
                        dropRareLoot();
                    } else {
                        dropLoot();
                    }
                    changeState((byte) 19);
                }
                break;
            case 9:
                frames = new byte[]{0, 0, 0, 0};
                frame = frames[zOrder];
                moveAndSnap(0, 10);
                if (++zOrder == frames.length) {
                    changeState((byte) 21);
                }
                break;
            case 10:
                frames = new byte[]{3, 3, 6, 6, 6, 7, 7};
                yOffsets = new byte[]{0, -6, -12, -6, 0, 0, 0};
                xOffsets = new byte[]{0, -8, -8, -8, -8, -8, 0};
                spriteIndex = yOffsets[zOrder];
                frame = frames[zOrder];
                moveAndSnap(facingLeft ? xOffsets[zOrder] : -xOffsets[zOrder], 1);
                if (++zOrder == frames.length) {
                    changeState((byte) 9);
                }
                break;
            case 15:
                frame = 0;
                moveAndSnap(0, 10);
                changeState((byte) 21);
                break;
            case 17:
                frames = new byte[]{1, 2, 2, 2};
                frame = frames[zOrder];
                moveAndSnap(0, 10);
                if (++zOrder == frames.length) {
                    changeState((byte) 9);
                }
                break;
            case 21:
                frames = new byte[]{4, 5, 4, 5, 4, 5, 4, 5};
                frame = frames[zOrder % 8];
                // Walks 4 pixels per tick with 1 pixel of gravity.
                moveAndSnap(facingLeft ? -4 : 4, 1);
                break;
            case 23:
                frames = new byte[]{3, 3, 3};
                frame = frames[zOrder];
                moveAndSnap(0, 10);
                // During the wind-up, if the player is within 20 pixels horizontally, the sprite
                // also steps 5 pixels forward.
                if (Math.abs(game.player.originX - originX) < 20) {
                    moveAndSnap(facingLeft ? -5 : 5, 1);
                }
                if (++zOrder == frames.length) {
                    changeState((byte) 10);
                }
                break;
            case 40:
                frames = new byte[]{2, 2, 2, 2, 2};
                frame = frames[zOrder];
                yOffsets = new byte[]{-10, -10, -10, 10, 10, 10};
                xOffsets = new byte[]{10, 10, 10, 10, 10, 10};
                moveAndSnap(facingLeft ? xOffsets[zOrder] : -xOffsets[zOrder], yOffsets[zOrder]);
                if (++zOrder == frames.length) {
                    changeState((byte) 9);
                }
                break;
            case 41:
                frame = 0;
                moveAndSnap(0, 10);
                break;
        }
    }

    /**
     * Team 7 state machine. Its death does not move the sprite and always uses the rare loot roll.
     * Its attack does not lunge; it spawns projectiles on four consecutive frames, and knockback
     * returns to walking instead of idle.
     */
    public void animateVariantE() {
        switch (this.state) {
            case 7:
                frames = new byte[]{5, 5, 6, 6};
                frame = frames[zOrder];
                if (++zOrder == frames.length) {
                    // On stage 10, while scriptPlayed[10] is still 0, the death clears
                    // scriptDone[10].
                    if (game.stage == 10 && game.scriptPlayed[10] == 0) {
                        game.scriptDone[10] = 0;
                    }
                    dropRareLoot();
                    changeState((byte) 19);
                }
                break;
            case 9:
                frames = new byte[]{0, 0, 0, 0};
                frame = frames[zOrder];
                moveAndSnap(0, 10);
                if (++zOrder == frames.length) {
                    changeState((byte) 21);
                }
                break;
            case 10:
                frames = new byte[]{7, 7, 8, 8, 9, 9, 9, 9};
                yOffsets = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
                xOffsets = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
                spriteIndex = yOffsets[zOrder];
                frame = frames[zOrder];
                moveAndSnap(facingLeft ? xOffsets[zOrder] : -xOffsets[zOrder], 1);
                // Frames 4 to 7 each add a linked sprite to the hazards list, placed 15 pixels
                // ahead of the origin and 10 below it, moving 10 pixels per tick in the facing
                // direction; the remaining arguments differ per frame.
                if (zOrder == 4) {
                    game.addLinkedSprite(facingLeft ? originX - 15 : originX + 15, originY + 10, 9, facingLeft, facingLeft ? -10 : 10, 0, 0, 0, 28, 21, 0, game.hazards);
                }
                if (zOrder == 5) {
                    game.addLinkedSprite(facingLeft ? originX - 15 : originX + 15, originY + 10, 9, facingLeft, facingLeft ? -10 : 10, 0, 1, 30, 39, 51, 0, game.hazards);
                }
                if (zOrder == 6) {
                    game.addLinkedSprite(facingLeft ? originX - 15 : originX + 15, originY + 10, 9, facingLeft, facingLeft ? -10 : 10, 0, 50, 1, 39, 80, 0, game.hazards);
                }
                if (zOrder == 7) {
                    game.addLinkedSprite(facingLeft ? originX - 15 : originX + 15, originY + 10, 9, facingLeft, facingLeft ? -10 : 10, 0, 95, 1, 37, 80, 0, game.hazards);
                }
                if (++zOrder == frames.length) {
                    changeState((byte) 9);
                }
                break;
            case 15:
                frame = 0;
                moveAndSnap(0, 10);
                changeState((byte) 21);
                break;
            case 17:
                frames = new byte[]{1, 5, 5, 5};
                frame = frames[zOrder];
                moveAndSnap(0, 10);
                if (++zOrder == frames.length) {
                    changeState((byte) 9);
                }
                break;
            case 21:
                frames = new byte[]{3, 3, 4, 4};
                // Four-frame walk cycle, 4 pixels per tick.
                frame = frames[zOrder % 4];
                moveAndSnap(facingLeft ? -4 : 4, 1);
                break;
            case 23:
                frames = new byte[]{2, 2, 2, 2, 2, 2};
                frame = frames[zOrder];
                moveAndSnap(0, 10);
                if (++zOrder == frames.length) {
                    changeState((byte) 10);
                }
                break;
            case 40:
                frames = new byte[]{5, 5, 5, 5, 5};
                frame = frames[zOrder];
                yOffsets = new byte[]{-10, -10, -10, 10, 10, 10};
                xOffsets = new byte[]{10, 10, 10, 10, 10, 10};
                moveAndSnap(facingLeft ? xOffsets[zOrder] : -xOffsets[zOrder], yOffsets[zOrder]);
                if (++zOrder == frames.length) {
                    changeState((byte) 21);
                }
                break;
            case 41:
                frame = 0;
                moveAndSnap(0, 10);
                break;
        }
    }

    /**
     * Team 2 state machine. It has a three-frame death and walk cycle. On stage 8 its death also
     * updates progress task 4 and clears scriptDone[7].
     */
    public void animateVariantF() {
        switch (state) {
            case 7:
                frames = new byte[]{8, 9, 10};
                frame = frames[zOrder];
                moveAndSnap(0, 10);
                if (++zOrder == frames.length) {
                    // The rare loot roll is used only on stage 8.
                    if (game.stage == 8) {
                        dropRareLoot();
                    } else {
                        dropLoot();
                    }
                    if (game.stage == 8) {
                        // Sets task 4 to state 3 with phase 2 and clears scriptDone[7], so
                        // defeating this enemy on stage 8 also moves that task forward.
                        game.progress.setState(4, (short) 3);
                        game.progress.taskPhase[4] = 2;
                        game.scriptDone[7] = 0;
                    }
                    changeState((byte) 19);
                }
                break;
            case 9:
                frames = new byte[]{0, 0};
                frame = frames[zOrder];
                moveAndSnap(0, 10);
                if (++zOrder == frames.length) {
                    changeState((byte) 21);
                }
                break;
            case 10:
                frames = new byte[]{5, 5, 6, 6, 7};
                yOffsets = new byte[]{0, 0, 0, 0, 0};
                xOffsets = new byte[]{-4, -4, -8, -8, -4};
                spriteIndex = yOffsets[zOrder];
                frame = frames[zOrder];
                // Lunges 4 to 8 pixels forward on each attack frame.
                moveAndSnap(facingLeft ? xOffsets[zOrder] : -xOffsets[zOrder], 1);
                if (++zOrder == frames.length) {
                    changeState((byte) 9);
                }
                break;
            case 15:
                frame = 0;
                moveAndSnap(0, 10);
                changeState((byte) 21);
                break;
            case 17:
                frames = new byte[]{8, 8};
                frame = frames[zOrder];
                moveAndSnap(0, 10);
                if (++zOrder == frames.length) {
                    changeState((byte) 9);
                }
                break;
            case 21:
                frames = new byte[]{1, 2, 3};
                moveAndSnap(facingLeft ? -2 : 2, 1);
                // Three-frame walk, so zOrder % 3.
                frame = frames[zOrder % 3];
                break;
            case 23:
                frames = new byte[]{4, 4, 4, 4};
                frame = frames[zOrder];
                moveAndSnap(0, 10);
                if (++zOrder == frames.length) {
                    changeState((byte) 10);
                }
                break;
            case 40:
                frames = new byte[]{8, 8, 8, 8, 8};
                frame = frames[zOrder];
                yOffsets = new byte[]{-10, -10, -10, 10, 10, 10};
                xOffsets = new byte[]{10, 10, 10, 10, 10, 10};
                moveAndSnap(facingLeft ? xOffsets[zOrder] : -xOffsets[zOrder], yOffsets[zOrder]);
                if (++zOrder == frames.length) {
                    changeState((byte) 21);
                }
                break;
            case 41:
                frame = 0;
                moveAndSnap(0, 10);
                break;
        }
    }

    /**
     * Team 8 state machine. Its attack stands still and fires one projectile into the hazards list
     * on the third frame; its death always uses the rare loot roll.
     */
    public void animateVariantG() {
        switch (this.state) {
            case 7:
                frames = new byte[]{7, 7, 8, 8};
                frame = frames[zOrder];
                moveAndSnap(0, 10);
                if (++zOrder == frames.length) {
                    // On stage 16 the death clears scriptDone[13].
                    if (game.stage == 16) {
                        game.scriptDone[13] = 0;
                    }
                    dropRareLoot();
                    changeState((byte) 19);
                }
                break;
            case 9:
                frames = new byte[]{0, 0, 0, 0};
                frame = frames[zOrder];
                moveAndSnap(0, 10);
                if (++zOrder == frames.length) {
                    changeState((byte) 21);
                }
                break;
            case 10:
                frames = new byte[]{5, 4, 4, 4};
                yOffsets = new byte[]{0, 0, 0, 0, 0, 0};
                xOffsets = new byte[]{0, 0, 0, 0, 0, 0};
                spriteIndex = yOffsets[zOrder];
                frame = frames[zOrder];
                moveAndSnap(facingLeft ? xOffsets[zOrder] : -xOffsets[zOrder], 1);
                if (zOrder == 2) {
                    // Spawns the projectile 15 pixels ahead and 10 below the origin, moving 10
                    // pixels per tick in the facing direction.
                    game.addSprite(facingLeft ? originX - 15 : originX + 15, originY + 10, 10, facingLeft, facingLeft ? -10 : 10, 0, 15, 40, 0, game.hazards);
                }
                if (++zOrder == frames.length) {
                    changeState((byte) 9);
                }
                break;
            case 15:
                frame = 0;
                moveAndSnap(0, 10);
                changeState((byte) 21);
                break;
            case 17:
                frames = new byte[]{0, 7, 7, 7};
                frame = frames[zOrder];
                moveAndSnap(0, 10);
                if (++zOrder == frames.length) {
                    changeState((byte) 9);
                }
                break;
            case 21:
                frames = new byte[]{2, 2, 3, 3};
                frame = frames[zOrder % 4];
                moveAndSnap(facingLeft ? -4 : 4, 1);
                break;
            case 23:
                frames = new byte[]{5, 5, 5, 5, 5, 5, 5};
                frame = frames[zOrder];
                moveAndSnap(0, 10);
                if (++zOrder == frames.length) {
                    changeState((byte) 10);
                }
                break;
            case 40:
                frames = new byte[]{7, 7, 7, 7, 7};
                frame = frames[zOrder];
                yOffsets = new byte[]{-10, -10, -10, 10, 10, 10};
                xOffsets = new byte[]{10, 10, 10, 10, 10, 10};
                moveAndSnap(facingLeft ? xOffsets[zOrder] : -xOffsets[zOrder], yOffsets[zOrder]);
                if (++zOrder == frames.length) {
                    changeState((byte) 9);
                }
                break;
            case 41:
                frame = 0;
                moveAndSnap(0, 10);
                break;
        }
    }

    /**
     * Team 5 state machine. Its attack does not move and fires a projectile at the origin height
     * on its last frame. Hit reactions end with a short cooldown, and its death can advance task 6
     * on stage 13.
     */
    public void animateVariantH() {
        switch (this.state) {
            case 7:
                frames = new byte[]{2, 2, 2, 2};
                frame = frames[zOrder];
                moveAndSnap(0, 10);
                if (++zOrder == frames.length) {
                    // Only when stage 13 is active and task 6's first entry is 2 does the death
                    // start chapter 47 and set task 6 to state 3 with phase 2.
                    if (game.stage == 13 && game.progress.tasks[6][0] == 2) {
                        game.startChapter(47);
                        game.progress.setState(6, (short) 3);
                        game.progress.taskPhase[6] = 2;
                    }
                    if (game.stage == 13) {
                        dropRareLoot();
                    } else {
                        dropLoot();
                    }
                    changeState((byte) 19);
                }
                break;
            case 9:
                frames = new byte[]{0, 0, 0, 0};
                frame = frames[zOrder];
                moveAndSnap(0, 10);
                if (++zOrder == frames.length) {
                    changeState((byte) 21);
                }
                break;
            case 10:
                frames = new byte[]{6, 6, 6, 7, 7, 8, 8, 8};
                yOffsets = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
                spriteIndex = yOffsets[zOrder];
                frame = frames[zOrder];
                if (zOrder == 7) {
                    // The projectile comes on frame 7, the last of eight, so it leaves just as the
                    // attack ends.
                    game.addSprite(facingLeft ? originX - 15 : originX + 15, originY, 8, facingLeft, facingLeft ? -10 : 10, 0, 15, 16, 0, game.hazards);
                }
                if (++zOrder == frames.length) {
                    changeState((byte) 9);
                }
                break;
            case 15:
                frame = 0;
                moveAndSnap(0, 10);
                changeState((byte) 21);
                break;
            case 17:
                frames = new byte[]{2, 2};
                frame = frames[zOrder];
                moveAndSnap(0, 10);
                if (++zOrder == frames.length) {
                    changeState((byte) 9);
                    // Two ticks of cooldown after recovering, during which launchAttack and
                    // takeHit ignore further hits.
                    attackCooldown = 2;
                }
                break;
            case 21:
                frames = new byte[]{3, 3, 4, 4, 5, 5};
                moveAndSnap(facingLeft ? -2 : 2, 1);
                // Six-frame walk, so zOrder % 6.
                frame = frames[zOrder % 6];
                break;
            case 23:
                frames = new byte[]{1, 1, 1, 1};
                frame = frames[zOrder];
                moveAndSnap(0, 10);
                if (++zOrder == frames.length) {
                    changeState((byte) 10);
                }
                break;
            case 40:
                frames = new byte[]{2, 2, 2, 2, 2};
                frame = frames[zOrder];
                yOffsets = new byte[]{-10, -10, -10, 10, 10, 10};
                xOffsets = new byte[]{10, 10, 10, 10, 10, 10};
                moveAndSnap(facingLeft ? xOffsets[zOrder] : -xOffsets[zOrder], yOffsets[zOrder]);
                if (++zOrder == frames.length) {
                    changeState((byte) 21);
                }
                break;
            case 41:
                frame = 0;
                moveAndSnap(0, 10);
                break;
        }
    }

    /**
     * Team 9 state machine. Its attack fires one projectile into the hazards list on the third
     * frame; its death always uses the rare loot roll and, on stage 18, clears scriptDone[15].
     */
    public void animateVariantI() {
        switch (this.state) {
            case 7:
                frames = new byte[]{2, 2, 2, 2};
                frame = frames[zOrder];
                moveAndSnap(0, 10);
                if (++zOrder == frames.length) {
                    if (game.stage == 18) {
                        game.scriptDone[15] = 0;
                    }
                    dropRareLoot();
                    changeState((byte) 19);
                }
                break;
            case 9:
                frames = new byte[]{0, 0, 0, 0};
                frame = frames[zOrder];
                moveAndSnap(0, 10);
                if (++zOrder == frames.length) {
                    changeState((byte) 21);
                }
                break;
            case 10:
                frames = new byte[]{6, 5, 5, 5};
                yOffsets = new byte[]{0, 0, 0, 0, 0, 0};
                xOffsets = new byte[]{0, 0, 0, 0, 0, 0};
                spriteIndex = yOffsets[zOrder];
                frame = frames[zOrder];
                moveAndSnap(facingLeft ? xOffsets[zOrder] : -xOffsets[zOrder], 1);
                if (zOrder == 2) {
                    // Same placement and speed as team 8's projectile, with 12 as the third
                    // argument.
                    game.addSprite(facingLeft ? originX - 15 : originX + 15, originY + 10, 12, facingLeft, facingLeft ? -10 : 10, 0, 15, 40, 0, game.hazards);
                }
                if (++zOrder == frames.length) {
                    changeState((byte) 9);
                }
                break;
            case 15:
                frame = 0;
                moveAndSnap(0, 10);
                changeState((byte) 21);
                break;
            case 17:
                frames = new byte[]{0, 2, 2, 2};
                frame = frames[zOrder];
                moveAndSnap(0, 10);
                if (++zOrder == frames.length) {
                    changeState((byte) 9);
                }
                break;
            case 21:
                // Both facings use the same walk frames; the drawing is mirrored by render.
                if (facingLeft) {
                    frames = new byte[]{4, 4, 4, 4};
                } else {
                    frames = new byte[]{4, 4, 4, 4};
                }
                frame = frames[zOrder % 4];
                moveAndSnap(facingLeft ? -4 : 4, 1);
                break;
            case 23:
                frames = new byte[]{6, 6, 6, 6, 6, 6, 6};
                frame = frames[zOrder];
                moveAndSnap(0, 10);
                if (++zOrder == frames.length) {
                    changeState((byte) 10);
                }
                break;
            case 40:
                frames = new byte[]{2, 2, 2, 2, 2};
                frame = frames[zOrder];
                yOffsets = new byte[]{-10, -10, -10, 10, 10, 10};
                xOffsets = new byte[]{10, 10, 10, 10, 10, 10};
                moveAndSnap(facingLeft ? xOffsets[zOrder] : -xOffsets[zOrder], yOffsets[zOrder]);
                if (++zOrder == frames.length) {
                    changeState((byte) 9);
                }
                break;
            case 41:
                frame = 0;
                moveAndSnap(0, 10);
                break;
        }
    }

    /**
     * Player state machine, run once per tick by tick. It first checks for death by damage or by
     * falling off the map, then plays the current state: frames, movement through moveBy, and
     * spawned effects. When a state ends it requests the next one with changeState.
     */
    public void runStateScript() {
        // Death checks are skipped while already dying, so the death animation is not restarted
        // every tick.
        if (this.state != 7) {
            if (hitPoints <= 0) {
                dying = true;
                hitPoints = 0;
                changeState((byte) 7);
            }
            // fell below the bottom of the map
            if (originY > game.camera.mapSize[1] * 24 + 40) {
                dying = true;
                hitPoints = 0;
                GameScreen.setScreen((byte) 15);
            }
        }
        switch (this.state) {
            case 4:
                frame = 3;
                break;
            case 5:
                // Jump: the first tick rises 1 pixel and the next six rise 12 each, 73 pixels in
                // all, then the jump hands over to falling state 6. Dust is spawned on the second
                // tick.
                frames = new byte[]{25, 23, 23, 23, 23, 23, 24};
                frame = frames[zOrder];
                if (zOrder == 1) {
                    game.addEffect(originX + (facingLeft ? -12 : -12), originY + 3, (byte) 1, 0, 0, 0);
                    game.addEffect(originX + (facingLeft ? 20 : 15), originY + 3, (byte) 1, 1, 0, 0);
                }
                if (facingLeft) {
                    // Sideways drift of 8 pixels happens only when canTurn is set.
                    moveBy(canTurn ? -8 : 0, zOrder == 0 ? -1 : -12);
                } else {
                    moveBy(canTurn ? 8 : 0, zOrder == 0 ? -1 : -12);
                }
                if (++zOrder >= frames.length) {
                    changeState((byte) 6);
                }
                break;
            case 6:
                // Descent: 12 pixels per tick after the first, with zOrder counting up unbounded;
                // it ends when moveBy lands and spawnLandingDust changes state.
                if (zOrder == 0) {
                    frame = 23;
                } else {
                    frame = 23;
                }
                if (facingLeft) {
                    moveBy(canTurn ? -8 : 0, zOrder == 0 ? 0 : 12);
                } else {
                    moveBy(canTurn ? 8 : 0, zOrder == 0 ? 0 : 12);
                }
                ++zOrder;
                break;
            case 7:
                // Death: the player is pushed 10 pixels opposite its facing while bobbing up to 10
                // pixels, and frameDelay is raised to 300 to slow the game during it.
                frames = new byte[]{27, 28, 28, 28, 29};
                yOffsets = new byte[]{0, -8, -10, -8, 0};
                frame = frames[zOrder];
                GameMIDlet.frameDelay = 300;
                moveBy(facingLeft ? 10 : -10, 1);
                spriteIndex = yOffsets[zOrder];
                if (++zOrder == frames.length) {
                    // On the last frame the final pose is drawn directly before switching to
                    // screen 15, and frameDelay is set back to 100.
                    this.frameIndex += originX;
                    spriteIndex += originY;
                    SpriteDraw.drawTiledSprites((byte) 70, this.frameIndex, spriteIndex + 10, facingLeft, game.roleClips, game.roleFrames[frame], 20);
                    GameScreen.setScreen((byte) 15);
                    GameMIDlet.frameDelay = 100;
                }
                break;
            case 9:
                // Idle: applies 5 pixels of gravity per tick (none when frozen) and loops six
                // frames.
                frames = new byte[]{0, 0, 0, 1, 1, 1};
                frame = frames[zOrder];
                // Cleared so that the moveBy call below sets it afresh this tick.
                moved = false;
                if (frozen) {
                    moveBy(0, 0);
                } else {
                    moveBy(0, 5);
                }
                if (++zOrder == frames.length) {
                    zOrder = 0;
                }
                break;
            case 10:
                // Attack combo: up to 13 steps, each moving by the offset for that step, mirrored
                // by facing. It stops when zOrder reaches comboStage: 3 plays frames 9, 10 and 30,
                // 7 plays seven steps, and 15 never matches, so the full 13 steps play.
                frames = new byte[]{9, 10, 30, 11, 12, 13, 14, 15, 16, 17, 18, 18, 0};
                yOffsets = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, -4, -6, -4, 8, 6};
                xOffsets = new byte[]{0, 4, 4, 0, 0, 8, 8, 0, 0, 4, 8, 8, 0};
                moveBy(facingLeft ? -xOffsets[zOrder] : xOffsets[zOrder], yOffsets[zOrder]);
                frame = frames[zOrder];
                ++zOrder;
                if (zOrder == comboStage) {
                    changeState((byte) 9);
                }
                if (zOrder == frames.length) {
                    changeState((byte) 9);
                }
                // The extra 1-pixel nudge keeps the player on the ground after the attack's
                // vertical offsets.
                moveBy(0, 1);
                break;
            case 11:
                // Special state 11: draws an extra sprite frame on steps 1 and 3 and adds a sprite
                // to the warpZones list on step 5, with 5 pixels of gravity.
                frames = new byte[]{19, 20, 19, 20, 19, 20, 19, 19, 19, 19, 19, 19};
                if (zOrder == 1 || zOrder == 3) {
                    game.drawSpriteFrame(originX + 3, originY, 0, facingLeft, 21);
                }
                if (zOrder == 5) {
                    game.addSprite(originX + 3, originY, 1, facingLeft, 0, 0, 0, 0, 0, game.warpZones);
                }
                frame = frames[zOrder];
                loadBoxes();
                moved = false;
                moveBy(0, 5);
                if (++zOrder == frames.length) {
                    changeState((byte) 9);
                }
                break;
            case 12:
                // Special state 12: an effect on step 0, then on step 5 a sprite in warpZones
                // placed 30 pixels ahead (35 when facing left) and moving 20 pixels per tick.
                frames = new byte[]{2, 2, 2, 2, 2, 21, 21, 21, 21};
                if (zOrder == 0) {
                    game.addEffect(facingLeft ? originX + 28 : originX - 2, originY - 12, (byte) 25, facingLeft ? 0 : -1, 0, 0);
                }
                if (zOrder == 5) {
                    game.addSprite(facingLeft ? originX - 35 : originX + 30, originY + 2, 3, facingLeft, facingLeft ? -20 : 20, 0, 49, 31, 0, game.warpZones);
                }
                frame = frames[zOrder];
                // Uses the current hitbox's bottom value as an extra vertical draw offset.
                spriteIndex += hitboxBottom;
                moved = false;
                moveBy(0, 5);
                if (++zOrder == frames.length) {
                    changeState((byte) 9);
                }
                break;
            case 13:
                // Special state 13: an effect on step 1, and on step 6 a sprite in warpZones
                // placed 30 pixels to the right, or 90 to the left when facing left.
                frames = new byte[]{19, 20, 19, 20, 19, 20, 3, 4, 3, 4, 3, 4};
                if (zOrder == 1) {
                    game.addEffect(originX + width / 2, originY - 12, (byte) 25, facingLeft ? 0 : -1, 0, 0);
                }
                if (zOrder == 6) {
                    game.addSprite(facingLeft ? originX - 90 : originX + 30, originY + 2, 2, facingLeft, 0, 0, 90, 23, 0, game.warpZones);
                }
                frame = frames[zOrder];
                moved = false;
                moveBy(0, 5);
                if (++zOrder == frames.length) {
                    changeState((byte) 9);
                }
                break;
            case 15:
                // Falling: 10 pixels per tick until moveBy lands and spawnLandingDust leaves the
                // state.
                frame = 23;
                moveBy(0, 10);
                break;
            case 17:
                frame = 27;
                // Hurt: three ticks pushed 5 pixels opposite the facing, drawn 2 to 4 pixels
                // higher.
                yOffsets = new byte[]{-2, -4, -2};
                spriteIndex += yOffsets[zOrder];
                moveBy(facingLeft ? 5 : -5, 0);
                if (++zOrder == yOffsets.length) {
                    changeState((byte) 9);
                }
                break;
            case 18:
                // Level-up display entered from advance: an effect on the first tick, then an
                // image drawn 2 pixels higher each tick.
                frames = new byte[]{19, 20, 19, 20, 19, 20};
                frame = frames[zOrder];
                if (zOrder == 0) {
                    game.addEffect(originX + width / 2, originY + 15, (byte) 22, 0, 0, 0);
                } else {
                    SpriteDraw.addImage(78, originX - 8, originY - 20 - 2 * zOrder, 36, (byte) 0, 21);
                }
                if (++zOrder == frames.length) {
                    changeState((byte) 9);
                }
                break;
            case 21:
                // Walking: 8 pixels per tick with 10 of gravity. It loops until a key release or
                // landing changes state.
                frames = new byte[]{5, 6, 7, 8};
                frame = frames[zOrder];
                if (facingLeft) {
                    moveBy(-8, 10);
                } else {
                    moveBy(8, 10);
                }
                if (++zOrder >= frames.length) {
                    zOrder = 0;
                }
                break;
            case 24:
                // Five ticks of an 8-pixel dash, then idle.
                frame = 0;
                moveBy(facingLeft ? -8 : 8, 1);
                if (++zOrder == 5) {
                    changeState((byte) 9);
                }
                break;
            case 25:
                // Dive from the air: 8 pixels sideways and 12 down per tick until landing.
                frames = new byte[]{31, 32, 32};
                if (zOrder == 0) {
                    frame = 31;
                } else {
                    frame = 32;
                }
                moveBy(facingLeft ? -8 : 8, 12);
                ++zOrder;
                break;
            case 39:
                // One-tick landing pose: it goes to walking if a direction is still held,
                // otherwise to idle.
                frame = 25;
                if (alert) {
                    changeState((byte) 21);
                    break;
                }
                changeState((byte) 9);
                break;
            case 41:
                // Three frames without horizontal movement, then idle.
                frames = new byte[]{20, 22, 24};
                frame = frames[zOrder];
                if (++zOrder == frames.length) {
                    changeState((byte) 9);
                }
                moveBy(0, 1);
                break;
        }
    }

    /**
     * Health bar 40 pixels wide. The fill is 40*current/max, so 150 of 200 gives 30. This divides
     * by maxHitPoints, so a cap of 0 would throw.
     */
    public void drawHud(int x, int y) {
        // Background bar first, then the filled part on the layer above it (1001 over 1000).
        SpriteDraw.addFilledShape(SpriteDraw.KIND_RECT, x, y, 40, 5, true, 20, 15076904, 1000);
        SpriteDraw.addFilledShape(SpriteDraw.KIND_RECT, x, y, 40 * hitPoints / maxHitPoints, 5, true, 20, 16247048, 1001);
    }

    /**
     * Draws the sprite for its team at the position tick computed. State 19 is not drawn at all.
     * The draw x is shifted back by a hitbox value chosen by facing. Enemy art is flipped when
     * facing right, while the player's art is flipped when facing left.
     */
    public void render() {
        if (this.state == 19) {
            return;
        }
        // Reloads the hitbox for the current frame so the shifts below match the frame being
        // drawn.
        loadBoxes();
        if (attackCooldown > 0 && team != 0) {
            // An enemy that was recently hit shows its health bar at the top right of the view,
            // 200 pixels right of cameraX.
            drawHud(game.camera.cameraX + 240 - 40, game.camera.cameraY);
        }
        switch (team) {
            case 0:
                // The player shifts by hitboxTop when facing left and by hitboxLeft when facing
                // right.
                this.frameIndex += facingLeft ? -hitboxTop : -hitboxLeft;
                if (frame < 31) {
                    switch (drawMode) {
                        case 1: {
                            drawParts(this.frameIndex, spriteIndex + 10, facingLeft, frame);
                            break;
                        }
                        case 2: {
                            drawParts(this.frameIndex, spriteIndex + 10, facingLeft, frame + 31);
                            break;
                        }
                        case 0: {
                            SpriteDraw.drawTiledSprites((byte) 70, this.frameIndex, spriteIndex + 10, facingLeft, game.roleClips, game.roleFrames[frame], 20);
                            break;
                        }
                    }
                    return;
                }
                // frames from 31 on are drawn as single images
                drawEffect(this.frameIndex, spriteIndex + 10, frame - 31, facingLeft, 20);
                break;
            case 1: {
                int drawX = this.frameIndex + (facingLeft ? -hitboxTop : -hitboxLeft);
                int drawY = spriteIndex + 10;
                boolean flip = !facingLeft;
                byte[][] clips = game.enemy1Clips;
                byte[][] frameTable = game.enemy1Frames;
                byte frameNo = frame;
                SpriteDraw.drawTiledSprites((byte) 18, drawX, drawY, flip, clips, frameTable[frameNo], 20);
                break;
            }
            case 2: {
                int drawX = this.frameIndex + (facingLeft ? -hitboxTop : -hitboxLeft);
                int drawY = spriteIndex + 10;
                boolean flip = !facingLeft;
                byte[][] clips = game.enemy2Clips;
                byte[][] frameTable = game.enemy2Frames;
                byte frameNo = frame;
                SpriteDraw.drawTiledSprites((byte) 19, drawX, drawY, flip, clips, frameTable[frameNo], 20);
                break;
            }
            case 3: {
                int drawX = this.frameIndex + (facingLeft ? -hitboxTop : -hitboxLeft);
                // Team 3 is drawn 15 pixels higher than the other teams.
                int drawY = spriteIndex + 10 - 15;
                int regionX = game.barrierRects[frame][0];
                int regionY = game.barrierRects[frame][1];
                int regionW = game.barrierRects[frame][2];
                int regionH = game.barrierRects[frame][3];
                // Team 3 draws a region of one image with a transform instead of tiles; 1 mirrors
                // the image when facing left.
                byte transform = !facingLeft ? (byte) 0 : (byte) 1;
                SpriteDraw.addImageRegion(22, drawX, drawY, regionX, regionY, regionW, regionH, 36, transform, 20);
                break;
            }
            case 4: {
                int drawX = this.frameIndex + (facingLeft ? -hitboxTop : -hitboxLeft);
                int drawY = spriteIndex + 10;
                boolean flip = !facingLeft;
                byte[][] clips = game.dogClips;
                byte[][] frameTable = game.dogFrames;
                byte frameNo = frame;
                SpriteDraw.drawTiledSprites((byte) 84, drawX, drawY, flip, clips, frameTable[frameNo], 20);
                break;
            }
            case 5: {
                int drawX = this.frameIndex + (facingLeft ? -hitboxTop : -hitboxLeft);
                int drawY = spriteIndex + 10;
                boolean flip = !facingLeft;
                byte[][] clips = game.enemy3Clips;
                byte[][] frameTable = game.enemy3Frames;
                byte frameNo = frame;
                SpriteDraw.drawTiledSprites((byte) 20, drawX, drawY, flip, clips, frameTable[frameNo], 20);
                break;
            }
            case 6: {
                int drawX = this.frameIndex + (facingLeft ? -hitboxTop : -hitboxLeft);
                int drawY = spriteIndex + 10;
                boolean flip = !facingLeft;
                byte[][] clips = game.phoneClips;
                byte[][] frameTable = game.phoneFrames;
                byte frameNo = frame;
                SpriteDraw.drawTiledSprites((byte) 21, drawX, drawY, flip, clips, frameTable[frameNo], 20);
                break;
            }
            case 7: {
                int drawX = this.frameIndex + (facingLeft ? -hitboxTop : -hitboxLeft);
                int drawY = spriteIndex + 10;
                boolean flip = !facingLeft;
                byte[][] clips = game.boss1Clips;
                byte[][] frameTable = game.boss1Frames;
                byte frameNo = frame;
                SpriteDraw.drawTiledSprites((byte) 5, drawX, drawY, flip, clips, frameTable[frameNo], 20);
                break;
            }
            case 8: {
                int drawX = this.frameIndex + (facingLeft ? -hitboxTop : -hitboxLeft);
                int drawY = spriteIndex + 10;
                boolean flip = !facingLeft;
                byte[][] clips = game.boss2Clips;
                byte[][] frameTable = game.boss2Frames;
                byte frameNo = frame;
                SpriteDraw.drawTiledSprites((byte) 7, drawX, drawY, flip, clips, frameTable[frameNo], 20);
                break;
            }
            case 9: {
                int drawX = this.frameIndex + (facingLeft ? -hitboxTop : -hitboxLeft);
                int drawY = spriteIndex + 10;
                boolean flip = !facingLeft;
                byte[][] clips = game.womanClips;
                byte[][] frameTable = game.womanFrames;
                byte frameNo = frame;
                SpriteDraw.drawTiledSprites((byte) 10, drawX, drawY, flip, clips, frameTable[frameNo], 20);
                break;
            }
        }
    }

    /**
     * Draws a player frame assembled from parts listed in changeClips[index].
     */
    public void drawParts(int x, int y, boolean flip, int index) {
        byte[] layout = game.changeClips[index];
        // each part is 5 bytes: image id, x, y, mirrored x, transform
        for (int part = 0; part < layout.length; part += 5) {
            // A part id below 31 draws the whole tiled frame for the current frame instead of the
            // part, and moves on to the next part.
            if (layout[part] < 31) {
                SpriteDraw.drawTiledSprites((byte) 70, x, y, flip, game.roleClips, game.roleFrames[frame], 20);
                continue;
            }
            if (drawMode != 1) continue;
            // Part ids index doorRects at their unsigned value minus 50 (an id of 60 uses row 10).
            // When flipped, the mirrored x at offset 3 is used and the low bit of the transform is
            // toggled.
            SpriteDraw.addImageRegion(72, x + layout[part + (flip ? 3 : 1)], y + layout[part + 2], toUnsigned(game.doorRects[toUnsigned(layout[part]) - 50][0]), toUnsigned(game.doorRects[toUnsigned(layout[part]) - 50][1]), toUnsigned(game.doorRects[toUnsigned(layout[part]) - 50][2]), toUnsigned(game.doorRects[toUnsigned(layout[part]) - 50][3]), 36, flip ? (byte) (layout[part + 4] ^ 1) : (byte) layout[part + 4], 20);
        }
    }

    /**
     * Reads a byte as 0 to 255: -1 becomes 255, and 5 stays 5.
     */
    public static int toUnsigned(byte value) {
        int result = value;
        if (value < 0) {
            result += 256;
        }
        return result;
    }

    /**
     * index 0 or 1 picks one of two regions of image 71; render passes frame - 31, so frames 31
     * and 32 map to them.
     */
    public void drawEffect(int x, int y, int index, boolean flip, int layer) {
        byte[][] dimensions = {{0, 0, 36, 40}, {36, 0, 42, 60}};
        SpriteDraw.addImageBytes(71, x, y, dimensions[index], 36, flip ? (byte) 1 : 0, layer);
    }

    /**
     * Maps a key press to a player state change. Digit keys arrive as their character codes 49 to
     * 57, and some actions also accept a negative code. Input is ignored while dying or while a
     * script runs.
     */
    public void onKeyPress(int key) {
        if (dying) {
            return;
        }
        if (game.scriptActive) {
            return;
        }
        switch (key) {
            case -5:
            case 53: {
                if (state == 9 || state == 21) {
                    // Attack starts only if the press was not used to touch an NPC or enter a
                    // trigger zone; those calls run first and take the key when they return true.
                    if (!game.checkNpcTouch() && !game.enterTriggerZone()) {
                        changeState((byte) 10);
                        // The first press plays 3 attack steps; later presses during the attack
                        // lengthen the combo.
                        comboStage = 3;
                        break;
                    }
                } else if (state == 10 && comboStage == 3) {
                    comboStage = 7;
                } else if (state == 10 && comboStage == 7) {
                    comboStage = 15;
                } else {
                    // In the air (states 5 and 6) the attack key starts the dive, state 25.
                    if (state != 6 && state != 5) break;
                    changeState((byte) 25);
                }
                break;
            }
            case 55: {
                // The key is stored in slot 2 so that its release is consumed without stopping
                // movement.
                keysHeld[2] = key;
                ++cycleIndex;
                if (cycleIndex > 2) {
                    cycleIndex = 0;
                }
                break;
            }
            case -3:
            case 52: {
                // Left: the key is recorded for release matching. From idle the player turns left
                // (unless frozen) and walks; in the air it turns and enables drift.
                keysHeld[0] = key;
                alert = true;
                leftHeld = true;
                if (state == 9) {
                    if (!frozen) {
                        facingLeft = true;
                    }
                    changeState((byte) 21);
                    widthHint = 0;
                    break;
                }
                if (state != 5 && state != 6) break;
                facingLeft = true;
                canTurn = true;
                break;
            }
            case -4:
            case 54: {
                keysHeld[1] = key;
                alert = true;
                leftHeld = false;
                if (state == 9) {
                    facingLeft = false;
                    changeState((byte) 21);
                    widthHint = 1;
                    break;
                }
                if (state != 5 && state != 6) break;
                facingLeft = false;
                canTurn = true;
                break;
            }
            case 57: {
                // Specials need more than 60 energy and cost 60, so 100 leaves 40, and exactly 60
                // is not enough.
                if (state != 9 && state != 21 || energy <= 60) break;
                switch (cycleIndex) {
                    case 0: {
                        changeState((byte) 12);
                        break;
                    }
                    case 1: {
                        changeState((byte) 13);
                        break;
                    }
                    case 2: {
                        changeState((byte) 11);
                    }
                }
                energy -= 60;
                break;
            }
            case 51: {
                // Jumps to the right from idle or walking, with drift enabled.
                if (state != 9 && state != 21) break;
                canTurn = true;
                facingLeft = false;
                changeState((byte) 5);
                break;
            }
            case 49: {
                // Jumps to the left from idle or walking, with drift enabled.
                if (state != 9 && state != 21) break;
                canTurn = true;
                facingLeft = true;
                changeState((byte) 5);
                break;
            }
            case -1:
            case 50: {
                if (state != 9 && state != 21) break;
                // A straight jump drifts only if the player was already walking.
                if (state == 21) {
                    canTurn = true;
                } else {
                    canTurn = false;
                }
                changeState((byte) 5);
                break;
            }
        }
    }

    /**
     * Undoes key-held state on release and stops walking.
     */
    public void onKeyRelease(int key) {
        if (game.scriptActive) {
            return;
        }
        // Releasing the cycle key only clears its slot; movement is untouched.
        if (keysHeld[2] == key) {
            keysHeld[2] = -999;
            return;
        }
        // Releasing a held direction clears alert and drift, so changeState no longer turns idle
        // into walking.
        if (keysHeld[0] == key) {
            alert = false;
            keysHeld[0] = -999;
            canTurn = false;
        }
        if (keysHeld[1] == key) {
            alert = false;
            keysHeld[1] = -999;
            canTurn = false;
        }
        // Any release that reaches here stops walking and related states and returns to idle, with
        // a 1-pixel nudge to settle on the ground.
        if (state == 21 || nextState == 21 || state == 23 || state == 4) {
            changeState((byte) 9);
            moveBy(0, 1);
        }
    }

    /**
     * Loads the hitbox and body size for the current frame from the team's table. frame must be a
     * valid row for that table or the lookup throws.
     */
    public void loadBoxes() {
        switch (team) {
            case 0:
                loadStandBoxes();
                break;
            case 1:
                loadDeathBoxes();
                break;
            case 2:
                loadJumpBoxes();
                break;
            case 3:
                loadCrouchBoxes();
                break;
            case 4:
                loadFallBoxes();
                break;
            case 5:
                loadWalkBoxes();
                break;
            case 6:
                loadHurtBoxes();
                break;
            case 7:
                loadIdleBoxes();
                break;
            case 8:
                loadAttackBoxes();
                break;
            case 9:
                loadSlideBoxes();
                break;
        }
    }

    public void loadAttackBoxes() {
        // When GameCanvas.checkChecksum0() returns true, the previous hitbox and size are left in
        // place.
        if (GameCanvas.checkChecksum0()) {
            return;
        }
        this.hitboxLeft = attackBoxes[frame][0];
        this.hitboxTop = attackBoxes[frame][1];
        this.hitboxRight = attackBoxes[frame][2];
        this.hitboxBottom = attackBoxes[frame][3];
        this.width = 25;
        this.height = 37;
    }

    public void loadHurtBoxes() {
        // Columns 0 and 1 are read swapped in this table.
        this.hitboxLeft = hurtBoxes[frame][1];
        this.hitboxTop = hurtBoxes[frame][0];
        this.hitboxRight = hurtBoxes[frame][2];
        this.hitboxBottom = hurtBoxes[frame][3];
        this.width = 23;
        this.height = 41;
    }

    public void loadSlideBoxes() {
        this.hitboxLeft = slideBoxes[frame][0];
        this.hitboxTop = slideBoxes[frame][1];
        this.hitboxRight = slideBoxes[frame][2];
        this.hitboxBottom = slideBoxes[frame][3];
        this.width = 34;
        this.height = 64;
    }

    public void loadDeathBoxes() {
        // Columns 0 and 1 are read swapped in this table.
        this.hitboxLeft = deathBoxes[frame][1];
        this.hitboxTop = deathBoxes[frame][0];
        this.hitboxRight = deathBoxes[frame][2];
        this.hitboxBottom = deathBoxes[frame][3];
        this.width = 23;
        this.height = 31;
    }

    public void loadStandBoxes() {
        this.hitboxLeft = standBoxes[frame][0];
        this.hitboxTop = standBoxes[frame][1];
        this.hitboxRight = standBoxes[frame][2];
        this.hitboxBottom = standBoxes[frame][3];
        this.width = 22;
        this.height = 31;
    }

    public void loadWalkBoxes() {
        // Columns 0 and 1 are read swapped in this table.
        this.hitboxLeft = walkBoxes[frame][1];
        this.hitboxTop = walkBoxes[frame][0];
        this.hitboxRight = walkBoxes[frame][2];
        this.hitboxBottom = walkBoxes[frame][3];
        this.width = 28;
        this.height = 41;
    }

    public void loadIdleBoxes() {
        this.hitboxLeft = idleBoxes[frame][0];
        this.hitboxTop = idleBoxes[frame][1];
        this.hitboxRight = idleBoxes[frame][2];
        this.hitboxBottom = idleBoxes[frame][3];
        this.width = 32;
        this.height = 38;
    }

    public void loadJumpBoxes() {
        this.hitboxLeft = jumpBoxes[frame][0];
        this.hitboxTop = jumpBoxes[frame][1];
        this.hitboxRight = jumpBoxes[frame][2];
        this.hitboxBottom = jumpBoxes[frame][3];
        this.width = 34;
        this.height = 43;
    }

    public void loadFallBoxes() {
        this.hitboxLeft = fallBoxes[frame][0];
        this.hitboxTop = fallBoxes[frame][1];
        this.hitboxRight = fallBoxes[frame][2];
        this.hitboxBottom = fallBoxes[frame][3];
        this.width = 34;
        this.height = 27;
    }

    public void loadCrouchBoxes() {
        this.hitboxLeft = crouchBoxes[frame][0];
        this.hitboxTop = crouchBoxes[frame][1];
        this.hitboxRight = crouchBoxes[frame][2];
        this.hitboxBottom = crouchBoxes[frame][3];
        this.width = 25;
        this.height = 23;
    }

    /**
     * Requests a state for the next tick. zOrder restarts at once, but state itself only changes
     * when tick copies nextState.
     */
    public void changeState(byte newState) {
        // an enemy's death refills the player a little
        if (newState == 7 && team != 0) {
            // Each enemy death adds 5 hit points and 5 energy to the player, capped at its maxima;
            // 258 of 260 becomes 260, not 263.
            game.player.hitPoints += 5;
            game.player.energy += 5;
            if (game.player.hitPoints > game.player.maxHitPoints) {
                game.player.hitPoints = game.player.maxHitPoints;
            }
            if (game.player.energy > game.player.maxEnergy) {
                game.player.energy = game.player.maxEnergy;
            }
        }
        // Asking for idle while a direction is still held walks instead, facing the last pressed
        // direction. From state 21 the idle request goes through as asked.
        if (newState == 9 && state != 21 && alert) {
            this.facingLeft = leftHeld;
            this.nextState = 21;
            this.zOrder = 0;
        } else {
            this.zOrder = 0;
            this.nextState = newState;
        }
    }

    /**
     * Damage to this sprite from the player. The base amount is a random value from the player's
     * attack up to 1.2 times that, minus this sprite's defense. Mode 1 is about 1.2 to 1.5 times
     * that, times 4; mode 2 is about 0.5 to 1.8 times, times 3. At least 1 point is always dealt.
     */
    public void launchAttack(int mode, boolean grounded, boolean forced) {
        if (attackCooldown > 0) {
            return;
        }
        // Example: attack 50 gives randomRange(50, 60), say 55; minus defense 22 is 33. Mode 1
        // then gives randomRange(39, 49) * 4, and mode 2 gives randomRange(16, 59) * 3.
        int amount = game.randomRange(game.player.attack, game.player.attack + game.player.attack / 5) - defense;
        switch (mode) {
            case 1:
                amount = game.randomRange(amount + amount / 5, amount + amount / 2) * 4;
                break;
            case 2:
                amount = game.randomRange(amount / 2, amount + amount * 4 / 5) * 3;
                break;
        }
        if (amount < 1) {
            amount = 1;
        }
        // The effect with kind 21 receives the dealt amount as its last argument, shown at head
        // height.
        game.addEffect(originX, originY - height, (byte) 21, 0, 0, amount);
        hitPoints -= amount;
        // Two ticks of immunity, so a single swing cannot hit twice in a row.
        attackCooldown = 2;
        if (hitPoints <= 0) {
            changeState((byte) 7);
            // On a kill, experience goes to the player through advance.
            advance(game.player);
        } else {
            // Hits in the air use the knockback arc (40); hits on the ground use the short flinch
            // (17).
            if (!grounded) {
                changeState((byte) 40);
            } else if (grounded) {
                changeState((byte) 17);
            } else if (this.state != 10) {
                changeState((byte) 17);
            }
            game.addEffect(originX + (facingLeft ? 7 : 10), originY - 7, (byte) 5, facingLeft ? 1 : 0, 0, 0);
        }
    }

    /**
     * Damage taken from an enemy hit, within 10% of the damage value and reduced by the given
     * defense, with at least 1 point dealt. States 19, 7, 12 and 13 and an active cooldown ignore
     * the hit. Example: damage 60 and defense 20 give 54 to 66 minus 20, so 34 to 46.
     */
    public void takeHit(int damage, int defense) {
        if (attackCooldown > 0) {
            return;
        }
        if (state == 19 || state == 7 || state == 12 || state == 13) {
            return;
        }
        int amount = game.randomRange(damage - damage / 10, damage + damage / 10) - defense;
        if (amount < 1) {
            amount = 1;
        }
        if (attackCooldown == 0) {
            hitPoints -= amount;
            game.addEffect(originX, originY - height, (byte) 21, 0, 0, amount);
            // Fifteen ticks of immunity after each hit taken.
            attackCooldown = 15;
            if (hitPoints <= 0) {
                changeState((byte) 7);
            } else {
                // resistChance is a percent chance to shrug off the flinch and show a different
                // effect instead.
                if (GameCanvas.chance(resistChance)) {
                    game.addEffect(originX + width, originY + 10, (byte) 26, 0, 0, 0);
                } else {
                    changeState((byte) 17);
                    game.addEffect(originX + (facingLeft ? 7 : 10), originY - 7, (byte) 5, facingLeft ? 1 : 0, 0, 0);
                }
            }
        }
    }

    /**
     * Player stats grow with the level. At level 3 the cap is 260 and the
     * experience needed is 135.
     */
    public void scaleByLevel() {
        if (GameCanvas.checkChecksum1()) {
            return;
        }
        // Example for level 5: max hit points and energy 300, attack 75, defense 35, experience
        // needed 375.
        this.maxHitPoints = 200 + 20 * this.level;
        this.maxEnergy = 200 + 20 * this.level;
        this.attack = 25 + 10 * this.level;
        this.defense = 10 + 5 * this.level;
        // Quadratic growth: level 1 needs 15, level 2 needs 60.
        this.experienceNeeded = 15 * this.level * this.level;
        this.resistChance = 5;
        this.accelerationX = 5;
    }

    /**
     * Builds an enemy from a spawn record: x, y, team, a direction flag, a damage value and a
     * level. The spawn position stays in spawnX and spawnY as the patrol anchor.
     */
    public void spawnFrom(short[] data) {
        // seenTarget starts true so the patrol turns back at once if the sprite strays beyond 30
        // pixels of its spawn.
        this.seenTarget = true;
        this.patrolLength = 30;
        this.frameIndex = data[0];
        this.originX = data[0];
        this.originY = data[1];
        this.spriteIndex = this.originY;
        this.team = (byte) data[2];
        if (data[3] == 0) {
            this.facingLeft = false;
        } else {
            this.facingLeft = true;
        }
        this.damage = data[4];
        this.state = 21;
        this.spawnX = (short) this.originX;
        this.spawnY = (short) this.originY;
        // Every team starts walking; teams 5, 2 and 4 get priority 2 and the rest get 6.
        switch (this.team) {
            case 5:
            case 2:
            case 4:
                changeState((byte) 21);
                this.priority = 2;
                break;
            default:
                changeState((byte) 21);
                this.priority = 6;
                break;
        }
        this.level = data[5];
        // Integer math: level 1 gives 220, level 4 gives 220 + 120 / 6 = 240, and level 7 gives
        // 260 with energy 240, attack 120, defense 52 and 28 experience on kill.
        this.maxHitPoints = 220 + 40 * (this.level - 1) / 6;
        this.maxEnergy = 220 + 20 * (this.level - 1) / 6;
        this.attack = 50 + 10 * this.level;
        this.defense = 10 + 6 * this.level;
        this.experience = 4 * this.level;
        this.hitPoints = this.maxHitPoints;
    }

    /**
     * True when value is within range of center on either side, bounds included, and the two
     * heights differ by less than 10. With center 100 and range 70, x values 30 to 170 count.
     */
    public boolean isInRange(int center, int value, int range, int baseY, int targetY) {
        if (GameCanvas.checkChecksum0()) {
            return false;
        }
        if (value <= center + range && value >= center - range) {
            if (Math.abs(targetY - baseY) < 10) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Strictly closer than range: a distance equal to range is false.
     */
    public boolean isWithin(int a, int b, int range) {
        if (Math.abs(a - b) < range) {
            return true;
        }
        return false;
    }

    /**
     * Inclusive distance test against spawnX: exactly range pixels away still counts as near.
     */
    public boolean isNearTarget(int x, int range) {
        if (Math.abs(x - this.spawnX) > range) {
            return false;
        }
        return true;
    }

    /**
     * Patrol-and-attack AI for teams 7 to 9. While walking it wanders around spawnX, turns to face
     * the target when it is in sight range and level, and winds up (state 23) once within reach.
     * The pause state resumes walking after 10 ticks.
     */
    public void trackTarget(Actor actor, Actor target, int range, int reach) {
        if (hitPoints <= 0) {
            return;
        }
        int actorCenter = actor.originX + actor.width / 2;
        int targetCenter = target.originX + target.width / 2;
        switch (actor.state) {
            case 21: {
                // zOrder cycles 0 to 8 here and drives the walk frames chosen by the animation
                // routine.
                ++zOrder;
                if (zOrder > 8) {
                    zOrder = 0;
                }
                // Within 10 pixels of the anchor, patrolLength is rolled again each tick from 40
                // to 60.
                if (Math.abs(actorCenter - spawnX) < 10) {
                    patrolLength = game.randomRange(40, 60);
                    // Near the anchor, a roll of exactly 40, 50 or 60 starts a pause. patrolLength
                    // also sets how far the patrol may stray before it turns back.
                    if (patrolLength == 40 || patrolLength == 50 || patrolLength == 60) {
                        changeState((byte) 41);
                    }
                }
                // Beyond patrolLength from the anchor, and with no target seen, the sprite turns
                // back toward spawnX.
                if (Math.abs(actorCenter - spawnX) > patrolLength && seenTarget) {
                    if (actorCenter > spawnX) {
                        facingLeft = true;
                    } else {
                        facingLeft = false;
                    }
                }
                if (isInRange(actorCenter, targetCenter, range, originY, target.originY)) {
                    seenTarget = false;
                    if (actorCenter > targetCenter) {
                        facingLeft = true;
                    } else {
                        facingLeft = false;
                    }
                    // Reach is measured from the sprite's centre to the target's left edge, not to
                    // its centre.
                    if (isWithin(actorCenter, target.originX, reach)) {
                        changeState((byte) 23);
                    }
                } else {
                    seenTarget = true;
                }
                break;
            }
            case 41: {
                // changeState reset zOrder to 0 on entry, so the pause lasts 10 ticks.
                if (++zOrder != 10) break;
                changeState((byte) 21);
            }
        }
    }

    /**
     * Patrol-and-attack AI for teams 1 to 4 and 6: the same logic as trackTarget, with a patrol
     * length of 30 to 50. It does nothing when GameCanvas.checkChecksum0() returns true.
     */
    public void pursue(Actor actor, Actor target, int range, int reach) {
        if (GameCanvas.checkChecksum0()) {
            return;
        }
        if (hitPoints <= 0) {
            return;
        }
        int actorCenter = actor.originX + actor.width / 2;
        int targetCenter = target.originX + target.width / 2;
        switch (actor.state) {
            case 21: {
                ++zOrder;
                // zOrder wraps once it passes the length of the current frames array.
                if (zOrder > frames.length) {
                    zOrder = 0;
                }
                if (Math.abs(actorCenter - spawnX) < 10) {
                    patrolLength = game.randomRange(30, 50);
                    // A roll of exactly 30, 40 or 50 starts a pause.
                    if (patrolLength == 30 || patrolLength == 40 || patrolLength == 50) {
                        changeState((byte) 41);
                    }
                }
                if (Math.abs(actorCenter - spawnX) > patrolLength && seenTarget) {
                    if (actorCenter > spawnX) {
                        facingLeft = true;
                    } else {
                        facingLeft = false;
                    }
                }
                if (isInRange(actorCenter, targetCenter, range, originY, target.originY)) {
                    seenTarget = false;
                    if (actorCenter > targetCenter) {
                        facingLeft = true;
                    } else {
                        facingLeft = false;
                    }
                    if (isWithin(actorCenter, target.originX, reach)) {
                        changeState((byte) 23);
                    }
                } else {
                    seenTarget = true;
                }
                break;
            }
            case 41: {
                if (++zOrder != 10) break;
                changeState((byte) 21);
            }
        }
    }

    /**
     * Patrol AI for team 5, the same as pursue but with the attack reach passed before the sight
     * range and without the checksum check.
     */
    public void pursueAlt(Actor actor, Actor target, int reach, int range) {
        if (hitPoints <= 0) {
            return;
        }
        int actorCenter = actor.originX + actor.width / 2;
        int targetCenter = target.originX + target.width / 2;
        switch (actor.state) {
            case 21: {
                ++zOrder;
                if (zOrder > frames.length) {
                    zOrder = 0;
                }
                if (Math.abs(actorCenter - spawnX) < 10) {
                    patrolLength = game.randomRange(30, 50);
                    if (patrolLength == 30 || patrolLength == 40 || patrolLength == 50) {
                        changeState((byte) 41);
                    }
                }
                if (Math.abs(actorCenter - spawnX) > patrolLength && seenTarget) {
                    if (actorCenter > spawnX) {
                        facingLeft = true;
                    } else {
                        facingLeft = false;
                    }
                }
                if (isInRange(actorCenter, targetCenter, range, originY, target.originY)) {
                    seenTarget = false;
                    if (actorCenter > targetCenter) {
                        facingLeft = true;
                    } else {
                        facingLeft = false;
                    }
                    if (isWithin(actorCenter, target.originX, reach)) {
                        changeState((byte) 23);
                    }
                } else {
                    seenTarget = true;
                }
                break;
            }
            case 41: {
                if (++zOrder != 10) break;
                changeState((byte) 21);
            }
        }
    }

    /**
     * Chase AI with a timed pause: every patrolLength steps it may idle for 30 steps at a 50% chance.
     * It attacks when within 30 pixels horizontally and 24 vertically. moved records whether it is
     * on screen.
     */
    public void chaseTarget(Actor actor, Actor target, int range) {
        if (GameCanvas.checkChecksum1()) {
            return;
        }
        if (hitPoints <= 0) {
            return;
        }
        int actorCenter = actor.originX + actor.width / 2;
        int targetCenter = target.originX + target.width / 2;
        ++tickCount;
        switch (actor.state) {
            case 21: {
                // Every patrolLength ticks the counter restarts and a new length is rolled from 30
                // to 50. Example: at 40 ticks, zOrder returns to 0 and a pause follows on a
                // successful 50% roll.
                if (zOrder == patrolLength) {
                    zOrder = 0;
                    patrolLength = game.randomRange(30, 50);
                    if (GameCanvas.chance(50)) {
                        changeState((byte) 41);
                    }
                }
                ++zOrder;
                // Attack when within 30 pixels horizontally and 24 vertically; the sprite turns
                // toward the target first. With equal centres no attack starts.
                if (Math.abs(target.originX - actor.originX) < 30 && Math.abs(target.originY - actor.originY) < 24) {
                    if (actorCenter > targetCenter) {
                        facingLeft = true;
                        changeState((byte) 23);
                        seenTarget = true;
                        break;
                    }
                    if (actorCenter < targetCenter) {
                        facingLeft = false;
                        seenTarget = true;
                        changeState((byte) 23);
                        break;
                    }
                }
                if (SpriteDraw.isOnScreen(originX, originY, width, height, 36)) {
                    moved = true;
                    break;
                }
                moved = false;
                break;
            }
            case 41: {
                // A pause lasts 30 ticks; on resuming, a 50% roll may reverse the facing.
                if (++zOrder != 30) break;
                changeState((byte) 21);
                if (GameCanvas.chance(50)) {
                    facingLeft = !facingLeft;
                }
            }
        }
    }

    /**
     * Enemy movement with tile collision. Unlike moveBy, the horizontal probe is the body centre
     * at foot height only, and the blocked side is chosen by the sign of dx. A third slope case
     * also snaps when the tile under the centre is blocked.
     */
    public void moveAndSnap(int dx, int dy) {
        int tempStep = 0;
        // Example: originX 100, width 28, dx 4 gives a probe at 118.
        int probeX = originX + dx + width / 2;
        if (game.camera.isPassableAt(probeX, originY)) {
            originX += dx;
        } else if (dx < 0) {
            // Moving left into a wall: snap to the right edge of the probed tile.
            originX = (short) (probeX / game.camera.tileWidth * game.camera.tileWidth + game.camera.tileWidth);
        } else {
            // Moving right into a wall: snap so the right side stops one pixel before the probed
            // tile.
            originX = (short) (probeX / game.camera.tileWidth * game.camera.tileWidth - width - 1);
        }
        snapY:
        {
            if (dy > 0) {
                // Camera trigger below: follow its lastFrame x shift and take hitY as the new y.
                if (game.camera.isTriggerAt(originX + game.camera.lastFrame, originY + dy + game.camera.lastTime)) {
                    originX += game.camera.lastFrame;
                    originY = game.camera.hitY;
                    break snapY;
                }
                if (game.camera.isClearAt(originX + 5, originY + dy) && game.camera.isClearAt(originX + width - 5, originY + dy)) {
                    if (game.camera.isBlockedAt(originX + width / 2, originY + dy)) {
                        originY = (short) ((originY + dy) / game.camera.tileHeight * game.camera.tileHeight - 1);
                    } else {
                        originY += dy;
                        // Unlike moveBy, state 40 is also excluded, so the knockback arc can fall
                        // without being switched to state 15.
                        if (state != 15 && state != 6 && state != 17 && state != 7 && state != 10 && state != 25 && state != 40) {
                            hitWall = true;
                        }
                    }
                    break snapY;
                }
                originY = (short) ((originY + dy) / game.camera.tileHeight * game.camera.tileHeight - 1);
            } else if (dy < 0) {
                if (game.camera.isOpenAt(originX, originY + dy - height) && game.camera.isOpenAt(originX + width, originY + dy - height)) {
                    originY += dy;
                    break snapY;
                }
                originY = (short) ((originY + dy - height) / game.camera.tileHeight * game.camera.tileHeight + game.camera.tileHeight + height);
                hitWall = true;
            }
        }
        // slope tiles: place the feet on the diagonal inside the 24-pixel tile
        if (game.camera.isOtherTileAt(originX + width / 2, originY) && dy > 0) {
            // Same diagonal snapping as in moveBy; example centre x 110 and originY 250 gives 249.
            originY = (short) (originY / 24 * 24 + 24 - (originX + width / 2) % 24 - 1);
            ramp = -1;
        } else if (game.camera.isSpecialTileAt(originX + width / 2, originY) && dy > 0) {
            originY = (short) (originY / 24 * 24 + (originX + width / 2) % 24 - 1);
            ramp = 1;
        } else if (game.camera.isBlockedAt(originX + width / 2, originY) && dy > 0) {
            // Blocked centre tile: same snapping as the rising slope, but ramp keeps its previous
            // value.
            originY = (short) (originY / 24 * 24 + (originX + width / 2) % 24 - 1);
        } else {
            ramp = 0;
            if (hitWall) {
                changeState((byte) 15);
            }
        }
        hitWall = false;
        // On screen 7 enemies are clamped like the player: x from 0 (or cameraX once the camera
        // has reached the end) up to the map's right edge, and y at least 10.
        if (GameScreen.currentScreen == 7) {
            if (game.camera.reachedEnd) {
                originX = (short) Math.max(game.camera.cameraX, originX);
            } else {
                originX = (short) Math.max(0, originX);
            }
            originX = (short) Math.min(originX, game.camera.mapSize[0] * 24 - width);
            originY = (short) Math.max(10, originY);
        }
    }

    // steps toward the target; true when it is reached or after 30 steps
    public static boolean approach(MonsterSprite sprite, int targetX, int targetY, int stepX, int stepY) {
        // Moves stepX toward the target, or lands exactly on it once within one step. From 100
        // toward 110 with step 6: 106, then 110.
        if (Math.abs(sprite.originX - targetX) > stepX) {
            if (sprite.originX < targetX) {
                sprite.originX += stepX;
            } else {
                sprite.originX -= stepX;
            }
        } else {
            sprite.originX = targetX;
        }
        if (Math.abs(sprite.originY - targetY) > stepY) {
            if (sprite.originY < targetY) {
                sprite.originY += stepY;
            } else {
                sprite.originY -= stepY;
            }
        } else {
            sprite.originY = targetY;
        }
        if (sprite.originX == targetX && sprite.originY == targetY) {
            return true;
        }
        // Each call that does not arrive advances zOrder, and the call that brings it to 30
        // returns true.
        if (++sprite.zOrder >= 30) {
            return true;
        }
        return false;
    }

    /**
     * Gives this enemy's experience to sprite and levels it up when the total reaches the
     * threshold. Any surplus beyond the threshold is discarded, because experience restarts at 0.
     * It then reports the kill of this team to progress.
     */
    public void advance(MonsterSprite sprite) {
        sprite.experience += experience;
        // Recomputes stats for the current level so that experienceNeeded is up to date before the
        // comparison.
        sprite.scaleByLevel();
        if (sprite.experience >= sprite.experienceNeeded) {
            ++sprite.level;
            sprite.experience = 0;
            game.resources.recalcStats();
            sprite.hitPoints = sprite.maxHitPoints;
            sprite.energy = sprite.maxEnergy;
            // After the level-up, stats are recomputed, hit points and energy refilled, and the
            // player switches to state 18.
            sprite.changeState((byte) 18);
        }
        game.progress.onKill(team);
    }

    public void dropLoot() {
        // A set pendingEvent above 51 is placed as a trigger every time; otherwise a drop happens
        // with a 10% chance.
        if (pendingEvent > 51) {
            game.addTrigger(originX, originY, pendingEvent, 0);
        } else if (game.chance(10)) {
            // Rarity weights: six of ten entries give 0, two give 1 and two give 2.
            byte[] rarityTable = {0, 0, 0, 0, 0, 0, 1, 1, 2, 2};
            // The range of the drop id grows with level: level 7 gives tier 2, and a 15% roll adds
            // one more.
            int tier = level / 3;
            if (game.chance(15)) {
                ++tier;
            }
            if (game.chance(15)) {
                tier += 0;
            }
            // The trigger id is one of four bases 0, 15, 30 and 45, plus a tier-dependent offset.
            game.addTrigger(originX, originY, game.randomInt(4) * 15 + game.randomInt(tier), rarityTable[game.randomInt(10)]);
        }
    }

    /**
     * Same as dropLoot but with a 30% drop chance and a richer rarity table.
     */
    public void dropRareLoot() {
        if (pendingEvent > 51) {
            game.addTrigger(originX, originY, pendingEvent, 0);
        } else if (game.chance(30)) {
            // Rarity weights: three entries each for 0 and 1, and two each for 2 and 3.
            byte[] rarityTable = {0, 0, 0, 1, 1, 1, 2, 2, 3, 3};
            int tier = level / 3;
            if (game.chance(15)) {
                ++tier;
            }
            if (game.chance(15)) {
                tier += 0;
            }
            game.addTrigger(originX, originY, game.randomInt(4) * 15 + game.randomInt(tier), rarityTable[game.randomInt(10)]);
        }
    }
}
