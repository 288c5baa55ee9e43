/*
 * Saves the player's progress as one record in the RMS store "save" and reads it back. save writes
 * the chapter, difficulty, death count, inventory, ammo, both stat arrays, equipped weapon, note
 * and chapter masks, ten totals, the counters and the message log through a DataOutputStream.
 * write then stores the bytes as record Engine.saveSlot(), adding empty records to the store first
 * if it has too few. load reads record slot in exactly the same field order, so a field added to
 * one method must be added to the other at the same position. Failures in either are passed to
 * App.reportError, each with its own code, and are not thrown.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** The game in progress, one RMS record: chapter, difficulty, Player and World state. */
public final class SavedGame {
    // The record that load reads; Engine.continueSavedGame points it at a slot.
    public int slot = Engine.saveSlot();

    /**
     * RMS record ids start at 1, so the slot counts as present once the store holds at least slot
     * records. A store that cannot be opened without creating it counts as no save.
     */
    public final boolean exists() {
        try {
            final RecordStore store = RecordStore.openRecordStore("save", false);
            final boolean found = store.getNumRecords() >= this.slot;
            store.closeRecordStore();
            return found;
        }
        catch (RecordStoreException e) {
            return false;
        }
    }

    /** Written by Engine when a chapter starts: the checkpoint. */
    public final void save() {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            // This field order is the record format, and load reads the fields back one for one at
            // the same widths: a byte each for chapter, difficulty, equipped weapon and message
            // count.
            out.writeByte(Engine.chapter);
            out.writeByte(World.difficulty);
            out.writeInt(World.deathCount);
            for (int i = 0; i < Player.inventory.length; ++i) {
                out.writeShort(Player.inventory[i]);
            }
            for (int i = 0; i < Player.ammoCounts.length; ++i) {
                out.writeShort(Player.ammoCounts[i]);
            }
            // For each stat the current value and the base value alternate, giving 12 pairs of
            // ints.
            for (int i = 0; i < Player.stats.values.length; ++i) {
                out.writeInt(Player.stats.values[i]);
                out.writeInt(Player.baseStats.values[i]);
            }
            out.writeByte(Player.stats.equipped);
            // Both masks are written raw at their fixed lengths, 4 and chapterCount bytes, which
            // readFully in load relies on.
            out.write(Player.noteMask);
            out.write(Player.chapterResults);
            // Load reads these ten ints back in this same order.
            final int[] totals = {Player.gold, Player.unlockedWeapons, Player.abilityMask, Player.kills, Player.deaths, Player.saves, Player.experience, Player.enemiesKilled, Player.secretsFound, Player.totalTime};
            for (int i = 0; i < totals.length; ++i) {
                out.writeInt(totals[i]);
            }
            for (int i = 0; i < Player.counters.length; ++i) {
                out.writeInt(Player.counters[i]);
            }
            // The count goes first and only the lines held are written; messagesSeen is not
            // stored.
            out.writeByte(Player.messageCount);
            for (int i = 0; i < Player.messageCount; ++i) {
                out.writeShort(Player.messageIds[i]);
            }
            // The record id is taken from Engine.saveSlot() when the save is written.
            write("save", Engine.saveSlot(), bytes.toByteArray());
        }
        catch (Exception e) {
            // On any failure the error is reported with code 32 and nothing more is written.
            App.reportError(e, 32);
        }
    }

    public final void load() {
        try {
            final RecordStore store = RecordStore.openRecordStore("save", false);
            // The whole record is read into memory first, so the store can be closed before
            // parsing.
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(this.slot)));
            store.closeRecordStore();
            Engine.chapter = in.readByte();
            World.difficulty = in.readByte();
            World.deathCount = in.readInt();
            for (int i = 0; i < Player.inventory.length; ++i) {
                Player.inventory[i] = in.readShort();
            }
            for (int i = 0; i < Player.ammoCounts.length; ++i) {
                Player.ammoCounts[i] = in.readShort();
            }
            for (int i = 0; i < Player.stats.values.length; ++i) {
                Player.stats.values[i] = in.readInt();
                Player.baseStats.values[i] = in.readInt();
            }
            Player.stats.equipped = in.readByte();
            in.readFully(Player.noteMask);
            in.readFully(Player.chapterResults);
            Player.gold = in.readInt();
            Player.unlockedWeapons = in.readInt();
            Player.abilityMask = in.readInt();
            Player.kills = in.readInt();
            Player.deaths = in.readInt();
            Player.saves = in.readInt();
            Player.experience = in.readInt();
            Player.enemiesKilled = in.readInt();
            Player.secretsFound = in.readInt();
            Player.totalTime = in.readInt();
            for (int i = 0; i < Player.counters.length; ++i) {
                Player.counters[i] = in.readInt();
            }
            Player.messageCount = in.readByte();
            for (int i = 0; i < Player.messageCount; ++i) {
                Player.messageIds[i] = in.readShort();
            }
            // This runs only after every field has been read. A failed read skips it, but the
            // fields read before the failure are already overwritten.
            Engine.checkpoint = Engine.chapter;
        }
        catch (Exception e) {
            // Failures are reported with code 33.
            App.reportError(e, 33);
        }
    }

    /** Writes record id of store, adding it when the store has fewer records. */
    static final void write(final String name, final int id, final byte[] data) throws RecordStoreException {
        // Opening with create set to true means the first save also makes the store.
        final RecordStore store = RecordStore.openRecordStore(name, true);
        // setRecord needs an existing id, and ids count from 1. For example, id 3 on a new empty
        // store first adds records 1, 2 and 3 as empty ones, then overwrites record 3.
        while (store.getNumRecords() < id) {
            store.addRecord(null, 0, 0);
        }
        store.setRecord(id, data, 0, data.length);
        store.closeRecordStore();
    }
}
