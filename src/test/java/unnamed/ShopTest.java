package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 15: the shopkeeper offers his StoryScript.shopStock list; a purchase takes the money, one beyond it is refused. */
public class ShopTest {
    @Test
    public void shopSellsForMoneyAndRefusesWithoutIt() {
        Play.toMainMenuPaid();
        Play.loadNew(5, 0, 20, 20, 2); // the town, where one arrives from stage 1; a new hero has 10 money
        Player2 hero = Player2.getInstance();
        DataManager dm = DataManager.getInstance();
        Play.walk(Phone.DOWN, 22, 22); // next to the shopkeeper (2201)
        Phone.press(Phone.FIRE);
        Phone.await("shop", 5, () -> GameState.hudMenuOpen && Cursor.menuMode == 10);
        assertEquals(0, Cursor.selectedTab);
        Play.drawMenu();
        // equipment tab, first row 猎魔刀 (1102) at 380: refused
        Phone.press(Phone.FIRE);
        Phone.sleep(500);
        assertEquals(10, hero.getMoney());
        assertEquals(0, dm.weaponSlots[0][0]);
        // consumables tab, first row 3101 at 10: bought
        Phone.await("consumables tab", 5, () -> { Phone.press(Phone.RIGHT); return Cursor.selectedTab == 1; });
        Play.drawMenu();
        Phone.press(Phone.FIRE);
        Phone.await("purchase", 5, () -> hero.getMoney() == 0);
        assertEquals(1, dm.getItemCount((short) 3101));
        // the same again, now with no money: refused
        Phone.sleep(1500);
        Phone.press(Phone.FIRE);
        Phone.sleep(500);
        assertEquals(1, dm.getItemCount((short) 3101));
        assertEquals(0, hero.getMoney());
        Phone.await("shop left", 5, () -> { Phone.press(Phone.RIGHT_SOFT); return !GameState.hudMenuOpen; });
        assertEquals(-1, Cursor.menuMode);
    }
}
