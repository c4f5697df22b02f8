// Stand-in for the registration (licence) service: checks MIDlet-1, never registers.
package Reg;

import javax.microedition.midlet.MIDlet;

public class Registrator {
	public Registrator(MIDlet midlet) {
	}

	/** "" when the MIDlet's MIDlet-1 property equals one of the specs, else that property or "?". */
	public static String CheckMidletsSecutiry(MIDlet midlet, String[] specs) {
		String p = midlet.getAppProperty("MIDlet-1");
		if (p == null)
			return "?";
		for (int i = 0; i < specs.length; i++)
			if (p.trim().equals(specs[i]))
				return "";
		return p.length() > 0 ? p : "?";
	}

	public int getDemoModeElapsed() {
		return 0;
	}

	/** A licence server that refuses: never registered. */
	public boolean isRegistered() {
		return false;
	}
}
