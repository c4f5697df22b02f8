/*
 * MIDlet entry point: the constructor loads text resources and reads the version and site URL from
 * application properties, and the lifecycle calls create one GameCanvas running on its own thread,
 * then pause, resume or shut it down. Registration is started on every startApp.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GMidlet extends MIDlet
{
	static GMidlet instance = null;
	static GameCanvas canvas = null;
	public static String version = "0.0.0";
	static boolean valid = false;
	static String siteUrl;

	public GMidlet()
	{
		instance = null;
		canvas = null;

		try
		{
			TextResources.load("/lng");
		}

		catch(IOException e)
		{
			e.printStackTrace();
		}

		valid = this.checkFlags();
		version = this.getAppProperty("MIDlet-Version");

		if(version == null)
			version = new String("1.0.0");

		siteUrl = this.getAppProperty("SiteURL");
	}

	public final void toBrowser(String url)
	{
		if(url != null)
		{
			boolean dead = false;

			try
			{
				// platformRequest returns true when the MIDlet must exit before the request can be
				// served, which is why dead leads to destroyApp.
				dead = this.platformRequest(url);
				Thread.sleep(100L);
				GameCanvas.requestFailed = false;
			}

			catch(Exception e)
			{
				GameCanvas.requestFailed = true;
				System.out.println("error: toBrowser ()");
			}

			if(dead)
				this.destroyApp(true);
		}
	}

	public final void startApp()
	{
		RegStarter.start(this);

		// Only the first start builds the canvas and its thread; later starts show and resume the
		// same canvas.
		if(instance == null)
		{
			instance = this;
			canvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		}
		else
		{
			Display.getDisplay(this).setCurrent(canvas);
			canvas.resumeCanvas();
		}
	}

	public final void pauseApp()
	{
		if(!canvas.paused)
			canvas.pauseCanvas();
	}

	public final void destroyApp(boolean unconditional)
	{
		GameCanvas.shutdown();
		instance = null;
		canvas = null;
		this.notifyDestroyed();
	}

	private static boolean checkFlag()
	{
		return true;
	}

	private boolean checkFlags()
	{
		return !checkFlag() && !checkFlag() && !checkFlag() && !checkFlag() ? false : true;
	}
}
