package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 7: the battle item menu (Item, a herb, a party member), left once with back, then used. */
public class BattleItemTest {
    @Test
    public void herbUsedInBattleHeals() {
        Play.toMainMenuPaid();
        Play.loadNew(1, 100, 38, 38, 3, 3101); // stage 1, a herb in the bag
        Player2 hero = Player2.getInstance();
        hero.setHp(5); // a hurt hero (test setup)
        BattleController bc = BattleController.getInstance();
        // the 孤魂 patrols west of the hero
        Phone.await("battle", 20, () -> { Phone.press(Phone.LEFT); return GameState.battlePhase != 0; });
        Phone.await("command menu", 20, () -> GameState.battlePhase == 4 && bc.actorIndex == 0 && !bc.actionPending);
        Phone.await("Item", 5, () -> { Phone.press(Phone.RIGHT); return bc.menuIndex == 3; });
        Phone.press(Phone.FIRE);
        Phone.await("item menu", 5, () -> Cursor.itemMenuActive && Cursor.itemMenuMode == 1);
        Phone.press(Phone.RIGHT_SOFT); // back: to the commands, nothing used
        Phone.await("commands again", 5, () -> !Cursor.itemMenuActive && !BattleController.itemMenuShown && !bc.actionPending);
        assertEquals(1, DataManager.getInstance().getItemCount((short) 3101));
        Phone.press(Phone.FIRE);
        Phone.await("item menu", 5, () -> Cursor.itemMenuActive && Cursor.itemMenuMode == 1);
        Phone.press(Phone.FIRE);
        Phone.await("party member", 5, () -> Cursor.itemMenuMode == 2);
        Phone.press(Phone.FIRE);
        Phone.await("herb used", 5, () -> DataManager.getInstance().getItemCount((short) 3101) == 0);
        assertFalse(Cursor.itemMenuActive);
        assertEquals(0, Cursor.targetIndex);
        Phone.await("healed", 5, () -> hero.getHp() == hero.getMaxHp());
    }
}
