package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public final class NpcData {

	public static int[][] npcTable;

	/**
	 * Column 1 holds the type. Types below 10 and types 2300 to 2399 need a matching event row.
	 * Types 2100 to 2299 and 2500 to 2599 register directly. Any other type does nothing.
	 */
	public static void spawnNpc(int row) {
		short type;

		if ((type = (short) NpcData.getNpcValue(row, 1)) < 10) {
			// Row 0 of partySlots (the party slots) is skipped. If any later row already holds
			// this type, the event stops.
			for (int j = 1; j < GameState.partySlots.length; ++j) {
				if (GameState.partySlots[j][0] == type) {
					return;
				}
			}

			if (NpcData.hasEventAhead(row, type)) {
				NpcData.registerActor(row);
			}

			return;
		}

		if (type >= 2100 && type <= 2199) {
			NpcData.registerActor(row);
			return;
		}

		if (type >= 2200 && type <= 2299) {
			NpcData.registerActor(row);
			return;
		} else {
			if (type < 2300 || type > 2399) {
				if (type >= 2500 && type <= 2599) {
					NpcData.registerActor(row);
				}
			} else {
				if (NpcData.hasEventAhead(row, type)) {
					NpcData.registerActor(row);
				}
			}
		}


	}

	/**
	 * True when an event row has column 5 equal to type, column 4 equal to the NPC's column 0, and
	 * GameState.storyProgress no greater than its column 0.
	 */
	private static boolean hasEventAhead(int row, int type) {
		boolean found = false;
		if (StoryScript.getInstance().eventTable == null) {
			return false;
		}
		short roleId = (short) NpcData.getNpcValue(row, 0);
		for (int j = 0; j < StoryScript.getInstance().rowCount; ++j) {
			if (type == StoryScript.getInstance().eventTable[j][5]
				&& roleId == StoryScript.getInstance().eventTable[j][4]) {
				if (GameState.storyProgress <= StoryScript.getInstance().eventTable[j][0]) {
					found = true;
					break;
				}
			}
		}
		return found;
	}


	// picks the actor to register from the NPC's type (column 1)
	private static void registerActor(int row) {
		// Types 1 to 5 register shared singleton actors. Every other type gets a new GameSprite.
		switch (NpcData.getNpcValue(row, 1)) {
			case 1:
				ActorRegistry.getInstance().register(SkillSprite.getInstance());
				SkillSprite.getInstance().init(row);
				break;

			case 2:
				ActorRegistry.getInstance().register(PlayerSkills.getInstance());
				PlayerSkills.getInstance().setup(row);
				break;

			case 3:
				ActorRegistry.getInstance().register(HeroSprite.getInstance());
				HeroSprite.getInstance().enterStage(row);
				break;

			case 4:
				HeroActor.npcRow = row;
				ActorRegistry.getInstance().register(HeroActor.getInstance());
				break;

			case 5:
				AltSkillDb.npcRow = row;
				ActorRegistry.getInstance().register(AltSkillDb.getInstance());
				break;

			default:
				ActorRegistry.getInstance().register(new GameSprite(row));
				break;
		}
	}

	/**
	 * The file starts with a row count and a column count as shorts, followed by row-major shorts.
	 * A failed read is logged and leaves the table null or partly filled.
	 */
	public static void loadNpcData(int id) {
		try {
			NpcData.npcTable = null;
			InputStream is = NpcData.class.getResourceAsStream(
				(new StringBuffer()).append("/npcdata/npc_").append(id)
					.append(".dat").toString());
			DataInputStream in = new DataInputStream(is);
			int rowCount = in.readShort();
			int columnCount = in.readShort();
			NpcData.npcTable = new int[rowCount][columnCount];
			for (int k = 0; k < rowCount; ++k) {
				for (int l = 0; l < columnCount; ++l) {
					NpcData.npcTable[k][l] = in.readShort();
				}

			}

			in.close();
		} catch (Exception ex) {
			SoundManager.logMessage((new StringBuffer()).append("readAllDatQQQQ===").append(ex.toString()).toString());
		}
	}

	// Get the data of the corresponding column
	public static int getNpcValue(int row, int col) {
		// Returns 0 when no table is loaded. Indexes are not range-checked.
		int value = 0;
		if (NpcData.npcTable != null) {
			value = NpcData.npcTable[row][col];
		}
		return value;
	}

	public static void clearNpcData() {
		NpcData.npcTable = null;
	}
}
