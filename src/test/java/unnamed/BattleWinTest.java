package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 7: stage 1's 孤魂 touches the hero, a battle starts, the hero wins by attacking; the exp
 * bars, the level-up and the rewards follow and the hero is back on the map.
 */
public class BattleWinTest {
    @Test
    public void monsterTouchStartsBattleWonByAttacks() {
        Play.toMainMenuPaid();
        Battles.loadStage1();
        Player2 hero = Player2.getInstance();
        GameState game = GameState.instance;
        hero.setExp(game.cumulativeScore(2) - 1); // one kill short of level 2
        int money = hero.getMoney();
        Battles.walkIntoMonster();
        ChaseEnemy monster = Battles.enemy(0);
        assertEquals(1, BattleController.enemyUnits.size());
        assertEquals(1000, monster.getSpriteType());
        assertEquals(2, BattleController.getInstance().menuIndex); // Attack is preselected
        while (GameState.battlePhase == 4) {
            Phone.press(Phone.FIRE); // Attack
            Phone.await("target cursor", 5, () -> Battles.state() == 4);
            Phone.press(Phone.FIRE); // the only enemy
            Phone.await("next turn or the end", 20, () -> GameState.battlePhase != 4 || Battles.state() == 2);
        }
        assertEquals(0, monster.getHp());
        Phone.await("exp bars", 10, () -> GameState.battlePhase == 6);
        assertEquals(0, game.expRewards[0][0]); // the hero's row
        assertEquals(1, game.expRewards[0][2]); // marked to level up
        assertNull(BattleController.playerUnits); // the battle is finished
        Phone.await("rewards", 10, () -> GameState.battlePhase == 8);
        assertEquals(2, hero.getLevel());
        assertEquals(money + game.battleDrops[0][0], hero.getMoney());
        assertTrue(game.battleDrops[0][0] >= 1 && game.battleDrops[0][0] <= 11);
        Phone.press(Phone.FIRE);
        Phone.await("back on the map", 10, () -> GameState.battlePhase == 0);
        assertEquals(1, GameState.mapId);
        assertFalse(monster.visible);
    }
}
