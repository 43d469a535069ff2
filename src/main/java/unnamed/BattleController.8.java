package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Drawing side of the battle controller: the background, the unit sprites,
// the floating number values, the glyph overlays and the overlay screen.
public final class BattleController
{
  private static BattleController instance = null;

  public static boolean drawingEnabled = false;

  public static boolean paused2 = false;

  private Random random = new Random();

  public static Vector playerUnits = null; // of MapSprite
  // of MapSprite
  public static Vector enemyUnits = null;

  private short[] altValues = new short[4];
  private short[] healAmounts = new short[4];
  public byte phase = 0;
  /** Countdown for the floating values; nothing is shown while it is 0. */
  public short count = 0;
  public short cursorUnit = -1;
  private short actionSlot = -1;
  /**
   * Per player slot, whether a value is shown over that unit in sub-state 3 of states 10 and 12.
   */
  public boolean[] acted = new boolean[4];
  
  public short[] damage = new short[4];

  /** Per player unit: 100 picks the full badge, -100 shows the placeholder instead of a value. */
  private short[] critChance = new short[4];
  /**
   * Per enemy slot, whether a value is shown over that unit in sub-state 3 of state 10.
   */
  private boolean[] enemyActive = new boolean[4];
  private short[] damage2 = new short[4];

  /** Per enemy unit: 100 picks the full badge, -100 shows the placeholder instead of a value. */
  private short[] actionFlags = new short[4];

  private byte state = 0;
  private byte cycleIndex = 0;

  /**
   * Read by renderScore as the x of each of 9 glyph positions. A slot is skipped only when this
   * and the matching dropTable entry are both -1.
   */
  public int[] damageDealt = new int[9];
  /**
   * The y of each glyph position, paired by index with damageDealt.
   */
  public int[] dropTable = new int[9];

  /** Animation frame counter, taken modulo the sequence length. */
  private short animationFrame;
  private byte animPhase = 0; // selects the glyph sprite

  public short bonusPoints = 0;

  private boolean autoPlay = false;
  private Image backdrop;


  /** Switch state. */
  public final void setMode(byte mode)
  {
    // The state selects the branch in render; states 10 and 12 also read the sub-state.
    this.state = mode;
  }

  /** Switch sub-state. */
  public final void setSubMode(byte subMode)
  {
    this.cycleIndex = subMode;
  }

  private int randomIndex(int bound)
  {
    return Math.abs((random.nextInt() % bound));
  }

  private int rollDie(int sides)
  {
    return random.nextInt() % 6;
  }

