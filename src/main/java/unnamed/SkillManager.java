package unnamed;

public final class SkillManager {

	private static SkillManager instance = null;

	// number of type 0/1 entries kept at the front of effects
	public byte activeCount;
	public short[][] slots;
	public short[][] effects;

	private SkillManager() {
		reset();
	}

	/**
	 * Empty rows have -1 in column 0. Slots hold 11 rows of id plus two values. Effects hold 17
	 * rows, and column 6 is a progress counter that starts at 0.
	 */
	public final void reset() {
		activeCount = 0;
		slots = new short[11][3];
		effects = new short[17][7];
		for (int i = 0; i < slots.length; ++i) {
			slots[i][0] = -1;
			slots[i][1] = -1;
			slots[i][2] = -1;
		}

		for (int i = 0; i < effects.length; ++i) {
			effects[i][0] = -1;
			effects[i][1] = -1;
			effects[i][2] = -1;
			effects[i][3] = -1;
			effects[i][4] = -1;
			effects[i][5] = -1;
			effects[i][6] = 0;
		}

	}

	public static SkillManager getInstance() {
		if (instance == null)
			instance = new SkillManager();
		return instance;
	}

	// stores the entry in the first free slot
	public final void addSlot(short id, short sdata0, short sdata1) {
		// When all 11 slots are taken the entry is dropped without notice. Ids are not checked for
		// duplicates.
		for (int i = 0; i < slots.length; ++i)
			if (slots[i][0] == -1) {
				slots[i][0] = id;
				slots[i][1] = sdata0;
				slots[i][2] = sdata1;
				break;
			}
	}

	// types 0 and 1 are inserted at the front, type 2 goes to the first free slot after them
	public final void addEffect(short index, short type, short sdata0, short sdata1, short sdata2, short sdata3) {
		if (type < 2) {
			// Every row from activeCount onward moves down one, so the last row's content is lost.
			// For example, with activeCount 2, row 15 moves to 16 and row 2 becomes free.
			for (int i = effects.length - 1; i > activeCount; --i) {
				effects[i][0] = effects[i - 1][0];
				effects[i][1] = effects[i - 1][1];
				effects[i][2] = effects[i - 1][2];
				effects[i][3] = effects[i - 1][3];
				effects[i][4] = effects[i - 1][4];
				effects[i][5] = effects[i - 1][5];
				effects[i][6] = effects[i - 1][6];
			}
			effects[activeCount][0] = index;
			effects[activeCount][1] = type;
			effects[activeCount][2] = sdata0;
			effects[activeCount][3] = sdata1;
			effects[activeCount][4] = sdata2;
			effects[activeCount][5] = sdata3;
			effects[activeCount][6] = 0;
			activeCount += 1;
		} else {
			// A type 2 entry is dropped when no row after the front block is free. Types above 2
			// are ignored.
			if (type == 2) {
				for (int i = activeCount; i < effects.length; ++i) {
					if (effects[i][0] == -1) {
						effects[i][0] = index;
						effects[i][1] = type;
						effects[i][2] = sdata0;
						effects[i][3] = sdata1;
						effects[i][4] = sdata2;
						effects[i][5] = sdata3;
						effects[i][6] = 0;
						break;
					}
				}
			}
		}
	}

	//	  移除数据
	private void removeEffect(short index) {
		// index is a row position, not a column 0 id. Later rows move up one, and the last row
		// ends with -1 in every column, including the counter.
		effects[index][0] = -1;
		effects[index][1] = -1;
		effects[index][2] = -1;
		effects[index][3] = -1;
		effects[index][4] = -1;
		effects[index][5] = -1;
		effects[index][6] = -1;
		for (int i = index; i < effects.length - 1; ++i) {
			effects[i][0] = effects[i + 1][0];
			effects[i][1] = effects[i + 1][1];
			effects[i][2] = effects[i + 1][2];
			effects[i][3] = effects[i + 1][3];
			effects[i][4] = effects[i + 1][4];
			effects[i][5] = effects[i + 1][5];
			effects[i][6] = effects[i + 1][6];
		}
		effects[effects.length - 1][0] = -1;
		effects[effects.length - 1][1] = -1;
		effects[effects.length - 1][2] = -1;
		effects[effects.length - 1][3] = -1;
		effects[effects.length - 1][4] = -1;
		effects[effects.length - 1][5] = -1;
		effects[effects.length - 1][6] = -1;

		// Only removing a row inside the front block shrinks activeCount.
		if (index < activeCount) {
			activeCount -= 1;
		}
	}

	// counts up the first entry of the given kind, capped at its target
	public final void tickEffect(short type, short principal) {
		// Matching is on column 4, the column consumeItem treats as an item id, not on column 0.
		for (int i = 0; i < effects.length; ++i) {
			if (effects[i][4] == type) {
				effects[i][6] += 1;
				if (effects[i][6] >= effects[i][5]) {
					effects[i][6] = effects[i][5];
					break;
				}
				break;
			}
		}
	}

	/**
	 * Only the first row whose column 0 equals index is checked. Once its counter reaches column
	 * 5, item 4003 or 4004 loses one unit and item 4001 loses its whole count, then the row is
	 * removed.
	 */
	public final boolean consumeItem(short index) {
		for (int i = 0; i < effects.length; ++i) {
			if (effects[i][0] == index) {
				if (effects[i][6] >= effects[i][5]) {
					if (effects[i][4] == 4003 || effects[i][4] == 4004) {

						DataManager.getInstance().removeItem(effects[i][4], (short) 1);
					} else {
						if (effects[i][4] == 4001) {
							short itemCount = DataManager.getInstance().getItemCount(effects[i][4]);
							DataManager.getInstance().removeItem(effects[i][4], itemCount);
						}
					}
					removeEffect((short) i);
					return true;
				} else {
					// Ids 13 and 14 can also finish early by spending one unit of the item in
					// column 4.
					if (index == 13 || index == 14) {

						boolean state = DataManager.getInstance().containsItem(
							(short) effects[i][4]);
						if (state) {
							DataManager
								.getInstance()
								.removeItem((short)effects[i][4], (short) 1);
							removeEffect((short) i);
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
