package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas holding shared game state: the party table, reward handling, camera panning and
 * title-screen drawing. Most fields are static and read across the game.
 */
public final class GameState extends Canvas implements Runnable {

	/**
	 * Height in pixels of each strip drawSplash slides in.
	 */
	private byte startDuration = 10;

	private byte currentState = 0;

	private byte fallRate = 15;

	/**
	 * Even strips start 240 px left and odd strips 240 px right; both move by fallRate per frame
	 * and meet at 0.
	 */
	private short transitionDuration = -240;

	private short nextState = 240;

	private boolean renderLocked = false;

	private static MIDlet midlet = null;

	public static GameState instance = null;

	private long transitionElapsed = 0L;

	public static int screenWidth = 0;

	public static int screenHeight = 0;

	public static Font font = null;

	public static int lineHeight = 0;

	private Image image = null;

	public static boolean gameRunning = false;

	public static short chapter = 0;

	public static short chapterId = 0;

	public static boolean paused = false;

	/**
	 * Each row is one party slot; column 0 is the character type 0 to 3, and a -1 ends the list.
	 */
	public static short[][] actionTable = new short[4][2];

	public static boolean detailsOpen = false;

	public static short lastKey = -1;

	public static boolean inputLocked = false;

	private boolean firstFrame = true;

	private byte[] flags = new byte[4];

	public short[][] enemyPositions = new short[4][4];

	public int[][] enemyStats = new int[4][3];

	public static boolean bonusActive = false;

	public short[] bonusCounts = new short[4];

	/**
	 * Level cap of 40; experience is also capped at cumulativeScore(40).
	 */
	public static byte maxCount = 8 * 5;

	private static int cameraX = 0;

	private static int cameraY = 0;

	private static int mapWidth = 0; // 全局变量，每次调用 setCameraTarget 时都会更新

	private static int mapHeight = 0; // 全局变量，每次调用 setCameraTarget 时都会更新

	public static int moveSpeed = 5;

	private String[] menuLabels = { "新的冒险", "读取存档", "游戏设置", "游戏帮助", "关于",
			"退出游戏", };

	private int introFrame = 0;

	private byte menuIndex2 = 0;

	public static String[] saveNames = new String[3];

	/**
	 * Applies pending rewards: experience per row, money, items, and the fixed unlocks of a few
	 * chapters.
	 */
	public final void applyPendingMoves() {
		final GameState self = this;
		byte moveCount = 0;

		// Row layout is type, amount, level-up flag; a type below 0 marks an empty row.
		for (int i = 0; i < self.enemyStats.length; i++) {
			if (self.enemyStats[i][0] > -1) {
				if (self.enemyStats[i][2] == 1) {
					moveCount++;
					self.applyMove(self.enemyStats[i][0], self.enemyStats[i][1], true);
				} else {
					self.applyMove(self.enemyStats[i][0], self.enemyStats[i][1], false);
				}
			}
		}

		// Column 0 of each row is money; columns 1 to 3 are item ids.
		final int bonusMoney = self.enemyPositions[0][0] + self.enemyPositions[1][0]
				+ self.enemyPositions[2][0] + self.enemyPositions[3][0];

		final int totalMoney = Player2.getInstance().getMoney() + bonusMoney;

		Player2.getInstance().setMoney(totalMoney);

		for (int x = 0; x < self.enemyPositions.length; x++) {
			for (int y = 1; y < self.enemyPositions[x].length; y++) {
				ItemManager.getInstance().addItem(self.enemyPositions[x][y]);
			}
		}

		// Only these three chapters grant fixed unlocks; every other chapter returns here, before
		// any marking.
		switch (chapterId) {
		case 1202:
		case 1503:
		case 2403:
			bonusActive = true;
			break;
		default:
			bonusActive = false;
			return;
		}

		switch (chapterId) {
		case 1202:
			bonusCounts[0] = 6041;
			break;
		case 1503:
			bonusCounts[0] = 6002;
			bonusCounts[1] = 6124;
			bonusCounts[2] = 6202;
			break;
		case 2403:
			bonusCounts[1] = 6111;
			break;
		default:
			break;
		}

		// 设置关卡特殊道具（道具 ID）为 1
		markCollected(0, self.bonusCounts[0]);
		// Slots left at 0 are ignored, because markCollected skips ids below 6000.
		markCollected(1, self.bonusCounts[1]);
		markCollected(2, self.bonusCounts[2]);
		markCollected(3, self.bonusCounts[3]);
	}

