import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public int currentScreen;
    public int nextScreen;
    public int lastScreen2;
    private boolean actionPending;
    private static MenuIcon[] icons;
    /**
     * Icon load states: 0 not wanted, 1 requested, 4 queued, 2 and 5 loaded from 1 and 4, and 3
     * dropped and reset to 0 at the start of the next load.
     */
    private byte[] iconStates;
    public static int[] registeredThresholds;
    public static int[] defaultThresholds;
    private String[] availableLanguages;
    // Main menu neighbour tables: the item reached from each item by left, right, up and down.
    private static final byte[] menuLeft;
    private static final byte[] menuRight;
    private static final byte[] menuUp;
    private static final byte[] menuDown;
    private int selectedItem;
    private static int rowSpacing;
    private int moveProgress;
    private int posX;
    private int posY;
    private int targetX;
    private int targetY;
    private int startX;
    private int startY;
    private int menuMode;
    private int overlayState;
    private Menu[] screens;
    private int slideDirection;
    private int slideOffset;
    private int slideFromScreen;
    private static Image backgroundImage;
    private static Image borderImage;
    private int resultCount;
    private int selectedProfile;
    private int listOffset;
    public static int menuWidth;
    public static int menuHeight;
    private int cursorFrame;
    public String[] nameList;
    private int elapsed;
    private int[] selectedRows;
    private int[] resourceIds;
    private static final int[][] layoutData;
    private int animTick;
    private Menu[] menuLabels;
    private Menu noticeBox;
    private boolean showNotice;
    private int noticeTimeout;
    private byte[] gameFlags;
    private int waitTicks;
    private boolean inputLocked;
    private static boolean selectPressed;
    private int infoOffset;
    public boolean saveAvailable;
    private int currentRowSpacing;
    public static boolean showIntro;
    public static MenuHandler menuHandler;
    private static boolean resourcesLoaded;
    private static String[] checkStrings;
    private static long checkBase;
    private int checkState;
    private static long checkKey1 = 53992528;
    private static long checkKey13 = -277845132;

    /**
     * Reserves two rows per owned item (icon and text) plus two. With 3 owned items, rows is 8 and
     * the menu gets 9.
     */
    private static Menu buildItemsMenu(int profileIndex) {
        Menu menu = new Menu();
        int rows = 2;
        if (DCLonely.itemTable != null) {
            Enumeration keys = DCLonely.itemTable.keys();
            while (keys.hasMoreElements()) {
                Integer key = (Integer) keys.nextElement();
                Vector entry;
                int count;
                if ((entry = (Vector) DCLonely.itemTable.get(key)) != null
                        && (count = DCLonely.game.profileAt(profileIndex).countOf(key)) > 0) {
                    rows++;
                    rows++;
                }
            }
        }
        menu.setup(2, rows + 1, 0);
        if (profileIndex == 0) {
            menu.setTitle(Util.text(451), (Image) null, 1);
            // rows stays 2 only when nothing is owned, and only profile 0 then shows the empty
            // text.
            if (rows == 2) {
                menu.setItem(0, 1, Util.text(517), (Image[]) null, 0);
            }
        } else {
            menu.setTitle(DCLonely.game.nameAt(profileIndex), (Image) null, 1);
        }
        if (DCLonely.itemTable != null && rows > 2) {
            Enumeration keys = DCLonely.itemTable.keys();
            int row = 0;
            while (keys.hasMoreElements()) {
                Integer key = (Integer) keys.nextElement();
                Vector entry;
                if ((entry = (Vector) DCLonely.itemTable.get(key)) != null) {
                    String itemName = (String) entry.elementAt(0);
                    int iconIndex = (Integer) entry.elementAt(1);
                    int count;
                    if ((count = DCLonely.game.profileAt(profileIndex).countOf(key)) > 0) {
                        // A missing icon leaves its reserved row unused, but the text row still
                        // follows.
                        if (DCLonely.itemIcons[iconIndex] != null) {
                            menu.setItem(row++, 1, "", DCLonely.itemIcons[iconIndex], 0);
                        }
                        String template;
                        String line = Util.format(template = Util.text(390),
                                new String[]{itemName, new StringBuffer().append("").append(count).toString()});
                        menu.setItem(row++, 1, line, (Image[]) null, 0);
                    }
                }
            }
        }
        menu.layout(menuWidth, menuHeight);
        menu.setOption(5, 1);
        return menu;
    }

    private void buildStatusMenu() {
        screens[71] = new Menu();
        screens[71].setup(1, 7, 1);
        if (DCLonely.gameMode != 1) {
            screens[71].setTitle(DCLonely.game.playerName, (Image) null, 1);
        } else {
            screens[71].setTitle(Util.text(461), (Image) null, 1);
        }
        // Five star slots, each 2 pixels wider than the star and 3 pixels taller.
        Image image = Image.createImage((DCLonely.starFull.getWidth() + 2) * 5, DCLonely.starFull.getHeight() + 3);
        int stars = DCLonely.game.stars;
        Graphics graphics;
        (graphics = image.getGraphics()).setColor(11712334);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        int x = DCLonely.starFull.getOriginX();
        for (int i = 0; i < 5; i++) {
            if (i < stars) {
                DCLonely.starFull.draw(graphics, x, 0);
            } else {
                DCLonely.starEmpty.draw(graphics, x, 0);
            }
            x += DCLonely.starFull.getWidth() + 2;
        }
        screens[71].setItem(2, 1, null, new Image[]{image}, 0);
        // stars must be below 5 here, because it indexes the threshold tables.
        if (stars < 5) {
            screens[71].setItem(3, 1, Util.text(457), (Image[]) null, 0);
            Image bar = Image.createImage(DCLonely.progressEmpty.getWidth() + 2, DCLonely.progressEmpty.getHeight() + 3);
            int experience;
            int gained = (experience = DCLonely.game.experience()) - DCLonely.game.levelBase;
            int fill;
            if (DCLonely.gameMode != 1 && DCLonely.game.isRegistered()) {
                // Width of the full bar drawn over the empty one. It shrinks as gained grows: with
                // progressWidth 100, threshold 200 and gained 50 it is 100 * 150 / 200 = 75.
                fill = DCLonely.progressWidth * (registeredThresholds[stars] - gained) / registeredThresholds[stars];
            } else {
                fill = DCLonely.progressWidth * (defaultThresholds[stars] - gained) / defaultThresholds[stars];
            }
            Graphics barGraphics;
            (barGraphics = bar.getGraphics()).setColor(11712334);
            barGraphics.fillRect(0, 0, bar.getWidth(), bar.getHeight());
            DCLonely.progressEmpty.draw(barGraphics, DCLonely.progressEmpty.getOriginX(), 0);
            // The clip limits the full image to the first fill pixels.
            barGraphics.setClip(0, 0, fill, DCLonely.progressEmpty.getHeight());
            DCLonely.progressFull.draw(barGraphics, DCLonely.progressEmpty.getOriginX(), 0);
            screens[71].setItem(4, 1, null, new Image[]{bar}, 0);
        }
        if (DCLonely.gameMode != 1) {
            screens[71].setItem(5, 1, Util.format(Util.text(456), new String[]{DCLonely.game.teamName}), (Image[]) null, 0);
            screens[71].setItem(6, 1, Util.text(573), (Image[]) null, 0);
            screens[71].setOption(103, 0);
        }
        screens[71].setOption(5, 1);
        screens[71].layout(menuWidth, menuHeight);
    }

    private void buildNameMenus() {
        int rows = 2;
        if (nameList != null) {
            // One row per name plus the two action rows at the end.
            rows = 2 + nameList.length;
        }
        screens[69] = createMenu(0, rows, 343);
        if (nameList != null) {
            for (int i = 0; i < nameList.length; i++) {
                // The player's own name leaves its row empty. Each item's value is its index in
                // nameList.
                if (!nameList[i].equals(DCLonely.game.playerName)) {
                    screens[69].setItem(i, 0, nameList[i], (Image[]) null, i);
                }
            }
        }
        screens[69].setItem(rows - 2, 0, Util.text(348), (Image[]) null, 89);
        screens[69].setItem(rows - 1, 0, Util.text(455), (Image[]) null, 505);
        screens[69].setOption(0, 0);
        screens[69].setOption(5, 1);
        screens[69].layout(menuWidth, menuHeight);
        screens[89] = createMenu(0, 2, -1);
        screens[89].setTitle(Util.text(452), (Image) null, 1);
        screens[89].setInputItem(0, 0, "", Util.text(453), null, 24, 0);
        screens[89].setItem(1, 0, Util.text(452), (Image[]) null, 504);
        screens[89].setOption(0, 0);
        screens[89].setOption(5, 1);
        screens[89].layout(menuWidth, menuHeight);
    }

    private void buildCategoryMenus() {
        // Created once and kept, so the rows remembered per category survive rebuilds.
        if (selectedRows == null) {
            selectedRows = new int[5];
        }
        int[] rowCounts = new int[5];
        for (int screen = 11; screen < 16; screen++) {
            screens[screen] = createMenu(0, 15, 0);
            screens[screen].setHandler(menuHandler);
            screens[screen].setTitle(Profile.categoryTitle(screen - 11), (Image) null, 1);
        }
        for (int quest = 0; quest < Profile.questCount(); quest++) {
            String questName;
            if ((questName = DCLonely.progress.nameOf(quest)).length() > 0) {
                int category = DCLonely.progress.categoryOf(quest);
                // Rows count from 1 for each category, so rows 1 to 14 of the 15 reserved hold
                // quests.
                rowCounts[category]++;
                // Quests after the last unlocked one are shown with icon 241 and flag 1.
                if (quest > DCLonely.progress.lastUnlocked()) {
                    screens[11 + category].setItem(rowCounts[category], 0, questName, icons[241], quest);
                    screens[11 + category].setItemFlag(rowCounts[category], 1);
                } else {
                    Menu target;
                    int row;
                    int column;
                    String label;
                    MenuIcon icon;
                    if (Profile.isDone(quest)) {
                        target = screens[11 + category];
                        row = rowCounts[category];
                        column = 0;
                        label = questName;
                        icon = icons[242];
                    } else {
                        int current;
                        // The category's current quest gets icon 240, and its row is remembered
                        // for that category.
                        if ((current = DCLonely.progress.currentIn(category) == quest ? 1 : 0) != 0) {
                            selectedRows[category] = rowCounts[category];
                        }
                        target = screens[11 + category];
                        row = rowCounts[category];
                        column = 0;
                        label = questName;
                        icon = current != 0 ? icons[240] : null;
                    }
                    target.setItem(row, column, label, icon, quest);
                }
            }
        }
        for (int screen = 11; screen < 16; screen++) {
            // Half the height above the bar: (320 - 20) >> 1 = 150, because subtraction binds
            // before the shift.
            int top = Util.screenHeight() - Util.barHeight() >> 1;
            screens[screen].layout(menuWidth, top);
            screens[screen].setOption(0, 0);
            screens[screen].setOption(10, 1);
        }
        screens[104] = createDialog(473, 474, null, 0, 5);
    }

    private static Menu createMenu(int mode, int rows, int titleId) {
        Menu menu;
        (menu = new Menu()).setup(mode, rows, 0);
        if (titleId != -1) {
            menu.setTitle(Util.text(titleId), (Image) null, 1);
        }
        return menu;
    }

    /**
     * 3 setup steps plus one step per icon (272) plus one final step gives 276, so steps run 0 to
     * 275.
     */
    public static int loadStepCount() {
        return 276;
    }

    /**
     * Runs one loading step and returns the step to run next. Icon steps 3 to 274 map to icon
     * index step - 3 (0 to 271), and step 275 finishes setup.
     */
    public final int loadStep(int step) {
        done: {
            if (step == 0) {
                if (icons == null) {
                    icons = new MenuIcon[272];
                }
                DCLonely.progress.icons = icons;
                DataInputStream stream = Util.openStream(327768);
                try {
                    resourceIds = new int[272];
                    iconStates = new byte[272];
                    // Index 0 is never read and stays 0, so icon 0 is always skipped later. If the
                    // read fails, the remaining ids also stay 0 and their icons are skipped.
                    for (int i = 1; i < 272; i++) {
                        resourceIds[i] = stream.readInt();
                    }
                    stream.close();
                } catch (IOException e) {}
                // Icons marked 3 are released here, so a reload brings them back only if they are
                // requested again.
                for (int i = 0; i < icons.length; i++) {
                    if (iconStates[i] == 3) {
                        icons[i] = null;
                        iconStates[i] = 0;
                    }
                }
                initResources();
            } else if (step == 1) {
                if (backgroundImage == null) {
                    backgroundImage = MenuIcon.loadImage(196610, 0, 1);
                }
                if (borderImage == null) {
                    borderImage = MenuIcon.loadImage(196612, 0, 1);
                }
            } else if (step == 2) {
                DCLonely.game.init(icons, backgroundImage);
                gameFlags = DCLonely.game.flags;
                int[][] inventory = DCLonely.game.inventory;
                // Requests icons only for the 110 inventory slots that hold an item, so the icon
                // steps load just those.
                for (int i = 0; i < 110; i++) {
                    if (inventory[i][0] != 0) {
                        requestResource(ItemInfo.iconOf(inventory[i][0]));
                    }
                }
            } else {
                if (step < loadStepCount() - 1) {
                    // Loads at most one icon per step; empty slots are skipped within the same step.
                    int index = step - 3;
                    // Ids of 0 or -1 clear the icon and move on to the next index. If this runs
                    // through to step 275, that value is returned as is, so the final step runs
                    // next rather than being skipped.
                    do {
                        if (resourceIds[index] != -1 && resourceIds[index] != 0) {
                            if (resourceIds[index] == -1) {
                                icons[index] = null;
                                break done;
                            }
                            // These indices are built from one data block used three times, and
                            // only index 261 sets the flag. Every other index gets one block, with
                            // the flag set for 243 to 245 and 249 to 254.
                            if (index != 240 && index != 259 && index != 258 && index != 267 && index != 257
                                    && index != 266 && index != 263 && index != 262 && index != 264 && index != 260
                                    && index != 256 && index != 255 && index != 261 && index != 268 && index != 269
                                    && index != 265 && index != 240 && index != 241 && index != 242) {
                                // Icons that are neither requested nor queued are not loaded, but
                                // their step is still used up.
                                if (iconStates[index] != 1 && iconStates[index] != 4) {
                                    break done;
                                }
                                boolean specialIcon = index == 254 || index == 253 || index == 251 || index == 252
                                        || index == 250 || index == 249 || index == 243 || index == 244 || index == 245;
                                // An icon that already exists is kept, and only its state moves
                                // on.
                                if (icons[index] == null) {
                                    icons[index] = new MenuIcon(MenuIcon.loadData(resourceIds[index]), specialIcon);
                                }
                                if (iconStates[index] == 1) {
                                    iconStates[index] = 2;
                                    break done;
                                }
                                iconStates[index] = 5;
                                break done;
                            }
                            if (iconStates[index] != 1 && iconStates[index] != 4) {
                                break done;
                            }
                            if (icons[index] == null) {
                                short[] data = MenuIcon.loadData(resourceIds[index]);
                                icons[index] = new MenuIcon(new short[][]{data, data, data}, index == 261);
                            }
                            if (iconStates[index] == 1) {
                                iconStates[index] = 2;
                                break done;
                            }
                            iconStates[index] = 5;
                            break done;
                        }
                        step++;
                        icons[index] = null;
                        index = step - 3;
                    } while (step != loadStepCount() - 1);
                    // Not step + 1: this step is already the next one to run.
                    return step;
                }
                cursorFrame = DCLonely.progress.lineWidth() + 20;
                infoOffset = (DCLonely.progress.lineWidth() >> 1) + 5;
                changeScreen(-1);
                initMenuLabels();
                // -1 means no screen was chosen before loading. It becomes 74 without a save and
                // 1000 with one.
                if (this.nextScreen == -1) {
                    if (!DCLonely.progress.hasSave()) {
                        saveAvailable = false;
                        this.nextScreen = 74;
                    } else {
                        saveAvailable = true;
                        this.nextScreen = 1000;
                    }
                }
                // A finished game replaces any screen picked above.
                if (DCLonely.game.finished) {
                    if (DCLonely.connected && DCLonely.progress.hasSave()) {
                        this.nextScreen = 1005;
                    } else {
                        this.nextScreen = 1003;
                    }
                } else {
                    // The marker is placed directly on item 0 with moveProgress at 256. startMove,
                    // by contrast, restarts moveProgress from 0.
                    moveProgress = 256;
                    selectedItem = 0;
                    menuLabels[selectedItem].resetScroll();
                    posX = FixedPoint.toFixed(DCLonely.game.itemX(0));
                    posY = FixedPoint.toFixed(DCLonely.game.itemY(0));
                    if (DCLonely.game.isRegistered()) {
                        noticeBox = new Menu();
                        noticeBox.setup(1, 1, 1);
                        noticeBox.setTitle(Util.format(Util.text(467),
                                new String[]{DCLonely.game.playerName,
                                new StringBuffer().append("").append(DCLonely.game.stars).toString()}), (Image) null, 1);
                        noticeBox.layout(Util.screenWidth(), Util.screenHeight());
                        showNotice = true;
                        noticeTimeout = 10000;
                    }
                }
            }
        }
        return step + 1;
    }

    public final void initMenuLabels() {
        // Integrity check: does nothing unless the stored key matches.
        if (checkKey1 != checksum(checkStrings[1]) - checkBase) {
            return;
        }
        availableLanguages = new String[14];
        availableLanguages[0] = Util.text(320);
        availableLanguages[2] = Util.text(322);
        availableLanguages[3] = Util.text(323);
        availableLanguages[4] = Util.text(324);
        availableLanguages[1] = Util.text(321);
        // Two thirds of the width, computed as (w / 3) * 2. With w = 240 this is 160. If icon 251
        // is 30 wide, the limit is min(160, 240 - 60) = 160.
        int twoThirds = Util.screenWidth() / 3 << 1;
        int labelWidth;
        if (icons[251] != null) {
            labelWidth = Math.min(twoThirds, Util.screenWidth() - (icons[251].getWidth() << 1));
        } else {
            // Without icon 251, labels take 15/16 of the width. With w = 240 this is 240 - 15 =
            // 225.
            labelWidth = Util.screenWidth() - (Util.screenWidth() >> 4);
        }
        menuLabels = new Menu[15];
        for (int i = 0; i < 14; i++) {
            menuLabels[i] = new Menu();
            menuLabels[i].setup(2, 1, 1);
            menuLabels[i].setTitle(availableLanguages[i], (Image) null, 1);
            menuLabels[i].layout(labelWidth, 100);
        }
        menuLabels[11] = new Menu();
        menuLabels[11].setup(2, 1, 1);
        menuLabels[11].setTitle("", (Image) null, 1);
        menuLabels[11].layout(labelWidth, 100);
        // The vertical gap between map labels is twice the height of the first label.
        rowSpacing = 2 * menuLabels[0].height;
        currentRowSpacing = rowSpacing;
    }

    /**
     * Index 0 and values outside 1 to 271 are ignored. Only state 0 is changed, so an icon that is
     * already requested or loaded is never reset.
     */
    public final void requestResource(int index) {
        if (index > 0 && index < 272 && iconStates[index] == 0) {
            iconStates[index] = 1;
        }
    }

    /**
     * Same rules as requestResource, but it marks the icon 4, which becomes 5 once loaded.
     */
    private void queueResource(int index) {
        if (index > 0 && index < 272 && iconStates[index] == 0) {
            iconStates[index] = 4;
        }
    }

    public final void handleInput(int type, int key) {
        // Same gate as initMenuLabels: all input is ignored unless the stored key matches.
        if (checkKey13 != checksum(checkStrings[13]) - checkBase) {
            return;
        }
        int keyChar = Util.keyChar(key);
        int pressed;
        // Confirm is a press of '5' for which Util.pointerTarget returns null. Soft key 0 counts
        // as pressed but not as confirm.
        int confirm = (pressed = type == 0 && keyChar == 53 ? 1 : 0) != 0 && Util.pointerTarget(key, 1) == null ? 1 : 0;
        int back = 0;
        if (type == 3) {
            int softKey = Util.softKey(key);
            pressed |= softKey == 0 ? 1 : 0;
            back = softKey != 2 && softKey != 3 ? 0 : 1;
        }
        // Ids below 1000 index the screens array of Menu objects. Ids from 1000 up are handled
        // directly here.
        if (currentScreen < 1000) {
            if (type == 0 && isCategoryScreen(currentScreen) && (keyChar == 52 || keyChar == 54)) {
                slideCategory(keyChar);
                return;
            }
            // The else branch runs only when confirm or soft key 1 happens on screen 90.
            if (confirm == 0 && (type != 3 || key != 1) || currentScreen != 90) {
                if ((confirm != 0 || type == 3 && key == 1) && currentScreen == 10) {
                    confirmSelection();
                    return;
                }
                // While menuMode is 19 or overlayState is 21, keys are swallowed.
                if (menuMode != 19 && overlayState != 21) {
                    screens[currentScreen].handleKey(key, type);
                    return;
                }
            } else {
                String name;
                // Names shorter than 3 characters are ignored, and the input stays open.
                if ((name = screens[90].getInputText(0)).length() >= 3) {
                    submitName(name);
                    return;
                }
            }
        } else if (currentScreen == 1001) {
            if (pressed != 0) {
                selectPressed = true;
                return;
            }
            if (type == 0) {
                if (keyChar == 50) {
                    selectedItem = menuUp[selectedItem];
                    // In mode 1 item 1 is skipped by one more move in the same direction. This
                    // relies on the neighbour of item 1 not being item 1.
                    if (DCLonely.gameMode == 1 && selectedItem == 1) {
                        selectedItem = menuUp[selectedItem];
                    }
                } else if (keyChar == 56) {
                    selectedItem = menuDown[selectedItem];
                    if (DCLonely.gameMode == 1 && selectedItem == 1) {
                        selectedItem = menuDown[selectedItem];
                    }
                } else if (keyChar == 52) {
                    selectedItem = menuLeft[selectedItem];
                    if (DCLonely.gameMode == 1 && selectedItem == 1) {
                        selectedItem = menuLeft[selectedItem];
                    }
                } else if (keyChar == 54) {
                    selectedItem = menuRight[selectedItem];
                    if (DCLonely.gameMode == 1 && selectedItem == 1) {
                        selectedItem = menuRight[selectedItem];
                    }
                }
                // The move starts from the marker's current position, so a move interrupted
                // partway continues from where it is.
                startMove(FixedPoint.toInt(posX), FixedPoint.toInt(posY), DCLonely.game.itemX(selectedItem),
                        DCLonely.game.itemY(selectedItem));
                menuLabels[selectedItem].resetScroll();
                return;
            }
            if (back != 0) {
                nextScreen = 74;
                return;
            }
        } else if (currentScreen == 1002) {
            if (pressed != 0) {
                showProfileInfo();
                return;
            }
            if (back != 0) {
                selectItem(1, false);
                return;
            }
            // Left and right wrap through all profiles. They do nothing while inputLocked is set.
            if (type == 0 && !inputLocked && (keyChar == 52 || keyChar == 54)) {
                if (keyChar == 52) {
                    selectedProfile--;
                    if (selectedProfile < 0) {
                        selectedProfile = DCLonely.game.profileCount - 1;
                    }
                    updateProfileLabel();
                } else {
                    selectedProfile++;
                    if (selectedProfile >= DCLonely.game.profileCount) {
                        selectedProfile = 0;
                    }
                    updateProfileLabel();
                }
                startMove(FixedPoint.toInt(posX), FixedPoint.toInt(posY), DCLonely.game.profileX(selectedProfile),
                        DCLonely.game.profileY(selectedProfile));
                return;
            }
        } else if (pressed != 0) {
            if (currentScreen == 1003) {
                nextScreen = 41;
                return;
            }
            if (currentScreen == 1004) {
                if (!saveAvailable) {
                    nextScreen = 42;
                    return;
                }
                selectItem(0, false);
                return;
            }
            if (currentScreen == 1005) {
                if (DCLonely.loggedIn) {
                    nextScreen = 46;
                    return;
                }
                selectItem(0, false);
            }
        }
    }

    private void startMove(int fromX, int fromY, int toX, int toY) {
        posX = FixedPoint.toFixed(fromX);
        posY = FixedPoint.toFixed(fromY);
        startX = posX;
        startY = posY;
        targetX = FixedPoint.toFixed(toX);
        targetY = FixedPoint.toFixed(toY);
        moveProgress = 0;
    }

    private void slideCategory(int keyChar) {
        if (checkKey13 != checksum(checkStrings[13]) - checkBase) {
            return;
        }
        int screen = this.currentScreen;
        slideDirection = keyChar == 52 ? 1 : -1;
        slideFromScreen = this.currentScreen;
        // Start offset is the width minus the side margin. With width 240 and menuWidth 200 it is
        // 240 - 20 = 220.
        slideOffset = Util.screenWidth() - (Util.screenWidth() - menuWidth >> 1);
        // '6' goes to the next category and '4' to the previous one, wrapping within screens 11 to
        // 15.
        if (keyChar == 54) {
            if (++screen > 15) {
                screen = 11;
            }
        } else if (keyChar == 52 && --screen < 11) {
            screen = 15;
        }
        nextScreen = screen;
    }

    /**
     * The move starts before selectedItem changes and uses the new item's position.
     */
    private void selectItem(int item, boolean immediate) {
        startMove(FixedPoint.toInt(posX), FixedPoint.toInt(posY), DCLonely.game.itemX(item), DCLonely.game.itemY(item));
        nextScreen = 1001;
        resetMenu();
        this.selectedItem = item;
        menuLabels[this.selectedItem].resetScroll();
    }

    private void showProfileInfo() {
        Profile profile = DCLonely.game.profileAt(selectedProfile);
        String text = Util.format(Util.text(427), new String[]{profile.description()});
        screens[0].setTitle(profile.name, (Image) null, 1);
        screens[0].setItem(0, 1, text, (Image[]) null, 0);
        screens[0].layout(menuWidth, Util.screenHeight() >> 1);
        openInfoScreen();
        resultCount = 0;
    }

    private void updateProfileLabel() {
        menuLabels[11].setTitle(DCLonely.game.profileAt(selectedProfile).name, (Image) null, 1);
        menuLabels[11].layout(Util.screenWidth() >> 1, 100);
        icons[253].setFrame(0);
    }

    private void showProfileResult() {
        Profile profile;
        String text;
        // Text is chosen by profile wording and by whether the count is exactly 1.
        if ((profile = DCLonely.game.profileAt(selectedProfile)).usesAlternateText()) {
            if (resultCount == 1) {
                text = Util.format(Util.text(431), new String[]{new StringBuffer().append("").append(resultCount).toString()});
            } else {
                text = Util.format(Util.text(430), new String[]{new StringBuffer().append("").append(resultCount).toString()});
            }
        } else if (resultCount == 1) {
            text = Util.format(Util.text(429), new String[]{new StringBuffer().append("").append(resultCount).toString()});
        } else {
            text = Util.format(Util.text(428), new String[]{new StringBuffer().append("").append(resultCount).toString()});
        }
        screens[2].setTitle(profile.name, (Image) null, 1);
        screens[2].setItem(0, 1, text, (Image[]) null, 0);
        screens[2].layout(menuWidth, Util.screenHeight() >> 1);
        nextScreen = 2;
    }

    public static boolean isCategoryScreen(int screen) {
        if (screen >= 11 && screen <= 15) {
            return true;
        }
        return false;
    }

    /**
     * Items 2, 3 and 4 need a save and otherwise lead to screen 35.
     */
    private void activateSelected() {
        actionPending = false;
        int item;
        switch (item = this.selectedItem) {
            case 0:
                nextScreen = 1001;
                menuMode = 1;
                return;
            case 1:
                listOffset = 0;
                if (!DCLonely.game.isRegistered()) {
                    nextScreen = 21;
                    return;
                }
                nextScreen = 1002;
                return;
            case 2:
                if (!DCLonely.progress.hasSave()) {
                    nextScreen = 35;
                    return;
                }
                DCLonely.progress.prepare();
                nextScreen = 11;
                return;
            case 3:
                if (!DCLonely.progress.hasSave()) {
                    nextScreen = 35;
                    return;
                }
                if (!DCLonely.serviceAvailable && !DCLonely.connected) {
                    nextScreen = 71;
                    return;
                }
                if (DCLonely.gameMode == 1) {
                    nextScreen = 70;
                    return;
                }
                // The intro screen is shown once. The flag is cleared when it is shown.
                if (showIntro) {
                    nextScreen = 76;
                    showIntro = false;
                    return;
                }
                if (!DCLonely.game.isRegistered()) {
                    nextScreen = 44;
                    return;
                }
                nextScreen = 70;
                return;
            case 4:
                if (!DCLonely.progress.hasSave()) {
                    nextScreen = 35;
                    return;
                }
                if (DCLonely.connected && DCLonely.gameMode != 1) {
                    nextScreen = 85;
                    return;
                }
                nextScreen = 47;
                return;
            case 5:
                nextScreen = 78;
                return;
            case 6:
                nextScreen = 75;
                return;
            case 7:
                nextScreen = 17;
                return;
            case 8:
                // Items 8 and 10 stay on the map screen and only change menuMode.
                selectItem(8, false);
                menuMode = 3;
                return;
            case 9:
                nextScreen = 72;
                return;
            case 10:
                Notice.setTitle(Util.text(209));
                Notice.setText(Util.text(460));
                selectItem(10, false);
                menuMode = 2;
                break;
            default:
                break;
        }
    }
}
