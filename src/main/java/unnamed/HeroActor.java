package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Single shared hero. getInstance builds it on first use, and onRelease unloads its sprite sheet and
 * drops the instance. The next getInstance then builds a fresh hero from the current npcRow
 * and the current equipment.
 */
public final class HeroActor extends MapSprite {

    private static HeroActor instance = null;
    /**
     * Selects the NpcData row for role id, sprite type, tile position and facing. It is read only
     * in the constructor, so set it before the first getInstance after onRelease.
     */
    public static int npcRow;

    /**
     * Handed to refreshSkillText once the skill table is loaded.
     */
    private short[] baseStats = {20, 20, 60};
    /**
     * Step counter shared by the scripted modes 9 and 11 to 15. paint uses it to index both the
     * body table and the effect table of the current mode. Each advance method resets it to 0 once
     * it reaches the length of that mode's body table.
     */
    public byte effectStep = 0;

    /**
     * Effect frames for mode 9. There are 16 entries against 17 mode9Body, so on the last step
     * (index 16) only the body is drawn.
     */
    private short[] mode9Effect = {164, 164, 168, 168, 175, 175, 175, 220, 221, 222, 223, 224, 225, 226, 227, 228};
    /**
     * Body frames for mode 9. Its length of 17 is how many steps advanceMode9 runs before switching
     * to mode 16.
     */
    private byte[] mode9Body = {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};

    /**
     * Effect frames for mode 11. There are 9 entries against 10 mode11Body, so the tenth step
     * shows the body alone.
     */
    private short[] mode11Effect = {207, 206, 205, 204, 203, 202, 201, 200, 207};

    /**
     * Body frames for mode 11. After 10 steps advanceMode11 returns to mode 0.
     */
    private byte[] mode11Body = {14, 14, 14, 14, 14, 14, 14, 14, 14, 14};

    /**
     * Effect frames for mode 12. Only the first 3 of the 4 body steps get an effect.
     */
    private short[] mode12Effect = {130, 131, 132};
    private byte[] mode12Body = {2, 2, 2, 2};

    /**
     * Effect frames for mode 13. There are 14 entries against 15 mode13Body, so the final step
     * is body only.
     */
    private byte[] mode13Effect = {88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100, 101};

