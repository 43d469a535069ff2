/*
 * Drives one story character that uses the qiangDao image and data tables. The constructor loads
 * those resources and places or hides the character by map and story progress, prepareBattle()
 * sets it up for combat, and animateAttack() steps its attack animation by skill state and battle
 * phase. The pose fields set in initPoses() feed the setAction calls, and onRelease() unloads what
 * the constructor loaded.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends ChaseEnemy {

    /**
     * Resources must be loaded before any pose or tile setup. onRelease() releases them again.
     */
    public GameScreen() {
        ResourceLoader.getInstance().loadQiangDao();
        resetState();
        initPoses();
        spriteHeight = 28;
        // On map 9 the character appears only at story progress exactly 1100; any other value
        // hides it.
        int chapter = GameState.mapId;
        if (chapter == 9) {
            int stage = GameState.storyProgress;
            if (stage == 1100) {
                setTileAndRefresh(39, 4);
                setFacing((byte) 3);
            } else {
                setVisible(false);
            }
        }
        chooseIdlePose();
        if (GameState.mapId == 10) {
            int stage = GameState.storyProgress;
            // On map 10 it stays in the fallen animation up to progress 1205 and marks its tile
            // with flag 1; later progress hides it.
            if (stage <= 1205) {
                setTileAndRefresh(17, 21);
                GameMap.getInstance().setTileFlag(tileX, tileY, 1);
                setFacing((byte) 1);
                setMode(3);
                animateFallen();
            } else {
                setVisible(false);
            }
        }
    }

    /**
     * Pose numbers are action indices into qiangDaoMdat. Several poses share an index, and weak,
     * dash and retreat are set to -1.
     */
    private void initPoses() {
        standPoseDown   =  0;
        standPoseSide   =  1;
        standPoseUp   =  2;
        walkPoseDown   =  3;
        walkPoseSide     =  4;
        walkPoseUp =  5;
        readyPoseDown =  0;
        readyPoseSide   =  1;
        readyPoseUp    =  2;
        attackPoseDown    =  6;
        attackPoseSide      =  7;
        attackPoseUp   =  8;
        castPoseDown   =  6;
        castPoseSide     =  7;
        castPoseUp      =  8;
        fallenPoseDown  = 12;
        fallenPoseSide  = 13;
        fallenPoseUp      = 14;
        hurtPoseDown    =  9;
        hurtPoseSide       = 10;
        hurtPoseUp      = 11;
        weakPose       = -1;
        dashPose       = -1;
        retreatPose        = -1;
    }

    public final void prepareBattle() {
        // Loads battle template 1010, then sets the poses again and returns to mode 0 for the
        // fight.
        loadTemplate((short) 1010);
        initPoses();
        setMode(0);
    }

    public final void paint(Graphics g) {
        // Draws with the same image and data tables the constructor loaded.
        renderAnimated(g, ResourceLoader.getInstance().qiangDaoImage,
                ResourceLoader.getInstance().qiangDaoPdat, ResourceLoader.getInstance().qiangDaoFdat, ResourceLoader.getInstance().qiangDaoMdat);
    }

    public final void animateAttack() {
        // In skill state 0 the action follows the battle phase. Only phase 2 plays the strike pose
        // and returns to idle.
        switch (getSkillState()) {
            case 0:
                advanceFrame();
                switch (BattleController.getInstance().phase) {
                    case 0: setAction(readyPoseSide);   break;
                    case 1: setAction(readyPoseSide);    break;
                    case 2:
                        // Once the strike animation has played out, return to idle
                        setAction(attackPoseSide);
                        if (getFrame() >= ResourceLoader.getInstance().qiangDaoMdat[getAction()].length) {
                            resetFrame();
                            setMode(0);
                            chooseIdlePose();
                        }
                        break;
                    case 3: setAction(readyPoseSide);    break;
                }
                break;
            // Skill state 1 runs the inherited attack step, then returns to idle in the same way
            // once the frame passes the end of the action's table; other skill states leave the
            // animation untouched.
            case 1:
                super.animateAttack();
                if (getFrame() >= ResourceLoader.getInstance().qiangDaoMdat[getAction()].length) {
                    resetFrame();
                    setMode(0);
                    chooseIdlePose();
                }
                break;
        }
    }

    /**
     * Releases what the constructor loaded through loadQiangDao().
     */
    public final void onRelease() {
        ResourceLoader.getInstance().unloadQiangDao();
    }
}
