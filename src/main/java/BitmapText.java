import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Class for draw text on screen
public final class BitmapText
{
  /**
   * Added after every character, and setText starts the width at minus this, so n characters get
   * n-1 gaps; in font 1, widths 10 and 8 give -1+1+10+1+8 = 19.
   */
  public static final int[] dirs = { -1, 1 }; // extra spacing between letters
  /**
   * Characters missing from the font are measured and drawn as a space of this width.
   */
  public static final int[] spaces = { 7, 5 }; // width of a space or unknown symbol

  // per font: characters found on each glyph image
  private static final String[][] charSets =
  {
    {
      "АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЫЪЬЭЮЯ",
      "0123456789.:",
    }, // of 0
    {
      "АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЫЪЬЭЮЯ",
      "абвгдежзийклмнопрстуфхцчшщыъьэюя",
      "1234567890.,!?<>()-\";:*@#+%",
      "abcdefghijklmnopqrstuvwxyz",
    }, // of 1
  }; // of charSets
  
  // glyph images, loaded on request
  private static Image[][] glyphImages = { { null, null }, { null, null, null, null, null } };
  /**
   * Two values per glyph image, passed as the first two arguments of Assets.loadImage; entry i of
   * a font uses pair i.
   */
  private static int[][] imageRegions = 
  {
    { 0, 1394, 1394, 636 }, // location pairs of the glyph images
    { 2030, 1249, 3279, 1067, 4346, 858, 5204, 812 }, // location pairs of the glyph images
  };

//  -------------------------------------------------------------------------- vars
  public static final int[] lineHeights = { 29, 17 }; // height of line for text
  /**
   * Each row has one entry more than its charSets string, so the width of character k is offset
   * k+1 minus offset k.
   */
  private static final short[][][] glyphOffsets = // start x-offsets of symbol on image
  {
    {
      {
        0, 15, 30, 45, 58, 75, 88, 110, 122, 138, 153, 167, 183, 201, 215, 228, 242, 257, 269, 285, 300, 321, 337, 352, 365, 386, 408, 427, 446, 460, 474, 494, 509,
      },
      {
        0, 13, 23, 37, 50, 66, 79, 92, 104, 117, 130, 138, 144,
      },
    }, // of glyphOffsets 0
    {
      {
        0, 10, 18, 27, 35, 45, 53, 66, 73, 82, 91, 100, 110, 120, 128, 135, 143, 151, 158, 167, 176, 188, 197, 206, 213, 226, 240, 251, 262, 270, 278, 290, 299,
      },
      {
        0, 7, 14, 21, 27, 36, 44, 55, 61, 68, 75, 82, 90, 98, 106, 113, 120, 127, 134, 141, 149, 159, 166, 175, 181, 192, 204, 213, 222, 230, 236, 246, 254,
      },
      {
        0, 6, 13, 20, 28, 35, 42, 50, 57, 64, 71, 74, 79, 83, 90, 99, 108, 113, 118, 123, 131, 135, 139, 147, 159, 169, 177, 185,
      },
      {
        0, 7, 15, 21, 28, 35, 40, 48, 56, 59, 64, 72, 75, 85, 92, 99, 106, 112, 118, 124, 130, 137, 145, 156, 164, 171, 178,
      },
    }, // of glyphOffsets 1
  }; // of glyphOffsets
  
	private String text;
	/**
	 * -1 for a space or unknown character, otherwise image index << 24 | index in that image's
	 * string; character 5 of image 2 is 0x02000005.
	 */
	private int[] codes;

	private int width;

