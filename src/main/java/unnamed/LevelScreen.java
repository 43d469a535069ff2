package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads the sheJing sheet when built. onLoad unloads it again.
 */
public final class LevelScreen extends ChaseEnemy {
public LevelScreen() {
ResourceLoader.getInstance();
ResourceLoader.loadSheJing();
this.resetState();
this.initLayout();
this.spriteHeight = 32;
this.chooseIdlePose();
}

private void initLayout() {
this.idlePoseDown = 9;
this.walkPoseDown = 9;
this.idlePoseSide = 9;
this.walkPoseSide = 10;
this.idlePoseUp = 10;
this.attackPoseDown = 10;
this.attackPoseSide = 9;
this.attackPoseUp = 9;
this.hitPoseDown = 9;
this.hitPoseSide = 11;
this.deathPose = 11;
this.castPoseDown = 11;
this.castPoseSide = 11;
this.castPoseUp = 11;
this.spellPose = 11;
this.guardPoseDown = 13;
this.guardPoseSide = 13;
this.dodgePose = 13;
this.victoryPose = 12;
this.fallPose = 12;
this.climbPose = 12;
this.swimPose = -1;
this.rollPose = -1;
this.sitPose = -1;
}

public final void onSpawn() {
this.loadTemplate((short)1006);
// Reapplied after loadTemplate, so these pose indices are the ones in use after a spawn.
this.initLayout();
this.setMode(0);
}

public final void paint(Graphics g) {
ResourceLoader.getInstance();
Image image = ResourceLoader.sheJingImage;
ResourceLoader.getInstance();
short[] pdat = ResourceLoader.sheJingPdat;
ResourceLoader.getInstance();
short[][] fdat = ResourceLoader.sheJingFdat;
ResourceLoader.getInstance();
super.renderAnimated(g, image, pdat, fdat, ResourceLoader.sheJingMdat);
}

public final void animateAttack() {
switch(this.getSkillState()) {
case 0:
this.advanceFrame();
switch(BattleController.getInstance().phase) {
case 0:
this.setAction(this.attackPoseUp);
return;
case 1:
this.setAction(this.attackPoseUp);
return;
// In phase 2, with skill state 0, the deathPose animation plays once. When its frame count runs
// out, the sprite goes back to mode 0 and an idle pose. The other phases keep showing
// attackPoseUp.
case 2:
this.setAction(this.deathPose);
ResourceLoader.getInstance();
if(this.getFrame() >= ResourceLoader.sheJingMdat[this.getAction()].length) {
this.resetFrame();
this.setMode(0);
this.chooseIdlePose();
}
return;
case 3:
this.setAction(this.attackPoseUp);
default:
return;
}
case 1:
super.animateAttack();
ResourceLoader.getInstance();
if(this.getFrame() >= ResourceLoader.sheJingMdat[this.getAction()].length) {
this.resetFrame();
this.setMode(0);
this.chooseIdlePose();
}
}

}

public final void onLoad() {
ResourceLoader.getInstance();
ResourceLoader.unloadSheJing();
}
}
