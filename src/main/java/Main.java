/*
 * Builds the canvas and a new game on the first startApp only, shows it and runs its loop on its
 * own thread; pause and destroy do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: starts the game once and shows it. */
public class Main extends MIDlet
{
    protected void startApp()
    {
        if(engine == null){
            engine = new Engine();
            Game.newGame();
            Display.getDisplay(this).setCurrent(engine);
            new Thread(engine).start();
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    Engine engine;
}
