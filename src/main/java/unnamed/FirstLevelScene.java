package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FirstLevelScene extends ChaseEnemy {

    // ================================================================
    //  构造函数
    // ================================================================

    public FirstLevelScene() {
        // The sprite data is loaded here because paint and animateAttack read the yuYiMo fields
        // from ResourceLoader. onRelease calls unloadYuYiMo to pair with this load.
        ResourceLoader.getInstance().loadYuYiMo();

        resetState();
        initPoses();

        spriteHeight = 29;

        // At story step 26 this actor is built but hidden.
        if (GameState.mapId == 26) {
            setVisible(false);
        }

        chooseIdlePose();
    }

    private void initPoses() {
        // These are action indices passed to setAction. animateAttack uses readyPoseSide and
        // attackPoseSide as row indices into yuYiMoMdat, so both must be valid rows of that array.
        standPoseDown = 0;
        standPoseSide = 1;
        standPoseUp = 2;
        walkPoseDown = 0;
        walkPoseSide = 1;
        walkPoseUp = 2;
        readyPoseDown = 0;
        readyPoseSide = 1;
        readyPoseUp = 2;
        attackPoseDown = 3;
        attackPoseSide = 4;
        attackPoseUp = 5;
        castPoseDown = 3;
        castPoseSide = 4;
        castPoseUp = 5;
        fallenPoseDown = 9;
        fallenPoseSide = 10;
        fallenPoseUp = 9;
        hurtPoseDown = 6;
        hurtPoseSide = 7;
        hurtPoseUp = 8;
        weakPose = -1;
        dashPose = -1;
        retreatPose = -1;
    }

    // ================================================================
    //  重写: prepareBattle — 加载玉伊莫人物模板
    // ================================================================

    public final void prepareBattle() {
        // initPoses runs after loadTemplate, so the pose indices always end as initPoses
        // sets them.
        loadTemplate((short) 1004);
        initPoses();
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
        // hold readyPoseSide with no end check. Only phase 2 ends the animation and returns to mode
        // 0. State 2 does nothing.
        switch (getSkillState()) {
            case 0:
                advanceFrame();
                switch (BattleController.getInstance().phase) {
                case 0:
                    setAction(readyPoseSide);
                    return;
                case 1:
                    setAction(readyPoseSide);
                    return;
                case 2:
                    setAction(attackPoseSide);
                    // A frame at or past the row length of yuYiMoMdat means the last frame has
                    // played.
                    if (getFrame() >= ResourceLoader.getInstance().yuYiMoMdat[getAction()].length) {
                        resetFrame();
                        setMode(0);
                        chooseIdlePose();
                    }
                    return;
                case 3:
                    setAction(readyPoseSide);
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
    //  重写: onRelease — 卸载玉伊莫资源
    // ================================================================

    public final void onRelease() {
        ResourceLoader.getInstance().unloadYuYiMo();
    }
}
