/**
 * The player's stats: 0 health, 1 max health, 2 armour, 3 strength, 4 accuracy, 5 agility,
 * 6 defence, 7 speed, 8 luck, 9 stamina, 10 regeneration, 11 focus; and the equipped weapon.
 */
public final class Stats {
    public final int[] values = new int[12];
    public int equipped;

    public final int get(final int stat) {
        // stat is an index from 0 to 11 as listed above; other values throw
        // ArrayIndexOutOfBoundsException.
        return this.values[stat];
    }
}
