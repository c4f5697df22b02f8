/*
 * Runs one round of a top-down driving game: it builds the track, the player and the other cars
 * from static tables, steps their movement and collisions each frame, and draws the map, the HUD
 * and the overlays. Almost all state is static, so the constructor resets it for each round and
 * release() drops the images and actors afterwards. Each frame update() is called with the elapsed
 * milliseconds and key masks, and it then sets Assets.phase to end the round. paint() reads the
 * same state without changing the simulation, except that the boost overlay resets flashTimer.
 * Level 0 and level 8 take different paths: level 8 is a checkpoint run counted in stages, and
 * level 0 has no heat and no wanderers.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game {
   static Random random = new Random();
   static int screenWidth = 240;
   static int screenHeight = 320;
   static int centerX = 120;
   static int centerY = 160;
   /**
    * Heat in each of eight HUD cells, each from 0 to 45; addHeat fills them in order, and when all
    * eight are full (360 in total) the round ends.
    */
   public static int[] laneHeat = new int[8];
   public static int totalHeat = 0;
   /**
    * Position and size of the eight heat cells, relative to (20, 270). They form two columns and
    * four rows, so lane 0 is a 13x13 cell at (32, 270).
    */
   public static final int[] laneXOffsets = new int[]{12, 0, 12, 0, 12, 0, 12, 0};
   public static final int[] laneYOffsets = new int[]{0, 0, 12, 12, 25, 25, 37, 37};
   public static final int[] laneWidths = new int[]{13, 12, 13, 12, 13, 12, 13, 12};
   public static final int[] laneHeights = new int[]{13, 13, 12, 12, 13, 13, 12, 12};
   /**
    * Offsets for up to four filled-slot bars. The y values are subtracted from screenHeight, so
    * index 0 sits at (25, 287).
    */
   public static final int[] labelX = new int[]{25, 35, 25, 35};
   public static final int[] labelY = new int[]{33, 33, 17, 17};
   /**
    * Worth 291, and it is used as the y coordinate of the two-digit counter at the lower left.
    */
   static final int hudDigitX = screenHeight - 29;
   /**
    * Left edges of the 11 small glyphs in digitFont. A glyph's width is the difference to the next
    * entry, so glyph 3 is 16 - 11 = 5 pixels wide.
    */
   static final int[] digitAdvances = new int[]{0, 5, 6, 11, 16, 21, 26, 31, 36, 41, 46, 49};
   /**
    * Left edges of the 11 large glyphs in digitFontLarge, read the same way as digitAdvances.
    */
   static final int[] glyphOffsets = new int[]{0, 10, 14, 24, 33, 43, 53, 63, 72, 82, 92, 96};
   public static int earnings;
   public static int bonusPaid;
   public static int boostCount;
   public static int coinsCollected;
   public static int bonusCounter;
   /**
    * Coin count the timer display last saw. Starting at -1 means the first timer update always
    * counts as a change.
    */
   public static int lastCoins = -1;
   /**
    * One entry per slot up to Actor.limits[0]. paint() draws the coin value at (popupX,
    * popupAmount) while popupAmount is above zero, and update() lowers it each frame, so the
    * number drifts up and vanishes.
    */
   public static final int[] popupX = new int[Actor.limits[0]];
   public static final int[] popupAmount = new int[Actor.limits[0]];
   public static BitmapText[] sprites;
   static int flashOffset = 0;
   static int minutesLeft = 0;
   static int secondsLeft = 0;
   public static long startTime = 0L;
   /**
    * Round length in milliseconds, indexed by [Assets.levelIndex][level]. For example, 200000 ms
    * is 3:20, and updateTimer divides it by 4 when GMidlet.fullSpeed is false.
    */
   static final long[][] levelTimes = new long[][]{{600000L, 200000L, 300000L, 360000L, 320000L, 270000L, 300000L, 350000L, 600000L}, {600000L, 150000L, 250000L, 310000L, 260000L, 220000L, 250000L, 300000L, 600000L}, {600000L, 75000L, 145000L, 135000L, 180000L, 120000L, 120000L, 175000L, 600000L}};
   /**
    * Per level: the player's start tile column, start tile row and starting direction. Positions
    * are converted to the tile centre in the constructor.
    */
   public static final int[][] spawnTable = new int[][]{{16, 44, 308829}, {17, 38, 308829}, {5, 18, 308829}, {5, 35, 0}, {22, 6, 0}, {3, 14, 308829}, {28, 6, 308829}, {14, 25, 102943}, {4, 40, 308829}};
   /**
    * Indexed by [Assets.levelIndex][level][car type]. Each value is how many cars of that type to
    * create, and the player adds one more to the total.
    */
   static final byte[][][] carLayout = new byte[][][]{{{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {1, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0}, {1, 0, 0, 0, 0, 1, 0, 1, 1, 1, 2, 1}, {1, 1, 0, 0, 0, 0, 1, 1, 1, 0, 2, 2}, {1, 1, 1, 0, 0, 1, 0, 1, 1, 0, 1, 2}, {1, 1, 1, 1, 0, 0, 0, 1, 1, 0, 1, 1}, {1, 1, 1, 1, 1, 0, 0, 0, 1, 0, 0, 0}, {1, 1, 1, 1, 1, 0, 0, 0, 1, 0, 0, 0}, {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}}, {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {1, 0, 0, 0, 0, 0, 2, 2, 2, 1, 1, 1}, {2, 0, 0, 0, 0, 2, 0, 2, 2, 1, 1, 2}, {2, 1, 0, 0, 0, 0, 2, 2, 2, 0, 1, 2}, {2, 2, 2, 0, 0, 2, 0, 2, 2, 0, 2, 1}, {2, 2, 2, 2, 0, 0, 0, 2, 2, 0, 1, 2}, {2, 2, 2, 2, 2, 0, 0, 0, 2, 0, 0, 1}, {2, 2, 2, 2, 2, 0, 0, 0, 2, 0, 1, 0}, {2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}}, {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {1, 0, 0, 0, 0, 0, 2, 2, 1, 1, 2, 2}, {2, 0, 0, 0, 0, 2, 0, 3, 3, 1, 2, 2}, {2, 2, 0, 0, 0, 0, 2, 3, 3, 0, 2, 2}, {2, 2, 3, 0, 0, 0, 3, 3, 3, 0, 2, 2}, {2, 1, 3, 3, 0, 0, 0, 3, 3, 0, 2, 2}, {2, 1, 3, 3, 3, 0, 0, 0, 3, 0, 0, 2}, {2, 2, 2, 2, 3, 0, 0, 0, 3, 0, 2, 0}, {3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}}};
   static int blinkTicks = 0;
   static int multiplier = 0;
   static boolean boosting = false;
   static long boostTime = 0L;
   static int boostCarIndex = -1;
   static int viewportSide;
   static int viewportWidth;
   static int viewportHeight;
   /**
    * Seven rows of three messages. The row is picked by pickup kind minus one and the column at
    * random, so pickup kinds must be 1 to 7.
    */
   public static final String[][] buttonLabels = new String[][]{{Text.strings[122], Text.strings[129], Text.strings[136]}, {Text.strings[123], Text.strings[130], Text.strings[137]}, {Text.strings[124], Text.strings[131], Text.strings[138]}, {Text.strings[125], Text.strings[132], Text.strings[139]}, {Text.strings[126], Text.strings[133], Text.strings[140]}, {Text.strings[127], Text.strings[134], Text.strings[141]}, {Text.strings[128], Text.strings[135], Text.strings[142]}};
   /**
    * Milliseconds since the last banner started. Below 6000 a banner is on screen, and at 21000 or
    * more a new alert may start. It starts at 21000, so the first alert is allowed at once.
    */
   public static int flashTimer = 0;
   static int bannerHeight;
   /**
    * Colour of the one-pixel line under the banner. Each event that starts a banner sets it first.
    */
   public static int bannerColor = 16776960;
   static BitmapText counterSprite;
   static int counterWidth;
   Assets game;
   public static int level = 0;
   boolean paused = false;
   static Image bottomBar;
   static Image speedBar;
   static Image speedIcon;
   static Image topBadge;
   static Image topBarCenter;
   static Image warningIcon;
   static Image digitFont;
   static Image digitFontLarge;
   static Image counterIcon;
   static Image popupSprite;
   static Image viewportMap;
   public static GameMap track;
   public static Actor player;
   static Actor[] cars;
   static Wanderer[] obstacles;
   static Marker[] pedestrians;
   static Pickup meter;
   /**
    * Camera lead ahead of the player in 16.16 fixed point. It eases toward a value proportional to
    * the player's velocity.
    */
   int scrollX = 0;
   int scrollY = 0;
   static int cameraX;
   static int cameraY;
   static int variant = 0;

   /**
    * Resets all shared static state, then builds the round in this order: map variant, player,
    * other cars, wanderers, images and camera. The order matters because placement needs the
    * track, the viewport sizes need viewportMap, and the camera needs the player's position.
    */
   public Game(Assets game, int startLevel) {
      this.game = game;
      level = startLevel;
      blinkTicks = 0;
      boostTime = 0L;
      boosting = false;
      boostCarIndex = -1;
      earnings = 0;
      bonusPaid = 0;
      boostCount = 0;
      coinsCollected = 0;
      bonusCounter = 0;
      Assets.resetAlert();
      flashTimer = 21000;

      for(int i = 0; i < Actor.limits[0]; ++i) {
         popupX[i] = 0;
         popupAmount[i] = 0;
      }

      multiplier = 0;
      totalHeat = 0;

      for(int i = 0; i < 8; ++i) {
         laneHeat[i] = 0;
      }

      Assets.initLevel();
      // Picks one of four map variants at random. The same variant is passed to Wanderer.createAll
      // below.
      variant = Math.abs(random.nextInt()) % 4;
      track = new GameMap(variant);
      byte[] layout = carLayout[Assets.levelIndex][startLevel];

      // One slot for the player plus the count for each type. For example, carLayout[0][1] sums to
      // 6, which gives 7 cars.
      int carCount = 1;
      for(int i = 0; i < layout.length; ++i) {
         carCount += layout[i];
      }

      cars = new Actor[carCount];
      player = new Actor(0, 0);
      // positions are 16.16 fixed point, tiles are 32 pixels wide
      player.posX = spawnTable[level][0] * 32 + 16 << 16;
      // The shift applies after the addition, so spawn tile (16, 44) becomes pixel (528, 1424) and
      // is then shifted into 16.16.
      player.posY = spawnTable[level][1] * 32 + 16 << 16;
      player.initialDir = spawnTable[level][2];
      player.currentDir = spawnTable[level][2];
      player.start();
      player.velX = 0;
      player.velY = 0;
      this.scrollX = 0;
      this.scrollY = 0;
      int index = 0;
      // The player is always cars[0]. The loops in update() and the delivery and camera code rely
      // on that index.
      cars[index++] = player;

      for(int type = 0; type < layout.length; ++type) {
         for(int count = 0; count < layout[type]; ++count) {
            cars[index] = new Actor(type, index);
            // On level 8 every car starts at frame 0, so no overlap check is done there.
            if(level == 8) {
               cars[index].pickFrame(0);
            } else {
               int frame;
               int firstFrame = frame = cars[index].pickFrame(Math.abs(random.nextInt()) % GameMap.frames[cars[index].pattern].length);

               // move to the next frame until the car overlaps no earlier car
               for(int other = 0; other < index; ++other) {
                  // Two cars clash if they share a stage, or if they are closer than the sum of
                  // their sizes on both axes.
                  if(cars[index].stage == cars[other].stage || Math.abs(cars[index].posX - cars[other].posX) < cars[index].size + cars[other].size && Math.abs(cars[index].posY - cars[other].posY) < cars[index].size + cars[other].size) {
                     frame = cars[index].pickFrame(++frame);
                     if(firstFrame == frame) {
                        // If every frame has been tried, the constructor returns here, so
                        // obstacles, images and the camera are not set up for this round.
                        System.out.println("\n\n\nERROR: decrease cars on level! \n\n\n\n");
                        return;
                     }

                     // Setting other to -1 restarts the scan from cars[0], so the new frame is
                     // checked against every earlier car again.
                     other = -1;
                  }
               }
            }

            ++index;
         }
      }

      if(level != 0 && level != 8) {
         // The wanderer count grows with difficulty and level. For example, levelIndex 0 and level
         // 2 give 20 + 10 = 30.
         obstacles = Wanderer.createAll(track, variant, (1 + Assets.levelIndex) * 20 + level * 5);
      } else {
         obstacles = null;
      }

      if(level != 0) {
         long time = levelTimes[0][level];
         if(meter != null) {
            // Uses the first row of levelTimes for every difficulty. For example, level 1 at
            // levelIndex 0 gives 200000 / 40000 = 5.
            meter.setFlashOffset((int)time / (40000 - Assets.levelIndex * 5000));
         }
      }

      bottomBar = Assets.loadImage(0, 621, 3);
      speedBar = Assets.loadImage(779, 254, 3);
      speedIcon = Assets.loadImage(621, 158, 3);
      topBadge = Assets.loadImage(1485, 403, 3);
      topBarCenter = Assets.loadImage(1033, 452, 3);
      digitFontLarge = Assets.loadImage(1888, 315, 3);
      digitFont = Assets.loadImage(2203, 151, 3);
      popupSprite = Assets.loadImage(2354, 226, 3);
      warningIcon = Assets.loadImage(2775, 124, 3);
      counterIcon = Assets.loadImage(2580, 195, 3);
      viewportMap = Assets.loadImage(2899, 317, 3);
      viewportSide = 0;
      // The viewport image holds nine frames side by side, one for each value of viewportSide from
      // 0 to 8.
      viewportWidth = viewportMap.getWidth() / 9;
      viewportHeight = viewportMap.getHeight();

      for(int i = 0; i < cars.length; ++i) {
         // A zero-time move followed by settle puts every car into a consistent starting state
         // before the first frame.
         cars[i].move(0);
      }

      for(int i = 0; i < cars.length; ++i) {
         cars[i].settle();
      }

      cameraX = player.posX >> 16;
      cameraY = player.posY >> 16;
      GameMap.setCamera(cameraX, cameraY);
      startTime = Assets.now();
      minutesLeft = 0;
      secondsLeft = 0;
      System.gc();
      Thread.yield();
   }

   /**
    * Nulls every image and actor array, and clears each class's cache only if its array existed,
    * so it is harmless to call twice. Marker.frame is reset for the next round.
    */
   static void release() {
      sprites = null;
      bottomBar = null;
      speedBar = null;
      speedIcon = null;
      topBadge = null;
      topBarCenter = null;
      warningIcon = null;
      digitFont = null;
      digitFontLarge = null;
      counterIcon = null;
      popupSprite = null;
      viewportMap = null;
      GameMap.release();
      track = null;
      player = null;
      if(cars != null) {
         for(int i = 0; i < cars.length; ++i) {
            cars[i] = null;
         }

         cars = null;
         Actor.clearImages();
      }

      if(obstacles != null) {
         for(int i = 0; i < obstacles.length; ++i) {
            obstacles[i] = null;
         }

         obstacles = null;
         Wanderer.clearCache();
      }

      if(pedestrians != null) {
         for(int i = 0; i < pedestrians.length; ++i) {
            pedestrians[i] = null;
         }

         pedestrians = null;
         Marker.clearImages();
      }

      Entity.clearAll();
      Marker.frame = 0;
   }

   /**
    * Draws in layers: map, cars, wanderer shadows and marker popups, then entities, spawns, HUD
    * and top bar, then coin popups, the banner, overlay and target marker. The clip is reset
    * between layers because the helpers narrow it.
    */
   public final void paint(Graphics g) {
      track.paintMap(g);
      g.setClip(0, 0, screenWidth, screenHeight);
      if(level != 8) {
         Actor.paintAll(g);
         if(obstacles != null) {
            for(int i = 0; i < obstacles.length; ++i) {
               obstacles[i].drawShadow(g);
            }
         }

         if(pedestrians != null) {
            for(int i = 0; i < pedestrians.length; ++i) {
               pedestrians[i].paintPopup(g);
            }
         }
      }

      g.setClip(0, 0, screenWidth, screenHeight);
      Entity.paintAll(g);
      track.paintSpawns(g);
      g.setClip(0, 0, screenWidth, screenHeight);
      drawHud(g);
      if(level == 8) {
         drawBonus(g);
      }

      drawTopBar(g);
      g.setClip(0, 0, screenWidth, screenHeight);
      // Each popup shows the coin value as two large digits. The first drawNumber returns the x
      // for the second.
      int tens = Assets.coinValue / 10;
      int ones = Assets.coinValue % 10;

      for(int i = 0; i < Actor.limits[0]; ++i) {
         if(popupAmount[i] > 0) {
            drawNumber(g, drawNumber(g, popupX[i], popupAmount[i], tens, true), popupAmount[i], ones, true);
         }
      }

      g.setClip(0, 0, screenWidth, screenHeight);
      if(Assets.timerActive) {
         drawBanner(g);
      }

      Assets.drawOverlay(g);
      if(level != 8) {
         drawViewport(g, true);
      }

      // The boost box appears only after the 1500 ms lead-in that update() counts.
      if(boosting && boostTime >= 1500L) {
         drawBoostOverlay(g);
      }
   }

   /**
    * Advances one frame of delta milliseconds. keys holds the keys held down, pressedKeys those
    * newly pressed and releasedKeys those just released. All checks are bitmask tests, so several
    * keys can match in one call.
    */
   public final void update(int delta, int keys, int pressedKeys, int releasedKeys) {
      // Caps the step at 93 ms so that a long stall cannot push cars through each other in one
      // step.
      if(delta > 93) {
         delta = 93;
      }

      int frameTime = delta;
      blinkTicks += delta;

      for(int i = 0; i < Actor.limits[0]; ++i) {
         // At the 93 ms cap this lowers each popup by 11 pixels a frame.
         popupAmount[i] -= frameTime >> 3;
      }

      if(Assets.timerActive) {
         if(flashTimer < 6000) {
            // While a banner is showing, any key in mask 0x1090 jumps it to its end.
            if((pressedKeys & 0x1090) != 0 && !this.paused) {
               flashTimer = 6000;
            }

            flashTimer += delta;
            if(flashTimer >= 6000) {
               Assets.alertActive = false;
               Assets.alertDirty = true;
            }
         } else {
            flashTimer += delta;
         }
      }

      try {
         if(Assets.phase != 4) {
            // Turning has priority over start and stop. Start and stop are ignored while boosting,
            // so the boost cannot be broken by throttle keys.
            if((keys & 0x804) != 0) {
               player.turnRequest = 1;
            } else if((keys & 0x2008) != 0) {
               player.turnRequest = 2;
            } else if((keys & 0x8002) != 0 && !boosting) {
               player.start();
            } else if((keys & 0x201) != 0 && !boosting) {
               player.stop();
            }

            if((releasedKeys & 0x201) != 0) {
               player.releaseThrottle();
            } else if((releasedKeys & 0x804) != 0) {
               player.steer(1);
            } else if((releasedKeys & 0x2008) != 0) {
               player.steer(2);
            }
         }

         if(!this.paused) {
            if((pressedKeys & 0x20) != 0) {
               this.pause();
            } else if((pressedKeys & 0x1090) != 0 && boosting && boostTime >= 1500L) {
               // Pays multiplier * 100 coins, or all coins if there are fewer. For example,
               // multiplier 3 with 400 coins pays 300 and leaves 100, while 250 coins pays all
               // 250.
               if(player.coins >= multiplier * 100) {
                  player.coins -= multiplier * 100;
                  bonusPaid += multiplier * 100;
               } else {
                  bonusPaid += player.coins;
                  player.coins = 0;
               }

               if(player.coins < 0) {
                  player.coins = 0;
               }

               multiplier = 0;
               boosting = false;
               Assets.resetAlert();
               Assets.alertActive = false;
               Assets.alertDirty = true;
               // boostCarIndex was set when the boost began, so it always points at a live car
               // here.
               cars[boostCarIndex].stop();
            }
         }

         for(int i = 1; i < cars.length; ++i) {
            cars[i].advance(delta);
         }

         // step the simulation to the next collision until the frame time is used up
         long deadline = Assets.now() + delta;
         while(delta > 0) {
            if(Assets.now() >= deadline) {
               break;
            }

            for(int i = 0; i < cars.length; ++i) {
               cars[i].move(delta);
            }

            // delta + 1 means no event was found. Subtracting it then drives delta below zero and
            // ends the loop.
            int step = delta + 1;
            Actor hit = null;
            Actor other = null;

            for(int first = 0; first < cars.length; ++first) {
               int time;
               // A negative result means no event within delta. The earliest event of any car,
               // either stopping or hitting another car, wins.
               if((time = cars[first].timeToStop(delta)) >= 0 && time < step) {
                  step = time;
                  hit = cars[first];
                  other = null;
               }

               for(int second = 0; second < cars.length; ++second) {
                  int collision;
                  if(first != second && (collision = cars[first].timeToCollide(cars[second], delta)) >= 0 && collision < step) {
                     step = collision;
                     hit = cars[first];
                     other = cars[second];
                  }
               }
            }

            // Stops one or two milliseconds short of the event so the cars do not touch. For
            // example, an event at 10 ms in a 40 ms frame advances only 8 ms.
            if(step > 1 && step < delta) {
               --step;
               if(step > 1) {
                  --step;
               }
            }

            if(hit != null) {
               for(int i = 0; i < cars.length; ++i) {
                  cars[i].move(step);
               }

               // A pair event goes to collideWith. A single-car event is an edge case and goes to
               // handleEdge.
               if(other != null) {
                  hit.collideWith(other);
               } else {
                  hit.handleEdge();
               }

               if(hit == player || other == player) {
                  if(level != 8 && level != 0) {
                     // Passes the player's tile column as the starting lane and the tile row as
                     // the amount.
                     addHeat(player.tileX, player.tileY, false);
                  }

                  // A crash banner needs the previous alert to have fully expired (21000 ms) and
                  // no boost running.
                  if(level != 8 && other != null && Assets.timerActive && flashTimer >= 21000 && !boosting) {
                     bannerColor = 14680064;
                     Assets.alertActive = true;
                     Assets.alertDirty = true;
                     flashTimer = 0;
                     Assets.resetAlert();
                     Assets.showMessage(null, Text.strings[147 + Math.abs(random.nextInt() % 4)], 1);
                  }

                  SoundPlayer.play(6);
               }
            }

            delta -= step;

            for(int i = 0; i < cars.length; ++i) {
               // settle() runs after every step, including the last one, so each car ends the
               // frame in a settled state.
               cars[i].settle();
            }
         }

         player.tick(frameTime);
         Actor.tickAll(frameTime);

         for(int i = 0; i < cars.length; ++i) {
            if(cars[i].active) {
               cars[i].animate(frameTime);
            }
         }

         // prepareVisible runs after car animation and before advanceAnim.
         Entity.prepareVisible();

         for(int i = 0; i < cars.length; ++i) {
            cars[i].advanceAnim(frameTime);
         }

         if(level != 8) {
            if(obstacles != null) {
               for(int i = 0; i < obstacles.length; ++i) {
                  obstacles[i].update(frameTime);
               }
            }

            Marker.tick(frameTime);

            for(int i = 0; i < pedestrians.length; ++i) {
               if(!pedestrians[i].shown) {
                  for(int car = 0; car < cars.length; ++car) {
                     // Any car can reveal a marker, but only car 0, the player, raises the
                     // multiplier, and it stops at 12.
                     if(cars[car].containsPoint(pedestrians[i].posX, pedestrians[i].posY)) {
                        pedestrians[i].show();
                        if(car == 0) {
                           multiplier = multiplier < 12 ? multiplier + 1 : 12;
                        }
                     }
                  }
               }
            }
         }

         // Counts the 1500 ms boost lead-in. When it ends, the message states what the player can
         // pay: nothing, the full multiplier * 100, or all remaining coins.
         if(boosting && boostTime < 1500L) {
            boostTime += (long)frameTime;
            if(boostTime >= 1500L) {
               if(player.coins == 0) {
                  Assets.showMessage(null, Text.strings[116], 2);
               } else if(player.coins >= multiplier * 100) {
                  Assets.showMessage(null, new StringBuffer()
                     .append(Text.strings[117])
                     .append(multiplier * 100)
                     .append(Text.strings[118])
                     .toString(), 2);
               } else {
                  Assets.showMessage(null, new StringBuffer()
                     .append(Text.strings[117])
                     .append(player.coins)
                     .append(Text.strings[119])
                     .toString(), 2);
               }

               Assets.alertActive = true;
               Assets.alertDirty = true;
            }
         }

         int pickup;
         // collectEnemy returns 0 for nothing, or a kind from 1 to 7. The kind picks both the
         // effect and the row of buttonLabels.
         if((pickup = GameMap.collectEnemy(player)) != 0) {
            switch(pickup) {
            case 1:
               bannerColor = 255;
               if(--multiplier < 0) {
                  multiplier = 0;
               }
               break;
            case 2:
               player.coins += 10;
               boostCount += 10;
               bannerColor = 255;
               break;
            case 3: {
               // Takes at most 10 coins and never drives the count below zero. For example, 7
               // coins loses 7.
               int lost = Math.min(player.coins, 10);
               player.coins -= lost;
               coinsCollected += lost;
               bannerColor = 14680064;
               break;
            }
            case 4:
               // Kind 4 cools every heat cell to 75 percent, so the lane argument is ignored.
               addHeat(-1, 0, true);
               bannerColor = 255;
               break;
            case 5:
               bannerColor = 255;
               player.applyBonus(pickup);
               break;
            case 6:
            case 7:
               bannerColor = 14680064;
               player.applyBonus(pickup);
               break;
            default:
               break;
            }

            // The pickup banner shows only in phase 0, with no boost, and after the previous alert
            // has fully run.
            if(Assets.timerActive && !boosting && flashTimer >= 21000 && Assets.phase == 0) {
               Assets.alertActive = true;
               Assets.alertDirty = true;
               flashTimer = 0;
               Assets.resetAlert();
               Assets.showMessage(null, buttonLabels[pickup - 1][Math.abs(random.nextInt() % buttonLabels[0].length)], 1);
               SoundPlayer.play(4);
            }
         }

         if(Assets.phase == 0) {
            this.updateTimer();
         }

         // Once the player has stopped and the lead is within 2 pixels, the lead snaps to zero
         // instead of creeping.
         if(cars[0].velX == 0 && cars[0].velY == 0 && Math.abs(this.scrollX >> 16) <= 2 && Math.abs(this.scrollY >> 16) <= 2) {
            this.scrollY = 0;
            this.scrollX = 0;
         } else {
            // Easing grows with the square of the frame time. For example, a 10 ms frame gives a
            // factor of 50.
            int damping = frameTime * frameTime >> 1;
            int stepX = (this.scrollX - (cars[0].velX << 10) >> 16) * damping;
            int stepY = (this.scrollY - (cars[0].velY << 10) >> 16) * damping;
            this.scrollX -= stepX;
            this.scrollY -= stepY;
         }

         // In phase 4 the camera stays where it was and is not tied to the player.
         if(Assets.phase != 4) {
            cameraX = cars[0].posX + this.scrollX >> 16;
            cameraY = cars[0].posY + this.scrollY >> 16;
         }

         GameMap.setCamera(cameraX, cameraY);
         if(multiplier > 0 && !boosting) {
            for(int i = 1; i < cars.length; ++i) {
               // A boost starts when any car of kind 8 comes within 80 pixels of the player on
               // both axes. The first such car found is used.
               if(cars[i].kind == 8 && Math.abs((cars[i].posX >> 16) - (player.posX >> 16)) <= 80 && Math.abs((cars[i].posY >> 16) - (player.posY >> 16)) <= 80) {
                  cars[i].startBoost();
                  player.startBoost();
                  boosting = true;
                  boostTime = 0L;
                  boostCarIndex = i;
                  Assets.alertActive = false;
                  Assets.alertDirty = true;
                  break;
               }
            }
         }
      } catch (Exception e) {
         System.out.println("############# EXCEPTION in GAME ! ##################");
         e.printStackTrace();
      }

      // All levels except 8 handle deliveries, and the checkpoint code below runs only on level 8.
      if(level != 8) {
         this.updateDelivery();
         return;
      }

      // level 8: the player's stage advances at each checkpoint tile
      int tileX = player.posX >> 16 >> 5;
      int tileY = player.posY >> 16 >> 5;
      // Each stage waits for the player to cross a six-tile line, either a row or a column, and
      // the lines must be crossed in order.
      switch(player.stage) {
      case 0:
         if(tileX >= 3 && tileX <= 8 && tileY == 33) {
            player.stage++;
         }
         break;
      case 1:
         if(tileX >= 11 && tileX <= 16 && tileY == 23) {
            player.stage++;
         }
         break;
      case 2:
         if(tileX >= 11 && tileX <= 16 && tileY == 10) {
            player.stage++;
         }
         break;
      case 3:
         if(tileX == 10 && tileY >= 3 && tileY <= 8) {
            player.stage++;
         }
         break;
      case 4:
         if(tileX >= 3 && tileX <= 8 && tileY == 10) {
            player.stage++;
         }
         break;
      case 5:
         if(tileX == 10 && tileY >= 13 && tileY <= 18) {
            player.stage++;
         }
         break;
      case 6:
         if(tileX >= 22 && tileX <= 27 && tileY == 23) {
            player.stage++;
         }
         break;
      case 7:
         if(tileX == 20 && tileY >= 37 && tileY <= 42) {
            player.stage++;
         }
         break;
      case 8:
         if(tileX >= 13 && tileX <= 18 && tileY == 47) {
            player.stage++;
         }
         break;
      case 9:
         if(tileX == 13 && tileY >= 55 && tileY <= 60) {
            player.stage++;
         }
         break;
      case 10:
         if(tileX >= 3 && tileX <= 8 && tileY == 47) {
            player.stage++;
         }
         break;
      case 11:
         if(tileX >= 3 && tileX <= 8 && tileY == 40) {
            player.stage++;
         }
         break;
      // After the last checkpoint the round ends in phase 4 unless phase 5 is already set. The
      // score is added once, on the frame that ends the round.
      case 12:
         if(Assets.phase != 5 && Assets.phase != 4) {
            Assets.phase = 4;
            recordScore();
         }
         break;
      default:
         break;
      }

      for(int i = 1; i < cars.length; ++i) {
         // Any other car that reaches the second-to-last frame of pattern 0 sets phase 5, unless
         // the round has already ended.
         if(cars[i].stage >= GameMap.frames[0].length - 2) {
            if(Assets.phase != 4 && Assets.phase != 5) {
               Assets.phase = 5;
               recordScore();
            }
         }
      }
   }

   public final void pause() {
      this.paused = true;
   }

   public final void resume() {
      this.paused = false;
   }

   /**
    * Draws the heat cells, the coin box, the fill bars, the warning icon, the time and a two-digit
    * counter along the bottom of the screen.
    */
   private void drawHud(Graphics g) {
      g.setClip(0, 0, 240, 320);
      if(level != 8) {
         for(int lane = 0; lane < 8; ++lane) {
            // Converts heat to a percentage of 45. Below 50 and below 100 each pick their own
            // colour, and a full cell gets a third. For example, heat 30 is 66 percent.
            int percent = 100 * laneHeat[lane] / 45;
            if(percent < 50) {
               g.setColor(65280);
            } else if(percent < 100) {
               g.setColor(16776960);
            } else {
               g.setColor(14680064);
            }

            g.fillRect(20 + laneXOffsets[lane], 270 + laneYOffsets[lane], laneWidths[lane], laneHeights[lane]);
         }
      }

      g.setClip(0, 0, screenWidth, screenHeight);
      int x = 92 + 36;
      int boxY = screenHeight - 14;
      g.setColor(0);
      g.fillRect(92, boxY, 36, 14);
      g.setColor(13421772);
      g.drawRect(92, boxY, 36, 14);
      --x;
      int digitY = boxY + (14 - digitFont.getHeight()) / 2;
      int value = player.coins;

      // coins are drawn right to left, one digit at a time
      do {
         x -= 6;
         drawNumber(g, x, digitY, value % 10, false);
      } while((value /= 10) != 0);

      g.setClip(0, 0, screenWidth, screenHeight);
      // Anchor 36 is BOTTOM|LEFT, so the bar sits on the bottom edge.
      g.drawImage(bottomBar, 0, screenHeight, 36);
      if(level != 8) {
         g.setColor(0);

         for(int i = 0; i < player.capacity(); ++i) {
            // labelX has four entries, so at most four bars can be drawn.
            if(i < player.filledCount()) {
               g.fillRect(labelX[i], screenHeight - labelY[i], 5, 13);
            }
         }

         if(flashOffset != 0) {
            // The icon holds two halves side by side. A negative flashOffset shows the left half
            // and a positive one the right half.
            g.setClip(29, screenHeight - 9, warningIcon.getWidth() >> 1, warningIcon.getHeight());
            int offset = flashOffset < 0 ? 0 : warningIcon.getWidth() >> 1;
            g.drawImage(warningIcon, 29 - offset, screenHeight - 9, 20);
         }
      }

      int timeY = screenHeight - 19;
      x = drawNumber(g, 60, timeY, minutesLeft / 10, false);
      x = drawNumber(g, x, timeY, minutesLeft % 10, false);
      // Glyph 10 is drawn between minutes and seconds, and it advances by its own width plus one
      // instead of a fixed step.
      x = drawNumber(g, x, timeY, 10, false);
      x = drawNumber(g, x, timeY, secondsLeft / 10, false);
      drawNumber(g, x, timeY, secondsLeft % 10, false);
      int counterY = hudDigitX;
      if(level == 8) {
         if(player != null) {
            // Shows how many of the 12 checkpoints remain.
            int stagesLeft = 12 - player.stage;
            drawNumber(g, drawNumber(g, 4, counterY, stagesLeft / 10, false), counterY, stagesLeft % 10, false);
         }
      } else if(meter != null) {
         int remaining = meter.remainingTicks();
         drawNumber(g, drawNumber(g, 4, counterY, remaining / 10, false), counterY, remaining % 10, false);
      }
   }

   /**
    * Draws one glyph by clipping to its strip of the font image and shifting the image left by
    * that strip's offset. It returns the x for the next glyph. Negative digits draw glyph 0 and
    * larger ones wrap modulo 11. For example, small digit 3 is clipped 5 pixels wide, drawn at x -
    * 11, and returns x + 6.
    */
   private static int drawNumber(Graphics g, int x, int y, int digit, boolean large) {
      int glyph;
      if(digit < 0) {
         glyph = 0;
      } else {
         glyph = digit % 11;
      }

      int width;
      int height;
      int advance;
      if(large) {
         width = glyphOffsets[glyph + 1] - glyphOffsets[glyph];
         height = 15;
         if(10 == glyph) {
            advance = width + 1;
         } else {
            advance = 10;
         }
      } else {
         width = digitAdvances[glyph + 1] - digitAdvances[glyph];
         height = 7;
         if(10 == glyph) {
            advance = width + 1;
         } else {
            advance = 6;
         }
      }

      g.setClip(x, y, width, height);
      if(large) {
         g.drawImage(digitFontLarge, x - glyphOffsets[glyph], y, 20);
      } else {
         g.drawImage(digitFont, x - digitAdvances[glyph], y, 20);
      }

      return x + advance;
   }

   private void drawBonus(Graphics g) {
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0);
      g.fillRect(20, screenHeight - 50, 26, 50);
      // The speed bar is clipped to speedLevel / maxSpeed of its width, so half speed shows half
      // the bar.
      g.setClip(1, screenHeight - 59, speedBar.getWidth() * player.speedLevel() / player.maxSpeed, speedBar.getHeight());
      g.drawImage(speedBar, 1, screenHeight - 59, 20);
      g.setClip(0, 0, screenWidth, screenHeight);
      g.drawImage(speedIcon, 31, screenHeight - 45, 17);
      int y = screenHeight - 33;
      // Shows distance / 50 as three large digits. For example, 21250 shows 4, 2 and 5.
      int distance = player.distance / 50;
      int x = drawNumber(g, 17, y, distance / 100, true);
      x = drawNumber(g, x, y, distance % 100 / 10, true);
      drawNumber(g, x, y, distance % 10, true);
      g.setClip(0, 0, screenWidth, screenHeight);
   }

   /**
    * Either cools every cell to 75 percent with integer division (40 becomes 30), or pours amount
    * into the cells starting at lane. The total is recomputed in both cases, and a full 360 ends
    * the round in phase 1 unless a boost is running.
    */
   private static void addHeat(int lane, int amount, boolean cool) {
      if(cool) {
         for(int i = 0; i < 8; ++i) {
            laneHeat[i] = 75 * laneHeat[i] / 100;
         }
      } else {
         // 360 is enough to fill all eight cells, so any larger amount would only be thrown away.
         if(amount > 360) {
            amount = 360;
         }

         int rest = amount;

         // fill each lane up to 45 before spilling into the next one
         while(rest > 0 && lane < 8) {
            // For example, lane 2 at 40 with amount 20 fills lane 2 to 45 and puts the remaining
            // 15 into lane 3.
            if(45 - laneHeat[lane] > rest) {
               laneHeat[lane] += rest;
               rest = 0;
            } else {
               rest -= 45 - laneHeat[lane];
               laneHeat[lane] = 45;
               ++lane;
            }
         }
      }

      totalHeat = 0;

      for(int i = 0; i < 8; ++i) {
         totalHeat += laneHeat[i];
      }

      if(!boosting && totalHeat >= 360) {
         Assets.phase = 1;
      }
   }

   /**
    * Draws the badge, a level bar for the player's lives, the lives counter and, while a
    * multiplier is active, the blinker.
    */
   private static void drawTopBar(Graphics g) {
      g.setClip(0, 0, screenWidth, screenHeight);
      g.drawImage(topBadge, centerX, 0, 17);
      int lives = Math.min(49, player.lives);
      // Lives are capped at 49, and one bar shows per 5 lives with a minimum of one and at most
      // the strip's four frames. For example, 12 lives give 2 bars and 3 lives give 1.
      int bars = Math.min(4, lives / 5);
      if(lives > 0 && bars == 0) {
         bars = 1;
      }

      if(bars > 0) {
         g.setClip(centerX - (topBarCenter.getWidth() >> 1), 4, topBarCenter.getWidth(), topBarCenter.getHeight() / 4);
         // topBarCenter stacks its frames vertically, each a quarter of its height. Shifting the
         // image up by bars - 1 frames shows the matching frame through the clip.
         g.drawImage(topBarCenter, centerX, 4 - topBarCenter.getHeight() / 4 * (bars - 1), 17);
      }

      g.setClip(0, 0, screenWidth, screenHeight);
      if(player.lives != 0) {
         g.drawImage(counterIcon, screenWidth - counterWidth, 5, 24);
         if(player.lives > 1) {
            counterSprite.draw(g, screenWidth - counterWidth, 5, 20);
         }
      }

      if(multiplier != 0) {
         drawBlinker(g, 0, 5, blinkTicks);
      }
   }

   /**
    * popupSprite holds two frames side by side, and this alternates between them.
    */
   private static void drawBlinker(Graphics g, int x, int y, int ticks) {
      int frameWidth = popupSprite.getWidth() >> 1;
      int height = popupSprite.getHeight();
      // blinks faster as the multiplier grows
      int period = 100 * (12 - multiplier + 1);
      // The remainder divided by half the period is 0 or 1, which picks the left or the right
      // frame.
      int offset = -frameWidth * (ticks % period / (period >> 1));
      g.setClip(x, y, frameWidth, height);
      g.drawImage(popupSprite, x + offset, y, 20);
   }

   private static void drawBoostOverlay(Graphics g) {
      g.setClip(0, 0, screenWidth, screenHeight);
      // Resets the timer on every frame the box is drawn, so no banner slides while the boost box
      // is open.
      flashTimer = 21000;
      int frameWidth = popupSprite.getWidth() >> 1;
      int height = popupSprite.getHeight();
      // The box is as tall as the message lines or the effect image, whichever is larger, plus
      // room for the blinker. It is then centred in the 320-pixel height.
      int boxHeight = Math.max(Assets.messageBanners.length * (BitmapText.lineHeight(1) + 1) + 1 + (height + height), Assets.effectImages[2].getHeight() + height * 2 + 2);
      int top = (320 - boxHeight) / 2;
      g.setColor(3342336);
      g.fillRect(4, top, 232, boxHeight);
      g.setColor(14680064);
      g.drawRect(4, top, 232, boxHeight);
      g.drawImage(Assets.effectImages[2], 5, top + 2 * height, 20);
      drawBlinker(g, centerX - (frameWidth >> 1), top + height / 2, blinkTicks);
      Assets.drawTicker(g, 4 + Assets.fadeOffset, top + 2 * height, top + boxHeight, 4);
   }

   public static void setFlashOffset(int offset) {
      flashOffset = offset;
   }

   /**
    * Counts down from the level's limit, except on level 8, where it counts up from startTime. The
    * HUD fields change only when the time or the coin count changes.
    */
   private void updateTimer() {
      long time;
      if(level == 8) {
         time = Assets.now() - startTime;
      } else {
         long limit = levelTimes[Assets.levelIndex][level] / (GMidlet.fullSpeed ? 1 : 4);
         time = limit - (Assets.now() - startTime);
      }

      if(time > 0L) {
         // For example, 200000 ms gives 3 minutes and 200 % 60 = 20 seconds.
         int minutes = (int)time / 60 / 1000;
         int seconds = (int)(time / 1000L) % 60;
         if(secondsLeft != seconds || minutesLeft != minutes || lastCoins != player.coins) {
            minutesLeft = minutes;
            secondsLeft = seconds;
            lastCoins = player.coins;
         }
      } else if(!boosting && level != 8) {
         recordScore();
         Assets.phase = 2;
      }
   }

   private static void recordScore() {
      // Adds the player's remaining lives to the total for this difficulty.
      Assets.levelScores[Assets.levelIndex] += player.lives;
   }

   /**
    * Runs a delivery only when the player has stopped (distance 0), no boost is running and the
    * phase is 0. It checks the player against the target with snapRange on both axes in 16.16
    * units.
    */
   private void updateDelivery() {
      if(player.distance == 0 && !boosting) {
         if(Assets.phase != 0) {
            return;
         }

         int targetX = meter.targetX();
         int targetY = meter.targetY();
         int distanceX = Math.abs(player.posX - targetX);
         int distanceY = Math.abs(player.posY - targetY);
         if(distanceX <= player.snapRange && distanceY <= player.snapRange) {
            if(meter.mode == 0) {
               int offsetX = 0;
               int offsetY = 0;

               // Each unit moved earns coinValue. Only popup slot 0 is written, so the last unit's
               // position is the one shown, 5 pixels right and up per unit.
               while(player.filledCount() > 0 && meter.remainingCount() > 0) {
                  meter.takeCoin();
                  player.collectCoin();
                  earnings += Assets.coinValue;
                  player.coins += Assets.coinValue;
                  popupX[0] = (player.posX >> 16) - GameMap.cameraX + offsetX;
                  popupAmount[0] = (player.posY >> 16) - GameMap.cameraY + offsetY;
                  offsetX += 5;
                  offsetY -= 5;
               }
            } else {
               int offsetX = 0;
               int offsetY = 0;

               while(player.fuel > 0 && meter.remainingCount() > 0) {
                  player.spendFuel();
                  meter.takeOne();
                  earnings += Assets.coinValue;
                  player.coins += Assets.coinValue;
                  popupX[0] = (player.posX >> 16) - GameMap.cameraX + offsetX;
                  popupAmount[0] = (player.posY >> 16) - GameMap.cameraY + offsetY;
                  offsetX += 5;
                  offsetY -= 5;
               }
            }

            if(level != 0 && Assets.timerActive && flashTimer >= 21000) {
               bannerColor = 16776960;
               flashTimer = 0;
               Assets.alertActive = true;
               Assets.alertDirty = true;
               Assets.resetAlert();
               int message = Math.abs(random.nextInt()) % 4;
               Assets.showMessage(null, Text.strings[176 + message], 0);
            }

            // A finished meter ends the round in phase 3 with the score recorded. Otherwise the
            // meter is reset when nothing more can move, or advanced.
            if(meter.isFinished()) {
               recordScore();
               Assets.phase = 3;
               return;
            }

            if(meter.mode == 0) {
               if(level == 0) {
                  meter.reset();
                  return;
               }

               if(player.filledCount() <= 0 || meter.remainingTicks() <= 0) {
                  meter.reset();
                  return;
               }
            } else if(meter.remainingCount() <= 0) {
               meter.reset();
               return;
            }

            meter.advance();
         }
      }
   }

   /**
    * Sizes and draws the top banner from flashTimer. The banner is 0 high once flashTimer reaches
    * 6000 or outside phase 0.
    */
   private static void drawBanner(Graphics g) {
      if(level != 0) {
         bannerHeight = 0;
      }

      if(flashTimer >= 6000) {
         bannerHeight = 0;
      } else if(Assets.phase != 0) {
         bannerHeight = 0;
      } else {
         int maxHeight = Math.max(Assets.messageBanners.length * (BitmapText.lineHeight(1) + 1) + 1, Assets.hudHeight);
         // slide in during the first 500 ms and out during the last 500 ms
         if(flashTimer < 500) {
            bannerHeight = maxHeight * (flashTimer % 500) / 500;
         } else if(flashTimer > 5500) {
            bannerHeight = maxHeight * (500 - (flashTimer - 5500) % 500) / 500;
         } else {
            bannerHeight = maxHeight;
         }

         g.setColor(3342336);
         g.fillRect(0, 0, 240, bannerHeight);
         g.setColor(bannerColor);
         g.fillRect(0, bannerHeight, 240, 1);
         // Text appears only while the banner is fully open, between 500 and 5500 ms.
         if(flashTimer >= 500 && flashTimer <= 5500 && Assets.messageBanners != null && Assets.messageBanners[0] != null) {
            if(Assets.imageIndex < 0) {
               Assets.drawTicker(g, centerX, 0, maxHeight, 1);
            } else {
               g.drawImage(Assets.effectImages[Assets.imageIndex], 0, 0, 20);
               Assets.drawTicker(g, Assets.fadeOffset, 0, maxHeight, 4);
            }
         }
      }
   }

   /**
    * Draws a marker at the delivery target, clamped to the screen edges, until the meter is done.
    * When blink is true it shows only during the second half of each 300 ms cycle.
    */
   static void drawViewport(Graphics g, boolean blink) {
      if(!meter.done) {
         int visible;
         if(blink) {
            visible = (int)(blinkTicks % 300L) / 150;
         } else {
            visible = 1;
         }

         if(visible == 1) {
            int x = (meter.targetX() >> 16) - GameMap.cameraX - (viewportWidth >> 1);
            int y = (meter.targetY() >> 16) - GameMap.cameraY - (viewportHeight >> 1);
            // clamp the marker to the screen edge and pick the arrow frame for that side
            viewportSide = 0;
            if(y < bannerHeight) {
               y = bannerHeight;
               if(x < 0) {
                  x = 0;
                  viewportSide = 5;
               } else if(x > 240 - viewportWidth) {
                  x = 240 - viewportWidth;
                  viewportSide = 6;
               } else {
                  viewportSide = 1;
               }
            } else if(y > 320 - viewportHeight) {
               y = 320 - viewportHeight;
               if(x < 0) {
                  x = 0;
                  viewportSide = 8;
               } else if(x > 240 - viewportWidth) {
                  x = 240 - viewportWidth;
                  viewportSide = 7;
               } else {
                  viewportSide = 3;
               }
            } else if(x < 0) {
               x = 0;
               viewportSide = 4;
            } else if(x > 240 - viewportWidth) {
               x = 240 - viewportWidth;
               viewportSide = 2;
            }

            g.setClip(0, 0, screenWidth, screenHeight);
            g.clipRect(0, 0, screenWidth, screenHeight);
            g.setClip(x, y, viewportWidth, viewportHeight);
            // Shifting the strip left by viewportSide frames shows the frame for that edge.
            g.drawImage(viewportMap, x - viewportWidth * viewportSide, y, 20);
            g.setClip(0, 0, screenWidth, screenHeight);
         }
      }
   }

   /**
    * Draws the results panel: a title, then four rows that each pair a sprite line on the right
    * with a cell icon at left + 60, then two total rows between rule lines. Every y is built up
    * from the previous row's height.
    */
   public static void drawResultScreen(Graphics g, int ticks) {
      g.setClip(0, 0, 240, 320);
      int y = centerY - 90;
      int left = centerX - 100;
      int lineHeight = BitmapText.lineHeight(1);
      int width = 200;
      // The panel widens to fit the title if the title is wider than 200 pixels.
      if(Assets.titleFont.getWidth() > 200) {
         width = Assets.titleFont.getWidth();
      }

      g.setColor(3342336);
      g.fillRect(centerX - (width >> 1) - 1, y - 1, width + 2, 182);
      g.setColor(14680064);
      g.drawRect(centerX - (width >> 1) - 1, y - 1, width + 2, 182);
      Assets.titleFont.draw(g, centerX, y, 17);
      y += Assets.titleFont.getHeight() + 4;
      g.setColor(14680064);
      g.drawLine(left + 8, y, screenWidth - 16 - left, y);
      y += 4 + (GameMap.cellHeight >> 1);
      // Anchor 24 is TOP|RIGHT, so each value ends at x 210.
      sprites[2].draw(g, screenWidth - left - 10, y - (lineHeight >> 1), 24);
      g.setColor(16776960);
      GameMap.paintCell(g, left + 60, y, 2);
      g.setColor(16777215);
      g.fillRect(left + 60 - (GameMap.cellWidth >> 1) + 2, y - (GameMap.cellHeight >> 1) + 2, GameMap.cellWidth - 4, GameMap.cellHeight - 4);
      Wanderer.drawIcon(g, left + 60, y, ticks);
      g.setClip(0, 0, screenWidth, screenHeight);
      y += GameMap.cellHeight;
      sprites[3].draw(g, screenWidth - left - 10, y - (lineHeight >> 1), 24);
      GameMap.paintCell(g, left + 60, y, 2);
      g.setClip(0, 0, screenWidth, screenHeight);
      y += GameMap.cellHeight;
      sprites[4].draw(g, screenWidth - left - 10, y - (lineHeight >> 1), 24);
      GameMap.paintCell(g, left + 60, y, 3);
      g.setClip(0, 0, screenWidth, screenHeight);
      y += GameMap.cellHeight;
      g.setColor(16776960);
      sprites[5].draw(g, screenWidth - left - 10, y - (lineHeight >> 1), 24);
      GameMap.paintCell(g, left + 60, y, 3);
      g.setColor(16777215);
      g.fillRect(left + 60 - (GameMap.cellWidth >> 1) + 2, y - (GameMap.cellHeight >> 1) + 2, GameMap.cellWidth - 4, GameMap.cellHeight - 4);
      // Centres one blinker frame, which is a quarter of the full two-frame width off centre, on
      // the cell.
      drawBlinker(g, left + 60 - (popupSprite.getWidth() >> 2), y - (popupSprite.getHeight() >> 1), ticks);
      g.setClip(0, 0, screenWidth, screenHeight);
      y += GameMap.cellHeight - (lineHeight >> 1);
      sprites[0].draw(g, left + 60, y, 17);
      sprites[6].draw(g, screenWidth - left - 10, y, 24);
      y += 4 + lineHeight;
      g.setColor(14680064);
      g.drawLine(left + 8, y, screenWidth - 16 - left, y);
      y += 4;
      sprites[1].draw(g, left + 60, y, 17);
      sprites[7].draw(g, screenWidth - left - 10, y, 24);
   }
}
