package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Enemy drawn from the taoTie sheet, and taller than the others (77).
 */
public final class CaveStage extends ChaseEnemy {

    public CaveStage() {
        ResourceLoader.getInstance();
        ResourceLoader.loadTaoTie();
        this.resetState();
        this.initAnimIds();
        this.spriteHeight = 77;

        // Only map 29 changes placement. There it appears at tile 23,19 facing 3 when story
        // progress is exactly 2500, and is hidden otherwise.
        if (GameState.mapId == 29) {
            if (GameState.storyProgress == 2500) {
                this.setTileAndRefresh(23, 19);
                this.setFacing((byte) 3);
            } else {
                this.setVisible(false);
            }
        }

        this.chooseIdlePose();
    }

    /**
     * Most poses are -1. Only walk, attack, death, cast, guard and fall have indices, several of
     * them shared.
     */
    private void initAnimIds() {
        this.idlePoseDown = -1;
        this.walkPoseDown = 0;
        this.idlePoseSide = -1;
        this.walkPoseSide = -1;
        this.idlePoseUp = -1;

        this.attackPoseDown = -1;
        this.attackPoseSide = -1;
        this.attackPoseUp = 0;
        this.hitPoseDown = -1;
        this.hitPoseSide = -1;
        this.deathPose = 1;

        this.castPoseDown = -1;
        this.castPoseSide = -1;
        this.castPoseUp = 1;
        this.spellPose = -1;

        this.guardPoseDown = -1;
        this.guardPoseSide = 3;
        this.dodgePose = -1;

        this.victoryPose = -1;
        this.fallPose = 2;
        this.climbPose = -1;

        this.swimPose = -1;
        this.rollPose = -1;
        this.sitPose = -1;
    }

    public final void onSpawn() {
        this.loadTemplate((short) 1013);
        this.initAnimIds();
        this.setMode(0);
    }

    public final void paint(Graphics g) {
        ResourceLoader.getInstance();
        super.renderAnimated(g,
            ResourceLoader.taoTieImage,
            ResourceLoader.taoTiePdat,
            ResourceLoader.taoTieFdat,
            ResourceLoader.taoTieMdat);
    }

    /**
     * Phase 2 plays deathPose (index 1) once and then goes back to mode 0, while other phases loop
     * attackPoseUp. Skill state 1 ends the mode when the frame passes the current action's length.
     */
    public final void animateAttack() {
        switch (this.getSkillState()) {
            case 0:
                this.advanceFrame();
                switch (BattleController
                        .getInstance().phase) {
                    case 0:
                        this.setAction(attackPoseUp);
                        break;
                    case 1:
                        this.setAction(attackPoseUp);
                        break;
                    case 2:
                        this.setAction(deathPose);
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
                    case 3:
                        this.setAction(attackPoseUp);
                        break;
                }
                break;
            case 1:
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

    public final void onLoad() {
        ResourceLoader.getInstance();
        ResourceLoader.unloadTaoTie();
    }
}
