/*
 * Indicators drawn at a map point in one of three looks chosen by kind. Before show() they draw a
 * bar image in drawForeground, and after it an icon in paintSprite. A static phase cycle shared by
 * all instances is stepped by advancePhase through phaseOrder and phaseDurations. It picks the
 * visible strip of the kind 0 bar and decides which directions isDirectionOpen reports. Each new
 * instance loads any of the six images not yet loaded and resets the shared phase to 0.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ModeIndicator extends GameObject
{
    static final Image[] barImages = new Image[3];  // 未显示时绘制的图片
    static final Image[] iconImages = new Image[3]; // 显示后绘制的图片
    
    // 种类：0、1、2，决定使用的图片和绘制位置
    int kind = 0;
    /**
     * Chooses which of the two paint methods draws anything.
     */
    boolean shown = false;
    
    // 相位切换状态（phaseOrder 的下标）
    public static int phase = 0;
    /**
     * Phase values in cycle order. The value, not the index, selects the bar strip and the open
     * directions.
     */
    static final int[] phaseOrder = {0, 1, 2, 1};
    static final int[] phaseDurations = {15000, 5000, 15000, 5000};
    /**
     * Time left in the current phase, shared by all indicators.
     */
    static int phaseTimer = 0;
    /**
     * Kinds 1 and 2 draw only when this is true. It is set at the end of the constructor.
     */
    boolean ready = false;

    static void clearImages(){
        for (int i = 0; i < ModeIndicator.barImages.length; ++i)
            ModeIndicator.barImages[i] = null;
        for (int i = 0; i < ModeIndicator.iconImages.length; ++i)
            ModeIndicator.iconImages[i] = null;
    }

    /**
     * Creating any indicator restarts the shared phase cycle for all of them.
     */
    public ModeIndicator(int x, int y, int iconType)
    {
        if (barImages[0] == null) barImages[0] = GameCanvas.loadImageFromResource(0xec2, 331, 2);
        if (barImages[1] == null) barImages[1] = GameCanvas.loadImageFromResource(0xdd3, 239, 2);
        if (barImages[2] == null) barImages[2] = GameCanvas.loadImageFromResource(0x100d, 918, 2);
        if (iconImages[0] == null) iconImages[0] = GameCanvas.loadImageFromResource(0x13a3, 329, 2);
        if (iconImages[1] == null) iconImages[1] = GameCanvas.loadImageFromResource(0x14ec, 234, 2);
        if (iconImages[2] == null) iconImages[2] = GameCanvas.loadImageFromResource(0x15d6, 1030, 2);
        kind = iconType;
        posX = x;
        posY = y;
        // 初始阶段
        phase = 0;
        shown = false;
        phaseTimer = phaseDurations[phase];
        ready = true;
    }

    // 推进阶段计时，到时切换到下一阶段
    public static void advancePhase(int dt) 
    {
        // At most one phase change per call, and leftover time is dropped. Example: 3000 left and
        // dt 4000 moves to the next phase with its full duration.
        phaseTimer -= dt;
        if (phaseTimer <= 0) 
        {
            phase++;
            if (phase >= phaseOrder.length) phase = 0;
            phaseTimer = phaseDurations[phase];
        }
    }

    // 未显示时绘制 barImages，种类 0 按当前阶段选取帧
    protected final void drawForeground(Graphics g)
    {
        if (shown) return;

        int ix = 0, iy = 0;
        if (kind == 0) 
        {
            int w = barImages[0].getWidth(), h = barImages[0].getHeight();
            ix = (posX >> 16) - ScreenLayout.scrollX - 5;
            iy = (posY >> 16) - ScreenLayout.scrollY + 7 - 11;

            // First pass: an 11-px window at iy. The image is anchored BOTTOM|LEFT at iy+11,
            // so only its last 11 rows show. clipRect then limits the window to the 176x208
            // screen.
            g.setClip(ix, iy, barImages[0].getWidth(), 11);
            g.clipRect(0, 0, 176, 208);
            g.drawImage(barImages[0], ix, iy+11, Graphics.BOTTOM | Graphics.LEFT);

            // Second pass: a 14-px window above iy, with the sheet raised by (value+1)*14, shows
            // rows 14*value to 14*value+13. Example: value 2 shows rows 28 to 41.
            g.setClip(ix, iy-14, barImages[0].getWidth(), 14);
            g.clipRect(0, 0, 176, 208);
            g.drawImage(barImages[0], ix, iy-(phaseOrder[phase]+1)*14, Graphics.TOP | Graphics.LEFT);
            return;

        } else if (ready) {
            if(kind == 1)
            {
                int w = barImages[1].getWidth(), h = barImages[1].getHeight();
                ix = (posX >> 16) - ScreenLayout.scrollX - 5;
                // Kind 1 puts the bar's bottom-left corner 5 px left of and 8 px below the
                // position.
                iy = (posY >> 16) - ScreenLayout.scrollY + 8;

                g.setClip(ix, iy-barImages[1].getHeight(), barImages[1].getWidth(), barImages[1].getHeight());
                g.clipRect(0, 0, 176, 208);
                g.drawImage(barImages[1], ix, iy-barImages[1].getHeight(), Graphics.TOP | Graphics.LEFT);
                return;
            }
            else if(kind == 2)
            {
                int w = barImages[2].getWidth(), h = barImages[2].getHeight();
                // Kind 2 centres the bar on the position: left edge half a width left, bottom edge
                // half a height below.
                ix = (posX >> 16) - ScreenLayout.scrollX - w / 2;
                iy = (posY >> 16) - ScreenLayout.scrollY + h / 2;

                g.setClip(ix, iy-barImages[2].getHeight(), barImages[2].getWidth(), barImages[2].getHeight());
                g.clipRect(0, 0, 176, 208);
                g.drawImage(barImages[2], ix, iy-barImages[2].getHeight(), Graphics.TOP | Graphics.LEFT);
                return;
            }
        }
    }

    // 显示后绘制 iconImages
    protected final void paintSprite(Graphics g)
    {
        // Icons appear only after show().
        if (!shown) return;

        int ix, iy;
        if (kind == 0) 
        {
            int w = iconImages[0].getWidth(), h = iconImages[0].getHeight();
            // With centred anchoring, the kind 0 icon's centre sits 8 px left of the position and
            // h-10 px above it.
            ix = (posX >> 16) - ScreenLayout.scrollX - 8;
            iy = (posY >> 16) - ScreenLayout.scrollY + 10 - h;

            // The image is centred, so the clip is shifted by half the image to sit around
            // (ix, iy).
            g.setClip(ix - w / 2, iy - h / 2, w, h);
            g.clipRect(0, 0, 176, 208);
            g.drawImage(iconImages[0], ix, iy, Graphics.VCENTER | Graphics.HCENTER);
            return;
        } 
        else if (ready) 
        {
            if (kind == 1) 
            {
                int w = iconImages[1].getWidth(), h = iconImages[1].getHeight();
                ix = (posX >> 16) - ScreenLayout.scrollX - 5;
                iy = (posY >> 16) - ScreenLayout.scrollY + 8;

                // The icon is centred on (ix, iy-h), so this clip matches the image bounds
                // exactly.
                g.setClip(ix - w / 2, iy - 3 * h / 2, w, h);
                g.clipRect(0, 0, 176, 208);
                g.drawImage(iconImages[1], ix, iy - h, Graphics.VCENTER | Graphics.HCENTER);
                return;
            }
            else if(kind == 2)
            {
                int w = iconImages[2].getWidth(), h = iconImages[2].getHeight();
                // Here ix is already half a width left of posX, and the centred draw shifts the
                // image a further half width left.
                ix = (posX >> 16) - ScreenLayout.scrollX - w / 2;
                iy = (posY >> 16) - ScreenLayout.scrollY + h / 2;

                g.setClip(ix - w / 2, iy - 3 * h / 2, w, h);
                g.clipRect(0, 0, 176, 208);
                g.drawImage(iconImages[2], ix, iy - h, Graphics.VCENTER | Graphics.HCENTER);
            }
        }
    }

    public final void show()
    {
        shown = true;
        // The indicator is passed to removeObject right after it switches to its icon.
        removeObject(this);
    }

    // 判断给定方向在当前阶段是否开放
    public static boolean isDirectionOpen(int dir) {
        // Directions 0 and 2 are closed when the phase value is 2, and 1 and 3 when it is 0. Value
        // 1 opens all four, and any other dir is closed.
        switch (dir) {
            case 0:
            case 2:
                return phaseOrder[phase] != 2;
            case 1:
            case 3:
                return phaseOrder[phase] != 0;
            default:
                return false;
        }
    }
}
