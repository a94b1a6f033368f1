/*
 * Builds sprites from rectangles held in a flat short array. frameOffset finds a frame's data.
 * paint draws the current frame through drawFrame, and loadImage renders one frame into an ARGB
 * buffer instead. The frame and tick counters belong to the instance and are shared by every
 * block, so plain and focused paints advance the same animation.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite drawn from short[] data. A block is: width, height, offsetX, offsetY, frame count, then
 * each frame as a part count followed by 5 shorts a part: RGB565 colour (-1 draws nothing), x, y, width
 * and height, relative to the sprite's top left corner. The sprite is painted with its offset
 * point at the given position. Menu icons have three blocks: plain, focused and disabled.
 */
public final class MenuIcon {

    /**
     * Only block 0 supplies the size, offset, frame count and getData; the other blocks are read
     * only by paint.
     */
    private final short[][] blocks;

    /** Animated icons step to their next frame every fourth paint. */
    private final boolean animated;

    private int frame;

    private int ticks;

    public MenuIcon(short[] data, boolean animated) {
        this(new short[][] { data }, animated);
    }

    public MenuIcon(short[][] blocks, boolean animated) {
        this.blocks = blocks;
        this.animated = animated;
    }

    public final int getWidth() {
        return blocks[0][0];
    }

    public final int getHeight() {
        return blocks[0][1];
    }

    public final int getOffsetX() {
        return blocks[0][2];
    }

    public final int getOffsetY() {
        return blocks[0][3];
    }

    public final short[] getData() {
        return blocks[0];
    }

    public final void setFrame(int frame) {
        // Wraps by block 0's frame count: 5 with three frames gives 2. Zeroing ticks gives the new
        // frame four full paints.
        this.frame = frame % blocks[0][4];
        ticks = 0;
    }

    /**
     * Index of the current frame's part count in getData().
     */
    public final int getFrameOffset() {
        return frameOffset(blocks[0], frame);
    }

    private static int frameOffset(short[] data, int frame) {
        // Skips the five header shorts, then each earlier frame's part count and its five shorts a
        // part. A first frame of two parts spans 11 shorts, so frame 1 starts at index 16.
        int at = 5;
        for (int i = 0; i < frame; i++) {
            at += 1 + data[at] * 5;
        }
        return at;
    }

    public final void paint(Graphics g, int x, int y) {
        paint(g, x, y, 0);
    }

    /**
     * Paints one of the blocks (0 plain, 1 focused, 2 disabled) of the current frame.
     */
    public final void paint(Graphics g, int x, int y, int block) {
        // A block past the last one falls back to the last, so a one-block icon paints block 0
        // when focused or disabled.
        short[] data = blocks[Math.min(block, blocks.length - 1)];
        // Reduces the frame again by this block's own count; subtracting the offset puts the
        // offset point at x, y.
        drawFrame(g, data, frame % data[4], x - data[2], y - data[3]);
        if (animated && ++ticks >= 4) {
            ticks = 0;
            frame = (frame + 1) % data[4];
        }
    }

    private static void drawFrame(Graphics g, short[] data, int frame, int left, int top) {
        int at = frameOffset(data, frame);
        int parts = data[at++];
        for (int i = 0; i < parts; i++, at += 5) {
            if (data[at] != -1) {
                // Masking to 16 bits undoes sign extension, so the red shift sees bits 11 to 15.
                // Each channel is stretched to 0-255: 0xF800 gives 255, 0, 0. The -1 test runs on
                // the signed value, so 0xFFFF always means no paint.
                int c = data[at] & 0xffff;
                g.setColor((c >> 11) * 255 / 31, (c >> 5 & 63) * 255 / 63, (c & 31) * 255 / 31);
                g.fillRect(left + data[at + 1], top + data[at + 2], data[at + 3], data[at + 4]);
            }
        }
    }

    /**
     * Reads a sprite data resource: a short count, then that many shorts.
     */
    public static short[] loadData(int id) {
        DataInputStream in = GameUtil.openStream(id);
        try {
            short[] data = new short[in.readShort()];
            for (int i = 0; i < data.length; i++) {
                data[i] = in.readShort();
            }
            in.close();
            return data;
        } catch (IOException e) {
            // A failed read yields a 1 by 1 sprite with one empty frame, so callers get a valid
            // header and draw nothing.
            return new short[] { 1, 1, 0, 0, 1, 0 };
        }
    }

    /**
     * Renders one frame of a sprite data resource into an image, scaled by a whole factor; what no
     * part covers stays transparent.
     */
    public static Image loadImage(int id, int frame, int scale) {
        short[] data = loadData(id);
        // Each side is at least 1 pixel so the image can be created, and the frame count is
        // clamped to 1 so the modulo cannot divide by zero.
        int w = Math.max(1, data[0] * scale);
        int h = Math.max(1, data[1] * scale);
        int[] argb = new int[w * h];
        int at = frameOffset(data, frame % Math.max(1, data[4]));
        for (int p = data[at++]; p > 0; p--, at += 5) {
            int c = data[at] & 0xffff;
            if (data[at] == -1) {
                continue;
            }
            int rgb = 0xff000000 | (c >> 11) * 255 / 31 << 16 | (c >> 5 & 63) * 255 / 63 << 8 | (c & 31) * 255 / 31;
            // Part bounds are scaled, then clipped to the image. With scale 2, x 3 and width 2
            // fill columns 6 to 9, while negative or overhanging parts are cut.
            for (int y = Math.max(0, data[at + 2] * scale); y < Math.min(h, (data[at + 2] + data[at + 4]) * scale); y++) {
                for (int x = Math.max(0, data[at + 1] * scale); x < Math.min(w, (data[at + 1] + data[at + 3]) * scale); x++) {
                    argb[y * w + x] = rgb;
                }
            }
        }
        return Image.createRGBImage(argb, w, h, true);
    }
}
