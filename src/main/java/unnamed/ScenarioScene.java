/*
 * Drives a battle and story sprite built on the guiMenMoRen resource set. The constructor loads
 * that set and assigns poses. On maps 14, 16, 24 and 44 it also places the role on a fixed tile
 * and facing, or hides it, depending on the role id and GameState.storyProgress. paint draws the
 * current action, then adds an overlay chosen by mode: door frames in mode 6, effect frames over a
 * facing-based body frame in modes 5 and 9, and a second animated pass in mode 11. effectStep and
 * doorPhase are public; in this class only advanceAttackOnce changes effectStep, and paint only
 * reads both.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScenarioScene extends ChaseEnemy {

	/**
	 * Selects the spDoor sequence drawn in mode 6. Phases 0 and 2 use row 0, and phase 1 uses row
	 * 1 plus a body frame on some steps. Any other value draws nothing extra.
	 */
	public byte doorPhase;
	/**
	 * Step index shared by the mode 5, 6 and 9 overlays in paint and by advanceAttackOnce, which
	 * resets it to 0 when an attack ends.
	 */
	public byte effectStep;
	/**
	 * Frame indices in the sp image set, one for each mode 5 step from 0 to 7. Step 7 repeats
	 * frame 50.
	 */
	private byte mode5Effect[] = {
		50, 51, 52, 53, 54, 55, 56, 50
	};
	/**
	 * One flag per mode 5 step. The -1 entries at steps 9, 11 and 13 pass -1 as the body frame,
	 * and steps 8 to 13 have no effect frame.
	 */
	public byte mode5Blink[] = {
		0, 0, 0, 0, 0, 0, 0, 0, 0, -1,
		0, -1, 0, -1
	};
	/**
	 * Frame indices in the sp image set for mode 9 steps 0 to 13.
	 */
	private byte mode9Effect[] = {
		88, 89, 90, 91, 92, 93, 94, 95, 96, 97,
		98, 99, 100, 101
	};
	public byte mode9Blink[] = {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, -1, 0, -1, 0, -1
	};

	public ScenarioScene() {
		ResourceLoader.getInstance().loadGuiMenMoRen();
		resetState();
		initPoses();
		spriteHeight = 30;
		// Map 14 roles 0 to 3 appear only at story progress 1500, each on its own tile. For
		// example, role 2 goes to tile (21, 12) facing 3. At any other progress they are hidden.
		if (GameState.mapId == 14 && getRoleId() <= 3) {
			if (GameState.storyProgress == 1500) {
				if (getRoleId() == 0) {
					setTileAndRefresh(19, 16);
					setFacing((byte) 1);
				} else if (getRoleId() == 1) {
					setTileAndRefresh(21, 15);
					setFacing((byte) 0);
				} else if (getRoleId() == 2) {
					setTileAndRefresh(21, 12);
					setFacing((byte) 3);
				} else if (getRoleId() == 3) {
					setTileAndRefresh(19, 10);
					setFacing((byte) 3);
				}
			} else {
				setVisible(false);
			}
		}
		else if (GameState.mapId == 16 && getRoleId() >= 6) {
			// At progress 1700 or 1701, map 16 roles 6 and 7 are placed, while roles above 7 are
			// neither placed nor hidden. At any other progress, every role from 6 up is hidden.
			if (GameState.storyProgress == 1700 || GameState.storyProgress == 1701) {
				if (getRoleId() == 6) {
					setTileAndRefresh(7, 36);
					setFacing((byte) 0);
				} else if (getRoleId() == 7) {
					setTileAndRefresh(9, 34);
					setFacing((byte) 0);
				}
			} else {
				setVisible(false);
			}
		}
		else if (GameState.mapId == 24 && getRoleId() == 10) {
			// Map 24 shows role 10 only at progress 2200.
			if (GameState.storyProgress == 2200) {
				setTileAndRefresh(52, 12);
				setFacing((byte) 3);
			} else {
				setVisible(false);
			}
		}
		else if (GameState.mapId == 44) {
			// Map 44 places roles 6 to 11 at any progress and hides none.
			if (getRoleId() == 6) {
				setTileAndRefresh(6, 39);
				setFacing((byte) 1);
			} else if (getRoleId() == 7) {
				setTileAndRefresh(21, 27);
				setFacing((byte) 3);
			} else if (getRoleId() == 8) {
				setTileAndRefresh(21, 26);
				setFacing((byte) 2);
			} else if (getRoleId() == 9) {
				setTileAndRefresh(20, 18);
				setFacing((byte) 2);
			} else if (getRoleId() == 10) {
				setTileAndRefresh(28, 24);
				setFacing((byte) 0);
			} else if (getRoleId() == 11) {
				setTileAndRefresh(32, 20);
				setFacing((byte) 0);
			}

		}
		// Runs after setFacing, so the idle pose is chosen with the final facing.
		chooseIdlePose();
		// hidden on stage 0
		if (GameState.mapId == 0) {
			setVisible(false);
		}
	}

	/**
	 * Several poses share an action index. For example, castPoseDown and attackPoseDown are both 6,
	 * and readyPoseSide equals standPoseSide at 1.
	 */
	private void initPoses() {
		standPoseDown = 0;
		standPoseSide = 1;
		standPoseUp = 2;
		walkPoseDown = 3;
		walkPoseSide = 4;
		walkPoseUp = 5;
		readyPoseDown = 0;
		readyPoseSide = 1;
		readyPoseUp = 2;
		attackPoseDown = 6;
		attackPoseSide = 7;
		attackPoseUp = 8;
		castPoseDown = 6;
		castPoseSide = 7;
		castPoseUp = 8;
		fallenPoseDown = 12;
		fallenPoseSide = 13;
		fallenPoseUp = 14;
		hurtPoseDown = 9;
		hurtPoseSide = 10;
		hurtPoseUp = 11;
		weakPose = -1;
		dashPose = -1;
		retreatPose = -1;
	}

	public final void prepareBattle() {
		loadTemplate((short) 1005);
		initPoses();
		setMode(0);
	}

	public final void paint(Graphics g) {
		// The current action is drawn on every call, before the visibility check. Only the mode
		// overlays below are skipped when the sprite is hidden.
		renderAnimated(g, ResourceLoader.getInstance().guiMenMoRenImage, ResourceLoader.getInstance().guiMenMoRenPdat, ResourceLoader.getInstance().guiMenMoRenFdat, ResourceLoader.getInstance().guiMenMoRenMdat);
		if (!visible) {
			return;
		}

		switch (getMode()) {
			default:
				break;

			case 6:
				switch (doorPhase) {
					case 0:
						// Stages 0 and 2 index spDoorMdat[0] directly by effectStep, while stage
						// 1 wraps with a modulo.
						short flag = ResourceLoader.getInstance().spDoorMdat[0][ effectStep];
						drawAt(g,
							screenX - 2,
							screenY - 2,
							flag,
							ResourceLoader.getInstance().spDoorImage, ResourceLoader.getInstance().spDoorPdat, ResourceLoader.getInstance().spDoorFdat);
						break;

					case 1:
						// If spDoorMdat[1] has 4 entries, effectStep 6 draws entry 2.
						int animFrameIndex = effectStep
							% ResourceLoader.getInstance().spDoorMdat[1].length;
						short flag1 = ResourceLoader.getInstance().spDoorMdat[1][animFrameIndex];
						drawAt(g,
							screenX - 2,
							screenY - 2,
							flag1,
							ResourceLoader.getInstance().spDoorImage, ResourceLoader.getInstance().spDoorPdat, ResourceLoader.getInstance().spDoorFdat);
						// Body frame 0 appears only on even steps above 10, such as 12 and 14, so
						// it alternates with the door frame alone.
						if (effectStep > 10 && effectStep % 2 == 0) {
							drawStatic(g, 0, ResourceLoader.getInstance().guiMenMoRenImage, ResourceLoader.getInstance().guiMenMoRenPdat, ResourceLoader.getInstance().guiMenMoRenFdat);
						}
						return;

					case 2:
						short flag2 = ResourceLoader.getInstance().spDoorMdat[0][ effectStep];
						drawAt(g,
							screenX - 2,
							screenY - 2,
							flag2,
							ResourceLoader.getInstance().spDoorImage, ResourceLoader.getInstance().spDoorPdat, ResourceLoader.getInstance().spDoorFdat);
						// Unlike phase 1, phase 2 draws body frame 0 on every step.
						drawStatic(g, 0, ResourceLoader.getInstance().guiMenMoRenImage, ResourceLoader.getInstance().guiMenMoRenPdat, ResourceLoader.getInstance().guiMenMoRenFdat);
						return;
				}
				break;

			case 9:
				// mode9Blink has 20 entries and mode9Effect has 14, so frames 14 to 19 draw
				// the body without an overlay. The -1 flags at 15, 17 and 19 pass -1 as the body
				// frame.
				if (effectStep < mode9Blink.length) {
					int offset = 0;

					// Facing 0 gives body frame 4, facings 1 and 3 give 2, and facing 2 gives 0.
					// Any other facing keeps 0.
					switch (facing) {
						case 0:
							offset = 4;
							break;

						case 1:
						case 3:
							offset += 2;
							break;

						case 2:
							offset = 0;
							break;

						default:
							break;
					}
					if (mode9Blink[effectStep] == -1) {
						offset = -1;
					}
					drawStatic(g, offset, ResourceLoader.getInstance().guiMenMoRenImage, ResourceLoader.getInstance().guiMenMoRenPdat, ResourceLoader.getInstance().guiMenMoRenFdat);
					if (effectStep < mode9Effect.length) {
						// The effect is drawn at the unshifted screen position, while the door
						// frames are offset by -2 on both axes.
						drawAt(g, screenX, screenY, mode9Effect[ effectStep], ResourceLoader.getInstance().spImage, ResourceLoader.getInstance().spPdat, ResourceLoader.getInstance().spFdat);
					}
				}
				break;

			case 5:
				// Uses the same facing-to-frame rule as mode 9. mode5Blink has 14 entries and
				// mode5Effect has 8, so steps 8 to 13 draw the body alone.
				if (effectStep < mode5Blink.length) {
					int tIndex = 0;

					switch (facing) {
						case 0:
							tIndex = 4;
							break;

						case 1:
						case 3:
							tIndex = 2;
							break;

						case 2:
							tIndex = 0;
							break;

						default:
							break;
					}

					if (mode5Blink[effectStep] == -1) {
						tIndex = -1;
					}

					drawStatic(g, tIndex, ResourceLoader.getInstance().guiMenMoRenImage, ResourceLoader.getInstance().guiMenMoRenPdat, ResourceLoader.getInstance().guiMenMoRenFdat);

					if (effectStep < mode5Effect.length) {
						drawAt(g, screenX, screenY, mode5Effect[ effectStep], ResourceLoader.getInstance().spImage, ResourceLoader.getInstance().spPdat, ResourceLoader.getInstance().spFdat);
					}
				}
				break;

			case 11:
				// Draws the current action a second time through drawAnimated, using the same
				// guiMenMoRen arrays.
				drawAnimated(g, getAction(), ResourceLoader.getInstance().guiMenMoRenImage, ResourceLoader.getInstance().guiMenMoRenPdat, ResourceLoader.getInstance().guiMenMoRenFdat, ResourceLoader.getInstance().guiMenMoRenMdat);
				break;
		}
	}

	public final void animateAttack() {
		// Phase 2 plays attackPoseSide (7) and returns to mode 0 once the frame passes that action's
		// frame list. Phases 0, 1 and 3 hold readyPoseSide.
		switch (getSkillState()) {
			default:
				break;

			case 0:
				advanceFrame();
				switch (BattleController.getInstance().phase) {
					default:
						break;

					case 0:
						setAction(readyPoseSide);
						break;

					case 1:
						setAction(readyPoseSide);
						break;

					case 2:
						setAction(attackPoseSide);
						if (getFrame() >= ResourceLoader.getInstance().guiMenMoRenMdat[getAction()].length) {
							resetFrame();
							setMode(0);
							chooseIdlePose();
						}
						break;

					case 3:
						setAction(readyPoseSide);
						break;
				}
				break;

			case 1:
				// The superclass advances skill state 1. The end test that follows uses
				// guiMenMoRenMdat, so the attack ends once the frame reaches the current action's
				// frame count.
				super.animateAttack();
				if (getFrame() >= ResourceLoader.getInstance().guiMenMoRenMdat[getAction()].length) {
					resetFrame();
					setMode(0);
					chooseIdlePose();
				}
				break;
		}
	}

	public final void advanceAttackOnce() {
		// The action depends on facing: 0 uses attackPoseUp (8), 1 and 3 use attackPoseSide (7), and 2
		// uses attackPoseDown (6). It ends when effectStep reaches that action's frame count, then
		// effectStep resets to 0.
		effectStep++;
		advanceFrame();
		switch (facing) {
			case 0:
				setAction(attackPoseUp);
				break;

			case 1:
			case 3:
				setAction(attackPoseSide);
				break;

			case 2:
				setAction(attackPoseDown);
				break;

			default:
				break;
		}

		// effectStep is raised before this test, so starting from 0 with an action of 5 frames,
		// the attack ends on the fifth call.
		if (effectStep >= ResourceLoader.getInstance().guiMenMoRenMdat[getAction()].length) {
			setMode(0);
			chooseIdlePose();
			effectStep = 0;
		}
	}

	/**
	 * Unloads the set that the constructor loaded.
	 */
	public final void onRelease() {
		ResourceLoader.getInstance().unloadGuiMenMoRen();
	}

}
