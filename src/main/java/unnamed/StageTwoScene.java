/*
 * Sets up a sprite drawn from the qiangDao sheet and places or hides it by map and story progress.
 * initPoses maps actions to sheet rows, and prepareBattle reapplies them after loading template
 * 1002. paint draws only the base animation. animateAttack steps frames and returns to mode 0 with
 * an idle pose when the frame reaches the current row's length. onRelease unloads the sheet the
 * constructor loaded.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class StageTwoScene extends ChaseEnemy {


    public StageTwoScene() {
        super();
        // The qiangDao sheet must be loaded before paint or the frame-end checks index it. onRelease
        // releases it.
        ResourceLoader.getInstance().loadQiangDao();
        resetState();
        initPoses();
        spriteHeight = 28;

        // On map 9, only role 10 is affected: progress 1100 places it at (38, 5) facing 1, and any
        // other progress hides it.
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

        // The idle pose is chosen before the map 10 block, which then sets mode 3 and calls
        // animateFallen.
        chooseIdlePose();

        if (GameState.mapId == 10) {
            // For example, progress 1205 places the sprite and 1206 hides it.
            if (GameState.storyProgress <= 1205) {
                setTileAndRefresh(13, 18);
                
                // tileX and tileY are read after setTileAndRefresh(13, 18) has run.
                GameMap.getInstance()
                        .setTileFlag(tileX, tileY, 1);
                setFacing((byte) 1);
                setMode(3);
                animateFallen();
            } else {
                setVisible(false);
            }
        }
    }

 
    /**
     * Unlike the sheJing setup, walking has its own rows 3–5, separate from standing rows 0–2.
     * Hurt uses rows 9–11.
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
        hurtPoseSide = 0x0A;
        hurtPoseUp = 0x0B;

        // -1: no pose for these actions
        weakPose = -1;
        dashPose = -1;
        retreatPose = -1;
    }

    public final void prepareBattle() {
        loadTemplate((short) 1002);
        initPoses();
        setMode(0);
    }

    /**
     * No mode overlays, so mode alone does not change what is drawn here.
     */
    public final void paint(Graphics g) {
        super.renderAnimated(g, ResourceLoader.getInstance().qiangDaoImage,ResourceLoader.getInstance().qiangDaoPdat,ResourceLoader.getInstance().qiangDaoFdat,ResourceLoader.getInstance().qiangDaoMdat);
    }

   /**
    * Skill state 0 advances one frame and picks the row by battle phase. State 1 defers to the
    * base class, and other states do nothing.
    */
   public final void animateAttack() {
        int ss = getSkillState();
        switch (ss) {
            case 0:
                advanceFrame();
                switch (BattleController.getInstance().phase) {
                    case 0:
                    case 1:
                    case 3:
                        setAction(readyPoseSide);
                        break;

                    case 2:
                        setAction(attackPoseSide);
                        // Phase 2 ends when the frame reaches the length of the attackPoseSide row in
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
                // Measured against the qiangDao row of whatever action the base step left set.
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

    /**
     * Pairs with loadQiangDao in the constructor.
     */
    public final void onRelease() {
        ResourceLoader.getInstance().unloadQiangDao();
    }
}
