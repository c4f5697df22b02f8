/*
 * Runs the whole game as one full-screen canvas. A thread calls run, which every 75 ms turns raw
 * key events into edge-triggered bit masks, advances the current screen through updateState and
 * repaints through renderState. Each screen is a number in screenState with an entry step
 * (stateStep 0) that builds its labels and later steps that react to keys; screens switch through
 * changeState. Static fields hold the shared state (ranking, owned upgrades, unlocked levels and
 * settings), which writeSaveData and readSaveData keep in a record store. Races and the tutorial
 * hand their play to a RandomSource instance held in game.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Screen numbers: 0 sound question, 1 loading, 2 main menu, 3 race, 6 level menu, 9 menu leading
 * to 14 or 15, 10 settings, 11 menu leading to 12 or 13, 12 paged text with pictures, 13 tutorial,
 * 14 ranking table, 15 online scores, 22 version text, 23 pause menu, 24 leave-race question, 25
 * exit question, 28 upgrade shop, 29 purchase confirmation, 33 web link, 34 ranking reset; -1 ends
 * run. updateState and renderState pair methods with screens by number, not by their names.
 */
public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
   static int levelIndex = 0;
   /**
    * Score needed to unlock each level, indexed by levelIndex. The last entry is used differently:
    * it is a multiplier in the price of level 7.
    */
   static final int[] levelScores = new int[]{0, 2000, 3000, 5000, 10000, 15000, 25000, 100};
   /**
    * Highest level index that can be played. Levels up to this index start directly, and index + 1
    * can be bought.
    */
   static int unlockedLevels = 0;
   /**
    * Price paid to enter level 7 and the reward its race pays. updateLevelMenu sets both together.
    */
   static int levelPrice;
   static int totalReward;
   /**
    * Server-assigned id, -1 until a reply sets it. It is sent with every score submission.
    */
   public static int playerId = -1;
   /**
    * Replaced by the best score the server reports.
    */
   public static int bestScore = 9999999;
   /**
    * Mirrors the player's ranking score, playerScores[0]; applyScores updates it.
    */
   public static int score = 0;
   /**
    * Six characters, edited one at a time on the name screen and drawn as six boxes.
    */
   public static String playerName = "\u0413\u0410\u0417\u0418\u041b\u0410";
   /**
    * Milliseconds a name-edit key has been held, and the delay before it repeats.
    */
   int holdCounter = 0;
   int repeatDelay = 300;
   /**
    * Set once the tutorial is completed. Until then, the main menu's first row opens the tutorial
    * instead of the level menu.
    */
   static boolean tutorialDone = false;
   /**
    * Countdown label and its index into TextResources from 185. countdownTimer counts milliseconds
    * toward the next label.
    */
   static BitmapFont countdownLabel = null;
   static int countdownIndex = 0;
   static int countdownTimer = 0;
   /**
    * Makes screen 33 open the fixed address instead of siteUrl. It is set after a race in the
    * non-full version.
    */
   static boolean useAltUrl = false;
   /**
    * Byte lengths of the packs d0 to d3, used to size imageBuffer.
    */
   private static final int[] resourceSizes = new int[]{43032, 11474, 27877, 2878};
   /**
    * Key masks: pressedKeys and releasedKeys hold this frame's edges, and keyState holds the
    * current key. prevKeyState is the state at the last edge computation. releaseMask collects
    * releases that came before their press was seen.
    */
   private static int pressedKeys = 0;
   private static int releasedKeys = 0;
   private static int keyState = 0;
   private static int prevKeyState = 0;
   private static int releaseMask = 0;
   /**
    * Frames during which new presses are ignored; run decrements it once per frame.
    */
   private static int keyLockTimer = 0;
   /**
    * Current screen number and its step. Step 0 means the screen's labels are not built yet.
    */
   private static int screenState = 0;
   private static int stateStep = 0;
   boolean paused = false;
   /**
    * Set by any code that wants a redraw. run clears it and repaints at most once per frame.
    */
   static boolean repaintNeeded = false;
   /**
    * Soft-key label texts, kept so the pause menu can restore them.
    */
   private static String message1 = null;
   private static String message2 = null;
   /**
    * True while the key prompt covers the screen after the canvas was hidden.
    */
   static boolean keyPromptShown = false;
   /**
    * Holds the whole pack whose number is in loadedImageIndex; -1 means none is loaded yet.
    */
   private static byte[] imageBuffer;
   private static int loadedImageIndex = -1;
   static boolean showHint = false;
   /**
    * Milliseconds until updateState checks sound 0 again on screens outside the race.
    */
   static int idleTimer = 1000;
   /**
    * Screen number that updateBuyDialog branches on and returns to: 6 for level purchases, 28 for
    * upgrades.
    */
   public static byte confirmReturnState = 2;
   boolean busyFlag = false;
   /**
    * True when a site address exists, which gives the main menu its extra row.
    */
   public static boolean siteItemShown = false;
   /**
    * Cleared before openUrl and read after it; requestBusy marks a running network call so
    * hideNotify skips the key prompt.
    */
   public static boolean requestFailed = false;
   public static boolean requestBusy = false;
   static int bottomBarHeight = BitmapFont.lineHeights[1];
   /**
    * Milliseconds left on the loading splash.
    */
   private static int stateTimer;
   /**
    * First visible row of the current list, or the page number for paged text.
    */
   public static int listScrollOffset = 0;
   private static Image previewImage;
   private static Image scrollArrow;
   private static Image tickImage;
   private static Image iconStrip;
   /**
    * Index into arrowImages of the picture shown beside popup text, or -1 for none.
    */
   static int popupPicture = -1;
   /**
    * Pictures shown beside popup text. arrowWidth and arrowHeight are their largest sizes,
    * recomputed by loadTitleImages.
    */
   static Image[] arrowImages = new Image[]{null, null, null};
   static int arrowWidth = 0;
   static int arrowHeight = 0;
   static Image menuPanelImage;
   static Image sliderArrow;
   static Image checkImage;
   static Image sidePanel;
   static Image listStrip;
   /**
    * Blank placeholder drawn at each skid-trail point: no image pack holds a trail mark.
    */
   static Image trailSource = Image.createImage(4, 4);
   private static Image backgroundTile;
   private static Image cursorImage;
   /**
    * The running race or tutorial; null outside them.
    */
   private static RandomSource game;
   /**
    * Upgrade names. In TextResources each name is followed by its three tier names, which
    * tierNames picks up: name k is texts[75 + 4k].
    */
   static String[] upgradeNames = new String[]{
      TextResources.texts[75],
      TextResources.texts[79],
      TextResources.texts[83],
      TextResources.texts[87],
      TextResources.texts[91],
      TextResources.texts[95],
      TextResources.texts[99],
      TextResources.texts[103]
   };
   public static final int upgradeCount = upgradeNames.length;
   static Image[] upgradeIcons = new Image[upgradeCount];
   /**
    * Owned tier per upgrade stored as tier + 1, with 0 for none; part of the save data.
    */
   public static int[] ownedTiers = new int[upgradeCount];
   static int maxIconWidth = 0;
   static int maxIconHeight = 0;
   /**
    * Sum of the owned upgrades' effects per skill. One bar box is filled per point, up to five.
    */
   public static int[] skillTotals = new int[3];
   /**
    * 50 plus a share of each owned upgrade; it scales the price of level 7.
    */
   public static int totalScore = 50;
   public static BitmapFont totalScoreLabel;
   public static BitmapFont skillLabel;
   /**
    * Per-upgrade weight in totalScore, divided by 3 per owned tier step.
    */
   static int[] upgradeWeights = new int[]{5, 5, 5, 5, 10, 5, 5, 5};
   /**
    * Price of each tier of each upgrade; a sale refunds half of it.
    */
   static final int[][] tierPrices = new int[][]{
      {40000, 45000, 50000},
      {500, 1000, 5000},
      {20000, 30000, 35000},
      {5000, 10000, 15000},
      {100000, 150000, 200000},
      {1000, 2000, 5000},
      {20000, 50000, 80000},
      {12000, 16000, 19000}
   };
   static BitmapFont[] costLabels;
   /**
    * Effect of [upgrade][skill][tier] on the three skill bars. All-zero rows add nothing.
    */
   static final int[][][] skillEffects = new int[][][]{
      {{1, 2, 5}, {0, 1, 1}, {0, 0, 0}},
      {{0, 0, 0}, {0, 0, 0}, {1, 1, 2}},
      {{0, 0, 0}, {1, 2, 3}, {0, 0, 0}},
      {{0, 0, 0}, {0, 0, 1}, {1, 1, 1}},
      {{0, 0, 0}, {0, 0, 0}, {1, 1, 2}},
      {{0, 0, 0}, {0, 0, 0}, {0, 0, 0}},
      {{0, 0, 0}, {0, 0, 0}, {0, 0, 0}},
      {{1, 0, 1}, {0, 1, 1}, {0, 0, 0}}
   };
   static String[][] tierNames = new String[][]{
      {TextResources.texts[76], TextResources.texts[77], TextResources.texts[78]},
      {TextResources.texts[80], TextResources.texts[81], TextResources.texts[82]},
      {TextResources.texts[84], TextResources.texts[85], TextResources.texts[86]},
      {TextResources.texts[88], TextResources.texts[89], TextResources.texts[90]},
      {TextResources.texts[92], TextResources.texts[93], TextResources.texts[94]},
      {TextResources.texts[96], TextResources.texts[97], TextResources.texts[98]},
      {TextResources.texts[100], TextResources.texts[101], TextResources.texts[102]},
      {TextResources.texts[104], TextResources.texts[105], TextResources.texts[106]}
   };
   /**
    * Upgrade and tier currently chosen in the shop.
    */
   static int upgradeIndex = 0;
   static int upgradeTier = 0;
   static BitmapFont titleLabel;
   static BitmapFont costLabel;
   static BitmapFont nextLabel;
   static BitmapFont valueLabel;
   static BitmapFont[] skillIcons;
   int mainMenuCursor = 0;
   /**
    * Built by initMenuLabels with six or seven rows.
    */
   static String[] mainMenuItems;
   int levelMenuCursor = 0;
   /**
    * Level menu rows. Item 0 is replaced by the current level's name.
    */
   static String[] levelMenuItems = new String[]{TextResources.texts[151], TextResources.texts[18]};
   int helpMenuCursor = 0;
   static final String[] helpMenuItems = new String[]{TextResources.texts[4], TextResources.texts[20]};
   /**
    * Wrapped text lines and page starts for screen 12.
    */
   static String[] helpLines = null;
   static int[] helpPages = null;
   int recordsMenuCursor = 0;
   static final String[] recordsMenuItems = new String[]{TextResources.texts[212], TextResources.texts[213]};
   int settingsCursor = 0;
   static String[] settingsItems = new String[]{null, null, null};
   static BitmapFont[] scoreNames;
   static BitmapFont[] scoreValues;
   /**
    * Initial ranking order, listing entries from highest score down, with the player's entry 0
    * last.
    */
   static final byte[] initialRankingOrder = new byte[]{1, 2, 3, 4, 5, 6, 0};
   /**
    * Current order of entries and each entry's last rank change; both are saved.
    */
   static byte[] rankingOrder = new byte[initialRankingOrder.length];
   static byte[] rankChanges = new byte[]{0, 0, 0, 0, 0, 0, 0};
   /**
    * Starting ranking scores, where entry 0 is the player. They match initialRankingOrder's descending
    * order.
    */
   static final int[] baseScores = new int[]{0, 99250, 54300, 12725, 5750, 5645, 1250};
   static int[] playerScores = new int[baseScores.length];
   /**
    * Ranges 0 to 2. It scales race rewards, time limits, opponent counts and the level 7 price.
    */
   public static int difficultyTier = 0;
   public static boolean soundOn;
   public static boolean musicOn = true;
   /**
    * Screen and step to return to from the pause menu; for the ranking, the screen its back key
    * opens. -1 means none.
    */
   int savedState = -1;
   int savedSubState = -1;
   String savedMessage1 = null;
   String savedMessage2 = null;
   /**
    * Pause menu cursor.
    */
   int pauseMenuCursor = 0;
   /**
    * Pause menu rows. Rows 1 and 2 are rewritten with their on/off state.
    */
   static String[] pauseMenuItems = new String[]{TextResources.texts[17], TextResources.texts[3], TextResources.texts[12], TextResources.texts[6]};
   static final int fontHeight = BitmapFont.lineHeights[0];
   /**
    * Rows that fit in the current list. A value of 0 asks drawListPaged to compute it.
    */
   static int visibleRows = 1;
   /**
    * Height of six font-0 lines, the band the pause menu is centred in.
    */
   static final int pauseMenuHeight = BitmapFont.getLineHeight(0) * (pauseMenuItems.length + 2);
   /**
    * Labels and cursor of the single menu that is currently active.
    */
   static BitmapFont[] activeItems;
   static int activeCursor;
   static BitmapFont menuTitleLabel;
   static BitmapFont helpLabel;
   static BitmapFont headerLabel;
   static BitmapFont[] listItems;
   static BitmapFont messageLabel1;
   static BitmapFont messageLabel2;
   /**
    * Read by drawMessages on the race and tutorial screens to show one half of menuPanelImage.
    */
   static boolean leftPanelVisible = false;
   static boolean rightPanelVisible = false;
   /**
    * Time the pause menu last updated the level start time.
    */
   static long startTime = 0L;
   public static int[] hitTotals = new int[3];
   /**
    * 0 while a race runs and 1 to 5 once an ending is chosen. The tutorial also sets it to 0.
    */
   public static int levelEnding = -1;
   /**
    * Milliseconds into the current ending's wait.
    */
   public static int endingTimer = 0;
   /**
    * True while a tutorial prompt is shown; the game is frozen meanwhile.
    */
   public static boolean introShowing = false;
   /**
    * Background thread of the score submission; null when none is running.
    */
   HttpFetcher fetchThread = null;
   BitmapFont nameLabel;
   BitmapFont nameTitleLabel;
   int nameCursor = 0;
   BitmapFont nameHintLabel;
   BitmapFont nameScoreLabel;

   /**
    * Only runs initFields. The screens themselves start when run sets screenState to 0.
    */
   GameCanvas() {
      this.paused = false;
      this.initFields();
   }

   /**
    * The platform calls this when the canvas leaves the screen. It pauses, then raises the key
    * prompt so play waits for a key on return. The prompt is skipped on screen 15 and while
    * busyFlag or requestBusy is set.
    */
   protected final void hideNotify() {
      this.pauseCanvas();
      if (screenState != 15 && !this.busyFlag && !requestBusy) {
         keyPromptShown = true;
      }
   }

   /**
    * With the key prompt up, resumeCanvas leaves sound and the race paused until
    * handlePendingResume sees a key.
    */
   protected final void showNotify() {
      this.resumeCanvas();
   }

   /**
    * Clears paused and forces a repaint. Sound restarts only on screens from 1 upward other than
    * the race (3) and the pause menu (23), and only without the key prompt. The race resumes only
    * once the prompt is gone; handlePendingResume calls this again after clearing it.
    */
   public final void resumeCanvas() {
      if (this.paused) {
         this.paused = false;
         repaintNeeded = true;
      }

      if (SoundManager.isSoundEnabled() && screenState >= 1 && screenState != 3 && screenState != 23) {
         if (keyPromptShown) {
            return;
         }

         SoundManager.resume();
      }

      if (!keyPromptShown) {
         resumeIfInGame();
      }
   }

   /**
    * Does nothing when already paused or when the key prompt is up, since the prompt follows an
    * earlier pause. Otherwise it stops and releases sound and sets paused so run stops updating.
    * On the race or tutorial screen, pauseIfInGame also opens the pause menu.
    */
   public final void pauseCanvas() {
      if (!this.paused) {
         if (keyPromptShown) {
            return;
         }

         SoundManager.pause();
         SoundManager.release();
         this.paused = true;
         this.pauseIfInGame();
      }
   }

   public static void resetRepaintFlag() {
      repaintNeeded = false;
   }

   /**
    * Called by GMidlet.destroyApp: stops sound and ends the main loop.
    */
   public static void shutdown() {
      SoundManager.pause();
      screenState = -1;
   }

   // Maps a device key code to the internal key bit mask.
   private static int keyToMask(int keyCode) {
      // FullCanvas arrow codes -1 to -4 become bits 1, 2, 4 and 8. -6 gives 16, -7 and -666 give
      // 32, -5 gives 128 and -10 gives 64. Digits 1 to 9 take 256 to 65536, 0 takes 131072, '*'
      // 262144 and '#' 524288. Callers test combined masks: 513 is digit 2 or code -1, 32770 digit
      // 8 or -2, 2052 digit 4 or -3, 8200 digit 6 or -4, and 4240 digit 5, -5 or -6.
      switch (keyCode) {
         case -666:
            return 32;
         case -10:
            return 64;
         case -7:
            return 32;
         case -6:
            return 16;
         case -5:
            return 128;
         case -4:
            return 8;
         case -3:
            return 4;
         case -2:
            return 2;
         case -1:
            return 1;
         case 35:
            return 524288;
         case 42:
            return 262144;
         case 48:
            return 131072;
         case 49:
            return 256;
         case 50:
            return 512;
         case 51:
            return 1024;
         case 52:
            return 2048;
         case 53:
            return 4096;
         case 54:
            return 8192;
         case 55:
            return 16384;
         case 56:
            return 32768;
         case 57:
            return 65536;
         default:
            return 0;
      }
   }

   /**
    * Stores only the latest key as the whole keyState, so one key is tracked at a time; presses
    * are ignored while keyLockTimer is positive. If a soft key (bits 16 or 32) is pressed while it
    * is already in prevKeyState, both prevKeyState and pressedKeys are cleared. The next edge
    * computation then reports it as a fresh press.
    */
   protected final void keyPressed(int keyCode) {
      if (keyLockTimer <= 0) {
         keyState = keyToMask(keyCode);
         if ((keyState & prevKeyState & 48) != 0) {
            pressedKeys = 0;
            prevKeyState = 0;
         }
      }
   }

   /**
    * Refreshes keyState so a held key stays down. It never touches prevKeyState, so a repeat
    * creates no new press edge.
    */
   protected final void keyRepeated(int keyCode) {
      if (keyLockTimer <= 0) {
         keyState = keyToMask(keyCode);
      }
   }

   /**
    * If an edge computation already saw the key, its bit is dropped now. Otherwise the press and
    * release fell inside one frame: the bit goes into releaseMask, and keyState is cleared only
    * after the next edge computation, so the tap still yields exactly one press.
    */
   protected final void keyReleased(int keyCode) {
      if ((prevKeyState & keyToMask(keyCode)) != 0) {
         keyState &= ~keyToMask(keyCode);
      } else {
         releaseMask |= keyToMask(keyCode);
      }
   }

   /**
    * Any pressed key dismisses the key prompt. After resuming, it yields the thread fifty times
    * and restarts sound 0 on screens other than the race and pause menu. It then clears all key
    * masks so the dismissing key does not also act on the screen.
    */
   private void handlePendingResume() {
      if (keyPromptShown) {
         if ((pressedKeys & ~0) != 0 || isResumeRequested()) {
            keyPromptShown = false;
            this.resumeCanvas();

            for (int i = 0; i < 50; ++i) {
               Thread.yield();
            }

            if (SoundManager.isSoundEnabled() && screenState >= 1 && screenState != 3 && screenState != 23) {
               SoundManager.play(0);
            }

            keyState = 0;
            releasedKeys = 0;
            pressedKeys = 0;
         }

         // Stays true while the prompt is up so the prompt keeps being drawn each frame.
         repaintNeeded = true;
      }
   }

   /**
    * Draws a white rounded box centred on the 176x208 screen, sized for two lines of the small
    * bold proportional font plus 16 px. The first text ends at the centre line (anchor
    * BOTTOM|HCENTER) and the second starts 2 px below it (TOP|HCENTER).
    */
   private static void drawPauseOverlay(Graphics graphics) {
      if (keyPromptShown) {
         graphics.setClip(0, 0, 176, 208);
         Font font;
         int lineHeight = (font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL)).getHeight();
         graphics.setColor(16777215);
         int boxHeight = lineHeight * 2 + 16;
         int boxTop = 104 - boxHeight / 2;
         graphics.fillRoundRect(4, boxTop, 168, boxHeight, 8, 8);
         graphics.setColor(8066);
         graphics.drawRoundRect(4, boxTop, 168, boxHeight, 8, 8);
         graphics.setFont(font);
         graphics.setColor(16569093);
         graphics.drawString(TextResources.texts[26], 88, 104, Graphics.BOTTOM | Graphics.HCENTER);
         graphics.setColor(8066);
         graphics.drawString(TextResources.texts[0], 88, 106, Graphics.TOP | Graphics.HCENTER);
      }
   }

   /**
    * Main loop, running until screenState is -1. Each frame passes the measured elapsed
    * milliseconds to updateState. If the update asked for a repaint, paint computes the key edges;
    * otherwise they are computed here, so the edges advance exactly once per frame either way. The
    * loop then sleeps to fill 75 ms: a frame that took 20 ms sleeps 55. On exit the data is saved
    * and the MIDlet destroyed.
    */
   public final void run() {
      screenState = 0;
      stateStep = 0;
      long lastTime = System.currentTimeMillis();
      long elapsed = 0L;

      while (screenState != -1) {
         if (keyLockTimer > 0) {
            --keyLockTimer;
         }

         elapsed = System.currentTimeMillis() - lastTime;
         lastTime = System.currentTimeMillis();
         // While paused the loop only yields, without updating, painting or sleeping.
         if (this.paused) {
            Thread.yield();
         } else {
            repaintNeeded = false;
            this.handlePendingResume();
            this.updateState((int) elapsed);
            if (repaintNeeded) {
               repaintNeeded = false;
               this.repaint();
               this.serviceRepaints();
            } else {
               pressedKeys = ~prevKeyState & keyState;
               releasedKeys = prevKeyState & ~keyState;
               prevKeyState = keyState;
               // A release that arrived before its press was seen clears keyState now that the
               // press has been reported once.
               if (releaseMask != 0) {
                  keyState = 0;
               }

               releaseMask = 0;
            }

            Thread.yield();

            try {
               if ((elapsed = System.currentTimeMillis() - lastTime) < 75L) {
                  Thread.sleep(75L - elapsed);
               }
            } catch (Exception e) {
            }
         }
      }

      storeSaveData();
      Thread.yield();
      GMidlet.instance.destroyApp(true);
   }

   /**
    * Breaks text into lines narrower than maxWidth pixels in the given BitmapFont font, always at
    * '\n' and at spaces where possible. Returns null for null text and an empty array for empty
    * text. Example with every glyph 3 px wide and maxWidth 10: in "ab cd" the space is at 2 and
    * 'c' brings the width to 12, so "ab" is emitted and the next line starts at 'c' with width 3.
    */
   private static String[] wrapText(String text, int maxWidth, int font) {
      if (text == null) {
         return null;
      } else {
         // The initial capacity is only an estimate from the width of '0'; the Vector grows by 10
         // when it is exceeded.
         Vector lines = new Vector(text.length() / (maxWidth / BitmapFont.getCharWidth('0', font)), 10);
         int lineWidth = 0;
         int lineStart = 0;
         int lastSpace = 0;
         int pos = 0;
         char[] chars;
         byte[] widths = new byte[(chars = text.toCharArray()).length];
         // Character widths cached per 256-character page.
         byte[][] widthCache = new byte[256][];

         // Widths are looked up once per distinct character through a two-level table keyed by the
         // high and low byte.
         for (int i = 0; i < chars.length; ++i) {
            char ch = chars[i];
            int high = ch >> 8;
            int low = ch & 0xff;
            byte[] page;
            if ((page = widthCache[high]) == null) {
               widthCache[high] = page = new byte[256];
            }

            // Zero means not yet measured, so a glyph that really is zero wide is measured again
            // each time it appears.
            if (page[low] == 0) {
               page[low] = (byte) BitmapFont.getCharWidth(ch, font);
            }

            widths[i] = page[low];
         }

         while (pos < chars.length) {
            char ch;
            // A newline always ends the line, and the newline itself is not kept.
            if ((ch = chars[pos]) == '\n') {
               lines.addElement(new String(chars, lineStart, pos - lineStart));
               ++pos;
               lastSpace = pos;
               lineStart = pos;
               lineWidth = 0;
               continue;
            }

            if (ch == ' ') {
               lastSpace = pos;
            }

            // On overflow the cut is made at the last space, which is dropped; lineStart and
            // lastSpace both move past it.
            if ((lineWidth += widths[pos]) >= maxWidth) {
               if (lastSpace != lineStart) {
                  lines.addElement(new String(chars, lineStart, lastSpace - lineStart));
                  lastSpace = lineStart = lastSpace + 1;
               } else {
                  // Punctuation is kept on the current line.
                  if (pos + 1 < chars.length) {
                     if (chars[pos] == '.') {
                        ++pos;
                        continue;
                     }

                     if (chars[pos] == ',') {
                        ++pos;
                        continue;
                     }

                     if (chars[pos] == '!') {
                        ++pos;
                        continue;
                     }

                     if (chars[pos] == '?') {
                        ++pos;
                        continue;
                     }

                     if (chars[pos] == ')') {
                        ++pos;
                        continue;
                     }

                     if (chars[pos] == ';') {
                        ++pos;
                        continue;
                     }

                     if (chars[pos] == ':') {
                        ++pos;
                        continue;
                     }
                  }

                  // With no space on this line, the word is cut before the current character,
                  // which starts the next line.
                  lines.addElement(new String(chars, lineStart, pos - lineStart));
                  lineStart = pos;
                  lastSpace = pos;
               }

               // The new line already holds the characters from lineStart up to pos, so its width
               // is recounted from them.
               lineWidth = 0;

               for (int i = lineStart; i <= pos; ++i) {
                  lineWidth += widths[i];
               }

               ++pos;
               continue;
            }

            ++pos;
         }

         // Whatever follows the last break becomes the final line; text ending in '\n' adds no
         // empty last line.
         if (lineStart < text.length()) {
            lines.addElement(new String(chars, lineStart, chars.length - lineStart));
         }

         String[] result = new String[lines.size()];

         for (int i = 0; i < result.length; ++i) {
            result[i] = (String) lines.elementAt(i);
         }

         lines.removeAllElements();
         return result;
      }
   }

   /**
    * Computes the frame's press and release edges before drawing, so the next update uses the same
    * masks. Clips to the 176x208 screen, and draws nothing while paused. A pending releaseMask
    * clears keyState afterwards, so a tap shorter than a frame counts as one press followed by a
    * release.
    */
   protected final void paint(Graphics graphics) {
      pressedKeys = ~prevKeyState & keyState;
      releasedKeys = prevKeyState & ~keyState;
      prevKeyState = keyState;
      if (graphics != null) {
         graphics.setClip(0, 0, 176, 208);
         graphics.clipRect(0, 0, 176, 208);
         if (!this.paused) {
            this.renderState(graphics);
            drawPauseOverlay(graphics);
         }
      }

      if (releaseMask != 0) {
         keyState = 0;
      }

      releaseMask = 0;
   }

   /**
    * Reads record 1 if the store has records, then always writes the current values back, which
    * creates the store on first run. A failure is only logged.
    */
   private static final void loadSaveData() {
      try {
         RecordStore store;
         if ((store = RecordStore.openRecordStore("gaz03", true)) != null && store.getNumRecords() > 0) {
            // The store is closed before parsing because the record's bytes are already held in
            // the stream.
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            readSaveData(input);
            input.close();
         } else {
            store.closeRecordStore();
         }

         storeSaveData();
      } catch (Exception e) {
         System.out.println("E:loadParams" + e.getMessage());
      }
   }

   /**
    * Serialises with writeSaveData, then deletes and recreates the store. In a new store addRecord
    * gives the first record ID 1, the ID loadSaveData reads. Errors are only logged.
    */
   private static void storeSaveData() {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(bytes);

      try {
         writeSaveData(output);
         byte[] data = bytes.toByteArray();
         output.close();

         try {
            RecordStore.deleteRecordStore("gaz03");
         } catch (Exception e) {
         }

         RecordStore store;
         if ((store = RecordStore.openRecordStore("gaz03", true)) != null) {
            if (store.getNumRecords() > 0) {
               store.setRecord(1, data, 0, data.length);
            } else {
               store.addRecord(data, 0, data.length);
            }

            store.closeRecordStore();
         }
      } catch (Exception e) {
         System.out.println("E:saveParams" + e.getMessage());
      }
   }

   /**
    * True unless opening or reading threw.
    */
   private static boolean loadResourceFully(byte[] buffer, String name) {
      return readResourceInto(buffer, name, 0) >= 0;
   }

   /**
    * Opens the resource from the JAR root, skips the first skip bytes, and reads into buffer from
    * offset 0. Returns the byte count, or -1 on any exception.
    */
   private static int readResourceInto(byte[] buffer, String name, int skip) {
      try {
         InputStream input = name.getClass().getResourceAsStream("/" + name);

         while (skip > 0) {
            skip = (int) (skip - input.skip(skip));
         }

         int total;
         int read;
         for (total = 0; (read = input.read(buffer, total, buffer.length - total)) > 0; total += read) {
         }

         input.close();
         return total;
      } catch (Exception e) {
         return -1;
      }
   }

   /**
    * Reads the resource as consecutive chunks whose lengths are given by sizes, each starting
    * where the previous one ended. Returns null if anything throws.
    */
   public static byte[][] readResourceChunks(String name, short[] sizes) {
      try {
         InputStream input = name.getClass().getResourceAsStream("/" + name);
         byte[][] chunks = new byte[sizes.length][];

         for (int i = 0; i < chunks.length; ++i) {
            byte[] chunk = new byte[sizes[i]];

            int offset;
            int read;
            for (offset = 0; (read = input.read(chunk, offset, chunk.length - offset)) > 0; offset += read) {
            }

            chunks[i] = chunk;
         }

         input.close();
         return chunks;
      } catch (Exception e) {
         return (byte[][]) null;
      }
   }

   /**
    * Decodes an image from a byte range of one of the packs d0 to d3. Only the last pack read
    * stays in imageBuffer: requests for the same pack reuse it, and switching packs rereads the
    * whole file. Ranges must lie inside the pack; in pack 0, 42648 + 384 ends exactly at its 43032
    * bytes. Returns null if decoding fails.
    */
   public static final Image loadImageFromResource(int offset, int length, int pack) {
      if (loadedImageIndex != pack) {
         // The old buffer is dropped first so it can be collected before the new allocation.
         imageBuffer = null;
         imageBuffer = new byte[resourceSizes[pack]];
         loadResourceFully(imageBuffer, "d" + pack);
         loadedImageIndex = pack;
      }

      try {
         return Image.createImage(imageBuffer, offset, length);
      } catch (Exception e) {
         System.out.println("E loadImage2: " + offset + "|" + length);
         return null;
      }
   }

   public final void commandAction(Command command, Displayable displayable) {
      if (displayable != null && displayable.equals(this) && command != null) {
         return;
      }
   }

   private final void initFields() {
      startTime = 0L;
      refreshSkillTotals();
      initMenuLabels();
   }

   /**
    * With a site address the main menu has seven rows, where row 5 opens the address and row 6
    * exits. Without one, row 5 is the exit entry. updateMainMenu tells the two layouts apart
    * through siteItemShown.
    */
   private static void initMenuLabels() {
      if (GMidlet.siteUrl != null) {
         siteItemShown = true;
         mainMenuItems = new String[7];
         mainMenuItems[5] = TextResources.texts[19];
         mainMenuItems[6] = TextResources.texts[5];
      } else {
         mainMenuItems = new String[6];
         mainMenuItems[5] = TextResources.texts[5];
      }

      mainMenuItems[0] = TextResources.texts[1];
      mainMenuItems[1] = TextResources.texts[2];
      mainMenuItems[2] = TextResources.texts[3];
      mainMenuItems[3] = TextResources.texts[4];
      mainMenuItems[4] = TextResources.texts[11];
   }

   /**
    * Only the race (3) and tutorial (13) screens, with a live game, open the pause menu.
    */
   private void pauseIfInGame() {
      if ((screenState == 3 || screenState == 13) && game != null) {
         this.saveAndPromptScore();
      }
   }

   private static void resumeIfInGame() {
      if ((screenState == 3 || screenState == 13) && game != null) {
         game.resume();
      }
   }

   /**
    * Replaces the two soft-key labels; null hides a label. Both panel flags are reset, so callers
    * that want the race panels set them after this call. updateShop treats a non-null left
    * label as permission to buy.
    */
   private static void setMessages(String left, String right) {
      if (messageLabel1 != null) {
         messageLabel1.clear();
      }

      messageLabel1 = null;
      if (messageLabel2 != null) {
         messageLabel2.clear();
      }

      messageLabel2 = null;
      message1 = left;
      message2 = right;
      if (message1 != null) {
         messageLabel1 = new BitmapFont(message1, 1);
      }

      if (message2 != null) {
         messageLabel2 = new BitmapFont(message2, 1);
      }

      leftPanelVisible = false;
      rightPanelVisible = false;
      repaintNeeded = true;
   }

   /**
    * Outside the race and tutorial, the labels sit in the bottom corners with their bottom at y
    * 209. On those two screens the labels are not drawn. Instead, rightPanelVisible (with music
    * on) or a nonzero levelEnding shows the left half of menuPanelImage in the bottom-left
    * corner. leftPanelVisible shows its right half in the bottom-right corner.
    */
   public static void drawMessages(Graphics graphics) {
      graphics.setClip(0, 0, 176, 208);
      if (screenState != 3 && screenState != 13) {
         if (message1 != null && messageLabel1 != null) {
            messageLabel1.drawText(graphics, 1, 209, Graphics.BOTTOM | Graphics.LEFT);
         }

         if (message2 != null && messageLabel2 != null) {
            messageLabel2.drawText(graphics, 175, 209, Graphics.BOTTOM | Graphics.RIGHT);
         }
      } else {
         int halfWidth = menuPanelImage.getWidth() >> 1;
         int height = menuPanelImage.getHeight();
         int top = 208 - height - 1;
         if (musicOn && rightPanelVisible || levelEnding != 0) {
            graphics.setClip(1, top, halfWidth, height);
            graphics.drawImage(menuPanelImage, 1, top, Graphics.TOP | Graphics.LEFT);
         }

         if (leftPanelVisible) {
            int left = 176 - halfWidth - 1;
            graphics.setClip(left, top, halfWidth, height);
            graphics.drawImage(menuPanelImage, left - halfWidth, top, Graphics.TOP | Graphics.LEFT);
         }
      }
   }

   /**
    * Switches screen and sets stateStep to 0, so the new screen's update builds its labels on its
    * next frame. The soft-key labels are replaced in the same call.
    */
   private static void changeState(int state, String left, String right) {
      screenState = state;
      stateStep = 0;
      repaintNeeded = true;
      setMessages(left, right);
   }

   /**
    * Dispatches on screenState. Exceptions are printed and swallowed, so one failing frame does
    * not stop the loop.
    */
   private final void updateState(int elapsed) {
      try {
         switch (screenState) {
            case 0:
               updateStart();
               break;
            case 1:
               updateLoading(elapsed);
               break;
            case 2:
               this.updateMainMenu();
               break;
            case 3:
               // The race redraws every frame regardless of input.
               repaintNeeded = true;
               this.updateGame(elapsed);
               break;
            case 6:
               this.updateLevelMenu();
               break;
            case 9:
               this.updateRecordsMenu();
               break;
            case 10:
               this.updateSettings();
               break;
            case 11:
               this.updateHelpMenu();
               break;
            case 12:
               updateHelpPages();
               break;
            case 13:
               this.updateTutorial(elapsed);
               break;
            case 14:
               this.updateRanking();
               break;
            case 15:
               this.updateOnlineScores(elapsed);
               break;
            case 22:
               updateAbout();
               break;
            case 23:
               this.updatePauseMenu();
               break;
            case 24:
               this.updateLeaveLevel();
               break;
            case 25:
               updateExit();
               break;
            case 28:
               this.updateShop();
               break;
            case 29:
               this.updateBuyDialog();
               break;
            case 33:
               updateWebLink();
               break;
            case 34:
               updateRankingReset();
               break;
            default:
               break;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Outside the race, tutorial and pause menu, with sound on and no key prompt, idleTimer
      // counts down 1000 ms. Sound 0 is then played if SoundManager reports it not ready. When the
      // canvas is hidden the method returns before resetting the timer, so the check repeats every
      // frame.
      if (soundOn && !keyPromptShown && screenState >= 1 && screenState != 3 && screenState != -1 && screenState != 13 && screenState != 23 && (idleTimer -= elapsed) < 0) {
         if (!SoundManager.isReady(0)) {
            if (!this.isShown()) {
               return;
            }

            SoundManager.play(0);
         }

         idleTimer = 1000;
      }
   }

   /**
    * A screen whose stateStep is still 0 has no labels yet: only the race and tutorial get a
    * background and title, and other screens draw nothing. Screen 6 draws the level menu; 9, 10
    * and 11 draw menu lists; 12 draws paged text and 14 the ranking. 28 draws the upgrade shop
    * through renderShop, and 29 its confirmation text through renderBuyDialog. Soft-key
    * labels are drawn last, except on the race screen.
    */
   private final void renderState(Graphics graphics) {
      if (stateStep == 0) {
         if (screenState == 3 || screenState == 13) {
            fillBackground(graphics);
            if (menuTitleLabel != null) {
               menuTitleLabel.drawText(graphics, 88, 104 - (menuTitleLabel.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
            }
         }

         return;
      }

      switch (screenState) {
         case 0:
            this.renderSoundQuestion(graphics);
            break;
         case 1:
            renderSplash(graphics);
            break;
         case 2:
            this.renderTitle(graphics);
            break;
         case 3:
            this.renderGame(graphics);
            break;
         case 6:
            this.renderLevelMenu(graphics);
            break;
         case 9:
            this.renderRecordsMenu(graphics);
            break;
         case 10:
            this.renderSettings(graphics);
            break;
         case 11:
            this.renderHelpMenu(graphics);
            break;
         case 12:
            this.renderHelpPages(graphics);
            break;
         case 13:
            this.renderTutorial(graphics);
            break;
         case 14:
            this.renderRanking(graphics);
            break;
         case 15:
            this.renderOnlineScores(graphics);
            break;
         case 22:
            this.renderAbout(graphics);
            break;
         case 23:
            this.renderPauseMenu(graphics);
            break;
         case 24:
            this.renderLeaveLevel(graphics);
            break;
         case 25:
            this.renderExit(graphics);
            break;
         case 28:
            this.renderShop(graphics);
            break;
         case 29:
            this.renderBuyDialog(graphics);
            break;
         case 33:
            this.renderWebLink(graphics);
            break;
         case 34:
            this.renderRankingReset(graphics);
            break;
         default:
            break;
      }

      if (stateStep != 0 && screenState != 3) {
         drawMessages(graphics);
      }
   }

   /**
    * The entry frame shows the sound question, copies the default ranking and then loads saved
    * data over it. Afterwards any key in mask 4272 (confirm keys 4240 plus 32) goes to loading. A
    * confirm key turns sound on, and 32 alone turns it off.
    */
   private static void updateStart() {
      if (stateStep == 0) {
         ++stateStep;
         setPopup(null, TextResources.texts[48]);
         setMessages(TextResources.texts[24], TextResources.texts[25]);

         for (int i = 0; i < baseScores.length; ++i) {
            playerScores[i] = baseScores[i];
            rankingOrder[i] = initialRankingOrder[i];
         }

         loadSaveData();
         return;
      }

      if ((pressedKeys & 4272) != 0) {
         if ((pressedKeys & 4240) != 0) {
            soundOn = true;
         } else {
            soundOn = false;
         }

         changeState(1, null, null);
         headerLabel = null;
         previewImage = null;
         repaintNeeded = true;
      }
   }

   /**
    * Screen 0 gets only the background; other screens add the header lines and title.
    */
   private void renderBackPanel(Graphics graphics) {
      fillBackground(graphics);
      if (screenState != 0) {
         drawHeaderLines(graphics);
      }
   }

   /**
    * Draws three horizontal lines under the title row, whose height is fontHeight, and centres the
    * title at the top.
    */
   private static void drawHeaderLines(Graphics graphics) {
      graphics.setColor(14680064);
      graphics.drawLine(5, 5 + fontHeight - 2, 171, 5 + fontHeight - 2);
      graphics.drawLine(5, 5 + fontHeight + 2, 171, 5 + fontHeight + 2);
      graphics.setColor(16777215);
      graphics.drawLine(5, 5 + fontHeight, 171, 5 + fontHeight);
      if (headerLabel != null) {
         headerLabel.drawText(graphics, 88, 1, Graphics.TOP | Graphics.HCENTER);
      }
   }

   /**
    * sidePanel sits in the bottom-right corner with its bottom above the soft-key row.
    */
   private static void drawBackdrop(Graphics graphics, boolean withPreview) {
      fillBackground(graphics);
      if (sidePanel != null) {
         graphics.drawImage(sidePanel, 176, 208 - bottomBarHeight, Graphics.BOTTOM | Graphics.RIGHT);
      }

      if (withPreview && previewImage != null) {
         graphics.drawImage(previewImage, 88, 10, Graphics.TOP | Graphics.HCENTER);
      }
   }

   /**
    * Tiles backgroundTile across the screen from the top-left corner. Before it is loaded (screens
    * 0 and 1 start), a plain fill is used instead.
    */
   private static void fillBackground(Graphics graphics) {
      graphics.setClip(0, 0, 176, 208);
      graphics.clipRect(0, 0, 176, 208);
      if (backgroundTile != null) {
         for (int x = 0; x < 176; x += backgroundTile.getWidth()) {
            for (int y = 0; y < 208; y += backgroundTile.getHeight()) {
               graphics.drawImage(backgroundTile, x, y, Graphics.TOP | Graphics.LEFT);
            }
         }
      } else {
         graphics.setColor(3342336);
         graphics.fillRect(0, 0, 176, 208);
      }
   }

   private final void renderSoundQuestion(Graphics graphics) {
      this.renderTextScreen(graphics);
   }

   /**
    * The order and types of fields must match writeSaveData exactly. The record holds one boolean,
    * four ints, upgradeCount ints, a boolean, an int, then a byte, a byte and an int per ranking
    * entry: 96 bytes with the current sizes. Skill totals and the score label are rebuilt
    * afterwards.
    */
   private static void readSaveData(DataInputStream input) throws IOException {
      tutorialDone = input.readBoolean();
      unlockedLevels = input.readInt();
      playerId = input.readInt();
      bestScore = input.readInt();
      score = input.readInt();

      for (int i = 0; i < upgradeCount; ++i) {
         ownedTiers[i] = input.readInt();
      }

      musicOn = input.readBoolean();
      difficultyTier = input.readInt();

      for (int i = 0; i < playerScores.length; ++i) {
         rankingOrder[i] = input.readByte();
         rankChanges[i] = input.readByte();
         playerScores[i] = input.readInt();
      }

      refreshSkillTotals();
   }

   /**
    * Writes the layout readSaveData expects. A changed field must change both methods, since the
    * record carries no format marker.
    */
   private static void writeSaveData(DataOutputStream output) throws IOException {
      output.writeBoolean(tutorialDone);
      output.writeInt(unlockedLevels);
      output.writeInt(playerId);
      output.writeInt(bestScore);
      output.writeInt(score);

      for (int i = 0; i < upgradeCount; ++i) {
         output.writeInt(ownedTiers[i]);
      }

      output.writeBoolean(musicOn);
      output.writeInt(difficultyTier);

      for (int i = 0; i < playerScores.length; ++i) {
         output.writeByte(rankingOrder[i]);
         output.writeByte(rankChanges[i]);
         output.writeInt(playerScores[i]);
      }
   }

   private static void renderSplash(Graphics graphics) {
      fillBackground(graphics);
      if (previewImage != null) {
         graphics.drawImage(previewImage, 88, 104, Graphics.VCENTER | Graphics.HCENTER);
      }

      if (headerLabel != null) {
         headerLabel.drawText(graphics, 88, 0, Graphics.TOP | Graphics.HCENTER);
      }
   }

   /**
    * The entry frame loads the fonts and the pack-0 images in one go and sets a 1000 ms timer; the
    * splash shows while it runs. When the timer runs out, SoundManager is created and enabled or
    * disabled by the choice made on screen 0. The splash picture is then dropped and the main menu
    * opens.
    */
   private static void updateLoading(int elapsed) {
      if (stateStep == 0) {
         BitmapFont.loadImages(0);
         BitmapFont.loadImages(1);
         // Each call names a byte range of pack 0. The ranges are contiguous, for example 35548 +
         // 7100 = 42648, where the cursor image starts.
         ScreenLayout.tileImages[1] = loadImageFromResource(7015, 9150, 0);
         Effect.sprites[0] = loadImageFromResource(3044, 3326, 0);
         Effect.shadowSprites[0] = loadImageFromResource(6370, 645, 0);
         headerLabel = new BitmapFont(TextResources.texts[51], 1);
         listStrip = loadImageFromResource(16165, 1096, 0);
         checkImage = loadImageFromResource(17261, 176, 0);
         menuPanelImage = loadImageFromResource(17437, 217, 0);
         sliderArrow = loadImageFromResource(17654, 116, 0);
         sidePanel = loadImageFromResource(17770, 179, 0);
         backgroundTile = loadImageFromResource(35548, 7100, 0);
         cursorImage = loadImageFromResource(42648, 384, 0);
         previewImage = loadImageFromResource(17949, 17599, 0);
         stateTimer = 1000;
         repaintNeeded = true;
         ++stateStep;
      } else {
         stateTimer -= elapsed;
         if (stateTimer <= 0) {
            repaintNeeded = true;
            SoundManager.ensureCreated();
            if (soundOn) {
               SoundManager.enable();
            } else {
               SoundManager.disable();
            }

            previewImage = null;
            changeState(2, TextResources.texts[21], null);
            stateTimer = 0;
         }
      }
   }

   /**
    * Builds font-0 labels for the rows and sets activeCursor. moveMenuCursor and drawMenuItems
    * work on these shared fields, so only one menu is live at a time.
    */
   private static void setMenuItems(String[] items, int cursor) {
      if (activeItems != null) {
         for (int i = 0; i < activeItems.length; ++i) {
            activeItems[i] = null;
         }

         activeItems = null;
      }

      activeItems = new BitmapFont[items.length];

      for (int i = 0; i < activeItems.length; ++i) {
         activeItems[i] = new BitmapFont(items[i], 0);
      }

      activeCursor = cursor;
   }

   /**
    * Clamps an out-of-range cursor to 0, then moves one row per press without wrapping: mask 513
    * moves up and 32770 moves down. Only an actual move requests a repaint.
    */
   private static void moveMenuCursor() {
      if (activeItems != null) {
         if (activeCursor < 0 || activeCursor >= activeItems.length) {
            activeCursor = 0;
         }

         if ((pressedKeys & 513) != 0) {
            if (activeCursor > 0) {
               --activeCursor;
               repaintNeeded = true;
            }
         } else if ((pressedKeys & 32770) != 0 && activeCursor < activeItems.length - 1) {
            ++activeCursor;
            repaintNeeded = true;
         }
      }
   }

   private static void drawMenuLayout(Graphics graphics, int top, int bottom) {
      drawMenuItems(graphics, top, bottom);
   }

   /**
    * Shows as many rows as fit between top and bottom, centred vertically, keeping the cursor near
    * the middle. Example: with 7 items, 4 rows and cursor 5, first = max(0, 5 - 2) = 3; 3 + 4
    * reaches 7, so the window is clamped to 7 - 4 = 3 and shows items 3 to 6. On the level menu's
    * first row, side arrows frame the item.
    */
   private static void drawMenuItems(Graphics graphics, int top, int bottom) {
      if (activeItems == null) {
         return;
      }

      // Assumes at least one item, because the row height comes from item 0.
      int rowHeight = activeItems[0].getHeight() + 1;
      int rows;
      if ((rows = (bottom - top + 1) / rowHeight) > activeItems.length) {
         rows = activeItems.length;
      }

      int y = top + (bottom - top - (rowHeight * rows - 1) >> 1);
      int first;
      if ((first = Math.max(0, activeCursor - (rows >> 1))) + rows >= activeItems.length) {
         first = activeItems.length - rows;
      }

      int cursorY = y + (activeCursor - first) * rowHeight;
      graphics.setColor(3342336);
      int cursorHalf = 0;
      if (cursorImage != null) {
         graphics.drawImage(cursorImage, 0, cursorY, Graphics.TOP | Graphics.LEFT);
         cursorHalf = cursorImage.getHeight() / 2;
      }

      if (screenState == 6 && activeCursor == 0) {
         drawCursorArrows(graphics, activeItems[activeCursor].getWidth() + 6, cursorY + Math.max(cursorHalf, BitmapFont.lineHeights[0] >> 1), true);
      } else {
         drawCursorArrows(graphics, activeItems[activeCursor].getWidth(), cursorY + Math.max(cursorHalf, BitmapFont.lineHeights[0] >> 1), false);
      }

      for (int row = 0; row < rows; ++row) {
         activeItems[row + first].drawText(graphics, 88, y, Graphics.TOP | Graphics.HCENTER);
         y += rowHeight;
      }

      drawScrollArrows(graphics, first > 0, first >= 0 && first < activeItems.length - rows);
   }

   /**
    * checkImage holds four equal frames side by side. The left arrow shows frame 0 and the right
    * arrow frame 1, each 3 px outside the text whose width is passed in. With visible false
    * nothing is drawn.
    */
   private static void drawCursorArrows(Graphics graphics, int width, int centerY, boolean visible) {
      if (!visible) {
         return;
      }

      int arrowW = checkImage.getWidth() / 4;
      int height = checkImage.getHeight();
      int top = centerY - (height >> 1);
      int leftX = 88 - (width >> 1) - 3 - arrowW;
      int rightX = 88 + (width >> 1) + 3;
      graphics.setClip(leftX, top, arrowW, height);
      graphics.drawImage(checkImage, leftX - (visible ? 0 : arrowW), top, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(rightX, top, arrowW, height);
      graphics.drawImage(checkImage, rightX - (visible ? arrowW : 0), top, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(0, 0, 176, 208);
   }

   /**
    * scrollArrow is placed with its bottom on the screen's bottom edge. The clip then shows its
    * upper half when only up is true, its lower half when only down is true, and all of it when
    * both are.
    */
   private static void drawScrollArrows(Graphics graphics, boolean up, boolean down) {
      if ((up || down) && scrollArrow != null) {
         int width = scrollArrow.getWidth();
         int half = scrollArrow.getHeight() >> 1;
         graphics.setClip(88 - (width >> 1), 208 - (up ? half << 1 : half), width, up && down ? half << 1 : half);
         graphics.drawImage(scrollArrow, 88, 208 - (half << 1), Graphics.TOP | Graphics.HCENTER);
      }
   }

   /**
    * Loads pack-1 images only where the field is still null, so repeat calls cost nothing;
    * upgradeIcons[0] stands for the whole icon set. The icon maxima size the shop's icon box, and
    * arrowWidth narrows popup text beside a picture. The last range, 10980 + 494, ends exactly at
    * pack 1's 11474 bytes.
    */
   private static void loadTitleImages() {
      if (previewImage == null) {
         previewImage = loadImageFromResource(0, 2624, 1);
      }

      if (upgradeIcons[0] == null) {
         upgradeIcons[0] = loadImageFromResource(2624, 559, 1);
         upgradeIcons[1] = loadImageFromResource(3183, 609, 1);
         upgradeIcons[2] = loadImageFromResource(3792, 438, 1);
         upgradeIcons[3] = loadImageFromResource(4230, 1225, 1);
         upgradeIcons[4] = loadImageFromResource(5455, 558, 1);
         upgradeIcons[5] = loadImageFromResource(6013, 428, 1);
         upgradeIcons[6] = loadImageFromResource(6441, 803, 1);
         upgradeIcons[7] = loadImageFromResource(7244, 1135, 1);

         for (int i = 0; i < upgradeIcons.length; ++i) {
            maxIconWidth = Math.max(maxIconWidth, upgradeIcons[i].getWidth());
            maxIconHeight = Math.max(maxIconHeight, upgradeIcons[i].getHeight());
         }
      }

      if (iconStrip == null) {
         iconStrip = loadImageFromResource(8379, 1269, 1);
      }

      if (scrollArrow == null) {
         scrollArrow = loadImageFromResource(9648, 150, 1);
      }

      if (tickImage == null) {
         tickImage = loadImageFromResource(9798, 158, 1);
      }

      if (arrowImages[0] == null) {
         arrowImages[0] = loadImageFromResource(9956, 642, 1);
      }

      if (arrowImages[1] == null) {
         arrowImages[1] = loadImageFromResource(10598, 382, 1);
      }

      if (arrowImages[2] == null) {
         arrowImages[2] = loadImageFromResource(10980, 494, 1);
      }

      arrowWidth = Math.max(arrowImages[0].getWidth(), Math.max(arrowImages[1].getWidth(), arrowImages[2].getWidth()));
      arrowHeight = Math.max(arrowImages[0].getHeight(), Math.max(arrowImages[1].getHeight(), arrowImages[2].getHeight()));
   }

   /**
    * Drops the pack-1 images so loadTitleImages reloads them on the next menu entry.
    */
   static void releaseImages() {
      tickImage = null;
      scrollArrow = null;
      iconStrip = null;

      for (int i = 0; i < upgradeIcons.length; ++i) {
         upgradeIcons[i] = null;
      }

      previewImage = null;
      System.gc();
      Thread.yield();
   }

   /**
    * Confirm keys (4240) act on the current row. Row 0 goes to the level menu once the tutorial
    * has been completed, and to the tutorial before that. Row 5 opens the web link only in the
    * seven-row layout; otherwise it is the exit question, which is row 6 in the longer menu.
    * mainMenuCursor keeps the row so returning restores it.
    */
   private final void updateMainMenu() {
      if (stateStep == 0) {
         loadTitleImages();
         SoundManager.play(0);
         setMenuItems(mainMenuItems, this.mainMenuCursor);
         repaintNeeded = true;
         ++stateStep;
      } else {
         moveMenuCursor();
         if ((pressedKeys & 4240) != 0) {
            this.mainMenuCursor = activeCursor;
            switch (this.mainMenuCursor) {
               case 0:
                  if (tutorialDone) {
                     changeState(6, TextResources.texts[21], TextResources.texts[22]);
                     activeCursor = 0;
                     levelIndex = 0;
                  } else {
                     levelIndex = 0;
                     changeState(13, TextResources.texts[28], null);
                     menuTitleLabel = null;
                     menuTitleLabel = new BitmapFont(TextResources.texts[51], 1);
                  }
                  break;
               case 1:
                  changeState(9, null, TextResources.texts[22]);
                  break;
               case 2:
                  changeState(10, TextResources.texts[23], TextResources.texts[22]);
                  break;
               case 3:
                  changeState(11, null, null);
                  break;
               case 4:
                  changeState(22, null, TextResources.texts[22]);
                  break;
               case 5:
                  if (siteItemShown) {
                     useAltUrl = false;
                     changeState(33, null, null);
                  } else {
                     changeState(25, TextResources.texts[24], TextResources.texts[25]);
                  }
                  break;
               case 6:
                  changeState(25, TextResources.texts[24], TextResources.texts[25]);
                  break;
               default:
                  break;
            }

            repaintNeeded = true;
         }
      }
   }

   /**
    * Rows: sound, music and difficulty tier. Any up or down press rebuilds the labels so
    * settingsCursor follows the cursor. Confirm toggles the row; difficultyTier cycles 0, 1, 2, 0.
    * Key 32 saves, then returns to the main menu when no screen is saved, and to the pause menu
    * otherwise.
    */
   private final void updateSettings() {
      if (stateStep == 0) {
         ++stateStep;
         repaintNeeded = true;
         SoundManager.play(0);
         this.settingsCursor = 0;
         headerLabel = new BitmapFont(TextResources.texts[3], 0);
         this.refreshSettingsLabels();
         return;
      }

      moveMenuCursor();
      if ((pressedKeys & 33283) != 0) {
         this.settingsCursor = activeCursor;
         this.refreshSettingsLabels();
      }

      if ((pressedKeys & 4240) != 0) {
         this.settingsCursor = activeCursor;
         switch (activeCursor) {
            case 0:
               soundOn = !soundOn;
               if (soundOn) {
                  SoundManager.enable();
                  SoundManager.play(0);
               } else {
                  SoundManager.pause();
                  SoundManager.disable();
               }
               break;
            case 1:
               musicOn = !musicOn;
               break;
            case 2:
               if (++difficultyTier >= 3) {
                  difficultyTier = 0;
               }
               break;
            default:
               break;
         }

         this.refreshSettingsLabels();
      }

      if ((pressedKeys & 32) != 0) {
         storeSaveData();
         if (this.savedState < 0) {
            changeState(2, TextResources.texts[21], null);
            return;
         }

         SoundManager.pause();
         changeState(23, TextResources.texts[21], null);
      }
   }

   /**
    * Each label is a prefix plus on or off (texts 14 or 15), or the tier name from texts 8 to 10.
    */
   private void refreshSettingsLabels() {
      settingsItems[0] = TextResources.texts[13] + TextResources.texts[soundOn ? 14 : 15];
      settingsItems[1] = TextResources.texts[12] + TextResources.texts[musicOn ? 14 : 15];
      settingsItems[2] = TextResources.texts[7] + TextResources.texts[8 + difficultyTier];
      setMenuItems(settingsItems, this.settingsCursor);
      repaintNeeded = true;
   }

   /**
    * Pages through a list, moving listScrollOffset a whole page per press; a list that fits on one
    * page does nothing. Up stops at 0, and down advances only while the next page start is still
    * inside the list. With 10 items and 4 rows the offsets are 0, 4 and 8.
    */
   private static void scrollList(BitmapFont[] items, int pageSize) {
      if (items == null) {
         return;
      }

      if (listScrollOffset == 0 && listScrollOffset + pageSize >= items.length) {
         return;
      }

      if ((pressedKeys & 513) != 0) {
         listScrollOffset -= pageSize;
         if (listScrollOffset < 0) {
            listScrollOffset = 0;
            return;
         }

         repaintNeeded = true;
         return;
      }

      if ((pressedKeys & 32770) != 0 && listScrollOffset + pageSize < items.length) {
         listScrollOffset += pageSize;
         repaintNeeded = true;
      }
   }

   /**
    * Without page ranges, the lines become labels and are paged like any list. With ranges,
    * listScrollOffset is a page number. pages holds the page starts plus a final end, so the last
    * page is pages.length - 2, and a move past either end is clamped back without a repaint.
    */
   private static void scrollTextList(String[] lines, int pageSize, int[] pages) {
      if (lines != null) {
         if (pages == null) {
            BitmapFont[] labels = new BitmapFont[lines.length];

            for (int i = 0; i < labels.length; ++i) {
               labels[i] = new BitmapFont(lines[i], 1);
            }

            scrollList(labels, pageSize);
         } else {
            if ((pressedKeys & 513) != 0) {
               if (--listScrollOffset < 0) {
                  listScrollOffset = 0;
                  return;
               }

               repaintNeeded = true;
            } else if ((pressedKeys & 32770) != 0) {
               if (++listScrollOffset >= pages.length - 1) {
                  listScrollOffset = pages.length - 2;
                  return;
               }

               repaintNeeded = true;
            }
         }
      }
   }

   /**
    * Changes only entry 0, the player's ranking score, and re-sorts through applyScores. Negative
    * amounts are used for payments.
    */
   private static void addScore(int amount) {
      int[] gains;
      (gains = new int[playerScores.length])[0] = amount;
      applyScores(gains);
   }

   // Adds the gains, re-sorts the ranking and stores each entry's rank change.
   private static void applyScores(int[] gains) {
      if (gains != null && gains.length == playerScores.length) {
         // First pass stores each entry's old position in rankChanges.
         for (byte i = 0; i < playerScores.length; ++i) {
            playerScores[i] += gains[i];
            rankChanges[rankingOrder[i]] = i;
         }

         // Stable insertion sort by descending score. An entry moves past another only when it
         // scores strictly more, so ties keep their order.
         for (int i = 1; i < rankingOrder.length; ++i) {
            byte entry = rankingOrder[i];

            int j;
            for (j = i - 1; j >= 0 && playerScores[rankingOrder[j]] < playerScores[entry]; --j) {
               rankingOrder[j + 1] = rankingOrder[j];
            }

            rankingOrder[j + 1] = entry;
         }

         // rankChanges becomes old position minus new, so a positive value means the entry climbed.
         // Example: the player in last place (6) with 1250 gains 60000, reaches 61250, sorts in
         // after 99250 at position 1, and gets 6 - 1 = 5.
         for (byte i = 0; i < playerScores.length; ++i) {
            rankChanges[rankingOrder[i]] -= i;
         }

         score = playerScores[0];
      }
   }

   /**
    * The entry frame builds a name, score and place label per ranking entry and computes how many
    * rows fit under the title. Key 32 returns to savedState and clears it, so callers set
    * savedState before entering. Opened from the records menu (savedState 9), a confirm key
    * offers the ranking reset on screen 34.
    */
   private final void updateRanking() {
      if (stateStep == 0) {
         clearList();
         loadTitleImages();
         int count;
         scoreNames = new BitmapFont[count = playerScores.length];
         scoreValues = new BitmapFont[count];

         for (int i = 0; i < count; ++i) {
            scoreNames[i] = new BitmapFont(TextResources.texts[205 + i], 1);
            scoreValues[i] = new BitmapFont("" + playerScores[i], 1);
         }

         headerLabel = new BitmapFont(TextResources.texts[2], 0);
         listItems = new BitmapFont[count];

         for (int i = 0; i < listItems.length; ++i) {
            listItems[i] = new BitmapFont("" + (i + 1), 1);
         }

         listScrollOffset = 0;
         int top = 10 + BitmapFont.getLineHeight(0);
         visibleRows = (208 - bottomBarHeight - 1 - top + 1) / (iconStrip.getHeight() + 4 + 1);
         setMessages(this.savedState == 9 ? TextResources.texts[30] : null, TextResources.texts[22]);
         ++stateStep;
         return;
      }

      scrollList(listItems, visibleRows);
      if ((pressedKeys & 32) != 0) {
         System.out.println("saveState = " + this.savedState);
         clearList();
         changeState(this.savedState, null, null);
         this.savedState = -1;
      }

      if (this.savedState == 9 && (pressedKeys & 4240) != 0) {
         clearList();
         changeState(34, TextResources.texts[24], TextResources.texts[25]);
      }
   }

   /**
    * Draws rows in ranking order from listScrollOffset; the first three places get a brighter
    * band. The player's entry 0 gets a yellow frame around its icon, which is that entry's slice
    * of iconStrip. Rank change uses the left half of tickImage for a rise, the right half for a
    * fall, and nothing when unchanged.
    */
   private void renderRanking(Graphics graphics) {
      this.renderBackPanel(graphics);
      int top = 10 + BitmapFont.getLineHeight(0);
      int bottom = 208 - bottomBarHeight - 1;
      int rowHeight = iconStrip.getHeight() + 4 + 1;
      visibleRows = (bottom - top + 1) / rowHeight;
      int iconSize = iconStrip.getHeight();
      int tickWidth = tickImage.getWidth() / 2;
      int tickHeight = tickImage.getHeight();
      int index = listScrollOffset;

      for (int row = 0; index < listItems.length && row < visibleRows; ++index, ++row) {
         graphics.setClip(0, 0, 176, 208);
         int rowY = top + rowHeight * row;
         graphics.setColor(index < 3 ? 14680064 : 11468800);
         graphics.fillRect(5, rowY, 166, rowHeight - 1);
         byte entry = rankingOrder[index];
         int textY = rowY + (rowHeight - BitmapFont.getLineHeight(1)) / 2;
         listItems[index].drawText(graphics, 10, textY, Graphics.TOP | Graphics.LEFT);
         int iconX = 5 + (5 + iconSize / 2);
         int iconY = rowY + (rowHeight - iconSize) / 2;
         graphics.setColor(entry == 0 ? 16776960 : 16777215);
         graphics.drawRect(iconX - 1, iconY - 1, iconSize + 1, iconSize + 1);
         graphics.setClip(iconX, iconY, iconSize, iconSize);
         graphics.drawImage(iconStrip, iconX - entry * iconSize, iconY, Graphics.TOP | Graphics.LEFT);
         int tickX = iconX + (iconSize + 5);
         int tickY = iconY + (iconSize - tickHeight) / 2;
         if (rankChanges[rankingOrder[index]] != 0) {
            graphics.setClip(tickX, tickY, tickWidth, tickHeight);
            graphics.drawImage(tickImage, tickX - (rankChanges[rankingOrder[index]] < 0 ? tickWidth : 0), tickY, Graphics.TOP | Graphics.LEFT);
         }

         graphics.setClip(0, 0, 176, 208);
         scoreNames[rankingOrder[index]].drawText(graphics, tickX + 10, textY, Graphics.TOP | Graphics.LEFT);
         scoreValues[rankingOrder[index]].drawText(graphics, 166, textY, Graphics.TOP | Graphics.RIGHT);
      }

      drawScrollArrows(graphics, listScrollOffset > 0, listScrollOffset >= 0 && listScrollOffset < listItems.length - visibleRows);
      graphics.setClip(0, 0, 176, 208);
   }

   /**
    * Steps: 0 shows the current and best score; 1 waits for confirm to edit the name; 2 edits it
    * and sends the request on confirm; 3 waits for the reply and parses it; 4 shows an error; 5
    * lists the returned scores, where confirm starts again at 0. Key 32 at any waiting step
    * returns to screen 9.
    */
   private final void updateOnlineScores(int elapsed) {
      switch (stateStep) {
         case 0:
            setPopup(
               TextResources.texts[213],
               TextResources.texts[214] + " " + score + "\n\n" + TextResources.texts[215] + " " + bestScore
            );
            setMessages(TextResources.texts[218], TextResources.texts[22]);
            ++stateStep;
            repaintNeeded = true;
            return;
         case 1:
            scrollList(listItems, visibleRows);
            if ((pressedKeys & 4240) != 0) {
               this.nameTitleLabel = new BitmapFont(TextResources.texts[216], 1);
               this.nameLabel = new BitmapFont(playerName, 0);
               this.nameHintLabel = new BitmapFont(TextResources.texts[217], 1);
               this.nameScoreLabel = new BitmapFont("" + score, 1);
               setMessages(TextResources.texts[27], TextResources.texts[22]);
               ++stateStep;
            }

            if ((pressedKeys & 32) != 0) {
               clearList();
               changeState(9, TextResources.texts[21], null);
               return;
            }
            break;
         case 2:
            // With no key down, the repeat timing resets to 300 ms before the first repeat.
            if (pressedKeys == 0 && keyState == 0) {
               this.holdCounter = 0;
               this.repeatDelay = 300;
               return;
            }

            this.holdCounter += elapsed;
            // Mask 2052 moves the cursor left and 8200 moves it right, wrapping across the name.
            if ((pressedKeys & 2052) != 0 && --this.nameCursor < 0) {
               this.nameCursor = playerName.length() - 1;
            }

            if ((pressedKeys & 8200) != 0 && ++this.nameCursor > playerName.length() - 1) {
               this.nameCursor = 0;
            }

            // Mask 513 steps the character backward and 32770 forward. A held key repeats once
            // holdCounter exceeds repeatDelay, and each change shortens the delay by 20 ms down to
            // 100: 300, 280 and so on.
            if ((pressedKeys & 513) == 0 && ((keyState & 513) == 0 || this.holdCounter <= this.repeatDelay)) {
               if ((pressedKeys & 32770) != 0 || (keyState & 32770) != 0 && this.holdCounter > this.repeatDelay) {
                  char[] chars;
                  (chars = playerName.toCharArray())[this.nameCursor] = BitmapFont.getNextChar(chars[this.nameCursor]);
                  playerName = new String(chars);
                  this.nameLabel.setText(playerName);
                  this.holdCounter = 0;
                  if (this.repeatDelay > 100) {
                     this.repeatDelay -= 20;
                  }
               }
            } else {
               char[] chars;
               (chars = playerName.toCharArray())[this.nameCursor] = BitmapFont.getPrevChar(chars[this.nameCursor]);
               playerName = new String(chars);
               this.nameLabel.setText(playerName);
               this.holdCounter = 0;
               if (this.repeatDelay > 100) {
                  this.repeatDelay -= 20;
               }
            }

            // Confirm sends id, URL-encoded name and score as query parameters on a background
            // HttpFetcher. requestBusy keeps hideNotify from raising the key prompt meanwhile.
            if ((pressedKeys & 4240) != 0) {
               clearList();
               setPopup(TextResources.texts[219], TextResources.texts[221]);
               setMessages(null, TextResources.texts[222]);
               String request = "http://stats.example/getstat.php?" + "id=" + playerId;
               String withName = request + "&name=" + UrlEncoder.encode(playerName);
               String withScore = withName + "&score=" + score;
               requestBusy = true;
               this.fetchThread = new HttpFetcher(withScore);
               this.fetchThread.start();
               ++stateStep;
            }

            if ((pressedKeys & 32) != 0) {
               clearList();
               changeState(9, TextResources.texts[21], null);
            }

            repaintNeeded = true;
            return;
         case 3:
            repaintNeeded = true;
            // Key 32 while waiting drops the thread reference and returns to screen 9.
            if (this.fetchThread.isAlive()) {
               Thread.yield();
               if ((pressedKeys & 32) != 0) {
                  this.fetchThread = null;
                  requestBusy = false;
                  clearList();
                  changeState(9, TextResources.texts[21], null);
                  return;
               }
               break;
            }

            requestBusy = false;
            if (this.fetchThread != null && !this.fetchThread.isFailed()) {
               String response = this.fetchThread.getResult();
               String idText = "";
               String bestText = "";
               String[] names = new String[10];
               String[] scores = new String[10];
               int status = 1;

               try {
                  // Reply format: GAZILA03STAT~id~best~name~score~...
                  if (response.startsWith("GAZILA03STAT~")) {
                     // Fields are split on '~' (char 126). For the reply
                     // GAZILA03STAT~12~500~AAA~900~, idText is 12, bestText 500, names[0] AAA and
                     // scores[0] 900. The loop stops when no '~' lies beyond the one just used.
                     // More than ten pairs overflow the arrays and throw, which leaves status at
                     // 1.
                     int start = "GAZILA03STAT~".length();
                     int end = response.indexOf(126, start);
                     idText = response.substring(start, end);
                     int next = end + 1;
                     int separator = response.indexOf(126, next);
                     bestText = response.substring(next, separator);
                     int entry = 0;

                     do {
                        int nameStart = separator + 1;
                        int nameEnd = response.indexOf(126, nameStart);
                        names[entry] = response.substring(nameStart, nameEnd);
                        int scoreStart = nameEnd + 1;
                        separator = response.indexOf(126, scoreStart);
                        scores[entry] = response.substring(scoreStart, separator);
                        ++entry;
                     } while (response.lastIndexOf(126, response.length() - 1) > separator);

                     bestScore = Integer.parseInt(bestText);
                     playerId = Integer.parseInt(idText);
                     status = 0;
                  }
               } catch (Exception e) {
               }

               clearList();
               // Success stores the server's id and best score and jumps two steps to the score
               // list. A reply without the prefix, or with a non-numeric id or best score, goes
               // one step, to the error text.
               if (status == 0) {
                  setPopup(
                     TextResources.texts[213],
                     TextResources.texts[214] + "\n" + TextResources.texts[215] + " " + bestText
                  );
                  setScoreEntries(names, scores);
                  setMessages(TextResources.texts[27], TextResources.texts[222]);
                  stateStep += 2;
               } else {
                  setPopup(TextResources.texts[220], TextResources.texts[224]);
                  ++stateStep;
               }
            } else {
               clearList();
               setPopup(TextResources.texts[223], TextResources.texts[224]);
               ++stateStep;
            }

            this.fetchThread = null;
            return;
         case 4:
            repaintNeeded = true;
            scrollList(listItems, visibleRows);
            if ((pressedKeys & 32) != 0) {
               clearList();
               changeState(9, TextResources.texts[21], null);
               return;
            }
            break;
         case 5:
            repaintNeeded = true;
            scrollList(listItems, visibleRows);
            if ((pressedKeys & 32) != 0) {
               clearList();
               changeState(9, TextResources.texts[21], null);
            }

            if ((pressedKeys & 4240) != 0) {
               stateStep = 0;
            }
            break;
         default:
            break;
      }
   }

   /**
    * Builds ten lines, each showing place, name and score; a place the reply left out stays
    * empty.
    */
   private static void setScoreEntries(String[] names, String[] scores) {
      listItems = new BitmapFont[10];

      for (int i = 0; i < listItems.length && names[i] != null; ++i) {
         listItems[i] = new BitmapFont("" + (i + 1) + ".  " + names[i] + "   : " + scores[i], 1);
      }
   }

   private void renderOnlineScores(Graphics graphics) {
      switch (stateStep) {
         case 1:
            this.renderTextScreen(graphics);
            return;
         case 2:
            this.renderNameEntry(graphics);
            return;
         case 3:
         case 4:
            this.renderTextScreen(graphics);
            return;
         case 5:
            this.renderScoreList(graphics);
            break;
         default:
            break;
      }
   }

   /**
    * Spreads visibleRows rows evenly between the title and the soft keys and centres a short list
    * vertically. A separator line is drawn above every row but the first.
    */
   private void renderScoreList(Graphics graphics) {
      if (listItems != null && listItems[0] != null) {
         this.renderBackPanel(graphics);
         int top = 5 + 2 * fontHeight;
         int bottom = 195 - fontHeight;
         int rowHeight = listItems[0].getHeight() + 3;
         if (visibleRows == 0) {
            visibleRows = (bottom - top + 3) / rowHeight;
         }

         int step = (bottom - top + 3) / visibleRows;
         int y = top + (bottom - top - visibleRows * step + 3 >> 1);
         if (listItems.length < visibleRows) {
            y += (visibleRows - listItems.length) * step / 2;
         }

         int index = listScrollOffset;

         for (int row = 0; index < listItems.length && row < visibleRows; ++index, ++row) {
            if (listItems[index] != null) {
               listItems[index].drawText(graphics, 88, y, Graphics.TOP | Graphics.HCENTER);
            }

            if (row > 0) {
               graphics.setColor(14680064);
               graphics.fillRect(10, y - 3 + 1, 156, 1);
            }

            y += step;
         }

         drawScrollArrows(graphics, listScrollOffset > 0, listScrollOffset >= 0 && listScrollOffset < listItems.length - visibleRows);
      }
   }

   /**
    * Draws six character boxes, each as wide as one fixed glyph, starting three box widths left of
    * centre. The box at nameCursor gets a white frame. It always draws exactly six characters.
    */
   private void renderNameEntry(Graphics graphics) {
      this.renderBackPanel(graphics);
      int boxHeight = BitmapFont.getLineHeight(0) + 2;
      int charWidth = BitmapFont.getCharWidth('\u0429', 0);
      int x = 88 - charWidth * 3;
      this.nameTitleLabel.drawText(graphics, 87, 52, Graphics.BOTTOM | Graphics.HCENTER);

      for (int i = 0; i < 6; ++i) {
         graphics.setColor(11468800);
         graphics.fillRect(x - 1, 51, charWidth + 2, boxHeight + 2);
         graphics.setColor(i == this.nameCursor ? 16777215 : 0);
         graphics.drawRect(x - 1, 51, charWidth + 2, boxHeight + 2);
         this.nameLabel.drawCharAt(graphics, i, x + charWidth / 2, 52, Graphics.TOP | Graphics.HCENTER);
         x += charWidth + 4;
      }

      this.nameHintLabel.drawText(graphics, 87, 78, Graphics.TOP | Graphics.HCENTER);
      this.nameScoreLabel.drawText(graphics, 87, 52 + boxHeight + 26, Graphics.TOP | Graphics.HCENTER);
   }

   private void renderRecordsMenu(Graphics graphics) {
      this.renderMenuList(graphics);
   }

   /**
    * Two-row menu: row 0 opens the ranking (14) and row 1 the online scores (15). savedState is
    * set to 9 so the ranking's key 32 returns here, and cleared when key 32 leaves this menu.
    */
   private final void updateRecordsMenu() {
      if (stateStep == 0) {
         SoundManager.play(0);
         setMessages(null, TextResources.texts[22]);
         setMenuItems(recordsMenuItems, this.recordsMenuCursor);
         headerLabel = new BitmapFont(TextResources.texts[2], 0);
         repaintNeeded = true;
         ++stateStep;
         return;
      }

      moveMenuCursor();
      if ((pressedKeys & 4240) != 0) {
         this.recordsMenuCursor = activeCursor;
         switch (this.recordsMenuCursor) {
            case 0:
               changeState(14, null, TextResources.texts[22]);
               break;
            case 1:
               changeState(15, null, TextResources.texts[22]);
               break;
            default:
               break;
         }

         this.savedState = 9;
         repaintNeeded = true;
      }

      if ((pressedKeys & 32) != 0) {
         this.clearSavedState();
         changeState(2, TextResources.texts[21], null);
      }
   }

   /**
    * Confirm resets the ranking to its defaults, and the player's score with it, clears every
    * owned upgrade and locks all levels but the first again, then saves and returns to the
    * ranking. Key 32 returns without changes.
    */
   private static void updateRankingReset() {
      if (stateStep == 0) {
         setPopup(TextResources.texts[52], TextResources.texts[50]);
         repaintNeeded = true;
         ++stateStep;
         return;
      }

      scrollList(listItems, visibleRows);
      if ((pressedKeys & 32) != 0) {
         clearList();
         changeState(14, null, TextResources.texts[22]);
      }

      if ((pressedKeys & 4240) != 0) {
         clearList();

         for (int i = 0; i < baseScores.length; ++i) {
            playerScores[i] = baseScores[i];
            rankingOrder[i] = initialRankingOrder[i];
            rankChanges[i] = 0;
         }

         for (int i = 0; i < upgradeCount; ++i) {
            ownedTiers[i] = 0;
         }

         refreshSkillTotals();
         unlockedLevels = 0;
         score = playerScores[0];
         storeSaveData();
         changeState(14, null, TextResources.texts[22]);
      }
   }

   private void renderRankingReset(Graphics graphics) {
      this.renderTextScreen(graphics);
   }

   private void renderAbout(Graphics graphics) {
      this.renderTextScreen(graphics);
      if (showHint) {
         graphics.setColor(14680064);
         graphics.drawRect(5, 5, 166, 198);
         graphics.drawString(TextResources.texts[58], 0, 0, Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * Shows texts with the running version appended; key 32 returns to the main menu.
    */
   private static void updateAbout() {
      if (stateStep == 0) {
         String text = TextResources.texts[54] + "\n" + TextResources.texts[55] + GMidlet.version + "\n" + TextResources.texts[57];
         setPopup(TextResources.texts[11], text);
         setMessages(null, TextResources.texts[22]);
         ++stateStep;
         return;
      }

      scrollList(listItems, visibleRows);
      if ((pressedKeys & 32) != 0) {
         clearList();
         changeState(2, TextResources.texts[21], null);
      }
   }

   private static void loadLevelData() {
      skillIcons = new BitmapFont[3];
      skillIcons[0] = new BitmapFont(TextResources.texts[108], 1);
      skillIcons[1] = new BitmapFont(TextResources.texts[109], 1);
      skillIcons[2] = new BitmapFont(TextResources.texts[110], 1);
   }

   /**
    * Drops the level menu's labels and the list before leaving the menu.
    */
   private static void releaseLevelData() {
      headerLabel = null;
      menuTitleLabel = null;
      skillLabel = releaseLabel(skillLabel);
      totalScoreLabel = releaseLabel(totalScoreLabel);
      nextLabel = releaseLabel(nextLabel);
      valueLabel = releaseLabel(valueLabel);
      skillIcons = releaseLabels(skillIcons);
      clearList();
      System.gc();
      Thread.yield();
   }

   /**
    * Rows: the level (row 0) and the shop (row 1). setMenuItems resets the cursor to
    * levelMenuCursor, so the earlier cursor is restored after it. Masks 8200 and 2052 on row 0 cycle
    * levelIndex through 0 to 7 with wrapping, rebuilding the label from texts[151 + levelIndex].
    */
   private final void updateLevelMenu() {
      int previousCursor = activeCursor;
      if (stateStep == 0) {
         loadLevelData();
         recalcTotalScore();
         skillLabel = new BitmapFont(TextResources.texts[73], 1);
         totalScoreLabel = new BitmapFont("" + totalScore, 1);
         nextLabel = new BitmapFont(TextResources.texts[74], 1);
         valueLabel = new BitmapFont("" + playerScores[0], 1);
         levelMenuItems[0] = TextResources.texts[151 + levelIndex];
         setMenuItems(levelMenuItems, this.levelMenuCursor);
         activeCursor = previousCursor;
         refreshLevelMenuText();
         ++stateStep;
         repaintNeeded = true;
         if (soundOn && !SoundManager.isReady(0)) {
            SoundManager.play(0);
         }

         return;
      }

      moveMenuCursor();
      if (activeCursor == 0) {
         if ((pressedKeys & 8200) != 0) {
            if (++levelIndex >= 8) {
               levelIndex = 0;
            }

            levelMenuItems[0] = TextResources.texts[151 + levelIndex];
            setMenuItems(levelMenuItems, this.levelMenuCursor);
            repaintNeeded = true;
         }

         if ((pressedKeys & 2052) != 0) {
            if (--levelIndex < 0) {
               levelIndex = 7;
            }

            levelMenuItems[0] = TextResources.texts[151 + levelIndex];
            setMenuItems(levelMenuItems, this.levelMenuCursor);
            repaintNeeded = true;
         }
      } else if (previousCursor != activeCursor) {
         repaintNeeded = true;
      }

      if (repaintNeeded) {
         refreshLevelMenuText();
      }

      if ((pressedKeys & 32) != 0) {
         releaseLevelData();
         changeState(2, TextResources.texts[21], null);
      }

      if ((pressedKeys & 4240) != 0) {
         switch (activeCursor) {
            case 0:
               // Level 7 is entered by paying levelPrice = totalScore * 100 * (tier + 1), so 50
               // points on tier 0 cost 5000. Its race then pays totalReward = 5000 * 4 / 3 = 6666.
               // The left label is hidden when the price exceeds the player's score. confirmReturnState 6
               // makes the confirmation return here.
               if (levelIndex == 7) {
                  levelPrice = totalScore * levelScores[levelIndex] * (difficultyTier + 1);
                  totalReward = levelPrice * (4 + difficultyTier) / 3;
                  changeState(29, levelPrice > playerScores[0] ? null : TextResources.texts[32], TextResources.texts[22]);
                  confirmReturnState = 6;
                  break;
               }

               // Levels up to unlockedLevels start the race directly.
               if (levelIndex <= unlockedLevels) {
                  releaseLevelData();
                  changeState(3, TextResources.texts[21], null);
                  menuTitleLabel = null;
                  menuTitleLabel = new BitmapFont(TextResources.texts[51], 1);
                  break;
               }

               // Only the level right after the highest unlocked one can be bought, and only with
               // enough score.
               if (levelIndex <= unlockedLevels + 1 && playerScores[0] >= levelScores[levelIndex]) {
                  confirmReturnState = 6;
                  changeState(29, TextResources.texts[29], TextResources.texts[22]);
               }
               break;
            case 1:
               changeState(28, null, TextResources.texts[22]);
               break;
            default:
               break;
         }

         repaintNeeded = true;
      }
   }

   /**
    * Row 1 shows the shop text. A level more than one past the unlocked ones shows only the locked
    * text; the next one shows its price and a left label when affordable. Unlocked levels and
    * level 7 show their description.
    */
   private static void refreshLevelMenuText() {
      if (activeCursor == 1) {
         setPopup(TextResources.texts[1], TextResources.texts[167]);
         setMessages(TextResources.texts[21], TextResources.texts[22]);
         return;
      }

      if (levelIndex != 7) {
         if (levelIndex > unlockedLevels + 1) {
            setPopup(TextResources.texts[1], TextResources.texts[111]);
            setMessages(null, TextResources.texts[22]);
            return;
         }

         if (levelIndex > unlockedLevels) {
            setPopup(TextResources.texts[1], TextResources.texts[111] + TextResources.texts[112] + levelScores[levelIndex]);
            if (playerScores[0] >= levelScores[levelIndex]) {
               setMessages(TextResources.texts[29], TextResources.texts[22]);
               return;
            }

            setMessages(null, TextResources.texts[22]);
            return;
         }
      }

      setPopup(TextResources.texts[1], TextResources.texts[159 + levelIndex]);
      setMessages(TextResources.texts[21], TextResources.texts[22]);
   }

   /**
    * The entry frame wraps text 53 to 171 px, computes the rows that fit under the title and
    * splits the lines into pages using the seven pictures in listStrip. Key 32 drops the pages and
    * returns to screen 11.
    */
   private static void updateHelpPages() {
      if (stateStep == 0) {
         setMessages(null, TextResources.texts[22]);
         helpLines = wrapText(TextResources.texts[53], 171, 1);
         headerLabel = new BitmapFont(TextResources.texts[4], 0);
         int top = 10 + BitmapFont.getLineHeight(0);
         visibleRows = (208 - bottomBarHeight - 1 - top + 1) / (BitmapFont.getLineHeight(1) + 1);
         helpPages = paginate(helpLines, listStrip, 7, 1, visibleRows);
         ++stateStep;
         listScrollOffset = 0;
         repaintNeeded = true;
         return;
      }

      scrollTextList(helpLines, visibleRows, helpPages);
      if ((pressedKeys & 32) != 0) {
         helpLines = null;
         helpPages = null;
         changeState(11, null, null);
      }
   }

   // Splits the lines into pages; a line "#n" stands for picture n, which takes several rows.
   private static int[] paginate(String[] lines, Image pictures, int pictureCount, int font, int rowsPerPage) {
      // Returns the first line index of every page followed by lines.length. For example, seven
      // plain lines at three rows per page give {0, 3, 6, 7}. Returns null without a picture strip
      // or lines.
      if (pictures != null && lines != null) {
         int[] pageStarts = new int[lines.length];

         for (int i = 0; i < pageStarts.length; ++i) {
            pageStarts[i] = -1;
         }

         int page = 0;
         pageStarts[0] = 0;
         int rows = 0;
         int pictureRows = 0;
         int carriedRows = 0;
         int pictureLines = 0;

         for (int line = 0; line < lines.length; ++line) {
            if (lines[line] != null && lines[line].length() > 0) {
               if (lines[line].charAt(0) == '#') {
                  int picture;
                  // A picture line takes as many rows as its height needs, rounded up: a 40 px
                  // strip with 12 px rows takes 4.
                  if ((picture = Integer.parseInt(lines[line].substring(1, 2))) >= 0 && picture < pictureCount) {
                     if (pictures != null) {
                        pictureRows = pictures.getHeight() / BitmapFont.getLineHeight(font);
                        if (pictures.getHeight() % BitmapFont.getLineHeight(font) > 0) {
                           ++pictureRows;
                        }

                        ++pictureLines;
                     } else {
                        ++rows;
                     }
                  } else {
                     ++rows;
                  }
               } else {
                  ++rows;
               }
            }

            // A full page starts the next one. rows minus picture rows counts text lines, to which
            // the picture lines are added back to get a line index.
            if ((rows += pictureRows) == rowsPerPage) {
               pageStarts[page + 1] = rows - pictureRows - carriedRows + pageStarts[page] + pictureLines;
               ++page;
               rows = 0;
               carriedRows = 0;
               pictureRows = 0;
               pictureLines = 0;
            }

            // When a picture overflows the page, the page ends before it. Its rows open the next
            // page, where pictureLines 1 records it.
            if (rows > rowsPerPage) {
               pageStarts[page + 1] = rows - pictureRows - carriedRows + pageStarts[page] + (pictureLines - 1);
               ++page;
               carriedRows = pictureRows;
               rows = pictureRows;
               pictureRows = 0;
               pictureLines = 1;
            }

            // The last line closes the final page at lines.length.
            if (rows < rowsPerPage && line == lines.length - 1) {
               if (pageStarts[page] < lines.length) {
                  pageStarts[page + 1] = lines.length;
               }

               rows = 0;
               pictureLines = 0;
            }

            carriedRows += pictureRows;
            pictureRows = 0;
         }

         // Unused slots stay -1, so the first -1 gives the number of entries.
         int count = 0;

         for (int i = 0; i < pageStarts.length; ++i) {
            if (pageStarts[i] == -1) {
               count = i;
               break;
            }
         }

         int[] result = new int[count];

         for (int i = 0; i < result.length; ++i) {
            result[i] = pageStarts[i];
         }

         return result;
      }

      return null;
   }

   private final void renderTitle(Graphics graphics) {
      this.drawTitleMenu(graphics);
   }

   /**
    * Three skill bars of five boxes each fill from the left with skillTotals; a total of 2 fills
    * the two leftmost boxes. Below the bars come the total score, the ranking score and the menu.
    * A box for the level text follows, filled solid when row 0 shows a locked level other than 7.
    */
   private final void renderLevelMenu(Graphics graphics) {
      drawBackdrop(graphics, false);
      drawHeaderLines(graphics);
      int y = 5 + fontHeight + 4;

      for (int skill = 0; skill < 3; ++skill) {
         skillIcons[skill].drawText(graphics, 5, y, Graphics.TOP | Graphics.LEFT);

         for (int box = 0; box < 5; ++box) {
            graphics.setColor(14680064);
            graphics.drawRect(171 - (box + 1) * 12, y + 4, 10, 8);
            graphics.setColor(16777215);
            graphics.drawRect(171 - (box + 1) * 12 + 1, y + 4 + 1, 8, 6);
            if (skillTotals[skill] - 1 >= box) {
               graphics.setColor(16777215);
               graphics.fillRect(171 - (5 - box) * 12 + 1, y + 4 + 1, 8, 6);
            }
         }

         y += BitmapFont.lineHeights[1];
      }

      skillLabel.drawText(graphics, 5, y, Graphics.TOP | Graphics.LEFT);
      totalScoreLabel.drawText(graphics, 171, y, Graphics.TOP | Graphics.RIGHT);
      int valueY = y + BitmapFont.lineHeights[1];
      graphics.setColor(11468800);
      graphics.fillRect(5, valueY, 166, 3);
      graphics.setColor(16777215);
      graphics.fillRect(5, valueY + 1, 166, 1);
      valueY += 4;
      nextLabel.drawText(graphics, 5, valueY, Graphics.TOP | Graphics.LEFT);
      valueLabel.drawText(graphics, 171, valueY, Graphics.TOP | Graphics.RIGHT);
      int menuTop = valueY + BitmapFont.lineHeights[1];
      graphics.setColor(11468800);
      graphics.fillRect(5, menuTop, 166, 3);
      graphics.setColor(16777215);
      graphics.fillRect(5, menuTop + 1, 166, 1);
      menuTop += 4;
      int menuBottom = menuTop + activeItems.length * (activeItems[0].getHeight() + 1);
      drawMenuLayout(graphics, menuTop, menuBottom);
      int boxHeight = 209 - BitmapFont.lineHeights[1] - menuBottom;
      graphics.setClip(0, 0, 176, 208);
      graphics.setColor(14680064);
      if (activeCursor == 0 && levelIndex > unlockedLevels && levelIndex != 7) {
         graphics.fillRect(0, menuBottom + 2, 175, boxHeight - 2);
      } else {
         graphics.drawRect(0, menuBottom + 2, 175, boxHeight - 2);
      }

      if (listItems != null) {
         drawListCentered(graphics, 88, menuBottom + (boxHeight >> 1) - listItems.length * (BitmapFont.getLineHeight(1) + 1) / 2,
               menuBottom + (boxHeight >> 1) + listItems.length * (BitmapFont.getLineHeight(1) + 1) / 2, Graphics.HCENTER);
      }
   }

   /**
    * Row 0 opens the paged text (12), and row 1 replays the tutorial from level 0. Key 32 goes to
    * the main menu.
    */
   private final void updateHelpMenu() {
      if (stateStep == 0) {
         SoundManager.play(0);
         setMessages(TextResources.texts[21], TextResources.texts[22]);
         setMenuItems(helpMenuItems, this.helpMenuCursor);
         headerLabel = new BitmapFont(TextResources.texts[4], 0);
         repaintNeeded = true;
         ++stateStep;
         return;
      }

      moveMenuCursor();
      if ((pressedKeys & 4240) != 0) {
         this.helpMenuCursor = activeCursor;
         switch (this.helpMenuCursor) {
            case 0:
               changeState(12, TextResources.texts[21], TextResources.texts[22]);
               break;
            case 1:
               levelIndex = 0;
               changeState(13, TextResources.texts[28], null);
               menuTitleLabel = null;
               menuTitleLabel = new BitmapFont(TextResources.texts[51], 1);
               break;
            default:
               break;
         }

         repaintNeeded = true;
      }

      if ((pressedKeys & 32) != 0) {
         changeState(2, TextResources.texts[21], null);
      }
   }

   private final void renderHelpMenu(Graphics graphics) {
      this.renderMenuList(graphics);
   }

   /**
    * Draws the current page under the title. The scroll arrows compare the page index with the
    * last page, helpPages.length - 2.
    */
   private final void renderHelpPages(Graphics graphics) {
      if (stateStep == 0) {
         return;
      }

      drawBackdrop(graphics, false);
      drawHeaderLines(graphics);
      int top = 10 + BitmapFont.getLineHeight(0);
      drawPagedText(graphics, helpLines, 88, top, Graphics.TOP | Graphics.HCENTER, 1, helpPages, 7);
      drawScrollArrows(graphics, listScrollOffset > 0, listScrollOffset < helpPages.length - 2);
   }

   /**
    * With page ranges, draws lines pages[p] up to pages[p + 1], where p is listScrollOffset, one
    * row each. A '#n' line draws slice n of the strip (its width divided by pictureCount) centred.
    * It then advances by the picture's rounded-up row count, one of those rows coming from the
    * shared step at the loop end.
    */
   private static void drawPagedText(Graphics graphics, String[] lines, int x, int y, int anchor, int font, int[] pages, int pictureCount) {
      Image pictures = listStrip;
      graphics.setClip(0, 0, 176, 208);
      BitmapFont lineLabel = new BitmapFont("", font);
      if (pages == null) {
         if (listItems != null) {
            for (int i = 0; i < listItems.length; ++i) {
               listItems[i] = null;
            }

            listItems = null;
         }

         listItems = new BitmapFont[lines.length];

         for (int i = 0; i < lines.length; ++i) {
            listItems[i] = new BitmapFont(lines[i], font);
         }

         drawListCentered(graphics, x, y, 195, anchor);
      } else {
         for (int line = pages[listScrollOffset]; line < pages[listScrollOffset + 1]; ++line) {
            if (line >= 0 && line < lines.length && lines[line] != null && lines[line].length() > 0) {
               if (lines[line].charAt(0) == '#') {
                  int picture = Integer.parseInt(lines[line].substring(1, 2));
                  if (pictures != null && picture >= 0 && picture < pictureCount) {
                     int pictureWidth = pictures.getWidth() / pictureCount;
                     graphics.setClip(88 - (pictureWidth >> 1), y, pictureWidth, pictures.getHeight());
                     graphics.drawImage(pictures, 88 - (pictureWidth >> 1) - pictureWidth * picture, y, Graphics.TOP | Graphics.LEFT);
                     graphics.setClip(0, 0, 176, 208);
                     int pictureRows = pictures.getHeight() / BitmapFont.getLineHeight(font);
                     if (pictures.getHeight() % BitmapFont.getLineHeight(font) > 0) {
                        ++pictureRows;
                     }

                     if (pictureRows > 0) {
                        --pictureRows;
                     }

                     y += pictureRows * BitmapFont.getLineHeight(font);
                  }
               } else {
                  lineLabel.setTextWithFont(lines[line], font);
                  lineLabel.drawText(graphics, x, y, anchor);
               }
            }

            y += BitmapFont.getLineHeight(font);
            lineLabel.clear();
         }
      }

      graphics.setClip(0, 0, 176, 208);
   }

   private final void renderSettings(Graphics graphics) {
      this.renderMenuList(graphics);
   }

   private void clearSavedState() {
      this.savedState = -1;
      this.savedSubState = -1;
   }

   /**
    * Opens the pause menu. It remembers the screen, step and soft-key labels to restore, pauses
    * the game, and notes the time so updatePauseMenu can shift the level start time by the pause
    * length.
    */
   private void saveAndPromptScore() {
      startTime = System.currentTimeMillis();
      this.savedState = screenState;
      this.savedSubState = stateStep;
      this.savedMessage1 = message1;
      this.savedMessage2 = message2;
      this.pauseMenuCursor = 0;
      game.pause();
      changeState(23, TextResources.texts[21], null);
   }

   /**
    * Rows: resume, sound, music and quit. Resume restores the exact screen and step without
    * changeState, so play continues where it stopped. Quit from the tutorial goes straight to
    * screen 11; from a race it asks first on screen 24.
    */
   private final void updatePauseMenu() {
      if (stateStep == 0) {
         ++stateStep;
         repaintNeeded = true;
         pauseMenuItems[1] = TextResources.texts[13] + (soundOn ? TextResources.texts[14] : TextResources.texts[15]);
         pauseMenuItems[2] = TextResources.texts[12] + (musicOn ? TextResources.texts[14] : TextResources.texts[15]);
         pauseMenuItems[3] = TextResources.texts[6];
         setMenuItems(pauseMenuItems, this.pauseMenuCursor);
         helpLabel = new BitmapFont(TextResources.texts[16], 0);
         return;
      }

      // Time spent in this menu does not count against the level timer.
      if (game.paused) {
         // Each frame adds the time since the previous one to levelStartTime. After 4 s in this
         // menu the start is 4000 ms later, so the elapsed race time is unchanged.
         long now = System.currentTimeMillis();
         RandomSource.levelStartTime += now - startTime;
         startTime = now;
      }

      moveMenuCursor();
      if ((pressedKeys & 4240) != 0) {
         this.pauseMenuCursor = activeCursor;
         switch (this.pauseMenuCursor) {
            case 0:
               screenState = this.savedState;
               stateStep = this.savedSubState;
               this.clearSavedState();
               repaintNeeded = true;
               game.resume();
               setMessages(this.savedMessage1, this.savedMessage2);
               return;
            case 1:
               soundOn = !soundOn;
               pauseMenuItems[1] = TextResources.texts[13] + (soundOn ? TextResources.texts[14] : TextResources.texts[15]);
               setMenuItems(pauseMenuItems, this.pauseMenuCursor);
               repaintNeeded = true;
               return;
            case 2:
               musicOn = !musicOn;
               pauseMenuItems[2] = TextResources.texts[12] + (musicOn ? TextResources.texts[14] : TextResources.texts[15]);
               // musicOn also decides in drawMessages whether the bottom-left panel shows.
               if (!musicOn) {
                  RandomSource.bannerHeight = 0;
               }

               setMenuItems(pauseMenuItems, this.pauseMenuCursor);
               repaintNeeded = true;
               return;
            default:
               if (this.savedState == 13) {
                  clearList();
                  releaseGame();
                  this.clearSavedState();
                  changeState(11, null, null);
                  return;
               }

               changeState(24, TextResources.texts[21], TextResources.texts[22]);
               break;
         }
      }
   }

   /**
    * Borrows headerLabel to show the pause title through drawHeaderLines, then puts the previous
    * label back so the saved screen's title survives. The menu is centred in a band pauseMenuHeight
    * pixels tall.
    */
   private final void renderPauseMenu(Graphics graphics) {
      fillBackground(graphics);
      BitmapFont previousHeader = headerLabel;
      headerLabel = helpLabel;
      drawHeaderLines(graphics);
      headerLabel = previousHeader;
      if (game != null) {
         int top = 208 - pauseMenuHeight >> 1;
         drawMenuItems(graphics, top, 208 - top);
      }
   }

   /**
    * Confirm saves, drops the game and goes to the main menu, or to screen 12 when the paused
    * screen was 13. Key 32 reopens the pause menu, whose saved screen is still set.
    */
   private final void updateLeaveLevel() {
      if (stateStep == 0) {
         setPopup(TextResources.texts[52], TextResources.texts[47]);
         setMessages(TextResources.texts[24], TextResources.texts[25]);
         ++stateStep;
         repaintNeeded = true;
         return;
      }

      scrollList(listItems, visibleRows);
      if ((pressedKeys & 4240) != 0) {
         storeSaveData();
         releaseGame();
         if (this.savedState == 13) {
            changeState(12, TextResources.texts[21], null);
         } else {
            changeState(2, TextResources.texts[21], null);
         }

         this.clearSavedState();
      }

      if ((pressedKeys & 32) != 0) {
         repaintNeeded = true;
         changeState(23, TextResources.texts[21], null);
      }
   }

   private final void renderLeaveLevel(Graphics graphics) {
      this.renderTextScreen(graphics);
   }

   /**
    * Always returns null, so callers clear a field in one assignment: x = releaseLabel(x).
    */
   private static BitmapFont releaseLabel(BitmapFont label) {
      if (label != null) {
         label.clear();
      }

      return null;
   }

   private static BitmapFont[] releaseLabels(BitmapFont[] labels) {
      if (labels != null) {
         for (int i = 0; i < labels.length; ++i) {
            if (labels[i] != null) {
               labels[i].clear();
            }

            labels[i] = null;
         }
      }

      return null;
   }

   /**
    * Also clears the popup picture index, so the next list has no picture unless setListPopup sets
    * one.
    */
   public static void clearList() {
      popupPicture = -1;
      listItems = releaseLabels(listItems);
   }

   /**
    * Wraps text in font 1 to width pixels with one label per line and resets scrolling.
    * visibleRows 0 makes drawListPaged recompute the rows that fit on the next draw.
    */
   private static void buildTextList(String title, String text, int width) {
      clearList();
      headerLabel = null;
      headerLabel = new BitmapFont(title, 0);
      String[] lines;
      listItems = new BitmapFont[(lines = wrapText(text, width, 1)).length];

      for (int i = 0; i < lines.length; ++i) {
         listItems[i] = new BitmapFont(lines[i], 1);
         lines[i] = null;
      }

      listScrollOffset = 0;
      visibleRows = 0;
   }

   private static void setPopup(String title, String text) {
      setListPopup(title, text, -1);
   }

   /**
    * A picture index narrows the text by arrowWidth so it fits beside arrowImages[index] in
    * drawInfoPanel.
    */
   public static void setListPopup(String title, String text, int pictureIndex) {
      if (pictureIndex < 0) {
         buildTextList(title, text, 171);
      } else {
         buildTextList(title, text, 171 - arrowWidth);
      }

      popupPicture = pictureIndex;
   }

   public static void drawListCentered(Graphics graphics, int x, int top, int bottom, int anchor) {
      drawListPaged(graphics, x, top, bottom, anchor, 0);
   }

   /**
    * Row height is the first label's height plus 1, raised to minRowHeight. A list shorter than
    * the rows that fit is pushed down by half a row per empty row. The anchor keeps only its
    * horizontal bits (0xd) and always gets TOP (0x10), so 17 stays 17 and 4 becomes 20.
    */
   private static void drawListPaged(Graphics graphics, int x, int top, int bottom, int anchor, int minRowHeight) {
      if (listItems != null && listItems[0] != null) {
         int rowHeight = listItems[0].getHeight() + 1;
         if (minRowHeight > rowHeight) {
            rowHeight = minRowHeight;
         }

         if (visibleRows == 0) {
            visibleRows = (bottom - top + 1) / rowHeight;
         }

         int y = top;
         if (listItems.length < visibleRows) {
            y += (visibleRows - listItems.length) * (rowHeight >> 1);
         }

         int index = listScrollOffset;

         for (int row = 0; index < listItems.length && row < visibleRows; ++index, ++row) {
            if (listItems[index] != null) {
               listItems[index].drawText(graphics, x, y, Graphics.TOP | (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER) & anchor);
            }

            y += rowHeight;
         }

         drawScrollArrows(graphics, listScrollOffset > 0, listScrollOffset >= 0 && listScrollOffset < listItems.length - visibleRows);
      }
   }

   /**
    * Confirm sets screen -1, which ends run's loop; run then saves and destroys the MIDlet. Key 32
    * returns to the main menu.
    */
   private static void updateExit() {
      if (stateStep == 0) {
         setPopup(TextResources.texts[5], TextResources.texts[49]);
         setMessages(TextResources.texts[24], TextResources.texts[25]);
         ++stateStep;
         return;
      }

      scrollList(listItems, visibleRows);
      if ((pressedKeys & 4240) != 0) {
         SoundManager.pause();
         clearList();
         changeState(-1, null, null);
      }

      if ((pressedKeys & 32) != 0) {
         clearList();
         changeState(2, TextResources.texts[21], null);
      }
   }

   /**
    * Step 0 asks GMidlet to open either the fixed address (useAltUrl) or siteUrl, and returns to
    * the main menu unless requestFailed was set meanwhile. On failure, step 1 shows a message and
    * falls into step 2's handling in the same frame. With useAltUrl it jumps to 4, skipping the
    * page that shows siteUrl. Key 32 on that page, or on step 4, ends at the main menu.
    */
   private static void updateWebLink() {
      switch (stateStep) {
         case 0:
            requestFailed = false;
            requestBusy = true;
            GMidlet.instance.toBrowser(useAltUrl ? "http://wap.example/g/game" : GMidlet.siteUrl);
            requestBusy = false;
            if (!requestFailed) {
               changeState(2, TextResources.texts[21], null);
               return;
            }

            ++stateStep;
            return;
         case 1:
            setPopup(null, TextResources.texts[45]);
            setMessages(null, TextResources.texts[27]);
            stateStep += useAltUrl ? 3 : 1;
            repaintNeeded = true;
            // falls through to show the message list
         case 2:
            scrollList(listItems, visibleRows);
            if ((pressedKeys & 32) != 0) {
               clearList();
               ++stateStep;
               return;
            }
            break;
         case 3:
            setPopup(TextResources.texts[19], TextResources.texts[46] + GMidlet.siteUrl);
            setMessages(null, TextResources.texts[22]);
            ++stateStep;
            repaintNeeded = true;
            return;
         case 4:
            scrollList(listItems, visibleRows);
            if ((pressedKeys & 32) != 0) {
               clearList();
               changeState(2, null, null);
            }
            break;
         default:
            break;
      }
   }

   private final void renderExit(Graphics graphics) {
      this.renderTextScreen(graphics);
   }

   private final void renderWebLink(Graphics graphics) {
      this.renderTextScreen(graphics);
   }

   /**
    * Draws nothing until the entry frame has built the list.
    */
   private final void renderTextScreen(Graphics graphics) {
      if (stateStep == 0) {
         return;
      }

      this.renderBackPanel(graphics);
      drawListCentered(graphics, 88, 5 + 2 * fontHeight, 195 - fontHeight, Graphics.HCENTER);
   }

   /**
    * The menu sits below the title picture. previewImage must be loaded, which loadTitleImages
    * does on the main menu's entry frame.
    */
   private final void drawTitleMenu(Graphics graphics) {
      drawBackdrop(graphics, true);
      drawMenuLayout(graphics, 10 + previewImage.getHeight(), 195);
   }

   private final void renderMenuList(Graphics graphics) {
      drawBackdrop(graphics, false);
      drawHeaderLines(graphics);
      drawMenuLayout(graphics, 5 + 2 * fontHeight, 182);
   }

   /**
    * Sizes the top panel to fit the list plus 3 px and publishes that height in
    * RandomSource.panelHeight. Without a picture the text is centred. With one, arrowImages[index]
    * sits at the left edge and the text starts after arrowWidth, left-aligned.
    */
   private static void drawInfoPanel(Graphics graphics) {
      RandomSource.bannerHeight = listItems.length * (listItems[0].getHeight() + 1) + 1 + 2;
      graphics.setClip(0, 0, 176, RandomSource.bannerHeight);
      graphics.setColor(3342336);
      graphics.fillRect(0, 0, 176, RandomSource.bannerHeight);
      graphics.setColor(11468800);
      graphics.fillRect(0, RandomSource.bannerHeight, 176, 1);
      if (popupPicture < 0) {
         drawListCentered(graphics, 88, 2, RandomSource.bannerHeight, Graphics.HCENTER);
         return;
      }

      graphics.drawImage(arrowImages[popupPicture], 0, Math.min(1, RandomSource.bannerHeight - arrowImages[popupPicture].getHeight()), Graphics.TOP | Graphics.LEFT);
      drawListCentered(graphics, arrowWidth, 2, RandomSource.bannerHeight, Graphics.LEFT);
   }

   /**
    * The game is drawn first, then the overlay for the current step: 1 the intro panel, 2 a band
    * with the countdown label, and 4 the ending box. When levelEnding is 3, step 4 shows
    * RandomSource.drawResults instead. The ending box is at least 171 px wide and grows for long
    * titles.
    */
   private final void renderGame(Graphics graphics) {
      if (game != null && stateStep != 0) {
         game.paint(graphics);
      }

      switch (stateStep) {
         case 1:
            if (listItems != null && listItems[0] != null) {
               drawInfoPanel(graphics);
               return;
            }
            break;
         case 2: {
            int bandHeight = 3 * BitmapFont.getLineHeight(0) / 2;
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(11468800);
            graphics.fillRect(0, 5, 176, bandHeight);
            graphics.setColor(3342336);
            graphics.fillRect(0, 5, 176, 1);
            graphics.fillRect(0, 5 + bandHeight - 1, 176, 1);
            if (countdownLabel != null) {
               countdownLabel.drawText(graphics, 88, 5 + bandHeight / 6, Graphics.TOP | Graphics.HCENTER);
               return;
            }
            break;
         }
         case 4:
            if (levelEnding == 3) {
               RandomSource.drawResults(graphics, endingTimer);
               return;
            }

            if (listItems != null && headerLabel != null) {
               int boxWidth = Math.max(171, headerLabel.getWidth() + (176 - headerLabel.getWidth() >> 2));
               int boxHeight = (headerLabel.getHeight() << 1) + (listItems.length + 1) * (listItems[0].getHeight() + 1);
               int boxX = 176 - boxWidth >> 1;
               int boxY = 208 - boxHeight >> 1;
               graphics.setClip(0, 0, 176, 208);
               graphics.setColor(3342336);
               graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
               graphics.setColor(11468800);
               graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
               headerLabel.drawText(graphics, 88, boxY + (headerLabel.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
               drawListCentered(graphics, 88, boxY + (headerLabel.getHeight() << 1) + (listItems[0].getHeight() >> 1), boxY + boxHeight - (listItems[0].getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
            }
            break;
         default:
            break;
      }
   }

   /**
    * Steps: 0 creates the game for track levelIndex + 1 and shows its intro; 1 waits for confirm;
    * 2 counts down one label per second; 3 runs the race until levelEnding turns nonzero, then
    * prepares the ending; 4 waits for confirm, updates the ranking, saves and leaves.
    */
   private final void updateGame(int elapsed) {
      try {
         switch (stateStep) {
            case 0:
               SoundManager.pause();
               Thread.yield();
               repaintNeeded = true;
               if (game == null) {
                  game = new RandomSource(this, levelIndex + 1);
                  Math.abs(RandomSource.random.nextInt() % 6);
                  setListPopup(null, TextResources.texts[168 + levelIndex], 0);
                  rightPanelVisible = true;
                  leftPanelVisible = false;
               }

               loadSaveData();
               // The countdown starts at label 3 on ordinary levels, so one label shows for one
               // second. Level index 7 starts at 0 and shows labels 0 to 3 over four seconds.
               countdownIndex = levelIndex + 1 == 8 ? 0 : 3;
               countdownLabel = releaseLabel(countdownLabel);
               countdownLabel = new BitmapFont(TextResources.texts[185 + countdownIndex], 0);
               game.update(0, 0, 0, 0);
               ++stateStep;
               return;
            case 1:
               // Confirm closes the intro and clears the shared top panel. levelStartTime is set
               // again when the countdown ends.
               if ((pressedKeys & 4240) != 0) {
                  clearList();
                  leftPanelVisible = false;
                  rightPanelVisible = false;
                  RandomSource.levelStartTime = System.currentTimeMillis();
                  RandomSource.bannerHeight = 0;
                  ++stateStep;
                  return;
               }
               return;
            case 2:
               // Countdown before the race starts.
               if (countdownTimer < 1000) {
                  countdownTimer += elapsed;
                  return;
               }

               countdownTimer = 0;
               ++countdownIndex;
               if (countdownIndex >= 4) {
                  countdownLabel = releaseLabel(countdownLabel);
                  countdownIndex = 0;
                  RandomSource.levelStartTime = System.currentTimeMillis();
                  rightPanelVisible = false;
                  leftPanelVisible = true;
                  levelEnding = 0;
                  endingTimer = 0;
                  ++stateStep;
                  return;
               }

               countdownLabel = releaseLabel(countdownLabel);
               countdownLabel = new BitmapFont(TextResources.texts[185 + countdownIndex], 0);
               return;
            case 3: {
               // A pause raised by the game itself opens the pause menu; otherwise the game
               // advances with this frame's key masks.
               if (game.paused) {
                  this.saveAndPromptScore();
               } else {
                  game.update(elapsed, keyState, pressedKeys, releasedKeys);
               }

               // levelEnding 0 means the race is still running; values 1 to 5 pick the ending
               // below.
               if (levelEnding == 0) {
                  leftPanelVisible = true;
                  return;
               }

               // On the ending's first frame the player car is stopped and its input cleared.
               if (endingTimer == 0) {
                  RandomSource.car.startDrift();
                  RandomSource.car.clearInput();
                  RandomSource.car.finished = true;
                  leftPanelVisible = false;
               }

               // Ending 5 waits up to 20 s, stopping early once the player's state is 3. Ending 4
               // waits 5 s. Ending 3 waits until finishState is set and the player stops moving.
               // The others wait 1 s.
               if (levelEnding == 5 && endingTimer < 20000) {
                  endingTimer += elapsed;
                  if (RandomSource.car.state == 3) {
                     endingTimer = 20000;
                     return;
                  }
                  return;
               }

               if (levelEnding == 4 && endingTimer < 5000) {
                  endingTimer += elapsed;
                  return;
               }

               if (levelEnding == 3 && (RandomSource.finishState == -1 || RandomSource.car.velocity != 0)) {
                  endingTimer = 0;
                  return;
               }

               if (levelEnding != 5 && levelEnding != 4 && endingTimer < 1000) {
                  endingTimer += elapsed;
                  return;
               }

               rightPanelVisible = true;
               leftPanelVisible = false;
               endingTimer = 0;
               switch (levelEnding) {
                  case 1:
                     setPopup(TextResources.texts[66], fullVersionText(TextResources.texts[72]));
                     SoundManager.play(2);
                     break;
                  case 2:
                     setPopup(TextResources.texts[67], fullVersionText(TextResources.texts[71]));
                     SoundManager.play(2);
                     break;
                  case 3: {
                     // The time bonus is 2 points per second left, times the tier + 1: on tier 1
                     // with 30 s left it is 2 * 2 * 30 = 120. The total, clamped at 0, and its
                     // parts become the result labels drawn by drawResults.
                     int secondsLeft = (int) ((RandomSource.timeLimits[difficultyTier][RandomSource.level] - (System.currentTimeMillis() - RandomSource.levelStartTime)) / 1000L);
                     RandomSource.timeBonus = 2 * (difficultyTier + 1) * secondsLeft;
                     int total;
                     if ((total = RandomSource.fareEarnings + RandomSource.timeLeft - RandomSource.penaltiesPaid - RandomSource.finesPaid + RandomSource.timeBonus) < 0) {
                        total = 0;
                     }

                     RandomSource.resultLabels = new BitmapFont[8];
                     RandomSource.resultLabels[0] = new BitmapFont(TextResources.texts[203], 1);
                     RandomSource.resultLabels[1] = new BitmapFont(TextResources.texts[204], 1);
                     RandomSource.resultLabels[2] = new BitmapFont("" + RandomSource.fareEarnings, 1);
                     RandomSource.resultLabels[3] = new BitmapFont("" + RandomSource.timeLeft, 1);
                     RandomSource.resultLabels[4] = new BitmapFont("-" + RandomSource.penaltiesPaid, 1);
                     RandomSource.resultLabels[5] = new BitmapFont("-" + RandomSource.finesPaid, 1);
                     RandomSource.resultLabels[6] = new BitmapFont("" + RandomSource.timeBonus, 1);
                     RandomSource.resultLabels[7] = new BitmapFont("" + total, 1);
                     headerLabel = new BitmapFont(TextResources.texts[68], 0);
                     SoundManager.play(1);
                     break;
                  }
                  case 4:
                     if (RandomSource.car != null) {
                        // Ending 4 credits totalReward plus the player's earnings now, so step 4
                        // leaves the ranking alone for it.
                        totalReward += RandomSource.car.money;
                     }

                     addScore(totalReward);
                     setPopup(TextResources.texts[69], TextResources.texts[199] + totalReward + TextResources.texts[197]);
                     SoundManager.play(1);
                     break;
                  case 5: {
                     int skillSum = 0;

                     for (int skill = 0; skill < 3; ++skill) {
                        skillSum += skillTotals[skill];
                     }

                     // Ending 5 picks between two texts by whether the three skill totals reach
                     // 15, all fifteen boxes.
                     if (skillSum < 15) {
                        setPopup(TextResources.texts[70], fullVersionText(TextResources.texts[71]));
                        SoundManager.play(2);
                        break;
                     }

                     setPopup(TextResources.texts[70], fullVersionText(TextResources.texts[72]));
                     SoundManager.play(2);
                     break;
                  }
                  default:
                     break;
               }

               ++stateStep;
               return;
            }
            case 4:
               endingTimer += elapsed;
               if ((pressedKeys & 4240) != 0) {
                  clearList();
                  int[] gains = new int[playerScores.length];
                  // Only ending 3 credits race points to the player, and a negative total is
                  // clamped to 0.
                  if (levelEnding == 3) {
                     gains[0] = RandomSource.fareEarnings + RandomSource.timeLeft - RandomSource.penaltiesPaid - RandomSource.finesPaid + RandomSource.timeBonus;
                  }

                  if (gains[0] < 0) {
                     gains[0] = 0;
                  }

                  // Ending 4 was already paid through addScore, so the ranking is not touched
                  // again.
                  if (levelEnding != 4) {
                     // Opponents' winnings go to random other ranking entries.
                     for (int opponent = 0; opponent < RandomSource.carCounts[difficultyTier][levelIndex + 1][0]; ++opponent) {
                        // slot is 1 to 6. A taken slot probes forward past the player's entry 0:
                        // if 6 is taken, the next tries are 0 (skipped) and then 1. Each opponent
                        // adds its earnings plus 200.
                        int slot = Math.abs(RandomSource.random.nextInt() % (playerScores.length - 1)) + 1;
                        int shift = 0;
                        if (gains[slot] != 0) {
                           for (shift = 1; shift < playerScores.length && ((slot + shift) % playerScores.length == 0 || gains[(slot + shift) % playerScores.length] != 0); ++shift) {
                           }
                        }

                        gains[(slot + shift) % playerScores.length] = RandomSource.cars[opponent + 1].money + 200;
                     }

                     applyScores(gains);
                  }

                  releaseGame();
                  storeSaveData();
                  // In the non-full version the race ends at the web link screen. Otherwise the
                  // ranking opens with savedState 6, so its key 32 returns to the level menu.
                  if (!GMidlet.valid) {
                     useAltUrl = true;
                     changeState(33, null, null);
                     return;
                  }

                  this.savedState = 6;
                  changeState(14, null, TextResources.texts[22]);
                  break;
               }
               return;
            default:
               System.out.println("uncnown gameSubState! ");
               return;
         }
      } catch (Exception e) {
         System.out.println("Exception in game.update ");
         e.printStackTrace();
      }
   }

   /**
    * In the non-full version every such text is replaced by text 65.
    */
   private static String fullVersionText(String text) {
      if (GMidlet.valid) {
         return text;
      }

      return TextResources.texts[65];
   }

   private final void renderTutorial(Graphics graphics) {
      if (game != null) {
         game.paint(graphics);
      }

      if (introShowing) {
         drawInfoPanel(graphics);
         RandomSource.paintMinimap(graphics, true);
      }
   }

   /**
    * Each tutorial step waits for one condition: confirm twice; reach row at most 8 and column 16
    * to 21; move; stop; a final confirm ends it. The player's position is shifted right by 16 and
    * divided by 24 to get the column and row.
    */
   private final void updateTutorial(int elapsed) {
      int column = 0;
      int row = 0;
      if (stateStep > 0) {
         column = (RandomSource.car.posX >> 16) / 24;
         row = (RandomSource.car.posY >> 16) / 24;
      }

      try {
         switch (stateStep) {
            case 0:
               SoundManager.pause();
               if (game == null) {
                  game = new RandomSource(this, levelIndex);
               }

               loadSaveData();
               game.update(elapsed, keyState, pressedKeys, releasedKeys);
               repaintNeeded = true;
               introShowing = true;
               setListPopup(null, TextResources.texts[180], 1);
               rightPanelVisible = true;
               leftPanelVisible = true;
               levelEnding = 0;
               ++stateStep;
               break;
            case 1:
               if ((pressedKeys & 4240) != 0) {
                  setListPopup(null, TextResources.texts[181], 1);
                  rightPanelVisible = true;
                  ++stateStep;
               }
               break;
            case 2:
               if ((pressedKeys & 4240) != 0) {
                  introShowing = false;
                  RandomSource.bannerHeight = 0;
                  rightPanelVisible = false;
                  ++stateStep;
               }
               break;
            case 3:
               if (row <= 8 && column >= 16 && column <= 21) {
                  setListPopup(null, TextResources.texts[182], 1);
                  introShowing = true;
                  rightPanelVisible = true;
                  ++stateStep;
               }
               break;
            case 4:
               if ((pressedKeys & 4240) != 0) {
                  introShowing = false;
                  RandomSource.bannerHeight = 0;
                  rightPanelVisible = false;
                  ++stateStep;
               }
               break;
            case 5:
               if (RandomSource.car.velocity > 0) {
                  setListPopup(null, TextResources.texts[183], 1);
                  introShowing = true;
                  rightPanelVisible = true;
                  ++stateStep;
               }
               break;
            case 6:
               if ((pressedKeys & 4240) != 0) {
                  introShowing = false;
                  RandomSource.bannerHeight = 0;
                  rightPanelVisible = false;
                  ++stateStep;
               }
               break;
            case 7:
               if (RandomSource.car.velocity <= 0) {
                  setListPopup(null, TextResources.texts[184], 1);
                  introShowing = true;
                  rightPanelVisible = true;
                  ++stateStep;
               }
               break;
            case 8:
               if ((pressedKeys & 4240) != 0) {
                  RandomSource.bannerHeight = 0;
                  clearList();
                  releaseGame();
                  // The first completion marks the tutorial done, saves and opens the level menu.
                  // Replays return to screen 11.
                  if (!tutorialDone) {
                     tutorialDone = true;
                     storeSaveData();
                     changeState(6, TextResources.texts[21], TextResources.texts[22]);
                     activeCursor = 0;
                     levelIndex = 0;
                     return;
                  }

                  changeState(11, null, null);
                  return;
               }
               break;
            default:
               break;
         }

         // The game advances only while no prompt is shown. During a prompt, key 32 pauses it and
         // opens the pause menu.
         if (!introShowing) {
            if (game.paused) {
               this.saveAndPromptScore();
            } else {
               game.update(elapsed, keyState, pressedKeys, releasedKeys);
            }
         } else if ((pressedKeys & 32) != 0 && !game.paused) {
            game.paused = true;
            this.saveAndPromptScore();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      repaintNeeded = true;
   }

   /**
    * Clears the race state in RandomSource and drops the game so its memory can be collected.
    */
   private static void releaseGame() {
      RandomSource.releaseResources();
      game = null;
      repaintNeeded = true;
      System.gc();
      Thread.yield();
   }

   private final void renderBuyDialog(Graphics graphics) {
      fillBackground(graphics);
      drawHeaderLines(graphics);
      drawListCentered(graphics, 88, 5 + 2 * fontHeight, 195 - fontHeight, Graphics.HCENTER);
   }

   /**
    * Confirmation for a purchase; confirmReturnState selects the text and action and is the screen to
    * return to. In the shop, buying is false when the chosen tier is the owned one, which turns
    * the dialog into a sale.
    */
   private final void updateBuyDialog() {
      boolean buying = true;
      switch (confirmReturnState) {
         case 28:
            buying = ownedTiers[upgradeIndex] - 1 != upgradeTier;
            break;
         default:
            break;
      }

      if (stateStep == 0) {
         if (confirmReturnState == 28) {
            if (buying) {
               // The buy text lists the price, the refund of half the owned tier's price and the
               // resulting score. With 60000 points, tier 0 of upgrade 0 owned (40000) and tier 1
               // chosen (45000): 60000 + 20000 - 45000 = 35000.
               setPopup(
                  TextResources.texts[35],
                  TextResources.texts[189] + upgradeNames[upgradeIndex] + " " + tierNames[upgradeIndex][upgradeTier]
                     + ". " + TextResources.texts[190] + tierPrices[upgradeIndex][upgradeTier] + TextResources.texts[197]
                     + (ownedTiers[upgradeIndex] > 0
                        ? "\n" + TextResources.texts[191] + upgradeNames[upgradeIndex] + " "
                           + tierNames[upgradeIndex][ownedTiers[upgradeIndex] - 1] + TextResources.texts[192]
                           + (tierPrices[upgradeIndex][ownedTiers[upgradeIndex] - 1] >> 1) + TextResources.texts[197]
                        : "")
                     + " " + TextResources.texts[193]
                     + (playerScores[0] + (ownedTiers[upgradeIndex] > 0 ? tierPrices[upgradeIndex][ownedTiers[upgradeIndex] - 1] >> 1 : 0) - tierPrices[upgradeIndex][upgradeTier])
                     + TextResources.texts[197] + " " + TextResources.texts[194]
               );
            } else {
               // A sale refunds half the tier price, so 45000 gives 22500.
               setPopup(
                  TextResources.texts[36],
                  TextResources.texts[191] + upgradeNames[upgradeIndex] + " " + tierNames[upgradeIndex][upgradeTier]
                     + TextResources.texts[192] + (tierPrices[upgradeIndex][upgradeTier] >> 1) + TextResources.texts[197] + " "
                     + TextResources.texts[193] + (playerScores[0] + (tierPrices[upgradeIndex][upgradeTier] >> 1)) + TextResources.texts[197]
                     + TextResources.texts[194]
               );
            }
         } else if (levelIndex == 7) {
            // Level 7 shows its price, the reward and the current score, with a closing line that
            // depends on whether the price is affordable.
            setPopup(
               TextResources.texts[158],
               TextResources.texts[198] + levelPrice + TextResources.texts[197] + "\n" + TextResources.texts[199]
                  + totalReward + TextResources.texts[197] + "\n" + TextResources.texts[200] + playerScores[0] + TextResources.texts[197]
                  + "\n" + "\n" + (levelPrice <= playerScores[0] ? TextResources.texts[201] : TextResources.texts[202])
            );
         } else {
            setPopup(
               TextResources.texts[37],
               TextResources.texts[195] + levelScores[levelIndex] + TextResources.texts[197] + "\n"
                  + TextResources.texts[196]
            );
         }

         repaintNeeded = true;
         ++stateStep;
      }

      scrollList(listItems, visibleRows);
      if ((pressedKeys & 4240) != 0) {
         switch (confirmReturnState) {
            case 6:
               if (levelIndex == 7) {
                  // Paying for level 7 starts its race at once and saves the payment.
                  if (levelPrice <= playerScores[0]) {
                     addScore(-levelPrice);
                     releaseLevelData();
                     changeState(3, TextResources.texts[21], null);
                     menuTitleLabel = null;
                     menuTitleLabel = new BitmapFont(TextResources.texts[51], 1);
                     storeSaveData();
                  }
                  break;
               }

               if (playerScores[0] >= levelScores[levelIndex]) {
                  ++unlockedLevels;
                  addScore(-levelScores[levelIndex]);
                  valueLabel = new BitmapFont("" + playerScores[0], 1);
                  setMessages(TextResources.texts[21], TextResources.texts[22]);
                  setPopup(TextResources.texts[1], TextResources.texts[159 + levelIndex]);
                  // screenState is set directly rather than through changeState, so stateStep
                  // stays 1 and the level menu keeps its built labels.
                  screenState = confirmReturnState;
                  storeSaveData();
               }
               break;
            case 28:
               // Upgrading first sells the owned tier for half its price, then buys the new one at
               // full price. After a sale the buy label shows only if the tier is affordable.
               if (buying && ownedTiers[upgradeIndex] > 0) {
                  setLevelValue(upgradeIndex, ownedTiers[upgradeIndex] - 1, false);
               }

               setLevelValue(upgradeIndex, upgradeTier, buying);
               refreshShop();
               valueLabel = new BitmapFont("" + playerScores[0], 1);
               setMessages(buying ? TextResources.texts[34] : tierPrices[upgradeIndex][upgradeTier] > playerScores[0] ? null : TextResources.texts[33], TextResources.texts[22]);
               headerLabel = new BitmapFont(upgradeNames[upgradeIndex], 0);
               screenState = confirmReturnState;
               storeSaveData();
               break;
            default:
               break;
         }

         repaintNeeded = true;
         return;
      }

      // Key 32 restores the returning screen's popup and labels and goes back without charging.
      if ((pressedKeys & 32) != 0) {
         switch (confirmReturnState) {
            case 6:
               if (levelIndex == 7) {
                  setPopup(TextResources.texts[1], TextResources.texts[159 + levelIndex]);
                  setMessages(TextResources.texts[21], TextResources.texts[22]);
                  break;
               }

               setMessages(TextResources.texts[29], TextResources.texts[22]);
               setPopup(TextResources.texts[1], TextResources.texts[111] + TextResources.texts[112] + levelScores[levelIndex]);
               break;
            case 28:
               setMessages(buying ? TextResources.texts[33] : TextResources.texts[34], TextResources.texts[22]);
               headerLabel = new BitmapFont(upgradeNames[upgradeIndex], 0);
               refreshShop();
               break;
            default:
               break;
         }

         screenState = confirmReturnState;
         repaintNeeded = true;
      }
   }

   /**
    * Draws the shop page: the upgrade's name between side arrows, and its icon in a box sized to
    * the largest icon. The three tiers follow, with the chosen one framed and the owned one marked
    * by sliderArrow. Below come the cost, the ranking score and skill bars previewing the chosen
    * tier in place of this upgrade's owned one.
    */
   private final void renderShop(Graphics graphics) {
      fillBackground(graphics);
      drawHeaderLines(graphics);
      int arrowY = 1 + (BitmapFont.lineHeights[0] >> 1);
      drawCursorArrows(graphics, headerLabel.getWidth() + 6, arrowY, true);
      int top = 5 + fontHeight + 4;
      int iconX = 171 - maxIconWidth - 4;
      int iconY = top + 30 - maxIconHeight / 2;
      graphics.setColor(16777215);
      graphics.fillRect(iconX - 2, iconY - 2, maxIconWidth + 4, maxIconHeight + 4);
      graphics.setColor(0);
      graphics.drawRect(iconX - 2, iconY - 2, maxIconWidth + 4, maxIconHeight + 4);
      graphics.setColor(14680064);
      graphics.fillRect(iconX, iconY, maxIconWidth, maxIconHeight);
      graphics.setColor(0);
      graphics.drawRect(iconX, iconY, maxIconWidth, maxIconHeight);
      graphics.drawImage(upgradeIcons[upgradeIndex], iconX + maxIconWidth / 2, iconY + maxIconHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
      int rowY = top + (60 - 3 * (BitmapFont.lineHeights[1] + 3) >> 1);

      for (int tier = 0; tier < 3; ++tier) {
         int width = listItems[upgradeTier].getWidth() + 2;
         int height = listItems[upgradeTier].getHeight();
         if (tier == upgradeTier) {
            graphics.setColor(14680064);
            graphics.fillRect(5, rowY, width, height);
            graphics.setColor(16777215);
            graphics.drawRect(4, rowY - 1, width + 2, height + 2);
            graphics.setColor(11468800);
            graphics.drawRect(3, rowY - 2, width + 4, height + 4);
         }

         if (tier == ownedTiers[upgradeIndex] - 1) {
            graphics.setColor(11468800);
            graphics.drawRect(4, rowY - 1, listItems[tier].getWidth() + 1, height + 1);
            graphics.drawImage(sliderArrow, 5 + listItems[tier].getWidth(), rowY + height / 2, Graphics.VCENTER | Graphics.RIGHT);
         }

         listItems[tier].drawText(graphics, 6, rowY, Graphics.TOP | Graphics.LEFT);
         rowY += height + 3;
      }

      top += 60;
      graphics.setColor(11468800);
      graphics.fillRect(5, top - 1, 166, 3);
      graphics.setColor(16777215);
      graphics.fillRect(5, top, 166, 1);
      top += 3;
      titleLabel.drawText(graphics, 5, top, Graphics.TOP | Graphics.LEFT);
      costLabel.drawText(graphics, 171, top, Graphics.TOP | Graphics.RIGHT);
      int valueY = top + BitmapFont.lineHeights[1];
      nextLabel.drawText(graphics, 5, valueY, Graphics.TOP | Graphics.LEFT);
      valueLabel.drawText(graphics, 171, valueY, Graphics.TOP | Graphics.RIGHT);
      int y = valueY + BitmapFont.lineHeights[1];
      graphics.setColor(11468800);
      graphics.fillRect(5, y, 166, 3);
      graphics.setColor(16777215);
      graphics.fillRect(5, y + 1, 166, 1);
      y += 3;

      for (int skill = 0; skill < 3; ++skill) {
         skillIcons[skill].drawText(graphics, 5, y, Graphics.TOP | Graphics.LEFT);
         int total = 0;

         // Example: choosing tier 2 of upgrade 0 counts skillEffects[0][skill][2], which gives 5,
         // 1 and 0 for this upgrade whatever it currently owns.
         for (int upgrade = 0; upgrade < upgradeCount; ++upgrade) {
            if (upgrade == upgradeIndex) {
               total += skillEffects[upgrade][skill][upgradeTier];
            } else if (ownedTiers[upgrade] > 0) {
               total += skillEffects[upgrade][skill][ownedTiers[upgrade] - 1];
            }
         }

         for (int box = 0; box < 5; ++box) {
            graphics.setColor(14680064);
            graphics.drawRect(171 - (box + 1) * 12, y + 4, 10, 8);
            graphics.setColor(16777215);
            graphics.drawRect(171 - (box + 1) * 12 + 1, y + 4 + 1, 8, 6);
            if (total - 1 >= box) {
               graphics.setColor(16777215);
               graphics.fillRect(171 - (5 - box) * 12 + 1, y + 4 + 1, 8, 6);
            }
         }

         y += BitmapFont.lineHeights[1];
      }

      y += 3;
      graphics.setColor(11468800);
      graphics.fillRect(5, y, 166, 3);
      graphics.setColor(16777215);
      graphics.fillRect(5, y + 1, 166, 1);
      y += 3;
      skillLabel.drawText(graphics, 5, y, Graphics.TOP | Graphics.LEFT);
      totalScoreLabel.drawText(graphics, 171, y, Graphics.TOP | Graphics.RIGHT);
   }

   /**
    * Masks 2052 and 8200 step through all eight upgrades with wrapping and reset the tier; 513 and
    * 32770 cycle the tier 0 to 2. Confirm opens the confirmation only when a left label is set,
    * which refreshShop leaves out when the tier costs more than the player's score. Key 32
    * drops the shop's labels, saves and returns to the level menu.
    */
   private final void updateShop() {
      try {
         if (stateStep == 0) {
            if (soundOn) {
               SoundManager.play(7);
            }

            upgradeTier = 0;
            upgradeIndex = 0;
            setMessages(TextResources.texts[33], TextResources.texts[22]);
            costLabels = new BitmapFont[3];
            headerLabel = new BitmapFont(upgradeNames[upgradeIndex], 0);
            titleLabel = new BitmapFont(TextResources.texts[107], 1);
            nextLabel = new BitmapFont(TextResources.texts[74], 1);
            skillLabel = new BitmapFont(TextResources.texts[73], 1);
            costLabel = new BitmapFont("" + tierPrices[upgradeIndex][upgradeTier], 1);
            valueLabel = new BitmapFont("" + playerScores[0], 1);
            loadLevelData();
            if (upgradeIcons[0] == null) {
               loadTitleImages();
            }

            refreshShop();
            ++stateStep;
            repaintNeeded = true;
            return;
         }

         scrollList(listItems, visibleRows);
         if ((pressedKeys & 32) != 0) {
            headerLabel = null;
            titleLabel = null;
            nextLabel = null;
            skillLabel = null;
            totalScoreLabel = null;
            costLabel = null;
            valueLabel = null;
            skillIcons = releaseLabels(skillIcons);
            costLabels = null;
            clearList();
            SoundManager.pause();
            changeState(6, TextResources.texts[21], null);
            storeSaveData();
         }

         if ((pressedKeys & 2052) != 0) {
            --upgradeIndex;
            if (upgradeIndex < 0) {
               upgradeIndex = upgradeCount - 1;
            }

            upgradeTier = 0;
            refreshShop();
            headerLabel = new BitmapFont(upgradeNames[upgradeIndex], 0);
            repaintNeeded = true;
         }

         if ((pressedKeys & 8200) != 0) {
            ++upgradeIndex;
            if (upgradeIndex >= upgradeCount) {
               upgradeIndex = 0;
            }

            upgradeTier = 0;
            refreshShop();
            headerLabel = new BitmapFont(upgradeNames[upgradeIndex], 0);
            repaintNeeded = true;
         }

         if ((pressedKeys & 513) != 0) {
            --upgradeTier;
            if (upgradeTier < 0) {
               upgradeTier = 2;
            }

            refreshShop();
            repaintNeeded = true;
         }

         if ((pressedKeys & 32770) != 0) {
            ++upgradeTier;
            if (upgradeTier >= 3) {
               upgradeTier = 0;
            }

            refreshShop();
            repaintNeeded = true;
         }

         if ((pressedKeys & 4240) != 0 && messageLabel1 != null) {
            confirmReturnState = 28;
            changeState(29, TextResources.texts[24], TextResources.texts[25]);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Rebuilds the cost label, the tier names and the per-tier cost labels, then picks the left
    * label. It is the sell text when the tier is owned, absent when unaffordable, and the buy text
    * otherwise. The preview total uses recalcTotalScore's formula with the chosen tier: tier 2 of
    * upgrade 4 adds 10 * 3 / 3 = 10.
    */
   private static void refreshShop() {
      costLabel = new BitmapFont("" + tierPrices[upgradeIndex][upgradeTier], 1);
      if (upgradeTier < 0) {
         upgradeTier = 2;
      }

      if (upgradeTier >= 3) {
         upgradeTier = 0;
      }

      clearList();
      listItems = new BitmapFont[3];

      for (int tier = 0; tier < 3; ++tier) {
         listItems[tier] = new BitmapFont(tierNames[upgradeIndex][tier], 1);
      }

      for (int tier = 0; tier < 3; ++tier) {
         costLabels[tier] = new BitmapFont("" + tierPrices[upgradeIndex][tier], 1);
      }

      listScrollOffset = 0;
      visibleRows = 0;
      if (ownedTiers[upgradeIndex] - 1 == upgradeTier) {
         setMessages(TextResources.texts[34], TextResources.texts[22]);
      } else if (tierPrices[upgradeIndex][upgradeTier] > playerScores[0]) {
         setMessages(null, TextResources.texts[22]);
      } else {
         setMessages(TextResources.texts[33], TextResources.texts[22]);
      }

      int total = 50;

      for (int upgrade = 0; upgrade < upgradeCount; ++upgrade) {
         if (upgrade == upgradeIndex) {
            total += upgradeWeights[upgrade] * (upgradeTier + 1) / 3;
         } else if (ownedTiers[upgrade] > 0) {
            total += upgradeWeights[upgrade] * ownedTiers[upgrade] / 3;
         }
      }

      totalScoreLabel = new BitmapFont("" + total, 1);
   }

   /**
    * Each skill's total adds the effect of every owned tier. Owning tier 1 of upgrade 0 (progress
    * 2) adds skillEffects[0][skill][1], which is 2, 1 and 0.
    */
   private static void refreshSkillTotals() {
      for (int skill = 0; skill < 3; ++skill) {
         skillTotals[skill] = 0;

         for (int upgrade = 0; upgrade < upgradeCount; ++upgrade) {
            if (ownedTiers[upgrade] > 0) {
               skillTotals[skill] += skillEffects[upgrade][skill][ownedTiers[upgrade] - 1];
            }
         }
      }

      recalcTotalScore();
      totalScoreLabel = new BitmapFont("" + totalScore, 1);
   }

   /**
    * Starts at 50 and adds step * progress / 3, with integer division, per owned upgrade. Upgrade
    * 4 at progress 3 adds 10, and upgrade 0 at progress 1 adds 5 / 3 = 1.
    */
   private static void recalcTotalScore() {
      totalScore = 50;

      for (int upgrade = 0; upgrade < upgradeCount; ++upgrade) {
         if (ownedTiers[upgrade] > 0) {
            totalScore += upgradeWeights[upgrade] * ownedTiers[upgrade] / 3;
         }
      }
   }

   /**
    * Buying records tier + 1 as progress and charges the full price. Selling clears progress and
    * refunds half the given tier's price, so callers pass the owned tier. Skill totals are
    * refreshed after either.
    */
   private static void setLevelValue(int upgrade, int tier, boolean buy) {
      if (buy) {
         ownedTiers[upgrade] = tier + 1;
         addScore(-tierPrices[upgrade][tier]);
      } else {
         ownedTiers[upgrade] = 0;
         addScore(tierPrices[upgrade][tier] / 2);
      }

      refreshSkillTotals();
   }

   /**
    * Always false, so only a pressed key dismisses the key prompt.
    */
   private static boolean isResumeRequested() {
      return false;
   }
}
