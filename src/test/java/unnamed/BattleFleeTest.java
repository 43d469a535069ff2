/*
 * Starts a stage-1 battle by walking into the monster, picks command 4 and confirms it, then
 * checks that the battle ends on map 1 with the monster still visible, its graceTicks between 1
 * and 30, and the hero's HP unchanged.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: the hero flees from the 孤魂: back on the map, the monster stunned for a while. */
public class BattleFleeTest {
    @Test
    public void fleeReturnsToTheMap() {
        Play.toMainMenuPaid();
        Battles.loadStage1();
        Battles.walkIntoMonster();
        ChaseEnemy monster = Battles.enemy(0);
        int hp = Player2.getInstance().getHp();
        // Attack is preselected at index 2, so two presses right reach index 4.
        Phone.press(Phone.RIGHT, 2);
        assertEquals(4, BattleController.getInstance().menuIndex);
        Phone.press(Phone.FIRE);
        Phone.await("back on the map", 10, () -> GameState.battlePhase == 0);
        assertNull(BattleController.playerUnits);
        assertEquals(1, GameState.mapId);
        assertTrue(monster.visible);
        assertTrue(monster.graceTicks > 0 && monster.graceTicks <= 30);
        assertEquals(hp, Player2.getInstance().getHp());
    }
}
