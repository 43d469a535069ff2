package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 7: a hero left with 1 HP meets a tough 孤魂. Defend cuts its blow to a fifth (here 0);
 * after that he attacks until a blow fells him: game over, and confirm returns to the main menu.
 */
public class BattleLostTest {
    @Test
    public void defeatEndsInGameOverAndTheMainMenu() {
        Play.toMainMenuPaid();
        Battles.loadStage1();
        Player2 hero = Player2.getInstance();
        hero.setHp(1);
        Battles.walkIntoMonster();
        ChaseEnemy monster = Battles.enemy(0);
        monster.setMaxHp(999);
        monster.setHp(999);
        BattleController battle = BattleController.getInstance();
        Phone.press(Phone.LEFT, 2);
        assertEquals(0, battle.menuIndex);
        Phone.press(Phone.FIRE); // Defend
        Phone.await("the guard", 5, () -> Battles.state() == 1);
        assertEquals(100, hero.buffIds[0]);
        Phone.await("the 孤魂's blow", 10, () -> Battles.state() == 7);
        Phone.await("next turn", 20, () -> Battles.state() == 2);
        assertEquals(1, hero.getHp());
        while (GameState.battlePhase == 4) {
            Phone.press(Phone.FIRE); // Attack
            Phone.await("target cursor", 5, () -> Battles.state() == 4);
            Phone.press(Phone.FIRE);
            Phone.await("next turn or the end", 20, () -> GameState.battlePhase != 4 || Battles.state() == 2);
        }
        assertEquals(20, GameState.battlePhase); // game over
        assertEquals(3, hero.getMode());
        assertEquals(0, hero.getHp());
        assertTrue(monster.getHp() > 0);
        Phone.await("the prompt", 10, () -> GameState.stepCounter > 25);
        Phone.press(Phone.FIRE);
        Phone.await("main menu", 10, () -> GameState.getState() == 6);
        assertEquals(0, GameState.battlePhase);
    }
}
