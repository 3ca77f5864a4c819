/*
 * MIDlet lifecycle that creates one shared GameCanvas on first start and sets its exit flag when
 * the app is destroyed.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GhostRider extends MIDlet
{
  boolean firstStart = true;
  static public GameCanvas engine;

  public void startApp() throws MIDletStateChangeException
  {
    // startApp also runs on each resume after a pause, so this flag keeps one engine.
    if (firstStart)
    {
      firstStart=false;
      engine = new GameCanvas(this);
    }
  }

  public void pauseApp(){}

  public void destroyApp(boolean unconditional)
  {
    engine.exitRequested = true;
  }
}
