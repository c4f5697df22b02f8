import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenLayout {

   public static int scrollX = 0;
   public static int scrollY = 0;

   // Map grid of 32 columns x 64 rows, one byte per tile (stored value = tile code + 1).
   private static byte[] tileCodes;
   private static byte[] itemCodes;
   public static Image[] tileImages = new Image[2];

   public static Image[] pieceImages = new Image[4];
   public static int[] itemX = new int[50];
   public static int[] itemY = new int[50];
   public static int itemCount = 0;

   public static final int[] solidTileCodes = new int[]{
      0,  16, 17, 18, 19, 20, 21, 32,
      33, 34, 35, 36, 37, 48, 49, 50, 51, 52, 53
   };

   // Per-level sizes of the data blocks handed to the level loader; entries after the first two are routes.
   static final short[][] levelBlockSizes = {
      { 2048, 2048, 0                        },
      { 2048, 2048, 152,  84                 },
      { 2048, 2048, 272,  72                 },
      { 2048, 2048, 336, 104                 },
      { 2048, 2048, 252, 196                 },
      { 2048, 2048, 244, 164                 },
      { 2048, 2048, 276, 104                 },
      { 2048, 2048, 112,  76                 },
      { 2048, 2048, 196, 196, 196, 196       },
   };

   // Replacement tile codes for each of the four variants.
   public static final byte[] variantBaseA = { 1, 1, 2, 3 };
   public static final byte[] variantBaseB = { 13, 13, 22, 45 };
   public static final byte[] variantBaseC = { 14, 14, 23, 46 };
   public static final byte[] variantBaseD = { 29, 29, 38, 61 };
   public static final byte[] variantBaseE = { 30, 30, 39, 62 };
   public static final int[] variantBaseF = { 64, 80, 96, 112 };

   int variant = 0; // selects which tile variant set is applied (0-3)

   public static int[][][] routes = null;
   public static int routeCount;
   public static int[] routeLengths;
   public static int[] routeLoopStarts;

   // ── Pickups drawn on top of the tile map ────────────────────
   public static Image pickupSheet = null;
   public static int pickupWidth;
   public static int pickupHeight;
   public static int offsetX = 0;
   public static int offsetY = 0;
   public static int[] pickupX = null;
   public static int[] pickupY = null;
   public static int[] pickupKinds = null;

   // Pickup kinds placed on level 8, one row per difficulty.
   static final int[][] levelVariantTable = {
      {   5, 6, 5, 7, 2, 2, 3 },
      {   5, 6, 6, 7, 2, 3, 3, 7, 7 },
      {   5, 6, 6, 7, 2, 3, 3, 6, 7 },
   };

   /**
    * tileImages[1] is kept. Map queries need a new ScreenLayout after this.
    */
   static void releaseAll() {
      tileCodes       = null;
      itemCodes       = null;
      pickupX         = null;
      pickupY         = null;
      pickupKinds     = null;
      routeLengths    = null;
      routeLoopStarts = null;
      tileImages[0]   = null;
      if (routes != null) {
         for (int route = 0; route < routes.length; ++route) {
            if (routes[route] != null) {
               for (int j = 0; j < routes[route].length; ++j) {
                  routes[route][j] = null;
               }
            }
            routes[route] = null;
         }
         routes = null;
      }
      pieceImages[0] = null;
      pieceImages[1] = null;
      pieceImages[2] = null;
      pieceImages[3] = null;
   }

   ScreenLayout(int seed) {
      itemCount = 0;
      // abs of a remainder by 4 is 0 to 3, even for a negative seed.
      this.variant = Math.abs(seed % 4); // 0-3
      byte[][] data;
      // The first two blocks are 2048 bytes each, one byte per tile of the 32x64 map.
      tileCodes = (data = GameCanvas.readResourceChunks("l" + RandomSource.level, levelBlockSizes[RandomSource.level]))[0];
      itemCodes = data[1];
      // Level 0 lists one route of size 0, so it gets one empty route.
      routeCount = levelBlockSizes[RandomSource.level].length - 2;
      routes = new int[routeCount][][];
      routeLengths = new int[routeCount];
      routeLoopStarts = new int[routeCount];

      for (int route = 0; route < routeCount; route++) {
         int pointCount = data[route + 2].length / 4;
         routes[route] = new int[pointCount + 2][4];

         for (int p = 0; p < pointCount; p++) {
            int offset = p * 4;
            // (v << 4) + (v << 3) is v * 24, and + 12 moves to the tile centre, so the stored byte
            // is a tile coordinate and the result is a pixel. Byte 5 gives 5 * 24 + 12 = 132.
            routes[route][p][0] = ((0xFF & data[route + 2][offset + 0]) << 4)
               + ((0xFF & data[route + 2][offset + 0]) << 3)
               + 12;
            routes[route][p][1] = ((0xFF & data[route + 2][offset + 1]) << 4)
               + ((0xFF & data[route + 2][offset + 1]) << 3)
               + 12;
            routes[route][p][2] = 0xFF & data[route + 2][offset + 2];
            routes[route][p][3] = 0xFF & data[route + 2][offset + 3];
         }

         // Copies of the first two points go after the last one, so code reading a point and the
         // two after it needs no wrap check. With zero points (level 0), both extra rows stay
         // zero.
         for (int k = 0; k < 4; k++) {
            routes[route][pointCount][k] = routes[route][0][k];
         }

         for (int k = 0; k < 4; k++) {
            routes[route][pointCount + 1][k] = routes[route][1][k];
         }

         routeLengths[route] = pointCount;
         routeLoopStarts[route] = 1;
      }

      setScroll(RandomSource.startPositions[RandomSource.level][0] * 24, RandomSource.startPositions[RandomSource.level][1] * 24);
      if (RandomSource.level != 8) {
         // buildObjects reads itemCodes, so it must run before itemCodes is cleared below.
         buildObjects();
      }

      // Free the remaining level arrays 
      for (int j = 0; j < data.length; j++) {
         // tileCodes keeps its own reference to data[0], so the map survives this loop.
         data[j] = null;
      }
      itemCodes = null;

      System.gc();
      pickupSheet = GameCanvas.listStrip;
      // The pickup sheet holds 7 frames side by side, one per kind from 1 to 7.
      pickupWidth  = pickupSheet.getWidth()  / 7;
      pickupHeight = pickupSheet.getHeight();
      // Minus binds tighter than >>, so this is (24 - pickupWidth) / 2, which centres a frame in a
      // 24-pixel tile. A width of 16 gives 4.
      offsetX      = 24 - pickupWidth  >> 1;
      offsetY      = 24 - pickupHeight >> 1;
      spawnPickups();

      // Piece images persist across layouts. Only releaseAll clears them.
      if (pieceImages[0] == null) pieceImages[0] = GameCanvas.loadImageFromResource(   0, 955, 2);
      if (pieceImages[1] == null) pieceImages[1] = GameCanvas.loadImageFromResource( 955, 943, 2);
      if (pieceImages[2] == null) pieceImages[2] = GameCanvas.loadImageFromResource(1898, 934, 2);
      if (pieceImages[3] == null) pieceImages[3] = GameCanvas.loadImageFromResource(2832, 707, 2);

      applyTileVariants();
   }

   /** Replaces marker tile codes with the codes of this layout's variant
    *  and records the positions of item tiles. */
   private void applyTileVariants() {
      for (int i = 0; i < tileCodes.length; i++) {
         switch (tileCodes[i] - 1) {
            case 1: case 2: case 3:
               tileCodes[i] = (byte)(variantBaseA[variant] + 1);
               break;
            case 13: case 22: case 45:
               tileCodes[i] = (byte)(variantBaseB[variant] + 1);
               break;
            case 14: case 23: case 46:
               tileCodes[i] = (byte)(variantBaseC[variant] + 1);
               break;
            case 29: case 38: case 61:
               tileCodes[i] = (byte)(variantBaseD[variant] + 1);
               break;
            case 30: case 39: case 62:
               tileCodes[i] = (byte)(variantBaseE[variant] + 1);
               // These tiles also carry an item
               if (itemCount < 50) {
                  // Example: i = 70 is column 6, row 2, whose centre is pixel (156, 60).
                  itemX[itemCount] = (i % 32) * 24 + 12;
                  itemY[itemCount] = (i / 32) * 24 + 12;
                  itemCount++;
               }
               break;
            case 64: case 80: case 96: case 112:
               tileCodes[i] = (byte)(variantBaseF[variant] + 1);
               break;
            default:
               break;
         }
      }
   }

   private static void buildObjects() {
      int numIndicators = 0;
      int numHospitals = 0;
      int numPatients = 0;

      // A first pass counts each kind so the arrays can be sized exactly before they are filled.
      for (int i = 0; i < 2048; i++) {
         if (itemCodes[i] > 0 && itemCodes[i] < 13) {
            numIndicators++;
         } else if (itemCodes[i] == 13) {
            numHospitals++;
         } else if (itemCodes[i] == 14) {
            numPatients++;
         }
      }

      RandomSource.indicators = new ModeIndicator[numIndicators];
      RandomSource.taxi = new Route(numHospitals, numPatients);
      int indicatorIndex = 0;
      int hospitalIndex = 0;
      int patientIndex = 0;

      for (int i = 0; i < 2048; i++) {
         if (itemCodes[i] > 0) {
            if (itemCodes[i] < 13) {
               int dx = 0;
               int dy = 0;
               switch ((itemCodes[i] - 1) % 4) {
                  case 0:
                     dx = -12;
                     dy = -12;
                     break;
                  case 1:
                     dx = 12;
                     dy = 12;
                     break;
                  case 2:
                     dx = 12;
                     dy = -12;
                     break;
                  case 3:
                     dx = -12;
                     dy = 12;
               }

               // Codes 1-4 are phase 0, 5-8 are phase 1, and 9-12 are phase 2. Phase 2 ignores the
               // corner offset.
               int phaseIndex = itemCodes[i] <= 4 ? 0 : (itemCodes[i] <= 8 ? 1 : 2);
               if (phaseIndex == 2) {
                  dx = 0;
                  dy = 0;
               }

               // + binds tighter than <<, so the whole pixel coordinate becomes 16.16 fixed point.
               // For i = 33 (column 1, row 1) with no offset, this is 36 << 16.
               RandomSource.indicators[indicatorIndex++] = new ModeIndicator((i % 32) * 24 + 12 + dx << 16, (i / 32) * 24 + 12 + dy << 16, phaseIndex);
            } else if (itemCodes[i] == 13) {
               RandomSource.taxi.setHospital((i % 32) * 24 + 12 << 16, (i / 32) * 24 + 12 << 16, hospitalIndex++);
            } else if (itemCodes[i] == 14) {
               RandomSource.taxi.setPatient((i % 32) * 24 + 12 << 16, (i / 32) * 24 + 12 << 16, patientIndex++);
            }
         }
      }

      // The shuffle runs only after every hospital and patient has been set.
      RandomSource.taxi.shuffle();
   }

   // Returns the tileCodes[] index (col + row*32) for map pixel (x, y).
   public static int tileIndex(int x, int y) {
      // There is no range check here. Callers check bounds first.
      int col = x / 24;
      int row = y / 24;
      return row * 32 + col;
   }

   // Returns the tile code at map pixel (px, py), or -1 if outside the map.
   public static byte tileAt(int px, int py) {
      int col = px / 24;
      int row = py / 24;
      // Division truncates toward zero, so px from -23 to -1 would give column 0: the pixel
      // itself is checked for negatives.
      if (px < 0 || col >= 32 || py < 0 || row >= 64) return -1;
      return (byte)(tileCodes[row * 32 + col] - 1);
   }

   public static void setScroll(int px, int py) {
      // 88 and 104 are half of the 176x208 screen, which centres (px, py).
      scrollX = px - 88;
      scrollY = py - 104;
      if (scrollX < 0)   scrollX = 0;
      if (scrollY < 0)   scrollY = 0;
      if (scrollX > 592) scrollX = 592;      // 32*24 - 176
      if (scrollY > 1328) scrollY = 1328;    // 64*24 - 208
   }

   // Draws the visible part of the tile map from tileCodes[].
   public final void paintMap(Graphics graphics) {
      int startCol  = scrollX / 24;
      int startRow  = scrollY / 24;
      int firstXOff = 0 - scrollX % 24;
      int firstYOff = 0 - scrollY % 24;

      int yOff = firstYOff;
      int row  = startRow;
      // Clamping in setScroll keeps these loops inside the map. At scrollY 1328 the rows drawn are
      // 55 to 63, and at scrollX 592 the columns are 24 to 31.
      while (yOff < 208) {
         int xOff = firstXOff;
         int tileBase = row * 32 + startCol;

         while (xOff < 176) {
            // clipRect only narrows the current clip, so the clip is reset to the full screen
            // before each tile.
            graphics.setClip(0, 0, 176, 208);
            graphics.clipRect(xOff, yOff, 24, 24);
            int sheetCol = (tileCodes[tileBase] - 1) % 16;
            int sheetRow = (tileCodes[tileBase] - 1) / 16;
            // The whole sheet is drawn, shifted so that only the 24x24 cell for this code falls
            // inside the clip. The sheet is 16 cells wide. Code 18 gives column 2, row 1, so the
            // sheet is shifted by 48 and 24.
            graphics.drawImage(tileImages[1], xOff - ((sheetCol << 4) + (sheetCol << 3)), yOff - ((sheetRow << 4) + (sheetRow << 3)), Graphics.TOP | Graphics.LEFT);
            xOff += 24;
            tileBase++;
         }
         yOff += 24;
         row++;
      }

      graphics.setClip(0, 0, 176, 208);
      // row is now one past the last drawn row, and startCol + 8 is one past the last drawn
      // column. Pickups on that edge are still passed in and clipped.
      paintPickups(graphics, startCol, startRow, startCol + 7 + 1, row);
   }

   public final void paintItems(Graphics graphics) {
      graphics.setClip(0, 0, 176, 208);
      for (int i = 0; i < itemCount; i++) {
         int xOff = itemX[i] - scrollX;    // offset, may be negative
         int yOff = itemY[i] - scrollY;    // offset, may be negative
         // The image centres on the recorded tile centre.
         graphics.drawImage(pieceImages[variant], xOff, yOff, Graphics.VCENTER | Graphics.HCENTER);
      }
   }

   static boolean isSolidAt(int x, int y) {
      return isSolidTile(tileAt(x, y));
   }

   private static boolean isSolidTile(int code) {
      for (int i = 0; i < solidTileCodes.length; i++) {
         if (code == solidTileCodes[i]) {
            return true;
         }
      }
      return false;
   }

   private static boolean isSolidCode(int code) {
      // Codes from 64 up return false without searching the list.
      if (code >= 64) {
         return false;
      }
      return isSolidTile(code);
   }

   public static boolean isWalkableAt(int x, int y) {
      if (x > 0 && x < 32 * 24 && y > 0 && y < 64 * 24) {
         int code;
         if ((code = tileCodes[tileIndex(x, y)] - 1) >= 64) {
            return false;
         } else {
            switch (code) {
               case 4:
               case 5:
               case 6:
               case 7:
               case 24:
               case 25:
               case 26:
               case 40:
               case 41:
               case 42:
               case 56:
               case 57:
               case 58:
                  return true;
               default:
                  return false;
            }
         }
      } else {
         return false;
      }
   }

   public static byte itemAt(int col, int row) {
      if (col < 0 || col >= 32 || row < 0 || row >= 64) {
         return -1;
      }
      byte code;
      // The item codes returned are exactly what applyTileVariants writes for variant sets E and
      // F.
      if ((code = (byte)(tileCodes[col + 32 * row] - 1)) >= 64) {
         return code;
      }
      if (code == 30) return code;
      if (code == 39) return code;
      if (code == 62) return code;
      return -1;
   }

   public static boolean canEnter(int x, int y, byte direction) {
      if (x > 0 && x < 32 * 24 && y > 0 && y < 64 * 24) {
         int col = x / 24;
         int row = y / 24;
         // Codes 18 and 19 are one-way passages. Each opens only in its direction and when the
         // current phase is not the blocked one.
         switch (tileCodes[col + 32 * row] - 1) {
            case 18:
               if (direction == 1 && ModeIndicator.phaseOrder[ModeIndicator.phase] != 0) {
                  return true;
               }
               break;
            case 19:
               if (direction == 0 && ModeIndicator.phaseOrder[ModeIndicator.phase] != 2) {
                  return true;
               }
               break;
            default:
               return false;
         }

         return false;
      } else {
         return false;
      }
   }

   public static boolean isDoorAt(int x, int y) {
      if (x >= 0 && x < 32 * 24 && y > 0 && y < 64 * 24) {
         int col = x / 24;
         int row = y / 24;
         switch (tileCodes[col + 32 * row] - 1) {
            case 18:
            case 19:
               return true;
            default:
               return false;
         }
      } else {
         return false;
      }
   }

   private static void spawnPickups() {
      if (RandomSource.level == 0) {
         return;
      }
      int[] baseCounts = new int[]{ 0, 10, 8, 7, 5 };
      // Example: level 1 at difficulty 0 gives 10 + 9 = 19 pickups. Level 8 uses base 7, and level
      // 5 uses base 0. levelVariantTable is indexed by difficulty, so difficulty must be 0 to 2.
      int count = baseCounts[RandomSource.level % baseCounts.length] + 3 * (3 - GameCanvas.difficultyTier);

      pickupX = new int[count];
      pickupY = new int[count];
      pickupKinds = new int[count];

      if (RandomSource.level == 8) {
         for (int i = 0; i < count; i++) {
            // i modulo the row length cycles through that difficulty's list of kinds.
            trySpawnPickup(i, levelVariantTable[GameCanvas.difficultyTier][i % levelVariantTable[GameCanvas.difficultyTier].length]);
         }
      } else {
         for (int i = 0; i < count; i++) {
            trySpawnPickup(i, -1);
         }
      }
   }

   // Places pickup 'index' at tile (col, row) unless it is next to another pickup or the tile is on screen.
   private static boolean placePickup(int col, int row, int index, int kind) {
      // Unfilled slots are still (0, 0), so while slots are empty, tiles next to column 0, row 0
      // are refused. A tile whose top-left pixel lies strictly inside the current view is refused
      // too.
      for (int other = 0; other < pickupKinds.length; other++) {
         if (other != index && (Math.abs(pickupX[other] - col) < 2 && Math.abs(pickupY[other] - row) < 2
               || scrollX < (col << 4) + (col << 3) && (col << 4) + (col << 3) < scrollX + 176
                  && scrollY < (row << 4) + (row << 3) && (row << 4) + (row << 3) < scrollY + 208)) {
            return false;
         }
      }

      pickupX[index] = col;
      pickupY[index] = row;
      pickupKinds[index] = kind;
      return true;
   }

   private static boolean trySpawnPickup(int index, int kind) {
      // Math.abs(Integer.MIN_VALUE) stays negative, but that value % 2048 is 0, so start is always
      // in 0 to 2047.
      int start = Math.abs(RandomSource.random.nextInt()) % 2048;
      // A kind of 0 or less asks for a random kind. Callers pass -1 for a new pickup, or the old
      // kind when respawning one.
      if (kind <= 0) kind = Math.abs(RandomSource.random.nextInt()) % 7 + 1;

      for (int i = start; i < 2048; i++) {
         if (isSolidCode(tileCodes[i] - 1) && placePickup(i % 32, i / 32, index, kind)) return true;
      }
      // If nothing at or after start is accepted, the scan goes down from start. Index 0 is never
      // tried.
      for (int i = start; i > 0; i--) {
         if (isSolidCode(tileCodes[i] - 1) && placePickup(i % 32, i / 32, index, kind)) return true;
      }

      return false;
   }

   private static void paintPickups(Graphics graphics, int minCol, int minRow, int maxCol, int maxRow) {
      if (pickupKinds == null) {
         return;
      }

      for (int i = 0; i < pickupKinds.length; i++) {
         if (pickupKinds[i] != 0 && pickupX[i] >= minCol && pickupX[i] <= maxCol && pickupY[i] >= minRow && pickupY[i] <= maxRow) {
            // Pickup positions are in tiles: * 24 gives pixels, and the offsets centre the frame.
            int drawY = (pickupY[i] << 4) + (pickupY[i] << 3) - scrollY + offsetY;
            int drawX = (pickupX[i] << 4) + (pickupX[i] << 3) - scrollX + offsetX;
            // The clip is set to one frame and then cut to the screen.
            graphics.setClip(drawX, drawY, pickupWidth, pickupHeight);
            graphics.clipRect(0, 0, 176, 208);
            graphics.drawImage(pickupSheet, drawX - (pickupKinds[i] - 1) * pickupWidth, drawY, Graphics.TOP | Graphics.LEFT);
         }
      }

      graphics.setClip(0, 0, 176, 208);
   }

   public static final void paintSprite(Graphics graphics, int x, int y, int kind) {
      // (x, y) is the sprite centre.
      graphics.setClip(x - (pickupWidth >> 1), y - (pickupHeight >> 1), pickupWidth, pickupHeight);
      graphics.drawImage(pickupSheet, x - (kind - 1) * pickupWidth - (pickupWidth >> 1), y - (pickupHeight >> 1), Graphics.TOP | Graphics.LEFT);
   }

   // Returns the kind of the pickup on a tile under one of the four positions, 0 if none.
   // That pickup is removed and placed again elsewhere.
   public static int removePickupNear(Effect effect) {
      if (pickupKinds == null) return 0;
      for (int i = 0; i < 4; i++) {
         // Positions are 16.16 fixed point: >> 16 gives pixels, then / 24 gives a tile.
         int carTX = (effect.corners[i][0] >> 16) / 24;
         int carTY = (effect.corners[i][1] >> 16) / 24;
         for (int e = 0; e < pickupKinds.length; e++) {
            if (pickupX[e] == carTX && pickupY[e] == carTY) {
               int kind = pickupKinds[e];
               // Kind 0 hides this pickup from paintPickups and clears its slot before it is placed
               // again. If no tile is found, it stays hidden. Only the first match is handled.
               pickupKinds[e] = 0;
               trySpawnPickup(e, kind);
               return kind;
            }
         }
      }
      return 0;
   }

   // Returns the tile code at (col, row), wrapping both coordinates into the map.
   public static byte tileCodeAt(int col, int row) {
      // % keeps the sign in Java, so the size is added back before a second % for negatives.
      int wrappedCol = (col % 32 + 32) % 32;
      int wrappedRow = (row % 64 + 64) % 64;
      return (byte)(tileCodes[wrappedCol + 32 * wrappedRow] - 1);
   }
}
