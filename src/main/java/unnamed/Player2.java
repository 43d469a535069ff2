/*
 * Runs one character sprite through field and battle. Each onUpdate call reads story state and
 * keys and changes the sprite's mode, facing and screen position. paint then draws whatever that
 * mode and effectStep select, so the mode value is the state the two share; onUpdate,
 * updateSelection and the advanceMode methods are the code in this class that change it. On the
 * field, a call runs a scripted walk or a story key lock first, then a door check on the player's
 * cell, then per-mode input handling for walking, talking, opening chests and choosing push
 * blocks. initRole has to run before any walking, because it creates the stepQueue that
 * changeState appends each recorded step to.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The controllable player sprite, held as a single instance. Its stats, money and skills move
 * between this object and GameState.instance through initRole, saveRole, copySkillsIn and
 * restoreSkills.
 */
public final class Player2 extends MapSprite {
    /**
     * Set only in getInstance within this class, so the first call builds the object and every
     * later call returns that same object.
     */
    private static Player2 instance = null;
    /**
     * Stage-16 door progress. initRole resets it to 0, a passed stage-16 door at progress 1700
     * moves it from 0 to 1, and the door result handler then moves it from 1 to 2 and shows event
     * 101. Key 16 shows event 102 only while it is 3.
     */
    public byte questStep = 0;
    /**
     * Filled by applyLevelStats from GameState.scoreForLevel, or copied from partyStats[0][5] when
     * a saved role is loaded. Only getLevelExp reads it here.
     */
    private int levelExp = 0;
    /**
     * On a new game this starts at GameState.instance.cumulativeScore for level 1. setExp writes
     * it without any range check.
     */
    private int exp = 0;
    /**
     * Kept within 0 to maxMoney by setMoney. initRole assigns it directly, either 10 on a new game
     * or the saved partyStats[0][14] value, so those two paths are not clamped.
     */
    private int money = 0;
    /**
     * Public and static, so every holder of the class shares one cap. setMoney reads it on each
     * call, which means a changed cap applies from the next call.
     */
    public static int maxMoney = 99999;
    /**
     * Decides whether changeState appends the step it is about to take to stepQueue. onUpdate sets
     * it on each direction key by comparing the previous coordinate on that axis with the current
     * one.
     */
    private boolean pendingRecord = false;
    /**
     * Passed to refreshSkillText as the last step of initRole on both the new-game and the
     * continue path.
     */
    private short[] baseStats = new short[]{60, 40, 0, 30, 3, 100};
    /**
     * Shared index into the body and effect tables of modes 5, 11 and 12. paint reads it, the
     * matching advanceMode method increments it, and that method sets it back to 0 when the
     * sequence ends.
     */
    public byte effectStep = 0;
    /**
     * sp frame numbers drawn over the body in mode 5, one per effectStep. Eight entries cover
     * effectStep 0 to 7.
     */
    private byte[] mode5Effect = new byte[]{50, 51, 52, 53, 54, 55, 56, 50};
    /**
     * Body action per effectStep in mode 5. Its length of 9 bounds both the drawing in paint and
     * the sequence length in advanceMode5.
     */
    private byte[] mode5Body = new byte[]{2, 2, 2, 2, 2, 2, 2, 2, 2};
    /**
     * sp frame numbers for mode 11. Fourteen entries cover effectStep 0 to 13.
     */
    private byte[] mode11Effect = new byte[]{88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100, 101};
    /**
     * Body action per effectStep in mode 11. Its length of 15 ends the sequence in advanceMode11.
     */
    private byte[] mode11Body = new byte[]{2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
    /**
     * Declared short rather than byte because its values go past 127, the largest value a Java
     * byte can hold.
     */
    private short[] mode12Effect = new short[]{133, 134, 135, 136, 137, 138, 139, 140};
    /**
     * Body action per effectStep in mode 12. Its length of 9 ends the sequence in advanceMode12.
     */
    private byte[] mode12Body = new byte[]{2, 2, 2, 2, 2, 2, 2, 2, 2};
    /**
     * Indexes into GameState.quadBlocks of up to two push candidates next to the player, with -1
     * for an empty slot. updateSelection expects both to be -1 when a new scan starts, and it
     * clears them after a push.
     */
    private short[] selectedSlots = new short[]{-1, -1};
    /**
     * Push-side codes 0 to 3 matching selectedSlots, as computed from the block's offset in
     * updateSelection.
     */
    private short[] selectedDirs = new short[]{-1, -1};
    /**
     * Copy of the chosen candidate's push side. It is used only inside updateSelection and goes
     * back to -1 after the push.
     */
    private short pendingDir = -1;
    /**
     * Which of the two candidates is highlighted while in mode 8: 0 or 1, or -1 when no choice is
     * pending. Direction keys flip it, and confirm keeps the highlighted one.
     */
    private short activeSlot = -1;
    /**
     * Frame counter for standing on a blocked door. It is 0 whenever the player is not on a
     * blocked door, so the next blocked arrival can arm it again.
     */
    private short waitCount = 0;
    /**
     * Period of the blocked-door message. The first blocked frame arms waitCount to 61 and the
     * increment makes it 62, so the text shows at once. waitCount then restarts at 1 and needs 60
     * more frames to reach 61 again.
     */
    private short waitLimit = 61;

    /**
     * Runs ResourceLoader.loadLei once, at the moment getInstance first builds the object, so the
     * images paint uses are requested before the player is first drawn.
     */
    private Player2() {
        ResourceLoader.loadLei();
    }

    /**
     * Creates the object lazily on first use. Every caller afterwards shares the same instance,
     * along with all of its fields.
     */
    public static Player2 getInstance() {
        if (instance == null) {
            instance = new Player2();
        }

        return instance;
    }

    /**
     * Lets callers check whether the player exists without creating it, and so without running the
     * loader in the constructor.
     */
    public static boolean hasInstance() {
        return instance == null ? false : true;
    }

    /**
     * Rebuilds the player for the current scene. It picks stats from the new-game formulas or from
     * partyStats[0], fixes the pose indices, picks the start tile and facing, sets mode 0, creates
     * a new stepQueue and loads or restores skills. Each call replaces stepQueue, so any recorded
     * steps are dropped.
     */
    public final void initRole() {
        if (GameState.instance.freshStartLei) {
            this.level = 1;
            // On a new game weaponPower is set only here, from the equipTable row for equippedSlots[0][1].
            // applyLevelStats does not set it.
            this.weaponPower = DataManager.getInstance().equipTable[DataManager.getInstance().equippedSlots[0][1]][1];
            // For level 1, exp starts at the cumulative score that GameState gives for that level.
            int roleExp = GameState.instance.cumulativeScore(this.level);
            this.exp = roleExp;
            // Runs after level is set, because every formula in applyLevelStats reads this.level.
            this.applyLevelStats();
            // A new game starts with 10 money, set directly rather than through setMoney.
            this.money = 10;
        } else {
            // Debug output of the saved level before it is loaded.
            System.out.println("MainCanvas.mc.roleInitPro[0][0]====" + GameState.instance.partyStats[0][0]);
            // Layout of partyStats[0]: 0 level, 1 maxHp, 2 hp, 3 maxMp, 4 mp, 5 levelExp, 6 exp, 7
            // weaponPower, 8 attackPower, 9 defensePower, 10 hitRating, 11 dodgeRating, 12 agility, 13 critChance, 14 money. saveRole writes the
            // same order, so both must change together.
            this.level = (short) GameState.instance.partyStats[0][0];
            this.maxHp = GameState.instance.partyStats[0][1];
            this.hp = GameState.instance.partyStats[0][2];
            this.maxMp = GameState.instance.partyStats[0][3];
            this.mp = GameState.instance.partyStats[0][4];
            this.levelExp = GameState.instance.partyStats[0][5];
            this.exp = GameState.instance.partyStats[0][6];
            this.weaponPower = (short) GameState.instance.partyStats[0][7];
            this.attackPower = (short) GameState.instance.partyStats[0][8];
            this.defensePower = (short) GameState.instance.partyStats[0][9];
            this.hitRating = (short) GameState.instance.partyStats[0][10];
            this.dodgeRating = (short) GameState.instance.partyStats[0][11];
            this.agility = (short) GameState.instance.partyStats[0][12];
            this.critChance = (short) GameState.instance.partyStats[0][13];
            this.money = GameState.instance.partyStats[0][14];
        }

        // The label is set again on every call, whether the role is new or loaded.
        this.label = "凌风";
        this.spriteHeight = 34;
        // These pose numbers are passed to setAction and used to index ResourceLoader.leiMdat when
        // frame counts are checked. Several up and down entries are stored as -1.
        this.standPoseDown = 0;
        this.standPoseSide = 1;
        this.standPoseUp = 2;
        this.walkPoseDown = 3;
        this.walkPoseSide = 4;
        this.walkPoseUp = 5;
        this.readyPoseDown = -1;
        this.readyPoseSide = 6;
        this.readyPoseUp = -1;
        this.attackPoseDown = -1;
        this.attackPoseSide = 9;
        this.attackPoseUp = -1;
        this.castPoseDown = -1;
        this.castPoseSide = 10;
        this.castPoseUp = -1;
        this.fallenPoseDown = -1;
        this.fallenPoseSide = 12;
        this.fallenPoseUp = -1;
        this.hurtPoseDown = -1;
        this.hurtPoseSide = 11;
        this.hurtPoseUp = -1;
        this.weakPose = 7;
        this.dashPose = 8;
        this.retreatPose = 13;
        // Role id 0 and sprite type 0 are set each time initRole runs.
        this.setRoleId(0);
        this.setSpriteType((short) 0);
        this.offsetRow = 0;
        // questStep goes back to 0 on every initRole, so stage-16 door progress does not survive a
        // scene reload.
        this.questStep = 0;
        this.setVisible(true);
        // On map 44 the sprite is hidden and no start tile or facing is set. The listed map and
        // story-progress pairs use fixed starts. Every other case places the player from
        // nextScene.
        if (GameState.mapId == 44) {
            this.setVisible(false);
        } else if (GameState.mapId == 1 && GameState.storyProgress == 100) {
            // At mapId 1 with storyProgress 100, nextScene is ignored and the start is tile (38,
            // 38) with facing 3.
            this.setTilePos(38, 38);
            this.setFacing((byte) 3);
        } else if (GameState.mapId == 5 && GameState.storyProgress == 600) {
            this.setTilePos(16, 15);
            this.setFacing((byte) 0);
        } else if (GameState.mapId == 14 && GameState.storyProgress == 1500) {
            this.setTilePos(25, 16);
            this.setFacing((byte) 0);
        } else if (GameState.mapId == 21 && GameState.storyProgress == 2100) {
            this.setTilePos(2, 16);
            this.setFacing((byte) 1);
        } else if (GameState.mapId == 29 && GameState.storyProgress == 2500) {
            this.setTilePos(21, 23);
            this.setFacing((byte) 1);
        } else {
            if (GameState.mapId == 4) {
                // In stage 4, a spawn whose (nextScene[2], nextScene[1]) falls in the 2x2
                // square 35–36 × 7–8 is moved to (37, 9). Any other spawn is used as given.
                if ((GameState.nextScene[2] != 35 || GameState.nextScene[1] != 7) && (GameState.nextScene[2] != 35 || GameState.nextScene[1] != 8) && (GameState.nextScene[2] != 36 || GameState.nextScene[1] != 7) && (GameState.nextScene[2] != 36 || GameState.nextScene[1] != 8)) {
                    this.setTilePos(GameState.nextScene[2], GameState.nextScene[1]);
                } else {
                    this.setTilePos(37, 9);
                }
            } else if (GameState.mapId == 9) {
                // Stage 9 has two moved squares. A spawn of 29–30 × 3–4 goes to (31, 5), and a
                // spawn of 5–6 × 33–34 goes to (7, 35). For example, nextScene[2]=30 and
                // nextScene[1]=4 place the player at (31, 5).
                if ((GameState.nextScene[2] != 29 || GameState.nextScene[1] != 3) && (GameState.nextScene[2] != 29 || GameState.nextScene[1] != 4) && (GameState.nextScene[2] != 30 || GameState.nextScene[1] != 3) && (GameState.nextScene[2] != 30 || GameState.nextScene[1] != 4)) {
                    if ((GameState.nextScene[2] != 5 || GameState.nextScene[1] != 33) && (GameState.nextScene[2] != 5 || GameState.nextScene[1] != 34) && (GameState.nextScene[2] != 6 || GameState.nextScene[1] != 33) && (GameState.nextScene[2] != 6 || GameState.nextScene[1] != 34)) {
                        this.setTilePos(GameState.nextScene[2], GameState.nextScene[1]);
                    } else {
                        this.setTilePos(7, 35);
                    }
                } else {
                    this.setTilePos(31, 5);
                }
            } else if (GameState.mapId == 22) {
                // Stage 22 checks four squares in turn. 1–2 × 3–4 goes to (3, 5), 33–34 × 8–9 goes
                // to (35, 10), 36–37 × 47–48 goes to (38, 49), and 48–49 × 47–48 goes to (47, 49).
                // A spawn outside all four is used as given.
                if ((GameState.nextScene[2] != 1 || GameState.nextScene[1] != 3) && (GameState.nextScene[2] != 1 || GameState.nextScene[1] != 4) && (GameState.nextScene[2] != 2 || GameState.nextScene[1] != 3) && (GameState.nextScene[2] != 2 || GameState.nextScene[1] != 4)) {
                    if ((GameState.nextScene[2] != 33 || GameState.nextScene[1] != 8) && (GameState.nextScene[2] != 33 || GameState.nextScene[1] != 9) && (GameState.nextScene[2] != 34 || GameState.nextScene[1] != 8) && (GameState.nextScene[2] != 34 || GameState.nextScene[1] != 9)) {
                        if ((GameState.nextScene[2] != 36 || GameState.nextScene[1] != 47) && (GameState.nextScene[2] != 36 || GameState.nextScene[1] != 48) && (GameState.nextScene[2] != 37 || GameState.nextScene[1] != 47) && (GameState.nextScene[2] != 37 || GameState.nextScene[1] != 48)) {
                            if ((GameState.nextScene[2] != 48 || GameState.nextScene[1] != 47) && (GameState.nextScene[2] != 48 || GameState.nextScene[1] != 48) && (GameState.nextScene[2] != 49 || GameState.nextScene[1] != 47) && (GameState.nextScene[2] != 49 || GameState.nextScene[1] != 48)) {
                                this.setTilePos(GameState.nextScene[2], GameState.nextScene[1]);
                            } else {
                                this.setTilePos(47, 49);
                            }
                        } else {
                            this.setTilePos(38, 49);
                        }
                    } else {
                        this.setTilePos(35, 10);
                    }
                } else {
                    this.setTilePos(3, 5);
                }
            } else {
                // All remaining maps place the player directly at (nextScene[2], nextScene[1]).
                this.setTilePos(GameState.nextScene[2], GameState.nextScene[1]);
            }

            // Facing comes from nextScene[3] for every start taken from nextScene, including
            // the moved ones. The fixed stage/code starts above set their own facing.
            this.setFacing((byte) GameState.nextScene[3]);
        }

        // Facing is already set at this point, so chooseIdlePose, which picks its pose by facing,
        // shows the right stand pose.
        this.setMode(0);
        this.chooseIdlePose();
        // A fresh queue each call. changeState appends recorded steps to it, so it has to exist
        // before the first walk.
        this.stepQueue = new EventQueue();
        if (GameState.instance.freshStartLei) {
            // freshStartLei is read twice in this method, so it is cleared only after the second check.
            // Clearing it earlier would send a new game down the continue path for skills.
            GameState.instance.freshStartLei = false;
            super.loadSkills("Skill_Lei.dat", "SkillInfo_Lei.dat");
        } else {
            // On a continue, the skill files are read only if the tables are missing. copySkillsIn
            // then overwrites their columns 9 and 10 with the saved values. A new game keeps the
            // values from the files.
            if (super.skillTable == null || super.skillText == null) {
                super.loadSkills("Skill_Lei.dat", "SkillInfo_Lei.dat");
            }

            this.copySkillsIn();
        }

        this.refreshSkillText(this.baseStats);
    }

    /**
     * Recomputes the level-based stats, refills hp and mp, and adds bonuses from equipped slots
     * 0–4. levelExp takes GameState.scoreForLevel for the current level.
     */
    public final void applyLevelStats() {
        // The local variable shadows the field of the same name. The field receives the
        // GameState.scoreForLevel value on the next line.
        int levelExp = GameState.scoreForLevel(this.level);
        this.levelExp = levelExp;
        // Base stats are linear in level. For example, level 3 gives attackPower 42, defensePower 15, hitRating 17, dodgeRating
        // 17, maxHp and hp 66, maxMp and mp 20. agility stays at 20 and critChance at 7 at every level.
        int stat = 18 + (this.level - 1) * 12;
        this.setAttackPower((short) stat);
        stat = 5 + (this.level - 1) * 5;
        this.setDefensePower((short) stat);
        stat = 15 + (this.level - 1);
        this.setHitRating((short) stat);
        stat = 15 + (this.level - 1);
        this.setDodgeRating((short) stat);
        stat = 20;
        this.setAgility((short) stat);
        stat = 7;
        this.setCritChance((short) stat);
        // maxHp and hp grow by 22 per level, so level 1 gives 22 and level 10 gives 220. maxMp and
        // mp below grow by 6, giving 8 at level 1 and 62 at level 10. Setting hp and mp to the
        // same values refills them.
        stat = 22 + (this.level - 1) * 22;
        this.setMaxHp(stat);
        stat = 22 + (this.level - 1) * 22;
        this.setHp(stat);
        stat = 8 + (this.level - 1) * 6;
        this.setMaxMp(stat);
        stat = 8 + (this.level - 1) * 6;
        this.setMp(stat);
        // Equipment bonuses are added with += onto the base values set above, so they must come
        // after them. Only slots 0 to 4 are read, and weaponPower is not changed here.
        short itemId = DataManager.getInstance().equippedSlots[0][0];
        // Column 0 of each equippedSlots row is read here. initRole reads column 1 of row 0 when
        // it sets weaponPower.
        this.addItemBonus(itemId);
        itemId = DataManager.getInstance().equippedSlots[1][0];
        this.addItemBonus(itemId);
        itemId = DataManager.getInstance().equippedSlots[2][0];
        this.addItemBonus(itemId);
        itemId = DataManager.getInstance().equippedSlots[3][0];
        this.addItemBonus(itemId);
        itemId = DataManager.getInstance().equippedSlots[4][0];
        this.addItemBonus(itemId);
    }

    /**
     * Columns used from an item row: 5 attackPower, 2 defensePower, 7 hitRating, 6 dodgeRating, 8 agility, 9 critChance. hp, mp and weaponPower
     * get no equipment bonus here.
     */
    private void addItemBonus(short itemId) {
        // Each call adds on top of the current values, so calling it again for the same item
        // without resetting the base stats would count the bonus twice.
        short[] row = DataManager.getInstance().getRow(itemId);
        this.attackPower += row[5];
        this.defensePower += row[2];
        this.hitRating += row[7];
        this.dodgeRating += row[6];
        this.agility += row[8];
        this.critChance += row[9];
    }

    /**
     * Overwrites columns 9 and 10 of every skillTable row from skillStates[0]. skillStates[0] needs
     * at least skillTable.length rows.
     */
    private void copySkillsIn() {
        // Row i of skillTable takes entry i of skillStates[0]. The loop is bounded by
        // skillTable.length, not by the length of the saved array.
        for (int i = 0; i < super.skillTable.length; ++i) {
            super.skillTable[i][9] = GameState.instance.skillStates[0][i][0];
            super.skillTable[i][10] = GameState.instance.skillStates[0][i][1];
        }

    }

    /**
     * Copies the player into partyStats[0]. With refill, hp and mp are set to their maxima first,
     * so the saved values are full.
     */
    public final void saveRole(boolean refill) {
        // The refill also changes the live object's hp and mp, not only the saved copy.
        if (refill) {
            this.hp = this.maxHp;
            this.mp = this.maxMp;
        }

        // Debug output of the level being saved.
        System.out.println("roleLevel======" + this.level);
        // Columns are written in the same order initRole reads them, so a saveRole followed by
        // initRole on the continue path restores these fields.
        GameState.instance.partyStats[0][0] = this.level;
        GameState.instance.partyStats[0][1] = this.maxHp;
        GameState.instance.partyStats[0][2] = this.hp;
        GameState.instance.partyStats[0][3] = this.maxMp;
        GameState.instance.partyStats[0][4] = this.mp;
        GameState.instance.partyStats[0][5] = this.levelExp;
        GameState.instance.partyStats[0][6] = this.exp;
        GameState.instance.partyStats[0][7] = this.weaponPower;
        GameState.instance.partyStats[0][8] = this.attackPower;
        GameState.instance.partyStats[0][9] = this.defensePower;
        GameState.instance.partyStats[0][10] = this.hitRating;
        GameState.instance.partyStats[0][11] = this.dodgeRating;
        GameState.instance.partyStats[0][12] = this.agility;
        GameState.instance.partyStats[0][13] = this.critChance;
        GameState.instance.partyStats[0][14] = this.money;
    }

    /**
     * Writes columns 9 and 10 of every skillTable row back into skillStates[0], the reverse of
     * copySkillsIn.
     */
    public final void restoreSkills() {
        // Bounded by skillTable.length. skillStates[0] therefore needs at least that many rows, as
        // with copySkillsIn.
        for (int i = 0; i < super.skillTable.length; ++i) {
            GameState.instance.skillStates[0][i][0] = super.skillTable[i][9];
            GameState.instance.skillStates[0][i][1] = super.skillTable[i][10];
        }

    }

    /**
     * Holds the value from applyLevelStats or the one loaded from partyStats[0][5].
     */
    public final int getLevelExp() {
        return this.levelExp;
    }

    /**
     * Stores the value as given. No level-up or range check happens here.
     */
    public final void setExp(int exp) {
        this.exp = exp;
    }

    public final int getExp() {
        return this.exp;
    }

    /**
     * The cap is checked before the floor. For example, 99990 + 20 becomes 99999 and -5 becomes 0,
     * so the result stays within 0 to maxMoney while maxMoney is not negative.
     */
    public final void setMoney(int money) {
        this.money = money;
        if (this.money > maxMoney) {
            this.money = maxMoney;
        }

        if (this.money < 0) {
            this.money = 0;
        }

    }

    public final int getMoney() {
        return this.money;
    }

    /**
     * Modes 4 and 6 draw nothing. Modes 5, 11 and 12 draw a body frame from their own table, plus
     * an sp effect, both indexed by effectStep. Mode 7 uses drawDirectional. The rest draw the
     * current action, with drawWithOverlay during battle and drawAnimated outside it.
     */
    public final void paint(Graphics graphics) {
        // Nothing is drawn while the sprite is hidden or before leiImage has loaded.
        if (super.visible) {
            if (ResourceLoader.leiImage != null) {
                // Culling applies outside battle only. With cameraX 100 and viewWidth 240, the
                // sprite is drawn when screenX is between 80 and 360. Vertically it needs screenY
                // between cameraY and cameraY + viewHeight + 70.
                if (!BattleController.inBattle) {
                    if (this.screenX < GameMap.getInstance().cameraX - 20) {
                        return;
                    }

                    if (this.screenX > GameMap.getInstance().cameraX + GameMap.getInstance().viewWidth + 20) {
                        return;
                    }

                    if (super.screenY < GameMap.getInstance().cameraY) {
                        return;
                    }

                    if (super.screenY > GameMap.getInstance().cameraY + GameMap.getInstance().viewHeight + 70) {
                        return;
                    }
                }

                // Modes 0–3, 8, 9 and 10 share one drawing path for the current action. Mode 10
                // also adds the hit effect in battle.
                switch (this.getMode()) {
                    case 0:
                        if (BattleController.inBattle) {
                            byte action = this.getAction();
                            Image image = ResourceLoader.leiImage;
                            short[] pdat = ResourceLoader.leiPdat;
                            short[][] fdat = ResourceLoader.leiFdat;
                            this.drawWithOverlay(graphics, action, image, pdat, fdat, ResourceLoader.leiMdat);
                        } else {
                            this.drawAnimated(graphics, this.getAction(), ResourceLoader.leiImage, ResourceLoader.leiPdat, ResourceLoader.leiFdat, ResourceLoader.leiMdat);
                        }
                        break;
                    case 1:
                    case 2:
                    case 3:
                        if (BattleController.inBattle) {
                            byte action = this.getAction();
                            Image image = ResourceLoader.leiImage;
                            short[] pdat = ResourceLoader.leiPdat;
                            short[][] fdat = ResourceLoader.leiFdat;
                            this.drawWithOverlay(graphics, action, image, pdat, fdat, ResourceLoader.leiMdat);
                        } else {
                            this.drawAnimated(graphics, this.getAction(), ResourceLoader.leiImage, ResourceLoader.leiPdat, ResourceLoader.leiFdat, ResourceLoader.leiMdat);
                        }
                        break;
                    case 4:
                    case 6:
                    default:
                        break;
                    case 5:
                        // The overlay table has 8 entries against 9 walk frames, so the last body
                        // frame (effectStep 8) is drawn without an overlay.
                        if (this.effectStep < this.mode5Body.length) {
                            // The body frame comes from the mode's own table rather than
                            // getAction, so the action set elsewhere does not affect modes 5, 11
                            // and 12.
                            byte action = this.mode5Body[this.effectStep];
                            this.drawStatic(graphics, action, ResourceLoader.leiImage, ResourceLoader.leiPdat, ResourceLoader.leiFdat);
                            if (this.effectStep < this.mode5Effect.length) {
                                // The effect is drawn at the same screen anchor as the body.
                                int x = this.screenX;
                                int y = super.screenY;
                                byte effectFrame = this.mode5Effect[this.effectStep];
                                this.drawAt(graphics, x, y, effectFrame, ResourceLoader.spImage, ResourceLoader.spPdat, ResourceLoader.spFdat);
                            }
                        }
                        break;
                    case 7: {
                        // Mode 7 is the push animation started by updateSelection. It uses
                        // drawDirectional in and out of battle.
                        this.drawDirectional(graphics, this.getAction(), ResourceLoader.leiImage, ResourceLoader.leiPdat, ResourceLoader.leiFdat, ResourceLoader.leiMdat);
                        break;
                    }
                    case 8:
                    case 9:
                        if (BattleController.inBattle) {
                            byte action = this.getAction();
                            Image image = ResourceLoader.leiImage;
                            short[] pdat = ResourceLoader.leiPdat;
                            short[][] fdat = ResourceLoader.leiFdat;
                            this.drawWithOverlay(graphics, action, image, pdat, fdat, ResourceLoader.leiMdat);
                        } else {
                            this.drawAnimated(graphics, this.getAction(), ResourceLoader.leiImage, ResourceLoader.leiPdat, ResourceLoader.leiFdat, ResourceLoader.leiMdat);
                        }
                        break;
                    case 10:
                        if (BattleController.inBattle) {
                            byte action = this.getAction();
                            Image image = ResourceLoader.leiImage;
                            short[] pdat = ResourceLoader.leiPdat;
                            short[][] fdat = ResourceLoader.leiFdat;
                            this.drawWithOverlay(graphics, action, image, pdat, fdat, ResourceLoader.leiMdat);
                            // Mode 10 during battle also draws the spHit frame for hitEffectFrame at
                            // pixelX/pixelY, mirrored when facing is 1.
                            SoundManager.drawSpriteList(ResourceLoader.spHitImage, graphics, ResourceLoader.spHitFdat[ResourceLoader.spHitMdat[0][this.hitEffectFrame]], ResourceLoader.spHitPdat, this.pixelX, this.pixelY, 0, this.facing == 1);
                        } else {
                            this.drawAnimated(graphics, this.getAction(), ResourceLoader.leiImage, ResourceLoader.leiPdat, ResourceLoader.leiFdat, ResourceLoader.leiMdat);
                        }
                        break;
                    case 11:
                        if (this.effectStep < this.mode11Body.length) {
                            byte action = this.mode11Body[this.effectStep];
                            this.drawStatic(graphics, action, ResourceLoader.leiImage, ResourceLoader.leiPdat, ResourceLoader.leiFdat);
                            // mode11Effect has 14 entries against 15 mode11Body, so frame 14
                            // draws only the body.
                            if (this.effectStep < this.mode11Effect.length) {
                                int x = this.screenX;
                                int y = super.screenY;
                                byte effectFrame = this.mode11Effect[this.effectStep];
                                this.drawAt(graphics, x, y, effectFrame, ResourceLoader.spImage, ResourceLoader.spPdat, ResourceLoader.spFdat);
                            }
                        }
                        break;
                    case 12:
                        if (this.effectStep < this.mode12Body.length) {
                            byte action = this.mode12Body[this.effectStep];
                            this.drawStatic(graphics, action, ResourceLoader.leiImage, ResourceLoader.leiPdat, ResourceLoader.leiFdat);
                            // mode12Effect has 8 entries against 9 mode12Body, so frame 8 draws only
                            // the body.
                            if (this.effectStep < this.mode12Effect.length) {
                                int x = this.screenX;
                                int y = super.screenY;
                                // Kept as a short, matching the mode12Effect element type.
                                short effectFrame = this.mode12Effect[this.effectStep];
                                this.drawAt(graphics, x, y, effectFrame, ResourceLoader.spImage, ResourceLoader.spPdat, ResourceLoader.spFdat);
                            }
                        }
                }
            }
        }

    }

    /**
     * Picks the same drawing path as modes 0–3, 8 and 9: drawWithOverlay in battle and
     * drawAnimated elsewhere.
     */
    private void paintIdle(Graphics graphics) {
        if (BattleController.inBattle) {
            byte action = this.getAction();
            Image image = ResourceLoader.leiImage;
            short[] pdat = ResourceLoader.leiPdat;
            short[][] fdat = ResourceLoader.leiFdat;
            this.drawWithOverlay(graphics, action, image, pdat, fdat, ResourceLoader.leiMdat);
        } else {
            this.drawAnimated(graphics, this.getAction(), ResourceLoader.leiImage, ResourceLoader.leiPdat, ResourceLoader.leiFdat, ResourceLoader.leiMdat);
        }

    }

    /**
     * Does nothing while the sprite is hidden. The battle branch depends on
     * BattleController.inBattle, while chooseIdlePose tests GameState.inBattle, so the two flags
     * are read separately.
     */
    public final void onUpdate() {
        if (super.visible) {
            // In battle, mode 0 refreshes the idle pose, mode 2 runs handleItemUse, mode 3 runs
            // handleSkill and mode 10 plays the hurt pose. Every other mode does nothing here.
            if (BattleController.inBattle) {
                switch (this.getMode()) {
                    case 0:
                        this.chooseIdlePose();
                        break;
                    case 1:
                    default:
                        break;
                    case 2:
                        this.handleItemUse();
                        break;
                    case 3:
                        this.handleSkill();
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        break;
                    case 10:
                        // For example, if spHitMdat[0] has 6 entries, hitEffectFrame runs from 1
                        // to 5 and the sixth increment resets it to 0 and returns the player to
                        // mode 0.
                        this.advanceFrame();
                        ++this.hitEffectFrame;
                        // hitEffectFrame wraps at the length of spHitMdat[0], and mode 10 ends there.
                        // paint indexes spHitMdat[0] with hitEffectFrame in mode 10, so the wrap keeps
                        // that index in range.
                        if (this.hitEffectFrame >= ResourceLoader.spHitMdat[0].length) {
                            this.hitEffectFrame = 0;
                            this.setMode(0);
                        }
                        // The hurt pose is still set on the frame that left mode 10, because this
                        // switch runs after the mode change.
                        switch (this.facing) {
                            case 0: {
                                int frame = this.getFrame();
                                if (frame >= ResourceLoader.leiMdat[this.hurtPoseUp].length) {
                                    this.resetFrame();
                                    this.acting = false;
                                }
                                this.setAction(this.hurtPoseUp);
                                break;
                            }
                            case 1:
                            case 3: {
                                int frame = this.getFrame();
                                if (frame >= ResourceLoader.leiMdat[this.hurtPoseSide].length) {
                                    this.resetFrame();
                                }
                                this.setAction(this.hurtPoseSide);
                                break;
                            }
                            case 2: {
                                int frame = this.getFrame();
                                if (frame >= ResourceLoader.leiMdat[this.hurtPoseDown].length) {
                                    this.resetFrame();
                                }
                                this.setAction(this.hurtPoseDown);
                            }
                        }
                }
            } else {
                // Captured before any key is read, so the movement code can tell a turn from a
                // step in the same direction.
                byte oldFacing = this.facing;
                // Facing codes used below: key pair 11/2 gives 0, 13/8 gives 2, 10/4 gives 3 and
                // 12/6 gives 1. chooseIdlePose uses the up poses for 0, the down poses for 2 and
                // the side poses for 1 and 3.
                int direction = -1;
                // Story states 5 to 7 run a one-time scripted walk. moveTo is given walkTargetX
                // and walkTargetY. On arrival the player faces walkTargetFacing and partySlots[0][1]
                // becomes 1, so this block does nothing on later calls. Door checks and input are
                // skipped meanwhile.
                if (StoryScript.getInstance().getState() >= 5 && StoryScript.getInstance().getState() <= 7) {
                    if (GameState.partySlots[0][1] == 0) {
                        boolean arrived = this.moveTo(this.walkTargetX, this.walkTargetY, false, false);
                        // advanceWalk runs every frame of the walk, including the frame on which
                        // moveTo reports arrival.
                        this.advanceWalk();
                        if (arrived) {
                            this.setFacing(this.walkTargetFacing);
                            GameState.partySlots[0][1] = 1;
                            this.setMode(0);
                            this.chooseIdlePose();
                        }
                    }
                } else if (StoryScript.getInstance().getState() != 0) {
                    // Any other non-zero story state clears the keys and skips door checks and
                    // mode handling for this frame.
                    GameState.clearKeys();
                } else {
                    // 0: nothing, 1: passed a door, 2: blocked door
                    int doorResult = 0;
                    // Doors are matched against the cell computed from the screen coordinates, not
                    // against the tileX and tileY fields.
                    short doorCount = (short) GameMap.getInstance().doorInfo.length;
                    int cellY = GameMap.computeTileY(this.screenY, this.screenX);
                    int cellX = GameMap.computeTileX(this.screenY, this.screenX);

                    for (int i = 0; i < doorCount; ++i) {
                        if (GameMap.getInstance().doorInfo[i][0] == cellY && GameMap.getInstance().doorInfo[i][1] == cellX || GameMap.getInstance().doorInfo[i][2] == cellY && GameMap.getInstance().doorInfo[i][3] == cellX) {
                            // A door row matches when either of its two cells ([0],[1] or [2],[3])
                            // equals the player's cell. The door opens only if column 8 is below
                            // the current storyProgress; otherwise it counts as blocked. Only the
                            // first matching row is used, because of the break below.
                            if (GameMap.getInstance().doorInfo[i][8] < GameState.storyProgress) {
                                GameState.setSceneParams(GameMap.getInstance().doorInfo[i][4], GameMap.getInstance().doorInfo[i][5], GameMap.getInstance().doorInfo[i][6], GameMap.getInstance().doorInfo[i][7]);
                                int passed = 1;
                                // For a stage-16 door whose column 8 is -1, setSceneParams has already
                                // been called above. This check only decides the result: it passes
                                // at stage code 1700 while questStep is 0, and moves questStep to
                                // 1. Any other case reports 0, so no mode change follows.
                                if (GameMap.getInstance().doorInfo[i][8] == -1 && GameState.mapId == 16) {
                                    if (GameState.storyProgress == 1700) {
                                        if (this.questStep == 0) {
                                            this.questStep = 1;
                                        } else {
                                            passed = 0;
                                        }
                                    } else {
                                        passed = 0;
                                    }
                                }

                                doorResult = passed;
                            } else {
                                // The counter is armed only when it is 0, so while the player
                                // stays on the blocked door it keeps counting rather than
                                // restarting.
                                if (this.waitCount == 0) {
                                    this.waitCount = 61;
                                }

                                doorResult = 2;
                            }
                            break;
                        }
                    }

                    // Result 0 disarms the blocked-door counter, result 1 leaves the scene, and
                    // result 2 counts toward the blocked message.
                    switch (doorResult) {
                        case 0:
                            // Leaving a blocked door resets the counter, so the next time the
                            // player steps onto one the message shows immediately.
                            this.waitCount = 0;
                            break;
                        case 1:
                            this.waitCount = 0;
                            // The stage-16 special door shows event 101 instead of changing scene.
                            // On the next frame questStep is 2, so the door check reports 0 and
                            // nothing repeats.
                            if (GameState.mapId == 16 && this.questStep == 1) {
                                this.questStep = 2;
                                Cursor.showEvent(101);
                            } else {
                                // The listed progress codes round up to the start of the next
                                // hundred before leaving. For example, 209 / 100 + 1 = 3 gives
                                // 300, 2153 gives 2200 and 2420 gives 2500. Any other code is left
                                // as it is.
                                switch (GameState.storyProgress) {
                                    case 106:
                                    case 209:
                                    case 501:
                                    case 701:
                                    case 807:
                                    case 901:
                                    case 1009:
                                    case 1108:
                                    case 1307:
                                    case 1402:
                                    case 1602:
                                    case 2002:
                                    case 2153:
                                    case 2303:
                                    case 2420:
                                        int chapter = GameState.storyProgress / 100 + 1;
                                        GameState.storyProgress = (short) (chapter * 100);
                                }

                                // Every other passed door ends with GameState.setState(9), after
                                // setSceneParams has stored the destination.
                                GameState.setState((byte) 9);
                            }
                            break;
                        case 2:
                            // Counts frames on the blocked door. When the count reaches waitLimit
                            // it restarts at 1, so the text shows at most once per 60 frames after
                            // the first one.
                            ++this.waitCount;
                            if (this.waitCount >= this.waitLimit) {
                                this.waitCount = 1;
                                boolean showBlocked = false;
                                // On map 1 at progress 104, handInQuest(0) decides the text. A
                                // false result shows the quest message. A true result falls
                                // through to the generic blocked text below.
                                if (GameState.mapId == 1 && GameState.storyProgress == 104) {
                                    if (!SkillManager.getInstance().handInQuest((short) 0)) {
                                        Cursor.showText("母亲熬药用的6枚鬼灯笼还不够！", (short) -1);
                                    } else {
                                        showBlocked = true;
                                    }
                                } else if (GameState.mapId == 5 && GameState.storyProgress == 800) {
                                    Cursor.showText("凌风，咱们就这样随便出城不太好吧？还是去给禹将军说一声吧。", (short) -1);
                                } else if (GameState.mapId == 25 && GameState.storyProgress == 2302) {
                                    Cursor.showText("凌风，咱们还是别冒冒失失前进，再仔细搜索一下这里吧？", (short) -1);
                                } else {
                                    showBlocked = true;
                                }

                                if (showBlocked) {
                                    Cursor.showText("此处暂时不能通过！", (short) -1);
                                }
                            }
                            break;
                    }

                    // Field input is handled per mode. Mode 0 takes new input, mode 1 continues a
                    // walk, modes 2 and 3 reuse the battle pose handlers, and modes 7 and 8 run
                    // block pushing.
                    switch (this.getMode()) {
                        case 0:
                            // When the event row found for the player's position has column 1
                            // equal to 2, the keys are cleared before the input checks below read
                            // them.
                            if (StoryScript.getInstance().eventTable != null) {
                                StoryScript.getInstance().findRow();
                                short row = StoryScript.getInstance().currentRow;
                                if (row != -1 && StoryScript.getInstance().eventTable[row][1] == 2) {
                                    GameState.clearKeys();
                                }
                            }

                            // The first direction pair found pressed wins, and the short-circuit
                            // leaves later pairs unconsumed for this frame. Confirm is checked
                            // only when no direction key was taken, and key 16 only when confirm
                            // was not pressed.
                            if (!GameState.consumeKey(11) && !GameState.consumeKey(2)) {
                                if (!GameState.consumeKey(13) && !GameState.consumeKey(8)) {
                                    if (!GameState.consumeKey(10) && !GameState.consumeKey(4)) {
                                        if (!GameState.consumeKey(12) && !GameState.consumeKey(6)) {
                                            if (GameState.isConfirmPressed()) {
                                                // Block pushing is offered only on maps 4, 9, 16 and
                                                // 22.
                                                if (GameState.mapId == 4 || GameState.mapId == 9 || GameState.mapId == 16 || GameState.mapId == 22) {
                                                    this.updateSelection();
                                                }

                                                if (GameState.mapId == 10 && GameState.storyProgress == 1205) {
                                                    // The scan stops at the first actor with sprite type
                                                    // 1010 and role id 2, whether it is near or not. The
                                                    // text shows when that actor is within one tile on
                                                    // both axes, diagonals included.
                                                    int actorCount = ActorRegistry.getInstance().actors.size();

                                                    for (int i = 0; i < actorCount; ++i) {
                                                        MapSprite actor = (MapSprite) ActorRegistry.getInstance().actors.elementAt(i);
                                                        if (actor != null && actor.getSpriteType() == 1010 && actor.getRoleId() == 2) {
                                                            if (Math.abs(actor.tileX - this.tileX) <= 1 && Math.abs(actor.tileY - this.tileY) <= 1) {
                                                                Cursor.showText("获得包裹！", (short) -1);
                                                            }
                                                            break;
                                                        }
                                                    }
                                                }

                                                // look for a talk tile around the player
                                                boolean found = false;
                                                int targetX = 0;
                                                int targetY = 0;
                                                if (StoryScript.getInstance().eventTable != null) {
                                                    // The 3x3 area is scanned row by row from (tileX-1,
                                                    // tileY-1), and the first talk tile wins. The
                                                    // player's own tile is fifth in that order. Nothing
                                                    // is selected when all nine tiles are closed.
                                                    if (GameMap.getInstance().isTalkTile(this.tileX - 1, this.tileY - 1)) {
                                                        found = true;
                                                        targetX = this.tileX - 1;
                                                        targetY = this.tileY - 1;
                                                    } else if (GameMap.getInstance().isTalkTile(this.tileX, this.tileY - 1)) {
                                                        found = true;
                                                        targetX = this.tileX;
                                                        targetY = this.tileY - 1;
                                                    } else if (GameMap.getInstance().isTalkTile(this.tileX + 1, this.tileY - 1)) {
                                                        found = true;
                                                        targetX = this.tileX + 1;
                                                        targetY = this.tileY - 1;
                                                    } else if (GameMap.getInstance().isTalkTile(this.tileX - 1, this.tileY)) {
                                                        found = true;
                                                        targetX = this.tileX - 1;
                                                        targetY = this.tileY;
                                                    } else if (GameMap.getInstance().isTalkTile(this.tileX, this.tileY)) {
                                                        found = true;
                                                        targetX = this.tileX;
                                                        targetY = this.tileY;
                                                    } else if (GameMap.getInstance().isTalkTile(this.tileX + 1, this.tileY)) {
                                                        found = true;
                                                        targetX = this.tileX + 1;
                                                        targetY = this.tileY;
                                                    } else if (GameMap.getInstance().isTalkTile(this.tileX - 1, this.tileY + 1)) {
                                                        found = true;
                                                        targetX = this.tileX - 1;
                                                        targetY = this.tileY + 1;
                                                    } else if (GameMap.getInstance().isTalkTile(this.tileX, this.tileY + 1)) {
                                                        found = true;
                                                        targetX = this.tileX;
                                                        targetY = this.tileY + 1;
                                                    } else if (GameMap.getInstance().isTalkTile(this.tileX + 1, this.tileY + 1)) {
                                                        found = true;
                                                        targetX = this.tileX + 1;
                                                        targetY = this.tileY + 1;
                                                    }

                                                    if (found) {
                                                        StoryScript.getInstance().selectTarget(targetX, targetY);
                                                    }
                                                }

                                                // Every closed chest (type 9, state 0) within one
                                                // tile on both axes opens on the same press, because
                                                // the loop does not stop after the first.
                                                if (ThingManager.things != null) {
                                                    int thingCount = ThingManager.things.size();

                                                    for (int i = 0; i < thingCount; ++i) {
                                                        MapObject thing = (MapObject) ThingManager.things.elementAt(i);
                                                        if (thing != null && thing.type == 9 && thing.state > -1) {
                                                            switch (thing.state) {
                                                                case 0: {
                                                                    // getInstance() returns this same object, so these
                                                                    // are the player's own tile coordinates.
                                                                    int playerX = getInstance().getTileX();
                                                                    int playerY = getInstance().getTileY();
                                                                    if (Math.abs(playerX - thing.tileX) <= 1 && Math.abs(playerY - thing.tileY) <= 1) {
                                                                        thing.state = 1;
                                                                        thing.frame = 0;
                                                                        // The chest's index minus 100 selects both its
                                                                        // unlocked flag and its reward row. For example,
                                                                        // index 103 uses unlocked[3] and rewardTable[3].
                                                                        StoryScript.getInstance().unlocked[thing.index - 100] = true;
                                                                        thing.targetTileX = (short) (thing.index - 100);

                                                                        // first entry is money, the rest are item ids
                                                                        for (int j = 0; j < StoryScript.getInstance().rewardTable[thing.targetTileX].length; ++j) {
                                                                            short reward = StoryScript.getInstance().rewardTable[thing.targetTileX][j];
                                                                            if (j == 0) {
                                                                                if (reward > 0) {
                                                                                    getInstance().setMoney(getInstance().money + reward);
                                                                                }
                                                                            } else if (reward > -1) {
                                                                                DataManager.getInstance().addItem(reward);
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            } else if (GameState.consumeKeyAndReset(16) && this.questStep == 3) {
                                                Cursor.showEvent(102);
                                            }
                                        } else {
                                            // A direction key in mode 0 only sets direction and
                                            // pendingRecord here. The facing and the step are
                                            // applied after this if-chain.
                                            direction = 1;
                                            if (this.prevScreenX != this.screenX) {
                                                this.pendingRecord = true;
                                            } else {
                                                this.pendingRecord = false;
                                            }
                                        }
                                    } else {
                                        direction = 3;
                                        if (this.prevScreenX != this.screenX) {
                                            this.pendingRecord = true;
                                        } else {
                                            this.pendingRecord = false;
                                        }
                                    }
                                } else {
                                    direction = 2;
                                    if (this.prevScreenY != this.screenY) {
                                        this.pendingRecord = true;
                                    } else {
                                        this.pendingRecord = false;
                                    }
                                }
                            } else {
                                direction = 0;
                                // pendingRecord is true only when the previous step on this axis
                                // changed the coordinate. changeState stores the old screenY in
                                // prevScreenY (facings 0 and 2) or the old screenX in prevScreenX
                                // (facings 1 and 3) before moving. A step that follows a
                                // non-moving step is therefore not queued.
                                if (this.prevScreenY != this.screenY) {
                                    this.pendingRecord = true;
                                } else {
                                    this.pendingRecord = false;
                                }
                            }

                            // A key that matches the current facing starts walking in mode 1 and
                            // takes one step. A key for a different direction only turns the
                            // player, so a second press in that direction is needed to move.
                            if (direction >= 0) {
                                this.setFacing((byte) direction);
                                if (oldFacing == direction) {
                                    this.setMode(1);
                                    this.changeState(oldFacing, (byte) direction);
                                } else {
                                    this.setMode(0);
                                    this.chooseIdlePose();
                                }
                            } else {
                                // With no direction key, the idle pose is refreshed for the
                                // current facing.
                                this.chooseIdlePose();
                            }
                            break;
                        case 1:
                            // In mode 1 the same key order is read again. A held key in the
                            // current direction takes another step. A different direction makes
                            // changeState turn and drop back to mode 0. No key ends the walk.
                            if (!GameState.consumeKey(11) && !GameState.consumeKey(2)) {
                                if (!GameState.consumeKey(13) && !GameState.consumeKey(8)) {
                                    if (!GameState.consumeKey(10) && !GameState.consumeKey(4)) {
                                        if (!GameState.consumeKey(12) && !GameState.consumeKey(6)) {
                                            this.setMode(0);
                                            this.chooseIdlePose();
                                        } else {
                                            if (this.prevScreenX != this.screenX) {
                                                this.pendingRecord = true;
                                            } else {
                                                this.pendingRecord = false;
                                            }

                                            this.changeState(oldFacing, (byte) 1);
                                        }
                                    } else {
                                        if (this.prevScreenX != this.screenX) {
                                            this.pendingRecord = true;
                                        } else {
                                            this.pendingRecord = false;
                                        }

                                        this.changeState(oldFacing, (byte) 3);
                                    }
                                } else {
                                    if (this.prevScreenY != this.screenY) {
                                        this.pendingRecord = true;
                                    } else {
                                        this.pendingRecord = false;
                                    }

                                    this.changeState(oldFacing, (byte) 2);
                                }
                            } else {
                                if (this.prevScreenY != this.screenY) {
                                    this.pendingRecord = true;
                                } else {
                                    this.pendingRecord = false;
                                }

                                this.changeState(oldFacing, (byte) 0);
                            }
                            break;
                        // Modes 2 and 3 use the same pose handlers on the field as in battle.
                        case 2:
                            this.handleItemUse();
                            break;
                        case 3:
                            this.handleSkill();
                            break;
                        case 4:
                        case 5:
                        case 6:
                        default:
                            break;
                        // Mode 7, entered after a block move, plays attackPoseSide and returns to mode
                        // 0 once its frame count reaches that pose's length.
                        case 7: {
                            this.advanceFrame();
                            this.setAction(this.attackPoseSide);
                            int frame = this.getFrame();
                            if (frame >= ResourceLoader.leiMdat[this.getAction()].length) {
                                this.setMode(0);
                            }
                            break;
                        }
                        case 8:
                            if (GameState.isConfirmPressed()) {
                                // Confirm resolves the choice between the two candidates through
                                // updateSelection, which pushes the highlighted block.
                                this.updateSelection();
                            }

                            // Each of the four direction pairs does the same thing: it swaps
                            // activeSlot between 0 and 1 and moves the highlight to the other
                            // block. For example, with activeSlot 0, a press highlights the block
                            // at selectedSlots[1] and clears the first one.
                            if (GameState.consumeKeyAndReset(10) || GameState.consumeKeyAndReset(4)) {
                                if (this.activeSlot == 0) {
                                    this.activeSlot = 1;
                                    ((QuadBlock) GameState.quadBlocks.elementAt(this.selectedSlots[1])).setActive(true);
                                    ((QuadBlock) GameState.quadBlocks.elementAt(this.selectedSlots[0])).setActive(false);
                                } else {
                                    this.activeSlot = 0;
                                    ((QuadBlock) GameState.quadBlocks.elementAt(this.selectedSlots[0])).setActive(true);
                                    ((QuadBlock) GameState.quadBlocks.elementAt(this.selectedSlots[1])).setActive(false);
                                }
                            }

                            if (GameState.consumeKeyAndReset(12) || GameState.consumeKeyAndReset(6)) {
                                if (this.activeSlot == 0) {
                                    this.activeSlot = 1;
                                    ((QuadBlock) GameState.quadBlocks.elementAt(this.selectedSlots[1])).setActive(true);
                                    ((QuadBlock) GameState.quadBlocks.elementAt(this.selectedSlots[0])).setActive(false);
                                } else {
                                    this.activeSlot = 0;
                                    ((QuadBlock) GameState.quadBlocks.elementAt(this.selectedSlots[0])).setActive(true);
                                    ((QuadBlock) GameState.quadBlocks.elementAt(this.selectedSlots[1])).setActive(false);
                                }
                            }

                            if (GameState.consumeKeyAndReset(11) || GameState.consumeKeyAndReset(2)) {
                                if (this.activeSlot == 0) {
                                    this.activeSlot = 1;
                                    ((QuadBlock) GameState.quadBlocks.elementAt(this.selectedSlots[1])).setActive(true);
                                    ((QuadBlock) GameState.quadBlocks.elementAt(this.selectedSlots[0])).setActive(false);
                                } else {
                                    this.activeSlot = 0;
                                    ((QuadBlock) GameState.quadBlocks.elementAt(this.selectedSlots[0])).setActive(true);
                                    ((QuadBlock) GameState.quadBlocks.elementAt(this.selectedSlots[1])).setActive(false);
                                }
                            }

                            if (GameState.consumeKeyAndReset(13) || GameState.consumeKeyAndReset(8)) {
                                if (this.activeSlot == 0) {
                                    this.activeSlot = 1;
                                    ((QuadBlock) GameState.quadBlocks.elementAt(this.selectedSlots[1])).setActive(true);
                                    ((QuadBlock) GameState.quadBlocks.elementAt(this.selectedSlots[0])).setActive(false);
                                } else {
                                    this.activeSlot = 0;
                                    ((QuadBlock) GameState.quadBlocks.elementAt(this.selectedSlots[0])).setActive(true);
                                    ((QuadBlock) GameState.quadBlocks.elementAt(this.selectedSlots[1])).setActive(false);
                                }
                            }
                    }

                }
            }
        }
    }

    /**
     * Advances the animation frame first, then picks the pose by facing. In battle, facings 0 and
     * 2 use the ready poses, while the side facings also check hp for the weak pose.
     */
    public final void chooseIdlePose() {
        this.advanceFrame();
        switch (this.facing) {
            case 0:
                if (GameState.inBattle) {
                    this.setAction(this.readyPoseUp);
                } else {
                    this.setAction(this.standPoseUp);
                }
                break;
            case 1:
            case 3:
                if (GameState.inBattle) {
                    // In fight mode, weakPose is used at or below 40% of maxHp. The limit uses
                    // integer math: maxHp 66 gives 26.
                    if (this.getHp() <= this.getMaxHp() * 40 / 100) {
                        this.setAction(this.weakPose);
                    } else {
                        this.setAction(this.readyPoseSide);
                    }
                } else {
                    this.setAction(this.standPoseSide);
                }
                break;
            case 2:
                if (GameState.inBattle) {
                    this.setAction(this.readyPoseDown);
                } else {
                    this.setAction(this.standPoseDown);
                }
        }

    }

    /**
     * Turns in place when the direction changed. Otherwise it steps to getFrontPoint, queues the
     * step in stepQueue when pendingRecord is set, and syncs the tile coordinates.
     */
    private void changeState(byte oldFacing, byte newFacing) {
        // A call with two different facings only turns the player and returns to mode 0, without
        // moving.
        if (oldFacing != newFacing) {
            this.setFacing(newFacing);
            this.setMode(0);
            this.chooseIdlePose();
        } else {
            this.advanceFrame();
            // The point ahead is taken before the switch and applied as the new screen position,
            // front[0] as x and front[1] as y.
            int[] front = this.getFrontPoint();
            switch (this.facing) {
                case 0:
                    this.setAction(this.walkPoseUp);
                    // The coordinate from before the move is kept: screenY in prevScreenY for
                    // facings 0 and 2, screenX in prevScreenX for 1 and 3. onUpdate compares
                    // against it on the next call to set pendingRecord.
                    this.prevScreenY = super.screenY;
                    this.screenX = front[0];
                    super.screenY = front[1];
                    if (this.pendingRecord) {
                        // The entry stores the position after the move, together with the current
                        // facing, mode and acting flag.
                        this.stepQueue.addElement(new ActorEntry(this.facing, this.getMode(), this.screenX, super.screenY, this.acting));
                    }
                    break;
                case 1:
                    this.setAction(this.walkPoseSide);
                    this.prevScreenX = this.screenX;
                    this.screenX = front[0];
                    super.screenY = front[1];
                    if (this.pendingRecord) {
                        this.stepQueue.addElement(new ActorEntry(this.facing, this.getMode(), this.screenX, super.screenY, this.acting));
                    }
                    break;
                case 2:
                    this.setAction(this.walkPoseDown);
                    this.prevScreenY = super.screenY;
                    this.screenX = front[0];
                    super.screenY = front[1];
                    if (this.pendingRecord) {
                        this.stepQueue.addElement(new ActorEntry(this.facing, this.getMode(), this.screenX, super.screenY, this.acting));
                    }
                    break;
                case 3:
                    this.setAction(this.walkPoseSide);
                    this.prevScreenX = this.screenX;
                    this.screenX = front[0];
                    super.screenY = front[1];
                    if (this.pendingRecord) {
                        this.stepQueue.addElement(new ActorEntry(this.facing, this.getMode(), this.screenX, super.screenY, this.acting));
                    }
                    break;
            }

            // Keeps tileX and tileY in step with the new screen position, because the talk-tile
            // search and the block scan read the tile fields.
            this.syncTileFromScreen();
            // When partySlots[1][0] is -1, the recorded steps are discarded right after each move,
            // so the queue does not grow.
            if (GameState.partySlots[1][0] == -1) {
                this.stepQueue.removeAllElements();
            }
        }

    }

    /**
     * Sub mode 0 picks a pose from the battle phase; sub mode 1 picks one by facing. Looping poses
     * restart at frame 0 and clear acting once getFrame reaches the pose's frame count.
     */
    private void handleItemUse() {
        // In sub mode 0 the pose follows BattleController's phase: 0 ready, 1 dash, 2 looping
        // attack, 3 retreat. Only the attack pose clears acting when its frames run out.
        this.advanceFrame();
        switch (this.getSkillState()) {
            case 0:
                switch (BattleController.getInstance().phase) {
                    case 0:
                        this.setAction(this.readyPoseSide);
                        break;
                    case 1:
                        this.setAction(this.dashPose);
                        break;
                    case 2: {
                        int frame = this.getFrame();
                        if (frame >= ResourceLoader.leiMdat[this.attackPoseSide].length) {
                            this.resetFrame();
                            this.acting = false;
                        }
                        this.setAction(this.attackPoseSide);
                        break;
                    }
                    case 3:
                        this.setAction(this.retreatPose);
                }
                break;
            case 1:
                switch (this.facing) {
                    case 0: {
                        int frame = this.getFrame();
                        if (frame >= ResourceLoader.leiMdat[this.castPoseUp].length) {
                            this.resetFrame();
                            this.acting = false;
                        }
                        this.setAction(this.castPoseUp);
                        break;
                    }
                    case 1:
                    case 3: {
                        int frame = this.getFrame();
                        if (frame >= ResourceLoader.leiMdat[this.castPoseSide].length) {
                            this.resetFrame();
                            this.acting = false;
                        }
                        this.setAction(this.castPoseSide);
                        break;
                    }
                    case 2: {
                        int frame = this.getFrame();
                        if (frame >= ResourceLoader.leiMdat[this.castPoseDown].length) {
                            this.resetFrame();
                            this.acting = false;
                        }
                        this.setAction(this.castPoseDown);
                        break;
                    }
                }
        }

    }

    /**
     * Sets the fallen pose for the current facing on every call. Nothing here ends mode 3, so
     * leaving it depends on other code.
     */
    private void handleSkill() {
        this.advanceFrame();
        switch (this.facing) {
            case 0:
                this.setAction(this.fallenPoseUp);
                break;
            case 1:
            case 3:
                this.setAction(this.fallenPoseSide);
                break;
            case 2:
                this.setAction(this.fallenPoseDown);
                break;
        }

    }

    /**
     * Advances the frame and shows weakPose whatever the facing is.
     */
    public final void showWeakPose() {
        this.advanceFrame();
        this.setAction(this.weakPose);
    }

    /**
     * Each call moves one frame through the mode 5 sequence, so paint shows effectStep 0 to 8
     * before the sequence ends.
     */
    public final void advanceMode5() {
        ++this.effectStep;
        // Leaves the sequence after mode5Body.length (9) steps and rewinds effectStep, so the
        // next run starts at frame 0.
        if (this.effectStep >= this.mode5Body.length) {
            this.setMode(0);
            this.chooseIdlePose();
            this.effectStep = 0;
        }

    }

    /**
     * Each call moves one frame through the 15-frame mode 11 sequence.
     */
    public final void advanceMode11() {
        ++this.effectStep;
        // Leaves the sequence after mode11Body.length (15) steps and rewinds effectStep.
        if (this.effectStep >= this.mode11Body.length) {
            this.setMode(0);
            this.chooseIdlePose();
            this.effectStep = 0;
        }

    }

    /**
     * After 9 steps mode 12 ends by filling hp and mp to their maxima. Unlike modes 5 and 11, it
     * does not call chooseIdlePose, so the last set action stays until something else changes it.
     */
    public final void advanceMode12() {
        ++this.effectStep;
        if (this.effectStep >= this.mode12Body.length) {
            this.setMode(0);
            this.setHp(this.getMaxHp());
            this.setMp(this.getMaxMp());
            this.effectStep = 0;
        }

    }

    /**
     * Mode 0 scans GameState.quadBlocks for blocks next to the player; mode 8 keeps the highlighted
     * one. Afterwards, two candidates lead to mode 8 and a single one is moved at once.
     */
    private void updateSelection() {
        // A block is a candidate when its top-left cell is at one of two offsets from the player.
        // Side 0 uses (dx, dy) of (0, -1) or (-1, -1), side 1 uses (0, 2) or (-1, 2), side 2 uses
        // (-2, 0) or (-2, 1) and side 3 uses (1, 0) or (1, 1).
        switch (this.getMode()) {
            case 0:
                int count = GameState.quadBlocks.size();

                for (int i = 0; i < count; ++i) {
                    QuadBlock block = (QuadBlock) GameState.quadBlocks.elementAt(i);
                    short dir = -1;
                    // For example, with the player at (10, 10) and a block whose top-left cell is
                    // (11, 11), dx is 1 and dy is 1, so the side is 3 and the push uses facing 1.
                    int dy = block.topLeftCell.getTileY() - this.getTileY();
                    int dx = block.topLeftCell.getTileX() - this.getTileX();
                    if (dy == -1 && dx == 0 || dy == -1 && dx == -1) {
                        dir = 0;
                    } else if (dy == 2 && dx == 0 || dy == 2 && dx == -1) {
                        dir = 1;
                    } else if (dy == 0 && dx == -2 || dy == 1 && dx == -2) {
                        dir = 2;
                    } else if (dy == 0 && dx == 1 || dy == 1 && dx == 1) {
                        dir = 3;
                    }

                    if (dir != -1) {
                        // The first match fills slot 0 and each later match overwrites slot 1, so
                        // with three matches the last one found holds slot 1.
                        if (this.selectedSlots[0] == -1) {
                            this.selectedSlots[0] = (short) i;
                            this.selectedDirs[0] = dir;
                        } else {
                            this.selectedSlots[1] = (short) i;
                            this.selectedDirs[1] = dir;
                            this.activeSlot = 0;
                        }
                    }
                }
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            default:
                break;
            case 8:
                // Keeps the highlighted candidate in slot 0 and empties slot 1, so the
                // single-candidate branch below pushes it.
                if (this.activeSlot == 0) {
                    this.selectedSlots[1] = -1;
                } else {
                    this.selectedSlots[0] = this.selectedSlots[1];
                    this.selectedDirs[0] = this.selectedDirs[1];
                    this.selectedSlots[1] = -1;
                }
        }

        // Two candidates switch to mode 8 and highlight the first one. The single-candidate test
        // below then fails, so nothing is pushed yet.
        if (this.selectedSlots[0] != -1 && this.selectedSlots[1] != -1) {
            this.setMode(8);
            this.activeSlot = 0;
            ((QuadBlock) GameState.quadBlocks.elementAt(this.selectedSlots[this.activeSlot])).setActive(true);
        }

        // With one candidate, move it straight away. pendingDir maps to facing as 0→0, 1→2, 2→3,
        // 3→1, and the same facing value is passed to setFacing.
        if (this.selectedSlots[0] != -1 && this.selectedSlots[1] == -1) {
            // A -1 here would return with slot 0 still set. updateSelection always stores a side
            // from 0 to 3 with a filled slot, so a push follows.
            this.pendingDir = this.selectedDirs[0];
            if (this.pendingDir == -1) {
                return;
            }

            switch (this.pendingDir) {
                case 0:
                    this.setFacing((byte) 0);
                    // Mode 7 plays attackPoseSide on the field until its frames run out and then
                    // returns to mode 0, as the mode 7 case in onUpdate shows.
                    this.setMode(7);
                    ((QuadBlock) GameState.quadBlocks.elementAt(this.selectedSlots[0])).setFacing((byte) 0);
                    ((QuadBlock) GameState.quadBlocks.elementAt(this.selectedSlots[0])).push();
                    break;
                case 1:
                    this.setFacing((byte) 2);
                    this.setMode(7);
                    ((QuadBlock) GameState.quadBlocks.elementAt(this.selectedSlots[0])).setFacing((byte) 2);
                    ((QuadBlock) GameState.quadBlocks.elementAt(this.selectedSlots[0])).push();
                    break;
                case 2:
                    this.setFacing((byte) 3);
                    this.setMode(7);
                    ((QuadBlock) GameState.quadBlocks.elementAt(this.selectedSlots[0])).setFacing((byte) 3);
                    ((QuadBlock) GameState.quadBlocks.elementAt(this.selectedSlots[0])).push();
                    break;
                case 3:
                    this.setFacing((byte) 1);
                    this.setMode(7);
                    ((QuadBlock) GameState.quadBlocks.elementAt(this.selectedSlots[0])).setFacing((byte) 1);
                    ((QuadBlock) GameState.quadBlocks.elementAt(this.selectedSlots[0])).push();
                    break;
            }

            // All selection state is cleared after a push, so the next confirm starts a fresh scan
            // with both slots at -1.
            this.selectedSlots[0] = -1;
            this.selectedSlots[1] = -1;
            this.selectedDirs[0] = -1;
            this.selectedDirs[1] = -1;
            this.pendingDir = -1;
            this.activeSlot = -1;
        }

    }
}
