package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 10, 11, 12: the main menu's 游戏设置, 游戏帮助 and 关于 pages. Each test starts and ends on the main menu. */
public class MenuTest {
    @BeforeClass
    public static void reachMainMenu() {
        Play.toMainMenu("app.GameMidlet", Phone.LEFT_SOFT);
    }

    static Object get(String name) {
        return Phone.field(GameState.instance, name);
    }

    /** Moves the main-menu cursor to the item and confirms it, awaiting the page's state. */
    static void open(int item, int state) {
        Phone.await("main menu", 5, () -> GameState.getState() == 6);
        for (int i = 0; i < 7 && ((Byte) get("menuIndex")) != item; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.await("page " + state, 5, () -> GameState.getState() == state);
    }

    static void back() {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("main menu", 5, () -> GameState.getState() == 6);
    }

    static Object track() {
        return Phone.field(SoundManager.class, "currentTrack");
    }

    @Test
    public void settingsSaveOnConfirmAndCancelOnBack() throws Exception {
        open(2, 10);
        Phone.press(Phone.LEFT);                       // 声音 off, then back: nothing applied
        assertEquals(false, get("soundChoice"));
        back();
        assertEquals(true, GameState.instance.soundOn);
        assertEquals(0, track());

        open(2, 10);
        Phone.press(Phone.LEFT);                       // 声音 off
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT);                       // 地图 off
        Phone.press(Phone.FIRE);
        Phone.await("main menu", 5, () -> GameState.getState() == 6);
        assertEquals(false, GameState.instance.soundOn);
        assertEquals(false, GameState.minimapOn);
        assertEquals("music stopped", -1, track());
        // saved to option<saveSlot> (slot 2 from the main menu, the slot read last at start-up)
        RecordStore store = RecordStore.openRecordStore("option" + GameState.saveSlot, false);
        assertEquals(0, store.getRecord(1)[0]);
        store.closeRecordStore();
        GameState.minimapOn = true;
        GameState.instance.loadOptions();
        assertEquals("read back", false, GameState.minimapOn);

        open(2, 10);
        Phone.press(Phone.RIGHT);                      // 声音 on again
        Phone.press(Phone.FIRE);
        Phone.await("main menu", 5, () -> GameState.getState() == 6);
        assertEquals(true, GameState.instance.soundOn);
        assertEquals("menu music plays", 0, track());
    }

    @Test
    public void menuSkipsLoadWhileNoSlotIsSaved() {
        for (int i = 0; i < 7 && ((Byte) get("menuIndex")) != 0; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.DOWN);
        assertEquals((byte) 2, get("menuIndex"));
        Phone.press(Phone.UP);
        assertEquals((byte) 0, get("menuIndex"));
    }

    @Test
    public void helpHasThreeTabsAndPages() {
        open(3, 11);
        String[] first = (String[]) get("wrappedLines");
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(2, get("hoverIndex"));
        assertTrue(Arrays.toString((String[]) get("wrappedLines")).contains("重置机关"));
        Phone.await("pages measured", 5, () -> (Integer) get("maxPage") > 0);
        Phone.press(Phone.DOWN, 2);
        assertEquals(2, get("pageIndex"));
        Phone.press(Phone.UP);
        assertEquals(1, get("pageIndex"));
        Phone.press(Phone.RIGHT);                      // wraps to the first tab, first page
        assertEquals(0, get("hoverIndex"));
        assertEquals(0, get("pageIndex"));
        assertTrue(Arrays.equals(first, (String[]) get("wrappedLines")));
        back();
    }

    @Test
    public void aboutShowsCreditsAndPagesStayInRange() {
        // the shipped credits wrap to 7 rows of the 10 shown, so there is a single page (maxPage 0)
        open(4, 12);
        assertTrue(Arrays.toString((String[]) get("wrappedLines")).contains("客服电话"));
        Phone.press(Phone.DOWN, 3);
        int max = (Integer) get("maxPage");
        assertEquals(Math.min(3, max), get("pageIndex"));
        Phone.press(Phone.UP, 3);
        assertEquals(0, get("pageIndex"));
        back();
    }
}
