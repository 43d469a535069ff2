/*
 * Loads a per-stage spawn grid of shorts from a classpath resource and registers one actor with
 * ActorRegistry for each grid row whose type code it recognises. It also serves lookups into two
 * fixed static tables, one of stats and one of rewards. spawnMonsters must run before
 * getSpawnValue can return anything but 0, and clear drops the grid again. While actors are built,
 * currentIndex holds the row being processed. A single instance is created lazily and shared.
 */
package unnamed;

import java.io.DataInputStream;

public final class MonsterTable
{
	/**
	 * Holds the shared object; it stays null until the first getInstance call.
	 */
	private static MonsterTable instance = null;

	private MonsterTable()
	{
	}

	public static MonsterTable getInstance()
	{
		// The first call creates the object, and later calls return that same object.
		if (instance == null) {
			instance = new MonsterTable();
		}
		return instance;
	}

	/**
	 * spawnMonsters sets this to each grid row in turn before it builds that row's actor. The byte
	 * cast makes row 128 read as -128.
	 */
	public byte currentIndex = 0;

	/**
	 * Holds 16 entries in fixed order, so callers index it by position.
	 */
	public String[] monsterNames = {
		"\u5b64\u9b42", "\u7535\u5996", "\u5f3a\u76d7",
		"\u7802\u77f3\u602a", "\u7fbd\u7ffc\u9b54", "\u9b3c\u95e8\u9b54\u4eba",
		"\u538c\u706b", "\u5e7d\u9b42\u58eb\u5175", "\u91cd\u751f\u9b3c\u864e",
		"\u5f02\u9b54\u6218\u58eb", "\u5f3a\u76d7\u5934\u5b50",
		"\u5927\u98ce", "\u5f02\u9b54\u5171\u5de5",
		"\u9955\u992e", "\u9b54\u70bc\u86a9\u5c24", "\u9b3c\u95e8\u6559\u4e3b"
	};

	/**
	 * Holds a row-major grid read by spawnMonsters. It is null until a load succeeds, and clear
	 * sets it back to null.
	 */
	private short[][] spawnData = null;

