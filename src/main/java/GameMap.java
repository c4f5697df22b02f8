import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// GameMap — handles tile map rendering, camera scrolling, tile collision, and enemy spawning.
public final class GameMap
{
   // ---- Camera / World Coordinates ----

   // Camera top-left corner in world pixels
   public static int cameraX = 0;
   public static int cameraY = 0;

   // ---- Map Data ----

   // Current level's tile map (32 cols × 64 rows = 2048 entries)
   private static byte[] tileData;

   // Current level's object map (second chunk of the level data)
   private static byte[] mapCodes;

   // ---- Tile Images ----

   // tileImages[1] = tile sheet, 16 tiles of 32×32 per row
   public static Image[] tileImages = { null, null };

   // ---- Spawn Images (one per tile variant) ----

   public static Image[] spawnImages = { null, null, null, null };

   // Positions of spawn tiles found while remapping, at most 50
   public static int[] spawnX = new int[50];
   public static int[] spawnY = new int[50];
   public static int   spawnCount = 0;

   // ---- Walkable Tile Definitions ----

   // Base tile IDs that represent walkable (traversable) ground
   public static final int[] walkableTiles =
   {
      0x00,
      16, 17, 18, 19, 20, 21,
      32, 33, 34, 35, 36, 37,
      48, 49, 50, 51, 52, 53,
   };

   // Per-variant (0-3) replacement tile IDs used by remapTiles
   public static final byte[] offsetsA = { 1, 1, 2, 3 };
   public static final byte[] offsetsB = { 13, 13, 22, 45 };
   public static final byte[] offsetsC = { 14, 14, 23, 46 };
   public static final byte[] offsetsD = { 29, 29, 38, 61 };
   public static final byte[] offsetsE = { 30, 30, 39, 62 };
   public static final int[] offsetsF = { 64, 80, 96, 112 };

   // Animation paths: per path a list of points [pixel x, pixel y, value, value]
   public static int[][][] frames = null;
   public static int animationCount;
   public static int[] frameLengths;
   public static int[] frameSpeeds;

   // Tile variant (0-3) chosen for this map
   int variant = 0;

   // Chunk sizes of each level's data
   static final short[][] levelSizes = 
   {
      {2048,2048,0},
      {2048,2048,152, 84}, // l1
      {2048,2048,272, 72}, // l2
      {2048,2048,336,104}, // l3
      {2048,2048,252,196}, // l4
      {2048,2048,244,164}, // l5
      {2048,2048,276,104}, // l6
      {2048,2048,112, 76}, // l7
      {2048,2048,196,196,196,196}, // l8
   };

