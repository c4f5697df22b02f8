/*
 * Moves map sprites over the tile grid held by MenuLayout, using 16.16 fixed-point positions, and
 * draws them from per-level image strips. spawnAll places each sprite on an accepted tile and
 * primes it with update(0). After that, each update runs the state's step: a wander step, or a
 * step back toward the spawn point. It then commits nextX/nextY and refreshes the animation frame
 * and clip width. Images are static caches shared by every instance, filled lazily by the
 * constructor and released by clearImages. setDead switches a sprite to state 5, where update does
 * nothing and only paintFinal draws it.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Ghost extends Sprite {
	static Random random = new Random();
	int clipWidth;
	int baseDirection;
	int speed;
	int nextX;
	int nextY;
	int direction;
	int baseSpeed;
	static final int[] normalFrameData = { 14589, 369, 14958, 376, 15334, 399, 15733, 427, 16160, 279 };
	static final int[] alertFrameData = { 16439, 364, 16803, 362, -1, 0, -1, 0, 17165, 247 };
	static final int[] normalShadowData = { 17412, 187, 17599, 186, 17785, 189, 17974, 196, 18170, 143 };
	static final int[] alertShadowData = { 18313, 193, 18506, 187, -1, 0, -1, 0, 18693, 141 };
	/**
	 * Five slots per cache, one per level, because each data table holds two values per level.
	 */
	static final Image[] images = new Image[((Ghost) null).normalFrameData.length / 2];
	static final Image[] shadowImages = new Image[((Ghost) null).normalShadowData.length / 2];
	static Image sharedShadow;
	public Image currentImage;
	/**
	 * One row per level, giving the x offsets of 12 frames in the strip, with a closing edge so
	 * that offsets[f + 1] - offsets[f] is the width of frame f.
	 */
	static final int[][] frameOffsets = { { 0, 7, 14, 21, 26, 31, 36, 41, 46, 51, 58, 65, 72 },
			{ -1, 7, 15, 23, 29, 35, 41, 47, 53, 59, 67, 75, 83 },
			{ 0, 7, 14, 21, 27, 33, 39, 45, 51, 57, 64, 71, 78 }, { 0, 7, 14, 21, 26, 31, 36, 41, 46, 51, 58, 65, 72 },
			{ 0, 7, 14, 21, 25, 29, 33, 37, 41, 45, 52, 59, 66 } };
	static final int[] animCycle = { 0, 1, 2, 1 };
	int animIndex;
	int frameIndex;
	public static int instanceCount = 0;
	public int instanceId;
	public int level;
	int state;
	int timer;
	int speedLevel;
	int stepTimer;
	GameConfig target;
	int startX;
	int startY;
	int lastCell;

	static void clearImages() {
		for (int i = 0; i < images.length; ++i) {
			images[i] = null;
		}
		for (int i = 0; i < shadowImages.length; ++i) {
			shadowImages[i] = null;
		}
		sharedShadow = null;
	}

	/**
	 * Index 0 always gets level 0, and the others pick a random level. In alert mode that is 0..2,
	 * and the three-argument constructor maps 2 to 4. Otherwise it is 0..4. Math.abs keeps the
	 * signed remainder of nextInt in range, and the direction is a random 0..3.
	 */
	private Ghost(int index, boolean isAlert) {
		this(index == 0 ? 0 : isAlert ? Math.abs(random.nextInt() % 3)
				: Math.abs(random.nextInt() % (normalFrameData.length >> 1)), Math.abs(random.nextInt() % 4), isAlert);
	}

	private Ghost(int level, int direction, boolean isAlert) {
		this.animIndex = 0;
		this.frameIndex = 0;
		this.instanceId = -1;
		this.level = 0;
		this.state = 0;
		this.timer = 10000;
		this.speedLevel = 0;
		this.stepTimer = 200 >> this.speedLevel;
		this.target = null;
		this.startX = 0;
		this.startY = 0;
		this.lastCell = -1;
		if (isAlert) {
			this.level = level == 2 ? 4 : level;
		} else {
			this.level = level;
		}
		this.instanceId = instanceCount++;
		if (sharedShadow == null) {
			sharedShadow = MainCanvas.sideImage;
		}
		if (isAlert) {
			// The cache is keyed by level alone, so whichever table fills a slot first supplies it
			// to every later sprite until clearImages runs.
			if (images[this.level] == null) {
				images[this.level] = MainCanvas.loadImage(alertFrameData[this.level * 2],
						alertFrameData[this.level * 2 + 1], 2);
			}
			if (shadowImages[this.level] == null) {
				shadowImages[this.level] = MainCanvas.loadImage(alertShadowData[this.level * 2],
						alertShadowData[this.level * 2 + 1], 2);
			}
		} else {
			if (images[this.level] == null) {
				images[this.level] = MainCanvas.loadImage(normalFrameData[this.level * 2],
						normalFrameData[this.level * 2 + 1], 2);
			}
			if (shadowImages[this.level] == null) {
				shadowImages[this.level] = MainCanvas.loadImage(normalShadowData[this.level * 2],
						normalShadowData[this.level * 2 + 1], 2);
			}
		}
		this.currentImage = images[this.level];
		this.direction = direction;
		this.baseDirection = direction;
		// Frames are grouped three per direction, so this index is always 0..11. Example:
		// direction 1 at anim step 1 gives frame 4, and at level 0 that is 31 - 26 = 5 px wide.
		this.frameIndex = this.baseDirection * 3 + animCycle[this.animIndex];
		// frame width in 16.16 fixed point
		this.clipWidth = frameOffsets[this.level][this.frameIndex + 1] - frameOffsets[this.level][this.frameIndex]
				<< 16;
		this.speedLevel = 0;
		this.baseSpeed = 209715 * (this.speedLevel + 1);
		this.stepTimer = 200 / (this.speedLevel + 1);
	}

	protected final void paintFinal(Graphics graphics) {
		// Only state 5 is drawn here. The sprite is skipped when it lies more than 8 px outside
		// the 128x160 view, and it is drawn centred (anchor 3) over the shared shadow image.
		if (this.state == 5) {
			int screenX;
			if ((screenX = (this.x >> 16) - MenuLayout.scrollX) < -8 || screenX > 136) {
				return;
			}

			int screenY;
			if ((screenY = (this.y >> 16) - MenuLayout.scrollY) < -8 || screenY > 168) {
				return;
			}

			graphics.setClip(0, 0, 128, 160);
			graphics.drawImage(sharedShadow, screenX, screenY, 3);
			graphics.drawImage(this.currentImage, screenX, screenY, 3);
		}
	}

	protected final void drawFront(Graphics graphics) {
		int screenX;
		// Anchor 20 is top-left. Shifting the strip left by the frame's offset while clipping to
		// that frame's width shows exactly one frame. The sprite's bottom sits 4 px below y, and
		// only the x range is culled.
		if ((screenX = ((this.x - (this.clipWidth >> 1)) >> 16) - MenuLayout.scrollX) >= -8 && screenX <= 136) {
			int height = this.currentImage.getHeight();
			int top = (this.y >> 16) - MenuLayout.scrollY - height + 4;
			graphics.setClip(screenX, top, this.clipWidth >> 16, height);
			graphics.clipRect(0, 0, 128, 160);
			graphics.drawImage(this.currentImage, screenX - frameOffsets[this.level][this.frameIndex], top, 20);
		}
	}

	public static void paintIcon(Graphics graphics, int centerX, int centerY, int time) {
		if (images[0] == null) {
			return;
		}
		Image image = images[0];
		// The frame advances every 200 time units through 0, 1, 2, 1, always using the direction-0
		// frames of level 0.
		int frame = animCycle[time / 200 % animCycle.length];
		int height = image.getHeight();
		int frameWidth = frameOffsets[0][frame + 1] - frameOffsets[0][frame];
		int left = centerX - (frameWidth >> 1);
		int top = centerY - (height >> 1);
		graphics.setClip(left, top, frameWidth, height);
		graphics.drawImage(image, left - frameOffsets[0][frame], top, 20);
	}

	private void computeNext(int dt) {
		// dist is speed scaled by dt/1024. At the base speed of 209715 and dt 1024, it moves
		// 209715 >> 16, which is about 3.2 px.
		int dist = this.speed * dt >> 10;
		switch (this.direction) {
		case 0:
			this.nextX = this.x - dist;
			this.nextY = this.y;
			break;
		case 1:
			this.nextX = this.x;
			this.nextY = this.y - dist;
			break;
		case 2:
			this.nextX = this.x;
			this.nextY = this.y + dist;
			break;
		case 3:
			this.nextX = this.x + dist;
			this.nextY = this.y;
		}
	}

	/**
	 * Probes 7 px ahead in the moving direction. Staying within the tile recorded last tick always
	 * passes, and so does a hazard tile. Any other tile is decided by canEnterTile, with vertical
	 * = 1 for directions 1 and 2.
	 */
	private boolean canMove(int px, int py, int dir) {
		int cx = px >> 16;
		int cy = py >> 16;
		switch (dir) {
		case 0:
			cx -= 7;
			break;
		case 1:
			cy -= 7;
			break;
		case 2:
			cy += 7;
			break;
		case 3:
			cx += 7;
		}

		if (lastCell == MenuLayout.tileIndexAt(cx, cy)) {
			return true;
		} else {
			byte vertical = (byte) (dir != 1 && dir != 2 ? 0 : 1);
			return MenuLayout.isHazardAt(cx, cy) ? true : MenuLayout.canEnterTile(cx, cy, vertical);
		}
	}

	final void update(int delta) {
		if (this.state == 5) {
			return;
		}
		switch (this.state) {
		case 0:
			this.updateWalk(delta);
			break;
		case 1:
			this.updateChase(delta);
		}
		// The animation step time shrinks with speedLevel: 200 at level 0, 100 at level 1.
		this.stepTimer -= delta;
		if (this.stepTimer <= 0) {
			this.stepTimer = 200 / (this.speedLevel + 1);
			++this.animIndex;
			if (this.animIndex >= animCycle.length) {
				this.animIndex = 0;
			}
		}
		// The position is committed even for states other than 0 and 1, so nextX/nextY must
		// already be valid. spawnAt sets them before the first update.
		this.x = this.nextX;
		this.y = this.nextY;
		this.speed = this.baseSpeed;
		this.baseDirection = this.direction;
		this.frameIndex = this.baseDirection * 3 + animCycle[this.animIndex];
		this.clipWidth = frameOffsets[this.level][this.frameIndex + 1] - frameOffsets[this.level][this.frameIndex]
				<< 16;
		this.lastCell = MenuLayout.tileIndexAt(this.x >> 16, this.y >> 16);
	}

	private void turn() {
		// When bit 1 of the id is clear, (d + 3) % 4 steps one direction lower, the same as the
		// next branch. Only ids with bits 1 and 0 both set step upward, for example id 3 turns
		// direction 3 into 0. Resetting next to the current position keeps the sprite still for
		// this tick.
		if ((this.instanceId & 2) == 0) {
			this.direction = (this.direction + 3) % 4;
		} else if ((this.instanceId & 1) == 0) {
			--this.direction;
			if (this.direction < 0) {
				this.direction = 3;
			}
		} else {
			++this.direction;
			if (this.direction >= 4) {
				this.direction = 0;
			}
		}

		this.nextX = this.x;
		this.nextY = this.y;
	}

	private void updateWalk(int delta) {
		this.direction = this.baseDirection;
		this.computeNext(delta);
		if (!this.canMove(this.nextX, this.nextY, this.direction)) {
			this.turn();
		}
		this.timer -= delta;
		// After wandering, the sprite switches to state 1 for 5000 time units.
		if (this.timer < 0) {
			this.timer = 5000;
			this.state = 1;
			this.speedLevel = 0;
			this.baseSpeed = 209715 * (this.speedLevel + 1);
		}
	}

	private void updateChase(int delta) {
		this.timer -= delta;
		if (this.timer < 0) {
			this.returnToWander();
		} else {
			// The dead zone is four times this tick's travel, which stops it from oscillating
			// around the spawn point. The x axis is corrected before y.
			int step = (this.speed << 2) * delta >> 10;
			if (this.startX - this.x > step) {
				this.direction = 3;
			} else if (this.x - this.startX > step) {
				this.direction = 0;
			} else if (this.startY - this.y > step) {
				this.direction = 2;
			} else if (this.y - this.startY > step) {
				this.direction = 1;
			}

			this.computeNext(delta);
			if (!this.canMove(this.nextX, this.nextY, this.direction)) {
				this.turn();
			}
		}
	}

	private void returnToWander() {
		Object unusedRef = null;
		if (MainCanvas.verifyDigest15()) {
			return;
		}
		this.target = null;
		this.state = 0;
		// The wander time grows with level: level 1 gets 20000, and level 4 gets 160000. Level 0
		// uses the fixed 640000.
		this.timer = this.level == 0 ? 640000 : 10000 << this.level;
		this.speedLevel = 0;
		this.baseSpeed = 209715 * (this.speedLevel + 1);
	}

	public final void setDead() {
		this.currentImage = shadowImages[this.level];
		this.frameIndex = 0;
		// The whole shadow image is one frame, so the clip covers its full width.
		this.clipWidth = this.currentImage.getWidth() << 16;
		this.state = 5;
		this.timer = 10000;
	}

	public final boolean isDead() {
		return this.state == 5;
	}

	private void spawnAt(int px, int py) {
		Object unusedRef = null;
		if (MainCanvas.verifyDigest15()) {
			return;
		}
		this.state = 0;
		// The signed remainder puts the first wander time in 1..19999.
		this.timer = 10000 + random.nextInt() % 10000;
		this.nextX = px;
		this.x = this.nextX;
		this.startX = this.nextX;
		this.nextY = py;
		this.y = this.nextY;
		this.startY = this.nextY;
		this.lastCell = MenuLayout.tileIndexAt(this.x >> 16, this.y >> 16);
		this.speedLevel = 0;
		this.baseSpeed = 209715 * (this.speedLevel + 1);
	}

	static Ghost[] spawnAll(MenuLayout layout, int maxLevel, int count) {
		boolean isAlert = maxLevel > 1;
		Ghost[] ghosts = new Ghost[count];
		int offsetX = 8;
		int offsetY = 8;
		int spawned = 0;

		while (true) {
			for (int row = 1; row < 31; ++row) {
				for (int col = 1; col < 31; ++col) {
					byte tile;
					// only these tile codes accept a ghost
					if ((tile = MenuLayout.tileWrapped(col, row)) == 41 || tile == 40 || tile == 25 || tile == 42
							|| tile == 57 || tile == 4 || tile == 5 || tile == 6 || tile == 7) {
						ghosts[spawned] = new Ghost(spawned, isAlert);
						// The first sprite uses offset 8, the centre of its 16 px tile. Later
						// offsets are 2..16 in steps of 2.
						ghosts[spawned].spawnAt((col * 16 + offsetX) << 16, (row * 16 + offsetY) << 16);
						ghosts[spawned].update(0);
						if (++spawned >= count) {
							return ghosts;
						}

						// The scan jumps to a random tile. A row above 30 ends the outer for loop
						// after this column pass, and the while loop then restarts the scan from
						// row 1.
						col = 1 + Math.abs(random.nextInt() % 30);
						row = 1 + Math.abs(random.nextInt() % 62);
						offsetX = 16 * (1 + Math.abs(random.nextInt() % 8)) / 8;
						offsetY = 16 * (1 + Math.abs(random.nextInt() % 8)) / 8;
					}
				}
			}
		}
	}
}
