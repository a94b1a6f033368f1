/*
 * Holds every row in parallel arrays indexed by row; setLayout sizes them to rows + 1, and the
 * last index is kept for the footer. Callers call setLayout, fill rows, set title and soft keys,
 * then layout, which runs build to wrap the text and work out row heights and the panel's width
 * and height; paint needs that result. handleKey moves focus among the rows that can be chosen,
 * steps option and counter values and builds again, and choose leaves an action id for the game to
 * read. Input fields are edited in a TextBox that this menu listens to; closing it brings the game
 * canvas back.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A panel of rows: a title, text and command items with images or icons, input fields, option and
 * counter rows and a footer, laid out to a maximum size, with focus, scrolling and two soft keys.
 * A chosen command or soft key waits in chosenAction / chosenStyle until the game takes it.
 */
public final class Menu implements CommandListener {

    /**
     * Codes stored in kinds; -1 there marks an unused row.
     */
    private static final int TEXT = 0, COMMAND = 1, FIELD = 2, OPTION = 3, COUNTER = 4, FOOTER = 5;

    /**
     * Inner margin on each side; half of it is left above the first line.
     */
    private static final int PAD = 6;

    public int width;

    public int height;

    /** Height of the title bar, or of one text line where there is no title. */
    public int barHeight;

    /** Action id of the command chosen last, -1 for none. */
    public int chosenAction = -1;

    /** Style of the soft key pressed last, -1 for none. */
    public int chosenStyle = -1;

    /**
     * 0 makes the panel as wide as allowed, any other value fits it to the widest content; 1 also
     * centres the text of rows without an icon.
     */
    private int mode;

    /**
     * Extra pixels added to every row's height.
     */
    private int gap;

    private String title;

    private Image titleImage;

    private int titleStyle;

    private String[] titleLines = new String[0];

    private int[] kinds;

    private String[] texts;

    private Image[][] images;

    private MenuIcon[] icons;

    private int[] ids;

    /**
     * 1 greys a row out and stops it from being chosen.
     */
    private int[] flags;

    /**
     * The option names for an option row; for a field, one entry holding its current text.
     */
    private String[][] names;

    /**
     * The chosen option index, the counter value, or the input type of a field.
     */
    private int[] values;

    /**
     * The counter maximum, the field's maximum length, or the pixels kept free below the footer.
     */
    private int[] limits;

    private int[] steps;

    private String[][] lines;

    private int[] rowHeights;

    /**
     * Style of the left and right soft key; -1 puts no key in that slot.
     */
    private final int[] styles = { -1, -1 };

    private GameFont font;

    private int maxWidth;

    private int maxHeight;

    /**
     * Index of the focused row, -1 for none; focused only decides whether it is highlighted.
     */
    private int focus = -1;

    private boolean focused;

    /**
     * How many used rows are scrolled off above the first one shown.
     */
    private int scroll;

    /**
     * The row whose text the editor is changing.
     */
    private int editing = -1;

    private TextBox editor;

    public final void setLayout(int mode, int rows, int gap) {
        this.mode = mode;
        this.gap = gap;
        // One extra place so index rows is the footer.
        kinds = new int[rows + 1];
        texts = new String[rows + 1];
        images = new Image[rows + 1][];
        icons = new MenuIcon[rows + 1];
        ids = new int[rows + 1];
        flags = new int[rows + 1];
        names = new String[rows + 1][];
        values = new int[rows + 1];
        limits = new int[rows + 1];
        steps = new int[rows + 1];
        for (int i = 0; i <= rows; i++) {
            // All rows start unused, so layout, focus moves and paint skip them until filled.
            kinds[i] = -1;
        }
    }

    public final void setTitle(String text, Image image, int style) {
        title = text;
        titleImage = image;
        titleStyle = style;
    }

    /**
     * kind 0 is a command that can be chosen, 1 a plain text row.
     */
    public final void addItem(int row, int kind, String text, Image[] rowImages, int id) {
        // Only kind 0 makes a choosable command; every other value makes plain text.
        put(row, kind == 0 ? COMMAND : TEXT, text, id);
        images[row] = rowImages;
    }

