/*
 * Drives real races through the Emu harness and checks the race rules frame by frame. Each test
 * launches the game and jumps straight into a race on track 1 with race(). It then writes
 * positions, timers and flags into the game's fields, runs frames, and reads the results back. The
 * helpers let a test give places as distances along the racing line and read per-car arrays by
 * field name. Index 0 of those arrays is the player. The Emu in e is shared by every helper and
 * closed after each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** The rules the races rest on: laps, wrong way, crashes, collisions, ranking, the time-attack clock, points. */
public class RaceRulesTest {
    /**
     * Set by race() or by a test; stays null if a test fails before launching, which close()
     * allows for.
     */
    private Emu e;

    @After
    public void close() {
        // Closing after every test makes each test start from a fresh launch.
        if (e != null) e.close();
    }

    /** A race on track 1 (mode 0 practice, 1 race, 2 time attack, 3 points) under way. */
    private void race(int mode, int laps, int opponents) throws Exception {
        // launch(true) and toMenu(false) come before raceDirect. raceDirect takes mode, track,
        // laps and opponents, in that order.
        e = Emu.launch(true);
        e.toMenu(false);
        e.raceDirect(mode, 1, laps, opponents);
    }

    private int[] a(String name) {
        return e.arr(name);
    }

    private boolean[] visited() {
        // sectorsVisited holds one boolean row per car, and row 0 is the player's. The tests fill
        // it to mark sectors as passed before a crossing.
        return ((boolean[][]) e.field("sectorsVisited"))[0];
    }

    /** The player d px along the racing line (negative: before the start line), riding with it or against it. */
    private void at(int car, int d, boolean backwards, int speed) {
        // pointAt gives {x, y, heading}. Headings run from 0 to 1023, so XOR 512 turns the rider
        // half round: 256 becomes 768.
        int[] p = e.pointAt(d);
        e.place(car, p[0], p[1], backwards ? p[2] ^ 512 : p[2], speed);
    }

    private int crossLine() {
        return e.crossLine();
    }

    @Test
    public void aLapCountsOnlyWhenEverySectorWasPassed() throws Exception {
        race(1, 3, 0);
        // waypointCount is the number of sectors. Clearing the middle one leaves exactly one
        // sector unpassed.
        int n = e.geti("waypointCount");
        Arrays.fill(visited(), true);
        visited()[n / 2] = false;
        crossLine();
        // The count starts at 1, so staying at 1 means no lap was added.
        assertEquals("a sector skipped: no lap", 1, a("lapsDone")[0]);
        // The crossing clears every sector flag even when no lap counts, so an all-false array of
        // length n is expected.
        assertArrayEquals("the line starts the next lap's count", new boolean[n], visited());

        Arrays.fill(visited(), true);
        assertEquals("over the line in one frame", 1, crossLine());
        assertEquals("every sector passed: a lap", 2, a("lapsDone")[0]);
        // The lap message timer is set to 12 in the same frame that counts the lap.
        assertEquals("the lap message", 12, e.geti("lapMessageTimer"));

        // The rider starts 20 px past the line, riding backwards at 1600. It must reach the last
        // sector, n - 1, within 20 frames, which puts it back behind the line.
        at(0, 20, true, 1600);
        e.until("back over the line", 20, () -> a("sectorIndex")[0] == n - 1);
        // The sectors were cleared by the lap just counted, so crossing forward again must not add
        // a lap.
        crossLine();
        assertEquals("back and forth over the line: no lap", 2, a("lapsDone")[0]);

        // ride stops early once lapsDone reaches 3. The assertion after it checks that the lap was
        // really reached rather than the 600 frames running out.
        e.ride(600, () -> a("lapsDone")[0] == 3);
        assertEquals("a lap ridden round the track", 3, a("lapsDone")[0]);
    }

    /** The first tile of the map with this attribute: {x, y}, or null. */
    private static int[] find(TileMap map, int attribute) {
        // The scan runs row by row, so the first match is the top-most tile, then the left-most.
        for (int y = 0; y < map.rows; y++)
            for (int x = 0; x < map.columns; x++)
                if (map.getCellAttribute(x, y) == attribute) return new int[] {x, y};
        return null;
    }

