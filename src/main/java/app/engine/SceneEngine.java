/*
 * Runs a pinball table stored as one byte array of records placed back to back. Each record starts
 * with a big-endian length short that does not count itself, then a type byte at +2, then fields
 * that depend on the type. Every walk steps by that length plus 2 up to scriptLength, so
 * resetFrame, rebuildIndexLists, updateAll and renderAll all see the same records in the same
 * order. Each tick, updateAll counts record timers down by 40 and pushes ids onto pendingStack;
 * processStack then pops them, and fireTriggers applies the matching active records, which can
 * push more ids. rebuildIndexLists must run before triggers fire, because fireTriggers scans only
 * activeIndices. stepMovement, selectObject and acquireTarget attach the ball, whose state lives
 * in Progress, to rail records and move it in 16.16 fixed point.
 */
package app.engine;

import javax.microedition.lcdui.Graphics;

public final class SceneEngine {
    /**
     * Number of bytes of script in use. Every record walk stops here, so records beyond it are
     * ignored even if present in the array.
     */
    public static int scriptLength = 0;
    /**
     * Input flags read by updateSpeeds: while set, that flipper's speed rises each tick; while
     * clear, it falls.
     */
    public static boolean flipperHeldA = false;
    public static boolean flipperHeldB = false;
    /**
     * Flipper animation values kept in 0..12800. drawObject uses speed >> 8 (0..50) as the
     * fraction, out of 50, of the flipper sequence to show.
     */
    public static long speedA;
    /**
     * Value from the previous updateSpeeds call, kept so a crossing of 25 between two ticks can be
     * detected.
     */
    public static long prevSpeedA;
    public static long speedB;
    public static long prevSpeedB;
    /**
     * Set by updateSpeeds when a flipper crosses 25 and cleared at the end of renderAll, so each
     * flag lasts at most one rendered frame.
     */
    public static boolean flipperMovedA = false;
    public static boolean flipperMovedB = false;
    /**
     * When set, flippers are drawn even if neither moved while Table.debugFlag is on; renderAll
     * clears it after drawing.
     */
    public static boolean skipFrame = false;
    /**
     * True while the ball is attached to a rail or launcher record at cursorIndex; the
     * stepMovement paths that release the ball clear it.
     */
    public static boolean hasTarget = false;
    /**
     * Script offset of the record the ball is following, or -1 when none; stepMovement reads its
     * type byte, so it must be valid whenever stepMovement is called.
     */
    public static int cursorIndex = 0;
    /**
     * Offset of the glider record that attached the ball to a type-32 rail; its bytes +8 and +9
     * choose how gravity acts along the rail.
     */
    public static int activeIndex = -1;
    /**
     * Speed of the ball along the current type-32 rail; it is multiplied by a normalized direction
     * and shifted right by 10 to get a per-tick displacement.
     */
    public static int currentSpeed;
    /**
     * Optional replacement lists: when non-null at the end of rebuildIndexLists they overwrite the
     * freshly built lists and are then set back to null.
     */
    public static int[] pendingActive;
    public static int[] pendingIdle;
    /**
     * Offsets of records that respond to triggers (active) or are parked (idle). Both arrays are
     * sized to hold every trigger record, so moveBetweenLists can move all of them into one list
     * without overflow.
     */
    public static int[] activeIndices;
    public static int[] idleIndices;
    /**
     * Offsets of drawable or rail records (types 0-9 and 33) and of every other type, filled by
     * rebuildIndexLists.
     */
    public static int[] staticIndices;
    public static int[] otherIndices;
    public static int activeCount;
    public static int idleCount;
    public static int staticCount;
    public static int otherCount;
    /**
     * Indexed by sequence number modulo 10; in game state 0, a value above 200 hides actors drawn
     * with that sequence unless forceVisible is set.
     */
    public static int[] cooldowns = new int[10];
    /**
     * Set only around single drawActor calls so that particular object ignores the cooldown check.
     */
    public static boolean forceVisible = false;
    /**
     * Type-6 records draw only while this is true, which happens only during renderAll's second
     * pass, so they paint over the first pass.
     */
    public static boolean drawPhase = false;
    /**
     * LIFO stack of pending group ids or record offsets with room for 100 entries; stackTop is the
     * number of entries held.
     */
    public static int[] pendingStack = new int[100];
    public static int stackTop = 0;
    /**
     * The table script itself; all record fields are read and written in place, so runtime state
     * such as timers and flags lives in these bytes.
     */
    public static byte[] script = new byte[10000];

    /**
     * Clears the runtime bytes of each record type (visibility flags, counters, hit flags, timers)
     * back to their starting values, then with keepState false also resets score, balls and ball
     * state.
     */
    public static void resetFrame(boolean keepState) {
        int offset = 0;
        while(offset < scriptLength) {
            switch(script[offset+2]) {
                // Type 3 flag at +20, type 4 flag at +17 and type 7 flag at +14 are the bytes
                // drawObject tests before drawing when not in game state 0.
                case 3:
                    script[offset + 20] = 0;
                    break;
                case 4:
                    script[offset + 17] = 0;
                    break;
                // Byte +25 of a type-6 record is its mode; zero stops the mover in updateObject
                // and hides it in drawObject until a type-30 trigger sets it again.
                case 6:
                    script[offset + 25] = 0;
                    break;
                case 7:
                    script[offset + 14] = 0;
                    break;
                case 15:
                    // These four type-15 records start visible; all other type-15 records start
                    // hidden.
                    if((offset == 3421) || (offset == 3431) || (offset == 3441) || (offset == 3451)) {
                        script[offset + 9] = 1;
                    } else {
                        script[offset + 9] = 0;
                    }
                    break;
                // Type 18 keeps a hit counter at +4 and, from +7, one 3-byte entry per listed id
                // (a 2-byte id then a hit flag at entry + 2); all are cleared.
                case 18:
                    script[offset + 4] = 0;
                    for(int i = 0; i < script[offset + 6]; i++) {
                        script[(offset + 7) + i * 3 + 2] = 0;
                    }
                    break;
                case 21:
                    script[offset + 4] = 0;
                    break;
                // Timers stored as shorts: type 26 at +12, type 28 at +10, type 34 at +8. Zero
                // means idle for each of them in updateObject.
                case 26:
                    writeShort(script, offset + 12, 0);
                    break;
                case 28:
                    writeShort(script, offset + 10, 0);
                    break;
                case 34:
                    writeShort(script, offset + 8, 0);
                    break;
            }
            offset += readShort(script, offset) + 2;
        }
        if(!keepState) {
            resetState();
        }
    }

