/*
 * Runs the game as a MIDlet and keeps its shared state in static fields that the other classes
 * read. startApp shows the splash canvas once; the splash then calls initGame, which builds the
 * font, thresholds, level, hero, icons and item table, and startGame, which shows a new game
 * canvas and runs its loop on a thread. The class also carries the text table reader, the string
 * splitter and a one-record store layer used for saving.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The MIDlet. It shows the splash canvas, which calls initGame and startGame once it is done, and
 * holds the game's shared state.
 */
public class DCLonely extends MIDlet implements Runnable {

    /** Resource ids of the item table and of the sprites made into images. */
    private static final int ITEM_TABLE = 6, LOGO = 131080, FOOTER = 131081, STAR_FULL = 131082, STAR_EMPTY = 131083,
            BAR_EMPTY = 131084, BAR_FULL = 131085;

    /**
     * Set in initGame rather than in startApp; other classes use it to reach the Display.
     */
    public static DCLonely app;

    /**
     * Null until startGame and null again after destroyApp, so callers check it before use.
     */
    public static GameCanvas canvas;

    public static Level level;

    public static Player player;

    /** The full version; nothing here buys it, so it stays off. */
    public static boolean premium;

    public static int edition;

    public static int gameMode;

    /** Online features: there is no server here, so they stay off. */
    public static boolean connected, loggedIn, serviceAvailable, restVariant;

    public static boolean locked, tipsOn, helpEnabled, linkEnabled, resumeAvailable, redrawBackground;

    public static boolean pendingMessage;

    public static String messageText, messageDetail;

    public static int progressCount, progressWidth;

    public static Image logoImage, footerImage;

    public static MenuIcon starFull, starEmpty, progressEmpty, progressFull;

    /** Item key to { name, Integer icon index }. */
    public static Hashtable itemTable;

    /**
     * Row i holds the icon of the item table's line i, the same index that itemTable stores for
     * that item; each row has one image.
     */
    public static Image[][] itemIcons;

    /**
     * Keeps a second startApp, as after a pause, from opening the splash again.
     */
    private boolean started;

    protected void startApp() {
        if (!started) {
            started = true;
            new GameCanvas(this).startSplash();
        }
    }

    protected void pauseApp() {
        if (canvas != null) {
            canvas.pause();
        }
    }

    protected void destroyApp(boolean unconditional) {
        // Cleared first, so soft key commands that arrive during shutdown find no canvas and are
        // dropped.
        canvas = null;
        try {
            // player is assigned after level in initGame, so a non-null player means level exists
            // too; save errors are swallowed so shutdown goes on.
            if (player != null) {
                player.save();
                // true also writes the team name.
                level.save(true);
            }
        } catch (Exception e) { }
    }

    /**
     * Makes the game's objects: fonts, thresholds, level, hero, icons and items.
     */
    public void initGame() {
        app = this;
        // Made first, because menus fall back to this font when they lay out.
        GameCanvas.font = new GameFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        GameCanvas.registeredThresholds = new int[] { 50, 100, 200, 400, 800 };
        GameCanvas.defaultThresholds = new int[] { 100, 200, 400, 800, 1600 };
        // A setting counts as on only when its value is exactly "1"; a missing setting gives null
        // and stays off.
        tipsOn = "1".equals(GameUtil.getSetting(0));
        helpEnabled = "1".equals(GameUtil.getSetting(1));
        linkEnabled = "1".equals(GameUtil.getSetting(2));
        // The second field of the first level table line is the level's resource id; an empty
        // table makes this throw.
        level = new Level(Integer.parseInt(GameUtil.getLevelNames()[0][1]));
        player = new Player();
        try {
            // Without a save, or when it cannot be read, the new Player keeps its defaults.
            player.load();
        } catch (Exception e) { }
        starFull = new MenuIcon(MenuIcon.loadData(STAR_FULL), false);
        starEmpty = new MenuIcon(MenuIcon.loadData(STAR_EMPTY), false);
        progressEmpty = new MenuIcon(MenuIcon.loadData(BAR_EMPTY), false);
        progressFull = new MenuIcon(MenuIcon.loadData(BAR_FULL), false);
        progressWidth = progressEmpty.getWidth();
        logoImage = MenuIcon.loadImage(LOGO, 0, 1);
        footerImage = MenuIcon.loadImage(FOOTER, 0, 1);
        itemTable = new Hashtable();
        // Each line is "key|name|image resource id".
        String[] items = readTable(ITEM_TABLE);
        itemIcons = new Image[items.length][];
        for (int i = 0; i < items.length; i++) {
            String[] f = split(items[i], '|');
            Vector entry = new Vector();
            entry.addElement(f[1]);
            entry.addElement(Integer.valueOf(i));
            // The entry holds the name at index 0 and the line index at 1; a repeated key replaces
            // the earlier entry.
            itemTable.put(Integer.valueOf(f[0]), entry);
            itemIcons[i] = new Image[] { MenuIcon.loadImage(Integer.parseInt(f[2]), 0, 1) };
        }
    }