    @Test
    public void wrongWayIsMoreThanAQuarterTurnAgainstTheTrack() throws Exception {
        race(1, 3, 0);
        TileMap map = (TileMap) e.field("tileMap");
        List<String> wrong = new ArrayList<>();
        // All probes run in one onEvent body. Mismatches are collected in wrong, so the single
        // assertion lists every failing attribute and turn at once.
        e.onEvent(() -> {
            // road 1-8 and racing line 38-45 point E, SE, S, SW, W, NW, N, NE
            for (int attribute = 1; attribute <= 45; attribute = attribute == 8 ? 38 : attribute + 1) {
                int[] tile = find(map, attribute);
                // (attribute - 1) % 37 maps 38..45 onto the same 0..7 as 1..8, and each step is
                // 128 of 1024. Since & binds after +, the sum is wrapped: attribute 1 gives 256
                // (E), 40 gives 256 + 256 = 512 (S), and 8 gives 1152 & 1023 = 128 (NE).
                int way = 256 + 128 * ((attribute - 1) % 37 % 8) & 1023;
                // 250 and 270 sit just either side of a quarter turn (256). The flag must be off
                // for 0 and ±250, and on for ±270 and 512.
                for (int turn : new int[] {0, 250, -250, 270, -270, 512}) {
                    // Tiles are 8 px, so +4 puts the rider at a tile's centre. The & 1023 wraps
                    // negative turns: 256 - 270 = -14 becomes 1010.
                    e.place(0, tile[0] * 8 + 4, tile[1] * 8 + 4, way + turn & 1023, 512);
                    e.frame();
                    if (((boolean[]) e.field("wrongWay"))[0] != Math.abs(turn) > 256)
                        wrong.add("attribute " + attribute + " turned " + turn);
                }
            }
        });
        assertEquals("", String.join(", ", wrong));
    }

    @Test
    public void aWallStopsTheRiderWhoIsPutBackOnTheTrack() throws Exception {
        race(1, 3, 0);
        int[] line = e.pointAt(40);
        e.place(0, line[0], line[1], 0, 1600); // off the top straight, north, towards the wall
        // crashTimer is negative while riding and becomes 0 or more at a crash. Up to 60 frames
        // are allowed to reach the wall.
        e.until("the crash", 60, () -> a("crashTimer")[0] >= 0);
        assertEquals("stopped dead", 0, a("speed")[0]);
        TileMap map = (TileMap) e.field("tileMap");
        // Positions are fixed-point: >> 8 gives pixels, as the comparisons with pointAt below use,
        // and >> 11 gives 8 px tiles.
        int wall = map.getCellAttribute(a("posX")[0] >> 11, a("posY")[0] >> 11);
        // Attributes 30 to 37 count as wall tiles.
        assertTrue("at the wall: " + wall, wall >= 30 && wall <= 37);
        int[] crashedAt = {a("posX")[0], a("posY")[0]};
        e.frames(30);
        // During the crash the rider must not move at all for 30 frames.
        assertArrayEquals("lying still", crashedAt, new int[] {a("posX")[0], a("posY")[0]});
        // A crashTimer below -1 marks the blinking after the reset; -1 is plain riding again.
        e.until("back on the track", 20, () -> a("crashTimer")[0] < -1);
        assertEquals("on the racing line", line[1], a("posY")[0] >> 8);
        // x may differ by up to 16 px along the straight, but y must match the line exactly.
        assertEquals("near where it left it", line[0], a("posX")[0] >> 8, 16);
        // 256 is east, the way the top straight runs.
        assertEquals("facing the track", 256, a("heading")[0]);
        // maxSpeed >> 2 is a quarter: a top speed of 1600 would restart at 400.
        assertEquals("a quarter of the top speed", a("maxSpeed")[0] >> 2, a("speed")[0]);
        e.until("the blinking ends", 40, () -> a("crashTimer")[0] == -1);
        // ride with a condition that is never true runs all 5 frames and returns 5. A speed above
        // the restart value shows that acceleration has resumed.
        assertTrue("riding again", e.ride(5, () -> false) == 5 && a("speed")[0] > a("maxSpeed")[0] >> 2);
    }

