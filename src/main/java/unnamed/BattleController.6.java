package unnamed;

import java.util.Random;
import java.util.Vector;

/**
 * Resolves one player skill per call. Player-side results go into acted and damage, indexed by
 * player unit. Enemy-side results go into enemyActive, damage2 and actionFlags, indexed by enemy
 * unit.
 */
public final class BattleController {

    public static  boolean   paused2          = false;

    private Random            random            = new Random();
               
    /**
     * Both lists stay null until assigned elsewhere. A skill method called before that throws and
     * does nothing past the failing line.
     */
    public static  Vector            playerUnits       = null;
    public static  Vector            enemyUnits        = null;
    
    private         short            actionDelay       = -1;
    public          short            count             = 0;
    public          short            actorIndex        = -1;
    public          short            targetIndex       = -1;
    public          short            cursorUnit    = -1;

    /**
     * All per-unit arrays hold 4 entries. A unit index of 4 or more throws, and the catch in each
     * skill method silently ends the action.
     */
    public          boolean          acted[]           = new boolean[4];
    public          short            damage[]          = new short[4];
    private         short            critChance[]  = new short[4];
  
    private         boolean          enemyActive[] = new boolean[4];
    private       short          damage2[]      = new short[4];
    
    private       short          actionFlags[] = new short[4];
    
    private       boolean        autoPlay    = false;