  public int fontIndex; // for the 2 charsets
  
//  -------------------------------------------------------------------------- BitmapText
	public BitmapText( String text, int fontIndex ) { setText( text, fontIndex ); } // of constructor
  
//  -------------------------------------------------------------------------- loadImages
  static void loadImages( int fontIndex )
  {
    // Only as many images as the font has strings are loaded, which is fewer than the slots of
    // font 0.
    for( int i=0; i<charSets[fontIndex].length; i++ )
    {
      if( glyphImages[ fontIndex ][ i ] == null ) // load only once
        glyphImages[ fontIndex ][ i ] = Assets.loadImage( imageRegions[ fontIndex ][ i*2 ], imageRegions[ fontIndex ][ i*2+1 ], 0 );
    }
  } // of loadImages
  
//  -------------------------------------------------------------------------- lineHeight ( static )
  public static final int lineHeight( int fontIndex ) { return lineHeights[fontIndex]; }
//  -------------------------------------------------------------------------- getHeight
  public final int getHeight() { return lineHeights[fontIndex]; }

//  -------------------------------------------------------------------------- getWidth
	public final int getWidth() { return width; }
  
//  -------------------------------------------------------------------------- toString
  public final String toString() { return text; }

//  -------------------------------------------------------------------------- setText
	public final void setText( String text ) { setText( text, fontIndex ); }
//  -------------------------------------------------------------------------- clear
  public final void clear()
  {
    text = null;
    codes = null;
  } // of clear
//  -------------------------------------------------------------------------- setText
	public final void setText( String text, int fontIndex )
	{
    // Cleared first, so a null text leaves nothing to draw, and fontIndex is kept unchanged.
    clear();
		if( text == null )
		{
			return;
		}
    this.fontIndex = fontIndex;
    loadImages( fontIndex ); // on request
    
		this.text = text;
		int dir = dirs[ fontIndex ]; // not to recalculate always
		codes = new int[ this.text.length() ];

		width = -dir;

		for( int i = 0; i < codes.length; i++ )
		{
			width += dir;

			char ch;
			if( (ch = this.text.charAt( i )) == ' ' )
			{
				codes[ i ] = -1; // less 0 - now this is a space
				width += spaces[ fontIndex ];
			}
			else
			{
        int j = 0;
        for( ; j<charSets[fontIndex].length; j++ )
        {
          codes[ i ] = charSets[ fontIndex ][ j ].indexOf( ch );
          if( codes[ i ] >= 0 ) break;
        }
        
				if( codes[ i ] < 0 ) // symbol is unknown
				{
					codes[ i ] = -1; // now this is a space
					width += spaces[ fontIndex ];
				}
				else
        {
					width += glyphOffsets[ fontIndex ][ j ][ codes[ i ] + 1 ] - glyphOffsets[ fontIndex ][ j ][ codes[ i ] ];
          // image index in the top byte, symbol index in the low bits
          codes[i] = codes[i] | j << 24;
        } // of else ( known symbol )
			} // of else ( not space )
		} // of for ( text )
	} // of setText ( String, int )

//  -------------------------------------------------------------------------- draw
	public final void draw( Graphics g, int x, int y, int anchor )
	{
    if( text == null )
      return;
    
    // The caller's clip is narrowed to the screen and saved, because each glyph below replaces it;
    // the saved clip is restored at the end.
    g.clipRect( 0, 0, 240, 320 ); // intersect only
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    
		int curX = x;
		int curY = y;
    int height = lineHeights[ fontIndex ];
    int dir = dirs[ fontIndex ];

    // adjust for anchor
		if( (anchor & Graphics.BOTTOM) != 0 )
			curY -= height;

		// VCENTER and BASELINE are ignored; without BOTTOM the y value is the top of the line.
		if( (anchor & Graphics.HCENTER) != 0 )
			curX -= width >> 1;
    else if( (anchor & Graphics.RIGHT) != 0 )
			curX -= width;

		for( int i = 0; i < codes.length; i++ )
		{
			if( codes[ i ] < 0 ) // space or unknown symbol
			{
				curX += spaces[ fontIndex ];
			}
			else
			{
        // The top byte holds the image index and the low 16 bits the character index, matching
        // setText.
        int codeFirst = (codes[ i ] & 0x0FF00000) >> 24;
        Image image = glyphImages[ fontIndex ][ codeFirst ];
        short off = glyphOffsets[ fontIndex ][ codeFirst ][ codes[ i ] & 0x0000FFFF ];
				int w = glyphOffsets[ fontIndex ][ codeFirst ][ (codes[ i ] & 0x0000FFFF) + 1 ] - off;
        
        // Only this glyph's cell is visible, and the image is shifted left by its offset so that
        // cell shows the right glyph.
        g.setClip( curX + 0, curY + 0, w, height ); // clip to the symbol
				if( image != null ) // image may be not loaded
					g.drawImage( image, curX - off, curY, Graphics.LEFT | Graphics.TOP );
				curX += w + dir;
			}
		} // of for ( text )
    
    g.setClip( clipX, clipY, clipWidth, clipHeight );
	} // of draw

//  -------------------------------------------------------------------------- charWidth
  public static final int charWidth( char code, int fontIndex )
  {
    // The result includes the letter spacing that follows the character.
    int j, index;
    if( code != ' ' )
    {
      for( j=0; j<charSets[fontIndex].length; j++ )
        if( ( index = charSets[ fontIndex ][ j ].indexOf( code ) ) >= 0 )
          return glyphOffsets[ fontIndex ][ j ][ index+1 ] - glyphOffsets[ fontIndex ][ j ][ index ] + dirs[ fontIndex ];
    } // of if
    return spaces[fontIndex] + dirs[fontIndex];
  } // of charWidth
    
//  -------------------------------------------------------------------------- drawChar
	public final void drawChar( Graphics g, int index, int x, int y, int anchor )
	{
    // Here y is the bottom of the line, and TOP moves it down by one line height.
    if( text != null  &&  index < text.length() )
    {
      int curX = x;
      int curY = y;
      int height = lineHeights[ fontIndex ];

      // adjust for anchor
      if( (anchor & Graphics.TOP) != 0 ) curY += height;

      int codeFirst, curIndex=0, off=0, w=0;
      Image image;
      if( codes[ index ] >= 0 ) // if not space
      {
        codeFirst = (codes[ index ] & 0x0FF00000) >> 24; // first index
        image = glyphImages[ fontIndex ][ codeFirst ];
        off = glyphOffsets[ fontIndex ][ codeFirst ][ codes[ index ] & 0x0000FFFF ];
        w = glyphOffsets[ fontIndex ][ codeFirst ][ (codes[ index ] & 0x0000FFFF) + 1 ] - off;
        if( (anchor & Graphics.HCENTER) != 0 ) curX -= w >> 1;
        else if( (anchor & Graphics.RIGHT) != 0 ) curX -= w;

        g.setClip( curX, curY - height, w, height );
        if( image != null ) g.drawImage( image, curX - off, curY, Graphics.LEFT | Graphics.BOTTOM );
      }

      // The full screen clip is set rather than the caller's being restored; spaces draw nothing.
      g.setClip( 0, 0, 240, 320 ); // restore full screen clip
    } // of if
	} // of drawChar
  
//  -------------------------------------------------------------------------- nextChar ( static )
  static char nextChar( char ch )
  {
    int index;
    // cycles through capital letters and digits
    String str;
    // Cycles through the capitals of font 0, then digits and '.', wrapping to the first; an
    // unknown character also gives the first.
    if( ( index = ( str = charSets[0][0] + "0123456789." ).indexOf(ch) ) < 0  || index >= str.length()-1 )
      return str.charAt( 0 );
    return str.charAt( 1 + index );
  }
//  -------------------------------------------------------------------------- prevChar ( static )
  static char prevChar( char ch )
  {
    int index;
    // cycles through capital letters and digits
    String str;
    // Wraps from the first character to the last; an unknown character also gives the last.
    if( ( index = ( str = charSets[0][0] + "0123456789." ).indexOf(ch) ) < 1 )
      return str.charAt( str.length() - 1 );
    return str.charAt( index - 1 );
  }

} // of class