   GameMap(int variant)
   {
      // The count is static, so it is reset here before remapTiles appends to it.
      spawnCount = 0;

      // Pick a tile variant set
      this.variant = Math.abs(variant % 4);

      // Load tile map, object map and animation chunks
      byte[][] data = Assets.loadChunks(("l" + Game.level), levelSizes[Game.level]);
      tileData = data[0];
      mapCodes = data[1];

      // number of animation paths
      animationCount = levelSizes[Game.level].length - 2;
      frames = new int[animationCount][][];
      frameLengths = new int[animationCount];
      frameSpeeds = new int[animationCount];

      for (int frame = 0; frame < animationCount; frame++)
      {
         int frameTileDataLength = data[frame + 2].length;
         int totalFrames = (frameTileDataLength / 4);
         // Each path gets two extra rows, so code can read two points past the last real one
         // without wrapping. Each point takes 4 bytes of the chunk.
         frames[frame] = new int[totalFrames + 2][4];
         for (int f = 0; f < totalFrames; f++)// read tile data and convert tile positions to pixel centers
         {
            // Bytes are masked to 0..255, then a tile coordinate becomes its pixel center. For
            // example, tile 3 gives (3 << 5) + 16 = 112.
            frames[frame][f][0] = ((0xFF & data[frame + 2][0 + f * 4]) <<5) + 16;
            frames[frame][f][1] = ((0xFF & data[frame + 2][1 + f * 4]) <<5) + 16;
            frames[frame][f][2] =   0xFF & data[frame + 2][2 + f * 4];
            frames[frame][f][3] =   0xFF & data[frame + 2][3 + f * 4];
         }

         // Append the first 2 points at the end
         for (int i = 0; i < 4; i++)
         {
            frames[frame][frames[frame].length - 2][i] = frames[frame][0][i];
         }
         for (int i = 0; i < 4; i++)
         {
            frames[frame][frames[frame].length - 1][i] = frames[frame][1][i];
         }

         // The length counts only the real points, not the two repeated ones.
         frameLengths[frame] = totalFrames;
         frameSpeeds[frame] = 1;
      }

      // Set camera to level's starting position
      setCamera(Game.startTiles[Game.level][0] * 32, Game.startTiles[Game.level][1] * 32);

      // Level 8 has no object map
      if(Game.level != 8) buildObjects();

      // Release chunk data references
      for(int i = 0; i < data.length; i++) data[i] = null;
      // Clearing data[] does not drop the tile map, because tileData still refers to it. The
      // object map is only needed by buildObjects.
      mapCodes = null;
      System.gc();
      
      spriteSheet = Assets.enemySheet;
      cellWidth = spriteSheet.getWidth() / 7;
      cellHeight = spriteSheet.getHeight();
      // The subtraction binds before the shift, so this is (32 - cellWidth) / 2 and centers a cell
      // inside a 32-pixel tile. For example, cellWidth 20 gives offsetX 6.
      offsetX = 32 - cellWidth >> 1;
      offsetY = 32 - cellHeight >> 1;
      spawnEnemies();
      // Load spawn images if not already loaded
      if (spawnImages[0] == null)
      {
         // Images stay loaded across maps until release() clears them.
         spawnImages[0] = Assets.loadImage(0000, 1417, 2);
      }
      if (spawnImages[1] == null)
      {
         spawnImages[1] = Assets.loadImage(1417, 1390, 2);
      }
      if (spawnImages[2] == null)
      {
         spawnImages[2] = Assets.loadImage(2807, 1401, 2);
      }
      if (spawnImages[3] == null)
      {
         spawnImages[3] = Assets.loadImage(4208, 1131, 2);
      }
      // Apply tile variant remapping
      remapTiles();
   }

   private void remapTiles()
   {
      // Replace tile IDs with the ones of the chosen variant and collect spawn tiles
      for(int l = 0; l < tileData.length; l++)
      {                
         // tileData holds tile ID plus one, so the switch tests IDs and each write stores the new
         // ID plus one. For example, with variant 2, ID 13 is stored as offsetsB[2] + 1 = 23,
         // which tileAt reads back as 22.
         switch((tileData[l] - 1))
         {
            case (1)  :
            tileData[l] = (byte) (offsetsA[variant] + 1);
            break;

            case (2)  :
            tileData[l] = (byte) (offsetsA[variant] + 1);               
            break;

            case (3)  :
            tileData[l] = (byte) (offsetsA[variant] + 1);
            break;

            case (13) :
            tileData[l] = (byte) (offsetsB[variant] + 1);
            break;

            case (14) :
            tileData[l] = (byte) (offsetsC[variant] + 1);
            break;

            case (22) :
            tileData[l] = (byte) (offsetsB[variant] + 1);
            break;

            case (23) :
            tileData[l] = (byte) (offsetsC[variant] + 1);
            break;

            case (29) :
            tileData[l] = (byte) (offsetsD[variant] + 1);
            break;

            case (30) :
            tileData[l] = (byte) (offsetsE[variant] + 1);
            // This bound matches the length of spawnX and spawnY.
            if(spawnCount < 50) // at most 50 spawn positions are kept
            {
               // This is the tile's top-left pixel. paintSpawns draws with anchor 0x03 (HCENTER |
               // VCENTER), so the image is centered on that corner.
               spawnX[spawnCount] = (l % 32) * 32;
               spawnY[spawnCount] = (l / 32) * 32;
               spawnCount++;
            }
            break;

            case (38) :
            tileData[l] = (byte) (offsetsD[variant] + 1);
            break;
            
            case (39) :
            tileData[l] = (byte) (offsetsE[variant] + 1);
            if(spawnCount < 50) // at most 50 spawn positions are kept
            {
               spawnX[spawnCount] = (l % 32) * 32;
               spawnY[spawnCount] = (l / 32) * 32;
               spawnCount++;
            }   
            break;

            case (45) :
            tileData[l] = (byte) (offsetsB[variant] + 1);
            break;

            case (46) :
            tileData[l] = (byte) (offsetsC[variant] + 1);
            break;

            case (61) :
            tileData[l] = (byte) (offsetsD[variant] + 1);
            break;

            case (62) :
            tileData[l] = (byte) (offsetsE[variant] + 1);
            if(spawnCount < 50) // at most 50 spawn positions are kept
            {
               spawnX[spawnCount] = (l % 32) * 32;
               spawnY[spawnCount] = (l / 32) * 32;
               spawnCount++;
            }   
            break;

            case (64)  :
            tileData[l] = (byte) (offsetsF[variant] + 1);
            break;

            case (80)  :
            tileData[l] = (byte) (offsetsF[variant] + 1);               
            break;

            case (96)  :
            tileData[l] = (byte) (offsetsF[variant] + 1);
            break;

            case (112) :
            tileData[l] = (byte) (offsetsF[variant] + 1);
            break;
         }
      }
   }

