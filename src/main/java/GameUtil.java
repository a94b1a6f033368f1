/*
 * Loads the text, settings and level tables lazily on first use and keeps them in static caches. A
 * hidden full-screen Canvas answers screen size and game action lookups. Soft key commands are
 * attached to the current displayable, remembered so they can be removed, and passed back to the
 * game canvas as input of type 3 with their style. One media player at a time plays sounds, and
 * only while the sound option is on.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * Screen, text, resource, key, command and sound helpers shared by the game. Resources are looked
 * up by numeric id as "/id" through GameCanvas.openResource, so nothing loads before the splash has
 * unlocked it.
 */
public final class GameUtil implements CommandListener {

    /** Resource id of the table that holds "id=text" lines. */
    private static final int TEXT_TABLE = 1;

    /** Resource id of the table that holds "index=value" settings. */
    private static final int SETTINGS_TABLE = 2;

    /** Resource id of the level table, "name|resource" per line. */
    private static final int LEVEL_TABLE = 3;

    private static Hashtable texts;

    private static Hashtable settings;

    private static String[][] levelNames;

    /**
     * Created on first use and never shown; its size stands for the screen size.
     */
    private static Canvas probe;

    private static javax.microedition.media.Player player;

    /**
     * The one listener for every soft key command, so commandAction needs no per-screen state.
     */
    private static final GameUtil listener = new GameUtil();

    private static Displayable commandOwner;

    /**
     * The commands put on commandOwner, kept so clearCommands can take them off again.
     */
    private static final Vector commands = new Vector();

    /**
     * Reads "number=value" lines into a table by number; "|" in a value breaks the line.
     */
    private static Hashtable readPairs(int table) {
        Hashtable pairs = new Hashtable();
        String[] lines = DCLonely.readTable(table);
        for (int i = 0; i < lines.length; i++) {
            int eq = lines[i].indexOf('=');
            // eq > 0 skips lines without "=" or beginning with it; "12=Hello|World" is stored
            // under 12 as "Hello" and "World" on two lines. A key that is not a number throws.
            if (eq > 0) {
                pairs.put(Integer.valueOf(lines[i].substring(0, eq).trim()), lines[i].substring(eq + 1).replace('|', '\n'));
            }
        }
        return pairs;
    }

    public static String getText(int id) {
        if (texts == null) {
            texts = readPairs(TEXT_TABLE);
        }
        String text = (String) texts.get(Integer.valueOf(id));
        // An unknown id gives the empty string, never null.
        return text == null ? "" : text;
    }

    public static void setText(int id, String text) {
        // Loads the table first, so the put has a table to go into and a later first load cannot
        // replace this text.
        getText(id);
        texts.put(Integer.valueOf(id), text);
    }

