package unnamed;

import java.util.Random;
import java.util.Vector;

public final class BattleController {
    // Singleton instance
    private static BattleController instance = null;
    public static boolean paused = false;
    public static boolean drawingEnabled = false;
    public static boolean paused2 = false;
   
    private Random random = new Random();
    public static Vector playerUnits = null;
    public static Vector enemyUnits = null;
    public short[] actionDelays = new short[4];
    public short[] actionGauges = new short[4];
    private short[] altValues = new short[4];
    private int[] accumulators = {0, 0, 0, 0};
    private short roundCounter = 0;
    public byte phase = 0;
    public short count = 0;
    public short menuIndex = 0;
    private short bestIndex = 0;
    public short actorIndex = -1;
    public short targetIndex = -1;
    public short cursorUnit = -1;
    public short attackType = 0;
    private short casterIndex = -1;
    private short actionSlot = -1;
    public boolean[] acted = new boolean[4];
    private short[] critChance = new short[4];
    private boolean[] enemyActive = new boolean[4];
    private short[] damage2 = new short[4];
    private short[] actionFlags = new short[4];
    public byte attackMode = 0;
    public static short battleStage = 0;
    private short lastTarget = -1;
    private byte state = 0;
    private byte cycleIndex = 0;
    public int[] damageDealt = new int[9];
    public int[] dropTable = new int[9];
    public boolean actionPending = false;
    private int bonusA = 0;
   
    private byte[] rowOrder = new byte[4];
    private byte layoutState = 0;

