package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 17 on stage 16 (event 1700): confirm with two blocks in reach selects the first and a second
 * confirm pushes it; the gate (door threshold 1700) stays shut while a block is off its target;
 * `#` puts blocks and hero back; both blocks on their targets make event 1701 and the gate lets
 * him through. Then stage 4's single block from the town: one push fires its event 100.
 */
public class PuzzleTest {
    static QuadBlock block(int i) {
        return (QuadBlock) GameState.quadBlocks.elementAt(i);
    }

    static void press(int key, String what, Phone.Condition then) {
        Phone.press(key);
        Phone.await(what, 10, then);
    }

    @Test
    public void pushResetSolveAndPassTheGate() {
        Play.toMainMenuPaid();
        Play.write(1, 16, 1700, 35, 18, 50);
        Play.load(1);
        Player2 hero = Player2.getInstance();
        Phone.await("puzzle hint after the fade-in", 5, () -> Cursor.popupEventId == 101 && GameState.sceneFade == 0);
        Phone.await("puzzle begun", 10, () -> { Phone.press(Phone.FIRE); return hero.questStep == 3; });

        press(Phone.FIRE, "choice of two blocks", () -> hero.getMode() == 8);
        press(Phone.FIRE, "block A on its target", () -> block(0).isAligned());
        assertEquals(15, block(0).topLeftCell.getTileY());
        assertFalse(block(1).isAligned());

        Phone.holdUntil(Phone.UP, "the shut gate", 10, () -> GameState.dialogOpen);
        assertEquals(16, GameState.mapId);
        press(Phone.FIRE, "message closed", () -> !GameState.dialogOpen);

        press(Phone.POUND, "reset question", () -> Cursor.popupEventId == 102);
        press(Phone.FIRE, "reset", () -> block(0).topLeftCell.getTileY() == 17 && hero.getTileX() == 35 && hero.getTileY() == 18);
        assertFalse(block(0).isAligned());

        press(Phone.FIRE, "choice of two blocks", () -> hero.getMode() == 8);
        press(Phone.FIRE, "block A on its target", () -> block(0).isAligned());
        press(Phone.FIRE, "solved", () -> GameState.storyProgress == 1701);
        assertEquals(22, block(1).topLeftCell.getTileY());
        assertEquals(4, hero.questStep);
        press(Phone.FIRE, "message closed", () -> !GameState.eventPopupOpen);
        Phone.holdUntil(Phone.UP, "through the gate", 10, () -> GameState.mapId == 5);
        Phone.await("the town", 20, () -> GameState.getState() == 7);

        // the town's east door band leads to stage 4, whose block sits right above the arrival tile
        Phone.holdUntil(Phone.RIGHT, "the east door", 10, () -> GameState.mapId == 4);
        Phone.await("stage 4", 20, () -> GameState.getState() == 7);
        assertEquals(15, hero.getTileX());
        assertEquals(20, hero.getTileY());
        assertFalse(block(0).isAligned());
        press(Phone.FIRE, "stage 4 solved", () -> Cursor.popupEventId == 100);
        assertTrue(block(0).isAligned());
    }
}