	/**
	 * Adds amount to one character's experience-like value, then raises the level if flag is set.
	 * Cases 1 to 3 repeat case 0 on another character.
	 */
	private void applyMove(final int type, final int amount, boolean flag) {
		switch (type) {
		// 更新玩家数据
		case 0: {
			final short level = Player2.getInstance().getLevel();

			// At the cap nothing is added, not even experience.
			if (level >= maxCount) {
				return;
			}

			final int exp = Player2.getInstance().getExp();

			// The cap is cumulativeScore(40) = 1,066,000, which fits an int.
			if (exp + amount > this.cumulativeScore(maxCount)) {
				Player2.getInstance()
						.setExp(this.cumulativeScore(maxCount));
			}

			else {
				Player2.getInstance().setExp(exp + amount);
			}

			if (flag) {
				int by = 0;

				// Counts every level whose threshold the new total reaches. Level 1 with 0 plus
				// 450 passes 100 and 400 but not 1000, so it gains 2.
				for (int nextLevel = level + 1; nextLevel < maxCount + 10
						&& (exp + amount) >= this.cumulativeScore(nextLevel); by++, ++nextLevel) {
					;
				}

				// The loop tests the uncapped total and may run to level 49, so this clamp keeps
				// the result at maxCount.
				if (by + level > maxCount) {
					by = maxCount - level;
				}

				Player2.getInstance().setLevel((short) (level + by));

				Player2.getInstance().applyLevelStats();
			}

			break;
		}
			// 更新 skillsprite 数据
		case 1: {
			final short level = SkillSprite.getInstance().getLevel();
			if (level >= maxCount) {
				return;
			}

			final int rank = SkillSprite.getInstance().getRank();

			if (rank + amount > this.cumulativeScore(maxCount)) {
				SkillSprite.getInstance()
						.setRank(this.cumulativeScore(maxCount));
			}

			else {
				SkillSprite.getInstance().setRank(rank + amount);
			}

			if (flag) {
				int by2 = 0;

				for (int nextLevel = level + 1; nextLevel < maxCount + 10
						&& (rank + amount) >= this.cumulativeScore(nextLevel); by2++, ++nextLevel) {
					;
				}

				if (by2 + level > maxCount) {
					by2 = maxCount - level;
				}

				SkillSprite.getInstance().setLevel((short) (level + by2));

				SkillSprite.getInstance().applyLevelStats();
			}

			break;
		}
			// 更新 playerskills 数据
		case 2: {
			final short level = PlayerSkills.getInstance().getLevel();
			if (level >= maxCount) {
				return;
			}

			final int points = PlayerSkills.getInstance().getPoints();

			if (points + amount > this.cumulativeScore(maxCount)) {
				PlayerSkills.getInstance().setPoints(
						this.cumulativeScore(maxCount));
			}

			else {
				PlayerSkills.getInstance().setPoints(points + amount);
			}

			if (flag) {
				int by3 = 0;

				for (int nextLevel = level + 1; nextLevel < maxCount + 10
						&& (points + amount) >= this.cumulativeScore(nextLevel); by3++, ++nextLevel) {
					;
				}

				if (by3 + level > maxCount) {
					by3 = maxCount - level;
				}

				PlayerSkills.getInstance().setLevel((short) (level + by3));

				PlayerSkills.getInstance().applyLevel();
			}

			break;
		}
			// 更新 herosprite 数据
		case 3: {
			final short level = HeroSprite.getInstance().getLevel();
			if (level >= maxCount) {
				return;
			}

			final int tier = HeroSprite.getInstance().getTier();

			if (tier + amount > this.cumulativeScore(maxCount)) {
				HeroSprite.getInstance().setTier(this.cumulativeScore(maxCount));
			}

			else {
				HeroSprite.getInstance().setTier(tier + amount);
			}

			if (flag) {
				int by4 = 0;

				for (int nextLevel = level + 1; nextLevel < maxCount + 10
						&& (tier + amount) >= this.cumulativeScore(nextLevel); by4++, ++nextLevel) {
					;
				}

				if (by4 + level > maxCount) {
					by4 = maxCount - level;
				}

				HeroSprite.getInstance().setLevel((short) (level + by4));

				HeroSprite.getInstance().computeStats();
			}

			break;
		}
		}// switch
	} // applyMove

