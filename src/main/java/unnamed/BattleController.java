package unnamed;

import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class BattleController {

    private static BattleController instance = null;
    public static boolean paused = false;
    public  static boolean drawingEnabled = false;
    public  static boolean paused2= false;
    private  Random random = new Random();
    public static Vector playerUnits = null;
    public static Vector enemyUnits = null;
    public short[] actionDelays = new short[4];
    public short[] actionGauges = new short[4];
    private  short[] altValues = new short[4];
    private  short actionDelay = -1;
    private  short[] queuedInputs = new short[8];
    private  short[] healAmounts = new short[4];
    private  int[] accumulators = { 0, 0, 0, 0 };
    private short roundCounter = 0;
    public byte phase = 0;
    public short count = 0;
    public short bonusA = 0;
    private short bestIndex = 0;
    public short actorIndex = -1;
    public short targetIndex = -1;
    public short cursorUnit = -1;
    public short attackKind = 0;
    private  short casterIndex = -1;
    private  short actionSlot = -1;
    public boolean[] acted = new boolean[4];
    public short[] damage = new short[4];
    private  short[] critChance = new short[4];
    public short[] healAmount = new short[4];
    private  boolean[] enemyActive = new boolean[4];
    private  short[] damage2 = new short[4];
    private  short[] actionFlags = new short[4];
    private  short[] pairSlots = new short[2];
    public byte attackMode = 0;
    public static short battleStage = 0;
    private short selectedEnemy = -1;
    private short lastTarget = -1;
    private byte state = 0;
    private  byte cycleIndex = 0;
    public int[] damageDealt = new int[9];
    public int[] dropTable = new int[9];
    public int actionCount = 0;
    private short animationFrame;
    private byte animPhase = 0;
    public short bonusPoints = 0;
    private static short[][] unitTable = {
        { 0, 0, 10, 2, 50, 75 }, { 1, 0, 25, 4, 40, 75 }, { 2, 0, 25, 3, 50, 75 }, { 3, 0, 60, 4, 60, 100 },
        { 4, 2, 50, 9, 2, 75 }, { 5, 2, 50, 2, 2, 75 }, { 6, 2, 20, 2, 60, 75 }, { 7, 2, 40, 2, 80, 75 },
        { 8, 3, 20, 10, 1, 75 }, { 9, 1, 15, 4, 50, 100 }, { 10, 1, 30, 9, 40, 100 }, { 11, 1, 100, 4, 50, 100 },
        { 12, 1, 130, 3, 50, 100 }, { 13, 1, 120, 2, 50, 100 }
    };
	private boolean autoPlay=false;
	public  boolean actionPending = false;
   
    private int bonusA_int = 0; 
    private int bonusB = 0;
    private int bonusC = 0;
    private int bonusD = 0;  
    private int bonusE= 0;
    private int bonusF = 0;
    public short costPoints = 0;
    private  byte[] rowOrder = new byte[4];
    private  byte layoutState = 0;
	private Image background;

    public BattleController() {
        drawingEnabled = false;
        paused2 = false;
        // The lists are static, so constructing a controller discards any lists a previous one
        // still held.
        playerUnits = new Vector();
        enemyUnits = new Vector();
    }

	public static BattleController getInstance() {
        if (instance == null) {
            instance = new BattleController();
        }
        return instance;
    }

    public static void finishBattle() {
        int size = BattleController.enemyUnits.size();
        MapSprite unit;
        for (int index = 0; index < size; ++index) {
            // Visibility is reset to "shown unless stopped" before the level-specific cases below
            // override it.
            if ((unit = (MapSprite)BattleController.enemyUnits.elementAt(index)) != null) {
                unit.setVisible(true);
                if (unit.stopped) {
                    unit.setVisible(false);
                }
                // Sprite types 1000..1009 go back to mode 1, except for the listed chapter, level
                // and role combinations, which stay in mode 0.
                if (unit.getSpriteType() >= 1000 && unit.getSpriteType() <= 1009) {
                    unit.setMode(1);
                    if (GameState.chapter == 2 && GameState.levelId == 202 && unit.getRoleId() >= 7) {
                        unit.setMode(0);
                        unit.setVisible(false);
                    }
                    else if (GameState.chapter == 9 && GameState.levelId == 1103 && unit.getRoleId() == 10) {
                        unit.setVisible(true);
                        unit.setMode(0);
                    }
                    else if (GameState.chapter == 10 && unit.getRoleId() == 0) {
                        unit.setVisible(false);
                        unit.setMode(0);
                    }
                    else if (GameState.chapter == 14 && unit.getRoleId() <= 3) {
                        unit.setMode(0);
                        unit.setVisible(false);
                    }
                    else if (GameState.chapter == 16 && GameState.levelId == 1702 && unit.getRoleId() >= 6) {
                        unit.setMode(0);
                        unit.setVisible(false);
                    }
                    else if (GameState.chapter == 21 && GameState.levelId == 2101 && unit.getRoleId() >= 8) {
                        unit.setMode(0);
                        unit.setVisible(false);
                    }
                    else if (GameState.chapter == 24 && GameState.levelId == 2210 && unit.getRoleId() >= 8) {
                        unit.setMode(0);
                        unit.setVisible(false);
                    }
                }
            }
        }
        // Player buffs and debuffs are cleared so they do not carry over past the battle.
        for (short slot = 0; slot < BattleController.playerUnits.size(); ++slot) {
            ((MapSprite)BattleController.playerUnits.elementAt(slot)).clearDebuffs();
            ((MapSprite)BattleController.playerUnits.elementAt(slot)).clearBuffs();
        }
        BattleController.drawingEnabled = false;
        BattleController.paused2 = false;
        BattleController.playerUnits.removeAllElements();
        BattleController.enemyUnits.removeAllElements();
        // After this both unit lists and the singleton are null. Static code touching the lists
        // must wait until getInstance builds a new controller, whose constructor recreates them.
        BattleController.playerUnits = null;
        BattleController.enemyUnits = null;
        instance = null;
        System.gc();
    }

    public final void resetState() {
        this.reset();
        BattleController.playerUnits.removeAllElements();
        BattleController.enemyUnits.removeAllElements();
        for (short slot = 0; slot < 4; ++slot) {
            // -2 marks a slot with no unit. registerUnit and arrangeUnits overwrite it as units
            // are added.
            this.actionDelays[slot] = -2;
            this.actionGauges[slot] = 0;
            this.altValues[slot] = -2;
        }
        this.bestIndex = 0;
        for (short slot = 0; slot < this.accumulators.length; ++slot) {
            this.accumulators[slot] = 0;
        }
        this.roundCounter = 0;
        int zero = 0;
        BattleController self = this;
        self.state = (byte)zero;
    }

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
        BattleController.playerUnits.addElement(unit);
        switch (unit.getSpriteType()) {
            case 0: {
                // Action delay is (4 - tier/10) * 12, with integer division, clamped to at least
                // 3. Tier 25 gives (4-2)*12 = 24. Tier 40 or higher gives 0 or less and is clamped
                // to 3. The slot is size()-1 because the unit has just been appended, so a fifth
                // unit overflows the 4-slot arrays.
                this.actionDelays[BattleController.playerUnits.size() - 1] = (short)((4 - ((Player2)BattleController.playerUnits.elementAt(BattleController.playerUnits.size() - 1)).getTierIndex() / 10) * 12);
                // Only the sprite type 0 unit is recorded as bestIndex, which setupBattle later
                // gives the shortest delay in mode 1.
                this.bestIndex = (short)(BattleController.playerUnits.size() - 1);
                if (this.actionDelays[BattleController.playerUnits.size() - 1] < 3) {
                    this.actionDelays[BattleController.playerUnits.size() - 1] = 3;
                    break;
                }
                break;
            }
            case 1: {
                this.actionDelays[BattleController.playerUnits.size() - 1] = (short)((4 - ((SkillSprite)BattleController.playerUnits.elementAt(BattleController.playerUnits.size() - 1)).getTierIndex() / 10) * 12);
                if (this.actionDelays[BattleController.playerUnits.size() - 1] < 3) {
                    this.actionDelays[BattleController.playerUnits.size() - 1] = 3;
                    break;
                }
                break;
            }
            case 2: {
                this.actionDelays[BattleController.playerUnits.size() - 1] = (short)((4 - ((PlayerSkills)BattleController.playerUnits.elementAt(BattleController.playerUnits.size() - 1)).getTierIndex() / 10) * 12);
                if (this.actionDelays[BattleController.playerUnits.size() - 1] < 3) {
                    this.actionDelays[BattleController.playerUnits.size() - 1] = 3;
                    break;
                }
                break;
            }
            case 3: {
                this.actionDelays[BattleController.playerUnits.size() - 1] = (short)((4 - ((HeroSprite)BattleController.playerUnits.elementAt(BattleController.playerUnits.size() - 1)).getTierIndex() / 10) * 12);
                if (this.actionDelays[BattleController.playerUnits.size() - 1] < 3) {
                    this.actionDelays[BattleController.playerUnits.size() - 1] = 3;
                    break;
                }
                break;
            }
            case 4: {
                this.actionDelays[BattleController.playerUnits.size() - 1] = (short)((4 - ((HeroActor)BattleController.playerUnits.elementAt(BattleController.playerUnits.size() - 1)).getTierIndex() / 10) * 12);
                if (this.actionDelays[BattleController.playerUnits.size() - 1] < 3) {
                    this.actionDelays[BattleController.playerUnits.size() - 1] = 3;
                    break;
                }
                break;
            }
            case 5: {
                this.actionDelays[BattleController.playerUnits.size() - 1] = (short)((4 - ((AltSkillDb)BattleController.playerUnits.elementAt(BattleController.playerUnits.size() - 1)).getTierIndex() / 10) * 12);
                if (this.actionDelays[BattleController.playerUnits.size() - 1] < 3) {
                    this.actionDelays[BattleController.playerUnits.size() - 1] = 3;
                    break;
                }
                break;
            }
        }
        // Every gauge starts full at its delay. A sprite type outside 0..5 leaves the delay at its
        // previous value, for example -2 after resetState, and the gauge copies it.
        this.actionGauges[BattleController.playerUnits.size() - 1] = this.actionDelays[BattleController.playerUnits.size() - 1];
    }

    /** Queues the three requested units, plus the companions linked to the first one, as the enemy side. */
    public final void arrangeUnits(short roleA, short typeA, short roleB, short typeB, short roleC, short typeC) {
        int size = 0;
        MapSprite unitA = null;
        MapSprite unitB = null;
        MapSprite unitC = null;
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
        int excludedA = -1;
        // unitA must exist among the registered actors, or this dereference throws. When several
        // actors match a role and type, the last one in the registry wins.
        if (unitA.slotA != -1) {
            size = ActorRegistry.getInstance().actors.size();
            for (int index = 0; index < size; ++index) {
                MapSprite unit;
                // The companion for slotA is queued before unitA, so it takes enemy slot 0. The
                // role checks keep the three requested units from being picked as companions.
                if ((unit = (MapSprite)ActorRegistry.getInstance().actors.elementAt(index)) != null && unit.getSpriteType() == unitA.slotA && unit.getRoleId() != roleA && unit.getRoleId() != roleB && unit.getRoleId() != roleC) {
                    excludedA = unit.getRoleId();
                    ((ChaseEnemy)unit).onSpawn();
                    unit.setVisible(true);
                    queueEnemyUnit(unit, unit.getSpriteType());
                    break;
                }
            }
        }
        ((ChaseEnemy)unitA).onSpawn();
        unitA.setVisible(true);
        queueEnemyUnit(unitA, unitA.getSpriteType());
        int excludedB = -1;
        if (unitA.slotB != -1) {
            size = ActorRegistry.getInstance().actors.size();
            for (int index = 0; index < size; ++index) {
                MapSprite unit;
                // excludedA stops the same actor filling both slotA and slotB, and excludedB does
                // the same for slotC.
                if ((unit = (MapSprite)ActorRegistry.getInstance().actors.elementAt(index)) != null && unit.getSpriteType() == unitA.slotB && unit.getRoleId() != roleA && unit.getRoleId() != roleB && unit.getRoleId() != roleC && unit.getRoleId() != excludedA) {
                    excludedB = unit.getRoleId();
                    ((ChaseEnemy)unit).onSpawn();
                    unit.setVisible(true);
                    queueEnemyUnit(unit, unit.getSpriteType());
                    break;
                }
            }
        }
        if (unitA.slotC != -1) {
            size = ActorRegistry.getInstance().actors.size();
            for (int index = 0; index < size; ++index) {
                MapSprite unit;
                if ((unit = (MapSprite)ActorRegistry.getInstance().actors.elementAt(index)) != null && unit.getSpriteType() == unitA.slotC && unit.getRoleId() != roleA && unit.getRoleId() != roleB && unit.getRoleId() != roleC && unit.getRoleId() != excludedA && unit.getRoleId() != excludedB) {
                    ((ChaseEnemy)unit).onSpawn();
                    unit.setVisible(true);
                    queueEnemyUnit(unit, unit.getSpriteType());
                    break;
                }
            }
        }
        if (unitB != null) {
            ((ChaseEnemy)unitB).onSpawn();
            unitB.setVisible(true);
            queueEnemyUnit(unitB, unitB.getSpriteType());
        }
        if (unitC != null) {
            ((ChaseEnemy)unitC).onSpawn();
            unitC.setVisible(true);
            queueEnemyUnit(unitC, unitC.getSpriteType());
        }
        for (short slot = 0; slot < BattleController.enemyUnits.size(); ++slot) {
            // Each enemy's sprite type is copied into partyIds by slot order.
            GameState.saveData.partyIds[slot] = (short)((ChaseEnemy)BattleController.enemyUnits.elementAt(slot)).getSpriteType();
            // The enemy delay uses the same formula as players, (4 - crit/10) * 12, but without
            // the minimum of 3. crit 35 gives 12, and crit 40 or more gives 0 or less. More than
            // four queued enemies overflow altValues.
            this.altValues[slot] = (short)((4 - ((ChaseEnemy)BattleController.enemyUnits.elementAt(slot)).crit / 10) * 12);
        }
    }

    private static void queueEnemyUnit(MapSprite unit, int partyIdx) {
        // A sprite type of -1 means the unit is not queued and its buff slots are left untouched.
        if (partyIdx == -1) return;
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

    public final void layoutUnits() {
        this.layoutState = 0;
        for (int n = 0; n < this.rowOrder.length; ++n) {
            // 100 marks a row slot with no unit.
            this.rowOrder[n] = 100;
        }
        int index = -1;
        // Scanning starts at row 1 and stops at the first -1 row. The last row whose id is 2 picks
        // the four-unit formation. If no such row is found, or it is beyond row 3, four units are
        // never positioned.
        for (int n2 = 1; n2 < GameState.skillTable.length && GameState.skillTable[n2][0] != -1; ++n2) {
            if (GameState.skillTable[n2][0] == 2) {
                index = n2;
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
                switch (index) {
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
        // Players face direction 1 and enemies face direction 3, so the two sides face each other.
        for (int n3 = 0; n3 < BattleController.playerUnits.size(); ++n3) {
            ((MapSprite)BattleController.playerUnits.elementAt(n3)).setFacing((byte)1);
            ((MapSprite)BattleController.playerUnits.elementAt(n3)).chooseIdlePose();
        }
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
        for (int n4 = 0; n4 < BattleController.enemyUnits.size(); ++n4) {
            ((MapSprite)BattleController.enemyUnits.elementAt(n4)).setFacing((byte)3);
            ((MapSprite)BattleController.enemyUnits.elementAt(n4)).chooseIdlePose();
        }
    }

    public final void setupBattle(short stage, short selected, short target) {
        battleStage = stage;
        this.selectedEnemy = selected;
        this.lastTarget = target;
        BattleController self = this;
        // One failing lookup ends the loop, leaving this and later slots at their previous heal
        // amounts.
        try {
            for (short slot = 0; slot < BattleController.playerUnits.size();) {
                short roleId = (short)((MapSprite)BattleController.playerUnits.elementAt(slot)).getSpriteType();
                if (GameState.chapter == 44) {
                    // In chapter 44 the sprite type is shifted down by 2 before the attribute
                    // lookup.
                    roleId -= 2;
                }
                // Integer division happens before the multiply, so any attribute below 1000 yields
                // 0, and 2500 yields 2*12 = 24.
                self.healAmounts[slot] = (short)(ItemManager.getInstance().getSlotAttribute((short)roleId) / 1000 * 12);
                ++slot;
                self = this;
            }
        }
        catch (Exception ex) {
            SoundManager.logMessage(new StringBuffer().append("ex :").append(ex.toString()).toString());
        }
        // state 1 is set before mode-based adjustments, after resetState left it at 0.
        int one = 1;
        BattleController self2 = this;
        self2.state = (byte)one;
        BattleController.clearFlags();
        BattleController.clearSelections();
        if (GameState.saveData.mode == 1) {
            for (int index = 0; index < BattleController.playerUnits.size(); ++index) {
                if (index == this.bestIndex) {
                    this.actionDelays[index] = 1;
                }
                else {
                    // In mode 1 every other unit's delay drops to 20% (delay*2/10), with a minimum
                    // of 1. For example, 24 becomes 48/10 = 4 and 3 becomes 0, which is raised to
                    // 1. Gauges are not updated here.
                    this.actionDelays[index] = (short)((this.actionDelays[index] << 1) / 10);
                    if (this.actionDelays[index] < 1) {
                        this.actionDelays[index] = 1;
                    }
                }
            }
        }
        else if (GameState.saveData.mode == 2) {
            for (int index = 0; index < BattleController.enemyUnits.size(); ++index) {
                // In mode 2 enemy delays are halved with a minimum of 1, so 36 becomes 18 and 1
                // stays 1.
                this.altValues[index] /= 2;
                if (this.altValues[index] < 1) {
                    this.altValues[index] = 1;
                }
            }
        }
    }

    public static void drawBackground() {
        try {
            // This offset centres tile (13,13) on the screen for the tile drawing below.
            int mapOffX = GameMap.tileToScreenX(13, 13) - GameState.screenWidth / 2;
            int mapOffY = GameMap.tileToScreenY(13, 13) - GameState.screenHeight / 2;
            // This level gets a plain black background and no tile layer.
            if (GameState.levelId == 2511 && GameState.chapter == 29) {
                ScrollBuffer.getInstance().bufferGraphics.setClip(0, 0, 240, 320);
                ScrollBuffer.getInstance().bufferGraphics.setColor(0);
                ScrollBuffer.getInstance().bufferGraphics.fillRect(0, 0, 240, 320);
            }
            else {
                ScrollBuffer.getInstance().bufferGraphics.setClip(0, 0, 240, 320);
                for (int y = 0; y < 320; ++y) {
                    // Red fades linearly from 164 at the top to 0 at the bottom, so row 160 gets
                    // 82. The fixed 240x320 area is drawn regardless of screenWidth and
                    // screenHeight.
                    int skyR = 164 - 164 * y / 320;
                    int skyG = 0 - 0 * y / 320;
                    int skyB = 0 - 0 * y / 320;
                    ScrollBuffer.getInstance().bufferGraphics.setColor(skyR, skyG, skyB);
                    ScrollBuffer.getInstance().bufferGraphics.drawLine(0, y, 240, y);
                }
                GameMap.getInstance().drawFireTiles(ScrollBuffer.getInstance().bufferGraphics, mapOffX, mapOffY, 240, 320);
            }
        }
        catch (Exception ex) {}
    }

    public static void rollDrops() {
        // These two levels give a fixed reward in slot 0 instead of rolling per enemy.
        if (GameState.chapter == 14 && GameState.levelId == 1501) {
            GameState.saveData.itemSlots[0][0] = 0;
            GameState.saveData.itemSlots[0][1] = 4002;
            return;
        }
        if (GameState.chapter == 26 && GameState.levelId == 2403) {
            GameState.saveData.itemSlots[0][0] = 0;
            GameState.saveData.itemSlots[0][1] = 1304;
            return;
        }
        // Chapter 44 gives no drops. computeRewards also gives no experience there.
        if (GameState.chapter == 44) {
            return;
        }
        for (int n = 0; n < BattleController.enemyUnits.size(); ++n) {
            int attackPower;
            // attackPower is used as the reward-table row, and negative rows are skipped so their
            // slots are not written.
            if ((attackPower = ((ChaseEnemy)BattleController.enemyUnits.elementAt(n)).attackPower) < 0) {
                continue;
            }
            short minValue = MonsterTable.getRewardValue(attackPower, 0);
            short maxValue = MonsterTable.getRewardValue(attackPower, 1);
            short itemA = MonsterTable.getRewardValue(attackPower, 2);
            short chanceA = MonsterTable.getRewardValue(attackPower, 3);
            short itemB = MonsterTable.getRewardValue(attackPower, 4);
            short chanceB = MonsterTable.getRewardValue(attackPower, 5);
            short itemC = MonsterTable.getRewardValue(attackPower, 6);
            short chanceC = MonsterTable.getRewardValue(attackPower, 7);
            // Row 0's first drop depends on the level: 80% up to level 105, and disabled after it.
            if (attackPower == 0) {
                if (GameState.levelId <= 105) {
                    chanceA = 80;
                }
                else {
                    chanceA = -1;
                }
            }
            if (minValue != -1 && maxValue != -1) {
                if (minValue == maxValue) {
                    GameState.saveData.itemSlots[n][0] = minValue;
                }
                else {
                    // Gold is uniform over the inclusive range. For example, 10..20 gives 10 + r %
                    // 11.
                    GameState.saveData.itemSlots[n][0] = (short)(minValue + SoundManager.randomPositive() % (maxValue - minValue + 1));
                }
            }
            else {
                GameState.saveData.itemSlots[n][0] = 0;
            }
            if (itemA != -1 && chanceA != -1) {
                // The drop chance is a percentage: a chance of 80 succeeds when r % 100 is 0..79.
                if (SoundManager.randomPositive() % 100 < chanceA) {
                    GameState.saveData.itemSlots[n][1] = itemA;
                }
            }
            else {
                GameState.saveData.itemSlots[n][1] = 0;
            }
            if (itemB != -1 && chanceB != -1) {
                if (SoundManager.randomPositive() % 100 < chanceB) {
                    GameState.saveData.itemSlots[n][2] = itemB;
                }
            }
            else {
                GameState.saveData.itemSlots[n][2] = 0;
            }
            if (itemC != -1 && chanceC != -1) {
                if (SoundManager.randomPositive() % 100 < chanceC) {
                    GameState.saveData.itemSlots[n][3] = itemC;
                }
            }
            else {
                GameState.saveData.itemSlots[n][3] = 0;
            }
        }
    }

    public final void computeRewards() {
        if (GameState.chapter == 44) {
            return;
        }
        byte unitCount = 0;
        int n;
        for (n = 0; n < GameState.skillTable.length && GameState.skillTable[n][0] != -1; ++n) {
            GameState.saveData.skillProgress[n][0] = GameState.skillTable[n][0];
            ++unitCount;
        }
        for (n = 0; n < BattleController.enemyUnits.size(); ++n) {
            short level = ((ChaseEnemy)BattleController.enemyUnits.elementAt(n)).level;
            int experience = ((ChaseEnemy)BattleController.enemyUnits.elementAt(n)).experience;
            for (int p = 0; p < GameState.skillTable.length && GameState.skillTable[p][0] != -1; ++p) {
                int value;
                // The gap is clamped to -5..+5 so that neither bonus formula goes outside
                // 75%..175%.
                int diff = (value = getStat(GameState.skillTable[p][0], 0)) - level;
                int gain = 0;
                if (diff > 5) {
                    diff = 5;
                }
                if (diff < -5) {
                    diff = -5;
                }
                if (diff > 0) {
                    // Enemy experience is split evenly over the party with integer division, then
                    // scaled by level gap. A party member above the enemy loses 5% per level, down
                    // to 75% at +5. For example, 120 exp over 3 members gives 40, and a gap of +2
                    // gives 40*90/100 = 36.
                    gain = experience / unitCount * (100 - diff * 5) / 100;
                }
                if (diff <= 0) {
                    // A member at or below the enemy's level gains 15% per level of gap, up to
                    // 175% at -5, and a gap of 0 gives exactly 100%. For example, 40 at a gap of
                    // -3 gives 40*145/100 = 58. unitCount is at least 1 whenever this runs,
                    // because the inner loop needs at least one table row.
                    gain = experience / unitCount * (100 - diff * 15) / 100;
                }
                GameState.saveData.skillProgress[p][1] += gain;
            }
        }
        for (n = 0; n < GameState.skillTable.length && GameState.skillTable[n][0] != -1; ++n) {
            int value;
            // Members already at the level cap keep no gained progress.
            if ((value = getStat(GameState.skillTable[n][0], 0)) >= GameState.requiredLevel) {
                GameState.saveData.skillProgress[n][1] = 0;
            }
            else {
                int stat = getStat(GameState.skillTable[n][0], 1);
                int baseValue = GameState.saveData.getValue(value);
                int threshold = GameState.getThreshold(value);
                // This marks a pending level-up when the stored stat plus this battle's gain, less
                // the base value for the current level, reaches that level's threshold.
                if (stat + GameState.saveData.skillProgress[n][1] - baseValue >= threshold) {
                    GameState.saveData.skillProgress[n][2] = 1;
                }
            }
        }
    }



    /**
     * which 0 returns a kind's level, and which 1 returns the progress value compared in
     * computeRewards. Any other kind or which returns 0.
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
                    value = SkillSprite.getInstance().getRank();
                    break;
                }
                case 2: {
                    value = PlayerSkills.getInstance().getPoints();
                    break;
                }
                case 3: {
                    value = HeroSprite.getInstance().getTier();
                    break;
                }
            }
        }
        return value;
    }

}
