package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameState extends Canvas implements Runnable {
	private short frameCounter = 240;
	private static MIDlet midlet = null;
	public static GameState instance = null;
	private long startTime = 0L;
	public Thread gameThread = null;

	public static int screenWidth = 0;
	public static int screenHeight = 0;
	public static Font font = null;
	public static int lineHeight = 0;
	private static byte state = 0;
	private static byte subState = 0;
	private Image backImage = null;

	// keys currently held down, one bit per key
	private static int keyBits = 0;
	// keys pressed since they were last polled
	private static int counter = 0;

	public static boolean gameRunning = false;
	public static short chapter = 0;
	public static short chapterId = 0;
	public static short[][] actionTable = new short[4][2];
	public static boolean detailsOpen = false;
	public static byte animPhase = 0;
	public static short pendingKey = -1;
	public static boolean inputLocked = false;
	public static boolean aboutOpen = false;
	private static boolean confirmPending = false;
	public static short dialogState = 0;
	private Image[] menuImages = new Image[2];
	private boolean firstFrame = true;
	private short[] barLengths = new short[] { 40, 90, 140, 180, 240 };
	public int levelStep = 0;
	private int barIndex = 0;
	private Image overlayImage = null;
	private short creditsScrollY = 0;
	private static boolean creditsDone = false;
	private int fadeX = 0;

	public static byte activeMenuItem = 0;
	private byte fadeDir = 0;
	private short itemIndex = -1;
	private short endX = (short) -1;
	private short equipIndex = (short) -1;
	private short slot1Kind = (short) -1;
	private short endY = (short) -1;
	private short optionIndex = (short) -1;

	private byte[] flags = new byte[4];
	public short[][] enemyPositions = new short[4][4];
	public int[][] enemyStats = new int[4][3];
	public static boolean bonusActive = false;
	public short[] bonusCounts = new short[4];

	public short[] enemyMp = new short[4];

	private int seedA = -1;
	private int seedB = -1;
	private int seedC = -1;

	private static int cameraY = 0;

	public static boolean musicOn = false;
	private byte menuIndex2 = 0;
	public static short lastEnemyIndex = 0;
	public boolean musicOn2 = true;

	private boolean exitRequested;
	private boolean savedActive;

	/**
	 * Saves musicOn2 and musicOn, stops sound in the playing states, then drops all keys so
	 * nothing stays held across the interruption.
	 */
	protected final void hideNotify() {
		savedActive = musicOn2;
		exitRequested = musicOn;
		switch (state) {
		case 6:
		case 10:
		case 11:
		case 12:
		case 18:
			SoundManager.stopAll();
			break;
		case 7:
			firstFrame = true;
			SoundManager.stopAll();
			// aboutOpen is set only when no other overlay flag or listed menu item is already
			// active.
			if (!aboutOpen && !inputLocked && activeMenuItem != 6 && activeMenuItem != 8
					&& activeMenuItem != 9 && activeMenuItem != 2 && activeMenuItem != 11 && activeMenuItem != 21
					&& activeMenuItem != 31 && activeMenuItem != 42 && !BattleController.paused2
					&& !BattleController.drawingEnabled) {
				aboutOpen = true;
				menuIndex2 = 0;
			}
			break;
		case 14:
			// Setting creditsDone freezes the credits scroll until it is cleared.
			if (!creditsDone) {
				creditsDone = true;
				menuIndex2 = 0;
			}
			break;
		}

		clearKeys();
		stopThread();
		return;
	}

	/**
	 * Starts a new thread only if stopThread left gameThread null.
	 */
	protected final void showNotify() {
		startThread();
		switch (state) {
		case 7:
			firstFrame = true;
			if (!aboutOpen)
				dispatchKey();
			break;
		case 10:
		case 11:
		case 12:
		case 18:
			// Music resumes here only when no about overlay is open; state 6 always resumes it.
			if (!aboutOpen)
				SoundManager.playTrack(0, -1);
			break;
		case 6:
			SoundManager.playTrack(0, -1);
			break;
		}
		clearKeys();
		return;
	}

	protected final void keyPressed(int keyCode) {
		// Code -10 is ignored for both press and release.
		if (keyCode != -10) {
			switch (keyCode) {
			case 48:
				keyBits |= 1;
				break;
			case 49:
				keyBits |= 2;
				break;
			case 50:
				keyBits |= 4;
				break;
			case 51:
				keyBits |= 8;
				break;
			case 52:
				keyBits |= 16;
				break;
			case 53:
				keyBits |= 32;
				break;
			case 54:
				keyBits |= 64;
				break;
			case 55:
				keyBits |= 128;
				break;
			case 56:
				keyBits |= 256;
				break;
			case 57:
				keyBits |= 512;
				break;
			case 35:
				keyBits |= 65536;
				break;
			case 42:
				keyBits |= 32768;
				break;
			case -8:
				keyBits |= 1048576;
				break;
			case -7:
				keyBits |= 262144;
				break;
			case -6:
				keyBits |= 131072;
				break;
			}
			// soft keys and the numeric direction keys are not mapped to game actions
			if (keyCode != -6 && keyCode != -7 && keyCode != 50 && keyCode != 52 && keyCode != 54
					&& keyCode != 56 && keyCode != 53) {
				switch (getGameAction(keyCode)) {
				case 1:
					keyBits |= 2048;
					break;
				case 2:
					keyBits |= 1024;
					break;
				case 5:
					keyBits |= 4096;
					break;
				case 6:
					keyBits |= 8192;
					break;
				case 8:
					keyBits |= 16384;
					break;
				}
			}
			// Pending bits are replaced by the whole held set on each press, so keys still held
			// from earlier become pending again.
			counter = keyBits;
		}
		return;
	}

	protected final void keyReleased(int keyCode) {
		if (keyCode != -10) {
			switch (keyCode) {
			case 48:
				keyBits &= -2;
				break;
			case 49:
				keyBits &= -3;
				break;
			case 50:
				keyBits &= -5;
				break;
			case 51:
				keyBits &= -9;
				break;
			case 52:
				keyBits &= -17;
				break;
			case 53:
				keyBits &= -33;
				break;
			case 54:
				keyBits &= -65;
				break;
			case 55:
				keyBits &= -129;
				break;
			case 56:
				keyBits &= -257;
				break;
			case 57:
				keyBits &= -513;
				break;
			case 35:
				keyBits &= -65537;
				break;
			case 42:
				keyBits &= -32769;
				break;
			case -8:
				keyBits &= -1048577;
				break;
			case -7:
				keyBits &= -262145;
				break;
			case -6:
				keyBits &= -131073;
				break;
			}
			// Unlike keyPressed, game-action bits are cleared for every key, including the numeric
			// direction keys and soft keys.
			switch (getGameAction(keyCode)) {
			case 1:
				keyBits &= -2049;
				break;
			case 2:
				keyBits &= -1025;
				break;
			case 5:
				keyBits &= -4097;
				break;
			case 6:
				keyBits &= -8193;
				break;
			case 8:
				keyBits &= -16385;
				break;
			}
		}
		return;
	}

	public final void startThread() {
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
		return;
	}

	/**
	 * Only clears the reference; startThread relies on null to create a fresh thread.
	 */
	public final synchronized void stopThread() {
		gameThread = null;
		return;
	}

	/**
	 * The clip is reset first so the fill covers the whole screen, whatever clip was left set.
	 */
	private static void clearScreen(final Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		return;
	}

	/**
	 * state is set before the side effects, so code they reach sees the new value.
	 */
	public static void setState(final byte newState) {
		state = newState;
		switch (newState) {
		case 6:
			// The cover image is loaded once and kept; entering state 7 releases the reference.
			if (Cursor.bgImage == null)
				Cursor.bgImage = SoundManager.loadImage("/Prodata/cover.gxz");
			SoundManager.playTrack(0, -1);
			break;
		case 7:
			Cursor.bgImage = null;
			if (!aboutOpen)
				dispatchKey();
			break;
		case 9:
			SoundManager.randomPositive();
			break;
		case 19:
			SoundManager.randomPositive();
			break;
		}
		return;
	}

	public static byte getState() {
		return state;
	}

	public static void setSubState(final byte subState_) {
		subState = subState_;
		return;
	}

	private void quit() {
		// The thread reference is dropped before the MIDlet is destroyed.
		stopThread();
		midlet.notifyDestroyed();
		return;
	}

	public static void clearKeys() {
		counter = 0;
		keyBits = 0;
		return;
	}

	/**
	 * Returns true once per press via the pending bit, then keeps returning true every poll while
	 * the key is still held.
	 */
	public static boolean consumeKey(final int keyId) {
		if ((counter >>> keyId & 0x1) == 1) {
			// Shift binds tighter than XOR, so this clears only bit keyId; for keyId 14 it clears
			// 16384.
			counter &= 1 << keyId ^ 0xFFFFFFFF;
			return true;
		}

		if ((keyBits >>> keyId & 0x1) == 1)
			return true;
		return false;
	}

	/**
	 * Like consumeKey, but a hit also drops every pending and held key, so one press can't trigger
	 * two actions.
	 */
	public static boolean consumeKeyAndReset(final int keyId) {
		if ((counter >>> keyId & 0x1) == 1) {
			counter &= 1 << keyId ^ 0xFFFFFFFF;
			clearKeys();
			return true;
		}

		if ((keyBits >>> keyId & 0x1) == 1) {
			clearKeys();
			return true;
		}

		return false;
	}

	/**
	 * True and clears all keys if anything is pending or held.
	 */
	private static boolean consumeAnyKey() {
		if (counter == 0 && keyBits == 0)
			return false;

		clearKeys();
		return true;
	}

	public static boolean isConfirmPressed() {
		// Bit 14 is the FIRE game action (16384) and bit 5 is numeric key 5 (32).
		if (consumeKeyAndReset(14) || consumeKeyAndReset(5))
			return true;

		return false;
	}

	private void paintStage(final Graphics g) {
		// Special sequence: the circle is centred at (53,121) with radius barLengths[barIndex];
		// index 0 gives an 80x80 box at (13,81).
		if (chapter == 29 && chapterId >= 2517) {
			clearScreen(g);
			// The circle is drawn in this part only on levelStep 0, 3, 6 and 9.
			if (levelStep == 0 || levelStep == 3 || levelStep == 6 || levelStep == 9) {
				g.setColor(16777215);
				g.fillArc(53 - barLengths[barIndex], 121 - barLengths[barIndex],
						barLengths[barIndex] << 1, barLengths[barIndex] << 1, 0,
						360);
			}

			switch (animPhase) {
			case 0: {
				final int count = ActorRegistry.getInstance().actors.size();
				for (int i = 0; i < count; ++i) {
					MapSprite sprite;
					if ((sprite = (MapSprite) ActorRegistry.getInstance().actors
							.elementAt(i)) != null) {
						sprite.chooseIdlePose();
						if (sprite.getSpriteType() == 3)
							HeroSprite.getInstance().selectHitFrame();
						sprite.paint(g);
					}
				}
				break;
			}
			case 1: {
				final int count = ActorRegistry.getInstance().actors.size();
				for (int i = 0; i < count; ++i) {
					MapSprite sprite;
					if ((sprite = (MapSprite) ActorRegistry.getInstance().actors
							.elementAt(i)) != null) {
						sprite.chooseIdlePose();
						if (sprite.getSpriteType() == 3)
							HeroSprite.getInstance().selectHitFrame();
						sprite.paint(g);
					}
				}

				if (!aboutOpen
						&& ++GameMap.getInstance().fadeStep >= GameMap.getInstance().fadeOutColors.length) {
					GameMap.getInstance().fadeStep = GameMap.getInstance().fadeOutColors.length - 1;
					animPhase = 2;
				}
				break;
			}
			case 8: {
				if (overlayImage != null)
					g.drawImage(overlayImage, 0, 100, 0);

				if (!aboutOpen
						&& ++GameMap.getInstance().fadeStep >= GameMap.getInstance().fadeOutColors.length) {
					GameMap.getInstance().fadeStep = GameMap.getInstance().fadeOutColors.length - 1;
					animPhase = 0;
				}
				break;
			}
			case 3: {
				g.setColor(16777215);
				g.fillArc(53 - barLengths[barIndex], 121 - barLengths[barIndex],
						barLengths[barIndex] << 1,
						barLengths[barIndex] << 1, 0, 360);
				final int count = ActorRegistry.getInstance().actors.size();
				for (int i = 0; i < count; ++i) {
					MapSprite sprite;
					if ((sprite = (MapSprite) ActorRegistry.getInstance().actors
							.elementAt(i)) != null) {
						sprite.chooseIdlePose();
						if (sprite.getSpriteType() == 3)
							HeroSprite.getInstance().selectHitFrame();
						sprite.paint(g);
					}
				}

				if (!aboutOpen
						&& ++GameMap.getInstance().fadeStep >= GameMap.getInstance().fadeOutColors.length) {
					GameMap.getInstance().fadeStep = GameMap.getInstance().fadeOutColors.length - 1;
					animPhase = 4;
				}
				break;
			}
			case 4: {
				if (overlayImage != null)
					g.drawImage(overlayImage, 0, 100, 0);

				if (!aboutOpen
						&& --GameMap.getInstance().fadeStep < 0) {
					GameMap.getInstance().fadeStep = 0;
					animPhase = 5;
				}
				break;
			}
			case 5: {
				if (overlayImage != null) {
					g.drawImage(overlayImage, 0, 100, 0);
				}
				break;
			}
			case 6: {
				g.setColor(16777215);
				g.fillArc(53 - barLengths[barIndex], 121 - barLengths[barIndex],
						barLengths[barIndex] << 1,
						barLengths[barIndex] << 1, 0, 360);
				final int count = ActorRegistry.getInstance().actors.size();
				for (int i = 0; i < count; ++i) {
					MapSprite sprite;
					if ((sprite = (MapSprite) ActorRegistry.getInstance().actors
							.elementAt(i)) != null) {
						sprite.chooseIdlePose();
						if (sprite.getSpriteType() == 3)
							HeroSprite.getInstance().selectHitFrame();
						sprite.paint(g);
					}
				}

				if (!aboutOpen
						&& ++GameMap.getInstance().fadeStep >= GameMap.getInstance().fadeInColors.length) {
					GameMap.getInstance().fadeStep = GameMap.getInstance().fadeInColors.length - 1;
					animPhase = 7;
				}
				break;
			}
			case 7: {
				g.setColor(16777215);
				g.fillRect(0, 0, screenWidth, screenHeight);
				break;
			}
			case 2: {
				break;
			}
			default:
				break;
			}
		} else {
			GameMap.getInstance().paint(g);
		}
		return;
	}

	private void paintCredits(final Graphics g) {
		clearScreen(g);
		final String[] array = new String[] { "\u6e38\u620f\u8bbe\u8ba1", "Wanderer", "",
				"\u7a0b\u5e8f\u8bbe\u8ba1", "Pebble",
				"Lantern", "", "\u5de5\u5177\u5f00\u53d1", "2.5D\u5730\u56fe\u5f15\u64ce",
				"\u4eba\u7269\u7f16\u8f91\u5668", "", "\u7f8e\u672f\u8bbe\u8ba1", "Maple",
				"Comet", "", "\u6e38\u620f\u6d4b\u8bd5",
				"\u6d4b\u8bd5A", "\u6d4b\u8bd5B", "",
				"\u97f3\u4e50\u97f3\u6548\u5236\u4f5c", "Harbor", "", "\u76d1\u5236", "Falcon", "",
				"\u5f00\u53d1\u5de5\u4f5c\u5ba4\u603b\u7ecf\u7406", "Orbit", "", "\u5236\u4f5c\u4eba",
				"Maple" };
		g.setColor(13021581);
		for (int i = 0; i < array.length; ++i) {
			// A line is drawn if any part of it may show: top between -lineHeight and
			// screenHeight.
			if (creditsScrollY + i * lineHeight >= -lineHeight
					&& creditsScrollY + i * lineHeight <= screenHeight) {
				// Anchor 17 is TOP|HCENTER, centring each line horizontally.
				g.drawString(array[i], screenWidth >> 1, creditsScrollY
						+ i * lineHeight, 17);
			}
		}

		// scroll up; once the last line has left the screen, go to the menu
		if (!creditsDone && (creditsScrollY -= 3) + array.length * lineHeight < 0) {
			menuImages[0] = SoundManager.loadImage("/Prodata/menu1.gxz");
			menuImages[1] = SoundManager.loadImage("/Prodata/menu2.gxz");
			System.gc();
			creditsScrollY = 0;
			lastEnemyIndex = 0;
			setState((byte) 6);
		}
		// Keys are cleared every frame, so input cannot skip the credits.
		clearKeys();
		return;
	}

	public final void setIdleTimer(final int frames) {
		// A value of 0 sets fadeX to 30; any other value sets it to 0.
		if (frames == 0)
			fadeX = 30;
		else
			fadeX = 0;
		return;
	}

	/**
	 * Arms the loading sequence: activeMenuItem 2 selects it and the step counter restarts at 0;
	 * the arguments are used at steps 4 and 11.
	 */
	public final void startPhase(final int direction, final short itemIndex_, final short slot1Kind_, final short endX_, final short endY_, final short equipIndex_, final short optionIndex_, final int seedA_, final int seedB_, final int seedC_) {
		seedA = seedA_;
		seedB = seedB_;
		seedC = seedC_;
		activeMenuItem = 2;
		lastEnemyIndex = 0;
		resetSpin(0);
		fadeDir = (byte) direction;
		itemIndex = itemIndex_;
		endX = endX_;
		equipIndex = equipIndex_;
		slot1Kind = slot1Kind_;
		endY = endY_;
		optionIndex = optionIndex_;
		bonusActive = false;
		// All four per-slot arrays share this length of 4, so they are reset together.
		for (int i = 0; i < flags.length; ++i) {
			flags[i] = -1;
			enemyPositions[i][0] = 0;
			enemyPositions[i][1] = 0;
			enemyPositions[i][2] = 0;
			enemyPositions[i][3] = 0;
			enemyStats[i][0] = -1;
			bonusCounts[i] = -1;
			enemyMp[i] = -1;
			enemyStats[i][1] = 0;
			enemyStats[i][2] = 0;
		}
	}

	// loads the battle one step per frame; finishes after step 15 once the animation is done
	private void updateGame(final Graphics g) {
		try {
			final boolean ready = drawRotatingPolygon(g, 0);
			switch (lastEnemyIndex) {
			case 0: {
				clearKeys();
				BattleController.getInstance().stopThread();
				break;
			}
			case 2: {
				if (chapter == 44) {
					BattleController.getInstance().registerUnit(HeroActor
							.getInstance());
					BattleController.getInstance().registerUnit(
							AltSkillDb.getInstance());
				} else {
					// Slots are read from index 1 up to the first kind of -1; a kind other than
					// 1-3 leaves level 0 in flags.
					for (int i = 1; i < actionTable.length
							&& actionTable[i][0] != -1; ++i) {
						byte level = 0;
						switch (actionTable[i][0]) {
						case 1:
							level = SkillSprite.getInstance().slotLevel;
							break;
						case 2:
							level = PlayerSkills.getInstance().slotLevel;
							break;
						case 3:
							level = HeroSprite.getInstance().slotLevel;
							break;
						}
						this.flags[i] = level;
					}
					// Player2 fills slot 0 and is registered before the other slots.
					this.flags[0] = Player2.getInstance().slotLevel;
					BattleController.getInstance().registerUnit(Player2.getInstance());
					// Called for all three slots; bindSlot registers nothing for a kind of -1.
					bindSlot(1);
					bindSlot(2);
					bindSlot(3);
				}
				break;
			}
			case 4: {
				BattleController.getInstance().arrangeUnits(itemIndex, slot1Kind, endX, endY, equipIndex, optionIndex);
				break;
			}
			case 8: {
				BattleController.getInstance().computeRewards();
				break;
			}
			case 11: {
				gameRunning = true;
				BattleController.getInstance().layoutUnits();
				// The seeds are cut to short here; 70000 becomes 4464.
				BattleController.getInstance().setupBattle((short) seedA, (short) seedB, (short) seedC);
				break;
			}
			case 14: {
				SoundManager.playTrack(3, -1);
				break;
			}
			case 6: {
				BattleController.getInstance();
				BattleController.rollDrops();

				break;
			}
			case 12: {
				GameMap.getInstance();
				GameMap.clearEffects();
				GameMap.getInstance();
				// Entities are hidden only while the background is drawn, then shown again.
				GameMap.showEntities = false;
				BattleController.getInstance();
				BattleController.drawBackground();
				GameMap.getInstance();
				GameMap.showEntities = true;
				break;
			}
			case 13: {
				BattleController.paused = true;
				GameMap.getInstance();
				GameMap.resetEffects();
				System.gc();
				break;
			}
			}

			// Loading ends only when more than 15 steps have run and the animation reports ready;
			// until then the counter keeps rising past 15 and runs no further steps.
			if (++lastEnemyIndex > 15 && ready) {
				clearKeys();
				activeMenuItem = 3;
				lastEnemyIndex = (short) 0;
				resetSpin(1);
			}
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
		return;
	}

	private static void bindSlot(final int k) {
		// Kinds 1-3 choose a singleton to register; any other kind registers nothing.
		switch (actionTable[k][0]) {
		case 2:
			BattleController.getInstance().registerUnit(PlayerSkills.getInstance());
			break;
		case 1:
			BattleController.getInstance()
					.registerUnit(SkillSprite.getInstance());
			break;
		case 3:
			BattleController.getInstance()
					.registerUnit(HeroSprite.getInstance());
		}
		return;
	}

}
