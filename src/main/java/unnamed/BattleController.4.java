package unnamed;
import java.util.Vector;

/**
 * Runs one battle as a state machine: the per-frame methods step through cycleIndex and
 * bonusPoints, and reset() returns every per-action field to its idle value between actions.
 */
public final class BattleController
{
    private static BattleController instance = null;

    public static final byte SKILL_SELECT = 1;

    public static final byte MAX_PARTY_SIZE = 4;

    public static final byte SKILL_ATTACK = 0;
    public static final byte SKILL_DIE = 10;

    /**
     * AP_SELF and AP_RAND are attackMode values read in chooseTarget. Modes 1, 3 and above 5 set
     * no target.
     */
    private static final byte AP_SELF = 4;
    public static final byte AP_RAND = 5;

    public static boolean drawingEnabled = false;
    public static boolean paused = false;
    public static boolean paused2 = false;

    public static Vector playerUnits = null;
    public static Vector enemyUnits = null;

    public short[] actionDelays = new short[MAX_PARTY_SIZE];
    public short[] actionGauges = new short[MAX_PARTY_SIZE];
    private short[] altValues = new short[MAX_PARTY_SIZE];
    private short actionDelay = -1;
    /**
     * First half holds new actionDelays and second half new actionGauges for the same slot, so
     * slot i pairs with i + MAX_PARTY_SIZE; -1 in the first half means leave that unit's values
     * unchanged.
     */
    private short[] queuedInputs = new short[MAX_PARTY_SIZE * 2];

    public byte phase = 0;

    public short count = 0;
    public short menuIndex = 0;
    public short actorIndex = -1;
    public short targetIndex = -1;
    public short cursorUnit = -1;
    public short attackType = 0;
    private short casterIndex = -1;
    private short actionSlot = -1;

    public boolean[] acted = new boolean[MAX_PARTY_SIZE];
    public short[] damage = new short[MAX_PARTY_SIZE];
    private short[] critChance = new short[MAX_PARTY_SIZE];
    public short[] healAmount = new short[MAX_PARTY_SIZE];
    private boolean[] enemyActive = new boolean[MAX_PARTY_SIZE];
    private short[] damage2 = new short[MAX_PARTY_SIZE];
    private short[] actionFlags = new short[MAX_PARTY_SIZE];
    private short[] pairSlots = new short[2];
    public byte attackMode = 0;

    public static short battleStage = 0;
    private short selectedEnemy = -1;
    private short lastTarget = -1;

    private byte state = 0;
    private byte cycleIndex = 0;

    /**
     * Despite the names, both arrays hold screen positions (pixelX in damageDealt, pixelY in
     * dropTable). Slot 0 is the actor, slots 1-4 are party members, slots 5-8 are enemies; -1
     * marks a slot with no position.
     */
    public int[] damageDealt = new int[9];
    public int[] dropTable = new int[9];
    public int actionCount = 0;
    private short animationFrame;
    private byte animPhase = 0;
    public short bonusPoints = 0;
    private boolean autoPlay = false;
    public boolean actionPending = false;
    private int bonusA = 0;
    private int bonusB = 0;
    private int bonusC = 0;
    private int bonusD = 0;
    private int bonusE = 0;
    private int bonusF = 0;
    public short costPoints = 0;
    private byte[] rowOrder = new byte[MAX_PARTY_SIZE];

    private byte layoutState = 0;