   // Release all map-related resources
   static void release()
   {
      tileData = null;
      mapCodes = null;
      enemyTileX = null;
      enemyTileY = null;
      enemyLevels = null;
      frameLengths = null;
      frameSpeeds = null;

      // Only slot 0 is cleared here. tileImages[1] keeps the tile sheet.
      tileImages[0] = null;
      if (frames != null)
      {
         for (int f = 0; f < frames.length; f++)
         {
            if (frames[f] != null)
            {
               for (int f1 = 0; f1 < frames[f].length; f1++)
               {
                  frames[f][f1] = null;
               }
            }
            frames[f] = null;
         }
         frames = null;
      }

      spawnImages[0] = null;
      spawnImages[1] = null;
      spawnImages[2] = null;
      spawnImages[3] = null;
   }

   // ---- Object Creation (mapCodes) ----

   // Scans the 32x64 object map and creates the level's objects.
   //
   // mapCodes values:
   // 0x01-0x0C = markers (kind 0: 1-4, kind 1: 5-8, kind 2: 9-12)
   // 0x0D      = coin
   // 0x0E      = gem
   private static void buildObjects()
   {
      int dotCount = 0;
      int coinCount = 0;
      int gemCount = 0;

      // Count objects by kind
      for (int l = 0; l < 2048; l++)
      {
         if (mapCodes[(l )] > 0x00 && mapCodes[(l )] < 0x0D)
         {
            dotCount++;
         }
         else if (mapCodes[(l )] == 0x0D)
         {
            coinCount++;
         }
         else if (mapCodes[(l )] == 0x0E)
         {
            gemCount++;
         }
      }
      Game.markers = new Marker[dotCount];
      Game.pickups = new Pickup(coinCount, gemCount);

      int markerIndex = 0;
      int coinIndex = 0;
      int gemIndex = 0;
      for (int l = 0; l < 2048; l++)
      {
         if (mapCodes[(l )] > 0x00)
         {
            if (mapCodes[(l )] < 0x0D)
            {
               // marker offset from the tile center, by orientation
               int oy = 0;
               int ox = 0;
               // For example, code 6 gives (6 - 1) % 4 = 1, so the offset is +16,+16, and 6 <= 8
               // makes it kind 1.
               switch((mapCodes[(l )] - 0x01) % 4)
               {
                  case 0 : ox = -16; oy = -16; break;
                  case 1 : ox =  16; oy =  16; break;
                  case 2 : ox =  16; oy = -16; break;
                  case 3 : ox = -16; oy =  16; break;
               }
               // marker type
               int kind = (mapCodes[(l )] <=  4)  ? 0 : (mapCodes[(l )] <=  8)   ? 1 : 2;
               if(kind ==2) // kind 2 sits on the tile center
               {
                  ox = 0; oy = 0;
               }
               // Positions are passed as 16.16 fixed point. For example, index 100 is column 4,
               // row 3, so the tile center is 144,112 before the offset.
               Game.markers[markerIndex++] = new Marker(((l % 32) * 32 + 16 + ox) << 16,
               ((l / 32) * 32 + 16 + oy) << 16, kind);
            }
            else if (mapCodes[(l )] == 0x0D)
            {
               // Coin at the tile center
               Game.pickups.addCoin((((l % 32) * 32) + 16) << 16, (((l / 32) * 32) + 16) << 16, coinIndex++);
            }
            else if (mapCodes[(l )] == 0x0E)
            {
               // Gem at the tile center
               Game.pickups.addGem((((l % 32) * 32) + 16) << 16, (((l / 32) * 32) + 16) << 16, gemIndex++);
            }
         }
      }

      Game.pickups.finish();
   }