	/**
	 * Returns 100 * n(n+1)/2, so n = 3 gives 300 + 200 + 100 = 600. Zero or negative n gives 0.
	 */
	public static int scoreForLevel(final int n) {
		int score = 0;

		for (int i = 0; i < n; i++) {
			score += (n - i) * 100;
		}

		return score;
	}

	/**
	 * Total needed to reach level: the sum of scoreForLevel(1..level-1). Level 3 needs 100 + 300 =
	 * 400; level 1 or below needs 0.
	 */
	public final int cumulativeScore(final int level) {
		int total = 0;

		for (int i = level - 1; i > 0; --i) {
			total += scoreForLevel(i);
		}

		return total;
	}

	// 初始化玩家（npc）的位置和朝向，设定摄像头
	private void startLevel() {
		BattleController.paused = false;

		gameRunning = false;

		// Chapter 44 places its own two actors and the cursor, and ignores the party table.
		if (chapter == 44)
		{
			AltSkillDb.getInstance().setMode((byte) 3);
			AltSkillDb.getInstance().setDirection(0);
			AltSkillDb.getInstance().chooseIdlePose();

			HeroActor.getInstance().setMode((byte) 3);
			HeroActor.getInstance().setDirection(0);
			HeroActor.getInstance().chooseIdlePose();

			Cursor.moveToCell(26, 19);
		}

		else {
			// Stops at the first -1 row, so slots after it are never placed.
			for (int index = 0; index < actionTable.length
			&& actionTable[index][0] != -1; index++) {
				switch (actionTable[index][0]) {
				case 0: // player
					Player2.getInstance().setMode(flags[index]);

					// Status 3 also resets count and limit to 1.
					if (Player2.getInstance().getStatus() == 3) {
						Player2.getInstance().setCount(1);

						Player2.getInstance().setLimit(1);
					}

					Player2.getInstance().setDirection(0);

					Player2.getInstance().chooseIdlePose();

					if (chapter == 2 && chapterId == 202)
					{
						Player2.getInstance().setPosition(12, 19);
						// chooseIdlePose is called again after the override mode, so the pose
						// matches it.
						Player2.getInstance().setMode((byte) 3);
						Player2.getInstance().chooseIdlePose();
					}

					else if (chapter == 8 && chapterId == 1003)
					{
						Player2.getInstance().setPosition(29, 6);
						Player2.getInstance().setMode((byte) 1);
						Player2.getInstance().chooseIdlePose();
					}

					else if (chapter == 14 && chapterId == 1503)
					{
						Player2.getInstance().setPosition(22, 12);
						Player2.getInstance().setMode((byte) 3);
						Player2.getInstance().chooseIdlePose();
					}

					else if (chapter == 24 && chapterId == 2210)
					{
						Player2.getInstance().setPosition(48, 12);
						Player2.getInstance().setMode((byte) 2);
						Player2.getInstance().chooseIdlePose();
					}

					else if (chapter == 26 && chapterId == 2403)
					{
						Player2.getInstance().setPosition(22, 20);
						Player2.getInstance().setMode((byte) 0);
						Player2.getInstance().chooseIdlePose();
					}

					break;
				case 1: // skillsprite
					SkillSprite.getInstance().setMode(flags[index]);

					if (SkillSprite.getInstance().getStatus() == 3) {
						SkillSprite.getInstance().setCount(1);

						SkillSprite.getInstance().setLimit(1);
					}

					SkillSprite.getInstance().setDirection(0);

					SkillSprite.getInstance().chooseIdlePose();

					if (chapter == 8 && chapterId == 1003)
					{
						SkillSprite.getInstance().setPosition(29, 8);
						SkillSprite.getInstance().setMode((byte) 1);
						SkillSprite.getInstance().chooseIdlePose();
					}

					else if (chapter == 14 && chapterId == 1503)
					{
						SkillSprite.getInstance().setPosition(24, 12);
						SkillSprite.getInstance().setMode((byte) 3);
						SkillSprite.getInstance().chooseIdlePose();
					}

					else if (chapter == 24 && chapterId == 2210)
					{
						SkillSprite.getInstance().setPosition(49, 15);
						SkillSprite.getInstance().setMode((byte) 1);
						SkillSprite.getInstance().chooseIdlePose();
					}

					else if (chapter == 26 && chapterId == 2403)
					{
						SkillSprite.getInstance().setPosition(20, 20);
						SkillSprite.getInstance().setMode((byte) 1);
						SkillSprite.getInstance().chooseIdlePose();
					}

					break;
				case 2: // playerskills
					PlayerSkills.getInstance().setMode(flags[index]);
					if (PlayerSkills.getInstance().getStatus() == 3) {
						PlayerSkills.getInstance().setCount(1);
						PlayerSkills.getInstance().setLimit(1);
					}
					PlayerSkills.getInstance().setDirection(0);
					PlayerSkills.getInstance().chooseIdlePose();

					if (chapter == 14 && chapterId == 1503)
					{
						PlayerSkills.getInstance().setPosition(22, 10);
						PlayerSkills.getInstance().setMode((byte) 3);
						PlayerSkills.getInstance().chooseIdlePose();
					}

					break;
				case 3: // herosprite
					HeroSprite.getInstance().setMode(flags[index]);
					if (HeroSprite.getInstance().getStatus() == 3) {
						HeroSprite.getInstance().setCount(1);
						HeroSprite.getInstance().setLimit(1);
					}
					HeroSprite.getInstance().setDirection(0);
					HeroSprite.getInstance().chooseIdlePose();

					if (chapter == 24 && chapterId == 2210)
					{
						HeroSprite.getInstance().setPosition(51, 13);
						HeroSprite.getInstance().setMode((byte) 3);
						HeroSprite.getInstance().chooseIdlePose();

						// Both event queues are emptied so no queued movement runs after the
						// forced placement.
						EventQueue linkedSpriteEventQueue = HeroSprite.getInstance()
								.linkedSprite.eventQueue;
						linkedSpriteEventQueue.removeAllElements();

						EventQueue ownEventQueue = HeroSprite.getInstance()
								.eventQueue;
						ownEventQueue.removeAllElements();
					}

					else if (chapter == 26 && chapterId == 2403)
					{
						HeroSprite.getInstance().setPosition(23, 17);
						HeroSprite.getInstance().setMode((byte) 3);
						HeroSprite.getInstance().chooseIdlePose();
					}

					break;
				default:
					break;
				}
			} // for

			// Chapter 29 moves the cursor and leaves the camera where it is.
			if (chapter == 29) {
				Cursor.moveToCell(21, 17);
				return;
			}

			GameMap.getInstance();

			GameMap.centerCamera(Player2.getInstance().pixelX,
					((MapSprite) Player2.getInstance()).screenY);
		} // else
	} // startLevel