    public final void addItem(int row, int kind, String text, MenuIcon icon, int id) {
        put(row, kind == 0 ? COMMAND : TEXT, text, id);
        icons[row] = icon;
    }

    /**
     * type 3 takes digits only, 2 an e-mail address, the others any text.
     */
    public final void addField(int row, int type, String value, String label, Image image, int maxLength, int id) {
        put(row, FIELD, label, id);
        // A null value becomes "", so a field's text is never null.
        names[row] = new String[] { value == null ? "" : value };
        values[row] = type;
        limits[row] = maxLength;
    }

    public final void addOption(int row, String label, MenuIcon icon, String[] optionNames, Image[] optionImages, int id) {
        put(row, OPTION, label, id);
        icons[row] = icon;
        names[row] = optionNames;
    }

    public final void addCounter(int row, int kind, int value, String label, Image image, int max, int step) {
        put(row, COUNTER, label, 0);
        // Clamped into 0 to max: 12 with max 10 becomes 10, -3 becomes 0.
        values[row] = Math.max(0, Math.min(value, max));
        limits[row] = max;
        steps[row] = step;
    }

    /**
     * The footer is the last row: a command with text and icon, with offset pixels kept free below.
     */
    public final void setFooter(int kind, String text, MenuIcon icon, int offset, int style, int id) {
        // The footer always takes the last index, whatever rows are used.
        int row = kinds.length - 1;
        put(row, FOOTER, text, id);
        icons[row] = icon;
        limits[row] = offset;
    }

    private void put(int row, int kind, String text, int id) {
        kinds[row] = kind;
        texts[row] = text;
        ids[row] = id;
        // Filling a row clears its flag, images and icon, so the callers set those after put.
        flags[row] = 0;
        images[row] = null;
        icons[row] = null;
    }

    public final void setStyle(int style, int slot) {
        styles[slot] = style;
    }

    public final void setFont(GameFont font) {
        this.font = font;
    }

    public final void setItemFlag(int row, int flag) {
        flags[row] = flag;
    }

    /**
     * Clears the flag of the item whose action id is id.
     */
    public final void clearMark(int id) {
        for (int i = 0; i < ids.length; i++) {
            // Unused rows are skipped, since their ids default to 0.
            if (kinds[i] != -1 && ids[i] == id) {
                flags[i] = 0;
            }
        }
    }

    public final String getInputText(int row) {
        // The first entry of the row's names, which for a field is its text.
        return names[row][0];
    }

    public final int getValue(int row) {
        return values[row];
    }

    private GameFont font() {
        if (font == null) {
            // Chosen lazily, taking the game's font when it has been made.
            font = GameCanvas.font != null ? GameCanvas.font : new GameFont(Font.getDefaultFont());
        }
        return font;
    }

