package unnamed;

import java.util.Random;
import java.util.Vector;

public final class BattleController {
    private static BattleController instance = null;
    public static boolean drawingEnabled = false;
    public static boolean paused2 = false;
    private Random random = new Random();
    public static Vector playerUnits = null;
    public static Vector enemyUnits = null;
    /**
     * All per-slot arrays hold four entries. A side with more than four units throws on the fifth,
     * and the enclosing catch skips the rest of that loop along with the skill level-up.
     */
    public short[] actionGauges = new short[4];
    private short actionDelay = -1;
    public byte phase = 0;
    public short count = 0;
    public short actorIndex = -1;
    public short targetIndex = -1;
    public short cursorUnit = -1;
    private short casterIndex = -1;
    private short actionSlot = -1;
    /**
     * These flags mark which player slots the current action touched. enemyActive does the same
     * for enemies.
     */
    public boolean[] acted = new boolean[4];
    /**
     * This holds the HP change per player slot: negative for harm, positive for healing.
     * healAmount is its MP counterpart. damage2 and actionFlags are the enemy-side equivalents of
     * damage and critChance.
     */
    public short[] damage = new short[4];
    private short[] critChance = new short[4];
    public short[] healAmount = new short[4];
    private boolean[] enemyActive = new boolean[4];
    private short[] damage2 = new short[4];
    private short[] actionFlags = new short[4];
    private byte cycleIndex = 0;
    private short animationFrame;
    private byte animPhase = 0;
    private boolean autoPlay = false;

