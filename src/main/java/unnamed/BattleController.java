/*
 * Drives a side-view battle between the party units in playerUnits and the enemies in enemyUnits,
 * two static vectors that every method here shares. A battle is built by resetState, then
 * registerUnit for each party member, arrangeUnits for the enemy side, layoutUnits for screen
 * positions and setupBattle, which starts the countdown. Each frame, update advances the state
 * machine and then reads keys through handleInput, and render draws the scene, effect animations
 * and floating numbers for the current state. An action first computes its results into per-slot
 * damage, hit-flag and delay arrays, and applies them only after its animations settle.
 * finishBattle, rollDrops and computeRewards wrap up afterwards.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs one battle as a state machine: the per-frame methods step through actionStep and
 * rampStep, and reset() returns every per-action field to its idle value between actions.
 */
public final class BattleController {

    /**
     * The single controller that getInstance hands out. finishBattle sets it back to null, so the
     * next getInstance builds a new one, and that constructor allocates fresh playerUnits and
     * enemyUnits vectors for every caller.
     */
    private static BattleController instance = null;

    /**
     * Passed to setSkillState when runPlayerSkill starts a party skill. Plain attacks, both the
     * party's in handleInput and the enemy's in update state 3, pass 0 instead, and enemy skills
     * pass 1.
     */
    public static final byte SKILL_SELECT = 1;

    /**
     * Size of every per-slot array for one side. finishEnemyAction and castEnemySkill also use it
     * as the offset from a slot's queued delay to its queued gauge, and runPlayerSkill uses it as
     * the offset from the party effect slots 1 to 4 to the enemy effect slots 5 to 8.
     */
    public static final byte MAX_PARTY_SIZE = 4;

    /**
     * Both are used as sprite modes. SKILL_ATTACK (0) is the mode a unit goes back to after
     * reacting, and SKILL_DIE (10) is the reaction mode whose end the skill sequences wait for
     * before their finishing count starts. runPlayerSkill also uses SKILL_ATTACK as the default
     * class in case reading the actor's sprite type throws.
     */
    public static final byte SKILL_ATTACK = 0;
    public static final byte SKILL_DIE = 10;

    /**
     * AP_SELF and AP_RAND are targetMode values read in chooseTarget. Modes 1, 3 and above 5 set
     * no target.
     */
    private static final byte AP_SELF = 4;
    public static final byte AP_RAND = 5;

    public static boolean inBattle = false;
    /**
     * Set together with Cursor.skillMenuActive when the command menu opens the skill list, while
     * itemMenuShown goes with Cursor.itemMenuActive for the item list. reset() and finishBattle
     * clear both, so no menu flag survives into the next action.
     */
    public  static boolean skillMenuShown = false;
    public  static boolean itemMenuShown= false;
    /**
     * Source for randomIndex and rollDie. The random enemy and party picks in chooseTarget, and
     * the amount and chance rolls in rollDrops, draw from SoundManager.randomPositive instead.
     */
    private  Random random = new Random();
    /**
     * Party side of the battle, filled in slot order by registerUnit. A slot number in this vector
     * indexes actionDelays, actionGauges, acted, damage, hitFlags and mpChange, so it must stay
     * below 4. finishBattle empties it and sets it to null.
     */
    public static Vector playerUnits = null;
    /**
     * Enemy side, filled by arrangeUnits through queueEnemyUnit. A slot number here indexes
     * enemyDelays, enemyActed, enemyDamage and enemyHitFlags. applyPartyResults hides defeated
     * enemies rather than removing them, so slot numbers stay fixed for the whole battle.
     */
    public static Vector enemyUnits = null;
    /**
     * Frames each party slot still waits before acting. Update state 1 lowers each entry by one
     * per frame and hands the turn over when it reads 0. The value -2, set by resetState, keeps a
     * slot out of the countdown until registerUnit gives it a delay.
     */
    public short[] actionDelays = new short[4];
    /**
     * Length of each party slot's current wait. It is written with the same value as actionDelays
     * whenever a turn ends or a queued delay is committed, and the countdown in update does not
     * lower it, so it keeps the full length while actionDelays runs down.
     */
    public short[] actionGauges = new short[4];
    /**
     * Enemy counterpart of actionDelays. arrangeUnits fills it and update state 1 counts it down
     * for visible enemies only; -2 keeps a slot out of the countdown here as well.
     */
    private  short[] enemyDelays = new short[4];
    /**
     * Wait in frames that the unit finishing the current action receives next. Skill casts set it
     * to 48 times the row's delay percent over 100, so 75 gives 36. The value -1 makes
     * finishAction and finishEnemyAction fall back to 48, and anything from 0 to 2 is raised to 3
     * there.
     */
    private  short actionDelay = -1;
    /**
     * Waits that enemy skills 4 and 8 push onto party slots. Entries 0 to 3 are new actionDelays
     * values and entries 4 to 7 the matching actionGauges values for the same slot. -1 means leave
     * the slot alone, and finishEnemyAction copies the set pairs and clears all eight entries at
     * the end of the enemy's action.
     */
    private  short[] queuedDelays = new short[8];
    /**
     * Per party slot wait after a plain attack, computed as getSlotAttribute / 1000 * 12 with
     * integer division, so 2500 gives 2 * 12 = 24. setupBattle fills every slot, and update state
     * 6 recomputes the attacker's entry just before using it.
     */
    private  short[] weaponDelays = new short[4];
    /**
     * Hundredths of MP carried between regen ticks, one bucket for each index 0 to 3. regenerateMp
     * adds a member's mpRegen to its bucket and pays out only whole units, keeping the remainder
     * here.
     */
    private  int[] mpFractions = { 0, 0, 0, 0 };
    /**
     * Frame counter for regenerateMp. It advances once per countdown frame and wraps to 0 at 480.
     */
    private short regenTicks = 0;
    /**
     * Sub-step for the plain attack states 6 and 7, the item state 11 and the guard state 14.
     * reset() puts it back to 0 for each new action, and advanceEffect sets it to 1 when an effect
     * with id 30, 31 or 40 ends.
     */
    public byte phase = 0;
    /**
     * Frame timer for the end of an action, raised by 2 per frame. render shows floating numbers
     * while it is above 0, drawValue derives the bob offset from it, and the finishing steps fire
     * once it passes 20, which takes 11 increments.
     */
    public short count = 0;
    /**
     * Highlighted command entry, 0 to 4, acted on when state 2 confirms. reset() sets it to 2, the
     * entry that starts a plain attack, so each new turn opens with that entry highlighted.
     */
    public short menuIndex = 0;
    /**
     * Party slot of the sprite type 0 unit, recorded by registerUnit. setupBattle gives this slot
     * a delay of 1 in encounter type 1, and pickEnemyTarget uses it as its fallback and as one of
     * its six strategies.
     */
    private short heroIndex = 0;
    /**
     * Acting party slot, set when its delay reaches 0 and -1 between actions. Most party skill
     * code indexes playerUnits with it without a check, so it must be set before any cast runs.
     */
    public short actorIndex = -1;
    /**
     * Party slot chosen as target. chooseTarget sets it for party and self skills and for some
     * random picks, and state 5 moves it along rowOrder; -1 means no party target.
     */
    public short targetIndex = -1;
    /**
     * Enemy slot chosen as target for plain attacks and enemy-targeting skills, set in handleInput
     * state 2 or chooseTarget, and -1 when no enemy is targeted.
     */
    public short cursorUnit = -1;
    /**
     * Row of the actor's skillTable for the chosen skill. runPlayerSkill maps it, per sprite type,
     * to one of the castSkill methods, and chooseTarget and state 5 read the skill code in its
     * column 0.
     */
    public short skillRow = 0;
    /**
     * Enemy slot whose delay ran out. Update state 3 picks its action, the enemy animation states
     * move it, and finishEnemyAction gives this slot its next wait.
     */
    private  short casterIndex = -1;
    /**
     * Party slot hit by the current enemy action. It is -1 for enemy skills above 7, which read
     * every living party member instead of one target.
     */
    private  short victimIndex = -1;
    /**
     * These flags mark which player slots the current action touched. enemyActed does the same
     * for enemies.
     */
    public boolean[] acted = new boolean[4];
    /**
     * This holds the HP change per player slot: negative for harm, positive for healing.
     * mpChange is its MP counterpart. enemyDamage and enemyHitFlags are the enemy-side equivalents of
     * damage and hitFlags.
     */
    public short[] damage = new short[4];
    private  short[] hitFlags = new short[4];
    public short[] mpChange = new short[4];
    private  boolean[] enemyActed = new boolean[4];
    private  short[] enemyDamage = new short[4];
    private  short[] enemyHitFlags = new short[4];
    /**
     * Two animation ids for a party skill. chooseTarget sets the first to effect 0 and the second
     * to column 11 of the skill's row, and runPlayerSkill plays them in that order, clearing the
     * first to -1 once it has started the second.
     */
    private  short[] castEffects = new short[2];
    /**
     * How the current skill picks its target: the tens digit of the skill code. chooseTarget fills
     * it, and state 5 uses the value 2 to move the cursor over the party instead of the enemies.
     */
    public byte targetMode = 0;
    /**
     * Static so that code outside this class can read it. A non-zero value removes command entry 4
     * from the menu, and checkBattleEnd chooses its end condition from it.
     */
    public static short battleStage = 0;
    /**
     * Enemy slot and hp percentage that end a stage 2 battle; endHpPercent is also the Player2 hp
     * percentage that ends stage 4. Both come from setupBattle.
     */
    private short selectedEnemy = -1;
    private short endHpPercent = -1;
    /**
     * Main state read by update, handleInput and render: 1 counts down delays, 2 is the command
     * menu, 3 chooses an enemy action, 4 and 5 pick targets, 6 and 7 animate plain attacks, 10 and
     * 12 run skills, 11 uses an item, 13 checks for the end and 14 guards. States 8 and 9 take no
     * input here, and 0 has no update step.
     */
    private byte state = 0;
    /**
     * Sub-step for the skill sequences in states 10 and 12: 0 casts and ramps up, 1 plays an
     * effect, 2 starts reactions and 3 ramps down and finishes. advanceEffect sets it to 2 when an
     * effect with id 0 to 10 ends.
     */
    private  byte actionStep = 0;
    /**
     * Screen positions where the effect animation is drawn (pixelX in effectX, pixelY in
     * effectY). Slot 0 is the actor, slots 1-4 are party members, slots 5-8 are enemies; -1
     * marks a slot with no position.
     */
    public int[] effectX = new int[9];
    public int[] effectY = new int[9];
    /**
     * Ramp value for the skill sequences. It climbs 0, 50, 100, 150 before an effect and falls
     * back to 0 after the hit reactions start.
     */
    public int rampLevel = 0;
    /**
     * Frame counter of the current effect. startEffect zeroes it, advanceEffect raises it, and
     * drawFrame wraps it by the length of the sequence being drawn.
     */
    private short effectFrame;
    /**
     * Effect id from startEffect, cut to a byte. advanceEffect and drawEffectAt both switch on it,
     * and render state 11 checks it to decide whether the effect goes under or over the sprites.
     */
    private byte effectId = 0;
    /**
     * Ramp sub-step. In actionStep 0 the value 0 is an idle first frame, 1 ramps up and 2 records
     * positions; in actionStep 3 the value 1 ramps down and 0 waits to finish. runPlayerSkill sets
     * 3, which no case handles, while its second animation plays.
     */
    public short rampStep = 0;
    /**
     * One row per enemy skill, indexed by the skill id, which column 0 repeats. The code reads
     * column 3 both as the effect id and as the element key for playerDamagePercent, column 4 as
     * the power percent or status amount, and column 5 as the delay percent: row 0's 75 gives 48 *
     * 75 / 100 = 36 frames.
     */
    private static short[][] enemySkillTable = {
        { 0, 0, 10, 2, 50, 75 }, { 1, 0, 25, 4, 40, 75 }, { 2, 0, 25, 3, 50, 75 }, { 3, 0, 60, 4, 60, 100 },
        { 4, 2, 50, 9, 2, 75 }, { 5, 2, 50, 2, 2, 75 }, { 6, 2, 20, 2, 60, 75 }, { 7, 2, 40, 2, 80, 75 },
        { 8, 3, 20, 10, 1, 75 }, { 9, 1, 15, 4, 50, 100 }, { 10, 1, 30, 9, 40, 100 }, { 11, 1, 100, 4, 50, 100 },
        { 12, 1, 130, 3, 50, 100 }, { 13, 1, 120, 2, 50, 100 }
    };
	/**
	 * Set when the current action only applies statuses. render then hides the non-miss numbers
	 * over enemies in state 10 and over the party in state 12, so a status skill shows only its
	 * misses.
	 */
	private boolean statusOnly=false;
	/**
	 * True while a sub-menu or target choice opened from the command menu is pending; confirming,
	 * cancelling or reset() clears it.
	 */
	public  boolean actionPending = false;
   
    // start, target and per-tick step of the attack movement
    private int startX = 0; 
    private int startY = 0;
    private int targetX = 0;
    private int targetY = 0;  
    private int stepX= 0;
    private int stepY = 0;
    /**
     * Item whose use state 11 finishes. 3401 and 3402 also clear debuffs, and 3501 takes effect
     * only on a target in mode 3.
     */
    public short usedItemId = 0;
    /**
     * Party slots listed by screen row from top to bottom, built by layoutUnits; 100 marks a row
     * that holds no unit. rowCursor is the position in this list that state 5 moves over, and
     * chooseTarget sets it from the first target.
     */
    private  byte[] rowOrder = new byte[4];
    private  byte rowCursor = 0;
	/**
	 * Scratch field. render picks the crit or normal digit strip into it just before each number
	 * is drawn.
	 */
	private Image digitsImage;

    /**
     * Public, so a second instance would replace the shared static vectors for every caller;
     * getInstance is the path that keeps one controller at a time.
     */
    public BattleController() {
        skillMenuShown = false;
        itemMenuShown = false;
        playerUnits = new Vector();
        enemyUnits = new Vector();
    }

	/**
	 * Creates the controller on first use and again after finishBattle has cleared it.
	 */
	public static BattleController getInstance() {
        if (instance == null) {
            instance = new BattleController();
        }
        return instance;
    }

    /**
     * Tears the battle down: restores enemy visibility and modes for the current map, clears party
     * buffs and debuffs, empties both vectors and drops the controller. The static vectors stay
     * null until getInstance builds a new controller, so nothing that reads them may run in
     * between.
     */
    public static void finishBattle() {
        // The size is read once; the loop changes no unit's place in the vector.
        int size = BattleController.enemyUnits.size();
        MapSprite unit;
        for (int index = 0; index < size; ++index) {
            // Visibility is reset to "shown unless defeated" before the level-specific cases below
            // override it.
            if ((unit = (MapSprite)BattleController.enemyUnits.elementAt(index)) != null) {
                unit.setVisible(true);
                if (unit.defeated) {
                    unit.setVisible(false);
                }
                // Units with sprite type 1000 to 1009 go to mode 1, unless the current map, story
                // progress and role id match one of the listed cases, which put them in mode 0 and
                // set visibility explicitly, overriding the defeated check above.
                if (unit.getSpriteType() >= 1000 && unit.getSpriteType() <= 1009) {
                    unit.setMode(1);
                    if (GameState.mapId == 2 && GameState.storyProgress == 202 && unit.getRoleId() >= 7) {
                        unit.setMode(0);
                        unit.setVisible(false);
                    }
                    else if (GameState.mapId == 9 && GameState.storyProgress == 1103 && unit.getRoleId() == 10) {
                        unit.setVisible(true);
                        unit.setMode(0);
                    }
                    else if (GameState.mapId == 10 && unit.getRoleId() == 0) {
                        unit.setVisible(false);
                        unit.setMode(0);
                    }
                    else if (GameState.mapId == 14 && unit.getRoleId() <= 3) {
                        unit.setMode(0);
                        unit.setVisible(false);
                    }
                    else if (GameState.mapId == 16 && GameState.storyProgress == 1702 && unit.getRoleId() >= 6) {
                        unit.setMode(0);
                        unit.setVisible(false);
                    }
                    else if (GameState.mapId == 21 && GameState.storyProgress == 2101 && unit.getRoleId() >= 8) {
                        unit.setMode(0);
                        unit.setVisible(false);
                    }
                    else if (GameState.mapId == 24 && GameState.storyProgress == 2210 && unit.getRoleId() >= 8) {
                        unit.setMode(0);
                        unit.setVisible(false);
                    }
                }
            }
        }
        // Buffs and debuffs are cleared only on the party here; enemies have theirs cleared by
        // queueEnemyUnit when they are queued for a battle.
        for (short slot = 0; slot < BattleController.playerUnits.size(); ++slot) {
            ((MapSprite)BattleController.playerUnits.elementAt(slot)).clearDebuffs();
            ((MapSprite)BattleController.playerUnits.elementAt(slot)).clearBuffs();
        }
        BattleController.skillMenuShown = false;
        BattleController.itemMenuShown = false;
        BattleController.playerUnits.removeAllElements();
        BattleController.enemyUnits.removeAllElements();
        BattleController.playerUnits = null;
        BattleController.enemyUnits = null;
        // Dropping the singleton makes the next getInstance call run the constructor, which
        // allocates new vectors and clears the menu flags.
        instance = null;
        System.gc();
    }

    /**
     * Prepares for a new battle; the static vectors must already exist. Every slot starts at -2,
     * so slots that registerUnit or arrangeUnits do not fill stay out of the countdown for the
     * whole battle.
     */
    public final void resetState() {
        // reset() clears the per-action fields first; the vectors, delays and counters below are
        // the state that reset() leaves alone.
        this.reset();
        BattleController.playerUnits.removeAllElements();
        BattleController.enemyUnits.removeAllElements();
        for (short slot = 0; slot < MAX_PARTY_SIZE; ++slot) {
            this.actionDelays[slot] = -2;
            this.actionGauges[slot] = 0;
            this.enemyDelays[slot] = -2;
        }
        this.heroIndex = 0;
        for (short slot = 0; slot < this.mpFractions.length; ++slot) {
            this.mpFractions[slot] = 0;
        }
        this.regenTicks = 0;
        // State 0 has no step in update, so nothing advances until setupBattle sets state 1.
        this.state = 0;
    }

    /**
     * Adds one party member: idle mode and pose, both buff and debuff slots cleared, and a first
     * delay computed from its agility, which the gauge then copies.
     */
    public final void registerUnit(MapSprite unit) {
        unit.setMode(0);
        unit.chooseIdlePose();
        unit.buffIds[0] = 0;
        unit.buffIds[1] = 0;
        unit.buffTurns[0] = 0;
        unit.buffTurns[1] = 0;
        unit.debuffIds[0] = 0;
        unit.debuffIds[1] = 0;
        unit.debuffTurns[0] = 0;
        unit.debuffTurns[1] = 0;
        // The unit is appended before the delay is computed, so size() - 1 below is its own slot.
        BattleController.playerUnits.addElement(unit);
        // Each case casts the new unit to the class that matches its sprite type to read agility.
        // registerUnit has no catch, so a class that does not match reaches the caller, and a type
        // outside 0 to 5 leaves the slot's delay as it was before the gauge copies it.
        switch (unit.getSpriteType()) {
            case 0: {
                // Action delay is (4 - agility/10) * 12, with integer division, clamped to at least
                // 3. Crit 25 gives (4-2)*12 = 24. Crit 40 or higher gives 0 or less and is clamped
                // to 3. The slot is size()-1 because the unit has just been appended, so a fifth
                // unit overflows the 4-slot arrays.
                this.actionDelays[BattleController.playerUnits.size() - 1] = (short)((4 - ((Player2)BattleController.playerUnits.elementAt(BattleController.playerUnits.size() - 1)).getAgility() / 10) * 12);
                // Only the sprite type 0 unit is recorded as heroIndex, which setupBattle later
                // gives the shortest delay in mode 1.
                this.heroIndex = (short)(BattleController.playerUnits.size() - 1);
                if (this.actionDelays[BattleController.playerUnits.size() - 1] < 3) {
                    this.actionDelays[BattleController.playerUnits.size() - 1] = 3;
                    break;
                }
                break;
            }
            // The other types use the same formula and minimum of 3: agility 20 gives (4 - 2) * 12
            // = 24, agility 35 gives (4 - 3) * 12 = 12.
            case 1: {
                this.actionDelays[BattleController.playerUnits.size() - 1] = (short)((4 - ((SkillSprite)BattleController.playerUnits.elementAt(BattleController.playerUnits.size() - 1)).getAgility() / 10) * 12);
                if (this.actionDelays[BattleController.playerUnits.size() - 1] < 3) {
                    this.actionDelays[BattleController.playerUnits.size() - 1] = 3;
                    break;
                }
                break;
            }
            case 2: {
                this.actionDelays[BattleController.playerUnits.size() - 1] = (short)((4 - ((PlayerSkills)BattleController.playerUnits.elementAt(BattleController.playerUnits.size() - 1)).getAgility() / 10) * 12);
                if (this.actionDelays[BattleController.playerUnits.size() - 1] < 3) {
                    this.actionDelays[BattleController.playerUnits.size() - 1] = 3;
                    break;
                }
                break;
            }
            case 3: {
                this.actionDelays[BattleController.playerUnits.size() - 1] = (short)((4 - ((HeroSprite)BattleController.playerUnits.elementAt(BattleController.playerUnits.size() - 1)).getAgility() / 10) * 12);
                if (this.actionDelays[BattleController.playerUnits.size() - 1] < 3) {
                    this.actionDelays[BattleController.playerUnits.size() - 1] = 3;
                    break;
                }
                break;
            }
            case 4: {
                this.actionDelays[BattleController.playerUnits.size() - 1] = (short)((4 - ((HeroActor)BattleController.playerUnits.elementAt(BattleController.playerUnits.size() - 1)).getAgility() / 10) * 12);
                if (this.actionDelays[BattleController.playerUnits.size() - 1] < 3) {
                    this.actionDelays[BattleController.playerUnits.size() - 1] = 3;
                    break;
                }
                break;
            }
            case 5: {
                this.actionDelays[BattleController.playerUnits.size() - 1] = (short)((4 - ((AltSkillDb)BattleController.playerUnits.elementAt(BattleController.playerUnits.size() - 1)).getAgility() / 10) * 12);
                if (this.actionDelays[BattleController.playerUnits.size() - 1] < 3) {
                    this.actionDelays[BattleController.playerUnits.size() - 1] = 3;
                    break;
                }
                break;
            }
        }
        // The gauge starts equal to the first delay, so both record the full opening wait.
        this.actionGauges[BattleController.playerUnits.size() - 1] = this.actionDelays[BattleController.playerUnits.size() - 1];
    }

    /** Queues the three requested units, plus the companions linked to the first one, as the enemy side. */
    public final void arrangeUnits(short roleA, short typeA, short roleB, short typeB, short roleC, short typeC) {
        int size = 0;
        MapSprite unitA = null;
        MapSprite unitB = null;
        MapSprite unitC = null;
        // Later matches overwrite earlier ones, so each requested unit is the last actor in the
        // registry with that role and type. unitB and unitC may stay null.
        size = ActorRegistry.getInstance().actors.size();
        for (int index = 0; index < size; ++index) {
            MapSprite unit;
            if ((unit = (MapSprite)ActorRegistry.getInstance().actors.elementAt(index)) != null && unit.getRoleId() == roleA && unit.getSpriteType() == typeA) {
                unitA = unit;
            }
            if (unit != null && unit.getRoleId() == roleB && unit.getSpriteType() == typeB) {
                unitB = unit;
            }
            if (unit != null && unit.getRoleId() == roleC && unit.getSpriteType() == typeC) {
                unitC = unit;
            }
        }
        // unitA must have been found: its companion fields are read without a null check, and
        // arrangeUnits has no catch.
        int excludedA = -1;
        if (unitA.companionTypeA != -1) {
            size = ActorRegistry.getInstance().actors.size();
            for (int index = 0; index < size; ++index) {
                MapSprite unit;
                // The companion for companionTypeA is queued before unitA, so it takes enemy slot 0. The
                // role checks keep the three requested units from being picked as companions.
                if ((unit = (MapSprite)ActorRegistry.getInstance().actors.elementAt(index)) != null && unit.getSpriteType() == unitA.companionTypeA && unit.getRoleId() != roleA && unit.getRoleId() != roleB && unit.getRoleId() != roleC) {
                    excludedA = unit.getRoleId();
                    ((ChaseEnemy)unit).prepareBattle();
                    unit.setVisible(true);
                    queueEnemyUnit(unit, unit.getSpriteType());
                    break;
                }
            }
        }
        ((ChaseEnemy)unitA).prepareBattle();
        unitA.setVisible(true);
        // Queue order decides the enemy slots: companion A, unitA, companion B, companion C,
        // unitB, unitC, each only when present. Slot 0 is therefore unitA only when it has no
        // companion A.
        queueEnemyUnit(unitA, unitA.getSpriteType());
        int excludedB = -1;
        if (unitA.companionTypeB != -1) {
            size = ActorRegistry.getInstance().actors.size();
            for (int index = 0; index < size; ++index) {
                MapSprite unit;
                // excludedA stops the same actor filling both companionTypeA and companionTypeB, and excludedB does
                // the same for companionTypeC.
                if ((unit = (MapSprite)ActorRegistry.getInstance().actors.elementAt(index)) != null && unit.getSpriteType() == unitA.companionTypeB && unit.getRoleId() != roleA && unit.getRoleId() != roleB && unit.getRoleId() != roleC && unit.getRoleId() != excludedA) {
                    excludedB = unit.getRoleId();
                    ((ChaseEnemy)unit).prepareBattle();
                    unit.setVisible(true);
                    queueEnemyUnit(unit, unit.getSpriteType());
                    break;
                }
            }
        }
        // Each companion search stops at its first match, so at most one unit is added per
        // companion type.
        if (unitA.companionTypeC != -1) {
            size = ActorRegistry.getInstance().actors.size();
            for (int index = 0; index < size; ++index) {
                MapSprite unit;
                if ((unit = (MapSprite)ActorRegistry.getInstance().actors.elementAt(index)) != null && unit.getSpriteType() == unitA.companionTypeC && unit.getRoleId() != roleA && unit.getRoleId() != roleB && unit.getRoleId() != roleC && unit.getRoleId() != excludedA && unit.getRoleId() != excludedB) {
                    ((ChaseEnemy)unit).prepareBattle();
                    unit.setVisible(true);
                    queueEnemyUnit(unit, unit.getSpriteType());
                    break;
                }
            }
        }
        // A second or third request that matched no actor is skipped.
        if (unitB != null) {
            ((ChaseEnemy)unitB).prepareBattle();
            unitB.setVisible(true);
            queueEnemyUnit(unitB, unitB.getSpriteType());
        }
        if (unitC != null) {
            ((ChaseEnemy)unitC).prepareBattle();
            unitC.setVisible(true);
            queueEnemyUnit(unitC, unitC.getSpriteType());
        }
        // enemyUnits is not cleared here; resetState must have emptied it, or the new enemies
        // would follow the old ones and their slots would shift.
        for (short slot = 0; slot < BattleController.enemyUnits.size(); ++slot) {
            // Each enemy's sprite type is copied into enemyTypes by slot order.
            GameState.instance.enemyTypes[slot] = (short)((ChaseEnemy)BattleController.enemyUnits.elementAt(slot)).getSpriteType();
            // The enemy delay uses the same formula as players, (4 - agility/10) * 12, but without
            // the minimum of 3. agility 35 gives 12, and agility 40 or more gives 0 or less. More than
            // four queued enemies overflow enemyDelays.
            this.enemyDelays[slot] = (short)((4 - ((ChaseEnemy)BattleController.enemyUnits.elementAt(slot)).agility / 10) * 12);
        }
    }

    /**
     * Clears both buff and debuff slots before queuing. A type of -1 is not queued, although
     * arrangeUnits has already prepared that unit and made it visible.
     */
    private static void queueEnemyUnit(MapSprite unit, int spriteType) {
        if (spriteType == -1) return;
        unit.buffIds[0] = 0;
        unit.buffIds[1] = 0;
        unit.buffTurns[0] = 0;
        unit.buffTurns[1] = 0;
        unit.debuffIds[0] = 0;
        unit.debuffIds[1] = 0;
        unit.debuffTurns[0] = 0;
        unit.debuffTurns[1] = 0;
        BattleController.enemyUnits.addElement(unit);
    }

