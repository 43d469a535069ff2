package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 1: the MIDlet starts, shows its logos and the sound prompt, loads and reaches the main menu. */
public class StartTest {
    @Test
    public void gameMidletReachesMainMenu() {
        Play.toMainMenu("app.GameMidlet", Phone.LEFT_SOFT);
        assertEquals(true, GameState.instance.soundOn);
    }
}