	/**
	 * Marks the first row of the character whose id matches and whose column 10 is still 0. A
	 * second call with the same id marks the next such row. Indexes above 3 and ids below 6000 are
	 * ignored.
	 */
	public static void markCollected(final int characterIndex, final int itemId) {
		if (characterIndex > 3 || itemId < 6000) {
			return;
		}

		switch (characterIndex) {
		case 0:
			for (int i = 0; i < Player2.getInstance().unlockRows.length; ++i) {
				if (Player2.getInstance().unlockRows[i][0] == itemId
				&& Player2.getInstance().unlockRows[i][10] == 0) {
					Player2.getInstance().unlockRows[i][10] = 1;
					return;
				}
			}

			break;
		case 1:
			for (int j = 0; j < SkillSprite.getInstance().unlockRows.length; ++j) {
				if (SkillSprite.getInstance().unlockRows[j][0] == itemId
				&& SkillSprite.getInstance().unlockRows[j][10] == 0) {
					SkillSprite.getInstance().unlockRows[j][10] = 1;
					return;
				}
			}

			break;
		case 2:
			for (int k = 0; k < PlayerSkills.getInstance().unlockRows.length; ++k) {
				if (PlayerSkills.getInstance().unlockRows[k][0] == itemId
				&& PlayerSkills.getInstance().unlockRows[k][10] == 0) {
					PlayerSkills.getInstance().unlockRows[k][10] = 1;
					return;
				}
			}

			break;
		case 3:
			for (int l = 0; l < HeroSprite.getInstance().unlockRows.length; ++l) {
				if (HeroSprite.getInstance().unlockRows[l][0] == itemId
				&& HeroSprite.getInstance().unlockRows[l][10] == 0) {
					HeroSprite.getInstance().unlockRows[l][10] = 1;
					return;
				}
			}

			break;
		}
	}

