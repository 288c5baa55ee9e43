/**
 * The player: stats, inventory, weapons, notes, the messages log and the game's totals.
 * Inventory slots: 0-14 items (5-14 grant abilities 0-9), 16-17 usable from the inventory hub,
 * 18 the log, 19-23 key items, 25-27 treasures.
 */
public final class Player {
    public static final int chapterCount = 5;
    public static final Stats stats = new Stats();
    public static final Stats baseStats = new Stats();
    public static final short[] inventory = new short[28];
    public static int gold;
    public static int unlockedWeapons;
    public static final short[] ammoCounts = new short[8];
    public static int abilityMask;
    /** 4 bytes a note: title id, text id (bank 0), stat or -1, signed amount. */
    public static final byte[] noteData = {
        0, 1, 3, 1,
        2, 3, -1, 0,
        4, 5, 2, 10,
        6, 7, 9, 2,
        8, 9, -1, 0,
        10, 11, 1, 5,
        12, 13, 11, -1,
        14, 15, -1, 0,
    };
    /**
     * One bit a note, 8 to a byte: 4 bytes hold up to 32 notes, while noteData has 8.
     */
    public static final byte[] noteMask = new byte[4];
    public static int noteOffset;
    public static boolean newNote;
    // Ten lines keep the log menu inside the 50 items of the menu pool.
    public static final short[] messageIds = new short[10];
    public static int messageCount;
    public static int messagesSeen;
    /** Each chapter's objectives done, one bit an objective, recorded when it ends. */
    public static final byte[] chapterResults = new byte[chapterCount];
    public static final int[] progress = new int[2];
    public static int kills;
    public static int deaths;
    public static int saves;
    public static int experience;
    public static int enemiesKilled;
    public static int secretsFound;
    public static int totalTime;
    public static int sessionStart;
    public static int shotsFired;
    public static int shotsHit;
    public static int damageTaken;
    public static int healthUsed;
    public static int itemsUsed;
    /** 0 chapters done, 1 items used, 2 health restored, 3 weapon changes, 6 gold, 7 treasures. */
    public static final int[] counters = new int[8];
    public static boolean infiniteAmmo;
    public static boolean noClip;
    public static boolean oneHitKill;
    // Bank 4: chapter c's objectives are 5c+1 to 5c+5; chapter 3 has bonus objective 26.
    private static final int bonusChapter = 3;
    private static final int bonusObjective = 26;

    /** The starting kit. */
    public static final void reset() {
        for (int i = 0; i < Player.inventory.length; ++i) {
            Player.inventory[i] = 0;
        }
        for (int i = 0; i < Player.ammoCounts.length; ++i) {
            Player.ammoCounts[i] = 0;
        }
        for (int i = 0; i < 4; ++i) {
            Player.noteMask[i] = 0;
        }
        for (int i = 0; i < chapterCount; ++i) {
            Player.chapterResults[i] = 0;
        }
        // Stats 3 to 11 start at 10 in both sets; health and max health (0, 1) are not set here.
        for (int i = 3; i < 12; ++i) {
            Player.baseStats.values[i] = Player.stats.values[i] = 10;
        }
        Player.stats.values[2] = Player.baseStats.values[2] = 0;
        Engine.resetDifficulty();
        Player.inventory[0] = 2;
        Player.inventory[18] = 1;
        // Only bit 0 is set, so weapon 0 is unlocked; its ammo slot in the table is 0.
        Player.unlockedWeapons = 1;
        Player.stats.equipped = 0;
        Player.gold = 0;
        Player.abilityMask = 0;
        Player.newNote = false;
        Player.messageCount = Player.messagesSeen = 0;
        Player.kills = Player.deaths = Player.saves = Player.experience = 0;
        Player.enemiesKilled = Player.totalTime = 0;
        Player.sessionStart = App.playTime;
        for (int i = 0; i < Player.counters.length; ++i) {
            Player.counters[i] = 0;
        }
    }

    /** The starting kit and the first n weapons with ammo, for the level select. */
    public static final void prepare(final int n) {
        reset();
        // n may be at most 17, the number of rows in ItemData.weaponTable.
        for (int i = 0; i < n; ++i) {
            unlock(i);
        }
    }

