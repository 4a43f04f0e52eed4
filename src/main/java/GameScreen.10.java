/*
 * Runs a 220×176 game with all of its state held in static fields, so every method reads and
 * writes the same globals. It has three parts. The attract sequence uses loadScene, updateGameplay
 * and renderFrame. Level play uses initNewGame, changeScene, stepFrame and paintScreen, with
 * releaseResources undoing initNewGame. A colour-blend helper completes the set. World positions
 * are fixed point with 10 fractional bits, so `>> 10` gives pixels and 1024 is one pixel. Both
 * update loops add deltaTime to an accumulator and advance the simulation in fixed 25-unit steps.
 * resetGameState must run before the level tables and scores are read.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Every member is static, so methods share state through fields rather than through an instance.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    public static int pixels[];

    public static int frameCounter = 0;

    public static int cameraY3;

    /**
     * PNG 块标识 "tRNS" 的字节表示。
     */
    public static final byte[] PNG_TRNS = "tRNS".getBytes();

    /**
     * PNG 块标识 "IEND" 的字节表示。
     */
    public static final byte[] endChunkType = "IEND".getBytes();

    /**
     * PNG 块标识 "IDAT" 的字节表示。
     */
    public static final byte[] idatChunkType = "IDAT".getBytes();

    public static byte[] inflateBuffer = new byte[4096];

    public static byte[] bufferA = new byte[9336];

    public static int lineHeight;

    public static byte[] backBuffer = new byte[9336];

    public static int currentSoundIndex;

    /**
     * MIDP constants: a proportional face, plain style and medium size. The next font is the
     * system face, plain style and small size.
     */
    public static Font smallFont = Font.getFont(64, 0, 0);

    public static Font smallFont2 = Font.getFont(0, 0, 8);

    public static int textOffset;

    public static int lastKey = -1;

    public static int activeSprite = -1;

    public static int clipX = 0;

    /**
     * 屏幕高度，默认 176。
     */
    public static int screenHeight = 176;

    /**
     * Clock that timers are compared against. changeScene schedules the end of state 29 2500 units
     * after it, and the camera sweep steps one pixel per 10 units of it.
     */
    public static int gameTime;

    /**
     * Time since the previous frame; the update methods add it to animPhase, logSize, accumulator
     * and nextEventTime.
     */
    public static int deltaTime;

    /**
     * 每个关卡的评级，下标为 4 + 世界 * 30 + 阶段 * 5 + 关卡。
     */
    public static byte[] levelData2;

    public static int dataPosition;

    /**
     * 游戏内字符串总表（共 274 条）。
     */
    public static String[] strings = new String[274];

    public static int pendingAction = 0;

    public static Graphics graphics;

    public static boolean menuActive;

    public static boolean effectsOn;

    public static int cameraX;

    public static boolean downHeld;

    public static boolean autoKeyDone;

    public static int cameraX2;

    public static int activeIndex;

    public static int attackPower;

    public static int coinCount;

    public static int enemyCount;

    public static int cursorY;

    public static int hitCount;

    public static int hudTimer;

    public static int limit;

    public static int menuCursor;

    public static String[] messages = new String[150];

    public static String[] actorDescriptions = new String[150];

    public static int menuScroll;

    public static int menuPage;

    public static int cameraX3;

    public static int cameraY;

    public static int cellWidth;

    public static int cellHeight;

    public static int dropX;

    public static int activeCount;

    public static int dirX;

    public static int defaultFont;

    public static int cameraX4;

    public static int cameraY4;

    /**
     * Indexed by whole degrees 0–359, taken as `(timeOffset >> 8) % 360`; the entry shifted right
     * by 6 becomes the aim x component in playerPos[2], and cosTable2 gives the y component in
     * playerPos[3].
     */
    public static int[] cosTable;

    public static int[] cosTable2;

    public static int mapCols;

    public static int mapRows;

    public static short[] shortTable;

    public static short[] tileMap;

    public static int currentWorld;

    public static int cameraOffsetX;

    public static int cameraOffsetY;

    public static int viewTop;

    public static int viewBottom;

    public static int viewLeft;

    public static int viewRight;

    public static int bottomMargin;

    public static int blinkTimer;

    public static int animStepA;

    public static int animStepB;

    /**
     * Fourteen ints allocated by initNewGame and dropped by releaseResources. Here 0/1 hold
     * position, 2/3 direction, 6/7 the start point, 10 the score, 12 is compared with activeItem
     * for the rating, and bit 4 of 13 stops the camera following.
     */
    public static int[] playerPos;

    public static int animFrame2;

    /**
     * Set by loadScene to a random value below 92160, which is 360 << 8, the same 1/256-degree
     * scale as timeOffset.
     */
    public static int angle;

    public static int bulletDirection;

    public static int bonusTotal;

    public static int bossHp;

    public static int animA;

    public static int bonusMark;

    public static int animC;

    public static int camSeedY;

    public static int animF;

    public static int paletteSize;

    public static int animH;

    public static int camTarget;

    public static boolean fadeActive3;

    public static int camSmoothX;

    public static int camSmoothY;

    public static int animFrame;

    public static int animStep;

    public static int boundMinX;

    public static int boundMaxX;

    public static int boundMinY;

    public static int boundMaxY;

    public static int animR;

    public static int baseCursor;

    public static int activeItem;

    /**
     * Aim angle in 1/256 degree; `>> 8` gives whole degrees, e.g. 34560 is 135 degrees.
     */
    public static int timeOffset;

    /**
     * Meter value that paintScreen maps onto 0–256 over the range 3072–10240 before passing it to
     * drawStage.
     */
    public static int animationLoop;

    public static int cacheCol;

    public static int cacheRow;

    public static int elapsedTime;

    public static int inputFlags;

    public static boolean doorOpen;

    public static int bonusScore;

    public static boolean hasBonus;

    public static boolean dialogOpen;

    public static boolean gameWon;

    public static boolean gameLost;

    /**
     * Current attract scene: -1 after resetGameState, 0–35 while the scenes play, 99 once they
     * end.
     */
    public static int currentScene;

    /**
     * Time spent in the current attract scene; loadScene zeroes it and updateGameplay moves on
     * after 3000.
     */
    public static int logSize;

    /**
     * True only for attract scenes that place an actor, which then gets simulated and drawn.
     */
    public static boolean logFlush;

    /**
     * Two string indices per attract scene, concatenated as its caption; -1 in the first slot
     * means the scene has no text.
     */
    public static int[] actorFrames;

    public static boolean exitRequested;

    public static int animPhase;

    public static int frameDelta;

    public static int nextEventTime;

    public static int accumulator;

    /**
     * Play state driven by changeScene. States 10 and 11 are aiming and looking around, 12 is the
     * shot in flight, 20–22 and 26–28 end with dialogs, and 29 is a timed pause.
     */
    public static int gameState;

    /**
     * The aim angle and meter saved when a shot starts (state 12), restored on the next state 9 or
     * 10; -1 means nothing is saved.
     */
    public static int savedWorldX;

    public static int cursorGridX;

    public static int ammoCount;

    public static int bombCount;

    public static int dragGridY;

    public static int gridWidth;

    public static int gridHeight;

    public static int gridCellSize;

    public static int gridOffset;

    public static boolean gridVisible;

    /**
     * Time of the last camera-sweep step. brushColor and brushX are the swept pixel position,
     * brushY picks the axis (0 moves x, 1 moves y), and eraseMode and scrollDirY are the
     * directions.
     */
    public static int brushSize;

    public static int brushColor;

    public static int brushX;

    public static int brushY;

    public static int eraseMode;

    public static int scrollDirY;

    /**
     * Eight-bit mask of which direction icons paintScreen shows around the player in state 27; 255
     * shows all of them.
     */
    public static short cueId;

    public static int cameraStartX;

    public static int cameraStartY;

    /**
     * Set when an end jingle starts, so that re-entering state 5 restarts the level music and then
     * clears it.
     */
    public static boolean fillRunning;

    /**
     * Slot chosen on entry; checkSaveChanged compares its level index with the current slot's to
     * set pendingExit.
     */
    public static int startSlot;

    /**
     * Per-level data, 108 ints per world and 18 per stage. Offset +1 is the number of levels in
     * the stage, and +3 + k*3 + 2 is level k's score threshold.
     */
    public static int[] levelTable;

    public static boolean pendingExit;

    public static int worldIndex;

    public static int stageIndex;

    public static int cellIndex;

    public static int hoverCell;

    public static boolean allCoinsLocal;

    public static boolean allNodesOk;

    public static boolean allNodesDone;

    public static int codeStep;

    public static boolean cheatUnlockAll;

    public static boolean initialized;

    /**
     * 切换到演示场景 state：布置镜头与角色位置，并排版该场景的文字。
     * @param state 场景编号，99 表示结束。
     */
    private static void loadScene(int state) {

      // Cleared first, so only the case groups that place an actor switch simulation on.
      logFlush = false;
            // Each lone case only frames the camera; the group after it reuses that framing and
            // adds an actor with fixed timings. Unlisted scenes, including 34 and 35, fall to
            // default at (240, 896) px, since 245760 / 1024 = 240.
            switch (state) {
                default:
                    setCameraPosition(245760, 917504, false);
                    break;
                case 0:
                case 1:
                    logFlush = true;
                    animationLoop = 0;
                    // Actor x starts at 16 px (16384) with a hashSeed-derived spread of under 32
                    // px (32768) added.
                    playerPos[0] = 16384 + hashSeed(state * 2 + 420) % 32768;
                    playerPos[1] = -65536 - hashSeed(state * 2 + 999) % 32768;
                    setCameraPosition(0, 0, true);
                    break;
                case 2:
                    setCameraPosition(409600, 49152, false);
                    break;
                case 3:
                case 4:
                    logFlush = true;
                    animationLoop = 10000;
                    // 16640 is 65 degrees in 1/256-degree units; the hash adds under 5000, about
                    // 19.5 degrees.
                    timeOffset = 16640 + hashSeed(state * 3 + 689) % 5000;
                    playerPos[0] = 196608;
                    playerPos[1] = 49152;
                    setCameraPosition(409600, 49152, false);
                    break;
                case 5:
                    setCameraPosition(573440, 229376, false);
                    break;
                case 6:
                case 7:
                case 8:
                case 9:
                    logFlush = true;
                    animationLoop = 5500;
                    // 26880 is 105 degrees; the other fixed angles are 265 degrees (67840) and 180
                    // degrees (46080).
                    timeOffset = 26880;
                    playerPos[0] = 212992;
                    playerPos[1] = 212992;
                    setCameraPosition(573440, 229376, false);
                    break;
                case 10:
                    setCameraPosition(0, 311296, false);
                    break;
                case 11:
                case 12:
                case 13:
                case 14:
                    logFlush = true;
                    animationLoop = 11000;
                    timeOffset = 67840 + hashSeed(state * 38 + 98) % 1280;
                    playerPos[0] = 163840;
                    playerPos[1] = 262144;
                    setCameraPosition(0, 311296, false);
                    break;
                case 15:
                    setCameraPosition(278528, 458752, false);
                    break;
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                    logFlush = true;
                    animationLoop = 0;
                    // A random value below 1024 moves x by less than one pixel.
                    playerPos[0] = 311296 + nextPositiveRandom() % 1024;
                    playerPos[1] = 294912;
                    setCameraPosition(278528, 458752, false);
                    break;
                case 22:
                    setCameraPosition(491520, 704512, false);
                    break;
                case 23:
                case 24:
                case 25:
                    logFlush = true;
                    animationLoop = 0;
                    playerPos[0] = 442368;
                    playerPos[1] = 524288;
                    setCameraPosition(491520, 704512, false);
                    break;
                case 26:
                    setCameraPosition(0, 655360, false);
                    break;
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                    logFlush = true;
                    animationLoop = 7000;
                    timeOffset = 46080;
                    playerPos[0] = 65536;
                    playerPos[1] = 786432;
                    setCameraPosition(0, 655360, false);
                    break;
                // The end state returns early, skipping the camera reset, the random angle and the
                // text layout below.
                case 99:
                    drawMenuLabel(91);
                    currentScene = state;
                    logSize = 0;
                    return;
            }
            resetCamera();
            // Random angle in [0, 92160), that is, anywhere in a full turn at 1/256 degree.
            angle = nextPositiveRandom() % 92160;
            String str1 = "";
            // Caption is the concatenation of the scene's two strings; it stays empty when the
            // first index is -1.
            if (actorFrames[state * 2] != -1) {
                str1 = new StringBuffer().append(str1).append(strings[actorFrames[state * 2]]).append(strings[actorFrames[state * 2 + 1]]).toString();
            }
            int i1 = 512;
            int i2 = 0;
            int i3 = 0;
            int i4 = 220;
            // Scene 35 gets a 1000-px tall box so its long text can be laid out and then scrolled
            // by renderFrame.
            int i5 = (state == 35 ? 1000 : 176);
            int i6 = 1;
            int i7 = 1;
            // Scenes before 24 pass 4 as the last numeric argument and later ones pass 8.
            int i8 = (state < 24 ? 4 : 8);
            boolean b1 = true;
            layoutTextBox(i1, str1, i2, i3, i4, i5, i6, i7, i8, b1);
      // Set after layout so updateGameplay's 3000-unit timer starts fresh for the new scene.
      currentScene = state;
      logSize = 0;
    }

    /**
     * 演示场景的逐帧逻辑更新。
     */
    private static void updateGameplay() {
        frameDelta = deltaTime;
        animPhase += frameDelta;
        logSize += frameDelta;
        accumulator += frameDelta;
        // Scenes advance one per 3000 units until 35, which is only left through the scroll-off
        // check below.
        if (logSize > 3000 && currentScene < 35) {
            loadScene(currentScene + 1);
        }
        // 最后一幕的文字滚出屏幕后结束
        if (176 - (176 * logSize >> 13) + (limit + 1) * getFontHeight(512) < 0 && currentScene == 35) {
            loadScene(99);
        }
        // Whole 25-unit steps only; the remainder carries to the next frame. The actor moves only
        // in scenes that set logFlush.
        while (accumulator > 25) {
            accumulator -= 25;
            if (logFlush) {
                updatePlayer();
                updateFrame(playerPos[2], playerPos[3]);
            }
            updateParticles();
        }
        smoothCamera();
        // Cleared every frame so a press is seen by at most one update.
        downHeld = false;
    }

    /**
     * 更新并绘制演示场景。
     */
    private static void renderFrame() {
        // After the sequence ends, only the cursor and a single soft key are drawn.
        if (currentScene == 99) {
            drawCursor();
            drawSoftKeys(-1, 6);
        } else {
            // Updates before drawing. Layer order is backdrop, the actor's back part, tiles, the
            // actor's front part, particles, then text.
            updateGameplay();
            drawRoadScene();
            if (logFlush) {
                renderScene(true, false);
            }
            drawMapTiles(camSmoothX >> 10, camSmoothY >> 10);
            if (logFlush) {
                renderScene(false, true);
            }
            drawParticles();
            textOffset = 0;
            graphics.setColor(16777215);
            if (currentScene == 35) {
                // Scene 35 draws its text at the same scrolling y that updateGameplay tests for
                // the end.
                drawDialogLines(512, 0, 176 - (176 * logSize >> 13), 0);
            } else {
                drawDialogLines(activeCount, cellWidth, cellHeight, dirX);
            }
        }
    }

    /**
     * 重置全局游戏状态，读取关卡表并载入最佳成绩。
     */
    private static void resetGameState() {
        // Loads shapes, trig tables and frame group 3; initNewGame swaps group 3 for 4 and
        // releaseResources swaps it back.
        fadeActive3 = false;
        doorOpen = false;
        loadShapes();
        codeStep = 0;
        currentScene = -1;
        cheatUnlockAll = false;
        initTrigTables();
        loadFrameGroup(3);
        worldIndex = 0;
        stageIndex = 0;
        cellIndex = 0;
        // Reads 1296 ints for levelTable and 568 shorts for shortTable; checkLevelCompletion and
        // the level code index into them.
        levelTable = readIntBlock(4, 0, 1296, (int[]) null);
        currentWorld = -1;
        animStepB = -1;
        shortTable = readShortBlock(0, 0, 568, (short[]) null);
        gridWidth = 0;
        gridHeight = 0;
        dialogOpen = false;
        gameLost = false;
        gridVisible = false;
        gameWon = false;
        // All eight bits set, so every direction icon shows until something narrows the mask.
        cueId = 255;
        // Best scores load here, after the tables, and initialized is set only once everything is
        // loaded.
        loadBestScores();
        initialized = true;
    }

    /**
     * 统计全部关卡的评级与最佳成绩，更新三个完成标志。
     */
    private static void checkLevelCompletion() {
        // Each flag starts true and is cleared by the first level that fails its test.
        allCoinsLocal = true;
        allNodesOk = true;
        allNodesDone = true;

        for (int i = 0; i < 3; i++) {
            // 第一个世界有 6 个阶段，其余 5 个
            for (int j = 0; j < (i == 0 ? 1 : 0) + 5; j++) {
                for (int k = 0; k < levelTable[i * 108 + j * 18 + 1]; k++) {
                    byte score = levelData2[4 + i * 6 * 5 + j * 5 + k];
                    if (score == 0) {
                        allCoinsLocal = false;
                    }
                    if (score < 2) {
                        allNodesOk = false;
                    }
                    // Best score must exceed the level threshold, and world 0 stage 0 is exempt.
                    // For world 1, stage 2, level 0 the threshold is at 108 + 36 + 3 + 2 = 149.
                    if (getBestScore(i, j, k) <= levelTable[i * 108 + j * 18 + 3 + k * 3 + 2] && (i != 0 || j != 0)) {
                        allNodesDone = false;
                    }
                }
            }
        }
    }

    /**
     * 进入关卡玩法前装载资源并初始化状态。
     */
    private static void initNewGame() {
        // Loads frame group 4, strings 3 and sound 2; releaseResources undoes the same steps in
        // reverse.
        unloadFrameGroup(3);
        loadFrameGroup(4);
        loadStrings(3);
        loadSound(2);
        playerPos = new int[14];
        initCameraBounds();
        loadTables();
        loadLevel(-1);
        allocTables();
        allocParticles();
        exitRequested = false;
        animPhase = 0;
        frameDelta = 0;
        nextEventTime = 0;
        hasBonus = false;
        // Starts aiming at 135 degrees (34560). The meter at 6656 maps to 128 of 256, since (6656
        // - 3072) * 256 / 7168 = 128.
        timeOffset = 34560;
        animationLoop = 6656;
        // -1 marks that no aim has been saved yet.
        savedWorldX = -1;
        cursorGridX = -1;
        camTarget = timeOffset;
        gameState = 0;
        // Zero makes the first state-5 entry run the opening camera sweep.
        bombCount = 0;
        prepareStage();
        // The camera starts on the stage start point, playerPos[6] and playerPos[7].
        setCameraPosition(playerPos[6], playerPos[7], true);
        fillRunning = false;
        // The slot is recorded now so checkSaveChanged can tell whether finishing play changed its
        // level.
        startSlot = pickSlot();
        hoverCell = cellIndex;
        // State 5 chains to 9 and then to 10 or 11, so play never stays in state 5.
        changeScene(5);
    }

    /**
     * 释放关卡玩法用到的资源。
     */
    private static void releaseResources() {
      // Mirrors initNewGame in reverse and restores frame group 3 for the menus.
      releaseLevel();
      releaseParticles();
      releaseTables2();
      clearAnimationData();
      releaseTables();
      playerPos = null;
      unloadSound(2);
      clearStrings(3);
      unloadFrameGroup(4);
      loadFrameGroup(3);
    }

    /**
     * 请求退出；若存档槽对应的关卡与进入时不同，同时标记 pendingExit。
     */
    private static void checkSaveChanged() {
        int slot = pickSlot();
        // pendingExit is only set when the level index differs; exitRequested is always set, which
        // makes stepFrame return false.
        if (getLevelIndex(startSlot) != getLevelIndex(slot)) {
            pendingExit = true;
        }
        exitRequested = true;
    }

    /**
     * @see #checkSaveChanged()
     */
    private static void recheckSaveState() {
        checkSaveChanged();
    }

    /**
     * 切换玩法状态。
     */
    private static void changeScene(int state) {
        // Keys are cleared on every transition so a held key does not carry into the new state.
        resetKeys();
        // The pause state sets only its end time; stepFrame moves to state 12 once gameTime passes
        // nextEventTime.
        if (state == 29) {
            gameState = state;
            nextEventTime = gameTime + 2500;
            return;
        }
        // State 26 keeps the accumulator and the timer running.
        if (state != 26) {
            accumulator = 0;
            nextEventTime = 0;
        }
        // Tests the state being left; leaving 22 sets bombCount so later state-5 entries skip the
        // sweep and go straight to aiming.
        if (gameState == 22) {
            bombCount = 1;
        }
        // Sets up through the recursive calls, which store gameState themselves, and returns
        // before the store at the end.
        if (state == 5) {
            initCameraBounds();
            dialogOpen = false;
            changeScene(9);
            if (bombCount == 0) {
                changeScene(11);
                // The first level plays track 8 and enters state 11 without the camera sweep.
                if (worldIndex == 0 && stageIndex == 0) {
                    playTrack(8, 1);
                    return;
                }
                playTrack(5 + worldIndex, 0);
                // `x * 16 / 16 >> 10 << 10` truncates the start point to a whole pixel before the
                // camera snaps there.
                setCameraPosition(playerPos[6] * 16 / 16 >> 10 << 10, playerPos[7] * 16 / 16 >> 10 << 10, true);
                // 开场时镜头在地图内来回扫视
                brushColor = camSmoothX >> 10;
                brushX = camSmoothY >> 10;
                brushY = 0;
                // The sweep heads toward the farther half of the map. With 16-px tiles and mapCols
                // 40 the midpoint is 320 px, so a start at x 100 moves right.
                eraseMode = brushColor < mapCols * 16 / 2 ? 1 : -1;
                scrollDirY = brushX < mapRows * 16 / 2 ? 1 : -1;
                brushSize = gameTime;
                gridVisible = true;
                return;
            }
            if (fillRunning) {
                playTrack(5 + worldIndex, 0);
                fillRunning = false;
            }
            return;
        }
        // Per-attempt reset: restores a saved aim, puts the player 1 px (1024) above the start,
        // sets direction from the angle, then enters aiming.
        if (state == 9) {
            inputFlags = 31;
            initLevel();
            updateAnimationTimes();
            clearParticles();
            if (savedWorldX != -1) {
                timeOffset = savedWorldX;
                animationLoop = cursorGridX;
                cursorGridX = -1;
                savedWorldX = -1;
            }
            camTarget = timeOffset;
            ammoCount = 1;
            dragGridY = 0;
            elapsedTime = 0;
            bonusScore = 0;
            cacheCol = -1;
            cacheRow = -1;
            hasBonus = false;
            playerPos[0] = playerPos[6];
            playerPos[1] = playerPos[7] - 1024;
            // For timeOffset 34560, (34560 >> 8) % 360 = 135, so the direction comes from the
            // table entries for 135 degrees.
            playerPos[2] = cosTable[(timeOffset >> 8) % 360] >> 6;
            playerPos[3] = cosTable2[(timeOffset >> 8) % 360] >> 6;
            changeScene(10);
            return;
        }
        if (state == 10) {
            // Stage graphic is anchored at the player, 3.5 px (3584) lower. The two timestamps
            // time the hints in paintScreen, and 110 and 88 are the screen centre.
            paletteSize = playerPos[0];
            animH = playerPos[1] + 3584;
            if (savedWorldX != -1) {
                timeOffset = savedWorldX;
                animationLoop = cursorGridX;
                cursorGridX = -1;
                savedWorldX = -1;
            }
            gridWidth = animPhase;
            gridCellSize = 110;
            gridOffset = 88;
            gridHeight = animPhase;
        }
        if (state == 11) {
            gridWidth = animPhase;
        }
        if (state == 12) {
            // Only the first shot saves the aim, so repeated shots restore the same angle and
            // meter.
            if (savedWorldX == -1) {
                savedWorldX = timeOffset;
                cursorGridX = animationLoop;
            }
            accumulator = 0;
            resetCamera();
            vibrate(150);
            dragGridY++;
        }
        if (state == 21) {
            showDialog(strings[133], 22);
            stopSound();
            fillRunning = true;
            playTrack(3, 1);
        }
        if (state == 20) {
            initLevelState();
            byte b = 1;
            // Rating is 1, or 2 when playerPos[12] reaches activeItem, and never below the stored
            // value; options and best score are both saved.
            if (playerPos[12] >= activeItem) {
                b = 2;
            }
            byte b2 = levelData2[4 + worldIndex * 6 * 5 + stageIndex * 5 + cellIndex];
            if (b2 > b) {
                b = b2;
            }
            levelData2[4 + worldIndex * 6 * 5 + stageIndex * 5 + cellIndex] = (byte) b;
            saveOptions();
            updateBestScore(worldIndex, stageIndex, cellIndex, playerPos[10]);
            saveBestScores();
            stopSound();
            fillRunning = true;
            playTrack(4, 1);
        }
        if (state == 22) {
            showDialog(strings[135], 5);
        }
        if (state == 26) {
            showDialog(strings[136], 5);
        }
        if (state == 28) {
            showDialog(strings[134], 22);
            stopSound();
            fillRunning = true;
            playTrack(3, 1);
        }
        // States 5 and 29 returned earlier; every other state is stored here.
        gameState = state;
    }

    /**
     * 玩法逐帧更新，按当前状态分发；返回 false 表示应退出。
     */
    private static boolean stepFrame() {
        // Set at the start of each call and cleared only when a dialog opens during a step.
        effectsOn = true;

      if (gridVisible)
      {
        // Sweep steps one pixel per 10 elapsed units, checked every 20 or more; a 35-unit gap
        // moves 3 px. At a bound it clamps, reverses direction and switches axis.
        if (gameTime - brushSize > 20) {
                int steps = (gameTime - brushSize) / 10;
                brushSize = gameTime;
          if (brushY == 0)
          {
                    brushColor += eraseMode * steps;
            if (eraseMode > 0)
            {
              if (brushColor >= (boundMaxX >> 10))
              {
                        brushColor = (boundMaxX >> 10) - 1;
                        brushY = (brushY + 1) & 0x01;
                        eraseMode = -eraseMode;
              }
            }
            else
            {
              if (brushColor <= ((boundMinX >> 10) - 1))
              {
                        brushColor = (boundMinX >> 10);
                        brushY = (brushY + 1) & 0x01;
                        eraseMode = -eraseMode;
              }
            }
          }
          else
          {
                    brushX += scrollDirY * steps;
            if (scrollDirY > 0)
            {
              if (brushX >= (boundMaxY >> 10))
              {
                        brushX = (boundMaxY >> 10) - 1;
                        brushY = (brushY + 1) & 0x01;
                        scrollDirY = -scrollDirY;
              }
            }
            else
            {
              if (brushX <= ((boundMinY >> 10) - 1))
              {
                        brushX = (boundMinY >> 10);
                        brushY = (brushY + 1) & 0x01;
                        scrollDirY = -scrollDirY;
              }
            }
          }

        }
        frameDelta = deltaTime;

                animPhase += frameDelta;
        // Pixel sweep position is shifted back to fixed point for the camera target.
        setCameraPosition(brushColor << 10, brushX << 10, false);
        smoothCamera();

        // While sweeping there is no scripted or player update.
        return !exitRequested;
      }

      if (gameLost)
      {
        updateSequence();
        return !exitRequested;
      }

      if (dialogOpen)
      {
        // Scaling by 1024 >> 10 leaves frameDelta equal to deltaTime.
        frameDelta = deltaTime * 1024 >> 10;
        smoothCamera();
        return !exitRequested;
      }

      if (gameState == 27)
      {
        return !exitRequested;
      }

      if (gameState == 29)
      {
        if (gameTime > nextEventTime)
        {
                    gameState = 12;
        }
        return !exitRequested;
      }

                frameDelta = deltaTime * 1024 >> 10;

                animPhase += frameDelta;
                nextEventTime += frameDelta;

      updateCameraInput();

            accumulator += frameDelta;
      // A cap of 125 allows at most five 25-unit steps per frame after a long stall.
      if (accumulator > 125)
      {
                accumulator = 125;
      }

      while (accumulator >= 25)
      {
                accumulator -= 25;
        if (gameState != 22)
        {
                    // The script is skipped in state 22.
                    runScript(baseCursor, -1);
        }
        // A dialog opened by the script or the player ends the frame at once, keeping the leftover
        // accumulator.
        if (dialogOpen)
        {
                    effectsOn = false;
          return !exitRequested;
        }

        if (gameState == 12)
        {
                    updatePlayer();
          if (dialogOpen)
          {
                        effectsOn = false;
            return !exitRequested;
          }

                    updateFrame(playerPos[2], playerPos[3]);
                    updateParticles();
        }

        // 显示的分数逐步追上实际分数
        if (bonusScore + 100 <= playerPos[10])
        {
                    bonusScore += 100;
        }
        else if (bonusScore + 10 <= playerPos[10])
        {
                    bonusScore += 10;
        }
        else if (bonusScore + 1 <= playerPos[10])
        {
                    bonusScore++;
        }
      }
      if (bonusScore > getBestScore(worldIndex, stageIndex, cellIndex))
      {
                hasBonus = true;
      }

      // State 11 leaves the camera alone, state 10 looks ahead along the aim, and other states
      // follow the player.
      if (gameState != 11)
      {
        if (gameState == 10)
        {
                    playerPos[2] = cosTable[(timeOffset >> 8) % 360] >> 6;
                    playerPos[3] = cosTable2[(timeOffset >> 8) % 360] >> 6;

                    // Half-view margin: with cameraOffsetX 0 it is (220 / 2 / 16 - 1) * 16 + 8 =
                    // 88 px. The lead is direction × 132 and is clamped to ±88 px; the y margin
                    // with offset 0 is 56 px.
                    int offsetX = playerPos[2] * (((((220 - cameraOffsetX) / 2 / 16 - 1) * 16 + 8) * 3) / 2);
                    int offsetY = playerPos[3] * (((((176 - cameraOffsetY) / 2 / 16 - 2) * 16 + 8) * 3) / 2);

                    if (offsetX < -(((((220 - cameraOffsetX) / 2 / 16 - 1) * 16 + 8)) << 10))
                    {
                        offsetX = -(((((220 - cameraOffsetX) / 2 / 16 - 1) * 16 + 8)) << 10);
                    }
                    else if (offsetX > (((((220 - cameraOffsetX) / 2 / 16 - 1) * 16 + 8)) << 10))
                    {
                        offsetX = (((((220 - cameraOffsetX) / 2 / 16 - 1) * 16 + 8)) << 10);
                    }
                    if (offsetY < -(((((176 - cameraOffsetY) / 2 / 16 - 2) * 16 + 8)) << 10))
                    {
                        offsetY = -(((((176 - cameraOffsetY) / 2 / 16 - 2) * 16 + 8)) << 10);
                    }
                    else if (offsetY > (((((176 - cameraOffsetY) / 2 / 16 - 2) * 16 + 8)) << 10))
                    {
                        offsetY = (((((176 - cameraOffsetY) / 2 / 16 - 2) * 16 + 8)) << 10);
                    }
                    // Aiming camera position is kept so the follow camera can ease away from it.
                    cameraStartX = (((playerPos[0] * 16) / 16) >> 10) << 10;
                    cameraStartY = (((playerPos[1] * 16) / 16) >> 10) << 10;
                    cameraStartX = cameraStartX + offsetX;
                    cameraStartY = cameraStartY + offsetY;
                    setCameraPosition(cameraStartX, cameraStartY, false);
        }
        else if ((playerPos[13] & 0x04) == 0)
        {
                    int targetX = (((playerPos[0] * 16) / 16) >> 10) << 10;
                    int targetY = (((playerPos[1] * 16) / 16) >> 10) << 10;
          // 前 40 步从瞄准时的镜头位置过渡到角色位置
          if (elapsedTime < 40)
          {
                        int remain = 40 - elapsedTime;
                        targetX = targetX * elapsedTime / 40 + cameraStartX * remain / 40;
                        targetY = targetY * elapsedTime / 40 + cameraStartY * remain / 40;
          }
                    setCameraPosition(targetX, targetY, true);
        }
      }
      smoothCamera();

      return !exitRequested;
    }

    /**
     * 绘制玩法画面、视窗边框与界面提示。
     */
    private static void paintScreen() {
        // Drawing is clipped to the viewport inside the border.
        setClipRect(cameraOffsetX, cameraOffsetY, 220 - cameraOffsetX, 176 - cameraOffsetY);
        drawSceneByMode();

        boolean splitLayers = false;
        // In the aiming states 10 and 11 the actor layers are not drawn at all.
        if (gameState != 10 && gameState != 11) {
            splitLayers = true;
        }
        if (splitLayers) {
            renderScene(true, false);
        }
        drawMapTiles(camSmoothX >> 10, camSmoothY >> 10);
        if (splitLayers) {
            renderScene(false, true);
        }
        if (gameState != 26 && gameState != 27) {
            // Converts world pixels to screen by subtracting the camera pixel and adding the
            // viewport centre; the angle is passed in whole degrees and the meter as 0–256.
            drawStage(((220 - cameraOffsetX) / 2 + ((((paletteSize * 16) / 16) >> 10) + cameraOffsetX)) - (camSmoothX >> 10), ((176 - cameraOffsetY) / 2 + ((((animH * 16) / 16) >> 10) + cameraOffsetY)) - (camSmoothY >> 10), camTarget >> 8, (animationLoop - 3072) * 256 / (10240 - 3072), true);
        }
        if (!dialogOpen && gameState != 27) {
            drawParticles();
        }
        // Clip is widened back to the full screen so the border and HUD can be drawn.
        setClipRect(0, 0, 220, 176);
        // 视窗外的边框
        graphics.setColor(8323088);
        // Fills only the strips outside the viewport, using bottomMargin, blinkTimer and animStepA
        // as strip sizes.
        if (viewTop > 0) {
            graphics.fillRect(0, 0, 220, viewTop);
        }
        if (viewBottom < 176) {
            graphics.fillRect(0, viewBottom, 220, bottomMargin);
        }
        if (viewLeft > 0) {
            graphics.fillRect(0, viewTop, viewLeft, blinkTimer);
        }
        if (viewRight < 220) {
            graphics.fillRect(viewRight, viewTop, animStepA, blinkTimer);
        }

        // No overlays or HUD are drawn during the camera sweep.
        if (!gridVisible) {
            if (gameLost) {
                paintScreen2();
            } else if (dialogOpen) {
                drawTransitionPanel();
            }

            if (!dialogOpen && !gameLost) {
                // Floating number at world point (bonusMark, animC), shown only while animC is
                // positive.
                if (gameState == 12 && animC > 0) {
                    graphics.setColor(16768256);
                    drawText(1040, new StringBuffer().append(camSeedY).toString(), (220 - cameraOffsetX) / 2 + (((bonusMark * 16) / 16 >> 10) + cameraOffsetX - (camSmoothX >> 10)), (176 - cameraOffsetY) / 2 + (((animC * 16) / 16 >> 10) + cameraOffsetY - (camSmoothY >> 10)), 17);
                }
                drawHud();
            }
        }
        if (!dialogOpen && !gameLost) {
            if (gameState == 10) {
                // The left soft key appears only while bit 8 of inputFlags is set, and state 9
                // sets 31, which includes it.
                drawSoftKeys((inputFlags & 8) != 0 ? 138 : -1, 139);
                graphics.setColor(16768256);
                textOffset = 0;
                if (animPhase - gridWidth < 1500) {
                    drawText(1024, strings[143], 110, 88 - (getFontHeight(1024) / 2), 17);
                }
                // 第一关的操作提示
                if (worldIndex == 0 && stageIndex == 0 && animPhase - gridWidth > 1500 && animPhase - gridHeight < 3400) {
                    if (((animPhase - gridHeight - 3400) / 500 & 1) == 0) {
                        drawIconByIndex(1, gridCellSize, gridOffset - 22);
                        drawIconByIndex(3, gridCellSize - 22, gridOffset);
                        drawIconByIndex(4, gridCellSize + 22, gridOffset);
                        drawIconByIndex(6, gridCellSize, gridOffset + 22);
                    } else {
                        drawIconByIndex(8, gridCellSize, gridOffset);
                    }
                }
            } else if (gameState == 11) {
                drawSoftKeys((inputFlags & 8) != 0 ? 137 : -1, 139);
                if (animPhase - gridWidth < 1500) {
                    graphics.setColor(16768256);
                    textOffset = 0;
                    drawText(1024, strings[144], 110, 88 - (getFontHeight(1024) / 2), 17);
                }
            } else if (gameState == 27 && (gameTime / 500 & 1) == 0) {
                // 角色周围 8 个方向的图标，按 cueId 的位显示
                int iconX = ((220 - cameraOffsetX) / 2 + (((((playerPos[0] * 16) / 16) >> 10) + cameraOffsetX) - (camSmoothX >> 10))) - 29;
                int iconY = ((176 - cameraOffsetY) / 2 + (((((playerPos[1] * 16) / 16) >> 10) + cameraOffsetY) - (camSmoothY >> 10))) - 29;
                graphics.setColor(16768256);
                textOffset = 0;
                if ((cueId & 1) != 0) {
                    drawIconByIndex(0, iconX, iconY);
                }
                iconX += 29;
                if ((cueId & 2) != 0) {
                    drawIconByIndex(1, iconX, iconY);
                }
                iconX += 29;
                if ((cueId & 4) != 0) {
                    drawIconByIndex(2, iconX, iconY);
                }
                iconY += 29;
                if ((cueId & 16) != 0) {
                    drawIconByIndex(4, iconX, iconY);
                }
                iconY += 29;
                if ((cueId & 128) != 0) {
                    drawIconByIndex(7, iconX, iconY);
                }
                iconX -= 29;
                if ((cueId & 64) != 0) {
                    drawIconByIndex(6, iconX, iconY);
                }
                iconX -= 29;
                if ((cueId & 32) != 0) {
                    drawIconByIndex(5, iconX, iconY);
                }
                iconY -= 29;
                if ((cueId & 8) != 0) {
                    drawIconByIndex(3, iconX, iconY);
                }
            } else {
                drawSoftKeys(-1, -1);
            }
        }
        if (gridVisible) {
            drawSoftKeys(142, 139);
        }
    }

    /**
     * 两个 RGB 颜色线性混合。
     * @param colorA 颜色之一。
     * @param colorB 颜色之二。
     * @param weight colorB 的权重（0-256，256=完全使用 colorB）。
     * @return 混合后的 RGB 颜色。
     */
    private static int blendColor(int colorA, int colorB, int weight) {
        // Red and blue are mixed together under mask 0xff00ff and green alone, and each sum is
        // then shifted right by 8. With weight 128, 0xFF0000 and 0x0000FF give 0x7F007F.
        return ((((colorA & 0xff00ff) * (256 - weight) + (colorB & 0xff00ff) * weight) & ~0xff00ff) | (((colorA & 0xff00) * (256 - weight) + (colorB & 0xff00) * weight) & 0xff0000)) >> 8;
    }

}
