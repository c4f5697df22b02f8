// Stand-in for the Nokia UI API's DirectGraphics: only the rotating drawImage the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
	/** Counter-clockwise turns, in degrees, as Nokia counts them. */
	int ROTATE_90 = 90;
	int ROTATE_180 = 180;
	int ROTATE_270 = 270;

	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
