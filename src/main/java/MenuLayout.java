/*
 * Builds and serves a 32 by 64 cell tile map for the current GameEngine.level. The constructor
 * loads the level's resource chunks and decodes per-layer frame tables, places the camera, and
 * creates pickups, hospitals and patients. It then spawns enemies and finally remaps tiles to one
 * of four visual variants while collecting item positions. Most state is static, so each new
 * layout overwrites the last and release() clears it. Queries such as tileAt, isHazardAt and
 * canEnterTile read the shared tiles array, and drawing assumes a 128 by 160 screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuLayout
{
	/**
	 * Top-left pixel of the view; setCamera keeps it within 0..0x180 horizontally and 0..0x360
	 * vertically.
	 */
	static public int scrollX = 0;
	static public int scrollY = 0;
	/**
	 * One byte per cell, row-major with 32 cells a row; each holds a tile id plus one, so readers
	 * subtract 1.
	 */
	static private byte[] tiles;
	/**
	 * Per-cell spawn codes, read only by spawnObjects during construction: 1 to 12 pickups, 13
	 * hospitals, 14 patients.
	 */
	static private byte[] spawnData;
	
	/**
	 * Index 1 is the atlas drawTiles clips from, 16 tiles to a row.
	 */
	public static Image[] tileImages = {
		null, null	
	};
	
	public static final int[] passableTiles = {0x00,0x10,0x11,0x12,0x13,0x14,0x15,0x20,0x21,0x22,0x23,0x24,0x25,0x30,0x31,0x32,0x33,0x34,0x35};
	
	// variants
	public final static byte[] variantOffsetA = {0x01,0x01,0x02,0x03};
	/**
	 * Each table is indexed by variant; remapTiles writes the chosen entry in place of every id
	 * from the same table, so for variant 2 the id 0x0d becomes 0x16.
	 */
	public final static byte[] variantOffsetB = {0x0d,0x0d,0x16,0x2D};
	public final static byte[] variantOffsetC = {0x0e,0x0e,0x17,0x2E};
	public final static byte[] variantOffsetD = {0x1d,0x1d,0x26,0x3D};
	public final static byte[] variantOffsetE = {0x1e,0x1e,0x27,0x3E};
	public final static int[] variantOffsetF = {0x40,0x50,0x60,0x70};
	
	// item images
	public static Image[] itemImages = {
			null,null,null,null
	};
	/**
	 * Pixel centres of item cells found by remapTiles; past 50, further items are ignored.
	 */
	public static int[] itemX = new int[50];
	public static int[] itemY= new int[50];
	public static int itemCount = 0;
	int variant = 0;

	/**
	 * Indexed [layer][frame][0..3]: centre pixel x and y, then two raw bytes; each layer ends with
	 * two extra rows copying frames 0 and 1.
	 */
	public static int[][][] spriteFrames = null;
	public static int layerCount;
	public static int[] frameCount;
	public static int[] frameStep;
	
	public static Image spriteSheet;
	public static int spriteWidth;
	public static int spriteHeight;
	public static int spriteOffsetX;
	public static int spriteOffsetY;
				
	/**
	 * Enemy kinds for level 8, one row per MainCanvas.statCycle, cycled when there are more
	 * enemies than entries.
	 */
	static final int[][] enemyCounts = {
			{0x05,0x06,0x05,0x07,0x02,0x02,0x03},
			{0x05,0x06,0x06,0x07,0x02,0x03,0x03,0x07,0x07},
			{0x05,0x06,0x06,0x07,0x02,0x03,0x03,0x06,0x07}
	};	
	
	// enemy tile positions and kinds
	public static int[] enemyX = null;
	/**
	 * enemyX and enemyY are cell coordinates, not pixels; enemyKind 0 marks an empty slot that is
	 * neither drawn nor collected.
	 */
	public static int[] enemyY = null;
	public static int[] enemyKind = null;	
	
	/**
	 * One row per level, passed to readResourceChunks; row length minus 2 is the layer count, so
	 * row 0 gives one layer and row 8 four.
	 */
	static final short[][] levelConfig =
	{
		{0x800,0x800,0x000},
		{0x800,0x800,0x098,0x054},
		{0x800,0x800,0x110,0x048},
		{0x800,0x800,0x150,0x068},
		{0x800,0x800,0x0FC,0x0c4},
		{0x800,0x800,0x0F4,0x0a4},
		{0x800,0x800,0x114,0x068},
		{0x800,0x800,0x070,0x04c},
		{0x800,0x800,0x0c4,0x0c4,0x0c4,0x0c4}
	};

	/**
	 * Order matters: the camera is set before spawnEnemies so placement avoids the first view, and
	 * remapTiles runs last so enemy walkability is tested on the level's original ids.
	 */
	MenuLayout(int variant)
	{
		byte[][] obj;

		itemCount = 0;
		// Taking abs of the remainder keeps negative arguments in range: -5 % 4 is -1, giving
		// variant 1.
		this.variant = Math.abs(variant % 4);

		obj = MainCanvas.readResourceChunks("l"+GameEngine.level,levelConfig[GameEngine.level]);
		tiles = obj[0];
		spawnData = obj[1];
		layerCount = levelConfig[GameEngine.level].length-2;
		spriteFrames = new int[layerCount][][];
		
		frameCount = new int[layerCount];
		frameStep = new int[layerCount];
		// load frame tables of each layer
		for(int i=0; i<layerCount; i++)
		{
			// Four bytes per frame; copying frames 0 and 1 below requires at least two frames per
			// chunk.
			int frames = (obj[i+2].length) / 4;
			
			spriteFrames[i] = new int[frames+2][4];
			
			for(int j=0; j<frames; j++)
			{
				int d = j * 4;
				
				// The byte is a cell index; times 16 plus 8 gives its centre pixel, so 0x03
				// becomes 0x38.
				spriteFrames[i][j][0] = 0x008 + ((0x00ff & obj[i+2][d+0]) << 4);
				spriteFrames[i][j][1] = 0x008 + ((0x00ff & obj[i+2][d+1]) << 4);
				spriteFrames[i][j][2] = (0x00ff & obj[i+2][d+2]);
				spriteFrames[i][j][3] = (0x00ff & obj[i+2][d+3]);
			}
			for(int j=0; j<4; j++)
				spriteFrames[i][frames+0][j] = spriteFrames[i][0][j];
			for(int j=0; j<4; j++)
				spriteFrames[i][frames+1][j] = spriteFrames[i][1][j];
						
			frameCount[i] = frames;
			frameStep[i] = 1;			
		}
		// startTiles are cells; times 16 gives the pixel to centre on.
		setCamera(GameEngine.startTiles[GameEngine.level][0]*0x10, GameEngine.startTiles[GameEngine.level][1]*0x10);

		if (GameEngine.level != 8) spawnObjects();
		
		// release the loaded chunks
		for(int i=0; i<obj.length; i++)
			obj[i] = null;
		spawnData = null;
		System.gc();

		// sprite sheet
		spriteSheet = MainCanvas.tileImage;
		// Seven equal frames side by side, one per enemy kind 1 to 7; the offsets centre a frame
		// in a 16-pixel cell, so a 12-pixel width gives 2.
		spriteWidth = (spriteSheet.getWidth()/7);
		spriteHeight = spriteSheet.getHeight();
		spriteOffsetX = (0x10-spriteWidth)>>1;
		spriteOffsetY = (0x10-spriteHeight)>>1;

		spawnEnemies();

		// Loaded once; they survive later layouts until release() clears them.
		if(itemImages[0] == null)
			itemImages[0] = MainCanvas.loadImage(0x000,0x361,2);
		if(itemImages[1] == null)
			itemImages[1] = MainCanvas.loadImage(0x361,0x35a,2);
		if(itemImages[2] == null)
			itemImages[2] = MainCanvas.loadImage(0x6bb,0x34e,2);
		if(itemImages[3] == null)
			itemImages[3] = MainCanvas.loadImage(0xa09,0x2dc,2);

		remapTiles();
	}

	/**
	 * Only the E-table ids 0x1e, 0x27 and 0x3e add items, at the cell centre: cell 70 is column 6,
	 * row 2, giving pixel (104, 40).
	 */
	private void remapTiles()
	{
		for(int i=0; i<tiles.length; i++)
		{
			switch(tiles[i]-1)
			{
			case 0x01:
				tiles[i] = (byte)(variantOffsetA[variant]+1);
				break;
			case 0x02:
				tiles[i] = (byte)(variantOffsetA[variant]+1);
				break;
			case 0x03:
				tiles[i] = (byte)(variantOffsetA[variant]+1);
				break;
			case 0x0d:
				tiles[i] = (byte)(variantOffsetB[variant]+1);
				break;
			case 0x0e:
				tiles[i] = (byte)(variantOffsetC[variant]+1);
				break;
			case 0x16:
				tiles[i] = (byte)(variantOffsetB[variant]+1);
				break;
			case 0x17:
				tiles[i] = (byte)(variantOffsetC[variant]+1);
				break;
			case 0x1d:
				tiles[i] = (byte)(variantOffsetD[variant]+1);
				break;
			case 0x1e:
				tiles[i] = (byte)(variantOffsetE[variant]+1);
				// save items to list
				if(itemCount < 50)
				{
					itemX[itemCount] = 0x8+(i%32)*0x10;
					itemY[itemCount] = 0x8+(i/32)*0x10;
					itemCount++;
				}
				break;
			case 0x26:
				tiles[i] = (byte)(variantOffsetD[variant]+1);
				break;
			case 0x27:
				tiles[i] = (byte)(variantOffsetE[variant]+1);
				// save items to list
				if(itemCount < 50)
				{
					itemX[itemCount] = 0x8+(i%32)*0x10;
					itemY[itemCount] = 0x8+(i/32)*0x10;
					itemCount++;
				}
				break;
			case 0x2D:
				tiles[i] = (byte)(variantOffsetB[variant]+1);
				break;
			case 0x2E:
				tiles[i] = (byte)(variantOffsetC[variant]+1);
				break;
			case 0x3D:
				tiles[i] = (byte)(variantOffsetD[variant]+1);
				break;
			case 0x3E:
				tiles[i] = (byte)(variantOffsetE[variant]+1);
				// save items to list
				if(itemCount < 50)
				{
					itemX[itemCount] = 0x8+(i%32)*0x10;
					itemY[itemCount] = 0x8+(i/32)*0x10;
					itemCount++;
				}
				break;
			case 0x40:
				tiles[i] = (byte)(variantOffsetF[variant]+1);
				break;
			case 0x50:
				tiles[i] = (byte)(variantOffsetF[variant]+1);
				break;
			case 0x60:
				tiles[i] = (byte)(variantOffsetF[variant]+1);
				break;
			case 0x70:
				tiles[i] = (byte)(variantOffsetF[variant]+1);
				break;							
			}
		}
	}

	/**
	 * Leaves tileImages[1] and the sprite sheet in place.
	 */
	static void release()
	{
		tiles = null;
		spawnData = null;
		enemyX = null;
		enemyY = null;
		enemyKind = null;
		
		frameCount = null;
		frameStep = null;
		tileImages[0] = null;

		if(spriteFrames != null)
		{
			for(int i=0; i<spriteFrames.length; i++)
			{
				if(spriteFrames[i] != null)
					for(int j=0; j<spriteFrames[i].length; j++)
					{
						spriteFrames[i][j] = null;
					}
				spriteFrames[i] = null;
			}
			spriteFrames = null;
		}
		itemImages[0] = null;
		itemImages[1] = null;
		itemImages[2] = null;
		itemImages[3] = null;
	}

	/**
	 * The first pass counts each code group to size the pickup array and patient queue; the second
	 * fills them in cell order. Positions are pixels shifted left 16 (16.16 fixed point).
	 */
	private static void spawnObjects()
	{
		int numPickups = 0;
		int numHospitals = 0;
		int numPatients = 0;
		
		for(int i=0; i<0x800; i++)
		{
			if(spawnData[i] > 0 && spawnData[i] < 13)
				numPickups++;
			else if(spawnData[i] == 13)
				numHospitals++;
			else if(spawnData[i] == 14)
				numPatients++;			
		}
		GameEngine.pickups = new Pickup[numPickups];
		GameEngine.patientQueue = new PatientQueue(numHospitals,numPatients);
		
		int hIndex = 0;
		int pIndex = 0;
		int piIndex = 0;
		
		for(int i=0; i<0x800; i++)
		{
			if(spawnData[i] > 0)
			{
				if(spawnData[i] < 13)
				{
					int dx=0, dy=0, kind = 0;
	
					// Picks one of four diagonal corners 8 pixels from the centre; dy is added to
					// x and dx to y, so code 3 gives x+8, y-8.
					switch((spawnData[i]-1) % 4)
					{
					case 0:
						dy = 0xFFFFFFF8;
						dx = 0xFFFFFFF8;
						break;
					case 1:
						dy = 0x8;
						dx = 0x8;
						break;
					case 2:
						dy = 0x8;
						dx = 0xFFFFFFF8;
						break;
					case 3:
						dy = 0xFFFFFFF8;
						dx = 0x8;
						break;							
					}
					// Codes 1-4 give kind 0, 5-8 kind 1, 9-12 kind 2, and kind 2 stays centred.
					if(spawnData[i] <= 4) kind = 0;
					else if(spawnData[i] <= 8) kind = 1;
					else kind = 2;
	
					if(kind == 2)
						dy = dx = 0;
					GameEngine.pickups[pIndex++] = new Pickup((0x8+(i%32)*0x10+dy)<<0x10,(0x8+(i/32)*0x10+dx)<<0x10,kind);
				}
				else if(spawnData[i] == 13)
				{
					// hospitals
					GameEngine.patientQueue.setHospital((0x8+(i%32)*0x10)<<0x10, (0x8+(i/32)*0x10)<<0x10, hIndex++);
				}
				else if(spawnData[i] == 14)
				{
					// patients
					GameEngine.patientQueue.setPatient((0x8+((i%32))*0x10)<<0x10, (0x8+((i/32))*0x10)<<0x10, piIndex++);
				}
			}
		}
		GameEngine.patientQueue.shuffle();
	}

	/**
	 * No bounds check: pixel (40, 70) is row 4, column 2, index 130.
	 */
	public static int tileIndexAt(int x, int y)
	{
		return ((y >> 4 << 5) + (x >> 4));
	}

	public static byte tileAt(int x, int y)
	{
		int tx = x >> 4;
		int ty = y >> 4;

		// Negative pixels shift to negative cells and are caught here; -1 matches no tile test.
		if (tx < 0 || tx >= 32 || ty < 0 || ty >= 64) return (byte)-1;

		return (byte)(tiles[(ty << 5) + tx] - 1);
	}

	public static void setCamera(int x, int y)
	{
		// Puts the target at screen pixel (64, 80), then clamps: start cell (2, 3) gives -32, -32,
		// clamped to 0, 0.
		scrollX = x - 0x40;
		scrollY = y - 0x50;		// 0x50 = centre of screen

		if (scrollX < 0) scrollX = 0;
		if (scrollY < 0) scrollY = 0;
		if (scrollX > (0x200-0x80)) scrollX = 0x200-0x80;
		if (scrollY > (0x400-0xa0)) scrollY = 0x400-0xa0;
	}

	/**
	 * Up to 9 by 11 cells when the view sits between cell edges; setCamera's clamp keeps each
	 * index i inside tiles. The whole atlas is drawn shifted so the wanted tile fills the clipped
	 * cell: id 0x25 is column 5, row 2, drawn at (x-80, y-32).
	 */
	public final void drawTiles(Graphics g)
	{
		int left = scrollX >> 4;
		int top = scrollY >> 4;
		int offsetX = scrollX & 0x0f;
		int offsetY = scrollY & 0x0f;

		int ty = top;
		for (int y = 0 - offsetY; y < 160; y += 0x10, ty++)
		{
			for (int x = 0 - offsetX, i = ty*32 + left; x < 128; x += 0x10, i++)
			{
				g.setClip(0,0,0x80,0xa0);
				g.clipRect(x,y,0x10,0x10);

				int n = tiles[i] - 1;
				int ix = n % 16;
				int iy = n / 16;		// integer arithmetic

				// draw tile
				g.drawImage(tileImages[1], x - (ix << 4), y - (iy << 4), Graphics.TOP|Graphics.LEFT);
			}
		}
		// After the loop ty is one past the last drawn row and bounds enemy culling.
		g.setClip(0,0,0x80,0xa0);

		// enemies...
		drawEnemies(g, left, top, left+9, ty);
	}

	/**
	 * Items are not culled; the screen clip hides those off view.
	 */
	public final void drawItems(Graphics g)
	{
		g.setClip(0,0,0x80,0xa0);
		for(int i=0; i<itemCount; i++)
		{
			int x = itemX[i] - scrollX;
			int y = itemY[i] - scrollY;
			
			g.drawImage(itemImages[variant],x,y,Graphics.HCENTER|Graphics.VCENTER);
		}		
	}

	/**
	 * Off-map positions get -1 from tileAt and count as blocked.
	 */
	static boolean isPassableAt(int x, int y)
	{
		return isPassableTile((int)tileAt(x, y));
	}
	
	private static boolean isPassableTile(int t)
	{
		for(int i=0; i<passableTiles.length; i++)
			if(t == passableTiles[i])
				return true;
		return false;		
	}
	
	private static boolean isWalkableTile(int t)
	{
		if(t >= 0x40)
			return false;

		return isPassableTile(t);
	}

	/**
	 * Pixel 0 on either axis counts as outside here, and ids from 0x40 up are never hazards.
	 */
	public static boolean isHazardAt(int x, int y)
	{
		// outside of our 32x64 map, it's empty
		if(x <= 0 || x >= 0x200 || y <= 0 || y >= 0x400) return false;

		int t = ((y>>4)<<5) + (x>>4);

		t = tiles[t] - 1;
		if(t >= 0x40) return false;

		switch(t)
		{
		case 0x04:
		case 0x05:
		case 0x06:
		case 0x07:
		case 0x18:
		case 0x19:
		case 0x1a:
		case 0x28:
		case 0x29:
		case 0x2a:
		case 0x38:
		case 0x39:
		case 0x3a:
			return true;
		}
		return false;
	}
	
	/**
	 * Takes cell coordinates, not pixels.
	 */
	public static byte itemAt(int x, int y)
	{
		byte t;
		
		if(x < 0 || x >= 32 || y < 0 || y >= 64) return -1;
		
		t = (byte)(tiles[y*32+x] - 1);
		if(t >= 0x40)
			return t;
		
		if(t == 0x1e) return t;
		if(t == 0x27) return t;
		if(t == 0x3e) return t;
		
		return -1;
	}

	/**
	 * Each door is further gated by Pickup.flags at Pickup.slot; every other tile returns false.
	 */
	public static boolean canEnterTile(int x, int y, byte direction)
	{
		// tiles 0x12 and 0x13 can only be entered in one direction
		if(x <= 0 || x >= 0x200 || y <= 0 || y >= 0x400) return false;
		
		int t = ((y>>4)<<5) + (x>>4);
		t = tiles[t] - 1;
		
		switch(t)
		{
		case 0x12: // door up
			if(direction == 1)
			{
				if(Pickup.flags[Pickup.slot] != 0)
					return true;
			}
			break;
		case 0x13: // door down
			if(direction == 0)
			{
				if(Pickup.flags[Pickup.slot] != 2)
					return true;							
			}
			break;
		default:
			return false;
		}
		return false;
	}

	/**
	 * Unlike canEnterTile, x = 0 is accepted.
	 */
	public static boolean isDoorTile(int x, int y)
	{
		if(x < 0 || x >= 0x200 || y <= 0 || y >= 0x400) return false;
		
		int t = ((y>>4)<<5) + (x>>4);
		t = tiles[t] - 1;
		
		switch(t)
		{
		case 0x12: // door up
		case 0x13: // door down
			return true;
		default:
			return false;	
		}
	}

	/**
	 * Base count from level % 5 plus 3 per step below statCycle 3: level 2 with statCycle 1 gives
	 * 8 + 6 = 14. Slots never placed keep kind 0 and stay inactive.
	 */
	static private void spawnEnemies()
	{
		if (GameEngine.level == 0) return;

		int[] enemyInitialCounts = {0,0x0a,0x08,0x07,0x05};
		int count = enemyInitialCounts[GameEngine.level % enemyInitialCounts.length];

		count += 3*(3-MainCanvas.statCycle);

		enemyX = new int[count];
		enemyY = new int[count];
		enemyKind = new int[count];
		
		if(GameEngine.level == 8)
		{
			for(int i=0; i<count; i++)
				trySpawnEnemy(i,enemyCounts[MainCanvas.statCycle][i % enemyCounts[MainCanvas.statCycle].length]);			
		}
		else
		{
			for(int i=0; i<count; i++)
				trySpawnEnemy(i,-1);
		}
	}
	
	/**
	 * Refuses a cell within one cell of another slot on both axes, or whose top-left pixel is
	 * strictly inside the view. Unplaced slots still hold (0, 0), so cells by the top-left corner
	 * are refused while any remain.
	 */
	static private boolean placeEnemy(int x, int y, int contin, int kind)
	{
		// keep enemies apart from each other and off the visible screen
		for (int i = 0; i < enemyKind.length; i++)
		{
			if (i == contin) continue;		// don't test against self

			if (Math.abs(enemyX[i]-x) < 2 && Math.abs(enemyY[i]-y) < 2)
				return false;

			if (scrollX < (x << 4) && (x << 4) < (scrollX+0x80))
				if (scrollY < (y << 4) && (y << 4) < (scrollY+0xa0))
					return false;
		}
		
		enemyX[contin] = x;
		enemyY[contin] = y;
		enemyKind[contin] = kind;
		
		return true;
	}

	static private boolean trySpawnEnemy(int contin, int require)
	{		
		int index = Math.abs(GameEngine.random.nextInt()) % 0x800;
		int kind;
		
		// Only a positive require fixes the kind; otherwise it is random 1 to 7, one per sheet
		// frame.
		if(require > 0)
			kind = require;
		else
			kind = (Math.abs(GameEngine.random.nextInt()) % 7) + 1;

		// try from random offset & back to zero (or find an available tile)
		for (int i = index; i < 0x800; i++)
		{
			if (isWalkableTile(tiles[i]-1))
			{
				if (placeEnemy(i % 32, i / 32, contin, kind)) return true;
			}
		}
		// Scans back to cell 1, so cell 0 is never tried; if both scans fail the slot is left
		// untouched.
		for (int i = index; i > 0; i--)
		{
			if (isWalkableTile(tiles[i]-1))
			{
				if (placeEnemy(i % 32, i / 32, contin, kind)) return true;
			}
		}
		return false;
	}

	/**
	 * Clips to the sprite box within the screen and shifts the sheet so frame kind-1 lands there:
	 * kind 3 with 16-pixel frames draws at x-32.
	 */
	static private void drawEnemies(Graphics g, int startX, int startY, int endX, int endY)
	{		
		if (enemyKind == null) return;

		for (int i = 0; i < enemyKind.length; i++)
		{
			if (enemyKind[i] == 0) continue;

			if (enemyX[i] < startX) continue;
			if (enemyX[i] > endX) continue;
			if (enemyY[i] < startY) continue;
			if (enemyY[i] > endY) continue;
			int y = (enemyY[i] << 4) - scrollY + spriteOffsetY;
			int x = (enemyX[i] << 4) - scrollX + spriteOffsetX;

			g.setClip(x,y,spriteWidth,spriteHeight);
			g.clipRect(0,0,0x80,0xa0);

			g.drawImage(spriteSheet,x-(enemyKind[i]-1)*spriteWidth,y,Graphics.TOP | Graphics.LEFT);
		}		
		g.setClip(0,0,0x80,0xa0);
	}

	// x,y = centre point for sprite
	public final static void drawSprite(Graphics g, int x, int y, int kind)
	{
		// Same frame selection as drawEnemies, but the clip is not limited to the screen.
		g.setClip(x-(spriteWidth>>1),y-(spriteHeight>>1),spriteWidth,spriteHeight);			
		g.drawImage(spriteSheet,x-(kind-1)*spriteWidth-(spriteWidth>>1),y-(spriteHeight>>1),Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Each touch point goes from 16.16 fixed point to a cell (shift 16, then 4); the first enemy
	 * on a touched cell is respawned elsewhere with its kind, which is returned. Returns 0 when
	 * nothing matches.
	 */
	public static int takePickup(GameConfig config)
	{
		if (enemyKind == null) return 0;

		for (int i = 0; i < 4; i++)
		{
			int x = config.touchPoints[i][0] >> 0x10 >> 4;
			int y = config.touchPoints[i][1] >> 0x10 >> 4;

			for (int ei = 0; ei < enemyKind.length; ei++)
			{
				if (enemyX[ei] == x && enemyY[ei] == y)
				{
					int weapon = enemyKind[ei];

					// Clearing first means a failed respawn leaves the slot inactive.
					enemyKind[ei] = 0;
					trySpawnEnemy(ei,weapon);
					return weapon;
				}
			}
		}
		return 0;
	}

	/**
	 * Takes cell coordinates and wraps them, so (33, 65) reads cell (1, 1).
	 */
	public static byte tileWrapped(int wrappedX, int wrappedY)
	{
		int tx = wrappedX % 32;
		int ty = wrappedY % 64;

		return (byte)(tiles[(ty << 5) + tx] - 1);
	}
}
