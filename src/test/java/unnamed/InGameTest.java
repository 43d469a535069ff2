package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 9, the pause menu in the prologue (stage 44), and job 19, the track of each screen. Both begin a new adventure from the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InGameTest {
    @BeforeClass
    public static void reachMainMenu() {
        MenuTest.reachMainMenu();
    }

    static Object track() {
        return Phone.field(SoundManager.class, "currentTrack");
    }

    static byte menuIndex() {
        return (Byte) Phone.field(GameState.instance, "menuIndex");
    }

    /** 新的冒险: skips the text crawl and waits for the prologue scene on stage 44. */
    static void newAdventure() {
        Phone.await("main menu", 20, () -> GameState.getState() == 6);
        assertEquals(0, menuIndex());
        Phone.press(Phone.FIRE);
        Phone.await("prologue crawl", 20, () -> GameState.getState() == 21);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("prologue scene", 20, () -> GameState.getState() == 7);
        assertEquals(44, GameState.mapId);
    }

    static Object field(String name) {
        return Phone.field(GameState.instance, name);
    }

    @Test
    public void pauseMenuOnLeftSoftKeyAndOnInterrupt() {
        newAdventure();
        Phone.press(Phone.LEFT_SOFT);
        Phone.await("pause menu", 5, () -> GameState.pauseMenuOpen);
        assertEquals(0, menuIndex());
        assertEquals("music stops while paused", -1, track());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);                        // 游戏设置
        assertEquals(true, field("settingsOpen"));
        Phone.press(Phone.LEFT);                        // 声音 off, confirmed
        Phone.press(Phone.FIRE);
        assertEquals(false, field("settingsOpen"));
        assertEquals(false, GameState.instance.soundOn);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);                        // 游戏帮助
        assertEquals(true, field("helpPageOpen"));
        Phone.press(Phone.RIGHT);
        assertEquals(1, field("hoverIndex"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(false, field("helpPageOpen"));
        Phone.press(Phone.UP, 2);
        Phone.press(Phone.FIRE);                        // 继续游戏, still silent
        Phone.await("resumed", 5, () -> !GameState.pauseMenuOpen);
        assertEquals(-1, track());

        Phone.press(Phone.LEFT_SOFT);
        Phone.await("pause menu", 5, () -> GameState.pauseMenuOpen);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);                       // 声音 on, confirmed
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT_SOFT);                  // back resumes the game
        Phone.await("resumed", 5, () -> !GameState.pauseMenuOpen);
        assertEquals("stage music again", 1, track());

        // an interruption (another screen over the canvas) opens the menu by itself
        Display display = Display.getDisplay(Phone.midlet());
        display.setCurrent(new Form("来电"));
        Phone.await("hidden", 5, () -> GameState.instance.gameThread == null);
        display.setCurrent(GameState.instance);
        Phone.await("shown", 5, () -> GameState.instance.gameThread != null);
        assertTrue(GameState.pauseMenuOpen);
        assertEquals(-1, track());
        Phone.press(Phone.UP);                          // wraps to 回主菜单
        assertEquals(3, menuIndex());
        Phone.press(Phone.FIRE);
        Phone.await("back at the main menu", 10, () -> GameState.getState() == 6);
        assertEquals(false, GameState.pauseMenuOpen);
        assertEquals(0, track());
    }

    @Test
    public void tracksOfMenuStageBattleAndVictory() {
        assertEquals("menu", 0, track());
        newAdventure();
        Phone.await("stage 44 track", 5, () -> track().equals(1));
        // confirm through the dialogs; the story row's scripted battle follows
        Phone.await("battle", 30, () -> { Phone.press(Phone.FIRE); return GameState.battlePhase >= 3; });
        Phone.await("battle track", 5, () -> track().equals(3));
        Phone.await("victory", 60, () -> { Phone.press(Phone.FIRE); return GameState.battlePhase == 5; });
        Phone.await("victory track", 5, () -> track().equals(4));
        Phone.await("back on the map", 30, () -> { Phone.press(Phone.FIRE); return GameState.battlePhase == 0; });
        assertEquals(1, track());
        // behind the purchase gate (set in test code only) the prologue's end loads stage 1
        SmsPromoForm.purchaseRecords[0][0] = 1;
        Phone.await("stage 1", 60, () -> { Phone.press(Phone.FIRE); return GameState.mapId == 1 && GameState.getState() == 7; });
        Phone.await("stage 1 track", 5, () -> track().equals(2));
    }
}
