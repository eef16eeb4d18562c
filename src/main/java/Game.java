/*
 * Starts the application: the constructor shows the GameCanvas and starts its thread, and
 * destroyApp clears the display and tells the platform that the MIDlet has ended.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Game extends MIDlet
{
        private GameCanvas canvas=new GameCanvas(this);
        public Game()
	{
		Display.getDisplay(this).setCurrent(canvas);
		canvas.startThread();
	}

       public final void pauseApp()
	{
	}

	public final void startApp()
	{
	}

	public final void destroyApp(boolean unconditional)
	{
		Display.getDisplay(this).setCurrent(null);
		this.notifyDestroyed();
	}
}
