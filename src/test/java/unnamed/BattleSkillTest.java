package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 7: the hero's skills from the skill menu: 护体罡气 (6042) on himself, then 烈风斩 (6001)
 * on the 孤魂, which wins the battle. Each costs its MP and counts a use; the menu row is the
 * skill that is cast.
 */
public class BattleSkillTest {
    @Test
    public void selfBuffThenSkillOnTheEnemyWins() {
        Play.toMainMenuPaid();
        Battles.loadStage1();
        Player2 hero = Player2.getInstance();
        hero.setMaxMp(14); // enough for both skills (8 + 6); MP does not come back in battle
        hero.setMp(14);
        Battles.walkIntoMonster();
        BattleController battle = BattleController.getInstance();
        short[] guard = hero.findSkillRow(6042);
        short[] slash = hero.findSkillRow(6001);

        int mp = hero.getMp();
        openSkillMenu(battle);
        Phone.press(Phone.DOWN, 2); // 烈风斩, 风卷残云, 护体罡气: the learned rows
        Phone.press(Phone.FIRE); // on himself: no target to choose
        Phone.await("the cast", 10, () -> Battles.state() == 1);
        assertTrue(hero.buffIds[0] == 6042 || hero.buffIds[1] == 6042);
        assertEquals(mp - guard[5], hero.getMp());
        assertEquals(1, guard[9]);

        Battles.awaitCommand();
        mp = hero.getMp();
        openSkillMenu(battle);
        Phone.press(Phone.FIRE); // 烈风斩
        Phone.await("target choice", 5, () -> Battles.state() == 5);
        assertEquals(0, battle.cursorUnit);
        Phone.press(Phone.FIRE);
        Phone.await("the victory", 20, () -> GameState.battlePhase == 5);
        assertEquals(0, Battles.enemy(0).getHp());
        assertEquals(mp - slash[5], hero.getMp());
        assertEquals(1, slash[9]);
        Phone.await("rewards", 20, () -> GameState.battlePhase == 8);
        Phone.press(Phone.FIRE);
        Phone.await("back on the map", 10, () -> GameState.battlePhase == 0);
    }

    private static void openSkillMenu(BattleController battle) {
        Phone.press(Phone.LEFT);
        assertEquals(1, battle.menuIndex);
        Phone.press(Phone.FIRE);
        Phone.await("skill menu", 5, () -> Battles.state() == 9 && Cursor.skillMenuActive);
    }
}
