package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuScene extends ChaseEnemy {

	public MenuScene() {
		ResourceLoader.getInstance().loadChongShengGuiHu();
		resetState();
		initConstants();
		spriteHeight = 31;
		chooseIdlePose();
	}

	private void initConstants() {
		idlePoseDown = 0;
		walkPoseDown = 1;
		idlePoseSide = 2;
		walkPoseSide = 3;
		idlePoseUp = 4;
		attackPoseDown = 5;
		attackPoseSide = 0;
		attackPoseUp = 1;
		hitPoseDown = 2;
		hitPoseSide = 6;
		deathPose = 7;
		castPoseDown = 8;
		castPoseSide = 6;
		castPoseUp = 7;
		spellPose = 8;
		guardPoseDown = 12;
		guardPoseSide = 13;
		dodgePose = 14;
		victoryPose = 9;
		fallPose = 10;
		climbPose = 11;
		swimPose = -1;
		rollPose = -1;
		sitPose = -1;
	}

	public final void onSpawn() {
		// This runs after loadTemplate, so these pose values are the ones left in effect.
		loadTemplate((short) 1008);
		initConstants();
		setMode(0);
	}

	public final void paint(Graphics g) {
		// Only the base sprite is drawn, with no overlays depending on mode.
		renderAnimated(g, ResourceLoader.getInstance().chongShengGuiHuImage, ResourceLoader.getInstance().chongShengGuiHuPdat, ResourceLoader.getInstance().chongShengGuiHuFdat, ResourceLoader.getInstance().chongShengGuiHuMdat);
	}

	public final void animateAttack() {
		// Phase 2 plays deathPose (7) and returns to mode 0 after its last frame. Skill state 1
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
						setAction((int) attackPoseUp);
						break;

					case 1:
						setAction((int) attackPoseUp);
						break;

					case 2:
						setAction((int) deathPose);
						if (getFrame() >= ResourceLoader.getInstance().chongShengGuiHuMdat[getAction()].length) {
							resetFrame();
							setMode(0);
							chooseIdlePose();
						}
						break;

					case 3:
						setAction((int) attackPoseUp);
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

	public final void onLoad() {
		// This releases the resources the constructor loaded, which paint and animateAttack read.
		ResourceLoader.getInstance().unloadChongShengGuiHu();
	}

}
