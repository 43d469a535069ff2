package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Job 8: the right soft key opens the character menu. Its five tabs draw; a weapon from the bag is
 * worn and an herb is used from it; back leaves it and the hero walks again.
 */
public class CharacterMenuTest {
    @Test
    public void characterMenuShowsThePartyAndIsLeft() {
        Play.toMainMenuPaid();
        Play.loadNew(1, 100, 38, 38, 3, 3101, 1102); // stage 1; an herb and a 猎魔刀 in the bag
        Player2 hero = Player2.getInstance();
        DataManager dm = DataManager.getInstance();
        hero.setHp(5); // a hurt hero, to use the herb on (test setup)
        int attack = hero.getAttackPower();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("character menu", 5, () -> GameState.hudMenuOpen && Cursor.menuMode == 0 && Cursor.selectedTab == 0);
        Play.drawMenu();
        // equipment: the hero, the weapon slot, the 猎魔刀 in place of the 猎刀 (1101)
        nextTab(1);
        Phone.press(Phone.FIRE);
        Phone.await("slot choice", 5, () -> Cursor.menuMode == 1);
        Phone.press(Phone.FIRE);
        Phone.await("weapon choice", 5, () -> Cursor.menuMode == 2);
        Play.drawMenu();
        Phone.press(Phone.FIRE);
        Phone.await("worn", 5, () -> dm.equippedSlots[0][0] == 1102);
        assertEquals(1101, dm.weaponSlots[0][0]);
        assertEquals(attack + 12, hero.getAttackPower());
        assertEquals(5, hero.getHp());
        Phone.await("tabs again", 5, () -> { Phone.press(Phone.RIGHT_SOFT); return Cursor.menuMode == 0; });
        // items: the herb, then the member it heals
        nextTab(2);
        Phone.press(Phone.FIRE);
        Phone.await("member choice", 5, () -> Cursor.menuMode == 3);
        Play.drawMenu();
        Phone.press(Phone.FIRE);
        Phone.await("herb used", 5, () -> dm.getItemCount((short) 3101) == 0);
        assertEquals(hero.getMaxHp(), hero.getHp());
        Phone.await("tabs again", 5, () -> Cursor.menuMode == 0);
        nextTab(3); // skills
        nextTab(4); // quests
        // back leaves the menu, and the keys move the hero again
        Phone.await("menu left", 5, () -> { Phone.press(Phone.RIGHT_SOFT); return !GameState.hudMenuOpen; });
        assertEquals(-1, Cursor.menuMode);
        Play.walk(Phone.LEFT, 37, 39);
        assertFalse(GameState.hudMenuOpen);
    }

    private static void nextTab(int tab) {
        Phone.await("tab " + tab, 5, () -> { Phone.press(Phone.RIGHT); return Cursor.selectedTab == tab; });
        Play.drawMenu();
    }
}
