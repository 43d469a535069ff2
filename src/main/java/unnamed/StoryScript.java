/*
 * Runs the story scripts of the current map as a per-frame state machine. The load methods read
 * the event, dialog and trigger-area tables from resources; findRow picks the eventTable row whose
 * event id equals GameState.storyProgress, and update polls its trigger, stages the party, runs
 * its outcome and advances storyProgress. The private state byte carries an event across frames,
 * with 0 meaning idle. selectTarget is a second entry point that picks a row from the actor on a
 * tile and leaves state 1 for update. Shared data lives in static GameState fields and the Player2
 * and ActorRegistry singletons.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

/** 故事脚本运行时引擎，负责执行事件逻辑与触发回调 */
public final class StoryScript {

    /**
     * Step of the event state machine; 0 means no event is running and update polls the current
     * row's trigger. In this class it changes only in update, selectTarget, setState and reset.
     */
    private byte state;
    /**
     * Index into eventTable of the active row, or -1 when findRow or selectTarget found no match.
     * It is public, and reset puts it back to 0 rather than -1.
     */
    public short currentRow;
    /** 单例实例 */
    private static StoryScript instance = null;

    /**
     * One flag per run-once event: rows with mode 1 use column 14 as the index here, so that
     * column must stay below 12. State 21 sets the flag, and update and selectTarget read it to
     * choose between running the event and showing its after-dialog.
     */
    public boolean[] triggered = new boolean[12];
    /**
     * In this class it is only reallocated, by resetFlags, to 21 false entries.
     */
    public boolean[] unlocked = new boolean[21];

    /**
     * Columns 2 and 3 of row k are always 2k and 2k+1. Those are the positions of a title and its
     * description in questTexts. Column 1 decides whether update also calls addStoryEntry. Rows are
     * picked by eventTable column 12, so that column must stay below 17.
     */
    private static short[][] questTable = new short[][]{
            {0, 1, 0, 1, 4001, 6},
            {1, 0, 2, 3, 0, 0},
            {2, 0, 4, 5, 0, 0},
            {3, 0, 6, 7, 0, 0},
            {4, 0, 8, 9, 0, 0},
            {5, 0, 10, 11, 0, 0},
            {6, 0, 12, 13, 0, 0},
            {7, 0, 14, 15, 0, 0},
            {8, 0, 16, 17, 0, 0},
            {9, 0, 18, 19, 0, 0},
            {10, 0, 20, 21, 0, 0},
            {11, 2, 22, 23, 0, 0},
            {12, 2, 24, 25, 0, 0},
            {13, 2, 26, 27, 4004, 1},
            {14, 2, 28, 29, 4003, 1},
            {15, 2, 30, 31, 0, 0},
            {16, 2, 32, 33, 0, 0}
    };

    /**
     * Entries come in pairs: index 2k is a title and 2k+1 is its description. That gives 17 pairs,
     * matching the 17 rows of questTable.
     */
    public String[] questTexts = new String[]{
            "收集鬼灯笼",
            "在城阳谷潭寻找孤魂，取得6枚鬼灯笼。",
            "救人",
            "到城阳谷寻找呼救的女子。",
            "返回村子",
            "返回城阳谷林。",
            "前往部落",
            "前往姬水部落。",
            "送货",
            "把将军的包裹送给昌意城的仪狄。",
            "消灭强盗",
            "在百鬼井二的东部寻找暗藏的强盗巢穴。",
            "乘胜追击",
            "打开强盗巢穴的机关追击头目。",
            "追随线索",
            "在昌意城与仪狄会面后前往常羊山。",
            "拜访大风",
            "去常羊山顶拜访羽翼魔首领大风。",
            "地狱行",
            "通过奈何桥前往地狱追查雨的去向。",
            "血枫林",
            "前往台前深渊的血枫林阻止蚩尤复生。",
            "催债",
            "向姬水部落的王二十讨债，然后交给刘财主。",
            "继续催债",
            "向姬水部落的钱金讨债，然后交给刘财主。",
            "谍中谍",
            "从强盗巢穴的宝库中找回唐慕的宝物。",
            "天下美味",
            "为云中仙城的厨仙购买一份无双调料。",
            "复命",
            "把收回的欠款交还姬水部落的刘财主。",
            "再复命",
            "把收回的欠款交还姬水部落的刘财主。"
    };

    /**
     * Every row has exactly four entries; where fewer than three ids follow the first value, the
     * remaining slots hold -1, so a reader of columns 1 to 3 has to skip -1. Row 15 has -1 in all
     * three.
     */
    public short[][] rewardTable = new short[][]{
            {10, 3101, 3201, 3401},
            {60, 3102, 3202, 3301},
            {300, 3302, 3303, 3402},
            {50, 3501, -1, -1},
            {0, 1505, -1, -1},
            {0, 1506, -1, -1},
            {3000, 1507, -1, -1},
            {20, 1410, -1, -1},
            {0, 1412, -1, -1},
            {20, 1402, -1, -1},
            {0, 1404, -1, -1},
            {0, 1104, -1, -1},
            {50, 1110, -1, -1},
            {30, 1203, -1, -1},
            {20, 4004, -1, -1},
            {3000, -1, -1, -1},
            {60, 3102, 3202, 3301},
            {60, 3102, 3202, 3301},
            {50, 3501, -1, -1},
            {10, 3101, 3201, 3401},
            {16, 3101, 3201, -1}
    };

    /**
     * Row r is used for sprite type 2201 + r, so there must be exactly one row for each of types
     * 2201 to 2204. Each row holds two lists, which are passed together to Cursor.openShop.
     */
    private short[][][] shopStock = new short[][][]{
            {
                    {1102, 1110, 1202, 1209, 1402, 1409, 1302, 1309, 1502, 1503},
                    {3101, 3201, 3301, 3401, 3501}
            },
            {
                    {1202, 1209, 1402, 1409, 1302, 1309, 1502, 1503},
                    {3101, 3102, 3301, 3401, 3501, 3102, 3202}
            },
            {
                    {1107, 1203, 1206, 1210, 1303, 1306, 1310, 1403, 1406, 1410, 1502, 1503},
                    {3102, 3202, 3302, 3303, 3401, 3402, 3501, 4003}
            },
            {
                    {1104, 1113, 1204, 1212, 1307, 1312, 1404, 1412, 1505, 1506},
                    {3102, 3202, 3302, 3303, 3401, 3402, 3501}
            }
    };

    /**
     * Top-left tile of a kind-0 trigger rectangle, copied from triggerAreas each frame the row is
     * polled; kind-3 rows set both to -1.
     */
    private int areaY;
    private int areaX;
    /**
     * Trigger distance in screen units for kind-1 rows, taken from entry 2 of the row's area;
     * kind-3 rows set it to 99999.
     */
    private int range;
    /**
     * Actor the current event is about. It is set by the kind-1 lookup, by the column-6 search in
     * state 0 and by selectTarget; states 2 to 4 read its facing and position, so it has to be
     * non-null whenever they run.
     */
    private MapSprite target = null;

