package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Game canvas that also runs the main loop on its own thread. Each pass reads input for the
 * current state, repaints, then sleeps to fill an 80 ms frame. Most flags are static and are
 * shared with the other classes.
 */
public final class GameState extends Canvas implements Runnable {
   private short defaultHeight = 240;
   private boolean busy = false;
   private static MIDlet midlet = null;
   public static GameState instance = null;
   private long frameTime = 0L;
   public Thread gameThread = null;
   public static int screenWidth = 0;
   public static int screenHeight = 0;
   private static int charWidth = 0;
   public static int counter = 0;
   private static byte state = 0;
   private static byte subState = 0;
   private Image bufferImage = null;
   private static int keyState = 0;
   public static boolean inGame = false;
   public static short chapter = 0;
   public static short eventId = 0;
   public static boolean paused = false;
   public static boolean bossMode = false;
   public static short[][] actionTable = new short[4][2];
   public Cursor level;
   public static byte currentChapter = 0;
   public static boolean detailsOpen = false;
   ThingManager dialog;
   public static byte animPhase = 0;
   public static short lastKey = -1;
   public static boolean inputLocked = false;
   public static boolean aboutOpen = false;
   private static boolean confirmPending = false;
   private static boolean keyPressed = false;
   public static short dialogState = 0;
   public static byte cooldown = 0;
   private Image[] menuImages = new Image[2];
   private boolean redrawAll = true;
   public static int encounterSteps = 0;
   /**
    * Final-chapter bar limits. barLimits[i] is the live fill of stage i and also the floor of
    * stage i+1; barLimits[i+1] is the target of stage i. With the reset values 40, 90, 140, 190,
    * 240, stages 1 to 3 each start 50 above their floor and 50 below their target. Stage 0 starts
    * at 40 with a floor of 0.
    */
   private short[] barLimits = new short[]{40, 90, 140, 180, 240};
   public int levelStep = 0;
   private int barIndex = 0;
   private Image finaleImage = null;
   private short scrollY = 0;
   private static boolean endMenuOpen = false;
   private int tickCount = 0;
   public static byte activeMenuItem = 0;
   private short isMenuOpen = -1;
   private short endX = -1;
   private short equipIndex = -1;
   private short slot1Kind = -1;
   private short endY = -1;
   private short optionIndex = -1;
   public static boolean musicOn = false;
   private BetScreen commandList;
   public static boolean loadRequested = false;
   private byte menuIndex = 0;
   public static short lastEnemyIndex = 0;
   public static boolean cardSelecting = false;
   public static byte cardPhase = 0;
   public boolean soundOn = true;
   private String[] helpPages;
   private boolean exitPending;
   private boolean exitRequested;
   private boolean savedActive;
   private int hoverIndex;
   private int maxPage;
   private int pageIndex;
   private String[] wrappedLines;

