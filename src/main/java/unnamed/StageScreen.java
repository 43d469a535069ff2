/*
 * Sets up and draws a ChaseEnemy actor that uses the qiangDao sheet, loaded in the constructor and
 * unloaded in onRelease. The constructor assigns pose ids and, on map 44, gives each of role ids 0
 * to 4 its own tile and facing. prepareBattle loads a template and then reapplies the poses. paint
 * draws the animated body and then, by mode, an overlay stepped by effectStep: in mode 5 a pose
 * with an effect that blinks out, in mode 6 a door animation chosen by doorPhase. animateAttack
 * picks poses from the battle phase and returns the actor to mode 0 idle when an attack row
 * finishes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StageScreen extends ChaseEnemy {
    /**
     * Selects the mode 6 door sequence: phases 0 and 2 use row 0 of spDoorMdat, phase 1 uses row
     * 1.
     */
    public byte doorPhase;
    /**
     * Indexes both mode 5 arrays and the door frames; paint only reads it.
     */
    public byte effectStep;
    private byte[] mode5Effect;
    public byte[] mode5Blink;

    public StageScreen() {
        this.doorPhase = 0;
        this.effectStep = 0;
        // Mode 5 steps both arrays by effectStep. Indices 0 to 7 also draw an sp frame; indices 8
        // to 13 draw only the pose. The -1 entries at 9, 11 and 13 hide the pose on those frames,
        // so it blinks out at the end.
        this.mode5Effect = new byte[]{50, 51, 52, 53, 54, 55, 56, 50};
        this.mode5Blink = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, (byte)-1, 0, (byte)-1, 0, (byte)-1};
        // This sheet stays loaded until onRelease unloads it.
        ResourceLoader.loadQiangDao();

        this.resetState();
        this.initPoses();
        this.spriteHeight = 39;
        if (GameState.mapId == 44) {
            // Only role ids 0 to 4 are placed here; other role ids on map 44 are not.
            if (this.getRoleId() == 0) { this.setTileAndRefresh(26, 31); this.setFacing((byte)3); }
            else if (this.getRoleId() == 1) { this.setTileAndRefresh(32, 33); this.setFacing((byte)3); }
            else if (this.getRoleId() == 2) { this.setTileAndRefresh(21, 16); this.setFacing((byte)2); }
            else if (this.getRoleId() == 3) { this.setTileAndRefresh(23, 22); this.setFacing((byte)1); }
            else if (this.getRoleId() == 4) { this.setTileAndRefresh(31, 23); this.setFacing((byte)0); }
        }
        this.chooseIdlePose();
        // On map 0 the actor starts hidden, so paint draws no mode overlay.
        if (GameState.mapId == 0) this.setVisible(false);
    }

    private void initPoses() {
        // Ready poses reuse stand ids 15 to 17, and cast poses reuse attack ids 21 to 23.
        this.standPoseDown = 15; this.standPoseSide = 16; this.standPoseUp = 17; this.walkPoseDown = 18;
        this.walkPoseSide = 19; this.walkPoseUp = 20; this.readyPoseDown = 15; this.readyPoseSide = 16;
        this.readyPoseUp = 17; this.attackPoseDown = 21; this.attackPoseSide = 22; this.attackPoseUp = 23;
        this.castPoseDown = 21; this.castPoseSide = 22; this.castPoseUp = 23; this.fallenPoseDown = 27; this.fallenPoseSide = 28;
        this.fallenPoseUp = 29; this.hurtPoseDown = 24; this.hurtPoseSide = 25; this.hurtPoseUp = 26;
        this.weakPose = -1; this.dashPose = -1; this.retreatPose = -1;
    }

    /**
     * initPoses runs after loadTemplate so these pose ids are the ones in effect.
     */
    public final void prepareBattle() { this.loadTemplate((short)1001); this.initPoses(); this.setMode(0); }

    public final void paint(Graphics g) {
        Image qiangImg = ResourceLoader.qiangDaoImage; short[] qiangPdatRef = ResourceLoader.qiangDaoPdat; short[][] qiangFdatRef = ResourceLoader.qiangDaoFdat; short[][] qiangMdatRef = ResourceLoader.qiangDaoMdat;
        // The visible check below gates only the overlays drawn in this method.
        super.renderAnimated(g, qiangImg, qiangPdatRef, qiangFdatRef, qiangMdatRef);
        if (!this.visible) return;
        switch (this.getMode()) {
            case 5:
                // Once effectStep passes 13, mode 5 draws nothing extra.
                if (this.effectStep < this.mode5Blink.length) {
                    int pose = 0;
                    // Facings 1 and 3 share pose 37. With facing 2 and effectStep 9, the blink
                    // entry is -1, so the pose is hidden, and 9 is past the 8 effect frames, so
                    // nothing is drawn.
                    switch (this.facing) {
                        case 0: pose = 39; break;
                        case 1: pose = 37; break;
                        case 2: pose = 35; break;
                        case 3: pose = 37;
                    }
                    if (this.mode5Blink[this.effectStep] == -1) pose = -1;
                    this.drawStatic(g, pose, ResourceLoader.qiangDaoImage, ResourceLoader.qiangDaoPdat, ResourceLoader.qiangDaoFdat);
                    if (this.effectStep < this.mode5Effect.length) {
                        this.drawAt(g, this.screenX, this.screenY, this.mode5Effect[this.effectStep], ResourceLoader.spImage, ResourceLoader.spPdat, ResourceLoader.spFdat);
                    }
                }
                break;
            case 6:
                // Phases 0 and 2 index row 0 of spDoorMdat directly, so effectStep must stay
                // inside that row. Phase 1 wraps with a modulo instead.
                switch (this.doorPhase) {
                    case 0:
                        // The door is drawn 2 pixels up and left of the actor's screen position.
                        this.drawAt(g, this.screenX - 2, this.screenY - 2, ResourceLoader.spDoorMdat[0][this.effectStep], ResourceLoader.spDoorImage, ResourceLoader.spDoorPdat, ResourceLoader.spDoorFdat);
                        break;
                    case 1:
                        byte frame = this.effectStep;
                        int frameCount = ResourceLoader.spDoorMdat[1].length;
                        // If row 1 has 4 frames, step 9 shows frame 1.
                        this.drawAt(g, this.screenX - 2, this.screenY - 2, ResourceLoader.spDoorMdat[1][frame % frameCount], ResourceLoader.spDoorImage, ResourceLoader.spDoorPdat, ResourceLoader.spDoorFdat);
                        // From step 12, pose 35 shows only on even steps (12, 14, 16), so it
                        // flickers in.
                        if (this.effectStep > 10 && this.effectStep % 2 == 0) {
                            this.drawStatic(g, 35, ResourceLoader.qiangDaoImage, ResourceLoader.qiangDaoPdat, ResourceLoader.qiangDaoFdat);
                        }
                        break;
                    case 2:
                        this.drawAt(g, this.screenX - 2, this.screenY - 2, ResourceLoader.spDoorMdat[0][this.effectStep], ResourceLoader.spDoorImage, ResourceLoader.spDoorPdat, ResourceLoader.spDoorFdat);
                        // Phase 2 shows pose 35 steadily over the door.
                        this.drawStatic(g, 35, ResourceLoader.qiangDaoImage, ResourceLoader.qiangDaoPdat, ResourceLoader.qiangDaoFdat);
                }
        }
    }

    public final void animateAttack() {
        switch (this.getSkillState()) {
            case 0:
                // The frame advances before the pose is chosen. In phase 2 the end check compares
                // that advanced frame with the attack row length.
                this.advanceFrame();
                // Phases 0, 1 and 3 hold readyPoseSide. Phase 2 plays attackPoseSide to the end of its
                // row, then returns to mode 0 idle. Any other phase only advances the frame.
                switch (BattleController.getInstance().phase) {
                    case 0:
                    case 1:
                    case 3:
                        this.setAction(this.readyPoseSide);
                        return;
                    case 2:
                        this.setAction(this.attackPoseSide);
                        if (this.getFrame() >= ResourceLoader.qiangDaoMdat[this.getAction()].length) {
                            this.resetFrame();
                            this.setMode(0);
                            this.chooseIdlePose();
                        }
                }
                break;
            case 1:
                // Skill state 1 uses ChaseEnemy's attack animation and ends it the same way once
                // the current action's row is used up. Other skill states do nothing here.
                super.animateAttack();
                if (this.getFrame() >= ResourceLoader.qiangDaoMdat[this.getAction()].length) {
                    this.resetFrame();
                    this.setMode(0);
                    this.chooseIdlePose();
                }
        }
    }

    public final void onRelease() {
        // paint and animateAttack read this sheet, so they depend on it staying loaded until this
        // runs.
        ResourceLoader.unloadQiangDao();
    }
}
