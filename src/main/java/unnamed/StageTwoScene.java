package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Shares StageOneScene's attack handling but draws from the qiangDao sheet and uses template 1002.
 */
public final class StageTwoScene extends ChaseEnemy {


    public StageTwoScene() {
        super();
        // The qiangDao sheet must be loaded before paint or the frame-end checks index it. onLoad
        // releases it.
        ResourceLoader.getInstance().loadQiangDao();
        resetState();
        initFields();
        spriteHeight = 28;

        // In scene 9, role 10 is shown at (38, 5) facing 1 only while storyFlag is exactly 1100.
        // Otherwise it is hidden.
        if (GameState.mapId == 9) {
            if (getRoleId() == 10) {
                if (GameState.storyProgress == 1100) {
                    setTileAndRefresh(38, 5);
                    setFacing((byte) 1);
                } else {
                    setVisible(false);
                }
            }
        }

        // In scene 10 the block below replaces this idle pose with mode 3 and a walk step.
        chooseIdlePose();

        if (GameState.mapId == 10) {
            // Present up to storyFlag 1205 inclusive and hidden after it.
            if (GameState.storyProgress <= 1205) {
                setTileAndRefresh(13, 18);
                
                // Reads tileX and tileY as set by setTileAndRefresh, so this call must come after
                // the move.
                GameMap.getInstance()
                        .setTileFlag(tileX, tileY, 1);
                setFacing((byte) 1);
                setMode(3);
                animateWalk();
            } else {
                setVisible(false);
            }
        }
    }

 
    private void initFields() {
        idlePoseDown = 0;
        walkPoseDown = 1;
       ((MapSprite)this).idlePoseSide = 2;
       ((MapSprite)this).walkPoseSide = 3;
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
        fallPose = 0x0A;
        climbPose = 0x0B;

        // -1: no pose for these actions
        swimPose = -1;
        rollPose = -1;
        sitPose = -1;
    }

    public final void onSpawn() {
        loadTemplate((short) 1002);
        initFields();
        setMode(0);
    }

    public final void paint(Graphics g) {
        super.renderAnimated(g, ResourceLoader.getInstance().qiangDaoImage,ResourceLoader.getInstance().qiangDaoPdat,ResourceLoader.getInstance().qiangDaoFdat,ResourceLoader.getInstance().qiangDaoMdat);
    }

   public final void animateAttack() {
        int ss = getSkillState();
        switch (ss) {
            case 0:
                advanceFrame();
                switch (BattleController.getInstance().phase) {
                    case 0:
                    case 1:
                    case 3:
                        setAction(attackPoseUp);
                        break;

                    case 2:
                        setAction(deathPose);
                        // Phase 2 ends when the frame reaches the length of the deathPose row in
                        // qiangDaoMdat.
                        if (getFrame() >= ResourceLoader.getInstance().qiangDaoMdat[getAction()].length) {
                            resetFrame();
                            setMode(0);
                            chooseIdlePose();
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 1:
                super.animateAttack();
                if (getFrame() >= ResourceLoader.getInstance().qiangDaoMdat[getAction()].length) {
                    resetFrame();
                    setMode(0);
                    chooseIdlePose();
                }
                break;

            default:
                break;
        }
    }

    public final void onLoad() {
        ResourceLoader.getInstance().unloadQiangDao();
    }
}
