/** The weapon table and the effects of the usable items. */
public final class ItemData {
    /** 9 bytes a weapon: damage, rate, range, spread, ammo slot (0: none), pickup, 3 spare. */
    public static final byte[] weaponTable = {
        4, 3, 2, 0, 0, 0, 0, 0, 0,
        8, 4, 6, 1, 1, 12, 0, 0, 0,
        10, 6, 5, 2, 1, 12, 0, 0, 0,
        14, 2, 4, 6, 2, 8, 0, 0, 0,
        12, 8, 7, 2, 3, 30, 0, 0, 0,
        18, 3, 9, 1, 4, 6, 0, 0, 0,
        20, 2, 5, 4, 2, 8, 0, 0, 0,
        6, 9, 3, 3, 3, 40, 0, 0, 0,
        25, 1, 10, 0, 4, 5, 0, 0, 0,
        30, 1, 6, 5, 5, 3, 0, 0, 0,
        9, 5, 8, 1, 1, 12, 0, 0, 0,
        16, 4, 6, 2, 6, 10, 0, 0, 0,
        22, 3, 7, 3, 6, 10, 0, 0, 0,
        5, 7, 2, 0, 0, 0, 0, 0, 0,
        35, 1, 9, 2, 7, 2, 0, 0, 0,
        28, 2, 8, 2, 5, 3, 0, 0, 0,
        60, 1, 10, 0, 7, 1, 0, 0, 0,
    };
    /** Usable items: slot, stat it raises, amount. */
    private static final byte[] effects = {
        0, 0, 25,
        1, 0, 50,
        2, 2, 50,
        3, -1, 20,
        4, 3, 1,
        16, 2, 25,
        17, 0, 10,
    };
    public static boolean showHitboxes;

    /** The row of slot in effects, or -1 when it has no effect. */
    static final int effect(final int slot) {
        // Rows are 3 bytes long, and the first row that matches wins, so a slot listed twice uses
        // its first row.
        for (int i = 0; i < ItemData.effects.length; i += 3) {
            if (ItemData.effects[i] == slot) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The slot must have a row in effects; see effect.
     */
    static final int effectStat(final int slot) {
        return ItemData.effects[effect(slot) + 1];
    }

    static final int effectAmount(final int slot) {
        return ItemData.effects[effect(slot) + 2];
    }

    /** The weapon's figures; the caller releases the Text. */
    public static final Text weaponDetails(final int weapon) {
        final Text text = Text.obtain();
        final int base = weapon * 9;
        // Placeholders are numbered after any arguments already pushed; with an empty stack,
        // damage is {0}, rate {1} and range {2}.
        Text.pushArg(ItemData.weaponTable[base]);
        Text.pushArg(ItemData.weaponTable[base + 1]);
        Text.pushArg(ItemData.weaponTable[base + 2]);
        Text.load(2, 110, text);
        return text;
    }

    /** What using the item does; the caller releases the Text. */
    public static final Text itemDetails(final int slot) {
        final Text text = Text.obtain();
        final Text name = Text.obtainSmall();
        final int stat = effectStat(slot);
        // A stat of -1 refills ammo (see Player.useItem) and takes its name from string 112 of
        // bank 2.
        if (stat < 0) {
            Text.load(2, 112, name);
        }
        else {
            Player.appendStatName(stat, name);
        }
        Text.pushArg(effectAmount(slot));
        Text.pushArg(name);
        // pushArg copied the name, so it can be released before the string is loaded.
        name.release();
        Text.load(2, 111, text);
        return text;
    }
}