    /**
     * Shows the game canvas and starts its loop.
     */
    public void startGame() {
        canvas = new GameCanvas();
        // The canvas is shown before the loop thread starts, so the loop paints a visible screen.
        Display.getDisplay(this).setCurrent(canvas);
        // The loop runs on its own thread through run, so startGame returns at once to its caller.
        new Thread(this).start();
    }

    public void run() {
        canvas.runGame();
    }

    /**
     * Moves the actors' animation on by one frame.
     */
    public static void update() {
        Actor.tick();
    }

    public static String getMoneyHigh() {
        return String.valueOf(level.score);
    }

    /**
     * 0 until the hero has a name, then 1.
     */
    public static int getNameState() {
        return player.name == null ? 0 : 1;
    }

    /**
     * 0 before the first finished round, 1 and 2 while rounds are finished, 3 once the level is.
     */
    public static int getProgress() {
        if (level.finished) {
            return 3;
        }
        // With progressCount 3 the result is 1, with 5 or more it is 2, unless the level is
        // finished.
        return progressCount == 0 ? 0 : progressCount < 5 ? 1 : 2;
    }

    /**
     * The lines of a text resource, without blank and "#" lines.
     */
    static String[] readTable(int id) {
        String all;
        try {
            // A missing resource gives no bytes and so an empty string, which splits into one
            // empty line that the filter drops, leaving an empty array.
            all = new String(readAll(id), "UTF-8");
        } catch (IOException e) {
            all = "";
        }
        Vector lines = new Vector();
        String[] raw = split(all, '\n');
        for (int i = 0; i < raw.length; i++) {
            // Trimming first also strips indents and the carriage return of CRLF files, so
            // indented "#" lines count as comments.
            String line = raw[i].trim();
            if (line.length() > 0 && line.charAt(0) != '#') {
                lines.addElement(line);
            }
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    private static byte[] readAll(int id) {
        DataInputStream in = GameUtil.openStream(id);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in == null) {
            return bytes.toByteArray();
        }
        try {
            byte[] chunk = new byte[1024];
            // read gives -1 at the end of the stream, which ends the loop; bytes read before an
            // IOException are still returned.
            for (int n; (n = in.read(chunk)) > 0; ) {
                bytes.write(chunk, 0, n);
            }
            in.close();
        } catch (IOException e) { }
        return bytes.toByteArray();
    }

    static String[] split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        // The loop runs one past the last character so the final part is added; empty parts are
        // kept, so "a,,b" gives "a", "", "b" and "" gives one empty string.
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == separator) {
                parts.addElement(text.substring(start, i));
                start = i + 1;
            }
        }
        String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }

    static byte[] readRecord(String name) throws RecordStoreException {
        // Opening with create true makes the store when it does not exist; only record 1 is ever
        // used, and an empty store gives null.
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            return store.getNumRecords() == 0 ? null : store.getRecord(1);
        } finally {
            // The store is closed even when reading throws.
            store.closeRecordStore();
        }
    }

    static void writeRecord(String name, byte[] data) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            // In a new store the first added record gets id 1, which later writes overwrite with
            // setRecord.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }
}
