package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 1 for the second MIDlet, answering the sound prompt with "off"; then job 13, 退出游戏 ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LauncherTest {
    @Test
    public void a_launcherMidletStartsWithSoundOff() {
        Play.toMainMenu("unnamed.LauncherMidlet", Phone.RIGHT_SOFT);
        assertTrue(Phone.midlet() instanceof LauncherMidlet);
        assertEquals(false, GameState.instance.soundOn);
        assertEquals("no track plays", -1, Phone.field(SoundManager.class, "currentTrack"));
    }

    @Test
    public void b_exitEndsTheMidlet() {
        Phone.press(Phone.UP);                          // wraps from 新的冒险 to 退出游戏
        assertEquals((byte) 5, Phone.field(GameState.instance, "menuIndex"));
        Phone.press(Phone.FIRE);
        // the headless host (without --quit) goes back to its launcher instead of ending the JVM
        Phone.await("MIDlet destroyed", 10, () -> Phone.midlet() instanceof org.microemu.app.launcher.Launcher);
        assertEquals(null, GameState.instance.gameThread);
    }
}