    /**
     * Places both sides on screen by unit count and records rowOrder, the party slots from top row
     * to bottom row, which target selection in state 5 walks.
     */
    public final void layoutUnits() {
        // 100 marks rows that the layout below leaves empty.
        this.rowCursor = 0;
        for (int n = 0; n < this.rowOrder.length; ++n) {
            this.rowOrder[n] = 100;
        }
        // kind2Row ends as the last party slot from row 1 on whose character id is 2; the scan
        // stops at the first row with -1, and stays -1 if no such row is found.
        int kind2Row = -1;
        for (int row = 1; row < GameState.partySlots.length && GameState.partySlots[row][0] != -1; ++row) {
            if (GameState.partySlots[row][0] == 2) {
                kind2Row = row;
            }
        }
        switch (BattleController.playerUnits.size()) {
            case 1: {
                ((MapSprite)BattleController.playerUnits.elementAt(0)).setPixelPos(80, 132);
                this.rowOrder[0] = 0;
                break;
            }
            case 2: {
                ((MapSprite)BattleController.playerUnits.elementAt(0)).setPixelPos(82, 120);
                ((MapSprite)BattleController.playerUnits.elementAt(1)).setPixelPos(82, 170);
                this.rowOrder[0] = 0;
                this.rowOrder[1] = 1;
                break;
            }
            // With three units slot 1 is top at y 110, slot 0 in the middle at y 136 and slot 2 at
            // the bottom at y 168, so rowOrder reads 1, 0, 2.
            case 3: {
                ((MapSprite)BattleController.playerUnits.elementAt(1)).setPixelPos(50, 110);
                ((MapSprite)BattleController.playerUnits.elementAt(0)).setPixelPos(90, 136);
                ((MapSprite)BattleController.playerUnits.elementAt(2)).setPixelPos(50, 168);
                this.rowOrder[0] = 1;
                this.rowOrder[1] = 0;
                this.rowOrder[2] = 2;
                break;
            }
            case 4: {
                // Four units are placed only when kind2Row is 1, 2 or 3, each with its own order,
                // and slot 0 sits at y 120 in all three. Any other kind2Row places no unit and
                // leaves rowOrder at 100.
                switch (kind2Row) {
                    case 1: {
                        ((MapSprite)BattleController.playerUnits.elementAt(2)).setPixelPos(46, 98);
                        ((MapSprite)BattleController.playerUnits.elementAt(0)).setPixelPos(86, 120);
                        ((MapSprite)BattleController.playerUnits.elementAt(1)).setPixelPos(86, 170);
                        ((MapSprite)BattleController.playerUnits.elementAt(3)).setPixelPos(46, 188);
                        this.rowOrder[0] = 2;
                        this.rowOrder[1] = 0;
                        this.rowOrder[2] = 1;
                        this.rowOrder[3] = 3;
                        break;
                    }
                    case 2: {
                        ((MapSprite)BattleController.playerUnits.elementAt(1)).setPixelPos(46, 98);
                        ((MapSprite)BattleController.playerUnits.elementAt(0)).setPixelPos(86, 120);
                        ((MapSprite)BattleController.playerUnits.elementAt(2)).setPixelPos(86, 170);
                        ((MapSprite)BattleController.playerUnits.elementAt(3)).setPixelPos(46, 188);
                        this.rowOrder[0] = 1;
                        this.rowOrder[1] = 0;
                        this.rowOrder[2] = 2;
                        this.rowOrder[3] = 3;
                        break;
                    }
                    case 3: {
                        ((MapSprite)BattleController.playerUnits.elementAt(1)).setPixelPos(46, 98);
                        ((MapSprite)BattleController.playerUnits.elementAt(0)).setPixelPos(86, 120);
                        ((MapSprite)BattleController.playerUnits.elementAt(3)).setPixelPos(86, 170);
                        ((MapSprite)BattleController.playerUnits.elementAt(2)).setPixelPos(46, 188);
                        this.rowOrder[0] = 1;
                        this.rowOrder[1] = 0;
                        this.rowOrder[2] = 3;
                        this.rowOrder[3] = 2;
                        break;
                    }
                }
                break;
            }
        }
        // Party units face direction 1 and enemies direction 3, and chooseIdlePose runs after the
        // facing is set.
        for (int i = 0; i < BattleController.playerUnits.size(); ++i) {
            ((MapSprite)BattleController.playerUnits.elementAt(i)).setFacing((byte)1);
            ((MapSprite)BattleController.playerUnits.elementAt(i)).chooseIdlePose();
        }
        // Enemy positions mirror the party ones from the right edge of the screen, using the same
        // y rows for each count.
        switch (enemyUnits.size()) {
            case 1: {
                ((MapSprite)BattleController.enemyUnits.elementAt(0)).setPixelPos(GameState.screenWidth - 80, 132);
                break;
            }
            case 2: {
                ((MapSprite)BattleController.enemyUnits.elementAt(0)).setPixelPos(GameState.screenWidth - 82, 120);
                ((MapSprite)BattleController.enemyUnits.elementAt(1)).setPixelPos(GameState.screenWidth - 82, 170);
                break;
            }
            case 3: {
                ((MapSprite)BattleController.enemyUnits.elementAt(0)).setPixelPos(GameState.screenWidth - 50, 110);
                ((MapSprite)BattleController.enemyUnits.elementAt(1)).setPixelPos(GameState.screenWidth - 86 - 4, 136);
                ((MapSprite)BattleController.enemyUnits.elementAt(2)).setPixelPos(GameState.screenWidth - 50, 168);
                break;
            }
            case 4: {
                ((MapSprite)BattleController.enemyUnits.elementAt(0)).setPixelPos(GameState.screenWidth - 46, 98);
                ((MapSprite)BattleController.enemyUnits.elementAt(1)).setPixelPos(GameState.screenWidth - 82 - 4, 120);
                ((MapSprite)BattleController.enemyUnits.elementAt(2)).setPixelPos(GameState.screenWidth - 82 - 4, 170);
                ((MapSprite)BattleController.enemyUnits.elementAt(3)).setPixelPos(GameState.screenWidth - 46, 188);
                break;
            }
        }
        for (int i = 0; i < BattleController.enemyUnits.size(); ++i) {
            ((MapSprite)BattleController.enemyUnits.elementAt(i)).setFacing((byte)3);
            ((MapSprite)BattleController.enemyUnits.elementAt(i)).chooseIdlePose();
        }
    }

    /**
     * Starts the battle: stores the stage and end condition, computes plain-attack waits, switches
     * to the countdown and shortens the opening delays for encounter types 1 and 2. registerUnit
     * and arrangeUnits must have run first, since heroIndex and the delays come from them.
     */
    public final void setupBattle(short stage, short selected, short hpPercent) {
        battleStage = stage;
        this.selectedEnemy = selected;
        this.endHpPercent = hpPercent;
        // The try wraps the whole loop, so an exception ends it and the remaining slots keep their
        // previous weaponDelays.
        try {
            for (short slot = 0; slot < BattleController.playerUnits.size();) {
                // On map 44 the class passed to getSlotAttribute is the sprite type minus 2, so
                // type 4 reads class 2.
                short unitClass = (short)((MapSprite)BattleController.playerUnits.elementAt(slot)).getSpriteType();
                if (GameState.mapId == 44) {
                    unitClass -= 2;
                }
                // Integer division comes first: 2500 / 1000 = 2, times 12 gives 24 frames, and
                // anything under 1000 gives 0.
                this.weaponDelays[slot] = (short)(DataManager.getInstance().getSlotAttribute(unitClass) / 1000 * 12);
                ++slot;
            }
        }
        catch (Exception ex) {
            SoundManager.logMessage(new StringBuffer().append("ex :").append(ex.toString()).toString());
        }
        this.state = 1;
        BattleController.clearSelected();
        BattleController.hideBars();
        // Encounter type 1 lets the party open: the hero's delay becomes 1 and every other
        // member's delay drops to two tenths, 24 becoming 4, with a minimum of 1. A delay of 1
        // acts on the second countdown frame. The gauges keep their longer values.
        if (GameState.instance.encounterType == 1) {
            for (int index = 0; index < BattleController.playerUnits.size(); ++index) {
                if (index == this.heroIndex) {
                    this.actionDelays[index] = 1;
                }
                else {
                    this.actionDelays[index] = (short)((this.actionDelays[index] << 1) / 10);
                    if (this.actionDelays[index] < 1) {
                        this.actionDelays[index] = 1;
                    }
                }
            }
        }
        else if (GameState.instance.encounterType == 2) {
            // Encounter type 2 halves every enemy delay instead, 12 becoming 6, with a minimum of
            // 1. Any other type keeps the delays computed earlier.
            for (int index = 0; index < BattleController.enemyUnits.size(); ++index) {
                this.enemyDelays[index] /= 2;
                if (this.enemyDelays[index] < 1) {
                    this.enemyDelays[index] = 1;
                }
            }
        }
    }

