package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

/**
 * Holds game progress and settings and saves them to RecordStores. Every store name ends in
 * loadStage, so each save slot has its own set of stores.
 */
public final class GameState extends Canvas implements Runnable {
	public static short chapter = 0;
	public static short chapterId = 0;
	private static int counter = 0;

	public boolean hasSaveD = false;
	public boolean hasSaveC = false;
	public boolean hasSaveB = false;
	public boolean hasSaveA = false;
	public static boolean musicOn = false;

	public static boolean inputLocked = false;
	private byte menuIndex = 0;
	private long[] frameTimers = new long[1];
	private byte maxIndex = 15;
	private int pageOffset = 0;
	private int pageLimit = 0;
	private byte direction = 0;
	public static int loadStage = 0;
	/**
	 * Indexed by loadStage, so loadStage must stay within 0..2 whenever options are saved or
	 * loaded. An index outside that range throws, and the catch swallows it.
	 */
	public static String[] saveNames = new String[3];

	public int[][] chapterFlags = new int[4][15];
	/**
	 * Only column 0 is persisted; column 1 is reset to 0 on every load.
	 */
	public static short[][] actionTable = new short[4][2];

	/**
	 * Reads the story record of the current slot, first writing a default record if the store is
	 * new. The field order written and read here is the record format, so both lists must change
	 * together.
	 */
	public final void loadStory() {
		RecordStore recordStore = null;
		ByteArrayInputStream bais = null;
		ByteArrayOutputStream baos = null;
		DataInputStream dis = null;
		DataOutputStream dos = null;
		try {
			recordStore = RecordStore.openRecordStore("story" + loadStage,
					true);
			if (recordStore.getNumRecords() == 0) {
				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);
				// ---------初始化写入-----------------------
				chapter = 0;
				chapterId = 0;
				for (int i0 = 0; i0 < actionTable.length; i0++) {
					actionTable[i0][0] = -1;
					actionTable[i0][1] = 0;
				}
				// Only row 0 starts with a real value; the other rows start at -1.
				actionTable[0][0] = 0;
				dos.writeShort(chapter);
				dos.writeShort(chapterId);
				for (int i1 = 0; i1 < StoryProgress.getInstance().eventFlags.length; i1++) {
					dos.writeBoolean(StoryProgress.getInstance().eventFlags[i1]);
				}
				for (int i11 = 0; i11 < StoryProgress.getInstance().sceneFlags.length; i11++) {
					dos.writeBoolean(StoryProgress.getInstance().sceneFlags[i11]);
				}
				for (int i2 = 0; i2 < actionTable.length; i2++) {
					dos.writeShort(actionTable[i2][0]);
				}
				// Seeds pageOffset, pageLimit and direction as 0, 0, 0 regardless of their current
				// values.
				dos.writeInt(0);
				dos.writeInt(0);
				dos.writeByte(0);
				for (int i3 = 0; i3 < RecordBook.getInstance().primaryEntries.length; i3++) {
					for (int j = 0; j < RecordBook.getInstance().primaryEntries[i3].length; j++) {
						dos.writeShort(RecordBook.getInstance().primaryEntries[i3][j]);
					}
				}
				for (int i4 = 0; i4 < RecordBook.getInstance().secondaryEntries.length; i4++) {
					for (int j = 0; j < RecordBook.getInstance().secondaryEntries[i4].length; j++) {
						dos.writeShort(RecordBook.getInstance().secondaryEntries[i4][j]);
					}
				}
				dos.writeByte(RecordBook.getInstance().mode);
				byte[] record = baos.toByteArray();
				recordStore.addRecord(record, 0, record.length);
				dos.close();
				baos.close();
			}
			// Record ID 1 is the first one added to a new store, so it exists once the seeding
			// branch above has run.
			byte[] data = recordStore.getRecord(1);
			// ---------读取数据初始化-----------------------
			bais = new ByteArrayInputStream(data);
			dis = new DataInputStream(bais);
			// Fields are assigned as they are read. If the record is shorter than expected, the
			// fields already read keep their new values and the rest keep their old ones.
			chapter = dis.readShort();
			chapterId = dis.readShort();
			for (int i5 = 0; i5 < StoryProgress.getInstance().eventFlags.length; i5++) {
				StoryProgress.getInstance().eventFlags[i5] = dis.readBoolean();
			}
			for (int i51 = 0; i51 < StoryProgress.getInstance().sceneFlags.length; i51++) {
				StoryProgress.getInstance().sceneFlags[i51] = dis.readBoolean();
			}
			for (int i6 = 0; i6 < actionTable.length; i6++) {
				actionTable[i6][0] = dis.readShort();
				actionTable[i6][1] = 0;
			}
			pageOffset = dis.readInt();
			pageLimit = dis.readInt();
			direction = dis.readByte();
			for (int i7 = 0; i7 < RecordBook.getInstance().primaryEntries.length; i7++) {
				for (int j = 0; j < RecordBook.getInstance().primaryEntries[i7].length; j++) {
					RecordBook.getInstance().primaryEntries[i7][j] = dis.readShort();
				}
			}
			for (int i8 = 0; i8 < RecordBook.getInstance().secondaryEntries.length; i8++) {
				for (int j = 0; j < RecordBook.getInstance().secondaryEntries[i8].length; j++) {
					RecordBook.getInstance().secondaryEntries[i8][j] = dis.readShort();
				}
			}
			RecordBook.getInstance().mode = dis.readByte();
			dis.close();
			bais.close();
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Overwrites record 1, so the store must already hold it; loadOptions creates it for a new
	 * slot. The field order must match loadOptions.
	 */
	public final void saveOptions() {
		RecordStore recordStore = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		try {
			recordStore = RecordStore.openRecordStore("option" + loadStage,
					true);
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);

			dos.writeBoolean(musicOn);
			dos.writeBoolean(hasSaveA);

			dos.writeBoolean(hasSaveB);

			dos.writeBoolean(hasSaveC);

			dos.writeBoolean(hasSaveD);

			// writeUTF throws on a null name, and the encoded string is limited to 65535 bytes.
			dos.writeUTF(saveNames[loadStage]);

			byte[] record = baos.toByteArray();
			recordStore.setRecord(1, record, 0, record.length);
			dos.close();
			baos.close();
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A new slot starts with music on, all four hasSave flags true and the name "空".
	 */
	public final void loadOptions() {
		RecordStore recordStore = null;
		ByteArrayInputStream bais = null;
		ByteArrayOutputStream baos = null;
		DataInputStream dis = null;
		DataOutputStream dos = null;
		try {
			recordStore = RecordStore.openRecordStore("option" + loadStage,
					true);
			if (recordStore.getNumRecords() == 0) {
				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);

				musicOn = true;
				hasSaveA = true;
				hasSaveB = true;
				hasSaveC = true;
				hasSaveD = true;
				saveNames[loadStage] = "空";

				dos.writeBoolean(musicOn);
				dos.writeBoolean(hasSaveA);
				dos.writeBoolean(hasSaveB);
				dos.writeBoolean(hasSaveC);
				dos.writeBoolean(hasSaveD);
				dos.writeUTF(saveNames[loadStage]);

				byte[] record = baos.toByteArray();
				recordStore.addRecord(record, 0, record.length);
				dos.close();
				baos.close();
			}
			byte[] data = recordStore.getRecord(1);
			bais = new ByteArrayInputStream(data);
			dis = new DataInputStream(bais);

			musicOn = dis.readBoolean();
			hasSaveA = dis.readBoolean();
			hasSaveB = dis.readBoolean();
			hasSaveC = dis.readBoolean();
			hasSaveD = dis.readBoolean();
			saveNames[loadStage] = dis.readUTF();

			dis.close();
			bais.close();
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes chapterFlags, as allocated 4 x 15 ints (240 bytes), followed by two shorts per
	 * encounterTable cell. loadSkills reads the same order and creates record 1, which this
	 * overwrite needs.
	 */
	public final void saveSkills() {
		RecordStore recordStore = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		try {
			recordStore = RecordStore.openRecordStore("proskill" + loadStage,
					true);
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			for (int i = 0; i < chapterFlags.length; i++) {
				for (int j = 0; j < chapterFlags[i].length; j++) {
					dos.writeInt(chapterFlags[i][j]);
				}
			}
			for (int i4 = 0; i4 < encounterTable.length; i4++) {
				for (int j = 0; j < encounterTable[i4].length; j++) {
					dos.writeShort(encounterTable[i4][j][0]);
					dos.writeShort(encounterTable[i4][j][1]);
				}
			}
			byte[] record = baos.toByteArray();
			recordStore.setRecord(1, record, 0, record.length);
			dos.close();
			baos.close();
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A new slot is seeded with the in-memory values, so whatever chapterFlags and encounterTable
	 * hold at that moment becomes the slot's starting state. For example, after clearSkills that
	 * state is all zeros. The values are then read straight back.
	 */
	public final void loadSkills() {
		RecordStore recordStore = null;
		ByteArrayInputStream bais = null;
		ByteArrayOutputStream baos = null;
		DataInputStream dis = null;
		DataOutputStream dos = null;
		try {
			recordStore = RecordStore.openRecordStore("proskill" + loadStage,
					true);
			if (recordStore.getNumRecords() == 0) {
				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);

				for (int i = 0; i < chapterFlags.length; i++) {
					for (int j = 0; j < chapterFlags[i].length; j++) {
						dos.writeInt(chapterFlags[i][j]);
					}
				}
				for (int i5 = 0; i5 < encounterTable.length; i5++) {
					for (int j = 0; j < encounterTable[i5].length; j++) {
						dos.writeShort(encounterTable[i5][j][0]);
						dos.writeShort(encounterTable[i5][j][1]);
					}
				}
				byte[] record = baos.toByteArray();
				recordStore.addRecord(record, 0, record.length);
				dos.close();
				baos.close();
			}
			byte[] data = recordStore.getRecord(1);
			bais = new ByteArrayInputStream(data);
			dis = new DataInputStream(bais);
			for (int i = 0; i < chapterFlags.length; i++) {
				for (int j = 0; j < chapterFlags[i].length; j++) {
					chapterFlags[i][j] = dis.readInt();
				}
			}
			for (int i6 = 0; i6 < encounterTable.length; i6++) {
				for (int j = 0; j < encounterTable[i6].length; j++) {
					encounterTable[i6][j][0] = dis.readShort();
					encounterTable[i6][j][1] = dis.readShort();
				}
			}
			dis.close();
			bais.close();
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Each player is touched only if hasInstance reports one, and it is disabled before release.
	 */
	public static void releaseSounds(boolean flag){
			if(MusicPlayer.hasInstance()){
				MusicPlayer.getInstance().setEnabled(false);
				MusicPlayer.getInstance().release();
			}
			if(EffectPlayer.hasInstance()){
				EffectPlayer.getInstance().setEnabled(false);
				EffectPlayer.getInstance().release();
			}
			if(AmbientPlayer.hasInstance()){
				AmbientPlayer.getInstance().setEnabled(false);
				AmbientPlayer.getInstance().release();
			}
			if(VoicePlayer.hasInstance()){
				VoicePlayer.getInstance().setEnabled(false);
				VoicePlayer.getInstance().release();
        	}
		}
	
	/**
	 * Zeroes the same data saveSkills writes, in memory only. Nothing is stored until saveSkills
	 * runs.
	 */
	public final void clearSkills(){
    	for (int i = 0; i < chapterFlags.length; i++) {
			for (int j = 0; j < chapterFlags[i].length; j++) {
				chapterFlags[i][j]=0;
			}
		}
    	for (int i = 0; i < encounterTable.length; i++) {
			for (int j = 0; j < encounterTable[i].length; j++) {
				encounterTable[i][j][0]=0;
				encounterTable[i][j][1]=0;
			}
		}
    }
	
	/**
	 * Clears first so the calls below make up the whole starting inventory. The second argument
	 * runs from 0 to 3 with five items each, and 1501 is added under 0, 1 and 2.
	 */
	public static void initItems(){
	    	Inventory.getInstance().clear();
	    	Inventory.getInstance().addItem((short) 1101, (short) 0);
	    	Inventory.getInstance().addItem((short) 1201, (short) 0);
	    	Inventory.getInstance().addItem((short) 1301, (short) 0);
	    	Inventory.getInstance().addItem((short) 1401, (short) 0);
	    	Inventory.getInstance().addItem((short) 1501, (short) 0);
	    	Inventory.getInstance().addItem((short) 1109, (short) 1);
	    	Inventory.getInstance().addItem((short) 1208, (short) 1);
	    	Inventory.getInstance().addItem((short) 1308, (short) 1);
	    	Inventory.getInstance().addItem((short) 1408, (short) 1);
	    	Inventory.getInstance().addItem((short) 1501, (short) 1);
	    	Inventory.getInstance().addItem((short) 1108, (short) 2);
	    	Inventory.getInstance().addItem((short) 1205, (short) 2);
	    	Inventory.getInstance().addItem((short) 1305, (short) 2);
	    	Inventory.getInstance().addItem((short) 1405, (short) 2);
	    	Inventory.getInstance().addItem((short) 1501, (short) 2);
	    	Inventory.getInstance().addItem((short) 1112, (short) 3);
	    	Inventory.getInstance().addItem((short) 1211, (short) 3);
	    	Inventory.getInstance().addItem((short) 1311, (short) 3);
	    	Inventory.getInstance().addItem((short) 1411, (short) 3);
	    	Inventory.getInstance().addItem((short) 1504, (short) 3);
	    }

	/**
	 * Every section is written from its last row to its first and, within a row, from column 2
	 * down to 0. loadInventory reads in exactly that order, so both loops must change together.
	 * Each of the six sections takes 6 bytes per row and pairSection takes 4 bytes per row. This
	 * overwrites record 1, which loadInventory creates for a new slot.
	 */
	public static void saveInventory() {
		RecordStore recordStore = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		try {
			recordStore = RecordStore.openRecordStore("beibao" + loadStage,
					true);
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			// ------------写入-从尾开始---------------
			for (int i = Inventory.getInstance().firstSection.length - 1; i >= 0; i--) {
				for (int j = 2; j >= 0; j--) {
					dos.writeShort(Inventory.getInstance().firstSection[i][j]);
				}
			}
			for (int i1 = Inventory.getInstance().secondSection.length - 1; i1 >= 0; i1--) {
				for (int j = 2; j >= 0; j--) {
					dos.writeShort(Inventory.getInstance().secondSection[i1][j]);
				}
			}
			for (int i2 = Inventory.getInstance().thirdSection.length - 1; i2 >= 0; i2--) {
				for (int j = 2; j >= 0; j--) {
					dos.writeShort(Inventory.getInstance().thirdSection[i2][j]);
				}
			}
			for (int i3 = Inventory.getInstance().fourthSection.length - 1; i3 >= 0; i3--) {
				for (int j = 2; j >= 0; j--) {
					dos.writeShort(Inventory.getInstance().fourthSection[i3][j]);
				}
			}
			for (int i4 = Inventory.getInstance().fifthSection.length - 1; i4 >= 0; i4--) {
				for (int j = 2; j >= 0; j--) {
					dos.writeShort(Inventory.getInstance().fifthSection[i4][j]);
				}
			}
			for (int i5 = Inventory.getInstance().sixthSection.length - 1; i5 >= 0; i5--) {
				for (int j = 2; j >= 0; j--) {
					dos.writeShort(Inventory.getInstance().sixthSection[i5][j]);
				}
			}
			for (int i6 = Inventory.getInstance().pairSection.length - 1; i6 >= 0; i6--) {
				for (int j = 1; j >= 0; j--) {
					dos.writeShort(Inventory.getInstance().pairSection[i6][j]);
				}
			}
			byte[] record = baos.toByteArray();
			recordStore.setRecord(1, record, 0, record.length);
			dos.close();
			baos.close();
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void loadInventory() {
		RecordStore recordStore = null;
		ByteArrayInputStream bais = null;
		ByteArrayOutputStream baos = null;
		DataInputStream dis = null;
		DataOutputStream dos = null;
		try {
			recordStore = RecordStore.openRecordStore("beibao" + loadStage,
					true);
			// Unlike the other loaders, a new slot is only seeded from the current inventory and
			// nothing is read back, so the in-memory inventory stays as it is.
			if (recordStore.getNumRecords() == 0) {
				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);

				for (int i = Inventory.getInstance().firstSection.length - 1; i >= 0; i--) {
					for (int j = 2; j >= 0; j--) {
						dos.writeShort(Inventory.getInstance().firstSection[i][j]);
					}
				}
				for (int i1 = Inventory.getInstance().secondSection.length - 1; i1 >= 0; i1--) {
					for (int j = 2; j >= 0; j--) {
						dos.writeShort(Inventory.getInstance().secondSection[i1][j]);
					}
				}
				for (int i2 = Inventory.getInstance().thirdSection.length - 1; i2 >= 0; i2--) {
					for (int j = 2; j >= 0; j--) {
						dos.writeShort(Inventory.getInstance().thirdSection[i2][j]);
					}
				}
				for (int i3 = Inventory.getInstance().fourthSection.length - 1; i3 >= 0; i3--) {
					for (int j = 2; j >= 0; j--) {
						dos.writeShort(Inventory.getInstance().fourthSection[i3][j]);
					}
				}
				for (int i4 = Inventory.getInstance().fifthSection.length - 1; i4 >= 0; i4--) {
					for (int j = 2; j >= 0; j--) {
						dos.writeShort(Inventory.getInstance().fifthSection[i4][j]);
					}
				}
				for (int i5 = Inventory.getInstance().sixthSection.length - 1; i5 >= 0; i5--) {
					for (int j = 2; j >= 0; j--) {
						dos.writeShort(Inventory.getInstance().sixthSection[i5][j]);
					}
				}
				for (int i6 = Inventory.getInstance().pairSection.length - 1; i6 >= 0; i6--) {
					for (int j = 1; j >= 0; j--) {
						dos.writeShort(Inventory.getInstance().pairSection[i6][j]);
					}
				}

				byte[] record = baos.toByteArray();
				recordStore.addRecord(record, 0, record.length);
				dos.close();
				baos.close();
			}else {
				byte[] data = recordStore.getRecord(1);
				bais = new ByteArrayInputStream(data);
				dis = new DataInputStream(bais);
				// Cleared before reading, then every cell is overwritten from the record.
				Inventory.getInstance().clear();
				for (int i = Inventory.getInstance().firstSection.length - 1; i >= 0; i--) {
					for (int j = 2; j >= 0; j--) {
						Inventory.getInstance().firstSection[i][j] = dis.readShort();
					}
				}
				for (int i1 = Inventory.getInstance().secondSection.length - 1; i1 >= 0; i1--) {
					for (int j = 2; j >= 0; j--) {
						Inventory.getInstance().secondSection[i1][j] = dis.readShort();
					}
				}
				for (int i2 = Inventory.getInstance().thirdSection.length - 1; i2 >= 0; i2--) {
					for (int j = 2; j >= 0; j--) {
						Inventory.getInstance().thirdSection[i2][j] = dis.readShort();
					}
				}
				for (int i3 = Inventory.getInstance().fourthSection.length - 1; i3 >= 0; i3--) {
					for (int j = 2; j >= 0; j--) {
						Inventory.getInstance().fourthSection[i3][j] = dis.readShort();
					}
				}
				for (int i4 = Inventory.getInstance().fifthSection.length - 1; i4 >= 0; i4--) {
					for (int j = 2; j >= 0; j--) {
						Inventory.getInstance().fifthSection[i4][j] = dis.readShort();
					}
				}
				for (int i5 = Inventory.getInstance().sixthSection.length - 1; i5 >= 0; i5--) {
					for (int j = 2; j >= 0; j--) {
						Inventory.getInstance().sixthSection[i5][j] = dis.readShort();
					}
				}
				for (int i6 = Inventory.getInstance().pairSection.length - 1; i6 >= 0; i6--) {
					for (int j = 1; j >= 0; j--) {
						Inventory.getInstance().pairSection[i6][j] = dis.readShort();
					}
				}
				dis.close();
				bais.close();
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
