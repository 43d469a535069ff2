package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Sprite drawn from the sheJing sheet. Mode 6 adds a door overlay and mode 9 draws the current
 * action again.
 */
public final class StageOneScene extends ChaseEnemy {

    // Overlay variant drawn while in mode 6 (0, 1 or 2)
    public byte mode2;

    // Frame counter for the mode 6 overlay and the facing animation
    public byte frameIndex10;

    public StageOneScene() {
        mode2 = 0;
        frameIndex10 = 0;
        // The sheJing sheet is loaded before any pose setup because paint and every frame-end
        // check index its arrays. onLoad releases it.
        ResourceLoader.getInstance().loadSheJing();
        resetState();
        initFields();
        spriteHeight = 42;

        // In scene 24, role 11 is shown at tile (47, 17) facing 1 only while storyFlag is exactly
        // 2200. Otherwise it is hidden.
        if (GameState.mapId == 24 && getRoleId() == 11) {
            if (GameState.storyProgress == 2200) {
                setTileAndRefresh(47, 17);
                setFacing((byte) 1);
            } else {
                setVisible(false);
            }
        }
        else if (GameState.mapId == 44) {
            // Scene 44 places the sprite at (23, 21) facing 1 but keeps it hidden.
            setTileAndRefresh(23, 21);
            setFacing((byte) 1);
            setVisible(false);
        }
        // Runs after the position and facing are set, so the idle pose matches the final facing.
        chooseIdlePose();
    }


    /**
     * Every value is a row index into sheJingMdat, and several actions share the same row.
     */
    private void initFields() {
        idlePoseDown = 14;
        walkPoseDown = 15;
       ((MapSprite)this).idlePoseSide = 16;
       ((MapSprite)this).walkPoseSide = 14;
        idlePoseUp = 15;
        attackPoseDown = 16;
        attackPoseSide = 14;
        attackPoseUp = 15;
        hitPoseDown = 16;
        hitPoseSide = 17;
        deathPose = 18;
        castPoseDown = 19;
        castPoseSide = 17;
        castPoseUp = 18;
        spellPose = 19;
        guardPoseDown = 23;
        guardPoseSide = 24;
        dodgePose = 25;
        victoryPose = 20;
        fallPose = 21;
        climbPose = 22;

        // -1: no pose for these actions
        swimPose = -1;
        rollPose = -1;
        sitPose = -1;
    }

    public final void onSpawn() {
        loadTemplate((short) 1015);
        // Runs after loadTemplate, so these pose rows are the ones left in effect.
        initFields();
        setMode(0);
    }

    public final void paint(Graphics g) {
        super.renderAnimated(g, ResourceLoader.getInstance().sheJingImage,ResourceLoader.getInstance().sheJingPdat,ResourceLoader.getInstance().sheJingFdat,ResourceLoader.getInstance().sheJingMdat);
        // When hidden, the overlays below are skipped, but the base sprite call above still runs.
        if (!((MapSprite)this).visible) {
            return;
        }

        int sm;
        int fi;
        switch (getMode()) {
            case 6:
                sm = mode2;
                switch (sm) {
                    case 0:
                        // Row 0 is indexed without wrapping, so frameIndex10 must stay below its
                        // length here and in case 2.
                        drawAt(g, screenX, screenY - 4,
                               ResourceLoader.getInstance().spDoorMdat[0][frameIndex10], ResourceLoader.getInstance().spDoorImage, ResourceLoader.getInstance().spDoorPdat,ResourceLoader.getInstance().spDoorFdat);
                         break;

                    case 1:
                        // Row 1 wraps by modulo, so any non-negative counter stays in range.
                        fi = frameIndex10 % ResourceLoader.getInstance().spDoorMdat[1].length;
                        drawAt(g, screenX, screenY - 4,
                               ResourceLoader.getInstance().spDoorMdat[1][fi], ResourceLoader.getInstance().spDoorImage, ResourceLoader.getInstance().spDoorPdat,ResourceLoader.getInstance().spDoorFdat);
                        // Frame 61 blinks on even frames after frame 10
                        if (frameIndex10 > 10 && frameIndex10 % 2 == 0) {
                            drawStatic(g, 61, ResourceLoader.getInstance().sheJingImage, ResourceLoader.getInstance().sheJingPdat,ResourceLoader.getInstance().sheJingFdat);
                        }
                        break;

                    case 2:
                        drawAt(g, screenX, screenY - 4,
                                ResourceLoader.getInstance().spDoorMdat[0][frameIndex10], ResourceLoader.getInstance().spDoorImage, ResourceLoader.getInstance().spDoorPdat,ResourceLoader.getInstance().spDoorFdat);
                        drawStatic(g, 61, ResourceLoader.getInstance().sheJingImage, ResourceLoader.getInstance().sheJingPdat,ResourceLoader.getInstance().sheJingFdat);
                        break;

                    default:
                        break;
                }
                break;

            case 9:
                // Draws the current action from the same sheet again, over the base sprite.
                drawAnimated(g, getAction(), ResourceLoader.getInstance().sheJingImage,ResourceLoader.getInstance().sheJingPdat,ResourceLoader.getInstance().sheJingFdat,ResourceLoader.getInstance().sheJingMdat);
                break;

            default:
                break;
        }
    }

    public final void animateAttack() {
        // Skill state 0 picks a pose from the battle phase, and state 1 defers to the base class.
        // Both return to mode 0 and the idle pose once the frame reaches the end of the action's
        // row.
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
                        if (getFrame() >= ResourceLoader.getInstance().sheJingMdat[getAction()].length) {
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
                if (getFrame() >= ResourceLoader.getInstance().sheJingMdat[getAction()].length) {
                    resetFrame();
                    setMode(0);
                    chooseIdlePose();
                }
                break;

            default:
                break;
        }
    }

    public final void advanceFrame5() {
        // Facing selects the row: 0 uses castPoseDown (19), 2 uses hitPoseSide (17), and 1 and 3
        // use deathPose (18).
        frameIndex10++;
        advanceFrame();
        switch (((MapSprite)this).facing) {
            case 0:
                setAction(castPoseDown);
                break;

            case 1:
                setAction(deathPose);
                break;

            case 2:
                setAction(hitPoseSide);
                break;

            case 3:
                setAction(deathPose);
                break;

            default:
                break;
        }
        // The end test uses the length of the chosen row. Resetting frameIndex10 makes the next
        // run start from frame 0.
        if (frameIndex10 >= ResourceLoader.getInstance().sheJingMdat[getAction()].length) {
            setMode(0);
            chooseIdlePose();
            frameIndex10 = 0;
        }
    }

    public final void onLoad() {
        ResourceLoader.getInstance().unloadSheJing();
    }
}
