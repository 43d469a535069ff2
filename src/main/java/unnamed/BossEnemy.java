package unnamed;

import javax.microedition.lcdui.Graphics;

// 砂石怪（模板 1003，普通怪物），继承 ChaseEnemy 的追击逻辑，使用独立的动画资源
public final class BossEnemy extends ChaseEnemy {

    // 门特效动画的帧索引
    public byte effectStep;
    // 门特效的显示阶段
    public byte doorPhase;

    public BossEnemy() {
        // 加载砂石怪资源
        ResourceLoader.loadShaShiGuai();
        // 重置帧索引和相位
        this.effectStep = 0;
        this.doorPhase = 0;

        // 初始状态
        resetState();

        // 初始化动作帧索引
        initPoses();

        // The pose indices are set after resetState and before any pose is chosen.
        this.spriteHeight = 20;

        // In stage 10 the monster starts hidden at a fixed tile. renderAnimated, paint and onUpdate
        // all skip it until it is made visible.
        if (GameState.mapId == 10) {
            setTileAndRefresh(18, 23);
            setFacing((byte) 2);
            // 置于不可见状态
            setVisible(false);
        }

        chooseIdlePose();
    }

    // 各姿态使用的动作索引
    private void initPoses() {
        this.standPoseDown = 22;
        this.standPoseSide = 23;
        this.standPoseUp = 24;
        this.walkPoseDown = 22;
        this.walkPoseSide = 23;
        this.walkPoseUp = 24;
        this.readyPoseDown = 22;
        this.readyPoseSide = 23;
        this.readyPoseUp = 24;
        this.attackPoseDown = 33;
        this.attackPoseSide = 34;
        this.attackPoseUp = 35;
        this.castPoseDown = 36;
        this.castPoseSide = 37;
        this.castPoseUp = 38;

        this.fallenPoseDown = 9;
        this.fallenPoseSide = 10;
        this.fallenPoseUp     = 11;
        this.hurtPoseDown   = 6;
        this.hurtPoseSide      = 7;
        this.hurtPoseUp     = 8;
        // 无以下姿态
        this.weakPose = -1;
        this.dashPose = -1;
        this.retreatPose  = -1;
    }

    // 加载模板 1003 的数据，恢复动作索引并切入模式 0
    public final void prepareBattle() {
        // Template 1003 lies in the 1000–1009 range, so stats scale with the progress-based level.
        loadTemplate((short) 1003);
        // The pose indices are applied again after loadTemplate, so the monster's own values are in
        // effect after setSpriteType.
        initPoses();
        setMode(0);
    }

    // 砂石怪渲染
    public final void paint(Graphics graphics) {
        super.renderAnimated(graphics, ResourceLoader.shaShiGuaiImage, ResourceLoader.shaShiGuaiPdat, ResourceLoader.shaShiGuaiFdat, ResourceLoader.shaShiGuaiMdat);

        // Checked after renderAnimated, which tests visibility itself, so the door effect is also
        // hidden while the monster is invisible.
        if (!super.visible)
            return;

        switch (getMode()) {
            case 6:
                // 按阶段绘制门特效
                switch (this.doorPhase) {
                    case 0: {
                        // 阶段0：播放序列0
                        int doorAtX = this.screenX - 2;
                        int doorAtY = this.screenY - 2;
                        // In phases 0 and 2, effectStep indexes row 0 unwrapped, so it must stay
                        // below that row's length. Only phase 1 wraps.
                        short doorId = ResourceLoader.spDoorMdat[0][this.effectStep];
                        drawAt(graphics, doorAtX, doorAtY, doorId, ResourceLoader.spDoorImage, ResourceLoader.spDoorPdat, ResourceLoader.spDoorFdat);
                        break;
                    }
                    case 1: {
                        // 阶段1：循环播放序列1
                        byte frameIdx = this.effectStep;
                        frameIdx = (byte) (frameIdx % ResourceLoader.spDoorMdat[1].length);

                        int doorAtX = this.screenX - 2;
                        int doorAtY = this.screenY - 2;
                        short doorId = ResourceLoader.spDoorMdat[1][frameIdx];
                        drawAt(graphics, doorAtX, doorAtY, doorId, ResourceLoader.spDoorImage, ResourceLoader.spDoorPdat, ResourceLoader.spDoorFdat);

                        // 帧 > 10 时隔帧绘制本体（偶数帧显示）
                        if (this.effectStep > 10 && this.effectStep % 2 == 0) {
                            drawStatic(graphics, 0, ResourceLoader.shaShiGuaiImage, ResourceLoader.shaShiGuaiPdat, ResourceLoader.shaShiGuaiFdat);
                        }
                        break;
                    }
                    case 2: {
                        // 阶段2：播放序列0，并在其上再次绘制本体

                        int doorAtX = this.screenX - 2;
                        int doorAtY = this.screenY - 2;
                        short doorId = ResourceLoader.spDoorMdat[0][this.effectStep];
                        drawAt(graphics, doorAtX, doorAtY, doorId, ResourceLoader.spDoorImage, ResourceLoader.spDoorPdat, ResourceLoader.spDoorFdat);

                        drawStatic(graphics, 0, ResourceLoader.shaShiGuaiImage, ResourceLoader.shaShiGuaiPdat, ResourceLoader.shaShiGuaiFdat);
                        break;
                    }
                }
        }
    }

    // 砂石怪攻击动画，动作播完后回到模式 0
    public final void animateAttack() {
        switch (getSkillState()) {
            case 0:
                advanceFrame();
                switch (BattleController.getInstance().phase) {
                    case 0:
                        setAction(this.readyPoseSide);
                        return;
                    case 1:
                        setAction(this.readyPoseSide);
                        return;
                    case 2:
                        setAction(this.attackPoseSide);
                        // Only battle phase 2 ends the attack after the action's frame count is
                        // used up. Phases 0, 1 and 3 loop readyPoseSide without leaving the mode.
                        if (getFrame() >= ResourceLoader.shaShiGuaiMdat[getAction()].length) {
                            resetFrame();
                            setMode(0);
                            chooseIdlePose();
                            return;
                        }
                        return;
                    case 3:
                        setAction(this.readyPoseSide);
                        break;
                }
                return;
            case 1:
                // Skill state 1 uses the facing-based pose from ChaseEnemy and then returns to
                // mode 0 after one full action.
                super.animateAttack();
                if (getFrame() >= ResourceLoader.shaShiGuaiMdat[getAction()].length) {
                    resetFrame();
                    setMode(0);
                    chooseIdlePose();
                }
                return;
        }
    }

    // 资源卸载回调
    public final void onRelease() {
        // Releases the resources loaded in the constructor.
        ResourceLoader.unloadShaShiGuai();
    }
}
