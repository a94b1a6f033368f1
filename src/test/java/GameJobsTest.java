/*
 * Checks GameCanvas behaviour on a game obtained from Host, which also reads and sets fields and
 * calls methods by name. Many tests change static state on DCLonely and GameCanvas, so the ones
 * that set flags restore them in finally blocks to keep later tests independent.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

/**
 * What the game does, one test each, begun behind the splash.
 */
public class GameJobsTest {

    private GameCanvas game;

    @Before
    public void setUp() throws Exception {
        game = Host.game();
    }

    @Test
    public void startWithoutPayloadDestroysTheMidlet() throws Exception {
        // Runs the MIDlet in a separate headless emulator JVM with an in-memory record store and
        // the test class path, merging its error output into the output read below.
        Process p = new ProcessBuilder("java", "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                "org.microemu.app.Headless", "--rms", "memory", "--appclassloader", "system", "DCLonely")
                .redirectErrorStream(true).start();
        StringBuffer out = new StringBuffer();
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
        // Reading stops after 60 seconds, at end of output or at the first line naming
        // DCLonely.startApp, and the finally block destroys the child process.
        long end = System.currentTimeMillis() + 60000;
        try {
            for (String line; System.currentTimeMillis() < end && (line = in.readLine()) != null; ) {
                out.append(line).append('\n');
                if (line.contains("DCLonely.startApp")) {
                    break;
                }
            }
        } finally {
            p.destroy();
        }
        assertTrue(out.toString(), out.indexOf("notifyDestroyed") >= 0);
        // The GameCanvas constructor frame must appear after the notifyDestroyed text, as it would
        // in a stack trace printed under that call.
        assertTrue(out.toString(), out.indexOf("at GameCanvas.<init>") > out.indexOf("notifyDestroyed"));
    }

    @Test
    public void loadingPicksTheFirstScreen() throws Exception {
        // Each step adds one more condition to shared static state: no name gives 74, a name gives
        // 1000, a finished level 1003 and a connection 1005.
        assertEquals(74, game.nextScreen);
        DCLonely.player.name = "Ann";
        assertEquals(1000, Host.load(new GameCanvas()).nextScreen);
        DCLonely.level.finished = true;
        assertEquals(1003, Host.load(new GameCanvas()).nextScreen);
        DCLonely.connected = true;
        try {
            assertEquals(1005, Host.load(new GameCanvas()).nextScreen);
        } finally {
            DCLonely.connected = false;
        }
    }

    @Test
    public void buildScreensBuildsOneGroup() throws Exception {
        // Group 2 holds screens 11 to 15. Building another group drops them, and group -1 builds
        // screen 82.
        game.buildScreens(2);
        for (int id = 11; id <= 15; id++) {
            assertNotNull(Host.screen(game, id));
        }
        assertNull(Host.screen(game, 17));
        assertNull(Host.screen(game, 82));
        game.buildScreens(7);
        assertNotNull(Host.screen(game, 17));
        assertNull(Host.screen(game, 11));
        game.buildScreens(-1);
        assertNotNull(Host.screen(game, 82));
    }

    @Test
    public void screensChangeAndDraw() throws Exception {
        Image image = Image.createImage(240, 320);
        int[] shown = { 74, 11, 5, 1003 };
        for (int i = 0; i < shown.length; i++) {
            game.nextScreen = shown[i];
            // An update of 50 moves the pending screen into currentScreen and clears nextScreen to
            // -1.
            Host.call(game, "update", 50);
            assertEquals(shown[i], game.currentScreen);
            assertEquals(-1, game.nextScreen);
            game.draw(image.getGraphics());
        }
        game.currentScreen = 1000;
        try {
            game.draw(image.getGraphics());
        } catch (NullPointerException e) {
            // 1000 is drawn as the map, whose bar reads the labels that the refusing gate leaves out.
            assertEquals("drawMenuBar", e.getStackTrace()[0].getMethodName());
        }
        int[] pixel = new int[1];
        // A new mutable image starts white, so a non-white centre pixel shows that the draws
        // covered it.
        image.getRGB(pixel, 0, 1, 120, 160, 1, 1);
        assertNotEquals(0xffffffff, pixel[0]);
    }

    @Test
    public void inputIsRefusedWhileTheCheckFails() throws Exception {
        game.currentScreen = 1001;
        // On screen 1001 neither key sets the static selectPressed flag or moves the selection
        // from 0.
        game.handleInput(0, Canvas.KEY_NUM5);
        game.handleInput(0, Canvas.KEY_NUM6);
        assertFalse((Boolean) Host.get(GameCanvas.class, null, "selectPressed"));
        assertEquals(0, Host.get(GameCanvas.class, game, "selectedItem"));
    }

    @Test
    public void mapItemsLeadToTheirScreens() throws Exception {
        Host.set(GameCanvas.class, game, "selectedItem", 5);
        Host.call(game, "activateSelected");
        assertEquals(78, game.nextScreen);
        Host.set(GameCanvas.class, game, "selectedItem", 2);
        Host.call(game, "activateSelected");
        assertEquals(35, game.nextScreen);
        Host.set(GameCanvas.class, game, "selectedItem", 1);
        Host.call(game, "activateSelected");
        assertEquals(21, game.nextScreen);
        // Item 9's screen becomes current only after an update, and it must exist by then.
        Host.set(GameCanvas.class, game, "selectedItem", 9);
        Host.call(game, "activateSelected");
        Host.call(game, "update", 50);
        assertEquals(72, game.currentScreen);
        assertNotNull(Host.screen(game, 72));
    }

    @Test
    public void pendingMessageIsShownOnce() throws Exception {
        DCLonely.pendingMessage = true;
        DCLonely.messageText = "Hello {0}";
        DCLonely.player.name = "Ann";
        // The {0} in the message is replaced by the player's name, and the flag is cleared so the
        // message is shown once.
        Host.call(game, "showStartupPrompt");
        assertEquals(8, game.nextScreen);
        assertEquals("Hello Ann", ((String[]) Host.get(Menu.class, Host.screen(game, 8), "texts"))[0]);
        assertFalse(DCLonely.pendingMessage);
    }

    @Test
    public void scoreTableMarksAGapInTheRanks() throws Exception {
        Hashtable table = new Hashtable();
        table.put("tl", "Best");
        table.put("td", new String[][] { { "rank", "name", "score" }, { "1", "Ann", "90" }, { "2", "Bo", "80" },
                { "5", "Cy", "50" } });
        Hashtable all = new Hashtable();
        all.put("top", table);
        // The first row of td is a header and is skipped. Rows read "rank. name: score", and the
        // jump from rank 2 to rank 5 adds a row of three dots.
        game.showScoreTable(all, "top");
        String[] rows = (String[]) Host.get(Menu.class, Host.screen(game, 92), "texts");
        assertEquals("1. Ann: 90", rows[0]);
        assertEquals("2. Bo: 80", rows[1]);
        assertEquals("...", rows[2]);
        assertEquals("5. Cy: 50", rows[3]);
    }

    @Test
    public void menuListIsRefusedWithoutTheKey() throws Exception {
        // Empty tables lack the key, so screen 91 is never built.
        game.showMenuList(new Hashtable(), new Hashtable());
        assertNull(Host.screen(game, 91));
    }

    @Test
    public void aNewDayIsGreetedWhereItHasAText() throws Exception {
        // Day numbers are whole days since the epoch in UTC. Three days away leaves lastDay and
        // the next screen alone, while one day away shows screen 67 with its text and moves
        // lastDay to today.
        int today = (int) (System.currentTimeMillis() / 86400000L);
        DCLonely.player.lastDay = today - 3;
        Host.call(game, "checkNewDay");
        assertEquals(today - 3, DCLonely.player.lastDay);
        assertEquals(74, game.nextScreen);
        DCLonely.player.lastDay = today - 1;
        Host.call(game, "checkNewDay");
        assertEquals(67, game.nextScreen);
        assertEquals(today, DCLonely.player.lastDay);
        assertEquals("You were away one day.", ((String[]) Host.get(Menu.class, Host.screen(game, 67), "texts"))[0]);
    }

    @Test
    public void pauseRecordsTheScreenOnce() {
        game.currentScreen = 17;
        game.nextScreen = -1;
        // The second pause keeps the first recorded screen, 17, but still sets nextScreen to the
        // screen current at that call, 99.
        game.pause();
        game.currentScreen = 99;
        game.pause();
        assertEquals(17, game.screenBeforePause);
        assertEquals(99, game.nextScreen);
    }

    @Test
    public void widgetsAreKeptButNotRestoredWithoutTheKey() throws Exception {
        Menu prompt = Host.screen(game, 0);
        // The static savedWidgets array keeps screen 0 in slot 2 and screen 5 in slot 1. After
        // group 7 is rebuilt, restoreWidgets leaves screen 0 unset while the array still holds it.
        game.saveWidgets();
        Menu[] kept = (Menu[]) Host.get(GameCanvas.class, null, "savedWidgets");
        assertSame(prompt, kept[2]);
        assertSame(Host.screen(game, 5), kept[1]);
        game.buildScreens(7);
        game.restoreWidgets();
        assertNull(Host.screen(game, 0));
        assertSame(prompt, kept[2]);
    }

    @Test
    public void iconsAreRequestedAndReleasedByState() throws Exception {
        byte[] states = (byte[]) Host.get(GameCanvas.class, game, "iconStates");
        states[7] = 4;
        // Index 7 in state 4 and index 0 keep their states, and index 9 moves to state 1. The
        // calls also bring index 3 to state 2 with a sprite, and index 264 to state 5 after 272 is
        // requested. releaseImages then drops only the state 2 sprite and zeroes its state.
        game.loadSprite(7);
        game.loadSprite(0);
        game.loadSprite(272);
        game.loadSprite(9);
        assertEquals(4, states[7]);
        assertEquals(0, states[0]);
        assertEquals(1, states[9]);
        MenuIcon[] sprites = (MenuIcon[]) Host.get(GameCanvas.class, null, "sprites");
        assertEquals(2, states[3]);
        assertNotNull(sprites[3]);
        assertEquals(5, states[264]);
        game.releaseImages();
        assertNull(sprites[3]);
        assertEquals(0, states[3]);
        assertNotNull(sprites[264]);
    }

    @Test
    public void nameEntryIsRefusedAndItsTargetStartsTheGame() throws Exception {
        DCLonely.premium = true;
        try {
            game.buildScreens(-1);
            game.nextScreen = 90;
            Host.call(game, "update", 50);
            // Select on screen 90 alone sets no name. The name comes from the text box, which
            // returns the display to the game, and submitName then stores it and moves to screen
            // 1004.
            game.handleInput(0, Canvas.KEY_NUM5);
            assertNull(DCLonely.player.name);
            DCLonely.canvas = game;
            Menu entry = Host.screen(game, 90);
            entry.handleKey(Canvas.KEY_NUM1, 0);
            TextBox box = (TextBox) Host.shown(TextBox.class);
            box.setString("Alice");
            entry.commandAction(null, box);
            assertSame(game, Host.shown(GameCanvas.class));
            assertEquals("Alice", entry.getInputText(0));
            Host.call(game, "submitName", entry.getInputText(0));
            assertEquals("Alice", DCLonely.player.name);
            assertEquals(1004, game.nextScreen);
        } finally {
            // premium and canvas are static, so they are cleared for the tests that follow.
            DCLonely.premium = false;
            DCLonely.canvas = null;
        }
    }

    @Test
    public void integrityChecksReportAMismatch() {
        assertTrue(GameCanvas.checkIntegrity5());
        assertTrue(GameCanvas.checkIntegrity13());
        assertTrue(GameCanvas.checkIntegrity18());
    }
}
