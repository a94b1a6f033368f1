/*
 * Exercises the game's rules against a GameCanvas that Host.game builds and loads fresh before
 * each test, calling private helpers and reading fields through Host's reflection helpers. Tests
 * drive behaviour the way the loop does, by setting a menu's chosen action or style and calling
 * update, or by sending key codes straight to a Menu. Static state on DCLonely, such as level,
 * player and the premium and locked flags, is shared between tests, so the lock test restores its
 * flags in a finally block.
 */
import static org.junit.Assert.*;

import java.security.MessageDigest;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the game rests on: the canvas's own helpers, the loop's navigation, the menus, the
 * model and the text helpers.
 */
public class RulesTest {

    private GameCanvas game;

    @Before
    public void setUp() throws Exception {
        // Each test gets a new canvas, but start and initGame run again on the one emulator
        // MIDlet.
        game = Host.game();
    }

    /**
     * Looks the field up on the target's runtime class only, not on its superclasses.
     */
    private static Object field(Object target, String name) throws Exception {
        return Host.get(target.getClass(), target, name);
    }

    @Test
    public void sha1MatchesTheStandardAndUnwrapRejectsBadPayloads() throws Exception {
        // With SHA-1's 64-byte blocks, 55 bytes still fit padding and length in one block, while
        // 56 and 64 need an extra block, so both padding paths are checked.
        int[] sizes = { 3, 55, 56, 64, 100 };
        for (int i = 0; i < sizes.length; i++) {
            byte[] in = new byte[sizes[i]];
            for (int j = 0; j < in.length; j++) {
                in[j] = (byte) (j * 7 + i);
            }
            Host.call(game, "sha1Reset");
            // Feeding one byte and then the rest checks that split updates give the same digest as
            // MessageDigest over the whole array.
            Host.call(game, "sha1Update", in, 0, 1);
            Host.call(game, "sha1Update", in, 1, in.length - 1);
            assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(in), (byte[]) Host.call(game, "sha1Digest"));
        }
        byte[] payload = new byte[64];
        payload[0] = 2;
        // Each of these must make unwrapPayload throw IllegalArgumentException; reflection wraps
        // it in InvocationTargetException, hence the getCause check.
        byte[][] bad = { payload, new byte[64], new byte[20] };
        for (int i = 0; i < bad.length; i++) {
            try {
                Host.call(game, "unwrapPayload", new byte[16], bad[i]);
                fail();
            } catch (java.lang.reflect.InvocationTargetException e) {
                assertTrue(e.getCause() instanceof IllegalArgumentException);
            }
        }
    }

    @Test
    public void profileSelectionWrapsToTheFirst() throws Exception {
        Host.set(GameCanvas.class, game, "selectedProfile", 3);
        // From 3, wrapSelection(4) leaves the selection at 3, while wrapSelection(3) sends it to
        // 0: an index equal to the count wraps to the first.
        game.wrapSelection(4);
        assertEquals(3, Host.get(GameCanvas.class, game, "selectedProfile"));
        game.wrapSelection(3);
        assertEquals(0, Host.get(GameCanvas.class, game, "selectedProfile"));
    }

    @Test
    public void statusBarFillShrinksAsExperienceGrows() throws Exception {
        int[] half = new int[2];
        int[] none = new int[2];
        int[][] px = { none, half };
        // Runs for score 0 and score 50; score / 50 picks the none buffer and then the half
        // buffer.
        for (int score = 0; score <= 50; score += 50) {
            DCLonely.level.score = score;
            Host.call(game, "buildStatusMenu");
            Image bar = ((Image[][]) field(Host.screen(game, 71), "images"))[4][0];
            // Samples the pixels at x 25 and x 75 on row 2 of the bar image; at score 0 both
            // match, and at 50 only the left one still matches.
            bar.getRGB(px[score / 50], 0, 1, 25, 2, 1, 1);
            bar.getRGB(px[score / 50], 1, 1, 75, 2, 1, 1);
        }
        assertEquals(none[0], none[1]);
        assertEquals(none[0], half[0]);
        assertNotEquals(half[0], half[1]);
    }

    @Test
    public void itemMenuHasTwoRowsAnItemAndShowsWhenEmpty() throws Exception {
        Menu menu = (Menu) Host.call(game, "buildItemMenu", 0);
        // Two items at two rows each, plus two entries before and two after them.
        assertEquals(2 + 2 * 2 + 2, ((int[]) field(menu, "kinds")).length);
        String rows = java.util.Arrays.asList((String[]) field(menu, "texts")).toString();
        assertTrue(rows, rows.contains("Coin x 3") && rows.contains("Apple x 1"));
        ((java.util.Hashtable) field(DCLonely.level.getActor(0), "items")).clear();
        menu = (Menu) Host.call(game, "buildItemMenu", 0);
        assertEquals("No items yet.", ((String[]) field(menu, "texts"))[0]);
        menu = (Menu) Host.call(game, "buildItemMenu", 2);
        assertEquals("Olin", field(menu, "title"));
    }

    @Test
    public void leavingATabClearsItsNewMarks() throws Exception {
        Actor.setQuestNew(0, true);
        Actor.setQuestNew(2, true);
        assertTrue(DCLonely.level.hasAlert(false));
        Host.call(game, "setScreen", 11);
        // Leaving screen 11 for 17 clears only quest 0's mark; quest 2 keeps its own.
        Host.call(game, "setScreen", 17);
        assertFalse(Actor.isQuestNew(0));
        assertTrue(Actor.isQuestNew(2));
    }

    @Test
    public void chosenScreensOpenAndSoftKeysGoBack() throws Exception {
        Host.call(game, "setScreen", 74);
        Host.screen(game, 74).chosenAction = 78;
        // update opens the screen named by the chosen action, here 78, and style 5 on that screen
        // then returns to 74.
        Host.call(game, "update", 50);
        assertEquals(78, game.currentScreen);
        Host.screen(game, 78).chosenStyle = 5;
        Host.call(game, "update", 50);
        assertEquals(74, game.currentScreen);
        Host.set(GameCanvas.class, game, "actionCode", 25);
        // Option 102 queues actionCode as nextScreen instead of switching at once.
        Host.call(game, "runOption", 102);
        assertEquals(25, game.nextScreen);
    }

    @Test
    public void lockedOptionsGoToTheLockScreenAndBack() throws Exception {
        DCLonely.premium = true;
        DCLonely.locked = true;
        try {
            // Rebuilds the screens after the flags change, so screen 17's locked option sends
            // update to 101.
            game.buildScreens(-1);
            Host.call(game, "setScreen", 17);
            Host.screen(game, 17).chosenStyle = 7;
            Host.call(game, "update", 50);
            assertEquals(101, game.currentScreen);
            Host.screen(game, 101).chosenStyle = 5;
            Host.call(game, "update", 50);
            // Returning from the lock screen takes two updates before currentScreen reads 17
            // again.
            Host.call(game, "update", 50);
            assertEquals(17, game.currentScreen);
        } finally {
            DCLonely.premium = false;
            DCLonely.locked = false;
        }
    }

    @Test
    public void counterConfirmSetsTheRank() throws Exception {
        Menu counter = Host.screen(game, 10);
        Host.call(game, "setScreen", 10);
        counter.handleKey(Canvas.KEY_NUM6, 0);
        counter.handleKey(Canvas.KEY_NUM6, 0);
        // Confirming writes the counter's value to the player's rank, 3 after the two presses of
        // 6, and queues screen 9.
        Host.call(game, "confirmSelection");
        assertEquals(3, DCLonely.player.getRank());
        assertEquals(9, game.nextScreen);
    }

    @Test
    public void menusFocusCommandsCycleOptionsAndClampCounters() {
        Menu menu = new Menu();
        menu.setLayout(0, 4, 0);
        menu.addItem(0, 1, "text", (Image[]) null, 0);
        menu.addItem(1, 0, "go", (Image[]) null, 33);
        menu.addOption(2, "hints", null, new String[] { "on", "off" }, null, 0);
        menu.addCounter(3, 1, 9, "n", null, 10, 2);
        menu.layout(200, 300);
        // The plain text item at index 0 is skipped, so key 5 fires the command's action 33.
        menu.handleKey(Canvas.KEY_NUM5, 0);
        assertEquals(33, menu.chosenAction);
        menu.handleKey(Canvas.KEY_NUM8, 0);
        // Key 4 steps the two-value option backwards with wrap-around, 0 to 1, then back to 0.
        menu.handleKey(Canvas.KEY_NUM4, 0);
        assertEquals(1, menu.getValue(2));
        menu.handleKey(Canvas.KEY_NUM4, 0);
        assertEquals(0, menu.getValue(2));
        menu.handleKey(Canvas.KEY_NUM8, 0);
        // Key 6 leaves the counter at 10, so the increase is clamped.
        menu.handleKey(Canvas.KEY_NUM6, 0);
        assertEquals(10, menu.getValue(3));
        menu.handleKey(7, 3);
        assertEquals(7, menu.chosenStyle);
        // reset sets chosenStyle back to -1, meaning no choice is pending.
        menu.reset();
        assertEquals(-1, menu.chosenStyle);
    }

    @Test
    public void longTextsWrapToTheWidth() throws Exception {
        Menu menu = new Menu();
        menu.setLayout(1, 1, 0);
        // In the source, "\\n" is a backslash and an n, which the menu treats as a line break, so
        // "end" is the last wrapped line.
        menu.addItem(0, 1, "one two three four five six seven eight nine ten\\nend", (Image[]) null, 0);
        menu.layout(80, 400);
        String[] lines = ((String[][]) field(menu, "lines"))[0];
        assertEquals("end", lines[lines.length - 1]);
        assertTrue(lines.length > 3);
        assertTrue(menu.width <= 80);
    }

    @Test
    public void textsFormatAndNumbersScale() {
        // {n} takes args[n], a non-numeric placeholder such as {x} is left as it is, and an index
        // past the array such as {5} becomes empty.
        assertEquals("b and a {x} ", GameUtil.format("{1} and {0} {x} {5}", new String[] { "a", "b" }));
        assertEquals(256, FixedPoint.mul(FixedPoint.toFixed(2), 128));
        // toInt drops the fraction, so toFixed(3) plus 255 still reads back as 3.
        assertEquals(3, FixedPoint.toInt(FixedPoint.toFixed(3) + 255));
        assertEquals(468, FixedPoint.getDayTextId(1));
        assertEquals(-1, FixedPoint.getDayTextId(3));
    }

    @Test
    public void levelStandsActorsAndCountsStars() {
        Level level = DCLonely.level;
        assertEquals(4, level.actorCount);
        // Each actor's tileIndex equals its actor index here, e.g. actor 3 has tileIndex 3.
        assertEquals(0, level.getActor(0).tileIndex);
        assertEquals(3, level.getActor(3).tileIndex);
        assertEquals(760, level.getActorX(3));
        assertTrue(level.isActorFacingLeft(1));
        level.score = 350;
        // Re-running init with score 350 gives 2 stars and a levelBase of 300.
        level.init(null, null);
        assertEquals(2, level.stars);
        assertEquals(300, level.levelBase);
    }

    @Test
    public void questsUnlockInOrder() {
        Player hero = DCLonely.player;
        assertEquals(0, hero.currentIn(0));
        assertEquals(-1, hero.currentIn(1));
        Actor.setDone(0, true);
        Actor.setDone(1, true);
        // prepare recomputes unlocking after quests 0 and 1 are done, moving lastUnlocked to 2,
        // making quest 2 current in 1 and marking it new.
        hero.prepare();
        assertEquals(2, hero.lastUnlocked());
        assertEquals(2, hero.currentIn(1));
        assertTrue(Actor.isQuestNew(2));
        // reset(true) clears the done flags and puts lastUnlocked back to 0.
        hero.reset(true);
        assertFalse(Actor.isDone(0));
        assertEquals(0, hero.lastUnlocked());
    }
}
