package unnamed;
import java.util.Vector;

/**
 * Resolves enemy skills against the player party. Per-slot results go into the four-entry arrays
 * below, indexed by the unit's position in playerUnits.
 */
public final class BattleController {

    // Static fields
    private static BattleController instance = null;
    public static boolean drawingEnabled = false;
    /**
     * Elements are cast to MapSprite when read in applySkill, and their position is the slot used
     * by the per-slot arrays.
     */
    public static Vector playerUnits = null;
    /**
     * Elements are cast to ChaseEnemy when read in applySkill, using casterIndex as the position.
     */
    public static Vector enemyUnits = null;

    // Instance fields
    public short[] actionDelays = new short[4];
    public short[] actionGauges = new short[4];
    private short[] altValues = new short[4];
    /**
     * Holds -1 until a skill sets it to 48 scaled by that skill's column 5 percentage.
     */
    private short actionDelay = -1;
    /**
     * Entries 0-3 pair with actionDelays and entries 4-7 with actionGauges for the same slot.
     */
    private short[] queuedInputs = new short[8];
    public byte phase = 0;
    public short count = 0;
    /**
     * Holds -1 until a caster is chosen, and must index enemyUnits when a skill is applied.
     */
    private short casterIndex = -1;
    /**
     * Holds -1 until a target is chosen, and must be 0-3 for single-target skills.
     */
    private short actionSlot = -1;
    /**
     * Set for every target a skill reaches, including those whose defense roll fails.
     */
    public boolean[] acted = new boolean[4];
    /**
     * Holds 0 or a negative amount of damage taken, never a positive value.
     */
    public short[] damage = new short[4];
    /**
     * Used as a per-slot result marker rather than a rate: 100 after a crit, -100 after a failed
     * defense roll, 0 under state 44.
     */
    private short[] critChance = new short[4];
    public int actionCount = 0;
    private byte[] rowOrder = new byte[4];