    /**
     * Lays the rows out within maxWidth x maxHeight, wrapping text; rows that do not fit scroll.
     */
    public final void layout(int maxWidth, int maxHeight) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        build();
    }

    public final void build() {
        GameFont f = font();
        int inner = maxWidth - 2 * PAD;
        int widest = 0;
        titleLines = title == null ? new String[0] : wrap(title, inner);
        for (int i = 0; i < titleLines.length; i++) {
            widest = Math.max(widest, f.stringWidth(titleLines[i]));
        }
        // At least one line high even without a title, plus the padding.
        barHeight = Math.max(1, titleLines.length) * f.getHeight() + PAD;
        if (titleImage != null) {
            barHeight += titleImage.getHeight();
            widest = Math.max(widest, titleImage.getWidth());
        }
        // Without title text or image the rows start right after the padding.
        int total = title == null && titleImage == null ? PAD : barHeight;
        lines = new String[kinds.length][];
        rowHeights = new int[kinds.length];
        for (int i = 0; i < kinds.length; i++) {
            if (kinds[i] == -1) {
                continue;
            }
            // The icon's width plus a 4 pixel gap before the text.
            int iconWidth = icons[i] != null ? icons[i].getWidth() + 4 : 0;
            String text = rowText(i);
            lines[i] = text == null || text.length() == 0 ? new String[0] : wrap(text, inner - iconWidth);
            int h = lines[i].length * f.getHeight();
            for (int j = 0; j < lines[i].length; j++) {
                widest = Math.max(widest, f.stringWidth(lines[i][j]) + iconWidth);
            }
            if (icons[i] != null) {
                h = Math.max(h, icons[i].getHeight());
            }
            if (images[i] != null) {
                for (int j = 0; j < images[i].length; j++) {
                    if (images[i][j] != null) {
                        h += images[i][j].getHeight();
                        widest = Math.max(widest, images[i][j].getWidth());
                    }
                }
            }
            if (kinds[i] == FOOTER) {
                h += limits[i];
            }
            // Two lines of a 14 pixel font with no icon or images and gap 4 give 28 + 4 + 2 = 34.
            rowHeights[i] = h + gap + 2;
            total += rowHeights[i];
        }
        // With mode 1 and widest 100 the width is 112, unless maxWidth is smaller.
        width = Math.min(maxWidth, mode == 0 ? maxWidth : widest + 2 * PAD);
        height = Math.min(maxHeight, total + PAD);
        // Focus is picked only the first time, so later builds keep the player's place.
        if (focus == -1) {
            focus = next(-1, 1);
        }
    }

    private String rowText(int row) {
        switch (kinds[row]) {
            case FIELD:
                return texts[row] + ": " + names[row][0];
            case OPTION:
                // Gives for example "Sound: < On >".
                return texts[row] + ": < " + names[row][values[row]] + " >";
            case COUNTER:
                return texts[row] + ": < " + values[row] + " >";
        }
        return texts[row];
    }

    /**
     * Splits text into lines no wider than width, at spaces, at "\n" and at the two characters "\n".
     */
    private String[] wrap(String text, int maxLineWidth) {
        GameFont f = font();
        Vector out = new Vector();
        StringBuffer line = new StringBuffer();
        int i = 0;
        while (i < text.length()) {
            int end = i;
            // A word ends at a space, at a newline, or at the two characters backslash and n.
            while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n'
                    && !text.startsWith("\\n", end)) {
                end++;
            }
            String word = text.substring(i, end);
            // A word that does not fit starts a new line; a single word wider than the width stays
            // whole on its own line.
            if (line.length() > 0 && f.stringWidth(line.toString() + " " + word) > maxLineWidth) {
                out.addElement(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0 && word.length() > 0) {
                line.append(' ');
            }
            line.append(word);
            // Anything but a space at the end of the word forces a line break.
            boolean breaks = end < text.length() && text.charAt(end) != ' ';
            if (breaks) {
                out.addElement(line.toString());
                line.setLength(0);
            }
            // The two-character sequence is skipped whole; any other ending character is skipped
            // alone.
            i = end + (text.startsWith("\\n", end) ? 2 : 1);
        }
        // Text that yields nothing still gives one empty line.
        if (line.length() > 0 || out.isEmpty()) {
            out.addElement(line.toString());
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }

    private boolean isChoice(int row) {
        return kinds[row] == COMMAND || kinds[row] == FIELD || kinds[row] == OPTION || kinds[row] == COUNTER
                || kinds[row] == FOOTER;
    }

    private int next(int from, int dir) {
        // Returns the nearest choosable row past from in the given direction, or -1; from -1 with
        // direction 1 finds the first.
        for (int i = from + dir; i >= 0 && i < kinds.length; i += dir) {
            if (isChoice(i)) {
                return i;
            }
        }
        return -1;
    }

    public final boolean isFocusable() {
        return next(-1, 1) != -1;
    }

    public final void setFocus(boolean on) {
        focused = on;
    }

    public final void resetScroll() {
        scroll = 0;
    }

    public final void reset() {
        focus = next(-1, 1);
        scroll = 0;
        chosenAction = -1;
        chosenStyle = -1;
        focused = false;
    }

    /**
     * Puts the menu's soft keys on the screen.
     */
    public final void activate() {
        GameUtil.clearCommands();
        // Slot 0 is the left key, slot 1 the right one.
        for (int slot = 0; slot < 2; slot++) {
            if (styles[slot] != -1) {
                GameUtil.addCommand(styles[slot], slot);
            }
        }
    }

    /**
     * type 0 is a key press, 3 a soft key whose key is its style: style 0 chooses the focused row,
     * the others wait in chosenStyle. A key press that neither moves nor chooses opens the editor
     * of a focused input field.
     */
    public final void handleKey(int key, int type) {
        if (type == 3) {
            if (key == 0) {
                choose();
            } else {
                chosenStyle = key;
            }
            return;
        }
        int c = GameUtil.keyChar(key);
        if (c == '2' || c == '8') {
            int dir = c == '2' ? -1 : 1;
            // Text and unused rows are passed over, and focus stays put at either end.
            int to = focus == -1 ? -1 : next(focus, dir);
            if (to != -1) {
                focus = to;
                keepVisible();
            } else if (focus == -1) {
                scroll = Math.max(0, scroll + dir);
            }
        } else if ((c == '4' || c == '6') && focus != -1) {
            int dir = c == '4' ? -1 : 1;
            if (kinds[focus] == OPTION) {
                // Wraps around: with three names, moving left from 0 gives (0 - 1 + 3) % 3 = 2.
                values[focus] = (values[focus] + dir + names[focus].length) % names[focus].length;
                // The row text changed, so the widths and lines are worked out again.
                build();
            } else if (kinds[focus] == COUNTER) {
                // Steps and clamps: value 8 with step 5 and max 10 goes right to 10, and left to
                // 3.
                values[focus] = Math.max(0, Math.min(limits[focus], values[focus] + dir * steps[focus]));
                build();
            }
        } else if (c == '5') {
            choose();
        } else if (focus != -1 && kinds[focus] == FIELD) {
            edit(focus);
        }
    }

    private void keepVisible() {
        int first = firstRow();
        if (focus < first) {
            scroll -= first - focus;
        }
        // Scrolls one row at a time until the focused row's bottom fits in the panel, stopping
        // once the focused row is the first shown.
        while (focus > first && bottomOf(focus) > height) {
            scroll++;
            first = firstRow();
        }
    }

    private int firstRow() {
        int row = 0;
        // Skips scroll used rows: with scroll 2 and rows 0 and 1 used, it returns 2.
        for (int skipped = 0; row < kinds.length && skipped < scroll; row++) {
            if (kinds[row] != -1) {
                skipped++;
            }
        }
        return row;
    }

    private int bottomOf(int row) {
        // Measured from the panel's top, starting the same way as the total in build.
        int y = title == null && titleImage == null ? PAD : barHeight;
        for (int i = firstRow(); i <= row; i++) {
            y += rowHeights[i];
        }
        return y;
    }

    private void choose() {
        // Greyed rows cannot be chosen.
        if (focus == -1 || flags[focus] == 1) {
            return;
        }
        if (kinds[focus] == FIELD) {
            edit(focus);
        } else if (kinds[focus] == COMMAND || kinds[focus] == FOOTER || kinds[focus] == OPTION) {
            chosenAction = ids[focus];
        }
    }

    /**
     * Opens the phone's text editor on a field and comes back to the game when it is closed.
     */
    private void edit(int row) {
        // Input type 3 allows digits only, 2 an e-mail address, anything else all text.
        int constraints = values[row] == 3 ? TextField.NUMERIC : values[row] == 2 ? TextField.EMAILADDR : TextField.ANY;
        editing = row;
        // The maximum size is at least 1, because a TextBox does not accept 0.
        editor = new TextBox(texts[row], names[row][0], Math.max(1, limits[row]), constraints);
        editor.addCommand(new Command(GameUtil.getText(1), Command.OK, 1));
        editor.setCommandListener(this);
        Display.getDisplay(DCLonely.app).setCurrent(editor);
    }

    public void commandAction(Command command, Displayable displayable) {
        // Every command of the editor, only OK here, keeps the typed text, lays the menu out again
        // and hands the screen back to the game canvas.
        names[editing][0] = editor.getString();
        build();
        Display.getDisplay(DCLonely.app).setCurrent(DCLonely.canvas);
    }

    public final void paint(Graphics g, int x, int y) {
        GameFont f = font();
        // The caller's clip is saved and put back at the end, so the panel's clip does not reach
        // later drawing.
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        g.clipRect(x, y, width, height);
        int top = y + PAD / 2;
        if (title != null || titleImage != null) {
            if (titleImage != null) {
                g.drawImage(titleImage, x + width / 2, top, Graphics.TOP | Graphics.HCENTER);
                top += titleImage.getHeight();
            }
            g.setColor(0x3c2410);
            for (int i = 0; i < titleLines.length; i++, top += f.getHeight()) {
                drawLine(g, titleLines[i], x, top, titleStyle == 1);
            }
            // Rows start right below the bar, however many title lines were drawn.
            top = y + barHeight;
        }
        // Rows scrolled off above are not drawn; rows below the panel are cut off by the clip.
        for (int i = firstRow(); i < kinds.length; i++) {
            if (kinds[i] == -1) {
                continue;
            }
            boolean current = focused && i == focus;
            if (current) {
                g.setColor(0xf0e0a0);
                g.fillRect(x + 2, top, width - 4, rowHeights[i]);
            }
            int left = x + PAD;
            if (icons[i] != null) {
                // The last argument is 2 for a greyed row, 1 for the highlighted one and 0
                // otherwise.
                icons[i].paint(g, left + icons[i].getOffsetX(), top + icons[i].getOffsetY(), flags[i] == 1 ? 2 : current ? 1 : 0);
                left += icons[i].getWidth() + 4;
            }
            g.setColor(flags[i] == 1 ? 0x808080 : 0x000000);
            for (int j = 0; j < lines[i].length; j++) {
                drawLine(g, lines[i][j], left, top + j * f.getHeight(), mode == 1 && icons[i] == null);
            }
            int imageTop = top + lines[i].length * f.getHeight();
            if (images[i] != null) {
                for (int j = 0; j < images[i].length; j++) {
                    if (images[i][j] != null) {
                        // A row's images are centred across the panel, one below another under its
                        // text.
                        g.drawImage(images[i][j], x + width / 2, imageTop, Graphics.TOP | Graphics.HCENTER);
                        imageTop += images[i][j].getHeight();
                    }
                }
            }
            top += rowHeights[i];
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    private void drawLine(Graphics g, String text, int x, int y, boolean centred) {
        if (centred) {
            font().drawString(g, text, x + width / 2, y, Graphics.TOP | Graphics.HCENTER);
        } else {
            font().drawString(g, text, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Fills a box with bands of colour that run from the top colour to the bottom one.
     */
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int top, int bottom, int bands) {
        for (int i = 0; i < bands; i++) {
            // Each channel moves linearly from top to bottom: black to pure red in 3 bands gives
            // red 0, 127 and 255.
            int r = ((top >> 16 & 255) * (bands - 1 - i) + (bottom >> 16 & 255) * i) / Math.max(1, bands - 1);
            int gr = ((top >> 8 & 255) * (bands - 1 - i) + (bottom >> 8 & 255) * i) / Math.max(1, bands - 1);
            int b = ((top & 255) * (bands - 1 - i) + (bottom & 255) * i) / Math.max(1, bands - 1);
            g.setColor(r, gr, b);
            // Band edges come from h * i / bands, so the bands fill h with no gaps: h 10 in 3
            // bands gives heights 3, 3 and 4.
            int y0 = y + h * i / bands;
            g.fillRect(x, y0, w, y + h * (i + 1) / bands - y0);
        }
    }
}
