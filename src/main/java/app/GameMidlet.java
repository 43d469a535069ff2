/*
 * MIDlet entry that builds one GameState on first start, restarts its thread and shows it on every
 * start, and stops that thread on pause or destroy.
 */
package app;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameState;

public class GameMidlet
  extends MIDlet {
  private GameState engine = null;

  static GameMidlet instance;
  
  public static Display display;

  public void startApp() {
    display = Display.getDisplay(this);

    // The engine is kept across pause and resume, so game state survives.
    if (engine == null) engine = new GameState(this);
    engine.startThread();
    
    display.setCurrent(engine);
    instance = this;
  }

  public void pauseApp() {
    engine.stopThread();
  }

  public void destroyApp(boolean uncond) {
    if (engine != null) {
      engine.stopThread();
      notifyDestroyed();
    }
      
    if (engine != null) {
      // loadDone is the flag the loader loop tests, so setting it lets that loop stop at its next
      // check.
      engine.loadDone = true;
      engine.loaderThread = null;
    }
  }
  

}