	/**
	 * Tests run in order; the first one that matches decides.
	 */
	public static boolean isInputAllowed() {
		if (chapter == 29 || chapter == 44) {
			return false;
		}

		else if (Player2.getInstance().questStep == 3) {
			return false;
		}

		else if (StoryScript.getInstance().getState() > 0) {
			return false;
		}

		else if (StoryScript.getInstance().eventTable == null
				|| StoryScript.getInstance().getState() != 0) {
			// Reached only when the state is 0 or below, so a negative state or a missing table
			// allows input.
			return true;
		}

		else {
			StoryScript.getInstance().findRow();

			short currentRow = StoryScript.getInstance().currentRow;

			if (currentRow == -1) {
				return true;
			} else if (StoryScript.getInstance().eventTable[currentRow][1] == 2
					|| StoryScript.getInstance().eventTable[currentRow][1] == 4) {
				// Event types 2 and 4 in the current row block input.
				return false;
			} else {
				return true;
			}
		}
	} // isInputAllowed

	/**
	 * Links each listed sprite to the one in the slot before it; slot 0 gets no link.
	 */
	public final void linkPlayers() {
		for (int i = 1;
		i < GameState.actionTable.length && GameState.actionTable[i][0] != -1;
		i++)
		{
			MapSprite player1 = getPlayer(i - 1);
			MapSprite player2 = getPlayer(i);

			(player2).linkedSprite = player1;
		}
	} // linkPlayers

	// 标记对应角色并返回其实例
	public static MapSprite getPlayer(int n) {
		// Also sets a static flag for types 1 to 3, so each lookup has a side effect. Returns null
		// for -1 or an unknown type.
		switch (GameState.actionTable[n][0]) {
		case 0: // player
			return Player2.getInstance();
		case 1: // skillsprite
			SkillSprite.introActive = true;
			return SkillSprite.getInstance();
		case 2: // playerskills
			PlayerSkills.isNewGame = true;
			return PlayerSkills.getInstance();
		case 3: // herosprite
			HeroSprite.battleActive = true;
			return HeroSprite.getInstance();
		default:
			return null;
		}
	} // getPlayer

