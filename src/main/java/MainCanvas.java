/*
 * Runs the game's front end on one GameCanvas in two phases. The splash phase decrypts and shows
 * an embedded image. The game phase is a frame loop that turns key callbacks into per-frame
 * pressed and released masks, then calls one update and one draw routine chosen by screenState.
 * Each screen treats subState 0 as a one-time setup step, entered through setStateWithText, and
 * uses later values as its own steps. Menus, text pages, the garage, the rating table and the
 * online scores all share static label arrays such as listItems and menuItems, which each screen
 * clears and rebuilds on entry. Races run in GameEngine, and their results feed the money table in
 * stats, which is saved to a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * GameCanvas is built with key events not suppressed (super(false)), so the keyPressed,
 * keyRepeated and keyReleased callbacks receive every key. All drawing below assumes a fixed
 * 128×160 area, whatever the real canvas size.
 */
public final class MainCanvas extends GameCanvas
  implements Runnable, CommandListener
{
  /**
   * Track picked on the level-select row, 0 to 7. The race engine receives levelIndex + 1. Track 7
   * is the paid race, priced through cost and reward instead of an unlock threshold.
   */
  static int levelIndex;
  /**
   * Money needed to unlock each track index. Entry 7 is not an unlock price: the paid-race cost
   * uses it as a multiplier.
   */
  static final int[] scoreThresholds;
  /**
   * Highest unlocked track index. Tracks up to it can be played, and only the track right after it
   * can be bought.
   */
  static int bestLevel;
  /**
   * Entry price and payout of track 7. The level-select confirm sets both together before the buy
   * screen shows them.
   */
  static int cost;
  static int reward;
  /**
   * Id sent with score uploads. It stays -1 until the saved record or a server reply supplies one.
   */
  public static int playerId;
  /**
   * Best score taken from the server reply and shown on the online screen.
   */
  public static int bestScore;
  /**
   * Mirror of stats[0], the player's money, refreshed at the end of every applyStatDelta.
   */
  public static int score;
  public static String playerName;
  /**
   * Milliseconds a letter key has been held during name entry. It is compared with repeatDelay to
   * decide when to auto-repeat.
   */
  int holdTime;
  int repeatDelay;
  /**
   * False until the tutorial has been finished once. While it is false, the main menu's first
   * entry starts the tutorial instead of level select.
   */
  static boolean gameUnlocked;
  static BitmapFont countdownLabel;
  /**
   * countdownStep picks the countdown text, strings 185 + step. countdownTime accumulates frame
   * milliseconds toward the next step.
   */
  static int countdownStep;
  static int countdownTime;
  /**
   * Makes updateLink open its fixed WAP address instead of GMidlet.siteUrl. It is set after a race
   * in the trial version.
   */
  static boolean useWapUrl;
  /**
   * Byte size of each resource pack d0 to d3. loadImage uses it to size packData before reading
   * that pack.
   */
  private static final int[] packSizes;
  /**
   * Keys that went down since the previous frame. They are computed once per frame from keysHeld
   * and keysPrevious, either in paint or in the loop.
   */
  private static int keysPressed;
  /**
   * Keys that went up since the previous frame, from the same edge computation as keysPressed.
   */
  private static int keysReleased;
  /**
   * Mask written by the key callbacks. keyPressed replaces it with the single key's bit rather
   * than adding that bit.
   */
  private static int keysHeld;
  /**
   * keysHeld as it stood at the last edge computation.
   */
  private static int keysPrevious;
  /**
   * Bits of keys released before any frame saw them. A non-zero value makes the next edge
   * computation clear keysHeld, so a quick tap still counts as pressed for exactly one frame.
   */
  private static int keysLatched;
  /**
   * While positive, keyPressed and keyRepeated ignore input. The game loop lowers it by one each
   * frame.
   */
  private static int inputLock;
  /**
   * Current screen number, dispatched by updateState and drawState. The value -1 ends the game
   * loop.
   */
  private static int screenState;
  /**
   * Step within the current screen. The value 0 means the screen's setup has not run yet.
   */
  private static int subState;
  boolean paused;
  /**
   * Set by any update that changed what is shown; the loop repaints only when it is set. The race
   * screen sets it every frame.
   */
  static boolean needsRepaint;
  private static String leftKeyText;
  private static String rightKeyText;
  /**
   * Set when the canvas is hidden outside the online screen. It keeps music and the engine stopped
   * and the overlay shown until a key is pressed.
   */
  static boolean interrupted;
  /**
   * The single resource pack held in memory, and that pack's index. Consecutive loadImage calls on
   * the same pack read it only once.
   */
  private static byte[] packData;
  private static int loadedPack;
  static boolean debugMode;
  /**
   * Screen the buy dialog returns to: 6 for level select or 28 for the garage. The value also
   * selects which kind of purchase the dialog handles.
   */
  public static byte buyReturnState;
  boolean noInterrupt;
  /**
   * True when GMidlet.siteUrl is set. It adds the link entry to the main menu.
   */
  public static boolean hasExtraLevels;
  /**
   * updateLink expects openUrl to set this true. If it stays false, the link screens are skipped.
   */
  public static boolean urlOpened;
  /**
   * True while a URL request or a score upload is in progress. During that time hideNotify does
   * not mark the game interrupted.
   */
  public static boolean networkBusy;
  /**
   * Line height of font 1, used to keep lists clear of the soft-key row at the bottom.
   */
  static int lineHeight;
  private static int loadingDelay;
  /**
   * First visible row of listItems, or the current page number when a page table is in use.
   */
  public static int scrollOffset;
  private static Image dialogImage;
  private static Image scrollArrow;
  private static Image starIcon;
  private static Image rankIcon;
  /**
   * Index into iconArray of the icon drawn beside the message box text, or -1 for no icon.
   * clearListItems resets it.
   */
  static int messageIcon;
  static Image[] iconArray;
  /**
   * Widest and tallest of the three icons. showScreen narrows the text wrap width by iconWidth
   * when an icon is shown.
   */
  static int iconWidth;
  static int iconHeight;
  static Image panelImage;
  static Image sideImage;
  static Image sliderImage;
  static Image darkBackdrop;
  static Image tileImage;
  private static Image backgroundImage;
  private static Image selectionImage;
  private static GameEngine gameEngine;
  /**
   * Names of the eight garage entries. upgradeCount is their count and sizes levelImages and
   * levelStars.
   */
  static String[] levelNames;
  public static final int upgradeCount;
  static Image[] levelImages;
  /**
   * For each garage entry, the owned option plus one, or 0 when nothing is owned. These values are
   * saved with the records.
   */
  public static int[] levelStars;
  /**
   * Largest width and height among levelImages. The garage frames every picture in a box of this
   * size. Only Math.max ever changes them, so they never shrink.
   */
  static int maxImageWidth;
  static int maxImageHeight;
  /**
   * For each of three stats, the sum of statBonus over the owned options. Each is drawn as a row
   * of five cells.
   */
  public static int[] statBars;
  /**
   * 50 plus ratingBonus × (owned option + 1) / 3 for every entry with an owned option. It
   * multiplies the track-7 cost.
   */
  public static int rating;
  public static BitmapFont ratingValueLabel;
  public static BitmapFont ratingLabel;
  /**
   * Weight of each garage entry in the rating. An entry with 5 adds 1, 3 or 5 for options 0, 1 and
   * 2; entry 4 with 10 adds 3, 6 or 10.
   */
  static int[] ratingBonus;
  /**
   * Price of each of the three options of each garage entry. Selling an owned option refunds half
   * of its price.
   */
  static final int[][] levelPrices;
  static BitmapFont[] priceLabels;
  /**
   * Indexed [entry][stat][option]: the points an owned option adds to each stat bar.
   */
  static final int[][][] statBonus;
  static String[][] levelOptionNames;
  /**
   * Garage entry and option under the cursor. The option wraps within 0 to 2.
   */
  static int selectedLevel;
  static int selectedOption;
  static BitmapFont priceLabel;
  static BitmapFont priceValueLabel;
  static BitmapFont totalLabel;
  static BitmapFont totalValueLabel;
  static BitmapFont[] statBarLabels;
  /**
   * Each menu keeps its last pick and passes it to setMenu, so reopening the menu puts the cursor
   * back there.
   */
  int mainMenuPick;
  static String[] mainMenuItems;
  int levelMenuPick;
  static String[] levelMenuItems;
  int helpMenuPick;
  static final String[] helpMenuItems;
  static String[] helpLines;
  static int[] helpPages;
  int recordsMenuPick;
  static final String[] recordsMenuItems;
  int optionsPick;
  static String[] settingsLabels;
  static BitmapFont[] statNameLabels;
  static BitmapFont[] statValueLabels;
  /**
   * Ranking before any race: rivals 1 to 6 in order of their starting money, then the player,
   * entry 0, last.
   */
  static final byte[] defaultOrder;
  /**
   * statOrder[r] is the entry shown at rank r, sorted by money, highest first.
   */
  static byte[] statOrder;
  /**
   * For each entry, old rank minus new rank after the last applyStatDelta. A positive value means
   * the entry moved up.
   */
  static byte[] orderDelta;
  /**
   * Starting money of each entry. Entry 0 is the player, who starts with nothing.
   */
  static final int[] initialStats;
  static int[] stats;
  /**
   * Ranges 0 to 2. It scales the track-7 cost and reward and the time bonus, and selects the
   * time-limit row.
   */
  public static int difficulty;
  /**
   * Chosen on the intro screen at every launch and never written by writeParams. musicEnabled, by
   * contrast, is saved.
   */
  public static boolean soundEnabled;
  public static boolean musicEnabled;
  /**
   * Screen to return to, or -1 for none. openPauseMenu sets it to the race or tutorial screen, the
   * records menu sets 9, and the end of a race sets 6.
   */
  int savedState;
  int savedSubState;
  /**
   * Soft-key texts in force when the pause menu opened. The resume entry restores them.
   */
  String savedLeftText;
  String savedRightText;
  int pauseMenuPick;
  static String[] pauseMenuItems;
  /**
   * The header line is drawn at y = 4 + topMargin, and list areas start at 4 + 2 × topMargin.
   */
  static final int topMargin;
  /**
   * Rows of the current list that fit on screen. The value 0 makes the next list draw recompute it
   * from the row height.
   */
  static int visibleRows;
  /**
   * Six rows of font 0: the four pause items plus two rows of margin. It is used to center the
   * pause menu vertically.
   */
  static final int pauseMenuHeight;
  /**
   * Font-0 labels of the current menu, and the cursor row within them.
   */
  static BitmapFont[] menuItems;
  static int menuIndex;
  /**
   * Label drawn in the screen center while a race or tutorial screen is still at its setup step.
   */
  static BitmapFont popupLabel;
  static BitmapFont pauseTitle;
  static BitmapFont titleLabel;
  static BitmapFont[] listItems;
  static BitmapFont leftKeyLabel;
  static BitmapFont rightKeyLabel;
  /**
   * On race and tutorial screens, these decide whether each half of panelImage is drawn.
   * setSoftKeys clears both.
   */
  static boolean rightKeyVisible;
  static boolean leftKeyVisible;
  /**
   * Time of the last pause bookkeeping step. The pause menu shifts GameEngine.raceStartTime by the
   * time elapsed since it.
   */
  static long pauseStart;
  public static int[] spareValues;
  /**
   * The value -1 means no race has run and 0 means racing. Values 1 to 5 select the end-of-race
   * handling in updateGame.
   */
  public static int raceResult;
  /**
   * Milliseconds spent in the current end-of-race wait.
   */
  public static int resultTimer;
  /**
   * Tutorial only: while it is true the hint box is drawn and the engine is not updated.
   */
  public static boolean showHint;
  NetworkRequest networkThread;
  BitmapFont nameLabel;
  BitmapFont nameHeader;
  /**
   * Index of the letter being edited in playerName.
   */
  int nameCursor;
  BitmapFont nameHint;
  BitmapFont nameScore;

  /**
   * Twenty values taken from the first 80 bytes of the unpacked splash data as decimal strings.
   * During the splash, paint passes one of them through decodeString per frame.
   */
  private static String[] checksumStrings;
  /**
   * Encrypted splash resource, read in the static initializer. loadSplash replaces it with the
   * decrypted bytes and then drops it.
   */
  private static byte[] packedData;
  /**
   * Next checksumStrings entry that splash painting will transform.
   */
  private int decodeIndex = 0;
  /**
   * Splash frame length. With 64 ms frames and a 2048 ms total, the splash lasts 32 frames drawn
   * while the canvas is shown.
   */
  private int frameDelay;
  private long splashDuration;
  private static long splashTime;
  private static MIDlet owner;
  private Image splashImage;
  /**
   * First byte the packed data must carry for unpack to accept it.
   */
  private byte formatVersion = 2;
  /**
   * RC4 permutation and its two indices. They are kept across rc4Crypt calls, so one stream can be
   * processed in several pieces.
   */
  private final byte[] rc4State = new byte[256];
  private int rc4I;
  private int rc4J;
  /**
   * SHA-1 chaining values, processed bit count and partial-block buffer used by sha1Update.
   * sha1Final frees the buffers, so sha1Reset must run before the next hash.
   */
  private int sha1H0;
  private int sha1H1;
  private int sha1H2;
  private int sha1H3;
  private int sha1H4;
  private long sha1Length;
  private int sha1BufferLength;
  private byte[] sha1Buffer;
  private int[] sha1Words;
  /**
   * Value 0 during the splash and 1 once it ends; a hide at 1 moves it to 2 without pausing. Below
   * 1, currentTime returns 0 and openResource returns null.
   */
  private static int startupStage;
  /**
   * Values compared by the integrityCheck methods; of these, the methods shown read entries 10, 15
   * and 17.
   */
  private static int checkValue0 = 19526;
  private static long checkValue1 = 1555974360;
  private static int checkValue2 = 19526;
  private static long checkValue3 = 19526;
  private static int checkValue4 = 19526;
  private static long checkValue5 = 19526;
  private static int checkValue6 = 19526;
  private static long checkValue7 = 19526;
  private static int checkValue8 = 19526;
  private static long checkValue9 = 3172469;
  private static int checkValue10 = 1555974360;
  private static long checkValue11 = 19526;
  private static int checkValue12 = 19526;
  private static long checkValue13 = 19526;
  private static int checkValue14 = 19526;
  private static long checkValue15 = 19526;
  private static int checkValue16 = 19526;
  private static long checkValue17 = 19526;
  private static int checkValue18 = 19526;
  private static long checkValue19 = 318254640;

  /**
   * Reads StringTable.strings and BitmapFont line heights, so both classes are initialized before
   * these fields get their values.
   */
  static
  {
    checksumStrings = new String[20];
    // Fixed-size buffer for the encrypted splash resource. unpack accepts it only if its first
    // byte equals formatVersion.
    packedData = new byte[18410];
    startupStage = 0;
    levelIndex = 0;
    scoreThresholds = new int[] { 0, 2000, 3000, 5000, 10000, 15000, 25000, 100 };
    bestLevel = 0;
    playerId = -1;
    bestScore = 9999999;
    score = 0;
    // Default name of six characters. Name entry draws six boxes and edits characters in place, so
    // the length stays six.
    playerName = "\u0413\u0410\u0417\u0418\u041b\u0410";
    gameUnlocked = false;
    countdownLabel = null;
    countdownStep = 0;
    countdownTime = 0;
    useWapUrl = false;
    packSizes = new int[] { 30360, 7145, 18834, 2258 };
    keysPressed = 0;
    keysReleased = 0;
    keysHeld = 0;
    keysPrevious = 0;
    keysLatched = 0;
    inputLock = 0;
    screenState = 0;
    subState = 0;
    needsRepaint = false;
    leftKeyText = null;
    rightKeyText = null;
    interrupted = false;
    loadedPack = -1;
    debugMode = false;
    buyReturnState = 2;
    hasExtraLevels = false;
    urlOpened = false;
    networkBusy = false;
    lineHeight = BitmapFont.lineHeights[1];
    scrollOffset = 0;
    messageIcon = -1;
    iconArray = new Image[] { null, null, null };
    iconWidth = 0;
    iconHeight = 0;
    levelNames = new String[] { StringTable.strings[75], StringTable.strings[79], StringTable.strings[83], StringTable.strings[87], StringTable.strings[91], StringTable.strings[95], StringTable.strings[99], StringTable.strings[103] };
    upgradeCount = levelNames.length;
    levelImages = new Image[upgradeCount];
    levelStars = new int[upgradeCount];
    maxImageWidth = 0;
    maxImageHeight = 0;
    statBars = new int[3];
    rating = 50;
    // Rating weight per garage entry; computeRating divides each weight × (option + 1) by 3.
    ratingBonus = new int[] { 5, 5, 5, 5, 10, 5, 5, 5 };
    levelPrices = new int[][] { { 40000, 45000, 50000 }, { 500, 1000, 5000 }, { 20000, 30000, 35000 }, { 5000, 10000, 15000 },
      { 100000, 150000, 200000 }, { 1000, 2000, 5000 }, { 20000, 50000, 80000 }, { 12000, 16000, 19000 } };
    // Indexed [entry][stat][option]. Entries 5 and 6 add nothing to any stat bar.
    statBonus = new int[][][] { { { 1, 2, 5 }, { 0, 1, 1 }, { 0, 0, 0 } }, { { 0, 0, 0 }, { 0, 0, 0 }, { 1, 1, 2 } },
      { { 0, 0, 0 }, { 1, 2, 3 }, { 0, 0, 0 } }, { { 0, 0, 0 }, { 0, 0, 1 }, { 1, 1, 1 } }, { { 0, 0, 0 }, { 0, 0, 0 }, { 1, 1, 2 } },
      { { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 } }, { { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 } }, { { 1, 0, 1 }, { 0, 1, 1 }, { 0, 0, 0 } } };
    levelOptionNames = new String[][] { { StringTable.strings[76], StringTable.strings[77], StringTable.strings[78] },
      { StringTable.strings[80], StringTable.strings[81], StringTable.strings[82] },
      { StringTable.strings[84], StringTable.strings[85], StringTable.strings[86] },
      { StringTable.strings[88], StringTable.strings[89], StringTable.strings[90] },
      { StringTable.strings[92], StringTable.strings[93], StringTable.strings[94] },
      { StringTable.strings[96], StringTable.strings[97], StringTable.strings[98] },
      { StringTable.strings[100], StringTable.strings[101], StringTable.strings[102] },
      { StringTable.strings[104], StringTable.strings[105], StringTable.strings[106] } };
    selectedLevel = 0;
    selectedOption = 0;
    levelMenuItems = new String[] { StringTable.strings[151], StringTable.strings[18] };
    helpMenuItems = new String[] { StringTable.strings[4], StringTable.strings[20] };
    helpLines = null;
    helpPages = null;
    recordsMenuItems = new String[] { StringTable.strings[212], StringTable.strings[213] };
    settingsLabels = new String[] { null, null, null };
    // Seven ranks. The rivals' starting money is already in descending order, so this order is
    // sorted from the start.
    defaultOrder = new byte[] { 1, 2, 3, 4, 5, 6, 0 };
    statOrder = new byte[defaultOrder.length];
    orderDelta = new byte[] { 0, 0, 0, 0, 0, 0, 0 };
    // Entry 0 is the player. The other six values are the rivals' starting money.
    initialStats = new int[] { 0, 99250, 54300, 12725, 5750, 5645, 1250 };
    stats = new int[initialStats.length];
    difficulty = 0;
    musicEnabled = true;
    pauseMenuItems = new String[] { StringTable.strings[17], StringTable.strings[3], StringTable.strings[12], StringTable.strings[6] };
    // Depends on BitmapFont.lineHeights, which must exist when this class is initialized.
    topMargin = BitmapFont.lineHeights[0] - 2;
    visibleRows = 1;
    // Uses the four pause items plus two spare rows of font-0 height.
    pauseMenuHeight = BitmapFont.lineHeight(0) * (pauseMenuItems.length + 2);
    rightKeyVisible = false;
    leftKeyVisible = false;
    pauseStart = 0L;
    spareValues = new int[3];
    raceResult = -1;
    resultTimer = 0;
    showHint = false;
    // Any failure here leaves the buffer zeroed. unpack then rejects it because the first byte is
    // not formatVersion, and loadSplash ends the MIDlet.
    try
    {
      InputStream localInputStream = "".getClass().getResourceAsStream("/_bb");
      localInputStream.read(packedData);
      localInputStream.close();
    }
    catch (Exception localException) {
    }
  }

  /**
   * Canvas for the game itself. It clears the per-instance menu picks and network state, enters
   * full-screen mode, then computes stat bars and rating from levelStars and builds the main menu.
   */
  MainCanvas()
  {
    super(false);
    holdTime = 0;
    repeatDelay = 300;
    paused = false;
    noInterrupt = false;
    mainMenuPick = 0;
    levelMenuPick = 0;
    helpMenuPick = 0;
    recordsMenuPick = 0;
    optionsPick = 0;
    savedState = -1;
    savedSubState = -1;
    savedLeftText = null;
    savedRightText = null;
    pauseMenuPick = 0;
    networkThread = null;
    nameCursor = 0;
    setFullScreenMode(true);
    paused = false;
    initGame();
  }

  /**
   * The first hide after the splash, at startupStage 1, only advances the stage. Any later hide
   * stops music and pauses the game. Outside the online screen, and when neither noInterrupt nor
   * networkBusy is set, it also sets interrupted, so the game waits for a key after it comes back.
   */
  protected final void hideNotify()
  {
    if (startupStage == 1)
    {
      startupStage += 1;
      return;
    }
    pauseGame();
    if ((screenState != 15) && (!noInterrupt) && (!networkBusy))
    {
      interrupted = true;
    }
  }

  protected final void showNotify()
  {
    refreshState();
  }

  /**
   * Clears paused and requests a repaint. Music resumes only on menu screens (state 1 or higher,
   * excluding the race 3 and the pause menu 23) and only when not interrupted. The engine also
   * resumes only when not interrupted, so an interruption keeps both stopped until checkResume
   * clears it.
   */
  public final void refreshState()
  {
    if (paused)
    {
      paused = false;
      needsRepaint = true;
    }
    if ((SoundPlayer.isAudioOn()) && (screenState >= 1) && (screenState != 3) && (screenState != 23))
    {
      if (interrupted) {
        return;
      }
      SoundPlayer.resumeMusic();
    }
    if (interrupted) {
      return;
    }
    resumeIfPlaying();
  }

  /**
   * Does nothing when the game is already paused or when interrupted is set, so repeated hides do
   * not stack. Otherwise it stops and releases music and sets paused, which makes the loop skip
   * updates. In a race or the tutorial it also opens the pause menu.
   */
  public final void pauseGame()
  {
    if (!paused)
    {
      if (interrupted) {
        return;
      }
      SoundPlayer.stopMusic();
      SoundPlayer.releaseMusic();
      paused = true;
      suspendIfPlaying();
    }
  }

  public static void cancelRepaint()
  {
    needsRepaint = false;
  }

  // Maps a key code to the bit used in the key state masks.
  private static int keyToMask(int paramInt)
  {
    // Codes -1 to -4 give bits 1, 2, 4 and 8, which the code pairs with digits 2, 8, 4 and 6 as
    // up, down, left and right. Codes -5 and -6 give 128 and 16; with '5' (4096) they form the
    // confirm mask 0x1090. Codes -7, -11 and -666 all give 32, the back mask. Digits '1' to '9'
    // take 256 to 65536, '0' takes 131072, and '*' and '#' take the next two bits.
    switch (paramInt)
    {
    case -666:
      return 32;
    case -11:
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
   * Replaces keysHeld with this key's bit. If the pressed key is a soft key already in
   * keysPrevious (its earlier press never showed a release), keysPressed and keysPrevious are
   * cleared. The next edge computation then reports it as a new press.
   */
  protected final void keyPressed(int paramInt)
  {
    if (inputLock > 0) {
      return;
    }
    keysHeld = keyToMask(paramInt);
    if ((keysHeld & keysPrevious & (0x20 | 0x10)) != 0)
    {
      keysPressed = 0;
      keysPrevious = 0;
    }
  }

  /**
   * Re-asserts the bit of a held key. This usually creates no new edge, because the bit is already
   * in keysPrevious.
   */
  protected final void keyRepeated(int paramInt)
  {
    if (inputLock > 0) {
      return;
    }
    keysHeld = keyToMask(paramInt);
  }

  /**
   * If a frame has already seen the key (its bit is in keysPrevious), the bit leaves keysHeld and
   * the next edge computation reports a release. Otherwise no frame has seen the press yet, so the
   * bit stays held and is latched. The next frame then reports the press and clears keysHeld.
   */
  protected final void keyReleased(int paramInt)
  {
    if ((keysPrevious & keyToMask(paramInt)) != 0)
    {
      keysHeld &= ~keyToMask(paramInt);
      return;
    }
    keysLatched |= keyToMask(paramInt);
  }

  /**
   * While interrupted, every frame requests a repaint so drawPauseOverlay stays visible. Any newly
   * pressed key (isResumeKey always returns false) clears the flag and resumes music and the
   * engine through refreshState. It replays sound 0 on menu screens and wipes the key masks, so
   * the resuming key does not also act on the screen.
   */
  private void checkResume()
  {
    if (!interrupted)
      return;

    if (((keysPressed & ~0) != 0) || (isResumeKey()))
    {
      interrupted = false;
      refreshState();
      for (int i = 0; i < 50; i++) {
        Thread.yield();
      }
      if ((SoundPlayer.isAudioOn()) && (screenState >= 1) && (screenState != 3) && (screenState != 23)) {
        SoundPlayer.playSound(0);
      }
      keysHeld = 0;
      keysReleased = 0;
      keysPressed = 0;
    }
    needsRepaint = true;
  }

  /**
   * Draws a white rounded box centered on the 160-pixel height. It is sized for two lines of the
   * small bold proportional system font plus 16 pixels, so with a 12-pixel font it spans y 60 to
   * 100. The first text sits just above the center line (bottom-anchored at 80) and the second
   * just below it (top-anchored at 82).
   */
  private static void drawPauseOverlay(Graphics paramGraphics)
  {
    if (!interrupted)
      return;

    paramGraphics.setClip(0, 0, 128, 160);
    Font localFont = Font.getFont(64, 1, 8);
    int i = localFont.getHeight();
    paramGraphics.setColor(16777215);

    int j = i * 2 + 16;

    int k = 80 - j / 2;

    paramGraphics.fillRoundRect(4, k, 120, j, 8, 8);
    paramGraphics.setColor(8066);
    paramGraphics.drawRoundRect(4, k, 120, j, 8, 8);
    paramGraphics.setFont(localFont);
    paramGraphics.setColor(16569093);
    paramGraphics.drawString(StringTable.strings[26], 64, 80, 33);
    paramGraphics.setColor(8066);
    paramGraphics.drawString(StringTable.strings[0], 64, 82, 17);
  }

  /**
   * startupStage picks the phase. Below 1 this runs the splash loop, which ends by advancing the
   * stage and calling finishSplash. Otherwise it runs the game loop until screenState becomes -1,
   * then saves and destroys the MIDlet.
   */
  public final void run()
  {
    if (startupStage < 1)
    {
      // splash phase
      while (splashTime < splashDuration)
      {
        // splashTime advances only on frames drawn while the canvas is shown, and each frame adds
        // frameDelay, so 2048 / 64 = 32 such frames end the splash.
        if (isShown())
        {
          long l = System.currentTimeMillis();
          splashTick();
          repaint();
          serviceRepaints();
          int i = (int)(System.currentTimeMillis() - l);
          if (i < frameDelay)
          {
            try
            {
              Thread.sleep(frameDelay - i);
            }
            catch (Exception localException) {
            }
          }
          splashTime += frameDelay;
        }
      }
      // Moving startupStage to 1 enables currentTime and openResource before the MIDlet prepares
      // the game.
      advanceStage();
      try
      {
        finishSplash();
      }
      catch (Exception localException) {
      }
      return;
    }

    screenState = 0;
    subState = 0;

    long l1 = System.currentTimeMillis();

    // Each frame counts down inputLock and measures the milliseconds since the previous frame. It
    // then runs the screen's update and either repaints (paint computes the key edges) or computes
    // the edges here. Finally it sleeps so each frame lasts at least 75 ms.
    while (screenState != -1)
    {
      if (inputLock > 0)
      {
        inputLock -= 1;
      }

      // l2 is the frame's elapsed time passed to updateState. With 75 ms pacing it stays near 75
      // unless an update or paint runs long.
      long l2 = System.currentTimeMillis() - l1;
      l1 = System.currentTimeMillis();

      if (!paused)
      {
        // Cleared first, so only this frame's update decides whether to repaint.
        needsRepaint = false;

        checkResume();

        updateState((int)l2);

        if (needsRepaint)
        {
          needsRepaint = false;
          repaint();
          serviceRepaints();
        } else {
          // Same edge computation as in paint, for frames that do not repaint. keysPressed holds
          // bits that are held now but were not before; keysReleased holds the reverse.
          keysPressed = (~keysPrevious & keysHeld);
          keysReleased = (keysPrevious & ~keysHeld);
          keysPrevious = keysHeld;
          if (keysLatched != 0) {
            keysHeld = 0;
          }
          keysLatched = 0;
        }

        Thread.yield();

        try
        {
          // Sleeps for whatever is left of 75 ms, measured from the frame start. A frame that
          // already took 80 ms does not sleep.
          long l3 = System.currentTimeMillis() - l1;
          if (l3 < 75L)
          {
            Thread.sleep(75L - l3);
          }
        } catch (Exception localException) {
        }
        continue;
      }
      // While paused, the loop only yields, skipping updates, input edges and repaints until
      // showNotify clears paused.
      Thread.yield();
    }

    // Reached after a screen sets state -1, either on a confirmed exit or when the trial launch
    // limit is hit. Progress is saved before the MIDlet is destroyed.
    saveRecords();

    Thread.yield();

    GMidlet.midlet.destroyApp(true);
  }

  /**
   * Splits text into lines no wider than paramInt1 pixels in BitmapFont font paramInt2, and
   * returns null for null text. A line breaks at '\n', at the last space before the overflow, or,
   * in a word with no space, before the overflowing character. Example with 5-pixel characters and
   * width 20: "ab cd" overflows at 'c', so "ab" is emitted and "cd" starts the next line.
   */
  private static String[] wrapText(String paramString, int paramInt1, int paramInt2)
  {
    if (paramString == null)
    {
      return null;
    }

    // The vector's initial capacity estimates the line count from the width of '0'.
    Vector localVector = new Vector(paramString.length() / (paramInt1 / BitmapFont.charWidth('0', paramInt2)), 10);
    // i is the width of the current line so far, j the start of that line, k the last space seen
    // in it (equal to j when there is none) and m the current character.
    int i = 0;
    int j = 0;
    int k = 0;

    int m = 0;

    char[] arrayOfChar = paramString.toCharArray();
    byte[] arrayOfByte1 = new byte[arrayOfChar.length];
    // character widths cached by high byte, then low byte
    byte[][] arrayOfByte = new byte[256][];
    for (int n = 0; n < arrayOfChar.length; n++)
    {
      char c1 = arrayOfChar[n];
      int i2 = c1 >> 8;
      int i3 = c1 & 0xFF;

      byte[] arrayOfByte2 = arrayOfByte[i2];
      if (arrayOfByte2 == null) {
        arrayOfByte[i2] = arrayOfByte2 = new byte[256];
      }

      if (arrayOfByte2[i3] == 0) {
        arrayOfByte2[i3] = (byte)BitmapFont.charWidth(c1, paramInt2);
      }
      arrayOfByte1[n] = arrayOfByte2[i3];
    }

    while (m < arrayOfChar.length)
    {
      char c1 = arrayOfChar[m];
      // An explicit newline ends the line without including itself, and the next line starts after
      // it.
      if (c1 == '\n')
      {
        localVector.addElement(new String(arrayOfChar, j, m - j));
        m++;
        k = m;
        j = m;
        i = 0;
        continue;
      }
      if (c1 == ' ')
      {
        k = m;
      }
      i += arrayOfByte1[m];
      // The line has reached the width limit, with the character at m already counted.
      if (i >= paramInt1)
      {
        // A space exists since the line start. The line ends before that space, the space is
        // dropped, and the next line starts after it.
        if (k != j)
        {
          localVector.addElement(new String(arrayOfChar, j, k - j));
          j = k + 1;
          k = j;
        }
        else {
          // No space: closing punctuation may overhang the width rather than start a line on its
          // own. m advances without resetting the width, so the next character forces the break.
          if ((m + 1 < arrayOfChar.length) && (
          ((arrayOfChar[m] == '.') || (arrayOfChar[m] == ',') || (arrayOfChar[m] == '!') || (arrayOfChar[m] == '?') || (arrayOfChar[m] == ')') || (arrayOfChar[m] == ';') || (arrayOfChar[m] == ':'))))
          {
            m++;
            continue;
          }
          // Hard break inside a word: the line ends before m, and m starts the next line.
          localVector.addElement(new String(arrayOfChar, j, m - j));
          j = m;

          k = m;
        }

        // Recomputes the new line's width from its start through m, because after a space break
        // some characters already belong to the new line.
        i = 0;
        for (int i4 = j; i4 <= m; i4++) {
          i += arrayOfByte1[i4];
        }

        m++;
        continue;
      }
      m++;
    }

    // Adds whatever remains after the last break. Text that ends with '\n' adds no empty line.
    if (j < paramString.length()) {
      localVector.addElement(new String(arrayOfChar, j, arrayOfChar.length - j));
    }
    String[] arrayOfString = new String[localVector.size()];

    for (int i5 = 0; i5 < arrayOfString.length; i5++) {
      arrayOfString[i5] = ((String)localVector.elementAt(i5));
    }

    localVector.removeAllElements();

    return arrayOfString;
  }

  /**
   * During the splash, each call transforms one more checksumStrings entry, up to 20, and draws
   * the splash image centered on black. After the splash it computes the frame's key edges, then
   * draws the current screen and the interruption overlay unless paused. Last, it clears keysHeld
   * if a tap was latched.
   */
  public final void paint(Graphics paramGraphics)
  {
    if (startupStage < 1)
    {
      if (decodeIndex < 20) {
        checksumStrings[decodeIndex] = decodeString(checksumStrings[decodeIndex]);
        decodeIndex += 1;
      }

      paramGraphics.setColor(0);
      paramGraphics.fillRect(0, 0, getWidth(), getHeight());
      paramGraphics.setColor(16777215);

      if (splashImage != null)
      {
        paramGraphics.drawImage(splashImage, getWidth() / 2, getHeight() / 2, 3);
      }

      return;
    }
    keysPressed = (~keysPrevious & keysHeld);
    keysReleased = (keysPrevious & ~keysHeld);
    keysPrevious = keysHeld;

    if (paramGraphics != null)
    {
      // Every screen draws into a fixed 128×160 area.
      paramGraphics.setClip(0, 0, 128, 160);
      paramGraphics.clipRect(0, 0, 128, 160);

      if (!paused)
      {
        drawState(paramGraphics);

        drawPauseOverlay(paramGraphics);
      }

    }

    if (keysLatched != 0) {
      keysHeld = 0;
    }
    keysLatched = 0;
  }

  /**
   * Reads record 1 if the store holds any record, then saves again. A new store thus gets its
   * first record, and an existing one is rewritten from the loaded fields. An error prints a
   * message, keeping whatever fields were read before it.
   */
  private static final void loadRecords()
  {
    try
    {
      RecordStore localRecordStore = RecordStore.openRecordStore("gaz03", true);
      if ((localRecordStore != null) && (localRecordStore.getNumRecords() > 0))
      {
        DataInputStream localDataInputStream = new DataInputStream(new ByteArrayInputStream(localRecordStore.getRecord(1)));
        localRecordStore.closeRecordStore();
        readParams(localDataInputStream);
        localDataInputStream.close();
      }
      else
      {
        localRecordStore.closeRecordStore();
      }
      saveRecords();
    }
    catch (Exception localException)
    {
      System.out.println("E:loadParams" + localException.getMessage());
    }
  }

  /**
   * Serializes with writeParams, then deletes the whole store and recreates it. After each save
   * the store therefore holds a single record with id 1, which loadRecords reads.
   */
  private static void saveRecords()
  {
    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
    DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
    try
    {
      writeParams(localDataOutputStream);
      byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();
      localDataOutputStream.close();
      try
      {
        RecordStore.deleteRecordStore("gaz03");
      }
      catch (Exception localException) {
      }
      RecordStore localRecordStore = RecordStore.openRecordStore("gaz03", true);
      if (localRecordStore != null)
      {
        if (localRecordStore.getNumRecords() > 0) {
          localRecordStore.setRecord(1, arrayOfByte, 0, arrayOfByte.length);
        } else {
          localRecordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
        }
        localRecordStore.closeRecordStore();
      }
    }
    catch (Exception ex)
    {
      System.out.println("E:saveParams" + ex.getMessage());
    }
  }

  /**
   * True when the resource named paramString, looked up with a leading '/', could be opened and
   * read. The buffer is filled as a side effect, and loadImage calls this only for that side
   * effect.
   */
  private static boolean resourceExists(byte[] paramArrayOfByte, String paramString)
  {
    if (readResource(paramArrayOfByte, paramString, 0) >= 0)
    {
      return true;
    }
    return false;
  }

  /**
   * Skips paramInt1 bytes, then reads into the buffer and returns the count read. It returns -1
   * when opening or reading throws, which includes the case where openResource returns null before
   * startupStage reaches 1.
   */
  private static int readResource(byte[] paramArrayOfByte, String paramString, int paramInt1)
  {
    try
    {
      InputStream localInputStream = openResource(paramString.getClass(), "/" + paramString);

      while (paramInt1 > 0)
      {
        paramInt1 = (int)(paramInt1 - localInputStream.skip(paramInt1));
      }

      int j = 0;

      int i;

      while ((j < paramArrayOfByte.length) && ((i = localInputStream.read(paramArrayOfByte, j, paramArrayOfByte.length - j)) >= 0) && (i < paramArrayOfByte.length))
      {
        j += i;
      }

      localInputStream.close();

      return j;
    }
    catch (Exception localException) {
    }
    return -1;
  }

  /**
   * Reads one resource as consecutive chunks whose sizes come from paramArrayOfShort. For example,
   * sizes {100, 40} give the first 100 bytes and then the next 40. Any failure returns null
   * instead of partial chunks.
   */
  public static byte[][] readResourceChunks(String paramString, short[] paramArrayOfShort)
  {
    try
    {
      InputStream localInputStream = openResource(paramString.getClass(), "/" + paramString);

      byte[][] arrayOfByte = new byte[paramArrayOfShort.length][];

      for (int i = 0; i < arrayOfByte.length; i++)
      {
        byte[] arrayOfByte2 = new byte[paramArrayOfShort[i]];

        int j = 0;

        int k;

        while ((j < arrayOfByte2.length) && ((k = localInputStream.read(arrayOfByte2, j, arrayOfByte2.length - j)) >= 0) && (k < arrayOfByte2.length))
        {
          j += k;
        }

        arrayOfByte[i] = arrayOfByte2;
      }
      localInputStream.close();

      return arrayOfByte;
    }
    catch (Exception localException) {
    }
    return (byte[][])null;
  }

  /**
   * Decodes an image from bytes paramInt1 to paramInt1 + paramInt2 − 1 of pack paramInt3. Only one
   * pack stays cached: asking for another drops the current buffer and reads resource "d" + index,
   * sized from packSizes, so callers group their loads by pack. For example, loadImage(4021, 8169,
   * 0) decodes bytes 4021 to 12189 of d0. A decode failure prints the range and returns null.
   */
  public static final Image loadImage(int paramInt1, int paramInt2, int paramInt3)
  {
    if (loadedPack != paramInt3)
    {
      packData = null;
      packData = new byte[packSizes[paramInt3]];
      resourceExists(packData, "d" + paramInt3);
      loadedPack = paramInt3;
    }
    try
    {
      return Image.createImage(packData, paramInt1, paramInt2);
    }
    catch (Exception localException)
    {
      System.out.println("E loadImage2: " + paramInt1 + "|" + paramInt2);
    }
    return null;
  }

  public final void commandAction(Command paramCommand, Displayable paramDisplayable)
  {
    if ((paramDisplayable != null) && (paramDisplayable.equals(this)) && (paramCommand != null));
  }

  private final void initGame()
  {
    pauseStart = 0L;
    refreshStats();

    initMenuLabels();
  }

  /**
   * With a site URL the menu has seven entries and entry 5 is the link; without one it has six and
   * entry 5 is exit. updateMainMenu tells the two apart through hasExtraLevels.
   */
  private static void initMenuLabels()
  {
    if (GMidlet.siteUrl != null)
    {
      hasExtraLevels = true;
      mainMenuItems = new String[] { StringTable.strings[1], StringTable.strings[2], StringTable.strings[3], StringTable.strings[4], StringTable.strings[11], StringTable.strings[19], StringTable.strings[5] };
    }
    else
    {
      mainMenuItems = new String[] { StringTable.strings[1], StringTable.strings[2], StringTable.strings[3], StringTable.strings[4], StringTable.strings[11], StringTable.strings[5] };
    }
  }

  /**
   * Only the race (3) and tutorial (13) screens with a live engine switch to the pause menu when
   * the canvas loses focus.
   */
  private void suspendIfPlaying()
  {
    if (((screenState == 3) || (screenState == 13)) && (gameEngine != null))
    {
      openPauseMenu();
    }
  }

  /**
   * Same screen test as suspendIfPlaying; resumes the engine directly instead of through the pause
   * menu.
   */
  private static void resumeIfPlaying()
  {
    if (((screenState == 3) || (screenState == 13)) && (gameEngine != null))
    {
      gameEngine.resume();
    }
  }

  /**
   * Rebuilds both soft-key labels in font 1, where null text means no label, then hides both race
   * panel halves and requests a repaint. A caller that wants a panel half visible must set
   * leftKeyVisible or rightKeyVisible after this call.
   */
  private static void setSoftKeys(String paramString1, String paramString2)
  {
    if (leftKeyLabel != null) {
      leftKeyLabel.clear();
    }
    leftKeyLabel = null;
    if (rightKeyLabel != null) {
      rightKeyLabel.clear();
    }
    rightKeyLabel = null;
    leftKeyText = paramString1;
    rightKeyText = paramString2;

    if (leftKeyText != null) {
      leftKeyLabel = new BitmapFont(leftKeyText, 1);
    }
    if (rightKeyText != null) {
      rightKeyLabel = new BitmapFont(rightKeyText, 1);
    }
    rightKeyVisible = false;
    leftKeyVisible = false;
    needsRepaint = true;
  }

  /**
   * On race and tutorial screens the soft keys are the two halves of panelImage in the bottom
   * corners. The left half shows when music is on and leftKeyVisible is set, or whenever a race
   * result exists; the right half shows when rightKeyVisible is set. On other screens the text
   * labels are drawn at the bottom-left and bottom-right.
   */
  public static void drawSoftKeys(Graphics paramGraphics)
  {
    paramGraphics.setClip(0, 0, 128, 160);
    if ((screenState == 3) || (screenState == 13))
    {
      // panelImage holds two icons side by side, and i is the width of one.
      int i = panelImage.getWidth() >> 1;
      int j = panelImage.getHeight();
      int k = 160 - j - 1;
      if (((musicEnabled) && (leftKeyVisible)) || (raceResult != 0))
      {
        paramGraphics.setClip(1, k, i, j);
        paramGraphics.drawImage(panelImage, 1, k, 20);
      }
      if (rightKeyVisible)
      {
        // For the right half the image is drawn i pixels left of the clip, so only its second half
        // shows. With i = 20 the clip starts at x 107 and the image at x 87.
        int n = 128 - i - 1;
        paramGraphics.setClip(n, k, i, j);
        paramGraphics.drawImage(panelImage, n - i, k, 20);
      }
      return;
    }

    if ((leftKeyText != null) && (leftKeyLabel != null)) {
      leftKeyLabel.draw(paramGraphics, 1, 162, 36);
    }
    if ((rightKeyText != null) && (rightKeyLabel != null))
    {
      rightKeyLabel.draw(paramGraphics, 127, 162, 40);
    }
  }

  /**
   * Entering a screen this way resets subState to 0, so the screen's update runs its setup step on
   * the next frame.
   */
  private static void setStateWithText(int paramInt, String paramString1, String paramString2)
  {
    screenState = paramInt;
    subState = 0;
    needsRepaint = true;
    setSoftKeys(paramString1, paramString2);
  }

  /**
   * Runs one frame of the current screen with the frame's elapsed milliseconds. States without a
   * case, such as -1, do nothing. An exception is printed and the loop goes on, so a failing
   * screen retries every frame.
   */
  private final void updateState(int paramInt)
  {
    try
    {
      switch (screenState)
      {
      case 0:
        updateIntro();
        break;
      case 1:
        updateLoading(paramInt);
        break;
      case 2:
        updateMainMenu();
        break;
      case 3:
        // The race screen repaints every frame, whatever its update does.
        needsRepaint = true;
        updateGame(paramInt);
        break;
      case 6:
        updateLevelSelect();
        break;
      case 9:
        updateRecordsMenu();
        break;
      case 10:
        updateOptions();
        break;
      case 11:
        updateHelpMenu();
        break;
      case 12:
        updateHelpText();
        break;
      case 13:
        updateTutorial(paramInt);
        break;
      case 14:
        updateRatings();
        break;
      case 15:
        updateOnlineScores(paramInt);
        break;
      case 22:
        updateAbout();
        break;
      case 23:
        updatePauseMenu();
        break;
      case 24:
        updateQuitConfirm();
        break;
      case 25:
        updateExit();
        break;
      case 28:
        updateGarage();
        break;
      case 29:
        updateBuy();
        break;
      case 33:
        updateLink();
        break;
      case 34:
        updateResetRatings();
        break;
      }
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }

  /**
   * A screen still at subState 0 has not built its labels. For it, only race and tutorial screens
   * draw anything: the background and the centered popup label. After a screen draws, the soft
   * keys are added on every screen except the race.
   */
  private final void drawState(Graphics paramGraphics)
  {
    if (subState == 0)
    {
      if ((screenState == 3) || (screenState == 13))
      {
        drawBackground(paramGraphics);

        if (popupLabel != null) {
          popupLabel.draw(paramGraphics, 64, 80 - (popupLabel.getHeight() >> 1), 17);
        }
      }
      return;
    }
    switch (screenState)
    {
    case 0:
      drawIntroScreen(paramGraphics);
      break;
    case 1:
      drawLoadingScreen(paramGraphics);
      break;
    case 2:
      drawMainMenuScreen(paramGraphics);
      break;
    case 3:
      drawGameScreen(paramGraphics);
      break;
    case 6:
      drawLevelSelectScreen(paramGraphics);
      break;
    case 9:
      drawRecordsMenuScreen(paramGraphics);
      break;
    case 10:
      drawOptionsScreen(paramGraphics);
      break;
    case 11:
      drawHelpMenuScreen(paramGraphics);
      break;
    case 12:
      drawHelpTextScreen(paramGraphics);
      break;
    case 13:
      drawTutorialScreen(paramGraphics);
      break;
    case 14:
      drawRatingsScreen(paramGraphics);
      break;
    case 15:
      drawOnlineScoresScreen(paramGraphics);
      break;
    case 22:
      drawAboutScreen(paramGraphics);
      break;
    case 23:
      drawPauseMenuScreen(paramGraphics);
      break;
    case 24:
      drawQuitConfirmScreen(paramGraphics);
      break;
    case 25:
      drawExitScreen(paramGraphics);
      break;
    case 28:
      drawGarageScreen(paramGraphics);
      break;
    case 29:
      drawBuyScreen(paramGraphics);
      break;
    case 33:
      drawLinkScreen(paramGraphics);
      break;
    case 34:
      drawResetRatingsScreen(paramGraphics);
      break;
    }

    if ((subState != 0) && (screenState != 3))
      drawSoftKeys(paramGraphics);
  }

  /**
   * Setup resets money and ranking to their defaults, then loadRecords overwrites them with the
   * saved values. It counts this launch and saves. In the trial version, more than three launches
   * end the program by entering state -1. After setup, confirm starts loading with sound on and
   * back starts it with sound off.
   */
  private static void updateIntro()
  {
    if (subState == 0)
    {
      subState += 1;
      setScreenWrapped(null, StringTable.strings[48]);
      setSoftKeys(StringTable.strings[24], StringTable.strings[25]);

      for (int i = 0; i < initialStats.length; i++)
      {
        stats[i] = initialStats[i];
        statOrder[i] = defaultOrder[i];
      }

      loadRecords();

      GMidlet.launchCount += 1;

      saveRecords();

      if ((!GMidlet.fullVersion) && (GMidlet.launchCount > 3))
      {
        setStateWithText(-1, null, null);
      }
    }
    else if ((keysPressed & 0x10B0) != 0)
    {
      // 0x10B0 covers confirm and back; confirm alone turns sound on.
      if ((keysPressed & 0x1090) != 0)
        soundEnabled = true;
      else {
        soundEnabled = false;
      }
      setStateWithText(1, null, null);

      titleLabel = null;
      dialogImage = null;
      needsRepaint = true;
    }
  }

  private void drawTitledBackground(Graphics paramGraphics)
  {
    drawBackground(paramGraphics);
    if (screenState != 0)
      drawHeaderLine(paramGraphics);
  }

  /**
   * Draws a white line at y = 4 + topMargin between two red lines two pixels above and below it,
   * with the title label centered at the top.
   */
  private static void drawHeaderLine(Graphics paramGraphics)
  {
    paramGraphics.setColor(14680064);
    paramGraphics.drawLine(5, 4 + topMargin - 2, 123, 4 + topMargin - 2);
    paramGraphics.drawLine(5, 4 + topMargin + 2, 123, 4 + topMargin + 2);
    paramGraphics.setColor(16777215);
    paramGraphics.drawLine(5, 4 + topMargin, 123, 4 + topMargin);

    if (titleLabel != null)
      titleLabel.draw(paramGraphics, 64, 0, 17);
  }

  /**
   * Draws the background, then darkBackdrop anchored bottom-right just above the soft-key row,
   * then optionally the logo in dialogImage at the top center.
   */
  private static void drawBackdrop(Graphics paramGraphics, boolean paramBoolean)
  {
    drawBackground(paramGraphics);
    if (darkBackdrop != null)
    {
      paramGraphics.drawImage(darkBackdrop, 128, 160 - lineHeight, 40);
    }

    if ((paramBoolean) && (dialogImage != null))
    {
      paramGraphics.drawImage(dialogImage, 64, 8, 17);
    }
  }

  /**
   * Tiles backgroundImage over the 128×160 area. Without it, the area is filled dark red
   * (0x330000).
   */
  private static void drawBackground(Graphics paramGraphics)
  {
    paramGraphics.setClip(0, 0, 128, 160);
    paramGraphics.clipRect(0, 0, 128, 160);

    if (backgroundImage != null)
    {
      for (int i = 0; i < 128; i += backgroundImage.getWidth())
      {
        for (int j = 0; j < 160; j += backgroundImage.getHeight())
        {
          paramGraphics.drawImage(backgroundImage, i, j, 20);
        }
      }
    }
    else {
      paramGraphics.setColor(3342336);
      paramGraphics.fillRect(0, 0, 128, 160);
    }
  }

  private final void drawIntroScreen(Graphics paramGraphics)
  {
    drawTextScreen(paramGraphics);
  }

  /**
   * The field order must match writeParams exactly. It is: flag, four ints, eight levelStars
   * values, music flag, difficulty, seven triples of (rank entry, rank change, money) by index,
   * and the launch count, for 100 bytes in all. refreshStats runs as soon as levelStars are known,
   * so stat bars and rating match the loaded options.
   */
  private static void readParams(DataInputStream paramDataInputStream)
    throws IOException
  {
    gameUnlocked = paramDataInputStream.readBoolean();
    bestLevel = paramDataInputStream.readInt();
    playerId = paramDataInputStream.readInt();
    bestScore = paramDataInputStream.readInt();
    score = paramDataInputStream.readInt();
    for (int i = 0; i < upgradeCount; i++)
    {
      levelStars[i] = paramDataInputStream.readInt();
    }
    musicEnabled = paramDataInputStream.readBoolean();
    difficulty = paramDataInputStream.readInt();
    for (int i = 0; i < stats.length; i++)
    {
      statOrder[i] = paramDataInputStream.readByte();
      orderDelta[i] = paramDataInputStream.readByte();
      stats[i] = paramDataInputStream.readInt();
    }

    refreshStats();

    GMidlet.launchCount = paramDataInputStream.readInt();
  }

  /**
   * Mirror of readParams. Changing the order in one without the other misreads every later field.
   */
  private static void writeParams(DataOutputStream paramDataOutputStream)
    throws IOException
  {
    paramDataOutputStream.writeBoolean(gameUnlocked);
    paramDataOutputStream.writeInt(bestLevel);
    paramDataOutputStream.writeInt(playerId);
    paramDataOutputStream.writeInt(bestScore);
    paramDataOutputStream.writeInt(score);
    for (int i = 0; i < upgradeCount; i++)
    {
      paramDataOutputStream.writeInt(levelStars[i]);
    }
    paramDataOutputStream.writeBoolean(musicEnabled);
    paramDataOutputStream.writeInt(difficulty);

    for (int i = 0; i < stats.length; i++)
    {
      paramDataOutputStream.writeByte(statOrder[i]);
      paramDataOutputStream.writeByte(orderDelta[i]);
      paramDataOutputStream.writeInt(stats[i]);
    }
    paramDataOutputStream.writeInt(GMidlet.launchCount);
  }

  private static void drawLoadingScreen(Graphics paramGraphics)
  {
    drawBackground(paramGraphics);
    if (dialogImage != null)
    {
      paramGraphics.drawImage(dialogImage, 64, 80, 3);
    }

    if (titleLabel != null)
    {
      titleLabel.draw(paramGraphics, 64, 140, 17);
    }
  }

  /**
   * Setup loads the fonts and menu images, all from pack 0 so the pack is read once, and starts a
   * 1000 ms wait. Each later frame subtracts its elapsed time, so at 75 ms per frame the wait
   * lasts about 14 frames. Then sound is initialized, music is enabled or disabled to match
   * soundEnabled, and the main menu opens.
   */
  private static void updateLoading(int paramInt)
  {
    if (subState == 0)
    {
      BitmapFont.loadImages(0);

      BitmapFont.loadImages(1);
      MenuLayout.images[1] = loadImage(4021, 8169, 0);
      GameConfig.menuImages[0] = loadImage(1550, 2034, 0);
      GameConfig.menuIcons[0] = loadImage(3584, 437, 0);

      titleLabel = new BitmapFont(StringTable.strings[51], 1);

      tileImage = loadImage(12190, 652, 0);
      sliderImage = loadImage(12842, 160, 0);
      panelImage = loadImage(13002, 169, 0);
      sideImage = loadImage(13171, 112, 0);
      darkBackdrop = loadImage(13283, 149, 0);
      backgroundImage = loadImage(25276, 4794, 0);
      selectionImage = loadImage(30070, 290, 0);
      dialogImage = loadImage(13432, 11844, 0);
      loadingDelay = 1000;

      needsRepaint = true;

      subState += 1;
      return;
    }

    loadingDelay -= paramInt;
    if (loadingDelay > 0)
    {
      return;
    }
    needsRepaint = true;

    SoundPlayer.initSound();

    if (soundEnabled) {
      SoundPlayer.enableMusic();
    } else {
      SoundPlayer.disableMusic();
    }
    dialogImage = null;

    setStateWithText(2, StringTable.strings[21], null);

    loadingDelay = 0;
  }

  /**
   * Replaces menuItems with font-0 labels for the given texts and puts the cursor at paramInt,
   * which is the menu's saved pick.
   */
  private static void setMenu(String[] paramArrayOfString, int paramInt)
  {
    if (menuItems != null)
    {
      for (int i = 0; i < menuItems.length; i++)
        menuItems[i] = null;
      menuItems = null;
    }

    menuItems = new BitmapFont[paramArrayOfString.length];

    for (int i = 0; i < menuItems.length; i++)
      menuItems[i] = new BitmapFont(paramArrayOfString[i], 0);
    menuIndex = paramInt;
  }

  /**
   * Up or '2' moves the cursor up and down or '8' moves it down, stopping at the ends rather than
   * wrapping. An out-of-range index, as after a shorter menu replaced a longer one, is reset to 0.
   */
  private static void updateMenuSelection()
  {
    if (menuItems == null) {
      return;
    }
    if ((menuIndex < 0) || (menuIndex >= menuItems.length)) {
      menuIndex = 0;
    }
    if ((keysPressed & (0x200 | 0x1)) != 0)
    {
      if (menuIndex > 0) {
        menuIndex -= 1;
        needsRepaint = true;
      }
    }
    else if ((keysPressed & (0x8000 | 0x2)) != 0)
    {
      if (menuIndex < menuItems.length - 1) {
        menuIndex += 1;
        needsRepaint = true;
      }
    }
  }

  private static void drawMenu(Graphics paramGraphics, int paramInt1, int paramInt2)
  {
    drawMenuItems(paramGraphics, paramInt1, paramInt2);
  }

  /**
   * Shows as many rows as fit between paramInt1 and paramInt2, centers the block, and scrolls so
   * the cursor stays near the middle. Example: six items of height 11 between 40 and 147 give
   * 12-pixel rows. 108 / 12 = 9 fits, capped at 6 items, and the block starts at 40 + (107 − 71) /
   * 2 = 58.
   */
  private static void drawMenuItems(Graphics paramGraphics, int paramInt1, int paramInt2)
  {
    if (menuItems == null) {
      return;
    }
    int i = menuItems[0].getHeight() + 1;
    int j = (paramInt2 - paramInt1 + 1) / i;
    if (j > menuItems.length) {
      j = menuItems.length;
    }
    int y = paramInt1 + (paramInt2 - paramInt1 - (i * j - 1) >> 1);
    // First visible item: half a window above the cursor, clamped so the window never runs past
    // the last item.
    int k = Math.max(0, menuIndex - (j >> 1));
    if (k + j >= menuItems.length) {
      k = menuItems.length - j;
    }
    int m = y + (menuIndex - k) * i;
    paramGraphics.setColor(3342336);
    int n = 0;
    if (selectionImage != null)
    {
      paramGraphics.drawImage(selectionImage, 0, m, 20);
      n = selectionImage.getHeight() / 2;
    }

    // Only the track row of level select gets left and right arrows, because its text cycles;
    // drawSelectorArrows draws nothing when its flag is false.
    if ((screenState == 6) && (menuIndex == 0))
      drawSelectorArrows(paramGraphics, menuItems[menuIndex].getWidth() + 4, m + Math.max(n, BitmapFont.lineHeights[0] >> 1), true);
    else {
      drawSelectorArrows(paramGraphics, menuItems[menuIndex].getWidth(), m + Math.max(n, BitmapFont.lineHeights[0] >> 1), false);
    }
    for (int i1 = 0; i1 < j; i1++)
    {
      menuItems[(i1 + k)].draw(paramGraphics, 64, y, 17);
      y += i;
    }

    drawScrollArrows(paramGraphics, k > 0, (k >= 0) && (k < menuItems.length - j));
  }

  /**
   * sliderImage is a strip of four equal frames. The left arrow shows frame 0, ending two pixels
   * left of a centered text of width paramInt1; the right arrow shows frame 1, starting two pixels
   * right of it. With width 40, the right arrow starts at x 86.
   */
  private static void drawSelectorArrows(Graphics paramGraphics, int paramInt1, int paramInt2, boolean paramBoolean)
  {
    if (!paramBoolean) {
      return;
    }
    int i = sliderImage.getWidth() / 4;
    int j = sliderImage.getHeight();
    int k = paramInt2 - (j >> 1);

    int m = 64 - (paramInt1 >> 1) - 2 - i;
    int n = 64 + (paramInt1 >> 1) + 2;

    paramGraphics.setClip(m, k, i, j);
    paramGraphics.drawImage(sliderImage, m - (paramBoolean ? 0 : i), k, 20);
    paramGraphics.setClip(n, k, i, j);
    paramGraphics.drawImage(sliderImage, n - (paramBoolean ? i : 0), k, 20);
    paramGraphics.setClip(0, 0, 128, 160);
  }

  /**
   * scrollArrow stacks an up arrow above a down arrow. The image is drawn once at the bottom, and
   * the clip selects the top half, the bottom half, or both.
   */
  private static void drawScrollArrows(Graphics paramGraphics, boolean paramBoolean1, boolean paramBoolean2)
  {
    if ((!paramBoolean1) && (!paramBoolean2)) {
      return;
    }
    if (scrollArrow == null) {
      return;
    }
    int i = scrollArrow.getWidth();

    int j = scrollArrow.getHeight() >> 1;

    paramGraphics.setClip(64 - (i >> 1), 160 - (paramBoolean1 ? j << 1 : j), i, (paramBoolean1) && (paramBoolean2) ? j << 1 : j);
    paramGraphics.drawImage(scrollArrow, 64, 160 - (j << 1), 17);
  }

  /**
   * Loads pack-1 images only where they are still null, so a call after releaseImages reloads just
   * what was dropped. The icon size maximums are recomputed on every call.
   */
  private static void loadAssets()
  {
    if (dialogImage == null)
      dialogImage = loadImage(0, 1645, 1);

    if (levelImages[0] == null)
    {
      levelImages[0] = loadImage(1645, 697, 1);
      levelImages[1] = loadImage(2342, 355, 1);
      levelImages[2] = loadImage(2697, 299, 1);
      levelImages[3] = loadImage(2996, 367, 1);
      levelImages[4] = loadImage(3363, 378, 1);
      levelImages[5] = loadImage(3741, 313, 1);
      levelImages[6] = loadImage(4054, 781, 1);
      levelImages[7] = loadImage(4835, 295, 1);

      for (int j = 0; j < levelImages.length; j++)
      {
        maxImageWidth = Math.max(maxImageWidth, levelImages[j].getWidth());
        maxImageHeight = Math.max(maxImageHeight, levelImages[j].getHeight());
      }
    }

    if (rankIcon == null)
      rankIcon = loadImage(5130, 655, 1);

    if (scrollArrow == null)
      scrollArrow = loadImage(5785, 140, 1);

    if (starIcon == null)
      starIcon = loadImage(5925, 137, 1);

    if (iconArray[0] == null)
      iconArray[0] = loadImage(6062, 451, 1);

    if (iconArray[1] == null)
      iconArray[1] = loadImage(6513, 273, 1);

    if (iconArray[2] == null)
      iconArray[2] = loadImage(6786, 359, 1);

    iconWidth = Math.max(iconArray[0].getWidth(), Math.max(iconArray[1].getWidth(), iconArray[2].getWidth()));

    iconHeight = Math.max(iconArray[0].getHeight(), Math.max(iconArray[1].getHeight(), iconArray[2].getHeight()));
  }

  /**
   * Drops the pack-1 images that loadAssets reloads on demand. The three icons stay loaded.
   */
  static void releaseImages()
  {
    starIcon = null;
    scrollArrow = null;
    rankIcon = null;
    for (int i = 0; i < levelImages.length; i++)
      levelImages[i] = null;
    dialogImage = null;

    System.gc();

    Thread.yield();
  }

  /**
   * Setup reloads the pack-1 images; the logo among them is needed by drawMenuWithLogo. Entry 0
   * opens level select once the tutorial has been finished, and the tutorial otherwise. menuIndex
   * is set to 0 after the state change, so level select opens on its track row.
   */
  private final void updateMainMenu()
  {
    if (subState == 0)
    {
      loadAssets();
      SoundPlayer.playSound(0);

      setMenu(mainMenuItems, mainMenuPick);

      needsRepaint = true;

      subState += 1;
      return;
    }

    updateMenuSelection();

    if ((keysPressed & 0x1090) != 0)
    {
      mainMenuPick = menuIndex;
      switch (mainMenuPick)
      {
      case 0:
        if (gameUnlocked)
        {
          setStateWithText(6, StringTable.strings[21], StringTable.strings[22]);
          menuIndex = 0;
          levelIndex = 0;
          break;
        }
        levelIndex = 0;
        setStateWithText(13, StringTable.strings[28], null);

        popupLabel = null;
        popupLabel = new BitmapFont(StringTable.strings[51], 1);
        break;
      case 1:
        setStateWithText(9, null, StringTable.strings[22]);
        break;
      case 2:
        setStateWithText(10, StringTable.strings[23], StringTable.strings[22]);
        break;
      case 3:
        setStateWithText(11, null, null);
        break;
      case 4:
        setStateWithText(22, null, StringTable.strings[22]);
        break;
      case 5:
        if (hasExtraLevels)
        {
          useWapUrl = false;

          setStateWithText(33, null, null);
          break;
        }
        setStateWithText(25, StringTable.strings[24], StringTable.strings[25]);
        break;
      case 6:
        setStateWithText(25, StringTable.strings[24], StringTable.strings[25]);
        break;
      }

      needsRepaint = true;
    }
  }

  /**
   * Rows are sound, music and difficulty. Moving the cursor rebuilds the labels through
   * refreshOptionLabels, which calls setMenu with optionsPick, so optionsPick is updated first.
   * Confirm toggles the row, and difficulty cycles 0, 1, 2, 0. Back saves, then returns to the
   * main menu, or to the pause menu when a state was saved.
   */
  private final void updateOptions()
  {
    if (subState == 0)
    {
      subState += 1;
      needsRepaint = true;
      SoundPlayer.playSound(0);

      optionsPick = 0;

      titleLabel = new BitmapFont(StringTable.strings[3], 0);

      refreshOptionLabels();
      return;
    }

    updateMenuSelection();
    // 0x8203 covers up, down, '2' and '8'.
    if ((keysPressed & 0x8203) != 0)
    {
      optionsPick = menuIndex;
      refreshOptionLabels();
    }

    if ((keysPressed & 0x1090) != 0)
    {
      optionsPick = menuIndex;
      switch (menuIndex)
      {
      case 0:
        soundEnabled = (!soundEnabled);

        if (soundEnabled)
        {
          SoundPlayer.enableMusic();
          SoundPlayer.playSound(0);
        }
        else {
          SoundPlayer.stopMusic();
          SoundPlayer.disableMusic();
        }
        break;
      case 1:
        musicEnabled = (!musicEnabled);
        break;
      case 2:
        difficulty += 1;
        if (difficulty >= 3) {
          difficulty = 0;
        }
        break;
      }
      refreshOptionLabels();
    }

    if ((keysPressed & 0x20) != 0)
    {
      saveRecords();
      if (savedState < 0)
      {
        setStateWithText(2, StringTable.strings[21], null);
        return;
      }
      SoundPlayer.stopMusic();

      setStateWithText(23, StringTable.strings[21], null);
    }
  }

  /**
   * Each label is a prefix followed by the "on" text (string 14) or the "off" text (string 15).
   * Difficulty uses strings 8, 9 and 10.
   */
  private void refreshOptionLabels()
  {
    settingsLabels[0] = (StringTable.strings[13] + StringTable.strings[(soundEnabled ? 14 : 15)]);

    settingsLabels[1] = (StringTable.strings[12] + StringTable.strings[(musicEnabled ? 14 : 15)]);

    settingsLabels[2] = (StringTable.strings[7] + StringTable.strings[(8 + difficulty)]);

    setMenu(settingsLabels, optionsPick);
    needsRepaint = true;
  }

  /**
   * Pages listItems by paramInt rows. Nothing happens when the whole list fits from the top. Up
   * moves one page back, clamped at 0; down moves one page forward only while the new first row is
   * still inside the list. With 12 rows and 5 per page the offsets are 0, 5 and 10.
   */
  private static void scrollList(BitmapFont[] paramArrayOfBitmapFont, int paramInt)
  {
    if (paramArrayOfBitmapFont == null) {
      return;
    }
    if ((scrollOffset == 0) && (scrollOffset + paramInt >= paramArrayOfBitmapFont.length)) {
      return;
    }
    if ((keysPressed & (0x200 | 0x1)) != 0)
    {
      scrollOffset -= paramInt;
      if (scrollOffset < 0) {
        scrollOffset = 0;
      }
      else {
        needsRepaint = true;
      }
    } else if ((keysPressed & (0x8000 | 0x2)) != 0)
    {
      if (scrollOffset + paramInt < paramArrayOfBitmapFont.length)
      {
        scrollOffset += paramInt;
        needsRepaint = true;
      }
    }
  }

  /**
   * With a page table, scrollOffset is a page number. The table holds each page's first line plus
   * the end, so {0, 2, 4, 5} has three pages with offsets 0 to 2. Without a table it falls back to
   * row paging on temporary labels built from the lines.
   */
  private static void scrollPages(String[] paramArrayOfString, int paramInt, int[] paramArrayOfInt)
  {
    if (paramArrayOfString == null) {
      return;
    }
    if (paramArrayOfInt == null)
    {
      BitmapFont[] arrayOfBitmapFont = new BitmapFont[paramArrayOfString.length];

      for (int i = 0; i < arrayOfBitmapFont.length; i++) {
        arrayOfBitmapFont[i] = new BitmapFont(paramArrayOfString[i], 1);
      }
      scrollList(arrayOfBitmapFont, paramInt);
    }
    else {
      if ((keysPressed & (0x200 | 0x1)) != 0)
      {
        scrollOffset -= 1;
        if (scrollOffset < 0) {
          scrollOffset = 0;
        }
        else {
          needsRepaint = true;
        }
      }
      else if ((keysPressed & (0x8000 | 0x2)) != 0)
      {
        scrollOffset += 1;
        if (scrollOffset >= paramArrayOfInt.length - 1) {
          scrollOffset = (paramArrayOfInt.length - 2);
        }
        else
          needsRepaint = true;
      }
    }
  }

  /**
   * Changes only the player's entry (0) and re-ranks. Negative amounts pay for purchases.
   */
  private static void addStats(int paramInt)
  {
    int[] arrayOfInt = new int[stats.length];
    arrayOfInt[0] = paramInt;

    applyStatDelta(arrayOfInt);
  }

  // Adds the deltas and re-sorts the ranking; orderDelta keeps how far each entry moved.
  private static void applyStatDelta(int[] paramArrayOfInt)
  {
    // Rejects a delta array whose length differs from stats. Example: from the defaults, adding
    // 60000 to the player moves entry 0 from rank 6 to rank 1 (orderDelta 5) and pushes entry 2
    // from rank 1 to rank 2 (orderDelta −1).
    if ((paramArrayOfInt == null) || (paramArrayOfInt.length != stats.length))
    {
      return;
    }

    for (byte b = 0; b < stats.length; b++)
    {
      stats[b] += paramArrayOfInt[b];
      // This first pass stores each entry's old rank.
      orderDelta[statOrder[b]] = b;
    }

    // Insertion sort by money, highest first. Ties keep their previous order, because only
    // strictly smaller entries move down.
    for (int i = 1; i < statOrder.length; i++)
    {
      byte b = statOrder[i];
      int k = i - 1;

      while ((k >= 0) && (stats[statOrder[k]] < stats[b]))
      {
        statOrder[(k + 1)] = statOrder[k];
        k--;
      }
      statOrder[(k + 1)] = b;
    }

    // Old rank minus new rank.
    for (byte b = 0; b < stats.length; b++)
    {
      orderDelta[statOrder[b]] -= b;
    }

    score = stats[0];
  }

  /**
   * Setup builds name, money and rank-number labels for the seven entries and computes the rows
   * per screen. Back returns to savedState and clears it. When savedState is 2, confirm offers the
   * reset dialog.
   */
  private final void updateRatings()
  {
    if (subState == 0)
    {
      clearListItems();
      loadAssets();

      int i = stats.length;
      statNameLabels = new BitmapFont[i];

      statValueLabels = new BitmapFont[i];

      for (int j = 0; j < i; j++)
      {
        statNameLabels[j] = new BitmapFont(StringTable.strings[(205 + j)], 1);

        statValueLabels[j] = new BitmapFont("" + stats[j], 1);
      }

      titleLabel = new BitmapFont(StringTable.strings[2], 0);

      listItems = new BitmapFont[i];

      for (int j = 0; j < listItems.length; j++)
      {
        listItems[j] = new BitmapFont("" + (j + 1), 1);
      }

      scrollOffset = 0;

      int k = 8 + BitmapFont.lineHeight(0);
      // Rows fit between the header (8 + one font-0 line) and the soft-key row, and each row is
      // rankIcon's height + 5 pixels.
      visibleRows = (160 - lineHeight - 2 - k + 1) / (rankIcon.getHeight() + 4 + 1);

      setSoftKeys(savedState == 2 ? StringTable.strings[30] : null, StringTable.strings[22]);
      subState += 1;
      return;
    }

    scrollList(listItems, visibleRows);

    if ((keysPressed & 0x20) != 0)
    {
      System.out.println("saveState = " + savedState);

      clearListItems();
      setStateWithText(savedState, null, null);
      savedState = -1;
    }

    if ((savedState == 2) && ((keysPressed & 0x1090) != 0))
    {
      clearListItems();
      setStateWithText(34, StringTable.strings[24], StringTable.strings[25]);
    }
  }

  /**
   * Draws one row per rank. Each row has a red bar (brighter for the top three), the rank number,
   * and the entry's icon cut from rankIcon, framed yellow for the player. A half of starIcon
   * follows when the entry's rank changed, then its name and money.
   */
  private void drawRatingsScreen(Graphics paramGraphics)
  {
    drawTitledBackground(paramGraphics);

    int j = 8 + BitmapFont.lineHeight(0);
    int k = 160 - lineHeight - 2;
    int m = rankIcon.getHeight() + 4 + 1;
    visibleRows = ((k - j + 1) / m);

    int n = rankIcon.getHeight();
    int i1 = starIcon.getWidth() / 2;
    int i2 = starIcon.getHeight();

    int i3 = 0;
    for (int i4 = scrollOffset; (i4 < listItems.length) && (i3 < visibleRows); i4++)
    {
      paramGraphics.setClip(0, 0, 128, 160);

      int i5 = j + m * i3;

      paramGraphics.setColor(i4 < 3 ? 14680064 : 11468800);
      paramGraphics.fillRect(5, i5, 118, m - 1);

      byte b = statOrder[i4];

      int i7 = i5 + (m - BitmapFont.lineHeight(1)) / 2;
      listItems[i4].draw(paramGraphics, 10, i7, 20);

      int i8 = 5 + (5 + n / 2);
      int i9 = i5 + (m - n) / 2;
      paramGraphics.setColor(b == 0 ? 16776960 : 16777215);
      paramGraphics.drawRect(i8 - 1, i9 - 1, n + 1, n + 1);
      paramGraphics.setClip(i8, i9, n, n);
      // rankIcon is a strip of square frames indexed by entry; shifting it left by b frames makes
      // the clip show entry b.
      paramGraphics.drawImage(rankIcon, i8 - b * n, i9, 20);

      int i10 = i8 + (n + 5);
      int i11 = i9 + (n - i2) / 2;

      if (orderDelta[statOrder[i4]] != 0)
      {
        paramGraphics.setClip(i10, i11, i1, i2);
        // Shows the left half of starIcon for an entry that moved up and the right half for one
        // that moved down.
        paramGraphics.drawImage(starIcon, i10 - (orderDelta[statOrder[i4]] < 0 ? i1 : 0), i11, 20);
      }

      paramGraphics.setClip(0, 0, 128, 160);
      statNameLabels[statOrder[i4]].draw(paramGraphics, i10 + 10, i7, 20);
      statValueLabels[statOrder[i4]].draw(paramGraphics, 118, i7, 24);

      i3++;
    }

    drawScrollArrows(paramGraphics, scrollOffset > 0, (scrollOffset >= 0) && (scrollOffset < listItems.length - visibleRows));

    paramGraphics.setClip(0, 0, 128, 160);
  }

  /**
   * Step 0 shows money and best score. Step 1 waits for confirm (name entry) or back. Step 2 edits
   * the six-letter name and, on confirm, starts the upload thread. Step 3 polls the thread and
   * parses the reply. Step 4 shows an error. Step 5 shows the top list, where confirm starts over.
   */
  private final void updateOnlineScores(int paramInt)
  {
    String localObject1;
    switch (subState)
    {
    case 0:
      setScreenWrapped(StringTable.strings[213], StringTable.strings[214] + " " + score + "\n\n" + StringTable.strings[215] + " " + bestScore);

      setSoftKeys(StringTable.strings[218], StringTable.strings[22]);
      subState += 1;

      needsRepaint = true;
      return;
    case 1:
      scrollList(listItems, visibleRows);

      if ((keysPressed & 0x1090) != 0)
      {
        nameHeader = new BitmapFont(StringTable.strings[216], 1);
        nameLabel = new BitmapFont(playerName, 0);
        nameHint = new BitmapFont(StringTable.strings[217], 1);
        nameScore = new BitmapFont("" + score, 1);

        setSoftKeys(StringTable.strings[27], StringTable.strings[22]);
        subState += 1;
      }

      if ((keysPressed & 0x20) != 0)
      {
        clearListItems();
        setStateWithText(9, StringTable.strings[21], null);
        return;
      }

      break;
    case 2:
      // Nothing held: auto-repeat resets, so the next press acts at once and the delay starts
      // again at 300 ms.
      if ((keysPressed == 0) && (keysHeld == 0))
      {
        holdTime = 0;
        repeatDelay = 300;
        return;
      }
      holdTime += paramInt;

      if ((keysPressed & (0x4 | 0x800)) != 0)
      {
        nameCursor -= 1;
        if (nameCursor < 0) {
          nameCursor = (playerName.length() - 1);
        }
      }
      if ((keysPressed & (0x8 | 0x2000)) != 0)
      {
        nameCursor += 1;
        if (nameCursor > playerName.length() - 1) {
          nameCursor = 0;
        }
      }
      // Up or '2' steps the letter backward, either on a new press or after a hold longer than
      // repeatDelay. Each repeat shortens the delay by 20 ms down to 100, so it goes 300, 280 and
      // so on to 100 after ten repeats.
      if (((keysPressed & (0x200 | 0x1)) != 0) || (((keysHeld & (0x200 | 0x1)) != 0) && (holdTime > repeatDelay)))
      {
        char[] arrayOfChar = playerName.toCharArray();
        arrayOfChar[nameCursor] = BitmapFont.prevChar(arrayOfChar[nameCursor]);
        playerName = new String(arrayOfChar);
        nameLabel.setText(playerName);
        holdTime = 0;
        if (repeatDelay > 100) {
          repeatDelay -= 20;
        }
      }
      else if (((keysPressed & (0x8000 | 0x2)) != 0) || (((keysHeld & (0x8000 | 0x2)) != 0) && (holdTime > repeatDelay)))
      {
        char[] arrayOfChar = playerName.toCharArray();
        arrayOfChar[nameCursor] = BitmapFont.nextChar(arrayOfChar[nameCursor]);
        playerName = new String(arrayOfChar);
        nameLabel.setText(playerName);
        holdTime = 0;
        if (repeatDelay > 100) {
          repeatDelay -= 20;
        }
      }
      if ((keysPressed & 0x1090) != 0)
      {
        clearListItems();
        setScreenWrapped(StringTable.strings[219], StringTable.strings[221]);
        setSoftKeys(null, StringTable.strings[222]);

        // The request carries the player id, the URL-encoded name and the money. networkBusy stops
        // a hide during the request from setting interrupted.
        localObject1 = "http://scores.example/script/getstat.php?" + "id=" + playerId;

        localObject1 = localObject1 + "&name=" + UrlEncoder.urlEncode(playerName);

        localObject1 = localObject1 + "&score=" + score;

        networkBusy = true;
        networkThread = new NetworkRequest(localObject1);
        networkThread.start();

        subState += 1;
      }

      if ((keysPressed & 0x20) != 0)
      {
        clearListItems();
        setStateWithText(9, StringTable.strings[21], null);
      }

      needsRepaint = true;
      return;
    case 3:
      needsRepaint = true;
      // Back while the request runs drops the thread reference and leaves for the records menu.
      if (networkThread.isAlive())
      {
        Thread.yield();
        if ((keysPressed & 0x20) != 0)
        {
          networkThread = null;
          networkBusy = false;
          clearListItems();

          setStateWithText(9, StringTable.strings[21], null);
          return;
        }
        break;
      }

      networkBusy = false;
      if ((networkThread != null) && (!networkThread.hasFailed()))
      {
        localObject1 = networkThread.getResult();
        String str1 = "";
        String str2 = "";
        String[] arrayOfString1 = new String[10];
        String[] arrayOfString2 = new String[10];
        boolean failed = true;

        // reply: GAZILA03STAT~id~best~name~score~...
        try
        {
          // After the prefix, the text 12~3400~AAA~5000~BBB~4000~ yields id 12, best 3400 and two
          // name/score pairs. The loop stops when the '~' after the last score is the final one,
          // so every field needs a trailing '~'. Ten pairs fit; a missing '~' or an eleventh pair
          // throws, and the reply counts as failed.
          if (localObject1.startsWith("GAZILA03STAT~"))
          {
            int j = "GAZILA03STAT~".length();
            int k = localObject1.indexOf('~', j);
            str1 = localObject1.substring(j, k);

            j = k + 1;
            k = localObject1.indexOf('~', j);
            str2 = localObject1.substring(j, k);

            int i1 = 0;
            do
            {
              j = k + 1;
              int n = localObject1.indexOf('~', j);
              arrayOfString1[i1] = localObject1.substring(j, n);

              j = n + 1;
              k = localObject1.indexOf('~', j);
              arrayOfString2[i1] = localObject1.substring(j, k);
              i1++;
            }
            while (localObject1.lastIndexOf('~', localObject1.length() - 1) > k);

            bestScore = Integer.parseInt(str2);
            playerId = Integer.parseInt(str1);
            failed = false;
          }
        }
        catch (Exception localException1) {
        }
        clearListItems();
        if (!failed)
        {
          // The id and best score were parsed with the whole reply. A non-numeric field fails
          // the reply, which shows the error text.
          setScreenWrapped(StringTable.strings[213], StringTable.strings[214] + "\n" + StringTable.strings[215] + " " + str2);

          setHighScores(arrayOfString1, arrayOfString2);
          setSoftKeys(StringTable.strings[27], StringTable.strings[222]);
          // Success jumps two steps, to the list at step 5; failures go to step 4.
          subState += 2;
        }
        else
        {
          setScreenWrapped(StringTable.strings[220], StringTable.strings[224]);
          subState += 1;
        }
      }
      else
      {
        clearListItems();
        setScreenWrapped(StringTable.strings[223], StringTable.strings[224]);
        subState += 1;
      }
      networkThread = null;
      return;
    case 4:
      needsRepaint = true;
      scrollList(listItems, visibleRows);
      if ((keysPressed & 0x20) != 0)
      {
        clearListItems();
        setStateWithText(9, StringTable.strings[21], null);
        return;
      }
      break;
    case 5:
      needsRepaint = true;
      scrollList(listItems, visibleRows);
      if ((keysPressed & 0x20) != 0)
      {
        clearListItems();
        setStateWithText(9, StringTable.strings[21], null);
      }

      if ((keysPressed & 0x1090) != 0)
      {
        subState = 0;
      }

      break;
    }
  }

  /**
   * Builds ten slots and fills them in order until the first null name, leaving later slots null.
   * The list drawers skip null slots.
   */
  private static void setHighScores(String[] paramArrayOfString1, String[] paramArrayOfString2)
  {
    listItems = new BitmapFont[10];

    for (int i = 0; i < listItems.length && paramArrayOfString1[i] != null; i++)
    {
      listItems[i] = new BitmapFont("" + (i + 1) + ".  " + paramArrayOfString1[i] + "   : " + paramArrayOfString2[i], 1);
    }
  }

  private void drawOnlineScoresScreen(Graphics paramGraphics)
  {
    switch (subState)
    {
    case 1:
      drawTextScreen(paramGraphics);
      return;
    case 2:
      drawNameEntry(paramGraphics);
      return;
    case 3:
    case 4:
      drawTextScreen(paramGraphics);
      return;
    case 5:
      drawHighScoreList(paramGraphics);
      break;
    }
  }

  /**
   * Spreads the visible rows evenly between the header and y 147 − topMargin, centers a short
   * list, and draws a red divider above every row except the first.
   */
  private void drawHighScoreList(Graphics paramGraphics)
  {
    if (listItems == null) {
      return;
    }
    if (listItems[0] == null) {
      return;
    }
    drawTitledBackground(paramGraphics);

    int i = 4 + 2 * topMargin;

    int j = 147 - topMargin;

    int k = listItems[0].getHeight() + 3;

    if (visibleRows == 0) {
      visibleRows = (j - i + 3) / k;
    }
    int l = (j - i + 3) / visibleRows;

    int y = i + (j - i - visibleRows * l + 3 >> 1);

    if (listItems.length < visibleRows) {
      y += (visibleRows - listItems.length) * l / 2;
    }
    int i1 = 0;
    for (int i2 = scrollOffset; (i2 < listItems.length) && (i1 < visibleRows); i2++)
    {
      if (listItems[i2] != null)
        listItems[i2].draw(paramGraphics, 64, y, 17);
      if (i1 > 0)
      {
        paramGraphics.setColor(14680064);
        paramGraphics.fillRect(10, y - 3 + 1, 108, 1);
      }
      y += l;
      i1++;
    }

    drawScrollArrows(paramGraphics, scrollOffset > 0, (scrollOffset >= 0) && (scrollOffset < listItems.length - visibleRows));
  }

  /**
   * Draws six boxes, each as wide as the character the code measures in font 0. They start at x 64
   * − 3 × that width and step by width + 4, and the box at nameCursor is outlined white. With a
   * width of 10 the boxes start at 34, 48, 62, 76, 90 and 104.
   */
  private void drawNameEntry(Graphics paramGraphics)
  {
    drawTitledBackground(paramGraphics);

    int i = BitmapFont.lineHeight(0) + 2;

    int k = BitmapFont.charWidth('\u0429', 0);

    int m = 64 - k * 3;

    nameHeader.draw(paramGraphics, 63, 40, 33);
    for (int i1 = 0; i1 < 6; i1++)
    {
      paramGraphics.setColor(11468800);
      paramGraphics.fillRect(m - 1, 39, k + 2, i + 2);
      paramGraphics.setColor(i1 == nameCursor ? 16777215 : 0);
      paramGraphics.drawRect(m - 1, 39, k + 2, i + 2);
      nameLabel.draw(paramGraphics, i1, m + k / 2, 40, 17);

      m += k + 4;
    }

    nameHint.draw(paramGraphics, 63, 60, 17);

    nameScore.draw(paramGraphics, 63, 40 + i + 20, 17);
  }

  private void drawRecordsMenuScreen(Graphics paramGraphics)
  {
    drawMenuScreen(paramGraphics);
  }

  /**
   * Opening the rating table or online scores sets savedState to 9, so their back key returns
   * here. Back from this menu clears savedState.
   */
  private final void updateRecordsMenu()
  {
    if (subState == 0)
    {
      SoundPlayer.playSound(0);

      setSoftKeys(null, StringTable.strings[22]);

      setMenu(recordsMenuItems, recordsMenuPick);

      titleLabel = new BitmapFont(StringTable.strings[2], 0);

      needsRepaint = true;

      subState += 1;
      return;
    }

    updateMenuSelection();
    if ((keysPressed & 0x1090) != 0)
    {
      recordsMenuPick = menuIndex;
      switch (recordsMenuPick)
      {
      case 0:
        setStateWithText(14, null, StringTable.strings[22]);
        break;
      case 1:
        setStateWithText(15, null, StringTable.strings[22]);
        break;
      }
      savedState = 9;
      needsRepaint = true;
    }

    if ((keysPressed & 0x20) != 0)
    {
      clearSavedState();
      setStateWithText(2, StringTable.strings[21], null);
    }
  }

  /**
   * Confirm restores the starting money and ranking and removes every owned garage option. It then
   * recomputes bars and rating, sets the unlocked track back to the first, saves, and shows the
   * table again.
   */
  private static void updateResetRatings()
  {
    if (subState == 0)
    {
      setScreenWrapped(StringTable.strings[52], StringTable.strings[50]);
      needsRepaint = true;
      subState += 1;
      return;
    }

    scrollList(listItems, visibleRows);
    if ((keysPressed & 0x20) != 0)
    {
      clearListItems();
      setStateWithText(14, null, StringTable.strings[22]);
    }
    if ((keysPressed & 0x1090) != 0)
    {
      clearListItems();
      for (int i = 0; i < initialStats.length; i++)
      {
        stats[i] = initialStats[i];
        statOrder[i] = defaultOrder[i];
        orderDelta[i] = 0;
      }
      for (int i = 0; i < upgradeCount; i++)
      {
        levelStars[i] = 0;
      }
      refreshStats();
      bestLevel = 0;
      score = stats[0];
      saveRecords();
      setStateWithText(14, null, StringTable.strings[22]);
    }
  }

  private void drawResetRatingsScreen(Graphics paramGraphics)
  {
    drawTextScreen(paramGraphics);
  }

  private void drawAboutScreen(Graphics paramGraphics)
  {
    drawTextScreen(paramGraphics);
    if (debugMode)
    {
      paramGraphics.setColor(14680064);
      paramGraphics.drawRect(5, 5, 118, 150);
      paramGraphics.drawString(StringTable.strings[58], 0, 0, 20);
    }
  }

  private static void updateAbout()
  {
    if (subState == 0)
    {
      String str = StringTable.strings[54] + "\n" + StringTable.strings[55] + GMidlet.version + "\n" + StringTable.strings[57];
      setScreenWrapped(StringTable.strings[11], str);
      setSoftKeys(null, StringTable.strings[22]);
      subState += 1;
      return;
    }
    scrollList(listItems, visibleRows);
    if ((keysPressed & 0x20) != 0)
    {
      clearListItems();
      setStateWithText(2, StringTable.strings[21], null);
    }
  }

  private static void initStatIcons()
  {
    statBarLabels = new BitmapFont[3];
    statBarLabels[0] = new BitmapFont(StringTable.strings[108], 1);
    statBarLabels[1] = new BitmapFont(StringTable.strings[109], 1);
    statBarLabels[2] = new BitmapFont(StringTable.strings[110], 1);
  }

  /**
   * Clears the level-select labels and the shared list before leaving that screen.
   */
  private static void releaseMenuLabels()
  {
    titleLabel = null;
    popupLabel = null;

    ratingLabel = clearLabel(ratingLabel);
    ratingValueLabel = clearLabel(ratingValueLabel);
    totalLabel = clearLabel(totalLabel);
    totalValueLabel = clearLabel(totalValueLabel);

    statBarLabels = clearLabels(statBarLabels);
    clearListItems();

    System.gc();

    Thread.yield();
  }

  /**
   * On the track row, left or '4' and right or '6' cycle levelIndex 0 to 7 with wrap-around and
   * rebuild its label from string 151 + index. Setup saves and restores menuIndex, because setMenu
   * would otherwise move the cursor to levelMenuPick. Confirm on the track row plays an unlocked
   * track, offers to buy the next one, or prices track 7; confirm on the second row opens the
   * garage.
   */
  private final void updateLevelSelect()
  {
    int i = menuIndex;
    if (subState == 0)
    {
      initStatIcons();

      computeRating();

      ratingLabel = new BitmapFont(StringTable.strings[73], 1);
      ratingValueLabel = new BitmapFont("" + rating, 1);
      totalLabel = new BitmapFont(StringTable.strings[74], 1);
      totalValueLabel = new BitmapFont("" + stats[0], 1);

      levelMenuItems[0] = StringTable.strings[(151 + levelIndex)];

      setMenu(levelMenuItems, levelMenuPick);
      menuIndex = i;

      updateLevelInfo();

      subState += 1;
      needsRepaint = true;

      if ((soundEnabled) && (!SoundPlayer.isPlaying(0)))
        SoundPlayer.playSound(0);
      return;
    }

    updateMenuSelection();
    if (menuIndex == 0)
    {
      if ((keysPressed & (0x8 | 0x2000)) != 0)
      {
        levelIndex += 1;
        if (levelIndex >= 8) {
          levelIndex = 0;
        }
        levelMenuItems[0] = StringTable.strings[(151 + levelIndex)];

        setMenu(levelMenuItems, levelMenuPick);

        needsRepaint = true;
      }

      if ((keysPressed & (0x4 | 0x800)) != 0)
      {
        levelIndex -= 1;
        if (levelIndex < 0) {
          levelIndex = 7;
        }
        levelMenuItems[0] = StringTable.strings[(151 + levelIndex)];

        setMenu(levelMenuItems, levelMenuPick);

        needsRepaint = true;
      }
    }
    else if (i != menuIndex)
    {
      needsRepaint = true;
    }

    if (needsRepaint)
      updateLevelInfo();
    if ((keysPressed & 0x20) != 0)
    {
      releaseMenuLabels();
      setStateWithText(2, StringTable.strings[21], null);
    }
    if ((keysPressed & 0x1090) != 0)
    {
      switch (menuIndex)
      {
      case 0:
        if (levelIndex == 7)
        {
          // Track 7 price and payout. For rating 50 at difficulty 0: cost 50 × 100 × 1 = 5000 and
          // reward 5000 × 4 / 3 = 6666. At difficulty 2: cost 15000 and reward 30000. The buy
          // screen shows its confirm label only when the player can pay.
          cost = rating * scoreThresholds[levelIndex] * (difficulty + 1);

          reward = cost * (4 + difficulty) / 3;

          setStateWithText(29, cost > stats[0] ? null : StringTable.strings[32], StringTable.strings[22]);

          buyReturnState = 6;
          break;
        }
        if (levelIndex <= bestLevel)
        {
          releaseMenuLabels();
          setStateWithText(3, StringTable.strings[21], null);

          popupLabel = null;
          popupLabel = new BitmapFont(StringTable.strings[51], 1);
          break;
        }
        // Only the track right after bestLevel can be bought, and only with enough money;
        // otherwise confirm does nothing.
        if ((levelIndex <= bestLevel + 1) && (stats[0] >= scoreThresholds[levelIndex]))
        {
          buyReturnState = 6;

          setStateWithText(29, StringTable.strings[29], StringTable.strings[22]);
        }
        break;
      case 1:
        setStateWithText(28, null, StringTable.strings[22]);
        break;
      }

      needsRepaint = true;
    }
  }

  /**
   * Sets the info text and soft keys for the highlighted row. The cases are: the garage row; a
   * track two or more past bestLevel (locked, no confirm); the next track (locked, with its price
   * and a buy key if affordable); and a playable track or track 7 (its description with the play
   * key). Example: with bestLevel 1, track 2 shows the 3000 unlock price.
   */
  private static void updateLevelInfo()
  {
    if (menuIndex == 1)
    {
      setScreenWrapped(StringTable.strings[1], StringTable.strings[167]);
      setSoftKeys(StringTable.strings[21], StringTable.strings[22]);
      return;
    }
    if (levelIndex != 7)
    {
      if (levelIndex > bestLevel + 1)
      {
        setScreenWrapped(StringTable.strings[1], StringTable.strings[111]);
        setSoftKeys(null, StringTable.strings[22]);
        return;
      }
      if (levelIndex > bestLevel)
      {
        setScreenWrapped(StringTable.strings[1], StringTable.strings[111] + StringTable.strings[112] + scoreThresholds[levelIndex]);
        if (stats[0] >= scoreThresholds[levelIndex])
        {
          setSoftKeys(StringTable.strings[29], StringTable.strings[22]);
          return;
        }
        setSoftKeys(null, StringTable.strings[22]);
        return;
      }
    }
    setScreenWrapped(StringTable.strings[1], StringTable.strings[(159 + levelIndex)]);
    setSoftKeys(StringTable.strings[21], StringTable.strings[22]);
  }

  /**
   * Wraps the help text to 123 pixels in font 1, computes how many lines fit below the header, and
   * paginates using the seven pictures in tileImage. Back drops the lines and the page table and
   * returns to the help menu.
   */
  private static void updateHelpText()
  {
    if (subState == 0)
    {
      setSoftKeys(null, StringTable.strings[22]);
      helpLines = wrapText(StringTable.strings[53], 123, 1);
      titleLabel = new BitmapFont(StringTable.strings[4], 0);
      int i = 8 + BitmapFont.lineHeight(0);
      visibleRows = (160 - lineHeight - 2 - i + 1) / (BitmapFont.lineHeight(1) + 1);
      helpPages = paginate(helpLines, tileImage, 7, 1, visibleRows);
      subState += 1;
      scrollOffset = 0;
      needsRepaint = true;
      return;
    }
    scrollPages(helpLines, visibleRows, helpPages);
    if ((keysPressed & 0x20) != 0)
    {
      helpLines = null;
      helpPages = null;
      setStateWithText(11, null, null);
    }
  }

  // Splits text lines into pages; a line "#n" stands for picture n, which takes several lines.
  private static int[] paginate(String[] paramArrayOfString, Image paramImage, int paramInt1, int paramInt2, int paramInt3)
  {
    // k counts lines used on the current page and m the lines a picture on this line takes (its
    // height in lines, rounded up). n counts picture lines already on the page and i1 the picture
    // entries on it. Each page start is the previous start plus that page's text lines plus its
    // picture entries. Example with 4 rows and the lines t, t, #0 (3 lines tall), t, t: the result
    // is {0, 2, 4, 5}.
    if ((paramImage != null) && (paramArrayOfString != null))
    {
      int[] arrayOfInt1 = new int[paramArrayOfString.length];
      for (int i = 0; i < arrayOfInt1.length; i++) {
        arrayOfInt1[i] = -1;
      }
      int j = 0;
      arrayOfInt1[0] = 0;
      int k = 0;
      int m = 0;
      int n = 0;
      int i1 = 0;
      for (int i2 = 0; i2 < paramArrayOfString.length; i2++)
      {
        if ((paramArrayOfString[i2] != null) && (paramArrayOfString[i2].length() > 0))
        {
          if (paramArrayOfString[i2].charAt(0) == '#')
          {
            // Only the single digit after '#' is read; a non-digit throws NumberFormatException to
            // the caller.
            int i3 = Integer.parseInt(paramArrayOfString[i2].substring(1, 2));
            if ((i3 >= 0) && (i3 < paramInt1))
            {
              if (paramImage != null)
              {
                m = paramImage.getHeight() / BitmapFont.lineHeight(paramInt2);
                if (paramImage.getHeight() % BitmapFont.lineHeight(paramInt2) > 0) {
                  m++;
                }
                i1++;
              }
              else {
                k++;
              }
            }
            else {
              k++;
            }
          }
          else {
            k++;
          }
        }
        k += m;
        // Page filled exactly: the next page starts after this line.
        if (k == paramInt3)
        {
          arrayOfInt1[(j + 1)] = (k - m - n + arrayOfInt1[j] + i1);
          j++;
          k = 0;
          n = 0;
          m = 0;
          i1 = 0;
        }
        // Only a picture can overflow, because text lines add one at a time and an exact fill
        // closes the page first. The picture moves whole to the next page, which starts at it with
        // its lines already counted.
        if (k > paramInt3)
        {
          arrayOfInt1[(j + 1)] = (k - m - n + arrayOfInt1[j] + (i1 - 1));
          j++;
          n = m;
          k = m;
          m = 0;
          i1 = 1;
        }
        // Last line on a partly filled page: the end marker becomes the line count.
        if ((k < paramInt3) && (i2 == paramArrayOfString.length - 1))
        {
          if (arrayOfInt1[j] < paramArrayOfString.length) {
            arrayOfInt1[(j + 1)] = paramArrayOfString.length;
          }
          k = 0;
          i1 = 0;
        }
        n += m;
        m = 0;
      }
      // Keeps only the filled entries: the page starts plus the end marker.
      int i4 = 0;
      for (int i5 = 0; i5 < arrayOfInt1.length; i5++)
      {
        if (arrayOfInt1[i5] == -1)
        {
          i4 = i5;
          break;
        }
      }
      int[] arrayOfInt2 = new int[i4];
      for (int i6 = 0; i6 < arrayOfInt2.length; i6++) {
        arrayOfInt2[i6] = arrayOfInt1[i6];
      }
      return arrayOfInt2;
    }
    return null;
  }

  private final void drawMainMenuScreen(Graphics paramGraphics)
  {
    drawMenuWithLogo(paramGraphics);
  }

  /**
   * Stacks three stat bars, the rating, the money, the two-row menu, and an info box that fills
   * the space above the soft keys. The info box is filled red while the highlighted track is still
   * locked.
   */
  private final void drawLevelSelectScreen(Graphics paramGraphics)
  {
    drawBackdrop(paramGraphics, false);
    drawHeaderLine(paramGraphics);
    int i = 4 + topMargin + 4;
    for (int j = 0; j < 3; j++)
    {
      statBarLabels[j].draw(paramGraphics, 5, i, 20);
      for (int k = 0; k < 5; k++)
      {
        paramGraphics.setColor(14680064);
        paramGraphics.drawRect(123 - (k + 1) * 8, i + 2, 6, 5);
        paramGraphics.setColor(16777215);
        paramGraphics.drawRect(123 - (k + 1) * 8 + 1, i + 2 + 1, 4, 3);
        // Filled cells grow from the left: a bar value of 2 fills the cells at x 84 and 92.
        if (statBars[j] - 1 >= k)
        {
          paramGraphics.setColor(16777215);
          paramGraphics.fillRect(123 - (5 - k) * 8 + 1, i + 2 + 1, 4, 3);
        }
      }
      i += BitmapFont.lineHeights[1];
    }
    ratingLabel.draw(paramGraphics, 5, i, 20);
    ratingValueLabel.draw(paramGraphics, 123, i, 24);
    int j = i + BitmapFont.lineHeights[1];
    paramGraphics.setColor(11468800);
    paramGraphics.fillRect(5, j, 118, 3);
    paramGraphics.setColor(16777215);
    paramGraphics.fillRect(5, j + 1, 118, 1);
    j += 4;
    totalLabel.draw(paramGraphics, 5, j, 20);
    totalValueLabel.draw(paramGraphics, 123, j, 24);
    int k = j + BitmapFont.lineHeights[1];
    paramGraphics.setColor(11468800);
    paramGraphics.fillRect(5, k, 118, 3);
    paramGraphics.setColor(16777215);
    paramGraphics.fillRect(5, k + 1, 118, 1);
    k += 4;
    int m = k + menuItems.length * (menuItems[0].getHeight() + 1);
    drawMenu(paramGraphics, k, m);
    int n = 162 - BitmapFont.lineHeights[1] - m;
    paramGraphics.setClip(0, 0, 128, 160);
    paramGraphics.setColor(14680064);
    if ((menuIndex == 0) && (levelIndex > bestLevel) && (levelIndex != 7)) {
      paramGraphics.fillRect(0, m + 2, 127, n - 2);
    } else {
      paramGraphics.drawRect(0, m + 2, 127, n - 2);
    }
    if (listItems != null) {
      drawItemList(paramGraphics, 64, m + (n >> 1) - listItems.length * (BitmapFont.lineHeight(1) + 1) / 2,
        m + (n >> 1) + listItems.length * (BitmapFont.lineHeight(1) + 1) / 2, 1);
    }
  }

  /**
   * Entry 0 shows the help pages; entry 1 starts the tutorial on track 0.
   */
  private final void updateHelpMenu()
  {
    if (subState == 0)
    {
      SoundPlayer.playSound(0);

      setSoftKeys(StringTable.strings[21], StringTable.strings[22]);

      setMenu(helpMenuItems, helpMenuPick);

      titleLabel = new BitmapFont(StringTable.strings[4], 0);

      needsRepaint = true;

      subState += 1;
      return;
    }

    updateMenuSelection();
    if ((keysPressed & 0x1090) != 0)
    {
      helpMenuPick = menuIndex;
      switch (helpMenuPick)
      {
      case 0:
        setStateWithText(12, StringTable.strings[21], StringTable.strings[22]);
        break;
      case 1:
        levelIndex = 0;
        setStateWithText(13, StringTable.strings[28], null);

        popupLabel = null;
        popupLabel = new BitmapFont(StringTable.strings[51], 1);
        break;
      }

      needsRepaint = true;
    }

    if ((keysPressed & 0x20) != 0)
      setStateWithText(2, StringTable.strings[21], null);
  }

  private final void drawHelpMenuScreen(Graphics paramGraphics)
  {
    drawMenuScreen(paramGraphics);
  }

  private final void drawHelpTextScreen(Graphics paramGraphics)
  {
    if (subState == 0) {
      return;
    }
    drawBackdrop(paramGraphics, false);
    drawHeaderLine(paramGraphics);
    int i = 8 + BitmapFont.lineHeight(0);
    drawPagedText(paramGraphics, helpLines, 64, i, 17, 1, helpPages, 7);
    drawScrollArrows(paramGraphics, scrollOffset > 0, scrollOffset < helpPages.length - 2);
  }

  /**
   * With a page table, draws the lines of page scrollOffset. A "#n" line draws frame n of
   * tileImage, a strip of paramInt5 frames, centered, and advances by as many lines as the picture
   * is tall, rounded up, to match paginate. Without a table, it rebuilds listItems and draws them
   * as a plain list.
   */
  private static void drawPagedText(Graphics paramGraphics, String[] paramArrayOfString, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int[] paramArrayOfInt, int paramInt5)
  {
    Image localImage = tileImage;
    paramGraphics.setClip(0, 0, 128, 160);
    BitmapFont localBitmapFont = new BitmapFont("", paramInt4);
    if (paramArrayOfInt == null)
    {
      if (listItems != null)
      {
        for (int i = 0; i < listItems.length; i++) {
          listItems[i] = null;
        }
        listItems = null;
      }
      listItems = new BitmapFont[paramArrayOfString.length];
      for (int i = 0; i < paramArrayOfString.length; i++) {
        listItems[i] = new BitmapFont(paramArrayOfString[i], BitmapFont.lineHeight(paramInt4));
      }
      drawItemList(paramGraphics, paramInt1, paramInt2, 147, paramInt3);
    }
    else
    {
      for (int i = paramArrayOfInt[scrollOffset]; i < paramArrayOfInt[(scrollOffset + 1)]; i++)
      {
        if ((i >= 0) && (i < paramArrayOfString.length) && (paramArrayOfString[i] != null) && (paramArrayOfString[i].length() > 0))
        {
          if (paramArrayOfString[i].charAt(0) == '#')
          {
            int j = Integer.parseInt(paramArrayOfString[i].substring(1, 2));
            if ((localImage != null) && (j >= 0) && (j < paramInt5))
            {
              int k = localImage.getWidth() / paramInt5;
              paramGraphics.setClip(64 - (k >> 1), paramInt2, k, localImage.getHeight());
              paramGraphics.drawImage(localImage, 64 - (k >> 1) - k * j, paramInt2, 20);
              paramGraphics.setClip(0, 0, 128, 160);
              int m = localImage.getHeight() / BitmapFont.lineHeight(paramInt4);
              if (localImage.getHeight() % BitmapFont.lineHeight(paramInt4) > 0) {
                m++;
              }
              // Every line already adds one line step at the end, so the picture adds one line
              // fewer here.
              if (m > 0) {
                m--;
              }
              paramInt2 += m * BitmapFont.lineHeight(paramInt4);
            }
          }
          else
          {
            localBitmapFont.setText(paramArrayOfString[i], paramInt4);
            localBitmapFont.draw(paramGraphics, paramInt1, paramInt2, paramInt3);
          }
        }
        paramInt2 += BitmapFont.lineHeight(paramInt4);
        localBitmapFont.clear();
      }
    }
    paramGraphics.setClip(0, 0, 128, 160);
  }

  private final void drawOptionsScreen(Graphics paramGraphics)
  {
    drawMenuScreen(paramGraphics);
  }

  private void clearSavedState()
  {
    savedState = -1;
    savedSubState = -1;
  }

  /**
   * Saves the screen, step and soft-key texts so the resume entry can return without rerunning
   * that screen's setup. It also records the pause time and pauses the engine.
   */
  private void openPauseMenu()
  {
    pauseStart = currentTime();
    savedState = screenState;
    savedSubState = subState;
    savedLeftText = leftKeyText;
    savedRightText = rightKeyText;
    pauseMenuPick = 0;
    gameEngine.pause();
    setStateWithText(23, StringTable.strings[21], null);
  }

  /**
   * Entries are resume, sound toggle, music toggle and quit. Resume sets screenState and subState
   * directly, not through setStateWithText, so the race continues at its current step. Quit from
   * the tutorial goes straight to the help menu; quit from a race asks for confirmation.
   */
  private final void updatePauseMenu()
  {
    if (subState == 0)
    {
      subState += 1;
      needsRepaint = true;
      pauseMenuItems[1] = (StringTable.strings[13] + (soundEnabled ? StringTable.strings[14] : StringTable.strings[15]));

      pauseMenuItems[2] = (StringTable.strings[12] + (musicEnabled ? StringTable.strings[14] : StringTable.strings[15]));

      pauseMenuItems[3] = StringTable.strings[6];

      setMenu(pauseMenuItems, pauseMenuPick);
      pauseTitle = new BitmapFont(StringTable.strings[16], 0);
      return;
    }
    // time spent paused does not count against the race clock
    if (gameEngine.paused)
    {
      // pauseStart moves forward each frame, so a 3-second pause shifts raceStartTime 3 seconds
      // later, one frame-sized slice at a time.
      long l = currentTime();
      GameEngine.raceStartTime += l - pauseStart;
      pauseStart = l;
    }
    updateMenuSelection();
    if ((keysPressed & 0x1090) != 0)
    {
      pauseMenuPick = menuIndex;
      switch (pauseMenuPick)
      {
      case 0:
        screenState = savedState;
        subState = savedSubState;
        clearSavedState();
        needsRepaint = true;
        gameEngine.resume();
        setSoftKeys(savedLeftText, savedRightText);
        return;
      case 1:
        soundEnabled = (!soundEnabled);
        pauseMenuItems[1] = (StringTable.strings[13] + (soundEnabled ? StringTable.strings[14] : StringTable.strings[15]));
        setMenu(pauseMenuItems, pauseMenuPick);
        needsRepaint = true;
        return;
      case 2:
        musicEnabled = (!musicEnabled);
        pauseMenuItems[2] = (StringTable.strings[12] + (musicEnabled ? StringTable.strings[14] : StringTable.strings[15]));
        // With music off, the race message band is closed.
        if (!musicEnabled) {
          GameEngine.messageHeight = 0;
        }
        setMenu(pauseMenuItems, pauseMenuPick);
        needsRepaint = true;
        return;
      default:
        if (savedState == 13)
        {
          clearListItems();
          releaseGame();
          clearSavedState();
          setStateWithText(11, null, null);
          return;
        }
        setStateWithText(24, StringTable.strings[21], StringTable.strings[22]);
        break;
      }
    }
  }

  /**
   * Swaps pauseTitle into titleLabel only while the header is drawn, so the screen's own title is
   * intact when the race resumes. The menu is centered in a band of pauseMenuHeight; with 12-pixel
   * rows that is y 44 to 116.
   */
  private final void drawPauseMenuScreen(Graphics paramGraphics)
  {
    drawBackground(paramGraphics);
    BitmapFont localBitmapFont = titleLabel;
    titleLabel = pauseTitle;
    drawHeaderLine(paramGraphics);
    titleLabel = localBitmapFont;
    if (gameEngine != null)
    {
      int i = 160 - pauseMenuHeight >> 1;
      drawMenuItems(paramGraphics, i, 160 - i);
    }
  }

  /**
   * Confirm saves and releases the engine, then leaves for the help text when the tutorial was
   * paused, or the main menu after a race. Back returns to the pause menu.
   */
  private final void updateQuitConfirm()
  {
    if (subState == 0)
    {
      setScreenWrapped(StringTable.strings[52], StringTable.strings[47]);
      setSoftKeys(StringTable.strings[24], StringTable.strings[25]);
      subState += 1;
      needsRepaint = true;
      return;
    }
    scrollList(listItems, visibleRows);
    if ((keysPressed & 0x1090) != 0)
    {
      saveRecords();
      releaseGame();
      if (savedState == 13) {
        setStateWithText(12, StringTable.strings[21], null);
      } else {
        setStateWithText(2, StringTable.strings[21], null);
      }
      clearSavedState();
    }
    if ((keysPressed & 0x20) != 0)
    {
      needsRepaint = true;
      setStateWithText(23, StringTable.strings[21], null);
    }
  }

  private final void drawQuitConfirmScreen(Graphics paramGraphics)
  {
    drawTextScreen(paramGraphics);
  }

  /**
   * Clears a label and returns null, so callers can write x = clearLabel(x).
   */
  private static BitmapFont clearLabel(BitmapFont paramBitmapFont)
  {
    if (paramBitmapFont != null)
      paramBitmapFont.clear();
    return null;
  }

  private static BitmapFont[] clearLabels(BitmapFont[] paramArrayOfBitmapFont)
  {
    if (paramArrayOfBitmapFont != null)
    {
      for (int i = 0; i < paramArrayOfBitmapFont.length; i++)
      {
        if (paramArrayOfBitmapFont[i] != null)
          paramArrayOfBitmapFont[i].clear();
        paramArrayOfBitmapFont[i] = null;
      }
    }
    return null;
  }

  /**
   * Also resets messageIcon, so a new message starts without an icon unless showScreen sets one.
   */
  public static void clearListItems()
  {
    messageIcon = -1;

    listItems = clearLabels(listItems);
  }

  /**
   * Replaces the shared list with the body wrapped to paramInt pixels in font 1 and puts the title
   * in font 0. visibleRows 0 makes the next list draw recompute the row count.
   */
  private static void setScreenWrapped(String paramString1, String paramString2, int paramInt)
  {
    clearListItems();

    titleLabel = null;
    titleLabel = new BitmapFont(paramString1, 0);

    String[] arrayOfString = wrapText(paramString2, paramInt, 1);

    listItems = new BitmapFont[arrayOfString.length];
    for (int i = 0; i < arrayOfString.length; i++)
    {
      listItems[i] = new BitmapFont(arrayOfString[i], 1);
      arrayOfString[i] = null;
    }
    scrollOffset = 0;
    visibleRows = 0;
  }

  private static void setScreenWrapped(String paramString1, String paramString2)
  {
    showScreen(paramString1, paramString2, -1);
  }

  /**
   * An icon index of 0 or more narrows the wrap width by iconWidth to leave room for the icon.
   * messageIcon is set after wrapping, because setScreenWrapped clears it through clearListItems.
   */
  public static void showScreen(String paramString1, String paramString2, int paramInt)
  {
    if (paramInt < 0)
      setScreenWrapped(paramString1, paramString2, 123);
    else {
      setScreenWrapped(paramString1, paramString2, 123 - iconWidth);
    }
    messageIcon = paramInt;
  }

  public static void drawItemList(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    drawItemListSpaced(paramGraphics, paramInt1, paramInt2, paramInt3, paramInt4, 0);
  }

  /**
   * Row height is the label height plus one, or paramInt5 if that is larger. A list shorter than
   * the visible rows is pushed down by half the missing rows, which centers it. Example: 2 rows of
   * 12 pixels with room for 6 start (6 − 2) × 6 = 24 pixels lower.
   */
  private static void drawItemListSpaced(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
  {
    if (listItems == null) {
      return;
    }
    if (listItems[0] == null) {
      return;
    }
    int i = 1 + listItems[0].getHeight();
    if (paramInt5 > i)
      i = paramInt5;
    if (visibleRows == 0)
      visibleRows = ((paramInt3 - paramInt2 + 1) / i);
    int j = paramInt2;
    if (listItems.length < visibleRows)
      j += (visibleRows - listItems.length) * (i >> 1);
    int k = 0;
    for (int m = scrollOffset; (m < listItems.length) && (k < visibleRows); m++)
    {
      if (listItems[m] != null)
      {
        // Keeps only bits 0xD of the caller's anchor and adds 0x10, so 17 stays 17 and 1 becomes
        // 17.
        listItems[m].draw(paramGraphics, paramInt1, j, 0x10 | 0xD & paramInt4);
      }
      j += i;
      k++;
    }
    drawScrollArrows(paramGraphics, scrollOffset > 0, (scrollOffset >= 0) && (scrollOffset < listItems.length - visibleRows));
  }

  /**
   * Confirm stops music and sets state -1, which ends the loop; run then saves and destroys the
   * MIDlet.
   */
  private static void updateExit()
  {
    if (subState == 0)
    {
      setScreenWrapped(StringTable.strings[5], StringTable.strings[49]);
      setSoftKeys(StringTable.strings[24], StringTable.strings[25]);
      subState += 1;
      return;
    }

    scrollList(listItems, visibleRows);
    if ((keysPressed & 0x1090) != 0)
    {
      SoundPlayer.stopMusic();
      clearListItems();

      setStateWithText(-1, null, null);
    }

    if ((keysPressed & 0x20) != 0)
    {
      clearListItems();
      setStateWithText(2, StringTable.strings[21], null);
    }
  }

  /**
   * Step 0 asks the MIDlet to open the link, GMidlet.siteUrl or the fixed WAP address when
   * useWapUrl is set, with networkBusy raised during the call. Step 1 shows a message and jumps to
   * step 4 for the WAP link, or to step 2 otherwise. Back at step 2 leads to the site-address
   * screen (steps 3 and 4); back at step 4 returns to the main menu.
   */
  private static void updateLink()
  {
    switch (subState)
    {
    case 0:
      urlOpened = false;

      networkBusy = true;
      GMidlet.midlet.openUrl(useWapUrl ? "http://wap.portal.example/g/suslik" : GMidlet.siteUrl);

      networkBusy = false;

      // If urlOpened stays false after openUrl, the link screens are skipped.
      if (!urlOpened)
      {
        setStateWithText(2, StringTable.strings[21], null);
        return;
      }

      subState += 1;
      return;
    case 1:
      setScreenWrapped(null, StringTable.strings[45]);

      setSoftKeys(null, StringTable.strings[27]);

      subState += (useWapUrl ? 3 : 1);

      needsRepaint = true;
      // falls through
    case 2:
      scrollList(listItems, visibleRows);
      if ((keysPressed & 0x20) != 0)
      {
        clearListItems();
        subState += 1;
        return;
      }
      break;
    case 3:
      setScreenWrapped(StringTable.strings[19], StringTable.strings[46] + GMidlet.siteUrl);

      setSoftKeys(null, StringTable.strings[22]);

      subState += 1;

      needsRepaint = true;
      return;
    case 4:
      scrollList(listItems, visibleRows);
      if ((keysPressed & 0x20) != 0)
      {
        clearListItems();
        setStateWithText(2, null, null);
      }
      break;
    }
  }

  private final void drawExitScreen(Graphics paramGraphics)
  {
    drawTextScreen(paramGraphics);
  }

  private final void drawLinkScreen(Graphics paramGraphics)
  {
    drawTextScreen(paramGraphics);
  }

  private final void drawTextScreen(Graphics paramGraphics)
  {
    if (subState == 0) {
      return;
    }
    drawTitledBackground(paramGraphics);
    drawItemList(paramGraphics, 64, 4 + 2 * topMargin, 147 - topMargin, 1);
  }

  /**
   * The logo loaded by loadAssets is drawn at the top, and the menu fills the space from 8 pixels
   * below the logo's height down to y 147.
   */
  private final void drawMenuWithLogo(Graphics paramGraphics)
  {
    drawBackdrop(paramGraphics, true);
    drawMenu(paramGraphics, 8 + dialogImage.getHeight(), 147);
  }

  private final void drawMenuScreen(Graphics paramGraphics)
  {
    drawBackdrop(paramGraphics, false);
    drawHeaderLine(paramGraphics);
    drawMenu(paramGraphics, 4 + 2 * topMargin, 134);
  }

  /**
   * Sizes the top band to the wrapped lines (rows of height + 1, plus 3) and publishes that height
   * as GameEngine.messageHeight. With an icon, the icon sits at the left and the text starts at x
   * = iconWidth with anchor 4.
   */
  private static void drawMessageBox(Graphics paramGraphics)
  {
    GameEngine.messageHeight = listItems.length * (listItems[0].getHeight() + 1) + 1 + 2;
    paramGraphics.setClip(0, 0, 128, GameEngine.messageHeight);
    paramGraphics.setColor(3342336);
    paramGraphics.fillRect(0, 0, 128, GameEngine.messageHeight);
    paramGraphics.setColor(11468800);
    paramGraphics.fillRect(0, GameEngine.messageHeight, 128, 1);
    if (messageIcon < 0)
    {
      drawItemList(paramGraphics, 64, 2, GameEngine.messageHeight, 1);
      return;
    }
    paramGraphics.drawImage(iconArray[messageIcon], 0, Math.min(1, GameEngine.messageHeight - iconArray[messageIcon].getHeight()), 20);
    drawItemList(paramGraphics, iconWidth, 2, GameEngine.messageHeight, 4);
  }

  /**
   * Draws the race, then adds what the step needs. Step 1 adds the intro message box and step 2
   * the countdown banner, 1.5 font-0 lines high at y 4. Step 4 adds the result box: GameEngine's
   * results table for outcome 3, otherwise a centered framed box at least 123 pixels wide holding
   * the title and the list.
   */
  private final void drawGameScreen(Graphics paramGraphics)
  {
    if ((gameEngine != null) && (subState != 0)) {
      gameEngine.draw(paramGraphics);
    }
    switch (subState)
    {
    case 1:
      if ((listItems != null) && (listItems[0] != null))
      {
        drawMessageBox(paramGraphics);
        return;
      }
      break;
    case 2:
    {
      int i = 3 * BitmapFont.lineHeight(0) / 2;
      paramGraphics.setClip(0, 0, 128, 160);
      paramGraphics.setColor(11468800);
      paramGraphics.fillRect(0, 4, 128, i);
      paramGraphics.setColor(3342336);
      paramGraphics.fillRect(0, 4, 128, 1);
      paramGraphics.fillRect(0, 4 + i - 1, 128, 1);
      if (countdownLabel != null)
      {
        countdownLabel.draw(paramGraphics, 64, 4 + i / 6, 17);
        return;
      }
      break;
    }
    case 4:
      if (raceResult == 3)
      {
        GameEngine.drawResults(paramGraphics, resultTimer);
        return;
      }
      if ((listItems != null) && (titleLabel != null))
      {
        int j = Math.max(123, titleLabel.getWidth() + (128 - titleLabel.getWidth() >> 2));
        int k = titleLabel.getHeight() << 1;
        int m = k + (listItems.length + 1) * (listItems[0].getHeight() + 1);
        int n = 128 - j >> 1;
        int i1 = 160 - m >> 1;
        paramGraphics.setClip(0, 0, 128, 160);
        paramGraphics.setColor(3342336);
        paramGraphics.fillRect(n, i1, j, m);
        paramGraphics.setColor(11468800);
        paramGraphics.drawRect(n, i1, j, m);
        titleLabel.draw(paramGraphics, 64, i1 + (titleLabel.getHeight() >> 1), 17);
        drawItemList(paramGraphics, 64, i1 + (titleLabel.getHeight() << 1) + (listItems[0].getHeight() >> 1), i1 + m - (listItems[0].getHeight() >> 1), 17);
      }
      break;
    }
  }

  /**
   * Step 0 creates the engine and the intro text. Step 1 waits for confirm and step 2 runs the
   * countdown. Step 3 runs the race; once raceResult is set, it waits as that outcome requires and
   * builds the result text. Step 4 waits for confirm, applies the money changes to the table,
   * saves, and leaves.
   */
  private final void updateGame(int paramInt)
  {
    try
    {
      switch (subState)
      {
      case 0:
        SoundPlayer.stopMusic();
        Thread.yield();
        needsRepaint = true;
        if (gameEngine == null)
        {
          // The engine gets track levelIndex + 1; the tutorial builds its own engine with
          // levelIndex.
          gameEngine = new GameEngine(this, levelIndex + 1);
          // Draws one random value and discards it, advancing the shared generator before the
          // race.
          Math.abs(GameEngine.random.nextInt() % 6);
          showScreen(null, StringTable.strings[(168 + levelIndex)], 0);
          leftKeyVisible = true;
          rightKeyVisible = false;
        }
        loadRecords();
        // Track 7 counts through strings 185 to 188, one per second, for four seconds in all.
        // Other tracks start at step 3 and show only string 188, for one second.
        countdownStep = levelIndex + 1 == 8 ? 0 : 3;
        countdownLabel = clearLabel(countdownLabel);
        countdownLabel = new BitmapFont(StringTable.strings[(185 + countdownStep)], 0);
        gameEngine.update(0, 0, 0, 0);
        subState += 1;
        return;
      case 1:
        if ((keysPressed & 0x1090) != 0)
        {
          clearListItems();
          rightKeyVisible = false;
          leftKeyVisible = false;
          GameEngine.raceStartTime = currentTime();
          GameEngine.messageHeight = 0;
          subState += 1;
        }
        return;
      case 2:
        // Frame times accumulate to 1000 ms. Any overshoot is dropped when the step advances.
        if (countdownTime < 1000)
        {
          countdownTime += paramInt;
          return;
        }
        countdownTime = 0;
        countdownStep += 1;
        if (countdownStep >= 4)
        {
          countdownLabel = clearLabel(countdownLabel);
          countdownStep = 0;
          GameEngine.raceStartTime = currentTime();
          leftKeyVisible = false;
          rightKeyVisible = true;
          raceResult = 0;
          resultTimer = 0;
          subState += 1;
          return;
        }
        countdownLabel = clearLabel(countdownLabel);
        countdownLabel = new BitmapFont(StringTable.strings[(185 + countdownStep)], 0);
        return;
      case 3:
      {
        // The engine's own pause request switches to the pause menu.
        if (gameEngine.paused) {
          openPauseMenu();
        } else {
          gameEngine.update(paramInt, keysHeld, keysPressed, keysReleased);
        }
        if (raceResult == 0)
        {
          rightKeyVisible = true;
          return;
        }
        // First frame after the race ended: stop the player's car and freeze its input.
        if (resultTimer == 0)
        {
          GameEngine.player.stop();
          GameEngine.player.resetInput();
          GameEngine.player.finished = true;
          rightKeyVisible = false;
        }
        // Outcome 5 waits up to 20 s, or ends at once when the player's state reaches 3, and
        // outcome 4 waits 5 s. Outcome 3 waits until GameEngine.finishState is no longer -1 and
        // the player's turnState is 0, then one more second. All other outcomes wait 1 s.
        if ((raceResult == 5) && (resultTimer < 20000))
        {
          resultTimer += paramInt;
          if (GameEngine.player.state == 3)
          {
            resultTimer = 20000;
            return;
          }
          return;
        }
        if ((raceResult == 4) && (resultTimer < 5000))
        {
          resultTimer += paramInt;
          return;
        }
        if ((raceResult == 3) && ((GameEngine.finishState == -1) || (GameEngine.player.turnState != 0)))
        {
          resultTimer = 0;
          return;
        }
        if ((raceResult != 5) && (raceResult != 4) && (resultTimer < 1000))
        {
          resultTimer += paramInt;
          return;
        }
        leftKeyVisible = true;
        rightKeyVisible = false;
        resultTimer = 0;
        switch (raceResult)
        {
        case 1:
          setScreenWrapped(StringTable.strings[66], fullVersionText(StringTable.strings[72]));
          SoundPlayer.playSound(2);
          break;
        case 2:
          setScreenWrapped(StringTable.strings[67], fullVersionText(StringTable.strings[71]));
          SoundPlayer.playSound(2);
          break;
        case 3:
        {
          // The time bonus is 2 × (difficulty + 1) per whole second left of the track's limit, so
          // 30 s left at difficulty 1 gives 120. The total shown is prize + bonus − damage − fines
          // + time bonus, floored at 0.
          long l = GameEngine.timeLimits[difficulty][GameEngine.trackIndex];
          int i = (int)((l - (currentTime() - GameEngine.raceStartTime)) / 1000L);
          GameEngine.timeBonus = 2 * (difficulty + 1) * i;
          int j = GameEngine.prize + GameEngine.bonus - GameEngine.damagePenalty - GameEngine.finePenalty + GameEngine.timeBonus;
          if (j < 0) {
            j = 0;
          }
          GameEngine.resultLabels = new BitmapFont[8];
          GameEngine.resultLabels[0] = new BitmapFont(StringTable.strings[203], 1);
          GameEngine.resultLabels[1] = new BitmapFont(StringTable.strings[204], 1);
          GameEngine.resultLabels[2] = new BitmapFont("" + GameEngine.prize, 1);
          GameEngine.resultLabels[3] = new BitmapFont("" + GameEngine.bonus, 1);
          GameEngine.resultLabels[4] = new BitmapFont("-" + GameEngine.damagePenalty, 1);
          GameEngine.resultLabels[5] = new BitmapFont("-" + GameEngine.finePenalty, 1);
          GameEngine.resultLabels[6] = new BitmapFont("" + GameEngine.timeBonus, 1);
          GameEngine.resultLabels[7] = new BitmapFont("" + j, 1);
          titleLabel = new BitmapFont(StringTable.strings[68], 0);
          SoundPlayer.playSound(1);
          break;
        }
        case 4:
          if (GameEngine.player != null) {
            // Track 7 pays the preset reward plus the player's race earnings straight into the
            // table.
            reward += GameEngine.player.earnings;
          }
          addStats(reward);
          setScreenWrapped(StringTable.strings[69], StringTable.strings[199] + reward + StringTable.strings[197]);
          SoundPlayer.playSound(1);
          break;
        case 5:
        {
          int i = 0;
          for (int j = 0; j < 3; j++) {
            i += statBars[j];
          }
          // The message depends on whether the three stat bars total fewer than 15 points.
          if (i < 15)
          {
            setScreenWrapped(StringTable.strings[70], fullVersionText(StringTable.strings[71]));
            SoundPlayer.playSound(2);
            break;
          }
          setScreenWrapped(StringTable.strings[70], fullVersionText(StringTable.strings[72]));
          SoundPlayer.playSound(2);
          break;
        }
        }
        subState += 1;
        return;
      }
      case 4:
        resultTimer += paramInt;
        if ((keysPressed & 0x1090) != 0)
        {
          clearListItems();
          // Only outcome 3 credits the player here, with the same floored total the results
          // showed.
          int[] arrayOfInt = new int[stats.length];
          if (raceResult == 3) {
            arrayOfInt[0] = (GameEngine.prize + GameEngine.bonus - GameEngine.damagePenalty - GameEngine.finePenalty + GameEngine.timeBonus);
          }
          if (arrayOfInt[0] < 0) {
            arrayOfInt[0] = 0;
          }
          if (raceResult != 4)
          {
            // hand the rivals' winnings to random free rating slots other than the player's
            for (int i = 0; i < GameEngine.levelConfig[difficulty][(levelIndex + 1)][0]; i++)
            {
              // Picks a slot from 1 to 6. If that slot is taken, it probes forward, skipping slot
              // 0 and taken slots. Example: slot 3 taken and slot 4 free gives this rival slot 4,
              // with its earnings plus 200.
              int j = Math.abs(GameEngine.random.nextInt() % (stats.length - 1)) + 1;
              int k = 0;
              if (arrayOfInt[j] != 0) {
                for (k = 1; (k < stats.length) && (((j + k) % stats.length == 0) || (arrayOfInt[((j + k) % stats.length)] != 0)); k++) {}
              }
              arrayOfInt[((j + k) % stats.length)] = (GameEngine.racers[(i + 1)].earnings + 200);
            }
            applyStatDelta(arrayOfInt);
          }
          releaseGame();
          saveRecords();
          // The trial version ends every race on the WAP link screen. The full version shows the
          // rating table, whose back key returns to level select.
          if (!GMidlet.fullVersion)
          {
            useWapUrl = true;
            setStateWithText(33, null, null);
            return;
          }
          savedState = 6;
          setStateWithText(14, null, StringTable.strings[22]);
          return;
        }
        return;
      default:
        System.out.println("uncnown gameSubState! ");
        return;
      }
    }
    catch (Exception localException)
    {
      System.out.println("Exception in game.update ");
      localException.printStackTrace();
    }
  }

  /**
   * In the trial version every such message is replaced by string 65.
   */
  private static String fullVersionText(String paramString)
  {
    if (GMidlet.fullVersion) {
      return paramString;
    }
    return StringTable.strings[65];
  }

  private final void drawTutorialScreen(Graphics paramGraphics)
  {
    if (gameEngine != null) {
      gameEngine.draw(paramGraphics);
    }
    if (showHint)
    {
      drawMessageBox(paramGraphics);
      GameEngine.drawHint(paramGraphics, true);
    }
  }

  /**
   * Steps 1, 2, 4, 6 and 8 wait for confirm; steps 3, 5 and 7 wait for the player to reach an
   * area, start moving, and stop. The engine updates only while no hint is shown. Back during a
   * hint pauses the engine and opens the pause menu. The final confirm unlocks the game the first
   * time and opens level select, and otherwise returns to the help menu.
   */
  private final void updateTutorial(int paramInt)
  {
    int i = 0;
    int j = 0;
    if (subState > 0)
    {
      // Player coordinates shifted right by 20 bits in all; step 3 compares these values. They are
      // read only after step 0 has created the engine.
      i = GameEngine.player.x >> 16 >> 4;
      j = GameEngine.player.y >> 16 >> 4;
    }
    try
    {
      switch (subState)
      {
      case 0:
        SoundPlayer.stopMusic();
        if (gameEngine == null) {
          gameEngine = new GameEngine(this, levelIndex);
        }
        loadRecords();
        gameEngine.update(paramInt, keysHeld, keysPressed, keysReleased);
        needsRepaint = true;
        showHint = true;
        showScreen(null, StringTable.strings[180], 1);
        leftKeyVisible = true;
        rightKeyVisible = true;
        raceResult = 0;
        subState += 1;
        break;
      case 1:
        if ((keysPressed & 0x1090) != 0)
        {
          showScreen(null, StringTable.strings[181], 1);
          leftKeyVisible = true;
          subState += 1;
        }
        break;
      case 2:
        if ((keysPressed & 0x1090) != 0)
        {
          showHint = false;
          GameEngine.messageHeight = 0;
          leftKeyVisible = false;
          subState += 1;
        }
        break;
      case 3:
        if ((j <= 8) && (i >= 16) && (i <= 21))
        {
          showScreen(null, StringTable.strings[182], 1);
          showHint = true;
          leftKeyVisible = true;
          subState += 1;
        }
        break;
      case 4:
        if ((keysPressed & 0x1090) != 0)
        {
          showHint = false;
          GameEngine.messageHeight = 0;
          leftKeyVisible = false;
          subState += 1;
        }
        break;
      case 5:
        if (GameEngine.player.speed > 0)
        {
          showScreen(null, StringTable.strings[183], 1);
          showHint = true;
          leftKeyVisible = true;
          subState += 1;
        }
        break;
      case 6:
        if ((keysPressed & 0x1090) != 0)
        {
          showHint = false;
          GameEngine.messageHeight = 0;
          leftKeyVisible = false;
          subState += 1;
        }
        break;
      case 7:
        if (GameEngine.player.speed <= 0)
        {
          showScreen(null, StringTable.strings[184], 1);
          showHint = true;
          leftKeyVisible = true;
          subState += 1;
        }
        break;
      case 8:
        if ((keysPressed & 0x1090) != 0)
        {
          GameEngine.messageHeight = 0;
          clearListItems();
          releaseGame();
          if (!gameUnlocked)
          {
            gameUnlocked = true;
            saveRecords();
            setStateWithText(6, StringTable.strings[21], StringTable.strings[22]);
            menuIndex = 0;
            levelIndex = 0;
            return;
          }
          setStateWithText(11, null, null);
          return;
        }
        break;
      }
      if (!showHint)
      {
        if (gameEngine.paused) {
          openPauseMenu();
        } else {
          gameEngine.update(paramInt, keysHeld, keysPressed, keysReleased);
        }
      }
      else if (((keysPressed & 0x20) != 0) && (!gameEngine.paused))
      {
        gameEngine.paused = true;
        openPauseMenu();
      }
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    needsRepaint = true;
  }

  /**
   * Frees the engine's static data and drops the engine, so the next race or tutorial creates a
   * fresh one.
   */
  private static void releaseGame()
  {
    GameEngine.releaseAll();
    gameEngine = null;
    needsRepaint = true;
    System.gc();
    Thread.yield();
  }

  private final void drawBuyScreen(Graphics paramGraphics)
  {
    drawBackground(paramGraphics);
    drawHeaderLine(paramGraphics);
    drawItemList(paramGraphics, 64, 4 + 2 * topMargin, 147 - topMargin, 1);
  }

  /**
   * Handles two dialogs, chosen by buyReturnState: unlocking or paying for a track (6), and buying
   * or selling a garage option (28). flag1 is true when the selected option is not the owned one,
   * so confirm buys; when false, confirm sells the owned option for half. Leaving sets screenState
   * back directly, keeping the previous screen's labels and step.
   */
  private final void updateBuy()
  {
    boolean flag1 = true;
    switch (buyReturnState)
    {
    case 28:
      flag1 = levelStars[selectedLevel] - 1 != selectedOption;
      break;
    }

    if (subState == 0)
    {
      if (buyReturnState == 28)
      {
        if (flag1)
        {
          // The balance shown is money + half the price of the replaced option − the new price.
          // Owning the 500 option and buying the 5000 one with 10000 gives 5250.
          setScreenWrapped(StringTable.strings[35], new StringBuffer().append(StringTable.strings[189]).append(levelNames[selectedLevel]).append(" ")
            .append(levelOptionNames[selectedLevel][selectedOption]).append(". ").append(StringTable.strings[190])
            .append(levelPrices[selectedLevel][selectedOption]).append(StringTable.strings[197])
            .append(levelStars[selectedLevel] > 0
              ? new StringBuffer().append("\n").append(StringTable.strings[191]).append(levelNames[selectedLevel]).append(" ")
                .append(levelOptionNames[selectedLevel][(levelStars[selectedLevel] - 1)]).append(StringTable.strings[192])
                .append(levelPrices[selectedLevel][(levelStars[selectedLevel] - 1)] >> 1).append(StringTable.strings[197]).toString()
              : "")
            .append(" ").append(StringTable.strings[193])
            .append(stats[0] + (levelStars[selectedLevel] > 0 ? levelPrices[selectedLevel][(levelStars[selectedLevel] - 1)] >> 1 : 0) - levelPrices[selectedLevel][selectedOption])
            .append(StringTable.strings[197]).append(" ").append(StringTable.strings[194]).toString());
        }
        else
        {
          setScreenWrapped(StringTable.strings[36], new StringBuffer().append(StringTable.strings[191]).append(levelNames[selectedLevel]).append(" ")
            .append(levelOptionNames[selectedLevel][selectedOption]).append(StringTable.strings[192])
            .append(levelPrices[selectedLevel][selectedOption] >> 1).append(StringTable.strings[197]).append(" ")
            .append(StringTable.strings[193]).append(stats[0] + (levelPrices[selectedLevel][selectedOption] >> 1))
            .append(StringTable.strings[197]).append(StringTable.strings[194]).toString());
        }
      }
      else if (levelIndex == 7)
      {
        setScreenWrapped(StringTable.strings[158], new StringBuffer().append(StringTable.strings[198]).append(cost).append(StringTable.strings[197]).append("\n")
          .append(StringTable.strings[199]).append(reward).append(StringTable.strings[197]).append("\n")
          .append(StringTable.strings[200]).append(stats[0]).append(StringTable.strings[197]).append("\n").append("\n")
          .append(cost <= stats[0] ? StringTable.strings[201] : StringTable.strings[202]).toString());
      }
      else
      {
        setScreenWrapped(StringTable.strings[37], new StringBuffer().append(StringTable.strings[195]).append(scoreThresholds[levelIndex])
          .append(StringTable.strings[197]).append("\n").append(StringTable.strings[196]).toString());
      }

      needsRepaint = true;
      subState += 1;
    }

    scrollList(listItems, visibleRows);

    if ((keysPressed & 0x1090) != 0)
    {
      switch (buyReturnState)
      {
      case 6:
        if (levelIndex == 7)
        {
          if (cost <= stats[0])
          {
            addStats(-cost);

            releaseMenuLabels();
            setStateWithText(3, StringTable.strings[21], null);

            popupLabel = null;
            popupLabel = new BitmapFont(StringTable.strings[51], 1);

            saveRecords();
          }
          break;
        }
        // Unlocks the next track: raises bestLevel, pays the threshold, and returns to level
        // select showing the track's description without rerunning setup.
        if (stats[0] >= scoreThresholds[levelIndex])
        {
          bestLevel += 1;
          addStats(-scoreThresholds[levelIndex]);

          totalValueLabel = new BitmapFont("" + stats[0], 1);

          setSoftKeys(StringTable.strings[21], StringTable.strings[22]);

          setScreenWrapped(StringTable.strings[1], StringTable.strings[(159 + levelIndex)]);

          screenState = buyReturnState;

          saveRecords();
        }
        break;
      case 28:
        // Buying a different option sells the owned one first for half its price. After a sale
        // the buy key shows only if the option is affordable.
        if ((flag1) && (levelStars[selectedLevel] > 0))
        {
          applyLevelPurchase(selectedLevel, levelStars[selectedLevel] - 1, false);
        }
        applyLevelPurchase(selectedLevel, selectedOption, flag1);

        refreshGarage();

        totalValueLabel = new BitmapFont("" + stats[0], 1);

        setSoftKeys(flag1 ? StringTable.strings[34] : levelPrices[selectedLevel][selectedOption] > stats[0] ? null : StringTable.strings[33], StringTable.strings[22]);

        titleLabel = new BitmapFont(levelNames[selectedLevel], 0);

        screenState = buyReturnState;

        saveRecords();
        break;
      }

      needsRepaint = true;
      return;
    }
    if ((keysPressed & 0x20) != 0)
    {
      switch (buyReturnState)
      {
      case 6:
        if (levelIndex == 7)
        {
          setScreenWrapped(StringTable.strings[1], StringTable.strings[(159 + levelIndex)]);

          setSoftKeys(StringTable.strings[21], StringTable.strings[22]);
          break;
        }
        setSoftKeys(StringTable.strings[29], StringTable.strings[22]);

        setScreenWrapped(StringTable.strings[1], StringTable.strings[111] + StringTable.strings[112] + scoreThresholds[levelIndex]);
        break;
      case 28:
        setSoftKeys(flag1 ? StringTable.strings[33] : StringTable.strings[34], StringTable.strings[22]);

        titleLabel = new BitmapFont(levelNames[selectedLevel], 0);

        refreshGarage();
        break;
      }

      screenState = buyReturnState;

      needsRepaint = true;
    }
  }

  /**
   * Shows the entry's picture in a box of the largest picture size, the three options with the
   * cursor highlighted and the owned one marked, and the price and money. Stat bars preview the
   * selected option in place of the owned one, and the previewed rating follows.
   */
  private final void drawGarageScreen(Graphics paramGraphics)
  {
    drawBackground(paramGraphics);
    drawHeaderLine(paramGraphics);
    int i = BitmapFont.lineHeights[0] >> 1;
    drawSelectorArrows(paramGraphics, titleLabel.getWidth() + 4, i, true);
    int j = 4 + topMargin + 4;
    int k = 123 - maxImageWidth - 4;
    int m = j + 22 - maxImageHeight / 2;
    paramGraphics.setColor(16777215);
    paramGraphics.fillRect(k - 2, m - 2, maxImageWidth + 4, maxImageHeight + 4);
    paramGraphics.setColor(0);
    paramGraphics.drawRect(k - 2, m - 2, maxImageWidth + 4, maxImageHeight + 4);
    paramGraphics.setColor(14680064);
    paramGraphics.fillRect(k, m, maxImageWidth, maxImageHeight);
    paramGraphics.setColor(0);
    paramGraphics.drawRect(k, m, maxImageWidth, maxImageHeight);
    paramGraphics.drawImage(levelImages[selectedLevel], k + maxImageWidth / 2, m + maxImageHeight / 2, 3);
    int n = j + (44 - 3 * (BitmapFont.lineHeights[1] + 3) >> 1);
    for (int i1 = 0; i1 < 3; i1++)
    {
      int i2 = listItems[selectedOption].getWidth() + 2;
      int i3 = listItems[selectedOption].getHeight();
      if (i1 == selectedOption)
      {
        paramGraphics.setColor(14680064);
        paramGraphics.fillRect(5, n, i2, i3);
        paramGraphics.setColor(16777215);
        paramGraphics.drawRect(4, n - 1, i2 + 2, i3 + 2);
        paramGraphics.setColor(11468800);
        paramGraphics.drawRect(3, n - 2, i2 + 4, i3 + 4);
      }
      if (i1 == levelStars[selectedLevel] - 1)
      {
        paramGraphics.setColor(11468800);
        paramGraphics.drawRect(4, n - 1, listItems[i1].getWidth() + 1, i3 + 1);
        paramGraphics.drawImage(sideImage, 5 + listItems[i1].getWidth(), n + i3 / 2, 10);
      }
      listItems[i1].draw(paramGraphics, 6, n, 20);
      n += i3 + 3;
    }
    j += 44;
    paramGraphics.setColor(11468800);
    paramGraphics.fillRect(5, j - 1, 118, 3);
    paramGraphics.setColor(16777215);
    paramGraphics.fillRect(5, j, 118, 1);
    j += 2;
    priceLabel.draw(paramGraphics, 5, j, 20);
    priceValueLabel.draw(paramGraphics, 123, j, 24);
    int i4 = j + BitmapFont.lineHeights[1];
    totalLabel.draw(paramGraphics, 5, i4, 20);
    totalValueLabel.draw(paramGraphics, 123, i4, 24);
    int i5 = i4 + BitmapFont.lineHeights[1];
    paramGraphics.setColor(11468800);
    paramGraphics.fillRect(5, i5, 118, 3);
    paramGraphics.setColor(16777215);
    paramGraphics.fillRect(5, i5 + 1, 118, 1);
    i5 += 2;
    for (int i6 = 0; i6 < 3; i6++)
    {
      statBarLabels[i6].draw(paramGraphics, 5, i5, 20);
      int i7 = 0;
      for (int i8 = 0; i8 < upgradeCount; i8++)
      {
        if (i8 == selectedLevel) {
          // Example: previewing option 2 of entry 0 adds 5 to stat 0, whatever that entry owns.
          i7 += statBonus[i8][i6][selectedOption];
        } else if (levelStars[i8] > 0) {
          i7 += statBonus[i8][i6][(levelStars[i8] - 1)];
        }
      }
      for (int i8 = 0; i8 < 5; i8++)
      {
        paramGraphics.setColor(14680064);
        paramGraphics.drawRect(123 - (i8 + 1) * 8, i5 + 2, 6, 5);
        paramGraphics.setColor(16777215);
        paramGraphics.drawRect(123 - (i8 + 1) * 8 + 1, i5 + 2 + 1, 4, 3);
        if (i7 - 1 >= i8)
        {
          paramGraphics.setColor(16777215);
          paramGraphics.fillRect(123 - (5 - i8) * 8 + 1, i5 + 2 + 1, 4, 3);
        }
      }
      i5 += BitmapFont.lineHeights[1];
    }
    i5 += 2;
    paramGraphics.setColor(11468800);
    paramGraphics.fillRect(5, i5, 118, 3);
    paramGraphics.setColor(16777215);
    paramGraphics.fillRect(5, i5 + 1, 118, 1);
    i5 += 2;
    ratingLabel.draw(paramGraphics, 5, i5, 20);
    ratingValueLabel.draw(paramGraphics, 123, i5, 24);
  }

  /**
   * Left or '4' and right or '6' change the entry, wrapping over all eight, and reset the option
   * to 0. Up or '2' and down or '8' cycle the option. Confirm opens the buy dialog only when
   * refreshGarage left a confirm label, which it omits for an unaffordable option. Back drops the
   * garage labels and reopens level select with its setup.
   */
  private final void updateGarage()
  {
    try
    {
      if (subState == 0)
      {
        if (soundEnabled) {
          SoundPlayer.playSound(7);
        }
        selectedOption = 0;
        selectedLevel = 0;
        setSoftKeys(StringTable.strings[33], StringTable.strings[22]);
        priceLabels = new BitmapFont[3];
        titleLabel = new BitmapFont(levelNames[selectedLevel], 0);
        priceLabel = new BitmapFont(StringTable.strings[107], 1);
        totalLabel = new BitmapFont(StringTable.strings[74], 1);
        ratingLabel = new BitmapFont(StringTable.strings[73], 1);
        priceValueLabel = new BitmapFont("" + levelPrices[selectedLevel][selectedOption], 1);
        totalValueLabel = new BitmapFont("" + stats[0], 1);
        initStatIcons();
        if (levelImages[0] == null) {
          loadAssets();
        }
        refreshGarage();
        subState += 1;
        needsRepaint = true;
        return;
      }
      scrollList(listItems, visibleRows);
      if ((keysPressed & 0x20) != 0)
      {
        titleLabel = null;
        priceLabel = null;
        totalLabel = null;
        ratingLabel = null;
        ratingValueLabel = null;
        priceValueLabel = null;
        totalValueLabel = null;
        statBarLabels = clearLabels(statBarLabels);
        priceLabels = null;
        clearListItems();
        SoundPlayer.stopMusic();
        setStateWithText(6, StringTable.strings[21], null);
        saveRecords();
      }
      if ((keysPressed & (0x4 | 0x800)) != 0)
      {
        selectedLevel -= 1;
        if (selectedLevel < 0) {
          selectedLevel = upgradeCount - 1;
        }
        selectedOption = 0;
        refreshGarage();
        titleLabel = new BitmapFont(levelNames[selectedLevel], 0);
        needsRepaint = true;
      }
      if ((keysPressed & (0x8 | 0x2000)) != 0)
      {
        selectedLevel += 1;
        if (selectedLevel >= upgradeCount) {
          selectedLevel = 0;
        }
        selectedOption = 0;
        refreshGarage();
        titleLabel = new BitmapFont(levelNames[selectedLevel], 0);
        needsRepaint = true;
      }
      if ((keysPressed & (0x200 | 0x1)) != 0)
      {
        selectedOption -= 1;
        if (selectedOption < 0) {
          selectedOption = 2;
        }
        refreshGarage();
        needsRepaint = true;
      }
      if ((keysPressed & (0x8000 | 0x2)) != 0)
      {
        selectedOption += 1;
        if (selectedOption >= 3) {
          selectedOption = 0;
        }
        refreshGarage();
        needsRepaint = true;
      }
      if (((keysPressed & 0x1090) != 0) && (leftKeyLabel != null))
      {
        buyReturnState = 28;
        setStateWithText(29, StringTable.strings[24], StringTable.strings[25]);
      }
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }

  /**
   * Rebuilds the option names and prices and picks the soft key: sell for the owned option, none
   * when too expensive, buy otherwise. It previews the rating like computeRating, but counts the
   * selected option for the selected entry. Example: weight 10 adds 10 for option 2 and 3 for
   * option 0.
   */
  private static void refreshGarage()
  {
    priceValueLabel = new BitmapFont("" + levelPrices[selectedLevel][selectedOption], 1);
    if (selectedOption < 0) {
      selectedOption = 2;
    }
    if (selectedOption >= 3) {
      selectedOption = 0;
    }
    clearListItems();
    listItems = new BitmapFont[3];
    for (int i = 0; i < 3; i++) {
      listItems[i] = new BitmapFont(levelOptionNames[selectedLevel][i], 1);
    }
    for (int i = 0; i < 3; i++) {
      priceLabels[i] = new BitmapFont("" + levelPrices[selectedLevel][i], 1);
    }
    scrollOffset = 0;
    visibleRows = 0;
    if (levelStars[selectedLevel] - 1 == selectedOption) {
      setSoftKeys(StringTable.strings[34], StringTable.strings[22]);
    } else if (levelPrices[selectedLevel][selectedOption] > stats[0]) {
      setSoftKeys(null, StringTable.strings[22]);
    } else {
      setSoftKeys(StringTable.strings[33], StringTable.strings[22]);
    }
    int j = 50;
    for (int k = 0; k < upgradeCount; k++)
    {
      if (k == selectedLevel) {
        j += ratingBonus[k] * (selectedOption + 1) / 3;
      } else if (levelStars[k] > 0) {
        j += ratingBonus[k] * levelStars[k] / 3;
      }
    }
    ratingValueLabel = new BitmapFont("" + j, 1);
  }

  /**
   * Stat bars count only owned options; the rating and its label are refreshed with them.
   */
  private static void refreshStats()
  {
    for (int i = 0; i < 3; i++)
    {
      statBars[i] = 0;
      for (int j = 0; j < upgradeCount; j++)
      {
        if (levelStars[j] > 0) {
          statBars[i] += statBonus[j][i][(levelStars[j] - 1)];
        }
      }
    }
    computeRating();
    ratingValueLabel = new BitmapFont("" + rating, 1);
  }

  /**
   * Integer division rounds each term down, so weight 5 gives 1, 3 or 5 for options 0, 1 and 2.
   * With nothing owned the rating is 50.
   */
  private static void computeRating()
  {
    rating = 50;
    for (int i = 0; i < upgradeCount; i++)
    {
      if (levelStars[i] > 0) {
        rating += ratingBonus[i] * levelStars[i] / 3;
      }
    }
  }

  /**
   * When paramBoolean is true, buys option paramInt2 of entry paramInt1 at full price. When false,
   * clears the entry and refunds half that option's price, so 45000 refunds 22500. Stat bars and
   * rating are recomputed in both cases.
   */
  private static void applyLevelPurchase(int paramInt1, int paramInt2, boolean paramBoolean)
  {
    if (paramBoolean)
    {
      levelStars[paramInt1] = (paramInt2 + 1);
      addStats(-levelPrices[paramInt1][paramInt2]);
    }
    else
    {
      levelStars[paramInt1] = 0;
      addStats(levelPrices[paramInt1][paramInt2] / 2);
    }
    refreshStats();
  }

  /**
   * Always false, so only a newly pressed key ends an interruption.
   */
  private static boolean isResumeKey()
  {
    return false;
  }

  /**
   * RC4 key schedule: the permutation starts as the identity and is shuffled with the key bytes
   * repeated cyclically. Both stream indices restart at 0.
   */
  private void rc4Init(byte[] paramArrayOfByte)
  {
    for (int i = 0; i < 256; i++) {
      rc4State[i] = (byte)i;
    }
    int j = 0;
    for (int k = 0; k < 256; k++)
    {
      j = j + rc4State[k] + paramArrayOfByte[(k % paramArrayOfByte.length)] & 0xFF;
      byte b = rc4State[k];
      rc4State[k] = rc4State[j];
      rc4State[j] = b;
    }
    rc4I = 0;
    rc4J = 0;
  }

  /**
   * Folds the string's bytes, in the platform's default encoding, from last to first as h = h ×
   * 147 XOR byte, starting at 147, in 32-bit arithmetic. A one-byte string of value 49 gives 21609
   * XOR 49 = 21592.
   */
  private static final int hashString(String paramString)
  {
    byte[] arrayOfByte = paramString.getBytes();
    int i = 147;
    try
    {
      int j = arrayOfByte.length;
      while (j > 0)
      {
        j--;
        i = i * 147 ^ arrayOfByte[j];
      }
      return i;
    }
    catch (Exception localException) {
    }
    return i;
  }

  /**
   * Returns 0 until the splash has ended (startupStage below 1), and the wall clock after that.
   */
  public static long currentTime()
  {
    if (startupStage >= 1) {
      return System.currentTimeMillis();
    }
    return 0L;
  }

  /**
   * Returns null until startupStage reaches 1, so resource reads during the splash fail. With no
   * class given, the path is made absolute and resolved through String's class.
   */
  public static InputStream openResource(Class paramClass, String paramString)
  {
    if (startupStage >= 1)
    {
      if (paramClass != null) {
        return paramClass.getResourceAsStream(paramString);
      }
      if (!paramString.startsWith("/")) {
        paramString = "/" + paramString;
      }
      return "".getClass().getResourceAsStream(paramString);
    }
    return null;
  }

  /**
   * Each character c at index i becomes (c − 1) XOR i. For example, a character of value 100 at
   * index 3 becomes 99 XOR 3 = 96.
   */
  private String decodeString(String paramString)
  {
    char[] arrayOfChar = new char[paramString.length()];
    paramString.getChars(0, paramString.length(), arrayOfChar, 0);
    int i = 0;
    for (int j = 0; j < arrayOfChar.length; j++) {
      arrayOfChar[j] = ((char)(arrayOfChar[j] - 1 ^ i++));
    }
    return new String(arrayOfChar);
  }

  /**
   * RC4 keystream: XORs paramInt3 bytes from the source offset into the destination offset,
   * continuing from the saved indices.
   */
  private void rc4Crypt(byte[] paramArrayOfByte1, int paramInt1, byte[] paramArrayOfByte2, int paramInt2, int paramInt3)
  {
    int i = rc4I;
    int j = rc4J;
    for (int k = 0; k < paramInt3; k++)
    {
      i = i + 1 & 0xFF;
      j = j + rc4State[i] & 0xFF;
      byte b = rc4State[i];
      rc4State[i] = rc4State[j];
      rc4State[j] = b;
      paramArrayOfByte2[(paramInt2 + k)] = ((byte)(paramArrayOfByte1[(paramInt1 + k)] ^ rc4State[(rc4State[i] + rc4State[j] & 0xFF)]));
    }
    rc4I = i;
    rc4J = j;
  }

  /**
   * Starts a new SHA-1 hash with fresh chaining values, a new 64-byte buffer and an 80-word
   * schedule. It must precede sha1Update after any sha1Final.
   */
  private final void sha1Reset()
  {
    sha1H0 = 1732584193;
    sha1H1 = -271733879;
    sha1H2 = -1732584194;
    sha1H3 = 271733878;
    sha1H4 = 0;
    sha1Length = 0L;
    sha1BufferLength = 0;
    sha1H4 = -1009589776;
    sha1Buffer = new byte[64];
    sha1Words = new int[80];
  }

  /**
   * Big-endian: 0x01020304 is stored as 1, 2, 3, 4.
   */
  private static void putInt(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
  {
    paramArrayOfByte[paramInt1] = ((byte)(paramInt2 >>> 24));
    paramArrayOfByte[(paramInt1 + 1)] = ((byte)(paramInt2 >>> 16));
    paramArrayOfByte[(paramInt1 + 2)] = ((byte)(paramInt2 >>> 8));
    paramArrayOfByte[(paramInt1 + 3)] = ((byte)paramInt2);
  }

  /**
   * Compresses one 64-byte block. It loads 16 big-endian words, expands them to 80, runs four
   * 20-round stages with the SHA-1 functions and constants, adds the result to the chaining
   * values, and counts 512 bits.
   */
  private void sha1Block(byte[] paramArrayOfByte, int paramInt)
  {
    int[] arrayOfInt = sha1Words;
    int i = 0;
    while (i < 16)
    {
      arrayOfInt[i] = (paramArrayOfByte[paramInt] << 24 | (paramArrayOfByte[(paramInt + 1)] & 0xFF) << 16 | (paramArrayOfByte[(paramInt + 2)] & 0xFF) << 8 | paramArrayOfByte[(paramInt + 3)] & 0xFF);
      i++;
      paramInt += 4;
    }
    for (int j = 16; j < 80; j++)
    {
      int k = arrayOfInt[(j - 3)] ^ arrayOfInt[(j - 8)] ^ arrayOfInt[(j - 14)] ^ arrayOfInt[(j - 16)];
      arrayOfInt[j] = (k << 1 | k >>> 31);
    }
    int a = sha1H0;
    int b = sha1H1;
    int c = sha1H2;
    int d = sha1H3;
    int e = sha1H4;
    int m;
    for (m = 0; m < 20; m++)
    {
      int n = (a << 5 | a >>> 27) + (b & c | (b ^ 0xFFFFFFFF) & d) + e + arrayOfInt[m] + 1518500249;
      e = d;
      d = c;
      c = b << 30 | b >>> 2;
      b = a;
      a = n;
    }
    for (; m < 40; m++)
    {
      int n = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + arrayOfInt[m] + 1859775393;
      e = d;
      d = c;
      c = b << 30 | b >>> 2;
      b = a;
      a = n;
    }
    for (; m < 60; m++)
    {
      int n = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + arrayOfInt[m] - 1894007588;
      e = d;
      d = c;
      c = b << 30 | b >>> 2;
      b = a;
      a = n;
    }
    for (; m < 80; m++)
    {
      int n = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + arrayOfInt[m] - 899497514;
      e = d;
      d = c;
      c = b << 30 | b >>> 2;
      b = a;
      a = n;
    }
    sha1H0 += a;
    sha1H1 += b;
    sha1H2 += c;
    sha1H3 += d;
    sha1H4 += e;
    sha1Length += 512L;
  }

  /**
   * Appends 0x80, pads with zeros, and writes the 64-bit bit length into bytes 56 to 63. If the
   * 0x80 leaves fewer than 8 bytes, an extra block is needed: 55 buffered bytes fit in one block,
   * 56 do not. It then writes the 20-byte digest big-endian at paramInt and frees the buffers.
   */
  private final void sha1Final(byte[] paramArrayOfByte, int paramInt)
  {
    byte[] arrayOfByte = sha1Buffer;
    if (arrayOfByte != null)
    {
      int i = sha1BufferLength;
      long l = sha1Length + (i << 3);
      arrayOfByte[(i++)] = -128;
      if (i > 56)
      {
        while (i < 64) {
          arrayOfByte[(i++)] = 0;
        }
        sha1Block(arrayOfByte, 0);
        i = 0;
      }
      while (i < 56) {
        arrayOfByte[(i++)] = 0;
      }
      putInt(arrayOfByte, 56, (int)(l >> 32));
      putInt(arrayOfByte, 60, (int)l);
      sha1Block(arrayOfByte, 0);
      sha1Buffer = null;
      sha1Words = null;
    }
    putInt(paramArrayOfByte, paramInt, sha1H0);
    putInt(paramArrayOfByte, paramInt + 4, sha1H1);
    putInt(paramArrayOfByte, paramInt + 8, sha1H2);
    putInt(paramArrayOfByte, paramInt + 12, sha1H3);
    putInt(paramArrayOfByte, paramInt + 16, sha1H4);
  }

  private final byte[] sha1Digest()
  {
    byte[] arrayOfByte = new byte[20];
    sha1Final(arrayOfByte, 0);
    return arrayOfByte;
  }

  /**
   * Tops up a partly filled buffer first, hashes whole 64-byte blocks straight from the input, and
   * buffers the remainder.
   */
  private final void sha1Update(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
  {
    if (sha1BufferLength > 0)
    {
      int i = 64 - sha1BufferLength;
      if (paramInt2 >= i)
      {
        System.arraycopy(paramArrayOfByte, paramInt1, sha1Buffer, sha1BufferLength, i);
        sha1Block(sha1Buffer, 0);
        sha1BufferLength = 0;
        paramInt1 += i;
        paramInt2 -= i;
      }
    }
    for (; paramInt2 >= 64; paramInt2 -= 64)
    {
      sha1Block(paramArrayOfByte, paramInt1);
      paramInt1 += 64;
    }
    System.arraycopy(paramArrayOfByte, paramInt1, sha1Buffer, sha1BufferLength, paramInt2);
    sha1BufferLength += paramInt2;
  }

  /**
   * Null during the splash or when the display has nothing current.
   */
  public static Displayable currentDisplayable()
  {
    return Display.getDisplay(owner).getCurrent() == null ? null : startupStage < 1 ? null : Display.getDisplay(owner).getCurrent();
  }

  private void advanceStage()
  {
    startupStage += 1;
  }

  /**
   * Reads a big-endian int; the inverse of putInt.
   */
  private static int getInt(byte[] paramArrayOfByte, int paramInt)
  {
    return (paramArrayOfByte[paramInt] & 0xFF) << 24 | (paramArrayOfByte[(paramInt + 1)] & 0xFF) << 16 | (paramArrayOfByte[(paramInt + 2)] & 0xFF) << 8 | paramArrayOfByte[(paramInt + 3)] & 0xFF;
  }

  // Packed layout: version byte, 7 salt bytes, RC4 payload ending in a SHA-1 of the clear data.
  private byte[] unpack(byte[] paramArrayOfByte1, byte[] paramArrayOfByte2)
  {
    // Needs at least 36 bytes: 8 header bytes, 8 bytes for the length and marker, and the 20-byte
    // hash. The RC4 key is the SHA-1 of the seven salt bytes and paramArrayOfByte1. The decrypted
    // part begins with the output length and a marker that must be -1, and any mismatch throws
    // IllegalArgumentException. For the 18410-byte resource, 18402 bytes are decrypted, the first
    // 18382 are hashed, and 18374 payload bytes are copied.
    int i = paramArrayOfByte2.length;
    if ((i >= 36) && (paramArrayOfByte2[0] == formatVersion))
    {
      sha1Reset();
      sha1Update(paramArrayOfByte2, 1, 7);
      sha1Update(paramArrayOfByte1, 0, paramArrayOfByte1.length);
      rc4Init(sha1Digest());
      byte[] arrayOfByte1 = new byte[i - 8];
      rc4Crypt(paramArrayOfByte2, 8, arrayOfByte1, 0, i - 8);
      sha1Reset();
      sha1Update(paramArrayOfByte2, 0, 8);
      sha1Update(arrayOfByte1, 0, i - 28);
      byte[] arrayOfByte2 = sha1Digest();
      for (int j = 0; j < 20; j++)
      {
        if (arrayOfByte2[j] != arrayOfByte1[(i - 28 + j)]) {
          throw new IllegalArgumentException();
        }
      }
      int k = getInt(arrayOfByte1, 0);
      int m = getInt(arrayOfByte1, 4);
      byte[] arrayOfByte3 = new byte[k];
      if (m == -1)
      {
        System.arraycopy(arrayOfByte1, 8, arrayOfByte3, 0, i - 36);
        return arrayOfByte3;
      }
      throw new IllegalArgumentException();
    }
    throw new IllegalArgumentException();
  }

  /**
   * Builds a 16-byte key from two 8-character strings passed through decodeString, then unpacks
   * packedData. Any exception yields null.
   */
  private byte[] decryptData()
  {
    try
    {
      byte[] arrayOfByte = new byte[16];
      System.arraycopy(decodeString("716445a7").getBytes(), 0, arrayOfByte, 0, 8);
      System.arraycopy(decodeString("b64bc3?5").getBytes(), 0, arrayOfByte, 8, 8);
      return unpack(arrayOfByte, packedData);
    }
    catch (Exception localException) {
    }
    return null;
  }

  /**
   * Replaces packedData with its decrypted form and turns the first 80 bytes into the twenty
   * checksumStrings, as big-endian ints in decimal. It decodes the splash image from the remaining
   * bytes. A null result or any failure ends the MIDlet.
   */
  private void loadSplash()
  {
    try
    {
      packedData = decryptData();
      int i = 0;
      for (int j = 0; j < checksumStrings.length; j++)
      {
        checksumStrings[j] = ("" + ((packedData[i] & 0xFF) << 24 | (packedData[(i + 1)] & 0xFF) << 16 | (packedData[(i + 2)] & 0xFF) << 8
          | packedData[(i + 3)] & 0xFF));
        i += 4;
      }
      splashImage = Image.createImage(packedData, 80, packedData.length - 80);
      packedData = null;
      if (splashImage == null) {
        owner.notifyDestroyed();
      }
    }
    catch (Exception localException)
    {
      packedData = null;
      owner.notifyDestroyed();
    }
  }

  /**
   * Draws the text in black shifted one pixel up, left, right and down, then in white on top,
   * which outlines it. Anchor 20 is top-left.
   */
  private static final void DrawEffect(Graphics paramGraphics, String paramString, int paramInt1, int paramInt2)
  {
    paramGraphics.setColor(0);
    paramGraphics.drawString(paramString, paramInt1, paramInt2 - 1, 20);
    paramGraphics.drawString(paramString, paramInt1 - 1, paramInt2, 20);
    paramGraphics.drawString(paramString, paramInt1 + 1, paramInt2, 20);
    paramGraphics.drawString(paramString, paramInt1, paramInt2 + 1, 20);
    paramGraphics.setColor(16777215);
    paramGraphics.drawString(paramString, paramInt1, paramInt2, 20);
  }

  /**
   * Hands control back to the MIDlet once the splash loop has advanced startupStage.
   */
  public void finishSplash()
    throws Exception
  {
    ((GMidlet)owner).prepareGame();
    ((GMidlet)owner).startGame();
  }

  private void splashTick() {}

  /**
   * Splash canvas: sets 64 ms frames for 2048 ms and decrypts the splash before showing itself as
   * the current displayable. startSplash then runs the splash loop on a new thread.
   */
  public MainCanvas(MIDlet paramMIDlet)
  {
    super(false);
    frameDelay = 64;
    splashDuration = 2048L;
    splashTime = 0L;
    owner = paramMIDlet;
    loadSplash();
    setFullScreenMode(true);
    Display.getDisplay(owner).setCurrent(this);
  }

  public void startSplash()
  {
    new Thread(this).start();
  }

  /**
   * Each check returns true when its stored value differs from the hash of the matching
   * checksumStrings entry minus splashTime, which is 2048 after a completed splash. The result
   * depends on paint having already transformed that entry during the splash.
   */
  public static boolean integrityCheck17()
  {
    return checkValue17 != hashString(checksumStrings[17]) - splashTime;
  }

  public static boolean integrityCheck15()
  {
    return checkValue15 != hashString(checksumStrings[15]) - splashTime;
  }

  public static boolean integrityCheck10()
  {
    return checkValue10 != hashString(checksumStrings[10]) - splashTime;
  }
}