    /**
     * Number of rows read by loadStory; findRow and selectTarget scan only this many rows.
     */
    public short rowCount = 0;
    /**
     * Row width from the story file header; it only sizes the rows of eventTable during loading.
     */
    private short columnCount = 0;
    /**
     * Row columns: 0 event id, 1 trigger kind, 2 triggerAreas slot, 3 required skill, 4 role id, 5
     * sprite type, 6 party-arrange flag, 7 reward code, 8 outcome kind, 9 outcome argument, 10
     * dialog slot before the event, 11 dialog slot after it, 12 questTable slot, 13 mode, 14
     * triggered index, 15 letterbox style. Rows therefore need at least 16 columns.
     */
    public short[][] eventTable = null;
    /**
     * Jagged array of dialog id lists, indexed by the slots in eventTable columns 9 to 11. A whole
     * list goes to Cursor.showDialog, while outcome kind 5 uses only element 1 as an index into
     * dialogs.
     */
    public short[][] dialogIds = null;
    /**
     * Texts read with readUTF; only outcome kind 5 reaches them here, through element 1 of a
     * dialogIds list.
     */
    public String[] dialogs = null;
    /**
     * Jagged per-slot area data, indexed by eventTable column 2. Kind 0 uses entries 0 to 3 as
     * tile x, tile y, width and height; kind 1 uses entry 2 as the range and, when the row names
     * no sprite type, entries 0 and 1 as the tile whose screen position is the centre.
     */
    private short[][] triggerAreas = null;

    /**
     * Private, so getInstance is the only way to obtain an engine.
     */
    private StoryScript() {
        state = 0;
        currentRow = 0;
    }

    /** 获取单例实例 */
    public static StoryScript getInstance() {
        // Lazy creation: the engine is built on first use, starting in state 0 with currentRow 0.
        if (instance == null) {
            instance = new StoryScript();
        }
        return instance;
    }