    /**
     * Puts args[i] in place of each "{i}" of the template.
     */
    public static String format(String template, String[] args) {
        StringBuffer out = new StringBuffer();
        int i = 0;
        while (i < template.length()) {
            char c = template.charAt(i);
            int close = template.indexOf('}', i);
            // Needs at least one character between the braces. "Hi {0}, {5}" with args { "Bo" }
            // gives "Hi Bo, ": an index past the end drops the placeholder, while "{x}" is not a
            // number and is copied character by character.
            if (c == '{' && close > i + 1) {
                try {
                    int n = Integer.parseInt(template.substring(i + 1, close));
                    if (n < args.length) {
                        out.append(args[n]);
                    }
                    i = close + 1;
                    continue;
                } catch (NumberFormatException e) { }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    public static String getSetting(int index) {
        if (settings == null) {
            settings = readPairs(SETTINGS_TABLE);
        }
        // Null for an index the table lacks.
        return (String) settings.get(Integer.valueOf(index));
    }

    /**
     * Each level as { name, resource id of its level data }.
     */
    public static String[][] getLevelNames() {
        if (levelNames == null) {
            String[] lines = DCLonely.readTable(LEVEL_TABLE);
            levelNames = new String[lines.length][];
            for (int i = 0; i < lines.length; i++) {
                // A line without "|" gives a row with a single field.
                levelNames[i] = DCLonely.split(lines[i], '|');
            }
        }
        return levelNames;
    }

    public static int getScreenWidth() {
        return probe().getWidth();
    }

    public static int getScreenHeight() {
        return probe().getHeight();
    }

    /**
     * Height of the soft key bar that the screens keep free.
     */
    public static int getBottomBarHeight() {
        return 20;
    }

    /**
     * Space the footer leaves below its text for the footer image.
     */
    public static int getFooterOffset() {
        return DCLonely.footerImage == null ? 0 : DCLonely.footerImage.getHeight();
    }

    private static Canvas probe() {
        if (probe == null) {
            probe = new Canvas() {
                protected void paint(Graphics g) { }
            };
            // Full-screen mode makes its width and height the whole screen.
            probe.setFullScreenMode(true);
        }
        return probe;
    }

    /**
     * Renders the sprite data of a resource into an image.
     */
    public static Image loadImage(int id) {
        return MenuIcon.loadImage(id, 0, 1);
    }

    public static DataInputStream openStream(int id) {
        InputStream in = GameCanvas.openResource(GameUtil.class, "/" + id);
        return in == null ? null : new DataInputStream(in);
    }

    /**
     * Maps a key code to the keypad character it stands for; the direction and fire keys count as
     * '2', '8', '4', '6' and '5'.
     */
    public static int keyChar(int key) {
        if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
            // KEY_NUM0 to KEY_NUM9 equal the character codes '0' to '9', so digit keys come back
            // as their own characters.
            return key;
        }
        int action;
        try {
            action = probe().getGameAction(key);
        } catch (IllegalArgumentException e) {
            // getGameAction throws for a code that is no key; that counts as no character.
            return 0;
        }
        switch (action) {
            case Canvas.UP:
                return '2';
            case Canvas.DOWN:
                return '8';
            case Canvas.LEFT:
                return '4';
            case Canvas.RIGHT:
                return '6';
            case Canvas.FIRE:
                return '5';
        }
        return 0;
    }

    /**
     * Soft key commands carry a style: 0 for the commands that select, 2 and 3 for the ones that
     * go back, 1 for the rest.
     */
    public static int softKey(int style) {
        // Style 14 gives 0, style 10 gives 2, style 13 gives 3, and any style not listed, such as
        // 7, gives 1.
        switch (style) {
            case 0:
            case 14:
            case 15:
                return 0;
            case 5:
            case 10:
                return 2;
            case 13:
                return 3;
        }
        return 1;
    }

    /**
     * The menu a pointer press landed on; key presses have none.
     */
    public static Menu pointerTarget(int key, int button) {
        return null;
    }

    public static void clearCommands() {
        // Before any owner is known nothing is removed, only the list emptied.
        for (int i = 0; commandOwner != null && i < commands.size(); i++) {
            commandOwner.removeCommand((Command) commands.elementAt(i));
        }
        commands.removeAllElements();
        // The current displayable becomes the owner even if no command is added later.
        commandOwner = GameCanvas.currentDisplayable();
    }

    /**
     * Adds a soft key command whose label is the text of its style; slot 0 is the left key.
     */
    public static void addCommand(int style, int slot) {
        Displayable owner = GameCanvas.currentDisplayable();
        // A negative style means the slot has no key.
        if (owner == null || style < 0) {
            return;
        }
        commandOwner = owner;
        // The style is both the label's text id and the command's priority, which commandAction
        // reads back; slot 0 becomes an OK command, any other slot a BACK one.
        Command command = new Command(getText(style), slot == 0 ? Command.OK : Command.BACK, style);
        commands.addElement(command);
        owner.addCommand(command);
        owner.setCommandListener(listener);
    }

    /**
     * Soft key commands go to the game canvas as input of type 3, keyed by their style.
     */
    public void commandAction(Command command, Displayable displayable) {
        GameCanvas canvas = DCLonely.canvas;
        if (canvas != null) {
            // The canvas gets the command's style as the key.
            canvas.handleInput(3, command.getPriority());
        }
    }

    public static void playSound(int id, int loops) {
        // Stopping first keeps a single sound playing, and turning sound off still ends the one
        // already playing.
        stopSound();
        if (!FixedPoint.getInstance().isSoundOn()) {
            return;
        }
        InputStream in = openStream(id);
        if (in == null) {
            return;
        }
        try {
            // The resource is played as WAV; if the player cannot be made or started, player stays
            // null and the sound is skipped.
            player = Manager.createPlayer(in, "audio/x-wav");
            player.setLoopCount(loops);
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    public static void stopSound() {
        if (player != null) {
            player.close();
            // Cleared so later calls do nothing.
            player = null;
        }
    }
}