	public final void spawnMonsters(int idx)
	{
		try {
			// Clearing first means a failed open or header read leaves null here, not the previous
			// stage's grid. A failure after allocation keeps the partly filled grid, with zeros in
			// the cells that were never read.
			spawnData = null;
			// For example, idx 3 gives "/npcdata/monster_3.dat".
			String urlstr = "/npcdata/monster_" + idx + ".dat";
			DataInputStream in = new DataInputStream(MonsterTable.class.getResourceAsStream(urlstr));
			// The file starts with two big-endian shorts for rows and columns, then holds
			// rows*cols shorts row by row. A 2x4 grid is 4 header bytes plus 16 data bytes.
			short row = in.readShort();
			short col = in.readShort();
			spawnData = new short[row][col];
			for (int i = 0; i < row; i++) {
				for (int j = 0; j < col; j++) {
					spawnData[i][j] = in.readShort();
				}
			}
			in.close();
		} catch(Exception obj) {
			// Any failure, including a missing resource, is logged and swallowed here. A missing
			// resource shows up as an exception on the first read.
			SoundManager.logMessage("readAllPosDat===" + obj.toString());
		}
		if (spawnData == null) {
			return;
		}
		// Each row describes one spawn, and column 1 holds its type code.
		for (int monsterIdx = 0; monsterIdx < spawnData.length; monsterIdx++) {
			// The row index is published before the actor is constructed and registered.
			currentIndex = (byte) monsterIdx;
			int monsterType = getSpawnValue(monsterIdx, 1);
			// Each code from 1000 to 1015 maps to one actor class. Any other value, such as 0,
			// registers nothing for that row.
			switch (monsterType) {
				case 1000:
					ActorRegistry.getInstance().register(new SecondLevelScene());
					break;
				case 1001:
					ActorRegistry.getInstance().register(new StageScreen());
					break;
				case 1002:
					ActorRegistry.getInstance().register(new StageTwoScene());
					break;
				case 1003:
					ActorRegistry.getInstance().register(new BossEnemy());
					break;
				case 1004:
					ActorRegistry.getInstance().register(new FirstLevelScene());
					break;
				case 1005:
					ActorRegistry.getInstance().register(new ScenarioScene());
					break;
				case 1006:
					ActorRegistry.getInstance().register(new LevelScreen());
					break;
				case 1007:
					ActorRegistry.getInstance().register(new StageTwoScreen());
					break;
				case 1008:
					ActorRegistry.getInstance().register(new MenuScene());
					break;
				case 1009:
					ActorRegistry.getInstance().register(new ForestStage());
					break;
				case 1010:
					ActorRegistry.getInstance().register(new GameScreen());
					break;
				case 1011:
					ActorRegistry.getInstance().register(new MonsterKind1011());
					break;
				case 1012:
					ActorRegistry.getInstance().register(new PlayerSprite());
					break;
				case 1013:
					ActorRegistry.getInstance().register(new CaveStage());
					break;
				case 1014:
					ActorRegistry.getInstance().register(new GameScreen2());
					break;
				case 1015:
					ActorRegistry.getInstance().register(new StageOneScene());
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Returns 0 when no grid is loaded. Indices are not range-checked, so out-of-range values
	 * throw.
	 */
	public final short getSpawnValue(int row, int col)
	{
		short val = 0;
		if (spawnData != null) {
			val = spawnData[row][col];
		}
		return val;
	}

	/**
	 * After this call, getSpawnValue returns 0 until the next spawnMonsters.
	 */
	public final void clear()
	{
		spawnData = null;
	}

	// Stat rows, one per monster type
	private static short[][] statTable = {
		{ 0x0032, 0x0032, 0x0014, 0x000a, 0x000a, 0x000a, 0x000a, 0x000a, 0x000f, 0x0000, 0x0000, -1, -1, 0x0000, 0x0000, 0x0000, 0x0000, 0x0028 },
		{ 0x0032, 0x0032, 0x0014, 0x000b, 0x000a, 0x000a, 0x000b, 0x000a, 0x000a, 0x0005, 0x0001, -1, -1, 0x0000, 0x0046, 0x0028, 0x0003, 0x003c },
		{ 0x0032, 0x0032, 0x0014, 0x000c, 0x000a, 0x000a, 0x000c, 0x000a, 0x000a, 0x0005, 0x0001, 0x0002, -1, 0x0046, 0x0028, 0x0000, 0x0002, 0x0064 },
		{ 0x0032, 0x0032, 0x0014, 0x001e, 0x000a, 0x001e, 0x000d, 0x0009, 0x000f, 0x0005, 0x0002, -1, 0x0005, 0x0000, 0x0000, 0x0000, 0x0000, 0x0096 },
		{ 0x0032, 0x0032, 0x0014, 0x000d, 0x000e, 0x0014, 0x000e, 0x000b, 0x000a, 0x0005, 0x0002, 0x0005, -1, 0x0028, 0x0000, 0x0046, 0x0001, 0x00c8 },
		{ 0x003c, 0x0032, 0x0014, 0x0012, 0x000f, 0x0014, 0x000f, 0x000c, 0x0014, 0x000a, 0x0003, 0x0004, 0x0002, 0x0046, 0x0028, 0x0000, 0x0002, 0x00fa },
		{ 0x003c, 0x0032, 0x0014, 0x000d, 0x000f, 0x0000, 0x0010, 0x000c, 0x000f, 0x000a, 0x0003, 0x0002, 0x0006, 0x0000, 0x0046, 0x0028, 0x0003, 0x012c },
		{ 0x003c, 0x003c, 0x0014, 0x0010, 0x0010, 0x001e, 0x0011, 0x000d, 0x0014, 0x000a, 0x0004, 0x0004, 0x0003, 0x0000, 0x0000, 0x0000, 0x0000, 0x015e },
		{ 0x0046, 0x003c, 0x0014, 0x0014, 0x000e, 0x000a, 0x0012, 0x000a, 0x000f, 0x000a, 0x0005, 0x0007, 0x0003, 0x0000, 0x0046, 0x0028, 0x0003, 0x0190 },
		{ 0x0046, 0x003c, 0x0014, 0x0019, 0x0011, 0x0014, 0x0013, 0x000d, 0x000f, 0x0005, 0x0004, 0x0004, 0x0002, 0x001e, 0x001e, 0x001e, 0x0000, 0x01f4 },
		{ 0x000c, -1, -1, 0x0168, 0x0096, 0x00c8, 0x0019, 0x0016, 0x0023, 0x0005, -1, 0x0004, 0x000a, 0x0014, 0x0014, 0x0014, 0x0000, 0x0a28 },
		{ 0x0014, -1, -1, 0x0640, 0x012c, 0x012c, 0x0023, 0x0020, 0x001e, 0x000a, -1, 0x000d, 0x0008, 0x0028, 0x0000, 0x0046, 0x0001, 0x4e20 },
		{ 0x0024, -1, -1, 0x15e0, 0x0334, 0x0000, 0x0038, 0x0037, 0x001e, 0x0005, -1, 0x0009, 0x0008, 0x0046, 0x0046, 0x0046, 0x0000, 0x7530 },
		{ 0x002a, -1, -1, 0x26ac, 0x03e8, 0x03e8, 0x003c, 0x003c, 0x001e, 0x0005, -1, 0x000b, 0x0005, 0x0000, 0x0046, 0x0028, 0x0003, 0x7d00 },
		{ 0x002a, -1, -1, 0x22c4, 0x04b0, 0x0bb8, 0x003c, 0x003c, 0x0014, 0x000a, -1, 0x000c, 0x0002, 0x0046, 0x0028, 0x0000, 0x0002, 0x0000 },
		{ 0x001e, -1, -1, 0x0fa0, 0x01f4, 0x012c, 0x003c, 0x002d, 0x001e, 0x000a, -1, 0x000a, 0x0008, 0x000a, 0x000a, 0x000a, 0x0000, 0x0000 },
	};

	// Reward rows; -1 marks an empty slot
	private static short[][] rewardTable = {
		{ 0x0001, 0x000b, 0x0fa1, 0x0014, -1, -1, -1, -1 },
		{ 0x000a, 0x0016, 0x0c1d, 0x000a, 0x0c81, 0x000a, 0x0ce5, 0x0005 },
		{ 0x0019, 0x002b, 0x0ce5, 0x000a, 0x0d49, 0x000a, 0x0dad, 0x0005 },
		{ 0x003c, 0x0050, 0x0c1e, 0x000a, 0x0c82, 0x000a, 0x0dad, 0x0005 },
		{ 0x006e, 0x00a0, 0x0ce6, 0x000a, 0x0ce7, 0x000a, 0x0d4a, 0x0005 },
		{ 0x00b4, 0x0104, -1, -1, -1, -1, -1, -1 }
	};

	/**
	 * Indexes the static stat table by row then column, and returns stored -1 entries unchanged.
	 * Indices are not range-checked.
	 */
	public static short getStat(int monsterType, int propertyIdx)
	{
		short val = 0;
		if (statTable != null) {
			val = statTable[monsterType][propertyIdx];
		}
		return val;
	}

	/**
	 * The reward table has 6 rows of 8 columns. A stored -1 marks an empty slot and is returned as
	 * is, so callers must test for it.
	 */
	public static short getRewardValue(int monsterType, int propertyIdx)
	{
		short val = 0;
		if (rewardTable != null) {
			val = rewardTable[monsterType][propertyIdx];
		}
		return val;
	}
}    // End class MonsterTable
