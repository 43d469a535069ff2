/*
 * Builds a battle enemy on the ChaseEnemy base that loads its taoTie sprite data when it is
 * constructed and unloads it in onRelease, so those ResourceLoader arrays back paint and
 * animateAttack in between. On map 29 it is placed only when storyProgress is exactly 2500 and is
 * hidden otherwise. On any other map the constructor sets neither position nor visibility.
 * prepareBattle loads template 1013, reapplies the pose indices and then resets to mode 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CaveStage extends ChaseEnemy {

    public CaveStage() {
        // Loading comes first so the image and the pdat, fdat and mdat arrays exist before any
        // paint or animateAttack reads them.
        ResourceLoader.loadTaoTie();
        this.resetState();
        this.initPoses();
        this.spriteHeight = 77;

        if (GameState.mapId == 29) {
            if (GameState.storyProgress == 2500) {
                // Tile column 23, row 19, with facing 3, is used only for the exact story value
                // 2500; 2499 and 2501 both fall to the hidden branch.
                this.setTileAndRefresh(23, 19);
                this.setFacing((byte) 3);
            } else {
                this.setVisible(false);
            }
        }

        // Runs on every path, including the hidden one.
        this.chooseIdlePose();
    }

    /**
     * Most poses are -1. Only the side stand, ready, attack, cast, fallen and hurt poses have indices, several of
     * them shared.
     */
    private void initPoses() {
        this.standPoseDown = -1;
        this.standPoseSide = 0;
        this.standPoseUp = -1;
        this.walkPoseDown = -1;
        this.walkPoseSide = -1;

        this.walkPoseUp = -1;
        this.readyPoseDown = -1;
        this.readyPoseSide = 0;
        this.readyPoseUp = -1;
        this.attackPoseDown = -1;
        this.attackPoseSide = 1;

        this.attackPoseUp = -1;
        this.castPoseDown = -1;
        this.castPoseSide = 1;
        this.castPoseUp = -1;

        this.fallenPoseDown = -1;
        this.fallenPoseSide = 3;
        this.fallenPoseUp = -1;

        this.hurtPoseDown = -1;
        this.hurtPoseSide = 2;
        this.hurtPoseUp = -1;

        this.weakPose = -1;
        this.dashPose = -1;
        this.retreatPose = -1;
    }

    public final void prepareBattle() {
        // The pose indices are set again after the template loads, so the values from initPoses
        // are the ones in force when mode 0 begins.
        this.loadTemplate((short) 1013);
        this.initPoses();
        this.setMode(0);
    }

    public final void paint(Graphics g) {
        super.renderAnimated(g,
            ResourceLoader.taoTieImage,
            ResourceLoader.taoTiePdat,
            ResourceLoader.taoTieFdat,
            ResourceLoader.taoTieMdat);
    }

    /**
     * Phase 2 plays attackPoseSide (index 1) once and then goes back to mode 0, while other phases loop
     * readyPoseSide. Skill state 1 ends the mode when the frame passes the current action's length.
     */
    public final void animateAttack() {
        switch (this.getSkillState()) {
            case 0:
                // The frame advances before the phase picks an action, so in phase 2 the length
                // test sees the frame already moved on this tick.
                this.advanceFrame();
                switch (BattleController
                        .getInstance().phase) {
                    case 0:
                        this.setAction(readyPoseSide);
                        break;
                    case 1:
                        this.setAction(readyPoseSide);
                        break;
                    case 2:
                        this.setAction(attackPoseSide);
                        if (this.getFrame()
                                >= ResourceLoader
                                    .taoTieMdat[
                                    this.getAction()]
                                    .length) {
                            this.resetFrame();
                            // A phase outside 0 to 3 sets no action and leaves the mode as it is.
                            this.setMode(0);
                            this.chooseIdlePose();
                        }
                        break;
                    case 3:
                        this.setAction(readyPoseSide);
                        break;
                }
                break;
            case 1:
                // The base class picks the action here, so the length test reads the taoTieMdat
                // row of whatever action it set; a skill state other than 0 or 1 does nothing at
                // all.
                super.animateAttack();
                if (this.getFrame()
                        >= ResourceLoader
                            .taoTieMdat[
                            this.getAction()]
                            .length) {
                    this.resetFrame();
                    this.setMode(0);
                    this.chooseIdlePose();
                }
                break;
        }
    }

    public final void onRelease() {
        ResourceLoader.unloadTaoTie();
    }
}
