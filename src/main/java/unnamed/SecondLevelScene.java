package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SecondLevelScene extends ChaseEnemy {

    // ================================================================
    //  构造函数
    // ================================================================

    public SecondLevelScene() {
        // The sheJing data is loaded here because paint and animateAttack read it from
        // ResourceLoader. onRelease calls unloadSheJing to pair with this load.
        ResourceLoader.getInstance().loadSheJing();

        resetState();
        initPoses();

        spriteHeight = 36;

        // 剧情阶段 2：编号 7~9 的角色在时间未超过 200 时摆到固定位置，否则隐藏
        if (GameState.mapId == 2
                && getRoleId() >= 7) {
            // Role ids of 10 or more fall through these branches. They are neither placed nor
            // hidden while gameTime is at most 200, and are hidden after that.
            if (GameState.storyProgress <= 200) {
                if (getRoleId() == 7) {
                    setTileAndRefresh(6, 19);
                    setFacing((byte) 1);
                } else if (getRoleId() == 8) {
                    setTileAndRefresh(8, 21);
                    setFacing((byte) 1);
                } else if (getRoleId() == 9) {
                    setTileAndRefresh(10, 20);
                    setFacing((byte) 0);
                }
            } else {
                setVisible(false);
            }
        }

        chooseIdlePose();
    }

    // ================================================================
    //  姿态常量
    // ================================================================

    private void initPoses() {
        // These are action indices passed to setAction. animateAttack indexes sheJingMdat with
        // readyPoseSide and attackPoseSide, so those rows must exist in that array.
        standPoseDown   = 0;
        standPoseSide   = 1;
        standPoseUp   = 2;
        walkPoseDown   = 0;
        walkPoseSide     = 1;
        walkPoseUp = 2;
        readyPoseDown = 0;
        readyPoseSide   = 1;
        readyPoseUp    = 2;
        attackPoseDown    = 3;
        attackPoseSide      = 4;
        attackPoseUp   = 5;
        castPoseDown   = 3;
        castPoseSide     = 4;
        castPoseUp      = 5;
        fallenPoseDown  = 26;
        fallenPoseSide  = 27;
        fallenPoseUp      = 28;
        hurtPoseDown    = 6;
        hurtPoseSide       = 7;
        hurtPoseUp      = 8;
        weakPose       = -1;
        dashPose       = -1;
        retreatPose        = -1;
    }

    // ================================================================
    //  重写: prepareBattle — 加载蛇精人物模板
    // ================================================================

    public final void prepareBattle() {
        // initPoses runs after loadTemplate, so these pose values always win over whatever the
        // template set.
        loadTemplate((short) 1000);
        initPoses();
        setMode(0);
    }

    // ================================================================
    //  重写: paint — 使用蛇精独立资源
    // ================================================================

    public final void paint(Graphics g) {
        Image sprImg = ResourceLoader.getInstance().sheJingImage;
        short[] pals = ResourceLoader.getInstance().sheJingPdat;
        short[][] frames = ResourceLoader.getInstance().sheJingFdat;
        short[][] layers = ResourceLoader.getInstance().sheJingMdat;
        super.renderAnimated(g, sprImg, pals, frames, layers);

    }

    // ================================================================
    //  重写: animateAttack — 蛇精攻击动画，播完后恢复待机
    // ================================================================

    public final void animateAttack() {
        // Skill state 0 advances the frame before choosing the action. Battle phases 0, 1 and 3
        // hold readyPoseSide with no end check. Only phase 2 plays attackPoseSide to its end, then
        // returns to mode 0 and idle. State 2 does nothing.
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
                    // A frame at or past the row length of sheJingMdat means the last frame has
                    // played.
                    if (getFrame() >= ResourceLoader.getInstance().sheJingMdat[getAction()].length) {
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
                // Runs after the parent's attack step, using whatever action that step left set.
                if (getFrame() >= ResourceLoader.getInstance().sheJingMdat[getAction()].length) {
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
    //  重写: onRelease — 卸载蛇精资源
    // ================================================================

    public final void onRelease() {
        // Releases the sheJing data that the constructor loaded.
        ResourceLoader.getInstance().unloadSheJing();
    }
}