	// 摄像机定位到当前坐标
	private static void centerView() {
		GameMap.getInstance();

		GameMap.centerCamera(cameraX, cameraY);
	}

	// 摄像机逐步移向目标坐标，到达后返回 true
	public static boolean moveCamera(final boolean flag) {
		// Steps each axis by moveSpeed per call. From 100 toward 112 at speed 5 it goes 105, 110,
		// then snaps to 112.
		boolean b = false;

		if (Math.abs(mapWidth - cameraX) > moveSpeed) {
			if (mapWidth > cameraX) {
				cameraX += moveSpeed;
			} else {
				cameraX -= moveSpeed;
			}
		}

		if (Math.abs(mapHeight - cameraY) > moveSpeed) {
			if (mapHeight > cameraY) {
				cameraY += moveSpeed;
			} else {
				cameraY -= moveSpeed;
			}
		}

		centerView();

		// Snaps only when both axes are close; an axis already close waits unmoved until then.
		if (Math.abs(mapWidth - cameraX) <= moveSpeed
				&& Math.abs(mapHeight - cameraY) <= moveSpeed) {
			cameraX = mapWidth;
			cameraY = mapHeight;

			// With flag set the view is redrawn at the exact target; without it the view stays one
			// step short until the next call.
			if (flag) {
				centerView();
			}

			b = true;
		}
		return b;
	}

	// 设置摄像机移动的目标坐标，起点为当前屏幕中心
	public static void setCameraTarget(final int targetX, final int targetY) {
		mapWidth = targetX;
		mapHeight = targetY;
		// Adds half the screen so the start uses the same centre coordinates that centerCamera is
		// given.
		cameraX = GameMap.getCameraX() + screenWidth / 2;
		cameraY = GameMap.getCameraY() + screenHeight / 2;
	}

