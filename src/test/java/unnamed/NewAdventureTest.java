package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/**
 * Jobs 2 and 3: the new adventure from the main menu through the prologue (crawl, 序章 card, its
 * dialogs and scripted battle, event 18) to stage 1, its autosave and the 第一章 card, which opens
 * the purchase form; the form's 点播 twice fails to send here, the purchase stays unpaid, and
 * 退出 returns to the main menu. 读取存档 opens the same form.
 */
public class NewAdventureTest {
    static void toMainMenu() {
        Phone.start("app.GameMidlet");
        Phone.await("sound prompt", 20, () -> GameState.getState() == 4);
        Phone.press(Phone.LEFT_SOFT);
        Phone.await("title", 60, () -> GameState.getState() == 16);
        Phone.await("title slid in", 10, () -> { Phone.press(Phone.FIRE); return GameState.getState() != 16; });
        Phone.await("main menu", 20, () -> GameState.getState() == 6);
    }

    /** Plays the prologue as a player does: confirm pages the dialogs, the battle is won by Attack. */
    static void playPrologue(boolean[] seen) {
        Phone.await("stage 1", 120, () -> {
            if (GameState.paused) {
                seen[0] |= GameState.chapterId == 1;
                seen[1] |= GameState.chapterId == 3;
                Phone.press(Phone.FIRE);
            } else if (GameState.activeMenuItem == 4) {
                seen[2] = true;
                Phone.press(BattleController.getInstance().menuIndex != 2 ? Phone.RIGHT : Phone.FIRE);
            } else if (GameState.activeMenuItem == 8) {
                seen[3] = true;
                Phone.press(Phone.FIRE);
            }
            return GameState.chapter == 1;
        });
    }

    static String text(Form form) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < form.size(); i++) {
            sb.append(((StringItem) form.get(i)).getText());
        }
        return sb.toString();
    }

    @Test
    public void newAdventureReachesThePurchaseGateWhichStaysUnpaid() {
        toMainMenu();
        Phone.press(Phone.FIRE);
        Phone.await("prologue crawl", 20, () -> GameState.getState() == 21);
        assertEquals(44, GameState.chapter);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("序章 card", 5, () -> GameState.getState() == 22);
        Phone.await("prologue scene", 10, () -> GameState.getState() == 7);
        boolean[] seen = new boolean[4];
        playPrologue(seen);
        assertTrue("dialogs of events 1 and 3, battle, victory", seen[0] && seen[1] && seen[2] && seen[3]);
        assertEquals(100, GameState.chapterId);
        Phone.await("autosave", 10, () -> !GameState.saveNames[0].equals("空"));
        Phone.await("第一章 card", 10, () -> GameState.getState() == 22);
        Phone.await("purchase form", 10, () -> Phone.current() instanceof SmsPromoForm);
        SmsPromoForm form = (SmsPromoForm) Phone.current();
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

        // 读取存档, now that slot 0 holds the autosave, opens the same gate
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.await("purchase form again", 10, () -> Phone.current() instanceof SmsPromoForm);
        assertEquals(6, GameState.getState());
        assertEquals(0, SmsPromoForm.purchaseRecords[0][0]);
    }
}
