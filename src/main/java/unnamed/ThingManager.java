/*
 * Loads a per-map table of shorts and keeps one MapObject per row in the static things vector.
 * loadThings fills the static thingTable, then appends the objects. updateThings updates each
 * stored object, clearThings empties the vector and resetTable drops the table, so the table and
 * the objects are released separately.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

public final class ThingManager {

	public static Vector things;

	private int rowCount;

	private int columnCount;

	public static short[][] thingTable;

	public ThingManager() {
		rowCount = 0;
		columnCount = 0;
		// Replaces the shared static vector, which drops any objects added through an earlier
		// instance.
		things = new Vector();
	}

	public final void loadThings(int id) {
		try {
			thingTable = null;
			InputStream is = ThingManager.class.getResourceAsStream(
				(new StringBuffer()).append("/mapinfo/things_").append(id)
					.append(".dat").toString());
			DataInputStream in = new DataInputStream(is);
			// The file starts with two shorts, the row count and then the column count, followed
			// by rows times columns shorts in row order. A 2 by 3 file holds 8 shorts.
			rowCount = in.readShort();
			columnCount = in.readShort();
			thingTable = new short[rowCount][columnCount];
			for (int i = 0; i < rowCount; i++) {
				for (int j = 0; j < columnCount; j++) {
					thingTable[i][j] = in.readShort();
				}
			}
			in.close();
		} catch (Exception ex) {
			SoundManager.logMessage((new StringBuffer()).append(
				"readThingsData===").append(ex.toString()).toString());
			rowCount = 0;
		}
		// This adds one MapObject per row to the existing entries; a failed read adds none.
		int i;
		for (i = 0; i < rowCount; i++) {
			things.addElement(new MapObject(i));
		}
	}

	public static void updateThings() {
		if (ThingManager.things.size() == 0) {
			return;
		}
		// The size is read once, before the loop starts.
		int count = ThingManager.things.size();
		for (int i = 0; i < count; i++) {
			MapObject thing;
			if ((thing = (MapObject) ThingManager.things.elementAt(i)) != null) {
				thing.update();
			}
		}
	}

	public static void clearThings() {
		if (ThingManager.things != null && !ThingManager.things.isEmpty()) {
			ThingManager.things.removeAllElements();
		}
	}

	public static void resetTable() {
		thingTable = null;
	}
}
