package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 14: the innkeeper's dialog, then "休息中": the party's HP and MP refill. */
public class InnTest {
    @Test
    public void innkeeperRestsTheParty() {
        Play.toMainMenuPaid();
        Play.loadNew(41, 0, 12, 12, 2); // the inn, where one arrives from the town
        Player2 hero = Player2.getInstance();
        hero.setHp(5); // a worn-out hero (test setup)
        hero.setMp(0);
        Phone.press(Phone.FIRE); // the innkeeper stands next to the door
        Phone.await("innkeeper's dialog", 5, () -> GameState.dialogOpen && GameState.dialogAction == 1);
        assertEquals(5, hero.getHp());
        Phone.press(Phone.FIRE); // closes the dialog; the rest follows
        Phone.await("rest over", 10, () -> GameState.instance.hud.restPhase == 0 && !GameState.innResting
                && !GameState.dialogOpen);
        assertEquals(hero.getMaxHp(), hero.getHp());
        assertEquals(hero.getMaxMp(), hero.getMp());
        assertTrue(hero.getMp() > 0);
        assertEquals(0, GameState.dialogAction);
    }
}