    @Test
    public void ridersWhoTouchCrashOrBumpAccordingToTheirAnglesAndSpeeds() throws Exception {
        race(1, 3, 1);
        int[] p = e.pointAt(40);
        String[] result = new String[5];
        e.onEvent(() -> {
            int[][] cases = { // player heading, speed, boost; other heading, speed, crash timer
                {256, 1000, 0, 256, 1000, -1}, {256, 1000, 0, 768, 1000, -1}, {256, 1500, 0, 256, 300, -1},
                {256, 1000, 50, 768, 1000, -1}, {256, 1000, 0, 768, 1000, -10}};
            for (int i = 0; i < cases.length; i++) {
                int[] c = cases[i];
                e.place(0, p[0], p[1], c[0], c[1]);
                // The rival sits 6 px further along the same y, close enough to touch.
                e.place(1, p[0] + 6, p[1], c[3], c[4]);
                // -10 puts the rival in the blinking state for case 5; -1 means riding normally.
                a("crashTimer")[1] = c[5];
                a("boostTimer")[0] = c[2];
                // The progress values are set to match the rival being ahead.
                a("sectorProgress")[0] = 40;
                a("sectorProgress")[1] = 46;
                e.put("countdown", 300);
                e.frame();
                // The player counts as slowed below 800, down from 1000. The rival counts as
                // pushed above 1100, up from 1000.
                result[i] = (a("crashTimer")[0] == 0 ? "crash" : a("speed")[0] < 800 ? "slowed" : "on") + "/"
                        + (a("crashTimer")[1] == 0 ? "crash" : a("speed")[1] > 1100 ? "pushed" : "on");
            }
        });
        assertEquals("same way, same speed: the one behind slows", "slowed/pushed", result[0]);
        assertEquals("head on: both fall", "crash/crash", result[1]);
        assertEquals("same way, far faster: both fall", "crash/crash", result[2]);
        assertEquals("a boosted player rides on", "on/crash", result[3]);
        assertEquals("a rider blinking after a crash is not hit", "on/on", result[4]);
    }

    @Test
    public void thePlaceCountsLapsFirstThenTheWayRound() throws Exception {
        race(1, 3, 3);
        int[] places = new int[4];
        e.onEvent(() -> {
            // Car 3 is furthest round, then car 2, then the player at 300, then car 1, so the
            // player starts third.
            int[] along = {300, 200, 400, 500};
            for (int car = 0; car < 4; car++) at(car, along[car], false, 256);
            e.put("countdown", 300);
            e.frame();
            places[0] = e.geti("playerPlace");
            // Car 1 is furthest behind but now has an extra lap, which pushes the player to
            // fourth.
            a("lapsDone")[1] = 2;
            e.frame();
            places[1] = e.geti("playerPlace");
            // The player is now level with car 1 on laps and leads it on the way round, and is a
            // lap ahead of cars 2 and 3, so it is first.
            a("lapsDone")[0] = 2;
            e.frame();
            places[2] = e.geti("playerPlace");
            // Once raceFinished is set, dropping the lap count back must leave the place
            // unchanged.
            e.put("raceFinished", true);
            a("lapsDone")[0] = 1;
            e.frame();
            places[3] = e.geti("playerPlace");
        });
        assertEquals("two riders further round", 3, places[0]);
        assertEquals("a rider behind but a lap ahead", 4, places[1]);
        assertEquals("a lap ahead of two, in front of the third", 1, places[2]);
        assertEquals("the place at the finish stays", 1, places[3]);
    }

    private String clock() {
        // The clock reads as minutes:seconds:ticks without padding, such as 5:45:0.
        return e.geti("clockMinutes") + ":" + e.geti("clockSeconds") + ":" + e.geti("clockTicks");
    }

