/*
 * Builds a ChaseEnemy that loads its yiMoZhanShi sprite data when it is constructed and unloads it
 * in onRelease, and it draws and times its attack with those ResourceLoader arrays. Placement
 * depends on map and role id. On map 24, roles 6 and 7 appear only at storyProgress 2200, and
 * roles 8 and 9 appear while it is at most 2210. On map 29, roles 0 and 1 appear only at 2500, and
 * in each group any other story value hides the actor. prepareBattle loads template 1009,
 * reapplies the pose indices and then returns to mode 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ForestStage extends ChaseEnemy {

    public ForestStage() {
        ResourceLoader.loadYiMoZhanShi();
        this.resetState();
        this.initPoses();
        this.spriteHeight = 30;

        // Each group checks map and role together, so a role id outside 6 to 9 on map 24, or any
        // role on a map other than 24 or 29, gets no tile and keeps its visibility.
        if (GameState.mapId == 24
                && (this.getRoleId() == 6
                    || this.getRoleId() == 7)) {
            if (GameState.storyProgress == 2200) {
                if (this.getRoleId() == 6) {
                    this.setTileAndRefresh(44, 17);
                    this.setFacing((byte) 1);
                } else if (this.getRoleId() == 7) {
                    this.setTileAndRefresh(47, 20);
                    this.setFacing((byte) 1);
                }
            } else {
                this.setVisible(false);
            }
        } else if (GameState.mapId == 24
                && (this.getRoleId() == 8
                    || this.getRoleId() == 9)) {
            // Unlike the 6 and 7 group this is a range test: with storyProgress 2205, role 8 goes
            // to tile 48, 12 with facing 2, while at 2211 it is hidden.
            if (GameState.storyProgress <= 2210) {
                if (this.getRoleId() == 8) {
                    this.setTileAndRefresh(48, 12);
                    this.setFacing((byte) 2);
                } else if (this.getRoleId() == 9) {
                    this.setTileAndRefresh(52, 16);
                    this.setFacing((byte) 0);
                }
            } else {
                this.setVisible(false);
            }
        } else if (GameState.mapId == 29
                && this.getRoleId() <= 1) {
            if (GameState.storyProgress == 2500) {
                if (this.getRoleId() == 0) {
                    this.setTileAndRefresh(24, 14);
                    this.setFacing((byte) 3);
                } else if (this.getRoleId() == 1) {
                    this.setTileAndRefresh(27, 17);
                    this.setFacing((byte) 3);
                }
            } else {
                this.setVisible(false);
            }
        }

        // Runs on every path, including the hidden ones.
        this.chooseIdlePose();
    }

    /**
     * Each pose has down, side and up indices; ready reuses the stand indices 0 to 2 and cast
     * reuses the attack indices 6 to 8, while weak, dash and retreat are -1.
     */
    private void initPoses() {
        this.standPoseDown = 0;
        this.standPoseSide = 1;
        this.standPoseUp = 2;
        this.walkPoseDown = 3;
        this.walkPoseSide = 4;

        this.walkPoseUp = 5;
        this.readyPoseDown = 0;
        this.readyPoseSide = 1;
        this.readyPoseUp = 2;
        this.attackPoseDown = 6;
        this.attackPoseSide = 7;

        this.attackPoseUp = 8;
        this.castPoseDown = 6;
        this.castPoseSide = 7;
        this.castPoseUp = 8;

        this.fallenPoseDown = 9;
        this.fallenPoseSide = 10;
        this.fallenPoseUp = 11;

        this.hurtPoseDown = 12;
        this.hurtPoseSide = 13;
        this.hurtPoseUp = 14;

        this.weakPose = -1;
        this.dashPose = -1;
        this.retreatPose = -1;
    }

    public final void prepareBattle() {
        // The pose indices are set again after the template loads, so initPoses decides them when
        // mode 0 begins.
        this.loadTemplate((short) 1009);
        this.initPoses();
        this.setMode(0);
    }

    public final void paint(Graphics g) {
        super.renderAnimated(g,
            ResourceLoader.yiMoZhanShiImage,
            ResourceLoader.yiMoZhanShiPdat,
            ResourceLoader.yiMoZhanShiFdat,
            ResourceLoader.yiMoZhanShiMdat);
    }

    /**
     * Phase 2 plays the strike pose once and then returns to mode 0, while the other phases keep
     * readyPoseSide. Skill state 1 defers to ChaseEnemy and ends the mode once the frame runs past
     * the current action's length.
     */
    public final void animateAttack() {
        switch (this.getSkillState()) {
            case 0:
                // The frame advances before the phase picks an action, so in phase 2 the length
                // test sees this tick's frame.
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
                        // Unlike the hero, the action is set before the length check, so the test
                        // uses the strike pose's own length.
                        if (this.getFrame()
                                >= ResourceLoader
                                    .yiMoZhanShiMdat[
                                    this.getAction()]
                                    .length) {
                            this.resetFrame();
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
                // ChaseEnemy chooses the action here, so the length test reads the yiMoZhanShiMdat
                // row of whatever action it set; skill states other than 0 and 1 change nothing.
                super.animateAttack();
                if (this.getFrame()
                        >= ResourceLoader
                            .yiMoZhanShiMdat[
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
        ResourceLoader.unloadYiMoZhanShi();
    }
}