    private void applySelfHeal() {
        // Every exception is swallowed. Fields written before a failure keep their new values,
        // while levelUpSkill and actionDelay are skipped, so actionDelay keeps its previous value,
        // initially -1.
        try {
            short[] skill = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6221);
            acted[actorIndex] = true;
            // Heal is a percentage of the actor's hp. For example, hp 80 with skill[2] = 25 gives
            // 20, stored below as -20. Negative entries in damage are heals.
            int heal = (((MapSprite) playerUnits.elementAt(actorIndex)).hp * (short) Math.abs(skill[2])) / 100;
            damage[actorIndex] = (short) (-heal);
            acted[targetIndex] = true;
            if (((MapSprite) playerUnits.elementAt(targetIndex)).hp > 0) {
                int critical = ((MapSprite) playerUnits.elementAt(actorIndex)).getEvade();
                int shield = ((MapSprite) playerUnits.elementAt(actorIndex)).getDef();
                int shieldRaw = (shield * Math.abs(skill[1])) / 100;
                if (randomIndex(100) < critical) {
                    critChance[targetIndex] = (short) 100;
                    shield = (shieldRaw*(short) 3) / (short) 2;
                } else shield = shieldRaw;
                if (actorIndex != targetIndex) {
                    damage[targetIndex] = (short) shield;
                } else {
                    // When the actor targets itself, the shield is added onto the already negative
                    // heal entry. The two results then share one slot instead of the shield
                    // overwriting the heal.
                    damage[actorIndex] += (short) shield;
                }
            } else {
                damage[targetIndex] = 0;
            }
            ((MapSprite) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6221);
            // Delay scales 48 by skill[7] percent with integer division. For example, skill[7] =
            // 50 gives 24, and any value below 3 gives 0.
            actionDelay = (short) ((48 * skill[7]) / 100);
        } catch (Exception e) {
        }
    }
    
    private void applyPhysicalAttack() {
        try {
            // No hit roll here. This attack always lands, and the actor gains a buff of length 1
            // from skill[0].
            short[] skill = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6203);

            ((MapSprite) playerUnits.elementAt(actorIndex)).setBuff(skill[0], (short) 1);

            enemyActive[cursorUnit] = true;

            int critical = ((MapSprite) playerUnits.elementAt(actorIndex)).getEvade();

            int dmg = ((MapSprite) playerUnits.elementAt(actorIndex)).getDef();
            int dmgRaw = (dmg * Math.abs(skill[1])) / 100;
            
            int resist = getResistance(cursorUnit, skill[12]);
            dmg = (dmgRaw * resist) / 100;
            // A negative resistance would give negative damage, which would heal the enemy. It is
            // clamped to 0 instead.
            if (dmg < 0) {
                dmg = 0;
            }

            if (randomIndex(100) < critical) {
                actionFlags[cursorUnit] = 100;
                // A critical hit multiplies by 3/2 in integer math, so 7 becomes 10. The 100 in
                // actionFlags marks the crit, and -100 elsewhere marks a miss.
                dmg = (dmg*(short) 3) / (short) 2;
            }

            // Enemy results are stored negated, matching the sign used for player heals in damage.
            damage2[cursorUnit] = (short)(-dmg);

            ((MapSprite) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6203);
            actionDelay = (short) ((48 * skill[7]) / 100);
        } catch (Exception e) {
        }
    }

    private void applySingleAttack() {
        try {
            short[] skill = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6301);

            enemyActive[cursorUnit] = true;

            // check miss
            if (!rollDefenseHit(actorIndex, cursorUnit)) {
                actionFlags[cursorUnit] = -100;
            } else {
                // calc buff/crit
                short buff = 0;
                // Only the two buff slots are checked. If both hold 6341, the same bonus applies
                // once, not twice.
                for (short i = 0; i < 2; ++i) {
                    if (((MapSprite) playerUnits.elementAt(actorIndex)).buffIds[i] == (short) 6341) {
                        buff = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6341)[1];
                    }
                }

                int critical = ((MapSprite) playerUnits.elementAt(actorIndex)).getEvade();

                int dmg = ((MapSprite) playerUnits.elementAt(actorIndex)).getDef();
                int dmgRaw = (dmg * Math.abs(skill[2])) / 100;
                
                int resist = getResistance(cursorUnit, skill[12]);
                dmg = (dmgRaw * resist) / 100;
                if (dmg < 0) {
                    dmg = 0;
                }

                // For this skill, skill[1] is a crit bonus and skill[2] the power. Other attacks
                // use skill[1] as power and get no such bonus.
                if (randomIndex(100) < (critical+skill[1]+buff)) {
                    actionFlags[cursorUnit] = 100;
                    dmg = (dmg*(short) 3) / (short) 2;
                }

                damage2[cursorUnit] = (short)(-dmg);
            }

            ((MapSprite) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6301);
            actionDelay = (short) ((48 * skill[7]) / 100);
        } catch (Exception e) {
        }
    }
    
    private void applySelfBuff() {
        try
        {
            short[] skill = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6341);

            acted[actorIndex] = true;

            ((MapSprite) playerUnits.elementAt(actorIndex)).setBuff(skill[0], (short)Math.abs(skill[2]) );

            ((MapSprite) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6341);
            actionDelay = (short) ((48 * skill[7]) / 100);
        }
        catch(Exception e){}
    }
    
    private void applyAreaAttack() {
        try {
            short[] skill = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6311);
            // Area skills affect only enemies whose agility flag is set, each with its own hit,
            // resistance and crit roll.
            for (short i = 0; i < enemyUnits.size(); ++i) {
                if (((MapSprite) (ChaseEnemy) enemyUnits.elementAt(i)).agility) {

                    enemyActive[i] = true;

                    // check miss
                    if (!rollDefenseHit(actorIndex, i)) {
                        // A miss skips just this enemy. The loop goes on, and the skill still
                        // levels up afterwards.
                        actionFlags[i] = -100;
                        continue;
                    }
                    // calc buff/crit
                    short buff = 0;
                    for (short b = 0; b < 2; ++b) {
                        if (((MapSprite) playerUnits.elementAt(actorIndex)).buffIds[b] == (short) 6341) {
                            buff = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6341)[1];
                        }
                    }

                    int critical = ((MapSprite) playerUnits.elementAt(actorIndex)).getEvade();

                    int dmg = ((MapSprite) playerUnits.elementAt(actorIndex)).getDef();
                    int dmgRaw = (dmg * Math.abs(skill[2])) / 100;

                    int resist = getResistance(i, skill[12]);
                    dmg = (dmgRaw * resist) / 100;
                    if (dmg < 0) {
                        dmg = 0;
                    }

                    if (randomIndex(100) < (critical + skill[1] + buff)) {
                        actionFlags[i] = 100;
                        dmg = (dmg * (short) 3) / (short) 2;
                    }

                    damage2[i] = (short)(-dmg);
                }
            }
            ((MapSprite) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6311);
            actionDelay = (short) ((48 * skill[7]) / 100);
        } 
        catch(Exception e) {}
    }
    
    private void applySingleDebuff() {
        try {
            short[] skill = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6302);

            enemyActive[cursorUnit] = true;

            // check miss
            if (!rollDefenseHit(actorIndex, cursorUnit)) {
                actionFlags[cursorUnit] = -100;
            } else {
                // calc buff/crit
                short buff = 0;
                for (short i = 0; i < 2; ++i) {
                    if (((MapSprite) playerUnits.elementAt(actorIndex)).buffIds[i] == (short) 6341) {
                        buff = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6341)[1];
                    }
                }

                int critical = ((MapSprite) playerUnits.elementAt(actorIndex)).getEvade();

                int dmg = ((MapSprite) playerUnits.elementAt(actorIndex)).getDef();
                int dmgRaw = (dmg * Math.abs(skill[1])) / 100;

                int resist = getResistance(cursorUnit, skill[12]);
                dmg = (dmgRaw * resist) / 100;
                if (dmg < 0) {
                    dmg = 0;
                }

                if (randomIndex(100) < (critical + buff)) {
                    actionFlags[cursorUnit] = 100;
                    dmg = (dmg * (short) 3) / (short) 2;
                }

                damage2[cursorUnit] = (short)(-dmg);
            }

            ((MapSprite) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6302);
            actionDelay = (short) ((48 * skill[7]) / 100);
        } catch (Exception e) {
        }
    }

    private void applyAreaDebuff() {
        try {
            short[] skill = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6312);
            for (short i = 0; i < enemyUnits.size(); ++i) {
                if (((MapSprite) (ChaseEnemy) enemyUnits.elementAt(i)).agility) {

                    enemyActive[i] = true;

                    // check miss
                    if (!rollDefenseHit(actorIndex, i)) {
                        actionFlags[i] = -100;
                        continue;
                    }
                    // calc buff/crit
                    short buff = 0;
                    for (short b = 0; b < 2; ++b) {
                        if (((MapSprite) playerUnits.elementAt(actorIndex)).buffIds[b] == (short) 6341) {
                            buff = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6341)[1];
                        }
                    }

                    int critical = ((MapSprite) playerUnits.elementAt(actorIndex)).getEvade();

                    int dmg = ((MapSprite) playerUnits.elementAt(actorIndex)).getDef();
                    int dmgRaw = (dmg * Math.abs(skill[1])) / 100;

                    int resist = getResistance(i, skill[12]);
                    dmg = (dmgRaw * resist) / 100;
                    if (dmg < 0) {
                        dmg = 0;
                    }

                    if (randomIndex(100) < (critical + buff)) {
                        actionFlags[i] = 100;
                        dmg = (dmg * (short) 3) / (short) 2;
                    }

                    damage2[i] = (short)(-dmg);
                }
            }
            ((MapSprite) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6312);
            actionDelay = (short) ((48 * skill[7]) / 100);
        } 
        catch(Exception e) {}
    }
    
    private void applyDrainAttack() {
        try {
            short[] skill = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6303);

            enemyActive[cursorUnit] = true;

            int critical = ((MapSprite) playerUnits.elementAt(actorIndex)).getEvade();

            // dmg keeps the actor's getDef() value here because the self-heal below reuses it. The
            // hit itself uses the separate variable.
            int dmg = ((MapSprite) playerUnits.elementAt(actorIndex)).getDef();

            // check miss
            if (!rollDefenseHit(actorIndex, cursorUnit)) {
                actionFlags[cursorUnit] = -100;
            } else {
                // calc buff/crit
                short buff = 0;
                for (short i = 0; i < 2; ++i) {
                    if (((MapSprite) playerUnits.elementAt(actorIndex)).buffIds[i] == (short) 6341) {
                        buff = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6341)[1];
                    }
                }

                int resist = getResistance(cursorUnit, skill[12]);

                int dmgRaw = (dmg * Math.abs(skill[1])) / 100;
                int hit = (dmgRaw * resist) / 100;
                if (hit < 0) {
                    hit = 0;
                }

                if (randomIndex(100) < (critical + buff)) {
                    actionFlags[cursorUnit] = 100;
                    hit = (hit * (short) 3) / (short) 2;
                }

                damage2[cursorUnit] = (short)(-hit);
            }

            acted[actorIndex] = true;
            int heal = 0;

            // an active 6124 buff lowers the self-heal and replaces the defense it is based on
            short[] skill2 = null;
            for (short i = 0; i < 2; ++i) {
                if (((MapSprite) playerUnits.elementAt(actorIndex)).buffIds[i] == (short) 6124) {
                    skill2 = SkillSprite.getInstance().findSkillRow(6124);
                    dmg = SkillSprite.getInstance().getDef();
                    heal = (dmg * skill2[1]) / 100;
                    ((MapSprite) playerUnits.elementAt(actorIndex)).tickBuff((short) 6124);
                }
            }

            // The heal comes from the actor's own getDef() value, or from the SkillSprite value
            // when a 6124 buff replaced it above. It is scaled by skill[2] and then reduced, for
            // example 40 * 50 / 100 = 20, minus 10, giving a heal of 10. It is computed whether or
            // not the attack above hit.
            int shield = dmg;
            int shieldRaw = (shield * Math.abs(skill[2])) / 100;

            shield = shieldRaw;

            heal = shield - heal;
            // A reduction larger than the heal gives 0 rather than a negative heal, so a 6124 buff
            // can never turn the drain into self-damage.
            if (heal < 0) {
                heal = 0;
            }

            damage[actorIndex] = (short)(-heal);

            ((MapSprite) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6303);
            actionDelay = (short) ((48 * skill[7]) / 100);
        } catch (Exception e) {
        }
    }
    
    private void applyEnemyStatus() {
        try {
            short[] skill = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6304);

            enemyActive[cursorUnit] = true;

            // check miss
            if (!rollDefenseHit(actorIndex, cursorUnit)) {
                actionFlags[cursorUnit] = -100;
            } else {
                // autoPlay is set only when the status lands, not on a miss.
                autoPlay = true;
                ((ChaseEnemy) enemyUnits.elementAt(cursorUnit)).setDebuff((short) skill[0], (short) (Math.abs(skill[1]) * (short) 12));
            }
            ((MapSprite) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6304);
            actionDelay = (short) ((48 * skill[7]) / 100);
        } catch (Exception e) {
        }
    }

    private void applySelfEffect() {
        try {
            short[] skill = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6342);

            acted[actorIndex] = true;

            ((MapSprite) playerUnits.elementAt(actorIndex)).setBuff(skill[0], (short) Math.abs(skill[2] ));

            ((MapSprite) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6342);
            actionDelay = (short) ((48 * skill[7]) / 100);
        } 
        catch(Exception e) {}
    }
    
    private void applyEnemyEffect() {
        try {
            short[] skill = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6305);

            enemyActive[cursorUnit] = true;

            // check miss
            if (!rollDefenseHit(actorIndex, cursorUnit)) {
                actionFlags[cursorUnit] = -100;
            } else {
                ((ChaseEnemy) enemyUnits.elementAt(cursorUnit)).setDebuff((short) skill[0], (short) 0);

                short buff = 0;
                for (short i = 0; i < 2; ++i) {
                    if (((MapSprite) playerUnits.elementAt(actorIndex)).buffIds[i] == (short) 6341) {
                        buff = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6341)[1];
                    }
                }

                int critical = ((MapSprite) playerUnits.elementAt(actorIndex)).getEvade();

                // Unlike the other attacks, this damage is not scaled by the target's resistance.
                int dmg = ((MapSprite) playerUnits.elementAt(actorIndex)).getDef();
                int dmgRaw = (dmg * Math.abs(skill[2])) / 100;
                dmg = dmgRaw;
                if (dmg < 0) {
                    dmg = 0;
                }

                if (randomIndex(100) < (critical + buff)) {
                    actionFlags[cursorUnit] = 100;
                    dmg = (dmg * (short) 3) / (short) 2;
                }

                damage2[cursorUnit] = (short)(-dmg);
            }
            ((MapSprite) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6305);
            actionDelay = (short) ((48 * skill[7]) / 100);
        } catch (Exception e) {
        }
    }
    
    private void applySingleMagic() {
        try {
            short[] skill = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6401);

            enemyActive[cursorUnit] = true;

            int critical = ((MapSprite) playerUnits.elementAt(actorIndex)).getEvade();

            int dmg = ((MapSprite) playerUnits.elementAt(actorIndex)).getDef();

            // check miss
            if (!rollDefenseHit(actorIndex, cursorUnit)) {
                actionFlags[cursorUnit] = -100;
            } else {
                int resist = getResistance(cursorUnit, skill[12]);

                int dmgRaw = (dmg * Math.abs(skill[1])) / 100;
                dmg = (dmgRaw * resist) / 100;
                if (dmg < 0) {
                    dmg = 0;
                }

                // Magic crits use only the getEvade() value, with no 6341 bonus.
                if (randomIndex(100) < critical) {
                    actionFlags[cursorUnit] = 100;
                    dmg = (dmg * (short) 3) / (short) 2;
                }

                damage2[cursorUnit] = (short)(-dmg);
            }
            
            ((MapSprite) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6401);
            actionDelay = (short) ((48 * skill[7]) / 100);
        } catch (Exception e) {
        }
    }
    
    private void applyAreaMagic() {
        try {
            short[] skill = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6411);

            int critical = ((MapSprite) playerUnits.elementAt(actorIndex)).getEvade();

            // The base value is read once, before the loop, and every enemy hit in the loop uses
            // it.
            int dmg = ((MapSprite) playerUnits.elementAt(actorIndex)).getDef();

            for (short i = 0; i < enemyUnits.size(); ++i) {
                if (((MapSprite) (ChaseEnemy) enemyUnits.elementAt(i)).agility) {

                    enemyActive[i] = true;

                    // check miss
                    if (!rollDefenseHit(actorIndex, i)) {
                        actionFlags[i] = -100;
                        continue;
                    }

                    int resist = getResistance(i, skill[12]);

                    int dmgRaw = (dmg * Math.abs(skill[1])) / 100;
                    int hit = (dmgRaw * resist) / 100;
                    if (hit < 0) {
                        hit = 0;
                    }

                    if (randomIndex(100) < critical) {
                        actionFlags[i] = 100;
                        hit = (hit * (short) 3) / (short) 2;
                    }
                    
                    damage2[i] = (short)(-hit);
                }
            }

            ((MapSprite) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6411);
            actionDelay = (short) ((48 * skill[7]) / 100);
        } 
        catch(Exception e) {}
    }
    
    private void applySelfShield() {
        try
        {
            short[] skill = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6441);

            acted[actorIndex] = true;

            ((MapSprite) playerUnits.elementAt(actorIndex)).setBuff((short)skill[0], (short) 3);

            ((MapSprite) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6441);
            actionDelay = (short) ((48 * skill[7]) / 100);
        }
        catch(Exception e){}
    }
}
