package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: the hero casts 烈风斩 (skill 6001, row 0) from the skill menu on the 孤魂 and wins. */
public class BattleSkillTest {
    @Test
    public void skillOnTheEnemyWinsTheBattle() {
        Battles.toMainMenu();
        Battles.loadStage1();
        Player2 hero = Player2.getInstance();
        short[] row = hero.findSkillRow(6001);
        int uses = row[9];
        Battles.walkIntoMonster();
        int mp = hero.getMp();
        BattleController battle = BattleController.getInstance();
        Phone.press(Phone.LEFT);
        assertEquals(1, battle.menuIndex);
        Phone.press(Phone.FIRE);
        Phone.await("skill menu", 5, () -> Battles.state() == 9 && Cursor.skillMenuActive);
        Phone.press(Phone.FIRE); // the first learned skill, 6001
        Phone.await("target choice", 5, () -> Battles.state() == 5);
        assertEquals(0, battle.attackType);
        assertEquals(0, battle.cursorUnit);
        Phone.press(Phone.FIRE);
        Phone.await("the victory", 20, () -> GameState.activeMenuItem == 5);
        assertEquals(0, Battles.enemy(0).getHp());
        assertEquals(mp - row[5], hero.getMp());
        assertEquals(uses + 1, row[9]);
        Phone.await("exp bars", 10, () -> GameState.activeMenuItem == 6);
        Phone.await("rewards", 10, () -> GameState.activeMenuItem == 8);
        Phone.press(Phone.FIRE);
        Phone.await("back on the map", 10, () -> GameState.activeMenuItem == 0);
        assertTrue(hero.getExp() > GameState.instance.cumulativeScore(1));
    }
}