	/**
	 * Title screen: strips slide in from both sides, then a blinking prompt shows and any key
	 * moves on. Draws nothing until both images exist.
	 */
	private void drawSplash(final Graphics graphics) {
		if (Cursor.bgImage2 == null || Cursor.bgImage == null) {
			return;
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		if (!this.renderLocked) {
			this.transitionDuration += this.fallRate;
			this.nextState -= this.fallRate;
		}

		// After 16 frames of 15 px the offsets reach 0 and stay pinned.
		if (this.transitionDuration >= 0 || this.nextState <= 0) {
			this.nextState = 0;
			this.transitionDuration = 0;
			this.renderLocked = true;
		}

		// Strips are 10 px tall; any rows left over below the last whole strip are not drawn.
		for (int row = 0; row < Cursor.bgImage.getHeight() / this.startDuration; row++) {
			if (row % 2 == 0) {
				graphics.drawRegion(Cursor.bgImage, 0, row * this.startDuration,
						screenWidth, this.startDuration, 0,
						this.transitionDuration, row * this.startDuration, 20);
			} else {
				graphics.drawRegion(Cursor.bgImage, 0, row * this.startDuration,
						screenWidth, this.startDuration, 0, this.nextState,
						row * this.startDuration, 20);
			}
		}

		graphics.setColor(16773578);

		if (this.renderLocked) {
			// Twelve-frame cycle: the text shows while the counter is 6 to 11, half of the time.
			if (this.currentState++ > 10) {
				this.currentState = 0;
			}

			if (this.currentState > 5) {
				final int textX = screenWidth / 2;
				final int textY = 240 + (Cursor.bgImage2.getHeight() - lineHeight >> 1);
				final String text = "按任意键开始";

				// 白色描边，黑色文字
				graphics.setColor(-1);
				// White copies at offsets of 1 and 2 px form the outline around the black text.
				graphics.drawString(text, textX, textY - 2, 17);
				graphics.drawString(text, textX, textY + 2, 17);
				graphics.drawString(text, textX - 2, textY, 17);
				graphics.drawString(text, textX + 2, textY, 17);
				graphics.drawString(text, textX, textY - 1, 17);
				graphics.drawString(text, textX, textY + 1, 17);
				graphics.drawString(text, textX - 1, textY, 17);
				graphics.drawString(text, textX + 1, textY, 17);
				graphics.setColor(0);
				graphics.drawString(text, textX, textY, 17);
			}

			// Keys are read only after the slide ends, so an early press is not taken.
			if (consumeAnyKey()) {
				setState((byte) 20);
			}
		}
	} // drawSplash

	private void drawMenuItem(final Graphics graphics, final String label,
			final int y, final int index) {
		// Grey-brown when not selected and light yellow when selected.
		graphics.setColor(10916732);

		if (index == this.menuIndex2) {
			graphics.setColor(16773578);
		}

		// When all three saves read "空", grey overrides even the selected colour. Every saveNames
		// entry must be non-null here.
		if (index == 1 && GameState.saveNames[0].equals("空")
				&& GameState.saveNames[1].equals("空")
				&& GameState.saveNames[2].equals("空")) {
			graphics.setColor(98, 98, 98);
		}

		if (Cursor.bgImage2 == null) {
			return;
		}

		graphics.drawImage(Cursor.bgImage2, GameState.screenWidth / 2, y, 17);

		graphics.drawString(label, GameState.screenWidth / 2,
				y + 2 + (Cursor.bgImage2.getHeight() - GameState.lineHeight >> 1), 17);
	}

	/**
	 * Dims the title image and slides the menu into place, then switches to state 6 once more than
	 * 8 frames have passed.
	 */
	private void drawIntro(final Graphics graphics) {
		graphics.drawImage(Cursor.bgImage, 0, 0, 0);

		final int[] rgbData = new int[GameState.screenWidth
		                              * GameState.screenHeight];

		for (int i = 0; i < rgbData.length; i++) {
			// Alpha 100 of 255 with black RGB, so about 39 percent dark over the background.
			rgbData[i] = 100 << 24;
		}

		graphics.drawRGB(rgbData, 0, GameState.screenWidth, 0, 0,
				GameState.screenWidth, GameState.screenHeight, true);

		this.introFrame++;

		// Item k sits at 240 - frame*(200-40k)/3. At frame 3 each reaches its fixed y of 40 to
		// 200; from frame 6 on those values are drawn directly.
		if (this.introFrame < 6) {
			this.drawMenuItem(graphics, this.menuLabels[0], 240
					- (this.introFrame * 200 / 3), 0);
			this.drawMenuItem(graphics, this.menuLabels[1], 240
					- (this.introFrame * 160 / 3), 1);
			this.drawMenuItem(graphics, this.menuLabels[2], 240
					- (this.introFrame * 120 / 3), 2);
			this.drawMenuItem(graphics, this.menuLabels[3], 240
					- (this.introFrame * 80 / 3), 3);
			this.drawMenuItem(graphics, this.menuLabels[4], 240
					- (this.introFrame * 40 / 3), 4);
			this.drawMenuItem(graphics, this.menuLabels[5], 240, 5);
		} else if (introFrame >= 6) {
			this.drawMenuItem(graphics, this.menuLabels[0], 40, 0);
			this.drawMenuItem(graphics, this.menuLabels[1], 80, 1);
			this.drawMenuItem(graphics, this.menuLabels[2], 120, 2);
			this.drawMenuItem(graphics, this.menuLabels[3], 160, 3);
			this.drawMenuItem(graphics, this.menuLabels[4], 200, 4);
			this.drawMenuItem(graphics, this.menuLabels[5], 240, 5);
		}

		if (this.introFrame > 8) {
			setState((byte) 6);
		}
	}

} // GameState
