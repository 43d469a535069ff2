package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 2, 3 and 6, in one JVM: the new adventure to the purchase gate, which stays unpaid; then,
 * behind the gate, the autosave it left is loaded and stage 1's chest and area row and the town's
 * villager are played. The second test plays the prologue itself when run alone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
    private static boolean started;

    private static void toMainMenu() {
        if (started) {
            return;
        }
        started = true;
        Play.toMainMenu("app.GameMidlet", Phone.LEFT_SOFT);
    }

    /**
     * 新的冒险 from the main menu up to the purchase form, played as a player does: the crawl is
     * skipped, confirm pages the dialogs, the battle is won by Attack. seen: the dialogs of events
     * 1 and 3, the letterbox around them, the battle, its rewards.
     */
    private static SmsPromoForm newAdventureToGate(boolean[] seen) {
        assertEquals((byte) 0, Phone.field(GameState.instance, "menuIndex"));
        Phone.press(Phone.FIRE);
        Phone.await("prologue crawl", 20, () -> GameState.getState() == 21);
        assertEquals(44, GameState.mapId);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("序章 card", 5, () -> GameState.getState() == 22);
        Phone.await("stage 1", 120, () -> {
            assertFalse("the hero stays hidden in the prologue", GameState.mapId == 44 && Player2.getInstance().visible);
            if (GameState.dialogOpen) {
                seen[0] |= GameState.storyProgress == 1;
                seen[1] |= GameState.storyProgress == 3;
                seen[2] |= GameState.storyProgress == 3 && Cursor.letterboxSize > 0;
                Phone.press(Phone.FIRE);
            } else if (GameState.battlePhase == 4) {
                seen[3] = true;
                Phone.press(BattleController.getInstance().menuIndex != 2 ? Phone.RIGHT : Phone.FIRE);
            } else if (GameState.battlePhase == 8) {
                seen[4] = true;
                Phone.press(Phone.FIRE);
            }
            return GameState.mapId == 1;
        });
        assertEquals(100, GameState.storyProgress);
        Phone.await("autosave", 10, () -> !GameState.saveNames[0].equals("空"));
        Phone.await("第一章 card", 10, () -> GameState.getState() == 22);
        Phone.await("purchase form", 10, () -> Phone.current() instanceof SmsPromoForm);
        return (SmsPromoForm) Phone.current();
    }

    private static String text(Form form) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < form.size(); i++) {
            sb.append(((StringItem) form.get(i)).getText());
        }
        return sb.toString();
    }

    @Test
    public void a_newAdventureReachesThePurchaseGateWhichStaysUnpaid() {
        toMainMenu();
        // no save yet: the menu skips 读取存档
        Phone.press(Phone.DOWN);
        assertEquals((byte) 2, Phone.field(GameState.instance, "menuIndex"));
        Phone.press(Phone.UP);
        boolean[] seen = new boolean[5];
        SmsPromoForm form = newAdventureToGate(seen);
        assertTrue("dialogs of events 1 and 3, letterbox, battle, victory", seen[0] && seen[1] && seen[2] && seen[3] && seen[4]);
        assertEquals("短信点播", form.getTitle());
        assertEquals(6, GameState.getState());

        Phone.command("点播");
        assertTrue(text(form).contains("确认点播？"));
        Phone.command("点播");
        Phone.await("send result", 20, () -> text(form).contains("短信发送失败"));
        assertEquals(0, SmsPromoForm.purchaseRecords[0][0]);
        Phone.command("退出");
        Phone.command("退出");
        Phone.await("game screen", 5, () -> Phone.current() == GameState.instance);
        assertEquals(6, GameState.getState());
        assertTrue("the main menu's images, which its items are drawn on", Cursor.bgImage != null && Cursor.menuButtonImage != null);

        // 读取存档, now that slot 0 holds the autosave, opens the same gate
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.await("purchase form again", 10, () -> Phone.current() instanceof SmsPromoForm);
        assertEquals(0, SmsPromoForm.purchaseRecords[0][0]);
        Phone.command("退出");
        Phone.await("game screen", 5, () -> Phone.current() == GameState.instance);
    }

    private static Player2 hero() {
        return Player2.getInstance();
    }

    private static String[] dialogLines() {
        return (String[]) Phone.field(Cursor.class, "dialogLines");
    }

    /** Presses the key until the condition holds (a step takes a few frames; a press may fall between). */
    private static void walk(int key, String what, Phone.Condition until) {
        for (int i = 0; i < 30 && !until.holds(); i++) {
            Phone.press(key);
        }
        assertTrue(what, until.holds());
    }

    private static void fire(String what, Phone.Condition then) {
        Phone.press(Phone.FIRE);
        Phone.await(what, 5, then);
    }

    @Test
    public void b_behindTheGateStoryRowsChestAndVillager() {
        toMainMenu();
        if (GameState.saveNames[0].equals("空")) {
            newAdventureToGate(new boolean[5]);
            Phone.command("退出");
            Phone.await("game screen", 5, () -> Phone.current() == GameState.instance);
            Phone.press(Phone.DOWN);
        }
        SmsPromoForm.purchaseRecords[0][0] = 1; // test code only: begin behind the gate
        try {
            Phone.press(Phone.FIRE);
            Phone.await("load screen", 10, () -> GameState.getState() == 17);
            Phone.press(Phone.FIRE);
            Phone.await("stage 1", 40, () -> GameState.getState() == 7 && GameState.sceneFade == 0);
            assertEquals(1, GameState.mapId);
            assertEquals(100, GameState.storyProgress);
            assertEquals(38, hero().getTileX());
            assertEquals(38, hero().getTileY());

            // the chest at (38,36): one step RIGHT brings it within reach, FIRE opens it
            int money = hero().getMoney();
            int potions = DataManager.getInstance().getItemCount((short) 3101);
            walk(Phone.RIGHT, "a step right", () -> hero().getTileX() == 39);
            Phone.press(Phone.FIRE);
            Phone.await("chest hint", 10, () -> GameState.dialogOpen);
            assertTrue(dialogLines()[0], dialogLines()[0].startsWith("获得金钱10"));
            assertEquals(money + 10, hero().getMoney());
            assertEquals(potions + 1, DataManager.getInstance().getItemCount((short) 3101));
            fire("hint closed", () -> !GameState.dialogOpen);
            Phone.press(Phone.FIRE); // an opened chest pays once
            assertEquals(money + 10, hero().getMoney());
            assertEquals(false, GameState.dialogOpen);

            // area row 100 (x 40-43, y 33-36): a dialog of two lines, the second two pages long
            walk(Phone.RIGHT, "area row", () -> GameState.dialogOpen);
            assertTrue(dialogLines()[0].startsWith("凌风：这里便是城阳谷潭"));
            fire("second line", () -> dialogLines()[0].startsWith("凌风：娘的病"));
            assertEquals(0, Phone.field(Cursor.class, "dialogPage"));
            fire("its second page", () -> Integer.valueOf(1).equals(Phone.field(Cursor.class, "dialogPage")));
            assertTrue(GameState.dialogOpen);
            fire("dialog closed", () -> !GameState.dialogOpen);
            assertEquals(null, dialogLines());
            Phone.await("event 101", 5, () -> GameState.storyProgress == 101);
            assertEquals(1, SkillManager.getInstance().mainQuestCount);
            assertEquals(0, SkillManager.getInstance().quests[0][0]); // quest 0: six 鬼灯笼 (4001)
            assertEquals(4001, SkillManager.getInstance().quests[0][4]);

            // the door band below leads to the town, where the villager stands before the hero
            walk(Phone.DOWN, "the door", () -> GameState.getState() != 7);
            Phone.await("town", 40, () -> GameState.getState() == 7 && GameState.mapId == 5 && GameState.sceneFade == 0
                    && hero().getMode() == 0); // the hero talks only while standing
            int purse = hero().getMoney();
            Phone.press(Phone.FIRE);
            Phone.await("villager's dialog", 5, () -> GameState.dialogOpen);
            assertTrue(dialogLines()[0].startsWith("村民：你就是"));
            fire("villager's second line", () -> dialogLines()[0].startsWith("村民：这点盘缠"));
            fire("reward", () -> !GameState.dialogOpen && hero().getMoney() == purse + 300);
            assertEquals(2, SkillManager.getInstance().mainQuestCount);
            assertEquals(1, SkillManager.getInstance().quests[1][0]);
            assertEquals(1, SkillManager.getInstance().storyEntries[0][0]);
            assertTrue(StoryScript.getInstance().triggered[0]);
            walk(Phone.FIRE, "villager's later dialog", () -> GameState.dialogOpen);
            assertTrue(dialogLines()[0].startsWith("村民：城阳谷的事"));
            fire("closed", () -> !GameState.dialogOpen);
            assertEquals(purse + 300, hero().getMoney());
        } finally {
            SmsPromoForm.purchaseRecords[0][0] = 0;
        }
    }
}