    // Handles battle menu input depending on the current menu state
    private void updateState() {
        // Any exception ends this update early. Some paths then skip clearKeys, so the same keys
        // are seen again on the next call.
        try {
            switch (this.state) {
                case 1: {
                    GameState.clearKeys();
                    return;
                }
                case 2: {
                    if (GameState.isKeyPressed(10) || GameState.isKeyPressed(4)) {
                        --this.menuIndex;
                        if (this.menuIndex < 0) {
                            this.menuIndex = 4;
                        }
                        // With battleStage nonzero, entry 4 is skipped. Moving back from 0 lands
                        // on 3, and moving forward from 3 wraps to 0, so entry 4 is reachable only
                        // when battleStage is 0.
                        if (battleStage != 0 && this.menuIndex == 4) {
                            this.menuIndex = 3;
                        }
                    }
                    if (GameState.isKeyPressed(12) || GameState.isKeyPressed(6)) {
                        ++this.menuIndex;
                        if (this.menuIndex > 4) {
                            this.menuIndex = 0;
                        }
                        if (battleStage != 0 && this.menuIndex == 4) {
                            this.menuIndex = 0;
                        }
                    }
                    if (GameState.isKeyPressed(14) || GameState.isKeyPressed(5) || GameState.isKeyPressed(17)) {
                        System.gc();
                        // Guards against selecting entry 4 when it is not allowed, in case
                        // menuIndex was already 4 when battleStage became nonzero.
                        if (this.menuIndex == 4 && battleStage != 0) {
                            GameState.clearKeys();
                            return;
                        }
                        // An exception inside the action leaves the state unchanged, but the keys
                        // are still cleared below.
                        try {
                            boolean restricted = false;
                            for (short i = 0; i < 2; ++i) {
                                if (((MapSprite)playerUnits.elementAt(this.actorIndex)).debuffIds[i] != 5) continue;
                                restricted = true;
                            }
                            // While debuff 5 is active only the first menu entry can be used
                            if (!restricted || this.menuIndex == 0) {
                                switch (this.menuIndex) {
                                    case 0: {
                                        this.damageDealt[0] = ((MapSprite)playerUnits.elementAt(this.actorIndex)).pixelX;
                                        this.dropTable[0] = ((MapSprite)playerUnits.elementAt(this.actorIndex)).pixelY;
                                        this.chooseTarget((short)40);
                                        this.phase = 0;
                                        this.state = 14;
                                        BattleController.clearFlags();
                                        break;
                                    }
                                    case 1: {
                                        this.actionPending = true;
                                        drawingEnabled = true;
                                        Dialog.skillMenuActive = true;
                                        this.state = 9;
                                        break;
                                    }
                                    case 2: {
                                        this.actionPending = true;
                                        this.cursorUnit = 0;
                                        // Starts the cursor on the first visible enemy. If none is
                                        // visible, the cursor stays at 0.
                                        for (short i = 0; i < enemyUnits.size(); ++i) {
                                            if (!((MapSprite)((ChaseEnemy)enemyUnits.elementAt((int)i))).visible) continue;
                                            this.cursorUnit = i;
                                            break;
                                        }
                                        BattleController.selectEntry(this.cursorUnit, 1);
                                        this.state = 4;
                                        break;
                                    }
                                    case 3: {
                                        this.actionPending = true;
                                        paused2 = true;
                                        Dialog.itemMenuActive = true;
                                        Dialog.itemMenuMode = 1;
                                        this.state = 8;
                                        break;
                                    }
                                    case 4: {
                                        GameState.pendingState = 30;
                                        GameState.current.setState(0);
                                        break;
                                    }
                                }
                            }
                        } catch (Exception exception) {
                            // empty catch block
                        }
                    }
                    GameState.clearKeys();
                    return;
                }
                case 3: {
                    GameState.clearKeys();
                    return;
                }
                case 4: {
                    if (GameState.isKeyPressed(10) || GameState.isKeyPressed(4) || GameState.isKeyPressed(11) || GameState.isKeyPressed(2)) {
                        // Moves to the previous visible enemy. If there is none, the cursor does
                        // not move. The clamp below only matters when the cursor started negative.
                        for (int i = this.cursorUnit - 1; i >= 0; --i) {
                            if (!((MapSprite)((ChaseEnemy)enemyUnits.elementAt((int)i))).visible) continue;
                            this.cursorUnit = (short)i;
                            break;
                        }
                        if (this.cursorUnit < 0) {
                            this.cursorUnit = 0;
                        }
                        BattleController.selectEntry(this.cursorUnit, 1);
                    }
                    if (GameState.isKeyPressed(12) || GameState.isKeyPressed(6) || GameState.isKeyPressed(13) || GameState.isKeyPressed(8)) {
                        // Moves to the next visible enemy. If there is none, the cursor does not
                        // move. The clamp below only pulls an out-of-range cursor back to the last
                        // index.
                        for (int i = this.cursorUnit + 1; i < enemyUnits.size(); ++i) {
                            if (!((MapSprite)((ChaseEnemy)enemyUnits.elementAt((int)i))).visible) continue;
                            this.cursorUnit = (short)i;
                            break;
                        }
                        if (this.cursorUnit >= enemyUnits.size()) {
                            this.cursorUnit = (short)(enemyUnits.size() - 1);
                        }
                        BattleController.selectEntry(this.cursorUnit, 1);
                    }
                    if (GameState.isKeyPressed(14) || GameState.isKeyPressed(5) || GameState.isKeyPressed(17)) {
                        System.gc();
                        this.actionPending = false;
                        BattleController.clearSelections();
                        BattleController.clearFlags();
                        ((MapSprite)playerUnits.elementAt(this.actorIndex)).setMode(2);
                        ((MapSprite)playerUnits.elementAt(this.actorIndex)).setSkillState((byte)0);
                        ((MapSprite)playerUnits.elementAt(this.actorIndex)).moving = true;
                        ((MapSprite)playerUnits.elementAt(this.actorIndex)).resetFrame();
                        try {
                            // Set before the hit roll so applyDamages sees this enemy as attacked
                            // on both hit and miss.
                            this.enemyActive[this.cursorUnit] = true;
                            if (!this.rollAttackHit(this.actorIndex, this.cursorUnit)) {
                                // Flag -100 marks a miss. applyDamages skips such enemies even
                                // though enemyActive is set.
                                this.actionFlags[this.cursorUnit] = -100;
                            } else {
                                short critBonus = (short)0;
                                short extraCrit = (short)0;
                                short damageBonus = (short)0;
                                short armorBreak = (short)0;
                                // Both status slots are scanned. If 6241 and 6441 are both
                                // present, the later write wins. Each matching buff except 6341 is
                                // consumed through tickBuff once per slot in which it appears.
                                for (short i = 0; i < 2; ++i) {
                                    if (((MapSprite)enemyUnits.elementAt(this.cursorUnit)).debuffIds[i] == 6202) {
                                        armorBreak = PlayerSkills.getInstance().getSkill((int)6202)[1];
                                    }
                                    if (((MapSprite)playerUnits.elementAt(this.actorIndex)).buffIds[i] == 6042) {
                                        damageBonus = Player2.getInstance().getSkill((int)6042)[1];
                                        ((MapSprite)playerUnits.elementAt(this.actorIndex)).tickBuff((short)6042);
                                    }
                                    if (((MapSprite)playerUnits.elementAt(this.actorIndex)).buffIds[i] == 6241) {
                                        critBonus = PlayerSkills.getInstance().getSkill((int)6241)[1];
                                        ((MapSprite)playerUnits.elementAt(this.actorIndex)).tickBuff((short)6241);
                                    }
                                    if (((MapSprite)playerUnits.elementAt(this.actorIndex)).buffIds[i] == 6341) {
                                        extraCrit = HeroSprite.getInstance().getSkill((int)6341)[1];
                                    }
                                    if (((MapSprite)playerUnits.elementAt(this.actorIndex)).buffIds[i] == 6441) {
                                        critBonus = HeroActor.getInstance().getSkill((int)6441)[1];
                                        ((MapSprite)playerUnits.elementAt(this.actorIndex)).tickBuff((short)6441);
                                    }
                                }
                                int evade = ((MapSprite)playerUnits.elementAt(this.actorIndex)).getEvade();
                                short level = ((MapSprite)playerUnits.elementAt(this.actorIndex)).getLevel();
                                int def = ((MapSprite)playerUnits.elementAt(this.actorIndex)).getDef();
                                int atk = ((MapSprite)playerUnits.elementAt(this.actorIndex)).getAtk();
                                int defense = ((ChaseEnemy)enemyUnits.elementAt(this.cursorUnit)).defense;
                                // Percentage of the damage that gets through the enemy's defense, at least 25
                                int hitPercent = 100 - defense * (100 - armorBreak) / 100 * 75 / 100 / level;
                                if (hitPercent < 25) {
                                    hitPercent = 25;
                                }
                                // Halving first truncates early. With def 50 and atk 120: 50/2 =
                                // 25, 25*120/100 = 30.
                                int baseDamage = def / 2 * atk / 100;
                                int rolledDamage = baseDamage + baseDamage * this.rollDie(6) / 100;
                                // With rolledDamage 30 and hitPercent 97, the damage is 30*97/100
                                // = 29. A damageBonus of 20 makes it 29*120/100 = 34. A
                                // damageBonus below -100 turns the result negative, and the next
                                // check catches that.
                                int totalDamage = rolledDamage * hitPercent / 100 * (damageBonus + 100) / 100;
                                if (totalDamage < 0) {
                                    totalDamage = 0;
                                }
                                // The crit chance in percent is the sum of evade and both crit
                                // bonuses. A crit sets flag 100 and multiplies by 1.5 with
                                // truncation, so 34 becomes 51.
                                if (this.randomIndex(100) < evade + critBonus + extraCrit) {
                                    this.actionFlags[this.cursorUnit] = 100;
                                    totalDamage = totalDamage * 3 / 2;
                                }
                                // The damage is stored negated because applyDamages passes it
                                // straight to addHp.
                                this.damage2[this.cursorUnit] = (short)(-totalDamage);
                            }
                        } catch (Exception exception) {
                            // empty catch block
                        }
                        // Reached even when the damage block threw, in which case damage2 for this
                        // enemy keeps its earlier value.
                        this.state = 6;
                    }
                    // Key 18 backs out of targeting to the main menu and clears the cursor and
                    // target.
                    if (GameState.isKeyPressed(18)) {
                        System.gc();
                        this.actionPending = false;
                        BattleController.clearSelections();
                        this.cursorUnit = -1;
                        this.targetIndex = -1;
                        this.state = 2;
                    }
                    GameState.clearKeys();
                    return;
                }
                case 5: {
                    if (GameState.isKeyPressed(10) || GameState.isKeyPressed(4) || GameState.isKeyPressed(11) || GameState.isKeyPressed(2)) {
                        // attackMode 2 targets the party through rowOrder. layoutState is the
                        // position in rowOrder, and targetIndex is the party index found there.
                        if (this.attackMode == 2) {
                            switch (((MapSprite)playerUnits.elementAt(this.actorIndex)).skillTable[this.attackType][0]) {
                                // Skill 6123 can step onto any slot, including units with no HP
                                // left.
                                case 6123: {
                                    int prev = this.layoutState - 1;
                                    if (prev < 0) break;
                                    this.layoutState = (byte)prev;
                                    this.targetIndex = (short)((int)this.rowOrder[this.layoutState]);
                                    break;
                                }
                                // Skill 6221 skips units with no HP and the caster itself. If no
                                // slot qualifies, the target stays where it was.
                                case 6221: {
                                    for (int idx = this.layoutState - 1; idx >= 0; --idx) {
                                        if (((MapSprite)playerUnits.elementAt((int)this.rowOrder[idx])).getHp() <= 0 || this.actorIndex == this.rowOrder[idx]) continue;
                                        this.layoutState = (byte)idx;
                                        this.targetIndex = (short)((int)this.rowOrder[this.layoutState]);
                                        break;
                                    }
                                    break;
                                }
                                // Any other skill skips only units with no HP.
                                default: {
                                    for (int idx = this.layoutState - 1; idx >= 0; --idx) {
                                        if (((MapSprite)playerUnits.elementAt((int)this.rowOrder[idx])).getHp() <= 0) continue;
                                        this.layoutState = (byte)idx;
                                        this.targetIndex = (short)((int)this.rowOrder[this.layoutState]);
                                        break;
                                    }
                                    break;
                                }
                            }
                            BattleController.selectEntry(this.targetIndex, 0);
                        } else {
                            for (int i = this.cursorUnit - 1; i >= 0; --i) {
                                if (!((MapSprite)((ChaseEnemy)enemyUnits.elementAt((int)i))).visible) continue;
                                this.cursorUnit = (short)i;
                                break;
                            }
                            if (this.cursorUnit < 0) {
                                this.cursorUnit = 0;
                            }
                            BattleController.selectEntry(this.cursorUnit, 1);
                        }
                    }
                    if (GameState.isKeyPressed(12) || GameState.isKeyPressed(6) || GameState.isKeyPressed(13) || GameState.isKeyPressed(8)) {
                        if (this.attackMode == 2) {
                            switch (((MapSprite)playerUnits.elementAt(this.actorIndex)).skillTable[this.attackType][0]) {
                                case 6123: {
                                    int next = this.layoutState + 1;
                                    // rowOrder has 4 slots, so layoutState stays within 0 to 3.
                                    if (next >= this.rowOrder.length) break;
                                    this.layoutState = (byte)next;
                                    this.targetIndex = (short)((int)this.rowOrder[this.layoutState]);
                                    break;
                                }
                                case 6221: {
                                    for (int idx = this.layoutState + 1; idx < this.rowOrder.length; ++idx) {
                                        if (((MapSprite)playerUnits.elementAt((int)this.rowOrder[idx])).getHp() <= 0 || this.actorIndex == this.rowOrder[idx]) continue;
                                        this.layoutState = (byte)idx;
                                        this.targetIndex = (short)((int)this.rowOrder[this.layoutState]);
                                        break;
                                    }
                                    break;
                                }
                                default: {
                                    for (int idx = this.layoutState + 1; idx < this.rowOrder.length; ++idx) {
                                        if (((MapSprite)playerUnits.elementAt((int)this.rowOrder[idx])).getHp() <= 0) continue;
                                        this.layoutState = (byte)idx;
                                        this.targetIndex = (short)((int)this.rowOrder[this.layoutState]);
                                        break;
                                    }
                                    break;
                                }
                            }
                            BattleController.selectEntry(this.targetIndex, 0);
                        } else {
                            for (int i = this.cursorUnit + 1; i < enemyUnits.size(); ++i) {
                                if (!((MapSprite)((ChaseEnemy)enemyUnits.elementAt((int)i))).visible) continue;
                                this.cursorUnit = (short)i;
                                break;
                            }
                            if (this.cursorUnit >= enemyUnits.size()) {
                                this.cursorUnit = (short)(enemyUnits.size() - 1);
                            }
                            BattleController.selectEntry(this.cursorUnit, 1);
                        }
                    }
                    if (GameState.isKeyPressed(14) || GameState.isKeyPressed(5) || GameState.isKeyPressed(17)) {
                        System.gc();
                        this.actionPending = false;
                        BattleController.clearSelections();
                        // Confirming resets cycleIndex and moves to state 10, which does not clear
                        // keys.
                        this.cycleIndex = 0;
                        this.state = 10;
                    }
                    // Key 18 returns to the skill menu in state 9 with no target selected.
                    if (GameState.isKeyPressed(18)) {
                        drawingEnabled = true;
                        Dialog.skillMenuActive = true;
                        BattleController.clearSelections();
                        this.cursorUnit = -1;
                        this.targetIndex = -1;
                        this.state = 9;
                        System.gc();
                    }
                    GameState.clearKeys();
                    return;
                }
                // States 8 and 9 return without clearing keys, so the pressed keys remain
                // available to other code in the same frame.
                case 8:
                case 9: {
                    return;
                }
                case 10: {
                    // Keys are not cleared in this state.
                    if (!GameState.isKeyPressed(14) && !GameState.isKeyPressed(5) && !GameState.isKeyPressed(17)) return;
                    System.gc();
                    return;
                }
                default: {
                    return;
                }
            }
        }
        catch (Exception exception) {
            return;
        }
    }

