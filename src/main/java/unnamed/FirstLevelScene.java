package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FirstLevelScene extends ChaseEnemy {

    // ================================================================
    //  构造函数
    // ================================================================

    public FirstLevelScene() {
        // The sprite data is loaded here because paint and animateAttack read the yuYiMo fields
        // from ResourceLoader. onLoad calls unloadYuYiMo to pair with this load.
        ResourceLoader.getInstance().loadYuYiMo();

        resetState();
        initConstants();

        spriteHeight = 29;

        // At story step 26 this actor is built but hidden.
        if (GameState.mapId == 26) {
            setVisible(false);
        }

        chooseIdlePose();
    }

    private void initConstants() {
        // These are action indices passed to setAction. animateAttack uses attackPoseUp and
        // deathPose as row indices into yuYiMoMdat, so both must be valid rows of that array.
        idlePoseDown = 0;
        walkPoseDown = 1;
        idlePoseSide = 2;
        walkPoseSide = 0;
        idlePoseUp = 1;
        attackPoseDown = 2;
        attackPoseSide = 0;
        attackPoseUp = 1;
        hitPoseDown = 2;
        hitPoseSide = 3;
        deathPose = 4;
        castPoseDown = 5;
        castPoseSide = 3;
        castPoseUp = 4;
        spellPose = 5;
        guardPoseDown = 9;
        guardPoseSide = 10;
        dodgePose = 9;
        victoryPose = 6;
        fallPose = 7;
        climbPose = 8;
        swimPose = -1;
        rollPose = -1;
        sitPose = -1;
    }

    // ================================================================
    //  重写: onSpawn — 加载玉伊莫人物模板
    // ================================================================

    public final void onSpawn() {
        // initConstants runs after loadTemplate, so the pose indices always end as initConstants
        // sets them.
        loadTemplate((short) 1004);
        initConstants();
        setMode(0);
    }

    // ================================================================
    //  重写: paint — 使用玉伊莫独立资源
    // ================================================================

    public final void paint(Graphics g) {
        Image sprImg = ResourceLoader.getInstance().yuYiMoImage;
        short[] pals = ResourceLoader.getInstance().yuYiMoPdat;
        short[][] frames = ResourceLoader.getInstance().yuYiMoFdat;
        short[][] layers = ResourceLoader.getInstance().yuYiMoMdat;
        super.renderAnimated(g, sprImg, pals, frames, layers);

    }

    // ================================================================
    //  重写: animateAttack — 玉伊莫攻击动画，播完后恢复待机
    // ================================================================

    public final void animateAttack() {
        // Skill state 0 advances the frame before choosing the action. Battle phases 0, 1 and 3
        // hold attackPoseUp with no end check. Only phase 2 ends the animation and returns to mode
        // 0. State 2 does nothing.
        switch (getSkillState()) {
            case 0:
                advanceFrame();
                switch (BattleController.getInstance().phase) {
                case 0:
                    setAction((int) attackPoseUp);
                    return;
                case 1:
                    setAction((int) attackPoseUp);
                    return;
                case 2:
                    setAction((int) deathPose);
                    // A frame at or past the row length of yuYiMoMdat means the last frame has
                    // played.
                    if (getFrame() >= ResourceLoader.getInstance().yuYiMoMdat[getAction()].length) {
                        resetFrame();
                        setMode(0);
                        chooseIdlePose();
                    }
                    return;
                case 3:
                    setAction((int) attackPoseUp);
                    return;
                }
                break;
            case 1:
                super.animateAttack();
                if (getFrame() >= ResourceLoader.getInstance().yuYiMoMdat[getAction()].length) {
                    resetFrame();
                    setMode(0);
                    chooseIdlePose();
                }
                break;
            case 2:
                break;
        }
    }

    // ================================================================
    //  重写: onLoad — 卸载玉伊莫资源
    // ================================================================

    public final void onLoad() {
        ResourceLoader.getInstance().unloadYuYiMo();
    }
}
