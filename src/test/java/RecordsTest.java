/*
 * Checks the high-score table and the lap record, and that both survive a relaunch. The first test
 * inserts scores, sets two values and saves. It then launches again with launch(false) and expects
 * the same table and values. The second test rides five laps with the lap clock set by hand before
 * each crossing. It reads the record from values 15, 14 and 13 as minutes, seconds and ticks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** The high-score and lap-record rules, and their save and reload through the record store. */
public class RecordsTest {
    private Emu e;

    @After
    public void close() {
        if (e != null) e.close();
    }

    private String table() {
        String[] rows = new String[5];
        // Reads column 0 of the first five rows as label=value, matching the expected strings.
        for (int i = 0; i < 5; i++) rows[i] = e.game.getCellLabel(i, 0) + "=" + e.game.getCellValue(i, 0);
        return String.join(", ", rows);
    }

    @Test
    public void highScoresGoInOrderAndComeBackAfterARestart() throws Exception {
        e = Emu.launch(true);
        e.toMenu(false);
        int[] at = new int[3];
        e.onEvent(() -> {
            // insertScore returns the 0-based row or -1. 600 lands at row 2, below 1000 and 750.
            at[0] = e.game.insertScore(600, "NEWGUY", 0);
            at[1] = e.game.insertScore(250, "TIE", 0);
            // 249 is below the last kept score of 250, so it gets -1.
            at[2] = e.game.insertScore(249, "LOW", 0);
            // Values 45 and 46 take a large number and a negative one to check that both come back
            // unchanged.
            e.game.setValue(45, 123456789);
            e.game.setValue(46, -2);
            e.game.saveRecords();
        });
        assertArrayEquals("places: a tie goes before the older score, too low is out", new int[] {2, 4, -1}, at);
        String table = "RIDER=1000, MOTO =750, NEWGU=600, ZOOM =500, TIE=250";
        assertEquals("the name cut to its length, the last score dropped", table, table());
        // Element 1 of the store holds each row as a label=value string, so the expected table is
        // compared with its spaces removed.
        assertEquals(table.replace(", ", ","), String.join(",", (String[]) e.stored()[1]));
        e.close();

        e = Emu.launch(false);
        assertEquals(table, table());
        assertEquals(123456789, e.game.getValue(45));
        assertEquals(-2, e.game.getValue(46));
        assertEquals("no record on track 1", -1, e.game.getValue(15));
        e.toMenu(false);
        assertEquals("a second start keeps the table", table, table());
    }

    @Test
    public void aLapRecordFallsOnlyToAFasterLap() throws Exception {
        e = Emu.launch(true);
        e.toMenu(false);
        e.game.setValue(15, 0); // track 1: 0:30:10
        e.game.setValue(14, 30);
        e.game.setValue(13, 10);
        e.raceDirect(1, 1, 5, 0);
        int[][] laps = {{0, 30, 10}, {0, 30, 11}, {0, 30, 9}, {0, 29, 19}, {1, 0, 0}};
        String[] record = {"0:30:10", "0:30:10", "0:30:9", "0:29:19", "0:29:19"};
        for (int i = 0; i < laps.length; i++) {
            // Example: 0:30:10 is (0 * 60 + 30) * 20 + 10 = 610 ticks, set as 609. That splits
            // into 609 / 1200 = 0 min, 609 / 20 % 60 = 30 s and 609 % 20 = 9 ticks.
            int ticks = (laps[i][0] * 60 + laps[i][1]) * 20 + laps[i][2] - 1; // the frame over the line adds one
            e.put("lapMinutes", ticks / 1200);
            e.put("lapSeconds", ticks / 20 % 60);
            e.put("lapTicks", ticks % 20);
            // Cleared before each lap so that any flash comes from this lap alone.
            e.put("recordFlashTimer", 0);
            Arrays.fill(((boolean[][]) e.field("sectorsVisited"))[0], true);
            assertEquals(1, e.crossLine());
            // lapsDone starts at 1 and stops at 5, the race length.
            assertEquals("laps done", Math.min(i + 2, 5), e.arr("lapsDone")[0]);
            String lap = laps[i][0] + ":" + laps[i][1] + ":" + laps[i][2];
            assertEquals("after the lap " + lap, record[i],
                    e.game.getValue(15) + ":" + e.game.getValue(14) + ":" + e.game.getValue(13));
            // Only 0:30:9 and 0:29:19 beat the record. An equal lap (0:30:10) or a slower one
            // leaves the timer at 0.
            assertEquals("the record flashes after " + lap, i == 2 || i == 3 ? 32 : 0, e.geti("recordFlashTimer"));
        }
        assertEquals("the race's best lap", "0:29:19",
                e.geti("bestLapMinutes") + ":" + e.geti("bestLapSeconds") + ":" + e.geti("bestLapTicks"));
        e.until(26);
        assertEquals("saved at the end of the race", "0:29:19",
                e.storedValue(15) + ":" + e.storedValue(14) + ":" + e.storedValue(13));
    }
}
