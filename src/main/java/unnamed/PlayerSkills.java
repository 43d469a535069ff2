/*
 * Manages one party member as a single lazily created map sprite. setup builds its stats, either
 * fresh at level 10 from growth formulas plus equipment or restored from saved party data, then
 * assigns pose numbers, places it as a follower or from an NPC table row, and loads or restores
 * its skill table. save and storeSkillStates copy the same stats and skill columns back into
 * GameState, so setup must have run before either is called. Each frame, onUpdate either replays
 * the leader's recorded steps or walks to a scripted target, then picks an action for the current
 * mode. paint draws that action from the lan image resources, with a hit effect in mode 10 and a
 * fixed body plus overlay in mode 11.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Party-member sprite kept as a single instance. Its persistent state lives in row 2 of
 * GameState.instance.partyStats and skillStates.
 */
public final class PlayerSkills extends MapSprite {
    /**
     * Created on the first getInstance call; hasInstance reads it without creating one.
     */
    private static PlayerSkills instance = null;
    /**
     * Set by applyLevel from GameState.scoreForLevel for the current level, or restored from save
     * column 5; only read back through getLevelExp and save.
     */
    private int levelExp = 0;
    /**
     * Cumulative experience. A fresh start sets it to cumulativeScore(level), otherwise it comes
     * from save column 6; setExp replaces it without changing the level or stats.
     */
    private int exp = 0;
    /**
     * Static, set true by setup when npcIdx is 100 and false otherwise. It decides whether
     * onUpdate trails the leader and blocks the map-26 skill grant for the follower.
     */
    public static boolean following;
    /**
     * Index into mode11Body and mode11Effect, advanced by advanceMode11 and reset to 0 after the
     * last step.
     */
    public byte effectStep = 0;
    /**
     * Seven values passed to refreshSkillText at the end of setup; this class never changes them.
     */
    private short[] baseStats = new short[]{50, 25, 30, 30, 30, 60, 60};
    /**
     * mode11Effect has 14 entries and mode11Body has 15. In mode 11 the last step, effectStep 14,
     * draws the body without the overlay frame.
     */
    private byte[] mode11Effect = new byte[]{88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100, 101};
    private byte[] mode11Body = new byte[]{2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
    
    /**
     * Loads this sprite's image data. paint draws nothing until ResourceLoader.lanImage is set.
     */
    private PlayerSkills() {
        ResourceLoader.getInstance().loadLan();
    }

    /**
     * Returns the one instance, building it (and loading its images) on the first call. setup must
     * still run before skillTable, stepQueue or the stats are used.
     */
    public static PlayerSkills getInstance() {
        if (instance == null) {
            instance = new PlayerSkills();
        }

        return instance;
    }

    /**
     * Lets callers test for the sprite without triggering the image load in the constructor.
     */
    public static boolean hasInstance() {
        return instance != null;
    }

    /**
     * npcIdx 100 makes this member a follower of the leader; any other value indexes NpcData,
     * whose columns 0, 1, 2/3 and 6 give role, sprite type, tile position and facing. Both paths
     * end by choosing an idle pose, loading or restoring skills and refreshing skill text.
     */
    public final void setup(int npcIdx) {
        // 初始化角色状态
        if (GameState.instance.freshStartLan) {
            // 重置为初始装备与等级
            DataManager inventory = DataManager.getInstance();
            // The equipment must be in place first, because the next lines read equippedSlots[10]
            // for weaponPower and applyLevel adds bonuses from slots 10 to 14.
            inventory.setEquipped((short)1106, (short)2);
            this.level = 10;
            // weaponPower is column 1 of the equipTable row chosen by equippedSlots[10][1]; it is
            // set directly and is not part of the item bonuses.
            this.weaponPower = DataManager.getInstance().equipTable[DataManager.getInstance().equippedSlots[10][1]][1];
            // Starts the fresh member's experience at the cumulative score GameState gives for
            // level 10.
            this.exp = GameState.instance.cumulativeScore(this.level);
            // applyLevel overwrites every derived stat, so hp and mp start full.
            this.applyLevel();
        } else {
            // 从存档恢复数值
            this.level = (short)GameState.instance.partyStats[2][0];
            this.maxHp = GameState.instance.partyStats[2][1];
            this.hp = GameState.instance.partyStats[2][2];
            this.maxMp = GameState.instance.partyStats[2][3];
            this.mp = GameState.instance.partyStats[2][4];
            this.levelExp = GameState.instance.partyStats[2][5];
            this.exp = GameState.instance.partyStats[2][6];
            this.weaponPower = (short)GameState.instance.partyStats[2][7];
            this.attackPower = (short)GameState.instance.partyStats[2][8];
            this.defensePower = (short)GameState.instance.partyStats[2][9];
            this.hitRating = (short)GameState.instance.partyStats[2][10];
            this.dodgeRating = (short)GameState.instance.partyStats[2][11];
            this.agility = (short)GameState.instance.partyStats[2][12];
            this.critChance = (short)GameState.instance.partyStats[2][13];
        }

        // Pose fields are action numbers into the lan animation data. Several up and down variants
        // are -1 and only side versions are given.
        this.label = "小岚";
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

        // 根据npcIdx配置玩家位置
        if (npcIdx == 100) {
            // Follower case. The sprite joins as role 2 and takes its position from a fixed story
            // spot or from the leader.
            following = true;
            this.setRoleId(2);
            this.setSpriteType((short)2);
            // 若在特定地图+位置编号，则使用该专属位置
            if (GameState.mapId == 14 && GameState.storyProgress == 1500) {
                // Scripted spots depend on both mapId and storyProgress. x is a map coordinate
                // converted to screen space by subtracting GameMap.originX, e.g. originX 200 gives
                // screenX 240; y is used as given.
                this.screenX = 440 - GameMap.originX;
                this.screenY = 224;
                this.setFacing((byte)0);
            } else if (GameState.mapId == 15 && GameState.storyProgress == 1600) {
                this.screenX = 930 - GameMap.originX;
                this.screenY = 290;
                this.setFacing((byte)1);
            } else if (GameState.mapId == 17 && GameState.storyProgress == 1800) {
                this.screenX = 430 - GameMap.originX;
                this.screenY = 230;
                this.setFacing((byte)0);
            } else if (GameState.mapId == 19 && GameState.storyProgress == 2000) {
                this.screenX = 290 - GameMap.originX;
                this.screenY = 120;
                this.setFacing((byte)1);
            } else if (GameState.mapId == 21 && GameState.storyProgress == 2100) {
                this.screenX = 300 - GameMap.originX;
                this.screenY = 94;
                this.setFacing((byte)3);
            } else if (GameState.mapId == 29 && GameState.storyProgress == 2500) {
                this.screenX = 480 - GameMap.originX;
                this.screenY = 204;
                this.setFacing((byte)1);
            } else {
                // With no scripted spot it appears on Player2's position and facing, so the trail
                // starts where the leader stands.
                this.screenX = Player2.getInstance().screenX;
                this.screenY = Player2.getInstance().screenY;
                this.setFacing(Player2.getInstance().facing);
            }

            // The tile is derived from the screen position just chosen; both tile helpers take y
            // before x.
            this.setTilePos(GameMap.computeTileX(this.screenY, this.screenX), GameMap.computeTileY(this.screenY, this.screenX));
            this.setMode(0);
            this.setVisible(true);
            // A new queue on every setup drops any old trail. onUpdate appends this sprite's own
            // steps here so another member can follow it.
            this.stepQueue = new EventQueue();
        } else {
            // 根据NPC数据设置位置与方向
            following = false;
            // NPC case: role, sprite type, tile and facing all come from the NpcData row npcIdx.
            this.setRoleId(NpcData.getNpcValue(npcIdx, 0));
            this.setSpriteType((short)NpcData.getNpcValue(npcIdx, 1));
            this.setTilePos(NpcData.getNpcValue(npcIdx, 2), NpcData.getNpcValue(npcIdx, 3));
            this.setFacing((byte)NpcData.getNpcValue(npcIdx, 6));
            this.setMode(0);
            this.setVisible(true);
            // 按地图隐藏
            if (GameState.mapId == 10) {
                this.setVisible(false);
            } else if (GameState.mapId == 26) {
                this.setVisible(false);
                // Map 26 re-equips and rebuilds stats with the same formulas as applyLevel, but
                // levelExp and exp are left as restored. Any change to the growth formulas must
                // be made in both places.
                DataManager inventory = DataManager.getInstance();
                inventory.setEquipped((short)1108, (short)2);
                inventory.setEquipped((short)1207, (short)2);
                inventory.setEquipped((short)1407, (short)2);
                inventory.setEquipped((short)1508, (short)2);
                this.weaponPower = DataManager.getInstance().equipTable[DataManager.getInstance().equippedSlots[10][1]][1];
                this.setAttackPower((short)(30 + (this.level - 1) * 12));
                this.setDefensePower((short)(10 + (this.level - 1) * 10));
                this.setHitRating((short)(20 + (this.level - 1)));
                this.setDodgeRating((short)(10 + (this.level - 1)));
                this.setAgility((short)10);
                this.setCritChance((short)5);
                this.setMaxHp(24 + (this.level - 1) * 24);
                this.setHp(24 + (this.level - 1) * 24);
                this.setMaxMp(8 + (this.level - 1) * 6);
                this.setMp(8 + (this.level - 1) * 6);
                this.addItemBonus(DataManager.getInstance().equippedSlots[10][0]);
                this.addItemBonus(DataManager.getInstance().equippedSlots[11][0]);
                this.addItemBonus(DataManager.getInstance().equippedSlots[12][0]);
                this.addItemBonus(DataManager.getInstance().equippedSlots[13][0]);
                this.addItemBonus(DataManager.getInstance().equippedSlots[14][0]);
            }
        }

        // Sets the action to match the facing just assigned before any skills are touched.
        this.chooseIdlePose();
        // freshStartLan is tested twice in this method, so it may only be cleared after the second
        // test. Clearing it earlier would restore skill states from the save instead of loading
        // fresh tables.
        if (GameState.instance.freshStartLan) {
            GameState.instance.freshStartLan = false;
            loadSkills("Skill_Lan.dat", "SkillInfo_Lan.dat");
        } else {
            // Restoring needs the tables loaded; they are loaded only when either one is still
            // null.
            if (this.skillTable == null || this.skillText == null) {
                loadSkills("Skill_Lan.dat", "SkillInfo_Lan.dat");
            }

            // 恢复技能状态
            for (int i = 0; i < this.skillTable.length; ++i) {
                // Columns 9 and 10 are the only per-skill state kept in the save. The loop runs
                // over skillTable.length, so skillStates[2] must have at least that many rows.
                this.skillTable[i][9] = GameState.instance.skillStates[2][i][0];
                this.skillTable[i][10] = GameState.instance.skillStates[2][i][1];
            }
        }

        // Runs after skill states are final, so the text reflects restored or freshly loaded
        // values.
        this.refreshSkillText(this.baseStats);

        // 第26图专属自动习得技能
        if (GameState.mapId == 26 && !following) {
            for (int i = 0; i < this.skillTable.length; ++i) {
                if (this.skillTable[i][0] == 6203 && this.skillTable[i][10] == 0) {
                    this.skillTable[i][10] = 1;
                    break;
                }
            }
        }
    }

    // 根据等级重新设置属性
    public final void applyLevel() {
        // Base stats grow linearly from level 1. Level 10 gives attack 30+9*12=138, defense
        // 10+9*10=100, hit 29, dodge 19, maxHp 24+9*24=240 and maxMp 8+9*6=62. hp and mp are set
        // to those maxima, so calling this also fully heals.
        this.levelExp = GameState.scoreForLevel(this.level);

        // 基础属性：随等级增长
        this.setAttackPower((short)(30 + (this.level - 1) * 12));
        this.setDefensePower((short)(10 + (this.level - 1) * 10));
        this.setHitRating((short)(20 + (this.level - 1)));
        this.setDodgeRating((short)(10 + (this.level - 1)));
        this.setAgility((short)10);
        this.setCritChance((short)5);
        this.setMaxHp(24 + (this.level - 1) * 24);
        this.setHp(24 + (this.level - 1) * 24);
        this.setMaxMp(8 + (this.level - 1) * 6);
        this.setMp(8 + (this.level - 1) * 6);

        // 装备栏属性加成
        this.addItemBonus(DataManager.getInstance().equippedSlots[10][0]);
        this.addItemBonus(DataManager.getInstance().equippedSlots[11][0]);
        this.addItemBonus(DataManager.getInstance().equippedSlots[12][0]);
        this.addItemBonus(DataManager.getInstance().equippedSlots[13][0]);
        this.addItemBonus(DataManager.getInstance().equippedSlots[14][0]);
    }

    // 从物品表行向属性添加加成
    private void addItemBonus(short itemId) {
        // Only attackPower, defensePower, hitRating, dodgeRating, agility and critChance receive item bonuses. Hp, mp and weaponPower are not
        // changed here.
        short[] equipData = DataManager.getInstance().getRow(itemId);
        this.attackPower += equipData[5];     // 防御偏移
        this.defensePower += equipData[2];     // 速度偏移
        this.hitRating += equipData[7];    // 幸运偏移
        this.dodgeRating += equipData[6];     // 魔力偏移
        this.agility += equipData[8];    // 暴击偏移
        this.critChance += equipData[9];   // 闪避偏移
    }

    // 保存状态到存档
    public final void save(boolean refill) {
        // With refill, hp and mp are refilled before being written, so the saved values are the
        // maxima.
        if (refill) {
            this.hp = this.maxHp;
            this.mp = this.maxMp;
        }
        // Same column layout setup reads back, 0 to 13; column 14 is always written as 0.
        GameState.instance.partyStats[2][0] = this.level;
        GameState.instance.partyStats[2][1] = this.maxHp;
        GameState.instance.partyStats[2][2] = this.hp;
        GameState.instance.partyStats[2][3] = this.maxMp;
        GameState.instance.partyStats[2][4] = this.mp;
        GameState.instance.partyStats[2][5] = this.levelExp;
        GameState.instance.partyStats[2][6] = this.exp;
        GameState.instance.partyStats[2][7] = this.weaponPower;
        GameState.instance.partyStats[2][8] = this.attackPower;
        GameState.instance.partyStats[2][9] = this.defensePower;
        GameState.instance.partyStats[2][10] = this.hitRating;
        GameState.instance.partyStats[2][11] = this.dodgeRating;
        GameState.instance.partyStats[2][12] = this.agility;
        GameState.instance.partyStats[2][13] = this.critChance;
        GameState.instance.partyStats[2][14] = 0;
    }

    // 将技能状态复制到存档
    public final void storeSkillStates() {
        // Inverse of the restore loop in setup. skillTable must already be loaded, and
        // skillStates[2] needs a row for each skill.
        for (int i = 0; i < this.skillTable.length; ++i) {
            GameState.instance.skillStates[2][i][0] = this.skillTable[i][9];
            GameState.instance.skillStates[2][i][1] = this.skillTable[i][10];
        }
    }

    public final int getLevelExp() {
        return this.levelExp;
    }

    /**
     * Only stores the number. levelExp and the stats stay as they are until applyLevel runs.
     */
    public final void setExp(int exp) {
        this.exp = exp;
    }

    public final int getExp() {
        return this.exp;
    }

    /**
     * Returns early when hidden or before the lan image exists. Outside battle it skips sprites
     * more than 20 px past either side of the view, above the camera top or more than 70 px below
     * the view bottom; with cameraX 100 and viewWidth 240, screenX 80 to 360 is drawn. In battle
     * nothing is culled.
     */
    public final void paint(Graphics g) {
        if (!this.visible) {
            return;
        }
        // 资源未加载时不绘制
        if (ResourceLoader.lanImage == null) {
            return;
        }
        // 视口剔除
        if (!BattleController.inBattle) {
            if (this.screenX < GameMap.getInstance().cameraX - 20) return;
            if (this.screenX > GameMap.getInstance().cameraX + GameMap.getInstance().viewWidth + 20) return;
            if (this.screenY < GameMap.getInstance().cameraY) return;
            if (this.screenY > GameMap.getInstance().cameraY + GameMap.getInstance().viewHeight + 70) return;
        }
        // Modes 0 and 9 go through paintSelf, and 1 to 3 repeat the same choice inline:
        // drawWithOverlay in battle, drawAnimated on the field. Modes other than 0 to 3, 9, 10 and
        // 11 draw nothing.
        switch (this.getMode()) {
            case 0:
                this.paintSelf(g);
                break;
            case 1:
                if (BattleController.inBattle) {
                    this.drawWithOverlay(g, this.getAction(), ResourceLoader.lanImage, ResourceLoader.lanPdat, ResourceLoader.lanFdat, ResourceLoader.lanMdat);
                } else {
                    this.drawAnimated(g, this.getAction(), ResourceLoader.lanImage, ResourceLoader.lanPdat, ResourceLoader.lanFdat, ResourceLoader.lanMdat);
                }
                break;
            case 2:
                if (BattleController.inBattle) {
                    this.drawWithOverlay(g, this.getAction(), ResourceLoader.lanImage, ResourceLoader.lanPdat, ResourceLoader.lanFdat, ResourceLoader.lanMdat);
                } else {
                    this.drawAnimated(g, this.getAction(), ResourceLoader.lanImage, ResourceLoader.lanPdat, ResourceLoader.lanFdat, ResourceLoader.lanMdat);
                }
                break;
            case 3:
                if (BattleController.inBattle) {
                    this.drawWithOverlay(g, this.getAction(), ResourceLoader.lanImage, ResourceLoader.lanPdat, ResourceLoader.lanFdat, ResourceLoader.lanMdat);
                } else {
                    this.drawAnimated(g, this.getAction(), ResourceLoader.lanImage, ResourceLoader.lanPdat, ResourceLoader.lanFdat, ResourceLoader.lanMdat);
                }
                break;
            case 9:
                this.paintSelf(g);
                break;
            case 10:
                if (BattleController.inBattle) {
                    this.drawWithOverlay(g, this.getAction(), ResourceLoader.lanImage, ResourceLoader.lanPdat, ResourceLoader.lanFdat, ResourceLoader.lanMdat);
                    // Adds the hit effect frame that spHitMdat row 0 gives for hitEffectFrame,
                    // mapped through spHitFdat, at pixelX/pixelY and mirrored when facing is 1.
                    SoundManager.drawSpriteList(ResourceLoader.spHitImage, g, ResourceLoader.spHitFdat[ResourceLoader.spHitMdat[0][this.hitEffectFrame]], ResourceLoader.spHitPdat, this.pixelX, this.pixelY, 0, this.facing == 1);
                } else {
                    this.drawAnimated(g, this.getAction(), ResourceLoader.lanImage, ResourceLoader.lanPdat, ResourceLoader.lanFdat, ResourceLoader.lanMdat);
                }
                break;
            case 11:
                // 绘制当前动画帧（若未超出数组范围）
                if (this.effectStep < this.mode11Body.length) {
                    // The mode11Body entry is used as the action index for drawStatic. Every
                    // entry is 2, so the body pose stays fixed while mode11Effect supplies the
                    // overlay.
                    byte actionIdx = this.mode11Body[this.effectStep];
                    this.drawStatic(g, actionIdx, ResourceLoader.lanImage, ResourceLoader.lanPdat, ResourceLoader.lanFdat);
                    if (this.effectStep < this.mode11Effect.length) {
                        int screenX = this.screenX;
                        int screenY = this.screenY;
                        // The overlay frame comes from the sp sheet, not the lan sheet, and is
                        // drawn at the sprite's screen position.
                        byte frameId = this.mode11Effect[this.effectStep];
                        this.drawAt(g, screenX, screenY, frameId, ResourceLoader.spImage, ResourceLoader.spPdat, ResourceLoader.spFdat);
                    }
                }
        }
    }

    /**
     * Shared by modes 0 and 9.
     */
    private void paintSelf(Graphics g) {
        if (BattleController.inBattle) {
            this.drawWithOverlay(g, this.getAction(), ResourceLoader.lanImage, ResourceLoader.lanPdat, ResourceLoader.lanFdat, ResourceLoader.lanMdat);
        } else {
            this.drawAnimated(g, this.getAction(), ResourceLoader.lanImage, ResourceLoader.lanPdat, ResourceLoader.lanFdat, ResourceLoader.lanMdat);
        }
    }

    /**
     * Hidden sprites skip all updates. A follower outside battle first trails or walks; only the
     * scripted-walk branch returns before the mode switch below.
     */
    public final void onUpdate() {
        if (!this.visible) {
            return;
        }
        // 跟随模式：剧情状态为5–7、23或31时自行移动到目标点，否则沿队首角色的轨迹移动
        if (following) {
            if (!BattleController.inBattle) {
                if ((StoryScript.getInstance().getState() < 5 || StoryScript.getInstance().getState() > 7) && StoryScript.getInstance().getState() != 23 && StoryScript.getInstance().getState() != 31) {
                    // Mode 3 skips trailing, so the follower stays where it is in that mode.
                    if (this.getMode() != 3) {
                        // The leader's queue must reach a minimum size before an entry is taken,
                        // which keeps the follower several steps behind. If offsetTable[0][0] is
                        // 4, the threshold is 20/4-1=4, so the follower moves only when at least 5
                        // steps are queued. That table entry must be nonzero.
                        if (this.leader.stepQueue.size() > 20 / MapSprite.offsetTable[0][0] - 1) {
                            // Replays the leader's recorded facing, mode, position and moving flag
                            // exactly.
                            ActorEntry entry = (ActorEntry) this.leader.stepQueue.poll();
                            this.setFacing(entry.facing);
                            this.setMode(entry.mode);
                            this.screenX = entry.x;
                            this.screenY = entry.y;
                            this.acting = entry.moving;
                            // Records its own step in turn, so the next party member can follow
                            // this one.
                            this.stepQueue.addElement(new ActorEntry(this.facing, this.getMode(), this.screenX, this.screenY, this.acting));
                            // Finds this member (id 2) among slots after the leader. If it is in
                            // the last slot, or the next slot is -1, nobody consumes its queue, so
                            // the queue is cleared to stop it growing.
                            for (int i = 1; i < GameState.partySlots.length; ++i) {
                                if (GameState.partySlots[i][0] == 2) {
                                    if (i + 1 < GameState.partySlots.length && GameState.partySlots[i + 1][0] == -1 || i + 1 >= GameState.partySlots.length) {
                                        this.stepQueue.removeAllElements();
                                    }
                                    break;
                                }
                            }
                        } else {
                            // A short leader queue means the leader has stopped, so the follower
                            // idles.
                            this.setMode(0);
                        }
                    }
                } else {
                    // 到达目标点后清空轨迹并标记该阶段完成
                    if (GameState.partySlots[this.partySlot][0] != -1 && GameState.partySlots[this.partySlot][1] == 0) {
                        // moveTo's result is treated as arrival, while advanceWalk animates every
                        // frame whether or not the sprite has arrived.
                        boolean moved = this.moveTo(this.walkTargetX, this.walkTargetY, false, false);
                        this.advanceWalk();
                        if (moved) {
                            // Both trails are cleared so that normal trailing does not replay
                            // steps recorded before the scripted walk.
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
            }
        }

        // 根据当前模式更新姿态
        switch (this.getMode()) {
            case 0:
                this.chooseIdlePose();
                break;
            case 1:
                this.advanceWalk();
                break;
            case 2:
                // In mode 2, skill state 0 is a plain attack whose action follows
                // BattleController.phase: 0 ready, 1 dash, 2 strike, 3 retreat. Skill state 1 is a
                // cast chosen by facing; any other skill state leaves the action unchanged.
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
                            case 2:
                                // In phase 2 the strike pose stops at its last frame. The frame
                                // resets and acting is cleared once the pose's frame count is
                                // reached.
                                if (this.getFrame() >= ResourceLoader.lanMdat[this.attackPoseSide].length) {
                                    this.resetFrame();
                                    this.acting = false;
                                }

                                this.setAction(this.attackPoseSide);
                                break;
                            case 3:
                                this.setAction(this.retreatPose);
                        }
                        break;
                    case 1:
                        switch (this.facing) {
                            case 0:
                                // Once the cast animation reaches its frame count, the frame
                                // resets and acting is cleared to signal the end of the cast.
                                if (this.getFrame() >= ResourceLoader.lanMdat[this.castPoseUp].length) {
                                    this.resetFrame();
                                    this.acting = false;
                                }

                                this.setAction(this.castPoseUp);
                                break;
                            case 1:
                            case 3:
                                if (this.getFrame() >= ResourceLoader.lanMdat[this.castPoseSide].length) {
                                    this.resetFrame();
                                    this.acting = false;
                                }

                                this.setAction(this.castPoseSide);
                                break;
                            case 2:
                                if (this.getFrame() >= ResourceLoader.lanMdat[this.castPoseDown].length) {
                                    this.resetFrame();
                                    this.acting = false;
                                }

                                this.setAction(this.castPoseDown);
                        }
                }
                break;
            case 3:
                // The fallen pose is set every frame with no reset check, so its frame keeps
                // advancing until the mode changes.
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
                }
                break;
            case 10:
                this.advanceFrame();
                // hitEffectFrame is advanced and wrapped here, before paint reads
                // spHitMdat[0][hitEffectFrame] in mode 10. This keeps the index inside that row, and
                // mode returns to 0 after one full pass.
                ++this.hitEffectFrame;
                if (this.hitEffectFrame >= ResourceLoader.spHitMdat[0].length) {
                    this.hitEffectFrame = 0;
                    this.setMode(0);
                }
                switch (this.facing) {
                    case 0:
                        // Facing 0 clears acting when the hurt animation wraps, while the side and
                        // down branches only reset the frame.
                        if (this.getFrame() >= ResourceLoader.lanMdat[this.hurtPoseUp].length) {
                            this.resetFrame();
                            this.acting = false;
                        }
                        this.setAction(this.hurtPoseUp);
                        break;
                    case 1:
                    case 3:
                        if (this.getFrame() >= ResourceLoader.lanMdat[this.hurtPoseSide].length) {
                            this.resetFrame();
                        }

                        this.setAction(this.hurtPoseSide);
                        break;
                    case 2:
                        if (this.getFrame() >= ResourceLoader.lanMdat[this.hurtPoseDown].length) {
                            this.resetFrame();
                        }

                        this.setAction(this.hurtPoseDown);
                }
        }
    }

    // 根据朝向与战斗状态设置空闲或攻击姿态
    public final void chooseIdlePose() {
        // The frame advances before the pose is chosen, so idle animations keep cycling on every
        // call. Battle state is read here from GameState.inBattle, while paint tests
        // BattleController.inBattle.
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
                    // Integer threshold of 40 % of max hp, e.g. maxHp 240 gives 96. At or below
                    // it, facing 1 or 3 in battle switches to weakPose.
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
    
    // 推进特殊动画帧，播完后恢复空闲姿态
    public final void advanceMode11() {
        // Steps the mode-11 animation. After mode11Body.length (15) steps it returns to mode 0
        // with an idle pose and restarts at frame 0.
        ++this.effectStep;
        if (this.effectStep >= this.mode11Body.length) {
            this.setMode(0);
            this.chooseIdlePose();
            // effectStep is reset after the mode change, so the next mode-11 run starts again at
            // the first body and overlay entries.
            this.effectStep = 0;
        }
    }
}