    /**
     * Target 0 sets delay and gauge to the same value together. Any other target writes only
     * altValues.
     */
    private void setValue(int index, short value, int target) {
        if (target == 0) {
            this.actionDelays[index] = value;
            this.actionGauges[index] = value;
        } else {
            this.altValues[index] = value;
        }
    }

    // Regenerates MP of living party members at a rate depending on their sprite type
    private void tickAccumulators() {
        try {
            ++this.roundCounter;
            if (this.roundCounter >= 480) {
                this.roundCounter = 0;
            }
            for (short i = 0; i < playerUnits.size(); ++i) {
                // Units in mode 3 get no regeneration. Mode 3 is also the mode applyDamages gives
                // an enemy at 0 HP.
                if (((MapSprite)playerUnits.elementAt(i)).getMode() == 3) continue;
                switch (((MapSprite)playerUnits.elementAt(i)).getSpriteType()) {
                    case 0: {
                        // roundCounter wraps at 480, which both 24 and 16 divide evenly, so the
                        // intervals stay regular across the wrap. It advances once per call, not
                        // once per member.
                        if (this.roundCounter % 24 != 0) break;
                        // Accumulators hold MP in hundredths. With mpRegen 35, the third tick
                        // reaches 105, grants 1 MP and keeps 5.
                        this.accumulators[0] += Player2.getInstance().mpRegen;
                        if (!(this.accumulators[0] / 100 > 0)) break;
                        ((MapSprite)playerUnits.elementAt(i)).addMp(this.accumulators[0] / 100);
                        this.accumulators[0] = this.accumulators[0] % 100;
                        break;
                    }
                    case 1: {
                        if (this.roundCounter % 16 != 0) break;
                        this.accumulators[1] += SkillSprite.getInstance().mpRegen;
                        if (!(this.accumulators[1] / 100 > 0)) break;
                        ((MapSprite)playerUnits.elementAt(i)).addMp(this.accumulators[1] / 100);
                        this.accumulators[1] = this.accumulators[1] % 100;
                        break;
                    }
                    case 2: {
                        if (this.roundCounter % 24 != 0) break;
                        this.accumulators[2] += PlayerSkills.getInstance().mpRegen;
                        if (!(this.accumulators[2] / 100 > 0)) break;
                        ((MapSprite)playerUnits.elementAt(i)).addMp(this.accumulators[2] / 100);
                        this.accumulators[2] = this.accumulators[2] % 100;
                        break;
                    }
                    case 3: {
                        if (this.roundCounter % 16 != 0) break;
                        this.accumulators[3] += HeroSprite.getInstance().mpRegen;
                        if (!(this.accumulators[3] / 100 > 0)) break;
                        ((MapSprite)playerUnits.elementAt(i)).addMp(this.accumulators[3] / 100);
                        this.accumulators[3] = this.accumulators[3] % 100;
                        break;
                    }
                    case 4: {
                        if (this.roundCounter % 24 != 0) break;
                        // Sprite types 2 and 4 share accumulators[2], and types 3 and 5 share
                        // accumulators[3]. When both members of a pair are alive, they feed and
                        // drain the same remainder.
                        this.accumulators[2] += HeroActor.getInstance().mpRegen;
                        if (!(this.accumulators[2] / 100 > 0)) break;
                        ((MapSprite)playerUnits.elementAt(i)).addMp(this.accumulators[2] / 100);
                        this.accumulators[2] = this.accumulators[2] % 100;
                        break;
                    }
                    case 5: {
                        if (this.roundCounter % 16 != 0) break;
                        this.accumulators[3] += AltSkillDb.getInstance().mpRegen;
                        if (!(this.accumulators[3] / 100 > 0)) break;
                        ((MapSprite)playerUnits.elementAt(i)).addMp(this.accumulators[3] / 100);
                        this.accumulators[3] = this.accumulators[3] % 100;
                    }
                }
            }
        } catch (Exception exception) {
            // empty catch block
        }
    }