    private static void unlock(final int weapon) {
        Player.unlockedWeapons |= 1 << weapon;
        final int slot = ItemData.weaponTable[weapon * 9 + 4];
        if (slot != 0) {
            // Ammo is set to 99, not added, so weapons sharing a slot leave it at 99.
            Player.ammoCounts[slot] = 99;
        }
    }

    /** Every item, weapon, ammo, ability and note, and some gold. */
    public static final void giveAll() {
        for (int i = 0; i < Player.inventory.length; ++i) {
            // Slots 15 and 24 stay empty. Slots 0-4 and 16-17 get three each; every other slot
            // gets one.
            if (i != 15 && i != 24) {
                Player.inventory[i] = (short)(i < 5 || i == 16 || i == 17 ? 3 : 1);
            }
        }
        // Ten ability bits, one for each of the ability slots 5-14.
        Player.abilityMask = 0x3FF;
        for (int i = 0; i < 17; ++i) {
            unlock(i);
        }
        for (int i = 0; i < Player.noteData.length / 4; ++i) {
            // Note i is bit i&7 of byte i>>3, so note 10 would be byte 1, bit 2.
            Player.noteMask[i >> 3] |= 1 << (i & 7);
        }
        Player.newNote = true;
        Player.gold += 500;
        // Gold and treasures given here also count in the totals.
        Player.counters[6] += 500;
        Player.counters[7] += 3;
    }

    public static final void equip(final int weapon) {
        // A locked weapon, or the one already equipped, changes nothing and is not counted.
        if ((Player.unlockedWeapons & 1 << weapon) != 0x0 && Player.stats.equipped != weapon) {
            Player.stats.equipped = weapon;
            ++Player.counters[3];
        }
    }

    /** Applies the item's effect and uses one up; false when there is none or nothing to do. */
    public static final boolean useItem(final int slot) {
        if (Player.inventory[slot] <= 0) {
            return false;
        }
        final int[] v = Player.stats.values;
        if (slot == 22) {
            // The key item opens the way in the third chapter only.
            if (Engine.chapter != 3) {
                return false;
            }
            // The key item raises no stat; it raises a world event and is still used up.
            World.pendingEvent = 1;
        }
        else {
            if (ItemData.effect(slot) < 0) {
                return false;
            }
            final int stat = ItemData.effectStat(slot);
            final int amount = ItemData.effectAmount(slot);
            if (stat < 0) {
                // Ammo items fill the equipped weapon's slot. A weapon with no ammo slot refuses,
                // and the item is kept.
                final int ammo = ItemData.weaponTable[Player.stats.equipped * 9 + 4];
                if (ammo == 0) {
                    return false;
                }
                Player.ammoCounts[ammo] += amount;
            }
            else {
                // Health stops at its maximum, armour at 200.
                final int max = stat == 0 ? v[1] : stat == 2 ? 200 : 1000;
                // Already at the cap: nothing happens and the item is kept.
                if (v[stat] >= max) {
                    return false;
                }
                // Health 90 of 100 with +25 becomes 100, yet the full 25 is added to healthUsed
                // and counters[2].
                v[stat] = Math.min(max, v[stat] + amount);
                if (stat == 0) {
                    Player.healthUsed += amount;
                    Player.counters[2] += amount;
                }
            }
        }
        // An item is used up only after its effect has been applied.
        --Player.inventory[slot];
        ++Player.itemsUsed;
        ++Player.counters[1];
        return true;
    }

