package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 4: behind the gate, 读取存档 → 读取记录 shows the slot's timestamp, and the slot loads its
 * map, the hero's tile, the party, money, skills, quest log and inventory. The save is written
 * with the game's own save methods, then forgotten in memory before it is loaded.
 */
public class LoadSaveTest {
    @Test
    public void loadScreenLoadsTheSavedSlot() {
        Play.toMainMenuPaid();
        GameState g = GameState.instance;
        GameState.partySlots[1][0] = 1;
        int[] jing = {2, 50, 40, 30, 30, 0, 0, 20, 30, 10, 10, 20, 10, 5, 0};
        System.arraycopy(jing, 0, g.partyStats[1], 0, jing.length);
        g.skillStates[0][3][1] = 1;
        SkillManager.getInstance().addStoryEntry((short) 0, (short) 0, (short) 0);
        DataManager.getInstance().addItem((short) 3101);
        DataManager.getInstance().addItem((short) 3101);
        Play.write(1, 1, 101, 36, 40, 777);
        String stamp = GameState.saveNames[1];
        g.clearSkills();
        DataManager.getInstance().clearSlots();
        SkillManager.getInstance().reset();
        GameState.partySlots[1][0] = -1;

        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.await("load screen", 5, () -> GameState.getState() == 17);
        Phone.press(Phone.DOWN);
        assertEquals(1, GameState.saveSlot);
        assertEquals(stamp, GameState.saveNames[GameState.saveSlot]);
        Phone.press(Phone.FIRE);
        Phone.await("in game", 40, () -> GameState.getState() == 7);

        Player2 hero = Player2.getInstance();
        assertEquals(1, GameState.mapId);
        assertEquals(101, GameState.storyProgress);
        assertEquals(36, hero.getTileX());
        assertEquals(40, hero.getTileY());
        assertEquals(777, hero.getMoney());
        assertEquals(3, hero.level);
        assertEquals(1, hero.skillTable[3][10]);
        assertTrue(ActorRegistry.getInstance().actors.contains(SkillSprite.getInstance()));
        assertEquals(40, SkillSprite.getInstance().getHp());
        assertEquals(0, SkillManager.getInstance().storyEntries[0][0]);
        assertEquals(2, DataManager.getInstance().getItemCount((short) 3101));
    }
}