    // Counts down debuff 5 on party members and debuff 6304 on enemies, clearing them when expired
    private static void decrementStatusTimers() {
        try {
            for (short i = 0; i < playerUnits.size(); ++i) {
                for (short j = 0; j < 2; ++j) {
                    // Only debuff 5 on party members counts down here. When it reaches exactly 0,
                    // the id is cleared and the turns are set to -1.
                    if (((MapSprite)playerUnits.elementAt((int)i)).debuffIds[j] != 5) continue;
                    ((MapSprite)playerUnits.elementAt((int)i)).debuffTurns[j]--;
                    if (((MapSprite)playerUnits.elementAt((int)i)).debuffTurns[j] != 0) continue;
                    ((MapSprite)playerUnits.elementAt((int)i)).debuffIds[j] = 0;
                    ((MapSprite)playerUnits.elementAt((int)i)).debuffTurns[j] = -1;
                }
            }
            for (int i2 = 0; i2 < enemyUnits.size(); ++i2) {
                for (short k = 0; k < 2; ++k) {
                    // On enemies, only debuff 6304 counts down, with the same reset rule as above.
                    if (((MapSprite)enemyUnits.elementAt(i2)).debuffIds[k] != 6304) continue;
                    ((MapSprite)enemyUnits.elementAt(i2)).debuffTurns[k]--;
                    if (((MapSprite)enemyUnits.elementAt(i2)).debuffTurns[k] != 0) continue;
                    ((MapSprite)enemyUnits.elementAt(i2)).debuffIds[k] = 0;
                    ((MapSprite)enemyUnits.elementAt(i2)).debuffTurns[k] = -1;
                }
            }
        }
        catch (Exception exception) {
            return;
        }
    }

