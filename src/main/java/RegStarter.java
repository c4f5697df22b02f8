/*
 * Runs the registration check at start: when Registrator.CheckMidletsSecutiry returns an empty
 * string for the listed MIDlet spec, a Registrator and RegThread are created and the thread
 * started while getDemoModeElapsed() is under 4 or the app is unregistered; otherwise the display
 * is cleared and the MIDlet exits.
 */
import Reg.Registrator;

import RegForms.RegThread;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class RegStarter
{
	private static Registrator registrator = null;
	private static String midletSpec = "GAZILA03,/icon.png,GMidlet";

	public static void start(MIDlet midlet)
	{
		String midletName;
		boolean midletOk = false;

		if((midletName = Registrator.CheckMidletsSecutiry(midlet, new String[] {midletSpec})).compareTo("") == 0)
		{
			registrator = new Registrator(midlet);
			midletOk = true;
		}

		if(midletOk)
		{
			RegThread regThread = new RegThread(midlet, registrator);

			if(registrator.getDemoModeElapsed() < 4 || !registrator.isRegistered())
				regThread.start();
		}
		else
		{
			try
			{
				Display.getDisplay(midlet).setCurrent(null);
				midlet.notifyDestroyed();
			}

			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
