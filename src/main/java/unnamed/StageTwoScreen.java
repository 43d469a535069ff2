/*
 * Sets up a ChaseEnemy actor drawn from the youHunShiBing sheet, loaded in the constructor and
 * unloaded in onRelease. The constructor assigns pose ids and, on map 21, places or hides role ids
 * 8 to 10 by story progress. prepareBattle loads a template and then reapplies the poses. paint
 * draws only the animated body, and animateAttack picks poses from the battle phase and returns to
 * mode 0 idle when the attack row ends.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StageTwoScreen extends ChaseEnemy {
    public StageTwoScreen() {
        // The sheet stays loaded until onRelease unloads it.
        ResourceLoader.loadYouHunShiBing();

        this.resetState();
        this.initPoses();
        this.spriteHeight = 22;
        // Up to progress 2101, roles 8 and 9 get fixed tiles facing 3 and role 10 is hidden. Past
        // 2101, every role from 8 up is hidden. Roles below 8 and other maps are left as they are.
        if (GameState.mapId == 21 && this.getRoleId() >= 8) {
            if (GameState.storyProgress <= 2101) {
                if (this.getRoleId() == 8)  { this.setTileAndRefresh(31, 20); this.setFacing((byte)3); }
                else if (this.getRoleId() == 9)  { this.setTileAndRefresh(33, 21); this.setFacing((byte)3); }
                else if (this.getRoleId() == 10) this.setVisible(false);
            } else this.setVisible(false);
        }
        this.chooseIdlePose();
    }

    private void initPoses() {
        // Ready poses reuse stand ids 39 to 41, and cast poses reuse attack ids 45 to 47.
        this.standPoseDown = 39; this.standPoseSide = 40; this.standPoseUp = 41; this.walkPoseDown = 42;
        this.walkPoseSide = 43; this.walkPoseUp = 44; this.readyPoseDown = 39; this.readyPoseSide = 40;
        this.readyPoseUp = 41; this.attackPoseDown = 45; this.attackPoseSide = 46; this.attackPoseUp = 47;
        // The three fallen poses all share pose 51.
        this.castPoseDown = 45; this.castPoseSide = 46; this.castPoseUp = 47; this.fallenPoseDown = 51; this.fallenPoseSide = 51;
        this.fallenPoseUp = 51; this.hurtPoseDown = 48; this.hurtPoseSide = 49; this.hurtPoseUp = 50;
        this.weakPose = -1; this.dashPose = -1; this.retreatPose = -1;
    }

    /**
     * initPoses runs after loadTemplate so these pose ids are the ones in effect.
     */
    public final void prepareBattle() { this.loadTemplate((short)1007); this.initPoses(); this.setMode(0); }

    public final void paint(Graphics g) {
        Image yhsbImg = ResourceLoader.youHunShiBingImage; short[] yhsbPdatRef = ResourceLoader.youHunShiBingPdat; short[][] yhsbFdatRef = ResourceLoader.youHunShiBingFdat; short[][] yhsbMdatRef = ResourceLoader.youHunShiBingMdat;
        // Unlike StageScreen, no mode overlays are drawn.
        super.renderAnimated(g, yhsbImg, yhsbPdatRef, yhsbFdatRef, yhsbMdatRef);
    }

    public final void animateAttack() {
        switch (this.getSkillState()) {
            case 0:
                this.advanceFrame();
                switch (BattleController.getInstance().phase) {
                    case 0:
                    case 1:
                    case 3:
                        // Phases 0, 1 and 3 hold the ready side pose with no end check, so the
                        // actor stays in that mode.
                        this.setAction(this.readyPoseSide); break;
                    case 2:
                        this.setAction(this.attackPoseSide);
                        // attackPoseSide runs to the end of its youHunShiBingMdat row, then the actor
                        // returns to mode 0 idle.
                        if (this.getFrame() >= ResourceLoader.youHunShiBingMdat[this.getAction()].length) {
                            this.resetFrame();
                            this.setMode(0);
                            this.chooseIdlePose();
                        }
                }
                break;
            case 1:
                // Skill state 1 uses ChaseEnemy's attack animation, then returns to idle once the
                // current action's row is used up. Other skill states do nothing.
                super.animateAttack();
                if (this.getFrame() >= ResourceLoader.youHunShiBingMdat[this.getAction()].length) {
                    this.resetFrame();
                    this.setMode(0);
                    this.chooseIdlePose();
                }
        }
    }

    public final void onRelease() {
        // paint and animateAttack read this sheet, so they depend on it staying loaded until this
        // runs.
        ResourceLoader.unloadYouHunShiBing();
    }
}
