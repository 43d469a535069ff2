/*
 * Loads a stage on a background thread for the GameState it was built with. loadMode 1 resets
 * party, story, skills and items for a new game, 2 restores a saved game, and any other value only
 * moves to nextScene[0]. Every mode then tears down the old map, loads tiles, level, story, NPCs,
 * monsters and things for mapId, and registers the party actors; mode 0 also saves afterwards.
 * stepCounter rises in steps of ten as each stage finishes, and loadDone is set last.
 */
package unnamed;

/**
 * Loads one stage per run. The outer loop body sets loadDone at the end of its single pass, so the
 * thread then ends. An exception is printed and also ends the thread, leaving loadDone false.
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
            game.loadDone = false;

            while (!game.loadDone) {
                if (game.loadMode == 1) {
                    game.chapterIndex = 1;
                    GameState.mapId = 0;
                    GameState.storyProgress = 0;

                    // Each party slot is {member id, second value}, with -1 marking an empty slot;
                    // after this loop every slot is empty.
                    for (int i = 0; i < GameState.partySlots.length; i++) {
                        GameState.partySlots[i][0] = -1;
                        GameState.partySlots[i][1] = 0;
                    }

                    // Slot 0 gets member 0, which the party loop below registers as Player2.
                    GameState.partySlots[0][0] = 0;
                    game.freshStartLei = true;
                    game.freshStartJing = true;
                    game.freshStartLan = true;
                    game.freshStartHuaiYu = true;
                    // stepCounter rises from 5 to 130 through the load, so its value shows how
                    // far loading got.
                    GameState.stepCounter = 5;
                    GameState.setNewGameScene(game);
                    StoryScript.getInstance().resetFlags();
                    SkillManager.getInstance().reset();
                    game.clearSkills();
                    GameState.initItems();
                    GameState.stepCounter = 10;
                } else if (game.loadMode == 2) {
                    // A saved game restores story, skills, options and inventory, and takes its
                    // position from the saved tile and facing.
                    game.loadStory();
                    // The exit is computed from the old mapId, so it must run before
                    // mapId is replaced on the next line.
                    GameState.setSceneParams(GameState.mapId, (short) GameState.getSavedTileY(game), (short) GameState.getSavedTileX(game), GameState.getSavedFacing(game));
                    GameState.mapId = GameState.nextScene[0];
                    GameState.stepCounter = 5;
                    game.loadSkills();
                    game.loadOptions();
                    GameState.loadInventory();
                    GameState.stepCounter = 10;
                } else {
                    // Mode 0 and other values skip all reset and restore work and only switch to
                    // the scene in nextScene[0].
                    GameState.mapId = GameState.nextScene[0];
                }

                // Everything from the previous map is torn down before the new one loads: block
                // targets and quad blocks, registered actors, tiles, story state and things.
                GameState.instance.reset();
                GameState.blockTargets = null;
                if (GameState.quadBlocks != null) {
                    GameState.quadBlocks.removeAllElements();
                }

                GameState.quadBlocks = null;
                GameState.stepCounter = 20;
                ActorRegistry.getInstance().releaseAll();
                GameMap.getInstance().resetTiles();
                StoryScript.getInstance().reset();
                // The thing list is cleared only when a manager exists, which happens once an
                // earlier load found thing data.
                if (game.thingManager != null) {
                    ThingManager.clearThings();
                }

                GameState.stepCounter = 30;
                // Tile info loads before the level, and the level before its fire map, each keyed
                // by mapId.
                GameMap.getInstance().loadTileInfo();
                GameState.stepCounter = 40;
                GameMap.getInstance().loadLevel(GameState.mapId);
                GameState.stepCounter = 50;
                GameMap.getInstance().selectFireMap(GameState.mapId);
                GameState.stepCounter = 60;
                int dataIndex;
                // Each DataIndex lookup gives a negative value for a map without that data, which
                // skips the block; dataIndex is reused for story, NPC and thing data.
                if ((dataIndex = GameState.storyDataIndex(GameState.mapId)) >= 0) {
                    StoryScript.getInstance().loadStory(dataIndex);
                    StoryScript.getInstance().loadDialogIds(dataIndex);
                    StoryScript.getInstance().loadDialogs(dataIndex);
                    StoryScript.getInstance().loadTriggerAreas(dataIndex);
                }

                GameState.stepCounter = 70;
                if ((dataIndex = GameState.npcDataIndex(GameState.mapId)) >= 0) {
                    NpcData.loadNpcData(dataIndex);

                    // Every row of the loaded NPC table is spawned.
                    for (int npc = 0; npc < NpcData.npcTable.length; npc++) {
                        NpcData.spawnNpc(npc);
                    }
                }

                GameState.stepCounter = 80;
                int index;
                if ((index = GameState.monsterDataIndex(GameState.mapId)) >= 0) {
                    MonsterTable.getInstance().spawnMonsters(index);
                }

                GameState.stepCounter = 90;
                if ((dataIndex = GameState.thingDataIndex(GameState.mapId)) >= 0) {
                    // The manager is created on first use and reused by later loads.
                    if (game.thingManager == null) {
                        game.thingManager = new ThingManager();
                    }

                    game.thingManager.loadThings(dataIndex);
                }

                GameState.stepCounter = 100;
                Player2.getInstance();
                Player2.getInstance().initRole();
                // Slots are walked from last to first; once index drops below 0 the finishing
                // steps run once and the loop breaks.
                index = GameState.partySlots.length - 1;

                while (true) {
                    if (index < 0) {
                        // Players are linked and the camera focused only after every party member
                        // is registered.
                        game.linkPlayers();
                        GameState.focusCamera();
                        GameState.stepCounter = 110;
                        GameMap.getInstance().loadDoorInfo(GameState.mapId);
                        GameState.stepCounter = 120;
                        // Only mode 0 autosaves, always into slot 0, named with the current
                        // timestamp.
                        if (game.loadMode == 0) {
                            GameState.storePartyState(false);
                            GameState.saveSlot = 0;
                            GameState.saveNames[GameState.saveSlot] = GameState.currentTimestamp();
                            GameState.saveGame();
                            game.saveSkills();
                            GameState.saveInventory();
                            game.saveOptions();
                        }

                        GameState.stepCounter = 130;
                        // The per-map NPC, monster and thing tables are released once their actors
                        // exist.
                        NpcData.clearNpcData();
                        MonsterTable.getInstance().clear();
                        ThingManager.resetTable();
                        game.loadDone = true;
                        break;
                    }

                    // The second value is zeroed for every slot, empty or not.
                    GameState.partySlots[index][1] = 0;
                    if (GameState.partySlots[index][0] != -1) {
                        // Member ids 0 to 3 each register one singleton actor; ids 1 to 3 also get
                        // an init call with 100, and any other id registers nothing.
                        switch (GameState.partySlots[index][0]) {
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
