/*
 * Checks SaveData against the MIDP record store. Every field is set, saved and read back by a new
 * instance; reset keeps the marks a new story needs; and a one-byte -1 record marks a store with
 * no save. openStore and hasSaveData are tested on a separate store name.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// The story progress in the record store "ugame_project16": what continue rests on.
public class SaveDataTest {
    @BeforeClass
    public static void start() throws Exception {
        GameRunner.start(GameRunner.MANIFEST);
    }

    @Test
    public void progressIsSavedAndReadBack() {
        SaveData data = new SaveData();
        data.hasSave = true;
        data.level = 7;
        data.challengeLevel = 22;
        data.braveLevel = 26;
        data.candles = 13;
        // A different value in each slot shows that the order of the six counts survives.
        data.itemCounts = new int[] {1, 2, 3, 4, 5, 6};
        data.currentItem = 4;
        data.modeUnlocked = new boolean[] {true, true, false};
        data.challengeCleared = true;
        data.braveHalfCleared = true;
        data.secondMapCleared = true;
        data.totalScore = 42;
        data.save();
        SaveData read = new SaveData();
        read.load();
        assertTrue(read.hasSave);
        assertEquals(7, read.level);
        assertEquals(22, read.challengeLevel);
        assertEquals(26, read.braveLevel);
        assertEquals(13, read.candles);
        assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6}, read.itemCounts);
        assertEquals(4, read.currentItem);
        assertTrue(read.modeUnlocked[1]);
        assertFalse(read.modeUnlocked[2]);
        assertTrue(read.challengeCleared && read.braveHalfCleared && read.secondMapCleared);
        // braveCleared and firstMapCleared were never set and must read back false.
        assertFalse(read.braveCleared || read.firstMapCleared);
        assertEquals(42, read.totalScore);
    }

    @Test
    public void aNewStoryKeepsTheOpenModesAndMarks() {
        SaveData data = new SaveData();
        data.hasSave = true;
        data.level = 12;
        data.candles = 5;
        // Indexes the arrays a new SaveData already holds.
        data.itemCounts[2] = 9;
        data.currentItem = 2;
        data.modeUnlocked[1] = true;
        data.braveCleared = true;
        data.firstMapCleared = true;
        data.totalScore = 30;
        // reset returns the level to 1, candles to 0 and the items to none (current -1), but keeps
        // hasSave, the modes, the clear marks and the total score.
        data.reset();
        assertTrue("the intro's skip rests on the save mark", data.hasSave);
        assertEquals(1, data.level);
        assertEquals(0, data.candles);
        assertEquals(0, data.itemCounts[2]);
        assertEquals(-1, data.currentItem);
        assertTrue(data.modeUnlocked[1] && data.braveCleared && data.firstMapCleared);
        assertEquals(30, data.totalScore);
    }

    @Test
    public void aNewStoreGetsTheFreshRecordMark() throws Exception {
        assertFalse(SaveData.hasSaveData("p16Test"));
        // Opening the store creates record 1 holding the single byte -1, after which hasSaveData
        // reports true.
        byte[] record = SaveData.openStore("p16Test").getRecord(1);
        assertArrayEquals(new byte[] {-1}, record);
        assertTrue(SaveData.hasSaveData("p16Test"));
    }

    @Test
    public void aFreshRecordIsNoSave() throws Exception {
        javax.microedition.rms.RecordStore store = SaveData.openStore("ugame_project16");
        // Overwrites the game store's record 1 with the fresh mark, which load takes as no save at
        // level 1.
        store.setRecord(1, new byte[] {-1}, 0, 1);
        store.closeRecordStore();
        SaveData read = new SaveData();
        read.load();
        assertFalse(read.hasSave);
        assertEquals(1, read.level);
    }
}
