/*
 * Builds, saves and draws one singleton party member that works both on the map and in battle.
 * enterStage fills its level, HP, MP and combat stats, either by computing a fresh level-20 hero
 * or by reading them back from the saved party rows. It then sets pose indices and places the
 * sprite, as a follower or at an NPC data spot, and loads skill columns. saveToProgress and
 * saveSkillState write the same columns back, so the two sides must keep the same layout. Each
 * tick onUpdate picks the pose for the current mode, and paint draws by mode; the door effect is
 * driven by doorPhase and effectStep, which stepAnimation or stepAnimationLoop advance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Single hero instance. Its stats and skill states persist in row 3 of GameState.instance.partyStats
 * and skillStates.
 */
public final class HeroSprite extends MapSprite {
    /**
     * Created lazily by getInstance, so the constructor's asset load runs once, on the first call.
     */
    private static HeroSprite instance;
    /**
     * Set by enterStage: true only for entry code 100. While true and not in battle, onUpdate makes
     * the hero follow its linked sprite.
     */
    public static boolean following = false;

    /**
     * Door effect stage: 0 plays spDoorMdat[0], 1 loops for 20 ticks, 2 plays spDoorMdat[0] again,
     * 3 is finished. The step methods advance it and paint reads it in mode 6.
     */
    public byte doorPhase;
    /**
     * One tick counter shared by the door effect, advanceAttackOnce, advanceMode5 and drawEffect.
     * Each sequence resets it to 0 when it ends, so a sequence begun while another is unfinished
     * starts from the leftover count.
     */
    public byte effectStep;
    /**
     * Picks the door variant that paint draws in mode 6. When true, the hero shows in phase 0 and
     * blinks in phase 1. When false, it appears only late in phase 1 and stays visible in phase 2.
     * enterStage resets it to false.
     */
    public boolean mirrored;
    /**
     * Filled by computeStats from GameState.scoreForLevel(level), or restored from column 5 of the
     * saved row.
     */
    private int levelExp;
    private int exp;
    /**
     * Per-tick frame indices into the spImage sheet, drawn over the body by drawEffect.
     */
    private byte[] mode5Effect;
    private byte[] mode5Body;
    /**
     * Passed to refreshSkillText at the end of every enterStage call.
     */
    private short[] baseStats;

