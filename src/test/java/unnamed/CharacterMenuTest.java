package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: the right soft key opens the character menu; its tabs draw, an item is used from it, back leaves it. */
public class CharacterMenuTest {
    @Test
    public void characterMenuOpensShowsThePartyAndCloses() {
        HudPlay.toMainMenu();
        HudPlay.loadSave(1, 100, 38, 38, 3, 3101);
        Player2 hero = Player2.getInstance();
        hero.setHp(5); // a hurt hero, to use the herb on (test setup)
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("character menu", 5, () -> GameState.inputLocked && Cursor.phase == 0);
        // status, equipment, items, skills, quests: each tab draws; RIGHT wraps back to status
        for (int tab = 0; tab < 5; tab++) {
            assertEquals(tab, Cursor.selectedTab);
            HudPlay.drawMenu();
            int next = (tab + 1) % 5;
            Phone.await("tab " + next, 5, () -> { Phone.press(Phone.RIGHT); return Cursor.selectedTab == next; });
        }
        // items tab: the herb, then the member it heals
        Phone.press(Phone.RIGHT, 2);
        Phone.await("items tab", 5, () -> Cursor.selectedTab == 2);
        Phone.press(Phone.FIRE);
        Phone.await("member choice", 5, () -> Cursor.phase == 3);
        HudPlay.drawMenu();
        Phone.press(Phone.FIRE);
        Phone.await("herb used", 5, () -> DataManager.getInstance().getItemCount((short) 3101) == 0);
        assertEquals(hero.getMaxHp(), hero.getHp());
        Phone.await("back to the tabs", 5, () -> Cursor.phase == 0);
        // back leaves the menu, and the keys move the hero again
        Phone.await("menu left", 5, () -> { Phone.press(Phone.RIGHT_SOFT); return !GameState.inputLocked; });
        assertEquals(-1, Cursor.phase);
        HudPlay.walk(Phone.LEFT, 37, 39);
        assertFalse(GameState.inputLocked);
        assertTrue(GameState.getState() == 7);
    }
}
