// Stand-in for the registration (licence) service's thread: it registers nothing.
package RegForms;

import Reg.Registrator;
import javax.microedition.midlet.MIDlet;

public class RegThread extends Thread {
	public RegThread(MIDlet midlet, Registrator registrator) {
	}

	public void run() {
	}
}
