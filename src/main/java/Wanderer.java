/*
 * Spawns and animates map wanderers that roam tile by tile, turn when blocked, later steer back
 * toward their spawn point, and can be killed. createAll places them on matching tiles, and each
 * later update picks a target position through wander or chase, checks it with canMoveTo, and then
 * commits position, animation frame and width. Sprite strips are cached in static arrays indexed
 * by level, so they are shared by every instance until clearCache runs. Before the first update,
 * speed is zero, so a wanderer does not move until update has copied moveRate into it.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Positions, speeds and widths are 16.16 fixed point values.
 public final class Wanderer extends Entity
{
    /**
     * Shared by all instances; results of nextInt are reduced with % and passed through Math.abs
     * before they are used as indices.
     */
    static Random random = new Random();
    int width;
    /**
     * Direction committed by the last update; 0 moves left, 1 up, 2 down and 3 right, as
     * computeTarget applies them.
     */
    int baseDir;
    int speed;
    int nextX;
    int nextY;
    int dir;
    /**
     * 0x66666 is 6.4 in 16.16 fixed point; update copies it into speed.
     */
    int moveRate;
    /**
     * Pairs of values, one pair per level, passed as the first two arguments of
     * Resources.loadImage for the unflagged front strip.
     */
    static final int[] spriteRegionsA = {
        30900, 602, 31502, 713, 32215, 725, 32940, 829, 33769, 577
    };
    /**
     * Read only by flagged wanderers, whose level is always 0, 1 or 4, so the -1 pairs at levels 2
     * and 3 are never loaded.
     */
    static final int[] spriteRegionsB = {
        34346, 633, 34979, 712, -1, 0, -1, 0, 35691, 543
    };
    static final int[] spriteRegionsC = {
        36234, 269, 36503, 258, 36761, 254, 37015, 284, 37299, 195
    };
    static final int[] spriteRegionsD = {
        37494, 263, 37757, 260, -1, 0, -1, 0, 38017, 195
    };
    /**
     * Five slots each, one per level; the cache is indexed by level only, whichever table filled
     * it.
     */
    static final Image[] frontImages = new Image[((Wanderer) null).spriteRegionsA.length / 2];
    static final Image[] backImages = new Image[((Wanderer) null).spriteRegionsC.length / 2];
    static Image shadowImage;
    public Image currentImage;
    /**
     * One row per level with 13 ascending x offsets into the strip; frame n spans columns n to
     * n+1, and n = dir * 3 + animation step never exceeds 11.
     */
    static final int[][] frameOffsets = {
        {0, 12, 24, 36, 46, 56, 66, 76, 86, 96, 108, 120, 132}, 
        {-1, 13, 27, 41, 52, 63, 74, 85, 96, 107, 121, 135, 149}, 
        {-1, 13, 27, 41, 52, 63, 74, 85, 96, 107, 121, 135, 149}, 
        {-1, 13, 27, 41, 51, 61, 71, 81, 91, 101, 115, 129, 143}, 
        {0, 13, 26, 39, 46, 53, 60, 67, 74, 81, 94, 107, 120}
    };
    /**
     * Walking cycle of frame steps within a direction, which bounces 0, 1, 2, 1.
     */
    static final int[] animCycle = {
        0, 1, 2, 1
    };
    int animIndex = 0;
    int frameIndex = 0;
    public static int instanceCount = 0;
    public int instanceId = -1;
    public int level = 0;
    /**
     * 0 wanders, 1 returns toward origin, 5 is dead.
     */
    int state = 0;
    int timer = 10000;
    int speedLevel = 0;
    int frameTimer = 200 >> speedLevel;
    Actor target = null;
    int originX;
    int originY;
    int lastTile = -1;
    
    static void clearCache()
    {
        for(int i = 0; i < frontImages.length; i++)
            frontImages[i] = null;
        
        for(int i = 0; i < backImages.length; i++)
            backImages[i] = null;
        
        shadowImage = null;
    }
    
    private Wanderer(int i, boolean flag)
    {
        // Index 0 always gets level 0; otherwise a flagged wanderer picks 0 to 2 and an unflagged
        // one picks 0 to 4. The direction is random from 0 to 3.
        this(i != 0 ? flag ? Math.abs(random.nextInt() % 3) : Math.abs(random.nextInt() % (spriteRegionsA.length >> 1)) : 0, Math.abs(random.nextInt() % 4), flag);
    }
    
    private Wanderer(int i, int j, boolean flag)
    {
        if(flag)
            level = i != 2 ? i : 4;
        else
            level = i;
        
        instanceId = instanceCount++;
        if(shadowImage == null)
            shadowImage = Resources.shadowImage;
        if(flag)
        {
            if(frontImages[level] == null)
                frontImages[level] = Resources.loadImage(spriteRegionsB[level * 2], spriteRegionsB[level * 2 + 1], 2);

            if(backImages[level] == null)
                backImages[level] = Resources.loadImage(spriteRegionsD[level * 2], spriteRegionsD[level * 2 + 1], 2);
        } else
        {
            if(frontImages[level] == null)
                frontImages[level] = Resources.loadImage(spriteRegionsA[level * 2], spriteRegionsA[level * 2 + 1], 2);

            if(backImages[level] == null)
                backImages[level] = Resources.loadImage(spriteRegionsC[level * 2], spriteRegionsC[level * 2 + 1], 2);
        }
        
        currentImage = frontImages[level];
        dir = j;
        baseDir = dir;
        frameIndex = baseDir * 3 + animCycle[animIndex];
        // Example: level 0, dir 1, animation step 1 gives frameIndex 4, offsets 46 and 56, so the
        // width is 10 pixels, shifted into 16.16.
        width = frameOffsets[level][frameIndex + 1] - frameOffsets[level][frameIndex] << 16;
        speedLevel = 0;
        moveRate = 0x66666 * (speedLevel + 1);
        frameTimer = 200 / (speedLevel + 1);
    }
    
    protected final void drawShadow(Graphics g)
    {
        if(state == 5)
        {
            int i;
            if((i = (posX >> 16) - GameMap.cameraX) < -16 || i > 256)
                return;
            
            int j;
            if((j = (posY >> 16) - GameMap.cameraY) < -16 || j > 336)
                return;
            
            g.setClip(0, 0, 240, 320);
            g.drawImage(shadowImage, i, j, 3);
            g.drawImage(currentImage, i, j, 3);
        }
    }
    
    protected final void paintFront(Graphics g)
    {
        int i;
        // Culls against a 240-pixel-wide view with a 16-pixel margin; the left edge is half a
        // frame width left of posX.
        if((i = (posX - (width >> 1) >> 16) - GameMap.cameraX) < -16 || i > 256)
            return;
        
        int j = currentImage.getHeight();
        int k = (posY >> 16) - GameMap.cameraY - j + 4;
        // The clip shows exactly one frame of the strip, and the strip is shifted left by that
        // frame's offset so the frame lands at x.
        g.setClip(i, k, width >> 16, j);
        g.clipRect(0, 0, 240, 320);
        // The sprite is drawn so its bottom sits 4 pixels below posY.
        g.drawImage(currentImage, i - frameOffsets[level][frameIndex], k, 20);
    }
    
    public static void drawIcon(Graphics g, int i, int j, int k)
    {
        if(frontImages[0] == null)
            return;
        
        Image image = frontImages[0];
        // k is a time value: at 450, 450 / 200 % 4 = 2 picks step 2, the frame spanning offsets 24
        // to 36, which is 12 pixels wide. Only direction 0 frames are used.
        int l = animCycle[k / 200 % animCycle.length];
        int w = image.getHeight();
        int h = frameOffsets[0][l + 1] - frameOffsets[0][l];
        int x = i - (h >> 1);
        int y = j - (w >> 1);
        g.setClip(x, y, h, w);
        g.drawImage(image, x - frameOffsets[0][l], y, 20);
    }
    
    private void computeTarget(int i)
    {
        // Distance is speed times i, divided by 1024. Example: speed 0x66666 with i = 100 gives
        // 40960, which is 0.625 pixels.
        int j = speed * i >> 10;
        switch(dir)
        {
        case 0:
            nextX = posX - j;
            nextY = posY;
            break;

        case 1:
            nextX = posX;
            nextY = posY - j;
            break;

        case 2:
            nextX = posX;
            nextY = posY + j;
            break;

        case 3:
            nextX = posX + j;
            nextY = posY;
            break;
        }
    }
    
    private boolean canMoveTo(int i, int j, int k)
    {
        Object obj = null;
        if(Resources.isMovementLocked())
            return false;
        
        // The probe point is 7 pixels ahead of the centre in the moving direction.
        int l = i >> 16;
        int i1 = j >> 16;
        switch(k)
        {
        case 0:
            l -= 7;
            break;

        case 1:
            i1 -= 7;
            break;

        case 2:
            i1 += 7;
            break;

        case 3:
            l += 7;
            break;
        }
        
        // A probe that stays on the tile occupied after the last update always passes, so a
        // wanderer is never stuck on its own tile.
        if(lastTile == GameMap.tileIndexAt(l, i1))
            return true;
        // 1 for vertical moves, 0 for horizontal, passed to GameMap.canStep.
        int j1 = (k != 1 && k != 2) ? 0 : 1;
        if(GameMap.isHazard(l, i1) || GameMap.canStep(l, i1, (byte)j1))
            return true;
        else
            return false;
    }
    
    final void update(int i)
    {
        if(state == 5)
            return;
        
        switch(state)
        {
        case 0:
            wander(i);
            break;

        case 1:
            chase(i);
            break;
        }
        frameTimer -= i;
        if(frameTimer <= 0)
        {
            frameTimer = 200 / (speedLevel + 1);
            animIndex++;
            if(animIndex >= animCycle.length)
                animIndex = 0;
        }
        // Commits whatever wander or chase left in nextX and nextY; after turn these equal the
        // current position, so that frame is spent standing still.
        posX = nextX;
        posY = nextY;
        speed = moveRate;
        baseDir = dir;
        frameIndex = baseDir * 3 + animCycle[animIndex];
        width = frameOffsets[level][frameIndex + 1] - frameOffsets[level][frameIndex] << 16;
        lastTile = GameMap.tileIndexAt(posX >> 16, posY >> 16);
    }
    
    private void turn()
    {
        // Only ids with (instanceId & 3) == 3 step the direction index up; all others step it down
        // with wraparound.
        if((instanceId & 2) == 0)
            dir = (dir + 3) % 4;
        else
        if((instanceId & 1) == 0)
        {
            if(--dir < 0)
                dir = 3;
        } else
        if(++dir >= 4)
            dir = 0;
        nextX = posX;
        nextY = posY;
    }
    
    private void wander(int i)
    {
        dir = baseDir;
        computeTarget(i);
        if(!canMoveTo(nextX, nextY, dir))
            turn();
        // Once the wander time runs out, the wanderer switches to state 1 for 5000 time units.
        if((timer -= i) < 0)
        {
            timer = 5000;
            state = 1;
            speedLevel = 0;
            moveRate = 0x66666 * (speedLevel + 1);
        }
    }
    
    private void chase(int i)
    {
        if((timer -= i) < 0)
        {
            resetWait();
            return;
        }
        // Dead zone of four steps per axis keeps it from flipping between opposite directions
        // around the origin. Horizontal distance is corrected before vertical.
        int j = 4 * speed * i >> 10;
        if(originX - posX > j)
            dir = 3;
        else
        if(posX - originX > j)
            dir = 0;
        else
        if(originY - posY > j)
            dir = 2;
        else
        if(posY - originY > j)
            dir = 1;
        computeTarget(i);
        if(!canMoveTo(nextX, nextY, dir))
            turn();
    }
    
    private void resetWait()
    {
        target = null;
        state = 0;
        // Level 1 waits 20000, level 4 waits 160000, and level 0 waits 640000.
        timer = level != 0 ? 10000 << level : 640000;
        speedLevel = 0;
        moveRate = 0x66666 * (speedLevel + 1);
    }
    
    public final void die()
    {
        currentImage = backImages[level];
        frameIndex = 0;
        // The back image is drawn whole, not as a strip, so the width becomes its full width.
        width = currentImage.getWidth() << 16;
        state = 5;
        timer = 10000;
    }
    
    public final boolean isDead()
    {
        if(state == 5)
            return true;
        else
            return false;
    }
    
    private void spawnAt(int i, int j)
    {
        state = 0;
        // nextInt % 10000 lies in -9999 to 9999, so the first wander lasts 1 to 19999.
        timer = 10000 + random.nextInt() % 10000;
        nextX = i;
        posX = i;
        originX = i;
        nextY = j;
        posY = j;
        originY = j;
        lastTile = GameMap.tileIndexAt(posX >> 16, posY >> 16);
        speedLevel = 0;
        moveRate = 0x66666 * (speedLevel + 1);
    }
    
    static Wanderer[] createAll(GameMap gamemap, int i, int j)
    {
        // Each level above 1 makes every wanderer a flagged one.
        boolean flag = i > 1;
        Wanderer awanderer[] = new Wanderer[j];
        int k = 16;
        int l = 16;
        int i1 = 0;
label0:
        do
            for(int j1 = 1; j1 < 31; j1++)
            {
                for(int k1 = 1; k1 < 31; k1++)
                {
                    byte byte0;
                    // Only the listed tile codes take a spawn; every other tile is skipped.
                    if((byte0 = GameMap.tileAtWrapped(k1, j1)) != 41 && byte0 != 40 && byte0 != 25 && byte0 != 42 && byte0 != 57 && byte0 != 4 && byte0 != 5 && byte0 != 6 && byte0 != 7)
                        continue;
                    awanderer[i1] = new Wanderer(i1, flag);
                    // Tile size is 32 pixels; k and l add a sub-tile offset (16 at first) and the
                    // sum is shifted into 16.16.
                    awanderer[i1].spawnAt(k1 * 32 + k << 16, j1 * 32 + l << 16);
                    // Copies moveRate into speed and sets frame and width before the first real
                    // update.
                    awanderer[i1].update(0);
                    if(++i1 >= j)
                        break label0;
                    // jump to a random tile and sub-tile offset for the next spawn
                    k1 = 1 + Math.abs(random.nextInt() % 30);
                    // Rows above 30 end the inner and outer loops, and the do-while restarts the
                    // scan from row 1.
                    j1 = 1 + Math.abs(random.nextInt() % 62);
                    // 1 to 8 eighths of a tile, giving offsets 4, 8 and so on up to 32 pixels.
                    k = 32 * (1 + Math.abs(random.nextInt() % 8)) / 8;
                    l = 32 * (1 + Math.abs(random.nextInt() % 8)) / 8;
                }

            }

        while(true);
        return awanderer;
    }
}