    /**
     * Paints the battle backdrop into the ScrollBuffer's graphics over a fixed 240 by 320 area,
     * whatever the screen size. Any exception is swallowed and leaves whatever was drawn so far.
     */
    public static void drawBackground() {
        try {
            // Offsets that centre the screen on map tile 13, 13, used by drawFireTiles below.
            int mapOffX = GameMap.tileToScreenX(13, 13) - GameState.screenWidth / 2;
            int mapOffY = GameMap.tileToScreenY(13, 13) - GameState.screenHeight / 2;
            // On map 29 at story progress 2511 the backdrop is plain black and no tiles are drawn.
            if (GameState.storyProgress == 2511 && GameState.mapId == 29) {
                ScrollBuffer.getInstance().bufferGraphics.setClip(0, 0, 240, 320);
                ScrollBuffer.getInstance().bufferGraphics.setColor(0);
                ScrollBuffer.getInstance().bufferGraphics.fillRect(0, 0, 240, 320);
            }
            else {
                ScrollBuffer.getInstance().bufferGraphics.setClip(0, 0, 240, 320);
                for (int y = 0; y < 320; ++y) {
                    // The red channel falls linearly from 164 on the top row to 1 on the bottom
                    // row: y 160 gives 164 - 82 = 82. The green and blue expressions work out to 0
                    // on every row.
                    int skyR = 164 - 164 * y / 320;
                    int skyG = 0 - 0 * y / 320;
                    int skyB = 0 - 0 * y / 320;
                    ScrollBuffer.getInstance().bufferGraphics.setColor(skyR, skyG, skyB);
                    ScrollBuffer.getInstance().bufferGraphics.drawLine(0, y, 240, y);
                }
                // Tiles are drawn over the gradient with the offsets computed at the top.
                GameMap.getInstance().drawFireTiles(ScrollBuffer.getInstance().bufferGraphics, mapOffX, mapOffY, 240, 320);
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Fills GameState.instance.battleDrops with one row per enemy slot: column 0 holds an amount
     * and columns 1 to 3 hold item ids.
     */
    public static void rollDrops() {
        // Two map and story combinations give one fixed item to row 0 and skip every roll; map 44
        // writes nothing at all.
        if (GameState.mapId == 14 && GameState.storyProgress == 1501) {
            GameState.instance.battleDrops[0][0] = 0;
            GameState.instance.battleDrops[0][1] = 4002;
            return;
        }
        if (GameState.mapId == 26 && GameState.storyProgress == 2403) {
            GameState.instance.battleDrops[0][0] = 0;
            GameState.instance.battleDrops[0][1] = 1304;
            return;
        }
        if (GameState.mapId == 44) {
            return;
        }
        // Row n of battleDrops matches enemy slot n, so up to four rows are written.
        for (int n = 0; n < BattleController.enemyUnits.size(); ++n) {
            int rewardRow;
            // Negative reward rows are skipped so their slots are not written.
            if ((rewardRow = ((ChaseEnemy)BattleController.enemyUnits.elementAt(n)).rewardRow) < 0) {
                continue;
            }
            // Reward columns: 0 and 1 are the amount range, then item and chance pairs in 2 and 3,
            // 4 and 5, and 6 and 7; -1 marks a missing value.
            short minValue = MonsterTable.getRewardValue(rewardRow, 0);
            short maxValue = MonsterTable.getRewardValue(rewardRow, 1);
            short itemA = MonsterTable.getRewardValue(rewardRow, 2);
            short chanceA = MonsterTable.getRewardValue(rewardRow, 3);
            short itemB = MonsterTable.getRewardValue(rewardRow, 4);
            short chanceB = MonsterTable.getRewardValue(rewardRow, 5);
            short itemC = MonsterTable.getRewardValue(rewardRow, 6);
            short chanceC = MonsterTable.getRewardValue(rewardRow, 7);
            // Row 0's first item chance is replaced: 80 while storyProgress is at most 105,
            // otherwise -1, which makes the code below write 0 for that item.
            if (rewardRow == 0) {
                if (GameState.storyProgress <= 105) {
                    chanceA = 80;
                }
                else {
                    chanceA = -1;
                }
            }
            if (minValue != -1 && maxValue != -1) {
                if (minValue == maxValue) {
                    GameState.instance.battleDrops[n][0] = minValue;
                }
                else {
                    // For a draw r and a range of 10 to 20, the amount is 10 + r % 11, which lies
                    // in 10 to 20 when r is not negative. Equal bounds skip the draw and give that
                    // value.
                    GameState.instance.battleDrops[n][0] = (short)(minValue + SoundManager.randomPositive() % (maxValue - minValue + 1));
                }
            }
            else {
                GameState.instance.battleDrops[n][0] = 0;
            }
            // A chance of 30 passes when the draw modulo 100 is 0 to 29. A failed roll leaves the
            // slot as it was; 0 is written only when the row lacks the item or its chance.
            if (itemA != -1 && chanceA != -1) {
                if (SoundManager.randomPositive() % 100 < chanceA) {
                    GameState.instance.battleDrops[n][1] = itemA;
                }
            }
            else {
                GameState.instance.battleDrops[n][1] = 0;
            }
            if (itemB != -1 && chanceB != -1) {
                if (SoundManager.randomPositive() % 100 < chanceB) {
                    GameState.instance.battleDrops[n][2] = itemB;
                }
            }
            else {
                GameState.instance.battleDrops[n][2] = 0;
            }
            if (itemC != -1 && chanceC != -1) {
                if (SoundManager.randomPositive() % 100 < chanceC) {
                    GameState.instance.battleDrops[n][3] = itemC;
                }
            }
            else {
                GameState.instance.battleDrops[n][3] = 0;
            }
        }
    }

    /**
     * Splits each enemy's experience over the party, scales it by level gap and adds it into
     * expRewards, then flags members whose total would reach their next level. Column 0 of an
     * expRewards row is the character id, column 1 the gain and column 2 the level-up flag.
     */
    public final void computeRewards() {
        if (GameState.mapId == 44) {
            return;
        }
        // memberCount counts rows of GameState.partySlots up to the first -1 entry, and each
        // counted row also gets its character id copied.
        byte memberCount = 0;
        int n;
        for (n = 0; n < GameState.partySlots.length && GameState.partySlots[n][0] != -1; ++n) {
            GameState.instance.expRewards[n][0] = GameState.partySlots[n][0];
            ++memberCount;
        }
        for (n = 0; n < BattleController.enemyUnits.size(); ++n) {
            short level = ((ChaseEnemy)BattleController.enemyUnits.elementAt(n)).level;
            int experience = ((ChaseEnemy)BattleController.enemyUnits.elementAt(n)).experience;
            for (int p = 0; p < GameState.partySlots.length && GameState.partySlots[p][0] != -1; ++p) {
                // diff is member level minus enemy level, clamped to -5 to 5 below.
                int diff = getStat(GameState.partySlots[p][0], 0) - level;
                int gain = 0;
                if (diff > 5) {
                    diff = 5;
                }
                if (diff < -5) {
                    diff = -5;
                }
                if (diff > 0) {
                    // A member above the enemy loses 5% per level of gap: 90 experience over 3
                    // members gives 30, and a gap of 2 gives 30 * 90 / 100 = 27. The division by
                    // memberCount comes first, so 100 over 3 members starts from 33.
                    gain = experience / memberCount * (100 - diff * 5) / 100;
                }
                if (diff <= 0) {
                    // A member at or below the enemy's level gains 15% per level of gap, up to
                    // 175% at -5, and a gap of 0 gives exactly 100%. For example, 40 at a gap of
                    // -3 gives 40*145/100 = 58. memberCount is at least 1 whenever this runs,
                    // because the inner loop needs at least one table row.
                    gain = experience / memberCount * (100 - diff * 15) / 100;
                }
                // Gains are added to whatever column 1 already holds, one enemy at a time.
                GameState.instance.expRewards[p][1] += gain;
            }
        }
        for (n = 0; n < GameState.partySlots.length && GameState.partySlots[n][0] != -1; ++n) {
            int memberLevel;
            // Members at or above GameState.maxLevel get their gain set to 0 and no flag here.
            if ((memberLevel = getStat(GameState.partySlots[n][0], 0)) >= GameState.maxLevel) {
                GameState.instance.expRewards[n][1] = 0;
            }
            else {
                int progress = getStat(GameState.partySlots[n][0], 1);
                int baseValue = GameState.instance.cumulativeScore(memberLevel);
                int threshold = GameState.scoreForLevel(memberLevel);
                // This marks a pending level-up when the stored progress plus this battle's gain, less
                // the base value for the current level, reaches that level's threshold.
                if (progress + GameState.instance.expRewards[n][1] - baseValue >= threshold) {
                    GameState.instance.expRewards[n][2] = 1;
                }
            }
        }
    }



    /**
     * Reads a party member's level (which 0) or experience (which 1) from the singleton for
     * character id 0 to 3. Any other kind or which returns 0.
     */
    private static int getStat(int kind, int which) {
        int value = 0;
        if (which == 0) {
            switch (kind) {
                case 0: {
                    value = Player2.getInstance().getLevel();
                    break;
                }
                case 1: {
                    value = SkillSprite.getInstance().getLevel();
                    break;
                }
                case 2: {
                    value = PlayerSkills.getInstance().getLevel();
                    break;
                }
                case 3: {
                    value = HeroSprite.getInstance().getLevel();
                    break;
                }
            }
        }
        else if (which == 1) {
            switch (kind) {
                case 0: {
                    value = Player2.getInstance().getExp();
                    break;
                }
                case 1: {
                    value = SkillSprite.getInstance().getExp();
                    break;
                }
                case 2: {
                    value = PlayerSkills.getInstance().getExp();
                    break;
                }
                case 3: {
                    value = HeroSprite.getInstance().getExp();
                    break;
                }
            }
        }
        return value;
    }


	/**
	 * Player attacks enemy. Hit chance is hitRating + 90 + attacker level - enemy dodgeRating - enemy level,
	 * clamped to 10..90. Example: hitRating 5, level 10, dodgeRating 3, enemy level 8 gives 94, which clamps to
	 * 90. Any exception counts as a miss.
	 */
	private boolean rollAttackHit(short atkIdx, short defIdx) {
		try {
			// Hit rating and level add to a base of 90, then the enemy's dodge rating and level
			// are subtracted.
			int baseHitRate = ((MapSprite) BattleController.playerUnits.elementAt(atkIdx)).getHitRating() * 1 + 90;
			final int defDodge = ((ChaseEnemy) BattleController.enemyUnits.elementAt(defIdx)).dodgeRating;
			final int atkLvl = ((MapSprite) BattleController.playerUnits.elementAt(atkIdx)).getLevel();
			final int defLvl = ((ChaseEnemy) BattleController.enemyUnits.elementAt(defIdx)).level;
			baseHitRate = baseHitRate * 1 + atkLvl - defDodge - defLvl;
			if (baseHitRate < 10) {
				baseHitRate = 10;
			}
			if (baseHitRate > 90) {
				baseHitRate = 90;
			}
			// randomIndex(100) yields 0 to 99 and the test is <=, so a clamped 90 passes on 91 of
			// the 100 values and a clamped 10 on 11.
			return this.randomIndex(100) <= baseHitRate;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Same formula with the sides swapped, plus two modifiers applied after the clamp: the
	 * attacker's debuff 6111 subtracts column 1 of SkillSprite's 6111 row, and a defender with
	 * buff 100 subtracts 10. Any exception counts as a miss.
	 */
	private boolean rollEnemyAttackHit(short atkIdx, short defIdx) {
		try {
			int guardPenalty = 0;
			int debuffPenalty = 0;
			for (short j = 0; j < 2; ++j) {
				if (((MapSprite) BattleController.enemyUnits.elementAt(atkIdx)).debuffIds[j] == 6111) {
					debuffPenalty = SkillSprite.getInstance().findSkillRow(6111)[1];
				}
				if (((MapSprite) BattleController.playerUnits.elementAt(defIdx)).buffIds[j] == 100) {
					guardPenalty = 10;
				}
			}
			final int atkHit = ((ChaseEnemy) BattleController.enemyUnits.elementAt(atkIdx)).hitRating;
			final int defDodge = ((MapSprite) BattleController.playerUnits.elementAt(defIdx)).getDodgeRating();
			final int defLvl = ((MapSprite) BattleController.playerUnits.elementAt(defIdx)).getLevel();
			final int atkLvl = ((ChaseEnemy) BattleController.enemyUnits.elementAt(atkIdx)).level;
			int baseHitRate = atkHit * 1 + 90;
			baseHitRate = baseHitRate * 1 + atkLvl - defDodge - defLvl;
			if (baseHitRate < 10) {
				baseHitRate = 10;
			}
			if (baseHitRate > 90) {
				baseHitRate = 90;
			}
			// A clamped 90 with the guard penalty gives 80, so draws 0 to 80 hit; the debuff
			// penalty lowers it further by its row value.
			return this.randomIndex(100) <= baseHitRate - debuffPenalty - guardPenalty;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Same steps as rollAttackHit; the party skill casts call this one, while the plain attack
	 * from the command menu calls rollAttackHit.
	 */
	private boolean rollSkillHit(short atkIdx, short defIdx) {
		try {
			int baseHitRate = ((MapSprite) BattleController.playerUnits.elementAt(atkIdx)).getHitRating() * 1 + 90;
			final int defDodge = ((ChaseEnemy) BattleController.enemyUnits.elementAt(defIdx)).dodgeRating;
			final int atkLvl = ((MapSprite) BattleController.playerUnits.elementAt(atkIdx)).getLevel();
			final int defLvl = ((ChaseEnemy) BattleController.enemyUnits.elementAt(defIdx)).level;
			baseHitRate = baseHitRate * 1 + atkLvl - defDodge - defLvl;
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

	/**
	 * Enemy skill counterpart, with the same steps as rollEnemyAttackHit; castEnemySkill calls it
	 * once per target.
	 */
	private boolean rollEnemySkillHit(short atkIdx, short defIdx) {
		try {
			int guardPenalty = 0;
			int debuffPenalty = 0;
			for (short i = 0; i < 2; ++i) {
				if (((MapSprite) BattleController.enemyUnits.elementAt(atkIdx)).debuffIds[i] == 6111) {
					debuffPenalty = SkillSprite.getInstance().findSkillRow(6111)[1];
				}
				if (((MapSprite) BattleController.playerUnits.elementAt(defIdx)).buffIds[i] == 100) {
					guardPenalty = 10;
				}
			}
			final int atkHit = ((ChaseEnemy) BattleController.enemyUnits.elementAt(atkIdx)).hitRating;
			final int defDodge = ((MapSprite) BattleController.playerUnits.elementAt(defIdx)).getDodgeRating();
			final int defLvl = ((MapSprite) BattleController.playerUnits.elementAt(defIdx)).getLevel();
			final int atkLvl = ((ChaseEnemy) BattleController.enemyUnits.elementAt(atkIdx)).level;
			int baseHitRate = atkHit * 1 + 90;
			baseHitRate = baseHitRate * 1 + atkLvl - defDodge - defLvl;
			if (baseHitRate < 10) {
				baseHitRate = 10;
			}
			if (baseHitRate > 90) {
				baseHitRate = 90;
			}
			// As in rollEnemyAttackHit, the modifiers are applied after the clamp and can push the
			// threshold under 10.
			return this.randomIndex(100) <= baseHitRate - debuffPenalty - guardPenalty;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Returns 100 minus the enemy's value for element 1..3, plus the 6305 debuff bonus. Example:
	 * resistance1 30 with no debuff gives 70. An unknown key leaves the value at 100 plus the bonus,
	 * and an exception returns 0.
	 */
	private static short enemyDamagePercent(final short unitIdx, final short elementKey) {
		try {
			short debuffBonus = 0;
			for (short i2 = 0; i2 < 2; ++i2) {
				if (((MapSprite) BattleController.enemyUnits.elementAt(unitIdx)).debuffIds[i2] == 6305) {
					// On map 44 the 6305 bonus comes from AltSkillDb's 6305 row, elsewhere from
					// HeroSprite's.
					if (GameState.mapId == 44) {
						debuffBonus = AltSkillDb.getInstance().findSkillRow(6305)[1];
					} else {
						debuffBonus = HeroSprite.getInstance().findSkillRow(6305)[1];
					}
				}
			}
			int resistance = 0;
			switch (elementKey) {
			case 1: {
				resistance = ((ChaseEnemy) BattleController.enemyUnits.elementAt(unitIdx)).resistance1;
				break;
			}
			case 2: {
				resistance = ((ChaseEnemy) BattleController.enemyUnits.elementAt(unitIdx)).resistance2;
				break;
			}
			case 3: {
				resistance = ((ChaseEnemy) BattleController.enemyUnits.elementAt(unitIdx)).resistance3;
				break;
			}
			}
			// Skills multiply their damage by this value over 100, so 70 cuts a raw hit of 50 to
			// 35, and a result of 0 from the catch wipes the hit.
			return (short) (100 - resistance + debuffBonus);
		} catch (Exception ex) {
			return 0;
		}
	}

	/**
	 * Returns 100 minus the player's element value minus the 6125 buff value. Example: resistance2
	 * 20 with buff value 5 gives 75. An exception returns 0.
	 */
	private static short playerDamagePercent(final short unitIdx, final short elementKey) {
		try {
			short buffBonus = 0;
			for (short i2 = 0; i2 < 2; ++i2) {
				// Buff 6125 on the defender lowers the percentage by column 1 of SkillSprite's
				// 6125 row.
				if (((MapSprite) BattleController.playerUnits.elementAt(unitIdx)).buffIds[i2] == 6125) {
					buffBonus = SkillSprite.getInstance().findSkillRow(6125)[1];
				}
			}
			int elementVal = 0;
			// castEnemySkill passes column 3 of its enemySkillTable row. Keys outside 1 to 3, such
			// as the 4 in rows 1 and 3, leave elementVal at 0, giving 100 minus the buff.
			switch (elementKey) {
			case 1: {
				elementVal = ((MapSprite) BattleController.playerUnits.elementAt(unitIdx)).resistance1;
				break;
			}
			case 2: {
				elementVal = ((MapSprite) BattleController.playerUnits.elementAt(unitIdx)).resistance2;
				break;
			}
			case 3: {
				elementVal = ((MapSprite) BattleController.playerUnits.elementAt(unitIdx)).resistance3;
				break;
			}
			}
			elementVal = 100 - elementVal - buffBonus;
			return (short) elementVal;
		} catch (Exception ex) {
			return 0;
		}
	}

	/**
	 * One frame of the battle state machine. handleInput runs after every state, except when state
	 * 11 returns early.
	 */
	public final void update() {
		try {
			// i is shared by the loops of every state below.
			int i = 0;
			stateSwitch:
			switch (this.state) {
			// Countdown: MP regen and status timers first, then the party delays and then the
			// enemy delays. The first unit found at 0 takes the turn.
			case 1: {
				try {
					this.regenerateMp();
					decrementStatusTimers();
					for (i = 0; i < BattleController.playerUnits.size(); ++i) {
						// Units in mode 3 and slots marked -2 neither count down nor act.
						if (((MapSprite) BattleController.playerUnits.elementAt(i)).getMode() != 3 && this.actionDelays[i] != -2) {
							// The 0 check comes before the decrement, so a delay of d takes d + 1
							// frames: 3 reaches 0 on the third frame and the unit acts on the
							// fourth.
							if (this.actionDelays[i] == 0) {
								this.reset();
								clearSelected();
								hideBars();
								this.actorIndex = (short) i;
								// Guard buff 100 loses a turn at the start of the unit's own turn;
								// if both slots hold it, tickBuff runs twice.
								for (short j = 0; j < 2; ++j) {
									if (((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).buffIds[j] == 100) {
										((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).tickBuff((short) 100);
									}
								}
								this.state = 2;
								markSelected(this.actorIndex, 0);
								// Leaving the whole switch skips the enemy countdown on this
								// frame, so a party member wins a tie with an enemy.
								break stateSwitch;
							}
							--this.actionDelays[i];
							if (this.actionDelays[i] < 0) {
								this.actionDelays[i] = 0;
							}
						}
					}
					// Reached only when no party member acted on this frame; invisible enemies and
					// slots marked -2 are skipped.
					for (i = 0; i < BattleController.enemyUnits.size(); ++i) {
						if (((MapSprite) BattleController.enemyUnits.elementAt(i)).visible && this.enemyDelays[i] != -2) {
							if (this.enemyDelays[i] == 0) {
								this.reset();
								clearSelected();
								hideBars();
								this.casterIndex = (short) i;
								this.state = 3;
								// This break leaves only the loop, so enemies after the acting one
								// are not counted down on that frame.
								break;
							}
							--this.enemyDelays[i];
							if (this.enemyDelays[i] < 0) {
								this.enemyDelays[i] = 0;
							}
						}
					}
				} catch (Exception ex) {
				}
				break;
			}
			case 3: {
				try {
					this.statusOnly = false;
					// randomIndex(10) picks the action: 0 to 6 give a plain attack (70%), 7 and 8
					// the first skill (20%), and 9 the second skill (10%).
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
					// An enemy with debuff 6304 in either slot is limited to the plain attack.
					boolean statusBlocked = false;
					for (i = 0; i < 2; ++i) {
						if (((MapSprite) BattleController.enemyUnits.elementAt(this.casterIndex)).debuffIds[i] == 6304) {
							statusBlocked = true;
						}
					}
					if (statusBlocked) {
						randomChoice = 0;
					}
					switch (randomChoice) {
					case 0: {
						// Plain attack: pickEnemyTarget chooses the target, computeSingleAttack
						// stores the result at once, and state 7 animates and applies it.
						this.victimIndex = this.pickEnemyTarget(0);
						((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).setMode(2);
						((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).setSkillState((byte) 0);
						((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).resetFrame();
						this.computeSingleAttack();
						this.state = 7;
						break;
					}
					case 1: {
						final int firstSkill = ((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).skillTypeA;
						// Skill ids 4..8 set statusOnly. An id of -1 means a plain attack. Ids below
						// 8 pick a player target, and higher ids use victimIndex -1 with no single
						// target.
						if (firstSkill >= 4 && firstSkill <= 8) {
							this.statusOnly = true;
						}
						if (firstSkill == -1) {
							this.victimIndex = this.pickEnemyTarget(0);
							((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).setMode(2);
							((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).setSkillState((byte) 0);
							((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).resetFrame();
							this.computeSingleAttack();
							this.state = 7;
							break;
						}
						if (firstSkill < 8) {
							this.victimIndex = this.pickEnemyTarget(0);
							((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).setMode(2);
							((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).setSkillState((byte) 1);
							((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).resetFrame();
							// Column 3 of the enemySkillTable row for the skill is the effect to play.
							this.startEffect(BattleController.enemySkillTable[firstSkill][3]);
							// castEnemySkill fills acted, damage and hitFlags before any
							// animation; state 12 plays the effect and applies them at its end.
							this.castEnemySkill(firstSkill);
							this.state = 12;
							// reset() already zeroed rampStep, so runEnemySkill starts its ramp
							// from the idle first frame.
							this.actionStep = 0;
							break;
						}
						this.victimIndex = -1;
						((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).setMode(2);
						((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).setSkillState((byte) 1);
						((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).resetFrame();
						this.startEffect(BattleController.enemySkillTable[firstSkill][3]);
						this.castEnemySkill(firstSkill);
						this.state = 12;
						this.actionStep = 0;
						break;
					}
					case 2: {
						// Second skill: the same branches as the first, reading skillTypeB.
						final int secondSkill = ((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).skillTypeB;
						if (secondSkill >= 4 && secondSkill <= 8) {
							this.statusOnly = true;
						}
						if (secondSkill == -1) {
							this.victimIndex = this.pickEnemyTarget(0);
							((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).setMode(2);
							((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).setSkillState((byte) 0);
							((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).resetFrame();
							this.computeSingleAttack();
							this.state = 7;
							break;
						}
						if (secondSkill < 8) {
							this.victimIndex = this.pickEnemyTarget(0);
							((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).setMode(2);
							((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).setSkillState((byte) 1);
							((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).resetFrame();
							this.startEffect(BattleController.enemySkillTable[secondSkill][3]);
							this.castEnemySkill(secondSkill);
							this.state = 12;
							this.actionStep = 0;
							break;
						}
						this.victimIndex = -1;
						((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).setMode(2);
						((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).setSkillState((byte) 1);
						((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).resetFrame();
						this.startEffect(BattleController.enemySkillTable[secondSkill][3]);
						this.castEnemySkill(secondSkill);
						this.state = 12;
						this.actionStep = 0;
						break;
					}
					}
				} catch (Exception ex) {
				}
				break;
			}
			// Party plain attack, entered by confirming an enemy in state 4, with the result
			// already stored in enemyDamage and enemyHitFlags for cursorUnit.
			case 6: {
				switch (this.phase) {
				// Phase 0 records the attacker's home and a spot 30 pixels left of the target,
				// with a step of a third of the distance: 90 to 170 gives 26 per frame.
				case 0: {
					this.startX = ((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).pixelX;
					this.startY = ((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).pixelY;
					this.targetX = ((ChaseEnemy) BattleController.enemyUnits.elementAt(this.cursorUnit)).pixelX - 30;
					this.targetY = ((ChaseEnemy) BattleController.enemyUnits.elementAt(this.cursorUnit)).pixelY;
					this.stepX = (this.targetX - this.startX) / 3;
					this.stepY = (this.targetY - this.startY) / 3;
					this.phase = 1;
					break;
				}
				// Moving 90 towards 170 in steps of 26 reaches 116, 142 and 168. 168 is within 3,
				// so it snaps to 170; the next frame's overshoot is clamped back, and the exact
				// match then moves on to phase 2.
				case 1: {
					((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).pixelX += this.stepX;
					((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).pixelY += this.stepY;
					// X clamps only on overshoot to the right, the direction from the party side
					// towards the enemies, while Y clamps in whichever direction stepY points.
					if (((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).pixelX > this.targetX) {
						((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).pixelX = this.targetX;
					}
					if (this.stepY > 0) {
						if (((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).pixelY > this.targetY) {
							((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).pixelY = this.targetY;
						}
					} else if (((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).pixelY < this.targetY) {
						((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).pixelY = this.targetY;
					}
					if (((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).pixelX == this.targetX && ((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).pixelY == this.targetY) {
						this.phase = 2;
						break;
					}
					if (Math.abs(((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).pixelX - this.targetX) < 3 && Math.abs(((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).pixelY - this.targetY) < 3) {
						((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).pixelX = this.targetX;
						((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).pixelY = this.targetY;
						break;
					}
					break;
				}
				// Phase 2 waits until the attacker's acting flag, set when the attack was
				// confirmed, is false, and then puts a hit enemy into reaction mode 10.
				case 2: {
					if (!((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).acting) {
						if (this.enemyHitFlags[this.cursorUnit] != -100) {
							((ChaseEnemy) BattleController.enemyUnits.elementAt(this.cursorUnit)).setMode(10);
						}
						this.phase = 3;
						break;
					}
					break;
				}
				// Phase 3 walks back by the same steps, clamping at the home position, and returns
				// the attacker to mode 0 once it is exactly home.
				case 3: {
					((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).pixelX -= this.stepX;
					((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).pixelY -= this.stepY;
					if (((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).pixelX < this.startX) {
						((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).pixelX = this.startX;
					}
					if (this.stepY > 0) {
						if (((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).pixelY < this.startY) {
							((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).pixelY = this.startY;
						}
					} else if (((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).pixelY > this.startY) {
						((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).pixelY = this.startY;
					}
					if (((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).pixelX == this.startX && ((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).pixelY == this.startY) {
						((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).setMode(0);
					} else if (Math.abs(((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).pixelX - this.startX) < 3 && Math.abs(((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).pixelY - this.startY) < 3) {
						((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).pixelX = this.startX;
						((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).pixelY = this.startY;
					}
					// The finishing count starts only after the enemy leaves reaction mode 10, and
					// runs even while the attacker is still walking back.
					if (((ChaseEnemy) BattleController.enemyUnits.elementAt(this.cursorUnit)).getMode() != 10) {
						this.count += 2;
						// On the first counted frame the enemy's damage is applied, which can put
						// it into mode 3; the floating number shows from here on.
						if (this.count == 2) {
							this.applyDamages();
							break;
						}
						// After eleven counted frames applyPartyResults hides defeated enemies,
						// and the attacker's next wait comes from its weapon rather than from
						// actionDelay.
						if (this.count > 20) {
							this.applyPartyResults();
							final short actor = this.actorIndex;
							try {
								final short unitClass = (short) ((MapSprite) BattleController.playerUnits.elementAt(actor)).getSpriteType();
								if (GameState.mapId == 44) {
									this.weaponDelays[actor] = (short) (DataManager.getInstance().getSlotAttribute((short) (unitClass - 2)) / 1000 * 12);
								} else {
									this.weaponDelays[actor] = (short) (DataManager.getInstance().getSlotAttribute((short) unitClass) / 1000 * 12);
								}
							} catch (Exception ex) {
								SoundManager.logMessage(new StringBuffer().append("ex :").append(ex.toString()).toString());
							}
							// Delay and gauge are written before reset(), which clears actorIndex.
							this.actionDelays[this.actorIndex] = this.weaponDelays[this.actorIndex];
							this.actionGauges[this.actorIndex] = this.weaponDelays[this.actorIndex];
							this.reset();
							clearSelected();
							hideBars();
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
			// Enemy plain attack chosen in state 3; the numbers and results come from damage and
			// hitFlags at victimIndex.
			case 7: {
				switch (this.phase) {
				case 0: {
					// Phase 0 records the enemy's home and a spot 30 pixels right of the target;
					// in phase 1 the enemy jumps there rather than walking.
					this.startX = ((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).pixelX;
					this.startY = ((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).pixelY;
					this.targetX = ((MapSprite) BattleController.playerUnits.elementAt(this.victimIndex)).pixelX + 30;
					this.targetY = ((MapSprite) BattleController.playerUnits.elementAt(this.victimIndex)).pixelY;
					this.phase = 1;
					break;
				}
				case 1: {
					((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).pixelX = this.targetX;
					((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).pixelY = this.targetY;
					this.phase = 2;
					break;
				}
				case 2: {
					// The enemy waits until its animation returns to mode 0. A hitFlags of -100
					// skips the player's hit reaction.
					if (((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).getMode() == 0) {
						if (this.hitFlags[this.victimIndex] != -100) {
							((MapSprite) BattleController.playerUnits.elementAt(this.victimIndex)).setMode(10);
						}
						this.phase = 3;
						break;
					}
					break;
				}
				// The enemy jumps home at once, and the finishing count waits for the party target
				// to leave reaction mode 10.
				case 3: {
					((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).pixelX = this.startX;
					((ChaseEnemy) BattleController.enemyUnits.elementAt(this.casterIndex)).pixelY = this.startY;
					if (((MapSprite) BattleController.playerUnits.elementAt(this.victimIndex)).getMode() != 10) {
						this.count += 2;
						if (this.count > 20) {
							// -1 makes finishEnemyAction give the caster the default wait of 48.
							// finishEnemyAction also applies the stored damage to the target,
							// since state 7 does not call applyPartyResults.
							this.actionDelay = -1;
							this.finishEnemyAction();
							this.reset();
							clearSelected();
							hideBars();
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
			// Party skill, entered by confirming a target in state 5 with actionStep reset to 0.
			case 10: {
				this.runPlayerSkill();
				break;
			}
			// Item use, set up with the target in Cursor.targetIndex and the amounts in damage and
			// mpChange at that slot. Phase 0 plays the effect until advanceEffect sets phase 1,
			// which it does for ids 30, 31 and 40.
			case 11: {
				switch (this.phase) {
				case 0: {
					this.advanceEffect();
					break;
				}
				// A positive hp amount is shown for eleven counted frames before it is added; zero
				// or negative amounts are added at once, so no number shows for them.
				case 1: {
					if (this.damage[Cursor.targetIndex] > 0) {
						// Effect 3501 applies only to a target in mode 3. Any other target ends
						// the action with no change, and the early return skips handleInput.
						if (this.usedItemId == 3501 && ((MapSprite) BattleController.playerUnits.elementAt(Cursor.targetIndex)).getMode() != 3) {
							this.actionDelay = -1;
							this.finishAction();
							return;
						}
						this.count += 2;
						if (this.count > 20) {
							((MapSprite) BattleController.playerUnits.elementAt(Cursor.targetIndex)).addHp(this.damage[Cursor.targetIndex]);
							((MapSprite) BattleController.playerUnits.elementAt(Cursor.targetIndex)).addMp(this.mpChange[Cursor.targetIndex]);
							// For item 3501 the target, which the check above found in mode 3,
							// goes back to mode 0 after its hp and mp are added.
							if (this.usedItemId == 3501) {
								((MapSprite) BattleController.playerUnits.elementAt(Cursor.targetIndex)).setMode(0);
							}
							this.actionDelay = -1;
							this.finishAction();
							break;
						}
						break;
					} else {
						((MapSprite) BattleController.playerUnits.elementAt(Cursor.targetIndex)).addHp(this.damage[Cursor.targetIndex]);
						((MapSprite) BattleController.playerUnits.elementAt(Cursor.targetIndex)).addMp(this.mpChange[Cursor.targetIndex]);
						// 3401 clears the target's debuffs and 3402 clears every party member's.
						if (this.usedItemId == 3401) {
							((MapSprite) BattleController.playerUnits.elementAt(Cursor.targetIndex)).clearDebuffs();
						} else if (this.usedItemId == 3402) {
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
				// The battle returns to the countdown state only while checkBattleEnd reports
				// false.
				if (!this.checkBattleEnd()) {
					this.state = 1;
					break;
				}
				break;
			}
			// Enemy skill chosen in state 3, with its results already computed by castEnemySkill.
			case 12: {
				this.runEnemySkill();
				break;
			}
			// Guard: phase 0 plays effect 40, started from the command menu, and phase 1 gives the
			// actor buff 100 for one turn and a wait of 48.
			case 14: {
				switch (this.phase) {
				case 0: {
					this.advanceEffect();
					break;
				}
				case 1: {
					((MapSprite) BattleController.playerUnits.elementAt(this.actorIndex)).setBuff((short) 100, (short) 1);
					setUnitDelay(this.actorIndex, (short) 48, 0);
					this.reset();
					clearSelected();
					hideBars();
					// This returns straight to the countdown, skipping the end check of state 13.
					this.state = 1;
					break;
				}
				}
				break;
			}
			}
			// Input is read after the state step, so a state change made above already decides
			// which keys are read on this frame.
			this.handleInput();
		} catch (Exception ex) {}
	}

    // Handles battle menu input depending on the current menu state
    private void handleInput() {
        try {
            switch (this.state) {
                // Keys pressed during the countdown are discarded, so they do not act in the menu
                // later.
                case 1: {
                    GameState.clearKeys();
                    return;
                }
                case 2: {
                    // Keys 10 and 4 move up and 12 and 6 move down, wrapping over 0 to 4. With a
                    // non-zero battleStage entry 4 is skipped: up from 0 lands on 3 and down from
                    // 3 on 0.
                    if (GameState.consumeKeyAndReset(10) || GameState.consumeKeyAndReset(4)) {
                        --this.menuIndex;
                        if (this.menuIndex < 0) {
                            this.menuIndex = 4;
                        }
                        if (battleStage != 0 && this.menuIndex == 4) {
                            this.menuIndex = 3;
                        }
                    }
                    if (GameState.consumeKeyAndReset(12) || GameState.consumeKeyAndReset(6)) {
                        ++this.menuIndex;
                        if (this.menuIndex > 4) {
                            this.menuIndex = 0;
                        }
                        if (battleStage != 0 && this.menuIndex == 4) {
                            this.menuIndex = 0;
                        }
                    }
                    // Keys 14, 5 and 17 confirm the highlighted entry.
                    if (GameState.consumeKeyAndReset(14) || GameState.consumeKeyAndReset(5) || GameState.consumeKeyAndReset(17)) {
                        System.gc();
                        if (this.menuIndex == 4 && battleStage != 0) {
                            GameState.clearKeys();
                            return;
                        }
                        try {
                            boolean restricted = false;
                            for (short i = 0; i < 2; ++i) {
                                if (((MapSprite)playerUnits.elementAt(this.actorIndex)).debuffIds[i] != 5) continue;
                                restricted = true;
                            }
                            // While debuff 5 is active only the first menu entry can be used
                            if (!restricted || this.menuIndex == 0) {
                                switch (this.menuIndex) {
                                    // Entry 0 guards: the effect is drawn at the actor alone,
                                    // because drawEffects stops after slot 0, and state 14
                                    // finishes it.
                                    case 0: {
                                        this.effectX[0] = ((MapSprite)playerUnits.elementAt(this.actorIndex)).pixelX;
                                        this.effectY[0] = ((MapSprite)playerUnits.elementAt(this.actorIndex)).pixelY;
                                        this.startEffect((short)40);
                                        this.phase = 0;
                                        this.state = 14;
                                        BattleController.clearSelected();
                                        break;
                                    }
                                    // Entry 1 opens the skill list and waits in state 9, where
                                    // handleInput reads no keys.
                                    case 1: {
                                        this.actionPending = true;
                                        skillMenuShown = true;
                                        Cursor.skillMenuActive = true;
                                        this.state = 9;
                                        break;
                                    }
                                    // Entry 2 starts a plain attack with the cursor on the first
                                    // visible enemy, or slot 0 if none is visible.
                                    case 2: {
                                        this.actionPending = true;
                                        this.cursorUnit = 0;
                                        for (short i = 0; i < enemyUnits.size(); ++i) {
                                            if (!((ChaseEnemy)enemyUnits.elementAt(i)).visible) continue;
                                            this.cursorUnit = i;
                                            break;
                                        }
                                        BattleController.showBar(this.cursorUnit, 1);
                                        this.state = 4;
                                        break;
                                    }
                                    // Entry 3 opens the item list in mode 1 and waits in state 8.
                                    case 3: {
                                        this.actionPending = true;
                                        itemMenuShown = true;
                                        Cursor.itemMenuActive = true;
                                        Cursor.itemMenuMode = 1;
                                        this.state = 8;
                                        break;
                                    }
                                    // Entry 4 ends the battle through battlePhase 30 and a screen
                                    // wipe; the state itself is not changed here.
                                    case 4: {
                                        GameState.battlePhase = 30;
                                        GameState.instance.presetWipe(0);
                                        break;
                                    }
                                }
                            }
                        } catch (Exception exception) {
                            // empty catch block
                        }
                    }
                    // Keys not consumed on this frame are dropped.
                    GameState.clearKeys();
                    return;
                }
                case 3: {
                    GameState.clearKeys();
                    return;
                }
                // Plain attack target: keys 10, 4, 11 and 2 step to the previous visible enemy and
                // 12, 6, 13 and 8 to the next. With no visible enemy in that direction the cursor
                // stays where it is.
                case 4: {
                    if (GameState.consumeKeyAndReset(10) || GameState.consumeKeyAndReset(4) || GameState.consumeKeyAndReset(11) || GameState.consumeKeyAndReset(2)) {
                        for (int i = this.cursorUnit - 1; i >= 0; --i) {
                            if (!((ChaseEnemy)enemyUnits.elementAt(i)).visible) continue;
                            this.cursorUnit = (short)i;
                            break;
                        }
                        if (this.cursorUnit < 0) {
                            this.cursorUnit = 0;
                        }
                        BattleController.showBar(this.cursorUnit, 1);
                    }
                    if (GameState.consumeKeyAndReset(12) || GameState.consumeKeyAndReset(6) || GameState.consumeKeyAndReset(13) || GameState.consumeKeyAndReset(8)) {
                        for (int i = this.cursorUnit + 1; i < enemyUnits.size(); ++i) {
                            if (!((ChaseEnemy)enemyUnits.elementAt(i)).visible) continue;
                            this.cursorUnit = (short)i;
                            break;
                        }
                        if (this.cursorUnit >= enemyUnits.size()) {
                            this.cursorUnit = (short)(enemyUnits.size() - 1);
                        }
                        BattleController.showBar(this.cursorUnit, 1);
                    }
                    // Confirming starts the attacker's animation and computes the whole result
                    // now; state 6 only animates and applies it.
                    if (GameState.consumeKeyAndReset(14) || GameState.consumeKeyAndReset(5) || GameState.consumeKeyAndReset(17)) {
                        System.gc();
                        this.actionPending = false;
                        BattleController.hideBars();
                        BattleController.clearSelected();
                        ((MapSprite)playerUnits.elementAt(this.actorIndex)).setMode(2);
                        ((MapSprite)playerUnits.elementAt(this.actorIndex)).setSkillState((byte)0);
                        ((MapSprite)playerUnits.elementAt(this.actorIndex)).acting = true;
                        ((MapSprite)playerUnits.elementAt(this.actorIndex)).resetFrame();
                        try {
                            // enemyActed is set before the roll, so a miss still gets its marker
                            // and applyDamages can skip it by flag.
                            this.enemyActed[this.cursorUnit] = true;
                            if (!this.rollAttackHit(this.actorIndex, this.cursorUnit)) {
                                // Flag -100 marks a miss. applyDamages skips such enemies even
                                // though enemyActed is set.
                                this.enemyHitFlags[this.cursorUnit] = -100;
                            } else {
                                short critBonus = 0;
                                short extraCrit = 0;
                                short damageBonus = 0;
                                short armorBreak = 0;
                                // Buffs on the attacker: 6042 adds a damage percentage from
                                // Player2's row, and 6241 or 6441 a crit bonus, each ticked on
                                // use; 6341 adds a crit bonus without a tick. If 6241 and 6441 are
                                // both present, the one in slot 1 wins. Debuff 6202 on the target
                                // lowers the defence used below.
                                for (short i = 0; i < 2; ++i) {
                                    if (((MapSprite)enemyUnits.elementAt(this.cursorUnit)).debuffIds[i] == 6202) {
                                        armorBreak = PlayerSkills.getInstance().findSkillRow(6202)[1];
                                    }
                                    if (((MapSprite)playerUnits.elementAt(this.actorIndex)).buffIds[i] == 6042) {
                                        damageBonus = Player2.getInstance().findSkillRow(6042)[1];
                                        ((MapSprite)playerUnits.elementAt(this.actorIndex)).tickBuff((short)6042);
                                    }
                                    if (((MapSprite)playerUnits.elementAt(this.actorIndex)).buffIds[i] == 6241) {
                                        critBonus = PlayerSkills.getInstance().findSkillRow(6241)[1];
                                        ((MapSprite)playerUnits.elementAt(this.actorIndex)).tickBuff((short)6241);
                                    }
                                    if (((MapSprite)playerUnits.elementAt(this.actorIndex)).buffIds[i] == 6341) {
                                        extraCrit = HeroSprite.getInstance().findSkillRow(6341)[1];
                                    }
                                    if (((MapSprite)playerUnits.elementAt(this.actorIndex)).buffIds[i] == 6441) {
                                        critBonus = HeroActor.getInstance().findSkillRow(6441)[1];
                                        ((MapSprite)playerUnits.elementAt(this.actorIndex)).tickBuff((short)6441);
                                    }
                                }
                                int critChance = ((MapSprite)playerUnits.elementAt(this.actorIndex)).getCritChance();
                                short level = ((MapSprite)playerUnits.elementAt(this.actorIndex)).getLevel();
                                int attackPower = ((MapSprite)playerUnits.elementAt(this.actorIndex)).getAttackPower();
                                int weaponPower = ((MapSprite)playerUnits.elementAt(this.actorIndex)).getWeaponPower();
                                int defense = ((ChaseEnemy)enemyUnits.elementAt(this.cursorUnit)).defensePower;
                                // Percentage of the damage that gets through the enemy's defense, at least 25
                                int hitPercent = 100 - defense * (100 - armorBreak) / 100 * 75 / 100 / level;
                                // The value above, traced: defence 40, no armour break and level
                                // 10 give 40 * 100 / 100 = 40, then * 75 / 100 = 30, then / 10 =
                                // 3, so 97% gets through.
                                if (hitPercent < 25) {
                                    hitPercent = 25;
                                }
                                // Halving first truncates early. With attackPower 50 and weaponPower 120: 50/2 =
                                // 25, 25*120/100 = 30.
                                int baseDamage = attackPower / 2 * weaponPower / 100;
                                // rollDie(6) returns -5 to 5, so the base moves by up to 5% either
                                // way: 30 with 5 gives 31, and with -5 gives 30 + (-150 / 100) =
                                // 29.
                                int rolledDamage = baseDamage + baseDamage * this.rollDie(6) / 100;
                                // 31 at 97% is 30, and a damage bonus of 20 raises that to 30 *
                                // 120 / 100 = 36.
                                int totalDamage = rolledDamage * hitPercent / 100 * (damageBonus + 100) / 100;
                                if (totalDamage < 0) {
                                    totalDamage = 0;
                                }
                                // The crit chance in percent is the sum of critChance and both crit
                                // bonuses. A crit sets flag 100 and multiplies by 1.5 with
                                // truncation, so 34 becomes 51.
                                if (this.randomIndex(100) < critChance + critBonus + extraCrit) {
                                    this.enemyHitFlags[this.cursorUnit] = 100;
                                    totalDamage = totalDamage * 3 / 2;
                                }
                                this.enemyDamage[this.cursorUnit] = (short)(-totalDamage);
                            }
                        } catch (Exception exception) {
                            // empty catch block
                        }
                        // Reached even when the damage block threw, in which case enemyDamage for this
                        // enemy keeps its earlier value.
                        this.state = 6;
                    }
                    // Key 18 cancels back to the command menu; no result has been computed yet, so
                    // nothing else needs undoing.
                    if (GameState.consumeKeyAndReset(18)) {
                        System.gc();
                        this.actionPending = false;
                        BattleController.hideBars();
                        this.cursorUnit = -1;
                        this.targetIndex = -1;
                        this.state = 2;
                    }
                    GameState.clearKeys();
                    return;
                }
                // Skill target: state 5 moves over the party by rowOrder when targetMode is 2, and
                // over visible enemies otherwise.
                case 5: {
                    if (GameState.consumeKeyAndReset(10) || GameState.consumeKeyAndReset(4) || GameState.consumeKeyAndReset(11) || GameState.consumeKeyAndReset(2)) {
                        // targetMode 2 targets the party through rowOrder. rowCursor is the
                        // position in rowOrder, and targetIndex is the party index found there.
                        if (this.targetMode == 2) {
                            switch (((MapSprite)playerUnits.elementAt(this.actorIndex)).skillTable[this.skillRow][0]) {
                                // Skill 6123 may move to any row, including members with no hp,
                                // and stops at the top; 6221 skips members without hp and the
                                // actor; other skills skip members without hp.
                                case 6123: {
                                    int prev = this.rowCursor - 1;
                                    if (prev < 0) break;
                                    this.rowCursor = (byte)prev;
                                    this.targetIndex = this.rowOrder[this.rowCursor];
                                    break;
                                }
                                case 6221: {
                                    for (int idx = this.rowCursor - 1; idx >= 0; --idx) {
                                        if (((MapSprite)playerUnits.elementAt(this.rowOrder[idx])).getHp() <= 0 || this.actorIndex == this.rowOrder[idx]) continue;
                                        this.rowCursor = (byte)idx;
                                        this.targetIndex = this.rowOrder[this.rowCursor];
                                        break;
                                    }
                                    break;
                                }
                                default: {
                                    for (int idx = this.rowCursor - 1; idx >= 0; --idx) {
                                        if (((MapSprite)playerUnits.elementAt(this.rowOrder[idx])).getHp() <= 0) continue;
                                        this.rowCursor = (byte)idx;
                                        this.targetIndex = this.rowOrder[this.rowCursor];
                                        break;
                                    }
                                    break;
                                }
                            }
                            BattleController.showBar(this.targetIndex, 0);
                        } else {
                            for (int i = this.cursorUnit - 1; i >= 0; --i) {
                                if (!((ChaseEnemy)enemyUnits.elementAt(i)).visible) continue;
                                this.cursorUnit = (short)i;
                                break;
                            }
                            if (this.cursorUnit < 0) {
                                this.cursorUnit = 0;
                            }
                            BattleController.showBar(this.cursorUnit, 1);
                        }
                    }
                    if (GameState.consumeKeyAndReset(12) || GameState.consumeKeyAndReset(6) || GameState.consumeKeyAndReset(13) || GameState.consumeKeyAndReset(8)) {
                        if (this.targetMode == 2) {
                            // Moving down follows the same per-skill rules towards the bottom row,
                            // stopping at the last entry of rowOrder.
                            switch (((MapSprite)playerUnits.elementAt(this.actorIndex)).skillTable[this.skillRow][0]) {
                                case 6123: {
                                    int next = this.rowCursor + 1;
                                    // rowOrder has 4 slots, so rowCursor stays within 0 to 3.
                                    if (next >= this.rowOrder.length) break;
                                    this.rowCursor = (byte)next;
                                    this.targetIndex = this.rowOrder[this.rowCursor];
                                    break;
                                }
                                case 6221: {
                                    for (int idx = this.rowCursor + 1; idx < this.rowOrder.length; ++idx) {
                                        if (((MapSprite)playerUnits.elementAt(this.rowOrder[idx])).getHp() <= 0 || this.actorIndex == this.rowOrder[idx]) continue;
                                        this.rowCursor = (byte)idx;
                                        this.targetIndex = this.rowOrder[this.rowCursor];
                                        break;
                                    }
                                    break;
                                }
                                default: {
                                    for (int idx = this.rowCursor + 1; idx < this.rowOrder.length; ++idx) {
                                        if (((MapSprite)playerUnits.elementAt(this.rowOrder[idx])).getHp() <= 0) continue;
                                        this.rowCursor = (byte)idx;
                                        this.targetIndex = this.rowOrder[this.rowCursor];
                                        break;
                                    }
                                    break;
                                }
                            }
                            BattleController.showBar(this.targetIndex, 0);
                        } else {
                            for (int i = this.cursorUnit + 1; i < enemyUnits.size(); ++i) {
                                if (!((ChaseEnemy)enemyUnits.elementAt(i)).visible) continue;
                                this.cursorUnit = (short)i;
                                break;
                            }
                            if (this.cursorUnit >= enemyUnits.size()) {
                                this.cursorUnit = (short)(enemyUnits.size() - 1);
                            }
                            BattleController.showBar(this.cursorUnit, 1);
                        }
                    }
                    if (GameState.consumeKeyAndReset(14) || GameState.consumeKeyAndReset(5) || GameState.consumeKeyAndReset(17)) {
                        System.gc();
                        this.actionPending = false;
                        BattleController.hideBars();
                        // Confirming resets actionStep and moves to state 10, which does not clear
                        // keys.
                        this.actionStep = 0;
                        this.state = 10;
                    }
                    // Key 18 returns to the skill list and clears both targets.
                    if (GameState.consumeKeyAndReset(18)) {
                        skillMenuShown = true;
                        Cursor.skillMenuActive = true;
                        BattleController.hideBars();
                        this.cursorUnit = -1;
                        this.targetIndex = -1;
                        this.state = 9;
                        System.gc();
                    }
                    GameState.clearKeys();
                    return;
                }
                // States 8 and 9 return without clearing keys.
                case 8:
                case 9: {
                    return;
                }
                // While a skill runs, confirm keys are consumed and ignored; other keys are left
                // as they are.
                case 10: {
                    if (!GameState.consumeKeyAndReset(14) && !GameState.consumeKeyAndReset(5) && !GameState.consumeKeyAndReset(17)) return;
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
     * Side 0 sets delay and gauge to the same value together. Any other side writes only
     * enemyDelays.
     */
    private void setUnitDelay(int unit, short delay, int side) {
        if (side == 0) {
            this.actionDelays[unit] = delay;
            this.actionGauges[unit] = delay;
        } else {
            this.enemyDelays[unit] = delay;
        }
    }

    // Regenerates MP of living party members at a rate depending on their sprite type
    private void regenerateMp() {
        try {
            // regenTicks advances only on countdown frames, since update calls this from state 1
            // alone.
            ++this.regenTicks;
            if (this.regenTicks >= 480) {
                this.regenTicks = 0;
            }
            for (short i = 0; i < playerUnits.size(); ++i) {
                // Members in mode 3 gain nothing and do not feed their bucket.
                if (((MapSprite)playerUnits.elementAt(i)).getMode() == 3) continue;
                switch (((MapSprite)playerUnits.elementAt(i)).getSpriteType()) {
                    case 0: {
                        // regenTicks wraps at 480, which both 24 and 16 divide evenly, so the
                        // intervals stay regular across the wrap. It advances once per call, not
                        // once per member.
                        if (this.regenTicks % 24 != 0) break;
                        // With mpRegen 35 every 24 ticks, the bucket holds 105 after three
                        // payouts, so 1 MP is added and 5 carried over.
                        this.mpFractions[0] += Player2.getInstance().mpRegen;
                        if (!(this.mpFractions[0] / 100 > 0)) break;
                        ((MapSprite)playerUnits.elementAt(i)).addMp(this.mpFractions[0] / 100);
                        this.mpFractions[0] = this.mpFractions[0] % 100;
                        break;
                    }
                    case 1: {
                        if (this.regenTicks % 16 != 0) break;
                        this.mpFractions[1] += SkillSprite.getInstance().mpRegen;
                        if (!(this.mpFractions[1] / 100 > 0)) break;
                        ((MapSprite)playerUnits.elementAt(i)).addMp(this.mpFractions[1] / 100);
                        this.mpFractions[1] = this.mpFractions[1] % 100;
                        break;
                    }
                    case 2: {
                        if (this.regenTicks % 24 != 0) break;
                        this.mpFractions[2] += PlayerSkills.getInstance().mpRegen;
                        if (!(this.mpFractions[2] / 100 > 0)) break;
                        ((MapSprite)playerUnits.elementAt(i)).addMp(this.mpFractions[2] / 100);
                        this.mpFractions[2] = this.mpFractions[2] % 100;
                        break;
                    }
                    case 3: {
                        if (this.regenTicks % 16 != 0) break;
                        this.mpFractions[3] += HeroSprite.getInstance().mpRegen;
                        if (!(this.mpFractions[3] / 100 > 0)) break;
                        ((MapSprite)playerUnits.elementAt(i)).addMp(this.mpFractions[3] / 100);
                        this.mpFractions[3] = this.mpFractions[3] % 100;
                        break;
                    }
                    case 4: {
                        if (this.regenTicks % 24 != 0) break;
                        // Sprite types 2 and 4 share mpFractions[2], and types 3 and 5 share
                        // mpFractions[3]. When both members of a pair are alive, they feed and
                        // drain the same remainder.
                        this.mpFractions[2] += HeroActor.getInstance().mpRegen;
                        if (!(this.mpFractions[2] / 100 > 0)) break;
                        ((MapSprite)playerUnits.elementAt(i)).addMp(this.mpFractions[2] / 100);
                        this.mpFractions[2] = this.mpFractions[2] % 100;
                        break;
                    }
                    case 5: {
                        if (this.regenTicks % 16 != 0) break;
                        this.mpFractions[3] += AltSkillDb.getInstance().mpRegen;
                        if (!(this.mpFractions[3] / 100 > 0)) break;
                        ((MapSprite)playerUnits.elementAt(i)).addMp(this.mpFractions[3] / 100);
                        this.mpFractions[3] = this.mpFractions[3] % 100;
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
            // Both timers count countdown frames, one per update in state 1. Debuff 5 from enemy
            // skill 5 lasts enemySkillTable[5][4] * 12 = 24 frames.
            for (short i = 0; i < playerUnits.size(); ++i) {
                for (short j = 0; j < 2; ++j) {
                    if (((MapSprite)playerUnits.elementAt(i)).debuffIds[j] != 5) continue;
                    ((MapSprite)playerUnits.elementAt(i)).debuffTurns[j]--;
                    // At 0 the slot is emptied and its turns set to -1.
                    if (((MapSprite)playerUnits.elementAt(i)).debuffTurns[j] != 0) continue;
                    ((MapSprite)playerUnits.elementAt(i)).debuffIds[j] = 0;
                    ((MapSprite)playerUnits.elementAt(i)).debuffTurns[j] = -1;
                }
            }
            // Other debuff ids, such as 6 and 7, which enemy skills set with 0 turns, are not
            // counted down here.
            for (int i2 = 0; i2 < enemyUnits.size(); ++i2) {
                for (short k = 0; k < 2; ++k) {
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
    private static void showBar(int index, int side) {
        try {
            int i;
            if (side == 0) {
                // Every bar on the chosen side is hidden first, so at most one shows; an
                // out-of-range index just hides them all.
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

    /**
     * Marks one party slot as selected after clearing the mark on every party unit. Enemy marks
     * are untouched, and an out-of-range index leaves none marked.
     */
    private static void markSelected(int index, int side) {
        try {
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
     * Hides the bars on both sides; clearSelected clears the selected marks.
     */
    private static void hideBars() {
        try {
            short s;
            for (s = 0; s < playerUnits.size(); ++s) {
                ((MapSprite)playerUnits.elementAt(s)).setShowBar(false);
            }
            for (s = 0; s < enemyUnits.size(); ++s) {
                ((ChaseEnemy)enemyUnits.elementAt(s)).setShowBar(false);
            }
        } catch (Exception exception) {
            // empty catch block
        }
    }

    public static void clearSelected() {
        try {
            short s;
            for (s = 0; s < playerUnits.size(); ++s) {
                ((MapSprite)playerUnits.elementAt(s)).setSelected(false);
            }
            for (s = 0; s < enemyUnits.size(); ++s) {
                ((ChaseEnemy)enemyUnits.elementAt(s)).setSelected(false);
            }
        } catch (Exception exception) {
            // empty catch block
        }
    }

    // Picks a party member index using a randomly chosen strategy (highest/lowest HP, highest/lowest speed, random, previous)
    private short pickEnemyTarget(int ignored) {
        try {
            // heroIndex is the fallback for every strategy in which no unit qualifies.
            short target = this.heroIndex;
            // Each of the six strategies has chance 1/6: highest hp, lowest hp, highest defence
            // power, lowest defence power, a random unit not in mode 3, or heroIndex.
            int strategy = this.randomIndex(6);
            switch (strategy) {
                case 0: {
                    // Starting at 1 means only units with HP above 1 can win. If every living unit
                    // has 1 HP, the result is heroIndex.
                    int best = 1;
                    for (short i = 0; i < playerUnits.size(); ++i) {
                        int hp = ((MapSprite)playerUnits.elementAt(i)).getHp();
                        if (hp <= 0 || best >= hp) continue;
                        best = hp;
                        target = i;
                    }
                    break;
                }
                case 1: {
                    int best = -1;
                    for (short i = 0; i < playerUnits.size(); ++i) {
                        int hp = ((MapSprite)playerUnits.elementAt(i)).getHp();
                        if (hp <= 0) continue;
                        if (best == -1) {
                            best = hp;
                            target = i;
                            continue;
                        }
                        // Ties keep the earlier slot, since only a strictly lower hp replaces the
                        // best; case 0 likewise needs a strictly higher hp.
                        if (best <= hp) continue;
                        best = hp;
                        target = i;
                    }
                    break;
                }
                case 2: {
                    // Starting at 1 means only living units with speed above 1 can win. Otherwise
                    // the result is heroIndex.
                    int best = 1;
                    for (short i = 0; i < playerUnits.size(); ++i) {
                        int hp = ((MapSprite)playerUnits.elementAt(i)).getHp();
                        int defensePower = ((MapSprite)playerUnits.elementAt(i)).getDefensePower();
                        if (hp <= 0 || best >= defensePower) continue;
                        best = defensePower;
                        target = i;
                    }
                    break;
                }
                case 3: {
                    int best = -1;
                    for (short i = 0; i < playerUnits.size(); ++i) {
                        int hp = ((MapSprite)playerUnits.elementAt(i)).getHp();
                        int defensePower = ((MapSprite)playerUnits.elementAt(i)).getDefensePower();
                        if (hp <= 0) continue;
                        if (best == -1) {
                            best = defensePower;
                            target = i;
                            continue;
                        }
                        if (best <= defensePower) continue;
                        best = defensePower;
                        target = i;
                    }
                    break;
                }
                // Draws until it lands on a unit whose mode is not 3.
                case 4: {
                    int pick;
                    do {
                        pick = this.randomIndex(playerUnits.size());
                    } while (((MapSprite)playerUnits.elementAt(pick)).getMode() == 3);
                    target = (short)pick;
                    break;
                }
                case 5: {
                    target = this.heroIndex;
                    break;
                }
            }
            return target;
        } catch (Exception exception) {
            return 0;
        }
    }

    // Applies the computed damage to every attacked visible enemy that was not missed
    private void applyDamages() {
        try {
            for (short i = 0; i < enemyUnits.size(); ++i) {
                // Visible, acted and not missed: enemyDamage is negative for hits, so adding it
                // lowers hp.
                if (!((ChaseEnemy)enemyUnits.elementAt(i)).visible || !this.enemyActed[i] || this.enemyHitFlags[i] == -100) continue;
                ((ChaseEnemy)enemyUnits.elementAt(i)).addHp(this.enemyDamage[i]);

                // Only an hp of exactly 0 sets mode 3; the enemy stays visible until
                // applyPartyResults hides it.
                if (((ChaseEnemy)enemyUnits.elementAt(i)).hp != 0) continue;
                ((ChaseEnemy)enemyUnits.elementAt(i)).setMode(3);
            }
        }
        catch (RuntimeException runtimeException) {
            runtimeException.printStackTrace();
        }
    }

    private void applyPartyResults()
    {
        try
        {
            for (short i = 0; i < playerUnits.size(); i++) //take damage
            {
                // Every acted slot gets its hp and mp change whatever its hitFlags value.
                if (acted[i])
                {
                    ((MapSprite) playerUnits.elementAt(i)).addHp(damage[i]);
                    ((MapSprite) playerUnits.elementAt(i)).addMp(mpChange[i]);
                    // A member reaching 0 hp goes to mode 3 with no MP, buffs or debuffs and a
                    // wait of 48. Any other acted member returns to mode 0, which is how
                    // castSkill6123's heal on a member at 0 hp brings it back.
                    if (((MapSprite) playerUnits.elementAt(i)).getHp() == 0)
                    {
                        ((MapSprite) playerUnits.elementAt(i)).setMode(3);
                        ((MapSprite) playerUnits.elementAt(i)).mp = 0;
                        ((MapSprite) playerUnits.elementAt(i)).clearDebuffs();
                        ((MapSprite) playerUnits.elementAt(i)).clearBuffs();
                        setUnitDelay(i, (short) 48, 0);
                    }
                    else
                    {
                        ((MapSprite) playerUnits.elementAt(i)).setMode(0);
                    }
                }
            }
            // Enemies put into mode 3 by applyDamages are hidden here, which is what
            // checkBattleEnd looks for.
            for (short i = 0; i < enemyUnits.size(); i++)
            {
                if (((ChaseEnemy) enemyUnits.elementAt(i)).getMode() == 3)
                {
                    ((ChaseEnemy) enemyUnits.elementAt(i)).setVisible(false);
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Ends a queued action: sets the caster's delay, copies any queued delay and gauge pairs,
     * then applies pending damage to living acted units.
     */
    private void finishEnemyAction()
    {
        try
        {
            // -1 means no delay was set and the default of 48 is used. Any smaller value is raised
            // to 3, e.g. 1 becomes 3. This sets only the caster's enemyDelays entry, not the actor's
            // gauges.
            if (actionDelay == -1)
            {
                enemyDelays[casterIndex] = 48;
            }
            else
            {
                if (actionDelay < 3)
                {
                    actionDelay = 3;
                }
                enemyDelays[casterIndex] = actionDelay;
            }
            // All four slots are handled whatever the party size, and each pair is reset to -1
            // after use.
            for (int i = 0; i < MAX_PARTY_SIZE; i++)
            {
                if (queuedDelays[i] != -1) //-1 = stay the same
                {
                    actionDelays[i] = queuedDelays[i];
                    actionGauges[i] = queuedDelays[i + MAX_PARTY_SIZE];
                }
                queuedDelays[i] = -1;
                queuedDelays[i + MAX_PARTY_SIZE] = -1;
            }
            for (short i = 0; i < playerUnits.size(); i++)
            {
                // Members with no hp are skipped, so a queued hit cannot change a downed member.
                if (((MapSprite) playerUnits.elementAt(i)).getHp() > 0)
                {
                    // hitFlags of -100 excludes a unit from this damage pass. Damage is applied
                    // here without a heal, and units already at 0 hp are skipped.
                    if (acted[i] && hitFlags[i] != -100)
                    {
                        ((MapSprite) playerUnits.elementAt(i)).addHp(damage[i]);
                        if (((MapSprite) playerUnits.elementAt(i)).getHp() == 0)
                        {
                            ((MapSprite) playerUnits.elementAt(i)).setMode(3);
                            ((MapSprite) playerUnits.elementAt(i)).mp = 0;
                            ((MapSprite) playerUnits.elementAt(i)).clearDebuffs();
                            ((MapSprite) playerUnits.elementAt(i)).clearBuffs();
                            setUnitDelay(i, (short) 48, 0);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Ends a party action: the actor's next wait comes from actionDelay, then the per-action state
     * is cleared and state 13 checks for the end.
     */
    private void finishAction()
    {
        try
        {
            // Same default (48) and minimum (3) as in finishEnemyAction, but here both the delay
            // and the gauge of the acting unit are set. This must run before reset(), which sets
            // actorIndex to -1.
            if (actionDelay == -1)
            {
                actionDelays[actorIndex] = 48;
                actionGauges[actorIndex] = 48;
            }
            else
            {
                if (actionDelay < 3)
                {
                    actionDelay = 3;
                }
                actionDelays[actorIndex] = actionDelay;
                actionGauges[actorIndex] = actionDelay;
            }
            reset();
            clearSelected();
            hideBars();
            state = 13;
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Returns true and sets GameState.battlePhase when the current battleStage's end condition holds.
     * Any exception gives false.
     */
    private boolean checkBattleEnd()
    {
        try
        {
            // A downed Player2 ends stages 0 to 2 with battlePhase 20, before any stage-specific
            // check.
            if (battleStage <= 2 && Player2.getInstance().getMode() == 3)
            {
                GameState.battlePhase = 20;
                return true;
            }
            // Stage 3 and stages above 4 fall to the default and return false here.
            switch (battleStage)
            {
                case 0:
                case 1:
                    boolean allDown = true;
                    for (short i = 0; i < enemyUnits.size(); i++)
                    {
                        // The battle ends only when no enemy is visible.
                        if (((ChaseEnemy) enemyUnits.elementAt(i)).visible)
                        {
                            allDown = false;
                        }
                    }
                    if (allDown)
                    {
                        // Stages 0 and 1 end in battlePhase 5 once every enemy is hidden, with
                        // every sound stopped.
                        SoundManager.stopAll();
                        GameState.battlePhase = 5;
                        // On this outcome, each party member in state 3 has columns 1 and 2 of
                        // every matching expRewards row (same character id) set to 0.
                        for (short i = 0; i < playerUnits.size(); i++)
                        {
                            if (((MapSprite) playerUnits.elementAt(i)).getMode() == 3)
                            {
                                for (int j = 0; j < GameState.instance.expRewards.length; j++)
                                {
                                    if (GameState.instance.expRewards[j][0] == ((MapSprite) playerUnits.elementAt(i)).getSpriteType())
                                    {
                                        GameState.instance.expRewards[j][1] = 0;
                                        GameState.instance.expRewards[j][2] = 0;
                                    }
                                }
                            }
                        }
                        return true;
                    }
                    return false;
                case 2:
                    // Integer percent of the selected enemy's hp, e.g. hp 45 and maxHp 200 give
                    // 4500 / 200 = 22, which ends the phase when endHpPercent is 22 or more. If
                    // selectedEnemy is -1 or maxHp is 0, the exception is caught and the method
                    // returns false.
                    if (((ChaseEnemy) enemyUnits.elementAt(selectedEnemy)).hp * 100 / ((ChaseEnemy) enemyUnits.elementAt(selectedEnemy)).maxHp <= endHpPercent)
                    {
                        GameState.battlePhase = 30;
                        return true;
                    }
                    return false;
                case 4:
                    // Stage 4 ends when Player2's hp percentage drops to endHpPercent or below, 30
                    // of 120 giving 25, or when every enemy is hidden; both give battlePhase 30.
                    if (Player2.getInstance().getHp() * 100 / Player2.getInstance().getMaxHp() <= endHpPercent)
                    {
                        GameState.battlePhase = 30;
                        return true;
                    }
                    boolean enemiesDown = true;
                    for (short i = 0; i < enemyUnits.size(); i++)
                    {
                        if (((ChaseEnemy) enemyUnits.elementAt(i)).visible)
                        {
                            enemiesDown = false;
                        }
                    }
                    if (enemiesDown)
                    {
                        GameState.battlePhase = 30;
                        return true;
                    }
                    return false;
                default:
                    return false;
            }
        }
        catch (Exception e)
        {
        }
        return false;
    }

    /**
     * Frame step for actions with no acting unit: ramp up, record party positions, animate, react,
     * ramp down, settle, then finish the enemy action.
     */
    private void runEnemySkill()
    {
        try
        {
            switch (actionStep)
            {
                // actionStep 0: one idle frame, then rampLevel 50, 100 and 150, then the positions
                // of the hit party members are recorded.
                case 0:
                    switch (rampStep)
                    {
                        case 0:
                            rampStep = 1;
                            break;
                        case 1:
                            rampLevel += 50;
                            // rampLevel rises by 50 per frame and is capped at 150, so the ramp
                            // takes 3 frames before positions are recorded.
                            if (rampLevel >= 150)
                            {
                                rampLevel = 150;
                                rampStep = 2;
                            }
                            break;
                        case 2:
                            // Slot 0 is -1, so drawEffects does not stop after it and draws the
                            // effect on every recorded party position.
                            effectX[0] = -1;
                            effectY[0] = -1;
                            for (int i = 0; i < playerUnits.size(); i++)
                            {
                                if (acted[i])
                                {
                                    effectX[i + 1] = ((MapSprite) playerUnits.elementAt(i)).pixelX;
                                    effectY[i + 1] = ((MapSprite) playerUnits.elementAt(i)).pixelY;
                                }
                            }
                            actionStep = 1;
                            break;
                        default:
                            break;
                    }
                    break;
                // The enemy effect runs until advanceEffect moves actionStep to 2. Column 3 of
                // every enemySkillTable row is an id from 0 to 10, which it handles.
                case 1:
                    advanceEffect();
                    break;
                // Every acted party member that was not missed starts reaction mode 10, and the
                // ramp starts falling.
                case 2:
                    for (int i = 0; i < playerUnits.size(); i++)
                    {
                        if (acted[i] && hitFlags[i] != -100)
                        {
                            ((MapSprite) playerUnits.elementAt(i)).setMode(SKILL_DIE);
                        }
                    }
                    actionStep = 3;
                    rampStep = 1;
                    break;
                // rampStep 1 lowers the ramp to 0 in three frames and zeroes count; rampStep 0
                // then waits for all reactions to end.
                case 3:
                    switch (rampStep)
                    {
                        case 0:
                            boolean settled = true;
                            for (int i = 0; i < playerUnits.size(); i++)
                            {
                                if (acted[i] && ((MapSprite) playerUnits.elementAt(i)).getMode() == SKILL_DIE)
                                {
                                    settled = false;
                                }
                            }
                            if (settled)
                            {
                                count += 2;
                                // Same settle wait as in runPlayerSkill: 11 frames of +2 before the
                                // queued delays are committed and the controller returns to state
                                // 13.
                                if (count > 20)
                                {
                                    finishEnemyAction();
                                    reset();
                                    clearSelected();
                                    hideBars();
                                    state = 13;
                                }
                            }
                            break;
                        case 1:
                            rampLevel -= 50;
                            if (rampLevel <= 0)
                            {
                                rampLevel = 0;
                                rampStep = 0;
                                count = 0;
                            }
                            break;
                        default:
                            break;
                    }

                default:
                    break;
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Frame step for a party skill: cast on the first frame, ramp up, record positions, play
     * castEffects[0] then castEffects[1], start reactions, ramp down, apply results and finish.
     * chooseTarget must have filled castEffects and the targets before state 10 starts.
     */
    private void runPlayerSkill()
    {
        try
        {
            switch (actionStep)
            {
                case 0:
                    switch (rampStep)
                    {
                        // The skill's results are computed on this first frame, before any
                        // animation, by the castSkill method for the actor's sprite type and
                        // skillRow.
                        case 0:
                            ((MapSprite) playerUnits.elementAt(actorIndex)).setMode(2);
                            ((MapSprite) playerUnits.elementAt(actorIndex)).setSkillState(SKILL_SELECT);
                            ((MapSprite) playerUnits.elementAt(actorIndex)).acting = true;
                            //setup skill here
                            short unitClass = SKILL_ATTACK;
                            try
                            {
                                unitClass = (short) ((MapSprite) playerUnits.elementAt(actorIndex)).getSpriteType();
                            }
                            catch (Exception e)
                            {
                            }
                            statusOnly = false;
                            // Character ids 3 and 5 share one skill set. An unknown id or
                            // skillRow casts nothing, but the sequence still goes on to
                            // rampStep 1.
                            switch (unitClass)
                            {
                                case 0:
                                    switch (skillRow)
                                    {
                                        case 0:
                                            castSkill6001();
                                            break;
                                        case 1:
                                            castSkill6011();
                                            break;
                                        case 2:
                                            castSkill6041();
                                            break;
                                        case 3:
                                            castSkill6042();
                                            break;
                                        case 4:
                                            castSkill6002();
                                            break;
                                        case 5:
                                            castSkill6051();
                                            break;
                                    }
                                    break;
                                case 1:
                                    switch (skillRow)
                                    {
                                        case 0:
                                            castSkill6121();
                                            break;
                                        case 1:
                                            castSkill6122();
                                            break;
                                        case 2:
                                            castSkill6123();
                                            break;
                                        case 3:
                                            castSkill6131();
                                            break;
                                        case 4:
                                            castSkill6101();
                                            break;
                                        case 5:
                                            castSkill6111();
                                            break;
                                        case 6:
                                            castSkill6124();
                                            break;
                                        case 7:
                                            castSkill6125();
                                            break;
                                        case 8:
                                            castSkill6132();
                                            break;
                                    }
                                    break;
                                case 2:
                                    switch (skillRow)
                                    {
                                        case 0:
                                            castSkill6201();
                                            break;
                                        case 1:
                                            castSkill6211();
                                            break;
                                        case 2:
                                            castSkill6241();
                                            break;
                                        case 3:
                                            castSkill6202();
                                            break;
                                        case 4:
                                            castSkill6221();
                                            break;
                                        case 5:
                                            castSkill6203();
                                            break;
                                    }
                                    break;
                                case 3:
                                case 5:
                                    switch (skillRow)
                                    {
                                        case 0:
                                            castSkill6301();
                                            break;
                                        case 1:
                                            castSkill6341();
                                            break;
                                        case 2:
                                            castSkill6311();
                                            break;
                                        case 3:
                                            castSkill6302();
                                            break;
                                        case 4:
                                            castSkill6312();
                                            break;
                                        case 5:
                                            castSkill6303();
                                            break;
                                        case 6:
                                            castSkill6304();
                                            break;
                                        case 7:
                                            castSkill6342();
                                            break;
                                        case 8:
                                            castSkill6305();
                                            break;
                                    }
                                    break;
                                case 4:
                                    switch (skillRow)
                                    {
                                        case 0:
                                            castSkill6401();
                                            break;
                                        case 1:
                                            castSkill6411();
                                            break;
                                        case 2:
                                            castSkill6441();
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            rampStep = 1;
                            break;
                        case 1:
                            rampLevel += 50;
                            if (rampLevel >= 150)
                            {
                                rampLevel = 150;
                                rampStep = 2;
                            }
                            break;
                        case 2:
                            // Slot 0 takes the actor's position, slots 1 to 4 the acted party and
                            // slots 5 to 8 the acted enemies.
                            effectX[0] = ((MapSprite) playerUnits.elementAt(actorIndex)).pixelX;
                            effectY[0] = ((MapSprite) playerUnits.elementAt(actorIndex)).pixelY;
                            for (int i = 0; i < playerUnits.size(); i++)
                            {
                                if (acted[i])
                                {
                                    effectX[i + 1] = ((MapSprite) playerUnits.elementAt(i)).pixelX;
                                    effectY[i + 1] = ((MapSprite) playerUnits.elementAt(i)).pixelY;
                                }
                            }
                            for (int i = 0; i < enemyUnits.size(); i++)
                            {
                                if (enemyActed[i])
                                {
                                    effectX[i + MAX_PARTY_SIZE + 1] = ((MapSprite) enemyUnits.elementAt(i)).pixelX;
                                    effectY[i + MAX_PARTY_SIZE + 1] = ((MapSprite) enemyUnits.elementAt(i)).pixelY;
                                }
                            }
                            // castEffects[0] is 0 from chooseTarget, so the first animation is
                            // effect 0 drawn only at the actor.
                            startEffect(castEffects[0]);
                            actionStep = 1;
                            break;
                        default:
                            break;
                    }
                    break;
                // Effect ids 0 to 10 set actionStep 2 when finished; castEffects[1] comes from
                // column 11 of the skill row and must be one of them for the sequence to go on.
                case 1:
                    advanceEffect();
                    break;
                case 2:
                    // After the first animation castEffects[0] is still set, so this branch runs
                    // once to play castEffects[1]. Clearing castEffects[0] makes the next pass fall
                    // through to the hit reactions. Slot 0 is cleared so the actor's position is
                    // not drawn again.
                    if (castEffects[0] != -1) //play the second animation of the pair
                    {
                        castEffects[0] = -1;
                        effectX[0] = -1;
                        effectY[0] = -1;
                        startEffect(castEffects[1]);
                        // rampStep 3 matches no case in the actionStep 0 switch, so the ramp
                        // states stay idle while the second animation plays.
                        rampStep = 3;
                        actionStep = 1;
                        break;
                    }
                    // Acted party members with a zero or positive change go to mode 0, and those
                    // losing hp react in mode 10.
                    for (int i = 0; i < playerUnits.size(); i++)
                    {
                        if (acted[i])
                        {
                            if (damage[i] >= 0)
                            {
                                ((MapSprite) playerUnits.elementAt(i)).setMode(SKILL_ATTACK);
                            }
                            else
                            {
                                ((MapSprite) playerUnits.elementAt(i)).setMode(SKILL_DIE);
                            }
                        }
                    }
                    for (int i = 0; i < enemyUnits.size(); i++)
                    {
                        // enemyHitFlags of -100 keeps an active enemy from reacting.
                        if (enemyActed[i] && enemyHitFlags[i] != -100)
                        {
                            ((ChaseEnemy) enemyUnits.elementAt(i)).setMode(SKILL_DIE);
                        }
                    }
                    actionStep = 3;
                    rampStep = 1;
                    break;
                case 3:
                    switch (rampStep)
                    {
                        case 0:
                            boolean settled = true;
                            for (int i = 0; i < playerUnits.size(); i++)
                            {
                                if (acted[i] && ((MapSprite) playerUnits.elementAt(i)).getMode() == SKILL_DIE)
                                {
                                    settled = false;
                                }
                            }
                            for (int i = 0; i < enemyUnits.size(); i++)
                            {
                                if (enemyActed[i] && ((ChaseEnemy) enemyUnits.elementAt(i)).getMode() == SKILL_DIE)
                                {
                                    settled = false;
                                }
                            }
                            if (settled)
                            {
                                count += 2;
                                // On the first counted frame the enemy damage lands; at count 22
                                // the party results and the actor's next wait follow through
                                // applyPartyResults and finishAction.
                                if (count == 2)
                                {
                                    applyDamages();
                                }
                                else if (count > 20)
                                {
                                    ((MapSprite) playerUnits.elementAt(actorIndex)).setMode(SKILL_ATTACK);
                                    applyPartyResults();
                                    finishAction();
                                }
                            }
                            break;
                        case 1:
                            rampLevel -= 50;
                            if (rampLevel <= 0)
                            {
                                rampLevel = 0;
                                rampStep = 0;
                                count = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        catch (Exception e)
        {
        }
    }

    public final void chooseTarget() //setup target indices
    {
        try
        {
            // Both targets and both effects are cleared before the skill's target mode is decoded.
            targetIndex = -1;
            cursorUnit = -1;
            for (int i = 0; i < castEffects.length; i++)
            {
                castEffects[i] = -1;
            }
            // castEffects[0] is the first animation and castEffects[1] the second; runPlayerSkill treats
            // castEffects[0] != -1 as "second animation still to play".
            castEffects[0] = 0;
            castEffects[1] = ((MapSprite) playerUnits.elementAt(actorIndex)).skillTable[skillRow][11];
            // The tens digit of the skill code: 6001 gives 600 % 10 = 0 (an enemy), 6011 gives 1
            // and 6131 gives 3, which set no target, 6121 gives 2 (a party member), 6041 gives 4
            // (self) and 6051 gives 5 (random).
            targetMode = (byte) ((((MapSprite) playerUnits.elementAt(actorIndex)).skillTable[skillRow][0] / 10) % 10); //type
            switch (targetMode)
            {
                case 0://enemy
                    // Picks the first visible enemy; if none is visible, cursorUnit
                    // stays -1 and nothing is selected.
                    for (short i = 0; i < enemyUnits.size(); i++)
                    {
                        if (((ChaseEnemy) enemyUnits.elementAt(i)).visible)
                        {
                            cursorUnit = i;
                            showBar(cursorUnit, 1);
                            break;
                        }
                    }
                    break;
                case 2:
                    // Skill code 6221 targets the first living party member other than the actor.
                    // If there is none, targetIndex stays -1 and is still passed to showBar.
                    if (((MapSprite) playerUnits.elementAt(actorIndex)).skillTable[skillRow][0] == 6221)
                    {
                        for (int i = 0; i < playerUnits.size(); i++)
                        {
                            if (((MapSprite) playerUnits.elementAt(i)).getHp() > 0 && actorIndex != i)
                            {
                                targetIndex = (short) i;
                                break;
                            }
                        }
                    }
                    else
                    {
                        targetIndex = actorIndex;
                    }
                    // rowOrder is searched for the party target so state 5 starts moving from its
                    // row.
                    showBar(targetIndex, 0);
                    // Scanning from the end gives rowCursor the last row position that holds the
                    // target.
                    for (int i = rowOrder.length - 1; i >= 0; i--)
                    {
                        if (targetIndex == rowOrder[i])
                        {
                            rowCursor = (byte) i;
                            break;
                        }
                    }
                    break;
                // Self skills mark the actor as target and show its bar.
                case AP_SELF:
                    targetIndex = actorIndex;
                    showBar(targetIndex, 0); //self
                    break;
                case AP_RAND:
                    // randomIndex(100) above 30 targets a random enemy. Otherwise another party
                    // member is chosen, falling back to an enemy if that member is at 0 hp or the
                    // party has one unit. Enemies are picked only while one is shown; else
                    // cursorUnit stays -1, as in case 0.
                    if (randomIndex(100) > 30 && enemyShown())
                    {
                        int pick;
                        // This loop ends only on a shown enemy, which enemyShown has found.
                        do
                        {
                            // Each draw takes SoundManager.randomPositive modulo the vector size.
                            pick = SoundManager.randomPositive();
                            pick %= enemyUnits.size();
                        }
                        while (!((ChaseEnemy) enemyUnits.elementAt(pick)).visible);
                        cursorUnit = (short) pick;
                    }
                    else
                    {
                        boolean pickEnemy = true;
                        // With more than one member, draws until the pick differs from the actor;
                        // a pick with no hp falls back to an enemy.
                        if (playerUnits.size() > 1)
                        {
                            int pick;
                            do
                            {
                                pick = SoundManager.randomPositive();
                                pick %= playerUnits.size();
                            }
                            while (actorIndex == pick);
                            if (((MapSprite) playerUnits.elementAt(pick)).getHp() > 0)
                            {
                                pickEnemy = false;
                                targetIndex = (short) pick;
                            }
                        }
                        if (pickEnemy && enemyShown())
                        {
                            int pick;
                            do
                            {
                                pick = SoundManager.randomPositive();
                                pick %= enemyUnits.size();
                            }
                            while (!((ChaseEnemy) enemyUnits.elementAt(pick)).visible);
                            cursorUnit = (short) pick;
                        }
                    }
                    break;
            }
        }
        catch (Exception e)
        {
        }
    }

    /** Whether any enemy is still shown, so that the random picks above can end. */
    private static boolean enemyShown()
    {
        for (int i = 0; i < enemyUnits.size(); i++)
        {
            if (((MapSprite) enemyUnits.elementAt(i)).visible)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns all per-action fields to idle. menuIndex goes back to 2, not 0, and all -1 markers
     * (positions, cast effects, queued delays, delay) are restored.
     */
    private void reset()
    {
        // The self-heal flag set by castSkill6121 is cleared here for the next action.
        SkillSprite.selfHealed = false;
        statusOnly = false;
        actionPending = false;
        phase = 0;
        count = 0;
        menuIndex = 2;
        actorIndex = -1;
        targetIndex = -1;
        cursorUnit = -1;
        skillRow = 0;
        casterIndex = -1;
        victimIndex = -1;
        try
        {
            // The try covers the four-slot arrays of both sides.
            for (int i = 0; i < MAX_PARTY_SIZE; i++)
            {
                acted[i] = false;
                damage[i] = 0;
                hitFlags[i] = 0;
                mpChange[i] = 0;
                enemyActed[i] = false;
                enemyDamage[i] = 0;
                enemyHitFlags[i] = 0;
            }
        }
        catch (Exception e)
        {
        }
        for (int i = 0; i < effectX.length; i++)
        {
            effectX[i] = -1;
            effectY[i] = -1;
        }
        rampLevel = 0;
        effectFrame = 0;
        effectId = 0;
        rampStep = 0;
        actionStep = 0;
        for (int i = 0; i < castEffects.length; i++)
        {
            castEffects[i] = -1;
        }
        targetMode = 0;
        // -1 makes finishAction and finishEnemyAction use the default wait of 48 unless a cast
        // sets a value.
        actionDelay = -1;
        for (int i = 0; i < queuedDelays.length; i++)
        {
            queuedDelays[i] = -1; //-1 = no queued delay
        }
        skillMenuShown = itemMenuShown = false;
        // The countdown state, delays, gauges, weaponDelays and MP fractions are not touched, so
        // they carry over from one action to the next.
        startX = 0;
        startY = 0;
        targetX = 0;
        targetY = 0;
        stepX = 0;
        stepY = 0;
        usedItemId = 0;
    }

    public final void startEffect(short animId)
    {
        // The byte cast keeps ids up to 127; advanceEffect and drawEffectAt read the cut value.
        effectId = (byte) animId;
        effectFrame = 0;
    }

    /**
     * This advances the current animation by one frame and returns true on the call where the
     * frame count reaches the length of the spMdat entry chosen by effectId. The count is
     * incremented before the compare, so an entry of length 1 finishes on the first call. Ids 0
     * to 10 then set actionStep to 2, and ids 30, 31 and 40 set phase to 1. Any other effectId
     * always returns false while the short counter keeps growing.
     */
    private boolean advanceEffect() {
        // Each case checks the same spMdat entry that drawEffectAt draws for that id, so an effect
        // ends after one pass of its frames; the two switches must be kept in step.
        this.effectFrame++;
        switch (effectId) {
            case 0: {
                short frame = this.effectFrame;
                if (frame >= ResourceLoader.spMdat[20].length) {
                    this.effectFrame = 0;
                    actionStep = 2;
                    // System.gc runs each time an effect ends.
                    System.gc();
                    return true;
                }
                break;
            }
            case 1: {
                short frame = this.effectFrame;
                if (frame >= ResourceLoader.spMdat[19].length) {
                    this.effectFrame = 0;
                    actionStep = 2;
                    System.gc();
                    return true;
                }
                break;
            }
            case 2: {
                short frame = this.effectFrame;
                if (frame >= ResourceLoader.spMdat[18].length) {
                    this.effectFrame = 0;
                    actionStep = 2;
                    System.gc();
                    return true;
                }
                break;
            }
            case 3: {
                short frame = this.effectFrame;
                if (frame >= ResourceLoader.spMdat[13].length) {
                    this.effectFrame = 0;
                    actionStep = 2;
                    System.gc();
                    return true;
                }
                break;
            }
            case 4: {
                short frame = this.effectFrame;
                if (frame >= ResourceLoader.spMdat[8].length) {
                    this.effectFrame = 0;
                    actionStep = 2;
                    System.gc();
                    return true;
                }
                break;
            }
            case 5: {
                short frame = this.effectFrame;
                if (frame >= ResourceLoader.spMdat[16].length) {
                    this.effectFrame = 0;
                    actionStep = 2;
                    System.gc();
                    return true;
                }
                break;
            }
            case 6: {
                short frame = this.effectFrame;
                if (frame >= ResourceLoader.spMdat[40].length) {
                    this.effectFrame = 0;
                    actionStep = 2;
                    System.gc();
                    return true;
                }
                break;
            }
            case 7: {
                short frame = this.effectFrame;
                if (frame >= ResourceLoader.spMdat[17].length) {
                    this.effectFrame = 0;
                    actionStep = 2;
                    System.gc();
                    return true;
                }
                break;
            }
            case 8: {
                short frame = this.effectFrame;
                if (frame >= ResourceLoader.spMdat[14].length) {
                    this.effectFrame = 0;
                    actionStep = 2;
                    System.gc();
                    return true;
                }
                break;
            }
            case 9: {
                short frame = this.effectFrame;
                if (frame >= ResourceLoader.spMdat[23].length) {
                    this.effectFrame = 0;
                    actionStep = 2;
                    System.gc();
                    return true;
                }
                break;
            }
            case 10: {
                short frame = this.effectFrame;
                if (frame >= ResourceLoader.spMdat[34].length) {
                    this.effectFrame = 0;
                    actionStep = 2;
                    System.gc();
                    return true;
                }
                break;
            }
            case 30: {
                short frame = this.effectFrame;
                if (frame >= ResourceLoader.spMdat[30].length) {
                    this.effectFrame = 0;
                    phase = 1;
                    System.gc();
                    return true;
                }
                break;
            }
            case 31: {
                short frame = this.effectFrame;
                if (frame >= ResourceLoader.spMdat[40].length) {
                    this.effectFrame = 0;
                    phase = 1;
                    System.gc();
                    return true;
                }
                break;
            }
            case 40: {
                short frame = this.effectFrame;
                if (frame >= ResourceLoader.spMdat[16].length) {
                    this.effectFrame = 0;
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
        // This resolves one enemy attack on the player slot victimIndex. Any exception, such as an
        // index of -1, a slot past the four-entry arrays, or a zero divisor, ends the step
        // silently and keeps whatever was already written.
        try {
            acted[victimIndex] = true;
            // A failed hit roll marks the slot with -100 as a miss. acted is set first, so a
            // missed slot is still flagged as touched. Across these arrays -100 means miss, 100
            // means crit, and 0 means a plain hit.
            if (!rollEnemyAttackHit(casterIndex, victimIndex)) {
                hitFlags[victimIndex] = -100;
                return;
            }
            int shieldAmount = 0;
            int guarding = 0;
            int noDamage = 0;
            short defenseBonus = 0;
            short debuffSix = 0;
            short debuffSeven = 0;
            // Only buff and debuff slots 0 and 1 are scanned. If the same buff id sits in both
            // slots, tickBuff runs once per slot. Buffs 6203 and 6041 zero the damage. Buff 6124
            // adds a shield of SkillSprite's getAttackPower() times the 6124 row's percent, for example 50
            // * 20 / 100 = 10. Buff 6342 takes its bonus from HeroSprite's row.
            for (short slot = 0; slot < 2; slot++) {
                if (((MapSprite) playerUnits.elementAt(victimIndex)).buffIds[slot] == 6203) {
                    noDamage = 1;
                    ((MapSprite) playerUnits.elementAt(victimIndex)).tickBuff((short) 6203);
                }
                if (((MapSprite) playerUnits.elementAt(victimIndex)).buffIds[slot] == 6124) {
                    short shieldPercent = SkillSprite.getInstance().findSkillRow(6124)[1];
                    shieldAmount = SkillSprite.getInstance().getAttackPower() * shieldPercent / 100;
                    ((MapSprite) playerUnits.elementAt(victimIndex)).tickBuff((short) 6124);
                }
                if (((MapSprite) playerUnits.elementAt(victimIndex)).buffIds[slot] == 6041) {
                    noDamage = 1;
                    ((MapSprite) playerUnits.elementAt(victimIndex)).tickBuff((short) 6041);
                }
                if (((MapSprite) playerUnits.elementAt(victimIndex)).buffIds[slot] == 6342) {
                    defenseBonus = HeroSprite.getInstance().findSkillRow(6342)[1];
                }
                // Debuffs 6 and 7 subtract their column 4 values from the defence multiplier
                // below. With debuff 6 alone the multiplier is 100 - 60 = 40, so a defence of 40
                // counts as 16 before the 75% cut.
                if (((MapSprite) playerUnits.elementAt(victimIndex)).debuffIds[slot] == 6) {
                    debuffSix = enemySkillTable[6][4];
                }
                if (((MapSprite) playerUnits.elementAt(victimIndex)).debuffIds[slot] == 7) {
                    debuffSeven = enemySkillTable[7][4];
                }
                if (((MapSprite) playerUnits.elementAt(victimIndex)).buffIds[slot] == 100) {
                    guarding = 1;
                }
            }
            short critRate = (short) ((ChaseEnemy) enemyUnits.elementAt(casterIndex)).critChance;
            short atkLevel = ((ChaseEnemy) enemyUnits.elementAt(casterIndex)).level;
            int enemyAttack = ((ChaseEnemy) enemyUnits.elementAt(casterIndex)).attackPower;
            int hitPercent;
            // The hit percentage falls as the defender's speed rises, scaled by the 6342 bonus minus
            // the debuff 6 and 7 penalties, cut to 75% and divided by the attacker's
            // atkLevel, with integer truncation at each step. For example, speed 40, no
            // bonus or penalty and divisor 1 give 40 * 100 / 100 * 75 / 100 = 30, so hitPercent is
            // 70. It never drops below 25. An atkLevel of 0 throws, and the catch ends the
            // step with only the acted flag written.
            if ((hitPercent = 100 - ((MapSprite) playerUnits.elementAt(victimIndex)).getDefensePower() * (defenseBonus + 100 - debuffSix - debuffSeven) / 100 * 75 / 100 / atkLevel) < 25) {
                hitPercent = 25;
            }
            int half;
            int hitDamage;
            // Half of enemyAttack is kept and rollDie(6) adds a percentage of that half on top.
            // An odd enemyAttack loses a point: 81 gives half 40. With a roll of 10 that is 40 + 4 = 44,
            // and at hitPercent 70 the hit is 44 * 70 / 100 = 30.
            if ((hitDamage = ((half = enemyAttack / 2) + half * rollDie(6) / 100) * hitPercent / 100) < 0) {
                hitDamage = 0;
            }
            // critRate is the caster's critChance. A crit both sets flag 100 and multiplies by 3 /
            // 2, so 30 becomes 45.
            if (randomIndex(100) < critRate) {
                hitFlags[victimIndex] = 100;
                hitDamage = hitDamage * 3 / 2;
            }
            // Damage to player slots is stored negative, and shieldAmount shrinks it. A hit of 30
            // with a shield of 10 stores -20. If the shield exceeds the hit, the result is positive
            // and is clamped to 0 below, so the shield never heals. The short cast keeps only the
            // low 16 bits of the value.
            damage[victimIndex] = (short) -(hitDamage - shieldAmount);
            if (damage[victimIndex] > 0) {
                damage[victimIndex] = 0;
            }
            if (noDamage != 0) {
                damage[victimIndex] = 0;
            }
            if (guarding != 0) {
                // Guarding keeps a fifth: -20 * 20 / 100 = -4.
                damage[victimIndex] = (short) (damage[victimIndex] * 20 / 100);
            }
            // This check runs last so that chapter 44 overrides everything above, including a
            // crit flag and shield. The player slot is still marked acted.
            if (GameState.mapId == 44) {
                hitFlags[victimIndex] = 0;
                damage[victimIndex] = 0;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    // 技能6001：攻击单个敌方
    private void castSkill6001() {
        // Skill power scales the actor's getAttackPower() and then the target's resistance to
        // skillData[12]. Attack 120, power 150 and resistance 50 give 180, then 90. A negative
        // table power clamps to 0 here, unlike 6201, which takes the absolute value. A crit,
        // rolled against getCritChance(), multiplies the result by 3 / 2 with truncation, so 31 becomes
        // 46.
        try {
            short[] skillData = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6001);
            // enemyActed is set before the roll, so a miss still shows its miss image in render
            // and is skipped by applyDamages.
            enemyActed[cursorUnit] = true;
            if (!rollSkillHit(actorIndex, cursorUnit)) {
                enemyHitFlags[cursorUnit] = -100;
            } else {
                int critChance = ((MapSprite) playerUnits.elementAt(actorIndex)).getCritChance();
                int attack = ((MapSprite) playerUnits.elementAt(actorIndex)).getAttackPower();
                short resistance = enemyDamagePercent(cursorUnit, skillData[12]);
                int amount;
                if ((amount = attack * skillData[1] / 100 * resistance / 100) < 0) {
                    amount = 0;
                }
                if (randomIndex(100) < critChance) {
                    enemyHitFlags[cursorUnit] = 100;
                    amount = amount * 3 / 2;
                }
                enemyDamage[cursorUnit] = (short) -amount;
            }
            ((MapSprite) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6001);
            // levelUpSkill runs whether or not the hit landed. Column 7 sets the wait: 100 gives
            // 48 frames and 50 gives 24, and finishAction raises anything under 3 to 3.
            actionDelay = (short) (48 * skillData[7] / 100);
            return;
        } catch (Exception e) {
            return;
        }
    }

    // 技能6011：攻击敌方全体
    private void castSkill6011() {
        try {
            // critChance and attack are read once, and each visible enemy gets its own hit,
            // resistance and crit roll; hidden enemies are skipped.
            short[] skillData = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6011);
            int critChance = ((MapSprite) playerUnits.elementAt(actorIndex)).getCritChance();
            int attack = ((MapSprite) playerUnits.elementAt(actorIndex)).getAttackPower();
            for (short slot = 0; slot < enemyUnits.size(); slot++) {
                if (((ChaseEnemy) enemyUnits.elementAt(slot)).visible) {
                    enemyActed[slot] = true;
                    if (!rollSkillHit(actorIndex, slot)) {
                        enemyHitFlags[slot] = -100;
                    } else {
                        short resistance = enemyDamagePercent(slot, skillData[12]);
                        int amount;
                        if ((amount = attack * skillData[1] / 100 * resistance / 100) < 0) {
                            amount = 0;
                        }
                        if (randomIndex(100) < critChance) {
                            enemyHitFlags[slot] = 100;
                            amount = amount * 3 / 2;
                        }
                        enemyDamage[slot] = (short) -amount;
                    }
                }
            }
            ((MapSprite) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6011);
            actionDelay = (short) (48 * skillData[7] / 100);
            return;
        } catch (Exception e) {
            return;
        }
    }

    // 技能6041：清除自身debuff并为自身添加状态
    private void castSkill6041() {
        try {
            short[] skillData = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6041);
            // The actor is marked acted with no hp change, so nothing is drawn for it. Buff 6041
            // makes computeSingleAttack and castEnemySkill zero the next hit that meets it,
            // ticking it then.
            acted[actorIndex] = true;
            ((MapSprite) playerUnits.elementAt(actorIndex)).clearDebuffs();
            ((MapSprite) playerUnits.elementAt(actorIndex)).setBuff(skillData[0], (short) 1);
            ((MapSprite) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6041);
            actionDelay = (short) (48 * skillData[7] / 100);
            return;
        } catch (Exception e) {
            return;
        }
    }

    // 技能6042：为自身添加状态
    private void castSkill6042() {
        try {
            short[] skillData = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6042);
            // The buff lasts |column 2| turns; the plain attack in handleInput reads its column 1
            // as a damage bonus and ticks it.
            acted[actorIndex] = true;
            ((MapSprite) playerUnits.elementAt(actorIndex)).setBuff(skillData[0], (short) Math.abs(skillData[2]));
            ((MapSprite) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6042);
            actionDelay = (short) (48 * skillData[7] / 100);
            return;
        } catch (Exception e) {
            return;
        }
    }

    // 技能6002：只对种类为1000到1009的敌方生效
    private void castSkill6002() {
        try {
            short[] skillData = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6002);
            enemyActed[cursorUnit] = true;
            // Only enemies of sprite type 1000 to 1009 are affected: their enemyDelays entry
            // becomes |column 1| * 12, so 3 gives 36 frames. Other enemies are marked acted but
            // unchanged.
            if (((ChaseEnemy) enemyUnits.elementAt(cursorUnit)).getSpriteType() >= 1000 && ((ChaseEnemy) enemyUnits.elementAt(cursorUnit)).getSpriteType() <= 1009) {
                setUnitDelay(cursorUnit, (short) (Math.abs(skillData[1]) * 12), 1);
            }
            ((MapSprite) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6002);
            actionDelay = (short) (48 * skillData[7] / 100);
            return;
        } catch (Exception e) {
            return;
        }
    }

    // 技能6051：同时作用于选中的敌方和我方目标
    private void castSkill6051() {
        try {
            short[] skillData = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6051);
            // 6051 is targetMode 5, so chooseTarget has set at most one of cursorUnit and
            // targetIndex. The same amount, with no hit roll or resistance, goes to whichever side
            // is set, and harms a party target as well.
            if (cursorUnit != -1) {
                enemyActed[cursorUnit] = true;
            }
            if (targetIndex != -1) {
                acted[targetIndex] = true;
            }
            int critChance = ((MapSprite) playerUnits.elementAt(actorIndex)).getCritChance();
            int amount;
            if ((amount = ((MapSprite) playerUnits.elementAt(actorIndex)).getAttackPower() * skillData[1] / 100) < 0) {
                amount = 0;
            }
            if (randomIndex(100) < critChance) {
                if (cursorUnit != -1) {
                    enemyHitFlags[cursorUnit] = 100;
                }
                if (targetIndex != -1) {
                    hitFlags[targetIndex] = 100;
                }
                amount = amount * 3 / 2;
            }
            if (cursorUnit != -1) {
                enemyDamage[cursorUnit] = (short) -amount;
            }
            if (targetIndex != -1) {
                damage[targetIndex] = (short) -amount;
            }
            ((MapSprite) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6051);
            actionDelay = (short) (48 * skillData[7] / 100);
            return;
        } catch (Exception e) {
            return;
        }
    }

    // 技能6121：为我方单体恢复
    private void castSkill6121() {
        // Targeting oneself also raises SkillSprite.selfHealed before anything else runs.
        try {
            if (targetIndex == actorIndex) {
                SkillSprite.selfHealed = true;
            }
            short[] skillData = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6121);
            acted[targetIndex] = true;
            int critChance = ((MapSprite) playerUnits.elementAt(actorIndex)).getCritChance();
            int amount;
            if ((amount = ((MapSprite) playerUnits.elementAt(actorIndex)).getAttackPower() * skillData[1] / 100) < 0) {
                amount = 0;
            }
            if (randomIndex(100) < critChance) {
                hitFlags[targetIndex] = 100;
                amount = amount * 3 / 2;
            }
            // Stored positive, so applyPartyResults heals and render uses the heal digits: attack
            // 60 at 50% gives 30.
            damage[targetIndex] = (short) amount;
            ((MapSprite) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6121);
            actionDelay = (short) (48 * skillData[7] / 100);
            return;
        } catch (Exception e) {
            return;
        }
    }

    // 技能6122：清除我方单体debuff
    private void castSkill6122() {
        try {
            short[] skillData = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6122);
            // Debuffs are cleared now, not when the results are applied.
            acted[targetIndex] = true;
            ((MapSprite) playerUnits.elementAt(targetIndex)).clearDebuffs();
            ((MapSprite) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6122);
            actionDelay = (short) (48 * skillData[7] / 100);
            return;
        } catch (Exception e) {
            return;
        }
    }

    // 技能6123：只对生命值为0的我方单体生效，按比例恢复
    private void castSkill6123() {
        try {
            short[] skillData = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6123);
            acted[targetIndex] = true;
            // Only a target with no hp is raised: maxHp 300 at 50% gives 150 hp, and maxMp uses
            // column 2. Any other target is marked acted with no change.
            if (((MapSprite) playerUnits.elementAt(targetIndex)).hp == 0) {
                int hpGain = ((MapSprite) playerUnits.elementAt(targetIndex)).maxHp * skillData[1] / 100;
                int mpGain = ((MapSprite) playerUnits.elementAt(targetIndex)).maxMp * skillData[2] / 100;
                damage[targetIndex] = (short) hpGain;
                mpChange[targetIndex] = (short) mpGain;
            } else {
                damage[targetIndex] = 0;
                mpChange[targetIndex] = 0;
            }
            ((MapSprite) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6123);
            actionDelay = (short) (48 * skillData[7] / 100);
            return;
        } catch (Exception e) {
            return;
        }
    }

    // 技能6131：恢复我方全体存活单位
    private void castSkill6131() {
        try {
            short[] skillData = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6131);
            int critChance = ((MapSprite) playerUnits.elementAt(actorIndex)).getCritChance();
            int attack = ((MapSprite) playerUnits.elementAt(actorIndex)).getAttackPower();
            for (short slot = 0; slot < playerUnits.size(); slot++) {
                // Every member with hp above 0 gets its own crit roll on the same base amount.
                if (((MapSprite) playerUnits.elementAt(slot)).hp > 0) {
                    acted[slot] = true;
                    int amount;
                    if ((amount = attack * skillData[1] / 100) < 0) {
                        amount = 0;
                    }
                    if (randomIndex(100) < critChance) {
                        hitFlags[slot] = 100;
                        amount = amount * 3 / 2;
                    }
                    damage[slot] = (short) amount;
                }
            }
            ((MapSprite) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6131);
            actionDelay = (short) (48 * skillData[7] / 100);
            return;
        } catch (Exception e) {
            return;
        }
    }

    // 技能6101：攻击单个敌方，不判定命中
    private void castSkill6101() {
        try {
            short[] skillData = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6101);
            // No hit roll and no element resistance: the amount is attack times column 1 over 100,
            // crit aside.
            enemyActed[cursorUnit] = true;
            int critChance = ((MapSprite) playerUnits.elementAt(actorIndex)).getCritChance();
            int amount;
            if ((amount = ((MapSprite) playerUnits.elementAt(actorIndex)).getAttackPower() * skillData[1] / 100) < 0) {
                amount = 0;
            }
            if (randomIndex(100) < critChance) {
                enemyHitFlags[cursorUnit] = 100;
                amount = amount * 3 / 2;
            }
            enemyDamage[cursorUnit] = (short) -amount;
            ((MapSprite) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6101);
            actionDelay = (short) (48 * skillData[7] / 100);
            return;
        } catch (Exception e) {
            return;
        }
    }

    // 技能6111：为敌方全体添加状态
    private void castSkill6111() {
        try {
            // Each visible enemy rolls to hit and gets the column 0 debuff for |column 2| turns;
            // the enemy hit rolls check for debuff 6111 as a penalty.
            short[] skillData = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6111);
            for (short slot = 0; slot < enemyUnits.size(); slot++) {
                if (((ChaseEnemy) enemyUnits.elementAt(slot)).visible) {
                    enemyActed[slot] = true;
                    if (!rollSkillHit(actorIndex, slot)) {
                        enemyHitFlags[slot] = -100;
                    } else {
                        // statusOnly is raised only when at least one target is hit. A miss on every
                        // target leaves it unchanged.
                        statusOnly = true;
                        ((ChaseEnemy) enemyUnits.elementAt(slot)).setDebuff(skillData[0], (short) Math.abs(skillData[2]));
                    }
                }
            }
            ((MapSprite) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6111);
            actionDelay = (short) (48 * skillData[7] / 100);
            return;
        } catch (Exception e) {
            return;
        }
    }

    // 技能6124：为我方单体添加状态
    private void castSkill6124() {
        try {
            short[] skillData = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6124);
            // When the column 0 buff is 6124, computeSingleAttack and castEnemySkill subtract a
            // shield from the target's next hits and tick it each time.
            acted[targetIndex] = true;
            ((MapSprite) playerUnits.elementAt(targetIndex)).setBuff(skillData[0], (short) Math.abs(skillData[2]));
            ((MapSprite) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6124);
            actionDelay = (short) (48 * skillData[7] / 100);
            return;
        } catch (Exception e) {
            return;
        }
    }

    // 技能6125：为我方单体添加状态
    private void castSkill6125() {
        try {
            short[] skillData = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6125);
            // playerDamagePercent checks for buff 6125 and lowers the damage percentage for enemy
            // skills.
            acted[targetIndex] = true;
            ((MapSprite) playerUnits.elementAt(targetIndex)).setBuff(skillData[0], (short) Math.abs(skillData[2]));
            ((MapSprite) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6125);
            actionDelay = (short) (48 * skillData[7] / 100);
            return;
        } catch (Exception e) {
            return;
        }
    }

    // 技能6132：作用于我方全体存活单位，施放者自身取负值
    private void castSkill6132() {
        try {
            // Each member with hp gets +maxHp and +maxMp and loses its debuffs at once; the
            // actor's entries are negated to minus its own maximums. actionDelay -1 gives the
            // default wait of 48.
            for (short slot = 0; slot < playerUnits.size(); slot++) {
                if (((MapSprite) playerUnits.elementAt(slot)).hp > 0) {
                    acted[slot] = true;
                    ((MapSprite) playerUnits.elementAt(slot)).clearDebuffs();
                    int hpValue = ((MapSprite) playerUnits.elementAt(slot)).maxHp;
                    int mpValue = ((MapSprite) playerUnits.elementAt(slot)).maxMp;
                    damage[slot] = (short) hpValue;
                    mpChange[slot] = (short) mpValue;
                    if (slot == actorIndex) {
                        damage[actorIndex] = (short) -hpValue;
                        mpChange[actorIndex] = (short) -mpValue;
                    }
                }
            }
            ((MapSprite) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6132);
            actionDelay = -1;
            return;
        } catch (Exception e) {
            return;
        }
    }

    // 技能6201：攻击单个敌方
    private void castSkill6201() {
        try {
            short[] skillData = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6201);
            enemyActed[cursorUnit] = true;
            int critChance = ((MapSprite) playerUnits.elementAt(actorIndex)).getCritChance();
            int attack = ((MapSprite) playerUnits.elementAt(actorIndex)).getAttackPower();
            if (!rollSkillHit(actorIndex, cursorUnit)) {
                enemyHitFlags[cursorUnit] = -100;
            } else {
                short resistance = enemyDamagePercent(cursorUnit, skillData[12]);
                int amount;
                // Math.abs makes a negative column 1 count as positive, where 6001 clamps the
                // result to 0.
                if ((amount = attack * Math.abs(skillData[1]) / 100 * resistance / 100) < 0) {
                    amount = 0;
                }
                if (randomIndex(100) < critChance) {
                    enemyHitFlags[cursorUnit] = 100;
                    amount = amount * 3 / 2;
                }
                enemyDamage[cursorUnit] = (short) -amount;
            }
            ((MapSprite) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6201);
            actionDelay = (short) (48 * skillData[7] / 100);
            return;
        } catch (Exception e) {
            return;
        }
    }

    // 技能6211：攻击敌方全体
    private void castSkill6211() {
        try {
            short[] skillData = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6211);
            int critChance = ((MapSprite) playerUnits.elementAt(actorIndex)).getCritChance();
            int attack = ((MapSprite) playerUnits.elementAt(actorIndex)).getAttackPower();
            for (short slot = 0; slot < enemyUnits.size(); slot++) {
                if (((ChaseEnemy) enemyUnits.elementAt(slot)).visible) {
                    enemyActed[slot] = true;
                    if (!rollSkillHit(actorIndex, slot)) {
                        enemyHitFlags[slot] = -100;
                    } else {
                        short resistance = enemyDamagePercent(slot, skillData[12]);
                        int amount;
                        if ((amount = attack * Math.abs(skillData[1]) / 100 * resistance / 100) < 0) {
                            amount = 0;
                        }
                        if (randomIndex(100) < critChance) {
                            enemyHitFlags[slot] = 100;
                            amount = amount * 3 / 2;
                        }
                        enemyDamage[slot] = (short) -amount;
                    }
                }
            }
            ((MapSprite) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6211);
            actionDelay = (short) (48 * skillData[7] / 100);
            return;
        } catch (Exception e) {
            return;
        }
    }

    // 技能6241：为自身添加状态，并按当前生命值比例扣除
    private void castSkill6241() {
        try {
            short[] skillData = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6241);
            ((MapSprite) playerUnits.elementAt(actorIndex)).setBuff(skillData[0], (short) 3);
            // The buff lasts 3 turns regardless of the row and costs |column 2| percent of current
            // hp: 200 hp at 10 gives -20.
            acted[actorIndex] = true;
            int amount = ((MapSprite) playerUnits.elementAt(actorIndex)).hp * Math.abs(skillData[2]) / 100;
            damage[actorIndex] = (short) -amount;
            ((MapSprite) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6241);
            actionDelay = (short) (48 * skillData[7] / 100);
            return;
        } catch (Exception e) {
            return;
        }
    }

    // 技能6202：为单个敌方添加状态
    private void castSkill6202() {
        try {
            // On a hit the target gets the column 0 debuff for |column 2| turns; the plain attack
            // reads debuff 6202 on an enemy as an armour break that shrinks its defence.
            short[] skillData = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6202);
            enemyActed[cursorUnit] = true;
            if (!rollSkillHit(actorIndex, cursorUnit)) {
                enemyHitFlags[cursorUnit] = -100;
            } else {
                // As with 6111, statusOnly is raised only when the hit succeeds.
                statusOnly = true;
                ((ChaseEnemy) enemyUnits.elementAt(cursorUnit)).setDebuff(skillData[0], (short) Math.abs(skillData[2]));
            }
            ((MapSprite) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6202);
            actionDelay = (short) (48 * skillData[7] / 100);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Spends part of the actor's hp to restore the party target chosen through state 5.
     */
    private void castSkill6221() {
        try {
            short[] skill = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6221);
            acted[actorIndex] = true;
            // The cost is a percentage of the actor's hp. For example, hp 80 with skill[2] = 25 gives
            // 20, stored below as -20. Negative entries in damage are harm.
            int hpCost = (((MapSprite) playerUnits.elementAt(actorIndex)).hp * (short) Math.abs(skill[2])) / 100;
            damage[actorIndex] = (short) (-hpCost);
            acted[targetIndex] = true;
            // A target with no hp gets nothing, though it stays marked acted and the actor still
            // pays.
            if (((MapSprite) playerUnits.elementAt(targetIndex)).hp > 0) {
                int critical = ((MapSprite) playerUnits.elementAt(actorIndex)).getCritChance();
                int restore = ((MapSprite) playerUnits.elementAt(actorIndex)).getAttackPower();
                int baseRestore = (restore * Math.abs(skill[1])) / 100;
                if (randomIndex(100) < critical) {
                    hitFlags[targetIndex] = 100;
                    restore = (baseRestore*3) / 2;
                } else restore = baseRestore;
                if (actorIndex != targetIndex) {
                    damage[targetIndex] = (short) restore;
                } else {
                    // When the actor targets itself, the restore is added onto the already negative
                    // cost entry. The two results then share one slot instead of the restore
                    // overwriting the cost.
                    damage[actorIndex] += (short) restore;
                }
            } else {
                damage[targetIndex] = 0;
            }
            ((MapSprite) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6221);
            actionDelay = (short) ((48 * skill[7]) / 100);
        } catch (Exception e) {
        }
    }
    
    /**
     * Gives the actor the column 0 buff for one turn and hits the enemy target with no hit roll;
     * buff 6203 makes the next enemy hit on this member deal 0.
     */
    private void castSkill6203() {
        try {
            short[] skill = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6203);

            ((MapSprite) playerUnits.elementAt(actorIndex)).setBuff(skill[0], (short) 1);

            enemyActed[cursorUnit] = true;

            int critical = ((MapSprite) playerUnits.elementAt(actorIndex)).getCritChance();

            int dmg = ((MapSprite) playerUnits.elementAt(actorIndex)).getAttackPower();
            int dmgRaw = (dmg * Math.abs(skill[1])) / 100;
            
            // A resist of 80 on 60 raw gives 48.
            int resist = enemyDamagePercent(cursorUnit, skill[12]);
            dmg = (dmgRaw * resist) / 100;
            if (dmg < 0) {
                dmg = 0;
            }

            if (randomIndex(100) < critical) {
                enemyHitFlags[cursorUnit] = 100;
                // A critical hit multiplies by 3/2 in integer math, so 7 becomes 10. The 100 in
                // enemyHitFlags marks the crit, and -100 elsewhere marks a miss.
                dmg = (dmg*3) / 2;
            }

            enemyDamage[cursorUnit] = (short)(-dmg);

            ((MapSprite) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6203);
            actionDelay = (short) ((48 * skill[7]) / 100);
        } catch (Exception e) {
        }
    }

    private void castSkill6301() {
        try {
            short[] skill = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6301);

            enemyActed[cursorUnit] = true;

            // check miss
            if (!rollSkillHit(actorIndex, cursorUnit)) {
                enemyHitFlags[cursorUnit] = -100;
            } else {
                // calc buff/crit
                short buff = 0;
                for (short i = 0; i < 2; ++i) {
                    // A 6341 buff on the actor adds column 1 of its row to the crit chance.
                    if (((MapSprite) playerUnits.elementAt(actorIndex)).buffIds[i] == 6341) {
                        buff = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6341)[1];
                    }
                }

                int critical = ((MapSprite) playerUnits.elementAt(actorIndex)).getCritChance();

                int dmg = ((MapSprite) playerUnits.elementAt(actorIndex)).getAttackPower();
                int dmgRaw = (dmg * Math.abs(skill[2])) / 100;
                
                int resist = enemyDamagePercent(cursorUnit, skill[12]);
                dmg = (dmgRaw * resist) / 100;
                if (dmg < 0) {
                    dmg = 0;
                }

                // Crit chance here is the actor's own plus column 1 plus the 6341 bonus, while the
                // damage uses column 2: crit 10, column 1 15 and bonus 5 crit on draws 0 to 29.
                if (randomIndex(100) < (critical+skill[1]+buff)) {
                    enemyHitFlags[cursorUnit] = 100;
                    dmg = (dmg*3) / 2;
                }

                enemyDamage[cursorUnit] = (short)(-dmg);
            }

            ((MapSprite) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6301);
            actionDelay = (short) ((48 * skill[7]) / 100);
        } catch (Exception e) {
        }
    }
    
    private void castSkill6341() {
        try
        {
            short[] skill = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6341);

            // Marks the actor with no hp change. The buff lasts |column 2| turns and adds to the
            // crit chance of the plain attack and of the 63xx attack skills, which read it without
            // ticking it.
            acted[actorIndex] = true;

            ((MapSprite) playerUnits.elementAt(actorIndex)).setBuff(skill[0], (short)Math.abs(skill[2]) );

            ((MapSprite) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6341);
            actionDelay = (short) ((48 * skill[7]) / 100);
        }
        catch(Exception e){}
    }
    
    private void castSkill6311() {
        try {
            short[] skill = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6311);
            // Area skills affect only visible enemies, each with its own hit,
            // resistance and crit roll.
            for (short i = 0; i < enemyUnits.size(); ++i) {
                if (((ChaseEnemy) enemyUnits.elementAt(i)).visible) {

                    enemyActed[i] = true;

                    // check miss
                    if (!rollSkillHit(actorIndex, i)) {
                        enemyHitFlags[i] = -100;
                        continue;
                    }
                    // calc buff/crit
                    short buff = 0;
                    for (short b = 0; b < 2; ++b) {
                        if (((MapSprite) playerUnits.elementAt(actorIndex)).buffIds[b] == 6341) {
                            buff = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6341)[1];
                        }
                    }

                    int critical = ((MapSprite) playerUnits.elementAt(actorIndex)).getCritChance();

                    int dmg = ((MapSprite) playerUnits.elementAt(actorIndex)).getAttackPower();
                    int dmgRaw = (dmg * Math.abs(skill[2])) / 100;

                    int resist = enemyDamagePercent(i, skill[12]);
                    dmg = (dmgRaw * resist) / 100;
                    if (dmg < 0) {
                        dmg = 0;
                    }

                    // Same crit rule as 6301, rolled per enemy.
                    if (randomIndex(100) < (critical + skill[1] + buff)) {
                        enemyHitFlags[i] = 100;
                        dmg = (dmg * 3) / 2;
                    }

                    enemyDamage[i] = (short)(-dmg);
                }
            }
            ((MapSprite) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6311);
            actionDelay = (short) ((48 * skill[7]) / 100);
        } 
        catch(Exception e) {}
    }
    
    private void castSkill6302() {
        try {
            short[] skill = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6302);

            enemyActed[cursorUnit] = true;

            // check miss
            if (!rollSkillHit(actorIndex, cursorUnit)) {
                enemyHitFlags[cursorUnit] = -100;
            } else {
                // calc buff/crit
                short buff = 0;
                for (short i = 0; i < 2; ++i) {
                    if (((MapSprite) playerUnits.elementAt(actorIndex)).buffIds[i] == 6341) {
                        buff = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6341)[1];
                    }
                }

                int critical = ((MapSprite) playerUnits.elementAt(actorIndex)).getCritChance();

                int dmg = ((MapSprite) playerUnits.elementAt(actorIndex)).getAttackPower();
                // Unlike 6301, the damage uses column 1 and the crit chance adds only the 6341
                // bonus.
                int dmgRaw = (dmg * Math.abs(skill[1])) / 100;

                int resist = enemyDamagePercent(cursorUnit, skill[12]);
                dmg = (dmgRaw * resist) / 100;
                if (dmg < 0) {
                    dmg = 0;
                }

                if (randomIndex(100) < (critical + buff)) {
                    enemyHitFlags[cursorUnit] = 100;
                    dmg = (dmg * 3) / 2;
                }

                enemyDamage[cursorUnit] = (short)(-dmg);
            }

            ((MapSprite) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6302);
            actionDelay = (short) ((48 * skill[7]) / 100);
        } catch (Exception e) {
        }
    }

    private void castSkill6312() {
        try {
            short[] skill = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6312);
            for (short i = 0; i < enemyUnits.size(); ++i) {
                if (((ChaseEnemy) enemyUnits.elementAt(i)).visible) {

                    enemyActed[i] = true;

                    // check miss
                    if (!rollSkillHit(actorIndex, i)) {
                        enemyHitFlags[i] = -100;
                        continue;
                    }
                    // calc buff/crit
                    short buff = 0;
                    for (short b = 0; b < 2; ++b) {
                        if (((MapSprite) playerUnits.elementAt(actorIndex)).buffIds[b] == 6341) {
                            buff = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6341)[1];
                        }
                    }

                    int critical = ((MapSprite) playerUnits.elementAt(actorIndex)).getCritChance();

                    int dmg = ((MapSprite) playerUnits.elementAt(actorIndex)).getAttackPower();
                    // Area form of 6302: each visible enemy rolls to hit and to crit on its own.
                    int dmgRaw = (dmg * Math.abs(skill[1])) / 100;

                    int resist = enemyDamagePercent(i, skill[12]);
                    dmg = (dmgRaw * resist) / 100;
                    if (dmg < 0) {
                        dmg = 0;
                    }

                    if (randomIndex(100) < (critical + buff)) {
                        enemyHitFlags[i] = 100;
                        dmg = (dmg * 3) / 2;
                    }

                    enemyDamage[i] = (short)(-dmg);
                }
            }
            ((MapSprite) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6312);
            actionDelay = (short) ((48 * skill[7]) / 100);
        } 
        catch(Exception e) {}
    }
    
    private void castSkill6303() {
        try {
            short[] skill = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6303);

            enemyActed[cursorUnit] = true;

            int critical = ((MapSprite) playerUnits.elementAt(actorIndex)).getCritChance();

            // dmg keeps the actor's getAttackPower() value here because the recoil below reuses it. The
            // hit itself uses the separate variable.
            int dmg = ((MapSprite) playerUnits.elementAt(actorIndex)).getAttackPower();

            // check miss
            if (!rollSkillHit(actorIndex, cursorUnit)) {
                enemyHitFlags[cursorUnit] = -100;
            } else {
                // calc buff/crit
                short buff = 0;
                for (short i = 0; i < 2; ++i) {
                    if (((MapSprite) playerUnits.elementAt(actorIndex)).buffIds[i] == 6341) {
                        buff = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6341)[1];
                    }
                }

                int resist = enemyDamagePercent(cursorUnit, skill[12]);

                int dmgRaw = (dmg * Math.abs(skill[1])) / 100;
                int hit = (dmgRaw * resist) / 100;
                if (hit < 0) {
                    hit = 0;
                }

                if (randomIndex(100) < (critical + buff)) {
                    enemyHitFlags[cursorUnit] = 100;
                    hit = (hit * 3) / 2;
                }

                enemyDamage[cursorUnit] = (short)(-hit);
            }

            acted[actorIndex] = true;
            int recoil = 0;

            // an active 6124 buff lowers the recoil and replaces the defense it is based on
            short[] shieldRow = null;
            for (short i = 0; i < 2; ++i) {
                if (((MapSprite) playerUnits.elementAt(actorIndex)).buffIds[i] == 6124) {
                    shieldRow = SkillSprite.getInstance().findSkillRow(6124);
                    dmg = SkillSprite.getInstance().getAttackPower();
                    recoil = (dmg * shieldRow[1]) / 100;
                    ((MapSprite) playerUnits.elementAt(actorIndex)).tickBuff((short) 6124);
                }
            }

            // The recoil comes from the actor's own getAttackPower() value, or from the SkillSprite value
            // when a 6124 buff replaced it above. It is scaled by skill[2] and then reduced, for
            // example 40 * 50 / 100 = 20, minus 10, giving a recoil of 10. It is computed whether or
            // not the attack above hit.
            int fullRecoil = dmg;
            int rawRecoil = (fullRecoil * Math.abs(skill[2])) / 100;

            fullRecoil = rawRecoil;

            recoil = fullRecoil - recoil;
            // A reduction larger than the recoil gives 0 rather than a negative recoil, so a 6124 buff
            // can never turn the recoil into a heal.
            if (recoil < 0) {
                recoil = 0;
            }

            damage[actorIndex] = (short)(-recoil);

            ((MapSprite) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6303);
            actionDelay = (short) ((48 * skill[7]) / 100);
        } catch (Exception e) {
        }
    }
    
    private void castSkill6304() {
        try {
            short[] skill = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6304);

            // The debuff lasts |column 1| * 12 countdown frames, 2 giving 24; while it lasts the
            // enemy can only use its plain attack, and decrementStatusTimers removes it at 0.
            enemyActed[cursorUnit] = true;

            // check miss
            if (!rollSkillHit(actorIndex, cursorUnit)) {
                enemyHitFlags[cursorUnit] = -100;
            } else {
                // statusOnly is set only when the status lands, not on a miss.
                statusOnly = true;
                ((ChaseEnemy) enemyUnits.elementAt(cursorUnit)).setDebuff(skill[0], (short) (Math.abs(skill[1]) * 12));
            }
            ((MapSprite) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6304);
            actionDelay = (short) ((48 * skill[7]) / 100);
        } catch (Exception e) {
        }
    }

    private void castSkill6342() {
        try {
            short[] skill = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6342);

            // Only computeSingleAttack reads buff 6342, so it raises defence against enemy plain
            // attacks but not against enemy skills.
            acted[actorIndex] = true;

            ((MapSprite) playerUnits.elementAt(actorIndex)).setBuff(skill[0], (short) Math.abs(skill[2] ));

            ((MapSprite) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6342);
            actionDelay = (short) ((48 * skill[7]) / 100);
        } 
        catch(Exception e) {}
    }
    
    private void castSkill6305() {
        try {
            short[] skill = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6305);

            // The debuff gets 0 turns, and decrementStatusTimers counts only ids 5 and 6304.
            // enemyDamagePercent adds 6305's column 1 to later skill damage on this enemy, while
            // this cast's own damage skips resistance.
            enemyActed[cursorUnit] = true;

            // check miss
            if (!rollSkillHit(actorIndex, cursorUnit)) {
                enemyHitFlags[cursorUnit] = -100;
            } else {
                ((ChaseEnemy) enemyUnits.elementAt(cursorUnit)).setDebuff(skill[0], (short) 0);

                short buff = 0;
                for (short i = 0; i < 2; ++i) {
                    if (((MapSprite) playerUnits.elementAt(actorIndex)).buffIds[i] == 6341) {
                        buff = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6341)[1];
                    }
                }

                int critical = ((MapSprite) playerUnits.elementAt(actorIndex)).getCritChance();

                int dmg = ((MapSprite) playerUnits.elementAt(actorIndex)).getAttackPower();
                int dmgRaw = (dmg * Math.abs(skill[2])) / 100;
                dmg = dmgRaw;
                if (dmg < 0) {
                    dmg = 0;
                }

                if (randomIndex(100) < (critical + buff)) {
                    enemyHitFlags[cursorUnit] = 100;
                    dmg = (dmg * 3) / 2;
                }

                enemyDamage[cursorUnit] = (short)(-dmg);
            }
            ((MapSprite) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6305);
            actionDelay = (short) ((48 * skill[7]) / 100);
        } catch (Exception e) {
        }
    }
    
    private void castSkill6401() {
        try {
            short[] skill = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6401);

            enemyActed[cursorUnit] = true;

            int critical = ((MapSprite) playerUnits.elementAt(actorIndex)).getCritChance();

            int dmg = ((MapSprite) playerUnits.elementAt(actorIndex)).getAttackPower();

            // check miss
            if (!rollSkillHit(actorIndex, cursorUnit)) {
                enemyHitFlags[cursorUnit] = -100;
            } else {
                int resist = enemyDamagePercent(cursorUnit, skill[12]);

                int dmgRaw = (dmg * Math.abs(skill[1])) / 100;
                dmg = (dmgRaw * resist) / 100;
                if (dmg < 0) {
                    dmg = 0;
                }

                // Magic crits use only the getCritChance() value, with no 6341 bonus.
                if (randomIndex(100) < critical) {
                    enemyHitFlags[cursorUnit] = 100;
                    dmg = (dmg * 3) / 2;
                }

                enemyDamage[cursorUnit] = (short)(-dmg);
            }
            
            ((MapSprite) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6401);
            actionDelay = (short) ((48 * skill[7]) / 100);
        } catch (Exception e) {
        }
    }
    
    private void castSkill6411() {
        try {
            short[] skill = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6411);

            int critical = ((MapSprite) playerUnits.elementAt(actorIndex)).getCritChance();

            int dmg = ((MapSprite) playerUnits.elementAt(actorIndex)).getAttackPower();

            // Area form of 6401: each visible enemy rolls to hit and to crit on its own.
            for (short i = 0; i < enemyUnits.size(); ++i) {
                if (((ChaseEnemy) enemyUnits.elementAt(i)).visible) {

                    enemyActed[i] = true;

                    // check miss
                    if (!rollSkillHit(actorIndex, i)) {
                        enemyHitFlags[i] = -100;
                        continue;
                    }

                    int resist = enemyDamagePercent(i, skill[12]);

                    int dmgRaw = (dmg * Math.abs(skill[1])) / 100;
                    int hit = (dmgRaw * resist) / 100;
                    if (hit < 0) {
                        hit = 0;
                    }

                    if (randomIndex(100) < critical) {
                        enemyHitFlags[i] = 100;
                        hit = (hit * 3) / 2;
                    }
                    
                    enemyDamage[i] = (short)(-hit);
                }
            }

            ((MapSprite) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6411);
            actionDelay = (short) ((48 * skill[7]) / 100);
        } 
        catch(Exception e) {}
    }
    
    private void castSkill6441() {
        try
        {
            short[] skill = ((MapSprite) playerUnits.elementAt(actorIndex)).findSkillRow(6441);

            // The buff lasts 3 turns; the plain attack reads 6441 as a crit bonus and ticks it.
            acted[actorIndex] = true;

            ((MapSprite) playerUnits.elementAt(actorIndex)).setBuff(skill[0], (short) 3);

            ((MapSprite) playerUnits.elementAt(actorIndex)).levelUpSkill((short) 6441);
            actionDelay = (short) ((48 * skill[7]) / 100);
        }
        catch(Exception e){}
    }

    // Skills 0-7 hit the selected player unit, skills 8-13 hit every living player unit.
    private void castEnemySkill(int skillId) {
        // Scratch variables shared by the cases below.
        int enemyCritRate, enemyPower, scaledPower, finalDamage;
        boolean nullified, guarding;
        short buffSlot, powerPercent;

        // Each case reads the enemySkillTable row equal to its skillId. A skillId outside 0-13 matches
        // no case and changes nothing.
        switch (skillId) {
            case 0:
                try {
                    acted[victimIndex] = true;
                    // casterIndex indexes enemyUnits and victimIndex indexes playerUnits, and both
                    // must be set before this runs. If anything in a case throws, the catch ends
                    // that case and actionDelay keeps its previous value.
                    enemyCritRate = ((ChaseEnemy) enemyUnits.elementAt(casterIndex)).critChance;
                    enemyPower = ((ChaseEnemy) enemyUnits.elementAt(casterIndex)).attackPower;

                    // When rollEnemySkillHit returns false, the target gets the -100 marker and
                    // no damage is computed. damage[victimIndex] keeps whatever value it already
                    // held.
                    if (!rollEnemySkillHit(casterIndex, victimIndex)) {
                        hitFlags[victimIndex] = -100;
                    } else {
                        guarding = false;
                        nullified = false;
                        int shieldAmount = 0;
                        // Only the first two buff slots are examined. A buff id found in both
                        // slots goes to tickBuff twice, and a second 6124 overwrites shieldAmount
                        // rather than adding to it.
                        for (buffSlot = 0; buffSlot < 2; buffSlot++) {
                            // Each matching buff is passed to tickBuff as soon as it is found,
                            // even when a later step zeroes the hit or chapter 44 cancels it.
                            if (((MapSprite) playerUnits.elementAt(victimIndex)).buffIds[buffSlot] == 6203) {
                                nullified = true;
                                ((MapSprite) playerUnits.elementAt(victimIndex)).tickBuff((short) 6203);
                            }
                            if (((MapSprite) playerUnits.elementAt(victimIndex)).buffIds[buffSlot] == 6124) {
                                short[] shieldRow = SkillSprite.getInstance().findSkillRow(6124);
                                // Column 1 of the 6124 row is taken as a percentage of
                                // SkillSprite's getAttackPower(). A bonus of 40 with power 50 gives 20.
                                shieldAmount = shieldRow[1] * SkillSprite.getInstance().getAttackPower() / 100;
                                ((MapSprite) playerUnits.elementAt(victimIndex)).tickBuff((short) 6124);
                            }
                            if (((MapSprite) playerUnits.elementAt(victimIndex)).buffIds[buffSlot] == 6041) {
                                nullified = true;
                                ((MapSprite) playerUnits.elementAt(victimIndex)).tickBuff((short) 6041);
                            }
                            if (((MapSprite) playerUnits.elementAt(victimIndex)).buffIds[buffSlot] == 100) {
                                guarding = true;
                            }
                        }

                        // Column 3 of the skill's row feeds playerDamagePercent, while column 4 scales
                        // the attack below.
                        short damagePercent = playerDamagePercent(victimIndex, enemySkillTable[0][3]);
                        powerPercent = enemySkillTable[0][4];
                        // Scales the caster's attack by the percentage in column 4 of this
                        // skill's row. Math.abs makes a negative entry scale the same as a
                        // positive one. Attack 80 with 150 gives 120.
                        scaledPower = enemyPower * Math.abs(powerPercent) / 100;
                        // damagePercent from playerDamagePercent is a further percentage. 120 with 50 gives 60.
                        finalDamage = scaledPower * damagePercent / 100;
                        if (finalDamage < 0) finalDamage = 0;

                        if (randomIndex(100) < enemyCritRate) {
                            hitFlags[victimIndex] = 100;
                            finalDamage = finalDamage * 3 / 2;
                        }
                        // The stored damage is the negated hit after shieldAmount is taken off. A
                        // hit of 30 with a bonus of 10 stores -20.
                        damage[victimIndex] = (short) -(finalDamage - shieldAmount);
                        if (damage[victimIndex] > 0) damage[victimIndex] = 0;
                        if (nullified) damage[victimIndex] = 0;
                        if (guarding) damage[victimIndex] = (short) (damage[victimIndex] * 20 / 100);
                        // Chapter 44 overrides every result above, crit marker included, and leaves
                        // the slot with no damage and a 0 marker.
                        if (GameState.mapId == 44) {
                            hitFlags[victimIndex] = 0;
                            damage[victimIndex] = 0;
                        }
                    }
                    actionDelay = (short) (48 * enemySkillTable[0][5] / 100);
                } catch (Exception e) {
                }
                break;

            case 1:
                try {
                    // Rows 1 to 3 repeat row 0's steps with their own columns: row 1 passes
                    // element key 4, which playerDamagePercent treats as no element, and 40%
                    // power.
                    acted[victimIndex] = true;
                    enemyCritRate = ((ChaseEnemy) enemyUnits.elementAt(casterIndex)).critChance;
                    enemyPower = ((ChaseEnemy) enemyUnits.elementAt(casterIndex)).attackPower;

                    if (!rollEnemySkillHit(casterIndex, victimIndex)) {
                        hitFlags[victimIndex] = -100;
                    } else {
                        guarding = false;
                        nullified = false;
                        int shieldAmount = 0;
                        for (buffSlot = 0; buffSlot < 2; buffSlot++) {
                            if (((MapSprite) playerUnits.elementAt(victimIndex)).buffIds[buffSlot] == 6203) {
                                nullified = true;
                                ((MapSprite) playerUnits.elementAt(victimIndex)).tickBuff((short) 6203);
                            }
                            if (((MapSprite) playerUnits.elementAt(victimIndex)).buffIds[buffSlot] == 6124) {
                                short[] shieldRow = SkillSprite.getInstance().findSkillRow(6124);
                                shieldAmount = shieldRow[1] * SkillSprite.getInstance().getAttackPower() / 100;
                                ((MapSprite) playerUnits.elementAt(victimIndex)).tickBuff((short) 6124);
                            }
                            if (((MapSprite) playerUnits.elementAt(victimIndex)).buffIds[buffSlot] == 6041) {
                                nullified = true;
                                ((MapSprite) playerUnits.elementAt(victimIndex)).tickBuff((short) 6041);
                            }
                            if (((MapSprite) playerUnits.elementAt(victimIndex)).buffIds[buffSlot] == 100) {
                                guarding = true;
                            }
                        }

                        short damagePercent = playerDamagePercent(victimIndex, enemySkillTable[1][3]);
                        powerPercent = enemySkillTable[1][4];
                        scaledPower = enemyPower * Math.abs(powerPercent) / 100;
                        finalDamage = scaledPower * damagePercent / 100;
                        if (finalDamage < 0) finalDamage = 0;

                        if (randomIndex(100) < enemyCritRate) {
                            hitFlags[victimIndex] = 100;
                            finalDamage = finalDamage * 3 / 2;
                        }
                        damage[victimIndex] = (short) -(finalDamage - shieldAmount);
                        if (damage[victimIndex] > 0) damage[victimIndex] = 0;
                        if (nullified) damage[victimIndex] = 0;
                        if (guarding) damage[victimIndex] = (short) (damage[victimIndex] * 20 / 100);
                        if (GameState.mapId == 44) {
                            hitFlags[victimIndex] = 0;
                            damage[victimIndex] = 0;
                        }
                    }
                    actionDelay = (short) (48 * enemySkillTable[1][5] / 100);
                } catch (Exception e) {
                }
                break;

            case 2:
                try {
                    acted[victimIndex] = true;
                    enemyCritRate = ((ChaseEnemy) enemyUnits.elementAt(casterIndex)).critChance;
                    enemyPower = ((ChaseEnemy) enemyUnits.elementAt(casterIndex)).attackPower;

                    if (!rollEnemySkillHit(casterIndex, victimIndex)) {
                        hitFlags[victimIndex] = -100;
                    } else {
                        guarding = false;
                        nullified = false;
                        int shieldAmount = 0;
                        for (buffSlot = 0; buffSlot < 2; buffSlot++) {
                            if (((MapSprite) playerUnits.elementAt(victimIndex)).buffIds[buffSlot] == 6203) {
                                nullified = true;
                                ((MapSprite) playerUnits.elementAt(victimIndex)).tickBuff((short) 6203);
                            }
                            if (((MapSprite) playerUnits.elementAt(victimIndex)).buffIds[buffSlot] == 6124) {
                                short[] shieldRow = SkillSprite.getInstance().findSkillRow(6124);
                                shieldAmount = shieldRow[1] * SkillSprite.getInstance().getAttackPower() / 100;
                                ((MapSprite) playerUnits.elementAt(victimIndex)).tickBuff((short) 6124);
                            }
                            if (((MapSprite) playerUnits.elementAt(victimIndex)).buffIds[buffSlot] == 6041) {
                                nullified = true;
                                ((MapSprite) playerUnits.elementAt(victimIndex)).tickBuff((short) 6041);
                            }
                            if (((MapSprite) playerUnits.elementAt(victimIndex)).buffIds[buffSlot] == 100) {
                                guarding = true;
                            }
                        }

                        // Row 2 reads resistance3 through key 3 and uses 50% power.
                        short damagePercent = playerDamagePercent(victimIndex, enemySkillTable[2][3]);
                        powerPercent = enemySkillTable[2][4];
                        scaledPower = enemyPower * Math.abs(powerPercent) / 100;
                        finalDamage = scaledPower * damagePercent / 100;
                        if (finalDamage < 0) finalDamage = 0;

                        if (randomIndex(100) < enemyCritRate) {
                            hitFlags[victimIndex] = 100;
                            finalDamage = finalDamage * 3 / 2;
                        }
                        damage[victimIndex] = (short) -(finalDamage - shieldAmount);
                        if (damage[victimIndex] > 0) damage[victimIndex] = 0;
                        if (nullified) damage[victimIndex] = 0;
                        if (guarding) damage[victimIndex] = (short) (damage[victimIndex] * 20 / 100);
                        if (GameState.mapId == 44) {
                            hitFlags[victimIndex] = 0;
                            damage[victimIndex] = 0;
                        }
                    }
                    actionDelay = (short) (48 * enemySkillTable[2][5] / 100);
                } catch (Exception e) {
                }
                break;

            case 3:
                try {
                    acted[victimIndex] = true;
                    enemyCritRate = ((ChaseEnemy) enemyUnits.elementAt(casterIndex)).critChance;
                    enemyPower = ((ChaseEnemy) enemyUnits.elementAt(casterIndex)).attackPower;

                    if (!rollEnemySkillHit(casterIndex, victimIndex)) {
                        hitFlags[victimIndex] = -100;
                    } else {
                        guarding = false;
                        nullified = false;
                        int shieldAmount = 0;
                        for (buffSlot = 0; buffSlot < 2; buffSlot++) {
                            if (((MapSprite) playerUnits.elementAt(victimIndex)).buffIds[buffSlot] == 6203) {
                                nullified = true;
                                ((MapSprite) playerUnits.elementAt(victimIndex)).tickBuff((short) 6203);
                            }
                            if (((MapSprite) playerUnits.elementAt(victimIndex)).buffIds[buffSlot] == 6124) {
                                short[] shieldRow = SkillSprite.getInstance().findSkillRow(6124);
                                shieldAmount = shieldRow[1] * SkillSprite.getInstance().getAttackPower() / 100;
                                ((MapSprite) playerUnits.elementAt(victimIndex)).tickBuff((short) 6124);
                            }
                            if (((MapSprite) playerUnits.elementAt(victimIndex)).buffIds[buffSlot] == 6041) {
                                nullified = true;
                                ((MapSprite) playerUnits.elementAt(victimIndex)).tickBuff((short) 6041);
                            }
                            if (((MapSprite) playerUnits.elementAt(victimIndex)).buffIds[buffSlot] == 100) {
                                guarding = true;
                            }
                        }

                        // Row 3 uses key 4 and 60% power; its delay percent of 100 gives the full
                        // 48 frames.
                        short damagePercent = playerDamagePercent(victimIndex, enemySkillTable[3][3]);
                        powerPercent = enemySkillTable[3][4];
                        scaledPower = enemyPower * Math.abs(powerPercent) / 100;
                        finalDamage = scaledPower * damagePercent / 100;
                        if (finalDamage < 0) finalDamage = 0;

                        if (randomIndex(100) < enemyCritRate) {
                            hitFlags[victimIndex] = 100;
                            finalDamage = finalDamage * 3 / 2;
                        }
                        damage[victimIndex] = (short) -(finalDamage - shieldAmount);
                        if (damage[victimIndex] > 0) damage[victimIndex] = 0;
                        if (nullified) damage[victimIndex] = 0;
                        if (guarding) damage[victimIndex] = (short) (damage[victimIndex] * 20 / 100);
                        if (GameState.mapId == 44) {
                            hitFlags[victimIndex] = 0;
                            damage[victimIndex] = 0;
                        }
                    }
                    actionDelay = (short) (48 * enemySkillTable[3][5] / 100);
                } catch (Exception e) {
                }
                break;

            // Changes one member's timing only: on a hit without buff 6041, the member's delay and
            // gauge are queued to grow by 2 * 12 = 24 frames from row 4, and finishEnemyAction
            // commits them.
            case 4:
                try {
                    acted[victimIndex] = true;
                    if (!rollEnemySkillHit(casterIndex, victimIndex)) {
                        hitFlags[victimIndex] = -100;
                    } else {
                        nullified = false;
                        for (buffSlot = 0; buffSlot < 2; buffSlot++) {
                            if (((MapSprite) playerUnits.elementAt(victimIndex)).buffIds[buffSlot] == 6041) {
                                nullified = true;
                                ((MapSprite) playerUnits.elementAt(victimIndex)).tickBuff((short) 6041);
                            }
                        }
                        if (!nullified) {
                            // The first half of queuedDelays gets the slot's delay plus column 4
                            // times 12, and the second half gets its gauge plus the same amount. A
                            // delay of 100 with an entry of 5 gives 160. Any earlier queued value
                            // is replaced, not added to.
                            queuedDelays[victimIndex] = (short) (actionDelays[victimIndex] + enemySkillTable[4][4] * 12);
                            // victimIndex must be below 4, since slot + 4 has to stay inside the
                            // 8-entry array.
                            queuedDelays[victimIndex + MAX_PARTY_SIZE] = (short) (actionGauges[victimIndex] + enemySkillTable[4][4] * 12);
                        }
                    }
                    actionDelay = (short) (48 * enemySkillTable[4][5] / 100);
                } catch (Exception e) {
                }
                break;

            case 5:
                try {
                    acted[victimIndex] = true;
                    if (!rollEnemySkillHit(casterIndex, victimIndex)) {
                        hitFlags[victimIndex] = -100;
                    } else {
                        nullified = false;
                        for (buffSlot = 0; buffSlot < 2; buffSlot++) {
                            if (((MapSprite) playerUnits.elementAt(victimIndex)).buffIds[buffSlot] == 6041) {
                                nullified = true;
                                ((MapSprite) playerUnits.elementAt(victimIndex)).tickBuff((short) 6041);
                            }
                        }
                        // Debuff 5 lasts 2 * 12 = 24 countdown frames from row 5; while it lasts
                        // the command menu allows only entry 0.
                        if (!nullified) {
                            ((MapSprite) playerUnits.elementAt(victimIndex)).setDebuff((short) 5, (short) (enemySkillTable[5][4] * 12));
                        }
                    }
                    actionDelay = (short) (48 * enemySkillTable[5][5] / 100);
                } catch (Exception e) {
                }
                break;

            case 6:
                try {
                    acted[victimIndex] = true;
                    if (!rollEnemySkillHit(casterIndex, victimIndex)) {
                        hitFlags[victimIndex] = -100;
                    } else {
                        nullified = false;
                        for (buffSlot = 0; buffSlot < 2; buffSlot++) {
                            if (((MapSprite) playerUnits.elementAt(victimIndex)).buffIds[buffSlot] == 6041) {
                                nullified = true;
                                ((MapSprite) playerUnits.elementAt(victimIndex)).tickBuff((short) 6041);
                            }
                        }
                        // Debuffs 6 and 7 get 0 turns and are not counted down by
                        // decrementStatusTimers; computeSingleAttack reads them as defence
                        // penalties.
                        if (!nullified) {
                            ((MapSprite) playerUnits.elementAt(victimIndex)).setDebuff((short) 6, (short) 0);
                        }
                    }
                    actionDelay = (short) (48 * enemySkillTable[6][5] / 100);
                } catch (Exception e) {
                }
                break;

            case 7:
                try {
                    acted[victimIndex] = true;
                    if (!rollEnemySkillHit(casterIndex, victimIndex)) {
                        hitFlags[victimIndex] = -100;
                    } else {
                        nullified = false;
                        for (buffSlot = 0; buffSlot < 2; buffSlot++) {
                            if (((MapSprite) playerUnits.elementAt(victimIndex)).buffIds[buffSlot] == 6041) {
                                nullified = true;
                                ((MapSprite) playerUnits.elementAt(victimIndex)).tickBuff((short) 6041);
                            }
                        }
                        if (!nullified) {
                            ((MapSprite) playerUnits.elementAt(victimIndex)).setDebuff((short) 7, (short) 0);
                        }
                    }
                    actionDelay = (short) (48 * enemySkillTable[7][5] / 100);
                } catch (Exception e) {
                }
                break;

            // Every living member rolls separately; row 8's column 4 of 10 queues 120 extra frames
            // on each member hit.
            case 8:
                try {
                    for (short slot = 0; slot < playerUnits.size(); slot++) {
                        if (((MapSprite) playerUnits.elementAt(slot)).hp > 0) {
                            acted[slot] = true;
                            if (!rollEnemySkillHit(casterIndex, slot)) {
                                hitFlags[slot] = -100;
                            } else {
                                nullified = false;
                                for (buffSlot = 0; buffSlot < 2; buffSlot++) {
                                    if (((MapSprite) playerUnits.elementAt(slot)).buffIds[buffSlot] == 6041) {
                                        nullified = true;
                                        ((MapSprite) playerUnits.elementAt(slot)).tickBuff((short) 6041);
                                    }
                                }
                                if (!nullified) {
                                    queuedDelays[slot] = (short) (actionDelays[slot] + enemySkillTable[8][4] * 12);
                                    queuedDelays[slot + MAX_PARTY_SIZE] = (short) (actionGauges[slot] + enemySkillTable[8][4] * 12);
                                }
                            }
                        }
                    }
                    actionDelay = (short) (48 * enemySkillTable[8][5] / 100);
                } catch (Exception e) {
                }
                break;

            // Cases 9 to 13 run the single-target damage steps on every living member, each with
            // its own hit roll, buffs and crit, using the row that matches the case.
            case 9:
                try {
                    enemyCritRate = ((ChaseEnemy) enemyUnits.elementAt(casterIndex)).critChance;
                    enemyPower = ((ChaseEnemy) enemyUnits.elementAt(casterIndex)).attackPower;
                    for (short slot = 0; slot < playerUnits.size(); slot++) {
                        if (((MapSprite) playerUnits.elementAt(slot)).hp > 0) {
                            acted[slot] = true;
                            if (!rollEnemySkillHit(casterIndex, slot)) {
                                hitFlags[slot] = -100;
                            } else {
                                guarding = false;
                                nullified = false;
                                int shieldAmount = 0;
                                for (buffSlot = 0; buffSlot < 2; buffSlot++) {
                                    if (((MapSprite) playerUnits.elementAt(slot)).buffIds[buffSlot] == 6203) {
                                        nullified = true;
                                        ((MapSprite) playerUnits.elementAt(slot)).tickBuff((short) 6203);
                                    }
                                    if (((MapSprite) playerUnits.elementAt(slot)).buffIds[buffSlot] == 6124) {
                                        short[] shieldRow = SkillSprite.getInstance().findSkillRow(6124);
                                        shieldAmount = shieldRow[1] * SkillSprite.getInstance().getAttackPower() / 100;
                                        ((MapSprite) playerUnits.elementAt(slot)).tickBuff((short) 6124);
                                    }
                                    if (((MapSprite) playerUnits.elementAt(slot)).buffIds[buffSlot] == 6041) {
                                        nullified = true;
                                        ((MapSprite) playerUnits.elementAt(slot)).tickBuff((short) 6041);
                                    }
                                    if (((MapSprite) playerUnits.elementAt(slot)).buffIds[buffSlot] == 100) {
                                        guarding = true;
                                    }
                                }

                                short damagePercent = playerDamagePercent(slot, enemySkillTable[9][3]);
                                powerPercent = enemySkillTable[9][4];
                                scaledPower = enemyPower * Math.abs(powerPercent) / 100;
                                finalDamage = scaledPower * damagePercent / 100;
                                if (finalDamage < 0) finalDamage = 0;

                                if (randomIndex(100) < enemyCritRate) {
                                    hitFlags[slot] = 100;
                                    finalDamage = finalDamage * 3 / 2;
                                }
                                // Same order as the single target: negate after the bonus, clamp
                                // at 0, zero for 6203 or 6041, keep a fifth for buff 100, and let
                                // chapter 44 override.
                                damage[slot] = (short) -(finalDamage - shieldAmount);
                                if (damage[slot] > 0) damage[slot] = 0;
                                if (nullified) damage[slot] = 0;
                                if (guarding) damage[slot] = (short) (damage[slot] * 20 / 100);
                                if (GameState.mapId == 44) {
                                    hitFlags[slot] = 0;
                                    damage[slot] = 0;
                                }
                            }
                        }
                    }
                    // Row 9's delay percent is 100, so the caster waits 48 frames.
                    actionDelay = (short) (48 * enemySkillTable[9][5] / 100);
                } catch (Exception e) {
                }
                break;

            case 10:
                try {
                    enemyCritRate = ((ChaseEnemy) enemyUnits.elementAt(casterIndex)).critChance;
                    enemyPower = ((ChaseEnemy) enemyUnits.elementAt(casterIndex)).attackPower;
                    for (short slot = 0; slot < playerUnits.size(); slot++) {
                        if (((MapSprite) playerUnits.elementAt(slot)).hp > 0) {
                            acted[slot] = true;
                            if (!rollEnemySkillHit(casterIndex, slot)) {
                                hitFlags[slot] = -100;
                            } else {
                                guarding = false;
                                nullified = false;
                                int shieldAmount = 0;
                                for (buffSlot = 0; buffSlot < 2; buffSlot++) {
                                    if (((MapSprite) playerUnits.elementAt(slot)).buffIds[buffSlot] == 6203) {
                                        nullified = true;
                                        ((MapSprite) playerUnits.elementAt(slot)).tickBuff((short) 6203);
                                    }
                                    if (((MapSprite) playerUnits.elementAt(slot)).buffIds[buffSlot] == 6124) {
                                        short[] shieldRow = SkillSprite.getInstance().findSkillRow(6124);
                                        shieldAmount = shieldRow[1] * SkillSprite.getInstance().getAttackPower() / 100;
                                        ((MapSprite) playerUnits.elementAt(slot)).tickBuff((short) 6124);
                                    }
                                    if (((MapSprite) playerUnits.elementAt(slot)).buffIds[buffSlot] == 6041) {
                                        nullified = true;
                                        ((MapSprite) playerUnits.elementAt(slot)).tickBuff((short) 6041);
                                    }
                                    if (((MapSprite) playerUnits.elementAt(slot)).buffIds[buffSlot] == 100) {
                                        guarding = true;
                                    }
                                }

                                short damagePercent = playerDamagePercent(slot, enemySkillTable[10][3]);
                                powerPercent = enemySkillTable[10][4];
                                scaledPower = enemyPower * Math.abs(powerPercent) / 100;
                                finalDamage = scaledPower * damagePercent / 100;
                                if (finalDamage < 0) finalDamage = 0;

                                if (randomIndex(100) < enemyCritRate) {
                                    hitFlags[slot] = 100;
                                    finalDamage = finalDamage * 3 / 2;
                                }
                                damage[slot] = (short) -(finalDamage - shieldAmount);
                                if (damage[slot] > 0) damage[slot] = 0;
                                if (nullified) damage[slot] = 0;
                                if (guarding) damage[slot] = (short) (damage[slot] * 20 / 100);
                                if (GameState.mapId == 44) {
                                    hitFlags[slot] = 0;
                                    damage[slot] = 0;
                                }
                            }
                        }
                    }
                    actionDelay = (short) (48 * enemySkillTable[10][5] / 100);
                } catch (Exception e) {
                }
                break;

            case 11:
                try {
                    enemyCritRate = ((ChaseEnemy) enemyUnits.elementAt(casterIndex)).critChance;
                    enemyPower = ((ChaseEnemy) enemyUnits.elementAt(casterIndex)).attackPower;
                    for (short slot = 0; slot < playerUnits.size(); slot++) {
                        if (((MapSprite) playerUnits.elementAt(slot)).hp > 0) {
                            acted[slot] = true;
                            if (!rollEnemySkillHit(casterIndex, slot)) {
                                hitFlags[slot] = -100;
                            } else {
                                guarding = false;
                                nullified = false;
                                int shieldAmount = 0;
                                for (buffSlot = 0; buffSlot < 2; buffSlot++) {
                                    if (((MapSprite) playerUnits.elementAt(slot)).buffIds[buffSlot] == 6203) {
                                        nullified = true;
                                        ((MapSprite) playerUnits.elementAt(slot)).tickBuff((short) 6203);
                                    }
                                    if (((MapSprite) playerUnits.elementAt(slot)).buffIds[buffSlot] == 6124) {
                                        short[] shieldRow = SkillSprite.getInstance().findSkillRow(6124);
                                        shieldAmount = shieldRow[1] * SkillSprite.getInstance().getAttackPower() / 100;
                                        ((MapSprite) playerUnits.elementAt(slot)).tickBuff((short) 6124);
                                    }
                                    if (((MapSprite) playerUnits.elementAt(slot)).buffIds[buffSlot] == 6041) {
                                        nullified = true;
                                        ((MapSprite) playerUnits.elementAt(slot)).tickBuff((short) 6041);
                                    }
                                    if (((MapSprite) playerUnits.elementAt(slot)).buffIds[buffSlot] == 100) {
                                        guarding = true;
                                    }
                                }

                                short damagePercent = playerDamagePercent(slot, enemySkillTable[11][3]);
                                powerPercent = enemySkillTable[11][4];
                                scaledPower = enemyPower * Math.abs(powerPercent) / 100;
                                finalDamage = scaledPower * damagePercent / 100;
                                if (finalDamage < 0) finalDamage = 0;

                                if (randomIndex(100) < enemyCritRate) {
                                    hitFlags[slot] = 100;
                                    finalDamage = finalDamage * 3 / 2;
                                }
                                damage[slot] = (short) -(finalDamage - shieldAmount);
                                if (damage[slot] > 0) damage[slot] = 0;
                                if (nullified) damage[slot] = 0;
                                if (guarding) damage[slot] = (short) (damage[slot] * 20 / 100);
                                if (GameState.mapId == 44) {
                                    hitFlags[slot] = 0;
                                    damage[slot] = 0;
                                }
                            }
                        }
                    }
                    actionDelay = (short) (48 * enemySkillTable[11][5] / 100);
                } catch (Exception e) {
                    // Only this case prints the exception; the other cases swallow it.
                    e.printStackTrace();
                }
                break;

            case 12:
                try {
                    enemyCritRate = ((ChaseEnemy) enemyUnits.elementAt(casterIndex)).critChance;
                    enemyPower = ((ChaseEnemy) enemyUnits.elementAt(casterIndex)).attackPower;
                    for (short slot = 0; slot < playerUnits.size(); slot++) {
                        if (((MapSprite) playerUnits.elementAt(slot)).hp > 0) {
                            acted[slot] = true;
                            if (!rollEnemySkillHit(casterIndex, slot)) {
                                hitFlags[slot] = -100;
                            } else {
                                guarding = false;
                                nullified = false;
                                int shieldAmount = 0;
                                for (buffSlot = 0; buffSlot < 2; buffSlot++) {
                                    if (((MapSprite) playerUnits.elementAt(slot)).buffIds[buffSlot] == 6203) {
                                        nullified = true;
                                        ((MapSprite) playerUnits.elementAt(slot)).tickBuff((short) 6203);
                                    }
                                    if (((MapSprite) playerUnits.elementAt(slot)).buffIds[buffSlot] == 6124) {
                                        short[] shieldRow = SkillSprite.getInstance().findSkillRow(6124);
                                        shieldAmount = shieldRow[1] * SkillSprite.getInstance().getAttackPower() / 100;
                                        ((MapSprite) playerUnits.elementAt(slot)).tickBuff((short) 6124);
                                    }
                                    if (((MapSprite) playerUnits.elementAt(slot)).buffIds[buffSlot] == 6041) {
                                        nullified = true;
                                        ((MapSprite) playerUnits.elementAt(slot)).tickBuff((short) 6041);
                                    }
                                    if (((MapSprite) playerUnits.elementAt(slot)).buffIds[buffSlot] == 100) {
                                        guarding = true;
                                    }
                                }

                                short damagePercent = playerDamagePercent(slot, enemySkillTable[12][3]);
                                powerPercent = enemySkillTable[12][4];
                                scaledPower = enemyPower * Math.abs(powerPercent) / 100;
                                finalDamage = scaledPower * damagePercent / 100;
                                if (finalDamage < 0) finalDamage = 0;

                                if (randomIndex(100) < enemyCritRate) {
                                    hitFlags[slot] = 100;
                                    finalDamage = finalDamage * 3 / 2;
                                }
                                damage[slot] = (short) -(finalDamage - shieldAmount);
                                if (damage[slot] > 0) damage[slot] = 0;
                                if (nullified) damage[slot] = 0;
                                if (guarding) damage[slot] = (short) (damage[slot] * 20 / 100);
                                if (GameState.mapId == 44) {
                                    hitFlags[slot] = 0;
                                    damage[slot] = 0;
                                }
                            }
                        }
                    }
                    actionDelay = (short) (48 * enemySkillTable[12][5] / 100);
                } catch (Exception e) {
                }
                break;

            case 13:
                try {
                    enemyCritRate = ((ChaseEnemy) enemyUnits.elementAt(casterIndex)).critChance;
                    enemyPower = ((ChaseEnemy) enemyUnits.elementAt(casterIndex)).attackPower;
                    for (short slot = 0; slot < playerUnits.size(); slot++) {
                        if (((MapSprite) playerUnits.elementAt(slot)).hp > 0) {
                            acted[slot] = true;
                            if (!rollEnemySkillHit(casterIndex, slot)) {
                                hitFlags[slot] = -100;
                            } else {
                                guarding = false;
                                nullified = false;
                                int shieldAmount = 0;
                                for (buffSlot = 0; buffSlot < 2; buffSlot++) {
                                    if (((MapSprite) playerUnits.elementAt(slot)).buffIds[buffSlot] == 6203) {
                                        nullified = true;
                                        ((MapSprite) playerUnits.elementAt(slot)).tickBuff((short) 6203);
                                    }
                                    if (((MapSprite) playerUnits.elementAt(slot)).buffIds[buffSlot] == 6124) {
                                        short[] shieldRow = SkillSprite.getInstance().findSkillRow(6124);
                                        shieldAmount = shieldRow[1] * SkillSprite.getInstance().getAttackPower() / 100;
                                        ((MapSprite) playerUnits.elementAt(slot)).tickBuff((short) 6124);
                                    }
                                    if (((MapSprite) playerUnits.elementAt(slot)).buffIds[buffSlot] == 6041) {
                                        nullified = true;
                                        ((MapSprite) playerUnits.elementAt(slot)).tickBuff((short) 6041);
                                    }
                                    if (((MapSprite) playerUnits.elementAt(slot)).buffIds[buffSlot] == 100) {
                                        guarding = true;
                                    }
                                }

                                short damagePercent = playerDamagePercent(slot, enemySkillTable[13][3]);
                                powerPercent = enemySkillTable[13][4];
                                scaledPower = enemyPower * Math.abs(powerPercent) / 100;
                                finalDamage = scaledPower * damagePercent / 100;
                                if (finalDamage < 0) finalDamage = 0;

                                if (randomIndex(100) < enemyCritRate) {
                                    hitFlags[slot] = 100;
                                    finalDamage = finalDamage * 3 / 2;
                                }
                                damage[slot] = (short) -(finalDamage - shieldAmount);
                                if (damage[slot] > 0) damage[slot] = 0;
                                if (nullified) damage[slot] = 0;
                                if (guarding) damage[slot] = (short) (damage[slot] * 20 / 100);
                                if (GameState.mapId == 44) {
                                    hitFlags[slot] = 0;
                                    damage[slot] = 0;
                                }
                            }
                        }
                    }
                    actionDelay = (short) (48 * enemySkillTable[13][5] / 100);
                } catch (Exception e) {
                }
                break;
        }
    }



  /** Switch state. */
  public final void setMode(byte mode)
  {
    // Lets code outside this class switch the main state; no other field is reset with it.
    this.state = mode;
  }

  /** Switch sub-state. */
  public final void setSubMode(byte subMode)
  {
    // Sets actionStep alone, leaving rampStep and count as they are.
    this.actionStep = subMode;
  }

  private int randomIndex(int bound)
  {
    // The remainder of nextInt by bound lies between -(bound - 1) and bound - 1, so its absolute
    // value is 0 to bound - 1; a bound of 0 throws ArithmeticException.
    return Math.abs((random.nextInt() % bound));
  }

  private int rollDie(int sides)
  {
    // The remainder keeps nextInt's sign, so results run from -5 to 5; callers treat them as
    // percentages.
    return random.nextInt() % 6;
  }

  public final void render(Graphics canvas)
  {
    // States with no animation of their own draw just the backdrop and both sides.
    switch(state){
          case 0:
          case 1:
          case 2:
          case 3:
          case 4:
          case 5:
          case 8:
          case 9:
          case 13:
          {      
              renderBackground(canvas);
              
              // draw the player units
              for (int idx = 0; idx < playerUnits.size(); ++idx)
              {
                    ((MapSprite) playerUnits.elementAt(idx)).paint(canvas);
              }
              // draw the enemy units
              for (int idx = 0; idx < enemyUnits.size(); ++idx)
              {
                    ((MapSprite) enemyUnits.elementAt(idx)).paint(canvas);
              }
          }
          break;

          case 6:
          {
              renderBackground(canvas);
              
              // draw the player units
              for (int idx = 0; idx < playerUnits.size(); ++idx)
              {
                    ((MapSprite) playerUnits.elementAt(idx)).paint(canvas);
              }
              // draw the enemy units
              for (int idx = 0; idx < enemyUnits.size(); ++idx)
              {
                    ((MapSprite) enemyUnits.elementAt(idx)).paint(canvas);
              }
              
              // The number over the target shows from the first counted frame of phase 3, and a
              // miss draws the miss image instead.
              if (count > 0)
              {
                    // digitsImage is chosen before the -100 check, so it is overwritten even when the
                    // miss image is drawn.
                    if (enemyHitFlags[cursorUnit] == 100)
                    {
                          digitsImage = Cursor.critDigitsImage;
                    }
                    else
                    {
                          digitsImage = Cursor.damageDigitsImage;
                    }

                    if (enemyHitFlags[cursorUnit] == -100)
                    {
                          drawValue(canvas, null, -1, ((MapSprite) enemyUnits.elementAt(cursorUnit)).pixelX,
                                ((MapSprite) enemyUnits.elementAt(cursorUnit)).pixelY
                                      - ((MapSprite) enemyUnits.elementAt(cursorUnit)).spriteHeight);
                    }
                    else
                    {
                          drawValue(canvas, digitsImage, enemyDamage[cursorUnit],
                                ((MapSprite) enemyUnits.elementAt(cursorUnit)).pixelX, ((MapSprite) enemyUnits.elementAt(cursorUnit)).pixelY
                                      - ((MapSprite) enemyUnits.elementAt(cursorUnit)).spriteHeight);
                    }
              }        
          }
          break;

          case 7:
          {
              renderBackground(canvas);
              
              // draw the player units
              for (int idx = 0; idx < playerUnits.size(); ++idx)
              {
                    ((MapSprite) playerUnits.elementAt(idx)).paint(canvas);
              }
              // draw the enemy units
              for (int idx = 0; idx < enemyUnits.size(); ++idx)
              {
                    ((MapSprite) enemyUnits.elementAt(idx)).paint(canvas);
              }

              // Same as state 6 but for the player unit at victimIndex, reading hitFlags and
              // damage.
              if (count > 0)
              {
                    if (hitFlags[victimIndex] == 100)
                    {
                          digitsImage = Cursor.critDigitsImage;
                    }
                    else
                    {
                          digitsImage = Cursor.damageDigitsImage;
                    }

                    if (hitFlags[victimIndex] == -100)
                    {
                          drawValue(canvas, null, -1, ((MapSprite) playerUnits.elementAt(victimIndex)).pixelX,
                                ((MapSprite) playerUnits.elementAt(victimIndex)).pixelY
                                      - ((MapSprite) playerUnits.elementAt(victimIndex)).spriteHeight);
                    }
                    else
                    {
                          drawValue(canvas, digitsImage, damage[victimIndex], ((MapSprite) playerUnits.elementAt(victimIndex)).pixelX,
                                ((MapSprite) playerUnits.elementAt(victimIndex)).pixelY
                                      - ((MapSprite) playerUnits.elementAt(victimIndex)).spriteHeight);
                    }
              }    
          }
          break;

          case 10:
          {
              // Skill sequence: effects are drawn only while actionStep is 1, and numbers only in
              // step 3 once count is above 0.
              switch(actionStep){
              case 0: 
              {
                drawScene(canvas);
              }
              break;
              
              case 1 :
              {
                drawScene(canvas);
                drawEffects(canvas);
              }
              break;
              
              case 2:
              {
                drawScene(canvas);
              }
              break;
              
              case 3:
              {
                  drawScene(canvas);
                  if (count > 0)
                  {
                      // values over the player units
                      for (short s = 0; s < MAX_PARTY_SIZE; ++s)
                      {
                            // A zero change draws nothing for a party member, and a miss draws the
                            // miss image.
                            if (acted[s] == true)
                            {
                                  if (hitFlags[s] == 100)
                                  {
                                        digitsImage = Cursor.critDigitsImage;
                                  }
                                  else
                                  {
                                        digitsImage = Cursor.damageDigitsImage;
                                  }

                                  if (hitFlags[s] == -100)
                                  {
                                        drawValue(canvas, null, -1, ((MapSprite) playerUnits.elementAt(s)).pixelX,
                                              ((MapSprite) playerUnits.elementAt(s)).pixelY
                                                    - ((MapSprite) playerUnits.elementAt(s)).spriteHeight);
                                  }
                                  else if (damage[s] > 0)
                                  {
                                        // Unless hitFlags is -100, positive amounts always use
                                        // the heal digits; only negative amounts use the crit or
                                        // damage digits.
                                        canvas.setColor(0x00FF00);
                                        drawValue(canvas, Cursor.healDigitsImage, damage[s],
                                              ((MapSprite) playerUnits.elementAt(s)).pixelX, ((MapSprite) playerUnits.elementAt(s)).pixelY
                                                    - ((MapSprite) playerUnits.elementAt(s)).spriteHeight);
                                  }
                                  else if (damage[s] < 0)
                                  {
                                        drawValue(canvas, digitsImage, damage[s],
                                              ((MapSprite) playerUnits.elementAt(s)).pixelX, ((MapSprite) playerUnits.elementAt(s)).pixelY
                                                    - ((MapSprite) playerUnits.elementAt(s)).spriteHeight);
                                  }
                            }
                      }

                      // values over the enemy units
                      for (short s = 0; s < 4; ++s)
                      {
                            // Enemy numbers are hidden when statusOnly is set, while misses still
                            // show.
                            if (enemyActed[s] == true)
                            {
                                  if (enemyHitFlags[s] == 100)
                                  {
                                             digitsImage = Cursor.critDigitsImage;
                                  }
                                  else
                                  {
                                        digitsImage = Cursor.damageDigitsImage;
                                  }
                                  
                                  if (enemyHitFlags[s] == -100)
                                  {
                                        drawValue(canvas, null, -1, ((MapSprite) enemyUnits.elementAt(s)).pixelX,
                                              ((MapSprite) enemyUnits.elementAt(s)).pixelY
                                                    - ((MapSprite) enemyUnits.elementAt(s)).spriteHeight);
                                  }
                                  else if (!statusOnly)
                                  {
                                        drawValue(canvas, digitsImage, enemyDamage[s],
                                              ((MapSprite) enemyUnits.elementAt(s)).pixelX, ((MapSprite) enemyUnits.elementAt(s)).pixelY
                                                    - ((MapSprite) enemyUnits.elementAt(s)).spriteHeight);
                                  }
                            }
                      } // s
                  }
              }
              break;
              }
          }
          break;
          
          case 11:
          {
              renderBackground(canvas);

              // In phase 0 the effect goes under the unit sprites when effectId is 31 and over them
              // when it is 30.
              if(phase==0 && effectId == 31) 
                  drawEffects(canvas);
              
              // draw the player units
              for (int idx = 0; idx < playerUnits.size(); ++idx)
              {
                    ((MapSprite) playerUnits.elementAt(idx)).paint(canvas);
              }
              // draw the enemy units
              for (int idx = 0; idx < enemyUnits.size(); ++idx)
              {
                    ((MapSprite) enemyUnits.elementAt(idx)).paint(canvas);
              }
                     
              if(phase==0 && effectId == 30) 
                  drawEffects(canvas);
                
              // The item's heal number shows while state 11 counts, which happens only for
              // positive amounts.
              if(count>0)
              {
                  canvas.setColor(0x00FF00);
                  // Cursor.targetIndex picks the player unit and must be within both the
                  // four-slot damage array and playerUnits.
                  drawValue(canvas, Cursor.healDigitsImage, damage[((short) Cursor.targetIndex)],
                        ((MapSprite) playerUnits.elementAt(((short) Cursor.targetIndex))).pixelX, ((MapSprite) playerUnits.elementAt(((short) Cursor.targetIndex))).pixelY
                                  - ((MapSprite) playerUnits.elementAt(((short) Cursor.targetIndex))).spriteHeight);
              }
          }
          break;

          case 12:
          // Enemy skill sequence: the same steps as state 10, but numbers appear only over party
          // members, and only misses show when statusOnly is set.
          switch(actionStep)
          {
          case 0 :
          {
            drawScene(canvas);
          }
          break;
          
          case 1:
          {
            drawScene(canvas);
            drawEffects(canvas);
          }
          break;
          
          case 2:
          {
              drawScene(canvas);
          }
          break;
          
          case 3:
          {
              drawScene(canvas);
              if (count > 0)
              {
                  // values over the player units
                  for (short idx = 0; idx < MAX_PARTY_SIZE; ++idx)
                  {
                          if (acted[idx] == true)
                          {
                                if (hitFlags[idx] == 100)
                                {
                                      digitsImage = Cursor.critDigitsImage;
                                }
                                else
                                {
                                      digitsImage = Cursor.damageDigitsImage;
                                }
      
                                if (hitFlags[idx] == -100)
                                {
                                      drawValue(canvas, null,  -1, ((MapSprite) playerUnits.elementAt(idx)).pixelX,
                                               ((MapSprite) playerUnits.elementAt(idx)).pixelY
                                               - ((MapSprite) playerUnits.elementAt(idx)).spriteHeight);
                                }
                                else if(!statusOnly)
                                {
                                      drawValue(canvas, digitsImage, damage[idx],
                                            ((MapSprite) playerUnits.elementAt(idx)).pixelX, ((MapSprite) playerUnits.elementAt(idx)).pixelY
                                                  - ((MapSprite) playerUnits.elementAt(idx)).spriteHeight);
                                }
                          }
                  }
              }
          }
          break;
          }
          break;

          case 14:
          {     
              renderBackground(canvas);
              
              // draw the player units
              for (int idx = 0; idx < playerUnits.size(); ++idx)
              {
                    ((MapSprite) playerUnits.elementAt(idx)).paint(canvas);
              }
              // draw the enemy units
              for (int idx = 0; idx < enemyUnits.size(); ++idx)
              {
                    ((MapSprite) enemyUnits.elementAt(idx)).paint(canvas);
              }

              // The guard effect shows only until phase 1 applies the buff.
              if(phase ==0) drawEffects(canvas);
          }
          break;
        }
  }

  /**
   * Draws the ScrollBuffer's image at the origin, clipped to the screen, and sets the game font
   * for later text; exceptions are ignored.
   */
  private static void renderBackground(Graphics canvas)
  {
    try
    {
      canvas.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
      canvas.setFont(GameState.font);    
          canvas.drawImage(ScrollBuffer.getInstance().buffer, 0, 0, 0);
    }
    catch (Exception exception)
    {
    }
  }

  /** Draws the effect at every set position; a set first slot is drawn alone. */
  private void drawEffects(Graphics g)
  {
      for(int idx=0;idx<effectX.length;++idx)
      {
              // A slot counts as set when either of its two values differs from -1.
              // effectX[idx] is passed as x and effectY[idx] as y.
              if(effectX[idx]!=-1 || effectY[idx]!=-1 )
              {
                    if(idx==0)
                    {
                        drawEffectAt(g, effectX[idx],effectY[idx]);
                        break;
                    }
                    drawEffectAt(g, effectX[idx],effectY[idx]);
              }
      }
  }

  /** Draws the sprite chosen by effectId at the given position. */
  private void drawEffectAt(Graphics g, int x, int y)
  {
   // effectId values without a case draw nothing. Ids 6 and 31 share sprite 40, and ids 5
   // and 40 share sprite 16.
   switch(effectId){
   case 0:
   {
     drawFrame(g, 20, ResourceLoader.getInstance().spImage, ResourceLoader.getInstance().spMdat, ResourceLoader.getInstance().spFdat, ResourceLoader.getInstance().spPdat, x, y);
   }
   break;
   
   case 1:
   {
     drawFrame(g, 19, ResourceLoader.getInstance().spImage, ResourceLoader.getInstance().spMdat, ResourceLoader.getInstance().spFdat, ResourceLoader.getInstance().spPdat, x, y);
   }
   break;
   
   case 2:
   {
     drawFrame(g, 18, ResourceLoader.getInstance().spImage, ResourceLoader.getInstance().spMdat, ResourceLoader.getInstance().spFdat, ResourceLoader.getInstance().spPdat, x, y);
   }
   break;
   
   case 3:
   {
     drawFrame(g, 13, ResourceLoader.getInstance().spImage, ResourceLoader.getInstance().spMdat, ResourceLoader.getInstance().spFdat, ResourceLoader.getInstance().spPdat, x, y);
   }
   break;
   
   case 4:
   {
     drawFrame(g, 8, ResourceLoader.getInstance().spImage, ResourceLoader.getInstance().spMdat, ResourceLoader.getInstance().spFdat, ResourceLoader.getInstance().spPdat, x, y);
   }
   break;
   
   case 5:
   {
     drawFrame(g, 16, ResourceLoader.getInstance().spImage, ResourceLoader.getInstance().spMdat, ResourceLoader.getInstance().spFdat, ResourceLoader.getInstance().spPdat, x, y);
   }
   break;
   
   case 6:
   {
     drawFrame(g, 40, ResourceLoader.getInstance().spImage, ResourceLoader.getInstance().spMdat, ResourceLoader.getInstance().spFdat, ResourceLoader.getInstance().spPdat, x, y);
   }
   break;
   
   case 7:
   {
     drawFrame(g, 17, ResourceLoader.getInstance().spImage, ResourceLoader.getInstance().spMdat, ResourceLoader.getInstance().spFdat, ResourceLoader.getInstance().spPdat, x, y);
   }
   break;
   
   case 8:
   {
     drawFrame(g, 14, ResourceLoader.getInstance().spImage, ResourceLoader.getInstance().spMdat, ResourceLoader.getInstance().spFdat, ResourceLoader.getInstance().spPdat, x, y);
   }
   break;
   
   case 9:
   {
     drawFrame(g, 23, ResourceLoader.getInstance().spImage, ResourceLoader.getInstance().spMdat, ResourceLoader.getInstance().spFdat, ResourceLoader.getInstance().spPdat, x, y);
   }
   break;
   
   case 10:
   {
     drawFrame(g, 34, ResourceLoader.getInstance().spImage, ResourceLoader.getInstance().spMdat, ResourceLoader.getInstance().spFdat, ResourceLoader.getInstance().spPdat, x, y);
   }
   break;
   
   case 30:
   {
     drawFrame(g, 30, ResourceLoader.getInstance().spImage, ResourceLoader.getInstance().spMdat, ResourceLoader.getInstance().spFdat, ResourceLoader.getInstance().spPdat, x, y);
   }
   break;
   
   case 31:
   {
     drawFrame(g, 40, ResourceLoader.getInstance().spImage, ResourceLoader.getInstance().spMdat, ResourceLoader.getInstance().spFdat, ResourceLoader.getInstance().spPdat, x, y);
   }
   break;
   
  case 40:
   {
     drawFrame(g, 16, ResourceLoader.getInstance().spImage, ResourceLoader.getInstance().spMdat, ResourceLoader.getInstance().spFdat, ResourceLoader.getInstance().spPdat, x, y);
   }
   break;
   }
  }
  
  
  private void drawFrame(Graphics g, int spriteId, Image img, short[][] sequences, short[][] tiles, short[] pdat, int x, int y)
  {
    try
    {
      // The frame index wraps at the sequence length: with 4 frames, effectFrame 9 shows frame
      // 1. That sequence entry then picks the tile list in tiles.
      final int animFrame = (effectFrame % sequences[spriteId].length);
      // The frame's tile list is drawn at x, y by SoundManager.drawSpriteList using the position
      // data.
      SoundManager.drawSpriteList(img, g, tiles[sequences[spriteId][animFrame]], pdat, x, y, 0, false);
    }
    catch (Exception err)
    {
      // Errors such as a sprite id outside the tables are printed, and that effect is skipped.
      err.printStackTrace();
    }
  }

  /**
   * Backdrop plus both sides, used by the skill states; an exception is printed and the rest of
   * the frame skipped.
   */
  private void drawScene(Graphics g)
  {
      try
      {
        renderBackground(g);
        // draw the player units
        for (int idx = 0; idx < playerUnits.size(); ++idx)
        {
              ((MapSprite) playerUnits.elementAt(idx)).paint(g);
        }
        // draw the enemy units
        for (int idx = 0; idx < enemyUnits.size(); ++idx)
        {
            ((MapSprite) enemyUnits.elementAt(idx)).paint(g);
        } 
      }
      catch(Exception ex)
      {
        ex.printStackTrace();
      }
  }

  /** Draws a number from an 11-glyph strip ending at x, or the miss image when img is null. */
  private void drawValue(Graphics g, Image img, int value, int x, int y)
  {
    // bob lifts the number as count rises: count 2 gives 0, 4 and 6 give 3, 8 gives -2, 10 gives
    // -1, and 12 onward gives 0. It is subtracted from y, so positive values raise the glyphs.
    final int bob = (count / 2) > 6 ? 0 : (count / 2) > 3 ? (count / 2) - 6 : (count / 2) > 1 ? 3 : 0;

    if (img == null)
    {
          // The miss image is centred on x and sits above y, lifted by bob.
          g.drawImage(Cursor.missImage, x - (Cursor.missImage.getWidth() / 2), y - Cursor.missImage.getHeight() - bob, 0);
    }
    else
    {
        // Half the width of digitCount(value) glyphs, each glyph being an eleventh of the strip.
        // With a 110 px strip and a span of 3 this is (10 * 3) / 2 = 15.
        final int halfWidth = ((img.getWidth() / 11) * (Cursor.digitCount(value))) / 2;
        // A negative value reserves one glyph more than digitCount(-value) for the leading glyph
        // drawn after the digits.
        final int halfSpan = value < 0 ? ((img.getWidth() / 11) * ((Cursor.digitCount(-value)) + 1)) / 2 : halfWidth;
        final int glyphY = y - img.getHeight() - bob;
        
        // Digits are laid right to left from x + halfSpan. With 10 px glyphs and a halfSpan of 15,
        // -42 puts the 2 at x + 5, the 4 at x - 4 and the leading glyph at x - 13.
        int glyphX = x + halfSpan;
        
        
        for (;;)
        {
          try
          {
            // The sign is dropped here; positive and negative values both end with the eleventh
            // glyph, and only halfSpan tells them apart.
            if (value < 0)
            {
                  value = -value;
            }
            
            // Zero draws glyph 0 alone, with no leading glyph.
            if (value == 0)
            {
            		SoundManager.drawTransformed(g, img, 0, 0, (img.getWidth() / 11), img.getHeight(), glyphX - (img.getWidth() / 11), glyphY, 0);
            		break;
            }
            
            // digits from right to left
            while (value > 0)
            {        
                  final int rem = value % 10;
                  
                  SoundManager.drawTransformed(g, img, rem * (img.getWidth() / 11), 0, (img.getWidth() / 11), img.getHeight(), glyphX - (img.getWidth() / 11), glyphY, 0);
              
                  // Each step moves one pixel less than a glyph width, so neighbouring glyphs
                  // overlap by one pixel. With 10 px glyphs and 42, the 2 starts at glyphX - 10 and
                  // the 4 at glyphX - 19.
                  glyphX -= ((img.getWidth() / 11) - 1);
                  
                  value /= 10;
            }
            
            // eleventh glyph of the strip in front of the digits
            SoundManager.drawTransformed(g, img, 10 * (img.getWidth() / 11), 0, (img.getWidth() / 11), img.getHeight(), glyphX - (img.getWidth() / 11), glyphY, 0);
            break;
          }
          catch (Exception err)
          {
              err.printStackTrace();
                  break;
          }
        }    
    }
  }  
}
