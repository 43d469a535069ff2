package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 1: the MIDlet starts, shows its logos and the sound prompt, loads and reaches the main menu. */
public class StartTest {
    @Test
    public void gameMidletReachesMainMenu() {
        Phone.start("app.GameMidlet");
        Phone.await("sound prompt", 20, () -> GameState.getState() == 4);
        Phone.press(Phone.LEFT_SOFT);
        Phone.await("title", 60, () -> GameState.getState() == 16);
        Phone.await("title slid in", 10, () -> { Phone.press(Phone.FIRE); return GameState.getState() != 16; });
        Phone.await("main menu", 20, () -> GameState.getState() == 6);
        assertEquals(true, GameState.instance.musicOn2);
    }
}
