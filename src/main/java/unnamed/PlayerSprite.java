/*
 * ChaseEnemy sprite drawn with the yiMoGongGong resources, which the constructor loads and
 * onRelease unloads. Only side poses get frame indices (stand and ready 0, attack 1, cast 2, hurt
 * 3); all other poses are -1. In mode 6 paint overlays a door effect chosen by doorPhase and
 * effectStep, and animateAttack sets ready or attack poses by battle phase, returning to mode 0
 * and an idle pose when the attack animation ends.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PlayerSprite extends ChaseEnemy {

    public byte doorPhase = 0;
    public byte effectStep = 0;

    public PlayerSprite() {
        // 加载一摸工工资源
        ResourceLoader.getInstance().loadYiMoGongGong();
        resetState();

        initPoses();

        spriteHeight = 58;

        // On map 26 the sprite starts hidden; at storyProgress 2400 it is also placed at tile (22,
        // 19) facing 1.
        if (GameState.mapId == 26) {
            if (GameState.storyProgress == 2400) {
                // 设置位置
                setTileAndRefresh(22, 19);
                setFacing((byte) 1);
            }
            setVisible(false);
        }

        // This runs after initPoses, so the idle choice uses this sprite's pose indices.
        chooseIdlePose();
    }

    /**
     * Called again after loadTemplate in prepareBattle, so these pose values are the ones in
     * effect during battle.
     */
    private void initPoses() {
        super.standPoseDown = -1;
        super.standPoseSide = 0;
        super.standPoseUp = -1;
        super.walkPoseDown = -1;
        super.walkPoseSide = -1;
        super.walkPoseUp = -1;
        super.readyPoseDown = -1;
        super.readyPoseSide = 0;
        super.readyPoseUp = -1;
        super.attackPoseDown = -1;
        super.attackPoseSide = 1;
        super.attackPoseUp = -1;
        super.castPoseDown = -1;
        super.castPoseSide = 2;
        super.castPoseUp = -1;
        super.fallenPoseDown = -1;
        super.fallenPoseSide = -1;
        super.fallenPoseUp = -1;
        super.hurtPoseDown = -1;
        super.hurtPoseSide = 3;
        super.hurtPoseUp = -1;
        super.weakPose = -1;
        super.dashPose = -1;
        super.retreatPose = -1;
    }

    public final void prepareBattle() {
        loadTemplate((short) 1012);
        initPoses();
        setMode(0);
    }

    public final void paint(Graphics graphics) {
        // The body animation is drawn first, even when not visible; the door effect goes on top of
        // it.
        super.renderAnimated(graphics,
                ResourceLoader.getInstance().yiMoGongGongImage,
                ResourceLoader.getInstance().yiMoGongGongPdat,
                ResourceLoader.getInstance().yiMoGongGongFdat,
                ResourceLoader.getInstance().yiMoGongGongMdat);
        // The overlay needs the sprite visible and its image loaded.
        if (visible && ResourceLoader.getInstance().yiMoGongGongImage != null) {
            // 检查是否暂停且屏幕外
            if (!BattleController.inBattle
                    && (screenX < GameMap.getInstance().cameraX - 20 || screenX > GameMap.getInstance().cameraX + GameMap.getInstance().viewWidth + 20
                    || screenY < GameMap.getInstance().cameraY || screenY > GameMap.getInstance().cameraY + GameMap.getInstance().viewHeight + 70)) {
                // Outside battle the overlay is skipped when the sprite is more than 20 left or
                // right of the view, above its top, or more than 70 below its bottom; in battle
                // this check is skipped.
                return;
            }

            // Only mode 6 draws anything beyond the body animation.
            switch (getMode()) {
                case 6:
                    switch (this.doorPhase) {
                        case 0:
                            // Door phases 0 and 2 index the door frames directly, so effectStep must
                            // stay below the length of spDoorMdat[0].
                            super.drawAt(graphics, screenX + 6, screenY - 6,
                                    ResourceLoader.getInstance().spDoorMdat[0][this.effectStep],
                                    ResourceLoader.getInstance().spDoorImage,
                                    ResourceLoader.getInstance().spDoorPdat,
                                    ResourceLoader.getInstance().spDoorFdat);
                            break;
                        case 1:
                            // Door phase 1 wraps effectStep, so this animation can loop past its
                            // length.
                            int frameIndex = this.effectStep % ResourceLoader.getInstance().spDoorMdat[1].length;
                            // All door frames are drawn at the same (+6, -6) offset from the
                            // sprite.
                            super.drawAt(graphics, screenX + 6, screenY - 6,
                                    ResourceLoader.getInstance().spDoorMdat[1][frameIndex],
                                    ResourceLoader.getInstance().spDoorImage,
                                    ResourceLoader.getInstance().spDoorPdat,
                                    ResourceLoader.getInstance().spDoorFdat);
                            // From step 11 on, still frame 0 is drawn only on even steps, so it
                            // flickers in: step 12 draws it, step 13 does not, and steps 0 to 10
                            // never do.
                            if (this.effectStep > 10 && this.effectStep % 2 == 0) {
                                super.drawStatic(graphics, 0,
                                        ResourceLoader.getInstance().yiMoGongGongImage,
                                        ResourceLoader.getInstance().yiMoGongGongPdat,
                                        ResourceLoader.getInstance().yiMoGongGongFdat);
                            }
                            break;
                        // Phase 2 draws the same door frame as phase 0, then always adds still
                        // frame 0.
                        case 2:
                            super.drawAt(graphics, screenX + 6, screenY - 6,
                                    ResourceLoader.getInstance().spDoorMdat[0][this.effectStep],
                                    ResourceLoader.getInstance().spDoorImage,
                                    ResourceLoader.getInstance().spDoorPdat,
                                    ResourceLoader.getInstance().spDoorFdat);
                            super.drawStatic(graphics, 0,
                                    ResourceLoader.getInstance().yiMoGongGongImage,
                                    ResourceLoader.getInstance().yiMoGongGongPdat,
                                    ResourceLoader.getInstance().yiMoGongGongFdat);
                    }
            }

        }
    }

    /**
     * Skill state 0 advances the frame here and picks the pose from the battle phase; state 1 uses
     * the base class animation. Either way the attack ends when the frame reaches the length of
     * the action's yiMoGongGongMdat list, so a 5-frame action ends once getFrame() returns 5.
     */
    public final void animateAttack() {
        switch (this.getSkillState()) {
            case 0:
                advanceFrame();
                switch (BattleController.getInstance().phase) {
                    case 0:
                        setAction(super.readyPoseSide);
                        break;
                    case 1:
                        setAction(super.readyPoseSide);
                        break;
                    case 2:
                        setAction(super.attackPoseSide);
                        // Only phase 2 can end the plain attack; phases 0, 1 and 3 hold the ready
                        // pose.
                        if (getFrame() >= ResourceLoader.getInstance().yiMoGongGongMdat[getAction()].length) {
                            resetFrame();
                            setMode(0);
                            chooseIdlePose();
                        }
                        break;
                    case 3:
                        setAction(super.readyPoseSide);
                }
                break;
            case 1:
                super.animateAttack();
                if (getFrame() >= ResourceLoader.getInstance().yiMoGongGongMdat[getAction()].length) {
                    resetFrame();
                    setMode(0);
                    chooseIdlePose();
                }
        }
    }

    /**
     * Pairs with the resource load in the constructor.
     */
    public final void onRelease() {
        // 删除一摸工工资源
        ResourceLoader.getInstance().unloadYiMoGongGong();
    }
}
