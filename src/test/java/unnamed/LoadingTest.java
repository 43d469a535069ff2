/*
 * Starts the game MIDlet, answers the sound prompt and waits for the title screen, then checks
 * that loading filled three sets of effect data arrays and the sprite and HUD images.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1's loading bar: before the title it has loaded the battle-effect, hit-effect and map-exit sets and the HUD images. */
public class LoadingTest {
    @Test
    public void loadingLoadsTheEffectSetsBeforeTheTitle() {
        Phone.start("app.GameMidlet");
        // State 4 is the sound prompt, which the loading waits on.
        Phone.await("sound prompt", 20, () -> GameState.getState() == 4);
        Phone.press(Phone.RIGHT_SOFT);
        // The long wait covers the whole loading bar, which ends in title state 16.
        Phone.await("title", 60, () -> GameState.getState() == 16);
        // Each set is three arrays, and every one of them must be non-empty.
        assertTrue(ResourceLoader.spPdat.length > 0 && ResourceLoader.spFdat.length > 0 && ResourceLoader.spMdat.length > 0);
        assertTrue(ResourceLoader.spHitPdat.length > 0 && ResourceLoader.spHitFdat.length > 0 && ResourceLoader.spHitMdat.length > 0);
        assertTrue(ResourceLoader.mapkouPdat.length > 0 && ResourceLoader.mapkouFdat.length > 0 && ResourceLoader.mapkouMdat.length > 0);
        assertNotNull(ResourceLoader.spImage);
        assertNotNull(Cursor.footerImage);
        assertNotNull(Cursor.panelImage);
        assertNotNull(Cursor.missImage);
    }
}
