package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Loads the sheJing sheet when built. onRelease unloads it again.
 */
public final class LevelScreen extends ChaseEnemy {
public LevelScreen() {
ResourceLoader.loadSheJing();
this.resetState();
this.initPoses();
this.spriteHeight = 32;
this.chooseIdlePose();
}

private void initPoses() {
this.standPoseDown = 9;
this.standPoseSide = 9;
this.standPoseUp = 9;
this.walkPoseDown = 10;
this.walkPoseSide = 10;
this.walkPoseUp = 10;
this.readyPoseDown = 9;
this.readyPoseSide = 9;
this.readyPoseUp = 9;
this.attackPoseDown = 11;
this.attackPoseSide = 11;
this.attackPoseUp = 11;
this.castPoseDown = 11;
this.castPoseSide = 11;
this.castPoseUp = 11;
this.fallenPoseDown = 13;
this.fallenPoseSide = 13;
this.fallenPoseUp = 13;
this.hurtPoseDown = 12;
this.hurtPoseSide = 12;
this.hurtPoseUp = 12;
this.weakPose = -1;
this.dashPose = -1;
this.retreatPose = -1;
}

public final void prepareBattle() {
this.loadTemplate((short)1006);
// Reapplied after loadTemplate, so these pose indices are the ones in use after a spawn.
this.initPoses();
this.setMode(0);
}

public final void paint(Graphics g) {
super.renderAnimated(g, ResourceLoader.sheJingImage, ResourceLoader.sheJingPdat, ResourceLoader.sheJingFdat, ResourceLoader.sheJingMdat);
}

public final void animateAttack() {
switch(this.getSkillState()) {
case 0:
this.advanceFrame();
switch(BattleController.getInstance().phase) {
case 0:
this.setAction(this.readyPoseSide);
return;
case 1:
this.setAction(this.readyPoseSide);
return;
// In phase 2, with skill state 0, the attackPoseSide animation plays once. When its frame count runs
// out, the sprite goes back to mode 0 and an idle pose. The other phases keep showing
// readyPoseSide.
case 2:
this.setAction(this.attackPoseSide);
if(this.getFrame() >= ResourceLoader.sheJingMdat[this.getAction()].length) {
this.resetFrame();
this.setMode(0);
this.chooseIdlePose();
}
return;
case 3:
this.setAction(this.readyPoseSide);
default:
return;
}
case 1:
super.animateAttack();
if(this.getFrame() >= ResourceLoader.sheJingMdat[this.getAction()].length) {
this.resetFrame();
this.setMode(0);
this.chooseIdlePose();
}
}

}

public final void onRelease() {
ResourceLoader.unloadSheJing();
}
}
