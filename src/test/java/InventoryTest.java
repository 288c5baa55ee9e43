import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pause menu and everything it opens, after the give-all cheat. */
public class InventoryTest {
    /** Opens the pause menu and selects row (its cursor starts on row 1). */
    private static void pause(final int row) throws Exception {
        // The cursor starts on row 1: higher rows take DOWN presses and row 0 takes one UP.
        Phone.press(Phone.SOFT_LEFT);
        for (int i = 1; i < row; ++i) {
            Phone.press(Phone.DOWN);
        }
        if (row == 0) {
            Phone.press(Phone.UP);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void pauseMenuAndInventory() throws Exception {
        Phone.toMainMenu();
        // Three selections lead from the main menu to the play state, 3.
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals(3, Engine.state);
        Phone.press(Phone.SOFT_LEFT);
        // 4332 is the give-all cheat; its 500 gold confirms that it ran.
        Phone.type("4332");
        assertEquals(500, Player.gold);
        Phone.press(Phone.BACK);
        // The hub puts the usable slots 16-17 after its third row.
        pause(1);
        assertEquals(70, MenuScreen.currentMenu);
        assertEquals("Repair kit 3", Phone.label(4) + " " + Phone.value(4));
        assertEquals("Key items", Phone.label(6));
        // Weapons: ammo beside each, the equipped one marked; select equips and resumes.
        Phone.press(Phone.FIRE);
        assertEquals(71, MenuScreen.currentMenu);
        assertEquals("Knife", Phone.label(2));
        assertEquals(0x420, MenuScreen.items[2].flags);
        // Row 3 shows the Pistol's ammo as its value.
        assertEquals("99", Phone.value(3));
        // Selecting row 3, the Pistol, equips weapon 1.
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(1, Player.stats.equipped);
        assertEquals(3, Engine.state);
        // The cursor comes back; the Sun lance disables every other weapon.
        pause(1);
        Phone.press(Phone.FIRE);
        assertEquals("Pistol", Phone.label(MenuScreen.selectedItem));
        // Two UP presses from the Pistol reach row 1, the Sun lance, weapon 16.
        Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(16, Player.stats.equipped);
        pause(1);
        Phone.press(Phone.FIRE);
        // With the lance equipped, the Pistol row carries flag 0x4.
        assertEquals(4, MenuScreen.items[3].flags & 0x4);
        // The left soft key opens a weapon's detail page with its figures.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(69, MenuScreen.currentMenu);
        assertTrue(Phone.rows().contains("Damage 60"));
        Phone.press(Phone.BACK, Phone.BACK);
        // Items: the use prompt; a full medkit cannot be used, the vest can.
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(73, MenuScreen.currentMenu);
        Phone.press(Phone.FIRE);
        assertEquals(75, MenuScreen.currentMenu);
        assertEquals("Use Medkit?", Phone.label(0));
        // The medkit is full, so notice 77 appears and nothing is used.
        Phone.press(Phone.FIRE);
        assertEquals(77, MenuScreen.currentMenu);
        Phone.press(Phone.FIRE);
        assertEquals(73, MenuScreen.currentMenu);
        // The vest is used: armour reaches 50 and 2 vests remain.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertEquals(50, Player.stats.get(2));
        assertEquals(2, Player.inventory[2]);
        assertEquals(73, MenuScreen.currentMenu);
        // An ability item's detail page names its ability.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SOFT_LEFT);
        assertTrue(Phone.rows().contains("Sprint"));
        Phone.press(Phone.BACK, Phone.BACK);
        // Key items: the detonator's use page has nothing to work on in chapter 1.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(74, MenuScreen.currentMenu);
        assertEquals("Detonator", Phone.label(4));
        // Three DOWN presses from row 1 reach the Detonator on row 4.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertEquals(78, MenuScreen.currentMenu);
        Phone.press(Phone.FIRE, Phone.BACK);
        // Gold and treasure.
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(72, MenuScreen.currentMenu);
        assertEquals("Gold 500", Phone.label(1) + " " + Phone.value(1));
        assertEquals("Crown", Phone.label(4));
        Phone.press(Phone.BACK, Phone.BACK, Phone.BACK);
        // The log, its chapter start marked important.
        pause(2);
        assertEquals(45, MenuScreen.currentMenu);
        assertTrue(Phone.rows().contains("Important:"));
        assertEquals("The Harbour", Phone.label(0));
        Phone.press(Phone.BACK, Phone.BACK);
        // Notes: the first read shows the stat reward, once.
        pause(4);
        assertEquals(53, MenuScreen.currentMenu);
        Phone.press(Phone.FIRE);
        assertEquals(54, MenuScreen.currentMenu);
        // '|' marks a line break in the note text, so the test turns it into a space before
        // matching.
        assertTrue(Phone.label(0).replace('|', ' ').contains("You gain +1 Strength for 30 minutes."));
        assertFalse(Player.newNote);
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals(53, MenuScreen.currentMenu);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        // A second read of a note shows no reward line.
        assertFalse(Phone.label(0).contains("You gain"));
        Phone.press(Phone.BACK, Phone.BACK, Phone.BACK);
        // Stats, chapter scores with a chapter's objectives, abilities, high scores.
        pause(6);
        assertEquals("Armour 50/200", Phone.label(5) + " " + Phone.value(5));
        Phone.press(Phone.BACK, Phone.BACK);
        pause(5);
        assertEquals("The Old Town", Phone.label(2));
        // Chapter 2 has 5 objectives and none is done yet.
        assertEquals("0/5", Phone.value(2));
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(33, MenuScreen.currentMenu);
        assertTrue(Phone.rows().contains("Clear the old town"));
        Phone.press(Phone.BACK, Phone.BACK, Phone.BACK);
        pause(9);
        assertEquals(46, MenuScreen.currentMenu);
        assertEquals("Boots Sprint", Phone.label(2) + " " + Phone.value(2));
        Phone.press(Phone.BACK, Phone.BACK);
        pause(10);
        assertEquals(55, MenuScreen.currentMenu);
        Phone.press(Phone.FIRE);
        assertEquals(3, Engine.state);
        // In-game help, options, and Resume.
        pause(8);
        Phone.press(Phone.FIRE);
        assertEquals(37, MenuScreen.currentMenu);
        Phone.press(Phone.BACK, Phone.BACK, Phone.BACK);
        pause(7);
        assertEquals(34, MenuScreen.currentMenu);
        assertEquals(35, MenuScreen.items[3].param);
        // Seven UP presses take the cursor from Options on row 7 to Resume on row 0.
        Phone.press(Phone.BACK, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(3, Engine.state);
        // Fewer items than the cursor saved on the Boots row: it comes back on the last item, and
        // once that one is used up, on the item above it.
        synchronized (App.game) {
            // Slots 3 to 14 are emptied and one vest is left in slot 2.
            for (int i = 3; i < 15; ++i) {
                Player.inventory[i] = 0;
            }
            Player.inventory[2] = 1;
        }
        pause(1);
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals("Armour vest", Phone.label(MenuScreen.selectedItem));
        Phone.press(Phone.FIRE, Phone.FIRE);
        assertEquals(73, MenuScreen.currentMenu);
        assertEquals("Large medkit", Phone.label(MenuScreen.selectedItem));
    }
}