    /**
     * This advances the current animation by one frame and returns true on the call where the
     * frame count reaches the length of the spMdat entry chosen by animPhase. The count is
     * incremented before the compare, so an entry of length 1 finishes on the first call. Phases 0
     * to 10 then set cycleIndex to 2, and phases 30, 31 and 40 set phase to 1. Any other animPhase
     * always returns false while the short counter keeps growing.
     */
    private boolean advanceFrame() {
        this.animationFrame++;
        switch (animPhase) {
            case 0: {
                short frame = this.animationFrame;
                ResourceLoader.getInstance();
                if (frame >= ResourceLoader.spMdat[20].length) {
                    this.animationFrame = 0;
                    int nextCycle = 2;
                    BattleController battle = this;
                    cycleIndex = (byte) nextCycle;
                    System.gc();
                    return true;
                }
                break;
            }
            case 1: {
                short frame = this.animationFrame;
                ResourceLoader.getInstance();
                if (frame >= ResourceLoader.spMdat[19].length) {
                    this.animationFrame = 0;
                    int nextCycle = 2;
                    BattleController battle = this;
                    cycleIndex = (byte) nextCycle;
                    System.gc();
                    return true;
                }
                break;
            }
            case 2: {
                short frame = this.animationFrame;
                ResourceLoader.getInstance();
                if (frame >= ResourceLoader.spMdat[18].length) {
                    this.animationFrame = 0;
                    int nextCycle = 2;
                    BattleController battle = this;
                    cycleIndex = (byte) nextCycle;
                    System.gc();
                    return true;
                }
                break;
            }
            case 3: {
                short frame = this.animationFrame;
                ResourceLoader.getInstance();
                if (frame >= ResourceLoader.spMdat[13].length) {
                    this.animationFrame = 0;
                    int nextCycle = 2;
                    BattleController battle = this;
                    cycleIndex = (byte) nextCycle;
                    System.gc();
                    return true;
                }
                break;
            }
            case 4: {
                short frame = this.animationFrame;
                ResourceLoader.getInstance();
                if (frame >= ResourceLoader.spMdat[8].length) {
                    this.animationFrame = 0;
                    int nextCycle = 2;
                    BattleController battle = this;
                    cycleIndex = (byte) nextCycle;
                    System.gc();
                    return true;
                }
                break;
            }
            case 5: {
                short frame = this.animationFrame;
                ResourceLoader.getInstance();
                if (frame >= ResourceLoader.spMdat[16].length) {
                    this.animationFrame = 0;
                    int nextCycle = 2;
                    BattleController battle = this;
                    cycleIndex = (byte) nextCycle;
                    System.gc();
                    return true;
                }
                break;
            }
            case 6: {
                short frame = this.animationFrame;
                ResourceLoader.getInstance();
                if (frame >= ResourceLoader.spMdat[40].length) {
                    this.animationFrame = 0;
                    int nextCycle = 2;
                    BattleController battle = this;
                    cycleIndex = (byte) nextCycle;
                    System.gc();
                    return true;
                }
                break;
            }
            case 7: {
                short frame = this.animationFrame;
                ResourceLoader.getInstance();
                if (frame >= ResourceLoader.spMdat[17].length) {
                    this.animationFrame = 0;
                    int nextCycle = 2;
                    BattleController battle = this;
                    cycleIndex = (byte) nextCycle;
                    System.gc();
                    return true;
                }
                break;
            }
            case 8: {
                short frame = this.animationFrame;
                ResourceLoader.getInstance();
                if (frame >= ResourceLoader.spMdat[14].length) {
                    this.animationFrame = 0;
                    int nextCycle = 2;
                    BattleController battle = this;
                    cycleIndex = (byte) nextCycle;
                    System.gc();
                    return true;
                }
                break;
            }
            case 9: {
                short frame = this.animationFrame;
                ResourceLoader.getInstance();
                if (frame >= ResourceLoader.spMdat[23].length) {
                    this.animationFrame = 0;
                    int nextCycle = 2;
                    BattleController battle = this;
                    cycleIndex = (byte) nextCycle;
                    System.gc();
                    return true;
                }
                break;
            }
            case 10: {
                short frame = this.animationFrame;
                ResourceLoader.getInstance();
                if (frame >= ResourceLoader.spMdat[34].length) {
                    this.animationFrame = 0;
                    int nextCycle = 2;
                    BattleController battle = this;
                    cycleIndex = (byte) nextCycle;
                    System.gc();
                    return true;
                }
                break;
            }
            case 30: {
                short frame = this.animationFrame;
                ResourceLoader.getInstance();
                if (frame >= ResourceLoader.spMdat[30].length) {
                    this.animationFrame = 0;
                    phase = 1;
                    System.gc();
                    return true;
                }
                break;
            }
            case 31: {
                short frame = this.animationFrame;
                ResourceLoader.getInstance();
                if (frame >= ResourceLoader.spMdat[40].length) {
                    this.animationFrame = 0;
                    phase = 1;
                    System.gc();
                    return true;
                }
                break;
            }
            case 40: {
                short frame = this.animationFrame;
                ResourceLoader.getInstance();
                if (frame >= ResourceLoader.spMdat[16].length) {
                    this.animationFrame = 0;
                    phase = 1;
                    System.gc();
                    return true;
                }
                break;
            }
        }
        return false;
    }