    /** Pairs of objective text id (bank 4) and done flag, ending at -1. */
    public static final byte[] objectives(final int chapter, final boolean completed) {
        final int count = objectiveCount(chapter);
        // Two bytes per objective plus the -1 end: 11 bytes for a chapter, 13 for chapter 3.
        final byte[] result = new byte[count * 2 + 1];
        // For the chapter in play, the live World counters decide; any other chapter reads its
        // stored chapterResults bits.
        final boolean live = chapter == Engine.chapter && Engine.levelLoaded;
        // done[2] compares progress, so progress is refreshed first.
        updateProgress();
        final boolean[] done = {
            World.enemiesKilled >= World.enemyCount,
            World.secretsFound >= World.secretCount,
            Player.progress[0] >= Player.progress[1],
            World.itemsFound >= World.itemCount,
            World.counters[9] >= World.counters[10],
            World.deathCount == 0,
        };
        for (int i = 0; i < count; ++i) {
            // Chapters count from 1: chapter 2 lists objectives 6-10, and chapter 3's sixth is 26.
            result[i * 2] = (byte)(i < 5 ? (chapter - 1) * 5 + 1 + i : Player.bonusObjective);
            // completed marks every objective done.
            final boolean flag = completed || (live ? done[i] : (Player.chapterResults[chapter - 1] & 1 << i) != 0x0);
            result[i * 2 + 1] = (byte)(flag ? 1 : 0);
        }
        result[count * 2] = -1;
        return result;
    }

    private static int objectiveCount(final int chapter) {
        return chapter == Player.bonusChapter ? 6 : 5;
    }

    /** Two bytes a chapter: objectives done and objectives in all. */
    public static final byte[] chapterScores() {
        // Index c holds chapter c+1, so chapter 3 is at bytes 4 and 5.
        final byte[] scores = new byte[chapterCount * 2];
        for (int c = 0; c < chapterCount; ++c) {
            final int count = objectiveCount(c + 1);
            for (int i = 0; i < count; ++i) {
                if ((Player.chapterResults[c] & 1 << i) != 0x0) {
                    ++scores[c * 2];
                }
            }
            scores[c * 2 + 1] = (byte)count;
        }
        return scores;
    }

    /** 1000 an objective done, 10 an enemy, 100 a secret. */
    public static final int score() {
        final byte[] scores = chapterScores();
        // 12 enemies, 2 secrets and 7 objectives give 120 + 200 + 7000 = 7320.
        int score = 10 * Player.enemiesKilled + 100 * Player.secretsFound;
        for (int c = 0; c < chapterCount; ++c) {
            score += 1000 * scores[c * 2];
        }
        return score;
    }

    public static final void updateProgress() {
        Player.progress[0] = World.chapterProgress;
        Player.progress[1] = World.progressTotal;
    }

    /** Marks the chapter done and finishes the level. */
    public static final void skipChapter(final int chapter) {
        Engine.chapter = chapter;
        Engine.finishLevel(true);
    }

    /** Minutes and seconds, with hours in front once there are any. */
    public static final void formatTime(final int ms, final Text text) {
        text.setLength(0);
        // 3725000 ms gives "1:02:05" and 65000 ms gives "1:05"; minutes are padded only when hours
        // are shown.
        final int seconds = ms / 1000;
        if (seconds >= 3600) {
            text.appendNumber(seconds / 3600).append(':');
            pad(seconds / 60 % 60, text);
        }
        else {
            text.appendNumber(seconds / 60);
        }
        text.append(':');
        pad(seconds % 60, text);
    }

    private static void pad(final int n, final Text text) {
        if (n < 10) {
            text.append('0');
        }
        text.appendNumber(n);
    }

    public static final void appendStatName(final int stat, final Text text) {
        // Stat names are bank 5 strings from 280: armour, stat 2, is 282.
        Text.load(5, 280 + stat, text);
    }

    static final void addMessage(final int id) {
        // A full log drops its oldest line.
        if (Player.messageCount == Player.messageIds.length) {
            // The oldest line, at index 0, is dropped. messagesSeen falls by one so the remaining
            // lines keep their seen state.
            System.arraycopy(Player.messageIds, 1, Player.messageIds, 0, Player.messageCount - 1);
            --Player.messageCount;
            Player.messagesSeen = Math.max(0, Player.messagesSeen - 1);
        }
        Player.messageIds[Player.messageCount++] = (short)id;
    }

    /** Chapter start messages are the important ones. */
    public static final boolean isMessageImportant(final int i) {
        final int id = Player.messageIds[i];
        // Ids from Engine.chapterMessage to Engine.chapterMessage + 4 count as important.
        return id >= Engine.chapterMessage && id < Engine.chapterMessage + chapterCount;
    }

    public static final boolean isMessageNew(final int i) {
        // The log is oldest first, so lines below messagesSeen have been seen.
        return i >= Player.messagesSeen;
    }
}
