package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Job 5: on stage 1 the hero walks with the keys, the camera scrolls, 景儿 (party slot 1) follows
 * him, a wall stops him; the door band to the south loads the town and autosaves it, with his arrival tile, to slot 0.
 */
public class WalkDoorTest {
    @Test
    public void walkIntoAWallThenThroughADoor() throws Exception {
        Play.toMainMenuPaid();
        GameState.partySlots[1][0] = 1;
        Play.write(1, 1, 101, 38, 38, 50);
        Play.load(1);
        Player2 hero = Player2.getInstance();
        MapSprite follower = SkillSprite.getInstance();
        assertEquals(38, hero.getTileX());
        int cameraY = GameMap.cameraY;

        // UP walks along x = y until the wall cells at x + y = 70..71 stop him
        Phone.await("the wall", 10, () -> { Phone.hold(Phone.UP, 300); return hero.getTileX() == 36 && hero.getTileY() == 36; });
        Phone.hold(Phone.UP, 400);
        assertEquals(36, hero.getTileX());
        assertEquals(36, hero.getTileY());
        assertFalse(GameMap.getInstance().isWalkable(35, 35));
        assertTrue(GameMap.getInstance().isWalkable(36, 36));
        assertFalse(GameMap.getInstance().isWalkable(-1, 36));
        assertTrue(GameMap.cameraY < cameraY);
        assertNotEquals(38, follower.getTileX());
        assertTrue(Math.abs(follower.getTileX() - 36) <= 1 && Math.abs(follower.getTileY() - 36) <= 1);

        String before = GameState.saveNames[0];
        Phone.holdUntil(Phone.DOWN, "the door", 20, () -> GameState.mapId == 5);
        Phone.await("the town", 20, () -> GameState.getState() == 7);
        assertEquals(20, hero.getTileX());
        assertEquals(20, hero.getTileY());
        assertEquals(2, hero.facing);
        assertNotEquals(before, GameState.saveNames[0]);
        RecordStore store = RecordStore.openRecordStore("story0", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals(5, in.readShort());
        // event id, 12 + 21 story flags and 4 party slots, then the hero's tile (y, x)
        in.skipBytes(2 + 33 + 8);
        assertEquals(20, in.readInt());
        assertEquals(20, in.readInt());
    }
}