    // Highlights one entry: side 0 is the party, any other value the enemies
    private static void selectEntry(int index, int side) {
        try {
            int i;
            if (side == 0) {
                // All bars on the chosen side are hidden first. An out-of-range index therefore
                // leaves every bar on that side hidden.
                for (i = 0; i < playerUnits.size(); ++i) {
                    ((MapSprite)playerUnits.elementAt(i)).setShowBar(false);
                }
                if (index >= 0 && index < playerUnits.size()) {
                    ((MapSprite)playerUnits.elementAt(index)).setShowBar(true);
                }
            } else {
                for (i = 0; i < enemyUnits.size(); ++i) {
                    ((ChaseEnemy)enemyUnits.elementAt(i)).setShowBar(false);
                }
                if (index < 0 || index >= enemyUnits.size()) {
                    return;
                }
                ((ChaseEnemy)enemyUnits.elementAt(index)).setShowBar(true);
            }
        } catch (Exception exception) {
            // empty catch block
        }
    }

    private static void selectUnit(int index, int side) {
        try {
            // Clears the selected mark on every party member, then marks only the given index. The
            // side argument is not read.
            for (int i = 0; i < playerUnits.size(); ++i) {
                ((MapSprite)playerUnits.elementAt(i)).setSelected(false);
            }
            if (index < 0 || index >= playerUnits.size()) {
                return;
            }
            ((MapSprite)playerUnits.elementAt(index)).setSelected(true);
        } catch (Exception exception) {
            // empty catch block
        }
    }