    /**
     * Restores a new-game state: level 0, no claimed object, four balls, zero score, ball stopped,
     * no attached rail.
     */
    private static void resetState() {
        PinballCanvas.level = 0;
        Table.lastObjectOffset = -1;
        Table.currentObjectOffset = -1;
        Table.ballCount = 4;
        hasTarget = false;
        activeIndex = -1;
        cursorIndex = -1;
        Table.score = 0;
        Progress.velY = 0;
        Progress.velX = 0;
        Progress.state = 0;
    }

    /**
     * Splits records into four offset lists in two passes: the first counts each class so the
     * arrays can be allocated at exact size, the second fills them in script order.
     */
    public static void rebuildIndexLists() {
        activeCount = idleCount = staticCount = otherCount = 0;
        int offset = 0;
        while(offset < scriptLength) {
            switch(script[offset + 2]) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 33:
                    ++staticCount;
                    break;
                case 12:
                case 16:
                case 17:
                case 18:
                case 19:
                case 21:
                case 23:
                case 26:
                case 27:
                case 28:
                case 30:
                case 31:
                case 34:
                    // A trigger record whose byte +5 is nonzero starts idle; type 31 ignores +5
                    // and always starts active. For example, a type-12 record with +5 = 1 goes to
                    // idleIndices and does not respond until a type-31 trigger activates it.
                    if((script[offset + 5] != 0) && (script[offset + 2] != 31))
                        ++idleCount;
                    else
                        ++activeCount;
                    break;
                default:
                    ++otherCount;
            }
            offset += readShort(script, offset) + 2;
        }
        // Both trigger lists get room for every trigger record, not just their own count, because
        // moveBetweenLists grows one list while shrinking the other.
        activeIndices = new int[activeCount + idleCount];
        idleIndices = new int[activeCount + idleCount];
        staticIndices = new int[staticCount];
        otherIndices = new int[otherCount];
        // Counts are reset and reused as fill cursors, so after the second pass they again equal
        // the numbers found in the first.
        otherCount = idleCount = activeCount = staticCount = 0;
        offset = 0;
        while(offset < scriptLength) {
            switch(script[offset + 2]) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 33:
                    staticIndices[staticCount] = offset;
                    ++staticCount;
                    break;
                case 12:
                case 16:
                case 17:
                case 18:
                case 19:
                case 21:
                case 23:
                case 26:
                case 27:
                case 28:
                case 30:
                case 31:
                case 34:
                    if((script[offset + 5] != 0) && (script[offset + 2] != 31)) {
                        idleIndices[idleCount] = offset;
                        ++idleCount;
                    } else {
                        activeIndices[activeCount] = offset;
                        ++activeCount;
                    }
                    break;
                default:
                    otherIndices[otherCount] = offset;
                    ++otherCount;
            }
            offset += readShort(script, offset) + 2;
        }
        // Replacement lists must be no longer than activeCount + idleCount, the capacity allocated
        // above.
        if(pendingIdle != null) {
            idleCount = pendingIdle.length;
            System.arraycopy(pendingIdle, 0, idleIndices, 0, idleCount);
            pendingIdle = null;
        }
        if(pendingActive != null) {
            activeCount = pendingActive.length;
            System.arraycopy(pendingActive, 0, activeIndices, 0, activeCount);
            pendingActive = null;
        }
    }

    /**
     * Advances the ball attached at cursorIndex by one tick. Type 8 is a timed hold-and-launch,
     * type 9 a three-phase hold, move and launch, and type 32 a rail the ball slides along with
     * friction and gravity.
     */
    public static int[] stepMovement() {
        int[] result = new int[6];
        int speed;
        switch(script[cursorIndex+2]) {
            case 8:
                // While held, the ball is put back at its previous position so the physics step of
                // this tick has no effect.
                Progress.posX = Progress.prevX;
                Progress.posY = Progress.prevY;
                // The hold timer at +15 drops by 40 per call; for example, 100 becomes 60, then
                // 20, and the third call sees -20 and launches.
                speed = readShort(script, cursorIndex+15);
                if((speed -= 40) <= 0) {
                    int[] xy = new int[2];
                    // The launch direction points from the ball to the target point (+10, +12) in
                    // whole units. The normalized vector is scaled by 50 times the power byte at
                    // +14 to give the new velocity.
                    xy[0] = readShort(script, cursorIndex+10) - (Progress.posX >> 16);
                    xy[1] = readShort(script, cursorIndex+12) - (Progress.posY >> 16);
                    Progress.normalizeVector(xy);
                    xy[0] *= 50 * script[cursorIndex+14];
                    xy[1] *= 50 * script[cursorIndex+14];
                    Progress.velX = xy[0];
                    Progress.velY = xy[1];
                    // Releasing clears cursorIndex and hasTarget, so the next tick runs free
                    // physics.
                    cursorIndex = -1;
                    hasTarget = false;
                    return null;
                }
                writeShort(script, cursorIndex+15, speed);
                break;
            case 9:
                // Phase byte +21 selects the step. Phase 0 waits on timer +22, then moves the ball
                // to (+15, +17), stops it and loads the timer from +19. Phase 1 waits again at
                // that point and loads the timer from +8. Phase 2 waits, then launches like type 8
                // and returns the phase to 0.
                speed = readShort(script, cursorIndex+22);
                speed -= 40;
                Progress.posX = Progress.prevX;
                Progress.posY = Progress.prevY;
                switch(script[cursorIndex+21]) {
                    case 0:
                        if(speed <= 0) {
                            script[cursorIndex+21] = 1;
                            speed = readShort(script, cursorIndex+19);
                            Progress.prevX = Progress.posX = readShort(script, cursorIndex+15) << 16;
                            Progress.prevY = Progress.posY = readShort(script, cursorIndex+17) << 16;
                            Progress.velY = 0;
                            Progress.velX = 0;
                        }
                        writeShort(script, cursorIndex + 22, speed);
                        break;
                    case 1:
                        if(speed <= 0) {
                            script[cursorIndex + 21] = 2;
                            speed = readShort(script, cursorIndex + 8);
                            Progress.prevX = Progress.posX = readShort(script, cursorIndex + 15) << 16;
                            Progress.prevY = Progress.posY = readShort(script, cursorIndex + 17) << 16;
                        }
                        writeShort(script, cursorIndex + 22, speed);
                        break;
                    case 2:
                        if(speed <= 0) {
                            script[cursorIndex + 21] = 0;
                            int[] xy = new int[2];
                            xy[0] = readShort(script, cursorIndex + 10) - (Progress.posX >> 16);
                            xy[1] = readShort(script, cursorIndex + 12) - (Progress.posY >> 16);
                            Progress.normalizeVector(xy);
                            xy[0] *= 50 * script[cursorIndex + 14];
                            xy[1] *= 50 * script[cursorIndex + 14];
                            Progress.velX = xy[0];
                            Progress.velY = xy[1];
                            cursorIndex = -1;
                            hasTarget = false;
                            return null;
                        }
                        writeShort(script, cursorIndex + 22, speed);
                }
                break;
            case 32:
                // A type-32 rail runs from (sx, sy) to (dx, dy) in whole units.
                int sx = readShort(script, cursorIndex + 3);
                int sy = readShort(script, cursorIndex + 5);
                int dx = readShort(script, cursorIndex + 7);
                int dy = readShort(script, cursorIndex + 9);
                int tx,ty,dx16,dy16;
                // Both dot products test the same thing: whether the velocity has no component
                // toward (dx, dy). If so, or when stopped, the ball heads for the s end; otherwise
                // it heads for the d end. tx, ty is the end being approached and dx16, dy16 the
                // other end.
                if((currentSpeed == 0) || (((long)Progress.velX * (dx - sx)) + (((long)Progress.velY * (dy - sy))) <= 0) || (((long)Progress.velX * (sx - dx)) + (((long)Progress.velY * (sy - dy))) >= 0)) {
                    tx = sx << 16;
                    ty = sy << 16;
                    dx16 = dx << 16;
                    dy16 = dy;
                } else {
                    tx = dx << 16;
                    ty = dy << 16;
                    dx16 = sx << 16;
                    dy16 = sy;
                }
                // The y of the far end is shifted here, after the branch, so both branches store
                // it unshifted above.
                dy16 <<= 16;
                // A negative dot product of (target − ball) and (target − far end) means the ball
                // has gone past the target end. It then hands over to the nearest other type-32
                // rail within 10 units of that end, or detaches when there is none.
                if(((long)(tx - Progress.posX) * (tx - dx16) + ((long)(ty - Progress.posY) * (ty - dy16))) < 0) {
                    int[] xy = new int[2];
                    xy[0] = tx - dx16;
                    xy[1] = ty - dy16;
                    Progress.normalizeVector(xy);
                    cursorIndex = findNearestType32(tx, ty, cursorIndex, 10);
                    if(cursorIndex == -1) {
                        hasTarget = false;
                        activeIndex = -1;
                    }
                    result[0] = tx;
                    result[1] = ty;
                    // The exit velocity is the rail direction, from far end to target end, times
                    // currentSpeed, shifted right by 10.
                    result[2] = (xy[0] * currentSpeed) >> 10;
                    result[3] = (xy[1] * currentSpeed) >> 10;
                    return result;
                }
                // Friction removes currentSpeed × friction × 2 / 100000 per tick, computed in
                // long. For example, speed 100000 with friction 50 loses 100 per tick.
                currentSpeed -= ((currentSpeed * Table.friction) * 2L) / 100000L;
                // At zero speed the ball is treated as heading to the s end, so gravity below
                // decides which way it restarts.
                if(currentSpeed == 0) {
                    tx = sx << 16;
                    ty = sy << 16;
                }
                // The direction is taken from the previous position to the target end.
                int[] xy = new int[2];
                xy[0] = tx - Progress.prevX;
                xy[1] = ty - Progress.prevY;
                Progress.normalizeVector(xy);
                // With glider byte +8 zero, gravity is scaled by the y part of the direction, so
                // only downhill travel speeds up. Otherwise the s end counts as downhill: heading
                // to d slows by a fixed amount, clamped at 0, and heading to s speeds up. For
                // example, +9 = 20 with gravity 10 gives 20 × 30 / 60 = 10 per tick.
                if(script[activeIndex + 8] == 0) {
                    currentSpeed += ((((long) (script[activeIndex + 9] * (Table.gravity * 3) / 60)) * xy[1])) >> 10;
                } else if((tx == dx << 16) && (ty == dy << 16)) {
                    currentSpeed -= script[activeIndex + 9] * (Table.gravity * 3) / 60;
                    if(currentSpeed <= 0) {
                        currentSpeed = 0;
                    }
                } else {
                    currentSpeed += script[activeIndex + 9] * (Table.gravity * 3) / 60;
                }
                // The displacement is the direction times currentSpeed, shifted right by 10. It is
                // added to the previous position, and it also becomes the new velocity in
                // Progress.
                xy[0] = (int)(((long)xy[0] * currentSpeed) >> 10);
                xy[1] = (int)((long)xy[1] * currentSpeed) >> 10;
                result[0] = (Progress.posX = Progress.prevX + xy[0]);
                result[1] = (Progress.posY = Progress.prevY + xy[1]);
                result[2] = Progress.velX = xy[0];
                result[3] = Progress.velY = xy[1];
                return null;
        }
        return null;
    }

    /**
     * Draws every record in script order. It then draws the four records at each of the two fixed
     * offsets a second time, with drawPhase set, so that their type-6 records paint on top.
     * Finally it draws the plunger and clears the per-frame flipper flags.
     */
    public static void renderAll(Graphics g) {
        int offset=0;
        while(offset < scriptLength) {
            drawObject(g, offset);
            offset += readShort(script, offset) + 2;
        }
        drawPhase = true;
        if((script[2280] != 0) || (script[2318] != 0) || (script[2356] != 0) || (script[2394] != 0) || Progress.cooldown > 0) {
            drawObject(g, 2255);
            drawObject(g, 2293);
            drawObject(g, 2331);
            drawObject(g, 2369);
        }
        if((script[2804] != 0) || (script[2842] != 0) || (script[2880] != 0) || (script[2918] != 0) || Progress.cooldown > 0) {
            drawObject(g, 2779);
            drawObject(g, 2817);
            drawObject(g, 2855);
            drawObject(g, 2893);
        }
        drawPhase = false;
        renderPlunger(g);
        skipFrame = false;
        flipperMovedB = false;
        flipperMovedA = false;
    }

    private static void renderPlunger(Graphics g) {
        int seq = 0;
        long time = 0;
        // Sequence 6 is always drawn. Only its time changes: frame 0 at rest, a point proportional
        // to charge while pulling (half of maxCharge on a 50-unit sequence gives 25), and the wall
        // clock after release.
        switch(Progress.state) {
            case 0:
                seq = 6;
                time = 0;
            break;
            case 1:
                seq = 6;
                Route route = (Route)Table.sprites.elementAt(0);
                time = (Progress.charge * route.durations[seq]) / Progress.maxCharge;
            break;
            case 2:
                seq = 6;
                time = System.currentTimeMillis();
            break;
        }
        Route route = (Route)Table.sprites.elementAt(0);
        if(Progress.state == 1) {
            // In state 1 the ball rides the plunger's current frame. The frame's lookup value is
            // divided by 4 and scaled by the charge out of maxCharge to give the vertical offset.
            int yOffset = (route.lookup(route.frames[route.frameAt(seq, time, true)] & 0xFF) >> 2) * Progress.charge / Progress.maxCharge;
            // Times are passed multiplied by 10, matching the ×10 scaling applied to durations
            // elsewhere in this class.
            Progress.prevY = Progress.posY = Progress.plungerRestY(seq, time * 10L) + (yOffset << 16);
        }
        route.draw(g, seq, time * 10L, Table.toScreenX((1300 - 130) << 16), Table.toScreenY((1814 - 516) << 16), (byte)0, true);
    }

    /**
     * Attaches the ball to a type-8 or type-9 launcher: loads its timer field from +8, puts the
     * ball at the record's point (+3, +5) and stops it. Always returns true.
     */
    public static boolean selectObject(int idx) {
        int val = readShort(script, idx + 8);
        cursorIndex = idx;
        hasTarget = true;
        if(script[idx + 2] == 8)
            writeShort(script, idx + 15, val);
        else
            writeShort(script, idx + 22, val);
        Progress.prevX = Progress.posX = readShort(script, cursorIndex + 3) << 16;
        Progress.prevY = Progress.posY = readShort(script, cursorIndex + 5) << 16;
        Progress.velY = 0;
        Progress.velX = 0;
        return true;
    }

    /**
     * Tries to attach the ball to the type-32 rail nearest the glider's point (+3, +5), with no
     * distance limit. It returns true only when the ball has not yet passed the end it is heading
     * for.
     */
    public static boolean acquireTarget(int glider) {
        cursorIndex = findNearestType32(readShort(script, glider + 3) << 16, readShort(script, glider + 5) << 16, -1, -1);
        if(cursorIndex < 0)
            return false;
        int x1 = readShort(script, cursorIndex + 3);
        int y1 = readShort(script, cursorIndex + 5);
        int x2 = readShort(script, cursorIndex + 7);
        int y2 = readShort(script, cursorIndex + 9);
        int tx,ty,dx,dy;
        // The ball heads for (x2, y2) when its velocity has a component toward that end, otherwise
        // for (x1, y1). This mirrors the end choice in stepMovement.
        if(((long)Progress.velX * (x2 - x1) + (long)Progress.velY * (y2 - y1) > 0) && ((long)Progress.velX * (x1 - x2) + (long)Progress.velY * (y1 - y2) < 0)) {
            tx = x2 << 16;
            ty = y2 << 16;
            dx = x1 << 16;
            dy = y1;
        } else {
            tx = x1 << 16;
            ty = y1 << 16;
            dx = x2 << 16;
            dy = y2;
        }
        dy <<= 16;
        if(((long)(tx - Progress.posX) * (tx - dx) + ((long)(ty - Progress.posY) * (ty - dy))) > 0) {
            hasTarget = true;
            activeIndex = glider;
            int[] vel = new int[2];
            // The velocity is shifted down by 5 before vectorLength and back up after, so the
            // length works on smaller numbers at the cost of the low 5 bits.
            vel[0] = Progress.velX >> 5;
            vel[1] = Progress.velY >> 5;
            currentSpeed = Progress.vectorLength(vel) << 5;
            return true;
        }
        return false;
    }

    /**
     * Returns the offset of the type-10 record whose nearer endpoint is closest to (gx, gy) by
     * Manhattan distance in 16.16, or -1. excludeIdx skips one record. The result is kept only if
     * the distance in whole units is below maxDist; a negative maxDist means no limit.
     */
    private static int findNearestType10(int gx, int gy, int excludeIdx, int maxDist) {
        int minDist = Integer.MAX_VALUE;
        int minIdx = -1;
        if(maxDist < 0)
            maxDist = minDist - 1;
        int offset = 0;
        while(offset < scriptLength) {
            if(script[offset + 2] == 10 && offset != excludeIdx) {
                int x1 = readShort(script, offset + 3) << 16;
                int y1 = readShort(script, offset + 5) << 16;
                int x2 = readShort(script, offset + 7) << 16;
                int y2 = readShort(script, offset + 9) << 16;
                int dist = Math.abs(gx - x1) + Math.abs(gy - y1);
                if(dist < minDist) {
                    minDist = dist;
                    minIdx = offset;
                }
                dist = Math.abs(gx - x2) + Math.abs(gy - y2);
                if(dist < minDist) {
                    minDist = dist;
                    minIdx = offset;
                }
            }
            offset += readShort(script, offset) + 2;
        }
        // For example, a best distance of 0x000A0000 is 10 units, which is rejected with maxDist
        // 10. When no record matched, minIdx is still -1, so -1 is returned either way.
        if((minDist >> 16) < maxDist)
            return minIdx;
        else
            return -1;
    }

    /**
     * Same search as findNearestType10, applied to type-32 rail records.
     */
    private static int findNearestType32(int gx, int gy, int excludeIdx, int maxDist) {
        int minDist = Integer.MAX_VALUE;
        int minIdx = -1;
        if(maxDist < 0)
            maxDist = minDist - 1;
        int offset = 0;
        while(offset < scriptLength) {
            if(script[offset + 2] == 32 && offset != excludeIdx) {
                int x1 = readShort(script, offset + 3) << 16;
                int y1 = readShort(script, offset + 5) << 16;
                int x2 = readShort(script, offset + 7) << 16;
                int y2 = readShort(script, offset + 9) << 16;
                int dist = Math.abs(gx - x1) + Math.abs(gy - y1);
                if(dist < minDist) {
                    minDist = dist;
                    minIdx = offset;
                }
                dist = Math.abs(gx - x2) + Math.abs(gy - y2);
                if(dist < minDist) {
                    minDist = dist;
                    minIdx = offset;
                }
            }
            offset += readShort(script, offset) + 2;
        }
        if((minDist >> 16) < maxDist)
            return minIdx;
        else
            return -1;
    }

    /**
     * Draws sequence seq of the Route at Table.sprites[layer] at a table position given in 16.16,
     * converted to screen coordinates. flip selects draw mode 1 instead of 0.
     */
    private static void drawActor(Graphics g, int layer, int seq, int x, int y, long time, boolean flip) {
        // Hide inactive objects
        if((Table.gameState == 0) && (cooldowns[seq % 10] > 200) && !forceVisible)
            return;
        if(flip) {
            ((Route)Table.sprites.elementAt(layer)).draw(g, seq, time, Table.toScreenX(x), Table.toScreenY(y), (byte)1, true);
        } else {
            ((Route)Table.sprites.elementAt(layer)).draw(g, seq, time, Table.toScreenX(x), Table.toScreenY(y), (byte)0, true);
        }
    }

    private static void drawObject(Graphics g, int offset) {
        // Every record draw starts with white, so no colour carries over from earlier draws.
        g.setColor(0xFFFFFF);
        switch(script[offset+2]) {
            case 0:
                boolean flip = false;
                // Type 0 is a flipper: +3 and +5 give its position, and +7 = 1 selects flipper B;
                // any other value selects flipper A, drawn mirrored.
                int idx = readShort(script, offset+3);
                int x = readShort(script, offset+5);
                int t = 0;
                if(readShort(script, offset+7) == 1) {
                    t = (int)speedB;
                } else {
                    t = (int)speedA;
                    flip = true;
                }
                // With debugFlag set, the flippers are redrawn only on a frame in
                // which one of them crossed speed 25, or when skipFrame is set.
                if((Table.debugFlag) && (flipperMovedB == false) && (flipperMovedA == false) && (skipFrame == false))
                    return;
                byte layer = script[offset + 14];
                byte seq = script[offset + 15];
                // The sequence time is its duration × 10 − 5, scaled by speed >> 8 out of 50. For
                // example, a duration of 20 gives 195; at speed 6400 (25 of 50) it becomes 97, and
                // at the 12800 cap the full 195.
                int frameTime = ((((Route) Table.sprites.elementAt(layer)).durations[seq] * 10) - 5);
                frameTime = (frameTime * (t >> 8)) / 50;
                forceVisible = true;
                drawActor(g, layer, seq, idx << 16, x << 16, frameTime, flip);
                forceVisible = false;
            break;
            case 3:
            {
                // Types 3 and 4 always draw in game state 0, subject to the cooldown check;
                // otherwise they draw only while their flag byte is set by a type-23 trigger.
                int x2 = readShort(script, offset + 14);
                int y2 = readShort(script, offset + 16);
                if(Table.gameState == 0) {
                    drawActor(g, script[offset + 18], script[offset + 19], x2 << 16, y2 << 16, System.currentTimeMillis(), false);
                } else if(script[offset + 20] != 0) {
                    drawActor(g, script[offset + 18], script[offset + 19], x2 << 16, y2 << 16, System.currentTimeMillis(), false);
                }
            }
            break;
            case 4:
            {
                int x3 = readShort(script, offset + 11);
                int y3 = readShort(script, offset + 13);
                if(Table.gameState == 0) {
                    drawActor(g, script[offset + 15], script[offset + 16], x3 << 16, y3 << 16, System.currentTimeMillis(), false);
                } else if(script[offset + 17] != 0) {
                    drawActor(g, script[offset + 15], script[offset + 16], x3 << 16, y3 << 16, System.currentTimeMillis(), false);
                }
            }
            break;
            case 5:
            {
                // Byte +10 disables the record entirely when zero. The time passed is the
                // countdown at +11, which updateObject lowers by 40 per tick.
                if(script[offset + 10] == 0)
                    return;
                int x3 = readShort(script, offset + 3);
                int y3 = readShort(script, offset + 5);
                if(Table.gameState != 0) {
                    // Outside game state 0, the countdown's high byte (+11) and low byte (+12)
                    // must each be nonzero, so for example a value of 256 or 100 is not drawn.
                    if((script[offset + 11] != 0) && (script[offset + 12] != 0))
                        drawActor(g, script[offset + 8], script[offset + 9], x3 << 16, y3 << 16, readShort(script, offset + 11), false);
                } else {
                    drawActor(g, script[offset + 8], script[offset + 9], x3 << 16, y3 << 16, readShort(script, offset + 11), false);
                }
            }
            break;
            case 6:
                if(drawPhase == false)
                    return;
                // Mode 0 with its countdown at +28 also at zero means the mover is fully off, so
                // nothing is drawn.
                if((script[offset+25] == 0) && (readShort(script, offset + 28) == 0)) {
                    return;
                }
                // The position is held in 16.16 ints at +30 and +34, and +26 holds the offset of
                // the type-10 segment being followed.
                int tx = readInt(script, offset + 30) >> 16;
                int ty = readInt(script, offset + 34) >> 16;
                int tindex = readShort(script, offset + 26);
                int xa = readShort(script, tindex + 3);
                int xb = readShort(script, tindex + 5);
                int xc = readShort(script, tindex + 7);
                int xd = readShort(script, tindex + 9);
                // xc, xd become the segment's direction (end minus start), used to pick a facing.
                xc -= xa; xd -= xb;
                if(script[offset+25] == 0) {
                    int off = readShort(script, offset+28);
                    drawActor(g, script[offset+22], script[offset+23], tx << 16, ty << 16, off, false);
                } else {
                    // The dominant axis picks one of four sprite pairs: leftward uses +12/+13,
                    // rightward +14/+15, upward (negative y) +16/+17, and every other case,
                    // including ties, +18/+19. For example, xc = −5, xd = 3 draws the leftward
                    // pair.
                    if((xc < 0) && (Math.abs(xc) > Math.abs(xd))) {
                        drawActor(g, script[offset+12], script[offset+13], tx << 16, ty << 16, System.currentTimeMillis(), false);
                    } else if((xc > 0) && (Math.abs(xc) > Math.abs(xd))) {
                        drawActor(g, script[offset+14], script[offset+15], tx << 16, ty << 16, System.currentTimeMillis(), false);
                    } else if((xd < 0) && (Math.abs(xd) > Math.abs(xc))) {
                        drawActor(g, script[offset+16], script[offset+17], tx << 16, ty << 16, System.currentTimeMillis(), false);
                    } else {
                        drawActor(g, script[offset+18], script[offset+19], tx << 16, ty << 16, System.currentTimeMillis(), false);
                    }
                }
            break;
            case 7:
                // Type 7 draws only while flag +14 is nonzero; resetFrame clears it, and a type-19
                // trigger writes it.
                if(script[offset + 14] != 0) {
                    int x4 = readShort(script, offset + 3);
                    int y4 = readShort(script, offset + 5);
                    drawActor(g, script[offset + 11], script[offset + 12], x4 << 16, y4 << 16, System.currentTimeMillis(), false);
                }
            break;
            // Types 8, 9 and 10 are launchers and paths that have no sprite of their own.
            case 8:
            break;
            case 9:
            break;
            case 10:
            break;
            case 15:
                int x5 = readShort(script, offset + 3);
                int y5 = readShort(script, offset + 5);
                if(Table.gameState != 0) {
                    // Outside game state 0, type 15 needs flag +9 to be exactly 1, as set by
                    // resetFrame or a type-23 trigger.
                    if((script[offset+9] == 1)) {
                        drawActor(g, script[offset + 7], script[offset + 8], x5 << 16, y5 << 16, System.currentTimeMillis(), false);
                    }
                } else {
                    if((offset == 3421) || (offset == 3431) || (offset == 3441) || (offset == 3451)) {
                        forceVisible = true;
                        drawActor(g, script[offset+7], script[offset+8], x5 << 16, y5 << 16, System.currentTimeMillis(), false);
                        forceVisible = false;
                    } else {
                        drawActor(g, script[offset + 7], script[offset + 8], x5 << 16, y5 << 16, System.currentTimeMillis(), false);
                    }
                }
            break;
        }
    }

    /**
     * The flipper speeds rise by 7000 per tick while held and fall by 7000 when released. They are
     * capped at 12800 and floored at 0. Crossing 25 in either direction marks that flipper
     * as moved.
     */
    public static void updateSpeeds() {
        // A crossing is judged against last tick's value before this tick's update; a value of
        // exactly 25 on either side does not count.
        if(((prevSpeedA > 25L) && (speedA < 25L)) || ((prevSpeedA < 25L) && (speedA > 25L)))
            flipperMovedA=true;
        if(((prevSpeedB > 25L) && (speedB < 25L)) || ((prevSpeedB < 25L) && (speedB > 25L)))
            flipperMovedB=true;
        prevSpeedA = speedA;
        if(flipperHeldA == true)
            speedA = (((speedA + 7000) >> 8) >= 50L) ? 12800 : (speedA + 7000);
        if(flipperHeldA == false) {
            if(speedA > 0) {
                if((speedA -= 7000) <= 0)
                    speedA=0;
            } else
                speedA=0;
        }
        prevSpeedB = speedB;
        if(flipperHeldB == true)
            speedB = (((speedB + 7000) >> 8) >= 50L) ? 12800 : (speedB + 7000);
        if(flipperHeldB == false) {
            if(speedB > 0) {
                // Flipper B is updated last, so returning while its speed is still positive just
                // skips the reset to 0.
                if((speedB -= 7000) > 0)
                    return;
            }
            speedB=0;
        }
    }

    /**
     * Advances one record by one tick of 40 time units. Timers count down to 0 and mostly stop
     * there, while a type-6 mover steps along type-10 segments.
     */
    private static void updateObject(int idx) {
        switch(script[idx + 2]) {
            case 0:
            break;
            case 5:
            {
                int time = readShort(script, idx + 11);
                time -= 40;
                if(time < 0)
                    time = 0;
                writeShort(script, idx + 11, time);
            }
            break;
            case 6:
                int x = readInt(script, idx+30);
                int y = readInt(script, idx+34);
                int target = readShort(script, idx+26);
                byte speed = script[idx+24];
                // In mode 0 the mover only runs down its display countdown and clears its short
                // position and target fields.
                if(script[idx+25] == 0) {
                    int off;
                    if((off = readShort(script, idx + 28)) != 0) {
                        off -= 40;
                        if(off < 0)
                            off = 0;
                        writeShort(script, idx + 28, off);
                    }
                    writeShort(script, idx + 3, 0);
                    writeShort(script, idx + 5, 0);
                    writeShort(script, idx + 26, 0);
                    return;
                }
                // A zero 16.16 position means the mover has not started; it begins at (+8, +10)
                // and takes the nearest type-10 segment within 100 units, staying put if none is
                // found.
                if((x == 0) && (y == 0)) {
                    x = readShort(script, idx + 8) << 16;
                    y = readShort(script, idx + 10) << 16;
                    if((target = findNearestType10(x, y, -1, 100)) == -1)
                        return;
                    writeShort(script, idx + 26, target);
                }
                int xa = readShort(script, target + 3);
                int xb = readShort(script, target + 5);
                int xc = readShort(script, target + 7);
                int xd = readShort(script, target + 9);
                int cx = xc << 16;
                int cy = xd << 16;
                int sx = xa << 16;
                int sy = xb << 16;
                // A negative dot product means the mover has passed the segment's end. It snaps to
                // that end and moves on to the nearest other type-10 segment within 10 units, or
                // stops there if none exists.
                if(((long)(cx - x) * (cx - sx) + ((long)(cy - y) * (cy - sy))) < 0) {
                    int[] scale = new int[2];
                    scale[0] = cx - sx;
                    scale[1] = cy - sy;
                    Progress.normalizeVector(scale);
                    target = findNearestType10(cx, cy, target, 10);
                    if(target == -1)
                        return;
                    sx = cx;
                    sy = cy;
                    writeShort(script, idx + 3, sx >> 16);
                    writeShort(script, idx + 5, sy >> 16);
                    writeInt(script, idx + 30, sx);
                    writeInt(script, idx + 34, sy);
                    writeShort(script, idx + 26, target);
                } else {
                    int[] scale = new int[2];
                    scale[0] = cx - x;
                    scale[1] = cy - y;
                    Progress.normalizeVector(scale);
                    // Otherwise it steps toward the end by the normalized direction times speed <<
                    // 13, shifted right by 10; speed is the signed byte at +24.
                    int step = speed << 13;
                    scale[0] = (int)(((long)scale[0]*step)>>10);
                    scale[1] = (int)((long)scale[1]*step)>>10;
                    sx = scale[0] + x;
                    sy = scale[1] + y;
                    writeInt(script, idx + 30, sx);
                    writeInt(script, idx + 34, sy);
                    writeShort(script, idx + 3, sx >> 16);
                    writeShort(script, idx + 5, sy >> 16);
                }
            break;
            case 12:
                // The type-12 countdown at +15 releases the claim on expiry by restoring
                // currentObjectOffset to lastObjectOffset.
                if(readShort(script, idx + 15) > 0) {
                    int val = readShort(script, idx + 15);
                    if((val -= 40) <= 0) {
                        val = 0;
                        Table.currentObjectOffset = Table.lastObjectOffset;
                    }
                    writeShort(script, idx + 15, val);
                }
            break;
            case 26:
                int timer = readShort(script, idx + 12);
                if(timer == 0)
                    return;
                // Type 26 cycles frames while the timer is above the threshold at +10, claiming
                // currentObjectOffset. Each time the timer modulo the period at +14 falls below
                // 40, frame +16 advances, wrapping at (+7 − +6). For example, timer 840 with
                // threshold 800 and period 200 becomes 800; 800 % 200 = 0 rolls the frame, and 800
                // ≤ 800 pushes 30020 plus that frame.
                if((timer - 40) <= 0) {
                    timer = 0;
                    Table.currentObjectOffset = Table.lastObjectOffset;
                } else if(timer > readShort(script, idx + 10)) {
                    timer -= 40;
                    int mod = timer % readShort(script, idx + 14);
                    if(mod < 40) {
                        //Roll to the next frame.
                        script[idx + 16] = (byte)((script[idx + 16] + 1) % (script[idx + 7] - script[idx + 6]));
                    }
                    Table.currentObjectOffset = idx;
                    if(timer <= readShort(script, idx + 10))
                        pushIndex(30020 + script[idx + 16]);
                } else {
                    // Below the threshold it just counts down while keeping the claim until the
                    // timer ends.
                    Table.currentObjectOffset = idx;
                    timer -= 40;
                }
                writeShort(script, idx + 12, timer);
            break;
            case 28:
                if(readShort(script, idx + 10) == 0)
                    return;
                int val2 = readShort(script, idx + 10);
                if((val2 -= 40) <= 0) {
                    val2 = 0;
                    // A type-28 record gives up the claim on expiry only if it still owns it.
                    if(Table.currentObjectOffset == idx)
                        Table.currentObjectOffset = Table.lastObjectOffset;
                }
                writeShort(script, idx + 10, val2);
            break;
            case 34:
                int state = readShort(script, idx + 8);
                switch(state) {
                    case 0:
                    break;
                    case 1:
                        // Case 1 falls through on purpose: the record pushes its own offset as an
                        // id, then counts down to 0 and stays idle.
                        pushIndex(idx);
                    default:
                        writeShort(script, idx + 8, state - 1);
                }
            break;
        }
    }

    /**
     * Runs updateObject once for every record in script order; ids pushed here are handled later
     * by processStack.
     */
    public static void updateAll() {
        int offset = 0;
        while(offset < scriptLength) {
            updateObject(offset);
            offset += readShort(script, offset) + 2;
        }
    }

    public static void pushIndex(int idx) {
        pendingStack[stackTop] = idx;
        ++stackTop;
    }

    /**
     * Pops the newest entry, or returns -1 and leaves stackTop at 0 when empty; a stored value of
     * -1 would therefore end processStack early.
     */
    private static int popIndex() {
        --stackTop;
        if(stackTop < 0) {
            stackTop = 0;
            return -1;
        }
        return pendingStack[stackTop];
    }

    /**
     * Handles ids until the stack is empty, including ids pushed while firing, so chains of
     * counters and sets resolve within one call.
     */
    public static void processStack() {
        int idx = 0;
        while((idx = popIndex()) != -1) {
            fireTriggers(idx);
        }
    }

    /**
     * Applies every active record that listens to groupId, in activeIndices order. Idle records
     * never respond. Type-31 list moves are collected and applied only after the loop, so the list
     * being scanned is not changed mid-walk; at most 10 moves fit per call.
     */
    private static void fireTriggers(int groupId) {
        int[] toActivate = new int[10];
        boolean[] toMove = new boolean[10];
        int activateCount = 0;
        for(int actIdx = 0; actIdx < activeCount; actIdx++) {
            int idx = activeIndices[actIdx];
            switch(script[idx + 2]) {
                case 12:
                    if(readShort(script, idx + 3) != groupId)
                        continue;
                    byte priority = 100;
                    // The priority of the current claim is the +12 byte of the claiming type-12
                    // record, −1 for a claim by any other type, and 100 when nothing claims or
                    // this record has +8 = 3.
                    if((Table.currentObjectOffset != -1) && (script[idx+8] != 3)) {
                        if(Table.currentObjectOffset >= 0) {
                            if(script[Table.currentObjectOffset + 2] == 12)
                                priority = script[Table.currentObjectOffset + 12];
                            else
                                priority = -1;
                        } else
                            priority = -1;
                    }
                    if(readShort(script, idx + 13) == 0)
                        Table.lastObjectOffset = idx;
                    // A record wins when the current priority is at least its own +12. For
                    // example, a current priority of 5 blocks a record with priority 7. The two
                    // fixed offsets always win, and only 4044 can take over from either of them.
                    if((priority >= script[idx + 12]) || (idx == 3943) || (idx == 4044)) {
                        if(((Table.currentObjectOffset != 3943) && (Table.currentObjectOffset != 4044)) || (idx == 4044))
                            Table.currentObjectOffset = idx;
                        // The winning record's countdown at +15 is loaded from its duration at
                        // +13, and updateObject counts it down.
                        writeShort(script, idx + 15, readShort(script, idx + 13));
                        if(script[idx + 8] == 3) {
                            Table.lastObjectOffset = -1;
                            if((Table.currentObjectOffset != 3943) && (Table.currentObjectOffset != 4044))
                                Table.currentObjectOffset = -1;
                        }
                    }
                break;
                case 16:
                    if(readShort(script, idx + 3) != groupId)
                        continue;
                    Table.score += readShort(script, idx + 6);
                break;
                case 17:
                    if(readShort(script, idx + 3) != groupId)
                        continue;
                    // Index +6 walks the score table at +9, which holds 2-byte values. On reaching
                    // the count at +8 it wraps to 0 when +7 is zero, otherwise it stays on the
                    // last entry. For example, with count 3 and +7 = 0 the index goes 1, 2, 0.
                    if(++script[idx + 6] >= script[idx + 8]) {
                        script[idx + 6] = (script[idx + 7] == 0) ? 0 : (byte)(script[idx + 8] - 1);
                    }
                    Table.score += readShort(script, idx + 9 + script[idx + 6] * 2);
                break;
                case 21:
                    int groupFound = 0;
                    int groupIndex = 0;
                    // Type 21 listens to +6 ids stored as shorts from +7; counter +4 fires the
                    // record's own offset when it reaches +3. For example, with +3 = 3 the third
                    // matching id fires it.
                    while(groupIndex < script[idx + 6]) {
                        if(readShort(script, (idx + 7) + (groupIndex * 2)) == groupId) {
                            groupFound = 1;
                            break;
                        }
                        ++groupIndex;
                    }
                    if(groupFound == 0)
                        continue;
                    ++script[idx + 4];
                    if(script[idx + 4] >= script[idx + 3]) {
                        script[idx + 4] = 0;
                        pushIndex(idx);
                    }
                break;
                case 18:
                    groupIndex = 0;
                    groupFound = 0;
                    // Type 18 fires once every listed id has been seen. Each 3-byte entry's flag
                    // makes a repeated id count only once until the set completes and all flags
                    // are cleared.
                    while(groupIndex < script[idx + 6]) {
                        if(readShort(script, (idx + 7) + (groupIndex * 3)) == groupId) {
                            if(script[(idx + 7) + (groupIndex * 3) + 2] == 0) {
                                ++script[(idx + 7) + (groupIndex * 3) + 2];
                                ++script[idx + 4];
                                groupFound = 1;
                            }
                            break;
                        }
                        ++groupIndex;
                    }
                    if(groupFound == 0)
                        continue;
                    if(script[idx + 4] >= script[idx + 6]) {
                        script[idx + 4] = 0;
                        for(int i = 0; i < script[idx + 6]; i++) {
                            script[(idx + 7) + (i * 3) + 2] = 0;
                        }
                        pushIndex(idx);
                    }
                break;
                case 19:
                    if(readShort(script, idx + 3) != groupId)
                        continue;
                    // Copies byte +8 into byte +14 of the record at offset +6, which is the flag
                    // that type-7 drawing tests.
                    script[readShort(script, idx + 6) + 14] = script[idx + 8];
                break;
                case 23:
                    if(readShort(script, idx + 3) != groupId)
                        continue;
                    int toff = readShort(script, idx + 6);
                    // Writes byte +8 into the target's visibility flag, at the position that
                    // target type uses; resetFrame and drawObject use the same bytes.
                    switch(script[toff + 2]) {
                        case 3:
                            script[toff + 20] = script[idx + 8];
                        break;
                        case 4:
                            script[toff + 17] = script[idx + 8];
                        break;
                        case 15:
                            script[toff + 9] = script[idx + 8];
                        break;
                    }
                break;
                case 26:
                    // While either fixed offset holds the claim, type 26 is not started.
                    if((readShort(script, idx + 3) != groupId) || (Table.currentObjectOffset == 3943)
                       || (Table.currentObjectOffset == 4044))
                        continue;
                    Table.currentObjectOffset = idx;
                    int speed = readShort(script, idx + 8);
                    int res = readShort(script, idx + 10);
                    int modif = Progress.randomBelow(250);
                    if(modif < 0)
                        modif = -modif;
                    // The timer is set to res + speed + a random extra of 0 to 249 ticks, in ms
                    // as updateObject counts it down.
                    modif = (res + speed + modif) * 40;
                    writeShort(script, idx + 12, modif);
                break;
                case 27:
                    if(readShort(script, idx + 3) != groupId)
                        continue;
                    ++Table.ballCount;
                break;
                case 28:
                    if((readShort(script, idx + 3) != groupId) || (Table.currentObjectOffset == 3943)
                       || (Table.currentObjectOffset == 4044) || ((Table.currentObjectOffset != -1) && (script[Table.currentObjectOffset + 2] == 26)))
                        continue;
                    Table.currentObjectOffset = idx;
                    Route route = (Route)Table.sprites.elementAt(script[idx + 6]);
                    int seqIdx = script[idx + 7];
                    int val5 = route.durations[seqIdx] * 10;
                    writeShort(script, idx + 10, val5);
                break;
                // Type 30 starts each listed type-6 mover by making its mode byte nonzero.
                case 30:
                    if(readShort(script, idx + 3) != groupId)
                        continue;
                    for(int i = 0; i < script[idx + 6]; i++) {
                        int toff3 = readShort(script, (idx + 7) + (i * 2));
                        script[toff3 + 25] = 11;
                    }
                break;
                case 31:
                    if(readShort(script, idx + 3) != groupId)
                        continue;
                    // Byte +7 zero means move the record at +5 into the active list; any other
                    // value parks it in the idle list.
                    toMove[activateCount] = (script[idx + 7] == 0);
                    toActivate[activateCount] = readShort(script, idx + 5);
                    ++activateCount;
                break;
                case 34:
                    if(readShort(script, idx + 3) != groupId)
                        continue;
                    int val4 = readShort(script, idx + 6);
                    // Loads the countdown from +6 at 40%. For example, 250 gives 100 ticks before
                    // it fires.
                    writeShort(script, idx + 8, (val4 * 40) / 100);
                break;
            }
        }
        int i = 0;
        while(i < activateCount) {
            moveBetweenLists(toActivate[i], toMove[i]);
            ++i;
        }
    }

    /**
     * Moves obj between the lists by overwriting its slot with the last entry and appending it to
     * the other list, so list order is not kept. If obj is not in the source list, nothing
     * changes.
     */
    private static void moveBetweenLists(int obj, boolean active) {
        if(active) {
            for(int i = 0; i < idleCount; i++) {
                if(idleIndices[i] != obj)
                    continue;
                idleIndices[i] = idleIndices[idleCount - 1];
                --idleCount;
                activeIndices[activeCount] = obj;
                ++activeCount;
            }
        } else {
            for(int i = 0; i < activeCount; i++) {
                if(activeIndices[i] != obj)
                    continue;
                activeIndices[i] = activeIndices[activeCount - 1];
                --activeCount;
                idleIndices[idleCount] = obj;
                ++idleCount;
            }
        }
    }

    /**
     * Stores val big-endian in four bytes; readInt reverses it exactly, sign included.
     */
    private static void writeInt(byte[] b, int off, int val) {
        b[off] = (byte)((val & 0xFF000000) >> 24);
        b[off + 1] = (byte)((val & 0x00FF0000) >> 16);
        b[off + 2] = (byte)((val & 0x0000FF00) >> 8);
        b[off + 3] = (byte)(val & 0x000000FF);
    }

    /**
     * Stores only the low 16 bits big-endian; readShort reads them back as 0..65535, so a negative
     * value such as −1 comes back as 65535.
     */
    public static void writeShort(byte[] b, int off, int val) {
        b[off] = (byte)((val & 0xFF00) >>> 8);
        b[off+1] = (byte)(val & 0xFF);
    }

    public static int readShort(byte[] b, int off) {
        return ((b[off] & 255) << 8) | (b[off + 1] & 255);
    }

    private static int readInt(byte[] b, int off) {
        return (((b[off] & 255) << 24) | ((b[off + 1] & 255) << 16) | ((b[off + 2] & 255) << 8) | (b[off + 3] & 255));
    }
}