   // ---- Utility: Tile Index from World Position ----
   public static int tileIndexAt(int x, int y)
   {
      // Nothing is bounds-checked here, so positions outside the 1024x2048 map give indexes
      // outside tileData.
      y >>= 5;
      return (y * 32) + (x >> 5);
   }

   // ---- Utility: Tile Lookup (with bounds checking) ----

   public static byte tileAt(int x, int y)
   {
      int tx = x >> 5;
      int ty = y >> 5;
      if(tx >= 0 && tx < 32 && ty >= 0 && ty < 64) 
      {
         // Out-of-map positions, and a stored value of 0, both give -1, and -1 is not in
         // walkableTiles.
         return (byte) (tileData[(ty << 5) + tx] - 1);
      }
      return -1;
   }
   
   // Camera Management ------------------------------------------------------

   public static void setCamera(int centerX, int centerY)
   {
      // This centers the 240x320 screen on the point and clamps it to the 1024x2048 world (32x64
      // tiles).
      cameraX = centerX - (240 / 2);
      cameraY = centerY - (320 / 2);

      if (cameraX < 0) cameraX = 0;
      if (cameraY < 0) cameraY = 0;
      if (cameraX > (1024 - 240)) cameraX = (1024 - 240);
      if (cameraY > (2048 - 320)) cameraY = (2048 - 320);
   }

   // Rendering Methods ----------------------------------------------------
   
   // Draws scrolling map background, 
   // then the enemies on visible tiles.
   public final void paintMap(Graphics g)
   {   
      if(Assets.isPaused()) return;
      // Calculate visible tile range
      int drawX = 0 - (cameraX & (32 - 1)),
          drawY = 0 - (cameraY & (32 - 1));
      int startTileX = cameraX >> 5, startTileY = cameraY >> 5;
      int ty = startTileY;
      for (int l = drawY; l < 320; l += 32, ty++)
      {
         for (int x = drawX, index = (ty * 32) + startTileX; x < 240; x += 32, index++)
         {
            // Paint valid tile
            g.setClip(0,0,240,320);
            g.clipRect(x, l, 32,32);

            int tileID = tileData[index] - 1;

            // select the tile region of the sheet through clipping
            int srcX = tileID % 16;
            int srcY = tileID / 16;

            g.drawImage(tileImages[1], x - (srcX <<5), l - (srcY <<5), Graphics.TOP | Graphics.LEFT);
         }
      }

      g.setClip(0,0,240,320);
      // ty now points one row past the last drawn row. paintEnemies treats both bounds as
      // inclusive.
      paintEnemies(g, startTileX, startTileY, startTileX+7+1, ty);
   }

   public final void paintSpawns(Graphics g)
   {
      g.setClip(0,0,240,320);
      for (int i = 0; i < spawnCount; i++)
      {
         int drawX = (spawnX[i] - cameraX) ;
         int drawY = (spawnY[i] - cameraY) ;
         g.drawImage(spawnImages[variant], drawX, drawY, 0x03);
      }
   }
   // Tile Collision Methods -------------------------------------------------

   // Checks if the tile at (x, y) is walkable by looking up its tile ID.
   static boolean isWalkable(int x, int y)
   {
      return isWalkableTile(tileAt(x,y));
   }

   private static boolean isWalkableTile(int tileID)
   {
      for(int i = 0; i < walkableTiles.length; i++)
      {  
         // found a walkable tile
         if (tileID == walkableTiles[i]) return true;
      }
      // unwalkable
      return false; 
   }
   // Tile IDs of 0x40 and above are never walkable
   private static boolean isWalkableIndex(int tileIndex)
   {
      if(tileIndex >= 0x40) return false;
      return isWalkableTile(tileIndex);
   }
   
