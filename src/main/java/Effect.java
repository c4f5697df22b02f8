/*
 * Simulates, steers and draws one vehicle in 16.16 fixed point. step builds a tentative pose
 * (posX2, posY2, heading, worldCorners, newVelocity, velX, velY) from the committed one. The
 * collision routines compare the committed corners with worldCorners and rewrite those tentative
 * values. commitState then copies them into posX, corners, velocity and the current sprite frame,
 * so it must run last in a frame. step calls updateTrack only for a non-zero mode; it and updateAi
 * follow waypoints in ScreenLayout.routes[routeIndex]. Sprite caches, the skid-trail ring
 * buffer, tile edge scratch boxes and the DirectGraphics handle are static and shared by every
 * instance.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Effect extends GameObject {
    /**
     * Indexes sprites, frameData, segmentStops and seatCounts, so it must lie in 0..11. Type 0 uses a
     * 9-frame strip and the 37-entry frameTableA; every other type uses 4 frames and frameTableB.
     */
    int spriteType;

    /**
     * Patient seats per sprite type; only type 0 has a non-zero capacity (4), so getFreeSeats
     * can only be non-zero for type 0.
     */
    static final int[] seatCounts = new int[] { 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    public int patientsAboard = 0;

    /**
     * Per sprite type, the x offsets of frame boundaries in a horizontal image strip: frame i
     * spans stops[i] to stops[i+1]. Row 0 has 10 stops (9 frames), the others 5 stops (4 frames).
     * For example, type 1 frame 2 starts at x 47 and is 83 - 47 = 36 pixels wide.
     */
    static final int[][] segmentStops = new int[][] {
            new int[] { 0, 21, 45, 75, 108, 146, 186, 230, 273, 317 },
            new int[] { 0, 20, 47, 83, 122 },
            new int[] { 0, 20, 46, 80, 117 },
            new int[] { 0, 20, 45, 78, 116 },
            new int[] { 0, 20, 45, 78, 116 },
            new int[] { 0, 20, 46, 80, 117 },
            new int[] { 0, 20, 46, 81, 119 },
            new int[] { 0, 20, 46, 81, 119 },
            new int[] { 0, 20, 45, 79, 116 },
            new int[] { 0, 22, 59, 109, 165 },
            new int[] { 0, 13, 27, 48, 76 },
            new int[] { 0, 10, 25, 44, 68 } };

    /**
     * Same layout as segmentStops but for the four shadow strips, indexed by shadow index 0..3
     * (see loadSprites), not by sprite type.
     */
    static final int[][] segmentStopsAlt = new int[][] {
            new int[] { 0, 21, 45, 75, 108, 146, 186, 230, 273, 317 },
            new int[] { 0, 20, 44, 80, 117 },
            new int[] { 0, 22, 59, 109, 165 },
            new int[] { 0, 10, 25, 44, 68 } };

    /**
     * Maps a rounded heading step 0..36 to {frame, rotation in degrees}, where -999 means the
     * frame is drawn unrotated. The nine frames repeat for rotations 270, 180, 90 and none. The
     * 37th entry repeats the first, so a heading just below a full turn rounds to step 36 and
     * still shows frame 0 at 270.
     */
    static final int[][] frameTableA = new int[][] { { 0, 270 }, { 1, 270 }, { 2, 270 }, { 3, 270 }, { 4, 270 }, { 5, 270 }, { 6, 270 }, { 7, 270 }, { 8, 270 }, { 0, 180 }, { 1, 180 }, { 2, 180 }, { 3, 180 }, { 4, 180 }, { 5, 180 }, { 6, 180 }, { 7, 180 }, { 8, 180 }, { 0, 90 }, { 1, 90 }, { 2, 90 }, { 3, 90 }, { 4, 90 }, { 5, 90 }, { 6, 90 }, { 7, 90 }, { 8, 90 }, { 0, -999 }, { 1, -999 }, { 2, -999 }, { 3, -999 }, { 4, -999 }, { 5, -999 }, { 6, -999 }, { 7, -999 }, { 8, -999 }, { 0, 270 } };
    /**
     * The 4-frame version of frameTableA: 16 steps plus a repeated first entry. commitState's
     * rounding gives at most (411774 + 12867) / 25735 = 16, the last valid index.
     */
    static final int[][] frameTableB = new int[][] { { 0, 270 }, { 1, 270 }, { 2, 270 }, { 3, 270 }, { 0, 180 }, { 1, 180 }, { 2, 180 }, { 3, 180 }, { 0, 90 }, { 1, 90 }, { 2, 90 }, { 3, 90 }, { 0, -999 }, { 1, -999 }, { 2, -999 }, { 3, -999 }, { 0, 270 } };

    /**
     * While true, step slows the vehicle by brakeForce * dt / 8 down to zero instead of
     * accelerating.
     */
    boolean drifting;
    /**
     * While true and not spinning, step takes its fast branch and accelerates toward topSpeed, not
     * toward speed.
     */
    boolean braking;
    /**
     * While true, step negates spinRate and makes newVelocity negative, so velX and velY point
     * backwards. commitState flips both back, so velocity is always stored non-negative.
     */
    boolean reversing;
    /**
     * Countdown for slowActive; updateTimers clears slowActive when it reaches
     * zero or below.
     */
    int slowTimer;
    int boostTimer;
    /**
     * Countdown for spinActive; collisions set it to 1000 or 500 and powerup 6 sets it to 10000.
     */
    int spinTimer;
    /**
     * Cuts the per-step turn limit in step to a quarter of turnRate.
     */
    boolean slowActive;
    /**
     * Doubles the acceleration in step and selects the topSpeed branch unless spinActive overrides
     * it.
     */
    boolean boostActive;
    /**
     * Halves the target speed, subtracts half of accel from each acceleration step, and forces
     * step into its normal branch even when boosting.
     */
    boolean spinActive;
    /**
     * 9 for the type-0 strip and 4 for all others; frameData is sized by the larger count.
     */
    static final int segmentCountA = segmentStops[0].length - 1;
    static final int segmentCountB = segmentStops[1].length - 1;

    /**
     * Static image caches shared by all vehicles. releaseSprites clears every slot except index 0,
     * so the type-0 strip survives between races.
     */
    static Image[] sprites = new Image[12];
    static Image[] shadowSprites = new Image[4];
    /**
     * frameData[type][frame] holds {x, y (always 0), width, height} of a frame in that type's
     * strip. Types other than 0 fill only the first 4 rows. shadowData uses the same layout per
     * shadow index.
     */
    static final int[][][] frameData = new int[12][segmentCountA][4];
    static final int[][][] shadowData = new int[4][segmentCountA][4];

    /**
     * The constructor sets this true only for types 0, 4 and 8; drawForeground uses it to draw the
     * front markers. The shadow itself is drawn by drawBackground regardless.
     */
    boolean hasShadow;

    /**
     * Loads the strip for this type once, rebuilds its frame rectangles on every call, and picks a
     * shadow strip. Shadow index 0 serves type 0, 2 serves type 9, 3 serves types 10 and 11, and 1
     * serves the rest. It then loads that shadow and the two marker images once.
     */
    private static void loadSprites(int type) {
        // Offset and length pairs per type, read at type*2 and type*2+1 and passed to
        // GameCanvas.loadImageFromResource; shadowRects uses the same pairing per shadow index.
        int[] spriteRects = new int[] { 0, 0, 6620, 1540, 8160, 1290, 9450, 1359, 10809, 1357, 12166, 1138, 13304, 1516, 14820, 1299, 16119, 1546, 17992, 1602, 20030, 704, 20734, 820 };
        int[] shadowRects = new int[] { 0, 0, 17665, 327, 19594, 436, 21554, 238 };

        if (sprites[type] == null) {
            sprites[type] = GameCanvas.loadImageFromResource(spriteRects[type * 2], spriteRects[type * 2 + 1], 2);
        }

        // Widths come from consecutive stops; for type 0, frame 1 gets x 21 and width 45 - 21 =
        // 24. Every frame's height is the whole strip height, because frames sit side by side.
        for (int i = 0; i < (type == 0 ? segmentCountA : segmentCountB); i++) {
            frameData[type][i][0] = segmentStops[type][i];
            frameData[type][i][1] = 0;
            frameData[type][i][2] = segmentStops[type][i + 1] - segmentStops[type][i];
            frameData[type][i][3] = sprites[type].getHeight();
        }

        // The same type-to-shadow mapping is repeated in drawBackground. Both must agree so the
        // frame count here matches the spinFrame values used there.
        int shadowIndex = 1;
        switch (type) {
        case 0:
            shadowIndex = 0;
            break;
        case 9:
            shadowIndex = 2;
            break;
        case 10:
            shadowIndex = 3;
            break;
        case 11:
            shadowIndex = 3;
            break;
        }

        if (shadowSprites[shadowIndex] == null) {
            shadowSprites[shadowIndex] = GameCanvas.loadImageFromResource(shadowRects[shadowIndex * 2], shadowRects[shadowIndex * 2 + 1], 2);
        }

        for (int i = 0; i < (shadowIndex == 0 ? segmentCountA : segmentCountB); i++) {
            shadowData[shadowIndex][i][0] = segmentStopsAlt[shadowIndex][i];
            shadowData[shadowIndex][i][1] = 0;
            shadowData[shadowIndex][i][2] = segmentStopsAlt[shadowIndex][i + 1] - segmentStopsAlt[shadowIndex][i];
            shadowData[shadowIndex][i][3] = shadowSprites[shadowIndex].getHeight();
        }

        // The arrow and marker images are loaded once and releaseSprites never clears them;
        // drawFrontMarkers and drawBackMarkers assume they are already loaded.
        if (arrowImage == null) {
            arrowImage = GameCanvas.loadImageFromResource(21792, 169, 2);
        }

        if (markerImage == null) {
            markerImage = GameCanvas.loadImageFromResource(21961, 169, 2);
        }
    }

    /**
     * Frees cached images except slot 0 and empties the trail. It also drops the
     * DirectGraphics handle, so the next draw fetches a fresh one from the Graphics it is given.
     */
    static void releaseSprites() {
        for (int i = 1; i < sprites.length; i++) {
            sprites[i] = null;
        }
        for (int i = 1; i < shadowSprites.length; i++) {
            shadowSprites[i] = null;
        }
        trailImage = null;
        trailIndex = 0;
        trailFull = false;
        directGraphics = null;
    }

    /**
     * Read only by updateAi on a kind-4 waypoint: while true it keeps idleTicks at zero, so the
     * 5000-tick release never fires.
     */
    public boolean paused = false;
    public static Image trailImage;
    private static Image arrowImage;
    private static Image markerImage;

    /**
     * Ring buffer of 50 (x, y) pairs in 16.16 world coordinates shared by all vehicles. trailIndex
     * is the next even slot to write. trailFull becomes true after the first wrap, and from then
     * on paintTrail draws all 100 entries.
     */
    private static int[] trailPoints = new int[100];
    private static boolean trailFull = false;
    private static int trailIndex = 0;
    /**
     * Set by beginTrail. While true, updateTrail drops a trail point each time the travelled
     * distance uses up trailTimer, until trailLife runs out.
     */
    public boolean trailActive = false;
    /**
     * Index of the committed corner nearest to the point passed to beginTrail; trail points are
     * laid a quarter of the way from it toward the centre.
     */
    int nearestCorner = 0;
    int trailTimer = 0;
    int trailLife = 0;
    public int hitCount = 0;

    /**
     * Fetched lazily from the first Graphics passed to a draw method and reused afterwards;
     * releaseSprites nulls it.
     */
    static DirectGraphics directGraphics = null;

    /**
     * tickBlink cycles blinkFrame through 0..3, one step per 100 time units; drawFrontMarkers uses
     * it to pick arrow rows.
     */
    private static int blinkCounter;
    private static int blinkFrame;

    /**
     * type selects the sprite strip and playerIndex becomes mode. Mode 0 gets the indicator label,
     * sounds, waypoint 0 and the player's own skill totals. Any other mode gets a route and
     * randomized skills. Many fields are reset both before and after loadSprites.
     */
    public Effect(int type, int playerIndex) {
        drifting = false;
        braking = false;
        reversing = false;
        slowTimer = 0;
        boostTimer = 0;
        spinTimer = 0;
        slowActive = false;
        boostActive = false;
        spinActive = false;
        hasShadow = true;
        mode = -1;
        routeIndex = -1;
        boxY = -1;
        boxX = -1;
        boxWidth = -1;
        boxHeight = -1;
        markLeft = false;
        markLeftY = -1;
        markLeftX = -1;
        markRight = false;
        markRightY = -1;
        markRightX = -1;
        markWidth = -1;
        markHeight = -1;
        transitionActive = false;
        headingLocked = false;
        waitRunning = false;
        stuck = false;
        waitTimer = 0;
        lastAngle = 0;
        waypointIndex = -1;
        turnState = 0;
        lastDelta = 0;
        idleTicks = 0;
        backSlide = 0;
        // frontSlide caps the magnitude of backSlide at 25735, one sixteenth of a full turn.
        // sideSlide is its growth per time unit, 25735 / 500 = 51 after integer division.
        frontSlide = 25735;
        sideSlide = frontSlide / 500;
        hitDistance = -1;
        money = 0;
        trailActive = false;
        nearestCorner = 0;
        trailTimer = 0;
        trailLife = 0;
        hitCount = 0;
        spriteType = type;
        mode = playerIndex;
        // Must run before image is read below, because sprites[type] is filled here.
        loadSprites(type);

        boxY = -1;
        boxX = -1;
        boxWidth = -1;
        boxHeight = -1;
        markLeft = false;
        markRight = false;
        transitionActive = false;
        money = 0;
        slowActive = false;
        boostActive = false;
        spinActive = false;
        slowTimer = 0;
        boostTimer = 0;
        spinTimer = 0;
        headingLocked = false;

        // Mode 0 resets the shared label to "x0" and caches its pixel width in
        // RandomSource.countOffset.
        if (mode == 0) {
            hitCount = 0;
            RandomSource.countLabel = new BitmapFont("x" + hitCount, 1);
            RandomSource.countOffset = RandomSource.countLabel.getWidth();
        }

        trailImage = GameCanvas.trailSource;
        image = sprites[type];
        // The strip height becomes the body length and the first frame width the body width,
        // scaled by 0.95 (6225920/6553600) and 0.75 (4915200/6553600). For type 0 the width is 21
        // * 0.75 = 15.75 pixels. bodyLength and bodyWidth are the full extents, and halfLength
        // and halfWidth the centre-to-edge distances used for the corners.
        bodyLength = image.getHeight() << 16;
        bodyWidth = segmentStops[type][1] << 16;
        bodyLength = FixedMath.mul(bodyLength, FixedMath.div(6225920, 6553600));
        bodyWidth = FixedMath.mul(bodyWidth, FixedMath.div(4915200, 6553600));
        halfWidth = bodyWidth / 2;
        halfLength = bodyLength / 2;
        // inertia is width * length * rotationStep, and massTerm is its reciprocal. yawTerm
        // multiplies inertia by (w^2 + l^2) / 12, since 786432 is 12 in 16.16. The collision
        // responses use massTerm and yawTerm as the linear and angular response factors.
        inertia = FixedMath.mul(FixedMath.mul(bodyWidth, bodyLength), rotationStep);
        massTerm = FixedMath.div(FixedMath.unit, inertia);
        yawTerm = FixedMath.mul(inertia, FixedMath.div(FixedMath.mul(bodyWidth, bodyWidth) + FixedMath.mul(bodyLength, bodyLength), 786432));

        // On level 8 each opponent gets route mode - 1, one route per opponent. Elsewhere the
        // route is 0 or 1 at random: abs of nextInt % 2. Mode 0 follows no route (routeIndex -1)
        // but starts at waypoint 0.
        if (mode != 0) {
            if (RandomSource.level == 8) {
                routeIndex = mode - 1;
            } else {
                routeIndex = Math.abs(RandomSource.random.nextInt() % 2);
            }
        } else {
            waypointIndex = 0;
            routeIndex = -1;
        }

        patientsAboard = 0;

        // Opponents on level 8 get all skills at 5. Other opponents draw each skill uniformly from
        // 0 to the player's total. Mode 0 keeps its totals unchanged.
        int skillA = GameCanvas.skillTotals[0];
        int skillB = GameCanvas.skillTotals[1];
        int skillC = GameCanvas.skillTotals[2];
        if (mode != 0) {
            if (RandomSource.level == 8) {
                skillA = 5;
                skillB = 5;
                skillC = 5;
            } else {
                skillA = Math.abs(RandomSource.random.nextInt() % (skillA + 1));
                skillB = Math.abs(RandomSource.random.nextInt() % (skillB + 1));
                skillC = Math.abs(RandomSource.random.nextInt() % (skillC + 1));
            }
        }

        // With skill totals of 5: speed = maxSpeed, accel = 20, brakeForce = 20. At zero they are
        // 3/4 of maxSpeed, 15 and 10. turnRate reads GameCanvas.skillTotals[2] directly, not
        // skillC, so it is the same for every vehicle; a total of 5 gives 153 + 51 = 204.
        speed = maxSpeed * 3 / 4 + (maxSpeed / 4 * skillA / 5);
        accel = 20 - 1 * (5 - skillB);
        brakeForce = 20 - 2 * (5 - skillC);
        turnRate = 153 + 51 * GameCanvas.skillTotals[2] / 5;

        // Level 8 opponents get stronger as more levels are unlocked. Speed and accel rise by 1/4,
        // 1/3 or 1/2, and turnRate by 1/4, 1/2 or double. Difficulty tier 0 then caps them at
        // maxSpeed, 20 and 205, and tier 2 or higher fixes turnRate at 256.
        if (RandomSource.level == 8 && mode != 0) {
            if (GameCanvas.unlockedLevels <= 1) {
                speed = speed + speed / 4;
                accel = accel + accel / 4;
                turnRate = turnRate + turnRate / 4;
            } else if (GameCanvas.unlockedLevels <= 3) {
                speed = speed + speed / 3;
                accel = accel + accel / 3;
                turnRate = turnRate + turnRate / 2;
            } else {
                speed = speed + speed / 2;
                accel = accel + accel / 2;
                turnRate = turnRate + turnRate;
            }

            if (GameCanvas.difficultyTier == 0) {
                speed = Math.min(speed, maxSpeed);
                accel = Math.min(accel, 20);
                turnRate = Math.min(turnRate, 205);
            } else if (GameCanvas.difficultyTier >= 2) {
                turnRate = 256;
            }
        }

        if (RandomSource.mapVariant > 2) {
            turnRate = turnRate * 3 / 4;
            accel = accel * 3 / 4;
        }

        // The derived speeds are captured before type 9 halves speed. A type-9 vehicle therefore
        // starts slow, but cruiseSpeed and baseSpeed stay full, and advanceWaypoint or
        // releaseBrake restore them.
        topSpeed = speed + speed / 2;
        halfSpeed = speed / 2;
        cruiseSpeed = speed;
        baseSpeed = speed;

        if (type == 9) {
            speed >>= 1;
        }

        hasShadow = false;
        switch (type) {
        case 0:
        case 4:
        case 8:
            hasShadow = true;
            break;
        }
    }

    /**
     * Each effect counts down independently and is cleared once its timer reaches zero or below.
     * The timers are not clamped, so they may go negative until the next activation sets them
     * again.
     */
    final void updateTimers(int dt) {
        if (slowActive) {
            slowTimer -= dt;
            if (slowTimer <= 0) {
                slowActive = false;
            }
        }
        if (spinActive) {
            spinTimer -= dt;
            if (spinTimer <= 0) {
                spinActive = false;
            }
        }
        if (boostActive) {
            boostTimer -= dt;
            if (boostTimer <= 0) {
                boostActive = false;
            }
        }
    }

    /**
     * slideState 1 swings backSlide toward -frontSlide and 2 toward +frontSlide at sideSlide per
     * time unit. 0 relaxes it toward zero four times as fast, without overshooting. The result,
     * velocity * sin(backSlide) / 12, becomes spinRate. With sideSlide 51 and dt 20, state 1 moves
     * backSlide by -1020 per call and reaches the cap after about 26 calls; sin of one sixteenth
     * of a turn is about 0.38.
     */
    private int computeDrift(int dt) {
        int drift;
        switch (slideState) {
        case 0:
            if (backSlide < 0) {
                backSlide += (sideSlide << 2) * dt;
                if (backSlide > 0) {
                    backSlide = 0;
                }
            } else if (backSlide > 0) {
                backSlide -= (sideSlide << 2) * dt;
                if (backSlide < 0) {
                    backSlide = 0;
                }
            }
            break;
        case 1:
            backSlide -= sideSlide * dt;
            if (backSlide < -frontSlide) {
                backSlide = -frontSlide;
            }
            break;
        case 2:
            backSlide += sideSlide * dt;
            if (backSlide > frontSlide) {
                backSlide = frontSlide;
            }
            break;
        }

        if (backSlide != 0) {
            drift = FixedMath.mul(velocity, FixedMath.sin(backSlide)) / 12;
        } else {
            drift = 0;
        }
        return drift;
    }

    /**
     * hitDistance is cleared so that the first collision query of the frame starts from maxDist +
     * 1.
     */
    final void step(int dt) {
        hitDistance = -1;
        if (mode != 0) {
            updateTrack(dt);
        }

        // The tentative position and heading integrate the committed velocity (prevVelX,
        // prevVelY) and spin (prevSpin) over dt. Wrapping keeps the heading within 0..411774.
        posX2 = posX + prevVelX * dt;
        posY2 = posY + prevVelY * dt;
        // headings are 16.16 fixed-point radians; 411774 is a full turn
        heading = (prevHeading + prevSpin * dt);
        while (heading < 0) {
            heading += 411774;
        }
        while (heading > 411774) {
            heading -= 411774;
        }

        spinRate = computeDrift(dt);

        // The corners go around the rectangle in order: 0 is front on the (sin, -cos) side, 1 is
        // front on the other side, 2 is rear on that side, and 3 is rear on the first side. Edge
        // tests that pair corner k with k+1 & 3 rely on this order.
        int sinH = FixedMath.sin(heading);
        int cosH = FixedMath.cos(heading);
        int lenCos = FixedMath.mul(halfLength, cosH);
        int widthSin = FixedMath.mul(halfWidth, sinH);
        int lenSin = FixedMath.mul(halfLength, sinH);
        int negWidthCos = -FixedMath.mul(halfWidth, cosH);

        worldCorners[0][0] = posX2 + (lenCos + widthSin);
        worldCorners[0][1] = posY2 + (lenSin + negWidthCos);
        worldCorners[1][0] = posX2 + (lenCos - widthSin);
        worldCorners[1][1] = posY2 + (lenSin - negWidthCos);
        worldCorners[2][0] = posX2 + (-lenCos - widthSin);
        worldCorners[2][1] = posY2 + (-lenSin - negWidthCos);
        worldCorners[3][0] = posX2 + (-lenCos + widthSin);
        worldCorners[3][1] = posY2 + (-lenSin + negWidthCos);

        if (drifting) {
            int brakeStep = (brakeForce * dt >> 3);
            newVelocity = Math.max(0, velocity - brakeStep);
        } else {
            // Example: accel 20, boosting, not spinning, dt 40 gives (20 + 20) * 40 >> 3 = 200 per
            // step.
            int accelStep = (accel + (boostActive ? accel : 0) - (spinActive ? accel / 2 : 0)) * dt >> 3;
            // Normal branch, taken when neither braking nor boosting, or whenever spinActive
            // overrides them. Velocity ramps toward the target from either side without overshoot.
            // When velocity already equals the target, newVelocity keeps its committed value,
            // which commitState made equal to velocity.
            if (!braking && !boostActive || spinActive) {
                int targetSpeed = spinActive ? speed / 2 : speed;
                // A player car whose centre is not on a solid tile aims for only 3/5 of speed.
                if (this == RandomSource.car && !ScreenLayout.isSolidAt(posX >> 16, posY >> 16)) {
                    targetSpeed = speed / 5 * 3;
                }
                if (velocity < targetSpeed) {
                    newVelocity = velocity + accelStep;
                    if (newVelocity > targetSpeed) {
                        newVelocity = targetSpeed;
                    }
                }
                if (velocity > targetSpeed) {
                    newVelocity = velocity - accelStep;
                    if (newVelocity < targetSpeed) {
                        newVelocity = targetSpeed;
                    }
                }
            } else {
                if (this == RandomSource.car && !ScreenLayout.isSolidAt(posX >> 16, posY >> 16)) {
                    boostActive = false;
                }
                if (velocity < topSpeed) {
                    newVelocity = velocity + accelStep;
                }
                if (newVelocity > topSpeed) {
                    newVelocity = topSpeed;
                }
            }
        }

        if (reversing) {
            spinRate = -spinRate;
            if (newVelocity > 0) {
                newVelocity = -newVelocity;
            }
        }

        // Level 8 opponents move exactly along their body heading. All others turn the direction
        // of travel (prevTrack) toward the heading by at most turnRate * dt, or a quarter of that
        // when slowed; turnRate 204 and dt 40 allow 8160, about 1/50 of a turn.
        if (RandomSource.level == 8 && mode > 0) {
            newHeading = heading;
        } else {
            newHeading = approachAngle(prevTrack, heading, (slowActive ? turnRate / 4 : turnRate) * dt);
        }

        while (newHeading < 0) {
            newHeading += 411774;
        }
        while (newHeading > 411774) {
            newHeading -= 411774;
        }

        // velX and velY are rebuilt only when the direction or the speed changed; otherwise they
        // keep the values the collision code may have left.
        if (newHeading != prevTrack || newVelocity != velocity) {
            velX = FixedMath.mul(newVelocity, FixedMath.cos(newHeading));
            velY = FixedMath.mul(newVelocity, FixedMath.sin(newHeading));
        }

        if (mode != 0) {
            updateBounds(sinH, cosH);
        }
    }

    /**
     * Builds an axis-aligned look-ahead box for updateTrack's collisionFlags query. It spans
     * forward from the front bumper plus the stopping distance (just the bumper when stuck) to 33
     * pixels further (2162688), doubled on level 8. Across the body it covers half of (bodyWidth +
     * 15 pixels) either side. slip is v^2 / (2 * brakeForce / 8), so brakeForce must be at least 8
     * or the divisor is zero.
     */
    private void updateBounds(int sinA, int cosA) {
        int brakeHalf = brakeForce >> 3;
        int slip = Math.abs(FixedMath.div(FixedMath.mul(velocity, velocity), brakeHalf + brakeHalf));
        int offX = FixedMath.mul(bodyWidth + 983040, sinA) >> 1;
        int offY = -FixedMath.mul(bodyWidth + 983040, cosA) >> 1;
        int sideX = 0;
        int sideY = 0;
        int frontX;
        int frontY;
        if (RandomSource.level == 8) {
            frontX = FixedMath.mul(halfLength + slip + 2162688 + 2162688, cosA);
            frontY = FixedMath.mul(halfLength + slip + 2162688 + 2162688, sinA);
        } else {
            // For a type-0 AI on a kind-2 waypoint, the box extends one more offset on the side
            // opposite (offX, offY), making it twice as wide there.
            if (spriteType == 0 && mode != 0 && ScreenLayout.routes[routeIndex][waypointIndex][2] == 2) {
                sideX = offX;
                sideY = offY;
            }
            frontX = FixedMath.mul(halfLength + slip + 2162688, cosA);
            frontY = FixedMath.mul(halfLength + slip + 2162688, sinA);
        }
        int rearX;
        int rearY;
        if (stuck) {
            rearX = FixedMath.mul(halfLength, cosA);
            rearY = FixedMath.mul(halfLength, sinA);
        } else {
            rearX = FixedMath.mul(halfLength + slip, cosA);
            rearY = FixedMath.mul(halfLength + slip, sinA);
        }
        // Each bound is the min (or max minus min) of four candidates: the far and near points,
        // each shifted to both sides. They are taken relative to the centre and then shifted by
        // the tentative position.
        boxX = (frontX + offX < frontX - offX - sideX ? frontX + offX : frontX - offX - sideX) < (rearX + offX < rearX - offX - sideX ? rearX + offX : rearX - offX - sideX) ? (frontX + offX < frontX - offX - sideX ? frontX + offX : frontX - offX - sideX) : (rearX + offX < rearX - offX - sideX ? rearX + offX : rearX - offX - sideX);
        boxWidth = ((frontX + offX > frontX - offX - sideX ? frontX + offX : frontX - offX - sideX) > (rearX + offX > rearX - offX - sideX ? rearX + offX : rearX - offX - sideX) ? (frontX + offX > frontX - offX - sideX ? frontX + offX : frontX - offX - sideX) : (rearX + offX > rearX - offX - sideX ? rearX + offX : rearX - offX - sideX)) - boxX;
        boxY = (frontY + offY < frontY - offY - sideY ? frontY + offY : frontY - offY - sideY) < (rearY - offY - sideY < rearY + offY ? rearY - offY - sideY : rearY + offY) ? (frontY + offY < frontY - offY - sideY ? frontY + offY : frontY - offY - sideY) : (rearY - offY - sideY < rearY + offY ? rearY - offY - sideY : rearY + offY);
        boxHeight = ((frontY + offY > frontY - offY - sideY ? frontY + offY : frontY - offY - sideY) > (rearY - offY - sideY > rearY + offY ? rearY - offY - sideY : rearY + offY) ? (frontY + offY > frontY - offY - sideY ? frontY + offY : frontY - offY - sideY) : (rearY - offY - sideY > rearY + offY ? rearY - offY - sideY : rearY + offY)) - boxY;
        boxX = boxX + posX2;
        boxY = boxY + posY2;
        // Side probes for level-8 lane changes span from the centre to the far look-ahead point,
        // shifted sideways by 24 pixels (1572864). markLeft stores its box in markRightX/Y on the
        // +(sin, -cos) side, and markRight stores its box in markLeftX/Y on the other side. The
        // markLeft block must run first, because it reads markLeftX/Y while they are still
        // relative.
        if (markLeft || markRight) {
            int markFrontX = FixedMath.mul(halfLength + slip + 2162688, cosA);
            int markFrontY = FixedMath.mul(halfLength + slip + 2162688, sinA);
            markLeftX = (markFrontX + offX < markFrontX - offX ? markFrontX + offX : markFrontX - offX) < (0 + offX < 0 - offX ? 0 + offX : 0 - offX) ? (markFrontX + offX < markFrontX - offX ? markFrontX + offX : markFrontX - offX) : (0 + offX < 0 - offX ? 0 + offX : 0 - offX);
            markWidth = ((markFrontX + offX > markFrontX - offX ? markFrontX + offX : markFrontX - offX) > (0 + offX > 0 - offX ? 0 + offX : 0 - offX) ? (markFrontX + offX > markFrontX - offX ? markFrontX + offX : markFrontX - offX) : (0 + offX > 0 - offX ? 0 + offX : 0 - offX)) - markLeftX;
            markLeftY = (markFrontY + offY < markFrontY - offY ? markFrontY + offY : markFrontY - offY) < (0 - offY < 0 + offY ? 0 - offY : 0 + offY) ? (markFrontY + offY < markFrontY - offY ? markFrontY + offY : markFrontY - offY) : (0 - offY < 0 + offY ? 0 - offY : 0 + offY);
            markHeight = ((markFrontY + offY > markFrontY - offY ? markFrontY + offY : markFrontY - offY) > (0 - offY > 0 + offY ? 0 - offY : 0 + offY) ? (markFrontY + offY > markFrontY - offY ? markFrontY + offY : markFrontY - offY) : (0 - offY > 0 + offY ? 0 - offY : 0 + offY)) - markLeftY;
            int markDx = FixedMath.mul(1572864, sinA);
            int markDy = -FixedMath.mul(1572864, cosA);
            if (markLeft) {
                markRightX = markLeftX + posX2 + markDx;
                markRightY = markLeftY + posY2 + markDy;
            }
            if (markRight) {
                markLeftX = markLeftX + posX2 - markDx;
                markLeftY = markLeftY + posY2 - markDy;
            }
        }
    }

    /**
     * Each axis of the tentative position is committed only while it stays within 24..744 pixels
     * in x and 24..1512 in y; otherwise that axis keeps its old value. The reversing sign flips
     * from step are undone before velocity is stored.
     */
    final void commitState() {
        if (reversing) {
            spinRate = -spinRate;
            if (newVelocity < 0) {
                newVelocity = -newVelocity;
            }
        }
        if (posX2 >> 16 <= 744 && posX2 >> 16 >= 24) {
            posX = posX2;
        }
        if (posY2 >> 16 <= 1512 && posY2 >> 16 >= 24) {
            posY = posY2;
        }
        prevHeading = heading;
        prevSpin = spinRate;
        velocity = newVelocity;
        prevVelX = velX;
        prevVelY = velY;
        prevTrack = newHeading;
        for (int i = 0; i < 4; i++) {
            corners[i][0] = worldCorners[i][0];
            corners[i][1] = worldCorners[i][1];
        }
        if (spriteType == 0) {
            // The heading is rounded to the nearest table step. For a heading of a quarter turn
            // (102943), type 0 gives (102943 + 6433) / 11438 = 9, which is frame 0 at 180; other
            // types give (102943 + 12867) / 25735 = 4, also frame 0 at 180.
            int seg = (prevHeading + 6433) / 11438;
            spinFrame = frameTableA[seg][0];
            spinAngle = frameTableA[seg][1];
        } else {
            int seg = (prevHeading + 12867) / 25735;
            spinFrame = frameTableB[seg][0];
            spinAngle = frameTableB[seg][1];
        }
    }

    /**
     * Frames rotated by 90 or 270 swap width and height on screen. The clip is set to the frame's
     * box centred on the vehicle's screen position and limited to the 176 by 208 screen. The whole
     * strip is then drawn offset so that only the chosen frame falls inside the clip.
     */
    protected final void drawForeground(Graphics graphics) {
        hitDistance = -1;
        int frameW = frameData[spriteType][spinFrame][2];
        int frameH = frameData[spriteType][spinFrame][3];
        int drawW;
        int drawH;
        if (spinAngle != 90 && spinAngle != 270) {
            drawW = frameW;
            drawH = frameH;
        } else {
            drawW = frameH;
            drawH = frameW;
        }
        int clipX = (posX >> 16) - ScreenLayout.scrollX - (drawW >> 1);
        int clipY = (posY >> 16) - ScreenLayout.scrollY - (drawH >> 1);
        graphics.setClip(clipX, clipY, drawW, drawH);
        graphics.clipRect(0, 0, 176, 208);
        // Unrotated frames use a plain drawImage. Rotated ones use
        // DirectGraphics, whose last argument is the rotation. The strip runs along another axis
        // after rotation, so the frame offset moves to x+ with TOP|RIGHT for 180, to y- with
        // TOP|LEFT for 270, and to y+ with BOTTOM|LEFT for 90.
        if (spinAngle == -999) {
            graphics.drawImage(sprites[spriteType], clipX - frameData[spriteType][spinFrame][0], clipY, Graphics.TOP | Graphics.LEFT);
        } else {
            if (directGraphics == null) {
                directGraphics = DirectUtils.getDirectGraphics(graphics);
            }
            if (spinAngle == 180) {
                directGraphics.drawImage(sprites[spriteType], clipX + drawW + frameData[spriteType][spinFrame][0], clipY, Graphics.TOP | Graphics.RIGHT, spinAngle);
            } else if (spinAngle == 270) {
                directGraphics.drawImage(sprites[spriteType], clipX, clipY - frameData[spriteType][spinFrame][0], Graphics.TOP | Graphics.LEFT, spinAngle);
            } else if (spinAngle == 90) {
                directGraphics.drawImage(sprites[spriteType], clipX, clipY + drawH + frameData[spriteType][spinFrame][0], Graphics.BOTTOM | Graphics.LEFT, spinAngle);
            }
        }
        graphics.setClip(0, 0, 176, 208);
        // Markers clip to their own cells, so the screen clip is restored before and after them
        // for later drawing.
        if (hasShadow) {
            drawFrontMarkers(graphics);
        }
        if (drifting) {
            drawBackMarkers(graphics);
        }
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Draws the shadow strip 4 pixels right of and 2 pixels below the vehicle, using the same
     * frame and rotation as drawForeground. The type-to-shadow mapping must match loadSprites so
     * that spinFrame indexes a filled shadowData row.
     */
    final void drawBackground(Graphics graphics) {
        int typeIdx = 1;
        switch (spriteType) {
        case 0:
            typeIdx = 0;
            break;
        case 9:
            typeIdx = 2;
            break;
        case 10:
        case 11:
            typeIdx = 3;
            break;
        }
        int frameW = shadowData[typeIdx][spinFrame][2];
        int frameH = shadowData[typeIdx][spinFrame][3];
        int drawW = spinAngle != 90 && spinAngle != 270 ? frameW : frameH;
        int drawH = spinAngle != 90 && spinAngle != 270 ? frameH : frameW;
        int clipX = (posX >> 16) - ScreenLayout.scrollX - (drawW >> 1) + 4;
        int clipY = (posY >> 16) - ScreenLayout.scrollY - (drawH >> 1) + 2;
        graphics.setClip(clipX, clipY, drawW, drawH);
        graphics.clipRect(0, 0, 176, 208);
        if (spinAngle == -999) {
            graphics.drawImage(shadowSprites[typeIdx], clipX - shadowData[typeIdx][spinFrame][0], clipY, Graphics.TOP | Graphics.LEFT);
        } else {
            if (directGraphics == null) {
                directGraphics = DirectUtils.getDirectGraphics(graphics);
            }
            if (spinAngle == 180) {
                directGraphics.drawImage(shadowSprites[typeIdx], clipX + drawW + shadowData[typeIdx][spinFrame][0], clipY, Graphics.TOP | Graphics.RIGHT, spinAngle);
            } else if (spinAngle == 270) {
                directGraphics.drawImage(shadowSprites[typeIdx], clipX, clipY - shadowData[typeIdx][spinFrame][0], Graphics.TOP | Graphics.LEFT, spinAngle);
            } else if (spinAngle == 90) {
                directGraphics.drawImage(shadowSprites[typeIdx], clipX, clipY + drawH + shadowData[typeIdx][spinFrame][0], Graphics.BOTTOM | Graphics.LEFT, spinAngle);
            }
        }
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Only clears slideState when it still holds this request, so a different request set since
     * then is not cancelled.
     */
    final void clearRequest(int request) {
        if (slideState == request) {
            slideState = 0;
        }
    }

    final void startDrift() {
        braking = false;
        drifting = true;
    }

    /**
     * If the vehicle is already drifting and stopped, or is reversing, it switches to reverse at
     * baseSpeed. Otherwise it starts drifting, which slows it in step, and mode 0 plays sound 5. A
     * second call after the vehicle has stopped therefore puts it into reverse.
     */
    final void handbrake() {
        if ((drifting && velocity == 0) || reversing) {
            drifting = false;
            reversing = true;
            speed = baseSpeed;
        } else {
            braking = false;
            drifting = true;
            if (mode == 0) {
                SoundManager.play(5);
            }
        }
    }

    /**
     * While reversing, it keeps slowing until velocity reaches 0 and then leaves reverse at
     * cruiseSpeed. While drifting, it stops drifting and restores cruiseSpeed. Otherwise, for mode
     * 0, it sets braking (the topSpeed branch) on a solid tile and clears it elsewhere.
     */
    final void releaseBrake() {
        if (reversing) {
            drifting = true;
            if (velocity == 0) {
                reversing = false;
                drifting = false;
                speed = cruiseSpeed;
            }
        } else if (drifting) {
            drifting = false;
            speed = cruiseSpeed;
        } else if (mode == 0) {
            if (ScreenLayout.isSolidAt(posX >> 16, posY >> 16)) {
                braking = true;
            } else {
                clearBraking();
            }
        }
    }

    final void clearBraking() {
        braking = false;
    }

    /**
     * Drops the throttle and any steering request, so the car takes no further input at a level's
     * ending.
     */
    final void clearInput() {
        clearBraking();
        slideState = 0;
    }

    /**
     * Returns -1 for no contact. It returns 1 when a committed corner already lies inside other's
     * committed rectangle. Otherwise it returns the earliest time, as a fraction of maxDist, at
     * which one of this vehicle's corners crosses an edge of other. Because bestDist starts from
     * hitDistance, repeated calls in one frame keep only the earliest hit, together with
     * hitX/hitY, hitEdge and other.hitCorner.
     */
    final int timeToCollision(Effect other, int maxDist) {
        boolean contained = false;
        boolean hit = false;
        int distX = other.posX - this.posX;
        if (distX < 0) {
            distX = -distX;
        }
        int distY = other.posY - this.posY;
        if (distY < 0) {
            distY = -distY;
        }
        // Cheap reject: if the Manhattan distance between the centres exceeds the sum of both full
        // extents, the rectangles cannot overlap.
        if (distX + distY > this.bodyWidth + this.bodyLength + other.bodyWidth + other.bodyLength) {
            return -1;
        }
        int k = 0;
        // At least one tentative corner must lie inside other's tentative quad; the loop returns
        // -1 after corner 3 fails.
        while (!FixedMath.pointInQuad(other.worldCorners, this.worldCorners[k][0], this.worldCorners[k][1])) {
            if (k != 3) {
                k++;
            } else {
                return -1;
            }
        }
        int bestDist = hitDistance == -1 ? maxDist + 1 : hitDistance;
        int otherCos = FixedMath.cos(other.prevHeading);
        int otherSin = FixedMath.sin(other.prevHeading);
        int otherTargetCos = FixedMath.cos(other.heading);
        int otherTargetSin = FixedMath.sin(other.heading);
        for (int c = 0; c < 4; c++) {
            int ax = this.corners[c][0];
            int ay = this.corners[c][1];
            int relX = ax - other.posX;
            int relY = ay - other.posY;
            // Each corner is projected into other's frame twice: committed corner against other's
            // committed pose, and tentative corner against other's tentative pose.
            int projLen = FixedMath.mul(relX, otherCos) + FixedMath.mul(relY, otherSin);
            int projWid = FixedMath.mul(relX, otherSin) - FixedMath.mul(relY, otherCos);
            if (Math.abs(projLen) < other.halfLength && Math.abs(projWid) < other.halfWidth) {
                System.out.println("!!!CONFUZ!!!!  corner=" + c);
                contained = true;
            }
            int tx = this.worldCorners[c][0];
            int ty = this.worldCorners[c][1];
            int relX2 = tx - other.posX2;
            int relY2 = ty - other.posY2;
            int projLen2 = FixedMath.mul(relX2, otherTargetCos) + FixedMath.mul(relY2, otherTargetSin);
            int projWid2 = FixedMath.mul(relX2, otherTargetSin) - FixedMath.mul(relY2, otherTargetCos);
            if (Math.abs(projLen2) <= other.halfLength && Math.abs(projWid2) <= other.halfWidth) {
                // The corner was outside along the length axis and is now inside, so the crossing
                // is interpolated linearly. With projLen 10, bound 8 and projLen2 6, the ratio is
                // 0.5, and with maxDist 100 the hit time is 50. The hit only counts if the width
                // coordinate at that time is also inside.
                if (Math.abs(projLen) >= other.halfLength) {
                    int bound = projLen >= other.halfLength ? other.halfLength : -other.halfLength;
                    int ratio = FixedMath.div(projLen - bound, projLen - projLen2);
                    int timeHit = maxDist * ratio >> 16;
                    int crossWidth = projWid + (projWid2 - projWid) * timeHit / maxDist;
                    if (timeHit < bestDist && Math.abs(crossWidth) <= other.halfWidth) {
                        bestDist = timeHit;
                        hitDistance = bestDist;
                        hit = true;
                        hitX = ax + (tx - ax) * timeHit / maxDist;
                        hitY = ay + (ty - ay) * timeHit / maxDist;
                        // other.hitCorner names the first corner of the edge of other that was
                        // crossed: 0 is the front edge 0-1 and 2 the rear edge 2-3; the width case
                        // uses 3 for edge 3-0 and 1 for edge 1-2.
                        other.hitCorner = projLen >= other.halfLength ? 0 : 2;
                        hitEdge = c;
                    }
                }
                if (projWid >= other.halfWidth || projWid <= -other.halfWidth) {
                    int bound = projWid >= other.halfWidth ? other.halfWidth : -other.halfWidth;
                    int ratio = FixedMath.div(projWid - bound, projWid - projWid2);
                    int timeHit = maxDist * ratio >> 16;
                    int crossLen = projLen + (projLen2 - projLen) * timeHit / maxDist;
                    if (timeHit < bestDist && Math.abs(crossLen) <= other.halfLength) {
                        bestDist = timeHit;
                        hitDistance = bestDist;
                        hit = true;
                        hitX = ax + (tx - ax) * timeHit / maxDist;
                        hitY = ay + (ty - ay) * timeHit / maxDist;
                        other.hitCorner = projWid >= other.halfWidth ? 3 : 1;
                        hitEdge = c;
                    }
                }
            }
        }
        // Containment takes precedence over any computed time.
        if (contained) {
            return 1;
        }
        if (hit) {
            return bestDist;
        }
        return -1;
    }

    /**
     * Uses this.hitCorner as the first corner of the crossed edge of other's tentative rectangle
     * and hitX/hitY as the contact point. It applies one impulse along that edge's normal to both
     * vehicles, derives new speeds, spins and directions from it, and nudges both tentative
     * positions apart.
     */
    final void resolveCollision(Effect other) {
        slideState = 0;
        int ax = other.worldCorners[hitCorner][0];
        int ay = other.worldCorners[hitCorner][1];
        int bx = other.worldCorners[hitCorner + 1 & 3][0];
        int by = other.worldCorners[hitCorner + 1 & 3][1];
        // impactSide encodes where a mode-0 vehicle was struck. It comes from its own corner when
        // it is the one moving, or from which end of its edge the contact was nearer when the
        // other vehicle hit it. On edges 1 and 3 a 2x ratio splits the edge into three bands:
        // distA 4 and distB 10 gives 0, while distA 6 and distB 10 gives 2.
        if (mode == 0) {
            switch (hitEdge) {
            case 0:
                impactSide = 1;
                break;
            case 1:
                impactSide = 0;
                break;
            case 2:
                impactSide = 6;
                break;
            case 3:
                impactSide = 7;
                break;
            }
        } else if (other.mode == 0) {
            int dax1 = hitX - ax >> 16;
            int day1 = hitY - ay >> 16;
            int dbx1 = hitX - bx >> 16;
            int dby1 = hitY - by >> 16;
            int distA = dax1 * dax1 + day1 * day1;
            int distB = dbx1 * dbx1 + dby1 * dby1;
            switch (hitCorner) {
            case 0:
                impactSide = distA < distB ? 1 : 0;
                break;
            case 1:
                if (distA < distB) {
                    impactSide = 2 * distA < distB ? 0 : 2;
                } else {
                    impactSide = 2 * distB < distA ? 6 : 4;
                }
                break;
            case 2:
                impactSide = distA < distB ? 6 : 7;
                break;
            case 3:
                if (distA < distB) {
                    impactSide = 2 * distA < distB ? 7 : 5;
                } else {
                    impactSide = 2 * distB < distA ? 1 : 3;
                }
                break;
            }
        }

        // The edge normal is perpendicular to a-to-b and not normalised; the denominator below
        // includes its squared length, so the scaling cancels out.
        int nx = -ay + by;
        int ny = -bx + ax;
        int rax = -posX2 + hitX;
        int ray = -posY2 + hitY;
        int rbx = -other.posX2 + hitX;
        int rby = -other.posY2 + hitY;
        int axNorm = ray;
        int ayNorm = -rax;
        int bxNorm = rby;
        int byNorm = -rbx;
        // Velocity of each body at the contact point is its linear velocity plus spin crossed with
        // the lever arm from its centre.
        int velAToHitX = velX - FixedMath.mul(spinRate, ray);
        int velAToHitY = velY + FixedMath.mul(spinRate, rax);
        int velBToHitX = other.velX - FixedMath.mul(other.spinRate, rby);
        int velBToHitY = other.velY + FixedMath.mul(other.spinRate, rbx);
        int relVelX = velAToHitX - velBToHitX;
        int relVelY = velAToHitY - velBToHitY;

        if (mode == 0) {
            // Squared relative speed over squared own speed, times 16, floored at 15. A relative
            // speed equal to speed gives 16, and half of it gives 4, raised to 15.
            bounceSpeed = Math.max(15, FixedMath.div(FixedMath.mul(relVelX, relVelX) + FixedMath.mul(relVelY, relVelY), FixedMath.mul(speed, speed)) << 4 >> 16);
        }

        int denom = FixedMath.mul(nx, nx) + FixedMath.mul(ny, ny);
        int impulseTerm = FixedMath.mul(denom, other.massTerm + massTerm);
        int normVelA = FixedMath.mul(axNorm, nx) + FixedMath.mul(ayNorm, ny);
        impulseTerm += FixedMath.mul(normVelA, FixedMath.mul(yawTerm, normVelA));
        int normVelB = FixedMath.mul(bxNorm, nx) + FixedMath.mul(byNorm, ny);
        impulseTerm += FixedMath.mul(normVelB, FixedMath.mul(other.yawTerm, normVelB));
        // Impulse with full rebound, hence the factor 2: 2 * (relVel dot n) / (|n|^2 * (massA +
        // massB) + (rA-perp dot n)^2 * yawA + (rB-perp dot n)^2 * yawB).
        int impulse = 2 * FixedMath.div(FixedMath.mul(relVelX, nx) + FixedMath.mul(relVelY, ny), impulseTerm);

        velX = velX - FixedMath.mul(FixedMath.mul(impulse, massTerm), nx);
        velY = velY - FixedMath.mul(FixedMath.mul(impulse, massTerm), ny);
        // After the impulse each velocity is halved and then halved again until both components
        // are at most this.speed / 2. The same limit applies to other's velocity, and both speeds
        // are capped at this.speed.
        velX >>= 1;
        velY >>= 1;
        while (Math.abs(velX) > this.speed / 2 || Math.abs(velY) > this.speed / 2) {
            velX >>= 1;
            velY >>= 1;
        }
        newVelocity = FixedMath.sqrt(FixedMath.mul(velX, velX) + FixedMath.mul(velY, velY));
        if (newVelocity > this.speed) {
            newVelocity = this.speed;
        }
        spinRate = spinRate + FixedMath.mul(FixedMath.mul(axNorm, nx) + FixedMath.mul(ayNorm, ny), FixedMath.mul(yawTerm, impulse));
        // The remainder keeps the sign but bounds the spin magnitude below 2 * turnRate.
        spinRate %= turnRate * 2;
        other.velX = other.velX + FixedMath.mul(FixedMath.mul(impulse, other.massTerm), nx);
        other.velY = other.velY + FixedMath.mul(FixedMath.mul(impulse, other.massTerm), ny);
        other.velX >>= 1;
        other.velY >>= 1;
        while (Math.abs(other.velX) > this.speed / 2 || Math.abs(other.velY) > this.speed / 2) {
            other.velX >>= 1;
            other.velY >>= 1;
        }
        other.newVelocity = FixedMath.sqrt(FixedMath.mul(other.velX, other.velX) + FixedMath.mul(other.velY, other.velY));
        if (other.newVelocity > this.speed) {
            other.newVelocity = this.speed;
        }
        other.spinRate = other.spinRate - FixedMath.mul(FixedMath.mul(bxNorm, nx) + FixedMath.mul(byNorm, ny), FixedMath.mul(other.yawTerm, impulse));
        other.spinRate %= turnRate * 2;

        // Direction from the velocity: atan of the smaller component over the larger keeps the
        // ratio at most 1, and the result is reflected into the right quadrant. For velX -3 and
        // velY 4 it gives a quarter turn minus atan(0.75), about 53 degrees, and then half a turn
        // minus that, about 127 degrees. A zero velocity leaves newHeading unchanged.
        int absVelX = velX < 0 ? -velX : velX;
        int absVelY = velY < 0 ? -velY : velY;
        if (absVelX > absVelY) {
            newHeading = FixedMath.atan(FixedMath.div(absVelY, absVelX));
        } else if (absVelY != 0) {
            newHeading = 102943 - FixedMath.atan(FixedMath.div(absVelX, absVelY));
        }
        if (velX < 0 && velY > 0) {
            newHeading = 205887 - newHeading;
        } else if (velX < 0 && velY < 0) {
            newHeading = 205887 + newHeading;
        } else if (velX > 0 && velY < 0) {
            newHeading = 411774 - newHeading;
        }

        absVelX = other.velX < 0 ? -other.velX : other.velX;
        absVelY = other.velY < 0 ? -other.velY : other.velY;
        if (absVelX > absVelY) {
            other.newHeading = FixedMath.atan(FixedMath.div(absVelY, absVelX));
        } else if (absVelY != 0) {
            other.newHeading = 102943 - FixedMath.atan(FixedMath.div(absVelX, absVelY));
        }
        if (other.velX < 0 && other.velY > 0) {
            other.newHeading = 205887 - other.newHeading;
        } else if (other.velX < 0 && other.velY < 0) {
            other.newHeading = 205887 + other.newHeading;
        } else if (other.velX > 0 && other.velY < 0) {
            other.newHeading = 411774 - other.newHeading;
        }

        // Each body's tentative position moves back by 1/32 of its lever arm and 1/32 of the way
        // away from the other. This vehicle moves first, so other's push uses the already moved
        // posX2/posY2.
        posX2 = posX2 - (rax >> 5);
        posX2 = posX2 - (other.posX2 - posX2 >> 5);
        posY2 = posY2 - (ray >> 5);
        posY2 = posY2 - (other.posY2 - posY2 >> 5);
        other.posX2 = other.posX2 - (rbx >> 5);
        other.posX2 = other.posX2 - (posX2 - other.posX2 >> 5);
        other.posY2 = other.posY2 - (rby >> 5);
        other.posY2 = other.posY2 - (posY2 - other.posY2 >> 5);
        spinActive = true;
        spinTimer = 1000;
        other.spinActive = true;
        other.spinTimer = 500;
    }

    /**
     * Keeps a copy of the tile box that produced the best hit, because clipToTiles overwrites
     * edgeCorners for every tile it tests, while resolveTileCollision needs the winning one.
     */
    private static void copyEdges() {
        for (int i = 0; i < 4; i++) {
            savedEdges[i][0] = edgeCorners[i][0];
            savedEdges[i][1] = edgeCorners[i][1];
        }
    }

    /**
     * Builds a 24-pixel tile box in 16.16 with corners ordered top-right, bottom-right,
     * bottom-left, top-left. Edges 0 and 2 are therefore vertical and edges 1 and 3 horizontal.
     * Codes 30 and 39 shrink it to the top-left 12 by 12 quadrant; codes 64, 80, 96 and 112 inset
     * it by 6 on every side.
     */
    private static void setEdgeBox(int tx, int ty, byte code) {
        int x0 = 24 * tx;
        int x1 = x0 + 24;
        int y0 = 24 * ty;
        int y1 = y0 + 24;
        switch (code) {
        case 30:
        case 39:
            x1 -= 12;
            y1 -= 12;
            break;
        case 64:
        case 80:
        case 96:
        case 112:
            x0 += 6;
            x1 -= 6;
            y0 += 6;
            y1 -= 6;
            break;
        }
        edgeCorners[0][0] = edgeCorners[1][0] = x1 << 16;
        edgeCorners[2][0] = edgeCorners[3][0] = x0 << 16;
        edgeCorners[0][1] = edgeCorners[3][1] = y0 << 16;
        edgeCorners[1][1] = edgeCorners[2][1] = y1 << 16;
    }

    /**
     * Tests every tile overlapped by the tentative corners' bounding box; itemAt must return a
     * non-negative code for a tile to count. It returns the smallest non-negative result below the
     * limit, which starts at hitDistance from vehicle checks or best + 1. A return of best + 1
     * means nothing was hit.
     */
    final int clipToTiles(int best) {
        int limit = hitDistance == -1 ? best + 1 : hitDistance;
        int minX;
        int maxX = minX = worldCorners[0][0];
        int minY;
        int maxY = minY = worldCorners[0][1];
        for (int i = 1; i < 4; i++) {
            if (minX > worldCorners[i][0]) {
                minX = worldCorners[i][0];
            } else if (maxX < worldCorners[i][0]) {
                maxX = worldCorners[i][0];
            }
            if (minY > worldCorners[i][1]) {
                minY = worldCorners[i][1];
            } else if (maxY < worldCorners[i][1]) {
                maxY = worldCorners[i][1];
            }
        }
        int tx = (minX >> 16) / 24;
        int txMax = (maxX >> 16) / 24;
        int ty = (minY >> 16) / 24;
        int tyMax = (maxY >> 16) / 24;
        for (int tileX = tx; tileX <= txMax; tileX++) {
            for (int tileY = ty; tileY <= tyMax; tileY++) {
                byte tile;
                if ((tile = ScreenLayout.itemAt(tileX, tileY)) >= 0) {
                    setEdgeBox(tileX, tileY, tile);
                    if (maxX >= edgeCorners[3][0] && minX <= edgeCorners[0][0] && maxY >= edgeCorners[0][1] && minY <= edgeCorners[1][1]) {
                        int cand = clipAgainstEdges(best, limit);
                        if (cand >= 0 && cand < limit) {
                            limit = cand;
                        }
                    }
                }
            }
        }
        return limit;
    }

    /**
     * Pass one traces each tentative corner that lies inside the tile box back to its committed
     * position and finds the tile edge it crossed. Pass two treats tile corners inside the vehicle
     * as moving by minus the vehicle's displacement. It returns the earliest time if within scale,
     * 1 if something crossed but with no time within scale, and -1 otherwise.
     */
    private int clipAgainstEdges(int scale, int best) {
        int hit = 0;
        int bestD = best;
        int minX = edgeCorners[3][0];
        int maxX = edgeCorners[0][0];
        int minY = edgeCorners[0][1];
        int maxY = edgeCorners[1][1];
        for (int k = 0; k < 4; k++) {
            int px = worldCorners[k][0];
            int py = worldCorners[k][1];
            if (px >= minX && px <= maxX && py >= minY && py <= maxY) {
                int ox = corners[k][0];
                int oy = corners[k][1];
                for (int e = 0; e < 4; e++) {
                    int e0x = edgeCorners[e][0];
                    int e0y = edgeCorners[e][1];
                    int e1x = edgeCorners[e + 1 & 3][0];
                    int e1y = edgeCorners[e + 1 & 3][1];
                    // FixedMath.segmentsCross leaves the crossing point in hitPointX/Y. The time
                    // is scale times the fraction of travel before the crossing, measured in x for
                    // vertical edges and in y for horizontal ones. With ox 100, px 110 and a
                    // crossing at 104, the ratio is 0.4, giving 400 for scale 1000. Only the first
                    // edge a corner crosses is used.
                    if (FixedMath.segmentsCross(ox, oy, px, py, e0x, e0y, e1x, e1y)) {
                        hit = 1;
                        int dist = best;
                        if (e == 0 || e == 2) {
                            if (ox != px) {
                                int couple = ox - FixedMath.hitPointX;
                                int partial = ox - px;
                                int ratio = FixedMath.div(couple, partial);
                                dist = scale * ratio >> 16;
                            }
                        } else if (oy != py) {
                            int couple = oy - FixedMath.hitPointY;
                            int partial = oy - py;
                            int ratio = FixedMath.div(couple, partial);
                            dist = scale * ratio >> 16;
                        }
                        if (dist < bestD) {
                            bestD = dist;
                            hitEdgeIndex = e;
                            hitCornerIndex = k;
                            // hitOnEdge true means a vehicle corner (hitCornerIndex) hit tile edge
                            // hitEdgeIndex; false means a tile corner hit vehicle edge
                            // hitEdgeIndex.
                            hitOnEdge = true;
                            targetX = FixedMath.hitPointX;
                            targetY = FixedMath.hitPointY;
                            copyEdges();
                        }
                        break;
                    }
                }
            }
        }

        for (int k = 0; k < 4; k++) {
            int cx = edgeCorners[k][0];
            int cy = edgeCorners[k][1];
            if (FixedMath.pointInQuad(worldCorners, cx, cy)) {
                // Moving the tile corner back by the vehicle's displacement gives its start point
                // relative to the vehicle, so its path can be tested against the vehicle's
                // tentative edges.
                int ox = cx + (posX2 - posX);
                int oy = cy + (posY2 - posY);
                for (int e = 0; e < 4; e++) {
                    int e0x = worldCorners[e][0];
                    int e0y = worldCorners[e][1];
                    int e1x = worldCorners[e + 1 & 3][0];
                    int e1y = worldCorners[e + 1 & 3][1];
                    if (FixedMath.segmentsCross(ox, oy, cx, cy, e0x, e0y, e1x, e1y)) {
                        hit = 1;
                        int dist = best;
                        // The fraction is measured along the larger displacement axis so the
                        // division is not dominated by a tiny denominator.
                        if (Math.abs(ox - cx) > Math.abs(oy - cy)) {
                            if (ox != cx) {
                                int couple = ox - FixedMath.hitPointX;
                                int partial = ox - cx;
                                int ratio = FixedMath.div(couple, partial);
                                dist = scale * ratio >> 16;
                            }
                        } else if (oy != cy) {
                            int couple = oy - FixedMath.hitPointY;
                            int partial = oy - cy;
                            int ratio = FixedMath.div(couple, partial);
                            dist = scale * ratio >> 16;
                        }
                        if (dist < bestD) {
                            bestD = dist;
                            hitEdgeIndex = e;
                            hitCornerIndex = k;
                            hitOnEdge = false;
                            targetX = FixedMath.hitPointX;
                            targetY = FixedMath.hitPointY;
                            copyEdges();
                        }
                        break;
                    }
                }
                if (bestD > scale) {
                    hitCornerIndex = k;
                }
            }
        }
        if (bestD <= scale) {
            return bestD;
        }
        if (hit != 0) {
            return 1;
        }
        return -1;
    }

    /**
     * Bounces the vehicle off the tile recorded by clipAgainstEdges, using savedEdges, targetX/Y,
     * hitEdgeIndex, hitCornerIndex and hitOnEdge. The wall adds no mass or spin term to the
     * impulse denominator. Speed is damped down to this.speed / 10 and spin is limited by turnRate
     * / 2. Both are tighter than in a vehicle collision. dbg records how far the work got and is
     * printed if an exception is caught.
     */
    final void resolveTileCollision() {
        try {
            dbg = 0;
            slideState = 0;
            if (hitOnEdge) {
                if (mode == 0) {
                    dbg = 100;
                    switch (hitCornerIndex) {
                    case 0:
                        impactSide = 1;
                        break;
                    case 1:
                        impactSide = 0;
                        break;
                    case 2:
                        impactSide = 6;
                        break;
                    case 3:
                        impactSide = 7;
                        break;
                    }
                }
                // Edge case: the normal comes from the saved tile edge, and impactSide comes from
                // the vehicle corner that hit it.
                int lx0 = savedEdges[hitEdgeIndex][0];
                int ly0 = savedEdges[hitEdgeIndex][1];
                int lx1 = savedEdges[hitEdgeIndex + 1 & 3][0];
                int nx = -ly0 + savedEdges[hitEdgeIndex + 1 & 3][1];
                int ny = -lx1 + lx0;
                int rx = -posX2 + targetX;
                int ry = -posY2 + targetY;
                int armX = ry;
                int armY = -rx;
                int vx = velX - FixedMath.mul(spinRate, ry);
                int vy = velY + FixedMath.mul(spinRate, rx);
                if (mode == 0) {
                    bounceSpeed = Math.max(15, FixedMath.div(FixedMath.mul(vx, vx) + FixedMath.mul(vy, vy), FixedMath.mul(speed, speed)) << 4 >> 16);
                }
                int arm = FixedMath.mul(armX, nx) + FixedMath.mul(armY, ny);
                int impulse = 2 * FixedMath.div(FixedMath.mul(vx, nx) + FixedMath.mul(vy, ny),
                        FixedMath.mul(FixedMath.mul(nx, nx) + FixedMath.mul(ny, ny), massTerm) + FixedMath.mul(arm, FixedMath.mul(yawTerm, arm)));
                velX = velX - FixedMath.mul(FixedMath.mul(impulse, massTerm), nx);
                velY = velY - FixedMath.mul(FixedMath.mul(impulse, massTerm), ny);
                velX >>= 1;
                velY >>= 1;
                while (Math.abs(velX) > this.speed / 10 || Math.abs(velY) > this.speed / 10) {
                    velX >>= 1;
                    velY >>= 1;
                }
                newVelocity = FixedMath.sqrt(FixedMath.mul(velX, velX) + FixedMath.mul(velY, velY));
                if (newVelocity > this.speed) {
                    newVelocity = this.speed;
                }
                spinRate = spinRate + FixedMath.mul(FixedMath.mul(armX, nx) + FixedMath.mul(armY, ny), FixedMath.mul(yawTerm, impulse));
                spinRate %= turnRate / 2;
                int absH = velX < 0 ? -velX : velX;
                int absV = velY < 0 ? -velY : velY;
                if (absH > absV) {
                    newHeading = FixedMath.atan(FixedMath.div(absV, absH));
                } else if (absV != 0) {
                    newHeading = 102943 - FixedMath.atan(FixedMath.div(absH, absV));
                }
                if (velX < 0 && velY > 0) {
                    newHeading = 205887 - newHeading;
                } else if (velX < 0 && velY < 0) {
                    newHeading = 205887 + newHeading;
                } else if (velX > 0 && velY < 0) {
                    newHeading = 411774 - newHeading;
                }

                // Pushes the tentative position back by 1/16 of the lever arm and away from the
                // tile centre. The midpoint of saved corners 0 and 2 is the box centre, because
                // they are opposite corners.
                posX2 = posX2 - (rx >> 4);
                posX2 = posX2 - ((savedEdges[0][0] + savedEdges[2][0] >> 1) - posX2 >> 4);
                posY2 = posY2 - (ry >> 4);
                posY2 = posY2 - ((savedEdges[0][1] + savedEdges[2][1] >> 1) - posY2 >> 4);
            } else {
                // Corner case: a tile corner struck vehicle edge hitEdgeIndex, so the normal comes
                // from the vehicle's own tentative edge, and impactSide uses the same three-band
                // split as resolveCollision.
                dbg = 200;
                int lx0 = worldCorners[hitEdgeIndex][0];
                int ly0 = worldCorners[hitEdgeIndex][1];
                int lx1 = worldCorners[hitEdgeIndex + 1 & 3][0];
                int ly1 = worldCorners[hitEdgeIndex + 1 & 3][1];
                if (mode == 0) {
                    int dax1 = targetX - lx0 >> 16;
                    int day1 = targetY - ly0 >> 16;
                    int dbx1 = targetX - lx1 >> 16;
                    int dby1 = targetY - ly1 >> 16;
                    int distA = dax1 * dax1 + day1 * day1;
                    int distB = dbx1 * dbx1 + dby1 * dby1;
                    switch (hitEdgeIndex) {
                    case 0:
                        impactSide = distA < distB ? 1 : 0;
                        break;
                    case 1:
                        if (distA < distB) {
                            impactSide = 2 * distA < distB ? 0 : 2;
                        } else {
                            impactSide = 2 * distB < distA ? 6 : 4;
                        }
                        break;
                    case 2:
                        impactSide = distA < distB ? 6 : 7;
                        break;
                    case 3:
                        if (distA < distB) {
                            impactSide = 2 * distA < distB ? 7 : 5;
                        } else {
                            impactSide = 2 * distB < distA ? 1 : 3;
                        }
                        break;
                    }
                }
                dbg = 300;
                int nx = -ly0 + ly1;
                int ny = -lx1 + lx0;
                int rx = -posX2 + targetX;
                int ry = -posY2 + targetY;
                int armX = ry;
                int armY = -rx;
                int vx = velX - FixedMath.mul(spinRate, ry);
                int vy = velY + FixedMath.mul(spinRate, rx);

                if (mode == 0) {
                    bounceSpeed = Math.max(15, FixedMath.div(FixedMath.mul(vx, vx) + FixedMath.mul(vy, vy), FixedMath.mul(speed, speed)) << 4 >> 16);
                }

                int arm = FixedMath.mul(armX, nx) + FixedMath.mul(armY, ny);
                int turnResp = 2 * FixedMath.div(FixedMath.mul(vx, nx) + FixedMath.mul(vy, ny),
                        FixedMath.mul(FixedMath.mul(nx, nx) + FixedMath.mul(ny, ny), massTerm) + FixedMath.mul(arm, FixedMath.mul(yawTerm, arm)));
                velX = velX - FixedMath.mul(FixedMath.mul(turnResp, massTerm), nx);
                velY = velY - FixedMath.mul(FixedMath.mul(turnResp, massTerm), ny);
                velX >>= 1;
                velY >>= 1;
                while (Math.abs(velX) > this.speed / 10 || Math.abs(velY) > this.speed / 10) {
                    velX >>= 1;
                    velY >>= 1;
                }
                newVelocity = FixedMath.sqrt(FixedMath.mul(velX, velX) + FixedMath.mul(velY, velY));
                if (newVelocity > this.speed) {
                    newVelocity = this.speed;
                }
                spinRate = spinRate + FixedMath.mul(FixedMath.mul(armX, nx) + FixedMath.mul(armY, ny), FixedMath.mul(yawTerm, turnResp));
                spinRate %= turnRate / 2;

                int absH = velX < 0 ? -velX : velX;
                int absV = velY < 0 ? -velY : velY;
                if (absH > absV) {
                    newHeading = FixedMath.atan(FixedMath.div(absV, absH));
                } else if (absV != 0) {
                    newHeading = 102943 - FixedMath.atan(FixedMath.div(absH, absV));
                }
                if (velX < 0 && velY > 0) {
                    newHeading = 205887 - newHeading;
                } else if (velX < 0 && velY < 0) {
                    newHeading = 205887 + newHeading;
                } else if (velX > 0 && velY < 0) {
                    newHeading = 411774 - newHeading;
                }

                // The corner case pushes more gently: 1/32 of the lever arm, and 1/64 (x) or 1/32
                // (y) of the offset from the tile centre.
                posX2 = posX2 - (rx >> 5);
                posX2 = posX2 - ((savedEdges[0][0] + savedEdges[2][0] >> 1) - posX2 >> 6);
                posY2 = posY2 - (ry >> 5);
                posY2 = posY2 - ((savedEdges[0][1] + savedEdges[2][1] >> 1) - posY2 >> 5);
            }
        } catch (Exception e2) {
            System.out.println("##### DBG=" + dbg);
        }
        // Runs even when the response failed, so a tile hit always starts a 1000-unit spin
        // penalty.
        spinActive = true;
        spinTimer = 1000;
    }

    /**
     * Wraps the difference into about -half to +half a turn so the shorter way round is taken,
     * limits the step to maxStep, and wraps the result into 0..411774. From 410000 toward 5000,
     * delta -405000 becomes 6774, and with a large maxStep the result 416774 wraps to 5000.
     */
    private static int approachAngle(int from, int to, int maxStep) {
        int delta = to - from;
        while (delta > 205887) {
            delta -= 411774;
        }
        while (delta < -205887) {
            delta += 411774;
        }
        int result = from;
        if (delta > 0) {
            result = from + Math.min(maxStep, delta);
            if (result >= 411774) {
                result -= 411774;
            }
        } else if (delta < 0) {
            result = from + Math.max(-maxStep, delta);
            if (result < 0) {
                result += 411774;
            }
        }
        return result;
    }

    /**
     * Picks the committed corner with the smallest squared distance to (x, y) and starts a trail
     * of 2000 time units. It drops a point every 360448 (5.5 pixels in 16.16) of travel. A player
     * car also bumps hitCount and rebuilds the shared "x" label and its width.
     */
    private void beginTrail(int x, int y) {
        nearestCorner = 0;
        int bestD = (corners[0][0] - x) * (corners[0][0] - x) + (corners[0][1] - y) * (corners[0][1] - y);
        for (int i = 1; i < 4; i++) {
            int d = (corners[i][0] - x) * (corners[i][0] - x) + (corners[i][1] - y) * (corners[i][1] - y);
            if (bestD > d) {
                bestD = d;
                nearestCorner = i;
            }
        }
        trailActive = true;
        trailTimer = 360448;
        trailLife = 2000;
        if (this == RandomSource.car) {
            hitCount++;
            RandomSource.countLabel = new BitmapFont("x" + hitCount, 1);
            RandomSource.countOffset = RandomSource.countLabel.getWidth();
        }
    }

    /**
     * velocity * dt is the distance travelled this step and drains trailTimer. Each point is
     * written a quarter of the way from the nearest corner toward the centre, and the write
     * position wraps at 100 entries.
     */
    public final void updateTrail(int dt) {
        if (trailActive) {
            int trailStep = velocity * dt;
            trailTimer -= trailStep;
            if (trailTimer <= 0) {
                trailTimer = 360448;
                trailPoints[trailIndex] = corners[nearestCorner][0] - (corners[nearestCorner][0] - posX >> 2);
                trailPoints[trailIndex + 1] = corners[nearestCorner][1] - (corners[nearestCorner][1] - posY >> 2);
                trailIndex += 2;
                if (trailIndex >= trailPoints.length) {
                    trailIndex = 0;
                    trailFull = true;
                }
            }
            trailLife -= dt;
            if (trailLife <= 0) {
                trailActive = false;
            }
        }
    }

    /**
     * Draws trailImage centred on each stored point, converted from 16.16 world
     * coordinates to screen pixels by the scroll offset.
     */
    public static void paintTrail(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        int count = trailFull ? 100 : trailIndex;
        for (int k = 0; k < count; k += 2) {
            graphics.drawImage(trailImage, (trailPoints[k] >> 16) - ScreenLayout.scrollX, (trailPoints[k + 1] >> 16) - ScreenLayout.scrollY, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    /**
     * Midpoint of committed corners 0 and 1, the centre of the front edge; updateAi measures
     * waypoint progress from it.
     */
    private int midX() {
        return corners[0][0] + corners[1][0] >> 1;
    }

    private int midY() {
        return corners[0][1] + corners[1][1] >> 1;
    }

    public final int getSpeed() {
        return velocity;
    }

    /**
     * Avoidance state machine for AI vehicles, driven by the look-ahead box from updateBounds. It
     * does nothing while this vehicle is the active chaser or stands still at a kind-4 waypoint. A
     * wait started by an obstacle becomes stuck once waitTimer reaches waitLimit. stuck clears,
     * and the wait resets, as soon as the box reports neither flag bit.
     */
    private void updateTrack(int dt) {
        if (RandomSource.arrested && RandomSource.arrestingCar == mode) {
            return;
        }
        if (velocity == 0 && ScreenLayout.routes[routeIndex][waypointIndex][2] == 4) {
            return;
        }
        if (waitRunning) {
            if (waitTimer >= waitLimit) {
                stuck = true;
            } else {
                waitTimer += dt;
            }
        }
        int halfMax = braking ? topSpeed : speed;
        Math.abs(FixedMath.div(FixedMath.mul(velocity, velocity), halfMax + halfMax));
        // Bit 1 of the result is a hard block and bit 2 a block that only counts when a door is
        // ahead.
        int hitFlags = GameObject.collisionFlags(boxX, boxY, boxX + boxWidth, boxY + boxHeight, this);
        boolean blockedA = (hitFlags & 1) != 0;
        boolean blockedB = (hitFlags & 2) != 0;

        if (stuck) {
            if (!blockedA && !blockedB) {
                stuck = false;
                waitTimer = 0;
                waitRunning = false;
                return;
            }
        }

        // Off level 8, edgeGate asks ModeIndicator whether the waypoint direction is open, but
        // only when both the centre and front corner 0 are on non-zero tiles. doorAhead is tested
        // at the centre of the look-ahead box.
        boolean edgeGate = false;
        boolean doorAhead = false;
        if (RandomSource.level != 8) {
            if (ScreenLayout.tileAt(posX >> 16, posY >> 16) == 0 || ScreenLayout.tileAt(corners[0][0] >> 16, corners[0][1] >> 16) == 0) {
                edgeGate = false;
            } else {
                edgeGate = ModeIndicator.isDirectionOpen(ScreenLayout.routes[routeIndex][waypointIndex][3]);
            }
            doorAhead = ScreenLayout.isDoorAt(boxX + (boxWidth >> 1) >> 16, boxY + (boxHeight >> 1) >> 16);
        }

        // Level 8 lane change. When blocked, it first arms side probes toward existing
        // neighbouring routes. Once updateBounds has placed them, a clear probe moves the vehicle
        // one route up (markLeft) or down (markRight) and sets transitionActive so applyTurn does
        // not cancel the swerve. Losing the block clears all of this.
        if (RandomSource.level == 8) {
            if (blockedA) {
                if (!transitionActive && !markLeft && !markRight) {
                    if (routeIndex > 0) {
                        markRight = true;
                    }
                    if (routeIndex < ScreenLayout.routeCount - 1) {
                        markLeft = true;
                    }
                } else {
                    if (markLeft) {
                        int hitLeft = GameObject.collisionFlags(markRightX, markRightY, markRightX + markWidth, markRightY + markHeight, this);
                        if ((hitLeft & 1) == 0) {
                            transitionActive = true;
                            markLeft = false;
                            markRight = false;
                            routeIndex++;
                            releaseBrake();
                            return;
                        }
                    }
                    if (markRight) {
                        int hitRight = GameObject.collisionFlags(markLeftX, markLeftY, markLeftX + markWidth, markLeftY + markHeight, this);
                        if ((hitRight & 1) == 0) {
                            transitionActive = true;
                            markLeft = false;
                            markRight = false;
                            routeIndex--;
                            releaseBrake();
                            return;
                        }
                    }
                }
            } else {
                markLeft = false;
                markRight = false;
                transitionActive = false;
            }
        }

        // Not stuck: an obstacle locks the vehicle and applies handbrake. It stays locked while
        // any obstacle condition holds, and once they all clear the wait resets and releaseBrake
        // lets it go. When stuck it calls releaseBrake every frame to push on regardless.
        if (!stuck) {
            if (!headingLocked) {
                if (blockedA || (blockedB && doorAhead) || (edgeGate && doorAhead)) {
                    waitTimer = 0;
                    waitRunning = true;
                    headingLocked = true;
                    handbrake();
                }
            }
            if (!headingLocked) {
                return;
            }
            if (blockedA || (blockedB && doorAhead) || (edgeGate && doorAhead)) {
                return;
            }
            waitTimer = 0;
            waitRunning = false;
            headingLocked = false;
            releaseBrake();
            return;
        }

        releaseBrake();
    }

    /**
     * Waypoint rows are {x, y, kind, direction}. Straight kinds 0, 1, 2 and 4 advance once the
     * front-edge centre passes the next waypoint's coordinate along the travel direction: 0 is y
     * decreasing, 1 x decreasing, 2 y increasing, 3 x increasing. Until then applyTurn steers
     * sideways toward its line. lastDelta keeps this frame's sideways gap for the next frame's
     * comparison.
     */
    public final void updateAi(int dt) {
        int midPointX = midX() >> 16;
        int midPointY = midY() >> 16;
        int current = ScreenLayout.routes[routeIndex][waypointIndex][2];
        int dir = ScreenLayout.routes[routeIndex][waypointIndex][3];
        int nextIndex = waypointIndex + 1 < ScreenLayout.routes[routeIndex].length ? waypointIndex + 1 : 0;
        int next = ScreenLayout.routes[routeIndex][nextIndex][0];
        int move = ScreenLayout.routes[routeIndex][nextIndex][1];

        // At a kind-4 stop the vehicle waits; after 5000 unpaused time units releaseBrake lets it
        // go.
        if (current == 4) {
            if (paused) {
                idleTicks = 0;
            } else {
                idleTicks += dt;
                if (idleTicks >= 5000) {
                    releaseBrake();
                }
            }
        }

        if (current == 1 || current == 2 || current == 4 || current == 0) {
            int dx;
            switch (dir) {
            case 0:
                if (midPointY <= move) {
                    advanceWaypoint();
                } else {
                    applyTurn(midPointX, next, -1);
                }
                dx = midPointX - next;
                if (dx < 0) {
                    dx = -dx;
                }
                lastDelta = dx;
                return;
            case 1:
                if (midPointX <= next) {
                    advanceWaypoint();
                } else {
                    applyTurn(midPointY, move, 1);
                }
                dx = midPointY - move;
                if (dx < 0) {
                    dx = -dx;
                }
                lastDelta = dx;
                return;
            case 2:
                if (midPointY >= move) {
                    advanceWaypoint();
                } else {
                    applyTurn(midPointX, next, 1);
                }
                dx = midPointX - next;
                if (dx < 0) {
                    dx = -dx;
                }
                lastDelta = dx;
                return;
            case 3:
                if (midPointX >= next) {
                    advanceWaypoint();
                } else {
                    applyTurn(midPointY, move, -1);
                }
                dx = midPointY - move;
                if (dx < 0) {
                    dx = -dx;
                }
                lastDelta = dx;
                return;
            }
            return;
        }

        // Kind 3 is a corner: slide state 1 (direction 0) or 2 (otherwise) is held until the
        // heading is within 6433 of lastAngle. When lastAngle is 0, a heading of 405341 or more is
        // within 6433 of a full turn (411774 - 6433) and also counts as reached.
        if (current == 3) {
            if (dir == 0) {
                int dAngle = prevHeading - lastAngle;
                if (Math.abs(dAngle) > 6433 && (lastAngle != 0 || prevHeading < 405341)) {
                    turnState = 1;
                    slideState = turnState;
                } else {
                    clearRequest(turnState);
                    turnState = 0;
                    advanceWaypoint();
                }
                return;
            }
            int dAngle = prevHeading - lastAngle;
            if (Math.abs(dAngle) > 6433 && (lastAngle != 0 || prevHeading < 405341)) {
                turnState = 2;
                slideState = turnState;
            } else {
                clearRequest(turnState);
                turnState = 0;
                advanceWaypoint();
            }
        }
    }

    /**
     * Jumps back to routeLoopStarts[route] when it reaches index routeLengths[route]; otherwise it steps
     * forward, wrapping to 0 at the end. The new waypoint's kind then sets the target speed, the
     * corner heading, or a stop.
     */
    private void advanceWaypoint() {
        if (waypointIndex == ScreenLayout.routeLengths[routeIndex]) {
            waypointIndex = ScreenLayout.routeLoopStarts[routeIndex];
        } else if (waypointIndex < ScreenLayout.routes[routeIndex].length - 1) {
            waypointIndex++;
        } else {
            waypointIndex = 0;
        }
        lastDelta = 0;
        switch (ScreenLayout.routes[routeIndex][waypointIndex][2]) {
        case 1:
            speed = cruiseSpeed;
            break;
        case 2:
            speed = halfSpeed;
            break;
        // Off level 8 a corner caps speed at 85% of maxSpeed. The target heading is the previous
        // waypoint's direction turned a quarter turn: back for direction 0, forward otherwise. It
        // reads the previous row, so a kind-3 waypoint must not sit at index 0.
        case 3:
            if (RandomSource.level != 8) {
                braking = false;
                if (speed >= (85 * maxSpeed / 100)) {
                    speed = (85 * maxSpeed / 100);
                }
            }
            switch (ScreenLayout.routes[routeIndex][waypointIndex - 1][3]) {
            case 0:
                lastAngle = 308829;
                break;
            case 1:
                lastAngle = 205886;
                break;
            case 2:
                lastAngle = 102943;
                break;
            case 3:
                lastAngle = 0;
                break;
            }
            lastAngle %= 411774;
            if (ScreenLayout.routes[routeIndex][waypointIndex][3] == 0) {
                lastAngle -= 102943;
            } else {
                lastAngle += 102943;
            }
            if (lastAngle < 0) {
                lastAngle = 411774 + lastAngle;
            } else if (lastAngle > 411774) {
                lastAngle -= 411774;
            }
            // Targets within 2287 of a full turn snap to 0: previous direction 0 (308829) plus
            // 102943 gives 411772, 2 away, so lastAngle becomes 0.
            int headingDiff = lastAngle - 411774;
            if (headingDiff < 0) {
                headingDiff = -headingDiff;
            }
            if (headingDiff <= 2287) {
                lastAngle = 0;
            }
            break;
        case 4:
            speed = cruiseSpeed;
            handbrake();
            idleTicks = 0;
            break;
        }
    }

    /**
     * If the sideways gap shrank since the last frame the vehicle is already converging, so the
     * turn is cancelled (skipped during a lane change). Otherwise a 3-pixel dead zone applies:
     * with dir -1, pos 100 and target 110, dir * (pos - target) = 10, so it requests state 2.
     */
    private void applyTurn(int pos, int target, int dir) {
        if (!transitionActive) {
            int gap = pos - target;
            if (gap < 0) {
                gap = -gap;
            }
            if (lastDelta > gap) {
                clearRequest(turnState);
                turnState = 0;
                return;
            }
        }
        int gap = dir * (pos - target);
        if (gap >= 3) {
            turnState = 2;
            slideState = turnState;
        } else {
            gap = dir * (target - pos);
            if (gap >= 3) {
                turnState = 1;
                slideState = turnState;
            }
        }
    }

    /**
     * Places the vehicle on waypoint index, skipping kind-3 corners and wrapping to 0 when past
     * the end. It sets both heading and travel direction from the waypoint's direction and returns
     * the index used. The route must contain a non-corner waypoint, or the loop never ends.
     */
    public final int setWaypoint(int index) {
        boolean valid;
        if (index < ScreenLayout.routes[routeIndex].length && index >= 0) {
            waypointIndex = index;
            valid = true;
        } else {
            valid = false;
        }
        while (true) {
            if (valid) {
                if (ScreenLayout.routes[routeIndex][waypointIndex][2] == 3) {
                    waypointIndex++;
                    if (waypointIndex >= ScreenLayout.routes[routeIndex].length) {
                        valid = false;
                        continue;
                    }
                    valid = true;
                    continue;
                }
            } else {
                waypointIndex = 0;
                valid = true;
                continue;
            }
            switch (ScreenLayout.routes[routeIndex][waypointIndex][3]) {
            case 0:
                prevHeading = 308830;
                break;
            case 1:
                prevHeading = 205887;
                break;
            case 2:
                prevHeading = 102943;
                break;
            case 3:
                prevHeading = 0;
                break;
            }
            prevTrack = prevHeading;
            posX = ScreenLayout.routes[routeIndex][waypointIndex][0] << 16;
            posY = ScreenLayout.routes[routeIndex][waypointIndex][1] << 16;
            return waypointIndex;
        }
    }

    /**
     * Rejects quickly by Manhattan distance against the sum of the full extents, then tests the
     * committed corners exactly.
     */
    final boolean containsPoint(int px, int py) {
        int distX = px - posX;
        if (distX < 0) {
            distX = -distX;
        }
        int distY = py - posY;
        if (distY < 0) {
            distY = -distY;
        }
        if (distX + distY > bodyWidth + bodyLength) {
            return false;
        }
        return FixedMath.pointInQuad(corners, px, py);
    }

    /**
     * 5 boosts and cancels spin, 6 spins and cancels boost, and 7 slows turning; each lasts 10000
     * time units, and other values are ignored.
     */
    public final void applyPowerup(int type) {
        switch (type) {
        case 5:
            boostActive = true;
            spinActive = false;
            boostTimer = 10000;
            break;
        case 6:
            spinActive = true;
            boostActive = false;
            spinTimer = 10000;
            break;
        case 7:
            slowActive = true;
            slowTimer = 10000;
            break;
        }
    }

    /**
     * Any motion or spin resets idleAccum and picks up markers; mode 0 also sets the shared shake
     * level to 0 when moving and 1 when still.
     */
    final void updateIdle(int dt) {
        if (velocity != 0 || prevSpin != 0) {
            idleAccum = 0;
            hitPedestrians();
            if (mode == 0) {
                RandomSource.setShakeLevel(0);
            }
        } else {
            if (mode == 0) {
                RandomSource.setShakeLevel(1);
            }
            idleAccum += dt;
        }
    }

    /**
     * Searches markers within the committed corners' vertical span plus 1 pixel (65536) on each
     * side. A marker that is not yet hit and lies inside the vehicle is hit, removed and
     * starts a trail. Mode 0 also raises wantedLevel to at most 12 and plays sound 3.
     */
    private void hitPedestrians() {
        int minY = corners[0][1];
        int maxY = corners[0][1];
        for (int i = 1; i < 4; i++) {
            if (minY > corners[i][1]) {
                minY = corners[i][1];
            } else if (maxY < corners[i][1]) {
                maxY = corners[i][1];
            }
        }
        int lo = (minY - 65536);
        int hi = (maxY + 65536);
        for (int j = GameObject.findFirstMarker(lo, hi); j >= 0; j = GameObject.findNextMarker(hi, j + 1)) {
            Marker marker;
            if (!(marker = (Marker) GameObject.objects[j]).isHit() && containsPoint(marker.posX, marker.posY)) {
                marker.setHit();
                GameObject.removeObject(marker);
                // Decrementing j makes the next findNextMarker search start again at the removed
                // slot.
                j--;
                beginTrail((marker.nextX >> 16) - ScreenLayout.scrollX, (marker.nextY >> 16) - ScreenLayout.scrollY + Marker.hitImages[marker.kind].getHeight() / 4);
                if (mode == 0) {
                    if (RandomSource.wantedLevel < 12) {
                        RandomSource.wantedLevel++;
                    } else {
                        RandomSource.wantedLevel = 12;
                    }
                    SoundManager.play(3);
                }
            }
        }
    }

    /**
     * The heading is snapped to the sprite's rotation step so the markers line up with the drawn
     * frame. Two markerImage cells are drawn at the rear corners, inset by 1 pixel. Each clip is
     * one square cell, and drawing the image one cell higher shows its second row.
     */
    private void drawBackMarkers(Graphics graphics) {
        int seg;
        if (spriteType == 0) {
            seg = (prevHeading + 6433) / 11438;
            seg = seg * 11438;
        } else {
            seg = (prevHeading + 12867) / 25735;
            seg = seg * 25735;
        }
        int sinA = FixedMath.sin(seg);
        int cosA = FixedMath.cos(seg);
        int a1 = FixedMath.mul(-halfLength + 65536, cosA);
        int a2 = FixedMath.mul(halfWidth - 65536, sinA);
        int a3 = FixedMath.mul(-halfLength + 65536, sinA);
        int offY = -FixedMath.mul(halfWidth - 65536, cosA);
        int half = markerImage.getWidth() / 2;
        int x0 = (posX + (a1 + a2) >> 16) - ScreenLayout.scrollX - half;
        int y0 = (posY + (a3 + offY) >> 16) - ScreenLayout.scrollY - half;
        int x1 = (posX + (a1 - a2) >> 16) - ScreenLayout.scrollX - half;
        int y1 = (posY + (a3 - offY) >> 16) - ScreenLayout.scrollY - half;
        graphics.setClip(x0, y0, markerImage.getWidth(), markerImage.getWidth());
        graphics.drawImage(markerImage, x0, y0 - markerImage.getWidth(), Graphics.TOP | Graphics.LEFT);
        graphics.setClip(x1, y1, markerImage.getWidth(), markerImage.getWidth());
        graphics.drawImage(markerImage, x1, y1 - markerImage.getWidth(), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Type 0 places markers one third of the way toward the front and other types one tenth toward
     * the rear, half the width out on each side. The first uses arrow row blinkFrame. Only types 0
     * and 8 draw a second one, using row 4 - blinkFrame, and type 8 draws it from markerImage.
     */
    private void drawFrontMarkers(Graphics graphics) {
        int seg;
        if (spriteType == 0) {
            seg = (prevHeading + 6433) / 11438;
            seg = seg * 11438;
        } else {
            seg = (prevHeading + 12867) / 25735;
            seg = seg * 25735;
        }
        int sinA = FixedMath.sin(seg);
        int cosA = FixedMath.cos(seg);
        int a1 = FixedMath.mul(halfLength, cosA);
        int a2 = FixedMath.mul(halfWidth, sinA);
        int a3 = FixedMath.mul(halfLength, sinA);
        int offY = -FixedMath.mul(halfWidth, cosA);
        int fx;
        int fy;
        int sx;
        int sy;
        if (spriteType == 0) {
            fx = a1 / 3;
            fy = a3 / 3;
            sx = a2 / 2;
            sy = offY / 2;
        } else {
            if (spriteType == 8) {
            }
            fx = a1 / -10;
            fy = a3 / -10;
            sx = a2 / 2;
            sy = offY / 2;
        }
        int half = markerImage.getWidth() / 2;
        int x0 = (posX + (fx + sx) >> 16) - ScreenLayout.scrollX - half;
        int y0 = (posY + (fy + sy) >> 16) - ScreenLayout.scrollY - half;
        int x1 = (posX + (fx - sx) >> 16) - ScreenLayout.scrollX - half;
        int y1 = (posY + (fy - sy) >> 16) - ScreenLayout.scrollY - half;
        graphics.setClip(x0, y0, arrowImage.getWidth(), arrowImage.getWidth());
        graphics.drawImage(arrowImage, x0, y0 - arrowImage.getWidth() * blinkFrame, Graphics.TOP | Graphics.LEFT);
        if (spriteType == 0 || spriteType == 8) {
            graphics.setClip(x1, y1, arrowImage.getWidth(), arrowImage.getWidth());
            graphics.drawImage(spriteType == 8 ? markerImage : arrowImage, x1, y1 - arrowImage.getWidth() * (4 - blinkFrame), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Advances at most one frame per call: once the counter is used up it is refilled by 100 and
     * the frame moves on, so the counter alternates between draining and refilling.
     */
    static void tickBlink(int dt) {
        if (blinkCounter <= 0) {
            blinkCounter += 100;
            blinkFrame = (blinkFrame + 1) % 4;
        } else {
            blinkCounter -= dt;
        }
    }

    final int getSeatCount() {
        return seatCounts[spriteType];
    }

    final int getFreeSeats() {
        return getSeatCount() - patientsAboard;
    }

    /**
     * Lowers patientsAboard toward 0, which raises getFreeSeats; loadPatient raises it up to the
     * capacity.
     */
    final void unloadPatient() {
        if (patientsAboard > 0) {
            patientsAboard--;
        }
    }

    final void loadPatient() {
        if (patientsAboard < getSeatCount()) {
            patientsAboard++;
        }
    }

    public Image image;
    public int mode;
    /**
     * -1 for mode 0; otherwise the row of ScreenLayout.routes that this vehicle follows.
     */
    public int routeIndex;
    /**
     * Look-ahead box from updateBounds in 16.16 world coordinates, passed to collisionFlags by
     * updateTrack.
     */
    int boxY;
    int boxX;
    int boxWidth;
    int boxHeight;
    boolean markLeft;
    int markRightY;
    int markRightX;
    boolean markRight;
    int markLeftY;
    int markLeftX;
    int markWidth;
    int markHeight;
    /**
     * Set by a level-8 lane change; while true, applyTurn keeps steering even if the gap shrinks,
     * and a later unblocked frame clears it.
     */
    boolean transitionActive;
    boolean headingLocked;
    boolean waitRunning;
    /**
     * Target heading for the current corner waypoint, computed in advanceWaypoint and compared
     * with prevHeading in updateAi.
     */
    int lastAngle;
    int waypointIndex;
    int turnState;
    int lastDelta;
    int idleTicks;
    /**
     * Side code 0..7 for where a mode-0 vehicle was struck, set by resolveCollision and
     * resolveTileCollision.
     */
    int impactSide;

    int spinFrame;
    int spinAngle;
    int money;
    /**
     * Steering request read by computeDrift: 0 relaxes the slide, 1 and 2 swing it in opposite
     * directions.
     */
    int slideState;

    /**
     * Committed corners, copied from worldCorners by commitState and used as start points for
     * swept collision tests.
     */
    int[][] corners = new int[4][2];
    static int dbg = 0;
    int bodyWidth;
    int bodyLength;
    int halfWidth;
    int halfLength;
    int inertia;

    public int speed;
    public int topSpeed;
    public int halfSpeed;
    public int cruiseSpeed;
    public int baseSpeed;
    public int turnRate;
    public int accel;
    public int brakeForce;

    boolean stuck;
    long waitTimer;
    /**
     * The wait before an AI vehicle counts as stuck: phase 0 plus twice phase 1 of
     * ModeIndicator.phaseDurations, plus 1000.
     */
    static final long waitLimit = ModeIndicator.phaseDurations[0] + 2 * ModeIndicator.phaseDurations[1] + 1000;
    int massTerm;
    int yawTerm;

    int prevHeading;
    int prevVelX;
    int prevVelY;
    int velocity;
    /**
     * Set when the level has ended for this car; state 3 would cut ending 5's wait short.
     */
    boolean finished;
    int state;
    /**
     * How near, on both axes in 16.16 pixels, the stopped car must be to a patient or hospital:
     * one tile.
     */
    int pickupRadius = 24 << 16;

    int prevTrack;
    int prevSpin;

    int backSlide = 0;
    int frontSlide = 25735;
    int sideSlide;

    int newHeading;
    int newVelocity;
    int heading;
    public static final int maxSpeed;
    static final int rotationStep;
    int hitCorner;
    int hitEdge;

    int hitDistance;

    static {
        // Both are ratios in 16.16: maxSpeed is 24 over 500 and rotationStep is 1 over 300.
        maxSpeed = FixedMath.div(1572864, 32768000);
        rotationStep = FixedMath.div(65536, 19660800);
    }

    int[][] worldCorners = new int[4][2];

    int hitX;
    int hitY;
    int posX2;
    int posY2;
    int velX;
    int velY;
    int spinRate;

    /**
     * Static scratch boxes shared by all instances, so tile clipping and its response for one
     * vehicle must finish before another vehicle uses them.
     */
    static int[][] edgeCorners;
    static int[][] savedEdges;
    int targetX;

    int targetY;
    int hitEdgeIndex;
    int hitCornerIndex;
    boolean hitOnEdge;
    int bounceSpeed;
    int idleAccum;
    static {
        edgeCorners = new int[4][2];
        savedEdges = new int[4][2];
    }
}
