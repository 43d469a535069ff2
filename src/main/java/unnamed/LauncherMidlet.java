/*
 * MIDlet that builds the GameState once, starts its thread and shows it on each start, stops the
 * thread on pause, and does nothing on destroy.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class LauncherMidlet extends MIDlet
{
  private GameState engine = null;
  
  public void startApp()
  {
    Display display = Display.getDisplay(this);
    if (this.engine == null) {
      this.engine = new GameState(this);
    }
    this.engine.startThread();
    display.setCurrent(this.engine);
  }
  
  public void pauseApp()
  {
    this.engine.stopThread();
  }
  
  public void destroyApp(boolean unconditional) {}
}
