/*
 * Sets up a sprite drawn from the sheJing sheet and, depending on map id, role id and story
 * progress, places it on a fixed tile facing 1 or hides it. initPoses maps each action to a sheet
 * row, and prepareBattle reapplies it after loading template 1015. paint draws the base animation,
 * then extra overlays in mode 6 (door sheet) and mode 9. animateAttack and advanceAttackOnce step
 * frames and return to mode 0 with an idle pose once the count reaches the length of the current
 * row. onRelease unloads the sheet the constructor loaded.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class StageOneScene extends ChaseEnemy {

    // Overlay variant drawn while in mode 6 (0, 1 or 2)
    public byte doorPhase;

    // Frame counter for the mode 6 overlay and the facing animation
    public byte effectStep;

    public StageOneScene() {
        doorPhase = 0;
        effectStep = 0;
        // The sheJing sheet is loaded before any pose setup because paint and every frame-end
        // check index its arrays. onRelease releases it.
        ResourceLoader.getInstance().loadSheJing();
        resetState();
        initPoses();
        spriteHeight = 42;

        // On map 24 as role 11, progress 2200 puts the sprite on tile (47, 17) facing 1, and any
        // other progress hides it. On maps other than 24 and 44, neither position nor visibility
        // is set here.
        if (GameState.mapId == 24 && getRoleId() == 11) {
            if (GameState.storyProgress == 2200) {
                setTileAndRefresh(47, 17);
                setFacing((byte) 1);
            } else {
                setVisible(false);
            }
        }
        else if (GameState.mapId == 44) {
            // On map 44 the sprite is placed and given a facing but still hidden.
            setTileAndRefresh(23, 21);
            setFacing((byte) 1);
            setVisible(false);
        }
        // Runs on every path, including the ones that hid the sprite.
        chooseIdlePose();
    }


    /**
     * Each triple is ordered down, side, up. Stand, walk and ready share rows 14–16, and attack
     * and cast share rows 17–19, so walking uses the standing rows.
     */
    private void initPoses() {
        standPoseDown = 14;
        standPoseSide = 15;
        standPoseUp = 16;
        walkPoseDown = 14;
        walkPoseSide = 15;
        walkPoseUp = 16;
        readyPoseDown = 14;
        readyPoseSide = 15;
        readyPoseUp = 16;
        attackPoseDown = 17;
        attackPoseSide = 18;
        attackPoseUp = 19;
        castPoseDown = 17;
        castPoseSide = 18;
        castPoseUp = 19;
        fallenPoseDown = 23;
        fallenPoseSide = 24;
        fallenPoseUp = 25;
        hurtPoseDown = 20;
        hurtPoseSide = 21;
        hurtPoseUp = 22;

        // -1: no pose for these actions
        weakPose = -1;
        dashPose = -1;
        retreatPose = -1;
    }

    /**
     * Poses are set again after the template load, and mode 0 is set last.
     */
    public final void prepareBattle() {
        loadTemplate((short) 1015);
        initPoses();
        setMode(0);
    }

    public final void paint(Graphics g) {
        // The base animation is requested before the visibility test, so only the overlays below
        // are skipped for a hidden sprite.
        super.renderAnimated(g, ResourceLoader.getInstance().sheJingImage,ResourceLoader.getInstance().sheJingPdat,ResourceLoader.getInstance().sheJingFdat,ResourceLoader.getInstance().sheJingMdat);
        if (!visible) {
            return;
        }

        int sm;
        int fi;
        switch (getMode()) {
            case 6:
                // doorPhase 0 draws door row 0. Phase 1 draws door row 1, wrapped, with a blinking
                // frame 61. Phase 2 draws door row 0 with frame 61 always shown. Any other value
                // draws nothing extra.
                sm = doorPhase;
                switch (sm) {
                    case 0:
                        // Row 0 is indexed without wrapping, so effectStep must stay below its
                        // length here and in case 2.
                        drawAt(g, screenX, screenY - 4,
                               ResourceLoader.getInstance().spDoorMdat[0][effectStep], ResourceLoader.getInstance().spDoorImage, ResourceLoader.getInstance().spDoorPdat,ResourceLoader.getInstance().spDoorFdat);
                         break;

                    case 1:
                        // Wraps the counter onto row 1. For example, with a row of 8 frames and
                        // effectStep 10, fi is 2.
                        fi = effectStep % ResourceLoader.getInstance().spDoorMdat[1].length;
                        drawAt(g, screenX, screenY - 4,
                               ResourceLoader.getInstance().spDoorMdat[1][fi], ResourceLoader.getInstance().spDoorImage, ResourceLoader.getInstance().spDoorPdat,ResourceLoader.getInstance().spDoorFdat);
                        // Frame 61 blinks on even frames after frame 10
                        if (effectStep > 10 && effectStep % 2 == 0) {
                            // For example, effectStep 12 draws frame 61, while 10 and 11 do not.
                            drawStatic(g, 61, ResourceLoader.getInstance().sheJingImage, ResourceLoader.getInstance().sheJingPdat,ResourceLoader.getInstance().sheJingFdat);
                        }
                        break;

                    case 2:
                        drawAt(g, screenX, screenY - 4,
                                ResourceLoader.getInstance().spDoorMdat[0][effectStep], ResourceLoader.getInstance().spDoorImage, ResourceLoader.getInstance().spDoorPdat,ResourceLoader.getInstance().spDoorFdat);
                        drawStatic(g, 61, ResourceLoader.getInstance().sheJingImage, ResourceLoader.getInstance().sheJingPdat,ResourceLoader.getInstance().sheJingFdat);
                        break;

                    default:
                        break;
                }
                break;

            case 9:
                // Mode 9 draws the current action a second time over the base animation.
                drawAnimated(g, getAction(), ResourceLoader.getInstance().sheJingImage,ResourceLoader.getInstance().sheJingPdat,ResourceLoader.getInstance().sheJingFdat,ResourceLoader.getInstance().sheJingMdat);
                break;

            default:
                break;
        }
    }

    /**
     * Skill state 0 advances one frame and picks the row by battle phase. Phases 0, 1 and 3 hold
     * the side ready pose, and phase 2 plays the side attack row to its end. Skill state 1 hands
     * the step to the base class and then applies the same end test. Other states do nothing.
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
                        // The test runs after advanceFrame. For a row of 6 entries, the frame that
                        // reaches 6 resets to idle.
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
                // Measured against the sheJing row of whatever action the base step left set.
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

    /**
     * effectStep is also the counter read by the mode 6 overlay in paint, so both share it.
     */
    public final void advanceAttackOnce() {
        // Facing selects the row: 0 uses attackPoseUp (19), 2 uses attackPoseDown (17), and 1 and 3
        // use attackPoseSide (18).
        effectStep++;
        advanceFrame();
        switch (facing) {
            case 0:
                setAction(attackPoseUp);
                break;

            case 1:
                setAction(attackPoseSide);
                break;

            case 2:
                setAction(attackPoseDown);
                break;

            case 3:
                setAction(attackPoseSide);
                break;

            default:
                break;
        }
        // The end test uses the length of the chosen row. Resetting effectStep makes the next
        // run start from frame 0.
        if (effectStep >= ResourceLoader.getInstance().sheJingMdat[getAction()].length) {
            setMode(0);
            chooseIdlePose();
            effectStep = 0;
        }
    }

    /**
     * Pairs with loadSheJing in the constructor.
     */
    public final void onRelease() {
        ResourceLoader.getInstance().unloadSheJing();
    }
}
