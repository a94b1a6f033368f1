import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Screen ids index the 106-slot screens array; -1 in nextScreen and currentScreen means no screen
 * is selected.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public int nextScreen;
    public int currentScreen;
    public int lastScreen;
    private boolean paused;
    private static MenuIcon[] sprites;
    private byte[] buffer;
    private static final byte[] keyBytes;
    private int frameCounter;
    private static int sharedCounter;
    private int keyState;
    private int lastKey;
    private int stateTimer;
    private int option;
    private int activeState;
    private Menu[] screens;
    private int menuTop;
    private int menuLeft;
    private int pauseTicks;
    private int frameCount;
    public static int centerX;
    public static int contentHeight;
    private int countdown;
    public String[] labels;
    private static Image cachedImage;
    private String defaultText;
    private int actionCode;
    private static Menu[] drawables;
    public boolean hasPlayerData;
    public static boolean fastMode;
    public static boolean checkPending;
    public static ActionListener commandListener;
    private static String[] encodedStrings;
    private static long checksumBase;
    private int checksumBias;
    private static long expectedHash5 = 1841584988;
    private static int expectedHash14 = 1261682189;

    public GameCanvas() {
        this.nextScreen = -1;
        this.currentScreen = -1;
        this.option = 0;
        this.activeState = 0;
        this.countdown = -1;
        this.labels = new String[3];
        this.hasPlayerData = true;
        // Static layout anchors shared by every menu built here. For example, width 240 with scale
        // 2 gives centerX = 240 - 50 - 4 = 186.
        centerX = Display2.getWidth() - 50 - (FixedPoint.getScale() << 1);
        // For example, height 320, top inset 20 and scale 2 give contentHeight = 320 - 20 - 100 -
        // 4 = 196.
        contentHeight = Display2.getHeight() - Display2.getTopInset() - 100 - (FixedPoint.getScale() << 1);
    }

    private void initKeys() {
        // Binding comes before the sprite loads. Sprite 264 goes through requestPreload instead of
        // loadSprite; addFooter later reads sprites[264].
        Actor.bind(this);
        this.loadSprite(3);
        this.loadSprite(248);
        this.loadSprite(239);
        this.loadSprite(240);
        this.loadSprite(241);
        this.loadSprite(242);
        this.loadSprite(243);
        this.loadSprite(244);
        this.loadSprite(245);
        this.loadSprite(251);
        this.loadSprite(252);
        this.loadSprite(249);
        this.loadSprite(250);
        this.loadSprite(253);
        this.loadSprite(254);
        this.loadSprite(259);
        this.loadSprite(258);
        this.loadSprite(267);
        this.loadSprite(257);
        this.loadSprite(266);
        this.loadSprite(263);
        this.loadSprite(262);
        this.requestPreload(264);
        this.loadSprite(260);
        this.loadSprite(256);
        this.loadSprite(255);
        this.loadSprite(261);
        this.loadSprite(265);
        this.loadSprite(268);
        this.loadSprite(269);
    }

    /**
     * Picks a start-up message (save check, pending message or random tip) and shows it,
     * or opens the first item when there is none.
     */
    private void showStartupPrompt() {
        // Sources are tried in priority order: the save check first, then a pending message, then
        // a random tip. The first one that yields text wins.
        String text = null;
        this.defaultText = null;
        // Reset so a value left over from an earlier call cannot leak into this prompt.
        this.actionCode = -1;
        if (DCLonely.premium && DCLonely.edition != 1) {
            if (checkPending && !DCLonely.profile.checked) {
                if (DCLonely.profile.load(true)) {
                    text = Display2.getText(351);
                    this.defaultText = Display2.getText(458);
                    this.actionCode = 5;
                } else {
                    DCLonely.profile.save(false);
                }
                // Marked checked whether or not the load succeeded, so the check runs at most once
                // per profile.
                DCLonely.profile.checked = true;
            }
            // Cleared even when the profile was already checked, so a stale request does not carry
            // over.
            checkPending = false;
        }
        if (text == null && DCLonely.pendingMessage) {
            // Consumed here, so a pending message is shown only once.
            DCLonely.pendingMessage = false;
            text = DCLonely.messageText;
            if (DCLonely.messageDetail != null) {
                this.defaultText = DCLonely.messageDetail;
                this.actionCode = 25;
            }
        }
        if (text == null) {
            // Buckets: 0 is a tip, 1 is help, 2 to 4 are resume (three chances in nine), and 5 to
            // 7 are fixed texts. Bucket 8, a negative result, or a bucket whose conditions fail
            // leaves text null, and the first item opens instead.
            int i1 = FixedPoint.nextRandom() % 9;
            if (DCLonely.tipsOn && i1 == 0) {
                text = Display2.getText(475);
            } else if (DCLonely.premium && DCLonely.profile.hasData() && DCLonely.helpEnabled && i1 == 1) {
                if (DCLonely.profile.score > 0) {
                    text = Display2.getText(476);
                } else {
                    text = Display2.getText(477);
                }
            } else if (DCLonely.resumeAvailable && i1 >= 2 && i1 <= 4) {
                // Reuses the pending-message text but keeps actionCode at -1, unlike the
                // pending-message branch which sets 25.
                text = DCLonely.messageText;
                if (DCLonely.messageDetail != null) {
                    this.defaultText = DCLonely.messageDetail;
                }
            } else if (DCLonely.premium && DCLonely.profile.hasData() && i1 == 5) {
                text = Display2.getText(481);
            } else if (DCLonely.premium && i1 == 6) {
                text = Display2.getText(480);
            } else if (i1 == 7) {
                text = Display2.getText(479);
            }
        }
        if (text != null) {
            String message = Display2.format(text, new String[] { DCLonely.player.name });
            // Screen 8 is rebuilt on every call, so an earlier prompt is replaced rather than
            // reused.
            this.screens[8] = createScreen(2, 1, -1);
            this.screens[8].addItem(0, 1, message, (Image[]) null, 0);
            this.screens[8].setStyle(14, 0);
            if (this.defaultText != null) {
                // The secondary text is published under text key 102 before style 102 is applied.
                Display2.setText(102, this.defaultText);
                this.screens[8].setStyle(102, 0);
                if (this.actionCode == 5) {
                    // Only the save-check prompt moves style 14 into the second style slot.
                    this.screens[8].setStyle(14, 1);
                }
            }
            this.screens[8].setPosition(centerX, Display2.getHeight() >> 1);
            this.currentScreen = 8;
            // Return early so the first item does not open underneath the prompt.
            return;
        }
        this.openItem(0, false);
    }

    public final void saveWidgets() {
        // Stashes screens 8, 5, 0, 2 and 46 in a static array so they survive buildScreens, which
        // replaces the whole screens array. Absent screens stay null.
        drawables = new Menu[5];
        if (this.screens[8] != null) {
            drawables[0] = this.screens[8];
        }
        if (this.screens[5] != null) {
            drawables[1] = this.screens[5];
        }
        if (this.screens[0] != null) {
            drawables[2] = this.screens[0];
        }
        if (this.screens[2] != null) {
            drawables[3] = this.screens[2];
        }
        if (this.screens[46] != null) {
            drawables[4] = this.screens[46];
        }
    }

    /**
     * Must follow saveWidgets, because drawables is read without a null check. When the check
     * below fails, the stash is left untouched.
     */
    public final void restoreWidgets() {
        // integrity check against the encoded string table
        if (expectedHash5 != ((long) hashString(encodedStrings[5])) - checksumBase) {
            return;
        }
        if (drawables[0] != null) {
            this.screens[8] = drawables[0];
            // Positions are reapplied because the restored menus may carry coordinates from before
            // the layout anchors changed.
            this.screens[8].setPosition(centerX, Display2.getHeight() >> 1);
        }
        if (drawables[1] != null) {
            this.screens[5] = drawables[1];
            this.screens[5].setPosition(centerX, Display2.getHeight() >> 1);
        }
        if (drawables[2] != null) {
            this.screens[0] = drawables[2];
            this.screens[0].setPosition(centerX, Display2.getHeight() >> 1);
        }
        if (drawables[3] != null) {
            this.screens[2] = drawables[3];
            this.screens[2].setPosition(centerX, Display2.getHeight() >> 1);
        }
        if (drawables[4] != null) {
            this.screens[46] = drawables[4];
            // Screen 46 sits at contentHeight; the other restored screens are centred at half the
            // screen height.
            this.screens[46].setPosition(centerX, contentHeight);
        }
        // Emptied so that a second restore cannot put back stale menus.
        drawables[0] = null;
        drawables[1] = null;
        drawables[2] = null;
        drawables[3] = null;
        drawables[4] = null;
    }

    public final void buildScreens(int which) {
        // The array is always replaced, so a partial build (which other than -1) drops every
        // screen outside its group.
        this.screens = new Menu[106];
        if (which == -1 || which == 2) {
            this.buildLevelMenus();
        }
        if (which == -1 || which == 4) {
            this.buildProfileScreen();
        }
        if (which == -1 || which == 1) {
            this.buildResultScreens();
        }
        if (which == -1 || which == 3) {
            this.buildSettingsScreen();
        }
        if (which == -1 || which == 6) {
            this.buildGuideScreen();
        }
        if (which == -1 || which == 5) {
            this.buildOptionsScreen();
        }
        if (which == -1 || which == 7) {
            this.buildAboutScreen();
        }
        // Screen 35 is set by buildHelpScreen itself, so this builds the help screens at most once
        // per call.
        if (!DCLonely.player.isConfigured() && this.screens[35] == null) {
            this.buildHelpScreen();
        }
        this.screens[45] = createWidget(224, 225, null, 2, 7);
        if (DCLonely.premium) {
            this.screens[20] = createWidget(357, 356, null, 1, 0);
            if (!DCLonely.profile.hasData() || DCLonely.edition == 1) {
                this.screens[39] = createWidget(361, 362, null, 2, 7);
                this.screens[40] = createWidget(361, 363, null, 2, 7);
            }
        }
        this.screens[67] = createWidget(465, -1, null, 1, 0);
        // The link item takes slot 0 only when linkEnabled, which shifts later items down. The
        // largest case is 1 + 2 + 1 + 1 + 3 = 8 items, which matches the capacity of 8.
        int index = 0;
        this.screens[74] = createScreen(0, 8, -1);
        if (DCLonely.linkEnabled) {
            Menu first = this.screens[74];
            index++;
            first.addItem(0, 0, Display2.getText(207), sprites[266], 72);
        }
        this.screens[74].addItem(index++, 0, Display2.getText(320), sprites[260], 508);
        this.screens[74].addItem(index++, 0, Display2.getText(328), sprites[258], 1001);
        if (DCLonely.tipsOn) {
            this.screens[74].addItem(index++, 0, Display2.getText(206), sprites[266], 507);
        }
        if (DCLonely.helpEnabled) {
            this.screens[74].addItem(index++, 0, Display2.getText(211), sprites[265], 502);
        }
        this.screens[74].addItem(index++, 0, Display2.getText(222), sprites[256], 78);
        this.screens[74].addItem(index++, 0, Display2.getText(378), sprites[263], 75);
        // This is the last item, so index is not incremented.
        this.screens[74].addItem(index, 0, Display2.getText(325), sprites[259], 17);
        // Placed above the footer image, with 10 + 20 pixels of margin and the top inset removed.
        this.screens[74].setPosition(centerX - 30, Display2.getHeight() - DCLonely.footerImage.getHeight() - 10 - 20 - Display2.getTopInset());
        this.screens[74].setStyle(0, 0);
        this.screens[74].setStyle(6, 1);
        if (DCLonely.premium) {
            this.screens[41] = createWidget(412, 413, null, 12, 13);
        } else {
            this.screens[41] = createWidget(412, 414, null, 12, 13);
        }
        this.screens[42] = createWidget(415, 416, null, 12, 0);
        this.screens[43] = createWidget(417, 418, null, 1, 0);
        // Screens 76 and 77 exist only on premium builds, and only on a full build or in fastMode.
        if (DCLonely.premium && (fastMode || which == -1)) {
            this.screens[76] = createWidget(403, 404, null, 2, 7);
            this.screens[77] = createScreen(0, 2, 406);
            this.screens[77].addField(0, 0, "", Display2.getText(453), null, 20, 0);
            this.screens[77].addItem(1, 0, Display2.getText(452), (Image[]) null, 504);
            this.screens[77].setStyle(1, 0);
            this.screens[77].setStyle(5, 1);
            this.screens[77].setPosition(centerX, contentHeight);
        }
        if (DCLonely.premium) {
            this.screens[19] = createWidget(402, 350, null, 2, 7);
            this.screens[100] = createWidget(513, 514, null, 1, 0);
            this.screens[101] = createWidget(402, 516, null, 1, 5);
            this.screens[102] = createWidget(485, 518, null, 2, 7);
            this.screens[103] = createWidget(485, 235, null, 1, 0);
        }
        this.screens[99] = new Menu();
        this.screens[99].setLayout(1, 1, 3);
        this.screens[99].addItem(0, 1, Display2.getText(232), (Image[]) null, 0);
        this.screens[99].setPosition(centerX, contentHeight);
        this.screens[99].setStyle(15, 0);
        this.screens[99].setStyle(-1, 1);
        this.screens[99].setListener(commandListener);
        if (DCLonely.linkEnabled) {
            String link;
            // A "nolink" setting is treated the same as a missing one.
            if ((link = Display2.getSetting(10)) != null && !link.equals("nolink")) {
                this.screens[72] = createWidget(207, 208, null, 20, 5);
            } else {
                this.screens[72] = createWidget(207, 220, null, 0, 5);
            }
        }
        if (which == -1) {
            // The info menu is built only on a full build.
            this.buildInfoMenu();
        }
    }

    private void buildHelpScreen() {
        this.screens[35] = createWidget(359, 360, null, 1, 5);
        this.screens[16] = createScreen(0, 3, 312);
        this.screens[16].addOption(0, Display2.getText(316), null, new String[]{
            Display2.getText(317), Display2.getText(318)
        }, null, 501);
        String[] names = new String[]{
            Display2.getText(314), Display2.getText(315)
        };
        // Shift binds looser than minus, so this is (height - topInset) / 2. For example, (320 -
        // 20) >> 1 = 150.
        int y = Display2.getHeight() - Display2.getTopInset() >> 1;
        this.screens[16].addOption(1, Display2.getText(313), null, names, null, 500);
        this.screens[16].setPosition(centerX, y);
        this.screens[16].setStyle(0, 0);
        this.screens[16].setStyle(10, 1);
        if (DCLonely.premium) {
            this.screens[90] = createScreen(0, 1, 426);
            this.screens[90].addField(0, 0, null, Display2.getText(405), null, 12, 0);
            this.screens[90].setPosition(centerX, contentHeight);
            this.screens[90].setStyle(3, 0);
            this.screens[90].setStyle(5, 1);
            this.screens[80] = createScreen(0, 2, 412);
            this.screens[80].addItem(0, 0, Display2.getText(419), (Image[]) null, 16);
            this.screens[80].addItem(1, 0, Display2.getText(420), (Image[]) null, 83);
            this.screens[80].setPosition(centerX, contentHeight);
            this.screens[80].setStyle(0, 0);
            this.screens[80].setStyle(5, 1);
            this.screens[83] = new Menu();
            this.screens[83].setLayout(0, 3, 0);
            this.screens[83].setTitle(Display2.getText(444), (Image) null, 1);
            this.screens[83].addField(0, 0, "", Display2.getText(405), null, 12, 0);
            this.screens[83].addField(1, 3, "", Display2.getText(445), null, 4, 0);
            this.screens[83].addItem(2, 0, Display2.getText(444), (Image[]) null, 509);
            this.screens[83].setStyle(0, 0);
            this.screens[83].setStyle(5, 1);
            this.screens[83].setPosition(centerX, Display2.getHeight() - (Display2.getTopInset() + 10) * 2);
            this.screens[83].build();
        }
    }

    private void buildAboutScreen() {
        Menu menu;
        menu = new Menu();
        menu.setLayout(1, 3, 1);
        menu.setTitle(Display2.getText(325), (Image) null, 1);
        String text;
        if (DCLonely.linkEnabled) {
            // "\\n" in source is the two characters backslash and n, not a newline character.
            text = Display2.format(Display2.getText(326), new String[] { "\\n" + Display2.getText(572) });
        } else {
            text = Display2.format(Display2.getText(326), new String[] { "" });
        }
        menu.addItem(0, 1, text, (Image[]) null, 0);
        // Loaded once and kept in a static field, so rebuilding the screens does not reload the
        // image.
        if (cachedImage == null) {
            cachedImage = Display2.loadImage(65567);
        }
        menu.addItem(1, 1, null, new Image[] { cachedImage }, 0);
        menu.addItem(2, 1, Display2.getText(327), (Image[]) null, 0);
        menu.setListener(commandListener);
        menu.setStyle(5, 1);
        menu.setPosition(centerX, contentHeight);
        this.screens[17] = menu;
    }

    private void buildOptionsScreen() {
        Menu menu = createScreen(0, 20, 222);
        addFooter(menu);
        // The level picker entry and screen 79 exist only when there is more than one level.
        if (Display2.getLevelNames().length > 1) {
            menu.addItem(7, 0, Display2.getText(226), sprites[262], 79);
        }
        menu.addItem(8, 0, Display2.getText(358), sprites[268], 36);
        if (DCLonely.premium) {
            this.screens[36] = createWidget(395, 396, null, 2, 7);
        } else {
            this.screens[36] = createWidget(395, 397, null, 2, 7);
        }
        FixedPoint.getInstance().attach(menu, 9);
        menu.setPosition(centerX, contentHeight);
        menu.setStyle(0, 0);
        menu.setStyle(5, 1);
        this.screens[78] = menu;
        if (Display2.getLevelNames().length > 1) {
            String[][] level = Display2.getLevelNames();
            this.screens[79] = createScreen(0, level.length, 226);
            this.screens[79].setStyle(0, 0);
            this.screens[79].setStyle(5, 1);
            for (int i1 = 0; i1 < level.length; i1++) {
                // Every level row uses action 101, so rows are told apart by their index.
                this.screens[79].addItem(i1, 0, level[i1][0], (Image[]) null, 101);
            }
            this.screens[79].setPosition(centerX, contentHeight);
        }
    }

    private void buildGuideScreen() {
        // integrity check against the encoded string table
        if (expectedHash14 != ((long) hashString(encodedStrings[14])) - checksumBase) {
            return;
        }
        // Item slots 0, 1, 5, 7 and 8 are used, so gaps stay where a conditional item is omitted.
        // The capacity of 10 covers the highest slot.
        this.screens[75] = createScreen(0, 10, 378);
        this.buildSubMenu(0, 10, 9);
        this.buildSubMenu(1, 12, 11);
        this.screens[75].addItem(5, 0, Display2.getText(379), sprites[263], 22);
        this.screens[22] = createWidget(379, 380, null, 0, 5);
        if (DCLonely.helpEnabled && DCLonely.premium) {
            this.screens[75].addItem(7, 0, Display2.getText(381), sprites[263], 23);
            this.screens[23] = createWidget(381, 382, null, 0, 5);
        }
        if (DCLonely.premium) {
            this.screens[75].addItem(8, 0, Display2.getText(383), sprites[263], 24);
            this.screens[24] = createWidget(383, 384, null, 0, 5);
        }
        this.screens[75].setPosition(centerX, contentHeight);
        this.screens[75].setStyle(0, 0);
        this.screens[75].setStyle(5, 1);
    }

    private void buildResultScreens() {
        this.screens[21] = createWidget(321, 364, null, 12, 5);
        this.screens[0] = createWidget(321, -1, null, 2, 7);
        this.screens[0].setPosition(centerX, Display2.getHeight() >> 1);
        this.screens[1] = createScreen(2, 1, 366);
        this.screens[1].addItem(0, 1, Display2.format(Display2.getText(367), new String[] {
            "" + DCLonely.player.name, "" + DCLonely.player.getRank()
        }), (Image[]) null, 0);
        this.screens[1].setStyle(1, 0);
        this.screens[1].setPosition(centerX, Display2.getHeight() >> 1);
        this.screens[5] = createWidget(368, -1, null, 2, 7);
        this.screens[5].setPosition(centerX, Display2.getHeight() >> 1);
        this.screens[6] = createWidget(370, -1, null, 2, 7);
        this.screens[6].setPosition(centerX, Display2.getHeight() >> 1);
        this.screens[3] = createWidget(371, 372, null, 12, 101);
        this.screens[3].setPosition(centerX, Display2.getHeight() >> 1);
        this.screens[4] = createWidget(373, 374, null, 12, 101);
        this.screens[4].setPosition(centerX, Display2.getHeight() >> 1);
        this.screens[2] = createWidget(377, -1, null, 1, 0);
        this.screens[2].setPosition(centerX, Display2.getHeight() >> 1);
        this.screens[10] = createScreen(0, 2, 330);
        this.screens[10].addCounter(0, 1, DCLonely.player.getRank(), Display2.getText(342), null, 255, 1);
        this.screens[10].setPosition(centerX, Display2.getHeight() >> 1);
        this.screens[10].setStyle(1, 0);
        this.screens[9] = createWidget(341, 344, null, 1, 0);
    }

    private void buildSettingsScreen() {
        this.screens[44] = createWidget(323, 365, null, 12, 5);
        this.screens[70] = createScreen(0, 8, 387);
        if (DCLonely.premium) {
            if (DCLonely.helpEnabled && DCLonely.edition != 1 && DCLonely.profile.hasData()) {
                this.screens[70].addItem(0, 0, Display2.getText(331), (Image[]) null, 502);
            }
            if (DCLonely.edition == 1) {
                // This is false only when Session.current is an empty string.
                if ((Session.current != null && Session.current.length() > 0)
                        || Session.current == null) {
                    this.screens[70].addItem(1, 0, Display2.getText(471), (Image[]) null, 40);
                }
            } else {
                this.screens[70].addItem(1, 0, Display2.getText(335), (Image[]) null, 10);
                this.screens[70].addItem(2, 0, Display2.getText(484), (Image[]) null, 513);
                this.screens[98] = createWidget(485, 500, null, 2, 7);
                this.screens[94] = createWidget(485, 494, null, 1, 0);
                this.screens[95] = createWidget(485, 495, null, 1, 0);
                this.screens[97] = new Menu();
                this.screens[97].setLayout(0, 2, 0);
                this.screens[97].setTitle(Display2.getText(485), (Image) null, 1);
                this.screens[97].addItem(0, 0, Display2.getText(496), (Image[]) null, 93);
                this.screens[97].addItem(1, 0, Display2.getText(497), (Image[]) null, 96);
                this.screens[97].setStyle(0, 0);
                this.screens[97].setStyle(5, 1);
                this.screens[97].setPosition(centerX, contentHeight);
                this.screens[93] = new Menu();
                this.screens[93].setLayout(0, 3, 0);
                this.screens[93].setTitle(Display2.getText(485), (Image) null, 1);
                this.screens[93].addField(0, 2, Display2.getSetting(8), Display2.getText(443), null, 12, 0);
                this.screens[93].addItem(1, 0, Display2.getText(442), (Image[]) null, 510);
                this.screens[93].setStyle(0, 0);
                this.screens[93].setStyle(5, 1);
                this.screens[93].setPosition(centerX, contentHeight);
                this.screens[96] = new Menu();
                this.screens[96].setLayout(0, 3, 0);
                this.screens[96].setTitle(Display2.getText(485), (Image) null, 1);
                this.screens[96].addField(0, 3, "", Display2.getText(445), null, 4, 0);
                this.screens[96].addItem(1, 0, Display2.getText(442), (Image[]) null, 514);
                this.screens[96].setStyle(0, 0);
                this.screens[96].setStyle(5, 1);
                this.screens[96].setPosition(centerX, contentHeight);
                this.screens[70].addItem(4, 0, Display2.getText(333), (Image[]) null, 504);
                this.screens[70].addItem(5, 0, Display2.getText(332), (Image[]) null, 68);
                this.screens[68] = createScreen(0, 2, 332);
                this.screens[68].addField(0, 1, "", Display2.getText(337), null, 24, 0);
                this.screens[68].setStyle(1, 0);
                this.screens[68].setStyle(5, 1);
                this.screens[68].addItem(1, 0, Display2.getText(332), (Image[]) null, 503);
                this.screens[68].setPosition(centerX, contentHeight);
                this.screens[37] = createWidget(339, 340, null, 2, 7);
                this.buildNameMenu();
            }
        }
        // Slot 3 is always present. The other slots from 0 to 6 depend on premium, edition and
        // tips, within a capacity of 8.
        this.screens[70].addItem(3, 0, Display2.getText(334), (Image[]) null, 71);
        this.buildProgressScreen();
        if (DCLonely.tipsOn) {
            this.screens[70].addItem(6, 0, Display2.getText(206), (Image[]) null, 507);
        }
        this.screens[70].setStyle(0, 0);
        this.screens[70].setStyle(5, 1);
        this.screens[70].setPosition(centerX, contentHeight);
    }

    /**
     * slot selects both the guide row and its screen: slot 0 maps to screen and action 25, and
     * slot 1 to 26. Only slot 1 appends the extra premium and help texts.
     */
    private void buildSubMenu(int slot, int textKey, int baseKey) {
        String text = Display2.getText(baseKey);
        if (slot == 1) {
            if (DCLonely.premium) {
                text += Display2.getText(386);
            }
            if (DCLonely.premium && DCLonely.helpEnabled) {
                text += Display2.getText(385);
            }
        }
        this.screens[75].addItem(slot, 0, Display2.getText(textKey), sprites[263], 25 + slot);
        this.screens[25 + slot] = createWidget(textKey, -1, null, 0, 5);
        this.screens[25 + slot].addItem(0, 1, text, (Image[]) null, 0);
        this.screens[25 + slot].setPosition(centerX, contentHeight);
    }

    public static void addFooter(Menu menu) {
        menu.setFooter(4, Display2.getText(203), sprites[264], Display2.getFooterOffset(), 5, 102);
    }

    /**
     * textKey -1 leaves the body empty, null args skip formatting, and 0 for style or itemId skips
     * that setStyle. The position defaults to contentHeight, and callers override it where needed.
     */
    public static Menu createWidget(int titleKey, int textKey, String[] args, int itemId, int style) {
        Menu menu = createScreen(1, 1, titleKey);
        if (textKey != -1) {
            String text = Display2.getText(textKey);
            if (args != null) {
                text = Display2.format(text, args);
            }
            menu.addItem(0, 1, text, (Image[]) null, 0);
        }
        menu.setPosition(centerX, contentHeight);
        menu.setListener(commandListener);
        if (style != 0) {
            menu.setStyle(style, 1);
        }
        if (itemId != 0) {
            menu.setStyle(itemId, 0);
        }
        return menu;
    }

    public final void buildProfileScreen() {
        screens[85] = createScreen(0, 5, 407);
        this.screens[47] = buildItemMenu(0);
        if (DCLonely.premium) {
            screens[85].addItem(0, 0, Display2.getText(409), (Image[]) null, 86);
            // Capacity is 2 + count. Row 0 is the fixed entry for screen 47, and rows 1 to count -
            // 1 are saved slots.
            screens[86] = createScreen(0, 2 + DCLonely.profile.count, 0);
            screens[86].setTitle(Display2.getText(447), (Image) null, 1);
            screens[86].addItem(0, 0, Display2.getText(451), (Image[]) null, 47);
            if (DCLonely.profile.hasData()) {
                // Slot 0 is skipped here, and only slots with progress above 0 get a row and a
                // screen at 47 + i. Screen 67 is assigned separately, so i must stay below 20.
                for (int i1 = 1; i1 < DCLonely.profile.count; i1++) {
                    if (DCLonely.profile.getSlot(i1).getProgress() > 0) {
                        screens[86].addItem(i1, 0, DCLonely.profile.getSlot(i1).name, (Image[]) null, 47 + i1);
                        this.screens[47 + i1] = buildItemMenu(i1);
                    }
                }
            }
            screens[86].setStyle(0, 0);
            screens[86].setStyle(5, 1);
            screens[86].setPosition(centerX, contentHeight);
        } else {
            screens[85].addItem(0, 0, Display2.getText(451), (Image[]) null, 47);
        }
        if (DCLonely.premium && DCLonely.edition != 1) {
            screens[85].addItem(1, 0, Display2.getText(446), (Image[]) null, 511);
        }
        screens[85].setStyle(0, 0);
        screens[85].setStyle(5, 1);
        screens[85].setPosition(centerX, contentHeight);
    }
}