    private HeroSprite() {
        super();
        this.levelExp = 0;
        this.exp = 0;
        this.doorPhase = 0;
        this.effectStep = 0;
        this.mirrored = false;
        this.mode5Effect = new byte[]{88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100, 101};
        this.mode5Body = new byte[]{2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
        this.baseStats = new short[]{5, 9, 5, 40, 20, 200, 6, 160, 10};
        ResourceLoader.loadHuaiYu();
    }

    /**
     * The first call builds the hero and every later call returns that same object, so stats and
     * skill tables carry over between stages.
     */
    public static HeroSprite getInstance() {
        if (HeroSprite.instance == null) {
            HeroSprite.instance = new HeroSprite();
        }
        return HeroSprite.instance;
    }

    /**
     * Lets callers test for the hero without triggering the constructor and its asset load.
     */
    public static boolean hasInstance() {
        return HeroSprite.instance != null;
    }

    /**
     * Entry code 100 places the hero as a follower. Any other code is a row in NpcData that
     * supplies role, sprite type, tile and facing. Stats are loaded first, then poses and
     * position, then the idle pose, and skills last, so refreshSkillText sees the final skill
     * table.
     */
    public final void enterStage(final int n) {
        this.mirrored = false;
        // Fresh start: the level is fixed at 20, weaponPower comes from the equip table entry
        // named by equippedSlots[15][1], exp is set to the cumulative score for level 20, and
        // computeStats derives the rest.
        if (GameState.instance.freshStartHuaiYu) {
            this.level = 20;
            this.weaponPower = DataManager.getInstance().equipTable[DataManager.getInstance().equippedSlots[15][1]][1];
            this.exp = GameState.instance.cumulativeScore(this.level);
            this.computeStats();
        }
        else {
            // Column order must match saveToProgress: 0 level, 1 to 4 HP and MP, 5 levelExp, 6 exp,
            // 7 to 13 combat stats. Column 14 is written there but not read back here.
            this.level = (short)GameState.instance.partyStats[3][0];
            this.maxHp = GameState.instance.partyStats[3][1];
            this.hp = GameState.instance.partyStats[3][2];
            this.maxMp = GameState.instance.partyStats[3][3];
            this.mp = GameState.instance.partyStats[3][4];
            this.levelExp = GameState.instance.partyStats[3][5];
            this.exp = GameState.instance.partyStats[3][6];
            this.weaponPower = (short)GameState.instance.partyStats[3][7];
            this.attackPower = (short)GameState.instance.partyStats[3][8];
            this.defensePower = (short)GameState.instance.partyStats[3][9];
            this.hitRating = (short)GameState.instance.partyStats[3][10];
            this.dodgeRating = (short)GameState.instance.partyStats[3][11];
            this.agility = (short)GameState.instance.partyStats[3][12];
            this.critChance = (short)GameState.instance.partyStats[3][13];
        }
        this.label = "\u6000\u7389";
        // Pose indices point into huaiYuMdat. A value of -1 marks a direction with no pose of that
        // kind, so ready, attack, cast, fallen and hurt exist only as side poses.
        this.spriteHeight = 31;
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
        // Follower entry. Fixed story checkpoints get hard-coded spawn points, and everywhere else
        // the hero copies Player2's position and facing.
        if (n == 100) {
            HeroSprite.following = true;
            this.setRoleId(3);
            this.setSpriteType((short)3);
            if (GameState.mapId == 3 && GameState.storyProgress == 400) {
                // X is stored relative to the map origin. For example, with originX 40 the spawn
                // world x 200 becomes screenX 160. Y is used as given.
                this.screenX = 200 - GameMap.originX;
                this.screenY = 145;
                this.setFacing((byte)3);
            }
            else {
                if (GameState.mapId == 19 && GameState.storyProgress == 2000) {
                    this.screenX = 290 - GameMap.originX;
                    this.screenY = 160;
                    this.setFacing((byte)1);
                }
                else if (GameState.mapId == 21 && GameState.storyProgress == 2100) {
                    this.screenX = 300 - GameMap.originX;
                    this.screenY = 114;
                    this.setFacing((byte)3);
                }
                else if (GameState.mapId == 25 && GameState.storyProgress == 2300) {
                    this.screenX = 450 - GameMap.originX;
                    this.screenY = 380;
                    this.setFacing((byte)0);
                }
                else if (GameState.mapId == 29 && GameState.storyProgress == 2500) {
                    this.screenX = 460 - GameMap.originX;
                    this.screenY = 196;
                    this.setFacing((byte)1);
                }
                else {
                    this.screenX = Player2.getInstance().screenX;
                    this.screenY = ((MapSprite)Player2.getInstance()).screenY;
                    this.setFacing(Player2.getInstance().facing);
                }
            }
            // The tile is derived from the pixel position just set. Both GameMap helpers take y
            // before x.
            this.setTilePos(GameMap.computeTileX(this.screenY, this.screenX), GameMap.computeTileY(this.screenY, this.screenX));
            this.setMode(0);
            this.setVisible(true);
            // A new empty queue, so any sprite trailing this hero starts with no stale history.
            this.stepQueue = new EventQueue();
        }
        else {
            HeroSprite.following = false;
            // NpcData columns used here: 0 role id, 1 sprite type, 2 and 3 tile x and y, 6 facing.
            this.setRoleId(NpcData.getNpcValue(n, 0));
            this.setSpriteType((short)NpcData.getNpcValue(n, 1));
            this.setTilePos(NpcData.getNpcValue(n, 2), NpcData.getNpcValue(n, 3));
            this.setFacing((byte)NpcData.getNpcValue(n, 6));
            this.setMode(0);
            this.setVisible(true);
            // Story overrides: on map 0 up to progress 300 the hero stays hidden, and on map 17 at
            // progress 1800 HP and MP are refilled.
            if (GameState.mapId == 0 && GameState.storyProgress <= 300) {
                this.setVisible(false);
            }
            else if (GameState.mapId == 17 && GameState.storyProgress == 1800) {
                this.setHp(this.getMaxHp());
                this.setMp(this.getMaxMp());
            }
        }
        // Runs after facing is set, so the pose matches the final direction.
        this.chooseIdlePose();
        // freshStartHuaiYu is tested at the top and again here, and cleared only now, so both checks in
        // one call see the same value. The next call restores from the saved rows.
        if (GameState.instance.freshStartHuaiYu) {
            GameState.instance.freshStartHuaiYu = false;
            this.loadSkills("Skill_HuaiYu.dat", "SkillInfo_HuaiYu.dat");
        }
        else {
            // Skill files are read only when the tables are missing. Columns 9 and 10 are then
            // overwritten from the saved skill state, mirroring saveSkillState.
            if (this.skillTable == null || this.skillText == null) {
                this.loadSkills("Skill_HuaiYu.dat", "SkillInfo_HuaiYu.dat");
            }
            for (int i = 0; i < this.skillTable.length; ++i) {
                this.skillTable[i][9] = GameState.instance.skillStates[3][i][0];
                this.skillTable[i][10] = GameState.instance.skillStates[3][i][1];
            }
        }
        this.refreshSkillText(this.baseStats);
    }

    /**
     * Overwrites every combat stat and refills HP and MP for the current level, then adds bonuses
     * from equipped slots 15 to 19. Base values are set first, so calling it again does not stack
     * bonuses. weaponPower is not touched here.
     */
    public final void computeStats() {
        this.levelExp = GameState.scoreForLevel(this.level);
        // Stats grow linearly with level. At level 20: attackPower 20 + 19 * 12 = 248, defensePower 100, hitRating 30,
        // dodgeRating 29, max HP 18 * 20 = 360, max MP 24 * 20 = 480.
        this.setAttackPower((short)(20 + (this.level - 1) * 12));
        this.setDefensePower((short)(5 + (this.level - 1) * 5));
        this.setHitRating((short)(11 + (this.level - 1)));
        this.setDodgeRating((short)(10 + (this.level - 1)));
        this.setAgility((short)16);
        this.setCritChance((short)5);
        this.setMaxHp(18 + (this.level - 1) * 18);
        this.setHp(18 + (this.level - 1) * 18);
        this.setMaxMp(24 + (this.level - 1) * 24);
        this.setMp(24 + (this.level - 1) * 24);
        // Each of the five equipped items adds its row on top of the base values set above.
        this.addItemBonus(DataManager.getInstance().equippedSlots[15][0]);
        this.addItemBonus(DataManager.getInstance().equippedSlots[16][0]);
        this.addItemBonus(DataManager.getInstance().equippedSlots[17][0]);
        this.addItemBonus(DataManager.getInstance().equippedSlots[18][0]);
        this.addItemBonus(DataManager.getInstance().equippedSlots[19][0]);
    }

    private void addItemBonus(final short itemId) {
        // One item row from DataManager. The columns read below are laid out in the existing
        // comment.
        final short[] row = DataManager.getInstance().getRow(itemId);
        // Item row columns map as 5 attackPower, 2 defensePower, 7 hitRating, 6 dodgeRating, 8 agility, 9 critChance. Compound
        // assignment narrows back to short, so an overflowing sum wraps without error.
        this.attackPower += row[5];
        this.defensePower += row[2];
        this.hitRating += row[7];
        this.dodgeRating += row[6];
        this.agility += row[8];
        this.critChance += row[9];
    }

    /**
     * Writes row 3 in the column order that enterStage reads back. With refill true, HP and MP are
     * topped up first, so the saved row holds full values. Column 14 is always written as 0.
     */
    public final void saveToProgress(final boolean refill) {
        if (refill) {
            this.hp = this.maxHp;
            this.mp = this.maxMp;
        }
        GameState.instance.partyStats[3][0] = this.level;
        GameState.instance.partyStats[3][1] = this.maxHp;
        GameState.instance.partyStats[3][2] = this.hp;
        GameState.instance.partyStats[3][3] = this.maxMp;
        GameState.instance.partyStats[3][4] = this.mp;
        GameState.instance.partyStats[3][5] = this.levelExp;
        GameState.instance.partyStats[3][6] = this.exp;
        GameState.instance.partyStats[3][7] = this.weaponPower;
        GameState.instance.partyStats[3][8] = this.attackPower;
        GameState.instance.partyStats[3][9] = this.defensePower;
        GameState.instance.partyStats[3][10] = this.hitRating;
        GameState.instance.partyStats[3][11] = this.dodgeRating;
        GameState.instance.partyStats[3][12] = this.agility;
        GameState.instance.partyStats[3][13] = this.critChance;
        GameState.instance.partyStats[3][14] = 0;
    }

    /**
     * Copies skill columns 9 and 10 for every skill into skillStates row 3. It needs skillTable to
     * be loaded, which enterStage ensures, so call it only after some enterStage.
     */
    public final void saveSkillState() {
        for (int i = 0; i < this.skillTable.length; ++i) {
            GameState.instance.skillStates[3][i][0] = this.skillTable[i][9];
            GameState.instance.skillStates[3][i][1] = this.skillTable[i][10];
        }
    }

    public final int getLevelExp() {
        return this.levelExp;
    }

    /**
     * Only exp changes here; level and levelExp are left as they are.
     */
    public final void setExp(final int exp) {
        this.exp = exp;
    }

    public final int getExp() {
        return this.exp;
    }

    /**
     * Draws in two passes. First the mode 6 door effect, which runs whether or not the hero is
     * visible. Then, if the hero is visible and its image is loaded, the body for the current
     * mode, culled to the camera outside battle. Mode 6 has no case in the second switch, so
     * during the door effect the hero appears only through the door branches.
     */
    @Override
    public final void paint(final Graphics graphics) {
        switch (this.getMode()) {
            case 6: {
                // Mirrored variant: the hero shows while the door opens, blinks during the loop
                // and is gone while the door closes.
                if (this.mirrored) {
                    switch (this.doorPhase) {
                        case 0: {
                            this.drawAt(graphics, this.screenX - 2, this.screenY - 2, ResourceLoader.spDoorMdat[0][this.effectStep], ResourceLoader.spDoorImage, ResourceLoader.spDoorPdat, ResourceLoader.spDoorFdat);
                            this.drawStatic(graphics, 0, ResourceLoader.huaiYuImage, ResourceLoader.huaiYuPdat, ResourceLoader.huaiYuFdat);
                            break;
                        }
                        case 1: {
                            final byte step = this.effectStep;
                            // In phase 1 effectStep runs up to 20, so it wraps over the loop
                            // frames. For example, with 6 loop frames and step 13 the door shows
                            // frame 1.
                            final int doorFrame = step % ResourceLoader.spDoorMdat[1].length;
                            final int doorX = this.screenX - 2;
                            final int doorY = this.screenY - 2;
                            this.drawAt(graphics, doorX, doorY, ResourceLoader.spDoorMdat[1][doorFrame], ResourceLoader.spDoorImage, ResourceLoader.spDoorPdat, ResourceLoader.spDoorFdat);
                            // The hero frame is drawn only on even steps, which makes it blink
                            // through the loop.
                            if (this.effectStep % 2 == 0) {
                                this.drawStatic(graphics, 0, ResourceLoader.huaiYuImage, ResourceLoader.huaiYuPdat, ResourceLoader.huaiYuFdat);
                                break;
                            }
                            break;
                        }
                        case 2: {
                            this.drawAt(graphics, this.screenX - 2, this.screenY - 2, ResourceLoader.spDoorMdat[0][this.effectStep], ResourceLoader.spDoorImage, ResourceLoader.spDoorPdat, ResourceLoader.spDoorFdat);
                            break;
                        }
                    }
                    break;
                }
                switch (this.doorPhase) {
                    case 0: {
                        this.drawAt(graphics, this.screenX - 2, this.screenY - 2, ResourceLoader.spDoorMdat[0][this.effectStep], ResourceLoader.spDoorImage, ResourceLoader.spDoorPdat, ResourceLoader.spDoorFdat);
                        break;
                    }
                    case 1: {
                        final byte step = this.effectStep;
                        final int doorFrame = step % ResourceLoader.spDoorMdat[1].length;
                        final int doorX = this.screenX - 2;
                        final int doorY = this.screenY - 2;
                        this.drawAt(graphics, doorX, doorY, ResourceLoader.spDoorMdat[1][doorFrame], ResourceLoader.spDoorImage, ResourceLoader.spDoorPdat, ResourceLoader.spDoorFdat);
                        // Non-mirrored variant: the hero appears only after step 10 and on even
                        // steps, so it blinks at steps 12, 14, 16 and 18.
                        if (this.effectStep > 10 && this.effectStep % 2 == 0) {
                            this.drawStatic(graphics, 3, ResourceLoader.huaiYuImage, ResourceLoader.huaiYuPdat, ResourceLoader.huaiYuFdat);
                            break;
                        }
                        break;
                    }
                    case 2: {
                        // In phase 2 the door frames replay while hero frame 3 stays steady. Phase
                        // 3 has no case, so nothing is drawn for the door.
                        this.drawAt(graphics, this.screenX - 2, this.screenY - 2, ResourceLoader.spDoorMdat[0][this.effectStep], ResourceLoader.spDoorImage, ResourceLoader.spDoorPdat, ResourceLoader.spDoorFdat);
                        this.drawStatic(graphics, 3, ResourceLoader.huaiYuImage, ResourceLoader.huaiYuPdat, ResourceLoader.huaiYuFdat);
                        break;
                    }
                }
                break;
            }
        }
        if (this.visible && ResourceLoader.huaiYuImage != null) {
            // Skip drawing when outside the visible camera area
            if (!BattleController.inBattle) {
                // The margins are 20 pixels left and right, none above and 70 below. For example,
                // with cameraY 100 and viewHeight 200 the hero is drawn for screenY from 100 to
                // 370.
                if (this.screenX < GameMap.cameraX - 20) {
                    return;
                }
                if (this.screenX > GameMap.cameraX + GameMap.viewWidth + 20) {
                    return;
                }
                if (this.screenY < GameMap.cameraY) {
                    return;
                }
                if (this.screenY > GameMap.cameraY + GameMap.viewHeight + 70) {
                    return;
                }
            }
            // Modes 0 and 9 go through drawBody, and modes 5 and 11 through drawEffect. Modes 1,
            // 2, 3 and 10 use the overlay draw in battle and the plain animated draw outside it.
            switch (this.getMode()) {
                case 0: {
                    this.drawBody(graphics);
                    break;
                }
                case 5: {
                    this.drawEffect(graphics);
                    break;
                }
                case 10: {
                    if (BattleController.inBattle) {
                        this.drawWithOverlay(graphics, this.getAction(), ResourceLoader.huaiYuImage, ResourceLoader.huaiYuPdat, ResourceLoader.huaiYuFdat, ResourceLoader.huaiYuMdat);
                        // hitEffectFrame picks the hit overlay frame. onUpdate keeps it below
                        // spHitMdat[0].length by resetting it there.
                        SoundManager.drawSpriteList(ResourceLoader.spHitImage, graphics, ResourceLoader.spHitFdat[ResourceLoader.spHitMdat[0][this.hitEffectFrame]], ResourceLoader.spHitPdat, this.pixelX, this.pixelY, 0, this.facing == 1);
                        break;
                    }
                    this.drawAnimated(graphics, this.getAction(), ResourceLoader.huaiYuImage, ResourceLoader.huaiYuPdat, ResourceLoader.huaiYuFdat, ResourceLoader.huaiYuMdat);
                    break;
                }
                case 2: {
                    if (BattleController.inBattle) {
                        this.drawWithOverlay(graphics, this.getAction(), ResourceLoader.huaiYuImage, ResourceLoader.huaiYuPdat, ResourceLoader.huaiYuFdat, ResourceLoader.huaiYuMdat);
                        break;
                    }
                    this.drawAnimated(graphics, this.getAction(), ResourceLoader.huaiYuImage, ResourceLoader.huaiYuPdat, ResourceLoader.huaiYuFdat, ResourceLoader.huaiYuMdat);
                    break;
                }
                case 1: {
                    if (BattleController.inBattle) {
                        this.drawWithOverlay(graphics, this.getAction(), ResourceLoader.huaiYuImage, ResourceLoader.huaiYuPdat, ResourceLoader.huaiYuFdat, ResourceLoader.huaiYuMdat);
                        break;
                    }
                    this.drawAnimated(graphics, this.getAction(), ResourceLoader.huaiYuImage, ResourceLoader.huaiYuPdat, ResourceLoader.huaiYuFdat, ResourceLoader.huaiYuMdat);
                    break;
                }
                case 3: {
                    if (BattleController.inBattle) {
                        this.drawWithOverlay(graphics, this.getAction(), ResourceLoader.huaiYuImage, ResourceLoader.huaiYuPdat, ResourceLoader.huaiYuFdat, ResourceLoader.huaiYuMdat);
                        break;
                    }
                    this.drawAnimated(graphics, this.getAction(), ResourceLoader.huaiYuImage, ResourceLoader.huaiYuPdat, ResourceLoader.huaiYuFdat, ResourceLoader.huaiYuMdat);
                    break;
                }
                case 9: {
                    this.drawBody(graphics);
                    break;
                }
                case 11: {
                    this.drawEffect(graphics);
                    break;
                }
            }
        }
    }

    /**
     * In battle this uses the overlay draw, outside battle the plain animated one, both with the
     * current action.
     */
    private void drawBody(final Graphics graphics) {
        if (BattleController.inBattle) {
            this.drawWithOverlay(graphics, this.getAction(), ResourceLoader.huaiYuImage, ResourceLoader.huaiYuPdat, ResourceLoader.huaiYuFdat, ResourceLoader.huaiYuMdat);
            return;
        }
        this.drawAnimated(graphics, this.getAction(), ResourceLoader.huaiYuImage, ResourceLoader.huaiYuPdat, ResourceLoader.huaiYuFdat, ResourceLoader.huaiYuMdat);
    }

    /**
     * A hidden hero does nothing at all. A visible follower first syncs with its leader, then the
     * mode switch picks this tick's pose.
     */
    public final void onUpdate() {
        if (!this.visible) {
            return;
        }
        if (HeroSprite.following && !BattleController.inBattle) {
            // In these story states the follower walks to its assigned target instead of replaying
            // the leader. The slot's column 0 is not -1 while occupied, and column 1 turns from 0
            // to 1 on arrival. The return skips the mode switch for these states.
            if ((StoryScript.getInstance().getState() >= 5 && StoryScript.getInstance().getState() <= 7) || StoryScript.getInstance().getState() == 23 || StoryScript.getInstance().getState() == 31) {
                if (GameState.partySlots[this.partySlot][0] != -1 && GameState.partySlots[this.partySlot][1] == 0) {
                    final boolean arrived = this.moveTo(this.walkTargetX, this.walkTargetY, false, false);
                    this.advanceWalk();
                    if (arrived) {
                        // On arrival both queues are cleared, so ordinary following later restarts
                        // from fresh positions.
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
            // Fallen (3) and cast (9) modes stop following, so the hero keeps its place while
            // those play.
            if (this.getMode() != 3 && this.getMode() != 9) {
                // Follow the linked sprite by replaying its queued positions
                if (this.leader.stepQueue.size() > 20 / MapSprite.offsetTable[0][0] - 1) {
                    final ActorEntry actorEntry = (ActorEntry)this.leader.stepQueue.poll();
                    this.setFacing(actorEntry.facing);
                    this.setMode(actorEntry.mode);
                    this.screenX = actorEntry.x;
                    this.screenY = actorEntry.y;
                    this.acting = actorEntry.moving;
                    // The hero records its own new position so that a sprite following it can
                    // replay it in turn.
                    this.stepQueue.addElement(new ActorEntry(this.facing, this.getMode(), this.screenX, this.screenY, this.acting));
                    // Finds the first party slot after index 1 whose column 0 is 3. If that slot
                    // is last, or the next one is empty, nobody trails the hero, so its queue is
                    // cleared rather than left to grow.
                    int i = 1;
                    while (i < GameState.partySlots.length) {
                        if (GameState.partySlots[i][0] != 3) {
                            ++i;
                        }
                        else {
                            if ((i + 1 < GameState.partySlots.length && GameState.partySlots[i + 1][0] == -1) || i + 1 >= GameState.partySlots.length) {
                                this.stepQueue.removeAllElements();
                                break;
                            }
                            break;
                        }
                    }
                }
                else {
                    // Too few queued steps means the leader has paused, so the hero idles.
                    this.setMode(0);
                }
            }
        }
        switch (this.getMode()) {
            case 0: {
                this.chooseIdlePose();
                break;
            }
            case 2: {
                this.advanceFrame();
                // Skill state 0 is a plain attack that follows the BattleController phase: 0
                // ready, 1 dash, 2 attack, 3 retreat. Skill state 1 is a cast chosen by facing.
                switch (this.getSkillState()) {
                    case 0: {
                        switch (BattleController.getInstance().phase) {
                            case 0: {
                                this.setAction(this.readyPoseSide);
                                break;
                            }
                            case 1: {
                                this.setAction(this.dashPose);
                                break;
                            }
                            case 2: {
                                // Once the frame passes the end of the attack animation it resets,
                                // and acting goes false to mark the action as done.
                                if (this.getFrame() >= ResourceLoader.huaiYuMdat[this.attackPoseSide].length) {
                                    this.resetFrame();
                                    this.acting = false;
                                }
                                this.setAction(this.attackPoseSide);
                                break;
                            }
                            case 3: {
                                this.setAction(this.retreatPose);
                                break;
                            }
                        }
                        break;
                    }
                    case 1: {
                        switch (this.facing) {
                            case 0: {
                                if (this.getFrame() >= ResourceLoader.huaiYuMdat[this.castPoseUp].length) {
                                    this.resetFrame();
                                    this.acting = false;
                                }
                                this.setAction(this.castPoseUp);
                                break;
                            }
                            case 1:
                            case 3: {
                                if (this.getFrame() >= ResourceLoader.huaiYuMdat[this.castPoseSide].length) {
                                    this.resetFrame();
                                    this.acting = false;
                                }
                                this.setAction(this.castPoseSide);
                                break;
                            }
                            case 2: {
                                if (this.getFrame() >= ResourceLoader.huaiYuMdat[this.castPoseDown].length) {
                                    this.resetFrame();
                                    this.acting = false;
                                }
                                this.setAction(this.castPoseDown);
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 1: {
                // Walking only advances the walk; the pose is left as it is.
                this.advanceWalk();
                break;
            }
            case 3: {
                this.advanceFrame();
                switch (this.facing) {
                    case 0: {
                        this.setAction(this.fallenPoseUp);
                        break;
                    }
                    case 1:
                    case 3: {
                        this.setAction(this.fallenPoseSide);
                        break;
                    }
                    case 2: {
                        this.setAction(this.fallenPoseDown);
                        break;
                    }
                }
                break;
            }
            case 9: {
                this.chooseCastPose();
                break;
            }
            case 10: {
                this.advanceFrame();
                // The hit overlay advances one frame per tick. When it runs out, the mode returns
                // to 0, but the rest of this tick still sets the hurt pose, and the next tick goes
                // back to idle.
                if (++this.hitEffectFrame >= ResourceLoader.spHitMdat[0].length) {
                    this.hitEffectFrame = 0;
                    this.setMode(0);
                }
                switch (this.facing) {
                    case 0: {
                        if (this.getFrame() >= ResourceLoader.huaiYuMdat[this.hurtPoseUp].length) {
                            this.resetFrame();
                            this.acting = false;
                        }
                        this.setAction(this.hurtPoseUp);
                        break;
                    }
                    case 1:
                    case 3: {
                        if (this.getFrame() >= ResourceLoader.huaiYuMdat[this.hurtPoseSide].length) {
                            this.resetFrame();
                        }
                        this.setAction(this.hurtPoseSide);
                        break;
                    }
                    case 2: {
                        if (this.getFrame() >= ResourceLoader.huaiYuMdat[this.hurtPoseDown].length) {
                            this.resetFrame();
                        }
                        this.setAction(this.hurtPoseDown);
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * The choice of idle pose uses GameState.inBattle, not BattleController.inBattle.
     */
    public final void chooseIdlePose() {
        this.advanceFrame();
        switch (this.facing) {
            case 0: {
                if (GameState.inBattle) {
                    this.setAction(this.readyPoseUp);
                    break;
                }
                this.setAction(this.standPoseUp);
                break;
            }
            case 1:
            case 3: {
                if (GameState.inBattle) {
                    // Integer threshold of 40% of max HP. For example, with maxHp 360 the limit is
                    // 144, so HP of 144 or less shows the weak pose.
                    if (this.getHp() <= this.getMaxHp() * 40 / 100) {
                        this.setAction(this.weakPose);
                        break;
                    }
                    this.setAction(this.readyPoseSide);
                    break;
                }
                else {
                    this.setAction(this.standPoseSide);
                    break;
                }
            }
            case 2: {
                if (GameState.inBattle) {
                    this.setAction(this.readyPoseDown);
                    break;
                }
                this.setAction(this.standPoseDown);
                break;
            }
        }
    }

    /**
     * Only picks the cast pose for the facing; the mode is not changed here.
     */
    public final void chooseCastPose() {
        this.advanceFrame();
        switch (this.facing) {
            case 0: {
                this.setAction(this.castPoseUp);
                break;
            }
            case 1:
            case 3: {
                this.setAction(this.castPoseSide);
                break;
            }
            case 2: {
                this.setAction(this.castPoseDown);
                break;
            }
        }
    }

    /**
     * Advances the door effect one tick. It runs spDoorMdat[0].length ticks in phase 0, 20 in
     * phase 1 and spDoorMdat[0].length in phase 2, then stays at phase 3, where calls do nothing.
     */
    public final void stepAnimation() {
        switch (this.doorPhase) {
            case 0: {
                ++this.effectStep;
                if (this.effectStep >= ResourceLoader.spDoorMdat[0].length) {
                    this.effectStep = 0;
                    this.doorPhase = 1;
                    break;
                }
                break;
            }
            case 1: {
                ++this.effectStep;
                if (this.effectStep >= 20) {
                    this.effectStep = 0;
                    this.doorPhase = 2;
                    break;
                }
                break;
            }
            case 2: {
                ++this.effectStep;
                if (this.effectStep >= ResourceLoader.spDoorMdat[0].length) {
                    this.effectStep = 0;
                    this.doorPhase = 3;
                    break;
                }
                break;
            }
        }
    }

    /**
     * Same timing as stepAnimation, but it hides the hero when phase 1 ends. paint's door switch
     * runs before its visibility check, so the closing door in phase 2 is still drawn.
     */
    public final void stepAnimationLoop() {
        switch (this.doorPhase) {
            case 0: {
                ++this.effectStep;
                if (this.effectStep >= ResourceLoader.spDoorMdat[0].length) {
                    this.effectStep = 0;
                    this.doorPhase = 1;
                    break;
                }
                break;
            }
            case 1: {
                ++this.effectStep;
                if (this.effectStep >= 20) {
                    this.effectStep = 0;
                    this.doorPhase = 2;
                    this.setVisible(false);
                    break;
                }
                break;
            }
            case 2: {
                ++this.effectStep;
                if (this.effectStep >= ResourceLoader.spDoorMdat[0].length) {
                    this.effectStep = 0;
                    this.doorPhase = 3;
                    break;
                }
                break;
            }
        }
    }

    /**
     * effectStep counts calls, and the attack ends once it reaches the frame count of the chosen
     * pose. For example, if that pose has 6 frames, the sixth call restores mode 0 and the idle
     * pose and resets the counter.
     */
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
        if (this.effectStep >= ResourceLoader.huaiYuMdat[this.getAction()].length) {
            this.setMode(0);
            this.chooseIdlePose();
            this.effectStep = 0;
        }
    }

    public final void advanceMode5() {
        // Lasts one tick per mode5Body entry, 15 ticks, before returning to idle.
        if (++this.effectStep >= this.mode5Body.length) {
            this.setMode(0);
            this.chooseIdlePose();
            this.effectStep = 0;
        }
    }

    private void drawEffect(final Graphics graphics) {
        // Guards against a leftover effectStep beyond the table, since drawEffect may run before
        // advanceMode5 resets the counter.
        if (this.effectStep >= this.mode5Body.length) {
            return;
        }
        // mode5Body entries serve as the hero frame drawn on each tick.
        this.drawStatic(graphics, this.mode5Body[this.effectStep], ResourceLoader.huaiYuImage, ResourceLoader.huaiYuPdat, ResourceLoader.huaiYuFdat);
        // mode5Effect holds 14 entries against 15 ticks, so the last tick draws only the hero
        // body.
        if (this.effectStep >= this.mode5Effect.length) {
            return;
        }
        this.drawAt(graphics, this.screenX, this.screenY, this.mode5Effect[this.effectStep], ResourceLoader.spImage, ResourceLoader.spPdat, ResourceLoader.spFdat);
    }
}