    /**
     * Body frames for mode 13. After 15 steps advanceMode13 switches to mode 3, not mode 0.
     */
    private byte[] mode13Body = {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
    /**
     * Effect frames for mode 14. The 9 entries match mode14Body, so every step shows an
     * effect.
     */
    private byte[] mode14Effect = {118, 115, 116, 117, 118, 119, 68, 68, 68};

    private byte[] mode14Body = {2, 2, 2, 2, 2, 2, 2, 2, 2};
    /**
     * Effect frames for mode 15. The -1 entries are passed to drawAt as they stand, and the 8
     * entries cover only 8 of the 9 mode 15 steps.
     */
    private short[] mode15Effect = {68, -1, 68, -1, 68, -1, 68, -1};

    private byte[] mode15Body = {2, 2, 2, 2, 2, 2, 2, 2, 2};

    /**
     * The sprite sheet is loaded before anything else. paint draws nothing while liSanShanImage is
     * null.
     */
    private HeroActor() {
        ResourceLoader.loadLiSanShan();

        int idx = npcRow;

        // Level is fixed at 35 and npcRow plays no part in it. Worked values: attackPower
        // 30+34*12=438, defensePower 10+34*10=350, hitRating 54, dodgeRating 44, max HP 24+34*24=840, max MP 8+34*6=212.
        this.level = 35;
        // Attack is not level-scaled. It is column 1 of the equip table entry named by column 1 of
        // slot 10.
        this.weaponPower = DataManager.getInstance()
                .equipTable[DataManager.getInstance()
                    .equippedSlots[10][1]][1];
        this.setAttackPower((short) (30 + (level - 1) * 12));
        this.setDefensePower((short) (10 + (level - 1) * 10));
        this.setHitRating((short) (20 + (level - 1)));
        this.setDodgeRating((short) (10 + (level - 1)));
        this.setAgility((short) 10);
        this.setCritChance((short) 5);
        this.setMaxHp(24 + (level - 1) * 24);
        this.setHp(24 + (level - 1) * 24);
        this.setMaxMp(8 + (level - 1) * 6);
        this.setMp(8 + (level - 1) * 6);

        // Base stats are set first, and the bonuses of the items in slots 10 to 14 are added on
        // top of them.
        this.addItemBonus(
            DataManager.getInstance()
                .equippedSlots[10][0]);
        this.addItemBonus(
            DataManager.getInstance()
                .equippedSlots[11][0]);
        this.addItemBonus(
            DataManager.getInstance()
                .equippedSlots[12][0]);
        this.addItemBonus(
            DataManager.getInstance()
                .equippedSlots[13][0]);
        this.addItemBonus(
            DataManager.getInstance()
                .equippedSlots[14][0]);

        this.label = "\u9a6c\u5f6a";
        this.spriteHeight = 33;

        // Pose indices into liSanShanMdat. -1 is used where no pose is assigned.
        this.standPoseDown = 0;
        this.standPoseSide = 1;
        this.standPoseUp = -1;
        this.walkPoseDown = -1;
        this.walkPoseSide = -1;

        this.walkPoseUp = -1;
        this.readyPoseDown = 0;
        this.readyPoseSide = 1;
        this.readyPoseUp = -1;
        this.attackPoseDown = 3;
        this.attackPoseSide = 3;

        this.attackPoseUp = -1;
        this.castPoseDown = 5;
        this.castPoseSide = 5;
        this.castPoseUp = -1;

        this.fallenPoseDown = 7;
        this.fallenPoseSide = 7;
        this.fallenPoseUp = -1;

        this.hurtPoseDown = 6;
        this.hurtPoseSide = 6;
        this.hurtPoseUp = -1;

        this.weakPose = 8;
        this.dashPose = 2;
        this.retreatPose = 4;

        // Uses columns 0, 1, 2, 3 and 6 of the npcRow row of the npc table.
        this.setRoleId(
            NpcData.getNpcValue(idx, 0));
        this.setSpriteType(
            (short) NpcData.getNpcValue(idx, 1));
        this.setTilePos(
            NpcData.getNpcValue(idx, 2),
            NpcData.getNpcValue(idx, 3));
        this.setFacing(
            (byte) NpcData.getNpcValue(idx, 6));
        // Starts in mode 0 with an idle pose already chosen, so the first paint has an action.
        this.setMode(0);
        this.setVisible(true);
        this.chooseIdlePose();

        // Loads the skill tables before the loop that rewrites them. In every row, column 9
        // becomes (column 4 - 1) * 10, so column 4 = 3 gives 20, and column 10 becomes 1.
        this.loadSkills("Skill_Lss.dat", "SkillInfo_Lss.dat");
        for (int i = 0; i < skillTable.length; i++) {
            skillTable[i][9] =
                (short) ((skillTable[i][4] - 1) * 10);
            skillTable[i][10] = 1;
        }

        this.refreshSkillText(baseStats);
    }

    /**
     * Every caller shares this one object until onRelease clears it.
     */
    public static HeroActor getInstance() {
        if (instance == null) {
            instance = new HeroActor();
        }
        return instance;
    }

    /**
     * Adds one item row's bonuses to the current stats: column 5 to attackPower, 2 to defensePower, 7 to hitRating, 6 to
     * dodgeRating, 8 to agility and 9 to critChance. Each sum is cast to short, so a total above 32767 wraps to a
     * negative value.
     */
    private void addItemBonus(short itemId) {
        short[] row =
            DataManager.getInstance().getRow(itemId);
        attackPower = (short) (attackPower + row[5]);
        defensePower = (short) (defensePower + row[2]);
        hitRating = (short) (hitRating + row[7]);
        dodgeRating = (short) (dodgeRating + row[6]);
        agility = (short) (agility + row[8]);
        critChance = (short) (critChance + row[9]);
    }

    public final void paint(Graphics g) {
        if (!this.visible)
            return;
        if (ResourceLoader.liSanShanImage == null) return;

        // The off-screen test applies only outside a battle; in battle the hero
        // is always drawn. Margins are 20 px left and right, none above and 70 below. With cameraX
        // 100 and viewWidth 240, screenX from 80 to 360 is drawn.
        if (!BattleController.inBattle) {
            if (screenX < GameMap.getInstance().cameraX
                    - 20) return;
            if (screenX > GameMap.getInstance().cameraX
                    + GameMap.getInstance().viewWidth
                    + 20) return;
            if (screenY < GameMap.getInstance().cameraY)
                return;
            if (screenY > GameMap.getInstance().cameraY
                    + GameMap.getInstance().viewHeight
                    + 70) return;
        }

        // Modes 0, 2, 3 and 10 draw the current action, using the overlay in battle. Modes 9
        // and 11 to 15 draw scripted frames by effectStep, and mode 16 is always animated. Any
        // other mode draws nothing.
        switch (this.getMode()) {
            case 0:
                if (BattleController.inBattle) {
                    this.drawWithOverlay(
                        g, this.getAction(),
                        ResourceLoader.liSanShanImage,
                        ResourceLoader.liSanShanPdat,
                        ResourceLoader.liSanShanFdat,
                        ResourceLoader.liSanShanMdat);
                    break;
                }
                this.drawAnimated(
                    g, this.getAction(),
                    ResourceLoader.liSanShanImage,
                    ResourceLoader.liSanShanPdat,
                    ResourceLoader.liSanShanFdat,
                    ResourceLoader.liSanShanMdat);
                break;
            case 2:
                if (BattleController.inBattle) {
                    this.drawWithOverlay(
                        g, this.getAction(),
                        ResourceLoader.liSanShanImage,
                        ResourceLoader.liSanShanPdat,
                        ResourceLoader.liSanShanFdat,
                        ResourceLoader.liSanShanMdat);
                    break;
                }
                this.drawAnimated(
                    g, this.getAction(),
                    ResourceLoader.liSanShanImage,
                    ResourceLoader.liSanShanPdat,
                    ResourceLoader.liSanShanFdat,
                    ResourceLoader.liSanShanMdat);
                break;
            case 3:
                if (BattleController.inBattle) {
                    this.drawWithOverlay(
                        g, this.getAction(),
                        ResourceLoader.liSanShanImage,
                        ResourceLoader.liSanShanPdat,
                        ResourceLoader.liSanShanFdat,
                        ResourceLoader.liSanShanMdat);
                    break;
                }
                this.drawAnimated(
                    g, this.getAction(),
                    ResourceLoader.liSanShanImage,
                    ResourceLoader.liSanShanPdat,
                    ResourceLoader.liSanShanFdat,
                    ResourceLoader.liSanShanMdat);
                break;
            case 9:
                // The body index and the effect index are checked separately because the effect
                // tables can be shorter than the body tables.
                if (effectStep < mode9Body.length) {
                    this.drawStatic(g,
                        mode9Body[effectStep],
                        ResourceLoader.liSanShanImage,
                        ResourceLoader.liSanShanPdat,
                        ResourceLoader.liSanShanFdat);
                    if (effectStep < mode9Effect.length) {
                        this.drawAt(g, screenX, screenY,
                            mode9Effect[
                                effectStep],
                            ResourceLoader.spImage,
                            ResourceLoader.spPdat,
                            ResourceLoader.spFdat);
                    }
                }
                break;
            case 10:
                if (BattleController.inBattle) {
                    this.drawWithOverlay(
                        g, this.getAction(),
                        ResourceLoader.liSanShanImage,
                        ResourceLoader.liSanShanPdat,
                        ResourceLoader.liSanShanFdat,
                        ResourceLoader.liSanShanMdat);
                    break;
                }
                this.drawAnimated(
                    g, this.getAction(),
                    ResourceLoader.liSanShanImage,
                    ResourceLoader.liSanShanPdat,
                    ResourceLoader.liSanShanFdat,
                    ResourceLoader.liSanShanMdat);
                break;
            case 11:
                // Here the effect is drawn before the body, so the body covers it. The other
                // scripted modes draw the body first.
                if (effectStep < mode11Body.length) {
                    if (effectStep
                            < mode11Effect.length) {
                        this.drawAt(g, screenX, screenY,
                            mode11Effect[
                                effectStep],
                            ResourceLoader.spImage,
                            ResourceLoader.spPdat,
                            ResourceLoader.spFdat);
                    }
                    this.drawStatic(g,
                        mode11Body[effectStep],
                        ResourceLoader.liSanShanImage,
                        ResourceLoader.liSanShanPdat,
                        ResourceLoader.liSanShanFdat);
                }
                break;
            case 12:
                if (effectStep < mode12Body.length) {
                    this.drawStatic(g,
                        mode12Body[effectStep],
                        ResourceLoader.liSanShanImage,
                        ResourceLoader.liSanShanPdat,
                        ResourceLoader.liSanShanFdat);
                    if (effectStep < mode12Effect.length) {
                        this.drawAt(g, screenX, screenY,
                            mode12Effect[
                                effectStep],
                            ResourceLoader.spImage,
                            ResourceLoader.spPdat,
                            ResourceLoader.spFdat);
                    }
                }
                break;
            case 13:
                if (effectStep < mode13Body.length) {
                    this.drawStatic(g,
                        mode13Body[effectStep],
                        ResourceLoader.liSanShanImage,
                        ResourceLoader.liSanShanPdat,
                        ResourceLoader.liSanShanFdat);
                    if (effectStep < mode13Effect.length) {
                        this.drawAt(g, screenX, screenY,
                            mode13Effect[
                                effectStep],
                            ResourceLoader.spImage,
                            ResourceLoader.spPdat,
                            ResourceLoader.spFdat);
                    }
                }
                break;
            case 14:
                if (effectStep < mode14Body.length) {
                    this.drawStatic(g,
                        mode14Body[effectStep],
                        ResourceLoader.liSanShanImage,
                        ResourceLoader.liSanShanPdat,
                        ResourceLoader.liSanShanFdat);
                    if (effectStep < mode14Effect.length) {
                        this.drawAt(g, screenX, screenY,
                            mode14Effect[
                                effectStep],
                            ResourceLoader.spImage,
                            ResourceLoader.spPdat,
                            ResourceLoader.spFdat);
                    }
                }
                break;
            case 15:
                if (effectStep < mode15Body.length) {
                    this.drawStatic(g,
                        mode15Body[effectStep],
                        ResourceLoader.liSanShanImage,
                        ResourceLoader.liSanShanPdat,
                        ResourceLoader.liSanShanFdat);
                    if (effectStep < mode15Effect.length) {
                        this.drawAt(g, screenX, screenY,
                            mode15Effect[
                                effectStep],
                            ResourceLoader.spImage,
                            ResourceLoader.spPdat,
                            ResourceLoader.spFdat);
                    }
                }
                break;
            case 16:
                this.drawAnimated(
                    g, this.getAction(),
                    ResourceLoader.liSanShanImage,
                    ResourceLoader.liSanShanPdat,
                    ResourceLoader.liSanShanFdat,
                    ResourceLoader.liSanShanMdat);
                break;
        }
    }

    /**
     * Per-tick logic. Scripted modes 9 and 11 to 15 are not handled here and move only through the
     * advance methods.
     */
    public final void onUpdate() {
        if (!this.visible)
            return;
        switch (this.getMode()) {
            case 0:
                this.chooseIdlePose();
                break;
            case 2:
                this.advanceFrame();
                // Skill state 0 picks the action from the battle phase, and state 1 picks it from
                // facing.
                switch (this.getSkillState()) {
                    case 0:
                        switch (BattleController
                                .getInstance().phase) {
                            case 0:
                                this.setAction(
                                    readyPoseSide);
                                break;
                            case 1:
                                this.setAction(
                                    dashPose);
                                break;
                            case 2:
                                // The wrap check runs before setAction, so the length it tests is
                                // that of the pose being set. On a wrap the frame restarts and
                                // acting is cleared.
                                if (this.getFrame()
                                        >= ResourceLoader
                                            .liSanShanMdat[
                                            attackPoseSide]
                                            .length) {
                                    this.resetFrame(); this.acting = false;
                                }
                                this.setAction(
                                    attackPoseSide);
                                break;
                            case 3:
                                this.setAction(
                                    retreatPose);
                                break;
                        }
                        break;
                    case 1:
                        switch (facing) {
                            case 0:
                                if (this.getFrame()
                                        >= ResourceLoader
                                            .liSanShanMdat[
                                            castPoseUp]
                                            .length) {
                                    this.resetFrame(); this.acting = false;
                                }
                                this.setAction(
                                    castPoseUp);
                                break;
                            case 1:
                            // Facings 1 and 3 share castPoseSide.
                            case 3:
                                if (this.getFrame()
                                        >= ResourceLoader
                                            .liSanShanMdat[
                                            castPoseSide]
                                            .length) {
                                    this.resetFrame(); this.acting = false;
                                }
                                this.setAction(
                                    castPoseSide);
                                break;
                            case 2:
                                if (this.getFrame()
                                        >= ResourceLoader
                                            .liSanShanMdat[
                                            castPoseDown]
                                            .length) {
                                    this.resetFrame(); this.acting = false;
                                }
                                this.setAction(
                                    castPoseDown);
                                break;
                        }
                        break;
                }
                break;
            case 3:
                this.advanceFrame();
                switch (facing) {
                    case 0:
                        this.setAction(fallenPoseUp);
                        break;
                    case 1:
                    case 3:
                        this.setAction(fallenPoseSide);
                        break;
                    case 2:
                        this.setAction(fallenPoseDown);
                        break;
                }
                break;
            case 10:
                // Mode 10 lasts as many ticks as spHitMdat[0] has entries, counted in hitEffectFrame.
                // With 6 entries the sixth tick returns to mode 0 and clears hitEffectFrame. The facing
                // switch below still runs on that tick.
                this.advanceFrame();
                hitEffectFrame =
                    (short) (hitEffectFrame + 1);
                if (hitEffectFrame
                        >= ResourceLoader
                            .spHitMdat[0].length) {
                    hitEffectFrame = 0;
                    this.setMode(0);
                }
                switch (facing) {
                    case 0:
                        if (this.getFrame()
                                >= ResourceLoader
                                    .liSanShanMdat[
                                    hurtPoseUp]
                                    .length) {
                            this.resetFrame(); this.acting = false;
                        }
                        this.setAction(hurtPoseUp);
                        break;
                    case 1:
                    case 3:
                        // Unlike facing 0, these wraps restart the frame but leave acting as it
                        // is.
                        if (this.getFrame()
                                >= ResourceLoader
                                    .liSanShanMdat[
                                    hurtPoseSide]
                                    .length) {
                            this.resetFrame();
                        }
                        this.setAction(hurtPoseSide);
                        break;
                    case 2:
                        if (this.getFrame()
                                >= ResourceLoader
                                    .liSanShanMdat[
                                    hurtPoseDown]
                                    .length) {
                            this.resetFrame();
                        }
                        this.setAction(hurtPoseDown);
                        break;
                }
                break;
            case 16:
                this.advanceFrame();
                this.setAction(weakPose);
                break;
        }
    }

    // ========================================
    //  动画推进方法
    // ========================================

    public final void advanceMode9() {
        // After all 17 mode 9 steps the hero moves on to mode 16, not back to mode 0.
        effectStep++;
        if (effectStep >= mode9Body.length) {
            setMode(16);
            effectStep = 0;
        }
    }

    /**
     * On return to mode 0 this also picks an idle pose, which the other advance methods do not do.
     */
    public final void advanceMode11() {
        effectStep++;
        if (effectStep >= mode11Body.length) {
            setMode(0);
            chooseIdlePose();
            effectStep = 0;
        }
    }

    public final void advanceMode12() {
        effectStep++;
        if (effectStep >= mode12Body.length) {
            setMode(0);
            effectStep = 0;
        }
    }

    public final void advanceMode13() {
        effectStep++;
        if (effectStep >= mode13Body.length) {
            setMode(3);
            effectStep = 0;
        }
    }

    public final void advanceMode14() {
        effectStep++;
        if (effectStep >= mode14Body.length) {
            setMode(0);
            effectStep = 0;
        }
    }

    public final void advanceMode15() {
        effectStep++;
        if (effectStep >= mode15Body.length) {
            setMode(0);
            effectStep = 0;
        }
    }

    /**
     * After this, getInstance builds a new hero and reads equipment and npcRow again.
     */
    public final void onRelease() {
        ResourceLoader.unloadLiSanShan();
        instance = null;
    }
}
