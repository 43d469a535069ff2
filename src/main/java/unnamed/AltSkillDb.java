package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Singleton map sprite whose stats come from a fixed level plus equipment slots 15 to 19. Its
 * timed sequences are driven by effectStep and the mode.
 */
public final class AltSkillDb extends MapSprite {
    private static AltSkillDb instance = null;
    /**
     * Index into whichever sequence table the current mode uses. Every table is far shorter than
     * the byte range, and each advance method resets it to 0 when its sequence ends.
     */
    public byte effectStep;
    public static int npcRow;
    private short[] baseStats;
    private short[] mode9Effect;
    private byte[] mode9Body;
    private short[] mode11Effect;
    private byte[] mode11Body;
    private short[] mode12Effect;
    private byte[] mode12Body;
    private byte[] mode13Effect;
    private byte[] mode13Body;
    private byte[] mode14Effect;
    private byte[] mode14Body;
    private short[] mode15Effect;
    private byte[] mode15Body;

    /**
     * Created on first use, and recreated after onRelease has cleared it.
     */
    public static AltSkillDb getInstance() { if (instance == null) { instance = new AltSkillDb(); } return instance; }

    private AltSkillDb() {
        this.effectStep = 0;
        this.baseStats = new short[]{5, 9, 5, 40, 20, 200, 6, 160, 10};
        this.mode9Effect = new short[]{164, 164, 168, 168, 175, 175, 175, 220, 221, 222, 223, 224, 225, 226, 227, 228};
        this.mode9Body = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        this.mode11Effect = new short[]{207, 206, 205, 204, 203, 202, 201, 200, 207};
        this.mode11Body = new byte[]{15, 15, 15, 15, 15, 15, 15, 15, 15, 15};
        this.mode12Effect = new short[]{130, 131, 132};
        this.mode12Body = new byte[]{2, 2, 2, 2};
        this.mode13Effect = new byte[]{88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100, 101};
        this.mode13Body = new byte[]{2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
        this.mode14Effect = new byte[]{118, 115, 116, 117, 118, 119, 68, 68, 68};
        this.mode14Body = new byte[]{2, 2, 2, 2, 2, 2, 2, 2, 2};
        this.mode15Effect = new short[]{68, -1, 68, -1, 68, -1, 68, -1};
        this.mode15Body = new byte[]{2, 2, 2, 2, 2, 2, 2, 2, 2};
        // getInstance is called first so the loader exists before its static members are used.
        ResourceLoader.loadJiChuan();

        // npcRow is read once, here, so changing it later has no effect until onRelease clears the
        // instance and getInstance builds a new one.
        final int row = npcRow;

        this.level = 35;
        // Attack comes only from column 1 of the equipTable row picked by slot 15's second entry.
        // addItemBonus never touches weaponPower.
        this.weaponPower = DataManager.getInstance().equipTable[DataManager.getInstance().equippedSlots[15][1]][1];
        // Level is fixed at 35, so the base values are attackPower 20 + 34*12 = 428, defensePower 5 + 34*5 = 175,
        // hitRating 45, dodgeRating 44, HP 18*35 = 630 and MP 24*35 = 840.
        this.setAttackPower((short) (20 + (this.level - 1) * 12));
        this.setDefensePower((short) (5 + (this.level - 1) * 5));
        this.setHitRating((short) (11 + (this.level - 1)));
        this.setDodgeRating((short) (10 + (this.level - 1)));
        this.setAgility((short) 16);
        this.setCritChance((short) 5);
        this.setMaxHp(18 + (this.level - 1) * 18);
        this.setHp(18 + (this.level - 1) * 18);
        this.setMaxMp(24 + (this.level - 1) * 24);
        this.setMp(24 + (this.level - 1) * 24);
        // The bonuses are added on top of the base values set above. Setting those values after
        // this point would wipe the equipment bonuses.
        this.addItemBonus(DataManager.getInstance().equippedSlots[15][0]);
        this.addItemBonus(DataManager.getInstance().equippedSlots[16][0]);
        this.addItemBonus(DataManager.getInstance().equippedSlots[17][0]);
        this.addItemBonus(DataManager.getInstance().equippedSlots[18][0]);
        this.addItemBonus(DataManager.getInstance().equippedSlots[19][0]);

        this.label = "\u7eaa\u5ddd";
        this.spriteHeight = 30;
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

        this.setRoleId(NpcData.getNpcValue(row, 0));
        this.setSpriteType((short) NpcData.getNpcValue(row, 1));
        this.setTilePos(NpcData.getNpcValue(row, 2), NpcData.getNpcValue(row, 3));
        this.setFacing((byte) NpcData.getNpcValue(row, 6));
        this.setMode(0);
        this.setVisible(true);

        // Hidden throughout map 0 up to and including storyProgress 300.
        if (GameState.mapId == 0 && GameState.storyProgress <= 300) {
            this.setVisible(false);
        }

        this.chooseIdlePose();
        // This must stay before the loop below, which reads and rewrites the skillTable that this
        // call fills.
        this.loadSkills("Skill_HuaiYu.dat", "SkillInfo_HuaiYu.dat");

        // skills 6301, 6311 and 6305 get column 9 from their column 4 and flag column 10 set
        int i = 0;
        // Every row gets column 10 cleared, so only the three listed ids end up flagged. For
        // example, column 4 = 3 gives column 9 = (3 - 1) * 10 = 20. An empty skillTable leaves the
        // loop at once.
        do {
            if (i >= this.skillTable.length) break;
            this.skillTable[i][10] = 0;
            if (this.skillTable[i][0] == 6301 || this.skillTable[i][0] == 6311 || this.skillTable[i][0] == 6305) {
                this.skillTable[i][9] = (short) ((this.skillTable[i][4] - 1) * 10);
                this.skillTable[i][10] = 1;
            }
            ++i;
        } while (true);

        // This runs after the column 9 and 10 rewrite, so the text built from baseStats sees the
        // adjusted values.
        this.refreshSkillText(this.baseStats);
    }

    /**
     * Adds the row's columns 5, 2, 7, 6, 8 and 9 to attackPower, defensePower, hitRating, dodgeRating, agility and critChance. HP, MP
     * and weaponPower are not changed.
     */
    private void addItemBonus(final short itemId) {
        final short[] stats = DataManager.getInstance().getRow(itemId);
        this.attackPower += stats[5];
        this.defensePower += stats[2];
        this.hitRating += stats[7];
        this.dodgeRating += stats[6];
        this.agility += stats[8];
        this.critChance += stats[9];
    }

    public final void paint(final Graphics graphics) {
        if (!this.visible) {
            return;
        }
        // Nothing is drawn until the jiChuan image has been loaded.
        if (ResourceLoader.jiChuanImage == null) {
            return;
        }

        // skip drawing when the sprite lies outside the visible camera area
        if (!BattleController.inBattle) {
            // The horizontal margin is 20 px on both sides. There is no margin above the camera
            // and 70 px below it. None of these checks apply in battle.
            if (this.screenX >= GameMap.getInstance().cameraX - 20) {
                if (this.screenX <= GameMap.getInstance().cameraX + GameMap.getInstance().viewWidth + 20) {
                    if (this.screenY < GameMap.getInstance().cameraY) {
                        return;
                    }
                    if (this.screenY > GameMap.getInstance().cameraY + GameMap.getInstance().viewHeight + 70) {
                        return;
                    }
                } else {
                    return;
                }
            } else {
                return;
            }
        }
        // Modes 0, 2, 3 and 10 use drawWithOverlay in battle and drawAnimated otherwise. Modes
        // 9 and 11 to 15 step through paired tables by effectStep. Mode 16 is always animated,
        // and any other mode draws nothing.
        switch (this.getMode()) {
            case 0: {
                if (BattleController.inBattle) {
                    this.drawWithOverlay(graphics, this.getAction(), ResourceLoader.jiChuanImage, ResourceLoader.jiChuanPdat, ResourceLoader.jiChuanFdat, ResourceLoader.jiChuanMdat);
                    break;
                }
                this.drawAnimated(graphics, this.getAction(), ResourceLoader.jiChuanImage, ResourceLoader.jiChuanPdat, ResourceLoader.jiChuanFdat, ResourceLoader.jiChuanMdat);
                break;
            }
            case 2: {
                if (BattleController.inBattle) {
                    this.drawWithOverlay(graphics, this.getAction(), ResourceLoader.jiChuanImage, ResourceLoader.jiChuanPdat, ResourceLoader.jiChuanFdat, ResourceLoader.jiChuanMdat);
                    break;
                }
                this.drawAnimated(graphics, this.getAction(), ResourceLoader.jiChuanImage, ResourceLoader.jiChuanPdat, ResourceLoader.jiChuanFdat, ResourceLoader.jiChuanMdat);
                break;
            }
            case 3: {
                if (BattleController.inBattle) {
                    this.drawWithOverlay(graphics, this.getAction(), ResourceLoader.jiChuanImage, ResourceLoader.jiChuanPdat, ResourceLoader.jiChuanFdat, ResourceLoader.jiChuanMdat);
                    break;
                }
                this.drawAnimated(graphics, this.getAction(), ResourceLoader.jiChuanImage, ResourceLoader.jiChuanPdat, ResourceLoader.jiChuanFdat, ResourceLoader.jiChuanMdat);
                break;
            }
            case 9: {
                // mode9Body has 17 entries and mode9Effect 16, so the last step draws the body frame
                // without an overlay.
                if (this.effectStep < this.mode9Body.length) {
                    this.drawStatic(graphics, this.mode9Body[this.effectStep], ResourceLoader.jiChuanImage, ResourceLoader.jiChuanPdat, ResourceLoader.jiChuanFdat);
                    if (this.effectStep < this.mode9Effect.length) {
                        this.drawAt(graphics, this.screenX, this.screenY, this.mode9Effect[this.effectStep], ResourceLoader.spImage, ResourceLoader.spPdat, ResourceLoader.spFdat);
                    }
                }
                break;
            }
            case 10: {
                if (BattleController.inBattle) {
                    this.drawWithOverlay(graphics, this.getAction(), ResourceLoader.jiChuanImage, ResourceLoader.jiChuanPdat, ResourceLoader.jiChuanFdat, ResourceLoader.jiChuanMdat);
                    break;
                }
                this.drawAnimated(graphics, this.getAction(), ResourceLoader.jiChuanImage, ResourceLoader.jiChuanPdat, ResourceLoader.jiChuanFdat, ResourceLoader.jiChuanMdat);
                break;
            }
            // Unlike the other sequences, the spImage overlay is drawn first and the jiChuan frame
            // on top. mode11Body has 10 entries but mode11Effect has 9, so index 9 draws the body
            // only.
            case 11: {
                if (this.effectStep < this.mode11Body.length) {
                    if (this.effectStep < this.mode11Effect.length) {
                        this.drawAt(graphics, this.screenX, this.screenY, this.mode11Effect[this.effectStep], ResourceLoader.spImage, ResourceLoader.spPdat, ResourceLoader.spFdat);
                    }
                    this.drawStatic(graphics, this.mode11Body[this.effectStep], ResourceLoader.jiChuanImage, ResourceLoader.jiChuanPdat, ResourceLoader.jiChuanFdat);
                }
                break;
            }
            case 12: {
                if (this.effectStep < this.mode12Body.length) {
                    this.drawStatic(graphics, this.mode12Body[this.effectStep], ResourceLoader.jiChuanImage, ResourceLoader.jiChuanPdat, ResourceLoader.jiChuanFdat);
                    if (this.effectStep < this.mode12Effect.length) {
                        this.drawAt(graphics, this.screenX, this.screenY, this.mode12Effect[this.effectStep], ResourceLoader.spImage, ResourceLoader.spPdat, ResourceLoader.spFdat);
                    }
                }
                break;
            }
            case 13: {
                if (this.effectStep < this.mode13Body.length) {
                    this.drawStatic(graphics, this.mode13Body[this.effectStep], ResourceLoader.jiChuanImage, ResourceLoader.jiChuanPdat, ResourceLoader.jiChuanFdat);
                    if (this.effectStep < this.mode13Effect.length) {
                        this.drawAt(graphics, this.screenX, this.screenY, this.mode13Effect[this.effectStep], ResourceLoader.spImage, ResourceLoader.spPdat, ResourceLoader.spFdat);
                    }
                }
                break;
            }
            case 14: {
                if (this.effectStep < this.mode14Body.length) {
                    this.drawStatic(graphics, this.mode14Body[this.effectStep], ResourceLoader.jiChuanImage, ResourceLoader.jiChuanPdat, ResourceLoader.jiChuanFdat);
                    if (this.effectStep < this.mode14Effect.length) {
                        this.drawAt(graphics, this.screenX, this.screenY, this.mode14Effect[this.effectStep], ResourceLoader.spImage, ResourceLoader.spPdat, ResourceLoader.spFdat);
                    }
                }
                break;
            }
            case 15: {
                if (this.effectStep < this.mode15Body.length) {
                    this.drawStatic(graphics, this.mode15Body[this.effectStep], ResourceLoader.jiChuanImage, ResourceLoader.jiChuanPdat, ResourceLoader.jiChuanFdat);
                    if (this.effectStep < this.mode15Effect.length) {
                        this.drawAt(graphics, this.screenX, this.screenY, this.mode15Effect[this.effectStep], ResourceLoader.spImage, ResourceLoader.spPdat, ResourceLoader.spFdat);
                    }
                }
                break;
            }
            case 16: {
                this.drawAnimated(graphics, this.getAction(), ResourceLoader.jiChuanImage, ResourceLoader.jiChuanPdat, ResourceLoader.jiChuanFdat, ResourceLoader.jiChuanMdat);
                break;
            }
        }
    }

    public final void onUpdate() {
        if (!this.visible) {
            return;
        }
        Label_1663:
        {
            switch (this.getMode()) {
                case 0: {
                    this.chooseIdlePose();
                    return;
                }
                case 2: {
                    // In skill state 0 the pose follows the battle phase, and in state 1 it
                    // follows facing.
                    this.advanceFrame();
                    switch (this.getSkillState()) {
                        case 0: {
                            switch (BattleController.getInstance().phase) {
                                case 0: {
                                    this.setAction(this.readyPoseSide);
                                    break Label_1663;
                                }
                                case 1: {
                                    this.setAction(this.dashPose);
                                    break Label_1663;
                                }
                                case 2: {
                                    // This plays the strike pose once per cycle, then rewinds it
                                    // and clears acting.
                                    if (this.getFrame() >= ResourceLoader.jiChuanMdat[this.attackPoseSide].length) {
                                        this.resetFrame();
                                        this.acting = false;
                                    }
                                    this.setAction(this.attackPoseSide);
                                    break Label_1663;
                                }
                                case 3: {
                                    this.setAction(this.retreatPose);
                                    break Label_1663;
                                }
                                default: {
                                    break Label_1663;
                                }
                            }
                        }
                        case 1: {
                            switch (this.facing) {
                                case 1:
                                case 3: {
                                    if (this.getFrame() >= ResourceLoader.jiChuanMdat[this.castPoseSide].length) {
                                        this.resetFrame();
                                        this.acting = false;
                                    }
                                    this.setAction(this.castPoseSide);
                                    break Label_1663;
                                }
                                case 2: {
                                    if (this.getFrame() >= ResourceLoader.jiChuanMdat[this.castPoseDown].length) {
                                        this.resetFrame();
                                        this.acting = false;
                                    }
                                    this.setAction(this.castPoseDown);
                                    break Label_1663;
                                }
                                case 0: {
                                    if (this.getFrame() >= ResourceLoader.jiChuanMdat[this.castPoseUp].length) {
                                        this.resetFrame();
                                        this.acting = false;
                                    }
                                    this.setAction(this.castPoseUp);
                                    break Label_1663;
                                }
                            }
                            break Label_1663;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                case 3: {
                    this.advanceFrame();
                    switch (this.facing) {
                        case 0: {
                            this.setAction(this.fallenPoseUp);
                            break Label_1663;
                        }
                        case 1:
                        case 3: {
                            this.setAction(this.fallenPoseSide);
                            break Label_1663;
                        }
                        case 2: {
                            this.setAction(this.fallenPoseDown);
                            break Label_1663;
                        }
                    }
                    break Label_1663;
                }
                case 10: {
                    this.advanceFrame();
                    ++this.hitEffectFrame;
                    // hitEffectFrame counts ticks in mode 10, and after spHitMdat[0].length ticks the
                    // this drops to mode 0. The pose below is still set on that same tick.
                    if (this.hitEffectFrame >= ResourceLoader.spHitMdat[0].length) {
                        this.hitEffectFrame = 0;
                        this.setMode(0);
                    }
                    switch (this.facing) {
                        case 0: {
                            if (this.getFrame() >= ResourceLoader.jiChuanMdat[this.hurtPoseUp].length) {
                                this.resetFrame();
                                this.acting = false;
                            }
                            this.setAction(this.hurtPoseUp);
                            break Label_1663;
                        }
                        case 1:
                        case 3: {
                            // The side and down hurt poses loop without clearing acting. Only the
                            // facing 0 branch above does that.
                            if (this.getFrame() >= ResourceLoader.jiChuanMdat[this.hurtPoseSide].length) {
                                this.resetFrame();
                            }
                            this.setAction(this.hurtPoseSide);
                            break Label_1663;
                        }
                        case 2: {
                            if (this.getFrame() >= ResourceLoader.jiChuanMdat[this.hurtPoseDown].length) {
                                this.resetFrame();
                            }
                            this.setAction(this.hurtPoseDown);
                            break Label_1663;
                        }
                    }
                    break Label_1663;
                }
                case 16: {
                    // Mode 16 holds the weak pose every tick and has no exit here.
                    this.advanceFrame();
                    this.setAction(this.weakPose);
                    break;
                }
            }
        }
    }

    public final void advanceAttackOnce() {
        ++this.effectStep;
        this.advanceFrame();
        switch (this.facing) {
            case 0: {
                this.setAction(this.attackPoseUp);
                break;
            }
            case 1:
            case 3: {
                this.setAction(this.attackPoseSide);
                break;
            }
            case 2: {
                this.setAction(this.attackPoseDown);
                break;
            }
        }
        // The end test uses the row of the pose just chosen, so the sequence length follows that
        // pose's frame count in jiChuanMdat.
        if (this.effectStep >= ResourceLoader.jiChuanMdat[this.getAction()].length) {
            this.setMode(0);
            this.chooseIdlePose();
            this.effectStep = 0;
        }
    }

    /**
     * After all 17 mode9Body steps the sprite moves to mode 16 rather than idle, and no idle pose
     * is chosen here.
     */
    public final void advanceMode9() {
        ++this.effectStep;
        if (this.effectStep >= this.mode9Body.length) {
            this.setMode(16);
            this.effectStep = 0;
        }
    }

    /**
     * Runs for the 10 mode11Body steps used by paint's mode 11, then returns to idle.
     */
    public final void advanceMode11() {
        ++this.effectStep;
        if (this.effectStep >= this.mode11Body.length) {
            this.setMode(0);
            this.chooseIdlePose();
            this.effectStep = 0;
        }
    }

    /**
     * Returns to mode 0 after the 4 mode12Body steps without choosing a pose. onUpdate's mode 0 picks
     * the idle pose on the next tick.
     */
    public final void advanceMode12() {
        ++this.effectStep;
        if (this.effectStep >= this.mode12Body.length) {
            this.setMode(0);
            this.effectStep = 0;
        }
    }

    /**
     * Runs for the 15 mode13Body steps, the same bound as paint's mode 13, then hands over to
     * mode 3.
     */
    public final void advanceMode13() {
        ++this.effectStep;
        if (this.effectStep >= this.mode13Body.length) {
            this.setMode(3);
            this.effectStep = 0;
        }
    }

    /**
     * Runs for the 9 mode14Body steps used by paint's mode 14.
     */
    public final void advanceMode14() {
        ++this.effectStep;
        if (this.effectStep >= this.mode14Body.length) {
            this.setMode(0);
            this.effectStep = 0;
        }
    }

    /**
     * Runs for the 9 mode15Body steps used by paint's mode 15.
     */
    public final void advanceMode15() {
        ++this.effectStep;
        if (this.effectStep >= this.mode15Body.length) {
            this.setMode(0);
            this.effectStep = 0;
        }
    }

    /**
     * Releases the jiChuan data and drops the singleton, so the next getInstance reloads it and
     * recomputes stats from the current equipment and npcRow. A stale reference stops drawing
     * once jiChuanImage is null.
     */
    public final void onRelease() {
        ResourceLoader.unloadJiChuan();
        instance = null;
    }
}