    /** 每帧更新剧情，处理状态转换 */
    public final void update() {
        // Map puzzles are checked first; then, if a story is loaded, state 0 handles chapter
        // jumps, looks up the row and tests its trigger, and finally the switch advances whichever
        // state the event is in. Any exception is caught and printed, so a bad table index
        // abandons only the current frame's step and state keeps whatever value it had when the
        // exception was thrown.
        try {
            // These puzzle checks run before the eventTable guard, so they work even with no story
            // loaded. Each one that fires sets state to 0 and returns, cancelling any event that
            // was in progress.
            if (GameState.mapId == 4) {
                // The done flag makes map 4's puzzle fire once; later frames skip it even while
                // the blocks stay aligned.
                if (!GameState.puzzleEvent1Done && GameState.allBlocksAligned() == true) {
                    GameState.puzzleEvent1Done = true;
                    Cursor.showEvent(100);
                    state = 0;
                    return;
                }
            } else if (GameState.mapId == 16) {
                // Map 16 uses questStep 3 as its guard; moving it to 4 stops a repeat, and
                // storyProgress jumps to 1701 so the next lookup uses that row.
                if (Player2.getInstance().questStep == 3 && GameState.allBlocksAligned() == true) {
                    Player2.getInstance().questStep = 4;
                    Cursor.showEvent(103);
                    state = 0;
                    GameState.storyProgress = 1701;
                    return;
                }
            } else if (GameState.mapId == 22) {
                // Map 22 has three stages in an else-if chain, so at most one fires per frame:
                // block 0 sets storyProgress 2151, block 1 sets 2152 and all blocks set 2153. A
                // stage whose flag is already set is skipped and the next one is tested.
                if (!GameState.puzzleEvent1Done && GameState.blockAligned(0)
                        == true) {
                    GameState.puzzleEvent1Done = true;
                    GameState.storyProgress = 2151;
                    Cursor.showEvent(104);
                    state = 0;
                    return;
                } else if (!GameState.puzzleEvent2Done && GameState.blockAligned(1)
                        == true) {
                    GameState.puzzleEvent2Done = true;
                    GameState.storyProgress = 2152;
                    Cursor.showEvent(105);
                    state = 0;
                    return;
                } else if (!GameState.puzzleEvent3Done && GameState.allBlocksAligned() == true) {
                    GameState.puzzleEvent3Done = true;
                    GameState.storyProgress = 2153;
                    Cursor.showEvent(106);
                    state = 0;
                    return;
                }
            }
            // 没有剧情数据则不执行剧情脚本
            if (eventTable == null) return;
            //检查章节
            if (state == 0) {
                // These event ids are rewritten to the first id of the next block before findRow
                // runs, so no row has to exist for them. After setSceneParams, sceneFade is forced to
                // 3 unless it is already 3 or 4.
                if (GameState.storyProgress == 18) {
                    GameState.instance.chapterIndex = 2;
                    GameState.storyProgress = 100;
                    state = 0;
                    GameState.setSceneParams((short) 1,
                            (short) 28, (short) 34, (short) 3);
                    if (GameState.sceneFade != 3
                            && GameState.sceneFade != 4) {
                        GameState.sceneFade = 3;
                    }
                    return;
                } else if (GameState.storyProgress == 317) {
                    // Jumps that stay inside a chapter, such as 317 to 400 here, leave
                    // chapterIndex alone and switch scenes with GameState.setState(9); jumps that
                    // change chapter instead force sceneFade. Every jump returns at once, so the
                    // row for the new id is looked up on the next frame.
                    GameState.storyProgress = 400;
                    state = 0;
                    GameState.setSceneParams((short) 3, (short) 23, (short) 8, (short) 3);
                    GameState.setState((byte) 9);

                    return;
                } else if (GameState.storyProgress == 401) {
                    GameState.instance.chapterIndex = 3;
                    GameState.storyProgress = 500;
                    state = 0;
                    GameState.setSceneParams((short) 4,
                            (short) 2, (short) 21, (short) 3);
                    if (GameState.sceneFade != 3
                            && GameState.sceneFade != 4) {
                        GameState.sceneFade = 3;
                    }
                    return;
                } else if (GameState.storyProgress == 601) {
                    GameState.storyProgress = 700;
                    state = 0;
                    GameState.setSceneParams((short) 41, (short) 16, (short) 23, (short) 3);
                    GameState.setState((byte) 9);
                    return;
                } else if (GameState.storyProgress == 1211) {
                    GameState.instance.chapterIndex = 4;
                    GameState.storyProgress = 1300;
                    state = 0;
                    GameState.setSceneParams((short) 9, (short) 3, (short) 37, (short) 3);
                    if (GameState.sceneFade != 3
                            && GameState.sceneFade != 4) {
                        GameState.sceneFade = 3;
                    }
                    return;
                } else if (GameState.storyProgress == 1506) {
                    GameState.instance.chapterIndex = 5;
                    GameState.storyProgress = 1600;
                    state = 0;
                    GameState.setSceneParams((short) 15,
                            (short) 9, (short) 46, (short) 1);
                    if (GameState.sceneFade != 3
                            && GameState.sceneFade != 4) {
                        GameState.sceneFade = 3;
                    }
                    return;
                } else if (GameState.storyProgress == 1706) {
                    GameState.storyProgress = 1800;
                    state = 0;
                    GameState.setSceneParams((short) 17,
                            (short) 25, (short) 18, (short) 0);
                    GameState.setState((byte) 9);
                    return;
                } else if (GameState.storyProgress == 1807) {
                    GameState.storyProgress = 1900;
                    state = 0;
                    GameState.setSceneParams((short) 18,
                            (short) 9, (short) 13, (short) 2);
                    GameState.setState((byte) 9);
                    return;
                } else if (GameState.storyProgress == 1901) {
                    GameState.storyProgress = 2000;
                    state = 0;
                    GameState.setSceneParams((short) 19,
                            (short) 17, (short) 8, (short) 1);
                    GameState.setState((byte) 9);
                    return;
                } else if (GameState.storyProgress == 2102) {
                    GameState.instance.chapterIndex = 6;
                    GameState.storyProgress = 2150;
                    state = 0;
                    GameState.setSceneParams((short) 22,
                            (short) 40, (short) 2, (short) 2);
                    if (GameState.sceneFade != 3
                            && GameState.sceneFade != 4) {
                        GameState.sceneFade = 3;
                    }
                    return;
                } else if (GameState.storyProgress == 2212) {
                    GameState.storyProgress = 2300;
                    state = 0;
                    GameState.setSceneParams((short) 25, (short) 39, (short) 32, (short) 2);
                    GameState.setState((byte) 9);
                    return;
                } else if (GameState.storyProgress == 2501) {
                    // Unlike the other jumps, this one changes chapter and eventId without calling
                    // setSceneParams.
                    GameState.instance.chapterIndex = 7;
                    GameState.storyProgress = 2502;
                    state = 0;
                    if (GameState.sceneFade != 3
                            && GameState.sceneFade != 4) {
                        GameState.sceneFade = 3;
                    }
                    return;
                }


                // Besides setting currentRow, findRow refreshes the tracked role and sprite type
                // on every frame spent in state 0.
                findRow();
                // No row for the current id: state stays 0 and the lookup repeats next frame, so
                // an id with no row stalls the script until something else changes storyProgress.
                if (currentRow == -1) {
                    return;
                }

                // 不需要角色触发...
                if (eventTable[currentRow][1] == 0) {
                    // Kind 0 fires when the player's tile lies in the area rectangle. Example:
                    // area x 5, y 7, width 2, height 3 covers x 5 to 6 and y 7 to 9, so a player
                    // on tile (6, 9) sets state 1. A width or height of 0 can never fire.
                    short areaSlot = eventTable[currentRow][2];
                    areaX = triggerAreas[areaSlot][0];
                    areaY = triggerAreas[areaSlot][1];
                    short areaWidth = triggerAreas[areaSlot][2];
                    short areaHeight = triggerAreas[areaSlot][3];
                    int playerTileX = ((MapSprite) Player2.getInstance()).tileX;
                    int playerTileY = Player2.getInstance().tileY;

                    for (int dy = 0; dy < areaHeight; ++dy) {
                        for (int dx = 0; dx < areaWidth; ++dx) {
                            if (playerTileY == areaY + dy && playerTileX == areaX + dx) {
                                state = 1;
                                break;
                            }
                        }

                        // A Java break leaves only the inner loop, so this second check ends the
                        // outer loop too.
                        if (state == 1) {
                            break;
                        }
                    }
                } else if (eventTable[currentRow][1] == 1) {
                    // 按与目标的距离触发...
                    short areaSlot = eventTable[currentRow][2];
                    range = triggerAreas[areaSlot][2];
                    int targetX = 0;
                    int targetY = 0;
                    // With a sprite type in column 5, the centre is the first registered actor
                    // matching both that type and the role id in column 4, and it becomes target.
                    // If none matches, targetX and targetY stay 0, so distance is measured from
                    // screen point (0, 0). With -1 the centre is the area's tile converted to
                    // screen coordinates and target is left unchanged.
                    if (eventTable[currentRow][5] != -1) {
                        int actorCount = ActorRegistry.getInstance().actors.size();

                        for (int index = 0; index < actorCount; ++index) {
                            MapSprite actor;
                            if ((actor = (MapSprite) ActorRegistry.getInstance().actors.elementAt(index)) != null
                                    && actor.getSpriteType() == eventTable[currentRow][5]
                                    && actor.getRoleId() == eventTable[currentRow][4]) {
                                targetX = actor.screenX;
                                targetY = actor.screenY;
                                target = actor;
                                break;
                            }
                        }
                    } else {
                        targetX = GameMap.tileToScreenX(triggerAreas[areaSlot][0], triggerAreas[areaSlot][1]);
                        targetY = GameMap.tileToScreenY(triggerAreas[areaSlot][0], triggerAreas[areaSlot][1]);
                    }

                    int playerX = Player2.getInstance().screenX;
                    int playerY = ((MapSprite) Player2.getInstance()).screenY;
                    int distance;
                    // Fires only inside a band of plus or minus 5 around range, not anywhere
                    // closer. Example: a target 30 units right and 40 down of the player gives
                    // sqrt(900 + 1600) = 50, which fires for any range from 45 to 55.
                    if ((distance = (int) FixedMath.sqrtLong((long)
                            ((targetX - playerX) * (targetX - playerX) + (targetY - playerY) * (targetY - playerY)))) >= range - 5
                            && distance <= range + 5) {
                        state = 1;
                    }
                } else if (eventTable[currentRow][1] == 2) {
                    // Kind 2 fires on the first frame its row is current, with no position check.
                    state = 1;
                } else if (eventTable[currentRow][1] == 3) {
                    // Kind 3 waits for selectTarget to set state 1 when the player acts on an
                    // actor; only event 104 can also fire from here, when handInQuest(0) succeeds.
                    areaX = (areaY = -1);
                    range = 99999;
                    if (eventTable[currentRow][0] == 104) {
                        if (SkillManager.getInstance().handInQuest((short) 0)) {
                            state = 1;
                        }
                    }
                } else if (eventTable[currentRow][1] == 4) {
                    // 直接进入下一个事件...
                    ++GameState.storyProgress;
                    state = 0;
                }

                // Nothing fired, kind 4 included, so the rest of this frame is skipped.
                if (state == 0) {
                    return;
                }

                // Only kinds 0 to 2 search here; kind 3 rows already have the target chosen by
                // selectTarget. With column 6 set, the first actor of the row's sprite type is
                // taken, and sprite types below 5 match regardless of role id. If nothing matches,
                // target keeps its previous value.
                if (eventTable[currentRow][1] <= 2) {
                    if (eventTable[currentRow][6] == 1) {
                        // 指定了这个角色要被转向...
                        short roleId = eventTable[currentRow][4];
                        short spriteType = eventTable[currentRow][5];
                        int actorCount = ActorRegistry.getInstance().actors.size();

                        for (int index = 0; index < actorCount; ++index) {
                            MapSprite actor;
                            if ((actor = (MapSprite) ActorRegistry.getInstance().actors.elementAt(index)) != null
                                    && spriteType == actor.getSpriteType()) {
                                if (spriteType < 5) {
                                    target = actor;
                                    break;
                                }

                                if (roleId == actor.getRoleId()) {
                                    target = actor;
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // Here state is either carried over from earlier frames or the 1 just set above, so a
            // fired trigger is acted on in the same frame.
            switch (state) {
                case 1:

                    // Mode 0 ties the row to the story line: a current id below the row's id shows
                    // the before-dialog (column 10), above it the after-dialog (column 11), and
                    // equal runs the event. The unequal cases come from rows picked by
                    // selectTarget, which need not match storyProgress. Column 6 decides between
                    // showing the dialog at once and returning to 0, or walking the party first.
                    if (eventTable[currentRow][13] == 0) {
                        if (GameState.storyProgress < eventTable[currentRow][0]) {
                            if (eventTable[currentRow][10] != -1) {
                                if (eventTable[currentRow][6] == 0) {
                                    applyLetterbox(true);
                                    short dialogSlot = eventTable[currentRow][10];
                                    Cursor.showDialog(dialogIds[dialogSlot]);
                                    GameState.dialogOpen = true;
                                    state = 0;
                                } else {
                                    applyLetterbox(true);
                                    // States 2, 3 and 4 record which branch started the walk:
                                    // before-dialog, after-dialog or the event itself. Cases 8, 9
                                    // and 10 later read the same columns 10, 11 and the outcome
                                    // path.
                                    state = 2;
                                }
                            } else {
                                state = 0;
                            }
                        } else if (GameState.storyProgress > eventTable[currentRow][0]) {
                            if (eventTable[currentRow][11] != -1) {
                                if (eventTable[currentRow][6] == 0) {
                                    applyLetterbox(true);
                                    short dialogSlot = eventTable[currentRow][11];
                                    Cursor.showDialog(dialogIds[dialogSlot]);
                                    GameState.dialogOpen = true;
                                    state = 0;
                                } else {
                                    applyLetterbox(true);
                                    state = 3;
                                }
                            } else {
                                state = 0;
                            }
                        } else {
                            //相同的情况
                            if (eventTable[currentRow][3] != -1) {
                                // The required skill in column 3 has to be handed in; handInQuest
                                // returning true lets the event run, either at once through state
                                // 20 or after a walk through state 4.
                                if (SkillManager.getInstance().handInQuest(eventTable[currentRow][3])) {
                                    if (eventTable[currentRow][6] == 0) {
                                        applyLetterbox(true);
                                        state = 20;
                                    } else {
                                        applyLetterbox(true);
                                        state = 4;
                                    }
                                } else {
                                    if (eventTable[currentRow][10] != -1) {
                                        if (eventTable[currentRow][6] == 0) {
                                            applyLetterbox(true);
                                            short dialogSlot = eventTable[currentRow][10];
                                            Cursor.showDialog(dialogIds[dialogSlot]);
                                            GameState.dialogOpen = true;
                                        } else {
                                            applyLetterbox(true);
                                            state = 2;
                                            // Returning here keeps state 2; falling through would
                                            // reset it to 0 below.
                                            return;
                                        }

                                    }


                                    // Any before-dialog is already open, so the row goes back to
                                    // polling.
                                    state = 0;
                                }
                            } else {
                                if (eventTable[currentRow][6] == 0) {
                                    applyLetterbox(true);
                                    state = 20;
                                } else {
                                    applyLetterbox(true);
                                    state = 4;
                                }
                            }
                        }


                    } else if (eventTable[currentRow][13] == 1) {
                        // Mode 1 runs once per flag in triggered: once the flag is set the row
                        // only shows its after-dialog, otherwise it behaves like the equal case of
                        // mode 0.
                        if (triggered[eventTable[currentRow][14]] == true) {
                            if (eventTable[currentRow][11] != -1) {
                                if (eventTable[currentRow][6] == 0) {
                                    applyLetterbox(true);
                                    short dialogSlot = eventTable[currentRow][11];
                                    Cursor.showDialog(dialogIds[dialogSlot]);
                                    GameState.dialogOpen = true;
                                    state = 0;
                                } else {
                                    applyLetterbox(true);
                                    state = 3;
                                }
                            } else {
                                state = 0;
                            }
                        } else {
                            // 要求技能...
                            if (eventTable[currentRow][3] != -1) {
                                if (SkillManager.getInstance().handInQuest(eventTable[currentRow][3])) {
                                    if (eventTable[currentRow][6] == 0) {
                                        applyLetterbox(true);
                                        state = 20;
                                    } else {
                                        applyLetterbox(true);
                                        state = 4;
                                    }
                                } else {
                                    if (eventTable[currentRow][10] != -1) {
                                        if (eventTable[currentRow][6] == 0) {
                                            applyLetterbox(true);
                                            short dialogSlot = eventTable[currentRow][10];
                                            Cursor.showDialog(dialogIds[dialogSlot]);
                                            GameState.dialogOpen = true;
                                        } else {
                                            applyLetterbox(true);
                                            state = 2;
                                            // Same early return as in mode 0, keeping state 2.
                                            return;
                                        }

                                    }


                                    state = 0;
                                }
                            } else {
                                if (eventTable[currentRow][6] == 0) {
                                    applyLetterbox(true);
                                    state = 20;
                                } else {
                                    applyLetterbox(true);
                                    state = 4;
                                }
                            }
                        }
                    } else if (eventTable[currentRow][13] == 2) {
                        // Mode 2 skips both the id comparison and the skill check; state 21
                        // neither advances storyProgress nor sets a flag for it, so it runs again
                        // each time it is triggered.
                        if (eventTable[currentRow][6] == 0) {
                            applyLetterbox(true);
                            state = 20;
                        } else {
                            applyLetterbox(true);
                            state = 4;
                        }

                    }


                    return;
                case 2:
                case 3:
                case 4: {
                    // 队伍站到目标面前...
                    byte partySize = 1;
                    for (int slot = 1; slot < GameState.partySlots.length && GameState.partySlots[slot][0] != -1; ++slot) {
                        ++partySize;
                    }
                    // The leader stands 30 units from the target on the side it faces. walkTargetFacing
                    // holds the leader's facing, and walkTargetX/walkTargetY hold the destination
                    // point.
                    if (target.facing == 0) {
                        // The leader faces opposite to the target (0 and 2 swap, as do 1 and 3),
                        // so the two end up face to face.
                        Player2.getInstance().walkTargetFacing = 2;
                        Player2.getInstance().walkTargetX = target.screenX;
                        Player2.getInstance().walkTargetY = target.screenY - 30;
                        // With 2 or 4 members the leader is shifted 10 units so the line is
                        // centred on the target. Example with 2: leader at x+10 and slot 1 at
                        // x+10-20 give x-10 and x+10; with 4 the positions become x-30, x-10, x+10
                        // and x+30.
                        if (partySize == 2 || partySize == 4) {
                            Player2.getInstance().walkTargetX += 10;
                        }
                    } else if (target.facing == 2) {
                        Player2.getInstance().walkTargetFacing = 0;
                        Player2.getInstance().walkTargetX = target.screenX;
                        Player2.getInstance().walkTargetY = target.screenY + 30;
                        if (partySize == 2 || partySize == 4) {
                            Player2.getInstance().walkTargetX += 10;
                        }
                    } else if (target.facing == 3) {
                        Player2.getInstance().walkTargetFacing = 1;
                        Player2.getInstance().walkTargetX = target.screenX - 30;
                        Player2.getInstance().walkTargetY = target.screenY;
                        if (partySize == 2 || partySize == 4) {
                            Player2.getInstance().walkTargetY += 10;
                        }
                    } else if (target.facing == 1) {
                        Player2.getInstance().walkTargetFacing = 3;
                        Player2.getInstance().walkTargetX = target.screenX + 30;
                        Player2.getInstance().walkTargetY = target.screenY;
                        if (partySize == 2 || partySize == 4) {
                            Player2.getInstance().walkTargetY += 10;
                        }
                    }

                    // If the target's facing is outside 0 to 3, none of the branches above ran and
                    // these are the leader's old walk targets.
                    int destX = Player2.getInstance().walkTargetX;
                    int destY = Player2.getInstance().walkTargetY;
                    byte destFacing = Player2.getInstance().walkTargetFacing;
                    // Column 1 of each used slot is zeroed, the leader's included.
                    GameState.partySlots[0][1] = 0;
                    for (int slot = 1; slot < GameState.partySlots.length && GameState.partySlots[slot][0] != -1; ++slot) {
                        GameState.partySlots[slot][1] = 0;
                        int actorCount = ActorRegistry.getInstance().actors.size();
                        // Each slot takes the first actor whose sprite type matches the slot.
                        // Facings 0 and 2 spread followers along x, and 1 and 3 along y,
                        // alternating sides 20 and 40 units out. Example: destination x 100 with
                        // facing 2 puts slots 1 to 4 at x 80, 120, 60 and 140, all on the leader's
                        // y. Slots beyond 4 get only the shared coordinate and the facing.
                        for (int index = 0; index < actorCount; ++index) {
                            MapSprite member;
                            if ((member = (MapSprite) ActorRegistry.getInstance().actors.elementAt(index)) == null
                                    || GameState.partySlots[slot][0] != member.getSpriteType()) {
                                continue;
                            }
                            member.partySlot = (byte) slot;
                            member.walkTargetFacing = destFacing;
                            switch (destFacing) {
                                case 0:
                                case 2:
                                    member.walkTargetY = destY;
                                    if (slot == 1) {
                                        member.walkTargetX = destX - 20;
                                    } else if (slot == 2) {
                                        member.walkTargetX = destX + 20;
                                    } else if (slot == 3) {
                                        member.walkTargetX = destX - 40;
                                    } else if (slot == 4) {
                                        member.walkTargetX = destX + 40;
                                    }
                                    break;
                                case 1:
                                case 3:
                                    member.walkTargetX = destX;
                                    if (slot == 1) {
                                        member.walkTargetY = destY - 20;
                                    } else if (slot == 2) {
                                        member.walkTargetY = destY + 20;
                                    } else if (slot == 3) {
                                        member.walkTargetY = destY - 40;
                                    } else if (slot == 4) {
                                        member.walkTargetY = destY + 40;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    }


                    // Each walk state moves on after one frame, so the walk targets are written
                    // once per event; the waiting states 5 to 7 come next.
                    switch (state) {
                        case 2:
                            state = 5;
                            return;
                        case 3:
                            state = 6;
                            return;
                        case 4:
                            state = 7;
                            return;
                        default:
                            return;
                    }
                }
                // Waiting states: update changes nothing here, so only setState, selectTarget or
                // reset move the script out of them.
                case 5:
                case 6:
                case 7:
                case 22:
                case 23:
                    return;
                case 8: {
                    // Shows the before-dialog slot from column 10, the one state 2 stands for;
                    // state 30 then ends the event without running an outcome.
                    short dialogSlot = eventTable[currentRow][10];
                    Cursor.showDialog(dialogIds[dialogSlot]);
                    GameState.dialogOpen = true;
                    state = 30;
                    return;
                }
                case 9: {
                    // The after-dialog counterpart of case 8, using column 11.
                    short dialogSlot = eventTable[currentRow][11];
                    Cursor.showDialog(dialogIds[dialogSlot]);
                    GameState.dialogOpen = true;
                    state = 30;
                    return;
                }
                case 10:
                    // Leads to the outcome in state 20 on the next frame.
                    state = 20;
                    return;
                case 20:
                    // Column 8 selects the outcome and column 9 is its argument. Kinds 0, 1, 4 and
                    // 5 move to 21 so the row is finished on a later frame; kind 2 and unknown
                    // kinds return without changing state, so update stops here each frame until
                    // state is set from outside.
                    switch (eventTable[currentRow][8]) {
                        case 0: {
                            short dialogSlot = eventTable[currentRow][9];
                            Cursor.showDialog(dialogIds[dialogSlot]);
                            GameState.dialogOpen = true;
                            state = 21;
                            return;
                        }
                        case 1: {
                            short eventSlot = eventTable[currentRow][9];
                            Cursor.showEvent(eventSlot);
                            GameState.eventPopupOpen = true;
                            state = 21;
                            return;
                        }
                        case 2:
                            return;
                        case 3: {
                            short action = eventTable[currentRow][9];
                            switch (action) {
                                case 1: {
                                    // 角色加入队伍...
                                    int freeSlot = -1;
                                    // Slot 0 is never offered; the first slot from 1 with sprite
                                    // type -1 is taken.
                                    for (int slot = 1; slot < GameState.partySlots.length; ++slot) {
                                        if (GameState.partySlots[slot][0] == -1) {
                                            freeSlot = slot;
                                            break;
                                        }
                                    }

                                    // A full party abandons the event: state returns to 0 without
                                    // advancing storyProgress, so the same row can fire again.
                                    if (freeSlot == -1) {
                                        state = 0;
                                        return;
                                    }

                                    // The new member's sprite type comes from column 5, and its
                                    // sprite follows the sprite of the slot before it.
                                    GameState.partySlots[freeSlot][0] = eventTable[currentRow][5];
                                    GameState.partySlots[freeSlot][1] = 0;
                                    MapSprite previous = GameState.getPlayer(freeSlot - 1);
                                    MapSprite joined;
                                    (joined = GameState.getPlayer(freeSlot)).leader = previous;
                                    // The joined sprite gets a fresh step queue, and the tile it
                                    // stands on is cleared on the map.
                                    joined.stepQueue = new EventQueue();
                                    GameMap.getInstance().clearTileState(joined.getTileX(), joined.getTileY());
                                    int playerX = Player2.getInstance().screenX;
                                    int playerY = ((MapSprite) Player2.getInstance()).screenY;

                                    // Every follower, old and new, is sent to the player's current
                                    // position and facing; state 23 is a waiting state that update
                                    // leaves as it is.
                                    for (int slot = 1; slot < GameState.partySlots.length && GameState.partySlots[slot][0] != -1; ++slot) {
                                        GameState.partySlots[slot][1] = 0;
                                        int actorCount = ActorRegistry.getInstance().actors.size();
                                        for (int index = 0; index < actorCount; ++index) {
                                            MapSprite member;
                                            if ((member = (MapSprite) ActorRegistry.getInstance().actors.elementAt(index)) == null
                                                    || GameState.partySlots[slot][0] != member.getSpriteType()) {
                                                continue;
                                            }
                                            member.partySlot = (byte) slot;
                                            member.walkTargetX = playerX;
                                            member.walkTargetY = playerY;
                                            member.walkTargetFacing = Player2.getInstance().facing;
                                            break;
                                        }
                                    }


                                    state = 23;
                                    return;
                                }
                                // Action ids other than 1 leave state 20 in place.
                                default:
                                    return;
                            }
                        }
                        case 4: {
                            // The encounter type encounterType is zeroed before every wave. Wave ids
                            // outside 0 to 14 set up nothing but still finish the row.
                            GameState.instance.encounterType = 0;
                            short waveId;
                            if ((waveId = eventTable[currentRow][9]) == 0) {
                                GameState.instance.startBattle(waveId, (short) 7, (short) 1000, (short) 8, (short) 1000, (short) 9, (short) 1000, 1, -1, -1);
                            } else if (waveId == 1) {
                                GameState.instance.startBattle(waveId, (short) 0, (short) 1001, (short) 1, (short) 1001, (short) -1, (short) -1, 1, -1, -1);
                            } else if (waveId == 2) {
                                GameState.instance.startBattle(waveId, (short) 2, (short) 1005, (short) -1, (short) -1, (short) -1, (short) -1, 4, -1, 20);
                            } else if (waveId == 3) {
                                GameState.instance.startBattle(waveId, (short) 8, (short) 1002, (short) 9, (short) 1002, (short) 10, (short) 1002, 1, -1, -1);
                            } else if (waveId == 4) {
                                GameState.instance.startBattle(waveId, (short) 10, (short) 1002, (short) 11, (short) 1010, (short) -1, (short) -1, 1, -1, -1);
                            } else if (waveId == 5) {
                                GameState.instance.startBattle(waveId, (short) 0, (short) 1003, (short) -1, (short) -1, (short) -1, (short) -1, 1, -1, -1);
                            } else if (waveId == 6) {
                                GameState.instance.startBattle(waveId, (short) 0, (short) 1005, (short) 1, (short) 1005, (short) 2, (short) 1005, 1, -1, -1);
                            } else if (waveId == 7) {
                                GameState.instance.startBattle(waveId, (short) 4, (short) 1011, (short) -1, (short) -1, (short) -1, (short) -1, 1, -1, -1);
                            } else if (waveId == 8) {
                                GameState.instance.startBattle(waveId, (short) 6, (short) 1005, (short) 7, (short) 1005, (short) -1, (short) -1, 1, -1, -1);
                            } else if (waveId == 9) {
                                GameState.instance.startBattle(waveId, (short) 8, (short) 1007, (short) 9, (short) 1007, (short) 10, (short) 1007, 1, -1, -1);
                            } else if (waveId == 10) {
                                GameState.instance.startBattle(waveId, (short) 8, (short) 1009, (short) 9, (short) 1009, (short) -1, (short) -1, 1, -1, -1);
                            } else if (waveId == 11) {
                                GameState.instance.startBattle(waveId, (short) 9, (short) 1012, (short) -1, (short) -1, (short) -1, (short) -1, 1, -1, -1);
                            } else if (waveId == 12) {
                                GameState.instance.startBattle(waveId, (short) 2, (short) 1013, (short) -1, (short) -1, (short) -1, (short) -1, 1, -1, -1);
                            } else if (waveId == 13) {
                                GameState.instance.startBattle(waveId, (short) 3, (short) 1014, (short) -1, (short) -1, (short) -1, (short) -1, 2, 0, 40);
                            } else if (waveId == 14) {
                                GameState.instance.startBattle(waveId, (short) 6, (short) 1005, (short) 5, (short) 1015, (short) 7, (short) 1005, 2, 1, 50);
                            }

                            state = 21;
                            return;
                        }
                        case 5: {
                            short dialogSlot = eventTable[currentRow][9];
                            // Element 1 of the slot's id list picks the text in dialogs. Unlike
                            // kinds 0 and 1, dialogOpen is not set here.
                            Cursor.showText(dialogs[dialogIds[dialogSlot][1]], (short) -1);
                            state = 21;
                            return;
                        }
                        default:
                            return;
                    }
                case 21:
                    // For the listed storyProgress and map pairs, column 6 of the current row is
                    // rewritten in memory before state 30 reads it, deciding whether the party
                    // regroups. Example: at 1300 on map 11 the flag becomes 0, so state 30 only
                    // lifts the letterbox; every other listed pair sets 1. The change lasts until
                    // loadStory reads the table again.
                    switch (GameState.storyProgress) {
                        case 316:
                            if (GameState.mapId == 0) {
                                eventTable[currentRow][6] = 1;
                            }
                            break;
                        case 700:
                            if (GameState.mapId == 41) {
                                eventTable[currentRow][6] = 1;
                            }
                            break;
                        case 806:
                            if (GameState.mapId == 5) {
                                eventTable[currentRow][6] = 1;
                            }
                            break;
                        case 1008:
                            if (GameState.mapId == 8) {
                                eventTable[currentRow][6] = 1;
                            }
                            break;
                        case 1107:
                            if (GameState.mapId == 9) {
                                eventTable[currentRow][6] = 1;
                            }
                            break;
                        case 1209:
                            if (GameState.mapId == 10) {
                                eventTable[currentRow][6] = 1;
                            }
                            break;
                        case 1300:
                            if (GameState.mapId == 11) {
                                eventTable[currentRow][6] = 0;
                            }
                            break;
                        case 1306:
                            if (GameState.mapId == 11) {
                                eventTable[currentRow][6] = 1;
                            }
                            break;
                        case 1600:
                            if (GameState.mapId == 15) {
                                eventTable[currentRow][6] = 1;
                            }
                            break;
                        case 1805:
                            if (GameState.mapId == 17) {
                                eventTable[currentRow][6] = 1;
                            }
                            break;
                        case 2001:
                            if (GameState.mapId == 19) {
                                eventTable[currentRow][6] = 1;
                            }
                            break;
                        case 2100:
                            if (GameState.mapId == 21) {
                                eventTable[currentRow][6] = 1;
                            }
                            break;
                        case 2209:
                            if (GameState.mapId == 24) {
                                eventTable[currentRow][6] = 1;
                            }
                            break;
                        case 2301:
                            if (GameState.mapId == 25) {
                                eventTable[currentRow][6] = 1;
                            }
                            break;
                        case 2418:
                            if (GameState.mapId == 26) {
                                eventTable[currentRow][6] = 1;
                            }
                            break;
                        default:
                            break;
                    }
                    // Mode 0 moves storyProgress on by one, mode 1 sets its triggered flag, and
                    // mode 2 changes neither.
                    if (eventTable[currentRow][13] == 0) {
                        ++GameState.storyProgress;
                        // Example: finishing event 400 makes the id 401, which refills HP and MP
                        // of all three characters; 401 is also a chapter jump in state 0, so the
                        // refill happens before that jump runs.
                        if (GameState.storyProgress == 2517) {
                            GameState.animPhase = 0;
                            GameMap.getInstance().fadeStep = 0;
                        } else if (GameState.storyProgress == 401) {
                            Player2.getInstance().setHp(Player2.getInstance().getMaxHp());
                            Player2.getInstance().setMp(Player2.getInstance().getMaxMp());
                            SkillSprite.getInstance().setHp(SkillSprite.getInstance().getMaxHp());
                            SkillSprite.getInstance().setMp(SkillSprite.getInstance().getMaxMp());
                            HeroSprite.getInstance().setHp(HeroSprite.getInstance().getMaxHp());
                            HeroSprite.getInstance().setMp(HeroSprite.getInstance().getMaxMp());
                        }
                    } else if (eventTable[currentRow][13] == 1) {
                        triggered[eventTable[currentRow][14]] = true;
                    }

                    // Column 12 is -1 for rows with no quest; otherwise it selects a questTable
                    // row whose entries are passed on as they stand.
                    if (eventTable[currentRow][12] != -1) {
                        short questRow = eventTable[currentRow][12];

                        // Quests whose column 1 is 0 also register a story entry, before addQuest runs
                        // for every quest.
                        if (questTable[questRow][1] == 0) {
                            SkillManager.getInstance().addStoryEntry(questTable[questRow][0], questTable[questRow][2], questTable[questRow][3]);
                        }

                        SkillManager.getInstance().addQuest(questTable[questRow][0], questTable[questRow][1], questTable[questRow][2], questTable[questRow][3], questTable[questRow][4], questTable[questRow][5]);
                    }

                    // 结束时要给予奖赏...
                    if (eventTable[currentRow][7] != -1) {
                        switch (eventTable[currentRow][7]) {
                            case 100:
                                Player2.getInstance().setMoney(Player2.getInstance().getMoney() + 500);
                                break;
                            case 101:
                                Player2.getInstance().setMoney(Player2.getInstance().getMoney() + 300);
                                break;
                            case 102:
                                DataManager.getInstance().addItem((short) 1105);
                                break;
                            case 103:
                                DataManager.getInstance().addItem((short) 1115);
                                break;
                            case 104:
                                GameState.learnSkill(0, 6051);
                                break;
                            default:
                                break;
                        }
                    }

                    // The outcome is done; state 30 lifts the letterbox and regroups the party on
                    // the next frame.
                    state = 30;
                    return;
                // Advances eventId without running any outcome. applyLetterbox(false) runs after
                // eventId has already moved.
                case 24:
                    ++GameState.storyProgress;
                    state = 0;
                    applyLetterbox(false);
                    return;
                case 30: {
                    // Rows without party staging just lift the letterbox; break ends the switch
                    // and with it this frame's work.
                    if (eventTable[currentRow][6] == 0) {
                        applyLetterbox(false);
                        state = 0;
                        break;
                    }
                    // An empty slot 1 means no followers, so there is nothing to regroup.
                    if (GameState.partySlots[1][0] == -1) {
                        applyLetterbox(false);
                        state = 0;
                        return;
                    }
                    // 队伍重新跟随主角...
                    int playerX = Player2.getInstance().screenX;
                    int playerY = ((MapSprite) Player2.getInstance()).screenY;

                    for (int slot = 1; slot < GameState.partySlots.length && GameState.partySlots[slot][0] != -1; ++slot) {
                        GameState.partySlots[slot][1] = 0;
                        int actorCount = ActorRegistry.getInstance().actors.size();
                        for (int index = 0; index < actorCount; ++index) {
                            MapSprite member;
                            if ((member = (MapSprite) ActorRegistry.getInstance().actors.elementAt(index)) == null
                                    || GameState.partySlots[slot][0] != member.getSpriteType()) {
                                continue;
                            }
                            member.partySlot = (byte) slot;
                            member.walkTargetX = playerX;
                            member.walkTargetY = playerY;
                            member.walkTargetFacing = Player2.getInstance().facing;
                            break;
                        }
                    }

                    state = 31;
                    return;
                }
                default:
                    return;
            }
        } catch (Exception e) {
            // Errors are only printed; the next frame calls update as usual.
            e.printStackTrace();
        }
    }

    /**
     * 按当前事件ID查找剧情表中的行号
     */
    public final void findRow() {
        // Linear scan for the first row whose column 0 equals storyProgress; with duplicate ids
        // the earlier row wins, and an empty table leaves -1.
        currentRow = -1;
        for (short i = 0; i < rowCount; i++) {
            if (GameState.storyProgress == eventTable[i][0]) {
                currentRow = i;
                break;
            }
        }
        // The tracked ids are cleared every call and set only for a kind-3, mode-0 row on a map
        // above 0 whose sprite type is nonzero. Example: a row with role 7 and sprite type 12 sets
        // them to 7 and 12; the same row with sprite type 0 leaves both at -1.
        GameState.trackedRoleId = -1;
        GameState.trackedSpriteType = -1;
        if ((GameState.mapId > 0 && currentRow != -1) && eventTable[currentRow][1] == 3 && eventTable[currentRow][13] == 0) {
            GameState.trackedRoleId = eventTable[currentRow][4];
            GameState.trackedSpriteType = eventTable[currentRow][5];
            if (eventTable[currentRow][5] == 0) {
                GameState.trackedRoleId = -1;
                GameState.trackedSpriteType = -1;
            }
        }
    }

    /** 根据格子坐标选择目标，综合事件触发条件 */
    public final void selectTarget(int col, int row) {
        // dialogAction goes back to 0 on every call, so it is nonzero only when a service actor
        // was chosen.
        GameState.dialogAction = 0;

        target = null;

        // Takes the first registered actor standing on the given tile. With no actor there, state
        // becomes 0 even if an event was running.
        int actorCount = ActorRegistry.getInstance().actors.size();
        for (int index = 0; index < actorCount; ++index) {
            MapSprite actor;
            if ((actor = (MapSprite) ActorRegistry.getInstance().actors.elementAt(index)) != null
                    && col == actor.getTileX()
                    && row == actor.getTileY()) {
                target = actor;
                break;
            }
        }

        if (target == null) {
            state = 0;
            return;
        }

        state = 1;

        // Sprite types 2200 to 2299 are services, not story actors: after the dialog or shop
        // opens, state is set back to 0 and no row is chosen. Types in the range other than 2200
        // to 2204 and 2210 do nothing.
        if (target.getSpriteType() >= 2200
                && target.getSpriteType() <= 2299) {
            switch (target.getSpriteType()) {
                case 2200:
                    if (GameState.mapId == 41) {
                        Cursor.showDialog(dialogIds[0]);
                    } else if (GameState.mapId == 42) {
                        Cursor.showDialog(dialogIds[0]);
                    } else if (GameState.mapId == 43) {
                        Cursor.showDialog(dialogIds[0]);
                    }


                    // dialogOpen and dialogAction are set even on stages other than 41 to 43,
                    // where no dialog was shown.
                    GameState.dialogOpen = true;
                    GameState.dialogAction = 1;
                    break;
                case 2201:
                case 2202:
                case 2203:
                case 2204:
                    // Example: type 2203 uses shopStock row 2.
                    int shop = target.getSpriteType() - 2201;
                    GameState.instance.hud.openShop(shopStock[shop][0], shopStock[shop][1]);
                    break;
                // Like 2200, but with dialog slot 3 and dialogAction 2.
                case 2210:
                    if (GameState.mapId == 41) {
                        Cursor.showDialog(dialogIds[3]);
                    } else if (GameState.mapId == 42) {
                        Cursor.showDialog(dialogIds[3]);
                    } else if (GameState.mapId == 43) {
                        Cursor.showDialog(dialogIds[3]);
                    }


                    GameState.dialogOpen = true;
                    GameState.dialogAction = 2;
                    break;
                default:
                    break;
            }

            state = 0;
        } else {
            if (state == 1) {
                // 寻找合适的行...
                currentRow = -1;
                // Among rows for this actor, mode 0 picks the row whose id equals storyProgress;
                // failing that the last row with a smaller id, and if there is none, the first
                // row. Example: ids 105, 110 and 120 with storyProgress 112 give row 110
                // (after-dialog), 100 gives 105 (before-dialog) and 110 gives 110 (the event).
                // This relies on the actor's mode-0 rows being in ascending id order.
                for (short i = 0; i < rowCount; i++) {
                    // 目标是指定的...
                    if (target.getSpriteType() == eventTable[i][5]
                            && target.getRoleId() == eventTable[i][4]) {
                        if (eventTable[i][13] == 0) {
                            if (currentRow == -1) {
                                currentRow = i;
                                if (GameState.storyProgress <= eventTable[i][0]) {
                                    break;
                                }
                            } else {
                                if (GameState.storyProgress < eventTable[i][0]) {
                                    break;
                                } else if (GameState.storyProgress == eventTable[i][0]) {
                                    currentRow = i;
                                    break;
                                } else {
                                    currentRow = i;
                                }
                            }
                        } else if (eventTable[i][13] == 1) {
                            // A mode-1 row not yet triggered is taken at once; a triggered one is
                            // remembered but the scan continues, so a later matching row can
                            // replace it. A mode-2 row ends the scan as soon as it is reached.
                            if (triggered[eventTable[i][14]] == false) {
                                currentRow = i;
                                break;
                            } else {
                                currentRow = i;
                            }
                        } else if (eventTable[i][13] == 2) {

                            currentRow = i;
                            break;
                        }

                    }
                }
            }

            // Without a row the selection is dropped; otherwise state stays 1, so the next update
            // skips the trigger checks and goes straight to case 1 with this row.
            if (currentRow == -1) {
                state = 0;
            }


        }
    }

    /** 获取当前运行状态 */
    public final byte getState() {
        return state;
    }

    /** 设置运行状态 */
    public final void setState(byte state) {
        // Any byte is accepted; values with no case in update's switch fall to its default, so the
        // script stays idle until state is set again.
        this.state = state;
    }

    /** 按事件开始或结束切换黑边的状态与高度 */
    public final void applyLetterbox(boolean starting) {
        // With no story loaded there are no styles to read.
        if (eventTable == null) {
            return;
        }

        // Guards calls made while no row is current (currentRow -1) or after a reload.
        if (currentRow < 0 || currentRow >= eventTable.length) {
            return;
        }

        // Column 15 picks the style. In styles 0 to 3, bit 0 selects the starting pair (0: state 1
        // with size 0, 1: state 3 with size 10) and bit 1 selects the ending pair (0: state 2 with
        // size 10, 1: state 0 with size 0). Example: style 2 starts with state 1, size 0 and ends
        // with state 0, size 0.
        switch (eventTable[currentRow][15]) {
            case 0:
                if (starting) {
                    Cursor.letterboxState = 1;
                    Cursor.letterboxSize = 0;
                } else {
                    Cursor.letterboxState = 2;
                    Cursor.letterboxSize = 10;
                }

                return;
            case 1:
                if (starting) {
                    Cursor.letterboxState = 3;
                    Cursor.letterboxSize = 10;
                } else {
                    Cursor.letterboxState = 2;
                    Cursor.letterboxSize = 10;
                }

                return;
            case 2:
                if (starting) {
                    Cursor.letterboxState = 1;
                    Cursor.letterboxSize = 0;
                } else {
                    Cursor.letterboxState = 0;
                    Cursor.letterboxSize = 0;
                }

                return;
            case 3:
                if (starting) {
                    Cursor.letterboxState = 3;
                    Cursor.letterboxSize = 10;
                } else {
                    Cursor.letterboxState = 0;
                    Cursor.letterboxSize = 0;
                }

                return;
            // Styles 4 and 5 change the letterbox only when starting, 6 and 7 only when ending. Any other
            // value leaves it alone.
            case 4:
                if (starting) {
                    Cursor.letterboxState = 1;
                    Cursor.letterboxSize = 0;
                }

                break;
            case 5:
                if (starting) {
                    Cursor.letterboxState = 3;
                    Cursor.letterboxSize = 10;
                }
                break;
            case 6:
                if (!starting) {
                    Cursor.letterboxState = 2;
                    Cursor.letterboxSize = 10;
                }
                break;
            case 7:
                if (!starting) {
                    Cursor.letterboxState = 0;
                    Cursor.letterboxSize = 0;
                }
                break;
        }

    }

    /**
     * 读取剧情事件表
     */
    public final void loadStory(int storyId) {

        try {
            // The counts and table are cleared first, so a missing resource leaves eventTable null
            // and update skips scripts. If reading stops part-way, the table stays allocated with
            // the unread cells at 0.
            rowCount = 0;
            columnCount = 0;
            eventTable = null;
            // Example: storyId 3 reads /storydata/story_3.dat. A missing resource yields null from
            // getResourceAsStream and the first read throws, which is caught and logged below.
            InputStream input = StoryScript.class.getResourceAsStream("/storydata/story_" + storyId + ".dat");
            DataInputStream stream = new DataInputStream(input);
            // Format: row count and column count as big-endian shorts, then rowCount times
            // columnCount shorts, row by row.
            rowCount = stream.readShort();
            columnCount = stream.readShort();
            eventTable = new short[rowCount][columnCount];

            for (int i = 0; i < rowCount; ++i) {
                for (int j = 0; j < columnCount; ++j) {
                    eventTable[i][j] = stream.readShort();
                }
            }
            stream.close();
        } catch (Exception e) {

            // Failures are only logged, not rethrown, so callers see the result only through the
            // fields.
            SoundManager.logMessage("readAllData11111===" + e.toString());
        }
    }

    /**
     * 读取对话编号表
     */
    public final void loadDialogIds(int storyId) {
        try {
            // Cleared first so a missing file leaves dialogIds null.
            dialogIds = null;
            InputStream input = StoryScript.class.getResourceAsStream("/storydata/data_" + storyId + "_dialogID");
            DataInputStream stream = new DataInputStream(input);
            // Format: a short count, then for each list a short length followed by that many
            // shorts, so lists may differ in length.
            short count = stream.readShort();
            dialogIds = new short[count][];

            for (int i = 0; i < count; ++i) {
                short length = stream.readShort();
                dialogIds[i] = new short[length];

                for (int j = 0; j < length; ++j) {
                    dialogIds[i][j] = stream.readShort();
                }
            }
            stream.close();
        } catch (Exception e) {

            SoundManager.logMessage("readDialogIDData===" + e.toString());
        }
    }

    /**
     * 读取对话文本
     */
    public final void loadDialogs(int storyId) {

        try {
            dialogs = null;
            InputStream input = StoryScript.class.getResourceAsStream("/storydata/data_" + storyId + "_dialog");
            DataInputStream stream = new DataInputStream(input);
            // Format: a short count, then each text in readUTF form, a two-byte length followed by
            // modified UTF-8 bytes.
            short count = stream.readShort();
            dialogs = new String[count];

            for (int i = 0; i < count; ++i) {
                dialogs[i] = stream.readUTF();
            }
            stream.close();
        } catch (Exception e) {

            SoundManager.logMessage("readDialogDataKKKK===" + e.toString());
        }
    }


    /**
     * 读取触发区域表
     */
    public final void loadTriggerAreas(int storyId) {

        try {
            triggerAreas = null;
            InputStream input = StoryScript.class.getResourceAsStream("/storydata/data_" + storyId + "_touchoffID");
            DataInputStream stream = new DataInputStream(input);
            // Same count-and-length format as the dialog id file; areas may differ in length, but
            // kind-0 rows read four entries from theirs.
            short count = stream.readShort();
            triggerAreas = new short[count][];

            for (int i = 0; i < count; ++i) {
                short length = stream.readShort();
                triggerAreas[i] = new short[length];

                for (int j = 0; j < length; ++j) {
                    triggerAreas[i][j] = stream.readShort();
                }
            }

            stream.close();
        } catch (Exception e) {
            SoundManager.logMessage("readTouchoffID===" + e.toString());
        }
    }

    /** 停用剧情运行时状态 */
    public final void reset() {
        // Drops every loaded table so update does nothing beyond the map puzzles until the tables
        // are loaded again. The triggered and unlocked flags are kept; resetFlags clears those
        // separately.
        target = null;
        eventTable = null;
        dialogIds = null;
        dialogs = null;
        triggerAreas = null;
        state = 0;
        currentRow = 0;
    }

    /** 重置标志位数组 */
    public final void resetFlags() {
        // Fresh all-false arrays replace the old ones; any code still holding a reference to an
        // old array keeps its values.
        triggered = null;
        unlocked = null;
        triggered = new boolean[12];
        unlocked = new boolean[21];
    }
}