    /**
     * Settles the action: applies each acted unit's damage and heal, puts units at 0 hp into state
     * 3, and deactivates enemies in state 3. Errors are swallowed, so a failure stops the
     * remaining units from being processed.
     */
    private void finishTurns()
    {
        try
        {
            // Damage is applied before heal, so a unit dropped to 0 hp by damage is still raised
            // by any heal. The hp check sees the combined result.
            for (short i = 0; i < playerUnits.size(); i++) //take damage
            {
                if (acted[i])
                {
                    ((MapSprite) playerUnits.elementAt(i)).applyDamage((int) damage[i]);
                    ((MapSprite) playerUnits.elementAt(i)).applyHeal((int) healAmount[i]);
                    if (((MapSprite) playerUnits.elementAt(i)).getHp() == 0)
                    {
                        ((MapSprite) playerUnits.elementAt(i)).setState(3);
                        ((MapSprite) playerUnits.elementAt(i)).mp = 0;
                        ((MapSprite) playerUnits.elementAt(i)).clearDebuffs();
                        ((MapSprite) playerUnits.elementAt(i)).clearBuffs();
                        // A unit at 0 hp loses its mp, buffs and debuffs, and its timing is set up
                        // again with 48.
                        setupBattle(i, (short) 48, (short) 0);
                    }
                    else
                    {
                        ((MapSprite) playerUnits.elementAt(i)).setState(0);
                    }
                }
            }
            for (short i = 0; i < enemyUnits.size(); i++)
            {
                // Enemies already in state 3 are deactivated only after all party results have
                // been applied.
                if (((ChaseEnemy) enemyUnits.elementAt(i)).getState() == 3)
                {
                    ((ChaseEnemy) enemyUnits.elementAt(i)).setActive(false);
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Ends a queued action: sets the caster's alt value, copies any queued delay and gauge pairs,
     * then applies pending damage to living acted units.
     */
    private void commitQueuedInputs()
    {
        try
        {
            // -1 means no delay was set and the default of 48 is used. Any smaller value is raised
            // to 3, e.g. 1 becomes 3. This sets only the caster's altValues entry, not the actor's
            // gauges.
            if (actionDelay == -1)
            {
                altValues[casterIndex] = 48;
            }
            else
            {
                if (actionDelay < 3)
                {
                    actionDelay = 3;
                }
                altValues[casterIndex] = actionDelay;
            }
            for (int i = 0; i < MAX_PARTY_SIZE; i++)
            {
                if (queuedInputs[i] != -1) //-1 = stay the same
                {
                    actionDelays[i] = queuedInputs[i];
                    actionGauges[i] = queuedInputs[i + MAX_PARTY_SIZE];
                }
                // Both halves are set back to -1 whether or not they were used, so a queued value
                // is applied at most once.
                queuedInputs[i] = -1;
                queuedInputs[i + MAX_PARTY_SIZE] = -1;
            }
            for (short i = 0; i < playerUnits.size(); i++)
            {
                if (((MapSprite) playerUnits.elementAt(i)).getHp() > 0)
                {
                    // critChance of -100 excludes a unit from this damage pass. Damage is applied
                    // here without a heal, and units already at 0 hp are skipped.
                    if (acted[i] && critChance[i] != -100)
                    {
                        ((MapSprite) playerUnits.elementAt(i)).applyDamage((int) damage[i]);
                        if (((MapSprite) playerUnits.elementAt(i)).getHp() == 0)
                        {
                            ((MapSprite) playerUnits.elementAt(i)).setState(3);
                            ((MapSprite) playerUnits.elementAt(i)).mp = 0;
                            ((MapSprite) playerUnits.elementAt(i)).clearDebuffs();
                            ((MapSprite) playerUnits.elementAt(i)).clearBuffs();
                            setupBattle(i, (short) 48, (short) 0);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    private void finishAction()
    {
        try
        {
            // Same default (48) and minimum (3) as in commitQueuedInputs, but here both the delay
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
            clearFlags();
            clearSelections();
            state = 13;
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Returns true and sets GameState.endState when the current battleStage's end condition holds.
     * Any exception gives false.
     */
    private boolean checkPhaseEnd()
    {
        try
        {
            // This check comes before the stage switch, so in stages 0-2 the result is always 20
            // while Player2 is in state 3, even if all enemies are also down.
            if (battleStage <= 2 && Player2.getInstance().getState() == 3)
            {
                GameState.endState = 20;
                return true;
            }
            switch (battleStage)
            {
                case 0:
                case 1:
                    boolean f2 = true;
                    for (short i = 0; i < enemyUnits.size(); i++)
                    {
                        // The phase ends only when no enemy has the agility flag set.
                        if (((MapSprite) (ChaseEnemy) enemyUnits.elementAt(i)).agility)
                        {
                            f2 = false;
                        }
                    }
                    if (f2)
                    {
                        SoundManager.stopAll();
                        GameState.endState = 5;
                        // On this outcome, each party member in state 3 has columns 1 and 2 of
                        // every matching statusTable row (same character id) set to 0.
                        for (short i = 0; i < playerUnits.size(); i++)
                        {
                            if (((MapSprite) playerUnits.elementAt(i)).getState() == 3)
                            {
                                for (int j = 0; j < GameState.current.statusTable.length; j++)
                                {
                                    if (GameState.current.statusTable[j][0] == ((MapSprite) playerUnits.elementAt(i)).getCharacterId())
                                    {
                                        GameState.current.statusTable[j][1] = 0;
                                        GameState.current.statusTable[j][2] = 0;
                                    }
                                }
                            }
                        }
                        return true;
                    }
                    return false;
                case 2:
                    // Integer percent of the selected enemy's hp, e.g. hp 45 and maxHp 200 give
                    // 4500 / 200 = 22, which ends the phase when lastTarget is 22 or more. If
                    // selectedEnemy is -1 or maxHp is 0, the exception is caught and the method
                    // returns false.
                    if (((ChaseEnemy) enemyUnits.elementAt(selectedEnemy)).hp * 100 / ((ChaseEnemy) enemyUnits.elementAt(selectedEnemy)).maxHp <= lastTarget)
                    {
                        GameState.endState = 30;
                        return true;
                    }
                    return false;
                // Stage 3 and any other stage not listed never end the phase here.
                case 4:
                    if (Player2.getInstance().getHp() * 100 / Player2.getInstance().getMaxHp() <= lastTarget)
                    {
                        GameState.endState = 30;
                        return true;
                    }
                    boolean f6 = true;
                    for (short i = 0; i < enemyUnits.size(); i++)
                    {
                        if (((MapSprite) (ChaseEnemy) enemyUnits.elementAt(i)).agility)
                        {
                            f6 = false;
                        }
                    }
                    if (f6)
                    {
                        GameState.endState = 30;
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
     * ramp down, settle, then commit queued inputs.
     */
    private void runPhase()
    {
        try
        {
            switch (cycleIndex)
            {
                case 0:
                    switch (bonusPoints)
                    {
                        case 0:
                            bonusPoints = 1;
                            break;
                        case 1:
                            actionCount += 50;
                            // actionCount rises by 50 per frame and is capped at 150, so the ramp
                            // takes 3 frames before positions are recorded.
                            if (actionCount >= 150)
                            {
                                actionCount = 150;
                                bonusPoints = 2;
                            }
                            break;
                        case 2:
                            damageDealt[0] = -1;
                            dropTable[0] = -1;
                            for (int i = 0; i < playerUnits.size(); i++)
                            {
                                if (acted[i])
                                {
                                    damageDealt[i + 1] = ((MapSprite) playerUnits.elementAt(i)).pixelX;
                                    dropTable[i + 1] = ((MapSprite) playerUnits.elementAt(i)).pixelY;
                                }
                            }
                            cycleIndex = 1;
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    advanceFrame();
                    break;
                case 2:
                    for (int i = 0; i < playerUnits.size(); i++)
                    {
                        if (acted[i] && critChance[i] != -100)
                        {
                            ((MapSprite) playerUnits.elementAt(i)).setState(SKILL_DIE);
                        }
                    }
                    cycleIndex = 3;
                    bonusPoints = 1;
                    break;
                case 3:
                    switch (bonusPoints)
                    {
                        case 0:
                            boolean f = true;
                            for (int i = 0; i < playerUnits.size(); i++)
                            {
                                if (acted[i] && ((MapSprite) playerUnits.elementAt(i)).getState() == SKILL_DIE)
                                {
                                    f = false;
                                }
                            }
                            if (f)
                            {
                                count += 2;
                                // Same settle wait as in runTurn: 11 frames of +2 before the
                                // queued inputs are committed and the controller returns to state
                                // 13.
                                if (count > 20)
                                {
                                    commitQueuedInputs();
                                    reset();
                                    clearFlags();
                                    clearSelections();
                                    state = 13;
                                }
                            }
                            break;
                        case 1:
                            // Mirrors the ramp up: 3 frames of -50 back to 0, after which count
                            // restarts for the settle wait.
                            actionCount -= 50;
                            if (actionCount <= 0)
                            {
                                actionCount = 0;
                                bonusPoints = 0;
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
     * Frame step for a unit's action: cast the skill, ramp up, record positions, play one or two
     * animations, react, ramp down, apply damage, then finish.
     */
    private void runTurn()
    {
        try
        {
            switch (cycleIndex)
            {
                case 0:
                    switch (bonusPoints)
                    {
                        case 0:
                            ((MapSprite) playerUnits.elementAt(actorIndex)).setState(2);
                            ((MapSprite) playerUnits.elementAt(actorIndex)).setSkillState(SKILL_SELECT);
                            ((MapSprite) playerUnits.elementAt(actorIndex)).moving = true;
                            //setup skill here
                            short kindtype = SKILL_ATTACK;
                            try
                            {
                                // If the character id cannot be read, the SKILL_ATTACK value 0
                                // remains and the class 0 skills are used.
                                kindtype = (short) ((MapSprite) playerUnits.elementAt(actorIndex)).getCharacterId();
                            }
                            catch (Exception e)
                            {
                            }
                            autoPlay = false;
                            // Character ids 3 and 5 share one skill set. An unknown id or
                            // attackType casts nothing, but the sequence still goes on to
                            // bonusPoints 1.
                            switch (kindtype)
                            {
                                case 0:
                                    switch (attackType)
                                    {
                                        case 0:
                                            castClass0Skill0();
                                            break;
                                        case 1:
                                            castClass0Skill1();
                                            break;
                                        case 2:
                                            castClass0Skill2();
                                            break;
                                        case 3:
                                            castClass0Skill3();
                                            break;
                                        case 4:
                                            castClass0Skill4();
                                            break;
                                        case 5:
                                            castClass0Skill5();
                                            break;
                                    }
                                    break;
                                case 1:
                                    switch (attackType)
                                    {
                                        case 0:
                                            castClass1Skill0();
                                            break;
                                        case 1:
                                            castClass1Skill1();
                                            break;
                                        case 2:
                                            castClass1Skill2();
                                            break;
                                        case 3:
                                            castClass1Skill3();
                                            break;
                                        case 4:
                                            castClass1Skill4();
                                            break;
                                        case 5:
                                            castClass1Skill5();
                                            break;
                                        case 6:
                                            castClass1Skill6();
                                            break;
                                        case 7:
                                            castClass1Skill7();
                                            break;
                                        case 8:
                                            castClass1Skill8();
                                            break;
                                    }
                                    break;
                                case 2:
                                    switch (attackType)
                                    {
                                        case 0:
                                            castClass2Skill0();
                                            break;
                                        case 1:
                                            castClass2Skill1();
                                            break;
                                        case 2:
                                            castClass2Skill2();
                                            break;
                                        case 3:
                                            castClass2Skill3();
                                            break;
                                        case 4:
                                            castClass2Skill4();
                                            break;
                                        case 5:
                                            castClass2Skill5();
                                            break;
                                    }
                                    break;
                                case 3:
                                case 5:
                                    switch (attackType)
                                    {
                                        case 0:
                                            castClass3Skill0();
                                            break;
                                        case 1:
                                            castClass3Skill1();
                                            break;
                                        case 2:
                                            castClass3Skill2();
                                            break;
                                        case 3:
                                            castClass3Skill3();
                                            break;
                                        case 4:
                                            castClass3Skill4();
                                            break;
                                        case 5:
                                            castClass3Skill5();
                                            break;
                                        case 6:
                                            castClass3Skill6();
                                            break;
                                        case 7:
                                            castClass3Skill7();
                                            break;
                                        case 8:
                                            castClass3Skill8();
                                            break;
                                    }
                                    break;
                                case 4:
                                    switch (attackType)
                                    {
                                        case 0:
                                            castClass4Skill0();
                                            break;
                                        case 1:
                                            castClass4Skill1();
                                            break;
                                        case 2:
                                            castClass4Skill2();
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            bonusPoints = 1;
                            break;
                        case 1:
                            actionCount += 50;
                            if (actionCount >= 150)
                            {
                                actionCount = 150;
                                bonusPoints = 2;
                            }
                            break;
                        case 2:
                            damageDealt[0] = ((MapSprite) playerUnits.elementAt(actorIndex)).pixelX;
                            dropTable[0] = ((MapSprite) playerUnits.elementAt(actorIndex)).pixelY;
                            for (int i = 0; i < playerUnits.size(); i++)
                            {
                                if (acted[i])
                                {
                                    damageDealt[i + 1] = ((MapSprite) playerUnits.elementAt(i)).pixelX;
                                    dropTable[i + 1] = ((MapSprite) playerUnits.elementAt(i)).pixelY;
                                }
                            }
                            for (int i = 0; i < enemyUnits.size(); i++)
                            {
                                if (enemyActive[i])
                                {
                                    // Enemy i uses slot i + 5, so only four enemies fit into the
                                    // nine slots; a fifth would raise an exception that the
                                    // surrounding catch swallows.
                                    damageDealt[i + MAX_PARTY_SIZE + 1] = ((MapSprite) enemyUnits.elementAt(i)).pixelX;
                                    dropTable[i + MAX_PARTY_SIZE + 1] = ((MapSprite) enemyUnits.elementAt(i)).pixelY;
                                }
                            }
                            setDelay(pairSlots[0]);
                            cycleIndex = 1;
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    advanceFrame();
                    break;
                case 2:
                    // After the first animation pairSlots[0] is still set, so this branch runs
                    // once to play pairSlots[1]. Clearing pairSlots[0] makes the next pass fall
                    // through to the hit reactions. Slot 0 is cleared so the actor's position is
                    // not drawn again.
                    if (pairSlots[0] != -1) //play the second animation of the pair
                    {
                        pairSlots[0] = -1;
                        damageDealt[0] = -1;
                        dropTable[0] = -1;
                        setDelay(pairSlots[1]);
                        // bonusPoints 3 matches no case in the cycleIndex 0 switch, so the ramp
                        // states stay idle while the second animation plays.
                        bonusPoints = 3;
                        cycleIndex = 1;
                        break;
                    }
                    for (int i = 0; i < playerUnits.size(); i++)
                    {
                        if (acted[i])
                        {
                            // Negative damage puts the unit into SKILL_DIE, zero or positive into
                            // SKILL_ATTACK.
                            if (damage[i] >= 0)
                            {
                                ((MapSprite) playerUnits.elementAt(i)).setState(SKILL_ATTACK);
                            }
                            else
                            {
                                ((MapSprite) playerUnits.elementAt(i)).setState(SKILL_DIE);
                            }
                        }
                    }
                    for (int i = 0; i < enemyUnits.size(); i++)
                    {
                        // actionFlags of -100 keeps an active enemy from reacting.
                        if (enemyActive[i] && actionFlags[i] != -100)
                        {
                            ((ChaseEnemy) enemyUnits.elementAt(i)).setState(SKILL_DIE);
                        }
                    }
                    cycleIndex = 3;
                    bonusPoints = 1;
                    break;
                case 3:
                    switch (bonusPoints)
                    {
                        case 0:
                            boolean f = true;
                            for (int i = 0; i < playerUnits.size(); i++)
                            {
                                if (acted[i] && ((MapSprite) playerUnits.elementAt(i)).getState() == SKILL_DIE)
                                {
                                    f = false;
                                }
                            }
                            for (int i = 0; i < enemyUnits.size(); i++)
                            {
                                if (enemyActive[i] && ((ChaseEnemy) enemyUnits.elementAt(i)).getState() == SKILL_DIE)
                                {
                                    f = false;
                                }
                            }
                            if (f)
                            {
                                count += 2;
                                // count starts at 0 and steps by 2, so count == 2 is the first
                                // settled frame and damage is applied only once. The action ends
                                // when count passes 20, i.e. on the 11th settled frame.
                                if (count == 2)
                                {
                                    applyDamages();
                                }
                                else if (count > 20)
                                {
                                    ((MapSprite) playerUnits.elementAt(actorIndex)).setState(SKILL_ATTACK);
                                    finishTurns();
                                    finishAction();
                                }
                            }
                            break;
                        case 1:
                            actionCount -= 50;
                            if (actionCount <= 0)
                            {
                                actionCount = 0;
                                bonusPoints = 0;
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

    /**
     * Sets targetIndex (party) or cursorUnit (enemy) for the actor's current skill; the one not
     * used stays -1.
     */
    public final void chooseTarget() //setup target indices
    {
        try
        {
            targetIndex = -1;
            cursorUnit = -1;
            for (int i = 0; i < pairSlots.length; i++)
            {
                pairSlots[i] = -1;
            }
            // pairSlots[0] is the first animation and pairSlots[1] the second; runTurn treats
            // pairSlots[0] != -1 as "second animation still to play".
            pairSlots[0] = 0;
            pairSlots[1] = ((MapSprite) playerUnits.elementAt(actorIndex)).skillTable[attackType][11];
            // The action mode is the tens digit of the skill's first entry, e.g. 6221 / 10 = 622,
            // 622 % 10 = 2.
            attackMode = (byte) ((((MapSprite) playerUnits.elementAt(actorIndex)).skillTable[attackType][0] / 10) % 10); //type
            switch (attackMode)
            {
                case 0://enemy
                    // Picks the first enemy with the agility flag set; if none has it, cursorUnit
                    // stays -1 and nothing is selected.
                    for (short i = 0; i < enemyUnits.size(); i++)
                    {
                        if (((MapSprite) (ChaseEnemy) enemyUnits.elementAt(i)).agility)
                        {
                            cursorUnit = i;
                            selectEntry(cursorUnit, 1);
                            break;
                        }
                    }
                    break;
                case 2:
                    // Skill code 6221 targets the first living party member other than the actor.
                    // If there is none, targetIndex stays -1 and is still passed to selectEntry.
                    if (((MapSprite) playerUnits.elementAt(actorIndex)).skillTable[attackType][0] == 6221)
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
                    selectEntry(targetIndex, 0);
                    // Scanning from the end gives layoutState the last row position that holds the
                    // target.
                    for (int i = rowOrder.length - 1; i >= 0; i--)
                    {
                        if (targetIndex == rowOrder[i])
                        {
                            layoutState = (byte) i;
                            break;
                        }
                    }
                    break;
                case AP_SELF:
                    targetIndex = actorIndex;
                    selectEntry(targetIndex, 0); //self
                    break;
                case AP_RAND:
                    // randomIndex(100) above 30 targets a random enemy. Otherwise another party
                    // member is chosen, falling back to an enemy if that member is at 0 hp or the
                    // party has one unit.
                    if (randomIndex(100) > 30)
                    {
                        int f;
                        // This loop ends only on an enemy with the agility flag set, so at least
                        // one such enemy must exist. An empty enemyUnits causes a modulo by zero,
                        // which the catch swallows.
                        do
                        {
                            f = SoundManager.randomPositive();
                            f %= enemyUnits.size();
                        }
                        while (!((MapSprite) (ChaseEnemy) enemyUnits.elementAt(f)).agility);
                        cursorUnit = (short) f;
                    }
                    else
                    {
                        boolean f2 = true;
                        // With only the actor in the party, the loop below could never pick a unit
                        // other than the actor, so it is skipped.
                        if (playerUnits.size() > 1)
                        {
                            int f;
                            do
                            {
                                f = SoundManager.randomPositive();
                                f %= playerUnits.size();
                            }
                            while (actorIndex == f);
                            if (((MapSprite) playerUnits.elementAt(f)).getHp() > 0)
                            {
                                f2 = false;
                                targetIndex = (short) f;
                            }
                        }
                        if (f2)
                        {
                            int f;
                            do
                            {
                                f = SoundManager.randomPositive();
                                f %= enemyUnits.size();
                            }
                            while (!((MapSprite) (ChaseEnemy) enemyUnits.elementAt(f)).agility);
                            cursorUnit = (short) f;
                        }
                    }
                    break;
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Returns all per-action fields to idle. menuIndex goes back to 2, not 0, and all -1 markers
     * (positions, pair slots, queued inputs, delay) are restored.
     */
    private void reset()
    {
        SkillSprite.finishFlag = false;
        autoPlay = false;
        actionPending = false;
        phase = 0;
        count = 0;
        menuIndex = 2;
        actorIndex = -1;
        targetIndex = -1;
        cursorUnit = -1;
        attackType = 0;
        casterIndex = -1;
        actionSlot = -1;
        try
        {
            for (int i = 0; i < MAX_PARTY_SIZE; i++)
            {
                acted[i] = false;
                damage[i] = 0;
                critChance[i] = 0;
                healAmount[i] = 0;
                enemyActive[i] = false;
                damage2[i] = 0;
                actionFlags[i] = 0;
            }
        }
        catch (Exception e)
        {
        }
        for (int i = 0; i < damageDealt.length; i++)
        {
            damageDealt[i] = -1;
            dropTable[i] = -1;
        }
        actionCount = 0;
        animationFrame = 0;
        animPhase = 0;
        bonusPoints = 0;
        cycleIndex = 0;
        for (int i = 0; i < pairSlots.length; i++)
        {
            pairSlots[i] = -1;
        }
        attackMode = (byte) 0;
        actionDelay = -1;
        for (int i = 0; i < queuedInputs.length; i++)
        {
            queuedInputs[i] = -1; //-1 = no queued input
        }
        paused = paused2 = false;
        bonusA = 0;
        bonusB = 0;
        bonusC = 0;
        bonusD = 0;
        bonusE = 0;
        bonusF = 0;
        costPoints = 0;
    }

    /**
     * Starts the animation animId from frame 0; the byte cast keeps -1 as -1.
     */
    public final void setDelay(short animId)
    {
        animPhase = (byte) animId;
        animationFrame = 0;
    }
}
