/*
 * Starts the game by showing a DragonCanvas and starting it in the constructor; quit stops the
 * canvas, clears the display and ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet{

	private DragonCanvas canvas;

	public GameMIDlet(){

		System.gc();
		canvas=new DragonCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
		canvas.start();
	}

	public void pauseApp(){}
	public void startApp(){}

	public void quit(){

		canvas.stop();
		Display.getDisplay(this).setCurrent(null);
		destroyApp(true);
	}

	public void destroyApp(boolean unconditional){

		notifyDestroyed();
	}

}
