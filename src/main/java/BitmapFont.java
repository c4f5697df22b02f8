/*
 * Draws strings in one of two bitmap fonts whose glyphs are cut from shared sheet images.
 * setTextWithFont maps each character to a packed set-and-index code and sums the text width;
 * drawText and drawCharAt then read those codes and clip a sheet to one glyph's column at a time.
 * Sheets are loaded per font into a static cache shared by all instances.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
	/**
	 * Gap added between adjacent glyphs: font 0 overlaps neighbours by one pixel, font 1 spaces
	 * them one pixel apart.
	 */
	public static final int[] directions = {-1, 1};
	public static final int[] spacings = {7, 5};
	private static final String[][] charSets = {{"АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЫЪЬЭЮЯ", "0123456789.:"}, {"АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЫЪЬЭЮЯ", "абвгдежзийклмнопрстуфхцчшщыъьэюя", "1234567890.,!?<>()-\";:*@#+%", "abcdefghijklmnopqrstuvwxyz"}};
	private static Image[][] glyphImages = {{null, null}, {null, null, null, null, null}};
	/**
	 * The two entries of set i, at 2i and 2i+1, are passed to GameCanvas.loadImageFromResource to
	 * load that set's sheet.
	 */
	private static int[][] imageCoords = {{0, 924, 924, 385}, {1309, 506, 1815, 433, 2248, 444, 2692, 352}};
	public static final int[] lineHeights = {19, 15};
	/**
	 * Left x of each glyph in its sheet plus one closing entry, so glyph k spans entries k to k+1;
	 * in font 1's last set 'a' spans 0 to 7, seven pixels wide.
	 */
	private static final short[][][] glyphOffsets = {{{0, 12, 23, 34, 44, 57, 67, 83, 92, 103, 114, 125, 137, 150, 161, 171, 181, 192, 202, 213, 224, 238, 250, 262, 272, 287, 303, 317, 330, 340, 350, 365, 376}, {0, 10, 18, 29, 38, 48, 59, 69, 79, 89, 99, 105, 111}}, {{0, 9, 16, 23, 29, 38, 44, 54, 61, 69, 77, 85, 93, 103, 111, 120, 128, 135, 142, 150, 158, 168, 177, 186, 193, 203, 214, 224, 233, 240, 247, 258, 265}, {0, 7, 14, 21, 26, 34, 41, 51, 57, 64, 71, 78, 85, 94, 101, 108, 115, 122, 128, 134, 142, 152, 159, 167, 174, 184, 195, 205, 213, 220, 226, 236, 243}, {0, 5, 12, 19, 26, 33, 40, 48, 55, 62, 69, 73, 78, 82, 89, 95, 101, 106, 111, 117, 125, 130, 134, 144, 156, 166, 173, 182}, {0, 7, 14, 20, 27, 34, 40, 47, 54, 58, 63, 70, 74, 84, 91, 98, 105, 112, 117, 123, 129, 136, 143, 152, 159, 167, 174}}};
	private String text; // current text
	/**
	 * Each entry holds the index within its set in the low 16 bits and the set number from bit 24
	 * up, or -1 for a space or a character found in no set.
	 */
	private int[] charIndices; // currents char indices withing charSets
	private int width; // total width of text
	public int font; // current font set

	public BitmapFont(String text, int font)
	{
		setTextWithFont(text, font);
	}

	static void loadImages(int font)
	{
		for(int i = 0; i < charSets[font].length; ++i)
			if(glyphImages[font][i] == null)
				glyphImages[font][i] = GameCanvas.loadImageFromResource(imageCoords[font][i * 2], imageCoords[font][i * 2 + 1], 0);
	}

	public static final int getLineHeight(int font)
	{
		return lineHeights[font];
	}

	public final int getHeight()
	{
		return lineHeights[font];
	}

	public final int getWidth()
	{
		return width;
	}

	public final String toString()
	{
		return text;
	}

	public final void setText(String newText)
	{
		setTextWithFont(newText, font);
	}

	public final void clear()
	{
		text = null;
		charIndices = null;
	}

	public final void setTextWithFont(String text, int font)
	{
		clear();

		if(text == null)
			return;

		this.font = font;
		loadImages(font);
		this.text = text;
		int dir = directions[font];
		charIndices = new int[this.text.length()];
		// Starting at minus the gap leaves n-1 gaps for n characters; with font 1, "ab" goes -1,
		// then 0+7=7, then 8+7=15.
		width = -dir;

		for(int i = 0; i < charIndices.length; ++i)
		{
			width += dir;
			char c;

			if((c = this.text.charAt(i)) != ' ')
			{
				int set;

				for(set = 0; set < charSets[font].length; ++set)
				{
					charIndices[i] = charSets[font][set].indexOf(c);

					if(charIndices[i] >= 0)
						break;
				}

				if(charIndices[i] >= 0)
				{
					width += glyphOffsets[font][set][charIndices[i] + 1] - glyphOffsets[font][set][charIndices[i]];
					charIndices[i] |= set << 24;
				}
				else
				{
					charIndices[i] = -1;
					width += spacings[font];
				}
			}
			else
			{
				charIndices[i] = -1;
				width += spacings[font];
			}
		}
	}

	public final void drawText(Graphics g, int x, int y, int anchor)
	{
		if(text == null)
			return;

		// Intersecting with the 176x208 screen first makes the clip saved here, and restored at
		// the end, screen-limited.
		g.clipRect(0, 0, 176, 208);
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipWidth = g.getClipWidth();
		int oldClipHeight = g.getClipHeight();
		int x1 = x;
		int y1 = y;
		int lineHeight = lineHeights[font];
		int dir = directions[font];
		int imageSetIndex = 0, charIndex = 0;

		// Anchor bits follow Graphics.
		if((anchor & Graphics.BOTTOM) != 0)
			y1 -= lineHeight;

		if((anchor & Graphics.HCENTER) != 0)
			x1 -= width >> 1;
		else if((anchor & Graphics.RIGHT) != 0)
			x1 -= width;

		for(int i = 0; i < charIndices.length; ++i)
		{
			// Among the codes only -1 has the sign bit set, so this branch takes spaces and
			// unknown characters.
			if((charIndices[i] & ~0xffff) < 0)
				x1 += spacings[font];
			else
			{
				int set = (charIndices[i] & 0xfff0000) >> 24;
				Image image = glyphImages[font][set];
				short offs1 = glyphOffsets[font][set][charIndices[i] & 0xffff];
				int offs2 = glyphOffsets[font][set][(charIndices[i] & 0xffff) + 1] - offs1;
				// Clipping to the glyph's column lets the whole sheet be drawn shifted left by
				// offs1 so that only this glyph shows.
				g.setClip(x1, y1, offs2, lineHeight);

				if(image != null)
					g.drawImage(image, x1 - offs1, y1, Graphics.TOP | Graphics.LEFT);

				x1 += offs2 + dir;
			}
		}

		g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
	}

	/**
	 * Advance of one character, glyph width plus gap: font 1 'a' gives 7+1=8, and a space in font
	 * 0 gives 7-1=6.
	 */
	public final static int getCharWidth(char c, int font)
	{
		if(c != ' ')
			for(int i = 0; i < charSets[font].length; ++i)
			{
				int index;

				if((index = charSets[font][i].indexOf(c)) >= 0)
					return glyphOffsets[font][i][index + 1] - glyphOffsets[font][i][index] + directions[font];
			}

		return spacings[font] + directions[font];
	}

	public final void drawCharAt(Graphics g, int charIndex, int x, int y, int anchor)
	{
		if(text == null || charIndex >= text.length())
			return;

		int x1 = x;
		int y1 = y;
		int lineHeight = lineHeights[font];
		int imageSetIndex = 0, charNumber = 0;
		// The glyph is drawn bottom-anchored, so a TOP anchor moves y down by
		// one line height.
		if((anchor & Graphics.TOP) != 0)
			y1 += lineHeight;

		if((charIndices[charIndex] & ~0xffff) >= 0)
		{
			int set = (charIndices[charIndex] & 0xfff0000) >> 24;
			Image image = glyphImages[font][set];
			short offs1 = glyphOffsets[font][set][charIndices[charIndex] & 0xffff];
			int offs2 = glyphOffsets[font][set][(charIndices[charIndex] & 0xffff) + 1] - offs1;

			if((anchor & Graphics.HCENTER) != 0)
				x1 -= offs2 >> 1;
			else if((anchor & Graphics.RIGHT) != 0)
				x1 -= offs2;

			g.setClip(x1, y1 - lineHeight, offs2, lineHeight);

			if(image != null)
				g.drawImage(image, x1 - offs1, y1, Graphics.BOTTOM | Graphics.LEFT);
		}

		// The clip goes back to the full screen, not to whatever clip the caller had.
		g.setClip(0, 0, 176, 208);
	}

	/**
	 * Cycles forward through font 0's first set followed by the digits and '.', wrapping from the
	 * last character to the first; an unlisted character also gives the first.
	 */
	static char getNextChar(char c)
	{
		String tempString = charSets[0][0] + "0123456789.";
		int position;

		if((position = tempString.indexOf(c)) >= 0 && position < tempString.length() - 1)
			return tempString.charAt(position + 1);

		return tempString.charAt(0);
	}

	/**
	 * Same list backwards; the first character or an unlisted one gives the last.
	 */
	static char getPrevChar(char c)
	{
		String tempString = charSets[0][0] + "0123456789.";
		int position;

		if((position = tempString.indexOf(c)) < 1)
			return tempString.charAt(tempString.length() - 1);

		return tempString.charAt(position - 1);
	}
}
