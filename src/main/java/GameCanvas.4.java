import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏画布，负责界面切换与绘制。
 */
public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Ids below 1000 are menu screens, each drawn from menus[id]; ids of 1000 and above are map
	 * scenes.
	 */
	public int currentScreen;
	/**
	 * 下一个界面的id
	 */
	public int nextScreen;
	public int lastScreen2;
	private boolean needsRedraw;
	/**
	 * 地图图片资源
	 */
	private static MenuIcon[] sprites;
	/**
	 * 图片状态标记
	 */
	private byte[] buffer;
	public static int[] barWidths;
	private static final byte[] dataBytes;
	private static final byte[] extraBytes;
	private static final byte[] checkBytes;
	private int barMenuIndex;
	private static int barSlideMax;
	/**
	 * 镜头移动进度，0..256
	 */
	private int cameraProgress;
	private int cameraX;
	private int cameraY;
	private int cameraTargetX;
	private int cameraTargetY;
	private int cameraStartX;
	private int cameraStartY;
	private int redrawMode;
	private Menu[] menus;
	/**
	 * Pixels taken off a panel's width and height while it zooms open; 0 means full size, and
	 * panel contents are painted only at 0.
	 */
	private int shrink;
	private boolean zooming;
	/**
	 * -1 or 1 while two tab panels slide past each other, 0 when still.
	 */
	private int slideDirection;
	private int slideOffset;
	private int slideFromScreen;
	private static Image buttons;
	private static Image iconImage;
	private int selectedActor;
	private int auxState;
	public static int centerX;
	public static int contentHeight;
	public String[] menuTexts;
	public String[] hintTexts;
	private boolean isLeftFacing;
	private int talkTimer;
	private String talkText;
	private int speaker;
	public String[] labelTexts;
	private static final int[][] pathPoints;
	private int pathIndex;
	private int waitTime;
	private Menu[] barMenus;
	private Menu popupMenu;
	private boolean popupVisible;
	private int auxCounter;
	/**
	 * Two entries per object slot, at i*2 and i*2+1; 0 draws nothing there.
	 */
	private byte[] slotStates;
	private static Image cachedImage;
	private int auxIndex;
	private boolean completionCounted;
	private int zoomTime;
	private boolean talkView;
	private int topBarInset;
	private int barSlide;
	public static ActionListener font;
	private static boolean flashReady;
	private static String[] encodedStrings;
	private static long checksumBase;
	private int integrityState;
	private int integrityCounter;
	private static int listIntegrityKey = -1212277362;
	private static long talkIntegrityKey = -1056868481;
	private static int effectIntegrityKey = 1261682189;

	/**
	 * Advances the panel zoom and the tab slide by one frame.
	 */
	private void updateEffects(int delta) {
		// 完整性校验
		if (effectIntegrityKey != hashString(encodedStrings[12]) - checksumBase) {
			return;
		}
		if (zooming) {
			// zoomTime is capped at 512, so done grows from 0 to centerX; for example, centerX 120
			// and zoomTime 256 give done 60 and shrink min(60, 110) = 60.
			int done = centerX * Math.min(zoomTime, 512) >> 9;
			zoomTime += delta;
			shrink = Math.min(centerX - done, centerX - 10);
			if (shrink < 0) {
				shrink = 0;
				zooming = false;
			}
		}
		if (slideDirection != 0) {
			// The slide moves a fixed 35 px per call whatever the delta, and stops exactly at 0.
			slideOffset -= 35;
			if (slideOffset <= 0) {
				slideOffset = 0;
				slideDirection = 0;
			}
		}
	}

	private void startTalkView() {
		// 完整性校验
		if (talkIntegrityKey != hashString(encodedStrings[7]) - checksumBase) {
			return;
		}
		int actorX = 0;
		int actorY = 0;
		// Screen 8 needs a second actor to aim at. It is created and configured before initActors
		// runs.
		if (currentScreen == 8) {
			if (DCLonely.level.actorCount < 2) {
				DCLonely.level.setActorCount(2);
				DCLonely.level.getActor(1).state = 0;
				DCLonely.level.getActor(1).name = GameUtil.getText(369);
				DCLonely.level.getActor(1).setProperty(0, 10);
				DCLonely.level.getActor(1).setProperty(1, 0);
				DCLonely.level.getActor(1).setProperty(2, 3);
				DCLonely.level.getActor(1).setProperty(3, 4);
				DCLonely.level.getActor(1).setProperty(4, 5);
				DCLonely.level.initActors();
			}
			actorX = DCLonely.level.getActorX(1);
			actorY = DCLonely.level.getActorY(1);
			isLeftFacing = DCLonely.level.isActorFacingLeft(1);
		} else if (barMenuIndex == 11) {
			actorX = DCLonely.level.getActorX(selectedActor);
			actorY = DCLonely.level.getActorY(selectedActor);
			isLeftFacing = DCLonely.level.isActorFacingLeft(selectedActor);
		}
		// The target is a third of the screen width ahead of the facing side; with width 240 and
		// actorX 500 it is 580, or 420 when facing left.
		int targetX = actorX + GameUtil.getScreenWidth() / 3;
		if (isLeftFacing) {
			targetX = actorX - GameUtil.getScreenWidth() / 3;
		}
		int halfHeight = GameUtil.getScreenHeight() >> 1;
		// The + binds before >>, so with height 320 and hero height 40 this is actorY - (40 + 160)
		// / 2 = actorY - 100.
		int targetY = actorY - (DCLonely.hero.getHeight() + halfHeight >> 1);
		// The camera's start Y is clamped at 0.
		moveCamera(FixedPoint.toInt(cameraX), Math.max(FixedPoint.toInt(cameraY), 0), targetX, targetY);
		talkView = true;
		GameUtil.clearCommands();
	}

	private void setScreen(int screen) {
		boolean zoom = !isTabScreen(screen) && !isMapScreen(screen);
		int previous = currentScreen;
		currentScreen = screen;
		// Leaving tab screen s, except for 104 or 99, clears the new mark on every item of
		// category s - 11.
		if (isTabScreen(previous) && screen != 104 && screen != 99) {
			for (int i = 0; i < Actor.getItemCount(); i++) {
				if (DCLonely.hero.getItemCategory(i) == previous - 11 && Actor.isItemNew(i)) {
					menus[previous].clearMark(i);
					Actor.setItemNew(i, false);
				}
			}
		}
		// completionCounted lets one finished level raise progressCount only once, and never past
		// 5.
		if (screen == 1001) {
			if (DCLonely.level.isFinished() && !completionCounted) {
				completionCounted = true;
				if (DCLonely.progressCount < 5) {
					DCLonely.progressCount++;
				}
			}
			if (DCLonely.level.helpPending) {
				DCLonely.level.helpPending = false;
				// This overrides the 1001 chosen above, so the block below sets up menu 20 without
				// zoom.
				currentScreen = 20;
				zoom = false;
			} else if (DCLonely.progressCount == 5 && DCLonely.getNameState() == 0) {
				currentScreen = 102;
				// Raising the count to 6 makes screen 102 show only once. Later completions no
				// longer count, because the test above needs fewer than 5.
				DCLonely.progressCount++;
			} else {
				barMenus[barMenuIndex].activate();
				GameUtil.clearCommands();
				GameUtil.addCommand(0, 0);
				GameUtil.addCommand(13, 0);
			}
		} else if (screen == 1003) {
			GameUtil.clearCommands();
			GameUtil.addCommand(14, 0);
			// Path points are in tiles (24 x 12 px). The camera starts at point 0 and heads for
			// point pathIndex.
			pathIndex = 1;
			waitTime = 0;
			moveCamera(pathPoints[0][0] * 24, pathPoints[0][1] * 12, pathPoints[pathIndex][0] * 24,
					pathPoints[pathIndex][1] * 12);
		} else if (screen == 1004) {
			GameUtil.clearCommands();
			GameUtil.addCommand(14, 0);
			// Coming from screen 90 there is no wait; otherwise the wait is 4000.
			if (previous == 90) {
				waitTime = 0;
			} else {
				waitTime = 4000;
			}
			moveCamera(FixedPoint.toInt(cameraX), FixedPoint.toInt(cameraY), DCLonely.level.getActorX(0),
					DCLonely.level.getActorY(0) - DCLonely.hero.getHeight());
		} else if (screen == 1005) {
			GameUtil.clearCommands();
			GameUtil.addCommand(14, 0);
			int textId = DCLonely.restVariant ? 464 : 463;
			menus[46] = createMenu(462, textId, new String[] { DCLonely.level.title }, 2, 7);
			pathIndex = 1;
			waitTime = 0;
			moveCamera(pathPoints[0][0] * 24, pathPoints[0][1] * 12, pathPoints[pathIndex][0] * 24,
					pathPoints[pathIndex][1] * 12);
		} else if (screen == 1002) {
			moveCamera(FixedPoint.toInt(cameraX), FixedPoint.toInt(cameraY),
					DCLonely.level.getActorX(selectedActor), DCLonely.level.getActorY(selectedActor));
			GameUtil.clearCommands();
			GameUtil.addCommand(0, 0);
			GameUtil.addCommand(5, 0);
			prepareActorMenu();
			barMenuIndex = 11;
			barMenus[barMenuIndex].reset();
		} else if (screen != previous && (screen == 78 || screen == 36 || screen == 79)) {
			GameUtil.stopSound();
		}
		// The first entry to screen 8 turns into the talk view. The return skips the reset and
		// activation of menu 8.
		if (currentScreen == 8 && !talkView) {
			startTalkView();
			return;
		}
		if (currentScreen < 1000) {
			if (zoom) {
				// The zoom starts at two thirds of the full width; centerX 120 gives a shrink of
				// 80.
				shrink = (centerX << 1) / 3;
				zoomTime = 0;
				zooming = true;
			} else {
				shrink = 0;
				zooming = false;
			}
			// While needsRedraw is set, the menu keeps its state instead of being reset. The flag
			// survives on screen 78 or when redrawMode is 2.
			if (!needsRedraw) {
				menus[currentScreen].reset();
			} else if (currentScreen != 78 && redrawMode != 2) {
				needsRedraw = false;
			}
			menus[currentScreen].activate();
			// Screens 10 and 90 take focus even when the menu reports it is not focusable.
			if (screen == 10 || screen == 90) {
				menus[currentScreen].setFocus(true);
				return;
			}
			if (menus[currentScreen].isFocusable()) {
				menus[currentScreen].setFocus(true);
			}
		}
	}

	private void updateCamera(int delta) {
		if (talkView) {
			// The talk view moves the camera twice as fast. Progress runs up to 256.
			cameraProgress += FixedPoint.mul(delta, 40);
		} else {
			cameraProgress += FixedPoint.mul(delta, 20);
		}
		// 在起点与目标之间插值
		if (cameraProgress < 256) {
			cameraX = FixedPoint.mul(256 - cameraProgress, cameraStartX) + FixedPoint.mul(cameraProgress, cameraTargetX);
			cameraY = FixedPoint.mul(256 - cameraProgress, cameraStartY) + FixedPoint.mul(cameraProgress, cameraTargetY);
			return;
		}
		// At 256 or beyond, the camera snaps to the target so overshoot never extrapolates past
		// it.
		cameraX = cameraTargetX;
		cameraY = cameraTargetY;
		cameraProgress = 256;
	}

	public final void draw(Graphics graphics) {
		// Nothing is painted while a screen change is pending.
		if (nextScreen != -1) {
			return;
		}
		if (currentScreen <= 1000 && !talkView) {
			if (isMapScreen(currentScreen)) {
				drawWall(graphics);
			} else if (!isTabScreen(currentScreen) && currentScreen != 16) {
				if (currentScreen == 104) {
					Menu.fillGradient(graphics, 0, 0, GameUtil.getScreenWidth(), GameUtil.getScreenHeight(),
							12285730, 10699793, 4);
				} else {
					if (DCLonely.redrawBackground) {
						DCLonely.redrawBackground = false;
						drawMap(graphics, true);
					}
					if (barSlide < barSlideMax) {
						drawMenuBar(graphics);
					}
				}
				drawMenu(graphics);
			} else {
				drawHud(graphics);
			}
		} else {
			drawMap(graphics, false);
			if (currentScreen != 1003 && currentScreen != 1004 && currentScreen != 1005 && !talkView) {
				drawMenuBar(graphics);
			}
		}
		// The popup is drawn last, and the alert icon is skipped while it shows.
		if (isPopupShown()) {
			FixedPoint.drawFrame(graphics, 0, 0, GameUtil.getScreenWidth(), popupMenu.barHeight, 0);
			popupMenu.paint(graphics, 0, 0);
			return;
		}
		if (DCLonely.level.hasAlert(false)) {
			sprites[261].paint(graphics, sprites[261].getOffsetX(), sprites[261].getOffsetY());
		}
	}

	public final boolean isPopupShown() {
		if (popupVisible && !isInMenu()) {
			return true;
		}
		return false;
	}

	private void drawWall(Graphics graphics) {
		drawMap(graphics, false);
		int screenWidth = menus[currentScreen].width;
		int screenHeight = menus[currentScreen].height;
		int x = (GameUtil.getScreenWidth() - screenWidth) >> 1;
		int y = 10;
		drawPanel(graphics, x, y, screenWidth, screenHeight, isLeftFacing ? 8 : 4);
		menus[currentScreen].paint(graphics, x, y);
		// The speech box appears once talkTimer reaches 300. It sits on the right half, or at x 20
		// when the actor faces left.
		if (talkTimer >= 300) {
			x = GameUtil.getScreenWidth() >> 1;
			y = GameUtil.getScreenHeight() >> 1;
			screenWidth = (GameUtil.getScreenWidth() >> 1) - 20;
			screenHeight = GameUtil.getScreenHeight() >> 2;
			int anchor = 8;
			if (DCLonely.level.isActorFacingLeft(selectedActor)) {
				x = 20;
				anchor = 4;
			}
			if (speaker == 2) {
				graphics.setColor(13591605);
			} else {
				graphics.setColor(8507189);
			}
			graphics.fillRect(x, y, screenWidth, screenHeight);
			FixedPoint.drawFrame(graphics, x, y, screenWidth, screenHeight, anchor);
			graphics.setColor(0);
			font.drawString(graphics, talkText, x + (screenWidth - font.stringWidth(talkText) >> 1),
					y + (screenHeight - font.getHeight() >> 1), 20);
		}
	}

	/**
	 * 绘制菜单
	 * @param graphics
	 */
	private void drawMenu(Graphics graphics) {
		int screenWidth = menus[currentScreen].width;
		int screenHeight = menus[currentScreen].height;
		int x = (GameUtil.getScreenWidth() - screenWidth) >> 1;
		int y = (GameUtil.getScreenHeight() - screenHeight) >> 1;
		// On screen 74 the logo sits at the top and the panel starts 20 px below it.
		if (currentScreen == 74) {
			graphics.drawImage(DCLonely.logoImage, GameUtil.getScreenWidth() >> 1, 4, 17);
			y = DCLonely.logoImage.getHeight() + 10 + 10;
		}
		// A shrinking panel stays centred on its full-size centre and never gets smaller than 5
		// px.
		if (this.shrink != 0) {
			x = GameUtil.getScreenWidth() >> 1;
			y += (screenHeight >> 1);
			screenHeight = Math.max(screenHeight - this.shrink, 5);
			y -= screenHeight >> 1;
			screenWidth = Math.max(screenWidth - this.shrink, 5);
			x -= (screenWidth >> 1);
		}
		drawPanel(graphics, x, y, screenWidth, screenHeight, 0);
		if (this.shrink == 0) {
			menus[currentScreen].paint(graphics, x, y);
		}
	}

	private void drawHud(Graphics graphics) {
		int panelWidth = menus[this.currentScreen].width;
		int panelHeight = menus[this.currentScreen].height;
		int panelX = (GameUtil.getScreenWidth() - panelWidth) >> 1;
		// The HUD panel sits 5 px above the bottom bar. When it shrinks, its bottom edge stays
		// fixed.
		int panelY = GameUtil.getScreenHeight() - GameUtil.getBottomBarHeight() - panelHeight - 5;
		if (this.shrink != 0) {
			int fullHeight = panelHeight;
			panelHeight = Math.max(panelHeight - this.shrink, 5);
			panelY = panelY + fullHeight - panelHeight;
			panelWidth = Math.max(panelWidth - this.shrink, 5);
		}

		this.drawTopBar(graphics);
		if (this.currentScreen >= 11 && this.currentScreen <= 15) {
			int tab = this.currentScreen - 11;
			int tabX = panelX + panelWidth + 0;
			sprites[239].setFrame(tab);
			sprites[239].paint(graphics, tabX, panelY - 3);
			tabX -= sprites[239].getOffsetX();
			int arrowY = panelY - 3 - sprites[239].getOffsetY() + (sprites[239].getHeight() >> 1);
			sprites[251].paint(graphics, tabX, arrowY);
			tabX += sprites[239].getWidth();
			sprites[252].paint(graphics, tabX, arrowY);
		}

		if (this.slideDirection == -1) {
			// The old panel leaves by (screen width - panelX - slideOffset) while the new one sits
			// slideOffset away. With width 240, panelX 20 and offset 100, the old panel is at -100
			// and the new at 120.
			this.drawPanel(graphics, panelX - (GameUtil.getScreenWidth() - panelX - this.slideOffset), panelY, panelWidth, panelHeight, 0);
			this.menus[this.slideFromScreen].paint(graphics, panelX - (GameUtil.getScreenWidth() - panelX - this.slideOffset), panelY);
			this.drawPanel(graphics, panelX + this.slideOffset, panelY, panelWidth, panelHeight, 0);
			this.menus[this.currentScreen].paint(graphics, panelX + this.slideOffset, panelY);
		} else if (this.slideDirection == 1) {
			this.drawPanel(graphics, panelX + (GameUtil.getScreenWidth() - panelX - this.slideOffset), panelY, panelWidth, panelHeight, 0);
			this.menus[this.slideFromScreen].paint(graphics, panelX + (GameUtil.getScreenWidth() - panelX - this.slideOffset), panelY);
			this.drawPanel(graphics, panelX - this.slideOffset, panelY, panelWidth, panelHeight, 0);
			this.menus[this.currentScreen].paint(graphics, panelX - this.slideOffset, panelY);
		} else {
			this.drawPanel(graphics, panelX, panelY, panelWidth, panelHeight, 0);
			if (this.shrink == 0) {
				this.menus[this.currentScreen].paint(graphics, panelX, panelY);
			}
		}
	}

	private static boolean isMapScreen(int screen) {
		return screen >= 0 && screen <= 8;
	}

	public final void drawMap(Graphics graphics, boolean overlay) {
		int screenWidth = GameUtil.getScreenWidth();
		int screenHeight = GameUtil.getScreenHeight();
		// The ground uses the raw camera offsets. Objects use offsets clamped to [0, level size -
		// screen size], with max applied before min.
		int left = FixedPoint.toInt(cameraX) - (screenWidth >> 1);
		int top = FixedPoint.toInt(cameraY) - (screenHeight >> 1);
		DCLonely.level.ground.paint(graphics, 0, 0, screenWidth, screenHeight, left, top);

		left = Math.max(left, 0);
		top = Math.max(top, 0);
		left = Math.min(left, DCLonely.level.widthInTiles * 24 - screenWidth);
		top = Math.min(top, DCLonely.level.heightInTiles * 12 - screenHeight);

		int[][] bg = DCLonely.level.objects;
		MenuIcon tile;
		int x2;
		int y2;
		// There are always 110 object slots; type 0 and unloaded sprites are skipped.
		for (int i = 0; i < 110; i++) {
			int[] cell = bg[i];
			if (cell[0] == 0) {
				continue;
			}
			tile = sprites[TileTable.getSpriteIndex(cell[0])];
			if (tile == null) {
				continue;
			}

			y2 = cell[2] - top;
			x2 = cell[1] - left;
			// Only a sprite whose box, after its offset, overlaps the screen is painted.
			if (x2 - tile.getOffsetX() < screenWidth
					&& y2 - tile.getOffsetY() < screenHeight
					&& x2 - tile.getOffsetX() > -tile.getWidth()
					&& y2 - tile.getOffsetY() > -tile.getHeight()) {
				tile.paint(graphics, x2, y2);
			}

			switch (cell[0]) {
			case 1:
			case 2:
			case 3:
			case 45:
			case 46:
			case 47:
				for (int j = 0; j < DCLonely.level.actorCount; j++) {
					Actor ar = DCLonely.level.getActor(j);
					// Actors are drawn on the object slot whose index matches their tileIndex.
					if (ar.tileIndex == i) {
						boolean noMove1 = cell[0] == 45 || cell[0] == 46 || cell[0] == 47;
						boolean showSelBox = currentScreen == 1002 && j == selectedActor;
						ar.draw(graphics, x2, y2, noMove1, showSelBox, false);
					}
				}
				break;
			case 18:
			case 19:
			case 20: {
				short[] ts = tile.getData();
				// The two sub-slot positions are read from the tile data after frameOffset + 2, as
				// x then y, 5 shorts apart.
				int mapCellStartIdx = tile.getFrameOffset() + 2;
				MenuIcon img;
				int i2 = i << 1;
				for (int j = 0; j < 2; j++) {
					if (slotStates[i2] != 0) {
						img = sprites[245];
						// State 1 draws sprite 243, state 2 draws 244, and any other nonzero state
						// draws 245.
						switch (slotStates[i2]) {
						case 1:
							img = sprites[243];
							break;
						case 2:
							img = sprites[244];
							break;
						default:
							break;
						}
						int imgY = y2 + ts[mapCellStartIdx + 1];
						int imgX = x2 + ts[mapCellStartIdx];
						if (imgX - img.getOffsetX() < screenWidth
								&& imgY - img.getOffsetY() < screenHeight
								&& imgX - img.getOffsetX() > -img.getWidth()
								&& imgY - img.getOffsetY() > -img.getHeight()) {
							img.paint(graphics, imgX, imgY);
						}
					}
					i2++;
					mapCellStartIdx += 5;
				}
				break;
			}
			default:
				break;
			}
		}

		if (overlay) {
			// The overlay tiles iconImage across the whole screen, so it must be loaded;
			// releaseImages nulls it.
			for (int i = 0; i < GameUtil.getScreenWidth(); i += iconImage.getWidth()) {
				for (int j = 0; j < GameUtil.getScreenHeight(); j += iconImage.getHeight()) {
					graphics.drawImage(iconImage, i, j, 20);
				}
			}
		}
	}

	private void drawTopBar(Graphics graphics) {
		boolean isGame = currentScreen >= 11 && currentScreen <= 15;
		int x = GameUtil.getScreenWidth() / 5 - this.shrink;
		// This is (screen height - bottom bar + 2 * hero height) >> 2; for example, (320 - 40 +
		// 60) >> 2 = 85.
		int y = GameUtil.getScreenHeight() - GameUtil.getBottomBarHeight() + (DCLonely.hero.getHeight() << 1) >> 2;
		int y2 = y - this.topBarInset - 5;
		// The flash draws once per zoom. It is re-armed only after shrink returns to 0.
		if (this.shrink > 0 && flashReady) {
			this.drawFlash(graphics);
			flashReady = false;
		}
		if (this.shrink <= 0 && !flashReady) {
			flashReady = true;
		}

		Menu.fillGradient(graphics, 0, 0, GameUtil.getScreenWidth(), GameUtil.getScreenHeight() - (this.shrink << 1),
				12285730, 10699793, 4);
		graphics.setColor(196, 119, 35);
		graphics.fillRect(0, y - this.topBarInset, GameUtil.getScreenWidth(), 3);
		graphics.fillRect(0, y2, GameUtil.getScreenWidth(), this.topBarInset - 5);
		if (isGame || currentScreen == 16) {
			sprites[3].paint(graphics, x, y);
			DCLonely.hero.draw(graphics, x, y, false, false, true);
		}
	}

	/**
	 * 绘制面板背景与边框
	 * @param g
	 * @param minX
	 * @param minY
	 * @param w2
	 * @param h2
	 * @param anchor
	 */
	private void drawPanel(Graphics g, int minX, int minY, int w2, int h2, int anchor) {
		if (isMapScreen(currentScreen))//地图界面
		{
			Menu.fillGradient(g, minX, minY, w2, h2, 16043373, 16051417, 4);
		} else if (currentScreen < 72) {
			g.setColor(11712334);
			g.fillRect(minX, minY, w2, h2);
		} else {
			Menu.fillGradient(g, minX, minY, w2, h2, 10397814, 12632627, 4);
		}
		FixedPoint.drawFrame(g, minX, minY, w2, h2, anchor);
	}

	/**
	 * 绘制底部菜单条及其方向箭头
	 * @param graphics
	 */
	private void drawMenuBar(Graphics graphics) {
		DCLonely.update();

		// 菜单条滑入滑出
		if (this.currentScreen >= 1000 && this.barSlide > 0) {
			this.barSlide -= 10;
		} else if (this.currentScreen < 1000 && this.barSlide < barSlideMax) {
			this.barSlide += 10;
		}

		int w2 = barMenus[barMenuIndex].width;
		int h2 = barMenus[barMenuIndex].barHeight;
		int x2 = GameUtil.getScreenWidth() - w2 >> 1;
		int y2 = GameUtil.getScreenHeight() - 25 - h2 + barSlide;
		FixedPoint.drawFrame(graphics, x2, y2, w2, barMenus[barMenuIndex].barHeight, 0);
		barMenus[barMenuIndex].paint(graphics, x2, y2);

		sprites[251].paint(graphics, x2 - 2, y2 + (h2 >> 1));
		sprites[252].paint(graphics, x2 + w2 + 2, y2 + (h2 >> 1));
		if (currentScreen != 1002) {
			sprites[250].paint(graphics, x2 + (w2 >> 1), y2 - 2);
			sprites[249].paint(graphics, x2 + (w2 >> 1), y2 + h2 + 2);
		}
		if (currentScreen == 1002) {
			return;
		}
		sprites[250].paint(graphics, x2 + (w2 >> 1), y2 - 2);
		sprites[249].paint(graphics, x2 + (w2 >> 1), y2 + h2 + 2);
	}

	/**
	 * 释放图片，并把buffer中对应的状态标记清零
	 */
	public final void releaseImages() {
		// Only sprites marked 2 are dropped. buffer must be at least as long as sprites.
		for (int i = 0; i < sprites.length; i++) {
			if (buffer[i] == 2 && sprites[i] != null) {
				sprites[i] = null;
				buffer[i] = 0;
			}
		}
		iconImage = null;
		buttons = null;
		cachedImage = null;
	}

	/**
	 * 判定当前界面是否属于菜单而非游戏场景
	 * @return
	 */
	public final boolean isInMenu() {
		return currentScreen < 1000;
	}

	private void checkNewDay() {
		if (DCLonely.hero.lastDay == 0) {
			DCLonely.hero.lastDay = currentDay();
		}

		if (DCLonely.hero.lastDay != currentDay()) {
			int days = currentDay() - DCLonely.hero.lastDay;
			int index = FixedPoint.getDayTextId(days);

			// lastDay is left unchanged when no text exists, so the gap keeps growing until one
			// does.
			if (index == -1)//没有提示语
			{
				return;
			}
			String str = GameUtil.format(GameUtil.getText(466), new String[] { GameUtil.getText(index) });

			menus[67].setItem(0, 1, str, (Image[]) null, 0);
			menus[67].layout(centerX, contentHeight);
			nextScreen = 67;

			DCLonely.hero.lastDay = currentDay();
		}
	}

	public static void playIdleSound() {
		// 完整性校验
		if (listIntegrityKey != hashString(encodedStrings[6]) - checksumBase) {
			return;
		}
		switch (FixedPoint.random() % 3) {
		case 0:
			GameUtil.playSound(65603, -1);
			return;
		case 1:
			GameUtil.playSound(65604, -1);
			return;
		case 2:
			GameUtil.playSound(65605, -1);
			break;
		default:
			break;
		}
	}

	private static int currentDay() {
		long time = currentTimeMillis();
		// Whole days since time 0, at 86,400,000 ms per day.
		return (int) (time / (24 * 3600 * 1000));
	}

	public final void showMenuList(Hashtable mainti, Hashtable keyVector) {
		// 完整性校验
		if (listIntegrityKey != hashString(encodedStrings[6]) - checksumBase) {
			return;
		}
		int count = keyVector.size();
		Hashtable ti;
		menus[91] = new Menu();
		menus[91].init(0, count, 0);
		menus[91].setTitle(GameUtil.getText(446), (Image) null, 1);
		for (int i = 0; i < count; i++) {
			// keyVector must hold the keys "0" to count-1, and each mapped entry needs a "tl"
			// string.
			ti = (Hashtable) mainti.get(keyVector.get("" + i));
			menus[91].setItem(i, 0, (String) ti.get("tl"), (Image[]) null, 512);
		}
		menus[91].setOption(0, 0);
		menus[91].setOption(5, 1);
		menus[91].layout(centerX, contentHeight);
	}

	public final void showScoreTable(Hashtable mt, String cmd) {
		Hashtable ht = (Hashtable) mt.get(cmd);
		String[][] dataList = (String[][]) ht.get("td");
		menus[92] = new Menu();
		// Row 0 of "td" is the header. The extra item leaves room for one "..." row.
		menus[92].init(1, dataList.length + 1, 0);
		menus[92].setTitle((String) ht.get("tl"), (Image) null, 1);
		String outdata;
		int scoreMark = -1;
		int rankMark = 1;
		boolean hasdl = false;
		for (int i = 0; i < dataList[0].length; i++) {
			if (dataList[0][i].equals("rank")) {
				scoreMark = i;
				break;
			}
		}
		int num = 0;
		for (int i = 1; i < dataList.length; i++) {
			outdata = "";
			// The rank column gets ". " and the last two columns are joined as "a: b". For
			// example, ["3","Ann","120"] gives "3. Ann: 120".
			for (int j = 0; j < dataList[i].length; j++) {
				if (j == scoreMark) {
					outdata += dataList[i][j] + ". ";
				} else if (j == dataList[i].length - 2) {
					outdata += dataList[i][j] + ": ";
				} else if (j == dataList[i].length - 1) {
					outdata += dataList[i][j];
				} else {
					outdata += dataList[i][j] + " ";
				}
			}
			// 名次不连续时插入省略行
			if (scoreMark > -1 && !hasdl) {
				int scoreVal = Integer.parseInt(dataList[i][scoreMark]);
				if (scoreVal > rankMark + 1) {
					menus[92].setItem(num++, 1, "...", (Image[]) null, 0);
					hasdl = true;
				}
				rankMark = scoreVal;
			}
			menus[92].setItem(num++, 1, outdata, (Image[]) null, 0);
		}
		menus[92].setOption(5, 1);
		menus[92].layout(centerX, contentHeight);
	}
}
