package unnamed;

/**
 * Loads one stage per run. The outer loop body sets stopped at the end of its single pass, so the
 * thread then ends. An exception is printed and also ends the thread, leaving stopped false.
 */
final class GameLoopThread extends Thread {

    private final GameState engine;

    GameLoopThread(GameState engine) {
        this.engine = engine;
    }

    @Override
    public final void run() {
        try {
            GameState game = this.engine;
            game.stopped = false;

            while (!game.stopped) {
                // Phase 1 is a new game: every actor slot is cleared to -1, and only slot 0 gets
                // kind 0 (the player).
                if (game.nextPhase == 1) {
                    game.phaseState = 1;
                    GameState.currentStage = 0;
                    GameState.elapsed = 0;

                    for (int i = 0; i < GameState.stageFlags.length; i++) {
                        GameState.stageFlags[i][0] = -1;
                        GameState.stageFlags[i][1] = 0;
                    }

                    GameState.stageFlags[0][0] = 0;
                    game.loadedQuests = true;
                    game.loadedNpc = true;
                    game.loadedThings = true;
                    game.loadedMap = true;
                    // loadStep rises from 5 to 130 through the load, so its value shows how far
                    // loading got.
                    GameState.loadStep = 5;
                    GameState.initStage(game);
                    StoryScript.getInstance().resetFlags();
                    SlotTable.getInstance().reset();
                    game.prepareTransition();
                    GameState.runLoadTasks();
                    GameState.loadStep = 10;
                } else if (game.nextPhase == 2) {
                    game.loadBattleAssets();
                    // The exit is computed from the old currentStage, so it must run before
                    // currentStage is replaced on the next line.
                    GameState.startTransition(GameState.currentStage, (short) GameState.computeExitX(game), (short) GameState.computeExitY(game), (short) GameState.computeExitStage(game));
                    GameState.currentStage = GameState.nextStageTable[0];
                    GameState.loadStep = 5;
                    game.fadeOut();
                    game.startBattleScene();
                    GameState.finishStageSetup();
                    GameState.loadStep = 10;
                } else {
                    // Any phase other than 1 or 2 goes straight to the next stage, and only phase
                    // 0 runs the stage start-up further down.
                    GameState.currentStage = GameState.nextStageTable[0];
                }

                GameState.sceneRunner.reset();
                GameState.pendingData = null;
                // The list is emptied before the reference is dropped, so any other holder of it
                // sees it empty too.
                if (GameState.pendingList != null) {
                    GameState.pendingList.removeAllElements();
                }

                GameState.pendingList = null;
                GameState.loadStep = 20;
                ActorRegistry.getInstance().releaseAll();
                GameMap.getInstance().resetTiles();
                StoryScript.getInstance().reset();
                if (game.thingManager != null) {
                    ThingManager.clearThings();
                }

                GameState.loadStep = 30;
                GameMap.getInstance().loadTileInfo();
                GameState.loadStep = 40;
                GameMap.getInstance().loadLevel((int) GameState.currentStage);
                GameState.loadStep = 50;
                GameMap.getInstance().selectFireMap(GameState.currentStage);
                GameState.loadStep = 60;
                int dataIndex;
                // A negative index means the stage has no entry of that kind, and that loading
                // step is skipped. The same rule applies to NPCs, monsters and things below.
                if ((dataIndex = GameState.findQuestIndex(GameState.currentStage)) >= 0) {
                    StoryScript.getInstance().loadStory(dataIndex);
                    StoryScript.getInstance().loadDialogIds(dataIndex);
                    StoryScript.getInstance().loadDialogs(dataIndex);
                    StoryScript.getInstance().loadTouchOffIds(dataIndex);
                }

                GameState.loadStep = 70;
                if ((dataIndex = GameState.findNpcIndex(GameState.currentStage)) >= 0) {
                    NpcData.loadNpcData(dataIndex);

                    for (int npc = 0; npc < NpcData.npcTable.length; npc++) {
                        NpcData.handleNpcEvent(npc);
                    }
                }

                GameState.loadStep = 80;
                int index;
                if ((index = GameState.findMonsterIndex(GameState.currentStage)) >= 0) {
                    MonsterTable.getInstance().spawnMonsters(index);
                }

                GameState.loadStep = 90;
                if ((dataIndex = GameState.findThingIndex(GameState.currentStage)) >= 0) {
                    // The ThingManager is only created for stages that have things; the cleanup
                    // above depends on this null check.
                    if (game.thingManager == null) {
                        game.thingManager = new ThingManager();
                    }

                    game.thingManager.loadThings(dataIndex);
                }

                GameState.loadStep = 100;
                Player2.getInstance();
                Player2.getInstance().initRole();
                // Walks the actor slots from last to first, so actors are registered in reverse
                // slot order. Column 0 holds the kind (-1 means an empty slot) and column 1 is
                // cleared on every slot.
                index = GameState.stageFlags.length - 1;

                while (true) {
                    // This runs once every slot is done: the level is entered, the shared tables
                    // are cleared, and the thread is flagged to stop.
                    if (index < 0) {
                        game.resetScreen();
                        GameState.clearFrameState();
                        GameState.loadStep = 110;
                        GameMap.getInstance().enterLevel(GameState.currentStage);
                        GameState.loadStep = 120;
                        if (game.nextPhase == 0) {
                            GameState.setInputEnabled(false);
                            GameState.stepIndex = 0;
                            GameState.stageSeq[GameState.stepIndex] = GameState.nextStageId();
                            GameState.resetStageState();
                            game.clearBattleState();
                            GameState.updateMapState();
                            game.startStage();
                        }

                        GameState.loadStep = 130;
                        NpcData.clearNpcData();
                        MonsterTable.getInstance().clear();
                        ThingManager.resetGrid();
                        game.stopped = true;
                        break;
                    }

                    GameState.stageFlags[index][1] = 0;
                    if (GameState.stageFlags[index][0] != -1) {
                        switch (GameState.stageFlags[index][0]) {
                            case 0:
                                ActorRegistry.getInstance().register(Player2.getInstance());
                                break;
                            case 1:
                                ActorRegistry.getInstance().register(SkillSprite.getInstance());
                                SkillSprite.getInstance().init(100);
                                break;
                            case 2:
                                ActorRegistry.getInstance().register(PlayerSkills.getInstance());
                                PlayerSkills.getInstance().setup(100);
                                break;
                            case 3:
                                ActorRegistry.getInstance().register(HeroSprite.getInstance());
                                HeroSprite.getInstance().enterStage(100);
                        }
                    }

                    index--;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