   public static boolean isHazard(int x, int y)
   {
      // The bounds are strict, so a position with x or y equal to 0 is never a hazard.
      if (x > 0 && x < 1024 && y > 0 && y < 2048)
      {
         int t = tileData[(x >> 5) + ((y >> 5) * 32)] - 1;
         if(t >= 0x40) return false;
         switch (t)
         {           
            case 0x04: case 0x05: case 0x06: case 0x07:
            case 0x18: case 0x19: case 0x1A: 
            case 0x28: case 0x29: case 0x2A: 
            case 0x38: case 0x39: case 0x3A: 
            return true;
         }
         
      }
      return false;
   }
   
   public static boolean canStep(int x, int y, byte move)
   {
      if (x > 0 && x < 1024 && y > 0 && y < 2048)
      {
         // Only the two ladder tiles can ever allow a step. Move 1 needs 0x12 and move 0 needs
         // 0x13, each gated by the current Marker frame value.
         switch (tileData[((x >> 5) + ((y >> 5) * 32))] - 1)
         {
            case 0x12:
               if(move == 1 && Marker.frameSeq[Marker.frame] != 0)  return true;
               break;
            case 0x13:
            if(move == 0 && Marker.frameSeq[Marker.frame] != 2)  return true;
               break;
            default : return false;
         }
         return false;
      }
      return false;
   }

   public static boolean isLadder(int x, int y)
   {
      // x may be 0 here, unlike isHazard and canStep.
      if (x >= 0 && x < 1024 && y > 0 && y < 2048)
      {
         switch(tileData[((x >> 5) + ((y >> 5) * 32))] - 1)
         {  
            case 0x12 : case 0x13 : return true;
            default : return false;
         }
      }
      return false;
   }
   
   // enemy tile positions and levels (0 = none)
   public static int[] enemyTileX, enemyTileY, enemyLevels;
   private static void spawnEnemies()
   {
      // level 0 has no enemies
      if(Game.level == 0) return;
      int[] kinds = { 0, 10,8,7,5 };
      // kinds is indexed by level modulo 5. For example, level 2 at difficulty 1 gives 8 + 3 * 2 =
      // 14 slots, while level 5 gets only the difficulty term.
      int chunkLen = kinds[(Game.level % kinds.length)] 
                   + (3 * (3 - Assets.difficulty)); // more enemies on lower difficulty values
      
      enemyTileX = new int[chunkLen];
      enemyTileY = new int[chunkLen];
      enemyLevels = new int[chunkLen];
      if(Game.level == 8)
      {
         // Assets.difficulty must be 0..2 here, because levelEnemyKinds has three rows.
         for(int a = 0; a < chunkLen; a++)
         {
            trySpawnEnemy
            (
                a, // store at
                levelEnemyKinds
                [Assets.difficulty] // fixed list per difficulty, repeated
                [ a % levelEnemyKinds[Assets.difficulty].length ]
                );
         }
      }
      else // random enemy kinds
      {
         for(int a = 0; a < chunkLen; a++) trySpawnEnemy(a, -1);
      }
   }
   static final int[][] levelEnemyKinds = 
   {
      { 5,6,5,7,2,2,3 },
      { 5,6,6,7,2,3,3,7,7 },
      { 5,6,6,7,2,3,3,6,7 },
   };

   private static boolean placeEnemy
   (
      int tx, int ty, // position
      int ai, int kind // actor
   )
   {
      for (int a = 0; a < enemyLevels.length; a++)
      {
         // Unfilled slots still hold tile 0,0 and are compared too. The view test uses the tile's
         // top-left pixel, strictly inside the camera rectangle.
         if (a != ai &&
             ((Math.abs(enemyTileX[a] - tx) < 2 && Math.abs(enemyTileY[a] - ty) < 2)  // no adjacency
            ||(cameraX < (tx << 5) && (tx << 5) < (cameraX + 240) && cameraY < (ty << 5) && (ty << 5) < (cameraY + 320)))) // not inside the visible area
            return false;
      }
      enemyTileX[ai] = tx;
      enemyTileY[ai] = ty;
      enemyLevels[ai] = kind;
      return true;
   }