  /**
   * Draws the scene for the current state; states without a case draw nothing. Most branches read
   * playerUnits and enemyUnits, so both must be set before those states are drawn.
   */
  public final void render(Graphics canvas)
  {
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
              // Enemies are painted after players, so they cover overlapping player sprites.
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
              
              // Single enemy value over the unit at cursorUnit, which must be a valid index into
              // the four-slot arrays and into enemyUnits.
              if (count > 0)
              {
                    // backdrop is chosen before the -100 check, so it is overwritten even when the
                    // placeholder is drawn.
                    if (actionFlags[cursorUnit] == 100)
                    {
                          backdrop = BattleHud.fullBadge;
                    }
                    else
                    {
                          backdrop = BattleHud.halfBadge;
                    }

                    if (actionFlags[cursorUnit] == -100)
                    {
                          // Values sit above the sprite: its pixelY minus its spriteHeight.
                          drawValue(canvas, null, -1, ((MapSprite) enemyUnits.elementAt(cursorUnit)).pixelX,
                                ((MapSprite) enemyUnits.elementAt(cursorUnit)).pixelY
                                      - ((MapSprite) enemyUnits.elementAt(cursorUnit)).spriteHeight);
                    }
                    else
                    {
                          drawValue(canvas, backdrop, damage2[cursorUnit],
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

              // Same as state 6 but for the player unit at actionSlot, reading critChance and
              // damage.
              if (count > 0)
              {
                    if (critChance[actionSlot] == 100)
                    {
                          backdrop = BattleHud.fullBadge;
                    }
                    else
                    {
                          backdrop = BattleHud.halfBadge;
                    }

                    if (critChance[actionSlot] == -100)
                    {
                          drawValue(canvas, null, -1, ((MapSprite) playerUnits.elementAt(actionSlot)).pixelX,
                                ((MapSprite) playerUnits.elementAt(actionSlot)).pixelY
                                      - ((MapSprite) playerUnits.elementAt(actionSlot)).spriteHeight);
                    }
                    else
                    {
                          drawValue(canvas, backdrop, damage[actionSlot], ((MapSprite) playerUnits.elementAt(actionSlot)).pixelX,
                                ((MapSprite) playerUnits.elementAt(actionSlot)).pixelY
                                      - ((MapSprite) playerUnits.elementAt(actionSlot)).spriteHeight);
                    }
              }    
          }
          break;

          case 10:
          {
              switch(cycleIndex){
              case 0: 
              {
                renderOverlay(canvas);
              }
              break;
              
              case 1 :
              {
                renderOverlay(canvas);
                renderScore(canvas);
              }
              break;
              
              case 2:
              {
                renderOverlay(canvas);
              }
              break;
              
              case 3:
              {
                  renderOverlay(canvas);
                  if (count > 0)
                  {
                      // values over the player units
                      for (short s = 0; s < 4; ++s)
                      {
                            // Only units marked in acted get a value, and a damage of 0 draws
                            // nothing.
                            if (acted[s] == true)
                            {
                                  if (critChance[s] == 100)
                                  {
                                        backdrop = BattleHud.fullBadge;
                                  }
                                  else
                                  {
                                        backdrop = BattleHud.halfBadge;
                                  }

                                  if (critChance[s] == -100)
                                  {
                                        drawValue(canvas, null, -1, ((MapSprite) playerUnits.elementAt(s)).pixelX,
                                              ((MapSprite) playerUnits.elementAt(s)).pixelY
                                                    - ((MapSprite) playerUnits.elementAt(s)).spriteHeight);
                                  }
                                  else if (damage[s] > 0)
                                  {
                                        // Unless critChance is -100, positive amounts always use
                                        // the green badge; only negative amounts use the full or
                                        // half badge.
                                        canvas.setColor(0x00FF00);
                                        drawValue(canvas, BattleHud.greenBadge, damage[s],
                                              ((MapSprite) playerUnits.elementAt(s)).pixelX, ((MapSprite) playerUnits.elementAt(s)).pixelY
                                                    - ((MapSprite) playerUnits.elementAt(s)).spriteHeight);
                                  }
                                  else if (damage[s] < 0)
                                  {
                                        drawValue(canvas, backdrop, damage[s],
                                              ((MapSprite) playerUnits.elementAt(s)).pixelX, ((MapSprite) playerUnits.elementAt(s)).pixelY
                                                    - ((MapSprite) playerUnits.elementAt(s)).spriteHeight);
                                  }
                            }
                      }

                      // values over the enemy units
                      for (short s = 0; s < 4; ++s)
                      {
                            if (enemyActive[s] == true)
                            {
                                  if (actionFlags[s] == 100)
                                  {
                                             backdrop = BattleHud.fullBadge;
                                  }
                                  else
                                  {
                                        backdrop = BattleHud.halfBadge;
                                  }
                                  
                                  if (actionFlags[s] == -100)
                                  {
                                        drawValue(canvas, null, -1, ((MapSprite) enemyUnits.elementAt(s)).pixelX,
                                              ((MapSprite) enemyUnits.elementAt(s)).pixelY
                                                    - ((MapSprite) enemyUnits.elementAt(s)).spriteHeight);
                                  }
                                  else if (!autoPlay)
                                  {
                                        drawValue(canvas, backdrop, damage2[s],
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

              // In phase 0 the glyphs go under the unit sprites when animPhase is 31 and over them
              // when it is 30.
              if(phase==0 && animPhase == 31) 
                  renderScore(canvas);
              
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
                     
              if(phase==0 && animPhase == 30) 
                  renderScore(canvas);
                
              if(count>0)
              {
                  canvas.setColor(0x00FF00);
                  // BattleHud.selectedIndex picks the player unit and must be within both the
                  // four-slot damage array and playerUnits.
                  drawValue(canvas, BattleHud.greenBadge, damage[((short) BattleHud.selectedIndex)],
                        ((MapSprite) playerUnits.elementAt(((short) BattleHud.selectedIndex))).pixelX, ((MapSprite) playerUnits.elementAt(((short) BattleHud.selectedIndex))).pixelY
                                  - ((MapSprite) playerUnits.elementAt(((short) BattleHud.selectedIndex))).spriteHeight);
              }
          }
          break;

          case 12:
          switch(cycleIndex)
          {
          case 0 :
          {
            renderOverlay(canvas);
          }
          break;
          
          case 1:
          {
            renderOverlay(canvas);
            renderScore(canvas);
          }
          break;
          
          case 2:
          {
              renderOverlay(canvas);
          }
          break;
          
          case 3:
          {
              renderOverlay(canvas);
              if (count > 0)
              {
                  // values over the player units
                  for (short idx = 0; idx < 4; ++idx)
                  {
                          // This sub-state shows values over player units only.
                          if (acted[idx] == true)
                          {
                                if (critChance[idx] == 100)
                                {
                                      backdrop = BattleHud.fullBadge;
                                }
                                else
                                {
                                      backdrop = BattleHud.halfBadge;
                                }
      
                                if (critChance[idx] == -100)
                                {
                                      drawValue(canvas, null,  -1, ((MapSprite) playerUnits.elementAt(idx)).pixelX,
                                               ((MapSprite) playerUnits.elementAt(idx)).pixelY
                                               - ((MapSprite) playerUnits.elementAt(idx)).spriteHeight);
                                }
                                else if(!autoPlay)
                                {
                                      drawValue(canvas, backdrop, damage[idx],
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

              if(phase ==0) renderScore(canvas);
          }
          break;
        }
  }

  private static void renderBackground(Graphics canvas)
  {
    // Any exception is dropped without output, so the rest of the frame is still drawn.
    try
    {
      // The clip is reset to the full screen before the buffer is copied, so a clip left by
      // earlier drawing cannot cut the background.
      canvas.setClip(0, 0, ScreenInfo.screenWidth, ScreenInfo.screenHeight);
      canvas.setFont(ScreenInfo.font);    
          canvas.drawImage(ScrollBuffer.getInstance().buffer, 0, 0, 0);
    }
    catch (Exception exception)
    {
    }
  }

  /** Draws a glyph at every set position; a set first slot is drawn alone. */
  private void renderScore(Graphics g)
  {
      for(int idx=0;idx<damageDealt.length;++idx)
      {
              // A slot counts as set when either of its two values differs from -1.
              // damageDealt[idx] is passed as x and dropTable[idx] as y.
              if(damageDealt[idx]!=-1 || dropTable[idx]!=-1 )
              {
                    if(idx==0)
                    {
                        drawGlyph(g, damageDealt[idx],dropTable[idx]);
                        break;
                    }
                    drawGlyph(g, damageDealt[idx],dropTable[idx]);
              }
      }
  }

  /** Draws the sprite chosen by animPhase at the given position. */
  private void drawGlyph(Graphics g, int x, int y)
  {
   // animPhase values without a case draw nothing. Phases 6 and 31 share sprite 40, and phases 5
   // and 40 share sprite 16.
   switch(animPhase){
   case 0:
   {
     drawFrame(g, 20, ResourceLoader.getInstance().spImage, ResourceLoader.getInstance().spSequences, ResourceLoader.getInstance().spTiles, ResourceLoader.getInstance().spPdat, x, y);
   }
   break;
   
   case 1:
   {
     drawFrame(g, 19, ResourceLoader.getInstance().spImage, ResourceLoader.getInstance().spSequences, ResourceLoader.getInstance().spTiles, ResourceLoader.getInstance().spPdat, x, y);
   }
   break;
   
   case 2:
   {
     drawFrame(g, 18, ResourceLoader.getInstance().spImage, ResourceLoader.getInstance().spSequences, ResourceLoader.getInstance().spTiles, ResourceLoader.getInstance().spPdat, x, y);
   }
   break;
   
   case 3:
   {
     drawFrame(g, 13, ResourceLoader.getInstance().spImage, ResourceLoader.getInstance().spSequences, ResourceLoader.getInstance().spTiles, ResourceLoader.getInstance().spPdat, x, y);
   }
   break;
   
   case 4:
   {
     drawFrame(g, 8, ResourceLoader.getInstance().spImage, ResourceLoader.getInstance().spSequences, ResourceLoader.getInstance().spTiles, ResourceLoader.getInstance().spPdat, x, y);
   }
   break;
   
   case 5:
   {
     drawFrame(g, 16, ResourceLoader.getInstance().spImage, ResourceLoader.getInstance().spSequences, ResourceLoader.getInstance().spTiles, ResourceLoader.getInstance().spPdat, x, y);
   }
   break;
   
   case 6:
   {
     drawFrame(g, 40, ResourceLoader.getInstance().spImage, ResourceLoader.getInstance().spSequences, ResourceLoader.getInstance().spTiles, ResourceLoader.getInstance().spPdat, x, y);
   }
   break;
   
   case 7:
   {
     drawFrame(g, 17, ResourceLoader.getInstance().spImage, ResourceLoader.getInstance().spSequences, ResourceLoader.getInstance().spTiles, ResourceLoader.getInstance().spPdat, x, y);
   }
   break;
   
   case 8:
   {
     drawFrame(g, 14, ResourceLoader.getInstance().spImage, ResourceLoader.getInstance().spSequences, ResourceLoader.getInstance().spTiles, ResourceLoader.getInstance().spPdat, x, y);
   }
   break;
   
   case 9:
   {
     drawFrame(g, 23, ResourceLoader.getInstance().spImage, ResourceLoader.getInstance().spSequences, ResourceLoader.getInstance().spTiles, ResourceLoader.getInstance().spPdat, x, y);
   }
   break;
   
   case 10:
   {
     drawFrame(g, 34, ResourceLoader.getInstance().spImage, ResourceLoader.getInstance().spSequences, ResourceLoader.getInstance().spTiles, ResourceLoader.getInstance().spPdat, x, y);
   }
   break;
   
   case 30:
   {
     drawFrame(g, 30, ResourceLoader.getInstance().spImage, ResourceLoader.getInstance().spSequences, ResourceLoader.getInstance().spTiles, ResourceLoader.getInstance().spPdat, x, y);
   }
   break;
   
   case 31:
   {
     drawFrame(g, 40, ResourceLoader.getInstance().spImage, ResourceLoader.getInstance().spSequences, ResourceLoader.getInstance().spTiles, ResourceLoader.getInstance().spPdat, x, y);
   }
   break;
   
  case 40:
   {
     drawFrame(g, 16, ResourceLoader.getInstance().spImage, ResourceLoader.getInstance().spSequences, ResourceLoader.getInstance().spTiles, ResourceLoader.getInstance().spPdat, x, y);
   }
   break;
   }
  }
  
  
  private void drawFrame(Graphics g, int spriteId, Image img, short[][] sequences, short[][] tiles, short[] pdat, int x, int y)
  {
    try
    {
      // The frame index wraps at the sequence length: with 4 frames, animationFrame 9 shows frame
      // 1. That sequence entry then picks the tile list in tiles.
      final int animFrame = (animationFrame % sequences[spriteId].length);
      GameUtil.drawSpriteList(img, g, tiles[sequences[spriteId][animFrame]], pdat, x, y, 0, false);
    }
    catch (Exception err)
    {
      // Errors such as a sprite id outside the tables are printed, and that glyph is skipped.
      err.printStackTrace();
    }
  }

  private void renderOverlay(Graphics g)
  {
      try
      {
        // Same layering as the plain scene: background, then players, then enemies.
        renderBackground(g);
        if(bonusPoints > 0)
        {
          // corners of a full-screen quad; nothing is drawn with them
          int[] xs = {0,240,240,0};
          int[] ys = {0,0,320,320};
        }
        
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

  /** Draws a number from an 11-glyph strip ending at x, or the placeholder when img is null. */
  private void drawValue(Graphics G, Image img, int value, int x, int y)
  {
    // Vertical bob from count/2. Above 6 it is 0. For 4 to 6 it is -2 to 0, drawing up to 2 px
    // lower. For 2 or 3 it lifts by 3 px, and below 2 it is 0. For example, count 9 gives 4 and a
    // bob of -2, and count 5 gives 2 and a bob of 3.
    final int bob = (count / 2) > 6 ? 0 : (count / 2) > 3 ? (count / 2) - 6 : (count / 2) > 1 ? 3 : 0;

    if (img == null)
    {
          // The placeholder is centred on x and sits above y, lifted by bob.
          G.drawImage(BattleHud.placeholder, x - (BattleHud.placeholder.getWidth() / 2), y - BattleHud.placeholder.getHeight() - bob, 0);
    }
    else
    {
        // Half the width of glyphSpan(value) glyphs, each glyph being an eleventh of the strip.
        // With a 110 px strip and a span of 3 this is (10 * 3) / 2 = 15.
        final int xTransform = ((img.getWidth() / 11) * (BattleHud.glyphSpan(value))) / 2;
        // For negative values the span is taken of the magnitude plus one more glyph, so the start
        // sits half a glyph further right than for the same positive number.
        final int xTweak = value < 0 ? ((img.getWidth() / 11) * ((BattleHud.glyphSpan(-value)) + 1)) / 2 : xTransform;
        // y is the bottom edge of the glyphs, lifted by bob.
        final int yTransform = y - img.getHeight() - bob;
        
        // Drawing starts right of x by that half width and moves left, so the number lands roughly
        // centred on x.
        int x2 = x + xTweak;
        
        Image img2 = img;
        int value2 = value;
        
        // The loop body runs once; it exists so that break can leave after zero, after the last
        // glyph, or after an exception.
        for (;;)
        {
          try
          {
            if (value2 < 0)
            {
                  // The sign is dropped here, so digits are always drawn from the magnitude.
                  value2 = -value2;
            }
            
            // Zero draws glyph 0 alone, without the eleventh glyph in front.
            if (value2 == 0)
            {
            		GameUtil.drawTransformed(G, img2, 0, 0, (img2.getWidth() / 11), img2.getHeight(), x2 - (img2.getWidth() / 11), yTransform, 0);
            		break;
            }
            
            // digits from right to left
            while (value2 > 0)
            {        
                  final int rem = value2 % 10;
                  
                  GameUtil.drawTransformed(G, img2, rem * (img2.getWidth() / 11), 0, (img2.getWidth() / 11), img2.getHeight(), x2 - (img2.getWidth() / 11), yTransform, 0);
              
                  // Each step moves one pixel less than a glyph width, so neighbouring glyphs
                  // overlap by one pixel. With 10 px glyphs and 42, the 2 starts at x2 - 10 and
                  // the 4 at x2 - 19.
                  x2 -= ((img2.getWidth() / 11) - 1);
                  
                  value2 /= 10;
            }
            
            // eleventh glyph of the strip in front of the digits
            GameUtil.drawTransformed(G, img2, 10 * (img2.getWidth() / 11), 0, (img2.getWidth() / 11), img2.getHeight(), x2 - (img2.getWidth() / 11), yTransform, 0);
            break;
          }
          catch (Exception err)
          {
              // Any exception ends the number; glyphs already drawn stay on screen.
              err.printStackTrace();
                  break;
          }
        }    
    }
  }  
}