    // 敌方单位攻击我方单位，计算我方受到的伤害
    private void computeSingleAttack() {
        // This resolves one enemy attack on the player slot actionSlot. Any exception, such as an
        // index of -1, a slot past the four-entry arrays, or a zero divisor, ends the step
        // silently and keeps whatever was already written.
        try {
            acted[actionSlot] = true;
            // A failed counter roll marks the slot with -100 as a miss. acted is set first, so a
            // missed slot is still flagged as touched. Across these arrays -100 means miss, 100
            // means crit, and 0 means a plain hit.
            if (!rollCounterHit(casterIndex, actionSlot)) {
                critChance[actionSlot] = -100;
                return;
            }
            int drainAmount = 0;
            int boosted = 0;
            int noDamage = 0;
            short bonusValue = 0;
            short debuffSix = 0;
            short debuffSeven = 0;
            // Only buff and debuff slots 0 and 1 are scanned. If the same buff id sits in both
            // slots, tickBuff runs once per slot. Buffs 6203 and 6041 zero the damage. Buff 6124
            // adds a drain of SkillSprite's getDef() times the 6124 row's percent, for example 50
            // * 20 / 100 = 10. Buff 6342 takes its bonus from HeroSprite's row.
            for (short slot = 0; slot < 2; slot++) {
                if (((BattleUnit) playerUnits.elementAt(actionSlot)).buffIds[slot] == 6203) {
                    noDamage = 1;
                    ((BattleUnit) playerUnits.elementAt(actionSlot)).tickBuff((short) 6203);
                }
                if (((BattleUnit) playerUnits.elementAt(actionSlot)).buffIds[slot] == 6124) {
                    short drainPercent = SkillSprite.getInstance().findSkillRow(6124)[1];
                    int attack;
                    drainAmount = (attack = SkillSprite.getInstance().getDef()) * drainPercent / 100;
                    ((BattleUnit) playerUnits.elementAt(actionSlot)).tickBuff((short) 6124);
                }
                if (((BattleUnit) playerUnits.elementAt(actionSlot)).buffIds[slot] == 6041) {
                    noDamage = 1;
                    ((BattleUnit) playerUnits.elementAt(actionSlot)).tickBuff((short) 6041);
                }
                if (((BattleUnit) playerUnits.elementAt(actionSlot)).buffIds[slot] == 6342) {
                    bonusValue = HeroSprite.getInstance().findSkillRow(6342)[1];
                }
                if (((BattleUnit) playerUnits.elementAt(actionSlot)).debuffIds[slot] == 6) {
                    debuffSix = unitTable[6][4];
                }
                if (((BattleUnit) playerUnits.elementAt(actionSlot)).debuffIds[slot] == 7) {
                    debuffSeven = unitTable[7][4];
                }
                if (((BattleUnit) playerUnits.elementAt(actionSlot)).buffIds[slot] == 100) {
                    boosted = 1;
                }
            }
            short critRate = (short) ((EnemyUnit) enemyUnits.elementAt(casterIndex)).critRate;
            short defenseDivisor = ((EnemyUnit) enemyUnits.elementAt(casterIndex)).defenseDivisor;
            int enemyDefense = ((EnemyUnit) enemyUnits.elementAt(casterIndex)).enemyDefense;
            int speed;
            int hitChance;
            // The hit chance falls as the defender's speed rises, scaled by the 6342 bonus minus
            // the debuff 6 and 7 penalties, cut to 75% and divided by the attacker's
            // defenseDivisor, with integer truncation at each step. For example, speed 40, no
            // bonus or penalty and divisor 1 give 40 * 100 / 100 * 75 / 100 = 30, so hitChance is
            // 70. It never drops below 25. A defenseDivisor of 0 throws, and the catch ends the
            // step with only the acted flag written.
            if ((hitChance = 100 - (speed = ((BattleUnit) playerUnits.elementAt(actionSlot)).getSpeed()) * (bonusValue + 100 - debuffSix - debuffSeven) / 100 * 75 / 100 / defenseDivisor) < 25) {
                hitChance = 25;
            }
            int half;
            int defense;
            int hitDamage;
            // Half of enemyDefense is kept and rollDie(6) adds a percentage of that half on top.
            // Odd defense loses a point: 81 gives half 40. With a roll of 10 that is 40 + 4 = 44,
            // and at hitChance 70 the hit is 44 * 70 / 100 = 30.
            if ((hitDamage = (defense = (half = enemyDefense / 2) + half * rollDie(6) / 100) * hitChance / 100) < 0) {
                hitDamage = 0;
            }
            if (randomIndex(100) < critRate) {
                critChance[actionSlot] = 100;
                hitDamage = hitDamage * 3 / 2;
            }
            // Damage to player slots is stored negative, and drainAmount shrinks it. A hit of 30
            // with a drain of 10 stores -20. If the drain exceeds the hit, the result is positive
            // and is clamped to 0 below, so the drain never heals. The short cast keeps only the
            // low 16 bits of the value.
            damage[actionSlot] = (short) -(hitDamage - drainAmount);
            if (damage[actionSlot] > 0) {
                damage[actionSlot] = 0;
            }
            if (noDamage != 0) {
                damage[actionSlot] = 0;
            }
            if (boosted != 0) {
                // Buff 100 keeps 20% of the damage, truncated toward zero: -46 becomes -9. This
                // runs after the clamp and the zeroing, so it only scales a real hit.
                damage[actionSlot] = (short) (damage[actionSlot] * 20 / 100);
            }
            // This check runs last so that stateCode 44 overrides everything above, including a
            // crit flag and drain. The player slot is still marked acted.
            if (GameState.stateCode == 44) {
                critChance[actionSlot] = 0;
                damage[actionSlot] = 0;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    // 技能6001：攻击单个敌方
    private void applyDamageToTarget() {
        // Skill power scales the actor's getDef() and then the target's resistance to
        // skillData[12]. Attack 120, power 150 and resistance 50 give 180, then 90. A negative
        // table power clamps to 0 here, unlike 6201, which takes the absolute value. A crit,
        // rolled against getEvade(), multiplies the result by 3 / 2 with truncation, so 31 becomes
        // 46.
        try {
            short[] skillData = ((BattleUnit) playerUnits.elementAt(actorIndex)).findSkillRow(6001);
            enemyActive[cursorUnit] = true;
            if (!rollDefenseHit(actorIndex, cursorUnit)) {
                actionFlags[cursorUnit] = -100;
            } else {
                int evade = ((BattleUnit) playerUnits.elementAt(actorIndex)).getEvade();
                int attack = ((BattleUnit) playerUnits.elementAt(actorIndex)).getDef();
                short resistance = getResistance(cursorUnit, skillData[12]);
                int base;
                int amount;
                if ((amount = (base = attack * skillData[1] / 100) * resistance / 100) < 0) {
                    amount = 0;
                }
                if (randomIndex(100) < evade) {
                    actionFlags[cursorUnit] = 100;
                    amount = amount * 3 / 2;
                }
                damage2[cursorUnit] = (short) -amount;
            }
            ((BattleUnit) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6001);
            // The delay is 48 scaled by the skill's percentage in skillData[7]: 75 gives 36, and 0
            // gives 0. Every skill sets this after levelUpSkill.
            actionDelay = (short) (48 * skillData[7] / 100);
            return;
        } catch (Exception e) {
            return;
        }
    }

    // 技能6011：攻击敌方全体
    private void applyAreaDamage() {
        // Only visible enemies are rolled and damaged. Hidden slots keep their previous array
        // values. Each target gets its own hit roll and crit roll.
        try {
            short[] skillData = ((BattleUnit) playerUnits.elementAt(actorIndex)).findSkillRow(6011);
            int evade = ((BattleUnit) playerUnits.elementAt(actorIndex)).getEvade();
            int attack = ((BattleUnit) playerUnits.elementAt(actorIndex)).getDef();
            for (short slot = 0; slot < enemyUnits.size(); slot++) {
                if (((BattleUnit) (EnemyUnit) enemyUnits.elementAt(slot)).visible) {
                    enemyActive[slot] = true;
                    if (!rollDefenseHit(actorIndex, slot)) {
                        actionFlags[slot] = -100;
                    } else {
                        short resistance = getResistance(slot, skillData[12]);
                        int base;
                        int amount;
                        if ((amount = (base = attack * skillData[1] / 100) * resistance / 100) < 0) {
                            amount = 0;
                        }
                        if (randomIndex(100) < evade) {
                            actionFlags[slot] = 100;
                            amount = amount * 3 / 2;
                        }
                        damage2[slot] = (short) -amount;
                    }
                }
            }
            ((BattleUnit) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6011);
            actionDelay = (short) (48 * skillData[7] / 100);
            return;
        } catch (Exception e) {
            return;
        }
    }

    // 技能6041：清除自身debuff并为自身添加状态
    private void applySelfEffect2() {
        // Debuffs are cleared before the buff is set, so the new state is not wiped by the clear.
        try {
            short[] skillData = ((BattleUnit) playerUnits.elementAt(actorIndex)).findSkillRow(6041);
            acted[actorIndex] = true;
            ((BattleUnit) playerUnits.elementAt(actorIndex)).clearDebuffs();
            ((BattleUnit) playerUnits.elementAt(actorIndex)).setBuff(skillData[0], (short) 1);
            ((BattleUnit) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6041);
            actionDelay = (short) (48 * skillData[7] / 100);
            return;
        } catch (Exception e) {
            return;
        }
    }

    // 技能6042：为自身添加状态
    private void applySelfBuff() {
        try {
            short[] skillData = ((BattleUnit) playerUnits.elementAt(actorIndex)).findSkillRow(6042);
            acted[actorIndex] = true;
            ((BattleUnit) playerUnits.elementAt(actorIndex)).setBuff(skillData[0], (short) Math.abs(skillData[2]));
            ((BattleUnit) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6042);
            actionDelay = (short) (48 * skillData[7] / 100);
            return;
        } catch (Exception e) {
            return;
        }
    }

    // 技能6002：只对种类为1000到1009的敌方生效
    private void applyStatusToTarget() {
        // The kind range is inclusive on both ends. Other kinds are only marked active, and the
        // skill still levels up. The value passed is |skillData[1]| * 12, for example 5 gives 60.
        try {
            short[] skillData = ((BattleUnit) playerUnits.elementAt(actorIndex)).findSkillRow(6002);
            enemyActive[cursorUnit] = true;
            if (((EnemyUnit) enemyUnits.elementAt(cursorUnit)).getKind() >= 1000 && ((EnemyUnit) enemyUnits.elementAt(cursorUnit)).getKind() <= 1009) {
                setValue(cursorUnit, (short) (Math.abs(skillData[1]) * 12), (short) 1);
            }
            ((BattleUnit) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6002);
            actionDelay = (short) (48 * skillData[7] / 100);
            return;
        } catch (Exception e) {
            return;
        }
    }

    // 技能6051：同时作用于选中的敌方和我方目标
    private void applyTargetDebuff() {
        // Either target index may be -1, and each write is guarded separately. One amount and a
        // single crit roll apply to both targets. There is no hit roll and no resistance.
        try {
            short[] skillData = ((BattleUnit) playerUnits.elementAt(actorIndex)).findSkillRow(6051);
            if (cursorUnit != -1) {
                enemyActive[cursorUnit] = true;
            }
            if (targetIndex != -1) {
                acted[targetIndex] = true;
            }
            int evade = ((BattleUnit) playerUnits.elementAt(actorIndex)).getEvade();
            int attack;
            int amount;
            if ((amount = (attack = ((BattleUnit) playerUnits.elementAt(actorIndex)).getDef()) * skillData[1] / 100) < 0) {
                amount = 0;
            }
            if (randomIndex(100) < evade) {
                if (cursorUnit != -1) {
                    actionFlags[cursorUnit] = 100;
                }
                if (targetIndex != -1) {
                    critChance[targetIndex] = 100;
                }
                amount = amount * 3 / 2;
            }
            if (cursorUnit != -1) {
                damage2[cursorUnit] = (short) -amount;
            }
            if (targetIndex != -1) {
                damage[targetIndex] = (short) -amount;
            }
            ((BattleUnit) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6051);
            actionDelay = (short) (48 * skillData[7] / 100);
            return;
        } catch (Exception e) {
            return;
        }
    }

    // 技能6121：为我方单体恢复
    private void applyRecovery() {
        // Targeting oneself also raises SkillSprite.finishFlag before anything else runs.
        try {
            if (targetIndex == actorIndex) {
                SkillSprite.finishFlag = true;
            }
            short[] skillData = ((BattleUnit) playerUnits.elementAt(actorIndex)).findSkillRow(6121);
            acted[targetIndex] = true;
            int evade = ((BattleUnit) playerUnits.elementAt(actorIndex)).getEvade();
            int attack;
            int amount;
            if ((amount = (attack = ((BattleUnit) playerUnits.elementAt(actorIndex)).getDef()) * skillData[1] / 100) < 0) {
                amount = 0;
            }
            if (randomIndex(100) < evade) {
                critChance[targetIndex] = 100;
                amount = amount * 3 / 2;
            }
            damage[targetIndex] = (short) amount;
            ((BattleUnit) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6121);
            actionDelay = (short) (48 * skillData[7] / 100);
            return;
        } catch (Exception e) {
            return;
        }
    }

    // 技能6122：清除我方单体debuff
    private void applyCureOnAlly() {
        try {
            short[] skillData = ((BattleUnit) playerUnits.elementAt(actorIndex)).findSkillRow(6122);
            acted[targetIndex] = true;
            ((BattleUnit) playerUnits.elementAt(targetIndex)).clearDebuffs();
            ((BattleUnit) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6122);
            actionDelay = (short) (48 * skillData[7] / 100);
            return;
        } catch (Exception e) {
            return;
        }
    }

    // 技能6123：只对生命值为0的我方单体生效，按比例恢复
    private void applyHealOverTime() {
        // Only a unit at exactly 0 HP gains anything, as a share of its maxima: maxHp 300 at 50%
        // gives 150. Any other target gets zeros written, so earlier amounts in those slots are
        // cleared.
        try {
            short[] skillData = ((BattleUnit) playerUnits.elementAt(actorIndex)).findSkillRow(6123);
            acted[targetIndex] = true;
            if (((BattleUnit) playerUnits.elementAt(targetIndex)).hp == 0) {
                int hpGain = ((BattleUnit) playerUnits.elementAt(targetIndex)).maxHp * skillData[1] / 100;
                int mpGain = ((BattleUnit) playerUnits.elementAt(targetIndex)).maxMp * skillData[2] / 100;
                damage[targetIndex] = (short) hpGain;
                healAmount[targetIndex] = (short) mpGain;
            } else {
                damage[targetIndex] = 0;
                healAmount[targetIndex] = 0;
            }
            ((BattleUnit) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6123);
            actionDelay = (short) (48 * skillData[7] / 100);
            return;
        } catch (Exception e) {
            return;
        }
    }

    // 技能6131：恢复我方全体存活单位
    private void applyGroupBuff() {
        try {
            short[] skillData = ((BattleUnit) playerUnits.elementAt(actorIndex)).findSkillRow(6131);
            int evade = ((BattleUnit) playerUnits.elementAt(actorIndex)).getEvade();
            int attack = ((BattleUnit) playerUnits.elementAt(actorIndex)).getDef();
            for (short slot = 0; slot < playerUnits.size(); slot++) {
                if (((BattleUnit) playerUnits.elementAt(slot)).hp > 0) {
                    acted[slot] = true;
                    int amount;
                    if ((amount = attack * skillData[1] / 100) < 0) {
                        amount = 0;
                    }
                    if (randomIndex(100) < evade) {
                        critChance[slot] = 100;
                        amount = amount * 3 / 2;
                    }
                    damage[slot] = (short) amount;
                }
            }
            ((BattleUnit) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6131);
            actionDelay = (short) (48 * skillData[7] / 100);
            return;
        } catch (Exception e) {
            return;
        }
    }

    // 技能6101：攻击单个敌方，不判定命中
    private void applyDrainDamage() {
        // Unlike 6001, there is no hit roll and no resistance, so the damage is attack times power
        // only.
        try {
            short[] skillData = ((BattleUnit) playerUnits.elementAt(actorIndex)).findSkillRow(6101);
            enemyActive[cursorUnit] = true;
            int evade = ((BattleUnit) playerUnits.elementAt(actorIndex)).getEvade();
            int attack;
            int amount;
            if ((amount = (attack = ((BattleUnit) playerUnits.elementAt(actorIndex)).getDef()) * skillData[1] / 100) < 0) {
                amount = 0;
            }
            if (randomIndex(100) < evade) {
                actionFlags[cursorUnit] = 100;
                amount = amount * 3 / 2;
            }
            damage2[cursorUnit] = (short) -amount;
            ((BattleUnit) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6101);
            actionDelay = (short) (48 * skillData[7] / 100);
            return;
        } catch (Exception e) {
            return;
        }
    }

    // 技能6111：为敌方全体添加状态
    private void applyAreaStatus() {
        try {
            short[] skillData = ((BattleUnit) playerUnits.elementAt(actorIndex)).findSkillRow(6111);
            for (short slot = 0; slot < enemyUnits.size(); slot++) {
                if (((BattleUnit) (EnemyUnit) enemyUnits.elementAt(slot)).visible) {
                    enemyActive[slot] = true;
                    if (!rollDefenseHit(actorIndex, slot)) {
                        actionFlags[slot] = -100;
                    } else {
                        // autoPlay is raised only when at least one target is hit. A miss on every
                        // target leaves it unchanged.
                        autoPlay = true;
                        ((EnemyUnit) enemyUnits.elementAt(slot)).applyValue(skillData[0], (short) Math.abs(skillData[2]));
                    }
                }
            }
            ((BattleUnit) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6111);
            actionDelay = (short) (48 * skillData[7] / 100);
            return;
        } catch (Exception e) {
            return;
        }
    }

    // 技能6124：为我方单体添加状态
    private void applyAllyEffect() {
        try {
            short[] skillData = ((BattleUnit) playerUnits.elementAt(actorIndex)).findSkillRow(6124);
            acted[targetIndex] = true;
            ((BattleUnit) playerUnits.elementAt(targetIndex)).setBuff(skillData[0], (short) Math.abs(skillData[2]));
            ((BattleUnit) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6124);
            actionDelay = (short) (48 * skillData[7] / 100);
            return;
        } catch (Exception e) {
            return;
        }
    }

    // 技能6125：为我方单体添加状态
    private void applyAllyBuff() {
        try {
            short[] skillData = ((BattleUnit) playerUnits.elementAt(actorIndex)).findSkillRow(6125);
            acted[targetIndex] = true;
            ((BattleUnit) playerUnits.elementAt(targetIndex)).setBuff(skillData[0], (short) Math.abs(skillData[2]));
            ((BattleUnit) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6125);
            actionDelay = (short) (48 * skillData[7] / 100);
            return;
        } catch (Exception e) {
            return;
        }
    }

    // 技能6132：作用于我方全体存活单位，施放者自身取负值
    private void resetAllCombatants() {
        // Every living ally gets its full maxHp and maxMp written, and then the caster's own
        // entries are overwritten with negatives: a caster with maxHp 200 stores -200. The delay
        // is set to -1 instead of being derived from the table.
        try {
            for (short slot = 0; slot < playerUnits.size(); slot++) {
                if (((BattleUnit) playerUnits.elementAt(slot)).hp > 0) {
                    acted[slot] = true;
                    ((BattleUnit) playerUnits.elementAt(slot)).clearDebuffs();
                    int hpValue = ((BattleUnit) playerUnits.elementAt(slot)).maxHp;
                    int mpValue = ((BattleUnit) playerUnits.elementAt(slot)).maxMp;
                    damage[slot] = (short) hpValue;
                    healAmount[slot] = (short) mpValue;
                    if (slot == actorIndex) {
                        damage[actorIndex] = (short) -hpValue;
                        healAmount[actorIndex] = (short) -mpValue;
                    }
                }
            }
            ((BattleUnit) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6132);
            actionDelay = -1;
            return;
        } catch (Exception e) {
            return;
        }
    }

    // 技能6201：攻击单个敌方
    private void applyMagicDamage() {
        // The absolute value of the power is used, so a negative table entry still deals damage.
        try {
            short[] skillData = ((BattleUnit) playerUnits.elementAt(actorIndex)).findSkillRow(6201);
            enemyActive[cursorUnit] = true;
            int evade = ((BattleUnit) playerUnits.elementAt(actorIndex)).getEvade();
            int attack = ((BattleUnit) playerUnits.elementAt(actorIndex)).getDef();
            if (!rollDefenseHit(actorIndex, cursorUnit)) {
                actionFlags[cursorUnit] = -100;
            } else {
                short resistance = getResistance(cursorUnit, skillData[12]);
                int base;
                int amount;
                if ((amount = (base = attack * Math.abs(skillData[1]) / 100) * resistance / 100) < 0) {
                    amount = 0;
                }
                if (randomIndex(100) < evade) {
                    actionFlags[cursorUnit] = 100;
                    amount = amount * 3 / 2;
                }
                damage2[cursorUnit] = (short) -amount;
            }
            ((BattleUnit) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6201);
            actionDelay = (short) (48 * skillData[7] / 100);
            return;
        } catch (Exception e) {
            return;
        }
    }

    // 技能6211：攻击敌方全体
    private void applyAreaMagicDamage() {
        try {
            short[] skillData = ((BattleUnit) playerUnits.elementAt(actorIndex)).findSkillRow(6211);
            int evade = ((BattleUnit) playerUnits.elementAt(actorIndex)).getEvade();
            int attack = ((BattleUnit) playerUnits.elementAt(actorIndex)).getDef();
            for (short slot = 0; slot < enemyUnits.size(); slot++) {
                if (((BattleUnit) (EnemyUnit) enemyUnits.elementAt(slot)).visible) {
                    enemyActive[slot] = true;
                    if (!rollDefenseHit(actorIndex, slot)) {
                        actionFlags[slot] = -100;
                    } else {
                        short resistance = getResistance(slot, skillData[12]);
                        int base;
                        int amount;
                        if ((amount = (base = attack * Math.abs(skillData[1]) / 100) * resistance / 100) < 0) {
                            amount = 0;
                        }
                        if (randomIndex(100) < evade) {
                            actionFlags[slot] = 100;
                            amount = amount * 3 / 2;
                        }
                        damage2[slot] = (short) -amount;
                    }
                }
            }
            ((BattleUnit) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6211);
            actionDelay = (short) (48 * skillData[7] / 100);
            return;
        } catch (Exception e) {
            return;
        }
    }

    // 技能6241：为自身添加状态，并按当前生命值比例扣除
    private void applySelfHealBoost() {
        // The buff duration is fixed at 3 and is applied before the cost. The cost is a share of
        // the caster's current HP: 80 HP at 25% stores -20.
        try {
            short[] skillData = ((BattleUnit) playerUnits.elementAt(actorIndex)).findSkillRow(6241);
            ((BattleUnit) playerUnits.elementAt(actorIndex)).setBuff(skillData[0], (short) 3);
            acted[actorIndex] = true;
            int currentHp;
            int amount = (currentHp = ((BattleUnit) playerUnits.elementAt(actorIndex)).hp) * Math.abs(skillData[2]) / 100;
            damage[actorIndex] = (short) -amount;
            ((BattleUnit) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6241);
            actionDelay = (short) (48 * skillData[7] / 100);
            return;
        } catch (Exception e) {
            return;
        }
    }

    // 技能6202：为单个敌方添加状态
    private void applyStatusOnTarget() {
        try {
            short[] skillData = ((BattleUnit) playerUnits.elementAt(actorIndex)).findSkillRow(6202);
            enemyActive[cursorUnit] = true;
            if (!rollDefenseHit(actorIndex, cursorUnit)) {
                actionFlags[cursorUnit] = -100;
            } else {
                // As with 6111, autoPlay is raised only when the hit succeeds.
                autoPlay = true;
                ((EnemyUnit) enemyUnits.elementAt(cursorUnit)).applyValue(skillData[0], (short) Math.abs(skillData[2]));
            }
            ((BattleUnit) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6202);
            actionDelay = (short) (48 * skillData[7] / 100);
            return;
        } catch (Exception e) {
            return;
        }
    }

}
