/*
 * Moving markers wander a tile grid, switch on a timer to heading toward a stored target point,
 * and are drawn as frames cut from a horizontal sprite sheet. spawnAll finds spawn tiles by their
 * codes, then creates and places markers on them. update asks stepWander or stepChase for a
 * direction, checks the proposed step with canMoveTo against ScreenLayout, then moves to
 * nextX/nextY and recomputes the animation frame, width and tile. Positions are 16.16 fixed point,
 * and sheets are cached per kind in static arrays until clearImages. setHit swaps in the hit image
 * and freezes the marker, which paintSprite then draws centred over a shadow.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Marker extends GameObject
{
    /**
     * Shared random source for kind, start direction, wander timers and the scattered spawn scan.
     */
    static Random rng = new Random();
    /**
     * Proposed position for the current step in 16.16; update always copies it into posX/posY, so
     * a blocked step must reset it to the current position.
     */
    int nextX, nextY;
    /**
     * Current frame width in 16.16, taken from the gap between neighbouring frameOffsets entries.
     */
    int width;
    int startDir;
    int speed, maxSpeed;
    int direction;

    /**
     * Two values per kind, passed as the two numeric arguments of loadImageFromResource: kind k
     * uses entries 2k and 2k+1, so ten entries cover five kinds.
     */
    static final int[] normalSpriteIds = {
        0x5672, 0x1e9, 0x585b, 0x219, 0x5a74, 0x21b, 0x5c8f, 0x27e, 0x5f0d, 0x170
    };
    /**
     * Slots 2 and 3 hold -1, so alternative looks must never use kind 2 or 3.
     */
    static final int[] altSpriteIds = {
        0x607d, 0x22f, 0x62ac, 0x23b, -1, 0, -1, 0, 0x64e7, 0x152
    };
    /**
     * Same two-values-per-kind layout as normalSpriteIds, used for the image shown after setHit.
     */
    static final int[] hitSpriteIds = {
        0x6639, 0xd5, 0x670e, 0xd8, 0x67e6, 0xe6, 0x68cc, 0x103, 0x69cf, 0xa8
    };
    static final int[] altHitSpriteIds = {
        0x6a77, 0xe8, 0x6b5f, 0xe6, -1, 0, -1, 0, 0x6c45, 0xa0
    };

    /**
     * One sheet per kind, shared by every marker of that kind and loaded lazily by the
     * constructor.
     */
    static final Image[] bodyImages = new Image[normalSpriteIds.length / 2];
    static final Image[] hitImages = new Image[hitSpriteIds.length / 2];
    static Image shadowImage;

    public Image currentImage;
    /**
     * Per kind, x boundaries of the frames in the sheet: frame i spans offsets[i] to offsets[i+1],
     * so 13 entries bound 12 frames, three per direction. Example: kind 0, frame 4 spans 34 to 41
     * and is 7 px wide.
     */
    static final int[][] frameOffsets = new int[][] {
        {0, 9, 18, 27, 34, 41, 49, 57, 65, 72, 81, 90, 99},
        {-1, 10, 21, 32, 40, 48, 56, 65, 73, 81, 92, 103, 114},
        {-1, 10, 21, 32, 40, 49, 57, 66, 74, 82, 93, 104, 115},
        {0, 10, 20, 30, 37, 44, 51, 59, 67, 75, 85, 95, 105},
        {0, 10, 20, 30, 35, 40, 45, 50, 55, 60, 70, 80, 90}
    };
    /**
     * Column order inside one direction's three frames: middle, right, middle, left.
     */
    static final int[] animCycle = {0, 1, 2, 1};
    int animStep = 0;
    int frameIndex = 0;

    /**
     * Counts markers ever built. It feeds spawnId, whose two low bits choose the turn rule in
     * rotateDirection.
     */
    public static int spawnCount = 0;
    public int spawnId = -1;
    public int kind = 0; // 精灵表中的索引
    /**
     * 0 wanders, 1 heads for targetX/targetY, 5 is hit. update moves only states 0 and 1.
     */
    int state = 0;
    int stateTimer = 10000;
    int speedLevel = 0;             // 速度等级
    int moveBudget = 200 >> speedLevel;  // 动画帧计时
    Effect forcedTarget = null;

    int targetX, targetY;
    /**
     * Tile of the last committed position. canMoveTo lets a step through while its probe point
     * stays in this tile.
     */
    int cell = -1;

    /**
     * Dropping the cached sheets makes the next constructor reload them, which also lets a slot
     * switch between normal and alternative tables.
     */
    static void clearImages(){
        for (int i = 0; i < bodyImages.length; ++i)
            bodyImages[i] = null;
        for (int i = 0; i < hitImages.length; ++i)
            hitImages[i] = null;
        shadowImage = null;
    }

    private Marker(int spawnIndex, boolean altLook)
    {
        // spawnIndex 0 forces kind 0. Otherwise the pick is 0 to 2 when altLook and 0 to 4
        // when not. Math.abs after % keeps each result within its range.
        this(
            (spawnIndex == 0) ? 0 :
                (altLook ? Math.abs(rng.nextInt() % 3) :
                    Math.abs(rng.nextInt() % (normalSpriteIds.length >> 1))),
            Math.abs(rng.nextInt() % 4),
            altLook
        );
    }

    private Marker(int kind, int initDir, boolean altLook)
    {
        // Kind 2 becomes 4 because the alternative tables are empty at slot 2. The other
        // constructor never passes 3 for the alternative look.
        if (altLook) this.kind = (kind == 2 ? 4 : kind);
        else this.kind = kind;
        // Each marker takes the next counter value, so the first marker ever built gets 0.
        spawnId = spawnCount++;

        if (shadowImage == null) 
        {
            shadowImage = GameCanvas.sliderArrow;
        }

        // A slot keeps whichever table loaded it first, normal or alternative, until clearImages
        // runs.
        if (altLook) 
        {
            if (bodyImages[this.kind] == null)
                bodyImages[this.kind] = GameCanvas.loadImageFromResource(altSpriteIds[this.kind*2], altSpriteIds[this.kind*2+1], 2);
            if (hitImages[this.kind] == null)
                hitImages[this.kind] = GameCanvas.loadImageFromResource(altHitSpriteIds[this.kind*2], altHitSpriteIds[this.kind*2+1], 2);
        } else {
            if (bodyImages[this.kind] == null)
                bodyImages[this.kind] = GameCanvas.loadImageFromResource(normalSpriteIds[this.kind*2], normalSpriteIds[this.kind*2+1], 2);
            if (hitImages[this.kind] == null)
                hitImages[this.kind] = GameCanvas.loadImageFromResource(hitSpriteIds[this.kind*2], hitSpriteIds[this.kind*2+1], 2);
        }
        currentImage = bodyImages[this.kind];

        direction = initDir;
        startDir = initDir;
        // Example: direction 2 with animStep 0 gives frame 2*3+0 = 6.
        frameIndex = startDir * 3 + animCycle[animStep];

        // Example: kind 0, frame 6 is 49-41 = 8 px wide, stored as 8<<16.
        width = (frameOffsets[this.kind][frameIndex + 1] - frameOffsets[this.kind][frameIndex]) << 16;

        speedLevel = 0;
        // maxSpeed scales with speedLevel+1. The speed field stays 0 until the end of the first
        // update.
        maxSpeed = 0x4CCCC * (speedLevel + 1);
        // 初始化动画帧计时
        moveBudget = 200 / (speedLevel + 1);
    }

    /**
     * Draws only markers in the hit state. Live markers are drawn by drawForeground.
     */
    protected final void paintSprite(Graphics g)
    {
        if (state == 5) 
        {
            int px = (posX >> 16) - ScreenLayout.scrollX;
            // Markers more than 12 px off screen are skipped. Both the shadow and the body are
            // centred on the marker.
            if (px < -12 || px > 176 + 12) return;
            int py = (posY >> 16) - ScreenLayout.scrollY;
            if (py < -12 || py > 208 + 12) return;
            
            // The clip is reset to the full screen because drawForeground narrows it to a single
            // frame.
            g.setClip(0, 0, 176, 208);
            g.drawImage(shadowImage, px, py, Graphics.VCENTER | Graphics.HCENTER);

            // 绘制本体
            g.drawImage(currentImage, px, py, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    /**
     * Draws one frame by clipping to the frame's width and shifting the sheet left by that frame's
     * offset. The image bottom sits 3 px below posY. For a hit marker frameIndex is 0 and width
     * covers the whole image.
     */
    protected final void drawForeground(Graphics g)
    {
        // Left edge is the centre minus half the frame width, then converted to screen pixels.
        int px = ((posX - (width >> 1)) >> 16) - ScreenLayout.scrollX;
        if (px < -12 || px > 176 + 12) return;
        int h = currentImage.getHeight();
        int py = (posY >> 16) - ScreenLayout.scrollY - h + 3;

        // 按当前帧的宽度裁剪精灵表
        int w = (width >> 16);
        g.setClip(px, py, w, h);
        // Intersecting with the screen stops a frame near the edge from drawing outside the
        // 176x208 area.
        g.clipRect(0, 0, 176, 208);
        g.drawImage(currentImage, px - (frameOffsets[kind][frameIndex]), py, Graphics.TOP | Graphics.LEFT);
    }

    // 以 (cx, cy) 为中心绘制第一种精灵的动画帧
    public static void drawPreview(Graphics g, int cx, int cy, int t)
    {
        if (bodyImages[0] == null) return;
        Image sheet = bodyImages[0];
        // The column changes every 200 units of t. Example: t = 450 gives index 2 and frame 2, the
        // last column of direction 0.
        int frame = animCycle[(t / 200) % animCycle.length];
        int h = sheet.getHeight();
        int w = frameOffsets[0][frame + 1] - frameOffsets[0][frame];
        int dx = cx - (w >> 1);
        int dy = cy - (h >> 1);
        g.setClip(dx, dy, w, h);
        g.drawImage(sheet, dx - frameOffsets[0][frame], dy, Graphics.TOP | Graphics.LEFT);
    }

    private void computeNextPos(int dt)
    {
        // The step is speed*dt/1024 in 16.16. Directions map 0 left, 1 up, 2 down, 3 right.
        int step = (this.speed * dt) >> 10;
        switch (this.direction)
        {
            case 0:
                this.nextX = posX - step;
                this.nextY = posY;
                break;
            case 1:
                this.nextX = posX;
                this.nextY = posY - step;
                break;
            case 2:
                this.nextX = posX;
                this.nextY = posY + step;
                break;
            case 3:
                this.nextX = posX + step;
                this.nextY = posY;
                break;
        }
    }

    /**
     * Tests a probe point 6 px past (x, y) in direction dir, so a marker stops short of blocking
     * tiles instead of overlapping them.
     */
    private boolean canMoveTo(int x, int y, int dir)
    {
        int tx = x >> 16;
        int ty = y >> 16;
        switch (dir)
        {
            case 0: // 向左
                tx -= 6;
                break;
            case 1: // 向上
                ty -= 6;
                break;
            case 2: // 向下
                ty += 6;
                break;
            case 3: // 向右
                tx += 6;
                break;
        }

        // A probe still inside the marker's own tile always passes.
        if (this.cell == ScreenLayout.tileIndex(tx, ty)) return true;

        int mode = (dir == 1 || dir == 2) ? 1 : 0;
        // Blocked only when the tile is neither walkable nor enterable. canEnter gets mode 1 for
        // vertical moves and 0 for horizontal ones.
        if (!ScreenLayout.isWalkableAt(tx, ty)
            && !ScreenLayout.canEnter(tx, ty, (byte) mode))
        {
            return false;
        }
        return true;
    }

    final void update(int dt)
    {
        // Markers that were hit neither move nor animate, and their stateTimer is not counted down here.
        if (state == 5) return;
        switch (state)
        {
            case 0:
                stepWander(dt);
                break;
            case 1:
                stepChase(dt);
                break;
            default:
                break;
        }

        // 动画帧计时
        moveBudget -= dt;  // dt 为帧时间
        // With speedLevel 0 the walk cycle advances once per 200 units of dt. Any overshoot is
        // dropped when the budget is reset.
        if (moveBudget <= 0)
        {
            moveBudget = 200 / (speedLevel + 1);
            animStep++;
            if (animStep >= animCycle.length) animStep = 0;
        }

        // 更新坐标
        posX = nextX;
        posY = nextY;
        // Setting speed here means the step computed in a marker's first update is zero.
        speed = maxSpeed;
        // 更新帧索引（方向*3 + 当前帧）
        startDir = direction;
        frameIndex = startDir * 3 + animCycle[animStep];

        // 宽度随动画帧变化（16.16 定点数）
        width = (frameOffsets[kind][frameIndex + 1] - frameOffsets[kind][frameIndex]) << 16;

        // The tile is refreshed after the move so the next canMoveTo compares against the new
        // position.
        this.cell = ScreenLayout.tileIndex(posX >> 16, posY >> 16);

    }

    // 受阻时换方向并停在原地
    private void rotateDirection()
    {
        // A spawnId with both low bits set turns clockwise (3 to 0). Every other spawnId turns the
        // other way, since (d+3)%4 and the decrement give the same result.
        if ((spawnId & 2) == 0)
            direction = (direction + 3) % 4;
        else if ((spawnId & 1) == 0)
        {
            if (--direction < 0) direction = 3;
        }
        else if (++direction >= 4) direction = 0;

        // A blocked marker stays in place for this step and tries the new direction next time.
        nextX = posX;
        nextY = posY;
    }

    private void stepWander(int dt)
    {
        // A wandering marker keeps its heading and turns only when blocked.
        direction = startDir;
        computeNextPos(dt);
        if (!canMoveTo(nextX, nextY, direction))
        {
            rotateDirection();
        }

        // Once the timer falls below zero, the marker switches to state 1 with a fresh timer.
        stateTimer -= dt;
        if (stateTimer < 0)
        {
            stateTimer = 0x1388;
            state = 1;
            speedLevel = 0;
            maxSpeed = 0x4CCCC * (speedLevel + 1);
        }
    }

    private void stepChase(int dt)
    {
        stateTimer -= dt;
        if (stateTimer < 0)
        {
            resetState();
            return;
        }
        // Tolerance is four times this step's distance. Example: speed 65536 with dt 1024 gives
        // 262144, or 4 px. The x offset is checked first, so the marker lines up horizontally
        // before vertically, and it keeps its heading when within tolerance on both axes.
        int error = (speed << 2) * dt >> 10;
        if (targetX - posX > error) direction = 3;
        else if (posX - targetX > error) direction = 0;
        else if (targetY - posY > error) direction = 2;
        else if (posY - targetY > error) direction = 1;

        computeNextPos(dt);
        if (!canMoveTo(nextX, nextY, direction))
        {
            rotateDirection();
        }
    }

    // 恢复正常行为模式
    private void resetState()
    {
        forcedTarget = null;
        state = 0;
        // Example: kind 2 gets 10000<<2 = 40000, while kind 0 gets a fixed 640000.
        stateTimer = kind == 0 ? 640000 : 10000 << kind;
        speedLevel = 0;
        maxSpeed = 0x4CCCC * (speedLevel + 1);
    }

    public final void setHit()
    {
        // frameIndex 0 makes drawForeground offset the hit image by frameOffsets[kind][0].
        currentImage = hitImages[kind];
        frameIndex = 0;

        // The hit image is drawn whole, so width covers all of it.
        width = currentImage.getWidth() << 16;

        state = 5;
        stateTimer = 10000;
    }

    public final boolean isHit()
    { return state == 5; }

    /**
     * Puts the marker at a 16.16 point, sets its target to that same point, and starts wandering.
     */
    private void placeAt(int px, int py)
    {
        state = 0;
        // nextInt()%10000 lies between -9999 and 9999, so the timer starts between 1 and 19999.
        stateTimer = 10000 + rng.nextInt() % 10000;
        nextX = px ;
        posX = px ;
        targetX = px ;
        nextY = py ;
        posY = py ;
        targetY = py ;
        cell = ScreenLayout.tileIndex(posX >> 16, posY >> 16);
        speedLevel = 0;
        maxSpeed = 0x4CCCC * (speedLevel + 1);
    }

    /**
     * Scans tile rows and columns 1 to 30 for spawn codes and creates one marker per match. After
     * each spawn the scan jumps to a random cell with new pixel offsets, and the outer loop
     * restarts the scan until count markers exist.
     */
    static Marker[] spawnAll(ScreenLayout layout, int stage, int count)
    {
        // Stages above 1 load kinds from the alternative sprite tables.
        boolean aggresive = stage > 1;
        Marker[] map = new Marker[count];
        // 格子内的像素偏移
        int pX = 12, pY = 12;
        int idx = 0;
        while (true)
        {
            for (int r = 1; r < 31; r++)
            {
                for (int c = 1; c < 31; c++)
                {
                    byte code = ScreenLayout.tileCodeAt(c, r);
                    if (code == 41 || code == 40 ||
                        code == 25 || code == 0x2A || code == 0x39 ||
                        code == 4  || code == 5    || code == 6    || code == 7)
                    {
                        // idx is passed as spawnIndex, so the first marker is always kind 0.
                        map[idx] = new Marker(idx, aggresive);
                        // + binds tighter than <<, so this is (c*24+pX)<<16. Example: c = 2, pX =
                        // 12 gives 60 px.
                        map[idx].placeAt(c * 24 + pX << 16, r * 24 + pY << 16);
                        // update(0) sets frame, width and tile before the first draw without
                        // moving the marker, because speed is still 0.
                        map[idx].update(0);
                        idx++;
                        // 已经生成 count 个即返回
                        if (idx >= count) {
                            return map;
                        }
                        // 随机更新偏移和位置
                        c = 1 + Math.abs(rng.nextInt() % 30);
                        r = 1 + Math.abs(rng.nextInt() % 62);
                        // The offset is 24*k/8 for k from 1 to 8, giving 3 to 24 px in steps of 3.
                        pX = 24 * (1 + Math.abs(rng.nextInt() % 8)) / 8;
                        pY = 24 * (1 + Math.abs(rng.nextInt() % 8)) / 8;
                    }
                }
            }
        }
    }


}