   public final void run() {
      // The loop runs until gameThread is set to null. The check happens once per frame, so the
      // frame in progress still finishes.
      while(this.gameThread != null) {
         long startTime = System.currentTimeMillis();
         // Frame counter that wraps at 10000. Because 10000 is even, the odd/even alternation that
         // drives the bar drain carries on unbroken across the wrap (9999 is followed by 0).
         if (++encounterSteps >= 10000) {
            encounterSteps = 0;
         }

         stateSwitch:
         switch(state) {
         case 7:
            // help pages
            if (keyPressed && aboutOpen) {
               // Help pages. Key 18 goes back to state 7. 10/4 and 12/6 step backward or forward
               // through three texts, wrapping over 0 to 2; each step resets paging and re-wraps
               // the text at charWidth * 10. 11/2 and 13/8 page within the text, bounded to 0 to
               // maxPage.
               if (consumeKeyAndReset(18)) {
                  this.redrawAll = true;
                  keyPressed = false;
                  setState((byte)7);
               } else if (!consumeKeyAndReset(10) && !consumeKeyAndReset(4)) {
                  if (!consumeKeyAndReset(12) && !consumeKeyAndReset(6)) {
                     if (consumeKeyAndReset(11) || consumeKeyAndReset(2)) {
                        if (this.pageIndex > 0) {
                           --this.pageIndex;
                        }

                        clearKeys();
                        break;
                     }

                     if (!consumeKeyAndReset(13) && !consumeKeyAndReset(8)) {
                        break;
                     }

                     if (this.pageIndex < this.maxPage) {
                        ++this.pageIndex;
                     }
                  } else {
                     this.maxPage = 0;
                     this.pageIndex = 0;
                     ++this.hoverIndex;
                     if (this.hoverIndex > 2) {
                        this.hoverIndex = 0;
                     }

                     this.wrappedLines = Cursor.wrapText(this.helpPages[this.hoverIndex], charWidth * 10, 0);
                  }
               } else {
                  this.maxPage = 0;
                  this.pageIndex = 0;
                  --this.hoverIndex;
                  if (this.hoverIndex < 0) {
                     this.hoverIndex = 2;
                  }

                  this.wrappedLines = Cursor.wrapText(this.helpPages[this.hoverIndex], charWidth * 10, 0);
               }

               clearKeys();
               break;
            }

            // options screen
            if (confirmPending && aboutOpen) {
               // Options screen. Confirm copies savedActive and exitRequested into the live
               // settings and saves them; key 18 leaves without copying. 10/12/4/6 flip the
               // hovered setting, and 11/2 and 13/8 cycle hoverIndex over 0 to 1.
               if (consumeKeyAndReset(17) || isConfirmPressed()) {
                  this.soundOn = this.savedActive;
                  musicOn = this.exitRequested;
                  this.redrawAll = true;
                  confirmPending = false;
                  this.saveOptions();
                  setState((byte)7);
                  clearKeys();
               }

               if (!consumeKeyAndReset(10) && !consumeKeyAndReset(12) && !consumeKeyAndReset(4) && !consumeKeyAndReset(6)) {
                  if (consumeKeyAndReset(18)) {
                     this.redrawAll = true;
                     confirmPending = false;
                     setState((byte)7);
                  } else {
                     if (consumeKeyAndReset(11) || consumeKeyAndReset(2)) {
                        --this.hoverIndex;
                        if (this.hoverIndex < 0) {
                           this.hoverIndex = 1;
                        }

                        clearKeys();
                        break;
                     }

                     if (!consumeKeyAndReset(13) && !consumeKeyAndReset(8)) {
                        break;
                     }

                     ++this.hoverIndex;
                     if (this.hoverIndex > 1) {
                        this.hoverIndex = 0;
                     }
                  }

                  clearKeys();
                  break;
               }

               // hoverIndex 0 flips the saved-active copy and 1 the music copy. Any other value,
               // such as 2 left over from the help pages, flips nothing.
               switch(this.hoverIndex) {
               case 0:
                  this.savedActive = !this.savedActive;
                  break;
               case 1:
                  this.exitRequested = !this.exitRequested;
                  break;
               default:
                  break;
               }

               clearKeys();
               break;
            }

            // pause menu
            if (aboutOpen) {
               // exitPending takes precedence over any key. The counter is cleared before moving
               // to state 19.
               if (this.exitPending) {
                  lastEnemyIndex = 0;
                  setState((byte)19);
                  break;
               }

               // 17 or confirm acts on menuIndex. Key 18 first sets menuIndex to 0, so back
               // behaves like choosing entry 0. Up and down wrap over 0 to 3.
               if (!consumeKeyAndReset(17) && !isConfirmPressed()) {
                  if (consumeKeyAndReset(18)) {
                     this.menuIndex = 0;
                     this.updateMenuState();
                  } else {
                     if (consumeKeyAndReset(11) || consumeKeyAndReset(2)) {
                        --this.menuIndex;
                        if (this.menuIndex < 0) {
                           this.menuIndex = 3;
                        }

                        clearKeys();
                        break;
                     }

                     if (!consumeKeyAndReset(13) && !consumeKeyAndReset(8)) {
                        break;
                     }

                     ++this.menuIndex;
                     if (this.menuIndex > 3) {
                        this.menuIndex = 0;
                     }
                  }
               } else {
                  this.updateMenuState();
               }

               clearKeys();
               break;
            }

            if (loadRequested) {
               // The pause key is checked first; when it opens the menu, commandList is not
               // updated that frame.
               if (!aboutOpen && consumeKeyAndReset(17)) {
                  SoundManager.stopAll();
                  this.redrawAll = true;
                  aboutOpen = true;
                  this.menuIndex = 0;
                  break;
               }

               this.commandList.update();
               break;
            }

            if (activeMenuItem != 0) {
               // The pause menu cannot open during the listed transition items or while either
               // battle flag is set. The key test comes last, so the key is read only when every
               // other condition allows the menu. Settings are copied into savedActive and
               // exitRequested so the options screen edits copies.
               if (!aboutOpen && activeMenuItem != 6 && activeMenuItem != 8 && activeMenuItem != 9 && activeMenuItem != 2 && activeMenuItem != 11 && activeMenuItem != 21 && activeMenuItem != 31 && activeMenuItem != 42 && !BattleController.paused2 && !BattleController.drawingEnabled && consumeKeyAndReset(17)) {
                  this.savedActive = this.soundOn;
                  this.exitRequested = musicOn;
                  SoundManager.stopAll();
                  this.redrawAll = true;
                  aboutOpen = true;
                  this.menuIndex = 0;
                  break;
               }

               switch(activeMenuItem) {
               case 4:
                  if (paused) {
                     this.level.advanceText();
                     break;
                  }

                  // Player units update before enemy units, then the controller. While paused,
                  // only the text advances.
                  for(int i = 0; i < BattleController.playerUnits.size(); ++i) {
                     ((MapSprite)BattleController.playerUnits.elementAt(i)).onUpdate();
                  }

                  for(int i = 0; i < BattleController.enemyUnits.size(); ++i) {
                     ((MapSprite)BattleController.enemyUnits.elementAt(i)).onUpdate();
                  }

                  BattleController.getInstance().update();
                  break;
               case 5:
                  // Track 4 starts only on the first frame. The battle finishes on the 21st frame,
                  // about 1.7 s at 80 ms a frame.
                  if (lastEnemyIndex == 0) {
                     SoundManager.playTrack(4, 1);
                  }

                  if (++lastEnemyIndex > 20) {
                     BattleController.getInstance();
                     BattleController.finishBattle();
                     lastEnemyIndex = 0;
                     activeMenuItem = 6;
                  }

                  clearKeys();
                  break;
               case 6:
                  ++lastEnemyIndex;
                  break;
               case 11: {
                  // The count is read after startLevel, so the loop covers the actor list as it
                  // stands after the restart.
                  this.startLevel();
                  int count = ActorRegistry.getInstance().actors.size();

                  for(int i = 0; i < count; ++i) {
                     MapSprite sprite;
                     // Sprites matching one of three stored (roleId, spriteType) pairs are stopped
                     // and hidden: isMenuOpen/slot1Kind, endX/endY and equipIndex/optionIndex.
                     // After that, fixed chapter and eventId pairs set up particular sprites. Null
                     // entries are skipped.
                     if ((sprite = (MapSprite)ActorRegistry.getInstance().actors.elementAt(i)) != null && sprite.getRoleId() == this.isMenuOpen && sprite.getSpriteType() == this.slot1Kind) {
                        sprite.stopped = true;
                        sprite.setVisible(false);
                     }

                     if (sprite != null && sprite.getRoleId() == this.endX && sprite.getSpriteType() == this.endY) {
                        sprite.stopped = true;
                        sprite.setVisible(false);
                     }

                     if (sprite != null && sprite.getRoleId() == this.equipIndex && sprite.getSpriteType() == this.optionIndex) {
                        sprite.stopped = true;
                        sprite.setVisible(false);
                     }

                     if (sprite != null && sprite.getSpriteType() == 1005 && sprite.getRoleId() == 2 && chapter == 0 && eventId == 309) {
                        sprite.setVisible(true);
                        sprite.setFacing((byte)2);
                        sprite.setMode(0);
                     }

                     if (sprite != null && sprite.getSpriteType() == 1002 && sprite.getRoleId() == 8 && chapter == 8 && eventId == 1003) {
                        sprite.setVisible(true);
                        sprite.setTileAndRefresh(31, 4);
                        sprite.setFacing((byte)3);
                        sprite.setMode(0);
                     }

                     if (sprite != null && sprite.getSpriteType() == 1002 && sprite.getRoleId() == 9 && chapter == 8 && eventId == 1003) {
                        sprite.setVisible(true);
                        sprite.setTileAndRefresh(33, 4);
                        sprite.setFacing((byte)3);
                        sprite.setMode(0);
                     }

                     if (sprite != null && sprite.getSpriteType() == 1002 && sprite.getRoleId() == 10) {
                        if (chapter == 8 && eventId == 1003) {
                           sprite.setVisible(true);
                           sprite.setTileAndRefresh(34, 5);
                           sprite.setFacing((byte)3);
                           sprite.setMode(0);
                        } else if (chapter == 9 && eventId == 1103) {
                           sprite.setVisible(true);
                           sprite.setMode(0);
                        }
                     }

                     if (sprite != null && sprite.getSpriteType() == 1002 && sprite.getRoleId() == 11 && chapter == 8 && eventId == 1003) {
                        sprite.setVisible(true);
                        sprite.setTileAndRefresh(34, 7);
                        sprite.setFacing((byte)3);
                        sprite.setMode(0);
                     }

                     if (sprite != null && sprite.getSpriteType() == 1010 && sprite.getRoleId() == 11 && chapter == 9 && eventId == 1103) {
                        sprite.setVisible(true);
                        sprite.setMode(0);
                     }

                     if (sprite != null && sprite.getSpriteType() == 1005 && sprite.getRoleId() <= 3 && chapter == 14 && eventId == 1501) {
                        sprite.setVisible(false);
                        sprite.setMode(0);
                     }

                     if (sprite != null && sprite.getSpriteType() == 1011 && sprite.getRoleId() == 4 && chapter == 14 && eventId == 1503) {
                        sprite.setVisible(true);
                        sprite.setTileAndRefresh(20, 14);
                        sprite.setFacing((byte)1);
                        sprite.setMode(0);
                     }

                     if (sprite != null && sprite.getSpriteType() == 1012 && sprite.getRoleId() == 9 && chapter == 26 && eventId == 2403) {
                        sprite.setVisible(false);
                        sprite.setMode(0);
                     }

                     if (sprite != null && sprite.getSpriteType() == 1013 && sprite.getRoleId() == 2 && chapter == 29 && eventId == 2503) {
                        sprite.setVisible(true);
                        sprite.setMode(0);
                     }

                     if (sprite != null && sprite.getSpriteType() == 1009 && sprite.getRoleId() <= 1 && chapter == 29 && eventId == 2503) {
                        sprite.setVisible(false);
                        sprite.setMode(0);
                     }

                     if (sprite != null && sprite.getSpriteType() == 1015 && sprite.getRoleId() == 5 && chapter == 44) {
                        sprite.setVisible(true);
                        sprite.setFacing((byte)1);
                        sprite.setMode(0);
                     }
                  }

                  GameMap.getInstance();
                  GameMap.clearEffects();
                  activeMenuItem = 0;
                  lastEnemyIndex = 0;
                  clearKeys();
                  System.gc();
                  dispatchKey();
                  break;
               }
               case 20:
                  if (lastEnemyIndex == 0) {
                     SoundManager.stopAll();
                  }

                  // lastEnemyIndex counts frames for the teardown. Frame 0 stops sound, 12
                  // finishes the battle, 16 resets tiles and 20 releases actors, each followed by
                  // gc so the freeing is spread over several frames. Wrapping from 100 back to 30
                  // keeps the counter above 25 and past every teardown step, so none of them
                  // repeats while waiting for confirm.
                  if (++lastEnemyIndex >= 100) {
                     lastEnemyIndex = 30;
                  }

                  if (lastEnemyIndex == 12) {
                     BattleController.getInstance();
                     BattleController.finishBattle();
                     System.gc();
                  }

                  if (lastEnemyIndex == 16) {
                     GameMap.getInstance().resetTiles();
                     System.gc();
                  }

                  if (lastEnemyIndex == 20) {
                     ActorRegistry.getInstance().releaseAll();
                     System.gc();
                  }

                  if (lastEnemyIndex > 25 && isConfirmPressed()) {
                     aboutOpen = false;
                     inGame = false;
                     BattleController.paused = false;
                     // Menu images are reloaded before returning to state 6.
                     this.menuImages[0] = SoundManager.loadImage("/Prodata/menu1.gxz");
                     this.menuImages[1] = SoundManager.loadImage("/Prodata/menu2.gxz");
                     System.gc();
                     activeMenuItem = 0;
                     lastEnemyIndex = 0;
                     setState((byte)6);
                     clearKeys();
                  }
                  break;
               case 30:
                  // Sound stops here, and the battle finish and level restart in case 31 run on
                  // the next frame.
                  SoundManager.stopAll();
                  activeMenuItem = 31;
                  lastEnemyIndex = 0;
                  break;
               case 31: {
                  BattleController.getInstance();
                  BattleController.finishBattle();
                  this.startLevel();
                  int count = ActorRegistry.getInstance().actors.size();

                  for(int i = 0; i < count; ++i) {
                     MapSprite sprite;
                     // The cast to ChaseEnemy is made only when the stored type is within 1000 to
                     // 1009; other types are left alone.
                     if ((sprite = (MapSprite)ActorRegistry.getInstance().actors.elementAt(i)) != null && sprite.getRoleId() == this.isMenuOpen && sprite.getSpriteType() == this.slot1Kind && this.slot1Kind >= 1000 && this.slot1Kind <= 1009) {
                        ((ChaseEnemy)sprite).stunTicks = 30;
                     }

                     if (sprite != null && sprite.getRoleId() == this.endX && sprite.getSpriteType() == this.endY && this.endY >= 1000 && this.endY <= 1009) {
                        ((ChaseEnemy)sprite).stunTicks = 30;
                     }

                     if (sprite != null && sprite.getRoleId() == this.equipIndex && sprite.getSpriteType() == this.optionIndex && this.optionIndex >= 1000 && this.optionIndex <= 1009) {
                        ((ChaseEnemy)sprite).stunTicks = 30;
                     }

                     if (sprite != null && sprite.getSpriteType() == 1015 && sprite.getRoleId() == 5 && chapter == 44) {
                        sprite.setVisible(true);
                        sprite.setFacing((byte)1);
                        sprite.setMode(0);
                     }
                  }

                  GameMap.getInstance();
                  GameMap.clearEffects();
                  System.gc();
                  activeMenuItem = 0;
                  lastEnemyIndex = 0;
                  clearKeys();
                  dispatchKey();
                  break;
               }
               case 100:
                  // The battle starts after 17 frames, about 1.4 s.
                  if (++lastEnemyIndex > 16) {
                     activeMenuItem = 4;
                     lastEnemyIndex = 0;
                  }
                  break;
               default:
                  break;
               }
               break;
            }

            // final chapter: bar-filling sequence
            if (chapter == 29 && eventId >= 2519) {
               if (!aboutOpen && consumeKeyAndReset(17)) {
                  this.redrawAll = true;
                  aboutOpen = true;
                  this.menuIndex = 0;
                  break;
               }

               // Steps that end with "break stateSwitch" skip the normal subState update below.
               // The waiting steps -2, 2, 5, 8 and 11 end with a plain break, as do step 12 and
               // unknown steps, so the script and actors keep updating while those steps wait for
               // eventId to change.
               switch(this.levelStep) {
               // Failure path: step -1 waits for animPhase 2, then sets eventId 2520. Step -2
               // waits for eventId 2521, then leaves for state 19.
               case -2:
                  if (eventId == 2521) {
                     lastEnemyIndex = 0;
                     setState((byte)19);
                     clearKeys();
                     break stateSwitch;
                  }
                  break;
               case -1:
                  if (animPhase == 2) {
                     eventId = 2520;
                     this.levelStep = -2;
                  }
                  break stateSwitch;
               case 0:
                  this.barIndex = 0;
                  // Worked numbers: the drain is 5 per two 80 ms frames, about 31 units a second,
                  // so holding level needs about 6 presses a second. At most one press counts per
                  // frame, so the best net gain is about 31 a second and a 50-unit stage takes at
                  // least 1.6 s.
                  if (isConfirmPressed()) {
                     clearKeys();
                     this.barLimits[this.barIndex] += 5;
                  } else if (encounterSteps % 2 == 0) {
                     this.barLimits[this.barIndex] -= 5;
                  }

                  if (this.barLimits[this.barIndex] <= 0) {
                     this.levelStep = -1;
                     this.barLimits[this.barIndex] = 0;
                     animPhase = 1;
                     GameMap.getInstance().fadeStep = 0;
                     break stateSwitch;
                  }

                  // The fill is clamped to the target, so stage i ends with barLimits[i] equal to
                  // barLimits[i+1]. The reset at the following wait step undoes this.
                  if (this.barLimits[this.barIndex] >= this.barLimits[this.barIndex + 1]) {
                     this.finaleImage = SoundManager.loadImage("/Prodata/last1.gxz");
                     this.levelStep = 1;
                     this.barLimits[this.barIndex] = this.barLimits[this.barIndex + 1];
                     animPhase = 3;
                     GameMap.getInstance().fadeStep = 0;
                  }
                  break stateSwitch;
               case 1:
                  if (animPhase == 5) {
                     eventId = 2522;
                     this.levelStep = 2;
                  }
                  break stateSwitch;
               case 2:
                  if (eventId == 2523) {
                     this.levelStep = 13;
                     animPhase = 8;
                     GameMap.getInstance().fadeStep = 0;
                     // Restore the limits the last stage overwrote, so the next stage gets its own
                     // start, floor and target again.
                     this.barLimits[0] = 40;
                     this.barLimits[1] = 90;
                     this.barLimits[2] = 140;
                     this.barLimits[3] = 190;
                     this.barLimits[4] = 240;
                     break stateSwitch;
                  }
                  break;
               case 3:
                  this.barIndex = 1;
                  if (isConfirmPressed()) {
                     clearKeys();
                     this.barLimits[this.barIndex] += 5;
                  } else if (encounterSteps % 2 == 0) {
                     this.barLimits[this.barIndex] -= 5;
                  }

                  if (this.barLimits[this.barIndex] <= this.barLimits[this.barIndex - 1]) {
                     this.levelStep = -1;
                     this.barLimits[this.barIndex] = this.barLimits[this.barIndex - 1];
                     animPhase = 1;
                     GameMap.getInstance().fadeStep = 0;
                     break stateSwitch;
                  }

                  if (this.barLimits[this.barIndex] >= this.barLimits[this.barIndex + 1]) {
                     this.levelStep = 4;
                     this.barLimits[this.barIndex] = this.barLimits[this.barIndex + 1];
                     animPhase = 3;
                     GameMap.getInstance().fadeStep = 0;
                  }
                  break stateSwitch;
               case 4:
                  if (animPhase == 5) {
                     eventId = 2524;
                     this.levelStep = 5;
                  }
                  break stateSwitch;
               case 5:
                  if (eventId == 2525) {
                     this.levelStep = 14;
                     animPhase = 8;
                     GameMap.getInstance().fadeStep = 0;
                     this.barLimits[0] = 40;
                     this.barLimits[1] = 90;
                     this.barLimits[2] = 140;
                     this.barLimits[3] = 190;
                     this.barLimits[4] = 240;
                     break stateSwitch;
                  }
                  break;
               case 6:
                  this.barIndex = 2;
                  if (isConfirmPressed()) {
                     clearKeys();
                     this.barLimits[this.barIndex] += 5;
                  } else if (encounterSteps % 2 == 0) {
                     this.barLimits[this.barIndex] -= 5;
                  }

                  if (this.barLimits[this.barIndex] <= this.barLimits[this.barIndex - 1]) {
                     this.levelStep = -1;
                     this.barLimits[this.barIndex] = this.barLimits[this.barIndex - 1];
                     animPhase = 1;
                     GameMap.getInstance().fadeStep = 0;
                     break stateSwitch;
                  }

                  if (this.barLimits[this.barIndex] >= this.barLimits[this.barIndex + 1]) {
                     this.finaleImage = SoundManager.loadImage("/Prodata/last2.gxz");
                     this.levelStep = 7;
                     this.barLimits[this.barIndex] = this.barLimits[this.barIndex + 1];
                     animPhase = 3;
                     GameMap.getInstance().fadeStep = 0;
                  }
                  break stateSwitch;
               case 7:
                  if (animPhase == 5) {
                     eventId = 2526;
                     this.levelStep = 8;
                  }
                  break stateSwitch;
               case 8:
                  if (eventId == 2527) {
                     this.levelStep = 15;
                     animPhase = 8;
                     GameMap.getInstance().fadeStep = 0;
                     this.barLimits[0] = 40;
                     this.barLimits[1] = 90;
                     this.barLimits[2] = 140;
                     this.barLimits[3] = 190;
                     this.barLimits[4] = 240;
                     break stateSwitch;
                  }
                  break;
               case 9:
                  this.barIndex = 3;
                  if (isConfirmPressed()) {
                     clearKeys();
                     this.barLimits[this.barIndex] += 5;
                  } else if (encounterSteps % 2 == 0) {
                     this.barLimits[this.barIndex] -= 5;
                  }

                  if (this.barLimits[this.barIndex] <= this.barLimits[this.barIndex - 1]) {
                     this.levelStep = -1;
                     this.barLimits[this.barIndex] = this.barLimits[this.barIndex - 1];
                     animPhase = 1;
                     GameMap.getInstance().fadeStep = 0;
                     break stateSwitch;
                  }

                  // The last stage switches animPhase to 6 and then waits for 7, where the earlier
                  // stages use 3 and 5.
                  if (this.barLimits[this.barIndex] >= this.barLimits[this.barIndex + 1]) {
                     this.levelStep = 10;
                     this.barLimits[this.barIndex] = this.barLimits[this.barIndex + 1];
                     animPhase = 6;
                     GameMap.getInstance().fadeStep = 0;
                  }
                  break stateSwitch;
               case 10:
                  if (animPhase == 7) {
                     eventId = 2528;
                     this.levelStep = 11;
                  }
                  break stateSwitch;
               case 11:
                  // Drop the finale image and start scrollY just below the screen (screenHeight +
                  // 5) before moving to state 14.
                  if (eventId == 2529) {
                     this.levelStep = 12;
                     this.finaleImage = null;
                     this.scrollY = (short)(screenHeight + 5);
                     lastEnemyIndex = 0;
                     setState((byte)14);
                     break stateSwitch;
                  }
                  break;
               case 13:
                  if (animPhase == 0) {
                     this.levelStep = 3;
                     GameMap.getInstance().fadeStep = 0;
                  }
                  break stateSwitch;
               case 14:
                  if (animPhase == 0) {
                     this.levelStep = 6;
                     GameMap.getInstance().fadeStep = 0;
                  }
                  break stateSwitch;
               case 15:
                  if (animPhase == 0) {
                     this.levelStep = 9;
                     GameMap.getInstance().fadeStep = 0;
                  }
                  break stateSwitch;
               default:
                  break;
               }
            }

            switch(subState) {
            case 0:
            case 4:
               if (!aboutOpen && !inputLocked && consumeKeyAndReset(17)) {
                  this.savedActive = this.soundOn;
                  this.exitRequested = musicOn;
                  SoundManager.stopAll();
                  this.redrawAll = true;
                  aboutOpen = true;
                  this.menuIndex = 0;
                  break;
               }

               // Nothing in this block runs while cooldown is above 0, and this loop never
               // decrements it.
               if (cooldown <= 0) {
                  if (Cursor.cursorState != 1 && Cursor.cursorState != 2) {
                     // currentChapter runs screen fades. 1 starts animPhase 6 with fadeStep at the
                     // last colour; 2 waits for animPhase 4 and then clears. 3 starts animPhase 7
                     // from step 0; 4 waits until fadeStep reaches fadeOutColors.length and then
                     // switches to state 9.
                     switch(currentChapter) {
                     case 1:
                        animPhase = 6;
                        GameMap.getInstance().fadeStep = GameMap.getInstance().fadeOutColors.length - 1;
                        currentChapter = 2;
                        break;
                     case 2:
                        if (animPhase == 4) {
                           GameMap.getInstance().fadeStep = 0;
                           animPhase = 0;
                           currentChapter = 0;
                        }
                        break;
                     case 3:
                        animPhase = 7;
                        GameMap.getInstance().fadeStep = 0;
                        currentChapter = 4;
                        break;
                     case 4:
                        if (GameMap.getInstance().fadeStep >= GameMap.getInstance().fadeOutColors.length) {
                           GameMap.getInstance().fadeStep = 0;
                           animPhase = 0;
                           currentChapter = 0;
                           setState((byte)9);
                        }
                        break;
                     default:
                        // The first flag that is true wins, so only one of these updates runs per
                        // frame.
                        if (inputLocked) {
                           this.level.update2();
                        } else if (paused) {
                           this.level.advanceText();
                        } else if (bossMode) {
                           this.level.updateSequence();
                        } else if (detailsOpen) {
                           this.level.update();
                        } else if (cardSelecting) {
                           switch(cardPhase) {
                           case 1:
                              if (lastEnemyIndex == 0) {
                                 // Runs only on the first frame of phase 1, walking the table
                                 // backwards. Rows with -1 in column 0 are skipped. Codes 0 to 3
                                 // pick which of four singletons has its current and max values
                                 // written back through its setters; other codes do nothing.
                                 for(int i = actionTable.length - 1; i >= 0; --i) {
                                    if (actionTable[i][0] != -1) {
                                       switch(actionTable[i][0]) {
                                       case 0:
                                          Player2.getInstance().setCurrent(Player2.getInstance().getCurrent());
                                          Player2.getInstance().setMax(Player2.getInstance().getMax());
                                          break;
                                       case 1:
                                          SkillSprite.getInstance().setCurrent(SkillSprite.getInstance().getCurrent());
                                          SkillSprite.getInstance().setMax(SkillSprite.getInstance().getMax());
                                          break;
                                       case 2:
                                          PlayerSkills.getInstance().setCurrent(PlayerSkills.getInstance().getCurrent());
                                          PlayerSkills.getInstance().setMax(PlayerSkills.getInstance().getMax());
                                          break;
                                       case 3:
                                          HeroSprite.getInstance().setCurrent(HeroSprite.getInstance().getCurrent());
                                          HeroSprite.getInstance().setMax(HeroSprite.getInstance().getMax());
                                          break;
                                       default:
                                          break;
                                       }
                                    }
                                 }
                              }

                              // Phase 1 lasts two frames, then moves to phase 2 with an idle timer
                              // of 1.
                              if (++lastEnemyIndex >= 2) {
                                 lastEnemyIndex = 0;
                                 cardPhase = 2;
                                 this.setIdleTimer(1);
                                 clearKeys();
                              }
                              break;
                           default:
                              break;
                           }
                        } else {
                           // advance the script once every listed action is done
                           if (StoryScript.getInstance().getState() >= 5 && StoryScript.getInstance().getState() <= 7) {
                              boolean allDone = true;

                              for(int i = 0; i < actionTable.length && actionTable[i][0] != -1; ++i) {
                                 if (actionTable[i][1] == 0) {
                                    allDone = false;
                                    break;
                                 }
                              }

                              if (allDone) {
                                 for(int i = 0; i < actionTable.length && actionTable[i][0] != -1; ++i) {
                                    actionTable[i][1] = 0;
                                 }

                                 switch(StoryScript.getInstance().getState()) {
                                 case 5:
                                    StoryScript.getInstance().setState((byte)8);
                                    break;
                                 case 6:
                                    StoryScript.getInstance().setState((byte)9);
                                    break;
                                 case 7:
                                    StoryScript.getInstance().setState((byte)10);
                                    break;
                                 default:
                                    break;
                                 }
                              }
                           } else if (StoryScript.getInstance().getState() == 23 || StoryScript.getInstance().getState() == 31) {
                              boolean allDone = true;

                              // The check starts at row 1, so row 0's flag is not required for
                              // states 23 and 31, though it is still cleared below. A -1 in row 0
                              // does not end this check.
                              for(int i = 1; i < actionTable.length && actionTable[i][0] != -1; ++i) {
                                 if (actionTable[i][1] == 0) {
                                    allDone = false;
                                    break;
                                 }
                              }

                              if (allDone) {
                                 for(int i = 0; i < actionTable.length && actionTable[i][0] != -1; ++i) {
                                    actionTable[i][1] = 0;
                                 }

                                 if (StoryScript.getInstance().getState() == 23) {
                                    StoryScript.getInstance().setState((byte)21);
                                 } else if (StoryScript.getInstance().getState() == 31) {
                                    StoryScript.getInstance().setState((byte)0);
                                    StoryScript.getInstance().applyOutcome(false);
                                 }
                              }
                           }

                           // Key 18, when input is allowed, opens the command menu. It resets the
                           // selection, moves to subState 4 and sets inputLocked, so on later
                           // frames the update2 branch runs and the pause key is ignored.
                           if (consumeKeyAndReset(18) && isInputAllowed()) {
                              this.level.resetSelection();
                              this.level.resetHighlight();
                              this.level.resetScroll();
                              subState = 4;
                              Cursor.setMode((byte)0);
                              inputLocked = true;
                           }

                           ActorRegistry.getInstance().updateAll();
                           // updateThings is static; dialog only decides whether it is called.
                           if (this.dialog != null) {
                              ThingManager.updateThings();
                           }

                           StoryScript.getInstance().update();
                           openStageScene();
                           // state is read after the script update, so a switch to 9 made this
                           // frame stops the music at once. Otherwise the chapter 44 or chapter 1
                           // track is requested every frame with -1.
                           if (state == 9) {
                              SoundManager.stopAll();
                           } else if (chapter == 44) {
                              SoundManager.playTrack(1, -1);
                           } else if (chapter == 1) {
                              SoundManager.playTrack(2, -1);
                           }
                        }
                        break;
                     }
                  } else {
                     Cursor.toggleFade();
                  }
               }
               break;
            default:
               break;
            }
            break;
         case 14:
            // help pages
            if (keyPressed && endMenuOpen) {
               // In state 14, back only closes the help pages; the state is unchanged.
               if (consumeKeyAndReset(18)) {
                  keyPressed = false;
               } else if (!consumeKeyAndReset(10) && !consumeKeyAndReset(4)) {
                  if (!consumeKeyAndReset(12) && !consumeKeyAndReset(6)) {
                     if (consumeKeyAndReset(11) || consumeKeyAndReset(2)) {
                        if (this.pageIndex > 0) {
                           --this.pageIndex;
                        }

                        clearKeys();
                        break;
                     }

                     if (!consumeKeyAndReset(13) && !consumeKeyAndReset(8)) {
                        break;
                     }

                     if (this.pageIndex < this.maxPage) {
                        ++this.pageIndex;
                     }
                  } else {
                     this.maxPage = 0;
                     this.pageIndex = 0;
                     ++this.hoverIndex;
                     if (this.hoverIndex > 2) {
                        this.hoverIndex = 0;
                     }

                     this.wrappedLines = Cursor.wrapText(this.helpPages[this.hoverIndex], charWidth * 10, 0);
                  }
               } else {
                  this.maxPage = 0;
                  this.pageIndex = 0;
                  --this.hoverIndex;
                  if (this.hoverIndex < 0) {
                     this.hoverIndex = 2;
                  }

                  this.wrappedLines = Cursor.wrapText(this.helpPages[this.hoverIndex], charWidth * 10, 0);
               }

               clearKeys();
               break;
            }

            // options screen
            if (confirmPending && endMenuOpen) {
               if (consumeKeyAndReset(17) || isConfirmPressed()) {
                  this.soundOn = this.savedActive;
                  musicOn = this.exitRequested;
                  this.redrawAll = true;
                  confirmPending = false;
                  this.saveOptions();
                  setState((byte)7);
                  clearKeys();
               }

               if (!consumeKeyAndReset(10) && !consumeKeyAndReset(12) && !consumeKeyAndReset(4) && !consumeKeyAndReset(6)) {
                  if (consumeKeyAndReset(18)) {
                     confirmPending = false;
                  } else {
                     if (consumeKeyAndReset(11) || consumeKeyAndReset(2)) {
                        --this.hoverIndex;
                        if (this.hoverIndex < 0) {
                           this.hoverIndex = 1;
                        }

                        clearKeys();
                        break;
                     }

                     if (!consumeKeyAndReset(13) && !consumeKeyAndReset(8)) {
                        break;
                     }

                     ++this.hoverIndex;
                     if (this.hoverIndex > 1) {
                        this.hoverIndex = 0;
                     }
                  }

                  clearKeys();
                  break;
               }

               switch(this.hoverIndex) {
               case 0:
                  this.savedActive = !this.savedActive;
                  break;
               case 1:
                  this.exitRequested = !this.exitRequested;
                  break;
               default:
                  break;
               }

               clearKeys();
               break;
            }

            if (endMenuOpen) {
               if (this.exitPending) {
                  lastEnemyIndex = 0;
                  setState((byte)19);
                  break;
               }

               if (!consumeKeyAndReset(17) && !isConfirmPressed()) {
                  if (consumeKeyAndReset(18)) {
                     this.menuIndex = 0;
                     this.updateMenuState();
                  } else {
                     if (consumeKeyAndReset(11) || consumeKeyAndReset(2)) {
                        --this.menuIndex;
                        // Here the menu index is clamped to 0 to 3 instead of wrapping as it does
                        // in state 7.
                        if (this.menuIndex < 0) {
                           this.menuIndex = 0;
                        }

                        clearKeys();
                        break;
                     }

                     if (!consumeKeyAndReset(13) && !consumeKeyAndReset(8)) {
                        break;
                     }

                     ++this.menuIndex;
                     if (this.menuIndex > 3) {
                        this.menuIndex = 3;
                     }
                  }
               } else {
                  this.updateMenuState();
               }

               clearKeys();
            }
            break;
         default:
            break;
         }

         // serviceRepaints blocks until paint returns, so the frame time measured below includes
         // drawing.
         repaint();
         serviceRepaints();
         // keep each frame at about 80 ms
         this.frameTime = System.currentTimeMillis() - startTime;

         // Sleep only for what is left of 80 ms, about 12.5 frames a second. A frame over budget
         // gets no sleep, so the game slows down rather than skipping frames. An interrupt is
         // swallowed; only clearing gameThread ends the loop.
         try {
            if (this.frameTime < 80L) {
               Thread.sleep(80L - this.frameTime);
            }
         } catch (Exception e) {
         }
      }

   }

}
