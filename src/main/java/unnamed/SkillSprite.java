/*
 * Builds, restores and drives one party member's map and battle sprite as a lazily created
 * singleton. init fills stats, either computed from level and equipment or read back from
 * GameState row 1, then sets pose indices, places the sprite as a follower or as an NPC, and loads
 * the skill table. saveState and saveSkillLevels write the same row-1 layout back. Each tick,
 * onUpdate runs a scripted walk or replays the leader's recorded steps, then picks an action by
 * mode. paint draws by mode, and the three advanceMode methods step the effect sequences that
 * paint reads through effectStep.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Most state used here is inherited from MapSprite: pose fields, mode, facing, screen and pixel
 * positions, stepQueue, leader and the draw helpers.
 */
public final class SkillSprite extends MapSprite {
    /**
     * Stays null until the first getInstance call; hasInstance reports this without creating one.
     */
    private static SkillSprite instance = null; // singleton
    /**
     * Static and set true only by init with id 100. onUpdate runs its scripted-walk and
     * step-replay logic only while this is true and no battle is running.
     */
    public static boolean following;
    /**
     * Set by applyLevelStats from GameState.scoreForLevel(level), or restored from partyStats
     * column 5; getLevelExp exposes it.
     */
    private int levelExp = 0;
    /**
     * Starts at GameState.cumulativeScore(level) on a fresh start, otherwise it is restored from
     * column 6. setExp replaces it without touching level or levelExp.
     */
    private int exp = 0;
    /**
     * While true, chooseIdlePose never picks weakPose, whatever the hp ratio.
     */
    public static boolean selfHealed;
    /**
     * Handed to refreshSkillText as the last step of init; nothing else in this class reads it.
     */
    private short[] baseStats = new short[]{50, 0, 20, 35, 30, 3, 75, 5, 0};
    /**
     * One shared index for modes 5, 11 and 12. The advanceMode methods increment it and reset it
     * to 0 when a sequence ends, and paint uses it to pick both the body and the effect frame.
     */
    public byte effectStep = 0;
    /**
     * Frame numbers into the sp resources, drawn 30 px above the body in mode 5. It has 13 entries
     * against mode5Body's 14.
     */
    private short[] mode5Effect = new short[]{118, 115, 115, 116, 117, 117, 118, 141, 142, 143, 144, 145, 146};
    /**
     * Its length of 14 sets how many steps mode 5 lasts, because advanceMode5 ends the sequence
     * when effectStep reaches it.
     */
    private byte[] mode5Body = new byte[]{2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
    /**
     * Effect frames for mode 11, drawn at the sprite's own position; 14 entries.
     */
    private byte[] mode11Effect = new byte[]{88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100, 101};
    /**
     * Its 15 entries set the mode-11 length checked by advanceMode11 and paint.
     */
    private byte[] mode11Body = new byte[]{2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
    /**
     * Same as mode5Effect, preceded by two -1 entries.
     */
    private short[] mode12Effect = new short[]{-1, -1, 118, 115, 115, 116, 117, 117, 118, 141, 142, 143, 144, 145, 146};
    /**
     * Its 16 entries set the mode-12 length checked by advanceMode12 and paint; every step shows
     * body frame 26.
     */
    private byte[] mode12Body = new byte[]{26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26};

    /**
     * Private, so getInstance is the only way in. paint draws nothing while
     * ResourceLoader.jingImage is still null.
     */
    private SkillSprite() {
        ResourceLoader.loadJing();
    }

    public static SkillSprite getInstance() {
        if (instance == null) {
            instance = new SkillSprite();
        }
        return instance;
    }

    public static boolean hasInstance() {
        if (instance == null) {
            return false;
        }
        return true;
    }

    /**
     * The steps run in order: stats, then pose indices, then placement, then skills, and
     * refreshSkillText comes last so it sees the final skill table. GameState.instance must exist;
     * on a fresh start DataManager's equippedSlots must hold valid equipTable and item rows.
     */
    public final void init(int id) {
        if (GameState.instance.freshStartJing) {
            int levelInfo;
            // Fresh start: level is fixed at 2 and weaponPower comes from column 1 of the equipTable row
            // chosen by equippedSlots[5][1]. weaponPower must be set here because applyLevelStats does not
            // touch it.
            level = 2;
            this.weaponPower = DataManager.getInstance().equipTable[DataManager.getInstance().equippedSlots[5][1]][1];
            // applyLevelStats sets levelExp from scoreForLevel, but exp is set here from
            // cumulativeScore, so the two come from different GameState tables.
            levelInfo = GameState.instance.cumulativeScore(this.level);
            this.exp = levelInfo;
            // Must follow the level assignment, because every formula in applyLevelStats depends
            // on level.
            this.applyLevelStats();
        } else {
            // Restores the layout saveState writes: row 1 of partyStats, columns 0 to 13. Column 14
            // is written there but not read back.
            level = (short) GameState.instance.partyStats[1][0];
            this.maxHp = GameState.instance.partyStats[1][1];
            this.hp = GameState.instance.partyStats[1][2];
            this.maxMp = GameState.instance.partyStats[1][3];
            this.mp = GameState.instance.partyStats[1][4];
            this.levelExp = GameState.instance.partyStats[1][5];
            this.exp = GameState.instance.partyStats[1][6];
            this.weaponPower = (short) GameState.instance.partyStats[1][7];
            this.attackPower = (short) GameState.instance.partyStats[1][8];
            this.defensePower = (short) GameState.instance.partyStats[1][9];
            this.hitRating = (short) GameState.instance.partyStats[1][10];
            this.dodgeRating = (short) GameState.instance.partyStats[1][11];
            this.agility = (short) GameState.instance.partyStats[1][12];
            this.critChance = (short) GameState.instance.partyStats[1][13];
        }
        // selfHealed is static and cleared on every init.
        selfHealed = false;
        // Each pose number is a row index into ResourceLoader.jingMdat. setAction receives it, and
        // onUpdate checks that row's length to detect the end of an animation.
        label = "景儿";
        spriteHeight = 32;
        standPoseDown = 0;
        standPoseSide = 1;
        super.standPoseUp = 2;
        super.walkPoseDown = 3;
        walkPoseSide = 4;
        walkPoseUp = 5;
        readyPoseDown = -1;
        readyPoseSide = 6;
        readyPoseUp = -1;
        attackPoseDown = -1;
        attackPoseSide = 9;
        attackPoseUp = -1;
        castPoseDown = -1;
        castPoseSide = 10;
        castPoseUp = -1;
        fallenPoseDown = -1;
        fallenPoseSide = 12;
        fallenPoseUp = -1;
        hurtPoseDown = -1;
        hurtPoseSide = 11;
        hurtPoseUp = -1;
        weakPose = 7;
        dashPose = 8;
        retreatPose = 13;
        // Id 100 builds the follower that trails Player2. Any other id is looked up in NpcData and
        // placed as a standalone sprite.
        if (id == 100) {
            following = true;
            setRoleId(1);
            setSpriteType((short) 1);
            // fixed spawn points for certain stage/map pairs
            if (GameState.mapId == 3 && GameState.storyProgress == 400) {
                // Each fixed spawn gives x in map coordinates minus GameMap.originX; y is used as
                // given. For example, with mapId 3, storyProgress 400 and originX 40, screenX
                // becomes 160.
                screenX = 200 - GameMap.originX;
                screenY = 175;
                setFacing((byte) 3);
            } else if (GameState.mapId == 5 && GameState.storyProgress == 600) {
                screenX = 720 - GameMap.originX;
                screenY = 160;
                setFacing((byte) 0);
            } else if (GameState.mapId == 41 && GameState.storyProgress == 700) {
                screenX = 460 - GameMap.originX;
                screenY = 190;
                setFacing((byte) 1);
            } else if (GameState.mapId == 14 && GameState.storyProgress == 1500) {
                screenX = 470 - GameMap.originX;
                screenY = 210;
                setFacing((byte) 0);
            } else if (GameState.mapId == 15 && GameState.storyProgress == 1600) {
                screenX = 930 - GameMap.originX;
                screenY = 270;
                setFacing((byte) 1);
            } else if (GameState.mapId == 17 && GameState.storyProgress == 1800) {
                screenX = 370 - GameMap.originX;
                screenY = 230;
                setFacing((byte) 0);
            } else if (GameState.mapId == 19 && GameState.storyProgress == 2000) {
                screenX = 310 - GameMap.originX;
                screenY = 150;
                setFacing((byte) 1);
            } else if (GameState.mapId == 21 && GameState.storyProgress == 2100) {
                screenX = 260 - GameMap.originX;
                screenY = 114;
                setFacing((byte) 1);
            } else if (GameState.mapId == 25 && GameState.storyProgress == 2300) {
                screenX = 410 - GameMap.originX;
                screenY = 380;
                setFacing((byte) 0);
            } else if (GameState.mapId == 29 && GameState.storyProgress == 2500) {
                screenX = 460 - GameMap.originX;
                screenY = 234;
                setFacing((byte) 1);
            } else {
                // For any other map and stage pair, it starts on Player2's position and facing.
                screenX = Player2.getInstance().screenX;
                screenY = ((MapSprite) Player2.getInstance()).screenY;
                setFacing(Player2.getInstance().facing);
            }
            // computeTileX and computeTileY both take screenY first, then screenX.
            setTilePos(GameMap.computeTileX(screenY, screenX), GameMap.computeTileY(screenY, screenX));
            setMode(0);
            setVisible(true);
            // Only this branch creates the step queue. onUpdate reads stepQueue only while
            // following is true, and following is set only here.
            stepQueue = new EventQueue();
            chooseIdlePose();
        } else {
            following = false;
            // NpcData column 0 feeds setRoleId, 1 feeds setSpriteType, 2 and 3 feed setTilePos,
            // and 6 feeds setFacing.
            setRoleId(NpcData.getNpcValue(id, 0));
            setSpriteType((short) NpcData.getNpcValue(id, 1));
            setTilePos(NpcData.getNpcValue(id, 2), NpcData.getNpcValue(id, 3));
            setFacing((byte) NpcData.getNpcValue(id, 6));
            setMode(0);
            setVisible(true);
            chooseIdlePose();
        }
        // init reads freshStartJing twice and clears it only here, after the stat branch above has
        // used it. A fresh start therefore gets computed stats and a skill table read straight
        // from the files, with no saved skill values applied.
        if (GameState.instance.freshStartJing) {
            GameState.instance.freshStartJing = false;
            loadSkills("Skill_Jing.dat", "SkillInfo_Jing.dat");
        } else {
            // Loads the files only when the tables are missing, so a repeated init reuses them and
            // only overwrites columns 9 and 10 below.
            if (skillTable == null || skillText == null) {
                loadSkills("Skill_Jing.dat", "SkillInfo_Jing.dat");
            }
            // The loop length comes from skillTable, so skillStates[1] needs at least as many rows
            // as the loaded skill file.
            for (int i = 0; i < this.skillTable.length; i++) {
                this.skillTable[i][9] = GameState.instance.skillStates[1][i][0];
                this.skillTable[i][10] = GameState.instance.skillStates[1][i][1];
            }
        }
        refreshSkillText(baseStats);
    }

    /**
     * Base values grow linearly with level. The five equipped items in equippedSlots rows 5 to 9,
     * column 0, are then added on top. Any setter on these stats called after this would drop the
     * item bonuses.
     */
    public final void applyLevelStats() {
        // Worked example for level 2: attackPower 32, defensePower 10, hitRating 11, dodgeRating 11, maxHp 40, maxMp 57. hp and
        // mp are refilled to those maxima. agility and critChance do not depend on level.
        int levelCost = GameState.scoreForLevel(level);
        int i = levelCost;
        levelExp = i;
        // At level 5 the base values are attackPower 68, defensePower 25, hitRating and
        // dodgeRating 14, maxHp 100 and maxMp 120, before item bonuses.
        setAttackPower((short) (20 + (level - 1) * 12));
        setDefensePower((short) (5 + (level - 1) * 5));
        setHitRating((short) (10 + (level - 1)));
        setDodgeRating((short) (10 + (level - 1)));
        setAgility((short) 13);
        setCritChance((short) 5);
        setMaxHp(20 + (level - 1) * 20);
        setHp(20 + (level - 1) * 20);
        setMaxMp(36 + (level - 1) * 21);
        setMp(36 + (level - 1) * 21);
        // Row 5 is the same slot whose column 1 init uses to look up weaponPower on a fresh start.
        addItemBonus(DataManager.getInstance().equippedSlots[5][0]);
        addItemBonus(DataManager.getInstance().equippedSlots[6][0]);
        addItemBonus(DataManager.getInstance().equippedSlots[7][0]);
        addItemBonus(DataManager.getInstance().equippedSlots[8][0]);
        addItemBonus(DataManager.getInstance().equippedSlots[9][0]);
    }

    /**
     * Item row columns map as follows: 5 to attackPower, 2 to defensePower, 7 to hitRating, 6 to dodgeRating, 8 to agility and 9 to
     * critChance. hp, mp and weaponPower get no bonus.
     */
    private void addItemBonus(short itemId) {
        // The returned row must have at least 10 entries, because column 9 is the highest one
        // read.
        short[] row = DataManager.getInstance().getRow(itemId);
        attackPower += row[5];
        defensePower += row[2];
        hitRating += row[7];
        dodgeRating += row[6];
        agility += row[8];
        critChance += row[9];
    }

    /**
     * When refill is true, hp and mp are refilled before being written. The column layout must match
     * the restore branch in init.
     */
    public final void saveState(boolean refill) {
        // The refill happens before the writes, so with refill true the saved hp and mp equal the
        // saved maxima.
        if (refill) {
            hp = maxHp;
            mp = maxMp;
        }
        GameState.instance.partyStats[1][0] = level;
        GameState.instance.partyStats[1][1] = maxHp;
        GameState.instance.partyStats[1][2] = hp;
        GameState.instance.partyStats[1][3] = maxMp;
        GameState.instance.partyStats[1][4] = mp;
        GameState.instance.partyStats[1][5] = levelExp;
        GameState.instance.partyStats[1][6] = exp;
        GameState.instance.partyStats[1][7] = weaponPower;
        GameState.instance.partyStats[1][8] = attackPower;
        GameState.instance.partyStats[1][9] = defensePower;
        GameState.instance.partyStats[1][10] = hitRating;
        GameState.instance.partyStats[1][11] = dodgeRating;
        GameState.instance.partyStats[1][12] = agility;
        GameState.instance.partyStats[1][13] = critChance;
        // Column 14 is always written as 0, whatever the current state.
        GameState.instance.partyStats[1][14] = 0;
    }

    /**
     * Mirrors the restore loop in init, copying skillTable columns 9 and 10 into skillStates[1].
     * skillTable must already be loaded by init.
     */
    public final void saveSkillLevels() {
        int i;
        for (i = 0; i < skillTable.length; i++) {
            GameState.instance.skillStates[1][i][0] = skillTable[i][9];
            GameState.instance.skillStates[1][i][1] = skillTable[i][10];
        }
    }

    public final int getLevelExp() {
        return levelExp;
    }

    public final void setExp(int exp) {
        this.exp = exp;
    }

    public final int getExp() {
        return exp;
    }

    /**
     * Checks run in order: visible, then jingImage loaded, then off-screen culling outside battle,
     * then the mode switch. Modes with no case here, such as 4, 6, 7 and 8, draw nothing.
     */
    public final void paint(Graphics graphics) {
        if (super.visible) {
            if (ResourceLoader.jingImage != null) {

                // Off-screen culling applies only outside a battle; in battle, the sprite is
                // always drawn. Horizontally there is a 20 px margin on each side, so with cameraX
                // 100 and viewWidth 240 it is drawn for screenX 80 to 360. Vertically there is no
                // margin above cameraY and 70 px below the view.
                if (!BattleController.inBattle) {
                    int i = this.screenX;
                    // The getInstance results are discarded; each bound is read from static
                    // GameMap fields.
                    GameMap.getInstance();
                    if (i < GameMap.cameraX - 20) {
                        return;
                    }
                    i = this.screenX;
                    GameMap.getInstance();
                    int i2 = GameMap.cameraX;
                    GameMap.getInstance();
                    if (i > i2 + GameMap.viewWidth + 20) {
                        return;
                    }
                    i = this.screenY;
                    GameMap.getInstance();
                    if (i < GameMap.cameraY) {
                        return;
                    }
                    i = this.screenY;
                    GameMap.getInstance();
                    i2 = GameMap.cameraY;
                    GameMap.getInstance();
                    if (i > i2 + GameMap.viewHeight + 70) {
                        return;
                    }
                }
                // Modes 0 and 9 go through paintFrame. Modes 1 to 3 do the same battle or map
                // choice inline.
                switch (getMode()) {
                    case 0:
                        paintFrame(graphics);
                        return;
                    case 1:
                    case 2:
                    case 3: {
                        if (BattleController.inBattle) {
                            drawWithOverlay(graphics, getAction(), ResourceLoader.jingImage, ResourceLoader.jingPdat, ResourceLoader.jingFdat, ResourceLoader.jingMdat);
                            return;
                        }
                        drawAnimated(graphics, getAction(), ResourceLoader.jingImage, ResourceLoader.jingPdat, ResourceLoader.jingFdat, ResourceLoader.jingMdat);
                        return;
                    }
                    case 5: {
                        // advanceMode5 keeps effectStep at 0 to 13. mode5Effect has only 13
                        // entries, so the last step shows the body alone. The effect is drawn 30
                        // px above the sprite.
                        if (effectStep < mode5Body.length) {
                            // At effectStep 13, body frame 2 is drawn, but 13 is not below
                            // mode5Effect's length of 13, so no effect is drawn.
                            byte bodyFrame = mode5Body[effectStep];
                            drawStatic(graphics, bodyFrame, ResourceLoader.jingImage, ResourceLoader.jingPdat, ResourceLoader.jingFdat);
                            if (effectStep < mode5Effect.length) {
                                int effectX = screenX;
                                int effectY = screenY - 30;
                                short effectFrame = mode5Effect[effectStep];
                                // The effect uses the sp image and data, while the body uses the
                                // jing resources.
                                drawAt(graphics, effectX, effectY, effectFrame, ResourceLoader.spImage, ResourceLoader.spPdat, ResourceLoader.spFdat);
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    case 9:
                        paintFrame(graphics);
                        return;
                    case 10: {
                        if (BattleController.inBattle) {
                            drawWithOverlay(graphics, getAction(), ResourceLoader.jingImage, ResourceLoader.jingPdat, ResourceLoader.jingFdat, ResourceLoader.jingMdat);
                            // The hit-effect frame is picked through spHitMdat[0][hitEffectFrame] and
                            // mirrored when facing is 1. onUpdate keeps hitEffectFrame below that row's
                            // length.
                            SoundManager.drawSpriteList(ResourceLoader.spHitImage, graphics, ResourceLoader.spHitFdat[ResourceLoader.spHitMdat[0][hitEffectFrame]], ResourceLoader.spHitPdat, pixelX, pixelY, 0, facing == 1);
                            return;
                        }
                        drawAnimated(graphics, getAction(), ResourceLoader.jingImage, ResourceLoader.jingPdat, ResourceLoader.jingFdat, ResourceLoader.jingMdat);
                        return;
                    }
                    case 11: {
                        // mode11Body has 15 entries and mode11Effect has 14, so index 14 shows the
                        // body alone.
                        if (effectStep < mode11Body.length) {
                            // At effectStep 14, body frame 2 is drawn, and the effect is skipped
                            // because 14 is not below 14.
                            byte bodyFrame = mode11Body[effectStep];
                            drawStatic(graphics, bodyFrame, ResourceLoader.jingImage, ResourceLoader.jingPdat, ResourceLoader.jingFdat);
                            if (effectStep < mode11Effect.length) {
                                int effectX = screenX;
                                int effectY = screenY;
                                byte effectFrame = mode11Effect[effectStep];
                                drawAt(graphics, effectX, effectY, effectFrame, ResourceLoader.spImage, ResourceLoader.spPdat, ResourceLoader.spFdat);
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    case 12: {
                        // At effectStep 1 only body frame 26 is drawn. At effectStep 2 the effect
                        // frame is 118, the first real entry.
                        if (effectStep < mode12Body.length) {
                            byte bodyFrame = mode12Body[effectStep];
                            drawStatic(graphics, bodyFrame, ResourceLoader.jingImage, ResourceLoader.jingPdat, ResourceLoader.jingFdat);
                            // The first two mode12Effect entries are -1 and are never drawn
                            // because of the >= 2 check. mode12Body has 16 entries, so index 15 shows
                            // the body alone.
                            if (effectStep >= 2 && effectStep < mode12Effect.length) {
                                int effectX = screenX;
                                int effectY = screenY;
                                short effectFrame = mode12Effect[effectStep];
                                drawAt(graphics, effectX, effectY, effectFrame, ResourceLoader.spImage, ResourceLoader.spPdat, ResourceLoader.spFdat);
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    default:
                        return;
                }
            }
        }
    }

    /**
     * In battle it uses drawWithOverlay; otherwise drawAnimated. Both use the current action
     * and the Jing resources.
     */
    private void paintFrame(Graphics graphics) {
        if (BattleController.inBattle) {
            drawWithOverlay(graphics, getAction(), ResourceLoader.jingImage, ResourceLoader.jingPdat, ResourceLoader.jingFdat, ResourceLoader.jingMdat);
            return;
        }
        drawAnimated(graphics, getAction(), ResourceLoader.jingImage, ResourceLoader.jingPdat, ResourceLoader.jingFdat, ResourceLoader.jingMdat);
    }

    /**
     * After the visible check, a follower outside battle either runs the scripted walk, which
     * returns early and skips the mode switch, or replays leader steps. The mode switch then
     * advances frames and sets the action for this tick.
     */
    public final void onUpdate() {
        if (!super.visible) {
            return;
        }
        int i;

        if (following && !BattleController.inBattle) {
            // Only these StoryScript states (5 to 7, 23 and 31) drive the scripted walk toward
            // walkTargetX and walkTargetY.
            if (StoryScript.getInstance().getState() >= 5 && StoryScript.getInstance().getState() <= 7 || StoryScript.getInstance().getState() == 23 || StoryScript.getInstance().getState() == 31) {
                // The walk runs only while the partySlot row has column 0 other than -1 and column
                // 1 still 0. Setting column 1 to 1 on arrival stops it from running again.
                if (GameState.partySlots[this.partySlot][0] != -1 && GameState.partySlots[this.partySlot][1] == 0) {
                    // advanceWalk runs on every walking tick, including the tick on which moveTo
                    // reports arrival.
                    boolean arrived = this.moveTo(this.walkTargetX, this.walkTargetY, false, false);
                    this.advanceWalk();
                    if (arrived) {
                        // Both queues are emptied on arrival, so step replay does not resume from
                        // steps recorded before the walk.
                        this.leader.stepQueue.removeAllElements();
                        this.stepQueue.removeAllElements();
                        this.setFacing(this.walkTargetFacing);
                        GameState.partySlots[this.partySlot][1] = 1;
                        this.setMode(0);
                        this.chooseIdlePose();
                    }
                }
                return;
            }
            // follow the linked sprite by replaying its recorded steps
            MapSprite linked = this.leader;
            i = 20;
            // In mode 3 no steps are replayed, so the sprite holds its place while still running
            // the mode-3 branch below.
            if (this.getMode() != 3) {
                // The leader's queue must hold more than 20 / offsetTable[0][0] - 1 steps. If
                // offsetTable[0][0] is 4, the threshold is 4, so replay starts at 5 queued steps
                // and the sprite trails the leader by about that many steps.
                if (linked.stepQueue.size() > 20 / MapSprite.offsetTable[0][0] - 1) {
                    ActorEntry step = (ActorEntry) linked.stepQueue.poll();
                    this.setFacing(step.facing);
                    this.setMode(step.mode);
                    this.screenX = step.x;
                    this.screenY = step.y;
                    this.acting = step.moving;
                    // Each replayed step is recorded again, so a sprite that has this one as its
                    // leader can follow the same trail.
                    this.stepQueue.addElement(new ActorEntry(this.facing, this.getMode(), this.screenX, this.screenY, this.acting));
                    int row = 1;
                    // Only the first partySlots row from row 1 whose column 0 is 1 is examined.
                    // This sprite's own queue is emptied when that row is the last one or the next
                    // row's column 0 is -1.
                    while (true) {
                        if (row >= GameState.partySlots.length) {
                            break;
                        }
                        if (GameState.partySlots[row][0] == 1) {
                            if (row + 1 < GameState.partySlots.length && GameState.partySlots[row + 1][0] == -1 || row + 1 >= GameState.partySlots.length) {
                                this.stepQueue.removeAllElements();
                            }
                            break;
                        }
                        row++;
                    }
                } else {
                    // When too few steps are queued the sprite falls to mode 0, and the switch
                    // below then gives it an idle pose.
                    this.setMode(0);
                }
            }
        }
        switch (this.getMode()) {
            case 0:
                this.chooseIdlePose();
                return;
            case 1:
                this.advanceWalk();
                return;
            case 2:
                this.advanceFrame();
                // Skill state 0 takes its pose from BattleController's phase, skill state 1 takes
                // the cast pose for the current facing, and any other value sets no action.
                switch (this.getSkillState()) {
                    case 0:
                        switch (BattleController.getInstance().phase) {
                            case 0:
                                this.setAction(this.readyPoseSide);
                                return;
                            case 1:
                                this.setAction(this.dashPose);
                                return;
                            case 2:
                                i = this.getFrame();
                                // Once the frame counter passes the pose's frame count, the frame
                                // restarts and acting is cleared. The branches below follow the
                                // same pattern.
                                if (i >= ResourceLoader.jingMdat[this.attackPoseSide].length) {
                                    this.resetFrame();
                                    this.acting = false;
                                }
                                this.setAction(this.attackPoseSide);
                                return;
                            case 3:
                                this.setAction(this.retreatPose);
                                return;
                            default:
                                return;
                        }
                    case 1:
                        switch (this.facing) {
                            case 0:
                                i = this.getFrame();
                                if (i >= ResourceLoader.jingMdat[this.castPoseUp].length) {
                                    this.resetFrame();
                                    this.acting = false;
                                }
                                this.setAction(this.castPoseUp);
                                return;
                            case 1:
                            case 3:
                                i = this.getFrame();
                                if (i >= ResourceLoader.jingMdat[this.castPoseSide].length) {
                                    this.resetFrame();
                                    this.acting = false;
                                }
                                this.setAction(this.castPoseSide);
                                return;
                            case 2:
                                i = this.getFrame();
                                if (i >= ResourceLoader.jingMdat[this.castPoseDown].length) {
                                    this.resetFrame();
                                    this.acting = false;
                                }
                                this.setAction(this.castPoseDown);
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            case 3:
                this.advanceFrame();
                switch (this.facing) {
                    case 0:
                        this.setAction(this.fallenPoseUp);
                        return;
                    case 1:
                    case 3:
                        this.setAction(this.fallenPoseSide);
                        return;
                    case 2:
                        this.setAction(this.fallenPoseDown);
                        return;
                    default:
                        return;
                }
            // Mode 9 picks cast poses by facing but never resets the frame or clears acting.
            case 9:
                this.advanceFrame();
                switch (this.facing) {
                    case 0:
                        this.setAction(this.castPoseUp);
                        return;
                    case 1:
                    case 3:
                        this.setAction(this.castPoseSide);
                        return;
                    case 2:
                        this.setAction(this.castPoseDown);
                        return;
                    default:
                        return;
                }
            case 10:
                this.advanceFrame();
                // hitEffectFrame counts hit-effect steps. It wraps to 0 and returns to mode 0 at the end
                // of spHitMdat[0], which keeps the paint index in range. The facing switch below
                // still sets this update's action.
                this.hitEffectFrame++;
                if (this.hitEffectFrame >= ResourceLoader.spHitMdat[0].length) {
                    this.hitEffectFrame = 0;
                    this.setMode(0);
                }
                switch (this.facing) {
                    case 0:
                        i = this.getFrame();
                        if (i >= ResourceLoader.jingMdat[this.hurtPoseUp].length) {
                            this.resetFrame();
                            this.acting = false;
                        }
                        this.setAction(this.hurtPoseUp);
                        return;
                    case 1:
                    case 3:
                        i = this.getFrame();
                        if (i >= ResourceLoader.jingMdat[this.hurtPoseSide].length) {
                            this.resetFrame();
                        }
                        this.setAction(this.hurtPoseSide);
                        return;
                    case 2:
                        i = this.getFrame();
                        if (i >= ResourceLoader.jingMdat[this.hurtPoseDown].length) {
                            this.resetFrame();
                        }
                        this.setAction(this.hurtPoseDown);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * The frame is advanced before the pose is chosen. In battle, per GameState.inBattle rather
     * than the BattleController flag that paint checks, ready poses are used; elsewhere stand
     * poses are used, always by facing.
     */
    public final void chooseIdlePose() {
        advanceFrame();
        switch (facing) {
            case 0:
                if (GameState.inBattle) {
                    this.setAction(this.readyPoseUp);
                    return;
                }
                this.setAction(this.standPoseUp);
                return;
            case 1:
            case 3:
                if (GameState.inBattle) {
                    // This is the low-health pose, used when hp is at most 40% of maxHp with
                    // integer rounding. For example, maxHp 40 gives hp ≤ 16. selfHealed suppresses
                    // it.
                    if (!selfHealed && getHp() <= ((getMaxHp() * 40) / 100)) {
                        setAction(weakPose);
                        return;
                    }
                    setAction(readyPoseSide);
                    return;
                }
                setAction(standPoseSide);
                return;
            case 2:
                if (GameState.inBattle) {
                    this.setAction(this.readyPoseDown);
                    return;
                }
                this.setAction(this.standPoseDown);
                return;
            default:
                return;
        }
    }

    /**
     * Starting from 0, the 14th call takes effectStep to 14, which resets it and returns to mode 0
     * with an idle pose. Steps 0 to 13 can therefore be shown.
     */
    public final void advanceMode5() {
        effectStep++;
        if (effectStep >= mode5Body.length) {
            setMode(0);
            chooseIdlePose();
            effectStep = 0;
        }
    }

    /**
     * The same cycle as advanceMode5 with mode11Body's 15 steps, so effectStep runs from 0 to 14
     * before the reset.
     */
    public final void advanceMode11() {
        effectStep++;
        if (effectStep >= mode11Body.length) {
            setMode(0);
            chooseIdlePose();
            effectStep = 0;
        }
    }

    /**
     * Unlike the other two, this does not call chooseIdlePose. The action set last stays until
     * onUpdate's mode-0 branch picks an idle pose.
     */
    public final void advanceMode12() {
        effectStep++;
        if (effectStep >= mode12Body.length) {
            setMode(0);
            effectStep = 0;
        }
    }
}
