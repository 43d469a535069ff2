package unnamed;

import java.util.Random;
import java.util.Vector;

public final class BattleController {
	private static BattleController instance = null;
	public static boolean paused = false, paused2 = false, drawingEnabled = false;

	private short actionDelay = -1, casterIndex = -1, lastTarget = -1;

	private byte cycleIndex = 0; // battle sub mode

	private boolean autoPlay = false;

	private byte[] rowOrder = new byte[4];

	private Random random = new Random();
	public static Vector playerUnits = null;
	public static Vector enemyUnits = null;
	public short[] actionDelays = new short[4], actionGauges = new short[4];
	private short[] altValues = new short[4], healAmounts = new short[4];
	private short roundCounter = 0;
	public byte phase = 0;
	public short count = 0, actorIndex = -1, cursorUnit = -1;
	private short actionSlot = -1;
	public short[] damage = new short[4];
	private short[] critChance = new short[4];
	public short[] healAmount = new short[4];
	private short[] actionFlags = new short[4], pairSlots = new short[2];
	private byte state = 0;
	public int actionCount = 0;
	// start, target and per-tick step of the attack movement
	private int bonusA = 0, bonusB = 0, bonusC = 0, bonusD = 0, bonusE = 0, bonusF = 0;
	public short costPoints = 0;