    // Skills 0-7 hit the selected player unit, skills 8-13 hit every living player unit.
    private void applySkill(int skillId) {
        int enemyCritRate, enemyPower, dmgVariance, finalDamage;
        boolean isWinding, isShielded;
        short buffIdx, weaknessDefRow;

        // Each case reads the unitTable row equal to its skillId. A skillId outside 0-13 matches
        // no case and changes nothing.
        switch (skillId) {
            case 0:
                try {
                    // acted is set before the roll, so the target counts as acted even when the
                    // roll fails.
                    acted[actionSlot] = true;
                    // casterIndex indexes enemyUnits and actionSlot indexes playerUnits, and both
                    // must be set before this runs. If anything in a case throws, the catch ends
                    // that case and actionDelay keeps its previous value.
                    enemyCritRate = ((ChaseEnemy) enemyUnits.elementAt(casterIndex)).critChance;
                    enemyPower = ((ChaseEnemy) enemyUnits.elementAt(casterIndex)).strength;

                    // When rollDefenseCounter returns false, the target gets the -100 marker and
                    // no damage is computed. damage[actionSlot] keeps whatever value it already
                    // held.
                    if (!rollDefenseCounter(casterIndex, actionSlot)) {
                        critChance[actionSlot] = (short) -100;
                    } else {
                        isShielded = false;
                        isWinding = false;
                        int windingBonus = 0;
                        // Only the first two buff slots are examined. A buff id found in both
                        // slots goes to tickBuff twice, and a second 6124 overwrites windingBonus
                        // rather than adding to it.
                        for (buffIdx = 0; buffIdx < 2; buffIdx++) {
                            // Each matching buff is passed to tickBuff as soon as it is found,
                            // even when a later step zeroes the hit or state 44 cancels it.
                            if (((MapSprite) playerUnits.elementAt(actionSlot)).buffIds[buffIdx] == 6203) {
                                isWinding = true;
                                ((MapSprite) playerUnits.elementAt(actionSlot)).tickBuff((short) 6203);
                            }
                            if (((MapSprite) playerUnits.elementAt(actionSlot)).buffIds[buffIdx] == 6124) {
                                short[] skillBonus = SkillSprite.getInstance().getItemBonus(6124);
                                // Column 1 of the 6124 item bonus is taken as a percentage of the
                                // skill power. A bonus of 40 with power 50 gives 20.
                                windingBonus = skillBonus[1] * SkillSprite.getInstance().getSkillPower() / 100;
                                ((MapSprite) playerUnits.elementAt(actionSlot)).tickBuff((short) 6124);
                            }
                            if (((MapSprite) playerUnits.elementAt(actionSlot)).buffIds[buffIdx] == 6041) {
                                isWinding = true;
                                ((MapSprite) playerUnits.elementAt(actionSlot)).tickBuff((short) 6041);
                            }
                            // Buff 100 is only read here and is never passed to tickBuff, so it
                            // stays in place after the hit.
                            if (((MapSprite) playerUnits.elementAt(actionSlot)).buffIds[buffIdx] == 100) {
                                isShielded = true;
                            }
                        }

                        // Column 3 of the skill's row feeds getHitBonus, while column 4 scales
                        // strength below.
                        short weakMod = getHitBonus(actionSlot, unitTable[0][3]);
                        weaknessDefRow = unitTable[0][4];
                        // Scales the caster's strength by the percentage in column 4 of this
                        // skill's row. Math.abs makes a negative entry scale the same as a
                        // positive one. Strength 80 with 150 gives 120.
                        dmgVariance = enemyPower * Math.abs(weaknessDefRow) / 100;
                        // weakMod from getHitBonus is a further percentage. 120 with 50 gives 60.
                        finalDamage = dmgVariance * weakMod / 100;
                        // Keeps the hit non-negative before the crit multiplier and the bonus are
                        // applied.
                        if (finalDamage < 0) finalDamage = 0;

                        // A roll below the caster's critChance counts as a critical hit. The 3/2
                        // factor truncates, so 41 becomes 61.
                        if (randomInt(100) < enemyCritRate) {
                            critChance[actionSlot] = (short) 100;
                            finalDamage = finalDamage * 3 / 2;
                        }
                        // The stored damage is the negated hit after windingBonus is taken off. A
                        // hit of 30 with a bonus of 10 stores -20.
                        damage[actionSlot] = (short) -(finalDamage - windingBonus);
                        // A bonus larger than the hit would make the value positive. It is clamped
                        // to 0, so this path never raises hp.
                        if (damage[actionSlot] > 0) damage[actionSlot] = 0;
                        // This runs after the clamp, so buff 6203 or 6041 zeroes the hit whatever
                        // the crit or bonus was.
                        if (isWinding) damage[actionSlot] = 0;
                        // Shield buff 100 keeps a fifth of the damage. Integer division truncates
                        // toward zero, so -17 becomes -3, and anything from -4 to 0 becomes 0.
                        if (isShielded) damage[actionSlot] = (short) (damage[actionSlot] * 20 / 100);
                        // State 44 overrides every result above, crit marker included, and leaves
                        // the slot with no damage and a 0 marker.
                        if (GameState.state == 44) {
                            critChance[actionSlot] = (short) 0;
                            damage[actionSlot] = 0;
                        }
                    }
                    // The delay is 48 scaled by the percentage in column 5. An entry of 75 gives
                    // 36. It is set whether or not the roll succeeded.
                    actionDelay = (short) (48 * unitTable[0][5] / 100);
                } catch (Exception e) {
                }
                break;

            // Same path as skill 0, reading row 1.
            case 1:
                try {
                    acted[actionSlot] = true;
                    enemyCritRate = ((ChaseEnemy) enemyUnits.elementAt(casterIndex)).critChance;
                    enemyPower = ((ChaseEnemy) enemyUnits.elementAt(casterIndex)).strength;

                    if (!rollDefenseCounter(casterIndex, actionSlot)) {
                        critChance[actionSlot] = (short) -100;
                    } else {
                        isShielded = false;
                        isWinding = false;
                        int windingBonus = 0;
                        for (buffIdx = 0; buffIdx < 2; buffIdx++) {
                            if (((MapSprite) playerUnits.elementAt(actionSlot)).buffIds[buffIdx] == 6203) {
                                isWinding = true;
                                ((MapSprite) playerUnits.elementAt(actionSlot)).tickBuff((short) 6203);
                            }
                            if (((MapSprite) playerUnits.elementAt(actionSlot)).buffIds[buffIdx] == 6124) {
                                short[] skillBonus = SkillSprite.getInstance().getItemBonus(6124);
                                windingBonus = skillBonus[1] * SkillSprite.getInstance().getSkillPower() / 100;
                                ((MapSprite) playerUnits.elementAt(actionSlot)).tickBuff((short) 6124);
                            }
                            if (((MapSprite) playerUnits.elementAt(actionSlot)).buffIds[buffIdx] == 6041) {
                                isWinding = true;
                                ((MapSprite) playerUnits.elementAt(actionSlot)).tickBuff((short) 6041);
                            }
                            if (((MapSprite) playerUnits.elementAt(actionSlot)).buffIds[buffIdx] == 100) {
                                isShielded = true;
                            }
                        }

                        short weakMod = getHitBonus(actionSlot, unitTable[1][3]);
                        weaknessDefRow = unitTable[1][4];
                        dmgVariance = enemyPower * Math.abs(weaknessDefRow) / 100;
                        finalDamage = dmgVariance * weakMod / 100;
                        if (finalDamage < 0) finalDamage = 0;

                        if (randomInt(100) < enemyCritRate) {
                            critChance[actionSlot] = (short) 100;
                            finalDamage = finalDamage * 3 / 2;
                        }
                        damage[actionSlot] = (short) -(finalDamage - windingBonus);
                        if (damage[actionSlot] > 0) damage[actionSlot] = 0;
                        if (isWinding) damage[actionSlot] = 0;
                        if (isShielded) damage[actionSlot] = (short) (damage[actionSlot] * 20 / 100);
                        if (GameState.state == 44) {
                            critChance[actionSlot] = (short) 0;
                            damage[actionSlot] = 0;
                        }
                    }
                    actionDelay = (short) (48 * unitTable[1][5] / 100);
                } catch (Exception e) {
                }
                break;

            // Same path as skill 0, reading row 2.
            case 2:
                try {
                    acted[actionSlot] = true;
                    enemyCritRate = ((ChaseEnemy) enemyUnits.elementAt(casterIndex)).critChance;
                    enemyPower = ((ChaseEnemy) enemyUnits.elementAt(casterIndex)).strength;

                    if (!rollDefenseCounter(casterIndex, actionSlot)) {
                        critChance[actionSlot] = (short) -100;
                    } else {
                        isShielded = false;
                        isWinding = false;
                        int windingBonus = 0;
                        for (buffIdx = 0; buffIdx < 2; buffIdx++) {
                            if (((MapSprite) playerUnits.elementAt(actionSlot)).buffIds[buffIdx] == 6203) {
                                isWinding = true;
                                ((MapSprite) playerUnits.elementAt(actionSlot)).tickBuff((short) 6203);
                            }
                            if (((MapSprite) playerUnits.elementAt(actionSlot)).buffIds[buffIdx] == 6124) {
                                short[] skillBonus = SkillSprite.getInstance().getItemBonus(6124);
                                windingBonus = skillBonus[1] * SkillSprite.getInstance().getSkillPower() / 100;
                                ((MapSprite) playerUnits.elementAt(actionSlot)).tickBuff((short) 6124);
                            }
                            if (((MapSprite) playerUnits.elementAt(actionSlot)).buffIds[buffIdx] == 6041) {
                                isWinding = true;
                                ((MapSprite) playerUnits.elementAt(actionSlot)).tickBuff((short) 6041);
                            }
                            if (((MapSprite) playerUnits.elementAt(actionSlot)).buffIds[buffIdx] == 100) {
                                isShielded = true;
                            }
                        }

                        short weakMod = getHitBonus(actionSlot, unitTable[2][3]);
                        weaknessDefRow = unitTable[2][4];
                        dmgVariance = enemyPower * Math.abs(weaknessDefRow) / 100;
                        finalDamage = dmgVariance * weakMod / 100;
                        if (finalDamage < 0) finalDamage = 0;

                        if (randomInt(100) < enemyCritRate) {
                            critChance[actionSlot] = (short) 100;
                            finalDamage = finalDamage * 3 / 2;
                        }
                        damage[actionSlot] = (short) -(finalDamage - windingBonus);
                        if (damage[actionSlot] > 0) damage[actionSlot] = 0;
                        if (isWinding) damage[actionSlot] = 0;
                        if (isShielded) damage[actionSlot] = (short) (damage[actionSlot] * 20 / 100);
                        if (GameState.state == 44) {
                            critChance[actionSlot] = (short) 0;
                            damage[actionSlot] = 0;
                        }
                    }
                    actionDelay = (short) (48 * unitTable[2][5] / 100);
                } catch (Exception e) {
                }
                break;

            // Same path as skill 0, reading row 3.
            case 3:
                try {
                    acted[actionSlot] = true;
                    enemyCritRate = ((ChaseEnemy) enemyUnits.elementAt(casterIndex)).critChance;
                    enemyPower = ((ChaseEnemy) enemyUnits.elementAt(casterIndex)).strength;

                    if (!rollDefenseCounter(casterIndex, actionSlot)) {
                        critChance[actionSlot] = (short) -100;
                    } else {
                        isShielded = false;
                        isWinding = false;
                        int windingBonus = 0;
                        for (buffIdx = 0; buffIdx < 2; buffIdx++) {
                            if (((MapSprite) playerUnits.elementAt(actionSlot)).buffIds[buffIdx] == 6203) {
                                isWinding = true;
                                ((MapSprite) playerUnits.elementAt(actionSlot)).tickBuff((short) 6203);
                            }
                            if (((MapSprite) playerUnits.elementAt(actionSlot)).buffIds[buffIdx] == 6124) {
                                short[] skillBonus = SkillSprite.getInstance().getItemBonus(6124);
                                windingBonus = skillBonus[1] * SkillSprite.getInstance().getSkillPower() / 100;
                                ((MapSprite) playerUnits.elementAt(actionSlot)).tickBuff((short) 6124);
                            }
                            if (((MapSprite) playerUnits.elementAt(actionSlot)).buffIds[buffIdx] == 6041) {
                                isWinding = true;
                                ((MapSprite) playerUnits.elementAt(actionSlot)).tickBuff((short) 6041);
                            }
                            if (((MapSprite) playerUnits.elementAt(actionSlot)).buffIds[buffIdx] == 100) {
                                isShielded = true;
                            }
                        }

                        short weakMod = getHitBonus(actionSlot, unitTable[3][3]);
                        weaknessDefRow = unitTable[3][4];
                        dmgVariance = enemyPower * Math.abs(weaknessDefRow) / 100;
                        finalDamage = dmgVariance * weakMod / 100;
                        if (finalDamage < 0) finalDamage = 0;

                        if (randomInt(100) < enemyCritRate) {
                            critChance[actionSlot] = (short) 100;
                            finalDamage = finalDamage * 3 / 2;
                        }
                        damage[actionSlot] = (short) -(finalDamage - windingBonus);
                        if (damage[actionSlot] > 0) damage[actionSlot] = 0;
                        if (isWinding) damage[actionSlot] = 0;
                        if (isShielded) damage[actionSlot] = (short) (damage[actionSlot] * 20 / 100);
                        if (GameState.state == 44) {
                            critChance[actionSlot] = (short) 0;
                            damage[actionSlot] = 0;
                        }
                    }
                    actionDelay = (short) (48 * unitTable[3][5] / 100);
                } catch (Exception e) {
                }
                break;

            // Skill 4 deals no damage and reads no enemy stats. Only buff 6041 blocks it, and buff
            // 6203 has no effect here.
            case 4:
                try {
                    acted[actionSlot] = true;
                    if (!rollDefenseCounter(casterIndex, actionSlot)) {
                        critChance[actionSlot] = (short) -100;
                    } else {
                        isWinding = false;
                        for (buffIdx = 0; buffIdx < 2; buffIdx++) {
                            if (((MapSprite) playerUnits.elementAt(actionSlot)).buffIds[buffIdx] == 6041) {
                                isWinding = true;
                                ((MapSprite) playerUnits.elementAt(actionSlot)).tickBuff((short) 6041);
                            }
                        }
                        if (!isWinding) {
                            // The first half of queuedInputs gets the slot's delay plus column 4
                            // times 12, and the second half gets its gauge plus the same amount. A
                            // delay of 100 with an entry of 5 gives 160. Any earlier queued value
                            // is replaced, not added to.
                            queuedInputs[actionSlot] = (short) (actionDelays[actionSlot] + unitTable[4][4] * 12);
                            // actionSlot must be below 4, since slot + 4 has to stay inside the
                            // 8-entry array.
                            queuedInputs[actionSlot + 4] = (short) (actionGauges[actionSlot] + unitTable[4][4] * 12);
                        }
                    }
                    actionDelay = (short) (48 * unitTable[4][5] / 100);
                } catch (Exception e) {
                }
                break;

            // Skill 5 passes debuff 5 with column 4 times 12 as its second argument, unless buff
            // 6041 blocks it.
            case 5:
                try {
                    acted[actionSlot] = true;
                    if (!rollDefenseCounter(casterIndex, actionSlot)) {
                        critChance[actionSlot] = (short) -100;
                    } else {
                        isWinding = false;
                        for (buffIdx = 0; buffIdx < 2; buffIdx++) {
                            if (((MapSprite) playerUnits.elementAt(actionSlot)).buffIds[buffIdx] == 6041) {
                                isWinding = true;
                                ((MapSprite) playerUnits.elementAt(actionSlot)).tickBuff((short) 6041);
                            }
                        }
                        if (!isWinding) {
                            ((MapSprite) playerUnits.elementAt(actionSlot)).setDebuff((short) 5, (short) (unitTable[5][4] * 12));
                        }
                    }
                    actionDelay = (short) (48 * unitTable[5][5] / 100);
                } catch (Exception e) {
                }
                break;

            // Skills 6 and 7 pass their own id as the debuff and 0 as the second argument. Only
            // buff 6041 blocks them.
            case 6:
                try {
                    acted[actionSlot] = true;
                    if (!rollDefenseCounter(casterIndex, actionSlot)) {
                        critChance[actionSlot] = (short) -100;
                    } else {
                        isWinding = false;
                        for (buffIdx = 0; buffIdx < 2; buffIdx++) {
                            if (((MapSprite) playerUnits.elementAt(actionSlot)).buffIds[buffIdx] == 6041) {
                                isWinding = true;
                                ((MapSprite) playerUnits.elementAt(actionSlot)).tickBuff((short) 6041);
                            }
                        }
                        if (!isWinding) {
                            ((MapSprite) playerUnits.elementAt(actionSlot)).setDebuff((short) 6, (short) 0);
                        }
                    }
                    actionDelay = (short) (48 * unitTable[6][5] / 100);
                } catch (Exception e) {
                }
                break;

            case 7:
                try {
                    acted[actionSlot] = true;
                    if (!rollDefenseCounter(casterIndex, actionSlot)) {
                        critChance[actionSlot] = (short) -100;
                    } else {
                        isWinding = false;
                        for (buffIdx = 0; buffIdx < 2; buffIdx++) {
                            if (((MapSprite) playerUnits.elementAt(actionSlot)).buffIds[buffIdx] == 6041) {
                                isWinding = true;
                                ((MapSprite) playerUnits.elementAt(actionSlot)).tickBuff((short) 6041);
                            }
                        }
                        if (!isWinding) {
                            ((MapSprite) playerUnits.elementAt(actionSlot)).setDebuff((short) 7, (short) 0);
                        }
                    }
                    actionDelay = (short) (48 * unitTable[7][5] / 100);
                } catch (Exception e) {
                }
                break;

            // Skill 8 is the all-units form of skill 4, reading row 8.
            case 8:
                try {
                    // Units with hp 0 or below are skipped entirely: their acted flag, marker and
                    // queued values stay as they were. The per-slot arrays hold four entries, so
                    // the party may have at most four units.
                    for (short slot = 0; slot < playerUnits.size(); slot++) {
                        if (((MapSprite) playerUnits.elementAt(slot)).hp > 0) {
                            acted[slot] = true;
                            if (!rollDefenseCounter(casterIndex, slot)) {
                                critChance[slot] = (short) -100;
                            } else {
                                isWinding = false;
                                for (buffIdx = 0; buffIdx < 2; buffIdx++) {
                                    if (((MapSprite) playerUnits.elementAt(slot)).buffIds[buffIdx] == 6041) {
                                        isWinding = true;
                                        ((MapSprite) playerUnits.elementAt(slot)).tickBuff((short) 6041);
                                    }
                                }
                                if (!isWinding) {
                                    // Same layout as skill 4, with entries 0-3 from actionDelays
                                    // and entries 4-7 from actionGauges for the same slot.
                                    queuedInputs[slot] = (short) (actionDelays[slot] + unitTable[8][4] * 12);
                                    queuedInputs[slot + 4] = (short) (actionGauges[slot] + unitTable[8][4] * 12);
                                }
                            }
                        }
                    }
                    // Set once after the loop, even when no unit was alive.
                    actionDelay = (short) (48 * unitTable[8][5] / 100);
                } catch (Exception e) {
                }
                break;

            // Skills 9-13 are the all-units form of the damage path, each reading its own row.
            // Caster stats are read once, before the loop, and shared by every target.
            case 9:
                try {
                    enemyCritRate = ((ChaseEnemy) enemyUnits.elementAt(casterIndex)).critChance;
                    enemyPower = ((ChaseEnemy) enemyUnits.elementAt(casterIndex)).strength;
                    for (short slot = 0; slot < playerUnits.size(); slot++) {
                        if (((MapSprite) playerUnits.elementAt(slot)).hp > 0) {
                            // Set before the roll, as in the single-target cases.
                            acted[slot] = true;
                            if (!rollDefenseCounter(casterIndex, slot)) {
                                critChance[slot] = (short) -100;
                            } else {
                                isShielded = false;
                                isWinding = false;
                                int windingBonus = 0;
                                for (buffIdx = 0; buffIdx < 2; buffIdx++) {
                                    if (((MapSprite) playerUnits.elementAt(slot)).buffIds[buffIdx] == 6203) {
                                        isWinding = true;
                                        ((MapSprite) playerUnits.elementAt(slot)).tickBuff((short) 6203);
                                    }
                                    if (((MapSprite) playerUnits.elementAt(slot)).buffIds[buffIdx] == 6124) {
                                        short[] skillBonus = SkillSprite.getInstance().getItemBonus(6124);
                                        windingBonus = skillBonus[1] * SkillSprite.getInstance().getSkillPower() / 100;
                                        ((MapSprite) playerUnits.elementAt(slot)).tickBuff((short) 6124);
                                    }
                                    if (((MapSprite) playerUnits.elementAt(slot)).buffIds[buffIdx] == 6041) {
                                        isWinding = true;
                                        ((MapSprite) playerUnits.elementAt(slot)).tickBuff((short) 6041);
                                    }
                                    if (((MapSprite) playerUnits.elementAt(slot)).buffIds[buffIdx] == 100) {
                                        isShielded = true;
                                    }
                                }

                                // Each living target gets its own hit bonus, crit roll and buffs,
                                // so one unit's crit or shield does not carry over to the next.
                                short weakMod = getHitBonus(slot, unitTable[9][3]);
                                weaknessDefRow = unitTable[9][4];
                                dmgVariance = enemyPower * Math.abs(weaknessDefRow) / 100;
                                finalDamage = dmgVariance * weakMod / 100;
                                if (finalDamage < 0) finalDamage = 0;

                                if (randomInt(100) < enemyCritRate) {
                                    critChance[slot] = (short) 100;
                                    finalDamage = finalDamage * 3 / 2;
                                }
                                // Same order as the single target: negate after the bonus, clamp
                                // at 0, zero for 6203 or 6041, keep a fifth for buff 100, and let
                                // state 44 override.
                                damage[slot] = (short) -(finalDamage - windingBonus);
                                if (damage[slot] > 0) damage[slot] = 0;
                                if (isWinding) damage[slot] = 0;
                                if (isShielded) damage[slot] = (short) (damage[slot] * 20 / 100);
                                if (GameState.state == 44) {
                                    critChance[slot] = (short) 0;
                                    damage[slot] = 0;
                                }
                            }
                        }
                    }
                    actionDelay = (short) (48 * unitTable[9][5] / 100);
                } catch (Exception e) {
                }
                break;

            // Same path as skill 9, reading row 10.
            case 10:
                try {
                    enemyCritRate = ((ChaseEnemy) enemyUnits.elementAt(casterIndex)).critChance;
                    enemyPower = ((ChaseEnemy) enemyUnits.elementAt(casterIndex)).strength;
                    for (short slot = 0; slot < playerUnits.size(); slot++) {
                        if (((MapSprite) playerUnits.elementAt(slot)).hp > 0) {
                            acted[slot] = true;
                            if (!rollDefenseCounter(casterIndex, slot)) {
                                critChance[slot] = (short) -100;
                            } else {
                                isShielded = false;
                                isWinding = false;
                                int windingBonus = 0;
                                for (buffIdx = 0; buffIdx < 2; buffIdx++) {
                                    if (((MapSprite) playerUnits.elementAt(slot)).buffIds[buffIdx] == 6203) {
                                        isWinding = true;
                                        ((MapSprite) playerUnits.elementAt(slot)).tickBuff((short) 6203);
                                    }
                                    if (((MapSprite) playerUnits.elementAt(slot)).buffIds[buffIdx] == 6124) {
                                        short[] skillBonus = SkillSprite.getInstance().getItemBonus(6124);
                                        windingBonus = skillBonus[1] * SkillSprite.getInstance().getSkillPower() / 100;
                                        ((MapSprite) playerUnits.elementAt(slot)).tickBuff((short) 6124);
                                    }
                                    if (((MapSprite) playerUnits.elementAt(slot)).buffIds[buffIdx] == 6041) {
                                        isWinding = true;
                                        ((MapSprite) playerUnits.elementAt(slot)).tickBuff((short) 6041);
                                    }
                                    if (((MapSprite) playerUnits.elementAt(slot)).buffIds[buffIdx] == 100) {
                                        isShielded = true;
                                    }
                                }

                                short weakMod = getHitBonus(slot, unitTable[10][3]);
                                weaknessDefRow = unitTable[10][4];
                                dmgVariance = enemyPower * Math.abs(weaknessDefRow) / 100;
                                finalDamage = dmgVariance * weakMod / 100;
                                if (finalDamage < 0) finalDamage = 0;

                                if (randomInt(100) < enemyCritRate) {
                                    critChance[slot] = (short) 100;
                                    finalDamage = finalDamage * 3 / 2;
                                }
                                damage[slot] = (short) -(finalDamage - windingBonus);
                                if (damage[slot] > 0) damage[slot] = 0;
                                if (isWinding) damage[slot] = 0;
                                if (isShielded) damage[slot] = (short) (damage[slot] * 20 / 100);
                                if (GameState.state == 44) {
                                    critChance[slot] = (short) 0;
                                    damage[slot] = 0;
                                }
                            }
                        }
                    }
                    actionDelay = (short) (48 * unitTable[10][5] / 100);
                } catch (Exception e) {
                }
                break;

            // Same path as skill 9, reading row 11. This case also prints the stack trace of
            // anything it catches.
            case 11:
                try {
                    enemyCritRate = ((ChaseEnemy) enemyUnits.elementAt(casterIndex)).critChance;
                    enemyPower = ((ChaseEnemy) enemyUnits.elementAt(casterIndex)).strength;
                    for (short slot = 0; slot < playerUnits.size(); slot++) {
                        if (((MapSprite) playerUnits.elementAt(slot)).hp > 0) {
                            acted[slot] = true;
                            if (!rollDefenseCounter(casterIndex, slot)) {
                                critChance[slot] = (short) -100;
                            } else {
                                isShielded = false;
                                isWinding = false;
                                int windingBonus = 0;
                                for (buffIdx = 0; buffIdx < 2; buffIdx++) {
                                    if (((MapSprite) playerUnits.elementAt(slot)).buffIds[buffIdx] == 6203) {
                                        isWinding = true;
                                        ((MapSprite) playerUnits.elementAt(slot)).tickBuff((short) 6203);
                                    }
                                    if (((MapSprite) playerUnits.elementAt(slot)).buffIds[buffIdx] == 6124) {
                                        short[] skillBonus = SkillSprite.getInstance().getItemBonus(6124);
                                        windingBonus = skillBonus[1] * SkillSprite.getInstance().getSkillPower() / 100;
                                        ((MapSprite) playerUnits.elementAt(slot)).tickBuff((short) 6124);
                                    }
                                    if (((MapSprite) playerUnits.elementAt(slot)).buffIds[buffIdx] == 6041) {
                                        isWinding = true;
                                        ((MapSprite) playerUnits.elementAt(slot)).tickBuff((short) 6041);
                                    }
                                    if (((MapSprite) playerUnits.elementAt(slot)).buffIds[buffIdx] == 100) {
                                        isShielded = true;
                                    }
                                }

                                short weakMod = getHitBonus(slot, unitTable[11][3]);
                                weaknessDefRow = unitTable[11][4];
                                dmgVariance = enemyPower * Math.abs(weaknessDefRow) / 100;
                                finalDamage = dmgVariance * weakMod / 100;
                                if (finalDamage < 0) finalDamage = 0;

                                if (randomInt(100) < enemyCritRate) {
                                    critChance[slot] = (short) 100;
                                    finalDamage = finalDamage * 3 / 2;
                                }
                                damage[slot] = (short) -(finalDamage - windingBonus);
                                if (damage[slot] > 0) damage[slot] = 0;
                                if (isWinding) damage[slot] = 0;
                                if (isShielded) damage[slot] = (short) (damage[slot] * 20 / 100);
                                if (GameState.state == 44) {
                                    critChance[slot] = (short) 0;
                                    damage[slot] = 0;
                                }
                            }
                        }
                    }
                    actionDelay = (short) (48 * unitTable[11][5] / 100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            // Same path as skill 9, reading row 12.
            case 12:
                try {
                    enemyCritRate = ((ChaseEnemy) enemyUnits.elementAt(casterIndex)).critChance;
                    enemyPower = ((ChaseEnemy) enemyUnits.elementAt(casterIndex)).strength;
                    for (short slot = 0; slot < playerUnits.size(); slot++) {
                        if (((MapSprite) playerUnits.elementAt(slot)).hp > 0) {
                            acted[slot] = true;
                            if (!rollDefenseCounter(casterIndex, slot)) {
                                critChance[slot] = (short) -100;
                            } else {
                                isShielded = false;
                                isWinding = false;
                                int windingBonus = 0;
                                for (buffIdx = 0; buffIdx < 2; buffIdx++) {
                                    if (((MapSprite) playerUnits.elementAt(slot)).buffIds[buffIdx] == 6203) {
                                        isWinding = true;
                                        ((MapSprite) playerUnits.elementAt(slot)).tickBuff((short) 6203);
                                    }
                                    if (((MapSprite) playerUnits.elementAt(slot)).buffIds[buffIdx] == 6124) {
                                        short[] skillBonus = SkillSprite.getInstance().getItemBonus(6124);
                                        windingBonus = skillBonus[1] * SkillSprite.getInstance().getSkillPower() / 100;
                                        ((MapSprite) playerUnits.elementAt(slot)).tickBuff((short) 6124);
                                    }
                                    if (((MapSprite) playerUnits.elementAt(slot)).buffIds[buffIdx] == 6041) {
                                        isWinding = true;
                                        ((MapSprite) playerUnits.elementAt(slot)).tickBuff((short) 6041);
                                    }
                                    if (((MapSprite) playerUnits.elementAt(slot)).buffIds[buffIdx] == 100) {
                                        isShielded = true;
                                    }
                                }

                                short weakMod = getHitBonus(slot, unitTable[12][3]);
                                weaknessDefRow = unitTable[12][4];
                                dmgVariance = enemyPower * Math.abs(weaknessDefRow) / 100;
                                finalDamage = dmgVariance * weakMod / 100;
                                if (finalDamage < 0) finalDamage = 0;

                                if (randomInt(100) < enemyCritRate) {
                                    critChance[slot] = (short) 100;
                                    finalDamage = finalDamage * 3 / 2;
                                }
                                damage[slot] = (short) -(finalDamage - windingBonus);
                                if (damage[slot] > 0) damage[slot] = 0;
                                if (isWinding) damage[slot] = 0;
                                if (isShielded) damage[slot] = (short) (damage[slot] * 20 / 100);
                                if (GameState.state == 44) {
                                    critChance[slot] = (short) 0;
                                    damage[slot] = 0;
                                }
                            }
                        }
                    }
                    actionDelay = (short) (48 * unitTable[12][5] / 100);
                } catch (Exception e) {
                }
                break;

            // Same path as skill 9, reading row 13.
            case 13:
                try {
                    enemyCritRate = ((ChaseEnemy) enemyUnits.elementAt(casterIndex)).critChance;
                    enemyPower = ((ChaseEnemy) enemyUnits.elementAt(casterIndex)).strength;
                    for (short slot = 0; slot < playerUnits.size(); slot++) {
                        if (((MapSprite) playerUnits.elementAt(slot)).hp > 0) {
                            acted[slot] = true;
                            if (!rollDefenseCounter(casterIndex, slot)) {
                                critChance[slot] = (short) -100;
                            } else {
                                isShielded = false;
                                isWinding = false;
                                int windingBonus = 0;
                                for (buffIdx = 0; buffIdx < 2; buffIdx++) {
                                    if (((MapSprite) playerUnits.elementAt(slot)).buffIds[buffIdx] == 6203) {
                                        isWinding = true;
                                        ((MapSprite) playerUnits.elementAt(slot)).tickBuff((short) 6203);
                                    }
                                    if (((MapSprite) playerUnits.elementAt(slot)).buffIds[buffIdx] == 6124) {
                                        short[] skillBonus = SkillSprite.getInstance().getItemBonus(6124);
                                        windingBonus = skillBonus[1] * SkillSprite.getInstance().getSkillPower() / 100;
                                        ((MapSprite) playerUnits.elementAt(slot)).tickBuff((short) 6124);
                                    }
                                    if (((MapSprite) playerUnits.elementAt(slot)).buffIds[buffIdx] == 6041) {
                                        isWinding = true;
                                        ((MapSprite) playerUnits.elementAt(slot)).tickBuff((short) 6041);
                                    }
                                    if (((MapSprite) playerUnits.elementAt(slot)).buffIds[buffIdx] == 100) {
                                        isShielded = true;
                                    }
                                }

                                short weakMod = getHitBonus(slot, unitTable[13][3]);
                                weaknessDefRow = unitTable[13][4];
                                dmgVariance = enemyPower * Math.abs(weaknessDefRow) / 100;
                                finalDamage = dmgVariance * weakMod / 100;
                                if (finalDamage < 0) finalDamage = 0;

                                if (randomInt(100) < enemyCritRate) {
                                    critChance[slot] = (short) 100;
                                    finalDamage = finalDamage * 3 / 2;
                                }
                                damage[slot] = (short) -(finalDamage - windingBonus);
                                if (damage[slot] > 0) damage[slot] = 0;
                                if (isWinding) damage[slot] = 0;
                                if (isShielded) damage[slot] = (short) (damage[slot] * 20 / 100);
                                if (GameState.state == 44) {
                                    critChance[slot] = (short) 0;
                                    damage[slot] = 0;
                                }
                            }
                        }
                    }
                    actionDelay = (short) (48 * unitTable[13][5] / 100);
                } catch (Exception e) {
                }
                break;
        }
    }

}
