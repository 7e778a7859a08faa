import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The program's start. The first startApp wires the shared canvas to this MIDlet and starts the
 * game loop, which ticks and repaints until quitRequested is set.
 */
public abstract class AppHolder extends MIDlet implements Runnable
{
	public static boolean quitRequested;

	private static AppHolder instance;
	private Thread loop;
	private boolean destroyed;

	public static AppHolder getInstance()
	{
		return instance;
	}

	protected void startApp()
	{
		if(loop != null)
		{
			// A later startApp is a resume.
			onInterrupt(1);
			return;
		}
		instance = this;
		MainCanvas.setHandler(this);
		MainCanvas.init();
		MainCanvas.makeCurrent(true);
		loop = new Thread(this);
		loop.start();
	}

	protected void pauseApp()
	{
		onInterrupt(0);
	}

	protected void destroyApp(boolean unconditional)
	{
		destroyed = true;
		quitRequested = true;
	}

	public void run()
	{
		long last = System.currentTimeMillis();
		while(!quitRequested)
		{
			long now = System.currentTimeMillis();
			tick((int)(now - last));
			last = now;
			MainCanvas.refreshCommands();
			try
			{
				Thread.sleep(20);
			}
			catch(InterruptedException e)
			{
			}
		}
		// The host has already ended a MIDlet that it destroyed.
		if(!destroyed)
		{
			notifyDestroyed();
		}
	}

	public abstract void tick(int delta);

	public abstract void onInterrupt(int kind);

	public abstract void onKey(int key, int kind);

	public abstract void paint(Graphics g);
}