	/**
	 * Player attacks enemy. Hit chance is luck + 90 + attacker level - enemy mag - enemy level,
	 * clamped to 10..90. Example: luck 5, level 10, mag 3, enemy level 8 gives 94, which clamps to
	 * 90. Any exception counts as a miss.
	 */
	private boolean rollAttackHit(short atkIdx, short defIdx) {
		try {
			int baseHitRate = ((MapSprite) BattleController.playerUnits.elementAt(atkIdx)).getLuck() * 1 + 90;
			final int defMag = ((ChaseEnemy) BattleController.enemyUnits.elementAt(defIdx)).mag;
			final int atkLvl = ((MapSprite) BattleController.playerUnits.elementAt(atkIdx)).getLevel();
			final int defLvl = ((ChaseEnemy) BattleController.enemyUnits.elementAt(defIdx)).level;
			baseHitRate = baseHitRate * 1 + atkLvl - defMag - defLvl;
			if (baseHitRate < 10) {
				baseHitRate = 10;
			}
			if (baseHitRate > 90) {
				baseHitRate = 90;
			}
			// The roll hits when it is at or below the clamped rate, so a higher rate means more
			// hits.
			return this.randomIndex(100) <= baseHitRate;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Enemy attacks player. Elements of enemyUnits are read both as MapSprite for debuffIds and as
	 * ChaseEnemy for stats. Any exception counts as a miss.
	 */
	private boolean rollCounterHit(short atkIdx, short defIdx) {
		try {
			int defCounter_01 = 0;
			int buffBoost = 0;
			// Only two status slots are checked. Debuff 6111 on the enemy lowers the chance by its
			// table value, and buff 100 on the defending player lowers it by 10.
			for (short j = 0; j < 2; ++j) {
				if (((MapSprite) BattleController.enemyUnits.elementAt(atkIdx)).debuffIds[j] == 6111) {
					buffBoost = SkillSprite.getInstance().getEntry(6111)[1];
				}
				if (((MapSprite) BattleController.playerUnits.elementAt(defIdx)).buffIds[j] == 100) {
					defCounter_01 = 10;
				}
			}
			final int atkLuck = ((ChaseEnemy) BattleController.enemyUnits.elementAt(atkIdx)).luck;
			final int defMag = ((MapSprite) BattleController.playerUnits.elementAt(defIdx)).getMag();
			final int atkLvl = ((MapSprite) BattleController.playerUnits.elementAt(defIdx)).getLevel();
			final int defLvl = ((ChaseEnemy) BattleController.enemyUnits.elementAt(atkIdx)).level;
			int baseHitRate = atkLuck * 1 + 90;
			// Here atkLvl holds the defending player's level and defLvl the attacking enemy's
			// level.
			baseHitRate = baseHitRate * 1 + defLvl - defMag - atkLvl;
			if (baseHitRate < 10) {
				baseHitRate = 10;
			}
			if (baseHitRate > 90) {
				baseHitRate = 90;
			}
			// The modifiers are subtracted after the clamp, so the effective threshold can fall
			// below 10 or below zero.
			return this.randomIndex(100) <= baseHitRate - buffBoost - defCounter_01;
		} catch (Exception ex) {
			return false;
		}
	}

	private boolean rollDefenseHit(short atkIdx, short defIdx) {
		try {
			int baseHitRate = ((MapSprite) BattleController.playerUnits.elementAt(atkIdx)).getLuck() * 1 + 90;
			final int defMag = ((ChaseEnemy) BattleController.enemyUnits.elementAt(defIdx)).mag;
			final int atkLvl = ((MapSprite) BattleController.playerUnits.elementAt(atkIdx)).getLevel();
			final int defLvl = ((ChaseEnemy) BattleController.enemyUnits.elementAt(defIdx)).level;
			baseHitRate = baseHitRate * 1 + atkLvl - defMag - defLvl;
			if (baseHitRate < 10) {
				baseHitRate = 10;
			}
			if (baseHitRate > 90) {
				baseHitRate = 90;
			}
			return this.randomIndex(100) <= baseHitRate;
		} catch (Exception ex) {
			return false;
		}
	}

	private boolean rollDefenseCounter(short atkIdx, short defIdx) {
		try {
			int defCounter_02 = 0;
			int buffBoost2 = 0;
			for (short i = 0; i < 2; ++i) {
				if (((MapSprite) BattleController.enemyUnits.elementAt(atkIdx)).debuffIds[i] == 6111) {
					buffBoost2 = SkillSprite.getInstance().getEntry(6111)[1];
				}
				if (((MapSprite) BattleController.playerUnits.elementAt(defIdx)).buffIds[i] == 100) {
					defCounter_02 = 10;
				}
			}
			final int atkLuck = ((ChaseEnemy) BattleController.enemyUnits.elementAt(atkIdx)).luck;
			final int defMag = ((MapSprite) BattleController.playerUnits.elementAt(defIdx)).getMag();
			final int atkLvl = ((MapSprite) BattleController.playerUnits.elementAt(defIdx)).getLevel();
			final int defLvl = ((ChaseEnemy) BattleController.enemyUnits.elementAt(atkIdx)).level;
			int baseHitRate = atkLuck * 1 + 90;
			baseHitRate = baseHitRate * 1 + defLvl - defMag - atkLvl;
			if (baseHitRate < 10) {
				baseHitRate = 10;
			}
			if (baseHitRate > 90) {
				baseHitRate = 90;
			}
			// As in rollCounterHit, the modifiers are applied after the clamp and can push the
			// threshold under 10.
			return this.randomIndex(100) <= baseHitRate - buffBoost2 - defCounter_02;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Returns 100 minus the enemy's value for element 1..3, plus the 6305 debuff bonus. Example:
	 * cellWidth 30 with no debuff gives 70. An unknown key leaves the value at 100 plus the bonus,
	 * and an exception returns 0.
	 */
	private static short getResistance(final short unitIdx, final short elementKey2) {
		try {
			short stageBonus = 0;
			for (short i2 = 0; i2 < 2; ++i2) {
				if (((MapSprite) BattleController.enemyUnits.elementAt(unitIdx)).debuffIds[i2] == 6305) {
					// Stage 44 reads the 6305 entry from AltSkillDb, and every other stage reads
					// it from HeroSprite.
					if (GameState.stageNumber == 44) {
						stageBonus = AltSkillDb.getInstance().getEntry(6305)[1];
					} else {
						stageBonus = HeroSprite.getInstance().getEntry(6305)[1];
					}
				}
			}
			int result2 = 0;
			switch (elementKey2) {
			case 1: {
				result2 = ((ChaseEnemy) BattleController.enemyUnits.elementAt(unitIdx)).cellWidth;
				break;
			}
			case 2: {
				result2 = ((ChaseEnemy) BattleController.enemyUnits.elementAt(unitIdx)).cellHeight;
				break;
			}
			case 3: {
				result2 = ((ChaseEnemy) BattleController.enemyUnits.elementAt(unitIdx)).cellSize;
				break;
			}
			}
			return (short) (100 - result2 + stageBonus);
		} catch (Exception ex) {
			return 0;
		}
	}

	/**
	 * Returns 100 minus the player's element value minus the 6125 buff value. Example: cellHeight
	 * 20 with buff value 5 gives 75. An exception returns 0.
	 */
	private static short getHitBonus(final short unitIdx, final short elementKey) {
		try {
			short bonusMod = 0;
			for (short i2 = 0; i2 < 2; ++i2) {
				if (((MapSprite) BattleController.playerUnits.elementAt(unitIdx)).buffIds[i2] == 6125) {
					bonusMod = SkillSprite.getInstance().getEntry(6125)[1];
				}
			}
			int elementVal = 0;
			switch (elementKey) {
			case 1: {
				elementVal = ((MapSprite) BattleController.playerUnits.elementAt(unitIdx)).cellWidth;
				break;
			}
			case 2: {
				elementVal = ((MapSprite) BattleController.playerUnits.elementAt(unitIdx)).cellHeight;
				break;
			}
			case 3: {
				elementVal = ((MapSprite) BattleController.playerUnits.elementAt(unitIdx)).cellSize;
				break;
			}
			}
			elementVal = 100 - elementVal - bonusMod;
			return (short) elementVal;
		} catch (Exception ex) {
			return 0;
		}
	}

	/**
	 * One frame of the battle state machine. updateState runs after every state, except when state
	 * 11 returns early.
	 */
	public final void update() {
		try {
			int i = 0;
			stateSwitch:
			switch (this.state) {
			case 1: {
				try {
					this.tickAccumulators();
					decrementStatusTimers();
					// Players in mode 3 or with delay -2 are skipped. The first player whose delay
					// is already 0 takes the turn and leaves the whole switch, so no enemy counts
					// down on that frame.
					for (i = 0; i < BattleController.playerUnits.size(); ++i) {
						if (((MapSprite) BattleController.playerUnits.elementAt(i)).getMode() != 3 && this.actionDelays[i] != -2) {
							if (this.actionDelays[i] == 0) {
								// Per-turn data is cleared before the new actor is set, so nothing
								// from the previous action carries over.
								this.reset();
								clearFlags();
								clearSelections();
								this.actorIndex = (short) i;
								for (short j = 0; j < 2; ++j) {
									if (((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).buffIds[j] == 100) {
										((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).tickBuff((short) 100);
									}
								}
								this.state = 2;
								selectUnit(this.actorIndex, 0);
								break stateSwitch;
							}
							final short[] actionDelays2 = this.actionDelays;
							final int n = i;
							--actionDelays2[n];
							if (this.actionDelays[i] < 0) {
								this.actionDelays[i] = 0;
							}
						}
					}
					for (i = 0; i < BattleController.enemyUnits.size(); ++i) {
						if (((MapSprite) BattleController.enemyUnits.elementAt(i)).visible && this.altValues[i] != -2) {
							// This break leaves only the for loop. Enemies after the caster are
							// not counted down this frame.
							if (this.altValues[i] == 0) {
								this.reset();
								clearFlags();
								clearSelections();
								this.casterIndex = (short) i;
								this.state = 3;
								break;
							}
							final short[] altValues2 = this.altValues;
							final int n2 = i;
							--altValues2[n2];
							if (this.altValues[i] < 0) {
								this.altValues[i] = 0;
							}
						}
					}
				} catch (Exception ex) {
				}
				break;
			}
			case 3: {
				try {
					this.autoPlay = false;
					// For values 0 to 9 this gives a plain attack for 0..6 (7 in 10), the first
					// skill for 7..8 and the second skill for 9. The checks run in this order so
					// that a remapped value never matches a later check.
					int randomChoice = this.randomIndex(10);
					if (randomChoice < 7) {
						randomChoice = 0;
					}
					if (randomChoice > 6 && randomChoice < 9) {
						randomChoice = 1;
					}
					if (randomChoice == 9) {
						randomChoice = 2;
					}
					boolean statusBlocked = false;
					for (i = 0; i < 2; ++i) {
						if (((MapSprite) BattleController.enemyUnits.elementAt(this.casterIndex)).debuffIds[i] == 6304) {
							statusBlocked = true;
						}
					}
					// Debuff 6304 on the caster forces a plain attack.
					if (statusBlocked) {
						randomChoice = 0;
					}
					switch (randomChoice) {
					case 0: {
						this.actionSlot = this.chooseTarget(0);
						((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).setMode(2);
						((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).setSkillState((byte) 0);
						((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).resetFrame();
						this.computeSingleAttack();
						this.state = 7;
						break;
					}
					case 1: {
						final int enemySkillType = ((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).defensePower;
						// Skill ids 4..8 set autoPlay. An id of -1 means a plain attack. Ids below
						// 8 pick a player target, and higher ids use actionSlot -1 with no single
						// target.
						if (enemySkillType >= 4 && enemySkillType <= 8) {
							this.autoPlay = true;
						}
						if (enemySkillType == -1) {
							this.actionSlot = this.chooseTarget(0);
							((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).setMode(2);
							((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).setSkillState((byte) 0);
							((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).resetFrame();
							this.computeSingleAttack();
							this.state = 7;
							break;
						}
						if (enemySkillType < 8) {
							this.actionSlot = this.chooseTarget(0);
							((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).setMode(2);
							((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).setSkillState((byte) 1);
							((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).resetFrame();
							// Column 3 of the unitTable row for the skill is used as the delay.
							this.setDelay(BattleController.unitTable[enemySkillType][3]);
							this.applySkill(enemySkillType);
							this.state = 12;
							this.cycleIndex = 0;
							break;
						}
						this.actionSlot = -1;
						((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).setMode(2);
						((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).setSkillState((byte) 1);
						((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).resetFrame();
						this.setDelay(BattleController.unitTable[enemySkillType][3]);
						this.applySkill(enemySkillType);
						this.state = 12;
						this.cycleIndex = 0;
						break;
					}
					case 2: {
						final int enemyAgility = ((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).agility;
						if (enemyAgility >= 4 && enemyAgility <= 8) {
							this.autoPlay = true;
						}
						if (enemyAgility == -1) {
							this.actionSlot = this.chooseTarget(0);
							((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).setMode(2);
							((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).setSkillState((byte) 0);
							((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).resetFrame();
							this.computeSingleAttack();
							this.state = 7;
							break;
						}
						if (enemyAgility < 8) {
							this.actionSlot = this.chooseTarget(0);
							((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).setMode(2);
							((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).setSkillState((byte) 1);
							((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).resetFrame();
							this.setDelay(BattleController.unitTable[enemyAgility][3]);
							this.applySkill(enemyAgility);
							this.state = 12;
							this.cycleIndex = 0;
							break;
						}
						this.actionSlot = -1;
						((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).setMode(2);
						((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).setSkillState((byte) 1);
						((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).resetFrame();
						this.setDelay(BattleController.unitTable[enemyAgility][3]);
						this.applySkill(enemyAgility);
						this.state = 12;
						this.cycleIndex = 0;
						break;
					}
					}
				} catch (Exception ex) {
				}
				break;
			}
			case 6: {
				switch (this.phase) {
				case 0: {
					this.bonusA = ((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).pixelX;
					this.bonusB = ((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).pixelY;
					// The player runs to 30 px left of the enemy. The step is a third of the
					// distance, using integer division. Example: going from x 100 to x 190 steps
					// by 30 and arrives in 3 ticks.
					this.bonusC = ((ChaseEnemy) BattleController.enemyUnits.elementAt(this.cursorUnit)).pixelX - 30;
					this.bonusD = ((ChaseEnemy) BattleController.enemyUnits.elementAt(this.cursorUnit)).pixelY;
					this.bonusE = (this.bonusC - this.bonusA) / 3;
					this.bonusF = (this.bonusD - this.bonusB) / 3;
					this.phase = 1;
					break;
				}
				case 1: {
					final MapSprite mapSprite = (MapSprite) BattleController.playerUnits.elementAt(this.actorIndex);
					mapSprite.pixelX += this.bonusE;
					final MapSprite mapSprite2 = (MapSprite) BattleController.playerUnits.elementAt(this.actorIndex);
					mapSprite2.pixelY += this.bonusF;
					// The x clamp only checks for overshooting to the right. The y clamp checks
					// the direction given by the sign of the step.
					if (((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).pixelX > this.bonusC) {
						((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).pixelX = this.bonusC;
					}
					if (this.bonusF > 0) {
						if (((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).pixelY > this.bonusD) {
							((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).pixelY = this.bonusD;
						}
					} else if (((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).pixelY < this.bonusD) {
						((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).pixelY = this.bonusD;
					}
					if (((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).pixelX == this.bonusC && ((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).pixelY == this.bonusD) {
						this.phase = 2;
						break;
					}
					// Division leaves a remainder, so anything within 3 px snaps onto the target.
					// Equality is then detected on a later tick.
					if (Math.abs(((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).pixelX - this.bonusC) < 3 && Math.abs(((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).pixelY - this.bonusD) < 3) {
						((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).pixelX = this.bonusC;
						((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).pixelY = this.bonusD;
						break;
					}
					break;
				}
				case 2: {
					if (!((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).moving) {
						// A flag of -100 skips the enemy's hit reaction, mode 10.
						if (this.actionFlags[this.cursorUnit] != -100) {
							((ChaseEnemy) BattleController.enemyUnits.elementAt(this.cursorUnit)).setMode(10);
						}
						this.phase = 3;
						break;
					}
					break;
				}
				case 3: {
					final MapSprite mapSprite3 = (MapSprite) BattleController.playerUnits.elementAt(this.actorIndex);
					mapSprite3.pixelX -= this.bonusE;
					final MapSprite mapSprite4 = (MapSprite) BattleController.playerUnits.elementAt(this.actorIndex);
					mapSprite4.pixelY -= this.bonusF;
					if (((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).pixelX < this.bonusA) {
						((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).pixelX = this.bonusA;
					}
					if (this.bonusF > 0) {
						if (((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).pixelY < this.bonusB) {
							((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).pixelY = this.bonusB;
						}
					} else if (((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).pixelY > this.bonusB) {
						((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).pixelY = this.bonusB;
					}
					if (((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).pixelX == this.bonusA && ((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).pixelY == this.bonusB) {
						((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).setMode(0);
					} else if (Math.abs(((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).pixelX - this.bonusA) < 3 && Math.abs(((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).pixelY - this.bonusB) < 3) {
						((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).pixelX = this.bonusA;
						((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).pixelY = this.bonusB;
					}
					// The count only advances once the enemy has left mode 10. count == 2 is true
					// only on the first increment from 0, so damage is applied once. Past 20 is
					// about ten further ticks.
					if (((ChaseEnemy) BattleController.enemyUnits.elementAt(this.cursorUnit)).getMode() != 10) {
						this.count += 2;
						if (this.count == 2) {
							this.applyDamages();
							break;
						}
						if (this.count > 20) {
							this.finishTurns();
							final short selectedIdx = this.actorIndex;
							try {
								final short curClass = (short) ((MapSprite) BattleController.playerUnits.elementAt(selectedIdx)).getSpriteType();
								if (GameState.stageNumber == 44) {
									// Next delay is the slot attribute / 1000 * 12. Integer
									// division makes values under 1000 give 0. Example: 2500 gives
									// 24. Stage 44 looks up class - 2. If this throws, the
									// previous value is kept.
									this.healAmounts[selectedIdx] = (short) (ItemManager.getInstance().getSlotAttribute((short) (curClass - 2)) / 1000 * 12);
								} else {
									this.healAmounts[selectedIdx] = (short) (ItemManager.getInstance().getSlotAttribute((short) curClass) / 1000 * 12);
								}
							} catch (Exception ex) {
								DebugLog.print(new StringBuffer().append("ex :").append(ex.toString()).toString());
							}
							// The delay and the gauge start equal, and state 1 counts the delay
							// down to 0.
							this.actionDelays[this.actorIndex] = this.healAmounts[this.actorIndex];
							this.actionGauges[this.actorIndex] = this.healAmounts[this.actorIndex];
							this.reset();
							clearFlags();
							clearSelections();
							this.state = 13;
							break;
						}
						break;
					}
					break;
				}
				}
				break;
			}
			case 7: {
				switch (this.phase) {
				case 0: {
					this.bonusA = ((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).pixelX;
					this.bonusB = ((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).pixelY;
					// The enemy stands 30 px right of the player. Unlike the player, it jumps
					// there in one tick.
					this.bonusC = ((MapSprite) BattleController.playerUnits.elementAt(this.actionSlot)).pixelX + 30;
					this.bonusD = ((MapSprite) BattleController.playerUnits.elementAt(this.actionSlot)).pixelY;
					this.phase = 1;
					break;
				}
				case 1: {
					((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).pixelX = this.bonusC;
					((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).pixelY = this.bonusD;
					this.phase = 2;
					break;
				}
				case 2: {
					// The enemy waits until its animation returns to mode 0. A critChance of -100
					// skips the player's hit reaction.
					if (((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).getMode() == 0) {
						if (this.critChance[this.actionSlot] != -100) {
							((MapSprite) BattleController.playerUnits.elementAt(this.actionSlot)).setMode(10);
						}
						this.phase = 3;
						break;
					}
					break;
				}
				case 3: {
					((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).pixelX = this.bonusA;
					((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).pixelY = this.bonusB;
					if (((MapSprite) BattleController.playerUnits.elementAt(this.actionSlot)).getMode() != 10) {
						this.count += 2;
						if (this.count > 20) {
							this.actionDelay = -1;
							this.releaseTarget();
							this.reset();
							clearFlags();
							clearSelections();
							this.state = 13;
							break;
						}
						break;
					}
					break;
				}
				}
				break;
			}
			case 10: {
				this.runTurn();
				break;
			}
			case 11: {
				switch (this.phase) {
				case 0: {
					this.advanceFrame();
					break;
				}
				case 1: {
					if (this.damage[Cursor.targetIndex] > 0) {
						// Effect 3501 applies only to a target in mode 3. Any other target ends
						// the action with no change, and the early return skips updateState.
						if (this.costPoints == 3501 && ((MapSprite) BattleController.playerUnits.elementAt(Cursor.targetIndex)).getMode() != 3) {
							this.actionDelay = -1;
							this.finishAction();
							return;
						}
						// Positive amounts are applied after about ten ticks. Zero or negative
						// amounts are applied at once.
						this.count += 2;
						if (this.count > 20) {
							((MapSprite) BattleController.playerUnits.elementAt(Cursor.targetIndex)).addHp(this.damage[Cursor.targetIndex]);
							((MapSprite) BattleController.playerUnits.elementAt(Cursor.targetIndex)).addMp(this.healAmount[Cursor.targetIndex]);
							if (this.costPoints == 3501) {
								((MapSprite) BattleController.playerUnits.elementAt(Cursor.targetIndex)).setMode(0);
							}
							this.actionDelay = -1;
							this.finishAction();
							break;
						}
						break;
					} else {
						((MapSprite) BattleController.playerUnits.elementAt(Cursor.targetIndex)).addHp(this.damage[Cursor.targetIndex]);
						((MapSprite) BattleController.playerUnits.elementAt(Cursor.targetIndex)).addMp(this.healAmount[Cursor.targetIndex]);
						// Effect 3401 clears the target's debuffs, and 3402 clears debuffs on
						// every player.
						if (this.costPoints == 3401) {
							((MapSprite) BattleController.playerUnits.elementAt(Cursor.targetIndex)).clearDebuffs();
						} else if (this.costPoints == 3402) {
							for (int j = 0; j < BattleController.playerUnits.size(); ++j) {
								((MapSprite) BattleController.playerUnits.elementAt(j)).clearDebuffs();
							}
						}
						this.actionDelay = -1;
						this.finishAction();
						break;
					}
				}
				}
				break;
			}
			case 13: {
				// The battle returns to the countdown state only while checkPhaseEnd reports
				// false.
				if (!this.checkPhaseEnd()) {
					this.state = 1;
					break;
				}
				break;
			}
			case 12: {
				this.runPhase();
				break;
			}
			case 14: {
				switch (this.phase) {
				case 0: {
					this.advanceFrame();
					break;
				}
				case 1: {
					((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).setBuff((short) 100, (short) 1);
					setupBattle(this.actorIndex, (short) 48, 0);
					this.reset();
					clearFlags();
					clearSelections();
					this.state = 1;
					break;
				}
				}
				break;
			}
			}
			this.updateState();
		} catch (Exception ex) {}
	}
}
