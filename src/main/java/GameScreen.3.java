/*
 * Runs the game's worker thread, a paint handshake with the UI thread, and a table-driven options
 * menu, all on static state shared by every method. run() loads resources and initialises, then
 * loops: flushDirty dispatches queued key events, stepFrame advances play or prepareFrame advances
 * the menu, and requestPaint asks for one paint and spins until paint() reports it done. The menu
 * is a stack of screen ids in choiceCounts with saved cursors in itemAmounts, indexed by cameraX2.
 * Screens and entries are read from frameIndexTable: offset 721 maps a screen id to its record at
 * 613, and offset 743 holds four-short command records.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas
        implements Runnable {
 
    public static int[] pixels;
    public static int frameCounter;
    public static int dataOffset;
    /**
     * ASCII bytes of the PNG chunk type names.
     */
    public static final byte[] TRNS_CHUNK = "tRNS".getBytes();
    public static final byte[] IEND_CHUNK = "IEND".getBytes();
    public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
    public static byte[] readBuffer = new byte[4096];
    public static byte[] imageBuffer = new byte[9336];
    /**
     * Number of valid bytes in imageBuffer.
     */
    public static int bufferLength;
    public static byte[] decodeBuffer = new byte[9336];
    /**
     * images and imageInfo have one slot per image id, sized alike so an id indexes both.
     */
    public static Image[] images = new Image[517];
    public static int[] imageInfo = new int[517];
    public static boolean[] imageFlags;
    public static int resourceCount;
    public static byte[][] resourceData;
    public static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String event, Object data) {}
    };
    public static boolean soundFlag = false;
    public static int textOffset;
    public static int lastKey = -1;
    public static int previousKey = -1;
    /**
     * offsetX and offsetY start at zero, and screenWidth and screenHeight default to 220 by 176,
     * the same size the drawing code below hard-codes.
     */
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static int screenWidth = 220;
    public static int screenHeight = 176;
    public static int frameTimePrev;
    public static int frameTime;
    public static int frameStep;
    public static int frameElapsed;
    public static boolean blinkState;
    public static int lastBlinkTime;
    public static int animTick;
    public static int animFrame;
    public static int screenX;
    public static int screenY;
    public static int scrollOffset;
    public static byte[] levelData2;
    public static short[] frameIndexTable;
    public static boolean initialized2;
    public static boolean initDone;
    public static byte musicTrack;
    public static boolean needsRedraw;
    /**
     * Up to 20 key events are queued here by id (dirtyIds) and press/release (keyPressed), with
     * pendingAction as the queue length; dirtyFlags keeps the held state for each of 110 ids.
     */
    public static int keyMask;
    public static String[] strings = new String[274];
    public static int[] dirtyIds = new int[20];
    public static boolean[] dirtyFlags = new boolean[110];
    public static boolean[] keyPressed = new boolean[20];
    public static int pendingAction = 0;
    public static boolean fadeActive2;
    public static Graphics graphics;
    /**
     * gameOver and levelCleared form the paint handshake: requestPaint sets gameOver, and paint
     * clears it and sets levelCleared once drawing has finished.
     */
    public static boolean gameOver = false;
    public static boolean levelCleared;
    public static boolean battleActive;
    public static boolean isRunning;
    public static boolean menuActive;
    public static boolean hidden;
    public static boolean effectsOn;
    public static GameApp gameApp;
    public static Thread gameThread;
    public static GameScreen instance;
    /**
     * Timestamp in milliseconds, truncated to int, that run() checks before blocking on inputLock.
     */
    public static int cameraX;
    /**
     * run() waits on this monitor for up to 10 seconds while the menu sits idle.
     */
    public static Object inputLock = new Object();
    public static boolean downHeld;
    public static boolean cutsceneActive;
    public static boolean autoKeyEnabled;
    public static boolean autoKeyDone;
    public static boolean autoSave;
    public static boolean menuReady;
    public static int dialogId;
    public static String dialogText;
    /**
     * Menu stack: choiceCounts holds the screen id at each depth, and itemAmounts holds the cursor
     * saved when a deeper screen was pushed.
     */
    public static int[] choiceCounts = new int[9];
    public static int[] itemAmounts = new int[9];
    /**
     * Command ids of the entries visible on the current list screen; attackPower is how many are
     * filled.
     */
    public static int[] questTable = new int[30];
    /**
     * Current menu depth; -1 means the stack is empty.
     */
    public static int cameraX2;
    /**
     * activeIndex is the cursor into questTable, level is the first row drawn, and enemyCount2 is
     * the number of rows that fit on one page.
     */
    public static int activeIndex;
    public static int attackPower;
    /**
     * Kind of the current screen, read from its record: 0 is a list, 5 is a list drawn by
     * drawMenuRow, 1 is scrolling text and 2 is a screen handled by drawScreen and
     * handleScreenKey.
     */
    public static int defense;
    public static int selectedItem;
    public static int level;
    public static int experience;
    public static int coinCount;
    public static int enemyCount;
    public static int enemyCount2;
    public static int cursorY;
    public static int hitCount;
    public static int hudTimer;
    /**
     * Dialog paging: hitCount is the page shown, pageCount the number of pages, and hudTimer the
     * step per page or per scroll.
     */
    public static int pageCount;
    public static int limit;
    public static String[] textCache = new String[150];
    public static int defaultFont;
    public static int cameraX4;
    public static int cameraY2;
    public static String currentText;
    public static int introStep;
    public static int introFrame;
    public static int introPosition;
    public static int gameMode;
    public static int newGameStage;
    public static int releaseStage;
    public static int flagMask;
    public static int transitionStep;

    /**
     * Replays every queued event in arrival order. A press sets the held flag and goes to
     * handleKey in the menu or handleKeyInput in play; a release only clears the flag. The queue
     * is emptied at the end.
     */
    private static void flushDirty() {
        for (int index = 0; index < pendingAction; index++) {
            int id = dirtyIds[index];
            if (keyPressed[index]) {
                dirtyFlags[id] = true;
                if (!isRunning) {
                    handleKey(id);
                } else {
                    handleKeyInput(id);
                }
            } else if (dirtyFlags[id]) {
                dirtyFlags[id] = false;
            }
        }
        pendingAction = 0;
    }

    // Codes of 65536 and above pack a count in the high 16 bits and a table offset in the low 16 bits.
    private static boolean isDirty(int id) {
        if (id < 65536) {
            return dirtyFlags[id];
        }
        // Example: code 131085 is 2 << 16 | 13, so this checks the flags of the ids stored at
        // frameIndexTable[13] and [14].
        for (int i = 0; i < (id >> 16); i++) {
            if (dirtyFlags[frameIndexTable[(id & 0xFFFF) + i]]) {
                return true;
            }
        }
        return false;
    }

    // Codes of 65536 and above pack a count in the high 16 bits and a table offset in the low 16 bits.
    private static boolean isKeyPressed(int key, int code) {
        if (code < 65536) {
            return key == code;
        }
        // Example: code 131087 is 2 << 16 | 15, so this matches a key equal to frameIndexTable[15]
        // or [16]; codes below 65536 such as 43 are compared directly.
        for (int i = 0; i < (code >> 16); i++) {
            if (frameIndexTable[(code & 0xFFFF) + i] == key) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears levelCleared before asking for the paint, so a waiter sees it become true only after
     * this paint has run; serviceRepaints blocks until the paint is delivered.
     */
    private void requestPaint() {
        levelCleared = false;
        gameOver = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics graphics) {
        // Paints the system requests on its own find gameOver false and draw nothing, so only
        // requests made through requestPaint reach drawLoading.
        lastKey = -1;
        if (!gameOver) {
            return;
        }
        gameOver = false;
        GameScreen.graphics = graphics;
        drawLoading();
        levelCleared = true;
    }

    /**
     * Does nothing while an earlier paint is still pending, so two paints are never requested at
     * once; otherwise yields until paint() sets levelCleared.
     */
    private static void waitForPaint() {
        if (!levelCleared) {
            return;
        }
        effectsOn = false;
        menuActive = true;
        instance.requestPaint();
        do {
            try {
                Thread.yield();
            } catch (Exception e) {}
        } while (!levelCleared);
        menuActive = false;
    }

    /**
     * Runs only once: initialized2 guards it, and run() clears that flag just before calling it.
     * The flag is set after the strings load and before frame group 0 loads.
     */
    private static void initGame2() {
        if (initialized2) {
            return;
        }
        initTiming();
        loadOptions();
        resetState();
        resetGameState();
        loadStrings(0);
        initialized2 = true;
        loadFrameGroup(0);
        initDone = true;
    }

    /**
     * Each time the loop checks that gameThread is null it gives shutdown() a chance to end the
     * thread between steps without finishing the frame.
     */
    public final void run() {
        initialized2 = false;
        levelCleared = true;
        loadResourceTable();
        initGame2();
        battleActive = false;
        isRunning = false;
        menuActive = false;
        effectsOn = false;
        needsRedraw = false;
        hidden = false;
        refreshMenu();
        resetKeys();
        while (true) {
            if (gameThread == null) {
                return;
            }
            downHeld = false;
            // While the screen is hidden, this polls every 100 ms and does no game work.
            while (hidden) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {}
                if (gameThread == null) {
                    return;
                }
            }
            updateTiming();
            flushDirty();
            if (gameThread == null) {
                return;
            }
            if (isRunning) {
                // When stepFrame returns false, play ends: resources are released and the menu is
                // rebuilt from scratch with battleActive false.
                if (!stepFrame()) {
                    if (gameThread == null) {
                        return;
                    }
                    releaseResources();
                    resetTiming();
                    battleActive = false;
                    isRunning = false;
                    effectsOn = false;
                    refreshMenu();
                    resetKeys();
                }
            } else if (!prepareFrame()) {
                if (gameThread == null) {
                    return;
                }
                effectsOn = false;
                isRunning = true;
                // The first entry starts a new game and drops the menu's frame group 2, strings
                // and sound. Later entries resume play and lay out any pending currentText again.
                if (!battleActive) {
                    clearDialog();
                    resetTiming();
                    battleActive = true;
                    initNewGame();
                } else if (currentText != null) {
                    layoutDialogText(defaultFont, currentText, cameraX4, cameraY2, false);
                }
                resetKeys();
            }
            if (gameThread == null) {
                return;
            }
            if (effectsOn) {
                instance.requestPaint();
                // fadeActive2 is cleared before each yield, so if another thread sets it during
                // the yield the wait repeats even after the paint has finished.
                do {
                    fadeActive2 = false;
                    try {
                        Thread.yield();
                    } catch (Exception e) {}
                } while (!levelCleared || fadeActive2);
                effectsOn = false;
            } else {
                if (gameThread == null) {
                    return;
                }
                try {
                    Thread.yield();
                } catch (Exception e) {}
            }
            // downHeld is cleared at the top of every pass and is set only by paintScreen on its
            // list path, so the thread blocks only on an idle menu, and only when more than 10
            // seconds have passed since the timestamp in cameraX.
            boolean wantWait = !isRunning & downHeld;
            boolean timeOk = false;
            if ((cameraX + 10000) < (int)System.currentTimeMillis()) {
                timeOk = true;
            }
            if (wantWait & timeOk) {
                synchronized (inputLock) {
                    try {
                        inputLock.wait(10000L);
                    } catch (Exception e) {
                        cameraX = (int)System.currentTimeMillis();
                    }
                }
            }
        }
    }

    /**
     * gameThread is cleared first so the loop stops at its next check before the sound is stopped
     * and the options are saved.
     */
    public static void shutdown() {
        gameThread = null;
        stopSound();
        saveOptions();
    }

    private static void closeMenu() {
        gameApp.quit();
    }

    private static void resetMenu() {
        stopSound();
        isRunning = false;
        refreshMenu();
    }

    /**
     * The -1 values mean "none": refreshMenu pushes no extra screen for experience or coinCount
     * while they hold -1.
     */
    private static void resetState() {
        autoKeyEnabled = true;
        experience = -1;
        autoSave = false;
        menuReady = false;
        selectedItem = -1;
        coinCount = -1;
        cursorY = -1;
        autoKeyDone = false;
    }

    private static void refreshMenu() {
        // While the intro is active, its assets (group 1, strings 1, sound 0) are loaded, option 0
        // is cleared, and command 7 goes through triggerAction, which may open its dialog.
        if (autoKeyEnabled) {
            loadFrameGroup(1);
            loadStrings(1);
            loadSound(0);
            levelData2[0] = 0;
            triggerAction(7);
            return;
        }
        // Rows per page is the space between the header and the soft-key line, divided by the row
        // height. Example: if both font heights were 16 and defense is 0, (175 - 16 - 57) / 16 = 6
        // rows.
        enemyCount2 = ((175 - getFontHeight(0)) - (4 + (defense != 1 ? 53 : 8 + getFontHeight(0)))) / getFontHeight(1024);
        cutsceneActive = false;
        resetMenuDepth();
        // In play, the menu opens on the screen held in coinCount, or on screen 2 if none is held,
        // and sound stops.
        if (battleActive) {
            if (coinCount != -1) {
                pushMenu(coinCount);
                coinCount = -1;
            } else {
                pushMenu(2);
            }
            stopSound();
            return;
        }
        loadFrameGroup(2);
        loadStrings(2);
        loadSound(1);
        // resetFlags runs only the first time the main menu is built, because menuReady stays true
        // afterwards.
        if (!menuReady) {
            resetFlags();
            menuReady = true;
        }
        pushMenu(0);
        if (experience != -1) {
            pushMenu(experience);
            experience = -1;
        }
    }

    /**
     * Releases what the main-menu branch of refreshMenu loaded; run() calls it before starting a
     * new game.
     */
    private static void clearDialog() {
        unloadFrameGroup(2);
        clearStrings(2);
        unloadSound(1);
        dialogText = null;
    }

    /**
     * Called once per loop pass while not in play. It returns true to stay in the menu and sets
     * effectsOn so a paint follows.
     */
    private static boolean prepareFrame() {
        if (autoKeyEnabled) {
            if (!autoKeyDone) {
                // initGameState runs once per intro, guarded by autoSave. updatePhysics runs each
                // pass unless the confirmation dialog is open.
                if (!autoSave) {
                    initGameState();
                    autoSave = true;
                }
                updatePhysics();
            }
            effectsOn = true;
            return true;
        }
        if (cutsceneActive) {
            return false;
        }
        // Scrolls so the cursor stays on screen. Example: with 6 rows, level 0 and activeIndex 8,
        // level rises to 3, because 3 + 6 is the first sum above 8.
        while (level > activeIndex) {
            level--;
        }
        while (level + enemyCount2 <= activeIndex) {
            level++;
        }
        // cursorY is the pixel row of the highlighted entry on list screens and -1 where there is
        // none.
        if (defense != 0 && defense != 5) {
            cursorY = -1;
        } else {
            int lineSpace = getFontHeight(1024);
            if (defense == 5) {
                lineSpace = getLineSpacing2();
            }
            cursorY = 4 + (defense != 1 ? 53 : 8 + getFontHeight(0)) + (activeIndex - level) * lineSpace;
        }
        if (autoKeyDone) {
            cursorY = -1;
        }
        effectsOn = true;
        return true;
    }

    /**
     * Entries whose record field 1 is 1 need confirmation. The first call opens a dialog naming
     * the entry and returns false to hold the action; while the dialog is open it returns true so
     * that the confirm path can run the entry.
     */
    private static boolean triggerAction(int actionIndex) {
        short type = frameIndexTable[743 + ((actionIndex * 4) + 1)];
        if (!autoKeyDone && type == 1) {
            autoKeyDone = true;
            dialogId = actionIndex;
            // Substitutes the entry's label, taken from record field 3, into the dialog template
            // strings[4].
            dialogText = replaceParam(strings[4], strings[frameIndexTable[743 + ((actionIndex * 4) + 3)]], 1);
            layoutDialogText(1024, dialogText, 208, (175 - getFontHeight(0)) - (4 + (defense != 1 ? 53 : 8 + getFontHeight(0))), false);
            hitCount = 0;
            return false;
        }
        return true;
    }

    /**
     * mode is 1 for select and 2 or 3 for the two side keys. Record field 0 selects the behaviour
     * and field 1 is its parameter.
     */
    private static void runCommand(int index, int mode) {
        short type = frameIndexTable[743 + (index * 4)];
        short param = frameIndexTable[743 + ((index * 4) + 1)];
        if (type == 1 && mode == 1) {
            pushMenu(param);
        }
        if (type == 4 && mode == 1) {
            // Toggles option param between 0 and 1 and saves. Toggling option 0 always stops the
            // sound, and switching option 1 on vibrates for 150 ms.
            levelData2[param] = (byte)(1 - levelData2[param]);
            saveOptions();
            if (param == 0) {
                stopSound();
            }
            if (param == 1 && levelData2[1] != 0) {
                vibrate(150);
            }
        }
        if (type == 5) {
            if (mode == 1) {
                adjustVolume(param, 100);
            }
            if (mode == 2) {
                adjustVolume(param, 1);
            }
            if (mode == 3) {
                adjustVolume(param, -1);
            }
            // After a slider change, a zero value in option 0 stops the sound; the options are
            // saved for every mode.
            if (param == 0 && levelData2[param] == 0) {
                stopSound();
            }
            saveOptions();
        }
        // Types 2 and 3 pass through triggerAction first, so an entry that needs confirmation runs
        // only from the dialog's confirm path.
        if (type == 2 && mode == 1 && triggerAction(index)) {
            runSpecial(index);
        }
        if (type == 3 && mode == 1 && triggerAction(index)) {
            handleCommand(index);
        }
    }

    /**
     * Fixed actions by command id. Id 9 sets cutsceneActive, which makes prepareFrame start or
     * resume play; id 5 quits; id 11 goes up one menu level.
     */
    private static void runSpecial(int id) {
        if (id == 9) {
            cutsceneActive = true;
        }
        if (id == 5) {
            closeMenu();
        }
        if (id == 11) {
            popMenu();
        }
        if (id == 12) {
            // Re-runs the held entry while autoKeyDone is still true, so triggerAction lets it
            // through this time; the dialog is closed only afterwards.
            runCommand(dialogId, 1);
            autoKeyDone = false;
        }
        if (id == 13) {
            autoKeyDone = false;
        }
        if (id == 7) {
            // Copies musicTrack into option 2 (or 64 when it is zero), sets option 0 and applies
            // the volume.
            levelData2[2] = musicTrack;
            if (levelData2[2] == 0) {
                levelData2[2] = 64;
            }
            levelData2[0] = 1;
            setVolume(levelData2[2]);
        }
    }

    private static void handleKey(int key) {
        // While the dialog is open, keys only confirm, cancel or page through it, with hitCount
        // kept within 0 to pageCount - 1.
        if (autoKeyDone) {
            if (isKeyPressed(key, 196625)) {
                runCommand(12, 1);
            }
            if (isKeyPressed(key, 43)) {
                runCommand(13, 1);
            }
            if (isKeyPressed(key, 131085) && --hitCount < 0) {
                hitCount = 0;
            }
            if (isKeyPressed(key, 131087) && ++hitCount >= pageCount - 1) {
                hitCount = pageCount - 1;
            }
            return;
        }
        if (autoKeyEnabled) {
            // The intro ignores keys until its state has been initialised; it then unloads the
            // intro assets and builds the menu.
            if (autoSave && isKeyPressed(key, 262166)) {
                autoKeyEnabled = false;
                unloadFrameGroup(1);
                clearStrings(1);
                unloadSound(0);
                refreshMenu();
                resetKeys();
            }
            return;
        }
        int offset;
        switch (defense) {
            case 0:
            case 5:
                offset = 0;
                if (isKeyPressed(key, 131085)) {
                    offset = -1;
                }
                if (isKeyPressed(key, 131087)) {
                    offset = 1;
                }
                // Moves with wrap-around and keeps stepping the same way until it lands on an
                // entry whose record field 2 is 0, so greyed entries are skipped. blinkState is
                // reset so the scroll indicator shows at once.
                while (offset != 0) {
                    blinkState = true;
                    lastBlinkTime = frameTime;
                    activeIndex += offset;
                    if (activeIndex < 0) {
                        activeIndex = attackPower - 1;
                    }
                    if (activeIndex >= attackPower) {
                        activeIndex = 0;
                    }
                    short type;
                    if ((type = frameIndexTable[743 + ((questTable[activeIndex] * 4) + 2)]) == 0) {
                        offset = 0;
                    }
                }
                int selected = questTable[activeIndex];
                if (isKeyPressed(key, 196625) || isKeyPressed(key, 131098) || isKeyPressed(key, 131100)) {
                    int mode = 1;
                    if (!isKeyPressed(key, 196625)) {
                        if (isKeyPressed(key, 131098)) {
                            mode = 2;
                        } else if (isKeyPressed(key, 131100)) {
                            mode = 3;
                        }
                    }
                    runCommand(selected, mode);
                }
                break;
            case 1:
                if (isKeyPressed(key, 131087)) {
                    // Scrolls the text by hudTimer per key and keeps the offset within 0 to limit.
                    enemyCount += hudTimer;
                }
                if (isKeyPressed(key, 131085)) {
                    enemyCount -= hudTimer;
                }
                if (enemyCount > limit) {
                    enemyCount = limit;
                }
                if (enemyCount < 0) {
                    enemyCount = 0;
                }
                break;
            case 2:
                // Returns without reaching the back-key handling below, so screens of this kind
                // handle every key in handleScreenKey.
                handleScreenKey(key, choiceCounts[cameraX2]);
                if (isKeyPressed(key, 131085) || isKeyPressed(key, 131087)) {
                    blinkState = true;
                    lastBlinkTime = frameTime;
                }
                return;
        }
        // Back at depth 0 resumes play (9) or quits from the main menu (5); deeper, it pops one
        // level (11).
        if (isKeyPressed(key, 43)) {
            if (cameraX2 == 0) {
                if (battleActive) {
                    runCommand(9, 1);
                } else {
                    runCommand(5, 1);
                }
                return;
            }
            runCommand(11, 1);
        }
    }

    private static void resetMenuDepth() {
        cameraX2 = -1;
    }

    /**
     * Rebuilds the top screen from its record at 613 + frameIndexTable[721 + id]: slot 0 is the
     * kind, slot 1 the title string, slot 2 the entry count and slots 3 onward the entries.
     */
    private static void enterMenuItem() {
        int item = choiceCounts[cameraX2];
        short s1 = frameIndexTable[721 + item];
        defense = frameIndexTable[613 + s1];
        selectedItem = frameIndexTable[613 + (s1 + 1)];
        attackPower = 0;
        level = 0;
        if (defense == 5) {
            enemyCount2 = ((175 - getFontHeight(0)) - (4 + (defense != 1 ? 53 : 8 + getFontHeight(0)))) / getLineSpacing2();
        } else {
            enemyCount2 = ((175 - getFontHeight(0)) - (4 + (defense != 1 ? 53 : 8 + getFontHeight(0)))) / getFontHeight(1024);
        }
        if (defense == 0 || defense == 5) {
            int best = -1;
            // Entries of -1 or with record field 2 equal to 2 are left out of questTable; best is
            // the first remaining entry with field 2 equal to 0.
            for (int i3 = 3; i3 < frameIndexTable[613 + (s1 + 2)] + 3; i3++) {
                short s2;
                if ((s2 = frameIndexTable[613 + (s1 + i3)]) != -1 && frameIndexTable[743 + (s2 * 4 + 2)] != 2) {
                    questTable[attackPower] = s2;
                    if (best == -1 && frameIndexTable[743 + (s2 * 4 + 2)] == 0) {
                        best = attackPower;
                    }
                    attackPower++;
                }
            }
            if (frameIndexTable[743 + ((activeIndex * 4) + 2)] != 0 && best > -1) {
                activeIndex = best;
            }
        } else if (defense == 1) {
            String text = "";
            short s3 = frameIndexTable[613 + (s1 + 2)];
            short s4 = frameIndexTable[613 + (s1 + 3)];
            // A text screen uses its first entry as a string index only when the count is 1;
            // screen id 3 appends strings[58] after a blank line.
            if (s3 == 1) {
                text = strings[s4];
                if (item == 3) {
                    text += "\n\n" + strings[58];
                }
            }
            layoutDialogText(1024, text, 208, (175 - getFontHeight(0)) - (4 + (defense != 1 ? 53 : 8 + getFontHeight(0))), false);
            enemyCount = 0;
            attackPower++;
        } else if (defense == 2) {
            onStateChange(item);
        }
        handleState(item);
    }

    /**
     * Saves the cursor of the current level before going deeper; from an empty stack (-1) nothing
     * is saved and the first screen lands at depth 0.
     */
    private static void pushMenu(int item) {
        if (cameraX2 >= 0) {
            itemAmounts[cameraX2] = activeIndex;
        }
        choiceCounts[++cameraX2] = item;
        activeIndex = 0;
        enterMenuItem();
    }

    /**
     * Restores the cursor saved when the popped level was entered, then rebuilds that screen.
     */
    private static void popMenu() {
        activeIndex = itemAmounts[--cameraX2];
        enterMenuItem();
    }

    /**
     * Returns the position of value among an id's screen entries, or -1 if it is not there.
     */
    private static int findItemIndex(int item, int value) {
        short s1 = frameIndexTable[721 + item];
        for (int i3 = 0; i3 < frameIndexTable[613 + (s1 + 2)]; i3++) {
            if (frameIndexTable[613 + ((s1 + 3) + i3)] == value) {
                return i3;
            }
        }
        return -1;
    }

    private static void drawArrows(boolean showUp, boolean showDown) {
        if (needsRedraw) {
            return;
        }
        // Arrow half-size is (fontHeight + 1) >> 1. Example: font height 16 gives 8, with the
        // arrows meeting near y 168.
        int i = (176 - (175 - getFontHeight(1024))) >> 1;
        int baseY = 176 - i;
        int half = i;
        graphics.setColor(0);
        if (showUp) {
            fillTriangle(110 - half, baseY - 1, 110, baseY - i - 1, 110 + half, baseY - 1);
        }
        if (showDown) {
            fillTriangle(110 - half, baseY + 1, 110, baseY + i + 1, 110 + half, baseY + 1);
        }
        // White copies drawn one pixel right and one pixel up over the black ones leave a black
        // shadow.
        baseY--;
        graphics.setColor(16777215);
        if (showUp) {
            fillTriangle(111 - half, baseY - 1, 111, baseY - i - 1, 111 + half, baseY - 1);
        }
        if (showDown) {
            fillTriangle(111 - half, baseY + 1, 111, baseY + i + 1, 111 + half, baseY + 1);
        }
    }

    private static void drawScrollIndicator(boolean showLeft, boolean showRight, int width, int y) {
        if (needsRedraw) {
            return;
        }
        // Points the triangles outward from the sides of a span of the given width centred at x
        // 110. ext is made odd. Example: h 8 gives ext 9.
        int cy = y + (getFontHeight(1024) >> 1);
        int h = getFontHeight(1024) >> 1;
        int half = width >> 1;
        int x1 = 110 - half;
        int x2 = 110 + half;
        int ext = (h & 1) != 0 ? h : h + 1;
        int flag = 0;
        // When a triangle would leave the 220-pixel screen it is pulled inside, and it is then
        // drawn only while blinkState is on. Example: width 210 gives x1 5, and 5 - 9 < 0, so x1
        // becomes 9.
        if (x1 - ext < 0) {
            x1 = ext;
            flag = 1;
        }
        if (x2 + ext >= 220) {
            x2 = 220 - ext;
            flag = 1;
        }
        if (flag == 0 || blinkState) {
            graphics.setColor(16777215);
            if (showLeft) {
                fillTriangle(x1 - 1, cy - h, x1 - ext, cy, x1 - 1, cy + h);
            }
            if (showRight) {
                fillTriangle(x2 + 1, cy - h, x2 + ext, cy, x2 + 1, cy + h);
            }
        }
    }

    private static void drawSoftKeys(int leftKey, int rightKey) {
        if (needsRedraw) {
            return;
        }
        textOffset = 0;
        graphics.setColor(16777215);
        if (leftKey != -1) {
            // Anchors 20 and 24 equal Graphics.TOP|LEFT and TOP|RIGHT, and 17 below is
            // TOP|HCENTER; -1 leaves that soft key blank.
            drawText(1024, strings[leftKey], 3, 175 - getFontHeight(1024), 20);
        }
        if (rightKey != -1) {
            drawText(1024, strings[rightKey], 217, 175 - getFontHeight(1024), 24);
        }
    }

    private static void drawTitle() {
        textOffset = 0;
        graphics.setColor(16777215);
        drawText(1024, strings[selectedItem], 110, 4, 17);
    }

    private static void paintScreen() {
        setClipRect(0, 0, 220, 176);
        // The dialog draws its text from offset hitCount * hudTimer, with arrows where more pages
        // exist and soft-key labels 2 and 3.
        if (autoKeyDone) {
            drawTransition();
            int y = 4 + (defense != 1 ? 53 : 8 + getFontHeight(0));
            graphics.setColor(16777215);
            drawDialogLines(1024, 6, y, hitCount * hudTimer);
            boolean up = false;
            if (hitCount > 0) {
                up = true;
            }
            boolean down = false;
            if (hitCount < pageCount - 1) {
                down = true;
            }
            drawArrows(up, down);
            drawSoftKeys(2, 3);
            return;
        }
        if (autoKeyEnabled) {
            renderFrame2();
            drawSoftKeys(55, -1);
            return;
        }
        // Marks the menu as idle, which lets run() block on inputLock.
        downHeld = true;
        drawTransition();
        int y = 4 + (defense != 1 ? 53 : 8 + getFontHeight(0));
        int right;
        int left = -1;
        int highlightKey = 0;
        boolean up = false;
        boolean down = false;

        // Right soft-key label: 6 (back) inside a submenu, 9 at the root during play and 8 at the
        // main-menu root.
        if (cameraX2 > 0) {
            right = 6;
        } else if (battleActive) {
            right = 9;
        } else {
            right = 8;
        }

        switch (defense) {
            default:
                return;

            case 1:
                graphics.setColor(16777215);
                drawDialogLines(1024, 6, 4 + (defense != 1 ? 53 : 8 + getFontHeight(0)), enemyCount);
                if (enemyCount > 0) {
                    up = true;
                }
                if (enemyCount < limit) {
                    down = true;
                }
                drawArrows(up, down);
                drawSoftKeys(-1, right);
                return;

            case 2:
                drawScreen(choiceCounts[cameraX2]);
                return;

            case 5:
                for (int row = level; row < attackPower && row - level < enemyCount2; row++) {
                    int rowBase = (questTable[row] * 4);
                    short s1 = frameIndexTable[743 + rowBase];
                    short s2;
                    // The left soft-key label is set only for the highlighted row when it is not
                    // greyed: 7 for toggle and slider entries, 5 for the rest.
                    if ((s2 = frameIndexTable[743 + (rowBase + 2)]) != 1 && row == activeIndex) {
                        if (s1 == 4 || s1 == 5) {
                            left = 7;
                        } else {
                            left = 5;
                        }
                    }
                    drawMenuRow(y, rowBase >> 2);
                    y += getLineSpacing2();
                }
                if (level > 0) {
                    up = true;
                }
                if (level < attackPower - enemyCount2) {
                    down = true;
                }
                drawArrows(up, down);
                drawSoftKeys(left, right);
                return;

            case 0:
                for (int row = level; row < attackPower && row - level < enemyCount2; row++) {
                    int rowBase = questTable[row] * 4;
                    int rowData0 = frameIndexTable[743 + rowBase];
                    int s2 = frameIndexTable[743 + (rowBase + 1)];
                    int rowData2 = frameIndexTable[743 + (rowBase + 2)];
                    int rowData3 = frameIndexTable[743 + (rowBase + 3)];
                    String row_str = strings[rowData3];
                    int color = 0xFFFFFF;
                    // A toggle row shows strings[10] when its option is 1 and strings[11]
                    // otherwise.
                    if (rowData0 == 4) {
                        row_str += " : ";
                        if (levelData2[s2] == 1) {
                            row_str += strings[10];
                        } else {
                            row_str += strings[11];
                        }
                    }
                    int x = 110;
                    if (rowData0 == 5) {
                        row_str += " : ";
                        int width;
                        int textX;
                        // Centres the label and bar as one block, with the bar starting at textX.
                        // Example: label width 60 and bar width 40 give textX 110 - 50 + 60 = 120
                        // and label centre 90. A slider with parameter 0 shows option 2.
                        textX = 110 - (((width = textWidth(1024, row_str)) + getLineSpacing()) >> 1) + width;
                        x = textX - (width >> 1);
                        if (s2 == 0) {
                            drawSegmentedBar(textX, y, getLineSpacing(), getFontHeight(1024), levelData2[2]);
                        } else {
                            drawSegmentedBar(textX, y, getLineSpacing(), getFontHeight(1024), levelData2[s2]);
                        }
                    }
                    // Greyed rows are drawn in dark grey and the highlighted row in yellow; a
                    // highlighted slider's left key is label 11 when its value is nonzero and 10
                    // when it is zero.
                    if (rowData2 == 1) {
                        color = 0x353535;
                    } else if (row == activeIndex) {
                        color = 0xFFD200;
                        if (rowData0 == 4) {
                            left = 7;
                        } else if (rowData0 == 5) {
                            if (s2 == 0) {
                                int flag = 0;
                                if (levelData2[2] != 0) {
                                    flag = 1;
                                }
                                left = flag + 10;
                            } else {
                                int flag = 0;
                                if (levelData2[s2] != 0) {
                                    flag = 1;
                                }
                                left = flag + 10;
                            }
                        } else {
                            left = 5;
                        }
                    }
                    textOffset = 0;
                    graphics.setColor(color);
                    drawText(1024, row_str, x, y, 17);
                    // The side arrows go around the label plus the bar width (slider) or 1 (type
                    // 6), plus 5 pixels.
                    if ((rowData0 == 5 || rowData0 == 6) && row == activeIndex) {
                        int w = textWidth(1024, strings[frameIndexTable[743 + (((rowBase >> 2) * 4) + 3)]] + (rowData0 == 5 ? " : " : ""));
                        int extra = 1;
                        if (rowData0 == 5) {
                            extra = getLineSpacing();
                        }
                        drawScrollIndicator(true, true, w + extra + 2 + 3, y);
                    }
                    y += getFontHeight(1024);
                }
                if (level > 0) {
                    up = true;
                }
                if (level < attackPower - enemyCount2) {
                    down = true;
                }
                drawArrows(up, down);
                drawSoftKeys(left, right);
                break;
        }
    }

}
