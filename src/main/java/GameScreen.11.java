/*
 * Draws an animated results scene and runs the world and stage selection menus of a MIDP game
 * canvas. All state lives in public static fields, so every method reads and writes the same
 * globals. lastCount is the scene clock: updateScene advances it by deltaTime after drawing, and
 * drawBackground and the sprite routines derive the camera ease, the counting tally and the flying
 * coin and star positions from it. The menu code reads the packed tables levelTable, levelData2
 * and frameIndexTable to decide which worlds and stages are unlocked and to grey out locked
 * entries. When a stage is left, the menu code awards bronze, silver or gold and rebuilds the menu
 * stack through pushMenu.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
	public static int[] pixels;
	public static int frameCounter;
	public static int tickCounter;
	public static final byte[] endChunkType = "IEND".getBytes();
	public static final byte[] idatChunkType = "IDAT".getBytes();
	public static int lineHeight;
	public static int cosScale;
	public static Player musicPlayer;
	public static boolean paused = false;
	/**
	 * In MIDP, getFont(64, 0, 0) requests a proportional, plain, medium font, and the next line
	 * requests a system, plain, small font.
	 */
	public static Font smallFont = Font.getFont(64, 0, 0);
	public static Font smallFont2 = Font.getFont(0, 0, 8);
	public static int textOffset;
	public static int screenHeight = 176;
	public static int frameTime;
	public static int deltaTime;
	public static byte[] levelData2;
	/**
	 * Menu entries are four shorts each, starting at 743. The third short of entry n (743 + n * 4
	 * + 2) is a disabled flag: 1 greys the row and 0 enables it.
	 */
	public static short[] frameIndexTable;
	public static int[] levelData;
	public static boolean dirty2;
	public static String[] strings = new String[274];
	public static int[] dirtyIds = new int[20];
	public static int pendingAction = 0;
	public static boolean fadeActive2;
	public static Graphics graphics;
	public static boolean menuActive;
	public static boolean hidden;
	public static boolean effectsOn;
	public static int cameraX;
	public static boolean downHeld;
	public static boolean cutsceneActive;
	public static boolean autoKeyDone;
	public static int dialogId;
	public static int[] choiceCounts = new int[9];
	public static int cameraX2;
	public static int activeIndex;
	public static int defense;
	public static int limit;
	public static String[] textTable = new String[150];
	public static int cameraY;
	public static int cellWidth;
	public static int dropX;
	public static int activeCount;
	public static String currentText;
	public static int[] cosTable;
	public static int[] intTable;
	public static short[] tileMap;
	public static int[] gradientTable;
	public static int[] animDurations;
	public static int camScrollLimit;
	public static int animPhase;
	public static int camSmoothX;
	public static int camSmoothY;
	public static int animFrame;
	public static int animCount;
	public static int boundMaxX;
	public static int boundMinY;
	public static int animOffset;
	public static int animRate;
	public static int baseCursor;
	public static int animValue;
	public static short[] contactSprites;
	public static int bombCount;
	public static int fillStep;
	public static int distanceTravelled;
	/**
	 * Each world takes 108 ints, six stages of 18. Field 1 is the medal count, field 2 is the
	 * unlock threshold, and the third value of each medal triple (3 + i * 3 + 2) is that medal's
	 * target score.
	 */
	public static int[] levelTable;
	public static boolean exitRequested2;
	public static boolean pendingExit;
	public static int worldIndex;
	public static int stageIndex;
	public static int cellIndex;
	public static int hoverCell;
	public static int blinkOffset;
	public static int blinkTimer3;
	public static boolean allCoinsLocal;
	public static boolean allNodesOk;
	public static boolean allNodesDone;
	public static boolean allGoldOwned;
	public static boolean allSilverOwned;
	public static boolean allBronzeOwned;
	public static boolean menuRebuild;
	public static int codeStep;
	public static boolean cheatUnlockAll;
	public static boolean initialized;
	public static int coinCount3;
	public static int coinCount4;
	/**
	 * Scene clock for the results screen. It starts a camera ease and a bounce over its first
	 * 1000, flies sprites and counts up until 3400, then shows the dialog.
	 */
	public static int lastCount;
	public static int fadeFromAlpha;
	public static int fadeFromBeta;
	public static int fadeToState;
	public static int fadeTimer;

	/**
	 * Parallax depth is applied through scaleByDepth and toScreenX/Y, and the world positions use
	 * 10 fractional bits (hence the << 10 on the period). A larger parallaxLayer darkens both
	 * stripe colours toward 0 by a quarter step per layer.
	 */
	private static void drawTerrainBand(int fixedTerrainOffset, int fixedScaleBase, int parallaxLayer, int dimeness) {
		int bandHeight = scaleByDepth(16, fixedScaleBase);
		int mirrorW = scaleByDepth(64, fixedScaleBase);
		int bgTopColor = blendColor(658020, 0, parallaxLayer * 255 / 4);
		int bgSkyColor = blendColor(987035, 0, parallaxLayer * 255 / 4);
		int layerShift = hashSeed(parallaxLayer);
		// One full period covers two stripes, converted back to world units so the stripes stay
		// locked to world positions as the camera moves.
		int period = unscaleByDepth(mirrorW * 2, fixedScaleBase) << 10;
		int viewLeft = viewLeftAt(fixedScaleBase) + layerShift;

		// stripes alternate between the two colours, aligned to the world grid
		for (int x = toScreenX(viewLeft - viewLeft % period - period - layerShift, fixedScaleBase); x < 220; x += mirrorW * 2) {
			graphics.setColor(bgTopColor);
			graphics.fillRect(x, toScreenY(fixedTerrainOffset, fixedScaleBase) - bandHeight, mirrorW, bandHeight);
			graphics.setColor(bgSkyColor);
			graphics.fillRect(x + mirrorW, toScreenY(fixedTerrainOffset, fixedScaleBase) - bandHeight, mirrorW, bandHeight);
		}

		if (dimeness > 0) {
			int spriteY = fixedTerrainOffset - unscaleByDepth(bandHeight << 10, fixedScaleBase);
			int fromX = viewLeftAt(fixedScaleBase) - camSmoothX;
			int toX = viewRightAt(fixedScaleBase) - camSmoothX;
			int entityIndex = 0;
			// Denser rows at higher dimeness. For example, 255 gives 27000 + 1500 = 28500 units
			// between sprites, while 128 gives 219000.
			int spacing = 27000 + (256 - dimeness) * 1500;

			for (int x = fromX; x < toX; x += spacing) {
				// Seeds come from the sprite's index and depth rather than from time, so every
				// sprite keeps the same offset and variant each frame and does not flicker.
				int s = hashSeed(entityIndex + fixedScaleBase + 2425);
				int base = (hashSeed(entityIndex + fixedScaleBase + 3463) >> 3 & 1) * 3;
				// Animation speed also grows with dimeness: 255 gives a multiplier of 4 + 15 = 19.
				int phase = (frameTime + s) * (4 + (dimeness >> 4)) >> 11;

				// base ends as 0 or 3 plus a cycling 0-2 (cases 0 and 2) or 1-2 (case 1), giving
				// sprite frames 63 to 68.
				switch ((hashSeed(entityIndex + fixedScaleBase + 2342) >> 3) % 3) {
					case 0:
						base += (phase + s) % 3;
						break;
					case 1:
						base += (phase + s) % 2 + 1;
						break;
					case 2:
						base += (phase + s) % 3;
						break;
					default:
						break;
				}

				drawSprite(s % spacing + x, spriteY, fixedScaleBase, 63 + base, 33);

				entityIndex++;
			}
		}
	}

	private static void drawBackground() {
		int tmp0;

		if ((tmp0 = lastCount) > 3000) {
			tmp0 = 3000;
		}

		// Clamping lastCount at 3000 means the horizontal camera pan stops at 0 once the clock
		// passes 3000.
		camSmoothX = easeValue(-131072, 0, tmp0, 3000);
		camSmoothY = 0;

		int baseY = 80000;
		int skyTop = 1114160;
		int skyBot = 2631835;

		int skyTopY = toScreenY(baseY, 50);
		drawGradientBand(0, skyTopY, 220, toScreenY(baseY, 100) - skyTopY, skyTop, skyBot, 12, 3);

		drawColumnRepeat(-baseY, 50, 0, 56, 6);

		tmp0 = coinCount3 + coinCount4;
		if (tmp0 > 35) {
			tmp0 = 35;
		}
		// Row density for the terrain bands grows with the combined count of coinCount3 and
		// coinCount4, capped at 35. It is forced to 0, so no sprites are drawn, while
		// getLevelIndex still returns 0.
		int blurAmt = lerpValue(0, 255, tmp0, 35);
		if (getLevelIndex(coinCount3 * 2 + coinCount4) == 0) {
			blurAmt = 0;
		}

		// Drawn far to near, so each band at a larger depth value and a lower offset is painted
		// over by the next.
		drawTerrainBand(baseY - 32768, 70, 2, blurAmt);
		drawTerrainBand(baseY - 16384, 80, 1, blurAmt);
		drawTerrainBand(baseY, 90, 0, blurAmt);

		// For roughly the first 1000 of frameTime + codeStep, the screen is overdrawn with 5-pixel
		// rows of random colour. Clearing bit 0 keeps the colour value even.
		if (frameTime + codeStep < 1000) {
			for (int y = 0; y < 176; y += 5) {
				graphics.setColor(nextPositiveRandom() & ~1);
				graphics.fillRect(0, y, 220, 5);
			}
		}

		int sunX = toScreenX(0, 147);
		int sunY = toScreenY(baseY, 147);

		// Later calls paint over earlier ones, so this sequence is also the layering order.
		drawFrame(69, sunX, sunY, 40, 0);
		drawFrame(69, sunX, sunY, 36, 4);
		drawFrame(69, sunX, sunY, 24, 5);
		drawFrame(69, sunX, sunY, 20, 2);

		drawFrame(70, sunX, sunY, 40, 0);
		drawFrame(70, sunX, sunY, 36, 4);
		drawFrame(70, sunX, sunY, 24, 5);
		drawFrame(70, sunX, sunY, 20, 2);

		int sunleft = scaleByDepth(12544, 150);
		drawSprite(-sunleft, baseY, 150, 57, 33);
		drawSprite(sunleft, baseY, 150, 55, 33);
	}

	/**
	 * The bounce amplitude shrinks linearly to 0 as counter reaches limit. The angle is taken
	 * before clamping. With limit 1000, spacing 3 and top 44, counter 500 gives angle 500 * 360 /
	 * 1000 + 90 = 270 and amplitude 22, and counter 1000 or more gives 0. The table entry times
	 * amplitude is divided by 32768, and the absolute value is returned, so the result is never
	 * negative.
	 */
	private static int getWaveOffset(int counter, int limit, int spacing, int top) {
		int angle = counter * (180 * (spacing - 1)) / limit + 90;

		if (counter > limit) counter = limit;

		if (counter < 0) counter = 0;

		int amplitude = (limit - counter) * top / limit;

		int t = cosTable[angle % 360] * amplitude >> 15;

		if (t < 0) {
			return -t;
		}

		return t;
	}

	private static void drawNearSprites() {
		int i;

		int coinsClampedForNear = (coinCount3 > 15) ? 15 : coinCount3;
		int starsClampedForNear = (coinCount4 > 15) ? 15 : coinCount4;

		for (i = 0; i < (coinsClampedForNear); i++) {

			// Below 2000 travelled, the position wraps modulo 2000. Each sprite starts when the
			// clock passes its own hashed delay and is drawn only while x is positive.
			int x = distanceTravelled > 2000 ? (distanceTravelled - (hashSeed(i) % 2000)) : ((distanceTravelled - hashSeed(i) % 2000) % 2000);

			if (x >= 0 && x > 0) {
				// Flies from the centre point (110, 55) toward a hashed column and y -44 over 1400
				// units of x.
				drawFrame(46, lerpValue(110, hashSeed(i) % 220, x, 1400), lerpValue(55, -44, x, 1400), 3, 0);
			}
		}

		for (i = 0; i < (starsClampedForNear); i++) {

			// The 6435 seed offset gives stars a different hashed sequence from coins.
			int x = distanceTravelled > 2000 ? (distanceTravelled - (hashSeed(i + 6435) % 2000)) : ((distanceTravelled - hashSeed(i + 6435) % 2000) % 2000);

			if (x >= 0 && x > 0) {
				drawFrame(45, lerpValue(110, hashSeed(i + 6435) % 220, x, 1400), lerpValue(55, -44, x, 1400), 3, 0);
			}
		}
	}

	private static void drawFarSprites() {
		int i;

		int coinsClamped = (coinCount3 > 15) ? 15 : coinCount3;
		int starsClamped = (coinCount4 > 15) ? 15 : coinCount4;

		for (i = 0; i < (coinsClamped); i++) {

			// After 3400 of travel, each sprite falls from y -44 to 220 over 2000 units, delayed
			// by its hashed start.
			int x = distanceTravelled - (hashSeed(i) % 2000) - 3400;
			drawFrame(46, hashSeed(i) % 220, lerpValue(-44, 220, x, 2000), 3, 0);
		}
		for (i = 0; i < (starsClamped); i++) {

			int x = distanceTravelled - (hashSeed(i + 6435) % 2000) - 3400;
			drawFrame(45, hashSeed(i + 6435) % 220, lerpValue(-44, 220, x, 2000), 3, 0);
		}
	}

	/**
	 * Returns the largest i whose threshold does not exceed coins. For example, 50 coins returns 4
	 * (43 <= 50 < 75), and anything below 8, including negatives, returns 0. Owning gold overrides
	 * the result with 7.
	 */
	private static int getLevelIndex(int coins) {
		if (allGoldOwned) {
			return 7;
		}

		int[] levelEnd = new int[]{0, 8, 13, 43, 75, 108, 112};
		int res = 0;

		for (int i = 0; i < 7; i++) {
			if (coins >= levelEnd[i]) {
				res = i;
			}
		}

		return res;
	}

	private static void updateScene() {
		downHeld = false;

		int baseY = 66;

		// The box drops in from 44 pixels up and its bounce decays to rest at y 66 during the
		// first 1000 of lastCount.
		int y2 = baseY - getWaveOffset(lastCount, 1000, 3, 44);

		int craneLevel = 0;

		// craneLevel is 1 before 1000 and after 3400. Between those points, the alternate frame
		// stack is drawn while the tally counts.
		if (lastCount < 1000) { craneLevel = 1; }
		if (lastCount > 1000 + 2400) { craneLevel = 1; }

		distanceTravelled = lastCount - 1000;

		int x2 = lastCount - 1000;

		// x2 is the count-up progress clamped to 0..2000. It feeds lerpValue so the displayed
		// number runs from 0 to coins and then holds.
		x2 = (x2 < 0) ? 0 : x2;
		x2 = (x2 > 2000) ? 2000 : x2;

		if (craneLevel != 0) {
			drawFrame(60, 110, y2 - 22, 40, 0);
			drawFrame(60, 110, y2 - 22, 36, 4);
			if (distanceTravelled < 3400) {
				drawNearSprites();
			}
			drawFrame(58, 110, y2, 40, 0);
			drawFrame(58, 110, y2, 36, 4);
			drawFrame(61, 110, y2 - 22, 3, 0);
		} else {
			drawFrame(59, 110, y2 - 22, 40, 0);
			drawFrame(59, 110, y2 - 22, 36, 4);
			drawFrame(60, 110, y2 - 22 - 21, 40, 0);
			drawFrame(60, 110, y2 - 22 - 21, 36, 4);
			drawFrame(61, 110, y2 - 22 - 21 - 1, 17, 0);
			if (distanceTravelled < 3400) {
				drawNearSprites();
			}
			drawFrame(58, 110, y2, 40, 0);
			drawFrame(58, 110, y2, 36, 4);
			drawFrame(62, 110, y2 - 22, 17, 0);
		}

		// coinCount3 is weighted double here and in getLevelIndex.
		int coins = coinCount3 * 2 + coinCount4;

		int shoot = lerpValue(0, coins, x2, 2000);

		String others = new StringBuffer().append(shoot).toString();

		int textWidth = measureText(others) + 15;
		int y = y2 - 11 + 7;
		// The number and the icon frame are centred as a pair: the text starts half the combined
		// width left of 110, and the icon sits at the right end.
		drawText(others, 110 - (textWidth >> 1), y, 36);
		drawFrame(71, 110 + (textWidth >> 1), y, 40, 0);
		getLevelIndex(coins);

		if (lastCount > 1000 + 2400) {
			if ((frameTime / 300 & 1) != 0) {
				graphics.setColor(0x00ffffff);
			} else {
				graphics.setColor(0x00ffd200);
			}

			graphics.setColor(0x00ffffff);

			drawDialogLines(dropX, cameraY, cellWidth, activeCount);

			boolean canScrollUp = false;
			if (activeCount > 0) {
				canScrollUp = true;
			}

			boolean canScrollDown = false;
			if (activeCount < limit) {
				canScrollDown = true;
			}
			drawArrows(canScrollUp, canScrollDown);
		}

		if (distanceTravelled > 3400) {
			drawFarSprites();
		}

		// Advanced after drawing, so this frame shows the clock value from before the step.
		lastCount += deltaTime;
	}

	private static void drawMenuLabel(int frameId) {
		// When defense is not 1, the box top is 4 + 53 - 53 + 30 + 5 = 39 and its height is 136
		// minus the font height. When defense is 1, the top moves to the font height minus 6.
		drawTextBox(1024, strings[frameId], 6, 4 + ((defense != 1) ? 53 : 8 + getFontHeight(0)) - 53 + 30 + 5, 208,
				175 - getFontHeight(0) - (4 + ((defense != 1) ? 53 : 8 + getFontHeight(0))) + 53 - 35, 0, 0, 0, true);
	}

	/**
	 * The up arrow shows while activeCount is above 0, and the down arrow shows while activeCount
	 * is below limit.
	 */
	private static void drawCursor() {
		graphics.setColor(0x00ffffff);
		drawDialogLines(dropX, cameraY, cellWidth, activeCount);

		boolean options = false;
		if (activeCount > 0) {
			options = true;
		}

		boolean m = false;
		if (activeCount < limit) {
			m = true;
		}
		drawArrows(options, m);
	}

	private static void resetFlags() {
		fadeFromAlpha = 0;
		fadeFromBeta = 0;
		fadeToState = 0;
		fadeTimer = 0;

		blinkOffset = 0;
		blinkTimer3 = 0;

		exitRequested2 = false;
		pendingExit = false;

		menuRebuild = false;

		// Runs once per set of initialized. The trophy flags are rebuilt from
		// checkLevelCompletion, and gold needs both node conditions.
		if (initialized == true) {
			allGoldOwned = false;
			allSilverOwned = false;
			allBronzeOwned = false;

			checkLevelCompletion();

			if (allCoinsLocal) {
				allBronzeOwned = true;
			}

			if (allNodesOk) {
				allSilverOwned = true;
			}

			if (allNodesOk && allNodesDone) {
				allGoldOwned = true;
			}

			initialized = false;
		}
	}

	/**
	 * Dispatches a menu item id. Ids 34, 35 and 36 open either the locked (19, 20, 21) or the
	 * unlocked (16, 17, 18) trophy menus. Ids 21 to 23 pick a world and ids 24 to 30 pick a stage.
	 * Switching to a different world or stage clears the stage and cell below it so no stale
	 * selection carries over.
	 */
	private static void handleCommand(int index) {
		if(index == 36){
			if (!allBronzeOwned && !allCoinsLocal) {
				pushMenu(21);
				return;
			}
			initGame();
			pushMenu(18);
			return;
		}

		if(index == 35){
			if (!allSilverOwned && !allNodesOk)
				pushMenu(20);
			else
				pushMenu(17);
		}

		if(index == 34){
			if (!allGoldOwned && !(allNodesOk && allNodesDone))
				pushMenu(19);
			else
				pushMenu(16);
		}

		if (index == 20) {
			cutsceneActive = true;
		}

		if (index == 10) {
			exitRequested2 = true;
			cutsceneActive = true;
			recheckSaveState();
		}

		switch (index) {
			case 21:
			case 22:
			case 23:
				if (worldIndex != index - 21) {
					stageIndex = 0;
					cellIndex = 0;
				}

				worldIndex = index - 21;

				pushMenu(7 + worldIndex);
				break;
			default:
				break;
		}

		if (index >= 24 && index <= 30) {
			if (stageIndex != index - 24) {
				cellIndex = 0;
			}

			stageIndex = index - 24;

			pushMenu(10);
		}

		if (index == 14) {
			bombCount = 0;
			changeScene(5);
			cutsceneActive = true;
		}

		if (index == 9) {
			// Music changes only when the selection is not world 0, stage 0.
			if (worldIndex + stageIndex != 0) {
				playTrack(5 + worldIndex, 0);
			}

			cutsceneActive = true;
		}

		if (index == 32) {
			resetGame();
		}
	}

	private static void drawMenuRow(int y, int offset) {
		downHeld = false;
		int cur = findItemIndex(choiceCounts[cameraX2], offset);
		graphics.setColor(0x00ffffff);

		if (activeIndex == cur) {
			graphics.setColor(0x00ffd200);
		}

		// The row is greyed when its menu entry is flagged disabled, using the same layout
		// handleState writes.
		if (frameIndexTable[743 + (offset * 4 + 2)] == 1) {
			graphics.setColor(0x00353535);
		}

		drawFontText(1024, strings[35 + worldIndex * 6 + cur], 110, y, 17);

		y += getFontHeight(1024);

		int num = levelTable[worldIndex * 108 + cur * 18 + 1];

		int tmpFrame = 0;

		for (int i = 0; i < num; i++) {
			if (activeIndex == cur) {
				// the highlighted row bounces its medals
				tmpFrame = -absValue(cosTable[(i * 45 + (frameTime >> 2)) % 360]) * 14 >> 17;
			}

			// Medals are centred 13 pixels apart. For example, num 3 places them at 91, 104 and
			// 117. levelData2 holds 30 bytes per world (6 stages of 5 cells) after a 4-byte
			// header, and each byte selects the medal frame.
			drawFrame(44 + levelData2[4 + worldIndex * 6 * 5 + cur * 5 + i], 110 - (num * 13 >> 1) + i * 13, y + tmpFrame, 20, 0);

			if (getBestScore(worldIndex, cur, i) > levelTable[worldIndex * 108 + cur * 18 + 3 + i * 3 + 2]) {
				drawFrame(50, 110 - (num * 13 >> 1) + i * 13, y + 4, 20, 0);
			}
		}
	}

	private static int getLineSpacing2() {
		return getFontHeight(1024) + 14 + 1 + 4;
	}

	/**
	 * Sums every cell of all 3 worlds, 6 stages and 5 cells. The total is the progress score
	 * compared against the levelTable unlock thresholds.
	 */
	private static int pickSlot() {
		int z = 0;

		for (int i = 0; i <= 2; i++) {
			for (int j = 0; j <= 5; j++) {
				for (int k = 0; k <= 4; k++) {
					z += levelData2[4 + i * 6 * 5 + j * 5 + k];
				}
			}
		}

		return z;
	}

	private static boolean hasUnlocked(int id) {
		if (cheatUnlockAll) {
			return true;
		}

		int id2 = 0;

		if (id == 0) {
			id2 = 1;
		}

		// World 0 has six stages and the other worlds have five.
		int m = id2 + (5);

		int total = pickSlot();

		for (int i = 0; i < m; i++) {
			if (isUnlocked(id, i, total)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Compares unlock states at the old and new totals. For example, if a world's first stage
	 * needs 13 and the total rises from 10 to 15, both counts rise by 1. Read the result with >>
	 * 16 for stages and & 0xFFFF for worlds.
	 */
	private static int countNewUnlocks(int old, int newv) {
		int nLevels = 0;
		int nAbility = 0;

		for (int id = 0; id <= 2; id++) {

			int id2 = 0;

			if (id == 0) {
				id2 = 1;
			}

			int m = id2 + (5);

			int total1 = 0;
			int total2 = 0;

			for (int i = 0; i < m; i++) {
				boolean f1 = isUnlocked(id, i, old);
				boolean f2 = isUnlocked(id, i, newv);

				if (f1) {
					total1++;
				}

				if (f2) {
					total2++;
				}

				if (!f1 && f2) {
					nLevels++;
				}
			}

			if (total1 == 0 && total2 > 0) {
				nAbility++;
			}
		}

		// newly unlocked levels in the high half, newly opened areas in the low half
		return (nLevels << 16) | (nAbility);
	}

	private static boolean isUnlocked(int area, int level, int total) {
		if (cheatUnlockAll) {
			return true;
		}

		if (total >= levelTable[area * 108 + level * 18 + 2]) {
			return true;
		}

		return false;
	}

	private static void handleState(int index) {
		resetKeys();

		if (index == 0)
			frameIndexTable[873] = 0;

		if (index == 2)
			frameIndexTable[873] = 2;

		if (index == 0 && exitRequested2) {
			checkLevelCompletion();

			int total1 = pickSlot();
			int z2 = 1;

			// Runs only if the total changed since fillStep and the current cell is nonzero. It
			// then moves the cursor to the next empty cell in the stage, wrapping around, or
			// failing that to the next cell holding 1.
			if (fillStep != total1 && levelData2[4 + worldIndex * 6 * 5 + stageIndex * 5 + cellIndex] > 0) {
				int num = levelTable[worldIndex * 108 + stageIndex * 18 + 1];

				z2 = 0;
				blinkOffset = levelData2[4 + worldIndex * 6 * 5 + stageIndex * 5 + hoverCell] - (total1 - fillStep);
				blinkTimer3 = 2000;

				for (int j = 0; j < num; j++) {
					if (levelData2[4 + worldIndex * 6 * 5 + stageIndex * 5 + (cellIndex + j) % num] == 0) {
						z2 = 1;
						cellIndex = (cellIndex + j) % num;
						break;
					}
				}

				if (z2 == 0) {
					for (int j = 0; j < num; j++) {
						if (levelData2[4 + worldIndex * 6 * 5 + stageIndex * 5 + (cellIndex + j) % num] == 1) {
							cellIndex = (cellIndex + j) % num;
							break;
						}
					}
				}
			}

			if (pendingExit) {
				pushMenu(5);
				pendingExit = false;
				exitRequested2 = false;
			}

			// Trophies are checked gold, silver, bronze. Any award clears exitRequested2, which
			// skips the normal menu rebuild below.
			if (!allGoldOwned && allNodesOk && allNodesDone) {
				frameIndexTable[881] = 0;
				runCommand(34, 1);
				allGoldOwned = true;
				exitRequested2 = false;
			}

			if (!allSilverOwned && allNodesOk) {

				frameIndexTable[885] = 0;

				runCommand(35, 1);
				allSilverOwned = true;
				exitRequested2 = false;
			}

			if (!allBronzeOwned && allCoinsLocal) {

				frameIndexTable[889] = 0;
				runCommand(36, 1);
				allBronzeOwned = true;
				exitRequested2 = false;
			}

			if (exitRequested2) {
				menuRebuild = true;

				pushMenu(5);
				pushMenu(6);
				pushMenu(7 + worldIndex);

				if (z2 == 1) {
					pushMenu(10);
				} else {
					int z3 = stageIndex + 1;

					int total2 = 5;

					if (worldIndex == 0) {
						total2 = (5) + 1;
					}

					// Advances the highlight to the following stage when its entry is enabled and
					// it is not the world's last stage. Otherwise the highlight stays on the
					// current stage.
					if (frameIndexTable[743 + ((24 + z3) * 4 + 2)] == 0
							&& z3 < (total2 - 1)) {
						activeIndex = z3;
					} else {
						activeIndex = stageIndex;
					}
				}

				menuRebuild = false;
			}

			exitRequested2 = false;
		}

		// Entering the world menu refreshes the enabled flags of entries 21 to 23 from the current
		// unlock state.
		if (index == 6) {
			activeIndex = worldIndex;

			for (int id = 0; id <= 2; id++) {
				if (hasUnlocked(id) == true) {
					frameIndexTable[743 + ((21 + id) * 4 + 2)] = 0;
				} else {
					frameIndexTable[743 + ((21 + id) * 4 + 2)] = 1;
				}
			}
		}

		// Any of the three stage menus refreshes entries 24 onward for the current world, using
		// one summed total for all of them.
		if (index == 7 || index == 8 || index == 9) {
			int total1 = pickSlot();

			for (int id = 0; id < ((5) + ((worldIndex == 0) ? 1 : 0)); id++) {
				if (isUnlocked(worldIndex, id, total1)) {
					frameIndexTable[743 + ((24 + id) * 4 + 2)] = 0;
				} else {
					frameIndexTable[743 + ((24 + id) * 4 + 2)] = 1;
				}
			}

			activeIndex = stageIndex;
		}
	}
}
