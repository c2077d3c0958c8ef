/*
 * Moves a single pinball through one tick of fixed-point physics and draws it, keeping all of its
 * state in static fields shared with SceneEngine and Table. Positions and velocities are 16.16
 * values, so posX >> 16 gives table units. update() saves the previous position, applies drag and
 * gravity, runs the plunger state machine, integrates, then calls settleOnPath, which alternates
 * between finding the nearest contact on the prev-to-pos path and redirecting the ball from it.
 * Candidates are script record offsets picked per grid cell by updateRegion and tested as flipper,
 * segment or circle shapes; hits on records other than types 0 and 1 push their offsets, which
 * SceneEngine.processStack handles at the end of update().
 */
package app.engine;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Progress {
    /**
     * Ball centre in 16.16 fixed point; the integer part is table units, so 1160 units is 1160 <<
     * 16.
     */
    public static int posX, posY;
    /**
     * Position at the start of the current tick, or the last contact point after settleOnPath;
     * every collision test sweeps from here to posX/posY.
     */
    public static int prevX, prevY;
    /**
     * Velocity in 16.16 units per update. update adds driftX/driftY to each step, while drag and
     * bounces here work on velX/velY alone.
     */
    public static int velX, velY, driftY, driftX;
    public static long nudgeTime;
    public static long[] nudgeTimes = new long[5];
    public static Random random = new Random(System.currentTimeMillis());
    public static Image ballImage;
    /**
     * Read and cleared by updateStateMachine: while true with the ball resting in the lane it
     * starts and keeps the charge, and a release sets it false.
     */
    public static boolean plungerHeld;
    /**
     * Grows by 40 per update while charging. The release comes on the first call where it exceeds
     * maxCharge or the plunger is let go, so it can reach 1040 before being reset to 0.
     */
    public static int charge = 0;
    public static int maxCharge = 1000;
    /**
     * Groups of four: min x, min y, max x, max y in table units. drawBall tests them with strict
     * comparisons.
     */
    public static int[] zoneBounds = new int[]{
            1163, 1085, 1174, 1221
    };
    /**
     * When true, findNearestCollision keeps the staticIndices of an earlier call instead of
     * recomputing them and records every tested hit in touchedIds.
     */
    public static boolean replayMode = false;
    public static int state = 0;
    /**
     * Lowered by 40 on every updateStateMachine call and held at 0; only state 2 waits on it.
     */
    public static int stateTimer = 0;
    /**
     * Set to 4000 on a type-6 hit; updateRegion lowers it by 40, not below 0, only on calls where
     * the ball changed cell.
     */
    public static int cooldown;
    /**
     * Number of records given a shape test in the last findNearestCollision call.
     */
    public static int checkCount = 0;
    /**
     * Written by segmentIntersect and segmentCircleHit: the 16.16 contact point of the last
     * successful test.
     */
    public static int targetX, targetY;

    /**
     * Java's % keeps the sign of nextInt(), so the result ranges from -(n-1) to n-1, and an n of 0
     * throws ArithmeticException.
     */
    public static int randomBelow(int n) {
        return Progress.random.nextInt() % n;
    }

    // sine of 0..90 degrees, scaled by 1024
    public static final int[] sinTable = new int[]{
            0,//0
            17,//1
            35,//2
            53,//3
            71,//4
            89,//5
            107,//6
            124,//7
            142,//8
            160,//9
            177,//10
            195,//11
            212,//12
            230,//13
            247,//14
            265,//15
            282,//16
            299,//17
            316,//18
            333,//19
            350,//20
            366,//21
            383,//22
            400,//23
            416,//24
            432,//25
            448,//26
            464,//27
            480,//28
            496,//29
            511,//30
            527,//31
            542,//32
            557,//33
            572,//34
            587,//35
            601,//36
            616,//37
            630,//38
            644,//39
            658,//40
            671,//41
            685,//42
            698,//43
            711,//44
            724,//45
            736,//46
            748,//47
            760,//48
            772,//49
            784,//50
            795,//51
            806,//52
            817,//53
            828,//54
            838,//55
            848,//56
            858,//57
            868,//58
            877,//59
            886,//60
            895,//61
            904,//62
            912,//63
            920,//64
            928,//65
            935,//66
            942,//67
            949,//68
            955,//69
            962,//70
            968,//71
            973,//72
            979,//73
            984,//74
            989,//75
            993,//76
            997,//77
            1001,//78
            1005,//79
            1008,//80
            1011,//81
            1014,//82
            1016,//83
            1018,//84
            1020,//85
            1021,//86
            1022,//87
            1023,//88
            1023,//89
            1024//90
    };

    /**
     * Runs one physics tick. The previous position is saved first because every collision test
     * sweeps from prevX/prevY to the integrated posX/posY, and the SceneEngine stack is processed
     * last so records pushed by collisions are handled within the same tick.
     */
    public final void update() {
        this.prevX = this.posX;
        this.prevY = this.posY;
        // Drag removes friction/100000 of the velocity. Example: 1000 removes 1% per call.
        this.velX = (int) (this.velX - this.velX * Table.friction / 100000L);
        this.velY = (int) (this.velY - this.velY * Table.friction / 100000L);
        this.velY += Table.gravity;
        // Out-of-bounds check against 16.16 limits: beyond 1295 units down, left of 0 or right of
        // 1600 units. With no balls left the position goes back to the values saved at the top of
        // this call; otherwise respawn places a new ball and uses up one.
        if (this.posY > 84869120 || this.posX < 0 || this.posX > 104857600) {
            if (Table.ballCount == 0) {
                this.posX = this.prevX;
                this.posY = this.prevY;
            } else {
                respawn();
            }
        }
        // The plunger runs before integration so a resting or launched ball has its velY set for
        // this tick's step.
        updateStateMachine();
        this.posX += this.velX + this.driftX;
        this.posY += this.velY + this.driftY;
        settleOnPath();
        SceneEngine.processStack();
    }

    public static int[] touchedIds = new int[1000];

    /**
     * Treats touchedIds as a list ended by the first -1: returns if id appears before that slot,
     * otherwise writes id into it. If the array holds neither id nor any -1, nothing is written.
     */
    private static void markTouched(int id) {
        int i;

        for (i = 0; i < Progress.touchedIds.length; ++i) {
            if (Progress.touchedIds[i] == id) {
                return;
            }

            if (Progress.touchedIds[i] == -1) {
                break;
            }
        }

        if (i != Progress.touchedIds.length) {
            Progress.touchedIds[i] = id;
        }
    }

    /**
     * Seeks the first sprite, which must be a Route. A time below 0 uses the charge share of
     * route.durations[index]: a charge of 500 out of 1000 gives half. Returns 0 when there are no
     * sprites.
     */
    public static int plungerRestY(int index, long time) {
        if (Table.sprites == null || Table.sprites.size() <= 0) {
            return 0;
        }
        Route route = (Route) Table.sprites.elementAt(0);
        route.frameAt(index, time < 0 ? charge * route.durations[index] / maxCharge : time, true);
        // + binds before <<, so this is (1278 + charge * ballRadius / 1000 - ballRadius / 2 - 1)
        // units in 16.16. Example: charge 0 and ballRadius 20 give 1267 units.
        return ((278 + charge * Table.ballRadius / 1000) - (Table.ballRadius >> 1) + 1000 << 16) - 65536;
    }

    /**
     * State 0 rests the ball at the height from plungerRestY, and 1 charges while plungerHeld.
     * State 2 follows a release and returns to 0 when stateTimer runs out: 500 in steps of 40
     * takes 13 calls.
     */
    private static void updateStateMachine() {
        int n = 0;
        switch (state) {
            case 0:
            case 2: {
                n = plungerRestY(7, 0);
                break;
            }
            case 1: {
                n = plungerRestY(6, -1);
                break;
            }
        }
        stateTimer -= 40;
        if (stateTimer <= 0) {
            stateTimer = 0;
            if (state == 2) {
                state = 0;
            }
        }
        // Lane test: more than 1160 units across, posY greater than n minus one unit, and no
        // scripted movement running. velX is zeroed so the ball stays in the lane column.
        if (posX >> 16 > 1160 && posY > n - 65536 && !SceneEngine.hasTarget) {
            velX = 0;
            switch (state) {
                case 0: {
                    if (plungerHeld) {
                        state = 1;
                        break;
                    }
                    // A falling ball bounces back with two thirds of its speed: velY 30000 becomes
                    // -20000.
                    if (velY > 10000) {
                        velY = -(velY - velY / 3);
                        return;
                    }
                    posY = prevY = n;
                    velY = 0;
                    return;
                }
                case 1: {
                    velY = 0;
                    posY = prevY = n;
                    charge += 40;
                    // Keeps charging while held and charge is at most maxCharge; counting from 0
                    // in steps of 40, 1000 still continues, so the release comes at 1040 at the
                    // latest.
                    if (charge <= maxCharge && plungerHeld) return;
                    plungerHeld = false;
                    state = 2;
                    stateTimer = 500;
                    // Launch speed is linear in charge, 1024 per thousandth of maxCharge: charge
                    // 520 gives -64 - 532480 = -532544. The clamp at -983040 is reached from
                    // charge 960, so 960 and 1040 launch alike.
                    velY = -64 - charge * 1000 / maxCharge * 1024;
                    if (velY < -983040) {
                        velY = -983040;
                    }
                    break;
                }
                default: {
                    return;
                }
            }
            // Reached after entering state 1 and after a release; the resting case and state 2
            // return earlier and keep charge.
            charge = 0;
        }
    }

    /**
     * Walks the script records by their length prefix (a short at the record's offset; the record
     * takes 2 plus that many bytes) and picks, among type-2 records, the one with the largest x +
     * y, the first on ties. The ball is placed one unit below that point with zero velocity; with
     * no such record it lands at (0, 1).
     */
    public static void respawn() {
        int bestX = 0;
        int bestY = 0;
        int offset = 0;
        while (offset < SceneEngine.scriptLength) {
            switch (SceneEngine.script[offset + 2]) {
                case 2: {
                    final int x = SceneEngine.readShort(SceneEngine.script, offset + 3);
                    final int y = SceneEngine.readShort(SceneEngine.script, offset + 5);
                    if (x + y > bestX + bestY) {
                        bestX = x;
                        bestY = y;
                        break;
                    }
                    break;
                }
            }
            offset += 2 + SceneEngine.readShort(SceneEngine.script, offset);
        }
        velX = 0;
        velY = 0;
        prevX = posX = bestX << 16;
        prevY = posY = (bestY << 16) + 65536;
        // The ball count is decremented before the test, so 30000 is pushed while balls remain and
        // 30001 when the count drops to 0 or below; processStack runs it at once.
        SceneEngine.pushIndex((--Table.ballCount > 0) ? 30000 : 30001);
        SceneEngine.processStack();
        Table.tilted = false;
        // A gameState of 0 is kept; any other value becomes 2.
        if (Table.gameState != 0) {
            Table.gameState = 2;
        }
    }

    /**
     * Draws only while gameState is neither 0 nor 2 and ballCount is non-zero. The image is
     * centred on posX/posY by subtracting half its size, shifted to 16.16, before the Table
     * conversion; anchor 20 is Graphics.TOP | Graphics.LEFT.
     */
    public static void drawBall(Graphics graphics) {
        if (Table.gameState != 0 && Table.gameState != 2 && Table.ballCount != 0) {
            boolean visible = true;
            if (SceneEngine.activeIndex == 975) {
                // While activeIndex is 975, the ball is hidden inside any zoneBounds rectangle.
                for (int i = 0; i < Progress.zoneBounds.length / 4; ++i) {
                    if (posX >> 16 > zoneBounds[i * 4 + 0] && posX >> 16 < zoneBounds[i * 4 + 2] && posY >> 16 > zoneBounds[i * 4 + 1] && posY >> 16 < zoneBounds[i * 4 + 3]) {
                        visible = false;
                    }
                }
            }
            graphics.setColor(-65536);
            if (visible) {
                graphics.drawImage(Progress.ballImage, Table.toScreenX(posX - (ballImage.getWidth() / 2 << 16)), Table.toScreenY(posY - (ballImage.getHeight() / 2 << 16)), 20);
                graphics.setClip(0, 0, 3000, 3000);
            }
        } else {
            graphics.setClip(0, 0, 3000, 3000);
        }
    }

    // objects to test for collisions, per 10x10 grid cell of the table
    public static int[][] regionLinks = new int[][]{
            {0},//region 0
            {351 , 1355 , 0},//region 1
            {351 , 1160 , 1420 , 0},
            {351 , 1160 , 1420 , 1199 , 0},//region 3
            {1990 , 13 , 1160 , 1602 , 1420 , 1550 , 0},
            {1160 , 13 , 1990 , 1602 , 1977 , 3014 , 1225 , 0},//region 5
            {1186 , 13 , 1715 , 1977 , 1407 , 0},
            {13 , 1186 , 1407 , 1715 , 0},//region 7
            {1186 , 1173 , 1407 , 1394 , 0},
            {0},//region 9
            {1134 , 1355 , 117 , 0},//region 10
            {351 , 1355 , 1199 , 1027 , 1648 , 117 , 0},
            {1420 , 1199 , 0},//region 12
            {1199 , 91 , 1264 , 0},
            {1550 , 91 , 1212 , 1661 , 3497 , 390 , 1498 , 1264 , 0},//region 14
            {1225 , 3014 , 1485 , 1589 , 156 , 1679 , 3497 , 3510 , 1990 , 0},
            {1225 , 1576 , 1485 , 364 , 1697 , 3510 , 775 , 1679 , 0},//region 16
            {775 , 0},
            {1173 , 1186 , 1394 , 1407 , 0},//region 18
            {1186 , 1173 , 1394 , 0 , 247 , 0},
            {0},//region 20
            {1027 , 1648 , 117 , 1368 , 1014 , 620 , 0},
            {1368 , 1648 , 1635 , 1625 , 620 , 104 , 1883 , 0},//region 22
            {1264 , 1121 , 104 , 1625 , 1865 , 1883 , 1062 , 0},
            {1264 , 1498 , 1865 , 1062 , 1277 , 0},//region 24
            {1277 , 0},
            {364 , 775 , 143 , 3001 , 643 , 130 , 1277 , 0},//region 26
            {775 , 143 , 858 , 130 , 1563 , 643 , 195 , 1928 , 0},
            {130 , 195 , 1563 , 858 , 1928 , 0},//region 28
            {0 , 247 , 0},
            {0},//region 30
            {620 , 1368 , 1014 , 1537 , 0},
            {1368 , 1625 , 1883 , 620 , 1635 , 1537 , 1524 , 0},//region 32
            {1865 , 1883 , 1062 , 1121 , 1625 , 0},
            {1277 , 1865 , 0},//region 34
            {1277 , 0},
            {643 , 1277 , 474 , 0},//region 36
            {195 , 643 , 1928 , 338 , 182 , 1946 , 474 , 0},
            {1928 , 1946 , 182 , 338 , 325 , 169 , 474 , 1446 , 0},//region 38
            {0 , 247 , 0},
            {1097 , 0},//region 40
            {630 , 985 , 1097 , 788 , 806 , 0},
            {1524 , 1537 , 630 , 985 , 1511 , 788 , 824 , 0},//region 42
            {985 , 630 , 1511 , 0},
            {0},//region 44
            {0},
            {0},//region 46
            {474 , 1446 , 871 , 208 , 490 , 1303 , 0},
            {169 , 325 , 1446 , 474 , 490 , 1303 , 0},//region 48
            {0 , 247 , 0},
            {1097 , 1251 , 1290 , 1808 , 0},//region 50
            {788 , 1097 , 806 , 1808 , 1251 , 416 , 0},
            {985 , 788 , 824 , 949 , 416 , 0},//region 52
            {1511 , 949 , 0},
            {0},//region 54
            {0},
            {0},//region 56
            {208 , 490 , 1303 , 0},
            {490 , 1303 , 1728 , 221 , 1746 , 1764 , 0},//region 58
            {0 , 247 , 1746 , 1764 , 1459 , 221 , 1795 , 0},
            {1290 , 429 , 962 , 0},//region 60
            {962 , 429 , 0},
            {0},//region 62
            {0},
            {0},//region 64
            {0},
            {0},//region 66
            {260 , 234 , 1901 , 0},
            {1782 , 1795 , 1901 , 260 , 1316 , 234 , 0},//region 68
            {0 , 1459 , 1795 , 247 , 260 , 1901 , 0},
            {962 , 0},//region 70
            {962 , 1342 , 26 , 0},
            {507 , 762 , 1238 , 897 , 0},//region 72
            {507 , 0},
            {0},//region 74
            {0},
            {1381 , 0},//region 76
            {710 , 1381 , 936 , 0},
            {234 , 1316 , 1901 , 1329 , 273 , 0},//region 78
            {0 , 247 , 78 , 234 , 286 , 975 , 0},
            {962 , 52 , 0},//region 80
            {26 , 962 , 312 , 884 , 1342 , 0},
            {1238 , 897 , 749 , 736 , 1001 , 312 , 0},//region 82
            {507 , 736 , 1001 , 0},
            {3600 , 0},//region 84
            {3584 , 0},
            {1381 , 697 , 0},//region 86
            {936 , 723 , 697 , 923 , 299 , 0},
            {273 , 299 , 520 , 1329 , 0},//region 88
            {0 , 78 , 975 , 247 , 286 , 520 , 65 , 0},
            {52 , 962 , 0},//region 90
            {26 , 884 , 962 , 52 , 0},
            {312 , 884 , 52 , 3600 , 0},//region 92
            {1001 , 312 , 884 , 3600 , 52 , 736 , 0},
            {3600 , 0},//region 94
            {3584 , 3600 , 0},
            {923 , 3584 , 299 , 65 , 697 , 0},//region 96
            {299 , 923 , 520 , 65 , 3584 , 0},
            {520 , 65 , 0},//region 98
            {0 , 65 , 78 , 247 , 286 , 39 , 0},

    };

    /**
     * Builds SceneEngine.staticIndices, the record offsets findNearestCollision tests, from the
     * regionLinks rows of the current and previous cells. A cell spans 17 units across and 29 down
     * from (1000, 1000): posX 1100 and posY 1150 units give column 100 / 17 = 5, row 150 / 29 = 5,
     * cell 55.
     */
    private static void updateRegion() {
        int i = (posX >> 16) - 1000;
        int j = (posY >> 16) - 1000;
        int k = i / 17;
        int l = j / 29;
        int n = k + 10 * l;
        i = (prevX >> 16) - 1000;
        j = (prevY >> 16) - 1000;
        k = i / 17;
        l = j / 29;
        int p = k + 10 * l;
        // A current cell outside 0..99 empties the list; a previous cell outside it leaves the
        // list from the last call unchanged.
        if (n >= 100 || n < 0) {
            SceneEngine.staticCount = 0;
            return;
        }
        if (p >= 100 || p < 0) {
            return;
        }
        // Each row ends in 0, and that 0 is copied and counted with the rest, so offset 0 is in
        // every list built here.
        System.arraycopy(regionLinks[n], 0, SceneEngine.staticIndices, 0, regionLinks[n].length);
        SceneEngine.staticCount = regionLinks[n].length;
        // Same cell: the list is just that row, and cooldown is not lowered.
        if (n == p) {
            return;
        }
        // add the objects of the previous region that are not listed yet
        for (i = 0; i < regionLinks[p].length; ++i) {
            boolean f = false;
            for (j = 0; j < SceneEngine.staticCount; ++j) {
                if (SceneEngine.staticIndices[j] == regionLinks[p][i]) {
                    f = true;
                    break;
                }
            }
            if (!f) {
                SceneEngine.staticIndices[SceneEngine.staticCount] = regionLinks[p][i];
                ++SceneEngine.staticCount;
            }
        }
        cooldown -= 40;
        if (cooldown < 0) {
            cooldown = 0;
        }
        // Each tested byte sits 25 past one of the four offsets added below, the byte that the
        // type-6 case in findNearestCollision needs non-zero to test a record. If any of the first
        // group is set, all four of that group are added and the second group is not checked.
        if (SceneEngine.script[2280] != 0 || SceneEngine.script[2318] != 0 || SceneEngine.script[2356] != 0 || SceneEngine.script[2394] != 0) {
            SceneEngine.staticIndices[SceneEngine.staticCount] = 2255;
            ++SceneEngine.staticCount;
            SceneEngine.staticIndices[SceneEngine.staticCount] = 2293;
            ++SceneEngine.staticCount;
            SceneEngine.staticIndices[SceneEngine.staticCount] = 2331;
            ++SceneEngine.staticCount;
            SceneEngine.staticIndices[SceneEngine.staticCount] = 2369;
            ++SceneEngine.staticCount;
        } else if (SceneEngine.script[2804] != 0 || SceneEngine.script[2842] != 0 || SceneEngine.script[2880] != 0 || SceneEngine.script[2918] != 0) {
            SceneEngine.staticIndices[SceneEngine.staticCount] = 2779;
            ++SceneEngine.staticCount;
            SceneEngine.staticIndices[SceneEngine.staticCount] = 2817;
            ++SceneEngine.staticCount;
            SceneEngine.staticIndices[SceneEngine.staticCount] = 2855;
            ++SceneEngine.staticCount;
            SceneEngine.staticIndices[SceneEngine.staticCount] = 2893;
            ++SceneEngine.staticCount;
        }
    }

    /**
     * Tests each listed record against the ball's path and keeps the hit whose contact point is
     * nearest prevX/prevY by squared distance; equal distances are all kept and resolved together.
     * A miss leaves l at Long.MAX_VALUE, above the starting nearest of Long.MAX_VALUE - 1, so it
     * is never kept. Returns null with no hit, otherwise the array from resolveCollision.
     */
    private static int[] findNearestCollision() {
        int hitCount = 0;
        int[] checkedIds = new int[100];
        int[] dx = new int[100];
        int[] dy = new int[100];
        long nearest = Long.MAX_VALUE - 1L;
        int dirX = 0;
        int dirY = 0;
        int contactX = 0;
        int contactY = 0;
        int pushX = 0;
        int pushY = 0;
        checkCount = 0;
        if (!replayMode) {
            updateRegion();
        }
        for (int i = 0; i < SceneEngine.staticCount; ++i) {
            int idx = SceneEngine.staticIndices[i];
            long l = Long.MAX_VALUE;
            // A moving flipper's push, kept below only while this hit is the nearest.
            int hitPushX = 0;
            int hitPushY = 0;
            // 0: flipper, 1: segment, 2: circle, -1: not tested
            int shape;
            // The type byte at offset + 2 picks the shape. Types 3, 4, 6 and 7 are skipped while
            // their flag bytes say so, and resolveCollision sets or clears the flags of types 3, 4
            // and 6 when they are hit.
            switch (SceneEngine.script[idx + 2]) {
                case 0:
                    shape = 0;
                    break;
                case 1:
                case 33:
                    shape = 1;
                    break;
                case 2:
                case 5:
                case 8:
                case 9:
                    shape = 2;
                    break;
                case 7:
                    shape = SceneEngine.script[idx + 14] == 0 || SceneEngine.script[idx + 20] != 0 ? -1 : 1;
                    break;
                case 3:
                    shape = SceneEngine.script[idx + 20] != 0 ? -1 : 1;
                    break;
                case 6:
                    shape = SceneEngine.script[idx + 25] == 0 ? -1 : 2;
                    break;
                case 4:
                    shape = SceneEngine.script[idx + 17] != 0 ? -1 : 2;
                    break;
                default:
                    shape = -1;
                    break;
            }
            if (shape == 0) {
                int length = SceneEngine.readShort(SceneEngine.script, idx + 11);
                long x1;
                long y1;
                long x2;
                long y2;
                long x3;
                long y3;
                long x4;
                long y4;
                long moveX;
                long tipY;
                long prevTipY;
                // The short at + 7 picks the side: 0 pivots at (x1, y1) and turns with speedA,
                // otherwise the pivot is (x2, y2) and speedB turns it. Angles are the speed's
                // value >> 8 plus the base-angle byte at + 13, in degrees; x1..x2 is the first
                // edge and x3..x4 a second edge at the extra angle from the short at + 9.
                if (SceneEngine.readShort(SceneEngine.script, idx + 7) == 0) {
                    x1 = SceneEngine.readShort(SceneEngine.script, idx + 3);
                    y1 = SceneEngine.readShort(SceneEngine.script, idx + 5);
                    int angle = (int) SceneEngine.speedA;
                    x2 = (cosDegrees((angle >> 8) + SceneEngine.script[idx + 13]) * length >> 10) + x1;
                    y2 = -(sinDegrees((angle >> 8) + SceneEngine.script[idx + 13]) * length >> 10) + y1;
                    x4 = x2 + (cosDegrees(180 - ((angle >> 8) + SceneEngine.script[idx + 13] + SceneEngine.readShort(SceneEngine.script, idx + 9))) * length >> 10);
                    y4 = y2 + (sinDegrees(180 - ((angle >> 8) + SceneEngine.script[idx + 13] + SceneEngine.readShort(SceneEngine.script, idx + 9))) * length >> 10);
                    x3 = x2;
                    y3 = y2;
                    int prevAngle = (int) SceneEngine.prevSpeedA;
                    long prevTipX = (cosDegrees((prevAngle >> 8) + SceneEngine.script[idx + 13]) * length >> 10) + x1;
                    prevTipY = -(sinDegrees((prevAngle >> 8) + SceneEngine.script[idx + 13]) * length >> 10) + y1;
                    // moveX/moveY are how far the tip moved since the last tick, in 16.16.
                    moveX = x2 - prevTipX << 16;
                    tipY = y2;
                } else {
                    x2 = SceneEngine.readShort(SceneEngine.script, idx + 3);
                    y2 = SceneEngine.readShort(SceneEngine.script, idx + 5);
                    int angle = (int) SceneEngine.speedB;
                    x1 = -(cosDegrees((angle >> 8) + SceneEngine.script[idx + 13]) * length >> 10) + x2;
                    y1 = -(sinDegrees((angle >> 8) + SceneEngine.script[idx + 13]) * length >> 10) + y2;
                    x3 = x1 - (cosDegrees(180 - ((angle >> 8) + SceneEngine.script[idx + 13] + SceneEngine.readShort(SceneEngine.script, idx + 9))) * length >> 10);
                    y3 = y1 + (sinDegrees(180 - ((angle >> 8) + SceneEngine.script[idx + 13] + SceneEngine.readShort(SceneEngine.script, idx + 9))) * length >> 10);
                    x4 = x1;
                    y4 = y1;
                    int prevAngle = (int) SceneEngine.prevSpeedB;
                    long prevTipX = -(cosDegrees((prevAngle >> 8) + SceneEngine.script[idx + 13]) * length >> 10) + x2;
                    prevTipY = -(sinDegrees((prevAngle >> 8) + SceneEngine.script[idx + 13]) * length >> 10) + y2;
                    moveX = x1 - prevTipX << 16;
                    tipY = y1;
                }
                long moveY = tipY - prevTipY << 16;
                int[] normal = new int[2];
                normal[0] = (int) (x1 - x2);
                normal[1] = (int) (y1 - y2);
                int swap = normal[0];
                normal[0] = -normal[1];
                normal[1] = swap;
                normalizeVector(normal);
                // Moves the edge out along its normal by Table.ballRadius units, the same amount the
                // segment case stretches by, so the path of the ball centre is tested.
                normal[0] *= Table.ballRadius;
                normal[1] *= Table.ballRadius;
                normal[0] >>= 10;
                normal[1] >>= 10;
                // The path tested starts at prevX/prevY shifted by the tip's motion, so a flipper
                // swinging into a ball that barely moves still crosses its path.
                if (segmentIntersect(x1 + normal[0] << 16, y1 + normal[1] << 16, x2 + normal[0] << 16, y2 + normal[1] << 16,
                        posX, posY, prevX + moveX, prevY + moveY)) {
                    dirX = (int) (x2 - x1);
                    dirY = (int) (y2 - y1);
                    l = ((long) prevX - targetX) * ((long) prevX - targetX) + ((long) prevY - targetY) * ((long) prevY - targetY);
                    if (moveX == 0L && moveY == 0L) {
                        computeReflection(dirX, dirY);
                    } else {
                        // a moving flipper adds its own motion and a kick that grows towards its tip
                        int[] bounce = computeReflection(dirX, dirY);
                        int offX = SceneEngine.readShort(SceneEngine.script, idx + 3) - (posX >> 16);
                        int offY = SceneEngine.readShort(SceneEngine.script, idx + 5) - (posY >> 16);
                        // Kick example: the ball at distance length from the pivot gives (100 -
                        // 50) << 13 = 409600; at half the length it is 0, and near the pivot about
                        // -409600. The flipper on the other side negates it.
                        int kick = (int) isqrt((long) (offX * offX + offY * offY)) * 100 / length - 50 << 13;
                        if (SceneEngine.readShort(SceneEngine.script, idx + 7) != 0) {
                            kick = -kick;
                        }
                        // The push is half the bounce plus two thirds of the tip motion plus the
                        // kick; a non-zero push later replaces the ordinary bounce and impulses in
                        // resolveCollision.
                        hitPushX = bounce[0] / 2 + (int) (moveX * 6L) / 9 + kick;
                        hitPushY = bounce[1] / 2 + (int) (moveY * 6L) / 9;
                    }
                } else {
                    normal[0] = (int) (x3 - x4);
                    normal[1] = (int) (y3 - y4);
                    swap = normal[0];
                    normal[0] = -normal[1];
                    normal[1] = swap;
                    normalizeVector(normal);
                    normal[0] *= Table.ballRadius;
                    normal[1] *= Table.ballRadius;
                    normal[0] >>= 10;
                    normal[1] >>= 10;
                    // The second edge is tested with the plain path, without the tip motion.
                    if (segmentIntersect(x3 + normal[0] << 16, y3 + normal[1] << 16, x4 + normal[0] << 16,
                            y4 + normal[1] << 16, posX, posY, prevX, prevY)) {
                        dirX = (int) (x4 - x3);
                        dirY = (int) (y4 - y3);
                        l = ((long) prevX - targetX) * ((long) prevX - targetX) + ((long) prevY - targetY) * ((long) prevY - targetY);
                        computeReflection(dirX, dirY);
                    } else {
                        long endX;
                        long endYUnscaled;
                        // Picks the edge end that is not the pivot: in the speedB branch x4 equals
                        // x1. Only the record at offset 318 also tests a circle of ballRadius
                        // around that end.
                        if (x1 == x4) {
                            endX = x1 << 16;
                            endYUnscaled = y1;
                        } else {
                            endX = x2 << 16;
                            endYUnscaled = y2;
                        }
                        long endY = endYUnscaled << 16;
                        if (idx == 318 && segmentCircleHit(prevX, prevY, posX, posY, (int) endX, (int) endY, Table.ballRadius << 16)) {
                            // dir runs perpendicular to the line from contact to end point, so the
                            // normal built from it below lies along that line.
                            dirX = (int) (endY - targetY);
                            dirY = -(int) (endX - targetX);
                            l = ((long) prevX - targetX) * ((long) prevX - targetX) + ((long) prevY - targetY) * ((long) prevY - targetY);
                        }
                    }
                }
            } else if (shape == 1) {
                long x1 = SceneEngine.readShort(SceneEngine.script, idx + 3);
                long y1 = SceneEngine.readShort(SceneEngine.script, idx + 5);
                long x2 = SceneEngine.readShort(SceneEngine.script, idx + 7);
                long y2 = SceneEngine.readShort(SceneEngine.script, idx + 9);
                // stretch the segment by the ball radius at both ends
                int[] along = new int[2];
                along[0] = (int) (x1 - x2);
                along[1] = (int) (y1 - y2);
                normalizeVector(along);
                along[0] = along[0] * Table.ballRadius >> 10;
                along[1] = along[1] * Table.ballRadius >> 10;
                long startX = x1 + along[0];
                long startY = y1 + along[1];
                long endX = x2 - along[0];
                long endY = y2 - along[1];
                int[] normal = new int[2];
                normal[0] = (int) (startX - endX);
                normal[1] = (int) (startY - endY);
                int swap = normal[0];
                normal[0] = -normal[1];
                normal[1] = swap;
                normalizeVector(normal);
                // The stretched segment is moved out by ballRadius along its normal, so only one
                // face is tested; segmentIntersect also drops paths crossing in the other
                // direction.
                normal[0] *= Table.ballRadius;
                normal[1] *= Table.ballRadius;
                normal[0] >>= 10;
                normal[1] >>= 10;
                if (segmentIntersect(startX + normal[0] << 16, startY + normal[1] << 16, endX + normal[0] << 16, endY + normal[1] << 16, posX, posY, prevX, prevY)) {
                    dirX = (int) (endX - startX);
                    dirY = (int) (endY - startY);
                    l = ((long) prevX - targetX) * ((long) prevX - targetX) + ((long) prevY - targetY) * ((long) prevY - targetY);
                }
            } else if (shape == 2) {
                final long centerX = (long) SceneEngine.readShort(SceneEngine.script, idx + 3) << 16;
                final long centerY = (long) SceneEngine.readShort(SceneEngine.script, idx + 5) << 16;
                final int radius = SceneEngine.script[idx + 7] << 16;
                // The radius grows by the ball's Table.ballRadius units, so the path of the centre
                // is tested.
                if (segmentCircleHit(prevX, prevY, posX, posY, (int) centerX, (int) centerY, radius + (Table.ballRadius << 16))) {
                    // As with the flipper end, dir is perpendicular to the contact-to-centre line,
                    // so the stored normal points along it.
                    dirX = (int) (centerY - targetY);
                    dirY = -(int) (centerX - targetX);
                    l = ((long) prevX - targetX) * ((long) prevX - targetX) + ((long) prevY - targetY) * ((long) prevY - targetY);
                }
            }
            if (shape >= 0) {
                ++checkCount;
            }
            // 9223372036854775707 is Long.MAX_VALUE - 100, so every tested hit is recorded,
            // nearest or not.
            if (replayMode && l < 9223372036854775707L) {
                markTouched(idx);
            }
            if (l <= nearest) {
                boolean tie = l == nearest;
                nearest = l;
                contactX = targetX;
                contactY = targetY;
                // The normal (-dirY, dirX) is stored as a unit vector scaled to 1024.
                int[] normal = new int[2];
                normal[0] = -dirY;
                normal[1] = dirX;
                normalizeVector(normal);
                // hits at the same distance are combined, a closer hit replaces them
                if (tie) {
                    checkedIds[hitCount] = idx;
                    dx[hitCount] = normal[0];
                    dy[hitCount] = normal[1];
                    hitCount++;
                    pushX += hitPushX;
                    pushY += hitPushY;
                } else {
                    checkedIds[0] = idx;
                    dx[0] = normal[0];
                    dy[0] = normal[1];
                    hitCount = 1;
                    pushX = hitPushX;
                    pushY = hitPushY;
                }
            }
        }
        if (hitCount == 0) {
            return null;
        }
        return resolveCollision(hitCount, checkedIds, dx, dy, contactX, contactY, pushX, pushY);
    }

    /**
     * Returns contact x and y, new velocity x and y, and the averaged normal. Types 2, 8 and 9 can
     * hand the ball to SceneEngine's scripted movement and return its reply instead; a lone hit on
     * type 3 or 4 returns the velocity unchanged, letting the ball pass. Types 5 and 33 add
     * impulses against the normal, and a flipper push replaces bounce and impulses.
     */
    private static int[] resolveCollision(int count, int[] ids, int[] normalsX, int[] normalsY, int contactX, int contactY, int pushX, int pushY) {
        int impulseX = 0;
        int impulseY = 0;
        final int[] result = new int[6];
        result[0] = contactX;
        result[1] = contactY;
        result[4] = 0;
        result[5] = 0;
        for (int i = 0; i < count; ++i) {
            result[4] += normalsX[i];
            result[5] += normalsY[i];
            // Every type except 0 and 1 is pushed for SceneEngine.processStack, which update()
            // calls after settling.
            switch (SceneEngine.script[ids[i] + 2]) {
                case 0:
                case 1:
                    break;
                default:
                    SceneEngine.pushIndex(ids[i]);
                    break;
            }
            switch (SceneEngine.script[ids[i] + 2]) {
                case 2:
                    // Type 2 returns here, before later hits in the list are looked at, with
                    // stepMovement's reply or null; null ends settleOnPath's loop.
                    if (SceneEngine.acquireTarget(ids[i])) {
                        return SceneEngine.stepMovement();
                    }
                    return null;
                case 3:
                    // Setting + 20 makes findNearestCollision skip this record from now on. With
                    // other hits at the same distance its normal is taken out of the sum.
                    SceneEngine.script[ids[i] + 20] = 1;
                    if (count > 1) {
                        result[4] -= normalsX[i];
                        result[5] -= normalsY[i];
                        break;
                    }
                    result[2] = velX;
                    result[3] = velY;
                    result[4] = 0;
                    result[5] = 0;
                    return result;
                case 4:
                    SceneEngine.script[ids[i] + 17] = 1;
                    if (count > 1) {
                        result[4] -= normalsX[i];
                        result[5] -= normalsY[i];
                        break;
                    }
                    result[2] = velX;
                    result[3] = velY;
                    result[4] = 0;
                    result[5] = 0;
                    return result;
                case 5: {
                    // The byte at + 10, times 10, scales an impulse against the normal: with the
                    // normal (0, -1024) and a byte of 3, impulseY gains 30720.
                    impulseX -= normalsX[i] * 10 * SceneEngine.script[ids[i] + 10];
                    impulseY -= normalsY[i] * 10 * SceneEngine.script[ids[i] + 10];
                    if (SceneEngine.script[ids[i] + 10] != 0) {
                        final Route route = (Route) Table.sprites.elementAt(SceneEngine.script[ids[i] + 8]);
                        // Stores ten times a Route frame duration at + 11, with the sprite index
                        // byte at + 8 and the frame byte at + 9.
                        SceneEngine.writeShort(SceneEngine.script, ids[i] + 11, route.durations[SceneEngine.script[ids[i] + 9]] * 10);
                        Table.onButtonPress(0);
                    }
                    break;
                }
                case 6: {
                    // Clears the flag at + 25 so this record stops being tested, stores a Route
                    // duration at + 28 and sets cooldown to 4000.
                    SceneEngine.script[ids[i] + 25] = 0;
                    final Route route = (Route) Table.sprites.elementAt(SceneEngine.script[ids[i] + 22]);
                    SceneEngine.writeShort(SceneEngine.script, ids[i] + 28, route.durations[SceneEngine.script[ids[i] + 23]] * 10);
                    Progress.cooldown = 4000;
                    break;
                }
                case 8: {
                    if (SceneEngine.selectObject(ids[i])) {
                        Table.onButtonPress(2);
                        return SceneEngine.stepMovement();
                    }
                    break;
                }
                case 9: {
                    if (SceneEngine.selectObject(ids[i])) {
                        Table.onButtonPress(2);
                        return SceneEngine.stepMovement();
                    }
                    break;
                }
                case 33: {
                    final int x1 = SceneEngine.readShort(SceneEngine.script, ids[i] + 3) << 16;
                    final int y1 = SceneEngine.readShort(SceneEngine.script, ids[i] + 5) << 16;
                    final int x2 = SceneEngine.readShort(SceneEngine.script, ids[i] + 7) << 16;
                    final int y2 = SceneEngine.readShort(SceneEngine.script, ids[i] + 9) << 16;
                    // the closer the hit is to the middle, the stronger the kick
                    final long closeness = 1024L - (Math.abs((x1 + x2) / 2 - result[0]) + Math.abs((y1 + y2) / 2 - result[1])) / (Math.abs(x1 - x2) + Math.abs(y1 - y2) >> 10);
                    final long strength = closeness * closeness * closeness * closeness / 1000000000L;
                    // No kick unless velocity along the normal times strength, >> 16, reaches
                    // 300000; the impulse is then strength times the normal times the short at +
                    // 11, over 100.
                    if ((velX * normalsX[i] + velY * normalsY[i]) * strength >> 16 < 300000L) {
                        break;
                    }
                    Table.onButtonPress(1);
                    impulseX = (int) (impulseX - strength * normalsX[i] * SceneEngine.readShort(SceneEngine.script, ids[i] + 11) / 100L);
                    impulseY = (int) (impulseY - strength * normalsY[i] * SceneEngine.readShort(SceneEngine.script, ids[i] + 11) / 100L);
                    break;
                }
                default:
                    break;
            }
        }
        // Integer average of the 1024-scaled normals: (1024, 0) and (0, 1024) give (512, 512),
        // which computeReflection normalizes again.
        result[4] /= count;
        result[5] /= count;
        if (pushX == 0 && pushY == 0) {
            // (ny, -nx) runs along the surface, the direction computeReflection takes.
            final int[] bounce = computeReflection(result[5], -result[4]);
            result[2] = bounce[0] + impulseX;
            result[3] = bounce[1] + impulseY;
        } else {
            result[2] = pushX;
            result[3] = pushY;
        }
        return result;
    }

    /**
     * Tests the path from (x1, y1) to (x2, y2), all 16.16, against a circle, and on a hit leaves a
     * touching point in targetX/targetY. t is the centre's projection on the path in 1/65536
     * steps, 65536 being the end; a path heading away from the centre is rejected at once.
     */
    private static boolean segmentCircleHit(long x1, long y1, long x2, long y2, long cx, long cy, long radius) {
        long dx, dy, t;
        dx = x2 - x1;
        dy = y2 - y1;
        if (dx * (cx - x1) + dy * (cy - y1) <= 0L) {
            return false;
        }
        // A path under 256 raw units long, 1/256 of a table unit, gets t of two path lengths, so
        // only its end point is tested.
        if (dx * dx + dy * dy >> 16 == 0L) {
            t = 1L << 17;
        } else {
            t = -(dx * (x1 - cx) + dy * (y1 - cy)) / (dx * dx + dy * dy >> 16);
        }
        if (t < 0L) {
            return false;
        }
        // Past the end, the end point stands in for the closest point.
        if (t > 1L << 16) {
            if ((x2 - cx) * (x2 - cx) + (y2 - cy) * (y2 - cy) > radius * radius) {
                return false;
            }
        } else {
            long px = x1 + (dx * t >> 16);
            long py = y1 + (dy * t >> 16);
            if ((px - cx) * (px - cx) + (py - cy) * (py - cy) > radius * radius) {
                return false;
            }
        }

        long px = x1 + (dx * t >> 16);
        long py = y1 + (dy * t >> 16);
        // bisect for the first point along the path that touches the circle
        long low = 0L;
        long mid = t / 2L;
        long high = t;
        // Keeps low outside and high inside the circle until they are one 1/65536 step apart;
        // targetX/targetY hold the point tested on the step before the last.
        while (Math.abs(low - high) > 1L) {
            targetX = (int) px;
            targetY = (int) py;
            px = x1 + (dx * mid >> 16);
            py = y1 + (dy * mid >> 16);
            if ((px - cx) * (px - cx) + (py - cy) * (py - cy) > radius * radius) {
                low = mid;
                mid = (low + high) / 2L;
                continue;
            }
            high = mid;
            mid = (low + high) / 2L;
        }
        return true;
    }

    /**
     * Resolves up to six contacts per tick. Each pass takes the first contact on the prev-to-pos
     * path, from the scripted mover while SceneEngine.hasTarget is set, and restarts the ball at
     * that point along its new velocity for the distance that was left. A null reply ends it where
     * the ball is; after six passes with contacts the ball is left at the last contact point.
     */
    private static void settleOnPath() {
        int iteration = 0;
        final int[] contact = new int[2];
        final int[] velocity = new int[2];
        int[] hit;
        do {
            if (SceneEngine.hasTarget) {
                hit = SceneEngine.stepMovement();
            } else {
                hit = findNearestCollision();
            }
            if (hit == null) {
                return;
            }
            contact[0] = hit[0];
            contact[1] = hit[1];
            velocity[0] = velX = hit[2];
            velocity[1] = velY = hit[3];
            // move the remaining distance from the contact point along the new velocity
            long distance = vectorLength(new int[]{posX - contact[0] >> 5, posY - contact[1] >> 5}) << 5;
            normalizeVector(velocity);
            // velocity is now a 1024-scaled direction, so distance * direction >> 10 covers the
            // remaining length: 3 units left along (0, 1024) adds 3 << 16 to posY.
            velocity[0] = (int) (distance * velocity[0] >> 10);
            velocity[1] = (int) (distance * velocity[1] >> 10);
            posX = prevX = contact[0];
            posY = prevY = contact[1];
            posX += velocity[0];
            posY += velocity[1];
        } while ((++iteration) <= 5);
        posX = prevX;
        posY = prevY;
    }

    /**
     * Reflects velX/velY off a surface running along (n, n2): the part along the surface is kept,
     * the normal part flips and keeps 640/1664 of its size, about 38%. Example: surface (1, 0) and
     * velocity (0, 10000) give dot 10240000, damping 6153 and the result (0, -3847).
     */
    private static int[] computeReflection(int n, int n2) {
        final int[] result = new int[2];
        final int[] velocity = new int[2];
        velocity[0] = velX;
        velocity[1] = velY;
        final int[] direction = new int[2];
        final int[] normal = new int[2];
        direction[0] = n;
        direction[1] = n2;
        normalizeVector(direction);
        normal[0] = direction[1];
        normal[1] = -direction[0];
        reflectVector(velocity, normal);
        result[0] = -velocity[0];
        result[1] = -velocity[1];
        final long dot = (long) result[0] * normal[0] + (long) result[1] * normal[1];
        final long damping = dot / 1664L;
        result[0] = (int) (result[0] - (damping * normal[0] >> 10));
        result[1] = (int) (result[1] - (damping * normal[1] >> 10));
        return result;
    }

    /**
     * Mirrors vector across the line of axis, a unit vector scaled to 1024: the part along axis
     * stays and the rest flips. dot is the signed length of that part, and projection the part
     * itself.
     */
    private static void reflectVector(final int[] vector, final int[] axis) {
        final long dot = -(vector[0] * axis[0] + vector[1] * axis[1]) >> 10;
        final long[] projection = new long[2];
        projection[0] = -axis[0] * dot >> 10;
        projection[1] = -axis[1] * dot >> 10;
        vector[0] = (int) (vector[0] + 2L * (projection[0] - vector[0]));
        vector[1] = (int) (vector[1] + 2L * (projection[1] - vector[1]));
    }

    /**
     * Tests segment (x1, y1)-(x2, y2) against (x3, y3)-(x4, y4) and on a hit stores the crossing
     * point on the first segment in targetX/targetY. t and s are in 1/4096 steps and must both lie
     * in 0..4096. Pairs whose direction cross product is negative are rejected first, so each edge
     * blocks from one side only.
     */
    private static boolean segmentIntersect(long x1, long y1, long x2, long y2, long x3, long y3, long x4, long y4) {
        long dx1 = x2 - x1;
        long dy1 = y2 - y1;
        long dx2 = x4 - x3;
        long dy2 = y4 - y3;
        long normal2X = dy2;
        long normal2Y = -dx2;
        long normal1X = dy1;
        long normal1Y = -dx1;
        long denominator = normal2X * (x2 - x1) + normal2Y * (y2 - y1);
        if (-dy2 * dx1 + dx2 * dy1 < 0L) {
            return false;
        }
        boolean hit;
        long t;
        // Parallel: a zero-length first segment never hits; collinear segments hit only when they
        // start at the same point, with t = -1 putting the target one 1/4096 step before x1; other
        // parallel pairs miss.
        if (denominator == 0L) {
            long side = (x1 - x3) * normal2X + (y1 - y3) * normal2Y;
            if (dx1 == 0L && dy1 == 0L) {
                hit = false;
                t = 0L;
            } else if (side == 0L) {
                if (x1 == x3 && y1 == y3) {
                    t = -1L;
                    hit = true;
                } else {
                    hit = false;
                    t = 0L;
                }
            } else {
                hit = false;
                t = -1L;
            }
        } else {
            try {
                t = (normal2X * (x3 - x1) + normal2Y * (y3 - y1) << 12) / denominator;
                long s = (normal1X * (x1 - x3) + normal1Y * (y1 - y3) << 12) / (normal1X * (x4 - x3) + normal1Y * (y4 - y3));
                hit = t >= 0L && t <= 1L << 12 && s >= 0L && s <= 1L << 12;
            } catch (ArithmeticException arithmeticException) {
                t = 0L;
                hit = false;
            }
        }
        if (hit) {
            targetX = (int) ((x1 << 12) + dx1 * t >> 12);
            targetY = (int) ((y1 << 12) + dy1 * t >> 12);
        }
        return hit;
    }

    /**
     * Length via isqrt, which gives at most 65535: a squared length under 2^32 gives its floor,
     * and larger vectors report 65535.
     */
    public static int vectorLength(int[] array) {
        long n = (long) array[0] * (long) array[0] + (long) array[1] * (long) array[1];

        n = isqrt(n);

        return (int) n;
    }

    /**
     * Scales the vector in place to length 1024 and returns the length it divided by. Components
     * are halved until the squared length is at most 6500000, keeping isqrt in range and the << 10
     * within int; the returned length is of the halved vector. Example: (3000, 4000) halves once
     * to (1500, 2000), length 2500, giving (614, 819). A zero vector stays zero and returns 0.
     */
    public static int normalizeVector(final int[] array) {
        long i = (long) array[0] * (long) array[0] + (long) array[1] * (long) array[1];

        while (i > 6500000L) {
            array[0] >>= 1;
            array[1] >>= 1;
            i = (long) array[0] * (long) array[0] + (long) array[1] * (long) array[1];
        }
        final long n = i = isqrt(i);
        if (i == 0L) {
            array[0] = 0;
            array[1] = 0;
        } else {
            array[0] = (array[0] << 10) / (int) n;
            array[1] = (array[1] << 10) / (int) n;
        }
        return (int) n;
    }

    // integer square root, one result bit per step
    private static long isqrt(long n) {
        long k, res;
        res = 0L;
        k = 32768L;
        long i = 15L;
        do {
            // Fixes bits 15 down to 0: adding bit k to res grows its square by (2 * res + k) * k,
            // so that is subtracted from n when it fits. Example: n = 10 accepts only k = 2 (step
            // 4) and k = 1 (step 5), giving 3.
            long step = (res << 1) + k << (int) (i--);
            if (n >= step) {
                res += k;
                n -= step;
            }
        }
        while ((k >>= 1) > 0L);
        return (int) res;
    }

    /**
     * Sine of a whole-degree angle for any int, scaled by 1024. Negative angles map into 1..360,
     * and 360 reads sinTable[0]; each quadrant folds onto the 0..90 table, so 210 gives
     * -sinTable[30] = -511 and -30 gives 330, also -511.
     */
    private static int sinDegrees(int n) {
        if (n < 0) {
            n = 360 + n % 360;
        } else if (n >= 360) {
            n %= 360;
        }
        if (n > 270) {
            return -Progress.sinTable[360 - n];
        }
        if (n > 180) {
            return -Progress.sinTable[n - 180];
        }
        if (n > 90) {
            return Progress.sinTable[180 - n];
        }
        return Progress.sinTable[n];
    }

    /**
     * Uses cos(n) = sin(90 - n): cosDegrees(0) reads sinTable[90] = 1024.
     */
    private static int cosDegrees(final int n) {
        return sinDegrees(90 - n);
    }
}
