package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 18: a save on stage 29 at event 2519, loaded from the load screen. Not pressing lets the
 * first bar drain: failure dialog (event 2520), back to the main menu. Loaded again, mashing
 * confirm fills the four bars through events 2522–2528: ending credits (state 14), then the menu.
 */
public class FinaleTest {
    @Test
    public void failureReturnsToMenuAndSuccessRollsTheCredits() {
        Play.toMainMenuPaid();
        Play.write(1, 29, 2519, 21, 23, 50);
        Play.load(1);
        Phone.await("failure dialog", 10, () -> GameState.storyProgress == 2520 && GameState.dialogOpen);
        Phone.press(Phone.FIRE);
        Phone.await("main menu", 10, () -> GameState.getState() == 6);
        assertEquals(2521, GameState.storyProgress);

        Play.load(1);
        assertEquals(2519, GameState.storyProgress);
        Phone.await("ending credits", 40, () -> { Phone.hold(Phone.FIRE, 40); return GameState.getState() != 7; });
        assertEquals(14, GameState.getState());
        assertEquals(2529, GameState.storyProgress);
        Phone.await("main menu", 30, () -> GameState.getState() == 6);
    }
}
