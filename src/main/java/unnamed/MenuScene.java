/*
 * Drives one battle sprite that uses the chongShengGuiHu resource set. The constructor loads that
 * set, assigns pose-to-action indices and picks an idle pose. prepareBattle loads template 1008
 * and reassigns the poses. paint and animateAttack read the loaded image and frame arrays, and
 * onRelease unloads them, so both must run between construction and onRelease.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuScene extends ChaseEnemy {

	public MenuScene() {
		ResourceLoader.getInstance().loadChongShengGuiHu();
		resetState();
		initPoses();
		spriteHeight = 31;
		chooseIdlePose();
	}

	/**
	 * Each pose is an action row of chongShengGuiHuMdat, from 0 to 14. weakPose, dashPose and
	 * retreatPose get -1 instead of a row.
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
		loadTemplate((short) 1008);
		// Runs after loadTemplate, so these indices are the ones in force once the template has
		// loaded.
		initPoses();
		setMode(0);
	}

	public final void paint(Graphics g) {
		renderAnimated(g, ResourceLoader.getInstance().chongShengGuiHuImage, ResourceLoader.getInstance().chongShengGuiHuPdat, ResourceLoader.getInstance().chongShengGuiHuFdat, ResourceLoader.getInstance().chongShengGuiHuMdat);
	}

	public final void animateAttack() {
		// Phase 2 plays attackPoseSide (7) and returns to mode 0 after its last frame. Skill state 1
		// defers to the superclass, then makes the same end check.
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
						// An action's frame count is the length of its row in chongShengGuiHuMdat.
						// If that row has 5 entries, frame 5 ends the attack.
						if (getFrame() >= ResourceLoader.getInstance().chongShengGuiHuMdat[getAction()].length) {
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
				super.animateAttack();
				if (getFrame() >= ResourceLoader.getInstance().chongShengGuiHuMdat[getAction()].length) {
					resetFrame();
					setMode(0);
					chooseIdlePose();
				}
				break;
		}
	}

	public final void onRelease() {
		ResourceLoader.getInstance().unloadChongShengGuiHu();
	}

}
