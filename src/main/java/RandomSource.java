/*
 * Runs one level of a top-down driving game on a 176x208 screen. The constructor first resets the
 * static state shared with GameCanvas, Effect, ScreenLayout and Route, then builds the player car and
 * the AI cars from per-tier tables, spawns sprites and loads the HUD images. After that, update is
 * called once per frame: it reads input, runs the AI, moves the cars in sub-steps that stop at the
 * earliest collision, and then handles pickups, arrest, the clock and the taxi or race logic.
 * paint draws the world and the HUD from the same static fields. releaseResources drops those
 * references between levels, so update and paint need a freshly built instance after it runs.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RandomSource {
	/**
	 * Shared generator, used to pick the background variant, the AI start waypoints and which
	 * message text to show.
	 */
	static Random random = new Random();
	static int SCREEN_W = 176;
	static int SCREEN_H = 208;
	static int HUD_CENTER_X = 88;
	static int HUD_PANEL_Y = 104;
	// damage gauge: 8 segments holding up to 45 points each
	public static int[] damageBars = new int[8];
	/**
	 * Sum of damageBars, recomputed after every applyGauge call; it reaches 360 only when all
	 * eight segments are full.
	 */
	public static int damageTotal = 0;
	/**
	 * Offsets of the eight gauge rectangles relative to (14, 170) in paintHud; the segments form
	 * two interleaved columns filled bottom-up by index pairs.
	 */
	public static final int[] damageBarX = { 10, 0, 10, 0, 10, 0, 10, 0 };
	public static final int[] damageBarY = { 0, 0, 9, 9, 19, 19, 28, 28 };
	public static final int[] damageBarW = { 11, 10, 11, 10, 11, 10, 11, 10 };
	public static final int[] damageBarH = { 10, 10, 10, 10, 10, 10, 10, 10 };
	/**
	 * Seat mark positions; y is measured upward from the screen bottom, and only four entries
	 * exist, so paintHud relies on getSeatCount not exceeding 4.
	 */
	public static final int[] seatMarkX = { 18, 27, 18, 27 };
	public static final int[] seatMarkY = { 26, 26, 13, 13 };
	static final int COUNTER_Y = SCREEN_H - 20;
	/**
	 * Left edge of each glyph in the small digit strip, with a closing bound at the end; glyph d
	 * spans [X[d], X[d+1]), so glyph 10, the separator, is 40 - 37 = 3 px wide.
	 */
	static final int[] digitliteX = { 0, 4, 5, 9, 13, 17, 21, 25, 29, 33, 37, 40 };
	/**
	 * Same layout for the big digit strip; for example glyph 0 is 7 px wide and the separator is
	 * 67 - 64 = 3 px wide.
	 */
	static final int[] digitbigX = { 0, 7, 10, 17, 23, 30, 37, 44, 50, 57, 64, 67 };
	/**
	 * Per-level statistics, zeroed by the constructor and only ever increased during play.
	 */
	public static int fareEarnings;
	public static int finesPaid;
	public static int timeLeft;
	public static int penaltiesPaid;
	public static int timeBonus;
	/**
	 * Starts at -1 so that the first updateTimer call never takes the unchanged-display early
	 * return.
	 */
	public static int lastMoney = -1;
	/**
	 * Screen x of the fare popup; updateTaxi sets it, and paint draws two fare digits there while
	 * the matching farePopupY is positive.
	 */
	public static final int[] farePopupX = new int[Effect.seatCounts[0]];
	/**
	 * Doubles as the popup's screen y and its lifetime: update lowers it by dt >> 3 each frame, so
	 * the digits drift upward and vanish once the value reaches 0.
	 */
	public static final int[] farePopupY = new int[Effect.seatCounts[0]];
	public static BitmapFont[] resultLabels;
	/**
	 * Only the sign matters to paintHud: a negative value shows the left half of shakeImg, a
	 * positive value the right half, and 0 hides it.
	 */
	static int shakeLevel = 0;
	/**
	 * The displayed clock: minutes here, and seconds within the minute in elapsed; updateTimer
	 * refreshes both.
	 */
	static int minutes = 0;
	static int elapsed = 0;
	public static long levelStartTime = 0L;
	/**
	 * Milliseconds per [difficulty tier][level]; for example tier 0, level 1 gives 200000 ms,
	 * which shows as 03:20.
	 */
	static final long[][] timeLimits = {
			{600000, 200000, 300000, 360000, 320000, 270000, 300000, 350000, 600000},
			{600000, 150000, 250000, 310000, 260000, 220000, 250000, 300000, 600000},
			{600000, 75000, 145000, 135000, 180000, 120000, 120000, 175000, 600000}};
	// tile x, tile y and initial heading of the player car per level
	public static final int[][] startPositions = {
			{16, 44, 308829},
			{17, 38, 308829},
			{5, 18, 308829},
			{5, 35, 0},
			{22, 6, 0},
			{3, 14, 308829},
			{28, 6, 308829},
			{14, 25, 102943},
			{4, 40, 308829}
	};
	// number of cars of each type, per difficulty tier and level
	static final byte[][][] carCounts = { {
			{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 1, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0 },
			{ 1, 0, 0, 0, 0, 1, 0, 1, 1, 1, 2, 1 },
			{ 1, 1, 0, 0, 0, 0, 1, 1, 1, 0, 2, 2 },
			{ 1, 1, 1, 0, 0, 1, 0, 1, 1, 0, 1, 2 },
			{ 1, 1, 1, 1, 0, 0, 0, 1, 1, 0, 1, 1 },
			{ 1, 1, 1, 1, 1, 0, 0, 0, 1, 0, 0, 0 },
			{ 1, 1, 1, 1, 1, 0, 0, 0, 1, 0, 0, 0 },
			{ 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } },
			{ { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
					{ 1, 0, 0, 0, 0, 0, 2, 2, 2, 1, 1, 1 },
					{ 2, 0, 0, 0, 0, 2, 0, 2, 2, 1, 1, 2 },
					{ 2, 1, 0, 0, 0, 0, 2, 2, 2, 0, 1, 2 },
					{ 2, 2, 2, 0, 0, 2, 0, 2, 2, 0, 2, 1 },
					{ 2, 2, 2, 2, 0, 0, 0, 2, 2, 0, 1, 2 },
					{ 2, 2, 2, 2, 2, 0, 0, 0, 2, 0, 0, 1 },
					{ 2, 2, 2, 2, 2, 0, 0, 0, 2, 0, 1, 0 },
					{ 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } },
			{ { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
					{ 1, 0, 0, 0, 0, 0, 2, 2, 1, 1, 2, 2 },
					{ 2, 0, 0, 0, 0, 2, 0, 3, 3, 1, 2, 2 },
					{ 2, 2, 0, 0, 0, 0, 2, 3, 3, 0, 2, 2 },
					{ 2, 2, 3, 0, 0, 0, 3, 3, 3, 0, 2, 2 },
					{ 2, 1, 3, 3, 0, 0, 0, 3, 3, 0, 2, 2 },
					{ 2, 1, 3, 3, 3, 0, 0, 0, 3, 0, 0, 2 },
					{ 2, 2, 2, 2, 3, 0, 0, 0, 3, 0, 2, 0 },
					{ 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } } };
	/**
	 * Tick counter that only grows; it drives the blink phases of the wanted ticker and the target
	 * arrow.
	 */
	static int blinkTimer = 0;
	/**
	 * Kept in 0..12: indicators raise it, a type-1 pickup lowers it, and paying the fine resets it
	 * to 0.
	 */
	static int wantedLevel = 0;
	static boolean arrested = false;
	/**
	 * Counts ticks since the arrest began; the fine prompt and payment unlock at 1500.
	 */
	static long arrestTimer = 0L;
	/**
	 * Index into cars of the car that made the arrest, released again when the fine is paid.
	 */
	static int arrestingCar = -1;
	static int arrowFrame;
	static int arrowWidth;
	static int arrowHeight;
	/**
	 * One row per pickup class 1..7, indexed by hitClass - 1, each with three alternative texts.
	 */
	public static final String[][] pickupMessages = {
			{ TextResources.texts[122], TextResources.texts[129], TextResources.texts[136] },
			{ TextResources.texts[123], TextResources.texts[130], TextResources.texts[137] },
			{ TextResources.texts[124], TextResources.texts[131], TextResources.texts[138] },
			{ TextResources.texts[125], TextResources.texts[132], TextResources.texts[139] },
			{ TextResources.texts[126], TextResources.texts[133], TextResources.texts[140] },
			{ TextResources.texts[127], TextResources.texts[134], TextResources.texts[141] },
			{ TextResources.texts[128], TextResources.texts[135], TextResources.texts[142] }
	};
	/**
	 * Below 6000 the banner is open; the constructor, paintMessageBox and the collision code use
	 * 21000 as the threshold at which a new message may start.
	 */
	public static int messageTimer = 0;
	/**
	 * Height of the open banner in pixels; paintMinimap keeps the target arrow below it.
	 */
	static int bannerHeight;
	public static int bannerColor = 16776960;
	static BitmapFont countLabel;
	static int countOffset;
	GameCanvas owner;
	/**
	 * Index into the per-level tables; level 8 is the checkpoint race, and level 0 gets no sprites
	 * and takes no damage.
	 */
	public static int level = 0;
	/**
	 * Only gates the pause key and fine payment in update; the simulation keeps running
	 * regardless.
	 */
	boolean paused = false;
	static Image dashboardImg;
	static Image speedBarImg;
	static Image speedoImg;
	static Image topBarImg;
	static Image topBlocksImg;
	static Image shakeImg;
	static Image smallDigitsImg;
	static Image bigDigitsImg;
	static Image countIconImg;
	static Image tickerImg;
	/**
	 * Strip of nine arrow frames laid side by side, selected by arrowFrame in paintMinimap.
	 */
	static Image arrowStrip;
	public static ScreenLayout background;
	public static Effect car;
	/**
	 * Slot 0 always holds the player car, and the AI loops start at index 1.
	 */
	static Effect[] cars;
	static Marker[] pedestrians;
	static ModeIndicator[] indicators;
	static Route taxi;
	/**
	 * Camera offset from the player in 16.16 fixed point, eased back toward the car each frame in
	 * update.
	 */
	int cameraOffsetX = 0;
	int cameraOffsetY = 0;
	static int cameraX;
	static int cameraY;
	/**
	 * Map variant 0..3, shared by ScreenLayout and Marker.spawnAll so that both use the same
	 * layout.
	 */
	static int mapVariant = 0;
	/**
	 * -1 while a won level must still wait before its results; nothing sets it, so ending 3 only
	 * waits for the player to stop.
	 */
	static int finishState = 0;

	/**
	 * Builds a level by resetting all per-level statics, filling cars with the player at index 0
	 * followed by AI cars placed on free waypoints, then loading images and committing an initial
	 * zero-length step so that paint has a consistent state.
	 */
	public RandomSource(GameCanvas owner, int level) {
		this.owner = owner;
		RandomSource.level = level;
		blinkTimer = 0;
		arrestTimer = 0L;
		arrested = false;
		arrestingCar = -1;
		fareEarnings = 0;
		finesPaid = 0;
		timeLeft = 0;
		penaltiesPaid = 0;
		timeBonus = 0;
		GameCanvas.clearList();
		// Starting at the message threshold allows the first collision or pickup message to appear
		// at once.
		messageTimer = 21000;
		for (int i = 0; i < Effect.seatCounts[0]; i++) {
			farePopupX[i] = 0;
			farePopupY[i] = 0;
		}
		wantedLevel = 0;
		damageTotal = 0;
		for (int i = 0; i < 8; i++) {
			damageBars[i] = 0;
		}
		GameCanvas.releaseImages();
		// nextInt() % 4 is 0 even for Integer.MIN_VALUE, whose Math.abs stays negative, so the
		// result is always in 0..3.
		mapVariant = Math.abs(random.nextInt()) % 4;
		background = new ScreenLayout(mapVariant);
		byte[] carsPerType = carCounts[GameCanvas.difficultyTier][level];
		// Starts at 1 to reserve a slot for the player car on top of the per-type AI counts.
		int total = 1;
		for (int i = 0; i < carsPerType.length; i++) {
			total += carsPerType[i];
		}
		cars = new Effect[total];
		car = new Effect(0, 0);
		// Converts tiles to the centre pixel in 16.16 form; + binds tighter than <<, so tile 16
		// becomes (16*24+12) << 16, which is pixel 396.
		car.posX = startPositions[level][0] * 24 + 12 << 16;
		car.posY = startPositions[level][1] * 24 + 12 << 16;
		car.prevHeading = startPositions[level][2];
		car.prevTrack = startPositions[level][2];
		car.handbrake();
		car.prevVelX = 0;
		car.prevVelY = 0;
		cameraOffsetX = 0;
		cameraOffsetY = 0;
		int carIdx = 0;
		cars[(carIdx++)] = car;
		for (int type = 0; type < carsPerType.length; type++) {
			for (int j = 0; j < carsPerType[type]; j++) {
				cars[carIdx] = new Effect(type, carIdx);
				// In the race every AI car starts at waypoint 0, with no overlap search.
				if (level == 8) {
					cars[carIdx].setWaypoint(0);
				} else {
					// Random start waypoint on the car's own route; setWaypoint returns the index
					// it used, which the loop compares against wp0 to detect a full cycle.
					int wp = cars[carIdx].setWaypoint(Math.abs(random.nextInt()) % ScreenLayout.routes[cars[carIdx].routeIndex].length);
					int wp0 = wp;
					// move to the next waypoint until the car overlaps no earlier one
					for (int k = 0; k < carIdx; k++) {
						// A car clashes with an earlier one when it shares the same waypoint index
						// or when their boxes, sized by the sum of both radii, overlap on both
						// axes.
						if ((cars[carIdx].waypointIndex == cars[k].waypointIndex) || ((Math.abs(cars[carIdx].posX - cars[k].posX) < cars[carIdx].halfLength + cars[k].halfLength) && (Math.abs(cars[carIdx].posY - cars[k].posY) < cars[carIdx].halfLength + cars[k].halfLength))) {
							// Moves on one waypoint and restarts the scan, because k = -1 becomes
							// 0 after k++; returning to wp0 means every waypoint clashed, and
							// construction stops there.
							wp = cars[carIdx].setWaypoint(wp + 1);
							if (wp0 == wp) {
								System.out.println("\n\n\nERROR: decrease cars on level! \n\n\n\n");
								return;
							}
							k = -1;
						}
					}
				}
				carIdx++;
			}
		}
		// The sprite count grows with tier and level: tier 1, level 3 gives (1 + 1) * 20 + 3 * 5 =
		// 55.
		if ((level == 0) || (level == 8)) {
			pedestrians = null;
		} else {
			pedestrians = Marker.spawnAll(background, mapVariant, (1 + GameCanvas.difficultyTier) * 20 + level * 5);
		}
		if (level != 0) {
			// Uses the tier-0 limit for every tier; at tier 0 the divisor is 40000, so level 1
			// gives 200000 / 40000 = 5.
			long startTime = timeLimits[0][level];
			if (taxi != null) {
				taxi.setIndex((int)startTime / (40000 - GameCanvas.difficultyTier * 5000));
			}
		}
		dashboardImg = GameCanvas.loadImageFromResource(0, 494, 3);
		speedBarImg = GameCanvas.loadImageFromResource(637, 233, 3);
		speedoImg = GameCanvas.loadImageFromResource(494, 143, 3);
		topBarImg = GameCanvas.loadImageFromResource(1243, 394, 3);
		topBlocksImg = GameCanvas.loadImageFromResource(870, 373, 3);
		bigDigitsImg = GameCanvas.loadImageFromResource(1637, 234, 3);
		smallDigitsImg = GameCanvas.loadImageFromResource(1871, 149, 3);
		tickerImg = GameCanvas.loadImageFromResource(2020, 233, 3);
		shakeImg = GameCanvas.loadImageFromResource(2440, 121, 3);
		countIconImg = GameCanvas.loadImageFromResource(2253, 187, 3);
		arrowStrip = GameCanvas.loadImageFromResource(2561, 317, 3);
		arrowFrame = 0;
		// The arrow strip holds nine equal frames, so each frame is one ninth of the image width.
		arrowWidth = arrowStrip.getWidth() / 9;
		arrowHeight = arrowStrip.getHeight();
		// A zero-length step followed by a commit gives every car a committed state before the
		// first frame; the commit loop runs separately so that all steps finish first.
		for (int i = 0; i < cars.length; i++) {
			cars[i].step(0);
		}
		for (int i = 0; i < cars.length; i++) {
			cars[i].commitState();
		}
		// The camera starts centred on the player with no easing offset, since cameraOffsetX and cameraOffsetY were just
		// zeroed.
		cameraX = car.posX >> 16;
		cameraY = car.posY >> 16;
		ScreenLayout.setScroll(cameraX, cameraY);
		levelStartTime = System.currentTimeMillis();
		minutes = 0;
		elapsed = 0;
		System.gc();
		Thread.yield();
	}

	/**
	 * Clears every static reference to images, cars, sprites and indicators, and resets the shared
	 * helpers, so that a finished level can be collected; the null checks make a second call
	 * harmless.
	 */
	static void releaseResources() {
		resultLabels = null;
		dashboardImg = null;
		speedBarImg = null;
		speedoImg = null;
		topBarImg = null;
		topBlocksImg = null;
		shakeImg = null;
		smallDigitsImg = null;
		bigDigitsImg = null;
		countIconImg = null;
		tickerImg = null;
		arrowStrip = null;
		ScreenLayout.releaseAll();
		background = null;
		car = null;
		if (cars != null) {
			for (int i = 0; i < cars.length; i++) {
				cars[i] = null;
			}
			cars = null;
			Effect.releaseSprites();
		}
		if (pedestrians != null) {
			for (int i = 0; i < pedestrians.length; i++) {
				pedestrians[i] = null;
			}
			pedestrians = null;
			Marker.clearImages();
		}
		if (indicators != null) {
			for (int i = 0; i < indicators.length; i++) {
				indicators[i] = null;
			}
			indicators = null;
			ModeIndicator.clearImages();
		}
		GameObject.clear();
		ModeIndicator.phase = 0;
	}

	/**
	 * Draw order sets the layering: map, then trails, sprites and indicators (not in the race),
	 * game objects, items, the HUD, fare popups, the banner, the overlay, the target arrow, and
	 * last the arrest box on top. The clip is reset between stages because the helpers leave it
	 * narrowed.
	 */
	public final void paint(Graphics g) {
		background.paintMap(g);
		g.setClip(0, 0, SCREEN_W, SCREEN_H);
		if (level != 8) {
			Effect.paintTrail(g);
			if (pedestrians != null) {
				for (int i = 0; i < pedestrians.length; i++) {
					pedestrians[i].paintSprite(g);
				}
			}
			if (indicators != null) {
				for (int i = 0; i < indicators.length; i++) {
					indicators[i].paintSprite(g);
				}
			}
		}
		g.setClip(0, 0, SCREEN_W, SCREEN_H);
		GameObject.drawAll(g);
		background.paintItems(g);
		g.setClip(0, 0, SCREEN_W, SCREEN_H);
		paintHud(g);
		if (level == 8) {
			paintSpeedometer(g);
		}
		paintTopBar(g);
		g.setClip(0, 0, SCREEN_W, SCREEN_H);
		// Splits the fare into tens and ones; a fare of 25 is drawn as 2 then 5 at each live
		// popup.
		int score10s = GameCanvas.totalScore / 10;
		int score1s = GameCanvas.totalScore % 10;
		for (int i = 0; i < Effect.seatCounts[0]; i++) {
			if (farePopupY[i] > 0) {
				int x = drawDigit(g, farePopupX[i], farePopupY[i], score10s, true);
				x = drawDigit(g, x, farePopupY[i], score1s, true);
			}
		}
		g.setClip(0, 0, SCREEN_W, SCREEN_H);
		if (GameCanvas.musicOn) {
			paintBanner(g);
		}
		GameCanvas.drawMessages(g);
		if (level != 8) {
			paintMinimap(g, true);
		}
		// The arrest box appears only after the 1500-tick arrest delay, matching when the fine can
		// be paid.
		if ((arrested) && (arrestTimer >= 1500L)) {
			paintMessageBox(g);
		}
	}

	public final void update(int deltaTicks, int keysPressed, int keysHeld, int keysReleased) {
		// Caps a frame at 93 ticks; dt keeps this capped value for the non-physics updates, while
		// deltaTicks is consumed by the sub-step loop below.
		if (deltaTicks > 93) {
			deltaTicks = 93;
		}
		int dt = deltaTicks;
		blinkTimer += deltaTicks;
		for (int i = 0; i < Effect.seatCounts[0]; i++) {
			// At the 93-tick cap a popup rises by 11 px per frame.
			farePopupY[i] -= (dt >> 3);
		}
		if (GameCanvas.musicOn) {
			// While the banner is open, the keys in 0x1090 close it early by jumping to 6000; the
			// timer keeps counting past 6000, so a new message waits until it reaches 21000, which
			// is 15000 ticks after closing.
			if (messageTimer < 6000) {
				if (((keysHeld & 0x1090) != 0) && (!paused)) {
					messageTimer = 6000;
				}
				messageTimer += deltaTicks;
				if (messageTimer >= 6000) {
					GameCanvas.rightPanelVisible = false;
					GameCanvas.leftPanelVisible = true;
				}
			} else {
				messageTimer += deltaTicks;
			}
		}
		try {
			// Steering is frozen once levelEnding is 4, the state set when the player finishes
			// the race.
			if (GameCanvas.levelEnding != 4) {
				// Only one press is handled per frame, in priority order; the two brake actions
				// are ignored while arrested.
				if ((keysPressed & 0x804) != 0) {
					car.slideState = 1;
				} else if ((keysPressed & 0x2008) != 0) {
					car.slideState = 2;
				} else if (((keysPressed & 0x8002) != 0) && (!arrested)) {
					car.handbrake();
				} else if (((keysPressed & 0x201) != 0) && (!arrested)) {
					car.releaseBrake();
				}
				if ((keysReleased & 0x201) != 0) {
					car.clearBraking();
				} else if ((keysReleased & 0x804) != 0) {
					car.clearRequest(1);
				} else if ((keysReleased & 0x2008) != 0) {
					car.clearRequest(2);
				}
			}
			if (!paused) {
				if ((keysHeld & 0x20) != 0) {
					pause();
				} else if (((keysHeld & 0x1090) != 0) && (arrested) && (arrestTimer >= 1500L)) {
					// pay the fine for the current wanted level
					if (car.money >= wantedLevel * 100) {
						// Pays wantedLevel * 100 from money, or everything if that is less:
						// wanted level 3 with 250 available pays 250 and leaves 0. The arrest then
						// ends and the arresting car is released.
						car.money -= wantedLevel * 100;
						finesPaid += wantedLevel * 100;
					} else {
						finesPaid += car.money;
						car.money = 0;
					}
					if (car.money < 0) {
						car.money = 0;
					}
					wantedLevel = 0;
					arrested = false;
					GameCanvas.clearList();
					GameCanvas.rightPanelVisible = false;
					GameCanvas.leftPanelVisible = true;
					cars[arrestingCar].releaseBrake();
				}
			}
			// AI runs before physics and skips index 0, because the player is driven by input.
			for (int i = 1; i < cars.length; i++) {
				cars[i].updateAi(deltaTicks);
			}
			// The loop stops either when the ticks are used up or when a wall-clock deadline of
			// the same number of milliseconds passes, so on a slow device leftover ticks are
			// dropped instead of stalling the frame.
			long targetTime = System.currentTimeMillis() + deltaTicks;
			while ((deltaTicks > 0) && (System.currentTimeMillis() < targetTime)) {
				// Each pass tentatively steps every car through all remaining ticks, then searches
				// for the earliest tile hit or car-pair hit; an earliest of deltaTicks + 1 means
				// nothing hit.
				for (int i = 0; i < cars.length; i++) {
					cars[i].step(deltaTicks);
				}
				int earliest = deltaTicks + 1;
				Effect bodyA = null;
				Effect bodyB = null;
				for (int i = 0; i < cars.length; i++) {
					// clipToTiles and timeToCollision return a negative value for no hit; a hit
					// with a car clears bodyB so that the wall response is used.
					int ct = cars[i].clipToTiles(deltaTicks);
					if ((ct >= 0) && (ct < earliest)) {
						earliest = ct;
						bodyA = cars[i];
						bodyB = null;
					}
					for (int k = 0; k < cars.length; k++) {
						if (i == k) {
							continue;
						}
						ct = cars[i].timeToCollision(cars[k], deltaTicks);
						if ((ct >= 0) && (ct < earliest)) {
							earliest = ct;
							bodyA = cars[i];
							bodyB = cars[k];
						}
					}
				}
				// Backs off by up to two ticks so bodies stop just before contact: 10 of 40
				// becomes 8, 2 becomes 1, and 1 stays 1.
				if ((earliest > 1) && (earliest < deltaTicks)) {
					earliest--;
					if (earliest > 1) {
						earliest--;
					}
				}
				// On a hit every car is stepped again by only the shortened time before the
				// collision is resolved.
				if (bodyA != null) {
					for (int i = 0; i < cars.length; i++) {
						cars[i].step(earliest);
					}
					if (bodyB != null) {
						bodyA.resolveCollision(bodyB);
					} else {
						bodyA.resolveTileCollision();
					}
					if ((bodyA == car) || (bodyB == car)) {
						if ((level != 8) && (level != 0)) {
							// The hit side picks the first gauge segment to fill, and the bounce
							// speed is the amount of damage.
							applyGauge(car.impactSide, car.bounceSpeed, false);
						}
						if ((level != 8) && (bodyB != null) && (GameCanvas.musicOn) && (messageTimer >= 21000) && (!arrested)) {
							bannerColor = 14680064;
							GameCanvas.rightPanelVisible = true;
							GameCanvas.leftPanelVisible = true;
							messageTimer = 0;
							GameCanvas.clearList();
							// Picks one of four consecutive collision texts starting at index 147.
							GameCanvas.setListPopup(null, TextResources.texts[147 + Math.abs(random.nextInt() % 4)], 1);
						}
						SoundManager.play(6);
					}
				}
				// With no hit, earliest is deltaTicks + 1, so deltaTicks becomes -1 and the loop
				// ends after the commit; an earliest of 0 consumes nothing, leaving only the
				// wall-clock deadline to end the loop.
				deltaTicks -= earliest;
				for (int i = 0; i < cars.length; i++) {
					cars[i].commitState();
				}
			}
			// From here on the full frame time dt is used, since deltaTicks has been consumed.
			car.updateTimers(dt);
			Effect.tickBlink(dt);
			for (int i = 0; i < cars.length; i++) {
				if (cars[i].trailActive) {
					cars[i].updateTrail(dt);
				}
			}
			GameObject.updateVisible();
			for (int i = 0; i < cars.length; i++) {
				cars[i].updateIdle(dt);
			}
			if (level != 8) {
				if (pedestrians != null) {
					for (int i = 0; i < pedestrians.length; i++) {
						pedestrians[i].update(dt);
					}
				}
				ModeIndicator.advancePhase(dt);
				// Any car touching an unshown indicator reveals it, but only the player (b == 0)
				// raises the wanted level, capped at 12.
				for (int i = 0; i < indicators.length; i++) {
					if (!indicators[i].shown) {
						for (int b = 0; b < cars.length; b++) {
							if (cars[b].containsPoint(indicators[i].posX, indicators[i].posY)) {
								indicators[i].show();
								if (b == 0) {
									wantedLevel = wantedLevel < 12 ? wantedLevel + 1 : 12;
								}
							}
						}
					}
				}
			}
			// When the 1500-tick delay ends, the message depends on the money: none, enough for
			// the full fine, or only part of it.
			if ((arrested) && (arrestTimer < 1500L)) {
				arrestTimer += dt;
				if (arrestTimer >= 1500L) {
					if (car.money == 0) {
						GameCanvas.setListPopup(null, TextResources.texts[116], 2);
					} else if (car.money >= wantedLevel * 100) {
						GameCanvas.setListPopup(null, TextResources.texts[117] + wantedLevel * 100 + TextResources.texts[118], 2);
					} else {
						GameCanvas.setListPopup(null, TextResources.texts[117] + car.money + TextResources.texts[119], 2);
					}
					GameCanvas.rightPanelVisible = true;
					GameCanvas.leftPanelVisible = true;
				}
			}
			// Returns the class of the item the player picked up, or 0 if none.
			int hitClass = ScreenLayout.removePickupNear(car);
			if (hitClass != 0) {
				switch (hitClass) {
					case 1:
						bannerColor = 255;
						if (--wantedLevel < 0) {
							wantedLevel = 0;
						}
						break;
					case 2:
						car.money += 10;
						timeLeft += 10;
						bannerColor = 255;
						break;
					case 3:
						// Takes at most 10 and never drives money below 0: 7 available
						// deducts 7.
						int deduct = Math.min(car.money, 10);
						car.money -= deduct;
						penaltiesPaid += deduct;
						bannerColor = 14680064;
						break;
					case 4:
						// A type-4 pickup shrinks every gauge segment by a quarter instead of
						// adding damage.
						applyGauge(-1, 0, true);
						bannerColor = 255;
						break;
					case 5:
						bannerColor = 255;
						car.applyPowerup(hitClass);
						break;
					case 6:
					case 7:
						bannerColor = 14680064;
						car.applyPowerup(hitClass);
						break;
					default:
						break;
				}
				// Shown only when the message threshold has been reached and normal play is on;
				// the abs of a remainder modulo 3 gives a column in 0..2.
				if ((GameCanvas.musicOn) && (!arrested) && (messageTimer >= 21000) && (GameCanvas.levelEnding == 0)) {
					GameCanvas.rightPanelVisible = true;
					GameCanvas.leftPanelVisible = true;
					messageTimer = 0;
					GameCanvas.clearList();
					GameCanvas.setListPopup(null, pickupMessages[(hitClass - 1)][Math.abs(random.nextInt() % pickupMessages[0].length)], 1);
					SoundManager.play(4);
				}
			}
			if (GameCanvas.levelEnding == 0) {
				updateTimer();
			}
			// let the camera offset catch up with the car's movement
			if ((cars[0].prevVelX == 0) && (cars[0].prevVelY == 0) && (Math.abs(cameraOffsetX >> 16) <= 2) && (Math.abs(cameraOffsetY >> 16) <= 2)) {
				cameraOffsetY = 0;
				cameraOffsetX = 0;
			} else {
				// The offset snaps to 0 when the player has no previous motion and is within 2 px;
				// otherwise it moves toward prevVelX << 10 by the pixel difference times dt*dt/2 in
				// 1/65536 units: dt 16 with a 3 px gap lowers cameraOffsetX by 384.
				int scrAdj = dt * dt >> 1;
				int idleDx = (cameraOffsetX - (cars[0].prevVelX << 10) >> 16) * scrAdj;
				int idleDy = (cameraOffsetY - (cars[0].prevVelY << 10) >> 16) * scrAdj;
				cameraOffsetX -= idleDx;
				cameraOffsetY -= idleDy;
			}
			// The camera is frozen when levelEnding is 4, but the scroll is still reapplied.
			if (GameCanvas.levelEnding != 4) {
				cameraX = cars[0].posX + cameraOffsetX >> 16;
				cameraY = cars[0].posY + cameraOffsetY >> 16;
			}
			ScreenLayout.setScroll(cameraX, cameraY);
			// Any car of sprite type 8 within 60 px of the player on both axes makes the arrest
			// while the wanted level is above 0; the break ensures only one car makes it.
			if ((wantedLevel > 0) && (!arrested)) {
				for (int i = 1; i < cars.length; i++) {
					if ((cars[i].spriteType == 8) && (Math.abs((cars[i].posX >> 16) - (car.posX >> 16)) <= 60) && (Math.abs((cars[i].posY >> 16) - (car.posY >> 16)) <= 60)) {
						cars[i].startDrift();
						car.startDrift();
						arrested = true;
						arrestTimer = 0L;
						arrestingCar = i;
						GameCanvas.rightPanelVisible = false;
						GameCanvas.leftPanelVisible = true;
						break;
					}
				}
			}
		} catch (Exception e) {
			System.out.println("############# EXCEPTION in GAME ! ##################");
			e.printStackTrace();
		}
		// Runs outside the try block; the taxi logic applies to normal levels, while the race uses
		// player checkpoints in 24-px tiles.
		if (level != 8) {
			updateTaxi();
		} else {
			// checkpoints of the race track, in tiles
			int gtX = (car.posX >> 16) / 24;
			int gtY = (car.posY >> 16) / 24;
			// The checkpoints must be crossed in order, each being a tile row or column band;
			// reaching 12 finishes the race with levelEnding 4 unless an AI car already set 5.
			switch (car.waypointIndex) {
				case 0:
					if ((gtX >= 3) && (gtX <= 8) && (gtY == 33)) {
						car.waypointIndex += 1;
					}
					break;
				case 1:
					if ((gtX >= 11) && (gtX <= 16) && (gtY == 23)) {
						car.waypointIndex += 1;
					}
					break;
				case 2:
					if ((gtX >= 11) && (gtX <= 16) && (gtY == 10)) {
						car.waypointIndex += 1;
					}
					break;
				case 3:
					if ((gtX == 10) && (gtY >= 3) && (gtY <= 8)) {
						car.waypointIndex += 1;
					}
					break;
				case 4:
					if ((gtX >= 3) && (gtX <= 8) && (gtY == 10)) {
						car.waypointIndex += 1;
					}
					break;
				case 5:
					if ((gtX == 10) && (gtY >= 13) && (gtY <= 18)) {
						car.waypointIndex += 1;
					}
					break;
				case 6:
					if ((gtX >= 22) && (gtX <= 27) && (gtY == 23)) {
						car.waypointIndex += 1;
					}
					break;
				case 7:
					if ((gtX == 20) && (gtY >= 37) && (gtY <= 42)) {
						car.waypointIndex += 1;
					}
					break;
				case 8:
					if ((gtX >= 13) && (gtX <= 18) && (gtY == 47)) {
						car.waypointIndex += 1;
					}
					break;
				case 9:
					if ((gtX == 13) && (gtY >= 55) && (gtY <= 60)) {
						car.waypointIndex += 1;
					}
					break;
				case 10:
					if ((gtX >= 3) && (gtX <= 8) && (gtY == 47)) {
						car.waypointIndex += 1;
					}
					break;
				case 11:
					if ((gtX >= 3) && (gtX <= 8) && (gtY == 40)) {
						car.waypointIndex += 1;
					}
					break;
				case 12:
					if ((GameCanvas.levelEnding != 5) && (GameCanvas.levelEnding != 4)) {
						GameCanvas.levelEnding = 4;
						tallyHits();
					}
					break;
				default:
					break;
			}
			// An AI car counts as the winner once it reaches the second-to-last waypoint of route
			// 0, unless the race has already ended. The hits are tallied once, when it ends.
			for (int i = 1; i < cars.length; i++) {
				if (cars[i].waypointIndex >= ScreenLayout.routes[0].length - 2) {
					if ((GameCanvas.levelEnding != 4) && (GameCanvas.levelEnding != 5)) {
						GameCanvas.levelEnding = 5;
						tallyHits();
					}
				}
			}
		}
	}

	public final void pause() {
		paused = true;
	}

	public final void resume() {
		paused = false;
	}

	private void paintHud(Graphics g) {
		g.setClip(0, 0, SCREEN_W, SCREEN_H);
		if (level != 8) {
			for (int i = 0; i < 8; i++) {
				// Fill as a percentage of a 45-point segment, which picks one of three colours: 30
				// points gives 66, the middle band.
				int barHeight = 100 * damageBars[i] / 45;

				if (barHeight < 50) {
					g.setColor(65280);
				} else if (barHeight < 100) {
					g.setColor(16776960);
				} else {
					g.setColor(14680064);
				}
				g.fillRect(14 + damageBarX[i], 170 + damageBarY[i], damageBarW[i], damageBarH[i]);
			}
		}
		g.setClip(0, 0, SCREEN_W, SCREEN_H);
		// The money box spans x 72..102; digits are drawn right to left 5 px apart starting at 96,
		// and the do-while ensures a value of 0 still shows one digit.
		int x = 102;
		int barY = SCREEN_H - 14;

		g.setColor(0);
		g.fillRect(72, barY, 30, 14);
		g.setColor(13421772);
		g.drawRect(72, barY, 30, 14);
		x--;
		int digitY = barY + (14 - smallDigitsImg.getHeight()) / 2;
		int value = car.money;
		do {
			x -= 5;
			drawDigit(g, x, digitY, value % 10, false);
			value /= 10;
		} while (value != 0);
		g.setClip(0, 0, SCREEN_W, SCREEN_H);
		// The dashboard sits on the bottom edge.
		g.drawImage(dashboardImg, 0, SCREEN_H, Graphics.BOTTOM | Graphics.LEFT);
		if (level != 8) {
			g.setColor(0);
			for (int i = 0; i < cars[0].getSeatCount(); i++) {
				if (i < cars[0].getFreeSeats()) {
					g.fillRect(seatMarkX[i], SCREEN_H - seatMarkY[i], 4, 9);
				}
			}
			if (shakeLevel != 0) {
				// Clips to half the image width, then shifts the image left by half its width to
				// show the right half.
				g.setClip(21, SCREEN_H - 3, shakeImg.getWidth() >> 1, shakeImg.getHeight());
				int off = shakeLevel < 0 ? 0 : shakeImg.getWidth() >> 1;
				g.drawImage(shakeImg, 21 - off, SCREEN_H - 3, Graphics.TOP | Graphics.LEFT);
			}
		}
		// Draws the clock as mm:ss from x 44, using glyph 10 as the separator.
		int ty = SCREEN_H - 14;
		x = drawDigit(g, 44, ty, minutes / 10, false);
		x = drawDigit(g, x, ty, minutes % 10, false);
		x = drawDigit(g, x, ty, 10, false);
		x = drawDigit(g, x, ty, elapsed / 10, false);
		x = drawDigit(g, x, ty, elapsed % 10, false);
		int indicatorY = COUNTER_Y;
		// The race shows checkpoints left (12 - waypointIndex); other levels show the taxi's total
		// count.
		if (level == 8) {
			if (car != null) {
				int rem = 12 - car.waypointIndex;
				x = drawDigit(g, 2, indicatorY, rem / 10, false);
				x = drawDigit(g, x, indicatorY, rem % 10, false);
			}
		} else if (taxi != null) {
			int cnt = taxi.getTotalCount();
			x = drawDigit(g, 2, indicatorY, cnt / 10, false);
			x = drawDigit(g, x, indicatorY, cnt % 10, false);
		}
	}

	/**
	 * Draws one glyph by clipping to its cell and shifting the strip so the glyph lands at x, then
	 * returns the next x. Negative values draw 0 and larger values wrap modulo 11; digits advance
	 * a fixed 7 or 5 px, while the separator advances its width plus 1.
	 */
	private static int drawDigit(Graphics g, int x, int y, int digit, boolean large) {
		digit = digit < 0 ? 0 : digit % 11;

		int w;
		int h;
		int spacing;
		if (large) {
			w = digitbigX[(digit + 1)] - digitbigX[digit];
			h = 11;
			spacing = 10 == digit ? w + 1 : 7;
		} else {
			w = digitliteX[(digit + 1)] - digitliteX[digit];
			h = 5;
			spacing = 10 == digit ? w + 1 : 5;
		}
		g.setClip(x, y, w, h);
		if (large) {
			g.drawImage(bigDigitsImg, x - digitbigX[digit], y, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawImage(smallDigitsImg, x - digitliteX[digit], y, Graphics.TOP | Graphics.LEFT);
		}
		return x + spacing;
	}

	private void paintSpeedometer(Graphics g) {
		g.setClip(0, 0, SCREEN_W, SCREEN_H);
		g.setColor(0);
		g.fillRect(14, SCREEN_H - 38, 21, 38);
		// The bar is clipped to the fraction getSpeed() / speed of its width, so at half speed
		// half the bar shows; speed must be non-zero.
		g.setClip(1, SCREEN_H - 44, speedBarImg.getWidth() * car.getSpeed() / car.speed, speedBarImg.getHeight());
		g.drawImage(speedBarImg, 1, SCREEN_H - 44, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, SCREEN_W, SCREEN_H);
		g.drawImage(speedoImg, 24, SCREEN_H - 10, Graphics.TOP | Graphics.HCENTER);
		int ty = SCREEN_H - 26;
		// velocity / 50 is shown as three big digits: 6150 gives 123.
		int spd = car.velocity / 50;
		int x = drawDigit(g, 14, ty, spd / 100, true);
		x = drawDigit(g, x, ty, spd % 100 / 10, true);
		x = drawDigit(g, x, ty, spd % 10, true);
		g.setClip(0, 0, SCREEN_W, SCREEN_H);
	}

	/**
	 * Damage fills segment gaugeIndex and spills the overflow into the following segments: with
	 * bars[6] at 20, 60 points fills it to 45 and puts 35 into bars[7], and anything beyond
	 * segment 7 is dropped. Decay instead scales every segment to 75%, rounded down, so 45 becomes
	 * 33.
	 */
	private static void applyGauge(int gaugeIndex, int amount, boolean decay) {
		if (!decay) {
			amount = amount > 360 ? 360 : amount;
			int remaining = amount;
			while ((remaining > 0) && (gaugeIndex < 8)) {
				if (45 - damageBars[gaugeIndex] > remaining) {
					damageBars[gaugeIndex] += remaining;
					remaining = 0;
				} else {
					remaining -= 45 - damageBars[gaugeIndex];
					damageBars[gaugeIndex] = 45;
					gaugeIndex++;
				}
			}
		} else {
			for (int j = 0; j < 8; j++) {
				damageBars[j] = 75 * damageBars[j] / 100;
			}
		}
		damageTotal = 0;
		for (int i = 0; i < 8; i++) {
			damageTotal += damageBars[i];
		}
		// Full damage ends play by setting levelEnding to 1, except while arrested.
		if ((!arrested) && (damageTotal >= 360)) {
			GameCanvas.levelEnding = 1;
		}
	}

	private static void paintTopBar(Graphics g) {
		g.setClip(0, 0, SCREEN_W, SCREEN_H);
		g.drawImage(topBarImg, HUD_CENTER_X, 0, Graphics.TOP | Graphics.HCENTER);
		// One block per five hits, capped at the image's 4 rows, with at least one block once any
		// were made: 3 gives 1, 12 gives 2, and 49 gives 4.
		int zones = Math.min(49, car.hitCount);
		int blocks = Math.min(4, zones / 5);
		blocks = (zones > 0) && (blocks == 0) ? 1 : blocks;
		if (blocks > 0) {
			// Shows one quarter-height row of the blocks image, shifted up by (blocks - 1) rows.
			g.setClip(HUD_CENTER_X - (topBlocksImg.getWidth() >> 1), 4, topBlocksImg.getWidth(), topBlocksImg.getHeight() / 4);
			g.drawImage(topBlocksImg, HUD_CENTER_X, 4 - topBlocksImg.getHeight() / 4 * (blocks - 1), Graphics.TOP | Graphics.HCENTER);
		}
		g.setClip(0, 0, SCREEN_W, SCREEN_H);
		if (car.hitCount != 0) {
			g.drawImage(countIconImg, SCREEN_W - countOffset, 3, Graphics.TOP | Graphics.RIGHT);
			if (car.hitCount > 1) {
				countLabel.drawText(g, SCREEN_W - countOffset, 3, Graphics.TOP | Graphics.LEFT);
			}
		}
		if (wantedLevel != 0) {
			paintTicker(g, 0, 3, blinkTimer);
		}
	}

	private static void paintTicker(Graphics g, int x, int y, int timer) {
		int w = tickerImg.getWidth() >> 1;
		int h = tickerImg.getHeight();
		int page = 0;
		// blinks faster the higher the wanted level
		int cycle = 100 * (12 - wantedLevel + 1);
		// The ticker image holds two frames side by side; the first half of each cycle shows frame
		// 0 and the second half frame 1, with cycle = 100 * (13 - wantedLevel), so level 12
		// switches every 50 ticks and level 1 every 600.
		int offset = -w * (timer % cycle / (cycle >> 1));
		g.setClip(x, y, w, h);
		g.drawImage(tickerImg, x + offset, y, Graphics.TOP | Graphics.LEFT);
	}

	private static void paintMessageBox(Graphics g) {
		g.setClip(0, 0, SCREEN_W, SCREEN_H);
		// Holding the timer at the message threshold keeps the banner closed and lets a new
		// message start at once after the arrest.
		messageTimer = 21000;
		int tickerW = tickerImg.getWidth() >> 1;
		int tickerH = tickerImg.getHeight();
		// Box height is the larger of the text lines plus two ticker heights and the portrait plus
		// two ticker heights plus 2; the box is then centred vertically in the screen.
		int boxHeight = (GameCanvas.listItems.length * (BitmapFont.getLineHeight(1) + 1) + 1 + (tickerH + tickerH)) > (GameCanvas.arrowImages[2].getHeight() + tickerH * 2 + 2) ? GameCanvas.listItems.length * (BitmapFont.getLineHeight(1) + 1) + 1 + (tickerH + tickerH) : GameCanvas.arrowImages[2].getHeight() + tickerH * 2 + 2;
		int y = (SCREEN_H - boxHeight) / 2;
		g.setColor(3342336);
		g.fillRect(2, y, 171, boxHeight);
		g.setColor(14680064);
		g.drawRect(2, y, 171, boxHeight);
		g.drawImage(GameCanvas.arrowImages[2], 3, y + 2 * tickerH, Graphics.TOP | Graphics.LEFT);
		paintTicker(g, HUD_CENTER_X - (tickerW >> 1), y + tickerH / 2, blinkTimer);
		GameCanvas.drawListCentered(g, 2 + GameCanvas.arrowWidth, y + 2 * tickerH, y + boxHeight, Graphics.LEFT);
	}

	public static void setShakeLevel(int power) {
		shakeLevel = power;
	}

	private void updateTimer() {
		long timeRemaining;
		if (level == 8) {
			timeRemaining = System.currentTimeMillis() - levelStartTime;
		} else {
			// Normal levels count down from the tier limit, divided by 4 unless GMidlet.valid
			// is set; the race counts up, so its value stays positive. For example, 200000 ms with
			// 75500 ms gone leaves 124500, shown as 02:04.
			timeRemaining = timeLimits[GameCanvas.difficultyTier][level] / (GMidlet.valid ? 1 : 4) - (System.currentTimeMillis() - levelStartTime);
		}
		if (timeRemaining > 0L) {
			int mn = (int)timeRemaining / 60 / 1000;
			int d = (int)(timeRemaining / 1000L) % 60;
			// Skips the update when neither the clock nor the money has changed since the last
			// frame.
			if ((elapsed == d) && (minutes == mn) && (lastMoney == car.money)) {
				return;
			}
			minutes = mn;
			elapsed = d;
			lastMoney = car.money;
		} else if ((!arrested) && (level != 8)) {
			// Running out of time tallies the pedestrians hit and ends the level with levelEnding
			// 2.
			tallyHits();
			GameCanvas.levelEnding = 2;
		}
	}

	/**
	 * Adds the player's hitCount to the tally of the current difficulty tier.
	 */
	private static void tallyHits() {
		GameCanvas.hitTotals[GameCanvas.difficultyTier] += car.hitCount;
	}

	/**
	 * Serves the taxi target only while the player is stopped, not arrested and in normal play,
	 * and within pickupRadius on both axes in 16.16 units. It then transfers patients one at a
	 * time, paying the fare each time, and moves on to the next target or continues the ride.
	 */
	private void updateTaxi() {
		if ((car.velocity == 0) && (!arrested)) {
			if (GameCanvas.levelEnding != 0) {
				return;
			}
		} else {
			return;
		}
		int curX = taxi.getTargetX();
		int curY = taxi.getTargetY();
		int dx = Math.abs(car.posX - curX);
		int dy = Math.abs(car.posY - curY);
		if ((dx > car.pickupRadius) || (dy > car.pickupRadius)) {
			return;
		}
		int offX = 0;
		int offY = 0;
		if (taxi.hospitalMode == 0) {
			while ((car.getFreeSeats() > 0) && (taxi.getCount() > 0)) {
				taxi.decrementPatientCount();
				car.loadPatient();
				fareEarnings += GameCanvas.totalScore;
				car.money += GameCanvas.totalScore;
				// Each unit pays the fare into both fareEarnings and money; the popup
				// position is recomputed every time, stepping 5 px right and up, so the last unit
				// sets where it appears.
				farePopupX[0] = (car.posX >> 16) - ScreenLayout.scrollX + offX;
				farePopupY[0] = (car.posY >> 16) - ScreenLayout.scrollY + offY;
				offX += 5;
				offY -= 5;
			}
		} else {
			while ((car.patientsAboard > 0) && (taxi.getCount() > 0)) {
				car.unloadPatient();
				taxi.decrementHospitalTimer();
				fareEarnings += GameCanvas.totalScore;
				car.money += GameCanvas.totalScore;
				farePopupX[0] = (car.posX >> 16) - ScreenLayout.scrollX + offX;
				farePopupY[0] = (car.posY >> 16) - ScreenLayout.scrollY + offY;
				offX += 5;
				offY -= 5;
			}
		}
		if ((level != 0) && (GameCanvas.musicOn) && (messageTimer >= 21000)) {
			bannerColor = 16776960;
			messageTimer = 0;
			GameCanvas.rightPanelVisible = true;
			GameCanvas.leftPanelVisible = true;
			GameCanvas.clearList();
			int msg = Math.abs(random.nextInt()) % 4;
			GameCanvas.setListPopup(null, TextResources.texts[176 + msg], 0);
		}
		// The last target tallies the hits and ends the level with levelEnding 3 before any target
		// change.
		if (taxi.isLastTarget()) {
			tallyHits();
			GameCanvas.levelEnding = 3;
			return;
		}
		// When picking up, the target changes on level 0, or once the car or the taxi has nothing
		// left; when dropping off, it changes once the taxi count is empty.
		if (taxi.hospitalMode == 0) {
			if ((level == 0) || (car.getFreeSeats() <= 0) || (taxi.getTotalCount() <= 0)) {
				taxi.advanceHospital();
				return;
			}
		} else if (taxi.getCount() <= 0) {
			taxi.advanceHospital();
			return;
		}
		taxi.advancePatient();
	}

	/**
	 * The banner lives in the first 6000 ticks of messageTimer and only in normal play, sized to
	 * the message lines or bannerMinHeight, whichever is larger.
	 */
	private static void paintBanner(Graphics g) {
		if (level != 0) {
			bannerHeight = 0;
		}
		if (messageTimer >= 6000) {
			bannerHeight = 0;
			return;
		}
		if (GameCanvas.levelEnding != 0) {
			bannerHeight = 0;
			return;
		}
		int textH = GameCanvas.listItems.length * (BitmapFont.getLineHeight(1) + 1) + 1;
		int maxH = Math.max(textH, GameCanvas.arrowHeight);
		// slide in during the first 500 ticks, slide out during the last 500
		if (messageTimer < 500) {
			// The height ramps linearly: with maxH 40, 250 ticks gives 20 and 5750 ticks gives
			// (500 - 250) * 40 / 500 = 20.
			bannerHeight = messageTimer % 500 * maxH / 500;
		} else if (messageTimer > 5500) {
			bannerHeight = (500 - (messageTimer - 5500) % 500) * maxH / 500;
		} else {
			bannerHeight = maxH;
		}
		g.setColor(3342336);
		g.fillRect(0, 0, SCREEN_W, bannerHeight);
		g.setColor(bannerColor);
		g.fillRect(0, bannerHeight, SCREEN_W, 1);
		// Text appears only while the banner is fully open; without a portrait it is centred,
		// otherwise it is indented past the portrait image.
		if ((messageTimer >= 500) && (messageTimer <= 5500) && (GameCanvas.listItems != null) && (GameCanvas.listItems[0] != null)) {
			if (GameCanvas.popupPicture < 0) {
				GameCanvas.drawListCentered(g, HUD_CENTER_X, 0, maxH, Graphics.HCENTER);
				return;
			}
			g.drawImage(GameCanvas.arrowImages[GameCanvas.popupPicture], 0, 0, Graphics.TOP | Graphics.LEFT);
			GameCanvas.drawListCentered(g, GameCanvas.arrowWidth, 0, maxH, Graphics.LEFT);
		}
	}

	/**
	 * Draws the arrow toward the taxi target, pinned to the screen edges; it is skipped while
	 * taxi.dirty is set. With highlight it blinks, showing only when blinkTimer % 300 is at least
	 * 150.
	 */
	static void paintMinimap(Graphics g, boolean highlight) {
		if (taxi.dirty) {
			return;
		}
		int step = (!highlight ? 1 : (int)(blinkTimer % 300L) / 150);
		if (step == 1) {
			int arrX = (taxi.getTargetX() >> 16) - ScreenLayout.scrollX - (arrowWidth >> 1);
			int arrY = (taxi.getTargetY() >> 16) - ScreenLayout.scrollY - (arrowHeight >> 1);
			// keep the arrow on screen and pick the frame pointing off-screen
			arrowFrame = 0;
			// Frames: 0 on screen, 1 top, 2 right, 3 bottom, 4 left, 5 top-left, 6 top-right, 7
			// bottom-right, 8 bottom-left; the top limit is bannerHeight, so the arrow never hides
			// under the banner.
			if (arrY < bannerHeight) {
				arrY = bannerHeight;
				if (arrX < 0) {
					arrX = 0;
					arrowFrame = 5;
				} else if (arrX > SCREEN_W - arrowWidth) {
					arrX = SCREEN_W - arrowWidth;
					arrowFrame = 6;
				} else {
					arrowFrame = 1;
				}
			} else if (arrY > SCREEN_H - arrowHeight) {
				arrY = SCREEN_H - arrowHeight;
				if (arrX < 0) {
					arrX = 0;
					arrowFrame = 8;
				} else if (arrX > SCREEN_W - arrowWidth) {
					arrX = SCREEN_W - arrowWidth;
					arrowFrame = 7;
				} else {
					arrowFrame = 3;
				}
			} else if (arrX < 0) {
				arrX = 0;
				arrowFrame = 4;
			} else if (arrX > SCREEN_W - arrowWidth) {
				arrX = SCREEN_W - arrowWidth;
				arrowFrame = 2;
			}
			g.setClip(0, 0, SCREEN_W, SCREEN_H);
			g.clipRect(0, 0, SCREEN_W, SCREEN_H);
			g.setClip(arrX, arrY, arrowWidth, arrowHeight);
			g.drawImage(arrowStrip, arrX - arrowWidth * arrowFrame, arrY, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, SCREEN_W, SCREEN_H);
		}
	}

	/**
	 * Draws a legend panel whose width is the wider of 156 and the header, with four sprite rows
	 * spaced cellHeight apart and labels right-aligned at x 161, followed by two lines of labels
	 * in two columns; resultLabels must hold at least eight entries before the call.
	 */
	public static void drawResults(Graphics g, int timer) {
		g.setClip(0, 0, SCREEN_W, SCREEN_H);
		int x = HUD_CENTER_X - 78;
		int y = HUD_PANEL_Y - 72;
		int lineH = BitmapFont.getLineHeight(1);
		int panelW = 156;
		panelW = GameCanvas.headerLabel.getWidth() > 156 ? GameCanvas.headerLabel.getWidth() : 156;
		g.setColor(3342336);
		g.fillRect(HUD_CENTER_X - (panelW >> 1) - 1, y - 1, panelW + 2, 147);
		g.setColor(14680064);
		g.drawRect(HUD_CENTER_X - (panelW >> 1) - 1, y - 1, panelW + 2, 147);
		GameCanvas.headerLabel.drawText(g, HUD_CENTER_X, y, Graphics.TOP | Graphics.HCENTER);
		y += 3 + GameCanvas.headerLabel.getHeight();
		g.setColor(14680064);
		g.drawLine(x + 5, y, SCREEN_W - 10 - x, y);
		y += 3 + (ScreenLayout.pickupHeight >> 1);
		int colSpritePos = x + 55;
		int colTextPos = SCREEN_W - x - 5;
		resultLabels[2].drawText(g, colTextPos, y - (lineH >> 1), Graphics.TOP | Graphics.RIGHT);
		g.setColor(16776960);
		ScreenLayout.paintSprite(g, x + 55, y, 2);
		g.setColor(16777215);
		// Covers the sprite cell with a square inset 2 px on each side, on which the animated
		// preview is drawn using timer.
		g.fillRect(x + 55 - (ScreenLayout.pickupWidth >> 1) + 2, y - (ScreenLayout.pickupHeight >> 1) + 2, ScreenLayout.pickupWidth - 4, ScreenLayout.pickupHeight - 4);
		Marker.drawPreview(g, x + 55, y, timer);
		g.setClip(0, 0, SCREEN_W, SCREEN_H);
		y += ScreenLayout.pickupHeight;
		resultLabels[3].drawText(g, colTextPos, y - (lineH >> 1), Graphics.TOP | Graphics.RIGHT);
		ScreenLayout.paintSprite(g, x + 55, y, 2);
		g.setClip(0, 0, SCREEN_W, SCREEN_H);
		y += ScreenLayout.pickupHeight;
		resultLabels[4].drawText(g, colTextPos, y - (lineH >> 1), Graphics.TOP | Graphics.RIGHT);
		ScreenLayout.paintSprite(g, x + 55, y, 3);
		g.setClip(0, 0, SCREEN_W, SCREEN_H);
		y += ScreenLayout.pickupHeight;
		g.setColor(16776960);
		resultLabels[5].drawText(g, colTextPos, y - (lineH >> 1), Graphics.TOP | Graphics.RIGHT);
		ScreenLayout.paintSprite(g, x + 55, y, 3);
		g.setColor(16777215);
		// The same inset square holds the wanted ticker, centred in the cell and animated by timer
		// rather than blinkTimer.
		g.fillRect(x + 55 - (ScreenLayout.pickupWidth >> 1) + 2, y - (ScreenLayout.pickupHeight >> 1) + 2, ScreenLayout.pickupWidth - 4, ScreenLayout.pickupHeight - 4);
		paintTicker(g, x + 55 - (tickerImg.getWidth() >> 2), y - (tickerImg.getHeight() >> 1), timer);
		g.setClip(0, 0, SCREEN_W, SCREEN_H);

		y += ScreenLayout.pickupHeight - (lineH >> 1);
		resultLabels[0].drawText(g, colSpritePos, y, Graphics.TOP | Graphics.HCENTER);
		resultLabels[6].drawText(g, colTextPos, y, Graphics.TOP | Graphics.RIGHT);
		y += 3 + lineH;
		g.setColor(14680064);
		g.drawLine(x + 5, y, SCREEN_W - 10 - x, y);
		y += 3;
		resultLabels[1].drawText(g, colSpritePos, y, Graphics.TOP | Graphics.HCENTER);
		resultLabels[7].drawText(g, colTextPos, y, Graphics.TOP | Graphics.RIGHT);
	}
}
