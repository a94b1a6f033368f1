/*
 * Works with integers that carry 8 fraction bits, and also gathers small shared helpers: one
 * random source, the brown panel frame with an optional speech tail, a lookup from a gap of days
 * to a greeting text id, and a single instance that owns the sound option row. GameUtil.playSound
 * asks that instance whether sound is on; before attach has run it always answers yes.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * 8-bit fixed point: 256 is one. Also holds the random source, the frame drawing of panels and
 * the sound option row of the options screen.
 */
public final class FixedPoint {

    private static final Random rng = new Random();

    private static FixedPoint instance;

    /** Days between two starts that have a greeting text, and the text ids. */
    private static final int[] DAY_GAPS = { 1, 2, 7 };

    private static final int[] DAY_TEXTS = { 468, 469, 470 };

    /**
     * menu and row are kept by attach, so isSoundOn reads the row's current choice.
     */
    private Menu menu;

    private int row;

    public static int toFixed(int value) {
        // 3 becomes 768; values beyond about 8 million either way overflow.
        return value << 8;
    }

    public static int toInt(int fixed) {
        // The arithmetic shift rounds down, so -128 (minus one half) gives -1, not 0.
        return fixed >> 8;
    }

    public static int mul(int a, int b) {
        // The product is taken in long so it cannot overflow before the shift: 384 (1.5) times 512
        // (2.0) is 196608, shifted to 768 (3.0).
        return (int) (((long) a * b) >> 8);
    }

    public static int random() {
        return rng.nextInt();
    }

    /**
     * Width of a panel frame in pixels.
     */
    public static int getScale() {
        return 2;
    }

    /**
     * Draws a panel frame; anchor Graphics.LEFT or RIGHT adds a speech tail on that side of the
     * bottom edge.
     */
    public static void drawFrame(Graphics g, int x, int y, int w, int h, int anchor) {
        int scale = getScale();
        g.setColor(0x3c2410);
        for (int i = 0; i < scale; i++) {
            // Each pass draws one pixel further in, so the border is scale pixels thick.
            g.drawRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i);
        }
        if (anchor == Graphics.LEFT || anchor == Graphics.RIGHT) {
            int tip = anchor == Graphics.LEFT ? x + 10 : x + w - 10;
            int side = anchor == Graphics.LEFT ? 10 : -10;
            // For LEFT the tail's edge runs from x + 10 to x + 20 along the bottom, with its point
            // 10 pixels below x + 10; RIGHT mirrors it.
            g.fillTriangle(tip, y + h, tip + side, y + h, tip, y + h + 10);
        }
    }

    /**
     * Text id of the greeting for a gap of days, or -1 where there is none.
     */
    public static int getDayTextId(int days) {
        for (int i = 0; i < DAY_GAPS.length; i++) {
            if (DAY_GAPS[i] == days) {
                return DAY_TEXTS[i];
            }
        }
        return -1;
    }

    public static FixedPoint getInstance() {
        if (instance == null) {
            instance = new FixedPoint();
        }
        return instance;
    }

    /**
     * Puts the sound option on a row of the menu; its first name turns sound on.
     */
    public final void attach(Menu target, int targetRow) {
        menu = target;
        row = targetRow;
        target.addOption(targetRow, GameUtil.getText(221), null,
                new String[] { GameUtil.getText(227), GameUtil.getText(228) }, null, 0);
    }

    public final boolean isSoundOn() {
        // Option index 0 is the first name, so sound counts as on until the player picks the
        // second.
        return menu == null || menu.getValue(row) == 0;
    }
}
