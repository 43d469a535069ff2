package unnamed;

public final class SkillManager {

	private static SkillManager instance = null;

	// number of type 0/1 entries kept at the front of quests
	public byte mainQuestCount;
	public short[][] storyEntries;
	public short[][] quests;

	private SkillManager() {
		reset();
	}

	/**
	 * Empty rows have -1 in column 0. Story entries hold 11 rows of id plus two values. Quests hold 17
	 * rows, and column 6 is a progress counter that starts at 0.
	 */
	public final void reset() {
		mainQuestCount = 0;
		storyEntries = new short[11][3];
		quests = new short[17][7];
		for (int i = 0; i < storyEntries.length; ++i) {
			storyEntries[i][0] = -1;
			storyEntries[i][1] = -1;
			storyEntries[i][2] = -1;
		}

		for (int i = 0; i < quests.length; ++i) {
			quests[i][0] = -1;
			quests[i][1] = -1;
			quests[i][2] = -1;
			quests[i][3] = -1;
			quests[i][4] = -1;
			quests[i][5] = -1;
			quests[i][6] = 0;
		}

	}

	public static SkillManager getInstance() {
		if (instance == null)
			instance = new SkillManager();
		return instance;
	}

	// stores the entry in the first free slot
	public final void addStoryEntry(short id, short titleIndex, short textIndex) {
		// When all 11 slots are taken the entry is dropped without notice. Ids are not checked for
		// duplicates.
		for (int i = 0; i < storyEntries.length; ++i)
			if (storyEntries[i][0] == -1) {
				storyEntries[i][0] = id;
				storyEntries[i][1] = titleIndex;
				storyEntries[i][2] = textIndex;
				break;
			}
	}

	// types 0 and 1 are inserted at the front, type 2 goes to the first free slot after them
	public final void addQuest(short questId, short type, short titleIndex, short textIndex, short itemId, short requiredCount) {
		if (type < 2) {
			// Every row from mainQuestCount onward moves down one, so the last row's content is lost.
			// For example, with mainQuestCount 2, row 15 moves to 16 and row 2 becomes free.
			for (int i = quests.length - 1; i > mainQuestCount; --i) {
				quests[i][0] = quests[i - 1][0];
				quests[i][1] = quests[i - 1][1];
				quests[i][2] = quests[i - 1][2];
				quests[i][3] = quests[i - 1][3];
				quests[i][4] = quests[i - 1][4];
				quests[i][5] = quests[i - 1][5];
				quests[i][6] = quests[i - 1][6];
			}
			quests[mainQuestCount][0] = questId;
			quests[mainQuestCount][1] = type;
			quests[mainQuestCount][2] = titleIndex;
			quests[mainQuestCount][3] = textIndex;
			quests[mainQuestCount][4] = itemId;
			quests[mainQuestCount][5] = requiredCount;
			quests[mainQuestCount][6] = 0;
			mainQuestCount += 1;
		} else {
			// A type 2 entry is dropped when no row after the front block is free. Types above 2
			// are ignored.
			if (type == 2) {
				for (int i = mainQuestCount; i < quests.length; ++i) {
					if (quests[i][0] == -1) {
						quests[i][0] = questId;
						quests[i][1] = type;
						quests[i][2] = titleIndex;
						quests[i][3] = textIndex;
						quests[i][4] = itemId;
						quests[i][5] = requiredCount;
						quests[i][6] = 0;
						break;
					}
				}
			}
		}
	}

	//	  移除数据
	private void removeQuest(short row) {
		// row is a row position, not a column 0 id. Later rows move up one, and the last row
		// ends with -1 in every column, including the counter.
		quests[row][0] = -1;
		quests[row][1] = -1;
		quests[row][2] = -1;
		quests[row][3] = -1;
		quests[row][4] = -1;
		quests[row][5] = -1;
		quests[row][6] = -1;
		for (int i = row; i < quests.length - 1; ++i) {
			quests[i][0] = quests[i + 1][0];
			quests[i][1] = quests[i + 1][1];
			quests[i][2] = quests[i + 1][2];
			quests[i][3] = quests[i + 1][3];
			quests[i][4] = quests[i + 1][4];
			quests[i][5] = quests[i + 1][5];
			quests[i][6] = quests[i + 1][6];
		}
		quests[quests.length - 1][0] = -1;
		quests[quests.length - 1][1] = -1;
		quests[quests.length - 1][2] = -1;
		quests[quests.length - 1][3] = -1;
		quests[quests.length - 1][4] = -1;
		quests[quests.length - 1][5] = -1;
		quests[quests.length - 1][6] = -1;

		// Only removing a row inside the front block shrinks mainQuestCount.
		if (row < mainQuestCount) {
			mainQuestCount -= 1;
		}
	}

	// counts up the first entry of the given kind, capped at its target
	public final void countQuestItem(short itemId, short ignoredCount) {
		// Matching is on column 4, the column handInQuest treats as an item id, not on column 0.
		for (int i = 0; i < quests.length; ++i) {
			if (quests[i][4] == itemId) {
				quests[i][6] += 1;
				if (quests[i][6] >= quests[i][5]) {
					quests[i][6] = quests[i][5];
					break;
				}
				break;
			}
		}
	}

	/**
	 * Only the first row whose column 0 equals questId is checked. Once its counter reaches column
	 * 5, item 4003 or 4004 loses one unit and item 4001 loses its whole count, then the row is
	 * removed.
	 */
	public final boolean handInQuest(short questId) {
		for (int i = 0; i < quests.length; ++i) {
			if (quests[i][0] == questId) {
				if (quests[i][6] >= quests[i][5]) {
					if (quests[i][4] == 4003 || quests[i][4] == 4004) {

						DataManager.getInstance().removeItem(quests[i][4], (short) 1);
					} else {
						if (quests[i][4] == 4001) {
							short itemCount = DataManager.getInstance().getItemCount(quests[i][4]);
							DataManager.getInstance().removeItem(quests[i][4], itemCount);
						}
					}
					removeQuest((short) i);
					return true;
				} else {
					// Ids 13 and 14 can also finish early by spending one unit of the item in
					// column 4.
					if (questId == 13 || questId == 14) {

						boolean hasItem = DataManager.getInstance().containsItem(
							quests[i][4]);
						if (hasItem) {
							DataManager
								.getInstance()
								.removeItem(quests[i][4], (short) 1);
							removeQuest((short) i);
							return true;
						}
					}
					break;
				}
			}
		}
		return false;
	}
}