    @Test
    public void timeAttackClockFromTheRecordRunsDownAndEndsTheRace() throws Exception {
        race(2, 3, 0);
        assertEquals("no record: a minute a lap", "3:0:0", clock());
        // Values 15 and 14 hold the record's minutes and seconds. The record 1:50 plus 5 s is 1:55
        // a lap, and 3 laps of 115 s give 345 s = 5:45.
        e.game.setValue(15, 1); // record 1:50:xx
        e.game.setValue(14, 50);
        // The clock is set when a race starts, so the race is started again to pick up the record.
        e.raceDirect(2, 1, 3, 0);
        assertEquals("(record + 5 s) a lap, seconds carried", "5:45:0", clock());
        e.frames(1);
        // Each frame removes one tick, and there are 20 ticks to a second: 5:45:0 becomes 5:44:19.
        assertEquals("5:44:19", clock());

        e.put("clockMinutes", 1);
        e.put("clockSeconds", 0);
        e.put("clockTicks", 1);
        // The first frame takes 1:0:1 to 1:0:0. The second borrows through seconds and minutes,
        // giving 0:59:19.
        e.frames(2);
        assertEquals("over a minute", "0:59:19", clock());

        e.put("clockMinutes", 0);
        e.put("clockSeconds", 0);
        e.put("clockTicks", 1);
        e.frames(1);
        // The frame that reaches 0:0:0 still races; the timeout comes on the frame after.
        assertFalse("the last tick is still racing", (Boolean) e.field("raceFinished"));
        e.frames(1);
        assertTrue("time out", (Boolean) e.field("raceFinished"));
        assertEquals("0:0:0", clock());

        // A fresh one-lap race with every sector marked finishes at the first crossing, with time
        // left on the clock.
        e.raceDirect(2, 1, 1, 0);
        Arrays.fill(visited(), true);
        crossLine();
        assertTrue("finished in time", (Boolean) e.field("raceFinished"));
        String left = clock();
        e.frames(5);
        assertEquals("the clock stops at the finish", left, clock());
        e.until(8);
    }

    @Test
    public void pointsComeFromIconsAndThePlaceAndGoForCrashes() throws Exception {
        race(3, 3, 1);
        // The icon spot of the current bonusIndex, with the rider placed 12 px lower in y.
        int[] icon = {a("bonusSpotX")[e.geti("bonusIndex")], a("bonusSpotY")[e.geti("bonusIndex")] + 12};
        e.place(0, icon[0], icon[1], 256, 256);
        e.frames(1);
        assertEquals("an icon", 100, e.game.score);
        assertFalse("taken", (Boolean) e.field("bonusActive"));
        e.frames(1);
        assertEquals("only once", 100, e.game.score);

        e.put("bonusActive", true);
        // The player moves off the icon to 300 along the line before the rival rides onto it.
        at(0, 300, false, 256);
        e.place(1, icon[0], icon[1], 256, 256);
        e.frames(1);
        assertFalse("a rival takes it", (Boolean) e.field("bonusActive"));
        assertEquals("no points for the player", 100, e.game.score);

        int[] line = e.pointAt(40);
        e.place(0, line[0], line[1], 0, 1600);
        at(1, 300, false, 0);
        e.until("the wall", 60, () -> a("crashTimer")[0] >= 0);
        // 100 - 25 = 75.
        assertEquals("a wall costs 25", 75, e.game.score);

        // Head on at 1000 each, as in the collision test, so both fall. 75 - 100 is held at 0
        // rather than going below.
        e.place(0, line[0], line[1], 256, 1000);
        e.place(1, line[0] + 6, line[1], 768, 1000);
        e.frames(1);
        assertEquals("a fall costs 100, down to 0", 0, e.game.score);

        // With lapsDone at 3 of 3, the next crossing ends the race. The rival stands still at 100
        // along the line, so the player is first of two: 250 + 100 = 350.
        e.game.score = 250;
        at(1, 100, false, 0);
        a("lapsDone")[0] = 3;
        e.frames(1);
        Arrays.fill(visited(), true);
        crossLine();
        assertTrue((Boolean) e.field("raceFinished"));
        assertEquals("first of two: 100 more", 350, e.game.score);
        // Value 16 keeps the best points on the track. Value 15 stays -1 because this points race
        // sets no lap record.
        assertEquals("the track's best points", 350, e.game.getValue(16));
        assertEquals("not a lap record", -1, e.game.getValue(15));

        // In race mode the same icon sets boostTimer to 125 and scores nothing. The boost lets the
        // speed pass maxSpeed within five frames.
        e.raceDirect(1, 1, 3, 1);
        e.place(0, icon[0], icon[1], 768, 1500);
        e.frames(1);
        assertEquals("in a race the icon is a boost", 125, a("boostTimer")[0]);
        assertEquals(0, e.game.score);
        e.frames(5);
        assertTrue("faster than the top speed", a("speed")[0] > a("maxSpeed")[0]);
    }
}