   private static boolean trySpawnEnemy
   (
         int slot, // array index
         int kind  // type of the enemy
   )
   {
      // Math.abs of Integer.MIN_VALUE stays negative, which would make offs negative.
      int offs = Math.abs(Game.random.nextInt()) % 2048;
      // Random
      if (kind <= 0) kind = (Math.abs(Game.random.nextInt()) % 7) + 1;
      // search forward from a random tile, then backward
      for (int a = offs; a < 2048; a++) 
         if (isWalkableIndex(tileData[a]-1)) 
            if (placeEnemy
               ( (a   % 32), (a   / 32), slot,kind)) return true;
      // The backward search stops above index 0. If no tile is accepted, the slot keeps whatever
      // it held before.
      for (int a = offs; a > 0; a--) 
         if (isWalkableIndex(tileData[a]-1)) 
            if (placeEnemy
               ((a   % 32), (a   / 32), slot,kind)) return true;
      return false;
   }

   private static final void paintEnemies(Graphics g, int mx, int my, int mw, int mh)
   {
      if (enemyLevels == null) return;
      for (int a = 0; a < enemyLevels.length; a++)
      {
         // empty slot
         if (enemyLevels[a] == 0) continue;

         if (enemyTileX[a] < mx     || enemyTileX[a] > mw 
          || enemyTileY[a] < my     || enemyTileY[a] > mh) continue;
         int drawY = ((enemyTileY[a]) << 5) - (cameraY) + offsetY;
         int drawX = ((enemyTileX[a]) << 5) - (cameraX) + offsetX;
         g.setClip(drawX, drawY, cellWidth, cellHeight);
         // This intersects the enemy cell with the screen area.
         g.clipRect(0, 0, 240, 320);
         // not 0 indexed
         g.drawImage(spriteSheet, drawX - ((enemyLevels[a] - 1) * cellWidth), drawY, Graphics.LEFT | Graphics.TOP);
      }
      g.setClip(0,0,240,320);
      return;
   }
   static Image spriteSheet;
   static int cellWidth, cellHeight;
   static int offsetX, offsetY;
   public static final void paintCell(Graphics g, int x, int y, int cellX)
   {
      g.setClip(x - (cellWidth >> 1), y - (cellHeight >> 1), cellWidth, cellHeight);
      // x,y is the cell center, and cellX counts from 1 like enemyLevels.
      g.drawImage(spriteSheet, x - ((cellX-1) * cellWidth) - (cellWidth >> 1), y - (cellHeight >> 1), Graphics.LEFT | Graphics.TOP);
   }

   public static int collectEnemy(Actor actor)
   {
      if (enemyLevels == null) return 0;
      // The four actor points are 16.16 fixed point. They are converted to pixels, then to tiles.
      for (int a = 0; a < 4; a++)
      {
         int tx = actor.positions[a][0] >> 16 >> 5;
         int ty = actor.positions[a][1] >> 16 >> 5;
         for (int i = 0; i < enemyLevels.length; i++)
         {
            // the actor point lies on the enemy's tile
            if (enemyTileX[i] == tx && enemyTileY[i] == ty)
            {
               int enemyLevel = enemyLevels[i];
               // The slot is cleared before respawning. If no tile is found, it stays empty and
               // paintEnemies skips it.
               enemyLevels[i] = 0;
               // new one afterwards
               trySpawnEnemy(i, enemyLevel);
               // Only the first matching enemy is collected per call.
               return enemyLevel;
            }
         }
      }
      return 0;
   }

   public static byte tileAtWrapped(int lookupX, int lookupY)
   {
      // Java's % keeps the sign, so the size is added back before a second % for negatives. For
      // example, 33,65 reads column 1, row 1, and -1,-1 reads column 31, row 63.
      lookupX = (lookupX % 32 + 32) % 32;
      lookupY = (lookupY % 64 + 64) % 64;
      return (byte) (tileData[lookupX + ((lookupY) * 32)] - 1);
   }

   public static byte tileKindAt(int tx, int ty)
   {
      if (tx >= 0 && tx < 32 && ty >= 0 && ty < 64)
      {
         byte tid = (byte) (tileData[(tx) + ((ty) * 32)] - 1);
         // 0x1E, 0x27 and 0x3E are offsetsE values, which are the IDs remapTiles records as
         // spawns. IDs from 0x40 up cover the offsetsF range.
         return tid >= 0x40 ? tid
          : tid == 0x1E ? tid
          : tid == 0x27 ? tid
          : tid == 0x3E ? tid: -1;
      }
      return -1;
   }

}