    /**
     * This method hides bars only. clearFlags clears the selected marks instead.
     */
    private static void clearSelections() {
        try {
            short s;
            for (s = 0; s < playerUnits.size(); ++s) {
                ((MapSprite)playerUnits.elementAt((int)s)).setShowBar(false);
            }
            for (s = 0; s < enemyUnits.size(); ++s) {
                ((ChaseEnemy)enemyUnits.elementAt((int)s)).setShowBar(false);
            }
        } catch (Exception exception) {
            // empty catch block
        }
    }

    public static void clearFlags() {
        try {
            short s;
            for (s = 0; s < playerUnits.size(); ++s) {
                ((MapSprite)playerUnits.elementAt((int)s)).setSelected(false);
            }
            for (s = 0; s < enemyUnits.size(); ++s) {
                ((ChaseEnemy)enemyUnits.elementAt((int)s)).setSelected(false);
            }
        } catch (Exception exception) {
            // empty catch block
        }
    }

    // Picks a party member index using a randomly chosen strategy (highest/lowest HP, highest/lowest speed, random, previous)
    private short chooseTarget(int value) {
        try {
            // bestIndex is the fallback for every strategy in which no unit qualifies.
            short s = this.bestIndex;
            int strategy = this.randomIndex(6);
            switch (strategy) {
                case 0: {
                    // Starting at 1 means only units with HP above 1 can win. If every living unit
                    // has 1 HP, the result is bestIndex.
                    int best = 1;
                    for (short i = 0; i < playerUnits.size(); ++i) {
                        int hp = ((MapSprite)playerUnits.elementAt(i)).getHp();
                        if (hp <= 0 || best >= hp) continue;
                        best = hp;
                        s = i;
                    }
                    break;
                }
                case 1: {
                    int best = -1;
                    for (short i = 0; i < playerUnits.size(); ++i) {
                        int hp = ((MapSprite)playerUnits.elementAt(i)).getHp();
                        if (hp <= 0) continue;
                        // -1 marks that no living unit has been seen yet, so the first living unit
                        // is taken before any comparison.
                        if (best == -1) {
                            best = hp;
                            s = i;
                            continue;
                        }
                        if (best <= hp) continue;
                        best = hp;
                        s = i;
                    }
                    break;
                }
                case 2: {
                    // Starting at 1 means only living units with speed above 1 can win. Otherwise
                    // the result is bestIndex.
                    int best = 1;
                    for (short i = 0; i < playerUnits.size(); ++i) {
                        int hp = ((MapSprite)playerUnits.elementAt(i)).getHp();
                        int spd = ((MapSprite)playerUnits.elementAt(i)).getSpd();
                        // The HP check happens before the speed comparison, so units with no HP
                        // are never chosen.
                        if (hp <= 0 || best >= spd) continue;
                        best = spd;
                        s = i;
                    }
                    break;
                }
                case 3: {
                    int best = -1;
                    for (short i = 0; i < playerUnits.size(); ++i) {
                        int hp = ((MapSprite)playerUnits.elementAt(i)).getHp();
                        int spd = ((MapSprite)playerUnits.elementAt(i)).getSpd();
                        if (hp <= 0) continue;
                        if (best == -1) {
                            best = spd;
                            s = i;
                            continue;
                        }
                        if (best <= spd) continue;
                        best = spd;
                        s = i;
                    }
                    break;
                }
                case 4: {
                    int pick;
                    // Redraws until the pick is a unit whose mode is not 3.
                    do {
                        pick = this.randomIndex(playerUnits.size());
                    } while (((MapSprite)playerUnits.elementAt(pick)).getMode() == 3);
                    s = (short)pick;
                    break;
                }
                case 5: {
                    s = this.bestIndex;
                    break;
                }
            }
            return s;
        } catch (Exception exception) {
            // Any exception falls back to index 0.
            return 0;
        }
    }

    // Applies the computed damage to every attacked visible enemy that was not missed
    private void applyDamages() {
        try {
            for (short i = 0; i < enemyUnits.size(); ++i) {
                // Skips enemies that are hidden, were not attacked this action, or were missed.
                if (!((MapSprite)((ChaseEnemy)enemyUnits.elementAt((int)i))).visible || !this.enemyActive[i] || this.actionFlags[i] == -100) continue;
                ((ChaseEnemy)enemyUnits.elementAt((int)i)).addHp((int)this.damage2[i]);

                // Only an HP of exactly 0 switches the enemy to mode 3.
                if (((ChaseEnemy)enemyUnits.elementAt((int)i)).hp != 0) continue;
                ((ChaseEnemy)enemyUnits.elementAt((int)i)).setMode(3);
            }
        }
        catch (RuntimeException runtimeException) {
            // Only RuntimeException is caught here, and its stack trace is printed.
            runtimeException.printStackTrace();
        }
    }

}
