/*
 * Stores the player's progress as one record in a MIDP record store. openStore opens or creates
 * the store and makes sure record 1 exists. save writes every field in a fixed order through a
 * DataOutputStream and overwrites record 1. load reads the fields back in that same order, unless
 * the record still holds the fresh mark. Each call opens the store and closes it in finally, so
 * the store is closed again before the call returns.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// The player's progress, record 1 of the record store "ugame_project16".
public final class SaveData {
    private static final String STORE = "ugame_project16";
    public boolean hasSave;
    public byte level = 1;
    public byte challengeLevel = 21;
    public byte braveLevel = 24;
    public int candles;
    /**
     * Six counts; save and load walk the array length, so resizing it changes the record layout.
     */
    public int[] itemCounts = new int[6];
    public int currentItem = -1;
    public boolean[] modeUnlocked = {true, false, false};
    public boolean challengeCleared;
    public boolean braveHalfCleared;
    public boolean braveCleared;
    public boolean firstMapCleared;
    public boolean secondMapCleared;
    public int totalScore;

    public static boolean hasSaveData(String name) {
        // listRecordStores returns null when the MIDlet has no stores, hence the null test in the
        // loop.
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes a default SaveData over record 1: hasSave false, level 1 and only the first mode
     * open.
     */
    public static void resetSaveData() {
        new SaveData().save();
    }

    // opens or creates the store; a new store gets record 1 = {-1}, the mark of a fresh record
    public static RecordStore openStore(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // The first record added to a new store gets ID 1, so this lets load call getRecord(1)
            // and save call setRecord(1) without checking.
            if (store.getNumRecords() == 0) {
                store.addRecord(new byte[] {-1}, 0, 1);
            }
            return store;
        } catch (RecordStoreException e) {
            e.printStackTrace();
            return null;
        }
    }

    public final void load() {
        RecordStore store = openStore(STORE);
        if (store == null) {
            return;
        }
        try {
            byte[] record = store.getRecord(1);
            // Real data starts with writeBoolean(hasSave), which is 0 or 1, so a first byte of -1
            // can only be the fresh mark and the defaults stay.
            if (record[0] == -1) {
                return;
            }
            // The reads must mirror save's writes byte for byte. A shorter record throws
            // EOFException part-way and keeps the fields read so far.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            hasSave = in.readBoolean();
            level = in.readByte();
            challengeLevel = in.readByte();
            braveLevel = in.readByte();
            candles = in.readInt();
            for (int i = 0; i < itemCounts.length; i++) {
                itemCounts[i] = in.readInt();
            }
            currentItem = in.readInt();
            for (int i = 0; i < modeUnlocked.length; i++) {
                modeUnlocked[i] = in.readBoolean();
            }
            challengeCleared = in.readBoolean();
            braveHalfCleared = in.readBoolean();
            braveCleared = in.readBoolean();
            firstMapCleared = in.readBoolean();
            secondMapCleared = in.readBoolean();
            totalScore = in.readInt();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            close(store);
        }
    }

    public final void save() {
        RecordStore store = openStore(STORE);
        if (store == null) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The layout is 1 + 3 + 4 + 24 + 4 + 3 + 5 + 4 = 48 bytes in this order, and load
            // reads the same order.
            out.writeBoolean(hasSave);
            out.writeByte(level);
            out.writeByte(challengeLevel);
            out.writeByte(braveLevel);
            out.writeInt(candles);
            for (int i = 0; i < itemCounts.length; i++) {
                out.writeInt(itemCounts[i]);
            }
            out.writeInt(currentItem);
            for (int i = 0; i < modeUnlocked.length; i++) {
                out.writeBoolean(modeUnlocked[i]);
            }
            out.writeBoolean(challengeCleared);
            out.writeBoolean(braveHalfCleared);
            out.writeBoolean(braveCleared);
            out.writeBoolean(firstMapCleared);
            out.writeBoolean(secondMapCleared);
            out.writeInt(totalScore);
            // Closing flushes the DataOutputStream before the bytes are taken.
            out.close();
            byte[] data = bytes.toByteArray();
            store.setRecord(1, data, 0, data.length);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            close(store);
        }
    }

    private static void close(RecordStore store) {
        try {
            // Pairs with openRecordStore; MIDP keeps a store open until every open has a matching
            // close.
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    // a new story; the save mark, the open modes, the cleared marks, the tutorial marks and the total score stay
    public final void reset() {
        level = 1;
        candles = 0;
        for (int i = 0; i < itemCounts.length; i++) {
            itemCounts[i] = 0;
        }
        currentItem = -1;
    }

    public final void addScore(int score) {
        totalScore += score;
    }
}
